/*
 * Writes log messages to Android logcat and keeps a two-page byte buffer whose filled entries are
 * appended to a log file, then concatenates the log files into a dump file. All state is static
 * and shared: fillBuff adds UTF-8 message bytes to whichever page mCurrentBufferPage selects, and
 * startFileWrite appends the other page's entries to logfile and then zeroes that page's counter.
 * startFileWrite runs only after a caller has set mTimer to true, and it always clears the flag
 * again, so the flag works as a write-in-progress guard. logfileDump uses copyAtoB to append the
 * old log and then the current log into one dump file.
 */
package com.samsung.accessory.safiletransfer.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.samsung.accessory.safiletransfer.FileTransferUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

public class SAFTLogger {
	public static final String TAG = SAFTLogger.class.getSimpleName();
	private static final String ERROR_TAG = "SASP_ERROR: ";

	public static final String mlogDir = "/Android/SASPLog/";
	public static final String mfileName = "dumpState-SASP.log";
	public static final String mOldFileName = "dumpState-SASP_old.log";
	public static final String mdumplogDir = "/log/";

	public static final int ERROR = 0;
	public static final int WARN = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;
	public static final int VERBOSE = 4;

	public static final boolean PAGE_EVEN = false;
	public static final boolean PAGE_ODD = true;

	/**
	 * Gates file output; startFileWrite returns at once while this is false.
	 */
	private static boolean isCollecting = false;	

	public static final String DATE_FORMAT = "MM-dd HH:mm:ss.SSS";

	
	static File logfile = null;
	
	//3MB 
	private static final long MAX_FILE_SIZE = 3 * 1024 * 1024;
	//500kB
	private static final long MAX_MB_SIZE = 125 * 4 * 1024;
	/**
	 * Number of message slots per page; fillBuff stops storing into a page once its counter
	 * reaches this.
	 */
	private static final int MAX_FILE_BUFF = 500;
	static long mbSize = 0;
	public static int mbEVENCounter = 0;
	public static int mbODDCounter = 0;

	private static byte[][] mMsgODDLog = null;
	private static byte[][] mMsgEVENLog = null;
	/**
	 * PAGE_EVEN is false and PAGE_ODD is true, so negating this boolean swaps pages and
	 * !mCurrentBufferPage names the page not being filled.
	 */
	static boolean mCurrentBufferPage = PAGE_EVEN ;
	private static Timer logTimer = null ;
	public static boolean mTimer = false;

	static {
		// Runs once at class load, so if FileTransferUtil has no context yet, collection stays off
		// until initDEBUGGABLE is called again.
		init();
	}

	private static void init() {
		initDEBUGGABLE();
		if (isCollecting) {
		}
	} 
	/**
	 * Enables collection first, then clears it when there is no context or when
	 * WRITE_EXTERNAL_STORAGE is not granted to the caller or this app.
	 */
	public static final void initDEBUGGABLE() {
		if ("RELEASE".equals("RELEASE")) {
			isCollecting = true;
		} else {
			try {
				Log.d(TAG, "Build.Type : " + Build.TYPE);
				isCollecting = Build.TYPE.equals("eng");
			} catch (NoSuchMethodError e) {
				Log.v(TAG, e.toString());
				isCollecting = false;
			}
		}

		// --- Check for Permission
		if (FileTransferUtil.getContext() == null) {
			isCollecting = false;
		} else {
			int check = FileTransferUtil.getContext()
					.checkCallingOrSelfPermission(
							"android.permission.WRITE_EXTERNAL_STORAGE");

			if (check != PackageManager.PERMISSION_GRANTED) {
				Log.w(TAG,
						"SAP FT doesn't have permission for WRITE_EXTERNAL_STORAGE");
				isCollecting = false;
			}
		}
	}

	// -------------------------------------------------------------------------
	// Make Timer
	// -------------------------------------------------------------------------
	private static void initTimer() {	
		logTimer = new Timer();
		logTimer.scheduleAtFixedRate(new TimerTask() {			
			@Override
			public void run() {
				// Skips this tick while a write is still marked in progress; otherwise flips the
				// page so new messages go to the fresh page, and flushes the page just filled.
				if(mTimer == false){
					mTimer = true ;
					mbSize = 0 ;
					mCurrentBufferPage = !mCurrentBufferPage;
					startFileWrite(!mCurrentBufferPage);					
				}
			}
		}, 1000 * 10, 1000 * 10); // 10seconds
	}
	
	// -------------------------------------------------------------------------
	// Initialize buffer variables
	// -------------------------------------------------------------------------
	private static void initializeBuff() {
		mMsgODDLog = new byte[MAX_FILE_BUFF][];
		mMsgEVENLog = new byte[MAX_FILE_BUFF][];		
	}

	private static void initializeCounter(boolean bBuffer) {
		if (bBuffer == PAGE_EVEN) {
			mbEVENCounter = 0;
		} else if (bBuffer == PAGE_ODD) {
			mbODDCounter = 0;
		}
	}

	private static int getCounter(boolean bufferPage) {
		int iCounter = 0;
		if (bufferPage == PAGE_ODD) {
			iCounter = mbODDCounter;
		} else if (bufferPage == PAGE_EVEN) {
			iCounter = mbEVENCounter;
		}
		return iCounter;
	}
	
	private static void createDirandFile() {
		if (isCollecting) {
		}
	}

	// -------------------------------------------------------------------------
	// Fill data to the current buffer page
	// -------------------------------------------------------------------------
	private static synchronized void fillBuff(String LogMsg) {
		try {
			// Each message becomes its own byte array and takes one slot; with a full page
			// (counter at 500) the bytes are not stored, but mbSize still grows by their length.
			byte[] msgBuff = LogMsg.getBytes("UTF-8");
			if (msgBuff != null) {
				if (mCurrentBufferPage == PAGE_EVEN && mbEVENCounter < MAX_FILE_BUFF) {
					mMsgEVENLog[mbEVENCounter++] = msgBuff;
				} else if (mCurrentBufferPage == PAGE_ODD && mbODDCounter < MAX_FILE_BUFF) {
					mMsgODDLog[mbODDCounter++] = msgBuff;
				}
				mbSize = mbSize + msgBuff.length ;
			}			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	// -------------------------------------------------------------------------
	// print Log
	// -------------------------------------------------------------------------
	public static void print(String tag, int buildType, int level, String msg) {
		// Any buildType up to VERBOSE (4) prints; a buildType of 5 prints nothing at any level.
		if(VERBOSE >= buildType)	{
			switch (level) {

			case ERROR:
				Log.e(tag, ERROR_TAG + msg);
				info(tag, "E", ERROR_TAG + msg);
				break;
			case WARN:
				Log.w(tag, msg);
				info(tag, "W", msg);
				break;
			case INFO:
				Log.i(tag, msg);
				info(tag, "I", msg);
				break;
			case DEBUG:
				Log.d(tag, msg);
				info(tag, "D", msg);
				break;
			case VERBOSE:
				Log.v(tag, msg);
				info(tag, "V", msg);
				break;
			// An unknown level, e.g. 7, is logged as debug.
			default:
				Log.d(tag, msg);					
				info(tag, "D", msg);

				break;
			}
		}
	}

	private static final void info(String tag, String level, String msg) {
		if (isCollecting) {
		}
	}

	public static void startFileWrite(boolean tWritableBufferPage) {
		FileOutputStream fStream = null;
		FileChannel mChannel = null;
		ByteBuffer memBuf = null;
		
	 	// The caller must set mTimer to true before calling, as the timer task does; otherwise
	 	// nothing is written and the flag is left unchanged.
	 	if (isCollecting && mTimer == true ) {		 		

			int iCounter = getCounter(tWritableBufferPage);			
			// An empty page needs no file access, but the flag is still cleared so later writes
			// are not blocked.
			if (iCounter <= 0 ) {
				mTimer = false;
				return;
			}
			
			try{
				// True when logfile is null, is not a regular file, or is over 3MB; e.g. a 3.2MB
				// file gives 3355443 > 3145728, so createDirandFile is called.
				if( (logfile == null) || ((logfile == null) ? 
					false : ((logfile.isFile())?((logfile.length() > MAX_FILE_SIZE?true:false)):true))){
					createDirandFile();
				} 
				
				// Opens in append mode so each flush adds to the end of the existing log.
				if(logfile != null)	fStream = new FileOutputStream(logfile,true);
			
				if(fStream != null)	mChannel = fStream.getChannel();

				if(mChannel != null)	{					
					
					// Walks only the first iCounter slots, the ones fillBuff filled on this page.
					for (int iTer = 0; iTer < iCounter; iTer++) {
						if (tWritableBufferPage == PAGE_ODD 
								&& mMsgODDLog[iTer] != null) {
							memBuf = ByteBuffer.wrap(mMsgODDLog[iTer]);
						} else if (tWritableBufferPage == PAGE_EVEN 
								&& mMsgEVENLog[iTer] != null) {
							memBuf = ByteBuffer.wrap(mMsgEVENLog[iTer]);
						}

						if (memBuf != null) {
							mChannel.write(memBuf);
						}
					}
					// Reached only after every entry was written; after an IOException the counter
					// stays as it was, so the same entries are still counted for the next flush.
					initializeCounter(tWritableBufferPage);				
					if ( mChannel != null) mChannel.close();					
				}		
				
				if (fStream != null) fStream.close();
				
			}catch(IOException e)	{
				if ( mChannel != null) {
					try {
						mChannel.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				if (fStream != null) {
					try {
						fStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				e.printStackTrace();
			}finally{
				// Runs on success, failure or exception, so the in-progress flag and the size
				// tally never stay set after a write attempt.
				mTimer = false;
				mbSize = 0;
			}			
		}
	}

	// -------------------------------------------------------------------------
	// copy file to dumpstate
	// -------------------------------------------------------------------------	
	public static boolean logfileDump() {
		boolean bSucceede = false;
		// Both paths are built from the external storage root, so the log and dump directories are
		// siblings under it.
		String fileLogDir = Environment.getExternalStorageDirectory()
				.toString() + mlogDir;
		String filedumpDir = Environment.getExternalStorageDirectory()
				.toString() + mdumplogDir;
		String oldFilePath = fileLogDir + mOldFileName;
		String filePath = fileLogDir + mfileName;
		String dumppath = filedumpDir + mfileName;

		File oldLogFile = new File(oldFilePath);
		File logFile = new File(filePath);
		File dumpFile = new File(dumppath);

    	File fileDir = new File(filedumpDir);
    	// make all the directories up to the specified directory
    	if(! fileDir.mkdirs() && ! fileDir.isDirectory()){
    		print(TAG,WARN,WARN,"Invaild destination-dumpDir!! " + filedumpDir);
    	}
    	// Delete destination file if it exists already
    	if(dumpFile.isFile()){
    		// Deleted first because copyAtoB appends; without this the dump would grow with every
    		// call.
    		boolean deleted = dumpFile.delete();
    		if(!deleted){
    			print(TAG,WARN,WARN,"failed delteting dumpFile!");
    		}
    	}
    
    	// copy files from A->B
    	if(oldLogFile.exists()){
    		// Old log is copied before the current one, so the dump holds older lines first.
    		bSucceede = copyAtoB(oldLogFile,dumpFile);
    		if(bSucceede == false )	{
    			print(TAG,INFO,WARN,"Coudn't failed copying oldLogFile");
    		}
    	}
    	if(logFile.exists()){
    		bSucceede = copyAtoB(logFile,dumpFile);
    		if(bSucceede == false ) {
    			print(TAG,INFO,WARN,"Coudn't failed copying logFile");
    		}
    	}
    	// Reflects only the last copy attempted: the current log's result if it exists, the old
    	// log's result if only that exists, and false if neither exists.
    	return bSucceede;
	}

	// -------------------------------------------------------------------------
	// append file A to file B
	// -------------------------------------------------------------------------	
	public static boolean copyAtoB(File src,File destination){
		boolean bsucceede = false;
		// initialization
        FileInputStream inputStream = null;
        FileOutputStream dest = null;
        try {
        	inputStream = new FileInputStream(src);
            dest = new FileOutputStream(destination,true);

            // channel creation
            FileChannel inch = (inputStream != null)?inputStream.getChannel():null;
            FileChannel outch = (dest != null)?dest.getChannel():null;

            // filecopy
            if (inch != null && dest != null) {
            	try {
            		// Appends by transferring inch.size() bytes into the destination starting at
            		// its current end (outch.size()); e.g. a 100-byte dump and a 40-byte source
            		// give a 140-byte dump.
            		outch.transferFrom(inch, outch.size(), inch.size());
					bsucceede = true;
            	} catch (IOException e) {
					print(TAG,INFO,WARN,"fail transfering logfiles!");
					e.printStackTrace();
				} finally {
					if(inch != null) {
						try {
							inch.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(outch != null) {
						try {
							outch.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(inputStream != null) {
						try {
							inputStream.close();
							// Nulling the stream after closing keeps the outer finally from
							// closing it a second time.
							inputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(dest != null) {
						try {
							dest.close();
							dest = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
            	}
            } 
        }catch(FileNotFoundException e){
        	// Reached when the source is missing or the destination cannot be opened; the outer
        	// finally still closes whichever stream was opened.
        	print(TAG,INFO,WARN,"files didn't exist.");
        	e.printStackTrace();
        }finally{
        	if(inputStream != null) {
        		try {
        			inputStream.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
            if(dest != null) {
            	try {
            		dest.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
        }
		return bsucceede;
	}
}
