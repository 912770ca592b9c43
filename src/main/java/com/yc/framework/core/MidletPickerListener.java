/*
 * Maps the tapped row of a list dialog to a MIDlet: the row index picks a name, and the manager's
 * midlets map gives what loadMidlet takes.
 */
package com.yc.framework.core;

import android.content.DialogInterface;

/**
 * Starts the MIDlet picked from the manifest's list.
 */
final class MidletPickerListener implements DialogInterface.OnClickListener {
	private final AppManager manager;
	private final String[] names;

	MidletPickerListener(AppManager manager, String[] names) {
		this.manager = manager;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A name missing from midlets gives null to loadMidlet.
		manager.loadMidlet((String) manager.midlets.get(names[which]));
	}
}
