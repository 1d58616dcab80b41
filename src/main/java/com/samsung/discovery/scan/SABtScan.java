/*
 * Listens for system Bluetooth broadcasts, logs device discovery and link events, and turns
 * adapter power changes and bond changes into messages for a Handler given on first use. One
 * instance is built lazily. Its constructor fills an action-to-callback map, reads the adapter's
 * current state, then registers a receiver. That receiver's onReceive looks up each broadcast's
 * action in the map and runs the matching callback. The power callback keeps the last seen adapter
 * state in a field so it can compare each new state with the one before.
 */
package com.samsung.discovery.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.HashMap;
import java.util.Map;

public class SABtScan {
    private BluetoothAdapter mBtAdapter;
    private final Handler mDeviceHandler;
    private BtEventReceiver mReceiver;
    private static SABtScan sBtScan = null;
    /**
     * Last adapter state seen, seeded from the adapter in the constructor so the first
     * ACTION_STATE_CHANGED broadcast has a real previous value; after that only the state-change
     * callback reads and writes it.
     */
    private int mCurrentState;

    private interface BtScanHandler {
        public void execute(Intent intent);
    }

    /**
     * Keyed by broadcast action string; filled only in the constructor, before the receiver is
     * registered, and read by BtEventReceiver for every broadcast.
     */
    final private Map<String, BtScanHandler> mHandlerMap;

    /**
     * Synchronized so concurrent first calls build a single instance; the handler argument is used
     * only on the first call and ignored on every later one.
     */
    public static synchronized SABtScan getInstance(Handler handler) {
        if (sBtScan == null) {
            sBtScan = new SABtScan(handler);
        }
        return sBtScan;
    }

    private SABtScan(Handler handler) {

        // process different api level
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mHandlerMap = new HashMap<String, BtScanHandler>();
        } else {
            mHandlerMap = new ArrayMap<String, BtScanHandler>();
        }

        mHandlerMap.put(BluetoothDevice.ACTION_FOUND, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    SALog.v(TAG, "ACTION_FOUND device found " + device.getName() + " "
                            + SAPlatformUtils.getAddrforLog(device.getAddress()));
                }
            }
        });

        mHandlerMap.put(BluetoothDevice.ACTION_ACL_CONNECTED, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    SALog.v(TAG, "ACTION_ACL_CONNECTED " + device.getName() + " "
                            + SAPlatformUtils.getAddrforLog(device.getAddress()));
                }
            }
        });

        mHandlerMap.put(BluetoothDevice.ACTION_ACL_DISCONNECTED, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    SALog.v(TAG, "ACTION_ACL_DISCONNECTED " + device.getName() + " "
                            + SAPlatformUtils.getAddrforLog(device.getAddress()));
                }
            }
        });

        mHandlerMap.put(BluetoothAdapter.ACTION_STATE_CHANGED, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                // Keep the old state before overwriting it, since the off check below needs both
                // values; a missing extra yields BluetoothAdapter.ERROR, which reports off only
                // when the previous state was turning off.
                int prevState = mCurrentState;
                mCurrentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                SALog.v(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED. Current state: "
                        + mCurrentState);

                // Example: for ON, then TURNING_OFF, then OFF, the TURNING_OFF broadcast sends
                // nothing, and the OFF broadcast (prev TURNING_OFF, current OFF) sends one off
                // message because both conditions share a single if; TURNING_OFF followed by any
                // other state also reports off.
                if (mCurrentState == BluetoothAdapter.STATE_OFF || prevState == BluetoothAdapter.STATE_TURNING_OFF) {
                    Message msg = mDeviceHandler.obtainMessage();
                    msg.what = 109; // BT/WiFi state update
                    msg.arg2 = 2; // Bluetooth
                    msg.arg1 = 1; // off
                    mDeviceHandler.sendMessage(msg);
                }

                if (mCurrentState == BluetoothAdapter.STATE_ON) {
                    Message msg = mDeviceHandler.obtainMessage();
                    msg.what = 109; // BT/WiFi state update
                    msg.arg2 = 2; // Bluetooth
                    msg.arg1 = 2; // on
                    mDeviceHandler.sendMessage(msg);
                }
            }
        });

        mHandlerMap.put(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                SALog.v(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
            }
        });

        mHandlerMap.put(BluetoothDevice.ACTION_BOND_STATE_CHANGED, new BtScanHandler() {
            @Override
            public void execute(Intent intent) {
                SALog.v(TAG, "BluetoothAdapter.ACTION_BOND_STATE_CHANGED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    SALog.e(TAG, "BluetoothDevice is null");
                    return;
                }
                // A missing bond-state extra defaults to BOND_NONE and is reported as unbonded,
                // while BOND_BONDING matches neither branch and sends nothing.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                if (bondState == BluetoothDevice.BOND_BONDED) {
                    SALog.v(TAG, "BluetoothDevice state- BOND_BONDED");
                    // Both bond messages share what and arg1; arg2 is 2 for bonded and 1 for none,
                    // and obj carries the raw device address rather than the masked form used in
                    // logs.
                    Message msg = mDeviceHandler.obtainMessage();
                    msg.what = 125;
                    msg.arg1 = 2;
                    msg.arg2 = 2;
                    msg.obj = device.getAddress();
                    mDeviceHandler.sendMessage(msg);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    SALog.v(TAG, "BluetoothDevice state- BOND_NONE");
                    Message msg = mDeviceHandler.obtainMessage();
                    msg.what = 125;
                    msg.arg1 = 2;
                    msg.arg2 = 1;
                    msg.obj = device.getAddress();
                    mDeviceHandler.sendMessage(msg);
                }
            }
        });

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the handler field stays null and no receiver is registered, so none
        // of the callbacks above ever run.
        if (mBtAdapter == null) {
            SALog.e(TAG, "Init Failed mBtAdapter is null!");
            mDeviceHandler = null;
            return;
        }

        mCurrentState = mBtAdapter.getState();

        mDeviceHandler = handler;
        // Registration comes last so broadcasts can reach the callbacks only after the map, state
        // and handler are all set.
        registerBtEvents();
    }

    private void registerBtEvents() {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // This action has no entry in the map, so its broadcasts end at the unknown-event warning
        // in BtEventReceiver.
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mReceiver = new BtEventReceiver();
        // When there is no context the receiver object is still created but never registered, so
        // it gets no broadcasts.
        if (SAPlatformUtils.getContext() == null) {
            SALog.e(TAG, "Application context is null");
            return;
        }
        SAPlatformUtils.getContext().registerReceiver(mReceiver, filter);
    }

    private class BtEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Dispatch by action string; any action without a map entry is logged as a warning and
            // dropped.
            BtScanHandler handler = mHandlerMap.get(action);
            if (handler == null) {
                SALog.w(TAG, "unknown event received in BtEventReceiver: " + action);
                return;
            }
            handler.execute(intent);
        }
    }

    private static final String TAG = SABtScan.class.getSimpleName();
}
