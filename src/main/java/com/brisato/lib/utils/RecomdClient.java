package com.brisato.lib.utils;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

/**
 * A client of the push service: bound through its connection, it registers its callback on the
 * service's binder, and the service's messages come back to handleMessage while it runs.
 */
abstract class RecomdClient {

	interface ConnectionListener {
		void onConnectionChanged(RecomdClient client, boolean connected);
	}

	final Context mContext;
	final Handler mHandler = new Handler();
	final CallbackStub callback = new ClientCallback(this);
	final ServiceConnection connection = new RemoteServiceConnection(this);
	ConnectionListener connectionListener;
	CmdStub remoteService;
	/** The Intent the client is bound with; null while it is not bound. */
	Object bindIntent;
	boolean running;
	boolean bound;

	RecomdClient(Context context) {
		this.mContext = context;
	}

	abstract void handleMessage(CmdMessage msg);
}
