/*
 * Defines the two build-target names and three log levels as constants, with levels rising from 0
 * (sparse) to 2 (verbose).
 */
package com.samsung.accessory.utils;

public class SAPrefs {
    //DEBUG/RELEASE build
    public static final String BUILD_TARGET_DEBUG = "DEBUG";
    public static final String BUILD_TARGET_RELEASE = "RELEASE";

    // log levels
    public static final int LOG_LEVEL_SPARSE = 0;
    public static final int LOG_LEVEL_NORMAL = 1;
    public static final int LOG_LEVEL_VERBOSE = 2;
}
