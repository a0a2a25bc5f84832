/*
 * Scans for Bluetooth LE advertisements, keeps the latest iBeacon reading per device address, and
 * delivers the readings in batches as a JSON-style array string. init must run before scanning: it
 * creates the result map and, on Lollipop and later, the scanner, settings and filters.
 * scanLeDevice acts only while the public canScan flag is true, choosing the old or new scan API
 * by SDK level. Starting a scan also starts a Timer that, after 800 ms and then every 800 ms,
 * joins the map's values into an array, clears the map and passes the string to the
 * BLEScannerResult. Scan callbacks and the timer share the map under a lock on the BLEScanner
 * class.
 */
package com.obvatec.indoor.blescanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BLEScanner {
    private final static long SCAN_PERIOD = 1000;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;

    private List<ScanFilter> filters;

    private Handler mHandler;

    /**
     * The report timer's first delay and period, both in milliseconds.
     */
    Timer timerGetScanResult = null;
    int timerDelay = 800;
    int timerPeriod = 800;

    private String TAG = "BLEScanner";

    private BluetoothGatt mGatt = null;

    /**
     * Maps device address to one reading's object string; a newer reading from the same address
     * replaces the older one.
     */
    private Map mapScanResults = null;

    private String scanResultString = "";
    private String scanFilterMac = "";

    private BLEScannerResult resultReceiver = null;

    public boolean canScan = false;

    /**
     * Used only by DepthScanCallback: 1 selects getDistance, any other value selects getDistance2.
     * DepthLeScanCallback always uses getDistance.
     */
    private int dis_calc_method = 2;

    public BLEScanner(Context context, BLEScannerResult r) {
        resultReceiver = r;
        mHandler = new Handler();

        // Only shows a warning; construction continues and the adapter is still fetched.
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported", Toast.LENGTH_SHORT)
                    .show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

    }

    public void init_variable(int i) {
        Log.e(TAG, "BLEScanner init_variable: " + i);
        dis_calc_method = i;
    }

    @SuppressLint("NewApi")
    public void init() {
        openBTIfClosed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            filters = new ArrayList<ScanFilter>();
        }

        // Wrapped as a synchronized map, but readers and writers here also hold the BLEScanner
        // class lock, which keeps building the array and clearing the map together as one step.
        mapScanResults = Collections.synchronizedMap(new HashMap());
    }

    @SuppressLint("NewApi")
    public void scanLeDevice(final boolean enable) {
        // With canScan false, both start and stop requests are ignored.
        if (canScan) {
            if (enable) {
                openBTIfClosed();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (mLeScanCallback == null) {
                        mLeScanCallback = new DepthLeScanCallback();
                    }
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    if (mScanCallback == null) {
                        mScanCallback = new DepthScanCallback();
                    }
                    // The adapter may have come on only after init, which then got no scanner.
                    if (mLEScanner == null) {
                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (mLEScanner != null) {
                        mLEScanner.startScan(filters, settings, mScanCallback);
                    }
                }
                // Starting a scan restarts the reporting timer; stopping the scan stops it.
                notifyScanResult();


            } else {
                // The timer is cancelled first so no report runs after the scan stops; dropping
                // the callbacks makes the next start create new ones.
                cancelScanResultTimer();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (mLeScanCallback != null) {
                        mLeScanCallback = null;
                    }
                } else if (mLEScanner != null) {
                    mLEScanner.stopScan(mScanCallback);
                    if (mScanCallback != null) {
                        mScanCallback = null;
                    }
                }
            }
        }
    }

    /**
     * Also called from the timer while it holds the class lock; Java locks are reentrant, so the
     * nested lock does not block.
     */
    public void clearScanResults() {
        scanResultString = "";
        scanFilterMac = "";
        synchronized (BLEScanner.class) {
            mapScanResults.clear();
        }

    }

    /**
     * Stops at once and starts again 700 ms later on the Handler's thread, which is the thread
     * that created this scanner.
     */
    public void restartScanner() {
        scanLeDevice(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "clearScanResults postDelayed run");
                scanLeDevice(true);
                mHandler.removeCallbacks(this);
            }
        }, 700);
    }

    /**
     * Blocks the calling thread for 1 s after requesting enable, to give the adapter time to turn
     * on; the result of enable is not checked.
     */
    private void openBTIfClosed() {

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    DepthLeScanCallback mLeScanCallback = null;
    DepthScanCallback mScanCallback = null;


    private void cancelScanResultTimer() {
        if (timerGetScanResult != null) {
            timerGetScanResult.cancel();
            timerGetScanResult = null;
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyScanResult() {

        // Cancelling first keeps at most one report timer running.
        cancelScanResultTimer();
        timerGetScanResult = new Timer();
        timerGetScanResult.schedule(new TimerTask() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                synchronized (BLEScanner.class) {
                    int counter = 0;
                    // Two stored readings A and B give "[A,B]"; an empty map gives "[]", which is
                    // still delivered.
                    Iterator iterator = mapScanResults.entrySet().iterator();

                    sb.append("[");
                    while (iterator.hasNext()) {
                        counter++;
                        Map.Entry entry = (Map.Entry) iterator.next();

                        if (counter != 1) {
                            sb.append(",").append(entry.getValue());
                        } else {
                            sb.append(entry.getValue());
                        }
                    }
                    sb.append("]");
                    // Each report covers only beacons heard since the previous report. Cleared
                    // under the same lock, so a reading that comes after the array is built waits
                    // for the next report.
                    clearScanResults();
                }

                // Runs on the Timer's background thread, not the main thread.
                if (resultReceiver != null) {
                    resultReceiver.onScanResults(sb.toString());
                }
            }
        }, timerDelay, timerPeriod);
    }

    /**
     * Callback for the pre-Lollipop scan API; it fills the same map as DepthScanCallback.
     */
    class DepthLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Tries offsets 2 to 5; if the prefix bytes sit at indices 4 and 5, the loop stops at
            // startByte 2. If no offset matches, the advertisement is ignored.
            int startByte = 2;
            boolean patternFound = false;
            byte[] reUseScanRecord = scanRecord;
            // startByte keeps the offset where the iBeacon prefix was found
            for (; startByte <= 5; startByte++) {
                if ((reUseScanRecord[startByte + 2] & 0xff) == 0x02 && // Identifies an iBeacon
                        (reUseScanRecord[startByte + 3] & 0xff) == 0x15) { // Identifies correct data length
                    patternFound = true;
                    break;
                }
            }


            // Fields follow the prefix: major is big-endian at startByte+20 and +21 (bytes 0x01,
            // 0x02 give 258), minor at +22 and +23, and txpower at +24 as a signed byte (0xC5
            // reads as -59). The record must reach index startByte+24.
            if (patternFound) {
                StringBuilder sb = new StringBuilder();

                sb.append("{");
                // Major
                sb.append("\"major\":").append(
                        (reUseScanRecord[startByte + 20] & 0xff) * 0x100
                                + (reUseScanRecord[startByte + 21] & 0xff));
                //Minor
                sb.append(",\"minor\":").append(
                        (reUseScanRecord[startByte + 22] & 0xff) * 0x100
                                + (reUseScanRecord[startByte + 23] & 0xff));
                //txpower
                int txpower = reUseScanRecord[startByte + 24];
                sb.append(",\"txpower\":").append(txpower);
                sb.append(",\"rssi\":").append(rssi);

                sb.append(",\"dis\":");
                sb.append(getDistance(txpower, rssi));

                sb.append("}");

                synchronized (BLEScanner.class) {
                    mapScanResults.put(device.getAddress(), sb.toString());
                }
            }
        }
    }


    class DepthScanCallback extends ScanCallback {
        @SuppressLint("NewApi")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            int startByte = 2;
            boolean patternFound = false;
            // Same prefix search and field offsets as DepthLeScanCallback; only the RSSI source
            // and the distance choice differ.
            byte[] reUseScanRecord = result.getScanRecord().getBytes();

            // startByte keeps the offset where the iBeacon prefix was found
            for (; startByte <= 5; startByte++) {
                if ((reUseScanRecord[startByte + 2] & 0xff) == 0x02//Identifies an iBeacon
                        && (reUseScanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length

                    patternFound = true;
                    break;
                }
            }


            if (patternFound) {
                StringBuilder sb = new StringBuilder();

                sb.append("{");
                //Major
                sb.append("\"major\":").append(
                        (reUseScanRecord[startByte + 20] & 0xff) * 0x100
                                + (reUseScanRecord[startByte + 21] & 0xff));
                //Minor
                sb.append(",\"minor\":").append(
                        (reUseScanRecord[startByte + 22] & 0xff) * 0x100
                                + (reUseScanRecord[startByte + 23] & 0xff));
                //txpower
                int txpower = reUseScanRecord[startByte + 24];

                //RSSI
                int rssi = result.getRssi();
                sb.append(",\"txpower\":").append(txpower);
                sb.append(",\"rssi\":").append(rssi);

                sb.append(",\"dis\":");
                double dis;
                // For example, with dis_calc_method 2, txpower -59 and rssi -84 give a distance of
                // 10.0.
                if (dis_calc_method == 1) {
                    dis = getDistance(txpower, rssi);
                } else {
                    dis = getDistance2(txpower, rssi);
                }

                sb.append(dis);
                sb.append("}");

                synchronized (BLEScanner.class) {
                    mapScanResults.put(result.getDevice().getAddress(),
                            sb.toString());
                }
            }
        }

        /**
         * Batch results are only logged; nothing from them reaches the map.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.i("onBatchScanResults", result.toString());
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("onScanFailed", "Error Code:" + errorCode);
        }
    }

    // Estimates distance from the ratio of RSSI to txPower; -1 when RSSI is 0
    private double getDistance(int txPower, int rssi) {
        double distance = 0;

        if (rssi == 0) {
            distance = -1;
        } else {
        	
        	double ratio = rssi*1.0/txPower;
        	
        	if (ratio < 1.0) {
        		distance = Math.pow(ratio,10);
        	}
        	else {
        		distance = (0.89976)*Math.pow(ratio,7.7095) + 0.111;    
        	}
        }
        
        return distance;
    }

    // Estimates distance as 10^((|rssi| - |txPower|) / 25); -1 when RSSI is 0
    private double getDistance2(int txPower, int rssi) {

        double distance = 0;

        if (rssi == 0) {
            distance = -1;
        } else {

            double n = (Math.abs(rssi) - Math.abs(txPower)) / 25.0;

            distance = Math.pow(10, n);
        }

        return distance;
    }
}
