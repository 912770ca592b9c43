package com.yc.framework.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.data.Creature;
import app.data.Game;
import app.data.KeyState;
import app.data.KeyStates;
import app.data.Rewards;
import app.purchase.GoodsTable;
import app.purchase.PurchaseManager;

import com.brisato.lib.controller.ControllerState;
import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.Vector;

import mm.purchasesdk.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game the way Android does, after setting back the app's own statics, which
 * Robolectric keeps between tests.
 */
public final class GameTestSupport {

	public static void resetStatics() throws Exception {
		YiCaiGameActivity.instance = null;
		Field manager = AppManager.class.getDeclaredField("instance");
		manager.setAccessible(true);
		manager.set(null, null);
		PluginHost.instance = null;
		Field purchase = Purchase.class.getDeclaredField("instance");
		purchase.setAccessible(true);
		purchase.set(null, null);
		SdkBootstrap.instance = null;
		for (int i = 0; i < KeyStates.states.length; i++) {
			KeyStates.states[i] = new KeyState();
		}
		Game.state = 0;
		Rewards.selected[0] = 0;
		Game.diamonds = 0;
		Game.gold = new int[2];
		Game.players = new Creature[] { new Creature() };
		Game.popups = new Vector();
		Game.message = null;
		Game.messageFrames = 0;
		for (boolean[] flags : GoodsTable.purchasedFlags) {
			Arrays.fill(flags, false);
		}
		GoodsTable.purchaseCount = 0;
		PurchaseManager.status = 0;
	}

	/** The controller driver app is installed, as the host's package manager would have it. */
	public static void installDriver() {
		installPackage(ControllerState.DRIVER_PACKAGE);
	}

	/** An enabled app of this package, with no activities, is installed. */
	public static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.enabled = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The controller of the game last started. */
	public static ActivityController<GameActivity> controller;

	/** Starts GameActivity and runs its start-up tasks. */
	public static GameActivity start() throws Exception {
		resetStatics();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Runs the action, which ends the process: the exit is trapped, as the host cannot end. */
	public static void exitTrapped(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			throw new AssertionError("the process did not exit");
		} catch (RuntimeException e) {
			if (!String.valueOf(e).contains("exit 0") && !String.valueOf(e.getCause()).contains("exit 0")) {
				throw e;
			}
		} finally {
			System.setSecurityManager(null);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws n frames of the current screen into a bitmap of its size, which it returns. */
	public static Bitmap frames(int n) {
		View view = PluginHost.instance.getCurrentDisplayable().getView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			view.draw(new Canvas(bitmap));
		}
		return bitmap;
	}
}
