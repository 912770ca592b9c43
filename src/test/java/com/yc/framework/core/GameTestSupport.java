package com.yc.framework.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.data.Creature;
import app.data.Game;
import app.data.KeyState;
import app.data.KeyStates;
import app.purchase.GoodsTable;
import app.purchase.PurchaseManager;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import mm.purchasesdk.Purchase;

import org.robolectric.Robolectric;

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

	/** Starts GameActivity and runs its start-up tasks. */
	public static GameActivity start() throws Exception {
		resetStatics();
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle();
		return activity;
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
