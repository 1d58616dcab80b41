// Stand-in for the accessory SDK's socket (outside code no registry serves): one service connection of an agent, over the app's ISAFrameworkManagerV2.
package com.samsung.android.sdk.accessory;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAServiceChannelCallback;
import com.samsung.accessory.api.ISAServiceConnectionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Data goes to the framework with room for its frame header before the payload and its footer
 * after it, as makeFrameworkConnection announced. Data read arrives on the framework's thread and
 * is handed to the agent's thread, fragments joined.
 */
public abstract class SASocket {
    private static final String TAG = "[SA_SDK]SASocket";
    private static final AtomicLong sTransactionId = new AtomicLong();
    private static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;
    private static final int ERROR_CONNECTION_CLOSED = 0xA01;
    private static final int ERROR_INVALID_CHANNEL = 0xA06;

    private final String mName;
    private SAAgentV2 mAgent;
    private SAPeerAgent mPeerAgent;
    private volatile String mConnectionId;
    private volatile boolean mConnected;
    private final SparseArray<ByteArrayOutputStream> mFragments = new SparseArray<ByteArrayOutputStream>();

    final ISAServiceConnectionCallback mConnectionCallback = new ISAServiceConnectionCallback.Stub() {
        public void onConnectionResponse(Bundle data) {
            mAgent.onConnectionResponse(SASocket.this, data.getString("connectionId"), data.getInt("errorcode"));
        }

        public void onConnectionLost(Bundle data) {
            connectionLost(data.getInt("errorcode"));
        }
    };

    final ISAServiceChannelCallback mChannelCallback = new ISAServiceChannelCallback.Stub() {
        public void onRead(Bundle data) {
            final int channelId = (int) data.getLong("channelId");
            int offset = data.getInt("com.samsung.accessory.adapter.extra.READ_OFFSET");
            int length = data.getInt("com.samsung.accessory.adapter.extra.READ_LENGHT");
            byte[] bytes = data.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES");
            int fragmentIndex = data.getInt("fragmentIndex");
            final byte[] message;
            synchronized (mFragments) {
                ByteArrayOutputStream pending = mFragments.get(channelId);
                if (fragmentIndex == 0 && pending == null) {
                    message = new byte[length];
                    System.arraycopy(bytes, offset, message, 0, length);
                } else {
                    if (pending == null) {
                        pending = new ByteArrayOutputStream();
                        mFragments.put(channelId, pending);
                    }
                    pending.write(bytes, offset, length);
                    if (fragmentIndex == 1) {
                        return;
                    }
                    mFragments.remove(channelId);
                    message = pending.toByteArray();
                }
            }
            mAgent.post(new Runnable() {
                public void run() {
                    onReceive(channelId, message);
                }
            });
        }
    };

    protected SASocket(String name) {
        mName = name;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Stays set after the connection is lost, so onServiceConnectionLost can still read it.
     */
    public SAPeerAgent getConnectedPeerAgent() {
        return mPeerAgent;
    }

    public void send(int channelId, byte[] data) throws IOException {
        write(channelId, data, SASdkConstants.COMPRESSION_MODE_NORMAL);
    }

    public void sendCompressed(int channelId, byte[] data) throws IOException {
        write(channelId, data, SASdkConstants.COMPRESSION_MODE_COMPRESS);
    }

    public void sendUncompressed(int channelId, byte[] data) throws IOException {
        write(channelId, data, SASdkConstants.COMPRESSION_MODE_UNCOMPRESS);
    }

    /**
     * The framework ends the connection with a loss event; a close it refuses ends it here.
     */
    public void close() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        int result = ERROR_CONNECTION_CLOSED;
        try {
            result = SAAgentV2.getFramework(mAgent.getApplicationContext()).closeServiceConnection(
                    SAAgentV2.getClientId(), mConnectionId);
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, mName + " close failed: " + e.getMessage());
        }
        if (result != 0) {
            connectionLost(CONNECTION_LOST_PEER_DISCONNECTED);
        }
    }

    void attach(SAAgentV2 agent, SAPeerAgent peerAgent) {
        mAgent = agent;
        mPeerAgent = peerAgent;
    }

    void setConnected(String connectionId) {
        mConnectionId = connectionId;
        mConnected = true;
    }

    private void connectionLost(final int reason) {
        mConnected = false;
        mAgent.removeSocket(this);
        mAgent.post(new Runnable() {
            public void run() {
                onServiceConnectionLost(reason);
            }
        });
    }

    private void write(int channelId, byte[] data, int compressionMode) throws IOException {
        if (!mConnected) {
            throw new IOException("Socket is not connected");
        }
        int header = SASdkConfig.getFrameworkMaxHeaderLength();
        byte[] frame = new byte[header + data.length + SASdkConfig.getFrameworkMaxFooterLength()];
        System.arraycopy(data, 0, frame, header, data.length);
        ISAFrameworkManagerV2 framework = SAAgentV2.getFramework(mAgent.getApplicationContext());
        if (framework == null) {
            throw new IOException("Accessory framework not connected");
        }
        long clientId = SAAgentV2.getClientId();
        long transactionId = sTransactionId.incrementAndGet();
        int result;
        try {
            if (compressionMode == SASdkConstants.COMPRESSION_MODE_COMPRESS) {
                result = framework.sendCompressed(clientId, mConnectionId, transactionId, frame, true, 0, channelId, 0);
            } else if (compressionMode == SASdkConstants.COMPRESSION_MODE_UNCOMPRESS) {
                result = framework.sendUncompressed(clientId, mConnectionId, transactionId, frame, true, 0, channelId, 0);
            } else {
                result = framework.send(clientId, mConnectionId, transactionId, frame, true, 0, channelId, 0);
            }
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        }
        if (result == ERROR_INVALID_CHANNEL) {
            throw new IllegalArgumentException("Invalid channel: " + channelId);
        } else if (result != 0) {
            throw new IOException("Send failed on channel " + channelId + ": " + result);
        }
    }
}
