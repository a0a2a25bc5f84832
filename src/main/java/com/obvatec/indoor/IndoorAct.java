/*
 * Launches the app's background parts and keeps the audio catalogue and play history in static
 * lists that other screens read and change through the static methods. Each onCreate replaces both
 * lists: the catalogue comes from a bundled JSON asset, and the history is rebuilt from the
 * comma-joined numbers that updateHistoryAudios saved in SharedPreferences. iBeacon reports arrive
 * through the onScanResults callback and WiFi scans arrive through a broadcast receiver, and both
 * are passed on as JSON text to SignalCollectionNative. onDestroy undoes each registration made in
 * onCreate and stops the BLE scan.
 */
package com.obvatec.indoor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.obvatec.indoor.audiosearch.AudioItemInfo;
import com.obvatec.indoor.blescanner.BLEScanner;
import com.obvatec.indoor.blescanner.BLEScannerResult;
import com.obvatec.indoor.signalcollection.SignalCollectionNative;
import com.obvatec.mediaplayer.DPMediaPlayer;
import com.obvatec.utils.BatteryInfo;
import com.obvatec.utils.CrashHandler;
import com.obvatec.utils.HeadsetReceiver;
import com.obvatec.utils.NetTypeReceiver;
import com.obvatec.utils.PowerButtonReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Launcher activity. It sets the app's parts going (crash handler, playback notification, media
 * player, receivers, battery, location, iBeacon and WiFi scans), opens the splash, and serves the
 * audio catalogue from assets/audios.json with the play history kept in SharedPreferences.
 */
public class IndoorAct extends Activity implements BLEScannerResult {
	/**
	 * Also names the SharedPreferences file that holds the history.
	 */
	final static String TAG = "Indoor";
	private static final String CATALOGUE_FILE = "audios.json";
	private static final String HISTORY_KEY = "historyAudios";

	/**
	 * Replaced as a whole by loadAudioItems and never changed in place; readers get a copy or a
	 * new filtered list.
	 */
	private static ArrayList<AudioItemInfo> qrcodeItems = new ArrayList<AudioItemInfo>();
	/**
	 * A live list: getHistoryAudios hands it out without copying, and updateHistoryAudios adopts
	 * the caller's list as it is.
	 */
	private static ArrayList<AudioItemInfo> historyAudios = new ArrayList<AudioItemInfo>();
	/**
	 * Null until loadAudioItems first runs, so updateHistoryAudios needs an IndoorAct to have been
	 * created.
	 */
	private static SharedPreferences preferences = null;

	private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
	private NetTypeReceiver netTypeReceiver = new NetTypeReceiver();
	private PowerButtonReceiver powerButtonReceiver = new PowerButtonReceiver();
	private BatteryInfo batteryInfo;
	private GaodeLocate gaodeLocate;
	private BLEScanner bleScanner;
	private WifiManager wifiManager;
	private SignalCollectionNative signalCollection = new SignalCollectionNative();

	/**
	 * Hands each WiFi scan to the native core as a JSON array of {"bssid","ssid","level","frequency"}.
	 */
	private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder sb = new StringBuilder("[");
			// Reads wifiManager, which onCreate assigns before it registers this receiver.
			for (ScanResult result : wifiManager.getScanResults()) {
				// The builder already holds "[", so a length above 1 means one entry is written;
				// the comma then goes before every entry but the first, and an empty scan gives
				// "[]".
				if (sb.length() > 1) {
					sb.append(",");
				}
				// quote wraps and escapes the two strings, while level and frequency stay bare
				// numbers, e.g. {"bssid":"…","ssid":"…","level":-60,"frequency":2412}.
				sb.append("{\"bssid\":").append(JSONObject.quote(result.BSSID))
						.append(",\"ssid\":").append(JSONObject.quote(result.SSID))
						.append(",\"level\":").append(result.level)
						.append(",\"frequency\":").append(result.frequency).append("}");
			}
			sb.append("]");
			signalCollection.OnWifiScanResultsGot(sb.toString());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before any other part starts, so failures in the steps below reach it.
		new CrashHandler(this);
		new Notifications(this);
		// The application context outlives this activity, which the player singleton may do.
		DPMediaPlayer.instance().context = getApplicationContext();

		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerReceiver(netTypeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver aborts the chain of ordered broadcasts through its own receiver field.
		powerButtonReceiver.receiver = powerButtonReceiver;
		registerReceiver(powerButtonReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		batteryInfo = new BatteryInfo(this);
		batteryInfo.initReceiver();

		gaodeLocate = new GaodeLocate(getApplicationContext());
		gaodeLocate.start();

		bleScanner = new BLEScanner(this, this);
		bleScanner.init();
		// canScan is set before scanLeDevice(true) starts the scan.
		bleScanner.canScan = true;
		bleScanner.scanLeDevice(true);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Registered only after wifiManager is set, and before startScan, so the results broadcast
		// has a receiver.
		registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();

		// Runs before the splash starts, so the static lists are filled before any later screen
		// reads them.
		loadAudioItems();

		startActivity(new Intent(this, SplashScreen.class));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(netTypeReceiver);
		unregisterReceiver(powerButtonReceiver);
		unregisterReceiver(wifiScanReceiver);
		batteryInfo.deinitReceiver();
		gaodeLocate.stop();
		bleScanner.scanLeDevice(false);
		super.onDestroy();
	}

	@Override
	public void onScanResults(String results) {
		signalCollection.OniBeaconScanResultsGot(results);
	}

	/**
	 * Reads the catalogue, then rebuilds the history from the numbers saved by updateHistoryAudios.
	 */
	private void loadAudioItems() {
		ArrayList<AudioItemInfo> items = new ArrayList<AudioItemInfo>();
		try {
			InputStream in = getAssets().open(CATALOGUE_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				AudioItemInfo item = new AudioItemInfo();
				// getString throws JSONException when a key is missing; items added before that
				// entry stay, so a bad third entry leaves the first two in the catalogue.
				item.number = object.getString("number");
				item.title = object.getString("title");
				item.content = object.getString("content");
				item.url = object.getString("url");
				items.add(item);
			}
		} catch (IOException e) {
			Log.e(TAG, "catalogue not read", e);
		} catch (JSONException e) {
			Log.e(TAG, "catalogue not read", e);
		}
		// Assigned even after a failure, so a failed read leaves an empty or partial catalogue
		// rather than the old one.
		qrcodeItems = items;

		preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		ArrayList<AudioItemInfo> history = new ArrayList<AudioItemInfo>();
		// Each saved number is matched exactly, in saved order; numbers that are no longer in the
		// catalogue drop out, e.g. "0123,1230" gives those two items. With no saved key, the
		// default empty string is looked up as a single number.
		for (String number : preferences.getString(HISTORY_KEY, "").split(",")) {
			history.addAll(getEqualQrcodeItems_s(false, number));
		}
		historyAudios = history;
	}

	public static ArrayList<AudioItemInfo> getAllQrcodeItems_s() {
		// A new list, so callers can reorder it freely; the items themselves are shared.
		return new ArrayList<AudioItemInfo>(qrcodeItems);
	}

	/**
	 * fuzzy gives the items whose number contains num, otherwise those whose number equals it.
	 */
	public static ArrayList<AudioItemInfo> getEqualQrcodeItems_s(boolean fuzzy, String num) {
		ArrayList<AudioItemInfo> items = new ArrayList<AudioItemInfo>();
		for (AudioItemInfo item : qrcodeItems) {
			// With num "123", fuzzy matches both "0123" and "1230", while the exact match finds
			// neither.
			if (fuzzy ? item.number.contains(num) : item.number.equals(num)) {
				items.add(item);
			}
		}
		return items;
	}

	public static ArrayList<AudioItemInfo> getHistoryAudios() {
		// The same list object the caller will edit, not a copy.
		return historyAudios;
	}

	public static void updateHistoryAudios(ArrayList<AudioItemInfo> audios) {
		// Keeps the caller's list itself; later edits to it show up in getHistoryAudios but are
		// saved only by the next call here.
		historyAudios = audios;
		StringBuilder numbers = new StringBuilder();
		for (AudioItemInfo item : audios) {
			if (numbers.length() > 0) {
				numbers.append(",");
			}
			numbers.append(item.number);
		}
		// apply writes in the background; the numbers are joined in list order, e.g. "0123,1230".
		preferences.edit().putString(HISTORY_KEY, numbers.toString()).apply();
	}
}
