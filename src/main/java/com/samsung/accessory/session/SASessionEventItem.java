/*
 * Groups the accessory, session and transaction ids that identify one session event. The
 * constructor sets each value once, and the class exposes them only through getters.
 */
package com.samsung.accessory.session;

public class SASessionEventItem {

    private long _accessoryId;

    private long _sessionId;

    private long _transactionId;

    /**
     * No checks are made, so any long value is stored as given.
     */
    public SASessionEventItem(long accessoryId,
                            long sessionId,
                            long transactionId) {

        this._accessoryId = accessoryId;
        this._sessionId = sessionId;
        this._transactionId = transactionId;
    }

    public long getAccessoryId() {
        return _accessoryId;
    }

    public long getSessionId() {
        return _sessionId;
    }

    public long getTransactionId() {
        return _transactionId;
    }
}
