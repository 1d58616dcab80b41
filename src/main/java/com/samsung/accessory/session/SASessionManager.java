/*
 * Runs the session layer above the transport for each connected accessory. A reserved default
 * session per accessory carries the protocol frames that create, close and authenticate service
 * connections, and each service connection gets one channel session per channel. An initiator
 * allocates sessions, then posts a request runnable on a shared timeout thread and waits for a
 * creation response. An acceptor builds sessions from the peer's request, arms a ten-second reject
 * timer and waits for acceptConnection. Static maps keyed by accessory id or connection UID, each
 * behind its own lock, hold default sessions, channel-to-session maps, listeners and pending
 * timers; a UID present in sConnectionTimeoutCbMap is what makes a response count as in time.
 * createDefaultSession or reconfigureConnection must run first, because protocol frames are sent
 * and received on the default session.
 */
package com.samsung.accessory.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.profiles.servicediscovery.ICapabilityManager;
import com.samsung.accessory.protocol.SAProtocolMessageConstants;
import com.samsung.accessory.protocol.SAProtocolMessageParams;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.transport.ITransportListener;
import com.samsung.accessory.utils.SAAuthFrameUtils;
import com.samsung.accessory.utils.SAFrameworkServiceConstants;
import com.samsung.accessory.utils.SAServiceFrameUtils;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.core.IAccessoryEventListener;
import com.samsung.discovery.core.SAAccessoryEventItem;
import com.samsung.discovery.core.SAAccessoryManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached through getInstance as one shared instance. Nearly all state is static and shared across
 * threads; the instance field mListener is read by the transport listener through that same
 * instance.
 */
public class SASessionManager {
    /**
     * Status bytes carried in a creation response. acceptConnection passes one through, and the
     * initiator side treats 0 as acceptance and any other value as a rejection.
     */
    public static final int STATUS_CODE_SERVICE_CONNECTION_REQUEST_ACCEPTED = 0;

    public static final int STATUS_CODE_SERVICE_CONNECTION_REQUEST_REJECTED = 1;

    public static final int STATUS_CODE_SERVICE_CONNECTION_REQUEST_FAIL_LOW_RESOURCES = 2;

    /**
     * Sent by the acceptor when a peer-chosen session id cannot be taken; the initiator then
     * re-creates the connection with fresh sessions, within SESSION_ID_COLLISION_RETRY_LIMIT.
     */
    public static final int STATUS_CODE_SERVICE_CONNECTION_REQUEST_FAIL_SESSION_ID_COLLISION = 3;

    /**
     * Sent by the acceptor's reject timer when no answer came through acceptConnection within ten
     * seconds.
     */
    public static final int STATUS_CODE_SERVICE_CONNECTION_REQUEST_TIMED_OUT = 4;

    /**
     * Errors are a layer base plus a cause, stored in sLastError or passed to listeners. For
     * example, a default session requested for an accessory that is not connected gives 4352 + 24
     * = 4376, and a create request that times out gives 4608 + 19 = 4627.
     */
    public static final int SA_NO_ERROR_SESSION_LAYER = 0;

    public static final int SA_ERROR_SESSION_LAYER_CREATE_DEFAULT_SESSION = 4352;

    public static final int SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION = 4608;

    public static final int SA_ERROR_SESSION_LAYER_CLOSE_SERVICE_CONNECTION = 4864;

    public static final int SA_ERROR_SESSION_LAYER_ACCEPT_SERVICE_CONNECTION = 5376;

    public static final int SA_ERROR_SESSION_LAYER_REJECT_SERVICE_CONNECTION = 5632;

    public static final int SA_ERROR_SESSION_LAYER_CLEAR_SESSIONS = 5120;

    /**
     * Causes stay below 256 and every layer base is a multiple of 256, so the high part names the
     * operation and the low byte the reason: clearSessionsForConnection(-1) leaves 5120 + 17 =
     * 5137.
     */
    public static final int SA_ERROR_SESSION_LAYER_INVALID_PARAMS = 17;

    public static final int SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_POST = 18;

    public static final int SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_TIMED_OUT = 19;

    public static final int SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_REJECTED = 20;

    public static final int SA_ERROR_SESSION_LAYER_CLOSE_SERVICE_CONNECTION_REQUEST_POST = 21;

    public static final int SA_ERROR_SESSION_LAYER_ACCEPT_SERVICE_CONNECTION_POST = 22;

    public static final int SA_ERROR_SESSION_LAYER_REJECT_SERVICE_CONNECTION_POST = 23;

    public static final int SA_ERROR_SESSION_LAYER_ACCESSORY_IN_INVALID_STATE = 24;

    /**
     * Receives accessory events: service requests from handleDefaultSessionMessage and every state
     * change the transport listener forwards. Set by addListener, or by createDefaultSession when
     * it makes a new session; while it is null those events go nowhere.
     */
    private IAccessoryEventListener mListener = null;

    /**
     * Created once, under the class lock, in getInstance.
     */
    private static SASessionManager sSessionManager = null;

    /**
     * Session id of the reserved per-accessory session. Frames on it are protocol messages for
     * handleDefaultSessionMessage, and lookups use the default-session map for this id and the
     * per-connection maps for any other id.
     */
    public static final long DEFAULT_SESSION_ID = 1023L;

    /**
     * Limit on the one-second passes of an initiator's request runnable; isMaxAttemptsExhausted
     * and the log text use it.
     */
    public static final int MAX_RETRIES_SERVICE_CONNECTION_MESSAGES = 10;

    /**
     * Delay of the acceptor's reject timer in handleDefaultSessionMessage.
     */
    private static final long ACCEPT_CONNECTION_TIMEOUT_INTERVAL_MILLIS = 10 * 1000L;

    private static final long SERVICE_CONNECTION_TIMEOUT_INTERVAL_MILLIS = 1 * 1000L;

    public static final int ONSUCCESS = 100;

    public static final int ONFAILURE = 101;

    public static final int ONQUERYCOMPLETE = 102;

    public static final int ONERROR = 203;

    public static final int ONDISCONNECT = 300;

    /**
     * Delay between passes of the initiator's request runnable; also printed in its retry log.
     */
    private static final long ONE_SECOND = 1000L;

    /**
     * Accessory id to that accessory's default session, read and written under
     * sDefaultSessionMapLock; at most one entry per accessory, taken out by closeDefaultSession.
     */
    private static Map<Long, SASession> sDefaultSessionMap = new HashMap<Long, SASession>();

    private static final Map<Long, Integer> sCapexStatusMap = new HashMap<Long, Integer>();

    /**
     * Accessory id to the connection UIDs opened on it, guarded by sConnListenerLock. getSession
     * walks these UIDs to find a channel session, and cleanUpDanglingSessions recycles every UID
     * listed when the accessory disconnects.
     */
    private static Map<Long, List<Long>> sAccessoryComponentsMap = new HashMap<Long, List<Long>>();

    /**
     * Connection UID to the listener told of success, failure and disconnection; guarded by
     * sConnListenerLock, and several of those callbacks run while that lock is held.
     */
    private static Map<Long, IServiceConnectionListener> sConnectionListenerMap = new HashMap<Long, IServiceConnectionListener>();

    /**
     * Connection UID to its pending timer runnable, guarded by synchronizing on the map itself. An
     * entry exists while an initiator waits for a creation response or an acceptor waits for the
     * local answer, and hasConnectionTimeout turns that presence into the in-time test.
     */
    private static Map<Long, ServiceConnectionMessageRunnable> sConnectionTimeoutCbMap = new HashMap<Long, ServiceConnectionMessageRunnable>();

    /**
     * Connection UID to a map of channel id to session, guarded by sChannelMapLock. Filled before
     * the peer confirms the connection and emptied by recycleSessions, clearSessionsForConnection
     * or a rejection.
     */
    private static Map<Long, Map<Long, SASession>> sChannelToSessionMap = new HashMap<Long, Map<Long, SASession>>();

    /**
     * State shared between a timer pass and the handlers that complete or cancel it. _requestCode
     * is 1 for the initiator's request runnable and 2 for the acceptor's reject timer, and the
     * response handlers mark only code 1. Being an inner class, each anonymous subclass reaches
     * the manager through SASessionManager.this.
     */
    public abstract class ServiceConnectionMessageRunnable implements Runnable {
        int _requestCode;
        SAMessage _msg;
        ServiceConnectionMessageStatus _status;
        String _profileId;
        long _accessoryId;
        long _connectionId;
        long _initiatorId;
        String _acceptorId;
        boolean _isExpired;
        /**
         * _isEnqueued becomes true on the first pass whose send on the default session succeeds;
         * from then on passes send nothing.
         */
        boolean _isEnqueued;
        /**
         * _attempts counts runnable passes toward MAX_RETRIES_SERVICE_CONNECTION_MESSAGES, while
         * _connectionAttempt counts whole re-creations after a session id collision.
         */
        int _attempts;
        int _connectionAttempt;
        List<SAFrameworkServiceChannelDescription> _channelDescriptions;
    }

    /**
     * Progress of a request runnable: UNKNOWN when armed, PENDING then INITIATED during a pass,
     * COMPLETED or REJECTED when a response handler stops it, TIMEDOUT once its attempts run out.
     */
    enum ServiceConnectionMessageStatus {
        SERVICE_CONNECTION_MESSAGE_STATUS_UNKNOWN,
        SERVICE_CONNECTION_MESSAGE_STATUS_PENDING,
        SERVICE_CONNECTION_MESSAGE_STATUS_INITIATED,
        SERVICE_CONNECTION_MESSAGE_STATUS_COMPLETED,
        SERVICE_CONNECTION_MESSAGE_STATUS_REJECTED,
        SERVICE_CONNECTION_MESSAGE_STATUS_TIMEDOUT,
        SERVICE_CONNECTION_MESSAGE_STATUS_INVALID
    }

    /**
     * Every retry and reject timer runs on the one thread started below, so two timer passes never
     * overlap each other.
     */
    private static Handler sTimeoutHandler = null;
    static {
        HandlerThread ht = new HandlerThread("SessionTimeoutErrorHandler");
        ht.start();
        Looper l = ht.getLooper();
        // The handler is made only when the thread supplies a looper; otherwise sTimeoutHandler
        // stays null.
        if (l != null) {
            sTimeoutHandler = new Handler(l);
        }

        // The lock objects are declared near the end of the class without initializers, so these
        // assignments stand; an initializer added to those declarations would run after this block
        // and replace them.
        sChannelMapLock = new Object();
        sConnListenerLock = new Object();
        sConnTimeoutLock = new Object();
        sDefaultSessionMapLock = new Object();
    }

    /**
     * Outcome of the last operation, shared by every caller and thread. Each public operation
     * resets it to 0 and stores base plus cause on failure, so read it right after the call it
     * belongs to.
     */
    private static int sLastError = 0;

    /**
     * Creates the instance on the first call and registers one transport listener object for both
     * the transport-layer and the session callbacks; later calls return the same instance and
     * register nothing.
     */
    public static synchronized SASessionManager getInstance() {
        if (null == sSessionManager) {
            sSessionManager = new SASessionManager();
            SATransportManager.SATransportListener transportListener = new SATransportListenerImpl();
            SATransportManager.getInstance().registerForTlCallback(transportListener);
            SATransportManager.getInstance().registerSessionCallback((ITransportListener) transportListener);
        }
        return sSessionManager;
    }

    public int getLastError() {
        return sLastError;
    }

    /**
     * Opens the reserved session for a connected accessory and returns true, or returns false with
     * 4376 in sLastError when the accessory is null or not connected. A repeat call for the same
     * accessory returns true and keeps the existing session and listener.
     */
    public boolean createDefaultSession(SAAccessory accessory,
            IAccessoryEventListener listener) {
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        if ((accessory == null) ||
                (accessory.getState() != SAAccessory.SAAccessoryState.ACC_STATE_CONNECTED)) {
            sLastError = SA_ERROR_SESSION_LAYER_CREATE_DEFAULT_SESSION
                    + SA_ERROR_SESSION_LAYER_ACCESSORY_IN_INVALID_STATE;
            return false;
        }
        SASession ds = getDefaultSession(accessory.getId());
        if (ds == null) {
            synchronized (sDefaultSessionMapLock) {
                ds = SASession.obtain();
                // The same fixed id serves every accessory; default sessions are told apart by the
                // accessory key in sDefaultSessionMap.
                ds.setId(DEFAULT_SESSION_ID);
                SALogger.print(TAG, 1, SALogger.LogType.VERBOSE, "Reserved session created ...");
                ds.init();
                // Restricted unordered, high priority, low data rate: the same settings
                // reconfigureConnection applies.
                configureSession(accessory.getId(), ds.getId(),
                        SATransportManager.SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER,
                        SATransportManager.SessionPriority.SESSION_TRAFFIC_PRIORITY_HIGH,
                        SATransportManager.SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW);
                // Marked open at creation, whereas channel sessions are only marked open once a
                // connection is accepted, in initialiseSessions or updateSessions.
                ds._opened = true;
                // Routes every frame received on this session into handleDefaultSessionMessage.
                ds.addListener(getISessionEventListener());
                // The listener is only taken when a new session is made.
                mListener = listener;
                sDefaultSessionMap.put(accessory.getId(), ds);
            }
        }
        return true;
    }

    /**
     * Null when no default session exists, for example before createDefaultSession or after
     * closeDefaultSession.
     */
    public SASession getDefaultSession(long accId) {
        synchronized (sDefaultSessionMapLock) {
            return sDefaultSessionMap.get(Long.valueOf(accId));
        }
    }

    /**
     * Removes and recycles the accessory's default session, doing nothing when there is none; the
     * removal happens under the map lock and the recycling after it.
     */
    public synchronized void closeDefaultSession(long accId) {
        SALogger.print(TAG, 1, SALogger.LogType.WARN, "Closing the reserved session");
        SASession ds;
        synchronized (sDefaultSessionMapLock) {
            ds = sDefaultSessionMap.remove(Long.valueOf(accId));
        }
        if (ds != null) {
            ds.recycle();
        }
    }

    /**
     * Initiator side. Allocates one session per channel, posts the request runnable and, if the
     * post succeeded, records the session map, the listener and the UID under the accessory. The
     * return value says whether the runnable was posted, not whether the peer accepted; the
     * outcome reaches connectionListener later. On failure sLastError holds the create-post error
     * and the new sessions are released.
     */
    public boolean createServiceConnection(long accId, String profileId, long peerId,
            String acceptorId, long uid, List<SAFrameworkServiceChannelDescription> channelDescriptions,
            IServiceConnectionListener connectionListener, int attempt) {
        boolean result = false;
        SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                "Attempt to create service connection by initiator ID: "
                        + Long.toString(peerId));
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        // Sessions are allocated before the request is composed because the request carries their
        // ids.
        Map<Long, SASession> sessionMap = allocateSessionsForChannels(channelDescriptions, accId);
        result = sendServiceConnectionCreationRequest(accId, profileId, peerId, acceptorId, uid,
                channelDescriptions, sessionMap, attempt);
        if (result) {
            synchronized (sChannelMapLock) {
                sChannelToSessionMap.put(uid, sessionMap);
            }
            synchronized (sConnListenerLock) {
                sConnectionListenerMap.put(uid, connectionListener);

                // Listing the UID under the accessory is what lets getSession and
                // cleanUpDanglingSessions find these sessions.
                if (sAccessoryComponentsMap.get(accId) == null) {
                    sAccessoryComponentsMap.put(accId, new ArrayList<Long>());
                }
                sAccessoryComponentsMap.get(accId).add(uid);
            }
        } else {
            sLastError = SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                    + SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_POST;

            // Each session is recycled and dropped from the transport queue, since no map keeps
            // this one.
            Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
            SASession session = null;
            while (it.hasNext()) {
                Map.Entry<Long, SASession> entry = it.next();
                session = entry.getValue();
                session.recycle();
                removeSessionFromQueue(accId, session.getId());
            }
            result = false;
        }
        return result;
    }

    /**
     * Acceptor side, called with the local answer to a creation request. While the reject timer is
     * still pending it sends an accept (status 0) or a rejection carrying status. It returns the
     * channel-to-session map only for an in-time accept; a rejection or a late answer returns an
     * empty map, and a late answer sends nothing.
     */
    public Map<Long, SASession> acceptConnection(long accId, String profileId, String initiatorId,
            String acceptorId, IServiceConnectionListener connectionListener, int status) {
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        long uid = SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId);
        Map<Long, SASession> sessionMap = new HashMap<Long, SASession>();

        // True means the reject timer was still registered for this UID, so the answer is in time.
        // The timer is removed in the same step so it cannot send a second, timed-out
        // rejection for the same UID.
        ServiceConnectionMessageRunnable r;
        synchronized (sConnectionTimeoutCbMap) {
            r = sConnectionTimeoutCbMap.remove(Long.valueOf(uid));
        }
        boolean inTime = (r != null);
        if (inTime) {
            sLastError = SA_NO_ERROR_SESSION_LAYER;
            sTimeoutHandler.removeCallbacks(r);
            synchronized (sConnListenerLock) {
                sConnectionListenerMap.put(uid, connectionListener);
            }
            if (status == SASessionManager.STATUS_CODE_SERVICE_CONNECTION_REQUEST_ACCEPTED) {
                SALogger.print(TAG, 2, SALogger.LogType.DEBUG,
                        "Service connection response received within timer expiry. Accepting the service connection ...");



                sessionMap = processAcceptServiceConnection(accId, profileId, initiatorId,
                        acceptorId);
            } else {
                processRejectServiceConnection(accId, profileId, initiatorId, acceptorId, status);
            }
        } else {
            SALogger.print(TAG, 2, SALogger.LogType.WARN,
                    "Service connection response timeout has expired! Rejecting the service connection ...");

        }
        return sessionMap;
    }

    /**
     * Sends a termination request on the default session and returns whether it was queued. The
     * peer's termination response, handled in handleDefaultSessionMessage, removes the UID and
     * calls onDisconnect; no local session is released here.
     */
    public boolean closeServiceConnection(long accId, String profileId, long peerId,
            String acceptorId) {
        boolean result = false;
        SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                "Attempt to close service connection by initiator ID: "
                        + Long.toString(peerId));
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        SAProtocolMessageParams request = new SAProtocolMessageParams();
        request._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST;
        request._profileId = profileId.getBytes(Charset.forName("UTF-8"));
        // acceptorId goes in the initiator field and peerId in the acceptor field. acceptorId must
        // parse as an int or NumberFormatException is thrown, and peerId is cut to 32 bits.
        request._initiatorId = Integer.parseInt(acceptorId);
        request._acceptorId = (int) peerId;
        SAMessage msg = SAServiceFrameUtils.obtainCloseServiceConnectionMessage(request, accId);
        result = sendServiceConnectionMessage(accId, msg);
        // On failure the value is 4864 + 21 = 4885.
        sLastError = (result) ? SA_NO_ERROR_SESSION_LAYER
                : SA_ERROR_SESSION_LAYER_CLOSE_SERVICE_CONNECTION
                        + SA_ERROR_SESSION_LAYER_CLOSE_SERVICE_CONNECTION_REQUEST_POST;
        return result;
    }

    /**
     * Removes the connection's session map and recycles each session, returning true only when a
     * map was present. Unlike recycleSessions it leaves the transport queues as they are; -1 is
     * refused with 5137.
     */
    public boolean clearSessionsForConnection(long uid) {
        boolean result = false;
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        if (uid == -1L) {
            sLastError = SA_ERROR_SESSION_LAYER_CLEAR_SESSIONS + SA_ERROR_SESSION_LAYER_INVALID_PARAMS;
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid connection ID! Returning ...");

            result = false;
        } else {
            SALogger.print(TAG, 2, SALogger.LogType.WARN, "Any open session(s) will be recycled ...");

            synchronized (sChannelMapLock) {
                Map<Long, SASession> sm = sChannelToSessionMap.remove(Long.valueOf(uid));
                if (sm == null) {
                    SALogger.print(TAG, 2, SALogger.LogType.WARN, "Session map is null ...");
                } else {
                    Iterator<Map.Entry<Long, SASession>> it = sm.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, SASession> entry = it.next();
                        SASession session = entry.getValue();
                        session.recycle();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Cancels every pending timer of one accessory, initiator retries and acceptor reject timers
     * alike, without sending anything to the peer or telling listeners. The map is scanned first,
     * matching UIDs are removed in a second locked pass, and callbacks come off the handler after
     * the lock is released.
     */
    public void removePendingRequests(long accessoryId) {
        List<Long> connectionIds = new ArrayList<Long>();
        List<ServiceConnectionMessageRunnable> rList = new ArrayList<ServiceConnectionMessageRunnable>();
        synchronized (sConnectionTimeoutCbMap) {
            Iterator<Map.Entry<Long, ServiceConnectionMessageRunnable>> it = sConnectionTimeoutCbMap
                    .entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, ServiceConnectionMessageRunnable> entry = it
                        .next();
                ServiceConnectionMessageRunnable r = entry.getValue();
                // _connectionId holds the same UID the runnable was stored under, so it serves as
                // the removal key.
                if (r._accessoryId == accessoryId) {
                    connectionIds.add(Long.valueOf(r._connectionId));
                }
            }
        }
        if (connectionIds != null) {
            synchronized (sConnectionTimeoutCbMap) {
                Iterator<Long> it = connectionIds.iterator();
                while (it.hasNext()) {
                    Long uid = it.next();
                    // Checked again because the lock was released between the passes and a
                    // response handler may have taken the entry meanwhile.
                    if (sConnectionTimeoutCbMap.containsKey(uid)) {
                        SALogger.print(TAG, 2, SALogger.LogType.WARN,
                                "Clear any pending negotiation requests for connnection ID: " + uid
                                        + " for accessory ID: " + accessoryId);

                        rList.add(sConnectionTimeoutCbMap.remove(uid));
                    }
                }
            }
        }
        Iterator<ServiceConnectionMessageRunnable> i = rList.iterator();
        while (i.hasNext()) {
            ServiceConnectionMessageRunnable r = i.next();
            if (r != null) {
                sTimeoutHandler.removeCallbacks(r);
            }
        }
    }

    /**
     * True while a timer is registered for the UID; the response handlers use this to judge
     * whether a response is in time.
     */
    protected boolean hasConnectionTimeout(long uid) {
        synchronized (sConnectionTimeoutCbMap) {
            return sConnectionTimeoutCbMap.containsKey(Long.valueOf(uid));
        }
    }

    /**
     * Finds a channel session by id across the accessory's connections, or returns null. The UID
     * list is copied under sConnListenerLock so each connection map can then be searched under
     * sChannelMapLock without holding both locks. The default session is never found here;
     * findSession covers that id.
     */
    public SASession getSession(long accId, long sessionId) {
        List<Long> cList = null;

        synchronized (sConnListenerLock) {
            List<Long> tempList = sAccessoryComponentsMap.get(Long.valueOf(accId));
            if (tempList != null) {
                cList = new ArrayList<Long>(tempList);
            }
        }
        if (cList != null) {
            Iterator<Long> i = cList.iterator();
            while (i.hasNext()) {
                long uid = i.next();
                synchronized (sChannelMapLock) {
                    Map<Long, SASession> m = sChannelToSessionMap.get(Long.valueOf(uid));
                    if (m != null) {
                        Iterator<Map.Entry<Long, SASession>> it = m.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Long, SASession> entry = it
                                    .next();
                            SASession session = entry.getValue();
                            long sid = session.getId();
                            if (sessionId == sid) {
                                return session;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hands the session's QoS settings straight to the transport; used for default and channel
     * sessions alike.
     */
    public void configureSession(long accId, long sessionId,
            SATransportManager.SessionQoSType connQos,
            SATransportManager.SessionPriority qosPriority,
            SATransportManager.SessionDataRate datarate) {
        SATransportManager.getInstance()
                .configureSession(accId, sessionId, connQos, qosPriority, datarate);
    }

    public void removeSessionFromQueue(long accId, long sessionId) {
        SATransportManager.getInstance().removeSessionFromQueue(accId, sessionId);
    }

    /**
     * Sends on a channel session, where a return of 0 from sendMessage counts as success, and a
     * null session gives false. Protocol frames go through sendServiceConnectionMessage instead,
     * which passes true as the last argument where this passes false.
     */
    public boolean dispatchMessage(long accId, SASession session, SAMessage message) {
        boolean result = false;

        if (session != null) {
            result = session.sendMessage(accId, message, false) == 0;
        }
        return result;
    }

    public void addSessionEventListener(SASession session,
            ISessionEventListener listener) {
        if (session != null) {
            session.addListener(listener);
        }
    }

    /**
     * Every protocol frame (create, close, authenticate) is sent here on the accessory's default
     * session; false when that session does not exist or sendMessage returns non-zero.
     */
    protected boolean sendServiceConnectionMessage(long accId, SAMessage msg) {
        boolean result = false;
        SASession ds = getDefaultSession(accId);
        if (ds != null) {
            result = ds.sendMessage(accId, msg, true) == 0;
        }
        return result;
    }

    /**
     * Builds and sends a creation response with status 0 and the ids of the sessions stored for
     * the UID, after initialiseSessions has opened them and listed the UID under the accessory.
     * sLastError becomes 5376 + 22 = 5398 if the send fails, but the map is returned either way.
     */
    protected Map<Long, SASession> processAcceptServiceConnection(long accId, String profileId,
            String initiatorId, String acceptorId) {
        boolean result = false;
        long uid = SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId);
        SAProtocolMessageParams response = new SAProtocolMessageParams();
        response._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE;
        response._acceptorId = Integer.parseInt(acceptorId);
        response._initiatorId = Integer.parseInt(initiatorId);
        response._profileId = profileId.getBytes(Charset.forName("UTF-8"));
        SALogger.print(TAG, 1, SALogger.LogType.DEBUG, "Acceptor ID: " + acceptorId
                + " attempted to accept service connection from initiator ID: "
                + initiatorId);

        response._statusCode = (byte) STATUS_CODE_SERVICE_CONNECTION_REQUEST_ACCEPTED;
        List<Long> sIds = new ArrayList<Long>();
        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Reading sessions from the map ...");

        Map<Long, SASession> sessionMap = null;
        // With no stored sessions the accept still goes out with zero session ids, and an empty
        // map is returned.
        sessionMap = initialiseSessions(accId, uid);
        if (sessionMap == null) {
            sessionMap = new HashMap<Long, SASession>();
        } else {
            // Ids follow the map's iteration order, not channel order.
            Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, SASession> entry = it.next();
                SASession session = entry.getValue();
                sIds.add(Long.valueOf(session.getId()));
            }
        }
        response._sessionIds = sIds;
        response._nSessions = sIds.size();
        SAMessage msg = SAServiceFrameUtils.obtainServiceConnectionMessage(response, accId);

        result = sendServiceConnectionMessage(accId, msg);
        sLastError = (result ? SA_NO_ERROR_SESSION_LAYER
                : SA_ERROR_SESSION_LAYER_ACCEPT_SERVICE_CONNECTION
                        + SA_ERROR_SESSION_LAYER_ACCEPT_SERVICE_CONNECTION_POST);
        return sessionMap;
    }

    /**
     * Sends a creation response carrying the given status after recycling any sessions stored for
     * the UID; sLastError becomes 5632 + 23 = 5655 if the send fails. Used for local rejections,
     * session id collisions and the reject timer.
     */
    protected void processRejectServiceConnection(long accId, String profileId, String initiatorId,
            String acceptorId, int status) {
        boolean result = false;
        sLastError = SA_NO_ERROR_SESSION_LAYER;
        long uid = SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId);
        SAProtocolMessageParams response = new SAProtocolMessageParams();
        response._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE;
        // Ids are parsed as long and narrowed to int here, whereas processAcceptServiceConnection
        // parses them as int directly.
        response._acceptorId = (int) Long.parseLong(acceptorId);
        response._initiatorId = (int) Long.parseLong(initiatorId);
        response._profileId = profileId.getBytes(Charset.forName("UTF-8"));
        SALogger.print(TAG, 1, SALogger.LogType.WARN,
                "Acceptor attempted to reject service connection from initiator ID: "
                        + initiatorId);

        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Any open session(s) will be recycled ...");

        response._statusCode = (byte) status;
        // Sessions are released before the response is sent, so they are gone whether or not the
        // send succeeds.
        recycleSessions(accId, uid);
        SAMessage msg = SAServiceFrameUtils.obtainServiceConnectionMessage(response, accId);

        result = sendServiceConnectionMessage(accId, msg);
        sLastError = result ? SA_NO_ERROR_SESSION_LAYER
                : SA_ERROR_SESSION_LAYER_REJECT_SERVICE_CONNECTION
                        + SA_ERROR_SESSION_LAYER_REJECT_SERVICE_CONNECTION_POST;
    }

    /**
     * Dispatches one frame from a default session by its protocol message type: creation request
     * (acceptor side), creation response (initiator side), termination request and termination
     * response. Authentication frames are handed off first, and frames that carry another session
     * id or do not decode are dropped.
     */
    protected void handleDefaultSessionMessage(SAMessageItem item) {
        boolean result = true;
        if (item != null) {
            long accId = item.getAccessoryId();
            long sessionId = item.getSessionId();
            SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                    ">>> onAccessoryMessageReceived: accessory ID: " + Long.toString(accId)
                            + "; session ID: " + Long.toString(sessionId));

            if (sessionId == DEFAULT_SESSION_ID) {
                SAMessage m = item.getMessage();
                assert "DEBUG".equals("DEBUG") && (m != null);
                // Types 5 and 6 are the agent authentication request and response.
                if (m.getPayloadLength() > 0 && (m.getPayloadData(0) == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_REQUEST || m.getPayloadData(0) == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE)) {
                    handleAppAuthenticateMessage(accId, m);
                    return;
                }
                // getMessageParams decodes the payload; a null result ends handling without a log
                // line.
                SAProtocolMessageParams params = SAServiceFrameUtils.getMessageParams(m);
                if (params != null) {
                    if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST) {
                        SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                                "Received a request to create a new service connection ...");

                        String profileId = new String(params._profileId, Charset.forName("UTF-8"));
                        long initiatorId = params._initiatorId;
                        // acceptorId becomes the decimal string of the int field, the form
                        // getConnectionUid and the listener calls take.
                        String acceptorId = "" + params._acceptorId;
                        long uid = SAFrameworkUtils.getConnectionUid(accId,
                                String.valueOf(initiatorId), acceptorId);
                        Map<Long, SASession> sessionMap = new HashMap<Long, SASession>();
                        List<SAFrameworkServiceChannelDescription> channelDescriptionList = new ArrayList<SAFrameworkServiceChannelDescription>();
                        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE,
                                "Reading the service connection descriptor ...");

                        // Each of the _nSessions sessions needs a channel record and a session id,
                        // so shorter lists or a negative count drop the frame without a reply. A
                        // count of zero passes and yields an empty session map.
                        if ((params._nSessions < 0) || (params._channelInfoRecords == null)
                                || (params._sessionIds == null)
                                || (params._channelInfoRecords.size() < params._nSessions)
                                || (params._sessionIds.size() < params._nSessions)) {
                            SALogger.print(TAG, 1, SALogger.LogType.WARN,
                                    "Received a malformed service connection descriptor! Returning ...");
                            return;
                        }

                        for (int i = 0; i < params._nSessions; i++) {
                            long channelId = (params._channelInfoRecords.get(i))._channelId;
                            // The peer's id is narrowed through intValue, so ids beyond 32 bits
                            // wrap.
                            long chSessionId = (params._sessionIds.get(i)).intValue();
                            SASession session = SASession.obtain();
                            // The peer chose this id. setId returning false means it clashes with
                            // a local session, and the loop stops at the first clash with result
                            // false.
                            result = session.setId(chSessionId);
                            if (result == false) {
                                SALogger.print(TAG, 1, SALogger.LogType.WARN,
                                        "Session ID collision detected. Rejecting the service connection request!");

                                SALogger.print(TAG, "I will retry " +
                                        Integer.toString(SESSION_ID_COLLISION_RETRY_LIMIT) + " times ...");
                                // This session is not yet in sessionMap, so it is recycled here
                                // and the earlier ones by the cleanup below.
                                session.recycle();
                                break;
                            }
                            sessionMap.put(Long.valueOf(channelId), session);
                            int qosPriority = (params._channelInfoRecords.get(i))._qosParams._classType;
                            int qosDataRate = (params._channelInfoRecords.get(i))._qosParams._dataRate;
                            int qosType = (params._channelInfoRecords.get(i))._qosParams._type;
                            SALogger.print(TAG, 2, SALogger.LogType.VERBOSE,

                                    "(channel ID, session ID) ==> (" + channelId + ", "
                                            + chSessionId + ")");

                            SAFrameworkServiceChannelDescription channelDescription = new SAFrameworkServiceChannelDescription(
                                    (int) channelId, qosPriority, qosDataRate, qosType, qosPriority);
                            // Inserting at index i matches the list size, because every completed
                            // pass adds exactly one entry.
                            channelDescriptionList.add(i, channelDescription);
                            // Configured from the peer's QoS fields through the SAFrameworkUtils
                            // converters, the same path allocateSessionsForChannels uses.
                            configureSession(accId, chSessionId,
                                    SAFrameworkUtils.getQosType(qosType),
                                    SAFrameworkUtils.getPriority(qosPriority),
                                    SAFrameworkUtils.getDataRate(qosDataRate));
                        }
                        // Example: three channels whose second session id collides leave one
                        // session in sessionMap; that one is dequeued and recycled, then a
                        // response with status 3 goes back to the initiator.
                        if (result == false) {
                            Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<Long, SASession> entry = it
                                        .next();
                                SASession session = entry.getValue();

                                removeSessionFromQueue(accId, session.getId());
                                session.recycle();
                            }
                            sessionMap.clear();
                            channelDescriptionList.clear();
                            processRejectServiceConnection(accId, profileId,
                                    String.valueOf(initiatorId), acceptorId,
                                    SASessionManager.STATUS_CODE_SERVICE_CONNECTION_REQUEST_FAIL_SESSION_ID_COLLISION);

                        } else {
                            // Stored before the timer and the listener call, so acceptConnection
                            // and processAcceptServiceConnection can find the sessions.
                            synchronized (sChannelMapLock) {
                                sChannelToSessionMap.put(Long.valueOf(uid), sessionMap);
                            }
                            // Rejects the request if no response arrives before the timer fires
                            ServiceConnectionMessageRunnable r = new ServiceConnectionMessageRunnable() {
                                // Runs after ACCEPT_CONNECTION_TIMEOUT_INTERVAL_MILLIS unless
                                // acceptConnection or removePendingRequests took it off the
                                // handler. The identity check makes a stale timer do nothing when
                                // its entry is gone or belongs to a newer request for the same
                                // UID; otherwise the record is dropped and a status-4 rejection is
                                // sent, which also recycles the sessions.
                                public void run() {
                                    synchronized (SASessionManager.sConnectionTimeoutCbMap) {
                                        long uid = SAFrameworkUtils.getConnectionUid(this._accessoryId,
                                                String.valueOf(this._initiatorId),
                                                this._acceptorId);

                                        if (SASessionManager.sConnectionTimeoutCbMap.get(Long
                                                .valueOf(uid)) != this) {
                                            return;
                                        }
                                        SASessionManager.sConnectionTimeoutCbMap.remove(Long
                                                .valueOf(uid));
                                    }
                                    SASessionManager.this.removeConnectionRecord(uid);
                                    SASessionManager.this.processRejectServiceConnection(
                                            this._accessoryId,
                                            this._profileId, String.valueOf(this._initiatorId),
                                            this._acceptorId,
                                            SASessionManager.STATUS_CODE_SERVICE_CONNECTION_REQUEST_TIMED_OUT);

                                    SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.WARN,
                                            "Timer expired waiting for a service connection response. I will reject the service connection ...");

                                }
                            };
                            // Code 2 marks an acceptor timer, which the initiator-side response
                            // handlers leave alone.
                            synchronized (sConnTimeoutLock) {
                                r._requestCode = 2;
                                r._status = SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_UNKNOWN;
                                r._profileId = profileId;
                                r._accessoryId = accId;
                                r._connectionId = uid;
                                r._initiatorId = initiatorId;
                                r._acceptorId = acceptorId;
                                r._isEnqueued = false;
                                r._isExpired = false;
                                r._attempts = 0;
                            }
                            synchronized (sConnectionTimeoutCbMap) {
                                sConnectionTimeoutCbMap.put(Long.valueOf(uid), r);
                            }
                            sTimeoutHandler.postDelayed(r, ACCEPT_CONNECTION_TIMEOUT_INTERVAL_MILLIS);


                            // For acceptor id 65535 the request goes to the capability manager
                            // with the session on channel 255 (null if that channel is absent),
                            // and no record or accessory event is made. The reject timer above is
                            // running in either branch.
                            if (acceptorId.equals(String.valueOf(65535))) {
                                SASession session = sessionMap.get(Long.valueOf(255L));
                                SACapabilityManager.getInstance().acceptServiceRecords(accId,
                                        initiatorId, Long.parseLong(acceptorId),
                                        session);

                            } else if (mListener != null) {
                                // Otherwise the application hears of the request through
                                // mListener; when no listener is set nothing answers, and the
                                // timer later rejects with status 4.
                                SAAccessoryEventItem it = new SAAccessoryEventItem(
                                        accId,
                                        SAAccessoryEventItem.ACCESSORY_SERVICE_REQUEST_RECEIVED);
                                // The record keeps the channel descriptions and a new transaction
                                // id, which the event carries to the application.
                                ServiceConnectionRecord scr = putAcceptorRecord(accId, profileId,
                                        String.valueOf(initiatorId), acceptorId, channelDescriptionList);
                                it.setServiceRequestParams(profileId, acceptorId, initiatorId,
                                        scr.transactionId, getLocalService(acceptorId));
                                mListener.onAccessoryEvent(it);
                            }
                        }
                    } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE) {
                        // Creation response on the initiator side; the session ids are the ones
                        // the acceptor confirmed.
                        String initiatorId = String.valueOf(params._initiatorId);
                        String acceptorId = String.valueOf(params._acceptorId);
                        String profileId = new String(params._profileId, Charset.forName("UTF-8"));
                        int statusCode = params._statusCode;
                        List<Long> sessionIds = params._sessionIds;
                        if (statusCode == STATUS_CODE_SERVICE_CONNECTION_REQUEST_ACCEPTED) {
                            processServiceConnectionRequestAcceptance(accId, profileId,
                                    initiatorId, acceptorId, sessionIds);
                        } else {
                            processServiceConnectionRequestRejection(accId, profileId, initiatorId,
                                    acceptorId, statusCode);
                        }
                    } else if (params._messageType == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST) {
                        SALogger.print(TAG, 2, SALogger.LogType.DEBUG,
                                "Received a request to close an existing service connection");
                        // A termination request is always acknowledged with status 0, echoing its
                        // ids and profile, before any local bookkeeping.
                        SAProtocolMessageParams response = new SAProtocolMessageParams();
                        response._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE;

                        response._statusCode = 0;

                        response._initiatorId = params._initiatorId;
                        response._acceptorId = params._acceptorId;
                        response._profileId = params._profileId;
                        SAMessage msg = SAServiceFrameUtils.obtainCloseServiceConnectionMessage(response, accId);
                        sendServiceConnectionMessage(accId, msg);
                        String acceptorId = String.valueOf(params._acceptorId);
                        long uid = SAFrameworkUtils.getConnectionUid(accId,
                                Long.toString(params._initiatorId), acceptorId);

                        // Only a UID still listed under the accessory gets onDisconnect, so a
                        // repeated termination request for the same UID is acknowledged but
                        // notifies nobody.
                        synchronized (sConnListenerLock) {
                            if (sAccessoryComponentsMap.get(Long.valueOf(accId)) != null) {
                                List<Long> connectionIds = sAccessoryComponentsMap
                                        .get(Long.valueOf(accId));
                                if ((connectionIds != null) && (connectionIds.contains(Long.valueOf(uid)))) {

                                    // The list is removed and put back under the same key, so the
                                    // net effect is that the UID leaves the accessory's list.
                                    connectionIds.remove(Long.valueOf(uid));
                                    sAccessoryComponentsMap.remove(Long.valueOf(accId));
                                    sAccessoryComponentsMap.put(Long.valueOf(accId), connectionIds);

                                    IServiceConnectionListener scl = sConnectionListenerMap
                                            .get(Long.valueOf(uid));
                                    if (scl != null)
                                        scl.onDisconnect(accId, String.valueOf(uid), 0);
                                }
                            }
                        }
                    } else if (SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE == params._messageType) {
                        // Termination response: the peer confirmed a close sent by
                        // closeServiceConnection. Handled like a request, except that nothing is
                        // sent back.
                        String acceptorId = String.valueOf(params._acceptorId);
                        long uid = SAFrameworkUtils.getConnectionUid(accId,
                                Long.toString(params._initiatorId), acceptorId);

                        synchronized (sConnListenerLock) {
                            if (sAccessoryComponentsMap.get(Long.valueOf(accId)) != null) {
                                List<Long> connectionIds = sAccessoryComponentsMap
                                        .get(Long.valueOf(accId));
                                if ((connectionIds != null) && (connectionIds.contains(Long.valueOf(uid)))) {

                                    connectionIds.remove(Long.valueOf(uid));
                                    sAccessoryComponentsMap.remove(Long.valueOf(accId));
                                    sAccessoryComponentsMap.put(Long.valueOf(accId), connectionIds);

                                    IServiceConnectionListener scl = sConnectionListenerMap
                                            .get(Long.valueOf(uid));
                                    if (scl != null) {
                                        scl.onDisconnect(accId, String.valueOf(uid), 0);
                                    }
                                }
                            }
                        }
                    } else {
                        SALogger.print(TAG, 1, SALogger.LogType.WARN,
                                "Received an unknown message type! Returning ...");
                    }
                }
            } else {
                // Frames on other session ids are logged and dropped here; channel data reaches
                // its session through the transport listener.
                SALogger.print(TAG, 1, SALogger.LogType.WARN,
                        "Received a message with incorrect session ID ("
                                + Long.toString(sessionId) + ") on the reserved session");
            }
        }
    }

    /**
     * Obtains and initialises one session per non-null channel description, configures its QoS
     * with the transport and keys it by channel id. records must not be null, and an empty list
     * gives an empty map. The sessions are not open yet; updateSessions opens them when the peer
     * accepts.
     */
    public Map<Long, SASession> allocateSessionsForChannels(
            List<SAFrameworkServiceChannelDescription> records, long accId) {
        Map<Long, SASession> sessionMap = new HashMap<Long, SASession>();

        for (SAFrameworkServiceChannelDescription record : records) {
            if (record != null) {
                SASession session = SASession.obtain();
                session.init();
                sessionMap.put(Long.valueOf(record.getChannelId()), session);

                configureSession(accId, session.getId(), SAFrameworkUtils.getQosType(record.getType()), SAFrameworkUtils.getPriority(record
                        .getPriority()), SAFrameworkUtils.getDataRate(record.getDataRate()));

            }
        }
        return sessionMap;
    }

    /**
     * Drops one UID from the accessory's list; no effect when either is absent.
     */
    protected void clearAccessoryComponent(long accId, long connectionId) {
        synchronized (sConnListenerLock) {
            if (sAccessoryComponentsMap.get(Long.valueOf(accId)) != null) {
                sAccessoryComponentsMap.get(Long.valueOf(accId))
                        .remove(Long.valueOf(connectionId));
            }
        }
    }

    /**
     * Composes the request and posts a runnable that sends it and then keeps waking every second;
     * returns whether the first post succeeded. The runnable is registered under connectionId so
     * the response handlers can find, stop and mark it. Timing: passes at 0 to 9 s raise attempts
     * to 10, the pass at 10 s marks it expired, and the pass posted right after reports failure
     * with 4627.
     */
    public boolean sendServiceConnectionCreationRequest(final long accId, final String profileId,
            final long initiatorId, String acceptorId, final long connectionId,
            final List<SAFrameworkServiceChannelDescription> channelDescriptions,
            Map<Long, SASession> sessionMap, int attempt) {
        SAProtocolMessageParams request = composeServiceConnectionRequest(profileId, initiatorId,
                acceptorId, channelDescriptions, sessionMap);


        // Resends the request every second until it is answered or the retries run out
        ServiceConnectionMessageRunnable r = new ServiceConnectionMessageRunnable() {

            @Override
            public void run() {
                // _isExpired is set only by the exhausted branch below, so this branch runs on the
                // pass right after it: it reports the timeout to the listener, releases the
                // sessions and the UID, and removes its own entry.
                if (SASessionManager.this.isExpired(this)) {
                    synchronized (SASessionManager.sConnListenerLock) {
                        SASessionManager.sLastError = SASessionManager.SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                                + SASessionManager.SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_TIMED_OUT;

                        IServiceConnectionListener scl = SASessionManager.sConnectionListenerMap
                                .get(Long.valueOf(this._connectionId));
                        if (scl != null) {
                            scl.onConnectionFailure(this._accessoryId,
                                    String.valueOf(this._initiatorId), this._acceptorId,
                                    SASessionManager.SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                                            + SASessionManager.SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_TIMED_OUT);
                        }
                    }
                    SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.ERROR, "Giving up!");

                    SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.DEBUG,
                            "Clearing any opened sessions ...");

                    SASessionManager.this.clearSessionsForConnection(this._connectionId);

                    // The captured accId and connectionId hold the same values as
                    // this._accessoryId and this._connectionId.
                    SASessionManager.this.clearAccessoryComponent(accId, connectionId);
                    synchronized (SASessionManager.sConnectionTimeoutCbMap) {
                        SASessionManager.sConnectionTimeoutCbMap.remove(Long
                                .valueOf(this._connectionId));
                    }
                } else if (SASessionManager.this.isMaxAttemptsExhausted(this)) {
                    this._isExpired = true;
                    this._status = SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_TIMEDOUT;
                    SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.WARN,
                            "Exhausted maximum limit on retries ...");

                    // Posted with no delay, so the expiry handling follows at once on the timeout
                    // thread.
                    SASessionManager.sTimeoutHandler.post(this);
                } else {
                    this._attempts += 1;
                    SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.DEBUG,
                            "Sending service connection message ...");

                    SALogger.print(SASessionManager.TAG, 2, SALogger.LogType.VERBOSE,
                            "Attempt #" + Integer.toString(this._attempts) + " of "
                                    + Integer.toString(MAX_RETRIES_SERVICE_CONNECTION_MESSAGES));

                    this._status = SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_PENDING;
                    // Once the request is queued, later passes send nothing and only advance the
                    // attempt count, so the runnable then works as a response timer; a failed
                    // enqueue is tried again on the next pass.
                    if (!this._isEnqueued) {
                        this._isEnqueued = SASessionManager.this.sendServiceConnectionMessage(
                                this._accessoryId, this._msg);
                        if (this._isEnqueued) {
                            this._status = SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_INITIATED;
                            SALogger.print(SASessionManager.TAG, 2,
                                    SALogger.LogType.VERBOSE, "Successfully enqueued the request!");

                        } else {
                            SALogger.print(SASessionManager.TAG, 0,
                                    SALogger.LogType.WARN, "Could not enqueue the request!");

                            SALogger.print(SASessionManager.TAG, 2, SALogger.LogType.DEBUG,

                                    "I will retry after "
                                            + Long.toString(SASessionManager.ONE_SECOND)
                                            + " millisecond(s)");
                        }
                    }

                    // For initiator id 65535 the first pass sets attempts to 8, so passes follow
                    // at 1 s (9) and 2 s (10), exhaustion comes at 3 s and failure right after it.
                    if ((this._initiatorId == 65535L) && (this._attempts == 1)) {
                        SALogger.print(SASessionManager.TAG, 1, SALogger.LogType.DEBUG, "To do fast retry in case default session : " + this._initiatorId);

                        this._attempts = 8;
                    }

                    // A response handler marks the runnable and removes its callbacks; this check
                    // keeps the pass from posting itself again after such a mark.
                    if ((this._status != SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_COMPLETED)
                            && (this._status != SASessionManager.ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_REJECTED)) {
                        SASessionManager.sTimeoutHandler.postDelayed(this,
                                SASessionManager.ONE_SECOND);
                    }
                }
            }
        };
        // Fields are set under sConnTimeoutLock, the lock the response handlers take when they
        // mark the runnable.
        synchronized (sConnTimeoutLock) {
            r._requestCode = 1;
            // The frame is built once here, and the same message is used by every pass that still
            // needs to enqueue it.
            r._msg = SAServiceFrameUtils.obtainServiceConnectionMessage(request, accId);
            r._status = ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_UNKNOWN;
            r._connectionAttempt = attempt;
            r._accessoryId = accId;
            r._connectionId = connectionId;
            r._initiatorId = initiatorId;
            r._acceptorId = acceptorId;
            r._channelDescriptions = channelDescriptions;
            r._isEnqueued = false;
            r._isExpired = false;
            r._attempts = 0;
        }
        // Registered before posting, so a response that arrives after the first send finds the
        // entry.
        synchronized (sConnectionTimeoutCbMap) {
            sConnectionTimeoutCbMap.put(Long.valueOf(connectionId), r);
        }
        // Handler.post returns false when the runnable could not be queued, for example while the
        // looper is quitting.
        return sTimeoutHandler.post(r);
    }

    /**
     * Read by each pass of the request runnable; only its exhausted branch sets the flag.
     */
    protected boolean isExpired(ServiceConnectionMessageRunnable r) {
        return r._isExpired;
    }

    /**
     * True once the attempts reach MAX_RETRIES_SERVICE_CONNECTION_MESSAGES (10).
     */
    protected boolean isMaxAttemptsExhausted(ServiceConnectionMessageRunnable r) {
        return r._attempts >= MAX_RETRIES_SERVICE_CONNECTION_MESSAGES;
    }

    /**
     * Builds the creation request: the profile as UTF-8 bytes, one channel record per description
     * and, at the same position, the id of the session allocated for that channel. Each
     * description must be non-null and have a session in sessionMap, because session ids are
     * inserted by position, and acceptorId must parse as an int.
     */
    protected SAProtocolMessageParams composeServiceConnectionRequest(String profileId,
            long initiatorId, String acceptorId,
            List<SAFrameworkServiceChannelDescription> records, Map<Long, SASession> sessionMap) {
        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Service connection parameters ...");

        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "profile ID: " + profileId);


        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "provider ID: " + acceptorId);


        SAProtocolMessageParams request = new SAProtocolMessageParams();

        request._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST;
        request._profileId = profileId.getBytes(Charset.forName("UTF-8"));
        request._initiatorId = (int) initiatorId;
        request._acceptorId = Integer.parseInt(acceptorId);
        // _nSessions counts descriptions; the acceptor checks it against both the channel records
        // and the session ids.
        request._nSessions = records.size();
        request._sessionIds = new ArrayList<Long>();
        int j = 0;
        for (SAFrameworkServiceChannelDescription record : records) {
            SAProtocolMessageParams.ChannelRecord channelRecord = new SAProtocolMessageParams.ChannelRecord();
            long channelId = record.getChannelId();
            SASession session = sessionMap.get(Long.valueOf(channelId));
            if (session != null) {

                request._sessionIds.add(j, Long.valueOf(session.getId()));
            }
            // The QoS fields are narrowed to single bytes for the frame.
            channelRecord._channelId = (int) channelId;
            channelRecord._qosParams._dataRate = (byte) record.getDataRate();
            channelRecord._qosParams._classType = (byte) record.getClassType();
            channelRecord._qosParams._type = (byte) record.getType();
            request._channelInfoRecords.add(channelRecord);
            j++;
        }
        return request;
    }

    /**
     * Opens the sessions the acceptor confirmed. When the counts match, every session is opened
     * without comparing ids; otherwise sessions whose ids are absent from sessionIds are removed,
     * recycled and dequeued. Example: sessions 10, 11 and 12 on three channels with confirmed ids
     * [10, 12] leave two open sessions and release 11.
     */
    protected void updateSessions(long accId, Map<Long, SASession> sessionMap,
            List<Long> sessionIds) {
        if (sessionMap.size() == sessionIds.size()) {
            Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, SASession> entry = it.next();
                SASession session = entry.getValue();
                session._opened = true;
            }
        } else {
            // Keys are collected first so the map is not changed while it is being iterated.
            List<Long> forRemoval = new ArrayList<Long>();
            Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, SASession> entry = it.next();
                SASession session = entry.getValue();
                long chSessionId = session.getId();
                if (sessionIds.contains(Long.valueOf(chSessionId))) {
                    session._opened = true;
                } else {
                    forRemoval.add(entry.getKey());
                }
            }
            Iterator<Long> i = forRemoval.iterator();
            while (i.hasNext()) {
                long channelId = i.next();
                SASession session = sessionMap.remove(Long.valueOf(channelId));
                if (session != null) {
                    session.recycle();
                    removeSessionFromQueue(accId, session.getId());
                }
            }
        }
    }

    /**
     * Initiator side of an accept. When no timer is registered the response is late, and the peer
     * is asked to close the connection it just accepted. When in time, sessions are opened through
     * updateSessions, the request runnable is stopped and marked completed, and the listener
     * receives onConnectionSuccess with the session map.
     */
    protected void processServiceConnectionRequestAcceptance(long accId, String profileId,
            String initiatorId, String acceptorId, List<Long> sessionIds) {
        long uid = SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId);
        boolean inTime = hasConnectionTimeout(uid);
        if (!inTime) {
            SALogger.print(
                    TAG,
                    1,
                    SALogger.LogType.WARN,
                    "Received Accept request for a timed out service connection. Remote side would be asked to close the sevice connection!!");

            // Through closeServiceConnection, the termination request carries this response's
            // acceptor id in its initiator field.
            closeServiceConnection(accId, profileId, Long.parseLong(initiatorId), acceptorId);
        } else {
            SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                    "Peer accepted the service connection initiated by " + initiatorId);

            Map<Long, SASession> m = null;
            synchronized (sChannelMapLock) {
                m = sChannelToSessionMap.get(Long.valueOf(uid));
                // A missing map is replaced by an empty one, so the listener is still told of
                // success, with no sessions.
                if (m == null) {
                    m = new HashMap<Long, SASession>();
                }
                updateSessions(accId, m, sessionIds);
                sChannelToSessionMap.remove(Long.valueOf(uid));
                sChannelToSessionMap.put(Long.valueOf(uid), m);
            }
            ServiceConnectionMessageRunnable cb = null;
            // Removing the entry here is what makes a duplicate accept for the same UID count as
            // late and lead to a close request.
            synchronized (sConnectionTimeoutCbMap) {
                cb = sConnectionTimeoutCbMap.remove(Long.valueOf(uid));
            }
            synchronized (sConnTimeoutLock) {
                // Only an initiator runnable (code 1) is marked completed and has its pending
                // callbacks removed.
                if ((cb != null) &&
                        (1 == cb._requestCode)) {
                    cb._attempts = 0;
                    cb._isExpired = false;
                    cb._status = ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_COMPLETED;
                    sTimeoutHandler.removeCallbacks(cb);
                }
            }
            synchronized (sConnListenerLock) {
                IServiceConnectionListener scl = sConnectionListenerMap
                        .get(Long.valueOf(uid));
                if (scl != null)
                    scl.onConnectionSuccess(accId, String.valueOf(initiatorId),
                            acceptorId, m);
            }
        }
    }

    /**
     * Initiator side of a rejection. sLastError is set to 4608 + 20 = 4628 even when the response
     * turns out to be late and is ignored. When in time, the stored sessions are released, the
     * runnable is stopped, the UID leaves the accessory's list and the listener gets
     * onConnectionFailure, except that a collision status leads to a fresh attempt.
     */
    protected void processServiceConnectionRequestRejection(long accId, String profileId,
            String initiatorId, String acceptorId, int statusCode) {
        sLastError = SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                + SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_REJECTED;
        SALogger.print(TAG, 1, SALogger.LogType.DEBUG,

                "Acceptor ID " + acceptorId + " rejected the service connection request by initiator ID "
                        + initiatorId);

        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Status code: " + Integer.toString(statusCode));


        long uid = SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId);
        boolean inTime = hasConnectionTimeout(uid);
        if (!inTime) {
            SALogger.print(TAG, 1, SALogger.LogType.WARN,

                    "Received a rejection response for a service connection that has expired! Ignoring ...");

        } else {
            synchronized (sChannelMapLock) {
                Map<Long, SASession> m = sChannelToSessionMap.get(Long
                        .valueOf(uid));
                if (m != null) {
                    Iterator<Map.Entry<Long, SASession>> it = m.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, SASession> entry = it.next();
                        SASession session = entry.getValue();
                        session.recycle();
                        removeSessionFromQueue(accId, session.getId());
                    }
                    sChannelToSessionMap.remove(Long.valueOf(uid));
                }
            }
            ServiceConnectionMessageRunnable cb = null;
            synchronized (sConnectionTimeoutCbMap) {
                cb = sConnectionTimeoutCbMap.remove(Long.valueOf(uid));
            }
            synchronized (sConnTimeoutLock) {
                if ((cb != null) &&
                        (1 == cb._requestCode)) {
                    cb._attempts = 0;
                    cb._isExpired = false;
                    cb._status = ServiceConnectionMessageStatus.SERVICE_CONNECTION_MESSAGE_STATUS_REJECTED;
                    sTimeoutHandler.removeCallbacks(cb);
                }
            }
            IServiceConnectionListener scl = null;
            synchronized (sConnListenerLock) {
                if (sAccessoryComponentsMap.get(Long.valueOf(accId)) != null) {
                    sAccessoryComponentsMap.get(Long.valueOf(accId))
                            .remove(Long.valueOf(uid));
                }
                scl = sConnectionListenerMap.get(Long.valueOf(uid));
            }
            // A collision retry reuses the same UID and channel descriptions with newly allocated
            // sessions. Starting from attempt 1, retries run as attempts 2, 3 and 4, and a
            // collision on attempt 4 is reported as a failure. When the runnable or the listener
            // is missing, nothing is reported.
            if (STATUS_CODE_SERVICE_CONNECTION_REQUEST_FAIL_SESSION_ID_COLLISION == statusCode) {
                if ((cb != null) && (scl != null)) {
                    if (cb._connectionAttempt <= SESSION_ID_COLLISION_RETRY_LIMIT) {
                        cb._connectionAttempt += 1;
                        SALogger.print(TAG, 1, SALogger.LogType.DEBUG,
                                "Reattempt (" + "#" + Integer.toString(cb._connectionAttempt) + " of "
                                        + Integer.toString(10) + ")");

                        // Goes through createServiceConnection, which registers a new runnable
                        // and, on a successful post, adds the listener and UID again.
                        createServiceConnection(accId, profileId, Long.parseLong(initiatorId),
                                acceptorId, uid, cb._channelDescriptions, scl,
                                cb._connectionAttempt);
                    } else if (scl != null) {
                        scl.onConnectionFailure(accId, initiatorId, acceptorId, SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                        + SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_REJECTED);
                    }
                }
            } else if (scl != null) {
                scl.onConnectionFailure(accId, initiatorId, acceptorId, SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                        + SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_REJECTED);
            }
        }
    }

    /**
     * Returns the shared map itself; the lock covers only the read of the reference, so callers
     * work on the map outside sChannelMapLock.
     */
    protected Map<Long, Map<Long, SASession>> getChannelToSessionMap() {
        synchronized (sChannelMapLock) {
            return (sChannelToSessionMap == null) ? new HashMap<Long, Map<Long, SASession>>()
                    : sChannelToSessionMap;
        }
    }

    /**
     * Likewise returns the live timer map, which other code locks by synchronizing on the map
     * object.
     */
    protected Map<Long, ServiceConnectionMessageRunnable> getConnectionTimeoutMap() {
        synchronized (sConnectionTimeoutCbMap) {
            return sConnectionTimeoutCbMap;
        }
    }

    /**
     * Removes the accessory's entry from sCapexStatusMap; a missing key does nothing.
     */
    public void clearCapexStatus(long accId) {
        sCapexStatusMap.remove(Long.valueOf(accId));
    }

    /**
     * Delegates to the transport and creates no default session; createDefaultSession or
     * reconfigureConnection does that.
     */
    public boolean openConnection(SAAccessory accessory, IAccessoryEventListener listener) {
        return SATransportManager.getInstance().openConnection(accessory, listener);
    }

    /**
     * The default session is recycled before the transport link is closed; channel sessions are
     * not touched here.
     */
    public boolean closeConnection(long accId) {
        closeDefaultSession(accId);
        return SATransportManager.getInstance().closeConnection(accId);
    }

    /**
     * Opens and initialises each stored session of the connection and lists the UID under the
     * accessory even when nothing was stored; returns the stored map or null. Called by
     * processAcceptServiceConnection on the acceptor side.
     */
    private Map<Long, SASession> initialiseSessions(long accId, long connectionId) {
        Map<Long, SASession> sessionMap = null;
        synchronized (sChannelMapLock) {
            sessionMap = sChannelToSessionMap.get(Long.valueOf(connectionId));
            if (sessionMap == null) {
                SALogger.print(TAG, 1, SALogger.LogType.WARN,
                        "sessions not present to initialize");
            } else {
                Iterator<Map.Entry<Long, SASession>> it = sessionMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, SASession> entry = it.next();
                    SASession session = entry.getValue();
                    session._opened = true;
                    session.init();
                    SALogger.print(TAG, 2, SALogger.LogType.VERBOSE,

                            "Adding session (ID: " + Long.toString(session.getId()) + ")");

                }
            }
        }
        synchronized (sConnListenerLock) {
            List<Long> connectionIds = sAccessoryComponentsMap.get(Long.valueOf(accId));
            if (connectionIds == null) {
                connectionIds = new ArrayList<Long>();
            } else {
                // The existing list is removed and put back, and a new list is made only when none
                // existed; a UID already listed is added a second time.
                sAccessoryComponentsMap.remove(Long.valueOf(accId));
            }
            connectionIds.add(Long.valueOf(connectionId));
            sAccessoryComponentsMap.put(Long.valueOf(accId), connectionIds);
        }
        return sessionMap;
    }

    /**
     * Removes the connection's map and, for each session, recycles it and drops it from the
     * transport queue; without a map nothing happens.
     */
    public void recycleSessions(long accId, long connectionId) {
        synchronized (sChannelMapLock) {
            Map<Long, SASession> m = sChannelToSessionMap.remove(Long
                    .valueOf(connectionId));
            if (m != null) {
                Iterator<Map.Entry<Long, SASession>> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, SASession> entry = it.next();
                    SASession session = entry.getValue();
                    session.recycle();
                    removeSessionFromQueue(accId, session.getId());
                }
            }
        }
    }

    /**
     * Takes the accessory's whole UID list out under sConnListenerLock, then recycles each
     * connection's sessions without holding that lock. Listeners and connection records are left
     * as they are.
     */
    public void cleanUpDanglingSessions(long accId) {
        List<Long> connIds = null;
        synchronized (sConnListenerLock) {
            connIds = sAccessoryComponentsMap.remove(Long.valueOf(accId));
        }
        if ((connIds != null) && (!connIds.isEmpty())) {
            Iterator<Long> it = connIds.iterator();
            while (it.hasNext()) {
                recycleSessions(accId, it.next());
            }
        }
    }

    /**
     * Each call makes a new listener; only message arrival is acted on, and keep-alive is
     * declined.
     */
    private ISessionEventListener getISessionEventListener() {
        return new ISessionEventListener() {
            @Override
            public void onMessageReceived(SAMessageItem item) {
                handleDefaultSessionMessage(item);
            }

            @Override
            public void onSpaceAvailable(long accId, boolean isDefaultSession){
            }

            @Override
            public void onMessageDelivered(SAMessageItem item, int result) {
            }

            @Override
            public boolean isKeepAliveRequired() {
                return false;
            }

            @Override
            public void onFlushed() {
            }
        };
    }

    /**
     * Registered once by getInstance for both transport callback interfaces, and every callback
     * finds the manager through getInstance.
     */
    private static final class SATransportListenerImpl
            implements SATransportManager.SATransportListener, ITransportListener {

        @Override
        public void onSessionSpaceAvailable(long accessoryId, long sessionId) {
            // Space reaches this listener once, as the transport's space listener (onSpaceAvailable)
        }

        /**
         * A frame of the default session or of a service connection's session goes to that
         * session's handler as message 201.
         */
        @Override
        public void onMessageReceived(long accessoryId, long sessionId, SAMessage message) {
            // findSession covers both the default session and channel sessions.
            SASession session = SASessionManager.getInstance().findSession(accessoryId, sessionId);
            if (session == null || session.getHandler() == null) {
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "No session " + sessionId + " for accessory " + accessoryId);
                return;
            }
            // Both ids are narrowed to int for the message arguments, the frame travels as the
            // message object, and it is handled on the session's handler thread.
            session.getHandler().obtainMessage(SAFrameworkServiceConstants.ON_READ, (int) accessoryId, (int) sessionId, message).sendToTarget();
        }

        @Override
        public void onMessageLost(long accessoryId, long sessionId) {
        }

        /**
         * A lost link ends the accessory's pending requests and sessions; the event goes on to the
         * accessory listener.
         */
        @Override
        public void onConnectionStateChanged(SAAccessoryEventItem item) {
            SASessionManager manager = SASessionManager.getInstance();
            // On disconnection, timers are cancelled before sessions are recycled, so no retry or
            // reject pass for this accessory is left queued, and the default session is closed
            // last.
            if (item.getEventCode() == SAAccessoryEventItem.ACCESSORY_DISCONNECTED) {
                manager.removePendingRequests(item.getAccessoryId());
                manager.cleanUpDanglingSessions(item.getAccessoryId());
                manager.closeDefaultSession(item.getAccessoryId());
            }
            // Every event, disconnection included, is passed on whenever a listener is set.
            if (manager.mListener != null) {
                manager.mListener.onAccessoryEvent(item);
            }
        }

        @Override
        public void onSessionFlushed(long accessoryId, long sessionId) {
            // Each listener of the session, default or channel, is told of the flush; an unknown
            // session is ignored.
            SASession session = SASessionManager.getInstance().findSession(accessoryId, sessionId);
            if (session != null) {
                for (ISessionEventListener listener : session.getListeners()) {
                    listener.onFlushed();
                }
            }
        }

        @Override
        public void onMessageDelivered(long accessoryId, long sessionId, SAMessageItem messageItem, int error) {
            // Delivery results go to every listener of the session; for a default session the
            // listener from getISessionEventListener ignores them.
            SASession session = SASessionManager.getInstance().findSession(accessoryId, sessionId);
            if (session != null) {
                for (ISessionEventListener listener : session.getListeners()) {
                    listener.onMessageDelivered(messageItem, error);
                }
            }
        }

        @Override
        public void onSpaceAvailable(long accessoryId, long sessionId) {
            // Wakes the session's handler with ON_SPACE_AVAILABLE; when no session is found the
            // message is never sent.
            Message msg = Message.obtain();
            msg.what = SAFrameworkServiceConstants.ON_SPACE_AVAILABLE;

            SASession session;
            // The default id is looked up in the default map, because getSession searches only the
            // connection maps.
            if (sessionId == DEFAULT_SESSION_ID) {
                session = SASessionManager.getInstance().getDefaultSession(accessoryId);
            } else {
                session = SASessionManager.getInstance().getSession(accessoryId, sessionId);
            }
            if (session != null) {
                session.getHandler().sendMessage(msg);
            }
        }
    }

    /**
     * Guards sChannelToSessionMap; assigned in the static block.
     */
    private static Object sChannelMapLock;

    /**
     * Guards sConnectionListenerMap and sAccessoryComponentsMap together.
     */
    private static Object sConnListenerLock;

    /**
     * Guards the fields of timer runnables while they are set or marked.
     */
    private static Object sConnTimeoutLock;

    /**
     * Guards sDefaultSessionMap.
     */
    private static Object sDefaultSessionMapLock;

    private static ICapabilityManager sCapabilityManager = null;

    /**
     * Collision re-creations are allowed while _connectionAttempt is at most this value.
     */
    private static final int SESSION_ID_COLLISION_RETRY_LIMIT = 3;

    private static final String TAG = SASessionManager.class.getSimpleName();
    /**
     * One service connection as the framework API keeps it, under its connection UID.
     */
    public static class ServiceConnectionRecord {
        public long accessoryId;
        public String initiatorId;
        public String acceptorId;
        public String profileId;
        public List<SAFrameworkServiceChannelDescription> channelDescriptions;
        public Map<Long, SASession> channelMap;
        public Map<Long, Object> channelCallbackMap;
        public boolean isConnected;
        public boolean isInitiator;
        public Object connectionSetupCallback;
        public Object connectionEventCallback;
        /**
         * Set by putAcceptorRecord from sTransactionId; the service request event carries it to
         * the application.
         */
        public long transactionId;
        public int peerState;
    }

    /**
     * Connection UID to record, in a concurrent map so single lookups need no lock. The acceptor's
     * reject timer and acceptConnection with clearRecord remove entries.
     */
    private static final Map<Long, ServiceConnectionRecord> sConnectionRecordMap = new ConcurrentHashMap<Long, ServiceConnectionRecord>();

    /**
     * UID of an authentication request's (accessory, initiator, acceptor) to the listener waiting
     * for its response; a matched response removes the entry.
     */
    private static final Map<Long, IAppAuthenticateListener> sAppAuthenticateListenerMap = new ConcurrentHashMap<Long, IAppAuthenticateListener>();

    /**
     * Counter for record transaction ids, advanced under the monitor of sConnectionRecordMap; the
     * first record gets 1.
     */
    private static long sTransactionId = 0;

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, ServiceConnectionRecord> getConnectionRecordMap() {
        return sConnectionRecordMap;
    }

    public ServiceConnectionRecord getConnectionRecord(long connectionUid) {
        return sConnectionRecordMap.get(connectionUid);
    }

    public void putConnectionRecord(long connectionUid, ServiceConnectionRecord record) {
        sConnectionRecordMap.put(connectionUid, record);
    }

    /**
     * Returns the removed record, or null when none was stored.
     */
    public ServiceConnectionRecord removeConnectionRecord(long connectionUid) {
        return sConnectionRecordMap.remove(connectionUid);
    }

    /**
     * The listener that receives service requests, disconnections and dormant events.
     */
    public void addListener(IAccessoryEventListener listener) {
        mListener = listener;
    }

    /**
     * Initiator side for a framework record; answers 0 or the session layer error (e.g. 4626).
     */
    public int createServiceConnection(ServiceConnectionRecord record, long connectionUid,
            IServiceConnectionListener listener, int attempt, int connTimeout) {
        // Delegates to the boolean variant; record.initiatorId must parse as a long.
        boolean result = createServiceConnection(record.accessoryId, record.profileId,
                Long.parseLong(record.initiatorId), record.acceptorId, connectionUid,
                record.channelDescriptions, listener, attempt);
        return result ? SA_NO_ERROR_SESSION_LAYER : SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION
                + SA_ERROR_SESSION_LAYER_CREATE_SERVICE_CONNECTION_REQUEST_POST;
    }

    /**
     * The record's initiator id is parsed as a long and passed as the peer id.
     */
    public boolean closeServiceConnection(ServiceConnectionRecord record) {
        return closeServiceConnection(record.accessoryId, record.profileId,
                Long.parseLong(record.initiatorId), record.acceptorId);
    }

    /**
     * As acceptConnection; clearRecord drops the connection record first (a rejection made with no
     * application involved).
     */
    public Map<Long, SASession> acceptConnection(long accId, String profileId, String initiatorId,
            String acceptorId, IServiceConnectionListener connectionListener, int status, boolean clearRecord) {
        if (clearRecord) {
            removeConnectionRecord(SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId));
        }
        return acceptConnection(accId, profileId, initiatorId, acceptorId, connectionListener, status);
    }

    /**
     * Asks the transport for the accessory's link and opens its default session.
     */
    public boolean reconfigureConnection(SAFrameworkAccessory accessory) {
        // Returns false, without touching any session, when the transport cannot open the link.
        if (!SATransportManager.getInstance().openConnection(accessory)) {
            return false;
        }
        // Unlike createDefaultSession, this neither checks the accessory state nor changes
        // mListener, and an existing default session is kept.
        synchronized (sDefaultSessionMapLock) {
            if (!sDefaultSessionMap.containsKey(accessory.getId())) {
                SASession ds = SASession.obtain(accessory.getId());
                ds.setId(DEFAULT_SESSION_ID);
                ds.init();
                ds._opened = true;
                ds.addListener(getISessionEventListener());
                sDefaultSessionMap.put(accessory.getId(), ds);
            }
        }
        // QoS is applied on every call, including when the default session already existed.
        configureSession(accessory.getId(), DEFAULT_SESSION_ID,
                SATransportManager.SessionQoSType.SESSION_QOS_RESTRICTED_UNORDER,
                SATransportManager.SessionPriority.SESSION_TRAFFIC_PRIORITY_HIGH,
                SATransportManager.SessionDataRate.SESSION_TRAFFIC_DATA_RATE_LOW);
        return true;
    }

    /**
     * Sends an agent authentication request (type 5); the peer's response (type 6) goes to the
     * listener.
     */
    public boolean sendAppAuthenticateRequestMessage(String initiatorId, String acceptorId,
            String profileId, long accId, IAppAuthenticateListener listener) {
        SAProtocolMessageParams request = new SAProtocolMessageParams();
        request._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_REQUEST;
        request._initiatorId = Integer.parseInt(initiatorId);
        request._acceptorId = Integer.parseInt(acceptorId);
        request._profileId = profileId.getBytes(Charset.forName("UTF-8"));
        // Registered before sending so the response cannot arrive ahead of it; a later request for
        // the same UID replaces the listener.
        sAppAuthenticateListenerMap.put(SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId), listener);
        return sendServiceConnectionMessage(accId, SAAuthFrameUtils.getAuthenticateMessage(request, accId));
    }

    /**
     * Asks the transport to report (onFlushed) once the session's queued messages are sent.
     */
    public void flushSession(long accId, long sessionId) {
        SATransportManager.getInstance().flushSession(accId, sessionId);
    }

    /** The default session or a channel session of the accessory. */
    SASession findSession(long accId, long sessionId) {
        return sessionId == DEFAULT_SESSION_ID ? getDefaultSession(accId) : getSession(accId, sessionId);
    }

    /** Acceptor side: the record the application's answer will find, with a new transaction id. */
    private ServiceConnectionRecord putAcceptorRecord(long accId, String profileId, String initiatorId,
            String acceptorId, List<SAFrameworkServiceChannelDescription> channels) {
        ServiceConnectionRecord record = new ServiceConnectionRecord();
        record.accessoryId = accId;
        record.profileId = profileId;
        record.initiatorId = initiatorId;
        record.acceptorId = acceptorId;
        // A copy, so the record does not share the caller's list.
        record.channelDescriptions = new ArrayList<SAFrameworkServiceChannelDescription>(channels);
        record.channelMap = new HashMap<Long, SASession>();
        record.channelCallbackMap = new HashMap<Long, Object>();
        synchronized (sConnectionRecordMap) {
            // Incremented under the map's monitor so concurrent requests get distinct ids.
            record.transactionId = ++sTransactionId;
        }
        putConnectionRecord(SAFrameworkUtils.getConnectionUid(accId, initiatorId, acceptorId), record);
        return record;
    }

    /** The registered local agent, or one with no package (which the accessory manager rejects). */
    private SAFrameworkServiceDescription getLocalService(String componentId) {
        SAFrameworkServiceDescription service = SACapabilityManager.getInstance().getLocalServiceRecord(componentId);
        return service != null ? service : new SAFrameworkServiceDescription("", "", null, 0, componentId, "", "", 0);
    }

    /**
     * A request (5) is answered (6) with the signature of the local agent's package; a response
     * goes to the listener of the request.
     */
    private void handleAppAuthenticateMessage(long accId, SAMessage m) {
        // Response frames are parsed and handed to the waiting listener; a response that fails to
        // parse or has no waiting listener is dropped.
        if (m.getPayloadData(0) == SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE) {
            SAProtocolMessageParams response = SAAuthFrameUtils.parseAgentAuthenticateResponse(m, accId);
            if (response != null) {
                IAppAuthenticateListener listener = sAppAuthenticateListenerMap.remove(SAFrameworkUtils.getConnectionUid(
                        accId, String.valueOf(response._initiatorId), String.valueOf(response._acceptorId)));
                if (listener != null) {
                    // The listener always gets status 0 together with the certificate bytes from
                    // the frame.
                    listener.onPeerAgentResponseReceived(0, response._certificate.extractPayload());
                }
            }
            return;
        }
        SAProtocolMessageParams request = SAAuthFrameUtils.parseAgentAuthenticateRequest(m);
        // The local agent is looked up by the request's acceptor id, and its package certificate
        // becomes the answer.
        SAFrameworkServiceDescription local = request == null ? null
                : SACapabilityManager.getInstance().getLocalServiceRecord(String.valueOf(request._acceptorId));
        byte[] signature = local == null ? null : SAPlatformUtils.getApplicationCertificate(local.getAppPackage());
        // When parsing fails, no local record exists or no certificate is found, nothing is sent
        // and the peer gets no response.
        if (signature == null) {
            SALogger.print(TAG, 1, SALogger.LogType.WARN, "No signature to answer the agent authentication");
            return;
        }
        SAProtocolMessageParams response = new SAProtocolMessageParams();
        response._messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE;
        // The request's ids are swapped, so the response names this side as its initiator.
        response._initiatorId = request._acceptorId;
        response._acceptorId = request._initiatorId;
        response._profileId = request._profileId;
        response._certificate = SABufferPool.wrapPayload(signature, 0);
        SAMessage msg = SAAuthFrameUtils.getAuthenticateMessage(response, accId);
        if (msg != null) {
            sendServiceConnectionMessage(accId, msg);
        }
    }
}
