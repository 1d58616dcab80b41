/*
 * Collects permission names as string constants, nested under permission, so callers can reference
 * them instead of repeating the literal text.
 */
package com.samsung.accessory;

public final class Manifest
{

    public static final class permission
    {

        /**
         * Its prefix differs from the two names below.
         */
        public static final String ACCESS_WEARABLE_STATE = "com.samsung.android.hostmanager.permission.ACCESS_WEARABLE_STATE";
        public static final String ACCESSORY_FRAMEWORK = "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK";
        public static final String ACCESSORY_FRAMEWORK_ADMIN = "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN";

    }
}
