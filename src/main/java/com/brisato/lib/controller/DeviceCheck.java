package com.brisato.lib.controller;

import android.content.Context;

public class DeviceCheck {
	/** Recommendations come from the driver when it is installed. */
	public static boolean isRecomdUnneeded(Context context) {
		return ControllerState.hasBrisatoDriver(context);
	}
}
