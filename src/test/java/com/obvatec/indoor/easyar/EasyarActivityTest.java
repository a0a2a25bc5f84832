/*
 * Robolectric tests for the AR screen: they set the statics the activity reads, build it through
 * its lifecycle, then drive it with clicks, touches and the static callbacks targetRecognized,
 * onVideoShow and onVideoLost. Results are read from views looked up by resource name, from
 * started intents and result data, and from core calls recorded by TestApp. lastTargetTitle and
 * gotten are static and outlive a single test, so start() clears them before each build. Most
 * callbacks are followed by idle(), so work posted to the main looper runs before the assertions.
 */
package com.obvatec.indoor.easyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatec.TestApp;
import com.obvatec.indoor.groupphoto.GroupPhotoActivity;
import com.obvatec.indoor.webview.FullScreenWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyarActivityTest {

    /**
     * Kept so a test can drive further lifecycle steps, such as pause, after setup.
     */
    private ActivityController<EasyarActivity> controller;
    private EasyarActivity activity;

    @Before
    public void start() {
        // What the native core sets before it opens the AR screen.
        EasyarActivity.targetsFile = "targets/targets.json";
        // With both flags at 1, the first test expects the picker panel to be open and the prompt
        // test expects a dialog.
        EasyarActivity.showTargets = 1;
        EasyarActivity.showPrompt = 1;
        // Left over from earlier tests in this process; the app's own process starts with both clear.
        ReflectionHelpers.setStaticField(EasyarActivity.class, "lastTargetTitle", "");
        ReflectionHelpers.setStaticField(EasyarActivity.class, "gotten", false);
        // setup() takes the activity through create, start and resume until it is visible, before
        // any test body runs.
        controller = Robolectric.buildActivity(EasyarActivity.class).setup();
        activity = controller.get();
    }

    private View view(String name) {
        // Looks ids up by name at run time through the resources, so the tests use layout names as
        // plain strings.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScreenOpensWithThePickerThePromptAndTheCoreInitialised() {
        // Exactly one nativeInit call is expected, carrying the targets path set in start().
        assertEquals("[EasyarActivity.nativeInit(targets/targets.json, 0)]", TestApp.coreCalls("EasyarActivity.nativeInit").toString());
        // The first layout aligns the camera view with the video panel: finite values only.
        String cameraView = TestApp.coreCalls("EasyarActivity.setCameraview").get(0);
        assertFalse(cameraView, cameraView.contains("Infinity") || cameraView.contains("NaN"));
        assertEquals(View.VISIBLE, view("cover_panel").getVisibility());

        // delete_img closes the picker and more_image opens it again.
        view("delete_img").performClick();
        assertEquals(View.GONE, view("cover_panel").getVisibility());
        view("more_image").performClick();
        assertEquals(View.VISIBLE, view("cover_panel").getVisibility());

        // Picking jpg2 shows the png2 drawable as the cover, closes the picker and gives jpg2's
        // panel a black background at alpha 0x33, while jpg1's panel turns transparent.
        view("jpg2").performClick();
        int png2 = activity.getResources().getIdentifier("png2", "drawable", activity.getPackageName());
        assertEquals(png2, shadowOf(((ImageView) view("cover_image")).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view("cover_panel").getVisibility());
        assertEquals(0x33000000, ((ColorDrawable) view("jpg2_panel").getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) view("jpg1_panel").getBackground()).getColor());
    }

    @Test
    public void aTapOnTheCoverReachesTheCoreOnceWithItsPoint() {
        // The touch supplies the point and the click sends it; a single nativeClicked(30, 40)
        // shows the two are combined into one call.
        view("cover_vew").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        view("cover_vew").performClick();
        idle();
        assertEquals("[EasyarActivity.nativeClicked(30, 40)]", TestApp.coreCalls("EasyarActivity.nativeClicked").toString());
    }

    @Test
    public void thePromptsBackButtonClosesTheScreen() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("返回", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Clicking the negative button must finish the activity once the main looper runs.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoTargetFillsThePanelOnceUntilItIsClosed() {
        // The panel must show the given title and text, and closing it must stop playback.
        EasyarActivity.targetRecognized(7, 4, "挖掘机", "video.mp4", "挖掘机的介绍");
        idle();
        assertEquals(View.VISIBLE, view("video_panel").getVisibility());
        assertEquals("挖掘机", ((TextView) view("video_title")).getText().toString());
        assertEquals("挖掘机的介绍", ((TextView) view("video_content")).getText().toString());

        view("close_img").performClick();
        assertEquals(View.GONE, view("video_panel").getVisibility());
        assertTrue(TestApp.coreCalls("EasyarActivity.stopPlay").size() > 0);

        // The same target sent again after closing must show the panel again, so closing clears
        // whatever would block a repeat.
        EasyarActivity.targetRecognized(7, 4, "挖掘机", "video.mp4", "挖掘机的介绍");
        idle();
        assertEquals(View.VISIBLE, view("video_panel").getVisibility());
    }

    @Test
    public void aLocalPageTargetOpensTheWebPageUnlessItsNameIsANumber() {
        // A purely numeric name starts no activity.
        EasyarActivity.targetRecognized(1, 5, "12", "", "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other name with the same pair opens the full-screen web view at this local page.
        EasyarActivity.targetRecognized(1, 5, "model", "", "");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:19900/webgl/index.html", started.getDataString());
    }

    @Test
    public void aGroupPhotoTargetOpensTheGroupPhotoWithItsOverlay() {
        // The name minus its gp_ prefix, szs_3, is passed to the group photo screen, and the AR
        // screen stays open behind it.
        EasyarActivity.targetRecognized(1, 1, "gp_szs_3", "", "");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupPhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("szs_3", started.getStringExtra("name"));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void anyOtherTargetReturnsItsNameOncePerResume() {
        // Two targets arrive back to back, but only the first name becomes the result, and the
        // activity finishes.
        EasyarActivity.targetRecognized(1, 1, "Name1", "", "");
        EasyarActivity.targetRecognized(1, 1, "Name2", "", "");
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Name1", shadowOf(activity).getResultIntent().getStringExtra("Name"));
        assertTrue(activity.isFinishing());

        // After a pause a new target is accepted again and replaces the result name.
        controller.pause();
        EasyarActivity.targetRecognized(1, 1, "Name2", "", "");
        idle();
        assertEquals("Name2", shadowOf(activity).getResultIntent().getStringExtra("Name"));
    }

    @Test
    public void theVideoCallbacksSwapTheCoverAndTheStopButton() {
        // While a video shows, the cover hides and the stop button appears; losing the video
        // reverses both.
        EasyarActivity.onVideoShow(1);
        idle();
        assertEquals(View.GONE, view("cover_image").getVisibility());
        assertEquals(View.VISIBLE, view("cancel_play").getVisibility());

        EasyarActivity.onVideoLost(1);
        idle();
        assertEquals(View.VISIBLE, view("cover_image").getVisibility());
        assertEquals(View.GONE, view("cancel_play").getVisibility());
    }
}
