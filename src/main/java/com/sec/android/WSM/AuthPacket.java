/*
 * Holds one authentication packet's bytes along with the static primitives that both endpoints
 * build on. Keys are P-256 pairs, sent as a one-byte length followed by their X.509 encoding.
 * split reads that prefix to cut a packet into the key field, a 16-byte nonce and an optional
 * 32-byte MAC. deriveKeys turns an ECDH secret and both nonces into a MAC key and a session key
 * with HMAC-SHA256, and a single SecureRandom feeds nonces and key generation.
 */
package com.sec.android.WSM;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One WSM authentication packet, and the primitives Client and Server share: an EC P-256 key
 * agreement, SHA-256 commitments and HMAC-SHA256 key confirmation.
 */
public class AuthPacket {

	static final int NONCE_LEN = 16;
	/**
	 * This matches the 32-byte output of HMAC-SHA256, so a proof fills the field exactly.
	 */
	static final int MAC_LEN = 32;

	private static final SecureRandom sRandom = new SecureRandom();

	private final byte[] payload;

	public AuthPacket(byte[] payload) {
		// The constructor copies its input, but getPayload returns the stored array itself.
		this.payload = (payload == null) ? null : payload.clone();
	}

	public byte[] getPayload() {
		return payload;
	}

	static byte[] random(int len) {
		byte[] out = new byte[len];
		sRandom.nextBytes(out);
		return out;
	}

	static KeyPair newKeyPair() throws WSMException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"), sRandom);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new WSMException("key pair generation failed", e);
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			// A null part throws NullPointerException; no parts at all give an empty array.
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	static byte[] sha256(byte[]... parts) throws WSMException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(concat(parts));
		} catch (GeneralSecurityException e) {
			throw new WSMException(e);
		}
	}

	static byte[] hmac(byte[] key, byte[]... parts) throws WSMException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(concat(parts));
		} catch (GeneralSecurityException e) {
			throw new WSMException(e);
		}
	}

	/** Public key as sent: length(1) | X.509 encoding. */
	static byte[] encodeKey(KeyPair keyPair) {
		byte[] key = keyPair.getPublic().getEncoded();
		// One length byte is enough for the 91-byte P-256 encoding, which gives a 92-byte field
		// starting with 91.
		return concat(new byte[] {(byte) key.length}, key);
	}

	/**
	 * Splits a packet of the form length(1) | key | nonce(16) [| mac(32)] into {key field, nonce,
	 * mac or null}.
	 */
	static byte[][] split(AuthPacket packet, boolean withMac) throws WSMException {
		byte[] p = (packet == null) ? null : packet.getPayload();
		if (p == null || p.length < 1) {
			throw new WSMException("empty auth packet");
		}
		// The prefix is read unsigned. With a prefix of 91 the key field ends at 92, so a packet
		// must be 108 bytes without a MAC and 140 with one; any other length is rejected.
		int keyEnd = 1 + (p[0] & 0xff);
		if (p.length != keyEnd + NONCE_LEN + (withMac ? MAC_LEN : 0)) {
			throw new WSMException("auth packet length " + p.length);
		}
		return new byte[][] {Arrays.copyOfRange(p, 0, keyEnd), Arrays.copyOfRange(p, keyEnd, keyEnd + NONCE_LEN),
				withMac ? Arrays.copyOfRange(p, keyEnd + NONCE_LEN, p.length) : null};
	}

	/**
	 * Derives {mac key, session key} from the EC agreement and both nonces; the transcript binds
	 * both keys and nonces.
	 */
	static byte[][] deriveKeys(PrivateKey own, byte[] peerKeyField, byte[] serverNonce, byte[] clientNonce)
			throws WSMException {
		byte[] secret;
		try {
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(own);
			agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
					new X509EncodedKeySpec(Arrays.copyOfRange(peerKeyField, 1, peerKeyField.length))), true);
			secret = agreement.generateSecret();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WSMException("key agreement failed", e);
		}
		// The nonces, server's first, form the HMAC key over the secret. Client and Server both
		// pass them in this order, so both sides derive the same master.
		byte[] master = hmac(concat(serverNonce, clientNonce), secret);
		return new byte[][] {hmac(master, "WSM mac".getBytes()), hmac(master, "WSM session".getBytes())};
	}
}
