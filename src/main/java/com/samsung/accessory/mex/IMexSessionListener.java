/*
 * Callback contract reporting each delivered message with its bytes written, each received
 * message, and transactions that were cancelled or timed out.
 */
package com.samsung.accessory.mex;

import com.samsung.accessory.session.SAMessageItem;

public interface IMexSessionListener {
    void onMessageDelivered(SAMessageItem item, int bytesWritten);
    void onMessageReceived(SAMessageItem item);
    void onTransactionCancelled(SAMexTransaction mexTransaction);
    void onTransactionTimedOut(SAMexTransaction mexTransaction);
}
