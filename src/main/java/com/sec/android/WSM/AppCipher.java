package com.sec.android.WSM;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM cipher for app data, keyed from the authenticated session key and the socket ids, so
 * both ends derive the same key. Works in place: iv(12) | ciphertext | tag(16), 28 bytes more
 * than the clear text.
 */
public class AppCipher {

	private static final int IV_LEN = 12;
	private static final int TAG_LEN = 16;

	private final SecretKeySpec mKey;
	private final long mAccessoryId;

	public AppCipher(Client client, long accessoryId, long[] socketIds) throws WSMException {
		this(client.getESAPKey(), accessoryId, socketIds);
	}

	public AppCipher(Server server, long accessoryId, long[] socketIds) throws WSMException {
		this(server.getESAPKey(), accessoryId, socketIds);
	}

	private AppCipher(ESAPKey key, long accessoryId, long[] socketIds) throws WSMException {
		if (key == null || key.getKey() == null) {
			throw new WSMException("accessory " + accessoryId + " is not authenticated");
		}
		ByteBuffer ids = ByteBuffer.allocate(8 * socketIds.length);
		for (long id : socketIds) {
			ids.putLong(id);
		}
		mKey = new SecretKeySpec(Arrays.copyOf(AuthPacket.hmac(key.getKey(), "WSM app".getBytes(), ids.array()), 16), "AES");
		mAccessoryId = accessoryId;
	}

	/**
	 * Encrypts data[offset, offset + length) in place; the caller leaves room for 28 more bytes.
	 * @return length of the encrypted data
	 */
	public int encrypt(byte[] data, int offset, int length) throws WSMException {
		byte[] iv = AuthPacket.random(IV_LEN);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_LEN * 8, iv));
			byte[] out = cipher.doFinal(data, offset, length);
			System.arraycopy(iv, 0, data, offset, IV_LEN);
			System.arraycopy(out, 0, data, offset + IV_LEN, out.length);
			return IV_LEN + out.length;
		} catch (GeneralSecurityException | IndexOutOfBoundsException e) {
			throw new WSMException("encrypt failed for accessory " + mAccessoryId, e);
		}
	}

	/**
	 * Decrypts data[offset, offset + length) in place; a changed byte or a wrong key fails.
	 * @return length of the clear text
	 */
	public int decrypt(byte[] data, int offset, int length) throws WSMException {
		if (length < IV_LEN + TAG_LEN) {
			throw new WSMException("encrypted data too short: " + length);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_LEN * 8, data, offset, IV_LEN));
			byte[] out = cipher.doFinal(data, offset + IV_LEN, length - IV_LEN);
			System.arraycopy(out, 0, data, offset, out.length);
			return out.length;
		} catch (GeneralSecurityException | IndexOutOfBoundsException e) {
			throw new WSMException("decrypt failed for accessory " + mAccessoryId, e);
		}
	}
}
