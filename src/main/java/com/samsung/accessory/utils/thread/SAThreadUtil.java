/*
 * Keeps one lazily started HandlerThread and Handler for each fixed slot index from 0 to 8, plus a
 * shared cached thread pool, behind a single process-wide instance. getThread starts a named
 * HandlerThread when a slot is empty or its thread has terminated, and getHandler wraps that
 * thread's Looper and caches the result. Every public method locks the instance, and the uncaught
 * exception handler takes the same lock to clear a dead slot and run the death callbacks
 * registered for it. quitThread stops a slot's thread and clears both arrays, so the next request
 * starts a fresh thread.
 */
package com.samsung.accessory.utils.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SAThreadUtil
{
	public static final int HANDLER_SAP_IO 		= 0;
	public static final int HANDLER_SAP_DAEMON 	= 1;
	public static final int HANDLER_SAP_TCP 	= 2;
	public static final int HANDLER_SAP_BT_WRITE = 3;
	public static final int HANDLER_SAP_BT_SCALE_READ = 4;
	public static final int HANDLER_SAP_SCS_WRITE = 5;
	public static final int HANDLER_SAP_SCS_READ = 6;
	public static final int HANDLER_SAP_BT_SERVER1 = 7;
	public static final int HANDLER_SAP_BT_SERVER2 = 8;
	/**
	 * Must stay one more than the largest slot constant, because every array and every range check
	 * is sized by it.
	 */
	private static final int HANDLER_SIZE = 9;

	private static final String TAG = SAThreadUtil.class.getSimpleName();
	private static SAThreadUtil sInstance = null;
	
	private ExecutorService mExecutor = null;

	/**
	 * Runs on the dying thread and finds its slot by thread id. Nulling both entries makes the
	 * next getHandler start a new thread and a new Handler instead of posting to a dead looper.
	 */
	private Thread.UncaughtExceptionHandler mExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			SAPlatformUtils.printStackTrace(e);
			synchronized (SAThreadUtil.this) {
				for (int i = 0; i < HANDLER_SIZE; ++i) {
					if (mArrHandlerThread[i] != null && t.getId() == mArrHandlerThread[i].getId()) {
						mArrHandlerThread[i] = null;
						mArrHandler[i] = null;
						SALog.e(TAG, "Unhandled exception in " + mArrThreadName[i]);
						SAThreadUtil.this.notifyThreadDeath(i);
						break;
					}
				}
			}
		}
	};
	private SparseArray<List<ISAThreadDeathCallback>> mDeathCallbackList = new SparseArray<List<ISAThreadDeathCallback>>(HANDLER_SIZE);
	private HandlerThread[] mArrHandlerThread = new HandlerThread[HANDLER_SIZE];
	private Handler[] mArrHandler = new Handler[HANDLER_SIZE];
	private String[] mArrThreadName = new String[HANDLER_SIZE];

	protected SAThreadUtil() {
		mArrThreadName[HANDLER_SAP_IO] = "SAP_IO_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_DAEMON] = "SAP_DAEMON_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_TCP] = "SAP_TCP_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_BT_WRITE] = "SAP_BT_WRITE_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_BT_SCALE_READ] = "SAP_BT_SCALE_READ_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_SCS_WRITE] = "SAP_SCS_WRITE_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_SCS_READ] = "SAP_SCS_READ_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_BT_SERVER1] = "BT_SERVER1_HANDLER_THREAD";
		mArrThreadName[HANDLER_SAP_BT_SERVER2] = "BT_SERVER2_HANDLER_THREAD";
	}

	/**
	 * Locking the class object ensures that concurrent first calls still create only one instance.
	 */
	public static SAThreadUtil getInstance() {
		synchronized (SAThreadUtil.class) {
			if (sInstance == null)
				sInstance = new SAThreadUtil();
		}
		return sInstance;
	}

	public synchronized Handler getHandler(int handlerType) {
		return getHandler(handlerType, null);
	}
	
	public synchronized ExecutorService getExecutor() {
		if (mExecutor == null)
			mExecutor = Executors.newCachedThreadPool();
		return mExecutor;
	}

	public synchronized Handler getHandler(int handlerType, ISAThreadDeathCallback callback)
	{
		if (handlerType < 0 || handlerType >= HANDLER_SIZE) {
			SALog.e(TAG, "Invalid getHandler request : Requested Thread class " + handlerType
					+ " does not exist");
			return null;
		}

		// A cached Handler is reused until quitThread or the exception handler clears it.
		if (mArrHandler[handlerType] == null) {
			Looper looper = getLooper(handlerType, callback);
			if (looper == null)
				return null;
			mArrHandler[handlerType] = new Handler(looper);
		}
		return mArrHandler[handlerType];
	}

	/**
	 * The callback is stored before the thread is started or reused, and adding the same callback
	 * twice stores it twice, so it would run twice.
	 */
	public synchronized HandlerThread getThread(int handlerType, ISAThreadDeathCallback callback)
	{
		if (callback != null) {
			List<ISAThreadDeathCallback> list = mDeathCallbackList.get(handlerType);
			if (list == null) {
				list = new ArrayList<ISAThreadDeathCallback>();
				mDeathCallbackList.append(handlerType, list);
			}
			list.add(callback);
		}
		return getThread(handlerType);
	}

	public synchronized Looper getLooper(int handlerType, ISAThreadDeathCallback callback)
	{
		HandlerThread thread = getThread(handlerType, callback);
		// HandlerThread.getLooper waits until the new thread has prepared its looper, so the
		// Handler built from it is usable at once.
		return thread != null ? thread.getLooper() : null;
	}
	
	public synchronized Looper getLooper(int handlerType)
	{
		HandlerThread thread = getThread(handlerType);
		return thread != null ? thread.getLooper() : null;
	}

	public synchronized boolean postAsync(int handlerType, Runnable action, int delayMillis)
	{
		Handler handler = getHandler(handlerType);
		if (handler == null) {
			SALog.e(TAG, "Cannot post as handler is null!");
			return false;
		}
		// A delay of 0 uses post. Any other value, including a negative one, goes through
		// postDelayed.
		return delayMillis == 0 ? handler.post(action) : handler.postDelayed(action, delayMillis);
	}

	public synchronized boolean quitThread(int handlerThread)
	{
		boolean ret = false;
		if (handlerThread >= 0 && handlerThread < HANDLER_SIZE) {
			if (mArrHandlerThread[handlerThread] != null) {
				// quitSafely exists only from API 18 on. It lets messages that are already due run
				// before stopping, whereas quit discards all pending messages.
				ret = Build.VERSION.SDK_INT < 18 ? 
							mArrHandlerThread[handlerThread].quit() : mArrHandlerThread[handlerThread].quitSafely();
				// The slot is cleared whatever quit returned, so a later request always builds a
				// new thread.
				mArrHandlerThread[handlerThread] = null;
				mArrHandler[handlerThread] = null;
			} else {
				SALog.i(TAG, "Thread already stopped:" + handlerThread);
			}
		}
		else
		{
			SALog.e(TAG, "Invalid quitThread request : Requested Thread class " + handlerThread
					+ " does not exist");
		}
		return ret;
	}

	private synchronized HandlerThread getThread(int handlerType)
	{
		if (handlerType < 0 || handlerType >= HANDLER_SIZE) {
			SALog.e(TAG, "Invalid getThread request : Requested Thread class " + handlerType
					+ " does not exist");
			return null;
		}

		// The TERMINATED check restarts a thread that ended without going through quitThread or
		// the exception handler.
		if (mArrHandlerThread[handlerType] == null
				|| mArrHandlerThread[handlerType].getState() == Thread.State.TERMINATED) {
			mArrHandlerThread[handlerType] = new HandlerThread(mArrThreadName[handlerType]);
			mArrHandlerThread[handlerType].setUncaughtExceptionHandler(mExceptionHandler);
			mArrHandlerThread[handlerType].start();
		}
		return mArrHandlerThread[handlerType];
	}
	
	/**
	 * Called only with the instance lock held. Each callback is removed right after it runs, so
	 * callbacks fire once, and a caller must register again for the replacement thread.
	 */
	private void notifyThreadDeath(int handlerType)
	{
		List<ISAThreadDeathCallback> list = mDeathCallbackList.get(handlerType);
		if (list != null) {
			Iterator<ISAThreadDeathCallback> iter = list.iterator();
			while (iter.hasNext()) {
				iter.next().onThreadDied(handlerType);
				iter.remove();
			}
		}
	}
}
