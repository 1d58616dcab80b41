/*
 * Declares two no-argument notifications, one for foreground and one for background service
 * transitions.
 */
package com.samsung.accessory.safiletransfer;

public interface FTServiceCallback {
    void onServiceForeground();
    void onServiceBackground();
}
