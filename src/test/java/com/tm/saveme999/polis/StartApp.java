/*
 * Launches the main screen and prints the service URL, the title, the text of each view under the
 * content root, and any showing dialog's title, message and visible positive and negative buttons.
 * It asserts nothing.
 */
package com.tm.saveme999.polis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as a user does, under Robolectric, with the web service stand-in running, and
 * prints what the first screen shows: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("Web service stand-in at " + server().getUrl());
        MainActivity activity = launch();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        AlertDialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + message(dialog));
            // The neutral button is not printed.
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
        }
    }

    /**
     * EditText is tested before TextView because it is a TextView subclass. A field prints its
     * hint rather than its text, and any other view prints only its content description, if it has
     * one. Children get the same indent, so the output is flat.
     */
    private static void print(View view, String indent) {
        if (view instanceof EditText) {
            System.out.println(indent + "field: " + ((EditText) view).getHint());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
