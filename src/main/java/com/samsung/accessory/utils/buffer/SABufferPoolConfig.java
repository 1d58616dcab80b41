package com.samsung.accessory.utils.buffer;

import android.content.Context;

/**
 * Sizes of SABufferPool: the bytes it may hold and the longest array it keeps.
 */
public class SABufferPoolConfig {
    private final String mName;
    private final int mTotalSize;
    private final int mMaxChunkSize;

    public SABufferPoolConfig(Context context, String name, int totalSize, int maxChunkSize) {
        mName = name;
        mTotalSize = totalSize;
        mMaxChunkSize = maxChunkSize;
    }

    public String getName() {
        return mName;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public int getMaxChunkSize() {
        return mMaxChunkSize;
    }
}
