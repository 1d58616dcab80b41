package com.samsung.accessory.protocol;

/**
 * Plain holder for one accessory authentication message. Nothing here checks securityPacket for
 * null or length.
 */
public class SAAccessoryAuthenticateMessageParams {
	public byte messageType; /* one of SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_* */
	public byte authType; /* length * .. : auth type for which this is being used. Response would contain
	the same authType as the request */
	public byte[] securityPacket; /* length * ..: challenge or response etc of the auth type */
}
