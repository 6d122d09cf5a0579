package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: the profile, with SMS verification. */
public class ProfileTest extends AppTestCase {

    @Test
    public void newProfileIsVerifiedSavedAndClosed() throws Exception {
        String phone = "0171111111";
        assertTrue(registerProfile(phone).isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Map<String, String> saved = server().profileOf(phone);
        assertEquals("Aminah Binti Ali", saved.get("callerName"));
        assertEquals("900101145678", saved.get("ICNumber"));
        assertEquals("Selangor", saved.get("state"));
        assertEquals(40, prefs.getString(app.getString(R.string.profile_saveme_fingerprint), "").length());
        assertEquals("+60300009999", UiUtil.getSMSCenterNumber(app));
        assertFalse(prefs.getBoolean(app.getString(R.string.app_is_first_launch), true));

        Preferences reopened = Robolectric.buildActivity(Preferences.class).setup().get();
        assertFalse(find(reopened, R.string.profile_name_key).isEnabled());
        assertFalse(find(reopened, R.string.profile_gender_key).isEnabled());
        assertFalse(find(reopened, R.string.profile_NRIC_key).isEnabled());
        assertTrue(find(reopened, R.string.profile_phone_key).isEnabled());
    }

    @Test
    public void missingFieldShowsItsPromptAndPostsNothing() throws Exception {
        String phone = "0172222222";
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        fillProfile(screen, phone);
        text(screen, R.string.addr_lines_key, "short");
        clickPreference(screen, R.string.profile_savebutton_key);
        assertEquals(screen.getString(R.string.error_no_profileAddress), message(latestDialog()));
        Thread.sleep(300);
        idle();
        assertNull(server().smsSentTo(phone));
        assertNull(server().profileOf(phone));
        assertTrue(!screen.isFinishing());
    }
}
