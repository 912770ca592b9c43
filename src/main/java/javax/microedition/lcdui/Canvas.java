package javax.microedition.lcdui;

import android.view.KeyEvent;
import android.view.View;

import app.render.RenderConfig;

import com.yc.framework.core.YiCaiGameActivity;
import com.yc.framework.plugin.midp.graphics.AndroidGraphics;

/**
 * A game screen backed by an Android View. Each draw of the view sets RenderConfig.canvas and
 * calls paint. Keys become MIDP key codes: the D-pad's up, down, left, right and centre give 1 to
 * 5, digits give 48 to 57, star 42 and pound 35. Other keys, back among them, stay with the
 * activity.
 */
public abstract class Canvas extends Displayable {
	private final View view;

	protected Canvas() {
		view = new View(YiCaiGameActivity.instance) {
			private final AndroidGraphics graphics = new AndroidGraphics();

			@Override
			protected void onDraw(android.graphics.Canvas canvas) {
				RenderConfig.canvas = canvas;
				graphics.setCanvas(canvas);
				paint(graphics);
			}

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				int code = toMidpKey(keyCode);
				if (code == 0) {
					return super.onKeyDown(keyCode, event);
				}
				if (event.getRepeatCount() == 0) {
					keyPressed(code);
				}
				return true;
			}

			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				int code = toMidpKey(keyCode);
				if (code == 0) {
					return super.onKeyUp(keyCode, event);
				}
				keyReleased(code);
				return true;
			}
		};
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
	}

	static int toMidpKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return 48 + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 5;
		case KeyEvent.KEYCODE_STAR:
			return 42;
		case KeyEvent.KEYCODE_POUND:
			return 35;
		default:
			return 0;
		}
	}

	@Override
	public View getView() {
		return view;
	}

	public final void repaint() {
		view.postInvalidate();
	}

	protected abstract void paint(Graphics g);

	protected abstract void keyPressed(int keyCode);

	protected abstract void keyReleased(int keyCode);
}
