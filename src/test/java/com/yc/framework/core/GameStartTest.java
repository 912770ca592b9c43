/*
 * Tests, under Robolectric on a 1280 by 720 landscape screen, how the game host starts the midlet
 * named in the manifest and runs it. Frames are driven through GameTestSupport, and what they draw
 * is checked by pixel colours at fixed points. Key events, pause and resume, dialogs, links and
 * the activity's services are checked through the AppManager and PluginHost singletons and the
 * KeyStates statics the engine shares. The manifest cases rebuild the merged assets into a
 * temporary APK with a chosen manifest, reset the engine's statics and start a subclass of the
 * activity that reads its assets from that APK.
 */
package com.yc.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Game;
import app.data.GameMidlet;
import app.data.KeyState;
import app.data.KeyStates;
import app.data.Rewards;
import app.data.SaveData;
import app.effect.LightMap;
import app.image.GameImage;
import app.render.RenderConfig;

import com.yc.framework.plugin.midp.graphics.AndroidGraphics;
import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

	/**
	 * True when all three channels are equal, e.g. rgb(128, 128, 128); used for a slot pixel drawn
	 * with no colour.
	 */
	private static boolean gray(int pixel) {
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
	}

	/**
	 * A frame runs after the down and again after the up, so the game sees the key pressed in one
	 * frame and released in the next.
	 */
	private static void press(GameActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		GameTestSupport.frames(1);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		GameTestSupport.frames(1);
	}

	@Test
	public void launchStartsTheManifestMidletWhichShowsTheIntroThenTheSlots() throws Exception {
		GameTestSupport.start();
		assertTrue(AppManager.getInstance().getCurrentApp().midlet instanceof GameMidlet);
		assertEquals("Brisato", AppManager.getInstance().getManifestValue("MIDlet-Name"));
		assertTrue(PluginHost.instance.getCurrentDisplayable() instanceof Game);
		int logo = GameTestSupport.frames(3).getPixel(600, 200);
		// After three frames the logo's gold fills this point.
		assertEquals(Color.rgb(212, 175, 55), logo);
		// the sprites slide in after the zoom and stand at their targets on frame 36
		int sprite = GameTestSupport.frames(33).getPixel(600, 200);
		assertEquals(Color.rgb(40, 90, 200), sprite);
		// The 37th frame shows the save slots.
		Bitmap slots = GameTestSupport.frames(1);
		assertEquals(Color.rgb(200, 40, 40), slots.getPixel(150, 200));
		assertTrue(gray(slots.getPixel(390, 250)));
	}

	@Test
	public void keysOnTheCanvasReachKeyStatesAndMoveTheSelection() throws Exception {
		GameActivity activity = GameTestSupport.start();
		GameTestSupport.frames(40);
		KeyState keys = KeyStates.getPrimary();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameTestSupport.frames(1);
		// DPAD_RIGHT sets button bit 8; it counts as triggered only on the first frame after the
		// press and as held after that.
		assertTrue(keys.isTriggered(8));
		GameTestSupport.frames(1);
		assertTrue(keys.isHeld(8));
		assertFalse(keys.isTriggered(8));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameTestSupport.frames(1);
		assertFalse(keys.isHeld(8));
		// A single press of right moves the first selection from 0 to 1.
		assertEquals(1, Rewards.selected[0]);
		press(activity, KeyEvent.KEYCODE_4);
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		// After the digit key and left, the selection is back at 0.
		assertEquals(0, Rewards.selected[0]);
		// back is not a game key: it stays with the activity
		assertEquals(0, KeyState.toButtonMask(0));
	}

	@Test
	public void scriptedInputPlaysItsRecordsBackThenEnds() throws Exception {
		GameTestSupport.start();
		GameTestSupport.frames(40);
		// command 6 (right), no release, one frame, no repeat
		KeyStates.setCommands(new int[] { 6, 0, 1, 0 });
		GameTestSupport.frames(1);
		// The scripted command holds right on the next frame.
		assertTrue(KeyStates.isHeldAny(8));
		GameTestSupport.frames(2);
		// Two frames later the script has ended, so the primary input is inactive and the key
		// released, while its one press still moved the selection.
		assertFalse(KeyStates.getPrimary().active);
		assertFalse(KeyStates.isHeldAny(8));
		assertEquals(1, Rewards.selected[0]);
	}

	@Test
	public void pauseAndResumeStopAndRestartTheFrames() throws Exception {
		GameActivity activity = GameTestSupport.start();
		// While running, the frame callback is queued on the activity's handler.
		assertTrue(activity.getHandler().hasCallbacks(EngineBridge.frame));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameTestSupport.frames(1);
		activity.onPause();
		assertTrue(AppManager.getInstance().isPaused());
		assertFalse(activity.getHandler().hasCallbacks(EngineBridge.frame));
		// No ACTION_UP was sent, yet after pausing the next frame finds the key released.
		GameTestSupport.frames(1);
		assertFalse("a key let go while paused is released", KeyStates.isHeldAny(8));
		activity.onResume();
		assertFalse(AppManager.getInstance().isPaused());
		assertTrue(activity.getHandler().hasCallbacks(EngineBridge.frame));
		// a recreated activity (a configuration change) takes the destroyed one's place
		GameTestSupport.controller.recreate();
		// The static instance points at the new activity after recreation.
		assertSame(GameTestSupport.controller.get(), YiCaiGameActivity.instance);
	}

	@Test
	public void lowMemoryKillsOnlyOtherLessImportantProcesses() throws Exception {
		GameActivity activity = GameTestSupport.start();
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("bg", 4321, null);
		// 400 is Android's background importance and 300 its service importance; only other
		// processes at background importance are killed, and never this one.
		background.importance = 400;
		ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo("svc", 4322, null);
		service.importance = 300;
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("me", android.os.Process.myPid(), null);
		self.importance = 400;
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Arrays.asList(background, service, self));
		activity.onLowMemory();
		assertTrue(ShadowProcess.wasKilled(4321));
		assertFalse(ShadowProcess.wasKilled(4322));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backOpensTheExitDialogOnceAndCancelResumes() throws Exception {
		GameActivity activity = GameTestSupport.start();
		// Only the down event of back is sent, and it alone opens the dialog and pauses the app.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
		assertTrue(AppManager.getInstance().isPaused());
		// Asking again reuses the dialog already showing instead of opening a second one.
		activity.showExitDialog();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameTestSupport.idle();
		assertFalse(AppManager.getInstance().isPaused());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void confirmingTheExitDialogTearsDownAndExits() throws Exception {
		GameActivity activity = GameTestSupport.start();
		activity.showExitDialog();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm click and the idling that follows run inside exitTrapped; afterwards the
		// activity is finishing, the app stopped and the displayable gone.
		GameTestSupport.exitTrapped(new Runnable() {
			@Override
			public void run() {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				GameTestSupport.idle();
			}
		});
		assertTrue(activity.isFinishing());
		assertTrue(AppManager.getInstance().isStopped());
		assertNull(PluginHost.instance.getCurrentDisplayable());
		// Exiting has saved slot 0 as one record.
		assertEquals(1, RecordStore.openRecordStore(SaveData.key(0), false).getNumRecords());
	}

	@Test
	public void openLinkViewsHttpDialsTelAndRefusesTheRest() throws Exception {
		GameActivity activity = GameTestSupport.start();
		assertTrue(AppManager.getInstance().openLink("http://example.com/"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/", view.getDataString());
		assertTrue(AppManager.getInstance().openLink("https://example.com/"));
		assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
		// Links starting with http: or https: start ACTION_VIEW and tel: starts ACTION_DIAL; any
		// other scheme throws ConnectionNotFoundException carrying the link as its message.
		assertTrue(AppManager.getInstance().openLink("tel:10086"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		try {
			AppManager.getInstance().openLink("sms:10086");
			fail();
		} catch (ConnectionNotFoundException e) {
			assertEquals("sms:10086", e.getMessage());
		}
	}

	@Test
	public void activityContextServesPlugins() throws Exception {
		GameActivity activity = GameTestSupport.start();
		TextView view = new TextView(activity);
		activity.showOverlayView(view);
		// The overlay view is attached only after the main looper runs.
		GameTestSupport.idle();
		assertSame(activity.overlay, view.getParent());
		assertEquals(792998026, activity.overlay.getId());
		assertNotNull(activity.findViewById(792998026));
		activity.showToast("hello", Toast.LENGTH_SHORT);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		EditText edit = new EditText(activity);
		activity.registerEditText(edit);
		// Registering the same field twice keeps one entry.
		activity.registerEditText(edit);
		assertEquals(1, ((YiCaiGameActivity) activity).editTexts.size());
		assertNotNull(activity.getAudioManager());
		assertNotNull(activity.getTelephonyManager());
		assertNotNull(activity.getNotificationManager());
		assertNotNull(activity.getLocationManager());
		assertNotNull(activity.getConnectivityManager());
		// The current displayable's view serves as the activity's root view.
		assertSame(PluginHost.instance.getCurrentDisplayable().getView(), activity.getRootView());
		assertSame(activity, AppManager.getInstance().getActivityContext().getActivity());
		assertNotNull(activity.getHandler());
		assertSame(activity.getResources(), YiCaiGameActivity.getAppResources());
	}

	@Test
	public void gameImagesLoadDrawAndRecycleInBothModes() throws Exception {
		GameTestSupport.start();
		Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		RenderConfig.canvas = new Canvas(screen);
		AndroidGraphics g = new AndroidGraphics();
		g.setCanvas(RenderConfig.canvas);
		try {
			// In bitmap mode "logo" loads 64 pixels wide, in the default mode 400.
			RenderConfig.bitmapMode = true;
			GameImage jpg = GameImage.create("logo");
			assertEquals(64, jpg.getWidth());
			GameImage.draw(g, jpg, 10, 10);
			int teal = screen.getPixel(20, 20);
			// (20, 20) lies inside the image drawn at (10, 10), where it is teal: strong green,
			// little red.
			assertTrue(Color.green(teal) > 120 && Color.red(teal) < 30);
			GameImage.recycle(jpg);
			assertEquals(0, jpg.getWidth());
			// A missing image yields width 0 rather than an exception.
			assertEquals(0, GameImage.create("missing").getWidth());
		} finally {
			// The default mode is restored even if a check fails, since the flag is static.
			RenderConfig.bitmapMode = false;
		}
		GameImage png = GameImage.create("logo");
		assertEquals(400, png.getWidth());
		GameImage.draw(g, png, 0, 50);
		// (5, 60) lies inside the image drawn at (0, 50).
		assertEquals(Color.rgb(212, 175, 55), screen.getPixel(5, 60));
		GameImage.recycle(png);
		// After recycling, the image is gone.
		assertNull(png.getImage());
	}

	@Test
	public void lightMapBrightensTheSquareAroundThePointInsideTheMap() throws Exception {
		LightMap map = new LightMap();
		short[] cells = new short[20 * 5];
		cells[3 * 20 + 12] = 32700;
		// The map's private fields are set by reflection: a null value marks the cell array, the
		// others are parsed as integers.
		for (String[] field : new String[][] { { "cells", null }, { "width", "20" }, { "height", "5" }, { "radius", "3" } }) {
			Field f = LightMap.class.getDeclaredField(field[0]);
			f.setAccessible(true);
			f.set(map, field[1] == null ? cells : (Object) Integer.valueOf(field[1]));
		}
		// At (10, 2) with radius 3 the square covers columns 7 to 12 and rows 0 to 4, each from
		// centre minus 3 up to centre plus 2, clipped to the map, so column 13 and column 6 stay
		// 0.
		map.brighten(10, 2);
		assertEquals(256, cells[0 * 20 + 7]);
		assertEquals(256, cells[4 * 20 + 12]);
		assertEquals(0, cells[0 * 20 + 13]);
		assertEquals(0, cells[1 * 20 + 6]);
		// The cell at (12, 3) held 32700; adding 256 wraps the short, the same way the cast does.
		assertEquals((short) (32700 + 256), cells[3 * 20 + 12]);
	}

	/** The game reading its assets from a package where META-INF/MANIFEST.MF is another. */
	public static class VariantActivity extends GameActivity {
		/**
		 * Set before the activity is built, since Robolectric builds it with no arguments.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	@SuppressWarnings("deprecation")
	private static void startWithManifest(String manifest) throws Exception {
		Properties config = new Properties();
		config.load(GameStartTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		// The merged assets folder is read from the test config that the Android build writes for
		// unit tests.
		Path dir = new File(config.getProperty("android_merged_assets")).toPath();
		File apk = File.createTempFile("variant", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)); Stream<Path> files = Files.walk(dir)) {
			// Each regular file is copied under assets/, except the manifest, which is replaced by
			// the given text or left out when it is null.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String name = dir.relativize(file).toString();
				if (!name.equals("META-INF/MANIFEST.MF")) {
					zip.putNextEntry(new ZipEntry("assets/" + name));
					zip.write(Files.readAllBytes(file));
				}
			}
			if (manifest != null) {
				zip.putNextEntry(new ZipEntry("assets/META-INF/MANIFEST.MF"));
				zip.write(manifest.getBytes("UTF-8"));
			}
		}
		VariantActivity.assets = new AssetManager();
		// The deprecated constructor and addAssetPath are why the method suppresses deprecation
		// warnings.
		VariantActivity.assets.addAssetPath(apk.getPath());
		// Statics are reset so the engine starts fresh for the new activity.
		GameTestSupport.resetStatics();
		Robolectric.buildActivity(VariantActivity.class).setup();
		GameTestSupport.idle();
	}

	@Test
	public void severalMidletsArePickedFromAList() throws Exception {
		// With two MIDlet entries nothing starts until one is picked; item 1 names GameMidlet.
		startWithManifest("MIDlet-1: First, /a.png, app.data.Missing\nMIDlet-2: Game, /icon.png, app.data.GameMidlet\n");
		assertNull(AppManager.getInstance().getCurrentApp());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("First", "Game"), Arrays.asList(shadowOf(picker).getItems()));
		shadowOf(picker).clickOnItem(1);
		assertTrue(AppManager.getInstance().getCurrentApp().midlet instanceof GameMidlet);
	}

	@Test
	public void noMidletStartsNothingAndNoManifestShowsAToast() throws Exception {
		// A manifest with no MIDlet entries starts nothing and leaves the app stopped, yet its
		// values can still be read.
		startWithManifest("MIDlet-Name: Empty\n");
		assertNull(AppManager.getInstance().getCurrentApp());
		assertTrue(AppManager.getInstance().isStopped());
		assertEquals("Empty", AppManager.getInstance().getManifestValue("MIDlet-Name"));
		// With no manifest at all nothing starts and a toast is shown.
		startWithManifest(null);
		assertNull(AppManager.getInstance().getCurrentApp());
		assertEquals("", ShadowToast.getTextOfLatestToast());
	}
}
