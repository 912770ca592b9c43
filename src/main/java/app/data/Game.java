package app.data;

import android.graphics.Color;

import app.effect.SlotIconRenderer;
import app.effect.ZoomAnimation;
import app.effects.Effects;
import app.purchase.GoodsTable;
import app.render.RenderConfig;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: its state, kept in static fields, and its screen. In state 0 the screen plays the
 * intro zoom and slides its sprites in, then shows the slot screen, where left and right move the
 * selection.
 */
public final class Game extends Canvas {
	public static int state;
	public static boolean ck;
	public static int diamonds;
	public static int[] gold = new int[2];
	public static int slotIndex;
	public static Creature[] players = { new Creature() };
	public static int playerIndex;
	public static Vector popups = new Vector();
	public static boolean revivePrompt;
	public static String message;
	public static int messageFrames;
	static boolean introDone;

	private static final GameObject[] blueprints = { new Creature(), new Destructible() };

	/** Keys held on the canvas, as KeyState masks. */
	private int held;

	static {
		blueprints[Destructible.itemBlueprint].setFlag(8 | 16);
	}

	public Game() {
		Layout.logo = ImageLoader.load("logo");
		Layout.sprites = new Image[] { ImageLoader.load("sprite0"), ImageLoader.load("sprite1") };
		ZoomAnimation.initPositions();
		ZoomAnimation.resetScale();
		introDone = false;
		Rewards.refresh();
	}

	public static void changeState(int newState) {
		state = newState;
	}

	public static void showMessage(String text) {
		message = text;
		messageFrames = Popup.FRAMES;
	}

	public static GameObject getBlueprint(int id) {
		return blueprints[id];
	}

	/** A copy of the blueprint; its flags are kept only when keepFlags is set. */
	public static GameObject instantiate(GameObject blueprint, boolean keepFlags) {
		GameObject object = blueprint.copy();
		if (!keepFlags) {
			object.flags = 0;
		}
		return object;
	}

	/** A frame: keys are read, a finished purchase is applied, and the screen is drawn. */
	@Override
	protected void paint(Graphics g) {
		KeyStates.updateAll();
		GoodsTable.handleResult();
		RenderConfig.canvas.drawColor(Color.BLACK);
		if (state == 0) {
			if (!introDone) {
				introDone = ZoomAnimation.animate(g)
						&& Arrays.deepEquals(Layout.currentPositions, Layout.targetPositions);
			} else {
				if (KeyStates.isTriggeredPrimary(KeyState.toButtonMask(3))) {
					Rewards.selected[0] = Math.max(0, Rewards.selected[0] - 1);
				}
				if (KeyStates.isTriggeredPrimary(KeyState.toButtonMask(4))) {
					Rewards.selected[0] = Math.min(3, Rewards.selected[0] + 1);
				}
				SlotIconRenderer.drawSlotIcons(g);
			}
		}
		Effects.draw(RenderConfig.canvas);
	}

	@Override
	protected void keyPressed(int keyCode) {
		held |= KeyState.toButtonMask(keyCode);
		feedKeys();
	}

	@Override
	protected void keyReleased(int keyCode) {
		held &= ~KeyState.toButtonMask(keyCode);
		feedKeys();
	}

	private void feedKeys() {
		KeyState keys = KeyStates.getPrimary();
		keys.enqueue(held);
		keys.pending = held;
	}

	@Override
	public void showNotify() {
		repaint();
	}

	/** Keys let go while the game is hidden never arrive, so they are released here. */
	@Override
	public void hideNotify() {
		held = 0;
		feedKeys();
	}
}
