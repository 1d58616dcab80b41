/*
 * Bridges the transport manager and message exchange sessions. It registers itself as the
 * transport's callback on construction and records which session belongs to each accessory id when
 * a session is configured. It then routes incoming transport events back to that session or to its
 * listener. configureSession or configureLiteSession must run for an accessory before that
 * accessory's received, delivered or flushed events reach anyone; until then, or after cleanUp,
 * those events are logged and dropped. The session map is shared between configuring calls and
 * transport callbacks, so it is wrapped in a synchronized map.
 */
package com.samsung.accessory.mex;

import android.util.ArrayMap;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.transport.ITransportListener;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryEventItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SAMexTransportInterface implements ITransportListener {
    private static final String TAG = SAMexTransportInterface.class.getSimpleName();
    /**
     * Keyed by accessory id with one session per accessory, so configuring again for the same id
     * replaces the earlier session.
     */
    private Map<Long, SASession> mSessionMap;

    SAMexTransportInterface() {
        getTransportManager().registerMexCallback(this);
        // Both branches produce the same synchronized wrapper; the platform check only picks the
        // backing map type.
        if (SAPlatformUtils.isApiLevelBelowKitKat()) {
            mSessionMap = Collections.synchronizedMap(new HashMap<Long, SASession>());
        } else {
            mSessionMap = Collections.synchronizedMap(new ArrayMap<Long, SASession>());
        }
    }

    public void configureSession(SAFrameworkAccessory accessory, SASession session) {
        // Hands the accessory's connectivity, version and mode settings plus the fixed values 4, 0
        // and 0 to the transport, then records the session so later callbacks for this accessory
        // can find it.
        getTransportManager().configureSession(accessory.getId(), session.getId(), 4, 0, 0,
                accessory.getConnectivityFlags(), accessory.getVersion(), accessory.getTlMode(), accessory.getClMode());
        mSessionMap.put(accessory.getId(), session);
    }

    public void configureLiteSession(SAFrameworkAccessory accessory, SASession session, int threshold) {
        // The lite variant passes the caller's threshold where the full variant passes fixed
        // values, and it sends no TL mode.
        getTransportManager().configureLiteSession(accessory.getId(), session.getId(), threshold,
                accessory.getConnectivityFlags(), accessory.getVersion(), accessory.getClMode());
        mSessionMap.put(accessory.getId(), session);
    }

    public void cleanUp(long connectionId) {
        // After removal, later transport events for this id log a warning and return; an id that
        // was never mapped is a no-op.
        mSessionMap.remove(connectionId);
    }

    public int sendMessage(long accessoryId, SAMessage message) {
        return getTransportManager().sendMessage(accessoryId, message);
    }

    @Override
    public void onConnectionStateChanged(SAAccessoryEventItem eventItem) {
    }

    @Override
    public void onMessageReceived(long accessoryId, long sessionId, SAMessage message) {
        ISessionEventListener sessionListener = getMexSessionListener(accessoryId);
        if (sessionListener == null) {
            SALog.w(TAG, "onMessageReceived(): Cannot find session listener for "
                    + " Message exchange session! " + accessoryId);
            return;
        }

        // Wraps the raw message with both its accessory and session ids, so the listener receives
        // them together.
        SAMessageItem messageItem = new SAMessageItem(accessoryId, sessionId);
        messageItem.setMessage(message);
        sessionListener.onMessageReceived(messageItem);
    }

    @Override
    public void onMessageDelivered(long accessoryId, long sessionId, SAMessageItem messageItem, int error) {
        ISessionEventListener sessionListener = getMexSessionListener(accessoryId);
        if (sessionListener == null) {
            SALog.w(TAG, "onMessageDelivered(): Cannot find session listener for "
                    + " Message exchange session! " + accessoryId);
            return;
        }
        sessionListener.onMessageDelivered(messageItem, error);
    }

    /**
     * Lost messages are not forwarded to any session.
     */
    public void onMessageLost(long accessoryId, long sessionId) {
    }

    public void onSessionSpaceAvailable(long accessoryId, long unDespatchedDataAmount) {
        // Unlike the other callbacks, this one notifies the session itself rather than its
        // listener, and unDespatchedDataAmount is not used.
        SASession session = getMexSession(accessoryId);
        if (session != null) {
            session.onSpaceAvailable();
        } else {
            SALog.w(TAG, "Failed to give the space available callback! " + "Accessory:" + accessoryId + " not found");
        }
    }

    @Override
    public void onSessionFlushed(long accessoryId, long unDespatchedDataAmount) {
        ISessionEventListener sessionListener = getMexSessionListener(accessoryId);
        if (sessionListener == null) {
            SALog.w(TAG, "Mex Session for accessory: " + accessoryId + "not found");
            return;
        }
        sessionListener.onFlushed();
    }

    private SASession getMexSession(long accessoryId) {
        return mSessionMap.get(accessoryId);
    }

    private ISessionEventListener getMexSessionListener(long accessoryId) {
        SASession session = getMexSession(accessoryId);
        // Returns null both when no session is mapped and when the session's own listener is null,
        // so callers need only one null check.
        if (session == null) {
            return null;
        }
        return session.getListener();
    }

    private SATransportManager getTransportManager() {
        return SATransportManager.getInstance();
    }
}
