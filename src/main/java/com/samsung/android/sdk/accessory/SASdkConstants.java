package com.samsung.android.sdk.accessory;

/**
 * @hide
 */
public final class SASdkConstants {

    /**
     * 0 lies below SDK_VERSION_CODE_1, so it never equals a real version code.
     */
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_INVALID = 0;
    /**
     * These values mirror SASdkConfig.SDK_VERSION_CODE_1 to 9, so the two sets must stay equal.
     */
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_1 = 1;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_2 = 2;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_3 = 3;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_4 = 4;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_5 = 5;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_6 = 6;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_7 = 7;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_8 = 8;
    @SuppressWarnings("javadoc")
    public static final int SDK_VERSION_CODE_9 = 9;

    // SDK header size
    @SuppressWarnings("javadoc")
    public static final byte SDK_HEADER_SIZE = 1;

    /**
     * Single bit 2: flags 0x05 & 0x04 is nonzero, so the bit is set, while 0x03 & 0x04 is zero.
     */
    @SuppressWarnings("javadoc")
    public static final int ENCRYPTION_BIT_MASK = 0x04;

    /**
     * The COMPRESSION_MODE_COMPRESS is to set compression option to true.
     */
    public static final int COMPRESSION_MODE_COMPRESS = 1;
    /**
     * The COMPRESSION_MODE_UNCOMPRESS is to set compression option to false.
     */
    public static final int COMPRESSION_MODE_UNCOMPRESS = 2;
    /**
     * The COMPRESSION_MODE_NORMAL is to set option to normal.
     */
    public static final int COMPRESSION_MODE_NORMAL = 3;
}
