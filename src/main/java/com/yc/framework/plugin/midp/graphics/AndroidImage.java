package com.yc.framework.plugin.midp.graphics;

import android.graphics.Bitmap;

import javax.microedition.lcdui.Image;

/**
 * An lcdui Image held as an Android Bitmap.
 */
public class AndroidImage extends Image {
	private final Bitmap bitmap;

	public AndroidImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}
}
