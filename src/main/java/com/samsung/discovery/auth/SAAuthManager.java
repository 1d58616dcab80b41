/*
 * Runs a two-step, message-driven authentication for discovered devices and reports the outcome to
 * a caller-supplied Handler. handleAccAuthentication records the device, registers an AuthCallback
 * under its id, then posts a self-credential message and a peer-verification message to the
 * internal SAAuthHandler. That handler looks up the callback in the static sAuthDevices map by id
 * and invokes it, or posts DEVICE_ERROR to the outer handler when none is registered. When peer
 * verification reaches AuthCallback, the device leaves mRemoteDeviceList and is sent on as
 * DEVICE_ACCESSORY_FOUND. The static handler and map belong to the single instance from
 * getInstance.
 */
package com.samsung.discovery.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.core.SADiscoveryConstants;

import java.util.HashMap;
import java.util.Map;

public class SAAuthManager {
    private static final int CONFIRM_SELFCREDENTIALS = 0;
    private static final int CONFIRM_VERIFYPEERCREDENTIALS = 1;

    private static final String DEVICE_ID = "deviceId";
    /**
     * Taken from the nested handler class, so log lines from the manager and from the handler
     * share one tag.
     */
    private static final String TAG = SAAuthHandler.class.getSimpleName();

    private static SAAuthHandler sAuthHandler = null;

    private static SAAuthManager mAuthManager = null;

    /**
     * Callbacks keyed by device id; static so the static nested handler can reach them without an
     * outer instance.
     */
    private static Map<Long, ISAAuthCallback> sAuthDevices = null;

    /**
     * Outer handler that receives the DEVICE_ACCESSORY_FOUND and DEVICE_ERROR messages.
     */
    private static Handler sHandler = null;
    private AuthCallback mAuthCallback;

    // remote devices we are waiting for confirmation
    private final Map<Long, SADevice> mRemoteDeviceList;

    /**
     * The instance is built on the first call only; the handler argument of later calls is
     * ignored, so the first caller's handler receives every result.
     */
    public static SAAuthManager getInstance(Handler handler) {
        if (mAuthManager == null) {
            mAuthManager = new SAAuthManager(handler);
        }
        return mAuthManager;
    }

    @SuppressWarnings("deprecation")
    private SAAuthManager(Handler handler) {
        // Both branches give a plain Map; only the Map interface is used afterwards.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mRemoteDeviceList = new HashMap<Long, SADevice>();
            sAuthDevices = new HashMap<Long, ISAAuthCallback>();
        } else {
            mRemoteDeviceList = new ArrayMap<Long, SADevice>();
            sAuthDevices = new ArrayMap<Long, ISAAuthCallback>();
        }
        // Created without a Looper argument, so it handles messages on the looper of the thread
        // that first calls getInstance.
        sAuthHandler = new SAAuthHandler();
        sHandler = handler;
    }

    public void registerForAuthEvents(long devId, ISAAuthCallback callback) {
        SALogger.print(TAG, 2, 3, "registering call back for device " + devId);
        // A second registration for the same id replaces the earlier callback.
        sAuthDevices.put(devId, callback);
    }

    public void deRegisterForAuthEvents(long devId) {
        sAuthDevices.remove(devId);
    }

    public boolean retrieveSelfCredentials(long deviceId) {
        SALogger.print(TAG, 2, 3, "retrieveSelfCredentials. DeviceId=" + deviceId);
        // Only the device id travels in the message; the callback is looked up when the handler
        // runs, so it must be registered before then.
        Message msg = sAuthHandler.obtainMessage();
        msg.what = CONFIRM_SELFCREDENTIALS;
        Bundle b = new Bundle();
        b.putLong(DEVICE_ID, deviceId);
        msg.setData(b);
        sAuthHandler.sendMessage(msg);
        return true;
    }

    /**
     * Returns true at once; the outcome arrives later through onPeerCredentialsVerified.
     */
    public boolean verifyPeerCredentials(long deviceId, int len, String credentials) {
        SALogger.print(TAG, 2, 3, "verifyPeerCredentials. DeviceId= " + deviceId);
        Message msg = sAuthHandler.obtainMessage();
        msg.what = CONFIRM_VERIFYPEERCREDENTIALS;
        Bundle b = new Bundle();
        b.putLong(DEVICE_ID, deviceId);
        msg.setData(b);
        sAuthHandler.sendMessage(msg);
        return true;
    }

    public boolean handleAccAuthentication(SADevice device) {
        SALogger.print(TAG, 2, 3, "handleAccAuthentication, deviceId = " + device.getId());
        // Kept so AuthCallback can find the device when verification completes; a repeated call
        // for the same id overwrites the entry.
        mRemoteDeviceList.put(device.getId(), device);
        mAuthCallback = new AuthCallback();
        // Registration precedes the posts so the handler finds the callback; the messages are
        // handled in posting order, self credentials first.
        registerForAuthEvents(device.getId(), mAuthCallback);
        retrieveSelfCredentials(device.getId());
        verifyPeerCredentials(device.getId(), 100, "");
        return true;
    }

    /**
     * authStatus is only logged; the outgoing message carries the device alone.
     */
    private void sendAccessoryInformation(SADevice device, int authStatus) {
        SALogger.print(TAG, 2, 3, "sendAccessoryInformation enter Authentication result  "
                + authStatus);
        // Remove device from AccessoryList
        mRemoteDeviceList.remove(device.getId());
        // Send message to client
        Message msg = sHandler.obtainMessage();
        Bundle b = new Bundle();
        // Same key as in updateError, so receivers read the device the same way for both message
        // kinds.
        b.putParcelable("android.accessory.device.extra.Accessory", device);
        msg.what = SADiscoveryConstants.DEVICE_ACCESSORY_FOUND;
        msg.setData(b);
        sHandler.sendMessage(msg);
    }

    static void updateError(int error, SADevice device) {
        // Static so the nested handler can report failures; with a null device the bundle stays
        // empty and arg1 alone carries the error code.
        Message msg = sHandler.obtainMessage();
        msg.what = SADiscoveryConstants.DEVICE_ERROR;
        Bundle b = new Bundle();
        if (device != null)
            b.putParcelable("android.accessory.device.extra.Accessory", device);
        msg.setData(b);
        msg.arg1 = error;
        sHandler.sendMessage(msg);
    }

    /**
     * A new instance is made for each handleAccAuthentication call; it shares the outer
     * mRemoteDeviceList to match results to pending devices.
     */
    private class AuthCallback implements ISAAuthCallback {
        @Override
        public void onRetrieveSelfCredentials(long deviceId, int len, String credentials) {
            SALogger.print(TAG, 2, 3, "onRetrieveSelfCredentials enter, deviceId=" + deviceId);
            if (credentials != null)
                SALogger.print(TAG, 1, 3, "onRetrieveSelfCredentials credentials not null");
        }

        @Override
        public void onPeerCredentialsVerified(long deviceId, int result, int len, String keys) {
            SALogger.print(TAG, 2, 3, "onPeerCredentialsVerified enter, deviceId=" + deviceId
                    + ",result =" + result);
            // Null when the id never went through handleAccAuthentication or was already reported,
            // since sendAccessoryInformation removes it.
            SADevice acc = mRemoteDeviceList.get(deviceId);
            if (acc == null)
                SALogger.print(TAG, 0, 1, "DeviceId=" + deviceId + " is not present");
            else
                sendAccessoryInformation(acc, result);
        }
    }

    private static final class SAAuthHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ISAAuthCallback cb;
            Bundle b = msg.getData();
            switch (msg.what) {
                case CONFIRM_SELFCREDENTIALS: {
                    // getLong yields 0 when the key is absent; the value is boxed to Long for the
                    // map lookup.
                    Long id = b.getLong(DEVICE_ID);
                    cb = sAuthDevices.get(id);
                    if (cb == null) {
                        SALogger.print(TAG, 0, 0, "Self credentials failed = " + id);
                        updateError(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_SELF_CREDENTIALS_FAILED, null);
                    } else
                        cb.onRetrieveSelfCredentials(id, 0, "");
                    break;
                }
                case CONFIRM_VERIFYPEERCREDENTIALS: {
                    Long id = b.getLong(DEVICE_ID);
                    cb = sAuthDevices.get(id);
                    if (cb == null) {
                        SALogger.print(TAG, 0, 0, "Remote credentials failed = " + id);
                        updateError(SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED, null);
                    } else
                        cb.onPeerCredentialsVerified(id, 0, 0, "");
                    break;
                }
            }

        }

    }
}
