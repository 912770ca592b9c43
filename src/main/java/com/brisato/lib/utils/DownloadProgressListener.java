package com.brisato.lib.utils;

/**
 * Download progress callback. PushServiceImpl forwards only download type 3.
 */
public interface DownloadProgressListener
{
	public abstract void onDownloadProgress(final int downloadType, final int progress, final String pkg, final DownloadInfo info);
}
