/*
 * Draws lcdui images onto the Android Canvas set last, turning the MIDP anchor into a top-left
 * corner before drawing with one shared filtering paint.
 */
package com.yc.framework.plugin.midp.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics drawing on an Android Canvas. Images are drawn with bitmapPaint.
 */
public class AndroidGraphics extends Graphics {
	public static Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Canvas canvas;

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void drawImage(Image img, int x, int y, int anchor) {
		// Works only for AndroidImage, and only after setCanvas has run.
		Bitmap bitmap = ((AndroidImage) img).getBitmap();
		// HCENTER wins over RIGHT; otherwise x stays the left edge. A 40-wide image at x=100 with
		// HCENTER starts at 80.
		if ((anchor & HCENTER) != 0) {
			x -= bitmap.getWidth() / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= bitmap.getWidth();
		}
		if ((anchor & VCENTER) != 0) {
			y -= bitmap.getHeight() / 2;
		} else if ((anchor & BOTTOM) != 0) {
			y -= bitmap.getHeight();
		}
		canvas.drawBitmap(bitmap, x, y, bitmapPaint);
	}
}
