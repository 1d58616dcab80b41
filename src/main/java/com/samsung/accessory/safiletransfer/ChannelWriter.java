package com.samsung.accessory.safiletransfer;

/**
 * Writes one message on a channel of the current service connection; false when it could not.
 */
public interface ChannelWriter {
    boolean write(byte[] data);
}
