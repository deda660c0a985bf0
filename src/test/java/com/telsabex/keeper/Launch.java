/*
 * Drives the app's launch activity through a scripted sequence of dialog taps under Robolectric
 * and prints what appears after each step. run() prepends "start" to the comma-separated taps
 * property, then for each tap either builds a new launch activity, clicks the first link in the
 * dialog's text, or presses a dialog button. After every tap, show() flushes the main looper,
 * starts any activity the gate requested and prints either that the gate finished or the showing
 * dialog's title, text and button labels. The gate field carries the current launch activity from
 * run() into show().
 */
package com.telsabex.keeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start, not a test: launches the gate and does the taps in -Dtaps (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Latest launch activity; replaced on each "start" or "relaunch" so show() inspects the newest
     * one.
     */
    private Activity gate;

    @Test
    public void run() throws Exception {
        // With activity checking on, starting an intent no known activity resolves fails instead
        // of silently succeeding.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // An empty property gives "start," which split turns into just ["start"]; "positive,link"
        // gives start, positive, link.
        for (String tap : ("start," + System.getProperty("taps", "")).split(",")) {
            System.out.println("\n> " + tap);
            // Read before the tap acts, so it is the dialog left by the previous step and is null
            // before the first start.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (tap.equals("start") || tap.equals("relaunch")) {
                gate = start(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.telsabex.keeper"));
            } else if (tap.equals("link")) {
                // Expects the dialog's custom view to be a ScrollView whose first child holds the
                // spanned text; only the first clickable span is clicked.
                TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
                ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0]
                    .onClick(text);
            } else {
                // -1 and -2 are AlertDialog.BUTTON_POSITIVE and BUTTON_NEGATIVE, so any tap other
                // than "positive" presses the negative button.
                dialog.getButton(tap.equals("positive") ? -1 : -2).performClick();
            }
            show();
        }
    }

    private Activity start(Intent intent) throws Exception {
        System.out.println("start: " + intent + " extras=" + intent.getExtras());
        // Loads the component named in the intent and builds it through create, start and resume
        // with that intent.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent)
            .setup().get();
        System.out.println("showing: " + cls.getName());
        return activity;
    }

    private void show() throws Exception {
        // Runs queued main-thread work, such as click handlers, before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Only activities started by the gate are followed, and the started activity is not kept.
        Intent next = shadowOf(gate).getNextStartedActivity();
        if (next != null) start(next);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (gate.isFinishing()) {
            System.out.println("gate finished");
        } else if (dialog != null && dialog.isShowing()) {
            CharSequence text = shadowOf(dialog).getMessage();
            // An empty message means the text sits in the custom ScrollView instead.
            if (TextUtils.isEmpty(text)) {
                text = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText();
            }
            System.out.println(shadowOf(dialog).getTitle() + "\n" + text + "\n["
                + dialog.getButton(-1).getText() + "] [" + dialog.getButton(-2).getText() + "]");
        }
    }
}
