package com.solvalor.seclib;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

/**
 * Singleton wrapper whose public methods forward to native methods with an "i" suffix, some adding
 * bookkeeping in the shared static server and D2D managers.
 */
public class SecLibJNI {
	private static final String TAG = "SecLibJNI";
	public static final String VERSION = "1.0.21";

	private static SecLibJNI instance_ = new SecLibJNI();
	/**
	 * Every notify method calls through callback_ without a null check, so registerCallback must
	 * be given a non-null object.
	 */
	private static SecLibCallbacks callback_ = new SecLibCallbacksDefaultImpl();
	
	/**
	 * Null until initializeCoreW or initializeCoreCachedW succeeds; while null, the wrappers skip
	 * all server and D2D bookkeeping and notifications go straight to callback_.
	 */
	private static ServerConnectionManager mServerConnectionManager;
	private static D2DConnectionManager mD2DConnectionManager;
	/**
	 * Last value returned by the application's presDisconnNotify; -1 until the first
	 * disconnection.
	 */
	private static int retry_flag_ = -1;
	/**
	 * Created at class load and never reassigned, so it is never null.
	 */
	private static SMSNotifyManager mSMSNotifyManager = new SMSNotifyManager();

	public static final int SCONE_OPTION_UPNP = 0x0001;
	public static final int SCONE_OPTION_LOGSIZE = 0x0002;
	public static final int SCONE_OPTION_LOG_VOIP = 0x0003;
	public static final int SCONE_OPTION_NO_EXCHANGE_D2D_KEY = 0x0008;
	public static final int SCONE_OPTION_PUDP_CLOSE_TIME = 0x0009;
	public static final int SCONE_OPTION_PUDP_UPNP = 0x000A;

	public static final int SCONE_OPTION_STR_SCA_URL = 0x0064;
	public static final int SCONE_OPTION_STR_CERT_PATH = 0x0065;

	public static final int SCONE_OPTION_VALUE_UPNP_DISABLE = 0x0000;
	public static final int SCONE_OPTION_VALUE_UPNP_ENABLE = 0x0001;
	
	/**
	 * sconn send ping message ID
	 */
	public static final int SCS_MSG_OBJ_ID_PING = 253;
	/**
	 * keep alive message ID
	 */
	public static final int SCS_MSG_OBJ_ID_KEEPALIVE = 252;

	public static final int SCS_NETWORK_TYPE_WIFI = 0;
	public static final int SCS_NETWORK_TYPE_3G = 1;
	public static final int SCS_NETWORK_TYPE_LTE = 2;
	public static final int SCS_NETWORK_TYPE_ETC = 3;

	/**
	 * Temporary D2D retry timeout.
	 */
	public final static int INTERVAL_INIT_D2D_TIME_OUT = 300;

	/**
	 * A compile-time constant, so the guarded log calls are compiled out when it is false;
	 * unguarded Log calls always run.
	 */
	private final static boolean SHOW_DEBUG_LOG = true;

	/**
	 * Constructor
	 */
	private SecLibJNI() {}

	/**
	 * instance_ is created at class load, so every caller gets the same object.
	 */
	public synchronized static SecLibJNI getInstance() {
		return instance_;
	}

	private native int initializeCorei(CoreConfig config);
	private native int initializeCoreCachedi(CoreConfig config);
	private native void terminateCorei();
	private native int networkChangedi(char network_type);
	int sendKeepAlive(String wake_up_id, int size, int flag, int msg_obj_id, int interval, int retry) {
		return sendKeepAlivei(wake_up_id, size, flag, msg_obj_id, interval, retry);
	}
	private native int sendKeepAlivei(String wake_up_id, int size, int flag, int msg_obj_id, int interval, int retry);
	
	private native int scaCreateGIDi(GroupAuthConfig config);
	private native int scaRefreshGIDi(GroupAuthConfig config);
	private native int scaDeleteGIDi(GroupAuthConfig config);

	private native int scaRegisterGIDi(GroupAuthConfig config);
	private native int scaGetGroupSessionIDListi(GroupAuthConfig config, Vector<GroupNameInfo> groupList);
	private native int getConfigi(String name, CoreConfig config);
	private native int getStatusi();
	private native String getVersioni();
	private native int getOSTypei();
	private native int getDeviceTypei();
	private native boolean getIsLoggedini();
	private native int getGroupPeerListi(String groupId, Vector<PeerInfo> peerlist);
	private native int getInstancePeerListi(String groupId, String instanceId, Vector<PeerInfo> peerlist);
	private native int getPeerInfoi(String groupId, String instanceId, String peerId, PeerInfo peerinfo);
	private native int getLocalPeerListi(Vector<PeerInfo> peerList);
	private native int getConnListi(String groupId, Vector<ConnInfo> conlist);
	private native int setOptioni(int optionId, int value);
	private native int setOptionStri(int optionId, String value);
	private native int connecti(String groupId, String groupPassword, String peerId, ConnInfo connInfo);
	private native int connect_udpi(String groupId, String groupPassword, String peerId, ConnInfo connInfo);
	private native int connect_exi(String groupId, String groupPassword, String peerId, char channel_type, ConnInfo connInfo);

	private native int connect_nidi(String groupId, String groupPassword, String peerId, ConnInfo connInfo, int nid);
	private native int connect_nid_udpi(String groupId, String groupPassword, String peerId, ConnInfo connInfo, int nid);
	private native int connect_nid_exi(String groupId, String groupPassword, String peerId, char channel_type, ConnInfo connInfo, int nid); 
	
	private native int closei(int connId, int fdset);
	private native int sendi(int connId, byte[] buffer, int length, boolean isencrypt, int timeout); 
	private native int sendoffseti(int connId, byte[] buffer, int dataoffset, int datalen, int offset, boolean isencrypt, int timeout);
	private native int recvi(int connId, byte[] buffer, int maxlen, int timeout);
	
	private native int sendSMSi(String groupId, String groupPassword, String peerId, int smslen);
	private native int sendSMS_exi(String groupId, String groupPassword, String peerId, String smstext, int smslen);
	private native int sendMessagei(String groupId, String groupPassword, String peerId, String msgtext, int msgtype, int msgoption, int msglen);

	private native int addGroupi(GroupConfig config);
	private native int addGroup_exi(GroupConfig config, String instanceId, char authAlgorithmForOutgoing);
	private native int removeGroupi(String groupId);
	private native int getGroupListi(Vector<String> groups);

	private native int terminateCore_exi();

	/* Below methods are the wrapping method for native methods.
	 * So if there are a feature to be proceeded before calling native method,
	 * please refer to these method names.
	 */

	/**
	 * Initialize SesLibraryClient.
	 * @param config initializing parameter
	 * @return 0:Success Negative value:Error of SDK
	 */
	public int initializeCore(CoreConfig config) {
		if (SHOW_DEBUG_LOG) Log.i(TAG, "initializeCore() - begin");
		
		//[PRES] Do not keep alive message using PRES.
		config.keep_alive_timer = 0;
		
		// config is changed in place, so the caller's object keeps keep_alive_timer 0 afterwards.
		int result = initializeCorei(config);

		// A server manager left by an earlier W session would otherwise hold back this session's
		// notifications as logged out.
		if (result >= 0 && mServerConnectionManager != null) {
			mServerConnectionManager.setIsLoggined(1);
		}

		return result;
	}
	
	/*
	 * Initialize using the cached configuration
	 */
	public int initializeCoreCached (CoreConfig config){
		if(SHOW_DEBUG_LOG) Log.i(TAG, "initializeCoreCached() - begin");
		
		//[PRES] Do not send keep alive message using PRES.
		config.keep_alive_timer = 0;
		
		int result = initializeCoreCachedi(config);

		return result;
	}
	
	/**
	 * Initialize SesLibraryClient for each w_ver
	 * @param config initializing parameter
	 * @return 0:Success Negative value:Error of SDK
	 */
	public int initializeCoreW(CoreConfig config, Context context, int w_ver) {
		// On success this creates the managers if absent, marks SCS as logged in, starts the
		// keep-alive check and delivers stored SMS in the background. On failure the stored SMS
		// are discarded. The context is used only when the server manager is first created.
		if(SHOW_DEBUG_LOG) Log.i(TAG, "initializeCoreW() - begin. w_ver(" + VERSION + ")");

		//[PRES] w_ver specific 
		//[PRES] Send PRES keep alive message
		config.keep_alive_timer = -1;
		
		int result = initializeCorei(config);
		    
		// Any non-negative result counts as success, not only 0.
		if(result >= 0) { // Success
			if(mServerConnectionManager == null) {
				mServerConnectionManager = new ServerConnectionManager(context);
			}
			
			if(mD2DConnectionManager == null) {
				mD2DConnectionManager = new D2DConnectionManager();
			}

			// Even though we are offline status in SCS, mServerConnectionManager operates 
			mServerConnectionManager.init(config.getNetwork_type(), config.getMcc(), w_ver);

			// Set status as SCS Logined
			mServerConnectionManager.setIsLoggined(1);
			mServerConnectionManager.startCheckKeepAlive();
			
			//SMS
		    if(mSMSNotifyManager != null)
		    {
		    	// smsNotifyCheck sleeps 100 ms per stored message, e.g. 5 stored SMS take about
		    	// 500 ms, so it runs off the caller's thread.
		    	new Thread(new Runnable() {
			        public void run() {
			        	smsNotifyCheck();
			        }
				}).start();
		    }
		}
		else {
			// Clears stored SMS so they are not delivered after a failed start.
			mSMSNotifyManager.reset(); // In case startCheckKeepAlive() is not invoked
		}

		return result;
	}
	
	/**
	 * Same steps as initializeCoreW but starts the core from the cached configuration; keep the
	 * two in step.
	 */
	public int initializeCoreCachedW(CoreConfig config, Context context, int w_ver){
		if(SHOW_DEBUG_LOG)Log.i(TAG, "initializeCoreCachedW() - begin. w_ver(" + VERSION + ")");

		config.keep_alive_timer = -1;
		// Request to SCA
		int result = initializeCoreCachedi(config);

		if(result >= 0) { // Success
			if(mServerConnectionManager == null) {
				mServerConnectionManager = new ServerConnectionManager(context);
			}
			
			if(mD2DConnectionManager == null) {
				mD2DConnectionManager = new D2DConnectionManager();
			}

			// Even though we are offline status in SCS, mServerConnectionManager operates 
			mServerConnectionManager.init(config.getNetwork_type(), config.getMcc(), w_ver);

			// Set status as SCS Logined
			mServerConnectionManager.setIsLoggined(1);
			mServerConnectionManager.startCheckKeepAlive();
			
			//SMS
		    if(mSMSNotifyManager != null)
		    {
		    	new Thread(new Runnable() {
			        public void run() {
			        	smsNotifyCheck();
			        }
				}).start();
		    }
		}
		else {
			mSMSNotifyManager.reset(); // In case startCheckKeepAlive() is not invoked
		}

		return result;
	}
	
	/**
	 * Returns -1 while the native core reports logged in; otherwise 0, even when no server manager
	 * exists yet.
	 */
	public int resetKeepAliveStatus() {
		int result;
		
		// Only allowed while the SCS status is offline
		if (getIsLoggedin()) {
			Log.e(TAG, "resetKeepAliveStatus() - Error! SCS status is not Offline ");
			result = -1;
		}
		else {
			if(SHOW_DEBUG_LOG) Log.i(TAG, "resetKeepAliveStatus() - begin. w_ver(" + VERSION + ")");

			if (mServerConnectionManager != null) {
				mServerConnectionManager.resetStatus();
			}
			
			result = 0;
		}

		return result;
	}
	
	/**
	 * Terminate SecLibraryClient.
	 */
	public void terminateCore(){
		if(SHOW_DEBUG_LOG) Log.i(TAG, "terminateCore() - begin. w_ver(" + VERSION + ")");

		// The result of terminateCore_ex is discarded.
		terminateCore_ex();

		if(SHOW_DEBUG_LOG) Log.i(TAG, "terminateCore() - end");
	}

	/**
	 * gernal Terminate this library. 
	 * @return 0:Success negative value:Error
	 */
	public int terminateCore_ex() {
		// The server manager is stopped and marked logged out before the D2D manager and the
		// native core are terminated, so group-peer and SMS notifications arriving meanwhile are
		// not passed to the application. The managers are not set to null, so a later W
		// initialization reuses them.
		if(SHOW_DEBUG_LOG) Log.i(TAG, "terminateCore_ex() - begin. w_ver(" + VERSION + ")");

		if (mServerConnectionManager != null) {
			// Attempt to stop connection with SCS
			mServerConnectionManager.stop();

			// Then set status as SCS Disconnected
			mServerConnectionManager.setIsLoggined(0);
			
			//SMS
			mSMSNotifyManager.reset();
		}

		if (mD2DConnectionManager != null) {
			mD2DConnectionManager.terminate();
		}
		
		int result = terminateCore_exi();

		if(SHOW_DEBUG_LOG) Log.i(TAG, "terminateCore_ex() - end");
		return result;
	}

    /**
     * Call when network changed. 
     * @param network_type
     */ 
	public int networkChanged(char network_type)	{
		// The server manager is told before the native core.
		if (mServerConnectionManager != null) {
			mServerConnectionManager.networkChanged(network_type);
		}

		return networkChangedi(network_type);
	}

    /**
     * Pass a send notification directly to the registered callback.
     * @param groupID
     * @param result
     */
	public void presSendNotifyForce(String groupID, int result) {
		// Goes straight to the application callback, bypassing the server manager and the
		// logged-in check.
		if(SHOW_DEBUG_LOG) Log.i(TAG, "presSendNotifyForce() - group_id : " + groupID + ", MSG : " + result);
		// Receive notification 
		callback_.presSendNotify(groupID,  result);
	}//>

	public int scaCreateGID(GroupAuthConfig sca_info){
		return scaCreateGIDi(sca_info);
	}
	public int scaRefreshGID(GroupAuthConfig sca_info){
		return scaRefreshGIDi(sca_info);
	}
	public int scaDeleteGID(GroupAuthConfig sca_info){
		return scaDeleteGIDi(sca_info);
	}
	public int scaRegisterGID(GroupAuthConfig sca_info){
		return scaRegisterGIDi(sca_info);
	}
	public int scaGetGroupSessionIDList(GroupAuthConfig sca_info, Vector<GroupNameInfo> GIDList){
		return scaGetGroupSessionIDListi(sca_info, GIDList);
	}

	/**
	 * Get configuration of server, proxy server and option.
	 * @param config config::info of Client(in,out)
	 * @return errorcode 
	 */
	public int getConfig(String groupId, CoreConfig config) {
		return getConfigi(groupId, config);
	}

	/**
	 * Get status of client.
	 * @return status of Client
	 */
	public int getStatus() {
		return getStatusi();
	}
	
	/**
	 * Library version.
	 * @return version info string
	 */
	public String getVersion() {
		return getVersioni();
	}
	
	/**
	 * this is called getOSType.
	 * @return os type
	 */
	public int getOSType() {
		return getOSTypei();
	}

	/**
	 * this is called getDeviceType.
	 * @return device type
	 */
	public int getDeviceType() {
		return getDeviceTypei();
	}

	/**
	 * Check if SCS is connected
	 * @return ture - connected
	 *         false - dis-connected
	 */
	public boolean getIsLoggedin() {
		return getIsLoggedini();
	}

	/**
	 * This is called to get peer list in the join Group.
	 * @param groupId group id of the Group
	 * @param peerlist Peerlist(in):title format Peer(out):Contents
	 * @return errorcode
	 */
	public int getGroupPeerList(String groupId, Vector<PeerInfo> peerlist) {
		int result = getGroupPeerListi(groupId, peerlist);

		return result;
	}
	
	/**
	 * This is called to get peer list in a group.
	 * @param groupId group id of the Group
	 * @param instanceId instance id of the Group
	 * @param peerlist Peerlist(in):title format Peer(out):Contents
	 * @return errorcode
	 */
	public int getInstancePeerList(String groupId, String instanceId, Vector<PeerInfo> peerlist) {
		return getInstancePeerListi(groupId, instanceId, peerlist);
	}

	/**
	 * This is called to get info of a peer in a group.
	 * @param groupId group id of the Group
	 * @param instanceId instance id of the Group
	 * @param peerId peer id of a peer 
	 * @param peerinfo peer info(out)
	 * @return errorcode
	 */
	public int getPeerInfo(String groupId, String instanceId, String peerId, PeerInfo peerinfo) {
		return getPeerInfoi(groupId, instanceId, peerId, peerinfo);
	}

	/**
	 * This is called to get peer list in local peer. 
	 * @param peerList Peerlist(in):title format Peer(out):Contents
	 * @return errorcode
	 */
	public int getLocalPeerList(Vector<PeerInfo> peerList) {
		return getLocalPeerListi(peerList);
	}

	/**
	 * This is called to get connection list.
	 * @param peerId peer id
	 * @param conlist Conneection list(in):title format Connection(out):Contents
	 * @return errorcode
	 */
	public int getConnList(String peerId, Vector<ConnInfo> conlist) {
		return getConnListi(peerId, conlist);
	}

	/**
	 * this is called when set option
	 * @param optionId option type 
	 * @param value option value
	 * @return 0 : setup success
	 *         negative value : failed
	 */
	public int setOption(int optionId, int value) {
		return setOptioni(optionId, value);
	}

	/**
	 * this is called when set option
	 * @param optionId option type 
	 * @param value string option value
	 * @return 0 : setup success
	 *         negative value : failed
	 */
	public int setOptionStr(int optionId, String value) {
		return setOptionStri(optionId, value);
	}

	/**
	 * setup timer for d2d reconnection.
	 * 
	 * @param retry_timeout time(second) for d2d reconnection 
	 * @return result of the D2D manager init, -1 if there is no D2D manager
	 */
	public int setD2DTimeout(int retry_timeout) {
		// Returns -1 before a W initialization, when no D2D manager exists. The callback
		// registered here is the one current now; a later registerCallback reaches the D2D manager
		// only when this is called again.
		int result = -1;
		if (mD2DConnectionManager != null) {
			result = mD2DConnectionManager.init(retry_timeout);
			mD2DConnectionManager.registCallback(callback_);
		}
		return result;
	}

	/**
	 * Setup new D2D timeout.
	 * If new setting value is bigger than temporary D2D timeout,
	 * set to default timeout.
	 * 
	 * @param retry_timeout new D2D timeout
	 */
	public void checkD2DTimeout(int retry_timeout) {
		// Caps the timeout at 300 seconds, e.g. 600 becomes 300 while 120 stays 120; zero and
		// negative values pass through unchanged.
		if (retry_timeout > INTERVAL_INIT_D2D_TIME_OUT) {
			setD2DTimeout(INTERVAL_INIT_D2D_TIME_OUT);
		}
		else {
			setD2DTimeout(retry_timeout);
		}
	}

	/**
	 * Establishing connection with another peer.
	 * @param groupId room name of a peer
	 * @param groupPassword room password of a peer
	 * @param peerId peer name of a peer 
	 * @param connInfo connection type
	 * @return Socket fd needed for communication. Return less than zero for error.
	 */
	public int connect(String groupId, String groupPassword, String peerId, ConnInfo connInfo) {
		// Only a successful connect (a non-negative fd) is recorded in the D2D manager.
		int result = connecti(groupId, groupPassword, peerId, connInfo);
		if(mD2DConnectionManager != null) {
			if(result >= 0) {
				mD2DConnectionManager.appendConnTimeInfo(groupId, groupPassword, peerId, connInfo);
			}
		}
		return result;
	}//>

	public int connect_udp(String groupId, String groupPassword, String peerId, ConnInfo connInfo)
	{
		// No D2D record is made for this connection, unlike connect().
		return connect_udpi( groupId,  groupPassword,  peerId,  connInfo);
	}
	
	public int connect_ex(String groupId, String groupPassword, String peerId, char channel_type, ConnInfo connInfo) {
		int result = connect_exi(groupId, groupPassword, peerId, channel_type, connInfo);
		if(mD2DConnectionManager != null) {
			if(result >= 0) {
				mD2DConnectionManager.appendConnTimeInfo(groupId, groupPassword, peerId, connInfo);
			}
		}
		return result;
	}//>

	/**
	 * Establishing connection with another peer in network.
	 * @param groupId room name of a peer
	 * @param groupPassword room password of a peer
	 * @param peerId peer name of a peer 
	 * @param connInfo connection type
	 * @param nid network id of a peer(local peer) who's initiating connection.
	 * @return Socket fd needed for communication. Return less than zero for error.
	 */
	public int connect_nid(String groupId, String groupPassword, String peerId, ConnInfo connInfo, int nid)
	{
		int result = connect_nidi(groupId, groupPassword, peerId, connInfo, nid);

		if(mD2DConnectionManager != null) 
		{
			if(result >= 0) 
			{
				mD2DConnectionManager.appendConnTimeInfo(groupId, groupPassword, peerId, connInfo);
			}
		}
		return result;
	}//>

	public int connect_nid_udp(String groupId, String groupPassword, String peerId, ConnInfo connInfo, int nid)
	{
		return connect_nid_udpi( groupId,  groupPassword,  peerId,  connInfo,  nid);
	}
	
	public int connect_nid_ex(String groupId, String groupPassword, String peerId, char channel_type, ConnInfo connInfo, int nid)
	{
		int result = connect_nid_exi(groupId, groupPassword, peerId, channel_type, connInfo, nid) ;
		
		if(mD2DConnectionManager != null) {
			if(result >= 0) {
				mD2DConnectionManager.appendConnTimeInfo(groupId, groupPassword, peerId, connInfo);
			}
		}
	
		return result;
	}//>

	/**
	 * Close connection between server and client.
	 * @param connId Connection fd needed to close
	 * @param channelType TCP Socket type to be closed
	 * @return 0 for success and less than zero for error.
	 */
	public int close(int connId, int channelType)
	{
		// The D2D record is removed before the native close, even if closei then fails.
		if(mD2DConnectionManager != null) {
			mD2DConnectionManager.deleteConnTimeInfo(connId);
		}

		return closei(connId, channelType);
	}

	/**
	 * Data sending
	 * @param connId [in] socket fd
	 * @param data [in] message buffer
	 * @param dataLength [in] length of message 
	 * @param isEncrypt [in] encryption flag
	 * @param timeout [in] send timeout
	 * @return Send result value. If negative, mean the error.
	 */
	public int send(int connId, byte[] data, int dataLength, boolean isEncrypt, int timeout) {
		int result = sendi(connId, data, dataLength, isEncrypt, timeout);

		if(mD2DConnectionManager != null) {
			// Only a positive byte count refreshes the D2D timestamp; 0 or an error leaves it
			// unchanged.
			if(result > 0) {
				mD2DConnectionManager.updateTimeStamp(connId);
			}
		}

		return result;
	}//>

	public int sendoffset(int connId, byte[] data, int dataOffset, int dataLength,int option, boolean isEncrypt, int timeout)
	{
		int result = sendoffseti( connId,  data,  dataOffset,  dataLength, option, isEncrypt, timeout);

		if(mD2DConnectionManager != null) {
			if(result > 0) {
				mD2DConnectionManager.updateTimeStamp(connId);
			}
		}

		return result;
	}
	
	/**
	 * Data receiving
	 * @param connId [in] socket fd
	 * @param buffer [out] message buffer
	 * @param maxLength [in] maximum of buffer size 
	 * @param recvTimeout [in] recv timeout
	 * @return Received result value.
	 */
	public int recv(int connId, byte[] buffer, int maxLength, int recvTimeout) {
		int result = recvi(connId, buffer, maxLength, recvTimeout);

		// -3 is the only negative result that is not logged.
		if (result < 0 && result != -3) {
			Log.i(TAG, "recv() - recvi return " + result);
		}

		// Try sending keep alive message to all group
		if (result == -4) {
			Log.i(TAG, "recv() - recvi return( " + result + " ). try sendKeepAlive");

			if (mServerConnectionManager != null) {
				new Thread(new Runnable() {
					public void run() {
						mServerConnectionManager.sendKeepAliveAllGroup(true);
					}
        		}).start();
			}
		}

		if(mD2DConnectionManager != null) {
			if(result > 0) {
				mD2DConnectionManager.updateTimeStamp(connId);
			}
		}
		
		return result;
	}//>

	/**
	 * Send SMS.
	 */
	public int sendSMS(String groupId, String groupPassword, String peerId, int smsLength) {
	  return sendSMSi(groupId, groupPassword, peerId, smsLength);
	}//>

	public int sendSMS_ex(String groupId, String groupPassword, String peerId, String smsInfo, int smsLength)
	{
		return sendSMS_exi(groupId, groupPassword, peerId, smsInfo, smsLength);
	}

	public int sendMessage(String groupId, String groupPassword, String peerId, String msgInfo, int msgType, int msgOption, int msgLength)
	{
		return sendMessagei(groupId, groupPassword, peerId, msgInfo, msgType, msgOption, msgLength);
	}

	/**
	 *  Peer add group. 
	 *  @param config GroupConfig Class object
	 *  @return 0:Success negative value:Error
	 */
	public int addGroup(GroupConfig config){
		return addGroupi(config);
	}
	public int addGroup_ex(GroupConfig config, String instanceId, char authAlgorithmForOutgoing)
	{
		return addGroup_exi(config, instanceId, authAlgorithmForOutgoing);
	}
	public int removeGroup(String groupId)
	{

		return removeGroupi(groupId);
	}
	public int getGroupList(Vector<String> groups)
	{
		return getGroupListi(groups);
	}
	
	public static void registerCallback(SecLibCallbacks callback) {
		callback_ = callback;
	}

	/**
	 * With a server manager present, the callback receives 1 only when the manager's status is 1
	 * and errCode is 0, otherwise 0; without a manager the raw errCode is passed through. The
	 * manager is marked logged out and stored SMS are cleared before the callback runs, so
	 * peer-status and SMS notifications arriving afterwards are dropped or stored. The callback's
	 * return value is kept in retry_flag_ and returned.
	 */
	private int presDisconnNotify(int errCode){
		if (mServerConnectionManager != null)
		{
            if(SHOW_DEBUG_LOG) Log.d(TAG, "presDisconnNotify() - errorCode( " + errCode +" )");
            mServerConnectionManager.notifyServerDisConnection(errCode);
            mServerConnectionManager.setIsLoggined(0);

            //SMS
            mSMSNotifyManager.reset();

                if (mServerConnectionManager.getStatus() == 1 && errCode == 0)
                {
                	retry_flag_ = callback_.presDisconnNotify(1 ); // Invoke pres disconnection function
                }
                else
                {
                	retry_flag_ = callback_.presDisconnNotify(0 ); // Invoke pres disconnection function
                }
		}
		else
		{
			retry_flag_ = callback_.presDisconnNotify(errCode);
		}

		if (mD2DConnectionManager != null) {
			mD2DConnectionManager.resetList();
		}

		return retry_flag_;
	}

	/**
	 * The logged-in flag is set after the application callback has run and before the stored SMS
	 * are dispatched. smsNotifyCheck runs on this thread here, sleeping 100 ms per stored
	 * message before this method returns.
	 */
	private void presConnNotify(){
		if(mServerConnectionManager != null) {
            if(SHOW_DEBUG_LOG) Log.d(TAG, "presConnNotify()");
            mServerConnectionManager.notifyServerReConnection();
		}
			
		callback_.presConnNotify();	

		if(mServerConnectionManager != null) {
            mServerConnectionManager.setIsLoggined(1);
		}

		// Deliver SMS stored while not logged in
		smsNotifyCheck();
	}

	private void presSendNotify(String groupID, int result){
		Log.i(TAG, "presSendNotify() - group_id : " + groupID + ", MSG : " + result);
		if(mServerConnectionManager != null) {
			mServerConnectionManager.notifyPresSend(groupID,  result);
		}
		else {
			callback_.presSendNotify(groupID,  result);
		}
	}

	/**
	 * Returns -1 without calling the application when a server manager exists but is not logged
	 * in.
	 */
	private int groupPeerStatusNotify(PeerInfo peerinfo){
		int ret = -1;
		
		Log.d(TAG, "groupPeerStatusNotify() - begin");
		
		if (mServerConnectionManager != null)
		{
			if(mServerConnectionManager.getIsLoggined() == 1) {	// restrict callback of javaCallbacks after notifyServerDisConnection() invoked
				ret = callback_.groupPeerStatusNotify(peerinfo);
			}
		}
		else
		{
			ret = callback_.groupPeerStatusNotify(peerinfo);
		}
		
		Log.d(TAG, "groupPeerStatusNotify() - end , Result : " + ret);
		return ret;
	}

	/**
	 * The incoming connection is recorded with the server and D2D managers before the application
	 * is told, so a close() issued from the callback finds its D2D record.
	 */
	private int peerConnNotify(PeerInfo peerinfo, int conn_id, char conn_type){

		if (mServerConnectionManager != null) {
			mServerConnectionManager.notifyPeerConn(peerinfo, conn_id, conn_type);
		}
		
		if(mD2DConnectionManager != null) {
			ConnInfo connInfo = new ConnInfo();
			connInfo.setConn_id(conn_id);
			connInfo.setConn_type(conn_type);
			connInfo.setRemote_peer_id(peerinfo.getPeer_id());
			mD2DConnectionManager.appendConnTimeInfo(
					peerinfo.getGroup_id(), 			  
					peerinfo.getInstance_id(),
					peerinfo.getPeer_id(),
					connInfo);
		}

		return callback_.peerConnNotify(peerinfo, conn_id, conn_type);
	}//>

	private int peerConnNidNotify(PeerInfo peerinfo, int conn_id, char conn_type, int remote_local_network_id){

		if (mServerConnectionManager != null) {
			mServerConnectionManager.notifyPeerConn(peerinfo, conn_id, conn_type);
		}

		if(mD2DConnectionManager != null) {
			ConnInfo connInfo = new ConnInfo();
			connInfo.setConn_id(conn_id);
			connInfo.setConn_type(conn_type);
			connInfo.setRemote_peer_id(peerinfo.getPeer_id());
			mD2DConnectionManager.appendConnTimeInfo(
					peerinfo.getGroup_id(), 			  
					peerinfo.getInstance_id(),
					peerinfo.getPeer_id(),
					connInfo);
		}

		return callback_.peerConnNidNotify(peerinfo, conn_id, conn_type, remote_local_network_id);
	}//>

	/**
	 * The count is read once at the start, so entries appended during the loop are not visited,
	 * yet reset() at the end clears the whole list. Kind 0 goes to smsNotify and kind 1 to
	 * smsNotifyEx, each on its own thread and only if logged in when that thread runs. Any other
	 * kind is only logged. An interrupted sleep is printed and the loop continues.
	 */
	private void smsNotifyCheck()
    {
		if(SHOW_DEBUG_LOG) Log.i(TAG, "smsNotifyCheck() begin");
    	
	    int count = mSMSNotifyManager.getSMSCount();
	    
	    Log.d(TAG, "smsNotifyCheck() - count : " + count);
	    
	    for(int i = 0; i < count; ++i)
	    {
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	SMSInfo smsInfo = mSMSNotifyManager.getSMSInfo(i);
    	    if(smsInfo == null)
    	    {
    		    continue;
    	    }
    	    
    	    switch(smsInfo.getsms_kind())
    	    {
        	    case 0 :
        	    	Log.d(TAG, "smsNotifyCheck() - SMSNOTIFY");

        	    	new Thread(new Runnable() {
		    	        public void run() {
		    	        	if(mServerConnectionManager.getIsLoggined() == 1)
		    	        	{
		        	    	    callback_.smsNotify(smsInfo.getSms_src_peer_id(), smsInfo.getSms_src_group_id(), smsInfo.getSms_text(), smsInfo.getSms_length());
		    	        	}
		    	        }
		    		}).start();
        	        break;
        	    case 1 :
        	    	Log.d(TAG, "smsNotifyCheck() - SCS_SMSNOTIFY_EX");
        	    	
        	    	new Thread(new Runnable() {
		    	        public void run() {
		    	        	if(mServerConnectionManager.getIsLoggined() == 1)
		    	        	{
		        	    	    callback_.smsNotifyEx(smsInfo.getSms_src_peer_id(), smsInfo.getSms_src_group_id(), smsInfo.getSms_src_instance_id(), smsInfo.getSms_text(), smsInfo.getSms_length());
		    	        	}
		    	        }
		    		}).start();
        	        break;
        	    	
        	    default:
        		    Log.d(TAG, "smsNotifyCheck() - " + smsInfo.getsms_kind());
        		    break;
    	    }

	    }
	    
	    mSMSNotifyManager.reset();
	    if(SHOW_DEBUG_LOG) Log.i(TAG, "smsNotifyCheck() end");
    }
	
	/**
	 * When logged in and stored SMS are pending, this blocks the calling thread, polling every 100
	 * ms, so stored messages are delivered before this one. When not logged in, the message is
	 * stored as kind 0 with an empty instance name. Without a server manager it is delivered at
	 * once.
	 */
	private void smsNotify(String group_name, String peer_name, String sms_text, int sms_len)
	{
		Log.d(TAG, "smsNotify() - begin");
		
		if (mServerConnectionManager != null)
		{
			if(mServerConnectionManager.getIsLoggined() == 1) {	// restrict callback of javaCallbacks after notifyServerDisConnection() invoked
				
				// Wait for the stored SMS to be delivered first
				if(mSMSNotifyManager.getSMSCount() != 0)
				{	
					long start = System.currentTimeMillis();
 
					while(true)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						long end = System.currentTimeMillis();
						// Whole elapsed seconds, e.g. 10900 ms gives 10 and keeps waiting, 11000
						// ms gives 11 and stops, so the wait is about 11 seconds at most.
						long diffSec = (end - start) / 1000 % 60;
						if(diffSec > 10 || mSMSNotifyManager.getSMSCount() == 0)
						{
							break;
						}
					}
				}
				
				callback_.smsNotify(group_name, peer_name, sms_text, sms_len);
			}
			else
			{
				Log.d(TAG, "smsNotify() - Core is not initialized. sms is store");
				mSMSNotifyManager.appendSMSInfo(0, group_name, peer_name, "", sms_text, sms_len);
			}
		}
		else
		{
			callback_.smsNotify(group_name, peer_name, sms_text, sms_len);
		}
		
		Log.d(TAG, "smsNotify() - end");
	}//>

	/**
	 * Same rules as smsNotify, except the message is stored as kind 1 and keeps the instance name.
	 */
	private void smsNotifyEx(String group_name, String peer_name, String instance_name, String sms_text, int sms_len)
	{
		if (mServerConnectionManager != null)
		{
			if(mServerConnectionManager.getIsLoggined() == 1) {	// restrict callback of javaCallbacks after notifyServerDisConnection() invoked
				
				// Wait for the stored SMS to be delivered first
				if(mSMSNotifyManager.getSMSCount() != 0)
				{	
					long start = System.currentTimeMillis();
 
					while(true)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						long end = System.currentTimeMillis();
						long diffSec = (end - start) / 1000 % 60;
						if(diffSec > 10 || mSMSNotifyManager.getSMSCount() == 0)
						{
							break;
						}
					}
				}

				callback_.smsNotifyEx(group_name, peer_name, instance_name, sms_text, sms_len);
			}
			else
			{
				Log.d(TAG, "smsNotifyEx() - Core is not initialized. sms is store");
				mSMSNotifyManager.appendSMSInfo(1, group_name, peer_name, instance_name, sms_text, sms_len);
			}
		}
		else
		{
			callback_.smsNotifyEx(group_name, peer_name, instance_name, sms_text, sms_len);
		}
	}//>

	private int messageNotify(String group_name, String peer_name, String instance_name, String msg_text, int msg_len){

		return callback_.messageNotify(group_name, peer_name, instance_name, msg_text, msg_len);
	}//>

	private int terminateNotify(){
		return callback_.terminateNotify();
	}//>
}
