/*
 * Splits an outgoing session message into lite-protocol frames for one accessory, or frames it
 * whole when it fits. prepareFragments stores the accessory, its current sender window and the
 * message's reliability in fields, then either fragments the message or frames it as one piece.
 * fragment stamps each piece with a sequence number, a position index and the window id. For
 * reliable messages the sender window toggles after every 16 fragments, and once more after a
 * successful call, so the next message starts in the other window.
 */
package com.samsung.accessory.transport.assemble;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.SALiteWindowHandler;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SALiteFragmenter extends SAFragmenter {
	private static final String TAG = SALiteFragmenter.class.getSimpleName();

	/**
	 * Per-call state: each prepareFragments call overwrites it, and fragment and updateWindow read
	 * it.
	 */
	private int mCurrentWindowId;
	private boolean mIsReliable;
	private long mAccessoryId;

	public SALiteFragmenter(int maxSize, int procedure) {
		// two bytes of each fragment are reserved for the lite header
		super(maxSize - 2, procedure);
		mCurrentWindowId = 0;
	}

	@Override
	public List<SAMessageItem> prepareFragments(long accessoryId, SAMessage message) {
		mAccessoryId = accessoryId;
		mCurrentWindowId = SALiteWindowHandler.getInstance().getSenderWindow(accessoryId);
		mIsReliable = message.isReliable();
		List<SAMessageItem> result = null;
		// When fragment returns null, this returns before updateWindow, so a failed message leaves
		// the sender window untoggled.
		if (isFragmentationRequired(message.getPayloadLength())) {
			SALog.v(TAG, "fragmentation is required: " + message.getPayloadLength());
			mSeqNum = 0;
			result = fragment(accessoryId, message);
			if (result == null) {
				return null;
			}
		} else {
			// Index 0 marks an unfragmented message, unlike the indices 1 to 3 that fragments use.
			message.setFragmentIndex(0);
			message.setWindowId(mCurrentWindowId);
			if (!composeLiteProtocolFrame(message)) {
				SALog.e(TAG, "Error failed to compose the protocol frame!");
				return null;
			}

			result = new ArrayList<>();
			SAMessageItem msgItem = new SAMessageItem(accessoryId, message.getSessionId());
			msgItem.setMessage(message);
			result.add(msgItem);
		}

		updateWindow();
		return result;
	}

	private boolean composeLiteProtocolFrame(SAMessage msg) {
		return SAProtocolFrameUtils.composeLiteDataFrame(msg);
	}

	private List<SAMessageItem> fragment(long accessoryId, SAMessage message) {
		List<SAMessageItem> result = null;
		SALog.v(TAG, "Fragment size = " + mMaxFragmentSize);
		List<SAMessage> fragments = message.fragment(accessoryId, mMaxFragmentSize);
		ListIterator<SAMessage> itr = fragments.listIterator();
		List<SAMessageItem> ret = new ArrayList<>();
		int fragmentIdx = 0x00;
		while (itr.hasNext()) {
			// hasPrevious is false only before the first call to next, so it has to be checked
			// before advancing.
			boolean isFirstFrag = ! itr.hasPrevious() ? true : false;
			SAMessage msg = itr.next();
			// 1 = first, 2 = middle, 3 = last fragment
			if (isFirstFrag) {
				fragmentIdx = 1;
				SALog.v(TAG, "Processing first fragment");
			} else {
				if (!(itr.hasNext())) {
					fragmentIdx = 3;
					SALog.v(TAG, "Processing last fragment");
				} else {
					SALog.v(TAG, "Processing middle fragment");
					fragmentIdx = 2;
				}
			}
			msg.setSeqNum(mSeqNum);
			msg.setFragmentIndex(fragmentIdx);
			msg.setWindowId(mCurrentWindowId);
			msg.setPriority(message.getPriority());

			if (!composeLiteProtocolFrame(msg)) {
				SALog.e(TAG, "Error failed to compose the protocol frame!");
				// Returns null after recycling every fragment; the original message is kept.
				for (SAMessage fragment : fragments) {
					fragment.getPayload().recycle();
				}
				return result;
			}

			SAMessageItem msgItem = new SAMessageItem(accessoryId, msg.getSessionId());
			msgItem.setMessage(msg);
			ret.add(msgItem);
			// The window moves on after 16 fragments only when more follow.
			if (itr.hasNext()) {
				updateSeqNum();
			}
		}

		SALog.v(TAG, "Total number of fragments : " + fragments.size());
		// An empty fragment list also yields null, which prepareFragments handles like a framing
		// failure.
		result = ret.isEmpty() ? null : ret;
		return result;
	}

	private void updateSeqNum() {
		mSeqNum++;
		// sequence numbers wrap at 16 and start a new window
		if (mSeqNum == 16) {
			mSeqNum = mSeqNum % 16;
			updateWindow();
		}
	}

	private void updateWindow() {
		// Unreliable messages keep the same window id for every fragment and for the next message.
		if (mIsReliable) {
			mCurrentWindowId = SALiteWindowHandler.getInstance().toggleSenderWindow(mAccessoryId);
		}
	}
}
