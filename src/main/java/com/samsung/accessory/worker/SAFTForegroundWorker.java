/*
 * Runs as the WorkManager job for requests built in SAFTWorkManagerUtils. It passes its input Data
 * to handleDoWork on the worker's background thread and always reports success, so a type that
 * does nothing is not retried.
 */
package com.samsung.accessory.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.accessory.utils.logging.SALog;

public class SAFTForegroundWorker extends Worker{
    private static final String TAG = SAFTForegroundWorker.class.getSimpleName();
    private Context mContext;
    public SAFTForegroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }


    @Override
    public Result doWork() {
        SALog.v(TAG, "Start worker....");
        SAFTWorkManagerUtils.handleDoWork(mContext, getInputData());
        SALog.v(TAG, "End worker....");
        return Result.success();
    }
}
