/*
 * Keeps the menu that is shown over the game. items points at the main or the pause list, and
 * selected indexes into it. The constructor and reload show the main menu, and show switches to
 * the pause menu. handleKeys moves the selection and passes the chosen label to choose, and draw
 * paints the list centred over the background. Choices act on the canvas only through its static
 * flags, its fields and its methods.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main menu and the pause menu, drawn over a background picture.
 */
public final class MenuScreen {

	private static final String[]	MAIN_ITEMS	= { "New game", "Continue",
			"Demo", "Background", "HUD", "Exit" };

	private static final String[]	PAUSE_ITEMS	= { "Resume",
			"Restart puzzle", "Main menu", "Exit" };

	private static final Font		FONT		= Font.getFont(
														Font.FACE_PROPORTIONAL,
														Font.STYLE_BOLD,
														Font.SIZE_SMALL);

	private final DominoCanvas		canvas;

	private final String			imagePath;

	private Image					background;

	private String[]				items;

	private int						selected	= 0;

	/**
	 * @param overlayName unused: the canvas passes null, and no picture is drawn over the background
	 */
	public MenuScreen(final DominoCanvas dc, final String imgPath,
			final String basePath, final String backgroundName,
			final String overlayName)
	{
		canvas = dc;
		imagePath = imgPath;
		reload(backgroundName, overlayName);
	}

	// shows the main menu over the named background
	public void reload(final String backgroundName, final String overlayName) {
		background = ImageLoader.load(imagePath + backgroundName, false);
		items = MAIN_ITEMS;
		selected = 0;
	}

	// shows the pause menu
	public void show() {
		items = PAUSE_ITEMS;
		selected = 0;
	}

	public void draw(final Graphics g, final int width, final int height) {
		final int x = DominoCanvas.offsetX;
		final int y = DominoCanvas.offsetY;
		g.setClip(x, y, width, height);
		g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		g.setFont(FONT);
		final int lineHeight = FONT.getHeight() + 2;
		// Centres the list vertically. With 6 items of lineHeight 14 in a height of 160, half the
		// list is 6 * 14 / 2 = 42, so the first line starts 80 - 42 = 38 below y.
		int ly = y + height / 2 - items.length * lineHeight / 2;
		for (int i = 0; i < items.length; i++) {
			String label = items[i];
			// Identity with MAIN_ITEMS tells the two lists apart. Its indexes 3 and 4 are
			// Background and HUD, which show their current setting after the label.
			if (items == MAIN_ITEMS && i == 3) {
				label += DominoCanvas.gradientBackground ? ": Gradient" : ": Picture";
			} else if (items == MAIN_ITEMS && i == 4) {
				label += canvas.hudHidden ? ": Off" : ": On";
			}
			if (i == selected) {
				g.setColor(0xff6600);
				g.fillRect(x + 8, ly, width - 16, lineHeight);
			}
			g.setColor(0xffffff);
			g.drawString(label, x + width / 2, ly + 1, Graphics.TOP | Graphics.HCENTER);
			ly += lineHeight;
		}
	}

	// up and down move the selection, fire chooses
	public void handleKeys(final int keys) {
		if ((keys & GameCanvas.UP_PRESSED) != 0) {
			// Adding length - 1 before the modulo wraps up from the first item to the last without
			// a negative index: 0 with 6 items gives 5. Only one key acts per call, with up taking
			// precedence over down and down over fire.
			selected = (selected + items.length - 1) % items.length;
		} else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
			selected = (selected + 1) % items.length;
		} else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
			choose(items[selected]);
		}
	}

	/**
	 * item is always an element of MAIN_ITEMS or PAUSE_ITEMS, and equal string literals are the
	 * same interned object, so == matches them. Any label not tested here, which is Exit in either
	 * menu, falls to the last branch.
	 */
	private void choose(final String item) {
		if (item == "New game") {
			canvas.beginGame(false);
		} else if (item == "Continue") {
			canvas.beginGame(true);
		} else if (item == "Demo") {
			DominoCanvas.demoMode = true;
			canvas.beginGame(false);
		} else if (item == "Background") {
			DominoCanvas.gradientBackground = !DominoCanvas.gradientBackground;
		} else if (item == "HUD") {
			canvas.hudHidden = !canvas.hudHidden;
		} else if (item == "Resume") {
			DominoCanvas.setPaused(false);
		} else if (item == "Restart puzzle") {
			// The level is reloaded before unpausing, so play resumes on the fresh puzzle.
			DominoCanvas.reloadLevel();
			DominoCanvas.setPaused(false);
		} else if (item == "Main menu") {
			// Only raises the flag for the canvas to act on; items stays on the pause list here.
			DominoCanvas.restartRequested = true;
		} else {
			DominoCanvas.shutdown();
		}
	}
}
