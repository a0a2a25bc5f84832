/*
 * Checks CrashHandler's uncaught-exception path from start to end. The handler is built for a
 * started IndoorAct, given a new crash file path and a zero toast time, and then called directly.
 * A security manager turns the handler's System.exit into a SecurityException, so the test keeps
 * running and can read exit status 10. Afterwards the crash file must hold the message and the
 * test's own stack frame. An RTC alarm must also be scheduled, with an immutable PendingIntent
 * that relaunches IndoorAct in a new task.
 */
package com.obvatec.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Turns System.exit into an exception, so the restart does not end the test JVM. */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing and removing the manager and the file
         * access below still work.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashFileAndIndoorActIsRestarted() throws Exception {
        IndoorAct act = TestApp.start();
        // As IndoorAct installs it; then off again, for the rest of the JVM's threads.
        CrashHandler handler = new CrashHandler(act);
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The temp file only supplies a unique name. The ".d" directory does not exist yet, so the
        // read below succeeds only if that directory and the file are created during the crash
        // handling.
        File crashFile = new File(File.createTempFile("crash", "dir").getPath() + ".d", "crash.txt");
        handler.LOG_NAME = crashFile.getPath();
        handler.showToastTimeInMsec = 0;

        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("guide data broken"));
            fail("the handler ends the process");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Removing the manager in finally restores normal exits even when an assertion in the
            // try fails.
            System.setSecurityManager(null);
        }

        String written = new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8);
        // The "\r\n" right after the message means each line written to the file ends in CRLF.
        assertTrue(written.contains("guide data broken\r\n"));
        // The frame of this test method (class name, a dot, then the start of the method name)
        // must appear, so the stack trace is written, not just the message.
        assertTrue(written.contains(getClass().getName() + ".anUncaughtException"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        // RTC is wall-clock time and does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, restart.getType());
        Intent relaunch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(IndoorAct.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(restart.operation).isImmutable());
    }
}
