/*
 * Builds one-time WorkManager requests for SAFTForegroundWorker and tags each request's input Data
 * with a work type, then decodes that Data when the worker runs. Type 0 starts SAFTService in the
 * foreground on Oreo and later. Type 1 launches SAMainActivity with an action, a package name and
 * a notification id copied from the Data. The create methods write the keys and handleDoWork and
 * startActivityForPermissionFromWorker read them back, so the key strings on both sides must
 * match.
 */
package com.samsung.accessory.worker;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.samsung.accessory.platform.SAMainActivity;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.safiletransfer.core.SAFTService;

public class SAFTWorkManagerUtils {
    private static final String TAG = SAFTWorkManagerUtils.class.getSimpleName();
    public static final String EXTRA_KEY_WORK_ACTION = "workerAction";
    public static final String EXTRA_KEY_WORK_FOR   = "workerFor";
    public final static int FT_FOREGROUND_NOTIFICATION_SERVICE = 0;
    public final static int PERMISSION_FOREGROUND_ACTIVITY = 1;

    public static void startForegroundNotificationServiceFromWorker(Context context)
    {
        Intent intent = new Intent(context, SAFTService.class);
        intent.setAction(SAFTService.ACTION_START_FOREGROUND);
        // startForegroundService requires the started service to call startForeground soon after,
        // or the system stops it.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startActivityForPermissionFromWorker(Context context, Data data)
    {
        // The intent's component comes from SAPlatformUtils.getContext(), while the launch itself
        // uses the worker's context.
        Intent intent = new Intent(SAPlatformUtils.getContext(), SAMainActivity.class);
        intent.setAction(data.getString(EXTRA_KEY_WORK_ACTION));
        intent.putExtra("PACKAGE_NAME", data.getString("PACKAGE_NAME"));
        // A request built without an id yields 0 here.
        intent.putExtra("NOTI_ID", data.getInt("NOTI_ID", 0));
        // The two flags are separate single bits, so adding them gives the same value as OR-ing
        // them. NEW_TASK is needed to start an activity from a non-activity context such as a
        // worker.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        ContextCompat.startActivity(context, intent, null);
    }

    public static void handleDoWork(Context context, Data data)
    {
        if (data == null || context == null) {
            return;
        }

        // Data lacking the type key yields -1, which matches no case, so the work finishes without
        // doing anything.
        int workType = data.getInt(EXTRA_KEY_WORK_FOR,-1);
        switch (workType) {
            case FT_FOREGROUND_NOTIFICATION_SERVICE:
                if (!FileTransferUtil.isApiLevelBelowOreo()) {
                    startForegroundNotificationServiceFromWorker(context);
                }
                break;
            case PERMISSION_FOREGROUND_ACTIVITY:
                startActivityForPermissionFromWorker(context, data);
                break;
        }
    }

    public static void createFTWorkerForForegroundNotification(Context context) {
        Data foregroundServiceData = new Data.Builder()
                .putInt(EXTRA_KEY_WORK_FOR, FT_FOREGROUND_NOTIFICATION_SERVICE)
                .build();

        OneTimeWorkRequest startStickyServiceWorker = new OneTimeWorkRequest
                .Builder(SAFTForegroundWorker.class)
                .setInputData(foregroundServiceData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        // WorkManager is looked up through the application context, so the enqueue does not depend
        // on the caller's component context.
        WorkManager workerEnqueue = WorkManager.getInstance(context.getApplicationContext());
        workerEnqueue.enqueue(startStickyServiceWorker);
    }

    public static void createWorkerForPermissionActivity(Context context, String action, String packageName, int notificationId) {
        Data foregroundServiceData = new Data.Builder()
                .putInt(EXTRA_KEY_WORK_FOR, PERMISSION_FOREGROUND_ACTIVITY)
                .putString(EXTRA_KEY_WORK_ACTION, action)
                .putString("PACKAGE_NAME", packageName)
                .putInt("NOTI_ID", notificationId)
                .build();

        OneTimeWorkRequest startStickyServiceWorker = new OneTimeWorkRequest
                .Builder(SAFTForegroundWorker.class)
                .setInputData(foregroundServiceData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();
        WorkManager workerEnqueue = WorkManager.getInstance(context.getApplicationContext());
        workerEnqueue.enqueue(startStickyServiceWorker);
    }
}
