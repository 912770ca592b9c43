/*
 * Callbacks for a gamepad key going down and up, with the player's order.
 */
package com.brisato.lib.controller;

public interface OnKeyListener {
	void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent keyEvent);

	void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent keyEvent);
}
