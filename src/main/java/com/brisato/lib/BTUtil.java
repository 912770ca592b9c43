package com.brisato.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Calendar;

public class BTUtil {

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 1 for Chinese, 3 for any other language, of the system's locale when fromSystem is set,
	 * else of the app's.
	 */
	public static int getCurrentLangType(Context context, boolean fromSystem) {
		Resources res = fromSystem ? Resources.getSystem() : context.getResources();
		return "zh".equals(res.getConfiguration().locale.getLanguage()) ? 1 : 3;
	}

	/** The app's version code; 0 when it cannot be read. */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Whether the hour of day lies in [startHour, endHour). */
	public static boolean isInTimeRange(int startHour, int endHour) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= startHour && hour < endHour;
	}
}
