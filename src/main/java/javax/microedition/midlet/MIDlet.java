package javax.microedition.midlet;

import com.yc.framework.bridge.MidletApp;

/**
 * A MIDP application. AppManager creates it by its class name and drives it through the
 * MidletApp that getMidletAccess hands out.
 */
public abstract class MIDlet {

	protected abstract void startApp();

	protected abstract void destroyApp(boolean unconditional);

	public final MidletApp getMidletAccess() {
		return new MidletApp(this) {
			@Override
			public void startApp() {
				midlet.startApp();
			}

			@Override
			public void destroyApp() {
				midlet.destroyApp(true);
			}
		};
	}
}
