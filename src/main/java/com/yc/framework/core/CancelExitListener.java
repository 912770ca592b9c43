/*
 * Handles a button of the exit dialog by clearing the activity's exitDialogShowing flag and then
 * asking the app manager to resume the current MIDlet; dialog and button are ignored.
 */
package com.yc.framework.core;

import android.content.DialogInterface;

/**
 * Cancels the exit dialog: the MIDlet goes on.
 */
final class CancelExitListener implements DialogInterface.OnClickListener {
	private final YiCaiGameActivity activity;

	CancelExitListener(YiCaiGameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.exitDialogShowing = false;
		activity.appManager.resumeApp();
	}
}
