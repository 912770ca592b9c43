package javax.microedition.lcdui;

/**
 * Drawing target of Canvas.paint. The anchor of drawImage picks which point of the image lies at
 * (x, y); 0 means TOP|LEFT.
 */
public abstract class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	public abstract void drawImage(Image img, int x, int y, int anchor);
}
