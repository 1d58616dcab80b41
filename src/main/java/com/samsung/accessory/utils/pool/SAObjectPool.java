package com.samsung.accessory.utils.pool;

import java.util.ArrayDeque;

/**
 * Keeps up to a fixed number of recycled objects; obtain() reuses one of them or has the factory
 * make a new one. mTag names the pool.
 */
class SAObjectPool<T> {
    protected String mTag = "SAObjectPool";
    private final int mMaxSize;
    private final SAObjectPoolFactory<T> mFactory;
    private final ArrayDeque<T> mFree = new ArrayDeque<>();

    SAObjectPool(int maxSize, SAObjectPoolFactory<T> factory) {
        mMaxSize = maxSize;
        mFactory = factory;
    }

    public synchronized T obtain() {
        T item = mFree.poll();
        return item != null ? item : mFactory.create();
    }

    /**
     * Items beyond the pool size are dropped.
     */
    public synchronized void recycle(T item) {
        if (item != null && mFree.size() < mMaxSize) {
            mFree.push(item);
        }
    }
}
