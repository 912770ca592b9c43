package com.brisato.lib.pages;

import com.brisato.lib.controller.InfoActivity;

/**
 * The driver page: the controller driver is missing.
 */
public class InfoPageMode0 extends InfoPage {
	public InfoPageMode0(InfoActivity activity) {
		super(activity);
	}

	@Override
	public void initView() {
		showText("未检测到手柄驱动，请先安装手柄驱动。\n按返回键关闭",
				"The gamepad driver is not installed. Please install it first.\nPress Back to close.");
	}
}
