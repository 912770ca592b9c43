package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's game agent: it only logs the calls it gets.
 */
public class UMGameAgent {
	private static boolean debug;

	public static void setDebugMode(boolean mode) {
		debug = mode;
	}

	public static void init(Context context) {
		log("init", context);
	}

	public static void onPause(Context context) {
		log("onPause", context);
	}

	public static void onResume(Context context) {
		log("onResume", context);
	}

	private static void log(String call, Context context) {
		if (debug) {
			Log.d("UMGameAgent", call + " " + context.getClass().getName());
		}
	}
}
