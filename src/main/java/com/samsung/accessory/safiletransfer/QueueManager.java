package com.samsung.accessory.safiletransfer;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Lazily starts one sender thread and one receiver thread that every caller shares. Nothing shown
 * here quits them, so their loopers live as long as the process.
 */
public class QueueManager {
	
	private static HandlerThread htSenderThread;
	private static HandlerThread htReceiverThread;
	
	public static Looper getSenderLooper(){
		if(htSenderThread == null){
			synchronized (QueueManager.class) {
				if(htSenderThread == null){
				htSenderThread = new HandlerThread("Sender-Thread");
				htSenderThread.start();	
				}
			}
		}
		// getLooper blocks until the thread has prepared its looper.
		return htSenderThread.getLooper();
	}
	
	public static Looper getReceiverLooper(){
		if(htReceiverThread == null){
			synchronized (QueueManager.class) {
				if(htReceiverThread == null){
					htReceiverThread = new HandlerThread("Receiver-Thread");
					htReceiverThread.start();	
				}
			}
		}
		return htReceiverThread.getLooper();
	}

}
