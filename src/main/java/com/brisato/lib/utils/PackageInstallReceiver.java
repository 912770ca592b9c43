/*
 * Handles app install and removal broadcasts by telling the owning UpdateManager's PushManager to
 * remove the affected package.
 */
package com.brisato.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PackageInstallReceiver extends BroadcastReceiver {
	private UpdateManager owner;

	PackageInstallReceiver(UpdateManager manager) {
		owner = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (owner.mContext != null && owner.pushManager != null) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String pkg = intent.getDataString();
				// The data string has the form package:name. Splitting on colons and keeping the
				// last piece yields the bare name, and names shorter than three characters are
				// ignored.
				String[] parts = pkg.split("\\:");
				if (parts.length > 0) {
					pkg = parts[parts.length - 1];
				}
				if (pkg != null && pkg.length() >= 3 && owner.pushManager != null) {
					owner.pushManager.removePackage(pkg);
				}
			}
		}
	}
}
