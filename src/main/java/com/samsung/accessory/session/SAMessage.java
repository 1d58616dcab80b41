package com.samsung.accessory.session;

/**
 * Ids of -1 mean the value was never set.
 */
public class SAMessage {
	public SAMessage() {
		_sessionId = -1;
		_transactionId = -1;
		_payload = null;
	}

	public SAMessage(long sessionId) {
		_sessionId = sessionId;
		_transactionId = -1;
		_payload = null;
	}

	public SAMessage(long sessionId, int trId) {
		_sessionId = sessionId;
		_transactionId = trId;
		_payload = null;
	}

	/**
	 * Returns a copy, so callers cannot change the stored bytes.
	 */
	public byte[] getPayload() {
		byte[] clone = new byte[_payload.length];
		System.arraycopy(_payload, 0, clone, 0, _payload.length);
		return clone;
	}

	public void setPayload(byte[] payload) {
		// A null or empty payload is ignored and any earlier payload is kept. Others are copied.
		if (payload != null && payload.length > 0) {
			_payload = new byte[payload.length];
			System.arraycopy(payload, 0, _payload, 0, payload.length);
		}
	}

	public long getSessionId() {
		return _sessionId;
	}

	public int getTransactionId() {
		return _transactionId;
	}

	public void setTransactionId(int id) {
		_transactionId = id;
	}

	private long _sessionId;
	private int _transactionId;
	private byte[] _payload;
}
