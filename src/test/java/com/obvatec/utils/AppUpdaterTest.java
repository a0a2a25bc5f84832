/*
 * Drives AppUpdater's update tip under Robolectric. The helper binds a fresh AppUpdater to a
 * started IndoorAct, asks it to show the tip, and returns the last AlertDialog Robolectric
 * recorded. The first test checks the texts of a two-button tip, and that tapping the positive
 * button starts ACTION_VIEW on the download link without calling the core. The second checks that
 * a three-button tip adds an ignore button, and that tapping it reaches the core as
 * onButtonPressed(0).
 */
package com.obvatec.utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private AlertDialog showTip(IndoorAct act, int buttonNumber) {
        AppUpdater updater = new AppUpdater();
        // Both fields are set directly, before showTip. As the two tests expect, buttonNumber 2
        // leaves the negative button GONE, and 3 shows it as the ignore button.
        updater.appContext = act;
        updater.buttonNumber = buttonNumber;
        updater.showTip(10, 12, "https://guide.example.com/app.apk");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theTipOffersTheUpdateWhichOpensTheLink() {
        IndoorAct act = TestApp.start();
        AlertDialog tip = showTip(act, 2);
        assertEquals("发现新版本", shadowOf(tip).getTitle().toString());
        assertEquals("有新版本可以更新，是否现在更新？", shadowOf(tip).getMessage().toString());
        assertEquals("更新", tip.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", tip.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, tip.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Clearing first makes getNextStartedActivity return the intent started by the click, not
        // one IndoorAct started while launching.
        shadowOf(act).clearNextStartedActivities();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work may be posted to the main looper, so idling runs it before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://guide.example.com/app.apk", opened.getDataString());
        assertTrue(TestApp.coreCalls("AppUpdater.onButtonPressed").isEmpty());
    }

    @Test
    public void ignoreShowsWithThreeButtonsAndTellsTheCore() {
        AlertDialog tip = showTip(TestApp.start(), 3);
        assertEquals("忽略", tip.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[AppUpdater.onButtonPressed(0)]", TestApp.coreCalls("AppUpdater.onButtonPressed").toString());
    }
}
