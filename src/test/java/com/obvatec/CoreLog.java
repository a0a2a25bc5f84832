package com.obvatec;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

/** What the native core's stand-in received, read back from its log. */
public class CoreLog {
    public static List<String> calls(String call) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeCore.TAG)) {
            if (item.msg.startsWith(call + "(")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }
}
