/*
 * Callbacks a transport uses to report, per accessory and session id, incoming and lost messages,
 * connection changes, freed session space, flushes and per-message delivery status; the delivery
 * callback has an empty default body, so implementers may leave it out.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.discovery.core.SAAccessoryEventItem;

public interface ITransportListener {
    public abstract void onMessageReceived(long accessoryId, long sessionId, SAMessage message);
    public abstract void onMessageLost(long accessoryId, long sessionId);
    public abstract void onConnectionStateChanged(SAAccessoryEventItem item);
    public abstract void onSessionSpaceAvailable(long accessoryId, long sessionId);
    public abstract void onSessionFlushed(long accessoryId, long sessionId);

    /** Delivery status of a message sent on the session (0 delivered). */
    public default void onMessageDelivered(long accessoryId, long sessionId, SAMessageItem messageItem, int error) {
    }
}
