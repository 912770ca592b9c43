package com.brisato.lib.utils;

/**
 * Download progress callback. PushServiceImpl forwards only id 3.
 */
public interface DownloadProgressListener
{
	public abstract void onDownloadProgress(final int id, final int progress, final String name, final DownloadInfo info);
}
