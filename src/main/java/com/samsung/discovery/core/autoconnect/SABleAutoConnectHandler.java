/*
 * Bridges BLE GATT events to the platform auto-connect layer through one lazily created shared
 * instance. Registering a platform listener also installs this handler as the default GATT event
 * listener. From then on, a GATT that reaches the connected state is handed to that listener as a
 * new connection. Disconnecting tears down a given GATT and removes it from the callback and
 * holder registries, both keyed by device address.
 */
package com.samsung.discovery.core.autoconnect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.samsung.accessory.connectivity.ble.SAGattHolder;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.platform.ble.IGattEventListener;
import com.samsung.accessory.platform.ble.SAGattCallback;
import com.samsung.accessory.utils.logging.SALog;

public class SABleAutoConnectHandler extends SAPlatformAutoConnectHandler implements IGattEventListener {

    private static final String TAG = "SABleAutoConnectHandler";
    private IPlatformAutoConnectListener mPlatformEventListener;

    private static SABleAutoConnectHandler sBleAutoConnect = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SABleAutoConnectHandler getInstance() {
        if (sBleAutoConnect == null) {
            sBleAutoConnect = new SABleAutoConnectHandler();
        }
        return sBleAutoConnect;
    }

    private SABleAutoConnectHandler() {
    }

    @Override
    public void registerCallback(IPlatformAutoConnectListener platformEventListener) {
        // The listener is stored before the handler is installed as default listener, so
        // connection events arriving afterwards find it set; registerCallback must run before any
        // such event.
        mPlatformEventListener = platformEventListener;
        SAGattCallback.setDefaultListener(this);
    }

    /**
     *  1)  Disconnect and close the gatt.
     *  2)  Remove the bluetooth callback.
     *  3)  Remove GATT instance.
     * @param bluetoothGattObj   bluetooth gatt object which needs to be disconnected.
     */
    @Override
    void disconnect(Object bluetoothGattObj) {
        // A non-null object that is not a BluetoothGatt fails this cast; null skips the whole
        // teardown.
        BluetoothGatt gatt = (BluetoothGatt) bluetoothGattObj;
        if (gatt != null) {
            // The address is read first because it keys both registry removals below.
            String address = gatt.getDevice().getAddress();
            SALog.v(TAG, "Disconnecting BLE GATT socket for " + SAPlatformUtils.getAddrforLog(address));
            gatt.disconnect();
            gatt.close();
            SAGattCallback.removeGattCallbackInstance(address);
            SAGattHolder.INSTANCE.removeBluetoothGatt(address);
        }
    }

    @Override
    public void onConnectionStateChanged(BluetoothGatt gatt, int newState, int status) {
        SALog.v(TAG, "onConnectionStateChanged, newState = " + newState);
         // Only transitions to connected are forwarded; disconnected and intermediate states are
         // only logged.
         if (gatt != null && newState == BluetoothProfile.STATE_CONNECTED) {
            // 4: BLE connection type
            mPlatformEventListener.onNewConnection(4,
                    gatt);
        }
    }

    /**
     * This and the callbacks below are empty, so service, characteristic, MTU and descriptor
     * events have no effect here.
     */
    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onCharacteristicChanged(byte[] value) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor) {

    }

}
