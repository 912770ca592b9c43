/*
 * Holds the InfoActivity it draws into and two services that are set after construction;
 * subclasses build their content in initView. Android key events and controller key events both go
 * to handleKey, so a subclass adds keys by overriding that one method and calling super for Back
 * and B.
 */
package com.brisato.lib.pages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.InfoActivity;
import com.brisato.lib.controller.LocaleUtil;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * A page of InfoActivity. Back or B closes it, and so does a touch.
 */
public abstract class InfoPage {
	protected final InfoActivity activity;
	/**
	 * Both services are null until they are set, and null again after release; InfoPageMode3
	 * checks for null before use.
	 */
	protected IControllerInternalService controllerService;
	protected BrisatoRecomdService recomdService;

	protected InfoPage(InfoActivity activity) {
		this.activity = activity;
	}

	public void setControllerService(IControllerInternalService service) {
		controllerService = service;
	}

	public void setRecomdService(BrisatoRecomdService service) {
		recomdService = service;
	}

	public abstract void initView();

	/** Shows the page's text, in Chinese or English by the device's language. */
	protected void showText(String zh, String en) {
		TextView text = new TextView(activity);
		// LocaleUtil returns 1 only for zh, so any other language, for example fr, shows the
		// English text.
		text.setText(LocaleUtil.getLanguage(activity) == 1 ? zh : en);
		text.setTextSize(26);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(0xff202830);
		text.setGravity(Gravity.CENTER);
		activity.setContentView(text);
	}

	/** Returns whether the page used the key. */
	protected boolean handleKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			activity.finish();
			return true;
		}
		return false;
	}

	public boolean handleKeyDown(KeyEvent event) {
		return handleKey(event.getKeyCode());
	}

	public void handleControllerKey(ControllerKeyEvent event) {
		// The return value is dropped, so a controller key the page does not handle has no further
		// effect.
		handleKey(event.getKeyCode());
	}

	public void handleTouch() {
		activity.finish();
	}

	public void release() {
		controllerService = null;
		recomdService = null;
	}
}
