/*
 * Receives messages from PurchaseListener on the Handler's thread. Only code 10000, sent when SDK
 * initialisation finishes, is handled, by calling GameActivity.onPurchaseEvent; other codes are
 * ignored.
 */
package app.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ycgame.mrwj.ydmm.brisato.GameActivity;

public final class PurchaseHandler extends Handler
{
	private GameActivity activity;

	public PurchaseHandler(Activity activity)
	{
		this.activity = (GameActivity)activity;
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		// 计费初始化完成
		case 10000:
		{
			Object reason = msg.obj;
			activity.onPurchaseEvent();
			break;
		}
		}
	}
}
