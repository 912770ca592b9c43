package com.brisato.lib.controller;

/**
 * The controller service with the settings the SDK's own screens use.
 */
public interface IControllerInternalService extends ControllerService {
	void enableManageFullScreenMode(boolean manage);

	void setAutoDriverCheck(boolean check);

	void setEnablePush(boolean enable);

	void setStickListener(OnStickListener listener);
}
