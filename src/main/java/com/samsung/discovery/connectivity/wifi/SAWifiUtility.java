/*
 * Wraps WifiManager as a lazily created single instance whose constructor registers a receiver for
 * network and Wi-Fi state broadcasts. Each broadcast is turned into message 109 on the device
 * handler, with arg1 set to 2 when Wi-Fi is enabled and has an address, or 1 when it is disabled.
 * The remaining methods query the enabled state, switch Wi-Fi on or off, and format the current
 * IPv4 address as a dotted string.
 */
package com.samsung.discovery.connectivity.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;

public class SAWifiUtility {

	private final static String TAG = "DD/SAWifiUtility";
	private Handler mDeviceHandler;
	private static SAWifiUtility sOnlyInstance;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWfiEventRecvr;
	
	private class WfiEventRecvr extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// When Wi-Fi is enabled but no address is assigned yet, getWiFiIpAddress returns null
			// and no message is sent, so the "on" report waits for a later broadcast that carries
			// an address.
			if(mWifiManager.isWifiEnabled()){
				String ipAddr = getWiFiIpAddress();
				if(null != ipAddr){
					SALogger.print(TAG, 2,
							LogType.VERBOSE, "ip : "+ ipAddr);
					updateWifiStateChange(true);
				}
			}else{
				SALogger.print(TAG, 2,
						LogType.VERBOSE, "wifiEventReceiver:onReceive():Wifi Disabled ");
				updateWifiStateChange(false);
			}
		}
	}
	/**
	 * Not synchronized; the first caller's context and handler are kept, and that context is the
	 * one the receiver is registered on.
	 */
	public static SAWifiUtility getSAWifiUtility(Context cntxt,
			Handler handler) {
		if (sOnlyInstance == null)
			sOnlyInstance = new SAWifiUtility(cntxt, handler);
		return sOnlyInstance;
	}

	private SAWifiUtility(Context cntxt, Handler handler) {
		mDeviceHandler = handler;
		mWifiManager = (WifiManager) cntxt
				.getSystemService(Context.WIFI_SERVICE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		mWfiEventRecvr = new WfiEventRecvr();
		cntxt.registerReceiver(mWfiEventRecvr, intentFilter);
	}

	/**
	 * Reports only the adapter's enabled state, not whether a network is joined; the enabling and
	 * disabling states also count as false.
	 */
	public boolean isWifiConnected() {
		boolean wifiConnected = false;
		if (WifiManager.WIFI_STATE_ENABLED == mWifiManager.getWifiState()) {
			SALogger.print(TAG, 2,
					LogType.VERBOSE, "WIFI State = WIFI_STATE_ENABLED");
			wifiConnected = true;
		} else {
			SALogger.print(TAG, 2,
					LogType.VERBOSE, "WIFI State = WIFI_STATE_DISABLED");
		}
		return wifiConnected;
	}

	public boolean turnOnWifi() {
		boolean isDone = false;
		// Fails when there is no WifiManager or when setWifiEnabled returns false.
		if ((null == mWifiManager) || (false == mWifiManager.setWifiEnabled(true))) {
			SALogger.print(TAG, 2,
					LogType.ERROR, "Turning on wifi failed");
		} else {
			SALogger.print(TAG, 2,
					LogType.VERBOSE, "Turning on wifi success");
			isDone = true;
		}
		return isDone;
	}

	public boolean turnOffWifi() {
		boolean isDone = false;
		if ((null == mWifiManager) || (false == mWifiManager.setWifiEnabled(false))) {
			SALogger.print(TAG, 2,
					LogType.ERROR, "Turning off wifi failed");
		} else {
			SALogger.print(TAG, 2,
					LogType.VERBOSE, "Turning off wifi success");
			isDone = true;
		}
		return isDone;
	}
	
   /**
    * Returns null when there is no manager, no connection info, or the address is 0; otherwise it
    * returns the address as a dotted string, decoded low byte first.
    */
   public String getWiFiIpAddress(){
	   String returnStr = null;
		SALogger.print(TAG, 2,
				LogType.VERBOSE, "SAWifiUtility:getWiFiIpAddress: Enter ");
		int ipAddress = 0;
		if(null != mWifiManager){
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if(null == wifiInfo){
				SALogger.print(TAG, 2,
						LogType.ERROR, "SAWifiUtility:getWiFiIpAddress: info is null ");
				return returnStr;
			}
			ipAddress = wifiInfo.getIpAddress();
		}
		if(0 == ipAddress){
			SALogger.print(TAG, 2,
					LogType.ERROR, "getWiFiIpAddress: Invalid Ip Address");
		}else{
			String ipString = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
					+ ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
			SALogger.print(TAG, 2,
					LogType.VERBOSE,"SAWifiUtility:getWiFiIpAddress: Exit: " + ipString);
		   returnStr = ipString;
		}
		
	return returnStr;	   
   }
	
	/**
	 * arg2 is always 1, and arg1 is 2 when connected and 1 otherwise.
	 */
	private void updateWifiStateChange(boolean connected) {
		Message message = mDeviceHandler.obtainMessage();
		message.what = 109;
		message.arg2 = 1;
		// arg1: 1 when wifi is off, 2 when it is on
		if (false == connected) {
			message.arg1 = 1;
		} else {
			message.arg1 = 2;
		}
		mDeviceHandler.sendMessage(message);
	}

}
