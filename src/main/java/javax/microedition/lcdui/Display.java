package javax.microedition.lcdui;

import com.yc.framework.core.PluginHost;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's display: setCurrent shows a screen in the activity through the PluginHost.
 */
public class Display {
	private static final Display display = new Display();

	public static Display getDisplay(MIDlet midlet) {
		return display;
	}

	public void setCurrent(Displayable displayable) {
		PluginHost.instance.setCurrent(displayable);
	}
}
