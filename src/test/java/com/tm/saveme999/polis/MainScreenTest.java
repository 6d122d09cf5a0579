/*
 * Drives the main screen with setup skipped: the location label through a fix, geocoding, a
 * rejected network fix, background pauses and expiry; the options menu and the settings button's
 * tap count; the one-time help guide; the colour picker's effect on the submit button; and the PIN
 * prompt on returning. Most tests start from launchAfterSetup, which presets preferences and
 * static state so the launch shows no dialog.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Location, menu and settings, help guide, colour and PIN lock. */
public class MainScreenTest extends AppTestCase {

    /** Robolectric's geocoder, answering with one street address. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Reporting the geocoder as present lets the app take its address lookup path under this
         * shadow.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and always answers with the same address, which
         * the app shows as thoroughfare, locality and postal code joined by commas.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setThoroughfare("Jalan Ampang");
            address.setLocality("Kuala Lumpur");
            address.setPostalCode("50450");
            return Collections.singletonList(address);
        }
    }

    private MainActivity launchAfterSetup() throws Exception {
        pref(R.string.app_is_first_launch, false);
        pref(R.string.profile_has_viewed_tut_key, true);
        // With the profile screen named as the last stopped activity, the launch shows no dialog,
        // as comingBackAsksForThePinUntilItIsRight checks before pausing.
        UiUtil.nameOfLastStoppedActivity = Preferences.class.getName();
        return launch();
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void locationShowsCoordinatesThenAddressAndExpires() throws Exception {
        final MainActivity activity = launchAfterSetup();
        final TextView label = (TextView) activity.findViewById(R.id.textViewCurAddr);
        label.performClick();
        // Before any fix, tapping the label reports that there is no GPS location.
        assertEquals(activity.getString(R.string.error_no_GPS), message(latestDialog()));

        fix(3.139, 101.6869);
        final String street = "Jalan Ampang, Kuala Lumpur, 50450";
        // Right after the fix the label may show the raw coordinates or, if the geocode has
        // already finished, the street.
        assertTrue(label.getText().toString().equals("(3.139, 101.6869)") || label.getText().toString().equals(street));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return street.equals(label.getText().toString());
            }
        }, "the geocoded address");
        label.performClick();
        assertEquals(activity.getString(R.string.msg_located) + " " + street, message(latestDialog()));
        // A coarse network fix within a minute of the GPS one is not taken
        fix(LocationManager.NETWORK_PROVIDER, 3.2, 101.7);
        // lastLat keeps the GPS value 3.139 rather than the network fix's 3.2.
        assertEquals(3.139, activity.lastLat, 1e-9);

        // Location updates stop while the screen is in the background, and start again after
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        mainController.pause().stop();
        // Stopping the screen leaves no GPS request registered; after resuming there is exactly
        // one per provider, so requests are not registered twice.
        assertTrue(locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        mainController.restart().resume();
        assertEquals(1, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // The app times fixes by the wall clock: the fix is made six minutes old
        activity.locLastUpdatedTime -= 6 * 60;
        // locLastUpdatedTime is counted in seconds, as 6 * 60 for six minutes shows; on the next
        // resume a fix that old is dropped and the label goes back to locating.
        mainController.pause().resume();
        assertEquals(activity.getString(R.string.msg_locating), label.getText().toString());
    }

    @Test
    public void menuAndSettings() throws Exception {
        MainActivity activity = launchAfterSetup();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals(String.format(activity.getString(R.string.app_about), "1.0"), message(latestDialog()));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(Preferences.class.getName(), nextStarted(activity).getComponent().getClassName());

        // With emr_phone_key2 set, the first nine taps on the settings button open the profile
        // screen, and the tenth opens nothing but a dialog whose message starts with the
        // location-found state.
        pref(R.string.emr_phone_key2, "123412341234");
        for (int tap = 1; tap < 10; tap++) {
            activity.findViewById(R.id.buttonSettings).performClick();
            assertEquals(Preferences.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
        activity.findViewById(R.id.buttonSettings).performClick();
        assertNull(nextStarted(activity));
        assertTrue(message(latestDialog()).startsWith("Found Location: false"));

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpGuideShowsOnceAfterSetup() throws Exception {
        pref(R.string.app_is_first_launch, false);
        // Round 0 presses the positive button and expects the video page; round 1 presses the
        // negative button and expects the user guide page.
        String[] pages = {"https://saveme.999.gov.my/video/en", "https://saveme.999.gov.my/userguide/en"};
        int[] choices = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            pref(R.string.profile_has_viewed_tut_key, false);
            MainActivity activity = launch();
            AlertDialog guide = latestDialog();
            assertEquals(activity.getString(R.string.msg_select_tutorial), message(guide));
            // The guide is not cancelable, so back or a tap outside does not close it and the user
            // has to answer it.
            assertFalse(shadowOf(guide).isCancelable());
            click(guide, choices[i]);
            Intent browser = nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(pages[i], browser.getDataString());
        }
        UiUtil.nameOfLastStoppedActivity = Preferences.class.getName();
        // Clearing the recorded dialogs makes latestDialog return null unless this launch shows
        // one; the flag is not reset before it, so the choice made above keeps the guide away.
        ShadowAlertDialog.reset();
        launch();
        assertNull(latestDialog());
    }

    @Test
    public void chosenColourGoesToTheReportButtons() throws Exception {
        MainActivity activity = launchAfterSetup();
        // The user has been typing the report's details
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.editTextReportDetails));
        activity.findViewById(R.id.buttonColour).performClick();
        AlertDialog colours = latestDialog();
        ViewGroup panel = (ViewGroup) shadowOf(colours).getView().findViewById(R.id.colorSelectionPanel);
        // The panel's second swatch is the one stored as #00008b, and choosing it closes the
        // picker.
        panel.getChildAt(1).performClick();
        idle();
        assertFalse(colours.isShowing());
        assertEquals("#00008b", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.profile_saveme_color), null));
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.imageButtonSubmitReport).getBackground();
        assertEquals(Color.parseColor("#00008b"), background.getColor());
        // A fresh launch applies the stored colour too, so the choice is read back from the
        // preferences rather than held only by the first activity.
        background = (ColorDrawable) launch().findViewById(R.id.imageButtonSubmitReport).getBackground();
        assertEquals(Color.parseColor("#00008b"), background.getColor());
    }

    @Test
    public void comingBackAsksForThePinUntilItIsRight() throws Exception {
        launchAfterSetup();
        assertNull(latestDialog());
        mainController.pause().resume();
        AlertDialog pin = latestDialog();
        assertEquals(app.getString(R.string.PinCodePrompt), message(pin));
        ((EditText) shadowOf(pin).getView()).setText("123");
        // A wrong code replaces the prompt with a new one and leaves isPINCodeActive set; the code
        // accepted below leaves the same dialog latest and clears the flag.
        click(pin, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latestDialog();
        assertNotSame(pin, again);
        assertEquals(app.getString(R.string.PinCodePrompt), message(again));
        assertTrue(UiUtil.isPINCodeActive);
        ((EditText) shadowOf(again).getView()).setText("999");
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(again, latestDialog());
        assertFalse(UiUtil.isPINCodeActive);
    }
}
