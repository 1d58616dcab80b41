/*
 * Manages peer connections through the native SecLibJNI core. Account data and address-to-peer-id
 * pairs are cached in SharedPreferences and reloaded by the constructor. The core is logged in on
 * a worker thread, and each peer's connection is tracked by a state holder keyed by peer id.
 * Errors, termination, peer status changes, close requests and delayed retries are posted as
 * Messages to one HandlerThread, so they run one at a time in posting order. Connect requests wait
 * in QUEUED until initialization succeeds, and library callbacks report peer status, inbound
 * connections and text messages. Reads, writes and log housekeeping wrap the core and its log
 * directory.
 */
package com.samsung.accessory.connectivity.scs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.solvalor.seclib.ConnInfo;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibCallbacks;
import com.solvalor.seclib.SecLibJNI;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.SAGenericServiceNative;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.config.Config;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.SADiscoveryNative;
import com.samsung.discovery.connectivity.scs.SAScsDevice;
import com.samsung.discovery.core.SADiscoveryConstants;
import com.samsung.discovery.core.SADiscoveryCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the SecLibCallbacks sink for the native core, so the notify methods below may be called
 * from outside the handler thread. They hand state changes to sRequestHandler instead of changing
 * holders directly, except where noted.
 */
public class SAScsManager implements SecLibCallbacks {

    private static final String TAG = SAScsManager.class.getSimpleName();

    /**
     * Lazily created by the synchronized getInstance; both the handler and the worker threads
     * reach the manager through it.
     */
    private static SAScsManager sSCSManager;

    /**
     * Maps a device address to its peer id. Seeded from preferences by the constructor, extended
     * by addPeerId, and searched in reverse by getPrimaryAddress.
     */
    private static Map<String, String> sPeerIdMap = new ConcurrentHashMap<String, String>();

    /**
     * Peer id to connection holder, shared by the handler thread, the init worker and callers.
     * Entries are added by connect, register and inbound-connection paths. They are removed on
     * close or final connect failure, and the whole map is cleared on termination, error fan-out
     * or missing account data.
     */
    private static Map<String, ScsConnectionHolder> sSCSConnectionsMap = new ConcurrentHashMap<String, ScsConnectionHolder>();

    /**
     * Null until the cache is read or setAccount stores data. Init, connect, peer lookup and SMS
     * code dereference it, so those paths assume account data is present.
     */
    private static ScsData sScsData;

    private static final int SCS_SOCKET_WRITE_TIMEOUT = Config.SCS_SOCKET_WRITE_TIMEOUT;

    /**
     * Each recv waits at most this many milliseconds; the read helpers repeat the call when it
     * times out.
     */
    private static final int SCS_SOCKET_READ_TIMEOUT = 3000;

    /**
     * Passed to every close call, and multiplied by 1000 in closeConnection to delay the
     * server-side re-initialization by 10 seconds.
     */
    private static final int SCS_SOCKET_CLOSE_TIMEOUT = 10;

    /**
     * Milliseconds between a failed connect and its retry.
     */
    private static final long SCS_CONNECT_RETRY_INTERVAL = 3000;

    /**
     * Retries after the first connect attempt, so a peer gets at most four connect calls:
     * retryAttemt goes 0→1→2→3 and the fourth failure is final.
     */
    private static final int SCS_SOCKET_CONNECT_MAX_RETRY_CNT = 3;

    /**
     * Cap on read retries in readDataBuffer, and also the divisor of the init-retry delay in
     * coreInitialize.
     */
    private static final int SCS_SOCKET_READ_MAX_RETRY_CNT = 20;

    private static final int SCS_DEFAULT_KEEP_ALIVE_TIME_OUT = 1;

    /**
     * Base code added to the account and connection error numbers before they reach callbacks,
     * e.g. ERROR_SCS + 6 for a server connection failure.
     */
    public static final int ERROR_SCS = 0xb0000000;

    public static final int SCS_INIT_ERROR = 100;

    public static final int ERROR_ACCOUNT_INVALID_PARAMS = 3;

    public static final int ERROR_PEER_ID_INVALID_OR_NOT_FOUND = 5;

    /**
     * PeerInfo status meaning the peer is online; groupPeerStatusNotify treats status 0 as offline
     * and ignores any other value.
     */
    private final short PEER_STATUS_ONLINE = 1;

    /**
     * Id and name used for the SADevice built for an inbound connection in peerConnNotify; the id
     * is then replaced by a random one.
     */
    private static final long SCS_SERVER_DEFAULT_ID = -1;

    private static final String SCS_SERVER_DEFAULT_NAME = "scs_device";

    /**
     * Worker thread running coreInitialize. A new initialization or a termination interrupts the
     * previous one.
     */
    private static Thread sInitCoreThread;

    private static final String ACTION_REQUEST_SCS_DATA = "android.accessory.action.REQUEST_SCS_DATA";

    /**
     * Core lifecycle: initializeCore moves UNINITIALIZED to INPROGRESS, coreInitialize ends in
     * INITIALIZED or back in UNINITIALIZED, and coreTerminate returns it to UNINITIALIZED.
     */
    private static final int CORE_UNINITIALIZED = 0;
    private static final int CORE_INPROGRESS = 1;
    private static final int CORE_INITIALIZED = 2;

    private static int sCoreState = CORE_UNINITIALIZED;
    /**
     * Counts scheduled init retries after failures with a listed code; reset on success, on giving
     * up and on termination.
     */
    private static int initializeRetryCount = 0;
    /**
     * Serves both as the watchdog delay before MSG_TERMINATE_CORE and as the base of the
     * init-retry delay.
     */
    private static final long INIT_CORE_TIME_OUT = 60*1000;

    /**
     * Init results in either of the two lists below are retried; once retries run out, only codes
     * in this list are reported as authentication failure.
     */
    private static final List<Integer> ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL = Arrays.asList( -8, -25);
    /**
     * Connect results in this list are reported to the callback as a peer failure; other final
     * connect failures are reported as a server failure.
     */
    private static final List<Integer> ERROR_CODE_LIST_CONNECT_PEER_FAIL = Arrays.asList( -2, -6, -8);
    private static final List<Integer> ERROR_CODE_LIST_INIT_CORE_RETRY = Arrays.asList( -5, -7, -9, -10, -20, -33, -37);

    /**
     * Added to ERROR_SCS to form the codes passed to callbacks.
     */
    private static final int ERROR_ACCOUNT_INITIALIZATION_FAILED = 1;
    private static final int ERROR_ACCOUNT_AUTHENTICATION_FAILED = 2;
    private static final int ERROR_ACCOUNT_INVALID_OR_NOT_FOUND = 4;
    private static final int ERROR_SCS_CONNECTION_SERVER_FAILED = 6;
    private static final int ERROR_SCS_CONNECTION_PEER_FAILED = 7;

    private static final String TOKEN = "SCS_20140107_0612";
    /**
     * The account is stored as one string of ten fields joined by the cache delimiter; the peer
     * map is stored as a string set of address;peerId entries.
     */
    private static final String PREF_KEY_DATA = "SCSData";
    private static final String PREF_KEY_MAP = "SCSMap";

    /**
     * Interval at which the account-data request broadcast repeats until setAccount cancels it.
     */
    private static final int FIVE_MINUTE_IN_MILLISECOND = 300000;

    /**
     * Connection holder states. QUEUED waits for the core or the peer, CONNECT_IN_PROGRESS covers
     * the blocking connect call, and DORMANT keeps the holder after its socket is closed.
     */
    private static final int SCS_STATE_DISCONNECTED = 0;
    private static final int SCS_STATE_QUEUED = 1;
    private static final int SCS_STATE_CONNECT_IN_PROGRESS = 2;
    private static final int SCS_STATE_DORMANT = 3;
    private static final int SCS_STATE_DISCONNECT_IN_PROGRESS = 4;
    private static final int SCS_STATE_CONNECTED = 5;

    /**
     * Field positions in the cached account string, matching the order setAccount writes: group
     * id, app id, token, cc, mcc, guid, email, app secret, target app id, data network.
     */
    private static final int ARRAY_INDEX_GROUPID = 0;
    private static final int ARRAY_INDEX_PEERID = 1;
    private static final int ARRAY_INDEX_APPID = 1;
    private static final int ARRAY_INDEX_TOKEN = 2;
    private static final int ARRAY_INDEX_CC = 3;
    private static final int ARRAY_INDEX_MCC = 4;
    private static final int ARRAY_INDEX_GUID = 5;
    private static final int ARRAY_INDEX_EMAIL = 6;
    private static final int ARRAY_INDEX_APPSECRET = 7;
    private static final int ARRAY_INDEX_TARGET_APPID = 8;
    private static final int ARRAY_INDEX_DATA_NETWORK = 9;

    /**
     * A connect request travels as "msgtype: command;action: connect-req": major parts split on
     * ';', and each part's value follows ':'.
     */
    private static final String SMS_MINOR_SPLIT = ":";
    private static final String SMS_MAJOR_SPLIT = ";";
    private static final String SMS_ACTION = "action";
    private static final String SMS_MSG_TYPE = "msgtype";
    private static final String SMS_ACTION_TYPE_CONNECT_REQUEST = "connect-req";
    private static final String SMS_ACTION_TYPE_CLOSE_CONNECTION = "close-connection";
    private static final String SMS_MSG_TYPE_CMD = "command";
    private static final String SMS_MSG_TYPE_DATA = "data";

    /**
     * What codes handled by HandlerCallback on the SCSManager thread.
     */
    private static final int MSG_UPDATE_ERROR = 0;
    private static final int MSG_TERMINATE_CORE = 1;
    private static final int MSG_UPDATE_SCS_NETWORK_TYPE = 2;
    private static final int MSG_GET_GROUP_PEER_LIST = 3;
    private static final int MSG_CLOSE_CONNECTION_AND_LOG_OFF = 4;
    private static final int MSG_CLOSE_CONNECTION = 5;
    private static final int MSG_PEER_OFFLINE = 6;
    private static final int MSG_PEER_ONLINE = 7;
    private static final int MSG_CONNECT_TO_PEER = 8;
    private static final int MSG_INITIALIZE_CORE = 9;
    private static final int MSG_REGISTER_LIB_CALLBACK = 10;

    /**
     * Directory where the core writes its logs. logfileDump copies it under external storage, and
     * checkScsLogMaxFileSizeAndDelete prunes it.
     */
    private static final String SCS_LOG_SourceDIR = "/data/data/com.samsung.accessory/scs/";
    private static final String SCS_LOG_DestinationDIR = "/log/scs/";
    /**
     * Only the length of this name is used: log files whose names have the same length are never
     * pruned.
     */
    private static final String SCS_LOG_CURRENTFILE_EXAMPLE = "scs_masi_20140423";
    /**
     * Pruning starts when the log directory holds at least 1 MiB (1,048,576 bytes).
     */
    private static final long SCS_LOG_MAX_FILE_SIZE = 1024 * 1024;
    /**
     * True while logfileDump copies files, so pruning returns early instead of deleting files
     * mid-copy.
     */
    private static boolean SCS_LOG_DUMPING = false;

    /**
     * Connect result that is retried with a delay.
     */
    private static final int SCS_MASI_SEC_CONN_ERROR_FAIL = -6;
    public static final int SCS_MASI_SEC_RECV_ERROR_SOCKET_DISCONNECTED = -4;
    /**
     * Recv result meaning only the read timeout elapsed; both read helpers call recv again on it.
     */
    private static final int SCS_MASI_SEC_RECV_ERROR_TIME_OUT = -3;
    /**
     * A cached account string must split into exactly 10 fields, and a peer-map entry into exactly
     * 2.
     */
    private static final int CACHED_DATA_SIZE = 10;
    private static final int CACHED_SPLIT_SIZE = 2;
    private static final String SCS_PREFS = "SCSPreferences";
    private static final String SCS_CACHE_DELIMETER = ";";

    /**
     * Single thread for all handler messages and posted runnables, so holder state changes made
     * there are serialized.
     */
    private static HandlerThread sScsRequestThread;
    private static Handler sRequestHandler;
    /**
     * Repeating broadcast runnable; non-null while requestScsData's loop may be active.
     */
    private Runnable sRunnableReqAccInfo;

    static {
        // Started in the static initializer so the handler exists before any instance or callback
        // uses it. getLooper waits until the thread has a looper.
        sScsRequestThread = new HandlerThread("SCSManager");
        sScsRequestThread.start();
        Looper looper = sScsRequestThread.getLooper();
        if (looper != null) {
            if (sRequestHandler == null) {
                sRequestHandler = new Handler(looper, new HandlerCallback());
            }
        }
    }

    /**
     * Dispatches manager messages on the SCSManager thread. arg1 carries error, network type or
     * connection id, and obj carries a peer id.
     */
    private static class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // Fails every pending attempt with the error in arg1. With no holders at all, the
                // error goes instead to every generic-service client.
                case MSG_UPDATE_ERROR:
                    SALogger.print(TAG, 2, 1, "MSG_UPDATE_ERROR: error=" + Integer.toHexString(msg.arg1));
                    if(sSCSConnectionsMap.size() > 0) {
                        for (Map.Entry<String, ScsConnectionHolder> e : sSCSConnectionsMap.entrySet()) {
                            // Only QUEUED and CONNECT_IN_PROGRESS holders get a callback, with
                            // connection id -1.
                            if (e.getValue().state == SCS_STATE_QUEUED || e.getValue().state == SCS_STATE_CONNECT_IN_PROGRESS) {
                                e.getValue().state = SCS_STATE_DISCONNECTED;
                                e.getValue().callback.onPeerConnectionAttempt(msg.arg1, -1);
                            }
                        }
                        // The clear also drops holders in other states, including connected ones,
                        // without any callback.
                        sSCSConnectionsMap.clear();
                    }
                    else {
                        //We dont have any client requesting connection!
                        //Hence will simply send this info across all connected services.
                        notifyError(SCS_INIT_ERROR, msg.arg1);
                    }
                    break;

                case MSG_TERMINATE_CORE:
                    SALogger.print(TAG, 2, 2, "MSG_TERMINATE_CORE");
                    coreTerminate();
                    break;

                case MSG_UPDATE_SCS_NETWORK_TYPE:
                    SALogger.print(TAG, 2, 2, "MSG_UPDATE_SCS_NETWORK_TYPE: " + msg.arg1);
                    SecLibJNI.getInstance().networkChanged((char) msg.arg1);
                    break;

                case MSG_GET_GROUP_PEER_LIST:
                    SALogger.print(TAG, 2, 2, "MSG_GET_GROUP_PEER_LIST");
                    SAScsManager.getInstance().getGroupPeerList();
                    break;

                // arg1 is the connection id and obj the peer id, as posted by
                // closeConnectionAndUpdateCallback.
                case MSG_CLOSE_CONNECTION_AND_LOG_OFF:
                    int connId = msg.arg1;
                    String peerId = (String) msg.obj;
                    ScsConnectionHolder conn;
                    boolean informPeerLost = false;
                    // The holder is fetched before closeConnection removes it from the map, so its
                    // state and callback are still available afterwards.
                    conn = getInstance().getConnection(peerId);
                    if(conn != null && conn.state == SCS_STATE_DORMANT)
                        informPeerLost = true;
                    SALogger.print(TAG, 2, 2, "MSG_CLOSE_CONNECTION_AND_LOG_OFF[" + connId + "]: " + peerId + " informPeerLost = " + informPeerLost);
                    // Also terminates the core and, for a server-side holder, schedules
                    // re-initialization.
                    SAScsManager.getInstance().closeConnection(peerId, connId);
                    if(conn != null && conn.callback != null) {
                        // A DORMANT holder reports the peer as lost; any other state reports
                        // ERROR_SCS + ERROR_SCS_CONNECTION_SERVER_FAILED with the closed
                        // connection id.
                        if(informPeerLost)
                            conn.callback.onPeerLost(peerId);
                        else
                            conn.callback.onPeerConnectionAttempt(ERROR_SCS + ERROR_SCS_CONNECTION_SERVER_FAILED, connId);
                    }
                    break;

                // Closes a connection id without touching the map; peerConnNotify posts it for
                // inbound connections from peers with no known address.
                case MSG_CLOSE_CONNECTION:
                    SALogger.print(TAG, 2, 2, "MSG_CLOSE_CONNECTION");
                    SecLibJNI.getInstance().close(msg.arg1, SCS_SOCKET_CLOSE_TIMEOUT);
                    break;

                case MSG_PEER_OFFLINE:
                    if(msg.obj != null && msg.obj instanceof String) {
                        peerId = (String)msg.obj;
                        SALogger.print(TAG, 2, 1, "MSG_PEER_OFFLINE : " + peerId);
                        conn = sSCSConnectionsMap.get(peerId);
                        // Only a DORMANT holder reacts to the peer going offline. It moves to
                        // DISCONNECT_IN_PROGRESS and reports the peer as lost.
                        if(conn == null || conn.state != SCS_STATE_DORMANT) {
                            SALogger.print(TAG, 0, 1, " - ignoring peer status change[ OFFLINE ] state not [ DORMANT ]");
                            break;
                        }
                        SALogger.print(TAG, 0, 1, "state[ DORMANT ] - disconnecting, logging off from SCS server...");
                        conn.state = SCS_STATE_DISCONNECT_IN_PROGRESS;
                        conn.callback.onPeerLost(peerId);
                    }
                    else {
                        SALogger.print(TAG, 0, 1, "invalid peerId recevied! " + msg.obj);
                    }
                    break;

                case MSG_PEER_ONLINE:
                    if(msg.obj != null && msg.obj instanceof String) {
                        peerId = (String)msg.obj;
                        SALogger.print(TAG, 2, 2, "MSG_PEER_ONLINE : " + peerId);
                        conn = sSCSConnectionsMap.get(peerId);
                        // An online report for a CONNECTED or DORMANT peer tears down the old
                        // link: the holder moves to DISCONNECT_IN_PROGRESS and reports the peer as
                        // lost.
                        if(conn == null || conn.state == SCS_STATE_DISCONNECTED) {
                            SALogger.print(TAG, 0, 3, "state[ DISCONNECTED ] - ignoring status...");
                            break;
                        }
                        // QUEUED, CONNECT_IN_PROGRESS and DISCONNECT_IN_PROGRESS holders are left
                        // unchanged; a queued one is connected later by a connect-request SMS.
                        if(conn.state != SCS_STATE_CONNECTED &&
                                conn.state != SCS_STATE_DORMANT) {
                            if(conn.state == SCS_STATE_QUEUED){
                                SALogger.print(TAG, 1, 3, "state[ QUEUED ] - ignoring and waiting for con-req notify...");
                                break;
                            }
                            SALogger.print(TAG, 0, 1, " - ignoring status change[ ONLINE ] with connection[" + conn.connId + "] state " + conn.state);
                            break;
                        }
                        SALogger.print(TAG, 0, 1, "state[ CONNECTED / DORMANT ] - disconnecting, logging off from SCS server...");
                        conn.state = SCS_STATE_DISCONNECT_IN_PROGRESS;
                        conn.callback.onPeerLost(peerId);
                        // After the teardown, the server side asks the peer by SMS to connect
                        // again.
                        if(!conn.isClient)//Server only!
                            sendSMSRequestToConnect(peerId);
                    }
                    else {
                        SALogger.print(TAG, 0, 1, "invalid peerId recevied! " + msg.obj);
                    }
                    break;

                // Posted by handleSMSReceived when a connect request arrives for a QUEUED or
                // DORMANT holder.
                case MSG_CONNECT_TO_PEER:
                    if(msg.obj != null && msg.obj instanceof String) {
                        peerId = (String)msg.obj;
                        SALogger.print(TAG, 2, 2, "MSG_CONNECT_TO_PEER: " + peerId);
                        SAScsManager.getInstance().connectToPeer(peerId);
                    }
                    else {
                        SALogger.print(TAG, 0, 1, "invalid peerId recevied! " + msg.obj);
                    }
                    break;

                case MSG_INITIALIZE_CORE:
                    SALogger.print(TAG, 2, 2, "MSG_INITIALIZE_CORE");
                    SAScsManager.getInstance().initializeCore();
                    break;

                // Registers this manager as the native library's callback sink.
                case MSG_REGISTER_LIB_CALLBACK:
                    SALogger.print(TAG, 2, 2, "MSG_REGISTER_LIB_CALLBACK");
                    SecLibJNI.registerCallback(SAScsManager.getInstance());
                    break;

                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; for a plain
            // Handler that method does nothing.
            return false;
        }
    }

    /**
     * Loads the cached peer map and account. With no account it starts the periodic data request.
     * The library callback is registered when this manager logs in (coreInitialize): the one slot
     * stays with SAScsCore's session until then.
     */
    private SAScsManager() {
        // SAScsCore loads the native library whose core both generations share
        SAScsCore.getInstance();
        // Replaces the static initial map with a concurrent copy of the cached address-to-peer-id
        // pairs.
        sPeerIdMap = new ConcurrentHashMap<String, String>(getCachedPeerIds());
        sScsData = getScsData();
        if(sScsData == null)
            requestScsData();
    }

    public synchronized static SAScsManager getInstance() {
        if (null == sSCSManager) {
            sSCSManager = new SAScsManager();
        }
        return sSCSManager;
    }

    public void registerSCSCallback(String peerId, SAScsCallbacks c) {
        // A new holder starts CONNECTED with connection id -1 and isClient false; an existing
        // holder keeps its state and only gets the new callback.
        ScsConnectionHolder s = sSCSConnectionsMap.get(peerId);
        if(s == null) {
            s = new ScsConnectionHolder();
            s.callback = c;
            s.state = SCS_STATE_CONNECTED;
            sSCSConnectionsMap.put(peerId, s);
        }
        else
            s.callback = c;
    }

    public boolean isAddressSCS(String s) {
        // Substring test, so s must be non-null; both addPeerId and disconnectPeer check for null
        // before calling it.
        if (s.contains("SAMSUNG_ACCESSARY_") ||
                s.contains("SAP_"))
            return true;
        return false;
    }

    public String getPeerId(String address) {
        return sPeerIdMap.get(address);
    }

    public void addPeerId(String address, String peerId) {
        // A peer id that is null or fails the substring test is rejected and only logged.
        if (peerId != null && isAddressSCS(peerId)) {
            // The case-insensitive comparison skips the preference write when the same pair is
            // already stored.
            if (sPeerIdMap.containsKey(address) && sPeerIdMap.get(address).equalsIgnoreCase(peerId))
                SALogger.print(TAG, 2, 4, "Device Map already contains this peerId");
            else {
                // The pair is persisted first and then put in memory; the persisted entry for the
                // same address is replaced, compared case-insensitively.
                cachePeerId(address, peerId);
                sPeerIdMap.put(address, peerId);
            }
        }
        else
            SALogger.print(TAG, 0, 1, "Invalid peerId received! " + peerId);
    }

    public String getPrimaryAddress(String peerId) {
        // Reverse lookup by linear scan; returns the address of the first entry whose peer id
        // matches ignoring case.
        for(Map.Entry<String, String> e : sPeerIdMap.entrySet()) {
            if(e.getValue().equalsIgnoreCase(peerId))
                return e.getKey();
        }
        // Returns an empty string, not null, when no address maps to the peer; callers check for
        // both.
        return "";
    }

    /**
     * A missing holder counts as not a client.
     */
    public boolean isClient(String mPeerId) {
        ScsConnectionHolder conn = sSCSConnectionsMap.get(mPeerId);
        return (conn != null) ? conn.isClient : false;
    }

    private void requestScsData() {
        // The runnable broadcasts the request and reposts itself every five minutes, forming a
        // loop that runs until setAccount removes it.
        if (sRunnableReqAccInfo == null) {
            sRunnableReqAccInfo = new Runnable() {
                @Override
                public void run() {
                    Intent reqIntent = new Intent(ACTION_REQUEST_SCS_DATA);
                    reqIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    SAPlatformUtils.getContext().sendBroadcast(reqIntent);
                    SALogger.print(TAG, 2, 4, "Throwing intent: REQUEST_SCS_DATA");
                    // Reposting from inside run keeps exactly one pending instance of the loop.
                    sRequestHandler.postDelayed(sRunnableReqAccInfo, FIVE_MINUTE_IN_MILLISECOND);
                }
            };
        }
        else
            sRequestHandler.removeCallbacks(sRunnableReqAccInfo);
        // Any pending instance was removed just above, so calling this again restarts the loop
        // immediately instead of adding a second chain.
        sRequestHandler.post(sRunnableReqAccInfo);
    }

    /**
     * Synchronized on the instance, so concurrent callers see one state check. Returns ERROR_SCS +
     * ERROR_ACCOUNT_INVALID_OR_NOT_FOUND without account data, and 0 otherwise, including when a
     * core already exists or is starting.
     */
    private synchronized int initializeCore() {
        int result = 0;

        if(sScsData == null) {
            SALogger.print(TAG, 0, 1, "Cannot initialize core because of insufficient data");
            // Without account data, queued requests are dropped silently, and the broadcast loop
            // is restarted to obtain the data.
            sSCSConnectionsMap.clear();
            requestScsData();
            result = ERROR_SCS + ERROR_ACCOUNT_INVALID_OR_NOT_FOUND;
        }
        else if(sCoreState == CORE_INPROGRESS || sCoreState == CORE_INITIALIZED) {
            SALogger.print(TAG, 0, 1, "Core is already initialized or in progress...");
        }
        else {
            // Any earlier init worker is interrupted before a new one starts.
            if(sInitCoreThread != null)
                sInitCoreThread.interrupt();

            // Pending delayed retries are removed so they do not trigger a second initialization.
            sRequestHandler.removeMessages(MSG_INITIALIZE_CORE);
            sCoreState = CORE_INPROGRESS;

            File fileDir = new File(SCS_LOG_SourceDIR);
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure; on failure the attempt goes ahead anyway.
            if(!fileDir.mkdirs() && !fileDir.isDirectory()) {
                SALogger.print(TAG, 0, 1, "Invaild SCS-LOGDIR!");
            }

            sInitCoreThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        coreInitialize();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            sInitCoreThread.start();
            // Watchdog: if coreInitialize has not finished within 60 seconds, MSG_TERMINATE_CORE
            // tears everything down. coreInitialize removes this message once the native call
            // returns.
            sRequestHandler.sendEmptyMessageDelayed(MSG_TERMINATE_CORE, INIT_CORE_TIME_OUT); // 1min
        }
        return result;
    }

    /**
     * Runs on sInitCoreThread. Builds a CoreConfig from sScsData and the platform peer id, logs
     * in, then either connects queued peers or schedules a retry or reports an error.
     */
    private static void coreInitialize() throws InterruptedException {
        // The core is shared with SAScsCore: a session it holds is left alone and this attempt
        // fails. Otherwise terminate first so initialization starts with no core from an earlier
        // attempt, and take the callback slot.
        boolean coreInUse = SecLibJNI.getInstance().getIsLoggedin();
        if (!coreInUse) {
            SecLibJNI.getInstance().terminateCore();
            SecLibJNI.registerCallback(getInstance());
        }

        // The local peer id comes from the platform, not from sScsData.
        String peerId = SAPlatformUtils.getScsPeerId();
        int networkType = SAPlatformUtils.getScsNetworkType();
        SALogger.print(TAG, 0, 2, "Initializing core with peerId: " + peerId);
        SALogger.print(TAG, 0, 4, "sScsData.guid: " + sScsData.guid + " sScsData.appId: " + sScsData.appId
            + " sScsData.GroupId: " + sScsData.groupId + " sScsData.email: " + sScsData.email
                + " networktype: " + networkType
                + " sScsData.targetAppId: " + sScsData.targetAppId);

        // Populate the SCS CoreConfig
        CoreConfig config = new CoreConfig();
        // Keep-alive setting passed to the core; the app id is used as both app id and instance
        // id.
        config.setKeep_alive_timer(SCS_DEFAULT_KEEP_ALIVE_TIME_OUT);
        config.setGroup_id(sScsData.groupId);
        config.setPeer_id(peerId);
        config.setAppid(sScsData.appId);
        config.setInstance_id(sScsData.appId);
        config.setGuid(sScsData.guid);
        config.setEmail(sScsData.email);
        config.setApp_secret(sScsData.appSecret);
        config.setToken(sScsData.token);
        config.setService_port('\u1BA8');
        config.setCtimeout_sec_tcp(2);
        config.setCtimeout_sec_udp(3);
        config.setCtimeout_sec_turn(10);
        config.setCtimeout_sec_plain_udp(3);
        config.setAuth_type('\005');
        config.setNetwork_type((char) networkType);
        config.setServer_type('\000');
        config.setFwk_target('\000');
        config.setCc(sScsData.cc);
        config.setMcc((char) sScsData.mcc);
        config.setLog_level(5);
        config.setLog_path(SCS_LOG_SourceDIR);

        // When SAScsCore holds the session, -1 is used as the result. -1 is in no retry list, so
        // that case falls through to an ERROR_ACCOUNT_INITIALIZATION_FAILED report.
        int result = coreInUse ? -1 : SecLibJNI.getInstance().initializeCore(config);
        // Cancel the intializeCore Timer
        sRequestHandler.removeMessages(MSG_TERMINATE_CORE);
        // On success, every QUEUED holder is connected from this worker thread through the
        // synchronized private connectToPeer.
        if (result >= 0) {
            SALogger.print(TAG, 1, 2, "InitCore SUCCEEDED!");
            sCoreState = CORE_INITIALIZED;
            initializeRetryCount = 0;
            for(Map.Entry<String, ScsConnectionHolder> e : sSCSConnectionsMap.entrySet()) {
                if (e.getValue().state == SCS_STATE_QUEUED)
                    getInstance().connectToPeer(e.getKey());
            }
        }
        else {
            SALogger.print(TAG, 0, 1, "InitCore FAILED!: " + result);
            // The core is terminated only when this attempt owned it.
            if (!coreInUse)
                SecLibJNI.getInstance().terminateCore();
            sCoreState = CORE_UNINITIALIZED;

            // Retryable and authentication codes get up to three delayed retries, so at most four
            // login attempts are made.
            if((ERROR_CODE_LIST_INIT_CORE_RETRY.contains(result)
                    || ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL.contains(result)
                    ) && initializeRetryCount < 3) {

                // Delay = 60000 × (count + 1) / 20 ms, giving 3000, 6000 and 9000 ms for counts 0,
                // 1 and 2.
                sRequestHandler.sendEmptyMessageDelayed(MSG_INITIALIZE_CORE, INIT_CORE_TIME_OUT * (initializeRetryCount + 1) / SCS_SOCKET_READ_MAX_RETRY_CNT);
                SALogger.print(TAG, 0, 1, "login  retrycount[" + initializeRetryCount + "]");
                initializeRetryCount++;
            }
            else {
                // The error is posted through MSG_UPDATE_ERROR, so pending holders are failed on
                // the handler thread.
                if(ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL.contains(result))
                    Message.obtain(sRequestHandler, MSG_UPDATE_ERROR, ERROR_SCS + ERROR_ACCOUNT_AUTHENTICATION_FAILED, -1).sendToTarget();
                else
                    Message.obtain(sRequestHandler, MSG_UPDATE_ERROR, ERROR_SCS + ERROR_ACCOUNT_INITIALIZATION_FAILED, -1).sendToTarget();
                initializeRetryCount = 0;
            }
        }
    }

    public static void terminateCore() {
        // INPROGRESS counts as initialized here, so an in-flight login is also torn down.
        if(sCoreState == CORE_UNINITIALIZED)
            SALogger.print(TAG, 2, 4, "Core is uninitialized. No need to terminate..");
        else
            sRequestHandler.sendEmptyMessage(MSG_TERMINATE_CORE);
    }

    private static void coreTerminate() {
        // Stops an in-flight login thread; its later native result still runs coreInitialize's
        // result handling.
        if(sInitCoreThread != null) {
            sInitCoreThread.interrupt();
            sInitCoreThread = null;
        }
        // Pending retries and the watchdog are removed so neither fires after this teardown.
        sRequestHandler.removeMessages(MSG_INITIALIZE_CORE);
        sRequestHandler.removeMessages(MSG_TERMINATE_CORE);
        // Every holder is dropped without callbacks; error and close paths that need callbacks
        // deliver them before reaching this.
        sSCSConnectionsMap.clear();
        SALogger.print(TAG, 2, 4, "cleared all states and terminating core...");
        // The native core is terminated only when this manager's state shows it started or owns
        // one.
        if(sCoreState == CORE_UNINITIALIZED)
            SALogger.print(TAG, 0, 1, "SCS Core already in Terminated state!");
        else {
            SecLibJNI.getInstance().terminateCore();
            sCoreState = CORE_UNINITIALIZED;
            SALogger.print(TAG, 1, 4, "SCS Core Terminated SUCCESSFULLY");
        }
        initializeRetryCount = 0;
    }

    private static void notifyError(int resultCode, int errorCode) {
        // Iterates a snapshot of the client values so the loop does not walk the live collection.
        List<SAGenericServiceNative.SAGenericFwConnection> clientConnections = new ArrayList<SAGenericServiceNative.SAGenericFwConnection>(SAGenericServiceNative.sClientele.values());
        for (SAGenericServiceNative.SAGenericFwConnection c : clientConnections)
            c.notifyOnError(resultCode, errorCode);
    }

    private Vector<PeerInfo> getGroupPeerList() {
        Vector<PeerInfo> pList = new Vector<PeerInfo>();
        // The native call fills pList in place; each entry is logged and the list is returned.
        SecLibJNI.getInstance().getGroupPeerList(sScsData.groupId, pList);
        for(int i=0; i<pList.size(); i++) {
            PeerInfo pi = pList.get(i);
            SALogger.print(TAG, 2, 4, "Available Peer["+ i +"] ID: " + pi.getPeer_id());
        }
        return pList;
    }

    public int connectToPeer(String peerId, SAScsCallbacks c) {
        ScsConnectionHolder conn = sSCSConnectionsMap.get(peerId);
        // Returns distinct negative codes for an attempt already queued or in progress, and for an
        // existing CONNECTED holder.
        if(conn != null && (conn.state == SCS_STATE_QUEUED
                || conn.state == SCS_STATE_CONNECT_IN_PROGRESS) ) {
            SALogger.print(TAG, 1, 1, "A Connection already attempted with peer: " + peerId + " , hence ignoring...");
            return -1879048173;
        }
        if(conn != null && conn.state == SCS_STATE_CONNECTED) {
            SALogger.print(TAG, 1, 1, "A Connection already exists with peer: " + peerId + " , hence ignoring...");
            return -1879048177;
        }
        // Only a new holder takes c and is marked as the client side; a reused holder in another
        // state keeps its own callback.
        if(conn ==  null) {
            conn = new ScsConnectionHolder();
            conn.callback = c;
            conn.isClient = true;
            sSCSConnectionsMap.put(peerId, conn);
        }
        return connectToPeer(peerId);
    }

    public int activatePeer(String peerId) {
        ScsConnectionHolder conn = sSCSConnectionsMap.get(peerId);
        // Returns -1 when no holder exists. A client reconnects directly, while a server asks the
        // peer by SMS to connect.
        if(conn == null) {
            SALogger.print(TAG, 2, 1, "Cannot activate the connection with Peer: " + peerId + " No connection found in map!");
            return -1;
        }
        int result = -1;
        if(conn.isClient)
            result = connectToPeer(peerId);
        else {
            result = sendSMSRequestToConnect(peerId);
        }
        return result;
    }

    private synchronized int connectToPeer(String peerId) {
        int result = -1;
        // Decision ladder: no holder fails with -1; without a core the holder queues and init
        // starts; a connected holder is left alone; an offline peer queues; otherwise a blocking
        // connect runs.
        ScsConnectionHolder conn = sSCSConnectionsMap.get(peerId);
        if(conn == null) {
            SALogger.print(TAG, 0, 1, "Cannot proceed with connect! Peer " + peerId + " NOT found in map!");
        }
        else if(sCoreState != CORE_INITIALIZED) {
            // The request is queued and the result of initializeCore is returned; coreInitialize
            // connects queued holders after a successful login.
            SALogger.print(TAG, 0, 1, "Connect request QUEUED, initialzing core...");
            conn.state = SCS_STATE_QUEUED;
            result = initializeCore();
        }
        else if(conn.state == SCS_STATE_CONNECTED) {
            SALogger.print(TAG, 0, 1, "Cannot proceed with connect! (Peer " + peerId + " already CONNECTED)");
        }
        else if(!isPeerAvailable(peerId)) {
            // The holder stays QUEUED; a later connect-request SMS or a successful core
            // initialization connects it.
            SALogger.print(TAG, 0, 1, "Connect request QUEUED for peer " + peerId + "; will be attempted on peer status callback...");
            conn.state = SCS_STATE_QUEUED;
            result = 0;
        }
        else {
            //Connect to the peer
            SALogger.print(TAG, 2, 4, "connecting to peer: " + peerId + " appId: " + sScsData.targetAppId);

            // The connect call blocks; CONNECT_IN_PROGRESS makes the public connectToPeer and the
            // SMS handler ignore duplicate requests meanwhile.
            conn.state = SCS_STATE_CONNECT_IN_PROGRESS;
            ConnInfo ci = new ConnInfo();
            int res = SecLibJNI.getInstance().connect(sScsData.groupId, sScsData.targetAppId, peerId, ci);
            if (res >= 0) {
                conn.state = SCS_STATE_CONNECTED;
                conn.connId = ci.getConn_id();
                SALogger.print(TAG, 1, 2, "Connection["+ conn.connId +"] SUCCEDED with peer " + peerId);
                // Pending retries are cancelled before the callback learns the new connection id.
                conn.clearRetry();
                conn.callback.onPeerConnectionAttempt(res, conn.connId);
            }
            else if(res == SCS_MASI_SEC_CONN_ERROR_FAIL && conn.retryAttemt < SCS_SOCKET_CONNECT_MAX_RETRY_CNT) {
                // A failure code of -6 is retried through the handler after
                // SCS_CONNECT_RETRY_INTERVAL, up to three times.
                conn.retryAttemt++;
                SALogger.print(TAG, 2, 1, "Connect failed! retrying[" + conn.retryAttemt + "]...");
                // One runnable per holder is reused, and any pending copy is removed before
                // reposting, so at most one retry is scheduled.
                if(conn.retryRunnable == null)
                    conn.retryRunnable = new ConnectRetryRunnable(peerId);
                else
                    sRequestHandler.removeCallbacks(conn.retryRunnable);
                sRequestHandler.postDelayed(conn.retryRunnable, SCS_CONNECT_RETRY_INTERVAL);
            }
            else {
                // A failure while the peer shows online is final: the holder is removed and the
                // callback gets a peer-failure or server-failure code. If the peer is offline, the
                // holder goes back to QUEUED.
                if(isPeerAvailable(peerId)) {
                    SALogger.print(TAG, 2, 1, "Connect failed! result=" + res + " [Peer: " + peerId + " already logged in]");
                    conn.state = SCS_STATE_DISCONNECTED;
                    sSCSConnectionsMap.remove(peerId);
                    if(ERROR_CODE_LIST_CONNECT_PEER_FAIL.contains(res))
                        conn.callback.onPeerConnectionAttempt(ERROR_SCS + ERROR_SCS_CONNECTION_PEER_FAILED, ci.getConn_id());
                    else
                        conn.callback.onPeerConnectionAttempt(ERROR_SCS + ERROR_SCS_CONNECTION_SERVER_FAILED, ci.getConn_id());
                }
                else {
                    SALogger.print(TAG, 0, 1, "Connect failed! res=" + res + " request QUEUED for peer " + peerId + "; will be attempted on peer login callback...");
                    conn.state = SCS_STATE_QUEUED;
                }
                conn.clearRetry();
            }
            // Every connect attempt returns 0, even when it fails; failures reach the caller
            // through the callback instead.
            result = 0;
        }
        return result;
    }

    /**
     * Retries the private connectToPeer for one peer; posted to sRequestHandler, so retries run on
     * the handler thread.
     */
    private static class ConnectRetryRunnable implements Runnable {
        String peerId;

        public ConnectRetryRunnable(String peerid) {
            peerId = peerid;
        }

        @Override
        public void run() {
            SAScsManager.getInstance().connectToPeer(peerId);
        }
    }

    public boolean disconnectPeer(String peerId) {
        // Closing through closeConnection also terminates the core, so every other holder is
        // dropped too.
        if (peerId != null && isAddressSCS(peerId)) {
            ScsConnectionHolder s = sSCSConnectionsMap.get(peerId);
            if(s == null)
                SALogger.print(TAG, 2, 1, "Disconnect failed! PeerId: " + peerId + " NOT found in map!");
            else {
                closeConnection(peerId, s.connId);
                SALogger.print(TAG, 2, 4, "Connection[Id:" + s.connId + "] closed with PeerId: " + peerId + " successfully.");
                return true;
            }
        }
        else
            SALogger.print(TAG, 2, 1, "Disconnect failed! invalid PeerId: " + peerId);

        return false;
    }

    private boolean isPeerAvailable(String peerId) {
        boolean result = false;
        PeerInfo peerInfo = new PeerInfo();
        // A negative result from getPeerInfo counts as offline; otherwise only status 1 counts as
        // online.
        int res = SecLibJNI.getInstance().getPeerInfo(sScsData.groupId, sScsData.targetAppId, peerId, peerInfo);
        if (res < 0) {
            SALogger.print(TAG, 0, 1, "getPeerInfo() : peer OFFLINE!");
        }
        else {
            SALogger.print(TAG, 2, 3, "getPeerInfo() : peer " + (peerInfo.getPeer_status() == PEER_STATUS_ONLINE ? "ONLINE" : "OFFLINE"));
            result = (peerInfo.getPeer_status() == PEER_STATUS_ONLINE) ? true : false;
        }
        return result;
    }

    public boolean isPeerAvailable(int connId) {
        boolean result = false;
        // Maps the connection id to a peer through a linear scan of holders.
        String peerId = getPeerForConnection(connId);
        if(peerId != null)
            result = isPeerAvailable(peerId);
        else
            SALogger.print(TAG, 0, 1, "isPeerAvailable() : Peer not found for connection[" + connId + "] !");
        return result;
    }

    public boolean setConnectionDormant(int connId) {
        boolean result = true;
        // Returns false only when no holder has this id; the close result is only logged.
        ScsConnectionHolder conn = getConnection(connId);
        if(conn != null) {
            conn.clearRetry();
            conn.state = SCS_STATE_DORMANT;
            SALogger.print(TAG, 1, 3, "SCS connection moved to DORMANT!");
            // The socket is closed but the holder stays in the map as DORMANT with its old id, so
            // a later inbound connection or peer-status change can reactivate or release it.
            int res = SecLibJNI.getInstance().close(connId, SCS_SOCKET_CLOSE_TIMEOUT);
            SALogger.print(TAG, 2, 4, "closed conn["+ connId +"] : res=" + res);
        }
        else {
            SALogger.print(TAG, 0, 1, "setConnectionDormant() : Failed to find matching connection object for connId: " + connId + " !");
            result = false;
        }
        return result;
    }

    public String getPeerForConnection(int connId) {
        // Linear scan returning the first holder with this id; a lookup with -1 can match any
        // holder that has no connection yet.
        for(Map.Entry<String, ScsConnectionHolder> conn : sSCSConnectionsMap.entrySet()) {
            if(conn.getValue().connId == connId)
                return conn.getKey();
        }
        return null;
    }

    public int getConnectionId(String peerId) {
        ScsConnectionHolder conn = sSCSConnectionsMap.get(peerId);
        return (conn != null) ? conn.connId : -1;
    }

    private ScsConnectionHolder getConnection(String peerId) {
        return sSCSConnectionsMap.get(peerId);
    }

    private ScsConnectionHolder getConnection(int connId) {
        for(ScsConnectionHolder v : sSCSConnectionsMap.values()) {
            if(v.connId == connId)
                return v;
        }
        return null;
    }

    public void closeConnection(String peerId, int connId) {
        SALogger.print(TAG, 2, 3, "CLOSE_CONNECTION["+ connId +"]");

        // Removed first so a pending retry does not start a login during the teardown.
        sRequestHandler.removeMessages(MSG_INITIALIZE_CORE);

        int result = SecLibJNI.getInstance().close(connId, SCS_SOCKET_CLOSE_TIMEOUT);
        SALogger.print(TAG, 2, 3, "Closed Connection[" + connId + "] : res=" + result);
        // The holder is taken out before coreTerminate clears the map, so its isClient flag can
        // still decide the re-initialization below.
        ScsConnectionHolder conn = sSCSConnectionsMap.remove(peerId);
        if(conn != null) {
            conn.clearRetry();
            conn.state = SCS_STATE_DISCONNECTED;
        }
        // Terminates the core and clears every holder, not just this peer's.
        coreTerminate();

        // Posted after coreTerminate, which removes pending MSG_INITIALIZE_CORE messages and would
        // otherwise cancel it; the server side logs in again after 10 seconds.
        if(conn != null && !conn.isClient) {//If server, start a timer to initalize core!
            sRequestHandler.sendEmptyMessageDelayed(MSG_INITIALIZE_CORE, SCS_SOCKET_CLOSE_TIMEOUT * 1000);
        }
    }

    private void closeConnectionAndUpdateCallback(String peerId, int connId) {
        // Posts to the handler so the close and the callback run on the handler thread.
        Message.obtain(sRequestHandler, MSG_CLOSE_CONNECTION_AND_LOG_OFF, connId, -1, peerId).sendToTarget();
    }

    public boolean isConnectionInstanceAvailable(String peerId) {
        return sSCSConnectionsMap.containsKey(peerId);
    }

    public int isCoreInitiated() {
        return sCoreState;
    }

    private ScsData getScsData() {
        // Reads the cached account string; null means nothing has been stored.
        String data = SAPlatformUtils.getContext().getSharedPreferences(SCS_PREFS, Context.MODE_PRIVATE).getString(PREF_KEY_DATA, null);
        ScsData d;
        if(data == null) {
            SALogger.print(TAG, 2, 1, "No cached scs data found!");
            d = null;
        }
        else {
            // A stored field containing the delimiter would change the split count, and the cache
            // would then be treated as incomplete.
            String[] s = data.split(SCS_CACHE_DELIMETER);
            if(s == null || s.length != CACHED_DATA_SIZE) {
                SALogger.print(TAG, 2, 1, "Cached data is incomplete!");
                d = null;
            }
            else {
                d = new ScsData();
                d.groupId = s[ARRAY_INDEX_GROUPID];
                d.appId = s[ARRAY_INDEX_APPID];
                d.token = s[ARRAY_INDEX_TOKEN];
                d.cc = s[ARRAY_INDEX_CC];
                // mcc was written as a decimal integer by setAccount and is parsed back the same
                // way.
                d.mcc = Integer.parseInt(s[ARRAY_INDEX_MCC]);
                d.guid = s[ARRAY_INDEX_GUID];
                d.email = s[ARRAY_INDEX_EMAIL];
                d.appSecret = s[ARRAY_INDEX_APPSECRET];
                d.targetAppId = s[ARRAY_INDEX_TARGET_APPID];
            }
        }
        return d;
    }

    public boolean setAccount(String guid, String appId, String token, String cc, int mcc,
            String email, String appSecret, String targetAppId, Boolean dataNetwork) {
        // Every string must be non-null and non-empty and mcc must be positive; otherwise nothing
        // is stored and false is returned.
        if (guid == null || guid.isEmpty() || appId == null || appId.isEmpty() ||

                token == null || token.isEmpty() || cc == null || cc.isEmpty() ||

                mcc <= 0 || email == null || email.isEmpty() || appSecret == null || appSecret.isEmpty()
                || targetAppId == null || targetAppId.isEmpty()) {

            SALogger.print(TAG, 0, 1, "Invalid account data received!");
            return false;
        }
        SharedPreferences prefs = SAPlatformUtils.getContext().getSharedPreferences(SCS_PREFS, Context.MODE_PRIVATE);
        String d = prefs.getString(PREF_KEY_DATA, null);
        if(d != null) {
            String[] s = d.split(SCS_CACHE_DELIMETER);
            if(s != null && s.length == CACHED_DATA_SIZE) {
                // The group id is recomputed from guid and appId for the comparison. Strings are
                // compared ignoring case and mcc numerically, and on a full match true is returned
                // with nothing changed.
                if(      s[ARRAY_INDEX_GROUPID].equalsIgnoreCase(generateGroupId(guid, appId))
                        && s[ARRAY_INDEX_APPID].equalsIgnoreCase(appId)
                        && s[ARRAY_INDEX_TOKEN].equalsIgnoreCase(token)
                        && s[ARRAY_INDEX_CC].equalsIgnoreCase(cc)
                        && Integer.parseInt(s[ARRAY_INDEX_MCC]) == mcc
                        && s[ARRAY_INDEX_GUID].equalsIgnoreCase(guid)
                        && s[ARRAY_INDEX_EMAIL].equalsIgnoreCase(email)
                        && s[ARRAY_INDEX_APPSECRET].equalsIgnoreCase(appSecret)
                        && s[ARRAY_INDEX_TARGET_APPID].equalsIgnoreCase(targetAppId)
                        && Boolean.parseBoolean(s[ARRAY_INDEX_DATA_NETWORK]) == dataNetwork
                        ) {
                    SALogger.print(TAG, 1, 4, "Account data matching with the cached one.");
                    return true;
                }
            }
        }
        // New data stops the account-request loop and cancels any pending watchdog termination.
        if(sRequestHandler != null) {
            sRequestHandler.removeMessages(MSG_TERMINATE_CORE);
            if(sRunnableReqAccInfo != null) {
                sRequestHandler.removeCallbacks(sRunnableReqAccInfo);
                sRunnableReqAccInfo = null;
            }
        }
        // The existing ScsData object is updated in place when present; the core is not
        // re-initialized here.
        if(sScsData == null)
            sScsData = new ScsData();
        sScsData.groupId = generateGroupId(guid, appId);
        sScsData.guid = guid;
        sScsData.appId = appId;
        sScsData.token = token;
        sScsData.cc = cc;
        sScsData.mcc = mcc;
        sScsData.email = email;
        sScsData.appSecret = appSecret;
        sScsData.targetAppId = targetAppId;
        sScsData.dataNetwork = dataNetwork;

        SharedPreferences.Editor e = prefs.edit();
        // Field order must match the ARRAY_INDEX constants that getScsData and the comparison
        // above read.
        String data = sScsData.groupId + SCS_CACHE_DELIMETER
                + sScsData.appId + SCS_CACHE_DELIMETER
                + sScsData.token + SCS_CACHE_DELIMETER
                + sScsData.cc + SCS_CACHE_DELIMETER
                + sScsData.mcc + SCS_CACHE_DELIMETER
                + sScsData.guid + SCS_CACHE_DELIMETER
                + sScsData.email + SCS_CACHE_DELIMETER
                + sScsData.appSecret + SCS_CACHE_DELIMETER
                + sScsData.targetAppId + SCS_CACHE_DELIMETER
                + sScsData.dataNetwork;
        e.putString(PREF_KEY_DATA, data);
        // apply writes asynchronously, so the in-memory sScsData is current before the preference
        // file is.
        e.apply();
        SALogger.print(TAG, 1, 2, "Account Data cached suucessfully");
        return true;
    }

    private HashMap<String, String> getCachedPeerIds() {
        HashMap<String, String> map;
        // Each set entry is address;peerId; entries that do not split into exactly two parts are
        // skipped.
        Set<String> data = SAPlatformUtils.getContext().getSharedPreferences(SCS_PREFS, Context.MODE_PRIVATE).getStringSet(PREF_KEY_MAP, null);
        if(data == null) {
            SALogger.print(TAG, 2, 1, "No cached Peer Ids found!");
            map = new HashMap<String, String>();
        }
        else {
            map = new HashMap<String, String>();
            for(String s : data) {
                String[] r = s.split(SCS_CACHE_DELIMETER);
                if(r != null && r.length == CACHED_SPLIT_SIZE)
                    map.put(r[0], r[1]);
            }
        }
        return map;
    }

    private void cachePeerId(String addr, String peerId) {
        SharedPreferences prefs = SAPlatformUtils.getContext().getSharedPreferences(SCS_PREFS, Context.MODE_PRIVATE);
        // A copy is used because the set returned by getStringSet must not be modified.
        Set<String> data = prefs.getStringSet(PREF_KEY_MAP, null);
        if(data == null)
            data = new TreeSet<String>();
        else
            // The set returned by SharedPreferences must not be modified in place
            data = new TreeSet<String>(data);
        String toRemove = "";
        for(String s : data) {
            String[] r = s.split(SCS_CACHE_DELIMETER);
            // Finds the existing entry for the address ignoring case, so re-adding an address
            // replaces its peer id instead of adding a second entry.
            if(r != null && r.length == CACHED_SPLIT_SIZE && r[0].equalsIgnoreCase(addr)){
                toRemove = s;
                break;
            }
        }
        if(!toRemove.isEmpty())
            data.remove(toRemove);
        // The new pair is added after the old one is removed, and the whole set is written back.
        data.add(addr + SCS_CACHE_DELIMETER + peerId);
        SharedPreferences.Editor e = prefs.edit();
        e.putStringSet(PREF_KEY_MAP, data);
        e.apply();
    }

    private String generateGroupId(String guid, String appId){
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("SHA-256");
            // SHA-256 of guid concatenated with appId, encoded as UTF-8; Java platforms must
            // support both, so the null return is not expected in practice.
            byte[] data = mdEnc.digest((guid + appId).getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (byte element : data) {
                // Masking with 0xFF turns a negative byte into 0–255, e.g. -1 becomes 255 → "ff",
                // and a one-digit result such as 0x0A → "a" is padded to "0a".
                String hex = Integer.toHexString(element & 0xFF);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            // Keeps the first 24 hex characters, i.e. the first 12 of the 32 digest bytes.
            return hexString.toString().substring(0, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int readDataBufferBlocking(int connId, int bytesToread, byte[] buffer){
        int result = SecLibJNI.getInstance().recv(connId, buffer, bytesToread, SCS_SOCKET_READ_TIMEOUT);
        // Keeps calling recv while it reports a timeout, so the method returns only on data, an
        // error or a disconnect.
        while(result == SCS_MASI_SEC_RECV_ERROR_TIME_OUT) {
            result = SecLibJNI.getInstance().recv(connId, buffer, bytesToread, SCS_SOCKET_READ_TIMEOUT);
        }
        if(result > 0)
            SAPlatformUtils.updateSapSocketAccessTime();
        return result;
    }

    public int readDataBuffer(int connId, int bytesToread, byte[] buffer){
        int result;
        int count = 0;
        // Runs at most 21 recv calls: count is 21 after the 21st timeout and the condition count
        // <= 20 ends the loop, about 63 seconds at 3 seconds each; only the first 19 timeouts are
        // logged.
        do{
            result = SecLibJNI.getInstance().recv(connId, buffer, bytesToread, SCS_SOCKET_READ_TIMEOUT);
            count++;
            if(result == SCS_MASI_SEC_RECV_ERROR_TIME_OUT && count < SCS_SOCKET_READ_MAX_RETRY_CNT)
                SALogger.print(TAG, 0, 1, "read timed out! re-trying["+ count +"] for packet again...");
        }while(result == SCS_MASI_SEC_RECV_ERROR_TIME_OUT && count <= SCS_SOCKET_READ_MAX_RETRY_CNT);

        // Only a positive byte count refreshes the platform access time.
        if(result > 0)
            SAPlatformUtils.updateSapSocketAccessTime();

        return result;
    }

    public int writeData(int connId, int bufferLength, byte[] frame){
        // Sends with the write timeout from Config; a positive result refreshes the access time.
        int result = SecLibJNI.getInstance().send(connId, frame, bufferLength, true, SCS_SOCKET_WRITE_TIMEOUT);
        if(result > 0)
            SAPlatformUtils.updateSapSocketAccessTime();
        return result;
    }

    @Override
    public int groupPeerStatusNotify(PeerInfo peerInfo) {
        // Status 0 posts MSG_PEER_OFFLINE and status 1 posts MSG_PEER_ONLINE, so holder changes
        // happen on the handler thread; other values are ignored and 0 is returned.
        SALogger.print(TAG, 2, 4, "groupPeerStatusNotify() : Peeer: " + peerInfo.getPeer_id() + " status[" + (int) peerInfo.getPeer_status() + "]");
        if(peerInfo.getPeer_status() == 0)
            Message.obtain(sRequestHandler, MSG_PEER_OFFLINE, peerInfo.getPeer_id()).sendToTarget();
        else if(peerInfo.getPeer_status() == PEER_STATUS_ONLINE)
            Message.obtain(sRequestHandler, MSG_PEER_ONLINE, peerInfo.getPeer_id()).sendToTarget();
        return 0;
    }

    @Override
    public int peerConnNotify(PeerInfo peerInfo, int conn_id, char conn_type) {
        // Handles an inbound connection; the caller's peer must have a cached address, or the
        // connection is closed through the handler.
        String peerId = peerInfo.getPeer_id();
        String primaryAdd = getPrimaryAddress(peerId);
        if(primaryAdd == null || primaryAdd.isEmpty()){
            SALogger.print(TAG, 0, 1, "Primary address NOT found for Peer: " + peerId + " ! closing down the connection...");
            Message.obtain(sRequestHandler, MSG_CLOSE_CONNECTION, conn_id, -1).sendToTarget();
            return 0;
        }
        //1. We have a valid peerid(server).
        SALogger.print(TAG, 0, 0, "Received CONNECT request @ the HOST side!!! This should not happen! anyway proceeding...");
        // A CONNECTED holder keeps its current connection and ignores the new id. A DORMANT holder
        // takes the new id and is reported active without a new session.
        ScsConnectionHolder conn = sSCSConnectionsMap.get(peerId);
        if(conn != null) {
            if(conn.state == SCS_STATE_CONNECTED) {
                SALogger.print(TAG, 0, 1, "Already connected["+ conn.connId +"] with PeerId: " + peerId + "! Hence ignoring this connection[" + conn_id + "]...");
                return 0;
            }
            if(conn.state == SCS_STATE_DORMANT) {
                SALogger.print(TAG, 1, 2, "Connection["+ conn.connId +"] in DORMANT state for PeerId: " + peerId + "; accepted new connection["+ conn_id +"] & activiating...");
                conn.state = SCS_STATE_CONNECTED;
                conn.connId = conn_id;
                conn.callback.onPeerConnectionAttempt(0, conn_id);
                return 0;
            }
            // A QUEUED holder is converted to a server-side CONNECTED holder and continues to
            // session setup below; holders in other states continue with their fields unchanged.
            if(conn.state == SCS_STATE_QUEUED) {
                SALogger.print(TAG, 0, 1, "Salvaging the connection["+ conn_id +"] for PeerId: " + peerId + "["+ conn.connId +"]...");
                conn.state = SCS_STATE_CONNECTED;
                conn.connId = conn_id;
                conn.isClient = false;
            }
        }
        // A new holder has no callback until registerSCSCallback sets one.
        if(conn == null) {
            conn = new ScsConnectionHolder();
            conn.state = SCS_STATE_CONNECTED;
            conn.connId = conn_id;
            sSCSConnectionsMap.put(peerId, conn);
        }
        SALogger.print(TAG, 1, 2, "Received a CONNECT request["+ conn_id +"] from peer: " + peerId + " with primary address: " + primaryAdd);

        //2. Initiate the setup
        SADevice device = new SADevice(SCS_SERVER_DEFAULT_ID, SCS_SERVER_DEFAULT_NAME, primaryAdd, 2, SADiscoveryConstants.TRANSPORT_SCS, 0);
        // The session is set up while the device carries the primary address; the address is
        // switched to the peer id only for the SAScsDevice that serves this connection.
        device.setId(SADiscoveryConstants.getRandomGenerator());
        if (SADiscoveryCore.setupDefaultSession(device)) {
            SAScsDevice scsDevice = new SAScsDevice(SADiscoveryCore.getDiscoveryHandler());
            device.setAddress(peerId);
            scsDevice.setServerDetails(conn_id, device);
            scsDevice.start();
        } else
            SALogger.print(TAG, 0, 1, "Failed to setup default session!");
        return 0;
    }

    @Override
    public void presConnNotify() {
        SALogger.print(TAG, 2, 4, "[presConnNotify]");
    }

    @Override
    public int presSendNotify(String groupId, int msgId) {
        SALogger.print(TAG, 2, 4, "[presSendNotify] " + msgId);
        return 0;
    }

    @Override
    public int peerConnNidNotify(PeerInfo peerInfo, int connId, char connType, int nid) {
        return 0;
    }

    @Override
    public int messageNotify(String peerId, String groupId, String instanceId, String msg, int msgLen) {
        return 0;
    }

    @Override
    public int d2dTimeoutNotify(int connId) {
        SALogger.print(TAG, 2, 4, "[d2dTimeoutNotify] conn[" + connId + "]");
        return 0;
    }

    @Override
    public int terminateNotify() {
        SALogger.print(TAG, 2, 4, "[terminateNotify]");
        return 0;
    }

    public void setScsNetworkType(int networkType) {
        Message.obtain(sRequestHandler, MSG_UPDATE_SCS_NETWORK_TYPE, networkType, -1).sendToTarget();
    }

    @Override
    public int presDisconnNotify(int reason) {
        int returnValue = 0;
        if (!sSCSConnectionsMap.isEmpty()) {
            // Closes only the first QUEUED or DORMANT holder found, in ConcurrentHashMap iteration
            // order, and returns -1; returns 0 when none qualifies or the map is empty.
            Iterator<Map.Entry<String, ScsConnectionHolder>> iterator = sSCSConnectionsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ScsConnectionHolder> entry = iterator.next();
                String peerId = entry.getKey();
                int connId = entry.getValue().connId;
                int state = entry.getValue().state;
                if(state != SCS_STATE_QUEUED && state != SCS_STATE_DORMANT) {
                    SALogger.print(TAG, 0, 1, "[presDisconnNotify][" + returnValue + "] : conn["+ connId +"] state NOT in [ QUEUED / DORMANT ] hence ignoring the callback.");
                    continue;
                }
                returnValue = -1;
                SALogger.print(TAG, 0, 1, "[presDisconnNotify][" + returnValue + "] : conn["+ connId +"] state [ QUEUED / DORMANT ] cleaning up...");
                // The close and its callback happen later on the handler thread, not inside this
                // callback.
                closeConnectionAndUpdateCallback(peerId, connId);
                break;
            }
        }
        else
            SALogger.print(TAG, 0, 1, "[presDisconnNotify][" + returnValue + "] - ignoring...");

        return returnValue;
    }

    @Override
    public void smsNotify(String peerID, String groupID, String smsText, int smsLen) {
        SALogger.print(TAG, 2, 3, "[smsNotify] :" + peerID + ", " + groupID + ", " + smsText);
        handleSMSReceived(groupID, peerID, smsText, smsLen);
    }

    @Override
    public void smsNotifyEx(String peerID, String groupID, String instanceId, String smsText,
                            int smsLen) {
        SALogger.print(TAG, 2, 3, "[smsNotifyEx] :" + peerID + ", " + instanceId + ", " + groupID + ", " + smsText);
        // The extended form accepts a message only when its instance id equals the target app id
        // ignoring case; smsNotify above skips this check.
        if(sScsData != null && sScsData.targetAppId != null && sScsData.targetAppId.equalsIgnoreCase(instanceId) )
            handleSMSReceived(groupID, peerID, smsText, smsLen);
        else
            SALogger.print(TAG, 0, 1, "Ignoring SMS recevied. InstanceId not matching!");
    }

    private void handleSMSReceived(String groupID, String peerID, String smsText, int smsLen) {
        // The group id must match the account's, ignoring case, before the text is parsed.
        if(sScsData != null && sScsData.groupId != null && sScsData.groupId.equalsIgnoreCase(groupID)) {
            if(smsText == null || smsText.length() <= 0) {
                SALogger.print(TAG, 0, 1, "Ignoring SMS recevied. Empty SMS!");
                return;
            }
            String smsMsgType = null;
            String smsAction = null;
            // Unparsable text or a missing type or action is dropped silently after parseSMS logs
            // it.
            ScsSMS smsObj = ScsSMS.parseSMS(smsText);
            if(smsObj == null || smsObj.msgType == null || smsObj.action == null)
                return;
            smsMsgType = smsObj.msgType;
            smsAction = smsObj.action;
            SALogger.print(TAG, 2, 2, "SMS parsed : msgType " + smsMsgType + "; action " + smsAction);

            // Only command/connect-req is acted on; every other parsed message is logged as
            // invalid.
            if(SMS_MSG_TYPE_CMD.equalsIgnoreCase(smsMsgType) && SMS_ACTION_TYPE_CONNECT_REQUEST.equalsIgnoreCase(smsAction)) {
                ScsConnectionHolder conn = sSCSConnectionsMap.get(peerID);
                String primaryAdd;
                if(conn != null) {
                    // QUEUED and DORMANT holders are connected through the handler; CONNECTED and
                    // CONNECT_IN_PROGRESS holders ignore the request.
                    if(conn.state == SCS_STATE_DORMANT || conn.state == SCS_STATE_QUEUED) {
                        SALogger.print(TAG, 0, 1, "state [ QUEUED / DORMANT ] - connecting...");
                        Message.obtain(sRequestHandler, MSG_CONNECT_TO_PEER, peerID).sendToTarget();
                        return;
                    }
                    else if(conn.state == SCS_STATE_CONNECTED || conn.state == SCS_STATE_CONNECT_IN_PROGRESS) {
                        SALogger.print(TAG, 0, 1, "state [ CONNECTED / CONNECTING ] - ignoring sms<" + smsText + "> recevied!");
                        return;
                    }
                }
                // With no holder or one in another state, discovery is asked to connect over the
                // SCS transport to the peer's cached address.
                primaryAdd = getPrimaryAddress(peerID);
                if(primaryAdd == null || primaryAdd.isEmpty())
                    SALogger.print(TAG, 0, 1, "Primary address NOT found for Peer: " + peerID + " ! - ignoring sms<" + smsText + "> recevied!");
                else
                    SADiscoveryNative.getInstance().connectDevice(SADiscoveryConstants.TRANSPORT_SCS, primaryAdd);
            }
            else {
                SALogger.print(TAG, 0, 1, "Invalid SMS<" + smsText + "> recevied!");
            }
        }
        else
            SALogger.print(TAG, 0, 1, "Ignoring SMS recevied. GroupId not matching!");
    }

    private static class ScsSMS {
        String msgType, action;

        /**
         * Returns null on malformed input. Example: "msgtype: command;action: connect-req" splits
         * into "msgtype: command" and "action: connect-req"; each is split on ':' and its trimmed
         * second part gives "command" and "connect-req".
         */
        static ScsSMS parseSMS(String smsText) {
            ScsSMS sms = null;
            // Text without ';', such as the bare "close-connection" message, has one major part
            // and fails here; parts after the second are ignored.
            String[] major = smsText.split(SMS_MAJOR_SPLIT);
            if(major != null && major.length > 1) {
                String smsMsgType = null;
                String smsAction = null;
                String major0 = major[0].trim();
                String major1 = major[1].trim();
                // Only the positions matter: the text before ':' is not checked against "msgtype"
                // or "action".
                String[] minor = major0.split(SMS_MINOR_SPLIT);
                if(minor != null && minor.length > 1) {
                    major0 = minor[1].trim();
                    smsMsgType = new String(major0);
                    minor = major1.split(SMS_MINOR_SPLIT);
                    if(minor != null && minor.length > 1) {
                        major1 = minor[1].trim();
                        smsAction = new String(major1);
                        sms = new ScsSMS(smsMsgType, smsAction);
                    }
                    else
                        SALogger.print(TAG, 0, 1, "Parsing SMS<" + smsText + "> minor-2 failed!");
                }
                else
                    SALogger.print(TAG, 0, 1, "Parsing SMS<" + smsText + "> minor-1 failed!");
            }
            else
                SALogger.print(TAG, 0, 1, "Parsing SMS<" + smsText + "> major failed!");
            return sms;
        }

        public String toString() {
            // Produces the exact format parseSMS reads back.
            return "msgtype: " + msgType + SMS_MAJOR_SPLIT + "action: " + action;
        }

        ScsSMS(String msgtype, String actn) {
            msgType = msgtype;
            action = actn;
        }
    }

    private static int sendSMSRequestToConnect(final String peerId) {
        int result = 1;
        // Returns -1 without account data; otherwise 1 immediately, before the message is sent.
        if(sScsData == null || sScsData.groupId == null || sScsData.targetAppId == null) {
            SALogger.print(TAG, 0, 1, "Failed to send sms! Accout data invalid/incorrect!");
            result = -1;
        }
        else {
            new Thread() {
                @Override
                public void run() {
                    // The background thread polls the core state once a second, up to 60 times,
                    // then sends even if the core is still not initialized; the send result is
                    // only logged.
                    int count = 0;
                    // Wait up to 60 seconds for the core to get initialized
                    while(sCoreState != CORE_INITIALIZED && count < 60) {
                        try {
                            SALogger.print(TAG, 0, 1, "re-trying["+ count +"] as core state[UN-INITIALIZED] to send SMS...");
                            sleep(1*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finally {
                            count++;
                        }
                    }
                    // The message text is built with ScsSMS so the receiving side can parse it
                    // with parseSMS.
                    ScsSMS smsObj = new ScsSMS(SMS_MSG_TYPE_CMD, SMS_ACTION_TYPE_CONNECT_REQUEST);
                    String smsString = smsObj.toString();
                    SALogger.print(TAG, 2, 4, "sending sms<" + smsString + "> request to peerd: " + peerId + "...");
                    int res = SecLibJNI.getInstance().sendSMS_ex(sScsData.groupId, sScsData.targetAppId, peerId, smsString, smsString.length());
                    SALogger.print(TAG, 2, 3, "SMS request for initiating the connection : res=" + res);
                }
            }.start();
        }
        return result;
    }

    public static int sendSMSConnectionClosed(String peerId, int connId) {
        SALogger.print(TAG, 2, 4, "sending sms<CONNECTION_CLOSE> request to peerd: " + peerId + "...");
        // This sends the bare action text, not the ScsSMS format, and needs sScsData to be set.
        int res = SecLibJNI.getInstance().sendSMS_ex(sScsData.groupId, sScsData.targetAppId, peerId, SMS_ACTION_TYPE_CLOSE_CONNECTION, SMS_ACTION_TYPE_CLOSE_CONNECTION.length());
        // Returns the library's send result unchanged.
        SALogger.print(TAG, 2, 3, "SMS close connection[" + connId + "] : res=" + res);
        return res;
    }

    public static boolean logfileDump() {
        boolean result = false;

        // Raised for the whole copy so pruning skips this directory meanwhile; each early return
        // lowers it again.
        SCS_LOG_DUMPING = true;

        String destinationDIR;
        String destinationfile;
        File sourceDir = new File(SCS_LOG_SourceDIR);
        // Destination is the log subdirectory under external storage.
        destinationDIR = Environment.getExternalStorageDirectory().toString() + SCS_LOG_DestinationDIR;
        if(!sourceDir.isDirectory()) {
            SALogger.print(TAG, 1, 1, "sourceDir is null!! " + SCS_LOG_SourceDIR);
            SCS_LOG_DUMPING = false;
            return result;
        }

        File fileDir = new File(destinationDIR);
        if(!fileDir.mkdirs() && !fileDir.isDirectory()) {
            SALogger.print(TAG, 1, 1, "Invaild destination-dumpDir!! " + destinationDIR);
            SCS_LOG_DUMPING = false;
            return result;
        }

        // listFiles returns null when the directory cannot be read.
        File[] containPath = sourceDir.listFiles();
        if(containPath == null) {
            SALogger.print(TAG, 1, 1, "sourceDir contain nothing!!");
            SCS_LOG_DUMPING = false;
            return result;
        }

        // Each file replaces any earlier dump of the same name; a file that fails to copy is
        // logged and skipped, and the method still returns true.
        for (File sourceFile : containPath) {
            destinationfile = destinationDIR + sourceFile.getName();
            File dumpFile = new File(destinationfile);

            if(sourceFile == null || dumpFile == null) {
                SALogger.print(TAG, "logfile or dumpFile are null");
                continue;
            }

            if(dumpFile.exists())
                dumpFile.delete();

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel logSrc = null;
            FileChannel logDst = null;
            try {
                fis = new FileInputStream(sourceFile);
                fos = new FileOutputStream(dumpFile);

                try {
                    if(fis != null)
                        logSrc = fis.getChannel();
                    if(fos != null)
                        logDst = fos.getChannel();
                    // Copies the whole source channel starting at destination position 0.
                    if(fis != null && fos != null)
                        logDst.transferFrom(logSrc, 0, logSrc.size());

                    if(fis != null)
                        fis.close();
                    if(fos != null)
                        fos.close();
                    if(logSrc != null)
                        logSrc.close();
                    if(logDst != null)
                        logDst.close();
                }catch(Exception e) {
                    if(fis != null)
                        fis.close();
                    if(fos != null)
                        fos.close();
                    if(logSrc != null)
                        logSrc.close();
                    if(logDst != null)
                        logDst.close();
                    SALogger.print(TAG, 2, 1, "Coudn't dump log files : " + sourceFile.getName());
                }
            }catch (Exception e) {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                SALogger.print(TAG, 2, 1, "Coudn't get ioStream");
            }
        }
        // Reaching the loop counts as success, however many copies failed.
        result = true;

        SCS_LOG_DUMPING = false;

        return result;
    }

    public static boolean checkScsLogMaxFileSizeAndDelete() {
        // Returns false while a dump is running, and when the directory is missing or cannot be
        // listed; otherwise true, whether or not anything was deleted.
        if(SCS_LOG_DUMPING)
            return false;

        File sourceDir = new File(SCS_LOG_SourceDIR);
        if(!sourceDir.isDirectory()) {
            SALogger.print(TAG, 1, 1, "sourceDir isn't directory!! " + SCS_LOG_SourceDIR);
            return false;
        }

        File[] containPath = sourceDir.listFiles();
        if(containPath == null){
            SALogger.print(TAG, 1, 1, "sourceDir isn't directory!! " + SCS_LOG_SourceDIR);
            return false;
        }
        // Sorted by pathname so files are considered for deletion in name order.
        Arrays.sort(containPath);
        long folderSize = 0;
        for (File element : containPath) {
            folderSize += element.length();
        }
        SALogger.print(TAG, 1, 2, "SCS log : length" + containPath.length + ", size" +folderSize);
        // Example: three 600,000-byte files total 1,800,000 ≥ 1,048,576. The first eligible file
        // is deleted, leaving 1,200,000, then the second, leaving 600,000, and the loop stops.
        if(folderSize >= SCS_LOG_MAX_FILE_SIZE){
            // Files whose names have the same length as SCS_LOG_CURRENTFILE_EXAMPLE are kept and
            // never counted down.
            for (File element : containPath) {
                if(element.getName().length() == SCS_LOG_CURRENTFILE_EXAMPLE.length())
                    continue;

                String msg = "delete old SCS_logFile("+ element.getName() +") : ";
                folderSize -= element.length();
                boolean deleteResult = element.delete();
                SALogger.print(TAG, 1, 1, msg + deleteResult);

                if(folderSize < SCS_LOG_MAX_FILE_SIZE)
                    return true;
            }
            return true;
        }
        return true;
    }

    /**
     * In-memory account data mirroring the cached string fields; groupId is derived from guid and
     * appId.
     */
    private static class ScsData {
        String groupId;
        String appId;
        String token;
        String cc;
        int mcc;
        String guid;
        String email;
        String appSecret;
        String targetAppId;
        boolean dataNetwork;
    }

    /**
     * Per-peer connection record: state, connection id (-1 until a connection exists), client or
     * server role, callback, and pending connect-retry bookkeeping.
     */
    private static class ScsConnectionHolder {

        int state;
        int connId;
        boolean isClient;
        SAScsCallbacks callback;
        int retryAttemt;
        ConnectRetryRunnable retryRunnable;

        ScsConnectionHolder() {
            state = SCS_STATE_DISCONNECTED;
            connId = -1;
            retryAttemt = 0;
            retryRunnable = null;
        }

        /**
         * Cancels any scheduled retry and resets the count; called on connect success, final
         * failure, dormancy and close, so a stale retry cannot reconnect afterwards.
         */
        void clearRetry() {
            if(retryRunnable != null) {
                sRequestHandler.removeCallbacks(retryRunnable);
                retryRunnable = null;
            }
            retryAttemt = 0;
        }
    }
}
