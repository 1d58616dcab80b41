package com.samsung.accessory.utils.logging;

/**
 * Feature usage logs (feature code, extra, value), sent as analytics events with the extra as the
 * dimension.
 */
public class GSIMLog {

    public static void insertLog(String feature, String extra) {
        insertLog(feature, extra, null);
    }

    public static void insertLog(String feature, String extra, String value) {
        SamsungAnalyticsLogging.insertLog(feature, extra, value);
    }
}
