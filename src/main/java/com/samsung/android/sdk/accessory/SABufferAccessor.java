/*
 * Gives package code one shared accessor whose abstract operations obtain, fill, inspect and
 * recycle pooled SABuffer objects. The concrete subclass is loaded by name and is expected to set
 * DEFAULT during its static initialization, so callers should use getDefault rather than read the
 * field directly.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SaBufferException;

public abstract class SABufferAccessor {
    private static final String BUFFER_ACCESSOR_IMPL_CLASS = "com.samsung.accessory.utils.buffer.SABufferAccessorImpl";
    public static SABufferAccessor DEFAULT;

    protected abstract void clearCache(int cacheId);

    protected abstract String dump();

    protected abstract void extractFrom(SABuffer buffer, byte[] data, int offset, int length) throws SaBufferException;

    protected abstract byte[] extractPayload(SABuffer buffer);

    protected abstract byte[] getBuffer(SABuffer buffer);

    protected abstract int getOffset(SABuffer buffer);

    protected abstract int getPayloadlength(SABuffer buffer);

    protected abstract int getlength(SABuffer buffer);

    protected abstract void initializePool(Context context);

    protected abstract SABuffer obtain(int size);

    protected abstract SABuffer obtainExact(int size);

    protected abstract boolean recycle(SABuffer buffer);

    protected abstract void setOffset(SABuffer buffer, int offset);

    protected abstract void setPayloadlength(SABuffer buffer, int length);

    /**
     * Synchronized so that concurrent first calls do not race while loading the implementation.
     * Returns null if that class is absent, or if its initialization does not assign DEFAULT.
     */
    public static synchronized SABufferAccessor getDefault() {
        if (DEFAULT != null) {
            return DEFAULT;
        }
        // Initializing the implementation class is expected to assign DEFAULT.
        try {
            Class cls = Class.forName(BUFFER_ACCESSOR_IMPL_CLASS);
            if (cls != null) {
                // Forces static initialization with the class loader that found the class.
                Class.forName(BUFFER_ACCESSOR_IMPL_CLASS, true, cls.getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return DEFAULT;
    }
}
