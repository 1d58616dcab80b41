package com.sec.android.WSM;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Server side of a WSM authentication: challenge to the client, then a check of the client's
 * commitment and proof and the server's own proof in return.
 */
public class Server {

	private final String mServerId;
	private final String mClientId;
	private final KeyPair mKeyPair;
	private final byte[] mNonce;
	private byte[] mCommitment;
	private ESAPKey mKey;

	public Server(String serverId, String clientId) throws WSMException {
		if (!Common.is_daemon_reachable()) {
			throw new WSMException("WSM daemon is not reachable");
		}
		mServerId = serverId;
		mClientId = clientId;
		mKeyPair = AuthPacket.newKeyPair();
		mNonce = AuthPacket.random(AuthPacket.NONCE_LEN);
	}

	/**
	 * Keeps the client's commitment (all zero bytes: none was sent, protocol version 1) and
	 * returns this server's key and nonce.
	 */
	public AuthPacket generateClientChallenge(byte[] commitment) throws WSMException {
		if (commitment == null) {
			throw new WSMException("no commitment");
		}
		mCommitment = commitment.clone();
		return new AuthPacket(AuthPacket.concat(AuthPacket.encodeKey(mKeyPair), mNonce));
	}

	/**
	 * Checks the client's key and nonce against its commitment and its proof of the agreed keys,
	 * then returns this server's proof.
	 */
	public AuthPacket checkAndGenerateClientResponse(AuthPacket serverChallenge) throws WSMException {
		if (mCommitment == null) {
			throw new WSMException("no challenge sent to " + mClientId);
		}
		byte[][] answer = AuthPacket.split(serverChallenge, true);
		byte[] hash = AuthPacket.sha256(answer[0], answer[1]);
		boolean committed = false;
		for (byte b : mCommitment) {
			committed |= (b != 0);
		}
		if (committed && (mCommitment.length < hash.length
				|| !MessageDigest.isEqual(hash, Arrays.copyOf(mCommitment, hash.length)))) {
			throw new WSMException("client commitment does not match");
		}
		byte[] ownKey = AuthPacket.encodeKey(mKeyPair);
		byte[][] keys = AuthPacket.deriveKeys(mKeyPair.getPrivate(), answer[0], mNonce, answer[1]);
		byte[] transcript = AuthPacket.concat(ownKey, answer[0], mNonce, answer[1]);
		if (!MessageDigest.isEqual(AuthPacket.hmac(keys[0], "client".getBytes(), transcript), answer[2])) {
			throw new WSMException("client proof does not match");
		}
		mKey = new ESAPKey(keys[1]);
		return new AuthPacket(AuthPacket.hmac(keys[0], "server".getBytes(), transcript));
	}

	/**
	 * Session key, null until the client's proof has been checked.
	 */
	public ESAPKey getESAPKey() {
		return mKey;
	}

	@Override
	public String toString() {
		return "Server(" + mServerId + " <- " + mClientId + ")";
	}
}
