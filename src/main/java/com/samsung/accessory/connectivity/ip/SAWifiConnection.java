/*
 * Links to an accessory over a TCP socket, either by adopting an already open SocketChannel in
 * openConnection or by dialing out through connect with a 30-second timeout. All socket I/O goes
 * through the shared SAWifiSelector, which calls back into channelListnerCallback to check CRCs,
 * choose the next read step and report received frames, write results and state changes to the
 * listener. Writes are queued as tasks on a shared handler thread that runs writeProtocolFrame.
 * Instances are recycled through a small static free list guarded by OBTAIN_LOCK: clearConnection
 * pushes an instance and obtain pops it.
 */
package com.samsung.accessory.connectivity.ip;

import android.os.Handler;
import android.os.Looper;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

public class SAWifiConnection extends SAConnection {

    /**
     * clearConnection pushes an instance only while the pool holds fewer than this many, so at
     * most four idle instances are kept.
     */
    static private final int MAX_CONNECTION_POOL_SIZE = 4;
    static public final int MAXIMUM_PAYLOAD_SIZE_IN_BYTES = 65535;
    /**
     * 30 000 ms, the delay before SocketTimeout fires after connect.
     */
    static private final long CONNECT_TIME_OUT = 1000 * 30;
    static private final Object OBTAIN_LOCK = new Object();
    static private final String TAG = "SAWifiConnection";
    /**
     * Stays null if the static block gets no looper; write and clearConnection check for that
     * before use.
     */
    static private Handler sWifiHandler;

    static {
        Looper looper = SAThreadUtil.getInstance().getLooper(1);
        if (looper != null) {
            sWifiHandler = new Handler(looper);
        }
    }

    private SAFrameworkAccessory mAccessory;


    /**
     * Link to the next idle instance in the free list; obtain resets it to null when handing an
     * instance out.
     */
    private SAWifiConnection mNext;
    static private SAWifiConnection sConnectionPool;
    static private int sConnectionPoolSize = 0;

    /**
     * Stays -1 until openConnection or connect assigns the accessory id.
     */
    private long mAccesoryId = -1;
    private IConnectionEventListener mListener;
    private SocketChannel mWiFiChannel;

    /**
     * Its int results go back to the selector: 1 after a length when CRC is on, 3 after a length
     * when CRC is off, 2 after a matching length CRC, 0 after a payload is handled, and 4 on a
     * length CRC mismatch or an empty payload.
     */
    private SAWifiSelector.SASelectorEventCallback channelListnerCallback = new SAWifiSelector.SASelectorEventCallback() {

        @Override
        public void onConnectionStateChanged(int status, int error) {
            // A state report means the connect attempt has ended, so the pending timeout is
            // cancelled.
            sWifiHandler.removeCallbacks(mSocketTimeout);
            _status = status;
            _error = error;
            if (mListener != null) {
                mListener.onConnectionStateChanged(mAccesoryId, _status, _error);
            }
        }

        @Override
        public int onPayloadlengthCRCRead(byte[] crcArray, byte[] headerArray) {
            // CRC over the two length bytes, compared with the received CRC read big-endian, e.g.
            // crcArray {0x12, 0x34} gives 0x1234.
            int payloadCheckSum = SAFrameworkUtils.computeCrc(headerArray, 0, 2);
            int msgCheckSum = ((crcArray[0] & 0xff) << 8) | (crcArray[1] & 0xff);
            if (payloadCheckSum != msgCheckSum) {
                // Error 2 is sticky: onPayloadRead drops every later frame while it is set.
                _error = 2;
                SALog.e(TAG, "CRC ERROR(L) computed:0x" + Integer.toHexString(payloadCheckSum)
                        + " received:0x" + Integer.toHexString(msgCheckSum));
                SALog.e(TAG, "CRC ERROR PACKET : "
                        + SAFrameworkUtils.byteArrayToHex(headerArray, 0, 2));
                if (mListener != null) {
                    _status = 3;
                    mListener.onConnectionStateChanged(mAccesoryId, _status, _error);
                }
                // The listener sees status 3 only when one is set; the 4 is returned either way.
                return 4;
            }
            return 2;
        }

        @Override
        public int onPayloadLengthRead(int payloadLen) {
            // With CRC enabled the length CRC is read before the payload
            if (isCrcEnabled) {
                return 1;
            } else {
                return 3;
            }
        }

        @Override
        public int onPayloadRead(SABuffer data, byte[] crcArray) {
            // An empty payload is never delivered and returns 4.
            if (data.getLength() > 0) {

                if (isCrcEnabled) {
                    int payloadCheckSum = SAFrameworkUtils.computeCrc(data.getBuffer(), 0,
                            data.getLength());
                    int msgCheckSum = ((crcArray[0] & 0xff) << 8) | (crcArray[1] & 0xff);
                    // On a payload CRC mismatch the buffer is recycled and the frame is dropped
                    // without telling the listener, but only when a channel is set.
                    if (payloadCheckSum != msgCheckSum && mWiFiChannel != null) {
                        SALog.e(TAG, "CRC ERROR(P) computed:0x" + Integer.toHexString(payloadCheckSum) + " received:0x" + Integer.toHexString(msgCheckSum));
                        SALog.e(TAG, "CRC ERROR PACKET : " + SAFrameworkUtils.byteArrayToHex(data.getBuffer(), 0, data.getLength()));
                        data.recycle();
                        return 0;
                    }
                }

                // Frames that arrive after the channel drops, or after a length CRC failure, are
                // recycled and discarded.
                if (!isChannelConnected() || (_error == 2)) {
                    data.recycle();
                    return 0;
                }

                SALog.d(TAG, "TCP RX len:" + Integer.toString(data.getLength()));

                if (mListener != null) {
                    SALog.v(TAG, ">>> Dispatching frame buffer");
                    // On this path the buffer goes to the listener and is not recycled here,
                    // unlike the drop paths above.
                    mListener.onMessageReceived(mAccesoryId, data);
                }

                return 0;
            }
            SALog.e(TAG, "Payload length is 0.");
            return 4;
        }

        @Override
        public void onDataWrite(SAMessageItem messageItem, long sessionId) {
            int totalLength = messageItem.getMessage().getPayloadLength();
            SALog.v(TAG, "TCP TX len:" + totalLength);
            // Undoes the updateConnectivityData call made in writeProtocolFrame for this message.
            resetConnectivityData(messageItem.getMessage(), 1);
            if (mListener != null) {
                mListener.onMessageDispatched(mAccesoryId, sessionId, messageItem, 0);
            }

        }

        @Override
        public void onError(String error, SAMessageItem item, int status) {
            // Only status 4, a socket closed during a write, is handled; any other status is
            // ignored and the listener is not told.
            if (status == 4) {
                if (item != null) {
                    resetConnectivityData(item.getMessage(), 1);
                }
                SALog.e(TAG, "Socket closed during write ");
                _status = 3;
                // A CRC error (2) is kept instead of being overwritten by 1.
                if (_error != 2) {
                    _error = 1;
                }
            }

        }

        @Override
        public void onConnect(SocketChannel channel) {
            if (channel != null) {
                SALog.d(TAG,
                        "onConnect() channel:l[connected local=/"
                                + SAPlatformUtils.getAddrforLogLast3(channel.socket().getLocalAddress()
                                .getHostAddress()) + " remote=/" + SAPlatformUtils
                                .getAddrforLogLast3(channel.socket().getInetAddress() == null ?
                                        "" : channel.socket().getInetAddress().getHostAddress()) + "]");
            } else {
                SALog.d(TAG, "onConnect() channel: null");
            }
            sWifiHandler.removeCallbacks(mSocketTimeout);
            // A null channel means the outgoing connect failed, reported as status 3 with error 2;
            // mAccessory was set by connect.
            if (channel == null) {
                _status = 3;
                _error = 2;
                mListener.onConnectionStateChanged(mAccessory.getId(), _status, _error);
            } else {
                // The channel must be stored first because getAddress and getHostAddress read
                // mWiFiChannel.
                mWiFiChannel = channel;
                mAccessory.setLocalAddress(getAddress());
                String friendlyName = getHostAddress();
                mAccessory.setFriendlyName(friendlyName);
                _status = 1;
                SALog.v(TAG, "ReaderThread is now free to run!");
                mListener.onConnectionStateChanged(mAccessory.getId(), _status, _error);
            }
        }
    };


    private SocketTimeout mSocketTimeout = new SocketTimeout();

    protected SAWifiSelector getSelectorInstance() {
        return SAWifiSelector.getInstance();
    }

    /**
     * Protected so callers go through obtain and reuse pooled instances.
     */
    protected SAWifiConnection() {
        _status = 0;
        _error = 0;
    }

    /**
     * A pooled instance keeps its earlier accessory, listener and id; openConnection and connect
     * reset status, error and listener.
     */
    public static SAWifiConnection obtain() {
        synchronized (OBTAIN_LOCK) {
            if (sConnectionPool != null) {
                SAWifiConnection connection = sConnectionPool;
                sConnectionPool = sConnectionPool.mNext;
                connection.mNext = null;
                sConnectionPoolSize--;
                return connection;
            }
        }
        // The new instance is created outside the lock because it touches no shared state.
        return new SAWifiConnection();
    }

    public static SAWifiConnection obtain(SAFrameworkAccessory accessory) {
        SAWifiConnection connection = obtain();
        // Only the channel is set here; openConnection registers the selector callback.
        connection.mWiFiChannel = (SocketChannel) accessory.getSocket();
        return connection;

    }

    @Override
    public void initializeReader() {
    }

    @Override
    public void initializeWriter() {
    }

    @Override
    public int openConnection(SAFrameworkAccessory accessory,
            IConnectionEventListener listener) {
        _status = 0;
        _error = 0;
        mListener = listener;
        // A non-Wi-Fi accessory leaves the channel alone and returns status 0.
        if (!(accessory instanceof SAWifiAccessory)) {
            SALog.e(TAG, "Not Wifi accessory " + accessory.getId());
            return _status;
        }

        SALog.v(TAG, "Setting socket accessoryId:" + accessory.getId());
        setCrcEnabled(accessory.getVersion(), accessory.getClMode());
        setHeaderSize(2, 2);

        mAccesoryId = accessory.getId();

        // Without a SocketChannel the method returns status 0 and registers nothing.
        if ((accessory.getSocket() != null) && (accessory.getSocket() instanceof SocketChannel)) {

            mWiFiChannel = (SocketChannel) accessory.getSocket();

            // The callback is registered before the connected check, so it stays registered even
            // when status 3 is returned.
            getSelectorInstance().setChannelCallback(mWiFiChannel, channelListnerCallback);

            accessory.setLocalAddress(getAddress());
            String friendlyName = getHostAddress();
            accessory.setFriendlyName(friendlyName);

            if (!isChannelConnected()) {
                _status = 3;
                return _status;
            }

            _status = 1;
            SALog.v(TAG, "ReaderThread is now free to run! status:" + _status);
        }

        return _status;
    }

    private String getAddress() {
        InetAddress localAddress = mWiFiChannel.socket().getLocalAddress();
        SALog.v(TAG,
                "IP address " + SAPlatformUtils.getAddrforLogLast3(localAddress.getHostAddress()));
        return localAddress.getHostAddress();
    }

    /**
     * Returns "" when the socket is not connected, since Socket.getInetAddress then gives null.
     */
    protected String getHostAddress() {
        String friendlyName = "";
        InetAddress inetAddress = mWiFiChannel.socket().getInetAddress();
        if (inetAddress != null) {
            friendlyName = inetAddress.getHostAddress();
        }
        return friendlyName;
    }

    @Override
    public void resumeReader() {

    }

    @Override
    public void clearConnection() {
        // Cancels any pending timeout, closes the channel through the selector, marks status 2 and
        // returns the instance to the pool; after that, obtain may hand the same object to another
        // caller.
        if (sWifiHandler != null) {
            sWifiHandler.removeCallbacks(mSocketTimeout);
        }
        getSelectorInstance().close(mWiFiChannel);
        _status = 2;

        // Return this instance to the pool for reuse by obtain()
        synchronized (OBTAIN_LOCK) {
            if (sConnectionPoolSize < MAX_CONNECTION_POOL_SIZE) {
                mNext = sConnectionPool;
                sConnectionPool = this;
                sConnectionPoolSize++;
            }
        }
    }

    @Override
    public void close() {
        // close clears the error before tearing down, while forceClose keeps whatever error was
        // recorded.
        _error = 0;
        _status = 2;
        clearConnection();
    }

    @Override
    public void forceClose() {
        // With no channel nothing is closed and the instance is not pooled.
        if (mWiFiChannel != null) {
            clearConnection();
        } else {
            SALog.e(TAG, "mWiFiSocket is null");
        }
    }

    @Override
    public int write(SAMessageItem messageItem, long sessionId) {
        if (sWifiHandler != null) {
            FrameDispatchTask task = new FrameDispatchTask(messageItem, sessionId);
            // 0 only means the task was queued; the result of the send arrives later through
            // onDataWrite or onError.
            if (sWifiHandler.post(task)) {
                return 0;
            }
        }
        SALog.e(TAG, "Message not posted");
        return 1;

    }

    @Override
    public int getMaxPayloadLength() {
        // For example, a header size of 4 gives 65531 payload bytes.
        return MAXIMUM_PAYLOAD_SIZE_IN_BYTES - getHeaderSize();
    }

    protected boolean isChannelConnected() {
        if (mWiFiChannel == null) {
            return false;
        }

        return mWiFiChannel.isConnected();
    }

    protected void flushOutputStream() throws IOException {

    }

    private void writeProtocolFrame(SAMessageItem messageItem, long sessionId) {
        // A status other than 1 is only logged; only the real channel state stops the write.
        if (1 != _status) {
            SALog.w(TAG, "ConnectionStatus:" + _status);
        }

        // When the channel is down, the message is dropped with no listener callback and status
        // becomes 3.
        if (!isChannelConnected()) {
            _status = 3;
            return;
        }

        super.updateConnectivityData(messageItem.getMessage(), 1);


        getSelectorInstance().sendData(mWiFiChannel, messageItem, sessionId);

    }

    @Override
    public void setChecksum(boolean crcEnabled) {
        isCrcEnabled = crcEnabled;
    }

    @Override
    public int activateConnection() {
        return 0;
    }

    protected void postSocketTimeout() {
        // onConnect, onConnectionStateChanged and clearConnection each cancel this task.
        sWifiHandler.postDelayed(mSocketTimeout, CONNECT_TIME_OUT);
    }

    @Override
    public void connect(SAFrameworkAccessory accessory, IConnectionEventListener listener) {
        _status = 0;
        _error = 0;
        mListener = listener;
        mAccessory = accessory;

        if (!(accessory instanceof SAWifiAccessory)) {
            return;
        }
        setCrcEnabled(accessory.getVersion(), accessory.getClMode());
        setHeaderSize(2, 2);

        SALog.d(TAG, "Connect to " + SAPlatformUtils.getAddrforLogLast3(accessory.getAddress()));

        mAccesoryId = accessory.getId();

        // The timeout is posted before the selector starts connecting, so an early onConnect can
        // still cancel it.
        postSocketTimeout();
        getSelectorInstance().connect(accessory.getAddress(), channelListnerCallback);

    }

    /**
     * Runs on the handler thread 30 s after connect unless cancelled, reporting status 3 with
     * error 2 and closing the channel only if one exists and is not connected.
     */
    private final class SocketTimeout implements Runnable {

        @Override
        public void run() {
            SALog.w(TAG, "Wifi connection timed out");
            _status = 3;
            _error = 2;
            if ((mWiFiChannel != null) && !isChannelConnected()) {
                getSelectorInstance().close(mWiFiChannel);
            }
            mListener.onConnectionStateChanged(mAccessory.getId(), _status, _error);
        }

    }


    /**
     * Carries one message and its session onto the handler thread, so writes run there one at a
     * time in the order they were posted.
     */
    private final class FrameDispatchTask implements Runnable {
        private final SAMessageItem mMessageItem;

        private final long mSessionId;

        private FrameDispatchTask(SAMessageItem messageItem, long sessionId) {
            mMessageItem = messageItem;
            mSessionId = sessionId;
        }

        @Override
        public void run() {
            writeProtocolFrame(mMessageItem, mSessionId);
        }

    }

}
