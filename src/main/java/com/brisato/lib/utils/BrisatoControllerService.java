/*
 * Runs a long-lived Android service that polls a server for push messages for each registered
 * package, stores them, downloads their images and APKs, and posts notifications once the files
 * are ready. Handler message 1024 drives the polling: checkPushMessages requests pushes on a
 * background thread and schedules itself again after the configured interval. Server replies
 * arrive in onServerResponse. A timestamp reply triggers a message request when it is newer than
 * the local time, and a message-list reply goes to handleServerMessages, which saves or updates
 * each PushData and passes it to checkPushData. checkPushData queues the missing downloads and
 * calls dispatchPushData, and onDownloadResult calls dispatchPushData again after a successful
 * download. Clients reach pushStore, downloader and statReporter through onCommand and the
 * ControllerCmdStub binder, so onCreate must create these before any command or binding arrives.
 */
package com.brisato.lib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.ControllerState;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrisatoControllerService extends CmdService implements
		DownloadController, PushManager, DownloadResultCallback, PushMarker,
		DownloadHandler {

	/**
	 * Returned by onBind for the controller service action. The service is passed both as the
	 * owner whose store the stub reads and as the command service the base stub talks to.
	 */
	private ControllerCmdStub binder = new ControllerCmdStub(this, this);

	// 远程升级管理类(包括下载管理类)
	private UpdateManager updateManager;

	/**
	 * Tag for this service's Log calls, also used by ControllerCmdStub for its own logging.
	 */
	String TAG = "PushService";

	private BrisatoConfig settings;

	private UrlBuilder urlBuilder;

	/**
	 * Wall-clock time of the last push request round. checkPushMessages and command 12 share it to
	 * throttle requests.
	 */
	private long lastCheckTime = 0;

	/**
	 * Created without a Looper, so it runs on the thread that constructs the service. Message 1024
	 * runs checkPushMessages, and each round queues the next 1024 message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1024:
				checkPushMessages();
				break;
			default:
				break;
			}
		}
	};
	
    private NotificationManager notificationManager;

    DownloadManager downloader;

    /**
     * Time of the last stats upload. The check thread compares it with a two-hour window, or three
     * polling intervals in debug mode.
     */
    long lastStatTime = 0; 
    
	StatReporter statReporter;
	
	PushDataStore pushStore;	
	
	/**
	 * A null or empty value means not loaded yet, so initUuid tries again on each call until
	 * UuidHelper supplies a value.
	 */
	private String uuid = null;
	
	/**
	 * Stays -1 until resolved. showNotification calls resolveNotificationIcon again while this is
	 * still negative.
	 */
	private int iconResId = -1;
	
    /**
     * special package
     * */
    final boolean isBrisatoHost() {
        // Matches only the two host package names. Host builds use the global config codes and
        // always poll, while other apps stop when a driver is present and reject some message
        // types.
        return TextUtils.equals(this.getPackageName(), "com.brisato")
                || TextUtils.equals(this.getPackageName(), "com.brisato.play");
    }
	
	/**
	 * Chooses the small notification icon in order: the host's own msg_icon, then the app icon or
	 * logo, then the first matching named drawable, and finally a built-in system star.
	 */
	private void resolveNotificationIcon() {
        if (isBrisatoHost()) {
            int id = getResources().getIdentifier("msg_icon", "drawable", this.getPackageName());
            if (id > 0) {
                iconResId = id;
                return;
            }
        }        
		
		Drawable dr=this.getResources().getDrawable(this.getApplicationInfo().icon);
		if (dr!=null) {
			iconResId = this.getApplicationInfo().icon;
			return;
		} else {
			dr=getResources().getDrawable(this.getApplicationInfo().logo);
			if (dr!=null) {
				iconResId = this.getApplicationInfo().logo;
				return;
			}
		}
		
		// The first name that resolves to a drawable in this package wins.
		String[] resNames = { "msg_icon", "icon", "logo", "ic_launcher" };
		for(String name : resNames) {
			int id=getResources().getIdentifier(name, "drawable", this.getPackageName());
			if (id>0) {
				iconResId=id;
				break;
			}
		}
		// A value of zero or less means none of the names exist. The system drawable makes sure
		// Notification.Builder always gets a valid icon.
		if (iconResId<=0) {
			iconResId = android.R.drawable.btn_star_big_on;
		}
	}
	
    /**
     * Loads the device uuid once and, when it is longer than three characters, copies it into the
     * stat reporter's prefs and field so later stats carry it.
     */
    private void initUuid() {
        if (uuid != null && !uuid.equals("")) return;
        
        UuidHelper.load(this);
        if (UuidHelper.isInitialized()) {
            uuid = UuidHelper.getUuid();
            if (statReporter != null) {
                StatReporter reporter = statReporter;
                if (reporter.prefs != null && uuid != null && uuid.length() > 3) {
                    reporter.prefs.putString("uuid", uuid);
                    reporter.uuid = uuid;
                }
            }
        } else {
            // An empty string, not null, is stored here. The guard above skips only non-empty
            // values, so the next call tries to load again.
            uuid = "";
        }
    }
	
	/**
	 * Starts the APK download for a push, or installs it right away if its APK is already on disk.
	 * Nothing happens while a task with the same token is still downloading.
	 */
	private void startPushDownload(final PushData p) {
		if (this.downloader == null || this.updateManager == null) { // 下载管理类或升级管理类为null
			Log.e(TAG, "manager is null\ufffd\ufffd");
			return;
		}

		if (p != null) {
			// The owning package unit supplies apkDir. The file is named by the push id, so push
			// 42 maps to apkDir + "42.apk".
			PkgUnit startUnit = pushStore.getPkgUnit(p.pkg);
			if (startUnit == null) {
				Log.e(TAG, "start unit is null");
				return;
			}
			startUnit.init(this.getApplicationContext());			
			if (!downloader.isDownloading(p.getToken())) {
				GlobalLog.e("NO DOWNLOADING TASK, STOP IT PENDING AND ADD TO DOWNLOAD LIST");
				// 如果没有正在下载的任务
				String apkfilepath = startUnit.apkDir + p.id + ".apk";
				File apkfile = new File(apkfilepath);
				if (!apkfile.exists()) { // 检查文件是否存在
					// Any stale queued entry for this push is removed before the new task is
					// added, so only one task per push remains.
					downloader.cancelDownload(p);
					FileDownloadTask t = new FileDownloadTask(3, p.url, startUnit.apkDir, p.id + ".apk", 0, p.md5FileName);
					t.attachment = new PushData(p);
					t.token = p.getToken();
					// The owning package is stored on the task so onDownloadResult can route the
					// finished download back to the right unit.
					t.putParam("belongpkg", p.pkg);
					downloader.addTask(t);
				} else { // 文件已经存在
					updateManager.installApk(p);
				}
			} else {
				GlobalLog.e("EXIST DOWNLOADING TASK, SKIP");
			}
		} else {
			Log.e(TAG, "Push data is null");
		}		
	}
	
	/**
	 * Parses one package's message-list JSON, skips expired or invalid entries, and inserts or
	 * updates each remaining message before checking it for downloads and display.
	 */
	private void handleServerMessages(String res, String pkg) {
		if (res==null || res.length()==0)
			return;

		PkgUnit unit = pushStore.getPkgUnit(pkg);
		if (unit == null) {
			return;
		}

		try {
			JSONObject obj = new JSONObject(res);
			int count = obj.optInt("msgCount");
			// Applies the server time that onServerResponse saved as check_server_time, even when
			// the reply lists no messages, so the next request starts from it.
			long timeSave = unit.prefs.getLong("check_server_time");
			unit.setCheckTime(timeSave);
			GlobalLog.d("SAVE SERVER TIME: " + timeSave);
			if (count == 0)			
				return;
			JSONArray arr = obj.getJSONArray("msgList");
			if (arr==null || arr.length()==0)
				return;
						
			boolean hasPrev = ControllerState.hasPrevVersion(this);
			
			for (int i = 0; i < arr.length(); i++) {
			    boolean shouldCheck = true;
				JSONObject o = arr.getJSONObject(i);
				String content = o.optString("content");
				long id = o.optLong("id", -1);
				long imgId = o.optLong("imgid", -1);
				String title = o.optString("title");
				int type = o.optInt("type", -1);
				String url = o.optString("url");
				String packageName = o.optString("packagename");
				int version = o.optInt("version");
				String full_content = o.optString("fullcontent");
				String md5_img = o.optString("md5imgid");
				String md5_big_img = o.optString("md5bigimgid");
				String md5_filename = o.optString("md5filename");
				int resUpdate = o.optInt("resupdate", 0);
				long bigImgId = o.optLong("bigimgid", -1);
				String expireTimeText = o.optString("expiretime");
				long expireTime = 0;
				// A missing or non-numeric expiretime leaves expireTime at 0, which every expiry
				// check here treats as never expiring.
				try {
					expireTime = Long.parseLong(expireTimeText);
					if (expireTime > 0 && System.currentTimeMillis() > expireTime) { // expired
						shouldCheck = false;
					}
				} catch(Exception e) {
				}
				
				if (!shouldCheck)
					continue;
				
				// Entries without both a non-negative id and type are ignored.
				if (id >= 0 && type >= 0) {
				    // A package name shorter than three characters falls back to the requesting
				    // package.
				    if (packageName==null || packageName.length()<3)
				        packageName=pkg;
				    
					// For non-host apps that have a previous version, messages of types 2 to 5
					// aimed at the host packages are dropped. Type 1 still passes.
					if (hasPrev && !isBrisatoHost() && (TextUtils.equals(packageName, "com.brisato") || TextUtils.equals(packageName, "com.brisato.play"))) {
				        if (type==3
	                        || type==2
	                        || type==5
	                        || type==4)
	                        {
	                            GlobalLog.e("DO NOT ACCEPT INSTALL BRISATO MSG WHEN HAS A PREVIOUS VERSION FOR NON-BRISATO");
	                            continue;
	                        }					    
					}
					
					// Looking up by id within pkg decides between insert and update, so a repeated
					// id refreshes the stored entry instead of adding a second one.
					PushData pushData = pushStore.getPushData(id, pkg);
					if (pushData == null) {
						pushData = new PushData(id, type, imgId, bigImgId, title, content, url, packageName, version,
								full_content, md5_img, md5_big_img, md5_filename, expireTime, pkg);
						pushData.resUpdate = (resUpdate == 1 ? true : false);
						pushStore.addPush(pushData, pkg);
						GlobalLog.e("MSG SAVE PUSH DATA: " + pushData);
					} else { 
						pushData.update(type, imgId, bigImgId, title, content, url, packageName,
								version, full_content, md5_img, md5_big_img, md5_filename, expireTime, pkg);
						pushData.resUpdate = (resUpdate == 1 ? true : false);
						GlobalLog.e("MSG UPDATE PUSH DATA: " + pushData);
						pushStore.updatePush(pushData, pkg);
					}
					GlobalLog.e("MSG HANDLE PUSH DATA: " + pushData);
					checkPushData(pushData, pkg);
				}
			}
			unit.setCheckTime(timeSave);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes an expired push with its files, makes sure the unit's image and APK folders exist,
	 * queues missing downloads, then returns whether dispatchPushData posted a notification.
	 */
	private boolean checkPushData(final PushData pushData, String pkg) {
		if (pushData==null) return false;
		
		GlobalLog.v("CHECK PUSH DATA: " + pushData + " FOR PKG: " + pkg);
		
		if (pushData.expireTime > 0 && System.currentTimeMillis() > pushData.expireTime) { // expired
			GlobalLog.v("DELETE EXPIRE PUSH DATA: " + pushData);
			pushStore.deletePush(pushData.id, true);
			return false;
		}

		boolean res = true;
		if (pkg == null)
			res = false;
		else {
			PkgUnit checkPkgUnit = pushStore.getPkgUnit(pkg);
			if (checkPkgUnit == null)
				res = false;
			else {
				checkPkgUnit.init(this);
				File fi = new File(checkPkgUnit.imgDir);
				// If the folder is absent and mkdirs fails, res becomes false and no downloads are
				// queued.
				if (!fi.exists() && !fi.mkdirs()) {
				    Log.e(TAG, "CANNOT CRAEATE FOLDER: " + checkPkgUnit.imgDir);
				    res = false;
				} else {
					fi = new File(checkPkgUnit.apkDir);
					if (!fi.exists() && !fi.mkdirs()) {
						Log.e(TAG, "CANNOT CRAEATE FOLDER: " + checkPkgUnit.apkDir);
						res=false;
					}
				}
			}
		}

		if (res) {
		    DownloadInfo info = null;
	        PkgUnit unit = null;
			unit = pushStore.getPkgUnit(pkg);
	        if (unit == null) {
	            return false;
	        }
	        unit.init(getApplicationContext());
                        
			if (pushData.imgId > 0) {
	            info = null;
				
	            final String path = unit.imgDir + pushData.imgId + ".png";
	            boolean isDone = false;
	            File fi = new File(path);
                // An image is fetched when the file is missing or when resUpdate is set. For
                // example, resupdate=1 from the server downloads an existing 42.png again.
                if (!fi.exists() || pushData.resUpdate) { // if is new
                    isDone = false;
                    GlobalLog.v("img download: " + fi.exists() + " " + pushData.resUpdate);
                } else {
                    isDone = true;
                }
				
				if (!isDone) {
					// The URL is the type-2 endpoint plus the image id. The file is named by image
					// id and checked against md5ImgId.
					String url = UrlBuilder.buildUrl(2) + "?imgid=" + pushData.imgId;
					info = new DownloadInfo(2, url, unit.imgDir, pushData.imgId + ".png", 0, pushData.md5ImgId);
					info.attachment = pushData;
					// getImgToken(false) here and getImgToken(true) for the big image give the two
					// downloads separate tokens.
					info.token = pushData.getImgToken(false);
					info.putParam("belongpkg", pkg);
					downloader.addDownload(info, false);
				}				
			}
			
            if (pushData.bigImgId > 0) {
                info = null;
                
                final String path = unit.bigImgDir + pushData.bigImgId + ".png";
                boolean isDone = false;
                File fi = new File(path);
                if (!fi.exists() || pushData.resUpdate) { // if is new
                    isDone = false;
                    GlobalLog.v("big img download: " + fi.exists() + " " + pushData.resUpdate);
                } else {
                    isDone = true;
                }
                
                if (!isDone) {
                    String url = UrlBuilder.buildUrl(4) + "?imgid=" + pushData.bigImgId;
                    info = new DownloadInfo(4, url, unit.bigImgDir, pushData.bigImgId + ".png", 0, pushData.md5BigImgId);
                    info.attachment = pushData;
                    info.token = pushData.getImgToken(true);
                    info.putParam("belongpkg", pkg);
                    downloader.addDownload(info, false);
                }               
            }
			// APK-bearing types 3, 4 and 5 prefetch their package, but only when
			// DownloadManager.canDownload allows it.
			if ((pushData.type == 3
				|| pushData.type == 5
				|| pushData.type == 4) && DownloadManager.canDownload(this)) {				
	            if ((pushData.type == 5 || pushData.type == 4) && pushStore != null) {
	                // For types 4 and 5, a negative count deletes the push with its files and ends
	                // the check with false.
	                if (pushStore.findCount(pushData, pkg) < 0) {
                        pushStore.deletePush(pushData.id, true);
                        return false;    	                    
	                } 
	            }
				PkgUnit startUnit = pushStore.getPkgUnit(pkg);
				if (startUnit == null) {
					Log.e(TAG, "start unit is null");
				} else {
					startUnit.init(getApplicationContext());			
					String apkPath = startUnit.apkDir + pushData.id + ".apk";
					// An APK already on disk is not downloaded again. startPushDownload later
					// installs it.
					if (!new File(apkPath).exists()) {
					    FileDownloadTask task = new FileDownloadTask(3,	pushData.url, startUnit.apkDir, pushData.id + ".apk", 0, pushData.md5FileName);
					    task.attachment = new PushData(pushData);
					    task.token = pushData.getToken();
					    task.putParam("belongpkg", pkg);
					    downloader.addTask(task);
					}
				}
			}
		}
		
		// This runs even when folder setup failed. dispatchPushData then decides from the unit's
		// readiness checks alone.
		return dispatchPushData(pushData, pkg);
	}

	/**
	 * Shows a notification only once the unit reports the push's data ready. Type 3 also needs its
	 * APK ready, and unknown types return false.
	 */
	private boolean dispatchPushData(PushData pushData, String pkg) {
		PkgUnit unit = pushStore.getPkgUnit(pkg);
		if (unit==null) return false;
		
		switch (pushData.type) {
		case 1:
		    if (!unit.isDataReady(pushData)) {
		        return false;
		    }
			return showNotification(pushData, pkg);
		case 2:
			if (!unit.isDataReady(pushData)) {
			    GlobalLog.e("check img: " + unit.isDataReady(pushData) + " is download: " + downloader.isRunning("download:" + pushData.id));
			    return false;
			}
			return showNotification(pushData, pkg);
		case 3:
			if (!unit.isDataReady(pushData) || !unit.isApkReady(pushData)) {
                return false;
			}
			return showNotification(pushData, pkg);
        case 4:
            if (!unit.isDataReady(pushData)) {
                return false;
            }
            return showNotification(pushData, pkg);
        case 5:
            if (!unit.isDataReady(pushData)) {
                return false;
            }
            return showNotification(pushData, pkg);
		default:
			break;
		}
		return false;
	}

	/**
	 * Posts the system notification for a push and returns true only when it was posted. Big-image
	 * pushes, and pushes with a negative count or index, never get one.
	 */
	private boolean showNotification(PushData pushData, String pkg) {
	    boolean ret = false;
	    
		GlobalLog.v("Prepare generate notification: " + pushData);
		// A null package means this app's own unit.
		if (pkg == null) pkg = this.getPackageName();
		PkgUnit unit = pushStore.getPkgUnit(pkg);
		
		if (unit == null) {
			return false;
		}
		
		int counts = pushStore.findCount(pushData, pkg);
        if (counts < 0 || pushStore.findIndex(pushData, pkg) < 0) {
            return false; 
        }
		
        /**
         * 大图消息不生成通知
         * */
        if (pushData.bigImgId>0) {
            GlobalLog.v("NOT GEN NOTIFICATION DUE TO BIG IMG FROM PKG: " + pkg);
            return false;
        }

		// Below Honeycomb nothing is posted and ret stays false.
		if (BTUtil.getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB) {
	        if (iconResId < 0) 
	            resolveNotificationIcon();
	        
	        Notification.Builder builder = new Notification.Builder(this)
            .setContentTitle(pushData.title)
            .setSmallIcon(iconResId) 
            .setContentText(pushData.content)
			.setAutoCancel(true);
	        
			// Uses the downloaded image as the large icon. A file that fails to decode is deleted,
			// so the next checkPushData sees it missing and fetches it again.
			if (pushData.imgId > 0) {
				File f = new File(unit.imgDir+pushData.imgId+".png");
				if (f.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
					opts.inSampleSize=0;
					opts.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (bm == null) {
					    f.delete();
					} else {
					    // 展示图片角标
					    builder.setLargeIcon(bm);
					}					
				}				
	        }
						
            // A request code taken from the current millis keeps each PendingIntent separate. With
            // the same code and action, getBroadcast would reuse an earlier intent and its old
            // extras.
            int code = (int)(System.currentTimeMillis()%Integer.MAX_VALUE);
			Intent it=new Intent("com.brisato.push.notification");
			it.putExtra("data", pushData.getBundle());
			it.putExtra("game_package", pkg);
			it.putExtra("package", this.getPackageName());
			// setPackage limits the broadcast to this app. The intent carries the push bundle, the
			// target game package and the host package.
			it.setPackage(this.getPackageName());
			GlobalLog.i("SEND MSG ACTION: " + pkg);
			// FLAG_IMMUTABLE is added from Android M upward. Older versions pass no flags.
			PendingIntent pi = PendingIntent.getBroadcast(this, code, it, BTUtil.getAndroidVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);  
			
			// Types 4 and 5 stay in the store after display. Other types are removed without their
			// files and reported to stats with state 0.
			if (pushData.type != 5 && pushData.type != 4) {
			    pushStore.deletePush(pushData.id, false);			    
			    if (statReporter != null) {
			        statReporter.addStatItem(pushData.id, 0);
			    }
			}
			
			// Without a PendingIntent the push is deleted along with its files and nothing is
			// posted.
			if (pi == null) {
			    pushStore.deletePush(pushData.id, true);
		        ret = false;
            } else {
			    builder.setContentIntent(pi);
			    
			    // The notification id is 1024 plus the push id, so push 7 uses 1031 and reposting
			    // the same push replaces its earlier notification.
			    notificationManager.cancel((int)(1024 + pushData.id));
			    // getNotification is used before Jelly Bean because Builder.build() only exists
			    // from API 16.
			    if (BTUtil.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    notificationManager.notify((int)(1024 + pushData.id),  builder.getNotification());
			    } else {
			        notificationManager.notify((int)(1024 + pushData.id),  builder.build());
			    }
                
                ret = true;
            }
		}
		
		return ret;
	}

	/**
	 * Accepts a caller-supplied icon only if it resolves to a drawable, then saves it in the
	 * store. Lookup errors are logged and the current icon is kept.
	 */
	private void setIconResource(int id) {
    	try {
            if (id > 0) {
            	Drawable dr = getResources().getDrawable(id);
            	if (dr == null) return;
            	this.iconResId = id;
            	if (pushStore != null) {
    				pushStore.setIcon(this.iconResId, null);
            	}
            }    	    
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
	}
	
	/**
	 * Runs one polling round. It clears any queued 1024, stops the service for non-host apps when
	 * a driver is present, skips requests outside isInTimeRange(8, 23) unless in debug, throttles
	 * by interval, and queues the next round.
	 */
	public final void checkPushMessages() {
		if (mHandler==null) return;
		mHandler.removeMessages(1024);	
		
		boolean canCheck = true;
		if (!isBrisatoHost() && ControllerState.hasBrisatoDriver(this)) {
		    canCheck = false;
		    Log.e(TAG, "FIND BRISATO DRIVER, STOP SELF: " + this.getPackageName());
		    // canCheck stays false, so this round also skips the rescheduling below and polling
		    // ends.
		    this.stopSelf();
		}
		
		if (canCheck) {
    		// 比较当前时间
    		if (!BTUtil.isInTimeRange(8, 23) && !BrisatoConfig.getInstance().DEBUG) {
                GlobalLog.w("Current time is not in 8AM to 10PM, don't check push message");
            } else {    		
    			long curTime = System.currentTimeMillis();
    			// 只有一个推送单元时缩短检查间隔
    			final long interval = pushStore.getAllPkgUnits().size() == 1 ? 10000 : BrisatoConfig.getInstance().forceCheckMillis;
    			initUuid();
    			if (curTime - lastCheckTime > interval) {
    			    // Network requests and the 30-second pauses run on a separate thread so the
    			    // handler's thread is not blocked.
    			    new Thread("check-thread") {
                        @Override
                        public final void run() {
                            // For each unit it requests pushes, checks stored data, then sleeps 30
                            // s. With three units, one round takes at least 90 s.
                            for (PkgUnit p : (List<PkgUnit>) pushStore.getAllPkgUnits()) {
                                if (p != null && statReporter != null && downloader != null) {
                                    if (isBrisatoHost()) {
                                        // The host sends the global brisato and channel codes.
                                        // Other apps send each unit's own codes.
                                        downloader.requestPush("" + statReporter.getDeviceId(), p.getLastTime(), p.packageName, null, BrisatoConfig.getInstance().brisatoCode, BrisatoConfig.getInstance().channelCode, p.getExtra());
                                    } else {
                                        downloader.requestPush("" + statReporter.getDeviceId(), p.getLastTime(), p.packageName, null, p.getBrisatoCode(), p.getChannelCode(), p.getExtra());
                                    }
                                    checkAllPushData(p.packageName);
                                    try {
                                        Thread.sleep(30000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }                                                   
                                }
                            }
                            // Stats are uploaded after all units are processed, at most once per
                            // statTime window.
                            long curTime = System.currentTimeMillis();
                            long statTime = 7200000; // two hours
                            if (BrisatoConfig.getInstance().DEBUG) {
                                statTime = 3*BrisatoConfig.getInstance().intervalMillis;
                            }
                            if (statReporter != null && curTime - lastStatTime > statTime) {
                                lastStatTime = System.currentTimeMillis();
                                StatReporter reporter = statReporter;
                                // If gid is unknown it is read from prefs. If it is still
                                // negative, the pending op list is cleared instead of sent.
                                if (reporter.gid < 0) {
                                    reporter.gid = reporter.prefs.getLong("gid");
                                }
                                if (reporter.gid < 0) {
                                    GlobalLog.e("CANNOT GET GID SO ABANDON STAT");
                                    reporter.prefs.putString("oplist", "");
                                } else if (reporter.downloader != null) {
                                    String savedUuid = reporter.prefs.getString("uuid");
                                    if (savedUuid != null) {
                                        reporter.uuid = savedUuid;
                                    }
                                    String opList = reporter.prefs.getString("oplist");
                                    if (opList != null && opList.length() != 0) {
                                        // Passing a null package returns this app's own unit,
                                        // which the stat request needs.
                                        PkgUnit selfUnit = reporter.pushStore.getPkgUnit(null);
                                        if (selfUnit == null) {
                                            GlobalLog.e("SELF UNIT IS NULL");
                                        } else {
                                            reporter.downloader.requestStat(reporter.gid, opList, selfUnit, reporter.uuid);
                                        }
                                    }
                                }
                            }                                                           
                            GlobalLog.v("check all push data");                                             
                        }
    			    }.start();
                    // The timestamp is set when the thread starts, not when it finishes, so the
                    // throttle counts from launch.
                    lastCheckTime = System.currentTimeMillis();                     
    			}
            }			
    		// The next round is queued whether or not a request was made this time.
    		mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().intervalMillis);
		}
	}	
	
    /**
     * check all push data by package one by one
     * */
	final void checkAllPushData(String pkg) {
		// Reloads and cleans the package's stored pushes, then checks them in list order.
		this.pushStore.loadPkg(pkg);
		this.pushStore.cleanup(pkg);
		List<PushData> pushList = this.pushStore.getPushList(pkg);
		GlobalLog.d("=========== start check pkg unit: " + pkg + " ============");
		GlobalLog.d("All PKG UNITS: " + this.pushStore.pkgUnits.size());
		GlobalLog.d("PKG UNIT SIZE: " + pushList.size());
		int handledCount = 0;
		for(PushData pushData : pushList) {
			GlobalLog.d("CHECK DATA: " + pushData);
			boolean isFullFilled = checkPushData(pushData, pkg);
			if (isFullFilled) {
				handledCount++;
				// At most two displayed pushes per call. If the 1st and 3rd of five display, the
				// loop stops after the 3rd and the last two wait for a later round.
				if (handledCount >= 2) { // 每次最多处理两条消息
					break;
				}
			}
		}
		GlobalLog.d("======================================================");
	}
	
    @Override
    public final void onDownloadResult(int type, int result, final DownloadInfo info) {
        if ((type == 3 || type == 2) && info.attachment != null && info.attachment instanceof PushData) {
            PushData data = (PushData) info.attachment;
            if (info != null) {
                // Forwards the task's bundle and owning package to clients as command 2.
                CmdMessage rsp = new CmdMessage(2);
                rsp.setData(info.getBundle());
                rsp.putString("pkg", data.pkg);
                sendCommand(rsp);
            }

            if (type == 3) {
                // For APK downloads the update manager handles the result first, and a true return
                // ends handling here.
                if (updateManager.handleDownloadState(info)) // 优先进行下载管理类的处理
                    return;
            }

            // Result 103 is handled as success: the push is dispatched again for its owning
            // package and stat 7 is recorded.
            if (result==103) {
                if (info.attachment != null) {
                    PushData pushData = (PushData) info.attachment;
                    GlobalLog.v("DOWNLOAD FILE SUCCESS: " + info + "\n" + pushData);
                    dispatchPushData(pushData, info.getParam("belongpkg"));
                    if (statReporter != null) {
                        statReporter.addStatItem(pushData.id, 7);
                    }                
                }
            } else {
                // Result -3 is logged as a failed verification. A stored push that has not yet
                // retried gets one more download 5 seconds later.
                if (result == -3) {
                    GlobalLog.e("DOWNLOAD FILE NO PASS VERIFY: " + info + "\n" + info.attachment);
                    if (info.attachment != null) {
                        PushData pushData = (PushData)info.attachment;
                        final PushData stored = pushStore.getPushById(pushData.id);
                        if (stored != null && !stored.retried && downloader != null) {
                            if (mHandler != null) {
                                mHandler.postDelayed(new Runnable() {
                                    private DownloadInfo task;
                                    private boolean isDownloadTask;
                                    {                                        
                                        isDownloadTask = false;
                                        if (info instanceof DownloadInfo) {
                                            task = new DownloadInfo(info);
                                        } else if (info instanceof FileDownloadTask) {
                                            task = new FileDownloadTask((FileDownloadTask)info);
                                            isDownloadTask = true;
                                        }
                                        PushData retryData = new PushData(stored);
                                        retryData.retried = true;
                                        info.attachment = retryData;
                                    }
                                    
                                    @Override
                                    public final void run() {
                                        if (downloader != null) downloader.addDownload(task, false);
                                    }
                                }, 5*1000);
                            }
                            // The stored push is marked at once, so more failures before the
                            // delayed retry don't queue another retry.
                            stored.retried = true;
                        }                        
                    }
                }
            }                        
        }
    }

	@Override
	public final void onServerResponse(int type, int code, NetworkTask task) {

		if (task==null) return;
		
		if (type==0) {
			if (code==0) {
				long time = 0;
				String jsRes = task.getWebContent();
				try {
					// A non-numeric or non-positive timestamp ends handling with nothing saved.
					time = Long.parseLong(jsRes);
				    if (time <= 0) return;
				} catch(Exception e) {
				    e.printStackTrace();
				    
					return;
				}

				String pkg = (String)task.attachment;
				if (pkg==null) return;
				
				PkgUnit unit = pushStore.getPkgUnit(pkg);
				if (unit==null) {
					return;
				}
				
				// A request marked dayfirstreq=1 records the current time as last_first_day.
				if (task.getParam("dayfirstreq") != null && task.getParam("dayfirstreq").equals("1")) {
					unit.prefs.putLong("last_first_day",  System.currentTimeMillis());
				}
				
                // Only a server time newer than the unit's local time triggers a message request.
                // It is then saved as check_server_time, which handleServerMessages applies.
                if (time > unit.getLocalTime()) {
                    if (downloader != null) {
                        initUuid();
                        GlobalLog.e("MSG PREPARE GET MSG FROM " + pkg + " current time: " + unit.getLocalTime() + " server time: " + time);
                        if (unit != null && statReporter != null) {
                            if (isBrisatoHost()) {
                                downloader.requestPush("" + statReporter.getDeviceId(), unit.getLocalTime(), null, BrisatoConfig.getInstance().brisatoCode, BrisatoConfig.getInstance().channelCode, unit.packageName, unit.getExtra());
                            } else {
                                downloader.requestPush("" + statReporter.getDeviceId(), unit.getLocalTime(), null, unit.getBrisatoCode(), unit.getChannelCode(), unit.packageName, unit.getExtra());                                
                            }
                        }                        
                    }
                    unit.prefs.putLong("check_server_time", time);
                }
			}
		} else if (type==1) {
			if (code==0) {
				String pkg = (String)task.attachment;
				if (pkg==null) return;				
				handleServerMessages(task.getWebContent(), pkg);
			}
		}

	}

	@Override
	public final void setPushState(final long pushDataId, final boolean failed) {
		if (pushStore != null) {
			// Removes the push but keeps its files.
			pushStore.deletePush(pushDataId, false);
		}		
	}

	@Override
	public void addStatItem(long pushDataId, int state) {
		if (statReporter == null) return;
		
        statReporter.addStatItem(pushDataId, state);
	}	
	
	@Override
	protected final void onCommand(CmdMessage msg) {
		super.onCommand(msg);
		
		String pkg = msg.getString("pkg");		
		int cmd = msg.getCmd();
		switch(cmd) {
        case 3:
            // Command 3 starts a download and command 4 cancels one and records stat 8. Both look
            // up the push by its dataid.
            long pushDataId = msg.getLong("dataid");
            PushData info = pushStore.getPushById(pushDataId);
            startPushDownload(info);
            break;
        case 4:
            pushDataId = msg.getLong("dataid");
            PushData sinfo = pushStore.getPushById(pushDataId);
            this.stopDownload(sinfo);
            if (statReporter != null && sinfo != null) {
                statReporter.addStatItem(sinfo.getId(), 8);
            }            
            break;
        case 7:
            // Command 7 deletes a push, and the files too when isIncludeFile is set.
            int msgId = msg.getInt("dataid");
            boolean includeFile = false;
            if (msg.data!=null) {
                includeFile = msg.data.getBoolean("isIncludeFile");
            }
            if (pushStore != null) {
				pushStore.deletePush(msgId, includeFile);
            }
            break;
        case 11:
            if (pushStore != null) {
                pushStore.resetPkg(pkg);
            }
            break;
        case 9:
        	// Command 9 stores a push rebuilt from the message payload under pkg.
        	PushData pushData = new PushData(msg.getPayload());
        	pushStore.updatePush(pushData, pkg);
        	break;
        case 10:
            // Command 10 saves the bundles under "list" as push entries.
            Bundle listData = msg.data;
            if (listData != null) {
                List<Bundle> bundles = listData.getParcelableArrayList("list");
                List<PushEntry> entries = new ArrayList<PushEntry>();
                for (Bundle bundle : bundles) {
                    entries.add(new PushEntry(bundle));
                }
                if (pushStore != null) {
                    pushStore.savePushEntries(entries);
                }
            }
            break;
        case 12:
            // Command 12 marks the package checked. If more than 10 s have passed since the last
            // request, it requests pushes for that one package on the calling thread, then queues
            // the next 1024.
            PkgUnit p = pushStore.getPkgUnit(pkg);
            if (pkg == null || p == null) {
                return;
            }
            pushStore.markChecked(pkg);
            if (mHandler != null) {
                mHandler.removeMessages(1024);   
                // 比较当前时间
                if (!BTUtil.isInTimeRange(8, 23) && !BrisatoConfig.getInstance().DEBUG) {
                    GlobalLog.w("Current time is not in 8AM to 10PM, don't check push message");
                } else {                
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastCheckTime > 1000 * 10) {
                        initUuid();
                        p = pushStore.getPkgUnit(pkg);
                        if (p == null || statReporter == null || downloader == null) {
                            // Leaving the switch here also skips the rescheduling below, so no
                            // 1024 message is queued on this path.
                            break;
                        }
                        if (isBrisatoHost()) {
                            downloader.requestPush("" + statReporter.getDeviceId(), p.getLastTime(), p.packageName, null, BrisatoConfig.getInstance().brisatoCode, BrisatoConfig.getInstance().channelCode, p.getExtra());
                        } else {
                            downloader.requestPush("" + statReporter.getDeviceId(), p.getLastTime(), p.packageName, null, p.getBrisatoCode(), p.getChannelCode(), p.getExtra());                                
                        }
                        lastCheckTime = System.currentTimeMillis();                     
                        GlobalLog.v("check all push data");
                        checkAllPushData(pkg);                          
                    }
                }               
                mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().intervalMillis);
            }            
            break;
        case 15:
            // Command 15 drops the package from the store.
            if (pkg != null && pushStore != null) {
                pushStore.removePackage(pkg);
            }
            break;
        case 13:
        	// Command 13 records the given stat state for the push id in "pid".
        	long id = msg.getLong("pid");
        	int state = msg.getInt("op");
        	if (statReporter != null) {
            	statReporter.addStatItem(id, state);
        	}
        	break;
		case 5:
			// Command 5 sets a config value: "channel" as text, or "icon" and "class" as integers.
			// A parse failure is logged and nothing changes.
			String key = msg.getString("key");
			String value = msg.getString("value");
			if (key == null || value == null)
				break;
			if (pushStore == null)
				break;
			try {
                if (key.equals("channel")) {
                    pushStore.setChannel(value, pkg);
                } else if (key.equals("icon")) {
                	int iconId = Integer.parseInt(value);
                	this.setIconResource(iconId);
                } else if (key.equals("class")) {
                    int classId = Integer.parseInt(value);
                    pushStore.setClassId(classId, pkg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			break;
        default:
        	break;
		}
	}

	@Override
	public PkgUnit getPkgUnit(String pkg) {
		return pushStore==null?null:pushStore.getPkgUnit(pkg);
	}

	@Override
	public final void removePackage(String pkg){
		if (pushStore != null) {
			pushStore.removePackage(pkg);
		}
	}	
		
	@Override
	public IBinder onBind(Intent intent) {
		if (intent.getAction().equals("org.OpenUDID.GETUDID")) {
			return new Binder() {
				@Override
				public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
					SharedPreferences prefs = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
					// The reply echoes the first int from the request, then the saved id, or null
					// if none is stored.
					reply.writeInt(data.readInt());
					reply.writeString(prefs.getString("openudid", null)); 
					return true;
				}
			};
		} else {
    		if (mHandler != null) {
    			mHandler.removeMessages(1024);			
    			mHandler.sendEmptyMessage(1024);
    		}
    		
    		if (intent.getAction().equals("com.brisato.controller.service"))
    			return binder;	    					
    		else {
    			if (this.statReporter != null) 
    				this.statReporter.setUuid(this.uuid);
    			return null;
    		}		    
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		settings = BrisatoConfig.getInstance();
		settings.loadConfig(this);
		
		initUuid();
        
		urlBuilder = new UrlBuilder();
		downloader=DownloadManager.create(mHandler, this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		downloader.setDownloadHandler(this);
		downloader.setResultCallback(this);
		downloader.setPushMarker(this);
		
		pushStore = new PushDataStore(this);		
		pushStore.open();
		
        updateManager = new UpdateManager(this, this, this, true);
		
		// 设置导总动员配置信息
        pushStore.setBrisatoCode(BrisatoConfig.getInstance().brisatoCode, this.getPackageName());
		pushStore.setChannel(BrisatoConfig.getInstance().channelCode, this.getPackageName());
		pushStore.setVerCode(BTUtil.getVerCode(this), this.getPackageName());
		
		// 初始化统计类
        statReporter = new StatReporter(this, mHandler, pushStore);
        statReporter.setUuid(uuid);
		
		// Applies the stored icon first. resolveNotificationIcon at the end may then replace it
		// with its own pick.
		setIconResource(pushStore.getIconId(null));

		// 开始推送
		if (mHandler != null) {
			mHandler.removeMessages(1024);		
			mHandler.sendEmptyMessage(1024);
		}
		
		GlobalLog.v("PUSH SERVICE IS STARTED");
		resolveNotificationIcon();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops polling before tearing down collaborators. downloader and statReporter are set to
		// null so the null checks elsewhere skip them afterwards.
		mHandler.removeMessages(1024);
		if (downloader != null) {
			downloader.shutdown();
			downloader = null;
		}
		if (updateManager != null) {
			updateManager.exit();
		}				
		if (pushStore != null) {
			pushStore.close();
		}
        if (statReporter != null) {
            StatReporter reporter = statReporter;
            if (reporter.downloader != null) {
                reporter.downloader.unregister(reporter);
            }
            statReporter = null;
        }
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Each start command triggers a polling round, throttled as usual.
		checkPushMessages();
	}
	
	@Override
	public void startDownload(PushData data) {
	    startPushDownload(data);
	}

	@Override
	public void stopDownload(PushData data) {
		downloader.cancelDownload(data);
	}	

    @Override
    public final int getPushIndex(PushData msg, String pkg) {
        // Returns 0 when there is no store.
        return pushStore==null ? 0 : pushStore.findIndex(msg, pkg);
    }	
	
	@Override
	public final int getPushCount(final PushData msg, final String pkg) {
		// Returns -1 when there is no store, which callers such as showNotification treat as not
		// showable.
		return pushStore==null ? -1 : this.pushStore.findCount(msg, pkg);
	}	
}
