/*
 * Serves one client package against the accessory framework. It registers the package's service
 * components with SACapabilityManager, runs capability exchange with connected accessories found
 * through SAAccessoryManager, and negotiates, writes on and tears down service connections through
 * SASessionManager. Connections opened by the ResultReceiver-based methods are kept in
 * mConnectionRecordMap, keyed by the uid from SAFrameworkUtils.getConnectionUid. The listener from
 * getServiceConnectionListener completes or removes those records when the session layer reports
 * back. Connections, agents and SDK writes of a client built with the five-argument constructor go
 * through mFCInstanceHelper and mServiceConnectionHelper instead. Failures are returned and also
 * left in mLastErrorCode for getLastErrorCode.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ResultReceiver;

import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAMexCallback;
import com.samsung.accessory.mex.SAMexManager;
import com.samsung.accessory.api.ISAPeerAgentCallback;
import com.samsung.accessory.api.ISAServiceConnectionIndicationCallback;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAccessoryV2;
import com.samsung.accessory.api.SAAccessoryWrapper;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceChannelDescriptionWrapper;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.api.SAServiceDescriptionWrapper;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.SACodec;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASdkWrapper;
import com.samsung.android.sdk.accessory.SAServiceDescriptionParser;
import com.samsung.android.sdk.accessory.SAWriteStatus;
import com.samsung.discovery.core.SAAccessoryEventItem;
import com.samsung.discovery.core.SAAccessoryManager;

import android.os.RemoteException;
import android.util.Pair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SAFrameworkConnection {
    /**
     * Reason codes 1 to 10 are added to an operation base of 256 or higher to form the values
     * stored in mLastErrorCode. For example, createServiceConnection stores 1024 + 4 = 1028 when
     * the accessory is missing.
     */
    public static final int SA_NO_ERROR = 0;
    public static final int SA_ERROR_INVALID_PARAMS = 1;
    public static final int SA_ERROR_CAPABILITY_RECORD_ADDITION = 2;
    public static final int SA_ERROR_CAPABILITY_RECORD_DELETION = 3;
    public static final int SA_ERROR_ACCESSORY_NOT_FOUND = 4;
    public static final int SA_ERROR_SERVICE_CONNECTION_EXISTS = 5;
    public static final int SA_ERROR_SERVICE_CONNECTION_TIMEDOUT = 6;
    public static final int SA_ERROR_SERVICE_CONNECTION_REJECTED = 7;
    public static final int SA_ERROR_INVALID_CONNECTION_ID = 8;
    public static final int SA_ERROR_SERVICE_COMPONENT_NOT_FOUND = 9;
    public static final int SA_ERROR_ACCESSORY_NOT_YET_READY = 10;
    private static final String TAG;
    /**
     * Every operation base is a multiple of 256, so a reason code fits in the low byte. The SDK
     * write path spells one out as SA_ERROR_WRITE_ON_CHANNEL + SA_ERROR_INVALID_PARAMS, which is
     * 2817.
     */
    public static final int SA_ERROR_REGISTER_COMPONENT = 256;
    public static final int SA_ERROR_DEREGISTER_COMPONENT = 512;
    public static final int SA_ERROR_GET_SERVICE_RECORDS = 768;
    public static final int SA_ERROR_CREATE_SERVICE_CONNECTION = 1024;
    public static final int SA_ERROR_ACCEPT_SERVICE_CONNECTION = 1280;
    public static final int SA_ERROR_CLOSE_SERVICE_CONNECTION = 2048;
    public static final int SA_ERROR_REGISTER_CHANNEL_EVENT_HANDLER = 2304;
    public static final int SA_ERROR_RETRIEVE_CHANNEL_HANDLE = 2560;
    public static final int SA_ERROR_WRITE_ON_CHANNEL = 2816;
    public static final int SA_ERROR_UNSUPPORTED_OPERATION = 65280;
    private static final String ENCODING_FORMAT = "UTF-8";
    /**
     * This lock is static, so all instances share it. Every assignment, send and clear of
     * connectionSetupCallback happens under it. Each clear follows the send, so each stored setup
     * callback is sent at most once, whichever of success, failure or teardown gets there first.
     */
    private static Object sConnectionSetupCallbackLock;
    /**
     * The key is SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId), so one
     * accessory/initiator/acceptor triple holds at most one record. The connection ID strings
     * handed to clients are this key in decimal, and every lookup parses them back with
     * Long.valueOf.
     */
    private Map<Long, ServiceConnectionRecord> mConnectionRecordMap;
    /**
     * For each profile ID under exchange, this holds the accessory IDs whose answer or failure is
     * still awaited. An empty list means every queried accessory has replied.
     */
    private Map<String, List<Long>> mCapexAccList;
    /**
     * This mask stands for every transport. getServicesRegistered returns its list unfiltered for
     * it, and SDK peer discovery asks for connected accessories with it.
     */
    private static final int TRANSPORT_ALL = 255;
    /**
     * This is in milliseconds, so a capability exchange or peer discovery reports after at most 10
     * seconds even when accessories stay silent.
     */
    private static final long CAPEX_TIMEOUT = 10000L;
    /**
     * Runs on the CapexTimeoutErrorHandler thread started in the static initializer. Every
     * instance posts its exchange timeouts here.
     */
    private static Handler sTimeoutHandler;
    /**
     * For each profile ID, this holds the pending timeout runnable. Whichever of the timeout and
     * the last reply removes it first sends the result. The other finds it gone and sends nothing.
     */
    private Map<String, Runnable> mCapexRunnable;
    /**
     * Holds the accessories that answered the latest capability exchange.
     * getListOfSupportedDevices returns a copy and clears it, so each result can be read once.
     */
    private List<SAAccessory> accessoryList;
    /**
     * Created lazily by getServiceConnectionListener and reused for every connection of this
     * instance.
     */
    private IServiceConnectionListener mListener;
    private String mPackageName;
    /**
     * Each operation sets this before returning. Some paths return false or -1 without touching
     * it, so it may still hold the code of an earlier call.
     */
    private int mLastErrorCode;
    /**
     * requestSessionCallbackAddition checks whether this binder is still alive before it delivers
     * incoming data to the client.
     */
    private DeathCallback mDeathCallback;
    private Context mContext;

    /**
     * Leaves the package name and all three maps unset. Only getConnectionRecordMap creates its
     * map on demand.
     */
    public SAFrameworkConnection() {
        accessoryList = new CopyOnWriteArrayList();
        mLastErrorCode = SA_NO_ERROR;
    }

    /**
     * The connection map is concurrent and the capex maps are synchronized, because capex and
     * session callbacks reach them from other threads.
     */
    public SAFrameworkConnection(String packageName) {
        accessoryList = new CopyOnWriteArrayList();
        mPackageName = packageName;
        mConnectionRecordMap = new ConcurrentHashMap();
        mCapexAccList = Collections.synchronizedMap(new HashMap());
        mCapexRunnable = Collections.synchronizedMap(new HashMap());
        mLastErrorCode = SA_NO_ERROR;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    /**
     * Validates the profile ID and stores the description in SACapabilityManager under
     * mPackageName. It returns the component key. On failure it returns an empty string and sets
     * 257 for bad input or 258 (256 + SA_ERROR_CAPABILITY_RECORD_ADDITION) when the store fails.
     */
    public String registerComponent(SAServiceDescription serviceDescription) {
        if(serviceDescription == null) {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            mLastErrorCode = 257;
            return "";
        } else {
            String key = "";
            // A profile ID whose first UTF-8 byte is 61 must be exactly 17 characters long, or
            // registration stops with 257. Any other first byte apart from 47, the "/" named in
            // the log, is only logged, and registration continues.
            if(serviceDescription.getProfileId().getBytes(Charset.forName("UTF-8"))[0] == 61) {
                if(serviceDescription.getProfileId().length() != 17) {
                    SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid format used for fixed-length service profile ID!");
                    SALogger.print(TAG, 1, SALogger.LogType.WARN, "Skipping service component registration ...");
                    this.mLastErrorCode = 257;
                    return "";
                }
            } else if(serviceDescription.getProfileId().getBytes(Charset.forName("UTF-8"))[0] != 47) {
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "Application service profile ID does not begin with \"/\". Ignoring ...");
                SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Continuing with service component registration");
            }

            SALogger.print(TAG, 1, SALogger.LogType.DEBUG, "Registering service component for profile ID: " + serviceDescription.getProfileId());
            SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Connectivity flags: " + Integer.toString(serviceDescription.getConnectivityFlags()));
            key = this.addLocalServiceRecord(serviceDescription, this.mPackageName);
            // A null or empty key from the capability manager counts as a failed store and is
            // normalised to an empty string. A caller therefore only has to test isEmpty.
            if(key != null && !key.isEmpty()) {
                SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Component key: " + key);
                this.mLastErrorCode = SA_NO_ERROR;
            } else {
                SALogger.print(TAG, 0, SALogger.LogType.WARN, "Adding record to database failed");
                this.mLastErrorCode = 258;
                key = "";
            }

            return key;
        }
    }

    /**
     * A null or empty key returns false with 513 (512 + 1). Otherwise the error is cleared before
     * removal, so a removal that returns false leaves mLastErrorCode at 0.
     */
    public boolean deregisterComponent(String key) {
        boolean status = false;
        if(key != null && !key.isEmpty()) {
            SALogger.print(TAG, "De-registering service component: " + key);
            this.mLastErrorCode = SA_NO_ERROR;
            status = this.removeLocalServiceRecord(key);
        } else {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            this.mLastErrorCode = 513;
        }

        return status;
    }

    public String getPackageName(String componentId) {
        // An empty ID returns an empty string without consulting the capability manager.
        if(componentId.length() == 0) {
            return "";
        } else {
            SACapabilityManager manager = SACapabilityManager.getInstance();
            return manager.getPackageName(componentId);
        }
    }

    /**
     * Null or empty input sets 769 (768 + 1). A well-formed ID with no stored record returns null
     * but leaves mLastErrorCode at 0, so callers must test the result as well as the code.
     */
    public SAServiceDescription retrieveServiceComponentDescription(String componentId) {
        if(componentId != null && !componentId.isEmpty()) {
            this.mLastErrorCode = SA_NO_ERROR;
            return this.getServiceDescription(componentId);
        } else {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            this.mLastErrorCode = 769;
            return null;
        }

    }

    /**
     * A registered service is kept when its connectivity flags share at least one bit with flags.
     * For example, flags 2 keeps a service with flags 3 and drops one with flags 1. Flags 0
     * therefore returns an empty list, and TRANSPORT_ALL (255) skips filtering entirely.
     */
    public List<SAServiceDescription> getServicesRegistered(int flags) {
        List sdList = this.retrieveServicesRegistered();
        ArrayList servicesList = new ArrayList();
        if(flags == TRANSPORT_ALL) {
            return sdList;
        } else {
            Iterator serviceIterator = sdList.iterator();
            while(serviceIterator.hasNext()) {
                SAServiceDescription sd = (SAServiceDescription)serviceIterator.next();
                if((sd.getConnectivityFlags() & flags) != 0) {
                    servicesList.add(sd);
                }
            }

            return servicesList;
        }
    }

    private List<SAServiceDescription> retrieveServicesRegistered() {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        return toServiceDescriptions(manager.retrieveServiceDescriptions(this.mPackageName));
    }

    /**
     * Checks that the accessory is initialized and resolves the initiator's local description. It
     * then builds a ServiceConnectionRecord and queues negotiation with SASessionManager. A true
     * result only means the request was queued. The outcome arrives later through
     * getServiceConnectionListener, which sends 100 or 101 on connectionSetupCallback.
     */
    public boolean createServiceConnection(long accessoryId, String initiatorId, String acceptorId, ResultReceiver connectionSetupCallback, List<String> channelIds, List<ResultReceiver> channelCallbacks, ResultReceiver connectionEventCallback) {
        if(connectionSetupCallback == null) {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            this.mLastErrorCode = 1025;
            return false;
        } else {
            // For an unknown accessory, or one not yet in ACC_STATE_INITIALIZED, the setup
            // callback receives 101 at once in addition to the false return. Both cases store 1028
            // (1024 + 4).
            SAAccessory targetAccessory = this.getAccessory(accessoryId);
            if(targetAccessory == null) {
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "No accessory found with ID: " + Long.toString(accessoryId));
                this.mLastErrorCode = 1028;
                connectionSetupCallback.send(101, null);
                return false;
            } else if(SAAccessory.SAAccessoryState.ACC_STATE_INITIALIZED != targetAccessory.getState()) {
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "Accessory (ID: " + Long.toString(accessoryId) + " ) is not yet ready to accept requests");
                this.mLastErrorCode = 1028;
                connectionSetupCallback.send(101, null);
                return false;
            } else {
                // The uid depends only on the accessory and the two IDs. A second request for the
                // same triple therefore fails with 1029 (1024 + 5) while the first record exists,
                // and no callback is sent for it.
                long connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
                if(this.mConnectionRecordMap.containsKey(connectionId)) {
                    SALogger.print(TAG, 0, SALogger.LogType.ERROR, "A pair of components cannot have multiple service connections!");
                    this.mLastErrorCode = 1029;
                    return false;
                } else {
                    SAServiceDescription description = this.retrieveServiceComponentDescription(initiatorId);
                    // When initiatorId is not a registered component, the initiator is recovered
                    // by profile. The code takes the accessory service whose trimmed component ID
                    // equals acceptorId, then this package's local service with the same profile
                    // ID (ignoring case), and uses that local component's ID. Each step that finds
                    // nothing returns false with 1033 (1024 + 9).
                    if(description == null)
                    {
                        SALogger.print(TAG, 0, SALogger.LogType.WARN, "Unable to find a registered component with ID: " + initiatorId);
                        //retrieve requiredAspId, and then find the serviceDescription list from CapabilityManager
                        SAAccessory accessory = getAccessory(accessoryId);
                        SAServiceDescription requiredService = null;
                        if (accessory != null) {
                            for (SAServiceDescription serviceDescription : accessory.getService()) {
                                if (serviceDescription.getComponentId().trim().equals(acceptorId)) {
                                    requiredService = serviceDescription;
                                    break;
                                }
                            }
                        }
                        if (requiredService == null) {
                            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Unable to recover details to make a service connection for initiator ID " + initiatorId + " & for acceptor ID:" + acceptorId);
                            this.mLastErrorCode = 1033;
                            return false;
                        }

                        String requiredAspId = requiredService.getProfileId();
                        //we use PackageName (i.e. mPackageName)
                        SACapabilityManager manager = SACapabilityManager.getInstance();
                        List<SAServiceDescription> localServiceDescDescriptions = toServiceDescriptions(manager.retrieveServiceDescriptions(this.mPackageName));
                        SAServiceDescription localServiceDescription   = null;
                        for (SAServiceDescription localService : localServiceDescDescriptions) {
                            if (localService.getProfileId().trim().equalsIgnoreCase(requiredAspId)) {
                                localServiceDescription = localService;
                                break;
                            }
                        }
                        if (localServiceDescription == null) {
                            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Unable to recover local service profile to make a service connection for initiator ID " + initiatorId + " & for acceptor ID:" + acceptorId+ " for Profile:" + requiredAspId);
                            this.mLastErrorCode = 1033;
                            return false;
                        } else {
                            SALogger.print(TAG, 0, SALogger.LogType.INFO, "Successfully recovered actual registered Id for profile:" + requiredAspId +"Received Initiator ID:" + initiatorId+" Recovered Inititator ID:"+localServiceDescription.getComponentId()+ " & for acceptor ID:" + acceptorId);
                            String receivedInitiatorId = initiatorId;
                            initiatorId = localServiceDescription.getComponentId();
                            description = this.retrieveServiceComponentDescription(initiatorId);
                            if ( description == null) {
                                SALogger.print(TAG, 0, SALogger.LogType.WARN, "Unable to recover local service profile with channel details to make a service connection for initiator ID " + receivedInitiatorId + " & for acceptor ID:" + acceptorId + " for Profile:" + requiredAspId);
                                this.mLastErrorCode = 1033;
                                return false;
                            }
                            // A recovered initiator yields a different uid, so the duplicate check
                            // is repeated under the new key.
                            if(!receivedInitiatorId.equals(initiatorId)) {
                                connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
                                if(this.mConnectionRecordMap.containsKey(connectionId)) {
                                    SALogger.print(TAG, 0, SALogger.LogType.ERROR, "A pair of components cannot have multiple service connections!");
                                    this.mLastErrorCode = 1029;
                                    return false;
                                }
                            }
                        }
                    }
                    SALogger.print(TAG, "Received a request to negotiate a service connection for (initiator, acceptor) tuple ==> (" + initiatorId + ", " + acceptorId + ")");
                    // The record copies role, profile, channel descriptions, name and UUID from
                    // the initiator's description. Its channelMap stays empty until
                    // onConnectionSuccess replaces it with the negotiated sessions.
                    ServiceConnectionRecord connectionRecord = new ServiceConnectionRecord();
                    connectionRecord.accessoryId = accessoryId;
                    connectionRecord.initiatorId = initiatorId;
                    connectionRecord.role = description.getRole();
                    connectionRecord.acceptorId = acceptorId;
                    connectionRecord.profileId = description.getProfileId();
                    connectionRecord.channelDescriptions = description.getChannelDescriptions();
                    connectionRecord.friendlyName = description.getFriendlyName();
                    connectionRecord.uuid = description.getUuid();
                    connectionRecord.channelMap = new HashMap();
                    connectionRecord.channelCallbackMap = new HashMap();
                    connectionRecord.isConnected = true;
                    // Stored under the lock that onConnectionSuccess, onConnectionFailure and
                    // tearServiceConnection hold when they send and clear it.
                    synchronized(sConnectionSetupCallbackLock) {
                        connectionRecord.connectionSetupCallback = connectionSetupCallback;
                    }

                    connectionRecord.connectionEventCallback = connectionEventCallback;
                    // Callbacks are paired with channel IDs by position: the nth callback belongs
                    // to the nth ID. Each ID string must parse as a long, and channelCallbacks
                    // must be at least as long as channelIds.
                    int index = 0;
                    Iterator channelIterator = channelIds.iterator();

                    while(channelIterator.hasNext()) {
                        String channelId = (String)channelIterator.next();
                        ResultReceiver channelCallback = channelCallbacks.get(index);
                        connectionRecord.channelCallbackMap.put(Long.valueOf(channelId), channelCallback);
                        ++index;
                    }

                    // initiatorId must parse as a long here. The record enters the map only after
                    // the request is queued. A request that cannot be queued therefore leaves no
                    // record, and a retry is not blocked by the duplicate check.
                    boolean isEnqueued = this.requestServiceConnectionCreation(connectionRecord.accessoryId, Long.valueOf(connectionRecord.initiatorId).longValue(), connectionRecord.profileId, this.getServiceConnectionListener(), connectionRecord.acceptorId, connectionRecord.channelDescriptions, connectionId);
                    if(isEnqueued) {
                        this.mConnectionRecordMap.put(connectionId, connectionRecord);
                        SALogger.print(TAG, "Added a service connection record ...");
                        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Initiator ID: " + connectionRecord.initiatorId + " ; AcceptorID: " + connectionRecord.acceptorId);
                        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Initiator role: " + connectionRecord.role);
                        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Component UUID: " + connectionRecord.uuid);
                        SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Connection status: " + Boolean.toString(connectionRecord.isConnected));
                    } else {
                        SALogger.print(TAG, 0, SALogger.LogType.WARN, "Could not enqueue the service connection request!");
                    }

                    return isEnqueued;
                }
            }
        }
    }

    /**
     * Answers a connection request from an accessory. Accepting looks up the acceptor's
     * description, takes the channel-to-session map from the session layer, stores a record,
     * attaches the channel callbacks and returns the uid as a decimal string. Rejecting looks up
     * the initiator's description, sends status 1 and returns an empty string with 1031 (1024 +
     * 7). Every other failure also returns an empty string.
     */
    public String serviceConnectionResponse(long accessoryId, String initiatorId, String acceptorId, boolean shouldAccept, List<String> channelIds, List<ResultReceiver> channelCallbacks, ResultReceiver connectionEventCallback) {
        // An unknown accessory or a null or empty acceptor ID gives 1281 (1280 + 1). A missing
        // description or empty profile ID below gives a bare 1280 with no reason added.
        if(this.getAccessory(accessoryId) != null && acceptorId != null && !acceptorId.isEmpty()) {
            SAServiceDescription serviceDescription = null;
            if (shouldAccept)
                serviceDescription = retrieveServiceComponentDescription(acceptorId);
            else {
                serviceDescription = this.retrieveServiceComponentDescription(initiatorId);
            }

            if (serviceDescription == null) {
                SALogger.print(TAG, 1, SALogger.LogType.ERROR, "Desciprtion not found");
                this.mLastErrorCode = SA_ERROR_ACCEPT_SERVICE_CONNECTION;
                return "";
            }
            String profileId = serviceDescription.getProfileId();
            if (profileId.isEmpty()) {
                SALogger.print(TAG, 1, SALogger.LogType.ERROR, "ProfileId not found");
                this.mLastErrorCode = SA_ERROR_ACCEPT_SERVICE_CONNECTION;
                return "";
            }
            SALogger.print(TAG, "Received a response for a service connection request for (initiator, acceptor) tuple ==> (" + initiatorId + ", " + acceptorId + ")");
            if(shouldAccept) {
                // Status code 0 accepts, with this instance's listener. A null or empty channel
                // map counts as failure, and no record is kept.
                Map channelMap = this.requestServiceConnectionAcceptance(accessoryId, serviceDescription.getProfileId(), initiatorId, acceptorId, this.getServiceConnectionListener(), 0);
                if(channelMap != null && !channelMap.isEmpty()) {
                    // This side receives its sessions immediately, so activateListeners runs here
                    // rather than in onConnectionSuccess. No setup callback is stored, and
                    // isConnected starts false.
                    ServiceConnectionRecord connectionRecord = new ServiceConnectionRecord();
                    connectionRecord.channelMap = new HashMap();
                    connectionRecord.channelCallbackMap = new HashMap();
                    connectionRecord.isConnected = false;
                    connectionRecord.accessoryId = accessoryId;
                    connectionRecord.initiatorId = initiatorId;
                    connectionRecord.acceptorId = acceptorId;
                    connectionRecord.profileId = serviceDescription.getProfileId();
                    connectionRecord.role = serviceDescription.getRole();
                    connectionRecord.channelMap = channelMap;
                    connectionRecord.channelDescriptions = serviceDescription.getChannelDescriptions();
                    connectionRecord.friendlyName = serviceDescription.getFriendlyName();
                    connectionRecord.uuid = serviceDescription.getUuid();
                    connectionRecord.connectionEventCallback = connectionEventCallback;
                    int index = 0;
                    Iterator i = channelIds.iterator();

                    while(i.hasNext()) {
                        String channelId = (String)i.next();
                        ResultReceiver channelCallback = channelCallbacks.get(index);
                        connectionRecord.channelCallbackMap.put(Long.valueOf(channelId), channelCallback);
                        ++index;
                    }

                    // Computed from the same triple that the initiating path uses. put replaces
                    // any record already stored under the key.
                    long connId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
                    this.mConnectionRecordMap.put(connId, connectionRecord);
                    this.activateListeners(connectionRecord);
                    SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Updated connection records with key: " + Long.toString(connId));
                    return String.valueOf(connId);

                } else {
                    SALogger.print(TAG, 0, SALogger.LogType.WARN, "I cannot find the channel map! Returning ...");
                    this.mLastErrorCode = SA_ERROR_ACCEPT_SERVICE_CONNECTION;
                    return "";
                }
            } else {
                this.mLastErrorCode = 1031;
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "I cannot accept this connection request. Better luck next time!");
                this.requestServiceConnectionAcceptance(accessoryId, serviceDescription.getProfileId(), acceptorId, initiatorId, (IServiceConnectionListener)null, 1);
                return "";
            }

        } else {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            this.mLastErrorCode = 1281;
            return "";
        }
    }

    /**
     * connectionId must parse as a long. The session-layer record from getSessionRecord is used
     * only when no local record exists. An unknown ID returns false without changing
     * mLastErrorCode.
     */
    public boolean registerConnectionEventListener(String connectionId, ResultReceiver connectionCallBack) {
        boolean status = false;
        ServiceConnectionRecord connectionRecord = this.mConnectionRecordMap.get(Long.valueOf(connectionId));
        SASessionManager.ServiceConnectionRecord record = getSessionRecord(connectionId);
        if (connectionRecord == null && record != null) {
            record.connectionEventCallback = connectionCallBack;
            status = true;
        } else if(connectionRecord == null) {
            SALogger.print(TAG, 0, SALogger.LogType.ERROR, "Invalid connection ID: " + connectionId);
        } else {
            connectionRecord.connectionEventCallback = connectionCallBack;
            status = true;
        }

        return status;
    }

    /**
     * Returns the description's channel ID when the connection has a session for it, and -1
     * otherwise. A session-layer record is consulted only when no local record exists. An unknown
     * connection returns -1 without setting an error. A known local record lacking the channel
     * sets 2560.
     */
    public long retrieveChannel(String connectionId, SAServiceChannelDescription channelDescription) {
        long channelId = -1L;
        if(channelDescription == null) {
            SALogger.print(TAG, 0, SALogger.LogType.WARN, "Invalid parameters. Returning ...");
            this.mLastErrorCode = 2561;
            return -1L;
        } else {
            ServiceConnectionRecord connectionRecord = this.mConnectionRecordMap.get(Long.valueOf(connectionId));
            SASessionManager.ServiceConnectionRecord record = getSessionRecord(connectionId);
            if (connectionRecord == null && record != null && record.channelMap.containsKey(channelDescription.getChannelId())) {
                this.mLastErrorCode = SA_NO_ERROR;
                return channelDescription.getChannelId();
            } else if (connectionRecord == null) {
                return -1L;
            } else {
                channelId = channelDescription.getChannelId();
                if (!connectionRecord.channelMap.containsKey(channelId))
                    channelId = -1L;
                this.mLastErrorCode = channelId == -1L ? SA_ERROR_RETRIEVE_CHANNEL_HANDLE : SA_NO_ERROR;
                return channelId;
            }
        }
    }

    public String getPackage() {
        return this.mPackageName == null?"":this.mPackageName;
    }

    /**
     * Looks up the channel's session in a local record and sends data as one message. Null data
     * returns false with 2817 (2816 + 1). An unknown connection or channel returns false without
     * an error code. Only local records are searched; the six-argument write serves session-layer
     * records.
     */
    public boolean write(String connectionId, long channelId, byte[] data) {
        boolean status = false;
        if(data == null) {
            SALogger.print(TAG, 2, SALogger.LogType.ERROR, "write - Invalid parameters!");
            this.mLastErrorCode = 2817;
            return status;
        } else {
            ServiceConnectionRecord connectionRecord = this.mConnectionRecordMap.get(Long.valueOf(connectionId));
            if(connectionRecord == null) {
                SALogger.print(TAG, 2, SALogger.LogType.ERROR, "write - connectionRecord is null!");
                return status;
            } else {
                SASession session = connectionRecord.channelMap.get(channelId);
                if(session == null) {
                    SALogger.print(TAG, 2, SALogger.LogType.ERROR, "write - session is null!");
                    return status;
                } else {
                    this.mLastErrorCode = SA_NO_ERROR;
                    status = this.requestMessageDispatch(connectionRecord.accessoryId, session, data);
                    return status;
                }
            }
        }
    }

    public boolean closeServiceConnection(String connectionId) {
        boolean status = false;
        boolean serviceConnectionClosed = false;
        ServiceConnectionRecord connectionRecord = this.mConnectionRecordMap.get(Long.valueOf(connectionId));
        // An ID with no local record is handed to mServiceConnectionHelper, whose error is copied
        // by withLastError. Without a helper, such an ID returns false and leaves mLastErrorCode
        // untouched.
        if (connectionRecord == null && mServiceConnectionHelper != null) {
            status = withLastError(mServiceConnectionHelper.closeServiceConnection(connectionId));
        } else if(connectionRecord != null) {
            String profileId = connectionRecord.profileId;
            String providerId = connectionRecord.acceptorId;
            String providerUid = connectionRecord.initiatorId;
            long accessoryId = connectionRecord.accessoryId;
            SALogger.print(TAG, 1, SALogger.LogType.DEBUG, "Attempting to close the service connection for connection ID: " + connectionId);
            // The session layer closes by profile, initiator uid and acceptor, so initiatorId must
            // parse as a long. This method never removes the record; only tearServiceConnection
            // does that.
            serviceConnectionClosed = this.requestServiceConnectionClosure(accessoryId, profileId, Long.parseLong(providerUid), providerId);
            if(serviceConnectionClosed) {
                this.mLastErrorCode = SA_NO_ERROR;
                status = true;
            } else {
                this.mLastErrorCode = SA_ERROR_CLOSE_SERVICE_CONNECTION;
            }
        }

        return status;
    }

    /**
     * An unknown ID yields a new empty list. For a local record, the record's own
     * channelDescriptions list is returned, so changes made by the caller reach the record.
     */
    public List<SAServiceChannelDescription> getChannelsSupported(String connectionId) {
        ServiceConnectionRecord connectionRecord = this.mConnectionRecordMap.get(Long.valueOf(connectionId));
        SASessionManager.ServiceConnectionRecord record = getSessionRecord(connectionId);
        if (connectionRecord == null && record != null) {
            return SAServiceChannelDescriptionWrapper.createFromServiceChannelDesc(record.channelDescriptions);
        }
        return (List)(connectionRecord == null?new ArrayList():connectionRecord.channelDescriptions);
    }

    /**
     * Collects the matching records first and tears them down afterwards, so the removals in
     * tearServiceConnection happen outside the map iteration. A non-null error makes each event
     * callback receive 203 instead of 300.
     */
    public void handleAccessoryDisconnect(long accessoryId, Integer error) {
        ArrayList connectionRecordList = new ArrayList();
        Iterator entryIterator = this.mConnectionRecordMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry)entryIterator.next();
            ServiceConnectionRecord connectionRecord = (ServiceConnectionRecord)mapEntry.getValue();
            if(connectionRecord.accessoryId == accessoryId) {
                connectionRecordList.add(connectionRecord);
            }
        }

        Iterator recordIterator = connectionRecordList.iterator();

        while(recordIterator.hasNext()) {
            ServiceConnectionRecord cr = (ServiceConnectionRecord)recordIterator.next();
            this.tearServiceConnection(cr, error);
        }

    }

    public List<SAServiceDescription> getServicesSupported(long accessoryId) {
        SAAccessoryManager accessoryManager = SAAccessoryManager.getInstance();
        return toServiceDescriptions(accessoryManager.getServiceRecords(accessoryId));
    }

    /**
     * Returns new wrappers on each call, converted by toAccessories from the manager's connected
     * list for the given flags.
     */
    public List<SAAccessory> getAttachedDevices(int connectivityFlags) {
        SAAccessoryManager accessoryManager = SAAccessoryManager.getInstance();
        return toAccessories(accessoryManager.getConnectedAccessories(connectivityFlags));
    }

    /**
     * Copies accessoryList and then clears it. A second call without a new capability exchange in
     * between returns an empty list.
     */
    public List<SAAccessory> getListOfSupportedDevices() {
        List accList = new ArrayList();
        Iterator accessoryIterator = this.accessoryList.iterator();

        while(accessoryIterator.hasNext()) {
            SAAccessory accessory = (SAAccessory)accessoryIterator.next();
            accList.add(accessory);
        }

        this.accessoryList.clear();
        return accList;
    }

    /**
     * Queries every connected accessory matching accessoryId (-1 means all with the service's
     * connectivity flags) for peers of the desired profile. It sends 102 with the answering count
     * under "Size" once every queried accessory has answered or failed, or when CAPEX_TIMEOUT
     * expires, whichever comes first. With no matching accessory it sends 102 with Size 0 at once.
     * The answering accessories remain in accessoryList.
     */
    public synchronized void initiateCapabilityExchange(final SAServiceDescription desiredService, final long accessoryId, final ResultReceiver capexCallBack) {
        if(capexCallBack == null) {
            SALogger.print(TAG, 1, SALogger.LogType.ERROR, "No result receiver callback present");
        } else {
            SAAccessoryManager acM = SAAccessoryManager.getInstance();
            List connectedAccessories = toAccessories(acM.getConnectedAccessories(desiredService.getConnectivityFlags()));
            final ArrayList accList = new ArrayList();
            List accIds = new CopyOnWriteArrayList();
            Iterator accessoryIterator = connectedAccessories.iterator();

            SAAccessory a;
            while(accessoryIterator.hasNext()) {
                SAAccessory candidate = (SAAccessory)accessoryIterator.next();
                if(accessoryId == -1L) {
                    accIds.add(Long.valueOf(candidate.getId()));
                    accList.add(candidate);
                } else {
                    a = candidate;
                    if(a.getId() == accessoryId) {
                        accList.add(candidate);
                        accIds.add(Long.valueOf(a.getId()));
                    }
                }
            }

            final ArrayList supportedDevices = new ArrayList();
            if(!accList.isEmpty()) {
                // Pending IDs are keyed by profile ID. Replies for a profile with no entry are
                // ignored by both handlers below.
                this.mCapexAccList.put(desiredService.getProfileId(), accIds);
                // SACapabilityManager calls this once per accessory. onCapabilityAnswerReceived
                // converts framework descriptions and forwards them to onCapexMessageReceived, and
                // onCapabilityQueryFailure forwards to onCapexMessageExchangeFailure.
                final ICapexEventListener capexListener = new ICapexEventListener() {
                    public void onCapexMessageReceived(long accessoryId, List<SAServiceDescription> services) {
                        SAAccessory acc = getAccessory(accessoryId);
                        if(acc == null) {
                            SALogger.print(TAG, 0, SALogger.LogType.WARN, "I cannot find a connected accessory with this ID (" + Long.toString(accessoryId) + "). Skipping ...");
                        } else if(!mCapexAccList.containsKey(desiredService.getProfileId())) {
                            SALogger.print(TAG, 2, SALogger.LogType.WARN, ">>> onCapexMessageReceived: unsupported service profile: " + desiredService.getProfileId());
                            return;
                        } else {
                            // A non-empty answer is used only if its first service has the desired
                            // profile (ignoring case). On a mismatch the handler returns before
                            // the pending-list update, so that accessory is still counted as
                            // pending. A null or empty answer adds nothing but does count as a
                            // reply.
                            if(services != null && !services.isEmpty()) {
                                if(!desiredService.getProfileId().equalsIgnoreCase(services.get(0).getProfileId())) {
                                    SALogger.print(TAG, 2, SALogger.LogType.WARN, "Service profiles do not match");
                                    SALogger.print(TAG, "Expected: " + desiredService.getProfileId());
                                    SALogger.print(TAG, "Received: " + services.get(0).getProfileId());
                                    return;
                                }

                                Iterator serviceIterator = services.iterator();

                                while(serviceIterator.hasNext()) {
                                    SAServiceDescription s = (SAServiceDescription)serviceIterator.next();
                                    // Each component ID must parse as an int. A service with an ID
                                    // above 65279 is logged and not attached, but the accessory
                                    // itself is still listed.
                                    if((long) Integer.parseInt(s.getComponentId()) <= 65279L) {
                                        acc.addService(s);
                                    } else {
                                        SALogger.print(TAG, 1, SALogger.LogType.WARN, "No service records found for profile ID: " + desiredService.getProfileId());
                                    }
                                }

                                // supportedDevices is shared by every reply of this exchange.
                                // Pointing accessoryList at it lets getListOfSupportedDevices see
                                // each accessory that has answered so far.
                                SAAccessory supportedAccessory = new SAAccessory(acc);
                                supportedDevices.add(supportedAccessory);
                                accessoryList = supportedDevices;
                            }

                            // Removes this accessory from the pending list and from the manager's
                            // listener table. When none remain, the timeout is cancelled, the
                            // profile entry is dropped and 102 reports the answering count. For
                            // example, two queried accessories where one answers and one fails
                            // give Size 1, whichever replies last.
                            List capexStatus = (List)mCapexAccList.get(desiredService.getProfileId());
                            capexStatus.remove(Long.valueOf(accessoryId));
                            clearCapexListenerEntry(accessoryId, this);
                            if(capexStatus.size() == 0) {
                                Runnable r = mCapexRunnable.remove(desiredService.getProfileId());
                                if(r == null) {
                                    SALogger.print(TAG, 1, SALogger.LogType.DEBUG, "Ignoring ... I already received a response for this ...");
                                    return;
                                }

                                sTimeoutHandler.removeCallbacks(r);
                                SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "Invoking the handler for profile: " + desiredService.getProfileId());
                                mCapexAccList.remove(desiredService.getProfileId());
                                Bundle bundle = new Bundle();
                                bundle.putInt("Size", supportedDevices.size());
                                capexCallBack.send(102, bundle);
                            } else {
                                SALogger.print(TAG, "I\'m expecting " + capexStatus.size() + " more responses for service discovery for profile:" + desiredService.getProfileId());
                                mCapexAccList.put(desiredService.getProfileId(), capexStatus);
                            }

                        }
                    }

                    public void onCapabilityAnswerReceived(long accessoryId, List<SAFrameworkServiceDescription> services) {
                        onCapexMessageReceived(accessoryId, toServiceDescriptions(services));
                    }

                    public void onCapabilityQueryFailure(long accessoryId, int errorCode) {
                        onCapexMessageExchangeFailure(accessoryId, errorCode);
                    }

                    public void onCapexMessageExchangeFailure(long accessoryId, int errorCode) {
                        // Error code 2 additionally broadcasts REGISTER_AFTER_INSTALL to this
                        // client's package. The broadcast also reaches stopped packages and
                        // requires the framework permission.
                        if(errorCode == 2) {
                            SALogger.print(TAG, 1, SALogger.LogType.WARN, "Capex Failed! Throwing ACTION_REGISTER_AFTER_INSTALL intent");
                            Intent intent = new Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
                            intent.setPackage(mPackageName);
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            Context context = SAPlatformUtils.getContext();
                            context.sendBroadcast(intent, "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK");
                        }

                        // A failure counts as a reply. The accessory leaves the pending list, and
                        // any entry with its ID is dropped from accessoryList. The final count and
                        // the 102 result then follow the same rule as for answers.
                        List capexStatus = (List)mCapexAccList.get(desiredService.getProfileId());
                        if(capexStatus == null) {
                            SALogger.print(TAG, 2, SALogger.LogType.WARN, ">>> onCapexMessageReceived: unsupported service profile: " + desiredService.getProfileId());
                            return;
                        } else {
                            boolean isModified = capexStatus.remove(Long.valueOf(accessoryId));
                            if(isModified) {
                                SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "Profile: " + desiredService.getProfileId() + ", exchange failed");
                                SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "Accessory: " + accessoryId + " was removed because of failure!");
                            }

                            clearCapexListenerEntry(accessoryId, this);
                            SAAccessory accessoryToDelete = null;
                            Iterator iterator = SAFrameworkConnection.this.accessoryList.iterator();

                            while(iterator.hasNext()) {
                                SAAccessory acc = (SAAccessory)iterator.next();
                                if(accessoryId == acc.getId()) {
                                    accessoryToDelete = acc;
                                    break;
                                }
                            }

                            if(accessoryToDelete != null) {
                                SAFrameworkConnection.this.accessoryList.remove(accessoryToDelete);
                            }

                            if(capexStatus.size() == 0) {
                                Runnable r = mCapexRunnable.remove(desiredService.getProfileId());
                                if(r == null) {
                                    SALogger.print(TAG, 1, SALogger.LogType.DEBUG, "Already notified!");
                                    return;
                                }

                                sTimeoutHandler.removeCallbacks(r);
                                SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "Profile: " + desiredService.getProfileId() + " to be notified");
                                Bundle bundle = new Bundle();
                                bundle.putInt("Size", supportedDevices.size());
                                capexCallBack.send(102, bundle);
                            } else {
                                SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "I\'m expecting " + capexStatus.size() + " more responses for service discovery query for profile: " + desiredService.getProfileId());
                                mCapexAccList.put(desiredService.getProfileId(), capexStatus);
                            }

                        }
                    }
                };
                // The runnable removes itself from mCapexRunnable first, so a reply arriving later
                // finds null and stays silent. It then unregisters the listener from every queried
                // accessory and reports the size of accessoryList at that moment.
                final Runnable timeoutRunnable = new Runnable() {
                    public void run() {
                        mCapexRunnable.remove(desiredService.getProfileId());
                        Iterator timedOutIterator = accList.iterator();

                        while(timedOutIterator.hasNext()) {
                            SAAccessory timedOut = (SAAccessory)timedOutIterator.next();
                            clearCapexListenerEntry(timedOut.getId(), capexListener);
                        }

                        SALogger.print(TAG, 1, SALogger.LogType.WARN, "Service discovery for profile: " + desiredService.getProfileId() + " timed out. Sending notification to the connected accessories!");
                        Bundle bundle = new Bundle();
                        bundle.putInt("Size", accessoryList.size());
                        capexCallBack.send(102, bundle);
                    }
                };
                // Registered and posted before any query goes out, so even an immediate last reply
                // finds a runnable to cancel.
                this.mCapexRunnable.put(desiredService.getProfileId(), timeoutRunnable);
                sTimeoutHandler.postDelayed(timeoutRunnable, CAPEX_TIMEOUT);
                Iterator exchangeIterator = accList.iterator();

                while(exchangeIterator.hasNext()) {
                    a = (SAAccessory)exchangeIterator.next();
                    SACapabilityManager scm = SACapabilityManager.getInstance();
                    scm.findPeerAgents(a.getId(), desiredService.getProfileId(), capexListener);
                }
            } else {
                SALogger.print(TAG, 1, SALogger.LogType.WARN, "No connected accessories, so returning");
                this.sendNotification(accList.size(), capexCallBack);
            }

        }
    }

    private void clearCapexListenerEntry(long accessoryId, ICapexEventListener listener) {
        SACapabilityManager capexManager = SACapabilityManager.getInstance();
        capexManager.clearCapexListenerEntry(accessoryId, listener);
    }

    /**
     * Removes at most the first accessory with the same ID. A null argument is only logged.
     */
    public void removeAccessoryFromCapexList(SAAccessory accessory) {
        if(accessory == null) {
            SALogger.print(TAG, 1, SALogger.LogType.WARN, "Invalid accessory instance received!");
        } else if(this.accessoryList != null) {
            Iterator accessoryIterator = this.accessoryList.iterator();

            while(accessoryIterator.hasNext()) {
                SAAccessory a = (SAAccessory)accessoryIterator.next();
                if(a.getId() == accessory.getId()) {
                    this.accessoryList.remove(a);
                    break;
                }
            }
        }

    }

    /**
     * Sends the same 102 result and "Size" bundle that the exchange handlers send.
     */
    private void sendNotification(int size, ResultReceiver conCallBack) {
        Bundle bundle = new Bundle();
        bundle.putInt("Size", size);
        conCallBack.send(102, bundle);
    }

    /**
     * Converts the framework accessory through SAAccessoryWrapper. Returns null when the manager
     * knows no accessory with this ID.
     */
    protected SAAccessory getAccessory(long accessoryId) {
        SAAccessoryManager accessoryManager = SAAccessoryManager.getInstance();
        SAFrameworkAccessory accessory = accessoryManager.getAccessoryById(accessoryId);
        return accessory == null ? null : SAAccessoryWrapper.createFromAccessory(accessory);
    }

    /**
     * Each callback finds its record by recomputing the uid from the reported accessory and IDs.
     * Those IDs must therefore equal the ones used when the record was stored.
     */
    protected IServiceConnectionListener getServiceConnectionListener() {
        if(this.mListener == null) {
            this.mListener = new IServiceConnectionListener() {
                public void onConnectionSuccess(long accessoryId, String initiatorId, String acceptorId, Map<Long, SASession> channelMap) {
                    long connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
                    ServiceConnectionRecord connectionRecord = mConnectionRecordMap.get(Long.valueOf(connectionId));
                    synchronized(SAFrameworkConnection.sConnectionSetupCallbackLock) {
                        // Only a record still holding its setup callback is completed, and only
                        // with a non-empty channel map. Its channel map is replaced by the
                        // negotiated sessions and the channel callbacks are attached. Then 100 is
                        // sent with the connection ID and initiator key, and the callback is
                        // cleared.
                        if(connectionRecord != null && connectionRecord.connectionSetupCallback != null) {
                            if(channelMap != null && !channelMap.isEmpty()) {
                                SALogger.print(SAFrameworkConnection.TAG, "Service connection negotiation for (initiator, acceptor) tuple ==> (" + initiatorId + ", " + acceptorId + ") SUCCESS with connection ID: " + Long.toString(connectionId));
                                connectionRecord.channelMap.clear();
                                connectionRecord.channelMap = channelMap;
                                Bundle bundle = new Bundle();
                                bundle.putString("android.accessory.consumer.ServiceConnectionId", String.valueOf(connectionId));
                                bundle.putString("android.accessory.device.extra.ServiceConsumerKey", initiatorId);
                                activateListeners(connectionRecord);
                                connectionRecord.connectionSetupCallback.send(100, bundle);
                                connectionRecord.connectionSetupCallback = null;
                            }

                        }
                    }
                }

                public void onConnectionFailure(long accessoryId, String initiatorId, String acceptorId) {
                    // The session layer's last error is translated: 4628 becomes 1031 (1024 + 7)
                    // and 4627 becomes 1030 (1024 + 6). Any other value leaves mLastErrorCode as
                    // it was.
                    int errorCode = SAFrameworkConnection.this.getLastSessionLayerError();
                    if(errorCode == 4628) {
                        SAFrameworkConnection.this.mLastErrorCode = 1031;
                    } else if(errorCode == 4627) {
                        SAFrameworkConnection.this.mLastErrorCode = 1030;
                    }

                    SALogger.print(SAFrameworkConnection.TAG, "Service connection negotiation for (initiator, acceptor) tuple ==> (" + initiatorId + ", " + acceptorId + ") FAILED!");
                    long connectionId = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
                    // The record is removed before 101 is sent, so the same triple can be
                    // requested again at once.
                    ServiceConnectionRecord connectionRecord = mConnectionRecordMap.remove(Long.valueOf(connectionId));
                    synchronized(SAFrameworkConnection.sConnectionSetupCallbackLock) {
                        if(connectionRecord != null && connectionRecord.connectionSetupCallback != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("android.accessory.device.extra.ServiceConsumerKey", initiatorId);
                            connectionRecord.connectionSetupCallback.send(101, bundle);
                            connectionRecord.connectionSetupCallback = null;
                        }
                    }
                }

                public void onDisconnect(long accessoryId, String connectionId) {
                    // connectionId is the decimal uid. Tearing down with a null error makes the
                    // event callback receive 300.
                    ServiceConnectionRecord record = mConnectionRecordMap.get(Long.valueOf(Long.parseLong(connectionId)));
                    if(record != null) {
                        SAFrameworkConnection.this.tearServiceConnection(record, (Integer)null);
                    }

                }

                // These overloads drop the reason and delegate to the forms above.
                public void onConnectionFailure(long accessoryId, String initiatorId, String acceptorId, int reason) {
                    onConnectionFailure(accessoryId, initiatorId, acceptorId);
                }

                public void onDisconnect(long accessoryId, String connectionId, int reason) {
                    onDisconnect(accessoryId, connectionId);
                }
            };
        }

        return this.mListener;
    }

    /**
     * Asks for every local connection to close, then closes each connection ID known to
     * mFCInstanceHelper through mServiceConnectionHelper. Records are not removed here.
     */
    public void cleanUp() {
        Iterator recordIterator = this.mConnectionRecordMap.entrySet().iterator();

        while(recordIterator.hasNext()) {
            Map.Entry record = (Map.Entry)recordIterator.next();
            this.closeServiceConnection(String.valueOf((Long)record.getKey()));
        }

        if (mFCInstanceHelper != null) {
            for (Long connectionId : mFCInstanceHelper.getConnectionIds()) {
                mServiceConnectionHelper.closeServiceConnection(String.valueOf(connectionId));
            }
        }

    }

    /**
     * The steps run in this order: clear channel callbacks, recycle the sessions under the uid,
     * clear the channel map, send 101 if setup never completed, notify the event callback (300
     * without an error, 203 with one), and drop the record last. A null record is ignored.
     */
    public void tearServiceConnection(ServiceConnectionRecord connectionRecord, Integer error) {
        if(connectionRecord != null) {
            if(connectionRecord.channelCallbackMap != null) {
                connectionRecord.channelCallbackMap.clear();
            }

            long connectionId = SAFrameworkUtils.getConnectionUid(connectionRecord.accessoryId, connectionRecord.initiatorId, connectionRecord.acceptorId);
            this.recycleSessions(connectionRecord.accessoryId, connectionId);
            if(connectionRecord.channelMap != null) {
                connectionRecord.channelMap.clear();
            }

            synchronized(sConnectionSetupCallbackLock) {
                if(connectionRecord.connectionSetupCallback != null) {
                    connectionRecord.connectionSetupCallback.send(101, null);
                    connectionRecord.connectionSetupCallback = null;
                }
            }

            if(connectionRecord.connectionEventCallback != null) {
                if(error == null) {
                    connectionRecord.connectionEventCallback.send(300, null);
                } else {
                    connectionRecord.connectionEventCallback.send(203, null);
                }
            }

            this.mConnectionRecordMap.remove(Long.valueOf(connectionId));
        }
    }

    private void recycleSessions(long accessoryId, long connectionId) {
        SASessionManager sessionManager = SASessionManager.getInstance();
        sessionManager.recycleSessions(accessoryId, connectionId);
    }

    /**
     * Converts to the framework form and stores it under mPackageName. Returns the manager's
     * component key.
     */
    protected String addLocalServiceRecord(SAServiceDescription sd, String packageName) {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        return manager.addLocalService(SAServiceDescriptionWrapper.createFrameworkServiceDesc(sd), this.mPackageName);
    }

    /**
     * Wraps the single key in a list because the manager removes components in batches.
     */
    protected boolean removeLocalServiceRecord(String key) {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        ArrayList componentIds = new ArrayList();
        componentIds.add(key);
        return manager.removeLocalServices(componentIds);
    }

    protected SAServiceDescription getServiceDescription(String key) {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        SAFrameworkServiceDescription sd = manager.getLocalServiceRecord(key);
        return sd == null ? null : SAServiceDescriptionWrapper.createFromServiceDecs(sd);
    }

    /**
     * Creates the map on first use, so this works even for an instance built by the no-argument
     * constructor.
     */
    public Map<Long, ServiceConnectionRecord> getConnectionRecordMap() {
        if(this.mConnectionRecordMap == null) {
            this.mConnectionRecordMap = new ConcurrentHashMap();
        }

        return this.mConnectionRecordMap;
    }

    /**
     * Converts the channel descriptions to framework form and queues creation under the
     * precomputed uid with the given listener.
     */
    protected boolean requestServiceConnectionCreation(long accessoryId, long initiatorUid, String profileId, IServiceConnectionListener listener, String providerId, List<SAServiceChannelDescription> channelDescriptions, long connectionUid) {
        SASessionManager sessionManager = SASessionManager.getInstance();
        return sessionManager.createServiceConnection(accessoryId, profileId, initiatorUid, providerId, connectionUid, SAServiceChannelDescriptionWrapper.createServiceChannelDesc(channelDescriptions), listener, 1);
    }

    /**
     * serviceConnectionResponse passes status 0 with its listener to accept, and 1 with no
     * listener to reject. The returned map links channel IDs to sessions.
     */
    protected Map<Long, SASession> requestServiceConnectionAcceptance(long accessoryId, String profileId, String initiatorId, String acceptorId, IServiceConnectionListener listener, int statusCode) {
        Map map = null;
        SASessionManager sessionManager = SASessionManager.getInstance();
        map = sessionManager.acceptConnection(accessoryId, profileId, initiatorId, acceptorId, listener, statusCode);
        return map;
    }

    protected boolean requestServiceConnectionClosure(long accessoryId, String profileId, long initiatorUid, String providerId) {
        boolean serviceConnectionClosed = false;
        SASessionManager sessionManager = SASessionManager.getInstance();
        serviceConnectionClosed = sessionManager.closeServiceConnection(accessoryId, profileId, initiatorUid, providerId);
        return serviceConnectionClosed;
    }

    /**
     * The listener forwards each received payload to the channel callback as 201 with the bytes
     * and their length, and each space-available event as 202 with the timeout flag. If the
     * client's death-callback binder is dead, the payload is dropped, and this instance closes its
     * connections, unregisters its death callback and removes its client entry.
     */
    protected void requestSessionCallbackAddition(SASession session, final ResultReceiver callback) {
        SASessionManager sessionManager = SASessionManager.getInstance();
        sessionManager.addSessionEventListener(session, new ISessionEventListener() {
            public void onMessageReceived(SAMessageItem item) {
                if(item != null) {
                    SAMessage message = item.getMessage();
                    byte[] data = message.getPayload().extractPayload();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("com.samsung.accessory.adapter.extra.READ_BYTES", data);
                    bundle.putInt("com.samsung.accessory.adapter.extra.READ_LENGHT", data.length);
                    if(mDeathCallback != null && !mDeathCallback.asBinder().isBinderAlive()) {
                        SALogger.print(SAFrameworkConnection.TAG, 1, SALogger.LogType.WARN, "Application is already killed.Data will not be sent!");
                        cleanUp();
                        SAFrameworkService.unregisterDeathCallback(getDeathCallback());
                        long clientConnectionKey = SAFrameworkService.getClientConnectionKey(mPackageName);
                        SAFrameworkService.removeClientele(clientConnectionKey);
                    } else if(callback != null) {
                        callback.send(201, bundle);
                    } else {
                        SALogger.print(SAFrameworkConnection.TAG, 0, SALogger.LogType.ERROR, "requestSessionCallbackAddition: callback is null!");
                    }

                }
            }

            public void onSpaceAvailable(long connectionId, boolean isTimeoutException) {
                SALogger.print(SAFrameworkConnection.TAG, 2, SALogger.LogType.VERBOSE, "onSpaceAvailable");
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.samsung.accessory.adapter.extra.SEND_TIMEOUT", isTimeoutException);
                if(callback != null) {
                    callback.send(202, bundle);
                } else {
                    SALogger.print(SAFrameworkConnection.TAG, 0, SALogger.LogType.ERROR, "onSpaceAvailable: callback is null!");
                }

            }

            public void onMessageDelivered(SAMessageItem item, int result) {
            }

            public boolean isKeepAliveRequired() {
                return false;
            }

            public void onFlushed() {
            }
        });
    }

    /**
     * Runs once channelMap holds the negotiated sessions: on success for the initiator, and right
     * after acceptance for the acceptor. Each callback is attached to the session with the same
     * channel ID. Clears mLastErrorCode first.
     */
    private void activateListeners(ServiceConnectionRecord connectionRecord) {
        this.mLastErrorCode = SA_NO_ERROR;
        Iterator callbackIterator = connectionRecord.channelCallbackMap.entrySet().iterator();

        while(callbackIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)callbackIterator.next();
            Long channelId = (Long)entry.getKey();
            SALogger.print(TAG, 0, SALogger.LogType.DEBUG, "Registering channel event handles for the connection ID: " + Long.toString(channelId.longValue()));
            SASession session = connectionRecord.channelMap.get(channelId);
            this.requestSessionCallbackAddition(session, connectionRecord.channelCallbackMap.get(channelId));
        }

    }

    /**
     * Wraps data as the payload of one message addressed to the session's ID. Returns the session
     * manager's dispatch result.
     */
    protected boolean requestMessageDispatch(long accessoryId, SASession session, byte[] data) {
        SAMessage message = new SAMessage(session.getId());
        message.setPayload(data);
        SASessionManager sessionManager = SASessionManager.getInstance();
        return sessionManager.dispatchMessage(accessoryId, session, message);
    }

    /**
     * Keeps the first context given; later calls do not replace it. Always returns true.
     */
    protected boolean init(Context context) {
        boolean invocationStatus = true;
        if(this.mContext == null) {
            this.mContext = context;
        }

        return invocationStatus;
    }

    /**
     * Also hands the callback to mFCInstanceHelper, so helper-based connections see the same
     * client.
     */
    public void setDeathCallback(DeathCallback deathCallback) {
        this.mDeathCallback = deathCallback;
        if (mFCInstanceHelper != null) {
            mFCInstanceHelper.setDeathCallback(deathCallback);
        }
    }

    public DeathCallback getDeathCallback() {
        return this.mDeathCallback;
    }

    protected int getLastSessionLayerError() {
        SASessionManager sessionManager = SASessionManager.getInstance();
        return sessionManager.getLastError();
    }

    static {
        // Runs once per class load, so every instance shares one timeout thread. If the looper is
        // unavailable, sTimeoutHandler stays null.
        HandlerThread thread = new HandlerThread("CapexTimeoutErrorHandler");
        thread.start();
        Looper looper = thread.getLooper();
        if(looper != null) {
            sTimeoutHandler = new Handler(looper);
        }

        sConnectionSetupCallbackLock = new Object();
        TAG = SAFrameworkConnection.class.getSimpleName();
    }

    /**
     * Mutable state of one connection, shared between the request path and the listener callbacks.
     * channelMap grows from empty to the negotiated sessions. connectionSetupCallback is non-null
     * only until the outcome has been sent.
     */
    public static final class ServiceConnectionRecord {
        public long accessoryId;
        public String initiatorId;
        public String acceptorId;
        public int role;
        public String uuid;
        public String friendlyName;
        public String profileId;
        public ResultReceiver connectionSetupCallback;
        public ResultReceiver connectionEventCallback;
        public List<SAServiceChannelDescription> channelDescriptions;
        /**
         * Maps a channel ID to its session. Filled by onConnectionSuccess or by acceptance, and
         * cleared by tearServiceConnection.
         */
        public Map<Long, SASession> channelMap;
        /**
         * Maps a channel ID to the client callback that receives the channel's data and space
         * events. Filled by position from the channelIds and channelCallbacks lists.
         */
        public Map<Long, ResultReceiver> channelCallbackMap;
        public boolean isConnected;

        public ServiceConnectionRecord() {
        }
    }

    // The newer callers (SAServiceNative, SAServiceNativeV2, SASdkWrapper, SAAccessoryManager) reach the
    // client's state, its service connections and its agents through the helpers below.
    private SAFCInstanceHelper mFCInstanceHelper;
    /**
     * Shares mFCInstanceHelper. Set only by the five-argument constructor; every helper-based
     * method relies on it.
     */
    private SAFCServiceConnectionHelper mServiceConnectionHelper;
    private ResultReceiver mClientCallback;
    private ISAServiceConnectionIndicationCallback mIndicationCallback;
    /**
     * Kept alongside each registration in SAMexManager, so cleanupAgent and unregisterMexCallback
     * remove both together.
     */
    private final Map<String, ISAMexCallback> mMexCallbacks = new ConcurrentHashMap<String, ISAMexCallback>();

    /**
     * Builds the map-based state through this(packageName) first, then creates the helpers that
     * share one SAFCInstanceHelper. Only instances built here can serve helper-based connections,
     * agents and the SDK write path.
     */
    public SAFrameworkConnection(String packageName, int pid, int sdkVersionCode, ResultReceiver clientCallback,
            ISAServiceConnectionIndicationCallback indicationCallback) {
        this(packageName);
        mFCInstanceHelper = new SAFCInstanceHelper(packageName, pid);
        mFCInstanceHelper.setSdkVersionCode(sdkVersionCode);
        mServiceConnectionHelper = new SAFCServiceConnectionHelper(mFCInstanceHelper);
        mClientCallback = clientCallback;
        mIndicationCallback = indicationCallback;
        init(SAPlatformUtils.getContext());
    }

    /**
     * The helpers keep their own last error; it becomes this connection's last error.
     */
    private <T> T withLastError(T result) {
        // Copies the helper's error after each helper call, whether the call succeeded or not.
        // Requires mFCInstanceHelper to be set.
        mLastErrorCode = mFCInstanceHelper.getLastErrorCode();
        return result;
    }

    /**
     * Returns the session-layer record only when a helper exists and mServiceConnectionHelper
     * knows the ID. Otherwise returns null. connectionId must parse as a long.
     */
    private SASessionManager.ServiceConnectionRecord getSessionRecord(String connectionId) {
        return (mFCInstanceHelper == null || !containsConnection(Long.parseLong(connectionId))) ? null
                : SASessionManager.getInstance().getConnectionRecord(Long.parseLong(connectionId));
    }

    /**
     * A null list yields an empty list rather than null.
     */
    private static List<SAServiceDescription> toServiceDescriptions(List<SAFrameworkServiceDescription> services) {
        List<SAServiceDescription> list = new ArrayList<SAServiceDescription>();
        if (services != null) {
            for (SAFrameworkServiceDescription sd : services) {
                list.add(SAServiceDescriptionWrapper.createFromServiceDecs(sd));
            }
        }
        return list;
    }

    /**
     * Needs a non-null list, unlike toServiceDescriptions.
     */
    private static List<SAAccessory> toAccessories(List<SAFrameworkAccessory> accessories) {
        List<SAAccessory> list = new ArrayList<SAAccessory>();
        for (SAFrameworkAccessory accessory : accessories) {
            list.add(SAAccessoryWrapper.createFromAccessory(accessory));
        }
        return list;
    }

    public String getClientVal() {
        return mFCInstanceHelper.getClientVal();
    }

    public ResultReceiver getClientCallback() {
        return mClientCallback;
    }

    public int getSdkVersionCode() {
        return mFCInstanceHelper.getSdkVersionCode();
    }

    /**
     * True when either the DeathCallback or the helper's IDeathCallback is set.
     */
    public boolean hasDeathCallback() {
        return mDeathCallback != null || mFCInstanceHelper.getIDeathCallback() != null;
    }

    public void setIDeathCallback(IDeathCallback deathCallback) {
        mFCInstanceHelper.setIDeathCallback(deathCallback);
    }

    /**
     * Returns the stored description, which is the second element of the registrar's pair, or
     * null. A null argument puts 257 into the helper, so withLastError copies it here.
     */
    public SAFrameworkServiceDescription registerComponent(SAFrameworkServiceDescription serviceDescription) {
        if (serviceDescription == null) {
            SALog.w(TAG, "registerComponent: invalid parameters");
            mFCInstanceHelper.setLastErrorCode(257);
            return withLastError(null);
        }
        return withLastError(SAComponentRegistrar.registerComponent(serviceDescription, mFCInstanceHelper).second);
    }

    /**
     * Registers the agents of an SDK client's service description XML. An agent stored unchanged
     * stays; a changed one is stored anew.
     */
    public void registerComponents(byte[] serviceXml) {
        // Parses the XML for this package and SDK version, and stamps each agent with the package.
        // The first value from isRecordUpdated decides what happens: 0 skips the agent, 1
        // deregisters the stored component before registering the new one, and anything else
        // registers directly. Any exception stops the loop and sets 257, and agents handled before
        // it stay registered.
        try {
            for (SAFrameworkServiceDescription sd : SAServiceDescriptionParser.parseServiceDescriptions(getPackage(), getSdkVersionCode(), serviceXml)) {
                sd.setAppPackage(getPackage());
                Pair<Integer, SAFrameworkServiceDescription> stored = SAComponentRegistrar.isRecordUpdated(sd);
                if (stored.first == 0) {
                    continue;
                }
                if (stored.first == 1) {
                    SAComponentRegistrar.deregisterComponent(stored.second.getComponentId(), mFCInstanceHelper);
                }
                SAComponentRegistrar.registerComponent(sd, mFCInstanceHelper);
            }
        } catch (Exception e) {
            SALog.e(TAG, "registerComponents: invalid service description of " + getPackage() + ": " + e);
            mFCInstanceHelper.setLastErrorCode(257);
        }
        // Copies the helper's error even after a clean run, so the result reflects the registrar's
        // last call.
        withLastError(null);
    }

    public SAFrameworkServiceDescription fetchServiceDescription(String agentClassName) {
        return withLastError(SAComponentRegistrar.fetchServiceDescription(agentClassName, mFCInstanceHelper));
    }

    public String getAgentId(String packageName, String agentClassName) {
        return withLastError(SAComponentRegistrar.getAgentId(packageName, agentClassName, mFCInstanceHelper));
    }

    /**
     * errorcode 777 is returned when the agent ID is unknown. Otherwise the bundle holds the
     * package and the implementation class.
     */
    public Bundle getAgentDetails(String agentId) {
        Bundle details = new Bundle();
        SAFrameworkServiceDescription sd = SAComponentRegistrar.getFrameworkServiceDescription(agentId);
        if (sd == null) {
            details.putInt("errorcode", 777);
        } else {
            details.putString("packageName", sd.getAppPackage());
            details.putString("agentImplclass", sd.getAgentImplClass());
        }
        return details;
    }

    /**
     * Drops the agent's pending setup callback and both MEX registrations.
     */
    public void cleanupAgent(String agentId) {
        mServiceConnectionHelper.removeSetupCallback(agentId);
        mMexCallbacks.remove(agentId);
        SAMexManager.getInstance().unregisterCallback(agentId);
    }

    public void registerMexCallback(String agentId, ISAMexCallback callback) {
        mMexCallbacks.put(agentId, callback);
        SAMexManager.getInstance().registerCallback(agentId, callback);
    }

    public void unregisterMexCallback(String agentId) {
        mMexCallbacks.remove(agentId);
        SAMexManager.getInstance().unregisterCallback(agentId);
    }

    public ISAMexCallback getMexCallback(String agentId) {
        return mMexCallbacks.get(agentId);
    }

    /**
     * Message exchange (MEX) messages go to SAMexManager; channelId carries the SDK priority.
     */
    public int sendMessage(String agentId, long transactionId, String peerId, byte[] data, int fragmentSize,
            int channelId, boolean isData, int dataChannelType, int fragmentIndex) {
        return SAMexManager.getInstance().sendMessage(agentId, peerId, data, channelId);
    }

    public void sendMessageDeliveryStatus(long id, int status, int error) {
        // Lite message exchange acknowledges a message in its transport on receipt: no frame carries this.
        SALog.d(TAG, "sendMessageDeliveryStatus: " + id + " status " + status + " error " + error);
    }

    /**
     * v1 capability exchange: the accessories that answer for the profile are listed by
     * getListOfSupportedDevices once 102 is sent.
     */
    public void initiateCapabilityDiscovery(long accessoryId, String profileId, int role, int connectivityFlags,
            ResultReceiver capexCallBack) {
        // The exchange reads only the profile ID and connectivity flags from this description, so
        // every other field is left empty.
        SAServiceDescription desiredService = new SAServiceDescription("", "", new ArrayList<SAServiceChannelDescription>(),
                role, connectivityFlags, profileId, "", "");
        initiateCapabilityExchange(desiredService, accessoryId, capexCallBack);
    }

    /**
     * SDK peer discovery: the attached accessories (accessoryId 0: all) are asked for the agents of
     * the local agent's profile; the peers found go to the callback as "peerAgents".
     */
    public int initiateCapabilityDiscovery(long accessoryId, String agentId, final ISAPeerAgentCallback callback) {
        // Returns 1034 when no local agent matches agentId.
        final SAFrameworkServiceDescription local = SAComponentRegistrar.retrieveFrameworkServiceComponentDescription(agentId, mFCInstanceHelper);
        if (local == null) {
            return withLastError(1034);
        }
        // Collects the accessories still expected to answer. accessoryId 0 takes every connected
        // accessory on any transport.
        final List<Long> pending = new ArrayList<Long>();
        for (SAFrameworkAccessory accessory : SAAccessoryManager.getInstance().getConnectedAccessories(TRANSPORT_ALL)) {
            if (accessoryId == 0 || accessory.getId() == accessoryId) {
                pending.add(accessory.getId());
            }
        }
        final ArrayList<SAPeerAgent> peers = new ArrayList<SAPeerAgent>();
        // The error for an empty result depends on the query: 4 when no accessory matched, and 9
        // when accessories were queried but none returned the profile.
        final int notFound = pending.isEmpty() ? SA_ERROR_ACCESSORY_NOT_FOUND : SA_ERROR_SERVICE_COMPONENT_NOT_FOUND;
        // notifier can be reached from both the timeout and the last answer. The AtomicBoolean
        // lets only the first caller report.
        final AtomicBoolean notified = new AtomicBoolean(false);
        final Runnable notifier = new Runnable() {
            public void run() {
                if (notified.getAndSet(true)) {
                    return;
                }
                Bundle result = new Bundle();
                result.putParcelableArrayList("peerAgents", peers);
                result.putInt("errorcode", peers.isEmpty() ? notFound : 0);
                try {
                    callback.onPeerAgentsFound(result);
                } catch (RemoteException e) {
                    SALog.w(TAG, "onPeerAgentsFound failed: " + e.getMessage());
                }
            }
        };
        // With no accessory to ask, the report is sent at once on the caller's thread, and 0 is
        // still returned.
        if (pending.isEmpty()) {
            notifier.run();
            return 0;
        }
        final ICapexEventListener listener = new ICapexEventListener() {
            public void onCapabilityAnswerReceived(long id, List<SAFrameworkServiceDescription> services) {
                SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(id);
                if (accessory != null && services != null) {
                    // Only services with the local agent's profile (ignoring case) become peers.
                    // Additions are synchronized because answers can arrive on different threads.
                    for (SAFrameworkServiceDescription service : services) {
                        if (local.getProfileId().equalsIgnoreCase(service.getProfileId())) {
                            synchronized (peers) {
                                peers.add(SASdkWrapper.createPeerAgent(accessory, service));
                            }
                        }
                    }
                }
                answered(id);
            }

            public void onCapabilityQueryFailure(long id, int errorCode) {
                answered(id);
            }

            private void answered(long id) {
                boolean last;
                synchronized (pending) {
                    // Only the call that removes the last ID triggers the report. A repeated or
                    // unknown ID removes nothing, so it cannot report early.
                    last = pending.remove(Long.valueOf(id)) && pending.isEmpty();
                }
                if (last) {
                    sTimeoutHandler.removeCallbacks(notifier);
                    notifier.run();
                }
            }
        };
        // Posted before the queries so an immediate answer can cancel it. The loop iterates a copy
        // because answers shrink pending while queries are still being sent.
        sTimeoutHandler.postDelayed(notifier, CAPEX_TIMEOUT);
        for (Long id : new ArrayList<Long>(pending)) {
            SACapabilityManager.getInstance().findPeerAgents(id, local.getProfileId(), listener);
        }
        return 0;
    }

    public List<SAAccessoryV2> getListOfSupportedDevicesV2() {
        return getListOfSupportedDevicesV2(null);
    }

    /**
     * As getListOfSupportedDevices, in the V2 form; a filter keeps the accessories whose name or
     * address contains it.
     */
    public List<SAAccessoryV2> getListOfSupportedDevicesV2(String filterCriteria) {
        // Consumes accessoryList just as getListOfSupportedDevices does. Accessories the manager
        // no longer knows are dropped, and the filter is a case-sensitive substring match on the
        // friendly name or address.
        List<SAAccessoryV2> list = new ArrayList<SAAccessoryV2>();
        for (SAAccessory accessory : getListOfSupportedDevices()) {
            SAFrameworkAccessory frameworkAccessory = SAAccessoryManager.getInstance().getAccessoryById(accessory.getId());
            if (frameworkAccessory != null && (filterCriteria == null || String.valueOf(frameworkAccessory.getFriendlyName()).contains(filterCriteria)
                    || String.valueOf(frameworkAccessory.getAddress()).contains(filterCriteria))) {
                list.add(SAAccessoryWrapper.createFromAccessoryV2(frameworkAccessory));
            }
        }
        return list;
    }

    /**
     * Helper-based variants: results and errors come from mServiceConnectionHelper through
     * withLastError.
     */
    public Bundle createServiceConnection(long accessoryId, String initiatorId, String acceptorId, Object connectionSetupCallback,
            List<String> channelIds, List<?> channelCallbacks, Object connectionEventCallback) {
        return withLastError(mServiceConnectionHelper.createServiceConnection(accessoryId, initiatorId, acceptorId,
                connectionSetupCallback, channelIds, channelCallbacks, connectionEventCallback));
    }

    public Bundle serviceConnectionResponse(long accessoryId, String initiatorId, String acceptorId, boolean accept,
            List<String> channelIds, List<?> channelCallbacks, Object connectionEventCallback, long transactionId) {
        return withLastError(mServiceConnectionHelper.serviceConnectionResponse(accessoryId, initiatorId, acceptorId, accept,
                channelIds, channelCallbacks, connectionEventCallback, transactionId));
    }

    public Bundle sendAppAuthenticateRequest(String initiatorId, String peerAgentId, String profileId, long accessoryId,
            ResultReceiver callback) {
        return withLastError(mServiceConnectionHelper.sendAppAuthenticateRequest(initiatorId, peerAgentId, profileId, accessoryId, callback));
    }

    /**
     * Requires the helper, so it is available only on instances built by the five-argument
     * constructor.
     */
    public boolean containsConnection(long connectionId) {
        return mServiceConnectionHelper.containsConnection(connectionId);
    }

    public void tearServiceConnection(SASessionManager.ServiceConnectionRecord record, int reason) {
        mServiceConnectionHelper.tearServiceConnection(record, reason);
    }

    /**
     * Converts to the wrapper form and reuses the ID-based removal. Null passes through to the log
     * message.
     */
    public void removeAccessoryFromCapexList(SAFrameworkAccessory accessory) {
        removeAccessoryFromCapexList(accessory == null ? null : SAAccessoryWrapper.createFromAccessory(accessory));
    }

    /**
     * Hands an accessory's connection request to the SDK client's indication callback; false when
     * it has none.
     */
    public boolean notifyServiceConnectionIndication(Bundle request) {
        // A RemoteException from the client is logged and reported as false, just like a missing
        // callback.
        if (mIndicationCallback == null) {
            return false;
        }
        try {
            mIndicationCallback.onServiceConnectionRequested(request);
            return true;
        } catch (RemoteException e) {
            SALog.w(TAG, "onServiceConnectionRequested failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes a frame of the client (SDK header byte at offset, then the payload) on a channel:
     * status 0 sent, -1 no space now (requestMessageDispatch again on space available), 1 failed.
     * Header bit 0x04 asks for encryption, 0x10 marks a compressed payload.
     */
    public SAWriteStatus write(String connectionId, long channelId, byte[] data, int offset, int length, int compressionMode) {
        // Requires a session-layer record, a known accessory and a session for channelId.
        // Otherwise it returns status 1 with 2817. data[offset] is the header byte, and the
        // payload is the following length - 1 bytes.
        SASessionManager.ServiceConnectionRecord record = getSessionRecord(connectionId);
        SAFrameworkAccessory accessory = record == null ? null : SAAccessoryManager.getInstance().getAccessoryById(record.accessoryId);
        if (data == null || accessory == null || record.channelMap.get(channelId) == null) {
            mLastErrorCode = SA_ERROR_WRITE_ON_CHANNEL + SA_ERROR_INVALID_PARAMS;
            return new SAWriteStatus(1, length);
        }
        // Compression is tried unless mode is 2, and only for compression-enabled accessories with
        // a non-empty payload. For example, a 101-byte frame whose 100-byte payload compresses to
        // 60 bytes is rewritten in place as 61 bytes with bit 0x10 set. In mode 1, a 120-byte
        // result is kept whenever the array has 120 bytes after the header.
        if (compressionMode != 2 && accessory.isCompressionEnabled() && length > 1) {
            byte[] out = SACodec.compressData(data, offset + 1, length - 1);
            // Compressed only where it saves bytes (always for mode 1) and fits the client's frame.
            if (out.length < length - 1 || compressionMode == 1 && out.length <= data.length - offset - 1) {
                System.arraycopy(out, 0, data, offset + 1, out.length);
                data[offset] |= 0x10;
                length = out.length + 1;
            }
        }
        // The frame is encrypted only when the header asks for it and the accessory's version does
        // not skip security. Encryption rewrites the frame in place and returns its new length. A
        // length of 1 or less means failure and is reported as status 1.
        if ((data[offset] & 0x04) != 0 && !SAFrameworkUtils.shouldSkipSecurity(accessory.getVersion())) {
            length = mFCInstanceHelper.encryptMessage(record, data, offset, length);
            if (length <= 1) {
                return new SAWriteStatus(1, length);
            }
        }
        mLastErrorCode = SA_NO_ERROR;
        // The usage counter is incremented before dispatch, so attempts that return -1 are counted
        // too.
        SAFrameworkService.incrementServiceUsageCount(record.profileId, "TX");
        return new SAWriteStatus(requestMessageDispatch(connectionId, channelId, data, offset, length), length);
    }

    /**
     * Builds a data packet of length bytes from data starting at offset, addressed to the
     * channel's session. An unknown connection or channel returns 1 without touching
     * mLastErrorCode.
     */
    public int requestMessageDispatch(String connectionId, long channelId, byte[] data, int offset, int length) {
        SASessionManager.ServiceConnectionRecord record = getSessionRecord(connectionId);
        SASession session = record == null ? null : record.channelMap.get(channelId);
        if (session == null) {
            return 1;
        }
        SAMessage message = SAMessage.createToSendDataPacket(record.accessoryId, session.getId(), length);
        message.setPayloadDataRange(data, offset, 0, length);
        return SASessionManager.getInstance().dispatchMessage(record.accessoryId, session, message) ? 0 : -1;
    }
}
