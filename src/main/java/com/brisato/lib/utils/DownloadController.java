package com.brisato.lib.utils;

/**
 * Starts and stops the download of a message's APK.
 */
interface DownloadController {
	void startDownload(PushData data);

	void stopDownload(PushData data);
}
