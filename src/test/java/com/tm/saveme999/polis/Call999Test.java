/*
 * Presses the Call 999 button with and without a location fix and checks which confirmation
 * appears, which activity starts and, when there is a fix, what report reaches the stub.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Call 999, sending the location first when there is a fix. */
public class Call999Test extends AppTestCase {

    @Test
    public void withAFixTheLocationIsSentThenTheDiallerOpens() throws Exception {
        registerProfile(PHONE);
        // The stub is shared across tests, so the report count is taken before acting and the new
        // report is read at that index.
        final int before = server().getReports().size();
        final MainActivity activity = launch();
        fix(3.2, 101.7);
        activity.findViewById(R.id.buttonCall999).performClick();
        assertEquals(activity.getString(R.string.msg_confirm_call999), message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        final Intent[] dial = new Intent[1];
        // The report is sent off the main thread before the dialler opens, so the test polls for
        // the started activity instead of checking once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                dial[0] = nextStarted(activity);
                return dial[0] != null;
            }
        }, "the dialler");
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        assertEquals("tel: 999", dial[0].getDataString());
        List<Map<String, String>> reports = server().getReports();
        assertEquals(before + 1, reports.size());
        // The latitude 3.2 arrives formatted with six decimals, and aNumber carries the phone
        // registered above.
        assertEquals("3.200000", reports.get(before).get("latitude"));
        assertEquals(PHONE, reports.get(before).get("aNumber"));
    }

    @Test
    public void withoutAFixTheUserChoosesSettingsOrDialling() throws Exception {
        // There is no profile and no fix here: the two preferences only skip the terms and the
        // help guide, so pressing the button finds no location.
        pref(R.string.app_is_first_launch, false);
        pref(R.string.profile_has_viewed_tut_key, true);
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonCall999).performClick();
        assertEquals(activity.getString(R.string.msg_confirm_call999_location), message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
        activity.findViewById(R.id.buttonCall999).performClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_DIAL, nextStarted(activity).getAction());
    }
}
