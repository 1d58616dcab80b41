package com.samsung.discovery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.connectivity.bt.SABtRfAccessory;
import com.samsung.accessory.connectivity.ip.SAWifiAccessory;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.SADevice.SADeviceState;
import com.samsung.discovery.auth.SAAuthManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SADiscoveryCore {
    private static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";
    private static final String TAG = "SAP/SADiscvoveryCore";

    private static final Map<Integer, ResultReceiver> mDeviceEventReceiverMap = new HashMap<>();
    private static final SparseArray<DiscoveryHandler> mHandlerMap = new SparseArray<>();
    private static Handler mHandler;

    private interface DiscoveryHandler {
        SADevice execute(Message msg);
    }

    static {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DiscoveryHandler handle = mHandlerMap.get(msg.what);
                if (handle == null) {
                    SALogger.print(TAG, 1, LogType.WARN, "unknown event received : " + msg.what);
                } else {
                    SADevice device = handle.execute(msg);
                    sendToReceiver(device, msg.what);
                }
            }
        };
    }

    private final HashMap<String, SADevice> mDeviceMap = new HashMap();
    private Context mContext;
    private SAAuthManager mSAAuthManager;
    private SADiscoveryAdvertise mSADiscoveryAdvertise;
    private SADiscoveryScan mSADSaDiscoveryScan;

    private BroadcastReceiver mConnectionEventRecvr;

    public SADiscoveryCore(Context con) {
        mHandlerMap.put(105, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ACCESSORY_FOUND");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = null;

                if (device != null) {
                    SADiscoveryCore.this.mSAAuthManager.deRegisterForAuthEvents((int) device.getId());
                    extDevice = (SADevice) SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                    if (extDevice == null) {
                        return extDevice;
                    }
                    SADiscoveryCore.this.mSAAuthManager.deRegisterForAuthEvents((int) extDevice.getId());
                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "Transport Type: "
                            + extDevice.getTransportType());
                    extDevice = (SADevice) SADiscoveryCore.this.mDeviceMap.get(extDevice.getAddress());
                    if (extDevice == null) {
                        SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "Device is null");
                        return extDevice;
                    }
                    SAAccessory accessory;
                    if (extDevice.getTransportType() == 2) {
                        accessory = new SABtRfAccessory(extDevice.getId(),
                                extDevice.getName(), null,
                                SADiscoveryConstants.getRole(extDevice.getRole()),
                                extDevice.getAddress(), null,
                                extDevice.getVendorId(), extDevice.getProductId());
                        SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Setting socket ");
                    } else if (extDevice.getTransportType() == 1) {
                        accessory = new SAWifiAccessory(extDevice.getId(),
                                extDevice.getName(), extDevice.getAddress(),
                                null, SADiscoveryConstants.getRole(extDevice.getRole()),
                                8230, 8230,
                                extDevice.getVendorId(), extDevice.getProductId());
                    } else {
                        accessory = new SAAccessory(extDevice.getId(),
                                extDevice.getName(), extDevice.getAddress(),
                                null, SADiscoveryConstants.getRole(extDevice.getRole()),
                                extDevice.getTransportType(), SAAccessory.SAAccessoryState.ACC_STATE_UNKNOWN,
                                extDevice.getVendorId(), extDevice.getProductId());
                    }
                    accessory.setSocket(extDevice.getSocket());

                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_CONNECTED);
                    SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                    long ret = SAAccessoryManager.getInstance().addAccessory(SADiscoveryCore.this.mContext, accessory);
                    if (ret == -1) {
                        SALogger.print(SADiscoveryCore.TAG, 1, LogType.WARN,
                                "Couldn't add accessory in the framework records (E_INVALID_ACCESSORY | E_ACCESSORY_ALREADY_PRESENT)");
                    } else if (ret == 0) {
                        SALogger.print(SADiscoveryCore.TAG,
                                "Post disconnect routines in progress. Retry after 1000 seconds.");
                        // The framework is still cleaning up; post the same event again later
                        Message msgPost = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putParcelable("android.accessory.device.extra.Accessory", extDevice);
                        msgPost.what = 105;
                        msgPost.obj = extDevice;
                        msgPost.setData(b);
                        mHandler.sendMessageDelayed(msgPost, 1000L);
                    } else {
                        if (accessory.getId() == extDevice.getId()) {
                            SALogger.print(SADiscoveryCore.TAG, "Successfully added the accessory entry in framework records!");
                        }
                    }
                }
                return extDevice;
            }
        });

        mHandlerMap.put(111, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SADevice device = null;
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ERROR");
                Bundle bundle = msg.getData();
                device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADiscoveryCore.this.sendErrorToReceiver(device, msg.what, msg.arg1);
                return null;
            }
        });

        mHandlerMap.put(106, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ACCESSORY_LOST");
                Bundle b = msg.getData();
                SADevice device = (SADevice) b.getParcelable("android.accessory.device.extra.Accessory");
                int error = b.getInt("android.accessory.device.extra.Error");
                SADevice extDevice = (SADevice) SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice == null) {
                    SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "accessory is already disconnected");
                    return extDevice;
                }
                SALogger.print(SADiscoveryCore.TAG, 1, LogType.WARN, "Request removal of the accessory from framework records ...");
                extDevice.setState(SADevice.SADeviceState.DEV_STATE_DISCONNECTED);
                SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                SAAccessory accessory = new SAAccessory(extDevice);
                SAAccessoryManager.getInstance().removeAccessory(SADiscoveryCore.this.mContext, accessory, error);
                return extDevice;
            }
        });

        mHandlerMap.put(110, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_REMOTE_ACCESSORY_LOST");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = (SADevice) SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice == null) {
                    SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "accessory is already disconnected");
                } else {
                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_DISCONNECTED);
                    SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                }
                msg.what = 106;
                return extDevice;
            }
        });

        mHandlerMap.put(103, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_PEER_DESCRIPTION_SUCCESS");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                for (Entry<String, SADevice> entry : SADiscoveryCore.this.mDeviceMap.entrySet()) {
                    if (device.getAddress().equalsIgnoreCase(((SADevice) entry.getValue()).getAddress())) {
                        device.setId(((SADevice) entry.getValue()).getId());
                        break;
                    }
                }
                if (device.getId() == -1) {
                    device.setId((long) SADiscoveryConstants.getRandomGenerator());
                }
                SADiscoveryCore.this.mDeviceMap.put(device.getAddress(), device);
                SADiscoveryCore.this.mSAAuthManager.handleAccAuthentication(device);
                return device;
            }
        });

        mHandlerMap.put(109, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_STATE_CHANGED");
                SADevice accObj;
                if (msg.arg1 == 1) {

                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Device state OFF for transport " + msg.arg2 + " , close all existing connections");
                    SADiscoveryCore.this.stopAdvertise(msg.arg2);
                    List<String> transportList = new ArrayList<>();
                    for (String address : SADiscoveryCore.this.mDeviceMap.keySet()) {
                        if (msg.arg2 == ((SADevice) SADiscoveryCore.this.mDeviceMap.get(address)).getTransportType()) {
                            SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "inside mDeviceMap iterate Device ADDRESS : "
                                    + address);
                            accObj = (SADevice) SADiscoveryCore.this.mDeviceMap.get(address);

                            msg.what = 102;
                            SADiscoveryCore.sendToReceiver(accObj, msg.what);

                            transportList.add(address);
                            if (accObj != null && accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTED) {
                                SAAccessory accessory = new SAAccessory(accObj);
                                SAAccessoryManager.getInstance().removeAccessory(SADiscoveryCore.this.mContext, accessory,
                                        SAAccessoryEventItem.SAAccessoryErrorCode.ERROR_NONE.ordinal());
                            }

                        }
                    }
                    for (String addr : transportList) {
                        SADiscoveryCore.this.mDeviceMap.remove(addr);
                    }

                } else {
                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Device state ON for Transport " + msg.arg2);
                    SADiscoveryCore.this.startAdvertise(msg.arg2, 2);
                }
                return null;
            }
        });
        mHandlerMap.put(112, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_CONNECTION_TIMEOUT");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = (SADevice) SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice == null) {
                    return null;
                }
                if (extDevice.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS) {
                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_UNKNOWN);
                }
                return extDevice;
            }
        });
        this.mContext = con;
        this.mSADiscoveryAdvertise = getAdvertiseInstance();
        this.mSADSaDiscoveryScan = getScanInstance();
        this.mSAAuthManager = SAAuthManager.getInstance(mHandler);

        IntentFilter recvFilter = new IntentFilter();
        recvFilter.addAction(ACTION_ACCESSORY_DETACHED);
        this.mConnectionEventRecvr = new ConnectionEventRecvr();
        this.mContext.registerReceiver(this.mConnectionEventRecvr, recvFilter);
    }

    public static Handler getDiscoveryHandler() {
        return mHandler;
    }

    private SADiscoveryScan getScanInstance() {
        if (this.mSADSaDiscoveryScan == null) {
            this.mSADSaDiscoveryScan = new SADiscoveryScan(this.mContext, mHandler);
        }
        return this.mSADSaDiscoveryScan;
    }

    private SADiscoveryAdvertise getAdvertiseInstance() {
        if (this.mSADiscoveryAdvertise == null) {
            SALogger.print(TAG, 2, LogType.VERBOSE, "SADiscoveryCore - getAdvertiseInstance creating");
            this.mSADiscoveryAdvertise = new SADiscoveryAdvertise(mHandler, this.mContext);
        }
        return this.mSADiscoveryAdvertise;
    }

    public boolean startAdvertise(int transportType, int connect) {
        SALogger.print(TAG, 2, LogType.VERBOSE, "SADiscoveryCore - startAdvertise");
        getAdvertiseInstance().startAdvertise(transportType, connect);
        return true;
    }

    public boolean stopAdvertise(int transportType) {
        getAdvertiseInstance().stopAdvertise(transportType);
        return true;
    }

    public void connectDevice(SADevice device) {
        if (device != null) {
            SADevice accObj = (SADevice) this.mDeviceMap.get(device.getAddress());

            if (accObj == null) {
                device.setState(SADevice.SADeviceState.DEV_STATE_UNKNOWN);
                this.mDeviceMap.put(device.getAddress(), device);
                accObj = device;
            }
            if (accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS) {
                SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is connection is in progress");
                updateError(-1879048173, device);
                return;
            } else if (accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTED) {
                SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is already connected");
                updateError(-1879048177, device);
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putParcelable("android.accessory.device.extra.Accessory", accObj);
                msg.what = 105;
                msg.setData(b);
                mHandler.sendMessage(msg);
                return;
            }

            accObj.setState(SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS);
            getScanInstance().connectDevice(device);
        }
    }

    public void cancelConnectDevice(SADevice device) {
        if (device != null) {
            SADevice ref = (SADevice) this.mDeviceMap.get(device.getAddress());
            if (ref != null) {
                if (ref.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS) {
                    ref.setState(SADevice.SADeviceState.DEV_STATE_UNKNOWN);
                    getScanInstance().cancelConnectDevice(ref);
                    return;
                }
                SALogger.print(TAG, 0, LogType.ERROR, "device state : " + ref.getState());
            } else {
                SALogger.print(TAG, 0, LogType.ERROR, "Invalid device.. not present in the list");
            }
        }
    }

    public void disconnectDevice(SADevice device) {
        if (device != null) {
            SADevice ref = (SADevice) this.mDeviceMap.get(device.getAddress());
            if (ref != null) {
                mHandler.removeMessages(105, ref);

                if (ref.getState() == SADevice.SADeviceState.DEV_STATE_DISCONNECTED) {
                    SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is already disconnnected");
                    updateError(-1879048176, ref);
                }
                getScanInstance().disconnectDevice(device);
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putParcelable("android.accessory.device.extra.Accessory", ref);
                msg.what = 106;
                msg.setData(b);
                mHandler.sendMessage(msg);
            } else {
                SALogger.print(TAG, 0, LogType.ERROR, "Invalid device.. not present in the list");
            }
        }
    }

    public void updateDevice(SADevice device) {
    }

    public void updateAccessoryDevice(SADevice device) {
    }

    public void scanComplete(SADevice device) {
    }

    public int addReceiver(ResultReceiver connCallback) {
        int key = SADiscoveryConstants.getRandomGenerator();
        mDeviceEventReceiverMap.put(key, connCallback);
        SALogger.print(TAG, 2, LogType.VERBOSE, "AddReceiver with key:" + key);
        return key;
    }

    public boolean removeReceiver(int key) {
        SALogger.print(TAG, 2, LogType.VERBOSE, "removeReceiver with key:" + key);
        return mDeviceEventReceiverMap.remove(key) != null;
    }

    public List<SADevice> getDevices(int transportType) {
        List<SADevice> deviceList = new ArrayList();
        for (String addr : this.mDeviceMap.keySet()) {
            SADevice acc = (SADevice) this.mDeviceMap.get(addr);
            if ((acc.getTransportType() & transportType) == acc.getTransportType()) {
                deviceList.add(acc);
                SALogger.print(TAG, 2, LogType.VERBOSE, acc.toString());
            }
        }
        return deviceList;
    }

    public void addDevice(String name, String address, int transport) {
        SALogger.print(TAG, 2, LogType.VERBOSE, "AddDevice ");
        SADevice device = new SADevice((long) SADiscoveryConstants.getRandomGenerator(), name, address, transport, SADevice.SADeviceState.DEV_STATE_UNKNOWN);
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putParcelable("android.accessory.device.extra.Accessory", device);
        msg.what = 101;
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    private void updateError(int error, SADevice device) {
        Message msg = mHandler.obtainMessage();
        msg.what = 111;
        Bundle b = new Bundle();
        if (device != null) {
            b.putParcelable("android.accessory.device.extra.Accessory", device);
        }
        msg.setData(b);
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    }

    private static void sendToReceiver(SADevice device, int event) {
        if (device != null) {
            Bundle b = new Bundle();
            b.putLong("android.accessory.device.extra.Id", device.getId());
            b.putString("android.accessory.device.extra.Name", device.getName());
            b.putString("android.accessory.device.extra.Address", device.getAddress());
            b.putInt("android.accessory.device.extra.Type", device.getRole().ordinal());
            b.putInt("android.accessory.device.extra.Transport", device.getTransportType());
            b.putInt("android.accessory.device.extra.State", device.getState().ordinal());
            for (Entry<Integer, ResultReceiver> entry : mDeviceEventReceiverMap.entrySet()) {
                ResultReceiver receiver = (ResultReceiver) entry.getValue();
                receiver.send(event, b);
            }
        }
    }

    private void sendErrorToReceiver(SADevice ref, int event, int error) {
        Bundle b = new Bundle();
        if (ref != null) {
            b.putLong("android.accessory.device.extra.Id", ref.getId());
            b.putString("android.accessory.device.extra.Name", ref.getName());
            b.putString("android.accessory.device.extra.Address", ref.getAddress());
            b.putInt("android.accessory.device.extra.Type", ref.getRole().ordinal());
            b.putInt("android.accessory.device.extra.Transport", ref.getTransportType());
            b.putInt("android.accessory.device.extra.State", ref.getState().ordinal());
        }
        b.putInt("android.accessory.device.extra.Error", error);
        for (Entry<Integer, ResultReceiver> entry : mDeviceEventReceiverMap.entrySet()) {
            ResultReceiver receiver = (ResultReceiver) entry.getValue();
            receiver.send(event, b);
        }
    }

    private class ConnectionEventRecvr extends BroadcastReceiver {
        private ConnectionEventRecvr() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "SADiscoverConnMgr onReceive: action: " + action);

            if (action.equals(SADiscoveryCore.ACTION_ACCESSORY_DETACHED)) {
                SADevice device = null;
                SAAccessory uAccessory = (SAAccessory) intent.getParcelableExtra("android.accessory.device.extra.Accessory");
                if (uAccessory == null) {
                    SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "Accessory is null, cant be detached");
                    return;
                }
                device = new SADevice(uAccessory.getId(), uAccessory.getFriendlyName(),
                        uAccessory.getAddress(), uAccessory.getConnectivityFlags(), SADeviceState.DEV_STATE_DISCONNECTED);
                device.setState(SADeviceState.DEV_STATE_DISCONNECTED);
                SADiscoveryCore.this.mDeviceMap.put(device.getAddress(), device);
            }
        }
    }
}
