/*
 * Tests how the game's update and recommendation client works with the push controller service
 * under Robolectric. Each test starts the local push server and the controller service, puts its
 * messages straight into the service's store, and registers the service's binder for the app's
 * bind intent so the game binds to it while starting. The test then starts the game and presses
 * dialog buttons, checking which activities start, the download progress, and whether the process
 * is killed. The server and service live in static fields of PushTestSupport, which the @After
 * method clears.
 */
package com.brisato.lib.utils;

import static com.brisato.lib.utils.PushTestSupport.PKG;
import static com.brisato.lib.utils.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.brisato.lib.controller.InfoActivity;
import com.yc.framework.core.GameTestSupport;
import com.yc.framework.core.MidpTestRunner;
import com.yc.framework.core.SdkBootstrap;
import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecomdTest {
	/**
	 * The application context; the bind intent is resolved against it, and activities started
	 * outside the game activity, such as the picture link, are read back from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	@After
	public void tearDown() {
		// Stops the service and the server, so the next test can start the server on the same
		// fixed port.
		PushTestSupport.tearDown();
	}

	/** The push service, holding these messages, answers the app's binding, as the host does. */
	private BrisatoControllerService bindable(PushData... messages) throws Exception {
		// The server's messages.txt stays empty; the pushes reach the service through its store
		// instead.
		PushTestSupport.startServer();
		BrisatoControllerService service = PushTestSupport.startService();
		for (PushData data : messages) {
			// Each push is stored under the game's package, so the service holds it before the
			// game asks.
			service.pushStore.addPush(data, PKG);
		}
		Intent intent = BrisatoRecomd.getIntentServiceByName(app, "com.brisato.controller.service", PKG);
		// When the app binds this intent, the shadow application hands over the service's own
		// binder, so the binding connects in process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** An update message; the driver is installed, so the service leaves checking, and downloading, to it. */
	private static PushData update(int type) throws Exception {
		GameTestSupport.installDriver();
		// The MD5 is taken over the same bytes the server serves at apkUrl, so the downloaded file
		// passes the check; id 61 reappears in the file name 61.apk.
		PushData data = new PushData(61, type, -1, -1, "New version", "Faster:More levels", PushTestSupport.apkUrl(),
				PKG, 2, "", "", "", PushTestSupport.md5(PushTestSupport.APK), 0, PKG);
		return data;
	}

	private static PushServiceImpl recomd() throws Exception {
		// The client lives in a private field of the SdkBootstrap singleton, so reflection is
		// needed to reach its update manager and listeners.
		Field field = SdkBootstrap.class.getDeclaredField("recomdService");
		field.setAccessible(true);
		return (PushServiceImpl) field.get(SdkBootstrap.instance);
	}

	@Test
	public void theGameOffersTheUpdateDownloadsItWithProgressAndInstallsIt() throws Exception {
		// Type 4 is an update the player may decline, unlike type 5 in the forced-update test.
		bindable(update(4));
		final GameActivity game = GameTestSupport.start();
		PushServiceImpl recomd = recomd();
		assertTrue(recomd.isServiceEnable());
		// The update dialog is already showing once the game has started, with no extra idling.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The colon in the body "Faster:More levels" becomes a line break in the dialog.
		assertEquals("Faster\nMore levels", shadowOf(dialog).getMessage().toString());
		final List<Integer> progress = new ArrayList<Integer>();
		// The listener is set before the click so every progress report of the download is
		// captured.
		recomd.setDownalodProcessListener(new DownloadProgressListener() {
			@Override
			public void onDownloadProgress(int id, int percent, String name, DownloadInfo info) {
				progress.add(percent);
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the progress dialog that follows the confirm click appear.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The download runs on worker threads; waitFor sleeps and idles the main looper for up to
		// 15 seconds until the install intent is queued.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(game).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is saved under apk/ and named after the push id 61.
		assertTrue(install.getData().getPath().endsWith("/apk/61.apk"));
		// The final progress report is 100 percent.
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertFalse(recomd.updateManager.progressDialog.isShowing());
	}

	@Test
	public void cancellingTheUpdateLetsTheGameGoOn() throws Exception {
		bindable(update(4));
		GameActivity game = GameTestSupport.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(game.isFinishing());
		// Declining clears the pending update data.
		assertNull(recomd().updateManager.pushData);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// once exited, resuming or installing after a new initialize does nothing
		PushServiceImpl recomd = recomd();
		recomd.exit();
		recomd.resume();
		recomd.initialize();
		ShadowLooper.idleMainLooper();
		// After exit and a new initialize, an update is still reported, yet installUpdate starts
		// no activity.
		assertTrue(recomd.isExistUpdate());
		recomd.installUpdate();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void cancellingAForcedUpdateEndsTheGame() throws Exception {
		// Type 5 is forced: declining it finishes the game and kills its own process.
		bindable(update(5));
		GameActivity game = GameTestSupport.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theRecommendationPictureIsShownOnce() throws Exception {
		// its big picture is not on the server, so it is never shown as a notification
		PushData picture = new PushData(41, 1, 51, 52, "Pic", "", "http://example.com/pic", PKG, 1, "", "", "", "", 0, PKG);
		BrisatoControllerService service = bindable(picture);
		PkgUnit unit = service.pushStore.getPkgUnit(PKG);
		new File(unit.imgDir).mkdirs();
		// The picture is copied into the package's image folder as 51.png, the first image id of
		// the push, which is the path the started page must name.
		Files.copy(new File(PushTestSupport.dir, "img/51.png").toPath(), new File(unit.imgDir + "51.png").toPath());
		GameActivity game = GameTestSupport.start();
		// Starting the game opens the picture page at once.
		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(3, shown.getIntExtra("view", -1));
		assertEquals(41, shown.getIntExtra("push_id", -1));
		assertEquals(new File(unit.imgDir + "51.png").getAbsolutePath(), shown.getStringExtra("push_path"));
		// The push is marked displayed, so calling showRecomdImg again starts nothing.
		assertTrue(service.pushStore.getPushById(41).displayed);
		recomd().showRecomdImg();
		assertNull(shadowOf(game).getNextStartedActivity());

		// The page is built from the very intent the game started.
		InfoActivity page = Robolectric.buildActivity(InfoActivity.class, shown).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		// The centre key closes the page and opens the push's link through the application.
		page.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		ShadowLooper.idleMainLooper();
		assertTrue(page.isFinishing());
		assertEquals(Uri.parse("http://example.com/pic"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void aServiceThatCannotBeBoundIsReportedNotReady() throws Exception {
		Intent intent = BrisatoRecomd.getIntentServiceByName(app, "com.brisato.controller.service", PKG);
		// Binding this component now fails.
		shadowOf(app).declareComponentUnbindable(intent.getComponent());
		GameActivity game = GameTestSupport.start();
		BrisatoRecomdService service = BrisatoRecomd.getBrisatoRecomdService(game);
		final List<Boolean> ready = new ArrayList<Boolean>();
		service.setServiceReadyListener(new ServiceReadyListener() {
			@Override
			public void onServiceReady(Object source, boolean isReady) {
				ready.add(isReady);
			}
		});
		service.initialize();
		// initialize calls the listener exactly once, with false.
		assertEquals("[false]", ready.toString());
		assertFalse(service.isServiceEnable());
		// With no bound service there is no update info.
		assertNull(service.getUpdateInfo(null));
	}
}
