/*
 * Tracks one fragment as an attached SABuffer plus an index. The mode chosen at construction fixes
 * which index values mean not fragmented, first, intermediate and last. Callers compare getIndex
 * against those getters. The buffer accessors delegate to the attached buffer, so setBuffer must
 * be called before them.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.utils.buffer.SABuffer;

class SAFragment {
    private static final int DATA_INDEX_INTERMEDIATE_FRAGMENT = 1;
    private static final int DATA_INDEX_NOT_FRAGMENT = 0;
    private static final int DATA_LAST_FRAGMENT = 2;
    static final int DATA_MODE = 1;
    private static final int MSG_INDEX_FIRST_FRAGMENT = 1;
    private static final int MSG_INDEX_INTERMEDIATE_FRAGMENT = 2;
    private static final int MSG_INDEX_NOT_FRAGMENT = 0;
    private static final int MSG_LAST_FRAGMENT = 3;
    static final int MSG_MODE = 2;
    private SABuffer mBuffer;
    private int mIndex;
    private int mIndexFirstFragment;
    private int mIndexIntermediateFragment;
    private int mIndexLastFragment;
    private int mIndexNotFragmemt;

    int getIndexNotFragment() {
        return this.mIndexNotFragmemt;
    }

    int getIndexFirstFragment() {
        return this.mIndexFirstFragment;
    }

    int getIndexIntermediateFragment() {
        return this.mIndexIntermediateFragment;
    }

    int getIndexLastFragment() {
        return this.mIndexLastFragment;
    }

    /**
     * In data mode the first and intermediate indices are both 1, so the index alone cannot tell
     * those two apart there. Message mode uses 0, 1, 2 and 3. Any other mode logs an error and
     * leaves all four indices at 0.
     */
    SAFragment(int mode) {
        if (mode != DATA_MODE) {
            if (mode != MSG_MODE) {
                Log.e("[SA_SDK]", "invalid fragment mode!");
                return;
            }
            this.mIndexNotFragmemt = MSG_INDEX_NOT_FRAGMENT;
            this.mIndexFirstFragment = MSG_INDEX_FIRST_FRAGMENT;
            this.mIndexIntermediateFragment = MSG_INDEX_INTERMEDIATE_FRAGMENT;
            this.mIndexLastFragment = MSG_LAST_FRAGMENT;
            return;
        }
        this.mIndexNotFragmemt = DATA_INDEX_NOT_FRAGMENT;
        this.mIndexFirstFragment = DATA_INDEX_INTERMEDIATE_FRAGMENT;
        this.mIndexIntermediateFragment = DATA_INDEX_INTERMEDIATE_FRAGMENT;
        this.mIndexLastFragment = DATA_LAST_FRAGMENT;
    }

    void setIndex(int index) {
        this.mIndex = index;
    }

    void setBuffer(SABuffer buffer) {
        this.mBuffer = buffer;
    }

    /**
     * Throws NullPointerException if no buffer was set.
     */
    byte[] getBuffer() {
        return this.mBuffer.getBuffer();
    }

    int getIndex() {
        return this.mIndex;
    }

    int getPayloadLength() {
        return this.mBuffer.getPayloadLength();
    }

    int getOffset() {
        return this.mBuffer.getOffset();
    }

    /**
     * Does nothing when no buffer was ever set.
     */
    void recycleBuffer() {
        SABuffer buffer = this.mBuffer;
        if (buffer != null) {
            buffer.recycle();
        }
    }
}
