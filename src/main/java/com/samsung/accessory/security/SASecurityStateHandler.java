/*
 * Base for the two role handlers. It holds the accessory, the listener that is told of progress,
 * the callback that writes frames on the link, and the SASecurityStore that the subclass fills at
 * start. Auth packets are built from the store and passed to the callback. After confirmation, the
 * store's client or server object yields one AppCipher per provider and consumer pair; each is
 * built on first use and cached in the store's appKeyMap until it is removed or cleaned up.
 * Encrypt and decrypt turn each failure, including an unconfirmed handler, into -1.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.sec.android.WSM.AppCipher;
import com.sec.android.WSM.WSMException;

/**
 * What the server and client state handlers share: the accessory's store, sending auth frames
 * and the app ciphers, one per provider and consumer pair, made from the session key.
 */
abstract class SASecurityStateHandler implements IStateHandler {
    private static final String TAG = SASecurityStateHandler.class.getSimpleName();

    private final SAFrameworkAccessory mAccessory;
    private final IStateListener mListener;
    private final ISASecurityCallback mCallback;
    /**
     * Package-visible so the subclasses can assign it in initializeAuthentication. It is null
     * before that, or when no details were found.
     */
    SASecurityStore mStore;

    SASecurityStateHandler(SAFrameworkAccessory accessory, IStateListener listener, ISASecurityCallback callback) {
        mAccessory = accessory;
        mListener = listener;
        mCallback = callback;
    }

    SAFrameworkAccessory getAccessory() {
        return mAccessory;
    }

    long getId() {
        return mAccessory.getId();
    }

    IStateListener getSecurityListener() {
        return mListener;
    }

    SASecurityStore getStore() {
        return mStore;
    }

    Authp createAuthPacket(int option, SABuffer payload) {
        // The option selects the auth step, and the store supplies the role's crypto state for
        // that step.
        return SASecurityUtil.createAuthPacket(option, getId(), payload, mStore);
    }

    /**
     * @return 0 when the frame is handed to the link
     */
    int sendMessage(long id, SAMessage message) {
        // A null message means the packet produced no frame. A null callback means no owner exists
        // to write the frame.
        if (message == null || mCallback == null) {
            SALog.e(TAG, "Cannot send auth message to accessory Id : " + id);
            return -1;
        }
        // 0 means the frame was handed to the link owner, not that it was delivered. Delivery
        // comes back later through onMessageDispatched.
        mCallback.dispatchMessage(SASecurityUtil.createBuffer(id, message));
        return 0;
    }

    boolean updateEsapKey() {
        if (mStore == null) {
            return false;
        }
        // The key comes from whichever role object the store holds, and the client object is
        // checked first. With neither object, the key is null and the method returns false.
        mStore.mKey = (mStore.mClient != null) ? mStore.mClient.getESAPKey()
                : ((mStore.mServer != null) ? mStore.mServer.getESAPKey() : null);
        return mStore.mKey != null;
    }

    private AppCipher getAppCipher(long providerId, long consumerId) throws WSMException {
        // A cipher exists only after confirmation. Before that, the exception thrown here makes
        // encrypt and decrypt return -1.
        if (mStore == null || !isAuthConfirmed()) {
            throw new WSMException("accessory " + getId() + " is not authenticated");
        }
        final AppCipherKey key = new AppCipherKey(providerId, consumerId);
        // The map is locked so that two threads asking for a new pair build and cache only one
        // cipher.
        synchronized (mStore.appKeyMap) {
            AppCipher cipher = mStore.appKeyMap.get(key);
            if (cipher == null) {
                // One id for the pair, the same on both ends
                final long connectionId = (providerId << 32) | (consumerId & 0xFFFFFFFFL);
                cipher = (mStore.mClient != null) ? SASecurityUtil.getClientCipher(mStore.mClient, getId(), connectionId)
                        : SASecurityUtil.getServerCipher(mStore.mServer, getId(), connectionId);
                mStore.appKeyMap.put(key, cipher);
            }
            return cipher;
        }
    }

    /** Encrypts data[offset, offset + length) in place; returns the new length, -1 on failure. */
    @Override
    public int encrypt(long providerId, long consumerId, byte[] data, int offset, int length) {
        try {
            // Works in place. The returned length may be larger than length, so data must have
            // spare room after offset + length.
            return getAppCipher(providerId, consumerId).encrypt(data, offset, length);
        } catch (WSMException e) {
            SALog.e(TAG, "encrypt failed : " + e.getMessage());
            return -1;
        }
    }

    /** Decrypts data[offset, offset + length) in place; returns the clear length, -1 on failure. */
    @Override
    public int decrypt(long providerId, long consumerId, byte[] data, int offset, int length) {
        try {
            return getAppCipher(providerId, consumerId).decrypt(data, offset, length);
        } catch (WSMException e) {
            SALog.e(TAG, "decrypt failed : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public void removeAppCipher(long providerId, long consumerId) {
        if (mStore != null) {
            // Drops the cached cipher. The next encrypt or decrypt for this pair builds a fresh
            // one.
            mStore.appKeyMap.remove(new AppCipherKey(providerId, consumerId));
        }
    }

    @Override
    public void cleanUp() {
        if (mStore != null) {
            // Only the cached ciphers are dropped. The store and the handler's state stay as they
            // are.
            mStore.appKeyMap.clear();
        }
    }
}
