package com.obvatec;

import com.obvatec.indoor.IndoorAct;
import com.obvatec.indoor.Notifications;
import com.obvatec.indoor.blescanner.BLEScanner;
import com.obvatec.mediaplayer.DPMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

/** Starts the app for a test, and reads back what the native core's stand-in received. */
public class TestApp {

    private static IndoorAct last = null;

    /**
     * Starts IndoorAct as the launcher does. The media player singleton, the notification state
     * and the previous start's iBeacon report timer outlive a test in this JVM, so they start
     * fresh or stop here, as with a new process; and the crash handler IndoorAct installs, whose
     * restart ends the JVM, is taken off again.
     */
    public static IndoorAct start() {
        if (last != null) {
            BLEScanner scanner = ReflectionHelpers.getField(last, "bleScanner");
            scanner.scanLeDevice(false);
        }
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(DPMediaPlayer.class.getClassLoader(),
                DPMediaPlayer.class.getName() + "$DPMediaPlayerHolder"), "instance",
                ReflectionHelpers.callConstructor(DPMediaPlayer.class));
        ReflectionHelpers.setStaticField(Notifications.class, "notificationManager", null);
        IndoorAct act = Robolectric.buildActivity(IndoorAct.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        last = act;
        return act;
    }

    /** The calls "Class.method(args)" the native core received, oldest first. */
    public static List<String> coreCalls(String call) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeCore.TAG)) {
            if (item.msg.startsWith(call + "(")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }
}
