/*
 * Stand-in for the device's launcher, run under Robolectric (the app's host here): it starts
 * IndoorAct as a tap on the app's icon would, opens the splash it asks for, lets the clock run
 * past the splash's 8 s, and prints what each screen shows. With -Drobolectric.logging=stdout the
 * app's log, and what the native core's stand-in received (tag NativeCore), print as well.
 * It is started by the README's start command, not by the test run.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatec.indoor.IndoorAct;
import com.obvatec.indoor.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<IndoorAct> indoor = Robolectric.buildActivity(IndoorAct.class, launch).setup();
        show(indoor.get());

        Intent next = shadowOf(indoor.get()).getNextStartedActivity();
        System.out.println("[launcher] IndoorAct opened " + next.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next).setup().get();
        show(splash);

        // The iBeacon scanner reports every 800 ms on its own timer.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
        System.out.println("[launcher] after 8 s the splash is finishing: " + splash.isFinishing());

        indoor.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Prints each view on screen that has an id, with its text where it has one. */
    private static void show(Activity activity) {
        StringBuilder shown = new StringBuilder();
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println("[launcher] " + activity.getClass().getSimpleName() + " shows:" + shown);
    }

    private static void collect(View view, StringBuilder shown) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() > 0 && view.getResources().getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            shown.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                shown.append("=\"").append(((TextView) view).getText()).append('"');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
