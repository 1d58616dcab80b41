/*
 * Carries framed messages for one accessory over a Bluetooth LE GATT link, in either the server or
 * the client role, behind the SAConnection interface. To send, write queues a FrameDispatchTask on
 * a dispatch thread; writeProtocolFrame copies the payload, writeBLEPackets cuts it into MTU-sized
 * chunks, and bleWrite sends each chunk and waits on mWriteLock for onMessageSent or a timeout.
 * Incoming chunks reach onMessageReceived from the BLE layer and are posted to a reader thread,
 * where ReaderMessageHandler rebuilds each frame from its length header, optional CRCs and
 * payload, then hands it to the listener. Status and error codes are fields shared by both threads
 * and the BLE callbacks. The writer and reader threads have to be started through initializeWriter
 * and initializeReader before frames flow, and cleared instances go back to a small static pool
 * that obtain reuses.
 */
package com.samsung.accessory.connectivity.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;

import java.lang.ref.WeakReference;

/**
 * Acts both as the SAConnection the framework drives and as the IBleConnectionListener that the
 * client or server connection objects call back into; instances are chained through mNext while
 * they sit in the static pool.
 */
public class SABleConnection extends SAConnection implements IBleConnectionListener {
    private static final String TAG = "SABleConnection";
    /**
     * Owns the looper behind mWriteHandler, so all frame writes for this connection run one at a
     * time on a single thread.
     */
    private HandlerThread mDispatchHandler;
    /**
     * Guarded by mReaderLock; while it is null the reader is not running and incoming chunks are
     * parked in mPendingMessage instead.
     */
    private ReaderMessageHandler mReaderMessageHandler;
    private Handler mWriteHandler;
    private IConnectionEventListener mConnectionEventListener;
    /**
     * Holds at most one chunk received before the reader started; a second early chunk replaces
     * the first.
     */
    private byte[] mPendingMessage;
    /**
     * Chunk size in bytes used by writeBLEPackets; 20 is what onMtuChanged would set for a 23-byte
     * MTU, and it stays in use until onMtuChanged is called.
     */
    private int mMtuSize = 20;
    private long mAccessoryId;
    /**
     * bleWrite waits on this monitor after each chunk and onMessageSent notifies it, which ties
     * the write loop to the BLE send acknowledgement.
     */
    private final Object mWriteLock = new Object();
    private final Object mReaderLock = new Object();
    private SAFrameworkAccessory mRemoteAccessory;
    private IBleConnectionInterface mConnection;
    /**
     * Next free instance while this one is in the pool; set back to null when obtain hands it out.
     */
    private SABleConnection mNext;
    /**
     * Head of the singly linked free list, read and changed only under OBTAIN_LOCK.
     */
    private static SABleConnection sConnectionPool;
    /**
     * Kept at 4 or below by clearConnection, which stops adding instances once four are pooled.
     */
    private static int sConnectionPoolSize;
    private static final Object OBTAIN_LOCK = new Object();
    /**
     * Milliseconds bleWrite waits after a failed write before retrying.
     */
    private static final int MAX_RETRY_TIME = 1000;
    /**
     * Milliseconds bleWrite waits after a successful write if no acknowledgement wakes it sooner.
     */
    private static final int WAIT_TIME = 10;
    /**
     * The retry loop runs while the failure count is at most 5, so a chunk that keeps failing is
     * tried 6 times in all.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Status and error start at 0; pooled instances keep their old values until openConnection or
     * connect resets them.
     */
    public SABleConnection() {
        _status = 0;
        _error = 0;
    }

    @Override
    public int openConnection(SAFrameworkAccessory accessory, IConnectionEventListener listener) {
        SALog.d(TAG, "Server Mode");
        _status = 0;
        _error = 0;

        mConnectionEventListener = listener;

        if (!(accessory instanceof SABleAccessory))
            return _status;

        setCrcEnabled(accessory.getVersion(), accessory.getClMode());
        // Header sizes are fixed here, before any data can arrive, because the reader parses the
        // length and length-CRC fields using them.
        setHeaderSize(1, 1);

        mRemoteAccessory = accessory;

        SALog.d(TAG, "Setting Socket for Accessory Id : " + accessory.getId() + " socket is : " + accessory.getSocket());

        setCrcEnabled(accessory.getVersion(), accessory.getClMode());

        mAccessoryId = accessory.getId();

        // An auto-connected GATT (client role) is set up on the existing link; its setup ends in
        // onConnectionStateChanged
        if (accessory.getSocket() instanceof BluetoothGatt) {
            // In this branch the status is derived from the error: 1 when connect returned 0,
            // otherwise 3.
            mConnection = getClientConnection();
            _error = mConnection.connect(accessory);
            _status = (_error == 0) ? 1 : 3;
            return _status;
        }
        mConnection = getServerConnection();
        // On the server path the value connect returns becomes the status directly, with no
        // mapping.
        _status = mConnection.connect(accessory);

        mRemoteAccessory.setFriendlyName(mConnection.getRemoteDeviceName());
        accessory.setLocalAddress(getAddress());

        // Seeds the chunk size from the accessory's SSDU size, since no MTU exchange callback is
        // awaited here; for example an SSDU size of 247 gives 244-byte chunks.
        onMtuChanged(accessory.getSSDUSize());

        return _status;
    }

    @Override
    public void connect(SAFrameworkAccessory accessory, IConnectionEventListener listener) {
        _status = 0;
        _error = 0;

        mConnectionEventListener = listener;

        if (!(accessory instanceof SABleAccessory))
            return;

        setCrcEnabled(accessory.getVersion(), accessory.getClMode());
        setHeaderSize(1, 1);

        mRemoteAccessory = accessory;

        mAccessoryId = accessory.getId();

        mConnection = getClientConnection();
        _error = mConnection.connect(accessory);

        if (_error == 0) {
            mRemoteAccessory.setFriendlyName(mConnection.getRemoteDeviceName());
            accessory.setLocalAddress(getAddress());
        } else {
            // A failed connect is reported to the listener right away with status 3 and the
            // returned error, on the caller's thread.
            _status = 3;
            mConnectionEventListener.onConnectionStateChanged(accessory.getId(), _status, _error);
            SALog.v(TAG, "Connection   (status: " + _status + ")");
        }
    }

    @Override
    public void forceClose() {
        // Acts only on server-role connections; unlike close it leaves the status unchanged and
        // has no guard against running twice.
        if ((mConnection instanceof SABleServerConnection)) {
            stopDispatchHandlerThread();
            clearConnection();
        } else
            SALog.e(TAG, "mBtSocket is null");
    }


    /**
     * Pops the pool head under OBTAIN_LOCK and falls back to a new instance when the pool is
     * empty; a reused instance still carries its earlier field values apart from mNext.
     */
    public static SABleConnection obtain() {
        synchronized (OBTAIN_LOCK) {
            if (sConnectionPool != null) {
                SABleConnection sc = sConnectionPool;
                sConnectionPool = sc.mNext;
                sc.mNext = null;
                sConnectionPoolSize--;
                return sc;
            }
        }
        return new SABleConnection();
    }

    @Override
    public void clearConnection() {
        // Closes the underlying BLE connection first, then stops the reader so that no further
        // chunks are reassembled for this instance.
        if (mConnection != null) mConnection.close();
        synchronized (mReaderLock) {
            if (mReaderMessageHandler != null) {
                // Drops queued chunks before quitting the looper; with the handler set to null,
                // later chunks take the pending-message path.
                mReaderMessageHandler.removeCallbacksAndMessages(null);
                mReaderMessageHandler.getLooper().quit();
                mReaderMessageHandler = null;
            }
        }

        synchronized (OBTAIN_LOCK) {
            // Returns this instance to the pool only while fewer than four are pooled; beyond that
            // it is simply left for the garbage collector.
            if (sConnectionPoolSize < 4) {
                mNext = sConnectionPool;
                sConnectionPool = this;
                sConnectionPoolSize++;
            }
        }
        mPendingMessage = null;
    }

    @Override
    public void close() {
        SALog.v(TAG, "close enter");
        // Makes close a no-op once status 2 has been set, so a second call neither stops threads
        // nor re-pools the instance.
        if (_status == 2) {
            SALog.v(TAG, "Already Connection closed return");
            return;
        }
        _status = 2;
        _error = 0;
        stopDispatchHandlerThread();
        clearConnection();
    }

    @Override
    public void setChecksum(boolean enabled) {
        SALog.v(TAG, "CRC is " + enabled + " for BLE");
        // Sets the inherited flag directly, which decides whether the reader expects and checks
        // length and payload CRCs.
        isCrcEnabled = enabled;
    }

    private void printByteArray(byte[] data, String whatDataIs) {
        if (data == null) {
            return;
        }

        SALog.v(TAG, "**** " + whatDataIs + " ****");
        StringBuilder stringBuffer = new StringBuilder();
        for (byte aData : data) {
            // Masks to 0 to 255 so negative bytes print as two hex digits; values below 0x10 print
            // as a single digit, for example 0x0A prints as "a".
            int temp = aData & 0xFF;
            stringBuffer.append(Integer.toHexString(temp)).append(' ');
        }
        SALog.v(TAG, " " + stringBuffer.toString());
    }


    @Override
    public void onMessageReceived(byte[] dataReceived) {
        synchronized (mReaderLock) {
            if (mReaderMessageHandler != null) {
                Message newMessage = mReaderMessageHandler.obtainMessage();
                newMessage.what = 5;
                Bundle data = new Bundle();
                data.putByteArray("dataReceived", dataReceived);
                newMessage.setData(data);
                mReaderMessageHandler.sendMessage(newMessage);
            } else {
                SALog.e(TAG, "Received incoming msg, but reader thread is not active for AccID: " + mAccessoryId + " .Saving as pending message.");
                // Kept so that initializeReader can replay it once the reader thread exists.
                mPendingMessage = dataReceived;
            }
        }

    }


    @Override
    public void onConnectionStateChanged(int connectionState, int error) {
        _status = connectionState;
        _error = error;

        if (mConnectionEventListener != null) {
            mConnectionEventListener.onConnectionStateChanged(mAccessoryId, _status, _error);
        }
    }

    @Override
    public void onMessageSent() {
        synchronized (mWriteLock) {
            // Wakes bleWrite early instead of letting it sit out the full timeout; a notify that
            // comes before the wait begins is not remembered.
            mWriteLock.notifyAll();
        }

    }

    @Override
    public void onMtuChanged(int mtuSize) {
        SALog.v(TAG, "Setting MTU Size to " + mtuSize);
        // A chunk is the ATT payload: the MTU less its 3-byte header
        mMtuSize = mtuSize - 3;
    }


    /**
     * Only reports the instance's current status and error to the listener; it closes nothing and
     * stops no threads.
     */
    private void handleConnectionClosure(SABleConnection instance) {
        SALog.w(TAG, "BLE Connection closed - Accessory : " + mAccessoryId);
        if (mConnectionEventListener != null) {
            mConnectionEventListener.onConnectionStateChanged(mAccessoryId, instance._status, instance._error);
        }

        SALog.v(TAG, "BLE Connection status: " + instance._status + " !");
    }


    /**
     * Writes the first totalSize bytes of dataToWrite and returns false on the first failed chunk,
     * by which point earlier chunks have already gone out; sizes above 512 are rejected before
     * anything is sent.
     */
    protected boolean writeBLEPackets(byte[] dataToWrite, int totalSize) {
        int remaining;
        byte[] packet = null;

        boolean res = true;
        int maxWriteLen = 512;

        if (totalSize > maxWriteLen) {
            SALog.e(TAG, "Write size is greater than max allowed size : " + dataToWrite.length);

            return false;
        }

        remaining = totalSize;
        int pktLen;

        // This is the size of packet that can actually be sent in one transaction.
        int singlePktSize;

        // The chunk size is read once, so an MTU change during the loop does not affect the frame
        // being sent.
        pktLen = mMtuSize;

        singlePktSize = pktLen;

        // Worked case with a 20-byte chunk size and 50 bytes: chunks of 20 and 20 are sent, the
        // remaining 10 get a new 10-byte packet, and the loop ends when remaining reaches 0.
        if (remaining > singlePktSize) {
            packet = new byte[pktLen];

            int totalWrittenBytes = 0;
            int writeBytes;

            while (remaining > 0) {
                writeBytes = singlePktSize;
                System.arraycopy(dataToWrite, totalWrittenBytes, packet, 0, writeBytes);

                totalWrittenBytes += writeBytes;
                remaining -= writeBytes;

                res = bleWrite(packet);

                if (!res) {
                    SALog.w(TAG, "Write Failed 1");
                    return res;
                }
                // Shrinks the packet for the last partial chunk; when remaining hits exactly 0 an
                // empty packet is made but never written, because the loop exits.
                if (remaining < singlePktSize) {
                    packet = new byte[remaining];
                    pktLen = remaining;
                    singlePktSize = remaining;
                }
            }
        } else {
            // A payload that fits in one chunk is sent as the whole array, so the array length has
            // to equal totalSize, as it does when called from writeProtocolFrame.
            res = bleWrite(dataToWrite);
            if (!res) {
                SALog.e(TAG, "Write Failed 2");
                return res;
            }
        }

        return res;
    }


    /**
     * Retries a failed write after a 1000 ms wait, up to 6 attempts in all; after a success it
     * waits up to 10 ms, or less if onMessageSent fires, and returns.
     */
    private boolean bleWrite(byte[] data) {
        boolean writeSuccess;
        int syncCount = 0;
        do {
            writeSuccess = writeToConnection(data);

            if (!writeSuccess)
                SALog.w(TAG, "Write Failed, " + "writeRetryAttempts:" + syncCount++);

            synchronized (mWriteLock) {
                try {
                    // Wait for the sent acknowledgement, longer after a failed write.
                    mWriteLock.wait(writeSuccess ? WAIT_TIME : MAX_RETRY_TIME);
                } catch (InterruptedException e) {
                    // The interrupt is logged and swallowed; the retry loop continues and the
                    // thread's interrupt flag is not restored.
                    SALog.w(TAG, "InterruptedException while waiting to write");
                }
            }
        } while (!writeSuccess && syncCount <= MAX_RETRY_COUNT);

        return writeSuccess;
    }


    private boolean writeToConnection(byte[] dataToWrite) {
        // Callers have to ensure that mConnection is set; writeProtocolFrame does this through
        // isConnectionProper.
        return mConnection.write(dataToWrite);
    }


    /**
     * Reports false when no connection object is attached yet.
     */
    private boolean isConnectionProper() {
        boolean ret = false;

        if (mConnection != null) {
            ret = mConnection.isConnectionProper();
        }

        return ret;
    }

    private static String getAddress() {
        // Returns an empty string when the device has no Bluetooth adapter.
        String res = "";
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a != null)
            res = a.getAddress();
        return res;
    }

    @Override
    public void initializeWriter() {
        // An auto-connected GATT is initialized when opened and again when its setup ends: one
        // writer thread, so the chunks of two frames never interleave
        if (mWriteHandler == null) {
            startDispatchHandlerThread();
        }
    }

    @Override
    public void initializeReader() {
        synchronized (mReaderLock) {
            if (mReaderMessageHandler == null) {
                SALog.i(TAG, "Starting Reader thread");
                HandlerThread readThread = new HandlerThread("BleReaderHandler");
                readThread.start();
                // getLooper blocks until the new thread has prepared its looper, and returns null
                // only if the thread is no longer alive.
                Looper readerlooper = readThread.getLooper();

                if (readerlooper == null) {
                    SALog.e(TAG, "Looper is null, cannot start reader thread!");
                } else {
                    mReaderMessageHandler = new ReaderMessageHandler(readerlooper, this);
                    if (mPendingMessage != null) {
                        SALog.v(TAG, "Process pending message");
                        // Runs while mReaderLock is held; Java monitors are reentrant, so
                        // onMessageReceived can take the same lock and post the chunk to the new
                        // handler.
                        onMessageReceived(mPendingMessage);
                        mPendingMessage = null;
                    }
                }
            } else {
                SALog.e(TAG, "Reader thread already started");
            }
        }
    }


    @Override
    public void resumeReader() {
    }

    @Override
    public int write(SAMessageItem messageItem, long sessionId) {
        if (mWriteHandler != null) {
            FrameDispatchTask frameDispatchTask = new FrameDispatchTask(messageItem, sessionId);
            if (mWriteHandler.post(frameDispatchTask)) {
                return 0;
            } else {
                SALog.e(TAG, "Message not posted");
                return 1;
            }
        } else {
            SALog.e(TAG, "Message not posted");
            return 1;
        }
    }

    @Override
    public int getMaxPayloadLength() {
        // Leaves room for the frame header within 500 bytes; a header size of 4 would give 496.
        return 500 - getHeaderSize();
    }

    /**
     * Returns the bytes written on success, -1 on a write failure or exception, -2 when the link
     * is not usable and -3 for payloads over 512 bytes.
     */
    private int writeProtocolFrame(SAMessage message) {
        int size = -1;
        if (1 != _status) {
            SALog.w(TAG, "ConnectionStatus: " + _status);
        }
        if (!isConnectionProper()) {
            _status = 3;
            size = -2;
        } else {
            try {
                // Paired with resetConnectivityData in the finally block, which also runs on the
                // early -3 return.
                super.updateConnectivityData(message, 4);
                int len = message.getPayload().getPayloadLength();
                if (len > 512) {
                    SALog.e(TAG, "Payload length exceeds the maximum size allowed through BLE " + len);
                    return -3;
                }
                // Copies out exactly len bytes from the payload's offset, because writeBLEPackets
                // indexes its data from 0.
                byte[] data = new byte[len];
                System.arraycopy(message.getPayload().getBuffer(), message.getPayload().getOffset(), data, 0, len);
                if (writeBLEPackets(data, len)) {
                    size = len;
                    SALog.i(TAG, "BLE TX len:" + Integer.toString(len));
                }
            } catch (Exception ae) {
                SALog.e(TAG, "Socket closed during write :" + ae.toString());
                _status = 3;
                // An earlier error of 2, set by the reader on a length-CRC failure, is kept
                // instead of being overwritten with 1.
                if (_error != 2)
                    _error = 1;

            } finally {
                super.resetConnectivityData(message, 4);
            }
        }
        return size;
    }

    /**
     * Returns false and quits the thread when no looper is available, leaving mWriteHandler null
     * so that write keeps refusing frames.
     */
    private boolean startDispatchHandlerThread() {
        boolean status = false;
        mDispatchHandler = new HandlerThread("DispatchHandler");
        mDispatchHandler.start();
        Looper looper = mDispatchHandler.getLooper();

        if (looper != null) {
            status = true;
            mWriteHandler = new Handler(looper);
            SALog.d(TAG, "initialized Writer");
        } else {
            mDispatchHandler.quit();
        }

        return status;
    }


    private void stopDispatchHandlerThread() {
        if (mDispatchHandler != null && mWriteHandler != null) {
            // Frames still queued are dropped, so their tasks never run and no onMessageDispatched
            // is reported for them.
            mWriteHandler.removeCallbacksAndMessages(null);
            Looper looper = mDispatchHandler.getLooper();
            if (looper != null) {
                looper.quit();
            }
            // Setting only mWriteHandler to null is enough for initializeWriter to start a fresh
            // thread next time.
            mWriteHandler = null;
        }
    }


    /**
     * Gives a pooled or new instance and, for a GATT server socket, attaches a server connection
     * around that socket; any other socket leaves mConnection as the instance already had it.
     */
    public static SAConnection obtain(SAFrameworkAccessory accessory) {
        SABleConnection instance = obtain();
        if (accessory.getSocket() instanceof BluetoothGattServer) {
            instance.mConnection = new SABleServerConnection(instance, (BluetoothGattServer) accessory.getSocket());
        }
        return instance;
    }

    /**
     * Protected factories, so a subclass can supply other connection objects for either role.
     */
    protected SABleClientConnection getClientConnection() {
        return new SABleClientConnection(this);
    }

    protected SABleServerConnection getServerConnection() {
        return new SABleServerConnection(this);
    }

    @Override
    public int activateConnection() {
        // Nothing to activate for BLE; success is reported immediately.
        return 0;
    }

    /**
     * Runs on the dispatch thread, one frame at a time, and reports the result for that frame to
     * the listener.
     */
    private final class FrameDispatchTask implements
            Runnable {
        private final SAMessageItem mMessageItem;
        private final long mSessionId;

        private FrameDispatchTask(
                SAMessageItem messageItem,
                long sessionId) {
            mMessageItem = messageItem;
            mSessionId = sessionId;
        }

        @Override
        public void run() {

            int result;
            // Any negative size from writeProtocolFrame maps to result 2, any other to 0, so an
            // empty payload also counts as dispatched.
            if (writeProtocolFrame(mMessageItem.getMessage()) < 0) {
                SALog.e(TAG, "Write to GATT failed!");
                result = 2;
            } else {
                result = 0;
            }

            if (mConnectionEventListener != null) {
                mConnectionEventListener.onMessageDispatched(mAccessoryId, mSessionId, mMessageItem, result);
            }
        }
    }

    /**
     * Runs on the reader thread and keeps reassembly state across chunks, so the chunks of one
     * frame must arrive in order.
     */
    private final class ReaderMessageHandler extends
            Handler {

        /**
         * True while a frame is incomplete, whether payload bytes or CRC bytes are still expected.
         */
        private boolean isStreamingAlive = false;
        /**
         * Backing array of saBuffer, into which payload bytes are copied from offset 0.
         */
        private byte[] holder;
        /**
         * The two payload CRC bytes, which can be split across chunks; bytesReadCrc counts how
         * many have been collected.
         */
        private byte[] crc = new byte[2];
        private SABuffer saBuffer;
        private int bytesRead = 0;
        private int bytesReadCrc = 0;
        private int frameLen = 0;
        /**
         * Weak, so a queued message does not keep the connection reachable; if it has been
         * collected, messages are dropped.
         */
        private final WeakReference<SABleConnection> bleConn;

        private ReaderMessageHandler(Looper looper, SABleConnection instance) {
            super(looper);
            bleConn = new WeakReference<SABleConnection>(instance);
        }

        @Override
        public void handleMessage(Message msg) {

            SABleConnection bleRef = bleConn.get();
            if (bleRef == null) {
                SALog.e(TAG, "MessageHandler() : reference to SABleDevice is null! returning...");
                return;
            }

            int event = msg.what;

            switch (event) {

                case 5:
                    SALog.v(TAG, "EVT_DATA_RECEIVED");
                    Bundle data = msg.getData();
                    if (data != null) {
                        byte[] bufferReceived = data.getByteArray("dataReceived");

                        if (bufferReceived != null) {

                            // Empty chunks are skipped here, so handleDataReceived never sees a
                            // zero-length buffer from this path.
                            if (bufferReceived.length == 0) {
                                SALog.v(TAG, "Empty Message");
                                break;
                            }

                            handleDataReceived(bleRef,bufferReceived);
                        }
                    }
                    break;

                default:
                    SALog.e(TAG, "Unknown event received in data reader handler =" + msg);
                    break;
            }
        }


        /**
         * Reads length bytes big-endian; for example bytes 0x01 0x2C with length 2 give 300.
         */
        private int readHeader(byte[] buffer, int offs, int length) {
            int value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | (buffer[offs + i] & 0xFF);
            }
            return value;
        }


        private int readLength(SABleConnection instance, byte[] buffer) {
            return readHeader(buffer, 0, instance.mLengthSize);
        }

        private int readLengthCrc(SABleConnection instance, byte[] buffer) {
            // The length CRC sits directly after the length field.
            return readHeader(buffer, instance.mLengthSize, instance.mLengthCrcSize);
        }

        private boolean evalCrc(byte[] buffer, int pos, int length, int value) {
            int crcCalculated = SAFrameworkUtils.computeCrc(buffer, pos, length);
            SALog.v(TAG, "eval " + Integer.toHexString(crcCalculated) + " recd " + Integer.toHexString(value));

            return value == crcCalculated;
        }
        private boolean evalLengthCrc(SABleConnection instance, byte[] buffer, int crcKey, int value) {
            boolean validated = false;
            // With a one-byte length, the CRC byte must equal the length itself; for example a
            // length of 0x10 must be followed by 0x10.
            if (instance.mLengthSize == 1) { // use the key itself
                validated = (crcKey == value);
            } else { // do not use the key for crc
                validated = evalCrc(buffer, 0, instance.mLengthSize, value);
            }
            return validated;
        }
        private boolean evalPayloadCrc(SABleConnection instance, byte[] buffer, int payloadLen, int value) {
            // Computed over the first payloadLen bytes of the reassembly buffer, which start at
            // offset 0.
            return evalCrc(buffer, 0, payloadLen, value);
        }

        private void handleDataReceived(SABleConnection instance, byte[] buffer) {

            // A new frame begins only when no frame is in progress; the first chunk must then hold
            // the whole header.
            if (!isStreamingAlive) {

                int headerLen = instance.mLengthSize + (instance.isCrcEnabled ? instance.mLengthCrcSize : 0);
                if (buffer.length < headerLen) {
                    SALog.e(TAG, "Message coming from BLE layer is shorter than the frame header: " + buffer.length);
                    return;
                }

                this.frameLen = readLength(instance, buffer);
                if (frameLen == 0) {
                    SALog.e(TAG, "Message coming from BLE layer is of 0 length");
                    return;
                }

                int offs = instance.mLengthSize;
                if (instance.isCrcEnabled) {
                    int lengthCrc = readLengthCrc(instance, buffer);
                    // A bad length CRC sets error 2 and status 3 and reports them, unlike a bad
                    // payload CRC, which only drops the frame.
                    if (!evalLengthCrc(instance, buffer, frameLen, lengthCrc)) {
                        instance._error = 2;
                        SALog.e(TAG, "CRC ERROR in payload length, received CRC >>>> = 0x" + Integer.toHexString(lengthCrc));
                        SALog.e(TAG, "CRC ERROR PACKET : " + SAFrameworkUtils.byteArrayToHex(buffer, instance.mLengthSize, instance.mLengthCrcSize));

                        instance._status = 3;
                        handleConnectionClosure(instance);
                        return;
                    }
                    offs += instance.mLengthCrcSize;
                }

                // The buffer is taken only after the header checks pass, so the early returns
                // above need no recycle.
                saBuffer = SABufferPool.obtain(frameLen);
                holder = saBuffer.getBuffer();
                bytesRead = 0;

                // For example, with a 1-byte length and a 1-byte length CRC, a 30-byte frame in a
                // 20-byte chunk copies 18 bytes now and leaves 12 for the next chunk.
                int len = frameLen;
                if(len > buffer.length - offs){
                    // Incomplete chunk -- need next payload.
                    isStreamingAlive = true;
                    len = buffer.length - offs;
                }
                System.arraycopy(buffer, offs, holder, 0, len);
                bytesRead += len;
                // Without CRC, a frame that fits in its first chunk falls through to dispatch, and
                // any extra bytes in the chunk are discarded.
                if (instance.isCrcEnabled && !isStreamingAlive) {
                    // Whole payload is here; its CRC follows in this or the next chunk.
                    isStreamingAlive = true;
                    // Feeds the bytes after the payload back in as a new chunk; since bytesRead
                    // equals frameLen, they are read as CRC bytes.
                    int rest = buffer.length - offs - len;
                    if (rest > 0) {
                        byte[] tail = new byte[rest];
                        System.arraycopy(buffer, offs + len, tail, 0, rest);
                        handleDataReceived(instance, tail);
                    }
                    return;
                }
            } else if (frameLen - bytesRead > buffer.length) {

                System.arraycopy(buffer, 0, holder, bytesRead, buffer.length);
                bytesRead += buffer.length;
            } else {

                // Final chunk: copies whatever payload is still missing; nothing is copied when
                // only CRC bytes are still expected.
                if (frameLen - bytesRead > 0) {
                    System.arraycopy(buffer, 0, holder, bytesRead, (frameLen - bytesRead));
                }

                if (instance.isCrcEnabled) {

                    // The chunk ends exactly at the payload's end, so both CRC bytes are still to
                    // come in the next chunk.
                    if (buffer.length == frameLen - bytesRead) {
                        bytesRead += (frameLen - bytesRead);
                        return;

                    } else if (buffer.length - (frameLen - bytesRead) == 1) {
                        // One byte after the payload: it is stored as the next CRC byte, and the
                        // method waits unless that completes the pair.
                        bytesRead += (frameLen - bytesRead);
                        crc[bytesReadCrc++] = buffer[buffer.length - 1];
                        if (bytesReadCrc != 2) {
                            return;
                        }

                    } else {
                        // Two or more bytes are left after the payload; one or two CRC bytes are
                        // taken, as many as are still missing, and any later bytes are ignored.
                        crc[bytesReadCrc++] = buffer[frameLen - bytesRead];
                        if (bytesReadCrc < crc.length) {
                            crc[bytesReadCrc++] = buffer[frameLen - bytesRead + 1];
                        }
                    }

                    // The CRC is read big-endian from the two collected bytes.
                    int value = ((crc[0] & 0xFF) << 8) | (crc[1] & 0xFF);

                    // On a mismatch the frame is dropped and the state is reset, so the next chunk
                    // is read as the start of a new frame.
                    if (!evalPayloadCrc(instance, holder, frameLen, value)) {
                        SALog.e(TAG, "CRC ERROR in payload, ignoring packet. received CRC >>>> = 0x" + Integer.toHexString(value));
                        SALog.e(TAG, "CRC ERROR PACKET : " + SAFrameworkUtils.byteArrayToHex(saBuffer.getBuffer(), 0, saBuffer.getLength()));
                        saBuffer.recycle();
                        isStreamingAlive = false;
                        bytesReadCrc = 0;
                        return;
                    }

                }

                // Clears both counters so that the next chunk is parsed as a new header.
                isStreamingAlive = false;
                bytesReadCrc = 0;
            }

            if (!isStreamingAlive) {

                // Frames are delivered only while the status is 1; saBuffer then passes to the
                // listener, and otherwise it is recycled here.
                if (1 == instance._status) {
                    SALog.v(TAG, "Dispatching frame buffer to transport layer");
                    SALog.i(TAG, "BLE RX len:" + Integer.toString(frameLen));
                    instance.mConnectionEventListener.onMessageReceived(instance.mRemoteAccessory.getId(), saBuffer);
                } else {
                    SALog.e(TAG, "CONNECTION_STATUS is not open, status = " + instance._status);
                    saBuffer.recycle();
                }
            }
        }
    }
}
