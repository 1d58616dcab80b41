package com.samsung.accessory.connectivity.ble;

import com.samsung.accessory.platform.ble.IGattServerEventListener;
import com.samsung.accessory.platform.ble.SAGattServerCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.utils.logging.SALog;

import java.lang.ref.WeakReference;

/**
 * This class implements IBleConnectionInterface to handle BLE Server connection
 *
 */
public class SABleServerConnection implements IBleConnectionInterface, IGattServerEventListener {

	/**
	 * Object for BLE connection listener
	 */
	private IBleConnectionListener mListener;
	/**
	 * BLE connection instance variable
	 */
	private SABleDeviceInfo mBleDevice;
	private BluetoothGattServer mBluetoothGattServer;
	/**
	 * State of connection (0 none, 1 connected, 2 closed, 3 disconnected by remote)
	 */
	private int mStatus;

	/**
	 * Error code info when the request fails
	 */
	private int mErrorCode;

	private SAGattServerCallback mGattServerCallback;

	/**
	 * The TAG string which would be used for logging information
	 */
	private static final String TAG = SABleServerConnection.class.getSimpleName();
	private ServerMessageHandler mServerMessageHandler;

	/**
	 * BleDevice constructor
	 * <p></p>
	 * @param listener is an object refers to IBleConnectionListener
	 */
	SABleServerConnection(IBleConnectionListener listener){
		mListener = listener;
		mStatus = 0;
		mErrorCode = 0;
	}

	/**
	 * Constructor
	 * <p></p>
	 * @param listener is an object refers to BleConnectionListener
	 * @param gattServer is an object refers to BluetoothGattServer
	 */
	SABleServerConnection(IBleConnectionListener listener, BluetoothGattServer gattServer) {
		this(listener);
		mBluetoothGattServer = gattServer;
	}

	@Override
	public int connect(SAFrameworkAccessory fwRemotePeer){
		mStatus = 0;
		mErrorCode = 0;
		HandlerThread handlerThread = new HandlerThread("BleServerThreadHandler");
		handlerThread.start();
		Looper mLooper = handlerThread.getLooper();
		if(mLooper != null) {
			mServerMessageHandler = new ServerMessageHandler(mLooper, this);
		}
		mBleDevice = new SABleDeviceInfo();
		mBluetoothGattServer = (BluetoothGattServer)fwRemotePeer.getSocket();
		mBleDevice.setBLEDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(fwRemotePeer.getAddress()));

		if(null == mBluetoothGattServer) {
			SALog.e(TAG, "BluetoothGattServer instance is null");
		} else {
			SALog.i(TAG, "Retrieved DD's BluetoothGattServer");
			mStatus = 1;
			SALog.v(TAG, "Register to GattServer Callback");
			mGattServerCallback = SAGattServerCallback.getInstance();
			mGattServerCallback.registerListener(this);
			if(null != mBluetoothGattServer.getService(SABleConstants.REMOTE_SERVICE)) {
				mBleDevice.setReadCharac(mBluetoothGattServer.getService(SABleConstants.REMOTE_SERVICE).getCharacteristic(SABleConstants.REMOTE_READ_CHAR));
			}
		}
		return mStatus;
	}

	@Override
	public boolean write(byte[] message) {
		boolean status = false;
		BluetoothGattCharacteristic mBleServerRead = mBleDevice.getReadCharac();
		mBleServerRead.setValue(message);
		if(null != mBluetoothGattServer) {
			status =  notifyCharacteristicChanged(mBleDevice.getBLEDevice(), mBleServerRead);
		}
		mListener.onMessageSent();
		return status;
	}

	@Override
	public void close() {
		if(mStatus == 2){
			SALog.v(TAG, "Already Connection closed return");
		} else {
			if(null != mBluetoothGattServer){
				SALog.i(TAG, "mBluetoothGattServer cleaup");
				if(null != mBleDevice && null != mBleDevice.getBLEDevice()) {
					mBluetoothGattServer.cancelConnection(mBleDevice.getBLEDevice());
					mBleDevice.setReadCharac(null);
					mBleDevice = null;
				}
				mBluetoothGattServer = null;
			}
			if(null != mGattServerCallback){
				SALog.i(TAG, "Deregister the GattServer Callback");
				mGattServerCallback.deregisterListener();
				mGattServerCallback = null;
			}
			if (mServerMessageHandler != null) {
				mServerMessageHandler.removeCallbacksAndMessages(null);
				mServerMessageHandler.getLooper().quit();
				mServerMessageHandler = null;
			}
			mStatus = 2;
			mErrorCode = 0;
		}
	}

	@Override
	public boolean isConnectionProper(){
		if(mBluetoothGattServer == null) {
			SALog.e(TAG, "BluetoothGattServer instance is null");
			return false;
		}
		return true;
	}

	@Override
	public String getRemoteDeviceName(){
		if(mBleDevice != null && mBleDevice.getBLEDevice() != null){
			return mBleDevice.getBLEDevice().getName();
		}
		return null;
	}

	@Override
	public void onConnectionStateChanged(BluetoothDevice device, int newState) {
		mBleDevice.setBLEDevice(device);
		if (mServerMessageHandler != null) {
			Message msg = mServerMessageHandler.obtainMessage();
			// 11: connection state changed
			msg.what = 11;
			msg.arg1 = newState;
			mServerMessageHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
		SALog.w(TAG, "SAP : onCharacteristicReadRequest, This should not be called");
		sendResponse(device, requestId, 0, offset, value);
	}

	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, boolean responseNeeded, int offset, byte[] value) {
		mBleDevice.setBLEDevice(device);
		mListener.onMessageReceived(value);
		if (responseNeeded) {
			sendResponse(device, requestId, 0, 0, null);
		}
	}

	@Override
	public void onServiceAdded() {
		SALog.w(TAG, "SAP : onServiceAdded, This should not be called");
	}

	@Override
	public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
		SALog.w(TAG, "SAP : onDescriptorReadRequest, This should not be called");
		sendResponse(device, requestId, 0, offset,value);
	}

	@Override
	public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, int offset, byte[] value) {
		SALog.w(TAG, "SAP : onDescriptorWriteRequest, This should not be called");
		sendResponse(device,requestId, 0,offset,value);
	}
		
	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu){
		mListener.onMtuChanged(mtu);
	}

	/**
	 * This sends a response to a read or write request to the given device.
	 *
	 * The given status and offset are ignored; a success status and an offset of 0 are always sent.
	 *
	 * @param device the remote device to send this response to
	 * @param requestId the ID of the request that was received with the callback
	 * @param status the status of the request (ignored)
	 * @param offset value offset for partial read/write response (ignored)
	 * @param value the value of the attribute that was read/written to
	 *
	 * @return true, if the response was successfully sent
	 */
	protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value){
		return mBluetoothGattServer.sendResponse(device, requestId, 0, 0, value);
	}

	/**
	 * This sends a notification on a change of the given characteristic without requesting
	 * a confirmation from the remote device.
	 *
	 * @param device is an object refers to Remote device
	 * @param characteristic is an object refers to BluetoothGattCharacteristic
	 * @return This would return true if the send notification is successful otherwise false
	 */
	protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic){
		return mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
	}

	/**
	 * This class extends the system Handler and handles Bluetooth messages on
	 * the {@link Looper} obtained from {@link HandlerThread}.
	 */
	static final class ServerMessageHandler extends Handler {
		private final WeakReference<SABleServerConnection> server;

		ServerMessageHandler(Looper looper, SABleServerConnection bleDev) {
			super(looper);

			server = new WeakReference<SABleServerConnection>(bleDev);
		}

		@Override
		public void handleMessage(Message msg) {
			SABleServerConnection bleServer = server.get();
			if(bleServer == null) {
				SALog.e(TAG, "MessageHandler() : reference to SABleServerDevice is null! returning...");
				return;
			}
			switch (msg.what) {
			case 11:
				int newState = msg.arg1;
				if(newState == BluetoothProfile.STATE_CONNECTED){
					SALog.v(TAG, "BluetoothProfile.STATE_CONNECTED");
				} else if(newState == BluetoothProfile.STATE_DISCONNECTED){
					SALog.v(TAG, "BluetoothProfile.STATE_DISCONNECTED");
					if(bleServer.mStatus != 2){
						bleServer.mStatus = 3;
						SALog.w(TAG, "Server onConnectionStateChanged called of IConnectionEventListener "+bleServer.mListener + " "+bleServer.mStatus + " " +bleServer.mErrorCode);
						if(null != bleServer.mListener){
							bleServer.mListener.onConnectionStateChanged(bleServer.mStatus, bleServer.mErrorCode);
						}
					}
				}
				break;
			default:
				SALog.e(TAG, "Server gatt callback unknown event received ="+msg);
				break;
			}
		}
	}
}
