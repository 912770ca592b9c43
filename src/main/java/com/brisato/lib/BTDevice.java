package com.brisato.lib;

/**
 * An input device known to the controller service.
 */
public class BTDevice {
	protected String deviceAddr;
	protected String deviceName;
	protected int deviceType;
	protected boolean isExternal;
	protected boolean isConnected;
	protected int deviceId;
	protected DeviceInfo mDeviceInfo;
	protected int deviceSource;
}
