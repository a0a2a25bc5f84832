/*
 * Tracks battery and charger state in one shared BatteryData object. initReceiver subscribes to
 * battery and power broadcasts; each received intent is parsed into that object, and the optional
 * BatteryInfoChangReceiver given to setReceiver is told after every update. getBatteryInfo does
 * the same on demand from the sticky battery-changed broadcast. initReceiver and deinitReceiver
 * must be paired, because unregistering a receiver that was never registered throws.
 */
package com.obvatec.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryInfo {
    private Context context = null;
    private String TAG = "BatteryInfo";
    public int toast_counter = 0;
    public BatteryData batteryData = new BatteryData();
    private BatteryInfoReceiver bir = new BatteryInfoReceiver();

    private BatteryInfoChangReceiver bicr = null;

    public interface BatteryInfoChangReceiver {
        void onChanged(BatteryData batteryData);
    }

    /**
     * A single instance is updated in place and handed to the listener each time, so anyone
     * holding it sees later values change under them.
     */
    public class BatteryData {

        public int status = -1;
        public boolean isCharging = false;
        public int chargePlug = -1;
        public boolean usbCharge = false;
        public boolean acCharge = false;
        public int level = 1;
        public int scale = 1;
        public float batteryPct = 100.0f;
    }

    public BatteryInfo(Context context) {
        this.context = context;
    }

    public void initReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction(Intent.ACTION_BATTERY_LOW);
        ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(bir, ifilter);
    }

    public void deinitReceiver() {
        context.unregisterReceiver(bir);
    }

    public void setReceiver(BatteryInfoChangReceiver r) {
        bicr = r;
    }

    public BatteryData getBatteryInfo() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing and returns the current sticky
        // battery-changed intent, which gives a one-off reading.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        updateBatteryInfo(batteryStatus);
        if (bicr != null) {
            bicr.onChanged(batteryData);
        }
        return batteryData;
    }

    private void updateBatteryInfo(Intent batteryStatus) {
        // Are we charging / charged?
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // An intent without the plugged extra leaves every field as it was, but the caller still
        // notifies the listener with the unchanged data.
        if (plugged == -1)
            return;

        batteryData.status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryData.isCharging = batteryData.status == BatteryManager.BATTERY_STATUS_CHARGING ||
                batteryData.status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        batteryData.chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        batteryData.usbCharge = batteryData.chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        batteryData.acCharge = batteryData.chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        batteryData.level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryData.scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The cast makes the division floating point. For example, level 37 and scale 50 give 3700
        // / 50 = 74.0.
        batteryData.batteryPct = (float) (batteryData.level * 100) / batteryData.scale;

        printBatteryInfo();
    }

    private void printBatteryInfo() {
        boolean isCharging = batteryData.isCharging;
        int chargePlug = batteryData.chargePlug;
        float batteryPct = batteryData.batteryPct;
        Log.i(TAG, "isCharging: " + isCharging + ", chargePlug: " + chargePlug + ", batteryPct: " + batteryPct);
    }

    public class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for each of the filtered actions, by default on the main thread of the
            // registering context.
            updateBatteryInfo(intent);
            if (bicr != null) {
                bicr.onChanged(batteryData);
            }
        }
    }
}
