package com.brisato.lib.utils;

/**
 * What UpdateManager and its receivers ask of the push service.
 */
interface PushManager {
	PkgUnit getPkgUnit(String pkg);

	void addStatItem(long pushDataId, int state);

	/** How many more times the message may be shown; below 0 none. */
	int getPushCount(PushData data, String pkg);

	/** The message's place among its package's messages; below 0 it is not there. */
	int getPushIndex(PushData data, String pkg);

	/** The message was used: it is dropped. */
	void setPushState(long pushDataId, boolean failed);

	/** A package was added or removed. */
	void removePackage(String pkg);
}
