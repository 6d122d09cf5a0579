/*
 * Tests the report sent from the main screen. sendReport fills in the details and the incident
 * address, submits and confirms, and each test then waits for the outcome dialog. A registered
 * phone reaches server(), an unreachable service URL falls back to an SMS intent, and an
 * unregistered phone gets the service's refusal.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The report to the police, and its SMS fallback. */
public class ReportTest extends AppTestCase {

    /**
     * Returns right after confirming, without waiting for the outcome.
     */
    private MainActivity sendReport(String details) throws Exception {
        MainActivity activity = launch();
        fix(3.139, 101.6869);
        ((EditText) activity.findViewById(R.id.editTextReportDetails)).setText(details);
        ((EditText) activity.findViewById(R.id.editTextIncAddr)).setText("Jalan Ampang");
        activity.findViewById(R.id.imageButtonSubmitReport).performClick();
        assertEquals(activity.getString(R.string.PanicConfirm), message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void reportReachesTheServiceAndTurnsTheButtonGreen() throws Exception {
        registerProfile(PHONE);
        int before = server().getReports().size();
        MainActivity activity = sendReport("Two men <armed> & running");
        awaitDialog(activity.getString(R.string.msg_report_sent));
        List<Map<String, String>> reports = server().getReports();
        assertEquals(before + 1, reports.size());
        Map<String, String> report = reports.get(before);
        assertEquals(PHONE, report.get("aNumber"));
        // Coordinates are sent with six decimals, so 3.139 becomes "3.139000"; the details keep
        // their angle brackets and ampersand.
        assertEquals("3.139000", report.get("latitude"));
        assertEquals("101.686900", report.get("longitude"));
        assertEquals("Two men <armed> & running", report.get("eventdetails"));
        assertEquals("Jalan Ampang", report.get("address2"));
        ImageButton send = (ImageButton) activity.findViewById(R.id.imageButtonSubmitReport);
        assertEquals(R.drawable.send_report_btn_green, shadowOf(send.getDrawable()).getCreatedFromResId());

        // Closing the sent dialog turns the button back to red and starts the home screen intent.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.send_report_btn_red, shadowOf(send.getDrawable()).getCreatedFromResId());
        assertEquals(Intent.CATEGORY_HOME, nextStarted(activity).getCategories().iterator().next());
    }

    @Test
    public void unreachableServiceOpensTheSmsApp() throws Exception {
        registerProfile(PHONE);
        // Nothing listens on port 1 of the loopback address, so the request fails. The SMS body
        // joins the fields with '|' and writes the coordinates unpadded with dots despite the
        // German locale. The '|' in the details becomes a space.
        System.setProperty("webservice.url", "http://127.0.0.1:1/service");
        Locale.setDefault(Locale.GERMANY);
        MainActivity activity = sendReport("Fire | smoke");
        awaitDialog(activity.getString(R.string.msg_report_sent_sms));
        Intent sms = nextStarted(activity);
        assertEquals("sms:+60300009999", sms.getDataString());
        assertEquals("|1Z3E|3.139|101.6869|Jalan Ampang|Fire   smoke|", sms.getStringExtra("sms_body"));
    }

    @Test
    public void unregisteredPhoneGetsTheServiceRefusal() throws Exception {
        pref(R.string.app_is_first_launch, false);
        pref(R.string.profile_has_viewed_tut_key, true);
        pref(R.string.profile_phone_key, "0133333333");
        MainActivity activity = sendReport("Accident");
        awaitDialog("Phone number not registered");
        // After a refusal, no SMS app or other screen is started.
        assertNull(nextStarted(activity));
    }
}
