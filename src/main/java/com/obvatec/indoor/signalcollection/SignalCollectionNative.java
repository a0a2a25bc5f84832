/*
 * Declares two native callbacks that receive Wi-Fi and iBeacon scan results as strings.
 */
package com.obvatec.indoor.signalcollection;

public class SignalCollectionNative {
    public native void OnWifiScanResultsGot(String scanResults);
    public native void OniBeaconScanResultsGot(String scanResults);
}
