/*
 * Lists what the runtime side can ask of the activity: its root view and main-thread handler, five
 * system service managers, toasts, views shown over the game, registration of edit fields, and
 * closing the app.
 */
package com.yc.framework.bridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

/**
 * What the activity offers the MIDP runtime and its plug-ins.
 */
public interface ActivityContext {
	void showOverlayView(View view);

	void registerEditText(EditText editText);

	void showToast(String message, int length);

	void exitApp();

	Activity getActivity();

	AudioManager getAudioManager();

	TelephonyManager getTelephonyManager();

	NotificationManager getNotificationManager();

	LocationManager getLocationManager();

	ConnectivityManager getConnectivityManager();

	View getRootView();

	Handler getHandler();
}
