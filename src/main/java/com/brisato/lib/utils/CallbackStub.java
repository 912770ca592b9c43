package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A client's callback, registered on the service's CmdStub.
 */
public abstract class CallbackStub {
	/** A message in its Bundle form (CmdMessage.getBundle). */
	public abstract void onMessage(Bundle message);

	/** The client's package. */
	public abstract String getPackage();
}
