/*
 * Serves accessory-manager commands from client apps over Binder. Command 1 registers a client and
 * returns a fresh id. Every other command looks that id up in sClientele and runs handleCommand
 * under this app's own identity; handleCommand's status goes back as "statusCode". Listing
 * accessories, setting the event callback and ending the connection need only a registered client;
 * the rest must first pass the admin check. Once a client gives a ResultReceiver, its
 * SAGenericFwConnection registers two receivers with the discovery classes and forwards their
 * events as a marshalled SamDevice parcel plus an error code. Command 5 or the death of the
 * client's binder removes the entry and unregisters those receivers.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.samsung.accessory.api.ICMDeathCallback;
import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessorymanager.SAPeerAccessory;
import com.samsung.android.sdk.accessorymanager.SAPolicyManager;
import com.samsung.android.sdk.accessorymanager.SamAccessoryManager;
import com.samsung.android.sdk.accessorymanager.SamDevice;
import com.samsung.discovery.api.SADiscoveryNative;
import com.samsung.discovery.core.SAAccessoryManager;
import com.samsung.discovery.core.SADiscoveryCore;
import com.samsung.discovery.core.SADiscoveryUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binder stub for ISAGenFrameworkManager, the accessory-manager API of SAGenericAdapter. A client
 * makes its connection with command 1 under client id -1 and sends every other command under the
 * id it got back; each answer carries "statusCode". Connect, disconnect, account and network
 * preference need the client package to request ACCESSORY_FRAMEWORK_ADMIN.
 */
public class SAGenericServiceNative extends ISAGenFrameworkManager.Stub {

    private static final String TAG = "SAGenericServiceNative";

    /**
     * Command 2 and any other unlisted number reach the second switch's default only after the
     * admin check, so they get STATUS_FAILURE if the package is an admin and
     * STATUS_PERMISSION_DENIED if it is not.
     */
    private static final int COMMAND_MAKE_FW_CONNECTION = 1;
    private static final int COMMAND_DISCONNECT = 3;
    private static final int COMMAND_GET_CONNECTED_ACCESSORIES = 4;
    private static final int COMMAND_TERMINATE_FW_CONNECTION = 5;
    private static final int COMMAND_ADD_ACCESSORY_CALLBACK = 6;
    private static final int COMMAND_SET_SAMSUNG_ACCOUNT = 7;
    private static final int COMMAND_CONNECT = 8;
    private static final int COMMAND_SET_NETWORK_PREFERENCE = 9;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILURE = -1;
    // SamAccessoryManager turns it into a SecurityException
    private static final int STATUS_PERMISSION_DENIED = 2;

    /**
     * Keys of the bundle sent to a client's ResultReceiver.
     */
    private static final String EXTRA_STATUS_CODE = "statusCode";
    private static final String EXTRA_ERROR_CODE = "errorcode";
    private static final String EXTRA_ACCESSORY = "accessory";

    // Event of the discovery core for a failed connection: its error goes to the client as the result code
    private static final int DEVICE_ERROR = 111;
    /**
     * All five lowest bits set (31), so getConnectedAccessories is asked about every one of these
     * transport flags at once.
     */
    private static final int ALL_TRANSPORTS = 1 | 2 | 4 | 8 | 16;

    /** The accessory-manager clients, by client id. */
    public static final Map<Long, SAGenericFwConnection> sClientele = new ConcurrentHashMap<Long, SAGenericFwConnection>();
    /**
     * Raised only inside the class lock in makeFrameworkConnection, so ids start at 1; the -1 used
     * with command 1 and the default 0 never name a client.
     */
    private static long sLastClientId = 0;

    /**
     * Needed only to store a new client's connection-manager policy.
     */
    private final Context mContext;

    public SAGenericServiceNative(Context context) {
        mContext = context;
    }

    /**
     * For command 1 the answer holds just "clientId", or nothing when the package is refused, and
     * carries no statusCode; every other command gets a statusCode.
     */
    @Override
    public Bundle sendCommand(long clientId, int command, Bundle params) throws RemoteException {
        Bundle result = new Bundle();
        // The caller is checked before the identity is cleared: after it, every caller is this app.
        if (command == COMMAND_MAKE_FW_CONNECTION) {
            String packageName = params.getString("packageName");
            if (packageName != null && SAPlatformUtils.isPackageNameRight(packageName)) {
                result.putLong("clientId", makeFrameworkConnection(packageName, params.getInt("sdkVersionCode"),
                        params.getByteArray("xmlArray")));
            } else {
                SALog.w(TAG, "Framework connection refused for " + packageName);
            }
            return result;
        }
        // The package name is checked again on every command, not only when the connection is
        // made, so a client whose package stops passing the check gets STATUS_FAILURE.
        SAGenericFwConnection client = sClientele.get(clientId);
        if (client == null || !SAPlatformUtils.isPackageNameRight(client.mPackageName)) {
            SALog.w(TAG, "Command " + command + " without a valid connection: " + clientId);
            result.putInt(EXTRA_STATUS_CODE, STATUS_FAILURE);
            return result;
        }
        // Clearing the identity lets the discovery and SCS calls run as this app. The finally
        // block restores it even if a handler throws, so the binder thread does not keep the
        // cleared identity.
        long cTknId = Binder.clearCallingIdentity();
        try {
            result.putInt(EXTRA_STATUS_CODE, handleCommand(clientId, client, command, params, result));
        } finally {
            Binder.restoreCallingIdentity(cTknId);
        }
        return result;
    }

    /**
     * The first switch handles commands that need only a registered client. Anything else falls
     * through to the admin check and then the second switch. Only the accessory list adds data to
     * result; every other command returns just its status.
     */
    private int handleCommand(long clientId, SAGenericFwConnection client, int command, Bundle params, Bundle result) {
        SALog.d(TAG, "Command " + command + " from " + client.mPackageName);
        switch (command) {
            case COMMAND_GET_CONNECTED_ACCESSORIES: {
                ArrayList<SamDevice> devices = new ArrayList<SamDevice>();
                // Each accessory is written by SAPeerAccessory and read back as a SamDevice from
                // the same parcel, so the two must share one parcel layout; the parcel is recycled
                // once read.
                for (SAFrameworkAccessory acc : SAAccessoryManager.getInstance().getConnectedAccessories(ALL_TRANSPORTS)) {
                    Parcel parcel = toParcel(acc, null);
                    devices.add(SamDevice.CREATOR.createFromParcel(parcel));
                    parcel.recycle();
                }
                result.putParcelableArrayList("connectedAccessories", devices);
                return STATUS_SUCCESS;
            }
            case COMMAND_ADD_ACCESSORY_CALLBACK:
                // Replaces any earlier receiver. A null receiver leaves the discovery
                // registrations in place but makes notifyAccessoryEvent drop every event.
                client.setAccessoryCallback((ResultReceiver) params.getParcelable("resultReceiver"));
                return STATUS_SUCCESS;
            case COMMAND_TERMINATE_FW_CONNECTION:
                // Removing before release means no later command or death callback can find this
                // client, so release runs once on this path.
                sClientele.remove(clientId);
                client.release();
                return STATUS_SUCCESS;
            default:
                break;
        }
        // A package that fails the check gets 2 back and the command is not run.
        if (!SAPlatformPermissionUtils.checkAdminPermission(client.mPackageName)) {
            return STATUS_PERMISSION_DENIED;
        }
        switch (command) {
            case COMMAND_CONNECT:
                // The status is STATUS_SUCCESS as soon as connectDevice returns; nothing here
                // waits for the link to come up.
                SADiscoveryNative.getInstance().connectDevice(params.getInt("transportType"), params.getString("address"),
                        params.getInt("autoConnectMode"));
                return STATUS_SUCCESS;
            case COMMAND_DISCONNECT:
                SADiscoveryNative.getInstance().disconnectDevice(params.getInt("transportType"), params.getString("address"));
                return STATUS_SUCCESS;
            // A false from setAccountAsynch gives the sum of the two SCS constants, not
            // STATUS_FAILURE.
            case COMMAND_SET_SAMSUNG_ACCOUNT:
                // The relay path checks the account; the client reports a refused one as SamAccount.ERROR_INVALID_PARAMS
                return SAScsCore.getInstance().setAccountAsynch(params.getString("guid"), params.getString("appId"),
                        params.getString("token"), params.getString("cc"), params.getInt("mcc"), params.getString("email"),
                        params.getString("appSecret"), params.getString("targetAppId"), params.getBoolean("dataNetwork"),
                        params.getInt("mnc"), params.getString("tokenSecret"))
                        ? STATUS_SUCCESS : SAScsCore.ERROR_SCS + SAScsCore.ERROR_ACCOUNT_INVALID_PARAMS;
            case COMMAND_SET_NETWORK_PREFERENCE: {
                // Bundle.getInt reads a missing key as 0, which is then judged like any other
                // value against the two accepted preferences.
                int preference = params.getInt("mobileNetwork");
                if (preference != SamAccessoryManager.NETWORK_PREFERENCE_DEFAULT
                        && preference != SamAccessoryManager.NETWORK_PREFERENCE_MOBILE) {
                    return SamAccessoryManager.ERROR_ASSISTMODE_INVALID_MODE;
                }
                SAScsCore.getInstance().setNetworkPreferenceAsynch(preference);
                return STATUS_SUCCESS;
            }
            default:
                SALog.w(TAG, "Unknown command " + command);
                return STATUS_FAILURE;
        }
    }

    private long makeFrameworkConnection(String packageName, int sdkVersionCode, byte[] policyXml) {
        long clientId;
        // The class lock makes the pre-increment atomic across concurrent binder threads, so two
        // clients never get the same id.
        synchronized (SAGenericServiceNative.class) {
            clientId = ++sLastClientId;
        }
        // The client's connection-manager policy counts from now until its package is removed
        if (policyXml != null) {
            // The policy is stored before the client enters sClientele, and a client that sends no
            // XML leaves the stored preferences untouched.
            SAPolicyManager.addCMToPrefs(packageName, policyXml, mContext);
        }
        sClientele.put(clientId, new SAGenericFwConnection(packageName));
        SALog.i(TAG, "Framework connection " + clientId + " made for " + packageName + " (sdk " + sdkVersionCode + ")");
        return clientId;
    }

    @Override
    public void registerDeathCallback(final long clientId, ICMDeathCallback callback) throws RemoteException {
        // An unknown client or a null callback is logged and ignored, and the caller is not told.
        if (callback == null || sClientele.get(clientId) == null) {
            SALog.w(TAG, "registerDeathCallback: invalid client " + clientId);
            return;
        }
        // The client's death ends its connection as a release would
        callback.asBinder().linkToDeath(new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                SALog.w(TAG, "Client " + clientId + " died");
                // remove returns null if command 5 already ended this client, so release is not
                // called a second time.
                SAGenericFwConnection client = sClientele.remove(clientId);
                if (client != null) {
                    client.release();
                }
            }
        }, 0);
    }

    /**
     * The accessory in SamDevice's parcel form (SAPeerAccessory writes it), from the framework
     * records, or from the event's extras once the records no longer hold it.
     */
    private static Parcel toParcel(SAFrameworkAccessory acc, Bundle extras) {
        // A null acc selects the extras branch, as notifyAccessoryEvent does for an id no longer
        // in the accessory map. Product, vendor and peer id are then null, and friendly name, id,
        // address and transport flags come from the event's extras.
        SAPeerAccessory device = (acc != null)
                ? new SAPeerAccessory(acc.getAddress(), acc.getId(), acc.getFriendlyName(), acc.getProductId(),
                        acc.getConnectivityFlags(), acc.getVendorId(), acc.getPeerId())
                : new SAPeerAccessory(extras.getString("android.accessory.device.extra.Address"),
                        extras.getLong("android.accessory.device.extra.Id"), extras.getString("android.accessory.device.extra.Name"),
                        null, extras.getInt("android.accessory.device.extra.Transport"), null, null);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * One accessory-manager client: its package and the result receiver its accessory events go to.
     */
    public static class SAGenericFwConnection {
        private final String mPackageName;
        /**
         * Null until command 6 and again after release; read without the lock in the notify
         * methods.
         */
        private ResultReceiver mAccessoryCallback;
        /**
         * -1 means no receivers are registered with the discovery classes.
         */
        private int mEventKey = -1;
        private int mErrorKey = -1;

        // Attach (114), detach (115, reason) and account (109, state) events of the accessories
        private final ResultReceiver mEventReceiver = new ResultReceiver(null) {
            // With a null Handler, ResultReceiver runs onReceiveResult directly on whichever
            // thread delivers the result.
            @Override
            protected void onReceiveResult(int event, Bundle extras) {
                notifyAccessoryEvent(event, extras);
            }
        };

        // Only the discovery core's connection errors
        private final ResultReceiver mErrorReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int event, Bundle extras) {
                if (event == DEVICE_ERROR) {
                    // The Error extra becomes both the result code and the bundle's errorcode, so
                    // the client sees the same value twice.
                    notifyAccessoryEvent(extras.getInt("android.accessory.device.extra.Error"), extras);
                }
            }
        };

        SAGenericFwConnection(String packageName) {
            mPackageName = packageName;
        }

        /**
         * Registration happens only on the first call; later calls just swap the callback. Because
         * release resets mEventKey, a call after release registers again.
         */
        synchronized void setAccessoryCallback(ResultReceiver callback) {
            mAccessoryCallback = callback;
            if (mEventKey == -1) {
                mEventKey = SADiscoveryUtil.addReceiver(mEventReceiver);
                mErrorKey = SADiscoveryCore.getInstance().addReceiver(mErrorReceiver);
            }
        }

        /**
         * Synchronized with setAccessoryCallback, so a release cannot interleave with registration
         * and leave a receiver registered.
         */
        synchronized void release() {
            mAccessoryCallback = null;
            if (mEventKey != -1) {
                SADiscoveryUtil.removeReceiver(mEventKey);
                SADiscoveryCore.getInstance().removeReceiver(mErrorKey);
                mEventKey = -1;
            }
        }

        private void notifyAccessoryEvent(int resultCode, Bundle extras) {
            // The field is read once into a local, so a concurrent release between the null check
            // and send cannot cause a NullPointerException; at worst one last event goes out.
            ResultReceiver callback = mAccessoryCallback;
            if (callback == null) {
                return;
            }
            // Bundle.getLong gives 0 when the id is absent, and that 0 is then looked up in the
            // accessory map.
            long id = extras.getLong("android.accessory.device.extra.Id");
            Parcel parcel = toParcel(SAAccessoryManager.getInstance().getsAccessoryMap().get(id), extras);
            Bundle b = new Bundle();
            // The client gets raw parcel bytes, so it must unmarshall them with the same layout.
            // The parcel is recycled only after marshall has copied it.
            b.putByteArray(EXTRA_ACCESSORY, parcel.marshall());
            b.putInt(EXTRA_ERROR_CODE, extras.getInt("android.accessory.device.extra.Error"));
            parcel.recycle();
            callback.send(resultCode, b);
        }

        /**
         * An error of the relay path without an accessory (e.g. SCS_INIT_ERROR with its cause).
         */
        public void notifyOnError(int resultCode, int errorCode) {
            // Sends only an error code with no accessory, and is silently dropped when no callback
            // is set.
            ResultReceiver callback = mAccessoryCallback;
            if (callback != null) {
                Bundle b = new Bundle();
                b.putInt(EXTRA_ERROR_CODE, errorCode);
                callback.send(resultCode, b);
            }
        }
    }
}
