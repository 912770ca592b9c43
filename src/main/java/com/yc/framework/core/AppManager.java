/*
 * Process-wide singleton that reads the packaged JAR manifest, picks a MIDlet class from it and
 * runs that MIDlet through its MidletApp wrapper. readManifest needs setActivity first, since it
 * reads assets and shows toasts and dialogs through the activity context. Pause, resume and
 * destroy are guarded by the paused and stopped flags, so a repeated call does not reach the
 * MIDlet again. Each change of app state is reported through EngineBridge.notifyStateChanged.
 */
package com.yc.framework.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.yc.framework.bridge.ActivityContext;
import com.yc.framework.bridge.LinkHandler;
import com.yc.framework.bridge.MidletApp;
import com.yc.framework.plugin.gcf.util.GcfHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppManager {
	/**
	 * Created by the first getInstance call and shared after that, so a recreated activity sees
	 * the same current app and flags.
	 */
	private static AppManager instance;
	private MidletApp currentApp;
	private ActivityContext activityContext;
	/**
	 * While true, a manifest with exactly one MIDlet is loaded straight away; nothing in this
	 * class sets it false.
	 */
	private boolean autoStart = true;
	private boolean paused = false;
	/**
	 * Starts true and turns false only after loadMidlet instantiates a class; destroyCurrentApp
	 * sets it back, so the MIDlet is destroyed at most once per load.
	 */
	private boolean stopped = true;
	private LinkHandler linkHandler;
	private GcfHelper gcfHelper;
	/**
	 * Maps MIDlet name to class name in manifest order, which the picker dialog relies on;
	 * package-private along with mainMidletClass.
	 */
	Map midlets = new LinkedHashMap();
	private Map manifestAttributes = new LinkedHashMap();
	String mainMidletClass;

	private AppManager() {
	}
	
	public final static AppManager getInstance(){
		if(instance == null){
			instance = new AppManager();
		}
		return(instance);
	}
	
	public static void initStorage(Activity activity){
		RecordStore.initRecordStore(activity);
	}

	/**
	 * The app is recorded as current before startApp runs, so getCurrentApp already returns it
	 * during start; a null app only logs and returns false.
	 */
	private boolean startMidlet(MidletApp app) {
		if(app != null){
			currentApp = app;
			app.startApp();
			EngineBridge.notifyStateChanged();
		} else{
			Log.w("JAM", "Start Null MIDlet.");
			return false;
		}
		Log.d("JAM", "StartApp " + app.midlet.getClass().getName());
		return true;
	}

	/**
	 * The class needs a public no-argument constructor. On any failure the toast is shown and
	 * currentApp keeps its earlier value, which startMidlet then starts, or rejects with false
	 * when it is still null.
	 */
	final void loadMidlet(String midletClass) {
		try {
			MIDlet midlet = (MIDlet)Class.forName(midletClass).newInstance();
			currentApp = midlet.getMidletAccess();
			EngineBridge.notifyStateChanged();
			this.stopped = false;
		} catch (Exception e) {
			Log.w("JAM", e.toString());
			this.activityContext.showToast("", Toast.LENGTH_SHORT);
		}

		this.startMidlet(this.currentApp);
	}

	public final String getManifestValue(String key) {
		return (String)this.manifestAttributes.get(key);
	}

	public final void setLinkHandler(LinkHandler handler) {
		this.linkHandler = handler;
	}

	public final void setActivity(YiCaiGameActivity activity) {
		this.activityContext = activity;
	}
	
	public final void setGcfHelper(GcfHelper helper) {
		this.gcfHelper = helper;
	}

	/**
	 * Each line is split at its first ':'. Lines matching MIDlet-<digit> are "name, icon,
	 * class"; every other line becomes an attribute, and a repeated key keeps the last value.
	 */
	public final void readManifest() {
		try {
			InputStream stream = this.activityContext.getActivity().getAssets().open("META-INF/MANIFEST.MF");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line = null;
			Log.d("JAM", "Start to analyze META-INF/MANIFEST.MF.");

			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}

				int offset = line.indexOf(':');
				if (offset >= 0) {
					String key = line.substring(0, offset).trim();
					String value = line.substring(offset + 1).trim();
					// The pattern is searched in the whole line, not just the key: "MIDlet-1: ..."
					// matches, while "MIDlet-Name" or "MIDlet-Version" fail because no digit
					// follows the dash.
					Pattern pattern = Pattern.compile("\\bMIDlet-\\d");
					Matcher match = pattern.matcher(line);
					if (match.find()) {
						// MIDlet-n: name, icon, class
						int firstComma = value.indexOf(',');
						int lastComma = value.lastIndexOf(',');
						// Example "Game, /i.png, com.x.Main" gives name "Game" and class
						// "com.x.Main"; with a single comma both indexes are equal and the text
						// still splits into name and class.
						if (firstComma >= 0 && lastComma >= 0) {
							String name = value.substring(0, firstComma).trim();
							value.substring(firstComma + 1, lastComma).trim();
							String midletClass = value.substring(lastComma + 1).trim();
							// A repeated name replaces the class but keeps its first position in
							// the map.
							this.midlets.put(name, midletClass);
							Log.d("JAM", "The midlet " + line + " has added.");
						} else {
							Log.w("JAM", "The midlet " + key + ":" + value + " where p1=" + firstComma + " p2=" + lastComma);
						}
					} else {
						this.manifestAttributes.put(key, value);
					}
				}
			}
			reader.close();

			// Zero MIDlets shows a toast, one is loaded directly when autoStart is set, and more
			// open a chooser.
			if(this.midlets.isEmpty()) {
				Log.w("JAM", "No midlets found in MANIFEST.MF.");
				Toast.makeText(this.activityContext.getActivity(), "", Toast.LENGTH_LONG).show();
			} else if(this.midlets.size() == 1) {
				this.mainMidletClass = (String)this.midlets.values().toArray()[0];
				if(this.autoStart) {
					this.loadMidlet(this.mainMidletClass);
				}
			} else {
				// The array keeps the map's order, so the chooser lists names as they first appear
				// in the manifest.
				String[] names = new String[midlets.keySet().size()];
				midlets.keySet().toArray(names);
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activityContext.getActivity());
				builder.setTitle("");
				builder.setItems(names, new MidletPickerListener(this, names));
				builder.create().show();
			}
		} catch (IOException e) {
			// Reached when the asset is missing or unreadable; no MIDlet is loaded and the maps
			// keep whatever lines were already read.
			Log.w("JAM", "MANIFEST.MF may not exist or invalid.");
			this.activityContext.showToast("", 2000);
		}

	}

	public final boolean openLink(String url) throws ConnectionNotFoundException {
		// Without a handler nothing is opened and false is returned; the handler's
		// ConnectionNotFoundException passes through to the caller.
		return this.linkHandler != null?this.linkHandler.openUrl(url):false;
	}

	public final void destroyCurrentApp() {
		// Guarded by stopped, so a second call, or one after a failed load, skips destroyApp; the
		// maps below are cleared either way, so getManifestValue returns null until readManifest
		// runs again.
		if(this.currentApp != null && stopped == false) {
			stopped = true;
			currentApp.destroyApp();
			EngineBridge.notifyStateChanged();
			Log.d("JAM", "DestroyApp " + currentApp.midlet.getClass().getName());
		}

		this.manifestAttributes.clear();
		this.midlets.clear();
	}

	public final void handleBack() {
		// Delegates to the activity, whose exitApp ends the process.
		this.activityContext.exitApp();
	}

	public final void pauseApp() {
		// Plugin pausing is skipped when no displayable is shown, but paused is still set, so
		// resumeApp will act later.
		if(this.currentApp != null && !this.paused) {
			this.paused = true;
			EngineBridge.notifyStateChanged();
			if(PluginHost.instance.getCurrentDisplayable() != null) {
				PluginHost.instance.pause();
			}

			Log.d("JAM", "PauseApp " + currentApp.midlet.getClass().getName());
		}

	}

	public final void resumeApp() {
		if(currentApp != null && this.paused) {
			this.paused = false;
			EngineBridge.notifyStateChanged();
			// Focus goes back to the displayable's view before the plugin host resumes; with no
			// view, only the flag and the notification change.
			Displayable current = PluginHost.instance.getCurrentDisplayable();
			if(current != null && current.getView() != null) {
				current.getView().requestFocus();
				PluginHost.instance.resume();
			}

			Log.d("JAM", "ResumeApp " + currentApp.midlet.getClass().getName());
		}
	}

	public final MidletApp getCurrentApp(){
		return(currentApp);
	}
	
	public final boolean isAutoStart(){
		return autoStart;
	}
	
	public final ActivityContext getActivityContext(){
		return activityContext;
	}
	
	public final GcfHelper getGcfHelper(){
		return gcfHelper;
	}
	
	public final boolean isPaused(){
		return(paused);
	}
	
	public final boolean isStopped(){
		return stopped;
	}
	
	private static final int[] cache = new int[100];
}
