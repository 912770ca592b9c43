package javax.microedition.lcdui;

import android.view.View;

/**
 * A screen that the PluginHost can show in the activity.
 */
public abstract class Displayable {

	public abstract View getView();

	/** Called when the screen is shown again after a pause. */
	public abstract void showNotify();

	/** Called when the screen is hidden by a pause. */
	public abstract void hideNotify();
}
