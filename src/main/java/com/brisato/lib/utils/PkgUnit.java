package com.brisato.lib.utils;

import android.content.Context;

import java.io.File;

/**
 * The push unit of one package: its folders under the app's files (push/PACKAGE/), and its check
 * times and settings, kept in its prefs.
 */
public class PkgUnit {
	public final String packageName;
	public final Prefs prefs;
	public String imgDir;
	public String bigImgDir;
	public String apkDir;
	public String downloadDir;

	public PkgUnit(Context context, String packageName) {
		this.packageName = packageName;
		this.prefs = new Prefs(context.getSharedPreferences("push_unit_" + packageName, Context.MODE_PRIVATE));
		init(context);
	}

	public void init(Context context) {
		String root = context.getFilesDir().getAbsolutePath() + "/push/" + packageName + "/";
		imgDir = root + "img/";
		bigImgDir = root + "bigimg/";
		apkDir = root + "apk/";
		downloadDir = apkDir;
	}

	/** The server time of the newest messages this unit holds. */
	public void setCheckTime(long time) {
		prefs.putLong("check_time", time);
	}

	public long getLocalTime() {
		return prefs.getLong("check_time");
	}

	/** When the unit last asked the server (PushDataStore.markChecked). */
	public long getLastTime() {
		return prefs.getLong("last_check");
	}

	public int getBrisatoCode() {
		return (int) prefs.getLong("brisato_code");
	}

	public String getChannelCode() {
		return prefs.getString("channel");
	}

	public String getExtra() {
		return "class=" + prefs.getLong("class_id") + "&ver=" + prefs.getLong("ver_code");
	}

	/** Whether the message's pictures are downloaded. */
	public boolean isDataReady(PushData data) {
		return (data.imgId <= 0 || new File(imgDir + data.imgId + ".png").exists())
				&& (data.bigImgId <= 0 || new File(bigImgDir + data.bigImgId + ".png").exists());
	}

	public boolean isApkReady(PushData data) {
		return new File(apkDir + data.id + ".apk").exists();
	}

	/** Whether the message's APK is downloaded and passes its check. */
	public boolean isDownloaded(PushData data) {
		File apk = new File(apkDir + data.id + ".apk");
		return apk.exists() && verifyApk(data, apk);
	}

	/** Whether the file's MD5 is the message's md5filename; a message without one passes. */
	public static boolean verifyApk(PushData data, File apk) {
		return data.md5FileName == null || data.md5FileName.length() == 0
				|| data.md5FileName.equalsIgnoreCase(DownloadInfo.md5(apk));
	}
}
