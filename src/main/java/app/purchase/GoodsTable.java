/*
 * Holds the catalog of goods as parallel tables indexed by [type][index]: type 0 holds the twelve
 * single goods and type 1 holds the five gift packs. requestPurchase handles the shard goods 4 to
 * 7 itself by deducting diamonds and setting PurchaseManager.status to 100 at once. For other
 * goods it orders the paycode through PurchaseManager, but only when the manager is idle.
 * handleResult is then polled, and once status is 100 it grants the goods for the remembered
 * selectedType and selectedIndex, records purchases that can only be made once, shows the result
 * text and saves. The grant helpers build a temporary Destructible from the item blueprint to hand
 * the item to the current player.
 */
package app.purchase;

import app.data.KeyStates;
import app.data.SaveData;
import app.data.Rewards;
import app.data.Creature;
import app.data.GameObject;
import app.data.Game;
import app.data.Item;
import app.data.Config;
import app.data.Popup;
import app.data.Destructible;
import app.effects.Effects;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

/**
 * Static-only holder; every table below shares the same [type][index] layout.
 */
public final class GoodsTable
{
	// 计费点 Paycode，空串表示该项不走计费
	public final static String[][] paycodes = {
		{ "YOUR_PAYCODE_1",
				"YOUR_PAYCODE_2",
				"YOUR_PAYCODE_3",
				"YOUR_PAYCODE_4",
				"",
				"",
				"",
				"",
				"YOUR_PAYCODE_5",
				"YOUR_PAYCODE_6",
				"YOUR_PAYCODE_7",
				"YOUR_PAYCODE_8"
		},

		{} };
	/**
	 * Purchasing is reported as enabled unconditionally.
	 */
	public static boolean isEnabled(){
		return true;
		
	}
	
	/**
	 * Row 0 lines up by index with itemNames[0]. Row 1 holds the requirement labels for the five
	 * gift packs.
	 */
	public final static String[][] promptMessages =
		{
				{ "金币不足？立即获得5000金币。仅需2元",
						"钻石不足？立即获得20钻石。仅需2元",
						"购买快速升级即可立即连升5级！仅需2元", "强化石不够？立刻获得1000颗强化石。仅需2元",
						"数量不足？立刻消耗2颗钻石换取200个绿色碎片。",
						"数量不足？立刻消耗2颗钻石换取300个蓝色碎片。",
						"数量不足？立刻消耗2颗钻石换取400个紫色碎片。",
						"数量不足？立刻消耗2颗钻石换取500个金色碎片。", "您已死亡，是否立即原地复活？仅需2元",
						"是否购买角色刃舞者？仅需4元",
						"是否购买角色鬼舞者？仅需4元",
						"是否购买角色圣职者？仅需4元" },

				{ "激活正版即领取  ",
						"消费满6元即可领取 ",
						"消费满10元即可领取 ", "消费满14元即可领取 ",
						"消费满20元即可领取 " } };

	/**
	 * Set by requestPurchase and read later by handleResult, when the billing result has arrived;
	 * -1 means nothing has been chosen yet.
	 */
	public static int selectedType = -1;
	public static int selectedIndex = -1;

	// 为 false 的项只能购买一次
	public final static boolean[][] oneTimeFlags =
		{
				// 0、1、2、3、4、5、6、7、8、9、10、11
				{ true, true, true, true, true, true, true, true, true, false, false, false },

				// 0、1、2、3、4
				{ false, false, false, false, false }

		};
	// 购买历史标志
	public static boolean[][] purchasedFlags = new boolean[][]
			{
				// 0、1、2、3、4、5、6、7、8、9、10、11
			{ false, false, false, false, false, false, false, false, false, false, false, false },

			// 0、1、2、3、4
			{ false, false, false, false, false }

			};
	/**
	 * Incremented by stepTable[type][index] on each grant, so every type-0 good adds 2 and gift
	 * packs add 0.
	 */
	public static int purchaseCount;

	/**
	 * Names shown for each good, in the same layout as promptMessages and itemResults.
	 */
	public final static String[][] itemNames = new String[][]
	{
		{
				"购买金币",
			"购买钻石",
			"购买等级", "购买强化碎片", "绿色碎片", "蓝色碎片",
			"红色碎片","金色碎片","死亡复活" ,"购买刃舞者" , "购买鬼舞者" , "购买圣职者"
		},
	
		{"正版礼包", "黄金礼包", "白金礼包","钻石礼包","王者礼包"},
			
	};

	// 购买成功提示文字
	public final static String[][] itemResults = new String[][]
			{
			{ 
				"购买金币礼包成功",
				"购买钻石礼包成功", 
					"快速快速升级成功", 
					"购买强化石成功", 
					"绿色碎片", 
					"蓝色碎片", 
					"红色碎片", 
					"金色碎片", 
					"主角已复活", 
					"购买角色刃舞者成功", 
					"购买角色鬼舞者成功", 
					"购买角色圣职者成功", 
			},

			{ 
				"正版礼包领取成功",
				"黄金礼包领取成功", 
					"白金礼包领取成功", 
					"钻石礼包领取成功", 
					"王者礼包领取成功", 
			}

		};

	// 礼包领取所需消费额（元）
	public static int[] spendThresholds = { 4, 6, 10, 14, 20 };

	public static void reset()
	{
	}
	
	// 绿色/蓝色/紫色/金色 碎片兑换所需钻石
	public final static int goldCosts[] =
	{
			2, 2, 2, 2
	};	// 绿色/蓝色/紫色/金色 碎片个数
	/**
	 * Shard count per exchange, indexed by good index minus 4; for example, good 5 gives 300
	 * shards for goldCosts[1] = 2 diamonds.
	 */
	public final static int rewardAmounts[] =
	{
		200, 300, 400, 500
	};
	/**
	 * Returns codeNoFunds only when a shard exchange lacks diamonds. Otherwise it returns codeOk,
	 * even when no order is placed because the manager is busy or the good is already recorded as
	 * bought.
	 */
	public static int requestPurchase(int Index)
	{
		// 碎片用钻石直接兑换，不走计费
		if (Index >= 4 && Index <= 7)
		{
			// Worked example: Index 6 with 5 diamonds checks goldCosts[2] = 2, leaves 3 diamonds
			// and sets status 100, so the idle check below is skipped.
			if(Game.diamonds < goldCosts[Index - 4]){
				return codeNoFunds;
			}
			selectedType = 0;
			selectedIndex = Index;
			Game.diamonds-=goldCosts[Index - 4];
			PurchaseManager.status =100;
		}
		
		// Only an idle manager starts a paid order; status 50 blocks further requests until
		// PurchaseListener reports a result.
		if (PurchaseManager.status == (byte) 0)
		{
			PurchaseEvents.post(1);
			PurchaseManager.status = (byte) 50;
			selectedType = 0;
			selectedIndex = Index;
			if (selectedType == 1)
			{
				if (!purchasedFlags[0][Index])
				{
					PurchaseManager.status = (byte) 100;
				}
			} else
			{
				// Goods already recorded in purchasedFlags are not ordered again.
				if (!purchasedFlags[0][Index])
				{
					// The outcome arrives later through PurchaseListener.onBillingFinish, which
					// sets status to 100 on success.
					PurchaseManager.orderItem(GameActivity.instance, paycodes[0][Index]);
				}
			}
		}

		return codeOk;
	}

	// 购买成功后发放物品并存档
	public static void handleResult()
	{
		// Does nothing unless a success is pending, so it can be called on every update.
		if (PurchaseManager.getStatus() == (byte) 100)
		{
			// Status is cleared before granting, so a second call cannot grant the same purchase
			// twice.
			PurchaseManager.status = (byte) 0;
			
			int type  = selectedType;
			int index = selectedIndex;
			if (type == 1)
			{
				// Each gift-pack entry is {kind, code, amount}; for example, pack 1 gives 1000
				// through code 23, equipment 3, and 10 each of items 0 and 3.
				for (int i=0;i<itemEffects[index].length ;i++ ) {
					short kind = itemEffects[index][i][0];
					short code = itemEffects[index][i][1];
					short amount = itemEffects[index][i][2];
				
					if ( kind == 0){
						if ( code == 23 ){
							// Kind 0 with code 23 is credited through a creature built from the
							// cash blueprint, which carries the amount in values[15] and is
							// applied to the current player.
							GameObject obj = Game.getBlueprint(Destructible.cashBlueprint);
							if (obj instanceof Creature) {
								Creature creature = (Creature) Game.instantiate(obj, false);
								if (creature != null) {
									creature.values[15] = amount;
									creature.values[14] = 0;
									creature.applyTo(Game.players[Game.playerIndex]);
								}
							} else {
								System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
							}
							
						}else{
							giveItem(code, amount);
						}
					}
					
					// Kind 1 gives one equipment piece, prepared the same way as in
					// grantItemDirect.
					if ( kind == 1 ){
						GameObject obj = Game.getBlueprint(Destructible.itemBlueprint);
						if (obj instanceof Destructible) {
							Destructible drop = (Destructible) Game.instantiate(obj, false);
							if (drop != null) {
								drop.shortValues[7] = Config.equipData[code][0];
								drop.values[14] = 1;
								drop.values[16] = 0;
								drop.values[15] = code;
								
								Item item = Item.create((short) 1, code);
								Game.players[Game.playerIndex].pickUp(item, true, drop);

								drop.clearFlag(16);
								drop.clearFlag(8);
								drop.setFlag(8192);
							}
						} else {
							System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
						}
					}
				}
				
			}
					
			if (type == 0)	
			{
				// 碎片
				if (index >= 4 && index <= 7)
				{
					// index - 4 + 4 equals index, so shard good 7 gives 500 of item code 7.
					giveItem(index - 4 + 4,rewardAmounts[index - 4]);
					Rewards.refresh();
				}

				// 金币
				if (index == 0)
					Game.gold[Game.slotIndex] += 5000;
			
				// 钻石
				if (index == 1)
					Game.diamonds += 20;
				
				// 升级
				if (index == 2)
					Game.players[Game.playerIndex].levelUp(5);

				// 强化石
				if (index == 3){
					// Good 3 gives 1000 of item code 3.
					giveItem(3,1000);
					Rewards.refresh();
				}
				
				// 死亡复活
				if (index == 8)
				{
					// Revival clears input state, copies values[5] into values[4] and values[3]
					// into values[2], sets action 24, switches to game state 4 and clears effects.
					KeyStates.resetAll();

					Game.players[Game.playerIndex].clearFlag(16384);
					Game.players[Game.playerIndex].clearFlag(8192);
					Game.players[Game.playerIndex].values[4] = Game.players[Game.playerIndex].values[5];
					Game.players[Game.playerIndex].values[2] = Game.players[Game.playerIndex].values[3];
					Game.players[Game.playerIndex].setAction((short) 24);
					Game.changeState(4);
					Effects.clear();
					Game.revivePrompt = false;
				}			
			}

			// Only goods whose oneTimeFlags entry is false are recorded; requestPurchase then
			// refuses to reorder them, and isUnlocked reads goods 9 to 11.
			if (!oneTimeFlags[type][index])
			{
				purchasedFlags[type][index] = true;
			}

			purchaseCount += stepTable[type][index];
			
			// The text is stored in Game.message as well as shown.
			Game.showMessage(Game.message = itemResults[type][index]);

			// This record is saved after every grant, unlike the two conditional saves below.
			SaveData.save("RMS_YC_SMS", SaveData.data);

			// 复活不保存
			if (!(index == 8 && type == 0))
			{
				// Skipped only for revival, good 8 of type 0.
				SaveData.save("RMS_YC_ROL_HD2", SaveData.data);
			}
			// 购买角色不保存
			if (index != 9 && index != 10 && index != 11)
			{
				// Skipped for goods 9 to 11; the check ignores type, but gift packs only use
				// indices 0 to 4.
				SaveData.save(SaveData.key(0), SaveData.data);
				SaveData.save(SaveData.key(1), SaveData.data);
			}
		}

		// A failure status returns the manager to idle without granting anything.
		if (PurchaseManager.getStatus() == (byte) -1)
		{
			PurchaseManager.status = (byte) 0;
		}
	}
	/**
	 * Adds amount of a consumable item code to the current player. It then queues a popup reading
	 * "name X amount" that is anchored on a temporary drop. It uses Config.itemData and kind 0,
	 * where the equipment helpers use equipData and kind 1. Any exception, such as a code outside
	 * itemData, is only printed, and the steps after it are skipped.
	 */
	public static void giveItem(int code, int amount){
		GameObject obj = Game.getBlueprint(Destructible.itemBlueprint);
		if (obj instanceof Destructible) {
			Destructible drop = (Destructible) Game.instantiate(obj, false);
			if (drop != null) {
				try {
					drop.shortValues[7] = Config.itemData[code][0];
					drop.values[14] = 0;
					drop.values[15] = code;
					
					Item item = Item.create((short) 0, (short) code);
					Game.players[Game.playerIndex].addItem(item, amount);
					Game.popups.addElement(new Popup(4 ,item.getName() +
							"X" + amount, 0, 0, drop));

					// The drop only serves as a popup anchor, so its flags are changed the same
					// way as in the other helpers.
					drop.clearFlag(16);
					drop.clearFlag(8);
					drop.setFlag(8192);
				} catch (Exception e) {
					System.out.println("出错");
				}
				
			}
		} else {
			System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
		}
	}
	/**
	 * Gives equipment built by Item.fromCode through pickUp, with no popup.
	 */
	public static void grantItemDirect(int itemCode, int amount) {
		GameObject obj = Game.getBlueprint(Destructible.itemBlueprint);
		if (obj instanceof Destructible) {
			Destructible drop = (Destructible) Game.instantiate(obj, false);
			if (drop != null) {
				drop.shortValues[7] = Config.equipData[itemCode][0];
				drop.values[14] = 1;
				drop.values[16] = 0;
				drop.values[15] = itemCode;

				Item item = Item.fromCode(itemCode, amount);
				Game.players[Game.playerIndex].pickUp(item, true, drop);

				drop.clearFlag(16);
				drop.clearFlag(8);
				drop.setFlag(8192);
			}
		} else {
			System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
		}
	}
	/**
	 * Same as grantItemDirect, then the player uses the item straight away.
	 */
	public static void grantAndUse(int itemCode, int amount) {
		GameObject obj = Game.getBlueprint(Destructible.itemBlueprint);
		if (obj instanceof Destructible) {
			Destructible drop = (Destructible) Game.instantiate(obj, false);
			if (drop != null) {
				drop.shortValues[7] = Config.equipData[itemCode][0];
				drop.values[14] = 1;
				drop.values[16] = 0;
				drop.values[15] = itemCode;

				Item item = Item.fromCode(itemCode, amount);
				Game.players[Game.playerIndex].pickUp(item, true, drop);
				
				Game.players[Game.playerIndex].useItem(item);

				drop.clearFlag(16);
				drop.clearFlag(8);
				drop.setFlag(8192);
			}
		} else {
			System.out.println(">>ERROR: XDestructible 物品蓝本为无效蓝本!!");
		}
	}
	/**
	 * Roles 0 to 2 map to goods 9 to 11; for example, role 1 reads purchasedFlags[0][10]. Role 3
	 * or above, or any negative role, throws ArrayIndexOutOfBoundsException, because the row has
	 * 12 entries.
	 */
	public static boolean isUnlocked(int role){
		return purchasedFlags[0][role + 9];
	}
	
	// 每项: { 类型, 索引, 数量 }
	public static short itemEffects[][][] =
	{
			{
				{ 0, 23, 500 }, { 0, 0, 5 }, { 0, 3, 5 }
			},

			{ 
				{ 0, 23, 1000 }, { 1, 3, 1 },
						{ 0, 0, 10 }, { 0, 3, 10 }

			},

			{ 			
				{ 0, 23, 1500 }, 
				{ 1, 12, 1 },
				{ 0, 1, 10 }, 
				{ 0, 4, 10 } 
			},

			{ 
				{ 0, 23, 2000 }, 
				{ 1, 32, 1 },
				{ 0, 2, 10 }, 
				{ 0, 5, 10 } 
			},
			
			{
					{ 0, 23, 3000 }, 
					{ 1, 4, 1 },
					{ 1, 15, 1 }, 
					{ 1, 25, 1 },
					{ 1, 35, 1 } 						
			}
	};
	/**
	 * In this code requestPurchase only ever returns codeOk or codeNoFunds.
	 */
	public static int codeStart = 1, codeOk = 2, codeCancel = 3,
			codeNoFunds = 4;

	public final static int costTable[][] = { 
		{ 20, 20, 20, 20, 20, 20, 20, 20, 20,20, 20 },
		{ 0, 0, 0, 0, 0 } 
		};
	/**
	 * Per-good increment added to purchaseCount by handleResult.
	 */
	public final static int stepTable[][] = { 
		{ 2, 2, 2, 2, 2, 2, 2, 2, 2,2, 2, 2},
		{ 0, 0, 0, 0, 0 } 
		};
}
