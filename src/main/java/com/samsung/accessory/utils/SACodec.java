package com.samsung.accessory.utils;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Payload compression of service data (SDK header bit 0x10): zlib (java.util.zip) deflate
 * streams.
 */
public class SACodec {
    private static final String TAG = "SACodec";

    /** Deflates length bytes of data from offset into a new array. */
    public static byte[] compressData(byte[] data, int offset, int length) {
        Deflater deflater = new Deflater();
        deflater.setInput(data, offset, length);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Inflates length bytes of data from offset. The result keeps the same offset: its payload
     * starts at index offset of its buffer, so the bytes before it stay free for a header. Returns
     * null on a corrupt or truncated stream.
     */
    public static SABuffer decompressData(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4);
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    SALog.e(TAG, "decompressData: truncated stream");
                    return null;
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            SALog.e(TAG, "decompressData: " + e.getMessage());
            return null;
        } finally {
            inflater.end();
        }
        SABuffer buffer = SABufferPool.obtain(offset + out.size());
        System.arraycopy(out.toByteArray(), 0, buffer.getBuffer(), offset, out.size());
        buffer.setOffset(offset);
        buffer.setPayloadLength(out.size());
        return buffer;
    }
}
