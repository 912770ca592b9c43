/*
 * Pointer event built on BaseEvent that carries an action, x and y, screen bounds and the source
 * MotionEvent. It can be made from a raw MotionEvent, from explicit values, or rebuilt from a
 * Bundle. The setters copy each value into the Bundle under the keys action, maxW, maxH, event, x
 * and y, which the Bundle constructor reads back.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

public class MouseEvent extends BaseEvent {
	public static final int ACTION_HOVER_ENTER = MotionEvent.ACTION_HOVER_ENTER;
	public static final int ACTION_HOVER_EXIT = MotionEvent.ACTION_HOVER_EXIT;
	// 鼠标悬停移动
	public static final int ACTION_HOVER_MOVE = MotionEvent.ACTION_HOVER_MOVE;

	public MouseEvent() {
		super();
	}

	public MouseEvent(int playerOrder, int action, float x, float y) {
		super(playerOrder);
		this.action = action;
		this.x = x;
		this.y = y;
	}

	public MouseEvent(Bundle data) {
		super(data);
		// Unlike the BaseEvent constructor, this reads the Bundle with no null check. Missing keys
		// give 0 and a null origin event.
		action = data.getInt("action");
		maxScreenH = data.getInt("maxH");
		maxScreenW = data.getInt("maxW");
		originEvent = data.getParcelable("event");
		x = data.getFloat("x", 0);
		y = data.getFloat("y", 0);
	}

	public MouseEvent(MotionEvent event) {
		super();
		action = event.getAction();
		// obtain makes a copy, so the caller can recycle its own event, and recycle() here
		// releases only the copy.
		originEvent = MotionEvent.obtain(event);
		x = event.getX();
		y = event.getY();
	}
	/**
	 * Public fields: writing action, x or y directly skips the Bundle, so only the setters keep
	 * the Bundle form up to date.
	 */
	public int action;

	public float x;
	public float y;

	private int maxScreenW;

	private int maxScreenH;
	private MotionEvent originEvent;

	public int getAction() {
		return action;
	}

	public int getMaxScreenW() {
		return maxScreenW;
	}

	public int getMaxScrrenH() {
		return maxScreenH;
	}

	public MotionEvent getOriginEvent() {
		return originEvent;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public void recycle() {
		if (originEvent != null) {
			// Nulled afterwards, so a second call does nothing.
			originEvent.recycle();
			originEvent = null;
		}
	}

	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}

	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		data.putInt("maxW", this.maxScreenW);
	}

	public void setMaxScrrenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		data.putInt("maxH", this.maxScreenH);
	}

	public void setOriginEvent(MotionEvent originEvent) {
		// Stores the given event itself and not a copy, so a later recycle() recycles the caller's
		// object.
		this.originEvent = originEvent;
		data.putParcelable("event", originEvent);
	}

	public void setX(float x) {
		this.x = x;
		data.putFloat("x", this.x);
	}

	public void setY(float y) {
		this.y = y;
		data.putFloat("y", this.y);
	}

}
