package com.samsung.accessory.protocol;

/**
 * Two-byte SAP header. Byte 0: version in bits 7-5, frame type in bit 4, top 4 bits of the session
 * ID in bits 3-0. Byte 1: low 6 bits of the session ID in bits 7-2, fragmentation in bits 1-0. The
 * session ID therefore spans 10 bits, 0..1023.
 */
public class SAProtocolHeaderConstants {
	
	/** Provides the protocol version field mask. */
	public static final int SAP_PROTOCOL_VERSION_MASK = 0xE0;
	public static final byte SAP_PROTOCOL_VERSION_BIT_SHIFT = 5;
	
	/** Provides the offset value for the protocol version field. */
	public static final int SAP_PROTOCOL_VERSION_OFFSET = 0x00;
	
	/** Provides the protocol version value, currently equal to zero. */
	public static final byte SAP_PROTOCOL_VERSION = 0x00;
	
	/** Provides the frame type field mask.  */
	public static final byte SAP_PROTOCOL_FRAME_TYPE_MASK = 0x10;
	public static final byte SAP_PROTOCOL_FRAME_TYPE_BIT_SHIFT = 4;
	
	/** Provides the offset value for the frame type field. */
	public static final byte SAP_PROTOCOL_FRAME_TYPE_OFFSET = 0x00;
	
	/** Provides the frame type value for the data frame type. */
	public static final byte SAP_PROTOCOL_DATA_FRAME = 0x00;
	
	/** Provides the frame type value for the control frame type. */
	public static final byte SAP_PROTOCOL_CONTROL_FRAME = 0x01;
	
	/** Provides the fragmentation field mask. */
	public static final byte SAP_PROTOCOL_FRAGMENTATION_MASK = 0x03;
	public static final byte SAP_PROTOCOL_FRAGMENTATION_BIT_SHIFT = 0;
	
	/** Provides the offset value for the fragmentation field. */
	public static final byte SAP_PROTOCOL_FRAGMENTATION_OFFSET = 0x01;
	

	/** Provides the mask for the 6 low bits of the protocol session id. */
	public static final int SAP_PROTOCOL_SESSION_ID_LSB_MASK = 0xFC;
	/**
	 * Example for session ID 0x2A5: (0x2A5 & 0x3C0) >> 6 = 0xA goes in byte 0. (0x2A5 & 0x3F) << 2
	 * = 0x94 goes in byte 1.
	 */
	public static final int SAP_PROTOCOL_SESSION_ID_4_BIT_MSB_BIT = 0x3C0;
	public static final byte SAP_PROTOCOL_SESSION_ID_6_BIT_LSB_BIT = 0x3F;
	public static final byte SAP_PROTOCOL_SESSION_ID_MSB_MASK = 0x0F;
	/** Provides the first shift value for protocol session id. */
	public static final byte SAP_PROTOCOL_SESSION_ID_MSB_BIT_SHIFT = 6;
	
	/** Provides the offset value for the first Byte of protocol session id. */
	public static final byte SAP_PROTOCOL_SESSION_ID_MSB_OFFSET = 0x00;
	
	/** Provides the second shift value for protocol session id. */
	public static final byte SAP_PROTOCOL_SESSION_ID_LSB_BIT_SHIFT = 2;
	
	/** Provides the offset value for the second byte of protocol session id. */
	public static final byte SAP_PROTOCOL_SESSION_ID_LSB_OFFSET = 0x01;
	
	
	
	/** Provides the value for the starting sequence number for the SAP protocol. */
	public static final long SAP_PROTOCOL_STARTING_SEQ_NUM = 1;
	/**
	 * Sequence numbers run from 1 up to 65535, the largest value the 2-byte sequence number field
	 * can hold.
	 */
	public static final long SAP_PROTOCOL_WRAP_SEQ_NUM = 65535;
	public static final byte SAP_PROTOCOL_HEADER_LENGTH = 2;
	public static final byte SAP_PROTOCOL_SEQ_NUM_LENGTH = 2;
	public static final byte SAP_CONTROL_FRAME_IMMEDIATE_ACK = 0x00;
	public static final byte SAP_CONTROL_FRAME_BLOCK_ACK = 1;
	public static final byte SAP_CONTROL_FRAME_NAK = 2;
	public static final byte SAP_CONTROL_PAYLOAD_TYPE_FIELD_LENGTH = 1;
	public static final byte SAP_CONTROL_PAYLOAD_HOLES_FIELD_LENGTH = 1;
	/**
	 * Two sequence numbers per hole, so 3 holes take 6 sequence number entries.
	 */
	public static final int SAP_PROTOCOL_SEQ_NUM_PER_HOLE = 2;
	
	//Payload length and crc deteils when CRC bit is set
	public static final byte SAP_PROTOCOL_PAYLOAD_LENGTH_CRC_SIZE = 2;
	
	//Payload crc deteils when CRC bit is set
	public static final byte SAP_PROTOCOL_PAYLOAD_CRC_SIZE = 2;
	
	public static final byte SAP_PROTOCOL_SEQ_NUM_RECV_OFFSET = 2;
	
	public static final int RELIABILITY_ENABLED = 1;
	public static final int ENCRYPTION_ENABLED = 1;
	public static final int COMPRESSION_ENABLED = 1;
	
}
