/*
 * Measures how long Bluetooth and SCS connections last, keyed by device address, through one
 * process-wide instance. addBluetoothDeviceAddress or addSCSDeviceAddress stores the current time
 * for an address. The matching get method removes that entry and returns the whole minutes elapsed
 * since then. A get without an earlier add, or a second get for the same address, returns 0, and
 * all four methods synchronize on the instance.
 */
package com.samsung.accessory.utils.logging;

import android.content.Context;
import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SAUsageDuration {
    public static final String TAG = "SAUsageDuration";

	/**
	 * Maps each address to its start time in epoch milliseconds; an entry lives from an add until
	 * the matching get removes it.
	 */
	private Map<String, Long> mBluetoothDeviceMap = null;

	private Map<String, Long> mSCSDeviceMap = null;

	private static SAUsageDuration sSAUsageDuration = null;

    public static final int USAGE_LIMIT_MINUTE = 5;

    /**
     * Only ever false here, so the calendar breakdowns it guards are not logged.
     */
    private boolean Debug = false;

    private SAUsageDuration() {
        // android.util.ArrayMap exists only from API 19, so older releases use HashMap; both are
        // wrapped in synchronized maps.
        if(SAPlatformUtils.isApiLevelBelowKitKat()) {
	    	mBluetoothDeviceMap = Collections.synchronizedMap(new HashMap<String, Long>());
	    	mSCSDeviceMap = Collections.synchronizedMap(new HashMap<String, Long>());
	    } else {
	    	mBluetoothDeviceMap = Collections.synchronizedMap(new ArrayMap<String, Long>());
	    	mSCSDeviceMap = Collections.synchronizedMap(new ArrayMap<String, Long>());
	    }
    }

    /**
     * Lazily creates the single instance under the class lock. The context is only null-checked,
     * not stored; a null context returns null instead of the instance.
     */
    public static  SAUsageDuration getInstance(Context context) {
    	if(context == null) {
    		SALog.e(TAG, "context is null.");
    		return null;
    	}

    	synchronized (SAUsageDuration.class) {
	        if(sSAUsageDuration == null) {
	        	sSAUsageDuration = new SAUsageDuration();
	        }
    	}
        return sSAUsageDuration;
    }

    public synchronized void addBluetoothDeviceAddress(String destroyedDeviceAddress) {
    	if(destroyedDeviceAddress == null) {
    		SALog.e(TAG, "BT address is null! Cannot add");
    		return;
    	}

        // Adding an address again restarts its timing: the old start time is discarded and
        // replaced by the current time.
        if (mBluetoothDeviceMap.containsKey(destroyedDeviceAddress)) {
            SALog.i(TAG, "BT Device already exists, so will remove it");
            mBluetoothDeviceMap.remove(destroyedDeviceAddress);
        }
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {

            long connectedTimeMillis = calendar.getTimeInMillis();
            if (Debug) {
                SALog.e(TAG,
                    "BT Connected Time: " + "Y" + calendar.get(Calendar.YEAR) + ".M" + (calendar.get(Calendar.MONTH) +1) + ".D"
                    + calendar.get(Calendar.DATE) + " " +
                    calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
            }
            mBluetoothDeviceMap.put(destroyedDeviceAddress, connectedTimeMillis);
        }
    }

    /**
     * Returns elapsed whole minutes, truncated. Example: a start at 1000000 and a read at 1330000
     * give 330000 ms, and 330000 / 60000 = 5. The result is 0 for a null or unknown address, and
     * when the clock reads the same as or earlier than the start.
     */
    public synchronized int getBluetoothUsageDuration(String address) {
    	if(address == null) {
    		SALog.e(TAG, "BT Device address is null!");
    		return 0;
    	}

        if (!mBluetoothDeviceMap.containsKey(address)) {
        	SALog.e(TAG, "BT Device does not exist!");
            return 0;
        }

        SALog.d(TAG, "Get and Remove BT connectedTimeMillis from Map.");
        long usageDuration = 0;
        // The entry is removed before the computation, so each add yields at most one duration.
        long connectedTimeMillis = mBluetoothDeviceMap.remove(address);
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {

            long disConnectedTimeMillis = calendar.getTimeInMillis();
            if (Debug) {
                SALog.e(TAG,
                    "BT DisConnected Time: " + "Y" + calendar.get(Calendar.YEAR) + ".M" + (calendar.get(Calendar.MONTH) +1) + ".D"
                    + calendar.get(Calendar.DATE) + " " +
                    calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
            }

            long diffTimeMillis = (disConnectedTimeMillis - connectedTimeMillis);
            // A non-positive difference, such as after the wall clock was set back, leaves the
            // result at 0.
            if (diffTimeMillis > 0) {
                usageDuration = diffTimeMillis/(1000 * 60);
            }
        }
        SALog.d(TAG, "BT UsageDuration : " + (int)usageDuration);
        return (int)usageDuration;
    }

    /**
     * Same contract as addBluetoothDeviceAddress, applied to the SCS map.
     */
    public synchronized void addSCSDeviceAddress(String destroyedDeviceAddress) {
        if(destroyedDeviceAddress == null) {
    		SALog.e(TAG, "SCS address is null! Cannot add");
    		return;
    	}

        if (mSCSDeviceMap.containsKey(destroyedDeviceAddress)) {
            SALog.i(TAG, "SCS Device already exists, so will remove it");
            mSCSDeviceMap.remove(destroyedDeviceAddress);
        }
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {
            long connectedTimeMillis = calendar.getTimeInMillis();
            if (Debug) {
                SALog.e(TAG,
                    "SCS Connected Time: " + "Y" + calendar.get(Calendar.YEAR) + ".M" + (calendar.get(Calendar.MONTH) +1) + ".D"
                    + calendar.get(Calendar.DATE) + " " +
                    calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
            }
            mSCSDeviceMap.put(destroyedDeviceAddress, connectedTimeMillis);
        }
    }

    /**
     * Same computation as getBluetoothUsageDuration, against the SCS map.
     */
    public synchronized int getSCSUsageDuration(String address) {
    	if(address == null) {
    		SALog.e(TAG, "SCS Device address is null!");
    		return 0;
    	}

        if (!mSCSDeviceMap.containsKey(address)) {
        	SALog.e(TAG, "SCS Device does not exist!");
            return 0;
        }

        SALog.d(TAG, "Get and Remove SCS connectedTimeMillis from Map.");
        long usageDuration = 0;
        long connectedTimeMillis = mSCSDeviceMap.remove(address);
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {

            long disConnectedTimeMillis = calendar.getTimeInMillis();
            if (Debug) {
                SALog.e(TAG,
                    "SCS DisConnected Time: " + "Y" + calendar.get(Calendar.YEAR) + ".M" + (calendar.get(Calendar.MONTH) +1) + ".D"
                    + calendar.get(Calendar.DATE) + " " +
                    calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
            }

            long diffTimeMillis = (disConnectedTimeMillis - connectedTimeMillis);
            if (diffTimeMillis > 0) {
                usageDuration = diffTimeMillis/(1000 * 60);
            }
        }
        SALog.d(TAG, "SCS UsageDuration : " + (int)usageDuration);
        return (int)usageDuration;
    }
}
