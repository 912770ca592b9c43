package com.brisato.lib.utils;

/**
 * The push server's addresses under BrisatoConfig.serverUrl. Types: 0 the newest message time,
 * 1 the messages, 2 a picture, 3 the stats, 4 a big picture.
 */
public class UrlBuilder {
	private static final String[] paths = { "/push/time", "/push/list", "/push/img", "/push/stat", "/push/bigimg" };

	public static String buildUrl(int type) {
		return BrisatoConfig.getInstance().serverUrl + paths[type];
	}
}
