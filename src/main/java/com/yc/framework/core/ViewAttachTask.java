package com.yc.framework.core;

import android.view.View;

/**
 * Adds a view to the activity's overlay frame, and the frame to the window on first use.
 */
final class ViewAttachTask implements Runnable {
	private final YiCaiGameActivity activity;
	private final View view;

	ViewAttachTask(YiCaiGameActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void run() {
		if (activity.overlay.getParent() == null) {
			activity.addContentView(activity.overlay, activity.overlay.getLayoutParams());
		}
		activity.overlay.addView(view);
	}
}
