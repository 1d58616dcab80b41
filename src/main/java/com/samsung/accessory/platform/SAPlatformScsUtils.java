/*
 * Bridges Android device events to the SCS core. A shutdown broadcast triggers an asynchronous
 * log-off, and network changes are forwarded through changeScsNetworkType as a network type plus
 * an active flag. Below API R the connectivity broadcast drives those network updates; from R on,
 * a NetworkCallback for cellular or Wi-Fi internet networks does. In both cases a telephony
 * listener also reacts to mobile data connecting. Shared static state holds one reusable partial
 * wake lock and a one-shot remote callback that notifyScsNetworkChangedEvent reports to and then
 * clears.
 */
package com.samsung.accessory.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.samsung.accessory.api.ISANetworkConnectionCallback;
import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.utils.logging.SALog;

public class SAPlatformScsUtils {
    private static final String TAG = SAPlatformScsUtils.class.getSimpleName();

    /**
     * Created lazily by the first scsWakeLockStart and reused afterwards; only touched inside the
     * synchronized start and stop methods.
     */
    private static PowerManager.WakeLock sScsWakeLock;
    /**
     * True only between a successful registerNetworkCallback and unregisterNetworkCallback. It
     * stops a second register from adding another callback and stops an unregister from passing a
     * callback that was never registered.
     */
    private static boolean sIsAlreadyRegistered = false;
    private static SAConnectionStateNetworkCallback sConnectionStateNetworkCallback = null;

    /**
     * Set together with sNetworkType by setScsnetworkCallback and consumed by a single
     * notifyScsNetworkChangedEvent call.
     */
    private static ISANetworkConnectionCallback sScsNetworkCallback;
    private static int sNetworkType;

    /**
     * Kept after creation so the same instance can later be passed with LISTEN_NONE to stop
     * listening.
     */
    private static MyPhoneStateListener sPhoeStateChangeListener;

    private static final String EXTRA_KEY_NETWORKTYPE = "networkType";
    private static final String EXTRA_KEY_ERRORCODE = "errorcode";

    private static final int NETWORK_CHANGE_ERROR_NONE = 0;

    /**
     * Handles shutdown on every API level, and connectivity broadcasts only below R.
     */
    private static BroadcastReceiver sDeviceStateOnScsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                SALog.w(TAG, "ShutDown! Scs will be terminated!");
                SAScsCore.getInstance().logOffAsynch();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) &&
                    SAPlatformUtils.isApiLevelBelowR()) {
                // The API check matches registerConnectionChangeReceiver, which adds this action
                // to the filter only below R; from R on, SAConnectionStateNetworkCallback delivers
                // these updates instead.
                int newNwType = SAPlatformUtils.getCurrentNetworkType();
                SALog.w(TAG, "Connectivity Action Intent");
                changeScsNetworkType(newNwType);
            }
        }
    };

    /**
     * Replaces any pending callback, so only the most recent caller is answered by the next
     * notification.
     */
    public static void setScsnetworkCallback(final ISANetworkConnectionCallback scsNetworkCallback, final int networkType) {
        sScsNetworkCallback = scsNetworkCallback;
        sNetworkType = networkType;
    }

    /**
     * Reports the stored type with error code 0 (no error). A RemoteException is only logged.
     */
    public static void notifyScsNetworkChangedEvent() {
        if (sScsNetworkCallback != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_KEY_NETWORKTYPE, sNetworkType);
            bundle.putInt(EXTRA_KEY_ERRORCODE, NETWORK_CHANGE_ERROR_NONE);
            try {
                sScsNetworkCallback.onNetworkConnectionResponse(bundle);
            } catch (final RemoteException e) {
                SALog.i(TAG, "RemoteException happened : " + e.getMessage());
            }
        }
        else {
            SALog.v(TAG, "sScsNetworkCallback not set");
        }

        // Cleared on every path, including when it was unset or the remote call failed, so each
        // set produces at most one notification.
        sScsNetworkCallback = null;
    }

    public static void changeScsNetworkType(int networkType) {
        // The active flag is read from the current network at call time, independent of the type
        // passed in.
        SAScsCore.getInstance()
                .updateNetworkStateAsynch(networkType, isConnectionActive());
    }

    /**
     * A null current NetworkInfo yields false.
     */
    public static boolean isConnectionActive() {
        NetworkInfo currentNetwork = SAPlatformUtils.getCurrentNetworkInfo();
        return ((currentNetwork != null) && currentNetwork.isConnectedOrConnecting());
    }

    public static synchronized void scsWakeLockStop() {
        // Clearing the binder identity makes the wake lock calls run as this process rather than
        // as a remote caller. The finally block restores it on every path.
        final long token = Binder.clearCallingIdentity();
        try {
            scsWakeLockStopInternal();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Duration is the acquire timeout in milliseconds, after which the lock is released
     * automatically.
     */
    public static synchronized void scsWakeLockStart(final long duration) {
        final long token = Binder.clearCallingIdentity();

        try {
            final Context context = SAPlatformUtils.getContext();
            if (context == null) {
                SALog.w(TAG, "Failed to acquire wake lock! Null context!");
                return;
            }

            // If the power service is unavailable, the lock stays null, so a later start tries to
            // create it again.
            if (sScsWakeLock == null) {
                sScsWakeLock = createPartialWakeLock(context);
                if (sScsWakeLock == null) {
                    SALog.w(TAG, "Failed to create partial wakelock!!!");
                    return;
                }
            } else {
                // Releasing a lock that is still held before reacquiring gives it a fresh timeout
                // instead of stacking holds. For example, start(5000) followed 1000 ms later by
                // start(3000) leaves the lock held until 3000 ms after the second call.
                scsWakeLockStopInternal();
            }

            sScsWakeLock.acquire(duration);
            SALog.v(TAG, "acquired partial wakelock for " + duration + "ms");
        } finally {
            Binder.restoreCallingIdentity(token);
        }

    }

    private static void scsWakeLockStopInternal() {

        // The isHeld check avoids releasing an unheld lock, which PowerManager rejects with an
        // exception.
        if ((sScsWakeLock != null) && (sScsWakeLock.isHeld())) {
            sScsWakeLock.release();
        }

    }

    private static PowerManager.WakeLock createPartialWakeLock(final Context context) {

        final PowerManager powerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        if (powerManager == null) {
            SALog.w(TAG, "Failed to get the POWER_SERVICE!");
            return null;
        }

        // A partial wake lock keeps the CPU running while the screen may be off. It is tagged with
        // the class name.
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    }

    public static synchronized void registerConnectionChangeReceiver() {
        Context context = SAPlatformUtils.getContext();
        if (context == null) {
            SALog.w(TAG, "Cannot register for connection state change event! Context is null!");
            return;
        }

        IntentFilter filter = new IntentFilter();
        // The filter gets the connectivity action only below R, so the receiver never sees it on
        // later versions.
        if (SAPlatformUtils.isApiLevelBelowR()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        filter.addAction(Intent.ACTION_SHUTDOWN);

        context.registerReceiver(sDeviceStateOnScsReceiver, filter);

        // From R on, connectivity changes come from the registered NetworkCallback instead of the
        // broadcast.
        if (!SAPlatformUtils.isApiLevelBelowR()) {
            registerNetworkCallback(context);
        }

        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Returning here leaves the receiver, and on R or later the network callback, registered
        // without a telephony listener.
        if (telephonyManager == null) {
            SALog.w(TAG, "Cannot retrieve the TelephonyManager service instance!");
            return;
        }

        if (sPhoeStateChangeListener == null) {
            sPhoeStateChangeListener = new MyPhoneStateListener();
        }

        telephonyManager.listen(sPhoeStateChangeListener, PhoneStateListener.
                LISTEN_DATA_CONNECTION_STATE);
    }

    private static synchronized void registerNetworkCallback(Context context) {
        if (sIsAlreadyRegistered) {
            SALog.v(TAG, "Network callback for Connectivity Action already registered");
            return;
        }

        final ConnectivityManager connMgr = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        SALog.v(TAG, "Network callback for Connectivity Action");
        sConnectionStateNetworkCallback = new SAConnectionStateNetworkCallback();
        // Listing two transport types matches a network that has either one. The network must also
        // have internet capability.
        connMgr.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), sConnectionStateNetworkCallback);
        sIsAlreadyRegistered = true;
    }

    public static void unregisterConnectionChangeReceiver() {
        Context context = SAPlatformUtils.getContext();
        if (context == null) {
            SALog.w(TAG, "Cannot unregister for connection state change event! Context is null!");
            return;
        }

        // The order is: stop the telephony listener, unregister the receiver, then remove the
        // network callback. An IllegalArgumentException from unregisterReceiver skips the network
        // callback step.
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && sPhoeStateChangeListener != null) {
                telephonyManager.listen(sPhoeStateChangeListener, PhoneStateListener.
                        LISTEN_NONE);
            }
            context.unregisterReceiver(sDeviceStateOnScsReceiver);
            if (!SAPlatformUtils.isApiLevelBelowR()) {
                unregisterNetworkCallback(context);
            }
        } catch (final IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    private static synchronized void unregisterNetworkCallback(Context context) {
        if (!sIsAlreadyRegistered) {
            SALog.v(TAG, "Network callback for Connectivity Action Not registered");
            return;
        }

        SALog.v(TAG, "Unregister Network callback for Connectivity Action");
        ConnectivityManager connMgr = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            connMgr.unregisterNetworkCallback(sConnectionStateNetworkCallback);
        }
        // Cleared even when ConnectivityManager is unavailable, so a later register adds a new
        // callback.
        sIsAlreadyRegistered = false;
    }

    private static class SAConnectionStateNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            SALog.i(TAG, "Connection Available");
            // Reports the current network's type, which can differ from the network that just
            // became available.
            changeScsNetworkType(SAPlatformUtils.getCurrentNetworkType());
        }

        @Override
        public void onLost(Network network) {
            SALog.i(TAG, "Connection Lost");
            // A lost network reports the current type while another network is still active, or
            // the default type otherwise; the active flag is read from the current network.
            if (isConnectionActive()) {
                changeScsNetworkType(SAPlatformUtils.getCurrentNetworkType());
            } else {
                changeScsNetworkType(SAPlatformUtils.NETWORK_TYPE_DEFAULT);
            }
        }
    }

    protected static class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            Context context = SAPlatformUtils.getContext();
            if (context == null) {
                SALog.w(TAG, "onDataConnectionStateChanged : Context is null!");
                return;
            }
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only DATA_CONNECTED is handled; disconnects and other states fall through without an
            // update.
            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                    final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // Skipped when the active network is Wi-Fi, so a mobile data connect does not
                    // replace the Wi-Fi type. Otherwise the telephony network type is mapped
                    // through SAPlatformInternals.getMobileNetworkType before being forwarded.
                    if (activeNetInfo != null && activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        changeScsNetworkType(SAPlatformInternals.getMobileNetworkType(networkType));
                        SALog.v(TAG, "onDataConnectionStateChanged. state:" + state + " network:" + networkType);
                    }

                    break;
            }
        }
    }

}
