package com.samsung.accessory.utils.buffer;

/**
 * Thrown when bytes do not fit the buffer they are copied into.
 */
public class SaBufferException extends Exception {
    public SaBufferException(String message) {
        super(message);
    }
}
