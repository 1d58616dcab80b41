package com.sec.android.WSM;

// Stand-in for the WSM daemon bridge (a host service): keeps the protocol version here and reports the daemon reachable.
class CommonNative {

	/**
	 * Version 2 sends the client commitment (0x20) first; version 1 lets the server send its
	 * challenge at once.
	 */
	private int mProtocolVersion = 2;

	CommonNative() {
	}

	synchronized int getCurrentProtocolVersion() {
		return mProtocolVersion;
	}

	/**
	 * Returns 0 when the version is taken, -1 for a version other than 1 or 2.
	 */
	synchronized int setProtocolVersion(int version) {
		if (version != 1 && version != 2) {
			return -1;
		}
		mProtocolVersion = version;
		return 0;
	}

	boolean isDaemonReachable() {
		return true;
	}
}
