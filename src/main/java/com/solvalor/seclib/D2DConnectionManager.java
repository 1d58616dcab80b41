/*
 * Tracks device-to-device connections by the time each was last seen and closes those idle longer
 * than a set timeout. init starts a sweeper thread that, once a second, walks the shared list
 * under mConnTimeInfoListMutex, removes expired entries, notifies the registered callback and
 * closes the connection through SecLibJNI. appendConnTimeInfo, deleteConnTimeInfo and
 * updateTimeStamp change the same list under the same lock, but the last two do so on a new thread
 * and return before the change is made. init must succeed first, since these three return -1 while
 * the manager is not running; terminate clears the list, ends the sweep loop and drops the
 * callback.
 */
package com.solvalor.seclib;

import android.util.Log;

import java.util.ArrayList;

public class D2DConnectionManager
{
    private static final String TAG = "D2DConnectionManager";
    private static final boolean SHOW_DEBUG_LOG = false;
    private static final boolean SHOW_TOAST = false;

    private SecLibCallbacks mCallback = null;

    // manager
    private long mD2DConnectionTimeoutMillis = 0;
    /**
     * Pairs a connection with the time it was added or last refreshed; the sweeper compares this
     * stamp with the timeout.
     */
    public class ConnTimeInfo {
    	private ConnInfo mConnInfo = null;
    	private long mTimeStampMillis = 0;
    	
    	public ConnTimeInfo(ConnInfo ci){
    		mConnInfo = ci;
    		mTimeStampMillis = System.currentTimeMillis();
    	}
    	public ConnInfo getConnInfo(){
    		return mConnInfo;
    	}
    	public long getTimeStamp(){
    		return mTimeStampMillis;
    	}
    	public void updateTimeStamp(){
    		mTimeStampMillis = System.currentTimeMillis();
    	}
    }
    private ArrayList<ConnTimeInfo> mConnTimeInfoList = null;
    private Object mConnTimeInfoListMutex = null;
    private boolean mFlagIsRunningThread = false;
    private boolean mFlagIsRunningManager = false;
    /**
     * Each thread started by init gets a fresh token and keeps sweeping only while it is still the
     * current one, so after terminate and a new init an older thread, even one still asleep, exits
     * instead of sweeping alongside the new one.
     */
    private volatile Object mSweepToken = null;
    
    public D2DConnectionManager(){
    	mConnTimeInfoList = new ArrayList<ConnTimeInfo>();
    	mConnTimeInfoListMutex = new Object();
		if (mConnTimeInfoListMutex == null) { // double check
			mConnTimeInfoListMutex = new Object();
		}
    }
    
    /**
     * Returns -11 for a timeout of zero or less and -99 when not logged in. The timeout is stored
     * before the running check, so a call on a running manager only changes the timeout, which the
     * live sweeper picks up on its next pass; 30 seconds becomes 30000 ms.
     */
    public synchronized int init( long d2d_conn_timeout_seconds ) {
    	if( d2d_conn_timeout_seconds <= 0 ){
	        Log.e(TAG, "init() - return( -11 )");
    		return -11;
    	}
        if( SecLibJNI.getInstance().getIsLoggedin() == false ){
	        Log.e(TAG, "init() - not online. return( -99 )");
    		return -99;
        }
		
    	mD2DConnectionTimeoutMillis = d2d_conn_timeout_seconds * 1000;
        Log.i(TAG, "init() - begin( "+mD2DConnectionTimeoutMillis+" )");
        
    	if( mFlagIsRunningManager == true ){
            Log.i(TAG, "init() - flagIsRunningManager( "+ mFlagIsRunningManager +" ) return( 0 )");
        	return 0;
    	}
    	
    	if( mConnTimeInfoList == null ){
    		mConnTimeInfoList = new ArrayList<ConnTimeInfo>();
    	}
    	
		mFlagIsRunningManager = true;
		final Object sweepToken = new Object();
		mSweepToken = sweepToken;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				mFlagIsRunningThread = true;
				// Ends when terminate clears the running flag or a later init has replaced the
				// token.
				while( mFlagIsRunningManager == true && sweepToken == mSweepToken ){
					synchronized (mConnTimeInfoListMutex) {
						if (mConnTimeInfoList.size() > 0) {
							// Walking from the end lets remove(i) run without skipping the entry
							// after it.
							for (int i = mConnTimeInfoList.size() - 1; i >= 0; i--) {
								ConnTimeInfo cti = mConnTimeInfoList.get(i);
								// The test is strictly greater: with a 30000 ms timeout, an entry
								// stamped 31000 ms ago is closed, one stamped exactly 30000 ms ago
								// survives this pass.
								if ((System.currentTimeMillis() - cti.getTimeStamp()) > mD2DConnectionTimeoutMillis) {
									Log.d(TAG, "D2DConnectionManager thread - close( " + cti.getConnInfo().getConn_id() + " )");
									mConnTimeInfoList.remove(i);
									// Read once into a local so a concurrent unregistCallback
									// cannot clear it between the null check and the call.
									SecLibCallbacks callback = mCallback;
									if( callback != null ){
										callback.d2dTimeoutNotify(cti.getConnInfo().getConn_id());
									}
									// Both the callback and the close run while the list lock is
									// held, so other list operations wait for them.
									SecLibJNI.getInstance().close(cti.getConnInfo().getConn_id(), 1);
								}
							}
						}
					}
					try {
						// With a one-second sweep, an entry can outlive the timeout by up to about
						// a second.
						Thread.sleep(1 * 1000);	// chk removeList per 1 second
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mFlagIsRunningThread = false;
			}
		}).start();

		return 0;
    }
    public void terminate(){
        Log.i(TAG, "terminate()");
        resetList();
        mFlagIsRunningManager = false;
        unregistCallback();
    }
    public void resetList(){
        Log.i(TAG, "resetList() - connTimeInfoList clear");
    	synchronized( mConnTimeInfoListMutex ){
    		mConnTimeInfoList.clear();
    	}
    }
    /**
     * Adds an entry stamped now and returns 0 at once; no duplicate check is made, so the same
     * conn id can be listed twice.
     */
    public int appendConnTimeInfo(String src_peer_id, String src_group_id, String src_instance_id, ConnInfo connInfo){
    	if(  mFlagIsRunningManager == false ){
            Log.e(TAG, "appendConnTimeInfo() - return( -1 )");
    		return -1;
    	}
    	synchronized(mConnTimeInfoListMutex){
			mConnTimeInfoList.add( new ConnTimeInfo(connInfo) );
            Log.d(TAG, "appendConnTimeInfo() - add( "+ connInfo.getConn_id() +" )");
    	}
    	return 0;
    }
    /**
     * Returns 0 before the removal happens on its own thread; only the last-added entry with this
     * id is removed, and a missing id is ignored.
     */
    public int deleteConnTimeInfo(final int conn_id){
    	if(  mFlagIsRunningManager == false ){
            Log.e(TAG, "deleteConnTimeInfo() - return( -1 )");
    		return -1;
    	}
    	new Thread( new Runnable() {
			@Override
			public void run() {
		        synchronized(mConnTimeInfoListMutex){
					if( mConnTimeInfoList.size() > 0 ){
						for( int i = mConnTimeInfoList.size()-1; i >= 0; i-- ){
							ConnTimeInfo cti = mConnTimeInfoList.get(i);
					        if( cti.getConnInfo().getConn_id() == conn_id ){
					            Log.d(TAG, "deleteConnTimeInfo() - remove( "+ conn_id +" )");
					        	mConnTimeInfoList.remove(i);
					        	break;
					        }
						}
					}
		        }
			}
		}).start();
    	return 0;
    }
    /**
     * Returns 0 before the refresh runs; only the last-added entry with this id is restamped.
     */
    public int updateTimeStamp(final int conn_id){
    	if(  mFlagIsRunningManager == false ){
            Log.e(TAG, "updateTimeStamp() - return( -1 )");
    		return -1;
    	}
    	new Thread( new Runnable() {
			@Override
			public void run() {
		        synchronized(mConnTimeInfoListMutex){
					if( mConnTimeInfoList.size() > 0 ){
						for( int i = mConnTimeInfoList.size()-1; i >= 0; i-- ){
							ConnTimeInfo cti = mConnTimeInfoList.get(i);
							if( cti.getConnInfo().getConn_id() == conn_id ){
								mConnTimeInfoList.get(i).updateTimeStamp();
								break;
							}
						}
					}
		        }
			}
		}).start();
    	return 0;
    }
    public void registCallback(SecLibCallbacks callback){
    	mCallback = callback;
    }
    public void unregistCallback(){
    	mCallback = null;
    }
}
