package app.data;

import android.graphics.Bitmap;

import app.image.AssetBitmapLoader;

import com.yc.framework.plugin.midp.graphics.AndroidImage;

import javax.microedition.lcdui.Image;

/**
 * Loads the picture NAME from the assets at png/NAME.png; null when it is missing.
 */
public final class ImageLoader {
	public static Image load(String name) {
		Bitmap bitmap = AssetBitmapLoader.loadBitmap("png/" + name + ".png");
		return bitmap == null ? null : new AndroidImage(bitmap);
	}
}
