package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the push service's network tasks, one at a time, on a worker thread and reports their
 * results on the service's handler: downloads to the result callback, the push server's answers
 * to the download handler, sent stats to the registered StatReporters. Task ids: 0 the newest
 * message time, 1 the messages, 3 the stats; a download's id is its type.
 */
public final class DownloadManager implements TaskListener {
	private static DownloadManager instance;
	private final Handler handler;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** The tasks queued or running. */
	private final List<NetworkTask> tasks = new CopyOnWriteArrayList<NetworkTask>();
	private final List<StatReporter> reporters = new CopyOnWriteArrayList<StatReporter>();
	private DownloadHandler downloadHandler;
	private DownloadResultCallback resultCallback;
	private PushMarker pushMarker;

	private DownloadManager(Handler handler) {
		this.handler = handler;
	}

	/** The process's manager, made on first use. */
	public static synchronized DownloadManager create(Handler handler, Context context) {
		if (instance == null) {
			instance = new DownloadManager(handler);
		}
		return instance;
	}

	/** Whether the network is up. */
	public static boolean canDownload(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	void setDownloadHandler(DownloadHandler downloadHandler) {
		this.downloadHandler = downloadHandler;
	}

	void setResultCallback(DownloadResultCallback resultCallback) {
		this.resultCallback = resultCallback;
	}

	void setPushMarker(PushMarker pushMarker) {
		this.pushMarker = pushMarker;
	}

	void register(StatReporter reporter) {
		reporters.add(reporter);
	}

	void unregister(StatReporter reporter) {
		reporters.remove(reporter);
	}

	private void start(NetworkTask task) {
		task.setListener(this);
		tasks.add(task);
		worker.execute(task);
	}

	private void request(int type, String devId, long time, String pkg, String msgType, int brisatoCode,
			String channel, String extra) {
		NetworkTask task = new NetworkTask(type, UrlBuilder.buildUrl(type));
		task.putParam("devid", devId);
		task.putParam("time", String.valueOf(time));
		task.putParam("pkg", pkg);
		task.putParam("msgtype", msgType);
		task.putParam("code", String.valueOf(brisatoCode));
		task.putParam("channel", channel);
		task.putParam("extra", extra);
		task.attachment = pkg;
		start(task);
	}

	/** Asks the push server for the newest message time of the package. */
	void requestPush(String devId, long lastTime, String pkg, String msgType, int brisatoCode, String channel,
			String extra) {
		request(0, devId, lastTime, pkg, msgType, brisatoCode, channel, extra);
	}

	/** Asks the push server for the package's messages newer than localTime. */
	void requestPush(String devId, long localTime, String msgType, int brisatoCode, String channel, String pkg,
			String extra) {
		request(1, devId, localTime, pkg, msgType, brisatoCode, channel, extra);
	}

	void requestStat(long gid, String opList, PkgUnit unit, String uuid) {
		NetworkTask task = new NetworkTask(3, UrlBuilder.buildUrl(3));
		task.putParam("gid", String.valueOf(gid));
		task.putParam("oplist", opList);
		task.putParam("uuid", uuid);
		task.putParam("pkg", unit.packageName);
		task.putParam("channel", unit.getChannelCode());
		task.attachment = opList;
		start(task);
	}

	/** Queues a download; one with the same token already queued is kept unless replace is set. */
	void addDownload(DownloadInfo info, boolean replace) {
		NetworkTask queued = getTask(info.token);
		if (queued != null) {
			if (!replace) {
				return;
			}
			queued.requestStop();
			tasks.remove(queued);
		}
		start(info);
	}

	void addTask(NetworkTask task) {
		start(task);
	}

	NetworkTask getTask(String token) {
		for (NetworkTask task : tasks) {
			if (TextUtils.equals(task.token, token)) {
				return task;
			}
		}
		return null;
	}

	boolean isDownloading(String token) {
		return getTask(token) != null;
	}

	boolean isRunning(String token) {
		NetworkTask task = getTask(token);
		return task != null && task.isRunning();
	}

	void cancelDownload(PushData data) {
		NetworkTask task = data == null ? null : getTask(data.getToken());
		if (task != null) {
			task.requestStop();
			tasks.remove(task);
		}
	}

	void shutdown() {
		for (NetworkTask task : tasks) {
			task.requestStop();
		}
		tasks.clear();
		worker.shutdownNow();
		synchronized (DownloadManager.class) {
			instance = null;
		}
	}

	@Override
	public void onTaskStateChanged(final NetworkTask task) {
		if (task instanceof DownloadInfo) {
			// A copy goes to the handler, since the worker goes on changing the task.
			final DownloadInfo info = new DownloadInfo((DownloadInfo) task);
			if (info.state == 103 || info.state < 0) {
				tasks.remove(task);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (resultCallback != null) {
						resultCallback.onDownloadResult(info.downloadType, info.state, info);
					}
				}
			});
		} else if (task.state == 0 || task.state == -1) {
			tasks.remove(task);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (task.taskId == 3) {
						if (task.state == 0) {
							for (StatReporter reporter : reporters) {
								reporter.onStatSent((String) task.attachment);
							}
						}
					} else if (downloadHandler != null) {
						downloadHandler.onServerResponse(task.taskId, task.state, task);
					}
				}
			});
		}
	}
}
