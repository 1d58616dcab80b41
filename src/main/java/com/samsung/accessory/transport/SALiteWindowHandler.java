package com.samsung.accessory.transport;

import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton holding one sender and one receiver window value per accessory id: the
 * dispatcher sends one message at a time per accessory, so its lite sessions share the windows.
 */
public class SALiteWindowHandler {
    private static SALiteWindowHandler sInstance = null;

    private Map<Long, Integer> mSenderWindowMap = null;
    private Map<Long, Integer> mReceiverWindowMap = null;

    public static synchronized SALiteWindowHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SALiteWindowHandler();
        }
        return sInstance;
    }

    @SuppressWarnings("deprecation")
    private SALiteWindowHandler() {
        // android.util.ArrayMap exists only from KitKat (API 19) onward, so older devices fall
        // back to HashMap.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mSenderWindowMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
            mReceiverWindowMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
        } else {
            mSenderWindowMap = Collections.synchronizedMap(new ArrayMap<Long, Integer>());
            mReceiverWindowMap = Collections.synchronizedMap(new ArrayMap<Long, Integer>());
        }
    }

    public void addWindow(long accessoryId) {
        // A new accessory's sender window starts at 0. Its receiver window starts at -1, the same
        // value getReceiverWindow returns for an unknown accessory.
        mSenderWindowMap.put(accessoryId, 0);
        mReceiverWindowMap.put(accessoryId, -1);

    }

    public void removeWindow(long accessoryId) {
        mSenderWindowMap.remove(accessoryId);
        mReceiverWindowMap.remove(accessoryId);
    }

    public void updateSenderWindow(long accessoryId, int value) {
        mSenderWindowMap.put(accessoryId, value);
    }

    public int toggleSenderWindow(long accessoryId) {
        int value;
        // synchronizedMap makes each get or put atomic on its own, but not the pair. Locking on
        // the map (its own mutex) keeps two toggles from reading the same old value and writing
        // one result.
        synchronized (mSenderWindowMap) {
            value = SATransportUtils.toggleWindow(mSenderWindowMap.get(accessoryId));
            mSenderWindowMap.put(accessoryId, value);
        }
        return value;
    }

    public int getSenderWindow(long accessoryId) {
        Integer value = mSenderWindowMap.get(accessoryId);
        return (value != null) ? value.intValue() : -1;
    }

    public void updateReceiverWindow(long accessoryId, int value) {
        mReceiverWindowMap.put(accessoryId, value);
    }

    public int toggleReceiverWindow(long accessoryId) {
        int value;
        synchronized (mReceiverWindowMap) {
            value = SATransportUtils.toggleWindow(mReceiverWindowMap.get(accessoryId));
            mReceiverWindowMap.put(accessoryId, value);
        }
        return value;
    }

    public int getReceiverWindow(long accessoryId) {
        Integer value = mReceiverWindowMap.get(accessoryId);
        return (value != null) ? value.intValue() : -1;
    }
}
