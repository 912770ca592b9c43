package com.brisato.lib;

/**
 * A device's input sources and its cursor functions (0 = moves the cursor).
 */
public class DeviceInfo {
	private final int source;
	private final int[] cursorFuncs;

	public DeviceInfo(int source, int[] cursorFuncs) {
		this.source = source;
		this.cursorFuncs = cursorFuncs;
	}

	public int getSource() {
		return source;
	}

	public int[] getCursorFuncs() {
		return cursorFuncs;
	}
}
