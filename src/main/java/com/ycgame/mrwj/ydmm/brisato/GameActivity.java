package com.ycgame.mrwj.ydmm.brisato;

import app.purchase.GoodsTable;

import com.yc.framework.core.YiCaiGameActivity;

/**
 * The game's activity. A finished purchase event is handed to the shop.
 */
public class GameActivity extends YiCaiGameActivity {

	public void onPurchaseEvent() {
		GoodsTable.handleResult();
	}
}
