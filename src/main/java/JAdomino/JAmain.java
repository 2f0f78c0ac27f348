package JAdomino;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DominoCanvas;

/**
 * The MIDlet that starts the game canvas.
 */
public class JAmain extends MIDlet {

	/**
	 * Images loaded with this flag are kept by ImageLoader until the next level load.
	 */
	public static boolean	cacheit	= true;

	private DominoCanvas	canvas	= null;

	protected void startApp() {
		if (canvas == null) {
			// The game thread creates the sound player before a level or the pause menu needs it.
			DominoCanvas.musicRequested = true;
			canvas = new DominoCanvas(this, "/img/", "/");
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		DominoCanvas.setPaused(true);
	}

	protected void destroyApp(final boolean unconditional) {
		DominoCanvas.shutdown();
	}
}
