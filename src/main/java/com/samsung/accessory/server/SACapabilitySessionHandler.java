/*
 * Keeps one reserved capability-exchange session per accessory id and routes that session's
 * inbound frames to the capability callback. createReservedSession builds the session, registers
 * its event listener, records it in a lock-guarded map and then configures it with the transport.
 * closeReservedSession removes the map entry, takes the session out of the transport queue and
 * recycles it. Frames arrive either through the transport listener registered in the constructor
 * or through the per-session event listener. Both paths post each frame to the capex handler, so
 * the callback runs on that handler's thread.
 */
package com.samsung.accessory.server;

import android.os.Handler;
import android.util.ArrayMap;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.IServiceConnectionListener;
import com.samsung.accessory.session.ISessionEventListener;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.session.SASession;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.transport.ITransportListener;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.core.SAAccessoryEventItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the capability exchange sessions of the accessories.
 */
public class SACapabilitySessionHandler {

	/**
	 * Transport-level callback for capex traffic. It drops messages and space notices for ids that
	 * have no entry in the state map, so createReservedSession must have run for the accessory
	 * first.
	 */
	private final ITransportListener mTransportListener = new ITransportListener() {

		@Override
		public void onMessageReceived(long connId, long sessionId, SAMessage message) {
			// Wraps the raw message together with its connection and session ids in the item form
			// that handleMessageReceived expects.
			SAMessageItem msgItem = new SAMessageItem(connId, sessionId);
			msgItem.setMessage(message);

			// The connection id is used directly as the accessory-id key of the state map.
			SASession session = getCapabilitySession(connId);
			if (session == null) {
				SALog.e(TAG, "Capex Session not found for accessory: " + connId);
				return;
			}

			handleMessageReceived(connId, session, msgItem);
			return;
		}

		@Override
		public void onSessionSpaceAvailable(long connId, long sessionId) {
			SASession session = getCapabilitySession(connId);
			if (session == null) {
				SALog.e(TAG, "Capex Session not found for accessory: " + connId);
				return;
			}

			handleSpaceAvailable(connId, session, true);
			return;
		}

		@Override
		public void onConnectionStateChanged(SAAccessoryEventItem event) {
		}

		@Override
		public void onMessageLost(long connId, long sessionId) {
		}

		@Override
		public void onSessionFlushed(long connId, long sessionId) {
		}
	};

	/**
	 * Maps an accessory id to its state holder; each access to the entries happens under
	 * mCapabilityStateLock.
	 */
	private Map<Long, SACapabilityStateHolder> mCapabilityDiscoveryStateMap;

	private ISACapabilitySessionInterface mCallback;

	private Handler mCapexHandler;

	private final Object mCapabilityStateLock = new Object();

	private final String TAG = SACapabilitySessionHandler.class.getSimpleName();

	/**
	 * Constructor is initialized with Handler for dispatching session related
	 * messages.
	 * 
	 * @param callback
	 * @param capexHandler
	 *            - Handler for Capability Exchange Session related message
	 *            dispatch.
	 */
	SACapabilitySessionHandler(ISACapabilitySessionInterface callback, Handler capexHandler) {
		mCallback = callback;
		mCapexHandler = capexHandler;
		// android.util.ArrayMap only exists from KitKat on, so older API levels fall back to
		// HashMap; both are used only through the Map interface.
		if (SAPlatformUtils.isApiLevelBelowKitKat()) {
			mCapabilityDiscoveryStateMap = new HashMap<Long, SACapabilityStateHolder>();
		} else {
			mCapabilityDiscoveryStateMap = new ArrayMap<Long, SACapabilityStateHolder>();
		}

		// Because registration happens here, capex messages can arrive before any session exists;
		// the null checks in the listener drop them.
		SATransportManager.getInstance().registerCapexCallback(mTransportListener);
	}

	/**
	 * Id of the reserved capability-exchange session (accessories of version 771 and above).
	 */
	public static final long CAPABILITY_SESSION_ID = 1021L;

	public void createReservedSession(SAFrameworkAccessory accessory) {
		SASession session = SASession.obtain(accessory.getId());
		session.setId(CAPABILITY_SESSION_ID, false);
		addSessionEventListener(accessory.getId(), session);
		// A second call for the same accessory id replaces the earlier holder in the map.
		synchronized (mCapabilityStateLock) {
			mCapabilityDiscoveryStateMap.put(accessory.getId(), new SACapabilityStateHolder(accessory, session));
		}
		// Configured after the map entry is stored, so getCapabilitySession can already find the
		// session when transport traffic for it begins.
		configureCapexSession(accessory, session);
	}

	public void closeReservedSession(SAFrameworkAccessory accessory) {
		SACapabilityStateHolder holder;
		synchronized (mCapabilityStateLock) {
			// Only the map removal is done under the lock, while the transport and recycle work
			// happens outside it. An unknown id yields null and nothing else is done.
			holder = mCapabilityDiscoveryStateMap.remove(accessory.getId());
		}
		if (holder != null) {
			// The session's queue entry is removed from the transport before the session itself is
			// recycled.
			SATransportManager.getInstance().removeSessionFromQueue(accessory.getId(), holder.getSession().getId());
			holder.getSession().recycle();
		}
	}

	List<SACapabilityStateHolder> getStateHolders() {
		synchronized (mCapabilityStateLock) {
			// Returns a copy, so callers can iterate without holding the lock; later map changes
			// do not show in it.
			return new ArrayList<SACapabilityStateHolder>(mCapabilityDiscoveryStateMap.values());
		}
	}

	/**
	 * Provides the Capability (Unreserved) Session for a given accessory id.
	 * 
	 * @param accId
	 *            - Accessory id for which the Session is requested.
	 */
	public SASession getCapabilitySession(long accId) {
		synchronized (mCapabilityStateLock) {
			SACapabilityStateHolder holder = mCapabilityDiscoveryStateMap.get(accId);
			// Yields null for an accessory without a reserved session, the same case the transport
			// listener logs and drops.
			return holder == null ? null : holder.getSession();
		}
	}

	/**
	 * It adds an unreserved (Capability) Exchange Listener for the given
	 * session.
	 * 
	 * @param accessoryId
	 *            - Accessory the session belongs to
	 * @param session
	 *            - Session to listen on
	 */
	protected void addSessionEventListener(long accessoryId, SASession session) {

		// The listener captures accessoryId and session, so each session gets its own listener
		// instance.
		SASessionManager.getInstance().addSessionEventListener(session, getSessionEventListener(accessoryId, session));
	}

	protected void configureCapexSession(SAFrameworkAccessory accessory, SASession capexSession) {
		// The accessory's connectivity flags, version and link modes are passed so the session is
		// set up to match that accessory.
		SATransportManager.getInstance().configureSession(accessory.getId(), capexSession.getId(),
				4, 3,
				0, accessory.getConnectivityFlags(), accessory.getVersion(),
				accessory.getTlMode(), accessory.getClMode());
	}

	private boolean handleSpaceAvailable(long accessoryId, SASession session, boolean spaceAvlbl) {
		return false;
	}

	/**
	 * Hands the frame to the capability manager on the capex handler's thread, one at a time.
	 */
	private boolean handleMessageReceived(final long accessoryId, SASession session, final SAMessageItem item) {
		// Returns the result of Handler.post, which is false when the handler's looper is exiting
		// and the frame is never delivered. Only the item's message reaches the callback.
		return mCapexHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallback.onCapabilityMessageReceived(accessoryId, item.getMessage());
			}
		});
	}

	private boolean handleConnectionSuccess(long accessoryId, Map<Long, SASession> sessionMap) {
		return false;
	}

	private boolean handleConnectionFailure(long accessoryId, String refIdOfAccessory, String prefIdOfAccessory,
			List<SAFrameworkServiceChannelDescription> channelDescriptions,
			IServiceConnectionListener connectionListener, int errorCode) {
		return false;
	}

	/**
	 * Get the event listener for the session
	 */
	public ISessionEventListener getSessionEventListener(final long accessoryId, final SASession session) {

		// Reports that no keep-alive is needed and ignores flush and delivery reports. Only
		// inbound frames and space notices are forwarded.
		return new ISessionEventListener() {
			@Override
			public void onSpaceAvailable(long seqNum, boolean buffAlloc) {
				handleSpaceAvailable(accessoryId, session, buffAlloc);
			}

			@Override
			public boolean isKeepAliveRequired() {
				return false;
			}

			@Override
			public void onMessageReceived(SAMessageItem item) {
				handleMessageReceived(accessoryId, session, item);
			}

			@Override
			public void onFlushed() {
			}

			@Override
			public void onMessageDelivered(SAMessageItem item, int result) {
			}

		};
	}

	/**
	 * Get the connection listener for the given channel descriptions
	 */
	public IServiceConnectionListener getServiceConnectionListener(
			final List<SAFrameworkServiceChannelDescription> channelDescriptions) {
		// channelDescriptions is captured so that a failure can be handed on with them and with
		// this listener itself.
		return new IServiceConnectionListener() {

			@Override
			public void onConnectionSuccess(long accessoryId, String refIdOfAccessory, String prefIdOfAccessory,
					Map<Long, SASession> sessionMap) {
				handleConnectionSuccess(accessoryId, sessionMap);
			}

			@Override
			public void onConnectionFailure(long accessoryId, String refIdOfAccessory, String prefIdOfAccessory,
					int errorCode) {
				handleConnectionFailure(accessoryId, refIdOfAccessory, prefIdOfAccessory, channelDescriptions, this,
						errorCode);
			}

			@Override
			public void onDisconnect(long accessoryId, String refIdOfAccessory, int errorCode) {
			}
		};
	}
}
