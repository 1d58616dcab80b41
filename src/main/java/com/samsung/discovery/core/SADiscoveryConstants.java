/*
 * Shared constants for the discovery layer: auto-connect modes, broadcast action and extra names,
 * device and bond states, transport flags, device event codes, BLE and SAP UUID strings, and
 * 32-bit error codes. The only behavior is getRandomGenerator, which draws from one Random seeded
 * with the clock when the class loads. Several groups reuse small values such as 1 and 2, so a
 * value only has meaning together with the field or message it arrives in.
 */
package com.samsung.discovery.core;

import java.util.Random;

public class SADiscoveryConstants {
    /**
     * Seeded once from System.currentTimeMillis at class load; every getRandomGenerator call
     * advances this same sequence.
     */
    private static final Random RANDOM = new Random(
            System.currentTimeMillis());

    public static final int AUTO_CONNECT_MODE_NONE = 0;
    public static final int AUTO_CONNECT_MODE_LIMITED = 1;
    public static final int AUTO_CONNECT_MODE_FULL = 2;

    public static final String ACTION_ACCESSORY_CONNECT = "android.accessory.device.action.CONNECT";
    public static final String ACTION_ACCESSORY_DISCONNECT = "android.accessory.device.action.DISCONNECT";
    public static final String ACTION_TRANSPORT_TYPE = "EXTRA_TRANSPORT_TYPE";
    public static final String ACTION_TRANSPORT_ADDRESS = "EXTRA_TRANSPORT_ADDRESS";


    public static final int DEVICE_STATE_OFF = 1;
    public static final int DEVICE_STATE_ON = 2;

    public static final int DEVICE_BOND_STATE_NONE = 1;
    public static final int DEVICE_BOND_STATE_BONDED = 2;

    public static final int ERROR_BT_ALREADY_CONNECTED = 1;
    public static final int ERROR_SCS_ALREADY_CONNECTED = 2;

    /**
     * Transport values 2, 4 and 16 are distinct powers of two, so each occupies a different single
     * bit.
     */
    public static final int TRANSPORT_BLE = 4;
    public static final int TRANSPORT_BT = 2;
    public static final int TRANSPORT_SCS = 16;
    /**
     * Device event codes fall between 104 and 125 and do not overlap the transport or state
     * values.
     */
    public static final int DEVICE_STATE_CHANGED = 109;
    public static final int DEVICE_PEER_DESCRIPTION_FAILED = 104;

    public static final int DEVICE_ACCESSORY_FOUND = 105;
    public static final int DEVICE_ACCESSORY_LOST = 106;

    public static final int DEVICE_ERROR = 111;
    public static final int DEVICE_CONNECTION_TIMEOUT = 112;
    public static final int DEVICE_CONNECTION_FAILED = 113;
    public static final int DEVICE_ATTACHED = 114;
    public static final int DEVICE_DETACHED = 115;
    public static final int DEVICE_ACCEPTED = 119;
    public static final int DEVICE_REQUESTED = 120;
    public static final int DEVICE_RECONNECT = 121;
    public static final int DEVICE_INTERNAL_CONNECT = 122;
    public static final int DEVICE_HANDLE_RECONNECT_INTENT = 123;
    public static final int DEVICE_BOND_STATE_CHANGED = 125;

    public static final int INTERNAL_ERROR = 124;

    /**
     * BLE_PRIMARY_SERVICE and BLE_SERVER_READ_DESC follow the Bluetooth base UUID pattern ending
     * in -0000-1000-8000-00805f9b34fb. The two characteristic UUIDs and the SAP UUIDs are full
     * 128-bit values.
     */
    public static final String BLE_PRIMARY_SERVICE = "00001a1a-0000-1000-8000-00805f9b34fb";
    public static final String BLE_SERVER_READ_CHAR = "797ae4e9-2e58-4fe8-b48d-b5c79599fb9b";
    public static final String BLE_SERVER_WRITE_CHAR = "63e30bad-4206-4596-839f-e47cbf7a4b5d";
    public static final String BLE_SERVER_READ_DESC = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String SAP_UUID_1 = "a49eb41e-cb06-495c-9f4f-bb80a90cdf00";
    public static final String SAP_UUID_2 = "a49eb41e-cb06-495c-9f4f-aa80a90cdf4a";

    /**
     * Values from 0x80000000 upward set the int sign bit, so every hexadecimal error code in this
     * class is a negative int; compare them with == rather than by size.
     */
    public static final int ERROR_ACCESSORY = 0xC0000000;
    public static final int ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE = 0xA0000010;

    public static final int ERROR_AUTOCONNECT_INVALID_MODE = 0xE0000001;
    public static final int ERROR_AUTOCONNECT_CONNECTIVITY_NOT_SUPPORTED = 0xE0000002;
    public static final int ERROR_AUTOCONNECT_CONNECT_FAILED = 0xE0000003;

    /**
     * BT codes sit under prefix 0xA0000000 and BLE codes under 0xC0000000, with matching low parts
     * for shared failures: 0x04 adapter, 0x05 socket creation, 0x06 listen, 0x07 connect, 0x08
     * close, 0x0B write, 0x0D read, 0x0E create stream, 0x0F close stream.
     */
    public static final int ERROR_DISCOVERY_BT_ADAPTER_FAILED = 0xA0000004;
    public static final int ERROR_DISCOVERY_BT_CREATE_STREAM_FAILED = 0xA000000E;
    public static final int ERROR_DISCOVERY_BT_CLOSE_STREAM_FAILED = 0xA000000F;
    public static final int ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED = 0xA0000008;
    public static final int ERROR_DISCOVERY_BT_SOCKET_CONNECT_FAILED = 0xA0000007;
    public static final int ERROR_DISCOVERY_BT_SOCKET_CONNECT_TIMEOUT = 0xA000000A;
    public static final int ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED = 0xA0000005;
    public static final int ERROR_DISCOVERY_BT_SOCKET_LISTEN_FAILED = 0xA0000006;
    public static final int ERROR_DISCOVERY_BT_SOCKET_READ_FAILED = 0xA000000D;
    public static final int ERROR_DISCOVERY_BT_SOCKET_WRITE_FAILED = 0xA000000B;
    public static final int ERROR_DISCOVERY_BT_SOCKET_READ_WRITE_FAILED = 0xA000000C;

    public static final int ERROR_DISCOVERY_BLE_ADAPTER_FAILED = 0xC0000004;
    public static final int ERROR_DISCOVERY_BLE_CREATE_STREAM_FAILED = 0xC000000E;
    public static final int ERROR_DISCOVERY_BLE_CLOSE_STREAM_FAILED = 0xC000000F;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_CLOSE_FAILED = 0xC0000008;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED = 0xC0000007;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_CREATION_FAILED = 0xC0000005;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_READ_FAILED = 0xC000000D;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_WRITE_FAILED = 0xC000000B;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_LISTEN_FAILED = 0xC0000006;
    public static final int ERROR_DISCOVERY_BLE_SOCKET_OPERATION_FAILED = 0xC0000009;

    public static final int ERROR_DISCOVERY_SCS_CONNECT_FAILED = 0xD0000001;

    public static final int ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED = 0x9000000B;
    public static final int ERROR_DISCOVERY_AUTHENTICATION_SELF_CREDENTIALS_FAILED = 0x9000000D;
    public static final int ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED = 0x9000000E;
    public static final int ERROR_DISCOVERY_DEVICE_ALREADY_CONNECTED = 0x9000000F;
    public static final int ERROR_DISCOVERY_DEVICE_ALREADY_DISCONNECTED = 0x90000010;
    /**
     * ERROR_OPERATION_IN_PROGRESS and ERROR_DISCOVERY_DEVICE_CONNECTION_IN_PROGRESS both equal
     * 0x90000013. They cannot both be case labels in one switch, and a map entry under either key
     * answers lookups for both.
     */
    public static final int ERROR_OPERATION_IN_PROGRESS = 0x90000013;
    public static final int ERROR_DISCOVERY_DEVICE_CONNECTION_IN_PROGRESS = 0x90000013;
    public static final int ERROR_DISCOVERY_DEVICE_DISCONNECTION_IN_PROGRESS = 0x90000014;
    public static final int ERROR_DISCOVERY_DEVICE_NOT_PAIRED = 0x90000015;
    /**
     * These four codes run from 0xA0000011 to 0xA0000014, just past
     * ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE at 0xA0000010.
     */
    public static final int ERROR_DISCOVERY_ALREADY_ONGOING_CONNECTION = 0xA0000013;
    public static final int ERROR_DISCOVERY_CATEGORY_NOT_ALLOWED = 0xA0000012;
    public static final int ERROR_DISCOVERY_VERSION_INCOMPATIBLE = 0xA0000014;
    public static final int ERROR_DISCOVERY_EXCEED_MAX_CONNECTIONS = 0xA0000011;

    public static final int ERROR_DISCOVERY_INVALID_INPUT_INVALID_DEVICE = 0x90000003;

    /**
     * Character set name in the form accepted by String.getBytes(String) and Charset.forName.
     */
    public static final String CHARSET = "UTF-8";


    /**
     * Keeps only the low 16 bits of nextInt, so the result is always in 0 to 65535. For example,
     * nextInt() = -1 (0xFFFFFFFF) gives 0xFFFF = 65535, and 0x12345678 gives 0x5678 = 22136.
     */
    public static int getRandomGenerator() {
        return RANDOM.nextInt() & 0xFFFF;
    }
}
