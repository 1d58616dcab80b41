/*
 * Implements the framework manager IPC interface that client apps call from other processes to
 * reach the accessory framework. A client first calls makeFrameworkConnection to get a numeric
 * client id from SAFrameworkService. Most other methods take that id, look up the matching
 * SAFrameworkConnection with getClientele, check the connection's package with
 * SAPlatformUtils.isPackageNameRight, and then forward the call to that connection object. A
 * missing connection yields an empty or failure value rather than an exception. A failed package
 * check throws RemoteException, except in sendAppAuthenticateRequest, which returns false; the
 * forwarded work runs with the caller's binder identity cleared.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAccessoryV2;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.api.SAServiceDescriptionV2;
import com.samsung.accessory.api.SAServiceDescriptionWrapper;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

/**
 * As a Stub subclass, each public override is an entry point that remote clients reach through
 * binder, so each one wraps its work in clearCallingIdentity with a finally that restores it;
 * without that restore, later code on the same thread would keep running under this process's
 * identity instead of the caller's.
 */
public class SAServiceNative extends ISAFrameworkManager.Stub {
    
    private static final String TAG = "SAServiceNative";
    private final Context mContext;

    public SAServiceNative(Context context) {
        mContext = context;
    }

    /**
     * Creates the framework connection for packageName and returns the id that the caller must
     * pass to the other methods here; the id comes from
     * SAFrameworkService.makeFrameworkconnection. returnClientInfo is filled in place, so it must
     * be non-null once the package check passes, or the putInt calls below fail.
     */
    @Override
    public long makeFrameworkConnection(String packageName, ResultReceiver rsltRv, int clientType, Bundle returnClientInfo) throws RemoteException {
        long ret = 0;
        // The calling pid must be read before clearCallingIdentity, because after clearing, Binder
        // reports this process's own pid instead of the client's.
        int pId = Binder.getCallingPid();
        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(packageName)) {

                // An unspecified client type is derived from whether a callback was supplied
                if (clientType == 0) {
                    // For example, clientType 0 with a null rsltRv becomes 1, and 0 with a
                    // receiver becomes 2; any nonzero value passes through unchanged.
                    if (rsltRv == null) {
                        clientType = 1;
                    } else {
                        clientType = 2;
                    }
                }

                // pId is the client's pid captured before clearing, not this process's, and the
                // final argument is always null on this path.
                ret = SAFrameworkService.makeFrameworkconnection(packageName, rsltRv, clientType, pId, null);

                /**
                 * Send the required information to the client about which process the client
                 * is talking to, the framework header length so that the client isn't hardcoding
                 * the length and can deal with the case where the framework maybe upgraded with a different
                 * header length
                 *
                 */
                returnClientInfo.putInt("com.samsung.accessory.adapter.extra.PROCESS_ID", android.os.Process.myPid());
                returnClientInfo.putInt("com.samsung.accessory.adapter.extra.HEADER_LEN", 8);
                returnClientInfo.putInt("com.samsung.accessory.adapter.extra.FOOTER_LEN", 2);
            } else {
                // A rejected package throws before any connection is made, so nothing is created
                // for it; the finally block still restores the identity.
                throw new RemoteException("The package name doesn't match!!!");
            }

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }

        return ret;
    }

    /**
     * Returns the callback receiver held by the connection for clientId, or null when no
     * connection exists for that id.
     */
    @Override
    public ResultReceiver getClientCallback(long clientId) throws RemoteException {
        SAFrameworkConnection client = null;
        long cTknId = Binder.clearCallingIdentity();

        try {
            client = SAFrameworkService.getClientele(clientId);
            if (client == null) {
                SALog.w(TAG, "trying to set f/w callback without a valied conection: " + clientId);
                return null;
            }

            /**
             * Let the connection object perform this heavy task and extended from there
             */
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getClientCallback();
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Converts the public SAServiceDescription into the framework's internal form with
     * SAServiceDescriptionWrapper, registers it on the caller's connection and returns the
     * component id assigned. A null serviceDesc is passed on as null rather than wrapped.
     */
    @Override
    public String registerComponent(long clientId, SAServiceDescription serviceDesc) throws RemoteException {
        SAFrameworkConnection client = null;
        long cTknId = Binder.clearCallingIdentity();

        try {
            client = SAFrameworkService.getClientele(clientId);
            if (client == null) {
                SALog.w(TAG, "trying to register service without a Frameworkconnection object by " + clientId);
                // An empty string is the failure value for component ids here, and is also
                // returned when registration yields null.
                return "";
            }

            /**
             * Let the connection object perform this heavy task and extended from there
             */
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                SAFrameworkServiceDescription ret = client.registerComponent(serviceDesc == null ? null : SAServiceDescriptionWrapper.createFrameworkServiceDesc(serviceDesc));
                return (ret == null ? "" : ret.getComponentId());
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
	 * This method is same as registerComponent() except for it accepts a 
	 * SAServiceDescriptionV2 object as compared to SAServiceDescription object 
	 * in registerComponent().
     */
	@Override
	public String registerComponentExt(long clientId,
			SAServiceDescriptionV2 serviceDesc) throws RemoteException {

		 // Identity is cleared here as well as inside registerComponent; the nested clear and
		 // restore pairs unwind in order, so the inner restore returns to the cleared state and
		 // this outer finally returns to the caller's identity.
		 long cTknId = Binder.clearCallingIdentity();
		 try {
                  // A null V2 description is rejected before getServiceDescription would be called
                  // on it, giving the same empty string that registerComponent uses for failure.
                  if (serviceDesc == null ) {
                        SALog.w(TAG, "trying to register without a service description by " + clientId);
                        return "";
                  }
				  // Only the embedded SAServiceDescription is forwarded, so registration follows
				  // the same lookup, package check and wrapping as registerComponent.
				  return registerComponent(clientId, serviceDesc.getServiceDescription());
         } finally {
            Binder.restoreCallingIdentity(cTknId);
        }		 
	}

    /**
     * Removes the component with componentId from the caller's connection and returns the
     * connection's result; false also covers an unknown client id.
     */
    @Override
    public boolean deregisterComponent(long clientId, String componentId) throws RemoteException {
        SAFrameworkConnection client = null;
        long cTknId = Binder.clearCallingIdentity();

        try {
            client = SAFrameworkService.getClientele(clientId);
            if (client == null) {
                SALog.w(TAG, "trying to deregister provider without a Frameworkconnection object by " + clientId);
                return false;
            }

            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.deregisterComponent(componentId);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Asks the caller's connection to open a service connection to accessoryId for profileId and
     * serviceName; the connection replies with a Bundle, and only its "status" boolean is
     * returned. rsltRv, capabilities, channelCbList and serviceConnRsp are handed to the
     * connection unchanged.
     */
    @Override
    public boolean createServiceConnection(long clientId, long accessoryId, String profileId, String serviceName,
            ResultReceiver rsltRv,
            List<String> capabilities, List<ResultReceiver> channelCbList, ResultReceiver serviceConnRsp
    ) throws RemoteException {
        SAFrameworkConnection client = null;
        long cTknId = Binder.clearCallingIdentity();
        Bundle retStatus;

        try {
            client = SAFrameworkService.getClientele(clientId);
            if (client == null) {
                SALog.e(TAG, "No framework representative found for client ID: " + Long.toString(clientId));
                return false;
            }

            /**
             * Let the connection object perform this heavy task and extended from there
             */
                
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                retStatus = client.createServiceConnection(
                        accessoryId,
                        profileId,
                        serviceName,
                        (Object) rsltRv,
                        capabilities,
                        channelCbList,
                        serviceConnRsp
                );
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }

            // retStatus is always assigned when this line is reached, because the only other
            // branch throws; getBoolean gives false when the Bundle has no status key.
            return retStatus.getBoolean("status");

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Passes the accept flag, channel ids and channel receivers for a service connection to the
     * caller's connection and returns the connection id taken from its reply Bundle.
     */
    @Override
    public String serviceConnectionResponse(long clientId, long accessoryId, String profileId, String serviceName,
            boolean accept,
            List<String> channelIds, List<ResultReceiver> channelCbList, ResultReceiver serviceConnRsp
    ) throws RemoteException {
        SAFrameworkConnection client = null;
        long cTknId = Binder.clearCallingIdentity();
        Bundle retStatus;

        try {
            client = SAFrameworkService.getClientele(clientId);
            if (client == null) {
                SALog.e(TAG, "No framework representative found for client ID: " + Long.toString(clientId));
                return "";
            }

            /**
             * Let the connection object perform this heavy task and extended from there
             */
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                retStatus = client.serviceConnectionResponse(
                        accessoryId,
                        profileId,
                        serviceName,
                        accept,
                        channelIds,
                        channelCbList,
                        serviceConnRsp,
                        -1L
                );
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }

            // The default argument makes a reply without a connectionId key give an empty string,
            // the same value returned when no connection exists for clientId.
            return retStatus.getString("connectionId", "");

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Returns the services registered by the caller's connection, with filterCriteria passed
     * through for the connection to apply. An unknown id yields a new empty list rather than null,
     * and here, as in the methods that follow, the lookup runs before the identity is cleared.
     */
    @Override
    public List<SAServiceDescription> getServicesRegistered(long clientId, int filterCriteria) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getregisteredservices without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAServiceDescription>();
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getServicesRegistered(filterCriteria);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Starts capability discovery toward accessoryId using the role and connectivity flags of
     * desiredService, reporting through capexCallBack. Without a callback there is nowhere to
     * deliver the result, so the method returns at once and does no lookup.
     */
    @Override
    public void initiateCapabilityExchange(long clientId, final SAServiceDescription desiredService,
            final long accessoryId,
            final ResultReceiver capexCallBack
    ) throws RemoteException {
        if (capexCallBack == null) {
            return;
        }

        // client and the captured parameters are final so the anonymous listener below can read
        // them.
        final SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getSupportedDevices without a Frameworkconnection object by " + clientId);
            return;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            final String packageName = client.getPackage();
            if (SAPlatformUtils.isPackageNameRight(packageName)) {
                // The permission check decides which profile id is sent: onSuccess passes
                // desiredService's profile id, while onFail passes an empty string in its place
                // and keeps the same role, flags and callback.
                int tag = SAPlatformPermissionUtils.checkPermissionPermission(packageName, new SAPlatformUtils.PermissionRequestResult() {
                    @Override
                    public void onSuccess() {
                        client.initiateCapabilityDiscovery(
                                accessoryId,
                                SAServiceDescriptionWrapper.getProfileId(desiredService),
                                SAServiceDescriptionWrapper.getRole(desiredService),
                                SAServiceDescriptionWrapper.getConnectivityFlags(desiredService),
                                capexCallBack
                        );
                    }

                    @Override
                    public void onFail() {
                        client.initiateCapabilityDiscovery(
                                accessoryId,
                                "",
                                SAServiceDescriptionWrapper.getRole(desiredService),
                                SAServiceDescriptionWrapper.getConnectivityFlags(desiredService),
                                capexCallBack
                        );
                    }
                });
                // When the returned tag is positive, discovery is started here directly with the
                // full profile id, the same arguments onSuccess uses; for any other tag value this
                // method starts nothing itself.
                if (tag > 0) {
                    client.initiateCapabilityDiscovery(
                            accessoryId,
                            SAServiceDescriptionWrapper.getProfileId(desiredService),
                            SAServiceDescriptionWrapper.getRole(desiredService),
                            SAServiceDescriptionWrapper.getConnectivityFlags(desiredService),
                            capexCallBack
                    );
                }
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Returns the connection's list of supported accessories, or a new empty list when clientId
     * has no connection.
     */
    @Override
    public List<SAAccessory> getSupportedDevices(long clientId) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getListOfSupportedDevices without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAAccessory>();
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getListOfSupportedDevices();
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Same lookup and check as getSupportedDevices, but returns the V2 accessory type and accepts
     * an optional filter string.
     */
    @Override
    public List<SAAccessoryV2> getSupportedDevicesV2(long clientId,
            String filterCriteria) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getListOfSupportedDevicesV2 without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAAccessoryV2>();
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                // A null filterCriteria selects the no-argument overload, so the connection never
                // receives null; any non-null string, including an empty one, goes to the
                // filtering overload.
                if (filterCriteria != null) {
                    return client.getListOfSupportedDevicesV2(filterCriteria);
                }
                else {
                    return client.getListOfSupportedDevicesV2();
                }
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    
    /**
     * Returns the accessories attached according to the caller's connection, with type passed
     * through for the connection to select by.
     */
    @Override
    public List<SAAccessory> getAttachedDevices(long clientId, int type) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getAttachedDeviceList without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAAccessory>();
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getAttachedDevices(type);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Unlike the other client-id methods, this one does no getClientele lookup or package check of
     * its own; teardown is left to SAFrameworkService.cleanUpFrameworkConnectionVerifyPackage,
     * whose boolean is returned.
     */
    @Override
    public boolean tearFrameworkConnection(long clientId) throws RemoteException {
        long cTknId = Binder.clearCallingIdentity();

        try {
            return SAFrameworkService.cleanUpFrameworkConnectionVerifyPackage(clientId);
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Lists the service descriptions the connection reports for the given accessoryId, or an empty
     * list for an unknown client.
     */
    @Override
    public List<SAServiceDescription> getServicesSupported(long clientId, long accessoryId) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getServicesSupported without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAServiceDescription>();
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getServicesSupported(accessoryId);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    @Override
    public SAServiceDescription getServiceDescription(long clientId, String componentId) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getServicedescription without a Frameworkconnection object by " + clientId);
            // With no connection, a placeholder description with empty strings, an empty channel
            // list and -1 in both numeric slots is returned instead of null, so callers always get
            // an object.
            return new SAServiceDescription("", "", new ArrayList<SAServiceChannelDescription>(), -1, -1, "", "", "");
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getServiceDescription(componentId);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Returns the channel descriptions of componentId as the caller's connection holds them.
     */
    @Override
    public List<SAServiceChannelDescription> getChannelsSupported(long clientId, String componentId) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to getChannelsSupported without a Frameworkconnection object by " + clientId);
            return new ArrayList<SAServiceChannelDescription>();
        }
        long cTknId = Binder.clearCallingIdentity();

        try {

            /**
             * Let the connection object perform this heavy task and extended from there
             */
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getChannelsSupported(componentId);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Sends buf over channelId for componentId and returns true only when the status of the
     * connection's write result is 0; any other status, or an unknown client id, gives false.
     */
    @Override
    public boolean write(long clientId, long channelId, String componentId, byte[] buf, int offset, int length) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to write without a Frameworkconnection object by " + clientId);
            return false;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            int status;

            /**
             * Let the connection object perform this heavy task and extended from there
             */
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                // Clients reporting SDK version code 4 or above have their offset and length
                // honoured: a 10-byte buf with offset 2 and length 3 sends bytes 2 to 4, while an
                // older client making the same call has all 10 bytes written from index 0.
                if (client.getSdkVersionCode() >= 4) {
                    status = client.write(componentId,
                            channelId, buf, offset, length, 3
                    ).getStatus();
                }
                else {
                    // Older clients always write the whole buffer
                    status = client.write(componentId, channelId, buf, 0, buf.length, 3).getStatus();
                }
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }

            if (status == 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Returns the channel id the connection resolves for componentId and channelDesc; -1 is the
     * value when clientId has no connection.
     */
    @Override
    public long retrieveChannel(long clientId, String componentId, SAServiceChannelDescription channelDesc) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to retrievechannel without a Frameworkconnection object by " + clientId);
            return -1;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.retrieveChannel(componentId, channelDesc);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Registers conEventCb for connection events of serviceName on the caller's connection and
     * returns whether the connection accepted it.
     */
    @Override
    public boolean registerConnectionEventListener(long clientId, String serviceName, ResultReceiver conEventCb) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to registerconnectioneventlistener without a Frameworkconnection object by " + clientId);
            return false;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.registerConnectionEventListener(serviceName, conEventCb);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Closes the service connection named by serviceName on the caller's connection; the log line
     * labels the same string as a component id.
     */
    @Override
    public boolean closeServiceConnection(long clientId, final String serviceName) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to closeServiceconnection without a Frameworkconnection object by " + clientId);
            return false;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                SALog.i(TAG, "Local app try to close service connection for component id : " + serviceName);
                return client.closeServiceConnection(serviceName);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Performs the same call as getServiceDescription, client.getServiceDescription, including the
     * same placeholder when no connection exists; only the log text differs.
     */
    @Override
    public SAServiceDescription retrieveServiceDescription(long clientId, String component_id) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);
        if (client == null) {
            SALog.w(TAG, "trying to retrieveServiceDescriptionregistered without a Frameworkconnection object by " + clientId);
            return new SAServiceDescription("", "", new ArrayList<SAServiceChannelDescription>(), -1, -1, "", "", "");
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getServiceDescription(component_id);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Reports the caller's connection's last error code, or -1 when no connection exists for
     * clientId.
     */
    @Override
    public int getLastError(long clientId) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);

        if (client == null) {
            SALog.w(TAG, "trying to getLastError without a Frameworkconnection object by " + clientId);
            return -1;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getLastErrorCode();
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Asks the caller's connection for the package registered behind serviceName, returning an
     * empty string when no connection exists.
     */
    @Override
    public String getPackageName(long clientId, String serviceName) throws RemoteException {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);

        if (client == null) {
            SALog.w(TAG, "trying to getPackageName without a Frameworkconnection object by " + clientId);
            return "";
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.getPackageName(serviceName);
            } else {
                throw new RemoteException("The package name doesn't match!!!");
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Forwards an authentication request for accessoryId with the given name and token and returns
     * the "status" boolean of the reply Bundle. This method does not declare RemoteException, so a
     * rejected package is logged and answered with false instead of thrown.
     */
    @Override
    public boolean sendAppAuthenticateRequest(long clientId, String accessoryExSaId, String accName, String token, long accessoryId, ResultReceiver listener) {
        SAFrameworkConnection client = SAFrameworkService.getClientele(clientId);

        if (client == null) {
            SALog.w(TAG, "trying to send an authenticate request without a Frameworkconnection object by " + clientId);
            return false;
        }

        long cTknId = Binder.clearCallingIdentity();

        try {
            if (SAPlatformUtils.isPackageNameRight(client.getPackage())) {
                return client.sendAppAuthenticateRequest(accessoryExSaId, accName, token, accessoryId, listener).getBoolean("status");
            } else {
                SALog.w(TAG, "The package name doesn't match!!!");
                return false;
            }
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }

    /**
     * Hands cb straight to SAFrameworkService without any client id lookup or package check; only
     * the identity is cleared around the call.
     */
    @Override
    public void registerDeathCallback(DeathCallback cb) throws RemoteException {
        long cTknId = Binder.clearCallingIdentity();

        try {
            SAFrameworkService.registerDeathCallback(cb);
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
    }
}
