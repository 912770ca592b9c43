package com.brisato.lib.utils;

import android.app.Service;

import com.brisato.lib.controller.GlobalLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service that takes commands from its clients through its binder (CmdStub) and sends them
 * messages through the callbacks they registered there.
 */
public abstract class CmdService extends Service {
	final List<CallbackStub> callbacks = new CopyOnWriteArrayList<CallbackStub>();

	protected void onCommand(CmdMessage msg) {
		GlobalLog.d("COMMAND " + msg.getCmd() + " FROM " + msg.getString("pkg"));
	}

	/** Sends the message to the clients of its package ("pkg"), or to all when it names none. */
	public void sendCommand(CmdMessage msg) {
		String pkg = msg.getString("pkg");
		for (CallbackStub callback : callbacks) {
			if (pkg == null || pkg.equals(callback.getPackage())) {
				callback.onMessage(msg.getBundle());
			}
		}
	}
}
