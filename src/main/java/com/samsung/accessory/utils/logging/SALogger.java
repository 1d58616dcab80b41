/*
 * Sends messages to Android's Log at a chosen priority, prefixing errors, and passes each logged
 * message to printToDump. The level can be an int constant or the LogType enum, whose ordinals
 * match those constants. sysLogging starts two background timers. One runs every 10 s, switches
 * MLogger's buffer page and writes out the other page. The other calls MLogger's size check every
 * hour.
 */
package com.samsung.accessory.utils.logging;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SALogger {
    /**
     * Created lazily by sysLogging and then reused; the 10-second buffer task runs on this timer's
     * thread.
     */
    private static Timer timer_for_SAPLogger = null ;
    private static Timer timer_for_SCSLogger = null ;
    private static final String ERROR_TAG = "SA_ERROR: ";

    public static final int ERROR = 0;
    public static final int WARN = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;
    public static final int VERBOSE = 4;

    /** The levels in the order of the int constants above. */
    public enum LogType {
        ERROR, WARN, INFO, DEBUG, VERBOSE
    }

    /**
     * Relies on enum ordinals matching the int constants, e.g. LogType.WARN.ordinal() is 1, the
     * same as WARN.
     */
    public static void print(String TAG, int currentLevel, LogType level, String message) {
        print(TAG, currentLevel, level.ordinal(), message);
    }

    public static void print(String TAG, int currentLevel, int level, String message) {
            if (INFO >= currentLevel) {
                switch (level) {
                    case ERROR:
                        Log.e(TAG, ERROR_TAG + message);
                        break;
                    case WARN:
                        Log.w(TAG, message);
                        break;
                    case INFO:
                        Log.i(TAG, message);
                        break;
                    case DEBUG:
                        Log.d(TAG, message);
                        break;
                    case VERBOSE:
                        Log.v(TAG, message);
                        break;
                    // A level outside 0..4, such as 7, falls back to debug priority.
                    default:
                        Log.d(TAG, message);
                        break;
                }

                printToDump(TAG, level, message);
            }
    }

    public static void printToDump(String TAG, int level, String message) {
        if (MLogger.isCollecting()) {
        }
    }

    /**
     * Logging method for debugging flow.
     * Default logging level - INFO.
     */
    public static void print(String TAG, String message) {
        // INFO as currentLevel makes the INFO >= currentLevel check pass, so the message is logged
        // at debug priority.
        print(TAG, INFO, DEBUG, message);
    }


    public static final void sysLogging() {
        if (timer_for_SAPLogger == null) timer_for_SAPLogger = new Timer();
        if  (timer_for_SCSLogger == null) timer_for_SCSLogger = new Timer();

        // The first run comes 10 s after the call, then every 10 s at a fixed rate.
        timer_for_SAPLogger.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skip while the previous write is still in progress.
                if (!MLogger.getTimer()) {
                    MLogger.setTimer(true);
                    MLogger.setSize(0);
                    MLogger.setCurrentBufferPage(!MLogger.getCurrentBufferPage());
                    // After the flip, the negated page is the one that was current before, so that
                    // page goes to startFileWrite.
                    MLogger.startFileWrite(!MLogger.getCurrentBufferPage());
                }
            }
        }, 10000, 10000); // 10 s

        // Runs on its own timer thread, so a slow size check does not hold up the 10-second task.
        timer_for_SCSLogger.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MLogger.checkScsLogMaxFileSizeAndDelete();
            }
        }, 1000 * 60 * 60, 1000 * 60 * 60); // 1 hour
    }
}
