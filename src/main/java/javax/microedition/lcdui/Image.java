package javax.microedition.lcdui;

/**
 * An immutable picture; see com.yc.framework.plugin.midp.graphics.AndroidImage.
 */
public abstract class Image {
	public abstract int getWidth();
}
