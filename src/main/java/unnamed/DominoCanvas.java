/*
 * Runs a domino-toppling puzzle game on a MIDP GameCanvas. The constructor starts a game thread
 * that paces frames at no less than 50 ms and calls flushGraphics, so paint does each frame's work
 * on that thread: reading keys, moving the cursor, dragon and bricks, placing the camera and
 * drawing. Level changes are requested through pendingAction and carried out by the same thread in
 * changeLevel and loadLevel. These may first show a world-map transition and a loading bar, then
 * build tiled layers and a Brick array from a packed map resource. Almost all state is static, so
 * the Brick objects and every method share one current level.
 */
package unnamed;

import JAdomino.JAmain;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class DominoCanvas extends GameCanvas implements Runnable {

	/**
	 * Off-screen graphics of this GameCanvas, taken once in the constructor; layers and effects
	 * are drawn into it, and super.paint then puts the buffer on screen.
	 */
	private Graphics			buffer;

	private static String		basePath;

	private static String		imagePath;

	/**
	 * Length in milliseconds of the last paced frame, measured in run after the wait; it is passed
	 * to each Brick update and also scales the countdown threshold.
	 */
	private static long			frameTime		= 0;

	/**
	 * Time of the last countdown decrement in run.
	 */
	private static long			lastTick		= 0;

	private static Thread		gameThread;

	private static long			frameStart;

	/**
	 * Current level, 1 to 60 while playing; 61 switches to the end screen. Callers lower it by one
	 * before setting pendingAction to 1, because changeLevel adds one back before loading.
	 */
	public static int			level;

	/**
	 * LayerManager paints index 0 on top. The dragon is inserted at 0, plain bricks go in front of
	 * tools, and the main map is appended last so it is painted behind everything.
	 */
	public static LayerManager	layers;

	// Variabile per la mappa del livello di gioco
	private static TiledLayer	mainMap;

	private static TiledLayer	overlayMap;

	private static int			cameraX;

	private static int			cameraY;

	/**
	 * Offsets that centre the 128 by 160 play area on the real screen; paint translates by them
	 * before drawing the play screens.
	 */
	public static int			offsetX;

	public static int			offsetY;

	private static int			shiftX				= 0;

	private static int			shiftY				= 0;

	/**
	 * Map size in cells, set by buildLayer; at 10 pixels per cell, paint uses it to keep the
	 * camera inside the map.
	 */
	private static int			mapCols;

	private static int			mapRows;

	/**
	 * Undo records of int[4]: brick index, column, row and facing (-1 or 1) from before a drop;
	 * pushed in handleInput and popped by undoMove.
	 */
	public static Vector		undoStack;

	public static Brick[]		bricks;

	/**
	 * Brick grid indexed [column][row] from the third map block. Nonzero cells become bricks, -1
	 * and -2 mark the helper brick, and the grid is released at the end of loadLevelData.
	 */
	public static byte[][]		levelData;

	private static Random		random;

	public static SoundPlayer	sound;

	public JAmain				host				= null;

	private static boolean		running				= true;

	private static boolean		paused				= false;

	public static boolean		gradientBackground	= false;

	public static boolean		cameraFollow		= false;

	/**
	 * Level change request: 0 for none, positive for the next level, negative for the previous
	 * one. run hands it to changeLevel, and handleInput and drawEffects do nothing while it is
	 * set.
	 */
	private static byte			pendingAction		= 0;

	public static int			loadProgress		= 0;

	public static boolean		loadingScreen		= false;

	/**
	 * When set, the next paint calls unloadLevel instead of drawing a frame.
	 */
	public static boolean		restartRequested	= false;

	/**
	 * Position in demoSequence, advanced one entry per handled frame in demo mode.
	 */
	private static int			demoIndex			= 0;

	public static boolean		demoMode			= false;

	private static Image		backgroundImage		= null;

	private static Image		endScreenImage		= null;

	/**
	 * Index in bricks of the brick placed on a -1 or -2 cell, or -1; handleInput refuses to pick
	 * that brick up.
	 */
	private static int			helperBrickIndex	= -1;

	/**
	 * Side the dragon must face once it reaches the helper cell: false for a -1 cell, true for a
	 * -2 cell.
	 */
	private static boolean		helperFacingLeft	= true;

	private static int			helperCellX			= 0;

	private static int			helperCellY			= 0;

	private static Sprite		helperSprite		= null;

	private static Sprite		flagSprite			= null;

	public static int			cursorX				= 0;

	public static int			cursorY				= 0;

	/**
	 * Drops that may still change a brick, taken from levelLimits; each changing drop costs one
	 * and undoMove returns one.
	 */
	private static int			movesLeft			= 0;

	/**
	 * Extra-time tokens: one is earned by solving a level on the first try with more than 15
	 * seconds left, and key 3 spends one for 15 seconds.
	 */
	private static int			bonusTokens			= 0;

	public static boolean		puzzleFailed		= false;

	public static boolean		puzzleSolved		= false;

	/**
	 * Set when a failed level is retried, so a later solve of that level earns no bonus token.
	 */
	private static boolean		failRetry			= false;

	/**
	 * True from the first push until the level is reloaded; it stops picking up and dropping
	 * bricks and makes drawEffects watch for the chain to stop.
	 */
	private static boolean		bricksFalling		= false;

	private static boolean		gameCompleted		= false;

	/**
	 * Flipped on every drawEffects call, so the trajectory preview alternates between red and
	 * black each frame.
	 */
	private static boolean		blinkPhase			= false;

	/**
	 * Ball state set by fireProjectile: position in map pixels, direction -1 or 1, and a limit
	 * equal to the map width in pixels.
	 */
	private static boolean		projectileActive	= false;

	private static boolean		projectileHit		= false;

	private static int			projectileX;

	private static int			projectileY;

	private static int			projectileDir;

	private static int			projectileLimit;

	/**
	 * Seconds left in the level, taken from levelLimits and lowered in run; when it drops below
	 * zero the puzzle fails with reason 4.
	 */
	private static int			timeLeft			= 0;

	private static long			lastBlinkTime		= 0;

	private static long			lastDemoTime		= 0;

	private static long			helperMoveStart		= 0;

	/**
	 * Frames of screen shake left. paint offsets each frame by (-5 to 4) times shakeAmount / 30
	 * pixels in both axes and lowers it by one, so a value of 30 gives up to 5 pixels.
	 */
	private static long			shakeAmount			= 0;

	/**
	 * Frames a key has been held while input is blocked after the cursor jumped to a brick; above
	 * 10 the block lifts, and any key release resets the count.
	 */
	private static int			keyHoldFrames		= 0;

	/**
	 * Time base for blinking the time counter once 15 seconds or less remain.
	 */
	private static long			countdownTick		= 0;

	/**
	 * While true, paint draws the world-map screen, and loadLevel waits in a loop until paint
	 * clears the flag.
	 */
	public boolean				mapTransition		= false;

	/**
	 * Asks the next map frame to recompute the icon's step vector.
	 */
	public boolean				mapRecalc			= true;

	public boolean				mapArrived			= false;

	public Image				mapImage			= null;

	public Image				mapIcon				= null;

	/**
	 * Steps the map icon has taken from mapX, mapY; it is drawn at that start point plus mapStep
	 * times the fixed-point deltas.
	 */
	public int					mapStep				= 1;

	public int					mapIndex			= 0;

	public long					mapArrivalTime		= 0;

	/**
	 * Per-step movement of the map icon in 1/1024 pixel, computed in paint.
	 */
	public int					mapDeltaX			= 0;

	public int					mapDeltaY			= 0;

	/**
	 * Start point of the map icon, moved to where the icon arrived.
	 */
	public int					mapX				= 19;

	public int					mapY				= 110;

	/**
	 * Map icon target for each location; the location index is (level - 1) / 15.
	 */
	public int[][]				mapPositions		= { { 19, 110 }, { 28, 83 }, { 80, 80 }, { 99, 75 } };

	public int					gradientSteps		= 32;

	/**
	 * Colour pairs per location for the gradient background, chosen with the same (level - 1) / 15
	 * index as the map.
	 */
	public int[]				gradientTop			= { 0xffcccc, 0xcc0066, 0xcc66ff, 0x001c8e };

	public int[]				gradientBottom		= { 0x79caff, 0xffff00, 0x0048b4, 0x00061e };

	/**
	 * Level that beginGame starts from when demoMode is set.
	 */
	public byte					startLevel			= 1;

	/**
	 * One scripted input per frame for demo mode, read by the value checks in handleInput.
	 */
	public byte[]				demoSequence		= { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 2, 2, 6, 6, 6, 6,
			6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 1, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 6, 6, 6, 2, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6,
			0, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };

	private static MenuScreen	menuScreen			= null;

	/**
	 * While set, paint draws only the menu and run does not count time down.
	 */
	private static boolean		showingMenu			= false;

	public Image				upFrameImage;

	public Image				downFrameImage;

	/**
	 * Text for the tooltip; while nonempty it blocks most input and stops the countdown, and
	 * drawToolTip empties it when the tooltip is dismissed.
	 */
	private static String		message				= "";

	public boolean				toolMenuOpen		= false;

	/**
	 * One entry per brick type 1 to 13, indexed by type - 1; set when help is opened on a selected
	 * brick and read by the HUD help icon.
	 */
	public boolean[]			toolHelpSeen		= { false, false, false,
			false, false, false, false, false, false, false, false, false,
			false				};

	public boolean				hudHidden			= false;

	/**
	 * Frame count of each brick image, aligned with brickNames; image width divided by it gives
	 * one frame's width.
	 */
	public static final int[]	frameCounts			= { 14, 2, 14, 14, 14,
			14, 8, 5, 4, 5				};

	public static final String[] brickNames			= { "orange", "red",
			"blue", "yellow", "green", "black", "tnt", "spring", "catapult",
			"cannon"			};

	public static Image[]		brickImages;

	/**
	 * Index of the brick at the cursor or of the carried brick, or -1 for none.
	 */
	public static int			selectedBrick		= -1;

	/**
	 * Row offset returned by Brick.computeStep for the carried brick at the cursor; -1 blocks the
	 * drop and hides the drop previews.
	 */
	private static byte			dragOffset			= -1;

	/**
	 * Either 0 or 1, flipped every 300 ms in drawEffects; it picks which frame of whiteImage the
	 * markers show.
	 */
	private static int			blinkFlag			= 0;

	/**
	 * Strip of five equal frames. markerWidth is one frame's width, and every marker draw clips to
	 * one frame and shifts the image to choose it.
	 */
	private static Image		whiteImage			= null;

	private static int			markerWidth			= 0;

	private static int			markerHeight		= 0;

	/**
	 * Per location: tile image for the map and the background image drawn behind it.
	 */
	private static final String[][] levelImages		= {
			{ "l1.png", "moai.png" }, { "l2.png", "azteco.png" },
			{ "l3.png", "egizio.png" }, { "l4.png", "indiano.png" } };

	/**
	 * Per level 1 to 60, read with index level - 1: seconds allowed, then moves allowed.
	 */
	private static final int[][] levelLimits		= { { 90, 2 },
			{ 120, 2 }, { 90, 1 }, { 90, 2 },
			{ 120, 1 }, { 90, 1 }, { 90, 1 }, { 90, 1 },
			{ 130, 2 }, { 200, 4 }, { 110, 3 },
			{ 160, 4 },
			{ 120, 2 }, { 120, 2 }, { 180, 2 }, { 60, 3 },
			{ 80, 4 },
			{ 100, 2 }, { 100, 3 },
			{ 60, 1 }, { 80, 3 }, { 100, 2 }, { 150, 3 },
			{ 120, 2 }, { 100, 2 }, { 120, 2 }, { 150, 1 },
			{ 120, 3 }, { 140, 2 }, { 180, 3 }, { 200, 3 },
			{ 180, 2 }, { 150, 2 }, { 200, 3 }, { 200, 4 },
			{ 180, 3 }, { 200, 3 }, { 150, 2 }, { 200, 3 },
			{ 180, 3 }, { 220, 3 }, { 220, 3 }, { 240, 3 },
			{ 260, 4 }, { 300, 4 }, { 150, 2 }, { 180, 3 },
			{ 180, 2 }, { 200, 3 }, { 150, 2 }, { 180, 3 },
			{ 200, 3 }, { 200, 3 }, { 150, 2 }, { 200, 3 },
			{ 200, 3 }, { 220, 4 }, { 200, 4 }, { 100, 4 },
			{ 200, 5 }			};

	private static Sprite		dragonSprite		= null;

	/**
	 * Counts calls up to animDelay; the dragon advances one frame every animDelay + 1 calls, so
	 * every fourth call with the value 3.
	 */
	private static int			animTimer			= 0;

	private static int			animDelay			= 3;

	/**
	 * Index into bobOffsets; the 14 offsets add up to zero, so one full pass brings the dragon
	 * back to the height it started from.
	 */
	private static int			bobIndex			= 0;

	/**
	 * True while the dragon carries selectedBrick.
	 */
	private static boolean		movingBrick			= false;

	/**
	 * Dragon facing, -1 or 1, set only through setFacing; it also steers brick selection, drop
	 * direction, pushes and previews.
	 */
	private static int			facing				= 1;

	/**
	 * Index into dragonAnimations, changed through setDragonState.
	 */
	private static int			dragonState			= 0;

	private static Sprite		fireSprite			= null;

	private static final int[]	bobOffsets			= { -3, -2, -1, 0, 1, 2, 3,
			3, 2, 1, 0, -1, -2, -3				};

	/**
	 * Frame sequences per dragon state. When a sequence reaches its last frame, updateDragon moves
	 * state 0 to 3 and states 1 and 4 to 2; states 2 and 3 skip their last frame and loop, and 5
	 * and 6 keep cycling.
	 */
	public int[][]				dragonAnimations	= {
			// Stato 0: MovingBrick
			{ 0, 1, 12 },
			// Stato 1: From MovingBrick to Idle
			{ 1, 0, 12 },
			// Stato 2: Idle
			{ 3, 4, 12 },
			// Stato 3: Carrying brick
			{ 5, 6, 12 },
			// Stato 4: Fire
			{ 7, 7, 7, 7, 8 },
			// Stato 5: Win
			{ 9, 12 },
			// Stato 6: Lose
			{ 10, 11 } };

	/**
	 * Opening message for levels 1 to 10 outside demo mode, indexed by level - 1.
	 */
	private static final String[] levelHints			= {
			"The Domino-Topple mania has infected the world and the young dragon Gus O'Line has just signed up the big world Domino Quake championship tournament. You will help him out find the right solution to the puzzle and see the bricks falling down to the goal.!Remember green brick MUST be last to fall!",
			"Red bricks are solid and can't fall down, the other bricks change direction when they hit solid bricks!",
			"Blue brick will stop ONLY when it's standing on another brick!",
			"Yellow-Orange brick, if a brick falls over it, this will be divided in 2 bricks!",
			"Use the Gun to shoot a ball and hit so a very far brick!",
			"The spring, when a brick falls over a spring, it will be launched upwards",
			"Remember, you can use the '7' key to undo last move",
			"Ehi! A TNT, blowing up will make the 3 bricks around falling down",
			"Magic Keys may be used hitting the '3' key, 15 more seconds will be added",
			"Left FunctionKey will help you to remember bricks and tools usage!"							};

	/**
	 * Legend labels, one per brickImages entry.
	 */
	public String[]				toolNames			= { "Simple brick",
			"Solid brick", "Rolling", "Dividing", "Last to fall brick",
			"Delayed brick", "Push 3 bricks around", "Throw the brick",
			"Throw the opposite brick", "Shot a ball"							};

	/**
	 * Help text per image index; handleInput maps brick types 1 to 13 onto these ten entries.
	 */
	public String[]				brickDescriptions	= {
			"SIMPLE BRICK|when it falls it pushes the brick next to it   ",
			"SOLID BRICK|it can't fall down, the other bricks change direction when they hit solid bricks. Attention: it can be broken  ",
			"ROLLING BRICK|this brick will stop ONLY when it's standing on another brick or when it falls out of the screen  ",
			"DIVIDING BRICK|if a brick falls over another one, this will be divided in 2 bricks that will fall down in 2 opposite directions ",
			"LAST TO FALL BRICK|this is the most important brick, it must be the last one to fall down and it can't be moved like all the others  ",
			"DELAYED BRICK|when it's hit it will change the direction of the hitting brick and it will fall down after few seconds ",
			"DYNAMITE TNT|blowing up will make the 3 bricks around falling down, 2 in the direction of the explosion, 1 in the other direction  ",
			"SPRING|when a brick falls over a spring, it will be launched upwards, with no change of direction. Attention: do not let a brick falls over another one or both will be broken  ",
			"SRINGBOARD|when a brick falls on the highest part of the springboard the brick on the other side will be lanuched high upwards while the first brick will fall down in the other direction  ",
			"GUN|it fires a ball, when the ball hits a brick this will fall down  "																															};

	/**
	 * Failure reasons: 1 green not last, 2 broken brick, 3 bricks left unused, 4 time out. -1
	 * means no message is waiting: none was shown yet, or it was dismissed.
	 */
	public static int			failReason			= -1;

	/**
	 * Set when the last move is used in a level with a helper brick; a second later updateDragon
	 * walks the dragon to the helper cell and clears the flag on arrival.
	 */
	private static boolean		helperMoving		= false;

	/**
	 * Set after the cursor jumps onto a brick, so a key that stays held does not carry the cursor
	 * straight past it.
	 */
	private static boolean		inputBlocked		= false;

	/**
	 * Keys currently held, press edges since the last paint, and releases since the last
	 * handleInput, all in the bit layout built by keyToAction.
	 */
	private static int			pressedKeys			= 0;

	private static int			newKeys				= 0;

	private static int			releasedKeys		= 0;

	/**
	 * Built lazily by drawToolTip from the current message; cleared on level load and on
	 * dismissal.
	 */
	public ToolTip				toolTip				= null;

	/**
	 * Makes the moves-used-up message appear only once per level.
	 */
	private boolean				hintShown			= false;

	/**
	 * Start time of the short centre message, or -1 when none is showing.
	 */
	public static long			messageTime			= 0;

	public static String		messageText			= "";

	private static final Font	smallFont			= Font.getFont(
															Font.FACE_PROPORTIONAL,
															Font.STYLE_PLAIN,
															Font.SIZE_SMALL);

	static {
		// Requests the bold large font once at class load; the result is not kept.
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public int					blinkStep			= 0;

	/**
	 * Vertical offsets applied one per frame to the bouncing cursor above the selected brick.
	 */
	private static final int[]	blinkOffsets		= { -1, -2, -4, -5, -5, -5, -4, -2,
			-1, 0, 0, 0					};

	/**
	 * When set, run creates the SoundPlayer on the game thread and clears the flag.
	 */
	public static boolean		musicRequested		= false;

	public DominoCanvas(final JAmain app, final String imgPath,
			final String basePath) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		this.buffer = getGraphics();

		this.host = app;
		DominoCanvas.imagePath = imgPath;
		DominoCanvas.basePath = basePath;

		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// Heights below 160 count as 160, so offsetY is never negative; a 176 by 208 screen gives
		// offsets 24 and 24.
		if (getHeight() < 160) {
			screenHeight = 160;
		}

		offsetX = (screenWidth - 128) / 2;
		offsetY = (screenHeight - 160) / 2;

		// Inizializzazioni
		layers = new LayerManager();
		GameUtils.loadFonts(DominoCanvas.imagePath + "fonts.png",
				DominoCanvas.imagePath + "fonts_small.png");

		// Carico le immagini per l'HUD
		upFrameImage = ImageLoader.load(DominoCanvas.imagePath + "upframe.png",
				false);
		downFrameImage = ImageLoader.load(DominoCanvas.imagePath
				+ "downframe.png", false);
		whiteImage = ImageLoader.load(DominoCanvas.imagePath + "white.png",
				false);
		// whiteImage holds five marker frames side by side.
		markerWidth = whiteImage.getWidth() / 5;
		markerHeight = whiteImage.getHeight();

		// Carico le immagini per la barra dei mattoni
		brickImages = new Image[DominoCanvas.brickNames.length];
		// Images are loaded in brickNames order so index i matches frameCounts[i] and
		// toolNames[i].
		for (int i = 0; i < DominoCanvas.brickNames.length; i++) {
			brickImages[i] = ImageLoader.load(DominoCanvas.imagePath
					+ DominoCanvas.brickNames[i] + ".png",
					JAmain.cacheit);
		}

		random = new Random();
		random.setSeed(System.currentTimeMillis() * System.currentTimeMillis() / (System.currentTimeMillis() + System.currentTimeMillis()));

		// Ottimizzo la memoria per usare le immagini precedentemente caricate
		ImageLoader.prepareCache();

		pendingAction = 0;
		level = 1;

		menuScreen = null;

		mainMap = null;
		overlayMap = null;
		levelData = null;
		puzzleFailed = false;
		puzzleSolved = false;
		bricksFalling = false;
		movesLeft = 0;

		running = true;
		paused = false;

		showingMenu = true;

		// The thread runs at once; with showingMenu set, its frames paint only the menu.
		gameThread = new Thread(this);
		gameThread.start();

		undoStack = new Vector(4, 1);

		restartRequested = false;

		System.gc();
	}

	// number padding
	private static String padNumber(String value, final int digits) {
		// Left-pads with zeros up to digits characters, so "7" with 3 gives "007"; strings of that
		// length or longer come back unchanged.
		final int length = value.length();
		for (int i = 0; i < digits - length; i++) {
			value = "0" + value;
		}
		return value;
	}

	// creo il player della musica e degli effetti sonori
	private void createSound() {
		sound = new SoundPlayer(basePath + "snd/", this);
	}

	public final void hideNotify() {
		// Hiding the canvas during play opens the pause menu.
		if (running) {
			setPaused(true);
		}
	}

	// load a tiled layer map in the standard layer or in the overlay layer
	private static void buildLayer(int layerType, byte[][] mapData,
			int tileWidth, int tileHeight, Image tileImage)
	{
		// mapData is indexed [column][row]. Negative cells are written as 0, which TiledLayer
		// draws as empty, and mapCols and mapRows take this layer's size.
		mapCols = mapData.length;
		mapRows = mapData[0].length;

		TiledLayer layer = new TiledLayer(mapCols, mapRows, tileImage, tileWidth, tileHeight);
		for (int x = 0; x < mapData.length; x++) {
			for (int y = 0; y < mapData[0].length; y++) {
				layer.setCell(x, y, Math.max(0, mapData[x][y]));
			}
		}

		if (layerType == 1) {
			mainMap = layer;
		} else {
			overlayMap = layer;
		}
	}

	// set left/right orientation of the player
	private static void setFacing(final int direction) {
		// A left facing mirrors the dragon sprite; any other value shows it unmirrored.
		if (direction < 0) {
			dragonSprite.setTransform(Sprite.TRANS_MIRROR);
		} else {
			dragonSprite.setTransform(Sprite.TRANS_NONE);
		}
		facing = direction;
	}

	// check if there is any brick in the specified position
	private static boolean isBrickAt(final int x, final int y,
			final int ignoreIndex)
	{
		// Linear scan over every brick; an ignoreIndex of -1 skips none.
		int count = bricks.length;
		int i = 0;
		while (i < count) {
			if (i != ignoreIndex) {
				if (bricks[i].col == x && bricks[i].row == y) {
					return true;
				}
			}
			i++;
		}
		return false;
	}

	// move the position of cursor checking collisions until a specified limit
	// of cells
	private boolean moveCursor(final int direction) {
		// This searches at most 3 cells in the given direction, starting next to the cursor.
		// Directions are the MIDP game actions UP, LEFT, RIGHT and DOWN.
		if (bricksFalling && projectileHit) {
			return false;
		}
		try {
			if (movingBrick) {
				byte move;
				if (direction == Canvas.LEFT) {
					int pos = cursorX - 1;
					while (pos > cursorX - 4) {
						move = bricks[selectedBrick].computeStep(pos, cursorY,
								facing);
						if (move != -1) {
							// Any result other than -1 that is below 2 is added to cursorY, so the
							// cursor can follow the drop row. If column 4 gives -1 and column 3
							// gives 1 while moving left from (5, 3), the cursor lands on (3, 4).
							if (move < 2) {
								cursorY += move;
								cursorX = pos;
								return true;
							}
						}
						pos--;
					}
					return false;
				} else if (direction == Canvas.RIGHT) {
					int pos = cursorX + 1;
					while (pos < cursorX + 4) {
						move = bricks[selectedBrick].computeStep(pos, cursorY,
								facing);
						if (move != -1) {
							if (move < 2) {
								cursorY += move;
								cursorX = pos;
								return true;
							}
						}
						pos++;
					}
					return false;
				} else if (direction == Canvas.DOWN) {
					int pos = cursorY + 1;
					while (pos < cursorY + 4) {
						move = bricks[selectedBrick].computeStep(cursorX,
								pos, facing);
						if (move != -1) {
							// Vertical moves accept only a result of 0, which keeps the cursor on
							// a row where the brick sits without offset.
							if (move == 0) {
								cursorY = pos;
								return true;
							}
						}
						pos++;
					}
					return false;
				} else if (direction == Canvas.UP) {
					int pos = cursorY - 1;
					while (pos > cursorY - 4) {
						move = bricks[selectedBrick].computeStep(cursorX,
								pos, facing);
						if (move != -1) {
							if (move == 0) {
								cursorY = pos;
								return true;
							}
						}
						pos--;
					}
					return false;
				} else {
					return false;
				}
			} else if (direction == Canvas.DOWN) {
				// Without a carried brick, the cursor jumps to the nearest brick within three
				// cells. A false return lets handleInput step a single cell instead.
				int pos = cursorY + 1;
				while (pos < cursorY + 4) {
					if (isBrickAt(cursorX, pos, selectedBrick)) {
						cursorY = pos;
						return true;
					}
					pos++;
				}
				return false;
			} else if (direction == Canvas.UP) {
				int pos = cursorY - 1;
				while (pos > cursorY - 4) {
					if (isBrickAt(cursorX, pos, selectedBrick)) {
						cursorY = pos;
						return true;
					}
					pos--;
				}
				return false;
			} else if (direction == Canvas.LEFT) {
				int pos = cursorX - 1;
				while (pos > cursorX - 4) {
					if (isBrickAt(pos, cursorY, selectedBrick)) {
						cursorX = pos;
						return true;
					}
					pos--;
				}
				return false;
			} else if (direction == Canvas.RIGHT) {
				int pos = cursorX + 1;
				while (pos < cursorX + 4) {
					if (isBrickAt(pos, cursorY, selectedBrick)) {
						cursorX = pos;
						return true;
					}
					pos++;
				}
				return false;
			} else {
				return false;
			}
		}
		catch (Exception ex) {
			// Any exception, for example from a missing selected brick, also yields false and the
			// plain one-cell step.
			return false;
		}
	}

	// convert the user input in game action result
	private int keyToAction(final int keyCode) {
		// The result uses the bit layout of GameCanvas key states plus two extra bits. 65536 is
		// set for star or key code -6 and toggles help in handleInput; 131072 is set for pound or
		// -7 and opens the menu.
		int action = 0;
		int gameAction = 0;

		if (keyCode != 0) {
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception ex) {
			}
		}

		if (keyCode == Canvas.KEY_STAR || keyCode == -6) {
			action |= 65536;
		}
		if (keyCode == Canvas.KEY_POUND || keyCode == -7) {
			action |= 131072;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			action |= GameCanvas.GAME_A_PRESSED;
		}
		if (keyCode == Canvas.KEY_NUM3) {
			action |= GameCanvas.GAME_B_PRESSED;
		}
		if (keyCode == Canvas.KEY_NUM7) {
			action |= GameCanvas.GAME_C_PRESSED;
		}
		if (keyCode == Canvas.KEY_NUM9) {
			action |= GameCanvas.GAME_D_PRESSED;
		}

		// Because & binds looser than <<, this is (1 << gameAction) & 358. 358 is the sum of UP_,
		// LEFT_, RIGHT_, DOWN_ and FIRE_PRESSED, so only those actions pass, and gameAction 0
		// gives 1, which the mask drops.
		action |= 1 << gameAction & 358;
		return action;
	}

	public final void keyPressed(final int keyCode) {
		final int action = keyToAction(keyCode);
		// pressedKeys keeps the key as held; newKeys records the press edge for the next paint.
		pressedKeys |= action;
		newKeys |= action;
	}

	private static int takeNewKeys() {
		// Read-and-clear once per paint, so one press triggers one action.
		final int k = newKeys;
		newKeys = 0;
		return k;
	}

	public final void keyReleased(final int keyCode) {
		keyHoldFrames = 0;
		// Released bits are removed from pressedKeys only at the end of handleInput, so a key
		// pressed and released between two frames still counts as held for one frame.
		releasedKeys |= keyToAction(keyCode);
	}

	private void handleInput(int keys) {
		// no input while loading or changing level
		if (loadingScreen || pendingAction != 0) {
			return;
		}
		// open the menu
		if ((keys & 131072) != 0) {
			setPaused(true);
			return;
		}
		// Any real key during the demo ends it and returns to the menu. Otherwise real held and
		// released keys are discarded and replaced by the current script entry: 0 is key 1, 1 is
		// fire, 2 to 5 hold a direction, 7 is help, 8 to 10 are keys 7, 9 and 3, and 6 does
		// nothing.
		if (demoMode) {
			if (keys != 0) {
				demoIndex = demoSequence.length - 1;
				demoMode = false;
				unloadLevel();
				return;
			}
			// we are in demo mode so simulate user actions from the demo
			// sequence array
			keys = 0;
			pressedKeys = 0;
			releasedKeys = 0;
			if (demoSequence[demoIndex] == 0) {

				keys |= GameCanvas.GAME_A_PRESSED;
			} else if (demoSequence[demoIndex] == 6) {
				// no action
			} else if (demoSequence[demoIndex] == 7) {

				keys |= 65536;
			} else if (demoSequence[demoIndex] == 8) {

				keys |= GameCanvas.GAME_C_PRESSED;
			} else if (demoSequence[demoIndex] == 9) {

				keys |= GameCanvas.GAME_D_PRESSED;
			} else if (demoSequence[demoIndex] == 10) {

				keys |= GameCanvas.GAME_B_PRESSED;
			} else if (demoSequence[demoIndex] == 1) {

				keys |= GameCanvas.FIRE_PRESSED;
			} else if (demoSequence[demoIndex] == 2) {
				pressedKeys |= GameCanvas.LEFT_PRESSED;
			} else if (demoSequence[demoIndex] == 3) {
				pressedKeys |= GameCanvas.RIGHT_PRESSED;
			} else if (demoSequence[demoIndex] == 4) {
				pressedKeys |= GameCanvas.UP_PRESSED;
			} else if (demoSequence[demoIndex] == 5) {
				pressedKeys |= GameCanvas.DOWN_PRESSED;
			}
			// The demo stops one entry before the end of the script, and paint also stops at that
			// index.
			demoIndex++;
			if (demoIndex >= demoSequence.length - 1) {
				demoMode = false;
				unloadLevel();
				return;
			}
		}

		// if the tool's menu is open any key closes it
		if (toolMenuOpen) {
			// Any key closes the legend, but only while no brick is selected; help opened on a
			// brick closes through its tooltip.
			if (keys != 0 && selectedBrick == -1) {
				toolMenuOpen = false;
			}
			return;
		}

		// no input while a message is shown
		if (message != "" && !demoMode) {
			return;
		}
		// Counts held frames while blocked; after 10 the block lifts so a held direction starts
		// moving the cursor again.
		if (pressedKeys != 0 && inputBlocked) {
			keyHoldFrames += 1;
		}
		if (keyHoldFrames > 10) {
			inputBlocked = false;
		}

		// Once bricks fall or the level is decided, the rest of the input is skipped; with camera
		// follow on, the falling phase still gets here. After a failure only free one-cell cursor
		// steps remain.
		if ((puzzleSolved || puzzleFailed || bricksFalling)
				&& (!cameraFollow || (cameraFollow && (puzzleFailed || puzzleSolved))))
		{
			// after a lost puzzle the cursor can still be moved
			if (puzzleFailed) {
				// left arrow pressed
				if ((pressedKeys & GameCanvas.LEFT_PRESSED) != 0) {
					cursorX = Math.max(0, --cursorX);
				}

				// right arrow pressed
				if ((pressedKeys & GameCanvas.RIGHT_PRESSED) != 0) {
					cursorX = Math.min(++cursorX, mainMap.getColumns() - 1);
				}

				// up arrow pressed
				if ((pressedKeys & GameCanvas.UP_PRESSED) != 0) {
					cursorY = Math.max(0, --cursorY);
				}

				// down arrow pressed
				if ((pressedKeys & GameCanvas.DOWN_PRESSED) != 0) {
					cursorY = Math.min(++cursorY, mainMap.getRows() - 1);
				}

				pressedKeys &= ~releasedKeys;
				releasedKeys = 0;
			}
			return;
		}

		// toggle the tool's help
		if ((keys & 65536) != 0) {
			// Star or key code -6 toggles the legend; with a brick selected, the description of
			// its type is shown as well.
			toolMenuOpen = !toolMenuOpen;
			// Opening help on a selected brick marks its tool as seen, which stops the blinking
			// help icon. Types 1-6 use their own description, 7 and 8 index 6, 9 index 7, 10 and
			// 11 index 8, and 12 and 13 index 9.
			if (selectedBrick != -1 && toolMenuOpen) {
				toolHelpSeen[bricks[selectedBrick].type - 1] = true;
				if (bricks[selectedBrick].type < 7) {
					message = brickDescriptions[bricks[selectedBrick].type - 1];
				} else if (bricks[selectedBrick].type == 7
						|| bricks[selectedBrick].type == 8)
				{
					message = brickDescriptions[6];
				} else if (bricks[selectedBrick].type == 9) {
					message = brickDescriptions[7];
				} else if (bricks[selectedBrick].type == 10
						|| bricks[selectedBrick].type == 11)
				{
					message = brickDescriptions[8];
				} else if (bricks[selectedBrick].type == 12
						|| bricks[selectedBrick].type == 13)
				{
					message = brickDescriptions[9];
				}
			} else if (!toolMenuOpen) {
				message = "";
			}
			return;
		}
		// Key 7 undoes, key 9 toggles camera follow, and key 3 spends a bonus token; each handles
		// one press and ends the frame's input.
		if ((keys & GameCanvas.GAME_C_PRESSED) != 0) {
			undoMove();
			return;
		}
		if ((keys & GameCanvas.GAME_D_PRESSED) != 0) {
			showMessage("Camera " + (cameraFollow ? "ON" : "OFF"));
			cameraFollow = !cameraFollow;
			return;
		}
		if ((keys & GameCanvas.GAME_B_PRESSED) != 0 && bonusTokens > 0) {
			showMessage("Bonus Time +15");
			bonusTokens--;
			timeLeft += 15;
			return;
		}

		// Key 1 with a plain brick (type below 7) selected, and nothing carried or walking, makes
		// the dragon breathe fire. If nothing is falling yet, it pushes that brick: startMove gets
		// true when the dragon faces left.
		if (selectedBrick != -1 && bricks[selectedBrick].type < 7
				&& (keys & GameCanvas.GAME_A_PRESSED) != 0 && !movingBrick
				&& !helperMoving)
		{
			sound.setMusic(false);
			sound.playFire();
			setDragonState(4);

			fireSprite.setFrame(0);
			if (!bricksFalling) {
				if (facing > 0) {
					bricks[selectedBrick].startMove(false);
				} else {
					bricks[selectedBrick].startMove(true);
				}
				bricksFalling = true;
				return;
			}
		} else if ((keys & GameCanvas.FIRE_PRESSED) != 0 && !bricksFalling) {
			// start moving a brick
			if (selectedBrick != -1 && bricks[selectedBrick].type != 5
					&& !movingBrick && movesLeft > 0
					&& helperBrickIndex != selectedBrick)
			{
				// Picking up needs a selected brick that is not type 5, a move left and not the
				// helper brick. The brick moves to layer index 1, just under the dragon.
				bricks[selectedBrick].stopped = true;
				layers.remove(bricks[selectedBrick]);
				layers.insert(bricks[selectedBrick], 1);
				setDragonState(0);
				movingBrick = true;
				return;
			} else if (movingBrick && selectedBrick != -1
					&& dragOffset != -1)
			{
				// final position for the moving brick
				bricks[selectedBrick].stopped = false;
				// dirx is true when facing left. The drop costs a move only if the brick changes
				// cell, or if a tool (type above 6) changes facing; dropping it back unchanged is
				// free.
				boolean dirx = facing != 1;
				if ((bricks[selectedBrick].col != cursorX || bricks[selectedBrick].row != cursorY
						+ dragOffset)
						|| (dirx != bricks[selectedBrick].facingLeft && bricks[selectedBrick].type > 6))
				{
					// save the move on the stack for undo
					movesLeft--;
					// The undo record keeps the state before this drop.
					int[] undoInfo = new int[4];
					undoInfo[0] = selectedBrick;
					undoInfo[1] = bricks[selectedBrick].col;
					undoInfo[2] = bricks[selectedBrick].row;
					undoInfo[3] = bricks[selectedBrick].facingLeft ? -1 : 1;
					undoStack.addElement(undoInfo);
					// Using the last move in a level with a helper brick starts the dragon's walk
					// to the helper one second later.
					if (movesLeft == 0 && helperSprite.isVisible()) {
						helperMoving = true;
						helperMoveStart = System.currentTimeMillis();
					}
				}
				bricks[selectedBrick].col = cursorX;
				bricks[selectedBrick].row = cursorY + dragOffset;
				if (bricks[selectedBrick].type < 7) {
					bricks[selectedBrick].updatePosition();
				} else {
					bricks[selectedBrick].setDirection(facing);
					bricks[selectedBrick].updatePosition();
				}
				setDragonState(1);
				movingBrick = false;
				// Types 9 to 11 are re-inserted just in front of the last layer, the map, so other
				// sprites draw over them.
				if (bricks[selectedBrick].type > 8
						&& bricks[selectedBrick].type < 12)
				{
					layers.remove(bricks[selectedBrick]);
					layers.insert(bricks[selectedBrick], layers.getSize() - 1);
				}
				// Deselecting here lets updateCursor pick a brick afresh next frame.
				selectedBrick = -1;
			}
			return;
		}

		// Directions are ignored after the last move when a helper brick exists and nothing falls,
		// so the dragon stays at the helper; they are also ignored while inputBlocked, until every
		// key is released.
		if ((movesLeft == 0 && !bricksFalling && helperSprite.isVisible() || inputBlocked)
				&& !demoMode)
		{
			pressedKeys &= ~releasedKeys;
			releasedKeys = 0;
			if (pressedKeys == 0) {
				inputBlocked = false;
			}
			return;
		}

		// left arrow pressed
		if ((pressedKeys & GameCanvas.LEFT_PRESSED) != 0) {
			if (!moveCursor(Canvas.LEFT)) {
				// With no brick to jump to, the cursor steps one cell; leftwards it may reach
				// column -1, rightwards it stops at the last column.
				cursorX = Math.max(-1, --cursorX);
			} else {
				inputBlocked = true;
			}
			// set new dragon facing when change direction
			if (facing != -1) {
				dragonSprite.setFrame(2);
				animTimer = 0;
			}

			setFacing(-1);
		} else if ((pressedKeys & GameCanvas.RIGHT_PRESSED) != 0) {
			// right arrow
			if (!moveCursor(Canvas.RIGHT)) {
				cursorX = Math.min(++cursorX, mainMap.getColumns() - 1);
			} else {
				inputBlocked = true;
			}
			// set new dragon facing when change direction
			if (facing != 1) {
				dragonSprite.setFrame(2);
				animTimer = 0;
			}
			setFacing(1);
		} else if ((pressedKeys & GameCanvas.UP_PRESSED) != 0) {
			// up arrow pressed
			if (!moveCursor(Canvas.UP)) {
				cursorY = Math.max(0, --cursorY);
			} else {
				inputBlocked = true;
			}
		} else if ((pressedKeys & GameCanvas.DOWN_PRESSED) != 0) {
			// down arrow pressed
			if (!moveCursor(Canvas.DOWN)) {
				cursorY = Math.min(++cursorY, mainMap.getRows() - 1);
			} else {
				inputBlocked = true;
			}
		} else {
			inputBlocked = false;
		}

		// The drop row for the carried brick is recomputed every frame; the drop and the previews
		// in drawEffects use it.
		if (movingBrick && selectedBrick != -1) {
			dragOffset = bricks[selectedBrick].computeStep(cursorX, cursorY,
					facing);
		}

		// Held bits are cleared for keys released since the last frame.
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	// check if the cursor is near a brick and set it as selected
	private static void updateCursor() {
		// Selection is rebuilt each frame; a carried brick stays selected.
		if (!movingBrick) {
			selectedBrick = -1;
		}

		// A brick qualifies when the cursor is on it, or in the row above or below it at its
		// column or one column to either side. Only the exact cell selects it, but with no key
		// held the cursor snaps onto the last qualifying brick in array order.
		for (int i = 0; i < bricks.length; i++) {
			// brick in the center, on the side or on the top
			if (!bricksFalling && !movingBrick && !bricks[i].busy
					&& (cursorX == bricks[i].col && cursorY == bricks[i].row
							|| (cursorX == bricks[i].col || cursorX == bricks[i].col + facing
									|| cursorX == bricks[i].col - facing) && cursorY + 1 == bricks[i].row
							|| (cursorX == bricks[i].col || cursorX == bricks[i].col + facing
									|| cursorX == bricks[i].col - facing) && cursorY - 1 == bricks[i].row))
			{
				if (cursorX == bricks[i].col && cursorY == bricks[i].row) {
					selectedBrick = i;
				}
				// snap the cursor on the brick when no key is held
				if (pressedKeys == 0) {
					cursorX = bricks[i].col;
					cursorY = bricks[i].row;
				}
			}
		}
	}

	public final void run() {
		while (running) {
			if (!paused) {
				// flushGraphics runs paint synchronously, so one frame of game logic happens here.
				frameStart = System.currentTimeMillis();

				this.flushGraphics();

				// Yields until 50 ms have passed since the frame began; if paint took 30 ms, the
				// thread waits about 20 ms.
				while (System.currentTimeMillis() - frameStart < 50) {
					Thread.yield();
				}

				// check countdown
				if (!showingMenu && !loadingScreen && !puzzleSolved) {

					frameTime = System.currentTimeMillis() - frameStart;

					// The threshold is frameTime * 20 ms, so 50 ms frames count one second per
					// 1000 ms and 80 ms frames only every 1600 ms. Time does not run while a
					// message or the legend is shown.
					if (System.currentTimeMillis() - lastTick >= frameTime * 1000 / 50) {
						lastTick = System.currentTimeMillis();
						if (message == "" && !toolMenuOpen) {
							timeLeft -= 1;
						}

						// time expired
						if (timeLeft < 0 && !puzzleSolved) {
							// The counter stops at 0 and the puzzle fails with reason 4.
							timeLeft = 0;
							failPuzzle(4);
						}
					}
				}

				// controllo se devo andare al livello successivo o precedente
				if (pendingAction != 0) {
					// Loading runs here on the game thread and draws its progress through
					// flushGraphics; continue skips the sound check for this round.
					changeLevel(pendingAction);
					continue;
				}
				// creo il player audio se richiesto
				if (musicRequested) {
					createSound();
					musicRequested = false;
				}
			}
		}

		// Cleanup
		bricks = null;
		// Reached once shutdown clears running; level objects are released before the host is told
		// to destroy the application.
		mainMap = null;
		overlayMap = null;
		layers = null;
		buffer = null;
		levelData = null;

		gameThread = null;
		backgroundImage = null;
		brickImages = null;

		System.gc();

		this.host.notifyDestroyed();
	}

	public static void shutdown() {
		running = false;
		paused = false;
		showingMenu = false;
		restartRequested = false;
	}

	// unload the level data and graphics for restart the game (used in menu
	// loading)
	public final void unloadLevel() {
		// Drops every level object and returns to the menu; menuScreen must already exist, since
		// paint creates it on the first menu frame.
		for (int i = 0; i < bricks.length; i++) {
			bricks[i] = null;
		}
		bricks = null;
		ImageLoader.clearCache();

		dragonSprite = null;

		if (layers != null) {
			while (layers.getSize() > 0) {
				layers.remove(layers.getLayerAt(0));
			}
		}
		mainMap = null;
		overlayMap = null;
		levelData = null;

		backgroundImage = null;
		endScreenImage = null;

		// ottimizzo la memoria per usare le immagini precedentemente caricate
		ImageLoader.prepareCache();

		System.gc();

		pendingAction = 0;
		showingMenu = true;

		menuScreen.reload("int.png", null);

		restartRequested = false;
	}

	// undo the last move restoring the moved brick and its position
	public static void undoMove() {

		// Undo is refused while bricks fall, once the level is decided, or when nothing is
		// recorded.
		if (bricksFalling || puzzleSolved || puzzleFailed
				|| undoStack.size() == 0)
		{
			return;
		}

		showMessage("Undo last move");

		int[] ar = (int[])undoStack.lastElement();
		if (ar != null) {
			bricks[ar[0]].col = ar[1];
			bricks[ar[0]].row = ar[2];
			// setDirection gets the stored -1 or 1, restoring the facing from before the drop.
			bricks[ar[0]].setDirection(ar[3]);
			bricks[ar[0]].updatePosition();

			movesLeft++;
			undoStack.removeElement(undoStack.lastElement());

			// Trimming keeps the Vector's storage at its current size after each pop.
			undoStack.trimToSize();
		}
	}

	public static void reloadLevel() {
		// Lowered so that changeLevel's increment loads the same level again.
		level--;
		pendingAction = 1;
	}

	// set pause mode
	public static void setPaused(final boolean isPaused) {
		// Pausing pauses the sound and shows the menu; showingMenu then makes paint draw only the
		// menu and stops the countdown.
		if (isPaused && !paused && running) {
			sound.pause();
			menuScreen.show();
			showingMenu = true;
		} else if (!isPaused) {
			sound.resume();
			showingMenu = false;
			// On resume, a carry with no selected brick is dropped.
			if (movingBrick) {
				if (selectedBrick == -1) {
					movingBrick = false;
				}
			}
		}
	}

	// set the next level number or restart level incrementing the counter
	private void changeLevel(final int dir) {
		if (dir > 0) {
			level++;
		} else {
			level--;
		}

		// Stepping past 60 shows the end screen without loading; stepping back from 1 wraps to 60.
		if (level == 61) {
			pendingAction = 0;
			loadingScreen = false;
			gameCompleted = true;
			return;
		}

		if (level == 0) {
			level = 60;
		}

		if (level < 61) {
			loadLevel(level);
		}

		loadingScreen = false;
		pendingAction = 0;
	}

	// unload the previous level data and init the new level adding all the
	// tiles and bricks to the layer manager
	private void loadLevel(final int levelNo) {
		// Music stops during the load and restarts with the location track at the end.
		sound.setMusic(false);

		backgroundImage = null;
		System.gc();

		// Writes "levelNo;" into the "JADNMQ" store only when a dragon from an earlier load
		// exists, which excludes the first load after startup or unloadLevel, and never in demo
		// mode.
		if (dragonSprite != null && !demoMode) {
			// save the reached level
			final String saveBuffer = String.valueOf(levelNo) + ";";
			GameUtils.openStore("JADNMQ");
			GameUtils.writeSave(saveBuffer);
			GameUtils.closeStore();
		}

		ImageLoader.clearCache();
		dragonSprite = null;

		cameraX = 0;
		cameraY = 0;
		if (layers != null) {
			while (layers.getSize() > 0) {
				layers.remove(layers.getLayerAt(0));
			}
		}
		mainMap = null;
		overlayMap = null;
		levelData = null;

		System.gc();

		// Levels 1, 16, 31 and 46 begin a location, so they show the world map first unless it is
		// already requested or loading is under way.
		if ((levelNo - 1) % 15 == 0 && !loadingScreen && !mapTransition) {
			mapTransition = true;
		}

		if (mapTransition) {

			// Forces a paint every 50 ms so the map animates, until paint clears mapTransition
			// four seconds after the icon arrives.
			do {
				final long off = System.currentTimeMillis();
				Thread.yield();
				flushGraphics();
				this.serviceRepaints();
				while (System.currentTimeMillis() - off < 50) {
					Thread.yield();
				}

			} while (mapTransition);
		}

		// Set only after the map, so from here paint draws the progress bar.
		loadingScreen = true;

		loadProgress = 0;
		flushGraphics();

		// carico la mappa
		loadLevelData();

		// creo il drago
		createDragon();

		// resetto le variabili
		toolTip = null;
		puzzleFailed = false;
		puzzleSolved = false;
		bricksFalling = false;
		helperMoving = false;
		movingBrick = false;
		selectedBrick = -1;

		hintShown = false;
		message = "";

		// Level 1, for example, gets 90 seconds and 2 moves.
		timeLeft = levelLimits[levelNo - 1][0];
		movesLeft = levelLimits[levelNo - 1][1];
		undoStack.removeAllElements();
		System.gc();

		loadProgress = 100;
		flushGraphics();

		// One music track per location: levels 1 to 15 get 0 and levels 16 to 30 get 1.
		sound.playLevelMusic((levelNo - 1) / 15);
		// Keys pressed during loading are discarded.
		pressedKeys = 0;
		newKeys = 0;

		// print level hint
		if (levelNo < 11 && !demoMode) {
			// The hint becomes the first tooltip, which also stops the countdown until it is
			// dismissed.
			message = levelHints[levelNo - 1];
		}
	}

	// create the main player sprite and its fire splash image and animation
	private void createDragon() {

		// The dragon and fire sprites are rebuilt only after loadLevel or unloadLevel has dropped
		// them; the dragon image is picked by location.
		if (dragonSprite == null) {

			final Image dragonImg = ImageLoader.load(imagePath + "dragon" + String.valueOf((level - 1) / 15 + 1) + ".png", JAmain.cacheit);

			// The dragon image holds 13 equal frames side by side.
			dragonSprite = new Sprite(dragonImg, dragonImg.getWidth() / 13,
					dragonImg.getHeight());
			dragonState = 0;

			final Image fireImg = ImageLoader.load(imagePath + "fire.png", false);
			fireSprite = new Sprite(fireImg, fireImg.getWidth() / 4,
					fireImg.getHeight());

			// The fire image has four frames, of which only 0 to 2 are played, in the order 0, 1,
			// 2, 1, 0.
			final int[] frames = { 0, 1, 2, 1, 0 };
			fireSprite.setFrameSequence(frames);
			fireSprite.defineReferencePixel(fireSprite.getWidth() / 2,
					fireSprite.getHeight() / 2);
			fireSprite.setVisible(false);
		}

		dragonSprite.setPosition(0, 0);
		setDragonState(2);

		dragonSprite.defineReferencePixel(dragonSprite.getWidth() / 2,
				dragonSprite.getHeight() / 2);
		dragonSprite.setVisible(true);
		layers.insert(dragonSprite, 0);

		// The dragon starts at (0, 0), so it faces left only when the cursor column is 0 or less.
		if (cursorX * 10 <= dragonSprite.getX()) {
			setFacing(-1);
		} else {
			setFacing(1);
		}

		loadProgress = 80;
		flushGraphics();
		setDragonState(2);
	}

	// apply a shaking effect for some frames modifying the maze position
	public static void setShake(final int t) {
		shakeAmount = t;
	}

	// draw the current message tooltip in the game
	private void drawToolTip(final Graphics g, final int keys) {
		if (demoMode) {
			return;
		}

		// The last ToolTip argument is 1 after a failure and 0 otherwise.
		int hint = 0;
		if (puzzleFailed) {
			hint += 1;
		}

		if (toolTip == null) {
			final int th = smallFont.getHeight();
			// The tooltip holds the message as it stands now; later changes to message show only
			// after this one is dismissed and a new one is built.
			toolTip = new ToolTip(message, 14, 40, 100, th * 5, 4,
					4, smallFont, 4608,
					DominoCanvas.imagePath + "toolTipsIcon.png", hint);
		} else {
			toolTip.update(keys);
		}

		// When draw reports true, the message, legend and failure reason are cleared, which lets
		// the end-of-level block in paint accept fire.
		if (toolTip.draw(g)) {
			message = "";
			toolMenuOpen = false;
			toolTip = null;
			failReason = -1;
		}
	}

	// load the level data and maze background image for the level
	private void loadLevelData() {
		Image img = null;

		// Tile image for the map, chosen per location.
		final Image levelBackground = ImageLoader.load(DominoCanvas.imagePath + levelImages[(DominoCanvas.level - 1) / 15][0], JAmain.cacheit);

		// Caricare mappa caricare bg da gioco
		final String mapPath = "Map" + (DominoCanvas.level - 1);
		DominoCanvas.loadProgress = 18;
		flushGraphics();

		// All three map blocks (main tiles, collision tiles and bricks) are read from this one
		// stream, which is closed after the third.
		final String resPath = DominoCanvas.imagePath + "LEV.PAK";

		final InputStream in = this.getClass().getResourceAsStream(resPath);
		DominoCanvas.loadProgress = 19;
		flushGraphics();
		this.buildLayer(1, GameUtils.readMap(in, mapPath, 0), 10, 10,
				levelBackground);

		System.gc();
		DominoCanvas.loadProgress = 20;
		flushGraphics();

		// creo il livello transparente per gli ostacoli
		try {
			// If the blank image can't be created, img stays null and the collision layer is built
			// with it.
			img = Image.createImage(10, 10);
		} catch (final Exception e) {
		}

		DominoCanvas.loadProgress = 25;
		flushGraphics();
		// The 10x10 image holds exactly one tile, so overlay cells may only be 0 or 1. This layer
		// is never added to the layer manager; it only reaches Brick.setTileMap.
		this.buildLayer(2, GameUtils.readMap(in, mapPath, 1), 10, 10, img);
		System.gc();

		// carica i dati relativi ai mattoni
		DominoCanvas.loadProgress = 40;
		flushGraphics();
		levelData = GameUtils.readMap(in, mapPath, 2);
		try {
			in.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// carico le immagini per rappresentare la bandierina
		final Image helperImg = ImageLoader.load(DominoCanvas.imagePath + "flags.png", false);
		// flags.png holds two frames: helperSprite shows frame 0 and flagSprite frame 1, and each
		// stays hidden unless its cell type is found.
		helperSprite = new Sprite(helperImg, helperImg.getWidth() / 2,
				helperImg.getHeight());
		final int[] frames = { 0 };
		helperSprite.setFrameSequence(frames);
		helperSprite.defineReferencePixel(helperSprite.getWidth() / 2,
				helperSprite.getHeight() / 2);
		helperSprite.setVisible(false);

		flagSprite = new Sprite(helperImg, helperImg.getWidth() / 2,
				helperImg.getHeight());
		frames[0] = 1;
		flagSprite.setFrameSequence(frames);
		flagSprite.defineReferencePixel(flagSprite.getWidth() / 2,
				flagSprite.getHeight() / 2);
		flagSprite.setVisible(false);
		DominoCanvas.loadProgress = 44;
		flushGraphics();

		int count = 0;

		// The first pass counts nonzero cells to size the array; the second pass visits them in
		// the same row-then-column order, which fixes each brick's index.
		for (int row = 0; row < levelData[0].length; row++) {
			for (int col = 0; col < levelData.length; col++) {
				if (levelData[col][row] != 0) {
					count++;
				}
			}
		}

		bricks = new Brick[count];

		int currBrick = 0;
		cursorX = 0;
		cursorY = 0;
		helperBrickIndex = -1;

		for (int row = 0; row < levelData[0].length; row++) {
			for (int col = 0; col < levelData.length; col++) {
				if (levelData[col][row] != 0) {
					final short[] gridInfo = new short[3];
					gridInfo[0] = levelData[col][row];
					gridInfo[1] = (short)col;
					gridInfo[2] = (short)row;

					// The flag is placed above the type-5 brick, centred on its cell.
					if (gridInfo[0] == 5) {// green brick
						flagSprite.setPosition(col * 10 - 5
								+ flagSprite.getWidth() / 2 - 1, row * 10
								- flagSprite.getHeight() + 5);
						flagSprite.setVisible(true);
					} else if (gridInfo[0] == -1 || gridInfo[0] == -2) {
						// A -1 cell puts the helper marker at the cell's left edge and -2 at its
						// right; the cell becomes a type-1 brick and the cursor starts on it.
						if (gridInfo[0] == -1) {
							helperFacingLeft = false;
							helperSprite.setPosition(col * 10 - 5, row * 10
									- helperSprite.getHeight() + 5);
						} else {
							helperFacingLeft = true;
							helperSprite.setPosition(col * 10 + 5, row * 10
									- helperSprite.getHeight() + 5);
						}
						helperCellX = col;
						helperCellY = row;
						cursorX = col;
						cursorY = row;
						helperBrickIndex = currBrick;
						gridInfo[0] = 1;

						helperSprite.setVisible(true);
					}
					// Maps the cell type onto the image index: 1 to 6 become 0 to 5, 7 and 8
					// become 6, 9 becomes 7, 10 and 11 become 8, and 12 and 13 become 9.
					int brickT = gridInfo[0] - 1;

					if (gridInfo[0] == 8 || gridInfo[0] == 9 || gridInfo[0] == 10) {
						brickT--;
					}
					if (gridInfo[0] == 11) {
						brickT = 8;
					}
					if (gridInfo[0] == 12 || gridInfo[0] == 13) {
						brickT = 9;
					}

					final Image brickImg = brickImages[brickT];

					// Every Brick gets the same array, which is still being filled at this point.
					bricks[currBrick] = new Brick(
							brickImg,
							brickImg.getWidth() / frameCounts[brickT],
							brickImg.getHeight(),
							(byte)gridInfo[0],
							gridInfo[1],
							gridInfo[2],
							bricks, this);

					Brick.setSounds(sound);
					bricks[currBrick].index = (byte)currBrick;

					// Tools (types above 6) are appended behind earlier layers; plain bricks go to
					// index 0 in front of them.
					if (gridInfo[0] > 6) {
						layers.append(bricks[currBrick]);
					} else {
						layers.insert(bricks[currBrick], 0);
					}
					Brick.setTileMap(mainMap, overlayMap);

					// carico un po per volta
					DominoCanvas.loadProgress = 44 + (5120 / bricks.length
							* currBrick >> 8);
					// Progress runs from 44 toward 64, because (5120 / count * currBrick) >> 8 is
					// about 20 * currBrick / count. With 4 bricks and currBrick 2 it gives 2560 >>
					// 8 = 10, so 54.
					flushGraphics();

					currBrick++;
				}
			}
		}
		levelData = null;

		// Without a helper brick, or one in the top-left cell, the cursor starts at the map
		// centre.
		if (cursorX == 0 && cursorY == 0) {
			cursorX = mainMap.getColumns() / 2;
			cursorY = mainMap.getRows() / 2;
		}

		System.gc();
		// The flag and helper markers are appended after every brick, so they are painted behind
		// the bricks; the map, appended next, ends up last.
		layers.append(flagSprite);
		layers.append(helperSprite);

		System.gc();

		mainMap.setPosition(0,0);

		layers.append(mainMap);

		cameraX = 0;
		cameraY = 0;
		// The view window is 130 pixels wide, two more than the play area.
		layers.setViewWindow(0, 0, 130, 160);

		System.gc();

		DominoCanvas.loadProgress = 65;
		flushGraphics();
	}

	// set the dragon player sprite animation
	private void setDragonState(final int newState) {
		// Setting the current state again does nothing, so a running sequence is not restarted.
		if (newState == dragonState) {
			return;
		}
		dragonState = newState;
		dragonSprite.setFrameSequence(dragonAnimations[newState]);
		animTimer = 0;
	}

	private void updateDragon() {
		if (dragonSprite == null) {
			return;
		}

		// muove il drago se non sta sputando fuoco o muovendo un mattone
		if (bobIndex < bobOffsets.length) {
			// Bobbing pauses while the fire shows or a brick is carried; the index waits as well,
			// so the pass resumes where it stopped.
			if (!fireSprite.isVisible() && !movingBrick) {
				dragonSprite.move(0, bobOffsets[bobIndex]);
				bobIndex++;
			}
		} else {
			bobIndex = 0;
		}

		if (animTimer >= animDelay) {
			dragonSprite.nextFrame();
			// At the last frame of a sequence, states 2 and 3 step on to wrap to the first frame,
			// while 0, 1 and 4 switch state.
			if (dragonSprite.getFrame() >= dragonSprite.getFrameSequenceLength() - 1) {
				if (dragonState == 2 || dragonState == 3) {
					dragonSprite.nextFrame();
				} else if (dragonState == 0) {
					setDragonState(3);
				} else if (dragonState == 1 || dragonState == 4) {
					setDragonState(2);
				}
			}
			animTimer = 0;
		} else {
			animTimer++;
		}

		// lascia fermo il drago se sta cadendo qualcosa o se la partita e' finita
		if (bricksFalling && !puzzleSolved && !puzzleFailed && !cameraFollow
				|| (cameraFollow && (puzzleSolved || puzzleFailed)))
		{
			return;
		}

		// The target is the cursor cell, with the dragon beside it on the side it faces; when
		// carrying, it sits closer so the brick lands over the cell. Each frame the dragon covers
		// a quarter of the remaining distance, so dx 40 moves it 10 pixels.
		int dx = dragonSprite.getX() - cursorX * 10;
		final int dy = dragonSprite.getY() - cursorY * 10
				+ dragonSprite.getHeight() / 2;
		if (movingBrick) {
			dx -= 5;
			if (facing > 0) {
				dx += dragonSprite.getWidth() - 3;
			}
		} else if (facing > 0) {
			dx += dragonSprite.getWidth();
		} else {
			dx -= 14;
		}

		if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
			dragonSprite.move(-(dx >> 2), -(dy >> 2));
		}

		// move the dragon to the helper position after some time
		// waiting for the user to find the brick to push
		if (helperMoving
				&& System.currentTimeMillis() - helperMoveStart > 1000) {
			// After one second the cursor jumps to the helper cell, so the dragon walks there
			// facing its direction of travel.
			cursorX = helperCellX;
			cursorY = helperCellY;

			if (helperCellX * 10 > dragonSprite.getX()) {
				setFacing(1);
			} else {
				setFacing(-1);
			}

			// set the final facing (left/right) only when the dragon has
			// arrived
			if (Math.abs(dx >> 2) + Math.abs(dy >> 2) == 0) {

				// The final facing is applied once both quarter steps are zero, which needs both
				// dx and dy in 0 to 3 because shifting a negative value right gives at least -1.
				if (!helperFacingLeft) {
					setFacing(1);
				} else {
					setFacing(-1);
				}
				helperMoving = false;

			}
		} else if (helperMoving) {
			// During the first second the dragon keeps easing toward the old target but no carried
			// brick is positioned.
			return;
		}

		// keep the dragged brick on the dragon's side
		if (movingBrick && selectedBrick != -1) {
			// The carried brick sits beside the dragon on its facing side. Types 10 and 11 sit
			// half a dragon height lower, and tools are mirrored when facing left.
			int yMod = 0;
			if (bricks[selectedBrick].type == 10
					|| bricks[selectedBrick].type == 11)
			{
				yMod = dragonSprite.getHeight() / 2;
			}
			if (facing < 0) {
				if (bricks[selectedBrick].type > 6) {
					bricks[selectedBrick].setTransform(Sprite.TRANS_MIRROR);
					bricks[selectedBrick]
							.setPosition(
									dragonSprite.getX()
											- bricks[selectedBrick].getWidth()
											+ 6, dragonSprite.getY() + yMod);
				} else {
					bricks[selectedBrick].setPosition(dragonSprite.getX(),
							dragonSprite.getY());
				}
			} else {
				if (bricks[selectedBrick].type > 6) {
					bricks[selectedBrick].setTransform(Sprite.TRANS_NONE);
				}
				bricks[selectedBrick].setPosition(dragonSprite.getX()
						+ dragonSprite.getWidth() - 6, dragonSprite.getY()
						+ yMod);
			}
		}

	}

	// update the dragon and the bricks
	private void updateBricks() {
		updateDragon();
		for (int i = 0; i < bricks.length; i++) {
			if (bricks[i] != null) {
				// Each brick gets the camera, the 128 by 160 view, the last frame time and the 50
				// ms frame length.
				bricks[i].update(cameraX, cameraY,
						128,
						160,
						frameTime, 50);

			}
		}
	}

	private static boolean loadSavedLevel() {
		String buffer;
		if ((buffer = GameUtils.readSave()) != null) {
			int sep = 0;
			// The record is the level number followed by ';'; a record without ';' leaves level
			// unchanged.
			if ((sep = buffer.indexOf(";")) == -1) {
				return false;
			}
			DominoCanvas.level = Integer.parseInt(buffer.substring(0, sep));
			return true;

		}
		return false;
	}

	public final void beginGame(final boolean doResume) {
		demoIndex = 0;
		toolMenuOpen = false;
		if (doResume) {
			GameUtils.openStore("JADNMQ");
			DominoCanvas.loadSavedLevel();
			GameUtils.closeStore();
		} else {
			DominoCanvas.level = 1;
		}
		// Demo mode replaces the resumed or first level with startLevel.
		if (demoMode) {
			DominoCanvas.level = startLevel;
		}
		DominoCanvas.loadingScreen = false;
		showingMenu = false;
		// Starting a game always shows the world map first.
		mapTransition = true;
		bonusTokens = 0;
		if (DominoCanvas.level == 1) {
			mapX = mapPositions[0][0];
			mapY = mapPositions[0][1];
		}

		System.gc();
		// Lowered so changeLevel's increment lands on the chosen level: a saved level 7 becomes 6
		// here and 7 again when loaded.
		DominoCanvas.level -= 1;
		DominoCanvas.pendingAction = 1;

	}

	private void drawMessageFrame(final Graphics g) {
		if (hudHidden) {
			return;
		}

		GameUtils.selectFont(0);
		g.setClip(0, 0, 128, 160);

		g.drawImage(upFrameImage, 128 / 2 - upFrameImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(downFrameImage, 0,
				160 - downFrameImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		// time counter
		final int textOffset = GameUtils.stringWidth("@" + "000");
		// With 15 seconds or less left, the number is hidden from 500 ms after countdownTick until
		// it is reset after 1000 ms, so it blinks about once a second; above 15 it is always
		// drawn.
		if (System.currentTimeMillis() - countdownTick >= 500 && timeLeft <= 15) {
			if (System.currentTimeMillis() - countdownTick > 1000) {
				countdownTick = System.currentTimeMillis();
			}
		} else {
			GameUtils.drawText(
					g,
					padNumber(String.valueOf(timeLeft), 3),
					128 / 2 - textOffset / 2 + GameUtils.charWidth('@'),
					2);
		}

		// timer icons
		GameUtils.drawText(g, "@", 128 / 2 - textOffset / 2, 2);

		// move count
		final String moveText = "#" + padNumber(String.valueOf(movesLeft), 2);
		// The move count is centred in the bottom bar with two digits.
		final int mx = 128 / 2 - GameUtils.stringWidth(moveText) / 2;
		GameUtils.drawText(g, moveText, mx, 160 - GameUtils.fontHeight() - 2);

		// help icon
		String iconText = "-";
		// For a selected brick whose help was never opened, the icon follows bit 2 of the clock;
		// once seen it stays "]". With no brick selected it shows "-".
		if (selectedBrick != -1 && !toolHelpSeen[bricks[selectedBrick].type - 1]) {
			if ((System.currentTimeMillis() & 4) == 0) {
				iconText = "]";
			}
		} else if (selectedBrick != -1 && toolHelpSeen[bricks[selectedBrick].type - 1]) {
			iconText = "]";
		}
		GameUtils.drawText(g, iconText, 2, 160 - GameUtils.fontHeight() - 2);
		GameUtils.drawText(
				g,
				"[",
				128 - GameUtils.charWidth('[') - 2,
				160 - GameUtils.fontHeight() - 2);

		// bonus pack icon
		GameUtils.drawText(g, "'" + padNumber(String.valueOf(bonusTokens), 2), 2, 2);

		// Once every move is used and nothing falls yet, a one-time tooltip appears; its text
		// depends on whether a helper brick exists.
		if (movesLeft == 0 && !bricksFalling && !hintShown) {
			if (helperSprite.isVisible()) {
				message = "OK!!!|Now Press '1' Key To Push The Brick|GOOD LUCK!";
			} else {
				message = "WELL DONE!!!|Now You MUST Find the RIGHT Brick to Push, than press '1' Key To Push The Brick|GOOD LUCK!";
			}
			hintShown = true;
		}

		drawMessage(g);

	}

	// set the message to display
	private static void showMessage(final String msg) {
		messageText = msg;
		messageTime = System.currentTimeMillis();
	}

	// show the current displaying message for 2 seconds
	private static void drawMessage(final Graphics g) {
		// drawMessage shows nothing while messageTime is -1 or once the level is decided.
		if (messageTime == -1 || puzzleFailed || puzzleSolved) {
			return;
		}

		// The message stays for 2 seconds from showMessage, then is cleared.
		if (System.currentTimeMillis() - messageTime < 2000) {
			GameUtils.selectFont(0);
			GameUtils.drawText(g, messageText, 128 / 2
					- GameUtils.stringWidth(messageText) / 2,
					(160 / 2) - (GameUtils.fontHeight() / 2));
		} else {
			messageText = "";
			messageTime = -1;
		}
	}

	// throw a projectile in the scene
	public static void fireProjectile(final int x, final int y, final int dir) {
		// The ball starts 20 pixels right of x, or 10 pixels left of it when thrown left, and 5
		// pixels lower.
		int xOff = 20;
		if (dir < 0) {
			xOff = -10;
		}
		projectileActive = true;
		projectileX = x + xOff;
		projectileY = y + 5;
		projectileDir = dir;
		projectileLimit = mainMap.getColumns() * 10;// width
		projectileHit = false;
	}

	private void drawEffects(final Graphics g) {

		// prevent drawing while changing level
		if (pendingAction != 0) {
			// The brick array may be gone or half built during a level change.
			return;
		}

		g.setColor(0xffffff);

		for (int i = 0; i < bricks.length; i++) {

			// draws the explosion rings of the triggered TNT bricks
			if ((bricks[i].type == 7 || bricks[i].type == 8)
					&& bricks[i].getFrame() >= 16 && !bricks[i].finished)
			{
				// Rings around a fired TNT brick grow by 2 pixels per frame from frame 16 on. Type
				// 7 draws the quarter arcs from 0 to 90 degrees and type 8 those from 90 to 180,
				// each as three nested arcs of full, half and quarter size.
				final int ellipseVWidth = bricks[i].getWidth()
						+ bricks[i].getFrame() * 2;
				final int ellipseVHeight = bricks[i].getHeight() * 2
						+ bricks[i].getFrame() * 2;
				if (bricks[i].type == 7) {
					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 2, bricks[i].getY()
							- ellipseVHeight / 2 + 5, ellipseVWidth,
							ellipseVHeight, 0, 90);

					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 4, bricks[i].getY()
							- ellipseVHeight / 4 + 5, ellipseVWidth / 2,
							ellipseVHeight / 2, 0, 90);

					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 8, bricks[i].getY()
							- ellipseVHeight / 8 + 5, ellipseVWidth / 4,
							ellipseVHeight / 4, 0, 90);
				} else {
					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 2, bricks[i].getY()
							- ellipseVHeight / 2 + 5, ellipseVWidth,
							ellipseVHeight, 90, 90);

					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 4, bricks[i].getY()
							- ellipseVHeight / 4 + 5, ellipseVWidth / 2,
							ellipseVHeight / 2, 90, 90);

					g.drawArc(bricks[i].getX() + bricks[i].getWidth() / 2
							- ellipseVWidth / 8, bricks[i].getY()
							- ellipseVHeight / 8 + 5, ellipseVWidth / 4,
							ellipseVHeight / 4, 90, 90);
				}
			}
		}

		// draws the white marker showing the push direction on top of the
		// selected brick
		if (selectedBrick != -1 && !movingBrick) {
			// A plain brick gets the push marker at the cursor, framed by blinkFlag and shifted
			// when facing left. For a tool, the brick's animPending flag is set instead on each
			// 300 ms tick.
			if (bricks[selectedBrick].type < 7) {
				int blinkDir = 0;
				int eraseOffset = 0;
				if (facing < 0 && blinkFlag > 0) {
					blinkDir = 1;
					eraseOffset = -markerWidth + 6;
				}

				g.setClip(cursorX * 10 + 10 - 6 + eraseOffset, cursorY * 10
						+ 10 - whiteImage.getHeight(), markerWidth, markerHeight);
				g.drawImage(whiteImage, cursorX * 10 + 10 - 6
						- (blinkFlag + blinkDir) * markerWidth + eraseOffset,
						cursorY * 10 + 10 - whiteImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			} else {
				if (System.currentTimeMillis() - lastBlinkTime > 300) {
					bricks[selectedBrick].animPending = true;
				}
			}
		}

		// draws the drop preview and the TNT markers for the selected brick
		if (selectedBrick != -1) {
			final int cellX = cursorX * 10;
			final int cellY = cursorY * 10;
			final int dragY = cellY + dragOffset * 10;
			int repeat = 1;
			// The drop preview spans 1 cell, 2 for types above 9, and 3 for TNT types 7 and 8,
			// extending in the facing direction; it shows only on 300 ms ticks.
			if (bricks[selectedBrick].type > 9) {
				repeat += 1;
			} else if (bricks[selectedBrick].type == 7
					|| bricks[selectedBrick].type == 8)
			{
				repeat += 2;
			}
			if (dragOffset != -1 && movingBrick) {
				if (System.currentTimeMillis() - lastBlinkTime > 300) {
					for (int xx = 0; xx < repeat; xx++) {
						g.fillRect(cellX + 10 * xx * facing, dragY + 5, 10, 5);
					}
				}
			}

			int blinkCellX = cursorX;
			int blinkCellY = cursorY + dragOffset;
			int blinkFacing = facing;

			g.setColor(0xFF0000);

			// While not carrying, markers use the brick's own cell and facing instead of the
			// cursor's.
			if (!movingBrick) {
				blinkCellX = bricks[selectedBrick].col;
				blinkCellY = bricks[selectedBrick].row;
				if (bricks[selectedBrick].facingLeft) {
					blinkFacing = -1;
				} else {
					blinkFacing = 1;
				}
			}

			if ((dragOffset != -1 || !movingBrick)
					&& (bricks[selectedBrick].type == 7 || bricks[selectedBrick].type == 8)
					&& bricks[selectedBrick].isVisible())
			{
				int clipOffset = 0;
				int sideClipOffset = 0;
				int sideFrameOffset = 0;
				int frameOffset = 0;

				// With blinkFlag 1, the two marker groups show different frames; facing left swaps
				// the groups.
				if (blinkFlag == 1) {
					clipOffset = 0;
					sideClipOffset = -markerWidth + 6;
					frameOffset = -blinkFlag * markerWidth;
					sideFrameOffset = -(blinkFlag + 1) * markerWidth;
				}
				if (blinkFacing < 0
						&& (bricks[selectedBrick].type == 8 || bricks[selectedBrick].type == 7))
				{
					clipOffset = sideClipOffset;
					sideClipOffset = 0;
					final int swap = frameOffset;
					frameOffset = sideFrameOffset;
					sideFrameOffset = swap;
				}

				// TNT markers go 3 cells ahead in the same row, and 1 and 2 cells ahead three rows
				// up.
				g.setClip((blinkCellX + 3 * blinkFacing) * 10 + 10 - 6
						+ clipOffset, blinkCellY * 10 + 10
						- whiteImage.getHeight(), markerWidth, markerHeight);
				g.drawImage(whiteImage,
						(blinkCellX + 3 * blinkFacing) * 10 + 10 - 6
								+ frameOffset + clipOffset, blinkCellY * 10
								+ 10 - whiteImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);

				g.setClip((blinkCellX + 1 * blinkFacing) * 10 + 10 - 6
						+ sideClipOffset, (blinkCellY - 3) * 10 + 10
						- whiteImage.getHeight(), markerWidth, markerHeight);
				g.drawImage(whiteImage,
						(blinkCellX + 1 * blinkFacing) * 10 + 10 - 6
								+ sideFrameOffset + sideClipOffset, (blinkCellY - 3) * 10
								+ 10 - whiteImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);

				g.setClip((blinkCellX + 2 * blinkFacing) * 10 + 10 - 6
						+ clipOffset, (blinkCellY - 3) * 10 + 10
						- whiteImage.getHeight(), markerWidth, markerHeight);
				g.drawImage(whiteImage,
						(blinkCellX + 2 * blinkFacing) * 10 + 10 - 6
								+ frameOffset + clipOffset, (blinkCellY - 3)
								* 10 + 10 - whiteImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xffffff);
		}

		// draws the dotted trajectory preview for spring and catapult
		if (selectedBrick != -1 && (dragOffset != -1 || !movingBrick)
				&& bricks[selectedBrick].type > 8
				&& bricks[selectedBrick].type < 12)
		{
			if (blinkPhase) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0x000000);
			}

			int blinkCellX = cursorX;
			int blinkCellY = cursorY + dragOffset;
			int blinkFacing = facing;

			if (!movingBrick) {
				blinkCellX = bricks[selectedBrick].col;
				blinkCellY = bricks[selectedBrick].row;
				if (bricks[selectedBrick].type == 11) {
					blinkFacing = -1;
				} else {
					blinkFacing = 1;
				}
			}

			if (bricks[selectedBrick].type == 9 && bricks[selectedBrick].isVisible()) {
				int yOffset = 0;
				int xOffset = 0;
				// The hop path is built by adding HOP_OFFSETS step by step. From the third point
				// on, dots with odd or even index are drawn depending on whether the clock is odd
				// or even, so the dotted line flickers.
				for (int i = 0; i < Brick.HOP_OFFSETS[0].length; i++) {
					xOffset += Brick.HOP_OFFSETS[0][i];
					yOffset += Brick.HOP_OFFSETS[1][i];
					if (i > 1) {
						if ((System.currentTimeMillis() % 2 == 0 && (i & 1) > 0)
								|| (System.currentTimeMillis() % 2 != 0 && (i & 1) == 0))
						{
							g.fillRect(blinkCellX * 10 + xOffset * facing + 5 + 1,
									blinkCellY * 10
											- bricks[selectedBrick].getHeight()
											+ 10 + yOffset, 2, 2);
						}
					}
				}
			}

			if ((bricks[selectedBrick].type == 10 || bricks[selectedBrick].type == 11)
					&& bricks[selectedBrick].isVisible())
			{
				int yOffset = 0;
				int xOffset = 0;
				for (int i = 0; i < Brick.LAUNCH_OFFSETS[0].length; i++) {
					xOffset += Brick.LAUNCH_OFFSETS[0][i];
					yOffset += Brick.LAUNCH_OFFSETS[1][i];
					if (i > 1) {
						if ((System.currentTimeMillis() % 2 == 0 && (i & 1) > 0)
								|| (System.currentTimeMillis() % 2 != 0 && (i & 1) == 0))
						{
							// The launch path starts 10 pixels further out and is mirrored by
							// blinkFacing; a type-11 brick that is not carried always points left.
							g.fillRect(blinkCellX * 10 + (xOffset + 10) * blinkFacing + 10,
									blinkCellY * 10
											- bricks[selectedBrick].getHeight()
											+ 10 + yOffset, 2, 2);
						}
					}
				}
			}
			g.setColor(0xffffff);
		}

		if (projectileActive) {
			g.setColor(0x000000);
			// The ball is drawn as a black outline, a grey body and a white highlight.
			g.fillArc(projectileX - 1, projectileY - 1, 10, 10, 0, 360);
			g.setColor(0x777777);
			g.fillArc(projectileX, projectileY, 8, 8, 0, 360);
			g.setColor(0xffffff);
			g.fillArc(projectileX + 2, projectileY + 1, 2, 2, 0, 360);

			projectileX += 6 * projectileDir;
			if (projectileActive && !projectileHit) {
				// While the ball box does not overlap the view-centre point, the cursor moves to
				// the ball's cell; during a fall the camera eases toward the cursor and so follows
				// the ball.
				if (!GameUtils.overlaps(projectileX, projectileY, 10, 10, cameraX + 128 / 2, cameraY + 160 / 2, 1, 1))
				{
					cursorX = projectileX / 10;
					cursorY = projectileY / 10;
				}
			}
			// The ball vanishes past the map width or left of 0.
			if (projectileX > projectileLimit || projectileX < 0) {
				projectileActive = false;
			}

			// check for collision
			if (projectileHit) {
				projectileY -= 4;
			} else {
				for (int i = 0; i < bricks.length; i++) {
					if (bricks[i].type < 7 && !bricks[i].busy) {
						final int cx = Math.abs(projectileX
								- bricks[i].getX());
						final int cy = Math.abs(projectileY
								- bricks[i].getY());
						// A hit needs a plain, idle brick within 8 pixels horizontally and 3
						// vertically of its top-left corner; only the first such brick is pushed.
						// Afterwards the ball rises 4 pixels per frame and no more hits are
						// tested.
						if (cx <= 8 && cy <= 3) {
							// push
							projectileHit = true;
							if (projectileDir > 0) {
								bricks[i].startMove(false);
							} else {
								bricks[i].startMove(true);
							}
							break;
						}
					}
				}
			}
		}

		// The fire splash shows only in dragon state 4 and advances on frames where the dragon
		// animation advanced.
		if (dragonState == 4) {
			fireSprite.setVisible(true);
		} else {
			fireSprite.setVisible(false);
		}
		if (fireSprite.isVisible()) {
			int xMod = dragonSprite.getWidth();
			if (facing < 0) {
				xMod = -fireSprite.getWidth();
				fireSprite.setTransform(Sprite.TRANS_MIRROR);
			} else {
				fireSprite.setTransform(Sprite.TRANS_NONE);
			}
			fireSprite.setPosition(dragonSprite.getX() + xMod,
					dragonSprite.getY() + dragonSprite.getHeight() / 2
							- fireSprite.getHeight() / 2);
			if (animTimer == 0) {

				fireSprite.nextFrame();
			}
			fireSprite.paint(g);
		}

		// draws the bouncing cursor above the selected brick
		if (!movingBrick) {
			if (!bricksFalling && !puzzleFailed && selectedBrick != -1) {
				// The bouncing cursor uses the fifth frame of whiteImage, clipped to one frame
				// width.
				g.setClip(cursorX * 10, cursorY * 10 - 10 - 5
						+ blinkOffsets[blinkStep], whiteImage.getWidth() / 5,
						whiteImage.getHeight());
				g.drawImage(whiteImage, cursorX * 10 - 4 * whiteImage.getWidth() / 5, cursorY * 10 - 10 - 5 + blinkOffsets[blinkStep], Graphics.TOP | Graphics.LEFT);
				blinkStep++;
				if (blinkStep >= blinkOffsets.length) {
					blinkStep = 0;
				}
			}
		}

		// true while some brick is still moving
		boolean stillMoving = false;

		// During a fall with no ball in flight, the chain counts as running while any brick is
		// busy in its early frames, airborne, or a tool still working. With no such brick, the
		// level fails with reason 3 unless it was solved.
		if (bricksFalling && !projectileActive) {
			for (int i = 0; i < bricks.length; i++) {
				if (bricks[i].busy && !bricks[i].triggered
						&& (((bricks[i].getFrame() < 6 || bricks[i].getFrame() == 12) && bricks[i].type != 3)
								|| (bricks[i].type == 3 && !bricks[i].finished))
						|| bricks[i].airborne
						|| !bricks[i].finished && bricks[i].activated
								&& bricks[i].busy && bricks[i].type > 6)
				{
					stillMoving = true;
					break;
				}
			}
		} else {
			stillMoving = true;
		}

		if (!stillMoving) {
			if (!puzzleSolved) {
				failPuzzle(3);
			}
		}

		// Both checks use the same time, so blinkFlag flips before lastBlinkTime moves on;
		// reversing the order would stop the flip.
		if (System.currentTimeMillis() - lastBlinkTime > 300) {
			blinkFlag ^= 1;
		}

		if (System.currentTimeMillis() - lastBlinkTime > 300) {
			lastBlinkTime = System.currentTimeMillis();
		}

		blinkPhase = !blinkPhase;

	}

	public static void failPuzzle(final int r) {
		// Only the first failure is recorded; later calls do nothing until a load clears
		// puzzleFailed.
		if (puzzleFailed) {
			return;
		}

		puzzleFailed = true;

		// Without a map the flag is set but no reason is stored, so no failure text appears.
		if (mainMap == null) {
			return;
		}

		// The cursor, and with it the camera, moves to the map centre.
		cursorX = mainMap.getColumns() / 2;
		cursorY = mainMap.getRows() / 2;
		failReason = r;
	}

	public final void paint(final Graphics g) {
		if (paused) {
			return;
		}

		// The restart request takes the whole frame.
		if (restartRequested) {
			unloadLevel();
			return;
		}

		if (!paused) {
			// Edge keys are taken once here and shared by whichever screen is drawn.
			final int keys = takeNewKeys();

			if (!showingMenu && gradientBackground && !gameCompleted) {
				final int startR = (gradientTop[(level - 1) / 15] & 0xff0000) >> 16;
				final int startG = (gradientTop[(level - 1) / 15] & 0x00ff00) >> 8;
				final int startB = (gradientTop[(level - 1) / 15] & 0x0000ff);
				final int endR = (gradientBottom[(level - 1) / 15] & 0xff0000) >> 16;
				final int endG = (gradientBottom[(level - 1) / 15] & 0x00ff00) >> 8;
				final int endB = (gradientBottom[(level - 1) / 15] & 0x0000ff);
				// Slopes are in 10-bit fixed point. With 32 steps each slice is (128 << 10) / 32
				// >> 10 = 4 rows, and 33 slices cover 132 rows. s runs from 32 down, so the top
				// slice gets about the gradientBottom colour and the last one the gradientTop
				// colour, which also fills the remaining 28 rows.
				final int rSlope = ((endR - startR) << 10) / gradientSteps;
				final int gSlope = ((endG - startG) << 10) / gradientSteps;
				final int bSlope = ((endB - startB) << 10) / gradientSteps;

				final int sliceHeight = (128 << 10) / gradientSteps;
				buffer.setClip(0, 0, this.getWidth(), this.getHeight());
				int yCursor = 0;
				for (int s = gradientSteps; s >= 0; s--) {
					buffer.setColor((startR + (s * rSlope >> 10) << 16)
							| (startG + (s * gSlope >> 10) << 8)
							| (startB + (s * bSlope >> 10)));
					buffer.fillRect(0, yCursor, 128,
							sliceHeight >> 10);
					yCursor += sliceHeight >> 10;
				}

				if (yCursor < 160) {
					buffer.fillRect(0, yCursor, 128,
							160 - yCursor);
				}
			}

			// The menu gets the frame's keys and nothing else runs.
			if (showingMenu) {
				// reset the screen and draw the menu
				g.setColor(0x000000);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				if (menuScreen == null) {
					menuScreen = new MenuScreen(this, DominoCanvas.imagePath, DominoCanvas.basePath, "int.png", null);
				}

				menuScreen.draw(g, 128, 160);
				menuScreen.handleKeys(keys);
				return;
			}

			// The loading, map and end screens undo this translation before they return.
			g.translate(offsetX, offsetY);
			g.setClip(0, 0, 128, 160);

			if (loadingScreen) {

				// reset the screen and draw the loading bar with the level text
				// info
				g.setColor(0x000000);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				GameUtils.selectFont(1);
				// Progress 65 gives a bar 80 pixels wide; 100 fills 124.
				final int barWidth = (loadProgress * 124 / 100);

				final String loadingText = "Location " + String.valueOf((level - 1) / 15 + 1)
						+ " - Puzzle " + String.valueOf((level - 1) % 15 + 1);

				g.setColor(0x888888);
				g.fillRect(3, 75, 124, 12);
				GameUtils.drawText(
						g,
						loadingText,
						128 / 2 - GameUtils.stringWidth(loadingText) / 2,
						75 - GameUtils.fontHeight() - 2);
				g.setColor(0xff6600);
				g.fillRect(2, 74, barWidth, 12);
				g.translate(-offsetX, -offsetY);
				return;
			} else if (mapTransition) {
				mapIndex = (level - 1) / 15;
				// draw the world map with the icon moving to the next location
				g.setColor(0x00CCFF);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				if (mapImage == null) {
					mapImage = ImageLoader.load(imagePath + "map.png", JAmain.cacheit);
					mapIcon = ImageLoader.load(imagePath + "mapicon.png",
							JAmain.cacheit);
					mapRecalc = true;
				}

				g.drawImage(mapImage, 128 / 2 - mapImage.getWidth() / 2,
						160 / 2 - mapImage.getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);

				// The step vector is scaled so the longer axis moves 1024, one pixel, per step,
				// and zero deltas become 1 to avoid dividing by zero. From (19, 110) to (28, 83):
				// |dy| 27 is larger, so deltaX = 9216 / 27 = 341 and deltaY = -1024.
				if (mapRecalc) {
					mapDeltaX = (mapPositions[mapIndex][0] - mapX);
					mapDeltaY = (mapPositions[mapIndex][1] - mapY);
					if (mapDeltaX == 0) {
						mapDeltaX = 1;
					}
					if (mapDeltaY == 0) {
						mapDeltaY = 1;
					}
					if (Math.abs(mapDeltaX) > Math.abs(mapDeltaY)) {
						mapDeltaY = (mapDeltaY << 10) / Math.abs(mapDeltaX);
						mapDeltaX = 1024;
						if (mapPositions[mapIndex][0] < mapX) {
							mapDeltaX *= -1;
						}
					} else {
						mapDeltaX = (mapDeltaX << 10) / Math.abs(mapDeltaY);
						mapDeltaY = 1024;
						if (mapPositions[mapIndex][1] < mapY) {
							mapDeltaY *= -1;
						}
					}
					mapRecalc = false;
				}

				final int nx = ((mapX << 10) + (mapDeltaX * mapStep)) >> 10;

				final int ny = ((mapY << 10) + (mapDeltaY * mapStep)) >> 10;
				if (!mapArrived) {
					mapStep += 1;
				}
				// Within 5 pixels on both axes the icon counts as arrived, and the start point
				// moves to where it is.
				if (Math.abs(nx - mapPositions[mapIndex][0]) < 5
						&& Math.abs(ny - mapPositions[mapIndex][1]) < 5
						&& !mapArrived)
				{
					mapArrived = true;
					mapArrivalTime = System.currentTimeMillis();
					mapX = nx;
					mapY = ny;
					mapStep = 0;
					mapIndex++;
					mapIndex &= 3;
				}

				// After arrival the icon blinks with bit 3 of the clock.
				if (!mapArrived || (mapArrived && (System.currentTimeMillis() & 8) > 0)) {
					g.drawImage(mapIcon,
							nx - mapIcon.getWidth() / 2, ny -
									mapIcon.getHeight() / 2,
									Graphics.TOP | Graphics.LEFT);
				}

				if (mapArrived) {
					// Four seconds after arrival the map images are released and the transition
					// ends, which lets loadLevel continue.
					if (System.currentTimeMillis() - mapArrivalTime > 4000) {
						mapIcon = null;
						mapImage = null;
						mapTransition = false;
						mapArrived = false;
					}
				}
				g.translate(-offsetX, -offsetY);
				return;
			} else if (gameCompleted) {
				g.setColor(0x00CCFF);
				g.fillRect(0, 0, 128, 160);

				// On the first end-screen frame the level objects are released and end.png is
				// loaded; fire then returns to the menu.
				if (endScreenImage == null) {
					// unload unused resources
					mainMap = null;
					overlayMap = null;
					levelData = null;

					ImageLoader.clearCache();
					dragonSprite = null;
					System.gc();

					endScreenImage = ImageLoader.load(imagePath + "end.png", JAmain.cacheit);
				}
				g.drawImage(endScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
					gameCompleted = false;
					endScreenImage = null;
					unloadLevel();
				}

				g.setClip(0, 0, 128,
						160);
				g.translate(-offsetX, -offsetY);
				return;
			}

			// shaking effect
			int shakeX = 0;
			int shakeY = 0;
			// Random shake offsets move both the screen graphics and the buffer; they are undone
			// after the buffer is shown.
			if (shakeAmount > 0) {
				shakeX = (Math.abs(random.nextInt()) % 10 - 5)
						* (int)shakeAmount / 30;
				shakeY = (Math.abs(random.nextInt()) % 10 - 5) * (int)shakeAmount / 30;
				g.translate(shakeX, shakeY);
				if (g != buffer) {
					buffer.translate(shakeX, shakeY);
				}
			}

			// handle user input
			handleInput(keys);

			// After the demo has ended, nothing more is drawn this frame.
			if (demoIndex >= demoSequence.length - 1) {
				return;
			}

			// update the cursor on the maze
			updateCursor();

			// update the items on the maze
			updateBricks();

			// update the camera position
			final int camRefX = (128 >> 1) - (dragonSprite.getWidth() >> 1);
			final int camRefY = (160 >> 1)
					- (dragonSprite.getHeight() >> 1);

			if (!bricksFalling) {
				cameraX = dragonSprite.getX() - camRefX;
				cameraY = dragonSprite.getY() - camRefY;
			} else {
				// During a fall the camera eases a quarter of the way toward the cursor cell.
				// Cursor (20, 10) with cameraX 0 targets 200 - 64 - 5 = 131, so cameraX becomes
				// 32.
				final int dx = (cursorX
						* 10 - 128 / 2 - 5 - cameraX) / 4;
				final int dy = (cursorY
						* 10 - 160 / 2 - 5 - cameraY) / 4;
				cameraX += dx;
				cameraY += dy;
			}

			// check for camera out of borders
			if (cameraX + 128 > mapCols * 10) {
				// The camera is clamped to the map, so on a 30-column map cameraX stays at or
				// below 172; a map smaller than the view ends at 0.
				cameraX = mapCols * 10 - 128;
			}
			if (cameraY + 160 > mapRows * 10) {
				cameraY = mapRows * 10 - 160;
			}

			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}

			// The location's background is loaded lazily when the gradient is off.
			if (backgroundImage == null && !gradientBackground) {
				backgroundImage = ImageLoader.load(DominoCanvas.imagePath
						+ levelImages[(DominoCanvas.level - 1) / 15][1], false);
			}
			if (backgroundImage != null && !gradientBackground) {
				// The background scrolls slower than the map: a 200-pixel-wide image with cameraX
				// 76 is shifted (72 * 76) / 152 = 36 pixels.
				final int bgSx = ((backgroundImage.getWidth() - 128) * cameraX)
						/ 152;
				final int bgSy = ((backgroundImage.getHeight() - 160) * cameraY)
						/ 120;
				buffer.setClip(0, 0, this.getWidth(), this.getHeight());
				buffer.drawImage(backgroundImage, -bgSx, -bgSy,
						Graphics.TOP | Graphics.LEFT);
			} else if (gradientBackground) {
				backgroundImage = null;
			}

			layers.setViewWindow(cameraX, cameraY,
					130, 160);

			buffer.translate(shiftX, shiftY);
			buffer.setClip(0, 0, 130,
					160);
			// Layers are painted through the camera's view window, then the buffer is shifted by
			// the camera so drawEffects can draw in map pixels (cell * 10).
			layers.paint(buffer, 0, 0);
			buffer.setClip(0, 0, this.getWidth(), this.getHeight());
			buffer.translate(-cameraX, -cameraY);
			drawEffects(buffer);
			buffer.translate(cameraX, cameraY);
			buffer.translate(-shiftX, -shiftY);

			// GameCanvas.paint puts the off-screen buffer on g.
			super.paint(g);

			if (shakeAmount > 0) {
				g.translate(-shakeX, -shakeY);
				if (g != buffer) {
					buffer.translate(-shakeX, -shakeY);
				}
				shakeAmount -= 1;
			}

			// The HUD is drawn after the shake is undone, so it stays still.
			drawMessageFrame(g);

			g.setStrokeStyle(Graphics.SOLID);

			// end of level message
			if ((puzzleFailed || puzzleSolved) && dragonState != 4) {
				// The result waits until the fire animation ends. A failure builds the tooltip
				// text from failReason, and win or lose sounds play only when the dragon first
				// enters state 5 or 6.
				String txt = "";
				if (puzzleFailed && failReason != -1) {
					message = "Ooooh Noooo!";
					if (failReason == 1) {
						message += "|" + "Green brick must be the LAST to FALL";
					} else if (failReason == 2) {
						message += "|" + "You've broken a brick";
					} else if (failReason == 3) {
						message += "|"
								+ "You MUST use ALL the bricks and ALL the objects";
					} else if (failReason == 4) {
						message += "|" + "Sorry... TIME IS OUT!";
					}
					if (dragonState != 6) {
						sound.playLose();
					}
					setDragonState(6);
				} else if (puzzleSolved) {
					txt = "Yuppi Yeaaah!";
					if (dragonState != 5) {
						sound.playWin();
					}
					setDragonState(5);
				}

				final int mx = 128 / 2
						- GameUtils.stringWidth(txt) / 2;
				final int my = 160 / 2 - GameUtils.fontHeight() * 2;
				if (puzzleSolved) {
					GameUtils.selectFont(0);
					GameUtils.drawText(g, txt, mx, my);
				}

				// Continuing is only possible while no failure message waits: failReason is -1 as
				// it starts and once a tooltip is closed. A retry reloads the same level through
				// level - 1 and pendingAction 1.
				if ((keys & GameCanvas.FIRE_PRESSED) != 0 && failReason == -1) {
					if (puzzleFailed) {
						DominoCanvas.level -= 1;
						DominoCanvas.pendingAction = 1;
						puzzleFailed = false;
						failRetry = true;
						return;
					} else {
						DominoCanvas.pendingAction = 1;
						puzzleSolved = false;
						// A bonus token needs more than 15 seconds left and a level solved without
						// a retry.
						if (timeLeft > 15 && !failRetry) {
							bonusTokens++;
						}
						failRetry = false;
						return;
					}
				}
			}

			// show the bricks and tools legend
			g.setClip(0, 0, 128, 160);
			// The legend is centred vertically and shows, per brick image, its first frame and its
			// label.
			if (toolMenuOpen && message == "") {
				int totalHeight = 0;
				int nameOffset = 0;
				for (int i = 0; i < brickImages.length; i++) {
					totalHeight += brickImages[i].getHeight();
				}
				int ty = 160 / 2 - totalHeight / 2;
				g.setColor(0x880000);
				g.fillRoundRect(0, ty - 2, 128,
						totalHeight + 4, 10, 14);

				GameUtils.selectFont(1);

				final int fh = GameUtils.fontHeight();
				for (int i = 0; i < brickImages.length; i++) {
					g.setClip(2, ty, brickImages[i].getWidth()
							/ frameCounts[i], brickImages[i].getHeight());
					g.drawImage(brickImages[i], 2, ty, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 128,
							160);

					if (i < 6) {
						nameOffset = -4;
					} else {
						nameOffset = 4;
					}
					GameUtils
							.drawText(g, toolNames[i], brickImages[i].getWidth()
									/ frameCounts[i] + nameOffset, ty
									+ brickImages[i].getHeight() / 2
									- fh / 2);
					ty += brickImages[i].getHeight();
				}
			} else if (message != "") {
				drawToolTip(g, keys);
			}

			// "DEMO MODE" shows for 500 ms, and lastDemoTime resets after 1000 ms, so it blinks
			// about once a second.
			if (demoMode
					&& System.currentTimeMillis() - lastDemoTime < 500)
			{
				GameUtils.selectFont(0);
				GameUtils.drawText(g, "DEMO MODE",
						128 / 2
								- GameUtils.stringWidth("DEMO MODE") / 2,
								160 / 2);
			} else if (System.currentTimeMillis() - lastDemoTime > 1000) {
				lastDemoTime = System.currentTimeMillis();
			}

			g.translate(-offsetX, -offsetY);

		}
	}

	public final void flushGraphics() {
		// Instead of copying the buffer directly, this requests a repaint and waits for it, so
		// each call runs a whole paint, with its game logic, on the calling thread.
		this.repaint();
		this.serviceRepaints();
	}

}
