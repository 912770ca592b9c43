package com.brisato.lib.utils;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.brisato.server.PushServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The push server stand-in on the port the test config names (src/test/assets), serving a
 * folder with messages, pictures and an APK.
 */
final class PushTestSupport {
	static final String PKG = "com.ycgame.mrwj.ydmm.brisato";
	static final byte[] APK = "an apk".getBytes();
	static HttpServer server;
	static File dir;

	static void startServer(String... messages) throws IOException {
		dir = Files.createTempDirectory("push").toFile();
		Files.write(new File(dir, "messages.txt").toPath(), Arrays.asList(messages));
		new File(dir, "img").mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(new File(dir, "img/51.png").toPath(), png.toByteArray());
		new File(dir, "files").mkdirs();
		Files.write(new File(dir, "files/game.apk").toPath(), APK);
		server = PushServer.start(18680, dir);
	}

	static void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static ServiceController<BrisatoControllerService> service;

	static BrisatoControllerService startService() {
		service = Robolectric.buildService(BrisatoControllerService.class).create();
		return service.get();
	}

	/** Ends the service and the server a test started. */
	static void tearDown() {
		if (service != null) {
			service.destroy();
			service = null;
		}
		stopServer();
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** A line of messages.txt: a message of this app published at time. */
	static String line(long time, String json) {
		return PKG + " " + time + " " + json;
	}

	static String apkUrl() {
		return "http://localhost:18680/files/game.apk";
	}

	/** Lets the worker threads and the main looper run until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = SystemClock.uptimeMillis() + 15000;
		while (!condition.call()) {
			if (SystemClock.uptimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}
}
