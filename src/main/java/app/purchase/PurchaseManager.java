/*
 * Wraps the SDK's Purchase singleton and owns status, the state shared by GoodsTable and
 * PurchaseListener. init must run before orderItem, because it creates the listener and obtains
 * purchase. setAppInfo is called before the SDK's init, and failures of either are only printed.
 * Callers then read status through getStatus or the field directly.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

import mm.purchasesdk.Purchase;

public final class PurchaseManager
{
	public static Purchase purchase;
	private static PurchaseListener listener;
	private static int productNum;
	private static String paycode;

	// 0 空闲，50 等待计费结果，100 购买成功，-1 失败
	public static byte status = 0;

	public static byte getStatus()
	{
		return status;
	}
	
	public static void init(Activity activity)
	{
		PurchaseHandler handler = new PurchaseHandler(activity);
		
		// Values are read from the "data" preferences, falling back to the given defaults.
		paycode = GameActivity.instance.getSharedPreferences("data", 0).getString("Paycode", "000000000000");
		productNum = GameActivity.instance.getSharedPreferences("data", 0).getInt("ProductNUM", 1);

		listener = new PurchaseListener(activity, handler);
		purchase = Purchase.getInstance();
		try
		{
			purchase.setAppInfo("YOUR_APP_ID", "YOUR_APP_KEY");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			purchase.init(activity, listener);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void orderItem(Context context, String paycode)
	{
		try
		{
			// Orders quantity 1 of the paycode; the result comes back through the listener.
			// Exceptions are only printed.
			purchase.order(context, paycode, 1, listener);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by PurchaseListener when billing succeeds.
	 */
	public static void markPurchased()
	{
		PurchaseManager.status = 100;
	}

}
