package app.data;

import javax.microedition.lcdui.Image;

/**
 * The intro's pictures and the positions of its two sprites (see ZoomAnimation).
 */
public final class Layout {
	public static Image logo;
	public static Image[] sprites;
	public static int[][] currentPositions;
	public static int[][] targetPositions;
}
