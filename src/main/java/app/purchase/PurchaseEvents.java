package app.purchase;

import app.data.Game;

/**
 * Tells the player how an order goes: 1 sent, 3 paid, 4 failed.
 */
final class PurchaseEvents {
	private static final String[] texts = { null, "正在提交订单…", null, "支付成功", "支付失败" };

	static void post(int event) {
		Game.showMessage(texts[event]);
	}
}
