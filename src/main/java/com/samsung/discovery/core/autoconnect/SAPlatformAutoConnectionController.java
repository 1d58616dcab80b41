/*
 * Tracks which device addresses, per transport, may auto-connect, and turns connections reported
 * by the BLE auto-connect handler into accessory objects for the discovery handler. A reported
 * connection is queued as a message on the platform looper thread. There it is checked against the
 * shared device set and is either disconnected or wrapped in an SABleAccessory and posted to the
 * discovery handler. The device set is guarded by one static lock. setHandler must have run before
 * the first accepted connection arrives, because requestNewConnection posts straight to that
 * handler.
 */
package com.samsung.discovery.core.autoconnect;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.ble.SABleAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.discovery.core.SAAccessoryManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is used for controlling the auto connection functionality. Based on the transport it
 * will enable/disable the Auto connectivity and will coordinate in disabling the auto connection
 * with the auto connect handler module and notify discovery manager about new connections
 */
public class SAPlatformAutoConnectionController implements IPlatformAutoConnectListener {

    private static final String TAG     = SAPlatformAutoConnectionController.class.getSimpleName();
    /**
     * Static, so it serializes access to the device set across every instance of the controller,
     * not just this one.
     */
    private static final Object LOCK    = new Object();
    // constants
    private static final int    NEW_CONNECTION_REQUESTED    = 1;
    /**
     * Set through setHandler; each accepted connection is posted here as an accessory object.
     */
    private Handler  mDiscoveryHandler;
    // list of devices to perform auto connections on
    private Set<SAAutoConnectDevice> mPlatformAcDeviceList  = new HashSet<>();
    /**
     * Stays null if the platform thread returns no looper, and then onNewConnection drops every
     * report.
     */
    private MessageHandler mMessageHandler;

    /**
     * Builds the handler on the platform thread's looper so connection reports are processed off
     * the caller's thread. It then registers with the BLE auto-connect handler so that
     * onNewConnection starts receiving calls.
     */
    SAPlatformAutoConnectionController() {
        // looper of the platform handler thread
        Looper looper = SAThreadUtil.getInstance().getLooper(1);
        if (null != looper) {
            mMessageHandler = new MessageHandler(looper, this);
        }
        SABleAutoConnectHandler.getInstance().registerCallback(this);
    }

    void setHandler(Handler handler) {
        mDiscoveryHandler = handler;
    }

    /**
     * Adds a record holding the address, transport and state. Whether a second add for the same
     * address and transport replaces or duplicates the record depends on SAAutoConnectDevice's
     * equals and hashCode.
     */
    void addDeviceDetails(String address, int state, int transport) {
        SALog.v(TAG, "Adding AutoConnectDevice for " + SAPlatformUtils.getAddrforLog(address));
        SAAutoConnectDevice device = new SAAutoConnectDevice(address, transport, state);
        synchronized (LOCK) {
            mPlatformAcDeviceList.add(device);
        }
    }

    /**
     * Finds the record with the locking lookup first, then takes the lock again to remove that
     * exact object; an unknown address is a no-op.
     */
    void removeDeviceDetails(String address, int transport) {
        SAAutoConnectDevice dev = getDeviceDetails(address, transport);
        if (null != dev) {
            synchronized (LOCK) {
                SALog.v(TAG, "Removing AutoConnectDevice for " + SAPlatformUtils.getAddrforLog(address));
                mPlatformAcDeviceList.remove(dev);
            }
        }
    }

    /**
     * Linear scan under the lock that returns the first record matching both address and
     * transport, or null when none matches.
     */
    SAAutoConnectDevice getDeviceDetails(String address, int transport) {
        synchronized (LOCK) {
            for (SAAutoConnectDevice device : mPlatformAcDeviceList) {
                if (device.getAddress().equals(address)
                        && device.getTransport() == transport) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Same scan but ignores transport; if one address is registered on several transports, which
     * record comes back depends on HashSet iteration order.
     */
    SAAutoConnectDevice getDeviceDetails(String address) {
        synchronized (LOCK) {
            for (SAAutoConnectDevice device : mPlatformAcDeviceList) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    boolean isDetailsPresent(String address, int transport) {
        if (null != getDeviceDetails(address, transport)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false both when no record exists and when the record's disconnect flag is clear.
     */
    boolean isDisabledRequested(String address, int transport) {
        SAAutoConnectDevice dev = getDeviceDetails(address, transport);
        if (null == dev) {
            return false;
        }
        return dev.isDisconnectRequested();
    }

    /**
     * Does nothing for an unregistered address and transport, so the flag can only be set after
     * addDeviceDetails.
     */
    void setDisabledRequested(String address, int transport, boolean state) {
        SAAutoConnectDevice dev = getDeviceDetails(address, transport);
        if (null == dev) {
            return;
        }
        SALog.v(TAG, "Setting DisconnectRequested event as " + state + " for " + SAPlatformUtils.getAddrforLog(address));
        dev.setDisconnectRequested(state);
    }

    /**
     * Removes the record before disconnecting the socket, so a later connection report for this
     * device fails the isDetailsPresent check and is disconnected instead of forwarded.
     */
    void cleanupAutoConnection(String address, int transport) {
        SALog.v(TAG, "Cleanup Auto Connection for " + SAPlatformUtils.getAddrforLog(address));
        // remove from list of devices
        removeDeviceDetails(address, transport);
        // cleanup the socket
        cleanup(address, transport);

    }

    /**
     * Drops every record on the given transport and, for each accessory the manager knows in state
     * 1, disconnects its socket; the whole pass, including the disconnect calls, runs while
     * holding LOCK.
     */
    void stopAutoConnect(int transport) {
        synchronized (LOCK) {
            Iterator it = mPlatformAcDeviceList.iterator();
            SAAutoConnectDevice dev;

            while (it.hasNext()) {
                dev = (SAAutoConnectDevice) it.next();
                // Removal goes through the iterator because removing from the set directly inside
                // this loop would throw ConcurrentModificationException.
                if (dev.getTransport() == transport) {
                    SALog.v(TAG, "Removing entry " + dev.getAddress());

                    // Remove device from list
                    it.remove();

                    SAFrameworkAccessory acc = SAAccessoryManager.getInstance().getAccessory(
                            dev.getAddress(), transport);
                    // A null accessory leaves nothing to disconnect, but the record has already
                    // been removed either way.
                    if (null != acc) {
                        if (acc.getState() == 1) {
                            // Need to clean up the socket here.
                            cleanup(dev.getAddress(), dev.getTransport());
                        } else {
                            SALog.w(TAG, "Device connection socket not cleaned up for Acc (" + acc.getId() + "," + SAPlatformUtils.getAddrforLog(acc.getAddress()) + ") State:" + acc.getState());
                        }
                    }
                }
            }
        }

    }

    /**
     * Only packs transport into arg1 and the connection object into obj and queues them, so the
     * real work runs on the platform looper in order of arrival.
     */
    @Override
    public void onNewConnection(int transport, Object connectionInfo) {
        if (null != mMessageHandler) {
            Message msg = mMessageHandler.obtainMessage();
            msg.what = NEW_CONNECTION_REQUESTED;
            msg.arg1 = transport;
            msg.obj = connectionInfo;
            mMessageHandler.sendMessage(msg);
        }
    }

    /*
     * Inner-classes
     */
    static final class MessageHandler extends Handler {
        /**
         * Weak so a queued message does not keep the controller reachable; once it is collected,
         * pending messages are logged and dropped.
         */
        private final WeakReference<SAPlatformAutoConnectionController> controller;

        MessageHandler(final Looper looper, final SAPlatformAutoConnectionController controller) {
            super(looper);
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            SAPlatformAutoConnectionController acController = controller.get();
            if (null == acController) {
                SALog.w(TAG, "Reference to AC-Controller is null! returning...");
                return;
            }
            switch (msg.what) {
                case NEW_CONNECTION_REQUESTED:
                    // new auto connection that needs to be processed
                    acController.handleNewConnection(msg.arg1, msg.obj);
                    break;

                default:
                    SALog.e(TAG, "Event not supported : " + msg.what);
            }
        }
    }

    /**
     * Wraps the accessory in message 120 for the discovery handler; it throws NullPointerException
     * if setHandler has not been called.
     */
    private void requestNewConnection(SAFrameworkAccessory accessory) {
        Message msg = mDiscoveryHandler.obtainMessage();
        // transport connected event of the discovery handler
        msg.what    = 120;
        msg.obj     = accessory;
        msg.sendToTarget();
    }

    /**
     * Only BLE has a platform handler; for any other transport this returns null and cleanup does
     * nothing.
     */
    private SAPlatformAutoConnectHandler getPlatformHandler(int transport) {
        // 4 is the BLE transport
        if (4 == transport) {
            return SABleAutoConnectHandler.getInstance();
        }
        return null;
    }

    /**
     * Looks the accessory up through the accessory manager rather than the local record, so it
     * still works after the record was removed; with no accessory or no socket it does nothing.
     */
    private void cleanup(String address, int transport) {

        SAPlatformAutoConnectHandler handler = getPlatformHandler(transport);
        if (null != handler) {
            // Get Accessory
            SAFrameworkAccessory acc = SAAccessoryManager.getInstance().getAccessory(
                    address, transport);
            // cleanup the socket if not null
            if (null != acc && null != acc.getSocket()) {
                SALog.v(TAG, "Cleanup socket");
                handler.disconnect(acc.getSocket());
            }
        }
    }

    /**
     * Runs on the platform looper through MessageHandler, and ignores every transport except 4. A
     * connection from a device with no record is disconnected at once. A registered one becomes a
     * new SABleAccessory that carries the BluetoothGatt as its socket and the device name as its
     * friendly name. That accessory then goes to the discovery handler.
     */
    void handleNewConnection(int transport, Object connectionInfo) {
        // new connection has been established.
        // check if the connection is enabled and handle based on it
        if (4 == transport) {
            // taking into account only BLE
            BluetoothGatt gatt = (BluetoothGatt) connectionInfo;
            if (null == gatt) {
                SALog.w(TAG, "GATT object is null");
                return;
            }
            // check auto connection is enabled or not
            String address = gatt.getDevice().getAddress();
            if (!isDetailsPresent(address, transport)) {
                SALog.w(TAG, "Auto connection was not enabled for device : "
                        + address + " Disconnecting the device.");
                SABleAutoConnectHandler.getInstance().disconnect(connectionInfo);
                return;
            }
            SAFrameworkAccessory acc = new SABleAccessory(gatt.getDevice().getAddress());
            acc.setSocket(gatt);
            acc.setFriendlyName(gatt.getDevice().getName());
            requestNewConnection(acc);
        }
    }
}
