/*
 * Holds the per-client state for one package and process: a client value derived from pid and
 * package, death callbacks, a connection listener, the open connection IDs, and the session IDs
 * being flushed per connection. A Handler on SAThreadUtil looper 1 runs posted work.
 * SAComponentRegistrar uses the helper for posting, the package name, the SDK version and a single
 * last-error slot that each registrar call overwrites, so the code must be read right after the
 * call. The message methods look up the local end's description, choose source and destination IDs
 * by role, and run SASecurityManager over the bytes after a one-byte prefix.
 */
package com.samsung.accessory.platform;

import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.security.SASecurityManager;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SAFCInstanceHelper {
    private static final String TAG = SAFCInstanceHelper.class.getSimpleName();

    private final String mClientVal;
    private final String mPackageName;
    private Handler mHandler;
    private int mSdkVersionCode;
    /**
     * Holds only the latest result. The lookups inside encryptMessage and decryptMessage also
     * overwrite it.
     */
    private int mLastErrorCode = 0;
    private DeathCallback mDeathCallback;
    private IDeathCallback mIDeathCallback;
    private IServiceConnectionListener mListener;
    private final boolean mIsClientInSameProcess;
    /**
     * CopyOnWriteArrayList, so callers of getConnectionIds can iterate the live list while IDs are
     * added or removed without ConcurrentModificationException.
     */
    private final List<Long> mConnectionIds;
    /**
     * Below KitKat this is a HashMap, otherwise an ArrayMap. Neither is synchronized, and
     * getFlushingSessionIds exposes the live map.
     */
    private final Map<Long, List<Long>> mFlushingSessionIds;

    public SAFCInstanceHelper(String packageName, int pid) {
        mClientVal = SAPlatformUtils.getUniqueClientVal(pid, packageName);
        mPackageName = packageName;
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mFlushingSessionIds = new HashMap<Long, List<Long>>();
        } else {
            mFlushingSessionIds = new ArrayMap<Long, List<Long>>();
        }
        mConnectionIds = new CopyOnWriteArrayList<Long>();
        mIsClientInSameProcess = SAPlatformUtils.isClientInSAPProcess(pid);
        // Every runnable posted through this helper runs on looper 1's thread, not on the
        // caller's.
        Looper looper = SAThreadUtil.getInstance().getLooper(1);
        mHandler = new Handler(looper);
    }

    boolean postToHandler(final Runnable runnable) {
        return mHandler.post(runnable);
    }

    boolean postToHandlerDelayed(final Runnable runnable, long delay) {
        return mHandler.postDelayed(runnable, delay);
    }

    void removeCallback(final Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    String getClientVal() {
        return mClientVal;
    }

    String getPackageName() {
        return mPackageName;
    }

    boolean isClientInSameProcess() {
        return mIsClientInSameProcess;
    }

    int getSdkVersionCode() {
        return mSdkVersionCode;
    }

    int getLastErrorCode() {
        return mLastErrorCode;
    }

    DeathCallback getDeathCallback() {
        return mDeathCallback;
    }

    IDeathCallback getIDeathCallback() {
        return mIDeathCallback;
    }

    void setSdkVersionCode(int sdkVersionCode) {
        mSdkVersionCode = sdkVersionCode;
    }

    void setLastErrorCode(int lastErrorCode) {
        mLastErrorCode = lastErrorCode;
    }

    void setDeathCallback(DeathCallback deathCallback) {
        mDeathCallback = deathCallback;
    }

    void setIDeathCallback(IDeathCallback iDeathCallback) {
        mIDeathCallback = iDeathCallback;
    }

    void setListner(IServiceConnectionListener listner) {
        mListener = listner;
    }

    IServiceConnectionListener getListener() {
        return mListener;
    }

    List<Long> getConnectionIds() {
        return mConnectionIds;
    }

    void addConnectionId(long id) {
        mConnectionIds.add(id);
    }

    /**
     * The long argument cannot narrow to int, so it is boxed and List.remove(Object) runs. This
     * removes the first matching value, not the element at that index.
     */
    void removeConnectionId(long id) {
        mConnectionIds.remove(id);
    }

    Map<Long, List<Long>> getFlushingSessionIds() {
        return mFlushingSessionIds;
    }

    void putFlushingSessionIds(long connId, List<Long> sessionIds) {
        mFlushingSessionIds.put(connId, sessionIds);
    }

    void removeFlushingSessionIds(long connId) {
        mFlushingSessionIds.remove(connId);
    }

    /**
     * Returns the decrypted length plus 1 for the prefix byte, or 1 when the description is
     * missing or decryption gives 0 or less. A failure therefore looks like a message holding only
     * the prefix.
     */
    int decryptMessage(SASessionManager.ServiceConnectionRecord serviceConnectionRecord, byte[] dst, int dstOffset, int size) {
        SAFrameworkServiceDescription desc = null;
        // The local end's ID is looked up: initiatorId when this side initiated, acceptorId
        // otherwise. The lookup also resets this helper's error code.
        desc = serviceConnectionRecord.isInitiator ? SAComponentRegistrar.retrieveFrameworkServiceComponentDescription(serviceConnectionRecord.initiatorId, this) :
                SAComponentRegistrar.retrieveFrameworkServiceComponentDescription(serviceConnectionRecord.acceptorId, this);

        if (desc == null) {
            SALog.e(TAG, "Message Decryption failed.. service description is not found");
            return 1;
        }

        String srcId = "";
        String dstId = "";
        // With role 0 the source is the initiator when isInitiator is true and the acceptor
        // otherwise. Any nonzero role swaps source and destination.
        if (desc.getRole() != 0) {
            srcId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.acceptorId : serviceConnectionRecord.initiatorId;
            dstId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.initiatorId : serviceConnectionRecord.acceptorId;
        } else {
            srcId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.initiatorId : serviceConnectionRecord.acceptorId;
            dstId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.acceptorId : serviceConnectionRecord.initiatorId;
        }
        // The byte at dstOffset is skipped, and decryption works in place over dst. Long.parseLong
        // throws NumberFormatException if either ID is not a decimal number.
        int clearTextLen = SASecurityManager.getInstance(null).decrypt(serviceConnectionRecord.accessoryId, Long.parseLong(srcId),
                Long.parseLong(dstId), dst, dstOffset + 1, size - 1);
        if (clearTextLen <= 0) {
            SALog.e(TAG, "Message Decryption Failed! (" + clearTextLen + ") offset=" + dstOffset + "; length=" + size);
            return 1;
        }
        // For example, dstOffset 10 and size 50 decrypt bytes 11 to 59; a clear length of 40
        // returns 41.
        return clearTextLen + 1;
    }

    /**
     * Mirrors decryptMessage with the same lookup, the same role-based choice of source and
     * destination, and the same prefix byte. It returns the encrypted length plus 1, or 1 on
     * failure.
     */
    int encryptMessage(SASessionManager.ServiceConnectionRecord serviceConnectionRecord, byte[] dst, int dstOffset, int size) {
        SAFrameworkServiceDescription desc = null;
        desc = serviceConnectionRecord.isInitiator ? SAComponentRegistrar.retrieveFrameworkServiceComponentDescription(serviceConnectionRecord.initiatorId, this) :
                SAComponentRegistrar.retrieveFrameworkServiceComponentDescription(serviceConnectionRecord.acceptorId, this);

        if (desc == null) {
            SALog.e(TAG, "Message Encryption failed.. service description is not found");
            return 1;
        }

        String srcId = "";
        String dstId = "";
        if (desc.getRole() != 0) {
            srcId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.acceptorId : serviceConnectionRecord.initiatorId;
            dstId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.initiatorId : serviceConnectionRecord.acceptorId;
        } else {
            srcId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.initiatorId : serviceConnectionRecord.acceptorId;
            dstId = serviceConnectionRecord.isInitiator ? serviceConnectionRecord.acceptorId : serviceConnectionRecord.initiatorId;
        }
        // Goes through this class's encrypt method, while decryptMessage calls SASecurityManager
        // directly.
        int encryptTextLen = encrypt(serviceConnectionRecord.accessoryId, Long.parseLong(srcId), Long.parseLong(dstId), dst, dstOffset + 1, size - 1);
        if (encryptTextLen <= 0) {
            SALog.e(TAG, "Message Encryption failed!! (" + encryptTextLen + ") offset=" + dstOffset + "; length=" + size);
            return 1;
        }
        return encryptTextLen + 1;
    }

    /**
     * Passes every argument unchanged to SASecurityManager.encrypt, using the instance from
     * getInstance(null).
     */
    int encrypt(long accessoryId, long srcId, long dstId, byte[] dst, int dstOffset, int size) {
        return SASecurityManager.getInstance(null).encrypt(accessoryId, srcId, dstId, dst, dstOffset, size);
    }
}
