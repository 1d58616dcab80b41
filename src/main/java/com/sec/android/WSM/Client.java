package com.sec.android.WSM;

import java.security.KeyPair;
import java.security.MessageDigest;

/**
 * Client side of a WSM authentication: commitment, answer to the server's challenge with its own
 * key and proof, then a check of the server's response. Each step throws WSMException when the
 * peer's packet does not check out.
 */
public class Client {

	private final String mServerId;
	private final String mClientId;
	private final KeyPair mKeyPair;
	private final byte[] mNonce;
	private byte[] mExpectedResponse;
	private byte[] mPendingKey;
	private ESAPKey mKey;

	public Client(String serverId, String clientId) throws WSMException {
		if (!Common.is_daemon_reachable()) {
			throw new WSMException("WSM daemon is not reachable");
		}
		mServerId = serverId;
		mClientId = clientId;
		mKeyPair = AuthPacket.newKeyPair();
		mNonce = AuthPacket.random(AuthPacket.NONCE_LEN);
	}

	/**
	 * Commitment to this client's key and nonce, sent before the server's challenge (protocol
	 * version 2).
	 */
	public AuthPacket generateCommitment() throws WSMException {
		return new AuthPacket(AuthPacket.sha256(AuthPacket.encodeKey(mKeyPair), mNonce));
	}

	/**
	 * Takes the server's challenge (its key and nonce) and returns this client's key, nonce and
	 * proof of the agreed keys.
	 */
	public AuthPacket checkAndGenerateServerChallenge(AuthPacket clientChallenge) throws WSMException {
		byte[][] challenge = AuthPacket.split(clientChallenge, false);
		byte[] ownKey = AuthPacket.encodeKey(mKeyPair);
		byte[][] keys = AuthPacket.deriveKeys(mKeyPair.getPrivate(), challenge[0], challenge[1], mNonce);
		byte[] transcript = AuthPacket.concat(challenge[0], ownKey, challenge[1], mNonce);
		mExpectedResponse = AuthPacket.hmac(keys[0], "server".getBytes(), transcript);
		mPendingKey = keys[1];
		return new AuthPacket(AuthPacket.concat(ownKey, mNonce,
				AuthPacket.hmac(keys[0], "client".getBytes(), transcript)));
	}

	/**
	 * Checks the server's proof; only then is the session key taken.
	 */
	public void checkClientResponse(AuthPacket clientResponse) throws WSMException {
		byte[] response = (clientResponse == null) ? null : clientResponse.getPayload();
		if (mExpectedResponse == null || response == null || !MessageDigest.isEqual(mExpectedResponse, response)) {
			throw new WSMException("server response does not match for " + mServerId);
		}
		mKey = new ESAPKey(mPendingKey);
	}

	/**
	 * Session key, null until the server's response has been checked.
	 */
	public ESAPKey getESAPKey() {
		return mKey;
	}

	@Override
	public String toString() {
		return "Client(" + mClientId + " -> " + mServerId + ")";
	}
}
