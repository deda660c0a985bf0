/*
 * Checks the privacy gate that the launch intent opens: a blocking consent dialog on first launch,
 * a link in its text that opens the policy page, a stored consent flag after agreeing, and a
 * forward to the game activity that keeps the launch data and extras. Each test builds the gate
 * from the same launch intent through start(), then acts on the newest dialog and reads the shared
 * preferences file the gate writes. press() idles the main looper after each click so the gate's
 * response is visible before assertions.
 */
package com.telsabex.keeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ScrollView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
        context.getSharedPreferences("wuhai_privacy", Context.MODE_PRIVATE);
    /**
     * The extra and data URI are added so the hand-over can be checked to carry them through
     * unchanged.
     */
    private final Intent launch = context.getPackageManager()
        .getLaunchIntentForPackage("com.telsabex.keeper")
        .putExtra("level", 3).setData(Uri.parse("wuhai://island/7"));

    private Activity start() throws Exception {
        Class<?> cls = Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
    }

    /**
     * Null when no dialog has been shown, which laterLaunchGoesStraightToGame relies on.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the gate's next started intent, so it can only be checked once per test.
     */
    private void assertGameStarted(Activity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", next.getComponent().getClassName());
        assertEquals(launch.getData(), next.getData());
        assertEquals(3, next.getIntExtra("level", 0));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void firstLaunchShowsPolicyDialog() throws Exception {
        start();
        assertTrue(dialog().isShowing());
        assertEquals("用户隐私保护提示", title());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("同意", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("不同意", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    /**
     * The first click has a resolvable viewer; the second runs with activity checking on, so no
     * viewer resolves and the gate must leave the dialog open without starting anything.
     */
    @Test
    public void policyLinkOpensViewerOrIsIgnored() throws Exception {
        Activity gate = start();
        TextView text = (TextView) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
        ClickableSpan link =
            ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0];
        link.onClick(text);
        Intent opened = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://games.example/privacy.html", opened.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.onClick(text);
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void agreeStoresConsentAndStartsGame() throws Exception {
        Activity gate = start();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("agreed_v1", false));
        assertGameStarted(gate);
    }

    @Test
    public void laterLaunchGoesStraightToGame() throws Exception {
        // commit writes synchronously, so the flag is set before the gate reads it.
        prefs.edit().putBoolean("agreed_v1", true).commit();
        Activity gate = start();
        assertNull(dialog());
        assertGameStarted(gate);
    }

    /**
     * Refusing shows a reminder dialog whose positive button returns to the policy; refusing the
     * policy again and then pressing negative on the reminder finishes the gate without storing
     * consent or starting the game.
     */
    @Test
    public void refuseThenLookAgainOrExit() throws Exception {
        Activity gate = start();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("温馨提示", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("用户隐私保护提示", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(gate.isFinishing());
        assertFalse(prefs.contains("agreed_v1"));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }
}
