package com.brisato.lib.controller;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What of the Brisato apps is installed on the device.
 */
public class ControllerState {
	/** The controller driver's package. */
	public static final String DRIVER_PACKAGE = "com.brisato.driver";

	private static boolean isInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasBrisatoDriver(Context context) {
		return isInstalled(context, DRIVER_PACKAGE);
	}

	/** Whether an earlier Brisato host app is installed. */
	public static boolean hasPrevVersion(Context context) {
		return isInstalled(context, "com.brisato") || isInstalled(context, "com.brisato.play");
	}

	/** Whether the driver is installed and enabled. */
	public static boolean isControllerEnabled(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(DRIVER_PACKAGE, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
