/*
 * Static checks that turn a user auto-connect mode number into feature flags, keeping no state.
 */
package com.samsung.discovery.core.autoconnect;

/**
 * Auto Connection utilities
 */

public class SAAutoConnectionUtil {

    public static boolean isAutoConnectFeatureEnabled(int userAutoCMode) {
        if (2 == userAutoCMode) {
            return true;
        }
        if (4 == userAutoCMode) {
            return true;
        }
        return false;
    }

    public static boolean isPlatformAcEnabled(int userAutoCMode) {
        // Mode 4 passes both checks, so platform auto connect implies the feature is enabled; mode
        // 2 passes only the other check.
        if (4 == userAutoCMode) {
            return true;
        }
        return false;
    }
}
