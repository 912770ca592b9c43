package com.brisato.lib.utils;

/**
 * Told whether the push service could be reached.
 */
public interface ServiceReadyListener {
	void onServiceReady(Object source, boolean ready);
}
