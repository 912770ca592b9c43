/*
 * Activity that shows one of four info pages, chosen by the view extra, and drives it with
 * controller keys, ordinary keys and touches. onCreate may start the recommendation service, then
 * registers the controller service with this activity as key and stick listener, builds the page
 * and hands both services to it before initView. Pause and resume switch the controller and
 * recommendation services off and on, and reapply full-screen and keep-screen-on. onDestroy
 * releases the page, unregisters the controller service and exits the recommendation service.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.BTUtil;
import com.brisato.lib.pages.InfoPage;
import com.brisato.lib.pages.InfoPageMode0;
import com.brisato.lib.pages.InfoPageMode1;
import com.brisato.lib.pages.InfoPageMode2;
import com.brisato.lib.pages.InfoPageMode3;
import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

public class InfoActivity extends Activity implements OnKeyListener, OnStickListener {
	// 当前信息显示页面
	private InfoPage infoPage;
	// 手柄服务
	protected IControllerInternalService mControllerService;
	// 推荐服务
	protected BrisatoRecomdService mRecomdService;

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
	 * Adds the immersive and layout-hiding flags to the visibility bits already set, and changes
	 * nothing below KitKat. It runs in onCreate and again on every resume.
	 */
	public void handleFullScreenMode() {
		if (BTUtil.getAndroidVersion() >= Build.VERSION_CODES.KITKAT) {
			int flag = getWindow().getDecorView().getSystemUiVisibility();
			flag = flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			flag = flag | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			flag = flag | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			flag = flag | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flag = flag | View.SYSTEM_UI_FLAG_FULLSCREEN;
			flag = flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(flag);
		}
	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {
		// Key-downs go to the current page. Before a page exists, or when the view type matched no
		// page, they are dropped.
		if (infoPage != null) {
			this.infoPage.handleControllerKey(keyEvent);
		}
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent keyEvent) {

	}

	@Override
	public void onControllerStickEvent(int playerOrder, StickEvent stickEvent) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view extra picks page mode 0 to 3, and a missing extra gives -1.
		int viewType = getIntent().getIntExtra("view", -1);
		if (viewType < 0) {// 没有参数或者参数错误，退出
			// finish() does not return, so onCreate goes on. A negative type later matches no
			// case, leaves infoPage null and reaches the second finish().
			finish();
		}
		// 需要时启动推荐服务
		if (!DeviceCheck.isRecomdUnneeded(this)) {
			mRecomdService = BrisatoRecomd.getBrisatoRecomdService(this);
			mRecomdService.setAutoCheckUpdate(false);// 关闭自动检查更新
			mRecomdService.initialize(false);
		}

		if (mControllerService == null || (mControllerService != null && !mControllerService.isServiceEnable())) {
			this.mControllerService = (IControllerInternalService) Controller.getControllerService(this);
			mControllerService.setKeyListener(this);
			mControllerService.setStickListener(this);
			// Managed full-screen, the game guide, the driver check and push are all turned off,
			// and the activity applies full-screen itself on the next line.
			mControllerService.enableManageFullScreenMode(false);
			mControllerService.setAutoGameGuide(false);
			mControllerService.setEnableL2R2(true);
			mControllerService.setAutoDriverCheck(false);
			mControllerService.setEnablePush(false);
			handleFullScreenMode();
			try {
				mControllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
		}
		switch (viewType) {
		case 0:
			infoPage = new InfoPageMode0(this);
			break;
		case 1:
			infoPage = new InfoPageMode1(this);
			break;
		case 2:
			infoPage = new InfoPageMode2(this);
			break;
		case 3:
			infoPage = new InfoPageMode3(this);
			break;
		default:
			break;
		}

		// The page gets both services before initView. mRecomdService is still null here when
		// DeviceCheck reports that no recommendation is needed.
		if (infoPage != null) {
			infoPage.setControllerService(mControllerService);
			infoPage.setRecomdService(mRecomdService);
			infoPage.initView();
		} else {
			Log.e("InfoActivity", "cannot find views finish now");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoPage != null) {
			infoPage.release();
		}
		if (mControllerService != null) {
			mControllerService.unregister();
		}
		if (mRecomdService != null) {
			// 停止当前服务，服务将不再工作
			mRecomdService.exit();
			mRecomdService = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The condition comes down to this: when a page exists and its handleKeyDown returns true
		// the key is consumed, and otherwise the normal handling runs.
		if (infoPage == null || !(infoPage != null && infoPage.handleKeyDown(event))) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mRecomdService != null) {
			mRecomdService.pause();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		handleFullScreenMode();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mControllerService != null) {
			mControllerService.setEnable(true);
		}
		if (this.mRecomdService != null) {
			mRecomdService.resume();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (infoPage != null) {
			// The page is told about the touch, but the event still goes on to the default
			// handling.
			infoPage.handleTouch();
		}
		return super.onTouchEvent(ev);
	}

}
