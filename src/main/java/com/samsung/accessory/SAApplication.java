/*
 * Sets up WorkManager for this process: on API 24 and later, onCreate initializes it over a
 * device-protected storage context wrapped in SAWorkerContextWrapper. getWorkManagerConfiguration
 * hands WorkManager a default configuration on request.
 */
package com.samsung.accessory;

import android.app.Application;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.samsung.accessory.worker.SAWorkerContextWrapper;

public class SAApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        // createDeviceProtectedStorageContext exists only from API 24, so older devices skip the
        // explicit initialize call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            WorkManager.initialize(
                    // reference deviceEncryptedContext within modes that support direct boot
                    new SAWorkerContextWrapper(createDeviceProtectedStorageContext()),
                    new Configuration.Builder().build());
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration() {

        return new Configuration.Builder().build();
    }
}
