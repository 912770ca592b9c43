/*
 * Runs a two-phase intro animation, one frame per animate call. First the logo bitmap shrinks from
 * scale 5 down to 1 at a growing speed, then two sprites slide horizontally from the initPositions
 * start points toward their targets. animate changes scale, scaleDelta and Layout.currentPositions
 * in place, so resetScale and initPositions must run before each playthrough. It returns true on
 * every frame once the scale is clamped, including the frames in which the sprites are still
 * sliding.
 */
package app.effect;

import app.render.RenderConfig;

import app.data.Layout;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.yc.framework.plugin.midp.graphics.AndroidImage;

import javax.microedition.lcdui.Graphics;

/** 缩放动画 */
public final class ZoomAnimation {
	static int index;
	public static Paint paint = new Paint();
	public static Paint scalePaint = new Paint();
	/** 缩放比例 */
	public static float scale = 5.0F;
	/** 缩放速度增量 */
	public static float scaleDelta = 0.0F;
	static float[] offsets = new float[5];
	static float[] speeds = new float[5];
	static boolean[] done = new boolean[5];

	/** 重置透明度 */
	public static void reset() {
		// Makes the shared paint fully transparent; animate draws the logo with scalePaint, not
		// with this paint.
		index = 0;
		paint.reset();
		paint.setAlpha(0);
	}

	/**
	 * 缩放动画帧
	 * 
	 * @param g Graphics
	 * @return 是否完成
	 */
	public static boolean animate(Graphics g) {
		Bitmap bitmap = ((AndroidImage) Layout.logo).getBitmap();

		// 保存 Canvas
		RenderConfig.canvas.save();

		// 更新缩放值
		scale = (float) (scale - (0.08 + scaleDelta));
		scaleDelta = (float) (scaleDelta + 0.02);

		// 检查缩放是否完成
		boolean complete = false;
		if (scale < 1.0F) {
			scale = 1.0F;
			complete = true;
		}

		// 应用缩放
		float centerX = bitmap.getWidth() / 2;
		float centerY = bitmap.getHeight() / 2;
		RenderConfig.canvas.scale(scale, scale, centerX, centerY);

		// 绘制位图
		RenderConfig.canvas.drawBitmap(bitmap, 50.0F, 50.0F, scalePaint);

		// 恢复 Canvas
		RenderConfig.canvas.restore();

		// 绘制动画层
		if (complete) {
			for (int i = 0; i < 2; i++) {
				// 计算偏移
				int[] current = Layout.currentPositions[i];
				int x = current[0];
				int[] target = Layout.targetPositions[i];
				int diffX = target[0] - x;

				// 更新位置：每帧移动剩余距离的约四分之一
				current[0] = (diffX > 0 ? diffX + 3 >> 2 : diffX - 3 >> 2) + x;

				// Within 5 pixels the sprite snaps to its target, y included; y is not moved
				// otherwise.
				if (Math.abs(diffX) < 5) {
					current[0] = target[0];
					current[1] = target[1];
					complete = true;
				}
				g.drawImage(Layout.sprites[i], current[0], current[1], 0);
			}
		}
		return complete;
	}

	/**
	 * Returns a constant false; animate's return value is what reports completion.
	 */
	public static boolean isComplete() {
		return false;
	}

	/**
	 * 初始化动画位置
	 */
	public static void initPositions() {
		// 起始位置 {x, y} 数组
		int[][] startPositions = {
			{-500, 145}, {1580, 23}
		};
		Layout.currentPositions = startPositions;

		// 目标位置 {x, y} 数组
		int[][] targetPositions = {
			{520, 145}, {0, 23}
		};
		Layout.targetPositions = targetPositions;
	}

	public static boolean isPaused() {
		return false;
	}

	/**
	 * 重置缩放参数
	 */
	public static void resetScale() {
		scale = 5.0F;
		scaleDelta = 0.0F;
	}

	/**
	 * 重置速度、偏移与完成标志
	 */
	public static void resetFlags() {
		// Each slot gets speed 0.1 and offset 0, and only the first is marked done; fresh arrays
		// replace the old ones rather than being cleared in place.
		float f = 0.1F;
		float[] speedsArray = new float[5];
		speedsArray[0] = f;
		speedsArray[1] = f;
		speedsArray[2] = f;
		speedsArray[3] = f;
		speedsArray[4] = f;
		speeds = speedsArray;
		offsets = new float[5];
		boolean[] doneArray = new boolean[5];
		doneArray[0] = true;
		done = doneArray;
	}
}
