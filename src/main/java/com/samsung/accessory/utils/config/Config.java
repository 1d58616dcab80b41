/*
 * Holds build settings as public static fields, with no methods or state of its own; every field
 * is final except SCS_SOCKET_WRITE_TIMEOUT, which any caller can reassign at run time.
 */
package com.samsung.accessory.utils.config;

public class Config {

	// Negotiation parameters
	public static final int[] NEGOTIABLE_PARAMETERS = { 0x01, 0x03, 0x04, 0x02, 0x05, 0x0B };
	/**
	 * Holds six entries, as many as NEGOTIABLE_PARAMETERS above.
	 */
	public static final int[] FEATURE_PARAMETERS = { 0x08, 0x07, 0x06, 0x0A, 0x09, 0x0C };

	// Version
	public static final byte PROTOCOL_VERSION = 0x00;

	public static final String TARGET = "DEBUG";
	public static final String COLLECING_LOG = "RELEASE";
	public static final boolean LOGGING = true;
	public static final boolean BLE_SUPPORTED = true;
	public static final boolean BLE_SERVER_SUPPORTED = false;
	public static final byte TRANSPORT_LAYER_MODE = 0x02;
	public static final byte CONNECTION_LAYER_MODE = 0x01;
	public static final byte AUTHENTICATION_MODE = 0x03;
	public static final int COMPRESSION_BIT_VALUE = 0x01;
	public static final int MAX_SSDU_SIZE_SUPPORTED = 65531;
	/**
	 * 2097152 is 2 * 1024 * 1024, that is 2^21.
	 */
	public static final int MAX_APDU_SIZE_SUPPORTED = 2097152;
	/**
	 * Equals 10000 milliseconds, or 10 seconds, since 10 * 1000 is folded at compile time.
	 */
	public static final int SESSION_LAYER_REQ_RES_TIMEOUT = 10 * 1000;
	// Encryption parameters
	public static final int ENCRYPTION_PADDING_LENGTH = 100;

	public static final int MAX_SESSIONS_SIZE_SUPPORTED = 1022;
	public static final int TRANSPORT_LAYER_WINDOW_SIZE = 10;
	/**
	 * At 0x402 (1026) this lies one above MAX_SAP_VERSION_SUPPORTED (0x401, 1025), so it falls
	 * outside the 0x200..0x401 range bounded by the next two fields.
	 */
	public static final int SAP_LITE_VERSION_SUPPORTED = 0x402;
	public static final int MIN_SAP_VERSION_SUPPORTED = 0x200;
	public static final int MAX_SAP_VERSION_SUPPORTED = 0x401;

	public static final boolean FRAGMENTATION_SUPPORTED = false;
	public static final boolean EMULATOR_SUPPORT_MODE = false;

	
	public static final boolean USE_SOCKET_TIMEOUT = false;
	public static final boolean USE_CRC = false;
	/**
	 * Specifies the socket write timeout in milliseconds
	 */
	public static int SCS_SOCKET_WRITE_TIMEOUT = 20 * 1000;

	public static final int VERSION_CODE = 418;

	// Bluetooth logging flag
	public static final boolean BLUETOOTH_LOGGING = true;

	// Logging flag
	public static final int LOG_LEVEL = 2;
	public static final boolean LOG_FILE_WRITE = true;

}
