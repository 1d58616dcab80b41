/*
 * Runnable watchdog that sleeps for a number of seconds, then closes the stream unless inputflag
 * was set true meanwhile.
 */
package com.sec.android.WSM;

import android.util.Log;

import java.io.InputStream;

class Readtimer implements Runnable {

	InputStream				inputstream;
	double 					timer;
	/**
	 * Volatile so a write from another thread is seen after the sleep.
	 */
	public volatile boolean	inputflag;

	public Readtimer(InputStream input, double time) {
		inputstream = input;
		timer = time;
		inputflag = false;
	}

	@Override
	public void run() {

		try {
			Log.i("WSM", "Server start read timer");

			// Converts seconds to milliseconds, so 2.5 becomes 2500.
			Thread.sleep((long)(timer * 1000));

			if (inputflag == false) {
				inputstream.close();
				inputstream = null;
				Log.i("WSM", "Server delay read, close succeed.");
			}
		} catch (Exception e) {
			// An interrupted sleep or a failed close also drops the stream.
			inputstream = null;
			Log.i("WSM", "[WSMException] Server read close, already closed. 2");
		}
	}
}
