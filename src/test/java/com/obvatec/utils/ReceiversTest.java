/*
 * Sends system broadcasts to a freshly started IndoorAct and checks what its receivers make of
 * them. The battery receiver's data and change callbacks are checked directly. The headset and
 * network-type receivers' calls into the native core are read back through TestApp.coreCalls. For
 * the power-button receiver, the test checks the chain of broadcasts it sends and the reset of its
 * counter afterwards. Each test gets its own activity from the @Before method. Every broadcast but
 * the sticky one goes through send, which idles the main looper so receivers have run before
 * anything is asserted.
 */
package com.obvatec.utils;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.obvatec.TestApp;
import com.obvatec.indoor.IndoorAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers IndoorAct registers, driven by the broadcasts Android sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private IndoorAct act;

    @Before
    public void start() {
        act = TestApp.start();
    }

    private void send(Intent intent) {
        act.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBatteryBroadcastGivesLevelAndChargingAndOneWithoutPluggedChangesNothing() {
        // A sticky broadcast also stays available to any later registerReceiver for this action,
        // which a plain send would not.
        act.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        BatteryInfo battery = ReflectionHelpers.getField(act, "batteryInfo");
        BatteryInfo.BatteryData data = battery.getBatteryInfo();
        assertEquals(45, data.level);
        assertEquals(50, data.scale);
        // The percentage is level over scale times 100: 45 / 50 × 100 = 90.
        assertEquals(90f, data.batteryPct, 0f);
        // PLUGGED_USB is expected to set usbCharge but not acCharge, and STATUS_CHARGING to set
        // isCharging.
        assertTrue(data.isCharging && data.usbCharge && !data.acCharge);

        final List<BatteryInfo.BatteryData> changes = new ArrayList<BatteryInfo.BatteryData>();
        battery.setReceiver(new BatteryInfo.BatteryInfoChangReceiver() {
            @Override
            public void onChanged(BatteryInfo.BatteryData batteryData) {
                changes.add(batteryData);
            }
        });
        // BATTERY_LOW carries no extras, yet the listener gets one change still at 90. The earlier
        // values are kept rather than reset.
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(1, changes.size());
        assertEquals(90f, changes.get(0).batteryPct, 0f);

        // 1 / 3 × 100 = 33.33. With plugged 0 and no status extra, both isCharging and usbCharge
        // are expected false.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1)
                .putExtra(BatteryManager.EXTRA_SCALE, 3).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(33.33f, changes.get(1).batteryPct, 0.01f);
        assertTrue(!changes.get(1).isCharging && !changes.get(1).usbCharge);
    }

    @Test
    public void theHeadsetStatesReachTheCore() {
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // An intent with no state extra gives no core call: four broadcasts, three expected
        // entries.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        // state 1 with microphone 1 maps to 2, state 1 without microphone maps to 3, and state 0
        // maps to 0.
        assertEquals("[HeadsetReceiver.newHeadsetState(2), HeadsetReceiver.newHeadsetState(3), HeadsetReceiver.newHeadsetState(0)]",
                TestApp.coreCalls("HeadsetReceiver.newHeadsetState").toString());
    }

    /**
     * Builds a CONNECTIVITY_ACTION intent with a connected, available NetworkInfo of the given
     * Android type.
     */
    private static Intent connected(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void eachNetworkTypeChangeReachesTheCoreOnceWithTheOldType() {
        send(connected(ConnectivityManager.TYPE_WIFI));
        send(connected(ConnectivityManager.TYPE_WIFI));
        send(connected(ConnectivityManager.TYPE_MOBILE));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        send(connected(ConnectivityManager.TYPE_MOBILE));
        // The receiver's own codes differ from Android's TYPE_MOBILE 0 and TYPE_WIFI 1: wifi is 1,
        // mobile 2, none 0, and -1 before any type. The second wifi broadcast repeats the current
        // type and gives no call. Each later change passes the old code, then the new one.
        assertEquals("[NetTypeReceiver.onNetTypeChanged(-1, 1), NetTypeReceiver.onNetTypeChanged(1, 2), "
                        + "NetTypeReceiver.onNetTypeChanged(2, 0), NetTypeReceiver.onNetTypeChanged(0, 2)]",
                TestApp.coreCalls("NetTypeReceiver.onNetTypeChanged").toString());
    }

    @Test
    public void thePowerMenuStartsAChainOfSevenOrderedBroadcastsThenResets() {
        try {
            send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        } catch (IllegalStateException hostArtefact) {
            // Robolectric hands a receiver the pending result of the broadcast it posts from its own
            // onReceive, so after the chain's last (aborted) broadcast it finishes one result twice.
        }
        List<Integer> chain = new ArrayList<Integer>();
        // The application's list holds every broadcast sent. Filtering on reason "globalactions2"
        // keeps only the chain, reading myReason with 0 as default.
        for (Intent sent : shadowOf(act.getApplication()).getBroadcastIntents()) {
            if ("globalactions2".equals(sent.getStringExtra("reason"))) {
                chain.add(sent.getIntExtra("myReason", 0));
            }
        }
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", chain.toString());
        PowerButtonReceiver receiver = ReflectionHelpers.getField(act, "powerButtonReceiver");
        // Once the chain ends, the counter is back at 0.
        assertEquals(0, receiver.myReasonCounter);
    }
}
