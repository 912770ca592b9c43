package com.brisato.lib.controller;

import android.util.Log;

/**
 * The SDK's log. Errors are always written; the other levels only while DEBUG is set.
 */
public class GlobalLog {
	public static boolean DEBUG = false;
	private static final String TAG = "BrisatoSDK";

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}
}
