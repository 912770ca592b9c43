package com.yc.framework.core;

import android.os.Handler;

import javax.microedition.lcdui.Displayable;

/**
 * The frame loop. While the MIDlet runs (loaded, started and not paused) it redraws the current
 * screen every FRAME_MILLIS on the activity's handler.
 */
final class EngineBridge {
	static final int FRAME_MILLIS = 40;

	static final Runnable frame = new Runnable() {
		@Override
		public void run() {
			Displayable current = PluginHost.instance.getCurrentDisplayable();
			if (current != null) {
				current.getView().invalidate();
			}
			YiCaiGameActivity.instance.getHandler().postDelayed(this, FRAME_MILLIS);
		}
	};

	/** Starts or stops the frames after AppManager changed its flags. */
	static void notifyStateChanged() {
		Handler handler = YiCaiGameActivity.instance.getHandler();
		handler.removeCallbacks(frame);
		AppManager manager = AppManager.getInstance();
		if (manager.getCurrentApp() != null && !manager.isPaused() && !manager.isStopped()) {
			handler.post(frame);
		}
	}

	static void shutdown() {
		YiCaiGameActivity.instance.getHandler().removeCallbacks(frame);
	}
}
