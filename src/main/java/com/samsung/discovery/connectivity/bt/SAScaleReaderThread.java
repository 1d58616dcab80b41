/*
 * Runs a per-socket reader thread that reassembles escaped, marker-delimited frames from a
 * Bluetooth stream and walks a three-step session with the sender. run loops while the connection
 * state is connected and calls read, which pulls up to 128 bytes. read passes them to
 * handleReceivedMsg, which strips escape pairs and checks the start marker, length field and end
 * marker. handleReceivedMsg buffers partial frames in sFragment across calls, and
 * parseProtocolFrame turns a complete frame into an SAPMessage holding its payload. The first
 * valid message is answered with the session-accepted frame, the second's payload is broadcast as
 * an intent, and the third is answered with the session-closed frame.
 */
package com.samsung.discovery.connectivity.bt;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Scale Reader
 */
public class SAScaleReaderThread extends Thread {

    private static final String TAG = SAScaleReaderThread.class.getSimpleName();
    /**
     * The socket and both of its streams are closed together by read when a read throws.
     */
    private BluetoothSocket mSocket;

    private OutputStream mOutStream;

    private InputStream mInStream;

    private final int BT_CONNECTION_STATE_NONE  = 0;
    private final int BT_CONNECTION_STATE_CONNECTED = 1;

    /**
     * run loops only while this is CONNECTED. The constructor sets it once both streams are
     * obtained, and read sets it back to NONE after a read failure, which ends the loop.
     */
    private int mBtConnectionState = BT_CONNECTION_STATE_NONE;
    /**
     * SAP State info
     */
    private final int SAP_STATE_NONE = 0;
    /**
     * run moves through these states in order, one step per valid message, and never goes back to
     * NONE within one run.
     */
    private final int SAP_STATE_SESSION_OPENED = 1;
    private final int SAP_STATE_USER_DATA_RECEIVED = 2;
    private final int SAP_STATE_SESSION_CLOSED = 3;

    /*
         SAP_CONFIRMATION_FRAME
         =================================
               --------------------------
         Byte1 "0x7E" - STARTMARKER/TAG |
               --------------------------
         Byte2 "0x20" - KNOWN CHAR/DATA |
               --------------------------
         Byte3 "0xff" - SSN             |
               --------------------------
         Byte4 "0x00" - LEN HIGHER BYTE |
               --------------------------
         Byte5 "0x04" - LEN LOWER BYTE  |
               --------------------------
         Byte6 "0x60" - HEADER BYTE     |
               --------------------------
         Byte7 "0x83" - SE/CC           |
               --------------------------
         Byte8 "0x0a" - Type byte       |
               --------------------------
         Byte9 "0x01" - Major byte      |
               --------------------------
         Byte10 "0x7E" - ENDMARKER      |
               --------------------------
    */
    private final byte[] session_accepted = new byte[] { 0x7e, 0x20, (byte) 0xff, 0x00, 0x04,
            0x60, (byte) 0x83, 0x0a, 0x01, 0x7e};

    /*
        SAP_SESSION_CLOSED_FRAME
        =================================
               --------------------------
         Byte1 "0x7E" - STARTMARKER/TAG |
               --------------------------
         Byte2 "0x20" - KNOWN CHAR/DATA |
               --------------------------
         Byte3 "0xff" - SSN             |
               --------------------------
         Byte4 "0x00" - LEN HIGHER BYTE |
               --------------------------
         Byte5 "0x03" - LEN LOWER BYTE  |
               --------------------------
         Byte6 "0x60" - HEADER BYTE     |
               --------------------------
         Byte7 "0x84" - SE/CC           |
               --------------------------
         Byte8 "0x0a" - Type byte       |
               --------------------------
         Byte9 "0x7E" - ENDMARKER       |
               --------------------------
    */

    private final byte[] session_closed = new byte[] { 0x7e, 0x20, (byte) 0xff, 0x00, 0x03,
            0x60, (byte) 0x84, 0x0a, 0x7e};

    /**
     * Index of the low length byte in a raw frame. The length is read from indexes 3 and 4, so a
     * chunk of 4 bytes or fewer cannot carry it yet and is buffered instead.
     */
    private final int LENGTH_INDEX = 4;

    private final byte START_MARKER = (byte) 0x7e;

    private final byte END_MARKER   = (byte) 0x7e;

    /**
     * A whole frame is its length field plus 6 bytes. For example, session_closed has length 3 and
     * spans 9 bytes, with its end marker at index 8.
     */
    private final int HEADER_LEN = 6;

    private int mSapState = SAP_STATE_NONE;

    /**
     * Result of the latest handleReceivedMsg call; stays null while a frame is incomplete or
     * rejected.
     */
    private SAPMessage mSapMessage = null;

    /**
     * Escape-stripped bytes gathered while isStreamingData is true; reset to empty when a frame
     * completes or fails.
     */
    private byte[] sFragment = null;

    /**
     * Length field of the frame being streamed; 0 means it is not yet known.
     */
    private int mStrmDataLen = 0;

    private int packLen = 0;

    private boolean isStreamingData = false;

    /**
     * Scratch buffer reused by stripEscapeSequenceFromFrame. It is grown only when a chunk exceeds
     * its capacity, and 256 already covers a full 128-byte read.
     */
    private ByteBuffer sHolder = ByteBuffer.allocate(256);

    /**
     * Escape scheme on the wire: 0x7D 0x5E stands for a 0x7E byte inside a frame, and 0x7D 0x5D
     * stands for a literal 0x7D.
     */
    private final byte SAP_TCP_ESCAPE_CHARACTER = (byte) 0x7D;

    private final byte SAP_TCP_FRAME_MARKER = (byte) 0x7E;

    private final byte SAP_FRAME_MARKER_REPLACEMENT = (byte) 0x5E;

    private final byte SAP_ESCAPE_CHAR_REPLACEMENT = (byte) 0x5D;

    /**
     * Largest number of bytes taken from the stream by one read call.
     */
    private static final int mBufferSize = 128;

    /**
     * If either stream cannot be obtained, the socket is closed and the state stays NONE, so run
     * returns without reading.
     */
    public SAScaleReaderThread(BluetoothSocket socket) {
        super();
        OutputStream tmpOut;
        InputStream tmpIn;

        try {
            mSocket = socket;
            tmpOut = socket.getOutputStream();
            mOutStream = tmpOut;
            tmpIn = socket.getInputStream();
            mInStream = tmpIn;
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
     * Blocks on one stream read. It returns null when nothing was read, the read failed, or the
     * frame is still incomplete.
     */
    private SAPMessage read() {
        byte[] buf = new byte[mBufferSize];
        for (int i = 0; i < mBufferSize; i++) { buf[i]=0; }

        int count = 0;
        SAPMessage sapMessage = null;
        try {
            // On an exception count stays 0, so the parse below is skipped.
            count = mInStream.read(buf);
        } catch (IOException e) {
            SALogger.print(TAG, 0, 2, "socket closed");
            try {
                mInStream.close();
                mOutStream.close();
                mSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mBtConnectionState = BT_CONNECTION_STATE_NONE;
        }
        // A count of -1 at end of stream also skips parsing and yields null.
        if (count > 0) {
            sapMessage = handleReceivedMsg(buf, count);
            SALogger.print(TAG, 2, 4, "read exit");
        }
        return sapMessage;
    }

    @Override
    public void run() {
        SAPMessage m = null;
        SALogger.print(TAG, 2, 4, "BEGIN ReadThread - " + this);
        // Reset so each run starts a fresh session whatever the earlier state was.
        mSapState = SAP_STATE_NONE;
        while (BT_CONNECTION_STATE_CONNECTED == mBtConnectionState) {
            m = read();
            if (m != null) {
                // Any first valid frame opens the session; its payload is not inspected.
                if (mSapState == SAP_STATE_NONE) {
                    mSapState = SAP_STATE_SESSION_OPENED;
                    SALogger.print(TAG, 2, 4, "Open session");
                    sendMessage(session_accepted);
                } else if (mSapState == SAP_STATE_USER_DATA_RECEIVED) {
                    mSapState = SAP_STATE_SESSION_CLOSED;
                    SALogger.print(TAG, 2, 4, "Close session");
                    sendMessage(session_closed);
                } else if (mSapState == SAP_STATE_SESSION_OPENED) {
                    // The second valid frame's payload is forwarded; only receivers in the named
                    // package holding the named permission get the broadcast.
                    mSapState = SAP_STATE_USER_DATA_RECEIVED;
                    SALogger.print(TAG, 2, 4, "User data received : " );
                    Intent msgDataIntent = new Intent("android.accessory.service.action.SCALE_DATA_IND");
                    msgDataIntent.putExtra("SCALE_DATA", m.getMessageBytes());
                    msgDataIntent.setPackage("com.sec.android.service.health");
                    SAPlatformUtils.getContext().sendBroadcast(msgDataIntent, "com.sec.android.service.health.permission.SENSOR");
                } else {
                    // After the session is closed, further frames only reach this log line.
                    SALogger.print(TAG, 0, 0, "Invalid state : " + mSapState);
                }
            } else {
                SALogger.print(TAG, 2, 4, "SAP message is not valid. ignore");
            }
        }
    }

    /**
     * A failed write is printed and otherwise ignored; the session state has already advanced.
     */
    private void sendMessage(byte[] msg) {
        try {
            mOutStream.write(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames one chunk of input. Example: a 10-byte chunk starting 0x7E with length field 4 gives
     * endPackLen 10. The end marker sits at index 9, so bytes 1 to 8 go to parseProtocolFrame.
     * Bytes past endPackLen in the chunk are dropped.
     */
    private SAPMessage handleReceivedMsg(byte[] value2, int length) {

        /*
         * Check for Stripping of transport escape sequences
         */
        byte[] value1 = new byte[length];
        // Only the bytes actually read are kept, so unused zeros at the tail of the read buffer
        // are never parsed.
        System.arraycopy(value2, 0, value1, 0, length);
        byte[] value = stripEscapeSequenceFromFrame(value1);

        // While a frame is being streamed, a chunk that starts with 0x7E is treated as
        // continuation data, not a new frame.
        if (value[0] == START_MARKER && !isStreamingData) {
            SALogger.print(TAG, 2, 4, "Start Marker Found value.length=" + value.length
                    + " Length=" + LENGTH_INDEX);

            mSapMessage = null;

            if (value.length <= LENGTH_INDEX) {
                isStreamingData = true;
                sFragment = new byte[0];
                sFragment = appendToFragment(value, sFragment);
                mStrmDataLen = 0;
                mSapMessage=null;
                return mSapMessage;
            }
            // Big-endian 16-bit payload length taken from bytes 3 and 4.
            packLen = (value[3] & 0xff) << 8 | (value[4] & 0xff);

            int endPackLen = packLen + HEADER_LEN;
            // The chunk ends before the frame does, so the rest is expected in later reads.
            if (endPackLen > value.length) {
                SALogger.print(TAG, 2, 4, "Streaming Data" + endPackLen);
                isStreamingData = true;
                sFragment = new byte[0];
                sFragment = appendToFragment(value, sFragment);
                mStrmDataLen = packLen;
                mSapMessage = null;

            } else if ((endPackLen - 1) >= value.length) {
                SALogger.print(TAG, 2, 4, "Array Index Crossing ..." + endPackLen
                        + " " + value.length);
                sFragment = new byte[0];
                mStrmDataLen = 0;
                isStreamingData = false;
                mSapMessage = null;
                return mSapMessage;
            } else if (value[(endPackLen - 1)] != END_MARKER) {
                SALogger.print(TAG, 2, 4, "Packet END Marker not found ERROR ");
                sFragment = new byte[0];
                mStrmDataLen = 0;
                isStreamingData = false;
                mSapMessage = null;
                return mSapMessage;

            } else {
                SALogger.print(TAG, 2, 4, "End Packet Marker found "
                        + (endPackLen - 1));
                // Drops the start and end markers, keeping bytes 1 through endPackLen minus 2.
                byte[] stripedArray = new byte[(endPackLen - 2)];
                System.arraycopy(value, 1, stripedArray, 0, endPackLen - 2);
                mSapMessage = parseProtocolFrame(stripedArray);
                isStreamingData = false;
            }
        } else {
            SALogger.print(TAG, 2, 4, "Streaming Data Received");
            if (isStreamingData) {
                sFragment = appendToFragment(value, sFragment);
                // Resolves the length once a fragment that began too short has grown past index 4.
                if (mStrmDataLen == 0 && sFragment.length > LENGTH_INDEX) {
                    mStrmDataLen = (sFragment[LENGTH_INDEX - 1] & 0xff) << 8
                            | (sFragment[LENGTH_INDEX] & 0xff);
                }
                // Waits until the fragment reaches length plus 6 bytes. Example: length 4 needs 10
                // bytes before the end check runs.
                if (sFragment.length < (mStrmDataLen + HEADER_LEN)) {
                    SALogger.print(TAG, 2, 4, "Still Streaming Data not Completed");
                    mSapMessage = null;
                } else if (sFragment[(mStrmDataLen + HEADER_LEN - 1)] == END_MARKER) {
                    SALogger.print(TAG, 2, 4, "Streaming Data Receiving OVER");
                    byte[] stripedArray = new byte[(mStrmDataLen + HEADER_LEN - 2)];
                    System.arraycopy(sFragment, 1, stripedArray, 0, mStrmDataLen + HEADER_LEN - 2);

                    SALogger.print(TAG, 2, 4, "sFragment Data=> " + sFragment.length);
                    SALogger.print(TAG, 2, 4, "stripedArray Data=> " + stripedArray.length);

                    sFragment = new byte[0];
                    mStrmDataLen = 0;
                    isStreamingData = false;
                    mSapMessage = parseProtocolFrame(stripedArray);
                } else {
                    SALogger.print(TAG, 2, 4,
                            "All Data is received but No End Marker error " + mStrmDataLen);
                    SALogger.print(TAG, 2, 4, "sFragment Data=> " + sFragment.length);
                    sFragment = new byte[0];
                    mStrmDataLen = 0;
                    isStreamingData = false;
                    mSapMessage = null;
                }
            } else {
                mSapMessage = null;
                SALogger.print(TAG, 0, 0, "Invalid Data Received");
            }
        }
        return mSapMessage;
    }

    /**
     * Appends the buffer to the fragment; both are already
     * free of escape sequences.
     */
    private byte[] appendToFragment(byte[] buffer, byte[] sFragment) {
        // Returns a new array holding fragment bytes followed by buffer bytes; neither input is
        // changed.
        byte[] holder = new byte[sFragment.length + buffer.length];
        System.arraycopy(sFragment, 0, holder, 0, sFragment.length);
        System.arraycopy(buffer, 0, holder, sFragment.length, buffer.length);

        byte[] newfragment = holder;
        return newfragment;
    }

    /**
     * Array in and array out to optimize on memory usage
     */
    private byte[] stripEscapeSequenceFromFrame(byte[] buffer) {
        // Copies each run between escape pairs into sHolder and writes the decoded byte for each
        // pair. An escape byte in the last position is copied as-is. An escape followed by any
        // other byte keeps the escape, and that byte is then copied as ordinary data. Example: 7E
        // 7D 5E 01 gives 7E 7E 01.
        int length = buffer.length;
        int index, offset, nCharsEscaped;
        index = offset = nCharsEscaped = 0;
        if (sHolder.capacity() < length) {
            sHolder = ByteBuffer.allocate(length);
        }
        sHolder.clear();
        while (index < length) {
            if (buffer[index] == SAP_TCP_ESCAPE_CHARACTER) {
                // Escape character followed by a replacement byte
                if (index + 1 < length) {
                    sHolder.put(buffer, offset, index - offset);
                    if (buffer[index + 1] == SAP_FRAME_MARKER_REPLACEMENT) {
                        sHolder.put(SAP_TCP_FRAME_MARKER);
                        index++;

                        offset = index + 1;
                        nCharsEscaped++;
                    } else if (buffer[index + 1] == SAP_ESCAPE_CHAR_REPLACEMENT) {
                        sHolder.put(SAP_TCP_ESCAPE_CHARACTER);
                        index++;

                        offset = index + 1;
                        nCharsEscaped++;
                    } else {
                        sHolder.put(SAP_TCP_ESCAPE_CHARACTER);
                        offset = index + 1;
                    }
                }
            }
            index++;
        }
        if (index != offset) {
            sHolder.put(buffer, offset, index - offset);
        }

        // Each decoded pair shrinks the output by one byte. ByteBuffer.allocate gives an array
        // offset of 0, so the copy starts at the buffer's first byte.
        byte[] result = new byte[buffer.length - nCharsEscaped];
        byte[] temp = sHolder.array();
        System.arraycopy(temp, sHolder.arrayOffset(), result, 0, result.length);
        return result;
    }

    /**
     * Expects a frame with markers already removed, so the length field sits at indexes 2 and 3
     * and the payload starts at index 4. Returns null if the frame is shorter than 4 bytes or
     * shorter than the length claims.
     */
    private SAPMessage parseProtocolFrame(byte[] frame) {
        /*
         * Transport escape sequences are already stripped by the caller
         */

        byte[] protocolFrame = frame;
        if (protocolFrame.length < 4) {
            SALogger.print(TAG, 0, 0, "Array index out of bound");
            return null;
        }
        // Masking maps the signed short onto 0 to 65535, so a high length byte of 0x80 or more
        // does not give a negative array size.
        int length = getPayloadLength(protocolFrame) & 0xffff;
        byte[] payload = new byte[length];
        try {
            System.arraycopy(protocolFrame, 4, payload, 0, length);
        } catch (ArrayIndexOutOfBoundsException aioob) {
            SALogger.print(TAG, 0, 0, "Array index out of bound");
            return null;
        }

        SAPMessage message = new SAPMessage();
        message.setMessageBytes(payload);
        return message;
    }

    /**
     * @param buffer
     *            the byte array from which the bytes are taken to create the
     *            length info
     */
    private short getPayloadLength(byte[] buffer) {

        // ByteBuffer is big-endian by default, so bytes 2 and 3 become the high and low halves of
        // the short.
        byte temp[] = new byte[2];
        ByteBuffer b = ByteBuffer.allocate(2);
        System.arraycopy(buffer, 2, temp, 0, 2);
        b.put(temp);
        b.position(0);
        return b.getShort();
    }

    /**
     * Wraps one frame payload. setMessageBytes stores a copy of the given array, while
     * getMessageBytes returns the stored array itself.
     */
    private static class SAPMessage {

        private byte[] mBinaryPayload;

        public byte[] getMessageBytes() {
            return mBinaryPayload;
        }

        public void setMessageBytes(byte[] payload) {
            mBinaryPayload = new byte[payload.length];
            System.arraycopy(payload, 0, mBinaryPayload, 0, payload.length);
        }

    }
}
