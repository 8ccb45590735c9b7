package com.cynovia;

import android.util.Log;

/**
 * Game log helper. print/warning only log while debug mode is on (starts at BuildConfig.DEBUG);
 * error and alter always log.
 */
public class Debug {

	private static final String TAG = "Debug";

	/**
	 * volatile, so a setDebugMode call on any thread is seen by the next print or warning on
	 * another.
	 */
	private static volatile boolean sDebugMode = jp.quatenex.SJLGPPP.BuildConfig.DEBUG;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return sDebugMode;
	}

	public static void print(String msg) {
		if (sDebugMode) {
			// String.valueOf logs a null message as the text "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void warning(String msg) {
		if (sDebugMode) {
			Log.w(TAG, String.valueOf(msg));
		}
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void alter(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
