/*
 * Stand-in for the app's native core (C++ behind JNI, not in this repository). Each nested class is
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties, for one class that
 * declares native methods; registering it also keeps EasyarActivity's System.loadLibrary calls
 * from loading anything. The stand-in only logs each call and its arguments under the tag
 * "NativeCore", so runs and tests can read what the core received. None of the core's logic is here.
 */
package nativecore;

import android.util.Log;

import com.obvatec.indoor.GaodeLocate;
import com.obvatec.indoor.easyar.EasyarActivity;
import com.obvatec.indoor.signalcollection.SignalCollectionNative;
import com.obvatec.mediaplayer.DPAudioListener;
import com.obvatec.utils.AppUpdater;
import com.obvatec.utils.HeadsetReceiver;
import com.obvatec.utils.NetTypeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.Arrays;

public class NativeCore {
    public static final String TAG = "NativeCore";

    /** Logs one call as "Class.method(arg, arg, ...)". */
    static void received(String call, Object... args) {
        String list = Arrays.deepToString(args);
        Log.i(TAG, call + "(" + list.substring(1, list.length() - 1) + ")");
    }

    @Implements(GaodeLocate.class)
    public static class ShadowGaodeLocate {
        @Implementation
        protected void OnGPSLocateUpdated(int status, double latitude, double longitude, double precision, String address) {
            received("GaodeLocate.OnGPSLocateUpdated", status, latitude, longitude, precision, address);
        }
    }

    @Implements(SignalCollectionNative.class)
    public static class ShadowSignalCollectionNative {
        @Implementation
        protected void OnWifiScanResultsGot(String scanResults) {
            received("SignalCollectionNative.OnWifiScanResultsGot", scanResults);
        }

        @Implementation
        protected void OniBeaconScanResultsGot(String scanResults) {
            received("SignalCollectionNative.OniBeaconScanResultsGot", scanResults);
        }
    }

    @Implements(DPAudioListener.class)
    public static class ShadowDPAudioListener extends ShadowActivity {
        @Implementation
        protected void onPlayedInfo(int kind, int resID, int playProgress, int playDuration) {
            received("DPAudioListener.onPlayedInfo", kind, resID, playProgress, playDuration);
        }
    }

    @Implements(AppUpdater.class)
    public static class ShadowAppUpdater {
        @Implementation
        protected void onButtonPressed(int cmd) {
            received("AppUpdater.onButtonPressed", cmd);
        }
    }

    @Implements(HeadsetReceiver.class)
    public static class ShadowHeadsetReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected void newHeadsetState(int state) {
            received("HeadsetReceiver.newHeadsetState", state);
        }
    }

    @Implements(NetTypeReceiver.class)
    public static class ShadowNetTypeReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected void onNetTypeChanged(int oldNetType, int newNetType) {
            received("NetTypeReceiver.onNetTypeChanged", oldNetType, newNetType);
        }
    }

    @Implements(EasyarActivity.class)
    public static class ShadowEasyarActivity extends ShadowActivity {
        @Implementation
        protected boolean nativeInit(String targets, int cameraIndex) {
            received("EasyarActivity.nativeInit", targets, cameraIndex);
            return false;
        }

        @Implementation
        protected void nativeDestory() {
            received("EasyarActivity.nativeDestory");
        }

        @Implementation
        protected void nativeRotationChange(boolean isLandscape) {
            received("EasyarActivity.nativeRotationChange", isLandscape);
        }

        @Implementation
        protected static void nativeInitGL() {
            received("EasyarActivity.nativeInitGL");
        }

        @Implementation
        protected static void nativeResizeGL(int w, int h) {
            received("EasyarActivity.nativeResizeGL", w, h);
        }

        @Implementation
        protected static void nativeRender() {
            received("EasyarActivity.nativeRender");
        }

        @Implementation
        protected static void nativeClicked(int x, int y) {
            received("EasyarActivity.nativeClicked", x, y);
        }

        @Implementation
        protected static void setFullScreen(boolean isFullScreen) {
            received("EasyarActivity.setFullScreen", isFullScreen);
        }

        @Implementation
        protected static void setCameraview(float m11, float m12, float m13, float m14,
                                            float m21, float m22, float m23) {
            received("EasyarActivity.setCameraview", m11, m12, m13, m14, m21, m22, m23);
        }

        @Implementation
        protected static void stopPlay() {
            received("EasyarActivity.stopPlay");
        }

        @Implementation
        protected static void resetLastTargetName() {
            received("EasyarActivity.resetLastTargetName");
        }
    }
}
