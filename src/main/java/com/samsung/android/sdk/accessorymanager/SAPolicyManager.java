package com.samsung.android.sdk.accessorymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Connection-manager policy of the accessory manager clients: per connectivity and device category,
 * how many accessories may be connected at once, and how many are. A client hands its policy XML
 * (read by SAPolicyReader) when it connects, e.g.
 * {@code <policy><connectivity type="2"><category id="1" limit="2"/></connectivity></policy>}.
 */
public class SAPolicyManager {
    private static final String TAG = SAPolicyManager.class.getSimpleName();
    private static final String POLICY_PREFS = "SAPolicyPreferences";
    private static final String KEY_LIMIT = "limit:";
    private static final String KEY_COUNT = "count:";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the policy of a client package; its limits apply until the package is removed.
     */
    public static void addCMToPrefs(String packageName, byte[] xml, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml), null);
            String connectivity = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("connectivity".equals(parser.getName())) {
                    connectivity = parser.getAttributeValue(null, "type");
                } else if ("category".equals(parser.getName()) && connectivity != null) {
                    editor.putInt(KEY_LIMIT + packageName + ":" + connectivity + ":" + parser.getAttributeValue(null, "id"),
                            Integer.parseInt(parser.getAttributeValue(null, "limit")));
                }
            }
        } catch (Exception e) {
            SALog.e(TAG, "Invalid policy of " + packageName + " : " + e.getMessage());
            return;
        }
        editor.apply();
    }

    public static void removeCMFromPrefs(String packageName, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(KEY_LIMIT + packageName + ":")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * True when any client gives a policy for the connectivity.
     */
    public static boolean isPolicySupported(int connectivity) {
        for (String key : prefs(SAPlatformUtils.getContext()).getAll().keySet()) {
            if (key.startsWith(KEY_LIMIT) && key.split(":")[2].equals(String.valueOf(connectivity))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lowest limit the clients give for the category: -2 with no policy for the connectivity,
     * -1 when the category has no limit.
     */
    public static int getCMConnectionLimit(byte category, int connectivity) {
        if (!isPolicySupported(connectivity)) {
            return -2;
        }
        int limit = -1;
        for (Map.Entry<String, ?> e : prefs(SAPlatformUtils.getContext()).getAll().entrySet()) {
            String[] key = e.getKey().split(":");
            if (e.getKey().startsWith(KEY_LIMIT) && key[2].equals(String.valueOf(connectivity))
                    && key[3].equals(String.valueOf(category)) && (limit == -1 || (Integer) e.getValue() < limit)) {
                limit = (Integer) e.getValue();
            }
        }
        return limit;
    }

    /**
     * Connected accessories of the category: -2 / -1 as for the limit.
     */
    public static int getConnections(byte category, int connectivity) {
        int limit = getCMConnectionLimit(category, connectivity);
        if (limit < 0) {
            return limit;
        }
        return prefs(SAPlatformUtils.getContext()).getInt(KEY_COUNT + connectivity + ":" + category, 0);
    }

    public static void updateConnections(byte category, int connections, int connectivity) {
        prefs(SAPlatformUtils.getContext()).edit().putInt(KEY_COUNT + connectivity + ":" + category, connections).apply();
    }
}
