/*
 * Holds the transport layer's shared constants, such as priorities, credit defaults, window sizes,
 * timeouts, retry limits, traffic classes, QoS codes, queue and send statuses and fragment
 * positions, plus a few static helpers. The helpers read capability bits from an accessory's
 * option field: bit 0 for fragmentation and bit 1 for retransmission. determineFrameProcedure
 * combines the retransmission check, the peer version and the session QoS into a frame procedure
 * code. isCrcSupported looks the accessory up through SAAccessoryManager, and toggleWindow
 * alternates between the two window ids.
 */
package com.samsung.accessory.transport;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.discovery.core.SAAccessoryManager;

public class SATransportUtils {
    /** Private constructor to prevent instantiation */
    private SATransportUtils() {
    }

    /* Priority of Packet Frames */
    public static final int                                 MEX_LITE_PRIORITY_VERY_HIGH                     = 0;
    public static final int MEX_LITE_PRIORITY_HIGH = 1;
    public static final int MEX_LITE_PRIORITY_MEDIUM = 2;
    public static final int MEX_LITE_PRIORITY_LOW = 3;

    /**
     * 10 * 1024 * 1024 is 10485760 and 1 * 1024 * 1024 is 1048576, while the BLE and SCS defaults
     * are 8192 and 102400.
     */
    public static final long                 CREDITS_DEFAULT_WIFI                    = 10 * 1024 * 1024;
    public static final long                 CREDITS_DEFAULT_BT                      = 1 * 1024 * 1024;
    public static final long                 DEFAULT_BLE_CREDITS                     = 8192;
    public static final long                 DEFAULT_SCS_CREDITS                     = 100 * 1024;

    public static final long                 START_SEQUENCE_NUM                      = 0L;

    public static final int                                 MAX_WINDOW_SIZE                                = 10;

    public static final int                                 MAX_WINDOW_SIZE_MEX_LITE                       = 16;

    public static final long                 RX_NAK_TIMEOUT                          = 1 * 1000;
    public static final long                 MEX_LITE_NAK_TIMEOUT                    = 4500;

    public static final long                 MEX_LITE_ACK_TIMEOUT                    = 1400;

    public static final long                 TX_BLOCK_ACK_TIMEOUT                    = 10_000L;

    public static final long                 MEX_LITE_TX_BLOCK_ACK_TIMEOUT           = 3500;

    public static final long                 TX_BLOCK_ACK_TIMEOUT_FOR_SCS            = 30_000L;

    public static final long                 TX_BLOCK_ACK_TIMEOUT_AFTER_RESUME_CONNECTION    = 5_000L;

    public static final long                 RX_BLOCK_ACK_TIMEOUT                    = 1500L;

    public static final int                                 MEX_LITE_TX_MAX_RETRY                               = 2;

    /**
     * Even and odd are the pair toggleWindow switches between; INVALID (-1) lies outside that pair
     * and toggleWindow maps it to even.
     */
    public static final int                                 MEX_LITE_WINDOW_ID_EVEN                                   = 0;

    public static final int                                 MEX_LITE_WINDOW_ID_ODD                                    = 1;

    public static final int                                 MEX_LITE_WINDOW_ID_INVALID                                    = -1;

    public static final int                                 TX_MAX_RETRY                            = 10;

    public static final int                                 RX_NAK_RETRY                            = 100;

    public static final int                                 MAX_RETRY_COUNT                         = 2;

    public static final int                                 ACK_PACK_EXPECTED                       = 0;

    public static final int                                 ACK_PACK_UNEXPECTED                     = 1;

    public static final int                                 ACK_PACK_DUPLICATE                      = 2;

    /**
     * Shifting 2 left by nine bits gives 1024.
     */
    public static final long                 ACK_SESSION_ID                          = 2 << 9;

    public static final int                                 ABORT_ERROR_MAX_RETRY_REACHED           = 0;

    public static final int                                 ABORT_ERROR_CRC_MISMATCH                = 1;

    public static final int                                 TP_EXPECTED                             = 0;

    public static final int                                 TP_RETRANSMIT                           = 1;

    public static final int                                 TP_UNEXPECTED                           = 2;

    public static final int                                 TP_ACKNOWLEDGED                         = 3;

    public static final int CL_WRITE_TIMEOUT = 60_000;

    /**
     * These codes end up in SASessionQueue.mClassType; a queue built with the no-argument
     * constructor starts as SESSION_TRAFFIC_CLASS_OTHER.
     */
    public static final int                                 SESSION_TRAFFIC_CLASS_FILETRANSFER      = 0;

    public static final int                                 SESSION_TRAFFIC_CLASS_OTHER             = 1;

    public static final int                                 SESSION_TRAFFIC_CLASS_STREAMING         = 2;

    public static final int                                 SESSION_TRAFFIC_CLASS_CONTROL           = 3;

    public static final int                                 SESSION_TRAFFIC_DATA_RATE_LOW           = 0;

    /**
     * determineFrameProcedure compares qosType only against this value, so 0x03 and 0x04 both lead
     * to no retransmission.
     */
    public static final int                                 SESSION_QOS_RELIABILITY_ENABLE          = 0x05;

    public static final int                                 SESSION_QOS_RESTRICTED_UNORDER          = 0x03;

    public static final int                                 SESSION_QOS_RELIABILITY_DISABLE         = 0x04;

    /**
     * Each code is a two-bit set matching the masks below, with bit 0 (0x01) for fragmentation and
     * bit 1 (0x02) for retransmission, so 0x03 has both and 0x00 has neither.
     */
    public static final int                                 FRAGMENTATION_AND_NO_RETRANSMISSION     = 0x01;

    public static final int                                 FRAGMENTATION_AND_RETRANSMISSION        = 0x03;

    public static final int                                 NO_FRAGMENTATION_AND_NO_RETRANSMISSION  = 0x00;

    public static final int                                 NO_FRAGMENTATION_AND_RETRANSMISSION     = 0x02;

    public static final double               CLASS_FILETRANSFER_CREDITS_PROPORTION   = 0.80;

    public static final double               CLASS_STREAMING_CREDITS_PROPORTION      = 0.61;

    public static final double               CLASS_OTHER_CREDITS_PROPORTION          = 0.31;

    /**
     * SQ_EMPTY is the status a session queue gets on construction and again in clearForRecycle.
     */
    public static final int                                 SQ_ACTIVE   = 0;
    public static final int SQ_PARKED = 1;
    public static final int SQ_EMPTY = 2;
    public static final int SQ_STALLED = 3;

    public static final int                                 PQ_PAUSED   = 0;
    public static final int PQ_UNPAUSED = 1;

    /**
     * Success is zero and every failure code is negative, so any value below zero marks an error.
     */
    public static final int                                 SEND_SUCCESS                            = 0;

    public static final int                                 SEND_ERROR_INSUFFICIENT_CREDITS         = -1;

    public static final int                                 SEND_ERROR_INVALID_SESSION              = -2;

    public static final int                                 SEND_ERROR_INVALID_PARAMS               = -3;

    public static final int                                 SEND_ERROR_FRAGMENTATION_FAILED         = -4;

    public static final int                                 STATUS_SUCCESS                          = 0;

    public static final int                                 STATUS_PEER_UNAVAILABLE                 = 1;

    public static final int                                 STATUS_MISSING_FRAME                    = 2;

    public static final byte                UNFRAGMENTED                            = 0;

    public static final byte                FIRST_FRAGMENT                          = 1;

    public static final byte                MIDDLE_FRAGMENT                         = 2;

    public static final byte                LAST_FRAGMENT                           = 3;

    /**
     * The masks are private; other code tests these bits through isFragmentationSupported and
     * isRetransmissionSupported.
     */
    private static final byte FRAGMENTATION_BIT_MASK = 0x01;

    private static final byte RETRANSMISSION_BIT_MASK = 0x02;

    public static final byte                SATLSTATUS_SUCCESS                      = 0;


    /** Check if the ACCESSORY supports CRC Checksum. */
    public static boolean isCrcSupported(long connectionId) {
        // Starting from false means an unknown connection id, for which the lookup yields null,
        // reports no CRC support.
        boolean crcSupported = false;
        final SAFrameworkAccessory acc = SAAccessoryManager.getInstance().getAccessoryById(connectionId);
        // Either version 513 or CL mode 1 is enough; an accessory with any other version passes
        // only through the CL mode check.
        if (acc != null && (acc.getVersion() == 513
                || acc.getClMode() == 1))
            crcSupported = true;
        return crcSupported;
    }

    /** Retransmission is used when the peer supports it and the session QoS asks for reliability. */
    public static int determineFrameProcedure(int version, int options, int qosType, int reserved) {
        // Version 513 counts as supporting retransmission whatever the option bits say. Example:
        // version 0, options 0x02 and qosType 0x05 give NO_FRAGMENTATION_AND_RETRANSMISSION
        // (0x02), while the same call with qosType 0x04 gives 0x00. Neither result sets the
        // fragmentation bit.
        boolean retransmissionSupported = version == 513 || isRetransmissionSupported(options);
        if (retransmissionSupported && qosType == SESSION_QOS_RELIABILITY_ENABLE)
            return NO_FRAGMENTATION_AND_RETRANSMISSION;
        return NO_FRAGMENTATION_AND_NO_RETRANSMISSION;
    }

    /** Check if the accessory supports Data Fragmentation. */
    public static boolean isFragmentationSupported(final int options) {
        // Masking with 0x01 can only yield 0 or 1, so comparing with 1 tests bit 0. Example:
        // options 0x03 gives true, options 0x02 gives false.
        return (options & FRAGMENTATION_BIT_MASK) == 1;
    }

    /** Check if the accessory supports Frame Retransmission. */
    public static boolean isRetransmissionSupported(final int options) {
        // Masking with 0x02 yields 0 or 2, so the comparison is with 2 rather than 1. Options 0x01
        // gives false and 0x03 gives true.
        return (options & RETRANSMISSION_BIT_MASK) == 2;
    }

    /** Switches between the even and odd window ids. */
    public static int toggleWindow(final int windowId) {
        // Any id other than even maps to even, so 1 becomes 0 and INVALID (-1) also becomes 0,
        // while 0 becomes 1.
        return windowId == MEX_LITE_WINDOW_ID_EVEN ?
                MEX_LITE_WINDOW_ID_ODD : MEX_LITE_WINDOW_ID_EVEN;
    }
}
