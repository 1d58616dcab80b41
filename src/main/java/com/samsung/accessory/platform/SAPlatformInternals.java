package com.samsung.accessory.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;

import com.samsung.accessory.R;
import com.samsung.accessory.utils.logging.SALog;

import java.util.UUID;

/**
 * Device facts and platform services behind SAPlatformUtils: the maker, the network type reported
 * to the relay server, this framework's own peer id and the consent notification.
 */
public class SAPlatformInternals {
    private static final String TAG = SAPlatformInternals.class.getSimpleName();

    private static final String KEY_UNIQUE_ID = "UniqueId";
    private static final String NOTIFICATION_CHANNEL_ID = "AccessoryPermission";

    /** Relay network types: Wi-Fi is SAPlatformUtils.NETWORK_TYPE_WIFI (0) */
    public static final int NETWORK_TYPE_MOBILE = 1;
    public static final int NETWORK_TYPE_LTE = 2;

    public static boolean isSamsungDevice = false;

    public static void setIsSamsungDevice() {
        isSamsungDevice = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Maps a TelephonyManager network subtype to the relay's type: LTE and later 2, other mobile
     * data 1.
     */
    public static int getMobileNetworkType(int subtype) {
        if (subtype == TelephonyManager.NETWORK_TYPE_LTE || subtype == TelephonyManager.NETWORK_TYPE_NR) {
            return NETWORK_TYPE_LTE;
        }
        return NETWORK_TYPE_MOBILE;
    }

    public static String retrieveUniqueId() {
        return SAPlatformUtils.getSharedPreferences(SAPlatformUtils.ACCESSORY_PREFS, 0)
                .getString(KEY_UNIQUE_ID, null);
    }

    /**
     * "SAP_" and 32 hex digits: the 36 characters of a peer id field.
     */
    public static String generateUniqueId() {
        return SAPlatformUtils.PEERID_PREFIX + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Stores the id that SAPlatformUtils holds.
     */
    public static void storeUniqueId() {
        SAPlatformUtils.getSharedPreferences(SAPlatformUtils.ACCESSORY_PREFS, 0).edit()
                .putString(KEY_UNIQUE_ID, SAPlatformUtils.sMyUniqueId).commit();
    }

    /**
     * Posts the notification that asks the user to let an app use the framework; tapping it opens
     * SAMainActivity, which cancels it on consent.
     *
     * @return the notification id
     */
    public static int showNotification(String label, String packageName) {
        Context context = SAPlatformUtils.getContext();
        int notificationId = packageName.hashCode();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, SAMainActivity.class);
        intent.setAction(label);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("NOTI_ID", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(Html.fromHtml(String.format(context.getString(R.string.agreement_phrase),
                        TextUtils.htmlEncode(label))))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        nm.notify(notificationId, builder.build());
        SALog.i(TAG, "Permission notification " + notificationId + " for " + packageName);
        return notificationId;
    }
}
