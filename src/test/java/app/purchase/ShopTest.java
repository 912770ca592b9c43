/*
 * Tests the in-game shop end to end by starting the game through GameTestSupport, marking the next
 * billing order as paid where needed, calling GoodsTable.requestPurchase with a goods index and
 * then checking the static game state and record stores that follow. Every test begins with
 * start() or resetStatics(), because the game keeps its state in statics that outlive a single
 * test. Goods paid for with diamonds take the diamonds at once but grant the item only on the next
 * frame, so those tests advance with frames(1) before checking. The last test restarts the game to
 * show which of these results the saved records bring back.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.Config;
import app.data.Creature;
import app.data.Game;
import app.data.Popup;
import app.data.SaveData;

import com.yc.framework.core.GameTestSupport;
import com.yc.framework.core.MidpTestRunner;
import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.util.HashMap;

import javax.microedition.rms.RecordStore;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	/**
	 * Reads Game.players and Game.playerIndex afresh on each call rather than holding a reference,
	 * so a test sees the player as it is after the latest start().
	 */
	private static Creature player() {
		return Game.players[Game.playerIndex];
	}

	@Test
	public void anUnpaidOrderGrantsNothingAndLeavesTheShopIdle() throws Exception {
		GameTestSupport.start();
		// Without payNextOrderForTest the order goes unpaid. The request still returns codeOk, but
		// no gold is granted, the status is back at 0 and the SMS store holds no record.
		assertEquals(GoodsTable.codeOk, GoodsTable.requestPurchase(0));
		assertEquals(0, PurchaseManager.getStatus());
		assertEquals(0, Game.gold[0]);
		// This is the payment-failure text the game shows for an unpaid order.
		assertEquals("支付失败", Game.message);
		assertEquals(0, RecordStore.openRecordStore("RMS_YC_SMS", true).getNumRecords());
	}

	@Test
	public void aPaidOrderGrantsTheItemShowsItAndSaves() throws Exception {
		GameTestSupport.start();
		// Only the next order is marked paid, which is why every later purchase in this test calls
		// it again first.
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(0);
		assertEquals(5000, Game.gold[0]);
		assertEquals(GoodsTable.itemResults[0][0], Game.message);
		assertEquals(2, GoodsTable.purchaseCount);
		assertEquals(0, PurchaseManager.getStatus());
		// One paid item writes exactly one record into each of four stores: the SMS store, the
		// role store and the stores named by SaveData.key(0) and key(1). The store name is passed
		// as the assertion message, so a failure names the store.
		for (String store : new String[] { "RMS_YC_SMS", "RMS_YC_ROL_HD2", SaveData.key(0), SaveData.key(1) }) {
			assertEquals(store, 1, RecordStore.openRecordStore(store, true).getNumRecords());
		}
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(2);
		// From a fresh game, goods 2 leaves the player at level 6 and goods 3 leaves 1000 in
		// bag[0][3].
		assertEquals(6, player().level);
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(3);
		assertEquals(1000, player().bag[0][3]);
	}

	@Test
	public void aPaidReviveRestoresThePlayerWithoutSavingTheRole() throws Exception {
		GameTestSupport.start();
		Creature player = player();
		// Values 3 and 5 are set to 120 and 40, and three flag bits are raised. After the revive,
		// values 2 and 4 hold 120 and 40, and only bit 1 is left in the flags.
		player.values[3] = 120;
		player.values[5] = 40;
		player.setFlag(16384 | 8192 | 1);
		// A pending popup and the revive prompt are set up so the test can show that the revive
		// clears both.
		Game.popups.addElement(new Popup(4, "hit", 0, 0, null));
		Game.revivePrompt = true;
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(8);
		assertEquals(120, player.values[2]);
		assertEquals(40, player.values[4]);
		assertEquals(1, player.flags);
		assertEquals(24, player.action);
		// The revive also sets action 24 and game state 4. It writes a purchase record to the SMS
		// store but nothing to the role store.
		assertEquals(4, Game.state);
		assertFalse(Game.revivePrompt);
		assertTrue(Game.popups.isEmpty());
		assertEquals(1, RecordStore.openRecordStore("RMS_YC_SMS", true).getNumRecords());
		assertEquals(0, RecordStore.openRecordStore("RMS_YC_ROL_HD2", true).getNumRecords());
	}

	@Test
	public void aRoleIsBoughtOnlyOnce() throws Exception {
		GameTestSupport.start();
		// Goods 10 unlocks role 1 and, unlike an item, writes nothing under the first save key.
		assertFalse(GoodsTable.isUnlocked(1));
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(10);
		assertTrue(GoodsTable.isUnlocked(1));
		assertEquals(0, RecordStore.openRecordStore(SaveData.key(0), true).getNumRecords());
		// A second paid request for the same role, followed by handleResult, leaves purchaseCount
		// unchanged, so an owned role is not bought twice.
		int count = GoodsTable.purchaseCount;
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(10);
		GoodsTable.handleResult();
		assertEquals(count, GoodsTable.purchaseCount);
	}

	@Test
	public void shardsAreExchangedForTwoDiamondsOnTheNextFrame() throws Exception {
		GameTestSupport.start();
		Game.diamonds = 3;
		// With 3 diamonds, goods 5 returns codeOk and takes 2 at once, leaving 1. The 300 shards,
		// their popup and the message arrive only after one frame.
		assertEquals(GoodsTable.codeOk, GoodsTable.requestPurchase(5));
		assertEquals(1, Game.diamonds);
		GameTestSupport.frames(1);
		assertEquals(300, player().bag[0][5]);
		assertEquals("蓝色碎片X300", ((Popup) Game.popups.firstElement()).text);
		assertEquals(GoodsTable.itemResults[0][5], Game.message);
		assertEquals(1, RecordStore.openRecordStore("RMS_YC_SMS", true).getNumRecords());
		// With 1 diamond left, goods 6 is refused with codeNoFunds, and after a frame neither the
		// diamonds nor the bag have changed.
		assertEquals(GoodsTable.codeNoFunds, GoodsTable.requestPurchase(6));
		GameTestSupport.frames(1);
		assertEquals(1, Game.diamonds);
		assertEquals(0, player().bag[0][6]);
	}

	@Test
	public void directGrantsFillTheBag() throws Exception {
		GameTestSupport.start();
		// Each grant adds to the bag and pushes a popup of the item name, X and the count. Index
		// 12 goes into bag[1] under its weapon name, and grantAndUse also makes index 13 the
		// equipped weapon.
		GoodsTable.giveItem(3, 7);
		assertEquals(7, player().bag[0][3]);
		assertEquals(Config.itemNames[3] + "X7", ((Popup) Game.popups.lastElement()).text);
		GoodsTable.grantItemDirect(12, 1);
		assertEquals(1, player().bag[1][12]);
		assertEquals("武器 Lv4X1", ((Popup) Game.popups.lastElement()).text);
		GoodsTable.grantAndUse(13, 1);
		assertEquals(1, player().bag[1][13]);
		assertEquals(13, player().weapon);
		// Setting purchasedFlags[0][11] directly is enough for isUnlocked(2), so the unlock of
		// role 2 is read from the flag of goods 11.
		GoodsTable.purchasedFlags[0][11] = true;
		assertTrue(GoodsTable.isUnlocked(2));
	}

	@Test
	public void billingCallbacksReachTheGame() throws Exception {
		// resetStatics clears the static state without starting the game, so the activity can be
		// built by hand below.
		GameTestSupport.resetStatics();
		// init is answered at the game's start: its message reaches onPurchaseEvent, which
		// applies the purchase that is waiting
		GoodsTable.selectedType = 0;
		// A selected goods with status 100, set before the activity is built, is applied when the
		// init answer arrives, and after idle the purchase object exists and diamonds read 20.
		GoodsTable.selectedIndex = 1;
		PurchaseManager.status = 100;
		Robolectric.buildActivity(GameActivity.class).setup();
		GameTestSupport.idle();
		assertTrue(PurchaseManager.purchase != null);
		assertEquals(20, Game.diamonds);
		// A listener built over the running activity replays the other callbacks. The query answer
		// adds another 20, status is set back to 100 before the unsubscribe answer adds 20 more,
		// and the billing answer then adds 20 without that reset.
		PurchaseListener listener = new PurchaseListener(GameActivity.instance, new PurchaseHandler(GameActivity.instance));
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", "YOUR_PAYCODE_2");
		listener.onQueryFinish(101, result);
		assertEquals(40, Game.diamonds);
		PurchaseManager.status = 100;
		listener.onUnsubscribeFinish(0);
		assertEquals(60, Game.diamonds);
		listener.onBillingFinish(1001, null);
		assertEquals(80, Game.diamonds);
	}

	@Test
	public void aSaveIsReadBackWhenTheGameStartsAgain() throws Exception {
		GameTestSupport.start();
		// With 4 diamonds, a paid goods 11 and a diamond goods 7 run before the restart.
		// Afterwards, 2 diamonds, 500 in bag[0][7], the unlock of role 2 and purchaseCount 4 all
		// come back from the saved records.
		Game.diamonds = 4;
		Purchase.getInstance().payNextOrderForTest();
		GoodsTable.requestPurchase(11);
		GoodsTable.requestPurchase(7);
		GameTestSupport.frames(1);
		GameTestSupport.start();
		assertEquals(2, Game.diamonds);
		assertEquals(500, player().bag[0][7]);
		assertTrue(GoodsTable.isUnlocked(2));
		assertEquals(4, GoodsTable.purchaseCount);
	}
}
