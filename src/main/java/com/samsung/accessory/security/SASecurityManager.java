package com.samsung.accessory.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnection;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Authentication of each accessory through its state handler (server or client role), and the
 * app data ciphers that the authenticated session key yields. While an accessory authenticates,
 * this is the link listener of its connection (the auth frames carry no SAP header).
 */
public class SASecurityManager implements IStateListener, IConnectionEventListener {
    private static final String TAG = SASecurityManager.class.getSimpleName();

    /** Role of this side, as the peer description reports it */
    public static final int ROLE_CLIENT = 1;
    public static final int ROLE_SERVER = 2;

    private static SASecurityManager sInstance;

    private final Map<Long, IStateHandler> mStateHandlers = new ConcurrentHashMap<Long, IStateHandler>();
    private final Map<Long, ISASecurityCallback> mCallbacks = new ConcurrentHashMap<Long, ISASecurityCallback>();
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    /** The timeout's token per accessory: the handler matches tokens by identity, not a boxed id. */
    private final Map<Long, Object> mTimeoutTokens = new ConcurrentHashMap<Long, Object>();

    private SASecurityManager() {
    }

    public static synchronized SASecurityManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SASecurityManager();
        }
        return sInstance;
    }

    /**
     * Starts authenticating an accessory whose peer description has succeeded, in this side's
     * peer description role. The outcome comes to the callback (false: already reported there);
     * the accessory is attached only after onAuthenticationSuccess.
     */
    public boolean initializeAuthentication(SAFrameworkAccessory accessory, int role, ISASecurityCallback callback) {
        cleanUp(accessory.getId());
        mCallbacks.put(accessory.getId(), callback);
        return startHandler(accessory, role, SASecurityConstants.FRESH_AUTH);
    }

    private boolean startHandler(SAFrameworkAccessory accessory, int role, int event) {
        final ISASecurityCallback callback = mCallbacks.get(accessory.getId());
        final IStateHandler handler = (role == ROLE_SERVER)
                ? new SASecurityServerStateHandler(accessory, this, callback)
                : new SASecurityClientStateHandler(accessory, this, callback);
        mStateHandlers.put(accessory.getId(), handler);
        if (!handler.initializeAuthentication(accessory, event)) {
            SALog.e(TAG, "Authentication could not start for accessory Id : " + accessory.getId());
            if (mStateHandlers.remove(accessory.getId(), handler) && mCallbacks.remove(accessory.getId()) != null) {
                callback.onAuthenticationError(accessory);
            }
            return false;
        }
        return true;
    }

    /**
     * An auth frame received from the accessory.
     * @return -1 if no authentication expects it, 1 if reading should wait for the outcome
     */
    @Override
    public int onMessageReceived(long accessoryId, SABuffer msg) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        return (handler != null) ? handler.messageReceived(msg) : -1;
    }

    /** An auth frame from ISASecurityCallback.dispatchMessage has been written on the link. */
    @Override
    public void onMessageDispatched(long accessoryId, long msgId, SAMessageItem item, int result) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        if (handler != null) {
            handler.messageDispatched(item);
        }
    }

    /** The end of the accessory's link ends its authentication and ciphers. */
    @Override
    public void onConnectionStateChanged(long accessoryId, int state, int reason) {
        if (state == SAConnection.CONNECTION_STATUS_OPEN && reason == SAConnection.CONNECTION_ERROR_NONE) {
            return;
        }
        mCallbacks.remove(accessoryId);
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        if (handler != null) {
            handler.connectionStateChanged(state, reason);
        }
        cleanUp(accessoryId);
    }

    public boolean isAuthConfirmed(long accessoryId) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        return handler != null && handler.isAuthConfirmed();
    }

    public void cleanUp(long accessoryId) {
        mCallbacks.remove(accessoryId);
        final Object token = mTimeoutTokens.remove(accessoryId);
        if (token != null) {
            mTimeoutHandler.removeCallbacksAndMessages(token);
        }
        final IStateHandler handler = mStateHandlers.remove(accessoryId);
        if (handler != null) {
            handler.cleanUp();
        }
    }

    /**
     * Encrypts app data in place with the cipher of the provider and consumer pair; the caller
     * leaves 100 bytes of room after the data.
     * @return length of the encrypted data, or -1
     */
    public int encrypt(long accessoryId, long providerId, long consumerId, byte[] data, int offset, int length) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        if (handler == null) {
            SALog.e(TAG, "encrypt: no authenticated accessory " + accessoryId);
            return -1;
        }
        return handler.encrypt(providerId, consumerId, data, offset, length);
    }

    /**
     * Decrypts app data in place.
     * @return length of the clear data, or -1
     */
    public int decrypt(long accessoryId, long providerId, long consumerId, byte[] data, int offset, int length) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        if (handler == null) {
            SALog.e(TAG, "decrypt: no authenticated accessory " + accessoryId);
            return -1;
        }
        return handler.decrypt(providerId, consumerId, data, offset, length);
    }

    public void removeAppCipher(long accessoryId, long providerId, long consumerId) {
        final IStateHandler handler = mStateHandlers.get(accessoryId);
        if (handler != null) {
            handler.removeAppCipher(providerId, consumerId);
        }
    }

    @Override
    public void onAuthenticationStarted(final SAFrameworkAccessory accessory) {
        SALog.i(TAG, "Authentication started for accessory Id : " + accessory.getId());
        final long accessoryId = accessory.getId();
        final Object token = timeoutToken(accessoryId);
        mTimeoutHandler.removeCallbacksAndMessages(token);
        mTimeoutHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                final IStateHandler handler = mStateHandlers.get(accessoryId);
                if (handler != null) {
                    handler.authTimedOut();
                }
            }
        }, token, SystemClock.uptimeMillis() + SASecurityConstants.AUTH_TIMEOUT);
    }

    private Object timeoutToken(long accessoryId) {
        return mTimeoutTokens.computeIfAbsent(accessoryId, id -> new Object());
    }

    @Override
    public void onAuthenticationSuccess(SAFrameworkAccessory accessory) {
        SALog.i(TAG, "Authentication success for accessory Id : " + accessory.getId());
        mTimeoutHandler.removeCallbacksAndMessages(timeoutToken(accessory.getId()));
        final ISASecurityCallback callback = mCallbacks.get(accessory.getId());
        if (callback != null) {
            callback.onAuthenticationSuccess(accessory);
        }
    }

    @Override
    public void onAuthenticationError(SAFrameworkAccessory accessory) {
        SALog.e(TAG, "Authentication failed for accessory Id : " + accessory.getId());
        final ISASecurityCallback callback = mCallbacks.get(accessory.getId());
        cleanUp(accessory.getId());
        if (callback != null) {
            callback.onAuthenticationError(accessory);
        }
    }

    /**
     * The peer asked for the other role: the accessory's handler is replaced by one of that role.
     */
    @Override
    public int onSwitchRoleRequested(SAFrameworkAccessory accessory, int event, SABuffer data) {
        final IStateHandler current = mStateHandlers.get(accessory.getId());
        final int role = (current instanceof SASecurityServerStateHandler) ? ROLE_CLIENT : ROLE_SERVER;
        SALog.i(TAG, "Switching role to " + role + " for accessory Id : " + accessory.getId());
        return startHandler(accessory, role, event) ? 0 : -1;
    }
}
