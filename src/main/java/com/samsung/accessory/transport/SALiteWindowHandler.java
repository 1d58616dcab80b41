/*
 * Keeps one sender and one receiver window integer per id in two synchronized maps. addWindow
 * seeds both values and removeWindow drops both. The getters answer -1 for an id that has no
 * entry. The toggle methods read the current value, pass it through SATransportUtils.toggleWindow
 * and store the result.
 */
package com.samsung.accessory.transport;

import android.util.ArrayMap;

import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton holding one sender and one receiver window value per id. Every caller
 * passes the accessory id: the dispatcher sends one message at a time per accessory, so its lite
 * sessions share the windows. The transport manager adds them when the link opens.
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
        // android.util.ArrayMap only exists from API 19 (KitKat), so older platforms fall back to
        // HashMap; both are wrapped so that single calls are thread-safe.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mSenderWindowMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
            mReceiverWindowMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
        } else {
            mSenderWindowMap = Collections.synchronizedMap(new ArrayMap<Long, Integer>());
            mReceiverWindowMap = Collections.synchronizedMap(new ArrayMap<Long, Integer>());
        }
    }

    public void addWindow(long sessionId) {
        mSenderWindowMap.put(sessionId, 0);
        // The sender starts at 0, while the receiver starts at -1, the same value
        // getReceiverWindow returns for an unknown id.
        mReceiverWindowMap.put(sessionId, -1);

    }

    public void removeWindow(long sessionId) {
        mSenderWindowMap.remove(sessionId);
        mReceiverWindowMap.remove(sessionId);
    }

    public void updateSenderWindow(long sessionId, int value) {
        mSenderWindowMap.put(sessionId, value);
    }

    public int toggleSenderWindow(long sessionId) {
        int value;
        // Collections.synchronizedMap locks on the wrapper itself, so holding it makes get plus
        // put one step; without it two toggles could read the same value and one update would be
        // lost.
        synchronized (mSenderWindowMap) {
            value = SATransportUtils.toggleWindow(mSenderWindowMap.get(sessionId));
            mSenderWindowMap.put(sessionId, value);
        }
        return value;
    }

    public int getSenderWindow(long sessionId) {
        Integer value = mSenderWindowMap.get(sessionId);
        // An id never added, or already removed, reads as -1 rather than throwing.
        return (value != null) ? value.intValue() : -1;
    }

    public void updateReceiverWindow(long sessionId, int value) {
        mReceiverWindowMap.put(sessionId, value);
    }

    public int toggleReceiverWindow(long sessionId) {
        int value;
        synchronized (mReceiverWindowMap) {
            value = SATransportUtils.toggleWindow(mReceiverWindowMap.get(sessionId));
            mReceiverWindowMap.put(sessionId, value);
        }
        return value;
    }

    public int getReceiverWindow(long sessionId) {
        Integer value = mReceiverWindowMap.get(sessionId);
        return (value != null) ? value.intValue() : -1;
    }
}
