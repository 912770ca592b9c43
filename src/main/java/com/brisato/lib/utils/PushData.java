/*
 * A push message as a Serializable value, so PushDataStore can write whole lists of it to
 * push.dat, with a fixed Bundle mapping used for copying. Both the field constructor and the
 * Bundle constructor route the server fields through update, which also derives imgName. The local
 * fields apkPath, resUpdate, retried and displayed are carried only by the Bundle form.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import java.io.File;
import java.io.Serializable;

/**
 * A push message. type: 1 a link or app page, 2 a picture, 3 an app to install, 4 an update, 5 a
 * forced update. pkg is the package whose unit keeps the message; packageName the app it is
 * about.
 */
public class PushData implements Serializable {
	public long id;
	public int type;
	public long imgId;
	public long bigImgId;
	public String title;
	public String content;
	public String url;
	public String packageName;
	public int version;
	public String description;
	public String md5ImgId;
	public String md5BigImgId;
	public String md5FileName;
	public long expireTime;
	public String pkg;
	/** The picture's file name in its unit's imgDir, without ".png". */
	public String imgName;
	public String apkPath;
	public boolean resUpdate;
	public boolean retried;
	public boolean displayed;

	public PushData(long id, int type, long imgId, long bigImgId, String title, String content, String url,
			String packageName, int version, String description, String md5ImgId, String md5BigImgId,
			String md5FileName, long expireTime, String pkg) {
		this.id = id;
		// The id is set only here and update leaves it alone, so a later update call refreshes the
		// content while the id stays the same.
		update(type, imgId, bigImgId, title, content, url, packageName, version, description, md5ImgId, md5BigImgId,
				md5FileName, expireTime, pkg);
	}

	public PushData(PushData data) {
		// getBundle carries every field, the local ones included, so the copy is a new object with
		// the same values.
		this(data.getBundle());
	}

	public PushData(Bundle b) {
		// Some Bundle keys differ from the field names; description travels as fullcontent.
		// Missing keys give 0, false or null.
		this(b.getLong("id"), b.getInt("type"), b.getLong("imgid"), b.getLong("bigimgid"), b.getString("title"),
				b.getString("content"), b.getString("url"), b.getString("packagename"), b.getInt("version"),
				b.getString("fullcontent"), b.getString("md5imgid"), b.getString("md5bigimgid"),
				b.getString("md5filename"), b.getLong("expiretime"), b.getString("pkg"));
		apkPath = b.getString("apkpath");
		resUpdate = b.getBoolean("resupdate");
		retried = b.getBoolean("retried");
		displayed = b.getBoolean("displayed");
	}

	public final void update(int type, long imgId, long bigImgId, String title, String content, String url,
			String packageName, int version, String description, String md5ImgId, String md5BigImgId,
			String md5FileName, long expireTime, String pkg) {
		this.type = type;
		this.imgId = imgId;
		this.bigImgId = bigImgId;
		this.title = title;
		this.content = content;
		this.url = url;
		this.packageName = packageName;
		this.version = version;
		this.description = description;
		this.md5ImgId = md5ImgId;
		this.md5BigImgId = md5BigImgId;
		this.md5FileName = md5FileName;
		this.expireTime = expireTime;
		this.pkg = pkg;
		// imgName follows imgId on each update; for example, imgId 57 gives 57, so getImagePath
		// looks for 57.png in the unit's imgDir.
		this.imgName = String.valueOf(imgId);
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putLong("id", id);
		b.putInt("type", type);
		b.putLong("imgid", imgId);
		b.putLong("bigimgid", bigImgId);
		b.putString("title", title);
		b.putString("content", content);
		b.putString("url", url);
		b.putString("packagename", packageName);
		b.putInt("version", version);
		b.putString("fullcontent", description);
		b.putString("md5imgid", md5ImgId);
		b.putString("md5bigimgid", md5BigImgId);
		b.putString("md5filename", md5FileName);
		b.putLong("expiretime", expireTime);
		b.putString("pkg", pkg);
		b.putString("apkpath", apkPath);
		b.putBoolean("resupdate", resUpdate);
		b.putBoolean("retried", retried);
		b.putBoolean("displayed", displayed);
		return b;
	}

	public long getId() {
		return id;
	}

	public boolean isExpired() {
		// An expireTime of 0 or less never expires; any other value is compared with the wall
		// clock in milliseconds.
		return expireTime > 0 && System.currentTimeMillis() > expireTime;
	}

	/** The token of the message's APK download; an update's download is "update". */
	public String getToken() {
		// Types 4 and 5 share one token, so DownloadManager.cancelDownload finds any update's
		// download under that one name; for example, type 3 with id 42 gives download:42.
		return type == 4 || type == 5 ? "update" : "download:" + id;
	}

	public String getImgToken(boolean big) {
		// Pictures get tokens of their own, apart from the APK's; for example, id 42 gives img:42
		// or bigimg:42.
		return (big ? "bigimg:" : "img:") + id;
	}

	/** The picture's path in the unit, or null while it is not downloaded. */
	public String getImagePath(PkgUnit unit) {
		File file = new File(unit.imgDir + imgName + ".png");
		return file.exists() ? file.getAbsolutePath() : null;
	}

	@Override
	public String toString() {
		return "PushData [id=" + id + ", type=" + type + ", title=" + title + ", pkg=" + pkg + "]";
	}
}
