/*
 * Tracks the RecomdClient's binding to the remote recommendation service. It stores the interface,
 * registers the client callback with it, and sets or clears the bound flag as the connection comes
 * and goes.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

final class RemoteServiceConnection implements ServiceConnection {
	private RecomdClient owner;

	RemoteServiceConnection(RecomdClient client) {
		owner = client;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		owner.remoteService = RemoteServiceStub.asInterface(service);
		if (owner.remoteService != null) {
			try {
				owner.remoteService.registerCallback(owner.callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// bound is set even when asInterface returns null, but the listener is told of the
		// connection only when an interface exists.
		owner.bound = true;
		if (owner.remoteService != null && owner.connectionListener != null) {
			owner.connectionListener.onConnectionChanged(owner, true);
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		owner.bindIntent = null;
		owner.remoteService = null;
		owner.bound = false;
	}
}
