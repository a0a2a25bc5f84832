/*
 * Checks GaodeLocate against the AMap location client inside Robolectric. One test feeds simulated
 * GPS fixes until the native core logs a located callback, then checks its status and coordinates;
 * the other checks that start is idempotent and that stop discards the client.
 */
package com.obvatec.indoor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obvatec.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocateTest {

    @Test
    public void aGpsFixReachesTheCoreWithStatusZero() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and the GPS provider must be set before TestApp.start, since the client
        // starts locating during IndoorAct's onCreate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.start();

        // AMap listens on its own thread: fixes keep coming, with time passing, until it answers.
        List<String> fixes = TestApp.coreCalls("GaodeLocate.OnGPSLocateUpdated");
        // At most 30 rounds, each advancing the main looper by 1 s and sleeping 300 ms of real
        // time.
        for (int i = 0; i < 30 && fixes.isEmpty(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(22.8390);
            fix.setLongitude(113.2530);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(300);
            fixes = TestApp.coreCalls("GaodeLocate.OnGPSLocateUpdated");
        }
        // AMap converts the GPS coordinates to its own datum, a few hundred metres away.
        assertTrue(fixes.toString(), fixes.get(0).startsWith("GaodeLocate.OnGPSLocateUpdated(0, 22.83"));
        assertTrue(fixes.toString(), fixes.get(0).contains(", 113.2"));
    }

    @Test
    public void stopThenStartBuildsANewClient() {
        GaodeLocate locate = ReflectionHelpers.getField(TestApp.start(), "gaodeLocate");
        Object first = ReflectionHelpers.getField(locate, "mlocationClient");
        assertNotNull(first);
        locate.start();
        // A second start on a running locator keeps the same client.
        assertTrue(first == ReflectionHelpers.getField(locate, "mlocationClient"));

        locate.stop();
        // stop clears the client, so the next start has to build one.
        assertNull(ReflectionHelpers.getField(locate, "mlocationClient"));
        locate.start();
        assertNotSame(first, ReflectionHelpers.getField(locate, "mlocationClient"));
        locate.stop();
    }
}
