package com.yc.framework.core;

import android.app.Activity;

import app.purchase.PurchaseManager;

import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * Starts the billing SDK with the game and keeps the push SDK's service that BrisatoInitTask
 * starts, so that exit can release it.
 */
public final class SdkBootstrap {
	public static SdkBootstrap instance;
	BrisatoRecomdService recomdService;

	static void init(Activity activity) {
		instance = new SdkBootstrap();
		PurchaseManager.init(activity);
	}

	public void release() {
		if (recomdService != null) {
			recomdService.exit();
			recomdService = null;
		}
	}
}
