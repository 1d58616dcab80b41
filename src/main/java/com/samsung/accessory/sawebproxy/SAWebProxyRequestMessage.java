/*
 * Wraps one raw web-proxy request frame: the constructor reads the fixed header fields and
 * declared length, and getData later splits the bytes after the header into the ByteBuffers to
 * send. For a plain direct request, the HTTP request line is parsed and sent as its own buffer,
 * and on the first getData call it is replaced by the absolute-URL form with mDataLength
 * recomputed. Secure, proxied or chunked requests pass the bytes after the header through as a
 * single buffer. mIsReadyToConsume makes the rewrite happen at most once.
 */
package com.samsung.accessory.sawebproxy;

import com.samsung.accessory.utils.logging.SASPLog;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

class SAWebProxyRequestMessage {
    private static final String TAG = "SAWebProxyRequestMessage";

    private byte mMainCommand;
    private byte mTypeOfCommand;
    private byte mSubCommand;
    private byte mTransactionID;
    private int mDataLength;
    private byte[] mData;
    private SAWebProxyRequestLine mRequestLine;
    private ByteBuffer[] mDataParts;
    private boolean mIsReadyToConsume = false;

    SAWebProxyRequestMessage(byte[] header) throws SAWebProxyBadRequestException {
        if (header == null) {
            throw new IllegalArgumentException("Invalid request message:null");
        }
        mData= header;
        decodeHeader();
    }

    /**
     * Header layout is main command, sub command, type, transaction ID, then a four-byte length in
     * bytes 4 to 7; a frame shorter than WPROXY_MSG_HEADER_SIZE is rejected.
     */
    void decodeHeader() throws SAWebProxyBadRequestException  {
        if (mData.length >= SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE) {
            mMainCommand = mData[0];
            mSubCommand = mData[1];
            mTypeOfCommand = mData[2];
            mTransactionID = mData[3];
            mDataLength = SAWebProxyConfig.bytesToInt(mData[4], mData[5], mData[6], mData[7]);
            SASPLog.d(TAG, "Main: " + mMainCommand + ", Sub:" + mSubCommand + ", Type: " + mTypeOfCommand + ", TransactionID: " + mTransactionID + ", length: " + mDataLength);
        } else {
            throw new SAWebProxyBadRequestException("Invalid Http Request.. insufficient header!");
        }
    }

    private void parseHttpRequest(boolean isSecure, boolean isViaProxy, boolean isChunked) throws SAWebProxyBadRequestException {
        ByteBuffer buf = ByteBuffer.wrap(this.mData, SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE,
                this.mData.length - SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE);
        // With any flag set the bytes after the header are forwarded untouched and mRequestLine
        // stays null, so a later changeToAbsoluteURL only logs.
        if (isSecure || isViaProxy || isChunked) {
            this.mDataParts = new ByteBuffer[1];
            this.mDataParts[0] = buf;
        } else {
            // The part after the request line stays in buf, so part 0 can later be swapped for a
            // rewritten request line while part 1 is reused.
            buf.position(SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE);
            this.mRequestLine = new SAWebProxyRequestLine(buf);
            this.mDataParts = new ByteBuffer[2];
            byte[] reqLine = this.mRequestLine.getRequestLine().getBytes(Charset.forName("US-ASCII"));
            this.mDataParts[0] = ByteBuffer.wrap(reqLine);
            this.mDataParts[1] = buf;
        }
    }


    void changeToAbsoluteURL() {
        if (this.mRequestLine == null || this.mRequestLine.getAbsoluteRequestLine() == null) {
            SASPLog.d(TAG, "Request message need not be updated");
        } else {
            SASPLog.d(TAG, "Request Message needs to be updated.");
            byte[] reqLine = this.mRequestLine.getAbsoluteRequestLine().getBytes(Charset.forName("US-ASCII"));
            this.mDataParts[0] = ByteBuffer.wrap(reqLine);
            // Length is the bytes from part 1's current position to the end of its backing array
            // plus the new line, e.g. a 100-byte array at position 30 with a 40-byte absolute line
            // gives 110.
            this.mDataLength = (this.mDataParts[1].array().length - this.mDataParts[1].position()) + reqLine.length;
            SASPLog.v(TAG, "New Length:" + this.mDataLength);
        }
    }

    /**
     * These getters widen the signed bytes, so a header byte 0x80 is returned as -128.
     */
    int getMainCommand() {
        return this.mMainCommand;
    }

    int getSubCommand() {
        return this.mSubCommand;
    }

    int getTypeOfCommand() {
        return this.mTypeOfCommand;
    }

    int getTransactionID() {
        return this.mTransactionID;
    }

    /**
     * Returns the first byte after the header, or -1 when the declared length is zero or negative.
     */
    public byte getDataByte() {
        if (this.mDataLength > 0) {
            return this.mData[SAWebProxyConfig.WPROXY_MSG_HEADER_SIZE];
        }
        return (byte) -1;
    }

    boolean isNotification() {
        return this.mMainCommand == SAWebProxyConfig.WPROXY_MSG_MAIN_HTTP_MESSAGE_TRANSFER && this.mSubCommand == (byte) 1
                && this.mTypeOfCommand == SAWebProxyConfig.WPROXY_MSG_TYPE_NOTIFICATION;
    }

    boolean isHttpRequest() {
        if (this.mMainCommand != SAWebProxyConfig.WPROXY_MSG_MAIN_HTTP_MESSAGE_TRANSFER) {
            return false;
        }
        if (this.mSubCommand != SAWebProxyConfig.WPROXY_MSG_SUB_SEND_HTTP_REQUEST
                && this.mSubCommand != SAWebProxyConfig.WPROXY_MSG_SUB_SEND_HTTP_REQUEST_MOBILE_DATA) {
            return false;
        }
        if (this.mTypeOfCommand == SAWebProxyConfig.WPROXY_MSG_TYPE_REQUEST) {
            return true;
        }
        return false;
    }

    boolean isMobileDataRequested() {
        return this.mSubCommand == SAWebProxyConfig.WPROXY_MSG_SUB_SEND_HTTP_REQUEST_MOBILE_DATA;
    }

    int getDataLength() {
        return this.mDataLength;
    }

    /**
     * The flags from the first call decide how the frame is split and whether the request line is
     * rewritten; later calls return the same parts. Returns null when the declared length is not
     * positive, and also when parsing throws before any parts were built, since the exception is
     * only printed.
     */
    ByteBuffer[] getData(boolean isSecure, boolean isViaProxy, boolean isChunked) {
        if (this.mDataLength <= 0) {
            SASPLog.w(TAG, "Length of the data to write is 0!");
            return null;
        }
        if (this.mDataParts == null) {
            try {
                parseHttpRequest(isSecure, isViaProxy, isChunked);
            } catch (SAWebProxyBadRequestException e) {
                e.printStackTrace();
            }
        }
        if (!this.mIsReadyToConsume) {
            if (isSecure || isViaProxy || isChunked) {
                SASPLog.d(TAG, "Request message need not be updated:" + isSecure + " " + isViaProxy + " " + isChunked);
            }else {
                changeToAbsoluteURL();
            }
            this.mIsReadyToConsume = true;
        }
        return this.mDataParts;
    }

    /**
     * If getData already split the frame with a flag set, this parses again as a plain request and
     * replaces mDataParts with the two-part form.
     */
    SAWebProxyRequestLine getRequestLine() throws SAWebProxyBadRequestException {
        SASPLog.w(TAG, "getRequestLine");
        if (this.mRequestLine == null) {
            parseHttpRequest(false,false,false);
        }
        return this.mRequestLine;
    }
}
