/*
 * Builds outgoing web-proxy response frames in buffers taken from SABufferPool. A constructor
 * picks the message type and transaction ID, a payload is copied in after the header space, encode
 * fills in the header in place, and recycle returns the buffer to the pool. The three-argument
 * constructor leaves mData null, so a payload must be set before encode.
 */
package com.samsung.accessory.sawebproxy;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SASPLog;

import java.nio.ByteBuffer;

class SAWebProxyResponseMessage {
    private static final String TAG = "SAWebProxyResponseMessage";
    private byte mTransactionID;
    private SABuffer mData;
    private int mDataLength;
    private byte mMainCommand = SAWebProxyConfig.WPROXY_MSG_MAIN_HTTP_MESSAGE_TRANSFER;
    private byte mSubCommand = (byte) 1;
    private byte mTypeOfCommand;

    /**
     * A notification takes precedence over is4xx when choosing the type; the transaction ID keeps
     * only its low 8 bits, e.g. 300 becomes 44.
     */
    SAWebProxyResponseMessage(int transactionID, boolean isNotification, boolean is4xx) {
        if (isNotification) {
            this.mTypeOfCommand = SAWebProxyConfig.WPROXY_MSG_TYPE_NOTIFICATION;
        } else {
            if (is4xx) {
                this.mTypeOfCommand = SAWebProxyConfig.WPROXY_MSG_TYPE_RESPONSE_NOK;
            } else {
                this.mTypeOfCommand = SAWebProxyConfig.WPROXY_MSG_TYPE_RESPONSE_OK;
            }
        }
        this.mTransactionID = (byte) transactionID;
    }

    SAWebProxyResponseMessage(int transactionID, boolean isNotification, boolean is4xx, byte[] payload) {
        this(transactionID, isNotification, is4xx);
        // An absent or empty payload still gets a header-sized buffer, so encode works with a
        // length of 0.
        if (payload == null || payload.length == 0) {
            this.mDataLength = 0;
            this.mData = SABufferPool.obtainExact(SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE);
            return;
        }
        this.mDataLength = payload.length;
        this.mData = SABufferPool.obtainExact(SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE + payload.length);
        System.arraycopy(payload, 0, this.mData.getBuffer(), SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE, payload.length);
    }

    /**
     * Reads length bytes from payload's current position and advances it; BufferUnderflowException
     * results if fewer remain.
     */
    void setPayload(ByteBuffer payload, int length) {
        this.mDataLength = length;
        this.mData = SABufferPool.obtainExact(length + SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE);
        payload.get(this.mData.getBuffer(), SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE, this.mDataLength);
    }

    int getTransactionID() {
        return this.mTransactionID;
    }

    /**
     * The header is written into the same array that holds the payload, and that array is returned
     * directly.
     */
    byte[] encode() {
        this.mData.getBuffer()[0] = this.mMainCommand;
        this.mData.getBuffer()[1] = this.mSubCommand;
        this.mData.getBuffer()[2] = this.mTypeOfCommand;
        this.mData.getBuffer()[3] = this.mTransactionID;
        byte[] lengthBytes = SAWebProxyConfig.intToBytes(this.mDataLength);
        System.arraycopy(lengthBytes, 0, this.mData.getBuffer(), 4, 4);
        SASPLog.d(TAG, "payloadLength: " + this.mDataLength);
        return this.mData.getBuffer();
    }

    void recycle() {
        if (this.mData != null) {
            this.mData.recycle();
        }
    }
}
