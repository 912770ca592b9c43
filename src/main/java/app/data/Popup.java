package app.data;

/**
 * A text shown for FRAMES frames (see Effects), offset (x, y) from the screen's centre.
 */
public class Popup {
	public static final int FRAMES = 50;
	public final int kind;
	public final String text;
	public final int x;
	public final int y;
	public final Destructible drop;
	public int frames = FRAMES;

	public Popup(int kind, String text, int x, int y, Destructible drop) {
		this.kind = kind;
		this.text = text;
		this.x = x;
		this.y = y;
		this.drop = drop;
	}
}
