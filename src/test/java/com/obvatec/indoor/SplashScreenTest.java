/*
 * Checks the splash screen: it closes on its own after 8 s, the static finishActivity closes
 * whichever splash is current, and back is consumed.
 */
package com.obvatec.indoor;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private SplashScreen splash;

    @Before
    public void start() {
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    @Test
    public void theSplashClosesAfterEightSeconds() {
        // 7.9 s is not yet enough and 8.1 s is, which brackets the 8 s close.
        shadowOf(Looper.getMainLooper()).idleFor(7900, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void finishActivityClosesItAtOnceAndASecondSplashToo() {
        SplashScreen.finishActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        // A second splash must also close, so finishActivity acts on the newest splash and not
        // only the first.
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        SplashScreen.finishActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void backIsSwallowed() {
        // The key event is consumed on down, and after the up the splash is still open.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
    }
}
