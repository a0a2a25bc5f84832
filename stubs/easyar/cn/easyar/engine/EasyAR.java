/*
 * Stand-in for the EasyAR SDK's engine class (cn.easyar.engine.EasyAR), which is not served by any
 * registry. Only the calls EasyarActivity makes are here. Its licence check always refuses: no key
 * is made, initialize returns false and the AR screen goes on without the engine.
 */
package cn.easyar.engine;

import android.app.Activity;
import android.util.Log;

public class EasyAR {
    private static final String TAG = "EasyAR";

    public static boolean initialize(Activity activity, String key) {
        Log.w(TAG, "initialize: licence refused");
        return false;
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
