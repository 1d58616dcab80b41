/*
 * Carries framed protocol messages for one accessory over an SCS link that SAScsCore manages, and
 * reports link events to an IConnectionEventListener. Writes are posted to a Handler on
 * SAThreadUtil looper 5 and sent by FrameDispatchTask through libWrite. Reads run in
 * SCSReaderThread on thread 6, which repeatedly takes a 2-byte big-endian length, an optional
 * header CRC, the payload and an optional payload CRC, then hands the buffer to the listener. Core
 * callbacks and the reader update the inherited _status and _error before notifying the listener.
 * Instances are recycled through a static free list guarded by OBTAIN_LOCK, so clearConnection
 * must be the last use of an instance.
 */
package com.samsung.accessory.connectivity.scs;

import android.os.Handler;
import android.os.Looper;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.discovery.core.SADiscoveryCore;

public class SAScsConnection extends SAConnection implements IScsConnectionCallback{

    private static final String TAG = SAScsConnection.class.getSimpleName();
    /**
     * 65535, the largest value the 2-byte length header can encode.
     */
    public static final int MAXIMUM_PAYLOAD_SIZE_IN_BYTES = (0x00010000 - 1);
    private static final int SA_READ_ERROR_PEER_SCS_CLOSED = 0;
    /**
     * Size of the length header, its CRC and the payload CRC footer; the reader allocates all
     * three arrays with it.
     */
    private static final int SA_FRAME_HEADER_LENGTH = 2;
    /**
     * Upper bound on pooled idle instances; a cleared connection is dropped instead of pooled once
     * four are held.
     */
    private static final int MAX_CONNECTION_POOL_SIZE = 4;
    /**
     * Head of a singly linked free list threaded through mNext; read and written only under
     * OBTAIN_LOCK.
     */
    private static SAScsConnection sConnectionPool;
    private static int sConnectionPoolSize;
    private static final Object OBTAIN_LOCK = new Object();
    /**
     * Set only by setChecksum and reset by clearConnection. It decides whether readHeader blocks
     * or uses the timeout read, and whether onConnectionDormant keeps the instance (status 4) or
     * fails it (status 3).
     */
    private boolean isAccessoryFound;
    private String mPeerId;
    private long mAccessoryId;
    private final SAScsCore mScsCoreInstance;
    private Handler mWriteHandler;
    private IConnectionEventListener mListener;
    private boolean mIsReaderPaused;
    private SAScsConnection mNext;
    /**
     * -1 means no SCS link. openConnection fails on it, and activateConnection refuses to run when
     * it is above 0.
     */
    private int mConnId;
    private boolean mIsReaderActive;

    private SAScsConnection() {
        // A fresh instance starts with no link, no accessory id and status 0 / error 0. The same
        // defaults are restored by clearConnection before pooling, except status and error.
        mConnId = -1;
        mIsReaderActive = false;
        isAccessoryFound = false;
        mScsCoreInstance = SAScsCore.getInstance();
        // The relay's links reach the transport manager as accepted links, as the other servers'
        // do; it listens once the first SCS link (and with it the core and its library) exists.
        if (mScsCoreInstance.getServerCallback() == null) {
            SATransportManager.getInstance().startListening(16);
        }
        mAccessoryId = -1;

        _status = 0;
        _error = 0;
    }

    /**
     * Pops the head of the free list, unlinking it so a later push cannot leave a stale chain;
     * only allocates when the list is empty.
     */
    public static SAConnection obtain() {
        synchronized (OBTAIN_LOCK) {
            if (sConnectionPool != null) {
                SAScsConnection connection = sConnectionPool;
                sConnectionPool = sConnectionPool.mNext;
                connection.mNext = null;
                sConnectionPoolSize--;
                return connection;
            } else {
                return new SAScsConnection();
            }
        }
    }

    /**
     * Prefills accessory id, peer id and, when the accessory's socket is an Integer, the
     * connection id. Any other socket type leaves mConnId at its pooled value of -1.
     */
    public static SAConnection obtain(final SAFrameworkAccessory accessory) {
        SAScsConnection connection = (SAScsConnection) obtain();
        connection.mAccessoryId = accessory.getId();
        connection.mPeerId = accessory.getPeerId();
        accessory.setLocalAddress(SAPlatformUtils.getMyUniqueId());
        if (accessory.getSocket() instanceof Integer) {
            connection.mConnId = (int) (accessory.getSocket());
        }
        return connection;
    }

    @Override
    public void initializeWriter() {
        startDispatchHandlerThread();
    }

    /**
     * The flag is set before posting so the reader loop runs at least its first iteration. A
     * failed post is not reported back to the caller.
     */
    @Override
    public void initializeReader() {
        mIsReaderActive = true;
        if(SAThreadUtil.getInstance().postAsync(6,
                new SCSReaderThread(),0) == true){
            SALog.d(TAG,"initialized Reader");
        }
    }

    /**
     * Succeeds only for an SCS accessory that already carries an Integer socket. It returns status
     * 1 and registers this object as the core's callback for mPeerId; otherwise it returns 3 with
     * error 1.
     */
    @Override
    public int openConnection(final SAFrameworkAccessory accessory,
            IConnectionEventListener listener) {
        if (accessory instanceof SAScsAccessory) {
            SALog.v(TAG, "initializeConnection: status is open");
            setCrcEnabled(accessory.getVersion(), accessory.getClMode());
            setHeaderSize(SA_FRAME_HEADER_LENGTH, SA_FRAME_HEADER_LENGTH);
            mAccessoryId = accessory.getId();
            mPeerId = accessory.getPeerId();
            mListener = listener;
            accessory.setLocalAddress(SAPlatformUtils.getMyUniqueId());
            if (accessory.getSocket() instanceof Integer)
                mConnId = (int) (accessory.getSocket());
            // With no socket the link id stays -1, which the core cannot read or write through, so
            // the open is failed here.
            if (mConnId == -1) {
                _status = 3;
                _error = 1;
                return _status;
            } else {
                _status = 1;
                mScsCoreInstance.setConectionCallback(mPeerId, this);
            }
        } else {
            SALog.v(TAG, "initializeConnection: not an SCS Type");
            _status = 3;
            _error = 1;
        }
        return _status;
    }

   /**
    * Releases the core link before the instance can be handed out again. The reset of id, CRC and
    * accessory state means a reused instance starts unbound.
    */
   @Override
   public void clearConnection() {
       mScsCoreInstance.closeConnection(mPeerId, mConnId);
       mListener = null;
       mAccessoryId = -1;
       isCrcEnabled = false;
       mConnId = -1;
       isAccessoryFound = false;
       // Pushing onto the list must happen under the same lock as obtain, or two threads could pop
       // or push the same node.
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
        // Clearing the flag first makes the reader loop stop and makes handleReaderThreadClosure
        // skip its failure notification, so an orderly close does not report status 3.
        mIsReaderActive = false;
        _error = 0;
        _status = 2;
        if (SAThreadUtil.getInstance().quitThread(6) == false) {
            SALog.w(TAG, "Error while closing SCS reader thread");
        }
        stopDispatchHandlerThread();
        clearConnection();
    }

    /**
     * Unlike close, only the core link and pooling are handled; the reader and writer threads are
     * not quit here.
     */
    @Override
    public void forceClose() {
        if (mScsCoreInstance != null) {
            clearConnection();
        } else {
            SALog.e(TAG, "mScsCoreInstance is null");
        }
    }

    /**
     * Forgets every pooled instance without calling clearConnection or closing anything on them.
     */
    public static void clearCache() {
        synchronized (OBTAIN_LOCK) {
            sConnectionPool = null;
            sConnectionPoolSize = 0;
        }
    }

    /**
     * Returns 0 once the frame is queued; the real send result arrives later through
     * onMessageDispatched. If no writer exists or the post fails, it returns 2 while dormant
     * (status 4), else 1.
     */
    @Override
    public int write(SAMessageItem item, long sessionId) {
        if (mWriteHandler != null) {
            FrameDispatchTask frameDispatchTask = new FrameDispatchTask(item, sessionId);
            if (mWriteHandler.post(frameDispatchTask) == true) {
                return 0;
            }
        }
        SALog.e(TAG,"Message not posted");
        return (_status == 4) ? 2 : 1;
    }

    /**
     * Only acts after the reader stopped because the listener returned 1. It posts a new reader
     * runnable rather than waking the old one, which has already returned.
     */
    @Override
    public void resumeReader() {
        if (mIsReaderPaused) {
            mIsReaderPaused = false;
            SALog.v(TAG, "Resuming SCSReaderThread...");
            initializeReader();
        }
    }

    /**
     * Runs on the writer looper so that libWrite blocking never stalls the caller of write(item,
     * sessionId).
     */
    private final class FrameDispatchTask implements Runnable {

        final SAMessageItem mMessageItem;
        final long mSessionId;

        private FrameDispatchTask(SAMessageItem item, final long sessionId) {
            mMessageItem = item;
            mSessionId = sessionId;
        }

        @Override
        public void run() {
            // Any positive byte count is reported as 0 (success). Zero or a negative count is
            // reported as 2; a short write still counts as success.
            int result = (SAScsConnection.this.write(mMessageItem.getMessage()) > 0) ? 0 : 2;
            if (mListener != null) {
                mListener.onMessageDispatched(mAccessoryId, mSessionId,
                        mMessageItem, result);
            }else{
                SALog.w(TAG,"write: Callback is null");
            }
        }
    }

    /**
     * The limit is the 16-bit frame size minus whatever header size setHeaderSize established in
     * the base class.
     */
    @Override
    public int getMaxPayloadLength() {
        return MAXIMUM_PAYLOAD_SIZE_IN_BYTES - getHeaderSize();
    }

    /**
     * Sends payload bytes starting at the message offset for payloadLength bytes. The connectivity
     * data is set for type 16 before the write and reset after it.
     */
    private int write(final SAMessage message) {
        super.updateConnectivityData(message, 16);
        int bytesWritten = mScsCoreInstance.libWrite(mConnId, message.getPayload().getBuffer(),
                message.getOffset(), message.getPayloadLength());
        SALog.d(TAG, "SCS Wrote protocol frame of length: " + bytesWritten);
        super.resetConnectivityData(message, 16);
        return bytesWritten;
    }

    /**
     * Reads the first header byte pair with one of three core reads. Peer reads use plain libRead;
     * otherwise a found accessory uses a blocking read and an unconfirmed one a timed read.
     */
    private int readHeader(final byte[] header, final String headerFor, final boolean isPeerRead) {
        int bytesRead;

        if (isPeerRead) {
            bytesRead = mScsCoreInstance.libRead(mPeerId, mConnId, SA_FRAME_HEADER_LENGTH, header);
        } else {
            if (isAccessoryFound) {
                bytesRead = mScsCoreInstance.libReadBlocking(mPeerId, mConnId, SA_FRAME_HEADER_LENGTH, header);
            } else {
                bytesRead = mScsCoreInstance.libReadTimeout(mConnId, SA_FRAME_HEADER_LENGTH, header);
            }
        }

        SALog.v(TAG, "===========> read " + headerFor + "(1): bytesRead=" + bytesRead);
        if (bytesRead <= 0) {
            SALog.e(TAG, "Error reading " + headerFor);
            return -1;
        } else if (bytesRead == 1) {
            byte[] readByte = new byte[1];
            bytesRead = mScsCoreInstance.libRead(mPeerId, mConnId, 1, readByte);

            if (bytesRead <= 0) {
                SALog.e(TAG, "Error reading 2nd byte of " + headerFor);
                return -1;
            }

            SALog.v(TAG, "read " + headerFor + "(2): bytesRead=" + bytesRead);
            header[1] = readByte[0];
        }
        // After a split read this is the count of the second read (1), not 2; callers only test
        // whether it is positive.
        return bytesRead;
    }

    /**
     * Compares a CRC computed over the first length bytes of data with a 2-byte big-endian
     * received CRC, logging both on mismatch.
     */
    private boolean evaluateCrc(final byte[] data, final byte[] crc, final int length,
            final String calculatedFor) {
        int calculatedCrc = SAFrameworkUtils.computeCrc(data, 0, length);
        // Bytes 0x12 0x34 give (0x12 << 8) | 0x34 = 0x1234; masking with 0xff stops sign extension
        // of negative bytes.
        int receivedCrc = ((crc[0] & 0x00ff) << 8) | (crc[1] & 0x00ff);
        if (calculatedCrc != receivedCrc) {
            SALog.e(TAG, "CRC ERROR in " + calculatedFor + ", received CRC >>>> = 0x"
                    + Integer.toHexString(receivedCrc));
            SALog.e(TAG,
                    "CRC ERROR PACKET : "
                            + SAFrameworkUtils.byteArrayToHex(data, 0, length));
        }
        return calculatedCrc == receivedCrc;
    }

    /**
     * Returns the total bytes placed in payload, or the first non-positive core result, so callers
     * treat anything at or below 0 as failure.
     */
    private int readPayload(final int payloadLength, final byte[] payload) {
        int bytesRead = mScsCoreInstance.libRead(mPeerId, mConnId, payloadLength, payload);
        SALog.v(TAG, "read Data: bytesRead=" + bytesRead);
        if (bytesRead <= 0) {
            SALog.e(TAG, "Error reading in data!");
        } else if (bytesRead < payloadLength) {
            int remaining = payloadLength - bytesRead;
            SABuffer buffer = SABufferPool.obtain(remaining);
            while (remaining > 0) {
                SALog.v(TAG, "|___> read Data(loop): remaining = " + remaining);
                int loopRead = mScsCoreInstance.libRead(mPeerId, mConnId,
                        remaining, buffer.getBuffer());
                if (loopRead <= 0) {
                    SALog.e(TAG, "Error reading in data! bytesRead=" + loopRead);
                    bytesRead = loopRead;
                    break;
                }
                // Copying at offset bytesRead appends each chunk directly after the bytes already
                // received.
                System.arraycopy(buffer.getBuffer(), 0, payload, bytesRead, loopRead);
                remaining -= loopRead;
                bytesRead += loopRead;
                SALog.v(TAG, "|______> read Data(loop): bytesRead=" + loopRead + "; remaining = "+ remaining);
            }
            buffer.recycle();
        }
        return bytesRead;
    }

    /**
     * Shared exit path of the reader loop. It quits thread 6 and reports status 3 with error 1 to
     * the listener.
     */
    private void handleReaderThreadClosure() {
        //To avoid multiple calls
        if (mIsReaderActive) {
            SALog.v(TAG, ">>> need to close the connection and do the cleanup ");
            mIsReaderActive = false;
            if (SAThreadUtil.getInstance().quitThread(6) == false) {
                SALog.w(TAG, "Error while closing SCS Reader Thread");
            }
            // Any _error 2 set by a header CRC failure is overwritten here whenever the reader was
            // still active.
            _status = 3;
            _error = 1;
            if (mListener != null)
                mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
            else{
                SALog.w(TAG,"handleReaderThreadClosure: Callback is null");
            }
        }

    }

    /**
     * Borrows looper 5 from SAThreadUtil; if it does not exist, mWriteHandler keeps its prior
     * value and the result is false.
     */
    private boolean startDispatchHandlerThread(){
        Looper writeLooper = SAThreadUtil.getInstance().getLooper(5);
        if (writeLooper != null) {
            mWriteHandler = new Handler(writeLooper);
            SALog.d(TAG,"initialized Writer");
            return true;
        } else {
            return false;
        }

    }

    private void stopDispatchHandlerThread(){
        if (mWriteHandler != null) {
            // Pending FrameDispatchTasks are discarded, so queued frames get no
            // onMessageDispatched callback.
            mWriteHandler.removeCallbacksAndMessages(null);
        }
        if (SAThreadUtil.getInstance().quitThread(5) == false) {
            SALog.w(TAG, "Error while closing SCS Reader Thread");
        }
    }

    /**
     * Asks the core to activate the peer and returns the new link id. It does not store the id in
     * mConnId; -1 from the core is reported as status 3 with error 1.
     */
    @Override
    public int activateConnection() {
        // Only ids above 0 are treated as active, so an id of 0 still lets activation proceed.
        if (mConnId > 0) {
            SALog.w(TAG, "Activiating the connection failed! Connection<" + mConnId + "> is already active.");
            return -1;
        }
        int connectionId = mScsCoreInstance.activatePeer(mPeerId);
        if (connectionId == -1) {
            SALog.w(TAG, "Activating the connection failed! cleaning up...");
            _status = 3;
            _error = 1;
            if (mListener != null) {
                mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
            } else {
                SALog.w(TAG, "activateConnection: Callback is null");
            }
        }
        return connectionId;
    }

    /**
     * Outgoing connection. The result arrives later through onConnectSuccess or onConnectFailure,
     * unless connectToPeer fails at once with a negative code.
     */
    @Override
    public void connect(SAFrameworkAccessory accessory, IConnectionEventListener listener) {
        _status = 0;
        _error = 0;
        mListener = listener;

        if (accessory instanceof SAScsAccessory) {
            setCrcEnabled(accessory.getVersion(), accessory.getClMode());
            setHeaderSize(SA_FRAME_HEADER_LENGTH, SA_FRAME_HEADER_LENGTH);
            mAccessoryId = accessory.getId();
            mPeerId = accessory.getPeerId();
            mIsReaderActive = false;
            accessory.setLocalAddress(SAPlatformUtils.getMyUniqueId());
            int connectionId = mScsCoreInstance.connectToPeer(accessory, this);
            if (connectionId < 0) {
                // The core's negative return is passed to the listener unchanged as the error
                // code.
                _error = connectionId;
                _status = 3;
                mListener.onConnectionStateChanged(
                        accessory.getId(),
                        _status,
                        _error
                );
            }
        } else {
            // For a non-SCS accessory the listener is told status 0 with error 0, the values reset
            // at the start of this method.
            mListener.onConnectionStateChanged(accessory.getId(), _status, _error);
        }
    }

    /**
     * Peer-side loss is reported as status 3 with error 1 but does not stop the reader or writer
     * itself.
     */
    @Override
    public void onConnectionLost() {
        SALog.w(TAG, "Connection lost by peer! informing TL...");
        _status = 3;
        _error = 1;
        if (mListener != null) {
            mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
        } else {
            SALog.w(TAG, "onConnectionLost: Callback is null");
        }
    }

    /**
     * Only here does an outgoing connection receive its link id, which write and the reader need.
     */
    @Override
    public void onConnectSuccess(int connectionId) {
        SALog.i(TAG, "Connected Successfully");
        mConnId = connectionId;
        _status = 1;
        _error = 0;
        if (mListener != null) {
            mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
        } else {
            SALog.w(TAG, "onConnectSuccess: Callback is null");
        }
    }

    /**
     * Binds an incoming link to the accessory that discovery is processing for the peer's primary
     * address. Without an address or an in-progress accessory, the link id is not recorded.
     */
    @Override
    public void onConnectionAccepted(int connectionId) {
        String primaryAddress = SAPlatformUtils.getPrimaryAddress(mPeerId);
        if (primaryAddress != null && !primaryAddress.isEmpty()) {
            SAFrameworkAccessory accessory = SADiscoveryCore.getDeviceInProgress(primaryAddress);
            if (accessory != null) {
                SALog.d(TAG, "Coneection accepted from peer: " + SAPlatformUtils.getAddrforLog(mPeerId));
                mConnId = connectionId;
                accessory.setSocket(connectionId);
                accessory.setConnectivity(16);
                // The accessory, now carrying the link id as its socket, goes to the server
                // callback so it later reaches openConnection, which reads that socket.
                mScsCoreInstance.getServerCallback().onConnectionAccepted("a49eb41e-cb06-495c-9f4f-bb80a90cdf00", accessory);
            } else {
                SALog.w(TAG, "No Accessory found to accept the connection!");
            }
        } else {
            SALog.w(TAG, "No Primary address found for Peer: " + SAPlatformUtils.getAddrforLog(mPeerId));
        }
    }

    @Override
    public void onConnectFailure(int errorCode) {
        SALog.e(TAG, "Connection failed! " + errorCode);
        _status = 3;
        _error = errorCode;
        if (mListener != null) {
            mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
        } else {
            SALog.w(TAG, "onConnectFailure: Callback is null");
        }
    }

    /**
     * With a confirmed accessory the link is parked (status 4, writer stopped, id cleared) and
     * true is returned so the caller keeps the instance. Otherwise it reports status 3 and returns
     * false.
     */
    @Override
    public boolean onConnectionDormant() {
        SALog.d(TAG, "onConnectionDormant<"+ mConnId + ">");
        if (isAccessoryFound) {
            mIsReaderActive = false;
            stopDispatchHandlerThread();
            mConnId = -1;
            _status = 4;
        }else {
            _status = 3;
        }
        _error = 0;
        if (mListener != null) {
            mListener.onConnectionStateChanged(mAccessoryId, _status, _error);
        }else{
            SALog.w(TAG,"onConnectionDormant: Callback is null");
        }
        return isAccessoryFound;
    }

    /**
     * Called when the accessory is confirmed. From then on the reader's first header read blocks
     * instead of timing out, and frames use CRC as given.
     */
    @Override
    public void setChecksum(boolean isEnabled) {
        isAccessoryFound = true;
        isCrcEnabled = isEnabled;
    }

    /**
     * Any read error, bad header CRC or zero length ends the loop and falls through to
     * handleReaderThreadClosure. A pause returns without it, leaving mIsReaderActive set for
     * resumeReader.
     */
    private class SCSReaderThread implements Runnable {
        @Override
        public void run() {
            byte[] payloadLengthHeader = new byte[SA_FRAME_HEADER_LENGTH];
            byte[] payloadLengthCrc = new byte[SA_FRAME_HEADER_LENGTH];
            byte[] crcFooter = new byte[SA_FRAME_HEADER_LENGTH];

            while (mIsReaderActive) {
                if (readHeader(payloadLengthHeader, "payload length", false) > 0) {
                    if (isCrcEnabled) {
                        // With CRC on, the 2-byte length is followed by its own 2-byte CRC, read
                        // as a peer read because a frame has already started.
                        if (readHeader(payloadLengthCrc, "payload length crc", true) <= 0) {
                            break;
                        }

                        if (!evaluateCrc(payloadLengthHeader, payloadLengthCrc,
                                SA_FRAME_HEADER_LENGTH, "payload length")) {
                            // A corrupt length cannot be trusted to find the next frame boundary,
                            // so the whole reader stops instead of skipping.
                            _error = 2;
                            break;
                        }
                    }

                    // Big-endian 16-bit length: bytes 0x01 0x02 give 258, and the result is always
                    // within 0..65535.
                    int frameLen = ((payloadLengthHeader[0] & 0x00FF) << 8)
                            | (payloadLengthHeader[1] & 0x00FF);

                    SALog.i(TAG, "Framelen received = " + frameLen);
                    // A zero length is treated as invalid and closes the reader; no empty frames
                    // are delivered.
                    if (frameLen > 0) {
                        SABuffer buffer = SABufferPool.obtain(frameLen);
                        byte[] data = buffer.getBuffer();
                        if (readPayload(frameLen, data) <= 0) {
                            buffer.recycle();
                            break;
                        }

                        if (isCrcEnabled) {
                            // CRC footer
                            if (readHeader(crcFooter, "CRC Footer", true) <= 0) {
                              buffer.recycle();
                              break;
                            } else if (!evaluateCrc(buffer.getBuffer(), crcFooter, buffer.getLength(),
                                        "payload, ignoring packet")) {
                                buffer.recycle();
                                continue;
                            }
                        }

                        // Send the frame buffer to transport layer
                        SALog.v(TAG, ">>> Dispatching frame buffer to transport layer");
                        if (mListener != null) {
                            // Once handed over, the buffer is not recycled here. A return value of
                            // 1 stops reading until resumeReader is called.
                            if (mListener.onMessageReceived(mAccessoryId, buffer) == 1) {
                                mIsReaderPaused = true;
                                SALog.v(TAG, "SCSReaderThread: Read paused!");
                                return;
                            }
                        } else {
                            SALog.w(TAG, "read: Callback is null");
                            // With no listener the frame is discarded, and reading continues with
                            // the next frame.
                            buffer.recycle();
                        }
                    } else{
                        SALog.w(TAG,"Invalid frameLen!");
                        break;
                    }
                }else{
                    break;
                }
            }
            // If we are here we should close the peer
            handleReaderThreadClosure();
        }
    }
}
