/*
 * Keeps one manager per process that sits between the link layer and the session and
 * message-exchange layers. openConnection registers an accessory with a dispatcher, a lite window
 * and credits. For a link it must dial, openConnection then blocks on a latch that
 * onConnectionStateChanged counts down. configure builds one record per session, holding its
 * queue, fragmenter, reassembler, transmitter and acknowledger. sendMessage fills that queue and
 * hands it to the dispatcher, and dispatched items return through sendMessageConfirm to the
 * session's transmitter, whose callbacks resume the dispatcher. Incoming frames are parsed in
 * onMessageReceived and routed to acknowledgers or transmitters, and cleanupAccessory tears all of
 * this down once per accessory.
 */
package com.samsung.accessory.transport;

import android.os.Handler;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.IServerInterface;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.connectivity.ble.SABleServerListener;
import com.samsung.accessory.connectivity.bt.SABtServerListener;
import com.samsung.accessory.connectivity.ip.SAWifiServerListener;
import com.samsung.accessory.protocol.SALiteProtocolConstants;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.acknowledge.IAcknowledger;
import com.samsung.accessory.transport.acknowledge.ITlAckCallBack;
import com.samsung.accessory.transport.acknowledge.SALiteAcknowledger;
import com.samsung.accessory.transport.acknowledge.SANoAcknowledger;
import com.samsung.accessory.transport.assemble.SAFragmenter;
import com.samsung.accessory.transport.assemble.SALiteFragmenter;
import com.samsung.accessory.transport.assemble.SAReassembler;
import com.samsung.accessory.transport.transmit.ITlTransmitterCallBack;
import com.samsung.accessory.transport.transmit.ITransmitter;
import com.samsung.accessory.transport.transmit.SALiteRetransmitter;
import com.samsung.accessory.transport.transmit.SATransmitter;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.discovery.core.IAccessoryEventListener;
import com.samsung.discovery.core.SAAccessoryManager;
import com.samsung.discovery.core.SAAccessoryEventItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Transport layer hub. It opens and closes the link of each accessory through
 * SAConnectivityManager, keeps the sessions configured on it (queue, fragmenter, reassembler,
 * transmitter, acknowledger), sends their messages one at a time through the accessory's
 * SADispatchController within the credits of SACreditDetails, and hands received messages to the
 * listener of their session: sessions configured with the enum form go to the session layer, the
 * control class (3) to capability exchange, the others and lite sessions to message exchange.
 */
public class SATransportManager implements IConnectionEventListener, IServerEventListener,
        ITlTransmitterCallBack, ITlAckCallBack {
    private static final String TAG = SATransportManager.class.getSimpleName();

    /** Longest wait for a link being connected: the connections' own timeouts end sooner. */
    private static final long CONNECT_WAIT_MS = 35000;

    /**
     * Built lazily by the synchronized getInstance, so every caller shares the same maps and the
     * same connectivity manager.
     */
    private static SATransportManager sInstance;

    /**
     * configureSession passes the ordinal of these constants as the QoS number, e.g.
     * SESSION_QOS_RESTRICTED_INORDER is 2, so reordering them changes the frame procedure chosen.
     */
    public enum SessionQoSType {
        SESSION_QOS_UNRESTRICTED_INORDER, SESSION_QOS_UNRESTRICTED_UNORDER,
        SESSION_QOS_RESTRICTED_INORDER, SESSION_QOS_RESTRICTED_UNORDER
    }

    /**
     * The ordinal is passed on as the traffic class (LOW 0, MEDIUM 1, HIGH 2), so sessions
     * configured from this enum never get the control class.
     */
    public enum SessionPriority {
        SESSION_TRAFFIC_PRIORITY_LOW, SESSION_TRAFFIC_PRIORITY_MEDIUM, SESSION_TRAFFIC_PRIORITY_HIGH
    }

    public enum SessionDataRate {
        SESSION_TRAFFIC_DATA_RATE_LOW, SESSION_TRAFFIC_DATA_RATE_HIGH
    }

    /**
     * Called from onSessionQueueEmpty for each session whose message was refused for lack of
     * credits, after that session's own listener has been told.
     */
    public interface SATransportListener {
        void onSpaceAvailable(long accId, long sessionId);
    }

    private final SAConnectivityManager mConnectivityManager;
    /**
     * Holds one record per accessory id and session id. configure fills it; removeSessionFromQueue
     * and cleanupAccessory empty it.
     */
    private final SASessionDetails mSessionDetails = new SASessionDetails(this);
    /**
     * An id present here marks an accessory as opening or open. openConnection returns early on
     * it, and cleanupAccessory notifies only when it removes an entry.
     */
    private final Map<Long, SAFrameworkAccessory> mAccessories = new ConcurrentHashMap<Long, SAFrameworkAccessory>();
    /**
     * One dispatcher per accessory, created in openConnection and dropped in cleanupAccessory
     * after the sessions have been released.
     */
    private final Map<Long, SADispatchController> mDispatchers = new ConcurrentHashMap<Long, SADispatchController>();
    /**
     * Filled only by the older openConnection form. The entry is removed on cleanup whether or not
     * it is notified.
     */
    private final Map<Long, IAccessoryEventListener> mEventListeners = new ConcurrentHashMap<Long, IAccessoryEventListener>();
    /**
     * A latch exists only while openConnection waits for a dialled link. Its presence also tells
     * onConnectionStateChanged that no disconnect should be reported yet.
     */
    private final Map<Long, CountDownLatch> mPendingConnects = new ConcurrentHashMap<Long, CountDownLatch>();
    private final Map<Long, IConnectionEventListener> mLinkListeners = new ConcurrentHashMap<Long, IConnectionEventListener>();
    /**
     * Copy-on-write, so onSessionQueueEmpty can iterate it while another thread registers.
     */
    private final List<SATransportListener> mSpaceListeners = new CopyOnWriteArrayList<SATransportListener>();
    private final Random mRandom = new Random();
    /**
     * The SAP I/O handler; each dispatcher posts its dequeue tasks on it.
     */
    private final Handler mHandler;
    /**
     * These three listeners are copied into each record at configure time, so replacing one later
     * does not move sessions already configured. cleanupAccessory, however, reads the current
     * values.
     */
    private ITransportListener mSessionListener;
    private ITransportListener mMexListener;
    private ITransportListener mCapexListener;
    private IServerEventListener mServerListener;

    /**
     * The first call also runs the constructor, which registers with the connectivity manager and
     * initialises the credits.
     */
    public static synchronized SATransportManager getInstance() {
        if (sInstance == null) {
            sInstance = new SATransportManager();
        }
        return sInstance;
    }

    private SATransportManager() {
        // Link events reach this manager through SAClEventLstnr, which wraps it.
        mConnectivityManager = SAConnectivityManager.getInstance(new SAClEventLstnr(this));
        SACreditDetails.getInstance().initializeCredits();
        mHandler = SAThreadUtil.getInstance().getHandler(SAThreadUtil.HANDLER_SAP_IO);
    }

    public void registerForTlCallback(SATransportListener listener) {
        // Listeners are never removed here, and one added twice is called twice for each space
        // event.
        mSpaceListeners.add(listener);
    }

    public void registerSessionCallback(ITransportListener listener) {
        // Applies to sessions configured afterwards through the enum form of configureSession.
        mSessionListener = listener;
    }

    public void registerMexCallback(ITransportListener listener) {
        mMexListener = listener;
    }

    public void registerCapexCallback(ITransportListener listener) {
        mCapexListener = listener;
    }

    /** Told of links accepted by the listeners; it opens them (openConnection) as it decides. */
    public void registerServerCallback(IServerEventListener listener) {
        mServerListener = listener;
    }

    /**
     * While a link listener is set (peer description before the sessions), the accessory's frames,
     * dispatches and link events go to it as they come; null gives the link back to the sessions.
     */
    public void setLinkListener(long accId, IConnectionEventListener listener) {
        // Removing the entry sends the accessory's next frames, dispatch confirmations and events
        // back to the session path.
        if (listener == null) {
            mLinkListeners.remove(accId);
        } else {
            mLinkListeners.put(accId, listener);
        }
    }

    /** Writes a frame that is already complete (no SAP header) on the accessory's link. */
    public int writeDevicePacket(long accId, SAMessageItem item) {
        // Uses the direct-write sendMessage(long, long, item) below: no queue, credits or
        // dispatcher. The result is connection.write's, or SEND_ERROR_FAIL when no connection
        // exists.
        return sendMessage(accId, item.getSessionId(), item);
    }

    /**
     * onSessionFlushed follows once the session's queued messages have been sent.
     */
    public void flushSession(long accId, long sessionId) {
        // An unknown session gets no callback at all.
        SASessionDetailRecord record = mSessionDetails.get(accId, sessionId);
        if (record == null) {
            return;
        }
        SADispatchController dispatcher = mDispatchers.get(accId);
        // While the queue is still held by the dispatcher, the flag makes onSessionQueueEmpty
        // report the flush. Otherwise nothing is pending and the report is immediate.
        if (dispatcher != null && dispatcher.containsSessionQueue(record.mSessionSendQueue)) {
            record.mSessionSendQueue.setFlushState(true);
        } else if (record.mListener != null) {
            record.mListener.onSessionFlushed(accId, sessionId);
        }
    }

    /**
     * Starts the listener of a connectivity (1 Wi-Fi, 2 BT, 4 BLE) with this manager as its
     * callback.
     */
    public boolean startListening(int connectivity) {
        // An unsupported connectivity returns false without touching any server.
        IServerInterface server = getServer(connectivity);
        if (server == null) {
            return false;
        }
        // The callback is registered before start so the first accepted link already reaches
        // onConnectionAccepted.
        server.registerCallback(this);
        return server.start();
    }

    public void stopListening(int connectivity) {
        IServerInterface server = getServer(connectivity);
        if (server != null) {
            server.stop();
        }
    }

    private IServerInterface getServer(int connectivity) {
        switch (connectivity) {
            case 1:
                return SAWifiServerListener.getInstance();
            case 2:
                return SABtServerListener.getInstance();
            case 4:
                return SABleServerListener.getInstance();
            // 16 maps to the SAScsCore server; every other value gets null.
            case 16:
                return com.samsung.accessory.connectivity.scs.core.SAScsCore.getInstance();
            default:
                return null;
        }
    }

    /**
     * Opens the link of an accessory: at once when it carries an accepted socket, else by
     * connecting, waiting for the outcome. Returns true once the link is open.
     */
    public boolean openConnection(SAFrameworkAccessory accessory) {
        final long accId = accessory.getId();
        // A second call for the same id returns true at once, even while the first call is still
        // waiting for the connect.
        if (mAccessories.containsKey(accId)) {
            return true;
        }
        // Registered before the connect so that link events and cleanupAccessory arriving during
        // it find the accessory, its dispatcher and its window.
        mAccessories.put(accId, accessory);
        mDispatchers.put(accId, new SADispatchController(accId, mSessionDetails, mHandler, this));
        SALiteWindowHandler.getInstance().addWindow(accId);
        SACreditDetails.getInstance().initializeCredits(accessory.getConnectivityFlags());
        CountDownLatch connected = null;
        // An accepted socket needs no wait, so no latch is created and only the connectivity
        // manager's result counts.
        if (accessory.getSocket() == null) {
            connected = new CountDownLatch(1);
            mPendingConnects.put(accId, connected);
        }
        boolean isOpened = mConnectivityManager.openConnection(accessory) == 0;
        try {
            // The wait applies only when the connect was started and a latch exists. On timeout
            // the connection is closed before the checks below.
            if (isOpened && connected != null && !connected.await(CONNECT_WAIT_MS, TimeUnit.MILLISECONDS)) {
                SALog.w(TAG, "Connection timed out, accId: " + accId);
                mConnectivityManager.closeConnection(accId, true);
            }
        } catch (InterruptedException e) {
            // Catching the exception clears the thread's interrupt flag. The method then goes on
            // to the same connection check as after a normal wake-up.
            SALog.w(TAG, "Interrupted while connecting, accId: " + accId);
        }
        mPendingConnects.remove(accId);
        // A failure event also counts the latch down, so a live connection must exist as well as a
        // 0 result from openConnection.
        isOpened = isOpened && mConnectivityManager.getConnection(accId) != null;
        if (!isOpened) {
            SALog.e(TAG, "Failed to open the connection, accId: " + accId);
            // Listeners are not told: the caller learns of the failure from the false return.
            // Running again after an earlier cleanup only finds empty maps.
            cleanupAccessory(accId, SAConnection.CONNECTION_ERROR_FAIL, false);
        }
        return isOpened;
    }

    /**
     * The older form: opens the accessory known by that id, to this manager or else to the
     * accessory manager, and reports its disconnection to the listener.
     */
    public boolean openConnection(SAAccessory accessory, IAccessoryEventListener listener) {
        // An accessory this manager already opened wins over the accessory manager's copy.
        SAFrameworkAccessory frameworkAccessory = mAccessories.get(accessory.getId());
        if (frameworkAccessory == null) {
            frameworkAccessory = SAAccessoryManager.getInstance().getAccessoryById(accessory.getId());
        }
        if (frameworkAccessory == null) {
            SALog.e(TAG, "Unknown accessory: " + accessory.getId());
            return false;
        }
        // The listener is stored before opening. If the open fails, cleanup removes it without
        // calling it.
        mEventListeners.put(accessory.getId(), listener);
        return openConnection(frameworkAccessory);
    }

    public boolean closeConnection(long accId) {
        // Cleanup and its notification happen whether or not the close succeeded. A later close
        // event finds no accessory left and notifies nobody again.
        boolean isClosed = mConnectivityManager.closeConnection(accId, false) == 0;
        cleanupAccessory(accId, SAConnection.CONNECTION_ERROR_NONE, true);
        return isClosed;
    }

    public void configureSession(long accId, long sessionId, SessionQoSType qosType,
            SessionPriority priority, SessionDataRate dataRate) {
        SAFrameworkAccessory accessory = mAccessories.get(accId);
        // With the accessory unknown, flags, version and TL mode all default to 0.
        configure(accId, sessionId, qosType.ordinal(), priority.ordinal(),
                (accessory == null) ? 0 : accessory.getConnectivityFlags(),
                (accessory == null) ? 0 : accessory.getVersion(),
                (accessory == null) ? 0 : accessory.getTlMode(), false, mSessionListener);
    }

    public void configureSession(long accId, long sessionId, int qosType, int trafficClass, int dataRate,
            int connectivityFlags, int version, int tlMode, byte clMode) {
        // The control class goes to capability exchange and every other class goes to message
        // exchange.
        configure(accId, sessionId, qosType, trafficClass, connectivityFlags, version, tlMode, false,
                (trafficClass == SATransportUtils.SESSION_TRAFFIC_CLASS_CONTROL) ? mCapexListener : mMexListener);
    }

    /**
     * A reliable message-exchange session with the lite header. The threshold is not used here.
     */
    public void configureLiteSession(long accId, long sessionId, int threshold, int connectivityFlags,
            int version, byte clMode) {
        // Lite sessions always use TL mode 0 and the class OTHER, so they are held to credits in
        // sendMessage.
        configure(accId, sessionId, SATransportUtils.SESSION_QOS_RELIABILITY_ENABLE,
                SATransportUtils.SESSION_TRAFFIC_CLASS_OTHER, connectivityFlags, version, 0, true, mMexListener);
    }

    private void configure(long accId, long sessionId, int qosType, int trafficClass, int connectivityFlags,
            int version, int tlMode, boolean isLite, ITransportListener listener) {
        // Paired with recycle in release, which returns the queue when the session ends or is
        // reconfigured.
        SASessionQueue queue = SASessionQueue.obtain();
        queue.configure(sessionId, trafficClass, connectivityFlags);
        int procedure = SATransportUtils.determineFrameProcedure(version, tlMode, qosType, 0);
        // Without a connection the size comes from the flags: 4 gives 498 − 2 = 496 bytes, any
        // other value 65531 − 2 = 65529.
        SAConnection connection = mConnectivityManager.getConnection(accId);
        // Room for the classic header inside the connection's largest frame.
        int maxFragmentSize = ((connection != null) ? connection.getMaxPayloadLength()
                : (connectivityFlags == 4) ? 498 : 65531) - 2;
        SAReassembler reassembler = new SAReassembler(sessionId, listener);
        SAFragmenter fragmenter;
        ITransmitter transmitter;
        IAcknowledger acknowledger;
        // The lite retransmitter keeps the fragmenter, since lite messages are queued whole and
        // split later. The lite acknowledger gets callbacks to send ACKs and aborts.
        if (isLite) {
            fragmenter = new SALiteFragmenter(maxFragmentSize, procedure);
            transmitter = new SALiteRetransmitter(accId, sessionId, this, connectivityFlags, fragmenter);
            acknowledger = new SALiteAcknowledger(accId, sessionId, this, reassembler);
        } else {
            fragmenter = new SAFragmenter(maxFragmentSize, procedure);
            transmitter = new SATransmitter(sessionId, this);
            acknowledger = new SANoAcknowledger(accId, reassembler);
        }
        SASessionDetailRecord record = new SASessionDetailRecord(queue, fragmenter, reassembler, transmitter,
                acknowledger, procedure);
        record.mListener = listener;
        // Reconfiguring an id gives it a fresh queue and components, and the replaced record is
        // released.
        SASessionDetailRecord old = mSessionDetails.put(accId, sessionId, record);
        if (old != null) {
            release(accId, old);
        }
        SALog.d(TAG, "Session configured accId: " + accId + " sessionId: " + sessionId + " lite: " + isLite);
    }

    public void removeSessionFromQueue(long accId, long sessionId) {
        SASessionDetailRecord record = mSessionDetails.remove(accId, sessionId);
        if (record != null) {
            release(accId, record);
        }
    }

    /**
     * The session count is decremented only when the dispatcher still held the queue, the same
     * test onSessionQueueEmpty uses, so each queue is counted off once.
     */
    private void release(long accId, SASessionDetailRecord record) {
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (dispatcher != null && dispatcher.removeSessionQueue(record.mSessionSendQueue)) {
            SACreditDetails.getInstance().decrementSessionCount(record.mSessionSendQueue.getConnType(),
                    record.mSessionSendQueue.getClassType());
        }
        // The acknowledger and transmitter are disconnected before the queue goes back to its
        // pool.
        record.mAcknowledger.disconnect();
        record.mTransmitter.disconnect();
        record.mSessionSendQueue.recycle();
    }

    /**
     * Queues a message of a configured session. Returns 0, or -1 when the session's traffic class
     * has no credits left (onSessionSpaceAvailable follows once they are restored), -2 for a
     * session not configured, -4 when no frame could be built.
     */
    public int sendMessage(long accId, SAMessage message) {
        SASessionDetailRecord record = mSessionDetails.get(accId, message.getSessionId());
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (record == null || dispatcher == null) {
            SALog.w(TAG, "sendMessage: no session " + message.getSessionId() + " for accId: " + accId);
            return SATransportUtils.SEND_ERROR_INVALID_SESSION;
        }
        SASessionQueue queue = record.mSessionSendQueue;
        // The credit check and the adding of all fragments form one step per session, so fragments
        // of two messages from different threads never interleave.
        synchronized (record) {
            // The control class has no credits of its own and is never held back.
            if (queue.getClassType() < SATransportUtils.SESSION_TRAFFIC_CLASS_CONTROL
                    && !SACreditDetails.getInstance().isCreditAvailable(queue.getConnType(), queue.getClassType(),
                    message.getPayloadLength(), queue.isEmpty())) {
                // The flag marks the session to be told of space in onSessionQueueEmpty once every
                // queue of the accessory has drained.
                queue.setBufferFull(true);
                return SATransportUtils.SEND_ERROR_INSUFFICIENT_CREDITS;
            }
            List<SAMessageItem> items;
            // A lite message is queued whole as one item; its retransmitter splits it.
            if (record.mTransmitter instanceof SALiteRetransmitter) {
                SAMessageItem item = new SAMessageItem(accId, message.getSessionId());
                item.setMessage(message);
                items = Collections.singletonList(item);
            } else {
                items = record.mFragmenter.prepareFragments(accId, message);
            }
            // Nothing has been queued at this point, and the fragmenter has already recycled any
            // fragment buffers.
            if (items == null) {
                return SATransportUtils.SEND_ERROR_FRAGMENTATION_FAILED;
            }
            for (SAMessageItem item : items) {
                queue.add(item);
            }
        }
        // Done outside the record lock; the posted task drains the queue on the I/O handler.
        dispatcher.addSessionQueue(queue);
        dispatcher.postDequeTask();
        return SATransportUtils.SEND_SUCCESS;
    }

    /**
     * A session queue ran empty: it leaves the dispatcher, and once no queue is left the
     * connectivity's credits are restored and the sessions that were refused hear of it.
     */
    void onSessionQueueEmpty(long accId, SASessionQueue queue) {
        SADispatchController dispatcher = mDispatchers.get(accId);
        // A false result means the queue already left, for example through release, so neither the
        // count nor the callbacks run twice.
        if (dispatcher == null || !dispatcher.removeSessionQueue(queue)) {
            return;
        }
        SACreditDetails.getInstance().decrementSessionCount(queue.getConnType(), queue.getClassType());
        // Completes a flushSession that found the queue still in the dispatcher.
        if (queue.isFlushing()) {
            queue.setFlushState(false);
            SASessionDetailRecord flushed = mSessionDetails.get(accId, queue.getSessionId());
            if (flushed != null && flushed.mListener != null) {
                flushed.mListener.onSessionFlushed(accId, queue.getSessionId());
            }
        }
        // Credits are restored only when no session of the accessory has anything left queued.
        if (dispatcher.size() > 0) {
            return;
        }
        // Uses the connection type of the last queue to drain.
        SACreditDetails.getInstance().resetCredits(queue.getConnType());
        for (Map.Entry<Long, SASessionDetailRecord> entry : mSessionDetails.getAll(accId).entrySet()) {
            SASessionDetailRecord record = entry.getValue();
            if (record.mSessionSendQueue.isBufferFull()) {
                // The flag is cleared before the callbacks, so a listener that sends again and is
                // refused sets it anew.
                record.mSessionSendQueue.setBufferFull(false);
                if (record.mListener != null) {
                    record.mListener.onSessionSpaceAvailable(accId, entry.getKey());
                }
                for (SATransportListener listener : mSpaceListeners) {
                    listener.onSpaceAvailable(accId, entry.getKey());
                }
            }
        }
    }

    /**
     * A frame from the link: its classic header names the session; frames of lite sessions go
     * through the lite header to the acknowledger (data, sender's abort) or the retransmitter
     * (ACK, receiver's abort).
     */
    @Override
    public int onMessageReceived(long accId, SABuffer buffer) {
        // A link listener takes the buffer and decides its fate; nothing below runs.
        IConnectionEventListener linkListener = mLinkListeners.get(accId);
        if (linkListener != null) {
            return linkListener.onMessageReceived(accId, buffer);
        }
        // Ownership of the buffer stays here on every branch that does not pass params to an
        // acknowledger or transmitter.
        SAFrameUtils.ProtocolParams params = SAProtocolFrameUtils.parseProtocolFrame(buffer);
        if (params == null) {
            buffer.recycle();
            return 0;
        }
        SASessionDetailRecord record = mSessionDetails.get(accId, params._sessionId);
        if (record == null) {
            // Lite sessions (1024 and up) travel as their low 10 bits.
            record = mSessionDetails.get(accId, params._sessionId | SATransportUtils.ACK_SESSION_ID);
        }
        if (record != null && record.mTransmitter instanceof SALiteRetransmitter) {
            // A lite header that does not parse drops the frame.
            if (!SAProtocolFrameUtils.parseLiteFrame(params)) {
                buffer.recycle();
            } else if (params._frameType == SALiteProtocolConstants.SAP_LITE_PROTOCOL_DATA_FRAME) {
                record.mAcknowledger.processDataFrame(params);
            } else if (params._message.getMessageType() == SALiteProtocolConstants.SAP_LITE_CONTROL_ACK
                    || params._controlLiteInfo.getInitiator() == SALiteProtocolConstants.ABORT_INITIATOR_RECEIVER) {
                // Receiver aborts and ACKs concern what this side sent, so the retransmitter
                // handles them.
                record.mTransmitter.processControlFrame(params);
            } else {
                // What is left is a sender's abort, which resets the acknowledger's receiving
                // state; the frame itself is not kept.
                record.mAcknowledger.processControlFrame();
                buffer.recycle();
            }
        } else if (record != null && params._frameType == 0) {
            record.mAcknowledger.processDataFrame(params);
        } else if (record == null && params._sessionId == 0) {
            // A sender's abort comes on the ack session, which names no session: every lite
            // session of the accessory drops what it was receiving.
            for (SASessionDetailRecord liteRecord : mSessionDetails.getAll(accId).values()) {
                if (liteRecord.mTransmitter instanceof SALiteRetransmitter) {
                    liteRecord.mAcknowledger.processControlFrame();
                }
            }
            buffer.recycle();
        } else {
            SALog.w(TAG, "Frame for unknown session " + params._sessionId + " dropped, accId: " + accId);
            buffer.recycle();
        }
        return 0;
    }

    /**
     * Link events from SAConnectivityManager: an open link completes a pending connect; any other
     * state ends the accessory's sessions.
     */
    public void onConnectionStateChanged(long accId, byte status, int error) {
        SALog.d(TAG, "onConnectionStateChanged accId: " + accId + " status: " + status + " error: " + error);
        IConnectionEventListener linkListener = mLinkListeners.get(accId);
        // The link listener is told first, but cleanup still runs for a closed or failed link.
        if (linkListener != null) {
            linkListener.onConnectionStateChanged(accId, status, error);
        }
        if (status != SAConnection.CONNECTION_STATUS_OPEN || error != SAConnection.CONNECTION_ERROR_NONE) {
            // While a connect is pending, notify is false because openConnection reports that
            // failure through its return value.
            cleanupAccessory(accId, error, mPendingConnects.get(accId) == null);
        }
        // Counted down after cleanup, so the waiting openConnection wakes to the state the event
        // left. This also happens for a successful open.
        CountDownLatch connected = mPendingConnects.get(accId);
        if (connected != null) {
            connected.countDown();
        }
    }

    /**
     * From the dispatcher: a message that could not be sent (error set) ends the link.
     */
    @Override
    public void onConnectionStateChanged(long accId, int state, int reason) {
        // closeConnection reports the disconnect to every listener, unlike a failed open.
        if (reason != SAConnection.CONNECTION_ERROR_NONE) {
            SALog.w(TAG, "Send failure on accId: " + accId + ", closing the link");
            closeConnection(accId);
        }
    }

    @Override
    public void onMessageDispatched(long accId, long sessionId, SAMessageItem item, int result) {
        sendMessageConfirm(accId, sessionId, item, result);
    }

    /**
     * A frame left on the link. Control frames (item session -1) are only recycled; data frames go
     * back to their session's transmitter.
     */
    public void sendMessageConfirm(long accId, long sessionId, SAMessageItem item, int status) {
        // A link listener gets every confirmation and frees the item itself.
        IConnectionEventListener linkListener = mLinkListeners.get(accId);
        if (linkListener != null) {
            linkListener.onMessageDispatched(accId, sessionId, item, status);
            return;
        }
        // Control frames use session -1, so their payload, like one whose session is gone, is only
        // recycled.
        SASessionDetailRecord record = (item.getSessionId() < 0) ? null : mSessionDetails.get(accId, item.getSessionId());
        if (record == null) {
            item.getMessage().getPayload().recycle();
            return;
        }
        // Reset to IDLE before the transmitter sees it, so it may be queued again.
        item.setStatus(SAMessageItem.IDLE);
        record.mTransmitter.messageDispatched(accId, item);
    }

    private void cleanupAccessory(long accId, int error, boolean notify) {
        SAFrameworkAccessory accessory = mAccessories.remove(accId);
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (dispatcher != null) {
            // Paused first so no dequeue task sends from a queue that release is about to recycle.
            dispatcher.pause();
            dispatcher.removeWriteTimeout();
        }
        for (SASessionDetailRecord record : mSessionDetails.removeAll(accId).values()) {
            release(accId, record);
        }
        // Removed only after the loop, because release looks the dispatcher up to drop each queue
        // and its session count.
        mDispatchers.remove(accId);
        mLinkListeners.remove(accId);
        SALiteWindowHandler.getInstance().removeWindow(accId);
        IAccessoryEventListener eventListener = mEventListeners.remove(accId);
        // A null accessory means an earlier cleanup already ran or it was never registered, so
        // each accessory's disconnect is reported at most once.
        if (accessory == null || !notify) {
            return;
        }
        SAAccessoryEventItem event = new SAAccessoryEventItem(accId, SAAccessoryEventItem.ACCESSORY_DISCONNECTED, error);
        // The three transport listeners and the event listener all get the same event; unset ones
        // are skipped.
        for (ITransportListener listener : new ITransportListener[] {mSessionListener, mMexListener, mCapexListener}) {
            if (listener != null) {
                listener.onConnectionStateChanged(event);
            }
        }
        if (eventListener != null) {
            eventListener.onAccessoryEvent(event);
        }
    }

    /**
     * Clears the write timeout, resumes and posts a dequeue task, so queued frames move again
     * after a delivery, failure or queue change.
     */
    private void resumeDispatcher(long accId) {
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (dispatcher != null) {
            dispatcher.removeWriteTimeout();
            dispatcher.resume();
            dispatcher.postDequeTask();
        }
    }

    @Override
    public void messageDeliveryStatus(long accId, long sessionId, SAMessageItem msgItem, int ret) {
        SASessionDetailRecord record = mSessionDetails.get(accId, sessionId);
        if (record != null && record.mListener != null) {
            record.mListener.onMessageDelivered(accId, sessionId, msgItem, ret);
        }
        resumeDispatcher(accId);
    }

    @Override
    public int sendMessage(long accId, long sessionId, SAMessageItem msgItem) {
        // Writes straight to the connection, outside the dispatcher and the credits.
        SAConnection connection = mConnectivityManager.getConnection(accId);
        if (connection == null) {
            return SAConnection.SEND_ERROR_FAIL;
        }
        return connection.write(msgItem, sessionId);
    }

    @Override
    public void sendAbort(long accId, long sessionId, SAFrameUtils.ProtocolParams params) {
        // An abort is composed and written the same way as a lite ACK.
        sendLiteAck(accId, sessionId, params);
    }

    @Override
    public void sendLiteAck(long accId, long sessionId, SAFrameUtils.ProtocolParams params) {
        writeControlFrame(accId, SAProtocolFrameUtils.composeLiteControlFrame(accId, sessionId, params));
    }

    /**
     * A classic control frame: per entry its type, the number of holes and two sequence numbers
     * per hole.
     */
    @Override
    public void sendAck(long accId, long sessionId, byte fragmentation, List<SAFrameUtils.ControlInfo> controls) {
        // For example, entries with 4 and 2 sequence numbers need (2 + 8) + (2 + 4) = 16 bytes.
        int length = 0;
        for (SAFrameUtils.ControlInfo control : controls) {
            length += 2 + 2 * control._seqNums.size();
        }
        SAMessage message = SAMessage.createToSendDataPacket(accId, sessionId, length);
        // If no payload can be allocated, the ACK is not sent.
        if (message == null) {
            return;
        }
        int index = 0;
        for (SAFrameUtils.ControlInfo control : controls) {
            message.setPayloadData(index++, control._controlType);
            message.setPayloadData(index++, (byte) (control._seqNums.size() / 2));
            for (long seqNum : control._seqNums) {
                // Each sequence number is written big-endian in two bytes, so only its low 16 bits
                // travel: 0x1234 becomes 0x12, 0x34.
                message.setPayloadData(index++, (byte) (seqNum >> 8));
                message.setPayloadData(index++, (byte) seqNum);
            }
        }
        // Type 1 marks a control frame here, where prepareFragments uses 0 for data.
        SAProtocolFrameUtils.composeProtocolHeader(message, 1, fragmentation);
        writeControlFrame(accId, message);
    }

    private void writeControlFrame(long accId, SAMessage message) {
        // Session -1 makes sendMessageConfirm only recycle the payload once the frame is
        // dispatched.
        SAMessageItem item = new SAMessageItem(accId, -1);
        item.setMessage(message);
        SAConnection connection = mConnectivityManager.getConnection(accId);
        // With no connection or a failed write, the payload is recycled here instead.
        if (connection == null || connection.write(item, -1) != SAConnection.SEND_ERROR_NONE) {
            message.getPayload().recycle();
        }
    }

    @Override
    public void parkAllDataQueue(long accId) {
        // Only pauses; moveParkedQueue or another resumeDispatcher call lets it run again.
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (dispatcher != null) {
            dispatcher.pause();
        }
    }

    @Override
    public void moveAllParkedQueue(long accId, long sessionId, List<SAMessageItem> msgItemPrioHigh,
            List<SAMessageItem> msgItemPrioNormal) {
        moveParkedQueue(accId, sessionId, msgItemPrioHigh, msgItemPrioNormal);
    }

    /**
     * Puts the given messages back at the head of the session's queue and lets the dispatcher run.
     */
    @Override
    public void moveParkedQueue(long accId, long sessionId, List<SAMessageItem> msgItemPrioHigh,
            List<SAMessageItem> msgItemPrioNormal) {
        SASessionDetailRecord record = mSessionDetails.get(accId, sessionId);
        SADispatchController dispatcher = mDispatchers.get(accId);
        if (record != null && dispatcher != null) {
            // Normal items go in first and high ones after, each list walked from its end with
            // addAtBeginning. High [h1, h2] and normal [n1, n2] end up as h1, h2, n1, n2 ahead of
            // what was queued.
            for (List<SAMessageItem> items : new List[] {msgItemPrioNormal, msgItemPrioHigh}) {
                for (int i = (items == null) ? -1 : items.size() - 1; i >= 0; i--) {
                    record.mSessionSendQueue.addAtBeginning(items.get(i));
                }
            }
            dispatcher.addSessionQueue(record.mSessionSendQueue);
        }
        // Resumes even when the session is gone, so other sessions are not left paused.
        resumeDispatcher(accId);
    }

    @Override
    public void updateQueueStatus(long accId, long sessionId, boolean isFull, boolean isEmpty) {
        // The flags are not used; any status change just lets the dispatcher run.
        resumeDispatcher(accId);
    }

    @Override
    public void handleTransmitFailure(long accId, long sessionId) {
        SASessionDetailRecord record = mSessionDetails.get(accId, sessionId);
        if (record != null && record.mListener != null) {
            // The session's listener hears of the loss before the dispatcher resumes.
            record.mListener.onMessageLost(accId, sessionId);
        }
        resumeDispatcher(accId);
    }

    /**
     * An accepted link gets an id of its own unless it has one and goes to the registered server
     * callback, which opens it; with no callback it is opened here.
     */
    @Override
    public void onConnectionAccepted(String serviceId, SAFrameworkAccessory accessory) {
        if (accessory.getId() <= 0) {
            long accId;
            do {
                // nextInt(Integer.MAX_VALUE) + 1 gives ids from 1 to Integer.MAX_VALUE. Retries
                // avoid only ids of accessories open here.
                accId = 1 + mRandom.nextInt(Integer.MAX_VALUE);
            } while (mAccessories.containsKey(accId));
            accessory.setId(accId);
        }
        SALog.d(TAG, "Connection accepted on " + serviceId + ", accId: " + accessory.getId());
        // The server callback then decides whether and when to call openConnection.
        if (mServerListener != null) {
            mServerListener.onConnectionAccepted(serviceId, accessory);
        } else {
            openConnection(accessory);
        }
    }

    @Override
    public void onConnectionRequested(SAFrameworkAccessory accessory) {
        // Without a server callback, a request is dropped.
        if (mServerListener != null) {
            mServerListener.onConnectionRequested(accessory);
        }
    }

    @Override
    public void onError(int errorCode, SAFrameworkAccessory accessory) {
        // Errors are logged even when no server callback exists to forward them to.
        SALog.e(TAG, "Server error: " + errorCode);
        if (mServerListener != null) {
            mServerListener.onError(errorCode, accessory);
        }
    }
}
