/*
 * Base for the app's Robolectric tests: one lazily created web service stub serves every test, and
 * each test starts with UI statics reset, permissions granted and system properties pointing the
 * app at that stub. Helpers then act as a user would: launch() goes through the manifest's
 * launcher intent, registerProfile fills and saves the profile through SMS verification, fix()
 * feeds location fixes, and await polls while running main-looper work posted by worker threads.
 * The stub is static, so what it records carries over between tests, and tests compare against
 * counts taken before they act.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebServiceStub;

/** Starts the web service stand-in once, and drives the app's screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String PHONE = "0123456789";
    private static WebServiceStub server;

    /**
     * The stub is created on first use and kept in a static field, so every test in the JVM talks
     * to the same one and sees what earlier tests sent it.
     */
    static WebServiceStub server() throws Exception {
        if (server == null) {
            server = new WebServiceStub(0, "stubs/webservice/agencies.csv", "+60300009999");
        }
        return server;
    }

    Application app;
    ActivityController<MainActivity> mainController;

    @Before
    public void setUpApp() throws Exception {
        // Both service URL properties are set before each test, so the app reaches the stub
        // whichever one it reads.
        System.setProperty("webservice.url", server().getUrl());
        System.setProperty("webservice.url2", server().getUrl());
        // UiUtil's fields are static and survive between tests, so they are cleared here;
        // availability is reset because NearbyTest switches it to SERVICE_MISSING.
        UiUtil.nameOfLastStoppedActivity = "";
        UiUtil.isPINCodeActive = false;
        UiUtil.presetMsgHandler = null;
        UiUtil.sendLocationMsgHandler = null;
        UiUtil.loadingDialog = null;
        GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        app = RuntimeEnvironment.getApplication();
        // Location, audio and camera permissions are granted before any activity starts, so the
        // app finds them already held.
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                permission.RECORD_AUDIO, permission.CAMERA);
    }

    /** Starts the app as the launcher does, through the launcher intent of its manifest. */
    MainActivity launch() throws Exception {
        // Taking the class from the launcher intent makes the test fail if the manifest stops
        // declaring a launcher activity, and the intent is passed to the activity as the launcher
        // would pass it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        @SuppressWarnings("unchecked")
        Class<MainActivity> main = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume; the controller is kept so tests can pause, stop
        // and restart the screen later.
        mainController = Robolectric.buildActivity(main, intent).setup();
        idle();
        return mainController.get();
    }

    /** Fills in and saves a new profile on the profile screen, with the SMS verification the service asks for. */
    Preferences registerProfile(String phone) throws Exception {
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        fillProfile(prefs, phone);
        clickPreference(prefs, R.string.profile_savebutton_key);
        // The prompt's message includes the phone number, and the code typed in is whatever the
        // stub records as sent to that number.
        AlertDialog codePrompt = awaitDialog(String.format(prefs.getString(R.string.msg_SMSVerification), phone));
        ((EditText) shadowOf(codePrompt).getView()).setText(server().smsSentTo(phone));
        click(codePrompt, DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(prefs.getString(R.string.msg_profile_info_saved)), DialogInterface.BUTTON_POSITIVE);
        // Marking the tutorial as viewed keeps the help guide dialog from appearing on the next
        // launch.
        pref(R.string.profile_has_viewed_tut_key, true);
        return prefs;
    }

    static void fillProfile(Preferences prefs, String phone) {
        text(prefs, R.string.profile_name_key, "Aminah Binti Ali");
        ((ListPreference) find(prefs, R.string.profile_gender_key)).setValue("F");
        ((ListPreference) find(prefs, R.string.profile_NRIC_type_key))
                .setValue(prefs.getResources().getStringArray(R.array.ic_types)[0]);
        text(prefs, R.string.profile_NRIC_key, "900101145678");
        text(prefs, R.string.profile_phone_key, phone);
        text(prefs, R.string.emr_phone_key, "0198765432");
        text(prefs, R.string.emr_name_key, "Ali Bin Abu");
        // The relationship mixes an ampersand, double quotes and angle brackets, so the save and
        // send path is exercised with characters that have special meaning in URLs and markup.
        text(prefs, R.string.emr_relationship_key, "Aunt & \"guardian\" <legal>");
        text(prefs, R.string.addr_lines_key, "12 Jalan Mawar, Taman Melati");
        ((ListPreference) find(prefs, R.string.addr_state_key)).setValue("Selangor");
    }

    static Preference find(Preferences prefs, int key) {
        return prefs.findPreference(prefs.getString(key));
    }

    static void text(Preferences prefs, int key, String value) {
        ((EditTextPreference) find(prefs, key)).setText(value);
    }

    /** Taps a row of the profile screen. */
    static void clickPreference(Preferences prefs, int key) {
        Preference target = find(prefs, key);
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by object identity with the Preference found by key; a preference not
        // listed on this screen fails the test instead of being skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == target) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row for " + target.getKey());
    }

    void pref(int key, boolean value) {
        // commit() writes synchronously, so the value is in place before the next activity reads
        // the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    void pref(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    /** A location fix as the device's location provider reports it, past the app's minimum update interval. */
    void fix(double lat, double lng) {
        fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    void fix(String provider, double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // The time is wall-clock while the elapsed time comes from Robolectric's SystemClock, so
        // idling the looper ages the second but not the first.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static void idle() {
        // Advances the main looper's clock by 200 ms, running every task that is posted or comes
        // due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void clickItem(AlertDialog dialog, int position) {
        shadowOf(dialog).clickOnItem(position);
        idle();
    }

    static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so a loading dialog would otherwise count
        // as the latest one; returning null for it makes callers wait past it.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    static String message(AlertDialog dialog) {
        // A missing dialog or one without a message gives null, which never equals an expected
        // string.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the worker threads, running what they hand to the main thread, until this dialog shows. */
    static AlertDialog awaitDialog(final String expected) throws Exception {
        // The failure text, including the latest message, is built once when await is called, not
        // at the moment it times out.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The dialog must also be showing, so a dismissed dialog with the same message
                // cannot end the wait.
                return expected.equals(message(latestDialog())) && latestDialog().isShowing();
            }
        }, "dialog: " + expected + " (latest: " + message(latestDialog()) + ")");
        return latestDialog();
    }

    static void await(Callable<Boolean> condition, String what) throws Exception {
        // The deadline is fifteen real seconds; each round idles the looper, checks the condition,
        // then sleeps 20 ms so worker threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns, so a second call after one started activity
        // gives null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
