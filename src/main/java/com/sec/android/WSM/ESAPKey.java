/*
 * Wraps key bytes in a copy taken at construction; a null input leaves the key null.
 */
package com.sec.android.WSM;

public class ESAPKey {

	private byte[] key;

	public ESAPKey(byte[] key) {
		if (key != null) {
			this.key = new byte[key.length];
			System.arraycopy(key, 0, this.key, 0, this.key.length);
		}
	}

	public byte[] toByteArray() {
		return this.key;
	}

	byte[] getKey() {
		return this.key;
	}

}
