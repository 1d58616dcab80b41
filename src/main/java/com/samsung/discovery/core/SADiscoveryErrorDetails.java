/*
 * Maps raw discovery error and event codes to an SADiscoveryErrorInfo that holds the code to
 * report, whether cleanup is required, and a log message. The map is created empty when the class
 * loads and is filled only by initializeErrorMap. Until that runs, getErrorInfo returns null for
 * every code; afterwards it returns null for any code without an entry. Many raw codes collapse
 * onto one reported code, so callers get back fewer distinct errors than they pass in.
 */
package com.samsung.discovery.core;

import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.HashMap;
import java.util.Map;

public class SADiscoveryErrorDetails {
    private static Map<Integer, SADiscoveryErrorInfo> sErrorInfo = null;

    static {
        // ArrayMap from android.util exists only from KitKat (API 19) onward, so older platforms
        // fall back to HashMap; both are used only through the Map interface.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            sErrorInfo = new HashMap<Integer, SADiscoveryErrorInfo>();
        } else {
            sErrorInfo = new ArrayMap<Integer, SADiscoveryErrorInfo>();
        }
    }

    /**
     * Each put replaces any earlier value for its key, so calling this more than once leaves the
     * same entries, backed by fresh SADiscoveryErrorInfo objects.
     */
    static void initializeErrorMap() {
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED,
                        true, "Socket creation failed"));
        // A stream-creation failure is reported as a socket-creation failure:
        // getErrorInfo(0xA000000E) returns errorCode 0xA0000005 with cleanup required.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_CREATE_STREAM_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CREATION_FAILED,
                        true, "Socket creation failed"));

        // Read and write failures both come back as ERROR_DISCOVERY_BT_SOCKET_READ_WRITE_FAILED
        // (0xA000000C). That code has no entry of its own, so passing it back into getErrorInfo
        // yields null.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_WRITE_FAILED,
                        true, "Socket Read/Write failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_WRITE_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_READ_WRITE_FAILED,
                        true, "Socket Read/Write failed"));

        // Closing a stream and closing a socket share one reported code and one message.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED,
                        true, "Socket or stream close failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_CLOSE_STREAM_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CLOSE_FAILED,
                        true, "Socket or stream close failed"));


        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_ADAPTER_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED,
                        true, "Socket creation failed"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_INVALID_INPUT_INVALID_DEVICE,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED,
                        true, "Socket creation failed"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED,
                        true, "Socket creation failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BLE_CREATE_STREAM_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BLE_SOCKET_CONNECT_FAILED,
                        true, "Socket creation failed"));

        // DEVICE_CONNECTION_FAILED is an event code (113), not a hexadecimal error value, yet it
        // shares this map and reports as the BT socket connect failure.
        sErrorInfo.put(SADiscoveryConstants.DEVICE_CONNECTION_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_FAILED,
                        true, "Socket connection failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_FAILED,
                        true, "Socket connection failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_TIMEOUT,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_BT_SOCKET_CONNECT_TIMEOUT,
                        true, "Socket connection timed out"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_SELF_PEER_DESCRIPTION_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE,
                        true, "PeerDescription exchange failed"));
        // DEVICE_PEER_DESCRIPTION_FAILED (104) is also an event code; both peer-description keys
        // report ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE.
        sErrorInfo.put(SADiscoveryConstants.DEVICE_PEER_DESCRIPTION_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE,
                        true, "PeerDescription exchange failed"));

        // Self and remote credential failures both report the remote-credentials code.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_SELF_CREDENTIALS_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED,
                        true, "Authentication failed"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED,
                        true, "Authentication failed"));

        // Entries with isCleanupRequired false are the already-connected, already-disconnected,
        // in-progress, SCS and auto-connect cases; every other entry sets it true.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_CONNECTED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_CONNECTED,
                        false, "Already connected"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_DISCONNECTED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_DISCONNECTED,
                        false, "Already disconnected"));

        // The key 0x90000013 is also ERROR_OPERATION_IN_PROGRESS, so looking up either constant
        // returns this entry. The disconnection key 0x90000014 reports the same shared code.
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_CONNECTION_IN_PROGRESS,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_OPERATION_IN_PROGRESS,
                        false, "Connection/disconnection in progress"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_DISCONNECTION_IN_PROGRESS,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_OPERATION_IN_PROGRESS,
                        false, "Connection/disconnection in progress"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_NOT_PAIRED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_NOT_PAIRED,
                        true, "Device not paired"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_SCS_CONNECT_FAILED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_SCS_CONNECT_FAILED,
                        false, "SCS connect failed"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_AUTOCONNECT_INVALID_MODE,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_AUTOCONNECT_INVALID_MODE,
                        false, "Auto-connect invalid mode"));
        sErrorInfo.put(SADiscoveryConstants.ERROR_AUTOCONNECT_CONNECTIVITY_NOT_SUPPORTED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_AUTOCONNECT_CONNECTIVITY_NOT_SUPPORTED,
                        false, "Auto-connect not supported"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_CATEGORY_NOT_ALLOWED,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_CATEGORY_NOT_ALLOWED,
                        true, "PD category is not allowed"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_EXCEED_MAX_CONNECTIONS,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_EXCEED_MAX_CONNECTIONS,
                        true, "PD max connection reached"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_ALREADY_ONGOING_CONNECTION,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_ALREADY_ONGOING_CONNECTION,
                        true, "Already ongoing connection"));

        sErrorInfo.put(SADiscoveryConstants.ERROR_DISCOVERY_VERSION_INCOMPATIBLE,
                new SADiscoveryErrorInfo(SADiscoveryConstants.ERROR_DISCOVERY_VERSION_INCOMPATIBLE,
                        true, "Version not compatible"));
    }

    /**
     * Autoboxes error to an Integer key, and the map's equals-based lookup finds entries stored
     * under any Integer with that value. Example:
     * getErrorInfo(ERROR_DISCOVERY_BT_SOCKET_WRITE_FAILED) yields code 0xA000000C, cleanup true
     * and log "Socket Read/Write failed".
     */
    static SADiscoveryErrorInfo getErrorInfo(int error) {
        return sErrorInfo.get(error);
    }
}
