package com.samsung.accessory.safiletransfer.utils;

/**
 * Auxiliary thread for SAFTLogger that writes the inactive buffer page
 * 
 */
final class SAFTLoggerThread extends Thread {

	/**
	 * This does nothing unless SAFTLogger.mTimer is already true.
	 */
	@Override
	public void run() {
		SAFTLogger.startFileWrite(!SAFTLogger.mCurrentBufferPage);
	}
}
