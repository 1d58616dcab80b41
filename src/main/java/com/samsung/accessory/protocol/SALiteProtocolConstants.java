package com.samsung.accessory.protocol;

/**
 * Bit layout for the SAP Lite header. In the byte with the frame type, bits 7-6 are the frame type
 * (mask 0xC0, shift 6). Bits 5-3 are the message type (0x38, shift 3). Bits 2-1 are the fragment
 * type (0x06, shift 1), and bit 0 is reliability. Example: 0x4B gives frame type 1, message type
 * 1, fragment type 1 and reliability 1. The transaction ID (0xE0, shift 5), window ID (0x10),
 * compression (0x08), encryption (0x04) and reserved (0x03) masks overlap the message and fragment
 * type bits. They therefore apply to a byte other than the one holding those fields. Sequence
 * numbers wrap at 16 and are read with mask 0x0F, so they stay in 0..15. Masks above 0x7F are ints
 * because a byte constant cannot hold them without a cast.
 */
public class SALiteProtocolConstants {
	
	
	/** Provides the maximum value of the sequence number. */
    public static final long SAP_LITE_PROTOCOL_WRAP_SEQ_NUM = 16;
	

	/**
	 * Feature bitmasks for the SAP Lite protocol layer.
	 * Defines the location of each feature bit required by the protocol layer using the
	 * given mask
	 */
	/* FEATURE: RELIABILITY_BASIC */
	public static final byte SAP_LITE_PROTOCOL_RELIABILITY_MASK = 0x01;

	/** Provides the mask to get the fragmentation type field. */
	public static final byte SAP_LITE_PROTOCOL_FRAGMENT_TYPE_MASK = 0x06;

	/** Provides the mask to get the message type field. */
	public static final byte SAP_LITE_PROTOCOL_MESSAGE_TYPE_MASK = 0x38;

	/** Provides the mask to get the frame type field. */
	public static final int SAP_LITE_PROTOCOL_FRAME_TYPE_MASK = 0xC0;

	/** Provides the offset of the frame type field. */
	public static final byte SAP_LITE_PROTOCOL_FRAME_TYPE_OFFSET = 0;

	/** Provides the offset of the transaction ID field. */
	public static final int SAP_LITE_PROTOCOL_TRANSACTION_ID_OFFSET = 1;

	/** Provides the mask to get the transaction ID field. */
	public static final int SAP_LITE_PROTOCOL_TRANSACTION_ID_MASK = 0xE0;

	/* ENCRYPTION: Start */
	/** Provides the encryption bitmask. */
	public static final int SAP_LITE_PROTOCOL_ENCRYPTION_MASK = 0x04;

	/** Provides the mask to get compression field. */
	public static final int SAP_LITE_PROTOCOL_COMPRESSION_MASK = 0x08;
	//FEATURE: Window protocol
	public static final int SAP_LITE_PROTOCOL_WINDOW_ID_MASK = 0x10;

	/** Provides the shift size of the frame type field. */
	public static final int SAP_LITE_PROTOCOL_FRAME_TYPE_BIT_SHIFT = 6;

	/** Provides the shift size of the transaction id field. */
	public static final int SAP_LITE_PROTOCOL_TRANSACTION_ID_BIT_SHIFT = 5;

	/* FEATURE: WINDOW_PROTOCOL_BASIC */
	public static final int SAP_LITE_PROTOCOL_WINDOW_ID_BIT_SHIFT = 4;

	/** Provides the shift size of the message type field. */
	public static final int SAP_LITE_PROTOCOL_MESSAGE_TYPE_BIT_SHIFT = 3;

	/** Provides the shift size of the fragmentation type field. */
	public static final int SAP_LITE_PROTOCOL_FRAGMENT_TYPE_BIT_SHIFT = 1;

	/** Provides the shift size of the reliability bit. */
	public static final int SAP_LITE_PROTOCOL_RELIABILITY_BIT_SHIFT = 0;

	/** Provides the shift size of the encryption bit. */
	public static final int SAP_LITE_PROTOCOL_ENCRYPTION_BIT_SHIFT = 2;

	/** Provides the shift size of the compression bit. */
	public static final int SAP_LITE_PROTOCOL_COMPRESSION_BIT_SHIFT = 3;



	/** Provides the reserved mask. */
	public static final int SAP_LITE_PROTOCOL_RESERVED_MASK = 0x03;

	/** Provides the shift size of the reserved field. */
	public static final int SAP_LITE_PROTOCOL_RESERVED_BIT_SHIFT = 0;
	/** Provides the mask to get the sequence id. */
	public static final int SAP_LITE_PROTOCOL_SEQ_ID_MASK = 0x0F;

	/** Provides the data frame type. */
	public static final byte SAP_LITE_PROTOCOL_DATA_FRAME = 0x00;

	/** Provides the control frame type. */
	public static final byte SAP_LITE_PROTOCOL_CONTROL_FRAME = 0x02;

	/** Provides the header length value for the SAP Lite protocol. */
	public static final byte SAP_LITE_PROTOCOL_HEADER_LENGTH = 2;

	/** Provides the control header length for the SAP Lite protocol. */
	public static final byte SAP_LITE_PROTOCOL_CONTROL_HEADER_LENGTH = 2;

	/** Provides the ack header length for the SAP Lite protocol. */
	public static final byte SAP_LITE_PROTOCOL_ACK_HEADER_LENGTH = 4;


	/**
	 * ACK field related defines
	 */

	/** Provides the sequence number length in the control message. */
	public static final byte SAP_LITE_CONTROL_SEQ_NUM_LENGTH = 2;

	/** Provides the frame length in the control message. */
	public static final byte SAP_LITE_CONTROL_FRAME_LENGTH = 1;
	
	/** Provides the abort field length in the control message. */
	public static final byte SAP_LITE_CONTROL_ABORT_LENGTH = 1;

	/** Provides the status length in the control message. */
	public static final byte SAP_LITE_CONTROL_STATUS_LENGTH = 1;

	/** Provides the offset of the frame type in the control message. */
	public static final byte SAP_LITE_CONTROL_FRAME_TYPE_OFFSET = 0;
	
	/** Provides the mask for the message type in the control message */
	public static final int SAP_LITE_CONTROL_MESSAGE_TYPE_MASK = 0x38;
	
	/** Provides the shift size of the message type field. */	
	public static final int SAP_LITE_CONTROL_MESSAGE_TYPE_SHIFT = 3;
	
	/** Provides the mask to get the transaction id field. */
	public static final int SAP_LITE_CONTROL_TRANSACTION_ID_MASK = 0xE0;
	
	/** Provides the shift size of the transaction id field. */
	public static final int SAP_LITE_CONTROL_TRANSACTION_ID_SHIFT = 5;

	/** Provides the frame type mask in the control message. */
	public static final int SAP_LITE_CONTROL_FRAME_TYPE_MASK = 0xC0;
	
	/**
	 * Shifted left by SAP_LITE_CONTROL_MESSAGE_TYPE_SHIFT, ACK becomes 0x08 and ABORT 0x10, both
	 * inside mask 0x38.
	 */
	public static final byte SAP_LITE_CONTROL_ACK = 0x01;
	
	public static final byte SAP_LITE_CONTROL_ABORT = 0x02;
	
	/**
	 * The status is the low nibble, 0..15. The window ID sits just above it at bit 4, so 0x13
	 * reads as window 1, status 3.
	 */
	public static final int SAP_LITE_CONTROL_ACK_STATUS_MASK = 0xF;
	
	public static final int SAP_LITE_CONTROL_ACK_STATUS_SHIFT = 0x00;
	
	/**
	 * Masking with 0xFF turns a signed Java byte into 0..255, e.g. (byte)0xF0 & 0xFF gives 240
	 * rather than -16.
	 */
	public static final int SAP_LITE_CONTROL_ACK_SEQUENCE_BIT_MASK = 0xFF;
	
	public static final int SAP_LITE_CONTROL_ACK_SEQUENCE_BIT_SHIFT = 0x00;
	
	/* FEATURE: WINDOW_PROTOCOL_BASIC */
	public static final int SAP_LITE_CONTROL_ACK_WINDOW_ID_MASK = 0x10;
	
	/* FEATURE: WINDOW_PROTOCOL_BASIC */
	public static final int SAP_LITE_CONTROL_ACK_WINDOW_ID_SHIFT = 4;
	
	/**
	 * The reason is the low nibble and the initiator is bit 4. Example: 0x10 reads as initiator 1
	 * (receiver) and reason 0 (max retry).
	 */
	public static final int SAP_LITE_CONTROL_ABORT_REASON_MASK = 0x0F;
	
	public static final int SAP_LITE_CONTROL_ABORT_REASON_SHIFT = 0;
	
	public static final int SAP_LITE_CONTROL_ABORT_INITIATOR_MASK = 0x10;
	
	public static final int SAP_LITE_CONTROL_ABORT_INITIATOR_SHIFT = 4;
	
	/**
	 * Zero means an all-zero reason nibble is read as max retry.
	 */
	public static final int ABORT_REASON_MAX_RETRY = 0;
	
	/**
	 * These two values are the only ones the single bit under mask 0x10 can give after the shift
	 * of 4.
	 */
	public static final int ABORT_INITIATOR_SENDER = 0;
	public static final int ABORT_INITIATOR_RECEIVER = 1;
	
}
