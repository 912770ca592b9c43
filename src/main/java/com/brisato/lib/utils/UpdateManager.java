/*
 * Runs the user-facing update flow. A prompt dialog offers the update, a progress dialog follows
 * the download, and a finished download is handed to the system package installer. pushData and
 * cancelable describe the single tracked download and are shared by all dialogs and callbacks. The
 * constructor registers the receivers that feed push messages and package changes back in, and
 * exit unregisters them and closes any showing dialog.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.BTUtil;
import com.brisato.lib.LocaleStrings;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;

final class UpdateManager {
	private PackageInstallReceiver packageInstallReceiver;
	private StartMsgReceiver startMsgReceiver;

	ProgressDialog progressDialog;

	Dialog promptDialog;

	Dialog exitDialog;

	/**
	 * The download the progress dialog is following. downloadApk replaces it only when it is null,
	 * and handleDownloadState ignores updates carrying any other token.
	 */
	PushData pushData = null;

	/**
	 * When false for type 5 data, declining or cancelling the update finishes the activity and
	 * kills the process instead of only closing the dialog.
	 */
	boolean cancelable = true;

	boolean systemAlert = false;

	Context mContext;
	PushManager pushManager;
	DownloadController downloader;

	PushData installingData = null;

	public UpdateManager(Context context, DownloadController downloader, PushManager pushManager, boolean systemAlert) {
		this.mContext = context;
		this.downloader = downloader;
		this.pushManager = pushManager;

		this.systemAlert = systemAlert;

		// The push receiver is registered only in system-alert mode. The package receiver listens
		// for additions and removals under the package scheme.
		if (this.systemAlert && startMsgReceiver == null) {
			startMsgReceiver = new StartMsgReceiver(this);
			this.mContext.registerReceiver(startMsgReceiver, new IntentFilter("com.brisato.push.notification"));
		}
		if (packageInstallReceiver == null) {
			packageInstallReceiver = new PackageInstallReceiver(this);
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			this.mContext.registerReceiver(packageInstallReceiver, filter);
		}
	}

	public final void installApk(final PushData pdata) {
		if (pdata != null && pushManager != null) {
			if (mContext == null) {
				Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
			} else {
				GlobalLog.v("PREPARE TO INSTALL APK: " + pdata.apkPath);
				PkgUnit pkgUnit = pushManager.getPkgUnit(pdata.pkg);
				if (pkgUnit == null) {
					Log.e("MSG", "pkg unit is null");
				} else {
					// An apkPath shorter than three characters is treated as unset and rebuilt
					// from the download directory plus the id, so id 7 gives downloadDir followed
					// by 7.apk.
					if (pdata.apkPath == null || pdata.apkPath.length() < 3) {
						pdata.apkPath = new File(pkgUnit.downloadDir + pdata.id + ".apk").getAbsolutePath();
					}
					File apkfile = new File(pdata.apkPath);
					// Only a file that exists and passes verifyApk is installed. Otherwise the
					// file is deleted and a non-cancelable download starts again, which can come
					// back here through handleDownloadState.
					if (apkfile.exists() && PkgUnit.verifyApk(pdata, apkfile)) {
						GlobalLog.e("PREPARE INTSLL APK: " + apkfile.getAbsolutePath());
						// The parent directory and the file both go through makeAccessible before
						// the file URI is handed to the installer, which runs as another app.
						DownloadInfo.makeAccessible(apkfile.getParentFile());
						DownloadInfo.makeAccessible(apkfile);
						installingData = pdata;
						Uri uri = Uri.fromFile(apkfile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						if (pushManager != null) {
							pushManager.addStatItem(pdata.id, 9);
						}
					} else {
						GlobalLog.e("APK FILE PATH INVALID: " + pdata.apkPath);
						apkfile.delete();
						downloadApk(pdata, false);
					}
				}
			}
		} else {
			Log.e("UpdateManager", "WHY PUSH DATA IS NULL BEFORE INSTALLATION");
		}
	}

	/**
	 * 下载更新
	 */
	public final void downloadApk(PushData pdata, boolean cancelable) {
		// 是否存在下载进度框
		if (progressDialog != null && progressDialog.isShowing()) {
			// Closing a visible progress dialog also drops its pushData, so the new pdata is
			// adopted further down.
			progressDialog.dismiss();
			pushData = null;
		}
		// 提示框
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		// 进度框
		ProgressDialog progress = new ProgressDialog(mContext);
		// 设置进度条风格，风格为长形
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 设置ProgressDialog 提示信息
		progress.setMessage(LocaleStrings.getString(mContext, 2));
		progress.setCanceledOnTouchOutside(false);
		// 设置ProgressDialog 的进度条是否不明确
		progress.setIndeterminate(false);
		progress.setCancelable(true);
		// Pressing Back does not close the progress dialog; the key is always consumed and a
		// confirmation dialog opens instead. Its yes button stops the download, records stat 8,
		// finishes the hosting activity if there is one, and kills the process for non-cancelable
		// type 5 data.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (promptDialog != null && promptDialog.isShowing()) {
						promptDialog.dismiss();
					}
					if (exitDialog != null && exitDialog.isShowing()) {
						exitDialog.dismiss();
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(LocaleStrings.getString(mContext, 0));
					alert.setTitle(LocaleStrings.getString(mContext, 11));
					alert.setCancelable(false);
					alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							if (pushData != null) {
								downloader.stopDownload(pushData);
								if (pushManager != null) {
									pushManager.addStatItem(pushData.id, 8);
								}
							}
							if (mContext != null && mContext instanceof Activity) {
								((Activity) mContext).finish();
							}
							if (pushData != null) {
								if (pushData.type == 5 && !UpdateManager.this.cancelable) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}
							pushData = null;
							UpdateManager.this.cancelable = true;
						}
					});
					alert.setNegativeButton(android.R.string.cancel, new ExitDialogCancelListener(UpdateManager.this));
					exitDialog = alert.create();
					if (systemAlert) {
						exitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					exitDialog.show();
				}
				return true;
			}
		});
		if (systemAlert) {
			progress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		progressDialog = progress;
		// pdata becomes the tracked download only when nothing else is tracked; otherwise the
		// existing pushData and its cancelable flag are kept and started again.
		if (pushData == null) {
			pushData = pdata;
			this.cancelable = cancelable;
		}
		progressDialog.show();
		if (downloader != null) {
			downloader.startDownload(pushData);
		}
	}

	final void showUpdateDialog(final PushData pdata, final boolean cancelable) {
		// 提示框
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String msg = pdata.content;
		if (msg != null && msg.length() > 5) {
			// Content longer than five characters is reflowed. Newlines are removed and each
			// semicolon or colon becomes a line break, so v1:fix;ui becomes three lines. Spaces
			// are also stripped unless the language type is 3. Shorter content falls back to the
			// description.
			msg = msg.replace("\n", "").replace(";", "\n").replace(":", "\n");
			if (BTUtil.getCurrentLangType(mContext, true) != 3) {
				msg = msg.replace(" ", "");
			}
		} else {
			msg = pdata.description;
		}
		builder.setMessage(msg);
		builder.setTitle(pdata.title);
		builder.setCancelable(false);

		this.pushData = pdata;
		this.cancelable = cancelable;

		builder.setPositiveButton(LocaleStrings.getString(mContext, 8), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (pushData != null && pushManager != null) {
					PkgUnit pkgUnit = pushManager.getPkgUnit(pushData.pkg);
					if (pkgUnit == null) {
						Log.e("MSG", "pkg unit is null");
					} else if (pkgUnit.isDownloaded(pushData)) {
						installApk(pushData);
					} else {
						downloadApk(pushData, UpdateManager.this.cancelable);
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				downloader.stopDownload(pushData);
				if (pushData != null) {
					// Declining a non-cancelable type 5 update finishes the activity and ends the
					// process; any other decline only clears the tracked download.
					if (pushData.type == 5 && !UpdateManager.this.cancelable) {
						if (mContext != null && mContext instanceof Activity) {
							((Activity) mContext).finish();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
				pushData = null;
				UpdateManager.this.cancelable = true;
			}
		});
		promptDialog = builder.create();
		if (systemAlert) {
			promptDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		promptDialog.show();
	}

	public final boolean handleDownloadState(final DownloadInfo dinfo) {
		// An update is consumed only while the progress dialog is showing, its token matches
		// pushData, and downloadType is 3. The method then returns true, and false otherwise.
		if (progressDialog != null && progressDialog.isShowing() && pushData != null) {
			if (TextUtils.equals(pushData.getToken(), dinfo.token) && dinfo.downloadType == 3) {
				// States 101 and 102 both set the message by data type: string 4 for types 4 and
				// 5, string 3 otherwise. Only state 102 also moves the bar to dinfo.progress.
				if (dinfo.state == 101) {
					if (pushData.type == 5 || pushData.type == 4) {
						progressDialog.setMessage(LocaleStrings.getString(mContext, 4));
					} else {
						progressDialog.setMessage(LocaleStrings.getString(mContext, 3));
					}
				} else if (dinfo.state == 102) {
					if (pushData.type == 5 || pushData.type == 4) {
						progressDialog.setMessage(LocaleStrings.getString(mContext, 4));
					} else {
						progressDialog.setMessage(LocaleStrings.getString(mContext, 3));
					}
					progressDialog.setProgress(dinfo.progress);
				} else if (dinfo.state == 103) {
					progressDialog.dismiss();
					pushData.apkPath = dinfo.filePath;
					installApk(pushData);
				} else if (dinfo.state == -2 || dinfo.state == -3) {
					// 点取消下载的时候进度框已经关闭了，不要再提示了。
					progressDialog.dismiss();
					pushData = null;
					Toast.makeText(mContext, LocaleStrings.getString(mContext, 1), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return false;
	}

	public final void exit() {
		// Receivers are unregistered and set to null, so a second exit call skips them. Dialogs
		// are cleared only while showing, so a hidden dialog keeps its reference.
		if (startMsgReceiver != null) {
			mContext.unregisterReceiver(startMsgReceiver);
			startMsgReceiver = null;
		}
		if (packageInstallReceiver != null) {
			mContext.unregisterReceiver(packageInstallReceiver);
			packageInstallReceiver = null;
		}
		// 提示框
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
			promptDialog = null;
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
			exitDialog = null;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
