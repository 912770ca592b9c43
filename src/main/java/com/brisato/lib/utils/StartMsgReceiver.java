/*
 * Handles push notification broadcasts for the owning UpdateManager, accepting only those whose
 * sender package equals this app. Type 1 data first tries a URL, then a game detail screen named
 * in the content, then the target app's launcher; each fallback runs only when the earlier step
 * did not. Other types install an already downloaded APK or start a download. Each action records
 * a stat item.
 */
package com.brisato.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.util.List;

class StartMsgReceiver extends BroadcastReceiver {

	private UpdateManager owner;

	StartMsgReceiver(UpdateManager manager) {
		owner = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.brisato.push.notification")) {
			Bundle bundle = intent.getBundleExtra("data");
			String senderPkg = intent.getStringExtra("package");
			String gamePkg = intent.getStringExtra("game_package");
			GlobalLog.i("REQ START MSG: " + senderPkg + " REV PKG: " + owner.mContext.getPackageName());
			if (senderPkg != null) {
				if (!TextUtils.equals(senderPkg, owner.mContext.getPackageName())) {
					Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + senderPkg);
				} else {
					if (bundle != null) {
						PushData mData = new PushData(bundle);
						Log.e("UpdateManager", "start push data: " + mData);
						PkgUnit pkgUnit = owner.pushManager.getPkgUnit(mData.pkg);
						if (pkgUnit == null) {
							Log.e("MSG", "pkg unit is null");
						} else {
							// The push count and the push index must both be non-negative; if
							// either is negative, the message is skipped entirely.
							int cnt = owner.pushManager.getPushCount(mData, gamePkg);
							if (cnt >= 0 && owner.pushManager.getPushIndex(mData, gamePkg) >= 0) {
								if (mData.type == 1) { // 打开网页
									boolean operationOK = false;
									// A URL of five characters or fewer counts as absent, so
									// handling falls through to the content-based jump.
									if (mData.url != null && mData.url.length() > 5) {
										operationOK = true;
										Uri uri = Uri.parse(mData.url);
										Intent it = new Intent(Intent.ACTION_VIEW, uri);
										it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										it.putExtra("package", gamePkg);
										owner.mContext.startActivity(it);
										if (owner.pushManager != null) {
											owner.pushManager.addStatItem(mData.id, 3);
										}
									} else { // 应用跳转处理(自定义处理）
										String val = mData.content;
										// GameID=1001
										if (val != null && val.length() > 3) {
											String lowerval = val.toLowerCase();
											// The prefix is matched case-insensitively. The
											// seven-character prefix is cut off and the rest is
											// parsed as a long, so gameid=42 gives 42. Unparsable
											// or non-positive ids leave operationOK false.
											if (lowerval.startsWith("gameid=") && lowerval.length() > 7) {
												long gameid = -1;
												String gameval = lowerval.substring(7);
												try {
													gameid = Long.parseLong(gameval);
												} catch (Exception e) {
												}
												if (gameid > 0) {
													operationOK = true;
													Intent it = new Intent("com.brisato.ui.gamedetail");
													List<ResolveInfo> resolveInfos = owner.mContext.getPackageManager().queryIntentActivities(it, PackageManager.GET_ACTIVITIES);
													// When no activity handles the detail action,
													// operationOK is reset to false so the launcher
													// fallback below still runs.
													boolean hasIntentActivity = resolveInfos.size() > 0;
													if (hasIntentActivity) {
														it.putExtra("gameid", gameid);
														it.putExtra("isFromAD", true);
														it.putExtra("push", true);
														it.putExtra("package", gamePkg);
														it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														owner.mContext.startActivity(it);
														if (owner.pushManager != null) {
															owner.pushManager.addStatItem(mData.id, 4);
														}
													} else {
														operationOK = false;
													}
												}
											}
										}
									}
									// 跳转到应用主界面(应用主界面）
									if (!operationOK) {
										try {
											// The package name is read back from the installed
											// package info. A gamePkg that is not installed throws
											// NameNotFoundException, and nothing is launched.
											final String pkgNfo = owner.mContext.getPackageManager().getPackageInfo(gamePkg, 0).applicationInfo.packageName;
											Intent launch = owner.mContext.getPackageManager().getLaunchIntentForPackage(pkgNfo);
											if (launch != null) {
												launch.getComponent().getClassName();
												launch.putExtra("package", gamePkg);
												launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												owner.mContext.startActivity(launch);
												if (owner.pushManager != null) {
													owner.pushManager.addStatItem(mData.id, 5);
												}
											}
										} catch (PackageManager.NameNotFoundException e) {
										}
									}
								} else {
									// Other types are installed directly if the package unit
									// reports them downloaded. Otherwise the download starts with
									// cancelling allowed.
									if (pkgUnit.isDownloaded(mData)) {
										GlobalLog.e("prepare install apk");
										owner.installApk(mData);
									} else {
										GlobalLog.e("prepare download apk");
										owner.downloadApk(mData, true);
									}
								}
								// Types 4 and 5 keep their push state; every other type has its
								// state set to false after handling.
								if (mData.type != 5 && mData.type != 4) {
									owner.pushManager.setPushState(mData.id, false);
								}
							}
						}
					}
				}
			}
		}
	}
}
