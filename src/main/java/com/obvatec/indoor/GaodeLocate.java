/*
 * Receives location fixes from the AMap location SDK and forwards each one, success or failure, to
 * the native method OnGPSLocateUpdated. start() builds one high-accuracy client with this object
 * as its listener and begins updates. stop() halts and destroys that client and clears the field,
 * so start() can run again.
 */
package com.obvatec.indoor;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class GaodeLocate implements AMapLocationListener{
	private Context mContext = null;

	public GaodeLocate(Context context) {
		mContext = context;
	}
	/**
	 * Implemented in native code. A status of 0 means the coordinates are valid; any other status
	 * is the SDK's nonzero error code.
	 */
	public native void OnGPSLocateUpdated(int status,double latitude,double longitude,double precision,String address);
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			if (amapLocation.getErrorCode() == 0) {
				OnGPSLocateUpdated(0,amapLocation.getLatitude(), amapLocation.getLongitude(), amapLocation.getAccuracy(), amapLocation.getAddress());
			} else {
				String address = "定位失败," + amapLocation.getErrorCode()
						+ ": " + amapLocation.getErrorInfo();
				Log.e("GaodeLocate", address);
				// On failure the latitude and longitude are sent as 0 and the address slot carries
				// the SDK's error text, so the native side must check status before using the
				// coordinates.
				OnGPSLocateUpdated(amapLocation.getErrorCode(),0, 0, amapLocation.getAccuracy(), amapLocation.getErrorInfo());
			}
		}
	}
	
	
	private AMapLocationClient mlocationClient ;
	private AMapLocationClientOption mLocationOption;
	public void start(){
		Log.i("GaodeLocate","start");
		// This guard makes repeated start() calls do nothing while a client exists. The option is
		// applied before startLocation so the first fix already uses high-accuracy mode.
		if (null == mlocationClient){
			mlocationClient = new AMapLocationClient(mContext);
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mlocationClient.setLocationListener(this);
			//设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}
	
	public void stop(){
		Log.i("GaodeLocate","stop");
		if (null != mlocationClient){
			mlocationClient.stopLocation();
		    mlocationClient.onDestroy();
		}
		// Clearing the field lets the next start() build a fresh client, because the old one was
		// destroyed.
		mlocationClient = null;
	}
}
