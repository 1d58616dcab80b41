/*
 * Connects the SDK's abstract SABufferAccessor to the local SABufferPool and SABuffer classes by
 * forwarding each call to them. Loading the class installs an instance as the accessor's DEFAULT.
 * Pool methods go to SABufferPool's static methods, and per-buffer methods go to the SABuffer that
 * is passed in.
 */
package com.samsung.accessory.utils.buffer;

import android.content.Context;

import com.samsung.android.sdk.accessory.SABufferAccessor;

class SABufferAccessorImpl extends SABufferAccessor {
    // 512KB
    private static final int DEFAULT_CACHE_SIZE_LOW_RAM = 0x80000;
    // 1MB
    private static final int DEFAULT_CACHE_SIZE = 0x100000;
    // 2MB
    private static final int MAX_CHUNK_SIZE = 0x200000;

    // Register this implementation as the default accessor
    static {
        // This runs once, when the class is loaded, so DEFAULT is set only after something loads
        // this class.
        DEFAULT = new SABufferAccessorImpl();
    }

    @Override
    protected boolean recycle(SABuffer buf) {
        return buf.recycle();
    }

    @Override
    protected void initializePool(Context context) {
        // The pool is set up only once, so later calls leave the existing pool and its size
        // unchanged, even with a different context.
        if (!SABufferPool.isInitialised()) {
            // The pool size is 0x700000 (7MB), or 0x280000 (2.5MB) on a low-memory device.
            int size = 0x700000;
            if (SABufferPool.isLowMemoryDevice(context)) {
                size = 0x280000;
            }
            SABufferPool.initialise(new SABufferPoolConfig(context, "SaBufferPool-SDK", size, MAX_CHUNK_SIZE));
        }
    }

    @Override
    protected void clearCache(int percentage) {
        SABufferPool.clearCache(percentage);
    }

    @Override
    protected String dump() {
        // Checking first keeps dump from reading the pool before initializePool has run.
        return SABufferPool.isInitialised() ? SABufferPool.dump() : "Bufferpool not initialized!";
    }

    @Override
    protected SABuffer obtain(int length) {
        return SABufferPool.obtain(length);
    }

    @Override
    protected SABuffer obtainExact(int length) {
        return SABufferPool.obtainExact(length);
    }

    /**
     * This method and the ones after it call the given buffer directly, so a null buf throws
     * NullPointerException.
     */
    @Override
    protected void setOffset(SABuffer buf, int offset) {
        buf.setOffset(offset);
    }

    @Override
    protected void setPayloadlength(SABuffer buf, int payloadlength) {
        buf.setPayloadLength(payloadlength);
    }

    @Override
    protected byte[] getBuffer(SABuffer buf) {
        return buf.getBuffer();
    }

    @Override
    protected int getOffset(SABuffer buf) {
        return buf.getOffset();
    }

    @Override
    protected int getlength(SABuffer buf) {
        return buf.getLength();
    }

    @Override
    protected int getPayloadlength(SABuffer buf) {
        return buf.getPayloadLength();
    }

    @Override
    protected byte[] extractPayload(SABuffer buf) {
        return buf.extractPayload();
    }

    @Override
    protected void extractFrom(SABuffer buf, byte[] src, int srcOffset, int length) throws SaBufferException {
        // Any SaBufferException from the buffer passes through to the caller unchanged.
        buf.extractFrom(src, srcOffset, length);
    }
}
