package com.yc.framework.bridge;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Opens a link on behalf of the running MIDlet (MIDlet.platformRequest).
 */
public interface LinkHandler {
	boolean openUrl(String url) throws ConnectionNotFoundException;
}
