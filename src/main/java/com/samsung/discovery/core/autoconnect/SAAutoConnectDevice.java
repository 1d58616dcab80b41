/*
 * Holds one device's auto-connect state: its address, transport, retry mode, status and retry
 * status. The constructor builds, once, a broadcast PendingIntent aimed at the manager's reconnect
 * receiver and a connect runnable for the same address and transport. Each getReconnectTime call
 * advances a doubling backoff, and resetReconnectTime restarts it. A charging state shared by all
 * instances sets the backoff cap.
 */
package com.samsung.discovery.core.autoconnect;

import android.app.PendingIntent;
import android.content.Intent;

import com.samsung.accessory.platform.SAPlatformUtils;

class SAAutoConnectDevice {
    private static final int PENDING_INTENT_FLAGS = 0;
    private String mAddress;
    private int mConnectivityType;
    private boolean mIsDisabled;
    private PendingIntent mPendingIntent;
    private int mReconnectTime;
    private int mRetryMode;
    private Runnable mDeviceRunnable;
    private int mRetryStatus;
    private int mStatus;
    /**
     * Shared by all instances and counts up from 0, so the first device built gets request code 1,
     * the next 2, and so on.
     */
    private static Integer sPendingIntentReqCount = 0;
    /**
     * Class-wide; the value 2 selects the lower backoff cap of 64, and any other value selects
     * 256.
     */
    private static int sChargingState = 0;

    public SAAutoConnectDevice(String address, int transport, int retryMode) {
        mAddress = address;
        mConnectivityType = transport;
        mStatus = 0;
        mRetryMode = retryMode;
        mReconnectTime = 1;
        mIsDisabled = false;

        Intent reconnectIntent = new Intent(SAPlatformUtils.getContext(),
                SAAutoConnectionManager.ReconnectReceiver.class);
        // The extras and action travel with the broadcast, so the receiver can tell which device,
        // transport and retry mode to act on.
        reconnectIntent.putExtra("address", mAddress);
        reconnectIntent.putExtra("transport", mConnectivityType);
        reconnectIntent.putExtra("retryMode", mRetryMode);
        reconnectIntent.setAction("com.samsung.accessory.action.AUTO_CONNECT");

        // Each device gets its own request code so the pending intents stay distinct
        int requestCode;
        // The counter is static, so only the class lock serializes increments across devices built
        // on different threads.
        synchronized (SAAutoConnectDevice.class) {
            sPendingIntentReqCount++;
            requestCode = sPendingIntentReqCount;
        }

        mPendingIntent = PendingIntent.getBroadcast(SAPlatformUtils.getContext(),
                requestCode, reconnectIntent, PendingIntent.FLAG_IMMUTABLE);
        mDeviceRunnable = new SAAutoConnectionManager.DeviceConnectRunnable(mAddress, mConnectivityType);
        mRetryStatus = 0;

    }

    static int getChargingState() {
        return sChargingState;
    }

    static void setChargingState(int chargingState) {
        sChargingState = chargingState;
    }

    public synchronized int getRetryStatus() {
        return mRetryStatus;
    }

    public synchronized void setRetryStatus(int retryStatus) {
        mRetryStatus = retryStatus;
    }

    public Runnable getRunnable() {
        return mDeviceRunnable;
    }

    public synchronized String getAddress() {
        return mAddress;
    }

    public synchronized int getTransport() {
        return mConnectivityType;
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized void setStatus(int status) {
        this.mStatus = status;
    }

    public synchronized int getRetryMode() {
        return mRetryMode;
    }

    public synchronized void setRetryMode(int mRetryMode) {
        this.mRetryMode = mRetryMode;
    }

    public void setDisconnectRequested(boolean isDisabled) {
        this.mIsDisabled = isDisabled;
    }

    public boolean isDisconnectRequested() {
        return this.mIsDisabled;
    }

    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    // Doubling backoff; the cap depends on the charging state
    public int getReconnectTime() {
        // Trace with a cap of 256: calls return 1, 2, 4 … 128, then 256 on every later call.
        int maxReconnectTime;
        if (sChargingState == 2) {
            maxReconnectTime = 64;
        } else {
            maxReconnectTime = 256;
        }

        // Once at the cap, the value is returned unchanged and no longer doubles.
        if (mReconnectTime == maxReconnectTime) {
            return maxReconnectTime;
        }

        int retry = mReconnectTime;
        mReconnectTime *= 2;
        // Clamps to the cap. For example, 128 doubles to 256 when the charging state is 2, so the
        // stored value drops back to 64 while 128 is still returned.
        if (mReconnectTime > maxReconnectTime) {
            mReconnectTime = maxReconnectTime;
        }
        return retry;
    }

    public void resetReconnectTime() {
        // The next getReconnectTime call returns 1 again.
        mReconnectTime = 1;
    }
}
