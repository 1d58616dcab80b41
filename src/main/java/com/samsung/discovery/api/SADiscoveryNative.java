/*
 * Forwards connect, disconnect and cancel requests for accessory devices to SADiscoveryCore by
 * packing them into Messages posted on a Handler bound to a looper from SAThreadUtil, so every
 * core call made here runs on that looper's thread. The static block builds both the handler and
 * the core on that looper. Creating the singleton posts INIT, which starts advertising on three
 * transports, and release posts STOP_ADVERTISE. The request methods call mLooperHandler directly,
 * so they rely on the static block having found a looper.
 */
package com.samsung.discovery.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.SAEmulatorHelper;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.discovery.core.SADiscoveryConstants;
import com.samsung.discovery.core.SADiscoveryCore;

public class SADiscoveryNative {
    private static final String TAG = SADiscoveryNative.class.getSimpleName();

    private static Handler mLooperHandler = null;
    private static SADiscoveryCore sDiscoveryCoreInstance = null;

    /**
     * Extra wait applied to BLE connect requests once the register intent has gone out: 1 * 1000 =
     * 1000 ms.
     */
    private static final long BLE_CONN_DELAY_MILLIS = 1 * 1000;

    private static SADiscoveryNative sMyInstance = null;

    /**
     * Lazily creates the singleton; later calls return the same object until release clears it.
     */
    public static SADiscoveryNative getInstance() {
        if(sMyInstance == null) {
            sMyInstance = new SADiscoveryNative();
        }
        return sMyInstance;
    }

    /**
     * The discovery service ends: the listeners that the init started stop, and the next
     * getInstance starts them again.
     */
    public static void release() {
        // Skips the stop message when there is no live instance, so a second release in a row
        // posts nothing.
        if (sMyInstance != null && mLooperHandler != null) {
            mLooperHandler.sendEmptyMessage(SA_DISCOVERY_STOP_ADVERTISE);
        }
        sMyInstance = null;
    }

    protected SADiscoveryNative() {

        // INIT is posted rather than run here, so advertising starts on the looper thread after
        // this constructor returns; with no handler, nothing is posted.
        if(mLooperHandler != null) {
            Message msg = mLooperHandler.obtainMessage();
            msg.what = SA_DISCOVERY_INIT;
            mLooperHandler.sendMessage(msg);
        }
    }

    /**
     * handleMessage acts only on INIT, STOP_ADVERTISE, CONNECT_TO_DEVICE, DISCONNECT_FROM_DEVICE
     * and CANCEL_CONNECT; any other code reaches the default branch and is only logged.
     */
    private static final int SA_DISCOVERY_INIT = 1;
    private static final int SA_DISCOVERY_START_SCAN = 2;
    private static final int SA_DISCOVERY_STOP_SCAN = 3;
    private static final int SA_DISCOVERY_START_ADVERTISE = 4;
    private static final int SA_DISCOVERY_STOP_ADVERTISE = 5;
    private static final int SA_DISCOVERY_ADD_LISTENER = 6;
    private static final int SA_DISCOVERY_REMOVE_LISTENER = 7;
    private static final int SA_DISCOVERY_START_SERVER_SOCKET = 8;
    private static final int SA_DISCOVERY_STOP_SERVER_SOCKET = 9;
    private static final int SA_DISCOVERY_CONNECT_TO_DEVICE = 10;
    private static final int SA_DISCOVERY_DISCONNECT_FROM_DEVICE = 11;
    private static final int SA_DISCOVERY_ADD_DEVICE = 12;
    private static final int SA_DISCOVERY_CANCEL_CONNECT = 13;


    /**
     * Runs on the SAThreadUtil looper and turns each message back into one SADiscoveryCore call,
     * reading the address from obj, the network from arg1 and the retry value from arg2.
     */
    private static final class DiscoveryHandler extends Handler {
        private static final String TAG = DiscoveryHandler.class.getSimpleName();

        private DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // In emulator mode, connect and disconnect requests are dropped with a warning before
            // the switch; cancel and the advertise messages still go through.
            if (SAEmulatorHelper.isSupportingEmulator()) {
                if (msg.what == SA_DISCOVERY_CONNECT_TO_DEVICE) {
                    SALog.w(TAG, "Connect is not allowed!. Emulaotr mode is ON.");
                    return;
                } else if (msg.what == SA_DISCOVERY_DISCONNECT_FROM_DEVICE) {
                    SALog.w(TAG, "Disconnect is not allowed!. Emulaotr mode is ON.");
                    return;
                }
            }
            switch (msg.what) {
                case SA_DISCOVERY_INIT: {
                    SALog.d(TAG, "SA_DISCOVERY_INIT");
                    sDiscoveryCoreInstance.startAdvertise(SADiscoveryConstants.TRANSPORT_BT);
                    sDiscoveryCoreInstance.startAdvertise(1);
                    sDiscoveryCoreInstance.startAdvertise(SADiscoveryConstants.TRANSPORT_SCS);
                    break;
                }

                case SA_DISCOVERY_STOP_ADVERTISE: {
                    SALog.d(TAG, "SA_DISCOVERY_STOP_ADVERTISE");
                    sDiscoveryCoreInstance.stopAdvertise(SADiscoveryConstants.TRANSPORT_BT);
                    sDiscoveryCoreInstance.stopAdvertise(1);
                    sDiscoveryCoreInstance.stopAdvertise(SADiscoveryConstants.TRANSPORT_SCS);
                    break;
                }

                case SA_DISCOVERY_CONNECT_TO_DEVICE: {
                    SALog.d(TAG, "SA_DISCOVERY_CONNECT_TO_DEVICE");
                    // The instanceof check also fails for a null obj, so a request posted with a
                    // null address is ignored without a log line.
                    if (msg.obj instanceof String) {
                        String address = (String) msg.obj;
                        sDiscoveryCoreInstance.connectDevice(address, msg.arg1, msg.arg2);
                    }
                    break;
                }

                case SA_DISCOVERY_DISCONNECT_FROM_DEVICE: {
                    SALog.d(TAG, "SA_DISCOVERY_DISCONNECT_FROM_DEVICE");
                    if (msg.obj instanceof String) {
                        String address = (String) msg.obj;
                        sDiscoveryCoreInstance.disconnectDevice(address, msg.arg1);
                    }
                    break;
                }

                case SA_DISCOVERY_CANCEL_CONNECT: {
                    SALog.d(TAG, "SA_DISCOVERY_CANCEL_CONNECT");
                    if (msg.obj instanceof String) {
                        // Here the core takes the network first and then the address, unlike
                        // connectDevice and disconnectDevice.
                        sDiscoveryCoreInstance.cancelConnectDevice(msg.arg1, (String) msg.obj);
                    }
                    break;
                }

                default: {
                    SALog.w(TAG, "Unknown msg received " + msg.what);
                    break;
                }
            }
        }
    }

    static {
        // SADiscoveryCore.createHandler receives the same looper before
        // SADiscoveryCore.getInstance is taken; if getLooper(1) returns null, neither the handler
        // nor the core reference is set.
        Looper looper = SAThreadUtil.getInstance().getLooper(1);
        if (looper != null) {
            mLooperHandler = new DiscoveryHandler(looper);
            SADiscoveryCore.createHandler(looper);
            sDiscoveryCoreInstance = SADiscoveryCore.getInstance();
        }
    }

    /**
     * Always returns true: the result only reports that a message was queued, not whether the core
     * connected. Before the register intent is sent, every network waits 4000 ms. Afterwards, BLE
     * (network 4) waits 1000 ms and other networks are posted at once. Example:
     * connectDevice(TRANSPORT_BT, addr, 0) after registration is handled with no delay.
     */
    public boolean connectDevice(int network, String address, int retry) {
        Message msg = mLooperHandler.obtainMessage();
        msg.what = SA_DISCOVERY_CONNECT_TO_DEVICE;
        msg.obj = address;
        msg.arg1 = network;
        msg.arg2 = retry;
        if (SAFrameworkService.isRegisterIntentSent()) {
            if (network == SADiscoveryConstants.TRANSPORT_BLE) {
                // BLE connections are started with a short delay
                mLooperHandler.sendMessageDelayed(msg, BLE_CONN_DELAY_MILLIS);
            } else {
                mLooperHandler.sendMessage(msg);
            }
        } else {
            SALog.d(TAG, "RegisterIntent was not sent. Connect later");
            mLooperHandler.sendMessageDelayed(msg, 4000L);
        }

        return true;
    }

    /**
     * Posted at once, with no delay rule and no register-intent check; it returns true whatever
     * the outcome.
     */
    public boolean disconnectDevice(int network, String address) {
        Message msg = mLooperHandler.obtainMessage();
        msg.what = SA_DISCOVERY_DISCONNECT_FROM_DEVICE;
        msg.obj = address;
        msg.arg1 = network;
        mLooperHandler.sendMessage(msg);
        return true;
    }

    /**
     * Same as the three-argument form with retry 0, which reaches the core as arg2.
     */
    public boolean connectDevice(int network, String address) {
        return connectDevice(network, address, 0);
    }

    /**
     * Cancels a connection in progress. Always returns true.
     */
    public boolean cancelConnectDevice(int network, String address) {
        Message msg = mLooperHandler.obtainMessage();
        msg.what = SA_DISCOVERY_CANCEL_CONNECT;
        msg.obj = address;
        msg.arg1 = network;
        mLooperHandler.sendMessage(msg);
        return true;
    }
}
