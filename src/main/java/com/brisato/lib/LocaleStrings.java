/*
 * Uses the Chinese table when LocaleUtil.getLanguage returns 1 and the English one otherwise, then
 * indexes it by id; both hold twelve entries at matching positions, and ids whose entry is null
 * yield null.
 */
package com.brisato.lib;

import android.content.Context;

import com.brisato.lib.controller.LocaleUtil;

/**
 * The SDK's texts by number, in Chinese or English by the device's language.
 */
public class LocaleStrings {
	private static final String[] zh = { "正在下载，确定要停止下载并退出吗？", "下载失败", "正在准备下载…", "正在下载…",
			"正在下载更新…", null, null, null, "更新", null, null, "提示" };
	private static final String[] en = { "Downloading. Stop the download and leave?", "Download failed",
			"Preparing the download…", "Downloading…", "Downloading the update…", null, null, null, "Update",
			null, null, "Notice" };

	public static String getString(Context context, int id) {
		return (LocaleUtil.getLanguage(context) == 1 ? zh : en)[id];
	}
}
