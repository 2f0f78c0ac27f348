package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A message box: the text is wrapped into the box, '|' starts a new line, up and down scroll a
 * text longer than the box and fire closes it.
 */
public final class ToolTip {

	private final Vector	lines	= new Vector();

	private final int		x;

	private final int		y;

	private final int		width;

	private final int		height;

	private final int		marginX;

	private final int		marginY;

	private final Font		font;

	private final int		color;

	private final Image		icon;

	private final int		iconFrame;

	private int				firstLine	= 0;

	private boolean			closed		= false;

	/**
	 * @param marginX space between the box's sides and the text
	 * @param marginY space between the box's top and bottom and the text
	 * @param boxColor fill colour of the box
	 * @param iconPath image strip of square icons, drawn on the box's top left corner
	 * @param iconIndex icon of the strip to show: 0 for a hint, 1 for a failed puzzle
	 */
	public ToolTip(final String text, final int boxX, final int boxY,
			final int boxWidth, final int boxHeight, final int marginX,
			final int marginY, final Font font, final int boxColor,
			final String iconPath, final int iconIndex)
	{
		x = boxX;
		y = boxY;
		width = boxWidth;
		height = boxHeight;
		this.marginX = marginX;
		this.marginY = marginY;
		this.font = font;
		color = boxColor;
		icon = ImageLoader.load(iconPath, false);
		iconFrame = iconIndex;

		final int lineWidth = width - 2 * marginX;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end == -1) {
				end = text.length();
			}
			// fills the line word by word; a word wider than the line stands alone
			String line = "";
			int word = start;
			while (word < end) {
				int next = text.indexOf(' ', word);
				if (next == -1 || next > end) {
					next = end;
				}
				final String w = text.substring(word, next);
				if (line.length() > 0 && font.stringWidth(line + " " + w) > lineWidth) {
					lines.addElement(line);
					line = w;
				} else {
					line = line.length() > 0 ? line + " " + w : w;
				}
				word = next + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
	}

	private int visibleLines() {
		return (height - 2 * marginY) / font.getHeight();
	}

	public void update(final int keys) {
		if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
			closed = true;
		} else if ((keys & GameCanvas.UP_PRESSED) != 0 && firstLine > 0) {
			firstLine--;
		} else if ((keys & GameCanvas.DOWN_PRESSED) != 0 && firstLine + visibleLines() < lines.size()) {
			firstLine++;
		}
	}

	/**
	 * @return true once the player has closed the box
	 */
	public boolean draw(final Graphics g) {
		if (closed) {
			return true;
		}
		g.setColor(color);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(0xffffff);
		g.drawRoundRect(x, y, width, height, 8, 8);
		g.setFont(font);
		g.setClip(x, y, width, height);
		int ly = y + marginY;
		for (int i = firstLine; i < lines.size() && i < firstLine + visibleLines(); i++) {
			g.drawString((String)lines.elementAt(i), x + marginX, ly, Graphics.TOP | Graphics.LEFT);
			ly += font.getHeight();
		}
		final int size = icon.getHeight();
		g.setClip(x - size / 2, y - size / 2, size, size);
		g.drawImage(icon, x - size / 2 - iconFrame * size, y - size / 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 160);
		return false;
	}
}
