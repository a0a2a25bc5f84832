/*
 * Shows a full-screen splash that closes after 8 seconds, or earlier when any code calls the
 * static finishActivity(). Both paths end in doFinish, whose finished flag lets only the first one
 * run finish() and the animation. The back key is swallowed, so the splash cannot be dismissed by
 * the user.
 */
package com.obvatec.indoor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

public class SplashScreen extends Activity{
	
	/**
	 * Static handle to the live splash so static code can close it. doFinish clears it.
	 */
	private static SplashScreen instance = null;
	/**
	 * Per splash, so a splash shown again in the same process closes too.
	 */
	private boolean finished=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.getResources().getIdentifier("dpsplash", "layout", getPackageName()));	
		instance = this;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window is sized to the full display in pixels.
		p.height = h;
		p.width = w;
		getWindow().setAttributes(p);
		
		Handler mHandler = new Handler();
		// The Runnable holds this activity, so after 8000 ms it calls doFinish, which does nothing
		// if the splash has already closed.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				doFinish();
			}
		}, 8000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key so it never reaches the default handling that
			// would finish the activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * finishActivity posts message 0 here instead of calling doFinish directly, so the close runs
	 * on this handler's looper thread rather than on the caller's.
	 */
	private static Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// the splash may already have finished before this message arrives
				if (instance != null) {
					instance.doFinish();
				}
				break;
			}
		}
	};
	
	public void doFinish(){
		if (!finished){
			// The flag is set before finish() so that a later timer or message call skips the
			// body. Clearing instance stops finishActivity from posting further messages.
			finished = true;
			instance = null;
	    	finish();
			this.overridePendingTransition(this.getResources().getIdentifier("push_bottom_in", "anim", getPackageName()),
					this.getResources().getIdentifier("push_bottom_out", "anim", getPackageName()));
		}
	}
	
	public static void finishActivity(){
		if (instance != null) {
			mhandler.sendMessage(mhandler.obtainMessage(0, null));
		}
	}
}
