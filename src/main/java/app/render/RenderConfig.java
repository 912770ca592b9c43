package app.render;

/**
 * How the game draws: the Android canvas of the frame being drawn, whether pictures are Android
 * bitmaps (GameImage) and whether the activity renders through OpenGL.
 */
public final class RenderConfig {
	public static android.graphics.Canvas canvas;
	public static boolean bitmapMode;
	public static boolean glEnabled;
}
