/*
 * Native activity that passes every key and motion event to the controller service first, and uses
 * the normal Android dispatch when the service does not consume it. onCreate configures and
 * registers the service, and pause and resume switch it off and on together with keep-screen-on.
 * Select or Back opens a tip activity for result with request code 100. A result of 101 from that
 * activity finishes this one and kills the process. The Start button shows or hides the on-screen
 * cursor.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * 基本的手柄控制器Activity，需要接管手柄按键，移动指针的Activity，
 * 可以直接继承这个Activity，并且需要调用这个Activity的所有方法来完成手柄的基本功能
 */
public class ExUnityGameActivity extends NativeActivity implements OnKeyListener {

	protected static final String TAG = "BRISATO SDK";
	private ControllerService mControllerService;
	/**
	 * Set while the exit tip activity is open, so that further Select or Back presses do not
	 * launch it again; onActivityResult clears it.
	 */
	private boolean closeRequested = false;
	protected boolean isSupportBrisatoControl = true;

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
		GlobalLog.d("DISPATCH IN UNITY: " + event);
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			} else {
				// 按下Select或Back键时请求退出
				if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					requestClose(event.getKeyCode());
				}
				return super.dispatchKeyEvent(event);
			}
		} else {
			// 按下Select或Back键时请求退出
			if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				requestClose(event.getKeyCode());
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result for request 100, including a cancel, re-arms requestClose, so the next Select
		// or Back press shows the tip again.
		if (requestCode == 100) {
			closeRequested = false;
		}
		if (requestCode == 100 && resultCode == 101) {
			finish();
			// finish() only schedules the end of the activity, and killing the process right after
			// stops everything in it at once.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {
		GlobalLog.d("ON CONTROLLER KEY DOWN: " + keyCode);
		if (isSupportBrisatoControl) {
			// 退出
			if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
				requestClose(keyCode);
			} else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
				// Start键切换光标的显示
				if (mControllerService != null) {
					if (!mControllerService.getCursorService().isCursorShow()) {
						// Looks up a drawable named arrow in this app's package. getIdentifier
						// returns 0 when there is no such drawable, which leads to the error log
						// instead of a cursor.
						int cursorId = getResources().getIdentifier("arrow", "drawable", this.getPackageName());
						if (cursorId > 0) {
							mControllerService.getCursorService().createCursor(cursorId);
						} else {
							Log.e(TAG, "CANNOT FOUND RESOURCE");
						}
					} else {
						mControllerService.getCursorService().hideCursor();
					}
				}
			}
		}
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mControllerService = Controller.getControllerService(this);
		mControllerService.setKeyListener(this);
		mControllerService.setAutoGameGuide(true);
		mControllerService.setEnableFullScreenMode(true);
		mControllerService.setEnableL2R2(true);
		mControllerService.setVRMode(true);
		// 设定当前的操作模式
		mControllerService.setSDKMode(3);
		// 使用DPad模式
		mControllerService.getStickSimService().startStickSim(new StickSimService.StickSimConfig(0, 1));
		mControllerService.getDpadService().startDpadMode(1);
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {

			@Override
			public void onControllerServiceReady(boolean connected) {
				if (connected) {
					mControllerService.handleFullScreenMode();
				}
			}

		});

		// A failed registration is only printed. The service reference stays set, so the dispatch
		// methods keep calling handleExternalInput on it.
		try {
			mControllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mControllerService != null) {
			mControllerService.unregister();
			// Cleared after unregistering, so from here on the dispatch methods fall back to the
			// default handling.
			mControllerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mControllerService != null) {
			mControllerService.setEnable(true);
			mControllerService.handleFullScreenMode();
		}
	}

	public void requestClose(int keyCode) {
		GlobalLog.d("ex unity req close");
		if (isSupportBrisatoControl) {
			if (closeRequested == false) {
				closeRequested = true;
				Intent intent = new Intent(ExUnityGameActivity.this, VRTipActivity.class);
				// The tip text is Chinese when LocaleUtil reports language 1 and English
				// otherwise. The 3000 delay and the pressed key code go to the tip activity as
				// extras.
				intent.putExtra("textStr", LocaleUtil.getLanguage(this) == 1 ? "再按一次确认退出" : "Press again to exit");
				intent.putExtra("delay", 3000);
				intent.putExtra("closeKey", keyCode);
				startActivityForResult(intent, 100);
			}
		}
	}

}
