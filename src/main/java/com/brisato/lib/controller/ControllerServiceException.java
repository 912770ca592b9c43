package com.brisato.lib.controller;

/**
 * The controller service cannot be used, for example because the driver is not installed.
 */
public class ControllerServiceException extends Exception {
	public ControllerServiceException(String message) {
		super(message);
	}
}
