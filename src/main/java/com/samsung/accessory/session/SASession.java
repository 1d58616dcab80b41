/*
 * Keeps a session with a 10-bit random id tracked in a static registry, a listener list and two
 * handler threads. One thread delivers incoming messages and space-available events to the
 * listeners; the other repeats a timeout notice while a send is blocked. obtain() reuses up to 16
 * recycled sessions from a linked pool and gives each a fresh id. init() must run before messages
 * or send retries can be handled, and recycle() quits both loopers, clears the listeners and
 * releases the id. sendMessage sends only once _opened is true, which setId(id, false), a received
 * default-session message or a caller writing the public field sets.
 */
package com.samsung.accessory.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.transport.SASessionQueue;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SAFrameworkServiceConstants;
import com.samsung.accessory.utils.logging.SALogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class SASession {
	private static final String TAG = "SAPSession";
	private long _id;
	public boolean _opened;
	SASessionHandler handler;
	private static Random rng = new Random();
	/**
	 * Ids in use: generateUniqueId adds them, recycle and setId remove them. Copy-on-write lets
	 * contains run without a lock.
	 */
	private static List<Long> sSessionIds = new CopyOnWriteArrayList<Long>();
	private static final int MAX_POOL_SIZE = 16;
	SASession next;
	/**
	 * Pool is a singly linked stack through next, guarded by STATIC_LOCK.
	 */
	private static SASession sPool;
	private static int sPoolSize = 0;
	ArrayList<ISessionEventListener> listeners;
	Handler sendMsgHandler;
	Runnable sendMsgRunnable;
	private static final Object STATIC_LOCK = new Object();
	/**
	 * Static, so listener changes on any session wait on deliveries to every other session.
	 */
	private static final Object LISTENER_LOCK = new Object();

	public SASession() {
		listeners = new ArrayList<ISessionEventListener>();
		_id = SASession.generateUniqueId();
		_opened = false;
	}

	public static SASession obtain() {
		synchronized (STATIC_LOCK) {
			SASession tmpSession;
			if (sPool != null) {
				tmpSession = sPool;
				// A pooled session keeps its old handler fields but gets a new id; its old id was
				// released in recycle.
				tmpSession._id = SASession.generateUniqueId();
				sPool = tmpSession.next;
				tmpSession.next = null;
				sPoolSize--;
			} else {
				tmpSession = new SASession();
			}
			return tmpSession;
		}
	}

	public void init() {
		// Each call starts two new HandlerThreads. getLooper blocks until a thread's looper is
		// ready, and a null looper leaves that handler null.
		final HandlerThread thread = new HandlerThread("SessionHandler");
		thread.start();
		Looper looper = thread.getLooper();
		if (looper != null) {
			handler = new SASessionHandler(looper, this);
		}
		final HandlerThread sendMsgThread = new HandlerThread("SendMessageHandler");
		sendMsgThread.start();
		Looper sendMsgLooper = sendMsgThread.getLooper();
		if (sendMsgLooper != null) {
			sendMsgHandler = new Handler(sendMsgLooper);
		}
	}

	public void addListener(ISessionEventListener listener) {
		synchronized (LISTENER_LOCK) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(ISessionEventListener listener) {
		synchronized (LISTENER_LOCK) {
			this.listeners.remove(listener);
		}
	}

	public int sendMessage(long accessoryId, SAMessage msg,
			boolean isFrameworkMessage) {
		SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, ">>> sendMessage");
		int messageResult = -1;
		// A session that is not opened sends nothing and returns -1.
		if (_opened) {
			// A result of 0 is success; any other value on a regular session arms the repeating
			// timeout notice.
			messageResult = SATransportManager.getInstance().sendMessage(
					accessoryId, msg);

			// For sessions other than the global and capability sessions, keep
			// reporting a timeout until the transport layer signals free space
			if (this._id != SASessionManager.DEFAULT_SESSION_ID && this._id != SACapabilityManager.getInstance().getCapabilitySessionId(accessoryId)
					&& messageResult != 0 && sendMsgHandler != null) {
				if (sendMsgRunnable != null) {
					sendMsgHandler.removeCallbacks(sendMsgRunnable);
				}
				sendMsgRunnable = new Runnable() {
			        public void run() {
		                synchronized (LISTENER_LOCK) {
			                if (listeners != null) {
			                	SALogger.print(TAG, 2, SALogger.LogType.WARN, "Rethrowing timeout from sendMessageHandler");
			                	for (ISessionEventListener listener : listeners) {
			                		listener.onSpaceAvailable(_id, false);
			            		}
			                }
		                }
		                
			            // Re run the handler until the response.
		                sendMsgHandler.postDelayed(this, 4000L);
			        }
		        };
		        
				sendMsgHandler.postDelayed(sendMsgRunnable, 4000L);
			}
		}

		return messageResult;
	}

	public void recycle() {
		_opened = false;
		clearForRecycle();
		
		// The id is released before pooling, so a session dropped because the pool already holds
		// 16 still frees its id.
		sSessionIds.remove(_id);
		synchronized (STATIC_LOCK) {
			if (sPoolSize < MAX_POOL_SIZE) {
				next = sPool;
				sPool = this;
				sPoolSize++;
			}
			SALogger.print(TAG, 2, SALogger.LogType.VERBOSE, "Pool-size: " + Integer.toString(sPoolSize));
		}
	}

	void clearForRecycle() {
		SALogger.print(TAG, "Recycling the session ...");
		synchronized (LISTENER_LOCK) {
			listeners.clear();
		}
		
		// Clean up run-able and handler
		if (sendMsgHandler != null) {
			Looper sndLooper = sendMsgHandler.getLooper();
			// Quitting ends both HandlerThreads, so a pooled session needs init again before it
			// can handle messages.
			sndLooper.quit();
		}
		
		if (handler != null) {
			Looper looper = handler.getLooper();
			looper.quit();
		}
	}
	
	public SASessionHandler getHandler() {
		return handler;
	}

	/**
	 * Returns true with no change when the id is the same. Taking 1023 releases only this
	 * session's entry and does not add 1023. An id held elsewhere is refused and
	 * the current id is kept.
	 */
	public boolean setId(long id) {
		boolean ret = true;
		if (_id == id) {
			ret = true;
			SALogger.print(TAG, 1, SALogger.LogType.INFO, "Obtained id is the same as the requested id!!");
		} else if (id == SASessionManager.DEFAULT_SESSION_ID) {
			SALogger.print(TAG, 1, SALogger.LogType.INFO, "clean up sSessionIds..");
			sSessionIds.remove(_id);
			_id = id;
		} else if (sSessionIds.contains(id)) {
			ret = false;
			SALogger.print(TAG, 1, SALogger.LogType.WARN, "Session id: " + id + ", is already in use!!!");
		} else {
			// The old id is freed before the new one is added. For example, moving from 17 to 42
			// leaves 42 registered and 17 free.
			sSessionIds.remove(_id);
			sSessionIds.add(id);
			_id = id;
		}
		return ret;
	}

	public long getId() {
		return _id;
	}

	protected boolean isListenerAdded() {
		boolean ret;
		synchronized (LISTENER_LOCK) {
			ret = (listeners.size() != 0) ? true : false;
		}
		return ret;
	}

	static long generateUniqueId() {
		long adid;
		do {
			adid = rng.nextLong();
			// Keeping the low 10 bits gives 0 to 1023; the default session id and ids already in
			// use are drawn again.
			adid &= 0x3FF;
		} while ((adid == SASessionManager.DEFAULT_SESSION_ID)
				|| sSessionIds.contains(adid));
		sSessionIds.add(adid);
		return adid;
	}

	public static final class SASessionHandler extends Handler {
		private final WeakReference<SASession> mTarget;

		public SASessionHandler(Looper looper, SASession target) {
			super(looper);
			mTarget = new WeakReference<SASession>(target);
		}

		static void processSessionMessage(final SASession s, SAMessage m, long accessoryId, long sessionId) {
			
			if (s != null) {
				// A message on the default session opens this session without any further
				// handshake.
				if (SASessionManager.DEFAULT_SESSION_ID == m.getSessionId() && !s._opened) {
					s._opened = true;
				}
				
				SAMessageItem sAMessageItem = new SAMessageItem(accessoryId, sessionId);
				sAMessageItem.setMessage(m);

				List<ISessionEventListener> clonedListeners = null;
				synchronized (LISTENER_LOCK) {
					if (s.listeners != null) {
						// Listeners are cloned under the lock and called outside it, so a listener
						// may add or remove listeners during delivery.
						clonedListeners = (List<ISessionEventListener>) s.listeners.clone();
					}
				}
				if (clonedListeners != null) {
					for (ISessionEventListener listener : clonedListeners) {
						listener.onMessageReceived(sAMessageItem);
					}
				}
			}
		}

		static void processTransportLayerEvent(SASession s, int eventType) {
			if (SAFrameworkServiceConstants.ON_SPACE_AVAILABLE == eventType) {
				synchronized (LISTENER_LOCK) {
					if (s.listeners != null) {
						
						// Space from the transport cancels the repeating timeout notice before the
						// listeners hear onSpaceAvailable(id, true).
						if (s.sendMsgRunnable != null) {

							// We have the callback from TL...stop the s.sendMsgHandler
							s.sendMsgHandler.removeCallbacks(s.sendMsgRunnable);
							SALogger.print(TAG, 2, SALogger.LogType.INFO, "TL notified SL. Stopping SendMessageHandler");
						}
						
						List<ISessionEventListener> sessionListeners = null;
						sessionListeners = s.listeners;
						for (ISessionEventListener listener : sessionListeners) {
							listener.onSpaceAvailable(s._id, true);
						}
					}
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAFrameworkServiceConstants.ON_READ: {
				SASession s = mTarget.get();
				SAMessage m = (SAMessage) msg.obj;
				// arg1 and arg2 are ints, so both ids arrive widened from 32-bit values.
				final long accessoryId = msg.arg1;
				final long sessionId = msg.arg2;
				if (s == null) {
					SALogger.print(TAG, 0, SALogger.LogType.ERROR, "session is null : SAFrameworkServiceConstants.ON_READ");
					break;
				}
				// The handler thread spins here until at least one listener is registered, so a
				// message never goes to an empty list.
				while (false == s.isListenerAdded()) {
					// may wait for sometime to get listenerAdded.
				}
				processSessionMessage(s, m, accessoryId, sessionId);
				break;
			}
			case SAFrameworkServiceConstants.ON_SPACE_AVAILABLE: {
				SASession s = mTarget.get();
				// Always ON_SPACE_AVAILABLE in this case, since it is the switch value.
				final int eventType = msg.what;
				processTransportLayerEvent(s, eventType);
				break;
			}

			default:
				SALogger.print(TAG, 0, SALogger.LogType.ERROR, "invalid msg received : " + msg.what);
				break;
			}
		}
	}
	private long mAccessoryId;
	private SASessionQueue mReceiverQueue;

	/** A pooled session of an accessory (the reserved sessions keep it for their callbacks). */
	public static SASession obtain(long accessoryId) {
		SASession session = obtain();
		session.mAccessoryId = accessoryId;
		return session;
	}

	public long getAccessoryId() {
		return mAccessoryId;
	}

	/**
	 * Reserved ids (above the 10-bit range or fixed by the protocol) are taken without the registry
	 * when track is false; otherwise as setId(long).
	 */
	public boolean setId(long id, boolean track) {
		if (track) {
			return setId(id);
		}
		// The old id is released and the new one is not registered. The session counts as opened
		// at once, so sendMessage sends on it.
		sSessionIds.remove(_id);
		_id = id;
		_opened = true;
		return true;
	}

	public void setReceiverQueue(SASessionQueue queue) {
		mReceiverQueue = queue;
	}

	public SASessionQueue getReceiverQueue() {
		return mReceiverQueue;
	}

	/**
	 * Called when the transport had no space for a message of this session: the listeners are
	 * told once space comes back (onSpaceAvailable()).
	 */
	public void registerSpaceCallback(long accessoryId) {
		// Only records the accessory id; the notice itself arrives through onSpaceAvailable().
		mAccessoryId = accessoryId;
	}

	/** The transport has space again for this session. */
	public void onSpaceAvailable() {
		// Runs on the caller's thread, not through the session's handler.
		SASessionHandler.processTransportLayerEvent(this, SAFrameworkServiceConstants.ON_SPACE_AVAILABLE);
	}

	/** The first listener (reserved sessions have one), null if none. */
	public ISessionEventListener getListener() {
		synchronized (LISTENER_LOCK) {
			// The first-added listener is read under the lock.
			return listeners.isEmpty() ? null : listeners.get(0);
		}
	}

	/** Copy of the listeners, for delivery outside the lock. */
	List<ISessionEventListener> getListeners() {
		synchronized (LISTENER_LOCK) {
			return new ArrayList<ISessionEventListener>(listeners);
		}
	}
}
