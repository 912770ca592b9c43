/*
 * Holds one random device id in a static field: load reads it from openudid_prefs, and getUuid
 * stays null until load has run.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id (OpenUDID): made once, then kept in the prefs openudid_prefs.
 */
final class UuidHelper {
	private static String uuid;

	static void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		uuid = prefs.getString("openudid", null);
		// A missing key makes a fresh random id and stores it, so later loads read back the same
		// one.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("openudid", uuid).apply();
		}
	}

	static boolean isInitialized() {
		return uuid != null;
	}

	static String getUuid() {
		return uuid;
	}
}
