/*
 * Keeps one shared registry of live accessory connections, keyed by accessory ID, and links them
 * to a single transport callback. openConnection builds a connection from the factory, registers
 * it and wires in a listener. That listener forwards message, state and dispatch events to the
 * callback under the accessory's ID; state events also start the reader and writer, or drop and
 * close the connection. sendMessage, closeConnection and the type and limit queries look the
 * connection up by ID. The map is static and guarded by CONNECTION_LOCK, while LOCK guards only
 * the singleton.
 */
package com.samsung.accessory.connectivity;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.ble.SABleConnection;
import com.samsung.accessory.connectivity.ble.SABleConstants;
import com.samsung.accessory.connectivity.bt.SABtRfConnection;
import com.samsung.accessory.connectivity.ip.SAWifiConnection;
import com.samsung.accessory.connectivity.scs.SAScsConnection;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SAClCallback;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.util.HashMap;
import java.util.Map;

public class SAConnectivityManager {
	
	private static final String TAG = "SAConnectivityManager";
	
	/**
	 * Static, so it is shared by every caller; each read or change here takes CONNECTION_LOCK,
	 * since HashMap itself is not synchronized.
	 */
	private static final Map<Long, SAConnection> CONNECTIONS = new HashMap<Long, SAConnection>();
	
	/**
	 * LOCK is taken only by getInstance and CONNECTION_LOCK only around the map, so the two locks
	 * never nest in this class.
	 */
	private static final Object LOCK = new Object();
	
	private static final Object CONNECTION_LOCK = new Object();
	
	private static SAConnectivityManager sInstance = null;
	
	/**
	 * Receives every forwarded event; set by the constructor, or later by getInstance(mgr) while
	 * it is still null.
	 */
	private SAClCallback mTlManager = null;
	
	private SAConnectivityManager(SAClCallback mgr) {
		mTlManager = mgr;
	}
	
	/**
	 * The callback is only stored on the first call that gives one; later arguments are ignored.
	 */
	public static SAConnectivityManager getInstance(SAClCallback mgr) {
		synchronized(LOCK) {
			if(sInstance == null) {
				sInstance = new SAConnectivityManager(mgr);
			} else if(sInstance.mTlManager == null) {
				sInstance.mTlManager = mgr;
			}
			return sInstance;
		}
	}

	public static SAConnectivityManager getInstance() {
		return getInstance(null);
	}

	public boolean isBTConnectionsActive() {
		synchronized(CONNECTION_LOCK) {
			// Stops at the first Bluetooth RF entry; an empty map gives false.
			for (SAConnection conn : CONNECTIONS.values()) {
				if (conn instanceof SABtRfConnection) {
					return true;
				}
			}
		}
		return false;
	}

	public SAConnection getConnection(long accId) {
		synchronized(CONNECTION_LOCK) {
			// Null when no connection is registered for the ID.
			return CONNECTIONS.get(Long.valueOf(accId));
		}
	}

	/**
	 * An open link starts its reader and writer; a dormant one waits as it is; every other state (or
	 * an open state with an error) ends the connection. The status, but dormant, is passed on as the
	 * event.
	 */
	private void handleStateChangeEvent(int status, long accId, int error) {
		SALogger.print(TAG,2,SALogger.LogType.VERBOSE,">>> handleStateChangeEvent: accessory ID: " + Long.toString(accId));
		SAConnection conn = null;
		synchronized(CONNECTION_LOCK) {
			// Only a clean open or a dormant state keeps the entry; anything else removes it, so
			// later lookups by sendMessage or getConnectionType miss it. Closing and the callback
			// run after the lock is released.
			conn = ((status == SAConnection.CONNECTION_STATUS_OPEN && error == SAConnection.CONNECTION_ERROR_NONE)
					|| status == SAConnection.CONNECTION_STATUS_DORMANT)
					? CONNECTIONS.get(Long.valueOf(accId)) : CONNECTIONS.remove(Long.valueOf(accId));
		}
		if(status == SAConnection.CONNECTION_STATUS_DORMANT) {
			// A dormant link keeps its connection and the accessory its sessions until it resumes
			// (open again) or is lost
			return;
		}
		// conn may be null, for example when closeConnection already removed the entry; the
		// callback below still runs in that case.
		if(conn != null && status == SAConnection.CONNECTION_STATUS_OPEN && error == SAConnection.CONNECTION_ERROR_NONE) {
			conn.initializeWriter();
			conn.initializeReader();
		} else if(conn != null) {
			conn.close();
		}
		
		SALogger.print(TAG,2,SALogger.LogType.VERBOSE,"calling onConnectionStateChanged");
		mTlManager.onConnectionStateChanged(accId, (byte) status, error);
	}
	
	/**
	 * An accessory that carries a socket (accepted link) is opened at once; otherwise the link is
	 * connected in the background and the outcome comes through handleStateChangeEvent.
	 */
	public byte openConnection(final SAFrameworkAccessory accessory) {
		byte status = SAClStatus.FAIL.getValue();
		if(accessory == null) {
			status = SAClStatus.FAIL.getValue();
		}
		else {
			synchronized(CONNECTION_LOCK) {
				final SAConnection conn = SAConnectionFactory.getConnection(accessory);
				if(conn != null) {
						// The listener reports events under accessory.getId() rather than the cId
						// it is given, so the callback always sees accessory IDs.
						final IConnectionEventListener cel = new IConnectionEventListener() {

							@Override
							public int onMessageReceived(long cId, SABuffer payload) {
								mTlManager.onMessageReceived(accessory.getId(), payload);
								return 0;
							}

							@Override
							public void onConnectionStateChanged(long cId, int status, int error) {
									handleStateChangeEvent(status, accessory.getId(), error);
							}

							@Override
							public void onMessageDispatched(long cId, long sessionId, SAMessageItem item, int result) {
								mTlManager.sendMessageConfirm(accessory.getId(), sessionId, item, result);
							}
							
						};
					// The entry is put before the background connect, so the state event from
					// connect finds it with get or remove; SUCCESS here only means the attempt was
					// started.
					if(accessory.getSocket() == null) {
						CONNECTIONS.put(accessory.getId(), conn);
						SAThreadUtil.getInstance().getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								conn.connect(accessory, cel);
							}
						});
						status = SAClStatus.SUCCESS.getValue();
					} else if(SAConnection.CONNECTION_STATUS_OPEN == conn.openConnection(accessory, cel)) {
						CONNECTIONS.put(accessory.getId(), conn);
						conn.initializeWriter();
						conn.initializeReader();
						status = SAClStatus.SUCCESS.getValue();
					}
					else {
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
			// Removing first means a state event that arrives during the close finds no entry and
			// closes nothing again.
			conn = CONNECTIONS.remove(Long.valueOf(accId));		
		}
		// Gives FAIL (1) when the ID was not registered, and SUCCESS (0) for either kind of close.
		if(conn == null) {
			status = SAClStatus.FAIL.getValue();
		}
		else if(force) {
			conn.forceClose();
			status = SAClStatus.SUCCESS.getValue();
		}
		else {
			conn.close();
			status = SAClStatus.SUCCESS.getValue();
		}
		return status;
	}
	
	public byte sendMessage(long accId, long sessionId, SAMessageItem item) {
		SAConnection conn = null;
		byte status = SAClStatus.FAIL.getValue();
		synchronized(CONNECTION_LOCK) {
			conn = CONNECTIONS.get(Long.valueOf(accId));
		}
		// With no connection, the failure is confirmed through the callback at once and also
		// returned, as DEV_NOT_CONNECTED (3).
		if(conn == null) {
			mTlManager.sendMessageConfirm(accId, sessionId, item, SADataStatus.DEV_NOT_CONNECTED.getValue());
			status = SADataStatus.DEV_NOT_CONNECTED.getValue();
		}
		else {
			int ret = conn.write(item, sessionId);
			// A dormant link gives NO_DETERMINATION (4), any other result than SEND_ERROR_NONE
			// gives DELIVER_FAIL (1), and SEND_ERROR_NONE gives DELIVER_SUCCESS (0).
			if(ret == SAConnection.SEND_ERROR_DORMANT) {
				status = SADataStatus.NO_DETERMINATION.getValue();
			}
			else if(ret != SAConnection.SEND_ERROR_NONE) {
				status = SADataStatus.DELIVER_FAIL.getValue();
			}
			else {
				status = SADataStatus.DELIVER_SUCCESS.getValue();
			}
		}
		return status;
	}
	
	/**
	 * Returns 2 for Bluetooth RF, 1 for Wi-Fi, 4 for BLE, 16 for the relay and 0 when no
	 * connection exists; getPayloadLimit takes these codes.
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
		else if(conn instanceof SABleConnection) {
			return 4;
		}
		else if(conn instanceof SAScsConnection) {
			return 16;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Takes the codes from getConnectionType. For example, 2 gives 65535 and 1 gives 65536, while
	 * BLE and the relay use their classes' constants. The code 0, or any unknown code, gives 0, so
	 * an accessory with no connection has a limit of 0.
	 */
	public int getPayloadLimit(int connType) {
		if(connType == 2) {
			return 65535;
		}
		else if(connType == 1) {
			return 65536;
		}
		else if(connType == 4) {
			return SABleConstants.MAXIMUM_PAYLOAD_SIZE_IN_BYTES;
		}
		else if(connType == 16) {
			return SAScsConnection.MAXIMUM_PAYLOAD_SIZE_IN_BYTES;
		}
		else {
			return 0;
		}
	}

    /**
     * Byte results of sendMessage, also passed to sendMessageConfirm; the numbers are the values
     * callers receive.
     */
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
	
	/**
	 * Results of openConnection and closeConnection: 0 for success, 1 for failure.
	 */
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
