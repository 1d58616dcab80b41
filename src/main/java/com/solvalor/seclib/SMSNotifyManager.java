/*
 * Keeps a queue of received text messages keyed by serial, plus a count of them. appendSMSInfo
 * adds an entry with the next serial; deleteSMSInfo drops one by serial and getSMSInfo removes and
 * returns it. Every list change and the count change that goes with it happen together under
 * mSMSInfoListMutex, and reset empties both.
 */
package com.solvalor.seclib;

import android.util.Log;

import java.util.ArrayList;

public class SMSNotifyManager 
{
    private static final String TAG = "SMSNotifyManager";
    private static final boolean SHOW_DEBUG_LOG = false;
    private static final boolean SHOW_TOAST = false;
    
    /**
     * SMS_NONE and SMS_NOTIFY both equal 0x00, while SMS_NOTIFY_EX is 0x01.
     */
    public static final int SMS_NONE = 0x00;
    public static final int SMS_NOTIFY = 0x00;
    public static final int SMS_NOTIFY_EX = 0x01;

    /**
     * Entries added minus entries removed since the last reset; append, delete, get and reset
     * change it together with the list under the lock.
     */
    private int sms_count_ = 0;
    private ArrayList<SMSInfo> mSMSInfoList = null;
    private Object mSMSInfoListMutex = null;

    public SMSNotifyManager(){
    	mSMSInfoList = new ArrayList<SMSInfo>();
    	mSMSInfoListMutex = new Object();
		if (mSMSInfoListMutex == null) { // double check
			mSMSInfoListMutex = new Object();
		}
    }
    
    /**
     * Clears the list and zeroes the count under one lock; the next serial then starts again at 0.
     */
    public void reset(){
        Log.d(TAG, "resetList() - begin");
    	synchronized( mSMSInfoListMutex ){
            if( mSMSInfoList.size() > 0 ){
                mSMSInfoList.clear();
            }
            initSMSCount();
    	}
        Log.d(TAG, "resetList() - end");
    }

    /**
     * The serial is one above the last entry's, or 0 in an empty list: 0 for the first entry, 1
     * for the second. A deletion lowers the count but not the serials in the list, so a new entry
     * never repeats one of them.
     */
    public int appendSMSInfo(int sms_kind, String src_peer_id, String src_group_id, String src_instance_id, String sms_text, int sms_length){
        Log.d(TAG, "appendSMSInfo() - begin");
    	synchronized(mSMSInfoListMutex){
    		// With serials 4 and 7 in the list, the new entry gets 8.
    		int sn = mSMSInfoList.isEmpty() ? 0 : mSMSInfoList.get(mSMSInfoList.size() - 1).getSn() + 1;
    		mSMSInfoList.add( new SMSInfo(sn, sms_kind, src_peer_id, src_group_id, src_instance_id, sms_text, sms_length) );;
    		incSMSCount();
            Log.d(TAG, "appendConnTimeInfo() - add( P-"+src_peer_id+" G-"+src_group_id+"I-"+src_instance_id+"T-"+sms_text+"L-"+sms_length+" )");
    	}
        Log.d(TAG, "appendSMSInfo() - end");
    	return 0;
    }
    
    /**
     * Returns 0 whether or not the serial was found; only the last-added matching entry is
     * removed.
     */
    public int deleteSMSInfo(int sn){
        Log.d(TAG, "deleteSMSInfo() - begin");
        synchronized(mSMSInfoListMutex){
            if( mSMSInfoList.size() > 0 ){
                for( int i = mSMSInfoList.size()-1; i >= 0 ; i-- ){
                    SMSInfo info = mSMSInfoList.get(i);
                    if( info.getSn() == sn ){
                        Log.d(TAG, "deleteSMSInfo() - remove( "+ sn +" )");
                        mSMSInfoList.remove(i);
                        decSMSCount();
                        break;
                    }
                }
            }
        }
        Log.d(TAG, "deleteSMSInfo() - end");
        return 0;
    }
    
    /**
     * Returns the newest entry with this serial, or null. On a match the entry is removed from
     * the list and the count is decremented.
     */
    public SMSInfo getSMSInfo(int sn){
        Log.d(TAG, "getSMSInfo() - begin("+sn+")");
        synchronized(mSMSInfoListMutex){
            if( mSMSInfoList.size() <= 0 ){
                return null;
            }
            SMSInfo smsi_p = null;
            for( int i = mSMSInfoList.size()-1; i >= 0 ; i-- ){
                SMSInfo info = mSMSInfoList.get(i);
                if( info.getSn() == sn ){
                    Log.d(TAG, "getSMSInfo() - get( "+ sn +" ) and remove");
                    smsi_p = info;
                    mSMSInfoList.remove(i);
                    decSMSCount();
                    return smsi_p;
                }
            }
        }
        Log.d(TAG, "getSMSInfo() - end");
        return null;    
    }
    
    /**
     * These helpers change the count without touching the list, so a direct call makes the count
     * differ from the list size.
     */
    public void initSMSCount(){
    	sms_count_ = 0;
    }
    public void incSMSCount(){
    	sms_count_++;
    }
    public void decSMSCount(){
    	sms_count_--;
    }
    public int getSMSCount(){
    	return sms_count_;
    }
}
