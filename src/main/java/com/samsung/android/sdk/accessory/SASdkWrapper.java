/*
 * Bridges SDK agent calls to the framework connection: peer authentication, connection request and
 * accept, channel writes, MEX messages and close. All instances share the static sConnections map,
 * keyed by connection id. A requested connection is put there only when its setup listener sees
 * event 100; an accepted one is put there as soon as the framework's response carries a non-empty
 * id. The id-based write, close and isConnectionPresent all look the connection up in that map, so
 * before registration or after removeConnection they report ERROR_CONNECTION_CLOSED or false.
 * Payload writes split a long payload into fragments, each with fresh header and footer room.
 */
package com.samsung.android.sdk.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.api.ISAPeerAgentAuthCallback;
import com.samsung.accessory.api.ISAServiceChannelCallback;
import com.samsung.accessory.api.ISAServiceConnectionCallback;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAFrameworkConnection;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Framework side of the SDK (version 7 and above) agents' service connections. Each connection is
 * an SAServiceConnection, known here by its connection id from the moment it is established until
 * it closes. Frames from the SDK carry the framework's header room before the payload and its
 * footer room after it, in the sizes SAServiceNativeV2 announces.
 */
public class SASdkWrapper {
    private static final String TAG = "SASdkWrapper";
    /**
     * write takes both lengths off the array length to find the payload length, e.g. a 111-byte
     * array holds 100 payload bytes.
     */
    private static final int HEADER_LEN = 9;
    private static final int FOOTER_LEN = 2;
    /**
     * Returned by both prepare methods when SACapabilityManager has no local service record for
     * the agent id.
     */
    private static final int ERROR_AGENT_NOT_FOUND = 1034;
    /**
     * Fragment index given to channel.write: 0 for an unfragmented payload, 1 for every fragment
     * but the last, 2 for the last.
     */
    private static final int FRAGMENT_INDEX_INTERMEDIATE = 1;
    private static final int FRAGMENT_INDEX_LAST = 2;
    /**
     * A ConcurrentHashMap, so the listener's put, removeConnection and the lookups need no shared
     * lock of their own.
     */
    private static final Map<String, SAServiceConnection> sConnections = new ConcurrentHashMap<String, SAServiceConnection>();

    /**
     * The SDK header is the first byte of a service connection payload.
     */
    public static byte peekSdkHeader(SABuffer buffer) {
        // Precondition: the buffer holds at least one byte from its offset.
        return buffer.getBuffer()[buffer.getOffset()];
    }

    public static void removeConnection(String connectionId) {
        // Afterwards write and close on this id return ERROR_CONNECTION_CLOSED and
        // isConnectionPresent returns false.
        sConnections.remove(connectionId);
    }

    /**
     * The SDK's view of a service on an accessory.
     */
    public static SAPeerAgent createPeerAgent(SAFrameworkAccessory accessory, SAFrameworkServiceDescription service) {
        // The component id is trimmed the same way as in the match in
        // prepareConnectionIndicationIntent.
        return new SAPeerAgent(service.getComponentId().trim(), service.getProfileId(), service.getAspVersion(),
                SAPeerAccessoryWrapper.createPeerAccessory(accessory, 0));
    }

    /**
     * Connection request of the accessory's service initiatorKey to the local agent described;
     * null when the accessory does not list that service.
     */
    public static Intent prepareConnectionIndicationIntent(SAFrameworkAccessory accessory,
            SAFrameworkServiceDescription description, String initiatorKey, long id) {
        // The first service whose trimmed component id equals initiatorKey is used; a later
        // duplicate is ignored.
        for (SAFrameworkServiceDescription service : accessory.getService()) {
            if (service.getComponentId().trim().equals(initiatorKey)) {
                Intent intent = new Intent(SAAccessoryManager.ACTION_ACCESSORY_SERVICE_CONNECTION_IND);
                intent.setPackage(description.getAppPackage());
                intent.putExtra("peerAgent", createPeerAgent(accessory, service));
                intent.putExtra("agentId", description.getComponentId());
                // Lets the broadcast reach the agent's package even while that app is in the
                // stopped state.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                return intent;
            }
        }
        return null;
    }

    /**
     * The peer's answer comes back through callback with the transaction id and peer agent added.
     */
    public int preparePeerAuthentication(SAFrameworkConnection connection, String agentId, final SAPeerAgent peerAgent,
            final ISAPeerAgentAuthCallback callback, final long transactionId) {
        // With a null handler, onReceiveResult runs on whatever thread calls send.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                // Adding both to the framework's result bundle lets the SDK match the answer to
                // its request.
                data.putLong("transactionId", transactionId);
                data.putParcelable("peerAgent", peerAgent);
                try {
                    callback.onPeerAgentAuthenticated(data);
                } catch (RemoteException e) {
                    SALog.w(TAG, "Failed to notify peer authentication: " + e.getMessage());
                }
            }
        };
        Bundle result = connection.sendAppAuthenticateRequest(agentId, peerAgent.getPeerId(), peerAgent.getProfileId(),
                peerAgent.getAccessoryId(), receiver);
        // Only the immediate error code of the request; the authentication answer arrives later
        // through the receiver.
        return result.getInt("errorcode");
    }

    /**
     * The connection is known here once the framework reports it established (event 100).
     */
    public int prepareConnectionRequest(SAFrameworkConnection connection, String agentId, SAPeerAgent peerAgent,
            ISAServiceConnectionCallback connectionCallback, ISAServiceChannelCallback channelCallback) {
        SAFrameworkServiceDescription local = SACapabilityManager.getInstance().getLocalServiceRecord(agentId);
        if (local == null) {
            SALog.w(TAG, "No local agent " + agentId);
            return ERROR_AGENT_NOT_FOUND;
        }
        // setupListener wraps this connection's own listener, so registration happens before the
        // connection sees the event.
        final SAServiceConnection serviceConnection = new SAServiceConnection(connection, local, connectionCallback, channelCallback);
        final SAServiceConnection.IServiceConnectionEventListener listener = serviceConnection.getConnectionListener();
        SAServiceConnection.IServiceConnectionEventListener setupListener = new SAServiceConnection.IServiceConnectionEventListener() {
            public void onConnectionEvent(int eventFlag, Bundle responseData) {
                // Event 100 carries the connection id, which becomes the map key; from then on
                // write and close find the connection. Every event, 100 included, is still passed
                // on to the connection's own listener.
                if (eventFlag == 100) {
                    sConnections.put(responseData.getString("android.accessory.consumer.ServiceConnectionId"), serviceConnection);
                }
                listener.onConnectionEvent(eventFlag, responseData);
            }
        };
        Bundle result = connection.createServiceConnection(peerAgent.getAccessoryId(), agentId, peerAgent.getPeerId(),
                setupListener, serviceConnection.getChannelIds(), serviceConnection.getChannelEventListeners(), listener);
        // true means the request was accepted and the outcome arrives through the listeners;
        // otherwise the framework error code is mapped by resolveConnectionError.
        if (result.getBoolean("status")) {
            return 0;
        }
        return SAServiceConnection.resolveConnectionError(result.getInt("errorcode"));
    }

    public Bundle prepareConnectionAccept(SAFrameworkConnection connection, String agentId, SAPeerAgent peerAgent,
            long transactionId, ISAServiceConnectionCallback connectionCallback, ISAServiceChannelCallback channelCallback) {
        SAFrameworkServiceDescription local = SACapabilityManager.getInstance().getLocalServiceRecord(agentId);
        if (local == null) {
            // The same error code as prepareConnectionRequest, in the bundle form this method
            // returns.
            Bundle result = new Bundle();
            result.putInt("errorcode", ERROR_AGENT_NOT_FOUND);
            return result;
        }
        SAServiceConnection serviceConnection = new SAServiceConnection(connection, local, connectionCallback, channelCallback);
        // true accepts the connection; its channels and listeners are handed to the framework in
        // the same call.
        Bundle result = connection.serviceConnectionResponse(peerAgent.getAccessoryId(), peerAgent.getPeerId(), agentId, true,
                serviceConnection.getChannelIds(), serviceConnection.getChannelEventListeners(),
                serviceConnection.getConnectionListener(), transactionId);
        String connectionId = result.getString("connectionId");
        // With no id the connection is not registered, and the framework's bundle is returned as
        // it came.
        if (connectionId != null && !connectionId.isEmpty()) {
            serviceConnection.setConnectionId(connectionId);
            sConnections.put(connectionId, serviceConnection);
        }
        return result;
    }

    /**
     * A payload longer than fragmentSize (when positive) goes as fragments; dataChannelType 1 asks
     * for an encrypted payload. compressionMode is one of SASdkConstants.COMPRESSION_MODE_*.
     */
    public int write(String connectionId, long transactionId, byte[] data, boolean isData, int dataChannelType,
            int channelId, int fragmentSize, int compressionMode) {
        SAServiceConnection serviceConnection = sConnections.get(connectionId);
        if (serviceConnection == null) {
            return SAServiceConnection.ERROR_CONNECTION_CLOSED;
        }
        SAServiceConnection.SAServiceChannel channel = serviceConnection.getChannel(channelId);
        if (channel == null) {
            return SAServiceConnection.ERROR_INVALID_CHANNEL;
        }
        // Arrays shorter than 11 bytes have no room for header and footer and are rejected.
        int length = data.length - HEADER_LEN - FOOTER_LEN;
        if (length < 0) {
            return SAServiceConnection.ERROR_INVALID_PARAMS;
        }
        boolean encrypted = dataChannelType == 1;
        // A non-positive fragmentSize turns fragmenting off; the caller's array is written as is,
        // payload at offset HEADER_LEN, fragment index 0.
        if (fragmentSize <= 0 || length <= fragmentSize) {
            return channel.write(data, encrypted, 0, length, HEADER_LEN, compressionMode);
        }
        int result = 0;
        // Stops at the first non-zero result. E.g. length 250 with fragmentSize 100 sends 100
        // bytes (index 1), 100 (index 1), then 50 (index 2).
        for (int sent = 0; sent < length && result == 0; sent += fragmentSize) {
            int size = Math.min(fragmentSize, length - sent);
            // Each fragment gets its own array: the payload slice starting at HEADER_LEN + sent,
            // with empty header and footer room around it.
            byte[] fragment = new byte[HEADER_LEN + size + FOOTER_LEN];
            System.arraycopy(data, HEADER_LEN + sent, fragment, HEADER_LEN, size);
            int index = sent + size < length ? FRAGMENT_INDEX_INTERMEDIATE : FRAGMENT_INDEX_LAST;
            result = channel.write(fragment, encrypted, index, size, HEADER_LEN, compressionMode);
        }
        // 0 when every fragment was sent, otherwise the result of the first failing write.
        return result;
    }

    /**
     * A message of the message exchange (MEX) of the local agent.
     */
    public int write(String agentId, SAFrameworkConnection connection, long transactionId, String peerId, byte[] data,
            int fragmentSize, int channelId, boolean isData, int dataChannelType, int fragmentIndex) {
        // Goes straight to the framework connection; no lookup in sConnections is made.
        return connection.sendMessage(agentId, transactionId, peerId, data, fragmentSize, channelId, isData,
                dataChannelType, fragmentIndex);
    }

    /**
     * The app's delivery status of a MEX message it received.
     */
    public void write(SAFrameworkConnection connection, long id, int status, int error) {
        connection.sendMessageDeliveryStatus(id, status, error);
    }

    public int close(String connectionId) {
        SAServiceConnection serviceConnection = sConnections.get(connectionId);
        if (serviceConnection == null) {
            return SAServiceConnection.ERROR_CONNECTION_CLOSED;
        }
        return serviceConnection.close();
    }

    public boolean isConnectionPresent(String connectionId) {
        // True only between registration (event 100 or an accept that returned an id) and
        // removeConnection.
        return sConnections.containsKey(connectionId);
    }
}
