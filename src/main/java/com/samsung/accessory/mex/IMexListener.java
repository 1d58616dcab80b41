/*
 * Callback contract for incoming session data and for the acknowledgement status of sent
 * transactions.
 */
package com.samsung.accessory.mex;

import com.samsung.accessory.session.SAMessage;

public interface IMexListener {
    int onDataReceived(long sessionId, SAMessage message);
    void onAckReceived(SAMexTransaction mexTransaction, int status);
}
