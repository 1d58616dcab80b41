/*
 * Records what the installed accessory framework package offers and shares it process-wide through
 * static fields. The constructor reads the framework's version code from the PackageManager and
 * then probes for a service that answers an ISAFrameworkManagerV2 intent inside that package. The
 * static predicates compare the stored version with the feature thresholds declared here. Until a
 * constructor call succeeds, the installed version stays at its default of 1, so every version
 * predicate returns false. The process id and the header and footer lengths are plain stored
 * values that other code in the package sets and reads back.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.samsung.accessory.api.ISAFrameworkManagerV2;

import java.util.List;

/**
 * This class provides helper method to
 * check Accessory Framework availability
 */
public final class SASdkConfig {


    /**
     * This field is not final, so reassigning it before construction changes which package both
     * the version lookup and the service probe target.
     */
    @SuppressWarnings("javadoc")
    public static String ACCESSORY_FRAMEWORK_PACKAGE = "com.samsung.accessory";

    private static final String TAG = "[SA_SDK]" + "SASdkConfig";

    static final String STRING_ENCODING = "UTF-8";

    /**
     * Framework version codes at which a feature starts. Checks compare with >=, so a framework at
     * 210 passes the 205 check but fails the 407 one.
     */
    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_SCS_PEER_ID = 71;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_SENDER_RECYCLING_SUPPORT = 75;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_RECEIVER_RECYCLING_SUPPORT = 79;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_MXDU_SUPPORT = 205;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_SDK_UPDATE_SUPPORT = 298;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_PRELOADED = 321;

    @SuppressWarnings("javadoc")
    public static final int ACCESSORY_FRAMEWORK_VERSION_MESSAGE_SERVICE_SUPPORT = 407;

    /**
     * Both versions start at 1, below every feature threshold. The installed version changes only
     * in the constructor, and the active version changes only through setActiveFrameworkVersion.
     */
    private static int sFrameworkVersion = 1;
    private static int sActiveFrameworkVersion = 1;
    /**
     * Only checkIfThinSdkSupported sets this to true, and nothing here sets it back to false.
     */
    private static boolean sFrameworkSupported = false;

    /**
     * These stay 0 until their setters run, so readers that call too early get zero lengths and a
     * zero process id.
     */
    private static int sFrameworkProcessId;
    private static int sFrameworkMaxHeaderLen;
    private static int sFrameworkMaxMsgHeaderLen;
    private static int sFrameworkMaxFooterLen;

    /**
     * The SDK_VERSION_CODE_1 mentions the SDK version code 1.
     */
    public static final int SDK_VERSION_CODE_1 = 1;
    /**
     * The SDK_VERSION_CODE_2 mentions the SDK version code 2.
     */
    public static final int SDK_VERSION_CODE_2 = 2;
    /**
     * The SDK_VERSION_CODE_3 mentions the SDK version code 3.
     */
    public static final int SDK_VERSION_CODE_3 = 3;
    /**
     * The SDK_VERSION_CODE_4 mentions the SDK version code 4.
     */
    public static final int SDK_VERSION_CODE_4 = 4;
    /**
     * The SDK_VERSION_CODE_5 mentions the SDK version code 5.
     */
    public static final int SDK_VERSION_CODE_5 = 5;
    /**
     * The SDK_VERSION_CODE_6 mentions the SDK version code 6.
     */
    public static final int SDK_VERSION_CODE_6 = 6;
    /**
     * The SDK_VERSION_CODE_7 mentions the SDK version code 7.
     */
    public static final int SDK_VERSION_CODE_7 = 7;
    /**
     * The SDK_VERSION_CODE_8 mentions the SDK version code 8.
     */
    public static final int SDK_VERSION_CODE_8 = 8;
    /**
     * The SDK_VERSION_CODE_9 mentions the SDK version code 9.
     */
    public static final int SDK_VERSION_CODE_9 = 9;


    /**
     * The ACCESSORY_FRAMEWORK_VERSION_2 mentions the ACCESSORY_FRAMEWORK_VERSION code 2.
     */
    public static final int ACCESSORY_FRAMEWORK_VERSION_2 = 2;

    static void setFrameworkProcessId(int processid) {
        sFrameworkProcessId = processid;
    }

    static int getFrameworkProcessid() {
        return sFrameworkProcessId;
    }

    static void setFrameworkMaxHeaderLength(int headerLength) {
        sFrameworkMaxHeaderLen = headerLength;
    }

    static void setFrameworkMaxMsgHeaderLength(int headerLength) {
        sFrameworkMaxMsgHeaderLen = headerLength;
    }

    static int getFrameworkMaxHeaderLength() {
        return sFrameworkMaxHeaderLen;
    }

    static int getFrameworkMaxMsgHeaderLength() {
        return sFrameworkMaxMsgHeaderLen;
    }

    static void setFrameworkMaxFooterLength(int footerLength) {
        sFrameworkMaxFooterLen = footerLength;
    }

    static int getFrameworkMaxFooterLength() {
        return sFrameworkMaxFooterLen;
    }

    /**
     * The OLD_VERSION_CODE mentions the SDK old version code
     */
    public static final int OLD_VERSION_CODE = 6;
    /**
     * The VERSION_CODE is SDK version code
     */
    public static final int VERSION_CODE = 9;
    /**
     * The VERSION_NAME is SDK version name
     */
    public static final String VERSION_NAME = "2.6.0";

    /**
     * The REVISION mentions the SDK old revision
     */
    public static final String REVISION = "6";

    static final int ACCESSORY_FRAMEWORK_VERSION_1 = 1;
    static final int PEER_AGENT_FEATURE_NOT_AVAILABLE = 0;
    static final int PEER_FEATURE_AVAILABLE = 1;
    static final int PEER_FWK_FEATURE_NOT_AVAILABLE = 2;

    /**
     * Constructor
     *
     * @param context Application context
     * @throws IllegalArgumentException
     *        The IllegalArgumentException will be thrown on null context
     * @throws SAException
     *         The SAException will be thrown when Accessory Framework is not installed in device
     *
     */
    public SASdkConfig(Context context) throws SAException {
        PackageInfo info;

        // The null check runs before getPackageManager, so a null context raises
        // IllegalArgumentException instead of a NullPointerException or an SAException.
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }

        PackageManager pkm = context.getPackageManager();

        try {
            // Flags of 0 request no extra sections. A missing package normally throws
            // NameNotFoundException, handled below. The null branch maps the remaining case to the
            // same SAException with code 2.
            info = pkm.getPackageInfo(ACCESSORY_FRAMEWORK_PACKAGE, 0);

            if (info == null) {
                Log.e(TAG, "Accessory Framework Not installed");
                throw new SAException(2, "Accessory Framework Not installed");
            }

            // The version is stored statically, so a later construction overwrites the value for
            // the whole process.
            sFrameworkVersion = info.versionCode;
            Log.i(TAG, "Accessory Framework:" + info.versionName + " Accessory SDK:" + VERSION_NAME + " r"
                    + REVISION);

        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, "Accessory Framework Not installed");
            throw new SAException(2, "Accessory Framework Not installed");
        }

        // The probe runs only after the version lookup succeeds. If the package is missing, the
        // exception fires first and the support flag keeps its earlier value.
        checkIfThinSdkSupported(pkm);
    }

    private void checkIfThinSdkSupported(PackageManager pkm) {
        // The action is the interface's fully qualified class name, and setPackage limits the
        // match to services in the framework package.
        Intent intent = new Intent(ISAFrameworkManagerV2.class.getName());
        intent.setPackage(ACCESSORY_FRAMEWORK_PACKAGE);

        List<ResolveInfo> infoList = pkm.queryIntentServices(intent,
                PackageManager.GET_INTENT_FILTERS);

        // A null or empty result only logs a warning. It does not clear a flag that an earlier
        // construction set.
        if (infoList == null || infoList.size() == 0) {
            Log.w(TAG, "Accessory framework does not support thin-sdk");
        } else {
            sFrameworkSupported = true;
        }
    }

    /**
     * Scans the calling app's own requestedPermissions from its manifest for the accessory
     * framework permission. It returns false when the PackageManager or PackageInfo is null, when
     * the app declares no permissions, or when its package name cannot be found.
     */
    static boolean checkAccessoryPermission(Context context) {
        // -1 means no match was found. The index is used only as a found flag.
        int permissionIndex = -1;
        String packageName = context.getPackageName();
        try {
            PackageManager pkm = context.getPackageManager();
            PackageInfo packageInfo;

            if (pkm == null) {
                Log.w(TAG, "Package Manager is null");
                return false;
            }

            packageInfo = pkm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

            if (packageInfo == null) {
                Log.w(TAG, "PackageInfo is null");
                return false;
            }
            // This is null when the app requests no permissions, which reaches the false branch
            // below.
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions != null) {
                for (int i = 0; i < requestedPermissions.length; i++) {
                    if (("com.samsung.accessory.permission.ACCESSORY_FRAMEWORK")
                            .equals(requestedPermissions[i])) {

                        permissionIndex = i;
                        // Stops at the first match, so duplicate entries give the same result.
                        break;
                    }
                }

                if (permissionIndex == -1) {
                    Log.w(TAG, "Accessory service permission not granted for Package" + packageName);
                    return false;
                }
                // permission available
                Log.i(TAG, "Accessory service permission available for Package" + packageName);
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Admin Permission check failed for Package" + packageName);
            return false;
        }
    }

    /**
     * The getFrameworkVersion is to get Accessory Framework Version
     *
     * @return Current Accessory Framework Version
     */
    public static int getFrameworkVersion() {
        return sFrameworkVersion;
    }

    /**
     * The active version is kept apart from the installed version. It remains 1 until a caller
     * sets it, so isActiveFrameworkMexSupported can disagree with isMexSupported.
     */
    public static int getActiveFrameworkVersion() {
        return sActiveFrameworkVersion;
    }

    public static void setActiveFrameworkVersion(int activeFwkVersion) {
        sActiveFrameworkVersion = activeFwkVersion;
    }

    static boolean isThinSdkSupported() {
        return sFrameworkSupported;
    }

    /**
     * Returns the same literal as STRING_ENCODING instead of reading that constant.
     */
    static String getStringEncoding() {
        return "UTF-8";
    }

    /**
     * The isMexSupported is to check whether message extended format is supported
     *
     * @return true if mex is supported else false
     */
    static boolean isMexSupported() {
        // True for an installed version code of 407 or higher. For example, 406 returns false.
        return sFrameworkVersion >= ACCESSORY_FRAMEWORK_VERSION_MESSAGE_SERVICE_SUPPORT;
    }

    /**
     * Same threshold as isMexSupported, but applied to the active version. An installed 500 with
     * the active version left at 1 returns false here.
     */
    static boolean isActiveFrameworkMexSupported() {
        return sActiveFrameworkVersion >= ACCESSORY_FRAMEWORK_VERSION_MESSAGE_SERVICE_SUPPORT;
    }

    static boolean isMxduSupported() {
        return sFrameworkVersion >= ACCESSORY_FRAMEWORK_VERSION_MXDU_SUPPORT;
    }

    static boolean isFileTransferSupported() {
        // Uses a literal threshold instead of a named constant: 218 or higher passes and 217
        // fails.
        return sFrameworkVersion >= 218;
    }
}
