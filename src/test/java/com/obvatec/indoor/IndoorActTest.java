package com.obvatec.indoor;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.obvatec.TestApp;
import com.obvatec.indoor.audiosearch.AudioItemInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndoorActTest {

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void startSetsThePartsGoingAndServesTheCatalogue() throws Exception {
        ActivityController<IndoorAct> controller = Robolectric.buildActivity(IndoorAct.class).setup();
        IndoorAct act = controller.get();

        assertEquals(SplashScreen.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
        // The scanner reports every 800 ms, and IndoorAct hands each report to the core.
        Thread.sleep(900);
        assertTrue(TestApp.coreCalls("SignalCollectionNative.OniBeaconScanResultsGot").size() > 0);

        assertEquals(6, IndoorAct.getAllQrcodeItems_s().size());
        ArrayList<AudioItemInfo> history = IndoorAct.getEqualQrcodeItems_s(true, "123");
        assertEquals(2, history.size());
        IndoorAct.updateHistoryAudios(history);
        controller.destroy();

        Robolectric.buildActivity(IndoorAct.class).setup();
        assertEquals(2, IndoorAct.getHistoryAudios().size());
        assertEquals("0123", IndoorAct.getHistoryAudios().get(0).number);
    }
}
