package com.samsung.accessory.transport.transmit;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAFrameUtils;

/**
 * This class handles the sending of the messages for one session by passing
 * them to the transport layer callback.
 */

public class SATransmitter implements ITransmitter {

	private ITlTransmitterCallBack mTlCallback;
	private final long mSessionId;

	public SATransmitter(long sessionId, ITlTransmitterCallBack tlCallback) {
		mSessionId = sessionId;
		mTlCallback = tlCallback;
	}

	@Override
	public int send(long transId, SAMessageItem message) {
		// Returns whatever the transport callback reports.
		return mTlCallback.sendMessage(transId, mSessionId, message);
	}

	@Override
	public void messageDispatched(long transId, SAMessageItem data) {
		// The payload is recycled once dispatched, so nothing may read it after this call.
		data.getMessage().getPayload().recycle();
		mTlCallback.updateQueueStatus(transId, mSessionId, true,
				data.isRetransmitPacket());
	}

	@Override
	public void disconnect() {
		//do nothing
	}

	@Override
	public void connectionStateChanged(int newState) {
		//do nothing
	}

	@Override
	public void processControlFrame(SAFrameUtils.ProtocolParams params) {
		//do nothing
	}

	@Override
	public boolean isQueueEmpty() {

		// Always true, since send passes each message straight to the transport callback and
		// nothing is held here.
		return true;
	}
}
