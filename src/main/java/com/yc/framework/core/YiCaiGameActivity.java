/*
 * Android activity that hosts the MIDlet runtime and serves as AppManager's activity context and
 * link handler. onCreate sets up the window, storage, plugin host and SDK, reads the manifest
 * through AppManager when no MIDlet is loaded, and optionally builds a GL surface. onPause and
 * onResume forward the lifecycle to analytics, AppManager, the GL view and the game controller
 * service. A back press opens an exit dialog that pauses the MIDlet, and exitApp releases the
 * services before ending the process.
 */
package com.yc.framework.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.umeng.analytics.game.UMGameAgent;
import com.yc.framework.bridge.ActivityContext;
import com.yc.framework.bridge.LinkHandler;
import com.yc.framework.plugin.gl.GlRenderer;
import app.data.Game;
import app.render.RenderConfig;
import app.effects.Effects;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Single activity hosting the MIDlet runtime. The static instance is set by onCreate and cleared
 * by onDestroy, and the system-service getters all go through it.
 */
public class YiCaiGameActivity extends Activity implements Handler.Callback, ActivityContext, LinkHandler {

	/**
	 * Reassigned on every onCreate, unlike instance, so it follows the latest activity.
	 */
	private static Resources resources;
	protected ControllerService controllerService;
	public GlRenderer glRenderer;
	GLSurfaceView glSurfaceView;
	public AppManager appManager = AppManager.getInstance();
	private ActivityManager activityManager = null;	
	public static YiCaiGameActivity instance;	
	public static String resourceBase;	
	public static DisplayMetrics displayMetrics;
	public static boolean initialized = false;	
	public FrameLayout overlay;
	View rootView;
	/**
	 * Set once the exit dialog is shown, so further back presses do not stack another one.
	 */
	boolean exitDialogShowing = false;
	/**
	 * registerEditText adds each EditText at most once, compared with equals.
	 */
	ArrayList<EditText> editTexts = new ArrayList<EditText>();
	/**
	 * Created with this as callback on the thread that constructs the activity; handleMessage
	 * returns false, so messages fall to Handler's default handling, while posted tasks run as
	 * usual.
	 */
	private final Handler handler = new Handler(this);

	public static Resources getAppResources(){
		return(resources);
	}

	/**
	 * The MIDlet is paused before the dialog appears, and the dialog cannot be dismissed without
	 * choosing a button.
	 */
	public final void showExitDialog(){
		if(!exitDialogShowing){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert);
			builder.setMessage(R.string.areYouSureToExit);
			builder.setPositiveButton(R.string.confirm, new ConfirmExitListener(this));
			builder.setNegativeButton(R.string.cancel, new CancelExitListener(this));
			builder.setCancelable(false);
			appManager.pauseApp();
			builder.create().show();
			exitDialogShowing = true;
		}
	}

	/**
	 * Attaches the view through the handler, creating the container frame on first use.
	 */
	@Override
	public final void showOverlayView(View view){
		// The frame is built only once, with the static instance as its context, and reused for
		// every later view.
		if(overlay == null){
			overlay = new FrameLayout(instance);
			overlay.setBackgroundColor(Color.BLACK);
			final int overlayId = 792998026;
			overlay.setId(overlayId);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			overlay.setLayoutParams(lp);
		}
		// Attachment runs later on the handler's thread, so the view is not yet shown when this
		// returns.
		handler.post(new ViewAttachTask(this, view));
	}
	
	@Override
	public final void registerEditText(EditText editText){
		if(!editTexts.contains(editText)){
			editTexts.add(editText);
		}
	}

	/**
	* Show message in toast
	*/
	@Override
	public final void showToast(String message, int length){
		Toast.makeText(this, message, length).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EngineBridge.notifyStateChanged();
		Log.d("DroidLib", "onActivityResult:" + requestCode + "|" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// A null data skips the block; a missing or non-numeric ChargeResult makes
				// toString or parseInt throw inside the try, and the trace is only printed.
				if (data != null) {
					Bundle b = data.getExtras(); 
					Object chargeResultA = b.get("ChargeResult"); 
					try {
						Integer.parseInt(chargeResultA.toString()); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				Log.d("JoyLibActivity", resultCode + "" );
				break;
		}
	}

	@Override
	public final boolean openUrl(String url) throws ConnectionNotFoundException {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url.startsWith("tel:")) {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else {
			Log.w("DroidLib", "Not supported " + url);
			throw new ConnectionNotFoundException(url);
		}
		return true;
	}

	@Override
	public final void exitApp() {
		// Teardown runs before finish: the controller is unregistered, notifications 254 and 255
		// are cancelled, then the engine, plugins, SDK and handler queue are released, and the
		// process is ended.
		if (controllerService!=null) {
			controllerService.unregister();
			controllerService=null;
		}
		getNotificationManager().cancel(254);
		getNotificationManager().cancel(255);
		EngineBridge.shutdown();
		PluginHost.instance.release();
		SdkBootstrap.instance.release();
		HandlerQueue.release();
		System.gc();
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public final Activity getActivity() {
		// Returns the static first activity when set, falling back to this only when instance is
		// null.
		if(instance != null){
			return(instance);
		}
		return(this);
	}

	@Override
	public final AudioManager getAudioManager(){
		// This and the other service getters dereference instance, so they require an activity
		// between onCreate and onDestroy.
		return( (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If the controller consumes the event, normal dispatch, including the back handling in
		// onKeyDown, is skipped.
		if (controllerService!=null) {
			boolean brisatoEventHandled = controllerService.handleExternalInput(event);// 将按键事件传递给控制器，ControllerService决定是否处理。
			if (brisatoEventHandled) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final TelephonyManager getTelephonyManager() {
		return( (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Override
	public final NotificationManager getNotificationManager() {
		return((NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Override
	public final LocationManager getLocationManager() {
		return( (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE));
	}

	@Override
	public final ConnectivityManager getConnectivityManager() {
		return((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@Override
	public boolean handleMessage(final Message msg) {
		return(false);
	}

	@Override
	public final View getRootView(){
		return(rootView);
	}

	@Override
	public final Handler getHandler(){
		return(this.handler);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("DroidLib", "Configuration changed.");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Only the first live activity becomes instance; onDestroy clears it for a recreated one.
		super.onCreate(savedInstanceState);
		if(instance == null){
			instance = this;
		}
		resources = getResources();
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(this);
		Game.ck = false;
		initialized = true;
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Log.d("DroidLib", "OnCreate.");
		// Get resource folder base
		try {
			// On a first launch savedInstanceState is null, so this call throws, the message is
			// printed and resourceBase keeps its previous value.
			resourceBase = savedInstanceState.getString("RES_BASE");
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// AppManager must get the activity before readManifest below, which reads assets and shows
		// toasts through it.
		appManager.setActivity(this);
		appManager.setLinkHandler(this);
		// Record storage is set up before the manifest is read, since a single MIDlet is started
		// inside readManifest.
		AppManager.initStorage(instance);   
		// All window setup here, including the title removal, runs before any setContentView,
		// which requestWindowFeature requires.
		instance.getWindow().setBackgroundDrawable(null);
		// Make the screen not lock
		instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Make the app fullscreen
		instance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Remove the title bar
		instance.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The charge-result and controller init tasks are queued only when the queue is available.
		if(HandlerQueue.isAvailable()){
			HandlerQueue.add(new ChargeResultTask(this));
			HandlerQueue.add(new BrisatoInitTask(this));
		}
		PluginHost.init(instance);
		SdkBootstrap.init(instance);
		// AppManager outlives the activity, so a recreated activity with a MIDlet already loaded
		// neither reads the manifest nor starts it again.
		if (appManager.getCurrentApp() == null) {
			appManager.readManifest();
		}
		// Check for GLES enabled.
		if (RenderConfig.glEnabled == true) {
			// A content view is set only in GL mode; glSurfaceView stays null otherwise, so
			// onPause and onResume test the same flag before touching it.
			glSurfaceView = new GLSurfaceView( this );
			glRenderer = new GlRenderer();
			glSurfaceView.setRenderer(glRenderer);
			setContentView(glSurfaceView);
		}
		// May be null; every later use checks for that.
		controllerService = Controller.getControllerService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the activity held in instance clears it, so destroying another one leaves the first
		// registered.
		if(instance == this){
			instance = null;
		}
		Log.d("DroidLib", "OnDestroy.");
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	   boolean ret = false;
	   // Only the first back event shows the dialog; auto-repeats from a held key go to the
	   // default handling.
	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	   {
		   showExitDialog();
		   ret = true;
	   }else{
		   ret = super.onKeyDown(keyCode, event);
	   }
	   return(ret);
	}

	@Override
	public void onLowMemory() {
		// Importance above IMPORTANCE_SERVICE (300) means less important, for example background
		// at 400. Our own pid is always skipped.
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// The process list is read through instance, so this also needs a live instance.
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Kill other processes less important than a service
			if (info.pid != myPid && info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
				android.os.Process.killProcess(info.pid);
				Log.d("DroidLib", "Kill background process:" + info.processName + " pid:" + info.pid);
			}
		}
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		UMGameAgent.onPause(this);
		// The MIDlet is paused after analytics and before the GL view and controller; the
		// controller stays disabled until onResume enables it again.
		appManager.pauseApp();
		Log.d("DroidLib", "OnPause.");
		Log.d("DroidLib", "OnPause.");
		// Check for GLES enabled.
		if (RenderConfig.glEnabled == true) {
			glSurfaceView.onPause();
		}
		if (controllerService != null) {
			controllerService.setEnable(false);//appInPause
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return true;
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("DroidLib", "OnRestart.");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UMGameAgent.onResume(this);
		// resumeApp acts only if pauseApp ran first, so the first resume after onCreate leaves the
		// MIDlet alone.
		appManager.resumeApp();
		if(overlay != null){
			// Forces the overlay to redraw after returning to the foreground.
			overlay.invalidate();
		}
		Log.d("DroidLib", "OnResume.");
		// Check for GLES enabled.
		if (RenderConfig.glEnabled == true) {
			glSurfaceView.onResume();
		}
		// Registers only when the service exists, is not yet enabled, and checkBrisatoInstall
		// passes. A failed registration is printed and resume continues.
		if (controllerService == null || (controllerService != null && !controllerService.isServiceEnable())) {
			if (controllerService != null && controllerService.checkBrisatoInstall(this, false)) {
				try {
					controllerService.register();
				} catch (ControllerServiceException e) {
					e.printStackTrace();
				}
			}
		}
		// Keep-screen-on is set again on each resume.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The controller is enabled on every resume, registered or not, undoing setEnable(false)
		// from onPause.
		if (controllerService!=null){
			controllerService.setEnable(true);
			controllerService.handleFullScreenMode();
		}
		if (controllerService!=null)
			controllerService.hasDeviceConnected();
		// Effects resume last, after the MIDlet, GL view and controller.
		Effects.resume();
	}

	@Override
	protected void onStart() {
		Log.d("DroidLib", "OnStart.");
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("DroidLib", "OnStop.");
	}
}
