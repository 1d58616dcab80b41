/*
 * Keeps one process-wide Context and a few build and package facts in static fields, and gives
 * helpers for storage, peer ids, network type, package checks and log formatting. initialise
 * stores the context and API level, moves stored data to device-protected storage when needed,
 * starts the related platform helpers and caches this app's package details, so it should run
 * before the methods that use sContext. From Android N on, preferences go through the
 * device-protected storage context, which works before the user unlocks the device. Peer id and
 * address lookups pass to SAPlatformDbUtils, and the unique id is read or created on first use,
 * then kept.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;

import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.pd.SAPeerDescriptionParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Provides details about the platform environment.
 */

public class SAPlatformUtils {

    /**
     * Shared by every static method; set by setContext or initialise. getDefaultStorageContext,
     * isPackageEnabled and isPackageNameRight use it without a null check, so it must be set
     * before they run.
     */
    protected static Context sContext;

    /**
     * Set only in initialise, so it stays 0 until then and isAndroidM returns false.
     */
    protected static int sBuildVersion;

    /**
     * Also acts as a flag: the package details below are fetched only while this is still null.
     */
    private static String sSapProcessName;

    private static String sSapSharedUserId;

    private static int sSapVersionCode;

    private static String sSapVersionName;

    private static final String TAG = SAPlatformUtils.class.getSimpleName();

    /**
     * Filled on first call to getMyUniqueId and reused after that.
     */
    protected static String sMyUniqueId;

    /**
     * Holds -1 until updateSapSocketAccessTime stores a wall-clock time in milliseconds.
     */
    private static long sSapSocketAccessTime = -1;

    private final static int DEVICEID_FIXED_LENGTH = 15;

    public static final int MAX_SAP_HEADER_LEN = 8;

    public static final int MAX_SAP_FOOTER_LEN = 2;

    public static final String GEAR_PEERID_PREFIX = "SAMSUNG_ACCESSARY_";

    public static final String PEERID_PREFIX = "SAP_";

    private static final int HEADER_BIT_MASK_DEVICEID = 0x01;

    private static final int APP_SIGNATURE_FIXED_FIELD_LENGTH = 4;

    public static final String PERMISSION_PREFS = "PermissionPreferences";
    public static final String SCS_PREFS = "SCSPreferences";
    public static final String ACCESSORY_PREFS = "AccessoryPreferences";
    public static final String PREFERENCES_FILES = "RemoteAddressPreferences";
    public static final String DATABASE_NAME = "Accessory.db";

    public static final int ANDROID_M_SOFTWARE_VERSION = 19712;

    public static int NETWORK_TYPE_DEFAULT = 0x0000;
    public static final String KEY_VERSION_CODE = "VersionCode";

    private static final String BUILD_TYPE_USER = "user";

    private static final int ANDROID_M_VERSION = 23;

    /**
     * Stored under KEY_VERSION_CODE in ACCESSORY_PREFS once migration has run; a stored value
     * below it starts the move to device-protected storage.
     */
    public static final int DIRECT_BOOT_VERSION_CODE = 417;

    public static int NETWORK_TYPE_WIFI = 0x0000;

    /**
     * Callback with one method for success and one for failure of a permission request.
     */
    public interface PermissionRequestResult {
        public void onSuccess();
        public void onFail();
    }

    /**
     * Sets the application context.
     *
     * @param context The context, as an {@link android.content.Context} object.
     */
    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Gets the application context.
     *
     * @return The context, as an {@link android.content.Context} object.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Gets the context to be used for storage.
     *
     * @return The context, as an {@link android.content.Context} object.
     */
    public static Context getDefaultStorageContext() {
        Context storageContext = sContext;
        // From Android N, a new device-protected context is made on each call; below N the app
        // context is used as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = sContext.createDeviceProtectedStorageContext();
        }
        return storageContext;
    }

    /**
     * Gets the SharedPreferences.
     *
     * @param name The preferences file name.
     * @param mode The operating mode.
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreferences(String name, int mode) {
        // Preference files are opened in the same place migrateToDeviceProtectedStorage moves them
        // to.
        return getDefaultStorageContext().getSharedPreferences(name, mode);
    }

    /**
     * Returns the encoded public key of the first signing certificate, not the certificate itself.
     * Returns null when no context is set, the package or its signatures are missing, or the
     * certificate cannot be parsed.
     */
    public static byte[] getApplicationCertificate(String packageName) {
        byte[] cert = null;
        Context context = getContext();
        if(context != null) {
            try {
                PackageInfo pkginfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES);
                if (pkginfo == null) {
                    SALog.w(TAG, "PackageInfo was null!");
                    return null;
                }

                Signature[] signatures = pkginfo.signatures;
                if (signatures == null) {
                    SALog.w(TAG, "Signature obtained was null!");
                    return null;
                }

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream input = new ByteArrayInputStream(signatures[0].toByteArray());
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(input);
                // Only the key's encoded form is kept; the certificate's other fields are dropped.
                cert = certificate.getPublicKey().getEncoded();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return cert;
    }

    public static void initialise(Context context) {
        // Context and API level are set first because migration reads preferences through
        // getDefaultStorageContext, which needs sContext.
        sContext = context;
        sBuildVersion = Build.VERSION.SDK_INT;
        if (sBuildVersion >= Build.VERSION_CODES.N) {
            // Runs before the other initialise steps, so any files it moves are already in place
            // when they run.
            migrateToDeviceProtectedStorage();
        }

        SAPlatformInternals.setIsSamsungDevice();
        SAPlatformDbUtils.reloadCachedPeerId();
        SAPlatformPermissionUtils.initialize();

        try {
            // Package details are read once per process; later initialise calls skip this block.
            if (sSapProcessName == null) {
                PackageInfo sapPkgInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                if (sapPkgInfo == null) {
                    SALog.w(TAG, "initialise(): SAP package info is null!");
                } else {
                    ApplicationInfo sapAppInfo = sapPkgInfo.applicationInfo;
                    if (sapAppInfo == null) {
                        SALog.w(TAG, "initialise(): SAP package app info is null!");
                    } else {
                        sSapProcessName = sapAppInfo.processName;
                        sSapSharedUserId = sapPkgInfo.sharedUserId;
                        sSapVersionCode = sapPkgInfo.versionCode;
                        sSapVersionName = sapPkgInfo.versionName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * setPackage limits the intent to one app, and FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
     * that app even in the stopped state, which such intents skip by default.
     */
    public static android.content.Intent getRegistrationIntent(String packageName) {
        android.content.Intent registerIntent = new android.content.Intent("android.accessory.device.action.REGISTER_AFTER_INSTALL");
        registerIntent.setPackage(packageName);
        registerIntent.addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return registerIntent;
    }

    /**
     * Built the same way as getRegistrationIntent, but with a different action.
     */
    public static android.content.Intent getRegistrationIntentEx(String packageName) {
        android.content.Intent registerIntent = new android.content.Intent("com.samsung.accessory.action.REGISTER_AGENT");
        registerIntent.setPackage(packageName);
        registerIntent.addFlags(android.content.Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return registerIntent;
    }

    /**
     * Uses the cached sBuildVersion (API 23 and up), unlike the isApiLevelBelow methods, which
     * read Build.VERSION directly.
     */
    public static boolean isAndroidM() {
        if (sBuildVersion >= ANDROID_M_VERSION){
            return true;
        }
        return false;
    }

    public static boolean isSamsungDevice() {
        return SAPlatformInternals.isSamsungDevice;
    }

    public static int getsBuildVersion() {
        return sBuildVersion;
    }

    public static String getsSapVersionName() {
        return sSapVersionName;
    }

    /**
     * No network info gives NETWORK_TYPE_DEFAULT, Wi-Fi gives NETWORK_TYPE_WIFI, and mobile maps
     * its subtype through SAPlatformInternals. Any other type, such as Ethernet, falls back to
     * NETWORK_TYPE_DEFAULT.
     */
    public static int getCurrentNetworkType() {
        NetworkInfo info = getCurrentNetworkInfo();
        if(info == null)
            return NETWORK_TYPE_DEFAULT;
        else {
            if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_TYPE_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return SAPlatformInternals.getMobileNetworkType(info.getSubtype());
            }

            return NETWORK_TYPE_DEFAULT;
        }
    }

    /**
     * Below Lollipop it takes the active network. From Lollipop it asks for the network bound to
     * this process, through the older static call before Marshmallow and the instance call after.
     * If the process is not bound, it falls back to the active network. Returns null when no
     * context or connectivity service is available.
     */
    public static NetworkInfo getCurrentNetworkInfo() {
        NetworkInfo info = null;

        if(sContext != null) {
            ConnectivityManager conMgr = ((ConnectivityManager)sContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE));
            if(conMgr == null) {
                SALog.e(TAG, " Could not get CONNECTIVITY_SERVICE! Hence returning Network Type = " + NETWORK_TYPE_DEFAULT);
            } else if (isApiLevelBelowLollipop()){
                info = conMgr.getActiveNetworkInfo();
            } else {
                Network network = null;
                if(isApiLevelBelowMarshMallow()) {
                    network = ConnectivityManager.getProcessDefaultNetwork();
                } else {
                    network = conMgr.getBoundNetworkForProcess();
                }
                if(network == null) {
                    info = conMgr.getActiveNetworkInfo();
                } else {
                    info = conMgr.getNetworkInfo(network);
                }
            }
        }

        return info;
    }

    /**
     * Get my own unique peer Identification for every instance of SAP on any device.
     * @return The string containing the unique peer id.
     */
    public static String getMyUniqueId() {
        // Null and empty both count as not yet set. A stored id is tried first, and only if none
        // exists is a new one made and saved, so the id stays the same across restarts.
        if (sMyUniqueId == null || sMyUniqueId.isEmpty()) {
            sMyUniqueId = SAPlatformInternals.retrieveUniqueId();
            if (sMyUniqueId == null || sMyUniqueId.isEmpty()) {
                sMyUniqueId = SAPlatformInternals.generateUniqueId();
                // Called after sMyUniqueId has been assigned, and takes no argument.
                SAPlatformInternals.storeUniqueId();
            }

            // The id is written to the log only on non-user builds.
            if (!isUserBinary()) {
                SALog.i(TAG, "Unique PeerId generated: " + sMyUniqueId);
            }
        }

        return sMyUniqueId;
    }

    /**
     * Always returns 0.
     */
    public static byte getDevCategory() {
        return 0;
    }

    /**
     * To get the peer parameters of given peer.
     * @param peerId Peer address.
     * @return The {@link SAPeerDescriptionParams.PeerParams} containing the details of a peer.
     */
    public static SAPeerDescriptionParams.PeerParams getPeerParams(String peerId) {
        SAPeerDescriptionParams.PeerParams peerParams = null;
        // A null id is logged and gives null without a database lookup.
        if (peerId == null) {
            SALog.w(TAG, "NULL address received!");
        } else {
            peerParams = SAPlatformDbUtils.getPeerParams(peerId);
        }
        return peerParams;
    }

    /**
     * To get the Peer Id of the connected/connecting peer.
     * @param addr Peer Address.
     * @return The string containing the peerID
     */
    public static String getPeerId(String addr) {
        // An address that already has a peer id prefix is returned unchanged, for example
        // "SAP_1234". Any other address, such as a hardware address, is looked up in the database.
        // The result is null for a null address or when no record matches.
        String peerId = null;
        if (addr == null) {
            // do nothing
        } else if (isPeerIdValid(addr)) {
            // This would mean that the given address is in
            // the peer id format, so return it itself.
            peerId = addr;
        } else {
            // The given address is not a peer id, so look it up.
            SAPeerDescriptionParams.PeerParams peerParams = SAPlatformDbUtils.getPeerParams(addr);
            if (peerParams != null) {
                peerId = peerParams.getPeerId();
            }
        }
        return peerId;
    }

    /**
     * To get the address for the corresponding peerId.
     * @param peerId The string containing the peerID
     * @return The string containing the Peer Address.
     */
    public static String getPrimaryAddress(String peerId) {
        // Starts as an empty string, so a null peerId returns "" rather than null, unlike
        // getPeerParams.
        String address = "";
        if (peerId == null) {
            SALog.w(TAG, "NULL peerId received!");
        } else {
            address = SAPlatformDbUtils.getPrimaryAddress(peerId);
        }
        return address;
    }

    public static boolean isPeerIdValid(String addr) {
        // Uses contains, not startsWith, so a prefix anywhere in the string counts. addr must not
        // be null; getPeerId checks for null before calling it.
        return (addr.contains(GEAR_PEERID_PREFIX) || addr.contains(PEERID_PREFIX)) ? true : false;
    }

    /**
     * Returns whether the accessing client is in the SAP process.
     *
     * @param clientProcessId The client process ID.
     * @return true if the accessing client is in the SAP process; false otherwise.
     */
    public static boolean isClientInSAPProcess(int clientProcessId) {
        // True only when the given pid is this process's own pid.
        return clientProcessId == android.os.Process.myPid();
    }

    public static void updateSapSocketAccessTime() {
        // Uses wall-clock time, so it can jump if the system clock changes.
        sSapSocketAccessTime = System.currentTimeMillis();
    }

    public static String getUniqueClientVal(int procesId, String applicationName){
        // For example, pid 1234 and "com.example.app" give "1234_com.example.app".
        return procesId + "_" + applicationName;
    }

    public static boolean isApiLevelBelowKitKat() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
    }

    public static boolean isApiLevelBelowLollipop() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isApiLevelBelowMarshMallow() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    public static boolean isApiLevelBelowNougat() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    public static boolean isUserBinary() {
        // Build.TYPE is "user" on release builds, and other values such as "userdebug" or "eng" on
        // development builds.
        return (BUILD_TYPE_USER.equals(Build.TYPE));
    }

    public static String getAddrforLog(String addr) {
        // On user builds an address longer than five characters is cut to its last five, so
        // "00:11:22:33:44:55" logs as "44:55". Shorter addresses, null, and all addresses on other
        // builds are returned unchanged.
        if(isUserBinary() && addr != null && addr.length() > 5) {
            return addr.substring(addr.length()-5, addr.length());
        } else {
            return addr;
        }
    }

    /**
     * Sends one error line for the exception and one for each frame, each written as "at
     * Class.method(File.java:42)". Causes and suppressed exceptions are not printed.
     */
    public static void printStackTrace(Throwable e) {
        SALog.e(TAG, e.getClass().getName() + ": " + e.getMessage());
        StackTraceElement[] traceElement = e.getStackTrace();
        for(StackTraceElement trace : traceElement){
            SALog.e(TAG, "at " + trace.getClassName() +
                    "." + trace.getMethodName() +  "(" +
                    trace.getFileName() + ":" + trace.getLineNumber() + ")");
        }
    }

    /**
     * Both explicitly enabled and the manifest default count as enabled, and every disabled state
     * returns false. getApplicationEnabledSetting throws IllegalArgumentException for a package
     * that is not installed, which is also reported as false.
     */
    public static boolean isPackageEnabled(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        boolean enabled = false;
        try {
            int app_state = pm.getApplicationEnabledSetting(packageName);
            if (app_state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    app_state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                enabled = true;
            }
        } catch (IllegalArgumentException ex) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Checks that a caller's claimed package name belongs to the Binder calling uid. Calls from
     * this app's own uid pass without a lookup, and outside a Binder transaction the calling uid
     * is this app's own, so the result is true.
     */
    public static boolean isPackageNameRight(String packageName) {
        boolean returnValue = true;
        int callingUid = Binder.getCallingUid();
        if (callingUid != getContext().getApplicationInfo().uid){
            String[] realPackageNames = getContext().getPackageManager().getPackagesForUid(callingUid);
            boolean foundPackage = false;
            // A uid can be shared by several packages, so the name only has to match one of them.
            for (String realName : realPackageNames) {
                if (realName.equals(packageName)) {
                    foundPackage = true;
                    break;
                }
            }
            if (!foundPackage){
                SALog.w(TAG, packageName + " not found!! callingUid : " + callingUid);
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Reads the saved version through device-protected storage. Before the first migration nothing
     * is stored there, so the value is 0 and the four preference files and the database are moved
     * from credential storage. For example, a stored 0 triggers the move, while a stored 417 skips
     * it.
     */
    private static void migrateToDeviceProtectedStorage() {
        int previousVersionCode = getSharedPreferences(ACCESSORY_PREFS, 0).getInt(KEY_VERSION_CODE, 0);
        if (previousVersionCode < DIRECT_BOOT_VERSION_CODE) {
            SALog.d(TAG, "Migrating data to device protected storage");
            Context storageContext = getDefaultStorageContext();
            storageContext.moveSharedPreferencesFrom(sContext, ACCESSORY_PREFS);
            storageContext.moveSharedPreferencesFrom(sContext, PERMISSION_PREFS);
            storageContext.moveSharedPreferencesFrom(sContext, SCS_PREFS);
            storageContext.moveSharedPreferencesFrom(sContext, PREFERENCES_FILES);
            storageContext.moveDatabaseFrom(sContext, DATABASE_NAME);
        }

        // Save latest version code
        SharedPreferences.Editor spEditor = getSharedPreferences(ACCESSORY_PREFS, 0).edit();
        // Written every time, so later starts find 417 and do not move anything again.
        spEditor.putInt(KEY_VERSION_CODE, DIRECT_BOOT_VERSION_CODE);
        // commit writes synchronously, so the marker is saved before initialise continues.
        spEditor.commit();
    }

    public static boolean isApiLevelBelowO() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
    }

    public static boolean isApiLevelBelowR() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
    }

    /**
     * Like getAddrforLog, keeping only the last three characters on user builds.
     */
    public static String getAddrforLogLast3(String addr) {
        // For example, "00:11:22:33:44:55" becomes ":55" on user builds; strings of three
        // characters or fewer pass through unchanged.
        if (isUserBinary() && addr != null && addr.length() > 3) {
            return addr.substring(addr.length() - 3);
        } else {
            return addr;
        }
    }

    /**
     * Directory that log dumps are copied to, ending with a separator: "log/" on external storage,
     * inside the app's own external files from Android Q on.
     */
    public static String getDirectory(Context context) {
        // Below Android Q this is the shared external storage root, and from Q on it is the app's
        // own external files directory. Adding the File to a string uses its path.
        File base = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                ? Environment.getExternalStorageDirectory() : context.getExternalFilesDir(null);
        return base + "/log/";
    }

    /**
     * Lets other apps (the log collector) read a dumped file.
     */
    public static void setFilePermissions(File file) {
        // The second argument false gives read access to all users, not just the owner. A failure
        // is only logged, and the caller is not told.
        if (!file.setReadable(true, false)) {
            SALog.w(TAG, "setFilePermissions failed: " + file);
        }
    }

    /**
     * The relay server knows this framework by its own unique peer id.
     */
    public static String getScsPeerId() {
        // Returns the same value as getMyUniqueId, so it is also created on the first call if
        // missing.
        return getMyUniqueId();
    }

    public static int getScsNetworkType() {
        // Gives the same mapping as getCurrentNetworkType.
        return getCurrentNetworkType();
    }
}
