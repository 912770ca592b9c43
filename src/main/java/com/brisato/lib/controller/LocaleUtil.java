package com.brisato.lib.controller;

import android.content.Context;

public class LocaleUtil {
	/** 1 for Chinese, 0 for any other language. */
	public static int getLanguage(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage()) ? 1 : 0;
	}
}
