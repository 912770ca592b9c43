package com.brisato.lib.controller;

/**
 * A cursor image shown over the activity and moved with the stick.
 */
public interface CursorService {
	void createCursor(int resId);

	void hideCursor();

	boolean isCursorShow();

	void setCursorResource(int resId);
}
