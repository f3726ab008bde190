/*
 * Publishes the MIDlet and its Display in static fields on construction and shows a new RpgCanvas
 * when started.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {
	public static RPGMIDlet instance;
	private static Display display;

	public RPGMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void startApp() {
		// A resume keeps the existing canvas and its state.
		if (display.getCurrent() == null) {
			display.setCurrent(new RpgCanvas());
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
