/*
 * Turns headset plug broadcasts into a code passed to the native newHeadsetState: 0 when
 * unplugged, 2 when plugged with a microphone, 3 when plugged without one. Any other state value
 * is only logged.
 */
package com.obvatec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetReceiver extends BroadcastReceiver {

    String TAG = "HeadsetReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing state extra gives -1, which falls to the default branch, so native code is
            // not called.
            int state = intent.getIntExtra("state", -1);
            String name = intent.getStringExtra("name");
            int microPhone = intent.getIntExtra("microphone", 0);
            switch (state) {
                case 0:
                    Log.i(TAG, "Headset is unplugged: " + name);
                    newHeadsetState(0);
                    break;
                case 1:
                    Log.i(TAG, "Headset is plugged: "+name+ ", micro: "+microPhone);
                    // Only a microphone extra of exactly 1 gives 2; a missing extra defaults to 0
                    // and gives 3.
                    if (microPhone == 1) {
                        newHeadsetState(2);
                    } else {
                        newHeadsetState(3);
                    }
                    break;
                default:
                    Log.i(TAG, "headset unknow");
            }
        }
    }

    /**
     * @state :  0-unplug | 2-equip headset with Microphone | 3-equip headset without Microphone
     */
    public native void newHeadsetState(int state);
}
