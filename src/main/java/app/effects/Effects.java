package app.effects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.data.Game;
import app.data.Popup;

/**
 * The texts on screen: the popups (Game.popups) and the message (Game.showMessage). Each is drawn
 * for Popup.FRAMES frames, then dropped.
 */
public final class Effects {
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		paint.setColor(Color.WHITE);
		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public static void draw(Canvas canvas) {
		int cx = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;
		for (int i = Game.popups.size() - 1; i >= 0; i--) {
			Popup popup = (Popup) Game.popups.elementAt(i);
			canvas.drawText(popup.text, cx + popup.x, cy + popup.y - 36 * i, paint);
			if (--popup.frames <= 0) {
				Game.popups.removeElementAt(i);
			}
		}
		if (Game.messageFrames > 0) {
			Game.messageFrames--;
			canvas.drawText(Game.message, cx, canvas.getHeight() - 40, paint);
		}
	}

	/** Ends the popups and the message on screen. */
	public static void clear() {
		Game.popups.removeAllElements();
		Game.messageFrames = 0;
	}

	/** After a pause, the texts that were on screen are shown for their whole time again. */
	public static void resume() {
		for (int i = 0; i < Game.popups.size(); i++) {
			((Popup) Game.popups.elementAt(i)).frames = Popup.FRAMES;
		}
		if (Game.messageFrames > 0) {
			Game.messageFrames = Popup.FRAMES;
		}
	}
}
