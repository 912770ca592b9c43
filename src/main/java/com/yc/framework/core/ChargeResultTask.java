package com.yc.framework.core;

import app.data.Rewards;
import app.data.SaveData;

/**
 * Reads back what earlier purchases saved, so that they survive a restart.
 */
final class ChargeResultTask implements Runnable {
	ChargeResultTask(YiCaiGameActivity activity) {
	}

	@Override
	public void run() {
		if (SaveData.load("RMS_YC_SMS")) {
			Rewards.refresh();
		}
	}
}
