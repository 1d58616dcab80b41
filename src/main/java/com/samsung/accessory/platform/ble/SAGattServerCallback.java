/*
 * Single process-wide receiver of Android GATT server events that forwards trimmed versions of
 * them to one IGattServerEventListener. getInstance lazily creates the instance under the class
 * lock. The connection, request, service-added and MTU callbacks use mGattServerListener without a
 * null check, so registerListener must be called before the server raises events.
 * deregisterListener remembers the first listener it sees and, on later calls, restores that one.
 */
package com.samsung.accessory.platform.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import com.samsung.accessory.utils.logging.SALog;

import java.util.List;

public class SAGattServerCallback extends BluetoothGattServerCallback {

    private static final String TAG = SAGattServerCallback.class.getSimpleName();
    /**
     * The one instance returned by getInstance.
     */
    private static SAGattServerCallback sInstance;
    /**
     * Event target; must be non-null by the time connection, request, service or MTU callbacks
     * run.
     */
    private IGattServerEventListener mGattServerListener;
    /**
     * Captured on the first deregisterListener call and used afterwards as the listener to fall
     * back to.
     */
    private IGattServerEventListener pdListner = null;

    /**
     * Static synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SAGattServerCallback getInstance() {
        if (sInstance == null) {
            sInstance = new SAGattServerCallback();
        }

        return sInstance;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device,
                                        int status, int newState) {
        SALog.v(TAG, "onConnectionStateChange : " + device.getName() + " newState= " + newState +
                " status= " + status);
        // Only the device and new state are forwarded; status is logged and dropped.
        mGattServerListener.onConnectionStateChanged(device, newState);
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                            int offset, BluetoothGattCharacteristic characteristic) {
        SALog.v(TAG, "onCharacteristicReadRequest : " + device.getName());
        // Forwards the characteristic's whole stored value together with the offset, leaving any
        // slicing by offset to the listener.
        mGattServerListener.onCharacteristicReadRequest(device, requestId, offset,
                characteristic.getValue());
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattCharacteristic characteristic, boolean isPrepareWrite,
                                             boolean isReliable, int offset, byte[] value) {
        SALog.v(TAG, "onCharacteristicWriteRequest : " + device.getName());
        // The characteristic and the prepare-write flag are dropped; the listener gets the
        // reliability flag, offset and bytes.
        mGattServerListener.onCharacteristicWriteRequest(device, requestId, isReliable,
                offset, value);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
                                        int offset, BluetoothGattDescriptor descriptor) {
        SALog.v(TAG, "onDescriptorReadRequest : " + device.getName());
        mGattServerListener.onDescriptorReadRequest(device, requestId, offset,
                descriptor.getValue());
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                         BluetoothGattDescriptor descriptor, boolean isPrepareWrite,
                                         boolean isReliable, int offset, byte[] value) {
        SALog.v(TAG, "onDescriptorWriteRequest : " + device.getName());
        // Descriptor identity and both write flags are dropped; only device, request id, offset
        // and bytes are forwarded.
        mGattServerListener.onDescriptorWriteRequest(device, requestId, offset, value);
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        SALog.v(TAG, "onServiceAdded : status =" + status + "Service UUID =" + service.getUuid());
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
        // The listener is told with no arguments and regardless of status; the loops above only
        // log UUIDs.
        mGattServerListener.onServiceAdded();
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // Execute-write events are only logged and not forwarded.
        SALog.v(TAG, "onExecuteWrite : " + device.getName());
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        SALog.v(TAG, "onMtuChanged for " + device.getName() + " mtu:" + mtu);
        mGattServerListener.onMtuChanged(device, mtu);
    }

    @Override
    public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status){
        SALog.v(TAG, "onPhyRead, txPhy="+txPhy+" rxPhy="+rxPhy+" status="+status);
        // PHY events are logged and handed to the base class only.
        super.onPhyRead(device, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status){
        SALog.v(TAG, "onPhyUpdate, txPhy="+txPhy+" rxPhy="+rxPhy+" status="+status);
        super.onPhyUpdate(device, txPhy, rxPhy, status);
    }

    public void registerListener(IGattServerEventListener listener) {
        // Overwrites the current listener without touching pdListner.
        mGattServerListener = listener;
    }

    public void deregisterListener() {
        // Trace: register A, deregister, so pdListner becomes A and A stays current; register B,
        // deregister, and since A differs from B the current listener goes back to A. If the first
        // call finds null, pdListner stays null and the next call tries again.
        if (pdListner == null) {
            pdListner = mGattServerListener;
            SALog.v(TAG, "pdListner set first time");
        } else if (!pdListner.equals(mGattServerListener)) {
            mGattServerListener = pdListner;
            SALog.v(TAG, "mGattServerListener is set to pdListner");
        }
    }
}
