package com.brisato.lib.utils;

/**
 * Gets the push server's answers: type 0 the newest message time, 1 the messages; code is the
 * task's state, 0 for success.
 */
interface DownloadHandler {
	void onServerResponse(int type, int code, NetworkTask task);
}
