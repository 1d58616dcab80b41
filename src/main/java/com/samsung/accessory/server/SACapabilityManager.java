/*
 * Keeps the local database of service agents and runs the capability exchange (capex) that tells
 * connected accessories which agents each side offers. Older accessories use a capex service
 * connection on channel 255: createCapexServiceConnection opens it with delayed retries on a
 * shared handler thread, the session and its listeners are kept per accessory in a static map, and
 * legacy frames (5 query, 6 response) carry the records through sendCapex and notifyCapexReceived.
 * Newer accessories use a reserved session owned by SACapabilitySessionHandler, whose frames reach
 * onCapabilityMessage; there, queries, responses and incremental updates carry a CRC-32 checksum,
 * so an unchanged accessory can answer without records. removeLocalServices and the one-argument
 * addLocalService also write the database and then announce the change to attached accessories
 * over that reserved session.
 */
package com.samsung.accessory.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.ICapexEventListener;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageConstants;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryUpdateParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SACapexFrameUtils;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.db.SAFrameworkDbAdapter;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;
import com.samsung.discovery.core.SAAccessoryEventItem;
import com.samsung.discovery.core.SAAccessoryManager;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the service capability exchange (capex) with accessories and the
 * local database of service records.
 */

public class SACapabilityManager {
	
	
	//Result codes to be used in onCapexMessageExchangeFailure(). 
	public static final int CAPEX_NO_ERROR = 255;
	public static final int CAPEX_ERROR_SEND_FAILURE = 0;  //sent in case of send/receive failure
	public static final int CAPEX_ERROR_CONNECTION_CLOSED = 1; //sent if connection got closed for any reason
	public static final int CAPEX_ERROR_COULDNT_FIND_DB_ENTRY = 2; //sent if the profile id requested isnt found.
	

	private static final String TAG = SACapabilityManager.class.getSimpleName();

	/**
	 * Service profile of the legacy capex connection; createCapexServiceConnection opens it and
	 * acceptServiceConnectionForCapex accepts it under the same id.
	 */
	public static final String SA_SERVICE_CAPABILITY_EXCHANGE_PROFILE_ID = "/System/Reserved/ServiceCapabilityDiscovery";

	/**
	 * Channel of the capex session; onConnectionSuccess looks the session up in the delivered
	 * session map under this value as a Long key.
	 */
	public static final int SA_SERVICE_CAPABILITY_EXCHANGE_CHANNEL_ID = 255;

	/**
	 * Turned into a string for createServiceConnectionForCapex, which parses it back with
	 * Long.parseLong, so it must stay numeric.
	 */
	public static final int SA_SERVICE_CAPABILITY_EXCHANGE_INITIATOR_ID = 65535;

	/**
	 * Used as the acceptor string and, in sendCapex, as the ALE id of the default response record.
	 */
	public static final int SA_SERVICE_CAPABILITY_EXCHANGE_ACCEPTOR_ID = 65535;

	/**
	 * Data rate, priority and QoS type below are the fixed values of the single capex channel
	 * description.
	 */
	private static final int SA_SERVICE_CAPABILITY_EXCHANGE_DATARATE = 1;

	private static final int SA_SERVICE_CAPABILITY_EXCHANGE_PRIORITY = 2;

	private static final int SA_SERVICE_CAPABILITY_EXCHANGE_QOS_TYPE = 3;

	/** Mask for generated component IDs; also the highest accepted remote component ID. */
	public static final long RANDOM = 0xFEFF;

	/**
	 * Lazily created by getInstance; the static state below is shared by all callers through this
	 * one instance.
	 */
	private static SACapabilityManager sCapexManager = null;

	/**
	 * Guards sAccCapabilityMap and the lazy creation of a state's listener list.
	 */
	private static Object sAccCapabilityMapLock = new Object();

	// Used to generate component IDs
	private static SecureRandom rand = new SecureRandom();

	/**
	 * Component ids already in use, consulted so that generated ids are unique. It is filled from
	 * the database only while empty, so the first addLocalService after start loads the stored
	 * ids; removeLocalService drops ids again.
	 */
	private static List<Long> sUidList = new ArrayList<Long>();

	/**
	 * Database access for device, profile, channel and service rows; opened in the private
	 * constructor.
	 */
	private SAFrameworkDbAdapter mCapexAdapter = new SAFrameworkDbAdapter();

	/**
	 * Per-accessory legacy capex state: the session carrying capex frames and the listeners
	 * waiting for answers. listeners stays null until exchangeServiceRecords first registers one;
	 * the copy-on-write list lets message handlers iterate while another thread adds or removes.
	 */
	private static class CapexState {
		public SASession session;
		public CopyOnWriteArrayList<ICapexEventListener> listeners;
	}

	/**
	 * Accessory id to legacy capex state. Entries are put by onConnectionSuccess and
	 * acceptServiceRecords and removed by cleanUp; reads and writes go through
	 * sAccCapabilityMapLock.
	 */
	private static Map<Long, CapexState> sAccCapabilityMap =
			new HashMap<Long, CapexState>();

	/**
	 * Device name written by addOrUpdateDevice for every device row, remote ones included.
	 */
	private static final String LOCAL_DEVICE = "Local";
	/**
	 * Transport address under which the local device row is stored; both addLocalService methods
	 * pass it to addOrUpdateDevice.
	 */
	private static final String LOCAL_ADDRESS = "0.0.0.0";

	/**
	 * Upper bound for the attempt counter in sCapexMap. The counter starts at 1 and a failure
	 * retries while it is at most 5, so a connection gets one first try plus five retries before
	 * the accessory is removed.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/**
	 * Delay in milliseconds before each retry posted on sCapexHandler.
	 */
	private static final int ATTEMPT_INTERVAL = 500;

	//Capex status map is used as a counter that helps in controlling the number of 
	//ServiceConnection Attempts made.
	private static Map<Long,Integer> sCapexMap = new HashMap<Long,Integer>();

	/**
	 * Handler on the CapexHandler thread; it runs the delayed connection retries and is handed to
	 * SACapabilitySessionHandler.
	 */
	private static Handler sCapexHandler; 

	static {

		// Started in the static initializer so the handler exists before any instance or field
		// initializer uses it.
		HandlerThread handlerThread = new HandlerThread("CapexHandler");
		handlerThread.start();

		// Create a new handler
		Looper looper = handlerThread.getLooper();
		// getLooper waits for the started thread to prepare its looper; the check only leaves
		// sCapexHandler unset when no looper comes back.
		if (null != looper) {
			sCapexHandler = new Handler(looper);
		}
	}

	/**
	 * Pending retry runnable per accessory, kept so cleanUp can remove it from sCapexHandler
	 * before it fires.
	 */
	private static Map<Long,Runnable> sCapexTimeOutRunnableMap = new HashMap<Long,Runnable>();


	/**
	 * Synchronized so that two first callers cannot both construct an instance and open the
	 * database twice.
	 */
	public static synchronized SACapabilityManager getInstance() {
		if (sCapexManager == null) {
			sCapexManager = new SACapabilityManager();
		}

		return sCapexManager;
	}

	/**
	 * Returns the id of the legacy capex session of the accessory, or -1 when there is no state or
	 * the state has no session. The map lock is held only for the lookup.
	 */
	public long getCapabilitySessionId(long accessoryId) {
		CapexState state = null;
		synchronized (sAccCapabilityMapLock) {
			state = sAccCapabilityMap.get(accessoryId);
		}

		if (state != null && state.session != null)
			return state.session.getId();

		return -1;
	}

	/**
	 * Creates the capex connection. The capex connection uses channel id 255
	 * and the service profile ID /System/Reserved/ServiceCapabilityDiscovery
	 * to exchange the service records. Failed attempts are retried.
	 * 
	 * @param accessoryId
	 *            the accessory id
	 */

	public void createCapexServiceConnection(final long accessoryId) {

		// Form the channel description of the capex channel
		final SAFrameworkServiceChannelDescription scd =
				new SAFrameworkServiceChannelDescription(SA_SERVICE_CAPABILITY_EXCHANGE_CHANNEL_ID,
						SA_SERVICE_CAPABILITY_EXCHANGE_PRIORITY, SA_SERVICE_CAPABILITY_EXCHANGE_DATARATE, SA_SERVICE_CAPABILITY_EXCHANGE_QOS_TYPE,
						SAFrameworkServiceChannelDescription.CLASS_OTHER);

		// The same list goes to the first attempt and to every retry built in onConnectionFailure.
		final List<SAFrameworkServiceChannelDescription> descriptions = new ArrayList<SAFrameworkServiceChannelDescription>();
		descriptions.add(scd);		

		// Resets the attempt counter to 1 for this accessory; the presence of this entry is also
		// what lets onConnectionFailure keep retrying.
		sCapexMap.put(accessoryId, 1);

		// One listener serves the first attempt and all retries, since onConnectionFailure passes
		// itself again.
		final IServiceConnectionListener uListener = new IServiceConnectionListener() {

			@Override
			public void onDisconnect(long sessionid, String disconnectReason, int reason) {

			}

			@Override
			public void onConnectionSuccess(final long accessoryId,
					String PeerId, String ConsumerId, final Map<Long, SASession> uList) {

				if (uList != null) {
					// Sessions are keyed by channel id, so the capex session is the one under 255.
					final SASession session = uList.get(Long.valueOf(SA_SERVICE_CAPABILITY_EXCHANGE_CHANNEL_ID));
					if (session == null) {
						SALogger.print(TAG, 0, LogType.WARN, "session is null for: " + SA_SERVICE_CAPABILITY_EXCHANGE_CHANNEL_ID);
					}
					else{

						SALogger.print(TAG, 1, LogType.INFO,
								"Service connection for capability discovery SUCCESS for accessory ID: " +
										Long.toString(accessoryId));

						// The message listener is attached before the state is published below; a
						// non-query message arriving in between finds no state and is only logged.
						SASessionManager.getInstance().addSessionEventListener(session, new ISessionEventListener() {

							@Override
							public void onSpaceAvailable(long arg0, boolean arg1) {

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

							@Override
							public void onMessageReceived(SAMessageItem msgItem) {
								// Type 5 is a peer query to answer; any other type is handed to
								// the registered listeners as an answer.
								int msgType = SACapexFrameUtils.getCapabilityMessageType(msgItem.getMessage());

								// 5: query from the peer, answered with a response (6)
								if (msgType == 5) {
									// With a null listener notifyCapexReceived only returns the
									// profile id of the first record, or an empty string when the
									// accessory, body or records are missing; sendCapex then
									// rejects the empty id with CAPEX_ERROR_SEND_FAILURE and no
									// response goes out.
									String pId = notifyCapexReceived(msgItem, null);
									// Only the profile id of this placeholder matters, because the
									// response path of sendCapex matches local records by
									// connectivity flags and profile id alone.
									SAFrameworkServiceDescription desiredService = new SAFrameworkServiceDescription("", "", new ArrayList<SAFrameworkServiceChannelDescription>(), -1, "", pId, "", 0);
									sendCapex(accessoryId, session, desiredService, 6);
								}
								else{
									// Listeners are called while sAccCapabilityMapLock is held, so
									// the state cannot be replaced or removed during the loop.
									synchronized(sAccCapabilityMapLock){
										final CapexState cs = sAccCapabilityMap.get(accessoryId);
										if(cs == null){
											SALogger.print(TAG, 1, LogType.ERROR,
													"sAccCapabilityMap returned a null for accessoryId: "+accessoryId);
										}
										else if(cs.listeners == null){
											SALogger.print(TAG, 1, LogType.ERROR,
													"listeners obtained was null for accessoryId: "+accessoryId);
										}else{
											// Each listener gets its own decoding of the same
											// message through notifyCapexReceived.
											Iterator<ICapexEventListener> iterator = cs.listeners.iterator();
											while(iterator.hasNext()){
												final ICapexEventListener current_listener = iterator.next();
												notifyCapexReceived(msgItem, current_listener);
											}
										}
									}
								}     

							}
						});

						// A fresh state with no listeners replaces any earlier one for this
						// accessory, so listeners registered on an older state are no longer
						// reached.
						CapexState state = new CapexState();
						state.session = session;

						synchronized (sAccCapabilityMapLock) {
							sAccCapabilityMap.put(accessoryId, state);
						}

						// The connection succeeded, so the stored retry runnable is dropped.
						sCapexTimeOutRunnableMap.remove(Long.valueOf(accessoryId));

						// A removal requested while the connection was pending (state 2) is
						// carried out now; otherwise the accessory moves to state 10 and the
						// attached event is published.
						SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
						if (accessory != null) {
							// 2: removal of the accessory was requested
							if (accessory.getState() == 2) {
								SALogger.print(TAG, 1, LogType.WARN,
										" In onConnectionSuccess , DISCONNECT_REQUEST_RECEIVED for accessoryId: " + accessoryId);
								SALogger.print(TAG, 1, LogType.INFO,
										"Cleaning up !!");
								SAAccessoryManager.getInstance().removeAccessory(accessory, SAAccessoryEventItem.ERROR_NONE);
							} else {
								accessory.setState(10);

								SALogger.print(TAG, 1, LogType.DEBUG,
										"set the state to Initialzed : accessory address " + accessory.getAddress());
								SAAccessoryManager
								.getInstance()
								.publishAccessoryEvent(accessory, SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT,
										SAAccessoryEventItem.ERROR_NONE);
							}
						}
					}
				}}

			@Override
			public void onConnectionFailure(final long accessoryId,
					final String serviceProfileId, final String uuid, int reason) {


				// Captured so that the delayed retry reuses this same listener object and its
				// counter logic.
				final IServiceConnectionListener connectionListener = this;

				// Runs on sCapexHandler after ATTEMPT_INTERVAL. The connection uid is recomputed
				// from the profile and uuid strings that this failure reported.
				final Runnable r = new Runnable() {
					@Override
					public void run() {

						long connectionId =SAFrameworkUtils.getConnectionUid(accessoryId, serviceProfileId, uuid);
						createServiceConnectionForCapex(accessoryId, SA_SERVICE_CAPABILITY_EXCHANGE_PROFILE_ID, serviceProfileId, uuid, connectionId, descriptions,
								connectionListener);  

					}
				};

				// Without an entry the attempts were stopped or cleaned up,
				// so no further attempt is made.
				if(!sCapexMap.containsKey(accessoryId))
					return;

				// Example: the first failure reads 1, posts a retry and stores 2; the fifth reads
				// 5 and stores 6; the next failure reads 6 and gives up.
				int attempts = sCapexMap.get(accessoryId);

				if(attempts <= MAX_ATTEMPTS)
				{
					// Stored before posting so that cleanUp can find and cancel the runnable while
					// it waits.
					sCapexTimeOutRunnableMap.put(accessoryId,r);
					sCapexMap.put(accessoryId, attempts+1);

					// Returns at once; the retry runs later on the CapexHandler thread.
					sCapexHandler.postDelayed(r, ATTEMPT_INTERVAL);

					SALogger.print(TAG, 1, LogType.DEBUG,
							"Capex Service Connection not successful!! " +
									"Wait for "+ATTEMPT_INTERVAL+" milliseconds for establishing service connection with accId: "+accessoryId);					

				}
				else{

					// Removing the counter first means a later failure callback for this accessory
					// returns early instead of retrying again.
					sCapexMap.remove(Long.valueOf(accessoryId));
					SALogger.print(TAG, 1, LogType.DEBUG,
							"I'm done trying to establish service connection for capex. Disconnecting the device now. " +
									"AccId: "+ accessoryId);

					Context context = SAPlatformUtils.getContext();
					// After the last failed attempt the accessory itself is removed with
					// ERROR_NONE.
					SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
					SAAccessoryManager
					.getInstance()
					.removeAccessory(accessory,
							SAAccessoryEventItem.ERROR_NONE);

				}}
		};

		// The initiator and acceptor strings feed both the connection uid and the connection
		// request.
		final String initiatorId = String.valueOf(SA_SERVICE_CAPABILITY_EXCHANGE_INITIATOR_ID);
		final String acceptorId = String.valueOf(SA_SERVICE_CAPABILITY_EXCHANGE_ACCEPTOR_ID);
		// The uid comes from the accessory and the two id strings; retries derive theirs from the
		// strings their failure reported.
		final long connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
		createServiceConnectionForCapex(accessoryId, SA_SERVICE_CAPABILITY_EXCHANGE_PROFILE_ID, initiatorId, acceptorId, connectionId, descriptions,
				uListener);

	}


	/**
	 * Exchanges service records with a remote accessory. The listener is
	 * registered for the capex messages of the accessory and a capex query
	 * for the desired service is sent.
	 *
	 * @param accessoryId
	 *            the accessory id with which service records are to be exchanged
	 * @param capexListener
	 *            the event listener for this exchange
	 * @param desiredService
	 *            the service to query for
	 */
	public void exchangeServiceRecords(long accessoryId,
			ICapexEventListener capexListener, SAFrameworkServiceDescription desiredService) {

		// Presence is checked and the state fetched under two separate lock holds, so the state
		// may be gone by the second; that case is answered below with CAPEX_ERROR_SEND_FAILURE.
		boolean entryPresent = false;

		synchronized (sAccCapabilityMapLock) {
			entryPresent = sAccCapabilityMap.containsKey(accessoryId);
		}

		if (entryPresent) {
			CapexState state = null;

			synchronized (sAccCapabilityMapLock) {
				state = sAccCapabilityMap.get(accessoryId);
			}

			if(state == null){
				SALogger.print(TAG, 1, LogType.ERROR,
						"Capex State obtained was null for the accessory: "+accessoryId);
				capexListener.onCapabilityQueryFailure(accessoryId, CAPEX_ERROR_SEND_FAILURE);
				return;
			}

			// If more than one entity is interested in capability
			// exchange, a list of listeners is retained
			synchronized (sAccCapabilityMapLock) {
				// Created under the lock so that two callers for the same accessory end up sharing
				// one list.
				if (state.listeners == null) {
					state.listeners = new CopyOnWriteArrayList<ICapexEventListener>();
				}
			}

			// The listener stays registered whatever the send result; only clearCapexListenerEntry
			// or cleanUp removes it.
			state.listeners.add(capexListener);

			// Trigger cap exchange with peer (5: query)
			SASession session = state.session;
			// A state without a session sends nothing and reports no failure; the listener then
			// hears only from a later answer or from cleanUp.
			if (null != session) {
				// Type 5 marks a query, for which sendCapex sends only the first matching local
				// record.
				int errorCode = sendCapex(accessoryId, session, desiredService,
						5);
				// A send failure or a missing local record reaches the listener with the code
				// sendCapex returned.
				if(errorCode != CAPEX_NO_ERROR){
					capexListener.onCapabilityQueryFailure(accessoryId, errorCode);
				}
			}
		}
		else{
			// No state means no legacy capex connection has completed or been accepted for this
			// accessory.
			SALogger.print(TAG, 1, LogType.ERROR,
					"CapexState wasn't found for accessory ID: "+
							Long.toString(accessoryId));
			capexListener.onCapabilityQueryFailure(accessoryId, CAPEX_ERROR_SEND_FAILURE);	
		}
	}

	/**
	 * Removes the given listener from the capex state of the accessory.
	 *
	 * @param accessoryId
	 *            the accessory id
	 * @param capexListener
	 *            the listener to be removed
	 */
	public void clearCapexListenerEntry(long accessoryId,  ICapexEventListener capexListener) {
		// Removing an unknown listener, or one for an accessory without state, changes nothing.
		synchronized (sAccCapabilityMapLock) {
			CapexState state = sAccCapabilityMap.get(accessoryId);
			if (state != null && state.listeners != null) {
				state.listeners.remove(capexListener);
			}
		}

	}


	/**
	 * Releases the capex state of the given accessory: the capex session is
	 * recycled, the registered listeners are informed and pending connection
	 * attempts are cancelled.
	 *
	 * @param accessoryId
	 *            the accessory id which is to be disconnected
	 */
	public void cleanUp(long accessoryId) {

		CapexState state = null;
		synchronized (sAccCapabilityMapLock) {
			// The state is taken out of the map first, so message handlers that run afterwards
			// find none.
			state = sAccCapabilityMap.remove(accessoryId);
		}

		if (state  != null) {

			if (state.session != null) {
				// The capex session is one of the accessory's connection sessions, which the session
				// manager frees once, whichever clean-up comes first (link loss or this one)
				SASessionManager.getInstance().cleanUpDanglingSessions(accessoryId);
			}
			// Every listener registered on the removed state is told that the connection closed.
			List<ICapexEventListener> capexListener=state.listeners;

			if(capexListener!=null){
				//Iterate through all the listeners and intimate them.
				Iterator<ICapexEventListener> iterator=capexListener.iterator();
				while(iterator.hasNext()){
					ICapexEventListener current_capexListener=iterator.next();
					current_capexListener.onCapabilityQueryFailure(accessoryId,CAPEX_ERROR_CONNECTION_CLOSED);
				}
			}

		}

		// Cancels a retry still waiting on sCapexHandler.
		Runnable r=sCapexTimeOutRunnableMap.remove(accessoryId);
		if(r!=null)
			sCapexHandler.removeCallbacks(r);
		// Without a counter, a failure callback that still arrives returns early and does not
		// retry.
		sCapexMap.remove(accessoryId);

	}


	/**
	 * Sends a cap exchange message over the given session.
	 *
	 * @param accessoryId
	 *            the accessory id
	 * @param session
	 *            the session to be used to send cap exchange message
	 * @param desiredService
	 *            the service the message is about
	 * @param msgType
	 *            5 for a query, otherwise a response
	 * @return CAPEX_NO_ERROR on success, otherwise an error code
	 */
	protected int sendCapex(long accessoryId,
			SASession session, SAFrameworkServiceDescription desiredService, int msgType) {

		//return value if allright is CAPEX_NO_ERROR

		List<SAFrameworkServiceDescription> list = new ArrayList<SAFrameworkServiceDescription>();

		// An unknown accessory fails before any lookup, since its connectivity flags select the
		// records.
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(
				accessoryId);
		if (null == accessory) {
			SALogger.print(TAG, 1, LogType.ERROR, "Accessory not Found  !!!");
			return CAPEX_ERROR_SEND_FAILURE;
		}

		// An empty profile id, as returned by a failed notifyCapexReceived, stops the send.
		if(desiredService.getProfileId().equalsIgnoreCase("")){

			SALogger.print(TAG, 1, LogType.ERROR, "Received empty profileId from peer!");	
			return CAPEX_ERROR_SEND_FAILURE;
		}


		// Query and response differ in how many records go out: one for a query, all of the
		// profile for a response.
		if(msgType == 5) {
			// query: send only the matching local record

			List<SAFrameworkServiceDescription> localRecords = getLocalServices(accessory.getConnectivityFlags(),desiredService.getProfileId());

			Iterator<SAFrameworkServiceDescription> iterator = localRecords.iterator();

			while(iterator.hasNext()) {
				SAFrameworkServiceDescription compareTo = iterator.next();
				// A record matches on equal connectivity flags, on profile id ignoring case with
				// only the stored value trimmed, and on friendly name ignoring case. Records from
				// getLocalServices carry the flags they were asked for, so the flag test holds for
				// each of them here.
				if ( (compareTo.getConnectivityFlags() == accessory.getConnectivityFlags() )
						&& (compareTo.getProfileId().trim().equalsIgnoreCase(desiredService.getProfileId())
								&& (compareTo.getFriendlyName().equalsIgnoreCase(desiredService.getFriendlyName())) )) {
					// return only the first matching record
					list.add(compareTo);
					break;
				}
			}
		} else {
			// response: send all local records of the profile

			List<SAFrameworkServiceDescription> localRecords = getLocalServices(accessory.getConnectivityFlags(),desiredService.getProfileId());

			Iterator<SAFrameworkServiceDescription> iterator = localRecords.iterator();

			while(iterator.hasNext()) {
				SAFrameworkServiceDescription compareTo = iterator.next();
				// The response keeps every record of the profile, with no friendly-name test.
				if ( (compareTo.getConnectivityFlags() == accessory.getConnectivityFlags() )
						&& (compareTo.getProfileId().trim().equalsIgnoreCase(desiredService.getProfileId() )))
					list.add(compareTo);
			}

		}

		// An empty list means no local record matched.
		if(list.isEmpty())
		{
			// A query with nothing to send returns CAPEX_ERROR_COULDNT_FIND_DB_ENTRY and sends no
			// message.
			if (msgType == 5) {
				SALogger.print(TAG, 1, LogType.WARN, "Cant find a record locally. Therefore not sending out the Capex request!");
				return CAPEX_ERROR_COULDNT_FIND_DB_ENTRY;
			} else {
				// Respond with a default record for the requested profile
				SALogger.print(TAG, 2, LogType.WARN, "Empty service record list!");
				SALogger.print(TAG, 2, LogType.DEBUG, "Populating with a default record");
				// The default record has the profile id as friendly name, 65535 as ALE id,
				// component id 65280, ASP version 1.0, the consumer role and the accessory's
				// flags.
				SAFrameworkServiceDescription saServiceDescription = new SAFrameworkServiceDescription(desiredService.getProfileId(),
						String.valueOf(SA_SERVICE_CAPABILITY_EXCHANGE_ACCEPTOR_ID),null,accessory.getConnectivityFlags(),
						String.valueOf(65280L),desiredService.getProfileId(),"1.0", SAFrameworkServiceDescription.SAROLE_CONSUMER);
				list.add(saServiceDescription);
			}
		}

		SALogger.print(TAG, 1, LogType.DEBUG,
				"Sending service records for profile ID: " + desiredService.getProfileId());

		// The records are packed into the legacy parameter block under the given message type.
		SACapabilityDiscoveryLegacyMessageParams request = formServiceCapabilityParams(
				list, msgType);

		SAMessage message = null;
		boolean success = false;

		// The frame builder follows the type: a query frame for 5, a response frame for anything
		// else.
		if(msgType == 5) {
			message = SACapexFrameUtils
					.obtainCapabilityDiscoveryLegacyQueryMessage(
							request, accessoryId, session.getId());
		} else {
			message = SACapexFrameUtils
					.obtainCapabilityDiscoveryLegacyResponseMessage(
							request, accessoryId, session.getId());
		}
		// Only a result of 0 from sendMessage counts as sent.
		success = session.sendMessage(accessoryId, message, true) == 0;
		if (success) {
			return CAPEX_NO_ERROR;
		}
		else{
			return CAPEX_ERROR_SEND_FAILURE;
		}	
	}

	/**
	 * Creates the service connection for capex.
	 *
	 * @param accessoryId
	 *            the accessory id
	 * @param profileId
	 *            the profile id
	 * @param initiatorId
	 *            the initiator id
	 * @param acceptorId
	 *            the acceptor id
	 * @param connectionId
	 *            the connection id
	 * @param channelDescription
	 *            the channel description
	 * @param uListener
	 *            the u listener
	 */
	protected void createServiceConnectionForCapex(long accessoryId,
			String profileId, String initiatorId, String acceptorId,
			long connectionId,
			List<SAFrameworkServiceChannelDescription> channelDescription,
			IServiceConnectionListener uListener) {

		SALogger.print(TAG, 1, LogType.DEBUG,
				"Service connection being created for capability discovery");

		// The initiator string is parsed to a long here, so a non-numeric value throws
		// NumberFormatException; the final argument is passed as 1.
		SASessionManager.getInstance().createServiceConnection(accessoryId,
				profileId, Long.parseLong(initiatorId), acceptorId,
				connectionId, channelDescription, uListener, 1);
	}

	/**
	 * Close service connection for capex.
	 *
	 * @param accessoryId
	 *            the accessory id
	 * @param profileId
	 *            the profile id
	 * @param initiatorId
	 *            the initiator id
	 * @param acceptorId
	 *            the acceptor id
	 */
	protected void closeServiceConnectionForCapex(long accessoryId,
			String profileId, String initiatorId, String acceptorId) {

		SALogger.print(TAG, 1, LogType.WARN,
				"Service connection for capability discovery will be closed");

		// Takes the same profile, initiator and acceptor strings as the connection it closes; the
		// initiator must parse as a long.
		SASessionManager.getInstance().closeServiceConnection(accessoryId,
				profileId, Long.parseLong(initiatorId), acceptorId);
	}

	/**
	 * Accepts the capex service connection.
	 *
	 * @param accessoryId
	 *            the accessory id
	 * @param consumerId
	 *            the consumer id
	 * @param providerId
	 *            the provider id
	 * @param uListener
	 *            the u listener
	 * @param statusCode
	 *            the status code
	 */
	protected void acceptServiceConnectionForCapex(long accessoryId,
			String consumerId, String providerId,
			IServiceConnectionListener uListener, int statusCode) {

		// The profile is fixed to the capex profile; statusCode goes through unchanged.
		SASessionManager.getInstance().acceptConnection(
				accessoryId, SA_SERVICE_CAPABILITY_EXCHANGE_PROFILE_ID, consumerId, providerId, uListener,
				statusCode);
	}

	/**
	 * Notify registered listeners on capex message reception.
	 *
	 * @param msgItem
	 *            the msg item received from the accessory
	 * @param capexListener
	 * 			  If null then returns profileId of the this message.
	 *            else it is called to populate the response of CapexMessages to all the registed ICapexEventListeners
	 * @return if capexListener is null, the profile id of the received Capex message, otherwise an empty string.
	 */
	protected String notifyCapexReceived(SAMessageItem msgItem,
			ICapexEventListener capexListener) {

		// Every early exit returns an empty string, which the null-listener callers treat as no
		// profile.
		if (null == msgItem) {
			return "";
		}
		long accessoryId = msgItem.getAccessoryId();

		SAMessage msg = msgItem.getMessage();

		SALogger.print(TAG, 1, LogType.DEBUG,
				"Received service records from accessory ID: " +
						Long.toString(accessoryId));

		// retrieve message body
		SACapabilityDiscoveryLegacyMessageParams list = SACapexFrameUtils
				.getLegacyCapabilityParams(msg);

		// The accessory is needed for its connectivity flags, which every decoded record takes.
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance()
				.getAccessoryById(accessoryId);

		if (null == accessory) {
			SALogger.print(TAG, 1, LogType.ERROR, "accessory obtained is null");
			return "";
		}

		// A body the frame utilities cannot parse yields null, and no listener is called.
		if (null == list) {
			return "";
		}

		//A capex message is received.

		if(capexListener!=null){

			// form the service descriptions list
			List<SAFrameworkServiceDescription> serviceRecords = new ArrayList<SAFrameworkServiceDescription>();

			// Decoded records take the accessory's flags, since legacy records carry none.
			int connectivityFlags = accessory.getConnectivityFlags();

			Iterator<LegacyServiceRecord> iterator = list._serviceRecords
					.iterator();
			while (iterator.hasNext()) {
				LegacyServiceRecord sr = iterator.next();
				int aspVerMinor;
				int aspVerMajor;

				int componentId = sr._componentId;
				// Wire role 0 becomes provider and anything else consumer, the inverse of the
				// encoding in formServiceCapabilityParams.
				int role = (sr._role == 0 ? SAFrameworkServiceDescription.SAROLE_PROVIDER
						: SAFrameworkServiceDescription.SAROLE_CONSUMER);
				// The ALE id arrives as a number and is kept as its decimal string.
				String ale_id = String.valueOf(sr._uuid);
				String profile_id = new String(sr._profileId, Charset.forName("UTF-8"));
				String friendlyName = new String(sr._friendlyName, Charset.forName("UTF-8"));
				// The ASP version is a 16-bit value with the major in the high byte: 258 gives
				// major 1 and minor 2, so "1.2".
				aspVerMajor = ((sr._aspVersion & 0xFF00) >> 8);
				aspVerMinor = (sr._aspVersion & 0xFF);
				String asp = "" + aspVerMajor + "." + aspVerMinor;

				// Channels are null because legacy records carry no channel information.
				SAFrameworkServiceDescription s = new SAFrameworkServiceDescription(friendlyName,
						ale_id, null, (int) connectivityFlags,
						String.valueOf(componentId), profile_id, asp, role);
				serviceRecords.add(s);

				SALogger.print(TAG, 2, LogType.VERBOSE,
						"" + "friendly name: " + friendlyName);
				SALogger.print(TAG, 2, LogType.VERBOSE,
						"" + "service profile ID: " + profile_id);
				SALogger.print(TAG, 2, LogType.VERBOSE,
						"" + "service component ID: "
								+ Integer.toString(componentId));
			}


			// Only a single-record answer is added to the accessory; answers with several records
			// or none only go to the listener.
			if(serviceRecords.size() == 1 ) {
				SAFrameworkServiceDescription sd = serviceRecords.get(0);
				// Remote services with a valid Component ID range are added to the accessory
				if (Integer.parseInt(sd.getComponentId()) <= RANDOM) {
					SALogger.print(TAG, 1, LogType.INFO, "Adding an entry for the following profile: " + sd.getComponentId() + ", advertised by: " + accessoryId);
					// updateServices appends this record to the accessory's service list.
					updateServices(accessoryId, serviceRecords);
				} else {
					SALogger.print(TAG, 1, LogType.WARN, "Ignoring add remote service record for profile ID: " + sd.getProfileId());
				}
			}
			// The listener gets every decoded record, whether or not it was added to the
			// accessory.
			capexListener.onCapabilityAnswerReceived(accessoryId, serviceRecords);
		}else
		{
			// Null-listener form: only the first record's profile id is needed, to choose the
			// local records for the response.
			List<LegacyServiceRecord> capexList = list._serviceRecords;
			if (capexList == null || capexList.isEmpty()) {
				SALogger.print(TAG, 1, LogType.ERROR, "Received capex message without service records");
				return "";
			}

			// Profile id of the first record
			return new String(capexList.get(0)._profileId, Charset.forName("UTF-8"));

		}
		return "";
	}

	/**
	 * Appends each record to the accessory's service list, building a new list each time instead
	 * of changing the one getService returned.
	 */
	private void updateServices(long accessoryId, List<SAFrameworkServiceDescription> serviceRecords ) {
		// remember service descriptors of this accessory
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
		if(accessory==null)
			return;
		Iterator<SAFrameworkServiceDescription> serviceRecordsIter = serviceRecords.iterator();
		while (serviceRecordsIter.hasNext()) {
			SAFrameworkServiceDescription desc = serviceRecordsIter.next();
			List<SAFrameworkServiceDescription> services = new ArrayList<SAFrameworkServiceDescription>(accessory.getService());
			services.add(desc);
			accessory.setService(new ArrayList<SAFrameworkServiceDescription>(services));
		}
	}


	/**
	 * Accepts the capex connection of an accessory on the given session and
	 * registers the listener for capex messages on it.
	 *
	 * @param accessoryId
	 *            the accessory id to which capex is to be accepted.
	 * @param consumerId
	 *            the consumer id
	 * @param peerAgentId
	 *            the peer agent id
	 * @param session
	 *            the capex session
	 */
	public void acceptServiceRecords(final long accessoryId,
			long consumerId, long peerAgentId,
			SASession session) {

		// The state is stored before the connection is accepted, so capex frames arriving right
		// after acceptance find it.
		CapexState state = new CapexState();
		state.session = session;

		synchronized (sAccCapabilityMapLock) {
			sAccCapabilityMap.put(accessoryId, state);
		}

		// accept the service connection for this accessory 
		// no improvements required on the listener
		// as it is not going to be used now!
		IServiceConnectionListener listener = new IServiceConnectionListener() {

			@Override
			public void onDisconnect(long sessionId, String disconnectReason, int reason) {
				SALogger.print(TAG, 1, LogType.DEBUG,
						"sessionlistener for capex disconnected");
			}

			@Override
			public void onConnectionSuccess(final long accessoryId, String PeerId,
					String ConsumerId, Map<Long, SASession> uList) {
				return;
			}

			@Override
			public void onConnectionFailure(final long accessoryId, final String consumerId,
					final String peerId, int reason) {
			}
		};

		// Status code 0 is passed to acceptConnection; the listener above takes no action on its
		// callbacks.
		acceptServiceConnectionForCapex(accessoryId, String.valueOf(consumerId),
				String.valueOf(peerAgentId), listener, 0);
		// add the listener here to SASession instance - this is the permanent listener 
		// of this session used for capex msgs
		SASessionManager.getInstance().addSessionEventListener(session,
				new ISessionEventListener() {

			@Override
			public void onSpaceAvailable(long arg0, boolean arg1) {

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

			@Override
			public void onMessageReceived(SAMessageItem msgItem) {
				// Same dispatch as the listener installed in createCapexServiceConnection: type 5
				// is answered with a type 6 response, other types go to the registered listeners
				// under the map lock.
				int msgType = SACapexFrameUtils.getCapabilityMessageType(msgItem.getMessage());

				// 5: query from the peer, answered with a response (6)
				if (msgType == 5) {
					// An empty profile id here makes sendCapex return a failure, and nothing is
					// sent back.
					String pId = notifyCapexReceived(msgItem, null);
					SAFrameworkServiceDescription desiredService = new SAFrameworkServiceDescription("", "", new ArrayList<SAFrameworkServiceChannelDescription>(), -1, "", pId, "", 0);
					sendCapex(accessoryId, session, desiredService, 6);
				}
				else{
					synchronized(sAccCapabilityMapLock){
						final CapexState cs = sAccCapabilityMap.get(accessoryId);
						if(cs == null){
							SALogger.print(TAG, 1, LogType.ERROR,
									"sAccCapabilityMap returned a null for accessoryId: "+accessoryId);
						}
						else if(cs.listeners == null){
							SALogger.print(TAG, 1, LogType.ERROR,
									"listeners obtained was null for accessoryId: "+accessoryId);
						}else{
							Iterator<ICapexEventListener> iterator = cs.listeners.iterator();
							while(iterator.hasNext()){
								final ICapexEventListener current_listener = iterator.next();
								notifyCapexReceived(msgItem, current_listener);
							}
						}		  
					}
				}

			}
		});

		// At this point, the session is created and initialized, we can broadcast the accessory attached intent
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
		// The accessory may have been removed while the connection was accepted; the capex state
		// stays in the map until cleanUp.
		if (accessory == null) {
			SALogger.print(TAG, 1, LogType.WARN, "Accessory Disconnected before capex connection accept");
			return;
		}

		// 2: removal of the accessory was requested
		if (accessory.getState() == 2) {
			SALogger.print(TAG, 1, LogType.WARN,
					" In acceptServiceRecords , DISCONNECT_REQUEST_RECEIVED for accessoryId: " + accessoryId);
			SALogger.print(TAG, 1, LogType.INFO,
					"Cleaning up !!");
			// A pending removal is carried out instead of publishing the attach.
			SAAccessoryManager.getInstance().removeAccessory(accessory, SAAccessoryEventItem.ERROR_NONE);
		} else {
			// State 10 is set before the attached event is published.
			accessory.setState(10);

			SALogger.print(TAG, 1, LogType.DEBUG,
					"set the state to Initialzed1 : accessory1 address " + accessory.getAddress());
			SAAccessoryManager
			.getInstance()
			.publishAccessoryEvent(accessory, SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT,
					SAAccessoryEventItem.ERROR_NONE);
		}
	}

	/**
	 * Adds the service.
	 *
	 * @param serviceDescription
	 *            the service description
	 * @param packageName
	 *            the package name
	 * @return the component id, or an empty string on failure
	 */
	public synchronized String addLocalService(
			SAFrameworkServiceDescription serviceDescription, String packageName) {
		// A missing description or an empty package name returns an empty string without touching
		// the database.
		if (serviceDescription == null || packageName == null
				|| packageName.length() == 0) {
			return "";
		}

		// Local services hang off the device row stored under LOCAL_ADDRESS; -1 from the adapter
		// means the row could not be written.
		long deviceId = addOrUpdateDevice(
				serviceDescription.getConnectivityFlags(), LOCAL_ADDRESS);
		if (deviceId == -1) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to addOrUpdateDevice");
			return "";
		}

		// The profile row id, not the profile string, is what service and channel rows refer to.
		long profileId = addOrUpdateProfile(serviceDescription.getProfileId());
		if (profileId == -1) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to addOrUpdateProfile");
			return "";
		}

		// add or update channelInfo table entries for a given profile id
		addOrUpdateChannel(serviceDescription.getChannelDescriptions(),
				profileId);

		// Loads the stored ids once into the in-memory list; later calls add to it directly.
		if (sUidList.isEmpty()) {
			SALogger.print(TAG, "List of used UIDs is empty. I will fetch the list from the database ...");
			sUidList.addAll(mCapexAdapter.retrieveComponentIds());
		}

		long uid;
		do {
			// Masking with 0xFEFF keeps the id within 0 to 65279 and always clears bit 8, so a
			// value such as 0x100 is never drawn; the loop draws again until the id is unused.
			uid = rand.nextLong() & RANDOM;
		} while (sUidList.contains(uid));

		// The id is reserved in memory before the insert, so it stays reserved even when the
		// insert finds an existing record.
		sUidList.add(uid);

		// Add the service information
		ContentValues serviceInfoValues = new ContentValues();
		serviceInfoValues.put("serviceName", serviceDescription.getFriendlyName());
		serviceInfoValues.put("profileIdService", profileId);
		serviceInfoValues.put("transportId",
				serviceDescription.getConnectivityFlags());
		serviceInfoValues.put("packageName",
				packageName);
		serviceInfoValues.put("deviceId", deviceId);
		// The ALE id comes from the package name, so every service of one package shares it.
		serviceInfoValues.put("aleId",
				getUniqueALEId(packageName));
		serviceInfoValues.put("aspVer",
				serviceDescription.getAspVersion());

		// Roles are stored as 0 for provider and 1 for consumer; the readers map them back the
		// same way.
		if (serviceDescription.getRole() == SAFrameworkServiceDescription.SAROLE_PROVIDER) {
			serviceInfoValues.put("role", 0);
		} else {
			serviceInfoValues.put("role", 1);
		}
		serviceInfoValues.put("agentId", uid);
		// The adapter returns 0 for an existing matching record, -1 on failure, and otherwise a
		// new row id.
		long providerId = mCapexAdapter
				.insertOrUpdateServiceInfo(serviceInfoValues);

		String componentId;
		// For an existing record the stored component id is returned, not the newly drawn uid.
		if (0 == providerId) {
			SALogger.print(TAG, "Found an existing record for profile ID: " + serviceDescription.getProfileId());
			componentId = mCapexAdapter.getRegisteredComponentKey(serviceInfoValues);
			SALogger.print(TAG, 1, LogType.VERBOSE, "Returning the existing ID (" + componentId + ")");
		} else if (-1 == providerId) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to insertOrUpdateServiceInfo");
			return "";
		} else {
			// A new record's component id is the generated uid.
			componentId = String.valueOf(uid);
		}

		return componentId;
	}

	/**
	 * Reads the local device's service rows of a package. Each record gets an empty channel list
	 * and the profile key resolved from its stored profile row id.
	 */
	public List<SAFrameworkServiceDescription> retrieveServiceDescriptionsByProfile(
			String packageName) {
		Cursor cursor = null;

		// -1 when there is no local device row; the adapter is still queried with it.
		long deviceId = getLocaldeviceId();

		try {
			cursor = mCapexAdapter.retrieveServiceDescriptions(deviceId, packageName);

			List<SAFrameworkServiceDescription> serviceDescriptions = new ArrayList<SAFrameworkServiceDescription>();

			// A null or empty cursor gives an empty list.
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();

				String friendlyName;
				long profileId;
				int transportId;
				int role;
				String ale_id;
				long uid;
				int serviceRole = 0;

				do {
					friendlyName = cursor.getString(cursor
							.getColumnIndex("serviceName"));
					profileId = cursor
							.getLong(cursor
									.getColumnIndex("profileIdService"));
					ale_id = cursor.getString(cursor
							.getColumnIndex("aleId"));
					uid = cursor.getLong(cursor
							.getColumnIndex("agentId"));
					transportId = cursor
							.getInt(cursor
									.getColumnIndex("transportId"));
					role = cursor
							.getInt(cursor
									.getColumnIndex("role"));

					if (role == 0) { // changed to match with SARole Role enum
						serviceRole = SAFrameworkServiceDescription.SAROLE_PROVIDER;
					} else {
						serviceRole = SAFrameworkServiceDescription.SAROLE_CONSUMER;
					}

					// getProfileKey returns an empty string when the profile row is missing, and
					// the record then carries an empty profile id.
					String asp = getProfileKey(profileId);

					SAFrameworkServiceDescription sd = new SAFrameworkServiceDescription(
							friendlyName, ale_id,
							(new ArrayList<SAFrameworkServiceChannelDescription>()),
							transportId, String.valueOf(uid), asp,
							cursor.getString(cursor.getColumnIndex("aspVer")), serviceRole);

					serviceDescriptions.add(sd);

				} while (cursor.moveToNext());

				cursor.close();
			}
			if (null != cursor) {
				cursor.close();
			}

			return serviceDescriptions;

		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Derives a numeric ALE id from the package name's hashCode: its low 16 bits, 0 to 65535, as a
	 * decimal string. Example: "a" hashes to 97, giving "97". A null package gives an empty
	 * string; packages whose hashes share the low 16 bits get the same id.
	 */
	public String getUniqueALEId(String packageName) {
		String aleID ="";

		if(packageName!=null)
		{
			int h = packageName.hashCode();
			int ret = h & 0x0000FFFF;
			aleID= String.valueOf(ret);
		}

		return aleID;

	}

	/**
	 * Stores a record received from a peer under the device row of its address. Returns the
	 * service row id as a string, or an empty string when the description is null or a write
	 * fails.
	 */
	public synchronized String addRemoteService(SAFrameworkAccessory device,
			SAFrameworkServiceDescription serviceDescription) {

		if (serviceDescription == null) {
			return "";
		}

		long deviceId = addOrUpdateDevice(
				serviceDescription.getConnectivityFlags(),
				device.getAddress());
		if (deviceId == -1) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to addOrUpdateDevice");
			return "";
		}

		long profileId = addOrUpdateProfile(serviceDescription.getProfileId());
		if (profileId == -1) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to addOrUpdateProfile");
			return "";
		}

		// add or update channelInfo table entries for a given profile id
		if (serviceDescription.getChannelDescriptions() != null) {
			// Remote records may come without a channel list, so channel rows are written only
			// when one exists.
			addOrUpdateChannel(serviceDescription.getChannelDescriptions(),
					profileId);
		}

		// Need to add only service information
		ContentValues serviceInfoValues = new ContentValues();
		serviceInfoValues.put("serviceName",
				serviceDescription.getFriendlyName());
		serviceInfoValues.put("profileIdService",
				profileId);
		serviceInfoValues.put("transportId",
				serviceDescription.getConnectivityFlags());

		// Since this is peer Connection make packageName is empty
		serviceInfoValues.put("packageName", "");
		serviceInfoValues.put("deviceId",
				String.valueOf(deviceId));
		// Same 0/1 role encoding as local rows.
		if (serviceDescription.getRole() == SAFrameworkServiceDescription.SAROLE_PROVIDER) {
			serviceInfoValues.put("role", 0);
		} else {
			serviceInfoValues.put("role", 1);
		}
		serviceInfoValues.put("aleId",
				serviceDescription.getUuid());
		serviceInfoValues.put("aspVer",
				serviceDescription.getAspVersion());
		// The component id must be numeric; Long.parseLong throws otherwise.
		serviceInfoValues.put("agentId", Long.parseLong(serviceDescription.getComponentId()));
		long providerId = mCapexAdapter
				.insertOrUpdateServiceInfo(serviceInfoValues);

		// Unlike addLocalService, a 0 from the adapter for an existing record comes back as "0".
		if (-1 == providerId) {
			SALogger.print(TAG, 1, LogType.ERROR,
					"Failed to insertOrUpdateServiceInfo");
			return "";
		}
		return String.valueOf(providerId);
	}

	/**
	 * Finds the local service whose component id equals id by scanning all local rows. Returns it
	 * with its channel records, or null when there is no local device, no match, a missing profile
	 * key or a non-numeric id.
	 */
	public synchronized SAFrameworkServiceDescription getLocalServiceRecordByProfile(String id) {
		SAFrameworkServiceDescription serviceRecord = null;
		String friend_name;
		String profile_id;
		String ale_id;
		int component_id;

		// step 1: map component_id to service description
		int deviceId = getLocaldeviceId();
		// check if deviceId is valid
		if (deviceId == -1) {
			return null;
		}

		Cursor cursor = null;
		try {

			cursor = mCapexAdapter.getServiceInfoCursor(deviceId);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						component_id = cursor.getInt(cursor
								.getColumnIndex("agentId"));
						// id is parsed on every row; a non-numeric id throws on the first row and
						// ends the search with null.
						try {
							// Match only the requested component id
							if (Integer.parseInt(id) == component_id) {
								long profileID = 0;
								int transportID = 0;
								int role = 0;

								// The profile row id links both to the channel rows and to the
								// profile key.
								profileID = cursor
										.getLong(cursor
												.getColumnIndex("profileIdService"));

								friend_name = cursor
										.getString(cursor
												.getColumnIndex("serviceName"));

								transportID = cursor
										.getInt(cursor
												.getColumnIndex("transportId"));

								// step 2: map profile id to channel
								// information
								List<SAFrameworkServiceChannelDescription> list = getChannelRecordsByProfileId(profileID);

								role = cursor
										.getInt(cursor
												.getColumnIndex("role"));

								ale_id = cursor
										.getString(cursor
												.getColumnIndex("aleId"));

								String profile_id_string = getProfileKey(profileID);
								// An empty key means the profile row is missing; the lookup then
								// gives null rather than a record without a profile.
								if (0 == profile_id_string.length()) {
									SALogger.print(TAG, 1,
											LogType.ERROR, "profile_id is null");
									// The cursor is closed and cleared before returning, so the
									// finally block skips it.
									cursor.close();
									cursor = null;
									return null;
								}
								profile_id = profile_id_string;
								String aspVersion = cursor.getString(cursor.getColumnIndex("aspVer"));

								cursor.close();
								cursor = null;
								return new SAFrameworkServiceDescription(friend_name,
										ale_id, list, transportID, String
										.valueOf(component_id),
										profile_id,
										aspVersion,
										role);
							}

						} catch (NumberFormatException nfe) {
							SALogger.print(TAG, 0, LogType.ERROR,
									"exception occurred");
							cursor.close();
							cursor = null;
							return null;
						}
					} while (cursor.moveToNext());
					cursor.close();
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		// serviceRecord stays null, so reaching this line means no row matched.
		return serviceRecord;
	}

	// export to SA/SAP as well
	public synchronized List<SAFrameworkServiceDescription> getLocalServices(
			int transportId, String profileId) {
		// Local records of one profile whose stored transport flags share a bit with transportId.
		// Returns an empty list when there is no local device or the profile is unknown.
		List<SAFrameworkServiceDescription> serviceRecords = new ArrayList<SAFrameworkServiceDescription>();

		Cursor cursor = null;

		int deviceId = getLocaldeviceId();
		if (deviceId == -1) {
			return serviceRecords;
		}
		// The profile must have a row; its row id is only checked here, and the cursor is then
		// queried by the profile string.
		long profId = mCapexAdapter.getProfileId(profileId);
		if (profId == -1) {
			SALogger.print(TAG, 0, LogType.ERROR, "Profile not found !!");
			return serviceRecords;
		}

		try {
			cursor = mCapexAdapter.getServiceInfoCursor(deviceId, profileId);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					do {
						String aspVer;
						String serviceName;
						String ale_id;
						int transportID;
						int componentId;
						int role;

						// Example: a row with flags 3 and a request of 2 gives 3 & 2 = 2 and is
						// kept; flags 1 with a request of 2 give 0 and the row is skipped.
						// continue in a do-while still reaches moveToNext.
						transportID = cursor.getInt(cursor
								.getColumnIndex("transportId"));

						// based on transport id we need to process this
						if ((transportID & transportId) == 0) {
							SALogger.print(TAG, 1, LogType.WARN,
									"Connectivity Not Supported ");
							continue;
						}

						aspVer = cursor.getString(cursor
								.getColumnIndex("aspVer"));

						serviceName = cursor.getString(cursor
								.getColumnIndex("serviceName"));

						componentId = cursor.getInt(cursor
								.getColumnIndex("agentId"));

						role = cursor
								.getInt(cursor
										.getColumnIndex("role"));

						// we need get channel information based on profile id
						List<SAFrameworkServiceChannelDescription> list = getChannelRecordsByProfileId(componentId);

						ale_id = cursor
								.getString(cursor
										.getColumnIndex("aleId"));

						// The record carries the requested transportId rather than the row's own
						// flags, and the profile string as passed in.
						SAFrameworkServiceDescription sRecord = new SAFrameworkServiceDescription(
								serviceName, ale_id, list, transportId,
								String.valueOf(componentId), profileId, aspVer,
								role);

						SALogger.print(TAG, 2, LogType.DEBUG,
								"Fetching service record for profile ID: " + profileId);
						SALogger.print(TAG, 2, LogType.DEBUG,
								"Service component ID: " + Integer.toString(componentId));
						SALogger.print(TAG, 2, LogType.VERBOSE,
								"Connectivity flags: " + Integer.toString(transportId));
						SALogger.print(TAG, 2, LogType.VERBOSE,
								"Service role: " + Integer.toString(role));

						serviceRecords.add(sRecord);

					} while (cursor.moveToNext());
					cursor.close();
					cursor = null;

				} else {
					cursor.close();
					cursor = null;
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return serviceRecords;
	}

	public synchronized List<SAFrameworkServiceDescription> getLocalServicesByProfile(
			int transportId) {
		// All local records, of every profile, whose stored flags share a bit with transportId,
		// each with its channels and resolved profile key.
		List<SAFrameworkServiceDescription> serviceRecords = new ArrayList<SAFrameworkServiceDescription>();

		Cursor cursor = null;
		int deviceId = getLocaldeviceId();
		if (deviceId == -1) {
			return serviceRecords;
		}

		try {
			cursor = mCapexAdapter.getServiceInfoCursor(deviceId);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {

						long profileId;
						String asp;
						String friendlyName;
						int transportID;
						int componentId;
						int role;
						String ale_id;

						transportID = cursor.getInt(cursor
								.getColumnIndex("transportId"));

						// based on transport id we need to process further
						if ((transportID & transportId) == 0) {
							SALogger.print(TAG, 1, LogType.WARN,
									"Connectivity not supported ");
							continue;
						}

						profileId = cursor
								.getLong(cursor
										.getColumnIndex("profileIdService"));
						asp = cursor.getString(cursor
								.getColumnIndex("aspVer"));

						friendlyName = cursor
								.getString(cursor
										.getColumnIndex("serviceName"));
						componentId = cursor.getInt(cursor
								.getColumnIndex("agentId"));
						role = cursor
								.getInt(cursor
										.getColumnIndex("role"));

						// we need get channel information based on profile id
						List<SAFrameworkServiceChannelDescription> list = getChannelRecordsByProfileId(profileId);

						// A missing profile key stops the scan, and the records gathered so far
						// are returned.
						String profileId_string = getProfileKey(profileId);
						if (0 == profileId_string.length()) {
							SALogger.print(TAG, 1, LogType.ERROR,
									"Invalid profile ID! Returning ...");
							cursor.close();
							cursor = null;
							return serviceRecords;
						}

						ale_id = cursor
								.getString(cursor
										.getColumnIndex("aleId"));

						// As in getLocalServices, the record takes the requested flags.
						SAFrameworkServiceDescription sRecord = new SAFrameworkServiceDescription(
								friendlyName, ale_id, list, transportId,
								String.valueOf(componentId), profileId_string,
								asp, role);

						SALogger.print(TAG, 2, LogType.DEBUG,
								"Fetching service record for profile ID: " + profileId_string);
						SALogger.print(TAG, 2, LogType.DEBUG,
								"Service component ID: " + Integer.toString(componentId));
						SALogger.print(TAG, 2, LogType.VERBOSE,
								"Connectivity flags: " + Integer.toString(transportId));
						SALogger.print(TAG, 2, LogType.VERBOSE,
								"Service role: " + Integer.toString(role));

						serviceRecords.add(sRecord);

					} while (cursor.moveToNext());
					cursor.close();
					cursor = null;
				} else {
					cursor.close();
					cursor = null;
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return serviceRecords;
	}

	public synchronized List<SAFrameworkServiceDescription> getRemoteServices(
			String address, int transportId) {
		// Records stored for the device row that matches address and transportId.
		List<SAFrameworkServiceDescription> serviceRecords = new ArrayList<SAFrameworkServiceDescription>();

		Cursor cursor = null;

		// step 1: get device id
		int deviceId = getRemotedeviceId(address, transportId);

		// No matching device row gives an empty list.
		if (deviceId == -1) {
			return serviceRecords;
		}

		// step 2: Get service related information
		try {
			cursor = mCapexAdapter.getServiceInfoCursor(deviceId);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						long profileId = cursor
								.getLong(cursor
										.getColumnIndex("profileIdService"));
						String friendlyName = cursor
								.getString(cursor
										.getColumnIndex("serviceName"));
						int role = cursor
								.getInt(cursor
										.getColumnIndex("role"));
						String ale_id = cursor
								.getString(cursor
										.getColumnIndex("aleId"));
						int s = role;
						// remote records carry no channel information
						List<SAFrameworkServiceChannelDescription> list = new ArrayList<SAFrameworkServiceChannelDescription>();

						// Unlike the local readers, a missing profile key here returns null, not
						// the partial list.
						String profile_id_string = getProfileKey(profileId);
						if (0 == profile_id_string.length()) {
							SALogger.print(TAG, 1, LogType.ERROR,
									"profile_id is null");
							cursor.close();
							cursor = null;
							return null;
						}

						// Remote records get an empty component id and the requested flags.
						SAFrameworkServiceDescription sRecord = new SAFrameworkServiceDescription(
								friendlyName, ale_id, list, transportId, "",
								profile_id_string, cursor.getString(cursor.getColumnIndex("aspVer")), s);

						serviceRecords.add(sRecord);

					} while (cursor.moveToNext());
					cursor.close();
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return serviceRecords;
	}

	public synchronized boolean removeLocalServices(List<String> componentIds) {
		// Starts true and turns false once any single removal fails.
		boolean success = true;
		List<SAFrameworkServiceDescription> removed = new ArrayList<SAFrameworkServiceDescription>();

		for (String key : componentIds) {
			// Records are read before deletion, so the uninstall announcement still has their
			// profile, ALE id and version. Ids without a local record are still removed but not
			// announced.
			SAFrameworkServiceDescription record = getLocalServiceRecord(key);
			if (record != null) {
				removed.add(record);
			}
			// removeLocalService runs for every ID, even after an earlier removal has failed.
			// A non-numeric ID throws NumberFormatException.
			if (!removeLocalService(Integer.parseInt(key))) {
				success = false;
			}
		}
		// Sent once after all removals, to attached accessories whose flags match; nothing is sent
		// when no record was found.
		announceUpdate(removed, (byte) SACapabilityDiscoveryMessageConstants.SAP_CAPABILITY_UNINSTALL_UPDATE);

		return success;
	}

	// Remove a service from the database; its profile and channels go too once no service uses them
	protected boolean removeLocalService(int providerId) {
		boolean isProfilePresent = false;
		// The profile row id is read before the service row is deleted, since afterwards it could
		// no longer be found.
		int profileId = mCapexAdapter.getProfileService(providerId);
		long result = mCapexAdapter.removeLocalService(providerId);
		// Checked after the removal, so it tells whether another service still uses the profile.
		isProfilePresent = mCapexAdapter.checkProfileService(profileId);

		// Channels belong to the agent; the profile goes once no other service refers to it.
		mCapexAdapter.deleteChannelInfo((long) providerId);
		// Frees the component id so later generated ids may reuse it.
		sUidList.remove(Long.valueOf(providerId));
		if (!isProfilePresent) {
			mCapexAdapter.deleteProfileInfo(profileId);
		}

		// Success depends only on the service-row removal; the channel and profile deletions are
		// not checked.
		return result != -1;
	}

	/**
	 * Delegates to the adapter's lookup by component key.
	 */
	public String getPackageName(String serviceComponentKey)	{
		return mCapexAdapter.getPackageName(serviceComponentKey);
	}

	/**
	 * Reads the channel rows stored under the given key into channel descriptions; a null or empty
	 * cursor gives an empty list.
	 */
	private List<SAFrameworkServiceChannelDescription> getChannelRecordsByProfileId(
			long profileId) {
		List<SAFrameworkServiceChannelDescription> channelRecords = new ArrayList<SAFrameworkServiceChannelDescription>();

		Cursor cursor = null;
		try {
			cursor = mCapexAdapter.getChannelInfoCursor(profileId);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int channelId;
						int qosPriority;
						int qosDataRate;
						int qosType;

						channelId = cursor.getInt(cursor
								.getColumnIndex("channelId"));

						qosPriority = cursor
								.getInt(cursor
										.getColumnIndex("priority"));

						qosDataRate = cursor
								.getInt(cursor
										.getColumnIndex("dataRate"));

						qosType = cursor.getInt(cursor
								.getColumnIndex("dataType"));

						SAFrameworkServiceChannelDescription channelDescription = new SAFrameworkServiceChannelDescription(
								channelId, qosPriority, qosDataRate, qosType, cursor.getInt(cursor.getColumnIndex("class")));

						channelRecords.add(channelDescription);

					} while (cursor.moveToNext());
					cursor.close();
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return channelRecords;
	}

	// get component_id for service information registered by given service
	// application
	public synchronized List<String> getProviderId(String packageName) {

		// Component ids of the rows whose package name equals packageName ignoring case; the
		// adapter's cursor is filtered again here.
		List<String> mCompList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = mCapexAdapter.getServiceInfo(packageName);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String p;
					int component_id;

					do

					{
						p = cursor
								.getString(cursor
										.getColumnIndex("packageName"));
						// An application can have multiple component_id's
						if (p.equalsIgnoreCase(packageName)) {

							component_id = cursor.getInt(cursor
									.getColumnIndex("agentId"));

							mCompList.add(String.valueOf(component_id));

						}
					} while (cursor.moveToNext());
					cursor.close();
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return mCompList;
	}

	/**
	 * Package name of the first row for the component id, or an empty string when there is none.
	 */
	public synchronized String retriveServicePackageName(String componentId) {

		Cursor cursor = null;
		String packageName;
		try {
			cursor = mCapexAdapter.getServiceInfoCursor(componentId);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// we need get "packageName" based on componnetId
					packageName = cursor.getString(cursor
							.getColumnIndex("packageName"));
					if (null != cursor) {
						cursor.close();
						cursor = null;
					}
					return packageName;
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return "";
	}

	/**
	 * Provide a set of service to be sent to peer.
	 *
	 * @return the capability discovery message parameters
	 */
	private SACapabilityDiscoveryLegacyMessageParams formServiceCapabilityParams(
			List<SAFrameworkServiceDescription> t, int msgType) {
		// Each record needs numeric component and ALE ids and an ASP version of the form
		// major.minor, or parsing throws. Query type 0 and persistence duration 1440 are set on
		// every message.
		SACapabilityDiscoveryLegacyMessageParams p = new SACapabilityDiscoveryLegacyMessageParams();
		p._messageType = (byte)msgType;
		p._queryType = 0;
		p._persistanceDuration = 1440;
		p._nRecords = t.size();

		Iterator<SAFrameworkServiceDescription> iterator = t.iterator();

		while (iterator.hasNext()) {
			SAFrameworkServiceDescription sd = iterator.next();

			int componentId = Integer.parseInt(sd.getComponentId());

			// Provider encodes as 0, anything else as 1.
			byte componentRole = (byte) (sd.getRole() == SAFrameworkServiceDescription.SAROLE_PROVIDER ? 0
					: 1);

			String profileId = sd.getProfileId();

			String friendlyName = sd.getFriendlyName();

			String ALEId = sd.getUuid();

			// Example: "1.2" splits into 1 and 2 and packs to (1 << 8) | 2 = 258.
			String[] splited = sd.getAspVersion().split("\\.");
			LegacyServiceRecord r = new LegacyServiceRecord();

			// Only the major is masked to a byte.
			int major = Integer.parseInt(splited[0]) & 0xFF;

			int minor = Integer.parseInt(splited[1]);
			r._componentId = componentId;
			r._role = componentRole;
			r._uuid = Integer.parseInt(ALEId);
			r._profileId = profileId.getBytes(Charset.forName("UTF-8"));
			r._friendlyName = friendlyName.getBytes(Charset.forName("UTF-8"));
			int version = (major << 8) | (minor);
			r._aspVersion = version;

			p._serviceRecords.add(r);
		}
		return p;
	}

	// Returns the profile key stored for the given profile row id, or an empty string
	private String getProfileKey(long profileId) {
		Cursor cursor = null;

		try {
			cursor = mCapexAdapter.getProfileInfoCursor(profileId);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					// Only the first row is read.
					String profileKey = cursor.getString(cursor
							.getColumnIndex("profileId"));

					if (null != cursor) {
						cursor.close();
						cursor = null;
					}
					return profileKey;
				}
				cursor.close();
				cursor = null;
			}
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return "";
	}

	/**
	 * Gets the local device id.
	 *
	 * @return the local device id, or -1 if not found
	 */
	private int getLocaldeviceId() {
		// Only the first local device row counts.
		int deviceId = -1;

		Cursor cursor = null;
		try {
			cursor = mCapexAdapter.getLocaldeviceInfoCursor();
			if (null == cursor) {
				return deviceId;
			}

			if (cursor.getCount() <= 0) {
				cursor.close();
				cursor = null;
				return deviceId;
			}
			cursor.moveToFirst();
			// The _id of the device row, which the service lookups take as deviceId.
			deviceId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			cursor.close();
			cursor = null;
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}

		return deviceId;
	}

	/**
	 * Gets the remote device id.
	 *
	 * @param address
	 *            the address
	 * @param transportId
	 *            the transport id
	 * @return the remote device id, or -1 if not found
	 */
	private int getRemotedeviceId(String address, int transportId) {
		// Same shape as getLocaldeviceId, keyed by address and transport.
		int deviceId = -1;

		Cursor cursor = null;
		try {
			cursor = mCapexAdapter.getRemotedeviceInfoCursor(address,
					transportId);
			if (null == cursor) {
				return deviceId;
			}

			if (cursor.getCount() <= 0) {
				cursor.close();
				cursor = null;
				return deviceId;
			}
			cursor.moveToFirst();
			deviceId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			cursor.close();
			cursor = null;
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return deviceId;
	}

	/**
	 * Adds or updates the device details and returns the row id.
	 *
	 * @param transportId
	 *            the transport id
	 * @param address
	 *            the address
	 * @return the row id
	 */
	private long addOrUpdateDevice(int transportId, String address) {
		long rowId = -1;

		ContentValues deviceProperty = new ContentValues();
		deviceProperty.put("transportId", transportId);
		deviceProperty.put("transportAddress", address);
		// The name is LOCAL_DEVICE for remote addresses too; rows differ by transport and address
		// only.
		deviceProperty.put("deviceName", LOCAL_DEVICE);

		rowId = mCapexAdapter.insertOrUpdateDeviceInfo(deviceProperty);

		return rowId;
	}

	/**
	 * Adds or updates the profile details and returns the row id.
	 *
	 * @param profileKey
	 *            the profile key
	 * @return the row id
	 */
	private long addOrUpdateProfile(String profileKey) {
		long rowId = -1;

		ContentValues values = new ContentValues();
		values.put("profileId", profileKey);
		// The profile name is the same fixed string for every profile; only profileId varies.
		values.put("profileName", "Samsung");
		rowId = mCapexAdapter.insertOrUpdateProfileInfo(values);

		return rowId;
	}

	/**
	 * Adds or updates the channel details of a profile.
	 *
	 * @param list
	 *            the list
	 * @param rowId
	 *            the row id of the profile
	 */

	private void addOrUpdateChannel(List<SAFrameworkServiceChannelDescription> list,
			long rowId) {

		// One ContentValues is reused; each pass overwrites all six keys, so no value leaks from
		// the previous channel. The list must not be null, and an empty list writes no rows.
		ContentValues channelProperty = new ContentValues();

		for (SAFrameworkServiceChannelDescription scd : list) {
			// agentId takes rowId, which addLocalService(sd) passes as the component id while the
			// older addLocalService and addRemoteService pass the profile row id.
			channelProperty.put("agentId",
					rowId);
			channelProperty.put("class",
					scd.getClassType());
			channelProperty.put("channelId",
					scd.getChannelId());
			channelProperty.put("priority",
					scd.getPriority());
			channelProperty.put("dataRate",
					scd.getDataRate());
			channelProperty.put("dataType",
					scd.getType());

			mCapexAdapter.insertOrUpdateChannelInfo(channelProperty);
		}
	}



	/**
	 * Instantiates a new capability manager.
	 */
	private SACapabilityManager() {
		SALogger.print(TAG, 1, LogType.DEBUG, "Attempting to open database for Accessory framework ...");
		// A failed open is only logged; later calls still go to the adapter.
		boolean result = mCapexAdapter.open();
		if(!result) {
			SALogger.print(TAG, 0, LogType.ERROR, "Error opening database!");
		}
	}

	// Capability exchange on the reserved session (accessories of version 771 and above), and the
	// local agent registry over the adapter's ServiceDescription / ChannelDescription rows.

	private final SACapabilitySessionHandler mSessionHandler =
			new SACapabilitySessionHandler(new CapabilitySessionCallback(), sCapexHandler);

	/** Listeners of a pending query, per accessory. */
	private final Map<Long, List<ICapexEventListener>> mQueryListeners = new HashMap<Long, List<ICapexEventListener>>();

	/**
	 * Query type 3 carries a checksum so that an unchanged peer can answer without records; 0 is a
	 * plain query.
	 */
	private static final int QUERY_TYPE_NORMAL = 0;
	private static final int QUERY_TYPE_WITH_CHECKSUM = 3;
	/**
	 * Message types of the reserved-session protocol, distinct from the legacy frame types 5 and
	 * 6.
	 */
	private static final int MESSAGE_TYPE_QUERY = 1;
	private static final int MESSAGE_TYPE_RESPONSE = 2;
	private static final int MESSAGE_TYPE_UPDATE = 3;

	/**
	 * Delegates to the session handler, whose callback forwards capex frames to
	 * onCapabilityMessage.
	 */
	public void createReservedSession(SAFrameworkAccessory accessory) {
		mSessionHandler.createReservedSession(accessory);
	}

	public void closeReservedSession(SAFrameworkAccessory accessory) {
		mSessionHandler.closeReservedSession(accessory);
	}

	/** Legacy accessories: the capex service connection (65535, channel 255). */
	public void createServiceConnectionForCapabilityDiscovery(long accessoryId) {
		createCapexServiceConnection(accessoryId);
	}

	/**
	 * Asks the accessory for all its agents on the reserved session, with the checksum of the
	 * records remembered from last time: an unchanged accessory answers with no records.
	 */
	public void startCapexSync(SAFrameworkAccessory accessory, ICapexEventListener listener) {
		// The stored checksum is looked up by the accessory's address; onCapabilityResponse
		// compares the answer with the same stored value.
		SACapabilityDiscoveryMessageParams query = new SACapabilityDiscoveryMessageParams();
		query.mMessageType = MESSAGE_TYPE_QUERY;
		query.mQueryType = QUERY_TYPE_WITH_CHECKSUM;
		// The adapter value is cut to an int, the same width computeChecksum returns.
		query.mChecksum = (int) mCapexAdapter.retrieveCheckSum(accessory.getAddress());
		// listener may be null, as from onCapabilityUpdate; then only listeners already pending
		// see the result.
		sendQuery(accessory.getId(), query, listener);
	}

	/**
	 * Queries the accessory for the agents of one profile (query type 0, no checksum); a legacy
	 * accessory (below 771) with the local agent of the profile on the capex service connection.
	 */
	public void findPeerAgents(long accessoryId, String profileId, ICapexEventListener listener) {
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
		// Accessories below version 771 take the legacy path: the first local record of the
		// profile, or a placeholder with only the profile id, becomes the desired service. With no
		// local record, sendCapex reports CAPEX_ERROR_COULDNT_FIND_DB_ENTRY to the listener.
		if (accessory != null && accessory.getVersion() < 771) {
			List<SAFrameworkServiceDescription> local = getLocalServices(accessory.getConnectivityFlags(), profileId);
			exchangeServiceRecords(accessoryId, listener, local.isEmpty() ? new SAFrameworkServiceDescription("", "",
					null, -1, "", profileId, "", 0) : local.get(0));
			return;
		}
		SACapabilityDiscoveryMessageParams query = new SACapabilityDiscoveryMessageParams();
		query.mMessageType = MESSAGE_TYPE_QUERY;
		query.mQueryType = QUERY_TYPE_NORMAL;
		SACapabilityDiscoveryMessageParams.AspFilter filter = new SACapabilityDiscoveryMessageParams.AspFilter();
		filter._profileId = profileId;
		query.mAspFilters.add(filter);
		// The count matches the single filter added.
		query.mNoOfRecords = 1;
		sendQuery(accessoryId, query, listener);
	}

	private void sendQuery(long accessoryId, SACapabilityDiscoveryMessageParams query, ICapexEventListener listener) {
		// May be null when no reserved session exists; the listener is registered first and then
		// failed below.
		SASession session = mSessionHandler.getCapabilitySession(accessoryId);
		if (listener != null) {
			synchronized (mQueryListeners) {
				// Listeners accumulate per accessory until the next response or failure clears
				// them all at once.
				if (!mQueryListeners.containsKey(accessoryId)) {
					mQueryListeners.put(accessoryId, new ArrayList<ICapexEventListener>());
				}
				mQueryListeners.get(accessoryId).add(listener);
			}
		}
		// Short-circuit: without a session, send is not called and session.getId is never reached.
		if (session == null || !send(accessoryId, SACapexFrameUtils.obtainCapabilityDiscoveryQueryMessage(query, accessoryId, session.getId()))) {
			SALogger.print(TAG, 1, LogType.ERROR, "Capex query could not be sent to accessory " + accessoryId);
			// Fails every listener waiting on this accessory, not only the one just added.
			notifyQueryResult(accessoryId, null);
		}
	}

	private boolean send(long accessoryId, SAMessage message) {
		// A null frame counts as a failed send; 0 from the transport is success.
		return message != null && SATransportManager.getInstance().sendMessage(accessoryId, message) == 0;
	}

	/** Capex frames of the reserved session, in order, on the capex handler's thread. */
	void onCapabilityMessage(long accessoryId, SAMessage msg) {
		// Frames for an accessory that is no longer known are dropped.
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
		if (accessory == null) {
			SALogger.print(TAG, 1, LogType.WARN, "Capex message for an unknown accessory " + accessoryId);
			return;
		}
		// Frames that fail to parse are ignored without a reply.
		switch (SACapexFrameUtils.getCapabilityMessageType(msg)) {
		case MESSAGE_TYPE_QUERY:
			SACapabilityDiscoveryMessageParams query = SACapexFrameUtils.parseCapabilityDiscoveryQueryMessage(msg);
			if (query != null) {
				answerQuery(accessory, query);
			}
			break;
		case MESSAGE_TYPE_RESPONSE:
			SACapabilityDiscoveryMessageParams response = SACapexFrameUtils.parseCapabilityDiscoveryResponseMessage(msg);
			if (response != null) {
				onCapabilityResponse(accessory, response);
			}
			break;
		case MESSAGE_TYPE_UPDATE:
			SACapabilityDiscoveryUpdateParams update = SACapexFrameUtils.parseCapabilityIncrUpdateMessage(msg);
			if (update != null) {
				onCapabilityUpdate(accessory, update);
			}
			break;
		default:
			SALogger.print(TAG, 1, LogType.WARN, "Unknown capex message from accessory " + accessoryId);
		}
	}

	/**
	 * Answers with the local agents (those of the asked profiles, if any). A checksum query whose
	 * checksum matches the local records gets the checksum and no records.
	 */
	private void answerQuery(SAFrameworkAccessory accessory, SACapabilityDiscoveryMessageParams query) {
		// Channels are skipped, since the reply carries only agent fields.
		List<SAFrameworkServiceDescription> local = getLocalServices(accessory.getConnectivityFlags(), false);
		SACapabilityDiscoveryMessageParams response = new SACapabilityDiscoveryMessageParams();
		response.mMessageType = MESSAGE_TYPE_RESPONSE;
		response.mQueryType = query.mQueryType;
		// The checksum covers all local agents for the accessory's flags, before any profile
		// filter.
		response.mChecksum = computeChecksum(local);
		// Records are filled for a plain query, or for a checksum query whose checksum differs; a
		// matching checksum leaves the reply with zero records.
		if (query.mQueryType != QUERY_TYPE_WITH_CHECKSUM || query.mChecksum != response.mChecksum) {
			// Agents are grouped by ALE id, in order of first appearance. Example: agents with ALE
			// ids 97, 97 and 12 give two groups, the first holding two agents, so mNoOfRecords is
			// 2.
			Map<Integer, SACapabilityDiscoveryMessageParams.AleInfo> ales = new HashMap<Integer, SACapabilityDiscoveryMessageParams.AleInfo>();
			for (SAFrameworkServiceDescription sd : local) {
				// An empty filter list includes every agent.
				if (!query.mAspFilters.isEmpty() && !matchesFilter(query, sd.getProfileId())) {
					continue;
				}
				// ALE ids must be numeric; parseInt throws otherwise.
				int uuid = Integer.parseInt(sd.getUuid());
				SACapabilityDiscoveryMessageParams.AleInfo ale = ales.get(uuid);
				if (ale == null) {
					ale = new SACapabilityDiscoveryMessageParams.AleInfo();
					ale._uuid = uuid;
					ale._friendlyName = sd.getFriendlyName();
					ales.put(uuid, ale);
					response.mAleRecords.add(ale);
				}
				ale._serviceRecords.add(toServiceInfo(sd));
			}
		}
		response.mNoOfRecords = response.mAleRecords.size();
		SASession session = mSessionHandler.getCapabilitySession(accessory.getId());
		// Without a reserved session no reply is sent.
		if (session != null) {
			send(accessory.getId(), SACapexFrameUtils.obtainCapabilityDiscoveryResponseMessage(response, accessory.getId(), session.getId()));
		}
	}

	private static boolean matchesFilter(SACapabilityDiscoveryMessageParams query, String profileId) {
		for (SACapabilityDiscoveryMessageParams.AspFilter filter : query.mAspFilters) {
			// Compares ignoring case and trims only the local profile id.
			if (filter._profileId.equalsIgnoreCase(profileId.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The accessory's agents: stored with its checksum, or, for an answer without records to a
	 * checksum query, the ones stored last time. The first answer attaches the accessory.
	 */
	private void onCapabilityResponse(SAFrameworkAccessory accessory, SACapabilityDiscoveryMessageParams response) {
		List<SAFrameworkServiceDescription> services = new ArrayList<SAFrameworkServiceDescription>();
		// Zero records to a checksum query, with the stored checksum, means the accessory is
		// unchanged, so the stored records are used.
		if (response.mNoOfRecords == 0 && response.mQueryType == QUERY_TYPE_WITH_CHECKSUM
				&& response.mChecksum == (int) mCapexAdapter.retrieveCheckSum(accessory.getAddress())) {
			services = getStoredRemoteServices(accessory);
		} else {
			// Otherwise the received agents are taken; for a checksum query with zero records and
			// a different checksum this yields an empty list stored under the new checksum.
			for (SACapabilityDiscoveryMessageParams.AleInfo ale : response.mAleRecords) {
				for (SACapabilityDiscoveryMessageParams.ServiceInfo agent : ale._serviceRecords) {
					services.add(toRemoteDescription(accessory, ale._uuid, ale._friendlyName, agent._componentId,
							agent._profileId, agent._aspVersion, agent._role, agent._connTimeOut));
				}
			}
			// Only responses to checksum queries are stored; plain query answers go to the
			// listeners only.
			if (response.mQueryType == QUERY_TYPE_WITH_CHECKSUM) {
				storeRemoteServices(accessory, services, response.mChecksum);
			}
		}
		// Only a checksum answer sets the accessory's services and may attach it; attach publishes
		// the event once.
		if (response.mQueryType == QUERY_TYPE_WITH_CHECKSUM) {
			accessory.setService(services);
			attach(accessory);
		}
		// All pending listeners of the accessory get this one answer.
		notifyQueryResult(accessory.getId(), services);
	}

	/**
	 * Applies installed (1) and uninstalled (0) agents. When the result does not give the
	 * sender's checksum, the records are asked for again in full.
	 */
	private void onCapabilityUpdate(SAFrameworkAccessory accessory, SACapabilityDiscoveryUpdateParams update) {
		// Works on a copy, so the accessory keeps its services if the checksum check fails.
		List<SAFrameworkServiceDescription> services = new ArrayList<SAFrameworkServiceDescription>(accessory.getService());
		for (SACapabilityDiscoveryUpdateParams.AleRecord ale : update.mAleRecords) {
			for (SACapabilityDiscoveryUpdateParams.ServiceAgentRecord agent : ale._serviceRecords) {
				Iterator<SAFrameworkServiceDescription> it = services.iterator();
				while (it.hasNext()) {
					// Any existing agent with the same component id is dropped first, so an
					// install replaces it and an uninstall removes it.
					if (it.next().getComponentId().equals(String.valueOf(agent._componentId))) {
						it.remove();
					}
				}
				// Only install updates re-add the agent; any other type leaves it removed.
				if (ale._updateType == SACapabilityDiscoveryMessageConstants.SAP_CAPABILITY_INSTALL_UPDATE) {
					services.add(toRemoteDescription(accessory, ale._uuid, ale._friendlyName, agent._componentId,
							agent._profileId, agent._aspVersion, agent._role, agent._connTimeOut));
				}
			}
		}
		// Example: with agents 1 and 2 stored and an update uninstalling 2, the checksum over
		// agent 1 alone must equal mCheckSum; otherwise nothing is applied and a full checksum
		// query follows.
		if (computeChecksum(services) != update.mCheckSum) {
			SALogger.print(TAG, 1, LogType.WARN, "Checksum mismatch after a capability update; querying again");
			// No listener: the resulting response updates the accessory through
			// onCapabilityResponse.
			startCapexSync(accessory, null);
			return;
		}
		accessory.setService(services);
		// The stored records and checksum are replaced, so a later sync can be answered with zero
		// records.
		storeRemoteServices(accessory, services, update.mCheckSum);
	}

	/** Tells the attached accessories (reserved session) about installed or removed local agents. */
	private void announceUpdate(List<SAFrameworkServiceDescription> changed, byte updateType) {
		// One update per accessory that holds a reserved session.
		for (SACapabilityStateHolder holder : mSessionHandler.getStateHolders()) {
			SAFrameworkAccessory accessory = holder.getAccessory();
			// Only accessories in state 10 are told.
			if (accessory.getState() != 10) {
				continue;
			}
			SACapabilityDiscoveryUpdateParams update = new SACapabilityDiscoveryUpdateParams();
			update.mMessageType = MESSAGE_TYPE_UPDATE;
			update.mQueryType = QUERY_TYPE_WITH_CHECKSUM;
			// The checksum covers the local agents as they are now, after the add or removal, so
			// the receiver can check its result against it.
			update.mCheckSum = computeChecksum(getLocalServices(accessory.getConnectivityFlags(), false));
			for (SAFrameworkServiceDescription sd : changed) {
				// Agents whose flags share no bit with the accessory's are left out for it.
				if ((sd.getConnectivityFlags() & accessory.getConnectivityFlags()) == 0) {
					continue;
				}
				// Each changed agent gets its own ALE record holding that one agent.
				SACapabilityDiscoveryUpdateParams.AleRecord ale = new SACapabilityDiscoveryUpdateParams.AleRecord();
				ale._updateType = updateType;
				ale._uuid = Integer.parseInt(sd.getUuid());
				ale._friendlyName = sd.getFriendlyName();
				SACapabilityDiscoveryMessageParams.ServiceInfo info = toServiceInfo(sd);
				SACapabilityDiscoveryUpdateParams.ServiceAgentRecord agent = new SACapabilityDiscoveryUpdateParams.ServiceAgentRecord();
				agent._componentId = info._componentId;
				agent._profileId = info._profileId;
				agent._aspVersion = info._aspVersion;
				agent._role = info._role;
				agent._connTimeOut = info._connTimeOut;
				ale._serviceRecords.add(agent);
				update.mAleRecords.add(ale);
			}
			update.mNoOfRecords = update.mAleRecords.size();
			// Nothing is sent when no changed agent applies to this accessory.
			if (update.mNoOfRecords > 0) {
				send(accessory.getId(), SACapexFrameUtils.obtainCapabilityIncrUpdateMessage(update, accessory.getId(), holder.getSession().getId()));
			}
		}
	}

	private void attach(SAFrameworkAccessory accessory) {
		// State 10 is already attached and state 2 is being removed; in either case no event is
		// published.
		if (accessory.getState() != 10 && accessory.getState() != 2) {
			accessory.setState(10);
			SAAccessoryManager.getInstance().publishAccessoryEvent(accessory,
					SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT, SAAccessoryEventItem.ERROR_NONE);
		}
	}

	/**
	 * Takes all pending listeners of the accessory in one step; null services mean failure.
	 */
	private void notifyQueryResult(long accessoryId, List<SAFrameworkServiceDescription> services) {
		List<ICapexEventListener> listeners;
		synchronized (mQueryListeners) {
			listeners = mQueryListeners.remove(accessoryId);
		}
		if (listeners != null) {
			for (ICapexEventListener listener : listeners) {
				if (services == null) {
					listener.onCapabilityQueryFailure(accessoryId, CAPEX_ERROR_SEND_FAILURE);
				} else {
					listener.onCapabilityAnswerReceived(accessoryId, services);
				}
			}
		}
	}

	/**
	 * CRC-32 over the agents sorted by component id (component id, profile id, role, ASP version,
	 * application id): both ends compute it the same way from their view of the records.
	 */
	static int computeChecksum(List<SAFrameworkServiceDescription> services) {
		// Sorting a copy makes the value independent of list order: the same agents in any order
		// give the same checksum. Component ids are compared by subtracting their parsed ints.
		List<SAFrameworkServiceDescription> sorted = new ArrayList<SAFrameworkServiceDescription>(services);
		java.util.Collections.sort(sorted, new java.util.Comparator<SAFrameworkServiceDescription>() {
			@Override
			public int compare(SAFrameworkServiceDescription a, SAFrameworkServiceDescription b) {
				return Integer.parseInt(a.getComponentId().trim()) - Integer.parseInt(b.getComponentId().trim());
			}
		});
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		for (SAFrameworkServiceDescription sd : sorted) {
			// Example: component 12, profile "/p", role 1, version "1.0" and ALE id 97 contribute
			// the text 12:/p:1:256:97; for that agent.
			String record = Integer.parseInt(sd.getComponentId().trim()) + ":" + sd.getProfileId().trim() + ":"
					+ (sd.getRole() & 3) + ":" + packAspVersion(sd.getAspVersion()) + ":" + Integer.parseInt(sd.getUuid()) + ";";
			crc.update(record.getBytes(Charset.forName("UTF-8")));
		}
		// CRC32 gives 0 to 2^32 - 1; the cast keeps the low 32 bits, so the int may be negative,
		// and every comparison uses this int form.
		return (int) crc.getValue();
	}

	private static int packAspVersion(String aspVersion) {
		String[] parts = aspVersion.split("\\.");
		// Packs the major into the high byte and the minor into the low byte, both masked to 8
		// bits; a missing minor counts as 0. Example: "1" gives 256, "2.5" gives 517.
		return ((Integer.parseInt(parts[0]) & 0xFF) << 8) | (parts.length > 1 ? Integer.parseInt(parts[1]) & 0xFF : 0);
	}

	private static SACapabilityDiscoveryMessageParams.ServiceInfo toServiceInfo(SAFrameworkServiceDescription sd) {
		SACapabilityDiscoveryMessageParams.ServiceInfo info = new SACapabilityDiscoveryMessageParams.ServiceInfo();
		info._componentId = Integer.parseInt(sd.getComponentId().trim());
		info._profileId = sd.getProfileId();
		info._aspVersion = packAspVersion(sd.getAspVersion());
		// Role byte: bits 0-1 hold the role, bit 2 socket support, bit 3 mex support. Example:
		// role 1 with socket support and no mex gives 1 | 4 = 5.
		info._role = (byte) ((sd.getRole() & 3) | (sd.getSocketSupport() == 1 ? 1 << 2 : 0) | (sd.getMexSupport() == 1 ? 1 << 3 : 0));
		info._connTimeOut = sd.getConnTimeOut();
		return info;
	}

	private static SAFrameworkServiceDescription toRemoteDescription(SAFrameworkAccessory accessory, int uuid,
			String friendlyName, int componentId, String profileId, int aspVersion, byte role, int connTimeOut) {
		// Reverses toServiceInfo: 5 gives role 1, mex (5 >> 3) & 1 = 0 and socket (5 >> 2) & 1 =
		// 1; version 258 becomes "1.2".
		return new SAFrameworkServiceDescription(friendlyName, String.valueOf(uuid), null,
				accessory.getConnectivityFlags(), String.valueOf(componentId), profileId,
				((aspVersion >> 8) & 0xFF) + "." + (aspVersion & 0xFF), role & 3, (role >> 3) & 1, (role >> 2) & 1,
				connTimeOut);
	}

	private void storeRemoteServices(SAFrameworkAccessory accessory, List<SAFrameworkServiceDescription> services, int checksum) {
		// Remote rows hang off the device row of the accessory's address.
		long deviceId = addOrUpdateDevice(accessory.getConnectivityFlags(), accessory.getAddress());
		if (deviceId == -1) {
			return;
		}
		// All earlier rows of the device are deleted first, so the stored set equals the given
		// list.
		mCapexAdapter.removeRemoteServices((int) deviceId);
		for (SAFrameworkServiceDescription sd : services) {
			// An empty package name marks the rows as remote; getLocalServiceRecord skips them.
			mCapexAdapter.insertOrUpdateServiceInfo(toValues(sd, deviceId, ""));
		}
		// The checksum is stored by address, where startCapexSync and onCapabilityResponse read
		// it.
		mCapexAdapter.storeCheckSum(accessory.getAddress(), checksum);
	}

	private List<SAFrameworkServiceDescription> getStoredRemoteServices(SAFrameworkAccessory accessory) {
		Cursor cursor = mCapexAdapter.getDeviceInfoCursor(accessory.getAddress());
		// -1 when the address has no device row; the device cursor is closed before the service
		// query.
		int deviceId = (cursor != null && cursor.moveToFirst()) ? cursor.getInt(cursor.getColumnIndex("_id")) : -1;
		if (cursor != null) {
			cursor.close();
		}
		// readServices closes the service cursor.
		return readServices(mCapexAdapter.getServiceInfoCursor(deviceId), false);
	}

	private static ContentValues toValues(SAFrameworkServiceDescription sd, long deviceId, String packageName) {
		ContentValues values = new ContentValues();
		values.put(SAFrameworkDbAdapter.DEVICE_ID, deviceId);
		values.put(SAFrameworkDbAdapter.ALE_ID, sd.getUuid());
		values.put(SAFrameworkDbAdapter.SERVICE_NAME, sd.getFriendlyName());
		values.put(SAFrameworkDbAdapter.TRANSPORT_ID, sd.getConnectivityFlags());
		values.put(SAFrameworkDbAdapter.ROLE_FLAG, sd.getRole());
		values.put(SAFrameworkDbAdapter.SUPPORT_MEX, sd.getMexSupport());
		values.put(SAFrameworkDbAdapter.SUPPORT_SOCKET, sd.getSocketSupport());
		// Component ids must be numeric; parseLong throws otherwise.
		values.put(SAFrameworkDbAdapter.UNIQUE_ID, Long.parseLong(sd.getComponentId().trim()));
		// Stored as text; readServices parses it back with Integer.parseInt.
		values.put(SAFrameworkDbAdapter.PERSISTENCE_FLAG, String.valueOf(sd.getPersistenceFlag()));
		values.put(SAFrameworkDbAdapter.ASP_VERSION, sd.getAspVersion());
		values.put(SAFrameworkDbAdapter.PRIVILEGE_LEVEL, sd.getPrivilegeLevel());
		values.put(SAFrameworkDbAdapter.PACKAGE_NAME, packageName);
		values.put(SAFrameworkDbAdapter.PROFILE_ID, sd.getProfileId());
		values.put(SAFrameworkDbAdapter.SERVICE_LIMIT_ID, sd.getServiceLimit());
		values.put(SAFrameworkDbAdapter.SERVICE_CONNECTION_TIMEOUT, sd.getConnTimeOut());
		values.put(SAFrameworkDbAdapter.AGENT_IMPL_CLASS, sd.getAgentImplClass());
		values.put(SAFrameworkDbAdapter.SDK_VERSION_CODE, sd.getSdkVersionCode());
		return values;
	}

	/** Service rows as descriptions, with their channels for local ones; closes the cursor. */
	private List<SAFrameworkServiceDescription> readServices(Cursor cursor, boolean withChannels) {
		List<SAFrameworkServiceDescription> services = new ArrayList<SAFrameworkServiceDescription>();
		if (cursor == null) {
			return services;
		}
		try {
			// A new cursor sits before its first row, so moveToNext visits each row from the
			// start.
			while (cursor.moveToNext()) {
				long componentId = cursor.getLong(cursor.getColumnIndex(SAFrameworkDbAdapter.UNIQUE_ID));
				// With channels, the lookup key is the component id, the key addLocalService(sd)
				// writes channels under.
				services.add(new SAFrameworkServiceDescription(String.valueOf(componentId),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.SERVICE_NAME)),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.ALE_ID)),
						withChannels ? getChannelRecordsByProfileId(componentId) : null,
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.TRANSPORT_ID)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.PRIVILEGE_LEVEL)),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.PROFILE_ID)),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.ASP_VERSION)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.ROLE_FLAG)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.SUPPORT_MEX)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.SUPPORT_SOCKET)),
						Integer.parseInt(cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.PERSISTENCE_FLAG))),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.SERVICE_LIMIT_ID)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.SERVICE_CONNECTION_TIMEOUT)),
						cursor.getInt(cursor.getColumnIndex(SAFrameworkDbAdapter.SDK_VERSION_CODE)),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.PACKAGE_NAME)),
						cursor.getString(cursor.getColumnIndex(SAFrameworkDbAdapter.AGENT_IMPL_CLASS))));
			}
		} finally {
			// The cursor is closed even when a column read throws.
			cursor.close();
		}
		return services;
	}

	private int getLocalDeviceRowId() {
		return getLocaldeviceId();
	}

	/**
	 * Stores a local agent with its channels and gives it a component id (an agent stored before
	 * keeps its id); the attached accessories are told about a new one. Null on failure.
	 */
	public synchronized SAFrameworkServiceDescription addLocalService(SAFrameworkServiceDescription sd) {
		// The package name is required; without it nothing is stored and null is returned.
		String packageName = sd.getAppPackage();
		if (packageName == null || packageName.length() == 0) {
			return null;
		}
		long deviceId = addOrUpdateDevice(sd.getConnectivityFlags(), LOCAL_ADDRESS);
		if (deviceId == -1) {
			return null;
		}
		// Same id generation as the older addLocalService: masked random draws that are not yet in
		// sUidList.
		if (sUidList.isEmpty()) {
			sUidList.addAll(mCapexAdapter.retrieveComponentIds());
		}
		long uid;
		do {
			uid = rand.nextLong() & RANDOM;
		} while (sUidList.contains(uid));
		// All agents of one package share the ALE id derived from the package name.
		String aleId = getUniqueALEId(packageName);
		SAFrameworkServiceDescription record = new SAFrameworkServiceDescription(String.valueOf(uid), sd.getFriendlyName(),
				aleId, sd.getChannelDescriptions(), sd.getConnectivityFlags(), sd.getPrivilegeLevel(), sd.getProfileId(),
				sd.getAspVersion(), sd.getRole(), sd.getMexSupport(), sd.getSocketSupport(), sd.getPersistenceFlag(),
				sd.getServiceLimit(), sd.getConnTimeOut(), sd.getSdkVersionCode(), packageName, sd.getAgentImplClass());
		ContentValues values = toValues(record, deviceId, packageName);
		long rowId = mCapexAdapter.insertOrUpdateServiceInfo(values);
		if (rowId == -1) {
			return null;
		}
		// An agent already stored keeps its component id: the stored record is returned, no
		// channels are written, nothing is announced and the drawn uid is not reserved.
		if (rowId == SAFrameworkDbAdapter.SERVICE_RECORD_EXISTS_ALREADY) {
			return getLocalServiceRecord(mCapexAdapter.getRegisteredComponentKey(values));
		}
		// The uid is reserved only after a successful new insert.
		sUidList.add(uid);
		// Channel rows are keyed by the component id, which readServices uses to find them.
		addOrUpdateChannel(record.getChannelDescriptions(), uid);
		List<SAFrameworkServiceDescription> added = new ArrayList<SAFrameworkServiceDescription>();
		added.add(record);
		// Attached accessories learn of the new agent through an install update.
		announceUpdate(added, (byte) SACapabilityDiscoveryMessageConstants.SAP_CAPABILITY_INSTALL_UPDATE);
		return record;
	}

	/** The local agents on any of the given transports. */
	public synchronized List<SAFrameworkServiceDescription> getLocalServices(int transportId) {
		return getLocalServices(transportId, true);
	}

	/**
	 * Reads every local row and keeps those whose flags share a bit with transportId.
	 */
	private synchronized List<SAFrameworkServiceDescription> getLocalServices(int transportId, boolean withChannels) {
		List<SAFrameworkServiceDescription> services = new ArrayList<SAFrameworkServiceDescription>();
		for (SAFrameworkServiceDescription sd : readServices(mCapexAdapter.getServiceInfoCursor(getLocalDeviceRowId()), withChannels)) {
			if ((sd.getConnectivityFlags() & transportId) != 0) {
				services.add(sd);
			}
		}
		return services;
	}

	public synchronized SAFrameworkServiceDescription getLocalServiceRecord(String componentId) {
		// Rows with an empty package name, as written for remote agents, are skipped; the first
		// local one is returned.
		for (SAFrameworkServiceDescription sd : readServices(mCapexAdapter.getServiceInfoCursor(componentId), true)) {
			if (!sd.getAppPackage().isEmpty()) {
				return sd;
			}
		}
		return null;
	}

	public synchronized SAFrameworkServiceDescription getLocalService(String packageName, String agentImplClass) {
		List<SAFrameworkServiceDescription> services = readServices(mCapexAdapter.getServiceInfo(packageName, agentImplClass), true);
		// The first row for the package and implementation class, or null.
		return services.isEmpty() ? null : services.get(0);
	}

	public synchronized List<SAFrameworkServiceDescription> retrieveServiceDescriptions(String packageName) {
		return readServices(mCapexAdapter.retrieveServiceDescriptions(getLocalDeviceRowId(), packageName), true);
	}

	/** A component id of the package, "" when it has no agent stored. */
	public synchronized String getComponentId(String packageName) {
		// Takes the first id getProviderId finds.
		List<String> componentIds = getProviderId(packageName);
		return componentIds.isEmpty() ? "" : componentIds.get(0);
	}

	/** The number of local agents, which the peer description announces. */
	public synchronized int getLocalProfileCount() {
		// Counts every local row regardless of transport.
		return readServices(mCapexAdapter.getServiceInfoCursor(getLocalDeviceRowId()), false).size();
	}

	/** The packages that have local agents. */
	public synchronized List<String> retrieveLocalPackages() {
		List<String> packages = new ArrayList<String>();
		for (SAFrameworkServiceDescription sd : readServices(mCapexAdapter.getServiceInfoCursor(getLocalDeviceRowId()), false)) {
			// Keeps each package once, in order of first appearance.
			if (!packages.contains(sd.getAppPackage())) {
				packages.add(sd.getAppPackage());
			}
		}
		return packages;
	}

	/** Drops the agents of packages that are disabled or gone. */
	public void removeDisabledPackages() {
		for (String packageName : retrieveLocalPackages()) {
			// The agents of each disabled package are removed, which also announces their
			// uninstall.
			if (!SAPlatformUtils.isPackageEnabled(packageName)) {
				SALogger.print(TAG, 1, LogType.WARN, "Removing the agents of disabled package " + packageName);
				removeLocalServices(packageName);
			}
		}
	}

	/** Removes the package's agents with their channels; the attached accessories are told. */
	public synchronized boolean removeLocalServices(String packageName) {
		return removeLocalServices(getProviderId(packageName));
	}

	/**
	 * Compares a registration with the stored agent of the same package and class: (1, stored)
	 * when profile, role, name, version or channels changed, (0, stored) when not, (-1, null) when
	 * there is none.
	 */
	public synchronized Pair<Integer, SAFrameworkServiceDescription> isRecordUpdated(SAFrameworkServiceDescription sd) {
		// Looks the stored agent up by package and implementation class, not by component id.
		SAFrameworkServiceDescription stored = getLocalService(sd.getAppPackage(), sd.getAgentImplClass());
		if (stored == null) {
			return Pair.create(-1, null);
		}
		// Channels are compared by count only: two lists of equal size with different channels
		// count as unchanged.
		boolean updated = !stored.getProfileId().equals(sd.getProfileId()) || stored.getRole() != sd.getRole()
				|| !stored.getFriendlyName().equals(sd.getFriendlyName()) || !stored.getAspVersion().equals(sd.getAspVersion())
				|| stored.getChannelDescriptions().size() != sd.getChannelDescriptions().size();
		return Pair.create(updated ? 1 : 0, stored);
	}

	/** Ends the capability exchange with a removed accessory and publishes its detach (msg). */
	public void cleanUp(long accessoryId, int onFailure, String msg) {
		// The legacy state is released first; then pending reserved-session queries fail with
		// CAPEX_ERROR_SEND_FAILURE.
		cleanUp(accessoryId);
		notifyQueryResult(accessoryId, null);
		SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
		if (accessory != null) {
			// The event name and error code are the caller's msg and onFailure.
			SAAccessoryManager.getInstance().publishAccessoryEvent(accessory, msg, onFailure);
		}
	}

	private final class CapabilitySessionCallback implements ISACapabilitySessionInterface {
		@Override
		public void onCapabilityMessageReceived(long accessoryId, SAMessage message) {
			// Forwards every reserved-session frame to onCapabilityMessage.
			onCapabilityMessage(accessoryId, message);
		}
	}
}
