package com.samsung.accessory.connectivity.bt;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The thread to run to handle for health scale service.
 *
 */
public class SAScaleReaderThread implements Runnable {

    private final static String TAG = SAScaleReaderThread.class.getSimpleName();

    private BluetoothSocket mSocket;

    private static final int mBufferSize = 128;

    private InputStream mInStream;
    private OutputStream mOutStream;

    private final int BT_CONNECTION_STATE_NONE = 0;
    private final int BT_CONNECTION_STATE_CONNECTED = 1;
    private int mBtConnectionState = BT_CONNECTION_STATE_NONE;

    private final int SAP_STATE_NONE = 0;
    private final int SAP_STATE_SESSION_OPENED = 1;
    private final int SAP_STATE_USER_DATA_RECEIVED = 2;
    private final int SAP_STATE_SESSION_CLOSED = 3;

    private int mSapState = SAP_STATE_NONE;

    //@formatter:off
    private final byte[] session_accepted = {0x7E, 0x20, (byte) 0xFF, 0x00, 0x04, 0x60,
                                               (byte) 0x83, 0x0A, 0x01, 0x7E};

    private final byte[] session_closed = {0x7E, 0x20, (byte) 0xFF, 0x00, 0x03, 0x60,
                                             (byte) 0x84, 0x0A, 0x7E};
  //@formatter:on

    private final int LENGTH_INDEX = 4;
    private final byte START_MARKER = 0x7E;
    private final byte END_MARKER = 0x7E;
    private final int HEADER_LEN = 6;
    private SAPMessage mSapMessage = null;
    private byte[] sFragment = null;
    private int mStrmDataLen = 0;
    private int packLen = 0;
    private boolean isStreamingData = false;
    private ByteBuffer sHolder = ByteBuffer.allocate(256);

    private final byte SAP_TCP_ESCAPE_CHARACTER = 0x7D;
    private final byte SAP_TCP_FRAME_MARKER = 0x7E;/* used to frame data */
    private final byte SAP_FRAME_MARKER_REPLACEMENT = 0x5E; /* replacement */
    private final byte SAP_ESCAPE_CHAR_REPLACEMENT = 0x5D; /* replacement */

    /**
     * Static class to encapsulate the packet format.
     *
     */
    private static class SAPMessage {
        private byte[] mBinaryPayload;

        /**
         * Method to get the Message Bytes
         *
         * @return Array of bytes
         */
        public byte[] getMessageBytes() {
            return mBinaryPayload.clone();
        }

        /**
         * Method to set the Message Bytes
         *
         * @param msgbytes Array of bytes
         */
        public void setMessageBytes(byte[] msgbytes) {
            mBinaryPayload = new byte[msgbytes.length];
            System.arraycopy(msgbytes, 0, mBinaryPayload, 0, msgbytes.length);
        }
    }

    /**
     * Constructor function to create a new SAScaleReaderThread object. Also,
     * acquires streams from socket.
     *
     * @param socket BluetoothSocket.
     */
    public SAScaleReaderThread(BluetoothSocket socket) {
        try {
            mSocket = socket;
            mOutStream = socket.getOutputStream();
            mInStream = socket.getInputStream();
            mBtConnectionState = BT_CONNECTION_STATE_CONNECTED;
        } catch (IOException e) {
            mBtConnectionState = BT_CONNECTION_STATE_NONE;
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Function to read the contents of the input stream buffer.
     *
     * @return SAPMessage.
     */
    private SAPMessage read() {
        int length = 0;
        SAPMessage message = null;
        byte[] value = new byte[mBufferSize];

        for (int i = 0; i < mBufferSize; i++) {
            value[i] = 0;
        }

        if (mInStream != null) {
            try {
                length = mInStream.read(value);
            } catch (IOException e) {
                SALog.i(TAG, "BT socket closed");

                try {
                    if (mInStream != null) {
                        mInStream.close();
                    }
                    mInStream = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    if (mOutStream != null) {
                        mOutStream.close();
                    }
                    mOutStream = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mBtConnectionState = BT_CONNECTION_STATE_NONE;
            }
        }

        if (length > 0) {
            message = handleReceivedMsg(value, length);
            SALog.i(TAG, "read exit");
            return message;
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        SALog.i(TAG, "BEGIN ReadThread - " + this);

        mSapState = SAP_STATE_NONE;
        SAPMessage msg;

        while (mBtConnectionState == BT_CONNECTION_STATE_CONNECTED) {
            msg = read();

            if (msg != null) {
                if (mSapState == SAP_STATE_NONE) {
                    mSapState = SAP_STATE_SESSION_OPENED;
                    SALog.i(TAG, "Open session");
                    sendMessage(session_accepted);
                } else if (mSapState == SAP_STATE_USER_DATA_RECEIVED) {
                    mSapState = SAP_STATE_SESSION_CLOSED;
                    SALog.i(TAG, "Close session");
                    sendMessage(session_closed);
                } else if (mSapState == SAP_STATE_SESSION_OPENED) {
                    mSapState = SAP_STATE_USER_DATA_RECEIVED;
                    SALog.i(TAG, "User data received");
                    // Handle the data
                    Intent intent = new Intent("android.accessory.service.action.SCALE_DATA_IND");
                    intent.putExtra("SCALE_DATA", msg.getMessageBytes());
                    intent.setPackage("com.sec.android.service.health");
                    SAPlatformUtils.getContext().sendBroadcast(intent, "com.sec.android.service.health.permission.SENSOR");
                    intent.setPackage("com.sec.android.app.shealth");
                    SAPlatformUtils.getContext().sendBroadcast(intent, "com.sec.android.service.health.permission.SENSOR");
                    SAPlatformUtils.getContext().sendBroadcast(intent, "com.sec.android.service.health.permission.SWEIGHTSENSOR");
                } else {
                    SALog.w(TAG, "Invalid state : " + mSapState);
                }
            } else {
                SALog.w(TAG, "SAP message is not valid. ignore");
            }
        }

        if (!SAThreadUtil.getInstance().quitThread(4)) {
            SALog.w(TAG, "Error while closing BT scale reader thread");
        }
    }

    /**
     * Function to send the message to the peer device. This message will be
     * sent via socket outputstream to bluetooth stack.
     *
     * @param message the message
     */
    private void sendMessage(byte[] message) {
        if (mOutStream != null) {
            try {
                mOutStream.write(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Function to parse the protocol framed data.
     *
     * @param value Array of bytes
     * @param length Integer length
     * @return SAPMessage
     */
    private SAPMessage handleReceivedMsg(byte[] value, int length) {
        byte[] rawArray = new byte[length];
        System.arraycopy(value, 0, rawArray, 0, length);
        byte[] pvalue = stripEscapeSequenceFromFrame(rawArray);
        length = pvalue.length;

        if (pvalue[0] == START_MARKER && !isStreamingData) {
            SALog.i(TAG, "Start Marker Found value.length=" + length + " Length=" + LENGTH_INDEX);

            // Packet Start Marker Detected
            // Take Pack Length , decision factor if orphaned packet or End
            // Marker Error
            mSapMessage = null;
            if (length <= LENGTH_INDEX) {
                // Orphaned Start Marker Received
                isStreamingData = true;
                sFragment = new byte[0];
                sFragment = appendToFragment(pvalue, sFragment);
                mStrmDataLen = 0;
                return null;
            } else {
                packLen = ((pvalue[3] & 0xff) << 8 | (pvalue[4]) & 0xff);
                int index = packLen + HEADER_LEN;
                if (index > length) {
                    // Streaming Data
                    SALog.i(TAG, "Streaming Data" + index);
                    isStreamingData = true;
                    sFragment = new byte[0];
                    sFragment = appendToFragment(pvalue, sFragment);
                    mStrmDataLen = packLen;
                    return null;
                } else if ((index - 1) >= length) {
                    SALog.i(TAG, "Array Index Crossing ..." + index + " " + length);
                    sFragment = new byte[0];
                    mStrmDataLen = 0;
                    isStreamingData = false;
                    return null;
                } else {
                    if (pvalue[index - 1] == END_MARKER) {
                        SALog.i(TAG, "End Packet Marker found " + (index - 1));
                        /* Length = packet length - start and end marker */
                        byte[] payLoad = new byte[index - 2];
                        System.arraycopy(pvalue, 1, payLoad, 0, index - 2);
                        mSapMessage = parseProtocolFrame(payLoad);
                        isStreamingData = false;
                    } else {
                        SALog.i(TAG, "Packet END Marker not found ERROR ");
                        /* END Marker Not Found in SAP Frame. */
                        sFragment = new byte[0];
                        mStrmDataLen = 0;
                        isStreamingData = false;
                        return null;
                    }
                }
            }
        } else {
            SALog.i(TAG, "Streaming Data Received");
            if (isStreamingData) {
                sFragment = appendToFragment(pvalue, sFragment);
                if (mStrmDataLen == 0 && sFragment.length > 4) {
                    mStrmDataLen = ((sFragment[3] & 0xff) << 8) | (sFragment[4] & 0xff);
                }
                if (sFragment.length < (mStrmDataLen + HEADER_LEN)) {
                    // Streaming Data Not Completed yet.
                    // Wait for Complete Frame
                    SALog.i(TAG, "Still Streaming Data not Completed");
                    mSapMessage = null;
                    return null;
                } else if (sFragment[((mStrmDataLen + HEADER_LEN) - 1)] == END_MARKER) {
                    SALog.i(TAG, "Streaming Data Receiving OVER");

                    // End Marker Found, Pass the SAP Data
                    /* Length = packet length - start and end marker */
                    byte[] stripedArray = new byte[((mStrmDataLen + HEADER_LEN) - 2)];
                    System.arraycopy(sFragment, 1, stripedArray, 0,
                            ((mStrmDataLen + HEADER_LEN) - 2));

                    SALog.i(TAG, "sFragment Data=> " + sFragment.length);
                    SALog.i(TAG, "stripedArray Data=> " + stripedArray.length);

                    sFragment = new byte[0];
                    mStrmDataLen = 0;
                    isStreamingData = false;
                    mSapMessage = parseProtocolFrame(stripedArray);
                } else {
                    SALog.i(TAG, "All Data is received but No End Marker error " + mStrmDataLen);
                    SALog.i(TAG, "sFragment Data=> " + sFragment.length);
                    sFragment = new byte[0];
                    mStrmDataLen = 0;
                    isStreamingData = false;
                    mSapMessage = null;
                }
            } else {
                mSapMessage = null;
                SALog.w(TAG, "Invalid Data Received");
            }
        }
        return mSapMessage;
    }

    /**
     * Function to append the current fragment to the previous fragment.
     *
     * @param currentfragment the currentfragment
     * @param previousfragment the previousfragment
     * @return Array of bytes
     */
    private byte[] appendToFragment(byte[] currentfragment, byte[] previousfragment) {
        byte[] value = new byte[previousfragment.length + currentfragment.length];
        System.arraycopy(previousfragment, 0, value, 0, previousfragment.length);
        System.arraycopy(currentfragment, 0, value, previousfragment.length, currentfragment.length);
        return value;
    }

    /**
     * Function to strip the control characters from the frame.
     *
     * @param source the source
     * @return Array of bytes
     */
    private byte[] stripEscapeSequenceFromFrame(byte[] source) {
        int length = source.length;
        byte[] destination;

        int i = 0;
        int startCopyPos = 0;
        int increment = 0;
        ByteBuffer holder = length > sHolder.capacity() ? ByteBuffer.allocate(length) : sHolder;
        holder.rewind();

        for (; i < length; i++) {
            if (source[i] == SAP_TCP_ESCAPE_CHARACTER) {
                if (i + 1 < length) {
                    // More data in the buffer,copy all previous data
                    holder.put(source, startCopyPos, i - startCopyPos);

                    if (SAP_FRAME_MARKER_REPLACEMENT == source[i + 1]) {
                        // Substitution escape sequence detected.replace with
                        // 0x7E
                        holder.put(SAP_TCP_FRAME_MARKER);
                    } else if (SAP_ESCAPE_CHAR_REPLACEMENT == source[i + 1]) {
                        // Substitution escape sequence detected.replace with
                        // 0x7D
                        holder.put(SAP_TCP_ESCAPE_CHARACTER);
                    } else {
                        // Unknown escape sequence: keep the escape character
                        // and continue copying from the next byte
                        holder.put(SAP_TCP_ESCAPE_CHARACTER);
                        startCopyPos = i + 1;
                        continue;
                    }
                    // moving the start offset to the next position
                    startCopyPos = i + 2;
                    increment++;
                    i++;
                }
            }
        }

        // Copy the remaining part of the array in source
        if (i != startCopyPos)// Means last few values are not copied
        {
            holder.put(source, startCopyPos, i - startCopyPos);
        }
        destination = new byte[length - increment];
        // Get the wrapped content
        System.arraycopy(holder.array(), holder.arrayOffset(), destination, 0,
                destination.length);
        return destination;
    }

    /**
     * Function to parse the protocol frame into a message.
     *
     * @param source the source
     * @return SAPMessage
     */
    private SAPMessage parseProtocolFrame(byte[] source) {
        byte[] postStrippedStream = source;
        int payloadLength = postStrippedStream.length < 4 ? 0
                : getPayloadLength(postStrippedStream) & 0xffff;
        byte[] binaryPayload = new byte[payloadLength];
        try {
            System.arraycopy(postStrippedStream, 4, binaryPayload, 0, binaryPayload.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            SALog.e(TAG, "Array index out of bound");
            return null;
        }
        SAPMessage bMsgObject = new SAPMessage();
        bMsgObject.setMessageBytes(binaryPayload);
        return bMsgObject;
    }

    /**
     * Function to get the payload length from the packet.
     *
     * @param packet the packet
     * @return the payload length
     */
    private short getPayloadLength(byte[] packet) {
        byte[] bytes = new byte[2];
        ByteBuffer bb = ByteBuffer.allocate(2);
        System.arraycopy(packet, 2, bytes, 0, 2);
        bb.put(bytes);
        bb.position(0);
        return bb.getShort();
    }
}
