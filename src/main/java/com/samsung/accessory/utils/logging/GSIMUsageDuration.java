package com.samsung.accessory.utils.logging;

import android.content.Context;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that records, per device address, the epoch millis at which a Bluetooth or SCS
 * connection was added, and later turns that into elapsed whole minutes when the duration is
 * queried; the two maps are independent, so one address can be timed in both at once.
 */
public class GSIMUsageDuration {
    /**
     * Created lazily by getInstance under the class lock; the Context passed there is only checked
     * for null and is not kept.
     */
    private static GSIMUsageDuration sGSIMUsageDuration = null;

    public final static String TAG = GSIMUsageDuration.class.getSimpleName();

    /**
     * When true, each add and query also logs its timestamp broken into local calendar fields,
     * with the month shifted from zero-based to one-based.
     */
    private boolean Debug = false;

    public static final int USAGE_LIMIT_MINUTE = 5;

    /**
     * Maps a Bluetooth address to its connect time in epoch millis; an entry lives from
     * addBluetoothDeviceAddress until getBluetoothUsageDuration removes it.
     */
    private Map<String, Long> mBluetoothDeviceMap = null;
    private Map<String, Long> mSCSDeviceMap = null;

    private GSIMUsageDuration() {
        // HashMap is chosen below KitKat and ArrayMap otherwise; either way the map is wrapped as
        // synchronized, and every access in this class also runs inside a synchronized method.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mBluetoothDeviceMap = Collections.synchronizedMap(new HashMap<String, Long>());
            mSCSDeviceMap = Collections.synchronizedMap(new HashMap<String, Long>());
        } else {
            mBluetoothDeviceMap = Collections.synchronizedMap(new ArrayMap<String, Long>());
            mSCSDeviceMap = Collections.synchronizedMap(new ArrayMap<String, Long>());
        }
    }

    public static GSIMUsageDuration getInstance(Context context) {
        // A null context returns null instead of the instance, so callers must check the result
        // before use.
        if (context == null) {
            SALog.e(TAG, "context is null.");
            return null;
        }

        synchronized (GSIMUsageDuration.class) {
            if (sGSIMUsageDuration == null) {
                sGSIMUsageDuration = new GSIMUsageDuration();
            }
        }
        return sGSIMUsageDuration;
    }

    /**
     * Calling this again for an address already present restarts its timing: the old start is
     * removed and replaced by the current time.
     */
    public synchronized void addBluetoothDeviceAddress(String address) {
        if (address == null) {
            SALog.e(TAG, "BT address is null! Cannot add");
            return;
        }

        if (mBluetoothDeviceMap.containsKey(address)) {
            SALog.i(TAG, "BT Device already exists, so will remove it");
            mBluetoothDeviceMap.remove(address);
        }

        /**
         * Get Current Time
         */
        Calendar c = Calendar.getInstance();
        if (c != null) {
            final long bt_connectedTimeMillis = c.getTimeInMillis();

            if (Debug) {
                SALog.e(TAG, "BT Connected Time: Y" + c.get(Calendar.YEAR) + ".M" + (c.get(Calendar.MONTH) + 1) + ".D"
                                         + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                         + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
            }

            mBluetoothDeviceMap.put(address, bt_connectedTimeMillis);
        }
    }

    /**
     * Consumes the entry: the stored start time is removed, so a second call for the same address
     * returns 0 until it is added again.
     */
    public synchronized int getBluetoothUsageDuration(String address) {
        int mUsageDuration = 0;

        if (address == null) {
            SALog.e(TAG, "BT Device address is null!");
            return mUsageDuration;
        }

        if (!mBluetoothDeviceMap.containsKey(address)) {
            SALog.e(TAG, "BT Device does not exist!");
            return mUsageDuration;
        }

        /**
         * Get connected time from map
         */
        SALog.d(TAG, "Get and Remove BT connectedTimeMillis from Map.");
        // Unboxing cannot hit null here, because the containsKey check passed and put only ever
        // stores a primitive time.
        final long prev_bt_connectedTimeMillis = mBluetoothDeviceMap.remove(address);

        /**
         * Get DisConnected Time
         */
        Calendar c = Calendar.getInstance();
        if (c != null) {
            final long bt_disconnectedTimeMillis = c.getTimeInMillis();

            if (Debug) {
                SALog.e(TAG, "BT DisConnected Time: Y" + c.get(Calendar.YEAR) + ".M" + (c.get(Calendar.MONTH) + 1)
                                         + ".D" + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                         + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
            }

            // A zero or negative gap, such as when the clock moved backwards, leaves the result at
            // 0.
            if (bt_disconnectedTimeMillis - prev_bt_connectedTimeMillis > 0) {
                // Integer division truncates to whole minutes, so a gap of 179,999 ms gives 179999
                // / 60000 = 2.
                mUsageDuration = (int) ((bt_disconnectedTimeMillis - prev_bt_connectedTimeMillis) / (1000 * 60));
            }
        }

        SALog.d(TAG, "BT UsageDuration : " + mUsageDuration);
        return mUsageDuration;
    }

    /**
     * Same restart-on-duplicate behaviour as addBluetoothDeviceAddress, but kept in the SCS map.
     */
    public synchronized void addSCSDeviceAddress(String address) {
        if (address == null) {
            SALog.e(TAG, "SCS address is null! Cannot add");
            return;
        }

        if (mSCSDeviceMap.containsKey(address)) {
            SALog.i(TAG, "SCS Device already exists, so will remove it");
            mSCSDeviceMap.remove(address);
        }

        /**
         * Get Current Time
         */
        Calendar c = Calendar.getInstance();
        if (c != null) {
            final long scs_connectedTimeMillis = c.getTimeInMillis();

            if (Debug) {
                SALog.e(TAG, "SCS Connected Time: Y" + c.get(Calendar.YEAR) + ".M" + (c.get(Calendar.MONTH) + 1) + ".D"
                                         + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                         + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
            }

            mSCSDeviceMap.put(address, scs_connectedTimeMillis);
        }
    }

    /**
     * Same consume-and-measure steps as getBluetoothUsageDuration, reading and removing from the
     * SCS map.
     */
    public synchronized int getSCSUsageDuration(String address) {
        int mUsageDuration = 0;

        if (address == null) {
            SALog.e(TAG, "SCS Device address is null!");
            return mUsageDuration;
        }

        if (!mSCSDeviceMap.containsKey(address)) {
            SALog.e(TAG, "SCS Device does not exist!");
            return mUsageDuration;
        }

        /**
         * Get connected time from map
         */
        SALog.d(TAG, "Get and Remove SCS connectedTimeMillis from Map.");
        final long prev_scs_connectedTimeMillis = mSCSDeviceMap.remove(address);

        /**
         * Get DisConnected Time
         */
        Calendar c = Calendar.getInstance();
        if (c != null) {
            final long scs_disconnectedTimeMillis = c.getTimeInMillis();

            if (Debug) {
                SALog.e(TAG, "SCS DisConnected Time: Y" + c.get(Calendar.YEAR) + ".M" + (c.get(Calendar.MONTH) + 1)
                                         + ".D" + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                                         + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
            }

            if (scs_disconnectedTimeMillis - prev_scs_connectedTimeMillis > 0) {
                // For example, a start stored 300,000 ms before this call yields 300000 / 60000 =
                // 5 minutes; the cast to int is applied after the division.
                mUsageDuration =
                        (int) ((scs_disconnectedTimeMillis - prev_scs_connectedTimeMillis) / (1000 * 60));
            }
        }

        SALog.d(TAG, "SCS UsageDuration : " + mUsageDuration);
        return mUsageDuration;
    }
}
