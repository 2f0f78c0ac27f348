import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into a resource folder: single-colour PNG strips with
 * the frame sizes the code divides by, the two bitmap fonts, short silent WAV files and the level
 * pack LEV.PAK in the format GameUtils.readMap documents.
 * Run: java tools/MakeAssets.java src/main/resources src/test/resources/solutions.txt
 */
public class MakeAssets {

	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		new File(out, "img").mkdirs();
		new File(out, "snd").mkdirs();
		// walkers: frames of 14x20, the domino drawn tilting over its right foot
		String[] walkers = { "orange", "red", "blue", "yellow", "green", "black" };
		int[] walkerFrames = { 14, 2, 14, 14, 14, 14 };
		int[] walkerColors = { 0xff8800, 0xdd0000, 0x2255ff, 0xffdd00, 0x00cc00, 0x333333 };
		for (int i = 0; i < walkers.length; i++) {
			BufferedImage img = new BufferedImage(14 * walkerFrames[i], 20, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(walkerColors[i]));
			for (int f = 0; f < walkerFrames[i]; f++) {
				AffineTransform t = g.getTransform();
				g.translate(f * 14, 0);
				g.clipRect(0, 0, 14, 20);
				g.rotate(Math.toRadians(Math.min(f % 13, 6) * 15), 6, 20);
				g.fill(new Rectangle2D.Double(1, 0, 5, 20));
				g.setTransform(t);
				g.setClip(null);
			}
			write(img, "img/" + walkers[i] + ".png");
		}
		solid("img/tnt.png", 30 * 8, 12, 0xffff00ff);
		solid("img/spring.png", 10 * 5, 10, 0xffcccccc);
		solid("img/catapult.png", 20 * 4, 10, 0xff8b4513);
		// the cannon is 25 high so its ball flies at the height of a brick on the same row
		solid("img/cannon.png", 20 * 5, 25, 0xff777777);
		solid("img/white.png", 14 * 5, 20, 0x60ffffff);
		solid("img/upframe.png", 128, 16, 0xc0000000);
		solid("img/downframe.png", 128, 16, 0xc0000000);
		int[] dragons = { 0xffaa00aa, 0xff0088aa, 0xffaa6600, 0xff008800 };
		for (int i = 0; i < 4; i++) {
			solid("img/dragon" + (i + 1) + ".png", 16 * 13, 16, dragons[i]);
		}
		solid("img/fire.png", 10 * 4, 10, 0xffff4400);
		solid("img/flags.png", 10 * 2, 10, 0xffff00ff);
		int[] tiles = { 0xff7a5230, 0xff5a7a30, 0xffc8a060, 0xff9a4a30 };
		String[] backs = { "moai", "azteco", "egizio", "indiano" };
		int[] skies = { 0xff88ccff, 0xffffcc88, 0xffffeeaa, 0xffcc88ff };
		for (int i = 0; i < 4; i++) {
			solid("img/l" + (i + 1) + ".png", 10, 10, tiles[i]);
			solid("img/" + backs[i] + ".png", 200, 220, skies[i]);
		}
		solid("img/map.png", 128, 160, 0xff33aa33);
		solid("img/mapicon.png", 8, 8, 0xffff0000);
		solid("img/end.png", 128, 160, 0xff3366cc);
		solid("img/int.png", 128, 160, 0xff663399);
		solid("img/toolTipsIcon.png", 12 * 2, 12, 0xffffcc00);
		font("img/fonts.png", 8, 12, 11);
		font("img/fonts_small.png", 6, 10, 9);

		String[] sounds = { "music0", "music1", "music2", "music3", "fire", "burst", "thud", "slide", "step", "spring", "win", "lose" };
		for (int i = 0; i < sounds.length; i++) {
			wav("snd/" + sounds[i] + ".wav", i < 4 ? 4000 : 800);
		}
		pack(args[1]);
	}

	static void write(BufferedImage img, String name) throws IOException {
		ImageIO.write(img, "png", new File(out, name));
	}

	static void solid(String name, int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		write(img, name);
	}

	// one row of 95 cells, ' ' to '~', white glyphs with a dark shadow
	static void font(String name, int cell, int h, int size) throws IOException {
		BufferedImage img = new BufferedImage(cell * 95, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
		for (int c = 0; c < 95; c++) {
			String s = String.valueOf((char)(32 + c));
			g.setColor(Color.BLACK);
			g.drawString(s, c * cell + 1, h - 2 + 1);
			g.setColor(Color.WHITE);
			g.drawString(s, c * cell, h - 2);
		}
		write(img, name);
	}

	// 8 kHz, 8 bit, mono silence
	static void wav(String name, int samples) throws IOException {
		DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, name)));
		d.writeBytes("RIFF");
		d.writeInt(Integer.reverseBytes(36 + samples));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		d.writeShort(Short.reverseBytes((short)1));
		d.writeShort(Short.reverseBytes((short)1));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeShort(Short.reverseBytes((short)1));
		d.writeShort(Short.reverseBytes((short)8));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			d.writeByte(128);
		}
		d.close();
	}

	/**
	 * Level designs, drawn bottom-aligned on a 24x16 map: '#' ground, '.' air, brick codes
	 * o orange 1, r red 2, b blue 3, y yellow 4, g green 5, k black 6, t/T tnt right/left 7/8,
	 * s spring 9, c/C catapult right/left 10/11, n/N cannon right/left 12/13, h/H helper flag
	 * facing right/left on an orange brick (-1/-2), O the spare brick, _ its gap, + its gap when
	 * the spare is the brick pushed there (else the helper flag's brick is pushed, the way it faces).
	 */
	static final String[][] DESIGNS = {
		{ // 0 plain bricks, the demo's level: the spare dropped in its gap is pushed
			"...O+hoog...............",
			"########################" },
		{ // 1 a solid brick turns the pushed brick back
			"..go_ohr.....O..........",
			"########################" },
		{ // 2 a rolling brick crosses the floor
			"...h_b......oog.....O...",
			"########################" },
		{ // 3 a brick falling on a dividing brick splits it
			"..O.h...................",
			"#####...................",
			"........................",
			".....y_og...............",
			"########################" },
		{ // 4 a gun shoots a far brick
			"...h_n......oog.....O...",
			"########################" },
		{ // 5 a spring throws a falling brick over a solid one
			"..O.h...................",
			"#####...................",
			"........................",
			".....sr._og.............",
			"########################" },
		{ // 6 a delayed brick
			"...h_okoog..........O...",
			"########################" },
		{ // 7 TNT pushes the bricks around it
			"........................",
			"......oo................",
			"......##................",
			"........................",
			"...h_t..og..........O...",
			"########################" },
		{ // 8 a springboard throws the brick on its other end
			"..O.h...................",
			"#####...................",
			"........................",
			".....co.._og............",
			"########################" },
	};

	static final String CODES = "orbygktTscCnN";

	// writes LEV.PAK and, beside it in the test resources, each level's solution: the spare
	// brick's cell, the cell it must be moved to, the cell of the brick then pushed and the way
	// (R or L)
	static void pack(String solutionFile) throws IOException {
		DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "img/LEV.PAK")));
		StringBuffer solutions = new StringBuffer();
		for (int level = 0; level < 60; level++) {
			// levels go through the designs in turn, every other round mirrored left to right
			boolean mirrored = level / DESIGNS.length % 2 == 1;
			String[] design = DESIGNS[level % DESIGNS.length];
			byte[][][] maps = new byte[3][24][16];
			String spare = "", target = "", helper = "", way = "";
			boolean spareIsPushed = false;
			for (int row = 0; row < 16; row++) {
				// the design's last line sits on row 13 and is repeated below it
				int r = Math.min(row - 14 + design.length, design.length - 1);
				for (int col = 0; r >= 0 && col < 24; col++) {
					int x = mirrored ? 23 - col : col;
					char c = design[r].charAt(col);
					if (mirrored && "htcnHTCN".indexOf(c) >= 0) {
						c = "HTCNhtcn".charAt("htcnHTCN".indexOf(c));
					}
					if (c == '#') {
						maps[0][x][row] = 1;
						maps[1][x][row] = 1;
					} else if (c == 'h' || c == 'H') {
						maps[2][x][row] = (byte)(c == 'h' ? -1 : -2);
						helper = x + " " + row;
						way = c == 'h' ? "R" : "L";
					} else if (c == 'O') {
						maps[2][x][row] = 1;
						spare = x + " " + row;
					} else if (c == '_' || c == '+') {
						target = x + " " + row;
						spareIsPushed = c == '+';
					} else if (c != '.') {
						maps[2][x][row] = (byte)(CODES.indexOf(c) + 1);
					}
				}
			}
			solutions.append(level + 1).append(' ').append(spare).append(' ').append(target).append(' ')
					.append(spareIsPushed ? target : helper)
					.append(' ').append(way).append('\n');
			for (int m = 0; m < 3; m++) {
				d.writeUTF("Map" + level);
				d.writeByte(m);
				d.writeByte(24);
				d.writeByte(16);
				for (int col = 0; col < 24; col++) {
					d.write(maps[m][col]);
				}
			}
		}
		d.close();
		FileOutputStream f = new FileOutputStream(solutionFile);
		f.write(solutions.toString().getBytes());
		f.close();
	}
}
