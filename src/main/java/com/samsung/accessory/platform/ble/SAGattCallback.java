/*
 * Keeps one GATT client callback per device address in a static map and forwards Android GATT
 * client events to whichever listener is attached to that instance. getGattCallbackInstance
 * returns the stored instance for an address or creates and stores a new one, and
 * removeGattCallbackInstance drops the entry; both lock on the map itself. Each event override
 * logs, usually calls the base class, and forwards to mGattListener only when it is non-null, so
 * events arriving with no listener are logged and dropped. deregisterListener falls back to the
 * static default from setDefaultListener, so that default must be set beforehand or the instance
 * is left with null.
 */
package com.samsung.accessory.platform.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class defines class to receive publish asynchronous
 * Gatt call back event from Android Bluetooth Platform.
 *
 */
public class SAGattCallback extends BluetoothGattCallback {

    private static final String TAG = SAGattCallback.class.getSimpleName();
    private static SAGattCallback sInstance = null;
    /**
     * Keyed by the address string exactly as passed in, so lookup and removal must use the same
     * spelling; every access is synchronized on this map.
     */
    private static Map<String,SAGattCallback> sGattCallbacks = new HashMap<>();
    /**
     * Per-device target for forwarded events; null means events are only logged.
     */
    private IGattEventListener mGattListener = null;
    /**
     * Static, so one fallback value is shared by every per-device instance.
     */
    private static IGattEventListener sDefaultGattListener;

    /**
     * Private so instances are created only through getGattCallbackInstance and always end up in
     * the map.
     */
    private SAGattCallback() { /* nothing */ }

    /**
     *
     * @param address Device Address
     * @return a GattCallback instance for a device or create new GattCallback instance
     */
    public static SAGattCallback getGattCallbackInstance(final String address) {
        // The check and the put happen under one lock, so two threads asking for the same address
        // receive the same instance.
        synchronized (sGattCallbacks) {
            if (sGattCallbacks.containsKey(address)) {
                return sGattCallbacks.get(address);
            }

            SALog.v(TAG, "Creating GattCallback for device " + SAPlatformUtils.getAddrforLog(address));
            SAGattCallback object = new SAGattCallback();
            // The entry stays until removeGattCallbackInstance; a lookup after removal creates a
            // fresh instance whose listener starts out null.
            sGattCallbacks.put(address, object);
            return object;
        }
    }

    /**
     * remove and dereference GattCallback instance for a device.
     * @param address device Address
     */
    public static void removeGattCallbackInstance(final String address) {
        synchronized (sGattCallbacks) {
            SALog.v(TAG, "Removing GattCallback for device " + SAPlatformUtils.getAddrforLog(address));
            // Only the map entry is dropped; the removed object keeps whatever listener it had.
            sGattCallbacks.remove(address);
        }
    }

    public void registerListener(IGattEventListener listener) {
        SALog.v(TAG, "registerListener Called " + listener);
        // Replaces any earlier listener outright; nothing is kept for later restoration.
        mGattListener = listener;
    }

    public void deregisterListener() {
        SALog.v(TAG, "deregisterListener Called " + mGattListener);
        // Reverts to the shared default rather than to null; if setDefaultListener was never
        // called this still leaves null.
        mGattListener = sDefaultGattListener;
    }

    public static void setDefaultListener(IGattEventListener listener) {
        // Affects only later deregisterListener calls; instances already holding a listener keep
        // it.
        sDefaultGattListener = listener;
    }

    /**
     * Protected wrappers around the BluetoothGatt calls, so a subclass can supply its own hash or
     * service list.
     */
    protected int getHashCode(BluetoothGatt gatt){
        return gatt.hashCode();
    }

    protected List<BluetoothGattService> getServices(BluetoothGatt gatt){
        return gatt.getServices();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        SALog.v(TAG, "onCharacteristicChanged enter");
        super.onCharacteristicChanged(gatt, characteristic);
        // Only the raw bytes read from the characteristic at callback time are forwarded; the gatt
        // object and the characteristic's identity are not.
        byte[] value = characteristic.getValue();
        if (mGattListener != null) {
            mGattListener.onCharacteristicChanged(value);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        SALog.v(TAG, "onCharacteristicRead enter");
        super.onCharacteristicRead(gatt, characteristic, status);
        if (mGattListener != null) {
            mGattListener.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        SALog.v(TAG, "onCharacteristicWrite enter");
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (mGattListener != null) {
            mGattListener.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        SALog.v(TAG, "onConnectionStateChange enter status=" + status + " newState=" + newState);
        super.onConnectionStateChange(gatt, status, newState);
        if (mGattListener != null) {
            // Arguments are passed as newState then status, the reverse of this override's own
            // parameter order.
            mGattListener.onConnectionStateChanged(gatt, newState, status);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                 int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        SALog.v(TAG, "onDescriptorRead EnterGatt=" + getHashCode(gatt));
        if (mGattListener != null) {
            // Only the descriptor is forwarded; gatt and status are dropped.
            mGattListener.onDescriptorRead(descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        SALog.v(TAG, "onDescriptorWrite Enter/ExitGatt=" + getHashCode(gatt));
        if (mGattListener != null) {
            // Only gatt and status are forwarded; the descriptor is dropped.
            mGattListener.onDescriptorWrite(gatt, status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        SALog.v(TAG, "onServicesDiscovered enter");
        // The nested walk over services, characteristics and descriptors only logs UUIDs; the
        // listener is then notified with no arguments, whatever the status.
        List<BluetoothGattService> services = getServices(gatt);
        for (BluetoothGattService service : services) {
            SALog.v(TAG, "-----------New Service---------");
            SALog.v(TAG, "Service UUID " + service.getUuid());
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                SALog.v(TAG, "Char UUID " + characteristic.getUuid());
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    SALog.v(TAG, "desc UUID " + descriptor.getUuid());
                }
            }
        }
        if (mGattListener != null) {
            mGattListener.onServicesDiscovered();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Unlike the other overrides, this does not call the base class before forwarding.
        SALog.v(TAG, "onMtuChanged, mtu="+mtu+" status="+status);
        if (mGattListener != null) {
            mGattListener.onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
        SALog.v(TAG, "onPhyRead, txPhy="+txPhy+" rxPhy="+rxPhy+" status="+status);
        // PHY events are logged and handed to the base class only; the listener never sees them.
        super.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status){
        SALog.v(TAG, "onPhyUpdate, txPhy="+txPhy+" rxPhy="+rxPhy+" status="+status);
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }
}
