/*
 * Declares handler operations: writing a message to a session id, creating or closing reserved
 * sessions, and clearing an agent's pending transactions.
 */
package com.samsung.accessory.mex;

import android.os.Handler;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SAMessage;

public interface IMexHandlerInterface {
    int write(long sessionId, SAMessage message);
    boolean closeReservedSession(long sessionId);
    void createReservedSession(SAFrameworkAccessory connection,
            Handler accInfoHandler);
    void clearPendingTransactions(String agentId);
}
