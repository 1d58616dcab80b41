/*
 * Decides whether a client package may use the accessory framework and, when it may not, asks the
 * user and reports the answer later through SAPlatformUtils.PermissionRequestResult callbacks.
 * checkPermissionPermission first checks the system framework permission, then the
 * "PermissionPreferences" record written by registerPermissionGranted, and only then starts a user
 * request with a notification plus a permission activity or worker. A package with a pending
 * request sits in sWaitingPermissionMap; further callers for that package are queued in
 * sSuspendingPermissionList and get the same outcome. The request ends either when
 * CheckPermissionReceiver gets the PERMISSION_CHECK broadcast or when a 9.5-second timeout on
 * sDefaultHandler fires, so initialize must run before any request is started.
 * checkAdminPermission is a separate synchronous test for the admin permission.
 */
package com.samsung.accessory.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.samsung.accessory.worker.SAFTWorkManagerUtils;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SAPlatformPermissionUtils {
    private static final String TAG = SAPlatformPermissionUtils.class.getSimpleName();
    /**
     * Packages whose user request is still open, mapped to "PROGRESSING"; created lazily in
     * checkPermissionPermission and read or changed under MAP_PERMISSION_LOCK.
     */
    private static Map<String, String> sWaitingPermissionMap;
    /**
     * Callbacks of callers that asked while a request for the same package was open; drained by
     * the receiver or by the timeout.
     */
    private static ArrayList<SuspendingDetails> sSuspendingPermissionList;
    /**
     * Runs the timeout and the delayed delivery to queued callers; set by initialize.
     */
    private static Handler sDefaultHandler;

    /**
     * Guards sWaitingPermissionMap and sSuspendingPermissionList together, so the map entry and
     * its queue change as one step.
     */
    private static final Object MAP_PERMISSION_LOCK = new Object();
    /**
     * Serialises reads and writes of the "PermissionPreferences" store.
     */
    private static final Object PREF_PERMISSION_LOCK = new Object();

    /**
     * Pairs a package with the callback of a caller that arrived while that package's request was
     * already open.
     */
    protected static class SuspendingDetails {
        private String mPackageName = null;
        private SAPlatformUtils.PermissionRequestResult mPermissionRequestResult = null;

        public SuspendingDetails(String packageName, SAPlatformUtils.PermissionRequestResult permissionRequestResult) {
            mPackageName = packageName;
            mPermissionRequestResult = permissionRequestResult;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public SAPlatformUtils.PermissionRequestResult getPermissionRequestResult() {
            return mPermissionRequestResult;
        }
    }

    /**
     * One-shot receiver for a single request: it answers the original caller and every queued
     * caller for the package, cancels the timeout and unregisters itself.
     */
    public static class CheckPermissionReceiver extends BroadcastReceiver {
        private String mPackageName = null;
        private SAPlatformUtils.PermissionRequestResult mPermissionRequestResult = null;
        private Runnable mRunnable = null;

        /**
         * The runnable is the timeout posted for this request; onReceive removes it so it cannot
         * fail the request after an answer.
         */
        public CheckPermissionReceiver(String packageName, SAPlatformUtils.PermissionRequestResult result, Runnable runnable) {
            mPackageName = packageName;
            mPermissionRequestResult = result;
            mRunnable = runnable;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samsung.accessory.PERMISSION_CHECK".equals(action)) {
                // A broadcast without the extra is treated as a denial.
                final boolean isGranted = intent.getBooleanExtra("PERMISSION_CHECK_RESULT", false);
                synchronized (MAP_PERMISSION_LOCK) {
                    // No entry means the timeout has already ended this request and sent onFail,
                    // so no callback runs again here.
                    if (sWaitingPermissionMap.get(mPackageName) != null) {
                        if (isGranted) {
                            mPermissionRequestResult.onSuccess();
                        } else {
                            SALog.w(TAG, "User rejected.. Give invalid profileId");
                            mPermissionRequestResult.onFail();
                        }
                        // Walks backwards so that removing by index does not skip entries; with
                        // [A, B, A] and package A, index 2 is removed, B at 1 is kept, then A at 0
                        // is removed.
                        for (int i = sSuspendingPermissionList.size() - 1; i >= 0; --i) {
                            final SuspendingDetails suspendingDetails = sSuspendingPermissionList.get(i);
                            if (mPackageName.equals(suspendingDetails.getPackageName()) == true) {
                                sSuspendingPermissionList.remove(i);
                                Runnable suspendRunable = new Runnable() {
                                    public void run() {
                                        if (isGranted == true) {
                                            suspendingDetails.getPermissionRequestResult().onSuccess();
                                        } else {
                                            suspendingDetails.getPermissionRequestResult().onFail();
                                        }
                                    }
                                };
                                // Queued callers are answered on sDefaultHandler 50 ms later,
                                // outside this lock, while the original caller's callback above
                                // runs at once on the receiving thread.
                                sDefaultHandler.postDelayed(suspendRunable, 50 * 1);
                            }
                        }
                    } else {
                        SALog.w(TAG, "Result already delivered");
                    }
                    // Clearing the entry lets a later call for this package start a fresh request.
                    sWaitingPermissionMap.remove(mPackageName);
                }
            } else {
                SALog.w(TAG, "Unknown action : " + action);
            }

            // Cancelling the timeout and unregistering here makes the receiver fire once; the
            // timeout path catches IllegalArgumentException in case it tries to unregister a
            // receiver already removed here.
            sDefaultHandler.removeCallbacks(mRunnable);
            context.unregisterReceiver(this);
        }
    }

    /**
     * Binds sDefaultHandler to the looper SAThreadUtil returns for index 1; requests post to it,
     * so this has to run first.
     */
    static void initialize() {
        Looper looper = SAThreadUtil.getInstance().getLooper(1);
        sDefaultHandler = new Handler(looper);
    }

    /**
     * Returns true only when the package both requests and has been granted the
     * ACCESSORY_FRAMEWORK_ADMIN permission; a null context or PackageManager, an unknown package
     * or no requested permissions all give false.
     */
    public static boolean checkAdminPermission(String packageName) {
        Context context = SAPlatformUtils.getContext();
        if (context == null) {
            SALog.w(TAG, "Failed to check admin permission. Context is null!");
            return false;
        }
        PackageInfo pack = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                SALog.w(TAG, "Package Manager is null");
                return false;
            }
            pack = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (pack == null) {
                SALog.w(TAG, "PackageInfo is null");
                return false;
            }

            // Holds the index of the matching entry, or -1 when none; only the -1 test is used.
            int adminPerm = -1;
            String requestedPermissions[] = pack.requestedPermissions;
            if (requestedPermissions == null) {
                return false;
            }

            for (int i = 0; i < requestedPermissions.length; i++) {
                if (requestedPermissions[i].equals("com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN")
                        && packageManager.checkPermission(requestedPermissions[i], packageName)
                        == PackageManager.PERMISSION_GRANTED) {
                    adminPerm = i;
                    break;
                }
            }

            if (adminPerm == -1) {
                SALog.i(TAG, "Admin perm not granted:" + packageName);
                return false;
            }
            SALog.i(TAG, "Admin perm granted:" + packageName);
        } catch (PackageManager.NameNotFoundException e) {
            SALog.e(TAG, "Admin perm check failed:" + packageName);
            return false;
        }
        return true;
    }

    /**
     * Records the package as approved with the value "Granted"; commit writes synchronously, and
     * the method returns 0 on success or -1 when the write fails.
     */
    public static int registerPermissionGranted(String packageName) {
        synchronized (PREF_PERMISSION_LOCK) {
            SharedPreferences permissioinPref = SAPlatformUtils.getSharedPreferences("PermissionPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = permissioinPref.edit();
            editor.putString(packageName, "Granted");
            int result = 0;
            if (editor.commit()) {
                SALog.d(TAG, "AccessPermission of SAP FW is granted! - " + packageName);
            } else {
                SALog.w(TAG, "AccessPermission of SAP FW isn't granted! - " + packageName);
                result = -1;
            }
            return result;
        }
    }

    /**
     * Deletes the package's approval; returns 0 when the commit succeeds even if no entry existed,
     * -1 when it fails.
     */
    public static int unRegisterPermissionGranted(String packageName) {
        synchronized (PREF_PERMISSION_LOCK) {
            SharedPreferences permissioinPref = SAPlatformUtils.getSharedPreferences("PermissionPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = permissioinPref.edit();
            editor.remove(packageName);
            int result = 0;
            if (editor.commit()) {
                SALog.d(TAG, "AccessPermission of SAP FW is deleted! - " + packageName);
            } else {
                SALog.w(TAG, "AccessPermission of SAP FW isn't deleted! - " + packageName);
                result = -1;
            }
            return result;
        }
    }

    /**
     * Any non-null stored value counts as approval, not only "Granted".
     */
    public static boolean isPermissionGranted(String packageName) {
        boolean isPermissionGranted = false;
        synchronized (PREF_PERMISSION_LOCK) {
            SharedPreferences permissioinPref = SAPlatformUtils.getSharedPreferences("PermissionPreferences",
                    Context.MODE_PRIVATE);
            if (permissioinPref.getString(packageName, null) != null) {
                isPermissionGranted = true;
            }
        }
        SALog.v(TAG, "checkPermissionGranted : " + packageName + ", " + isPermissionGranted);
        return isPermissionGranted;
    }

    /**
     * Return codes of checkPermissionPermission: REQUESTED means the answer arrives later through
     * the callback, GRANTED means access now with no callback call, and the negative codes are
     * errors.
     */
    static final int PERMISSION_REQUESTED = 0;
    static final int PERMISSION_GRANTED = 1;
    static final int PERMISSION_ERROR_INVALID_PARAMS = -1;
    static final int PERMISSION_ERROR_PACKAGE_NOT_FOUND = -2;
    static final int PERMISSION_ERROR_ALREADY_REQUESTED = -3;

    /**
     * Synchronized on the class so two calls cannot both find no open request and start two; the
     * callback is called only for REQUESTED, ALREADY_REQUESTED (later) and PACKAGE_NOT_FOUND (at
     * once), not for GRANTED or INVALID_PARAMS.
     */
    public static synchronized int checkPermissionPermission(String packageName, final SAPlatformUtils.PermissionRequestResult permissionRequestResult) {
        // These four packages bypass every check, before the shared collections are even created.
        if ("com.samsung.android.gearoplugin".equals(packageName) == true
                || "com.samsung.android.gear2plugin".equals(packageName) == true
                || "com.samsung.android.gearfit2plugin".equals(packageName) == true
                || "com.samsung.android.geargplugin".equals(packageName) == true) {
            return PERMISSION_GRANTED;
        }
        int hasPermission = PERMISSION_GRANTED;

        if (sWaitingPermissionMap == null) {
            SALog.d(TAG, "created PermissionMap waiting user's result");
            // android.util.ArrayMap exists only from API 19, so older platforms fall back to
            // HashMap.
            if (SAPlatformUtils.isApiLevelBelowKitKat()) {
                sWaitingPermissionMap = new HashMap<String, String>();
            } else {
                sWaitingPermissionMap = new ArrayMap<String, String>();
            }
        }

        if (sSuspendingPermissionList == null) {
            SALog.d(TAG, "created PermissionMap suspending user's result");
            sSuspendingPermissionList = new ArrayList<SuspendingDetails>();
        }

        Context context = SAPlatformUtils.getContext();
        if (context == null) {
            SALog.w(TAG, "RegistPermission failed. context is null!");
            hasPermission = PERMISSION_ERROR_INVALID_PARAMS;
        } else {
            try {
                // Called only for its exception: an unknown package throws
                // IllegalArgumentException, which reaches the cleanup in the catch below.
                SAPlatformUtils.getContext().getPackageManager().getApplicationEnabledSetting(packageName);

                int permission = SAPlatformUtils.getContext().getPackageManager()
                        .checkPermission("com.samsung.accessory.permission.ACCESSORY_FRAMEWORK", packageName);

                // When the system permission is granted, hasPermission stays PERMISSION_GRANTED
                // and nothing is asked.
                if (permission == PackageManager.PERMISSION_DENIED) {
                    SALog.w(TAG, "[" + packageName + "] doesn't have SAP permission");
                    // Falls back to the framework's own record of granted packages
                    boolean permissionGranted = isPermissionGranted(packageName);
                    // A stored approval also leaves the result as PERMISSION_GRANTED.
                    if (permissionGranted == false) {
                        synchronized (MAP_PERMISSION_LOCK) {
                            String oldPackage = sWaitingPermissionMap.get(packageName);
                            // A request is already open, so this caller is queued and will get the
                            // same answer as the first one.
                            if (oldPackage != null) {
                                hasPermission = PERMISSION_ERROR_ALREADY_REQUESTED;
                                sSuspendingPermissionList.add(new SuspendingDetails(packageName, permissionRequestResult));
                                SALog.w(TAG, "Already requested! - " + packageName + ", " + sSuspendingPermissionList.size());
                            } else {
                                // Marked before any UI is shown so that concurrent callers for the
                                // package are queued instead of starting a second request.
                                sWaitingPermissionMap.put(packageName, "PROGRESSING");
                                hasPermission = PERMISSION_REQUESTED;

                                // The app label is preferred for the notification and intent
                                // action; if the lookup fails the package name is used.
                                String actionName = packageName;
                                try {
                                    ApplicationInfo applicationInfo = SAPlatformUtils.getContext().getPackageManager()
                                            .getApplicationInfo(packageName, 0);
                                    if (applicationInfo != null) {
                                        actionName = (String) SAPlatformUtils.getContext().getPackageManager()
                                                .getApplicationLabel(applicationInfo);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                final int notificationId = SAPlatformInternals.showNotification(actionName, packageName);
                                // A one-element holder lets the timeout, built before the
                                // receiver, unregister that receiver later.
                                final CheckPermissionReceiver[] receiverHolder = new CheckPermissionReceiver[1];
                                // Fails the request if the user does not answer in time
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        SALog.w(TAG, "No response from user");
                                        final ArrayList<SuspendingDetails> suspended = new ArrayList<SuspendingDetails>();
                                        synchronized (MAP_PERMISSION_LOCK) {
                                            // Removing the entry sends any late broadcast to the
                                            // receiver's "already delivered" branch.
                                            sWaitingPermissionMap.remove(packageName);

                                            for (int i = sSuspendingPermissionList.size() - 1; i >= 0; --i) {
                                                final SuspendingDetails suspendingDetails = sSuspendingPermissionList.get(i);
                                                SALog.w(TAG, "suspending package name : " + suspendingDetails.getPackageName());
                                                if (packageName.equals(suspendingDetails.getPackageName()) == true) {
                                                    sSuspendingPermissionList.remove(i);
                                                    suspended.add(suspendingDetails);
                                                }
                                            }

                                            if (receiverHolder[0] != null) {
                                                try {
                                                    SAPlatformUtils.getContext().unregisterReceiver(receiverHolder[0]);
                                                } catch (IllegalArgumentException e) {
                                                    SALog.w(TAG, "Receiver already unregistered");
                                                }
                                                receiverHolder[0] = null;
                                            }
                                        }
                                        // Callbacks are called after the lock is released; the
                                        // original caller fails first, then each queued caller.
                                        permissionRequestResult.onFail();
                                        for (SuspendingDetails suspendingDetails : suspended) {
                                            suspendingDetails.getPermissionRequestResult().onFail();
                                        }
                                    }
                                };
                                // The user has 9500 ms to answer before the request fails.
                                sDefaultHandler.postDelayed(runnable, 9500L);

                                IntentFilter filter = new IntentFilter("com.samsung.accessory.PERMISSION_CHECK");
                                CheckPermissionReceiver checkPermissionResultReceiver = new CheckPermissionReceiver(packageName,
                                        permissionRequestResult, runnable);
                                // From API 33 the receiver is registered as not exported so only
                                // broadcasts from inside the app reach it; before that, senders
                                // must hold the PERMISSION_CHECK permission.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    SAPlatformUtils.getContext().registerReceiver(checkPermissionResultReceiver, filter,
                                            Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    SAPlatformUtils.getContext().registerReceiver(checkPermissionResultReceiver, filter,
                                            "com.samsung.accessory.permission.PERMISSION_CHECK", null);
                                }
                                // Stored after registration so the timeout can unregister it.
                                receiverHolder[0] = checkPermissionResultReceiver;

                                // When FileTransferUtil.isApiLevelBelowSnowCone() is true the
                                // permission activity is started directly; otherwise a WorkManager
                                // worker is given the same label, package and notification id.
                                if (FileTransferUtil.isApiLevelBelowSnowCone()) {
                                    Intent intent = new Intent(SAPlatformUtils.getContext(), SAMainActivity.class);
                                    intent.setAction(actionName);
                                    intent.putExtra("PACKAGE_NAME", packageName);
                                    intent.putExtra("NOTI_ID", notificationId);
                                    // NEW_TASK allows starting the activity from a context that is
                                    // not an activity; MULTIPLE_TASK allows a separate task per
                                    // request.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    SAPlatformUtils.getContext().startActivity(intent);
                                } else {
                                    SAFTWorkManagerUtils.createWorkerForPermissionActivity(SAPlatformUtils.getContext(), actionName, packageName,
                                            notificationId);
                                }
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                SALog.w(TAG, "[" + packageName + "] doesn't not exist!");

                // The package is gone, so every framework record of it is purged, including its
                // stored approval, before the caller is failed.
                SAAccessoryManager.getInstance().removeFromRegisteredPackageSet(packageName);
                SAFrameworkService.removePackageInfo(packageName);
                SACapabilityManager.getInstance().removeLocalServices(packageName);
                unRegisterPermissionGranted(packageName);

                permissionRequestResult.onFail();
                e.printStackTrace();
                return PERMISSION_ERROR_PACKAGE_NOT_FOUND;
            }
        }
        return hasPermission;
    }
}
