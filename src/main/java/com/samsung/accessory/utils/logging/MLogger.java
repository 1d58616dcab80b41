/*
 * Buffers timestamped log lines in memory across two alternating pages of byte arrays, and appends
 * a filled page to a log file under the app's files directory on a background thread, rotating
 * that file to an "old" copy once it passes MAX_FILE_SIZE. info formats each line. When the active
 * page would overflow, it flips sCurrentBufferPage, sets sTimer and starts a thread running
 * startFileWrite on the page just filled; fillBuff then stores the line in the now-active page.
 * Collecting is switched on only if a platform context exists when the class loads. Separate
 * methods copy the log files and the SCS log directory to other storage, and trim the SCS
 * directory, with SCS_LOG_DUMPING keeping the trim off while a dump runs.
 */
package com.samsung.accessory.utils.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;

import com.samsung.accessory.connectivity.scs.core.SAScsCore;
import com.samsung.accessory.platform.SAPlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class MLogger {
    public static final String TAG = MLogger.class.getSimpleName();
    /**
     * Rotation threshold, checked before a page is appended, so the file can pass it by up to one
     * page's contents before the next rotation.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;
    private static final String LOG_DIR = "/Android/SAPLog/";
    private static final String FILE_NAME = "dumpState-SAP.log";
    private static final String OLD_FILE_NAME = "dumpState-SAP_old.log";
    /**
     * Only a path: it is set by createDirandFile and stays null until that first runs, and the
     * file itself is created by the first append.
     */
    private static File sLogfile;

    private static boolean sIsCollecting = false;

    /**
     * Running UTF-8 byte total of the active page; info compares it with MAX_FILE_BUFF and resets
     * it to 0 on each page switch.
     */
    private static int sSize = 0;
    /**
     * True from the moment info schedules a flush until startFileWrite finishes, which blocks a
     * second page switch while one page is still being written.
     */
    private static boolean sTimer = false;

    /**
     * Each page holds up to MAX_FILE_BUFF message arrays, filled from index 0, with the matching
     * counter giving how many are in use.
     */
    private static byte[][] sMsgOddLog = null;
    private static byte[][] sMsgEvenLog = null;

    private static int sOddCounter = 0;
    private static int sEvenCounter = 0;

    /**
     * Serves both as the entry-count limit of each page and as the byte limit that sSize is
     * checked against in info.
     */
    private static final int MAX_FILE_BUFF = 512000;
    private static final boolean PAGE_ODD = true;
    private static final boolean PAGE_EVEN = false;
    /**
     * Page that fillBuff currently writes into; the other page is the one a pending flush reads.
     */
    private static boolean sCurrentBufferPage = PAGE_EVEN;

    private static final String DATE_FORMAT = "MM-dd HH:mm:ss.SSS";

    private static final long SCS_LOG_MAX_FILE_SIZE = 1024L*1024L;
    private static final String SCS_LOG_DESTINATION_DIR = "/log/scs/";
    private static final String SCS_LOG_CURRENTFILE_EXAMPLE = "scs_masi_20140423";
    static private boolean SCS_LOG_DUMPING = false;

    static {
        // Runs once when the class is first loaded, so sIsCollecting and the buffers are fixed
        // before any info call.
        init();
    }

    private static void init() {
        initDEBUGGABLE();

        if (sIsCollecting) {
            SALog.sysLogging();
            initializeBuff();
            // From Android N, getFilesDir lives in credential-encrypted storage, which is
            // unavailable until the user unlocks. The buffers are still allocated, and
            // startFileWrite creates the file later because sLogfile is still null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                SAPlatformUtils.getContext() != null) {
                UserManager userManager = (UserManager) SAPlatformUtils.getContext().getSystemService(UserManager.class);
                if (!userManager.isUserUnlocked()) {
                    SALog.w(TAG, "init() - Skip file logging");
                    return;
                }
            }
            createDirandFile();
        }
    }

    static boolean isCollecting() {
        return sIsCollecting;
    }

    static void setSize(int size) {
        sSize = size;
    }

    static boolean getTimer() {
        return sTimer;
    }

    static void setTimer(boolean timer) {
        sTimer = timer;
    }

    static boolean getCurrentBufferPage() {
        return sCurrentBufferPage;
    }

    static void setCurrentBufferPage(boolean page) {
        sCurrentBufferPage = page;
    }

    /**
     * Only the outer arrays of null references are allocated here; each message array is added by
     * fillBuff.
     */
    private static void initializeBuff() {
        sMsgOddLog = new byte[MAX_FILE_BUFF][];
        sMsgEvenLog = new byte[MAX_FILE_BUFF][];
    }

    /**
     * Resolves the log directory and points sLogfile at the current log path. If that file is over
     * MAX_FILE_SIZE, it deletes the old copy and renames the current file to it, or, if renaming
     * keeps failing, deletes or empties the current file instead.
     */
    private static void createDirandFile() {
        if (sIsCollecting) {
            String dir = SAPlatformUtils.getContext().getFilesDir().toString() + LOG_DIR;

            int retry = 3;
            File file = new File(dir);
            if (!file.isDirectory()) {
                do {
                    SALog.w(TAG, "try to mkdir");
                } while (!file.mkdirs() && --retry > 0);
            }

            String prevFile = dir + FILE_NAME;
            sLogfile = new File(prevFile);

            if (sLogfile.length() > MAX_FILE_SIZE) {

                String nextFile = dir + OLD_FILE_NAME;
                File newLogFile = new File(nextFile);
                if (newLogFile.isFile()) {
                    if (!newLogFile.delete()) {
                        SALog.w(TAG, "failed delteting oldFile!");
                    }
                }

                retry = 3;
                boolean renamed;
                do {
                    SALog.w(TAG, "reNaming from newfile to oldfile!");
                    renamed = sLogfile.renameTo(newLogFile);
                } while (!renamed && --retry > 0);
                if (renamed) {
                    // After the rename nothing exists at the current path, so its length is 0 and
                    // this recursive call does not rotate again.
                    createDirandFile();
                } else {
                    SALog.i(TAG, "renaming file failed, deleting sLogfile");
                    if (!sLogfile.delete()) {
                        SALog.i(TAG, "deleting sLogfile failed, clearing sLogfile");
                        try {
                            // Opening with append set to false truncates the file to zero length
                            // when it could not be deleted.
                            new FileOutputStream(sLogfile, false).close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static void initializeCounter(boolean page) {
        if (page == PAGE_EVEN) {
            sEvenCounter = 0;
        } else if (page == PAGE_ODD) {
            sOddCounter = 0;
        }
    }

    /**
     * Number of stored entries in the given page, which is how far startFileWrite reads.
     */
    private static int getCounter(boolean page) {
        if (page == PAGE_ODD) {
            return sOddCounter;
        } else if (page == PAGE_EVEN) {
            return sEvenCounter;
        }
        return 0;
    }

    /**
     * Appends every stored entry of the given page to the log file in index order, then empties
     * that page. It does nothing unless info has set sTimer, and it clears sTimer on each exit
     * once collecting is on.
     */
    public static void startFileWrite(boolean page) {
        if (!sIsCollecting) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                SAPlatformUtils.getContext() != null) {
            UserManager userManager = (UserManager) SAPlatformUtils.getContext().getSystemService(UserManager.class);
            // Same locked-storage case as in init; sTimer is cleared so info can schedule another
            // flush after the user unlocks.
            if (!userManager.isUserUnlocked()) {
                SALog.w(TAG, "Skip file logging");
                sTimer = false;
                return;
            }
        }
        if (!sTimer) {
            return;
        }

        int counter = getCounter(page);
        // An empty page has nothing to write, so only the flag is released.
        if (counter <= 0) {
            sTimer = false;
            return;
        }

        // Covers a file that was never created because init skipped it, or one removed since.
        if (sLogfile == null || !sLogfile.isFile()) {
            createDirandFile();
        }

        // Rotates before appending so the new page lands in a fresh file; unlike createDirandFile,
        // there is no delete fallback if all three renames fail.
        if (sLogfile != null && sLogfile.length() > MAX_FILE_SIZE) {
            String dir = SAPlatformUtils.getContext().getFilesDir().toString() + LOG_DIR;
            String nextFile = dir + OLD_FILE_NAME;
            File newLogFile = new File(nextFile);
            if (newLogFile.isFile() && !newLogFile.delete()) {
                SALog.w(TAG, "failed delteting old-SAP-File!");
            }

            int renameRetry = 3;
            do {
                SALog.w(TAG, "reNaming from newfile to oldfile!");
            } while (!sLogfile.renameTo(newLogFile) && --renameRetry > 0);
            createDirandFile();
        }

        FileOutputStream fos = null;
        FileChannel logDst = null;

        try {
            if (sLogfile != null && !sLogfile.isFile()) {
                createDirandFile();
            }
            if (sLogfile != null) {
                // Append mode creates the file when it is absent and keeps earlier pages when it
                // exists.
                fos = new FileOutputStream(sLogfile, true);
            }
            if (fos != null) {
                logDst = fos.getChannel();
            }
            if (logDst != null) {
                ByteBuffer msgLog = null;
                for (int i = 0; i < counter; i++) {
                    if (page == PAGE_ODD && sMsgOddLog[i] != null) {
                        msgLog = ByteBuffer.wrap(sMsgOddLog[i]);
                    } else if (page == PAGE_EVEN && sMsgEvenLog[i] != null) {
                        msgLog = ByteBuffer.wrap(sMsgEvenLog[i]);
                    }
                    if (msgLog != null) {
                        logDst.write(msgLog);
                    }
                }
                // The page count is reset only after all writes succeed; on an IOException the
                // page keeps its count.
                initializeCounter(page);
                logDst.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            if (logDst != null) {
                try {
                    logDst.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        } finally {
            // Runs on every path through the try, so a failed write still lets info switch pages
            // again.
            sTimer = false;
        }
    }

    /**
     * Takes the same MLogger.class lock as the page-switch block in info, so a line never lands in
     * a page while it is being flipped. When the active page already holds MAX_FILE_BUFF entries
     * the line is not stored, though its length still adds to sSize.
     */
    private synchronized static void fillBuff(String message) {
        try {
            byte[] buff = message.getBytes("UTF-8");
            if (buff != null) {
                if (!sCurrentBufferPage
                        && sEvenCounter < MAX_FILE_BUFF) {
                    sMsgEvenLog[sEvenCounter++] = buff;
                } else if (sCurrentBufferPage
                        && sOddCounter < MAX_FILE_BUFF) {
                    sMsgOddLog[sOddCounter++] = buff;
                }
                sSize += buff.length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a line of the form time, two spaces, thread id, condition, tag, colon, message and
     * newline, and queues it only while collecting.
     */
    public static final void info(String condition,
                                  String tag, String message) {
        if (sIsCollecting) {
            String logMsg = condition + " " + tag + ": " + message + " ";
            SimpleDateFormat sdfNow = new SimpleDateFormat(DATE_FORMAT,
                    Locale.US);
            String time = sdfNow.format(new Date(System.currentTimeMillis()));
            String appMessage = time + "  " + android.os.Process.myTid() + " "
                    + logMsg + "\n";

            // Current page is full: switch pages and flush the full one in the background
            synchronized (MLogger.class) {
                // appMessage.length() counts chars while sSize counts UTF-8 bytes. For example,
                // with sSize at 511990 and a 20-char line, 511990 + 20 = 512010 >= 512000, so the
                // page switches before the line is stored.
                if (sSize + appMessage.length() >= MAX_FILE_BUFF
                        || (!sCurrentBufferPage && sEvenCounter >= MAX_FILE_BUFF)
                        || (sCurrentBufferPage && sOddCounter >= MAX_FILE_BUFF)) {
                    // If a flush is still pending, no switch happens, and the line goes into the
                    // current page if it has room.
                    if (!sTimer) {
                        sTimer = true;
                        sSize = 0;
                        sCurrentBufferPage = !sCurrentBufferPage;
                        new Thread() {
                            @Override
                            public void run() {
                                // Reads the flag when the thread runs, after the flip, so
                                // !sCurrentBufferPage is the page just filled; sTimer prevents
                                // another flip before this write finishes.
                                startFileWrite(!sCurrentBufferPage);
                            }
                        }.start();
                    }
                }
            }

            // Runs outside the synchronized block but takes the same lock through fillBuff.
            fillBuff(appMessage);
        }
    }

    public static boolean logfileDump() {
        // The dump is only attempted when the caller or this app holds WRITE_EXTERNAL_STORAGE.
        int permissionCheck = SAPlatformUtils.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            SALog.w(TAG, "SAP doesn't have permission for WRITE_EXTERNAL_STORAGE");
            return false;
        }

        boolean ret = logfileDumpSAccessoryService();
        return ret;
    }

    /**
     * Concatenates the old log and then the current log into one destination file. The return
     * value reflects only the last copy attempted, and is false when neither source exists.
     */
    public static boolean logfileDumpSAccessoryService() {
        String logSrc = SAPlatformUtils.getContext().getFilesDir().toString() + LOG_DIR;
        final String sLogDstDir = SAPlatformUtils.getDirectory(SAPlatformUtils.getContext());
        final String dumpLogSrcPath_old = logSrc + OLD_FILE_NAME;
        final String dumpLogSrcPath_new = logSrc + FILE_NAME;
        final String dumpLogDstPath = sLogDstDir + FILE_NAME;

        final File sLogSrcFile_old = new File(dumpLogSrcPath_old);
        final File sLogSrcFile_new = new File(dumpLogSrcPath_new);
        final File sLogDstFile = new File(dumpLogDstPath);
        final File sLogDirFile = new File(sLogDstDir);

        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure; either way the copy still runs.
        if (!sLogDirFile.mkdirs() && !sLogDirFile.isDirectory()) {
            SALog.w(TAG, "Invaild destination-dumpDir!! " + sLogDstDir);
        }

        // copyAtoB appends, so a previous dump must be removed or the new one would be stacked
        // after it.
        if (sLogDstFile.isFile()) {
            if (!sLogDstFile.delete()) {
                SALog.w(TAG, "failed delteting dumpFile!");
            }
        }

        boolean result = false;
        if (sLogSrcFile_old.exists()) {
            result = copyAtoB(sLogSrcFile_old, sLogDstFile);
            if (!result) {
                SALog.w(TAG, "Coudn't failed copying oldLogFile");
            }
        }
        if (sLogSrcFile_new.exists()) {
            result = copyAtoB(sLogSrcFile_new, sLogDstFile);
            if (!result) {
                SALog.w(TAG, "Coudn't failed copying logFile");
            }
        }
        SAPlatformUtils.setFilePermissions(sLogDstFile);
        return result;
    }

    /**
     * Copies each entry of the SCS log directory into SCS_LOG_DESTINATION_DIR on external storage,
     * replacing files of the same name. The result is that of the last file copied, and false if
     * none were.
     */
    public static boolean logScsfileDump() {
        // While this flag is true, checkScsLogMaxFileSizeAndDelete returns at once, so files are
        // not deleted mid-copy.
        SCS_LOG_DUMPING = true;

        final String scsLogDir = SAScsCore.getScsLogDir();
        if (scsLogDir == null || scsLogDir.isEmpty()) {
            SALog.w(TAG, "logScsfileDump(): sourceDir not set!! " + scsLogDir);
            // Cleared on this early return too, or trimming would stay blocked.
            SCS_LOG_DUMPING = false;
            return false;
        }

        final File sourceDir = new File(scsLogDir);
        final String dstDir = Environment.getExternalStorageDirectory().toString() + SCS_LOG_DESTINATION_DIR;

        boolean result = false;
        if (!sourceDir.isDirectory()) {
            SALog.w(TAG, "sourceDir is null!! " + scsLogDir);
        } else {
            final File dumpDirFile = new File(dstDir);
            if (!dumpDirFile.mkdirs() && !dumpDirFile.isDirectory()) {
                SALog.w(TAG, "Invaild destination-dumpDir!! " + dstDir);
            } else {
                final File[] listOfileSrc = sourceDir.listFiles();
                if (listOfileSrc != null) {
                    for (final File fileSrc : listOfileSrc) {
                        if (fileSrc != null && fileSrc.exists()) {
                            final String fileName = fileSrc.getName();
                            final String fileDumpPath = dstDir + fileName;
                            final File dumpScsFile = new File(fileDumpPath);
                            if (dumpScsFile.isFile() && !dumpScsFile.delete()) {
                                SALog.w(TAG, "failed delteting old-scs-File!");
                            }
                            result = copyAtoB(fileSrc, dumpScsFile);
                        } else {
                            SALog.w(TAG, "sourceFile is invalid");
                        }
                    }
                } else {
                    SALog.w(TAG, "sourceDir contain nothing!!");
                }
            }
        }
        SCS_LOG_DUMPING = false;
        return result;
    }

    /**
     * Sums the sizes of all SCS log files. At or above SCS_LOG_MAX_FILE_SIZE, it deletes files in
     * sorted path order, skipping any whose name length equals that of
     * SCS_LOG_CURRENTFILE_EXAMPLE, until the total falls below the limit. It returns false only
     * when skipped or when the directory is unusable, and true even if the limit is not reached.
     */
    public static boolean checkScsLogMaxFileSizeAndDelete() {
        if (SCS_LOG_DUMPING) {
            return false;
        }

        final String scsLogDir = SAScsCore.getScsLogDir();
        if (scsLogDir == null || scsLogDir.isEmpty()) {
            SALog.w(TAG, "sourceDir not set!! " + scsLogDir);
            return false;
        }

        final File sourceDir = new File(scsLogDir);
        if (!sourceDir.isDirectory()) {
            SALog.w(TAG, "sourceDir isn't directory!! " + scsLogDir);
            return false;
        }

        final File[] listOfFiles = sourceDir.listFiles();
        if (listOfFiles == null) {
            SALog.w(TAG, "sourceDir isn't directory!! " + scsLogDir);
            return false;
        }

        // File sorts by pathname, so deletion follows name order within the directory.
        Arrays.sort(listOfFiles);
        long totalFileSize = 0;
        for (File file : listOfFiles) {
            totalFileSize += file.length();
        }

        SALog.i(TAG, "SCS log : length " + listOfFiles.length + ", size " + totalFileSize);
        if (totalFileSize < SCS_LOG_MAX_FILE_SIZE) {
            return true;
        }

        for (File file : listOfFiles) {
            if (file.getName().length() != SCS_LOG_CURRENTFILE_EXAMPLE.length()) {
                String msg = "delete old SCS_logFile(" + file.getName() + ") : ";
                // Example: files of 600, 300 and 200 KiB total 1100 KiB, which is at least 1024
                // KiB; subtracting the first eligible 600 KiB gives 500 KiB, so the loop stops
                // after one deletion.
                totalFileSize -= file.length();
                boolean result = file.delete();
                SALog.w(TAG, msg + result);
                if (totalFileSize < SCS_LOG_MAX_FILE_SIZE) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Appends the whole source file to the end of the destination, creating the destination if
     * needed. It returns false when either file cannot be opened or the transfer throws; close
     * failures are only logged.
     */
    public static boolean copyAtoB(File logSrcFile, File logDstFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        boolean result = true;

        try {
            fis = new FileInputStream(logSrcFile);
            fos = new FileOutputStream(logDstFile, true);

            FileChannel logSrc = fis.getChannel();
            FileChannel logDst = fos.getChannel();

            try {
                // Writing at logDst.size() places the copied bytes after any existing destination
                // content.
                logDst.transferFrom(logSrc, logDst.size(), logSrc.size());
            } catch (IOException e) {
                result = false;
                SALog.w(TAG, "IOException at transferFrom()");
            } finally {
                try {
                    logSrc.close();
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at logSrc.close()");
                }
                try {
                    logDst.close();
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at logDst.close()");
                }
                try {
                    fis.close();
                    // Nulling fis keeps the outer finally from closing it a second time.
                    fis = null;
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at fis.close()");
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at fos.close()");
                }
            }
        } catch (FileNotFoundException e) {
            result = false;
            SALog.w(TAG, "FileNotFoundException at copyAtoB()");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at fis.close()-");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    SALog.w(TAG, "IOException at fos.close()-");
                }
            }
        }
        return result;
    }

    /**
     * Collecting depends only on whether SAPlatformUtils has a context at the time of the call.
     */
    public static final void initDEBUGGABLE() {
        if (SAPlatformUtils.getContext() != null) {
            sIsCollecting = true;
        } else {
            sIsCollecting = false;
        }
    }
}
