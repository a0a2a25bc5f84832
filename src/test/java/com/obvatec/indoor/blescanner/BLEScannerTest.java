/*
 * Robolectric tests that drive the app's BLE and Wi-Fi scanning from a started IndoorAct and check
 * what reaches the native core, read back as recorded call strings from TestApp.coreCalls. iBeacon
 * builds a raw advert, and reports hands it to every LE scan callback the shadow adapter holds,
 * then polls for the next two OniBeaconScanResultsGot calls. The tests check the JSON of a parsed
 * beacon, an empty list for an advert without the prefix, the distance after init_variable(1),
 * that reports stop after the scan stops, and the Wi-Fi result JSON. Each test starts from
 * TestApp.start in start().
 */
package com.obvatec.indoor.blescanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEScannerTest {

    /**
     * The activity TestApp.start returns; the tests reach its bleScanner field and its system
     * services through it.
     */
    private IndoorAct act;

    @Before
    public void start() {
        act = TestApp.start();
    }

    /** Flags, then Apple's manufacturer data: 02 15, a 16-byte UUID, major, minor, signed txpower. */
    private static byte[] iBeacon(int major, int minor, int txpower) {
        // The 30 bytes are laid out as the 9-byte head at 0..8, UUID bytes at 9..24 left as
        // created, then major, minor and txpower at 25..29.
        byte[] advert = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, advert, 0, head.length);
        // Major and minor are stored big-endian: 0x0102 becomes 0x01 then 0x02, which the first
        // test expects back as 258, and 0x0304 is read back as 772.
        advert[25] = (byte) (major >> 8);
        advert[26] = (byte) major;
        advert[27] = (byte) (minor >> 8);
        advert[28] = (byte) minor;
        // The cast keeps only the low byte, so -59 is stored as 0xC5 and must be read back signed
        // as -59.
        advert[29] = (byte) txpower;
        return advert;
    }

    /** Hands an advert to the scanner's LE callback; gives the next two reports (one whole period at least). */
    private List<String> reports(byte[] advert, int rssi) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // ScanRecord has no public constructor that takes bytes, so its static parser is called by
        // reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert));
        // The RSSI is passed here, separately from the txpower carried inside the advert.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
        // The count is taken before the advert goes in, so reports made earlier, such as those
        // from start-up, are skipped.
        int before = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot").size();
        // Every callback the shadow LE scanner has registered receives the result, as if the radio
        // had seen the device once.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        List<String> reports = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot");
        // Polls up to 100 times at 50 ms, about 5 seconds; if two new reports have not arrived by
        // then, subList below throws and the test fails.
        for (int i = 0; i < 100 && reports.size() < before + 2; i++) {
            Thread.sleep(50);
            reports = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot");
        }
        return reports.subList(before, before + 2);
    }

    @Test
    public void anIBeaconAdvertReachesTheCoreInTheNextReport() throws Exception {
        // With rssi -84 and txpower -59, the default formula is expected to give a distance of
        // 10.0.
        List<String> reports = reports(iBeacon(0x0102, 0x0304, -59), -84);
        assertTrue(reports.toString(), reports.contains(
                "SignalCollectionNative.OniBeaconScanResultsGot([{\"major\":258,\"minor\":772,\"txpower\":-59,\"rssi\":-84,\"dis\":10.0}])"));
    }

    @Test
    public void anAdvertWithoutTheIBeaconPrefixAddsNothing() throws Exception {
        byte[] advert = iBeacon(1, 2, -59);
        // Index 8 is the last byte of the head, so the prefix check must reject the advert and
        // each report must carry an empty list.
        advert[8] = 0x16;
        List<String> reports = reports(advert, -84);
        for (String report : reports) {
            assertEquals("SignalCollectionNative.OniBeaconScanResultsGot([])", report);
        }
    }

    @Test
    public void initVariableOneSwitchesToTheRatioFormula() throws Exception {
        // bleScanner is private, so it is read by reflection.
        BLEScanner scanner = ReflectionHelpers.getField(act, "bleScanner");
        scanner.init_variable(1);
        // Here the RSSI equals the txpower (-59); after the switch, the expected distance is
        // 1.01076.
        assertTrue(reports(iBeacon(1, 2, -59), -59).toString().contains("\"dis\":1.01076}])"));
    }

    @Test
    public void stoppingTheScanStopsTheReports() throws Exception {
        BLEScanner scanner = ReflectionHelpers.getField(act, "bleScanner");
        scanner.scanLeDevice(false);
        int reports = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot").size();
        // The count must stay the same through the 1.7 seconds after the scan stops.
        Thread.sleep(1700);
        assertEquals(reports, TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot").size());
    }

    @Test
    public void wifiScanResultsReachTheCore() {
        android.net.wifi.ScanResult hall = new android.net.wifi.ScanResult();
        // The SSID contains quotes, so the expected JSON below shows them escaped.
        hall.SSID = "Hall \"A\"";
        hall.BSSID = "aa:bb:cc:dd:ee:ff";
        hall.level = -60;
        hall.frequency = 2412;
        WifiManager wifi = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(hall));
        wifi.startScan();
        // Runs what the scan posted on the main looper, so the results reach the core before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one Wi-Fi call is expected, with its fields in the order bssid, ssid, level,
        // frequency.
        assertEquals("[SignalCollectionNative.OnWifiScanResultsGot([{\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"ssid\":\"Hall \\\"A\\\"\",\"level\":-60,\"frequency\":2412}])]",
                TestApp.coreCalls("SignalCollectionNative.OnWifiScanResultsGot").toString());
    }
}
