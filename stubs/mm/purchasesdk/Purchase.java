package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the billing SDK. init answers onInitFinish(INIT_OK). No payment can be made here:
 * order answers onBillingFinish(BILLING_FAILED), unpaid. Only a test's own call to
 * payNextOrderForTest makes the next order answer BILLING_OK, with its paycode.
 */
public class Purchase {
	public static final int INIT_OK = 100;
	public static final int BILLING_OK = 102;
	public static final int BILLING_FAILED = 401;
	private static Purchase instance;
	private boolean payNextOrder;
	private String appId;
	private String appKey;

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String paycode, int count, OnPurchaseListener listener) {
		if (payNextOrder) {
			payNextOrder = false;
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Paycode", paycode);
			listener.onBillingFinish(BILLING_OK, result);
		} else {
			listener.onBillingFinish(BILLING_FAILED, null);
		}
	}

	/** Test only: the next order is answered as paid. */
	public void payNextOrderForTest() {
		payNextOrder = true;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case BILLING_OK:
			return "订购成功";
		case BILLING_FAILED:
			return "未付费";
		default:
			return "未知结果 " + code;
		}
	}
}
