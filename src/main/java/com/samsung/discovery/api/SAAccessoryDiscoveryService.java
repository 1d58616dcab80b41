/*
 * Android service that turns connect, disconnect and connect-cancel intents into calls on the
 * SADiscoveryNative singleton. onCreate makes sure the platform context is set and then gets the
 * singleton. onStartCommand dispatches on the intent action and reads the transport type and
 * address extras. onDestroy releases the singleton. Binding is not supported, because onBind
 * returns null.
 */
package com.samsung.discovery.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALogger;

/**
 * This service receives connect, disconnect and connect-cancel requests
 * and forwards them to SA-Discovery, which handles the connection
 * with the accessory.
 */
public class SAAccessoryDiscoveryService extends Service {

    private static final String TAG = "SAP/DD/SAAccessoryDiscoveryService";

    /**
     * Set in onCreate. Android runs onCreate before the first onStartCommand, so this is non-null
     * when the dispatch uses it.
     */
    private SADiscoveryNative mSADiscoveryNative = null;

    public static final String ACTION_ACCESSORY_CONNECT = "android.accessory.device.action.CONNECT";

    public static final String ACTION_ACCESSORY_DISCONNECT = "android.accessory.device.action.DISCONNECT";

    public static final String ACTION_ACCESSORY_CONNECT_CANCEL = "android.accessory.device.action.CONNECT_CANCEL";

    /**
     * Despite the ACTION_ prefix, this constant and the next one are intent extra keys, not
     * actions.
     */
    public static final String ACTION_TRANSPORT_ADDRESS = "EXTRA_TRANSPORT_ADDRESS";

    public static final String ACTION_TRANSPORT_TYPE = "EXTRA_TRANSPORT_TYPE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SALogger.print(TAG, 2, SALogger.LogType.DEBUG, "SAP-Discovery service is started");
        // Started at boot before the framework service: make sure that the platform context is there
        if (SAPlatformUtils.getContext() == null) {
            SAPlatformUtils.setContext(getApplicationContext());
        }

        mSADiscoveryNative = SADiscoveryNative.getInstance();
    }

    @Override
    public void onDestroy() {
        // The native singleton is released before the base class tears down the service.
        SADiscoveryNative.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips both the dispatch and the superclass call.
        if (intent != null) {

            if (ACTION_ACCESSORY_CONNECT.equals(intent.getAction())) {
                SALogger.print(TAG,
                               2,
                               SALogger.LogType.DEBUG,
                               "onStartCommand - Connect request from user");

                // A missing type extra defaults to 0, and a missing address extra arrives as null
                // and is passed on unchanged. The same holds for the other two actions.
                mSADiscoveryNative.connectDevice(intent.getIntExtra(ACTION_TRANSPORT_TYPE, 0),
                        intent.getStringExtra(ACTION_TRANSPORT_ADDRESS));

            }

            else if (ACTION_ACCESSORY_DISCONNECT.equals(intent.getAction())) {
                SALogger.print(TAG,
                               2,
                               SALogger.LogType.DEBUG,
                               "onStartCommand - DisConnect request from user");

                mSADiscoveryNative.disconnectDevice(intent.getIntExtra(ACTION_TRANSPORT_TYPE, 0),
                        intent.getStringExtra(ACTION_TRANSPORT_ADDRESS));

            }

            else if (ACTION_ACCESSORY_CONNECT_CANCEL.equals(intent.getAction())) {
                SALogger.print(TAG,
                               2,
                               SALogger.LogType.DEBUG,
                               "onStartCommand - Cancel request from user");

                mSADiscoveryNative.cancelConnectDevice(intent.getIntExtra(ACTION_TRANSPORT_TYPE, 0),
                        intent.getStringExtra(ACTION_TRANSPORT_ADDRESS));

            }

            // An intent whose action matches none of the three still reaches the superclass, which
            // decides the restart mode.
            return super.onStartCommand(intent, flags, startId);
        }

        // START_STICKY when restarted without an intent
        return 1;
    }

}
