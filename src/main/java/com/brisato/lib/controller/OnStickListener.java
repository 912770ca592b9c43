/*
 * Callback for a left-stick move, with the player's order and the event.
 */
package com.brisato.lib.controller;

public interface OnStickListener {
	void onControllerStickEvent(int playerOrder, StickEvent stickEvent);
}
