/*
 * Renders the game off screen to a PNG file. It starts the game, measures and lays out the
 * window's decor view at exactly 1280 by 720, the size of the configured screen, draws it as many
 * times as the frames property asks, then presses each listed key, down and up, drawing after each
 * event, and writes the final bitmap out.
 */
package com.yc.framework.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game in Robolectric, lets -Dframes frames run, presses the keys -Dkeys names (such
 * as DPAD_RIGHT,DPAD_RIGHT), and writes the window to the PNG -Dpng (see README).
 */
@RunWith(MidpTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRun {

	@Test
	public void run() throws Exception {
		GameActivity activity = GameTestSupport.start();
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		// Exact measure specs make the view fill the bitmap whatever the screen reports.
		window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 1280, 720);
		// Without -Dframes, 40 draws happen before any key is pressed.
		for (int i = Integer.getInteger("frames", 40); i > 0; i--) {
			window.draw(new Canvas(screen));
		}
		// An empty keys property splits into one empty name, which the length check skips.
		for (String key : System.getProperty("keys", "").split(",")) {
			if (key.length() > 0) {
				// Keys are named without the KEYCODE_ prefix, so DPAD_RIGHT becomes
				// KEYCODE_DPAD_RIGHT.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				window.draw(new Canvas(screen));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				window.draw(new Canvas(screen));
			}
		}
		// Without -Dpng, the file is target/game.png under the working directory.
		File png = new File(System.getProperty("png", "target/game.png"));
		try (OutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}
}
