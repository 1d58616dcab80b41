/*
 * Plain public fields for an app authentication message; nothing here validates them.
 */
package com.samsung.accessory.protocol;

public class SAAppAuthenticateMessageParams {
    public byte _messageType;
    public byte[] _profileId = new byte[64];
    public int _initiatorId;
    public int _acceptorId;
    public byte[] _appSignature;
}
