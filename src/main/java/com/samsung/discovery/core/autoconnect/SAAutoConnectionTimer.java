package com.samsung.discovery.core.autoconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.samsung.accessory.platform.SAPlatformUtils;

/**
 * This class provides interface for timer utilities like setting alarm,
 * post delay in handler ..etc.
 */
public class SAAutoConnectionTimer {
    /**
     * Must be set through setHandler before reconnect, postDelayed or cleanup run, since they use
     * it without a null check.
     */
    private Handler mHandler;

    private AlarmManager mAlarmManager;

    SAAutoConnectionTimer() {
        mAlarmManager = (AlarmManager) SAPlatformUtils.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Reconnect event; Will be triggered immediately
     *
     * @param address
     * @param reason
     */
    void reconnect(String address, int reason) {
        // The message is handled later on mHandler's thread, not on the caller's.
        Message m = mHandler.obtainMessage();
        m.what = 121;
        m.obj = address;
        m.arg1 = reason;
        m.sendToTarget();
    }

    /**
     * Reconnect event; Will be triggered immediately
     *
     * @param address
     * @param reason
     * @param profileId
     */
    void reconnect(String address, int reason, int profileId) {
        // Same as the two-argument reconnect, but uses a different what code and carries profileId
        // in arg2.
        Message m = mHandler.obtainMessage();
        m.what = 123;
        m.obj = address;
        m.arg1 = reason;
        m.arg2 = profileId;
        m.sendToTarget();
    }

    /**
     * Posting a delay event - This event on expiry will be triggered on the
     * handler thread
     *
     * @param runnable
     * @param delay
     */
    void postDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    /**
     * Wall-clock trigger that wakes the device; delay is in milliseconds, so 5000 fires about 5 s
     * after now.
     */
    void setAlarmTimer(int delay, PendingIntent pendingIntent) {
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    /**
     * With a null showIntent, no activity is attached for the system to show for this alarm.
     */
    void setAlarmClock(int delay, PendingIntent pendingIntent) {
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + delay,
                null /* showIntent */);
        mAlarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }

    void cancelAlarmTimer(PendingIntent pendingIntent) {
        mAlarmManager.cancel(pendingIntent);
    }

    /**
     * Cancels both the alarm and any pending runnable, so neither fires after cleanup.
     */
    void cleanup(SAAutoConnectDevice device) {
        mAlarmManager.cancel(device.getPendingIntent());
        mHandler.removeCallbacks(device.getRunnable());
    }
}
