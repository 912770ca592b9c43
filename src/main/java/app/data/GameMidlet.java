package app.data;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet, named in META-INF/MANIFEST.MF. It shows the game and saves the current slot
 * when it is destroyed.
 */
public final class GameMidlet extends MIDlet {

	@Override
	protected void startApp() {
		Display.getDisplay(this).setCurrent(new Game());
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		SaveData.save(SaveData.key(Game.slotIndex), SaveData.data);
	}
}
