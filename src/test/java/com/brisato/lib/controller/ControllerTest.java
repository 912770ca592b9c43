/*
 * Tests the gamepad layer with Robolectric. A driver is simulated with
 * GameTestSupport.installDriver, and a pad is registered as an input device. Key and motion events
 * built for that pad are then either dispatched through the game activity,
 * GeneralControllerActivity, ExUnityGameActivity, VRTipActivity and InfoActivity, or handed
 * straight to ControllerService.handleExternalInput. A recording key listener shows which keys the
 * service consumes, and the intents the activities start are read back to see which InfoActivity
 * page or tip opened. The shadow NativeActivity lets the game's native activity start as a plain
 * Activity, and the last tests check the event bundles and GeneralDevice's naming and cursor
 * support.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.Rewards;

import com.brisato.lib.DeviceInfo;
import com.yc.framework.core.GameTestSupport;
import com.yc.framework.core.MidpTestRunner;
import com.yc.framework.core.YiCaiGameActivity;
import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowNativeActivity.class)
public class ControllerTest {
	/**
	 * This device id is shared by the simulated pad and every event built here, so the service
	 * sees those events as coming from the connected pad.
	 */
	private static final int PAD = 7;

	private static void connectPad() {
		// Registers a device with both gamepad and joystick sources under PAD through the shadow
		// InputManager. Tests call it before an activity or service looks for connected pads.
		InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		shadowOf(input).addInputDevice(new InputDevice.Builder().setId(PAD).setName("Pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
	}

	private static KeyEvent pad(int action, int keyCode) {
		// The event carries PAD as its device id and the gamepad source. The plain
		// KeyEvent(action, code) used elsewhere carries neither, so it does not count as pad
		// input.
		return new KeyEvent(0, 0, action, keyCode, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	private static MotionEvent stick(float x, float y) {
		// Builds a single-pointer ACTION_MOVE from PAD's joystick source with the given X and Y
		// axes. For example, stick(1, 0) is a full push to the right.
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, PAD, 0,
				InputDevice.SOURCE_JOYSTICK, 0);
	}

	/**
	 * Records downs with their player order and ups with only the key code, so the list's toString
	 * can be checked in a single assertion.
	 */
	private static OnKeyListener recorder(final List<String> keys) {
		return new OnKeyListener() {
			@Override
			public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {
				keys.add("down " + keyCode + " player " + playerOrder);
			}

			@Override
			public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {
				keys.add("up " + keyCode);
			}
		};
	}

	private static int page(Intent intent) {
		// Checks that the intent targets InfoActivity and returns its view extra, or -1 when the
		// extra is absent. Pages 0, 1 and 2 are the driver, connect and guide pages whose texts
		// are checked further down.
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra("view", -1);
	}

	@Test
	public void theGameRegistersWithTheDriverAndPassesTheInputItDoesNotUseOn() throws Exception {
		GameTestSupport.installDriver();
		connectPad();
		final GameActivity game = GameTestSupport.start();
		// controllerService is private to YiCaiGameActivity, so reflection reads the instance the
		// game registered.
		Field field = YiCaiGameActivity.class.getDeclaredField("controllerService");
		field.setAccessible(true);
		ControllerService service = (ControllerService) field.get(game);
		assertTrue(service.isServiceEnable());
		// With the driver present, the first activity the game starts is the guide page, 2.
		assertEquals(2, page(shadowOf(game).getNextStartedActivity()));
		GameTestSupport.frames(40);
		// With no key listener set, the service passes the pad's right press on to the game. A
		// down and an up on separate frames move Rewards.selected[0] to 1.
		game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameTestSupport.frames(1);
		game.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		GameTestSupport.frames(1);
		assertEquals(1, Rewards.selected[0]);
		List<String> keys = new ArrayList<String>();
		service.setKeyListener(recorder(keys));
		// Once a listener is set, a pad A press is consumed (dispatch returns true) and recorded
		// for player 1. The keyboard-style left press is not recorded.
		assertTrue(game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("[down " + KeyEvent.KEYCODE_BUTTON_A + " player 1]", keys.toString());
		// While the activity is paused the service refuses external input, and after resume it
		// takes input again.
		GameTestSupport.controller.pause();
		assertFalse(service.handleExternalInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		GameTestSupport.controller.resume();
		assertTrue(service.handleExternalInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		// exitApp runs inside exitTrapped, and afterwards the service is no longer enabled.
		GameTestSupport.exitTrapped(new Runnable() {
			@Override
			public void run() {
				game.exitApp();
			}
		});
		assertFalse(service.isServiceEnable());
	}

	@Test
	public void aMissingDriverIsPromptedOnlyWhenAsked() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ControllerService service = Controller.getControllerService(activity);
		// On a plain activity with no driver, checkBrisatoInstall returns false either way, but it
		// opens the driver page (0) only when its second argument is true.
		assertFalse(service.checkBrisatoInstall(activity, false));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(service.checkBrisatoInstall(activity, true));
		assertEquals(0, page(shadowOf(activity).getNextStartedActivity()));
		try {
			// register without a driver throws ControllerServiceException and leaves the service
			// disabled.
			service.register();
			throw new AssertionError("registered without a driver");
		} catch (ControllerServiceException e) {
			assertFalse(service.isServiceEnable());
		}
		((IControllerInternalService) service).setAutoDriverCheck(false);
		// With automatic driver checks turned off, the same call returns true even though no
		// driver is installed.
		assertTrue(service.checkBrisatoInstall(activity, true));
	}

	@Test
	public void generalControllerActivityChecksTheDriverAgainOnResume() throws Exception {
		ActivityController<GeneralControllerActivity> controller = Robolectric.buildActivity(GeneralControllerActivity.class).setup();
		GeneralControllerActivity activity = controller.get();
		// setup runs create and resume, so with no driver the activity has already opened the
		// driver page and has neither an enabled service nor a device.
		assertEquals(0, page(shadowOf(activity).getNextStartedActivity()));
		assertFalse(activity.mControllerService.isServiceEnable());
		assertFalse(activity.hasDeviceConnected());
		GameTestSupport.installDriver();
		connectPad();
		// After the driver and pad are installed, a pause-resume cycle makes onResume check again.
		// It enables the service, finds the pad and sets FLAG_KEEP_SCREEN_ON, which the next pause
		// clears.
		controller.pause().resume();
		assertTrue(activity.mControllerService.isServiceEnable());
		assertTrue(activity.hasDeviceConnected());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// showGameGuide(false) still opens the guide page.
		activity.showGameGuide(false);
		assertEquals(2, page(shadowOf(activity).getNextStartedActivity()));
		activity.mCursorService.createCursor(android.R.drawable.star_on);
		activity.setArrowResId(com.ycgame.mrwj.ydmm.brisato.R.drawable.arrow);
		// setArrowResId keeps the given id in mArrowId.
		assertEquals(com.ycgame.mrwj.ydmm.brisato.R.drawable.arrow, activity.mArrowId);
		// After destroy, hasDeviceConnected throws a ControllerServiceException with a message
		// instead of answering.
		controller.destroy();
		try {
			activity.hasDeviceConnected();
			throw new AssertionError("no service after destroy");
		} catch (ControllerServiceException e) {
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void unityActivityTogglesTheCursorAndPromptsToExitOnce() throws Exception {
		GameTestSupport.installDriver();
		ActivityController<ExUnityGameActivity> controller = Robolectric.buildActivity(ExUnityGameActivity.class).setup();
		ExUnityGameActivity activity = controller.get();
		ControllerService service = (ControllerService) field(activity, "mControllerService");
		assertTrue(service.isServiceEnable());
		CursorService cursor = service.getCursorService();
		// START toggles the cursor. The first press shows it, a full right push of the stick moves
		// its image to x 20, and the second press hides it.
		activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
		assertTrue(cursor.isCursorShow());
		activity.dispatchGenericMotionEvent(stick(1, 0));
		ImageView image = (ImageView) field(service, "cursor");
		assertEquals(20f, image.getX(), 0.01f);
		activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
		assertFalse(cursor.isCursorShow());
		// SELECT opens VRTipActivity for a result, with the exit prompt and SELECT as its closing
		// key. While the tip is open BACK starts nothing further, and a result of 101 from the tip
		// finishes the activity.
		activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(VRTipActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("Press again to exit", prompt.getStringExtra("textStr"));
		assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, prompt.getIntExtra("closeKey", 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(activity).receiveResult(prompt, 101, null);
		assertTrue(activity.isFinishing());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField does not search superclasses, so the field has to be declared on the
		// object's runtime class itself.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void stickDirectionsBecomeDpadKeysInDpadMode() throws Exception {
		GameTestSupport.installDriver();
		connectPad();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ControllerService service = Controller.getControllerService(activity);
		List<String> keys = new ArrayList<String>();
		service.setKeyListener(recorder(keys));
		service.register();
		// L2 is ignored until setEnableL2R2(true), after which the service consumes it.
		assertFalse(service.handleExternalInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)));
		service.setEnableL2R2(true);
		assertTrue(service.handleExternalInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)));
		// a stick move that nothing uses goes on to the game
		assertFalse(service.handleExternalInput(stick(0.9f, 0.1f)));
		// After startDpadMode(1), stick moves are consumed and turned into D-pad keys.
		service.getDpadService().startDpadMode(1);
		assertTrue(service.handleExternalInput(stick(0.9f, 0.1f)));
		service.handleExternalInput(stick(0.8f, 0));
		service.handleExternalInput(stick(0, -0.9f));
		service.handleExternalInput(stick(0, 0));
		// 104 is the L2 press. The stick at (0.9, 0.1) presses right (22), and (0.8, 0) keeps it
		// held without a second down. (0, -0.9) releases 22 and presses up (19), and centring
		// releases 19.
		assertEquals("[down 104 player 1, down 22 player 1, up 22, down 19 player 1, up 19]", keys.toString());
	}

	@Test
	public void vrTipAnswersASecondPressOfItsKeyOrClosesAfterItsDelay() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VRTipActivity.class);
		intent.putExtra("textStr", "Press again to exit");
		intent.putExtra("delay", 3000);
		intent.putExtra("closeKey", KeyEvent.KEYCODE_BUTTON_SELECT);
		VRTipActivity tip = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
		assertEquals("Press again to exit", text(tip));
		// A key other than the closing key leaves the tip open, while SELECT finishes it with
		// result 101.
		tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(tip.isFinishing());
		tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
		assertTrue(tip.isFinishing());
		assertEquals(101, shadowOf(tip).getResultCode());
		VRTipActivity late = Robolectric.buildActivity(VRTipActivity.class, intent).setup().get();
		// 3001 ms is one past the 3000 ms delay, so the delayed close has run and the untouched
		// tip ends with RESULT_CANCELED.
		ShadowLooper.idleMainLooper(3001, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(late.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(late).getResultCode());
	}

	private static InfoActivity info(int view) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class);
		// A negative view leaves the extra off, and the last page check shows that such an
		// activity finishes at once.
		if (view >= 0) {
			intent.putExtra("view", view);
		}
		return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
	}

	private static String text(Activity activity) {
		// The text is read from the first child of the content view, which holds the page's
		// TextView.
		return ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	@Test
	public void infoPagesShowTheirTextAndCloseOnBackBOrTouch() throws Exception {
		GameTestSupport.installDriver();
		InfoActivity driver = info(0);
		assertTrue(text(driver).startsWith("The gamepad driver is not installed"));
		// BACK through onKeyDown closes the driver page, A on the connect page does not but B
		// does, and a touch closes the guide page.
		assertTrue(driver.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(driver.isFinishing());
		InfoActivity connect = info(1);
		assertTrue(text(connect).startsWith("Turn your gamepad on"));
		connect.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertFalse(connect.isFinishing());
		connect.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		assertTrue(connect.isFinishing());
		InfoActivity guide = info(2);
		assertTrue(text(guide).startsWith("D-pad moves"));
		guide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(guide.isFinishing());
		assertTrue(info(-1).isFinishing());
	}

	@Test
	public void eventsRoundTripThroughTheirBundles() {
		MouseEvent event = new MouseEvent();
		event.setPlayerOrder(2);
		event.setDeviceId(9);
		event.setEventTime(1234);
		event.setAction(MouseEvent.ACTION_HOVER_MOVE);
		event.setX(1.5f);
		event.setY(-2f);
		event.setMaxScreenW(1280);
		event.setMaxScrrenH(720);
		// Every setter writes into the event's data bundle, so a new MouseEvent over that same
		// bundle reads back each value.
		MouseEvent copy = new MouseEvent(event.data);
		assertEquals(2, copy.getPlayerOrder());
		assertEquals(9, copy.getDeviceId());
		assertEquals(1234, copy.getEventTime());
		assertEquals(MouseEvent.ACTION_HOVER_MOVE, copy.getAction());
		assertEquals(1.5f, copy.getX(), 0);
		assertEquals(-2f, copy.getY(), 0);
		assertEquals(1280, copy.getMaxScreenW());
		assertEquals(720, copy.getMaxScrrenH());
		// A BaseEvent built over a null bundle reports event time 0.
		assertEquals(0, new BaseEvent((Bundle) null).getEventTime());
	}

	@Test
	public void generalDevicesAreNamedByIdAndSupportTheCursorByTheirInfo() {
		InputDevice device = new InputDevice.Builder().setId(5).setName("Pad").build();
		// General ids join gen, the name and the id with colons. A device with no DeviceInfo is
		// default and has no cursor, while with DeviceInfo cursor support follows its int array:
		// true for {2, 0} and false for {1}.
		assertEquals("gen:Pad:5", GeneralDevice.getGeneralDeviceId("Pad", 5));
		GeneralDevice plain = new GeneralDevice(device, null);
		assertTrue(plain.isDefault());
		assertFalse(plain.isSupportCurosr());
		assertTrue(new GeneralDevice(device, new DeviceInfo(0, new int[] { 2, 0 })).isSupportCurosr());
		assertFalse(new GeneralDevice(device, new DeviceInfo(0, new int[] { 1 })).isSupportCurosr());
	}
}
