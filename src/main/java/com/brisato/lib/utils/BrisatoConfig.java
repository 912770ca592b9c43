/*
 * Holds one shared set of SDK settings and fills it from the app asset file nibirusdk.config.
 * getInstance lazily creates the single instance. loadConfig reads the asset through
 * readConfigFile into a key-to-string map, then turns each known key into a field. It also writes
 * the debug flag into the static GlobalLog.DEBUG, which later checks such as the test-server gate
 * rely on. Fields are public and mutable, keep their declared defaults until loadConfig succeeds,
 * and are read directly by other code. getLaunchClassName is a standalone helper that finds the
 * app's launcher activity class.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

public final class BrisatoConfig 
{
	//调试
	public boolean DEBUG = false;
	//测试服务器
	public boolean testServer = false;

	/**
	 * Set from the host_mode key, and true only when its value is "1".
	 */
	public boolean hostMode = false;
	/**
	 * Set from the support_lr2 key in the same way as hostMode.
	 */
	public boolean supportLr2 = false;

	// 用于工厂测试
	public boolean factoryMode = false;
	//远程游戏
	public boolean remoteGame = false;
	//vr模式
	public boolean vrMode = false;
	//全屏模式
	public boolean fullScreenMode = true;
	//检测驱动
	public boolean checkDriver = true;
	//自动引导连接界面
	public boolean autoConnGuide = false;
	//自动引导游戏界面
	public boolean autoGameGuide = true;
	//SDK模式 专用
	public int sdkMode = 1;
	//检查时间
	public long intervalMillis = 1000 * 60 * 30;
	//强制检查时间
	public long forceCheckMillis = this.intervalMillis / 10L;
	/**
	 * Update-tip period in ms: 43,200,000 = 720 min = 12 h, the same 720 minutes update_time falls
	 * back to when it cannot be parsed.
	 */
	public long updateTipMillis = 43200000L;

	//渠道代码
	public String channelCode = "N0000";
	//版本code
	public int brisatoCode = 1;
	//推送服务器地址
	public String serverUrl = "http://localhost:8680";
	//包名
	private String packageName = "";

	/**
	 * Assigned only when still null, so it is never replaced after the first getInstance call.
	 */
	private static BrisatoConfig instance = null;

	/**
	 * synchronized so that two threads calling this for the first time at once cannot create two
	 * instances.
	 */
	public static synchronized BrisatoConfig getInstance() {
		if (instance == null) {
			instance = new BrisatoConfig();
		}
		return instance;
	}
	//读取配置文件
	private static Map readConfigFile(final Context context,
			final String configName) {
		// Stays empty when the asset cannot be opened, which loadConfig treats as not loaded.
		final Map map = new Hashtable();
		InputStream is = null;
		try {
			is = context.getAssets().open(configName);
			if (is == null) {
				return map;
			}
		} catch (final IOException e) {
			// A missing asset makes open throw IOException, which yields an empty map rather than
			// an error.
			e.printStackTrace();
			return map;
		}
		// InputStreamReader without a charset decodes the file with the platform default encoding.
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Splits on every "=", so only the text between the first and second "=" is kept:
				// "url=a=b" gives key "url" and value "a".
				final String[] pair = line.split("=");
				// Lines without "=" are skipped, and so is "key=", because split drops trailing
				// empty strings and leaves one element.
				if (pair.length < 2) {
					continue;
				}
				String key = pair[0].trim();
				String val = pair[1].trim();
				// A value of only spaces, e.g. "key=  ", trims to empty and is skipped, so the key
				// counts as absent.
				if (val.length() == 0) {
					continue;
				}
				// A repeated key overwrites the earlier one, so the last line wins.
				map.put(key, val);
			}
		} catch (final Exception e) {
			// A read error stops parsing but keeps the pairs read so far.
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the underlying asset stream.
				reader.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
//获取启动类名称
	public static String getLaunchClassName(final Context context) {
		// Stays null when the package has no launcher intent or its info is not found;
		// showRecomdImg treats null as allowing display anywhere.
		String className = null;
		try {
			String packageName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).applicationInfo.packageName;
			final Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// getLaunchIntentForPackage returns null for packages without a launcher activity.
			if (intent != null) {
				final ComponentName name = intent.getComponent();
				className = name.getClassName();
			}
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return className;
	}

	/**
	 * Only "1" after trimming gives true; null, "0", "true", "yes" and any other text all give
	 * false.
	 */
	private static boolean parseBoolFlag(String val) {
		boolean result = false;
		if (val == null) {
			return result;
		}
		val = val.trim();
		if ("1".equals(val)) {
			result = true;
		} else if ("0".equals(val)) {
		}
		return result;
	}

	/**
	 * 加载配置参数
	 */
	public final boolean loadConfig(final Context context) {
		// Returns true only after a non-empty file was parsed; calling it again re-reads the asset
		// and overwrites every parsed field of the singleton.
		boolean loaded = false;
		if (context == null) {
			return loaded;
		}
		// Set before the file check, so the package name is recorded even when loading fails.
		this.packageName = context.getPackageName();
		final Map map = readConfigFile(context, "nibirusdk.config");
		// A missing or empty file returns false and leaves every field except packageName at its
		// default.
		if (map == null || map.size() == 0) {
			return loaded;
		}
		// debug is read first because later keys (checktime's lower bound and test_server) depend
		// on this.DEBUG. Any value other than "1" turns debug off, and because GlobalLog.DEBUG is
		// static, this also changes logging outside this class.
		String vals = (String) map.get("debug");
		if (vals != null && vals.trim().equals("1")) {
			GlobalLog.DEBUG = true;
			this.DEBUG = GlobalLog.DEBUG;
			Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
		} else {
			GlobalLog.DEBUG = false;
			this.DEBUG = GlobalLog.DEBUG;
			Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
		}
		vals = (String) map.get("checktime");
		if (vals != null) {
			// The value is in minutes, and an unparseable value keeps 30.
			long checkMinutes = 30L;
			try {
				checkMinutes = Long.parseLong(vals);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			// Values below 10, negatives included, become 30 unless debug is on. Example:
			// checktime=5 without debug gives 30 min, so intervalMillis is 1,800,000 and
			// forceCheckMillis 180,000; with debug it gives 300,000 and 30,000.
			if (checkMinutes < 10L) {
				if (!this.DEBUG) {
					checkMinutes = 30L;
				}
			}
			this.intervalMillis = checkMinutes * 1000L * 60L;
			// Recomputed here because the field initializer derived it only once, from the default
			// interval.
			this.forceCheckMillis = this.intervalMillis / 10L;
			GlobalLog.v("set interval time: " + checkMinutes + " min");
		}
		vals = (String) map.get("update_time");
		if (vals != null) {
			// update_time has no lower bound, and a parse failure falls back to 720 minutes (12
			// h).
			long updateTipMinutes = 720L;
			try {
				updateTipMinutes = Long.parseLong(vals);
			} catch (final Exception e) {
				updateTipMinutes = 720L;
				e.printStackTrace();
			}
			// Example: update_time=60 gives 60 × 1000 × 60 = 3,600,000 ms.
			this.updateTipMillis = updateTipMinutes * 1000L * 60L;
			GlobalLog.v("set update display time: " + updateTipMinutes + " min");
		}
		vals = (String) map.get("class_version");
		if (vals != null) {
			// An unparseable class_version sets brisatoCode to 1, while an absent key keeps the
			// current value.
			int version = 1;
			try {
				version = Integer.parseInt(vals);
			} catch (final Exception e) {
				version = 1;
				e.printStackTrace();
			}
			this.brisatoCode = version;
			GlobalLog.v("set class version: " + version);
		} else {
			GlobalLog.v("set class version failed");
		}
		vals = (String) map.get("channel_code");
		if (vals != null) {
			// Stored as given; readConfigFile has already trimmed it.
			this.channelCode = vals;
			GlobalLog.v("set channel version: " + vals);
		} else {
			GlobalLog.v("set channel version failed");
		}
		vals = (String) map.get("server_url");
		if (vals != null) {
			// The URL format is not checked, and an absent key keeps the default.
			this.serverUrl = vals;
		}
		// TEST SERVER
		vals = (String) map.get("test_server");
		this.testServer = parseBoolFlag(vals);
		// The test server can only be on together with debug; with debug off the flag is forced to
		// false.
		if (this.testServer && !this.DEBUG) {
			this.testServer = false;
		}
		// HOST MODE
		vals = (String) map.get("host_mode");
		this.hostMode = parseBoolFlag(vals);

		// SUPPORT LR2
		vals = (String) map.get("support_lr2");
		this.supportLr2 = parseBoolFlag(vals);

		vals = (String) map.get("factory");
		this.factoryMode = parseBoolFlag(vals);

		vals = (String) map.get("remote_game");
		this.remoteGame =  parseBoolFlag(vals);
		
		vals = (String) map.get("vr_mode");
		this.vrMode =  parseBoolFlag(vals);
		
		vals = (String) map.get("full_screen_mode");
		// parseBoolFlag yields false for an absent key, so fullScreenMode, checkDriver and
		// autoGameGuide, whose defaults are true, become false unless their keys are "1".
		this.fullScreenMode =  parseBoolFlag(vals);
		
		vals = (String) map.get("auto_check_driver");
		this.checkDriver =  parseBoolFlag(vals);
		
		vals = (String) map.get("auto_check_conn");
		this.autoConnGuide =  parseBoolFlag(vals);
		
		vals = (String) map.get("auto_show_guide");
		this.autoGameGuide =  parseBoolFlag(vals);
		
		// "google" gives 2, "brisato_google" gives 3, and anything else or an absent key gives 1.
		vals = (String) map.get("sdk");
		if(vals != null){
			// The comparison is exact and case-sensitive, so "Google" gives 1.
			if(vals.equals("google")){
				this.sdkMode = 2;
			}else if(vals.equals("brisato_google")){
				this.sdkMode = 3;
			}else{
				this.sdkMode = 1;
			}
		}else{
			this.sdkMode = 1;
		}

		GlobalLog.d(" ========== SDK CONFIG ============ ");
		GlobalLog.d(this.toString());
		GlobalLog.d(" ========== SDK CONFIG ============ ");
		loaded = true;
		return loaded;
	}

	/**
	 * Lists every setting except serverUrl, for the debug log that loadConfig writes.
	 */
	@Override
	public final String toString() {
		final StringBuilder sbr = new StringBuilder();
		sbr.append("BrisatoConfig [DEBUG=");
		sbr.append(this.DEBUG);
		sbr.append(", TEST_SERVER=");
		sbr.append(this.testServer);
		sbr.append(", HOST_MODE=");
		sbr.append(this.hostMode);
		sbr.append(", SUPPORT_LR2=");
		sbr.append(this.supportLr2);
		sbr.append(", FACTORY_TEST=");
		sbr.append(this.factoryMode);
		sbr.append(", REMOTE_GAME=");
		sbr.append(this.remoteGame);
		sbr.append(", VR_MODE=");
		sbr.append(this.vrMode);
		sbr.append(", SUPPORT_FULL_SCREEN_MODE=");
		sbr.append(this.fullScreenMode);
		sbr.append(", CHECK_DRIVER=");
		sbr.append(this.checkDriver);
		sbr.append(", AUTO_CONN_GUIDE=");
		sbr.append(this.autoConnGuide);
		sbr.append(", AUTO_GAME_GUIDE=");
		sbr.append(this.autoGameGuide);
		sbr.append(", SDK_MODE=");
		sbr.append(this.sdkMode);
		sbr.append(", INTERVAL_TIME=");
		sbr.append(this.intervalMillis);
		sbr.append(", FORCE_CHECK_TIME=");
		sbr.append(this.forceCheckMillis);
		sbr.append(", UPDATE_TIP_TIME=");
		sbr.append(this.updateTipMillis);
		sbr.append(", CHANNEL_CODE=");
		sbr.append(this.channelCode);
		sbr.append(", BRISATO_CODE=");
		sbr.append(this.brisatoCode);
		sbr.append(", PACKAGE_NAME=");
		sbr.append(this.packageName);
		sbr.append("]");
		return sbr.toString();
	}
}
