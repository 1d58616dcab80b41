/*
 * Wraps a Context so that getApplicationContext returns this wrapper itself, not the base's
 * application context, and storage is never reported as device-protected.
 */
package com.samsung.accessory.worker;

import android.content.Context;
import android.content.ContextWrapper;

public class SAWorkerContextWrapper extends ContextWrapper {

    public SAWorkerContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public boolean isDeviceProtectedStorage() {
        return false;
    }
}
