/*
 * Decodes the file from the push_path extra into an ImageView and keeps the bitmap so that release
 * can recycle it. The confirm keys report the push id to the recommendation service when one is
 * set, then close the page.
 */
package com.brisato.lib.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.brisato.lib.controller.InfoActivity;

/**
 * The recommendation picture (extra push_path). OK or A acts on its message (extra push_id)
 * through the recommendation service.
 */
public class InfoPageMode3 extends InfoPage {
	private Bitmap picture;

	public InfoPageMode3(InfoActivity activity) {
		super(activity);
	}

	@Override
	public void initView() {
		// decodeFile returns null when the file is missing or cannot be decoded; the view then
		// shows only its black background.
		picture = BitmapFactory.decodeFile(activity.getIntent().getStringExtra("push_path"));
		ImageView view = new ImageView(activity);
		view.setImageBitmap(picture);
		view.setBackgroundColor(Color.BLACK);
		activity.setContentView(view);
	}

	@Override
	protected boolean handleKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			if (recomdService != null) {
				// Without the extra, the id sent is -1.
				recomdService.handlePushData(activity.getIntent().getIntExtra("push_id", -1), true);
			}
			activity.finish();
			return true;
		}
		return super.handleKey(keyCode);
	}

	@Override
	public void release() {
		super.release();
		if (picture != null) {
			picture.recycle();
		}
	}
}
