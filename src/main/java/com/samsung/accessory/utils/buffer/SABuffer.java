package com.samsung.accessory.utils.buffer;

/**
 * A byte array from SABufferPool. The array may be longer than the buffer: getLength() counts the
 * bytes asked of the pool, from index 0. The payload is the window of getPayloadLength() bytes
 * starting at getOffset(); the bytes before it are room for headers.
 */
public class SABuffer {
    private final byte[] mBuffer;
    private final int mLength;
    private int mOffset;
    private int mPayloadLength;
    private boolean mRecycled;

    SABuffer(byte[] buffer, int length) {
        mBuffer = buffer;
        mLength = length;
        mPayloadLength = length;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getBufferLength() {
        return mBuffer.length;
    }

    public int getLength() {
        return mLength;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getPayloadLength() {
        return mPayloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        mPayloadLength = payloadLength;
    }

    /**
     * Hands the array back to the pool. Returns false when this buffer was already recycled, so
     * the array is never pooled twice. The buffer must not be used afterwards.
     */
    public synchronized boolean recycle() {
        if (mRecycled) {
            return false;
        }
        mRecycled = true;
        return SABufferPool.recycle(mBuffer);
    }

    /**
     * Returns a new array holding a copy of the payload.
     */
    public byte[] extractPayload() {
        byte[] payload = new byte[mPayloadLength];
        System.arraycopy(mBuffer, mOffset, payload, 0, mPayloadLength);
        return payload;
    }

    /**
     * Returns a pool buffer of exactly the payload's size holding a copy of it at offset 0.
     */
    public SABuffer extractPayloadBuffer() {
        SABuffer buffer = SABufferPool.obtainExact(mPayloadLength);
        System.arraycopy(mBuffer, mOffset, buffer.mBuffer, 0, mPayloadLength);
        return buffer;
    }

    /**
     * Copies length bytes of src from srcOffset to index 0; they become the payload.
     */
    public void extractFrom(byte[] src, int srcOffset, int length) throws SaBufferException {
        if (src == null || srcOffset < 0 || length < 0 || srcOffset + length > src.length || length > mLength) {
            throw new SaBufferException("cannot copy " + length + " bytes into a buffer of " + mLength);
        }
        System.arraycopy(src, srcOffset, mBuffer, 0, length);
        mOffset = 0;
        mPayloadLength = length;
    }
}
