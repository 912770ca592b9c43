package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PushServiceImpl's client of BrisatoControllerService. Queries go to the service's binder
 * (ControllerCmdStub) and commands to BrisatoControllerService.onCommand, by their numbers.
 */
final class PushServiceManager extends RecomdClient implements RecomdClient.ConnectionListener {
	private ServiceReadyListener readyListener;
	private DownloadProgressListener progressListener;

	PushServiceManager(Context context) {
		super(context);
		connectionListener = this;
	}

	void setServiceReadyListener(ServiceReadyListener listener) {
		readyListener = listener;
	}

	void setDownloadProgressListener(DownloadProgressListener listener) {
		progressListener = listener;
	}

	/** Binds to the service; the ready listener hears false when that cannot be done. */
	void start() {
		running = true;
		Intent intent = BrisatoRecomd.getIntentServiceByName(mContext, "com.brisato.controller.service",
				mContext.getPackageName());
		if (intent != null && mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			bindIntent = intent;
		} else if (readyListener != null) {
			readyListener.onServiceReady(this, false);
		}
	}

	void release() {
		running = false;
		if (bindIntent != null) {
			mContext.unbindService(connection);
			bindIntent = null;
		}
		remoteService = null;
		bound = false;
	}

	boolean isServiceEnable() {
		return bound && remoteService != null;
	}

	@Override
	public void onConnectionChanged(RecomdClient client, boolean connected) {
		if (readyListener != null) {
			readyListener.onServiceReady(this, connected);
		}
	}

	/** Message 2 is a download's state. */
	@Override
	void handleMessage(CmdMessage msg) {
		if (msg.getCmd() == 2 && progressListener != null) {
			DownloadInfo info = new DownloadInfo(msg.data);
			progressListener.onDownloadProgress(info.downloadType, info.progress, msg.getString("pkg"), info);
		}
	}

	private void command(int cmd, String pkg, Bundle data) {
		if (remoteService != null) {
			data.putString("pkg", pkg);
			CmdMessage msg = new CmdMessage(cmd);
			msg.setData(data);
			remoteService.onConfigured(msg.getBundle());
		}
	}

	private static Bundle params(String pkg, int id) {
		Bundle params = new Bundle();
		params.putString("pkg", pkg);
		params.putInt("id", id);
		return params;
	}

	void startDownload(PushData data, String pkg) {
		Bundle b = new Bundle();
		b.putLong("dataid", data.id);
		command(3, pkg, b);
	}

	void stopDownload(PushData data, String pkg) {
		Bundle b = new Bundle();
		b.putLong("dataid", data.id);
		command(4, pkg, b);
	}

	/** Puts one of the app's settings: channel, icon or class. */
	void putConfig(String key, String value) {
		Bundle b = new Bundle();
		b.putString("key", key);
		b.putString("value", value);
		command(5, mContext.getPackageName(), b);
	}

	/** Drops the message; with includeFile its files as well. */
	void markPushData(int id, boolean includeFile, String pkg) {
		Bundle b = new Bundle();
		b.putInt("dataid", id);
		b.putBoolean("isIncludeFile", includeFile);
		command(7, pkg, b);
	}

	/** Stores the message as it is now, shown or not. */
	void updatePushData(PushData data, String pkg) {
		Bundle b = new Bundle();
		b.putBundle("payload", data.getBundle());
		command(9, pkg, b);
	}

	void syncCheckComponent(List components) {
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for (Object component : components) {
			Bundle entry = new Bundle();
			entry.putString("pkg", (String) component);
			list.add(entry);
		}
		Bundle b = new Bundle();
		b.putParcelableArrayList("list", list);
		command(10, null, b);
	}

	/** A package changed: its unit's check times are reset. */
	void resetPackage(String pkg) {
		command(11, pkg, new Bundle());
	}

	void startCheckPushData(String pkg) {
		command(12, pkg, new Bundle());
	}

	void addStatItem(long id, int op) {
		Bundle b = new Bundle();
		b.putLong("pid", id);
		b.putInt("op", op);
		command(13, null, b);
	}

	void removeCheckUnit(String pkg) {
		command(15, pkg, new Bundle());
	}

	PkgUnit getPkgUnit(String pkg) {
		Bundle[] units = remoteService == null ? null : remoteService.queryList(14, params(pkg, 0));
		return units == null ? null : new PkgUnit(mContext, units[0].getString("pkg"));
	}

	List getPushDataList(String pkg) {
		List<PushData> list = new ArrayList<PushData>();
		Bundle[] bundles = remoteService == null ? null : remoteService.queryList(8, params(pkg, 0));
		if (bundles != null) {
			for (Bundle bundle : bundles) {
				list.add(new PushData(bundle));
			}
		}
		return list;
	}

	PushData getPushData(int id, String pkg) {
		Bundle bundle = remoteService == null ? null : remoteService.updateData(6, params(pkg, id));
		return bundle == null ? null : new PushData(bundle);
	}

	int getPushIndex(PushData data, String pkg) {
		Bundle bundle = remoteService == null ? null : remoteService.updateData(16, params(pkg, (int) data.id));
		return bundle == null ? -1 : bundle.getInt("res");
	}

	/** The package's update message (type 4 or 5), or null. */
	PushData findUpdateData(String pkg) {
		for (Object data : getPushDataList(pkg)) {
			if (((PushData) data).type == 4 || ((PushData) data).type == 5) {
				return (PushData) data;
			}
		}
		return null;
	}

	/**
	 * Above 0 when the message's version is newer than the installed one of the app it is about
	 * (packageName, else pkg, else this app); an app that is not installed counts as older.
	 */
	int compareUpdateVersion(PushData data, String pkg) {
		String target = !TextUtils.isEmpty(data.packageName) ? data.packageName
				: pkg != null ? pkg : mContext.getPackageName();
		int installed;
		try {
			installed = mContext.getPackageManager().getPackageInfo(target, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			installed = -1;
		}
		return Integer.valueOf(data.version).compareTo(installed);
	}
}
