/*
 * Closes a Bluetooth server socket after a delay given in seconds, unless flag is cleared first;
 * run on its own thread, it makes a blocked accept on that socket abort.
 */
package com.sec.android.WSM;

import android.bluetooth.BluetoothServerSocket;
import android.util.Log;

class Sockettimer implements Runnable {

	double timer;
	/**
	 * Volatile so a false set by another thread is seen after the sleep; false skips the close.
	 */
	volatile boolean flag = true;
	BluetoothServerSocket serversocket;

	public Sockettimer(BluetoothServerSocket socket, double time) {
		serversocket = socket;
		timer = time;
	}

	public void run() {
		try {
			Log.i("WSM","Server start accept timer");
			// Seconds become milliseconds, so 4.0 sleeps 4000 ms.
			Thread.sleep((long) (timer * 1000.0));
			if (serversocket != null && flag) {
				serversocket.close();
				serversocket = null;
				Log.i("WSM","Server delay accept, close succeed.");
			}
		} catch (Exception e) {
			serversocket = null;
			Log.i("WSM","[WSMException] Server accept close, already closed. 2");
		}
	}
}
