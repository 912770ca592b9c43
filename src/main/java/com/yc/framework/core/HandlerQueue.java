package com.yc.framework.core;

/**
 * Start-up tasks run on the activity's handler once onCreate has returned.
 */
final class HandlerQueue {

	static boolean isAvailable() {
		return YiCaiGameActivity.instance != null;
	}

	static void add(Runnable task) {
		YiCaiGameActivity.instance.getHandler().post(task);
	}

	/** Drops every task and frame still waiting on the handler. */
	static void release() {
		YiCaiGameActivity.instance.getHandler().removeCallbacksAndMessages(null);
	}
}
