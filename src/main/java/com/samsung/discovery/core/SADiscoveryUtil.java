/*
 * Keeps a static map of result receivers under random integer keys and sends each accessory event
 * to all of them. addReceiver returns the key a caller later hands to removeReceiver.
 * sendToReceiver builds one bundle per event and sends it to every receiver, with the event as
 * result code. Every access to the map holds the map's lock.
 */
package com.samsung.discovery.core;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.utils.logging.SALog;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands accessory events to the registered result receivers, with the extras of the discovery core.
 */
public class SADiscoveryUtil {
    private static final String TAG = SADiscoveryUtil.class.getSimpleName();

    private static final Map<Integer, ResultReceiver> sReceiverMap = new HashMap<>();

    public static int addReceiver(ResultReceiver receiver) {
        // A key that comes up again replaces the receiver stored under it.
        int key = SADiscoveryConstants.getRandomGenerator();
        synchronized (sReceiverMap) {
            sReceiverMap.put(key, receiver);
        }
        return key;
    }

    public static boolean removeReceiver(int key) {
        synchronized (sReceiverMap) {
            return sReceiverMap.remove(key) != null;
        }
    }

    public static void sendToReceiver(SAFrameworkAccessory accessory, int event, int error) {
        // A null accessory is only logged, and no receiver is told.
        if (accessory == null) {
            SALog.w(TAG, "sendToReceiver: accessory is null, event " + event);
            return;
        }
        Bundle b = new Bundle();
        b.putLong("android.accessory.device.extra.Id", accessory.getId());
        b.putString("android.accessory.device.extra.Name", accessory.getFriendlyName());
        b.putString("android.accessory.device.extra.Address", accessory.getAddress());
        b.putInt("android.accessory.device.extra.Type", accessory.getRole());
        b.putInt("android.accessory.device.extra.Transport", accessory.getConnectivityFlags());
        b.putInt("android.accessory.device.extra.State", accessory.getState());
        b.putInt("android.accessory.device.extra.Error", error);
        // The lock is held while sending, so an add or remove made meanwhile waits until every
        // send is done.
        synchronized (sReceiverMap) {
            for (ResultReceiver receiver : sReceiverMap.values()) {
                receiver.send(event, b);
            }
        }
    }
}
