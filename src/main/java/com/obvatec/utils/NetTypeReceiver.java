/*
 * Reduces connectivity-change broadcasts to a network type code (0 none, 1 Wi-Fi, 2 any other
 * connected type) and reports each change to the native onNetTypeChanged with the old and new
 * codes. lastNetType is the only state kept between broadcasts. It starts at -1, so the first
 * broadcast that settles on a code reports a change from -1.
 */
package com.obvatec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetTypeReceiver extends BroadcastReceiver {

    String TAG = "NetTypeReceiver";

    /**
     * Holds -1 until the first change is reported, and only 0, 1 or 2 after that.
     */
    int lastNetType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // Starting from the last known code means a broadcast that matches no assigning branch
            // leaves the type unchanged and triggers no callback.
            int currentNetType = lastNetType;
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            if(noConnectivity) {
                currentNetType = 0;
            }else if(!isFailover && otherNetworkInfo != null) {
                // A non-failover broadcast that also names another network is only logged and
                // keeps the current code.
                Log.i(TAG, "isFailover="+isFailover+" | otherNetworkInfo!=null:"+otherNetworkInfo);
            }
            else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // A Wi-Fi broadcast whose network is not connected leaves the code as it was, so
                // losing Wi-Fi is reported as 0 only through the no-connectivity flag.
                if(currentNetType != 1 && networkInfo.isConnected()) {
                    currentNetType = 1;
                }
            }else if(currentNetType != 2) {
                if(networkInfo.isConnected())
                    currentNetType = 2;
            }


            String reason = intent.getStringExtra("reason");
            Log.i(TAG, "接收到的广播信息:"+intent+"------"+intent.getExtras());
            Log.i(TAG, "网络变化原因:"+reason);
            Log.i(TAG, "currentNetType:"+currentNetType+" ----- lastNetType:"+lastNetType);

            if(currentNetType != lastNetType) {
                // The old value is saved before lastNetType is overwritten so the callback gets
                // both; for example, moving from Wi-Fi to mobile calls onNetTypeChanged(1, 2).
                int o = lastNetType;
                lastNetType = currentNetType;
                onNetTypeChanged(o, lastNetType);
            }

        }
    }

    /**
     * netType:
     *   0 无网络
     *   1 Wifi
     *   2 移动数据
     */
    public native void onNetTypeChanged(int oldNetType, int newNetType);
}
