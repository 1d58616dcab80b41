/*
 * Schedules keep-alive sends to every group that SecLibJNI lists, and adapts the time between
 * rounds. A setup call picks interval parameters from a table keyed by the mcc/mnc pair and
 * registers a receiver for an app-private alarm broadcast. startCheckKeepAlive or
 * notifyServerReConnection then advances the status through changeStep and arms the first alarm.
 * Each alarm makes the receiver run sendKeepAliveAllGroup on a new thread; that method sends to
 * all groups in parallel under a wake lock and, if none fails, calls setAlarm, which grows the
 * interval in STATUS_F and switches to STATUS_D at the cap. Status, intervals and interval
 * settings are static, so every instance shares them.
 */
package com.solvalor.seclib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public class ServerConnectionManager {
	private static final String TAG = "ServerConnectionManager";
	/**
	 * Milliseconds taken off every alarm time, so the alarm fires 5 s early: a 480 s interval
	 * becomes 475000 ms from now.
	 */
	private static final int INTERVAL_MARGIN = 5000;
	private static final int INTERVAL_TIME_MEASURE = 60;
	/**
	 * Passed to each sendKeepAlive call; sendKeepAliveAllGroup waits this plus 5 s for all groups
	 * to report.
	 */
	private static final int SEND_KEEP_ALIVE_TIMEOUT_MILLIS = 30000; // 30 seconds
	/**
	 * Upper bound on how long the watchdog thread lets a round's wake lock stay held.
	 */
	private static final int WAKE_LOCK_KEEP_TIME_MILLIS = 10000;
	private static final String INTENT_ACTION_SKA_ALARM = "com.solvalor.seclib.keepalive.action.ska.alarm";
	private static final boolean SHOW_DEBUG_LOG = false;
	private static final boolean SHOW_TOAST = false;
	
	public static final int EXCEPTIONAL_VENDER_TEST_MODE = -99;
	public static final int STATUS_INIT = 0;
	public static final int STATUS_F = 1;
	public static final int STATUS_D = 2;
	public static final int LOG_IN_STATE_OFF = 0;
	public static final int LOG_IN_STATE_ON = 1;
	private static final int SENDKEEPALIVE_MSG_TYPE_LINE_CHECK = 0;
	private static final int SENDKEEPALIVE_MSG_TYPE_LINE_PING = 1;
	
	/**
	 * Not final: changeSendKeepAliveOption overwrites these five from the chosen table entry, so
	 * the declared values hold only until init(type, mcc, mnc) runs.
	 */
	private static int INTERVAL_INIT_SECONDS = 240;
	private static int INTERVAL_FIRST_SECONDS = 480;
	private static int INTERVAL_MAX_SECONDS = 1200;
	private static int INTERVAL_GAP_SECONDS = 240; // 4 min
	private static int INTERVAL_GAP_MAX_SECONDS = 240; // 4 min
	
	private static final int PING_CNT_INIT = 0;
	/**
	 * In STATUS_D at the initial interval, a round whose count is below this sends pings. setAlarm
	 * wraps the count to 0 once it passes this value, so four ping rounds are followed by one
	 * line-check round.
	 */
	private static final int PING_CNT_MAX = 4;
	
	/**
	 * Matched on both codes exactly. Constructor arguments in order: mcc, mnc, initial interval,
	 * first interval, max interval, initial gap and max gap, all in seconds. The statics read here
	 * still hold their declared values, because they are initialised before this block runs at
	 * class load.
	 */
	private static final ArrayList<ExceptionalVender> mExceptionalVenders;
	static {
		mExceptionalVenders = new ArrayList<ExceptionalVender>();
		// The nine entries below cap the interval at 24 * 60 = 1440 s instead of
		// INTERVAL_MAX_SECONDS.
		mExceptionalVenders.add(new ExceptionalVender(310, 410,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(311, 180,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 150,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 170,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 380,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 560,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 680,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 70,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(310, 90,
				INTERVAL_INIT_SECONDS, INTERVAL_FIRST_SECONDS,
				24 * 60, INTERVAL_GAP_SECONDS, INTERVAL_GAP_MAX_SECONDS));
		// These two start at 60 s and grow from a 30 s initial gap.
		mExceptionalVenders.add(new ExceptionalVender(440, 10,
				60, 60,
				INTERVAL_MAX_SECONDS, 30, INTERVAL_GAP_MAX_SECONDS));
		mExceptionalVenders.add(new ExceptionalVender(222, 1,
				60, 60,
				INTERVAL_MAX_SECONDS, 30, INTERVAL_GAP_MAX_SECONDS));
	}
	private Context mContext = null;
	/**
	 * Each constructor call resets this to STATUS_INIT for all instances.
	 */
	private static int mStatus = STATUS_INIT;
	
	/**
	 * Interval and gap in use, and the values from the last round with no failures; changeStep
	 * resumes from mLastSuccessIntervalSeconds when it enters STATUS_D.
	 */
	private static int mCurrentIntervalSeconds;
	private static int mCurrentGapSeconds;
	private static int mLastSuccessIntervalSeconds;
	private static int mLastSuccessGapSeconds;
	/**
	 * Counts presence sends since the alarm was last armed. While it is non-zero, setAlarm does
	 * not grow the interval; it is also passed to every sendKeepAlive call.
	 */
	private static int mInterruptFlag = 0;
	/**
	 * Set by notifyServerDisConnection and cleared by the next changeStep, which uses it to switch
	 * between STATUS_F and STATUS_D.
	 */
	private static boolean mChangeStatus = false;
	private static int mNetworkType = -1;
	private int mMCC = -1;
	private int mMNC = -1;
	/**
	 * Reset at the start of each round and incremented by sender threads under mSendCountLock;
	 * volatile so that the waiting loop sees their updates.
	 */
	private volatile int mFailCountSendKeepAlive = 0;
	private volatile int mSuccessCountSendKeepAlive = 0;
	private final Object mSendCountLock = new Object();
	private static Object mAlarmLock = new Object();
	private static Object mChangeStatusLock = new Object();
	private static Object mWakeLockMutex = new Object();
	private static Object mLoginMutex = new Object();
	private int mLoginState = LOG_IN_STATE_OFF;
	
	private AlarmManager mAlarmManager = null;
	private PendingIntent mPendingIntent = null;
	private SkaAlarmReceiver mSkaAlarmReceiver = null;
	private PowerManager mPowerManager = null;
	/**
	 * Held only during a round. Both the round and its watchdog release it under mWakeLockMutex
	 * and set it to null, so whichever runs second finds null and skips.
	 */
	private PowerManager.WakeLock mWakeLock = null;
    
	private static int mPingCnt = PING_CNT_INIT;
	
	/**
	 * Stores the context and resets the shared status. The alarm receiver is registered only by
	 * init, so alarms reach it only after init has run.
	 */
	public ServerConnectionManager(Context context) {	
		this.mContext = context;
		mStatus = STATUS_INIT;
		
		if (mChangeStatusLock == null) {
			mChangeStatusLock = new Object();
		}
		if (mAlarmLock == null) {
			mAlarmLock = new Object();
		}
		if (mWakeLockMutex == null) {
			mWakeLockMutex = new Object();
		}
		if (mLoginMutex == null) {
			mLoginMutex = new Object();
		}
	}
	/**
	 * Cancels any pending alarm, caches the alarm and power services, records the network type and
	 * registers the alarm receiver.
	 */
	private void init(int type) {
		Log.i(TAG, "init() - begin");
		
		releaseAlarm();
		
		if (mContext == null) {
			Log.e(TAG, "init() - Error! context is null");
			return;
		}
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mNetworkType = type;
        
        if (mSkaAlarmReceiver == null) {
        	mSkaAlarmReceiver = new SkaAlarmReceiver();
        }
        
        if (mContext != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_ACTION_SKA_ALARM);
			// From API 33 the receiver is registered as not exported, so only broadcasts from this
			// app can reach it.
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(mSkaAlarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mSkaAlarmReceiver, intentFilter);
			}
		}
       
        Log.i(TAG, "init() - end");
	}
	/**
	 * When no table entry matches, falls back to 240/480 s with a 240 s gap. It then reports 300
	 * to checkD2DTimeout and runs the private init.
	 */
	public void init(int type, int mcc, int mnc) {
		Log.i(TAG, "init(mcc) - begin ( mcc= : " + mcc + ", mnc = " + mnc + " )");

		this.mMCC = mcc;
		this.mMNC = mnc;
		
		ExceptionalVender vender = checkExceptionalVender(mcc, mnc);
		if (vender == null) {
			// INTERVAL_MAX_SECONDS and INTERVAL_GAP_MAX_SECONDS read the current statics here, so
			// this fallback keeps any caps that an earlier matched entry set.
			vender = new ExceptionalVender(mcc, mnc, 
					240, 480, INTERVAL_MAX_SECONDS, 240, INTERVAL_GAP_MAX_SECONDS);
		}
		changeSendKeepAliveOption(vender);
		
		Log.i(TAG, "init(mnc) - change parameters"
				+ " ( INTERVAL_INIT_SECONDS : " + INTERVAL_INIT_SECONDS
				+ ", INTERVAL_FIRST_SECONDS : " + INTERVAL_FIRST_SECONDS
				+ ", INTERVAL_MAX_SECONDS : " + INTERVAL_MAX_SECONDS
				+ ", INTERVAL_GAP_SECONDS : " + INTERVAL_GAP_SECONDS + " )");
		
		SecLibJNI.getInstance().checkD2DTimeout(300);
		
		init(type);
		
		Log.i(TAG, "init(mcc) - end");
	}
	/**
	 * Returns the first entry whose mcc and mnc both equal the arguments, or null. An mnc of
	 * EXCEPTIONAL_VENDER_TEST_MODE instead yields a fresh entry with 60 s initial and first
	 * intervals and a 30 s gap, whatever the mcc.
	 */
	private ExceptionalVender checkExceptionalVender(int mcc, int mnc) {
		Log.i(TAG, "isExceptionalVender() -  mcc= : " + mcc + ", mnc = " + mnc);
		if (mExceptionalVenders != null) {
			for(ExceptionalVender vender: mExceptionalVenders) {
				if (mnc == EXCEPTIONAL_VENDER_TEST_MODE) {
					Log.i(TAG, "checkExceptionalVender - test mode");
					return new ExceptionalVender(EXCEPTIONAL_VENDER_TEST_MODE, 0
							, INTERVAL_TIME_MEASURE, 60, INTERVAL_MAX_SECONDS, 30, INTERVAL_GAP_MAX_SECONDS); // test for 60 sec
				} else if (vender.getMCC() == mcc && vender.getMNC() == mnc) {
					Log.i(TAG, "checkExceptionalVender - it is on exceptional vender");
					return vender;
				}
			}
		}
		return null;
	}
	/**
	 * A null entry leaves the current settings unchanged.
	 */
	private void changeSendKeepAliveOption(ExceptionalVender vender) {
		Log.i(TAG, "changeSendKeepAliveOption()");
		if (vender == null) {
			Log.d(TAG, "changeSendKeepAliveOption() - vender is null");
			return;
		}
		INTERVAL_INIT_SECONDS = vender.getIntervalInit();
		INTERVAL_FIRST_SECONDS = vender.getIntervalFirst();
		INTERVAL_MAX_SECONDS = vender.getIntervalMax();
		INTERVAL_GAP_SECONDS = vender.getGapInit();
		INTERVAL_GAP_MAX_SECONDS = vender.getGapMax();
	}
	
	/**
	 * Returns -1 without a context. From STATUS_INIT it moves to STATUS_F and arms an alarm
	 * without growing the interval; with the default settings that is 480 s minus the margin.
	 */
	public int startCheckKeepAlive() {
		Log.i(TAG, "startCheckKeepAlive() - begin");
		if (mContext == null) {
			return -1;
		}
		releaseAlarm();
		changeStep();
		setAlarm(false);		
		Log.i(TAG, "startCheckKeepAlive() - end");
		return 0;
	}
	
	/**
	 * Exceptions, such as one from unregistering a receiver that is not registered, are printed
	 * and swallowed.
	 */
	public void stop() {
		try {
			releaseAlarm();
			// SKA function	
			if (mContext != null && mSkaAlarmReceiver != null) {
				mContext.unregisterReceiver(mSkaAlarmReceiver);
				mSkaAlarmReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Leaves STATUS_INIT with no alarm pending. Until startCheckKeepAlive or
	 * notifyServerReConnection runs, sendKeepAliveAllGroup returns -3 without sending.
	 */
	public int resetStatus() {
		releaseAlarm();
		
		synchronized (mChangeStatusLock) {
			mLastSuccessIntervalSeconds = INTERVAL_FIRST_SECONDS;
			
			mCurrentIntervalSeconds = INTERVAL_INIT_SECONDS;
			Log.i(TAG, "resetStatus() - step change to I");
			mStatus = STATUS_INIT;
			mChangeStatus = false;
			mInterruptFlag = 0;
		}
		return 0;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Only cancels the alarm and marks a pending switch; the reason is not used. The switch itself
	 * happens in the next changeStep.
	 */
	public int notifyServerDisConnection(int reason) {
		releaseAlarm();
		
		synchronized (mChangeStatusLock) {
			mChangeStatus = true;
		}
		
		return 0;
	}
	
	/**
	 * With a disconnect marked, STATUS_F drops to STATUS_D at the last successful interval, and
	 * STATUS_D returns to STATUS_F.
	 */
	public int notifyServerReConnection() {
		SecLibJNI.getInstance().checkD2DTimeout(300);
		
		releaseAlarm();
		changeStep();
		setAlarm(false);
		
		return 0;
	}
	
	/**
	 * Message types other than 252 and 253 count as interruptions that block interval growth at
	 * the next arming. With exactly one group, the flag is cleared instead and the alarm is
	 * rearmed a full current interval from now.
	 */
	public int notifyPresSend (String appId, int msgType) {
		if (msgType != 252 && msgType != 253) {
			mInterruptFlag++;
			Vector<String> groups = new Vector<String>();
			SecLibJNI.getInstance().getGroupList(groups);
			if (groups.size() == 1) {
				Log.i(TAG, "notifyPresSend() - reset alarm time");
				mInterruptFlag = 0;
				releaseAlarm();
				setAlarm(false);
			}
		}
		return 0;
	}
	
	/**
	 * Drops to STATUS_INIT when either the previous type or the new type is 0; other changes keep
	 * the status.
	 */
	public int networkChanged (int type) {
		if (mNetworkType == 0) {
			mStatus = STATUS_INIT;
			Log.i(TAG, "networkChanged() - step change to I");
		} else if (type == 0) {
			mStatus = STATUS_INIT;
			Log.i(TAG, "networkChanged() - step change to I");
		}
		mNetworkType = type;
		return 0;
	}
	
	/**
	 * STATUS_INIT always moves to STATUS_F with the first interval and the initial gap. When a
	 * disconnect is marked, STATUS_F moves to STATUS_D and STATUS_D moves back to STATUS_F.
	 * Without a mark, STATUS_D only reports mLastSuccessIntervalSeconds to checkD2DTimeout.
	 */
	private int changeStep() {
		synchronized (mChangeStatusLock) {
			Log.i(TAG, "changeStep() - begin");
			if (mStatus == STATUS_INIT) {
				mStatus = STATUS_F;
				Log.i(TAG, "changeStep() - step change I to F");
				mLastSuccessIntervalSeconds = INTERVAL_INIT_SECONDS;
				mCurrentIntervalSeconds = INTERVAL_FIRST_SECONDS;

				mCurrentGapSeconds = INTERVAL_GAP_SECONDS;
				mLastSuccessGapSeconds = INTERVAL_GAP_SECONDS;
				mInterruptFlag = 0;
			} else if (mStatus == STATUS_D) {
				if (mChangeStatus) {
					mStatus = STATUS_F;
					Log.i(TAG, "changeStep() - step change D to F");
					mLastSuccessIntervalSeconds = INTERVAL_INIT_SECONDS;
					mCurrentIntervalSeconds = INTERVAL_FIRST_SECONDS;

					mCurrentGapSeconds = INTERVAL_GAP_SECONDS;
					mLastSuccessGapSeconds = INTERVAL_GAP_SECONDS;
				} else {
					SecLibJNI.getInstance().checkD2DTimeout(mLastSuccessIntervalSeconds);
				}
			} else if (mStatus == STATUS_F) {
				if (mChangeStatus) {
					mStatus = STATUS_D;
					Log.i(TAG, "changeStep() - step change F to D");
					// Resumes from the last interval that succeeded, clamped between
					// INTERVAL_INIT_SECONDS and INTERVAL_MAX_SECONDS. For example, 960 s stays 960
					// s; a value under 240 s is raised to 240 s and also becomes the last success.
					mCurrentIntervalSeconds = mLastSuccessIntervalSeconds;
					// Restarts the ping rotation, so the first rounds at the initial interval send
					// pings.
					mPingCnt = PING_CNT_INIT;
					if (mCurrentIntervalSeconds < INTERVAL_INIT_SECONDS) {
						mCurrentIntervalSeconds = INTERVAL_INIT_SECONDS;
						mLastSuccessIntervalSeconds = INTERVAL_INIT_SECONDS;
					}
					if (mCurrentIntervalSeconds > INTERVAL_MAX_SECONDS) {
						mCurrentIntervalSeconds = INTERVAL_MAX_SECONDS;
					}	
					SecLibJNI.getInstance().checkD2DTimeout(mLastSuccessIntervalSeconds);
					Log.i(TAG, "changeStep() - currentIntervalSeconds set( " + mCurrentIntervalSeconds + " )");
				}
			}
			// Cleared on every path, so a disconnect mark is used up by the first changeStep even
			// in STATUS_INIT.
			mChangeStatus = false;
			Log.i(TAG, "changeStep() - mStatus( " + mStatus + " )");
		}
		Log.i(TAG, "changeStep() - end");
		return 0;
	}
	
	/**
	 * Polls every 100 ms until the wake lock is gone or the timeout passes, then releases the lock
	 * if it is still held; 10000 ms means at most 100 polls.
	 */
	public int releaseWakeLockinTime(long timeout) {
		Log.d(TAG, "releaseWakeLockinTime() - begin( " + timeout + " )");
		long keepTimeMillis = 0;	
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			keepTimeMillis += 100;
			if (mWakeLock == null || keepTimeMillis >= timeout) {
				break;
			}
		}
		synchronized(mWakeLockMutex) {
			if (mWakeLock != null) {
				Log.d(TAG, "releaseWakeLockinTime() - mWakeLock release");
				mWakeLock.release();
				mWakeLock = null;
			} else {
				Log.d(TAG, "releaseWakeLockinTime() - mWakeLock already released");
			}
		}
		Log.d(TAG, "releaseWakeLockinTime() - end( " + timeout + " )");
		return 0;
	}
	
	/**
	 * Synchronized, so rounds on one instance never overlap. The alarm is cancelled first, so a
	 * round with a counted failure or a list error leaves no alarm armed. Returns -3 in
	 * STATUS_INIT and 0 otherwise.
	 */
	public synchronized int sendKeepAliveAllGroup(boolean isLoginOrPeerConn) {
		releaseAlarm();
		
		Log.i(TAG, "sendKeepAliveAllGroup() - begin. status( " + mStatus + " ), force ( " + isLoginOrPeerConn + " )");
		
		if (mStatus == STATUS_INIT) {
			Log.e(TAG, "sendKeepAliveAllGroup() - Error!  mStatus( " + mStatus + " ) SCS Status( " + SecLibJNI.getInstance().getStatus() + " )");
			return -3;
		}
		Vector<String> groups = new Vector<String>();	
		int result;
		mFailCountSendKeepAlive = 0;
		mSuccessCountSendKeepAlive = 0;
		
		result = SecLibJNI.getInstance().getGroupList(groups);
		
		if (result >= 0) {
			
			// Make sure the device has a powerManager instance
			if (mPowerManager == null) {
				if (mContext != null) {
					mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				}
			}
			// Keep the device awake while the keepalives are sent
			synchronized (mWakeLockMutex) {
				// Keeps the CPU running while the sender threads wait; the watchdog thread
				// releases the lock after WAKE_LOCK_KEEP_TIME_MILLIS if the round takes longer
				// than that.
				mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.acquire();
				Log.d(TAG, "sendKeepAliveAllGroup() - mWakeLock acquire");
			}
			new Thread(new Runnable() {
				public void run() {
					releaseWakeLockinTime(WAKE_LOCK_KEEP_TIME_MILLIS);
				}
			}).start();
			
			// forced sends use line check messages instead of pings
			if (isLoginOrPeerConn) { 
				// Setting the count to PING_CNT_MAX makes every group use the line-check type this
				// round.
				mPingCnt = PING_CNT_MAX;
			}
			for (int i=0; i<groups.size(); i++) {
				final String appId = groups.get(i);
				new Thread(new Runnable() {
					public void run() {
						int keepAliveMsgType = SENDKEEPALIVE_MSG_TYPE_LINE_CHECK;
						// mStatus, mCurrentIntervalSeconds and mPingCnt are read when the thread
						// runs, not when it is created.
						if (mStatus == STATUS_D && mCurrentIntervalSeconds == INTERVAL_INIT_SECONDS && mPingCnt < PING_CNT_MAX) {
							keepAliveMsgType = SENDKEEPALIVE_MSG_TYPE_LINE_PING;
						}
						Log.d(TAG, "sendKeepAliveAllGroup() PingCnt : " + mPingCnt + ", type : " + keepAliveMsgType);
						int sendKeepAliveRet = SecLibJNI.getInstance().sendKeepAlive(appId
								, keepAliveMsgType, SEND_KEEP_ALIVE_TIMEOUT_MILLIS, mStatus, mCurrentIntervalSeconds, mInterruptFlag);
						Log.i(TAG, "sendKeepAliveAllGroup() - sendKeepAlive returns : " + sendKeepAliveRet);
						int notificationVal = 0;
						if (sendKeepAliveRet < 0) {
							notificationVal = -1;
						}
						// Reports 0 for a non-negative result and -1 for a failure.
						SecLibJNI.getInstance().presSendNotifyForce(appId, notificationVal);
						synchronized (mSendCountLock) {
							if (sendKeepAliveRet >= 0) {
								mSuccessCountSendKeepAlive ++;
							} else {
								mFailCountSendKeepAlive ++;
							}
						}
					}
				}).start();
			}
			
			long start = System.currentTimeMillis();
			// Polls every 100 ms until all threads have reported, or gives up after 35 s (the send
			// timeout plus 5 s). An empty group list skips the wait and counts as no failures.
			while(groups.size() != 0 && mFailCountSendKeepAlive + mSuccessCountSendKeepAlive < groups.size()) {
				try {
					Thread.sleep(100);
					if (System.currentTimeMillis() - start > SEND_KEEP_ALIVE_TIMEOUT_MILLIS + 5000) { // 5 sec is margin
						Log.e(TAG, "sendKeepAliveAllGroup() - Error! timeout");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Forced rounds keep mLastSuccessIntervalSeconds and pass false to setAlarm, so they
			// neither record nor grow the interval.
			if (mFailCountSendKeepAlive == 0) {
				if (!isLoginOrPeerConn) { 
					mLastSuccessIntervalSeconds = mCurrentIntervalSeconds;
				}
				Log.i(TAG, "sendKeepAliveAllGroup() - set last interval( " + mLastSuccessIntervalSeconds + " )");
				// With the default settings in STATUS_F: a 480 s round succeeds, and setAlarm adds
				// the 240 s gap to give 720 s, then 960 s and 1200 s. The next step, 1440 s, is
				// clamped to 1200 s and the status becomes STATUS_D.
				setAlarm(!isLoginOrPeerConn);
			}
			synchronized(mWakeLockMutex) {
				if (mWakeLock != null) {
					Log.d(TAG, "sendKeepAliveAllGroup() - mWakeLock release");
					mWakeLock.release();
					mWakeLock = null;
				} else {
					Log.d(TAG, "sendKeepAliveAllGroup() - mWakeLock already released");
				}
			}
		} else {
			Log.e(TAG, "sendKeepAliveAllGroup() - Error! SCS getGroupList res( " + result + " )");
		}
		
		Log.i(TAG, "sendKeepAliveAllGroup() - end. status( " + mStatus + " ), force ( " + isLoginOrPeerConn + " )");
		return 0;
	}
	
	/**
	 * Updates the interval from the round's outcome, then arms a one-shot alarm. isSuccess is true
	 * only after an alarm-driven round with no failures.
	 */
	private void setAlarm(boolean isSuccess) {		
		synchronized (mAlarmLock) {
			if (mContext == null) {
				Log.e(TAG, "setAlarm() - Error! context is null");
				return;
			}			
			if (mAlarmManager == null) {
				mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			}			
			if (mPendingIntent == null) {
				Intent newIntent = new Intent(INTENT_ACTION_SKA_ALARM);
				// The same PendingIntent is kept and reused, so that releaseAlarm cancels exactly
				// this alarm.
				newIntent.setPackage(mContext.getPackageName());
				mPendingIntent = PendingIntent.getBroadcast(mContext, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
			}
			if (mStatus == STATUS_F) {
				// The gap doubles before it is added, up to INTERVAL_GAP_MAX_SECONDS. A 30 s gap
				// with a 240 s max gives intervals of 60 + 60 = 120 s, then 240 s, then 480 s. A
				// default gap already at the max stays at 240 s.
				if (mInterruptFlag == 0 && isSuccess) { // change gap only when push notification doesn't interrupt. 			
					if (mCurrentGapSeconds < INTERVAL_GAP_MAX_SECONDS) {
						mCurrentGapSeconds = mCurrentGapSeconds * 2;							
						if (mCurrentGapSeconds > INTERVAL_GAP_MAX_SECONDS) { 
							mCurrentGapSeconds = INTERVAL_GAP_MAX_SECONDS;
						}
						mLastSuccessGapSeconds = mCurrentGapSeconds;
					}
					mCurrentIntervalSeconds += mCurrentGapSeconds;
					if (mCurrentIntervalSeconds > INTERVAL_MAX_SECONDS) {
						mCurrentIntervalSeconds = INTERVAL_MAX_SECONDS;
						mStatus = STATUS_D;
						Log.i(TAG, "setAlarm() - (MAX Interval) step change F to D");
					}
				}
			} else if (mStatus == STATUS_D) { 
				// After four successful ping rounds the count is 4 and the next round sends a line
				// check; its success takes the count to 5, which wraps it to 0.
				if (isSuccess && mCurrentIntervalSeconds == INTERVAL_INIT_SECONDS) {
					mPingCnt++;
					if (mPingCnt > PING_CNT_MAX) {
						Log.d(TAG, "setAlarm() Return PingCnt to 0");
						mPingCnt = PING_CNT_INIT;	
					}
				}
			}
			Log.i(TAG, "setAlarm() - mStatus( " + mStatus + " ) currentIntervalSeconds( " + mCurrentIntervalSeconds + " ) interruptFlag(" + mInterruptFlag + ")");
			
			// An interruption affects only the arming that follows it.
			mInterruptFlag = 0;
			
			long triggerAtTime = mCurrentIntervalSeconds * 1000; // currentIntervalSeconds is second.
			
			// Below API 19 set is used; API 19 to 22 use setExact for an exact time, and API 23
			// and later use setExactAndAllowWhileIdle so the alarm also fires in Doze.
			if (Build.VERSION.SDK_INT < 19) {
				Log.d(TAG, "setAlarm() - ANDROID_API_LEVEL : " + Build.VERSION.SDK_INT  + ", called AlarmManager.set()");
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtTime - INTERVAL_MARGIN, mPendingIntent);
			} else if (Build.VERSION.SDK_INT < 23) { // KITKAT (for Idle mode)
				Log.d(TAG, "setAlarm() - ANDROID_API_LEVEL : " + Build.VERSION.SDK_INT  + ", called AlarmManager.setExact()");
				mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtTime - INTERVAL_MARGIN, mPendingIntent);
			} else { //Marshmallow (for Doze and App Standby mode)
				Log.d(TAG, "setAlarm() - ANDROID_API_LEVEL : " + Build.VERSION.SDK_INT  + ", called AlarmManager.setExactAndAllowWhileIdle()");
				mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtTime - INTERVAL_MARGIN, mPendingIntent);
			}
		}
	}
	
	/**
	 * Any exception from the cancel is printed and ignored.
	 */
	private void releaseAlarm() {
		synchronized (mAlarmLock) {
			try {
				if (mAlarmManager != null) {
					mAlarmManager.cancel(mPendingIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs each round on a new thread, because sendKeepAliveAllGroup may wait for the instance
	 * lock and then block for up to 35 s.
	 */
	private class SkaAlarmReceiver extends BroadcastReceiver {
		private static final String TAG = "SkaAlarmReceiver";
		private static final boolean SHOW_DEBUG_LOG = true;
		private static final boolean SHOW_TOAST = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "SkaAlarmReceiver onReceive() - " + intent.getAction());
			new Thread(new Runnable() {
				public void run() {
					sendKeepAliveAllGroup(false);
				}
			}).start();
		}
	}
	
	/**
	 * No scheduling code in this class reads the stored state.
	 */
	public void setIsLoggined(int state) {
		Log.i(TAG, "setIsLoggined() state : " + state);
		mLoginState = state;
	}
	
	public int getIsLoggined() {
		Log.i(TAG, "getIsLoggined() state : " + mLoginState);
		int ret;
		ret = mLoginState;
		return ret;
	}
	public int notifyPeerConn(PeerInfo peerInfo, int scsResponse, char msgType) {
		return 0;
	}
	
	
}
