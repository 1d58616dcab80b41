/*
 * Lazily starts one background looper thread for sending and one for receiving, each created once
 * under a class lock and shared by all callers.
 */
package com.samsung.accessory.safiletransfer;

import android.os.HandlerThread;
import android.os.Looper;

public class QueueManager {
	
	private static volatile HandlerThread htSenderThread;
	private static volatile HandlerThread htReceiverThread;
	
	public static Looper getSenderLooper(){
		if(htSenderThread == null){
			synchronized (QueueManager.class) {
				// Rechecking inside the lock stops two racing callers from each starting a thread.
				if(htSenderThread == null){
				HandlerThread senderThread = new HandlerThread("Sender-Thread");
				senderThread.start();
				htSenderThread = senderThread;
				}
			}
		}
		// getLooper waits until the started thread has prepared its looper.
		return htSenderThread.getLooper();
	}
	
	public static Looper getReceiverLooper(){
		if(htReceiverThread == null){
			synchronized (QueueManager.class) {
				if(htReceiverThread == null){
					HandlerThread receiverThread = new HandlerThread("Receiver-Thread");
					receiverThread.start();
					htReceiverThread = receiverThread;
				}
			}
		}
		return htReceiverThread.getLooper();
	}

}
