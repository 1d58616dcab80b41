package com.samsung.accessory.connectivity;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.connectivity.bt.SABtRfConnection;
import com.samsung.accessory.connectivity.ip.SAWifiConnection;
import com.samsung.accessory.transport.SAClCallback;
import com.samsung.accessory.utils.logging.SALogger;

import java.util.HashMap;
import java.util.Map;

public class SAConnectivityManager {
	
	private static final String TAG = "SAConnectivityManager";
	
	private static final Map<Long, SAConnection> CONNECTIONS = new HashMap<Long, SAConnection>();
	
	private static final Object LOCK = new Object();
	
	private static final Object CONNECTION_LOCK = new Object();
	
	private static SAConnectivityManager sInstance = null;
	
	private SAClCallback mTlManager = null;
	
	private SAConnectivityManager(SAClCallback mgr) {
		mTlManager = mgr;
	}
	
	/**
	 * The callback is only stored on the first call; later arguments are ignored.
	 */
	public static SAConnectivityManager getInstance(SAClCallback mgr) {
		synchronized(LOCK) {
			if(sInstance == null) {
				sInstance = new SAConnectivityManager(mgr);
			}
			return sInstance;
		}
	}

	/**
	 * Status is not inspected: every state change ends the connection and is reported as
	 * LINK_LOSS.
	 */
	private void handleStateChangeEvent(SAConnection.ConnectionStatus status, long accId, SAConnection.ConnectionError error) {
		SALogger.print(TAG,2,SALogger.LogType.VERBOSE,">>> handleStateChangeEvent: accessory ID: " + Long.toString(accId));
		SAConnection conn = null;
		// Removing under the lock means a repeated event finds no entry and skips close, but the
		// callback still fires.
		synchronized(CONNECTION_LOCK) {
			conn = CONNECTIONS.remove(Long.valueOf(accId));
		}
		if(conn != null) {
			// Closed outside the lock so close never runs while CONNECTION_LOCK is held.
			conn.close(false);
		}
		
		SALogger.print(TAG,2,SALogger.LogType.VERBOSE,"calling onConnectionStateChanged");
		byte conEvent = SAConnectionEvent.LINK_LOSS.getValue();
		mTlManager.onConnectionStateChanged(accId,  conEvent, error);
	}
	
	public byte openConnection(final SAAccessory accessory) {
		byte status = SAClStatus.FAIL.getValue();
		if(accessory == null) {
			status = SAClStatus.FAIL.getValue();
		}
		else {
			synchronized(CONNECTION_LOCK) {
				SAConnection conn = SAConnectionFactory.getConnection(accessory.getConnectivityFlags());
				if(conn != null) {
					SAConnection.ConnectionStatus s = conn.initializeConnection(accessory);
					if(SAConnection.ConnectionStatus.CONNECTION_STATUS_OPEN == s) {
						// The listener captures the accessory, so callbacks report its ID without
						// a map lookup.
						IConnectionEventListener cel = new IConnectionEventListener() {

							@Override
							public void onMessageReceived(byte[] payload) {
								mTlManager.onMessageReceived(accessory.getId(), payload);
							}

							@Override
							public void onConnectionStateChanged(SAConnection.ConnectionStatus status,
									SAConnection.ConnectionError error) {
									handleStateChangeEvent(status, accessory.getId(), error);
							}

							@Override
							public void onWriteStatus(byte transactionId, SAConnectivityManager.SADataStatus errorCode) {
								mTlManager.sendMessageConfirm(accessory.getId(), transactionId, errorCode.getValue());
							}
							
						};
						conn.init(cel);
						CONNECTIONS.put(accessory.getId(), conn);
						status = SAClStatus.SUCCESS.getValue();
					}
					else {
						// Connections that did not open are cleared and never enter the map.
						conn.clearConnection();
						SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid connection status! Returning ...");
						status = SAClStatus.FAIL.getValue();
					}
				}
				else {
					status = SAClStatus.FAIL.getValue();
				}
			}
		}
		return status;
	}
	
	public byte closeConnection(long accId, boolean force) {
		byte status = SAClStatus.FAIL.getValue();
		SAConnection conn = null;
		synchronized(CONNECTION_LOCK) {
			conn = CONNECTIONS.remove(Long.valueOf(accId));		
		}
		if(conn == null) {
			status = SAClStatus.FAIL.getValue();
		}
		else {
			conn.close(force);
			status = SAClStatus.SUCCESS.getValue();
		}
		return status;
	}
	
	/**
	 * Returns SADataStatus codes, not SAClStatus, though both use 0 for success.
	 */
	public byte sendMessage(long accId, byte transactionId, byte[] payload) {
		SAConnection conn = null;
		byte status = SAClStatus.FAIL.getValue();
		synchronized(CONNECTION_LOCK) {
			conn = CONNECTIONS.get(Long.valueOf(accId));
		}
		if(conn == null) {
			// With no connection, the confirm is sent right away; otherwise it comes later through
			// onWriteStatus.
			mTlManager.sendMessageConfirm(accId, transactionId, SADataStatus.DEV_NOT_CONNECTED.getValue());
			status = SADataStatus.DEV_NOT_CONNECTED.getValue();
		}
		else {
			int ret = conn.write(payload, transactionId);
			if(ret == -1) {
				status = SADataStatus.DELIVER_FAIL.getValue();
			}
			else {
				status = SADataStatus.DELIVER_SUCCESS.getValue();
			}
		}
		return status;
	}
	
	/**
	 * Returns 2 for Bluetooth RF, 1 for Wi-Fi and 0 when no connection exists; getPayloadLimit
	 * takes these codes.
	 */
	public int getConnectionType(long accId) {
		SAConnection conn = null;
		synchronized(CONNECTION_LOCK) {
			conn = CONNECTIONS.get(Long.valueOf(accId));
		}
		if(conn instanceof SABtRfConnection) {
			return 2;
		}
		else if(conn instanceof SAWifiConnection) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Unknown types, including 0 for no connection, allow no payload.
	 */
	public int getPayloadLimit(int connType) {
		if(connType == 2) {
			return 65535;
		}
		else if(connType == 1) {
			return 65536;
		}
		else {
			return 0;
		}
	}

    public enum SADataStatus {

		DELIVER_SUCCESS((byte) 0), 
		DELIVER_FAIL((byte) 1), 
		INVALID_PARAM((byte) 2), 
		DEV_NOT_CONNECTED((byte) 3), 
		NO_DETERMINATION((byte) 4);

		byte value;

		SADataStatus(byte val) {
			this.value = val;
		}

		public byte getValue() {
			return value;
		}
	}
	
	private enum SAClStatus {
		SUCCESS((byte) 0), FAIL((byte) 1);
		byte value;

		SAClStatus(byte val) {
			this.value = val;
		}

		public byte getValue() {
			return value;
		}
	}
	
	private enum SAConnectionEvent {
		LINK_LOSS((byte) 0), DEV_DISASSOCIATED((byte) 1);
		byte value;

		SAConnectionEvent(byte val) {
			this.value = val;
		}

		public byte getValue() {
			return value;
		}	
	}
}
