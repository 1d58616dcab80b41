/*
 * Serves a file-transfer binder to clients that bind with one specific action, and moves itself
 * into and out of the foreground on start commands. An accepted bind sets the shared transfer
 * context and registers a static receiver; when that receiver gets a log-request broadcast, it
 * copies the log file on the shared executor. An unbind carrying the same action unregisters the
 * receiver and stops the service. A start command with the start action posts a cached
 * low-importance notification and releases the wake lock held for the service start. It then
 * leaves the foreground again at once if the manager reports that no foreground state is needed.
 */
package com.samsung.accessory.safiletransfer.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.samsung.accessory.R;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.utils.logging.SASPLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class SAFTService extends Service {
    private static final String TAG = "SAFTService";

    /**
     * Only a bind whose intent action equals this string gets a binder, and only an unbind
     * carrying it unregisters the receiver.
     */
    private static String ACTION = "com.samsung.accessory.ISAFTManager";
    public static String ACTION_START_FOREGROUND = "start_foreground";
    public static String ACTION_STOP_FOREGROUND = "stop_foreground";

    private static final int NOTIFICATION_ID = 101;
    private static final String NOTIFICATION_CHANNEL_ID = "101";
    private static final String NOTIFICATION_CHANNEL_NAME = "FTChannel";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "FTChannel";
    private Notification mNotification;

    /**
     * Static, so every instance of the service registers the same receiver object. The log copy is
     * handed to the shared executor because onReceive runs on the main thread.
     */
    private static BroadcastReceiver sDumpLogReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                SASPLog.w(TAG, "received NULL context/intent!");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                SASPLog.w(TAG, "received NULL action!");
                return;
            }
            if ("com.samsung.android.gearlog_sm_request".equals(action)) {
                SASPLog.d(TAG, "BroadcastCast received SAFT.");
                FileTransferUtil.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!SASPLog.logfileDump()) {
                            SASPLog.w(TAG, "Copy SASPlog file failed!!!");
                        }
                    }
                });
            } else {
                SASPLog.d(TAG, "Unmatched BroadcastCast action received" + action);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or any other action returns no binder, and no receiver is registered for
        // that bind.
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return null;
        }
        SASPLog.d(TAG, "onBind SAFTService");
        // Set before the receiver is registered, because the receiver reaches the executor through
        // FileTransferUtil.
        FileTransferUtil.setContext(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.gearlog_sm_request");
        registerReceiver(sDumpLogReceiver, intentFilter);
        SASPLog.d(TAG, "BroadcastCast registered SAFT");

        // A new binder object is created for each accepted bind.
        return new SAFTNative(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it can deliver a null intent; such a command
        // changes nothing and the service simply stays started.
        if (intent != null) {
            super.onStartCommand(intent, flags, startId);
            SASPLog.d(TAG, "onStartCommand SAFTService");
            if (ACTION_START_FOREGROUND.equals(intent.getAction())) {
                startForeground();
                // The wake lock is released only after startForeground has posted the
                // notification.
                FileTransferUtil.releaseWakeLockForService();
                // the transfers may have ended before the worker started the service
                if (!SAFTManager.getManager(getApplicationContext()).isForeground()) {
                    stopForeground();
                }
            } else if (ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
                stopForeground();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SASPLog.d(TAG, "all clients have unbinded from FTCore");
        // The receiver and the shared executor stay for the next bind, which registers it again.
        if (sDumpLogReceiver != null && intent != null && ACTION.equals(intent.getAction())) {
            SASPLog.d(TAG, "BroadcastCast uregistered SAFT");
            unregisterReceiver(sDumpLogReceiver);
        }

        // Ends the started state as well, so once the clients have left the service can be
        // destroyed even if a start command kept it running.
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    protected void dump(FileDescriptor fd, final PrintWriter writer, String[] args) {
        // Copies the log file on a new thread and returns at once, writing nothing to the given
        // writer.
        new Thread() {
            public void run() {
                if (!SASPLog.logfileDump()) {
                    SASPLog.w(TAG, "Copy SASPlog file failed!!!");
                }
            }
        }.start();
    }

    /**
     * Built once and cached in mNotification. On API 26 and above the channel is created on that
     * first call, and the channel's low importance takes the place of the priority used on older
     * releases.
     */
    private Notification generateNotification() {
        if (mNotification == null) {
            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                nm.createNotificationChannel(notificationChannel);
            }

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(getApplicationContext());
            }
            builder.setContentText(String.format(getApplicationContext().getString(R.string.transferring_file)))
                    .setSmallIcon(R.drawable.icon_white)
                    .setOngoing(true)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_LOW);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new Notification.BigTextStyle()
                        .bigText(String.format(getApplicationContext().getString(R.string.transferring_file))));
            }

            mNotification = builder.build();
        }

        return mNotification;
    }

    private void startForeground() {
        SASPLog.d(TAG, "Service starting to Foreground");
        startForeground(NOTIFICATION_ID, generateNotification());
    }

    private void stopForeground() {
        SASPLog.d(TAG, "Stopping service Foreground");
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
