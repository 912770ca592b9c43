package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * The binder of a CmdService. Clients register their callbacks and send commands here
 * (onConfigured). The queries answer nothing here; subclasses answer them.
 */
public class CmdStub extends Binder {
	private final CmdService service;

	public CmdStub(CmdService service) {
		this.service = service;
	}

	public void registerCallback(CallbackStub callback) throws RemoteException {
		service.callbacks.add(callback);
	}

	/** A command in its Bundle form (CmdMessage.getBundle). */
	public void onConfigured(Bundle msg) {
		service.onCommand(new CmdMessage(msg));
	}

	public Bundle[] queryBundles(int type) {
		return null;
	}

	public Bundle[] queryList(int type, Bundle params) {
		return null;
	}

	public Bundle queryData(int queryKey, long pushId) {
		return null;
	}

	public Bundle updateData(int queryKey, Bundle data) {
		return null;
	}
}
