/*
 * Wraps an Android InputDevice as a BTDevice, so generic input devices are tracked with the same
 * fields as other devices. An optional DeviceInfo supplies the source and the cursor capabilities.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;

import com.brisato.lib.BTDevice;
import com.brisato.lib.DeviceInfo;

/**
 * 添加一个Input Device在Controller中，并指定这个Input Device的设定
 * 
 *
 */
public class GeneralDevice extends BTDevice {
	/**
	 * Builds an id of the form gen:name:id, so name Pad and id 5 give gen:Pad:5. Two devices with
	 * the same name and id get the same string.
	 */
	public static String getGeneralDeviceId(String name, int deviceID) {
		StringBuilder builder = new StringBuilder();
		builder.append("gen");
		builder.append(":");
		builder.append(name);
		builder.append(":");
		builder.append(deviceID);
		return builder.toString();
	}

	private InputDevice inputDevice;

	public GeneralDevice(InputDevice device, DeviceInfo info) {
		this.deviceAddr = getGeneralDeviceId(device.getName(), device.getId());
		this.deviceName = device.getName();
		this.deviceType = 512;
		this.isExternal = false;
		isConnected = false;
		this.deviceId = device.getId();
		// Without a DeviceInfo the device source keeps its inherited value, and isDefault reports
		// true.
		if (info != null) {
			this.mDeviceInfo = info;
			this.deviceSource = info.getSource();
		}
		this.inputDevice = device;
	}

	public InputDevice getDevice() {
		return inputDevice;
	}

	public boolean isDefault() {
		return mDeviceInfo == null;
	}

	/**
	 * 这个Device是否支持移动指针操作
	 * 
	 * @return
	 */
	public boolean isSupportCurosr() {
		// Returns true as soon as any cursor function entry equals 0. It returns false when there
		// is no DeviceInfo, the array is null or no entry equals 0.
		if (mDeviceInfo != null) {
			int cursorFuncs[] = mDeviceInfo.getCursorFuncs();
			if (cursorFuncs != null) {
				for (int i : cursorFuncs) {
					if (i == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setDevice(InputDevice device) {
		this.inputDevice = device;
	}

}
