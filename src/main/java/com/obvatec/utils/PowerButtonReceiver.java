/*
 * Reacts to close-system-dialogs broadcasts whose reason is globalactions or globalactions2 by
 * sending its own ordered broadcast with reason globalactions2 and an increasing myReason count,
 * so each of its rebroadcasts triggers the next. Once a received count exceeds 6 the chain ends:
 * the broadcast is aborted and the count reset. The counter lives on the object in the receiver
 * field, so that field must reference an instance before any matching broadcast arrives.
 */
package com.obvatec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PowerButtonReceiver extends BroadcastReceiver {
    String TAG = "PowerButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            Log.i(TAG, "Intent.ACTION_CLOSE_SYSTEM_DIALOGS: "+reason);
            if (reason != null)
            {
                if (reason.equalsIgnoreCase("globalactions") || reason.equalsIgnoreCase("globalactions2"))
                {
                    Bundle b = intent.getExtras();
                    boolean bSendBroadcast = true;
                    if(b != null) {
                        // getInt returns 0 when myReason is absent, so a broadcast without it
                        // starts a rebroadcast.
                        int t = b.getInt("myReason");
                        if(t > 6) {
                            bSendBroadcast = false;
                        }
                    }
                    if (bSendBroadcast) {
                        Intent in = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        // Pre-increment makes the first rebroadcast carry 1; receiving 6 sends 7,
                        // and 7 is the first count that stops the chain.
                        in.putExtra("myReason", ++receiver.myReasonCounter);
                        in.putExtra("reason", "globalactions2");
                        context.sendOrderedBroadcast(in, null);
                        Log.i(TAG, "power button long pressed: "+receiver.myReasonCounter);
                    }
                    else {
                        Log.i(TAG, "abort myReason broadcast > 6");
                        receiver.abortBroadcast();
                        // Resetting to 0 lets the next globalactions broadcast start a new chain
                        // from 1.
                        receiver.myReasonCounter = 0;
                    }
                }
            }
        }
    }

    public PowerButtonReceiver receiver = null;
    public int myReasonCounter = 0;
}
