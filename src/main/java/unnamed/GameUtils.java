package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers of the game: rectangle tests, bitmap fonts, the save store and the level pack.
 */
public final class GameUtils {

	/**
	 * A font image is one row of 95 cells of equal width, the characters ' ' (32) to '~' (126) in
	 * order; the cell width is the image width / 95 and the font height is the image height.
	 */
	private static final int	FIRST_CHAR	= 32;

	private static final int	CHAR_COUNT	= 95;

	private static Image[]		fonts		= new Image[2];

	private static Image		font;

	private static RecordStore	store		= null;

	private GameUtils() {
	}

	// true when the two rectangles share at least one pixel
	public static boolean overlaps(final int x, final int y, final int w,
			final int h, final int x2, final int y2, final int w2, final int h2)
	{
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	public static void loadFonts(final String large, final String small) {
		fonts[0] = ImageLoader.load(large, false);
		fonts[1] = ImageLoader.load(small, false);
		font = fonts[0];
	}

	// 0 selects the large font, 1 the small one
	public static void selectFont(final int index) {
		font = fonts[index];
	}

	public static int charWidth(final char c) {
		return font.getWidth() / CHAR_COUNT;
	}

	public static int stringWidth(final String s) {
		return s.length() * charWidth(' ');
	}

	public static int fontHeight() {
		return font.getHeight();
	}

	// draws each character by clipping its cell out of the font image; others draw as blanks
	public static void drawText(final Graphics g, final String s, int x,
			final int y)
	{
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		final int w = charWidth(' ');
		for (int i = 0; i < s.length(); i++) {
			final int cell = s.charAt(i) - FIRST_CHAR;
			if (cell > 0 && cell < CHAR_COUNT) {
				g.clipRect(x, y, w, font.getHeight());
				g.drawImage(font, x - cell * w, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
			}
			x += w;
		}
	}

	public static void openStore(final String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (final Exception e) {
			store = null;
		}
	}

	// the save is the store's first record
	public static void writeSave(final String data) {
		final byte[] bytes = data.getBytes();
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (final Exception e) {
		}
	}

	public static String readSave() {
		try {
			if (store.getNumRecords() > 0) {
				return new String(store.getRecord(1));
			}
		} catch (final Exception e) {
		}
		return null;
	}

	public static void closeStore() {
		try {
			store.closeRecordStore();
		} catch (final Exception e) {
		}
		store = null;
	}

	/**
	 * The level pack is a row of entries, each: the level's name (writeUTF, "Map0".."Map59"), the
	 * map index byte (0 tiles, 1 overlay, 2 bricks), a columns byte, a rows byte, then columns x
	 * rows signed bytes, column by column. Brick codes: 0 none, 1-13 the brick types, 5 the green
	 * brick, -1 / -2 the helper flag (facing right / left) on a plain brick. This reads forward
	 * from the stream's position to the named map, so the maps of a level are read in turn.
	 * @return the map as [column][row], or null when the pack has no such map
	 */
	public static byte[][] readMap(final InputStream in, final String name,
			final int index)
	{
		final DataInputStream data = new DataInputStream(in);
		try {
			while (true) {
				final String mapName = data.readUTF();
				final byte mapIndex = data.readByte();
				final byte[][] map = new byte[data.readUnsignedByte()][data.readUnsignedByte()];
				for (int x = 0; x < map.length; x++) {
					data.readFully(map[x]);
				}
				if (mapName.equals(name) && mapIndex == index) {
					return map;
				}
			}
		} catch (final Exception e) {
			return null;
		}
	}
}
