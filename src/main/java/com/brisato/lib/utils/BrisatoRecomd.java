/*
 * Finds a service component by the action it handles, restricted to one package, and uses that
 * lookup to stop or start the calling app's controller service depending on the controller state.
 * getBrisatoRecomdService returns a new PushServiceImpl on each call, so callers share no instance
 * through this class.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.brisato.lib.controller.ControllerState;

import java.util.Iterator;
import java.util.List;

public class BrisatoRecomd {

	/**
	 * 根据包名查找服务
	 */
	public static Intent getIntentServiceByName(Context context, String service_full_name, String package_name) {
		PackageManager packageManager = context.getPackageManager();
		Intent queryIntent = new Intent(service_full_name);

		// Flags 0 asks for no extra resolve data. The first result whose package equals
		// package_name wins, so a service with the same action in another app is never chosen. If
		// nothing matches, the method returns null.
		List<ResolveInfo> list = packageManager.queryIntentServices(queryIntent, 0);
		if (list != null) {
			Iterator<ResolveInfo> mListItr = list.iterator();
			while (mListItr.hasNext()) {
				ResolveInfo mInfo = mListItr.next();
				String mpkg = mInfo.serviceInfo.packageName;
				if (TextUtils.equals(mpkg, package_name)) {
					Intent mIntent = new Intent(service_full_name);
					mIntent.setComponent(new ComponentName(package_name, mInfo.serviceInfo.name));
					return mIntent;
				}
			}
		}
		return null;
	}

	/**
	 * 初始化配置服务
	 */
	public static void initConfigService(Context context) {
		if (context != null && ControllerState.isControllerEnabled(context)) {
			Intent intentClient = BrisatoRecomd.getIntentServiceByName(context, "com.brisato.controller.service", context
				.getPackageName());
			if (intentClient != null) {
				context.stopService(intentClient);
			}
		} else {
			Intent intentClient = BrisatoRecomd.getIntentServiceByName(context, "com.brisato.controller.service", context
				.getPackageName());
			if (intentClient != null) {
				context.startService(intentClient);
			}
		}
	}

	public static BrisatoRecomdService getBrisatoRecomdService(Context context) {
		return new PushServiceImpl(context);
	}

}
