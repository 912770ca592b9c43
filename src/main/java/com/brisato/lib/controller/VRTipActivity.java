/*
 * Builds a centered TextView from the intent's extras and arms a one-shot Handler timeout in
 * onCreate. onDestroy removes that timeout, so it cannot call finish after the activity is gone.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The exit prompt: it shows textStr; closeKey pressed again within delay ms answers 101,
 * otherwise it closes without an answer.
 */
public class VRTipActivity extends Activity {
	/**
	 * A Handler made without a looper binds to the creating thread's looper, so timeout runs on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private int closeKey;
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("textStr"));
		text.setTextSize(24);
		text.setGravity(Gravity.CENTER);
		setContentView(text);
		closeKey = getIntent().getIntExtra("closeKey", KeyEvent.KEYCODE_BACK);
		// Without the extras, the close key is Back and the timeout is 3000 ms.
		handler.postDelayed(timeout, getIntent().getIntExtra("delay", 3000));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == closeKey) {
			setResult(101);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(timeout);
	}
}
