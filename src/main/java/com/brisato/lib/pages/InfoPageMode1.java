/*
 * The connection prompt shows its two-language text through showText and keeps the base class's
 * closing on Back, B or a touch.
 */
package com.brisato.lib.pages;

import com.brisato.lib.controller.InfoActivity;

/**
 * The connection page: no gamepad is connected.
 */
public class InfoPageMode1 extends InfoPage {
	public InfoPageMode1(InfoActivity activity) {
		super(activity);
	}

	@Override
	public void initView() {
		showText("请打开手柄电源并连接到本设备。\n按返回键关闭",
				"Turn your gamepad on and connect it to this device.\nPress Back to close.");
	}
}
