/*
 * Sends each log call to logcat and, if an application context exists when the class loads, also
 * to a rotating text file under the app's files directory. Each message gets a timestamp, pid and
 * tid, and goes into one of two in-memory pages; while one page fills, startFileWrite writes the
 * other to disk. That write is triggered either by a 10-second timer or by a short-lived thread
 * that starts when the current page reaches 500 entries or about 512000 bytes. The shared flag
 * sTimer marks a flip-and-write in progress, so only one runs at a time. logfileDump copies the
 * rotated file and the current file into a platform dump directory.
 */
package com.samsung.accessory.utils.logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.safiletransfer.FileTransferUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SASPLog {

    /**
     * Capacity of each page in messages; once a page holds this many, fillBuff stores nothing more
     * into it and info triggers a flip.
     */
    private static final int MAX_FILE_BUFF = 500;

    public static final String ACTION_DUMP_LOG = "com.samsung.android.gearlog_sm_request";

    /**
     * Timestamp pattern for each line, formatted with Locale.US so digits do not vary with the
     * device locale.
     */
    private static final String DATE_FORMAT = "MM-dd HH:mm:ss.SSS";

    public static final String TAG = "SASPLog";

    private static final String LOG_DIR = "/Android/SASPLog/";

    private static final String ERROR_TAG = "SASP_ERROR: ";

    private static final int LOG_LEVEL = 5;

    /**
     * Level codes accepted by printToDump; ERROR, WARN, INFO, DEBUG and VERBOSE are written as the
     * letters E, W, I, D and V.
     */
    private static final int ERROR = 0;

    private static final int WARN = 1;

    private static final int INFO = 2;

    private static final int DEBUG = 3;

    private static final int VERBOSE = 4;

    private static final String FILE_NAME = "dumpState-SASP.log";

    private static final String OLD_FILE_NAME = "dumpState-SASP_old.log";

    /**
     * Size above which the current file is rotated to OLD_FILE_NAME: 1 * 1024 * 1024 = 1048576
     * bytes.
     */
    private static final long MAX_FILE_SIZE = 1 * 1024 * 1024;

    /**
     * Buffered-size threshold that forces a flush: 1048576 / 1024 * 500 = 1024 * 500 = 512000,
     * compared against sSize plus the length of the next line.
     */
    private static final long MAX_MB_SIZE = MAX_FILE_SIZE / 1024 * 500;

    /**
     * Two pages of UTF-8 encoded lines; sCurrentBufferPage selects the page fillBuff writes to,
     * while startFileWrite drains the other. They are allocated only when collecting.
     */
    private static byte[][] sMsgEvenLog;

    private static byte[][] sMsgOddLog;

    /**
     * Set at class load from whether a context is available; when false, info and startFileWrite
     * do nothing.
     */
    private static boolean sIsCollecting = false;

    /**
     * True while a page flip and its flush are pending or running; the timer or info sets it under
     * the class lock, and the finally block of startFileWrite clears it.
     */
    private static boolean sTimer = false;

    private static File sLogFile;

    private static Timer sLogTimer;

    /**
     * PAGE_EVEN pairs with sMsgEvenLog and sEvenCounter, PAGE_ODD with sMsgOddLog and sOddCounter.
     */
    private static final boolean PAGE_EVEN = false;

    private static final boolean PAGE_ODD = true;

    /**
     * Number of filled slots in each page, which is also the number of entries startFileWrite
     * writes.
     */
    private static int sEvenCounter = 0;

    private static int sOddCounter = 0;

    private static boolean sCurrentBufferPage = PAGE_EVEN;

    /**
     * Approximate bytes buffered since the last flip; reset on each flip and after each flush.
     */
    private static long sSize = 0;

    /**
     * Timer, buffers and file are set up only when a context exists, so without one the class only
     * forwards to logcat.
     */
    private static void init() {
        initDEBUGGABLE();
        if (sIsCollecting) {
            initTimer();
            initializeBuff();
            createDirandFile();
        }
    }

    static {
        // Runs on first use of the class, so file logging is enabled only if FileTransferUtil
        // already holds a context by then.
        init();
    }

    public static final void initDEBUGGABLE() {
        sIsCollecting = FileTransferUtil.getContext() != null;
    }

    private static void initTimer() {
        sLogTimer = new Timer();
        // The first run comes after 10 seconds and then every 10 seconds, flushing whatever the
        // active page holds even if it is far from full.
        sLogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean page;
                synchronized (SASPLog.class) {
                    // A flush started by info is still in progress; this tick is skipped rather
                    // than flipping onto a page that is being written.
                    if (sTimer) {
                        return;
                    }
                    sTimer = true;
                    sSize = 0;
                    // Flips first so new messages go to the other page, then flushes the page that
                    // was active until now, outside the lock so logging callers do not wait on
                    // file I/O.
                    sCurrentBufferPage = !sCurrentBufferPage;
                    page = !sCurrentBufferPage;
                }
                startFileWrite(page);
            }
        }, 10000, 10000);
    }

    private static void initializeBuff() {
        sMsgOddLog = new byte[MAX_FILE_BUFF][];
        sMsgEvenLog = new byte[MAX_FILE_BUFF][];
    }

    private static void initializeCounter(boolean page) {
        if (page == PAGE_EVEN) {
            sEvenCounter = 0;
        } else if (page == PAGE_ODD) {
            sOddCounter = 0;
        }
    }
    private static int getCounter(boolean page) {
        if (page == PAGE_ODD) {
            return sOddCounter;
        } else if (page == PAGE_EVEN) {
            return sEvenCounter;
        } else {
            return 0;
        }
    }

    /**
     * Creates the log directory if needed, points sLogFile at the current log file and rotates it
     * once it exceeds MAX_FILE_SIZE. Messages it logs through printToDump go into the same
     * buffers.
     */
    private static void createDirandFile() {
        if (sIsCollecting && FileTransferUtil.getContext() != null) {
            String dirPath = FileTransferUtil.getContext().getFilesDir().toString() + LOG_DIR;
            File dir = new File(dirPath);
            // mkdirs is tried at most three times; if all fail, opening the FileOutputStream later
            // throws an IOException, which startFileWrite catches.
            int tryCount = 3;
            if (!dir.isDirectory()) {
                do {
                    printToDump(TAG, WARN, "try to mkdir");
                    if (dir.mkdirs()) {
                        break;
                    }
                } while (--tryCount > 0);
            }

            String logFilePath = dirPath + FILE_NAME;
            sLogFile = new File(logFilePath);

            // Rotation keeps one older generation: an existing old file is deleted, then the
            // current file is renamed to it, with up to three rename attempts.
            if (sLogFile.length() > MAX_FILE_SIZE) {
                String oldFilePath = dirPath + OLD_FILE_NAME;
                File oldFile = new File(oldFilePath);
                if (oldFile.isFile() && !oldFile.delete()) {
                    printToDump(TAG, WARN, "failed delteting oldFile!");
                }
                tryCount = 3;
                do {
                    printToDump(TAG, WARN, "reNaming from newfile to oldfile!");
                    if (sLogFile.renameTo(oldFile)) {
                        break;
                    }
                } while (--tryCount > 0);

                // tryCount is still positive only when a rename succeeded. The recursive call then
                // rebinds sLogFile to the now-absent path, whose length is 0, so the recursion
                // goes one level deep.
                if (tryCount > 0) {
                    createDirandFile();
                }
            }
        }
    }

    /**
     * Synchronized on the class, the same lock used for page flips, so each message goes into
     * whichever page is current at that moment. When that page already holds 500 entries the bytes
     * are not stored, but sSize still grows.
     */
    private static synchronized void fillBuff(String msg) {
        try {
            byte[] tmp = msg.getBytes("UTF-8");
            if (tmp != null) {
                if (sCurrentBufferPage == PAGE_EVEN && sEvenCounter < MAX_FILE_BUFF) {
                    sMsgEvenLog[sEvenCounter++] = tmp;
                } else if (sCurrentBufferPage == PAGE_ODD && sOddCounter < MAX_FILE_BUFF) {
                    sMsgOddLog[sOddCounter++] = tmp;
                }
                sSize += tmp.length;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Below Android R, verbose messages go to logcat at verbose level; otherwise they go out as
     * info, both in logcat and in the file.
     */
    public static void v(String tag, String msg) {
        if (FileTransferUtil.isApiLevelBelowR()) {
            Log.v(tag, msg);
            printToDump(tag, VERBOSE, msg);
        } else {
            i(tag, msg);
        }
    }
    /**
     * Builds one line of the form "timestamp  pid  tid L Tag: msg " plus a newline, checks whether
     * the current page must be flushed first, then buffers the line.
     */
    private static final void info(String tag, String logType, String msg) {
        if (sIsCollecting) {
            String logTxt = logType + " " + tag + ": " + msg + " ";
            StringBuilder logTxtBuilder = new StringBuilder();
            Date now = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            logTxtBuilder.append(formatter.format(now));
            int pid = android.os.Process.myPid();
            logTxtBuilder.append("  ").append(pid);
            int id = android.os.Process.myTid();
            logTxtBuilder.append("  ").append(id).append(" ");
            logTxtBuilder.append(logTxt).append("\n");
            String contents = logTxtBuilder.toString();

            // Example: with sSize at 511900 and a 150-character line, 512050 >= 512000, so the
            // page flips before this line is stored, and the line lands on the fresh page.
            if (sSize + contents.length() >= MAX_MB_SIZE
                    || (sCurrentBufferPage == PAGE_ODD && sOddCounter >= MAX_FILE_BUFF)
                    || (sCurrentBufferPage == PAGE_EVEN && sEvenCounter >= MAX_FILE_BUFF)) {
                synchronized (SASPLog.class) {
                    // Only one flush runs at a time: if the timer or an earlier call already
                    // flipped and is writing, this call only buffers into the current page.
                    if (!sTimer) {
                        sTimer = true;
                        sSize = 0;
                        sCurrentBufferPage = !sCurrentBufferPage;
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                // Reads sCurrentBufferPage when the thread runs; sTimer stays true
                                // until the write ends, so no other flip happens in between and
                                // this is the page that was just filled.
                                startFileWrite(!sCurrentBufferPage);
                            }
                        };
                        t.start();
                    }
                }
            }

            fillBuff(contents);
        }
    }
    /**
     * Same routing as v: debug level only below Android R, info otherwise.
     */
    public static void d(String tag, String msg) {
        if (FileTransferUtil.isApiLevelBelowR()) {
            Log.d(tag, msg);
            printToDump(tag, DEBUG, msg);
        } else {
            i(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        printToDump(tag, INFO, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        printToDump(tag, WARN, msg);
    }

    /**
     * The error prefix is added here for logcat and separately by printToDump for the file line.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, ERROR_TAG + msg);
        printToDump(tag, ERROR, msg);
    }

    /**
     * Unknown level values fall through default into the DEBUG case and are written with "D".
     */
    public static void printToDump(String tag, int level, String message) {
        switch (level) {
            default:
            case DEBUG:
                info(tag, "D", message);
                break;
            case INFO:
                info(tag, "I", message);
                break;
            case WARN:
                info(tag, "W", message);
                break;
            case ERROR:
                info(tag, "E", ERROR_TAG + message);
                break;
            case VERBOSE:
                info(tag, "V", message);
                break;
        }
    }

    /**
     * Appends the first getCounter(printPage) entries of the given page to sLogFile, then resets
     * that page's counter. It acts only when sTimer is set, so it is meant to follow a flip; the
     * finally block clears sTimer and sSize whatever the outcome.
     */
    public static void startFileWrite(boolean printPage) {
        if (!sIsCollecting) {
            return;
        }
        if (sTimer) {
            byte[][] msg = null;
            int count = getCounter(printPage);
            // An empty page only releases the flag and leaves the file untouched.
            if (count <= 0) {
                sTimer = false;
                return;
            }

            ByteBuffer buffer = null;
            int i;

            FileOutputStream fos = null;
            FileChannel fc = null;
            try {
                // Creates or rotates the file when it was never set, was removed, or has passed
                // 1048576 bytes.
                if ((sLogFile == null) || !sLogFile.isFile() || sLogFile.length() > MAX_FILE_SIZE) {
                    createDirandFile();
                }
                // Opened in append mode, so each flush adds to the existing content.
                fos = sLogFile != null ? new FileOutputStream(sLogFile, true) : null;
                fc = fos != null ? fos.getChannel() : null;
                if (fc != null) {
                    for (i = 0; i < count; i++) {
                        if (printPage == true) {
                            msg = sMsgOddLog;
                            if (null != msg[i]) {
                                buffer = ByteBuffer.wrap(msg[i]);
                            }
                        } else if (printPage == false) {
                            msg = sMsgEvenLog;
                            if (null != msg[i]) {
                                buffer = ByteBuffer.wrap(msg[i]);
                            }
                        }
                        if (buffer != null) {
                            fc.write(buffer);
                        }
                    }
                    // The counter is reset only after every write succeeded; on IOException the
                    // page keeps its count, and those entries are written again on that page's
                    // next flush.
                    initializeCounter(printPage);
                    fc.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                e1.printStackTrace();
            } finally {
                sTimer = false;
                sSize = 0;
            }
        }
    }

    /**
     * Deletes any earlier dump, then copies the rotated file and then the current file into the
     * directory from SAPlatformUtils.getDirectory under FILE_NAME. It needs a context and
     * WRITE_EXTERNAL_STORAGE, and returns the result of the last copy attempted, or false when
     * neither source file exists.
     */
    public static boolean logfileDump() {
        Context context = FileTransferUtil.getContext();
        boolean err = false;
        if (context == null) {
            SALog.e(TAG, "Null Context!!");
            return false;
        }
        int permission_result = FileTransferUtil.getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission_result != PackageManager.PERMISSION_GRANTED) {
            SALog.w(TAG, "SAP doesn't have permission for WRITE_EXTERNAL_STORAGE");
            return false;
        }
        String dumpDir = SAPlatformUtils.getDirectory(FileTransferUtil.getContext());
        String logFileDir = FileTransferUtil.getContext().getFilesDir().toString() + LOG_DIR;
        String oldFilePath = logFileDir + OLD_FILE_NAME;
        String logFilePath = logFileDir + FILE_NAME;
        String dumpFilePath = dumpDir + FILE_NAME;

        File oldFile = new File(oldFilePath);
        File logFile = new File(logFilePath);
        File dumpFile = new File(dumpFilePath);
        File voiceDumpDir = new File(dumpDir);

        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure; the copies are attempted either way.
        if (!voiceDumpDir.mkdirs() && !voiceDumpDir.isDirectory()) {
            printToDump(TAG, WARN, "Invaild destination-dumpDir!! " + dumpDir);
        }

        if (dumpFile.isFile() && !dumpFile.delete()) {
            printToDump(TAG, WARN, "failed delteting dumpFile!");
        }

        if (oldFile.exists()) {
            // err holds the result of copyAtoB, so true here means the copy succeeded, despite the
            // name.
            err = MLogger.copyAtoB(oldFile, dumpFile);
            if (!err) {
                printToDump(TAG, WARN, "Couldn't failed copying oldLogFile");
            }
        }

        if (logFile.exists()) {
            err = MLogger.copyAtoB(logFile, dumpFile);
            if (!err) {
                printToDump(TAG, WARN, "Couldn't failed copying logFile");
            }
        }
        // Permissions are applied to the dump file whether or not any copy succeeded.
        SAPlatformUtils.setFilePermissions(dumpFile);
        return err;
    }
}
