/*
 * Sends each log line to Android's Log and, while MLogger is collecting, also into MLogger's
 * buffer under a one-letter level code. When SAPlatformUtils.isApiLevelBelowR() is false, verbose
 * and debug calls are handled as info. sysLogging starts two background timers: one swaps
 * MLogger's buffer page every ten seconds and writes out the page just filled, the other checks
 * the SCS log size hourly.
 */
package com.samsung.accessory.utils.logging;

import android.util.Log;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SALog {

    private static final int ERROR = 0;
    private static final int WARN = 1;
    private static final int INFO = 2;
    private static final int DEBUG = 3;
    private static final int VERBOSE = 4;
    private static final int LOG_LEVEL = 5;
    private static final String ERROR_TAG = "SA_ERROR: ";

    public static final String ACTION_DUMP_LOG = "com.samsung.android.gearlog_sm_request";

    public static void v(String tag, String log) {
        // When the check is false, the message is both logged and buffered at info level instead
        // of verbose.
        if (SAPlatformUtils.isApiLevelBelowR()) {
            Log.v(tag, log);
            printToDump(tag, VERBOSE, log);
        } else {
            i(tag, log);
        }
    }

    public static void d(String tag, String log) {
        if (SAPlatformUtils.isApiLevelBelowR()) {
            Log.d(tag, log);
            printToDump(tag, DEBUG, log);
        } else {
            i(tag, log);
        }
    }

    public static void i(String tag, String log) {
        Log.i(tag, log);
        printToDump(tag, INFO, log);
    }

    public static void w(String tag, String log) {
        Log.w(tag, log);
        printToDump(tag, WARN, log);
    }

    public static void e(String tag, String log) {
        Log.e(tag, ERROR_TAG + log);
        printToDump(tag, ERROR, log);
    }

    private static Timer sTimerForSAPLogger = null;
    private static Timer sTimerForSCSLogger = null;

    /**
     * Timers are created once and reused, but each call schedules another pair of tasks on them.
     */
    public static final void sysLogging() {
        if (sTimerForSAPLogger == null)
            sTimerForSAPLogger = new Timer();

        if (sTimerForSCSLogger == null)
            sTimerForSCSLogger = new Timer();

        sTimerForSAPLogger.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean page;
                // Checking and setting the timer flag under the MLogger.class lock lets only one
                // tick proceed; a tick that finds the flag still set returns without swapping.
                synchronized (MLogger.class) {
                    if (MLogger.getTimer()) {
                        return;
                    }
                    MLogger.setTimer(true);
                    MLogger.setSize(0);
                    MLogger.setCurrentBufferPage(!MLogger.getCurrentBufferPage());
                    // After the flip, page holds the previous page: if the current page was true
                    // it becomes false and true is written out, so the file write runs outside the
                    // lock.
                    page = !MLogger.getCurrentBufferPage();
                }
                MLogger.startFileWrite(page);
            }
        }, 10000, 10000);

        // hourly check of the SCS log file size
        sTimerForSCSLogger.schedule(new TimerTask() {
            @Override
            public void run() {
                MLogger.checkScsLogMaxFileSizeAndDelete();
            }
        }, 3600000L, 3600000L);
    }

    private static void printToDump(String tag, int logLevel, String log) {
        // Nothing reaches the buffer unless collection is on.
        if (MLogger.isCollecting()) {
            switch (logLevel) {
                case ERROR:
                    MLogger.info("E", tag, ERROR_TAG + log);
                    break;
                case WARN:
                    MLogger.info("W", tag, log);
                    break;
                case INFO:
                    MLogger.info("I", tag, log);
                    break;
                case DEBUG:
                    MLogger.info("D", tag, log);
                    break;
                case VERBOSE:
                    MLogger.info("V", tag, log);
                    break;
                default:
                    MLogger.info("D", tag, log);
                    break;
            }
        }
    }
}
