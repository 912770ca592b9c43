package com.brisato.lib.controller;

/**
 * Turns stick directions into D-pad keys.
 */
public interface DpadService {
	/** mode 0 turns it off, any other mode on. */
	void startDpadMode(int mode);
}
