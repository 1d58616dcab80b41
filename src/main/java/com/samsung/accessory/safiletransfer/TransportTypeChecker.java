package com.samsung.accessory.safiletransfer;

import com.samsung.accessory.utils.logging.SASPLog;
import com.samsung.android.sdk.accessory.SASocket;

/**
 * Reports the transport type of the current service connection.
 */
public class TransportTypeChecker {

	private SASocket mConnectionHelper = null;
	private static final String TAG = "TransportTypeChecker";
	public TransportTypeChecker(SASocket connectionHelper){
		if(connectionHelper == null){SASPLog.w(TAG, "TransportTypeChecker constructor, SASocket parameter is null.");}
		mConnectionHelper = connectionHelper;
	}

	/**
	 * Get Current Transport Type
	 * 
	 * @return transport type, or -1 if there is no connection
	 */
	public int getCurrentTransportType() {

		if ((mConnectionHelper != null) && (mConnectionHelper.isConnected())) {
			return mConnectionHelper.getConnectedPeerAgent().getAccessory().getTransportType();

		} else {
			SASPLog.w(TAG, "No Service Connection");
			return -1;
		}
	}
}
