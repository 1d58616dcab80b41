/*
 * Drives one client-side BLE GATT link to a remote accessory, from connecting through service
 * discovery, MTU negotiation and enabling notifications on a data characteristic, then carries
 * outgoing writes and incoming notifications for an IBleConnectionListener. GATT callbacks arrive
 * through IGattEventListener and become numbered messages on a per-connection handler thread.
 * There ClientMessageHandler advances a status field (0 connecting, 5 GATT connected and
 * configuring, 1 open, 2 closed, 3 failed) and reports the open or failed result to the listener.
 * A shared static timeout handler bounds setup: it is armed for 30 seconds each time GATT connects
 * and disarmed when the descriptor write succeeds or the connection fails or closes. connect()
 * must run before write(), and close() releases the handler thread and callback registration and,
 * unless onGattDisconnected recorded a drop, the GATT object.
 */
package com.samsung.accessory.connectivity.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.platform.ble.IGattEventListener;
import com.samsung.accessory.platform.ble.SAGattCallback;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.lang.ref.WeakReference;

public class SABleClientConnection implements IBleConnectionInterface,
        IGattEventListener {
    private static final String TAG = SABleClientConnection.class
            .getSimpleName();
    /**
     * Shared by every instance and built once from SAThreadUtil looper 1; if that looper is null
     * the field stays null, startConnectTimer and stopConnectTimer do nothing, and setup has no
     * timeout.
     */
    private static Handler sSocketTimeoutHandler;
    /**
     * One Runnable per connection, so removeCallbacks in stopConnectTimer cancels only this
     * connection's pending timeout on the shared handler.
     */
    private final SocketTimeoutEventHandler mSocketTimeoutEventHandler = new SocketTimeoutEventHandler();
    private Context mContext = null;
    // Interface for connection observers
    private IBleConnectionListener mListener;
    /**
     * Per-address callback from SAGattCallback. This object registers itself in connect() and
     * deregisters in close() or on timeout, and the same instance is passed to connectGatt so GATT
     * events for this device reach the IGattEventListener methods below.
     */
    private SAGattCallback mGattCallback;
    /**
     * Created in connect() on a new HandlerThread and nulled in close(); while it is null, every
     * callback method drops its event.
     */
    private ClientMessageHandler mClientMessageHandler;
    /**
     * Counts descriptor-configuration failures for handleConfigurationFailed, separately from
     * mRetryCount, which counts GATT reconnects.
     */
    private int mSocketFailedRetryCount = 0;
    /**
     * True from the MTU-changed event that starts configuration until the descriptor write
     * succeeds or a configuration retry clears it; while it is true, further STATE_CONNECTED
     * events are ignored as duplicates and later MTU changes don't restart configuration.
     */
    private boolean mIsSAPConnectionInProgress;
    private SAFrameworkAccessory mRemoteAccessory = null;
    private BluetoothAdapter mBtAdapter;
    /**
     * Current GATT object, taken from the accessory's stored socket or created by connectGatt and
     * replaced on each reconnect.
     */
    private BluetoothGatt mBluetoothGatt;
    private SABleDeviceInfo mBleDevice;
    /**
     * Connection state seen by the listener: 0 set by connect(), 5 after GATT connects, 1 once
     * notifications are enabled, 2 after close(), 3 after any failure or timeout.
     */
    private int mStatus;
    /**
     * Sent with mStatus in listener callbacks: 0 on success, 1 on connect timeout, otherwise one
     * of the negative codes set in this class.
     */
    private int mErrorCode;
    /**
     * GATT link state kept apart from mStatus: 0 until the first connection, 1 once connected, 2
     * after a disconnect recorded by onGattDisconnected. Only 0 lets isReconnectRequired retry,
     * and 2 makes close() skip the GATT teardown.
     */
    private int mGattStatus;
    /**
     * Set when discovery finishes, so a later MTU-changed event knows it may start configuration
     * at once.
     */
    private boolean mIsDiscoverServicesDone;
    private final int MAX_RETRY_ATTMEPTS = 3;
    /**
     * Counts reconnects after an internal GATT error before the first connection;
     * isReconnectRequired compares with <=, so counts 0 through 3 retry, allowing at most four
     * reconnects, and onGattConnected resets it.
     */
    private int mRetryCount;
    /**
     * requestMtu clears it and the MTU-changed event sets it, so the services-discovered and
     * request-MTU messages can tell whether negotiation has already finished.
     */
    private volatile boolean mMtuChanged = false;

    static {
        Looper timeoutLooper = SAThreadUtil.getInstance().getLooper(1);
        if (timeoutLooper != null) {
            sSocketTimeoutHandler = new Handler(timeoutLooper);
        }
    }

    // CONSTRUCTOR
    SABleClientConnection(IBleConnectionListener listener) {
        mListener = listener;
        mStatus = 0;
        mErrorCode = 0;
        mRetryCount = 0;
        mSocketFailedRetryCount = 0;
    }

    @Override
    public int connect(SAFrameworkAccessory remotedevice) {
        // Clears the previous result; the returned mErrorCode stays 0 when the connection was only
        // started, and the real outcome later reaches the listener.
        mStatus = 0;
        mErrorCode = 0;
        mContext = SAPlatformUtils.getContext();
        mRemoteAccessory = remotedevice;
        mBleDevice = new SABleDeviceInfo();
        // All GATT events for this connection are serialized on this thread; close() quits its
        // looper.
        HandlerThread clientHandlerThread = new HandlerThread(
                "BleClientThreadHandler");
        clientHandlerThread.start();
        Looper looper = clientHandlerThread.getLooper();
        // HandlerThread.getLooper() waits until the started thread has a looper and returns null
        // only if the thread is no longer alive.
        if (looper != null) {
            mClientMessageHandler = new ClientMessageHandler(
                    looper, this);
        }
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            String connectAddr = remotedevice.getAddress();
            SALog.d(TAG,
                    "Received BLE address is "
                            + SAPlatformUtils.getAddrforLog(connectAddr));
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the catch below turns into status 3.
                BluetoothDevice mDevice = mBtAdapter
                        .getRemoteDevice(connectAddr);
                if (mDevice == null) {
                    SALog.e(TAG,
                            "Connect device failed! Remote Device not exist, "
                                    + "returing...");
                    mErrorCode = -1879048189;
                    return mErrorCode;
                }
                mBleDevice.setBLEDevice(mDevice);
                // The accessory may already carry a GATT object stored by saveSocket after an
                // earlier successful setup; if so, the link is treated as already up and
                // connectGatt is skipped.
                mBluetoothGatt = (BluetoothGatt) remotedevice.getSocket();
                mGattCallback = SAGattCallback
                        .getGattCallbackInstance(remotedevice.getAddress());
                // Registering before any connectGatt call ensures the first connection-state event
                // is delivered to this object.
                mGattCallback.registerListener(this);
                if (mBluetoothGatt == null) {
                    // Message 12 runs connectGatt on the handler thread; a failure there reaches
                    // the listener through handleSocketError rather than through this return
                    // value.
                    mClientMessageHandler
                            .sendEmptyMessage(12);
                } else {
                    SALog.v(TAG, "Device is auto connected");
                    // Marks GATT as connected, then queues a synthetic successful STATE_CONNECTED
                    // so the normal discovery and MTU path runs on the handler thread.
                    onGattConnected();
                    onConnectionStateChanged(mBluetoothGatt,
                            BluetoothProfile.STATE_CONNECTED,
                            BluetoothGatt.GATT_SUCCESS);
                }
            } catch (IllegalArgumentException e) {
                SALog.e(TAG, "Connect failed! Exception in gatt connection.."
                        + e.getMessage());
                mStatus = 3;
                mErrorCode = -1610612729;
            }
        } else {
            SALog.e(TAG, "Connect device failed! BTAdapter is null, returing...");
            mErrorCode = -1610612732;
        }
        return mErrorCode;
    }

    @Override
    public boolean write(byte[] data) {
        // Works only after handleEvtServiceEvt stored the write characteristic; close() or a
        // timeout clears mBleDevice, after which this returns false. True means only that the
        // write was queued; completion arrives as message 4 and then onMessageSent().
        if (mBleDevice != null) {
            mBleDevice.getWriteCharac().setValue(data);
            mBleDevice.getWriteCharac().setWriteType(
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            if (mBluetoothGatt != null) {
                SALog.d(TAG, "writeCharacteristic called");
                return writeCharacteristic(mBleDevice.getWriteCharac());
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Status 2 means close() already ran; a failed connection (status 3) still goes through
        // cleanup, so the thread and callback are released.
        if (2 == mStatus) {
            SALog.v(TAG, "Already Connection closed return");
            return;
        }
        stopConnectTimer();
        // Skipped when onGattDisconnected recorded mGattStatus 2. Otherwise notifications are
        // turned off before the link is disconnected and closed, because the descriptor write
        // needs the GATT object still open.
        if (mBluetoothGatt != null && isExplicitDisconnect()) {
            disableServices();
            SALog.i(TAG, "mBluetoothGatt cleanup");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            if (mRemoteAccessory != null) {
                SAGattCallback.removeGattCallbackInstance(mRemoteAccessory
                        .getAddress());
            }
        }
        mBleDevice = null;
        if (mGattCallback != null) {
            SALog.i(TAG, "Deregister the Gatt Callback");
            mGattCallback.deregisterListener();
            mGattCallback = null;
        }
        // Pending events are dropped and the looper quit, so no queued message runs against the
        // cleared fields; later GATT callbacks find a null handler and are ignored.
        if (mClientMessageHandler != null) {
            mClientMessageHandler.removeCallbacksAndMessages(null);
            mClientMessageHandler.getLooper().quit();
            mClientMessageHandler = null;
        }
        mStatus = 2;
        mErrorCode = 0;
    }

    @Override
    public boolean isConnectionProper() {
        // True only while a GATT object exists and status is 1, that is, after the descriptor
        // write succeeded and before a close or failure.
        if (mBluetoothGatt == null) {
            SALog.e(TAG, "Device is disconnected");
            return false;
        } else if (1 != mStatus) {
            SALog.e(TAG, "Invalid connection state");
            return false;
        }
        return true;
    }

    @Override
    public String getRemoteDeviceName() {
        if (mBleDevice != null && mBleDevice.getBLEDevice() != null) {
            return mBleDevice.getBLEDevice().getName();
        }
        return null;
    }

    @Override
    public void onCharacteristicChanged(byte[] updatedValue) {
        // Incoming data skips the handler thread and reaches the listener on whichever thread
        // delivered the callback.
        if (mListener == null) {
            return;
        }
        mListener.onMessageReceived(updatedValue);
    }

    @Override
    public void onConnectionStateChanged(BluetoothGatt gatt, int state,
            int status) {
        // Packs the callback into message 3 (state in arg1, status in arg2, GATT in obj) so it is
        // handled in order with the other events; handleConfigurationFailed also calls this to
        // replay a connected event.
        if (mClientMessageHandler != null) {
            Message msg = mClientMessageHandler.obtainMessage();
            msg.what = 3;
            msg.arg1 = state;
            msg.arg2 = status;
            msg.obj = gatt;
            mClientMessageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, int descrStatus) {
        if (mClientMessageHandler != null) {
            Message msg = mClientMessageHandler.obtainMessage();
            // Message 2 ends setup: success opens the connection, and any other status counts as a
            // configuration failure.
            msg.what = 2;
            msg.arg1 = descrStatus;
            mClientMessageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onServicesDiscovered() {
        // The discovery status isn't passed on; a failed discovery shows up later as a missing
        // service in handleEvtServiceEvt.
        if (mClientMessageHandler != null) {
            Message msg = mClientMessageHandler.obtainMessage();
            msg.what = 1;
            mClientMessageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int writeStatus) {
        if (mClientMessageHandler != null) {
            Message msg = mClientMessageHandler.obtainMessage();
            msg.what = 4;
            msg.arg1 = writeStatus;
            mClientMessageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int mtuStatus) {
        // arg1 carries the negotiated MTU and arg2 the status; the status gates only the listener
        // report, not the continuation of setup.
        if (mClientMessageHandler != null) {
            Message msg = mClientMessageHandler.obtainMessage();
            msg.what = 6;
            msg.arg1 = mtu;
            msg.arg2 = mtuStatus;
            mClientMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the connection's HandlerThread and is the one place where setup state advances;
     * because the connection is held only weakly, a queued message can't keep a discarded
     * connection alive, and such messages are logged and dropped.
     */
    static final class ClientMessageHandler extends Handler {
        private final WeakReference<SABleClientConnection> client;

        ClientMessageHandler(Looper looper, SABleClientConnection client) {
            super(looper);
            this.client = new WeakReference<>(client);
        }

        @Override
        public void handleMessage(Message msg) {
            SABleClientConnection clientReference = client.get();
            if (clientReference == null) {
                SALog.e(TAG,
                        "MessageHandler() : reference to SABleClientDevice is null! "
                                + "returning...");
                return;
            }
            switch (msg.what) {
            case 1: // services discovered
                clientReference.mIsDiscoverServicesDone = true;
                // From API 21 the MTU is negotiated before configuration: if it hasn't changed
                // yet, message 8 requests it 800 ms later and the MTU-changed event resumes setup;
                // on older APIs configuration starts at once.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!clientReference.isMtuChanged()) {
                        sendEmptyMessageDelayed(8,
                                800L);
                        return;
                    }
                }
                clientReference.handleServicesFound();
                break;
            case 3: // connection state changed
                int newState = msg.arg1;
                int status = msg.arg2;
                BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // handleConfigurationFailed clears mIsSAPConnectionInProgress before replaying
                    // this event, so its retry passes this check.
                    if (clientReference.mIsSAPConnectionInProgress
                            || clientReference.mStatus == 1) {
                        SALog.w(TAG,
                                "Received duplicate GATT connection callback, Ignoring...");
                        break;
                    }
                    clientReference.mStatus = 5;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (gatt != null && gatt.getDevice() != null) {
                            SALog.v(TAG,
                                    "BluetoothProfile.STATE_CONNECTED, device = "
                                            + gatt.getDevice().getName()
                                            + ", status =" + status
                                            + " newState=" + newState);
                        }
                        // Restarting the timer gives each attempt, configuration retries included,
                        // a fresh 30-second window to reach the descriptor write.
                        clientReference.stopConnectTimer();
                        clientReference.startConnectTimer(30000L);
                        clientReference.discoverServices();
                        clientReference.onGattConnected();
                    } else {
                        SALog.w(TAG, "Gatt connection doesnot exist.");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect after close() or a timeout is not reported again.
                    if (clientReference.isConnectionClosed()) {
                        SALog.w(TAG,
                                "STATE_DISCONNECTED: Connection already closed!");
                        break;
                    }
                    if (!clientReference.mBtAdapter.isEnabled()) {
                        SALog.w(TAG,
                                "BT is off so device disconnected ");
                    }
                    // Example: a first attempt that fails with an internal error code while
                    // mGattStatus is 0 and mRetryCount is 2 closes the GATT object and retries in
                    // 250 ms with mRetryCount 3; once connected, any disconnect fails the
                    // connection instead.
                    if (clientReference.isReconnectRequired(status)) {
                        clientReference.reconnectAsync();
                    } else {
                        clientReference.onGattDisconnected();
                    }
                }
                break;
            case 12: // start GATT connection
                // Reached from connect() and after reconnectAsync; reconnect() reads the device
                // that connect() stored in mBleDevice.
                clientReference.reconnect();
                break;
            case 2: // descriptor written
                int wrteDescrStatus = msg.arg1;
                // Success ends setup: the timer stops, status becomes 1, and the GATT object is
                // stored on the accessory so a later connect() can reuse it through getSocket().
                if (wrteDescrStatus == BluetoothGatt.GATT_SUCCESS) {
                    clientReference.stopConnectTimer();
                    clientReference.mStatus = 1;
                    clientReference.mIsSAPConnectionInProgress = false;
                    clientReference.saveSocket();
                    SALog.v(TAG, "BLE Connection OPEN");
                    if (clientReference.mListener != null) {
                        clientReference.mListener.onConnectionStateChanged(
                                clientReference.mStatus,
                                clientReference.mErrorCode);
                    }
                } else {
                    SALog.v(TAG, "onDescriptorWrite failed, status: "
                            + wrteDescrStatus);
                    clientReference.handleConfigurationFailed();
                }
                break;
            case 7: // connection timer expired
                // A timeout arriving after the connection closed or failed is ignored.
                if (clientReference.isConnectionClosed()) {
                    SALog.w(TAG,
                            "EVT_CONNECTION_TIMER_EXPIRED: Connection already closed!");
                    return;
                }
                clientReference.onConnectionTimerExpired();
                break;
            case 4: // characteristic written
                clientReference.mListener.onMessageSent();
                break;
            case 6: // MTU changed
                int mtuStatus = msg.arg2;
                // Set before anything else, so a still-pending message 8 finds the MTU changed and
                // sends no second request.
                clientReference.setMtuChanged(true);
                if (mtuStatus == BluetoothGatt.GATT_SUCCESS) {
                    int mtuLength = msg.arg1;
                    clientReference.mListener.onMtuChanged(mtuLength);
                }
                // Only the first MTU change of a setup round starts configuration, and the flag
                // set below blocks a second round. If discovery hasn't finished yet, the later
                // services-discovered event starts configuration, because it then finds the MTU
                // changed.
                if (!clientReference.mIsSAPConnectionInProgress
                        && clientReference.mStatus != 1) {
                    clientReference.requestConnectionPriority();
                    if (Build.VERSION.SDK_INT >= 26) {
                        clientReference.setPreferredPhy();
                    }
                    clientReference.mIsSAPConnectionInProgress = true;
                    if (clientReference.mIsDiscoverServicesDone) {
                        clientReference.handleServicesFound();
                    }
                } else {
                    SALog.v(TAG, "MTU changed after connection setup");
                }
                break;
            case 8: // request MTU
                // The remote side may start an MTU change before message 8 runs; in that case no
                // request is sent.
                if (clientReference.isMtuChanged()) {
                    SALog.w(TAG, "MTU changed already!");
                } else {
                    clientReference.requestMtu();
                }
                break;
            default:
                SALog.e(TAG, "unknown event received in client gatt callback handler" + msg);
                break;
            }
        }
    }

    /**
     * Needs mBluetoothGatt to be non-null; write() checks this before calling.
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic charact) {
        return mBluetoothGatt.writeCharacteristic(charact);
    }

    /**
     * Posts this connection's runnable on the shared timeout looper; the runnable forwards message
     * 7 to the client handler, so the timeout is handled in order with GATT events. The
     * connected-event handling stops the timer first, so only one timeout is pending.
     */
    protected void startConnectTimer(long delay) {
        SALog.v(TAG, "startConnectTimer");
        if (sSocketTimeoutHandler != null) {
            sSocketTimeoutHandler
                    .postDelayed(mSocketTimeoutEventHandler, delay);
        }
    }

    protected void stopConnectTimer() {
        SALog.v(TAG, "stopConnectTimer");
        if (sSocketTimeoutHandler != null) {
            sSocketTimeoutHandler.removeCallbacks(mSocketTimeoutEventHandler);
        }
    }

    private final class SocketTimeoutEventHandler implements Runnable {
        @Override
        public void run() {
            SALog.v(TAG,
                    "Timer expired - SocketTimeoutEventHandler ");
            if (mClientMessageHandler != null) {
                mClientMessageHandler
                        .sendEmptyMessage(7);
            }
        }
    }

    /**
     * Checks in order for status 5 and for the device, the GATT object, the DPS service, both DPS
     * characteristics and the read characteristic's DPS descriptor, returning false at the first
     * gap so handleServicesFound counts a configuration failure. When all exist, it starts
     * enabling notifications, whose completion arrives as message 2, and stores both
     * characteristics for write().
     */
    protected boolean handleEvtServiceEvt() {
        if (mStatus != 5) {
            SALog.w(TAG, "Cannot handle event! Connection state is not open. "
                    + "returning...");
            return false;
        } else if (mBleDevice == null) {
            SALog.w(TAG, "Cannot handle event! ble device not initialized. "
                    + "returning...");
            return false;
        } else if (mBleDevice.getBLEDevice() == null) {
            SALog.w(TAG, "Cannot handle event! device is null. returning...");
            return false;
        } else if (mBluetoothGatt == null) {
            SALog.w(TAG, "Cannot handle event! BluetoothGatt is null. "
                    + "returning...");
            return false;
        }
        BluetoothGattService dpsService = mBluetoothGatt
                .getService(SABleConstants.DPS_SERVICE);
        if (dpsService == null) {
            SALog.w(TAG, "Cannot handle event! BluetoothGattService is null. "
                    + "returning...");
            return false;
        }
        BluetoothGattCharacteristic readChar = dpsService
                .getCharacteristic(SABleConstants.DPS_READ_CHAR);
        BluetoothGattCharacteristic writeChar = dpsService
                .getCharacteristic(SABleConstants.DPS_WRITE_CHAR);
        if (readChar == null || writeChar == null) {
            SALog.w(TAG,
                    "Cannot handle event! BluetoothGattService characteristics"
                            + " is null[" + readChar + " " + writeChar
                            + "]. returning...");
            return false;
        }
        SALog.v(TAG, "DPS_READ_DESC DPS_DESC " + SABleConstants.DPS_DESC);
        BluetoothGattDescriptor dpsDesc = readChar
                .getDescriptor(SABleConstants.DPS_DESC);
        if (dpsDesc == null) {
            SALog.w(TAG,
                    "Cannot handle event! BluetoothGattDescriptor is null. "
                            + "returning...");
            return false;
        } else {
            // The descriptor write is only queued here; a failure to queue it is handled inside
            // enableNotifiIndication, and this method still returns true.
            enableNotifiIndication(dpsDesc);
        }
        SALog.v(TAG, "Set Char=>ReadChar=" + readChar);
        SALog.v(TAG, "Set Char=>WriteChar=" + writeChar);
        mBleDevice.setReadCharac(readChar);
        mBleDevice.setWriteCharac(writeChar);
        return true;
    }

    /**
     * Called only by close() while mBluetoothGatt is non-null; it queues a descriptor write that
     * turns notifications off, and its false result for a missing service or descriptor is ignored
     * by close().
     */
    protected boolean disableServices() {
        SALog.v(TAG, "Disabling services");
        BluetoothGattService dpsService = mBluetoothGatt
                .getService(SABleConstants.DPS_SERVICE);
        if (dpsService == null) {
            SALog.w(TAG, "Cannot disable service!");
            return false;
        }
        BluetoothGattCharacteristic readChar = dpsService
                .getCharacteristic(SABleConstants.DPS_READ_CHAR);
        if (readChar != null) {
            BluetoothGattDescriptor dpsDesc = readChar
                    .getDescriptor(SABleConstants.DPS_DESC);
            if (dpsDesc == null) {
                SALog.w(TAG,
                        "Cannot disable service! BluetoothGattDescriptor is null."
                                + " returning...");
                return false;
            } else {
                disableNotifiIndication(dpsDesc);
            }
        }
        return true;
    }

    /**
     * 16 and 32 are the notify and indicate property bits, and notification wins when both are
     * set: properties 48 write ENABLE_NOTIFICATION_VALUE, 32 alone writes ENABLE_INDICATION_VALUE,
     * and neither bit writes nothing.
     */
    protected void enableNotifiIndication(BluetoothGattDescriptor desc) {
        boolean isNoti = false;
        boolean isIndicate = false;
        BluetoothGattCharacteristic charact = desc.getCharacteristic();
        boolean ret = false;
        int prop = charact.getProperties();
        if ((prop & 16) != 0) {
            isNoti = true;
            SALog.v(TAG, "Set isNoti true");
        }
        if (!isNoti) {
            if ((prop & 32) != 0) {
                isIndicate = true;
                SALog.v(TAG, "Set isIndicate true");
            }
        }
        // Local delivery is switched on before the descriptor write asks the remote to send, so
        // the first value lands in onCharacteristicChanged.
        ret = mBluetoothGatt.setCharacteristicNotification(charact, true);
        if (!ret) {
            SALog.e(TAG, "setCharacteristicNotification failed");
            return;
        }
        BluetoothGattDescriptor clientConfig = charact
                .getDescriptor(SABleConstants.DPS_DESC);
        if (clientConfig == null) {
            SALog.e(TAG, "onDescriptorRead  clientConfig == null");
            return;
        }
        if (isIndicate) {
            ret = clientConfig
                    .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            SALog.v(TAG, "ENABLE_INDICATION_VALUE  ret=" + ret);
            ret = mBluetoothGatt.writeDescriptor(clientConfig);
            // A descriptor write that can't be queued is treated like a failed one and goes
            // straight to the configuration retry.
            if (!ret) {
                SALog.w(TAG, "write desc failed");
                handleConfigurationFailed();
                return;
            } else {
                ret = true;
                SALog.v(TAG,
                        "onDescriptorRead  mBTGatt.writeDescriptor ENABLE_INDICATION_VALUE");
            }
        } else {
            if (isNoti) {
                ret = clientConfig
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                SALog.v(TAG,
                        "ENABLE_NOTIFICATION_VALUE  ret=" + ret);
                ret = mBluetoothGatt.writeDescriptor(clientConfig);
                if (!ret) {
                    SALog.w(TAG," write desc failed");
                    handleConfigurationFailed();
                    return;
                } else {
                    ret = true;
                }
            } else {
                SALog.e(TAG,
                        "Indicate or Noti is not set. So just return");
                return;
            }
        }
        SALog.v(TAG, "enableNotifiIndication Done..");
        return;
    }

    /**
     * Reads aren't used by this connection; the two empty bodies only satisfy IGattEventListener.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor desc) {
    }

    /**
     * Mirrors enableNotifiIndication but checks only the notify bit: local notification is
     * switched off unconditionally, while the descriptor is rewritten only for a characteristic
     * with the notify bit; an indicate-only characteristic gets no descriptor write.
     */
    protected void disableNotifiIndication(BluetoothGattDescriptor desc) {
        boolean isNoti = false;
        BluetoothGattCharacteristic charact = desc.getCharacteristic();
        boolean ret = false;
        int prop = charact.getProperties();
        if ((prop & 16) != 0) {
            isNoti = true;
            SALog.v(TAG, "Reset isNoti");
        }
        ret = mBluetoothGatt
                .setCharacteristicNotification(charact, false);
        if (!ret) {
            SALog.e(TAG, "setCharacteristicNotification failed");
            return;
        }
        BluetoothGattDescriptor clientConfig = charact
                .getDescriptor(SABleConstants.DPS_DESC);
        if (clientConfig == null) {
            SALog.e(TAG, "onDescriptorRead  clientConfig == null");
            return;
        }
        if (isNoti) {
            ret = clientConfig
                    .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            SALog.v(TAG,
                    "DISABLE_NOTIFICATION_VALUE  ret=" + ret);
            ret = mBluetoothGatt.writeDescriptor(clientConfig);
            if (!ret) {
                SALog.w(TAG, " write desc failed");
            }
        } else {
            SALog.w(TAG, "Noti is not unset");
            return;
        }
        SALog.v(TAG, "disableNotifiIndication Done..");
        return;
    }

    /**
     * Retries only before this instance's first successful connection, and only for status codes
     * listed in SABleConstants.GATT_INTERNAL_ERROR_CODE.
     */
    private boolean isReconnectRequired(int status) {
        if ((mGattStatus == 0)
                && (SABleConstants.GATT_INTERNAL_ERROR_CODE.contains(status))) {
            if (mRetryCount <= MAX_RETRY_ATTMEPTS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The old GATT object is closed first because connectGatt creates a new one; message 12 runs
     * after 250 ms, and the counter checked by isReconnectRequired rises by one per attempt.
     */
    private void reconnectAsync() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        mClientMessageHandler
                .sendEmptyMessageDelayed(12,
                        250L);
        mRetryCount++;
    }

    /**
     * A null device or a null GATT object from connectGatt fails the connection at once; otherwise
     * the outcome arrives as a connection-state event.
     */
    private void reconnect() {
        if (!(startBleConnect(mBleDevice.getBLEDevice()))) {
            handleSocketError();
        }
    }

    /**
     * close() uses this to decide whether to disable services and disconnect and close the GATT
     * object.
     */
    private boolean isExplicitDisconnect() {
        return (mGattStatus != 2);
    }

    protected boolean startBleConnect(BluetoothDevice ble) {
        if (ble == null) {
            SALog.e(TAG, "Cannot connect to a null device! returning...");
            return false;
        }
        return connectGatt(ble);
    }

    /**
     * autoConnect is true, so the link completes whenever the device becomes reachable, and the
     * connect timer starts only once it does. From API 26 the call pins LE transport and the 1M
     * PHY, and from API 23 LE transport. The new GATT object is registered in SAGattHolder under
     * the device address.
     */
    protected boolean connectGatt(BluetoothDevice bd) {
        if (Build.VERSION.SDK_INT >= 26) {
            mBluetoothGatt = bd.connectGatt(mContext, true, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = bd.connectGatt(mContext, true, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = bd.connectGatt(mContext, true, mGattCallback);
        }
        if (mBluetoothGatt == null) {
            SALog.e(TAG, "connectGatt failed! returning...");
            return false;
        }
        SAGattHolder.INSTANCE.addBluetoothGatt(bd.getAddress(), mBluetoothGatt);
        return true;
    }

    /**
     * Ends the pre-connection retry phase: with mGattStatus 1, isReconnectRequired no longer
     * retries.
     */
    private void onGattConnected() {
        mGattStatus = 1;
        mRetryCount = 0;
    }

    /**
     * A missing GATT object counts as bonded, so this check only stops a drop from being recorded
     * for a device with no bond.
     */
    private boolean isDeviceBonded() {
        if (mBluetoothGatt == null) {
            SALog.v(TAG, "Bluetooth Gatt object is null");
            return true;
        } else {
            return mBluetoothGatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * mGattStatus becomes 2 only when Bluetooth is on, setup is past the statuses 0 and 5, and the
     * device is bonded. For example, a drop while open (status 1) marks it 2, so the following
     * close() leaves the GATT object alone. Every path then fails the connection.
     */
    protected void onGattDisconnected() {
        if (mBtAdapter.isEnabled() && !isConnectionInProgress()
                && isDeviceBonded()) {
            mGattStatus = 2;
        }
        handleSocketError();
    }

    /**
     * The result comes back as message 1 through onServicesDiscovered; the caller ignores the
     * returned boolean.
     */
    protected boolean discoverServices() {
        SALog.v(TAG, "discoverServices");
        return mBluetoothGatt.discoverServices();
    }

    /**
     * Clearing the flag first means it becomes true only from an MTU-changed callback; 512 is the
     * requested size, and the negotiated value reaches the listener through message 6.
     */
    protected boolean requestMtu() {
        SALog.v(TAG, "requestMtu");
        setMtuChanged(false);
        return mBluetoothGatt
                .requestMtu(512);
    }

    /**
     * Requested once per setup round from message 6, before configuration starts.
     */
    protected boolean requestConnectionPriority() {
        SALog.v(TAG, "requestConnectionPriority");
        return mBluetoothGatt
                .requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    protected void setPreferredPhy() {
        int sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Fails setup with status 3 and error code 1, disconnecting and closing any GATT object and
     * dropping the callback registration; the finally block ensures the listener hears of the
     * timeout even if teardown throws.
     */
    private void onConnectionTimerExpired() {
        SALog.v(TAG, "onConnectionTimerExpired");
        mStatus = 3;
        mErrorCode = 1;
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBleDevice = null;
            }
            if (mGattCallback != null) {
                mGattCallback.deregisterListener();
                mGattCallback = null;
            }
            if (mRemoteAccessory != null) {
                SAGattCallback.removeGattCallbackInstance(mRemoteAccessory
                        .getAddress());
            }
        } catch (Exception e) {
            SALog.e(TAG, "Exception when closing stream: " + e.toString());
        } finally {
            mListener.onConnectionStateChanged(mStatus, mErrorCode);
        }
    }

    /**
     * Statuses 0 and 5 are the connecting and configuring phases; a drop during them is never
     * recorded as mGattStatus 2.
     */
    private boolean isConnectionInProgress() {
        return (mStatus == 0
                || mStatus == 5);
    }

    /**
     * 2 is set by close() and 3 by any failure; connection-state and timer events arriving in
     * either are ignored.
     */
    private boolean isConnectionClosed() {
        return (mStatus == 2 || mStatus == 3);
    }

    private synchronized boolean isMtuChanged() {
        return mMtuChanged;
    }

    private synchronized void setMtuChanged(boolean mtuChanged) {
        this.mMtuChanged = mtuChanged;
    }

    /**
     * connect() reads this back through getSocket() and then skips connectGatt.
     */
    private void saveSocket() {
        if (mRemoteAccessory != null) {
            mRemoteAccessory.setSocket(mBluetoothGatt);
        }
    }

    private void handleConfigurationFailed() {
        stopConnectTimer();
        mSocketFailedRetryCount++;
        // The counter belongs to this connection, and the constructor resets it.
        // Failures 1 and 2 retry; the third reports status 3 and resets the counter to 0.
        if (mSocketFailedRetryCount < 3) {
            mIsSAPConnectionInProgress = false;
            SALog.v(TAG,
                    "retry connection configuration counter: "
                            + mSocketFailedRetryCount);
            // Replays a successful connected event, which restarts the timer and rediscovers
            // services; the MTU flag stays set, so discovery leads straight back to
            // handleEvtServiceEvt.
            onConnectionStateChanged(mBluetoothGatt,
                    BluetoothProfile.STATE_CONNECTED, 0);
        } else {
            mSocketFailedRetryCount = 0;
            mStatus = 3;
            mErrorCode = -1610612729;
            if (mListener != null) {
                mListener.onConnectionStateChanged(
                        3,
                        -1610612729);
            }
        }
    }

    /**
     * Failure path for a failed connectGatt and for any disconnect that isn't retried; status 3
     * also makes later timer and disconnect events be ignored.
     */
    private void handleSocketError() {
        stopConnectTimer();
        mStatus = 3;
        mErrorCode = -1610612729;
        if (mListener != null) {
            mListener
                    .onConnectionStateChanged(
                            3,
                            -1610612729);
        }
    }

    private void handleServicesFound() {
        // Reached from message 1 or message 6, whichever comes second once the MTU is known;
        // success here only means the descriptor write was queued.
        if (!handleEvtServiceEvt()) {
            SALog.e(TAG, "EVT_SERVICES_FOUND Failed");
            // A missing service, characteristic or descriptor is counted as a configuration
            // failure and retried up to this connection's limit.
            handleConfigurationFailed();
            return;
        }
    }
}
