/*
 * Wraps one image in one of two forms: an Android Bitmap decoded from "bin/jpg/<name>.jpg" in the
 * assets, or an lcdui Image from ImageLoader. RenderConfig.bitmapMode picks the form at the moment
 * create runs. draw, recycle and getWidth each check both the global mode and the instance's
 * useBitmap flag. As a result, an image created in bitmap mode draws nothing and reports width 0
 * once that mode is switched off.
 */
package app.image;

import app.render.RenderConfig;

import app.data.ImageLoader;

import android.graphics.Bitmap;

import com.yc.framework.plugin.midp.graphics.AndroidGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏图片封装类 */
public final class GameImage {

	/** 是否使用 Bitmap 模式 */
	public boolean useBitmap;
	private Image image;
	private Bitmap bitmap;

	/**
	 * 创建游戏图片
	 * 
	 * @param name 图片名称
	 */
	public static GameImage create(String name) {
		GameImage gameImage = new GameImage();
		if (RenderConfig.bitmapMode) {
			gameImage.useBitmap = true;
			gameImage.bitmap = AssetBitmapLoader.loadBitmap("bin/jpg/" + name + ".jpg");
		} else {
			gameImage.useBitmap = false;
			gameImage.image = ImageLoader.load(name);
		}
		return gameImage;
	}

	/**
	 * 回收图片资源
	 * 
	 * @param gameImage 游戏图片
	 */
	public static void recycle(GameImage gameImage) {
		// Null is accepted and ignored, as it is in draw.
		if (gameImage == null) {
			return;
		}
		if (RenderConfig.bitmapMode && gameImage.useBitmap) {
			if (gameImage.bitmap != null) {
				// Once recycled, the reference is dropped, so later draws skip this image and
				// getWidth returns 0.
				gameImage.bitmap.recycle();
			}
			gameImage.bitmap = null;
		} else {
			gameImage.image = null;
		}
	}

	/**
	 * 绘制游戏图片
	 * 
	 * @param g       Graphics
	 * @param gameImage 游戏图片
	 * @param x       X 坐标
	 * @param y       Y 坐标
	 */
	public static void draw(Graphics g, GameImage gameImage, int x, int y) {
		if (gameImage == null) {
			return;
		}
		if (RenderConfig.bitmapMode && gameImage.useBitmap) {
			if (gameImage.bitmap != null) {
				// Bitmap drawing goes straight to RenderConfig.canvas instead of g, and is skipped
				// without error while no canvas is set.
				if (RenderConfig.canvas != null) {
					RenderConfig.canvas.drawBitmap(gameImage.bitmap, x, y, AndroidGraphics.bitmapPaint);
				}
			}
		} else if (gameImage.image != null) {
			g.drawImage(gameImage.image, x, y, 0);
		}
	}

	/** 获取 lcdui 图片 */
	public final Image getImage() {
		return this.image;
	}

	/** 获取 Bitmap 图片 */
	public final Bitmap getBitmap() {
		return this.bitmap;
	}

	/** 获取宽度 */
	public final int getWidth() {
		if (RenderConfig.bitmapMode && this.useBitmap) {
			// A missing form gives width 0; for example, a failed asset load leaves bitmap null.
			return this.bitmap != null ? this.bitmap.getWidth() : 0;
		}
		return this.image != null ? this.image.getWidth() : 0;
	}
}
