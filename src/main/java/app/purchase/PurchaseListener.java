/*
 * Turns billing SDK callbacks into PurchaseManager.status changes and then notifies
 * GameActivity.onPurchaseEvent. A billing result of 102, 104 or 1001 sets status 100 and posts
 * event 3; any other code posts event 4 and leaves status at 0. A query result of 101 also sets
 * status 100, which handleResult then treats like a completed purchase. Initialisation is reported
 * through PurchaseHandler as message 10000 instead of a direct call. Result text is built from the
 * SDK's reason text and the optional map fields, then printed.
 */
package app.purchase;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public final class PurchaseListener
	implements OnPurchaseListener
{
	private final String logTag = "IAPListener";
	private GameActivity activity;
	private PurchaseHandler handler;

	public PurchaseListener(Context context, PurchaseHandler paramPurchaseHandler)
	{
		activity = (GameActivity)context;
		handler = paramPurchaseHandler;
	}

	/**
	 * The download and apply hooks are required by OnPurchaseListener and do nothing here.
	 */
	@Override
	public final void onAfterApply()
	{
	}

	@Override
	public final void onAfterDownload()
	{
	}

	@Override
	public final void onBeforeApply()
	{
	}

	@Override
	public final void onBeforeDownload()
	{
	}

	@Override
	public final void onBillingFinish(int paramInt, HashMap paramHashMap)
	{
		Log.d("IAPListener", "billing finish, status code = " + paramInt);
		String str1 = "\u8ba2\u8d2d\u7ed3\u679c\uff1a\u8ba2\u8d2d\u6210\u529f";
		Message localMessage = this.handler.obtainMessage(10001);
		// A null map still counts as a success; only the printed text loses its details.
		if ((paramInt == 102) || (paramInt == 104) || (paramInt == 1001))
		{
			if (paramHashMap != null)
			{
				// Each optional field (LeftDay, OrderId, Paycode, TradeID, OrderType) is appended
				// only when present and non-blank.
				String localObject = (String)paramHashMap.get("LeftDay");
				if ((localObject != null) && (((String)localObject).trim().length() != 0))
				{
					str1 = str1 + "," + "\u5269\u4f59\u65f6\u95f4 \uff1a " + localObject;
				}
				String str2 = (String)paramHashMap.get("OrderId");
				if ((str2 != null) && (str2.trim().length() != 0)) 
				{
					str1 = str1 + "," + "OrderID \uff1a " + str2;
				}
				
				String str3 = (String)paramHashMap.get("Paycode");
				if ((str3 != null) && (str3.trim().length() != 0)) 
				{
					str1 = str1 + "," + "Paycode:" + str3;
				}
				
				String str4 = (String)paramHashMap.get("TradeID");
				if ((str4 != null) && (str4.trim().length() != 0)) 
				{
					str1 = str1 + "," + "tradeID:" + str4;
				}
				
				String str5 = (String)paramHashMap.get("OrderType");
				if ((str5 != null) && (str5.trim().length() != 0)) 
				{
					str1 = str1 + "," + "ORDERTYPE:" + str5;
				}
			}
			// Status 100 is what GoodsTable.handleResult waits for before granting.
			PurchaseManager.markPurchased();
			PurchaseEvents.post(3);
		}
		else
		{
			str1 = "\u8ba2\u8d2d\u7ed3\u679c\uff1a" + Purchase.getReason(paramInt);
			str1 = "\u8ba2\u8d2d\u7ed3\u679c\uff1a" + Purchase.getReason(paramInt);
			// Status ends at 0, so the manager is idle and the next requestPurchase can order
			// again.
			PurchaseManager.status = -1;
			PurchaseManager.status = 0;
			PurchaseEvents.post(4);
		}
		// The activity is notified on both paths.
		activity.onPurchaseEvent();
		System.out.println(str1);
	}

	@Override
	public final void onInitFinish(int paramInt)
	{
		Log.d("IAPListener", "Init finish, status code = " + paramInt);
		// The result text travels as the message object and reaches PurchaseHandler, which handles
		// code 10000.
		Message localMessage = this.handler.obtainMessage(10000);
		String str = "\u521d\u59cb\u5316\u7ed3\u679c\uff1a" + Purchase.getReason(paramInt);
		localMessage.obj = str;
		localMessage.sendToTarget();
	}

	@Override
	public final void onQueryFinish(int paramInt, HashMap paramHashMap)
	{
		Log.d("IAPListener", "license finish, status code = " + paramInt);
		Message localMessage = this.handler.obtainMessage(10002);
		String str1 = "\u67e5\u8be2\u6210\u529f,\u8be5\u5546\u54c1\u5df2\u8d2d\u4e70";
		// Only 101 is treated as success here, and it sets the same status 100 as a completed
		// billing.
		if (paramInt == 101)
		{
			String localObject = (String)paramHashMap.get("LeftDay");
			if ((localObject != null) && (((String)localObject).trim().length() != 0))
			{
				str1 = str1 + "," + "\u5269\u4f59\u65f6\u95f4 \uff1a " + localObject;
			}
			
			String str2 = (String)paramHashMap.get("OrderId");
			if ((str2 != null) && (str2.trim().length() != 0)) 
			{
				str1 = str1 + "," + "OrderID \uff1a " + str2;
			}
			
			String str3 = (String)paramHashMap.get("Paycode");
			if ((str3 != null) && (str3.trim().length() != 0)) 
			{
				str1 = str1 + "," + "Paycode:" + str3;
			}
			PurchaseManager.status = 100;
		}
		else
		{
			str1 = "\u67e5\u8be2\u7ed3\u679c\uff1a" + Purchase.getReason(paramInt);
			PurchaseManager.status = 0;
		}
		System.out.println(str1);
		activity.onPurchaseEvent();
	}

	@Override
	public final void onUnsubscribeFinish(int paramInt)
	{
		// Unsubscribing only prints the reason and notifies the activity; status is left
		// unchanged.
		String str = "\u9000\u8ba2\u7ed3\u679c\uff1a" + Purchase.getReason(paramInt);
		System.out.println(str);
		activity.onPurchaseEvent();
	}
}
