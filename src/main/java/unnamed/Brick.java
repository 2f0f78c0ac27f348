/*
 * Drives one puzzle piece as a MIDP Sprite on a grid of 10 px cells; it walks, falls, launches,
 * hops or fires depending on its numeric type. All pieces share static state: the creatures array,
 * the tile map and the sound player, so setTileMap and setSounds must be called before update
 * needs them. Each call to update advances the piece by one step and stores the view area that
 * scrollStage later reads. Pieces set one another going by calling startMove or by setting busy
 * and activated on each other, and they stay coupled through pairIndex and linkIndex, which are
 * slots in creatures. Starting a type 5 piece marks the puzzle solved unless another piece is
 * still waiting to act.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A piece on the puzzle board. Its type decides how it is animated and how it moves.
 */
public final class Brick extends Sprite {

    /**
     * Shared by every Brick and set by setSounds; the landing, push and burst branches of update
     * play through it.
     */
    public static SoundPlayer sounds;
    /**
     * Every Brick of the level. Each constructor call replaces it with the array it was given, and
     * index, pairIndex and linkIndex are positions in it.
     */
    public static Brick[] creatures;
    public static DominoCanvas stage;
    /**
     * Tile grid probed by cellAt and computeStep; a cell value of 0 is treated as empty space a
     * Brick falls through.
     */
    public static TiledLayer tileMap;

    /**
     * True while the sprite is mirrored; a left-facing walker's x is kept width-6 px further left,
     * see startMove.
     */
    public boolean facingLeft;
    /**
     * Set when the Brick starts acting; update leaves a Brick that is neither busy nor finished
     * idle.
     */
    public boolean busy = false;
    /**
     * Set when a walker meets something in the cell ahead; on sequence index 5 it freezes the
     * walker and makes update return true.
     */
    public boolean triggered = false;
    /**
     * Set on types 7 and up once another Brick sets them off; a type 5 treats a higher type
     * without it as still waiting.
     */
    public boolean activated = false;
    /**
     * A stunned Brick fails the puzzle on every update; set when walkers collide or when a type 2
     * is started.
     */
    public boolean stunned;
    /**
     * Set when a walker hands its push to a type 7 and up, or to a type 2, 4 or 6 while paired;
     * together with triggered it holds the walker on sequence index 2.
     */
    public boolean pushing = false;
    /**
     * Set when the Brick's work is over or when it left the tile map; other Bricks' probes skip
     * finished Bricks.
     */
    public boolean finished = false;
    /**
     * When set, update returns true straight away.
     */
    public boolean stopped = false;
    /**
     * While an idle Brick of type 7 and up has this set, update shows one still frame instead of
     * its cycle; startMove clears it.
     */
    public boolean animPending = false;
    /**
     * Cleared at the top of each update and set by the walker branch when no tile is under the
     * probed foot.
     */
    public boolean airborne = false;
    /**
     * Set when a walker bumps a type 2, 4 or 6 without a pair; update then plays its frames
     * backwards to 0 and turns it round.
     */
    private boolean reversing = false;

    /**
     * Types 7/8, 10/11 and 12/13 are right/left pairs, with 8, 11 and 13 mirrored; setDirection
     * swaps within a pair.
     */
    public byte type = -1;
    /**
     * Slot in creatures of the Brick a type 10 or 11 launches; -1 until the search in update finds
     * one.
     */
    private byte linkIndex = -1;
    /**
     * Slot in creatures of the Brick this one is coupled with, -1 for none; several branches index
     * creatures with it directly.
     */
    private byte pairIndex = -1;
    /**
     * Pixels dropped per falling update; it grows by one each time up to 4 and returns to 1 on
     * landing.
     */
    private byte fallSpeed = 0;
    /**
     * This Brick's own slot in creatures; the constructor does not set it, and every loop over
     * creatures skips the Brick by comparing against it.
     */
    public byte index;

    // area passed to the last update
    private short boundLeft;
    private short boundTop;
    private short boundWidth;
    private short boundHeight;

    /**
     * Cell column and row of the Brick's bottom cell; a cell is 10 px, as updatePosition and the
     * landing snap in update show.
     */
    public int col;
    public int row;

    // start of the type 6 countdown, -1 while not counting
    public long timerStart = -1;

    // current step into the offset tables
    private byte stepIndex = 0;
    /**
     * Twelve per-update x and y moves a type 9 applies to its paired walker. The x moves total 20
     * px, mirrored when the walker faces left, and the y moves total -33 px, so the walker ends
     * two cells forward and 33 px higher.
     */
    public static final int[][] HOP_OFFSETS = {{0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1},
                                        {2, 1, -11, -8, -5, -4, -3, -2, -1, -1, -1, 0}};
    /**
     * LAUNCH_OFFSETS adds up to 20 px (two cells) forward and 67 px up.
     */
    public static final int[][] LAUNCH_OFFSETS = {{2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1},
                                         {-16, -14, -11, -8, -6, -4, -3, -2, -1, -1, -1, 0}};

    /**
     * Type 2 keeps this single still frame until startMove replaces it.
     */
    private static final int[] IDLE_FRAME = { 0 };
    private static final int[] RIGHT_WALK_FRAMES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    private static final int[] LEFT_WALK_FRAMES = { 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };
    private static final int[] RIGHT_WALK_FRAMES_ALT = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13 }; // type 4, facing right
    private static final int[] LEFT_WALK_FRAMES_ALT = { 13, 12, 11, 10, 9, 8, 7, 5, 4, 3, 2, 1, 0 }; // type 4, facing left
    /**
     * This sequence has 37 entries; update reacts at sequence index 16 and finishes at index 36.
     */
    private static final int[] LONG_ANIM_FRAMES = { 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6 }; // types 7 and 8
    private static final int[] SPRING_FRAMES = { 0, 1, 2, 3 }; // type 9
    private static final int[] HOP_FRAMES = { 0, 1, 2 }; // types 10 and 11
    private static final int[] GUN_FRAMES = { 0, 1, 1, 1, 2, 3, 0 }; // types 12 and 13
    
    
    /**
     * Creates a new Brick with the specified image and sets the reference pixel. Sets animation frames
     * for the brick type and places it on its starting cell.
     * @param brickImg image to use for brick sprite
     * @param width width of each frame
     * @param height height of each frame
     * @param brickType type of this brick
     * @param initCol column the brick starts in
     * @param initRow row the brick starts in
     * @param bricks all bricks of the level
     * @param dc the canvas the bricks are shown on
     */
    public Brick(Image brickImg, int width, int height, byte brickType, int initCol, int initRow, Brick[] bricks, DominoCanvas dc) {
        super(brickImg, width, height);
        
        // reference pixel at the center of the frame
        defineReferencePixel(this.getWidth()/2, this.getHeight()/2);

        // initialize animation by a brick type
        stage = dc;
        // Each type not named here, such as 1, 3, 5 and 6, falls through to the plain walk cycle.
        if (brickType == 2) {
            setFrameSequence(IDLE_FRAME);
        } else if (brickType == 4) {
            setFrameSequence(RIGHT_WALK_FRAMES_ALT);
        } else if (brickType == 7 || brickType == 8) {
            setFrameSequence(LONG_ANIM_FRAMES);
        } else if (brickType == 9) {
            setFrameSequence(SPRING_FRAMES);
        } else if (brickType == 10 || brickType == 11) {
            setFrameSequence(HOP_FRAMES);
        } else if (brickType == 12 || brickType == 13) {
            setFrameSequence(GUN_FRAMES);
        } else {
            setFrameSequence(RIGHT_WALK_FRAMES);
        }

        col = initCol;
        row = initRow;
        type = brickType;

        setVisible(true);
        pairIndex = -1;
        stopped = false;
        facingLeft = false;
        reversing = false;
        fallSpeed = 1;

        stunned = false;
        busy = false;
        triggered = false;
        activated = false;
        setTransform(TRANS_NONE);

        // mirrored types start facing left
        if (brickType < 7) {
            // A type 6 begins with no countdown running, so its first startMove records the start
            // time.
            if (type == 6) {
                timerStart = -1;
            }
        } else {
            if (brickType == 8) {
                setTransform(TRANS_MIRROR);
                facingLeft = true;
                finished = false;
            } else if (brickType == 11) {
                facingLeft = true;
                setTransform(TRANS_MIRROR);
            } else if (brickType == 13) {
                facingLeft = true;
                setTransform(TRANS_MIRROR);
            }
        }
        // Runs after type is stored, because the pixel placement depends on it.
        updatePosition();

        creatures = bricks;
    }

    /**
     * Turns the Brick left or right. Types that have a mirrored variant switch to it.
     * @param right a negative value turns the Brick left, any other value turns it right
     */
    public final void setDirection(int right) {
        // Only the transform and the type change here; x is not recomputed, even though
        // updatePosition places the left-facing types by their right edge.
        if (right < 0) {
            facingLeft = true;
            setTransform(TRANS_MIRROR);
            if (type == 7) {
                type = 8;
            }
            if (type == 10) {
                type = 11;
            }
            if (type == 12) {
                type = 13;
            }
        } else {
            facingLeft = false;
            setTransform(TRANS_NONE);
            if (type == 8) {
                type = 7;
            }
            if (type == 11) {
                type = 10;
            }
            if (type == 13) {
                type = 12;
            }
        }
    }
    
    /**
     * Sets the pixel position from the Brick's column and row in the level, depending on its type.
     */
    public final void updatePosition() {
        int initCol = col;
        int initRow = row;

        // Walkers put their left edge 4 px into the cell and their bottom on the cell's lower
        // edge. For example, col 3, row 5 and a 20 px tall frame give (34, 40), with the bottom at
        // 60.
        if (type < 7) {
            setPosition(initCol * 10 + 10 - 6, initRow * 10 - getHeight() + 10);

        } else {
            if (type == 7) {
                // Types 7 and 8 sit 2 px lower than the others. With a 30 px wide frame at col 4,
                // a type 7 spans x 43 to 73, while a type 8 spans x 23 to 53 and so reaches back
                // across its own column.
                setPosition(initCol * 10 + 3, initRow * 10 - getHeight() + 2 + 10);
            } else if (type == 8) {
                setPosition(initCol * 10 - getWidth() + 10 + 3, initRow * 10 - getHeight() + 2 + 10);
            } else if (type == 9) {
                setPosition(initCol * 10, initRow * 10 - getHeight() + 10);

            } else if (type == 10) {
                setPosition(initCol * 10 + 3, initRow * 10 - getHeight() + 10);
            } else if (type == 11) {
                setPosition(initCol * 10 - getWidth() + 10 + 3, initRow * 10 - getHeight() + 10);
            } else if (type == 12) {
                setPosition(initCol * 10 + 3, initRow * 10 - getHeight() + 10);
            } else if (type == 13) {
                setPosition(initCol * 10 - getWidth() + 10 + 3, initRow * 10 - getHeight() + 10);
            }
        }
    }

    /**
     * Sets the facing and picks the matching walk frames.
     * @param faceLeft Brick should face left if true
     */
    private void applyFacing(boolean faceLeft) {
        // Type 4 has its own walk cycles; the frame is set back to the first entry, so a walker
        // that turns starts its step over.
        this.facingLeft = faceLeft;
        if (this.facingLeft) {
            if (type == 4)  {
                setFrameSequence(LEFT_WALK_FRAMES_ALT);
            } else {
                setFrameSequence(LEFT_WALK_FRAMES);
            }
        } else {
            if (type == 4)  {
                setFrameSequence(RIGHT_WALK_FRAMES_ALT);
            } else {
                setFrameSequence(RIGHT_WALK_FRAMES);
            }
        }
        setFrame(0);
    }

    /**
     * Sets the tile map shared by all Bricks.
     */
    public static void setTileMap(TiledLayer stageLayer, TiledLayer tm) {
        tileMap = tm;
    }

    /**
     * Looks up the tiled layer for a specific pixel. Does not check any sprites.
     * Outside the map the Brick is hidden and finished.
     * @param x x position (pixel location)
     * @param y y position (pixel location)
     * @return the tile index, or -1 outside the map
     */
    private int cellAt(int x, int y) {
        // Pixels are divided by the cell size, truncating toward zero, so x from -9 to -1 still
        // reads column 0. Any exception from getCell, such as an index past the map edge, hides
        // the Brick and marks it finished as a side effect.
        int cel;
        try {
            int xIdx = x / tileMap.getCellWidth();
            int yIdx = y / tileMap.getCellHeight();
            cel = tileMap.getCell(xIdx, yIdx);
        } catch (Exception e) {
            setVisible(false);
            finished = true;
            return -1;
        }
        return cel;
    }
    
    /**
     * Moves obj2 to the layer position of obj1 if obj2 was drawn below obj1.
     */
    private static void reorderLayers(Layer obj1, Layer obj2) {
        int i1 = -1;
        int i2 = -1;
        LayerManager layerList = DominoCanvas.layers;
        // The scan runs from the highest LayerManager index, the layer painted furthest back,
        // toward index 0, which is painted on top.
        for (int iii=layerList.getSize()-1; iii >= 0; iii--) {
            if (layerList.getLayerAt(iii).equals(obj1)) {
                // Meeting obj1 after obj2 means obj2 already has the higher index and is painted
                // under obj1, so nothing changes.
                if (i2==-1) i1 = iii;
                else return;
            } else if (layerList.getLayerAt(iii).equals(obj2)) {
                i2 = iii;
            } 
            if (i1!= -1 && i2 != -1) break;
        }
        if (i1 != -1 && i2 != -1) {
            // Removing obj2 from its lower index shifts obj1 down one place, so inserting at i1
            // puts obj2 directly behind obj1. For example, obj2 at 2 and obj1 at 5 end with obj1
            // at 4 and obj2 at 5.
            layerList.remove(obj2);
            layerList.insert(obj2, i1);
        }
    }
    
    /**
     * Moves the canvas cursor to the Brick's top-left pixel divided by 10, unless the canvas's
     * cameraFollow flag is set; it uses the bounds stored by the latest update.
     */
    private void scrollStage(boolean smoothScroll) {
        if (DominoCanvas.cameraFollow) return;
        // follow the Brick when forced or when it leaves the inner part of the visible area
        if (smoothScroll || !GameUtils.overlaps(getX(), this.getY(), this.getWidth(), this.getHeight(), 
                                this.boundLeft+20, boundTop+20, boundWidth-40-6, boundHeight-40-this.getHeight())) {
            DominoCanvas.cursorX=getX()/10; 
            DominoCanvas.cursorY=getY()/10; 
        }
    }

    /**
     * Starts the Brick moving, turned left if reverse is true.
     */
    public final void startMove(boolean reverse) {
        // A type 2 Brick never moves; starting it shows its frame 1 and stuns it, which fails the
        // puzzle on its next update.
        if (type == 2) {
            setFrameSequence(new int[]{1});
            stunned = true;
            return;
        }
        // The countdown starts only once; later starts keep the first time.
        if ((type == 6) && (timerStart == -1)) {
            timerStart = System.currentTimeMillis();
        }
        busy = true;
        // This undoes the left-facing x shift before applyFacing, and the block below redoes it if
        // the Brick ends up facing left; for a 20 px wide frame the shift is 14 px.
        if (facingLeft) {
            this.move(this.getWidth()-6, 0);
        }
        applyFacing(reverse);
        if (reverse) {
            this.move(-(this.getWidth()-6), 0);
        }

        animPending = false;
        if (type < 7) {
            scrollStage(false);
        }
        if (type == 5) { // fail if any other Brick is still waiting to act
            // Every other Brick that is not the pair, not finished, not airborne and not type 2
            // must already be done. A walker not busy, a higher type not activated, a type 6 still
            // counting down, or a type 3 not triggered calls failPuzzle(1); otherwise the puzzle
            // is marked solved.
            for (int m=0; m < creatures.length; m++) {
                if (m == index) continue;
                if (pairIndex == creatures[m].index || creatures[m].finished) continue;
                if (!(creatures[m].airborne) && creatures[m].type != 2) {
                    if ((!creatures[m].busy && creatures[m].type < 7) ||
                        (!creatures[m].activated && creatures[m].type > 6) ||
                        (creatures[m].type == 6 && creatures[m].busy && creatures[m].timerStart!= -1) ||
                        (creatures[m].type == 3 && !creatures[m].triggered)) {
                        DominoCanvas.failPuzzle(1);
                        break;
                    }
                }
            }
            if (!DominoCanvas.puzzleFailed) DominoCanvas.puzzleSolved = true;
            return;
        }
    }

    /**
     * Checks the cells below the Brick to see how far it can drop.
     * @return the number of rows to drop, or -1 if the landing place is uneven or taken
     */
    public final byte computeStep(int origCol, int origRow, int dir) {
        // One column is probed for walkers and type 9, two for types 10 to 13 and three for types
        // 7 and 8, stepping from origCol by dir.
        int yOffset;
        int colRange = 1;
        int[] offsets = {0, 0, 0};

        if (type > 9) colRange = 2;
        else if (type == 7 || type==8) colRange = 3;
        try {
            for (int mc=0; mc < colRange; mc++) {
                // Counts the empty cells straight down, starting at the row under origRow; a
                // column that is empty to the map edge makes getCell throw, and the catch turns
                // that into -1.
                while (tileMap.getCell(origCol + (mc * dir), origRow + 1 + offsets[mc]) == 0) {
                    offsets[mc] ++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        // All probed columns must drop by the same amount: offsets {2, 2} give 2, while {2, 3}
        // return -1.
        if (colRange == 1) {
            yOffset = offsets[0];
        } else if (colRange == 2 && (offsets[0] == offsets[1])) {
            yOffset = offsets[0];
        } else if (colRange == 3 && (offsets[0] == offsets[1] && offsets[1] == offsets[2])) {
            yOffset = offsets[0];
        } else return -1;

        if (yOffset != 0) origRow += yOffset;

        // now test for other bricks on the target cells
        for (int m=0; m < creatures.length; m++) {
            if ((m == index)) continue; // skip self reference
            if ((creatures[m].row == origRow)) {
                int facing = ((creatures[m].facingLeft) ? -1 : 1);
                
                int colRange2 = 1;
                if (creatures[m].type > 9) colRange2 = 2;
                else if (creatures[m].type == 7 || creatures[m].type==8) colRange2 = 3;
                for (int mc = 0; mc < colRange; mc++) {
                    for (int rc = 0; rc < colRange2; rc++) {
                        // A walker other than type 2 may share the second column of a type 10 or
                        // 11 without blocking, whichever of the two Bricks is being tested.
                        if (((origCol + (mc * dir)) == (creatures[m].col + (rc * facing))) &&
                            ((creatures[m].type >= 7) || (creatures[m].type == 2) || ((type != 10) && (type != 11)) || (mc != 1)) &&
                            ((type >= 7) || (type == 2) || ((creatures[m].type != 10) && (creatures[m].type != 11)) || (rc != 1))
                        ) 
                        {
                            return -1;
                        }
                    }
                }
            }
        }
        return (byte) yOffset;
    }

    /**
     * Advances the Brick by one step of animation and movement.
     * @param viewLeft left bound of the visible area
     * @param viewTop top bound of the visible area
     * @param viewWidth width of the visible area
     * @param viewHeight height of the visible area
     * @param frameTime length in ms of the last frame, which scales the type 6 countdown
     * @param frameLength intended length in ms of a frame, which divides the type 6 countdown
     * @return true if the Brick is stopped or triggered on frame 5
     */
    public final boolean update(int viewLeft, int viewTop, int viewWidth, int viewHeight, long frameTime, long frameLength) {

        // Kept for scrollStage, which this update and later startMove calls read; the casts to
        // short keep only the low 16 bits.
        boundLeft = (short) viewLeft;
        boundTop = (short) viewTop;
        boundWidth = (short) viewWidth;
        boundHeight = (short) viewHeight;

        int xPos;
        int yPos;

        airborne = false;
        if (!GameUtils.overlaps(getX(), getY(), getWidth(), getHeight(), boundLeft, boundTop, viewWidth, viewHeight)) {
            this.setVisible(false);
        } else setVisible(true);
        // A Brick that is stopped, or triggered while on sequence index 5, does nothing more; if
        // it was left on a single still frame, its full cycle is restored first.
        if ((triggered && (getFrame() == 5)) || stopped) {
            if (getFrameSequenceLength()==1) {
                if (type==7 || type==8) setFrameSequence(LONG_ANIM_FRAMES);
                else if (type==9) setFrameSequence(SPRING_FRAMES);
                else if (type==10 || type==11) setFrameSequence(HOP_FRAMES);
                else if (type==12 || type==13) setFrameSequence(GUN_FRAMES);
            }
            return true;
        }
        // Calls failPuzzle(2) on every update while stunned, resting on frame 0.
        if (stunned) {
            // flag the puzzle as failed
            DominoCanvas.failPuzzle(2);
            setFrame(0);
            return false;
        }

        if (!finished && !busy) {
            if (type < 7) return false;
            // Idle higher types show one still frame while animPending is set, and otherwise get
            // their full cycle back.
            if (animPending) {
                if (type==7 || type==8) {
                    setFrameSequence(new int[]{7});
                    animPending = false;
                } else if (type==9 || type==12 || type==13) {
                    setFrameSequence(new int[]{4});
                    animPending = false;
                } else if (type==10 || type==11) {
                    setFrameSequence(new int[]{3});
                    animPending = false;
                }
            } else if (getFrameSequenceLength()==1) {
                if (type==7 || type==8) setFrameSequence(LONG_ANIM_FRAMES);
                else if (type==9) setFrameSequence(SPRING_FRAMES);
                else if (type==10 || type==11) setFrameSequence(HOP_FRAMES);
                else if (type==12 || type==13) setFrameSequence(GUN_FRAMES);
            }
            return false;
        }

        if ((type == 12) || (type == 13)) {
            if (finished) return false;
            // The cycle plays once; the Brick finishes on the update that finds it at the last
            // entry.
            if (getFrame() < getFrameSequenceLength() - 1) {
                nextFrame();
            } else { // completely done frame-wise!
                busy = false;
                finished = true;
            }
            // GUN_FRAMES passes sequence index 2 once per run, so exactly one projectile is
            // fired, toward the side the Brick faces.
            if (getFrame() == 2) {
                int inc = 1;
                if (facingLeft) {
                    inc = -1;
                }
                DominoCanvas.fireProjectile(this.getX(), this.getY(), inc);
            }
            return false;
        } else if (type == 10 || type == 11) {
            if (finished) return false;
            if (getFrame() < getFrameSequenceLength() - 1) {
                nextFrame();
            }
            int inc = 1;
            if (type == 11) {
                inc = -1;
            }
            // On its first busy updates the launcher looks for a Brick in the next cell in its
            // facing direction, leaving out its pair. If several match, the last one in creatures
            // is kept; if none does, the search repeats on the next update.
            if (linkIndex == -1) {
                // find the Brick in the next cell
                for (int m=0; m < creatures.length; m++) {
                    if ((m == index) || (m == pairIndex)) continue;
                    if ((creatures[m].col == col + inc) && (creatures[m].row == row)) linkIndex = (byte) m;
                }
            } else {
                // Then the linked Brick moves one LAUNCH_OFFSETS step per update, mirrored for
                // type 11, for twelve updates; stepIndex is not reset afterwards.
                if (stepIndex < LAUNCH_OFFSETS[0].length) {
                    creatures[linkIndex].move(LAUNCH_OFFSETS[0][stepIndex] * inc, LAUNCH_OFFSETS[1][stepIndex]); // Move and scroll
                    creatures[linkIndex].scrollStage(true);
                    stepIndex++;
                } else { // completely done frame-wise!
                    busy = false;
                    finished = true;
                    // When the launch is done, the pair walks opposite to the launcher's facing
                    // and the launched Brick walks the same way as the launcher.
                    creatures[pairIndex].startMove(!facingLeft);
                    creatures[linkIndex].startMove(facingLeft);
                }
            }
            return false;
        } else if (type == 9) {
            if (getFrame() < getFrameSequenceLength() - 1) {
                nextFrame();
            }
            // Each update moves the paired walker one HOP_OFFSETS step and advances its walk frame
            // while it is between 1 and 11. After twelve steps the spring goes idle at frame 0
            // with stepIndex back at 0, and the walker becomes busy again.
            if (stepIndex < HOP_OFFSETS[0].length) {
                int inc = 1;
                if (creatures[pairIndex].facingLeft) inc = -1;
                if ((creatures[pairIndex].getFrame() != 0) && (creatures[pairIndex].getFrame()<12)) {
                    creatures[pairIndex].nextFrame();
                }
                creatures[pairIndex].move(HOP_OFFSETS[0][stepIndex] * inc, HOP_OFFSETS[1][stepIndex]); // Move and scroll
                creatures[pairIndex].scrollStage(true);
                stepIndex++;
            } else { // completely done frame-wise!
                busy = false;
                creatures[pairIndex].busy = true;
                stepIndex = 0;
                setFrame(0);
            }
            return false;
        } else if (type == 7 || type == 8) {
            if (finished) return false;
            nextFrame();
            // The check runs after nextFrame, so reaching index 36 finishes the Brick.
            if (getFrame() >= getFrameSequenceLength() - 1) {
                busy = false;
                finished = true;
            } else if (getFrame() == 16) {
                sounds.playBurst();
                DominoCanvas.setShake(25);
                
                int inc = 1;
                if (facingLeft) inc = -1;
                creatures[pairIndex].triggered = false;

                // start the walkers found at the affected cells
                for (int m=0; m < creatures.length; m++) {
                    if (m == index) continue;
                    if (creatures[m].busy) continue;
                    
                    // For a right-facing Brick at col 5, row 8, the affected cells are (8, 8), (6,
                    // 5) and (7, 5). Only walkers are started, and the one at (6, 5) walks
                    // opposite to the Brick's facing.
                    if (((creatures[m].col == col + (3 * inc)) && (creatures[m].row == row)) ||
                        ((creatures[m].col == col + inc) && (creatures[m].row == row - 3)) ||
                        ((creatures[m].col == col + (2 * inc)) && (creatures[m].row == row - 3))) {
                        if (creatures[m].type < 7) {
                            if ((creatures[m].col == col + inc) && (creatures[m].row == row - 3)) {
                                creatures[m].startMove(!facingLeft);
                            } else {
                                creatures[m].startMove(facingLeft);
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            // tile below the front foot
            xPos = getX();
            yPos = getY() + getHeight();
            // Before frame 6 the foot probe sits at x facing right and at x+6 facing left; from
            // frame 6 on it is x+width-3 facing right and x facing left.
            if (facingLeft) {
                xPos += 6;
            }
            if (getFrame() >= 6) {
                if (!facingLeft) {
                    xPos += getWidth() - 3;
                } else {
                    xPos -= 6;
                }
                // Past frame 6 the walker leaves its pair behind and clears that pair's triggered
                // flag.
                if ((getFrame() > 6) && (pairIndex != -1)) {
                    creatures[pairIndex].triggered = false;
                    pairIndex = -1;
                }
            }
            int cell = cellAt(xPos, yPos);
            // Over an empty tile the walker drops fallSpeed px and probes again at the new depth;
            // successive drops are 1, 2, 3, 4, 4 px and so on.
            if (cell == 0) {
                move(0, fallSpeed);
                yPos = yPos + fallSpeed;
                cell = cellAt(xPos, yPos);
                scrollStage(true);
                fallSpeed ++;
                if (fallSpeed > 4) fallSpeed = 4;
            }
            // On a solid tile before frame 6, the bottom is snapped up to the tile boundary and
            // col and row are recomputed. A bottom at y 53 moves up 3 px to 50, giving row 4, and
            // x 34 gives col 3.
            if (cell != 0 && getFrame() < 6) {
                fallSpeed = 1;
                move(0, -(yPos % 10));
                col = getX() / 10;
                row = (getY() + getHeight() - 10) / 10;
            }
            if (cell == 0) airborne = true;

            if ((type == 6) && (timerStart != -1)) {  // countdown still running
                // Waits 3000 * frameTime / frameLength ms: a 60 ms frame against 50 gives 3600 ms.
                // frameLength must not be 0, or the long division throws ArithmeticException.
                if (System.currentTimeMillis() - timerStart < (3000L * frameTime) / frameLength) {
                    return false;
                }
            }
            // Once the wait is over, the countdown is cleared and the walker that pushed this one
            // stops pushing.
            if (type == 6) {
                if (pairIndex != -1) creatures[pairIndex].pushing = false;
                timerStart = -1;
            }

            // falling: look for a Brick to land on
            if (cell == 0 && type < 7 && (getFrame() == 0 || getFrame() > 6)) {
                // Fronts are compared: the probe x moves by width-6 for a right-facing walker past
                // frame 6 or a left-facing one at frame 0. The other walker's x moves the same way
                // when it faces left, and fronts within 6 px count as a hit.
                xPos = getX();
                if (!facingLeft && (getFrame() > 6)) {
                    xPos += getWidth() - 6;
                } else if (facingLeft && (getFrame() == 0)) {
                    xPos += getWidth() - 6;
                }
                for (int m=0; m < creatures.length; m++) {
                    // Bricks more than one sprite height away vertically are skipped.
                    if ((m == index) || (creatures[m].finished) ||
                        (Math.abs(getY() - creatures[m].getY()) > getHeight())) continue;
                    
                    int xPos2 = creatures[m].getX();
                    if (creatures[m].facingLeft && (creatures[m].type < 7)) {
                        xPos2 += (creatures[m].getWidth() - 6);
                    }
                    if (Math.abs(xPos - xPos2) < 6) {
                        if (creatures[m].type == 4) {
                            // becomes the type of the Brick it lands on
                            type = creatures[m].type;
                            pairIndex = creatures[m].index;
                            creatures[m].pairIndex = index;

                            // brickImages and frameCounts are indexed by type-1, so the frame
                            // width is the image width divided by that count.
                            Image paintImg = DominoCanvas.brickImages[type - 1];
                            setImage(paintImg, paintImg.getWidth()/DominoCanvas.frameCounts[type - 1], paintImg.getHeight());

                            applyFacing(facingLeft);
                            if (facingLeft) {
                                setPosition(creatures[m].getX() - (getWidth() - 6), creatures[m].getY());
                            } else {
                                setPosition(creatures[m].getX(), creatures[m].getY());
                            }
                            creatures[m].startMove(!facingLeft);
                            break;
                        } else if (creatures[m].type < 7) {
                            // A busy walker below has no effect unless this Brick is type 3.
                            // Otherwise both Bricks freeze on one still frame (13, or 1 for type
                            // 2) and are stunned, so the puzzle fails on their next update.
                            if (creatures[m].busy && (type != 3)) break;
                            int[] tempSequence = {13};
                            if (creatures[m].type == 2) {
                                tempSequence[0] = 1;
                            }

                            creatures[m].startMove(false);
                            creatures[m].stunned = true;
                            creatures[m].setFrameSequence(tempSequence);
                            this.setPosition(getX() + getWidth() - 10,
                                             creatures[m].row * 10 + 10 - getHeight());
                            startMove(true);
                            stunned = true;
                            tempSequence[0] = 13;
                            if (type == 2) {
                                tempSequence[0] = 1;
                            }
                            
                            setFrameSequence(tempSequence);
                            return false;

                        } else if (creatures[m].type == 9) {
                            // Landing on a type 9 activates it and sets this Brick a quarter of
                            // the spring's height into it; the spring then moves this Brick
                            // through its pairIndex.
                            sounds.playThud();
                            creatures[m].busy = true;
                            creatures[m].activated = true;
                            this.setPosition(getX(), creatures[m].getY() - getHeight() + (creatures[m].getHeight()/4));
                            busy = false;
                        } else if (creatures[m].type == 10) {
                            sounds.playSlide();
                            creatures[m].busy = true;
                            creatures[m].activated = true;
                            this.setPosition(getX(), creatures[m].row * 10 + 10 - getHeight());
                            busy = false;
                        }

                        // Reached for the higher types below this Brick: the lower Brick records
                        // this one as its pair.
                        creatures[m].pairIndex = index;
                        fallSpeed = 1;
                        break;
                    } else {
                        // A type 11 is also caught when the probe x falls in its column, even
                        // beyond 6 px.
                        if (((xPos/10) == creatures[m].col) && (creatures[m].type == 11)) {
                            sounds.playSlide();
                            creatures[m].busy = true;
                            creatures[m].activated = true;
                            creatures[m].pairIndex = index;
                            this.setPosition(getX(), creatures[m].row * 10 + 10 - getHeight());
                            busy = false;
                            fallSpeed = 1;
                            break;
                        }
                    }
                }
            }

            // look for a Brick in the cell ahead
            if (getFrame() == 2 || getFrame() == 5 && type == 3) {
                // The probe x is 9 px past the left edge when facing right, or the left edge
                // itself when facing left; the probe row is the row of the Brick's bottom cell.
                xPos = getX() + 6;
                xPos += 3;
                if (facingLeft) xPos = getX();
                int tileX = xPos /10;
                    
                yPos = getY() + getHeight() - 10;
                int tileY = yPos / 10;

                for (int m=0; m < creatures.length; m++) {
                    if ((m == index)) continue;
                    // Busy Bricks with no countdown running are passed over, except on index 5
                    // when they are standing.
                    if (creatures[m].busy && creatures[m].timerStart == -1 && (creatures[m].airborne || getFrame() != 5)) continue;
                    if (creatures[m].finished || (tileX != creatures[m].col) || (tileY != creatures[m].row)) continue;
                    reorderLayers(this, creatures[m]);
                    if (getFrame() == 5) {
                        triggered = true;
                        break;
                    }
                    // Types 9 to 11, and types 7 or 8 already at sequence index 16 or later, end
                    // the probe with no effect.
                    if ((creatures[m].type > 8 && creatures[m].type < 12) || (creatures[m].type == 7 || creatures[m].type == 8) &&
                        creatures[m].getFrame() >= 16) {
                        break;
                    } else if (creatures[m].type == 1 || creatures[m].type == 3 || 
                               creatures[m].type == 5 || creatures[m].type > 6) { 
                        triggered = true;
                        creatures[m].pairIndex = index;
                        if (creatures[m].type < 7) {
                            pushing = false;
                            creatures[m].startMove(facingLeft);
                        } else {
                            if (creatures[m].type == 7 || creatures[m].type == 8) {
                                sounds.playStep();
                            } else if (creatures[m].type == 12 || creatures[m].type == 13) {
                                sounds.playSpring();
                            }
                            creatures[m].busy = true;
                            creatures[m].activated = true;
                            pushing = true;
                        }
                    } else if ((creatures[m].type == 2 || creatures[m].type == 4 || creatures[m].type == 6)) {
                        // A type 2 is never started; whether this walker then holds (paired) or
                        // walks back (unpaired) depends on its pairIndex.
                        if (creatures[m].type != 2) {
                            if ((type != 3) && (pairIndex != -1)) creatures[m].pairIndex = index;
                            creatures[m].startMove(facingLeft);
                        }
                        if (pairIndex != -1) {
                            triggered = true;
                            pushing = true;
                        } else {
                            reversing = true;
                        }
                    }
                    break;
                }
            }

            // The frame is held without moving when the walker is triggered at index 5, triggered
            // and pushing at index 2, standing at index 6 (except type 3), a finished type 3, or
            // falling at index 0.
            if ((triggered && (getFrame() == 5)) || (triggered && pushing && (getFrame() == 2)) || 
                ((getFrame() == 6) && cell != 0 && type != 3) || (type == 3 && finished) ||
                cell == 0 && getFrame() == 0) {
                return false;
            }

            if (!reversing) {
                // At the last frame of the cycle, the sprite moves forward width-6+2 px before
                // nextFrame wraps to 0, which is 16 px for a 20 px wide frame; only type 3 forces
                // the view to follow.
                if (getFrame() >= getFrameSequenceLength() - 1) {
                    if (!facingLeft) {
                        move(this.getWidth() - 6 + 2, 0);
                    } else {
                        move(-(this.getWidth() - 6 + 2), 0);
                    }
                    if (type == 3) {
                        scrollStage(true);
                    }
                }
                nextFrame();
            } else {
                // Frames play backwards to 0; then the x shift is undone and the walker turns
                // round.
                if (getFrame() == 0) {
                    if (!facingLeft) {
                        move(-(this.getWidth() - 6), 0);
                    } else {
                        move(this.getWidth() - 6, 0);
                    }
                    applyFacing(!facingLeft);
                    reversing = false;
                } else {
                    prevFrame();
                }
            }
            // At index 6 the front edge is checked again, so other Bricks see this one as airborne
            // while it steps over a gap.
            if (getFrame() == 6) {
                xPos = getX();
                yPos = getY() + getHeight();
                if (!facingLeft) xPos += (getWidth() - 3);
                int cell2 = cellAt(xPos, yPos);
                if (cell2 == 0) airborne = true;
            }
            return false;
        }
    }

    /**
     * Sets the sound player shared by all Bricks.
     */
    public static void setSounds(SoundPlayer sPlayer) {
        // Must be called before any update reaches a branch that plays a sound.
        sounds = sPlayer;
    }
}
