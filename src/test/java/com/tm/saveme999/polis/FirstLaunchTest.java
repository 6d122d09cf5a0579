/*
 * With fresh preferences the launch shows the terms; accepting starts the profile screen with a
 * toast asking for the profile, and on a second launch declining finishes that activity.
 */
package com.tm.saveme999.polis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The terms on first launch. */
public class FirstLaunchTest extends AppTestCase {

    @Test
    public void acceptOpensTheProfileAndDeclineCloses() throws Exception {
        MainActivity activity = launch();
        AlertDialog terms = latestDialog();
        assertEquals(activity.getString(R.string.app_terms_polis), message(terms));
        click(terms, DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(activity);
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.msg_enter_profile), ShadowToast.getTextOfLatestToast());

        MainActivity again = launch();
        // Declining has to act on the second launch's own terms dialog, since the assertion is
        // about that activity finishing.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }
}
