/*
 * Intent-driven profile service for capability discovery. It passes each non-null intent to
 * SABaseProfileService and lazily provides one shared ICapabilityManager for this package. The
 * action strings are public constants, and this class does not branch on them itself.
 */
package com.samsung.accessory.services;

import android.content.Intent;

import com.samsung.accessory.profiles.servicediscovery.ICapabilityManager;
import com.samsung.accessory.profiles.servicediscovery.SACapabilityManager;

public class SACapabilityDiscoveryService extends SABaseProfileService {

    public static final String ACTION_START_CAPABILITY_DISCOVERY = "com.samsung.accessory.services.ACTION_START_CAPABILITY_DISCOVERY";
    public static final String ACTION_STOP_CAPABILITY_DISCOVERY = "com.samsung.accessory.services.ACTION_STOP_CAPABILITY_DISCOVERY";
    public static final String ACTION_REQUEST_SERVICE_CONNECTION = "com.samsung.accessory.services.ACTION_REQUEST_SERVICE_CONNECTION";
    public static final String ACTION_ACCEPT_SERVICE_CONNECTION = "com.samsung.accessory.services.ACTION_ACCEPT_SERVICE_CONNECTION";
    public static final String ACTION_TERMINATE_SERVICE_CONNECTION = "com.samsung.accessory.services.ACTION_TERMINATE_SERVICE_CONNECTION";
    public static final String ACTION_CLOSE_SERVICE_CONNECTION = "com.samsung.accessory.services.ACTION_CLOSE_SERVICE_CONNECTION";

    private static ICapabilityManager sCapabilityManager;

    public SACapabilityDiscoveryService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is dropped here, so the base class handler never receives null.
        if (intent != null) {

            super.onHandleIntent(intent);
        }
    }

    /**
     * The SACapabilityManager is created on the first call and stored in a static field, and later
     * calls return that same instance for as long as the class stays loaded.
     */
    static final ICapabilityManager getCapabilityManager() {
        if (sCapabilityManager == null) {
            sCapabilityManager = new SACapabilityManager();
        }

        return sCapabilityManager;
    }
}
