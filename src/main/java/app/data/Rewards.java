package app.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.yc.framework.plugin.midp.graphics.AndroidImage;

import javax.microedition.lcdui.Image;

/**
 * The slot screen's pictures. The four slots are the four shard kinds (material codes 4 to 7);
 * each subtitle shows how many of its kind the player has.
 */
public final class Rewards {
	public static Image slotFrame;
	public static Image[] icons = new Image[4];
	public static Image[] titles = new Image[4];
	public static Image[] subtitles = new Image[4];
	public static int[] selected = new int[1];

	/** The frame, icons and titles are loaded once; the subtitles are drawn anew each time. */
	public static void refresh() {
		if (slotFrame == null) {
			slotFrame = ImageLoader.load("frame");
			for (int i = 0; i < 4; i++) {
				icons[i] = ImageLoader.load("icon" + i);
				titles[i] = ImageLoader.load("title" + i);
			}
		}
		Bitmap base = ((AndroidImage) ImageLoader.load("subtitle")).getBitmap();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(22);
		for (int i = 0; i < 4; i++) {
			Bitmap subtitle = base.copy(Bitmap.Config.ARGB_8888, true);
			int count = Game.players[Game.playerIndex].bag[0][4 + i];
			new android.graphics.Canvas(subtitle).drawText(Config.itemNames[4 + i] + " X" + count, 6, 22, paint);
			subtitles[i] = new AndroidImage(subtitle);
		}
	}
}
