/*
 * Acts as the app-facing push service, passing requests on to a PushServiceManager created in
 * initialize and an UpdateManager created in the constructor. The usual order starts with
 * construction. initialize then starts BrisatoControllerService, wires this object in as the
 * download listener, registers a ready callback and starts the manager. Once the service reports
 * ready, the pending update dialog and the recommendation image are checked. pause and resume
 * detach and reattach the download listener, and exit releases both managers. Calls made before
 * initialize or after exit mostly fall back to null, 0 or false.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.util.List;

final class PushServiceImpl implements BrisatoRecomdService, DownloadController,
		PushManager, DownloadProgressListener {
	/**
	 * Read when the service becomes ready, to decide whether to show the recommendation image;
	 * initialize(boolean) sets it.
	 */
	boolean autoRecomdImg = true;
	/**
	 * When false, autoUpdateCheck still shows forced (type 5) updates.
	 */
	private boolean autoCheckUpdate = true;
	private Context mContext;
	/**
	 * Null until initialize and again after exit.
	 */
	private PushServiceManager serviceManager;
	private DownloadProgressListener downloadListener;
	UpdateManager updateManager;
	/**
	 * Stays -1 until setIconResource accepts a positive id; initialize passes it to the service
	 * only when positive.
	 */
	private int iconResId = -1;
	/**
	 * The app's listener, called after this class's own ready handling.
	 */
	ServiceReadyListener serviceReadyListener;

	PushServiceImpl(final Context context) {
		// Creating a Handler requires the calling thread to have a Looper, so the constructor must
		// run on such a thread.
		new Handler();
		this.mContext = context;
		// Created here rather than in initialize, so it exists even if the service is never
		// started.
		this.updateManager = new UpdateManager(context, this, this, false);
	}

	/**
	 * Returns null when there is no manager; the package name may be null, as in
	 * getUpdateInfo(null).
	 */
	private PushData findUpdateInfo(final String pkg) {
		PushData data = null;
		if (this.serviceManager != null) {
			data = this.serviceManager.findUpdateData(pkg);
		}
		return data;
	}

	@Override
	public final int getPushIndex(final PushData data, final String packageName) {
		int index = 0;
		if (this.serviceManager != null) {
			index = this.serviceManager.getPushIndex(data, packageName);
		}

		return index;
	}

	@Override
	public final void onDownloadProgress(final int downloadType, final int progress,
			final String pkg, final DownloadInfo info) {
		// Only download type 3 is passed on, first to the update manager and then to the app's
		// listener.
		if (downloadType == 3) {
			if (this.updateManager != null) {
				GlobalLog.e("imple rev download processed: \n" + info);
				this.updateManager.handleDownloadState(info);
			}
		}
		if (downloadType == 3) {
			if (this.downloadListener != null) {
				this.downloadListener.onDownloadProgress(downloadType, progress, pkg,
						info);
			}
		}
	}

	@Override
	public final void setPushState(final long id, final boolean immediately) {
		// The id is narrowed to int, and the push is marked with false for the app's own package,
		// whereas handlePushData marks with true.
		if (this.serviceManager != null && this.mContext != null) {
			this.serviceManager.markPushData((int) id, false, this.mContext
					.getPackageName());
		}
	}

	final void autoUpdateCheck() {
		// Skipped when the context is an InfoActivity, so the dialog is not shown from that
		// screen.
		if (!(this.mContext instanceof InfoActivity) && this.updateManager != null) {
			// getUpdateInfo returns data only when its version compares as newer, so both branches
			// below deal with real updates.
			final PushData updateData = this.getUpdateInfo(null);

			// 普通更新
			if (this.autoCheckUpdate && updateData != null) {
				this.updateManager.showUpdateDialog(updateData, false);
			}
			// 强制更新
			else if (updateData != null && updateData.type == 5) {
				this.updateManager.showUpdateDialog(updateData, false);
			}
		}
	}

	@Override
	public final void addStatItem(final long id, final int type) {
		if (this.serviceManager != null) {
			this.serviceManager.addStatItem(id, type);
		}
	}

	@Override
	public final int getPushCount(final PushData data,
			final String packageName) {
		// getUpdateInfo and isExistUpdate treat a positive result as an available update.
		int ret = 0;
		if (this.serviceManager != null) {
			ret = this.serviceManager.compareUpdateVersion(data, packageName);
		}
		return ret;
	}

	@Override
	public final void exit() {
		// Both managers are nulled, so later calls do nothing; initialize recreates serviceManager
		// but not updateManager.
		if (this.updateManager != null) {
			this.updateManager.exit();
			this.updateManager = null;
		}
		if (this.serviceManager != null) {
			this.serviceManager.release();
			this.serviceManager = null;
		}
	}

	@Override
	public final PushData getAvailablePushData(final String packageName) {
		PushData data = null;
		if (this.serviceManager != null) {
			final List ds = this.serviceManager
					.getPushDataList(packageName);
			// Only the first entry of the list is returned.
			if (ds != null && ds.size() > 0) {
				data = (PushData) ds.get(0);
			}
		}
		return data;
	}

	@Override
	public final PkgUnit getPkgUnit(final String packageName) {
		PkgUnit unit = null;
		if (this.serviceManager != null) {
			unit = this.serviceManager.getPkgUnit(packageName);
		}
		return unit;
	}

	@Override
	public final PushData getPushData(final long id, final String packageName) {
		PushData data = null;
		if (this.serviceManager != null) {
			// The id is narrowed to int before lookup.
			data = this.serviceManager.getPushData((int) id, packageName);
		}
		return data;
	}

	@Override
	public final PushData getUpdateInfo(final String packageName) {
		PushData updateData = this.findUpdateInfo(packageName);

		if (updateData != null) {
			// 检查data version code是否大于当前版本 大于才是升级包
			final int compare = this.getPushCount(updateData,
					packageName);

			// Example: a compare result of 0 (same version) or a negative one gives null.
			if (compare <= 0) {
				updateData = null;
			}
		} else {
			updateData = null;
		}

		return updateData;
	}

	@Override
	public final void handlePushData(final int id, final boolean open) {
		// A null package name is passed on to the manager.
		this.handlePushData(id, open, null);
	}

	@Override
	public final void handlePushData(final int id, final boolean open,
			final String packageName) {
		PushData data = null;
		if (this.serviceManager != null) {
			data = this.serviceManager.getPushData(id, packageName);
			// With open, the data is broadcast and stat type 1 is recorded. Otherwise it is
			// marked and stat type 2 is recorded.
			if (data != null && open) {
				final Intent intent = new Intent(
						"com.brisato.push.notification");
				intent.putExtra("data", data.getBundle());
				intent.putExtra("package", this.mContext.getPackageName());
				// setPackage limits delivery of the broadcast to components of this app's package.
				intent.setPackage(this.mContext.getPackageName());
				this.mContext.sendBroadcast(intent);
				this.addStatItem(data.id, 1);
			} else if (data != null) {
				if (this.serviceManager != null) {
					this.serviceManager.markPushData(id, true, packageName);
				}
				this.addStatItem(data.id, 2);
			}
		}
	}

	@Override
	public final void initialize() {
		// Starts BrisatoControllerService first, then creates a new PushServiceManager; iconResId
		// must be set beforehand to go along with the intent.
		final Intent intent = new Intent(this.mContext,
				BrisatoControllerService.class);
		if (this.iconResId > 0) {
			intent.putExtra("iconResId", this.iconResId);
		}
		this.mContext.startService(intent);
		this.serviceManager = new PushServiceManager(this.mContext);
		this.serviceManager.setDownloadProgressListener(this);
		this.serviceManager
				.setServiceReadyListener(new ServiceReadyListener() {

					@Override
					public void onServiceReady(final Object source,
							final boolean ready) {
						if (ready) {
							// autoUpdateCheck runs before the dialog check, so an update dialog it
							// opens prevents the image from showing.
							PushServiceImpl.this.autoUpdateCheck();
							if (PushServiceImpl.this.autoRecomdImg
									&& PushServiceImpl.this.updateManager != null) {
								final UpdateManager manager = PushServiceImpl.this.updateManager;
								// 更新对话框未显示时才展示推荐图
								if (!(manager.promptDialog != null
										&& manager.promptDialog.isShowing()
										|| manager.progressDialog != null
										&& manager.progressDialog.isShowing())) {
									PushServiceImpl.this.showRecomdImg();
								}
							}
						}
						// The app's listener receives both ready and not-ready events.
						if (PushServiceImpl.this.serviceReadyListener != null) {
							PushServiceImpl.this.serviceReadyListener
									.onServiceReady(source,
											ready);
						}
					}
				});
		this.serviceManager.start();
	}

	@Override
	public final void initialize(final boolean autoRecomdImg) {
		// The flag is set before initialize so that the ready callback sees it.
		this.autoRecomdImg = autoRecomdImg;
		this.initialize();
	}

	@Override
	public final void installUpdate() {
		// Re-resolves the update on each call; nothing is installed when no newer version exists.
		final PushData updateData = this.getUpdateInfo(null);

		if (updateData == null) {
			Log.e("BrisatoPush",
					"WHY PUSH DATA IS NULL? PLEASE CHECK UPDATE AGAIN!");
		} else {
			if (this.updateManager == null) {
				Log.e("BrisatoPush",
						"BRISATO PUSH INTERNAL EXCEPTION: UPDATE MANAGER IS NULL!");
			} else {
				this.updateManager.installApk(updateData);
			}
		}
	}

	@Override
	public final boolean isExistRecomdImg() {
		boolean exist = false;
		if (this.mContext != null) {
			if (this.getAvailablePushData(this.mContext.getPackageName()) != null) {
				exist = true;
			}
		}
		return exist;
	}

	@Override
	public final boolean isExistUpdate() {
		boolean flag = false;
		// Uses the same test as getUpdateInfo: true only when the compare result is positive.
		if (this.serviceManager != null) {
			final PushData data = this.findUpdateInfo(null);
			if (data != null) {
				final int compare = this
						.getPushCount(data, null);
				if (compare > 0) {
					flag = true;
				}
			}
		}
		return flag;
	}

	@Override
	public final boolean isExistUpdateForce() {
		boolean forced = false;
		// Forced means a newer version that also has type 5.
		final PushData data = this.findUpdateInfo(null);
		if (data != null) {
			final int compare = this
					.getPushCount(data, null);
			if (compare > 0) {
				// 强制更新
				if (data.type == 5) {
					forced = true;
				}
			}
		}
		return forced;
	}

	@Override
	public final boolean isServiceEnable() {
		if (this.serviceManager == null) {
			return false;
		}
		return this.serviceManager.isServiceEnable();
	}

	@Override
	public final void removePackage(final String name) {
		if (this.serviceManager != null) {
			this.serviceManager.resetPackage(name);
		}
	}

	@Override
	public final void pause() {
		if (this.serviceManager != null) {
			// Detaching stops onDownloadProgress calls until resume reattaches this object.
			this.serviceManager.setDownloadProgressListener(null);
		}
	}

	@Override
	public final void removeCheckUnit(final String pkgName) {
		if (this.serviceManager != null) {
			this.serviceManager.removeCheckUnit(pkgName);
		}
	}

	@Override
	public final void resume() {
		if (this.serviceManager != null) {
			this.serviceManager.setDownloadProgressListener(this);
		}
		// Deletes the APK file of installingData if it still exists.
		if (this.updateManager != null && this.updateManager.installingData != null
				&& new File(this.updateManager.installingData.apkPath).exists()) {
			new File(this.updateManager.installingData.apkPath).delete();
		}
	}

	@Override
	public final void setAutoCheckUpdate(final boolean flag) {
		this.autoCheckUpdate = flag;
	}

	@Override
	public final void setAutoRecomdImg(final boolean flag) {
		this.autoRecomdImg = flag;
	}

	@Override
	public final void setChannelCode(final String channel) {
		if (this.serviceManager != null) {
			// Dropped silently when called before initialize.
			this.serviceManager.putConfig("channel", channel);
		}
	}

	@Override
	public final void setDownalodProcessListener(
			final DownloadProgressListener listener) {
		this.downloadListener = listener;
	}

	@Override
	public final void setIconResource(final int resId) {
		if (resId > 0) {
			try {
				// getDrawable throws for an unknown id, which is caught below, so iconResId is
				// kept only for ids that resolve.
				final Drawable drawable = this.mContext.getResources()
						.getDrawable(resId);
				if (drawable == null) {
					return;
				}
				this.iconResId = resId;
				if (this.mContext != null && this.serviceManager != null) {
					// Sent to the service only once the manager exists; before that, initialize
					// passes the id through the service intent.
					this.serviceManager.putConfig("icon", String.valueOf(resId));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Brisato Push", "res id < 0 ?");
		}
	}

	@Override
	public final void setServiceReadyListener(
			final ServiceReadyListener listener) {
		this.serviceReadyListener = listener;
	}

	@Override
	public final void setVersionId(final int id) {
		if (this.serviceManager != null) {
			this.serviceManager.putConfig("class", String.valueOf(id));
		}
	}

	@Override
	public final void showRecomdImg() {
		if (this.mContext != null) {
			final PushData data = this
					.getAvailablePushData(this.mContext.getPackageName());
			if (data != null) {
				final PkgUnit pkgUnit = this.getPkgUnit(data.pkg);
				if (pkgUnit == null) {
					Log.e("MSG", "pkg unit is null");
					return;
				}
				final long id = data.id;
				final String path = data.getImagePath(pkgUnit);
				if (id < 0 || path == null) {
					return;
				}
				boolean runRight = false;
				// Shows only from the launcher activity, or from any context when no launcher
				// class is found.
				final String launchClassName = BrisatoConfig
						.getLaunchClassName(this.mContext);
				if (launchClassName == null) {
					runRight = true;
				} else if (this.mContext.getClass().getName().equals(launchClassName)) {
					runRight = true;
				}
				if (!runRight) {
					return;
				}
				if (data.displayed) {
					return;
				}

				if (this.mContext != null
						&& this.mContext instanceof Activity) {
					GlobalLog.v("START DISPLAY RECOMD IMG");
					// Marked displayed and saved before the file check, so a missing image file
					// still counts as shown.
					data.displayed = true;
					this.serviceManager.updatePushData(data, null);
					final Intent intent = new Intent(this.mContext,
							InfoActivity.class);
					intent
							.putExtra("view", 3);
					// The file path is built from imgDir and imgName; the getImagePath result
					// above serves only to require a non-null path.
					final File file = new File(pkgUnit.imgDir + data.imgName + ".png");
					if (file.exists()) {
						intent.putExtra("push_path", file.getAbsolutePath());
						intent.putExtra("push_id", (int) data.id);
						intent.putExtra("source",
								1);
						// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.mContext.startActivity(intent);
					}
				}
			}
		}
	}

	@Override
	public final void showRecomdUI() {
		if (this.mContext != null) {
			// Unlike showRecomdImg, no view extra is set.
			final Intent intent = new Intent(this.mContext,
					InfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.mContext.startActivity(intent);
		}
	}

	@Override
	public final void startCheckPushData(final String packageName) {
		if (this.serviceManager != null) {
			this.serviceManager.startCheckPushData(packageName);
		}
	}

	@Override
	public final void startDownload(final PushData data) {
		// Downloads start only when the service reports itself enabled, and are otherwise just
		// logged; stopDownload has the same check but no log.
		if (this.serviceManager != null && this.serviceManager.isServiceEnable()) {
			this.serviceManager.startDownload(data,
					this.mContext.getPackageName());
		} else {
			Log.e("MSG", "Push service manager is invalid");
		}
	}

	@Override
	public final void startService() {
		final Intent intent = BrisatoRecomd.getIntentServiceByName(
				this.mContext, "com.brisato.controller.service",
				this.mContext.getPackageName());
		// Nothing is started when no matching service intent is found.
		if (intent != null && this.mContext != null) {
			this.mContext.startService(intent);
		}
	}

	@Override
	public final void stopDownload(final PushData data) {
		if (this.serviceManager != null && this.serviceManager.isServiceEnable()) {
			this.serviceManager.stopDownload(data,
					this.mContext.getPackageName());
		}
	}

	@Override
	public final void syncCheckComponent(final List components) {
		// Synced only for apps whose package name starts with "com.brisato".
		if (this.serviceManager != null
				&& this.mContext != null
				&& this.mContext.getPackageName().startsWith(
						"com.brisato")) {
			this.serviceManager.syncCheckComponent(components);
		}
	}
}
