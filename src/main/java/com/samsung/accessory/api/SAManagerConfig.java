/*
 * Holds shared constants for the accessory manager: the framework package that SAGenericAdapter
 * binds to, framework and SDK version codes, and a helper that shortens strings for logs on user
 * builds.
 */
package com.samsung.accessory.api;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAManagerConfig {

	/**
	 * Accessory Manager error message #1.
	 */
	public static final int ERROR_FRAMEWORK_NOT_INSTALLED = -1;
	
	/**
	 * Current version #1.
	 */
	public static final int ACCESSORY_FRAMEWORK_VERSION_1 = 1;
	public static final int ACCESSORY_FRAMEWORK_VERSION_SEPARATE_ACCESSORY_MANAGER = 213;
	/**
	 * Not final; SAGenericAdapter restricts its bind intent to this package.
	 */
	public static String ACCESSORY_FRAMEWORK_PACKAGE="com.samsung.accessory";
	

	/**
	 * Sdk with Accessory Client inside.
	 */
	public static final int ACCESSORY_MANAGER_SDK_SEPARATED = 9;
	public static final int ACCESSORY_MANAGER_SDK_REFACTORING = 10;
	
	// Hardcoded Accessory Manager version.
	public static final String VERSION_NAME ="2.5.2";
	/**
	 * Same value as ACCESSORY_MANAGER_SDK_REFACTORING, the code SAGenericAdapter sends as its SDK
	 * version.
	 */
	public static final int VERSION_CODE = 10;
	
	public static int getFrameworkVersion() {
		return sFrameworkVersion;
	}
	private static final String BUILD_TYPE_USER = "user";
	private static int sFrameworkVersion = ACCESSORY_FRAMEWORK_VERSION_1;
	
	/**
	 * Throws IllegalArgumentException only for a null context.
	 */
	public SAManagerConfig(Context context) throws SsdkUnsupportedException{
		if(context == null){
			throw new IllegalArgumentException("Invalid Context");
		}
		context.getPackageManager();
		
	}

	/**
	 * On user builds only the last 5 characters of the string are kept.
	 */
	public static String printForLog(String string) {
		// Example on a user build: "0123456789" becomes "56789", while "abc" stays whole because
		// the start index is max(0, -2) = 0. A null string is returned as null.
		if (BUILD_TYPE_USER.equals(Build.TYPE)) {
			if (string != null)
				string = string.substring(Math.max(0, string.length() - 5), string.length());
		}
		return string;
	}
}
