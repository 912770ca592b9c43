package com.brisato.lib.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The gamepad service of one activity (Controller.getControllerService).
 */
public interface ControllerService {

	interface OnControllerSeviceListener {
		void onControllerServiceReady(boolean connected);
	}

	/** Whether the driver is installed; when it is not and prompt is set, its page opens. */
	boolean checkBrisatoInstall(Context context, boolean prompt);

	/** @throws ControllerServiceException when the driver is not installed */
	void register() throws ControllerServiceException;

	void register(Context context, boolean prompt) throws ControllerServiceException;

	void unregister();

	void setEnable(boolean enable);

	boolean isServiceEnable();

	/** Gamepad input goes to the listeners and is consumed; anything else returns false. */
	boolean handleExternalInput(KeyEvent event);

	boolean handleExternalInput(MotionEvent event);

	boolean hasDeviceConnected();

	void handleFullScreenMode();

	void setEnableFullScreenMode(boolean enable);

	void setEnableL2R2(boolean enable);

	void setAutoGameGuide(boolean enable);

	void showGameGuide(boolean isStartGame);

	void setKeyListener(OnKeyListener listener);

	void setControllerServiceListener(OnControllerSeviceListener listener);

	void setVRMode(boolean vrMode);

	void setSDKMode(int mode);

	CursorService getCursorService();

	StickSimService getStickSimService();

	DpadService getDpadService();
}
