/*
 * Serves the accessory framework's binder interface to client apps. A client first calls
 * makeFrameworkConnection with its package name and gets back a client ID, and most later calls
 * name that ID to reach its SAFrameworkConnection through SAFrameworkService.getClientele. Nearly
 * every method then checks the connection's package with SAPlatformUtils.isPackageNameRight,
 * clears the binder calling identity, delegates to the connection, the shared SASdkWrapper or
 * SAScsNetworkChanger, and restores the identity in a finally block. An unknown client ID is
 * handled per method: some throw IllegalArgumentException, while others log and return null, an
 * error code or nothing. tearFrameworkConnection, isSocketConnected and getNetworkConnectionType
 * do no lookup or package check here.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAMexCallback;
import com.samsung.accessory.api.ISANetworkConnectionCallback;
import com.samsung.accessory.api.ISAPeerAgentAuthCallback;
import com.samsung.accessory.api.ISAPeerAgentCallback;
import com.samsung.accessory.api.ISAServiceChannelCallback;
import com.samsung.accessory.api.ISAServiceConnectionCallback;
import com.samsung.accessory.api.ISAServiceConnectionIndicationCallback;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.logging.SamsungAnalyticsLogging;
import com.samsung.android.sdk.accessory.SAPeerAccessoryWrapper;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASdkWrapper;

/**
 * Binder stub for the V2 manager interface. One instance holds a single SASdkWrapper, and that
 * same wrapper instance serves every client ID that calls into this object.
 */
public class SAServiceNativeV2 extends ISAFrameworkManagerV2.Stub {
    private static final String TAG = "SAServiceNativeV2";
    /**
     * Application context, used only for analytics logging in makeFrameworkConnection and to build
     * an SAScsNetworkChanger in setNetworkConnectionType.
     */
    private Context mContext;
    /**
     * Created once in the constructor and never reassigned in this class. It handles
     * authentication, connection requests and accepts, writes, closes and connection-presence
     * checks.
     */
    private SASdkWrapper mSdkWrapper;

    public SAServiceNativeV2(Context context) {
        this.mContext = context;
        this.mSdkWrapper = new SASdkWrapper();
    }

    /**
     * Registers a new client. The package check runs while the binder calling identity is still
     * the caller's. The connection and death callback are then registered under the new client ID.
     * The returned bundle carries that ID, this process's PID, fixed lengths of 9, 2 and 16, and
     * framework version 418 for the client to use.
     */
    public Bundle makeFrameworkConnection(final int transactionId, final String packageAddress, final IDeathCallback cb, int proc, ISAServiceConnectionIndicationCallback indiCb) throws RemoteException {
        if (!SAPlatformUtils.isPackageNameRight(packageAddress)) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        // Clearing the identity makes the calls below run as this service process rather than the
        // calling app. The token must be restored in finally, or the thread keeps the service
        // identity for the rest of the binder call, even when an exception escapes.
        long token = Binder.clearCallingIdentity();
        try {
            Bundle bundle = new Bundle();
            // The second argument is passed as null. The transaction ID, process value and
            // indication callback go through unchanged.
            long clientId = SAFrameworkService.makeFrameworkconnection(packageAddress, null, transactionId, proc, indiCb);
            // The death callback is bound to the ID just created, so this call must come after
            // makeFrameworkconnection.
            SAFrameworkService.registerIDeathCallback(clientId, packageAddress, cb);
            // The four int extras and fwk_version are fixed literals, the same for every client,
            // so only clientId differs between registrations.
            bundle.putLong("clientId", clientId);
            bundle.putInt("com.samsung.accessory.adapter.extra.PROCESS_ID", android.os.Process.myPid());
            bundle.putInt("com.samsung.accessory.adapter.extra.HEADER_LEN", 9);
            bundle.putInt("com.samsung.accessory.adapter.extra.FOOTER_LEN", 2);
            bundle.putInt("com.samsung.accessory.adapter.extra.MSG_HEADER_LEN", 16);
            bundle.putInt("fwk_version", 418);
            SamsungAnalyticsLogging.logAppUsageEvent(this.mContext, packageAddress);
            return bundle;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Passes the raw component list bytes to the connection for registration. An unknown client ID
     * throws IllegalArgumentException rather than returning an error.
     */
    public void registerComponent(long clientId, byte[] componentList) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to register service without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        // The package is taken from the stored connection, not from the call's arguments. A client
        // ID is served only if isPackageNameRight passes for the package it was registered with.
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            fconnection.registerComponents(componentList);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Looks up the agent ID for a component name. Lookup failures come back in the bundle under
     * errorcode rather than as exceptions: 769 when the client ID is unknown, or the connection's
     * last error code when no service description is found. On success the bundle holds only
     * agentId. A package mismatch still throws.
     */
    public Bundle getLocalAgentId(long clientId, String componentName) throws RemoteException {
        Bundle bundle = new Bundle();
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to fetch localagent ID without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            bundle.putInt("errorcode", 769);
            return bundle;
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            SAFrameworkServiceDescription frameworkServiceDescription = fconnection.fetchServiceDescription(componentName);
            // getLastErrorCode is read immediately after fetchServiceDescription returns null,
            // with no other connection call in between.
            if (frameworkServiceDescription == null) {
                bundle.putInt("errorcode", fconnection.getLastErrorCode());
            } else {
                bundle.putString("agentId", frameworkServiceDescription.getComponentId());
            }
            return bundle;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Starts peer discovery only after a permission check on the client's package. The callback
     * given to checkPermissionPermission runs discovery itself in onSuccess and does nothing in
     * onFail. A result of zero or less returns 0 without starting discovery here, leaving it to
     * that callback. A positive result starts discovery directly and returns its value.
     */
    public int findPeerAgents(final long clientId, final long accessoryCondId, final String handlerId, final ISAPeerAgentCallback peerAgentCallBack) throws RemoteException {
        final SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to findpeer without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        final String packageName = fconnection.getPackage();
        if (!SAPlatformUtils.isPackageNameRight(packageName)) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            // fconnection, accessoryCondId, handlerId and peerAgentCallBack are final so the
            // anonymous callback can capture them.
            int permissionResult = SAPlatformPermissionUtils.checkPermissionPermission(packageName, new SAPlatformUtils.PermissionRequestResult() {
                public void onSuccess() {
                    fconnection.initiateCapabilityDiscovery(accessoryCondId, handlerId, peerAgentCallBack);
                }

                public void onFail() {
                }
            });
            if (permissionResult <= 0) {
                return 0;
            }
            return fconnection.initiateCapabilityDiscovery(accessoryCondId, handlerId, peerAgentCallBack);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Delegates authentication setup to the SDK wrapper, passing the resolved connection, channel,
     * peer, callback and transaction ID. It returns the wrapper's int result as it is.
     */
    public int authenticatePeerAgent(long clientId, String channelId, SAPeerAgent peerAgent, ISAPeerAgentAuthCallback cb, long transactionId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to authenticatePeerAgent without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.preparePeerAuthentication(fconnection, channelId, peerAgent, cb, transactionId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Outgoing connection request. The connection callback and channel callback are handed to the
     * wrapper with the resolved connection, and the wrapper's int result is returned unchanged.
     */
    public int requestServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to request Service Connection without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.prepareConnectionRequest(fconnection, channelId, peerAgent, scCB, schCB);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Accepting a peer's request goes through the wrapper with that request's transaction ID, and
     * the wrapper's bundle is returned directly to the client.
     */
    public Bundle acceptServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to acceptServiceConnection without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.prepareConnectionAccept(fconnection, channelId, peerAgent, transactionId, scCB, schCB);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Rejection bypasses the wrapper and answers on the connection directly. It passes false as
     * the accept flag and null for the next three arguments. It returns 0 whenever
     * serviceConnectionResponse does not throw, so the result says nothing about what the peer
     * received.
     */
    public int rejectServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to rejectServiceConnection without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            // The accessory ID and peer ID are both read from peerAgent, so peerAgent and its
            // accessory must be non-null here.
            fconnection.serviceConnectionResponse(SAPeerAccessoryWrapper.getId(peerAgent.getAccessory()), peerAgent.getPeerId(), channelId, false, null, null, null, transactionId);
            return 0;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * send, sendUncompressed and sendCompressed forward the same arguments to the wrapper's write
     * and differ only in the last argument: 3, 2 and 1 respectively. The connection is looked up
     * only to validate the client and its package, because write takes scId rather than the
     * connection.
     */
    public int send(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to send data without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.write(scId, transactionId, data, isData, dataChannelType, channelID, fragmentSize, 3);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * This method declares no RemoteException, so a package mismatch throws
     * IllegalArgumentException instead of RemoteException.
     */
    public int sendUncompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to send data without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new IllegalArgumentException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.write(scId, transactionId, data, isData, dataChannelType, channelID, fragmentSize, 2);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Same flow as sendUncompressed, with 1 as the last write argument.
     */
    public int sendCompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to send data without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new IllegalArgumentException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.write(scId, transactionId, data, isData, dataChannelType, channelID, fragmentSize, 1);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Closes the service connection named by scId through the wrapper and returns its result. The
     * client ID only gates access, since close receives scId alone.
     */
    public int closeServiceConnection(long clientId, String scId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to close Service Connection without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            String message = "Local app closes SC connectionId:" + scId;
            SALog.i(SAServiceNativeV2.TAG, message);
            return this.mSdkWrapper.close(scId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Returns the bundle that the connection's getAgentDetails produces for agentId, after the
     * usual client and package checks.
     */
    public Bundle getAgentDetails(long clientId, String agentId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to close Service Connection without a Frameworkconnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return fconnection.getAgentDetails(agentId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Removes the client by ID with no lookup or package check in this method. The ID alone goes
     * to cleanUpFrameworkConnectionVerifyPackage, and 0 is returned whenever that call does not
     * throw.
     */
    public int tearFrameworkConnection(long clientId) throws RemoteException {
        long token = Binder.clearCallingIdentity();
        try {
            SAFrameworkService.cleanUpFrameworkConnectionVerifyPackage(clientId);
            return 0;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Answers only from the wrapper's record for scId. clientId is not read, so no client or
     * package check applies.
     */
    public boolean isSocketConnected(long clientId, String scId) throws RemoteException {
        long token = Binder.clearCallingIdentity();
        try {
            return this.mSdkWrapper.isConnectionPresent(scId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Returns the connection's ResultReceiver. It returns null when the client ID is unknown, so
     * callers must handle a null result.
     */
    public ResultReceiver getClientCallback(long clientId) throws RemoteException {
        SAFrameworkConnection clientele = SAFrameworkService.getClientele(clientId);
        if (clientele == null) {
            String msg = "trying to set f/w callback without a valied conection: " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            return null;
        }
        if (!SAPlatformUtils.isPackageNameRight(clientele.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            return clientele.getClientCallback();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Registers the message-exchange callback for one agent of this client. An unknown client ID
     * is logged and ignored rather than thrown, so the caller gets no signal of the failure.
     */
    public void registerMexCallback(long clientId, String agentId, ISAMexCallback cb) throws RemoteException {
        SAFrameworkConnection clientele = SAFrameworkService.getClientele(clientId);
        if (clientele == null) {
            String msg = "Failed to register callback for MessageExchange - invalid clientId: " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            return;
        }
        if (!SAPlatformUtils.isPackageNameRight(clientele.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            clientele.registerMexCallback(agentId, cb);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Counterpart of registerMexCallback: it removes the callback for agentId and returns silently
     * in the same way on an unknown client.
     */
    public void unregisterMexCallback(long clientId, String agentId) throws RemoteException {
        SAFrameworkConnection clientele = SAFrameworkService.getClientele(clientId);
        if (clientele == null) {
            String msg = "Failed to unregister callback for MessageExchange - invalid clientId: " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            return;
        }
        if (!SAPlatformUtils.isPackageNameRight(clientele.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            clientele.unregisterMexCallback(agentId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Message-exchange send. An unknown client returns -1801 instead of throwing. Unlike send,
     * this uses a different write overload that receives the agent ID and the connection object,
     * takes the arguments in another order, and adds a fragment index.
     */
    public int sendMessage(long clientId, String agentId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize, int fragmentIndex) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            SALog.w(SAServiceNativeV2.TAG, "Failed to send data - invalid clientId: " + clientId);
            return -1801;
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            // A fragment index of 0 is raised to 1 before writing, so 0 and 1 reach the wrapper
            // alike. For example, 0 becomes 1 while 3 stays 3. Negative values pass through
            // unchanged.
            if (fragmentIndex == 0) {
                fragmentIndex = 1;
            }
            return this.mSdkWrapper.write(agentId, fconnection, transactionId, scId, data, fragmentSize, channelID, isData, dataChannelType, fragmentIndex);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Sends a delivery status for message id with the given status and error through the wrapper's
     * four-argument write. An unknown client is only logged.
     */
    public void sendMessageDeliveryStatus(long clientId, long id, int status, int error) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            SALog.w(SAServiceNativeV2.TAG, "Failed to send ack - invalid clientId: " + clientId);
            return;
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            this.mSdkWrapper.write(fconnection, id, status, error);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Passes agentId to the connection's cleanupAgent. An unknown client is logged and the call
     * returns without doing anything.
     */
    public void cleanupAgent(long clientId, String agentId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            SALog.w(SAServiceNativeV2.TAG, "Failed cleanup agent for clientId: " + clientId);
            return;
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            fconnection.cleanupAgent(agentId);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Resolves an agent ID from type and channel ID on the client's connection. It returns null
     * when the client ID is unknown, and also whenever the connection itself returns null.
     */
    public String getAgentId(long clientId, String type, String channelId) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            SALog.w(SAServiceNativeV2.TAG, "getAgentId() Invalid clientId:" + clientId);
            return null;
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            String agentId = fconnection.getAgentId(type, channelId);
            return agentId;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Each call builds a new SAScsNetworkChanger from the stored context and returns the result of
     * setScsNetworkType. The client lookup and package check only gate access, because the changer
     * is not given the connection.
     */
    public int setNetworkConnectionType(long clientId, int type, ISANetworkConnectionCallback cb) throws RemoteException {
        SAFrameworkConnection fconnection = SAFrameworkService.getClientele(clientId);
        if (fconnection == null) {
            String msg = "trying to setNetworkConnectionType without a FrameworkConnection object by " + clientId;
            SALog.w(SAServiceNativeV2.TAG, msg);
            throw new IllegalArgumentException("Client connection with ID:" + clientId + " does not exist");
        }
        if (!SAPlatformUtils.isPackageNameRight(fconnection.getPackage())) {
            throw new RemoteException("The package name doesn't match!!!");
        }
        long token = Binder.clearCallingIdentity();
        try {
            SAScsNetworkChanger networkChanger = new SAScsNetworkChanger(this.mContext);
            return networkChanger.setScsNetworkType(type, cb);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Reads the currently bound network type from a static method of SAScsNetworkChanger. It needs
     * no client ID or instance, and no package check is made.
     */
    public int getNetworkConnectionType() throws RemoteException {
        long token = Binder.clearCallingIdentity();
        try {
            int currentBoundNetworkType = SAScsNetworkChanger.getCurrentBoundNetworkType();
            return currentBoundNetworkType;
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }
}
