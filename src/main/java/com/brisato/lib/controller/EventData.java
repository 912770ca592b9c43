package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * An event kept as a Bundle, so that it can be handed on and rebuilt from it.
 */
public class EventData {
	protected Bundle data;

	public EventData() {
		data = new Bundle();
	}

	public EventData(Bundle data) {
		this.data = data == null ? new Bundle() : data;
	}
}
