/*
 * Passes messages from the remote service to a RecomdClient by posting each bundle to the client's
 * handler, so handleMessage runs on that handler's thread. Messages are dropped when the client
 * has no handler or is not running.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

final class ClientCallback extends CallbackStub {
	RecomdClient owner;

	ClientCallback(RecomdClient client) {
		owner = client;
	}

	@Override
	public final void onMessage(final Bundle bundle) {
		if (owner.mHandler != null && owner.running) {
			owner.mHandler.post(new Runnable() {
				@Override
				public final void run() {
					if (bundle != null) {
						owner.handleMessage(new CmdMessage(bundle));
					}
				}
			});
		}
	}

	@Override
	public final String getPackage() {
		return owner.mContext == null ? "" : owner.mContext.getPackageName();
	}
}
