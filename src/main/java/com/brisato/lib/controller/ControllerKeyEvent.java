package com.brisato.lib.controller;

/**
 * A key of a gamepad, as the controller service hands it to its OnKeyListener.
 */
public class ControllerKeyEvent extends BaseEvent {
	private final int keyCode;

	public ControllerKeyEvent(int playerOrder, int keyCode) {
		super(playerOrder);
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
