/*
 * Starts IndoorAct as on launch and checks what onCreate sets going, then checks that the play
 * history survives a restart through SharedPreferences.
 */
package com.obvatec.indoor;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.obvatec.TestApp;
import com.obvatec.indoor.audiosearch.AudioItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndoorActTest {

    @Test
    public void startSetsThePartsGoingAndServesTheCatalogue() throws Exception {
        IndoorAct act = TestApp.start();

        // The splash is the activity onCreate starts.
        assertEquals(SplashScreen.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
        // The scanner reports every 800 ms, and IndoorAct hands each report to the core.
        List<String> reports = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot");
        // Waits up to 40 × 50 ms, i.e. 2 s, for the first scanner report.
        for (int i = 0; i < 40 && reports.isEmpty(); i++) {
            Thread.sleep(50);
            reports = TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot");
        }
        // No beacons exist in the test, so the report is an empty JSON array.
        assertEquals("SignalCollectionNative.OniBeaconScanResultsGot([])", reports.get(0));

        assertEquals(6, IndoorAct.getAllQrcodeItems_s().size());
        ArrayList<AudioItemInfo> history = IndoorAct.getEqualQrcodeItems_s(true, "123");
        // Fuzzy "123" matches "0123" and "1230" in the six-item catalogue.
        assertEquals(2, history.size());
        IndoorAct.updateHistoryAudios(history);

        TestApp.start();
        // The restart rebuilds a new list from the saved numbers, in saved order.
        assertNotSame(history, IndoorAct.getHistoryAudios());
        assertEquals(2, IndoorAct.getHistoryAudios().size());
        assertEquals("0123", IndoorAct.getHistoryAudios().get(0).number);
        assertEquals("1230", IndoorAct.getHistoryAudios().get(1).number);
    }
}
