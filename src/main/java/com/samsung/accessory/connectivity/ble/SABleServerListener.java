/*
 * Runs a GATT server that waits for one incoming BLE connection. start checks the adapter, begins
 * connectable advertising of a service UUID, then builds a primary service with the same UUID and
 * opens the server on the shared SAGattServerCallback. A listener registered on that callback
 * answers requests. A write to the notify characteristic's descriptor records the client and
 * reports it to the IServerEventListener as an accessory whose socket is the open GATT server; the
 * listener is then deregistered. registerCallback must run before start, because its error paths
 * call that listener.
 */
package com.samsung.accessory.connectivity.ble;

import com.samsung.accessory.platform.ble.IGattServerEventListener;
import com.samsung.accessory.platform.ble.SAGattServerCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.IServerInterface;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * This class hosts a GATT server and advertises it to accept an incoming ble connection.
 */
public class SABleServerListener implements IServerInterface {
	private Context mContext = null;
	private BluetoothGattCharacteristic mBleServerRead = null;
	private BluetoothGattCharacteristic mBleServerWrite = null;
	private BluetoothGattDescriptor mBleServerReadDesc = null;
	private BluetoothGattService mBluetoothGattService;
	private BluetoothGattServer mBluetoothGattServer = null;
	/**
	 * Set only by a descriptor write; stop cancels this connection and updateDevice reads its
	 * address and name.
	 */
	private BluetoothDevice mClientDevice = null;
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	private SAGattServerCallback mGattServerCallback = null;
	private IServerEventListener mServerEventListener;
	private static final int STATUS_SUCCESS =0;
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static SABleServerListener sBleServerListener;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * The TAG string which would be used for logging information
	 */
	private static final String TAG = SABleServerListener.class.getSimpleName();

	protected SABleServerListener() {
		mContext = SAPlatformUtils.getContext();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// On a device without Bluetooth both the adapter and the advertiser stay null; start then
		// reports an error instead of advertising.
		mBluetoothLeAdvertiser = mBtAdapter != null ? mBtAdapter.getBluetoothLeAdvertiser() : null;
	}

	/**
	 * Returns the instance of SABleServerListener
	 * <p></p>
	 * @return SABleServerListener instance
	 */
	public static synchronized SABleServerListener getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if(null == sBleServerListener) {
			sBleServerListener = new SABleServerListener();
		}
		return sBleServerListener;
	}

	@Override
	public boolean start() {
		boolean status = false;
		if(null == mBtAdapter) {
			SALog.w(TAG, "Bt Adapter is null");
			// Calls the registered listener, so this throws NullPointerException if
			// registerCallback was not called first.
			mServerEventListener.onError(-1073741820, null);
			return status;
		}
		// With Bluetooth off, start returns false without advertising, adding a service or
		// notifying the listener.
		if(mBtAdapter.isEnabled()) {
			SALog.d(TAG, "BT Is ON");
			startAdvertising();
			// The result depends only on addService; an advertising failure is just logged by
			// mAdvertiseCallback.
			status = addService();
		} else {
			SALog.d(TAG, "BT Is OFF");
		}
		return status;
	}
	
	@Override
	public void stop() {
		SALog.v(TAG, "Stop BLE Server");
		// Advertising is stopped only inside this branch, so stop does nothing when no server is
		// open.
		if(null != mBluetoothGattServer) {
			if(null != mClientDevice) {
				mBluetoothGattServer.cancelConnection(mClientDevice);
			}
			// Services are cleared before close so the published service is removed along with the
			// server.
			mBluetoothGattServer.clearServices();
			mBluetoothGattServer.close();
			mBluetoothGattServer = null;
			stopAdvertising();
		}
	}

	@Override
	public void registerCallback(IServerEventListener listener) {
		mServerEventListener = listener;
	}

	private void startAdvertising() {
		SALog.v(TAG, "Start BLE advertising");
		if (mBluetoothLeAdvertiser == null) {
			SALog.w(TAG, "Failed to create advertiser");		
		} else {
			// A timeout of 0 keeps advertising until stopAdvertising is called; connectable is
			// needed so the remote can open a GATT link.
			AdvertiseSettings settings = new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
					.setConnectable(true).setTimeout(0).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build();

			// Advertises the same service UUID that addService gives the GATT service, so a
			// scanner can find it.
			AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(false)
					.addServiceUuid( new ParcelUuid(UUID.fromString("00001a1a-0000-1000-8000-00805f9b34fb"))).build();

			mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
		}
	}

	private void stopAdvertising() {
		SALog.v(TAG, "Stop BLE advertising");
		if (mBluetoothLeAdvertiser != null) {
			mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
		} 
	}

	private boolean addService() {
		boolean status = false;
		// JELLY_BEAN_MR2 is API 18, the first level with GATT server support.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			SALog.e(TAG, "BLE Not supported in current android version..");
			return status;
		} else {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (null == bluetoothManager) {
				SALog.e(TAG, "Failed to initialize BluetoothManager");
				return status;
			}
			// Replaces the adapter taken in the constructor with the one from BluetoothManager.
			mBtAdapter = bluetoothManager.getAdapter();
			if(null == mBtAdapter) {
				SALog.e(TAG, "Init Failed mBtAdapter == null");
				// Like start, this goes through mServerEventListener and needs a registered
				// listener.
				updateError(-1610612732);
				return status;
			}

			mGattServerCallback = SAGattServerCallback.getInstance();
			if (null == mGattServerCallback) {
				SALog.e(TAG, "Failed retrieving Server callback! returning...");
				return status;
			}
			// Registered before the server is opened so early events already reach this listener.
			IGattServerEventListener mGattServerEvents = createGattServerEventListener();
			mGattServerCallback.registerListener(mGattServerEvents);
			// Outgoing data leaves through notifications on this characteristic; the string is
			// only its initial value.
			mBleServerRead = new BluetoothGattCharacteristic(UUID.fromString("fc1cff08-71f1-887f-c5fa-a19b3dca3232"),
					BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ);
			String rdValue = "MyReadChar";
			mBleServerRead.setValue(rdValue.getBytes(Charset.forName("UTF-8")));

			// 0x2902 is the standard Client Characteristic Configuration descriptor, which a
			// client writes to enable notifications; that write is taken as the accepted
			// connection.
			mBleServerReadDesc = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
			String rdDescValue = "MyReadDesc";
			byte[] descBytes = rdDescValue.getBytes(Charset.forName("UTF-8"));
			mBleServerReadDesc.setValue(descBytes);
			mBleServerRead.addDescriptor(mBleServerReadDesc);

			// Incoming data arrives as writes without response on this characteristic.
			mBleServerWrite = new BluetoothGattCharacteristic(UUID.fromString("fc1cff07-71f1-887f-c5fa-a19b3dca3233"), 
					BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			mBleServerWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothGattService = 
					new BluetoothGattService(UUID.fromString("00001a1a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			mBluetoothGattService.addCharacteristic(mBleServerRead);
			mBluetoothGattService.addCharacteristic(mBleServerWrite);
			// Events from this server go through the shared callback to the listener registered
			// above.
			mBluetoothGattServer = bluetoothManager.openGattServer(mContext, mGattServerCallback);
			// On failure status stays false and the listener stays registered.
			if (null == mBluetoothGattServer) {
				SALog.e(TAG, "Failed to get GATT Server connection");
				SALog.w(TAG,"Check if BT is ON");
			} else {
				boolean retVal = mBluetoothGattServer.addService(mBluetoothGattService);
				if(retVal) {
					SALog.d(TAG,"Service Successfully Added");
					status = true;
				}
			}
		}
		return status;
	}

	private IGattServerEventListener createGattServerEventListener() {
		return new IGattServerEventListener() {
			// 20 is the payload of the default 23-byte ATT MTU; if the client negotiates an MTU of
			// 185 before writing the descriptor, the accessory is reported with SSDU size 185,
			// otherwise 20.
			private int mtuSize = 20;

			@Override
			public void onConnectionStateChanged(BluetoothDevice device, int newState) {
				SALog.v(TAG, "Discovery : onConnectionStateChanged");
				if(newState == BluetoothProfile.STATE_CONNECTED){
					SALog.d(TAG, "BluetoothProfile.STATE_CONNECTED");
				} else if(newState == BluetoothProfile.STATE_DISCONNECTED){
					SALog.d(TAG, "BluetoothProfile.STATE_DISCONNECTED");
				}
			}

			@Override
			public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
				SALog.v(TAG, "Discovery : onCharacteristicReadRequest");
				// Answers with success and offset 0, echoing the value handed in.
				mBluetoothGattServer.sendResponse(device, requestId, STATUS_SUCCESS, 0,value);
			}

			@Override
			public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, boolean responseNeeded, int offset, byte[] value) {
				SALog.v(TAG, "Discovery : onCharacteristicWriteRequest");
				// Writes that arrive before the connection is reported are acknowledged but not
				// passed on.
				if (responseNeeded) {
					mBluetoothGattServer.sendResponse(device, requestId, STATUS_SUCCESS, 0, null);
				}				
			}

			@Override
			public void onServiceAdded() {
				SALog.v(TAG, "Discovery : onServiceAdded");
			}

			@Override
			public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
				SALog.v(TAG, "Discovery : onDescriptorReadRequest");	
				mBluetoothGattServer.sendResponse(device, requestId, STATUS_SUCCESS, offset, value);
			}

			@Override
			public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
				SALog.v(TAG, "Discovery : onDescriptorWriteRequest");
				// The write is acknowledged first, then the client is recorded and reported.
				mBluetoothGattServer.sendResponse(device, requestId, STATUS_SUCCESS, offset, value);
				mClientDevice = device;
				// Uses the last MTU seen by this listener.
				updateDevice(mtuSize);
			}

			@Override
			public void onMtuChanged(BluetoothDevice device, int mtu){
				SALog.v(TAG, "Discovery : onMtuChanged "+mtu);
				mtuSize = mtu;
			}
		};

	}

	/**
	 * This function used to update the error to servereventlistener
	 * <p></p>
	 * @param error is an integer type
	 */
	private void updateError(int error) {
		mServerEventListener.onError(error, null);
	}

	/**
	 * This function used to report the accepted connection to the servereventlistener
	 * <p></p>
	 * @param mtu is the SSDU size of the connection
	 */
	private void updateDevice(int mtu) {
		// mClientDevice must already be set, as onDescriptorWriteRequest does just before the
		// call.
		SAFrameworkAccessory remoteDevice = new SABleAccessory(mClientDevice.getAddress());
		// The accessory carries the open server as its socket, so the connection reuses it instead
		// of opening a new one.
		remoteDevice.setSocket(mBluetoothGattServer);
		remoteDevice.setAddress(mClientDevice.getAddress());
		remoteDevice.setFriendlyName(mClientDevice.getName());
		remoteDevice.setSSDUSize(mtu);
		mServerEventListener.onConnectionAccepted(null, remoteDevice);
		if(null != mGattServerCallback) {
			// Frees the shared callback from the discovery listener so later GATT events no longer
			// reach it.
			mGattServerCallback.deregisterListener();
		}
	}

	/**
	 * The same instance goes to both startAdvertising and stopAdvertising, because stopping is
	 * matched by callback.
	 */
	private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			SALog.i(TAG, "LE Advertise Started.");
		}

		@Override
		public void onStartFailure(int errorCode) {
			// Only logged; start has already moved on to addService.
			SALog.w(TAG, "LE Advertise Failed: " + errorCode);
		}
	};
}
