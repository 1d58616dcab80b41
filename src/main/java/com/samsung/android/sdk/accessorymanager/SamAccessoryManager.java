package com.samsung.android.sdk.accessorymanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.accessory.api.SAManagerConfig;
import com.samsung.android.sdk.SsdkUnsupportedException;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides Standard Accessory API’s details to support various communication transport supported
 * on Accessory Framework like BT/BT LE/WIFI/USB/SCS.
 * <p>
 * This class has to be used for all communication with peer Device. It provides following
 * functionalities:
 * <ul>
 * <li> get the list of connected accessories (peer-devices) </li>
 * <li> connect / disconnect a given peer-device over a request transport </li>
 * <li> get the callback on status of connectivity status and list of states as listed in 
 *        AccessoryEventListener interface </li>
 * </ul>
 * <p>
 * Below permission is required to manage peer connections.
 * <pre>&lt;uses-permission android:name="com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN"/&gt;</pre>
 * <p>
 * The methods {@link #connect(String, int)}, {@link #connect(String, int, int)} and
 * {@link #disconnect(String, int)} involve communication with the accessory framework, so
 * applications should call them from a worker thread and not from the UI Thread.
 * <p>
 * Following SamAccessoryManager event callback will be notified.
 * <ul>
 * <li> {@link AccessoryEventListener#onAccessoryConnected}</li>
 * <li> {@link AccessoryEventListener#onAccessoryDisconnected} invoked upon connection teardown for a given transport.</li>
 * <li>{@link AccessoryEventListener#onError} invoked whenever an error occurs. </li>
 * <li> {@link AccessoryEventListener#onAccountLoggedIn} invoked whenever peer scs accounts is logged-in. </li>
 * <li> {@link AccessoryEventListener#onAccountLoggedOut} invoked whenever peer scs account is logged-out. </li>
 * </ul>
 * <p>
 * <b>Note</b>: Account information should be set before SCS connection.
 * <pre>
 * try {
 *    int err = SamAccessoryManager.setAccount(guId, appId, targetAppId, userToken, countryCode, userId, 
 *                                             appSecret, dataNwType, mcc, mnc, smcIme);
 * } catch (IOException e) {
 *    Log.e(TAG, "setAccount", e);
 * }
 * </pre>
 */
public class SamAccessoryManager {

    /**
     * Logged on every getInstance call. VERSION is only reported and never compared.
     */
    private static String TAG = "SamAccessoryManager-SDK";
    private static String VERSION = "2.5.1";
    
    /**
     * Bundle keys of framework results. Depending on the result code, "errorcode" carries an
     * error, a disconnect reason or an account state.
     */
    private static final String EXTRA_ERROR_CODE = "errorcode";
    private static final String EXTRA_ACCESSORY = "accessory";

    /**
     * Compared with the errorcode extra only under DEVICE_STATE_CHANGED. Any other state value is
     * dropped without a callback.
     */
    private static final int ACCOUNT_LOGGED_IN = 2;
    private static final int ACCOUNT_LOGGED_OUT = 0;

    /**
     * Application Context
     */
    private Context mContext;

    /**
     * Whether connection to the manager service has been established or not
     */
    private boolean mIsConnected = false;

    /**
     * Stores a handle to the SamAccessoryManager object
     */
    private static SamAccessoryManager sOnlyInstance = null;

    /**
     * Created once and kept across getInstance calls. Its listener can be swapped through
     * updateCallback without registering it with the adapter again.
     */
    private ConntionEventReceiver mConnectionEventReceiver;

    /**
     * The object of this class is notified of changes in the connection state of accessory devices.
     * <p>
     * {@link #onError(SamDevice, int)} function will be called when the accessory framework (services) is failed or
     * unable to operate.
     * </p>
     * <p>
     * {@link #onAccessoryConnected(SamDevice)} function will be called when the accessory is connected to the Samsung Accessory Framework.
     * </p>
     * <p>
     * {@link #onAccessoryDisconnected(SamDevice, int)} function will be called when the accessory is disconnected from the Samsung Accessory Framework.
     * </p>
     * <p>
     * {@link #onAccountLoggedIn(SamDevice)} function will be called when the peer account is logged in.
     * </p>
     * <p>
     * {@link #onAccountLoggedOut(SamDevice)} function will be called when the peer account is logged out.
     * </p>
     */
    public interface AccessoryEventListener {

        /**
         * <p>
         * This function will be called when the accessory framework (services) is failed or unable to operate.
         * </p>
         * @param accessory The SamDevice object the error relates to, or NULL.
         * @param error  Error code indicating the reason.
         */

        public void onError(SamDevice accessory, int error);

        /**
         * <p>
         * This function will be called when the accessory is connected to the Samsung Accessory Framework.
         * </p>
         * @param accessory The Accessory object that's has been just connected.
         */

        public void onAccessoryConnected(SamDevice accessory);

        /**
         * <p>
         * This function will be called when the accessory is disconnected from the Samsung Accessory Framework.
         * </p>
         * @param accessory The disconnected accessory info.
         * @param error  Error code indicating the reason(whether it is normal or abnormal disconnection).
         * @see SamAccessoryManager#ACCESSORY_DISCONNECTED_NORMAL
         * @see SamAccessoryManager#ACCESSORY_DISCONNECTED_PACKET_CORRUPTION
         * @see SamAccessoryManager#ACCESSORY_DISCONNECTED_NETWORK_FAILURE
         * @see SamAccessoryManager#ACCESSORY_DISCONNECTED_UNPAIRED
         */

        public void onAccessoryDisconnected(SamDevice accessory, int error);

        /**
         * <p>
         * This function will be called when the peer account is logged in.
         * </p>
         * @param accessory LoggedIn Accessory info.
         */

        public void onAccountLoggedIn(SamDevice accessory);

        /**
         * <p>
         * This function will be called when the peer account is logged out.
         * </p>
         * @param accessory LoggedOut Accessory info.
         */
        public void onAccountLoggedOut(SamDevice accessory);
    }

    /**
     * The framework delivers accessory events through this receiver. In onReceiveResult each
     * result code leads to one listener method.
     */
    private static final class ConntionEventReceiver extends ResultReceiver {

        private AccessoryEventListener mEventCallback;

        /**
         * getInstance never builds one with a null listener. The listener becomes null only
         * through updateCallback(null).
         */
        public ConntionEventReceiver(Handler handler, AccessoryEventListener listener) {
            super(handler);
            mEventCallback = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            int errorCode;

            Log.d(TAG, " onReceiveResult: resultCode=" + resultCode);
            // This code is checked before the device bytes because it carries no device, so it is
            // reported with a null accessory.
            if (resultCode == SCS_INIT_ERROR) {
                errorCode = resultData.getInt(EXTRA_ERROR_CODE);
                Log.w(TAG, "Error in Account Config: " + errorCode);
                mEventCallback.onError(null, errorCode);
                return;
            }

            // Without device bytes only ERROR_FATAL reaches the listener. Any other code is logged
            // and dropped.
            byte[] bytes = resultData.getByteArray(EXTRA_ACCESSORY);
            if (bytes == null) {
                if (resultCode == ERROR_FATAL) {
                    Log.w(TAG, "Accessory Framework has died / disconnetced");
                    mEventCallback.onError(null, resultCode);
                } else {
                    Log.e(TAG, "No accessory instance to unmarshall.");
                }
                return;
            }

            Parcel parcel = null;
            SamDevice accessory = null;
            try {
                // The parcel comes from a shared pool, so the finally block recycles it even when
                // createFromParcel throws.
                parcel = Parcel.obtain();
                if (parcel != null) {
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the data position at the end of the bytes. Without this
                    // rewind every read would start past the data.
                    parcel.setDataPosition(0);
                    accessory = SamDevice.CREATOR.createFromParcel(parcel);
                }
            } finally {
                if (parcel != null) {
                    parcel.recycle();
                }
            }
            // This is reached only when no parcel could be obtained, and the event is then
            // dropped.
            if (accessory == null) {
                Log.e(TAG, "Unamrshalling accessory instance failed.");
                return;
            }
            // With no listener the device has still been unmarshalled, but the event is discarded.
            if (mEventCallback != null) {
                switch (resultCode) {
                case DEVICE_STATE_CHANGED:
                    errorCode = resultData.getInt(EXTRA_ERROR_CODE);
                    Log.d(TAG, " onReceiveResult: DEVICE_STATE_CHANGED and code: " + errorCode);
                    // State 2 means logged in and 0 means logged out. Any other state gives no
                    // callback.
                    if (errorCode == ACCOUNT_LOGGED_IN) {
                        mEventCallback.onAccountLoggedIn(accessory);
                    } else if (errorCode == ACCOUNT_LOGGED_OUT) {
                        mEventCallback.onAccountLoggedOut(accessory);
                    }
                    break;

                case DEVICE_ATTACHED:
                    Log.d(TAG, " onReceiveResult: DEVICE_ATTACHED");
                    mEventCallback.onAccessoryConnected(accessory);
                    break;

                case DEVICE_DETACHED:
                    // The disconnect reason is passed through unchanged, for example 257 for
                    // ACCESSORY_DISCONNECTED_NORMAL.
                    errorCode = resultData.getInt(EXTRA_ERROR_CODE);
                    Log.d(TAG, " onReceiveResult: DEVICE_DETACHED and error code 0x" + Integer.toHexString(errorCode));
                    mEventCallback.onAccessoryDisconnected(accessory, errorCode);
                    break;

                case SCS_CONNECT_ERROR:
                    errorCode = resultData.getInt(EXTRA_ERROR_CODE);
                    Log.d(TAG, "onReceiveResult: onError and result code 0x " + Integer.toHexString(resultCode)
                            + "; error(Hex) = " + Integer.toHexString(errorCode));
                    // Framework-internal SCS failures are reported as a server connection failure
                    if (errorCode == 104 || errorCode == -1879048181) {
                        errorCode = ERROR_SCS_CONNECTION_SERVER_FAILED;
                    } else if (errorCode == ERROR_ACCESSORY_BT_ALREADY_CONNECTED ||
                               errorCode == ERROR_ACCESSORY_SCS_ALREADY_CONNECTED) {
                        errorCode = ERROR_ANOTHER_TRANSPORT_TYPE_STILL_ACTIVE;
                    }
                    mEventCallback.onError(accessory, errorCode);
                    break;

                // A fatal result that does carry a device is still reported with a null accessory,
                // the same as in the branch without bytes.
                case ERROR_FATAL:
                    Log.w(TAG, "Accessory Framework has died / disconnetced");
                    mEventCallback.onError(null, resultCode);
                    break;

                default:
                    // Any other result code is forwarded as the error itself, together with the
                    // device.
                    Log.d(TAG, " onReceiveResult: onError and result code 0x" + Integer.toHexString(resultCode));
                    mEventCallback.onError(accessory, resultCode);
                    break;
                }
            }
        }

        /**
         * Null clears the listener, an equal listener is kept, and any other listener replaces the
         * current one.
         */
        public void updateCallback(AccessoryEventListener listener) {
            if (listener == null) {
                mEventCallback = null;
            } else if (listener.equals(mEventCallback)) {
                return;
            } else {
                mEventCallback = listener;
            }
        }
    }

    /**
     * Only getInstance calls this. The context from the first call is the one used for all later
     * framework lookups.
     */
    private SamAccessoryManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the accessory manager instance and registers the given listener for accessory events.
     * <p>
     * This method must be called first before initiating the connectivity with the accessory.
     * </p>
     * @param context Application context
     * @param listener Callback listener to notify accessory events
     * @return accessory manager instance to make call to specific accessory manager interfaces.
     * @throws IllegalArgumentException if context is null
     * @throws SsdkUnsupportedException if the accessory framework does not support the accessory manager features
     */
    public static synchronized SamAccessoryManager getInstance(Context context, AccessoryEventListener listener)
                                                throws com.samsung.android.sdk.SsdkUnsupportedException {

        if (context == null) {
            throw new IllegalArgumentException("Invalid argmument input.");
        }
        Log.d(TAG, "SamAccessoryManager version: " + VERSION);

        // Runs on every call before the singleton check, so an exception here propagates before
        // any instance is created.
        new Sam().initialize(context);

        // Later calls reuse the instance and its first context. A new context passed in is used
        // only by the call above and the SAManagerConfig check below.
        if (sOnlyInstance == null) {
            sOnlyInstance = new SamAccessoryManager(context);
            if (listener != null) {
                // With a null handler, ResultReceiver runs onReceiveResult on the binder thread
                // that delivers the result, so listener methods are not called on the main thread.
                sOnlyInstance.mConnectionEventReceiver = new ConntionEventReceiver(null, listener);
            } else {
                Log.d(TAG, "getInstance: eventCallback is null..");
            }
        }

        // This runs after the instance is created. If the framework is unsupported it throws here
        // and the singleton stays set, and a later call repeats the check.
        try {
            new SAManagerConfig(context);
        } catch (SsdkUnsupportedException e) {
            Log.e(TAG, "Accessory Framework: version:" + SAManagerConfig.getFrameworkVersion()
                        + " does not support AccessoryManager (separated) features.");
            throw e;
        }

        Log.d(TAG, "Default instance requested..");

        // This branch runs on the first call and on the first call after release. If the adapter
        // is null the flag stays false and the next call tries again.
        if (!sOnlyInstance.mIsConnected) {
            Log.d(TAG, "mOnlyInstance.mIsConnected is false");
            SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
            if (uAdapter == null) {
                sOnlyInstance.mIsConnected = false;
            } else {
                sOnlyInstance.mIsConnected = true;
                if (listener != null) {
                    // An existing receiver is registered again, with its listener replaced by the
                    // one passed on this call.
                    if (sOnlyInstance.mConnectionEventReceiver == null) {
                        sOnlyInstance.mConnectionEventReceiver = new ConntionEventReceiver(null, listener);
                    } else {
                        sOnlyInstance.mConnectionEventReceiver.updateCallback(listener);
                    }
                    uAdapter.registerAccessoryCallback(sOnlyInstance.mConnectionEventReceiver);
                    Log.d(TAG, "registerAccessoryCallback.. if case");
                }
            }
        } else {
            // When already connected, a receiver is created and registered only if none exists
            // yet. Otherwise the listener is swapped in place.
            if (listener != null) {
                if (sOnlyInstance.mConnectionEventReceiver == null) {
                    sOnlyInstance.mConnectionEventReceiver = new ConntionEventReceiver(null, listener);
                    SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
                    if (uAdapter != null) {
                        uAdapter.registerAccessoryCallback(sOnlyInstance.mConnectionEventReceiver);
                        Log.d(TAG, "registerAccessoryCallback.. else if case");
                    } else {
                        Log.d(TAG, "uAdapter is null..");
                    }
                } else {
                    sOnlyInstance.mConnectionEventReceiver.updateCallback(listener);
                }
            }
        }
        return sOnlyInstance;
    }

    /**
     * Connects to the accessory device using {@link #ASSISTMODE_DEFAULT}.
     * <p>
     * The accessory connection will be intimated through the {@link AccessoryEventListener#onAccessoryConnected} method.<br>
     * If "transportAddress" is a wrong string or the transport type is not supported,
     * then it will throw the IllegalArgumentException.
     * </p>
     *
     * @param transportAddress The address of the transport used to connect to the accessory
     * @param transportType The type of the physical accessory device connection. See {@link #TRANSPORT_BT}, {@link #TRANSPORT_BLE},
     *                      {@link #TRANSPORT_WIFI}, {@link #TRANSPORT_USB} and {@link #TRANSPORT_SCS}.
     * 
     * @throws IllegalArgumentException if transportAddress is empty String or the transportType is invalid
     * @throws IOException If the operation fails
     */
    public void connect(String transportAddress, int transportType) throws IOException {
        connect(transportAddress, transportType, ASSISTMODE_DEFAULT);
    }

    /**
     * Connects to the accessory device in a specific mode.
     * <p>
     * The accessory connection will be intimated through the {@link AccessoryEventListener#onAccessoryConnected} method.<br>
     * If "transportAddress" is a wrong string or the transport type is not supported,
     * then it will throw the IllegalArgumentException.
     * </p>
     *
     * @param transportAddress The address of the transport used to connect to the accessory
     * @param transportType The type of the physical accessory device connection. See {@link #TRANSPORT_BT}, {@link #TRANSPORT_BLE},
     *                      {@link #TRANSPORT_WIFI}, {@link #TRANSPORT_USB} and {@link #TRANSPORT_SCS}.
     * @param assistMode One of {@link #ASSISTMODE_DEFAULT}, {@link #ASSISTMODE_LIMITED} and {@link #ASSISTMODE_STICKY}.
     * @throws IllegalArgumentException if transportAddress is empty String or the transportType is invalid
     * @throws SecurityException if the {@link #ACCESSORY_ADMIN_PERMISSION} permission is missing
     * @throws IOException If the operation fails
     */

    public void connect(String transportAddress, int transportType, int assistMode) throws IOException {
        // Arguments are checked before the framework is contacted, so bad input throws
        // IllegalArgumentException and no request is sent.
        validateTransportDetails(transportAddress, transportType);
        Log.i(TAG, "connect:" + SAManagerConfig.printForLog(transportAddress) + " Transport:" + transportType + " mode:" + assistMode);
        // sOnlyInstance is the only instance ever constructed, so this is the same object and
        // context as this.
        SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter == null) {
            throw new IOException("Connect:" + "Accessory Framework does not support Accessory Manager features.");
        }
        else{
            if(!uAdapter.isAccessoryCallbackSet()) {   // If callback not registered, set the callback of client, if available.
                if (sOnlyInstance.mConnectionEventReceiver != null) {
                    uAdapter.registerAccessoryCallback(sOnlyInstance.mConnectionEventReceiver);
                }
            }
        }
        // A zero return means only that the request was accepted. The outcome arrives later
        // through onAccessoryConnected or onError.
        int ret = uAdapter.connect(transportAddress, transportType, assistMode);
        // A return of 2 is a permission failure and becomes SecurityException. Every other nonzero
        // code becomes a plain IOException, and its value is not kept.
        if (ret == 0) {
            Log.d(TAG, "Connect requested successfully for address:" + SAManagerConfig.printForLog(transportAddress) + " Transport Type:"
                                + transportType);
        } else if (ret == ERROR_PERMISSION) {
            throw new SecurityException(ACCESSORY_ADMIN_PERMISSION
                    + " Permission is required to call connect/disconnect");
        } else {
            throw new IOException("Connect request failed");
        }
    }

    /**
     * Disconnect the accessory device for specific transport.
     * <p>
     * Framework will trigger the {@link AccessoryEventListener#onAccessoryDisconnected} on successfully disconnection.<br>
     * </p>
     * @param transportAddress The address of the transport used to connect to the accessory
     * @param transportType The type of the physical accessory device connection. See {@link #TRANSPORT_BT}, {@link #TRANSPORT_BLE},
     *                      {@link #TRANSPORT_WIFI}, {@link #TRANSPORT_USB} and {@link #TRANSPORT_SCS}.
     * @throws IllegalArgumentException if transportAddress is empty String or the transportType is invalid
     * @throws SecurityException if the {@link #ACCESSORY_ADMIN_PERMISSION} permission is missing
     * @throws IOException If the operation fails
     */
    public void disconnect(String transportAddress, int transportType) throws IOException {
        // Uses the same argument checks and callback re-registration as connect.
        validateTransportDetails(transportAddress, transportType);
        Log.d(TAG, "disconnect:" + SAManagerConfig.printForLog(transportAddress) + " Transport:" + transportType);
        SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter == null) {
            throw new IOException("Disconnect:" + "Accessory Framework does not support Accessory Manager features.");
        }
        else{
            if(!uAdapter.isAccessoryCallbackSet()) {   // If callback not registered, set the callback of client, if available.
                if (sOnlyInstance.mConnectionEventReceiver != null) {
                    uAdapter.registerAccessoryCallback(sOnlyInstance.mConnectionEventReceiver);
                }
            }
        }
        // A zero return means only that the request was accepted. onAccessoryDisconnected reports
        // the actual teardown.
        int ret = uAdapter.disconnect(transportAddress, transportType);
        if (ret == 0) {
            Log.d(TAG, "Disconnect requested successfully for address:" + SAManagerConfig.printForLog(transportAddress)
                    + " Transport Type:" + transportType);
        } else if (ret == ERROR_PERMISSION) {
            throw new SecurityException(ACCESSORY_ADMIN_PERMISSION
                    + " Permission is required to call connect/disconnect");
        } else {
            throw new IOException("Disconnect request failed");
        }
    }

    /**
     * Sets a network preference for connectivity.
     * 
     * @param preference Network preference for connectivity.
     * See {@link #NETWORK_PREFERENCE_DEFAULT} and {@link #NETWORK_PREFERENCE_MOBILE}
     * @return the result returned by the accessory framework
     * @throws IOException If the operation fails
     */
    public int setNetworkPreference(int preference) throws IOException {
        // Unlike connect, this returns the framework result unchanged, and a permission failure
        // does not throw.
        SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter == null) {
            throw new IOException("setAccount():" + "Accessory Framework does not support Accessory Manager features.");
        }
        return uAdapter.setNetworkPreference(preference);
    }

    /**
     * Sets the account details used for the SCS transport.
     * <p>
     * This method must be called before initiating the connectivity with the accessory over SCS transport.
     * {@link #getInstance(Context, AccessoryEventListener)} must have been called before.
     * </p>
     *
     * @param guId                                   GUID of the installed Target APP ID.
     * @param appId                                  Global APP ID defined for the accessory services.
     * @param targetAppId                            Samsung Apps ID of the target app.
     * @param token                                  User AccessToken associated to the account.
     * @param countryCode                            Country code for the current mobile network.
     * @param userId                                 User's Samsung account Id.
     * @param appSecret                              App secret key.
     * @param dataNwType                             Whether the data network is enabled.
     * @param mcc                                    Mobile Country Code for the current mobile network.
     * @param mnc                                    Mobile Network Code for the current mobile network.
     * @param smcIme                                 User SMC account IMEI
     * 
     * @return Zero on success
     * @throws SecurityException if the {@link #ACCESSORY_ADMIN_PERMISSION} permission is missing
     * @throws IOException If the operation fails
     */
    public static int setAccount(String guId, String appId, String targetAppId, String token, String countryCode,
            String userId, String appSecret, boolean dataNwType, int mcc, int mnc, String smcIme) throws IOException {

        Log.i(TAG, "Calling deprecated API");
        // sOnlyInstance stays null until getInstance has created it, so this static call must come
        // after getInstance.
        if (sOnlyInstance == null) {
            throw new IOException("sOnlyInstance is null");
        }

        SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter == null) {
            throw new IOException("setAccount():" + "Accessory Framework does not support Accessory Manager features.");
        }
        int result = uAdapter.setAccount(guId, appId, targetAppId, token, countryCode, userId, appSecret, dataNwType,
                mcc, mnc, smcIme);

        // Only a permission failure (2) throws. Other nonzero codes are returned for the caller to
        // check.
        if (result == 0) {
            Log.i(TAG, "Account details successfully set");
        } else if (result == ERROR_PERMISSION) {
            throw new SecurityException(ACCESSORY_ADMIN_PERMISSION
                    + " Permission is required to set the Account info.");
        }
        return result;
    }

    /**
     * Reached through SamAccount.activate and subject to the same getInstance precondition as the
     * public overload.
     */
    static int setAccount(SamAccount account) throws IOException {
        
        if (sOnlyInstance == null) {
            throw new IOException("sOnlyInstance is null");
        }

        SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter == null) {
            throw new IOException("setAccount():" + "Accessory Framework does not support Accessory Manager features.");
        }
        // Each account field goes into a fixed argument position: email is passed as userId and
        // tokenSecret as smcIme. No field is checked for null first.
        int result = uAdapter.setAccount(account.getGuId(), account.getAppId(), account.getTargetAppId(),
                account.getToken(), account.getCountryCode(), account.getEmail(), account.getAppSecret(),
                account.isDataNetworkEnabled(), account.getMcc(), account.getMnc(), account.getTokenSecret());

        if (result == 0) {
            Log.i(TAG, "Account details successfully set");
        } else if (result == ERROR_PERMISSION) {
            throw new SecurityException(ACCESSORY_ADMIN_PERMISSION
                    + " Permission is required to set the Account info.");
        }

        return result;
    }

    /**
     * Retrieves the list of connected accessories.
     *
     * @return the list of all connected accessories, or null if the accessory framework is not available
     *
     * @see AccessoryEventListener
     */
    public List<SamDevice> getConnectedAccessories() {
        SAGenericAdapter uAdapter;
        List<SamDevice> accessories;

        Log.d(TAG, "connectedAccessories");

        // Returns null, not an empty list, when the framework adapter is unavailable, so callers
        // must handle both.
        uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
        if (uAdapter != null) {
            accessories = uAdapter.getConnectedAccessories();
        } else {
            accessories = null;
        }
        return accessories;
    }

    /**
     * Releases the connection to the accessory framework held by SamAccessoryManager.
     */

    public void release() {
        Log.d(TAG, "release");
        // The singleton and its receiver survive release, and only the flag is reset. The next
        // getInstance fetches the adapter again and re-registers the receiver. A second release
        // does nothing.
        if (sOnlyInstance.mIsConnected) {
            SAGenericAdapter uAdapter = SAGenericAdapter.getInstance(sOnlyInstance.mContext);
            if (uAdapter != null) {
                uAdapter.release();
            }
            sOnlyInstance.mIsConnected = false;
        }
    }

    /**
     * Error code indicating that the accessory framework has died or disconnected.
     */
    public static final int ERROR_FATAL = 2048;

    /**
     * Constant indicating accessory not connected
     */
    public static final int ERROR_ACCESSORY_NOT_CONNECTED = -1879048176;


    /**
     * Constant indicating accessory not paired
     */
    public static final int ERROR_ACCESSORY_NOT_PAIRED = -1879048171;

    /**
     * Constant indicating previously requested operation is already in-progress
     */
    public static final int ERROR_OPERATION_IN_PROGRESS = -1879048173;

    /**
     * Constant indicating incompatible accessory framework
     */
    public static final int ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE = -1610612723;

    /**
     * Constant indicating error in socket creation
     */
    public static final int ERROR_SOCKET_CREATION_FAILED = -1610612731;

    /**
     * Constant indicating error in socket connection
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_SOCKET_CONNECT_FAILED = -1610612729;

    /**
     * Constant indicating error in socket closing
     *
     * @see #disconnect(String, int)
     */
    public static final int ERROR_SOCKET_CLOSE_FAILED = -1610612728;

    /**
     * Constant indicating error in socket read/write
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_SOCKET_READ_WRITE_FAILED = -1610612724;

    /**
     * Constant indicating that the socket connect attempt timed out.
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_SOCKET_CONNECT_TIMEOUT = -1610612726;

    /**
     * Constant indicating that the target is not allowed for connect operation
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_CATEGORY_NOT_ALLOWED = -1610612718;

    /**
     * Constant indicating that a connection is ongoing.
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_ONGOING_CONNECTION = -1610612717;

    /**
     * Constant indicating that the target is already connected.
     * @see #connect(String, int)
     */
    public static final int ERROR_ACCESSORY_ALREADY_CONNECTED = -1879048177;

    /**
     * Constant indicating that new connection request is exceeding the maximum limit for the accessory objects
     *
     * @see #connect(String, int)
     */
    public static final int ERROR_EXCEED_MAX_CONNECTIONS = -1610612719;

    /**
     * Constant indicating that new connect request will be rejected since already different Transport type 
     * connected on the same accessory connection.
     * 
     * @see #connect(String, int)
     */
    public static final int ERROR_ANOTHER_TRANSPORT_TYPE_STILL_ACTIVE = -1073741823;

    /**
     * Disconnect reason: packet corruption.
     */
    public static final int ACCESSORY_DISCONNECTED_PACKET_CORRUPTION = 256;

    /**
     * Disconnect reason: normal disconnection.
     */
    public static final int ACCESSORY_DISCONNECTED_NORMAL = 257;

    /**
     * Disconnect reason: network failure.
     */
    public static final int ACCESSORY_DISCONNECTED_NETWORK_FAILURE = 258;

    /**
     * Disconnect reason: accessory unpaired.
     */
    public static final int ACCESSORY_DISCONNECTED_UNPAIRED = 260;

    /**
     * Result code indicating an error during SCS connection.
     */
    private static final int SCS_CONNECT_ERROR = -805306367;

    /**
     * Constant indicating that the target accessory is already connected on SCS transport.
     */
    private static final int ERROR_ACCESSORY_SCS_ALREADY_CONNECTED = -1073741822;

    /**
     * Constant indicating that the target accessory is already connected on BT transport.
     */
    private static final int ERROR_ACCESSORY_BT_ALREADY_CONNECTED = -1073741823;

    /**
     * Result code indicating an error during SCS account configuration.
     *
     * @see AccessoryEventListener#onError(SamDevice, int)
     */
    private static final int SCS_INIT_ERROR = 100;

    /**
     * Permission required to manage the accessory connection.
     */
    public static final String ACCESSORY_ADMIN_PERMISSION = "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN";

    /**
     * Default assist mode for the connectivity.
     */
    public static final int ASSISTMODE_DEFAULT = 0;

    /**
     * Limited assist mode for the connectivity.
     */

    public static final int ASSISTMODE_LIMITED = 1;

    /**
     * Sticky assist mode for the connectivity.
     */

    public static final int ASSISTMODE_STICKY = 2;

    /**
     * Constant indicating that the connectivity is not supported for the assist mode.
     *
     * @see #setNetworkPreference(int)
     */
    public static final int ERROR_ASSISTMODE_CONNECTIVITY_NOT_SUPPORTED = -536870910;

    /**
     * Constant indicating invalid network preference mode.
     *
     * @see #setNetworkPreference(int)
     */
    public static final int ERROR_ASSISTMODE_INVALID_MODE = -536870911;

    /**
     * Framework return code for a missing admin permission. connect, disconnect and setAccount
     * turn it into SecurityException.
     */
    private static final int ERROR_PERMISSION = 2;

    static final String ACTION_ACCESSORY_ATTACHED = "android.accessory.device.action.ATTACHED";
    static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";

    static final String ACTION_ACCESSORY_ATTACHED_EVENT = "com.samsung.accessory.device.action.ACCESSORY_ATTACHED";
    static final String ACTION_ACCESSORY_DETACHED_EVENT = "com.samsung.accessory.device.action.ACCESSORY_DETACHED";

    /* Information to client if the socket connection is requested */
    static final int SOCKET_CONNECTION_REQUESTED = 0;
    static final int SOCKET_DISCONNECTION_REQUESTED = 0;

    /**
     * Defines a constant value of  WIFI transport type
     */
    public static final int TRANSPORT_WIFI = 1;

    /**
     * Defines a constant value of Bluetooth transport type
     */
    public static final int TRANSPORT_BT = 2;

    /**
     * Defines a constant value of BLE transport type
     */
    public static final int TRANSPORT_BLE = 4;

    /**
     * Defines a constant value of USB transport type
     */
    public static final int TRANSPORT_USB = 8;

    /**
     * Defines a constant value of SCS transport type
     */
    public static final int TRANSPORT_SCS = 16;

    /**
     * Defines a constant value for Network type Default  
     */
    public static final int NETWORK_PREFERENCE_DEFAULT = 0;

    /**
     * Defines a constant value for mobile network preference
     */
    public static final int NETWORK_PREFERENCE_MOBILE = 1;

    /**
     * SCS failure codes are delivered through onError. SCS_CONNECT_ERROR results with errorcode
     * 104 or -1879048181 are rewritten to ERROR_SCS_CONNECTION_SERVER_FAILED.
     */
    public static final int ERROR_SCS_CONNECTION_PEER_FAILED = -1342177273;
    public static final int ERROR_SCS_CONNECTION_SERVER_FAILED = -1342177274;
    public static final int ERROR_SCS_PEER_ID_NOT_FOUND = -1342177275;
    public static final int ERROR_SCS_ACCOUNT_AUTHENTICATION_FAILED = -1342177278;
    public static final int ERROR_SCS_ACCOUNT_INITIALIZATION_FAILED = -1342177279;
    public static final int ERROR_SCS_ACCOUNT_NOT_FOUND = -1342177276;

    /**
     * Private result codes from the framework, dispatched in onReceiveResult.
     */
    private static final int DEVICE_STATE_CHANGED  = 109;
    private static final int DEVICE_ATTACHED = 114;
    private static final int DEVICE_DETACHED = 115;

    private void validateTransportDetails(String transportAddress, int transportType) {
        // A null or empty address is rejected for every transport type before the type is checked.
        if (transportAddress == null || transportAddress.length() == 0) {
            throw new IllegalArgumentException("Invalid transport address");
        }
        // Only single transport values are accepted. They are powers of two (1, 2, 4, 8, 16), so a
        // combined value such as 3 reaches default and throws.
        switch (transportType) {
        case SamAccessoryManager.TRANSPORT_BT:
            // Six groups of two uppercase hex digits, each separator ':' or '-' and mixable.
            // "00:1A:7D:DA:71:13" passes and "00:1a:7d:da:71:13" fails.
            Pattern pattern = Pattern.compile("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$");
            Matcher matcher = pattern.matcher(transportAddress);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid BT Address:" + transportAddress);
            }
        // BT falls through to the shared break once its address has matched.
        case SamAccessoryManager.TRANSPORT_BLE:
        case SamAccessoryManager.TRANSPORT_USB:
        case SamAccessoryManager.TRANSPORT_SCS:
        case SamAccessoryManager.TRANSPORT_WIFI:
            break;
        default:
            throw new IllegalArgumentException("Invalid transport type:" + transportType);
        }
    }
}
