/*
 * Exercises the profile preferences screen under Robolectric against the web service that server()
 * records. The tests cover a first registration, what is locked or posted when the screen is
 * reopened, setting and removing the profile photo, and a rejected address that must send nothing.
 * The photo is read back from the default shared preferences as a Base64 string.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The profile, with SMS verification. */
public class ProfileTest extends AppTestCase {

    /**
     * registerProfile returns the screen, which must be finishing once the profile is through.
     * server() then holds each field as sent: blank optional fields arrive as empty strings, and
     * the ampersand, quotes and angle brackets in the relation arrive unchanged. Locally the
     * fingerprint is 40 characters long, the SMS centre number is stored and the first-launch flag
     * is cleared.
     */
    @Test
    public void newProfileIsVerifiedSavedAndClosed() throws Exception {
        String phone = "0171111111";
        assertTrue(registerProfile(phone).isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Map<String, String> saved = server().profileOf(phone);
        assertEquals("Aminah Binti Ali", saved.get("callerName"));
        assertEquals("900101145678", saved.get("ICNumber"));
        assertEquals("Selangor", saved.get("state"));
        assertEquals("Aunt & \"guardian\" <legal>", saved.get("eRelation"));
        assertEquals("", saved.get("eName2"));
        assertEquals("", saved.get("vehiclePlateNumber"));
        assertEquals(40, prefs.getString(app.getString(R.string.profile_saveme_fingerprint), "").length());
        assertEquals("+60300009999", UiUtil.getSMSCenterNumber(app));
        assertFalse(prefs.getBoolean(app.getString(R.string.app_is_first_launch), true));

        // On reopening, name, gender and NRIC are locked while the phone stays editable, and
        // backing out with nothing changed finishes at once.
        Preferences reopened = Robolectric.buildActivity(Preferences.class).setup().get();
        assertFalse(find(reopened, R.string.profile_name_key).isEnabled());
        assertFalse(find(reopened, R.string.profile_gender_key).isEnabled());
        assertFalse(find(reopened, R.string.profile_NRIC_key).isEnabled());
        assertTrue(find(reopened, R.string.profile_phone_key).isEnabled());
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());

        // A changed field is posted after back is pressed and the saved dialog is confirmed; the
        // new relation then replaces the old one in server().
        Preferences changed = Robolectric.buildActivity(Preferences.class).setup().get();
        text(changed, R.string.emr_relationship_key, "Brother");
        changed.onBackPressed();
        click(awaitDialog(changed.getString(R.string.msg_profile_info_saved)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Brother", server().profileOf(phone).get("eRelation"));
        assertTrue(changed.isFinishing());
    }

    @Test
    public void photoFromGalleryOrCameraOrRemoved() throws Exception {
        pref(R.string.profile_phone_key, "123412341234");
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        // In the photo menu, item 0 picks from the gallery, item 1 starts the camera and item 2
        // removes the photo. A 640 by 480 gallery picture is stored as a JPEG 64 pixels wide.
        clickPreference(screen, R.string.profile_photo_key);
        clickItem(latestDialog(), 0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/3");
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(screen.getString(R.string.msg_profile_photo_set), message(latestDialog()));
        byte[] jpeg = Base64.decode(storedPhoto(), Base64.DEFAULT);
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        String fromGallery = storedPhoto();
        // From here Robolectric decodes bytes that are no image to null, and the stored photo must
        // stay the gallery one.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notAPicture = Uri.parse("content://media/external/file/4");
        shadowOf(screen.getContentResolver()).registerInputStream(notAPicture, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        clickPreference(screen, R.string.profile_photo_key);
        clickItem(latestDialog(), 0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(notAPicture));
        assertEquals(fromGallery, storedPhoto());

        clickPreference(screen, R.string.profile_photo_key);
        clickItem(latestDialog(), 1);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns its picture as the "data" extra, and that picture replaces the
        // gallery photo.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.RGB_565)));
        assertNotEquals(fromGallery, storedPhoto());

        // Each removal clears the stored photo. Only the tenth removal in a row shows a message
        // containing "Production Build"; the first nine do not.
        for (int removal = 1; removal <= 10; removal++) {
            clickPreference(screen, R.string.profile_photo_key);
            clickItem(latestDialog(), 2);
            assertNull(storedPhoto());
            assertEquals(removal == 10, message(latestDialog()).contains("Production Build"));
        }
    }

    /**
     * Null when no photo is stored.
     */
    private String storedPhoto() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.profile_photo_key), null);
    }

    @Test
    public void missingFieldShowsItsPromptAndPostsNothing() throws Exception {
        String phone = "0172222222";
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        fillProfile(screen, phone);
        // An address of "short" is rejected with error_no_profileAddress.
        text(screen, R.string.addr_lines_key, "short");
        clickPreference(screen, R.string.profile_savebutton_key);
        assertEquals(screen.getString(R.string.error_no_profileAddress), message(latestDialog()));
        // The pause and idle() give any request started by the save time to reach server() before
        // the test checks that no SMS went out and no profile was stored.
        Thread.sleep(300);
        idle();
        assertNull(server().smsSentTo(phone));
        assertNull(server().profileOf(phone));
        assertTrue(!screen.isFinishing());
    }
}
