/*
 * Holds package-wide constants for the BLE link: characteristic property bits, connection pool and
 * write limits, a connect timeout, event codes, service and characteristic UUIDs, PHY settings and
 * payload sizes. All members are static and the class has no instance state.
 */
package com.samsung.accessory.connectivity.ble;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

/**
 * This class will contain all information related to BLE action
 */
public class SABleConstants {
	/**
	 * Same bit values as BluetoothGattCharacteristic.PROPERTY_NOTIFY (0x10) and PROPERTY_INDICATE
	 * (0x20), so they can be ANDed with a characteristic's property mask.
	 */
	static final int CHAR_NOTIFY = 16;
	static final int CHAR_INDICATE = 32;

	static final int MAX_CONNECTION_POOL_SIZE = 4;
	static final int MAX_WRITE_SIZE = 20;

	static final long CONNECT_TIME_OUT = 10 * 1000;

	/**
	 * Event codes are distinct integers, 1 to 6 and then 11, so one handler can switch on them
	 * without ambiguity.
	 */
	static final int EVT_SERVICES_FOUND = 1;
	static final int EVT_READY_FOR_DATA_WRITE = 2;
	static final int EVT_CLIENT_CONN_STATE_CHANGED = 3;
	static final int EVT_DATA_WRITE_STATUS = 4;
	static final int EVT_DATA_RECEIVED = 5;
	static final int EVT_MTU_CHANGED = 6;
	static final int EVT_SERVER_CONN_STATE_CHANGED = 11;
	static final String DATA_RECEIVED = "dataReceived";
	/**
	 * Matches BluetoothGatt.GATT_SUCCESS, which is 0.
	 */
	static final int STATUS_SUCCESS = 0;

	static UUID DPS_SERVICE = UUID.fromString("00001a1a-0000-1000-8000-00805f9b34fb");
	static UUID DPS_READ_CHAR = UUID.fromString("fc1cff08-71f1-887f-c5fa-a19b3dca3232");
	static UUID DPS_WRITE_CHAR = UUID.fromString("fc1cff07-71f1-887f-c5fa-a19b3dca3233");
	static UUID DPS_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Same UUID strings as DPS_SERVICE and DPS_READ_CHAR, so remote and DPS lookups resolve to the
	 * same service and read characteristic.
	 */
	static UUID REMOTE_SERVICE = UUID.fromString("00001a1a-0000-1000-8000-00805f9b34fb");
	static UUID REMOTE_READ_CHAR = UUID.fromString("fc1cff08-71f1-887f-c5fa-a19b3dca3232");

	public static final int TX_PHY = 2;
	public static final int RX_PHY = 2;
	public static final int PHY_OPTION = 0;
	public static final int MAXIMUM_PAYLOAD_SIZE_IN_BYTES = 240;
	protected static final byte[] DEFAULT_RETURN_VALUE = { 0 };
	public static final int PAYLOAD_SIZE_INDICATOR_IN_BYTES = 1;
    /**
     * The 240-byte payload plus the 1-byte size indicator totals 241, which is within this 256
     * limit.
     */
    public static final int MAXIMUM_BLE_PAYLOAD_SIZE = 256;

	/** GATT statuses of a failed connect that are retried: 0x81 internal error, 0x85 GATT error. */
	static final Collection<Integer> GATT_INTERNAL_ERROR_CODE = Arrays.asList(0x81, 0x85);
}
