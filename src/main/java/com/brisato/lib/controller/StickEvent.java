package com.brisato.lib.controller;

/**
 * A move of a gamepad's left stick; x and y run from -1 to 1.
 */
public class StickEvent extends BaseEvent {
	public final float x;
	public final float y;

	public StickEvent(int playerOrder, float x, float y) {
		super(playerOrder);
		this.x = x;
		this.y = y;
	}
}
