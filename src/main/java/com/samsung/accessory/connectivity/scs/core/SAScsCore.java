package com.samsung.accessory.connectivity.scs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.solvalor.seclib.ConnInfo;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibJNI;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.IServerInterface;
import com.samsung.accessory.connectivity.scs.IScsConnectionCallback;
import com.samsung.accessory.platform.SAPlatformScsUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.platform.SAScsNetworkChanger;
import com.samsung.accessory.utils.config.Config;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.pool.SAPool;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * The Core class has access to the underlying SCS library, and has the following responsibilities:
 *
 * Reading the cached account data and passing/setting it to the library
 *
 * Maintain the connections of the peers
 *
 * Process the callbacks received from the library and pass them to the connections
 *
 */

public class SAScsCore implements IServerInterface {

    private static final String TAG = "SAScsCore";
    private static SAScsCore sCoreInstance;

    private static final String PREF_KEY_DATA = "SCSData";
    private static final String PREF_KEY_NETWORK_DATA = "SCSNetworkData";
    private static final String PREF_KEY_INVALID_TOKEN = "INVALID_TOKEN";
    private static final String PREF_KEY_DATA_VERSION = "SCS_DATABASE_VERSION";

    private static final int SCS_DEFAULT_KEEP_ALIVE_TIME_OUT = 1;

    static final int CORE_UN_INITIALIZED = 0;
    static final int CORE_INITIALIZED = 2;
    public static final int CORE_INIT_IN_PROGRESS = 1;

    private static final int ERROR_CODE_INVALID_TOKEN = -999;

    static final int MSG_PEER_ONLINE = 7;
    static final int MSG_PEER_OFFLINE = 2;
    static final int MSG_HANDLE_PEER_CONNECTION = 6;
    static final int MSG_HANDLE_PRESENCE_LOST = 8;
    static final int MSG_HANDLE_ALIVE_CALLBACK = 9;

    private static final int NETWORK_PREFERENCE_DEFAULT = 0;
    private static final int NETWORK_PREFERENCE_MOBILE  = 1;

    private static final short PEER_STATUS_ONLINE = 1;

    private static final int SCS_MASI_SEC_RECV_ERROR_CONNID_NOT_FOUND = -1;
    private static final int SCS_MASI_SEC_RECV_ERROR_LOW_MEMORY = -2;
    private static final int SCS_MASI_SEC_RECV_ERROR_TIME_OUT = -3;
    private static final int SCS_MASI_SEC_RECV_ERROR_SOCKET_DISCONNECTED = -4;
    private static final int SCS_MASI_SEC_RECV_ERROR_SOCKET_IO = -5;
    private static final int SCS_MASI_SEC_RECV_ERROR_ETC = -6;
    private static final int SCS_MASI_SEC_RECV_ERROR_PARAMETER = -7;
    private static final int SCS_MASI_SEC_RECV_ERROR_NOT_ONLINE  = -99;

    private static final int SCS_SOCKET_READ_TIMEOUT = 5000; // 5 seconds
    private static final int SCS_SOCKET_READ_MAX_RETRY_CNT = 30; // 5 seconds * 30 = 150 seconds
    private static final int SCS_SOCKET_WRITE_TIMEOUT = Config.SCS_SOCKET_WRITE_TIMEOUT;
    private static final int SCS_SOCKET_READ_MAX_RETRY_CNT_PD = 120;
    private static final int SCS_SOCKET_CLOSE_TIMEOUT = 5;

    private static final String SCS_CACHE_DELIMETER = ";";

    private static final int ARRAY_INDEX_APPID = 0;
    private static final int ARRAY_INDEX_TOKEN = 1;
    private static final int ARRAY_INDEX_CC = 2;
    private static final int ARRAY_INDEX_MCC = 3;
    private static final int ARRAY_INDEX_GUID = 4;
    private static final int ARRAY_INDEX_EMAIL = 5;
    private static final int ARRAY_INDEX_APPSECRET = 6;
    private static final int ARRAY_INDEX_TARGET_APPID = 7;
    private static final int ARRAY_INDEX_DATA_NETWORK = 8;
    private static final int ARRAY_INDEX_MNC = 9;
    private static final int ARRAY_INDEX_TOKENSECRET = 10;
    private static final int CACHED_DATA_SIZE = 11;

    private static final long CORE_LOGIN_WAKELOCK_TIMEOUT = 120 * 1000; // 120 SECONDS
    private static final int MSG_NETWORK_TYPE_CHANGED = 1;
    private static final int MSG_CORE_INIT = 3;
    private static final int MSG_REGISTER_AND_RELOAD = 4;
    private static final int MSG_CORE_TERMINATE = 5;
    private static final int MSG_CLOSE_CONNECTION = 10;
    private static final int MSG_CONNECT_MOBILE_NETWORK = 11;

    private static final int SCS_DATABASE_VERSION = 1;

    private static Map<String, SAScsCoreConnection> sConnections;
    private static List<String> sPendingConnections;
    private static String sScsLogDir = null;

    /**
    * initCore() is retried up to SCS_INIT_CORE_MAX_RETRY_CNT times; the retry interval
    * doubles on every failure up to SCS_INIT_CORE_MAX_RETRY_INTERVAL.
    */
    private static final int SCS_INIT_CORE_MAX_RETRY_CNT = 80;
    private static final int SCS_INIT_CORE_RETRY_INTERVAL = 15000; // 15 SECONDS
    private static final int SCS_INIT_CORE_MAX_RETRY_INTERVAL = 1200000; // 20 MINS

    private static final int ERROR_ACCOUNT_INITIALIZATION_FAILED = 1;
    public static final int ERROR_ACCOUNT_AUTHENTICATION_FAILED = 2;
    private static final int ERROR_ACCOUNT_INVALID_OR_NOT_FOUND = 4;
    public static final int ERROR_SCS = -1342177280;

    private static final List<Integer> ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL = Arrays.asList(
            -8,
            -25
    );

    private static final List<Integer> ERROR_CODE_LIST_INIT_CORE_RETRY = Arrays.asList(
            -5,
            -7,
            -9,
            -10,
            -20,
            -30,
            -33,
            -37,
            -38
    );

    private static final List<Integer> ERROR_CODE_LIST_INIT_CORE_NETWORK_RETRY = Arrays.asList(
            -21,
            -22,
            -23
    );

    public static final int ERROR_PEER_ID_INVALID_OR_NOT_FOUND = 5;
    public static final int ERROR_ACCOUNT_INVALID_PARAMS = 3;
    static final int ERROR_SCS_CONNECTION_PEER_FAILED = 7;
    static final int ERROR_SCS_CONNECTION_SERVER_FAILED = 6;

    private final static Object CORE_STATE_LOCK = new Object();
    private final SAScsLibCallbackImpl mScsLibCallbackImpl;
    private Handler mScsInitHandler;
    private Handler mHandlerIO;
    private Handler mHandlerDaemon;
    private IServerEventListener mServerEventListener;
    private int mCoreState;
    private boolean mIsCoreAbortRequested;
    private int mCoreInitRetryCount;
    private int mCoreRetryInterval;
    private int mNetworkPreference = NETWORK_PREFERENCE_DEFAULT;
    private String mInvalidToken = "";
    private boolean mNetworkChangeRequested = false;

    private static class AccountInfo {
        private CoreConfig mConfig;
        private String mTargetAppId;
        private boolean mDataNetwork;
        private int mMNC;

        @Override
        public boolean equals(Object o) {
            if (mConfig == null|| o.getClass() != this.getClass ()){
                return false;
            }

            AccountInfo tmp = (AccountInfo)o;

            return (tmp.mConfig.getAppid().equals(mConfig.getAppid())
                    && tmp.mConfig.getToken().equals(mConfig.getToken())
                    && tmp.mConfig.getCc().equals(mConfig.getCc())
                    && tmp.mConfig.getMcc() == mConfig.getMcc()
                    && tmp.mConfig .getGuid().equals(mConfig.getGuid())
                    && tmp.mConfig .getEmail().equals(mConfig.getEmail())
                    && tmp.mConfig .getApp_secret().equals(mConfig.getApp_secret())
                    && tmp.mTargetAppId.equals(mTargetAppId)
                    && tmp.mDataNetwork == mDataNetwork
                    && tmp.mMNC == mMNC
                    && tmp.mConfig .getToken_secret().equals(mConfig.getToken_secret()));
        }

        @Override
        public String toString() {
            if(mConfig == null) {
                return "Account Config Null!";
            }
            StringBuilder stringBuilder = SAPool.getStringBuilder();

            try {
                stringBuilder.append(" PeerId: ");
                stringBuilder.append(mConfig.getPeer_id());
                stringBuilder.append("\n Guid: ");
                stringBuilder.append(mConfig.getGuid());
                stringBuilder.append("\n AppId: ");
                stringBuilder.append(mConfig.getAppid());
                stringBuilder.append("\n GroupId: ");
                stringBuilder.append(mConfig.getGroup_id());
                stringBuilder.append("\n Email: ");
                stringBuilder.append(mConfig.getEmail());
                stringBuilder.append("\n TargetAppId: ");
                stringBuilder.append(mTargetAppId);
                stringBuilder.append("\n Network: ");
                stringBuilder.append((int) mConfig.getNetwork_type());
                stringBuilder.append("\n TokenSecret ");
                // The secret itself is never written to the log
                String tokenSecret = mConfig.getToken_secret();
                stringBuilder.append(tokenSecret == null || tokenSecret.isEmpty() ? "" : "<hidden>");

                return stringBuilder.toString();
            } finally {
                SAPool.recycleStringBuilder(stringBuilder);
            }
        }

        @Override
        public int hashCode() {
            return 503;
        }
    }

    private AccountInfo mAccountInfo;

    public static synchronized SAScsCore getInstance() {
        if (sCoreInstance == null) {
            sCoreInstance = new SAScsCore();

            if (SAPlatformUtils.isApiLevelBelowKitKat()) {
                sConnections = Collections.synchronizedMap(new HashMap<String, SAScsCoreConnection>());
            } else {
                sConnections = Collections.synchronizedMap(new ArrayMap<String, SAScsCoreConnection>());
            }

            sPendingConnections = Collections.synchronizedList(new ArrayList<String>());
        }

        return sCoreInstance;
    }

    private static void setScsLogDir() {
        if (sScsLogDir == null) {
            if (SAPlatformUtils.getContext() != null) {
                sScsLogDir = SAPlatformUtils.getContext().getFilesDir().getPath() + "/scs/";
            }
        }
    }

    public static String getScsLogDir() {
        return sScsLogDir;
    }

    protected SAScsCore() {
        Looper looper_daemon = SAThreadUtil.getInstance().getLooper(1);
        Looper looper_io = SAThreadUtil.getInstance().getLooper(0);

        if(Build.VERSION.SDK_INT <= 22) {
            System.loadLibrary("SAP_sconeW_masi");
            SALog.i(TAG, "load SAP_sconeW_masi");
        } else {
            System.loadLibrary("SAP_sconeW_masi_M");
            SALog.i(TAG, "load SAP_sconeW_masi_M");
        }

        if (looper_io == null) {
            mHandlerIO = new Handler(new IOHandlerCallback());
        } else {
            mHandlerIO = new Handler(looper_io, new IOHandlerCallback());
        }

        if (looper_daemon == null) {
            mHandlerDaemon = new Handler(new DaemonHandlerCallback());
            mScsInitHandler = new Handler(new SCSInitCallback());
        } else {
            mHandlerDaemon = new Handler(looper_daemon,new DaemonHandlerCallback());
            mScsInitHandler = new Handler(looper_daemon, new SCSInitCallback());
        }

        setCoreState(CORE_UN_INITIALIZED);
        mScsLibCallbackImpl = new SAScsLibCallbackImpl(mHandlerIO, mHandlerDaemon);

        setScsLogDir();

        /** Reload the cached data and register the SCS library callback on the daemon thread */
        mScsInitHandler.sendEmptyMessage(MSG_REGISTER_AND_RELOAD);
    }

    public boolean setAccountAsynch( String samsungAccountId, String appId, String clientAccessToken,
                                     String countryCode, int mcc, String emailId, String clientAppSecret,
                                     String targetAppId, Boolean dataNetwork, int mnc, String clientAccessTokenSecret) {
        if ((samsungAccountId == null || samsungAccountId.isEmpty())
                || (appId == null || appId.isEmpty())
                || (clientAccessToken == null || clientAccessToken.isEmpty())
                || (countryCode == null || countryCode.isEmpty())
                || (mcc < 0)
                || (emailId == null || emailId.isEmpty())
                || (clientAppSecret == null || clientAppSecret.isEmpty())
                || (targetAppId == null || targetAppId.isEmpty())
                || (mnc < 0)) {
            SALog.w(TAG, "Invalid account data received!");

            return false;
        }

        if(mInvalidToken.equals(clientAccessToken)) {
            SALog.w(TAG, "Invalid Token received in setAccount!");

            return false;
        }

        String tokenSecret = clientAccessTokenSecret;
        if(clientAccessTokenSecret == null || clientAccessTokenSecret.isEmpty() ) {
            tokenSecret = "";
        }

        AccountInfo account = new AccountInfo();
        account.mConfig = new CoreConfig();

        account.mConfig.setGuid(samsungAccountId);
        account.mConfig.setAppid(appId);
        account.mConfig.setInstance_id(appId);
        account.mConfig.setToken(clientAccessToken);
        account.mConfig.setCc(countryCode);
        account.mConfig.setMcc((char)mcc);
        account.mConfig.setEmail(emailId);
        account.mConfig.setApp_secret(clientAppSecret);
        account.mConfig.setToken_secret(tokenSecret);
        account.mTargetAppId = targetAppId;
        account.mDataNetwork = dataNetwork;
        account.mMNC = mnc;

        SetAccountRunnable accountRunnable = new SetAccountRunnable(account);
        mHandlerDaemon.post(accountRunnable);

        return true;
    }

    public boolean setNetworkPreferenceAsynch(int networkPreference) {

        SetNetworkRunnable networkRunnable = new SetNetworkRunnable(networkPreference);
        mHandlerDaemon.post(networkRunnable);

        return true;
    }

    public int connectToPeer(SAFrameworkAccessory accessory, IScsConnectionCallback scsConnectionCallback){
        SALog.d(TAG,"connectToPeer");
        String peerId = accessory.getPeerId();

        SAScsCoreConnection ret = sConnections.get(peerId);
        if (ret == null) {
            ret = new SAScsCoreConnection(peerId, mHandlerIO, mHandlerDaemon);
            ret.setCallback(scsConnectionCallback);
            sConnections.put(peerId, ret);
        }

        int coreState = getCoreState();
        if (coreState != CORE_INITIALIZED) {
            SALog.v(TAG, "Connection negotiation request QUEUED, initialzing core...");

            return initializeCore();
        }

        if (mNetworkPreference == NETWORK_PREFERENCE_MOBILE) {
            SALog.d(TAG,"add to pending connection");
            sPendingConnections.add(peerId);

            // Bind to the mobile network first; the pending connection is resumed afterwards.
            mHandlerIO.sendEmptyMessage(MSG_CONNECT_MOBILE_NETWORK);
            return 0;
        }

        return connect(ret, scsConnectionCallback);
    }

    protected int connect(SAScsCoreConnection connection, IScsConnectionCallback scsConnectionCallback) {
        return connection.connect(scsConnectionCallback);
    }

    public int activatePeer(String peerId) {
        SAScsCoreConnection conn = sConnections.get(peerId);

        if (conn == null) {
            SALog.w(TAG, "Cannot activate the connection with Peer: " +
                    SAPlatformUtils.getAddrforLog(peerId) + " No connection found in map!");

            return -1;
        }

        if(conn.isStateNormalNegotiating()) {
            SALog.v(TAG, "Connection activation already in progress...");

            return 0;
        }

        if(!isConnectionActive() && getCoreState() != CORE_INITIALIZED) {
            conn.scheduleActivation();

            return 0;
        }

        return conn.startNormalNegotation();
    }

    public void closeConnection(String peerId, int code) {
        SALog.d(TAG, "CLOSE_CONNECTION[" + code + "]");

        if(Thread.currentThread().equals(mHandlerIO.getLooper().getThread())) {
            SAScsCoreConnection conn = sConnections.remove(peerId);
            if (conn != null) {
                conn.close();
            }
        } else {
            mHandlerIO.obtainMessage(MSG_CLOSE_CONNECTION, (Object) peerId).sendToTarget();
        }

        if (isCoreAbortRequested()) {
            logOffAsynch();
        }
    }

    public void logOffAsynch() {
        mHandlerIO.removeMessages(MSG_CORE_INIT);
        if (!mHandlerIO.hasMessages(MSG_CORE_TERMINATE)) {
            mHandlerIO.sendEmptyMessage(MSG_CORE_TERMINATE);
        }
    }

    public void updateNetworkStateAsynch(int networkType, boolean connected) {
        Message.obtain(mHandlerIO, MSG_NETWORK_TYPE_CHANGED,
                networkType, connected ? 1 : 0).sendToTarget();
    }

    public int libReadBlocking(String peerId, int connId, int packetSize,byte[] bytes) {
        int readReturn;
        do {
            readReturn = libRecv(connId, bytes, packetSize,SAScsCore.SCS_SOCKET_READ_TIMEOUT);
        } while(readReturn == SAScsCore.SCS_MASI_SEC_RECV_ERROR_TIME_OUT);

        if (readReturn > 0) {
            SAPlatformUtils.updateSapSocketAccessTime();

        } else if (SAScsCore.isForDormant(readReturn)) {
            SAScsCoreConnection conn;

            SALog.w(TAG, "Socket read failed!  " + readReturn + " connection moving to dormant...");

            conn = sConnections.get(peerId);

            if (conn != null) {
                conn.onDormant();
            }
        }

        return readReturn;
    }

    public int libReadTimeout(int connId, int packetSize,byte[] buffer) {
        return read(connId, packetSize, buffer, SCS_SOCKET_READ_MAX_RETRY_CNT_PD);
    }

    public int libRead(String peerId, int connId, int packetSize,byte[] buffer) {
        int readReturn = read(connId, packetSize, buffer, SCS_SOCKET_READ_MAX_RETRY_CNT);

        if (SAScsCore.isForDormant(readReturn)) {
            SAScsCoreConnection conn;

            SALog.w(TAG, "Socket read failed!  " + readReturn + " connection moving to dormant...");

            conn = sConnections.get(peerId);

            if (conn != null) {
                conn.onDormant();
            }
        }

        return readReturn;
    }

    public int libWrite(int connId, byte[] bytes, int startIndex, int packetSize) {
        int retCode = libSend(connId, bytes, bytes.length, startIndex, packetSize, true, SCS_SOCKET_WRITE_TIMEOUT);

        if (retCode > 0) {
            SAPlatformUtils.updateSapSocketAccessTime();
        }

        return retCode;
    }

    public void setCoreAbortRequest(boolean isAbort) {
        synchronized (CORE_STATE_LOCK) {
            mIsCoreAbortRequested = isAbort;
        }
    }

    public void setConectionCallback(String peerId, IScsConnectionCallback scsConnectionCallback) {
        SAScsCoreConnection conn = sConnections.get(peerId);

        if (conn != null) {
            conn.setCallback(scsConnectionCallback);
        }
    }

    protected int libRecv(int connId, byte[] buffer, int bufferSize, int recvTimeout) {
        return SecLibJNI.getInstance().recv(connId, buffer, bufferSize, recvTimeout);
    }

    protected int libSend(int connId, byte[] bytes, int totalBytes, int startIndex,
                          int packetSize, boolean isErrorLogEnable, int sendTimeout){
        return SecLibJNI.getInstance().sendoffset(connId, bytes, totalBytes,
                startIndex, packetSize, isErrorLogEnable, sendTimeout);
    }

    protected void libTerminateCore() {
        SAPlatformScsUtils.scsWakeLockStart(CORE_LOGIN_WAKELOCK_TIMEOUT);

        SecLibJNI.getInstance().terminateCore();

        SAPlatformScsUtils.scsWakeLockStop();
    }

    protected int libInitializeCore(CoreConfig coreConfig, Context context, int mnc) {
        return SecLibJNI.getInstance().initializeCoreCachedW(coreConfig, context, mnc);
    }

    int libConnect(String peerId, ConnInfo connInfo){
        SALog.v(TAG,"connecting to peer: " + SAPlatformUtils.getAddrforLog(peerId));
        return SecLibJNI.getInstance().connect(mAccountInfo.mConfig.getGroup_id(), mAccountInfo.mTargetAppId, peerId, connInfo);
    }

    int libSendSmsEx(String peerId, String smsMessage) {
            return SecLibJNI.getInstance().sendSMS_ex(mAccountInfo.mConfig.getGroup_id(),
                    mAccountInfo.mTargetAppId, peerId, smsMessage, smsMessage.length());
    }

    int libCloseConnection(int connId) {
        return SecLibJNI.getInstance().close(connId, SCS_SOCKET_CLOSE_TIMEOUT);
    }

    boolean libIsPeerAvailable(String peerId) {
        if (mAccountInfo != null && mAccountInfo.mConfig != null) {
            PeerInfo peerInfo = new PeerInfo();
            int ret = SecLibJNI.getInstance().getPeerInfo(
                    mAccountInfo.mConfig.getGroup_id(), mAccountInfo.mTargetAppId,
                    peerId, peerInfo);
            if (ret < 0) {
                SALog.w(TAG, "getPeerInfo() : peer OFFLINE!");
                return false;
            }
            SALog.d(TAG, "getPeerInfo() : peer " +
                    (peerInfo.getPeer_status() == PEER_STATUS_ONLINE ? "ONLINE" : "OFFLINE"));
            return (peerInfo.getPeer_status() == PEER_STATUS_ONLINE) ? true : false;
        } else {
            SALog.w(TAG, "didn't set accountInfo!");
        }
        return false;
    }

    void onSmsReceived(String groupId, String peerId, String smsString) {
        if (mAccountInfo == null || mAccountInfo.mConfig == null || mAccountInfo.mConfig.getGroup_id() == null
                || !mAccountInfo.mConfig.getGroup_id().equalsIgnoreCase(groupId)) {
            SALog.w(TAG, "Ignoring SMS recevied. GroupId not matching!");
            return;
        }

        SAScsCoreConnection conn = sConnections.get(peerId);

        if (conn == null) {
            SALog.w(TAG, "No connection found for peer:" + SAPlatformUtils.getAddrforLog(peerId) + "!; Ignoring sms recevied...!");
            return;
        }

        conn.onSmsReceived(smsString);
    }

    boolean isPeerEntryFound(String peerId) {
        return sConnections.containsKey(peerId);
    }

    private synchronized void libRegisterCallback() {
        SecLibJNI.registerCallback(mScsLibCallbackImpl);
    }

    private synchronized void libUpdateNetwork(char networkType) {
        SecLibJNI.getInstance().networkChanged(networkType);
    }

    private int initializeCore() {
        if (mAccountInfo == null || mAccountInfo.mConfig == null) {
            SALog.w(TAG, "Failed to initialize core - AccountInfo not set!");

            sConnections.clear();

            return ERROR_SCS + ERROR_ACCOUNT_INVALID_OR_NOT_FOUND;
        }

        if(!mAccountInfo.mDataNetwork){
            SALog.w(TAG, "Cannot proceed with initializing core as the user setting value is FALSE!");

            sConnections.clear();

            return ERROR_SCS + ERROR_ACCOUNT_INVALID_PARAMS;
        }

        if(getCoreState() == CORE_INIT_IN_PROGRESS || getCoreState() == CORE_INITIALIZED) {
            SALog.w(TAG, "Core is already initialized or in progress...");

            return 0;
        }

        resetCoreRetry();
        setCoreState(CORE_INIT_IN_PROGRESS);

        if (sScsLogDir == null || sScsLogDir.isEmpty()) {
            SALog.w(TAG, "Invaild SCS LogDir!");
        } else {
            File logDir = new File(sScsLogDir);

            if (!logDir.mkdirs()) {
                if (!logDir.isDirectory()) {
                    SALog.w(TAG, "Invaild SCS-LOGDIR!");
                }
            }
        }

        if(mNetworkPreference == NETWORK_PREFERENCE_MOBILE) {
            mHandlerIO.sendEmptyMessage(MSG_CONNECT_MOBILE_NETWORK);
            return 0;
        }

        mHandlerIO.sendEmptyMessage(MSG_CORE_INIT);
        return 0;
    }

    private synchronized void coreInitialize() {
        if (getCoreState() == CORE_UN_INITIALIZED) {
            SALog.w(TAG, "Core already terminated explicitly!");

            resetCoreRetry();
            return;
        }

        if (getCoreState() == CORE_INITIALIZED) {
            SALog.v(TAG, "Core already initialized.");
            return;
        }

        if (SecLibJNI.getInstance().getIsLoggedin()) {
            // The one core holds SAScsManager's session: try again once that has logged off.
            mHandlerIO.sendEmptyMessageDelayed(MSG_CORE_INIT, SCS_INIT_CORE_RETRY_INTERVAL);
            return;
        }

        SALog.i(TAG, "Initializing core...");

        // SAScsManager takes the callback slot when it logs in
        libRegisterCallback();
        setDynamicAccountParams();

        if (!SAPlatformUtils.isUserBinary()) {
            printLoginDetails();
        }

        SAPlatformScsUtils.scsWakeLockStart(CORE_LOGIN_WAKELOCK_TIMEOUT);

        int ret;

        if (mInvalidToken.equals(mAccountInfo.mConfig.getToken())) {
            SALog.w(TAG, "Invalid token was used...");
            ret = ERROR_CODE_INVALID_TOKEN;
        } else {
            ret = libInitializeCore(mAccountInfo.mConfig, SAPlatformUtils.getContext(), mAccountInfo.mMNC);
        }

        SAPlatformScsUtils.scsWakeLockStop();

        handleCoreInitStatus(ret);
    }

    private void handleCoreInitStatus(int retCode) {
        if (isCoreAbortRequested()) {
            SALog.w(TAG, "Ignoring initCore() status as it's already aborted explicitly!");

            return;
        }

        if(retCode >= 0) {
            SAScsCoreConnection conn;

            SALog.d(TAG, "InitCore SUCCEEDED.");

            removeInvalidToken();
            setCoreState(SAScsCore.CORE_INITIALIZED);
            resetCoreRetry();

            registerConnectionChangeReceiver();
            synchronized (sConnections) {
                for (Map.Entry<String, SAScsCoreConnection> entry : sConnections.entrySet()) {
                    conn = entry.getValue();
                    conn.onCoreLoggedIn();
                }
            }
        } else {
            SALog.w(TAG, "InitCore FAILED!: " + retCode);
            int retCount = SCS_INIT_CORE_MAX_RETRY_CNT;

            switch (retCode) {
                case -8:
                    retCount = 10;
                    break;
                case -25:
                    retCount = 3;
                    break;
            }

            // Re-try initCore() for the retryable error codes
            if ((ERROR_CODE_LIST_INIT_CORE_RETRY.contains(retCode)
                    || ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL.contains(retCode)
                    || ERROR_CODE_LIST_INIT_CORE_NETWORK_RETRY.contains(retCode))
                    && mCoreInitRetryCount < retCount) {

                SALog.w(TAG, "initCore(): retry[" + mCoreInitRetryCount
                        + "], retryTime[" + mCoreRetryInterval + "]");

                mCoreInitRetryCount++;

                if (mCoreInitRetryCount < 3) {
                    libTerminateCore();
                    mHandlerIO.sendEmptyMessageDelayed(MSG_CORE_INIT, mCoreInitRetryCount*1000);
                } else {
                    /** Retry Interval shall be increated on every failure upto a max value */
                    mHandlerIO.sendEmptyMessageDelayed(MSG_CORE_INIT, mCoreRetryInterval);

                    libTerminateCore();

                    if (mCoreRetryInterval < SCS_INIT_CORE_MAX_RETRY_INTERVAL) {
                        mCoreRetryInterval = mCoreRetryInterval * 2;

                        if (mCoreRetryInterval > SCS_INIT_CORE_MAX_RETRY_INTERVAL) {
                            mCoreRetryInterval = SCS_INIT_CORE_MAX_RETRY_INTERVAL;
                        }
                    }
                }
                return;
            }

            if (isCoreAbortRequested()) {
                SALog.w(TAG, "Ignoring initCore() failure as it's already aborted explicitly!");
                return;
            }

            libTerminateCore();

            setCoreState(SAScsCore.CORE_UN_INITIALIZED);
            resetCoreRetry();
            SAScsCore.getInstance().resetNetworkConfig();

            int errCode = ERROR_SCS + ERROR_ACCOUNT_INITIALIZATION_FAILED;
            // update Invalid Token reason
            if (ERROR_CODE_LIST_INIT_CORE_AUTH_FAIL.contains(retCode)) {
                SALog.i(TAG, "Store Invalid Token..");

                setInvalidToken(mAccountInfo.mConfig.getToken());
                errCode = ERROR_SCS + ERROR_ACCOUNT_AUTHENTICATION_FAILED;
            } else if (retCode == ERROR_CODE_INVALID_TOKEN) {
                errCode = ERROR_SCS + ERROR_ACCOUNT_AUTHENTICATION_FAILED;
            }

            /* Update connection objects of all connected peers with corresponding error code. */
            synchronized (sConnections) {
                for (Map.Entry<String, SAScsCoreConnection> entry : sConnections.entrySet()) {
                    SAScsCoreConnection connection = entry.getValue();
                    connection.onCoreLoginFailed(errCode);
                }
            }
        }
    }

    protected boolean isConnectionActive(){
        return SAPlatformScsUtils.isConnectionActive();
    }

    protected void registerConnectionChangeReceiver(){
        SAPlatformScsUtils.registerConnectionChangeReceiver();
    }

    protected void unregisterConnectionChangeReceiver(){
        SAPlatformScsUtils.unregisterConnectionChangeReceiver();
    }

    private synchronized void coreTerminate() {
        SAScsCoreConnection initiatorConnection = null;

        synchronized (sConnections) {
            for (Iterator iterator = sConnections.values().iterator(); iterator.hasNext()
                    ;) {
                initiatorConnection = (SAScsCoreConnection) iterator.next();
                if (initiatorConnection != null) initiatorConnection.close();
            }
        }

        sConnections.clear();

        if (getCoreState() != CORE_UN_INITIALIZED) {
            libTerminateCore();
            setCoreState(CORE_UN_INITIALIZED);
        }

        mHandlerIO.removeCallbacksAndMessages(null);
        mHandlerDaemon.removeCallbacksAndMessages(null);

        unregisterConnectionChangeReceiver();
        SAPlatformScsUtils.scsWakeLockStop();
        resetCoreRetry();
        setCoreAbortRequest(false);
        SAScsCore.getInstance().resetNetworkConfig();

        SALog.v(TAG, "SCS Core Terminated SUCCESSFULLY");
    }

    private void resetCoreRetry() {
        mCoreInitRetryCount = 0;
        mCoreRetryInterval = SCS_INIT_CORE_RETRY_INTERVAL;
    }

    private synchronized void onPresenceLost() {
        if (getCoreState() == CORE_UN_INITIALIZED) {
            SALog.w(TAG, "Ignoring the presence lost callback as the core state is already UN_INITIALIZED!");
            return;
        }

        mHandlerIO.removeMessages(MSG_CORE_INIT);

        resetCoreRetry();

        setCoreState(CORE_UN_INITIALIZED);
        libTerminateCore();

        SAScsCoreConnection connection = null;
        synchronized (sConnections) {
            for (Map.Entry<String, SAScsCoreConnection> entry : sConnections.entrySet()) {
                connection = entry.getValue();
                connection.onPresenceLost();
            }
        }

        if (isConnectionActive()) {
            initializeCore();
        }
    }

    private synchronized void resetNetworkConfig() {
        if (mAccountInfo == null || mAccountInfo.mConfig == null) {
            SALog.w(TAG, "resetNetworkConfig - AccountInfo not set!");
            return;
        }

        SAScsNetworkChanger networkChanger = new SAScsNetworkChanger(SAPlatformUtils.getContext());
        networkChanger.setScsNetworkType(ConnectivityManager.TYPE_WIFI, null);
        mAccountInfo.mConfig.setNetwork_type((char) SAPlatformUtils.NETWORK_TYPE_DEFAULT);
    }

    private synchronized void connectMobileNetwork() {
        int ret = 0;
        mNetworkChangeRequested = true;
        SAScsNetworkChanger netChanger = new SAScsNetworkChanger(SAPlatformUtils.getContext());
        ret = netChanger.setScsNetworkType(ConnectivityManager.TYPE_MOBILE, null);

        if(ret != 0){
            SALog.i(TAG,"Network Bound Failed/AlreadySet");

            mNetworkChangeRequested = false;

            if (getCoreState() == CORE_INIT_IN_PROGRESS) {
                SALog.i(TAG,"Proceed core initializing");
                coreInitialize();
            } else if (getCoreState() == CORE_INITIALIZED) {
                SALog.i(TAG,"Core already initialized...Proceed with pending connection");
                resumePendingConnections();
            }
        }
    }

    private synchronized void resumePendingConnections() {
        synchronized (sPendingConnections) {
            for (String peerID : sPendingConnections) {
                SAScsCoreConnection conn =  sConnections.get(peerID);

                if(conn != null){
                    conn.connect();
                }
            }

            sPendingConnections.clear();
        }
    }

    private synchronized void onNetworkChanged(char nType, boolean connected) {
        if(!connected) {
            if(getCoreState() == CORE_INITIALIZED) {
                SALog.w(TAG, "N/w lost in Logged-In state! we should get presDisconNotify() callback soon...");
            }

            if (mNetworkChangeRequested == true) {
                connectMobileNetwork();
            }

            return;
        }

        /* Reinitializing core if network changed in between the next scheduled login */
        SALog.d(TAG, "onNetworkChanged, state = " + getCoreState());
        switch(getCoreState()) {
            case CORE_INIT_IN_PROGRESS:
                if(mAccountInfo != null && mAccountInfo.mConfig != null
                        && (mAccountInfo.mConfig.getNetwork_type() != nType || mNetworkChangeRequested == true)) {
                    SALog.v(TAG, "N/w acive, removing scehduled request and initialising core immediatley...");

                    mAccountInfo.mConfig.setNetwork_type(nType);

                    // remove current scheduled request and initiate immediatley
                    mHandlerIO.removeMessages(MSG_CORE_INIT);
                    resetCoreRetry();
                    coreInitialize();
                }
                break;
            case CORE_INITIALIZED:
                if(mAccountInfo != null && mAccountInfo.mConfig != null
                        && mAccountInfo.mConfig.getNetwork_type() != nType) {
                    SALog.d(TAG, "n/w type changed(wifi 0, lte 2): " + (int) nType);

                    mAccountInfo.mConfig.setNetwork_type(nType);

                    SAScsCore.getInstance().libUpdateNetwork(nType);

                    SAScsCore.getInstance().resumePendingConnections();
                }
                break;
            case CORE_UN_INITIALIZED:
                if(sConnections.isEmpty()) {
                    SALog.v(TAG, "N/w acive, No Active connection");
                } else {
                    SALog.v(TAG, "N/w acive, initialising core...");

                    initializeCore();
                }
                break;
            default:
                SALog.w(TAG, "N/w acive, core state invalid!");
                break;
        }

        mNetworkChangeRequested = false;
    }

    private static class SetAccountRunnable implements Runnable {
        private AccountInfo accountInfo;

        public SetAccountRunnable(AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
        }

        @Override
        public void run() {
            SAScsCore.getInstance().setAccount(accountInfo);
        }
    }

    private static class SetNetworkRunnable implements Runnable {
        private int networkPreference;

        public SetNetworkRunnable(int networkPreference) {
            this.networkPreference = networkPreference;
        }

        @Override
        public void run() {
            SAScsCore.getInstance().setNetworkPreference(networkPreference);
        }
    }

    private synchronized void retrieveAccountInfoFromCache() {
        int version = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_DATA_VERSION, -1);
        if (version == -1 || version < SCS_DATABASE_VERSION) {
            SharedPreferences.Editor editor = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).edit();
            editor.remove(PREF_KEY_DATA);
            editor.apply();
            SALog.i(TAG, "Successed removing old Account");
        }

        String cachedData = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).getString(PREF_KEY_DATA, null);

        if (cachedData == null) {
            SALog.i(TAG, "No cached Account info!");

            return;
        }

        String[] cacheDataValues = cachedData.split(SCS_CACHE_DELIMETER, -1);

        if (cacheDataValues != null && cacheDataValues.length == CACHED_DATA_SIZE) {

            if (mAccountInfo == null) {
                mAccountInfo = new AccountInfo();
            }

            if (mAccountInfo.mConfig == null) {
                mAccountInfo.mConfig = new CoreConfig();
            }

            mAccountInfo.mConfig.setAppid(cacheDataValues[ARRAY_INDEX_APPID]);

            mAccountInfo.mConfig.setToken(cacheDataValues[ARRAY_INDEX_TOKEN]);
            mAccountInfo.mConfig.setCc(cacheDataValues[ARRAY_INDEX_CC]);
            mAccountInfo.mConfig.setMcc(Integer.parseInt(cacheDataValues[ARRAY_INDEX_MCC]));
            mAccountInfo.mConfig.setGuid(cacheDataValues[ARRAY_INDEX_GUID]);
            mAccountInfo.mConfig.setEmail(cacheDataValues[ARRAY_INDEX_EMAIL]);
            mAccountInfo.mConfig.setApp_secret(cacheDataValues[ARRAY_INDEX_APPSECRET]);
            mAccountInfo.mTargetAppId = cacheDataValues[ARRAY_INDEX_TARGET_APPID];
            mAccountInfo.mDataNetwork = Boolean.parseBoolean(cacheDataValues[ARRAY_INDEX_DATA_NETWORK]);
            mAccountInfo.mConfig.setInstance_id(mAccountInfo.mConfig.getAppid());
            mAccountInfo.mMNC = Integer.parseInt(cacheDataValues[ARRAY_INDEX_MNC]);
            mAccountInfo.mConfig.setToken_secret(cacheDataValues[ARRAY_INDEX_TOKENSECRET]);

            setDefaultAccountParams();

            setDynamicAccountParams();

            SALog.i(TAG, "Retreived cached account info successfully.");
        } else {
            SALog.w(TAG, "Cached data is incomplete!");
        }
    }

    private void retrieveNetworkInfoFromCache() {
        mNetworkPreference = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE)
                .getInt(PREF_KEY_NETWORK_DATA, NETWORK_PREFERENCE_DEFAULT);

        SALog.i(TAG, "Retreived cached network info successfully.");
    }

    private void retrieveInvalidTokenFromCache() {
        mInvalidToken = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE)
                .getString(PREF_KEY_INVALID_TOKEN, "");
    }


    private synchronized void setAccount(AccountInfo accountInfo) {
        if (mAccountInfo != null && mAccountInfo.equals(accountInfo)) {
            SALog.v(TAG, "Account data matching with the cached value, hence ignoring...");

            return;
        }

        mAccountInfo = accountInfo;

        StringBuilder stringBuilder = SAPool.getStringBuilder();
        stringBuilder.append(mAccountInfo.mConfig.getAppid());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getToken());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getCc());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getMcc());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getGuid());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getEmail());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getApp_secret());
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mTargetAppId);
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mDataNetwork);
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mMNC);
        stringBuilder.append(SCS_CACHE_DELIMETER);
        stringBuilder.append(mAccountInfo.mConfig.getToken_secret());

        String cacheData =  stringBuilder.toString();

        SharedPreferences.Editor editor = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).edit();

        editor.putInt(PREF_KEY_DATA_VERSION, SCS_DATABASE_VERSION);
        editor.putString(PREF_KEY_DATA, cacheData);
        editor.apply();

        SALog.i(TAG, "Account Data cached Successfully.");

        setDefaultAccountParams();

        setDynamicAccountParams();

        SAPool.recycleStringBuilder(stringBuilder);
    }

    private void setInvalidToken(String invalidToken) {
        mInvalidToken = invalidToken;

        SharedPreferences.Editor editor = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).edit();

        editor.putString(PREF_KEY_INVALID_TOKEN, mInvalidToken);
        editor.apply();
    }

    private void removeInvalidToken() {
        mInvalidToken = "";

        SharedPreferences.Editor editor = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).edit();

        editor.remove(PREF_KEY_INVALID_TOKEN);
        editor.apply();
    }

    private void setNetworkPreference(int networkPreference) {
        if (mNetworkPreference == networkPreference) {
            SALog.v(TAG, "Network preference matching with the cached value, hence ignoring...");

            return;
        }

        mNetworkPreference = networkPreference;

        SharedPreferences.Editor editor = SAPlatformUtils.getSharedPreferences("SCSPreferences", Context.MODE_PRIVATE).edit();

        editor.putInt(PREF_KEY_NETWORK_DATA, mNetworkPreference);
        editor.apply();

        SALog.i(TAG, "Network Data cached Successfully.");
    }

    private void setDefaultAccountParams() {
        if (mAccountInfo == null || mAccountInfo.mConfig == null) {
            SALog.w(TAG, "Failed to update default account params!");
            return;
        }

        mAccountInfo.mConfig.setKeep_alive_timer(SCS_DEFAULT_KEEP_ALIVE_TIME_OUT);
        mAccountInfo.mConfig.setService_port('\u1ba8');
        mAccountInfo.mConfig.setCtimeout_sec_tcp(2);
        mAccountInfo.mConfig.setCtimeout_sec_udp(3);
        mAccountInfo.mConfig.setCtimeout_sec_turn(10);
        mAccountInfo.mConfig.setCtimeout_sec_plain_udp(3);

        if(mAccountInfo.mConfig.getToken_secret().isEmpty()) {
            mAccountInfo.mConfig.setAuth_type('\u0005');
        } else {
            mAccountInfo.mConfig.setAuth_type('\n');
        }

        mAccountInfo.mConfig.setServer_type('\0');
        mAccountInfo.mConfig.setFwk_target('\0');
        mAccountInfo.mConfig.setLog_path(sScsLogDir);
        mAccountInfo.mConfig.setLog_level(5);
    }

    private void setDynamicAccountParams() {
        if (mAccountInfo == null || mAccountInfo.mConfig == null) {
            SALog.w(TAG, "Failed to update dynamic account params!");
            return;
        }

        int currentNetwork = SAPlatformUtils.getCurrentNetworkType();
        String peerId = SAPlatformUtils.getMyUniqueId();
        String groupId = generateGroupId(mAccountInfo.mConfig.getGuid(), mAccountInfo.mConfig.getAppid(), peerId);

        mAccountInfo.mConfig.setPeer_id(peerId);
        mAccountInfo.mConfig.setGroup_id(groupId);
        mAccountInfo.mConfig.setNetwork_type((char) currentNetwork);
    }

    private int getCoreState() {
        synchronized (CORE_STATE_LOCK) {
            return mCoreState;
        }
    }

    private void setCoreState(int coreState) {
        synchronized (CORE_STATE_LOCK) {
            mCoreState = coreState;
        }
    }

    private boolean isCoreAbortRequested() {
        synchronized (CORE_STATE_LOCK) {
            return mIsCoreAbortRequested;
        }
    }

    private void onPeerStatusChanged(String peerId, int status) {
        SAScsCoreConnection conn = sConnections.get(peerId);

        if(conn == null) {
            return;
        }
        if(status == SAScsCore.MSG_PEER_ONLINE) {
            conn.onPeerOnline();
        } else if(status == SAScsCore.MSG_PEER_OFFLINE) {
            conn.onPeerOffline();
        }
    }

    private static String generateGroupId(String id, String appId, String peerId) {
        StringBuilder stringBuilder = null;
        final String SHA_256 = "SHA-256";

        try {
            MessageDigest md = MessageDigest.getInstance(SHA_256);
            byte[] digest = md.digest((id + appId + peerId).getBytes("UTF-8"));
            stringBuilder = SAPool.getStringBuilder();

            for (byte b : digest) {
                String hexString = Integer.toHexString((b & 0xff));
                if (hexString.length() == 1) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(hexString);
            }

            return stringBuilder.toString().substring(0, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (stringBuilder != null) {
                SAPool.recycleStringBuilder(stringBuilder);
            }
        }
        return null;
    }

    private static class DaemonHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg){
            switch (msg.what) {
                case MSG_PEER_OFFLINE: {
                    if (msg.obj != null && msg.obj instanceof String) {
                        String peerId = (String) msg.obj;
                        SAScsCore.getInstance().onPeerStatusChanged(peerId, MSG_PEER_OFFLINE);
                    } else {
                        SALog.w(TAG, "invalid peerId recevied! " + msg.obj);
                    }
                    break;
                }
                case MSG_HANDLE_PEER_CONNECTION: {
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        SALog.w(TAG, "invalid peerId recevied! " + msg.obj);
                        break;
                    }

                    SALog.i(TAG, "MSG_HANDLE_PEER_CONNECTION");
                    String peerId = (String) msg.obj;
                    int socketHandle = msg.arg1;
                    SAScsCore.getInstance().onPeerConnected(peerId, socketHandle);
                    break;
                }
            }
            return false;
        }
    }

    private static class IOHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_CONNECTION: {
                    String peerId = (String) msg.obj;
                    SAScsCoreConnection conn = sConnections.remove(peerId);
                    if (conn != null) {
                        conn.close();
                    }
                    break;
                }
                case MSG_CORE_INIT: {
                    SALog.i(TAG, "MSG_CORE_INIT");
                    SAScsCore.getInstance().coreInitialize();
                    break;
                }
                case MSG_CORE_TERMINATE: {
                    SALog.i(TAG, "MSG_CORE_TERMINATE");
                    SAScsCore.getInstance().coreTerminate();
                    break;
                }
                case MSG_PEER_ONLINE: {
                    if (msg.obj == null || !(msg.obj instanceof String)) {
                        SALog.w(TAG, "invalid peerId received! " + msg.obj);
                        break;
                    }

                    String peerId = (String) msg.obj;
                    SAScsCore.getInstance().onPeerStatusChanged(peerId, MSG_PEER_ONLINE);
                    break;
                }
                case MSG_NETWORK_TYPE_CHANGED: {
                    SALog.i(TAG, "MSG_NETWORK_TYPE_CHANGED");

                    char nType = (char)msg.arg1;
                    boolean connected = (msg.arg2 == 1) ? true : false;

                    SAScsCore.getInstance().onNetworkChanged(nType, connected);
                    break;
                }
                case MSG_HANDLE_ALIVE_CALLBACK: {
                    SAScsCore.getInstance().onAliveCallback();
                    break;
                }
                case MSG_HANDLE_PRESENCE_LOST: {
                    SAScsCore.getInstance().onPresenceLost();
                    break;
                }
                case MSG_CONNECT_MOBILE_NETWORK: {
                    SALog.i(TAG, "MSG_CONNECT_MOBILE_NETWORK");

                    SAScsCore.getInstance().connectMobileNetwork();
                    break;
                }
            }
            return false;
        }
    }

    private static class SCSInitCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_REGISTER_AND_RELOAD) {
                /** Reload the cached Account info, Network info and invalid token */
                SAScsCore.getInstance().retrieveAccountInfoFromCache();
                SAScsCore.getInstance().retrieveNetworkInfoFromCache();
                SAScsCore.getInstance().retrieveInvalidTokenFromCache();

                /** register SCS call back*/
                SAScsCore.getInstance().libRegisterCallback();
            }

            return false;
        }
    }

    private int read(int connId, int packetSize, byte[] buffer, int retryCount) {
        int readReturn;
        int retryCnt = 0;
        do {
            readReturn = libRecv(connId, buffer, packetSize, SCS_SOCKET_READ_TIMEOUT);
            retryCnt++;

            if (readReturn == SCS_MASI_SEC_RECV_ERROR_TIME_OUT && retryCnt < retryCount) {
                SALog.w(TAG, "read timed out! re-trying[" + retryCnt + "] for packet again...");
            }
        } while (readReturn == SCS_MASI_SEC_RECV_ERROR_TIME_OUT && retryCnt <= retryCount);

        if (readReturn > 0) {
            SAPlatformUtils.updateSapSocketAccessTime();
        }

        return readReturn;
    }

    private void onPeerConnected(String peerId, int connId) {
        SAScsCoreConnection conn = sConnections.get(peerId);
        if (conn != null) {
            conn.accept(connId);
        }
    }

    private void onAliveCallback() {
        synchronized (sConnections) {
            for (HashMap.Entry<String, SAScsCoreConnection> entry : sConnections.entrySet()) {
                SAScsCoreConnection conn = entry.getValue();
                conn.onAliveCallback();
            }
        }
    }
    private void printLoginDetails() {
        if (mAccountInfo == null) {
            SALog.w(TAG, "Failed to print login details! - null");
            return;
        }

        SALog.d(TAG, mAccountInfo.toString());
    }

    @Override
    public void registerCallback(IServerEventListener ServerEventlistener) {
        mServerEventListener = ServerEventlistener;
    }

    /** The id of the peer's open link, or -1. */
    public int getConnectionId(String peerId) {
        SAScsCoreConnection conn = sConnections.get(peerId);
        return (conn == null) ? -1 : conn.getConnectionId();
    }

    public IServerEventListener getServerCallback(){
        return mServerEventListener;
    }

    static boolean isForDormant(int readReturn){
        switch(readReturn){
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_SOCKET_IO:
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_CONNID_NOT_FOUND:
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_LOW_MEMORY:
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_SOCKET_DISCONNECTED:
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_NOT_ONLINE:
            case SAScsCore.SCS_MASI_SEC_RECV_ERROR_ETC:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void stop() {}
}
