package com.brisato.lib.utils;

/**
 * The download of a message's APK, queued with DownloadManager.addTask.
 */
public class FileDownloadTask extends DownloadInfo {
	public FileDownloadTask(int downloadType, String url, String dir, String fileName, int progress, String md5) {
		super(downloadType, url, dir, fileName, progress, md5);
	}

	public FileDownloadTask(FileDownloadTask task) {
		super(task);
	}
}
