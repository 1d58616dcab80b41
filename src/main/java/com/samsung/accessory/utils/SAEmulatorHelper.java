/*
 * Detects the stock Android emulator from Build values and chooses matching local and remote IPv4
 * addresses.
 */
package com.samsung.accessory.utils;

import android.os.Build;

public class SAEmulatorHelper {
	private static final String IP_EMULATOR = "10.0.2.16";
	private static final String IP_EMULATOR_LOOP_BACK = "127.0.0.1";
	private static final String IP_TARGET_LOOP_BACK = "10.0.2.2";

	public static boolean isSupportingEmulator() {
		return false;
	}

	public static boolean isEmulator() {

		boolean isEmulator = false;

		// All three Build fields must match for the device to count as an emulator.
		if ("generic".equals(Build.BRAND) && "unknown".equals(Build.MANUFACTURER)
				&& "sdk".equals(Build.PRODUCT)) {
			isEmulator = true;
		}

		return isEmulator;
	}

	public static boolean isAvailableAcceptingEmulator(String AcceptAddress) {
		boolean isAvailableAddress = false;

		// Only the loopback address is accepted.
		if (IP_EMULATOR_LOOP_BACK.equals(AcceptAddress)) {
			isAvailableAddress = true;
		}

		return isAvailableAddress;
	}

	public static String getRemoteAddress() {
		String remoteAddr;
		// The addresses mirror getLocalAddress: each side gets the other's address as its remote.
		if (isEmulator()) {
			remoteAddr = IP_TARGET_LOOP_BACK;
		} else {
			remoteAddr = IP_EMULATOR;
		}
		return remoteAddr;
	}

	public static String getLocalAddress() {
		String localAddr;
		if (isEmulator()) {
			localAddr = IP_EMULATOR;
		} else {
			localAddr = IP_TARGET_LOOP_BACK;
		}
		return localAddr;
	}
}
