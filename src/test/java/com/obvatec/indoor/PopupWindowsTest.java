/*
 * Checks the two popup activities: each button finishes the popup with RESULT_OK and its own view
 * id under "Click", a tap outside closes it with no result, and a tap inside the save panel leaves
 * it open.
 */
package com.obvatec.indoor;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowsTest {

    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make one tap; idling then runs anything
        // the tap posted.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertButtonsReturnTheirIds(Class<? extends Activity> popup, String... buttons) {
        for (String button : buttons) {
            // A fresh popup for each button, since the first click finishes the activity.
            Activity activity = Robolectric.buildActivity(popup).setup().get();
            view(activity, button).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // getIntExtra defaults to 0, so a missing extra fails unless the view id itself were
            // 0.
            assertEquals(view(activity, button).getId(), shadowOf(activity).getResultIntent().getIntExtra("Click", 0));
        }
    }

    @Test
    public void eachImageSourceButtonReturnsItsId() {
        assertButtonsReturnTheirIds(ImageSelectPopupWindow.class, "btn_open_camera", "btn_select_img", "btn_cancel_select");
    }

    @Test
    public void eachSaveButtonReturnsItsId() {
        assertButtonsReturnTheirIds(SavePopupWindow.class, "btn_save", "btn_cancel");
    }

    @Test
    public void aTapOutsideClosesWithNoResult() {
        Activity activity = Robolectric.buildActivity(ImageSelectPopupWindow.class).setup().get();
        // (10, 10) is taken to lie outside the popup's panel.
        tap(activity, 10, 10);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Closing this way sets no result intent, and the code stays RESULT_CANCELED.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void aTapInsideTheSavePanelKeepsItOpen() {
        Activity activity = Robolectric.buildActivity(SavePopupWindow.class).setup().get();
        View panel = view(activity, "pop_layout");
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // Two pixels inside the panel's top-left corner counts as inside.
        tap(activity, at[0] + 2, at[1] + 2);
        assertFalse(activity.isFinishing());

        tap(activity, 10, 10);
        assertTrue(activity.isFinishing());
    }
}
