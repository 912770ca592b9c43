package com.brisato.lib.pages;

import com.brisato.lib.controller.InfoActivity;

/**
 * The game guide: the gamepad's keys in the game.
 */
public class InfoPageMode2 extends InfoPage {
	public InfoPageMode2(InfoActivity activity) {
		super(activity);
	}

	@Override
	public void initView() {
		showText("方向键移动，A 键确认，B 键返回，Start 键显示或隐藏光标。\n按 B 键关闭",
				"D-pad moves, A confirms, B goes back, Start shows or hides the cursor.\nPress B to close.");
	}
}
