/*
 * Sends usage data two ways: events through the analytics SDK, which setConfiguration configures,
 * and an app-usage survey broadcast built by logAppUsageEvent. The broadcast path first checks the
 * device, the OS level and a survey-mode feature flag. It then builds a Bundle whose extra field
 * is a JSON description of the client package, produced by getJsonInformationOfApp and getVersion.
 */
package com.samsung.accessory.utils.logging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.context.sdk.samsunganalytics.Configuration;
import com.samsung.context.sdk.samsunganalytics.LogBuilders;
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungAnalyticsLogging {

    private static final String TAG = "SamsungAnalytics";

    /**
     * Samsung Analytics tracking IDs.
     */
    private static final String SAP_TRACKING_ID = "YOUR_SAP_TRACKING_ID";
    private static final String SDK_TRACKING_ID = "YOUR_SDK_TRACKING_ID";
    private static final String TRACKING_VERSION = "1.0";

    /**
     * Feature code sent with the app usage survey.
     */
    private static final String SDK_FEATURE_CODE = "SBKS";

    //SEP Internal
    private static final String SEC_FLOATING_FEATURE_CONTEXT_SERVICE_ENABLE_SURVEY_MODE =
            "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE";

    private static final String DIAGMON_APP_PACKAGE = "com.sec.android.diagmonagent";

    private static final String COM_SEC_ANDROID_DIAGMONAGENT_INTENT_USE_APP_FEATURE_SURVEY =
            "com.sec.android.diagmonagent.intent.USE_APP_FEATURE_SURVEY";

    private static final String KEY_TRACKING_ID = "tracking_id";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_EXTRA = "extra";

    private static final String SM_SDK_ID = "Galaxy Accessory SDK";
    private static final String KEY_SM_SDK_ID = "sm_sdk_id";
    private static final String KEY_SM_SDK_CLIENT_PKG_NAME = "sm_sdk_client_pkg_name";
    private static final String KEY_SM_SDK_CLIENT_PKG_VERSION = "sm_sdk_client_pkg_version";

    /**
     * Registers the tracking ID and version with the SDK and lets it generate the device
     * identifier itself.
     */
    public static void setConfiguration(Application application) {
        SamsungAnalytics.setConfiguration(application, new Configuration()
                .setTrackingId(SAP_TRACKING_ID)
                .setVersion(TRACKING_VERSION)
                .enableAutoDeviceId());
    }

    /**
     * Sends an event log with a single dimension.
     */
    public static void insertLog(String feature, String area, String value) {
        // Wraps the single area/value pair as the event's only dimension, with feature as the
        // event name.
        Map<String, String> map = new HashMap<String, String>();
        map.put(area, value);
        SamsungAnalytics.getInstance().sendLog(new LogBuilders.EventBuilder()
                .setEventName(feature)
                .setDimension(map)
                .build());
    }

    /**
     * Variant that passes a caller-built dimension map to the builder as is.
     */
    public static void insertLog(String value, Map<String, String> map) {
        SamsungAnalytics.getInstance().sendLog(new LogBuilders.EventBuilder()
                .setEventName(value)
                .setDimension(map)
                .build());
    }

    /**
     * Each check returns after only logging, so callers get no result; the broadcast goes out only
     * when all checks pass.
     */
    public static void logAppUsageEvent(Context context, String packageName) {

        if (!SAPlatformUtils.isSamsungDevice()) {
            SALog.d(TAG, "logAppUsageEvent, not supported for Non Samsung device");
            return;
        }

        if (SAPlatformUtils.isApiLevelBelowNougat()) {
            SALog.d(TAG, "logAppUsageEvent, not supported for < N OS");
            return;
        }

        SALog.d(TAG, "logAppUsageEvent for " + packageName);

        boolean isSurveyMode = false;
        // The feature class may be missing or may fail on some builds, so both RuntimeException
        // and NoClassDefFoundError end the call instead of crashing it.
        try {
            isSurveyMode = SemFloatingFeature.getInstance().getBoolean(SEC_FLOATING_FEATURE_CONTEXT_SERVICE_ENABLE_SURVEY_MODE);
        } catch (RuntimeException | NoClassDefFoundError runTimeException) {
            SALog.e(TAG, "Error while invoking SEP API");
            runTimeException.printStackTrace();
            return;
        }

        // A false flag is treated as missing user consent and stops the survey.
        if (!isSurveyMode) {
            SALog.e(TAG, "User consent not provided to collect logging data");
            return;
        }

        // context is first used below, so a null value is rejected here, after the device and
        // feature checks.
        if (context == null) {
            SALog.e(TAG, "Context is null");
            return;
        }

        Bundle data = new Bundle();
        data.putString(KEY_TRACKING_ID, SDK_TRACKING_ID);
        data.putString(KEY_FEATURE, SDK_FEATURE_CODE);
        // extra carries the JSON string; if the version lookup fails, it still holds the SDK id
        // and the package name.
        data.putString(KEY_EXTRA, getJsonInformationOfApp(context, packageName));

        Intent intent = new Intent();
        intent.setAction(COM_SEC_ANDROID_DIAGMONAGENT_INTENT_USE_APP_FEATURE_SURVEY);
        intent.putExtras(data);
        // setPackage limits delivery to receivers in the DIAGMON_APP_PACKAGE package.
        intent.setPackage(DIAGMON_APP_PACKAGE);
        context.sendBroadcast(intent);
    }

    /**
     * Produces an object with sm_sdk_id set to SM_SDK_ID, sm_sdk_client_pkg_name set to
     * packageName and sm_sdk_client_pkg_version set to the version. A JSONException keeps the keys
     * added before it, and a null value makes JSONObject.put leave that key out.
     */
    private static String getJsonInformationOfApp(Context context, String packageName) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(KEY_SM_SDK_ID, SM_SDK_ID);
            jsonObject.put(KEY_SM_SDK_CLIENT_PKG_NAME, packageName);
            jsonObject.put(KEY_SM_SDK_CLIENT_PKG_VERSION, getVersion(context, packageName));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SALog.d(TAG, "getJsonInformationOfApp " + jsonObject.toString());
        return jsonObject.toString();

    }

    /**
     * Returns the package's versionName, or an empty string when the package is not installed or
     * no PackageManager is available; versionName itself may be null.
     */
    private static String getVersion(Context context, String packageName) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            if(pm != null){
                versionName = pm.getPackageInfo(packageName, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SALog.d(TAG, "package do not exist: " + packageName);
            e.printStackTrace();
        }
        return versionName;
    }
}
