package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A command between the push service and its clients: a number and its data. Its Bundle form
 * holds "cmd" and "data".
 */
public class CmdMessage {
	private final int cmd;
	public Bundle data;

	public CmdMessage(int cmd) {
		this.cmd = cmd;
		this.data = new Bundle();
	}

	public CmdMessage(Bundle message) {
		this.cmd = message.getInt("cmd");
		this.data = message.getBundle("data");
	}

	public int getCmd() {
		return cmd;
	}

	public Bundle getBundle() {
		Bundle message = new Bundle();
		message.putInt("cmd", cmd);
		message.putBundle("data", data);
		return message;
	}

	public void setData(Bundle data) {
		this.data = data;
	}

	public void putString(String key, String value) {
		data.putString(key, value);
	}

	public String getString(String key) {
		return data == null ? null : data.getString(key);
	}

	public int getInt(String key) {
		return data == null ? 0 : data.getInt(key);
	}

	public long getLong(String key) {
		return data == null ? 0 : data.getLong(key);
	}

	public Bundle getPayload() {
		return data == null ? null : data.getBundle("payload");
	}
}
