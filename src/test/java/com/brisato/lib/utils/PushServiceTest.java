/*
 * Tests the push and stats service with Robolectric against a local server started by
 * PushTestSupport. startService brings up BrisatoControllerService, whose downloader polls that
 * server, keeps messages per package in pushStore, fetches pictures and apks and posts
 * notifications, while statReporter collects operations in an oplist preference and sends them on.
 * Tests drive the service with broadcasts that act as notification clicks and package changes,
 * through the binders returned by onBind, or by calling the downloader and store directly. waitFor
 * polls for work done off the main thread, and PushTestSupport.tearDown runs after each test.
 */
package com.brisato.lib.utils;

import static com.brisato.lib.utils.PushTestSupport.PKG;
import static com.brisato.lib.utils.PushTestSupport.line;
import static com.brisato.lib.utils.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.brisato.lib.controller.GlobalLog;
import com.yc.framework.core.GameTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushServiceTest {
	/**
	 * The Robolectric application, used to send broadcasts and to read the activities,
	 * notifications and preferences the service leaves behind.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	@After
	public void tearDown() {
		// Runs even after a failed test, and leaves no scheduled check on the looper, as the
		// day-window test shows.
		PushTestSupport.tearDown();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void loadConfigReadsTheAssetsConfig() {
		BrisatoConfig config = BrisatoConfig.getInstance();
		// The values come from the config in the test assets: a local server url, channel N0000,
		// intervals of 30 and 3 minutes, and sdkMode 1.
		assertTrue(config.loadConfig(app));
		assertTrue(config.DEBUG);
		assertTrue(GlobalLog.DEBUG);
		assertEquals("http://localhost:18680", config.serverUrl);
		assertEquals("N0000", config.channelCode);
		assertEquals(30L * 60 * 1000, config.intervalMillis);
		assertEquals(3L * 60 * 1000, config.forceCheckMillis);
		assertTrue(config.checkDriver && config.autoGameGuide && config.fullScreenMode);
		assertFalse(config.autoConnGuide);
		assertEquals(1, config.sdkMode);
	}

	@Test
	public void aPolledMessageIsStoredAndNotifiedOnceItsPictureIsThere() throws Exception {
		// The second answer line belongs to another package, so its message 6 is never stored.
		// Message 5 for PKG is notified under id 1024 + 5 = 1029.
		PushTestSupport.startServer(line(100, "{\"id\":5,\"type\":1,\"imgid\":51,\"title\":\"Hi\",\"content\":\"Play\","
				+ "\"url\":\"http://example.com/\"}"), "other.pkg 200 {\"id\":6,\"type\":1}");
		final BrisatoControllerService service = PushTestSupport.startService();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The notification comes only once the message's picture is fetched, so the test
				// polls for it rather than checking once.
				return shadowOf(notifications()).getNotification(1024 + 5) != null;
			}
		});
		assertEquals("Hi", shadowOf(shadowOf(notifications()).getNotification(1029)).getContentTitle().toString());
		PendingIntent click = shadowOf(notifications()).getNotification(1029).contentIntent;
		// The click intent is immutable and aimed at PKG.
		assertTrue(shadowOf(click).isImmutable());
		assertEquals(PKG, shadowOf(click).getSavedIntent().getPackage());
		PushData stored = service.pushStore.getPushById(5);
		// The server's time 100 becomes the unit's local time. Showing the notification marks the
		// message displayed, saves the picture as 51.png under imgDir and records 5:7 in the
		// oplist.
		assertEquals(100L, service.pushStore.getPkgUnit(PKG).getLocalTime());
		assertTrue("the notification used it up", stored.displayed);
		assertTrue(new File(service.pushStore.getPkgUnit(PKG).imgDir + "51.png").exists());
		assertNull(service.pushStore.getPushById(6));
		assertTrue(service.statReporter.prefs.getString("oplist").contains("5:7"));
	}

	/** A service that leaves the checks to the driver, holding these messages. */
	private BrisatoControllerService serviceWith(PushData... messages) throws Exception {
		PushTestSupport.startServer();
		// With the driver installed the service leaves its checks to the driver, and the messages
		// are then added straight to the store for PKG.
		GameTestSupport.installDriver();
		BrisatoControllerService service = PushTestSupport.startService();
		for (PushData data : messages) {
			service.pushStore.addPush(data, PKG);
		}
		return service;
	}

	/** Asks the push server for the newest message time and waits until its answer is handled. */
	private static void requestAndWait(final BrisatoControllerService service) throws Exception {
		// Waits until the downloader holds no task, then idles the main looper so that answers
		// posted back from the worker are handled.
		service.downloader.requestPush("1", 0, PKG, null, 1, "N0000", "");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.downloader.getTask(null) == null;
			}
		});
		ShadowLooper.idleMainLooper();
	}

	private static PushData message(long id, int type, String url, String content) {
		// Every other field is fixed, so the tests' messages differ only in id, type, url and
		// content.
		return new PushData(id, type, -1, -1, "T", content, url, PKG, 2, "", "", "", "", 0, PKG);
	}

	private void click(PushData data) {
		click(data, PKG);
	}

	/** A click on a notification of the game package, as its PendingIntent sends it. */
	private void click(PushData data, String gamePackage) {
		Intent intent = new Intent("com.brisato.push.notification");
		// These are the extras a notification click sends: the message bundle under data, plus the
		// game package and the service package.
		intent.putExtra("data", data.getBundle());
		intent.putExtra("game_package", gamePackage);
		intent.putExtra("package", PKG);
		app.sendBroadcast(intent);
		// Idling the main looper runs the receiver before the test looks at started activities.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aClickOpensTheUrlTheGamePageOrTheApp() throws Exception {
		BrisatoControllerService service = serviceWith(message(1, 1, "http://example.com/a", ""),
				message(2, 1, "", "GameID=1001"), message(3, 1, "", ""));
		// A message with a url opens a view intent for it and is marked displayed. Content naming
		// GameID opens the gamedetail action with that id as a long once something resolves the
		// action, and a message with neither starts PKG.GameActivity.
		click(message(1, 1, "http://example.com/a", ""));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("http://example.com/a"), view.getData());
		assertTrue(service.pushStore.getPushById(1).displayed);
		ResolveInfo detail = new ResolveInfo();
		detail.activityInfo = new ActivityInfo();
		detail.activityInfo.packageName = "com.brisato";
		detail.activityInfo.name = "GameDetail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.brisato.ui.gamedetail"), detail);
		click(message(2, 1, "", "GameID=1001"));
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals("com.brisato.ui.gamedetail", game.getAction());
		assertEquals(1001L, game.getLongExtra("gameid", 0));
		click(message(3, 1, "", ""));
		assertEquals(PKG + ".GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Message 9 was never stored, so its click starts nothing. A game installed without a
		// launcher starts nothing either, and the click on message 1 is recorded as 1:3.
		click(message(9, 1, "http://example.com/gone", ""));
		assertNull("a message that is not stored is not acted on", shadowOf(app).getNextStartedActivity());
		GameTestSupport.installPackage("com.other.game");
		service.pushStore.addPush(message(10, 1, "", ""), "com.other.game");
		click(message(10, 1, "", ""), "com.other.game");
		assertNull("a game without a launcher is not started", shadowOf(app).getNextStartedActivity());
		assertTrue(service.statReporter.prefs.getString("oplist").contains("1:3"));
	}

	@Test
	public void aClickInstallsADownloadedApkOrDownloadsIt() throws Exception {
		PushData ready = message(7, 3, PushTestSupport.apkUrl(), "");
		// The first apk message has the apk's md5 as its checksum and a matching 7.apk already
		// saved, so its click starts the installer at once. The second has no file, so its click
		// downloads 8.apk first.
		ready.md5FileName = PushTestSupport.md5(PushTestSupport.APK);
		PushData missing = message(8, 3, PushTestSupport.apkUrl(), "");
		BrisatoControllerService service = serviceWith(ready, missing);
		PkgUnit unit = service.pushStore.getPkgUnit(PKG);
		new File(unit.apkDir).mkdirs();
		Files.write(new File(unit.apkDir + "7.apk").toPath(), PushTestSupport.APK);
		click(ready);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		click(missing);
		// The download finishes off the main thread, so the poll collects started activities until
		// the installer intent appears.
		final List<Intent> started = new ArrayList<Intent>();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent = shadowOf(app).getNextStartedActivity();
				if (intent != null) {
					started.add(intent);
				}
				return !started.isEmpty();
			}
		});
		assertEquals(new File(unit.apkDir + "8.apk").getAbsolutePath(), started.get(0).getData().getPath());
		assertEquals("an apk", Files.readString(new File(unit.apkDir + "8.apk").toPath()));
		// a message of another package is downloaded for that package and notified from it
		PushData other = new PushData(12, 3, -1, -1, "T", "", PushTestSupport.apkUrl(), "com.other.game", 2, "", "", "",
				ready.md5FileName, 0, "com.other.game");
		// The other package is marked checked and given the message before its download starts.
		// Completion is seen as notification 1024 + 12.
		service.pushStore.markChecked("com.other.game");
		service.pushStore.addPush(other, "com.other.game");
		service.startDownload(other);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications()).getNotification(1024 + 12) != null;
			}
		});
	}

	@Test
	public void aPackageChangeDropsItsUnit() throws Exception {
		BrisatoControllerService service = serviceWith();
		Bundle entry = new Bundle();
		entry.putString("pkg", "com.other.game");
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		list.add(entry);
		CmdMessage sync = new CmdMessage(10);
		// Command 10 carries a list of package bundles, and configuring it through the binder
		// creates a unit for com.other.game.
		sync.data.putParcelableArrayList("list", list);
		CmdStub binder = (CmdStub) service.onBind(new Intent("com.brisato.controller.service"));
		binder.onConfigured(sync.getBundle());
		assertNotNull(service.pushStore.getPkgUnit("com.other.game"));
		// the client's reset of a package (command 11) makes no unit for one the service does not poll
		CmdMessage reset = new CmdMessage(11);
		reset.putString("pkg", "com.new.app");
		binder.onConfigured(reset.getBundle());
		assertNull(service.pushStore.getPkgUnit("com.new.app"));
		// An ACTION_PACKAGE_ADDED broadcast for that package removes its unit again.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.game"));
		app.sendBroadcast(added);
		ShadowLooper.idleMainLooper();
		assertNull(service.pushStore.getPkgUnit("com.other.game"));
	}

	@Test
	public void theBinderAnswersQueriesAndTakesCommands() throws Exception {
		// Message 4 is pending and 5 already displayed. Listing 8 for PKG then gives one entry,
		// queryData(0, 0) gives 4, queryData(6, 5) gives 5, and queryData(1, 0) gives nothing.
		PushData next = message(4, 2, "", "");
		PushData used = message(5, 2, "", "");
		used.displayed = true;
		BrisatoControllerService service = serviceWith(next, used);
		CmdStub binder = (CmdStub) service.onBind(new Intent("com.brisato.controller.service"));
		Bundle params = new Bundle();
		params.putString("pkg", PKG);
		assertEquals(1, binder.queryList(8, params).length);
		assertEquals(PKG, binder.queryList(14, params)[0].getString("pkg"));
		assertEquals(4L, binder.queryData(0, 0).getLong("id"));
		assertEquals(5L, binder.queryData(6, 5).getLong("id"));
		assertNull(binder.queryData(1, 0));
		params.putInt("id", 5);
		// With id 5 in the params, command 16 answers res 1 and command 17 answers res 0.
		assertEquals(1, binder.updateData(16, params).getInt("res"));
		assertEquals(0, binder.updateData(17, params).getInt("res"));
		assertEquals(1, binder.queryBundles(8).length);
		// Command 5 sets a key and value for a package, and the channel key changes the unit's
		// channel code to C42.
		CmdMessage channel = new CmdMessage(5);
		channel.putString("key", "channel");
		channel.putString("value", "C42");
		channel.putString("pkg", PKG);
		binder.onConfigured(channel.getBundle());
		assertEquals("C42", service.pushStore.getPkgUnit(PKG).getChannelCode());
		// Command 13 appends pid:op, here 4:6, to the end of the oplist.
		CmdMessage stat = new CmdMessage(13);
		stat.data.putLong("pid", 4);
		stat.data.putInt("op", 6);
		binder.onConfigured(stat.getBundle());
		assertTrue(service.statReporter.prefs.getString("oplist").endsWith("4:6"));
		// stopping the download of a message that is not stored does nothing
		CmdMessage stop = new CmdMessage(4);
		stop.data.putLong("dataid", 99);
		binder.onConfigured(stop.getBundle());
		final StatReporter reporter = service.statReporter;
		// Sending the oplist with requestStat empties it once the server answers, which is what
		// the poll waits for.
		reporter.downloader.requestStat(1, reporter.prefs.getString("oplist"), service.pushStore.getPkgUnit(null), "u");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reporter.prefs.getString("oplist").isEmpty();
			}
		});
		// Because installDriver left the checks to the driver, the service has stopped itself.
		assertTrue("the service leaves checking to the driver", shadowOf(service).isStoppedBySelf());
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInt(77);
		data.setDataPosition(0);
		// The OpenUDID binder echoes the int written into the call and then returns the openudid
		// value stored in openudid_prefs.
		service.onBind(new Intent("org.OpenUDID.GETUDID")).transact(1, data, reply, 0);
		reply.setDataPosition(0);
		assertEquals(77, reply.readInt());
		assertEquals(app.getSharedPreferences("openudid_prefs", 0).getString("openudid", null), reply.readString());
	}

	@Test
	public void aCheckOutsideTheDayWaitsForTheNextUntilTheServiceIsDestroyed() throws Exception {
		PushTestSupport.startServer();
		PushTestSupport.startService();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		TimeZone zone = TimeZone.getDefault();
		// offset is the zone shift that makes local time read 3 AM. With UTC at 10 h, (27 - 10) %
		// 24 = 17, which is over 12 and folds to -7, giving GMT-7, where it is 3 AM. DEBUG and the
		// zone are restored in finally.
		int offset = (27 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
		BrisatoConfig.getInstance().DEBUG = false;
		try {
			// the clock reads 3 AM, outside 8 AM to 11 PM, so the check is skipped
			looper.idleFor(Duration.ofMinutes(30));
			// A skipped check still schedules the next one, so a task is pending on the looper.
			assertFalse("another check is due", looper.getNextScheduledTaskTime().isZero());
		} finally {
			BrisatoConfig.getInstance().DEBUG = true;
			TimeZone.setDefault(zone);
		}
		PushTestSupport.tearDown();
		// After tearDown no task is left, so the service's schedule ends with it.
		assertTrue(looper.getNextScheduledTaskTime().isZero());
	}

	@Test
	public void networkTaskPostsItsFormAndReportsItsStates() throws Exception {
		PushTestSupport.startServer(line(300, "{\"id\":1,\"type\":1}"));
		final List<Integer> states = new ArrayList<Integer>();
		TaskListener listener = new TaskListener() {
			@Override
			public void onTaskStateChanged(NetworkTask task) {
				states.add(task.state);
			}
		};
		// A task for url type 0 with a pkg param gets 300 back as its web content, and the
		// listener sees state 11 and then 0.
		NetworkTask time = new NetworkTask(0, UrlBuilder.buildUrl(0));
		time.putParam("pkg", PKG);
		time.setListener(listener);
		time.run();
		assertEquals("300", time.getWebContent());
		assertEquals("[11, 0]", states.toString());
		// Type 2 gets no content here, and its state ends at -1.
		NetworkTask missing = new NetworkTask(2, UrlBuilder.buildUrl(2));
		missing.setListener(listener);
		missing.run();
		assertNull(missing.getWebContent());
		assertEquals(-1, missing.state);
		// With the server stopped the connection fails, leaving state -1 and a web_status of at
		// least 900 in the task's bundle.
		PushTestSupport.stopServer();
		NetworkTask refused = new NetworkTask(0, UrlBuilder.buildUrl(0));
		refused.run();
		assertEquals(-1, refused.state);
		assertTrue(refused.getBundle().getInt("web_status") >= 900);
	}

	@Test
	public void expiredMessagesAreNeitherKeptNorShown() throws Exception {
		// Message 21 carries an expiry time of 1000, already past, so only 22 is kept. The poll
		// waits for 22 before checking that 21 is absent.
		PushTestSupport.startServer(line(100, "{\"id\":21,\"type\":1,\"expiretime\":\"1000\"}"),
				line(90, "{\"id\":22,\"type\":1}"));
		final BrisatoControllerService service = PushTestSupport.startService();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.pushStore.getPushById(22) != null;
			}
		});
		assertNull(service.pushStore.getPushById(21));
		// An expired message added by hand gives findCount -1, and checkAllPushData removes it.
		PushData old = message(23, 1, "", "");
		old.expireTime = 1000;
		service.pushStore.addPush(old, PKG);
		assertEquals(-1, service.pushStore.findCount(old, PKG));
		service.checkAllPushData(PKG);
		assertNull(service.pushStore.getPushById(23));
	}

	@Test
	public void anApkFailingItsCheckIsDroppedAndTriedOnceMore() throws Exception {
		PushData bad = message(31, 3, PushTestSupport.apkUrl(), "");
		// The downloaded apk cannot match this checksum, so each download reports -3.
		bad.md5FileName = "0123456789abcdef0123456789abcdef";
		final BrisatoControllerService service = serviceWith(bad);
		final List<Integer> results = new ArrayList<Integer>();
		// The callback records each result and then forwards it to the service, so the service
		// still handles the retry.
		service.downloader.setResultCallback(new DownloadResultCallback() {
			@Override
			public void onDownloadResult(int id, int result, DownloadInfo info) {
				results.add(result);
				service.onDownloadResult(id, result, info);
			}
		});
		service.startDownload(bad);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two occurrences of -3 mean the first try and the retry have both failed.
				return results.lastIndexOf(-3) != results.indexOf(-3);
			}
		});
		// past the retry's delay; the worker runs one task at a time, so once a request queued
		// after that is answered, a third try would have reported
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		requestAndWait(service);
		// With every 102 removed the sequence is 101, -3, 101, -3, so exactly one retry ran. The
		// message is marked retried and its apk is not ready.
		assertEquals("[101, -3, 101, -3]", results.toString().replaceAll("102, ", ""));
		assertTrue(service.pushStore.getPushById(31).retried);
		assertFalse(service.pushStore.getPkgUnit(PKG).isApkReady(bad));
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheStoreAsItIs() throws Exception {
		final BrisatoControllerService service = serviceWith();
		// Stopping the server before the request leaves the store empty, and both the unit's local
		// time and check_server_time stay at -1.
		PushTestSupport.stopServer();
		requestAndWait(service);
		PkgUnit unit = service.pushStore.getPkgUnit(PKG);
		assertTrue(service.pushStore.getPushList(PKG).isEmpty());
		assertEquals(-1L, unit.getLocalTime());
		assertEquals(-1L, unit.prefs.getLong("check_server_time"));
	}
}
