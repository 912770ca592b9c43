package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Keeps the stats, "id:operation" items in the prefs' oplist, until they are sent (see
 * BrisatoControllerService.checkPushMessages). gid is the app's class version from its unit.
 */
final class StatReporter {
	final Prefs prefs;
	final PushDataStore pushStore;
	DownloadManager downloader;
	long gid = -1;
	String uuid;

	StatReporter(Context context, Handler handler, PushDataStore pushStore) {
		this.prefs = new Prefs(context.getSharedPreferences("push_stat", Context.MODE_PRIVATE));
		this.pushStore = pushStore;
		PkgUnit self = pushStore.getPkgUnit(null);
		if (self != null) {
			prefs.putLong("gid", self.getBrisatoCode());
		}
		this.uuid = prefs.getString("uuid");
		this.downloader = DownloadManager.create(handler, context);
		downloader.register(this);
	}

	synchronized void addStatItem(long pushDataId, int op) {
		String list = prefs.getString("oplist");
		String item = pushDataId + ":" + op;
		prefs.putString("oplist", list == null || list.length() == 0 ? item : list + "," + item);
	}

	/** Drops the items that were sent; items added since stay. */
	synchronized void onStatSent(String sent) {
		String list = prefs.getString("oplist");
		if (list != null && sent != null && list.startsWith(sent)) {
			list = list.substring(sent.length());
			prefs.putString("oplist", list.startsWith(",") ? list.substring(1) : list);
		}
	}

	/** A number for the device, made from its uuid. */
	long getDeviceId() {
		return uuid == null ? 0 : uuid.hashCode() & 0xffffffffL;
	}

	void setUuid(String uuid) {
		if (uuid != null && uuid.length() > 0) {
			this.uuid = uuid;
			prefs.putString("uuid", uuid);
		}
	}
}
