/*
 * Runs the service connection lifecycle for one framework client: creating outgoing connections,
 * answering incoming requests, closing them by flushing their sessions, tearing them down, and
 * delivering received channel data to the app. Connection records live in the session manager,
 * keyed by a uid built from the accessory id, initiator id and acceptor id, and each uid is also
 * kept in the instance helper's connection id list. Results arrive on one shared listener, which
 * binds a session listener per channel; those listeners decrypt, decompress and forward data. To
 * close a connection, every session is flushed and the close is sent after the last flush. Below
 * SDK 7 the callbacks are ResultReceivers; from SDK 7 they are the SDK listener interfaces.
 */
package com.samsung.accessory.platform;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.ArrayMap;
import android.util.Pair;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.session.IAppAuthenticateListener;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.session.SASessionManager.ServiceConnectionRecord;
import com.samsung.accessory.utils.SACodec;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.buffer.SaBufferException;
import com.samsung.accessory.utils.logging.GSIMLog;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessory.SASdkWrapper;
import com.samsung.android.sdk.accessory.SAServiceConnection;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the framework connector calls related to service connections.
 */
public class SAFCServiceConnectionHelper {

    /**
     * Log tag, assigned the simple class name in the static block below.
     */
    private static final String TAG;

    static {
        TAG = SAFCServiceConnectionHelper.class.getSimpleName();
    }

    /**
     * Monitor for the instance helper's flushing-session map. Closing, tear-down, flush completion
     * and the per-session listeners all read or change that map, possibly from different threads.
     */
    private final Object mConnectionObj;
    /**
     * Monitor for reading and clearing each record's connectionSetupCallback, so setup success,
     * failure, tear-down and callback removal each see a consistent value and send it at most once
     * before clearing it.
     */
    private final Object mConnectionSetupCallbackLock;
    /**
     * Per-client helper that holds the last error code, SDK version, connection id list, flushing
     * map and cached listener that this class reads and updates.
     */
    private SAFCInstanceHelper mFCInstanceHelper;

    /**
     * Both lock objects are created here and never replaced, so every synchronized block in an
     * instance uses the same monitors.
     */
    SAFCServiceConnectionHelper(SAFCInstanceHelper helper) {
        mConnectionObj = new Object();
        mConnectionSetupCallbackLock = new Object();
        mFCInstanceHelper = helper;
    }

    /**
     * Requests a service connection from a local initiator to an acceptor service on the remote
     * accessory. The request is handed to the session layer, which runs the negotiation and
     * handles the connection time-out.
     *
     * @param accessoryId               the accessory id
     * @param initiatorId               the initiator id
     * @param acceptorId                the acceptor id
     * @param scSetupCallback           service connection callback
     * @param outgoingChannelServiceIds the outgoing channel service ids
     * @param channelCallbacks          the channel callbacks
     * @param event                     ServiceConnection event handler
     * @return  bundle object with response
     */
    Bundle createServiceConnection(
            long accessoryId,
            String initiatorId,
            String acceptorId,
            Object scSetupCallback,
            List<String> outgoingChannelServiceIds,
            List<?> channelCallbacks,
            Object event) {

        // Checks run in this order: the accessory exists and is not in state 1 or 2, the acceptor
        // is advertised, the initiator is registered or can be recovered, a setup callback is
        // given, the accessory is in state 10, and no record exists for the pair. Each failure
        // stores its error code and returns a bundle with status false.
        SAFrameworkAccessory reqAccessory = getAccessory(accessoryId);

        if (reqAccessory == null
            || reqAccessory.getState() == 2
            || reqAccessory.getState() == 1) {

            SALog.w(
                TAG,
                "Unable to recover Accessory to make a service connection for initiator ID "
                + initiatorId
                + " & for acceptor ID:"
                + acceptorId
                + " package name: "
                + mFCInstanceHelper.getPackageName());

            int errorCode = 1028;

            mFCInstanceHelper.setLastErrorCode(errorCode);

            return prepareSdkResponseBundle(false , errorCode);
        }

        SAFrameworkServiceDescription requiredService = null;

        // The first advertised service whose trimmed component id equals acceptorId is used. Only
        // the remote id is trimmed, so an acceptorId with surrounding spaces never matches and
        // yields 1033.
        for (SAFrameworkServiceDescription emittedService : reqAccessory.getService()) {
            if (emittedService.getComponentId().trim().equals(acceptorId)) {
                requiredService = emittedService;
                break;
            }
        }

        if (requiredService == null) {

            SALog.w(
                TAG,
                "Unable to recover details to make a service connection for initiator ID "
                + initiatorId
                + " & for acceptor ID:"
                + acceptorId
                + " package name: "
                + mFCInstanceHelper.getPackageName());

            int errorCode = 1033;

            mFCInstanceHelper.setLastErrorCode(errorCode);

            return prepareSdkResponseBundle(false , errorCode);

        }

        // The timeout comes from the remote acceptor's description and is passed unchanged to the
        // session layer.
        int connTimeOut = requiredService.getConnTimeOut();

        // This uid keys the record in the session manager and in the client's id list, and it also
        // serves as the callback id of the request.
        long connectionUid = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);

        String realInitiatorId = initiatorId;

        SAFrameworkServiceDescription tempFcInitiatorService =
            SAComponentRegistrar.getFrameworkServiceDescription(initiatorId);

        // An unregistered initiator id is replaced by a registered service of this package that
        // has the same profile as the acceptor. On success, realInitiatorId is that service's id
        // and all later steps use it.
        if (tempFcInitiatorService == null) {
            SALog.w(
                TAG, "Unable to find a registered component with ID: " + initiatorId + "Trying to find the correct registered ID");
            Pair<Integer, SAFrameworkServiceDescription> recoveredApp =
                recoverLocalService(requiredService.getProfileId(), initiatorId, acceptorId);
            tempFcInitiatorService = recoveredApp.second;

            if (tempFcInitiatorService == null) {
                // recoverLocalService has already stored the error code, so only the response
                // bundle is built here.
                return prepareSdkResponseBundle(false, recoveredApp.first);
            }

            realInitiatorId = tempFcInitiatorService.getComponentId();
        }

        final SAFrameworkServiceDescription fcInitiatorService = tempFcInitiatorService;


        if (scSetupCallback == null) {
            SALog.w(TAG, "Invalid parameters. connectionSetupCallback is null ...");
            int errorCode = 1025;
            mFCInstanceHelper.setLastErrorCode(errorCode);
            return prepareSdkResponseBundle(false , errorCode);
        }

        fcInitiatorService.getPrivilegeLevel();

        // The accessory state is read again at this point, and any state other than 10 gets the
        // same code as a missing accessory.
        if (reqAccessory.getState() != 10) {

            SALog.w(
                TAG,
                "No accessory found with accessory ID: "
                + Long.toString(accessoryId));

            int errorCode = 1028;

            mFCInstanceHelper.setLastErrorCode(errorCode);
            return prepareSdkResponseBundle(false , errorCode);
        }


        int errorCode;


        // A record for the pair, whether connected or still pending, rejects the request.
        // setServiceConnectionError chooses the code from the record's connected flag.
        ServiceConnectionRecord conn = getConnectionRecord(connectionUid);
        if (conn != null) {
            errorCode = setServiceConnectionError(conn);
            return prepareSdkResponseBundle(false , errorCode);
        }


        // After a recovery, the uid is rebuilt from the real initiator id and checked again. From
        // here on connectionUid is the key that is stored and passed as callback id.
        if (!initiatorId.equals(realInitiatorId)) {
            connectionUid = SAFrameworkUtils.getConnectionUid(accessoryId, realInitiatorId, acceptorId);
            conn = getConnectionRecord(connectionUid);
            if (conn != null) {
                errorCode = setServiceConnectionError(conn);
                return prepareSdkResponseBundle(false , errorCode);

            }
        }


        SALog.v(TAG, "Local app initiates SC (" + realInitiatorId + ", " + acceptorId + ")");

        ServiceConnectionRecord scRecord = new ServiceConnectionRecord();
        scRecord.accessoryId = accessoryId;
        scRecord.initiatorId = realInitiatorId;
        scRecord.acceptorId = acceptorId;

        // The record carries the profile and channels of the local initiator service
        scRecord.profileId = fcInitiatorService.getProfileId();

        // The channel descriptions start as the initiator's; for accepted connections
        // serviceConnectionResponse replaces them with the acceptor's.
        scRecord.channelDescriptions = fcInitiatorService.getChannelDescriptions();

        // android.util.ArrayMap only exists from API 19, so older platforms fall back to HashMap
        // for both maps.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            scRecord.channelMap = new HashMap<Long, SASession>();
            scRecord.channelCallbackMap = new HashMap<Long, Object>();
        } else {
            scRecord.channelMap = new ArrayMap<Long, SASession>();
            scRecord.channelCallbackMap = new ArrayMap<Long, Object>();
        }
        scRecord.isConnected = false;
        scRecord.isInitiator = true;

        // The callback is written under its lock because listener threads read and clear this
        // field under the same lock.
        synchronized (mConnectionSetupCallbackLock) {
            scRecord.connectionSetupCallback = scSetupCallback;
        }
        scRecord.connectionEventCallback = event;

        // Each outgoing channel id is parsed as a long and paired with the callback at the same
        // index. channelCallbacks needs at least as many entries as there are ids, and a
        // non-numeric id throws NumberFormatException. Example: ids ["101","102"] with callbacks
        // [a, b] give {101→a, 102→b}.
        int index = 0;
        for (String channelId : outgoingChannelServiceIds) {
            Object channelObserver = channelCallbacks.get(index);
            scRecord.channelCallbackMap.put(Long.valueOf(channelId), channelObserver);
            ++index;
        }

        // The return value only says whether the session layer enqueued the request. The
        // negotiation result arrives later on the shared listener, through onConnectionSuccess or
        // onConnectionFailure.
        errorCode =
            requestServiceConnectionCreation(scRecord, getServiceConnectionListener(), connectionUid, connTimeOut);


        // Add to connection map on successful enqueue of the request
        if (errorCode == 0) {
            // The record is stored only when the request is enqueued, so a failed enqueue leaves
            // no record for the duplicate check to find on the next attempt.
            putConnectionRecord(connectionUid, scRecord);
            SALog.v(
                TAG,
                "Added SC record ("
                + scRecord.initiatorId
                + ", "
                + scRecord.acceptorId
                + ")");

            return prepareSdkResponseBundle(true, 0);
        }

        SALog.w(TAG, "Could not enqueue the service connection request!");

        // Up to SDK 6 the failure goes through onFailure, which maps the code and notifies a
        // stored record's setup callback if one exists. Later SDKs get only the mapped code.
        if (mFCInstanceHelper.getSdkVersionCode() <= 6) {
            errorCode = onFailure(accessoryId, realInitiatorId, acceptorId, errorCode);
        } else {
            errorCode = updateConnectionError(errorCode);
        }

        return prepareSdkResponseBundle(false ,errorCode);
    }

    /**
     * Finds the first service of this package whose trimmed profile id equals asp, ignoring case,
     * then fetches that service's full description by its component id. If either lookup fails it
     * returns (1033, null). On success it broadcasts the package's registration intent and returns
     * (0, description). The error code is stored in every case.
     */
    private Pair<Integer, SAFrameworkServiceDescription> recoverLocalService(
        String asp,
        String initiatorId,
        String acceptorId) {

        int errorCode;

        List<SAFrameworkServiceDescription> localServiceDescDescriptions =
            SAComponentRegistrar.retrieveServiceDescriptions(mFCInstanceHelper.getPackageName());

        SAFrameworkServiceDescription localService = null;

        for (SAFrameworkServiceDescription tempService : localServiceDescDescriptions) {

            // asp is the acceptor's profile id and is compared as given; only the local profile id
            // is trimmed.
            String remoteSap = asp;

            String localSap = tempService.getProfileId().trim();

            if (localSap.equalsIgnoreCase(remoteSap)) {
                localService = tempService;
                break;
            }
        }

        if (localService == null) {

            SALog.e(
                TAG,
                "Unable to recover local service profile to make a service connection for initiator ID "
                + initiatorId
                + " & for acceptor ID:"
                + acceptorId
                + " for Profile:"
                + asp);

            errorCode = 1033;

            mFCInstanceHelper.setLastErrorCode(errorCode);

            return Pair.create(errorCode, null);
        }

        SALog.i(
            TAG,
            "Successfully recovered actual registered Id for profile:"
            + asp
            + "Received Initiator ID:"
            + initiatorId
            + " Recovered Inititator ID:"
            + localService.getComponentId()
            + " & for acceptor ID:"
            + acceptorId);

        // The first match only supplies the component id. The description used for the connection
        // comes from this second lookup, which also carries the channel details.
        SAFrameworkServiceDescription tempFCInitiatorService =
            SAComponentRegistrar.getFrameworkServiceDescription(localService.getComponentId());

        if (tempFCInitiatorService == null) {

            SALog.e(
                TAG,
                "Unable to recover local service profile with channel details for initiator ID "
                + initiatorId
                + " & for acceptor ID:"
                + acceptorId
                + " for Profile:"
                + asp);

            errorCode = 1033;

            mFCInstanceHelper.setLastErrorCode(errorCode);

            return Pair.create(errorCode, null);
        }

        Intent registrationIntent =
            SAPlatformUtils.getRegistrationIntent(mFCInstanceHelper.getPackageName());

        SAPlatformUtils.getContext().sendBroadcast(registrationIntent);

        errorCode = 0;

        mFCInstanceHelper.setLastErrorCode(errorCode);


        return Pair.create(errorCode, tempFCInitiatorService);
    }

    /**
     * Chooses the rejection code for a pair that already has a record: 1029 when it is connected
     * and 1040 while it is pending. The code is stored as the last error and returned.
     */
    private int setServiceConnectionError(ServiceConnectionRecord conn) {
        int errorCode;
        if (conn.isConnected) {
            SALog.w(TAG, "A pair of components cannot have multiple open service connections!");
            errorCode = 1029;
        } else {
            SALog.w(
                TAG,
                "Another service connection with the pair ("
                + conn.initiatorId
                + ", "
                + conn.acceptorId
                + ") is pending negotiation.\nRejecting this service connection request");
            errorCode = 1040;
        }

        mFCInstanceHelper.setLastErrorCode(errorCode);
        return errorCode;
    }

    /**
     * Handles the local app's answer (accept or reject) to a service connection request.
     *
     * @param accessoryId               the accessory id
     * @param initiatorId               the initiator id
     * @param acceptorId                the acceptor id
     * @param response                  the response
     * @param outgoingChannelServiceIds the outgoing channel service ids
     * @param channelCallbacks          the channel callbacks
     * @param event                     ServiceConnection event handler
     * @param transactionID             the transaction id
     * @return bundle with the connection id and the error code
     */
    Bundle serviceConnectionResponse(
            long accessoryId,
            String initiatorId,
            String acceptorId,
            boolean response,
            List<String> outgoingChannelServiceIds,
            List<?> channelCallbacks,
            Object event,
            long transactionID) {

        // connectionId stays empty unless acceptance succeeds, and it is returned together with
        // the error in the second bundle form.
        String connectionId = "";
        int error = 0;

        SAFrameworkAccessory reqAccessory = getAccessory(accessoryId);

        // A missing accessory, an accessory in state 1 or 2, or a null or empty acceptor id gives
        // 1281. An acceptor id that is not registered gives 1280 below.
        if (reqAccessory == null
            || reqAccessory.getState() == 2
            || reqAccessory.getState() == 1
            || acceptorId == null
            || acceptorId.isEmpty()) {

            SALog.e(TAG, "Invalid parameters. in serviceConnectionResponse() ...");

            error = 1281;

            mFCInstanceHelper.setLastErrorCode(error);

            return prepareSdkResponseBundle(connectionId , error);

        }

        SAFrameworkServiceDescription acceptorService =
            SAComponentRegistrar.getFrameworkServiceDescription(acceptorId);

        if (acceptorService == null) {
            error = 1280;
            mFCInstanceHelper.setLastErrorCode(error);

            return prepareSdkResponseBundle(connectionId , error);
        }

        SALog.v(TAG, "Local app responded to SC req (" + initiatorId + ", " + acceptorId + ")");

        // The accept path needs the record created for the incoming request. If that record is
        // missing, the request has already timed out and been removed, and 1286 is returned.
        if (response) {
            long connectionUid = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
            ServiceConnectionRecord scRecord = getConnectionRecord(connectionUid);

            if (scRecord == null) {
                SALog.w(TAG, "Received a response for a service connection request after time-out! Returning ...");
                error = 1286;
                mFCInstanceHelper.setLastErrorCode(error);
                return prepareSdkResponseBundle(connectionId , error);
            }

            if (scRecord.isConnected) {
                error = 1029;
                mFCInstanceHelper.setLastErrorCode(error);
                SALog.w(TAG, "Connection Already Exists !! returning ..");
                return prepareSdkResponseBundle(connectionId , error);
            }
            // From SDK 7 the response must carry the record's transaction id. A mismatch means the
            // record belongs to a newer request for the same pair that arrived after the earlier
            // one timed out.
            if(mFCInstanceHelper.getSdkVersionCode() >= 7) {
                if (scRecord.transactionId != transactionID) {
                    error = 1030;
                    mFCInstanceHelper.setLastErrorCode(error);
                    SALog.w(TAG, "Connection has already timed out & new connection has arrived !! returning ..");
                    return prepareSdkResponseBundle(connectionId , error);
                }
            }

            // The record is marked connected before the session layer is called, so a second
            // accept for the same pair returns 1029.
            scRecord.isConnected = true; // Make sure next time we don't get into this loop
            // The acceptor's channel descriptions replace whatever the record held.
            scRecord.channelDescriptions = acceptorService.getChannelDescriptions();
            scRecord.connectionEventCallback = event;

            // Pairs ids and callbacks as in createServiceConnection: index by index, with the ids
            // parsed as longs. The entries are added to the record's existing callback map.
            int index = 0;
            for (String channelId : outgoingChannelServiceIds) {
                Object channelObserver = channelCallbacks.get(index);
                scRecord.channelCallbackMap.put(Long.valueOf(channelId), channelObserver);
                ++index;
            }

            // The record is already held by the session manager, so only the uid is added to this
            // client's id list.
            mFCInstanceHelper.addConnectionId(connectionUid);

            // acceptConnection with response 0 and the shared listener returns the map from
            // channel id to session. An empty map returns 1286 without registering any session
            // listeners.
            Map<Long, SASession> sessions =
                requestServiceConnectionAcceptance(
                    accessoryId,
                    acceptorService.getProfileId(),
                    initiatorId,
                    acceptorId,
                    getServiceConnectionListener(),
                    0);

            if (sessions.isEmpty()) {
                SALog.w(TAG, "channelMap is empty!");

                error = 1286;
                mFCInstanceHelper.setLastErrorCode(error);
                return prepareSdkResponseBundle(connectionId , error);

            }

            // The session map must be in place before activateListeners runs, because that method
            // looks up each callback's session in it.
            scRecord.channelMap = sessions;

            activateListeners(scRecord);

            SALog.v(TAG, "Updated connectionId:" + Long.toString(connectionUid));
            connectionId = String.valueOf(connectionUid);

        } else {
            // The reject path always returns 1031 with an empty connectionId, whether or not a
            // record was found.
            error = 1031;

            mFCInstanceHelper.setLastErrorCode(error);

            SALog.w(TAG, "I cannot accept this connection request. Better luck next time!");
            // Need to remove the connection record
            long connectionUid = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);
            ServiceConnectionRecord scr = getConnectionRecord(connectionUid);
            if (scr == null) {
                SALog.w(TAG, "connection request has already timed out ignoring rejection");
            }  else {
                // From SDK 7, a mismatched transaction id returns early and keeps the record of
                // the newer request. Otherwise the record is removed, even when none was found,
                // and the session layer is sent response 1 with no listener.
                if (mFCInstanceHelper.getSdkVersionCode() >= 7) {
                    if (scr.transactionId != transactionID) {
                        SALog.w(TAG, "Connection record found. But transaction Id does not match. Ignoring this reject request");
                        return prepareSdkResponseBundle(connectionId , error);
                    }
                    SALog.d(TAG, "Connection record found. Rejecting service connection");
                }
            }

            removeConnectionRecord(connectionUid);

            reqAccessory = getAccessory(accessoryId);

            requestServiceConnectionAcceptance(
                accessoryId,
                acceptorService.getProfileId(),
                initiatorId,
                acceptorId,
                null,
                1);
        }

        return prepareSdkResponseBundle(connectionId ,error);

    }

    /**
     * Clears the setup callback of each pending outgoing record whose initiator matches. A later
     * negotiation success then closes the connection instead of reporting it. The loop ends at the
     * first id that has no record, so ids after it are not checked.
     */
    void removeSetupCallback(String initiatorId) {
        List<Long> ids = mFCInstanceHelper.getConnectionIds();

        for (Long id : ids) {
            ServiceConnectionRecord scRecord = getConnectionRecord(id.longValue());
            if (scRecord == null) {
                SALog.w(TAG, "Null connection record for connection: " + id);
                break;
            }

            if (scRecord.isInitiator) {
                if (scRecord.initiatorId.equals(initiatorId)) {
                    if (!scRecord.isConnected) {
                        synchronized (mConnectionSetupCallbackLock) {
                            scRecord.connectionSetupCallback = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * The uid arrives as a decimal string; Long.valueOf throws NumberFormatException for other
     * text. A connected record is flushed and closed, and since flushAndCloseServiceConnection
     * returns true on every path, the result is true with last error 0. A pending record only
     * loses its setup callback and the result is false.
     */
    boolean closeServiceConnection(String connectionUid) {
        boolean result = false;

        ServiceConnectionRecord scRecord = getConnectionRecord(Long.valueOf(connectionUid));
        if (scRecord == null) {
            SALog.w(TAG, "closeServiceConnection failed.. record is null!!");
        } else {
            if (scRecord.isConnected) {
                SALog.d(TAG, "Attempt to close SC connectionId:" + connectionUid);
                result = flushAndCloseServiceConnection(scRecord);
                mFCInstanceHelper.setLastErrorCode(result ?
                        0 : 2048);

            } else {
                synchronized (mConnectionSetupCallbackLock) {
                    scRecord.connectionSetupCallback = null;
                }
                SALog.w(TAG, "closeServiceConnection failed.. connection already closed or still pending negotiation!!");
            }
        }
        return result;
    }

    /**
     * Final cleanup for a dropped connection. It clears the channel callbacks, recycles the
     * sessions, sends one notification, and removes the flush entry and the record. It does
     * nothing when scr is null or when its uid is not in this client's id list.
     */
    void tearServiceConnection(ServiceConnectionRecord scr, int reason) {
        boolean isServiceConnSetupCbNotified = false;

        if (scr == null) {
            return;
        }

        long connectionUid = SAFrameworkUtils.getConnectionUid(scr.accessoryId, scr.initiatorId, scr.acceptorId);

        if (!containsConnection(connectionUid)) {
            SALog.w(TAG, "tearServiceConnection.. connection record not found for connection id : " + connectionUid);
            return;
        }

        SALog.i(TAG, "Drop SC conn:" + Long.toString(connectionUid));

        // The map is cleared under its own monitor, the same one activateListeners holds while
        // binding, so binding and clearing cannot interleave.
        if (scr.channelCallbackMap!= null) {
            synchronized (scr.channelCallbackMap) {
                scr.channelCallbackMap.clear();
            }
        }

        recycleSessions(scr.accessoryId, connectionUid);

        // The peer state is set by onFailure() when the negotiation failed
        int errorCode;
        // Maps the stored peer state to the error sent to the setup callback. A peer state of -1
        // sends 1029 and stores last error 5, -2 sends and stores 1030, and any other value sends
        // 1028 and stores 3328.
        if (scr.peerState == -1) {
            mFCInstanceHelper.setLastErrorCode(5);
            errorCode = 1029;
        } else if (scr.peerState == -2) {
            errorCode = 1030;
            mFCInstanceHelper.setLastErrorCode(errorCode);
        } else {
            mFCInstanceHelper.setLastErrorCode(3328);
            errorCode = 1028;
        }

        // A setup callback that is still set means the connection was never reported. It receives
        // event 101 with the error and is cleared, and the event callback is then skipped.
        synchronized (mConnectionSetupCallbackLock) {
            if (scr.connectionSetupCallback != null) {
                isServiceConnSetupCbNotified = true;
                Bundle bundle = new Bundle();
                bundle.putInt("com.samsung.accessory.adapter.extra.ERROR", errorCode);
                int osVersion = SAPlatformUtils.getsBuildVersion();
                String frameworkVersion = SAPlatformUtils.getsSapVersionName();
                GSIMLog.insertLog(
                    "OSCR",
                    errorCode + " # " + osVersion + " # " + frameworkVersion + " # " + scr.profileId);

                sendConnectionEvent(scr.connectionSetupCallback , 101, bundle);
                scr.connectionSetupCallback = null;
            }
        }
        Bundle bundle = new Bundle();
        // Otherwise the event callback gets an event chosen by reason. Reason 0 sends 300, reasons
        // 2 and 3 send 203, and reason 1 sends event 203 with ErrorKey 204 plus a log entry. Any
        // other reason sends nothing, though the last error is still 3328.
        if (!isServiceConnSetupCbNotified && scr.connectionEventCallback != null) {
            mFCInstanceHelper.setLastErrorCode(3328);
            switch (reason) {
                case 0:
                    bundle.putInt("ErrorKey", 300);
                    sendConnectionEvent(scr.connectionEventCallback , 300, bundle);
                    break;
                case 2:
                case 3:
                    bundle.putInt("ErrorKey", 203);
                    sendConnectionEvent(scr.connectionEventCallback , 203, bundle);
                    break;
                case 1:
                    bundle.putInt("ErrorKey", 204);
                    int osVersion = SAPlatformUtils.getsBuildVersion();
                    String frameworkVersion = SAPlatformUtils.getsSapVersionName();
                    GSIMLog.insertLog(
                        "OSCL",
                        "CONNECTION_LOST_RETRANSMISSION_FAILED # " + osVersion + " # " + frameworkVersion + " # " + scr.profileId);
                    sendConnectionEvent(scr.connectionEventCallback , 203, bundle);
                    break;
                default:
                    // Do nothing
                    break;
            }
        }

        // Drop any pending flush for this connection
        synchronized (mConnectionObj) {
            // Removing the entry lets a later connection with the same uid be closed, because
            // flushAndCloseServiceConnection returns early while an entry exists.
            if (mFCInstanceHelper.getFlushingSessionIds().containsKey(connectionUid)) {
                mFCInstanceHelper.removeFlushingSessionIds(connectionUid);
            }
        }
        // The record is removed last. A repeated tear-down for the same uid then fails
        // containsConnection and returns at once.
        removeConnectionRecord(connectionUid);
    }

    /**
     * Checks this client's id list, not the session manager's records. A uid stored by another
     * client is not found here.
     */
    boolean containsConnection(long connectionUid) {

        return mFCInstanceHelper.getConnectionIds().contains(connectionUid);
    }

    /**
     * Checks the receiver, then the accessory found by transportId, then the accessory type, and
     * sends the request through the session manager. The listener forwards the peer agent bytes
     * and certificate type to the receiver with result code 6. The returned status only says
     * whether the request was sent, not whether authentication succeeded.
     */
    Bundle sendAppAuthenticateRequest(
            String initiatorId,
            String sourceAgent,
            String profileId,
            long transportId,
            ResultReceiver resultReceiver) {
        int errorCode = 0;
        mFCInstanceHelper.setLastErrorCode(errorCode);

        final ResultReceiver authenticateCallBack = resultReceiver;

        if (authenticateCallBack == null) {
            SALog.w(TAG, "Result receiver is null for app authentication!!");
            errorCode = 1537;
            mFCInstanceHelper.setLastErrorCode(errorCode);

            return prepareSdkResponseBundle(false , errorCode);
        }

        SAFrameworkAccessory accessory = getAccessory(transportId);
        if (accessory == null
            || accessory.getState() == 2
            || accessory.getState() == 1) {

            SALog.w(TAG, "Accessory not found!");
            errorCode = 1545;
            mFCInstanceHelper.setLastErrorCode(errorCode);
            return prepareSdkResponseBundle(false , errorCode);
        }

        // An accessory of type 0 is refused with 1546 before any message is sent.
        if (accessory.getType() == 0) {
            SALog.w(TAG, "Remote accessory contains an older framework. Authentication is therefore not supported!");
            errorCode = 1546;
            mFCInstanceHelper.setLastErrorCode(errorCode);
            return prepareSdkResponseBundle(false , errorCode);
        }

        IAppAuthenticateListener authenticateListener =
            new IAppAuthenticateListener() {
                @Override
                public void onPeerAgentResponseReceived(int certType, byte[] peerAgent) {
                    Bundle reply = new Bundle();
                    reply.putByteArray("PEER_AGENT_KEY", peerAgent);
                    reply.putInt("CERT_TYPE", certType);
                    authenticateCallBack.send(6, reply);
                }
            };

        if (sendAppAuthenticateRequestMessage(
            initiatorId,
            sourceAgent,
            profileId,
            transportId,
            authenticateListener)) {
            return prepareSdkResponseBundle(true, 0);
        }

        errorCode = 1545;
        mFCInstanceHelper.setLastErrorCode(errorCode);
        return prepareSdkResponseBundle(false, errorCode);
    }

    /**
     * Binds one session listener to a record and one channel id. Every callback looks up
     * rec.channelCallbackMap when it is invoked, so after tear-down clears the map,
     * sendChannelEvent gets null, logs, and sends nothing.
     */
    private void requestSessionCallbackAddition(
            SASession session,
            final ServiceConnectionRecord rec,
            final long channelId) {
        SASessionManager.getInstance()
            .addSessionEventListener(
                session,
                new ISessionEventListener() {

                    @Override
                    public void onMessageReceived(SAMessageItem item) {

                        if (item == null) {
                            SALog.e(TAG, "item is null");
                            return;
                        }

                        // This does not require lock. It can be skipped if not containing..
                        long connectionUid =
                            SAFrameworkUtils.getConnectionUid(
                                rec.accessoryId, rec.initiatorId, rec.acceptorId);

                        // Once a flush entry exists for this connection, incoming messages are
                        // dropped instead of reaching the app while the close is in progress.
                        synchronized (mConnectionObj) {
                            // This will stop any more read events to be passed to app.
                            if (mFCInstanceHelper.getFlushingSessionIds().containsKey(connectionUid)) {
                                SALog.w(
                                    TAG,
                                    "Skipping message. CloseServiceConn already requested: Session: "
                                    + item.getSessionId());
                                return;
                            }
                        }

                        sendDataToApp(item);
                    }

                    // Processes one message in this order: peek the header, decrypt if flagged,
                    // copy to a separate buffer for SDK below 5, decompress if flagged, blank the
                    // bytes outside the payload, and send event 201 to the channel callback. The
                    // finally block decides which buffers to recycle.
                    private void sendDataToApp(SAMessageItem item) {
                        byte[] srcData;
                        int srcOffset;
                        int srcLength;
                        boolean isEncrypted = false;
                        SABuffer dataBuffer = null;
                        SABuffer foundation = null;
                        SABuffer decrypted = null;
                        boolean isDecompressed = false;
                        SABuffer decompressedBuffer = null;

                        try {
                            dataBuffer = item.getMessage().getPayload();
                            srcData = dataBuffer.getBuffer();
                            srcOffset = dataBuffer.getOffset();
                            srcLength = dataBuffer.getPayloadLength();


                            // The header is read without consuming it. It selects decryption and
                            // decompression and is forwarded to the app from SDK 7.
                            byte header = SASdkWrapper.peekSdkHeader(dataBuffer);

                            SAFrameworkAccessory peerAccessory = SAAccessoryManager.getInstance().getAccessoryById(item.getAccessoryId());

                            if (peerAccessory == null) {
                                SALog.e(TAG, "Accessory not found" + peerAccessory);
                                return;
                            }

                            // Header bit 0x04 marks an encrypted payload
                            if (((header & 4) != 0)
                                && !SAFrameworkUtils.shouldSkipSecurity(peerAccessory.getVersion())) {
                                isEncrypted = true;
                            }

                            // From SDK 5, decryption works in place and returns the new length; a
                            // result of 1 or less is a failure. In-process clients recycle the
                            // buffer here, because finally only recycles it for older SDKs or
                            // out-of-process clients.
                            if (mFCInstanceHelper.getSdkVersionCode() >= 5) {
                                if (isEncrypted) {
                                    srcLength = decryptMessage(rec, srcData, srcOffset, srcLength);
                                    if (srcLength <= 1) {
                                        SALog.e(TAG, "Message Decryption Failed!(new sdk)");
                                        if (mFCInstanceHelper.isClientInSameProcess()) {
                                            dataBuffer.recycle();
                                        }
                                        return;
                                    }
                                }
                            } else {
                                // Older SDKs get a separate buffer: an exact-size copy of the
                                // decrypted bytes, or the extracted payload buffer when the
                                // message is not encrypted. srcData, srcOffset and srcLength are
                                // then switched to that buffer.
                                if (isEncrypted) {
                                    srcLength = decryptMessage(rec, srcData, srcOffset, srcLength);
                                    if (srcLength <= 1) {
                                        SALog.w(TAG, "Message Decryption Failed!(old sdk)");
                                        return;
                                    }

                                    // Update payload details for extraction
                                    decrypted = SABufferPool.obtainExact(srcLength);
                                    try {
                                        decrypted.extractFrom(srcData, srcOffset, srcLength);
                                    } catch (SaBufferException e) {
                                        SALog.e(TAG, "SaBufferException: " + e.getLocalizedMessage());
                                        return;
                                    }

                                    srcData = decrypted.getBuffer();
                                    srcOffset = decrypted.getOffset();
                                    srcLength = decrypted.getLength();
                                } else {
                                    foundation = dataBuffer.extractPayloadBuffer();
                                    srcData = foundation.getBuffer();
                                    srcOffset = foundation.getOffset();
                                    srcLength = foundation.getLength();
                                }
                            }

                            // Header bit 0x10 marks a compressed payload; the header byte is kept in front
                            if (peerAccessory.isCompressionEnabled()&&(header & 0x10) != 0) {

                                // The header byte is skipped during decompression and then written
                                // in front of the output. Example: srcOffset 8 and srcLength 50
                                // decompress 49 bytes starting at index 9. If the output payload
                                // is 200 bytes, the header goes to index 8 of the new buffer and
                                // srcLength becomes 201. A null result drops the message.
                                decompressedBuffer = decompressData(srcData, srcOffset + 1, srcLength - 1);
                                if (decompressedBuffer == null) {
                                    SALog.e(TAG, "Decompression Failed: Corrupt packet");
                                    return;
                                }
                                isDecompressed = true;

                                srcData = decompressedBuffer.getBuffer();
                                srcData[srcOffset] = header;
                                srcLength = decompressedBuffer.getPayloadLength() + 1;
                            }

                            long connectionUid =
                                SAFrameworkUtils.getConnectionUid(
                                    rec.accessoryId, rec.initiatorId, rec.acceptorId);

                            String profileId = null;
                            // This lookup only feeds the RX usage count and the log line. Delivery
                            // uses the record captured when the listener was registered.
                            ServiceConnectionRecord connectionRecord = getConnectionRecord(connectionUid);
                            if (connectionRecord != null) {
                                profileId = connectionRecord.profileId;
                                SAFrameworkService.incrementServiceUsageCount(profileId, "RX");
                            }

                            SALog.v(
                                TAG,
                                "onMessageReceived("
                                + mFCInstanceHelper.getSdkVersionCode()
                                + ") offset:"
                                + srcOffset
                                + " length:"
                                + srcLength
                                + ", ["
                                + " "
                                + profileId
                                + " ]"
                                + " used RX "
                                + SAFrameworkService.getUsageCountById(profileId, "RX")
                                + " times");



                            // Overwrites every byte outside [srcOffset, srcOffset + srcLength)
                            // with 0xFF, because the whole array is put into the bundle.
                            clearSapHeaders(srcData, srcOffset, srcLength);

                            Bundle data = new Bundle();
                            // The whole array goes to the app with an offset and length. The
                            // length key is spelled "READ_LENGHT" and has to match what the
                            // receiving side reads.
                            data.putByteArray("com.samsung.accessory.adapter.extra.READ_BYTES", srcData);
                            data.putInt("com.samsung.accessory.adapter.extra.READ_OFFSET", srcOffset);
                            data.putInt("com.samsung.accessory.adapter.extra.READ_LENGHT", srcLength);
                            if (mFCInstanceHelper.getSdkVersionCode() >= 7) {
                                data.putByte("com.samsung.accessory.adapter.extra.READ_HEADER", header);
                            }

                            // If the client has a death callback whose binder is no longer alive,
                            // the data is not sent and this client's framework connection is
                            // cleaned up.
                            if ((mFCInstanceHelper.getDeathCallback() != null)
                                && (!mFCInstanceHelper.getDeathCallback().asBinder().isBinderAlive())) {
                                SALog.w(
                                    TAG, "Application is already killed!!! Data will not be sent!");
                                SAFrameworkService.cleanUpFrameworkConnection(mFCInstanceHelper.getClientVal());
                            } else {

                                sendChannelEvent(
                                    rec.channelCallbackMap.get(channelId), 201, data);
                            }
                        } finally {
                            // Recycling rules: dataBuffer when the SDK is below 5 or the client is
                            // in another process; foundation when out of process or encrypted;
                            // decrypted when out of process or decompressed; the decompressed
                            // buffer only when out of process.
                            if (mFCInstanceHelper.getSdkVersionCode() < 5
                                || !mFCInstanceHelper.isClientInSameProcess()) {
                                dataBuffer.recycle();
                            }
                            if ((!mFCInstanceHelper.isClientInSameProcess() || isEncrypted) && foundation != null) {
                                foundation.recycle();
                            }
                            if ((!mFCInstanceHelper.isClientInSameProcess() || isDecompressed) && decrypted != null) {
                                decrypted.recycle();
                            }
                            if (!mFCInstanceHelper.isClientInSameProcess() && isDecompressed) {
                                decompressedBuffer.recycle();
                            }
                        }
                    }

                    // Uses the same flush check as onMessageReceived, then sends event 202 with
                    // the send-timeout flag to the channel callback.
                    @Override
                    public void onSpaceAvailable(final long sessionId, boolean sendTimeout) {
                        // This does not require lock. It can be skipped if not containing.
                        long connectionUid =
                            SAFrameworkUtils.getConnectionUid(
                                rec.accessoryId, rec.initiatorId, rec.acceptorId);

                        synchronized (mConnectionObj) {
                            if (mFCInstanceHelper.getFlushingSessionIds().containsKey(connectionUid)) {
                                SALog.w(
                                    TAG,
                                    "Skip onSpaceAvailable. CloseServiceConn already requested: Session: "
                                    + session.getId());
                                return;
                            }
                        }

                        SALog.i(TAG, "ISessionEventListener-onSpaceAvailable()");
                        Bundle b = new Bundle();
                        b.putBoolean("com.samsung.accessory.adapter.extra.SEND_TIMEOUT", sendTimeout);
                        sendChannelEvent(
                            rec.channelCallbackMap.get(channelId), 202, b);
                    }

                    // Each flushed session is reported to processSessionFlushed, which sends the
                    // close once every session of the connection has flushed.
                    @Override
                    public void onFlushed() {
                        processSessionFlushed(session.getId());
                    }

                    // Session keep-alive is requested only for clients below SDK 8.
                    @Override
                    public boolean isKeepAliveRequired() {
                        return mFCInstanceHelper.getSdkVersionCode() < 8;
                    }

                    @Override
                    public void onMessageDelivered(SAMessageItem item, int result) {
                    }
                });
    }

    /**
     * Starts a close. It returns at once if a flush is already in progress. With no sessions it
     * sends the close immediately. Otherwise it stores the session ids under the uid and flushes
     * each one, and processSessionFlushed sends the close after the last. It returns true on every
     * path, including when channelMap is null.
     */
    private boolean flushAndCloseServiceConnection(ServiceConnectionRecord scr) {
        String initiatorId = scr.initiatorId;
        String acceptorId = scr.acceptorId;
        long accessoryId = scr.accessoryId;

        final long connectionUid = SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);

        Map<Long, SASession> channelMap = scr.channelMap;

        if (channelMap != null) {
            // Check that there's already a flush request in progress
            synchronized (mConnectionObj) {
                if (mFCInstanceHelper.getFlushingSessionIds().containsKey(connectionUid)) {
                    SALog.w(TAG, "Closure request already in progress!!");
                    return true;
                }
            }

            List<Long> sessionList = new ArrayList<>();

            for (Map.Entry<Long, SASession> entry : channelMap.entrySet()) {
                sessionList.add(entry.getValue().getId());
            }

            if (sessionList.isEmpty()) {
                sendCloseServiceConnection(connectionUid);
            } else {
                synchronized (mConnectionObj) {
                    mFCInstanceHelper.putFlushingSessionIds(connectionUid, sessionList);
                }

                // The loop runs over a copy, so if processSessionFlushed shrinks the stored list
                // on another thread during the loop, the iteration is not disturbed.
                List<Long> sessionListClone = new ArrayList<>(sessionList);

                for (Long sessionId : sessionListClone) {
                    flushSession(accessoryId, sessionId.longValue());
                }
            }
        }
        return true;
    }

    /**
     * Below SDK 7 the callback is cast to ResultReceiver, and from SDK 7 to
     * IServiceConnectionEventListener. An object of another type throws ClassCastException, and
     * null is logged and skipped.
     */
    private void sendConnectionEvent(Object callback , int event, Bundle data) {

        if (callback == null) {
            SALog.w(TAG, "Connection Event callback is null!");
            return;
        }

        if (mFCInstanceHelper.getSdkVersionCode() < 7) {
            ((ResultReceiver) callback).send(event, data);}
        else {
            ((SAServiceConnection.IServiceConnectionEventListener) callback).onConnectionEvent(event, data);
        }
    }

    /**
     * The record is looked up again because it may have been removed between the start of the
     * flush and the last flush callback; in that case no close is sent.
     */
    private void sendCloseServiceConnection(long connectionUid) {
        ServiceConnectionRecord scRecord = getConnectionRecord(connectionUid);
        if (scRecord != null) {
            SALog.v(TAG, "All sessions flushed conn:" + connectionUid + " " + scRecord.profileId);
            requestServiceConnectionClosure(scRecord);
        } else {
            SALog.w(TAG, "Can't find the service record to send close!");
        }
    }

    private void recycleSessions(long accessoryId, long connectionUid) {
        SASessionManager.getInstance().recycleSessions(accessoryId, connectionUid);
    }

    /**
     * Finds the connection whose pending list contains the session, removes that id, and sends the
     * close when the list becomes empty. Example: pending [11, 12]; flushing 11 stores [12] again,
     * then flushing 12 empties the list, sends the close and drops the entry. An unknown session
     * id is logged and ignored.
     */
    private void processSessionFlushed(long sessionId) {
        long connectionUid = -1;

        synchronized (mConnectionObj) {
            for (Map.Entry<Long, List<Long>> entry : mFCInstanceHelper.getFlushingSessionIds().entrySet()) {
                if (entry.getValue().contains(sessionId)) {
                    connectionUid = entry.getKey().longValue();
                    break;
                }
            }
        }

        if (connectionUid == -1) {
            SALog.w(TAG, "onFlush() : connection is INVALID!!! for session id = " + sessionId);
            return;
        }

        List<Long> sessions;

        synchronized (mConnectionObj) {
            sessions = mFCInstanceHelper.getFlushingSessionIds().get(connectionUid);
        }

        if (sessions == null) {
            SALog.e(TAG, "No session map found for connection id" + connectionUid);
            return;
        }

        // Long.valueOf makes this remove the element equal to the id; List.remove with a plain
        // long would not compile as an index call, and with an int it would remove by position.
        sessions.remove(Long.valueOf(sessionId));
        if (sessions.isEmpty()) {
            sendCloseServiceConnection(connectionUid);
            synchronized (mConnectionObj) {
                mFCInstanceHelper.removeFlushingSessionIds(connectionUid);
            }
        } else {
            synchronized (mConnectionObj) {
                mFCInstanceHelper.removeFlushingSessionIds(connectionUid);
                mFCInstanceHelper.putFlushingSessionIds(connectionUid, sessions);
            }
        }
    }

    private boolean requestServiceConnectionClosure(ServiceConnectionRecord scRecord) {
        return SASessionManager.getInstance().closeServiceConnection(scRecord);
    }

    private ServiceConnectionRecord getConnectionRecord(long connectionUid) {
        return SASessionManager.getInstance().getConnectionRecord(connectionUid);
    }

    private SAFrameworkAccessory getAccessory(long accessoryId) {
        return SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
    }

    /**
     * callbackId is the connection uid. The constant 1 and the timeout are passed to the session
     * layer as they are.
     */
    private int requestServiceConnectionCreation(
        ServiceConnectionRecord scr,
        IServiceConnectionListener listener,
        long callbackId,
        int connTimeOut) {
        return SASessionManager.getInstance()
            .createServiceConnection(scr, callbackId, listener, 1, connTimeOut);
    }

    private boolean sendAppAuthenticateRequestMessage(
            String initiatorId,
            String sourceAgent,
            String profileId,
            long transportId,
            IAppAuthenticateListener authenticateListener) {
        return SASessionManager.getInstance()
            .sendAppAuthenticateRequestMessage(
                initiatorId, sourceAgent, profileId, transportId, authenticateListener);
    }

    private void flushSession(long accessoryId, long sessionId) {
        SASessionManager.getInstance().flushSession(accessoryId, sessionId);
    }

    /**
     * Stores the record in the session manager and adds the uid to this client's id list.
     * removeConnectionRecord undoes both, and containsConnection and removeSetupCallback rely on
     * the list.
     */
    private void putConnectionRecord(long key, ServiceConnectionRecord scr) {

        SASessionManager.getInstance().putConnectionRecord(key, scr);
        mFCInstanceHelper.addConnectionId(key);
    }

    /**
     * Response shape for request-style calls: status and error code. serviceConnectionResponse
     * uses the overload below, which carries a connection id instead.
     */
    private Bundle prepareSdkResponseBundle(boolean status , int errorCode) {
        Bundle result = new Bundle();
        result.putBoolean("status", status);
        result.putInt("errorcode", errorCode);
        return result;
    }

    /**
     * Response shape for serviceConnectionResponse: the connection id, empty unless acceptance
     * succeeded, and the error code.
     */
    private Bundle prepareSdkResponseBundle(String connectionId , int errorCode) {
        Bundle result = new Bundle();
        result.putString("connectionId", connectionId);
        result.putInt("errorcode", errorCode);
        return result;
    }

    // Maps a session layer error to the SDK error code; unknown codes are returned unchanged
    private int updateConnectionError(int error) {
        // Example: 4628 becomes 1031 and is stored as the last error. A code that is not listed is
        // logged and returned unchanged, and the last error is not updated.
        if (error == 4628) {
            error = 1031;
        } else if (error == 4627) {
            error = 1030;
        } else if (error == 4640) {
            error = 1037;
        } else if (error == 4641) {
            error = 1038;
        } else if (error == 4642) {
            error = 1039;
        } else if (error == 4643) {
            error = 1059;
        } else if (error == 4629) {
            error = 1028;
        } else {
            SALog.w(TAG, "Invalid error code from session layer: " + error);
            return error;
        }

        mFCInstanceHelper.setLastErrorCode(error);

        return error;
    }

    /**
     * Publishes the detached action with -1 for a known accessory. For an unknown id it does
     * nothing.
     */
    private void publishDetached(long transportId) {
        SAFrameworkAccessory accessory = getAccessory(transportId);

        if (accessory != null) {
            String action = "com.samsung.accessory.device.action.ACCESSORY_DETACHED";
            SAAccessoryManager.getInstance()
                .publishAccessoryEvent(accessory, action, -1);
        }
    }

    /**
     * Delegates to the instance helper. The return value is the payload length after decryption,
     * and callers treat 1 or less as failure.
     */
    private int decryptMessage(
        ServiceConnectionRecord rec,
        byte[] srcData,
        int srcOffset,
        int srcLength) {
        return mFCInstanceHelper.decryptMessage(rec, srcData, srcOffset, srcLength);
    }

    /**
     * Delegates to SACodec. A null return is treated by the caller as a corrupt packet.
     */
    private SABuffer decompressData(byte[] data, int offset, int length) {
        return SACodec.decompressData(data, offset, length);
    }

    /**
     * Example: in a 10-byte array with offset 2 and length 5, indexes 0, 1, 7, 8 and 9 become
     * 0xFF, and indexes 2 to 6 are left as they are.
     */
    private void clearSapHeaders(byte[] data, int dataOffset, int dataLength) {
        for (int walker = 0; walker < dataOffset; walker++) {
            data[walker] = (byte) 0xFF;
        }
        for (int walker = dataOffset + dataLength; walker < data.length; ++walker) {
            data[walker] = (byte) 0xFF;
        }
    }

    /**
     * Uses the same SDK switch as sendConnectionEvent. From SDK 7 both read events (201) and space
     * events (202) go through onRead with their event code.
     */
    private void sendChannelEvent(Object callback , int event, Bundle data) {

        if (callback == null) {
            SALog.w(TAG, "Channel Event callback is null!");
            return;
        }

        if (mFCInstanceHelper.getSdkVersionCode() < 7) {
            ((ResultReceiver) callback).send(event, data);
        }
        else{
            ((SAServiceConnection.IChannelEventListener) callback).onRead(event , data);

        }
    }

    /**
     * The listener is created once and cached in the instance helper, so all connections of the
     * client share it. Success is handled inline, failure goes to onFailure and disconnects go to
     * onDisconnection.
     */
    private IServiceConnectionListener getServiceConnectionListener() {
        if (mFCInstanceHelper.getListener() == null) {
            IServiceConnectionListener listener =
                new IServiceConnectionListener() {
                    @Override
                    public void onConnectionSuccess(
                        long accessoryId,
                        String initiatorId,
                        String acceptorId,
                        Map<Long, SASession> sessionMap) {
                        boolean isConnSetupCbAvailable = true;

                        long connectionUid =
                            SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);

                        ServiceConnectionRecord scRecord = getConnectionRecord(connectionUid);

                        // With no record, for example after a reject or tear-down removed it, the
                        // result is ignored. A null or empty session map is also ignored and
                        // leaves the record pending.
                        if (scRecord == null) {
                            return;
                        }

                        if (sessionMap != null) {
                            if (sessionMap.isEmpty()) {
                                return;
                            }

                            SALog.i(
                                TAG, "SC negotiation SUCCESS (" + initiatorId + ", " + acceptorId + ") with connection ID: " + Long.toString(connectionUid));

                            // The placeholder map is cleared and replaced by the session map
                            // before the listeners are bound, because activateListeners looks up
                            // sessions in this map.
                            scRecord.channelMap.clear();
                            scRecord.channelMap = sessionMap;
                            scRecord.isConnected = true;

                            activateListeners(scRecord);
                            // The callback is checked here and sent in a later lock section. It is
                            // cleared after sending, so a later tear-down does not report a
                            // failure for a connection that was already reported.
                            synchronized (mConnectionSetupCallbackLock) {
                                isConnSetupCbAvailable = scRecord.connectionSetupCallback != null;
                            }
                            if (!isConnSetupCbAvailable) {
                                SALog.w(
                                    TAG, "Connection Setup Callback is NULL!! Closing down the service connection!");
                                // A missing setup callback means removeSetupCallback or
                                // closeServiceConnection cleared it while the connection was
                                // pending, so the connection that just opened is closed again.
                                closeServiceConnection(String.valueOf(connectionUid));
                            } else {
                                synchronized (mConnectionSetupCallbackLock) {
                                    Bundle data = new Bundle();
                                    // Success event 100 carries the connection uid as a decimal
                                    // string and the initiator id.
                                    data.putString("android.accessory.consumer.ServiceConnectionId", String.valueOf(connectionUid));
                                    data.putString("android.accessory.device.extra.ServiceConsumerKey", initiatorId);

                                    sendConnectionEvent(scRecord.connectionSetupCallback,
                                                        100, data);
                                    scRecord.connectionSetupCallback = null;
                                }
                            }
                        }
                    }

                    @Override
                    public void onConnectionFailure(
                        long accessoryId, String initiatorId, String acceptorId, int reason) {
                        onFailure(accessoryId, initiatorId, acceptorId, reason);
                    }

                    @Override
                    public void onDisconnect(long accessoryId, String connectionId, int reason) {
                        onDisconnection(accessoryId, connectionId, reason);
                    }
                };

            mFCInstanceHelper.setListner(listener);
        }
        return mFCInstanceHelper.getListener();
    }

    /**
     * Resets the last error to 0, then registers a session listener for each entry of the callback
     * map, passing the session stored under the same channel id.
     */
    private void activateListeners(ServiceConnectionRecord scRecord) {

        mFCInstanceHelper.setLastErrorCode(0);

        // Holds the same monitor that tear-down uses to clear this map.
        synchronized (scRecord.channelCallbackMap) {
            for (Map.Entry<Long, Object> entry : scRecord.channelCallbackMap.entrySet()) {
                Long channelServiceId = entry.getKey();
                SASession session = scRecord.channelMap.get(channelServiceId);

                if (session != null) {
                SALog.v(TAG, "Registering channel sess:" + session.getId());}
                requestSessionCallbackAddition(session, scRecord, channelServiceId);
            }
        }
    }

    /**
     * Removes the uid from this client's list first, then removes the record from the session
     * manager and returns it.
     */
    private ServiceConnectionRecord removeConnectionRecord(long key) {

        mFCInstanceHelper.removeConnectionId(key);
        return SASessionManager.getInstance().removeConnectionRecord(key);
    }

    /**
     * The connection id is parsed as a decimal long. A record that is found is torn down with the
     * given reason; otherwise nothing happens.
     */
    private void onDisconnection(long accessoryid, String connectionUid, int reason) {

        ServiceConnectionRecord scRecord = getConnectionRecord(Long.parseLong(connectionUid));

        getAccessory(accessoryid);

            if (scRecord != null) {
                tearServiceConnection(scRecord, reason);
            }
    }

    /**
     * serviceConnectionResponse passes response 0 to accept and 1 to reject. The last argument to
     * acceptConnection is always false here.
     */
    private Map<Long, SASession> requestServiceConnectionAcceptance(
        long accessoryId,
        String acceptorServiceId,
        String initiatorId,
        String acceptorId,
        IServiceConnectionListener listener,
        int response) {
        return SASessionManager.getInstance()
            .acceptConnection(accessoryId, acceptorServiceId, initiatorId, acceptorId, listener, response, false);
    }

    /**
     * Maps the session error and updates a matching record. Error 4613 sets peerState -1, and 4627
     * or 4644 set -2; these three flush and close the connection, and tearServiceConnection later
     * turns peerState into 1029 or 1030. Any other error sends event 101 with the mapped code to
     * the setup callback and removes the record. Example: 4627 maps to 1030 and sets -2. The
     * mapped code is returned.
     */
    private int onFailure(long accessoryId, String initiatorId, String acceptorId, int sessionError) {
        boolean notifySetupCallbackRequired = true;
        int error = updateConnectionError(sessionError);

        SALog.w(TAG, "Service Connection negotiation FAILED with initiator ID: " + initiatorId);

        long connectionUid =
            SAFrameworkUtils.getConnectionUid(accessoryId, initiatorId, acceptorId);

        ServiceConnectionRecord scRecord = getConnectionRecord(connectionUid);

        if (scRecord == null) {
            SALog.w(TAG, "Service Connection Record not found!");
        } else {

            // For these errors the setup callback is notified later, when the connection is torn down
            if (sessionError == 4613) {
                scRecord.peerState = -1;
                notifySetupCallbackRequired = false;
            } else if ((sessionError == 4627)
                       || (sessionError == 4644)) {
                scRecord.peerState = -2;
                notifySetupCallbackRequired = false;
            }

            synchronized (mConnectionSetupCallbackLock) {
                if (notifySetupCallbackRequired && scRecord.connectionSetupCallback != null) {

                    Bundle data = new Bundle();
                    data.putString("android.accessory.device.extra.ServiceConsumerKey", initiatorId);

                    data.putInt("com.samsung.accessory.adapter.extra.ERROR", error);
                    int osVersion = SAPlatformUtils.getsBuildVersion();
                    String frameworkVersion = SAPlatformUtils.getsSapVersionName();
                    GSIMLog.insertLog(
                        "OSCR",
                        error + " # " + osVersion + " # " + frameworkVersion + " # " + scRecord.profileId);
                    sendConnectionEvent(scRecord.connectionSetupCallback , 101, data);
                    scRecord.connectionSetupCallback = null;
                }
            }

            getAccessory(accessoryId);

            if (notifySetupCallbackRequired) {
                removeConnectionRecord(connectionUid);
            } else {
                flushAndCloseServiceConnection(scRecord);
            }
        }
        return error;
    }
}
