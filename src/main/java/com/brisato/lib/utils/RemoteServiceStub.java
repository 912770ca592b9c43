package com.brisato.lib.utils;

import android.os.IBinder;

/**
 * Turns the push service's binder into its CmdStub. The service runs in the app's own process,
 * so its binder is the stub itself; any other binder gives null.
 */
final class RemoteServiceStub {
	static CmdStub asInterface(IBinder binder) {
		return binder instanceof CmdStub ? (CmdStub) binder : null;
	}
}
