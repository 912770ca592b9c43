/*
 * Implements the gamepad service and its cursor, stick-simulation and D-pad services on one
 * object, which the three getters return. register checks for the driver, marks the service
 * registered and enabled, scans the input devices, may open a guide page and then notifies the
 * service listener. The activity then hands its key and motion events to the two
 * handleExternalInput methods, which forward controller input to the listeners and report whether
 * it was consumed. Player numbers come from the device list and so reflect the last
 * hasDeviceConnected call.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisato.lib.BTUtil;
import com.brisato.lib.DeviceInfo;
import com.brisato.lib.utils.BrisatoConfig;
import com.brisato.lib.utils.BrisatoRecomd;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller service of one activity. Once registered and enabled, input from gamepads,
 * joysticks and D-pads goes to the listeners and is consumed; other input, and stick moves that
 * no listener, D-pad mode or cursor uses, are left to the activity. The driver is another app on
 * the device (ControllerState).
 */
public final class Controller implements IControllerInternalService, CursorService, DpadService, StickSimService {
	/**
	 * Axis values run from -1 to 1; a D-pad key is simulated only beyond this deflection.
	 */
	private static final float STICK_THRESHOLD = 0.5f;
	/**
	 * Pixels the cursor moves per move event at full deflection, so x = 0.5 moves it 10 pixels.
	 */
	private static final float CURSOR_SPEED = 20f;

	private final Context context;
	private OnKeyListener keyListener;
	private OnStickListener stickListener;
	private OnControllerSeviceListener serviceListener;
	private boolean registered;
	/**
	 * Input is handled only when this is set and the service is also registered.
	 */
	private boolean enabled = true;
	private boolean autoGameGuide = BrisatoConfig.getInstance().autoGameGuide;
	private boolean guideShown;
	private boolean fullScreenMode = BrisatoConfig.getInstance().fullScreenMode;
	private boolean manageFullScreen = true;
	private boolean enableL2R2 = BrisatoConfig.getInstance().supportLr2;
	private boolean autoDriverCheck = true;
	private boolean enablePush = true;
	private boolean vrMode = BrisatoConfig.getInstance().vrMode;
	private int sdkMode = BrisatoConfig.getInstance().sdkMode;
	private StickSimConfig stickSimConfig;
	private boolean dpadMode;
	/**
	 * The simulated D-pad key held down, 0 for none, kept so that a key up can be sent when the
	 * direction changes.
	 */
	private int dpadKey;
	private ImageView cursor;
	private final List<GeneralDevice> devices = new ArrayList<GeneralDevice>();

	private Controller(Context context) {
		this.context = context;
	}

	public static ControllerService getControllerService(Context context) {
		return new Controller(context);
	}

	/**
	 * Callers pass 0 when the driver is missing, 1 when no device is connected and 2 for the game
	 * guide. Starting an activity from a context that is not an activity needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private void openPage(Context from, int view) {
		Intent intent = new Intent(from, InfoActivity.class);
		intent.putExtra("view", view);
		if (!(from instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		from.startActivity(intent);
	}

	@Override
	public boolean checkBrisatoInstall(Context ctx, boolean prompt) {
		// With either check turned off the driver counts as installed and no page opens.
		if (!autoDriverCheck || !BrisatoConfig.getInstance().checkDriver) {
			return true;
		}
		boolean installed = ControllerState.hasBrisatoDriver(ctx);
		if (!installed && prompt) {
			openPage(ctx, 0);
		}
		return installed;
	}

	@Override
	public void register() throws ControllerServiceException {
		register(context, false);
	}

	@Override
	public void register(Context ctx, boolean prompt) throws ControllerServiceException {
		if (!checkBrisatoInstall(ctx, prompt)) {
			throw new ControllerServiceException("Brisato controller driver is not installed");
		}
		// enabled is reset too, undoing an earlier setEnable(false).
		registered = true;
		enabled = true;
		if (enablePush) {
			BrisatoRecomd.initConfigService(ctx);
		}
		boolean connected = hasDeviceConnected();
		// At most one page opens here: the connection guide when nothing is connected and the
		// config asks for it, otherwise the game guide when connected and autoGameGuide is set.
		if (!connected && BrisatoConfig.getInstance().autoConnGuide) {
			openPage(ctx, 1);
		} else if (connected && autoGameGuide) {
			showGameGuide(true);
		}
		if (serviceListener != null) {
			serviceListener.onControllerServiceReady(connected);
		}
	}

	@Override
	public void unregister() {
		registered = false;
		dpadKey = 0;
		// hideCursor needs a created cursor, hence the check.
		if (cursor != null) {
			hideCursor();
		}
	}

	@Override
	public void setEnable(boolean enable) {
		enabled = enable;
	}

	@Override
	public boolean isServiceEnable() {
		return registered;
	}

	private static boolean fromController(int source) {
		// Each full mask is compared because sources share class bits: SOURCE_DPAD (0x201) and
		// SOURCE_KEYBOARD (0x101) both have bit 0x1, so a plain nonzero test would accept
		// keyboards.
		return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				|| (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
	}

	/** The player of a device: its place among the connected devices, from 1; 0 when unknown. */
	private int playerOrder(int deviceId) {
		// Devices that are neither joysticks nor gamepads are not listed, so their input is sent
		// as player 0.
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getDevice().getId() == deviceId) {
				return i + 1;
			}
		}
		return 0;
	}

	private void sendKey(int player, int keyCode, boolean down) {
		ControllerKeyEvent event = new ControllerKeyEvent(player, keyCode);
		if (down) {
			keyListener.onControllerKeyDown(player, keyCode, event);
		} else {
			keyListener.onControllerKeyUp(player, keyCode, event);
		}
	}

	@Override
	public boolean handleExternalInput(KeyEvent event) {
		// Returning false leaves the event to the activity.
		if (!registered || !enabled || keyListener == null || !fromController(event.getSource())) {
			return false;
		}
		int keyCode = event.getKeyCode();
		if (!enableL2R2 && (keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2)) {
			return false;
		}
		// Only ACTION_DOWN counts as a press; ACTION_UP and any other action are sent as a key up.
		sendKey(playerOrder(event.getDeviceId()), keyCode, event.getAction() == KeyEvent.ACTION_DOWN);
		return true;
	}

	@Override
	public boolean handleExternalInput(MotionEvent event) {
		// Only stick moves are taken; the listeners are checked below, since any one of them can
		// use the move.
		if (!registered || !enabled || event.getAction() != MotionEvent.ACTION_MOVE
				|| (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
			return false;
		}
		int player = playerOrder(event.getDeviceId());
		float x = event.getAxisValue(MotionEvent.AXIS_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y);
		if (stickListener != null) {
			stickListener.onControllerStickEvent(player, new StickEvent(player, x, y));
		}
		if (dpadMode && keyListener != null) {
			int key = 0;
			// Horizontal wins ties: x 0.6, y -0.6 gives RIGHT; x 0.3, y 0.7 gives DOWN; x 0.4, y
			// 0.4 gives 0, which releases any held key.
			if (Math.abs(x) >= Math.abs(y) && Math.abs(x) > STICK_THRESHOLD) {
				key = x > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
			} else if (Math.abs(y) > STICK_THRESHOLD) {
				key = y > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
			}
			// Events go out only on a change, so holding the stick sends one key down and one key
			// up when it returns.
			if (key != dpadKey) {
				// The old key is released before the new one is pressed, so at most one simulated
				// key is down.
				if (dpadKey != 0) {
					sendKey(player, dpadKey, false);
				}
				if (key != 0) {
					sendKey(player, key, true);
				}
				dpadKey = key;
			}
		}
		if (isCursorShow()) {
			cursor.setX(cursor.getX() + x * CURSOR_SPEED);
			cursor.setY(cursor.getY() + y * CURSOR_SPEED);
		}
		// The move is consumed only when a listener, D-pad mode or the cursor used it.
		return stickListener != null || dpadMode && keyListener != null || isCursorShow();
	}

	/** Looks the gamepads and joysticks up among the input devices. */
	@Override
	public boolean hasDeviceConnected() {
		// The list is rebuilt from scratch, which can renumber players when devices come and go.
		devices.clear();
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device == null) {
				continue;
			}
			int sources = device.getSources();
			boolean joystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
			if (joystick || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
				// Joysticks get cursor function 0 (moves the cursor); plain gamepads get none.
				devices.add(new GeneralDevice(device, new DeviceInfo(sources, joystick ? new int[] { 0 } : null)));
			}
		}
		return !devices.isEmpty();
	}

	@Override
	public void handleFullScreenMode() {
		// The immersive flags need KITKAT and an activity's window; they are added to the flags
		// already set.
		if (fullScreenMode && manageFullScreen && context instanceof Activity && BTUtil.getAndroidVersion() >= Build.VERSION_CODES.KITKAT) {
			View decor = ((Activity) context).getWindow().getDecorView();
			decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void setEnableFullScreenMode(boolean enable) {
		fullScreenMode = enable;
	}

	@Override
	public void enableManageFullScreenMode(boolean manage) {
		manageFullScreen = manage;
	}

	@Override
	public void setEnableL2R2(boolean enable) {
		enableL2R2 = enable;
	}

	@Override
	public void setAutoGameGuide(boolean enable) {
		autoGameGuide = enable;
	}

	/** Opens the game guide page; at the game's start only once. */
	@Override
	public void showGameGuide(boolean isStartGame) {
		// A start-game call opens the page only the first time; calls with isStartGame false
		// always open it.
		if (isStartGame && guideShown) {
			return;
		}
		guideShown |= isStartGame;
		openPage(context, 2);
	}

	@Override
	public void setAutoDriverCheck(boolean check) {
		autoDriverCheck = check;
	}

	@Override
	public void setEnablePush(boolean enable) {
		enablePush = enable;
	}

	@Override
	public void setKeyListener(OnKeyListener listener) {
		keyListener = listener;
	}

	@Override
	public void setStickListener(OnStickListener listener) {
		stickListener = listener;
	}

	@Override
	public void setControllerServiceListener(OnControllerSeviceListener listener) {
		serviceListener = listener;
	}

	@Override
	public void setVRMode(boolean vrMode) {
		this.vrMode = vrMode;
	}

	@Override
	public void setSDKMode(int mode) {
		sdkMode = mode;
	}

	@Override
	public CursorService getCursorService() {
		return this;
	}

	@Override
	public StickSimService getStickSimService() {
		return this;
	}

	@Override
	public DpadService getDpadService() {
		return this;
	}

	@Override
	public void startStickSim(StickSimConfig config) {
		stickSimConfig = config;
	}

	@Override
	public void startDpadMode(int mode) {
		dpadMode = mode != 0;
	}

	@Override
	public void createCursor(int resId) {
		// The view is created once and laid over the activity's content, which requires the
		// context to be an Activity.
		if (cursor == null) {
			cursor = new ImageView(context);
			((Activity) context).addContentView(cursor, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		cursor.setImageResource(resId);
		cursor.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideCursor() {
		// Requires createCursor to have been called first.
		cursor.setVisibility(View.GONE);
	}

	@Override
	public boolean isCursorShow() {
		return cursor != null && cursor.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setCursorResource(int resId) {
		// Does nothing before createCursor.
		if (cursor != null) {
			cursor.setImageResource(resId);
		}
	}
}
