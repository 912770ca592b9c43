package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A package whose messages the service is to check (command 10).
 */
public class PushEntry {
	public final String pkg;

	public PushEntry(Bundle bundle) {
		pkg = bundle.getString("pkg");
	}
}
