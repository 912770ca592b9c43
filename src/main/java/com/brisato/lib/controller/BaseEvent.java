/*
 * Event data that keeps player order, device id and event time both in fields and in the inherited
 * Bundle data, so the event can be rebuilt from a Bundle. The setters write to both places, while
 * the constructors here fill only the fields.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * 在控制器服务中实现事件分发逻辑所使用的数据对象，包含了两个参数，<br/>
 * 1. playerOrder，在游戏场景中，这些参数用于区分和建立当前手柄事件由哪个用户发出<br/>
 * 2. eventTime，当前事件的发生时间<br/>
 * 
 *
 */
public class BaseEvent extends EventData {
	public static final int BRISATO_EVENT_DEVICE_ID = 0xffff;
	public static final int BRISATO_EVENT_META_DATA = 0x8000;
	protected int playerOrder;
	protected int deviceId;
	protected long eventTime;

	public BaseEvent() {
		super();
		// Stamped with time since boot in milliseconds, so it compares only with other
		// SystemClock.uptimeMillis values and not with wall-clock time.
		eventTime = SystemClock.uptimeMillis();
	}

	public BaseEvent(int playerOrder) {
		this();
		this.playerOrder = playerOrder;
	}

	public BaseEvent(Bundle data) {
		super(data);
		// This constructor does not go through this(), so with a null Bundle the event time stays
		// 0 rather than the current uptime, and player order and device id stay 0.
		if (data != null) {
			playerOrder = data.getInt("playerOrder");
			deviceId = data.getInt("deviceId");
			eventTime = data.getLong("eventTime");
		}
	}

	public int getDeviceId() {
		return deviceId;
	}

	public long getEventTime() {
		return eventTime;
	}

	/**
	 * 获取当前事件的用户Id，一般表示为当前第几个用户
	 * 
	 * @return
	 */
	public int getPlayerOrder() {
		return playerOrder;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
		data.putInt("deviceId", deviceId);
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
		data.putLong("eventTime", eventTime);
	}

	public void setPlayerOrder(int playerOrder) {
		this.playerOrder = playerOrder;
		data.putInt("playerOrder", playerOrder);
	}

}
