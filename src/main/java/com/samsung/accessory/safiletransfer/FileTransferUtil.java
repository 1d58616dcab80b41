/*
 * Holds the protocol message names, error and state codes, and per-transport tuning (timeouts,
 * packet and chunk sizes, send delays), which callers look up by transport code 1, 2 or 16, with
 * defaults for any other code. It also keeps process-wide static state: a main-looper handler for
 * the five-minute stall timer, a context that setContext must supply before the consumer and
 * provider wake-lock methods or isUserUnlocked can use it, three partial wake locks, and a lazily
 * created single-thread executor. Control responses and cancel requests are matched to the active
 * SetupRequest by file name, and getErrorMessage turns a response's reason code into text.
 */
package com.samsung.accessory.safiletransfer;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.UserManager;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.safiletransfer.datamodel.CancelRequest;
import com.samsung.accessory.safiletransfer.datamodel.CtrlResponse;
import com.samsung.accessory.safiletransfer.datamodel.SetupRequest;
import com.samsung.accessory.utils.logging.SASPLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared helpers for the file transfer consumer and provider.
 */
public class FileTransferUtil {

    public static final boolean LOGGING = true;
    public static final int LOG_LEVEL = 4;
    public static final boolean LOG_FILE_WRITE = true;

    public static final String FT_TRANSPORT_BT = "BT";
    public static final String FT_TRANSPORT_WIFI = "WIFI";
    public static final String FT_TRANSPORT_MOBILE = "MOBILE";

    /**
     * Bound to the main looper, so timeout callbacks run on the main thread no matter which thread
     * called startTimer.
     */
    private static Handler mTimeOutHandler = new Handler(Looper.getMainLooper());
    /**
     * Setup and control timeouts in ms, picked by transport code in getSetupTimeout and
     * getCtrlTimeout.
     */
    private static final int FT_DEFAULT_SETUP_TIMEOUT = 10000;
    private static final int FT_DEFAULT_CTRL_TIMEOUT = 10000;

    private static final int FT_MOBILE_SETUP_TIMEOUT = 30000;
    private static final int FT_MOBILE_CTRL_TIMEOUT = 30000;

    private static final int FT_BT_SETUP_TIMEOUT = 10000;
    private static final int FT_BT_CTRL_TIMEOUT = 10000;

    private static final int FT_WIFI_SETUP_TIMEOUT = 30000;
    private static final int FT_WIFI_CTRL_TIMEOUT = 30000;

    public static final String COLLECING_LOG = "RELEASE";

    public static final String FT_PROFILE_VERSION_01 = "0.1";
    public static final String FT_PROFILE_VERSION_1 = "1.0";

    /**
     * Keep-alive timeouts returned by getSPAliveTimeout; the WIFI value is 1000000 ms.
     */
    private static final int FT_MOBILE_SPALIVE_TIMEOUT = 50000;
    private static final int FT_BT_SPALIVE_TIMEOUT = 30000;
    private static final int FT_WIFI_SPALIVE_TIMEOUT = 1000000;
    private static final int FT_DEFAULT_SPALIVE_TIMEOUT = 17000;

    /**
     * Message names carried as a CtrlResponse msgId; getErrorMessage compares them
     * case-insensitively.
     */
    public static final String FT_SETUP_REQ = "filetransfer-setup-req";
    public static final String FT_SETUP_RSP = "filetransfer-setup-rsp";
    public static final String FT_CHUNK_SEND = "filetransfer-chunk_send";
    public static final String FT_PROGRESS_SEND = "filetransfer-receive-progress";
    public static final String FT_SEND_ERROR = "filetransfer-send-error";
    public static final String FT_COMPLETE_REQ = "filetransfer-complete-req";
    public static final String FT_COMPLETE_RSP = "filetransfer-complete-rsp";
    public static final String FT_CANCEL_REQ = "filetransfer-cancel-req";
    public static final String FT_CANCEL_RSP = "filetransfer-cancel-rsp";
    public static final String FT_APPALIVE_REQ = "filetransfer-appalive-req";
    public static final String FT_APPALIVE_RSP = "filetransfer-appalive-rsp";

    public static final int MSG_ID_LENGTH = 1;

    /**
     * Reason codes for getReasonDescription, which only describes 0x01 through 0x0B.
     */
    public static final int ERROR_NONE = 0x00;
    public static final int ERROR_CHANNEL_IO = 0x01;
    public static final int ERROR_FILE_IO = 0x02;
    public static final int ERROR_CMD_DROPPED = 0x03;
    public static final int ERROR_ACTION_TIMEOUT = 0x04;
    public static final int ERROR_SERVICE_CONN_FAILED = 0x05;
    public static final int ERROR_FILE_NOT_FOUND = 0x06;
    public static final int ERROR_PROVIDER_BUSY = 0x07;
    public static final int ERROR_PEER_AGENT_BUSY = 0x08;
    public static final int ERROR_USER_CANCELLED = 0x09;
    public static final int ERROR_FT_SERVICE_BUSY = 0x0A;
    public static final int ERROR_FT_SPACE_NOT_AVAILABLE = 0x0B;
    public static final int ERROR_FT_FRAMEWORK_OLD = 0x0C;
    public static final int ERROR_TRANSACTION_NOT_FOUND = 0x0D;
    public static final int ERROR_FT_USER_LOCKED = 0x0E;

    public static final int FT_DORMANT_STATE = 1;
    public static final int FT_SETUP_RECIEVED = 2;
    public static final int FT_SETUP_REQUESTED = 3;
    public static final int FT_SETUP_ACCEPTED = 4;
    public static final int FT_SETUP_REJECTED = 5;
    public static final int FT_TRANSFER_COMPLETE_RECEIVED = 6;
    public static final int FT_TRANSFER_COMPLETE_SENT = 7;
    public static final int FT_TRANSFER_COMPLETE_SENTCFMRCVD = 8;
    public static final int FT_TRANSFER_COMPLETE_RESPONDED = 9;
    public static final int FT_TRANSFER_CANCEL_SENTCFMRCVD = 10;
    public static final int FT_TRANSFER_CANCEL_RESPONDED = 11;
    public static final int FT_TRANSFER_CANCEL_SENT = 12;
    public static final int FT_TRANSFER_CANCEL_RECIEVED = 13;

    public static final int LOCKER_DORMANT_STATE = 1;
    public static final int LOCKER_SETUP_REQUESTED = 2;
    public static final int LOCKER_SETUP_ACCEPTED = 3;
    public static final int LOCKER_SETUP_REJECTED = 4;
    public static final int LOCKER_SETUP_RECEIVED = 5;
    public static final int LOCKER_TRANSFER_CANCELLED = 6;
    public static final int LOCKER_TRANSFER_PROGRESS = 7;
    public static final int LOCKER_TRANSFER_COMPLETE = 8;
    public static final int LOCKER_TRANSFER_CANCEL_ALL = 9;

    public static final int FT_CONNECTION_STATE_NOTCONNECTED = 0;
    public static final int FT_CONNECTION_STATE_INPROGRESS = 1;
    public static final int FT_CONNECTION_STATE_CONNECTED = 2;

    /**
     * Consumer side constants
     */
    public static final int MSG_FT_APP_PUSH_FILE = 401;
    public static final int MSG_FT_APP_REQ_CANCEL = 402;
    public static final int MSG_FT_APP_DISCONNECT_PEER = 403;
    public static final int MSG_FT_SASOCKET_RECEIVE = 404;
    public static final int MSG_FT_SERVICE_RESPONSE = 405;
    public static final int MSG_FT_APP_REQ_CONFIRM = 406;
    /**
     * Provider side constants
     */
    public static final int MSG_FT_SETUP_REQ = 500;
    public static final int MSG_FT_SETUP_RSP = 501;
    public static final int MSG_FT_COMPLETE_REQ = 502;
    public static final int MSG_FT_COMPLETE_RSP = 503;
    public static final int MSG_FT_APPALIVE_REQ = 504;
    public static final int MSG_FT_APPALIVE_RSP = 505;
    public static final int MSG_FT_CANCEL_REQ = 506;
    public static final int MSG_FT_CANCEL_RSP = 507;
    public static final int MSG_FT_PROGRESS_DATA = 508;
    public static final int MSG_FT_TRANSFER_COMPLETE = 509;

    /**
     * 102400, compared with the setup request's file size in isFTServiceForegroundRequired.
     */
    private static final long MIN_FILE_SIZE_FILTER = 100*1024;

    /**
     * 300000 ms delay after which a timer posted by startTimer fires.
     */
    private static final long MAX_WAIT_FOR_FILE_TRANSFER = (5 * 60 * 1000); //5 mins

    /**
     * 5000 ms limit on each service wake-lock acquire.
     */
    private static final long MAX_FOREGROUND_WAIT = (5 * 1000); //5 sec

    static final int FT_SCALIVE_TIMEOUT = 7000;

    /**
     * Process-wide state shared by all callers: the context from setContext, one wake lock per
     * role, and the lazily built executor.
     */
    private static volatile Context sFTContext;
    private static PowerManager.WakeLock sConsumerWakelock;
    private static PowerManager.WakeLock sProviderWakelock;
    private static PowerManager.WakeLock sFtServiceWakelock;
    private static ExecutorService sExecutor = null;

    /**
     * Invoked for starting the timer in order to report timeout if the file
     * transfer gets stuck.
     *
     * @param timeout
     */
    public static void startTimer(final FTConsumerImpl.ITimeoutHandler timeout) {
        // Each call posts its own delayed runnable on the shared handler, so two calls without
        // stopTimer leave two pending expiries; the log divides the 300000 ms delay by 60000 to
        // print 5.
        SASPLog.d(TAG, "Starting timer for Max " + (MAX_WAIT_FOR_FILE_TRANSFER / (60 * 1000)) + " minutes");
        if (mTimeOutHandler != null) {
            mTimeOutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeout != null) {
                        timeout.onTimerExpired();
                    }
                }
            }, MAX_WAIT_FOR_FILE_TRANSFER);
        }
    }

    /**
     * Cancels the pending timeout.
     *
     */
    public static void stopTimer() {
        SASPLog.d(TAG, "Stopping timer ");
        if (mTimeOutHandler != null) {
            // Passing null removes every pending callback and message on this handler, so all
            // timers posted by startTimer are cancelled at once, not just the latest one.
            mTimeOutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Splits on the last dot whose tail holds no slash, backslash or further dot, then lower-cases
     * that tail: "a/b.tar.GZ" yields "gz", while "archive", "file." and "dir.x/file" yield ""
     * because no such dot exists.
     */
    private static String getExtension(String fileName) {
        String[] extns = fileName.split("\\.(?=[^\\\\/.]+$)");
        if (extns.length > 1) {
            return extns[extns.length - 1].toLowerCase(Locale.ENGLISH);
        } else {
            return "";
        }
    }

    /**
     * This method will return true if compression should be done for a given file, else it will
     * return false if it is already compressed file extension
     */
    public static final boolean checkScopeOfCompression(String fileName) {
        // An empty extension is never in the enum, so names without one count as compressible:
        // "notes.txt" and "README" return true, and "photo.JPG" returns false after lower-casing.
        return !COMPRESSED_FILE_EXTENSIONS.contains(getExtension(fileName));
    }

    /**
     * This method will validate the cancel request if that maps to one of the current requests.
     *
     * @param cancelRequest
     * @param setupRequest
     * @return
     */
    public static final boolean validateCancelRequest(CancelRequest cancelRequest, SetupRequest setupRequest) {
        // A null setupRequest means no transfer is active, so the cancel is rejected; otherwise
        // the match is by exact, case-sensitive file name only. cancelRequest must be non-null
        // because both paths dereference it.
        if (setupRequest == null) {
            SASPLog.w(TAG, "Cancel request was received after request was dropped." + "Cancel Request:" + cancelRequest.toString());
            return false;
        }
        if (cancelRequest.getFileName().equals(setupRequest.getFileName())) {
            return true;
        }
        return false;
    }

    /**
     * This method will validate the response request if that maps to one of the current requests.
     *
     * @param ctrl
     * @param setupRequest
     * @return
     */
    public static final boolean validateCtrlResponse(CtrlResponse ctrl, SetupRequest setupRequest) {
        // Same matching rule as validateCancelRequest: a null setupRequest rejects, otherwise the
        // response's file name must equal the request's exactly.
        if (setupRequest == null) {
            SASPLog.w(TAG, "Response was received after request was dropped." + "Response:" + ctrl.toString());
            return false;
        }
        if (ctrl.getFileName().equals(setupRequest.getFileName())) {
            return true;
        }
        return false;
    }

    /**
     * Method for sending message
     *
     * @param handler
     * @param msgId
     * @param data
     */
    public static final void sendMessage(Handler handler, int msgId, Bundle data) {
        // obtainMessage returns a pooled Message already targeted at handler, so the Bundle
        // travels with msgId to that handler's handleMessage on its looper thread.
        Message msg = handler.obtainMessage(msgId);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Utility method to create a file name.
     *
     * @param fileName
     * @param userPath
     * @param emptyFilePrefix
     * @return
     */
    static final String getNewFileName(String fileName, String userPath, String emptyFilePrefix) {
        // Both paths return a name ending in "_temp"; only the user-path branch creates the file
        // on disk, while the fallback only builds a name.
        String newFileName = null;

        // try to create user specified file,
        if (userPath != null && userPath.length() > 0) {
            // An existing userPath_temp file is reused as is. The user path wins only if that file
            // exists or is created and is writable; an IOException or an unwritable file falls
            // through to the generated name.
            boolean fileCreated = false;
            newFileName = userPath + "_temp";
            File userSpecifiedFile = new File(newFileName);
            if (userSpecifiedFile.exists()) {
                fileCreated = true;
            } else {
                try {
                    fileCreated = userSpecifiedFile.createNewFile();
                } catch (IOException e) {
                    fileCreated = false;
                    SASPLog.e(TAG, "Unable to create user specified file:" + newFileName);
                }
            }
            if (fileCreated && userSpecifiedFile.canWrite()) {
                return userSpecifiedFile.getAbsolutePath();
            } else {
                SASPLog.d(TAG, "File not created");
            }
        }

        // if unable to create user specified file then create default file
        SASPLog.d(TAG, "Creating auto generated file");

        File extPath = Environment.getExternalStorageDirectory();
        // The millisecond timestamp keeps generated names distinct across calls made in different
        // milliseconds.
        newFileName = emptyFilePrefix + "_" + System.currentTimeMillis();

        String fileExtension = null;
        int index;

        // Keep the original file extension, if any
        if ((index = fileName.lastIndexOf('.')) == -1 || fileName.indexOf('/', index) != -1
                || fileName.indexOf('\\', index) != -1) {
            SASPLog.w(TAG, "No extension:" + fileName);
            newFileName = extPath.getAbsolutePath() + File.separator + newFileName;
        } else {
            // The extension is everything after the last '.' in the last path component of
            // fileName, kept in its original case, unlike getExtension.
            fileExtension = fileName.substring(index + 1);
            newFileName = extPath.getAbsolutePath() + File.separator + newFileName + '.' + fileExtension;
        }
        newFileName += "_temp";
        SASPLog.d(TAG, "Generated File Name:" + newFileName);
        return newFileName;
    }

    /**
     * The msgId picks the prefix, case-insensitively, and the reason code picks the suffix. Reason
     * 0x07 on a setup response gives "Setup Failed Provider is busy", and a reason with no
     * description leaves only the prefix and its trailing space.
     */
    public static String getErrorMessage(CtrlResponse ctrl) {
        if (ctrl.getMsgId().equalsIgnoreCase(FT_SETUP_RSP)) {
            return "Setup Failed " + getReasonDescription(ctrl.getReason());
        } else if (ctrl.getMsgId().equalsIgnoreCase(FT_CANCEL_RSP)) {
            return "Transfer Canceled " + getReasonDescription(ctrl.getReason());
        } else {
            SASPLog.w(TAG, "Error message not resolved for" + ctrl.getMsgId());
            return "Transfer Failed " + getReasonDescription(ctrl.getReason());
        }
    }

    /**
     * Transport codes follow the case labels: 2 BT, 1 WIFI, 16 MOBILE. Any other code gets the
     * 10000 ms default and logs a null transport name. Example: 16 returns 30000.
     */
    public static final int getCtrlTimeout(int transport) {
        int returnTime = FT_DEFAULT_CTRL_TIMEOUT;
        String transportStr = null;
        switch (transport) {
            case 2: // BT
                returnTime = FT_BT_CTRL_TIMEOUT;
                transportStr = FT_TRANSPORT_BT;
                break;
            case 1: // WIFI
                returnTime = FT_WIFI_CTRL_TIMEOUT;
                transportStr = FT_TRANSPORT_WIFI;
                break;
            case 16: // MOBILE
                returnTime = FT_MOBILE_CTRL_TIMEOUT;
                transportStr = FT_TRANSPORT_MOBILE;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default ctrl timeout");
                returnTime = FT_DEFAULT_CTRL_TIMEOUT;
                break;
        }
        SASPLog.d(TAG, "getCtrlTimeout transport: " + transportStr + " " + returnTime + "ms");
        return returnTime;
    }

    /**
     * Same mapping as getCtrlTimeout but uses the setup constants; BT and the default are both
     * 10000 ms, and WIFI and MOBILE are 30000 ms.
     */
    public static final int getSetupTimeout(int transport) {
        int returnTime = FT_DEFAULT_SETUP_TIMEOUT;
        String transportStr = null;
        switch (transport) {
            case 2: // BT
                returnTime = FT_BT_SETUP_TIMEOUT;
                transportStr = FT_TRANSPORT_BT;
                break;
            case 1: // WIFI
                returnTime = FT_WIFI_SETUP_TIMEOUT;
                transportStr = FT_TRANSPORT_WIFI;
                break;
            case 16: // MOBILE
                returnTime = FT_MOBILE_SETUP_TIMEOUT;
                transportStr = FT_TRANSPORT_MOBILE;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default setup timeout");
                returnTime = FT_DEFAULT_SETUP_TIMEOUT;
                break;
        }
        SASPLog.d(TAG, "getSetupTimeout transport: " + transportStr + " " + returnTime + "ms");
        return returnTime;
    }

    /**
     * Unlike the two timeouts above, the log prints the numeric code. WIFI yields 1000000 ms,
     * MOBILE 50000, BT 30000 and any other code 17000.
     */
    public static final int getSPAliveTimeout(int transport) {
        int returnTime = FT_DEFAULT_SPALIVE_TIMEOUT;
        switch (transport) {
            case 2: // BT
                returnTime = FT_BT_SPALIVE_TIMEOUT;
                break;
            case 1: // WIFI
                returnTime = FT_WIFI_SPALIVE_TIMEOUT;
                break;
            case 16: // MOBILE
                returnTime = FT_MOBILE_SPALIVE_TIMEOUT;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default SPALIVE timeout");
                returnTime = FT_DEFAULT_SPALIVE_TIMEOUT;
                break;
        }
        SASPLog.d(TAG, "getSPAliveTimeout transport: " + transport + " val " + returnTime);
        return returnTime;
    }

    /**
     * Returns the full packet size per transport: 32768 for every code except WIFI's 61609.
     * getChunkLengthForSender derives the payload size from these sizes by subtracting
     * MSG_ID_LENGTH.
     */
    public static int getPacketLengthForSender(int transport) {
        int packetlength = DEFAULT_PACKET_LENGTH;
        switch (transport) {
            case 2: // BT
                packetlength = BT_PACKET_LENGTH;
                break;
            case 1: // WIFI
                packetlength = WIFI_PACKET_LENGTH;
                break;
            case 16: // MOBILE
                packetlength = MOBILE_PACKET_LENGTH;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default packet length");
                packetlength = DEFAULT_PACKET_LENGTH;
                break;
        }
        return packetlength;
    }

    /**
     * The chunk is the packet minus MSG_ID_LENGTH. WIFI gives 61609 - 1 = 61608; every other code
     * gets DEFAULT_CHUNK_LEN, 32768 - 1 = 32767, which matches BT and MOBILE because their packet
     * length equals the default.
     */
    public static int getChunkLengthForSender(int transport) {
        String transportStr = null;
        int chunkLen = DEFAULT_CHUNK_LEN;
        switch (transport) {
            case 1: // WIFI
                transportStr = FT_TRANSPORT_WIFI;
                chunkLen = WIFI_PACKET_LENGTH - MSG_ID_LENGTH;
                break;
            case 2: // BT
                transportStr = FT_TRANSPORT_BT;
                chunkLen = DEFAULT_CHUNK_LEN;
                break;
            case 16: // MOBILE
                transportStr = FT_TRANSPORT_MOBILE;
                chunkLen = DEFAULT_CHUNK_LEN;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default packet length");
                chunkLen = DEFAULT_CHUNK_LEN;
                break;
        }
        SASPLog.d(TAG, "getChunk " + transportStr + " val " + chunkLen);
        return chunkLen;
    }

    /**
     * Per-packet interval in ms, as the BT constant notes: 20 for WIFI, and 180 for BT, MOBILE and
     * unknown codes.
     */
    public static int getPacketSendDelay(int transport) {
        int delay = DEFAULT_SEND_DELAY;
        switch (transport) {
            case 2: // BT
                delay = BT_SEND_DELAY;
                break;
            case 1: // WIFI
                delay = WIFI_SEND_DELAY;
                break;
            case 16: // MOBILE
                delay = MOBILE_SEND_DELAY;
                break;
            default:
                SASPLog.w(TAG, "unsupported transport time, return default send delay(interval)");
                delay = DEFAULT_SEND_DELAY;
                break;
        }
        return delay;
    }

    /*
      Context is supposed to be used only inside the services context.
     */
    public static void setContext(Context context) {
        // The field is volatile, so a context set on one thread is visible to the wake-lock and
        // lock-state helpers running on other threads.
        sFTContext = context;
    }

    public static Context getContext() {
        return sFTContext;
    }

    public static boolean isUserUnlocked() {
        // The else branch also handles N and above when no context has been set, logging "lower
        // than N" and reporting the user as unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getContext() != null) {
            UserManager um = getContext().getSystemService(UserManager.class);
            if (um.isUserUnlocked()) {
                SASPLog.d(TAG, "User is unlocked");
                return true;
            }
            SASPLog.d(TAG, "User is locked");
            return false;
        } else {
            SASPLog.d(TAG, "User is lower than N");
            return true;
        }
    }

    /**
     * Below methods are used for acquiring and releasing consumer/provider wakelocks
     **/
    public static synchronized void consumerWakeLockStart() {
        SASPLog.d(TAG, "Acquiring consumerWakeLock for File transfer");
        // Clearing the calling identity makes the wake-lock calls run as this process rather than
        // as an incoming binder caller; the finally block restores it even if acquire throws.
        // sFTContext must already be set through setContext the first time this runs.
        long codeToken = Binder.clearCallingIdentity();
        try {
            if (sConsumerWakelock == null) {
                PowerManager wakeLockManager = (PowerManager) sFTContext.getSystemService(Context.POWER_SERVICE);
                if (wakeLockManager != null) {
                    sConsumerWakelock = wakeLockManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FTCore:Consumer");
                }
            } else {
                // Wake locks are reference counted by default, so an existing hold is released
                // before acquiring again; repeated starts then leave one hold that a single stop
                // releases.
                consumerWakeLockStopInternal();
            }
            if (sConsumerWakelock != null) {
                sConsumerWakelock.acquire();
            }
        } finally {
            Binder.restoreCallingIdentity(codeToken);
        }
    }

    public static synchronized void consumerWakeLockStop() {
        SASPLog.d(TAG, "Releasing consumerWakeLock for File transfer");
        long codeToken = Binder.clearCallingIdentity();
        try {
            // Releases only when the lock exists and is held, so a stop without a prior start, or
            // a second stop, does nothing.
            consumerWakeLockStopInternal();
        } finally {
            Binder.restoreCallingIdentity(codeToken);
        }
    }

    public static synchronized void providerWakeLockStart() {
        // Mirrors consumerWakeLockStart with its own lock and tag. Both pairs lock the class
        // monitor, so consumer and provider calls serialize with each other and with getExecutor.
        long codeToken = Binder.clearCallingIdentity();
        try {
            if (sProviderWakelock == null) {
                PowerManager wakeLockManager = (PowerManager) sFTContext.getSystemService(Context.POWER_SERVICE);
                if (wakeLockManager != null) {
                    sProviderWakelock = wakeLockManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FTCore:Provider");
                }
            } else {
                providerWakeLockStopInternal();
            }
            if (sProviderWakelock != null) {
                sProviderWakelock.acquire();
            }
        } finally {
            Binder.restoreCallingIdentity(codeToken);
        }
    }

    public static synchronized void providerWakeLockStop() {
        long codeToken = Binder.clearCallingIdentity();
        try {
            providerWakeLockStopInternal();
        } finally {
            Binder.restoreCallingIdentity(codeToken);
        }
    }

    public static boolean isApiLevelBelowOreo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        } else  {
            return false;
        }
    }

    public static boolean isApiLevelBelowSnowCone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        } else  {
            return false;
        }
    }

    public static boolean isApiLevelBelowR() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        } else  {
            return false;
        }
    }

    private static void consumerWakeLockStopInternal() {
        // Reached only from the synchronized start and stop methods, so the class monitor is
        // always held here.
        if (sConsumerWakelock != null && sConsumerWakelock.isHeld()) {
            sConsumerWakelock.release();
        }
    }

    private static void providerWakeLockStopInternal() {
        if (sProviderWakelock != null && sProviderWakelock.isHeld()) {
            sProviderWakelock.release();
        }
    }

    public static void acquireWakeLockForService(Context context, String callerTag) {
        // The lock is created once, so context and callerTag matter only on the first call, and
        // later calls reuse the first tag. Acquiring with MAX_FOREGROUND_WAIT makes each hold
        // lapse by itself after 5000 ms even if releaseWakeLockForService is never called.
        if (sFtServiceWakelock == null) {
            PowerManager wakeLockManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLockManager != null) {
                sFtServiceWakelock = wakeLockManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, callerTag);
            }
        } else {
            // Releasing an existing hold before acquiring again restarts the 5 s window instead of
            // stacking holds.
            releaseWakeLockForService();
        }
        if (sFtServiceWakelock != null) {
            sFtServiceWakelock.acquire(MAX_FOREGROUND_WAIT);
        }
    }

    public static void releaseWakeLockForService() {
        if (sFtServiceWakelock != null && sFtServiceWakelock.isHeld()) {
            sFtServiceWakelock.release();
        }
    }

    public static boolean isFTServiceForegroundRequired(SetupRequest setupRequest) {
        // When SAPlatformUtils.isSamsungDevice() is false, the result is always true. Otherwise
        // only sizes above MIN_FILE_SIZE_FILTER require it: 102400 gives false, 102401 gives true,
        // and a null request counts as size 0 and gives false.
        if (!SAPlatformUtils.isSamsungDevice()) {
            return true;
        } else {
            long size = (setupRequest == null) ? 0 : setupRequest.getFileSize();
            return (size > MIN_FILE_SIZE_FILTER) ? true : false;
        }
    }

    public static synchronized ExecutorService getExecutor() {
        // Synchronized lazy creation yields one shared single-thread executor, so submitted tasks
        // run one at a time in submission order.
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        return sExecutor;
    }

    private static String getReasonDescription(int reason) {
        // Covers codes 0x01 to 0x0B. ERROR_NONE, ERROR_FT_FRAMEWORK_OLD,
        // ERROR_TRANSACTION_NOT_FOUND, ERROR_FT_USER_LOCKED and any unknown value fall through to
        // the empty string.
        switch (reason) {
            case ERROR_CHANNEL_IO:
                return "Data read/write failed";
            case ERROR_FILE_IO:
                return "File read/write failed";
            case ERROR_CMD_DROPPED:
                return "Invalid command was dropped";
            case ERROR_ACTION_TIMEOUT:
                return "Time out";
            case ERROR_SERVICE_CONN_FAILED:
                return "Connection lost";
            case ERROR_FILE_NOT_FOUND:
                return "Invalid file requested";
            case ERROR_PROVIDER_BUSY:
                return "Provider is busy";
            case ERROR_PEER_AGENT_BUSY:
                return "Consumer is busy";
            case ERROR_USER_CANCELLED:
                return "User rejected the request";
            case ERROR_FT_SERVICE_BUSY:
                return "File Transfer service is busy.";
            case ERROR_FT_SPACE_NOT_AVAILABLE:
                return "Space not available";
        }
        return "";
    }

    private static final String TAG = "FileTransferUtil";

    // constants determine transmission packet length
    private static final int BT_PACKET_LENGTH = 32 * 1024;
    /**
     * These lengths feed getPacketLengthForSender and, minus MSG_ID_LENGTH,
     * getChunkLengthForSender.
     */
    private static final int WIFI_PACKET_LENGTH = 61609;
    private static final int MOBILE_PACKET_LENGTH = 32 * 1024;
    private static final int DEFAULT_PACKET_LENGTH = 32 * 1024;
    private static final int BT_SEND_DELAY = 180; // in ms
    private static final int WIFI_SEND_DELAY = 20;
    private static final int MOBILE_SEND_DELAY = 180;
    private static final int DEFAULT_SEND_DELAY = 180;
    /**
     * Equals 32767; used as the chunk length for BT, MOBILE and unknown transports.
     */
    private static final int DEFAULT_CHUNK_LEN = DEFAULT_PACKET_LENGTH - MSG_ID_LENGTH;

    /**
     * Values are lower-case and compared with exact equals, which is why getExtension lower-cases
     * before checkScopeOfCompression looks them up.
     */
    public enum COMPRESSED_FILE_EXTENSIONS {

        ZIP("zip"),
        MP3("mp3"),
        JPEG("jpeg"),
        JPG("jpg"),
        TAR("tar"),
        GZ("gz"),
        RAR("rar"),
        _7Z("7z");

        private String value;

        COMPRESSED_FILE_EXTENSIONS(String type) {
            value = type;
        }

        String getValue() {
            return value;
        }

        static boolean contains(String checkExtension) {
            // Null and empty input return false without scanning, so a name without an extension
            // is never treated as already compressed.
            if (checkExtension != null && !"".equals(checkExtension)) {
                for (COMPRESSED_FILE_EXTENSIONS extension : COMPRESSED_FILE_EXTENSIONS.values()) {
                    if (extension.getValue().equals(checkExtension)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static final boolean validateSetupRequest() {
        return true;
    }
}
