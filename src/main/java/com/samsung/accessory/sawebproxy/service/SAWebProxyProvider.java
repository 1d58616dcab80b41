/*
 * Acts as an accessory service agent that accepts peer connections and runs one
 * SAWebProxyConnectionManager per connected accessory. onServiceConnectionResponse creates the
 * manager and stores it with its socket in mConnectionMap, keyed by accessory id. The inner
 * SAWebProxyConnection looks up that entry to pass received bytes to the manager, and uses
 * notifyClient to send replies on channel 502. Losing a connection removes and stops its entry,
 * and once the map is empty the whole agent is released. onLowMemory and releaseAgent stop and
 * remove every entry.
 */
package com.samsung.accessory.sawebproxy.service;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.sawebproxy.SAWebProxyConnectionManager;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SASPLog;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SAWebProxyProvider extends SAAgentV2{
    public static final String TAG = "SAWebProxyProvider";
    private static final int CHANNEL_ID = 502;
    /**
     * Shared between SDK callbacks on the agent and on its sockets. Wrapped with
     * Collections.synchronizedMap, so single calls are atomic but iteration must hold the map's
     * lock.
     */
    public Map<Long, SAConnectionMap> mConnectionMap;

    public static class SAConnectionMap {
        public SAWebProxyConnectionManager mConnectionManager;
        public SAWebProxyConnection mConnection;

        public SAConnectionMap(SAWebProxyConnectionManager connectionManager, SAWebProxyConnection connection) {
            mConnectionManager = connectionManager;
            mConnection = connection;
        }
    }

    /**
     * A missing SDK is only logged, so construction still finishes with the buffer pool and map
     * ready.
     */
    public SAWebProxyProvider(final Context context) {
        super(TAG, context, SAWebProxyConnection.class);

        // Stores a context in FileTransferUtil only if none is set yet, leaving an existing one
        // untouched.
        if (FileTransferUtil.getContext() == null) {
            Log.d(TAG, "Context for SystemProvider saved");
            FileTransferUtil.setContext(getApplicationContext());
        }

        SASPLog.i(TAG, "onCreate");
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(context);
            mAccessory.isFeatureEnabled(0);
        } catch (SsdkUnsupportedException e) {
            SASPLog.e(TAG, "SsdkUnSupportedException:" + e.getMessage());
        }
        SABufferPool.initialise(getApplicationContext());
        // ArrayMap exists only from KitKat on, so older releases fall back to HashMap. Both
        // branches get the same synchronized wrapper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            SASPLog.d(TAG, "Hashmap used below KITKAT");
            mConnectionMap = Collections
                    .synchronizedMap(new HashMap<Long, SAConnectionMap>());
        } else {
            SASPLog.d(TAG, "ArrayMap used in KITKAT or Above");
            mConnectionMap = Collections
                    .synchronizedMap(new ArrayMap<Long, SAConnectionMap>());
        }

    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int status) {
        SASPLog.d(TAG, "onServiceConnectionResponse status: " + status);
        // Status 0 is handled as success and 1029 as an existing connection. Every other value is
        // only logged.
        switch (status) {
            case 0:
                SASPLog.d(TAG, "Connection success");
                SAWebProxyConnection connection = (SAWebProxyConnection) socket;
                SAWebProxyConnectionManager connectionManager = new SAWebProxyConnectionManager(connection);
                connectionManager.initializeHandlerThread();
                SAConnectionMap map = new SAConnectionMap(connectionManager, connection);
                // put replaces any pair already stored for the same accessory id.
                mConnectionMap.put(socket.getConnectedPeerAgent().getAccessoryId(), map);
                break;
            case 1029:
                SASPLog.d(TAG, "Connection already exists");
                break;
            default:
                SASPLog.e(TAG, "Connection failed! Reason:" + status);
        }
    }

    @Override
    public void onLowMemory() {
        SASPLog.w(TAG, "Low memory. Shut Down");
        // Holding the map's lock keeps other threads from changing it during iteration. Each
        // manager is stopped with forced set to true before its entry is removed through the
        // iterator.
        synchronized (mConnectionMap) {
            Iterator<Map.Entry<Long, SAConnectionMap>> iterator = mConnectionMap.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, SAConnectionMap> entry = iterator.next();
                stopConnectionManager(true, entry.getValue().mConnectionManager,
                        entry.getValue().mConnection);
                iterator.remove();
            }
        }
    }

    @Override
    public void releaseAgent() {
        synchronized (mConnectionMap) {
            Iterator<Map.Entry<Long, SAConnectionMap>> iterator = mConnectionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, SAConnectionMap> entry = iterator.next();
                stopConnectionManager(true, entry.getValue().mConnectionManager, entry.getValue().mConnection);
                SASPLog.i(TAG, "onDestroy");
                iterator.remove();
            }
        }
        super.releaseAgent();
    }

    /**
     * Synchronized on the provider, so stop requests from different sockets run one at a time. The
     * socket is closed only when a manager exists, and only after that manager has been shut down.
     */
    private synchronized void stopConnectionManager(boolean forced, SAWebProxyConnectionManager connectionManager, SAWebProxyConnection connection) {
        if (connectionManager != null) {
            connectionManager.shutdown(forced);
            if (connection != null) {
                connection.close();
            }
        }
    }


    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] saPeerAgents, int result) {
    }


    /**
     * One instance per peer connection, created through the class passed to the superclass
     * constructor. The same object is passed to its SAWebProxyConnectionManager and serves as the
     * SAWebProxyResponseNotifier for replies.
     */
    public class SAWebProxyConnection extends SASocket implements SAWebProxyResponseNotifier {
        public SAWebProxyConnection() {
            super(SAWebProxyConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            SASPLog.e(TAG, "Socket onError, ch: " + channelId + " err: " + error + " " + errorString);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Bytes are routed by the peer's accessory id. Data that arrives before the entry is
            // stored, or after it is removed, is dropped with a log.
            if (mConnectionMap != null) {
                SAConnectionMap map = mConnectionMap.get(getConnectedPeerAgent().getAccessoryId());
                SAWebProxyConnectionManager connectionManager = null;
                if (map != null) {
                    connectionManager = map.mConnectionManager;
                }
                if (connectionManager != null) {
                    connectionManager.processMessage(data);
                } else {
                    SASPLog.e(TAG, "connectionManager null");
                }
            } else {
                SASPLog.e(TAG, "mConnectionMap null");
            }
        }

        @Override
        public void onServiceConnectionLost(int reason) {
            SASPLog.d(TAG, "onServiceConnectionLost:" + reason);
            if (mConnectionMap != null) {
                // Removing the entry first means later onReceive calls for this accessory find no
                // manager. The stop is not forced here, unlike in onLowMemory and releaseAgent.
                SAConnectionMap map = mConnectionMap.remove(getConnectedPeerAgent().getAccessoryId());
                SAWebProxyConnectionManager connectionManager;
                SAWebProxyConnection connection;
                if (map != null) {
                    connectionManager = map.mConnectionManager;
                    connection = map.mConnection;
                    stopConnectionManager(false, connectionManager, connection);
                    SASPLog.d(TAG, "TransportType: " + getConnectedPeerAgent().getAccessory().getTransportType());
                }
            } else {
                SASPLog.e(TAG, "mConnectionMap null");
            }
            // When the last connection is gone the agent releases itself. releaseAgent then
            // iterates an empty map before calling the superclass.
            if (mConnectionMap != null && mConnectionMap.isEmpty()) {
                SAWebProxyProvider.this.releaseAgent();
            }
        }

        @Override
        public int getTransportType() {
            return getConnectedPeerAgent().getAccessory().getTransportType();
        }

        /**
         * Synchronized, so replies from different threads go out on this socket one message at a
         * time. Data is dropped, not queued, when the socket is disconnected or send fails.
         */
        @Override
        public synchronized void notifyClient(byte[] data) {
            if (isConnected()) {
                try {
                    send(CHANNEL_ID, data);
                } catch (IOException e) {
                    SASPLog.w(TAG, "Failed to send message: " + e.getMessage());
                }
            } else {
                SASPLog.w(TAG, "Failed to send message. No connection exists");
            }
        }

    }
}
