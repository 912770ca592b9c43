/*
 * Draws four reward slots, each made of a frame image bottom-centred at its node point, an icon
 * bitmap painted straight onto the Android canvas, and title and subtitle images anchored
 * top-left. Only the slot whose index equals Rewards.selected[0] keeps its colours; the others
 * pass through a zero-saturation colour filter and so appear in grayscale.
 */
package app.effect;

import app.render.RenderConfig;

import app.data.Rewards;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.yc.framework.plugin.midp.graphics.AndroidImage;

import javax.microedition.lcdui.Graphics;

/** 插槽图标渲染器（带色彩矩阵滤镜） */
public final class SlotIconRenderer {
	static ColorMatrix saturationMatrix = new ColorMatrix();
	static ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(saturationMatrix);
	static Paint paint = new Paint();

	/**
	 * 绘制插槽图标（饱和度滤镜）
	 * 
	 * @param g Graphics
	 */
	public static void drawSlotIcons(Graphics g) {
		// 图标坐标 {x, y} 数组
		int[][] iconPositions = {
			{50, 70}, {290, 150}, {600, 105}, {900, 120}
		};
		// 框位置 {x, y} 数组
		int[][] nodePositions = {
			{200, 570}, {500, 570}, {800, 570}, {1100, 570}
		};
		// 标题位置 {x, y} 数组
		int[][] titlePositions = {
			{200, 535}, {490, 535}, {790, 535}, {1110, 535}
		};
		// 标签位置 {x, y} 数组
		int[][] labelPositions = {
			{100, 570}, {420, 570}, {700, 570}, {1020, 570}
		};

		// 遍历渲染 4 个图标
		for (int i = 0; i < 4; i++) {
			// 绘制插槽框
			int[] nodePos = nodePositions[i];
			// Frame positions are bottom-centre points.
			g.drawImage(Rewards.slotFrame, nodePos[0], nodePos[1], Graphics.HCENTER | Graphics.BOTTOM);

			// 获取图标
			AndroidImage icon = (AndroidImage) Rewards.icons[i];
			// The cast requires each of the first four Rewards.icons entries to be an
			// AndroidImage; any other type throws ClassCastException.
			Bitmap iconBitmap = icon.getBitmap();

			// 未选中的图标以灰度绘制
			paint.reset();
			if (i != Rewards.selected[0]) {
				saturationMatrix.setSaturation(0.0F);
				grayFilter = new ColorMatrixColorFilter(saturationMatrix);
				paint.setColorFilter(grayFilter);
			}

			// 绘制图标位图
			int[] iconPos = iconPositions[i];
			// Drawing on RenderConfig.canvas instead of g lets the Paint's colour filter apply;
			// the icon's top-left corner lands at its icon position.
			RenderConfig.canvas.drawBitmap(iconBitmap, iconPos[0], iconPos[1], paint);

			// 绘制标题
			int[] titlePos = titlePositions[i];
			g.drawImage(Rewards.titles[i], titlePos[0], titlePos[1], Graphics.TOP | Graphics.LEFT);

			// 绘制标签
			int[] labelPos = labelPositions[i];
			g.drawImage(Rewards.subtitles[i], labelPos[0], labelPos[1], Graphics.TOP | Graphics.LEFT);
		}
	}
}
