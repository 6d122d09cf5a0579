/*
 * Drives the preset-location screens under Robolectric, each test starting from openPresets. Every
 * later screen is built by replaying the intent the previous screen last started, so editor() must
 * come right after the click that opens an editor. The tests cover the list rows, the editor's
 * field checks and in-place edits, and a report sent from a preset with a photo, a voice note and
 * an edited address, read back from server().
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Preset locations, adding or editing one, and sending from one. */
public class PresetTest extends AppTestCase {

    private MainActivity main;

    /**
     * Both preferences are written before launch() so the launched main screen already has them.
     * The coordinates given to fix() come back later as the editor's current location.
     */
    private PresetLocationActivity openPresets() throws Exception {
        pref(R.string.app_is_first_launch, false);
        pref(R.string.profile_has_viewed_tut_key, true);
        main = launch();
        fix(3.139, 101.6869);
        main.findViewById(R.id.imageButtonPresetLoc).performClick();
        // Robolectric records started activities instead of running them, so the intent the preset
        // button started is used to build and set up a real PresetLocationActivity.
        return Robolectric.buildActivity(PresetLocationActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Each row's name is followed by ';': with only the add row this is the AddLocation text plus
     * ';', and two presets put "Home;Office;" in front of it. Every row must be a ListItem or the
     * cast fails.
     */
    private static String names(PresetLocationActivity presets) {
        ListAdapter rows = ((ListView) presets.findViewById(R.id.myPresetLocations)).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) names.append(((ListItem) rows.getItem(i)).getName()).append(';');
        return names.toString();
    }

    /**
     * Takes whatever `from` started last, so call it straight after the click, menu option or menu
     * item that opens the editor.
     */
    private static AddPresetActivity editor(Activity from) {
        return Robolectric.buildActivity(AddPresetActivity.class, nextStarted(from)).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String field(Activity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    /**
     * Clicks the last row, which the tests show is always the add row, then fills all four fields
     * and saves. The editor must be finishing, as it only does after a save that passes its
     * checks. idle() runs before the caller reads the list.
     */
    private static void addPreset(PresetLocationActivity presets, String name, String address, String lat, String lng) {
        ListView list = (ListView) presets.findViewById(R.id.myPresetLocations);
        list.performItemClick(null, list.getCount() - 1, 0);
        AddPresetActivity add = editor(presets);
        type(add, R.id.editTextLocationName, name);
        type(add, R.id.editTextLocationAddress, address);
        type(add, R.id.editTextLocLat, lat);
        type(add, R.id.editTextLocLng, lng);
        add.findViewById(R.id.buttonSaveLocation).performClick();
        assertTrue(add.isFinishing());
        idle();
    }

    /**
     * Calls the long-click listener itself, with no view and the position as id, then picks item
     * `option` of the dialog it opens; here option 1 opens the editor on that row and option 2
     * deletes it.
     */
    private static void longPress(PresetLocationActivity presets, int position, int option) {
        ListView list = (ListView) presets.findViewById(R.id.myPresetLocations);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        clickItem(latestDialog(), option);
    }

    @Test
    public void listAddsDeletesAndEditsPresets() throws Exception {
        PresetLocationActivity presets = openPresets();
        String add = presets.getString(R.string.AddLocation);
        assertEquals(add + ";", names(presets));
        addPreset(presets, "Home", "12 Jalan Mawar", "3.1", "101.6");
        // Empty coordinates are accepted, as the saved Office row shows.
        addPreset(presets, "Office", "1 Jalan Kerja", "", "");
        assertEquals("Home;Office;" + add + ";", names(presets));

        longPress(presets, 1, 1);
        // The editor opened from the menu is filled from the chosen row: Office, its address and
        // an empty latitude. It is never saved, so the list is unchanged.
        AddPresetActivity edit = editor(presets);
        assertEquals("Office", field(edit, R.id.editTextLocationName));
        assertEquals("1 Jalan Kerja", field(edit, R.id.editTextLocationAddress));
        assertEquals("", field(edit, R.id.editTextLocLat));
        assertEquals(presets.getString(R.string.SaveLocation), field(edit, R.id.buttonSaveLocation));

        longPress(presets, 0, 2);
        assertEquals("Office;" + add + ";", names(presets));
    }

    @Test
    public void editorChecksItsFieldsAndSavesInPlace() throws Exception {
        PresetLocationActivity presets = openPresets();
        // The phone is set to a comma locale
        Locale.setDefault(Locale.GERMANY);
        // With no presets yet, position 0 is the add row.
        ListView list = (ListView) presets.findViewById(R.id.myPresetLocations);
        list.performItemClick(null, 0, 0);
        AddPresetActivity add = editor(presets);
        // Each row is name, address, latitude, longitude and the expected message: a missing name,
        // a missing address, a latitude without a longitude, and latitude 85 with a longitude,
        // which also gets LocCoordMissing.
        String[][] wrong = {
                {"", "12 Jalan Mawar", "", "", presets.getString(R.string.LocNameMissing)},
                {"Home", "", "", "", presets.getString(R.string.LocAddressMissing)},
                {"Home", "12 Jalan Mawar", "3.1", "", presets.getString(R.string.LocCoordMissing)},
                {"Home", "12 Jalan Mawar", "85", "101.6", presets.getString(R.string.LocCoordMissing)}};
        for (String[] entry : wrong) {
            type(add, R.id.editTextLocationName, entry[0]);
            type(add, R.id.editTextLocationAddress, entry[1]);
            type(add, R.id.editTextLocLat, entry[2]);
            type(add, R.id.editTextLocLng, entry[3]);
            add.findViewById(R.id.buttonSaveLocation).performClick();
            assertEquals(entry[4], message(latestDialog()));
            assertFalse(add.isFinishing());
        }
        assertEquals(0, PresetLocUtil.getListOfPresetLocations(add).size());

        // Under the German locale the fixed location still comes out with dots: "(3.139,
        // 101.6869)" as the address and each coordinate in its own field.
        add.findViewById(R.id.buttonUseCurrentLocation).performClick();
        assertEquals("(3.139, 101.6869)", field(add, R.id.editTextLocationAddress));
        assertEquals("3.139", field(add, R.id.editTextLocLat));
        assertEquals("101.6869", field(add, R.id.editTextLocLng));
        // This save keeps the name Home left over from the last wrong row, so after the next add
        // the list is Home, then Office.
        add.findViewById(R.id.buttonSaveLocation).performClick();
        addPreset(presets, "Office", "1 Jalan Kerja", "", "");

        // Renaming row 0 must replace it in place: the store still holds two presets, the first
        // now "Mum's house" with its old latitude 3.139, and the list order is unchanged.
        longPress(presets, 0, 1);
        AddPresetActivity edit = editor(presets);
        type(edit, R.id.editTextLocationName, "Mum's house");
        edit.findViewById(R.id.buttonSaveLocation).performClick();
        idle();
        List<PresetLocationInfo> saved = PresetLocUtil.getListOfPresetLocations(add);
        assertEquals(2, saved.size());
        assertEquals("Mum's house", saved.get(0).getLocationName());
        assertEquals(3.139, saved.get(0).getLat(), 1e-9);
        assertEquals("Mum's house;Office;" + presets.getString(R.string.AddLocation) + ";", names(presets));
    }

    @Test
    public void sendFromAPresetWithPhotoAndVoiceNote() throws Exception {
        // The profile is registered first so that the report at the end is accepted.
        registerProfile(PHONE);
        PresetLocationActivity presets = openPresets();
        Locale.setDefault(Locale.GERMANY);
        addPreset(presets, "Home", "12 Jalan Mawar", "3.15", "101.6");
        ((ListView) presets.findViewById(R.id.myPresetLocations)).performItemClick(null, 0, 0);
        // Clicking row 0 starts the send screen for Home. The coordinates were typed with dots
        // under the German locale and must be read as 3.15 and 101.6, as the marker shows.
        final SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, nextStarted(presets)).setup().get();
        idle();
        assertEquals(send.getString(R.string.PresetLocName) + " Home", field(send, R.id.textViewStreetLabel));
        assertEquals("12 Jalan Mawar", field(send, R.id.textViewCurAddr));
        Marker marker = send.map.getMarkers().get(0);
        assertEquals(3.15, marker.getPosition().latitude, 1e-9);
        assertEquals(101.6, marker.getPosition().longitude, 1e-9);

        // A photo picked in the gallery app
        send.findViewById(R.id.buttonPhoto).performClick();
        // Item 0 asks the gallery with ACTION_PICK. The answer is faked by serving PNG bytes for a
        // content Uri and handing that Uri back as the result; the 600 by 400 picture is shown at
        // 300 by 200.
        clickItem(latestDialog(), 0);
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(send.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Bitmap shown = ((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageEvent)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // A picked item that is no picture leaves the photo as it was
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notAPicture = Uri.parse("content://media/external/file/8");
        shadowOf(send.getContentResolver()).registerInputStream(notAPicture, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAPicture));
        assertEquals(shown, ((BitmapDrawable) ((ImageView) send.findViewById(R.id.imageEvent)).getDrawable()).getBitmap());

        // The voice note: record, stop, play, stop, remove
        send.findViewById(R.id.buttonRecord).performClick();
        // While recording, only stop is enabled.
        assertButtons(send, false, true, false, false);
        awaitDuration(send, "00:01");
        send.findViewById(R.id.buttonStop).performClick();
        assertButtons(send, true, false, true, true);
        // Robolectric's recorder writes no file, so an empty one is made at the activity's path
        // for the player to open and for removal to delete.
        new FileOutputStream(send.audioFilePath).close();
        // Every data source gets a 5000 ms length and no preparation delay, so the shadow player
        // can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        send.findViewById(R.id.buttonPlay).performClick();
        assertButtons(send, false, true, false, false);
        send.findViewById(R.id.buttonStop).performClick();
        assertButtons(send, true, false, true, true);
        // The label keeps the recorded length, 00:01, not the 5000 ms the player reported.
        assertEquals("00:01", field(send, R.id.textviewDuration));
        send.findViewById(R.id.buttonRemove).performClick();
        assertButtons(send, false, false, false, true);
        assertEquals("00:00", field(send, R.id.textviewDuration));
        assertFalse(new File(send.audioFilePath).exists());
        // A recording stopped too soon for the recorder keeps nothing and frees the recorder
        send.findViewById(R.id.buttonRecord).performClick();
        // After recording starts, the recorder is swapped for one whose stop() throws. Stop must
        // then clear the flag, drop the timer and recorder, and leave only record enabled.
        send.mediaRecorder = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        send.findViewById(R.id.buttonStop).performClick();
        assertButtons(send, false, false, false, true);
        assertFalse(send.isRecordingNow);
        assertNull(send.recordingTimer);
        assertNull(send.mediaRecorder);

        // Edit location from the menu
        shadowOf(send).clickMenuItem(R.id.menu_editlocation);
        // The menu's edit item opens the editor for this preset. Saving a new address must update
        // the send screen once idle() has run.
        AddPresetActivity edit = editor(send);
        type(edit, R.id.editTextLocationAddress, "14 Jalan Mawar");
        edit.findViewById(R.id.buttonSaveLocation).performClick();
        idle();
        assertEquals("14 Jalan Mawar", field(send, R.id.textViewCurAddr));

        // Send report
        int before = server().getReports().size();
        // Counting reports first makes index `before` the one this send adds. The latitude goes
        // out with six decimals and a dot despite the German locale. The photo is the
        // 300-pixel-wide picture that was shown, not the 600-pixel original.
        shadowOf(send).clickMenuItem(R.id.menu_sendlocationreport);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        awaitDialog(send.getString(R.string.msg_report_sent));
        Map<String, String> report = server().getReports().get(before);
        assertEquals("3.150000", report.get("latitude"));
        assertEquals("14 Jalan Mawar", report.get("address1"));
        byte[] jpeg = Base64.decode(report.get("photo"), Base64.DEFAULT);
        assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    /**
     * Compares each button's enabled state in the order play, stop, remove, record.
     */
    private static void assertButtons(Activity a, boolean play, boolean stop, boolean remove, boolean record) {
        assertEquals(play, a.findViewById(R.id.buttonPlay).isEnabled());
        assertEquals(stop, a.findViewById(R.id.buttonStop).isEnabled());
        assertEquals(remove, a.findViewById(R.id.buttonRemove).isEnabled());
        assertEquals(record, a.findViewById(R.id.buttonRecord).isEnabled());
    }

    /**
     * Passes await() a check of the duration label and a text naming the value it waits for.
     */
    private static void awaitDuration(final Activity a, final String duration) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return duration.equals(field(a, R.id.textviewDuration));
            }
        }, "duration " + duration);
    }
}
