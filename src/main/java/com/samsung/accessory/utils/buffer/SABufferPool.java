package com.samsung.accessory.utils.buffer;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide cache of byte arrays, kept per array length. obtain() rounds the size up to a power
 * of two so that arrays are found again; obtainExact() uses the size as it is. Arrays longer than
 * the chunk limit, or beyond the total size, are left to the garbage collector. The pool works
 * before initialise() with the default sizes.
 */
public class SABufferPool {
    private static final String TAG = "SABufferPool";
    // 1MB, 512KB on low-RAM devices
    private static final int DEFAULT_CACHE_SIZE = 0x100000;
    private static final int DEFAULT_CACHE_SIZE_LOW_RAM = 0x80000;
    // 2MB
    private static final int MAX_CHUNK_SIZE = 0x200000;
    private static final int MIN_ARRAY_SIZE = 16;

    private static final Map<Integer, ArrayDeque<byte[]>> sCache = new TreeMap<>();
    private static String sName = TAG;
    private static int sTotalSize = DEFAULT_CACHE_SIZE;
    private static int sMaxChunkSize = MAX_CHUNK_SIZE;
    private static int sCachedBytes;
    private static boolean sInitialised;

    public static synchronized boolean isInitialised() {
        return sInitialised;
    }

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static void initialise(Context context) {
        initialise(new SABufferPoolConfig(context, TAG,
                isLowMemoryDevice(context) ? DEFAULT_CACHE_SIZE_LOW_RAM : DEFAULT_CACHE_SIZE, MAX_CHUNK_SIZE));
    }

    /**
     * Only the first call configures the pool; later calls keep its sizes.
     */
    public static synchronized void initialise(SABufferPoolConfig config) {
        if (sInitialised) {
            return;
        }
        sInitialised = true;
        sName = config.getName();
        sTotalSize = config.getTotalSize();
        sMaxChunkSize = config.getMaxChunkSize();
        trim(sTotalSize);
    }

    /**
     * Returns a buffer of length bytes (offset 0, payload length = length) whose array may be
     * longer.
     */
    public static SABuffer obtain(int length) {
        int size = MIN_ARRAY_SIZE;
        while (size < length && size > 0) {
            size <<= 1;
        }
        return new SABuffer(take(size > 0 && size <= sMaxChunkSize ? size : length), length);
    }

    /**
     * Returns a buffer whose array is exactly length bytes long.
     */
    public static SABuffer obtainExact(int length) {
        return new SABuffer(take(length), length);
    }

    /**
     * Returns a buffer holding headroom free bytes and then a copy of payload, which is its
     * payload (offset headroom).
     */
    public static SABuffer wrapPayload(byte[] payload, int headroom) {
        SABuffer buffer = obtainExact(headroom + payload.length);
        System.arraycopy(payload, 0, buffer.getBuffer(), headroom, payload.length);
        buffer.setOffset(headroom);
        buffer.setPayloadLength(payload.length);
        return buffer;
    }

    /**
     * Puts an array back for a later obtain of its length. Returns false when the pool keeps it
     * not.
     */
    public static synchronized boolean recycle(byte[] array) {
        if (array == null || array.length == 0 || array.length > sMaxChunkSize
                || sCachedBytes + array.length > sTotalSize) {
            return false;
        }
        ArrayDeque<byte[]> free = sCache.get(array.length);
        if (free == null) {
            free = new ArrayDeque<>();
            sCache.put(array.length, free);
        }
        free.push(array);
        sCachedBytes += array.length;
        return true;
    }

    /**
     * Drops the given percentage of the cached bytes.
     */
    public static synchronized void clearCache(int percentage) {
        trim(sCachedBytes - (int) ((long) sCachedBytes * percentage / 100));
    }

    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder(sName).append(": cached ").append(sCachedBytes)
                .append(" of ").append(sTotalSize).append(" bytes, chunk limit ").append(sMaxChunkSize);
        for (Map.Entry<Integer, ArrayDeque<byte[]>> e : sCache.entrySet()) {
            sb.append(' ').append(e.getKey()).append('x').append(e.getValue().size());
        }
        return sb.toString();
    }

    private static synchronized byte[] take(int size) {
        ArrayDeque<byte[]> free = sCache.get(size);
        if (free == null || free.isEmpty()) {
            return new byte[size];
        }
        sCachedBytes -= size;
        return free.pop();
    }

    private static void trim(int maxBytes) {
        for (ArrayDeque<byte[]> free : sCache.values()) {
            while (sCachedBytes > maxBytes && !free.isEmpty()) {
                sCachedBytes -= free.pop().length;
            }
        }
    }
}
