package com.brisato.lib.utils;

import android.content.DialogInterface;

/**
 * Cancel on the question whether to stop the download and leave: the question closes and the
 * download goes on.
 */
final class ExitDialogCancelListener implements DialogInterface.OnClickListener {
	private final UpdateManager manager;

	ExitDialogCancelListener(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		manager.exitDialog = null;
	}
}
