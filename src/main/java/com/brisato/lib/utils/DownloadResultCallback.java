/*
 * Declares one callback receiving a download type, an integer result and DownloadInfo.
 */
package com.brisato.lib.utils;

interface DownloadResultCallback
{
	public abstract void onDownloadResult(final int downloadType, int result, final DownloadInfo info);
}
