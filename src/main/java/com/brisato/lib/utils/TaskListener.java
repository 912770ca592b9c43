package com.brisato.lib.utils;

/**
 * Told of each state a NetworkTask reaches.
 */
public interface TaskListener {
	void onTaskStateChanged(NetworkTask task);
}
