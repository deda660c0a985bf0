/*
 * Holds back the Unity player activity until the user agrees to the privacy policy, and stores
 * that consent once. On create it reads a boolean from private shared preferences and, if it is
 * set, forwards at once. Otherwise it shows a dialog that cannot be cancelled and contains a link
 * that opens the policy page in a browser. Agreeing stores the flag and launches the player.
 * Declining opens a second dialog that either shows the consent dialog again or closes the
 * activity.
 */
package com.telsabex.keeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyActivity extends Activity {

    private static final String PREFS = "wuhai_privacy";
    /**
     * The preference file name and this key together hold the consent, so changing either one
     * makes every existing install ask again.
     */
    private static final String KEY = "agreed_v1";
    private static final String URL = "https://games.example/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The default of false means a fresh install, or one with cleared data, gets the dialog.
        if (prefs.getBoolean(KEY, false)) {
            launchGame();
            return;
        }
        // Paints the window behind the dialog, since this activity never sets a content view.
        getWindow().getDecorView().setBackgroundColor(Color.rgb(13, 23, 41));
        showPolicy();
    }

    private void launchGame() {
        Intent intent = new Intent();
        // The target is resolved by class name at run time, so if that class is absent,
        // startActivity throws.
        intent.setClassName(this, "com.unity3d.player.UnityPlayerActivity");
        Intent src = getIntent();
        if (src != null) {
            // Forwarding extras and the data URI passes the launch parameters on to the player.
            if (src.getExtras() != null) intent.putExtras(src.getExtras());
            if (src.getData() != null) intent.setData(src.getData());
        }
        startActivity(intent);
        // Zero animations make the handoff look seamless, and finishing keeps Back from returning
        // here.
        overridePendingTransition(0, 0);
        finish();
    }

    private void openPolicy() {
        try {
            // Any failure, such as no app that can handle the view intent, is ignored and the tap
            // does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        } catch (Exception ignored) {
        }
    }

    private void showPolicy() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("欢迎来到《雾海灯语》！我们非常重视你的个人信息与隐私保护。在你开始游戏前，请仔细阅读");
        // Records the offset before appending the link text, so the span covers exactly that text.
        int start = ssb.length();
        ssb.append("《隐私政策》");
        // An exclusive-exclusive span does not grow when more text is appended right after it.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openPolicy();
            }
        }, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("，了解我们如何收集、使用和保护你的信息。\n\n"
            + "1. 为实现 TapTap 登录、实名认证与防沉迷，游戏接入了 TapSDK，在你同意后会收集设备型号、系统版本、CPU 与内存信息、网络类型、Android ID、OAID、GAID（谷歌广告标识符）等设备信息，用于账号安全、防沉迷与统计分析；\n"
            + "2. 游戏引擎（Unity）只在设备本地运行，已关闭其统计与崩溃上报，不上传个人信息；\n"
            + "3. 为改进游戏体验，会统计游戏行为数据（如引导进度、建造与出海记录），通过 TapTap 数据分析上报；\n"
            + "4. 游戏进度仅保存在你的设备本地。\n\n"
            + "在你点击「同意」之前，游戏不会收集任何个人信息。点击「同意」即表示你已阅读并同意《隐私政策》。");

        TextView tv = new TextView(this);
        tv.setText(ssb);
        tv.setTextSize(15);
        tv.setLineSpacing(0, 1.25f);
        tv.setTextColor(Color.rgb(51, 51, 51));
        // Without a link movement method, the clickable span never receives taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Converts 20 dp to pixels: at density 3.0 this gives 60 px on the sides and 30 px at the
        // top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, 0);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("用户隐私保护提示")
            .setView(sv)
            .setCancelable(false)
            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                    e.putBoolean(KEY, true);
                    // apply updates the in-memory value at once and writes to disk in the
                    // background.
                    e.apply();
                    launchGame();
                }
            })
            .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    showRefused();
                }
            })
            .show();
    }

    private void showRefused() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("温馨提示")
            .setMessage("需要你同意《隐私政策》后我们才能提供游戏服务。若不同意，将无法进入游戏。")
            .setCancelable(false)
            .setPositiveButton("再看看", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Builds a fresh consent dialog each time.
                    showPolicy();
                }
            })
            .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Closes without storing anything, so the next launch asks again.
                    finish();
                }
            })
            .show();
    }
}
