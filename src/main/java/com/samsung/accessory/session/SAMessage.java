package com.samsung.accessory.session;

import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Ids of -1 mean the value was never set. The payload is a window of an SABuffer: headers are
 * written in front of it by moving the offset back (decrementOffset) and skipped on receipt by
 * moving it on (incrementOffset); payload indices count from the current offset.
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
	 * Returns the stored buffer itself; getPayload().extractPayload() gives a copy of the bytes.
	 */
	public SABuffer getPayload() {
		return _payload;
	}

	public void setPayload(byte[] payload) {
		// A null or empty payload is ignored and any earlier payload is kept. Others are copied.
		if (payload != null && payload.length > 0) {
			_payload = obtainBuffer(payload.length);
			setPayloadDataRange(payload, 0, 0, payload.length);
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

	/**
	 * Room kept in front of the payload for the headers the stack adds (link length and CRC 4,
	 * SAP header 2, sequence number 2, lite header 2, MEX header 7) and behind it for the link CRC.
	 */
	private static final int HEADER_ROOM = 20;
	private static final int TRAILER_ROOM = 2;

	private int _messageType;
	private int _frameType;
	private int _fragmentIndex;
	private long _seqNum;
	private int _windowId;
	private int _priority;
	private boolean _isReliable;
	private String _srcAgentId;
	private String _dstAgentId;

	/**
	 * A copy with the same header fields and its own buffer holding the same bytes, offset and
	 * payload length.
	 */
	public SAMessage(SAMessage msg) {
		copyHeader(msg);
		if (msg._payload != null) {
			_payload = SABufferPool.obtain(msg._payload.getLength());
			System.arraycopy(msg._payload.getBuffer(), 0, _payload.getBuffer(), 0, msg._payload.getLength());
			_payload.setOffset(msg._payload.getOffset());
			_payload.setPayloadLength(msg._payload.getPayloadLength());
		}
	}

	private void copyHeader(SAMessage msg) {
		_sessionId = msg._sessionId;
		_transactionId = msg._transactionId;
		_messageType = msg._messageType;
		_frameType = msg._frameType;
		_fragmentIndex = msg._fragmentIndex;
		_seqNum = msg._seqNum;
		_windowId = msg._windowId;
		_priority = msg._priority;
		_isReliable = msg._isReliable;
		_srcAgentId = msg._srcAgentId;
		_dstAgentId = msg._dstAgentId;
	}

	/**
	 * A message of payloadLength bytes for a session, with room for the headers. Returns null for
	 * a length of 0 or less.
	 */
	public static SAMessage createToSendDataPacket(long accessoryId, long sessionId, int payloadLength) {
		if (payloadLength <= 0) {
			return null;
		}
		SAMessage msg = new SAMessage(sessionId);
		msg._payload = obtainBuffer(payloadLength);
		return msg;
	}

	/**
	 * A message for the link itself (peer description, authentication): no session id.
	 */
	public static SAMessage createToSendDevicePacket(int payloadLength) {
		SAMessage msg = new SAMessage();
		msg._payload = obtainBuffer(payloadLength);
		return msg;
	}

	/**
	 * A message with an empty buffer (length 0), which the links drop, returned where no frame
	 * could be built.
	 */
	public static SAMessage createDummyToSend(long accessoryId, long sessionId) {
		SAMessage msg = new SAMessage(sessionId);
		msg._payload = SABufferPool.obtainExact(0);
		return msg;
	}

	private static SABuffer obtainBuffer(int payloadLength) {
		SABuffer buffer = SABufferPool.obtain(HEADER_ROOM + payloadLength + TRAILER_ROOM);
		buffer.setOffset(HEADER_ROOM);
		buffer.setPayloadLength(payloadLength);
		return buffer;
	}

	/**
	 * Takes a received buffer as the payload, as it is (offset and payload length).
	 */
	public void setPayload(SABuffer payload) {
		_payload = payload;
	}

	/** Start of the payload in getPayload().getBuffer(). */
	public int getOffset() {
		return _payload.getOffset();
	}

	/** Bytes of the buffer, headers and trailer room included; constant while the message lives. */
	public int getLength() {
		return _payload.getLength();
	}

	public int getPayloadLength() {
		return _payload.getPayloadLength();
	}

	/** Skips count bytes of the payload (a parsed header): the payload shrinks by count. */
	public void incrementOffset(int count) {
		_payload.setOffset(_payload.getOffset() + count);
		_payload.setPayloadLength(_payload.getPayloadLength() - count);
	}

	/** Opens count bytes in front of the payload (for a header): the payload grows by count. */
	public void decrementOffset(int count) {
		_payload.setOffset(_payload.getOffset() - count);
		_payload.setPayloadLength(_payload.getPayloadLength() + count);
	}

	/** Grows (or with a negative delta shrinks) the payload at its end. */
	public void resizePayload(int delta) {
		_payload.setPayloadLength(_payload.getPayloadLength() + delta);
	}

	/**
	 * Throws IndexOutOfBoundsException outside the payload; the frame parsers rely on it.
	 */
	public byte getPayloadData(int index) {
		if (index < 0 || index >= _payload.getPayloadLength()) {
			throw new IndexOutOfBoundsException("index " + index + " payload length " + _payload.getPayloadLength());
		}
		return _payload.getBuffer()[_payload.getOffset() + index];
	}

	public void setPayloadData(int index, byte value) {
		_payload.getBuffer()[_payload.getOffset() + index] = value;
	}

	public void setPayloadDataRange(byte[] src, int srcOffset, int index, int length) {
		System.arraycopy(src, srcOffset, _payload.getBuffer(), _payload.getOffset() + index, length);
	}

	/**
	 * Throws IndexOutOfBoundsException when the range leaves the payload.
	 */
	public void getPayloadDataRange(int index, byte[] dst, int dstOffset, int length) {
		if (index < 0 || length < 0 || index + length > _payload.getPayloadLength()) {
			throw new IndexOutOfBoundsException("range " + index + "+" + length + " payload length " + _payload.getPayloadLength());
		}
		System.arraycopy(_payload.getBuffer(), _payload.getOffset() + index, dst, dstOffset, length);
	}

	public String createStringFromPayload(int index, int length) {
		if (index < 0 || length < 0 || index + length > _payload.getPayloadLength()) {
			throw new IndexOutOfBoundsException("range " + index + "+" + length + " payload length " + _payload.getPayloadLength());
		}
		return new String(_payload.getBuffer(), _payload.getOffset() + index, length, StandardCharsets.UTF_8);
	}

	/**
	 * Splits the payload into messages of at most maxFragmentSize payload bytes, in order, each in
	 * its own buffer with the header fields of this one. This message is left as it is.
	 */
	public List<SAMessage> fragment(long accessoryId, int maxFragmentSize) {
		List<SAMessage> fragments = new ArrayList<>();
		int payloadLength = getPayloadLength();
		for (int index = 0; index < payloadLength; index += maxFragmentSize) {
			int length = Math.min(maxFragmentSize, payloadLength - index);
			SAMessage fragment = new SAMessage();
			fragment.copyHeader(this);
			fragment._payload = obtainBuffer(length);
			fragment.setPayloadDataRange(_payload.getBuffer(), getOffset() + index, 0, length);
			fragments.add(fragment);
		}
		return fragments;
	}

	public int getMessageType() {
		return _messageType;
	}

	public void setMessageType(int messageType) {
		_messageType = messageType;
	}

	public int getFrameType() {
		return _frameType;
	}

	public void setFrameType(int frameType) {
		_frameType = frameType;
	}

	/** 0 whole message, 1 first, 2 middle, 3 last fragment. */
	public int getFragmentIndex() {
		return _fragmentIndex;
	}

	public void setFragmentIndex(int fragmentIndex) {
		_fragmentIndex = fragmentIndex;
	}

	public long getSeqNum() {
		return _seqNum;
	}

	public void setSeqNum(long seqNum) {
		_seqNum = seqNum;
	}

	public int getWindowId() {
		return _windowId;
	}

	public void setWindowId(int windowId) {
		_windowId = windowId;
	}

	public int getPriority() {
		return _priority;
	}

	public void setPriority(int priority) {
		_priority = priority;
	}

	public boolean isReliable() {
		return _isReliable;
	}

	public void setIsReliable(boolean isReliable) {
		_isReliable = isReliable;
	}

	public String getSrcAgentId() {
		return _srcAgentId;
	}

	public void setSrcAgentId(String srcAgentId) {
		_srcAgentId = srcAgentId;
	}

	public String getDstAgentId() {
		return _dstAgentId;
	}

	public void setDstAgentId(String dstAgentId) {
		_dstAgentId = dstAgentId;
	}

	private long _sessionId;
	private int _transactionId;
	private SABuffer _payload;
}
