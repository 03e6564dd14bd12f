/*
 * Builds the game view with the MIDlet, starts it in the constructor and puts it on the display
 * each time startApp runs.
 */
package mimebex.LostTommy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TommyMidlet extends MIDlet {
	private GameView game = new GameView(this);
	public TommyMidlet() {
		game.start();
	}
	public void startApp() {
		Display.getDisplay(this).setCurrent(game);
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		game = null;
		notifyDestroyed();
	}
}
