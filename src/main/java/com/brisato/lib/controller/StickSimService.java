/*
 * A single call, startStickSim, takes an immutable pair of ints, stick and mode.
 */
package com.brisato.lib.controller;

/**
 * The stick simulation setting.
 */
public interface StickSimService {

	final class StickSimConfig {
		public final int stick;
		public final int mode;

		public StickSimConfig(int stick, int mode) {
			this.stick = stick;
			this.mode = mode;
		}
	}

	void startStickSim(StickSimConfig config);
}
