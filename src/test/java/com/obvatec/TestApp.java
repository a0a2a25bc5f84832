package com.obvatec;

import com.obvatec.indoor.IndoorAct;
import com.obvatec.indoor.Notifications;
import com.obvatec.mediaplayer.DPMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

/** Starts the app for a test, and reads back what the native core's stand-in received. */
public class TestApp {

    /**
     * Starts IndoorAct as the launcher does. The media player singleton and the notification state
     * outlive a test in this JVM, so they start fresh here, as in a new process; and the crash
     * handler IndoorAct installs, whose restart ends the JVM, is taken off again.
     */
    public static IndoorAct start() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(DPMediaPlayer.class.getClassLoader(),
                DPMediaPlayer.class.getName() + "$DPMediaPlayerHolder"), "instance",
                ReflectionHelpers.callConstructor(DPMediaPlayer.class));
        ReflectionHelpers.setStaticField(Notifications.class, "notificationManager", null);
        IndoorAct act = Robolectric.buildActivity(IndoorAct.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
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
