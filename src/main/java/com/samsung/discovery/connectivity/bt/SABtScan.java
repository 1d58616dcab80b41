package com.samsung.discovery.connectivity.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.core.SADiscoveryConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the default Bluetooth adapter: a broadcast receiver routes each intent through mHandlerMap
 * by action, and each handler turns it into a Message posted to the Handler given at construction.
 * Call init() before start(), stop() or isConnected(), since they read mBtAdapter, which init()
 * sets.
 */
public class SABtScan {
	private static final String TAG = "DD/SABtScan";
	private Context mContext;

	/**
	 * Case-insensitive name prefix; only BR/EDR disconnects from devices whose name starts with it
	 * are checked for abnormal reasons.
	 */
	private static final String NAME_WATCH_SERIES_FRIENDLY = "Galaxy Gear";

	private BluetoothAdapter mBtAdapter;

	/**
	 * One handler per broadcast action; execute receives the raw intent.
	 */
	private interface BtScanHandler {
		public void execute(Intent data);
	}

	private class BtEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();
			// Actions in the filter without a map entry (scan mode changed, ACL connected) end up
			// in the warning branch.
			BtScanHandler handle = mHandlerMap.get(action);
			if (handle == null) {
				SALogger.print(TAG, 1, SALogger.LogType.WARN, "unknown event received : " + action);
			} else {
				handle.execute(aIntent);
			}
		}
	};

	private BtEventReceiver mReceiver;

	/**
	 * Reason codes compared against the DISCONNECTION_REASON extra; any other reason from a
	 * matching BR/EDR device counts as unexpected.
	 */
	private int REMOTE_USER_DISCONNECTION = 0x13;
	private int LOCAL_USER_DISCONNECTION = 0x16;
	private int USER_REMOVED_BOND = 0x44;
	private int REASON_LINK_LOSS = 0x08;
	private int REASON_AUTH_FAIL = 0x05;
	/**
	 * Compared against the LINKTYPE extra.
	 */
	private int BREDR_LINK_TYPE = 1;
	private int LE_LINK_TYPE = 2;
	/**
	 * For LE links only this reason triggers the adapter restart.
	 */
	private int CON_TIME_OUT = 0x10;

	/**
	 * Filled once in the constructor and only read afterwards by the receiver.
	 */
	private final Map<String, BtScanHandler> mHandlerMap = new HashMap<String, BtScanHandler>();
	/**
	 * Static, so shared by all instances: set before disable() so the next STATE_OFF broadcast
	 * re-enables the adapter, and cleared there so the restart happens once.
	 */
	public static boolean tryEnable = false;

	/**
	 * Receives every Message this class produces and is also used to obtain them.
	 */
	private Handler mDeviceHandler;

	/**
	 * Handlers are put in the map before mContext and mDeviceHandler are assigned; none can run
	 * until init() registers the receiver.
	 */
	public SABtScan(Context aContext, Handler mHandler) {
		mHandlerMap.put(BluetoothDevice.ACTION_FOUND, new BtScanHandler() {
			@Override
			public void execute(Intent aIntent) {
				BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					SALogger.print(TAG, 1, SALogger.LogType.ERROR, "Device in NULL");
					return;
				}
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "ACTION_FOUND device found "
						+ device.getName() + " " + device.getAddress());
				// Only bonded devices are reported during discovery; unpaired ones are just
				// logged.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					// Posted as message 101 with an id from getRandomGenerator() and type 2.
					SADevice deviceFound = new SADevice(SADiscoveryConstants.getRandomGenerator(), device.getName(),
							device.getAddress(), 2, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
					updateDevice(deviceFound, 101);
				} else {
					SALogger.print(TAG, 1, SALogger.LogType.ERROR, device.getName() + " is not paired");
				}
			}
		});

		mHandlerMap.put(BluetoothDevice.ACTION_ACL_DISCONNECTED, new BtScanHandler() {
			@Override
			public void execute(Intent aIntent) {
				BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "ACTION_ACL_DISCONNECTED received");
				if (device == null)
					return;
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "ACTION_ACL_DISCONNECTED "
						+ device.getName() + " " + device.getAddress());

				// Both extras default to 0, which matches neither link type, so an intent without
				// them only gets logged.
				int reason = aIntent.getIntExtra("android.bluetooth.device.extra.DISCONNECTION_REASON", 0);
				int linktype = aIntent.getIntExtra("android.bluetooth.device.extra.LINKTYPE", 0);
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "ACTION_ACL_DISCONNECTED, reason is " + reason
						+ " linktype is " + linktype);

				// Example: link type 1 and a name starting with the prefix in any case; reason
				// 0x08 is logged as normal, while reason 0x22 sets tryEnable and disables the
				// adapter, which the STATE_OFF handler then turns back on.
				if ((linktype == BREDR_LINK_TYPE)
						&& (device.getName() != null && device.getName().toLowerCase()
								.startsWith(NAME_WATCH_SERIES_FRIENDLY.toLowerCase()))) {
					// BT classic and Gear Device found
					if (reason == REASON_LINK_LOSS || reason == REMOTE_USER_DISCONNECTION
							|| reason == LOCAL_USER_DISCONNECTION || reason == USER_REMOVED_BOND
							|| reason == REASON_AUTH_FAIL) {
						SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Normal disconnect state");

					} else {
						SALogger.print(TAG, 1, SALogger.LogType.ERROR, "unexpected disconnect state");
						tryEnable = true;
						mBtAdapter.disable();
					}
				} else if ((linktype == LE_LINK_TYPE)
						&& (reason == CON_TIME_OUT)) {
					// BLE connection
					SALogger.print(TAG, 1, SALogger.LogType.ERROR, "unexpected disconnect state LE and A2DP");
					tryEnable = true;
					mBtAdapter.disable();
				}
			}
		});
		mHandlerMap.put(BluetoothAdapter.ACTION_STATE_CHANGED, new BtScanHandler() {
			@Override
			public void execute(Intent aIntent) {
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "BluetoothAdapter.ACTION_STATE_CHANGED");
				// The MIN_VALUE default matches no state, so a missing extra sends nothing;
				// intermediate states such as turning on or off also send nothing.
				int state = aIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				Message msg = mDeviceHandler.obtainMessage();
				// Message 109 always carries arg2 2, with arg1 1 for off and 2 for on.
				msg.what = 109;
				msg.arg2 = 2;
				if (state == BluetoothAdapter.STATE_OFF) {
					msg.arg1 = 1;
					mDeviceHandler.sendMessage(msg);
					// Re-enables only when the disconnect handler asked for the restart.
					if (tryEnable) {
						tryEnable = false;
						mBtAdapter.enable();
					}
				} else if (state == BluetoothAdapter.STATE_ON) {
					msg.arg1 = 2;
					mDeviceHandler.sendMessage(msg);
				}
			}
		});
		mHandlerMap.put(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, new BtScanHandler() {
			@Override
			public void execute(Intent aIntent) {
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
			}
		});
		mHandlerMap.put(BluetoothDevice.ACTION_BOND_STATE_CHANGED, new BtScanHandler() {
			@Override
			public void execute(Intent aIntent) {
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "BluetoothAdapter.ACTION_BOND_STATE_CHANGED");
				BluetoothDevice device = aIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					SALogger.print(TAG, 1, SALogger.LogType.ERROR, "BluetoothDevice is null");
					return;
				}
				// Defaulting to BOND_NONE means an intent without the extra is reported as a lost
				// device; BOND_BONDING sends nothing.
				int bonded = aIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				if (bonded == BluetoothDevice.BOND_BONDED) {
					SADevice deviceFound = new SADevice(SADiscoveryConstants.getRandomGenerator(), device.getName(),
							device.getAddress(), 2, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
					updateDevice(deviceFound, 101);
				} else if (bonded == BluetoothDevice.BOND_NONE) {
					// Lost devices get id -1 rather than a generated one and are posted as message
					// 102.
					SADevice deviceLost = new SADevice(-1L, device.getName(), device.getAddress(),
							2, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
					updateDevice(deviceLost, 102);
				}
			}
		});

		mContext = aContext;
		this.mDeviceHandler = mHandler;
	}

	private void registerBtEvents() {
		IntentFilter klassFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		klassFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		klassFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		klassFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		klassFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		klassFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		klassFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Drops an earlier receiver so repeated init() calls do not leave two receivers delivering
		// each event twice.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		mReceiver = new BtEventReceiver();
		mContext.registerReceiver(mReceiver, klassFilter);
	}

	/**
	 * With no adapter it returns after logging, registering nothing; start() and stop() then
	 * return false.
	 */
	public void init() {
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			SALogger.print(TAG, 1, SALogger.LogType.ERROR, "Init Failed mBtAdapter == null");
			return;
		}
		registerBtEvents();
		// Reports bonded devices at once, since ACTION_FOUND only covers devices seen during
		// discovery.
		sendPairedDevices();
		return;
	}

	public boolean start() {
		SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "SABtScan - start");
		boolean ret = false;
		if (mBtAdapter != null) {
			// Cancels any running discovery first so a new one starts; the result is
			// startDiscovery's.
			mBtAdapter.cancelDiscovery();
			ret = mBtAdapter.startDiscovery();
		}
		return ret;
	}

	public boolean stop() {
		SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "SABtScan - stop");
		boolean ret = false;
		if (mBtAdapter != null) {
			ret = mBtAdapter.cancelDiscovery();
		}
		return ret;
	}

	public void sendPairedDevices() {
		if (mBtAdapter == null) {
			SALogger.print(TAG, 1, SALogger.LogType.ERROR, "Init Failed mBtAdapter == null");
			return;
		}
		// Each bonded device is posted as message 101 with a new id, so repeated calls post the
		// same addresses again under different ids.
		Set<BluetoothDevice> bondedDevice = mBtAdapter.getBondedDevices();
		if (bondedDevice != null) {
			for (BluetoothDevice dev : bondedDevice) {
				if (dev == null) {
					SALogger.print(TAG, 1, SALogger.LogType.ERROR, "Bonded device is null ");
					continue;
				}
				SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Bonded device name = " + dev.getName());

				SADevice device = new SADevice(SADiscoveryConstants.getRandomGenerator(), dev.getName(),
						dev.getAddress(), 2, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
				updateDevice(device, 101);
			}
		}// End bondedDevice != null
		return;
	}

	/**
	 * Reports whether the adapter is enabled, not whether a device is connected.
	 */
	public boolean isConnected() {
		return mBtAdapter.isEnabled();
	}

	/**
	 * Puts the device in a Bundle under the accessory extra key and posts it with the event code
	 * as what, so the work runs on the handler's thread.
	 */
	private void updateDevice(SADevice aDevice, int event) {
		SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "updateDevice: " + aDevice.toString());
		Message msg = mDeviceHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putParcelable("android.accessory.device.extra.Accessory", aDevice);

		msg.what = event;
		msg.setData(b);
		mDeviceHandler.sendMessage(msg);
	}
}
