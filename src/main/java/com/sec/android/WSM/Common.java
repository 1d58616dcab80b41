/*
 * Static facade that forwards protocol-version and daemon-reachability calls to one shared
 * CommonNative instance created when the class loads.
 */
package com.sec.android.WSM;

public class Common {
	private static CommonNative instance = new CommonNative();

	public static int get_current_protocol_version() {
		return instance.getCurrentProtocolVersion();
	}

	public static int set_protocol_version(int version) {
		return instance.setProtocolVersion(version);
	}

	public static boolean is_daemon_reachable() {
		return instance.isDaemonReachable();
	}

	/**
	 * Private constructor keeps the class static-only.
	 */
	private Common() {
	}

}
