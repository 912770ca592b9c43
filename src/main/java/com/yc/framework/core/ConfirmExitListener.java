package com.yc.framework.core;

import android.content.DialogInterface;

/**
 * Confirms the exit dialog: the MIDlet is destroyed and the activity exits.
 */
final class ConfirmExitListener implements DialogInterface.OnClickListener {
	private final YiCaiGameActivity activity;

	ConfirmExitListener(YiCaiGameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitDialogShowing = false;
		activity.appManager.destroyCurrentApp();
		activity.exitApp();
	}
}
