/*
 * Base activity that sets up the controller service in SDK mode 2 and passes every key and motion
 * event to it before the default dispatch. Setup checks whether the driver is installed and
 * registers only if it is. onResume retries that registration whenever the service is not enabled,
 * then re-enables the service, keeps the screen on and reapplies full-screen mode. onPause
 * disables the service and lets the screen sleep, and onDestroy unregisters the service and drops
 * it.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * 基本的手柄控制器Activity，需要接管手柄按键，移动指针的Activity，
 * 可以直接继承这个Activity，并且需要调用这个Activity的所有方法来完成手柄的基本功能
 */
public class GeneralControllerActivity extends Activity {
	protected CursorService mCursorService;
	// 光标资源ID
	protected int mArrowId = -1;
	// 默认快捷建值
	protected int mMouseStartKey = KeyEvent.KEYCODE_BUTTON_START;
	protected ControllerService mControllerService;
	protected boolean isAutoDetect = false;

	/**
	 * Read once in onCreate, so a subclass must set it before super.onCreate runs, for example in
	 * a field initializer.
	 */
	protected boolean isVRMode = false;

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(ev)) {
				return true;
			} else {
				return super.dispatchGenericMotionEvent(ev);
			}
		} else {
			return super.dispatchGenericMotionEvent(ev);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * 查询当前是否有手柄设备已经连接
	 * 
	 * @return
	 * @throws ControllerServiceException 如果想要判断是否有手柄连接必须等Controller Driver安装完毕并连接成功
	 */
	public boolean hasDeviceConnected() throws ControllerServiceException {
		// The service is null before onCreate and after onDestroy, and those are the cases that
		// throw.
		if (mControllerService != null) {
			return mControllerService.hasDeviceConnected();
		} else {
			throw new ControllerServiceException(
					"Controller Service is not connected to driver, please install your driver first and wait for connection build");
		}
	}

	/**
	 * 初始化Nibiru手柄服务
	 */
	protected void initBrisatoService() {
		try {
			mControllerService.register(this, true);
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupControllerService(isVRMode);

	}
	
	/**
	 * Calls Activity.onCreate directly, skipping this class's onCreate, and sets the service up
	 * with VR mode on whatever isVRMode holds. Calling both this and onCreate would fetch and
	 * configure the service twice.
	 */
	public void onCreateInVRMode(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupControllerService(true);
	}

	private void setupControllerService(boolean isVRMode) {

		mControllerService = Controller.getControllerService(this);
		mControllerService.setVRMode(isVRMode);
		// 设定当前的操作模式
		mControllerService.setSDKMode(2);
		mCursorService = mControllerService.getCursorService();
		// 如果可以，自动显示游戏按键指引
		mControllerService.setAutoGameGuide(true);
		// 首次检查Driver是否安装，如果已经安装，则启动服务
		if (mControllerService != null && mControllerService.checkBrisatoInstall(this, true)) {
			initBrisatoService();
		}
		// Full-screen mode is applied once the service reports a connection, and again on every
		// resume.
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {

			@Override
			public void onControllerServiceReady(boolean connected) {
				if (connected) {
					// 沉浸式模式
					mControllerService.handleFullScreenMode();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mControllerService != null) {
			mControllerService.unregister();
			mControllerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
		setScreenOnMode(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The condition comes down to a missing service or one that is not enabled. A null service
		// still skips registration because of the inner null check.
		if (mControllerService == null || (mControllerService != null && !mControllerService.isServiceEnable())) {
			if (mControllerService != null && mControllerService.checkBrisatoInstall(this, false)) {
				// 服务未启用且驱动已安装时，重新初始化服务
				initBrisatoService();
			}
		}

		setScreenOnMode(true);
		if (mControllerService != null) {
			mControllerService.setEnable(true);
			// 沉浸式模式
			mControllerService.handleFullScreenMode();
		}
	}

	/**
	 * 设置光标的资源ID
	 * 
	 * @param arrowId
	 */
	public void setArrowResId(int arrowId) {
		mArrowId = arrowId;
		// Before onCreate the cursor service is null, so the id is only kept in mArrowId.
		if (mCursorService != null) {
			mCursorService.setCursorResource(mArrowId);
		}
	}

	/**
	 * 设置是否保持屏幕常亮
	 * 
	 * @param isAllow true->保持屏幕常亮, false->允许系统锁屏
	 */
	protected void setScreenOnMode(boolean isAllow) {
		if (isAllow) {// 屏幕保持唤醒状态
			// Clearing before setting means the flag is set afresh even if it was already on.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void showGameGuide(boolean isStartGame) {
		if (mControllerService != null) {
			mControllerService.showGameGuide(isStartGame);
		}
	}
}
