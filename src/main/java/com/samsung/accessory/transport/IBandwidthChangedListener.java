package com.samsung.accessory.transport;

/**
 * Told when the bandwidth of a connectivity changes, so its credits can be split again.
 */
public interface IBandwidthChangedListener {
    void onBandwidthchanged(int connectivity, long currentBandwidth);
}
