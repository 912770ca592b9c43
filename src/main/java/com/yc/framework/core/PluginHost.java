package com.yc.framework.core;

import android.view.View;

import javax.microedition.lcdui.Displayable;

/**
 * Shows the MIDlet's current screen in the activity and passes the app's pause and resume on to
 * it.
 */
public final class PluginHost {
	public static PluginHost instance;
	private final YiCaiGameActivity activity;
	private Displayable current;

	private PluginHost(YiCaiGameActivity activity) {
		this.activity = activity;
	}

	static void init(YiCaiGameActivity activity) {
		instance = new PluginHost(activity);
	}

	public Displayable getCurrentDisplayable() {
		return current;
	}

	public void setCurrent(Displayable displayable) {
		current = displayable;
		View view = displayable.getView();
		activity.rootView = view;
		activity.setContentView(view);
		view.requestFocus();
	}

	public void pause() {
		current.hideNotify();
	}

	public void resume() {
		current.showNotify();
	}

	public void release() {
		current = null;
	}
}
