package com.yc.framework.core;

import com.brisato.lib.utils.BrisatoRecomd;

/**
 * Starts the push SDK: its service is started and bound to the game.
 */
final class BrisatoInitTask implements Runnable {
	private final YiCaiGameActivity activity;

	BrisatoInitTask(YiCaiGameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SdkBootstrap.instance.recomdService = BrisatoRecomd.getBrisatoRecomdService(activity);
		SdkBootstrap.instance.recomdService.initialize();
	}
}
