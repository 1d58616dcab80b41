/*
 * Tracks discovered and connected accessory devices by address and reports their changes to
 * registered result receivers. Discovery events arrive as messages on one static handler, and each
 * message's what code picks an entry of a static dispatch table that the constructor fills. Each
 * entry updates the device map, may add or remove the accessory in the framework records, and
 * returns the device to broadcast. Accepted or requested links go through a peer description state
 * handler, then optional authentication, then the sessions, with PdLinkListener holding early
 * frames between phases. createHandler must run before the single instance is built, and
 * getInstance keeps that order.
 */
package com.samsung.discovery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.connectivity.bt.SABtRfAccessory;
import com.samsung.accessory.connectivity.ip.SAWifiAccessory;
import com.samsung.accessory.connectivity.scs.SAScsAccessory;
import com.samsung.accessory.platform.SAPlatformDbUtils;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.security.ISASecurityCallback;
import com.samsung.accessory.security.SASecurityManager;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.logging.SALogger;
import com.samsung.accessory.utils.logging.SALogger.LogType;
import com.samsung.discovery.api.SADevice;
import com.samsung.discovery.api.SADevice.SADeviceState;
import com.samsung.discovery.auth.SAAuthManager;
import com.samsung.discovery.core.autoconnect.SAAutoConnectionManager;
import com.samsung.discovery.pd.IStateHandler;
import com.samsung.discovery.pd.SAPeerDescriptionParams;
import com.samsung.discovery.pd.state.IPeerDescriptionCallback;
import com.samsung.discovery.pd.state.SAPdClientStateHandler;
import com.samsung.discovery.pd.state.SAPdServerStateHandler;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SADiscoveryCore {
    /**
     * Action of the detach broadcast; the constructor registers for it and ConnectionEventRecvr
     * matches on it.
     */
    private static final String ACTION_ACCESSORY_DETACHED = "android.accessory.device.action.DETACHED";
    private static final String TAG = "SAP/SADiscvoveryCore";

    /**
     * Result receivers keyed by the random key that addReceiver returns. Every device event and
     * error is sent to all of them, and being static the map is shared by any instance.
     */
    private static final Map<Integer, ResultReceiver> mDeviceEventReceiverMap = new HashMap<>();
    /**
     * Maps a message's what code to its dispatch entry. The constructor fills it with entries that
     * close over that instance, and mHandler reads it on the looper thread; a code with no entry
     * is only logged.
     */
    private static final SparseArray<DiscoveryHandler> mHandlerMap = new SparseArray<>();
    /**
     * The one discovery handler. It is null until createHandler runs, and every method that
     * obtains or posts messages needs it set first.
     */
    private static Handler mHandler;

    /**
     * A dispatch entry. If the device it returns is not null, it is broadcast to every receiver
     * with the message's what code as read after the entry returns, so an entry can change that
     * code.
     */
    private interface DiscoveryHandler {
        SADevice execute(Message msg);
    }

    /**
     * Builds the handler on the given looper, so dispatch entries run on that looper's thread one
     * message at a time. Calling it again replaces the handler, but messages queued on the old one
     * still dispatch through the static table.
     */
    public static void createHandler(Looper looper) {
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                DiscoveryHandler handle = mHandlerMap.get(msg.what);
                if (handle == null) {
                    SALogger.print(TAG, 1, LogType.WARN, "unknown event received : " + msg.what);
                } else {
                    SADevice device = handle.execute(msg);
                    // msg.what is read only after execute returns, so a code an entry rewrites
                    // (the remote-lost entry turns 110 into DEVICE_ACCESSORY_LOST) is what
                    // receivers see. A null result sends nothing.
                    sendToReceiver(device, msg.what);
                }
            }
        };
    }

    /**
     * Devices known to this core, keyed by address, so one address holds one device whatever its
     * transport. The entries replace or remove devices as they are found, connect, disconnect or
     * unbond.
     */
    private final HashMap<String, SADevice> mDeviceMap = new HashMap();
    private Context mContext;
    private SAAuthManager mSAAuthManager;
    private SADiscoveryAdvertise mSADiscoveryAdvertise;
    private SADiscoveryScan mSADiscoveryScan;

    /**
     * Receiver of the detach broadcast, registered at the end of the constructor.
     */
    private BroadcastReceiver mConnectionEventRecvr;

    /**
     * Fills the static dispatch table, then builds the advertiser, scanner and authentication
     * manager with the current mHandler, so createHandler must have run; getInstance keeps that
     * order.
     */
    public SADiscoveryCore(Context con) {
        // Accessory found: the bundle's device only supplies an address. The stored device at that
        // address becomes a framework accessory, is marked connected and is added to the framework
        // records, with a retry while the framework is still clearing an earlier disconnection.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_ACCESSORY_FOUND, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ACCESSORY_FOUND");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = null;

                if (device != null) {
                    // Authentication events for the incoming device's id are dropped here and
                    // those for the stored device's id below, since the two ids may differ.
                    SADiscoveryCore.this.mSAAuthManager.deRegisterForAuthEvents((int) device.getId());
                    extDevice = SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                    // An address not in the map returns null, so nothing is broadcast and nothing
                    // is attached.
                    if (extDevice == null) {
                        return extDevice;
                    }
                    SADiscoveryCore.this.mSAAuthManager.deRegisterForAuthEvents((int) extDevice.getId());
                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "Transport Type: "
                            + extDevice.getTransportType());
                    extDevice = SADiscoveryCore.this.mDeviceMap.get(extDevice.getAddress());
                    if (extDevice == null) {
                        SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "Device is null");
                        return extDevice;
                    }
                    SAFrameworkAccessory accessory;
                    // The accessory class follows the stored transport type: types 2 and 1 get
                    // their own classes, and any other value gets the base class built with that
                    // type.
                    if (extDevice.getTransportType() == 2) {
                        accessory = new SABtRfAccessory(extDevice.getAddress());
                        SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Setting socket ");
                    } else if (extDevice.getTransportType() == 1) {
                        accessory = new SAWifiAccessory(extDevice.getAddress());
                    } else {
                        accessory = new SAFrameworkAccessory(extDevice.getAddress(), extDevice.getTransportType());
                    }
                    // Parameters are copied before the socket is set. The id copied here is what
                    // the success check after addAccessory compares.
                    updateAccessory(accessory, extDevice);
                    accessory.setSocket(extDevice.getSocket());

                    // The device is marked connected before the framework add, so the map shows it
                    // connected even when the add returns -1 or has to be retried.
                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_CONNECTED);
                    SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                    long ret = SAAccessoryManager.getInstance().addAccessory(accessory);
                    // As the log lines show, addAccessory returns -1 when the accessory cannot be
                    // added, 0 while post-disconnect routines run, and any other value on success.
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
                        msgPost.what = SADiscoveryConstants.DEVICE_ACCESSORY_FOUND;
                        // The stored device is set as obj so that disconnectDevice's
                        // removeMessages, which matches obj by identity against the map entry, can
                        // cancel this pending retry while the map still holds this object.
                        msgPost.obj = extDevice;
                        msgPost.setData(b);
                        // Retried after 1000 ms. Each retry runs this whole entry again and posts
                        // again for as long as the framework keeps returning 0.
                        mHandler.sendMessageDelayed(msgPost, 1000L);
                    } else {
                        if (accessory.getId() == extDevice.getId()) {
                            SALogger.print(SADiscoveryCore.TAG, "Successfully added the accessory entry in framework records!");
                        }
                    }
                }
                // The stored device is returned on every add outcome, so receivers hear of it even
                // when the add failed or is pending, and again on each retry.
                return extDevice;
            }
        });

        // Error entry: passes the bundle's device, which may be absent, and arg1's error code to
        // the receivers, then returns null so the dispatcher sends nothing more.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_ERROR, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SADevice device = null;
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ERROR");
                Bundle bundle = msg.getData();
                device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADiscoveryCore.this.sendErrorToReceiver(device, msg.what, msg.arg1);
                return null;
            }
        });

        // Local accessory lost: msg.obj is the framework accessory, looked up in the map by its
        // address. The stored device is marked disconnected and the accessory is removed from the
        // framework records with arg1 as the error; a null or unknown accessory is only logged.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_ACCESSORY_LOST, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_ACCESSORY_LOST");
                SAFrameworkAccessory accessory = (SAFrameworkAccessory) msg.obj;
                int error = msg.arg1;
                SADevice extDevice = (accessory == null) ? null : SADiscoveryCore.this.mDeviceMap.get(accessory.getAddress());
                if (extDevice == null) {
                    SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "accessory is already disconnected");
                    return extDevice;
                }
                SALogger.print(SADiscoveryCore.TAG, 1, LogType.WARN, "Request removal of the accessory from framework records ...");
                extDevice.setState(SADevice.SADeviceState.DEV_STATE_DISCONNECTED);
                SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                SAAccessoryManager.getInstance().removeAccessory(accessory, error);
                return extDevice;
            }
        });

        // Remote loss, event 110: only the stored device's state changes; the framework records
        // are left as they are.
        mHandlerMap.put(110, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_REMOTE_ACCESSORY_LOST");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice == null) {
                    SALogger.print(SADiscoveryCore.TAG, 1, LogType.ERROR, "accessory is already disconnected");
                } else {
                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_DISCONNECTED);
                    SADiscoveryCore.this.mDeviceMap.put(extDevice.getAddress(), extDevice);
                }
                // Rewriting what makes receivers get DEVICE_ACCESSORY_LOST instead of 110. When
                // the device is unknown, null is returned and nothing is sent.
                msg.what = SADiscoveryConstants.DEVICE_ACCESSORY_LOST;
                return extDevice;
            }
        });

        // Peer description success, event 103: the bundle's device takes the id of a stored device
        // whose address matches ignoring case. It then replaces the map entry under its own
        // address and its authentication starts.
        mHandlerMap.put(103, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_PEER_DESCRIPTION_SUCCESS");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                for (Entry<String, SADevice> entry : SADiscoveryCore.this.mDeviceMap.entrySet()) {
                    if (device.getAddress().equalsIgnoreCase(entry.getValue().getAddress())) {
                        device.setId(entry.getValue().getId());
                        break;
                    }
                }
                // A random id is drawn only when no stored address matched and the bundle's id is
                // -1; any other bundle id is kept.
                if (device.getId() == -1) {
                    device.setId((long) SADiscoveryConstants.getRandomGenerator());
                }
                SADiscoveryCore.this.mDeviceMap.put(device.getAddress(), device);
                SADiscoveryCore.this.mSAAuthManager.handleAccAuthentication(device);
                return device;
            }
        });

        // Transport state change: arg1 says off or on, and arg2 names the transport.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_STATE_CHANGED, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_STATE_CHANGED");
                SADevice accObj;
                // Off: advertising stops on that transport. Each device on it is reported lost
                // (code 102) to the receivers, connected ones are removed from the framework
                // records with ERROR_NONE, and all of them leave the map.
                if (msg.arg1 == SADiscoveryConstants.DEVICE_STATE_OFF) {

                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Device state OFF for transport " + msg.arg2 + " , close all existing connections");
                    SADiscoveryCore.this.stopAdvertise(msg.arg2);
                    // Addresses are collected and removed after the loop, because removing from a
                    // HashMap while iterating its key set throws ConcurrentModificationException.
                    List<String> transportList = new ArrayList<>();
                    for (String address : SADiscoveryCore.this.mDeviceMap.keySet()) {
                        if (msg.arg2 == SADiscoveryCore.this.mDeviceMap.get(address).getTransportType()) {
                            SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "inside mDeviceMap iterate Device ADDRESS : "
                                    + address);
                            accObj = SADiscoveryCore.this.mDeviceMap.get(address);

                            // Code 102 is set for these direct sends. The entry returns null, so
                            // the dispatcher adds no send of its own.
                            msg.what = 102;
                            SADiscoveryCore.sendToReceiver(accObj, msg.what);

                            transportList.add(address);
                            if (accObj != null && accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTED) {
                                SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessory(address, accObj.getTransportType());
                                SAAccessoryManager.getInstance().removeAccessory(accessory,
                                        SAAccessoryEventItem.ERROR_NONE);
                            }

                        }
                    }
                    for (String addr : transportList) {
                        SADiscoveryCore.this.mDeviceMap.remove(addr);
                    }

                } else {
                    SALogger.print(SADiscoveryCore.TAG, 2, LogType.DEBUG, "Device state ON for Transport " + msg.arg2);
                    // On: advertising restarts for that transport with connect set to 2.
                    SADiscoveryCore.this.startAdvertise(msg.arg2, 2);
                }
                return null;
            }
        });
        // Connection timeout: a stored device still connecting falls back to unknown, so a later
        // connectDevice is not refused as in progress. Other states are kept, and a known device
        // is broadcast either way.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_CONNECTION_TIMEOUT, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_CONNECTION_TIMEOUT");
                Bundle bundle = msg.getData();
                SADevice device = (SADevice) bundle.getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice == null) {
                    return null;
                }
                if (extDevice.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS) {
                    extDevice.setState(SADevice.SADeviceState.DEV_STATE_UNKNOWN);
                }
                return extDevice;
            }
        });
        // Device found, 101: a new address is stored. A known address keeps its stored device, but
        // receivers still get the bundle's device.
        mHandlerMap.put(101, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_FOUND");
                SADevice device = (SADevice) msg.getData().getParcelable("android.accessory.device.extra.Accessory");
                if (device != null && !SADiscoveryCore.this.mDeviceMap.containsKey(device.getAddress())) {
                    SADiscoveryCore.this.mDeviceMap.put(device.getAddress(), device);
                }
                return device;
            }
        });
        // Device lost, 102: the stored entry is dropped unless it is connected. The bundle's
        // device is broadcast even when nothing was stored.
        mHandlerMap.put(102, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : DEVICE_LOST");
                SADevice device = (SADevice) msg.getData().getParcelable("android.accessory.device.extra.Accessory");
                SADevice extDevice = (device == null) ? null : SADiscoveryCore.this.mDeviceMap.get(device.getAddress());
                if (extDevice != null && extDevice.getState() != SADeviceState.DEV_STATE_CONNECTED) {
                    SADiscoveryCore.this.mDeviceMap.remove(device.getAddress());
                }
                return device;
            }
        });
        // Transport connected, 120: the accepted accessory in msg.obj goes through the server
        // listener's accept path on this thread, with no service id.
        mHandlerMap.put(120, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : TRANSPORT_CONNECTED");
                sServerEventListener.onConnectionAccepted(null, (SAFrameworkAccessory) msg.obj);
                return null;
            }
        });
        // Both reconnect codes share this entry. msg.obj is the address and arg1 the reason passed
        // to the auto-connection manager; arg2 is only logged.
        DiscoveryHandler reconnect = new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : RECONNECT " + msg.what
                        + " reason: " + msg.arg1 + " profile: " + msg.arg2);
                SAAutoConnectionManager.getInstance(mHandler).reconnect((String) msg.obj, msg.arg1);
                return null;
            }
        };
        mHandlerMap.put(SADiscoveryConstants.DEVICE_RECONNECT, reconnect);
        mHandlerMap.put(SADiscoveryConstants.DEVICE_HANDLE_RECONNECT_INTENT, reconnect);
        // Bond state change: obj is the address, arg1 the transport and arg2 the new bond state.
        // Only a bond state of none, for a stored device on that same transport, changes anything.
        mHandlerMap.put(SADiscoveryConstants.DEVICE_BOND_STATE_CHANGED, new DiscoveryHandler() {
            public SADevice execute(Message msg) {
                SALogger.print(SADiscoveryCore.TAG, 2, LogType.VERBOSE, "handleMessage : BOND_STATE_CHANGED " + msg.arg2);
                SADevice extDevice = SADiscoveryCore.this.mDeviceMap.get((String) msg.obj);
                // An unpaired device is disconnected and forgotten
                if (msg.arg2 == SADiscoveryConstants.DEVICE_BOND_STATE_NONE && extDevice != null && extDevice.getTransportType() == msg.arg1) {
                    if (extDevice.getState() == SADeviceState.DEV_STATE_CONNECTED) {
                        // disconnectDevice queues the accessory-lost message behind this one. That
                        // entry looks the device up in the map, so the entry must still be present
                        // when it runs.
                        disconnectDevice(extDevice);
                        final String address = (String) msg.obj;
                        // Forgotten once the queued accessory-lost event has been handled
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SADiscoveryCore.this.mDeviceMap.remove(address);
                            }
                        });
                    } else {
                        // A device that is not connected is forgotten at once.
                        SADiscoveryCore.this.mDeviceMap.remove((String) msg.obj);
                    }
                }
                // The stored device is broadcast with the bond code even when nothing changed.
                return extDevice;
            }
        });
        // The context is kept for registering the receiver. The getters below create each helper
        // once with mHandler, so all of them post to the same queue.
        this.mContext = con;
        this.mSADiscoveryAdvertise = getAdvertiseInstance();
        this.mSADiscoveryScan = getScanInstance();
        this.mSAAuthManager = SAAuthManager.getInstance(mHandler);

        IntentFilter recvFilter = new IntentFilter();
        recvFilter.addAction(ACTION_ACCESSORY_DETACHED);
        this.mConnectionEventRecvr = new ConnectionEventRecvr();
        // Not exported, so broadcasts from other apps do not reach it. With no scheduler given,
        // onReceive runs on the main thread rather than on mHandler's looper.
        ContextCompat.registerReceiver(this.mContext, this.mConnectionEventRecvr, recvFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Null until createHandler has run.
     */
    public static Handler getDiscoveryHandler() {
        return mHandler;
    }

    /**
     * Created on first use with the handler current at that moment, then reused.
     */
    private SADiscoveryScan getScanInstance() {
        if (this.mSADiscoveryScan == null) {
            this.mSADiscoveryScan = new SADiscoveryScan(mHandler);
        }
        return this.mSADiscoveryScan;
    }

    private SADiscoveryAdvertise getAdvertiseInstance() {
        if (this.mSADiscoveryAdvertise == null) {
            SALogger.print(TAG, 2, LogType.VERBOSE, "SADiscoveryCore - getAdvertiseInstance creating");
            this.mSADiscoveryAdvertise = new SADiscoveryAdvertise(mHandler);
        }
        return this.mSADiscoveryAdvertise;
    }

    /**
     * Advertising starts on the transports given. When bit 1 is set, the server listener is also
     * registered and transport 1 starts listening, so accepted links reach sServerEventListener.
     * Always returns true.
     */
    public boolean startAdvertise(int transportType, int connect) {
        SALogger.print(TAG, 2, LogType.VERBOSE, "SADiscoveryCore - startAdvertise");
        getAdvertiseInstance().startAdvertise(transportType);
        if ((transportType & 1) == 1) {
            SATransportManager.getInstance().registerServerCallback(sServerEventListener);
            SATransportManager.getInstance().startListening(1);
        }
        return true;
    }

    /**
     * Mirrors startAdvertise, stopping listening for bit 1, but leaves the server listener
     * registered. Always returns true.
     */
    public boolean stopAdvertise(int transportType) {
        getAdvertiseInstance().stopAdvertise(transportType);
        if ((transportType & 1) == 1) {
            SATransportManager.getInstance().stopListening(1);
        }
        return true;
    }

    /**
     * A null device is ignored. An unknown address is first stored as unknown. A connecting device
     * gets an in-progress error, a connected one gets an already-connected error plus a re-sent
     * accessory-found event, and any other state is marked connecting and handed to the scanner.
     */
    public void connectDevice(SADevice device) {
        if (device != null) {
            SADevice accObj = this.mDeviceMap.get(device.getAddress());

            if (accObj == null) {
                device.setState(SADevice.SADeviceState.DEV_STATE_UNKNOWN);
                this.mDeviceMap.put(device.getAddress(), device);
                accObj = device;
            }
            if (accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS) {
                SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is connection is in progress");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_CONNECTION_IN_PROGRESS, device);
                return;
            } else if (accObj.getState() == SADevice.SADeviceState.DEV_STATE_CONNECTED) {
                SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is already connected");
                updateError(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_CONNECTED, device);
                // The found event runs the attach path again for the stored device, so receivers
                // are told of it once more.
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putParcelable("android.accessory.device.extra.Accessory", accObj);
                msg.what = SADiscoveryConstants.DEVICE_ACCESSORY_FOUND;
                msg.setData(b);
                mHandler.sendMessage(msg);
                return;
            }

            // Marked connecting before the scanner call, so a second call in the meantime is
            // refused; the timeout and cancel paths set it back to unknown.
            accObj.setState(SADevice.SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS);
            getScanInstance().connectDevice(device);
        }
    }

    /**
     * Only a device still connecting is reset to unknown and cancelled in the scanner. Any other
     * state, or an address not stored, is only logged.
     */
    public void cancelConnectDevice(SADevice device) {
        if (device != null) {
            SADevice ref = this.mDeviceMap.get(device.getAddress());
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

    /**
     * Cancels any pending accessory-found retry of the stored device and asks the scanner to
     * disconnect. It then queues an accessory-lost message, whose entry marks the device
     * disconnected and removes the accessory from the framework records.
     */
    public void disconnectDevice(SADevice device) {
        if (device != null) {
            SADevice ref = this.mDeviceMap.get(device.getAddress());
            if (ref != null) {
                mHandler.removeMessages(SADiscoveryConstants.DEVICE_ACCESSORY_FOUND, ref);

                if (ref.getState() == SADevice.SADeviceState.DEV_STATE_DISCONNECTED) {
                    SALogger.print(TAG, 2, LogType.VERBOSE, "accessory is already disconnnected");
                    // An already disconnected device still gets this error, and the scanner call
                    // and the lost message follow anyway.
                    updateError(SADiscoveryConstants.ERROR_DISCOVERY_DEVICE_ALREADY_DISCONNECTED, ref);
                }
                getScanInstance().disconnectDevice(device);
                Message msg = mHandler.obtainMessage();
                // obj is null when the framework holds no accessory for this address and
                // transport; the lost entry then only logs.
                msg.obj = SAAccessoryManager.getInstance().getAccessory(ref.getAddress(), ref.getTransportType());
                msg.what = SADiscoveryConstants.DEVICE_ACCESSORY_LOST;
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

    /**
     * Keys are random, and put replaces any receiver already stored under the same key. The key
     * returned is what removeReceiver takes.
     */
    public int addReceiver(ResultReceiver connCallback) {
        int key = SADiscoveryConstants.getRandomGenerator();
        mDeviceEventReceiverMap.put(key, connCallback);
        SALogger.print(TAG, 2, LogType.VERBOSE, "AddReceiver with key:" + key);
        return key;
    }

    /**
     * True only when a receiver was stored under the key.
     */
    public boolean removeReceiver(int key) {
        SALogger.print(TAG, 2, LogType.VERBOSE, "removeReceiver with key:" + key);
        return mDeviceEventReceiverMap.remove(key) != null;
    }

    /**
     * Keeps each device whose transport bits all lie within the mask. With mask 3, types 1, 2 and
     * 3 match; with mask 1, type 2 and type 3 do not. A device of type 0 matches any mask.
     */
    public List<SADevice> getDevices(int transportType) {
        List<SADevice> deviceList = new ArrayList();
        for (String addr : this.mDeviceMap.keySet()) {
            SADevice acc = this.mDeviceMap.get(addr);
            if ((acc.getTransportType() & transportType) == acc.getTransportType()) {
                deviceList.add(acc);
                SALogger.print(TAG, 2, LogType.VERBOSE, acc.toString());
            }
        }
        return deviceList;
    }

    /**
     * Creates an unknown device with a random id and posts it as a found event (101), so it is
     * stored on the handler thread, and only if the address is new.
     */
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

    /**
     * Queues an error for the receivers. With no device, the bundle that receivers get carries
     * only the error code.
     */
    private void updateError(int error, SADevice device) {
        Message msg = mHandler.obtainMessage();
        msg.what = SADiscoveryConstants.DEVICE_ERROR;
        Bundle b = new Bundle();
        if (device != null) {
            b.putParcelable("android.accessory.device.extra.Accessory", device);
        }
        msg.setData(b);
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    }

    /**
     * Flattens the device into one bundle and sends that same bundle to each receiver with the
     * event as result code. A null device sends nothing.
     */
    private static void sendToReceiver(SADevice device, int event) {
        if (device != null) {
            Bundle b = new Bundle();
            b.putLong("android.accessory.device.extra.Id", device.getId());
            b.putString("android.accessory.device.extra.Name", device.getName());
            b.putString("android.accessory.device.extra.Address", device.getAddress());
            b.putInt("android.accessory.device.extra.Type", device.getRole());
            b.putInt("android.accessory.device.extra.Transport", device.getTransportType());
            b.putInt("android.accessory.device.extra.State", device.getState());
            for (Entry<Integer, ResultReceiver> entry : mDeviceEventReceiverMap.entrySet()) {
                ResultReceiver receiver = entry.getValue();
                receiver.send(event, b);
            }
        }
    }

    /**
     * Like sendToReceiver, but it always sends and adds the error code. A null device leaves out
     * the device fields.
     */
    private void sendErrorToReceiver(SADevice ref, int event, int error) {
        Bundle b = new Bundle();
        if (ref != null) {
            b.putLong("android.accessory.device.extra.Id", ref.getId());
            b.putString("android.accessory.device.extra.Name", ref.getName());
            b.putString("android.accessory.device.extra.Address", ref.getAddress());
            b.putInt("android.accessory.device.extra.Type", ref.getRole());
            b.putInt("android.accessory.device.extra.Transport", ref.getTransportType());
            b.putInt("android.accessory.device.extra.State", ref.getState());
        }
        b.putInt("android.accessory.device.extra.Error", error);
        for (Entry<Integer, ResultReceiver> entry : mDeviceEventReceiverMap.entrySet()) {
            ResultReceiver receiver = entry.getValue();
            receiver.send(event, b);
        }
    }

    /**
     * Handles the detach broadcast by storing a new disconnected device for the accessory's
     * address, replacing any stored entry and its state. A broadcast without the accessory extra
     * is ignored.
     */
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
                device = new SADevice(uAccessory.getId(), uAccessory.getName(),
                        uAccessory.getAddress(), uAccessory.getTransportType(), SADeviceState.DEV_STATE_DISCONNECTED);
                device.setState(SADeviceState.DEV_STATE_DISCONNECTED);
                SADiscoveryCore.this.mDeviceMap.put(device.getAddress(), device);
            }
        }
    }

    /**
     * Copies the parameters a discovered device carries onto the accessory the framework keeps.
     */
    private static void updateAccessory(SAFrameworkAccessory accessory, SADevice device) {
        // Copying the device's id lets the accessory-found entry check after addAccessory that the
        // framework kept it.
        accessory.setId(device.getId());
        accessory.setFriendlyName(device.getName());
        accessory.setRole(device.getRole());
        accessory.setVersion(device.getVersion());
        accessory.setAPDUSize(device.getAPDUSize());
        accessory.setSSDUSize(device.getSSDUSize());
        accessory.setTlMode(device.getTlMode());
        accessory.setClMode(device.getClMode());
        accessory.setVendorId(device.getVendorId());
        accessory.setProductId(device.getProductId());
    }

    // ---- One core for the process, reached through its static members ----

    private static SADiscoveryCore sInstance = null;

    /**
     * Accessories that passed the peer description, kept after they detach: the peer cache
     */
    private static final List<SAFrameworkAccessory> sPeerCache = new ArrayList<>();

    /**
     * Accessories whose connection this side requested, by address
     */
    private static final Map<String, SAFrameworkAccessory> sDevicesInProgress = new HashMap<>();

    /**
     * Peer description state handler of each accessory id
     */
    private static final Map<Long, IStateHandler> sPdHandlers = new HashMap<>();

    /**
     * Synchronized so only one instance is built. When the handler is absent, it is created first
     * on SAThreadUtil's looper 1, because the constructor needs it.
     */
    public static synchronized SADiscoveryCore getInstance() {
        if (sInstance == null) {
            if (mHandler == null) {
                createHandler(SAThreadUtil.getInstance().getLooper(1));
            }
            sInstance = new SADiscoveryCore(SAPlatformUtils.getContext());
        }
        return sInstance;
    }

    /**
     * Records the device of an incoming link as connecting, before its peer description starts.
     */
    public static boolean setupDefaultSession(SADevice device) {
        SALog.d(TAG, "setupDefaultSession: " + SAPlatformUtils.getAddrforLog(device.getAddress()));
        device.setState(SADeviceState.DEV_STATE_CONNECTION_IN_PROGRESS);
        // getInstance builds the core when needed. The entry replaces any device stored at that
        // address.
        getInstance().mDeviceMap.put(device.getAddress(), device);
        return true;
    }

    /**
     * An address that is not stored reads as DEV_STATE_UNKNOWN.
     */
    public int getDeviceState(String address) {
        SADevice device = mDeviceMap.get(address);
        return (device == null) ? SADeviceState.DEV_STATE_UNKNOWN : device.getState();
    }

    /**
     * An address that is not stored reads as transport 0.
     */
    public int getDeviceTransportType(String address) {
        SADevice device = mDeviceMap.get(address);
        return (device == null) ? 0 : device.getTransportType();
    }

    /**
     * Starts listening on a transport: Wi-Fi through the transport's server listener, Bluetooth
     * through the discovery servers.
     */
    public boolean startAdvertise(int transportType) {
        return startAdvertise(transportType, 0);
    }

    /**
     * The peer description client asks for the link; the scan connects it and the accepted link
     * comes back through the server event listener.
     */
    public void connectDevice(String address, int transportType, int retry) {
        SALog.d(TAG, "connectDevice: " + SAPlatformUtils.getAddrforLog(address) + " transport: " + transportType
                + " retry: " + retry);
        // The address, transport and retry count are registered with the auto-connection manager
        // before the attempt starts.
        SAAutoConnectionManager.getInstance(mHandler).addDevice(address, transportType, retry);
        SAFrameworkAccessory accessory = new SAFrameworkAccessory(address, transportType);
        if (transportType == 16) {
            // The relay's connection takes its own accessory type and reaches the peer by its id
            accessory = new SAScsAccessory(address);
            accessory.setPeerId(SAPlatformUtils.getPeerId(address));
        }
        // A random id keys the handler table, and later the link listener and the framework
        // records.
        accessory.setId(SADiscoveryConstants.getRandomGenerator());
        // The request is recorded before connect, so onConnectionAccepted matches an accepted link
        // for this address and transport to it instead of treating it as incoming. A second call
        // for the same address replaces the record.
        synchronized (sDevicesInProgress) {
            sDevicesInProgress.put(address, accessory);
        }
        // The client handler is registered under the id before connect, so events on the new link
        // find it through getPdHandler.
        IStateHandler handler = new SAPdClientStateHandler(sPdCallback, accessory);
        synchronized (sPdHandlers) {
            sPdHandlers.put(accessory.getId(), handler);
        }
        handler.connect(accessory);
    }

    /**
     * Wraps the address in a temporary device; only its address is used for the lookup.
     */
    public void disconnectDevice(String address, int transportType) {
        disconnectDevice(new SADevice(-1L, null, address, transportType, SADeviceState.DEV_STATE_UNKNOWN));
    }

    /**
     * The pending request is dropped first, so a link accepted after this takes the server path.
     */
    public void cancelConnectDevice(int transportType, String address) {
        synchronized (sDevicesInProgress) {
            sDevicesInProgress.remove(address);
        }
        cancelConnectDevice(new SADevice(-1L, null, address, transportType, SADeviceState.DEV_STATE_UNKNOWN));
    }

    /**
     * Null when no request is pending for the address. The record is cleared on description
     * success or error, on cancel and on detach.
     */
    public static SAFrameworkAccessory getDeviceInProgress(String address) {
        synchronized (sDevicesInProgress) {
            return sDevicesInProgress.get(address);
        }
    }

    /**
     * Returns the first cached peer with the same peer id and exactly the same connectivity flags.
     * Entries with no peer id never match.
     */
    public static SAFrameworkAccessory getAccessoryByPeerId(String peerId, int connectivity) {
        synchronized (sPeerCache) {
            for (SAFrameworkAccessory acc : sPeerCache) {
                if (acc.getPeerId() != null && acc.getPeerId().equals(peerId) && acc.getConnectivityFlags() == connectivity) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Drops the accessory's peer from the peer cache.
     */
    public static void removeFromMap(SAFrameworkAccessory accessory) {
        synchronized (sPeerCache) {
            Iterator<SAFrameworkAccessory> it = sPeerCache.iterator();
            while (it.hasNext()) {
                SAFrameworkAccessory acc = it.next();
                // Matches the same object, or an entry with the same peer id and flags. When the
                // accessory has no peer id, only the object itself is removed.
                if (acc == accessory || (acc.getPeerId() != null && acc.getPeerId().equals(accessory.getPeerId())
                        && acc.getConnectivityFlags() == accessory.getConnectivityFlags())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * True while another accessory of the category is in its peer description or not yet attached.
     */
    public boolean isCategoryConnectionInProgress(byte category) {
        // Checks a snapshot of the framework records plus the accessories of every peer
        // description still running. It returns true at the first match, and false when there is
        // none or both sources are empty.
        List<SAFrameworkAccessory> accessories = new ArrayList<>(SAAccessoryManager.getInstance().getsAccessoryMap().values());
        synchronized (sPdHandlers) {
            for (IStateHandler handler : sPdHandlers.values()) {
                accessories.add(handler.getAccessory());
            }
        }
        for (SAFrameworkAccessory acc : accessories) {
            if (acc.getDevCategory() == category && acc.isAccessoryConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the accessory's security state, marks the stored device disconnected, drops any
     * pending request for the address and passes the address and transport to the auto-connection
     * manager.
     */
    public void handleDeviceDetached(SAFrameworkAccessory accessory) {
        SASecurityManager.getInstance(null).cleanUp(accessory.getId());
        SADevice device = mDeviceMap.get(accessory.getAddress());
        // The map is keyed by address alone, so this transport check leaves alone a device at that
        // address on another transport.
        if (device != null && device.getTransportType() == accessory.getConnectivityFlags()) {
            device.setState(SADeviceState.DEV_STATE_DISCONNECTED);
        }
        synchronized (sDevicesInProgress) {
            sDevicesInProgress.remove(accessory.getAddress());
        }
        SAAutoConnectionManager.getInstance(mHandler).onDeviceDetached(accessory.getAddress(), accessory.getConnectivityFlags());
    }

    public void stopReconnect(SAFrameworkAccessory accessory) {
        SAAutoConnectionManager.getInstance(mHandler).stopReconnect(accessory.getAddress(), accessory.getConnectivityFlags());
    }

    /**
     * Null once the description has succeeded or failed; PdLinkListener relies on this to tell the
     * phases apart.
     */
    private static IStateHandler getPdHandler(long accessoryId) {
        synchronized (sPdHandlers) {
            return sPdHandlers.get(accessoryId);
        }
    }

    /**
     * An accepted link starts its peer description: the client side when this side requested the
     * link, else the server side, which knows a cached peer from the same address.
     */
    private static final IServerEventListener sServerEventListener = new IServerEventListener() {
        @Override
        public void onConnectionAccepted(String serviceId, SAFrameworkAccessory accessory) {
            // A pending request matches only when both address and connectivity flags agree.
            SAFrameworkAccessory requested = getDeviceInProgress(accessory.getAddress());
            IStateHandler handler;
            if (requested != null && requested.getConnectivityFlags() == accessory.getConnectivityFlags()) {
                // The requesting accessory takes the accepted socket, and its client handler from
                // connectDevice handles the accept. If that handler is already gone, nothing runs.
                requested.setSocket(accessory.getSocket());
                handler = getPdHandler(requested.getId());
            } else {
                synchronized (sPeerCache) {
                    // Every cached peer with the same address and flags is copied in, so with
                    // several matches the last one's parameters win. The cached flag then makes
                    // peerDescriptionSuccess keep them.
                    for (SAFrameworkAccessory acc : sPeerCache) {
                        if (acc.getAddress().equals(accessory.getAddress())
                                && acc.getConnectivityFlags() == accessory.getConnectivityFlags()) {
                            copyPeer(acc, accessory);
                            accessory.setCached(true);
                        }
                    }
                }
                // An incoming link gets a server handler keyed by the accepted accessory's id.
                handler = new SAPdServerStateHandler(sPdCallback, accessory);
                synchronized (sPdHandlers) {
                    sPdHandlers.put(accessory.getId(), handler);
                }
            }
            SALog.i(TAG, "Connection accepted: " + accessory.getId() + " (transport : " + accessory.getConnectivityFlags() + ")");
            if (handler != null) {
                handler.connectionAccepted(accessory);
            }
        }

        @Override
        public void onConnectionRequested(SAFrameworkAccessory accessory) {
            SALog.i(TAG, "Connection requested by " + SAPlatformUtils.getAddrforLog(accessory.getAddress()));
            // Answers the request by starting this side's own connection, with a retry count of 0.
            getInstance().connectDevice(accessory.getAddress(), accessory.getConnectivityFlags(), 0);
        }

        @Override
        public void onError(int errorCode, SAFrameworkAccessory accessory) {
            // The error reaches the receivers through the handler's error entry. A null accessory
            // sends only the code.
            SALog.e(TAG, "Server error : " + errorCode);
            postError(accessory, errorCode);
        }
    };

    /**
     * Copies peer parameters only; the target's id, address, socket and connectivity flags stay as
     * they are.
     */
    private static void copyPeer(SAFrameworkAccessory from, SAFrameworkAccessory to) {
        to.setVersion(from.getVersion());
        to.setPeerId(from.getPeerId());
        to.setFriendlyName(from.getFriendlyName());
        to.setProductId(from.getProductId());
        to.setVendorId(from.getVendorId());
        to.setAPDUSize(from.getAPDUSize());
        to.setSSDUSize(from.getSSDUSize());
        to.setTlMode(from.getTlMode());
        to.setClMode(from.getClMode());
        to.setDevCategory(from.getDevCategory());
        to.setLocalServiceCount(from.getLocalServiceCount());
        to.setCompressionEnabled(from.isCompressionEnabled());
    }

    /**
     * The device carries the accessory's id, name, address, role and connectivity flags with a
     * disconnected state, and the DEVICE_ERROR entry reads it back from the bundle. A null
     * accessory leaves the bundle empty.
     */
    private static void postError(SAFrameworkAccessory accessory, int errorCode) {
        Message msg = mHandler.obtainMessage();
        msg.what = SADiscoveryConstants.DEVICE_ERROR;
        msg.arg1 = errorCode;
        if (accessory != null) {
            Bundle b = new Bundle();
            b.putParcelable("android.accessory.device.extra.Accessory", new SADevice(accessory.getId(),
                    accessory.getFriendlyName(), accessory.getAddress(), accessory.getRole(),
                    accessory.getConnectivityFlags(), SADeviceState.DEV_STATE_DISCONNECTED));
            msg.setData(b);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Adds the described accessory to the framework records, again a second later while its last
     * disconnection is still being cleaned up.
     */
    private static void attachAccessory(final SAFrameworkAccessory accessory) {
        // Posted to the discovery handler, so the add runs on its thread, in order with the
        // discovery events.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The accessory is found: its link's CRC follows the agreed version and CL mode
                SAConnection connection = SAConnectivityManager.getInstance().getConnection(accessory.getId());
                if (connection != null) {
                    // The checksum is on for version 0x201 or CL mode 1 and off otherwise. It is
                    // set before the framework add, and again on each retry.
                    connection.setChecksum(accessory.getVersion() == 0x201 || accessory.getClMode() == 1);
                }
                long ret = SAAccessoryManager.getInstance().addAccessory(accessory);
                if (ret == 0) {
                    SALog.w(TAG, "Post disconnect routines in progress. Retry after 1000 ms.");
                    // The same runnable is posted again after 1000 ms, repeating for as long as
                    // the add returns 0.
                    mHandler.postDelayed(this, 1000L);
                } else if (ret != -1) {
                    getInstance().mDeviceMap.put(accessory.getAddress(), new SADevice(accessory.getId(),
                            accessory.getFriendlyName(), accessory.getAddress(), accessory.getRole(),
                            accessory.getConnectivityFlags(), SADeviceState.DEV_STATE_CONNECTED));
                }
            }
        });
    }

    /**
     * The link of an accessory in its peer description: every event goes to its state handler.
     * The state handlers (of the description, then of the authentication) move on when their frame
     * has been dispatched, and the peer may answer before that: a frame received waits (up to 2 s)
     * for the dispatch of the frames sent. The peer may also start the authentication before this
     * side has ended the description: such frames wait for it.
     */
    private static final class PdLinkListener implements IConnectionEventListener {
        /**
         * Key of this link's description handler in sPdHandlers, also used as the connection id
         * when early frames are replayed.
         */
        private final long mAccessoryId;
        /**
         * Frames written through sPdCallback.dispatchMessage and not yet reported dispatched;
         * guarded by this object's monitor.
         */
        private int mInFlight;
        /**
         * Set once handOver has run. From then on, frames with no description handler go to
         * next().
         */
        private boolean mHandedOver;
        /**
         * Listener of the next phase. Null means the transport manager, through next().
         */
        private IConnectionEventListener mNext;
        /**
         * Frames that arrived after the description handler was removed but before any handover;
         * handOver replays them in order.
         */
        private final List<SABuffer> mEarlyFrames = new ArrayList<>();

        PdLinkListener(long accessoryId) {
            mAccessoryId = accessoryId;
        }

        /**
         * Called before each write, so a reply processed on another thread waits for that write's
         * dispatch report.
         */
        synchronized void sent() {
            mInFlight++;
        }

        @Override
        public int onMessageReceived(long connectionId, SABuffer buffer) {
            synchronized (this) {
                // Waits under the monitor, which wait releases so onMessageDispatched can
                // decrement and notify. The deadline is fixed and each wait takes only the time
                // left: with two frames in flight at 0 ms, dispatched at 300 and 700 ms, the frame
                // goes on at 700 ms; with none dispatched, it goes on at 2000 ms anyway.
                long end = SystemClock.uptimeMillis() + 2000L;
                for (long now = SystemClock.uptimeMillis(); mInFlight > 0 && now < end; now = SystemClock.uptimeMillis()) {
                    try {
                        wait(end - now);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and the frame is handled at once.
                        break;
                    }
                }
            }
            // While the description runs, its handler takes the frame, keyed by the accessory id.
            IStateHandler handler = getPdHandler(mAccessoryId);
            if (handler != null) {
                return handler.messageReceived(mAccessoryId, buffer);
            }
            synchronized (this) {
                // Once the description handler is gone but before handOver, the frame is held and
                // 0 is returned; handOver replays it.
                if (!mHandedOver) {
                    mEarlyFrames.add(buffer);
                    return 0;
                }
            }
            // After the handover, frames go to the next phase, or to the transport manager when
            // that is null.
            return next().onMessageReceived(connectionId, buffer);
        }

        @Override
        public void onMessageDispatched(long connectionId, long msgId, SAMessageItem item, int result) {
            // Dispatch reports follow the same route as frames: the description handler, else the
            // next phase once handed over. Before the handover they are dropped.
            IStateHandler handler = getPdHandler(mAccessoryId);
            if (handler != null) {
                handler.messageDispatched(item);
            } else if (mHandedOver) {
                next().onMessageDispatched(connectionId, msgId, item, result);
            }
            synchronized (this) {
                // The count drops for every dispatch report, whoever took it, and stops at 0 so
                // extra reports cannot push it below zero. notifyAll wakes any receiver that is
                // waiting.
                mInFlight = Math.max(0, mInFlight - 1);
                notifyAll();
            }
        }

        @Override
        public void onConnectionStateChanged(long connectionId, int state, int reason) {
            IStateHandler handler = getPdHandler(mAccessoryId);
            // Only the end of the link concerns the peer description
            if (handler != null && (state != SAConnection.CONNECTION_STATUS_OPEN || reason != SAConnection.CONNECTION_ERROR_NONE)) {
                handler.connectionStateChanged(mAccessoryId, state, reason);
            } else if (handler == null && mNext != null) {
                mNext.onConnectionStateChanged(connectionId, state, reason);
            }
        }

        /**
         * The transport manager is itself a connection listener and serves as the default route.
         */
        private IConnectionEventListener next() {
            return (mNext != null) ? mNext : SATransportManager.getInstance();
        }

        /**
         * The next phase takes the link, with the frames that came early: the authentication
         * through this listener, the sessions (null) directly.
         */
        void handOver(IConnectionEventListener next) {
            List<SABuffer> early;
            // The swap, the flag and the snapshot happen under one lock, so a frame arriving
            // meanwhile is either in the snapshot or sees the handover and goes to next().
            synchronized (this) {
                mNext = next;
                mHandedOver = true;
                early = new ArrayList<>(mEarlyFrames);
                mEarlyFrames.clear();
            }
            // A null next clears this listener for the id in the transport manager.
            if (next == null) {
                SATransportManager.getInstance().setLinkListener(mAccessoryId, null);
            }
            // Early frames are replayed outside the lock, in arrival order, with the accessory id
            // as connection id.
            for (SABuffer frame : early) {
                next().onMessageReceived(mAccessoryId, frame);
            }
        }
    }

    /**
     * Link listener of each accessory whose link openConnection opened. It is kept while
     * authentication runs and removed when the link goes to the sessions or the description fails.
     */
    private static final Map<Long, PdLinkListener> sPdLinks = new HashMap<>();

    /** Hands the accessory's link to its next phase (null: the sessions). */
    private static void handOverLink(long accessoryId, IConnectionEventListener next) {
        PdLinkListener link;
        synchronized (sPdLinks) {
            // A handover to the sessions is final, so the entry is removed. A handover to
            // authentication keeps it for the later handover to the sessions.
            link = (next == null) ? sPdLinks.remove(accessoryId) : sPdLinks.get(accessoryId);
        }
        if (link != null) {
            link.handOver(next);
        } else {
            // A link with no listener here, such as one not opened through openConnection, is set
            // on the next phase directly in the transport manager.
            SATransportManager.getInstance().setLinkListener(accessoryId, next);
        }
    }

    /**
     * The authentication of a described accessory writes its frames on the link; its success
     * gives the link back to the sessions (reader resumed) and attaches the accessory.
     */
    private static final ISASecurityCallback sSecurityCallback = new ISASecurityCallback() {
        @Override
        public void dispatchMessage(SAMessageItem item) {
            // Security frames go through sPdCallback, so the link listener counts them in flight
            // like description frames.
            sPdCallback.dispatchMessage(item);
        }

        @Override
        public void onAuthenticationSuccess(SAFrameworkAccessory accessory) {
            // The link goes to the sessions first; then the reader resumes and the accessory is
            // attached on the handler thread.
            handOverLink(accessory.getId(), null);
            SAConnection connection = SAConnectivityManager.getInstance().getConnection(accessory.getId());
            if (connection != null) {
                connection.resumeReader();
            }
            attachAccessory(accessory);
        }

        @Override
        public void onAuthenticationError(SAFrameworkAccessory accessory) {
            handOverLink(accessory.getId(), null);
            // The link is handed to the sessions before it is closed, and receivers get the
            // credentials failure with the accessory's device.
            SATransportManager.getInstance().closeConnection(accessory.getId());
            postError(accessory, SADiscoveryConstants.ERROR_DISCOVERY_AUTHENTICATION_REMOTE_CREDENTIALS_FAILED);
        }
    };

    private static final IPeerDescriptionCallback sPdCallback = new IPeerDescriptionCallback() {
        @Override
        public void connectDevice(SAFrameworkAccessory accessory) {
            // Passes the accessory to connectDevice as a device in the unknown state.
            getInstance().connectDevice(new SADevice(accessory.getId(), accessory.getFriendlyName(),
                    accessory.getAddress(), accessory.getConnectivityFlags(), SADeviceState.DEV_STATE_UNKNOWN));
        }

        @Override
        public void openConnection(SAFrameworkAccessory accessory) {
            // The listener is registered before the connection opens, so the new link's first
            // frames reach it. A failed open is only logged, and the listener stays registered.
            PdLinkListener link = new PdLinkListener(accessory.getId());
            synchronized (sPdLinks) {
                sPdLinks.put(accessory.getId(), link);
            }
            SATransportManager.getInstance().setLinkListener(accessory.getId(), link);
            if (!SATransportManager.getInstance().openConnection(accessory)) {
                SALog.e(TAG, "Failed to open the link of accessory " + accessory.getId());
            }
        }

        @Override
        public void closeConnection(long accessoryId) {
            // closeConnection and forceCloseConnection both close by id in the transport manager;
            // the forced one takes the accessory itself.
            SATransportManager.getInstance().closeConnection(accessoryId);
        }

        @Override
        public void forceCloseConnection(SAFrameworkAccessory accessory) {
            SATransportManager.getInstance().closeConnection(accessory.getId());
        }

        @Override
        public void dispatchMessage(SAMessageItem item) {
            PdLinkListener link;
            synchronized (sPdLinks) {
                link = sPdLinks.get(item.getAccessoryId());
            }
            if (link != null) {
                // Counted before the write, so a reply that arrives before the dispatch report
                // waits in onMessageReceived. A frame for an accessory with no listener is written
                // uncounted.
                link.sent();
            }
            SATransportManager.getInstance().writeDevicePacket(item.getAccessoryId(), item);
        }

        @Override
        public void onPDRequested(SAFrameworkAccessory accessory) {
            SALog.d(TAG, "Peer description requested for " + accessory.getId());
        }

        @Override
        public void peerDescriptionSuccess(SAFrameworkAccessory accessory, SAPeerDescriptionParams params, int role) {
            SALog.i(TAG, "Peer description success: " + accessory.getId() + " role: " + role);
            // The handler leaves the table first, so frames arriving from here on are held by the
            // link listener until handOverLink; the pending request record is cleared too.
            synchronized (sPdHandlers) {
                sPdHandlers.remove(accessory.getId());
            }
            synchronized (sDevicesInProgress) {
                sDevicesInProgress.remove(accessory.getAddress());
            }
            accessory.setRole(role);
            // A cached peer already got its parameters from copyPeer on accept, so only a fresh
            // one takes them from the description. Compression is enabled only for a compression
            // bit of 1.
            if (!accessory.isCached()) {
                accessory.setVersion(params.getProtocolVersion());
                accessory.setPeerId(params.getPeerId());
                accessory.setFriendlyName(params.getFriendlyName());
                accessory.setProductId(params.getProductId());
                accessory.setVendorId(params.getManufacturerId());
                accessory.setAPDUSize(params.getAPDUSize());
                accessory.setSSDUSize(params.getSSDUSize());
                accessory.setTlMode(params.getTLMode());
                accessory.setClMode(params.getCLMode());
                accessory.setCompressionEnabled(params.getCompressionBit() == 1);
            }
            // The cache keeps one entry per peer id and flags: older matching entries are dropped,
            // then a new accessory built from this one is added.
            removeFromMap(accessory);
            synchronized (sPeerCache) {
                sPeerCache.add(new SAFrameworkAccessory(accessory));
            }
            // The peer's address on its direct link is where the relay path finds it by peer id
            if (accessory.getConnectivityFlags() != 16 && accessory.getPeerId() != null) {
                SAPlatformDbUtils.storePeerParams(accessory.getAddress(), accessory.getPeerId(), accessory.getVersion());
            }
            // Accessory authentication, before the accessory is attached
            SASecurityManager security = SASecurityManager.getInstance(null);
            // When the version skips security, the link goes straight to the sessions and the
            // accessory is attached.
            if (SAFrameworkUtils.shouldSkipSecurity(accessory.getVersion())) {
                handOverLink(accessory.getId(), null);
                attachAccessory(accessory);
            } else if (role == SASecurityManager.ROLE_CLIENT) {
                // The client speaks first: the link is the authentication's before its first frame
                handOverLink(accessory.getId(), security);
                security.initializeAuthentication(accessory, role, sSecurityCallback);
            } else {
                // The server's state must be ready for the client's first frame, which may be early
                security.initializeAuthentication(accessory, role, sSecurityCallback);
                handOverLink(accessory.getId(), security);
            }
        }

        // Undoes the attempt in order: the pending request, the description handler, then the link
        // listener in both the table and the transport manager. The connection is then closed and
        // the error posted to the receivers.
        @Override
        public void updateError(SAFrameworkAccessory accessory, int errorCode) {
            SALog.e(TAG, "Peer description error: " + errorCode);
            synchronized (sDevicesInProgress) {
                sDevicesInProgress.remove(accessory.getAddress());
            }
            cleanup(accessory.getId());
            synchronized (sPdLinks) {
                sPdLinks.remove(accessory.getId());
            }
            SATransportManager.getInstance().setLinkListener(accessory.getId(), null);
            SATransportManager.getInstance().closeConnection(accessory.getId());
            postError(accessory, errorCode);
        }

        @Override
        public void cleanup(long accessoryId) {
            // Only the handler entry is removed; the link listener, the pending request and the
            // connection stay as they are.
            synchronized (sPdHandlers) {
                sPdHandlers.remove(accessoryId);
            }
        }
    };
}
