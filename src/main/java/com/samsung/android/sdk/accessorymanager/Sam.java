/*
 * Checks whether the accessory SDK can run and reports its version. initialize verifies that the
 * accessory framework package is installed before logging the version name, and isFeatureEnabled
 * answers only for DEVICE_ACCESSORY.
 */
package com.samsung.android.sdk.accessorymanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.accessory.api.SAManagerConfig;
import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;

public class Sam implements SsdkInterface {
    public static final int DEVICE_ACCESSORY = 0;
    private static final String TAG = "Samsung Accessory SDK";

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("Illegal argument: context");
        }
        // getPackageInfo is called only for its exception. A missing package becomes
        // SsdkUnsupportedException with code 2, while a null context throws
        // IllegalArgumentException instead.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(SAManagerConfig.ACCESSORY_FRAMEWORK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Samsung Accessory Framework not installed");
            throw new SsdkUnsupportedException("Samsung Accessory Framework not installed", 2);
        }
        Log.i(TAG, "Samsung AccessoryManager SDK version: " + getVersionName());
    }

    public int getVersionCode() {
        return 10;
    }

    public String getVersionName() {
        return "2.4.1";
    }

    public boolean isFeatureEnabled(int featureType) {
        switch (featureType) {
            case DEVICE_ACCESSORY:
                return true;
            // Any other feature type, such as 1, throws rather than returning false.
            default:
                throw new IllegalArgumentException();
        }
    }
}
