package com.samsung.accessory.protocol;

/**
 * The profile ID limit of 64 equals the size of the legacy record's _profileId array. The friendly
 * name limit of 30 is smaller than that record's 64-byte name array. In the termination request,
 * acceptor ID at 0 and initiator ID at 2 means each takes 2 bytes. The accessory authentication
 * fixed length of 2 equals the two byte fields, messageType and authType, that precede
 * securityPacket.
 */
public class SAProtocolMessageConstants {
	
	/** Provides the maximum application friendly name length. */
	public static final int SAP_APP_FRIENDLY_NAME_MAX_LENGTH = 30;
	
	/** Provides the maximum service profile ID length. */
	public static final int SAP_APP_SERVICE_PROFILE_ID_MAX_LENGTH = 64;
	
	/** Provides the minimum packet size for compression. */
	public static final int MIN_SIZE_FOR_COMPRESSION = 512;
	
	/**
	 * Message constants
	 */
 
 
	/** Provides the message type field offset. */
	public static final int SAP_PROTOCOL_MESSAGE_TYPE_OFFSET = 0x00;
 
	/** Provides the SAP message types for service connection request. */
	public static final int SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_REQUEST = 0x01;
 
	/** Provides the SAP message types for service connection response. */
	public static final int SAP_MESSAGE_TYPE_SERVICE_CONNECTION_CREATION_RESPONSE = 0x02;
 
	/** Provides the SAP message types for service connection termination request. */
	public static final int SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_REQUEST = 0x03;
	
	/** Provides the SAP message types for service connection termination response. */
	public static final int SAP_MESSAGE_TYPE_SERVICE_CONNECTION_TERMINATION_RESPONSE = 0x04;
 
	//Application authentication
	public static final int SAP_MESSAGE_TYPE_APP_AUTHENTICATE_REQUEST = 0x05;
 
	/**
	 * App authentication continues the service connection numbering (1-6). Accessory
	 * authentication uses its own range from 0x10.
	 */
	public static final int SAP_MESSAGE_TYPE_APP_AUTHENTICATE_RESPONSE = 0x06;

	/**
	 * INIT sits at 0x20, apart from the 0x10-0x12 request, response and confirm sequence.
	 */
	public static final int SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_INIT = 0x20;
 
	public static final int SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_REQUEST = 0x10;
 
	public static final int SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_RESPONSE = 0x11;
 
	public static final int SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_CONFIRM = 0x12;
 
	/**
	 * Reuses 0x01, the same number as a service connection creation request. A decoder must know
	 * which field a value came from before comparing.
	 */
	public static final int SAP_MESSAGE_TYPE_ACCESSORY_RE_AUTHENTICATION = 0x01;
 
	/**
	 * Same value as an all-zero field, so an unset field reads as a fresh authentication.
	 */
	public static final int SAP_MESSAGE_TYPE_FRESH_ACCESSORY_AUTHENTICATION = 0x00;

	
	/** Provides the length of the SAAccessoryAuthenticateMessageParams fixed field length. */
	public static final int SAP_ACCESSORY_AUTHENTICATE_MESSAGE_FIXED_FIELD_LENGTH = 2;
	
	/** Provides the length of the SAAppAuthenticateMessageParams fixed field length. */
	public static final int SAP_APP_AUTHENTICATE_MESSAGE_FIXED_FIELD_LENGTH = 5;
	
	/**
	 * Defines the lengths of each field present in the SAP message.
	 */
 
	/* Service connection creation request message */
	/** Provides the length of the service connection request message fixed field length. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_REQUEST_MESSAGE_FIXED_FIELD_LENGTH = 0x07;
 
	/** Provides the offset of the acceptor ID field in the service connection request message header. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_REQUEST_ACCEPTOR_ID_OFFSET = 0x00;
 
	/** Provides the offset of the profile ID field in the service connection request message. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_REQUEST_PROFILE_ID_OFFSET = 0x05;
 
	/** Provides the length of a channel record in the service connection request messages. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_REQUEST_MESSAGE_CHANNEL_RECORD_LENGTH = 0x08;
 
	/**
	 * Service connection creation response message.
	 */
	/** Provides the length of the service connection response message fixed field length. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_RESPONSE_MESSAGE_FIXED_FIELD_LENGTH = 0x08;
 
	/** Provides the offset of the acceptor ID field in the service connection response message header. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_RESPONSE_ACCEPTOR_ID_OFFSET = 0x00;
	/** Provides the offset of the profile ID field in the service connection response message. */
	public static final int SAP_SERVICE_CONNECTION_CREATION_RESPONSE_PROFILE_ID_OFFSET = 0x05;

	/**
	 * Service connection termination request message.
	 */
	/** Provides the length of the service termination request message fixed field length. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_REQUEST_MESSAGE_FIXED_FIELD_LENGTH = 0x05;

	/** Provides the offset of the acceptor ID field in the service termination request message header. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_REQUEST_ACCEPTOR_ID_OFFSET = 0x00;
	
	/** Provides the offset of the initiator ID field in the service termination request message header. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_REQUEST_INITIATOR_ID_OFFSET = 0x02;

	/** Provides the offset of the profile ID field in the service termination request message. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_REQUEST_PROFILE_ID_OFFSET = 0x05;
	
	/**
	 * Service connection termination response message.
	 */
	/** Provides the length of the service termination response message fixed field length. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_RESPONSE_MESSAGE_FIXED_FIELD_LENGTH = 0x06;

	/** Provides the offset of the acceptor ID field in the service termination response message header. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_RESPONSE_ACCEPTOR_ID_OFFSET = 0x00;
	
	/** Provides the offset of the initiator ID field in the service termination response message header. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_RESPONSE_INITIATOR_ID_OFFSET = 0x02;

	/** Provides the offset of the profile ID field in the service termination response message. */
	public static final int SAP_SERVICE_CONNECTION_TERMINATION_RESPONSE_PROFILE_ID_OFFSET = 0x05;
	
}
