package com.brisato.lib.utils;

import android.content.SharedPreferences;

/**
 * SharedPreferences with the SDK's defaults: -1 for a missing long, null for a missing string.
 */
public final class Prefs {
	private final SharedPreferences prefs;

	Prefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public long getLong(String key) {
		return prefs.getLong(key, -1);
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}
