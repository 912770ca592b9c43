/*
 * Runs one HTTP download on the calling thread, writing into a .part file that is renamed to the
 * target only after the optional MD5 check passes. Each state change goes out through
 * notifyListener. The copy constructor lets a listener take a snapshot while the worker keeps
 * changing the task.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches url into dir/fileName and checks the file's MD5 when one is given. The states it
 * reports: 101 started, 102 progress (0-100), 103 done, -2 failed, -3 failed its check.
 * downloadType: 2 a picture, 3 an APK, 4 a big picture.
 */
public class DownloadInfo extends NetworkTask {
	public int downloadType;
	public String dir;
	public String fileName;
	public String md5;
	public int progress;
	public String filePath;

	public DownloadInfo(int downloadType, String url, String dir, String fileName, int progress, String md5) {
		super(downloadType, url);
		this.downloadType = downloadType;
		this.dir = dir;
		this.fileName = fileName;
		this.progress = progress;
		this.md5 = md5;
	}

	public DownloadInfo(DownloadInfo info) {
		super(info);
		this.downloadType = info.downloadType;
		this.dir = info.dir;
		this.fileName = info.fileName;
		this.progress = info.progress;
		this.md5 = info.md5;
		this.filePath = info.filePath;
	}

	/**
	 * The Bundle form carries only the type, progress and path of the fields here, so dir,
	 * fileName and md5 stay null.
	 */
	DownloadInfo(Bundle bundle) {
		super(bundle);
		this.downloadType = bundle.getInt("download_type");
		this.progress = bundle.getInt("progress");
		this.filePath = bundle.getString("file_path");
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = super.getBundle();
		bundle.putInt("download_type", downloadType);
		bundle.putInt("progress", progress);
		bundle.putString("file_path", filePath);
		return bundle;
	}

	/** Lets other apps, the package installer among them, read the file. */
	public static void makeAccessible(File file) {
		// setReadable(true, false) grants read to all users, not only the owner; a directory also
		// needs execute so that it can be entered.
		file.setReadable(true, false);
		if (file.isDirectory()) {
			file.setExecutable(true, false);
		}
	}

	/** The file's MD5 in hex, or null when it cannot be read. */
	static String md5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two lowercase hex digits, so the result has 32 characters; for
				// example, byte 0x0a gives 0a.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public void run() {
		if (stopRequested) {
			return;
		}
		running = true;
		state = 101;
		notifyListener();
		// Writing into a .part file keeps a partial download from appearing under the final name.
		File part = new File(dir, fileName + ".part");
		try {
			new File(dir).mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// getContentLength is -1 when the server sends no length; progress then reads 0 until
			// a successful finish sets it to 100.
			long length = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				while (!stopRequested && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// For example, 2500 of 10000 bytes gives 25; a 102 notice goes out only when
					// the percent changes, not once per buffer.
					int percent = length > 0 ? (int) (done * 100 / length) : 0;
					if (percent != progress) {
						progress = percent;
						state = 102;
						notifyListener();
					}
				}
			}
			File target = new File(dir, fileName);
			// A stopped task deletes its partial file and returns without a final notice.
			if (stopRequested) {
				part.delete();
				return;
			} else if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(md5(part))) {
				part.delete();
				state = -3;
			} else if (part.renameTo(target)) {
				filePath = target.getAbsolutePath();
				progress = 100;
				state = 103;
			} else {
				state = -2;
			}
		} catch (IOException e) {
			part.delete();
			state = -2;
		}
		notifyListener();
	}
}
