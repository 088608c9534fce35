/*
 * Keeps the card game's screen images and a large block of per-session state, plus a pool of 35
 * animation slots held in parallel arrays indexed by slot number. The static loadImages
 * pre-renders all 52 card faces from the shared InputHandler's faceUp, suits and ranks arrays, so
 * that drawCard can copy a cached image instead of building each face again. An animation slot is
 * set up with initAnimation, started with startAnimation, then moved on by stepAnimation (one
 * frame per call) or advanceAnimation (timed); stopAnimation ends it. setupLevel and restartGame
 * rebuild the per-slot arrays, sized by level.slotCount, and reset the board. The loading methods
 * stop early and return true whenever GameCanvas.tickLoading returns true.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static int[] frameCounts = new int[20];

    private static Sprite blankImage;
    private static Sprite frameImage;
    private static Sprite markerImage;
    private static Sprite highlightImage;
    private static Sprite arrowImage;
    private static Sprite digitFont;
    /**
     * One pre-rendered face per card index 0..51, filled by loadImages; drawCard copies from it
     * for face-up cards unless asked to compose the face directly.
     */
    private static Sprite[] cellImages = new Sprite[52];
    /**
     * The cached faces are sized from blankImage before the frame switch; afterwards loadImages
     * sets both values from frameImage, and drawCellPiece uses them to place the rank digit and
     * the arrow.
     */
    private static int cellWidth;
    private static int cellHeight;
    public static boolean dirty;
    private SolitaireCanvas game = null;
    /**
     * Shared InputHandler fetched lazily by loadImages; drawCellPiece, setupLevel, restartGame and
     * resetRows all read it, so loadImages must have run before them.
     */
    private static SolitaireEngine level = null;
    /**
     * Within this class it is assigned only by initAnimation, yet loadBaseImages, showRoundText,
     * drawCard, getFooterY and drawAnimFrame read it, so initAnimation must run first.
     */
    private GameResources resources = null;
    public Sprite selectorImage;
    public Sprite cursorImage;
    public Sprite[] buttonImages = new Sprite[3];
    public Sprite menuImage;
    public StringTable headerText;
    public StringTable stringTable;
    public StringTable footerText;
    public int stringIndex;
    public String[] wrappedLines;
    public boolean needsRedraw;
    public int clipMask;
    public int textHeight;
    public long shownCards;
    public long tallyCards;
    public int shownWinBonus;
    public int tallyWinBonus;
    public long shownSpeedBonus;
    public long tallySpeedBonus;
    public int shownBetWon;
    public int tallyBetWon;
    public int shownTotal;
    public int totalBefore;
    public long tallyWaitStart;
    public int tallyStep;
    public int tallyRows;
    public int moveLimit;
    public int moveOffset;
    public int moveIndex;
    public int tileCount;
    public boolean hasMoved;
    public int scrollOffset;
    public int selectedIndex;
    public int animationSpeed;
    public boolean paused;
    public boolean pauseMenuShown;
    public int[] cardIndexes = null;
    public int[] columnOffsets = null;
    public int levelIndex;
    public int elapsedFrames;
    public long lastStepTime;
    public int displayedScore;
    public long stepStart;
    public int steps;
    public boolean pauseRequested;
    public boolean soundOn;
    public int scoreValue;
    public int hoverIndex;
    public int lastIndex;
    public int[] dropCounts;
    public int scrollPos;
    public boolean autoFinish;
    public int scrollCount;
    public int[] pieceCounts;
    public int[] targetCounts;
    public int ruleLimit;
    public int ruleCount;
    public boolean ruleActive;
    public int focusLimit;
    public int columnCount;
    public int cardsLeft;
    public int stateCode;
    public int scrollHeight;
    public static final int[] stepWidths = { 4, 8, 12, 12, 8, 4 };
    public int[] slotCounts;
    public int pairCount;
    /**
     * frameCount through achievementTimes form one record per animation slot, all indexed by the
     * same slot number 0..34.
     */
    public int[] frameCount = new int[35];
    public int[] animImageIds = new int[35];
    public int[] animIndexes = new int[35];
    public boolean[] animActive = new boolean[35];
    public boolean[] animLoops = new boolean[35];
    public boolean[] animFinished = new boolean[35];
    /**
     * Despite its name, this holds each slot's play-backwards flag: startAnimation sets it,
     * stepAnimation reads it and isReversed returns it.
     */
    public boolean[] achievementFlags = new boolean[35];
    public int[] animFrame = new int[35];
    public int[] animStep = new int[35];
    /**
     * Time of the last step for each slot, in GameCanvas.getElapsedTime units; startAnimation sets
     * it and advanceAnimation compares against it.
     */
    public long[] achievementTimes = new long[35];
    public int[] frameDurations = { 1000, 50, 50, 50, 50, 50, 1000 };
    public byte[] suitOrder = { 0, 1, 2, 3, 4, 5, 0 };
    public int[] scoreWeights = { 100, 0, 0, 100, 0 };
    public byte[] columnLimits = { 0, 1, 2, 3, 2 };
    public int[] tileOrder;
    public int[] targetGrid;
    public int pageIndex;
    public int pageLimit;
    public int[] cellSpeeds = new int[52];
    public boolean[] cellFlags = new boolean[104];
    public boolean redrawAll;
    public int[] rowStates;
    public int[][] rowCells;
    public int[][][] boardCells;
    public int[] columnHeights;
    public int[] columnStates;
    public int[] columnLocks;
    public boolean[] columnFlags;
    public int[] columnTimers;
    public int[][] columnPositions;
    public int[] columnOrder;
    public int[][] columnCoords;
    public int[][] columnSizes;
    public int[] rowHeights;
    public int[] rowTimers;
    /**
     * rowBuffers, bufferLengths and bufferOffsets act as a 32-entry list: addSpriteEntry appends
     * at bufferCount and resetSprites empties it.
     */
    public int[][] rowBuffers = new int[32][2];
    public int[] bufferLengths = new int[32];
    public int[] bufferOffsets = new int[32];
    public int bufferCount;
    /**
     * Row 3 is rewritten by showRoundText with the centred y position and the height of the text
     * panel.
     */
    public int[][] menuLayouts = { { 6, 25, 95 }, { 6, 25, 110 }, { 0, 0 }, { 6, -66, -66 } };
    private static int idleFrames = 23;
    public boolean flashing;
    public boolean hasWinner;
    public boolean skipTurn;
    public int hintCount;
    public boolean gameOver;
    public long lastMoveTime;
    public long nextSpawn;
    public long lastFrameTime;
    public long spawnInterval;
    public boolean showHint;
    public boolean tipVisible;
    public boolean keepAlive;
    public long hintTime;
    public int selectedRow;
    public int selectedColumn;
    public int gridRows;
    public int gridColumns;
    public int gridCells;
    public int gridOffset;
    public int[] gridTimers = new int[52];
    public int[][] cardPositions = new int[52][2];
    public boolean[] gridFlags = new boolean[52];
    public int gameType;
    public static int lastDrawn;
    public boolean soundPlaying;
    public int playerScore;
    public int playerLives;
    public int playerLevel;
    public int playerSpeed;
    public int playerRow;
    public long cooldown;
    public int playerFrame;
    public boolean playerAlive;
    public boolean playerReady;
    public int bonusPoints;
    public int bonusCount;
    public long bonusTime;
    public int[] tileIds = new int[52];
    public int[] tileStates = new int[52];
    public int gameScore;
    public int runningScore;
    public int bet;
    public int winBonus;
    public long speedBonus;
    public int betWon;
    public int moveSpeed;
    public long moveStart;
    public int[] scoreParts = new int[5];
    public int scoreIndex;
    public int[] sizeWidths = new int[2];
    public int[] sizeHeights = new int[2];
    public boolean scoreShown;
    public int scoreX;
    public int scoreY;
    public int scoreLimit;
    public int[] positionArray = new int[2];
    public int positionIndex;
    public int positionCount;
    public int positionLimit;
    public int positionMark;
    public static int globalCounter;
    public static boolean globalFlag;
    public boolean promptVisible;
    public long[] timeArray = new long[10];
    public boolean timeFlag;
    private boolean pendingHide;
    private boolean pendingShow;
    private boolean rebuilding;
    public int[] choiceIndexes;
    public int[][] choiceGrid = (int[][]) null;
    public int[] choiceWidths = new int[2];
    public int[] choiceOffsets = new int[2];
    public int[] choiceX = new int[2];
    public int[] choiceY = new int[2];
    public static int[] levelMasks = { 11264, 3278848, 72486 };
    public static int[] levelMasksExtra = { 5832704, 460551 };
    public int[] ownerIds = null;
    public int[] ownerCounts = null;
    public int[] ownerLevels = null;
    public int[] ownerScores = null;
    public int[][] ownerCells;
    public int[][][] ownerGrid = (int[][][]) null;
    public int[] ownerTimers = null;
    public boolean[] ownerFlags = null;
    public boolean[] ownerLocks;
    public boolean ownerActive;
    public byte[] saveBuffer = new byte[7000];
    public int saveOffset;
    public boolean saveDirty;
    public int saveCount;
    public int saveIndex;
    public long saveTime;
    public long saveStart;
    public long saveEnd;
    public boolean saveLoaded;
    private static boolean initialized = false;

    // Pre-renders the 52 card faces; returns true when loading was interrupted.
    public static final boolean loadImages() {
        // The handler is fetched and prepared only on the first call; later calls reuse the static
        // reference.
        if (level == null) {
            level = SolitaireCanvas.getNavigator();
            level.startGame(1);
        }
        GameResources res = SolitaireCanvas.getAssets();
        frameImage = new Sprite(res.loadImage(15));
        blankImage = new Sprite(res.loadImage(16));
        digitFont = res.loadImage(19);
        arrowImage = res.loadImage(18);
        markerImage = res.loadImage(17);
        // Wraps the same image as markerImage but is shown at a different frame; drawCellPiece
        // picks it for two of the suit values.
        highlightImage = new Sprite(res.loadImage(17));
        highlightImage.setFrame(2);
        cellWidth = blankImage.frameWidth;
        cellHeight = blankImage.frameHeight;
        for (int index = 0; index < 52; index++) {
            level.cardRevealed[index] = true;
            Image image = Image.createImage(cellWidth, cellHeight);
            drawCellPiece(image.getGraphics(), 0, 0, index, 0);
            cellImages[index] = new Sprite(image);
            level.cardRevealed[index] = false;
            // Loading is polled only at indices 0, 13, 26 and 39. If it returns true here, the
            // later faces stay unbuilt and the frame switches below are skipped.
            if (index % 13 == 0 && SolitaireCanvas.instance.advanceProgress()) {
                return true;
            }
        }
        frameImage.setFrame(1);
        blankImage.setFrame(1);
        digitFont.setFrame(1);
        arrowImage.setFrame(1);
        markerImage.setFrame(1);
        highlightImage.setFrame(3);
        cellWidth = frameImage.frameWidth;
        cellHeight = frameImage.frameHeight;
        return false;
    }

    /**
     * Records which image the slot draws and maps the slot to itself. When flag is set it also
     * resets frame and step and sets frameCount to the image's length, halved for image 13: a
     * 12-entry image gives 12 frames, or 6 for that id.
     */
    public final void initAnimation(int index, int value, boolean flag) {
        if (resources == null) {
            resources = SolitaireCanvas.getAssets();
        }
        animImageIds[index] = value;
        animIndexes[index] = index;
        if (flag) {
            animFrame[index] = 0;
            animStep[index] = 0;
            frameCount[index] = (value != 13) ? resources.loadImage(value).columns : (resources.loadImage(value).columns / 2);
        }
    }

    /**
     * Time-driven stepping: once the slot is active and delays[current step] has passed since the
     * last step, the step moves on and animFrame becomes frames[step]. Example with delays
     * {100,100} and frames {3,5}: after 100 units the step is 1, the frame 5, and the call returns
     * true. After another 100, step 2 reaches frames.length, so the step wraps to 0, the frame
     * becomes 3 and the call returns false. An inactive slot always returns false. delays needs at
     * least frames.length entries.
     */
    public final boolean advanceAnimation(int index, int[] delays, byte[] frames) {
        boolean flag = true;
        long now = SolitaireCanvas.currentTime();
        if (animActive[index] && now - achievementTimes[index] >= delays[animStep[index]]) {
            int step = ++animStep[index];
            animStep[index] = step;
            if (step >= frames.length) {
                animStep[index] = 0;
                flag = false;
            }
            achievementTimes[index] = now;
            animFrame[index] = frames[animStep[index]];
        }
        if (!animActive[index]) {
            flag = false;
        }
        return flag;
    }

    /**
     * Moves one frame per call, with no timing: forward normally, backward when reversed. At the
     * end it either wraps (looping) or marks the slot finished and returns false, leaving the
     * frame where it was. Example, 4 frames, forward, not looping: 0→1→2→3, then the next call
     * sets animFinished and returns false.
     */
    public final boolean stepAnimation(int index) {
        if (animActive[index]) {
            boolean flag = true;
            if (!achievementFlags[index]) {
                if (animFrame[index] < frameCount[index] - 1) {
                    int frame = animFrame[index];
                    animFrame[index] = frame + 1;
                } else if (animLoops[index]) {
                    animFrame[index] = 0;
                } else {
                    animFinished[index] = true;
                    flag = false;
                }
            } else if (animFrame[index] > 0) {
                int frame = animFrame[index];
                animFrame[index] = frame - 1;
            } else if (animLoops[index]) {
                animFrame[index] = frameCount[index] - 1;
            } else {
                animFinished[index] = true;
                flag = false;
            }
            // The timed step counter is cleared on every manual step, so a later advanceAnimation
            // starts from step 0.
            animStep[index] = 0;
            return flag;
        }
        return false;
    }

    public final boolean isAnimActive(int index) {
        return animActive[index];
    }

    public final boolean isFinished(int index) {
        return animFinished[index];
    }

    public final boolean isReversed(int index) {
        return achievementFlags[index];
    }

    /**
     * A reversed start begins at the last frame, which depends on frameCount set by initAnimation;
     * a zero count would give frame -1. The timestamp makes advanceAnimation's first delay count
     * from this call. animStep is not reset here.
     */
    public final void startAnimation(int index, boolean loops, boolean reversed) {
        animLoops[index] = loops;
        achievementFlags[index] = reversed;
        if (achievementFlags[index]) {
            animFrame[index] = frameCount[index] - 1;
        } else {
            animFrame[index] = 0;
        }
        animActive[index] = true;
        animFinished[index] = false;
        achievementTimes[index] = SolitaireCanvas.currentTime();
    }

    public final void stopAnimation(int index) {
        animActive[index] = false;
    }

    public final int getFrame(int index) {
        return animFrame[index];
    }

    public final void setFrame(int index, int frame) {
        animFrame[index] = frame;
    }

    /**
     * Looks the image up again by its stored id on every draw and passes flags straight through as
     * the anchor.
     */
    public final void drawAnimFrame(int index, Graphics graphics, int[] position, int flags) {
        Sprite sprite;
        (sprite = resources.loadImage(animImageIds[index])).drawAnchored(graphics, position[0], position[1], animFrame[index], flags);
    }

    /**
     * The old arrays are dropped and System.gc is called before the new ones are allocated, so
     * both sets need not be held in memory at the same time.
     */
    public final void resetArrays() {
        rowStates = null;
        rowCells = (int[][])null;
        boardCells = (int[][][])null;
        columnHeights = null;
        columnStates = null;
        columnLocks = null;
        columnFlags = null;
        columnTimers = null;
        columnPositions = (int[][])null;
        columnOrder = null;
        columnCoords = (int[][])null;
        columnSizes = (int[][])null;
        rowHeights = null;
        rowTimers = null;
        System.gc();
        rowStates = new int[35];
        rowCells = new int[35][];
        boardCells = new int[35][][];
        columnHeights = new int[35];
        columnStates = new int[35];
        columnLocks = new int[35];
        columnFlags = new boolean[35];
        columnTimers = new int[35];
        columnPositions = new int[35][2];
        columnOrder = new int[35];
        columnCoords = new int[35][2];
        columnSizes = new int[35][2];
        rowHeights = new int[35];
        rowTimers = new int[35];
    }

    /**
     * Rows in state 2002, 2003 or 2004 count as special; isSlotActive relies on this.
     */
    public final boolean isSpecialState(int index) {
        if (rowStates[index] != 2002 && rowStates[index] != 2003 && rowStates[index] != 2004) {
            return false;
        }
        return true;
    }

    public final boolean isSlotActive(int index) {
        int slot = 0 + index;
        // The animation slot matches the row index, so a row is active only while it is special
        // and its animation is running and not finished.
        if (isSpecialState(index) && animActive[slot] && !animFinished[slot]) {
            return true;
        }
        return false;
    }

    /**
     * Copies the vector into the next buffer row and stores the two ints beside it. There is room
     * for only 32 entries between resetSprites calls; a 33rd would run past the arrays.
     */
    public final void addSpriteEntry(int[] values, int index, int value) {
        SolitaireCanvas.copyPos(rowBuffers[bufferCount], values);
        bufferLengths[bufferCount] = index;
        bufferOffsets[bufferCount] = value;
        bufferCount++;
    }

    public final void resetSprites() {
        bufferCount = 0;
    }

    public final boolean isAtStart() {
        // Both timer fields at -1 act as the "not started" marker.
        if (tallyStep == -1 && tallyWaitStart == -1L) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the string at stringIndex to 110 pixels using font 2 and sets textHeight to lines ×
     * (font height + 1). The panel is then centred vertically: the subtraction binds before the
     * shift, so y = ((screenHeight − (31 + textHeight)) / 2, rounded down) − 10. Example: 3 lines
     * of 9-pixel text give textHeight 30 and a total of 61; on a 208-pixel screen y = 73 − 10 = 63
     * and the height is 54. The index argument is not read.
     */
    public final void showRoundText(int index) {
        clearStateCode();
        stateCode = 3;
        String text = stringTable.getString(stringIndex);
        BitmapFont font = resources.getFonts()[2];
        wrappedLines = font.wrapText(text, 110);
        textHeight = wrappedLines.length * (font.textHeight + 1);
        int totalHeight = 31 + textHeight;
        menuLayouts[3][1] = (SolitaireCanvas.height - totalHeight >> 1) - 10;
        menuLayouts[3][2] = 24 + textHeight;
        needsRedraw = false;
    }

    private final void resetTimerAndClear() {
        // -1 is the same "no cooldown" value that initState sets.
        cooldown = -1L;
        clearStateCode();
        close(false);
        needsRedraw = false;
    }

    public final boolean isFinalScreen() {
        // True only while the pause prompt flag is set and the menu screen currently has id 8.
        if (pauseMenuShown && SolitaireCanvas.getScreens().screenId == 8) {
            return true;
        }
        return false;
    }

    public GameScreen(SolitaireCanvas game) {
        this.game = game;
        paused = false;
        showHint = false;
        promptVisible = false;
        dropCounts = new int[2];
        pieceCounts = new int[2];
        targetCounts = new int[2];
        slotCounts = new int[2];
        // Allocates the 35-entry row and column arrays here so that initState and resetRows can
        // write rowStates and rowCells straight away.
        resetArrays();
    }

    /**
     * Loads the selector, cursor and difficulty button images, calling tickLoading after each
     * step. Each call starts again from the beginning; only menuImage is kept, because of the null
     * check. buttonImages has three entries, so game.difficulty must be 0..2, and the image id is
     * 7 + difficulty.
     */
    public final boolean loadBaseImages() {
        resources.setGameLoaded(true);
        if (menuImage == null) {
            menuImage = new Sprite(resources.loadImage(41));
            menuImage.setFrame(1);
        }
        SolitaireCanvas instance = SolitaireCanvas.instance;
        selectorImage = new Sprite(resources.loadImage(10));
        if (instance.advanceProgress()) {
            return true;
        }
        cursorImage = new Sprite(resources.loadImage(12));
        if (instance.advanceProgress()) {
            return true;
        }
        selectorImage.setFrame(1);
        if (instance.advanceProgress()) {
            return true;
        }
        cursorImage.setFrame(1);
        if (instance.advanceProgress()) {
            return true;
        }
        buttonImages[game.drawCount] = new Sprite(resources.loadImage(7 + game.drawCount));
        if (instance.advanceProgress()) {
            return true;
        }
        buttonImages[game.drawCount].setFrame(1);
        if (instance.advanceProgress()) {
            return true;
        }
        return false;
    }

    /**
     * Puts round state back to its starting values and always returns false. Only the first 32 of
     * the 35 rows are cleared.
     */
    public final boolean initState() {
        clipMask = 65535;
        pauseMenuShown = false;
        stateCode = -1;
        ruleActive = false;
        playerRow = -1;
        selectedRow = -1;
        selectedColumn = -1;
        ownerActive = false;
        focusLimit = -1;
        columnCount = -1;
        cardsLeft = 0;
        cooldown = -1L;
        lastDrawn = -1;
        needsRedraw = false;
        // no tally runs: a tip may show (isAtStart)
        tallyStep = -1;
        tallyWaitStart = -1L;
        playerReady = true;
        hasWinner = false;
        redrawAll = false;
        globalFlag = false;
        // A zero pair copied into dropCounts and targetCounts to clear them.
        int[] values = { 0, 0 };
        resetSprites();
        autoFinish = false;
        scoreValue = 0;
        hoverIndex = -1;
        lastIndex = -1;
        SolitaireCanvas.copyPos(dropCounts, values);
        SolitaireCanvas.copyPos(targetCounts, values);
        scrollPos = 0;
        scrollCount = 0;
        scrollHeight = 0;
        steps = 0;
        levelIndex = 0;
        elapsedFrames = 0;
        stepStart = 0L;
        displayedScore = 0;
        promptVisible = false;
        pauseRequested = false;
        soundOn = false;
        for (int index = 0; index < 32; ++index) {
            rowStates[index] = -1;
            rowCells[index] = null;
        }
        clearSlots();
        dirty = false;
        return false;
    }

    /**
     * While rebuilding is true, it drops the per-slot arrays, collects, and reallocates them sized
     * by level.slotCount; each slot is then reset from level.slotValue and initialised. Each
     * layout passes a column count, a list of (column, row) pairs with rows 0 or 1, and a last
     * value to applyLayout, then overrides choiceIndexes for some slots. A layout number outside
     * 0..11 keeps only the per-slot defaults.
     */
    public final void setupLevel(int layout) {
        rebuilding = true;
        setMode(0);
        choiceGrid = (int[][])null;
        ownerIds = null;
        ownerCounts = null;
        ownerScores = null;
        ownerLevels = null;
        ownerTimers = null;
        ownerGrid = (int[][][])null;
        choiceIndexes = null;
        ownerLocks = null;
        System.gc();
        ownerLocks = new boolean[level.pileTotal];
        choiceIndexes = new int[level.pileTotal];
        choiceGrid = new int[level.pileTotal][2];
        ownerIds = new int[level.pileTotal];
        ownerCounts = new int[level.pileTotal];
        ownerScores = new int[level.pileTotal];
        ownerLevels = new int[level.pileTotal];
        ownerTimers = new int[level.pileTotal];
        ownerFlags = new boolean[level.pileTotal];
        ownerGrid = new int[level.pileTotal][][];
        ownerCells = new int[level.pileTotal][];
        for (int slot = 0; slot < level.pileTotal; ++slot) {
            resetSlot(slot, level.getPileType(slot));
            initSlot(slot);
        }
        switch (layout) {
            case 0: {
                layoutSlots(7, new short[][] { { 0, 0 }, { 1, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[1] = 1;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                break;
            }
            case 1: {
                layoutSlots(8, new short[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 7, 1 }, { 0, 0 } }, 10);
                // After applyLayout, slot 16 is moved to half the screen width and two icon
                // heights above the origin; this layout needs at least 17 slots.
                choiceGrid[16][0] = getViewWidth() / 2;
                choiceGrid[16][1] = -getIconHeight() * 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                choiceIndexes[6] = 2;
                choiceIndexes[7] = 2;
                break;
            }
            case 2: {
                layoutSlots(7, new short[][] { { 3, 0 }, { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 6, 0 } }, 10);
                // Every slot except slot 0 is moved 94 pixels down after layout.
                for (int slot2 = 0; slot2 < level.pileTotal; ++slot2) {
                    if (slot2 != 0) {
                        choiceGrid[slot2][1] += 94;
                    }
                }
                choiceIndexes[1] = 1;
                choiceIndexes[5] = 1;
                break;
            }
            case 3: {
                layoutSlots(7, new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } }, 10);
                choiceIndexes[11] = 1;
                choiceIndexes[0] = 2;
                choiceIndexes[1] = 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                break;
            }
            case 4: {
                layoutSlots(8, new short[][] { { 0, 0 }, { 1, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 7, 1 }, { 0, 0 } }, 17);
                // Slot 14 is placed the same way as slot 16 in layout 1, so this layout needs at
                // least 15 slots.
                choiceGrid[14][0] = getViewWidth() / 2;
                choiceGrid[14][1] = -getIconHeight() * 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                break;
            }
            case 5: {
                layoutSlots(4, new short[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[1] = 1;
                break;
            }
            case 6: {
                layoutSlots(7, new short[][] { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 }, { 2, 0 } }, 10);
                choiceIndexes[7] = 1;
                choiceIndexes[8] = 1;
                break;
            }
            case 7: {
                layoutSlots(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[8] = 1;
                break;
            }
            case 8: {
                // Uses the same pairs as layout 7 but keeps the default choiceIndexes.
                layoutSlots(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);
                break;
            }
            case 9: {
                layoutSlots(5, new short[][] { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 } }, 10);
                break;
            }
            case 10: {
                // Same pairs and choiceIndexes as layout 3.
                layoutSlots(7, new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } }, 10);
                choiceIndexes[11] = 1;
                choiceIndexes[0] = 2;
                choiceIndexes[1] = 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                break;
            }
            case 11: {
                layoutSlots(6, new short[][] { { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[1] = 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                choiceIndexes[4] = 2;
                break;
            }
        }
        rebuilding = false;
    }

    /**
     * Clears moves, mode, board, slots, rows and tile order before prepareBoard, then gives each
     * slot an empty target, a clean flag and values (0, 0, -1, true).
     */
    public final void restartGame() {
        cancelPickUp();
        setMode(0);
        closeSelector();
        clearSlots();
        resetRows();
        clearTileOrder();
        clearLevelData();
        int count = level.pileTotal;
        for (int idx = 0; idx < count; ++idx) {
            clearSlotTarget(idx, false);
            setSlotDirty(idx, false);
            setSlotValues(idx, 0, 0, -1, true);
        }
    }

    public final void showPausePrompt() {
        // Clears both prompt flags without redrawing. pauseMenuShown is then set and the scene
        // drawn to the back buffer before menu 9 opens; isFinalScreen reads this flag.
        hidePrompt(false);
        pauseMenuShown = true;
        paintBoard(SolitaireCanvas.backGraphics, false);
        SolitaireCanvas.getScreens().showGameScreen(9);
    }

    public final void hidePrompt(boolean flag) {
        promptVisible = false;
        pauseMenuShown = false;
        if (flag) {
            paintBoard(SolitaireCanvas.backGraphics, true);
        }
    }

    public final void clearStateCode() {
        stateCode = -1;
    }

    public final void clearTileOrder() {
        tileOrder = null;
    }

    /**
     * Clears the first 32 rows and sets 32 of level.slotStates to 1, so slotStates needs at least
     * 32 entries. The step count is reset too.
     */
    public final void resetRows() {
        for (int index = 0; index < 32; ++index) {
            rowStates[index] = -1;
            rowCells[index] = null;
        }
        System.gc();
        steps = 0;
    }

    public final void refreshAllSlots() {
        for (int idx = 0; idx < level.pileTotal; ++idx) {
            layoutSlot(idx, true);
        }
    }

    public final void resetPauseFlag() {
        pauseRequested = false;
        SolitaireCanvas.recordMove(9, 0, 0);
    }

    public final int getPanelWidth() {
        return getViewWidth() - 6;
    }

    public final int getFooterY() {
        if (game.screenId == 2001) {
            // The footer sits 3 pixels plus the height of image 56 above the bottom, and 6 more on
            // screen 2001. Example: height 208 and image height 20 give 185, or 179.
            return getViewHeight() - 3 - resources.loadImage(36).frameHeight - 6;
        }
        return getViewHeight() - 3 - resources.loadImage(36).frameHeight;
    }

    /**
     * Icon size comes from image 64, the same image loadImages uses for the card frame.
     */
    public final int getIconWidth() {
        return resources.loadImage(15).frameWidth;
    }

    public final int getIconHeight() {
        return resources.loadImage(15).frameHeight;
    }

    // Draws a card face (frame, suit marker, rank digit and optional arrow) or the card back.
    private static final void drawCellPiece(Graphics graphics, int x, int y, int index, int flags) {
        if (level.cardRevealed[index]) {
            frameImage.draw(graphics, x, y, 20);
            Sprite sprite;
            // highlightImage is used for suits 16 and 48, markerImage for the rest; the marker
            // frame is rank − 1, so ranks start at 1.
            if (level.cardSuitBits[index] == 16 || level.cardSuitBits[index] == 48) {
                sprite = highlightImage;
            } else {
                sprite = markerImage;
            }
            sprite.drawAnchored(graphics, x + 2, y + 2, level.cardValue[index] - 1, 20);
            // The suit value shifted right by 4 selects the digit and arrow frames: suit 48 gives
            // frame 3. Anchor 20 is TOP|LEFT and 33 is BOTTOM|HCENTER in MIDP Graphics.
            int value = level.cardSuitBits[index] - 0 >> 4;
            digitFont.drawAnchored(graphics, x + cellWidth - digitFont.frameWidth - 2, y + 2, value, 20);
            // Bit 0 of flags suppresses the arrow; loadImages passes 0, so the cached faces
            // include it.
            if ((flags & 0x1) == 0x0) {
                arrowImage.drawAnchored(graphics, x + cellWidth / 2, y + cellHeight - 2, value, 33);
            }
        } else {
            blankImage.draw(graphics, x, y, 20);
        }
    }

    /**
     * A negative index draws nothing. flag forces the face to be composed directly, using flags; a
     * face-down card draws the back image 65; otherwise the cached face is copied.
     */
    public final void drawCard(Graphics graphics, int x, int y, int index, boolean flag, int flags) {
        if (index < 0) {
            return;
        }
        if (flag) {
            drawCellPiece(graphics, x, y, index, flags);
            return;
        }
        if (!level.cardRevealed[index]) {
            resources.loadImage(16).draw(graphics, x, y, 20);
            return;
        }
        cellImages[index].draw(graphics, x, y, 0);
    }

    /**
     * position holds x, y and the body height. The body box is 120 wide and starts 7 pixels below
     * y. The header is 106 wide, indented 7, and built from two 11-pixel slices taken from the
     * middle of image 57. The label is centred in it: text 40 pixels wide starts at x + 33.
     */
    public final void drawLabelPanel(Graphics graphics, int[] position, String text) {
        int x = position[0] + 7;
        SolitaireCanvas.copyPos(choiceOffsets, position);
        choiceOffsets[1] += 7;
        drawGradient(graphics, choiceOffsets, 120, position[2]);
        GameMenuScreen.drawFrame(graphics, position[0], position[1] + 7, 120, position[2], 1);
        Sprite sprite;
        (sprite = resources.loadImage(37)).drawRegion(graphics, x, position[1], (sprite.frameWidth - 106) / 2, 0, 106, 11, 20);
        sprite.drawRegion(graphics, x, position[1] + 11, (sprite.frameWidth - 106) / 2, 0, 106, 11, 20);
        GameMenuScreen.drawFrame(graphics, x, position[1], 106, 22, 1);
        BitmapFont font;
        (font = resources.getFonts()[0]).drawText(graphics, text, x + (106 - font.textWidth(text)) / 2, position[1] + 4);
    }


/*
 * Drives one game screen: a 32-slot circular buffer of sprites read from firstSlot (rowStates -1
 * marks a free slot), a cursor that eases toward a target point, a result tally shown step by
 * step, and highlights that flash or mark pieces held by the static Board. runFrames is the
 * per-frame entry: it advances sprites, cursor, tally and highlights, then drains the GameCanvas
 * event queue in batches, and finally calls finishScene to draw. Events go to processKey and
 * handleKey2, or to setPendingIndex while tipShown is set. Most state lives in public fields
 * shared by these methods. stateCode selects the active overlay: 0 tally, 1 title, 2 message, 4
 * final.
 */
	/**
	 * Fills steps rows, each one pixel high and width wide from pos, shading from RGB 191,49,32 on
	 * the first row to 125,25,14 on the last. steps must be at least 2 because each channel
	 * divides by steps - 1. With steps 3 the middle row gets red 191 + (1 * -66) / 2 = 158, green
	 * 37 and blue 23.
	 */
	public final void drawGradient(Graphics graphics, int[] pos, int width, int steps) {
		for (int i = 0; i < steps; i++) {
			graphics.setColor((191 + i * -66 / (steps - 1)) << 16 |
					(49 + i * -24 / (steps - 1)) << 8 |
					(32 + i * -18 / (steps - 1)));
			graphics.drawLine(pos[0], pos[1] + i, pos[0] + width - 1, pos[1] + i);
		}
	}

	/**
	 * Draws the stats panel: values right-aligned at x + 111 in font 0 and labels at x + 9 in font
	 * 2, one row per font height starting 24 pixels below the panel top. The first four values
	 * come from the target fields and the last from the animated shownTotal.
	 */
	public final void drawStats(Graphics graphics) {
		// Values shown in the stats panel
		int[] statsValues = { (int) tallyCards, tallyWinBonus, (int) tallySpeedBonus, tallyBetWon, shownTotal };
		int[] menuPosition = this.menuLayouts[0];

		// Draw the panel's background
		drawLabelPanel(graphics, menuPosition, this.headerText.getString(128));

		// Draw the stats values
		BitmapFont font = resources.getFonts()[0];
		int yPosition = menuPosition[1] + 7 + 17;
		for (int i = 0; i < 5; i++) {
			String statsText = "";
			// Row 4, the total, is always drawn; other rows appear once tallyRows passes their
			// index, and when tallyRows exceeds 5 the total row switches to game.totalPoints.
			if (i < this.tallyRows || i == 4) {
				if (i == 4 && this.tallyRows > 5) {
					statsText += this.game.totalPoints;
				} else {
					statsText += statsValues[i];
				}
				font.drawText(graphics, statsText, menuPosition[0] + 120 - 9 - font.textWidth(statsText), yPosition);
			}
			yPosition += font.textHeight;
		}

		// Draw the stats labels
		font = resources.getFonts()[2];
		yPosition = menuPosition[1] + 7 + 17;
		for (int i = 0; i < 5; i++) {
			String statsLabel = this.headerText.getString(GameResources.constInts42[i]);
			font.drawText(graphics, statsLabel, menuPosition[0] + 9, yPosition);
			yPosition += font.textHeight;
		}
	}

	/**
	 * Ends the tally: every displayed value jumps to its target and tallyRows 6 reveals all rows.
	 * tallyStep and tallyWaitStart of -1 stop updateTimer from stepping again, and event 101 is posted
	 * after.
	 */
	public final void resetAll() {
		this.shownCards = this.tallyCards;
		this.shownWinBonus = this.tallyWinBonus;
		this.shownSpeedBonus = this.tallySpeedBonus;
		this.shownBetWon = this.tallyBetWon;
		this.shownTotal = this.game.totalPoints;
		this.tallyRows = 6;
		this.tallyStep = -1;
		this.tallyWaitStart = -1L;
		SolitaireCanvas.recordMove(101, 0, 0);
	}

	/**
	 * Switches to the title overlay (stateCode 1). The level message is wrapped to 110 pixels in
	 * font 2, and the shared dialog is cleared and given image 62, centred on the screen width;
	 * anchor 17 equals Graphics.HCENTER | Graphics.TOP.
	 */
	public final void showTitle(int i_0, int i_1) {
		clearStateCode();
		stateCode = 1;
		this.moveLimit = i_0;
		this.moveOffset = i_1;
		String textContent = GameMenuScreen.getPriceText(this.moveLimit, this.moveOffset);
		this.wrappedLines = resources.getFonts()[2].wrapText(textContent, 110);
		GameMenuScreen messageDrawer = SolitaireCanvas.getScreens();
		Sprite messageIcon = resources.loadImage(42);
		messageDrawer.clearItems();
		messageDrawer.startFlash(SolitaireCanvas.width / 2, menuLayouts[1][1] + idleFrames, messageIcon.frameWidth, messageIcon.frameHeight, 17);
	}

	/**
	 * Switches to the message overlay (stateCode 2), wrapping text textId to the screen width minus
	 * 10 with a padding of 5. steps becomes the panel height: when animStage's parity equals
	 * activeSide or animPhase is -1 it fits all lines plus three paddings, e.g. 3 lines of a 12
	 * pixel font give 36 + 15 = 51; otherwise it is 27.
	 */
	public final void showMessage(int textId, int moveIndex, int stepCount, int tileCount, boolean hasMoved, boolean bool_8_) {
		clearStateCode();
		stateCode = 2;
		this.moveIndex = moveIndex;
		this.tileCount = tileCount;
		this.hasMoved = hasMoved;
		String message = footerText.getString(textId);
		BitmapFont gameFont = resources.getFonts()[2];
		this.wrappedLines = gameFont.wrapText(message, SolitaireCanvas.width - 10);
		this.menuLayouts[2][1] = 5;

		if (animationSpeed % 2 == scrollOffset || saveCount == -1) {
			selectedIndex = wrappedLines.length * gameFont.textHeight + this.menuLayouts[2][1] * 3;
		} else {
			selectedIndex = 27;
		}
	}

	public final void setTileCount(int tileCount) {
		if (this.tileCount != tileCount) {
			this.tileCount = tileCount;
		}
	}

	/**
	 * Calls close(false) before flagging game over; the dialog then receives the level index and
	 * high score and opens with id 8, where openGameOver uses id 7.
	 */
	public final void closeLevel(int levelIndex, int highscore) {
		close(false);

		this.pauseMenuShown = true;
		paintBoard(SolitaireCanvas.backGraphics, false);
		GameMenuScreen nextScreen = SolitaireCanvas.getScreens();
		nextScreen.setPageSize(levelIndex, highscore);
		nextScreen.showGameScreen(8);
	}

	public final void openGameOver() {
		this.pauseMenuShown = true;
		paintBoard(SolitaireCanvas.backGraphics, false);
		SolitaireCanvas.getScreens().showGameScreen(7);
	}

	public final boolean isModeTwo() {
		if (this.scoreValue == 2) {
			return true;
		}
		return false;
	}

	/**
	 * True while the cursor has not yet reached targetCounts.
	 */
	public final boolean isInMotion() {
		if (!SolitaireCanvas.samePosition(this.dropCounts, this.targetCounts)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the mode in score, which also drives getPosition offsets and updateChoices. Modes 3
	 * and 4 start a run on slot 34 with hint 15 or 14, while 1 and 2 only store the value.
	 */
	public final void setMode(int mode) {
		this.scoreValue = mode;

		switch (this.scoreValue) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				initAnimation(34, 12, true);
				startAnimation(34, false, false);
				break;
			case 4:
				initAnimation(34, 11, true);
				startAnimation(34, false, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Marks all 32 buffer slots free without moving firstSlot or clearing the other per-slot
	 * arrays.
	 */
	public final void clearSlots() {
		for (int i = 0; i < 32; i++) {
			rowStates[i] = -1;
		}
	}

	/**
	 * While paused, endTurn runs and the data is kept as pieces to flash, with elapsedFrames reset
	 * so updateSlotsAll starts a fresh flash. Otherwise it becomes target data through
	 * applyLevelData, whose argument order differs.
	 */
	public final void setLevelData(int[] slots, int[] indexes, int count) {
		if (this.flashing) {
			clearTileOrder();
			this.cardIndexes = slots;
			this.columnOffsets = indexes;
			this.levelIndex = count;
			this.elapsedFrames = 0;
		} else {
			applyLevelData(slots, count, indexes);
		}
	}

	/**
	 * Pending flash data is dropped first, and pageLimit returns to 0 in both branches so the next
	 * updateSimple rebuilds the marks once.
	 */
	public final void applyLevelData(int[] slots, int count, int[] indexes) {
		clearLevelData();
		this.tileOrder = slots;
		this.targetGrid = indexes;
		this.pageIndex = count;
		if (this.flashing) {
			this.pageLimit = 0;
		} else {
			this.pageLimit = 0;
		}
	}

	/**
	 * Only acts while flash data is present; with columnOffsets already null nothing changes.
	 */
	public final void clearLevelData() {
		if (this.cardIndexes != null) {
			this.cardIndexes = null;
			this.columnOffsets = null;
			this.levelIndex = 0;
			this.elapsedFrames = 0;
		}
	}

	/**
	 * Places a sprite in the first free slot at or after firstSlot and returns that slot.
	 * Arguments: type stored in rowStates; piece and first cell index into
	 * inputHandler.pieceCells; cell count; start point; initial lift; end point; the value later
	 * sent with event 6; and the columnLocks count that sets when event 7 fires.
	 */
	public final int addSprite(int spriteType, int pile, int firstIndex, int cellCount, int[] startPos, int lift, int[] endPos,
			int arrivalData, int lockCount) {
		// Find a free slot in the circular buffer
		int slot = steps;
		// At least one slot must be free: with all 32 taken this search never ends. Index 31 wraps
		// to 0.
		while (rowStates[slot] != -1) {
			if (slot < 31) {
				slot++;
			} else {
				slot = 0;
			}
		}
		timeArray[2] = System.currentTimeMillis();
		rowStates[slot] = spriteType;
		columnHeights[slot] = cellCount;
		rowCells[slot] = new int[cellCount];
		boardCells[slot] = new int[cellCount][2];
		timeArray[3] = System.currentTimeMillis();
		// Each cell copies its value from the piece and its image point from the scratch
		// choiceWidths plus the offset of the first cell.
		for (int i = 0; i < cellCount; i++) {
			this.rowCells[slot][i] = level.pileCards[pile][firstIndex + i];
			getSlotOffset(pile, firstIndex + i);
			SolitaireCanvas.copyPos(boardCells[slot][i], choiceWidths);
			SolitaireCanvas.subtractPos(this.boardCells[slot][i], getSlotOffset(pile, firstIndex));
		}
		timeArray[4] = System.currentTimeMillis();
		this.columnStates[slot] = arrivalData;
		this.columnLocks[slot] = lockCount;
		this.columnFlags[slot] = false;
		this.columnTimers[slot] = 1;
		SolitaireCanvas.copyPos(this.columnCoords[slot], startPos);
		SolitaireCanvas.copyPos(this.columnSizes[slot], endPos);
		SolitaireCanvas.copyPos(this.columnPositions[slot], startPos);
		this.columnOrder[slot] = lift;
		this.rowHeights[slot] = 0;
		// Easing starts at progress 0 with a step of 16, which updateSlot shrinks by one per
		// frame.
		this.rowTimers[slot] = 16;
		timeArray[5] = System.currentTimeMillis();
		// Type 2003 sprites pass true as the last handleKey argument; all other types pass false.
		if (isSpecialState(slot)) {
			int animIndex = 0 + slot;
			initAnimation(animIndex, 13, true);
			if (this.rowStates[slot] == 2003) {
				startAnimation(animIndex, false, true);
			} else {
				startAnimation(animIndex, false, false);
			}
		}
		timeArray[6] = System.currentTimeMillis();
		return slot;
	}

	/**
	 * Frees the slot. When it was firstSlot, the start moves forward, wrapping past 31, to the
	 * next occupied slot, or stays put if the scan returns to it. Example: firstSlot 31 freed with
	 * slot 2 occupied scans 0, 1, 2 and sets firstSlot to 2.
	 */
	public final void removeSprite(int slot) {
		this.rowStates[slot] = -1;
		this.rowCells[slot] = null;
		if (this.steps == slot) {
			int i = this.steps;
			while (this.rowStates[i] == -1) {
				if (++i >= 32) {
					i = 0;
				}
				if (i == this.steps) {
					break;
				}
			}
			this.steps = i;
		}
	}

	/**
	 * A nonzero scrollHeight means the reward sprite in slot 32 is active, which counts even when
	 * the buffer is empty.
	 */
	public final boolean hasActiveSprites() {
		if (this.scrollHeight != 0) {
			return true;
		}
		for (int i = 0; i < 32; i++) {
			if (this.rowStates[i] != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the tally (stateCode 0) with four targets and zeroed displays. totalBefore is the total
	 * left after the four parts, e.g. total 500 with parts 100, 50, 30 and 20 gives 300, and the
	 * total counts up from there. tallyWaitStart set to now with tallyStep -1 makes updateTimer wait
	 * 400 ms before the first step.
	 */
	public final void setDelay(long cardsPart, int winBonusPart, long speedBonusPart, int betWonPart) {
		clearStateCode();
		stateCode = 0;
		shownCards = 0L;
		tallyCards = cardsPart;
		shownWinBonus = 0;
		tallyWinBonus = winBonusPart;
		shownSpeedBonus = 0L;
		tallySpeedBonus = speedBonusPart;
		shownBetWon = 0;
		tallyBetWon = betWonPart;
		totalBefore = game.totalPoints - (int) (cardsPart + winBonusPart + speedBonusPart + betWonPart);
		shownTotal = totalBefore;
		tallyWaitStart = SolitaireCanvas.currentTime();
		tallyStep = -1;
		tallyRows = 0;
	}

	/**
	 * Runs only for the tally. Each step sets the first value not yet at its target to tallyStep
	 * times target over 2, e.g. target 50 at tallyStep 1 shows 25. Once the four parts match, the
	 * total moves from totalBefore by quarters of the remaining gap. Every step resets
	 * tallyWaitStart, so the next step waits 400 ms, and that wait sets tallyStep back to 0.
	 */
	public final void updateTimer() {
		if (this.stateCode == 0) {
			if (this.tallyWaitStart != -1L) {
				if (SolitaireCanvas.currentTime() - this.tallyWaitStart >= 400L) {
					this.tallyWaitStart = -1L;
					this.tallyStep = 0;
				}
			} else if (tallyStep != -1) {
				int total = game.totalPoints;
				boolean countingTotal = false;
				if (this.shownCards != tallyCards) {
					this.shownCards = (tallyStep * tallyCards) / 2;
				} else if (shownWinBonus != tallyWinBonus) {
					shownWinBonus = (tallyStep * tallyWinBonus) / 2;
				} else if (shownSpeedBonus != tallySpeedBonus) {
					shownSpeedBonus = (tallyStep * tallySpeedBonus) / 2;
				} else if (shownBetWon != tallyBetWon) {
					shownBetWon = (tallyStep * tallyBetWon) / 2;
				} else if (this.shownTotal == total) {
					resetAll();
					return;
				} else {
					shownTotal = totalBefore + (tallyStep * (total - totalBefore)) / 4;
					countingTotal = true;
				}
				// Event 100 marks the start of each value's run.
				if (tallyStep == 0) {
					SolitaireCanvas.recordMove(100, 0, 0);
				}
				tallyStep++;
				if (tallyStep > (countingTotal ? 4 : 2)) {
					if (this.shownCards == tallyCards && this.shownWinBonus == tallyWinBonus && this.shownSpeedBonus == tallySpeedBonus
							&& this.shownBetWon == tallyBetWon) {
						this.tallyWaitStart = SolitaireCanvas.currentTime();
					} else {
						tallyStep = 0;
					}
				}
				tallyWaitStart = SolitaireCanvas.currentTime();
				// tallyRows counts steps: at 4, event 100 is posted with -1 arguments, and at 6
				// resetAll finishes the tally.
				tallyRows++;
				if (tallyRows == 4) {
					SolitaireCanvas.recordMove(100, -1, -1);
				} else if (tallyRows == 6) {
					resetAll();
				}
			}
		}
	}

	public final void enterFinal() {
		clearStateCode();
		stateCode = 4;
	}

	/**
	 * Eases the cursor: its position is startPos plus bonusStep/52 of the way to targetCounts.
	 * Because stepWidth shrinks each frame, the motion slows; e.g. a stepWidth of 10 gives
	 * progress 10, 19, 27, 34, 40, 45, 49, 52. On arrival both points are replaced by
	 * getDrawPosition of the cursor.
	 */
	public final void updateMovement() {
		byte maxProgress = 52;

		if (!SolitaireCanvas.samePosition(dropCounts, targetCounts)) {
			if ((ruleLimit += ruleCount) > maxProgress) {
				ruleLimit = maxProgress;
			}
			ruleCount--;
			dropCounts[0] = pieceCounts[0] + (ruleLimit * (targetCounts[0] - pieceCounts[0])) / maxProgress;
			dropCounts[1] = pieceCounts[1] + (ruleLimit * (targetCounts[1] - pieceCounts[1])) / maxProgress;
			if (SolitaireCanvas.samePosition(dropCounts, targetCounts)) {
				SolitaireCanvas.copyPos(dropCounts, clampPosition(dropCounts));
				SolitaireCanvas.copyPos(targetCounts, this.dropCounts);
				if (scrollCount == 1 && !isModeTwo()) {
					scrollCount = 2;
				}
			}
		} else {
			if (this.scrollCount == 1 && !isModeTwo()) {
				this.scrollCount = 2;
			}
		}
		// Lift speed for scrollPos: 4 per frame, or 2 while globalCounter is 1008.
		byte liftSpeed = 4;

		if (globalCounter == 1008) {
			liftSpeed = 2;
		}
		// Lift states: 1 raises scrollPos until it reaches at least 4, 2 lowers it to 0 with
		// clamping, and 0 idles. State 0 starts lowering if flagUp is set, or if sound is off with
		// some lift left. Finishing a lowering with flagUp set clears the flag and posts event 9.
		switch (this.scrollCount) {
			case 0:
				if (this.pauseRequested || (!this.soundOn && this.scrollPos > 0)) {
					this.scrollCount = 2;
				}
				break;
			case 1:
				if (this.scrollPos < 4) {
					this.scrollPos += liftSpeed;
				} else {
					this.scrollCount = 0;
				}
				break;
			case 2:
				if (this.scrollPos > 0) {
					this.scrollPos -= liftSpeed;
					if (this.scrollPos < 0) {
						this.scrollPos = 0;
						break;
					}
					break;
				} else {
					this.scrollCount = 0;
					if (this.pauseRequested) {
						this.pauseRequested = false;
						SolitaireCanvas.recordMove(9, 0, 0);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Type 0 runs handleAction with ruleActive off for the call and restores it afterwards; the
	 * result is always false.
	 */
	public final boolean handleRuleKey(int eventType, int keyCode, int data) {
		boolean handled = false;
		switch (eventType) {
			case 0:
				boolean savedRuleActive = this.ruleActive;
				this.ruleActive = false;
				this.layoutSlot(keyCode, true);
				this.ruleActive = savedRuleActive;
				break;
			default:
				break;
		}
		return handled;
	}

	/**
	 * Applies falling motion to every slot whose type is not 0, with t being dropCounts. x moves
	 * by the velocity in columnPositions2 per frame, and y adds velocity times t plus t²/2.
	 * Example: t 4 and vertical velocity -6 give y0 - 24 + 8 = y0 - 16. A sprite below the screen
	 * or left of -cellWidth is freed.
	 */
	public final void updateBoard() {
		for (int i = 0; i < 32; i++) {
			if (this.rowStates[i] != 0) {
				int x = ((this.columnCoords[i][0]) + (this.columnSizes[i][0]) * (this.rowHeights[i]));
				int y = ((this.columnCoords[i][1]) + (this.rowHeights[i]) * (this.columnSizes[i][1])
						+ (((1) * this.rowHeights[i])) * this.rowHeights[i] / 2);

				this.columnPositions[i][0] = x;
				this.columnPositions[i][1] = y;
				this.columnOrder[i]++;
				this.rowHeights[i]++;

				if (y > SolitaireCanvas.height || x < -cellWidth) {
					this.rowStates[i] = -1;
				} else {
					int animIndex = 0 + i;
					if (!stepAnimation(animIndex) && isFinished(animIndex)) {
						if (isReversed(animIndex)) {
							this.startAnimation(animIndex, false, false);
						} else {
							this.startAnimation(animIndex, false, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Slot 32 holds the reward sprite while scrollHeight is nonzero; if that slot is inactive,
	 * handleKey(32) runs instead. The first time it is unlocked and ready, scrollHeight goes from
	 * 1 to 2, the reward is marked and event 5 is posted once.
	 */
	public final void updateSlots() {
		if (this.scrollHeight != 0) {
			if (!isAnimActive(32)) {
				this.startAnimation(32, false, false);
				return;
			}
			if (!stepAnimation(32) && isFinished(32) && this.scrollHeight == 1) {
				this.scrollHeight = 2;
				this.clearSlotTarget(this.pairCount, true);
				SolitaireCanvas.recordMove(5, this.pairCount, -1);
			}
		}
	}

	/**
	 * Values above 5999000 are clamped to it.
	 */
	public final void setPauseLimit(long time) {
		this.stepStart = Math.min(time, 5999000L);
	}

	/**
	 * Returns the cursor draw point lifted by scrollPos and shifted per mode, after saving the
	 * unshifted point in choiceOffsets. ok holds when a choice is set and its piece either is not
	 * type 1, has no group, or is in currentGroup. In modes 1, 3 and 4, ok selects the larger y
	 * offset, e.g. mode 1 adds 7,13 with ok and 7,6 without.
	 */
	private final int[] getPosition() {
		int[] iArr = clampPosition(dropCounts);
		iArr[1] -= scrollPos;
		SolitaireCanvas.copyPos(this.choiceOffsets, iArr);
		boolean ok = hoverIndex != -1
				&& (level.getPileType(hoverIndex) != 1 || level.getTopIndex(hoverIndex) == -1
						|| lastIndex == level.getTopIndex(hoverIndex));
		switch (scoreValue) {
			case 1:
				if (ok) {
					iArr[0] += (85 - 78);
					iArr[1] += (110 - 97);
				} else {
					iArr[0] += (85 - 78);
					iArr[1] += (88 - 82);
				}
				break;
			case 2:
				iArr[0] += (84 - 73);
				iArr[1] += (78 - 76);
				break;
			case 3:
				if (ok) {
					iArr[0] += (79 - 72);
					iArr[1] += (111 - 100);
				} else {
					iArr[0] += (79 - 72);
					iArr[1] += (102 - 98);

				}
				break;
			case 4:
				if (ok) {
					iArr[0] += (82 - 77);
					iArr[1] += (109 - 102);
				} else {
					iArr[0] += (82 - 77);
					iArr[1] += (98 - 98);

				}
				break;
			default:
				break;
		}
		return iArr;
	}

	/**
	 * Draws in three layers, each in its own try so a failure skips only that layer. First the
	 * reward sprite in slot 32, raised by stepWidths. Then the buffer sprites from firstSlot
	 * onward, drawn only while no reward is shown. Last the cursor, with mode 2 also marking the
	 * unshifted point.
	 */
	public final void finishScene() {
		try {
			if (this.scrollHeight != 0) {
				int lift = stepWidths[getFrame(32)];

				this.columnOrder[32] = lift;
				SolitaireCanvas.copyPos(this.choiceWidths, this.slotCounts);

				this.choiceWidths[0] += 2;
				this.choiceWidths[1] += -3 - lift;
				addSpriteEntry(this.choiceWidths, 1001, 0);
			}
		} catch (Exception e) {
		}
		try {
			// Indices past 31 wrap, so the scan covers all 32 slots once, starting at firstSlot.
			for (int i = this.steps; i < this.steps + 32; i++) {
				int slot = i;

				if (i >= 32) {
					slot -= 32;
				}
				if (this.rowStates[slot] != -1) {
					SolitaireCanvas.copyPos(this.choiceWidths, this.columnPositions[slot]);

					if (isSlotActive(slot)) {
						this.choiceWidths[0] += 2;
						this.choiceWidths[1] += -3;
					}
					this.choiceWidths[1] += -this.columnOrder[slot];
					if (this.scrollHeight == 0) {
						addSpriteEntry(this.choiceWidths, 1002, slot);
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			if (scoreValue != 0) {
				int[] iArr = getPosition();
				if (this.isModeTwo()) {
					addSpriteEntry(this.choiceOffsets, 1000, 0);
				}
				addSpriteEntry(iArr, 4, 0);
			}
		} catch (Exception e) {
		}

	}

	public final void setSlotValues2(int eventType, int keyCode, int data) {
		handleKeyEvent(eventType, keyCode, data);
	}

	/**
	 * Every event goes to processKey and then handleKey2; the result is always true.
	 */
	public final boolean handleKeyAll(int eventType, int keyCode, int data) {
		handleKey2(eventType, keyCode, data);
		handleRuleKey(eventType, keyCode, data);
		return true;
	}

	/**
	 * One frame. After loading, it waits for GameCanvas.loading to clear; then, unless promptVisible is
	 * set, it opens game over and pauses, skipping the frame's work. Otherwise the updates run
	 * while promptVisible is clear, each group in its own try, then queued events are dispatched and
	 * finishScene draws.
	 */
	public final void runFrames(int i_225_) {
		if (this.paused) {
			if (SolitaireCanvas.animating) {
				return;
			}
			if (!this.promptVisible) {
				clearStateCode();
				openGameOver();
				enterPause();
			}
			this.paused = false;

			return;
		}
		try {
			resetSprites();
			if (!this.promptVisible) {
				try {
					try {
						updateSlotsAll();
					} catch (Exception e) {
					}
					updateSimple();
					// pressed selects falling motion through updateBoard instead of the normal
					// cycle in endCycle.
					if (this.redrawAll) {
						updateBoard();
					} else {
						endCycle();
					}
					updateSlots();
					updateChoices();
					updateTimer();
				} catch (Exception e) {
				}
				try {
					updateMovement();
				} catch (Exception e) {
				}
				try {
					onTimerTick();
				} catch (Exception e) {
				}
			}
			if (this.tipVisible && !GameScreen.globalFlag) {
				setSlotValues2(-1, 0, 0);
			}
			// queuedEvents is zeroed so that the loop below counts only events added during each
			// batch.
			SolitaireCanvas.tempCount = 0;
			SolitaireCanvas.useTempMoves = true;
			// Dispatch queued events until no new ones are added
			while (true) {
				// A pending globalFlag emits events 22 and 20 with globalCounter, then resets the
				// counter to 170.
				if (GameScreen.globalFlag) {
					if (this.tipVisible) {
						handleKeyEvent(22, GameScreen.globalCounter, -1);
						handleKeyEvent(20, GameScreen.globalCounter, -1);
					} else {
						handleKey2(22, GameScreen.globalCounter, -1);
						handleKey2(20, GameScreen.globalCounter, -1);
					}
					GameScreen.globalCounter = 170;
					GameScreen.globalFlag = false;
				}
				for (int i = SolitaireCanvas.savedMoveCount; i < SolitaireCanvas.moveCount; i++) {
					int eventType = SolitaireCanvas.moveSrc[i];
					// While tipShown is set, events are passed to setPendingIndex instead of being
					// handled.
					if (this.tipVisible) {
						setSlotValues2(eventType, SolitaireCanvas.moveDst[i], SolitaireCanvas.moveExtra[i]);
					} else {
						handleKeyAll(eventType, SolitaireCanvas.moveDst[i], SolitaireCanvas.moveExtra[i]);
					}
				}
				// Events added during the batch are moved to start at eventStart and become the
				// next batch; the loop ends when a batch adds none.
				if (SolitaireCanvas.tempCount > 0) {
					SolitaireCanvas.restoreMoves(SolitaireCanvas.savedMoveCount, 0, SolitaireCanvas.tempCount);

					SolitaireCanvas.moveCount = SolitaireCanvas.savedMoveCount + SolitaireCanvas.tempCount;
					SolitaireCanvas.tempCount = 0;
				} else {
					break;
				}
			}
			SolitaireCanvas.useTempMoves = false;
			if (this.needsRedraw && isAtStart()) {
				showRoundText(this.stringIndex);
				enterPause();
			}
			finishScene();
		} catch (Exception e) {
		}
	}

	/**
	 * Mode 3 runs slot 34 with hintCount2 and frameDurations. In mode 4, once handleKeyRun returns
	 * false, event 8 is posted and slot 34 released.
	 */
	public final void updateChoices() {
		if (this.scoreValue == 3) {
			advanceAnimation(34, this.frameDurations, this.suitOrder);
		} else if (this.scoreValue == 4) {
			if (!advanceAnimation(34, this.scoreWeights, this.columnLimits)) {
				SolitaireCanvas.recordMove(8, 0, 0);
				this.stopAnimation(34);
			}
		}
	}

	/**
	 * Flashes the pieces in columnOffsets. The first call resets every piece to value 1. Then
	 * every 70 ms the listed cells toggle between phases 1 and 0, passing 1 for placed pieces and
	 * -1 otherwise, for four toggles that end on phase 0. While waiting or done it posts event 27
	 * each frame.
	 */
	public final void updateSlotsAll() {
		if (this.cardIndexes == null) {
			return;
		}
		if (this.elapsedFrames == 0) {

			int pileCount = level.pileTotal;
			for (int i = 0; i < pileCount; i++) {
				this.setSlotValues(i, 1, 0, -1, true);
			}
		}
		if (this.elapsedFrames > 3 || SolitaireCanvas.currentTime() - this.lastStepTime <= 70L) {
			SolitaireCanvas.recordMove(27, 0, 0);
		} else {

			this.lastStepTime = SolitaireCanvas.currentTime();
			this.elapsedFrames++;
			int phase = this.elapsedFrames % 2;
			for (int i = 0; i < this.levelIndex; i++) {
				int count = (level.isFoundation(this.cardIndexes[i])) ? 1 : -1;

				this.setSlotValues(this.cardIndexes[i], phase, this.columnOffsets[i], count, true);
			}
		}
	}

	/**
	 * Builds the target marks once, on the first frame after applyLevelData; every later frame
	 * calls endTurn instead. Non-targets get value 1 and whole-piece targets 0. For a target tied
	 * to one cell, that cell gets 0 and the piece's other cells 1, and markSlot runs if any of
	 * those calls returned true.
	 */
	public final void updateSimple() {
		if (this.tileOrder != null) {

			this.pageLimit++;
			if (this.pageLimit <= 1) {
				for (int i = 0; i < 52; i++) {
					this.cellSpeeds[i] = 0;
				}
				for (int i = 0; i < this.pageIndex; i++) {
					this.cellSpeeds[this.tileOrder[i]] = 1;
				}
				if (this.targetGrid != null) {
					for (int i = 0; i < 104; i++) {
						this.cellFlags[i] = false;
					}
					for (int i = 0; i < this.pageIndex; i++) {
						if (this.targetGrid[i] != -1) {
							this.cellFlags[level.pileCards[this.tileOrder[i]][this.targetGrid[i]]] = true;
							this.cellSpeeds[this.tileOrder[i]] = -1;
						}
					}
				}
				int pileCount = level.pileTotal;
				for (int i = 0; i < pileCount; i++) {
					if (this.cellSpeeds[i] != -1) {
						if (this.cellSpeeds[i] == 1) {
							this.setSlotValues(i, 0, 0, -1, true);
						} else {
							this.setSlotValues(i, 1, 0, -1, true);
						}
					} else {
						int capacity = level.getPileCapacity(i);
						boolean changed = false;

						for (int index = 0; index < capacity; index++) {
							int card;

							// Cells with index -1 are skipped.
							if ((card = level.pileCards[i][index]) != -1) {
								if (!this.cellFlags[card]) {
									changed |= this.setSlotValues(i, 1, index, 1, false);
								} else {
									changed |= this.setSlotValues(i, 0, index, 1, false);
								}
							}
						}
						if (changed) {
							this.paintSlot(i, 1);
						}
					}
				}
			} else {
				this.clearTileOrder();
			}
		}
	}

	/**
	 * Eases a sprite from columnCoords to columnPositions2 over 64 units (63 for type 2004),
	 * adding rowTimers to progress as it counts down. From 16 the progress runs 16, 31, 45, 58,
	 * then 70 capped to 64, so the sprite arrives on the fifth frame with columnFlags2 set to 4.
	 * After arrival, with the lift at 0 and outside isInRange, it sets state 5 and posts event 6
	 * with columnTimers once.
	 */
	public final void updateSlot(int slot) {
		if (!SolitaireCanvas.samePosition(columnPositions[slot], columnSizes[slot])) {
			int maxProgress = 64;

			if (this.rowStates[slot] == 2004) {
				maxProgress = 63;
			}
			this.rowHeights[slot] += this.rowTimers[slot];
			if (this.rowHeights[slot] > maxProgress) {
				this.rowHeights[slot] = maxProgress;
			}
			this.rowTimers[slot]--;
			this.columnPositions[slot][0] = (this.columnCoords[slot][0]
					+ (this.rowHeights[slot] * (this.columnSizes[slot][0] - this.columnCoords[slot][0])) / maxProgress);
			this.columnPositions[slot][1] = (this.columnCoords[slot][1]
					+ (this.rowHeights[slot] * (this.columnSizes[slot][1] - this.columnCoords[slot][1])) / maxProgress);
			if (SolitaireCanvas.samePosition(columnPositions[slot], columnSizes[slot])) {
				this.columnTimers[slot] = 4;
			}
		} else if (this.columnOrder[slot] <= 0 && !isSlotActive(slot)) {
			if (this.columnTimers[slot] != 5) {
				this.columnTimers[slot] = 5;
				SolitaireCanvas.recordMove(6, slot, columnStates[slot]);
			}
		}
	}

	/**
	 * Visits occupied slots from firstSlot: those passing canAct run handleKey, then the lift
	 * steps, event 7 may fire, and updateSlot eases the sprite. When no slot is occupied,
	 * inputHandler.complete() runs.
	 */
	public final void endCycle() {
		int occupiedCount = 0;

		for (int i = this.steps; i < this.steps + 32; i++) {
			int slot = i;

			if (i >= 32) {
				slot -= 32;
			}
			if (this.rowStates[slot] != -1) {
				occupiedCount++;

				int animIndex = 0 + slot;

				if (isSpecialState(slot)) {
					if (this.animActive[animIndex]) {
						if (this.rowStates[slot] == 2004) {
							if (!stepAnimation(animIndex)) {
								if (this.animFinished[animIndex] && !isReversed(animIndex)) {
									this.startAnimation(animIndex, false, true);
								}
							}
						} else {
							stepAnimation(animIndex);
						}
					} else if (this.rowStates[slot] == 2003) {
						this.startAnimation(animIndex, false, true);
					} else {
						this.startAnimation(animIndex, false, false);
					}
				}
				// Lift state 1 raises the lift by 5 up to 10, then switches to 4; state 4 lowers
				// it by 5 to 0, then switches to 3.
				switch (this.columnTimers[slot]) {
					case 1:
						if (this.columnOrder[slot] < 10) {
							this.columnOrder[slot] += 5;
							if (this.columnOrder[slot] > 10) {
								this.columnOrder[slot] = 10;
							}
						} else {
							this.columnTimers[slot] = 4;
						}
						break;
					case 4:
						if (this.columnOrder[slot] > 0) {
							this.columnOrder[slot] -= 5;
							if (this.columnOrder[slot] < 0) {
								this.columnOrder[slot] = 0;
							}
						} else {
							this.columnTimers[slot] = 3;
						}
						break;
					default:
						break;
				}
				// Event 7 fires once, when rowTimers has fallen to 16 minus columnLocks; e.g.
				// columnLocks 3 fires at 13, after three easing steps.
				if (!this.columnFlags[slot]) {
					if (this.rowTimers[slot] <= 16 - this.columnLocks[slot]) {
						SolitaireCanvas.recordMove(7, slot, 0);
						this.columnFlags[slot] = true;
					}
				}
				this.updateSlot(slot);
			}
		}
		if (occupiedCount == 0) {
			level.tryNextHint();
		}
	}

/*
 * Runs one card-game board screen: it moves the cursor toward targets with wrap-around at the
 * screen edges, manages per-slot card animations, draws the board and its overlays, runs a
 * directional nearest-element search, and sets up a level. startLevel fills the static level and
 * the resources fields, and almost every other method reads them, so it must run before any
 * drawing or layout. Other code fills the draw list (rowBuffers, bufferLengths, bufferOffsets,
 * bufferCount), and paintScreen reads it twice: once for shadows and once for the elements. A
 * search is used in order: beginScan, then scanCandidate for each candidate, then getBestCoord or
 * hasBestForward.
 */
    /**
     * Sets up a cursor move toward target. When flagA or flagB is set and the cursor was not
     * snapped, the target is mirrored across the screen edge so the cursor leaves one side and
     * comes back on the other. Example: width 240, cursor x 10, target x 230 gives a destination x
     * of -10.
     */
    public final void moveToward(int[] target, boolean flagA, boolean flagB) {
        SolitaireCanvas.copyPos(this.targetCounts, target);

        // In mode 4 the cursor always snaps, and after a snap the edge checks below find no
        // difference, so wrapping happens only when flashing is set and the mode is not 4.
        if (!flashing || scoreValue == 4) {
            SolitaireCanvas.copyPos(dropCounts, target);
        }

        // Wrap the target across the screen edges
        if (flagA) {
            if (target[0] > dropCounts[0]) {
                this.targetCounts[0] = target[0] - getViewWidth();
            } else if (target[0] < dropCounts[0]) {
                this.targetCounts[0] = getViewWidth() + target[0];
            }
        }
        if (flagB) {
            if (target[1] > dropCounts[1]) {
                this.targetCounts[1] = target[1] - getViewHeight();
            } else if (target[1] < dropCounts[1]) {
                this.targetCounts[1] = getViewHeight() + target[1];
            }
        }

        // Start a new move; speed depends on the squared distance
        if (!SolitaireCanvas.samePosition(dropCounts, this.targetCounts)) {
            SolitaireCanvas.copyPos(pieceCounts, dropCounts);
            ruleLimit = 0;
            ruleCount = 16;
            int distSq;
            if ((distSq =
            (dropCounts[0] - this.targetCounts[0]) * (dropCounts[0] - this.targetCounts[0])
                    + (dropCounts[1] - this.targetCounts[1]) * (dropCounts[1] - this.targetCounts[1])) < 36) {
                ruleCount = 32;
                scrollCount = 0;
            } else {
                if (distSq < 256) {
                    ruleCount = 32;
                } else {
                    ruleCount = 16;
                }
                scrollCount = 1;
            }
        }

        // The hovered pile counts as open unless it has type 1 and an owner other than -1 that
        // differs from lastIndex.
        boolean open = level.getPileType(hoverIndex) != 1 || level.getTopIndex(hoverIndex) == -1 || lastIndex == level.getTopIndex(hoverIndex);

        // Shift the cursor vertically when the open state changes
        if (autoFinish != open && scoreValue == 1) {
            if (!open) {
                dropCounts[1] += 7;
                dropCounts[0] += 0;
            } else {
                dropCounts[1] -= 7;
                dropCounts[0] += 0;
            }
            SolitaireCanvas.copyPos(pieceCounts, dropCounts);
            autoFinish = open;

            if (!flashing) {
                SolitaireCanvas.copyPos(dropCounts, target);
            }
        }
    }

    /**
     * Takes the first free card slot among 0 to 31 and does nothing when none is free. The seed
     * chooses both the flag pair and the starting frame. Example: seed 17 gives 17 % 12 = 5, below
     * 6, so the flags are (false, true) and the frame is 17 % frameCount[slot].
     */
    public final void startSprite(int[] pos, int valueA, int valueB, int seed) {
        int found = -1;
        for (int k = 0; k < 32; k++) {                // Find a free slot
            if (rowStates[k] == -1) {
                found = k;
                break;
            }
        }
        if (found == -1) return;                      // No free slot

        rowStates[found] = 2004;
        SolitaireCanvas.copyPos(columnCoords[found], pos);
        SolitaireCanvas.copyPos(columnPositions[found], pos);
        columnOrder[found] = 0;
        columnSizes[found][0] = valueA;
        columnSizes[found][1] = valueB;

        rowHeights[found] = 0;

        int slot = 0 + found;
        initAnimation(slot, 13, true);
        if (seed % 12 < 6) {
            startAnimation(slot, false, true);
        } else {
            startAnimation(slot, false, false);
        }
        setFrame(slot, seed % frameCount[slot]);
    }

    // Maps a position that left the screen back onto it, following the current target
    public final int[] clampPosition(int[] pos) {
        int[] result;
        SolitaireCanvas.copyPos(result = new int[2], pos);

        if (targetCounts[0] < 0) {
            if (pos[0] < 0) {
                result[0] = getViewWidth() + pos[0];
                result[1] = this.targetCounts[1];
            } else {
                result[1] = this.pieceCounts[1];
            }
        } else if (targetCounts[0] >= getViewWidth()) {
            if (pos[0] >= getViewWidth()) {
                result[0] = pos[0] - getViewWidth();
                result[1] = this.targetCounts[1];
            } else {
                result[1] = this.pieceCounts[1];
            }
        }

        if (targetCounts[1] < 0) {
            if (pos[1] < 0) {
                result[1] = getViewHeight() + pos[1];
                result[0] = this.targetCounts[0];
            } else {
                result[0] = this.pieceCounts[0];
            }
        } else if (targetCounts[1] >= getViewHeight()) {
            if (pos[1] >= getViewHeight()) {
                result[1] = pos[1] - getViewHeight();
                result[0] = this.targetCounts[0];
            } else {
                result[0] = this.pieceCounts[0];
            }
        }

        return result;
    }

    public final int getViewWidth() {
        return SolitaireCanvas.width;
    }

    public final int getViewHeight() {
        return SolitaireCanvas.height;
    }

    /**
     * Spreads count columns with equal gaps and centres the block. Example: available width and
     * view width 176, count 7, cell width 20 gives gap (176 - 140) / 8 = 4 and startX (176 - 140 -
     * 24) / 2 = 6. Each of the level's rows takes its column and row index from shapes[k], which
     * needs at least level.rowCount entries; row y is 10 + row * (cell height + rowGap).
     */
    public final void layoutSlots(int count, short[][] shapes, int rowGap) {
        int cellW = getIconWidth();
        int cellH = getIconHeight();
        int gap = (getPanelWidth() - count * cellW) / (count + 1);
        int startX = (getViewWidth() - count * cellW - (count - 1) * gap) / 2;

        for (int k = 0; k < level.pileTotal; k++) {
            choiceGrid[k][0] = startX + shapes[k][0] * (cellW + gap);
            choiceGrid[k][1] = 10 + shapes[k][1] * (cellH + rowGap);
        }
    }

    // Picks up the movable cards of a pile starting at the given index
    public final void pickUpCards(int af, int index) {
        this.focusLimit = af;
        columnCount = index;
        // The number of held cards comes from level.countMovable, so the shadow and draw loops in
        // paintScreen cover exactly those cards.
        cardsLeft = level.countFromIndex(af, index);
        soundOn = true;
        scrollCount = 1;
        // Switches to state 2, which makes paintScreen draw the menu bar.
        setMode(2);
        setSlotTarget(af, index);
        if (!flashing) {
            scrollPos = 4;
        }
    }

    public final void releaseCards() {
        ruleActive = false;
        soundOn = false;
        pauseRequested = true;
        // Marks the following move as a release so it is told apart from the pick-up move (1).
        scrollCount = 2;
    }

    public final void cancelPickUp() {
        soundOn = false;
        pauseRequested = false;
        // The pile is restored only while a pick-up is still pending.
        if (isModeTwo()) {
            clearSlotTarget(focusLimit, true);
        }
        scrollCount = 0;
    }

    public final void openSelector(int ar, int index) {
        getSlotOffset(ar, index);
        SolitaireCanvas.copyPos(slotCounts, choiceWidths);
        // Slot 32 is the selector's animation; it is restarted every time the selector opens.
        initAnimation(32, 13, true);
        stopAnimation(32);
        this.pairCount = ar;
        scrollHeight = 1;
        setSlotTarget(ar, index);
    }

    public final void closeSelector() {
        // Only the flag is cleared; slot 32 keeps its animation state until the next openSelector.
        scrollHeight = 0;
    }

    // Board — full board rendering
    public final void renderBoard(Graphics graphics) {
        // Counted on every call, also while the menu paints instead of the board.
        frameCounts[18]++;

        int slotIdx = 0;

        GameMenuScreen menu = SolitaireCanvas.getScreens();

        // The board is drawn only when the game is not paused and the menu is not on screen 12;
        // otherwise the menu paints the whole screen. The prepared back buffer is copied with
        // TOP|LEFT anchoring (20).
        if (!this.pauseMenuShown && menu.screenId != 12) {
            graphics.drawImage(SolitaireCanvas.backImage, 0, 0, 20);

            // Bottom bar with counter, time and difficulty icon
            if (stateCode == -1 && !this.pauseMenuShown || stateCode == 4) {
                int x0 = 0;
                int y0 = SolitaireCanvas.height - 15;

                Sprite lo = resources.loadImage(6);
                lo.draw(graphics, 10, y0, 20);

                lo = resources.loadImage(37);
                boolean savedAlt = lo.clipEnabled;

                BitmapFont font = resources.getFonts()[4];

                // Top and left of banner sprite 57 as paintBackdrop places it (bottom-centre
                // anchored at screen height - 3). The two drawRegion calls copy the matching piece
                // of the banner behind each text, so older digits are covered before new ones are
                // drawn.
                int lineGap = SolitaireCanvas.height - 3 - lo.frameHeight;
                int boxX = (SolitaireCanvas.width - lo.frameWidth) / 2;

                String empty = "";
                String scoreNum = Integer.toString(displayedScore);
                String scoreText = new StringBuffer().append(empty).append(scoreNum).toString();
                int scoreW = font.textWidth(scoreText);
                // The score is right-aligned so that it ends 22 pixels from the right edge.
                int scoreX0 = SolitaireCanvas.width - 22 - scoreW;

                int rowY = y0 + 1;

                // The sprite's flag is forced on for the two region copies and restored to its
                // saved value afterwards.
                lo.clipEnabled = true;
                lo.drawRegion(graphics, scoreX0, rowY, scoreX0 - boxX, rowY - lineGap, scoreW, font.textHeight, 20);
                font.drawAlignedText(graphics, scoreText, scoreX0, rowY, 20);

                String timeText = GameMenuScreen.formatTime(stepStart, true);
                // Measured on "00:00" so that the covered area has a fixed width whatever digits
                // the time has.
                int timeW = font.textWidth("00:00");

                rowY = y0 + 1;
                lo.drawRegion(graphics, 22, rowY, 22 - boxX, rowY - lineGap, timeW, font.textHeight, 20);
                lo.clipEnabled = savedAlt;
                font.drawText(graphics, timeText, 22, rowY);

                lo = resources.loadImage(32 + game.drawCount);
                // The icon follows game.drawCount and is drawn in the bottom-right corner.
                lo.draw(graphics, SolitaireCanvas.width - lo.frameWidth, SolitaireCanvas.height - lo.frameHeight - 1, 20);
            }

            // Shadows under the drawn elements
            graphics.setColor(0);
            for (int entry = 0; entry < bufferCount; entry++) {
                int[] pos = rowBuffers[entry];
                switch (bufferLengths[entry]) {
                    case 1000: {
                        int px = pos[0];
                        int py = pos[1];
                        int bx = px + scrollPos - 2;
                        int by = py + scrollPos - 2;

                        int lastStep;
                        // Index of the last held card, clamped to the pile. Example: pile size 8,
                        // first card 5, three cards gives 8, which drops to 7.
                        if ((lastStep = columnCount + cardsLeft) >= level.pileSize[focusLimit]) {
                            lastStep--;
                        }
                        int yy;
                        // For level index 2 the shadow bottom is taken at the first card;
                        // otherwise the y spread from the first to the last held card in ownerGrid
                        // is added, so the shadow covers the whole fanned stack.
                        if (gameType == 2) {
                            yy = pos[1];
                        } else {
                            yy = pos[1] + ownerGrid[focusLimit][1][lastStep] - ownerGrid[focusLimit][1][columnCount];
                        }
                        int rx = bx + cellWidth - scrollPos;
                        int ry = yy + cellHeight;
                        graphics.fillRect(rx, by, scrollPos, ry - by + scrollPos - 2);
                        graphics.fillRect(bx, ry, cellWidth, scrollPos - 2);
                        break;
                    }
                    case 1001: {
                        Sprite lo = resources.loadImage(14);
                        lo.drawAnchored(graphics, pos[0] + columnOrder[32], pos[1] + columnOrder[32], animFrame[32], 0);
                        break;
                    }
                    case 1002: {
                        slotIdx = bufferOffsets[entry];
                        int slotKey = 0 + slotIdx;

                        int off = columnOrder[slotIdx];
                        // A hidden slot shows sprite 17 as its shadow, with transform 128 when the
                        // slot is in state 2004 and selected.
                        if (isSlotActive(slotIdx)) {
                            if (rowStates[slotIdx] == 2004 && isReversed(slotKey)) {
                                Sprite lo = resources.loadImage(14);
                                lo.drawAnchored(graphics, pos[0] + off, pos[1] + off, animFrame[slotKey], 128);
                                break;
                            }
                            Sprite lo = resources.loadImage(14);
                            lo.drawAnchored(graphics, pos[0] + off, pos[1] + off, animFrame[slotKey], 0);
                        } else if (this.isSpecialState(slotIdx)) {
                            int px = pos[0] + this.boardCells[slotIdx][0][0];
                            int py = pos[1] + this.boardCells[slotIdx][0][1];
                            int bx = px + off;
                            int by = py + off;
                            int rx = bx + cellWidth - off;
                            int ry = py + cellHeight;
                            graphics.fillRect(rx, by, off, ry - by + off);
                            graphics.fillRect(bx, ry, cellWidth, off);
                        } else {
                            // A resting stack casts a shadow from its first card to its last at
                            // half the offset. Example: offset 5 gives 2.
                            int half = off >> 1;
                            int px = pos[0] + this.boardCells[slotIdx][0][0];
                            int py = pos[1] + this.boardCells[slotIdx][0][1];
                            int bx = px + half;
                            int by = py + half;
                            int last = this.columnHeights[slotIdx] - 1;
                            int ly = pos[1] + this.boardCells[slotIdx][last][1];
                            int rx = bx + cellWidth - half;
                            int ry = ly + cellHeight;
                            graphics.fillRect(rx, by, half, ry - by + half);
                            graphics.fillRect(bx, ry, cellWidth, half);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Draw the elements themselves (cursor, picked-up cards, slots)
            for (int entry = 0; entry < bufferCount; entry++) {
                int[] pos = rowBuffers[entry];
                switch (bufferLengths[entry]) {
                    case 4: {
                        // Cursor image by mode: 1 selector or sprite 4, 2 sprite 5, 3 and 4 the
                        // animated cursor or slot 34.
                        switch (scoreValue) {
                            case 1: {
                                if (this.playerReady) {
                                    resources.loadImage(10).drawAnchored(graphics, pos[0], pos[1], 0, 20);
                                } else {
                                    this.selectorImage.drawAnchored(graphics, pos[0], pos[1], 0, 20);
                                }
                                break;
                            }
                            case 2: {
                                resources.loadImage(5).drawAnchored(graphics, pos[0], pos[1], 0, 20);
                                break;
                            }
                            case 3:
                            case 4: {
                                if (this.playerReady) {
                                    this.drawAnimFrame(34, graphics, pos, 0);
                                } else {
                                    this.cursorImage.drawAnchored(graphics, pos[0], pos[1], this.animFrame[34], 0);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1000: {
                        // Picked-up cards, laid out as in their pile
                        int[] xs = this.ownerGrid[this.focusLimit][0];
                        int[] ys = this.ownerGrid[this.focusLimit][1];
                        for (int index = this.columnCount; index < this.columnCount + this.cardsLeft; index++) {
                            int card = level.pileCards[this.focusLimit][index];
                            this.drawCard(graphics, pos[0] + xs[index] - xs[this.columnCount],
                                    pos[1] + ys[index] - ys[this.columnCount], card, false, 0);
                        }
                        break;
                    }
                    case 1001: {
                        this.drawAnimFrame(32, graphics, pos, 0);
                        break;
                    }
                    case 1002: {
                        slotIdx = bufferOffsets[entry];
                        int slotKey = 0 + slotIdx;
                        if (isSlotActive(slotIdx)) {
                            if (rowStates[slotIdx] == 2004 && isReversed(slotKey)) {
                                this.drawAnimFrame(slotKey, graphics, pos, 128);
                            } else {
                                this.drawAnimFrame(slotKey, graphics, pos, 0);
                            }
                        } else {
                            if (this.isSpecialState(slotIdx)) {
                                // Only the first card; its flag is flipped while drawing unless the state is 2004
                                int card = this.rowCells[slotIdx][0];
                                // The revealed flag is flipped only while the card is drawn, so a
                                // moving card shows its other face (except in state 2004). The
                                // saved value is put back right after, so the level state is
                                // unchanged once drawing ends.
                                boolean wasActive = level.cardRevealed[card];
                                if (rowStates[slotIdx] != 2004) {
                                    level.cardRevealed[card] = !wasActive;
                                }
                                this.drawCard(graphics, pos[0] + boardCells[slotIdx][0][0],
                                        pos[1] + boardCells[slotIdx][0][1], card, false, 0);
                                level.cardRevealed[card] = wasActive;
                            } else {
                                // All cards in the stack
                                for (int index = 0; index < this.columnHeights[slotIdx]; index++) {
                                    drawCard(graphics, pos[0] + boardCells[slotIdx][index][0],
                                            pos[1] + boardCells[slotIdx][index][1],
                                            rowCells[slotIdx][index], false, 0);
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // Overlay for the current state
            switch (stateCode) {
                case 0:
                    drawStats(graphics);
                    break;
                case 1: {
                    // Info popup over the board
                    this.drawInfo(graphics);

                    // The level frame of sprite 62 is drawn centred, infoTextY pixels below the
                    // popup's top.
                    int levelText = GameMenuScreen.getStringOffset(moveLimit, moveOffset);
                    resources.loadImage(42).drawAnchored(graphics, SolitaireCanvas.width / 2,
                            menuLayouts[1][1] + idleFrames, levelText, 17);

                    menu.updateFlashes();
                    menu.paintFlashes(graphics);
                    break;
                }
                case 2:
                    this.paintMenuBar(graphics);
                    break;
                case 3:
                    this.paintFooter(graphics);
                    break;
                case 4:
                    resources.loadImage(27).draw(graphics,
                            SolitaireCanvas.width / 2, SolitaireCanvas.height / 2, 3);
                    break;
            }
        } else {
            menu.paint(graphics);
        }
    }

    // Draws the backdrop and, if requested, all card rows
    public final void paintBoard(Graphics graphics, boolean drawPiles) {
        // Built and discarded
        new StringBuffer().append("New Draw ").append(drawPiles).toString();

        // false here means the full background, border and banners are drawn as well.
        this.paintBackdrop(graphics, false);

        if (drawPiles) {
            for (int pile = 0; pile < level.pileTotal; pile++) {
                this.drawSlot(pile, graphics, false);
            }
        }
    }

    // Title sprite and, unless flag is set, the full background with border
    public final void paintBackdrop(Graphics graphics, boolean flag) {
        // The bottom banner sprite; its placement here is the one paintScreen assumes when it
        // covers the bottom-bar text.
        Sprite lo = resources.loadImage(37);

        int difficultyValue = game.drawCount;

        // The table background is image 2 plus the table colour (drawCount), drawn at the top
        // centre (anchor 17 is TOP|HCENTER); under a clip it also erases a pile's area.
        resources.loadImage(2 + difficultyValue).draw(graphics, SolitaireCanvas.width / 2, 4, 17);

        if (!flag) {
            GameMenuScreen.drawFrame(graphics, 0, 0, SolitaireCanvas.width, SolitaireCanvas.height, difficultyValue);

            // Drawn bottom-centre (anchor 33), 3 pixels above the screen bottom; sprite 56 goes in
            // the bottom-left corner (anchor 36).
            lo.draw(graphics, SolitaireCanvas.width / 2, SolitaireCanvas.height - 3, 33);

            resources.loadImage(36).draw(graphics, 0, SolitaireCanvas.height, 36);

            // Black border
            graphics.setColor(0);
            graphics.drawRect(0, 0, SolitaireCanvas.width - 1, SolitaireCanvas.height - 1);
        }
    }

    // Info popup
    public final void drawInfo(Graphics graphics) {
        // Quoted level name followed by a label
        String title = new StringBuffer()
                .append("\"").append(this.headerText.getString(GameResources.constInts41[moveLimit])).append("\" ")
                .append(this.headerText.getString(148)).toString();

        int[] box = this.menuLayouts[1];
        this.drawLabelPanel(graphics, box, title);

        BitmapFont labelFont = resources.getFonts()[0];
        // The difficulty label is headerText entry 89 plus the level variant.
        int variant = GameMenuScreen.sumCounts(moveLimit, moveOffset);
        labelFont.drawAlignedText(graphics, this.headerText.getString(100 + variant),
                box[0] + 60, box[1] + 40, 17);

        // Text lines, centred vertically in a 50 pixel area
        BitmapFont lineFont = resources.getFonts()[2];
        int count = this.wrappedLines.length;
        int lineH = lineFont.textHeight + 1;
        // Example: 3 lines of height 10 give an extra (50 - 30) / 2 = 10 pixels. With more lines
        // than fit, the offset turns negative and the text starts above the area.
        int startY = box[1] + 55 + (50 - count * lineH) / 2;
        for (int line = 0; line < count; line++) {
            lineFont.drawAlignedText(graphics, this.wrappedLines[line],
                    box[0] + 60, startY + line * lineH, 17);
        }
    }

    // Menu bar paint
    public final void paintMenuBar(Graphics graphics) {
        // The text shows on frames where animationSpeed's parity equals scrollOffset, so it
        // blinks; a saveCount of -1 keeps it always visible.
        boolean showText = (animationSpeed % 2 == scrollOffset) || (saveCount == -1);

        SolitaireCanvas.copyPos(this.choiceOffsets, this.menuLayouts[2]);
        int[] bar;
        // The bar is selectedIndex pixels tall and sits flush with the screen bottom.
        this.choiceOffsets[1] = SolitaireCanvas.height - this.selectedIndex;
        bar = this.choiceOffsets;

        this.drawGradient(graphics, bar, SolitaireCanvas.width, this.selectedIndex);

        GameMenuScreen.drawFrame(graphics, bar[0], bar[1], SolitaireCanvas.width, this.selectedIndex, 1);

        // This shift also moves the text lines below, which take their y from bar[1].
        if (showText) {
            bar[1] -= 7;  // shift up for info
        } else {
            bar[1] += 7;
        }

        int x2;
        if (this.hasMoved) {
            x2 = bar[0] + 7;
        } else {
            // 71 is the full button group: 14 pixel left arrow, 1 pixel gap, 41 pixel counter, 1
            // pixel gap, 14 pixel right arrow (the right arrow starts at x2 + 57).
            x2 = bar[0] + (SolitaireCanvas.width - 71) / 2;
        }

        // Buttons come from sprite 2; the selected one (tileCount) from altBannerSprite
        Sprite lo = resources.loadImage(41);
        // Sprite 2 is a strip: source x 0 is the left arrow, 14 the right arrow, and 28 the 37
        // pixel third button.
        if (this.tileCount != 0) {
            lo.drawRegion(graphics, x2, bar[1], 0, 0, 14, lo.frameHeight, 0);
        } else {
            this.menuImage.drawRegion(graphics, x2, bar[1], 0, 0, 14, lo.frameHeight, 0);
        }

        int x3 = x2 + 14 + 1;
        int y3 = bar[1];

        // Page counter
        GameMenuScreen.drawFrame(graphics, x3, y3 - 2, 41, 17, 1);
        graphics.setColor(5505024);
        // Fills the inside of the counter panel, leaving its 2 pixel frame visible.
        graphics.fillRect(x3 + 2, y3 + 2 - 2, 37, 13);
        BitmapFont lg = resources.getFonts()[0];
        // Shows the page as moveIndex + 1 out of countPieces(), centred by measuring the text.
        String counter = new StringBuffer().append(this.moveIndex + 1).append("/").append(this.stepCount()).toString();
        lg.drawAlignedText(graphics, counter, x3 + (41 - lg.textWidth(counter)) / 2, y3 + 6, 6);

        if (this.tileCount == 1) {
            this.menuImage.drawRegion(graphics, x2 + 14 + 2 + 41, bar[1], 14, 0, 14, lo.frameHeight, 0);
        } else {
            lo.drawRegion(graphics, x2 + 14 + 2 + 41, bar[1], 14, 0, 14, lo.frameHeight, 0);
        }

        if (this.hasMoved) {
            if (this.tileCount == 2) {
                this.menuImage.drawRegion(graphics,
                        bar[0] + SolitaireCanvas.width - 7 - 37, bar[1], 28, 0, 37, lo.frameHeight, 0);
            } else {
                lo.drawRegion(graphics,
                        bar[0] + SolitaireCanvas.width - 7 - 37, bar[1], 28, 0, 37, lo.frameHeight, 0);
            }
        }

        // Info text area
        if (showText) {
            BitmapFont lg1 = resources.getFonts()[2];
            int count = this.wrappedLines.length;
            int lineH = lg1.textHeight;
            // Lines start 14 pixels below the shifted bar top (plus the layout's y), drawn
            // LEFT|VCENTER (anchor 6) at 6 pixels in.
            int lineY = bar[1] + 7 + 7 + this.menuLayouts[2][1];
            for (int i6 = 0; i6 < count; i6++) {
                lg1.drawAlignedText(graphics, this.wrappedLines[i6],
                        bar[0] + 6, lineY, 6);
                lineY += lineH;
            }
        }
    }

    public final void paintFooter(Graphics graphics) {
        int[] box = this.menuLayouts[3];
        this.drawLabelPanel(graphics, box, this.headerText.getString(173));

        BitmapFont lineFont = resources.getFonts()[2];
        int count = this.wrappedLines.length;
        int lineH = lineFont.textHeight + 1;
        // Centres the lines in an area 24 + textHeight - 3 pixels tall that starts 14 pixels below
        // the box top.
        int startY = box[1] + 14
                + (24 + this.textHeight - 3 - count * lineH) / 2;
        for (int line = 0; line < count; line++) {
            lineFont.drawAlignedText(graphics, this.wrappedLines[line],
                    box[0] + 60, startY + line * lineH, 17);
        }

        // Hint line near the bottom of the screen
        BitmapFont hintFont = resources.getFonts()[3];
        String hint = this.headerText.getString(174);
        // The hint is centred across 120 pixels from the box's x, 25 pixels above the screen
        // bottom.
        hintFont.drawText(graphics, hint, box[0] + (120 - hintFont.textWidth(hint)) / 2, SolitaireCanvas.height - 25);
    }

    // ── Row traversal search ─────────────────────────────────────────────

    // Starts a directional search from origin; modes 1001/1003 search in the positive direction,
    // modes 1002/1003 along the x axis
    public final void beginScan(int mode, int[] origin, boolean forward) {
        this.scoreShown = forward;
        // Mode 1001 searches +y, 1003 +x, 1002 -x, and any other mode -y. For example 1002 gives
        // scoreX -1, scoreY 0 and scoreLimit 1.
        this.scoreX = (mode == 1003 || mode == 1001) ? 1 : -1;
        this.scoreY = (mode == 1002 || mode == 1003) ? 0 : 1;
        this.scoreLimit = 1 - this.scoreY;
        SolitaireCanvas.copyPos(this.positionArray, origin);
        // -1 in the first component marks a best result as empty for getBestCoord and
        // hasBestForward.
        this.sizeWidths[0] = -1;
        this.sizeWidths[1] = -1;
        this.sizeHeights[0] = -1;
        this.sizeHeights[1] = -1;
        this.positionIndex = Integer.MAX_VALUE;
        this.positionCount = Integer.MAX_VALUE;
        this.positionLimit = 0;
        this.positionMark = Integer.MAX_VALUE;
    }

    /**
     * Checks one position against the search set up by beginScan.
     *
     * Positions ahead in the search direction compete for bestForward (nearest wins),
     * positions behind compete for bestBackward (farthest wins). With scoreShown set the
     * distance along the axis decides first, otherwise the distance across it does.
     */
    public final void scanCandidate(int[] pos, int valueA, int valueB) {
        int[] cand = pos;

        // main is the signed distance along the search direction and cross the absolute offset
        // across it. Example: mode 1003, origin (50, 40): candidate (80, 45) gives main 30 and
        // cross 5 and competes forward; (20, 40) gives main -30 and competes backward. A candidate
        // with main 0 is ignored.
        int main = scoreX * (cand[scoreY] - positionArray[scoreY]);
        int cross = Math.abs(cand[scoreLimit] - positionArray[scoreLimit]);
        if (main > 0) {
            boolean pick = scoreShown
                    ? (main < positionIndex || (main == positionIndex && cross < positionCount))
                    : (cross < positionCount || (cross == positionCount && main < positionIndex));
            if (pick) {
                positionIndex = main;
                positionCount = cross;
                sizeWidths[0] = valueA;
                sizeWidths[1] = valueB;
            }
        }

        // Backward candidates prefer the largest distance, so with nothing ahead the search can
        // fall back to the element farthest behind. Passing valueA as -1 would look like no
        // result.
        if (main < 0) {
            boolean pick = scoreShown
                    ? (-main > positionLimit || (-main == positionLimit && cross < positionMark))
                    : (cross < positionMark || (cross == positionMark && -main > positionLimit));
            if (pick) {
                positionLimit = -main;
                positionMark = cross;
                sizeHeights[0] = valueA;
                sizeHeights[1] = valueB;
            }
        }
    }

    // One component of the best result, forward preferred; -1 if nothing was found
    public final int getBestCoord(int axis) {
        // The forward result wins whenever one exists; the backward result is used only as a
        // fallback.
        if (sizeWidths[0] != -1) {
            return sizeWidths[axis];
        }
        if (sizeHeights[0] != -1) {
            return sizeHeights[axis];
        }
        return -1;
    }

    public final boolean hasBestForward() {
        if (sizeWidths[0] != -1) {
            return true;
        }
        return false;
    }

    public final void showMessageIndex(int index) {
        // Shows message kind 23 with the given index.
        handleKey2(23, index, 0);
    }

    public final void handleKey(int value) {
        // Only the first call takes effect; nothing shown here clears globalFlag.
        if (globalFlag) return;
        globalCounter = value;
        globalFlag = true;
    }

    // Level transition; screen -1 continues the last level, 12 and above select level screen - 12
    public final boolean advanceTo(int screen) {
        this.tipVisible = false;
        this.keepAlive = (screen == -1);
        this.showHint = (screen >= 12);

        // Frame counter and stack depth start at zero for every level start.
        SolitaireCanvas.frameCount = 0;
        SolitaireCanvas.savedMoveCount = 0;

        if (!initialized) {
            SolitaireCanvas.instance.startProgress(6 + GameResources.levelSizes[2], 1);
        }

        // level and resources are fetched on every call, not only the first, so the static level
        // always refers to the current handler.
        level = SolitaireCanvas.getNavigator();
        resources = SolitaireCanvas.getAssets();

        this.headerText = resources.getStrings()[0];
        this.stringTable = resources.getStrings()[1];
        this.footerText = resources.getStrings()[2];

        // If isDone() is true, setup stops before any level is chosen and false is returned.
        if (this.initState()) {
            return false;
        }

        // -1 continues game.lastLevel; screen 12 or above selects level screen - 12 (screen 14
        // selects level 2); any other value ends the turn first and uses the screen number as the
        // level.
        if (this.keepAlive) {
            this.gameType = game.selectedLevel;
        } else if (this.showHint) {
            this.gameType = screen - 12;
        } else {
            this.restoreSavedGame();
            this.gameType = screen;
        }

        game.selectItem(this.gameType);

        // The restart check runs only before initialization, after the level has been selected.
        if (!initialized && needsRestart()) return false;

        game.showScreen(6, this.gameType, -1);

        // A continued game starts directly, a normal selection with a nonzero play count restores
        // the saved game, and anything else (including every hint entry) builds a fresh layout.
        if (this.keepAlive) {
            this.resumeSavedGame();
        } else if (!this.showHint && game.winsByType[this.gameType] != 0) {
            this.restart(true);
        } else {
            rebuildLayout();
            if (this.paused) {
                this.close(true);
            }
        }

        this.paused = false;

        // The board is drawn into the back buffer that paintScreen copies, unless the debug option
        // is on and neither tipVisible nor keepAlive is set.
        if (!game.showHints || this.tipVisible || this.keepAlive) {
            this.paintBoard(SolitaireCanvas.backGraphics, true);
        }

        // Returns tipVisible as the calls above left it; it was cleared at the top of this method.
        return this.tipVisible;
    }

/*
 * Runs one card game in progress. It turns input events from GameCanvas into moves on the board
 * model held in the static field level, scores those moves into gameScore and runningScore, and
 * queues card sprites to animate them. handleKey2 is the entry point. It hands all input to
 * handleDialogKey while a winner or reset dialog is up, and otherwise dispatches on the event type
 * and, for key presses, on the static phase. setPhase resets the selection fields for each phase,
 * so input for a new phase must arrive after it runs. writeState and readState handle the same
 * fields in the same order, with two extra values only when lastIndex is 0, so both sides need the
 * same lastIndex.
 */


// Game screen: key handling, state save/restore, card moves and card animation.
    public final void restoreSavedGame()
    {
        // Only runs when a saved state exists. Clearing it at the end keeps the same save from
        // being restored twice.
        if (game.canResume())
        {
            // The saved level index is selected before the buffer is loaded, so the data loads
            // into the right level.
            gameType = game.selectedLevel;
            game.selectItem(gameType);
            try { game.loadGame(); } catch (Exception e) { }
            // finishGame(true) runs after loading so the restored board gets its end-of-game
            // check.
            finishGame(true);
            game.clearSavedState();
        }
    }

    /**
     * Returns 1 if the game was won, otherwise 0. When autoFinish is set, only the final three
     * steps run.
     */
    public final int resetState(boolean flag)
    {
        if (!tipVisible)
        {
            // A pendingLevel of -1 means no level change is queued.
            if (game.selectedPile != -1)
            {
                game.selectedLevel = game.selectedPile;
            }
            selectorImage = null;
            cursorImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;
            buttonImages[2] = null;
            // With flag true the board is undone, reset and written to the save buffer. With flag
            // false, unless keepAlive is set, this round's points are banked instead.
            if (flag)
            {
                applyUndo();
                level.solveAll();
                try { game.saveGame(); } catch (Exception e) { }
            }
            else if (!keepAlive)
            {
                // Adds the round's points to the canvas total before zeroing them, so they are
                // counted once. It also clears the first save slot.
                game.totalPoints += gameScore;
                gameScore = 0;
                game.savedState[0] = 0;
            }
        }

        // Runs even during autoFinish, so the move index and the image-loaded flag are always
        // reset.
        game.resetSelection();
        resources.setGameLoaded(false);
        initialized = false;

        return showHint ? 1 : 0;
    }

    /**
     * Clears level data and deals every card in identity order 0, 1, 2 and so on, with null as the
     * third argument.
     */
    public final void resetOrder()
    {
        clearLevelData();
        for (int i = 0; i < level.pileTotal; i++)
        {
            tileIds[i] = i;
        }

        applyLevelData(tileIds, level.pileTotal, null);
    }

    /**
     * Field order here must match readState exactly. The hidden byte and the owned count are
     * written only when lastIndex is 0.
     */
    public final void saveBoard(DataOutputStream out)
            throws IOException
    {
        // Continuing is allowed only when the game is neither suspended (phase 4 to 6) nor over.
        boolean canContinue = !isSuspended() && !isFinalScreen();
        (new StringBuffer()).append("CanContinue ").append(canContinue).toString();
        out.writeBoolean(canContinue);
        SolitaireCanvas.getNavigator().saveState(out);
        if (gameType == 0)
        {
            out.writeByte(SolitaireCanvas.getNavigator().undoCount);
        }
        out.writeLong(lastFrameTime);
        out.writeInt(gameScore);
        out.writeInt(bet);
        out.writeLong(spawnInterval);
        if (gameType == 0)
        {
            out.writeInt(getSlotValue(1));
        }
    }

    public final void loadBoard(DataInputStream in)
            throws IOException
    {
        // The continue flag is read only to keep the stream in step with writeState. Its value is
        // not used here.
        in.readBoolean();
        SolitaireCanvas.getNavigator().loadState(in);
        if (gameType == 0)
        {
            SolitaireCanvas.getNavigator().undoCount = in.readByte();
        }
        lastFrameTime = in.readLong();
        gameScore = in.readInt();
        bet = in.readInt();
        spawnInterval = in.readLong();
        if (gameType == 0)
        {
            int total = in.readInt();
            // The owned count is always consumed, but it is applied through setValue only when
            // ownerCounts exists.
            if (ownerCounts != null)
            {
                initOwner(1, total, -1);
            }
        }
    }

    /**
     * Returns true for every event it sees, so callers treat all input as consumed. The checks
     * before the switch run in priority order: dialogs, then handleAction, then the paused resume,
     * then the key 1009 back press.
     */
    public final boolean handleKey2(int eventType, int keyCode, int data)
    {
        // Event 23 clears the menu pointer first, and then is still handled by the switch below.
        if (eventType == 23)
        {
            GameMenuScreen menu;
            (menu = SolitaireCanvas.getScreens()).pauseInput();
        }
        // While the winner or reset dialog is showing, no game input reaches the board.
        if (hasWinner || pauseMenuShown)
        {
            return handleDialogKey(eventType, keyCode, data);
        }
        if (stateCode != -1 && handleAction(eventType, keyCode, data))
        {
            return true;
        }
        // Key 1009 on a press pushes stack entry 14 while suspended. Otherwise it pauses and opens
        // the confirm dialog.
        if (eventType == 20 && keyCode == 1009)
        {
            if (isSuspended())
            {
                SolitaireCanvas.recordMove(14, 0, 0);
            }
            else
            {
                clearStateCode();
                openGameOver();
                beginPlay();
            }
            return true;
        }
        switch (eventType)
        {
            case 0:
                if (keyCode == hoverIndex)
                {
                    selectSlot(hoverIndex, lastIndex, false, false);
                }
                break;
            // data is a cell index. In mode two this also enables rule handling.
            case 1:
                applyMove(data);
                if (isModeTwo())
                {
                    ruleActive = true;
                }
                return true;
            // An unflagged cell takes the value moveScore returns, plus the undo penalty, back out
            // of both counters. For example, gameScore 5 with a take-back of 8 gives -3, which is
            // clamped to 0.
            case 3:
            {
                int cell = data;
                if (level.moveLink[cell] == 0)
                {
                    int gained = moveScore(level.moveFrom[cell], level.moveStart[cell], level.getSourcePile(cell), level.getMoveExtra(cell), false)
                            + GameResources.rowTable[SolitaireCanvas.screens.getLabelId(gameType) * 5 + 3];
                    runningScore -= gained;
                    gameScore -= gained;
                    if (gameScore < 0)
                    {
                        gameScore = 0;
                    }
                }
                resumeStep();
                return true;
            }
            case 5:
                SoundManager.playSound(8);
                closeSelector();
                checkTip();
                return true;
            // In phase 0, data is a grid offset. gridTimers maps it to a cell, which is added at
            // row gridRows and column gridColumns plus the offset. In other phases a row whose
            // state is not -1 removes the card instead.
            case 6:
                bonusTime = SolitaireCanvas.currentTime();
                if (lastDrawn == 0)
                {
                    gridOffset = data;
                    int cell = gridTimers[gridOffset];
                    int count = level.pileSize[cell];
                    level.moveCards(cell, gridRows, gridColumns + gridOffset, 1, count, false, true);
                    level.setCardFaceUp(gridFlags[gridOffset], cell, count);
                    removeSprite(keyCode);
                    layoutSlot(gridTimers[gridOffset], true);
                    // Undo is applied after the first grid card, or after any card once a key
                    // press has set dirty.
                    if (gridOffset == 0 || dirty)
                    {
                        applyUndo();
                    }
                }
                else if (rowStates[keyCode] != -1)
                {
                    removeSprite(keyCode);
                    removeAt(data);
                }
                return true;
            case 7:
                // Phase 0 pops a bonus card. Other phases advance the turn.
                if (lastDrawn == 0)
                {
                    popBonus();
                }
                else
                {
                    level.tryNextHint();
                }
                return true;
            case 8:
                if (scoreValue == 4)
                {
                    setMode(1);
                }
                return true;
            // Ends the current pick: hints and the owner slot for playerScore are cleared, and
            // phase 1 is entered before the selected slot is removed.
            case 9:
                ruleActive = false;
                layoutSlot(playerScore, false);
                setSlotTarget(playerScore, -1);
                setPhase(1);
                if (playerRow != -1)
                {
                    removeAt(playerRow);
                }
                return true;
            // Key press. The phase switch runs first, so phase 0 never reaches the key switch and
            // phase 1 rebuilds the card order before any key acts.
            case 20:
                bonusTime = SolitaireCanvas.currentTime();
                if (scoreValue == 3)
                {
                    setMode(1);
                }
                switch (lastDrawn)
                {
                    default:
                        break;

                    case 0:
                        dirty = true;
                        return true;

                    case 1:
                        resetOrder();
                        break;
                }
                switch (keyCode)
                {
                    // Every action key checks canAct, so nothing happens while the board is empty,
                    // sprites are animating or mode two is active.
                    case 3:
                        if (canAct())
                        {
                            getPosition();
                            // The cells are computed first because moveToFoundation works from
                            // them. Sound 5 plays on success and sound 4 on failure.
                            if (moveToFoundation())
                            {
                                setMode(4);
                                SoundManager.playSound(5);
                            }
                            else
                            {
                                SoundManager.playSound(4);
                            }
                        }
                        return true;

                    case 0:
                        if (canAct())
                        {
                            advanceCycle();
                            SoundManager.playSound(13);
                        }
                        return true;

                    case 1:
                        if (canAct() && !tryAutoMove())
                        {
                            SoundManager.playSound(4);
                        }
                        return true;

                    case 10:
                        if (canAct())
                        {
                            collectHints();
                            SoundManager.playSound(13);
                        }
                        return true;

                    // Drop: the cell is cleared, and for level 0 the value of the picked cell is
                    // stored through setValue.
                    case 7:
                        if (canAct())
                        {
                            if (level.hasQueuedMoves())
                            {
                                level.undoMoves();
                                if (gameType == 0)
                                {
                                    initOwner(1, level.moveAux[level.peekQueueIndex()], -1);
                                }
                                // -1 marks the last move time as unset.
                                lastMoveTime = -1L;
                                selectNearest();
                                updateHintMode();
                                layoutSlot(hoverIndex, true);
                                SoundManager.playSound(7);
                                // The board is repainted to the back buffer right away, so the
                                // drop shows before the next frame.
                                paintBoard(SolitaireCanvas.backGraphics, true);
                            }
                            else
                            {
                                SoundManager.playSound(4);
                            }
                        }
                        return true;

                    // Take: the gain is added to runningScore and gameScore copies that total, unlike
                    // event 3, which subtracts from each counter separately. For example,
                    // runningScore 10 with a gain of 4 sets both to 14.
                    case 9:
                        if (canAct())
                        {
                            if (level.getQueueSize() < level.queueLen)
                            {
                                int picked = level.peekQueueIndex();
                                int gained = moveScore(level.moveFrom[picked], level.moveStart[picked], level.getSourcePile(picked), level.getMoveExtra(picked), true);
                                runningScore += gained;
                                gameScore = runningScore;
                                if (gameScore < 0)
                                {
                                    gameScore = 0;
                                }
                                resumeStep();
                                // In level 0, a suit 0 card taken from column 1 refreshes value 1
                                // from column 1's count.
                                if (gameType == 0 && level.moveFrom[picked] == 0 && level.getSourcePile(picked) == 1)
                                {
                                    initOwner(1, level.pileSize[1], -1);
                                }
                                level.redoMoves();
                                selectNearest();
                                updateHintMode();
                                layoutSlot(hoverIndex, true);
                                finishGame(false);
                                SoundManager.playSound(6);
                                paintBoard(SolitaireCanvas.backGraphics, true);
                            }
                            else
                            {
                                SoundManager.playSound(4);
                            }
                        }
                        return true;

                    case 1008:
                        // A second press within 350 ms of the first one triggers a quick move.
                        if (cooldown != -1L && playerAlive && SolitaireCanvas.currentTime() - cooldown <= 350L)
                        {
                            quickMove();
                        }
                        return true;

                    // The four key codes 1000 to 1003 go to handleKey, and its result is returned.
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        return handleNavigation(keyCode);
                }
                return true;

            // Only in phases 1 and 2. The first 1008 press starts the quick-move window, and any
            // other key cancels a pending quick move.
            case 22:
                if (lastDrawn == 1 || lastDrawn == 2)
                {
                    if (keyCode == 1008)
                    {
                        if (cooldown == -1L)
                        {
                            cooldown = SolitaireCanvas.currentTime();
                            playerAlive = false;
                        }
                    }
                    else if (cooldown != -1L)
                    {
                        cancelQuickMove();
                    }
                }
                return true;

            // Marks the key as released, so a second 1008 press inside the window can trigger
            // quickMove.
            case 23:
                if (cooldown != -1L)
                {
                    playerAlive = true;
                }
                return true;

            case 100:
                SoundManager.playSoundWithLoop(3, 1);
                return true;

            case 101:
                return true;

            default:
                return true;
        }
        return true;
    }

    /**
     * Returns false only for events other than 20 and 15. Key presses go to the menu as a pointer
     * press and release, and event 15 carries a menu command code.
     */
    public final boolean handleDialogKey(int eventType, int keyCode, int data)
    {
        GameMenuScreen menu = SolitaireCanvas.getScreens();
        if (hasWinner)
        {
            if (eventType == 20)
            {
                if (keyCode == 1009)
                {
                    // From screen 17 the form opens with lastIndex plus 10000. Any other screen
                    // closes the winner dialog and reopens the confirm dialog.
                    if (menu.screenId == 17)
                    {
                        menu.showSettingsScreen(12, gameType + 10000);
                    }
                    else
                    {
                        hasWinner = false;
                        menu.redrawMode = 1;
                        openGameOver();
                    }
                }
                else
                {
                    menu.queueCommand(keyCode);
                    menu.handleKeys();
                }
                return true;
            }
            if (eventType == 15)
            {
                switch (keyCode)
                {
                // sendNextIfSingle decides between opening form 172 and simply closing the winner
                // dialog.
                case 53:
                    if (false)
                    {
                        menu.showSettingsScreen(17, 172);
                    }
                    else
                    {
                        hasWinner = false;
                        menu.redrawMode = 1;
                        openGameOver();
                    }
                    break;

                case 56:
                    hasWinner = false;
                    menu.redrawMode = 1;
                    openGameOver();
                    break;

                // Full restart: the board is reset, menu options are saved and both canvas stack
                // tops are zeroed before the restart.
                case 55:
                    level.solveAll();
                    finishGame(true);
                    menu.saveOptions();
                    hasWinner = false;
                    SolitaireCanvas.moveCount = 0;
                    SolitaireCanvas.savedMoveCount = 0;
                    close(true);
                    restart(true);
                    break;
                }
                return true;
            }
        }
        else
        {
            if (eventType == 20)
            {
                if (keyCode == 1009)
                {
                    // Screen 7 abandons the game for screen 2. Screen 8 also closes this screen
                    // and pushes screen 3 on top.
                    if (menu.screenId == 7)
                    {
                        SoundManager.playSoundWithLoop(1, -1);
                        resetState(true);
                        game.resetScreenIndex();
                        game.showScreen(2, 0, -1);
                    }
                    else
                    if (menu.screenId == 8)
                    {
                        SoundManager.playSoundWithLoop(1, -1);
                        resetState(true);
                        close(false);
                        game.resetScreenIndex();
                        game.showScreen(2, 0, -1);
                        game.pushScreen(3, -1, false);
                    }
                    else
                    {
                        openGameOver();
                    }
                }
                else
                {
                    menu.queueCommand(keyCode);
                    menu.handleKeys();
                }
                return true;
            }
            if (eventType == 15)
            {
                switch (keyCode)
                {
                // Quits to screen 2 after saving state through resetState(true).
                case 74:
                    SoundManager.playSoundWithLoop(1, -1);
                    resetState(true);
                    close(false);
                    game.resetScreenIndex();
                    game.showScreen(2, 0, -1);
                    break;

                // Opens the result form and puts the winner dialog up.
                case 77:
                    menu.showSettingsScreen(12, gameType);
                    hasWinner = true;
                    break;

                // The round's points and screenWidth are banked into the canvas totals before
                // restarting, so they are kept across the new game.
                case 69:
                    level.solveAll();
                    close(false);
                    SolitaireCanvas.restoreMoveMark();
                    game.totalPoints += gameScore;
                    game.elapsedTime += lastFrameTime;
                    restart(true);
                    // The menu's layer is still in the back buffer: the new deal is drawn over all
                    // of it, as advanceTo does for a game started from the menus.
                    if (!game.showHints)
                    {
                        paintBoard(SolitaireCanvas.backGraphics, true);
                    }
                    break;

                // Restarts with restart(false) after the end-of-game check, then commits the
                // snapshot.
                case 68:
                    level.solveAll();
                    finishGame(true);
                    restart(false);
                    close(true);
                    SolitaireCanvas.restoreMoveMark();
                    break;

                case 67:
                    close(true);
                    break;

                case 56:
                    hidePrompt(true);
                    close(true);
                    break;

                case 55:
                    level.solveAll();
                    close(true);
                    finishGame(true);
                    restart(true);
                    break;

                // Bet: the menu's bet value is stored in bet and taken off the canvas total
                // before the turn finishes.
                case 150:
                    bet = menu.selectedValue;
                    game.totalPoints -= bet;
                    close(true);
                    finishTurn();
                    SoundManager.playSound(2);
                    break;

                // The command codes are the text ids of the menu entries (GameMenuScreen.showGameScreen
                // 7, 8, 9). Both texts of the sound entry flip sound, and tick re-labels the entry.
                case 70:
                case 71:
                    game.soundEnabled = !game.soundEnabled;
                    menu.tick();
                    break;

                }
                return true;
            }
        }
        return false;
    }

    /**
     * phase is stored before the switch, so code called from inside sees the new value. Phases 5
     * and 6 only store it.
     */
    public final void setPhase(int newPhase)
    {
        lastDrawn = newPhase;
        switch (newPhase)
        {
            default:
                break;

            case 0:
            case 3:
            case 4:
                setMode(0);
                break;

            // Clears every pick field to -1 and any pending quick move. It leaves mode unchanged
            // during autoFinish and reselects the hovered slot if there is one.
            case 1:
                soundPlaying = false;
                playerScore = -1;
                playerLives = -1;
                scoreIndex = -1;
                cooldown = -1L;
                clearSlots();
                if (!tipVisible)
                {
                    setMode(1);
                }
                if (hoverIndex != -1)
                {
                    selectSlot(hoverIndex, lastIndex, false, false);
                }
                break;

            case 2:
                playerLevel = -1;
                playerSpeed = -1;
                cooldown = -1L;
                scoreIndex = -1;
                break;
        }
    }

    /**
     * Shows at most one message per call. For example, with {-1, 30, 5, -1, -1} the first call
     * shows index 1 with 30, and the next call shows index 2 with 5.
     */
    public final boolean processPending()
    {
        for (int i = 0; i < 5; i++)
        {
            if (scoreParts[i] != -1)
            {
                // Phase 6 counts as suspended, so input stays blocked while the message is up.
                setPhase(6);
                showTitle(i, scoreParts[i]);
                scoreParts[i] = -1;
                return true;
            }
        }

        return false;
    }

    public final void removeAt(int index)
    {
        // -1 means no card to remove. The column for playerScore is refreshed and the stored pick
        // is placed again.
        if (index == -1)
        {
            clearSlotTarget(playerScore, false);
            tryPick(playerScore, playerLives, playerLevel, playerSpeed);
            return;
        }
        // The slot value is read before removeCard so it describes the slot as it was.
        int slotValue = level.getMoveFirstIndex(level.getSourcePile(index), level.getMoveExtra(index));
        level.replayUntil(index);
        // The remaining span passed on is the column's capacity minus that slot value.
        setSlotValues(level.getSourcePile(index), 0, slotValue, level.getPileCapacity(level.getSourcePile(index)) - slotValue, true);
        if (gameType == 0 && level.moveFrom[index] == 0 && level.getSourcePile(index) == 1 && !level.hasDirtyPiles())
        {
            initOwner(1, level.pileSize[1] - level.moveLink[index] - 1, -1);
        }
        // Sounds 11 and 12 are cut while cards remain. sound is assigned here and is needed by the
        // later check for sound 10.
        if (SoundManager.isPlaying() && (SoundManager.currentSound() == 11 || SoundManager.currentSound() == 12) && !level.hasDirtyPiles())
        {
            SoundManager.stopSounds();
        }
        if (hoverIndex == level.moveFrom[index] && (gameType == 2 || !level.hasDirtyPiles()))
        {
            selectNearest();
        }
        if (hoverIndex == level.getSourcePile(index) && (ownerIds[hoverIndex] != 2 || !level.hasDirtyPiles()))
        {
            selectSlot(level.getSourcePile(index), slotValue, false, false);
        }
        updateHintMode();
        int suit = level.moveFrom[index];
        // If the suit's pile is not full and the next lower rank of an unsealed card can stack,
        // the top card of that suit is promoted.
        if (!level.isFoundation(suit) && level.moveStart[index] > 0 && !level.hasPrevLink(index) && level.isCardRevealedAt(suit, level.moveStart[index] - 1))
        {
            setOwnerTimer(level.moveFrom[index], level.getTopIndex(suit));
        }
        // Sound 10 plays only when nothing is playing and neither the card's suit nor its column
        // is this level's player seat.
        if (!SoundManager.isPlaying() && level.moveFrom[index] != GameResources.constInts40[gameType] && level.getSourcePile(index) != GameResources.constInts40[gameType])
        {
            SoundManager.playSound(10);
        }
        if (gameType == 7 && level.tryDealMove() || gameType == 8 && level.tryDealMove())
        {
            selectNearest();
        }
        // Only when the game did not end: a tip is checked once no sprites are moving, then the
        // pause is entered.
        if (!finishGame(false))
        {
            if (!hasActiveSprites())
            {
                checkTip();
            }
            enterPause();
        }
    }

    /**
     * Phases 4, 5 and 6 are the suspended ones.
     */
    public final boolean isSuspended()
    {
        return lastDrawn == 4 || lastDrawn == 5 || lastDrawn == 6;
    }

    /**
     * Actions need a non-empty board, no moving sprites and a mode other than two.
     */
    public final boolean canAct()
    {
        return !level.hasDirtyPiles() && !hasActiveSprites() && !isModeTwo();
    }

    public final void close(boolean flag)
    {
        paused = false;
        hidePrompt(flag);
        SolitaireCanvas.markReset();
    }

    public final void beginPlay()
    {
        SolitaireCanvas.saveMoveMark();
        promptVisible = true;
        SoundManager.stopSounds();
    }

    /**
     * Either consumes the card at once (the level's rule is true) or queues a sprite that moves it
     * from its current slot to the target slot.
     */
    public final void applyMove(int cellIndex)
    {
        bonusPoints = -1;
        // In level 0 the card's flag takes the current owned count before scoring, so the scoring
        // check below sees that count.
        if (gameType == 0)
        {
            level.moveAux[cellIndex] = (short) (getSlotValue(1));
        }
        // Only unflagged cards score. The clamped total is mirrored into runningScore and
        // displayedScore.
        if (level.moveLink[cellIndex] == 0)
        {
            gameScore += moveScore(level.moveFrom[cellIndex], level.moveStart[cellIndex], level.getSourcePile(cellIndex), level.getMoveExtra(cellIndex), false);
            if (gameScore < 0)
            {
                gameScore = 0;
            }
            runningScore = gameScore;
            displayedScore = gameScore;
        }
        boolean flag = false;
        // Per level index, this picks which cards skip animation, based on their suit or, for
        // levels 0 and 2, their column.
        if (!flashing)
        {
            switch (gameType)
            {
            default:
                break;

            case 0:
                flag = level.moveFrom[cellIndex] == 0 || level.getSourcePile(cellIndex) == 0;
                break;

            case 2:
                flag = level.moveFrom[cellIndex] == 1 || level.getSourcePile(cellIndex) == 1;
                break;

            case 5:
                flag = level.moveFrom[cellIndex] == 0;
                break;

            case 6:
                flag = level.moveFrom[cellIndex] == 7;
                break;

            case 7:
                flag = level.moveFrom[cellIndex] == 0;
                break;

            case 8:
                flag = level.moveFrom[cellIndex] == 0;
                break;

            case 11:
                flag = level.moveFrom[cellIndex] == 0;
                break;
            }
        }
        if (!flag)
        {
            // Each pending skip uses up one call with no animation.
            if (playerFrame != 0)
            {
                playerFrame--;
                return;
            }
            if (level.isCardRevealed(cellIndex) && level.moveLink[cellIndex] == 0)
            {
                SoundManager.playSound(8);
            }
            // In level 0, moving a suit 1 card from column 0 with more than 7 cards in columns 0
            // and 1 advances the turn up to twice, adding one skip per advance. A rank below 3
            // then drops those skips, but the turns stay advanced.
            if (gameType == 0 && level.moveFrom[cellIndex] == 1 && level.getSourcePile(cellIndex) == 0)
            {
                if (level.pileSize[1] + level.pileSize[0] > 7 && level.tryNextHint())
                {
                    playerFrame++;
                    if (level.tryNextHint())
                    {
                        playerFrame++;
                    }
                }
                if (level.moveStart[cellIndex] < 3)
                {
                    playerFrame = 0;
                }
            }
            int column = level.getSourcePile(cellIndex);
            getSlotOffset(column, level.getMoveFirstIndex(column, level.getMoveExtra(cellIndex)));
            SolitaireCanvas.copyPos(choiceY, choiceWidths);
            int[] yPositions = choiceY;
            // In level 2 a tier 1 card in column 5 flies to the slot stored in playerLevel and
            // playerSpeed, using sprite 2003. If unflagged, phase 1 is entered first.
            if (gameType == 2 && level.getSourcePile(cellIndex) == 5 && level.moveDone[cellIndex] == 1)
            {
                if (level.moveLink[cellIndex] == 0)
                {
                    setPhase(1);
                }
                getSlotOffset(playerLevel, playerSpeed);
                SolitaireCanvas.copyPos(choiceX, choiceWidths);
                int[] cellSlots1 = choiceX;
                addSprite(2003, level.moveFrom[cellIndex], level.moveStart[cellIndex],
                          level.moveLen[cellIndex], cellSlots1, 4, yPositions, cellIndex,
                          3);
                return;
            }
            if (!soundPlaying)
            {
                getSlotOffset(level.moveFrom[cellIndex], level.moveStart[cellIndex]);
                SolitaireCanvas.copyPos(choiceX, choiceWidths);
                int[] cellSlots1 = choiceX;
                // A kind 1 column that already holds cards moves the target down 9 pixels.
                if (level.getPileType(column) == 1 && level.pileSize[column] > 0)
                {
                    yPositions[1] += 9;
                }
                int unusedA = 0;
                int unusedB = 0;
                // Here the target becomes the column's grid position, 8 pixels further right per
                // flag. For example, flag 2 moves it 16 pixels.
                if (gameType == 0 && level.moveFrom[cellIndex] == 0 && level.getSourcePile(cellIndex) == 1 && ownerIds[1] == 2)
                {
                    SolitaireCanvas.copyPos(yPositions, choiceGrid[column]);
                    yPositions[0] += level.moveLink[cellIndex] * 8;
                }
                // Sprite type 2001 is the default, 2002 marks a flagged card and 2003 a stackable
                // card in stack mode 1. The later test wins.
                int spriteType = 2001;
                if (level.isCardRevealed(cellIndex))
                {
                    spriteType = 2002;
                }
                if (level.isCardRevealedAt(level.moveFrom[cellIndex], level.moveStart[cellIndex]) && level.getPileRule(column) == 1)
                {
                    spriteType = 2003;
                }
                addSprite(spriteType, level.moveFrom[cellIndex], level.moveStart[cellIndex], level.moveLen[cellIndex],
                          cellSlots1, 0, yPositions, cellIndex,
                          2);
                return;
            }
        }
        else if (!soundPlaying)
        {
            level.tryNextHint();
            removeAt(cellIndex);
            SoundManager.playSound(8);
        }
    }

    /**
     * Returns whether the card was placed. A rank of -1 never places and leaves selectedSlot at
     * -1.
     */
    public final boolean tryPick(int suit, int rank, int column, int row)
    {
        hintCount = -1;
        soundPlaying = false;
        if (rank != -1 && level.canMoveCard(suit, rank, column, row))
        {
            // timeFlag is a one-shot that clears the background of the suit's column on the first
            // successful placement.
            if (timeFlag)
            {
                paintSlot(suit, 2);
                timeFlag = false;
            }
            playerRow = level.pushLinkedMove(suit, rank, column, row);
            bonusPoints = 0;
            return true;
        }
        playerRow = -1;
        return false;
    }

    /**
     * Returns false once no bonus cards remain. The decremented count indexes cardPositions, so
     * with gridCells 3 the card uses cardPositions[2].
     */
    public final boolean popBonus()
    {
        if (gridCells > 0)
        {
            gridCells--;
            int row = gridRows;
            int width = level.getTopIndex(row);
            paintSlot(row, 2);
            level.markDirty(row, width, 1);
            layoutSlot(gridRows, true);
            getSlotOffset(gridRows, width);
            SolitaireCanvas.copyPos(choiceOffsets, choiceWidths);
            int[] positions = cardPositions[gridCells];
            // The card flies from the top of the deal pile (choiceOffsets) to its place.
            addSprite(2001, gridRows, width, 1, choiceOffsets, 10, positions, gridCells, 0);
            return true;
        }
        return false;
    }

    public final boolean animateNext()
    {
        // At least one column must be non-empty, since visible is used as a divisor below.
        int visible = 0;
        for (int index = 0; index < level.pileTotal; index++)
        {
            if (level.pileSize[index] > 0)
            {
                visible++;
            }
        }
        // Walk the non-empty columns back and forth, reversing direction on every pass.
        int target = moveSpeed % visible;
        // With 3 columns, moveSpeed 0 to 2 picks columns 2, 1, 0, and 3 to 5 picks 0, 1, 2.
        if (moveSpeed / visible % 2 == 0)
        {
            target = visible - target - 1;
        }
        int seen = 0;
        for (int index = 0; index < level.pileTotal; index++)
        {
            if (level.pileSize[index] > 0)
            {
                if (seen == target)
                {
                    int[] coords = choiceGrid[index];
                    int xMin;
                    int yMax;
                    // Level 2 cards drift only left and rise between 10 and 15. Other levels drift
                    // either way within the screen and rise by at most 2. For example, with x 100
                    // and width 240 the x step is between -5 and 7.
                    if (gameType == 2)
                    {
                        xMin = SolitaireCanvas.randomRange(-coords[0] / 20, 0);
                        yMax = SolitaireCanvas.randomRange(-15, -10);
                    }
                    else
                    {
                        xMin = SolitaireCanvas.randomRange(-coords[0] / 20, (SolitaireCanvas.width - coords[0]) / 20);
                        yMax = SolitaireCanvas.randomRange(-2, 0);
                    }
                    // The last argument cycles from 0 to 11 as moveSpeed grows.
                    startSprite(coords, xMin, yMax, moveSpeed % 12);
                    break;
                }
                seen++;
            }
        }

        // The next card starts 80 ms later, and the method always returns true.
        moveStart = SolitaireCanvas.currentTime() + 80L;
        moveSpeed++;
        return true;
    }

 /**
  * Sets gridColumns from gameType (layouts 0, 5, 7, 8 and 11 all use 0), records that pile's size
  * in columnCount, then deals the board in one of three patterns chosen at random. Each pattern
  * keeps calling dealNextCard until the piles stop accepting cards.
  */
 public final void layoutPrestartDeal() {

switch(gameType) {
    case 0:
    gridRows=0;

    break;
    case 1:
    gridRows=16;

    break;
    case 2:
    gridRows=1;

    break;
    case 3:
    gridRows=11;

    break;
    case 4:
    gridRows=14;

    break;
    case 5:
    gridRows=0;

    break;
    case 6:
    gridRows=7;

    break;
    case 7:
    gridRows=0;

    break;
    case 8:
    gridRows=0;

    break;
    case 9:
    gridRows=4;

    break;
    case 10:
    gridRows=11;

    break;
    case 11:
    gridRows=0;
    break;
}

gridColumns=level.pileSize[gridRows];

gridCells=0;

int pileCount=level.pileTotal;

String trace=null;

// pattern picks the deal pattern (0, 1 or 2). order picks the pile order for pattern 1 only.
// direction picks left-to-right or right-to-left.
int pattern=SolitaireCanvas.randomInt(3);

int order=SolitaireCanvas.randomInt(3);

int direction=SolitaireCanvas.randomInt(2);

SolitaireCanvas.randomInt(2);

// Pattern 1 deals by depth, counting down from 52 to 0. On each pass a pile gets a card only when
// its current size minus one equals the depth; for example, a pile of size 5 is dealt to when
// depth reaches 4.
switch(pattern) {
case 1:
int maxDepth=52;

for(int depth=maxDepth;depth>=0;depth--) {
for(int position=0;position<pileCount;position++) {

int pile=position;

// order==1 walks the piles in reverse. order==2 alternates direction on each depth pass, reversing
// whenever the parity of depth differs from direction, which gives a back-and-forth sweep.
if(order==1)
pile=pileCount-position-1;
else
if(order==2) {
if(depth%2==direction)
pile=position;
else
pile=pileCount-position-1;
}

if(depth==level.pileSize[pile]-1)
dealNextCard(pile);
}

}

break;
case 2:
for(int position=0;position<pileCount;position++) {

int pile=position;

if(direction==1)
pile=pileCount-position-1;

// Pattern 2 fills one pile completely before moving to the next, calling dealNextCard until that
// pile refuses.
do;
while(dealNextCard(pile));
}

break;
case 0:

// Pattern 0 deals round-robin, at most one card per pile per pass. It repeats passes until a full
// pass deals nothing.
boolean dealt;
do {
dealt=false;
for(int position=0;position<pileCount;position++) {

int pile=position;

if(direction==1)
pile=pileCount-position-1;

if(dealNextCard(pile))
dealt=true;
}

}while(dealt);
break;
}

pendingHide=false;
trace=new StringBuffer().append("Prestart deal animation: ").append(pattern).append(" ").append(order).append(" ").append(direction).toString();

}
/**
 * Scans every row/column pair in the given inclusive ranges, wrapping around and starting just
 * after the last hit, and keeps the first pair for which tryPick succeeds. With no previous hit
 * the start is rowMax, so the first row tried wraps to rowMin. Each loop stops when it comes back
 * to the stored value, so each pair is tried at most once per call. timeFlag is set for each
 * attempt; a successful tryPick clears it after repainting the source pile.
 */
public final void cycleHintMove(int rowMin,int rowMax,int colMin,int colMax) {

if(selectedRow==-1)
selectedRow=rowMax;
if(selectedColumn==-1)
selectedColumn=colMax;
int i=selectedRow;
do {
if(++i>rowMax)
i=rowMin;
int j=selectedColumn;
do {
if(++j>colMax)
j=colMin;
timeFlag=true;
if(tryPick(i,level.getTopIndex(i),j,-1)) {
selectedRow=i;
selectedColumn=j;
return;
}
timeFlag=false;
}while(selectedColumn!=j);
}while(selectedRow!=i);
}
/**
 * Runs every tick. screenWidth holds the play time since nextSpawn and only advances while play is
 * live. timeLeft == -1 means no quick-move press is pending; 350 ms after a press the press is
 * resolved by cancelQuickMove.
 */
public final void onTimerTick() {

long now=SolitaireCanvas.currentTime();
if(!isSuspended()&&lastDrawn!=0&&!tipVisible&&!hasWinner&&!paused) {
lastFrameTime=now-nextSpawn;
resumeStep();
}

if(cooldown!=-1L&&now-cooldown>350L)
cancelQuickMove();

if(!redrawAll&&now-bonusTime>2000L&&scoreValue==1)
setMode(3);

runAutoPlay();

if(lastDrawn==4&&now>moveStart)
animateNext();

// lastMoveTime is armed by finishGame when checkFinish reports 2. Two seconds later, or at once
// when debugFlag is set, a fresh game starts. Setting gameOver stops finishGame from re-arming the
// timer.
if(lastMoveTime!=-1L&&now-lastMoveTime>=2000L) {
lastMoveTime=-1L;
gameOver=true;
openGameOver();
beginPlay();
}

}
/**
 * At most once every 200 ms while screenState is 3, advances the hint cursor through pile ranges
 * fixed for each layout. Layouts not listed here do nothing.
 */
public final void runAutoPlay() {
long now=SolitaireCanvas.currentTime();
if(lastDrawn==3&&now-hintTime>200L) {
hintTime=now;
switch(gameType) {
    case 0:
    cycleHintMove(6,12,2,5);
    break;
    case 1:
    cycleHintMove(8,15,4,7);
    break;
    case 3:
    cycleHintMove(4,10,0,3);
    break;
    case 9:
    cycleHintMove(5,8,0,3);
    break;
    case 10:
    cycleHintMove(4,10,0,3);

    break;
    case 11:
    cycleHintMove(5,10,1,4);

    break;
}
}
return;
}
 /**
  * Resets per-game counters and state, then copies the user's options into level. Which options
  * apply depends on gameType. In autoFinish mode tips are always shown, whatever the option says.
  */
 public final void newGame() {

if(tipVisible) {
    flashing=true;
}
    else
flashing=game.autoSaveOn;

SolitaireCanvas.moveCount=0;
setPhase(1);
playerFrame=0;

bonusPoints=-1;

bonusTime=SolitaireCanvas.currentTime();

scoreIndex=-1;

gameOver=false;

lastMoveTime=-1L;
skipTurn=true;
hintCount=-1;

game.reserveCounts[3]=0;

game.reserveCounts[1]=0;

SoundManager.clearState();

refreshAllSlots();

switch(gameType) {

case 0:
    level.setHintsEnabled(game.gameRuleOption);
    level.emptyFirst=game.tipsOn;
    level.wasteAllowed=game.autoMoves;
    if(game.tipsOn)
    setPileState(1,0);
    else
    setPileState(1,2);
    break;


case 1:
level.hintsOn=game.undoEnabled;

level.setHintsEnabled(game.cardsFaceUp);

break;

case 2:

level.wasteAllowed=game.hintOn;
break;

case 6:
level.foundationFirst=game.largeCards;

break;

case 7:
level.setHintsEnabled(game.timerOn);

break;

case 8:
level.setAutoMove(game.vibrate);
break;


}

}
/**
 * Clears the pending quick-move press before resolving it as a normal tap. It returns true
 * whatever commitQuickMove reports.
 */
public final boolean cancelQuickMove() {
cooldown=-1L;
commitQuickMove();
return true;
}
/**
 * Resolves a tap according to phase. In phase 1 an instant move from the cursor is tried and sound
 * 4 plays if it is not made. In phase 2 the selection is dropped on the cursor, but only while no
 * target has been recorded. The result is true only when a move was made or a drop ran.
 */
public final boolean commitQuickMove() {

boolean flag=false;

switch(lastDrawn) {

case 1:
if(canAct()&&!isInMotion()) {
if(playerAlive&&tryMoveCards(hoverIndex,lastIndex,false))
return true;
SoundManager.playSound(4);
}
break;

case 2:
if(playerLevel==-1)

flag=dropCards(hoverIndex,lastIndex);
break;

}

return flag;

}
/**
 * Clears any selection first. It then handles the stock and special piles of each layout.
 * Otherwise it either auto-moves the card or selects it for a later drop.
 */
public final boolean tryMoveCards(int fromCol,int idx,boolean noSelect) {

playerScore=-1;
playerLives=-1;
soundPlaying=false;

checkStockHint();

switch(gameType) {

case 0:
if(fromCol==0) {


// An empty stock is redealt instead of drawn from. The sound chosen depends on whether pile 1 then
// holds at least 6 cards.
if(level.pileSize[0]==0) {
if(level.tryHintWaste(gameType)) {

if(level.pileSize[1]>=6) {
SoundManager.playSound(11);
}
    else
SoundManager.playSound(12);

return true;
}
    else
return false;
}
                
// applyCommand runs with pile 1's current size before drawStock changes it.
initOwner(1,getSlotValue(1),level.pileSize[1]);

return level.tryHintFoundation(gameType);

}
    break;
case 2:
if(fromCol==1) {

if(level.pileSize[1]>0) {

return level.tryHintRun(gameType);
}
    else
    if(hasSpareCards() && level.tryHintStock(gameType)) {

if(level.pileSize[1]+level.pileSize[2]+level.pileSize[4]>=6) {
SoundManager.playSound(11);
}
    else
SoundManager.playSound(12);

return true;
}

else {

return false;
}
}


// In layout 2, a non-stock card is first offered to pile 5. If that fails, the switch falls
// through to the general path below.
if(tryPick(fromCol,idx,5,-1))

return true;
    break;
case 5:
    if(fromCol==0) {
    return level.tryHintReserve(gameType);

}
    else
    if(level.pileKind[fromCol]==2) {
    timeFlag=true;
    if(tryPick(fromCol,idx,1,-1)) {
    return true;
}

    timeFlag=false;
}
    break;
case 6:
    if(level.pileKind[fromCol]==0) {
    // idx == -1 leaves the switch, and the general path then returns false at once.
    if(idx==-1)
    break;
    timeFlag=true;

    boolean flag;

    flag=tryMoveTo(fromCol,idx);

    timeFlag=false;
    return flag;
}
    else
    break;
case 7:
    if(fromCol==0) {

    return level.tryHintRun(gameType);

}
    break;
case 8:
    if(fromCol==0) {

    return level.tryHintReserve(gameType);

}
    break;
case 11:
    if(fromCol==0) {

    return level.tryHintReserve(gameType);

}
    break;
}
// A card that tryMoveTo moved also ends here with false. Only a fresh selection reaches the code
// below, and it enters phase 2.
if(idx==-1||tryMoveTo(fromCol,idx)||noSelect)
    return false;
playerScore=fromCol;
playerLives=idx;

pickUpCards(playerScore,playerLives);

collectMovableCards(playerScore,playerLives,level.isFoundation(playerScore));

setPhase(2);
SoundManager.playSound(9);
return true;
}
/**
 * Fills the parallel arrays hintFrom/tileStates (pile, index) with the moving cards first and then
 * every legal destination, and passes the count to applyLevelData. In multi mode a run of 3
 * starting at index 4 adds (source,4), (source,5) and (source,6); otherwise a single entry with
 * index -1 is added.
 */
public final void collectMovableCards(int source,int index,boolean multi) {
if(index==-1)
index=level.getTopIndex(source);
int runLength=level.countFromIndex(source,index);
int count=0;

if(multi) {

for(int offset=0;offset<runLength;offset++) {

tileIds[count]=source;

tileStates[count]=index+offset;
count++;
}

}
    else {
tileIds[0]=source;
tileStates[0]=-1;
count++;
}

for(int target=0;target<level.pileTotal;target++) {

// By operator precedence this reads (other non-empty pile) || fanned, so a fanned pile is scanned
// slot by slot even when it is the source. An empty non-fanned pile is tested with -1 and recorded
// at its top index.
if(target!=source&&level.pileSize[target]>0||level.isFoundation(target)) {

int slots;
if(level.isFoundation(target))
slots=level.getPileCapacity(target);
else
slots=level.pileSize[target];

for(int slot=0;slot<slots;slot++) {

if(level.canMoveCard(source,index,target,slot)) {

tileIds[count]=target;

tileStates[count]=slot;
count++;
}
}
}
else
if(level.canMoveCard(source,index,target,-1)) {
tileIds[count]=target;

tileStates[count]=level.getTopIndex(target);
count++;
}

}
applyLevelData(tileIds,count,tileStates);
}
/**
 * Records the drop target and tries the move. Successful moves bump game.scoreHigh[0], except in
 * layout 9 outside isInRange, and bump scoreHigh[4] when isInRange holds. It always returns true
 * after updateBoard.
 */
public final boolean dropCards(int col,int idx) {

playerLevel=col;

playerSpeed=idx;
int i=0;
if(tryPick(playerScore,playerLives,playerLevel,playerSpeed)) {
if(gameType!=9||isInRange(playerScore,playerLevel)) {
    game.reserveCounts[0]++;
    String s=new StringBuffer().append("Quick move hint trigger ").append(game.reserveCounts[0]).toString();
}
    if(isInRange(playerScore,playerLevel))
    {

    game.reserveCounts[4]++;
    String s1=new StringBuffer().append("Foundation hint trigger ").append(game.reserveCounts[4]).toString();
}
}
// In layout 2, a landing on a pile of group 5 skips applyMove and only plays sound 10.
if(playerRow!=-1&&gameType==2&&level.getSourcePile(playerRow)==5) {
SoundManager.playSound(10);
}
    else {
soundPlaying=true;
releaseCards();
if(playerRow==-1&&(playerLevel!=playerScore||playerSpeed!=playerLives))
SoundManager.playSound(4);
else
SoundManager.playSound(10);
}

resetOrder();
return true;
}
 /**
  * Lets level choose a destination pile and places the card onto that pile's current top. It
  * returns false if no pile is found or the pick fails.
  */
 public final boolean tryMoveTo(int fromCol,int row) {
int i;
if((i=level.findSingleSource(fromCol,row))!=-1)
if(tryPick(fromCol,row,i,level.getTopIndex(i)))
return true;
return false;
}

/**
 * Leaves any selection phase first, then tries moves for the cursor card in a fixed order for each
 * layout: foundation, then matching free cells, then any pile. In several layouts a cursor on pile
 * 0 is treated as a stock action.
 */
public final boolean findBestMove() {
boolean moved=false;

timeFlag=true;
if(lastDrawn==2) {
setPhase(1);
resetOrder();
}
int pile=hoverIndex;
switch(gameType) {
case 10:
    if(tryMoveToFoundation(GameResources.constInts27)) {
    moved=true;
    break;
}

if(findMatchingAny(GameResources.constInts32,6)) {
moved=true;
break;
}

if(findMatchingAny(GameResources.constInts32,3)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[10],GameResources.constGrid04[10]);
break;
case 7:
if(pile!=0) {

if(findMatchingAny(GameResources.constGrid04[7],6)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[7],GameResources.constGrid04[7]);
break;
}

if(!tryMoveCards(hoverIndex,-1,true))
break;
moved=true;

break;
case 9:
moved=tryMoveToAnyPile(GameResources.constGrid04[9],null);
break;
case 8:
if(pile!=0) {

if(findMatchingAny(GameResources.constGrid04[8],6)) {
moved=true;
break;
}

if(findMatchingAny(GameResources.constGrid04[8],7)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[8],GameResources.constGrid04[8]);
break;
}

if(!tryMoveCards(hoverIndex,-1,true))
break;
moved=true;

break;
case 5:
if(pile!=0) {
moved=tryMoveToAnyPile(GameResources.constGrid04[5],null);
break;
}

if(!tryMoveCards(hoverIndex,-1,true))
break;
moved=true;

break;
case 1:

if(tryMoveToFoundation(GameResources.constInts25)) {
moved=true;
break;
}


if(findMatchingAny(GameResources.constInts30,7)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[1],GameResources.constGrid04[1]);
break;
case 6:
moved=tryMoveToAnyPile(GameResources.constGrid04[6],null);
break;
case 0:
if(pile!=0) {


if(tryMoveToFoundation(GameResources.constInts24)) {
moved=true;
break;
}


if(findMatchingAny(GameResources.constInts29,7)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[0],GameResources.constGrid04[0]);
break;
}

if(!tryMoveCards(hoverIndex,-1,true))
break;
moved=true;

break;
case 3:
if(tryMoveToFoundation(GameResources.constInts26)) {
moved=true;
break;
}

if(findMatchingAny(GameResources.constInts31,7)) {
moved=true;
break;
}
moved=tryMoveToAnyPile(GameResources.constGrid04[3],GameResources.constGrid04[3]);
break;
case 2:
if(pile!=1) {
if(lastIndex!=-1) {
if(tryPick(hoverIndex,lastIndex,5,-1)) {
moved=true;
break;
}

for(int entry=0;GameResources.constGrid04[2][entry]!='\uffff';entry++) {
int target;
for(int slot=0;slot<level.getPileCapacity(target=GameResources.constGrid04[2][entry]);slot++) {
if(!level.canMoveCard(hoverIndex,lastIndex,target,slot))
continue;

playerScore=hoverIndex;
playerLives=lastIndex;
playerLevel=target;
playerSpeed=slot;

setSlotTarget(hoverIndex,lastIndex);

getSlotOffset(hoverIndex,lastIndex);
SolitaireCanvas.copyPos(choiceOffsets,choiceWidths);
int[] fromPos=choiceOffsets;

getSlotOffset(target,slot);
SolitaireCanvas.copyPos(choiceX,choiceWidths);
int[] toPos=choiceX;
addSprite(2001,hoverIndex,lastIndex,1,fromPos,0,toPos,-1,-1);

moved=true;
break;
}

// The inner break only leaves the slot loop; this one leaves the pile loop. In layout 2, a cursor
// off pile 1 with no index or no target ends with false.
if(moved)
break;
}

}
break;
}

if(!tryMoveCards(hoverIndex,-1,true))
break;
moved=true;
break;
case 4:
moved=tryMoveToAnyPile(GameResources.constGrid04[4],null);
break;
case 11:
if(pile!=0) {
    if(tryMoveToFoundation(GameResources.constInts28)) {
        moved=true;
        break;
    }

    if(findMatchingAny(GameResources.constInts33,7)) {
        moved=true;
        break;
    }
    moved=tryMoveToAnyPile(GameResources.constGrid04[11],GameResources.constGrid04[11]);
    break;
}

if(!tryMoveCards(hoverIndex,-1,true))
    break;
    moved=true;

    break;
}

timeFlag=false;

return moved;

}
/**
 * Only a top card whose faceState is 1 or 2 is considered. An empty pile or any other face state
 * returns false.
 */
public final boolean tryMoveToFoundation(int[] acceptedSuits) {
int col;
if((col=level.getTopIndex(hoverIndex))!=-1) {
int i1;
if((i1=(level.isCardRevealedAt(hoverIndex, col) ? 1 : 0))==1||i1==2)
return findMatchingCell(acceptedSuits,col,false);
}

return false;
}
/**
 * If a selection exists that differs from the cursor, the press is treated as a drop. Otherwise
 * the best move is searched for; on success it enters mode 4 and plays sound 5.
 */
public final boolean quickMove() {
cooldown=-1L;
if(!level.hasDirtyPiles()&&!hasActiveSprites()) {
if(lastDrawn!=1&&(hoverIndex!=playerScore||lastIndex!=playerLives))
{
    return cancelQuickMove();
}
getPosition();
if(!findBestMove()) {
SoundManager.playSound(4);
    return false;

}

setMode(4);

 SoundManager.playSound(5);

 String s=new StringBuffer().append("Quick move: ").append(hoverIndex).append(" ").append(lastIndex).toString();
}
 return true;

}


/**
 * Performs the stock action for each layout. In layout 9 a cursor on piles 5–8 pulls the top card
 * of pile 4 onto it. Layout 1 only moves the slot selection and returns false.
 */
public final boolean tryAutoMove() {

    switch(gameType) {

        case 0:

    selectSlot(1,-1,false,false);
    scoreIndex=-1;

    return tryMoveCards(0,level.getTopIndex(0),true);

    case 1:

    selectSlot(1,-1,false,false);

    break;

case 5:
case 7:
case 8:
case 11:
    return tryMoveCards(0,-1,true);

case 2:
    return tryMoveCards(1,-1,true);

case 6:
    return tryMoveCards(7,level.getTopIndex(7),true);

case 9:
    if(hoverIndex>=5&&hoverIndex<=8) {
    if(level.pileSize[4]>0) {
    boolean flag=tryPick(4,level.getTopIndex(4),hoverIndex,-1);

    return flag;
}

    break;
}

    break;
}

return false;

}
/**
 * Offers the cursor card to each foundation pile in the range fixed for the layout and stops at
 * the first that accepts it. Layouts 5 and 6 use tryMoveCards instead.
 */
public final boolean moveToFoundation() {
String trace=new StringBuffer().append("Foundation move: ").append(hoverIndex).append(" ").append(lastIndex).toString();



switch(gameType) {
case 6:
return tryMoveCards(hoverIndex,lastIndex,true);
case 5:
return tryMoveCards(hoverIndex,lastIndex,true);
case 4:
for(int foundation=2;foundation<=5;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
case 1:
for(int foundation=4;foundation<=7;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
case 2:

if(tryPick(hoverIndex,lastIndex,5,-1))
return true;
break;
case 0:
for(int foundation=2;foundation<=5;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
case 3:
for(int foundation=0;foundation<=3;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
case 9:
for(int foundation=0;foundation<=3;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
case 10:
for(int foundation=0;foundation<=3;foundation++)
if(tryMoveToPile(foundation))
    return true;
break;
case 11:
for(int foundation=1;foundation<=4;foundation++)
if(tryMoveToPile(foundation))
return true;
break;
}

return false;
}

/**
 * checkFinish 1 counts as a win. Any other value returns false unless force is set; a value of 2
 * also arms the restart delay. Once past that check, every finish updates stats and the result is
 * true. It never runs in autoFinish mode.
 */
public final boolean finishGame(boolean force) {
if(tipVisible)
return false;
int i=level.evaluateMoves();
if(i!=1&&!force) {
if(i==2&&!gameOver)
lastMoveTime=SolitaireCanvas.currentTime();
return false;
}

String s=new StringBuffer().append("Finish: ").append(i).toString();

game.recordRecentWin(i==1);
game.winsByType[gameType]++;

game.elapsedTime+=lastFrameTime;

if(i==1) {

game.playsByType[gameType]++;
gameScore+=computeTotalScore();

game.totalPoints+=gameScore;

if(game.startTime==-1L||lastFrameTime<game.startTime)
game.startTime=lastFrameTime;

if(betWon>game.score)
game.score=betWon;

if(game.recentWinPercent(0)>game.bonusPoints)
game.bonusPoints=game.recentWinPercent(0);
game.undoCount++;

for(int j=0;j<5;j++)
scoreParts[j]=-1;
// Minutes are rounded up by adding GameCanvas.signum of the leftover whole seconds. For example,
// 125000 ms gives 2 + signum(5) = 3, and 120000 ms gives 2.
updateBest(0,(int)(lastFrameTime/60000L+SolitaireCanvas.signum(lastFrameTime/1000L%60L)),false);
updateBest(1,game.typesPlayed(),true);
updateBest(2,game.undoCount,true);
updateBest(3,game.recentWinPercent(0),true);
if(bet>0)
updateBest(4,betWon,true);
showResults();
SoundManager.playSound(0);
}
    else {

// game.hintCount rises on each win and is zeroed here on a loss, so it is a win streak.
game.undoCount=0;
game.totalPoints+=gameScore;
}
return true;
}
/**
 * Builds a hint list of cards that have a legal move and passes it to setLevelData; it always
 * returns true. Layout 2 checks playable cells, trying the foundation (pile 5, or 2 for cells on
 * pile 1) and then any cell. Other layouts record, for each pile, the lowest card index that can
 * move to another pile.
 */
public final boolean collectHints() {
int count=0;
if(gameType==2) {

for(int card=0;card<level.cardTotal;card++) {

int pile=level.cardPile[card];

int slot=level.findCardSlot(pile,card);
if(!level.canMoveTo(pile,slot))
continue;
int foundation=5;
if(pile==1)
foundation=2;
if(level.canMoveCard(pile,slot,foundation,-1))
{
tileIds[count]=pile;
tileStates[count]=slot;
count++;
continue;
}

// Not movable to the foundation: look for any other cell that takes it.
int other;
// Only the first accepting cell matters, so the scan ends as soon as the card is recorded.
outer:
for(other=0;other<level.cardTotal;other++) {
int otherCard;
int otherPile=level.cardPile[otherCard=other];
int otherSlot=level.findCardSlot(otherPile,otherCard);
if(level.canMoveCard(pile,slot,otherPile,otherSlot)) {
tileIds[count]=pile;
tileStates[count]=slot;
count++;
break outer;
}
}
}

}
    else {


for(int pile=0;pile<level.pileTotal;pile++) {
int lowest=-1;
for(int index=0;index<level.pileSize[pile];index++) {
for(int target=0;target<level.pileTotal;target++) {
if(target==pile)
continue;
if(level.canMoveCard(pile,index,target,-1)) {
lowest=index;
break;
}
}

if(lowest!=-1)
break;
}

if(lowest!=-1) {
tileIds[count]=pile;
tileStates[count]=lowest;
count++;
}
}

}
    setLevelData(tileIds,tileStates,count);
return true;
}
/**
 * Moves the cursor pile's top card onto toCol's top. timeFlag is on only for the attempt.
 */
public final boolean tryMoveToPile(int toCol) {
timeFlag=true;
boolean flag=tryPick(hoverIndex,level.getTopIndex(hoverIndex),toCol,level.getTopIndex(toCol));
timeFlag=false;
return flag;
}
/**
 * Tries the value table with the cursor card, then the suit table, then both again with -1. The
 * first two attempts are skipped when no card is under the cursor, and a null value table is never
 * consulted.
 */
public final boolean tryMoveToAnyPile(int[] acceptedSuits,int[] acceptedValues) {
if(lastIndex!=-1) {

if(acceptedValues!=null&&findMatchingCell(acceptedValues,lastIndex,true))
return true;


if(findMatchingCell(acceptedSuits,lastIndex,false))
return true;
}

if(acceptedValues!=null&&findMatchingCell(acceptedValues,-1,true))
return true;

return findMatchingCell(acceptedSuits,-1,false);
}

/**
 * Finds hints, scores moves and totals, triggers tips, handles one action key and repaints single
 * slots for a board read through the shared static InputHandler in level. findHint, markHintMoves,
 * showHintRun and showHint fill the parallel hintCells/tileStates arrays and pass them, with a
 * count, to setLevelData or applyLevelData. findHint steps through candidate moves in a fixed
 * order and counts them in bonusCount, so bonusPoints picks which candidate is shown; it never
 * resets bonusCount itself. The per-slot arrays (ownerIds, ownerScores, ownerCells, positions,
 * cellPositions) are indexed by slot and must be assigned before the slot methods run; initSlot
 * builds a slot's cell offsets and values. paintSlot turns those offsets into a clip rectangle on
 * GameCanvas.backGraphics, redraws background and/or cards, then restores the full-screen clip.
 */
    
    /**
     * Returns -1 once a candidate has been shown, otherwise the final bonusCount. With bonusPoints
     * 1 and bonusCount 0, the first candidate raises bonusCount to 1 and the second is shown. With
     * no candidates, bonusCount comes back unchanged.
     */
    public final int findHint()
    {
        // Mode 2 checks each of level.slotCount slots, using the cell that getCellValue gives for
        // that slot.
        if (gameType == 2)
        {
            int slot;
            int cell;
            int index;
            int slot2;
            int cell2;
            int index2;
			int col;
            for (col = 0; col < level.cardTotal; col++)
            {
                slot = (col);
                cell = level.cardPile[slot];
                index = level.findCardSlot(cell, slot);
                // Slots whose cell value is 1, or whose cell cannot be played, offer no move.
                if (cell == 1 || !level.canMoveTo(cell, index))
                {
                    continue;
                }
                
                // A move to slot 5 with index -1 is tried first; only when it fails are moves onto
                // other slots considered.
                if (level.canMoveCard(cell, index, 5, -1))
                {
                    if (bonusPoints == bonusCount)
                    {
                        tileIds[0] = cell;
                        tileStates[0] = index;
                        setLevelData(tileIds, tileStates, 1);
                        
                        (new StringBuffer()).append("Hint: ").append(tileIds[0]).append("(").append(tileStates[0]).append(")").toString();
                        
                        return -1;
                    }
                    
                    bonusCount++;
                }
                else
                {
                    for (int col2 = 0; col2 < level.cardTotal; col2++)
                    {
                        slot2 = (col2);
                        cell2 = level.cardPile[slot2];
                        index2 = level.findCardSlot(cell2, slot2);
                        
                        // canMove is called for every col2, but only slots later in the order than
                        // col count as candidates, so each pair is offered from one side only.
                        if (level.canMoveCard(cell, index, cell2, index2) && col2 > col)
                        {
                            if (bonusPoints == bonusCount)
                            {
                                tileIds[0] = cell;
                                tileStates[0] = index;
                                tileIds[1] = cell2;
                                tileStates[1] = index2;
                                setLevelData(tileIds, tileStates, 2);
                                
                                (new StringBuffer()).append("Hint: ").append(tileIds[0]).append("(").append(tileStates[0]).append(") ")
                                        .append(tileIds[1]).append("(").append(tileStates[1]).append(")").toString();
                                        
                                return -1;
                            }
                            else
                            {
                                bonusCount++;
                            }
                        }
                    }
                }
            }
            
            // The last candidate is slot 1 itself, offered when it is non-empty or spare cards
            // remain. Its index is -1, so only the slot is marked.
            if (level.pileSize[1] > 0 || hasSpareCards())
            {
                if (bonusPoints == bonusCount)
                {
                    tileIds[0] = 1;
                    tileStates[0] = -1;
                    setLevelData(tileIds, tileStates, 1);
                    return -1;
                }
                else
                {
                    bonusCount++;
                }
            }
         }     
         else
        {
            // Other modes read source and destination slot ranges from KeyMap tables. destCol is
            // the single fallback slot; modes 3, 4, 9 and 10 leave it at -1, so they have no
            // fallback candidate.
            int[] srcCols = null;
            int[] srcRows = null;
            int destCol = -1;
            
            switch (gameType)
            {
                case 0:
                    srcCols = GameResources.constInts02;
                    srcRows = GameResources.constInts03;
                    destCol = 0;
                break;
                case 1:
                    srcCols = GameResources.constInts04;
                    srcRows = GameResources.constInts05;
                    destCol = 16;
                break;
                case 3:
                    srcCols = GameResources.constInts06;
                    srcRows = GameResources.constInts07;
                break;
                case 4:
                    srcCols = GameResources.constInts08;
                    srcRows = GameResources.constInts09;
                break;
                case 5:
                    srcCols = GameResources.constInts10;
                    srcRows = GameResources.constInts11;
                    destCol = 0;
                break;
                case 6:
                    srcCols = GameResources.constInts12;
                    srcRows = GameResources.constInts13;
                    destCol = 7;
                break;
                case 7:
                    srcCols = GameResources.constInts14;
                    srcRows = GameResources.constInts15;
                    destCol = 0;
                break;
                case 8:
                    srcCols = GameResources.constInts16;
                    srcRows = GameResources.constInts17;
                    destCol = 0;
                break;
                case 9:
                    srcCols = GameResources.constInts18;
                    srcRows = GameResources.constInts19;
                break;
                case 10:
                    srcCols = GameResources.constInts20;
                    srcRows = GameResources.constInts21;
                break;
                case 11:
                    srcCols = GameResources.constInts22;
                    srcRows = GameResources.constInts23;
                    destCol = 0;
                break;
                default:
                break;
             }
            
            // Range tables are pairs of bounds terminated by '\uffff'
            for (int r = 0; srcRows[r] != '\uffff'; r += 2)
            {
                int row = srcRows[r];
                
                for (int destSlot = row; destSlot <= srcRows[r + 1]; destSlot++)
                {
                    row = destSlot;
                    for (int c = 0; srcCols[c] != '\uffff'; c += 2)
                    {
                        int col = srcCols[c];
                        for (int srcSlot = col; srcSlot <= srcCols[c + 1]; srcSlot++)
                        {
                            col = srcSlot;
                            int slot3 = col;
                            // Every index in the source slot is tried, not only its top, so runs
                            // starting deep in a slot are found too.
                            for (int index = 0; index < level.pileSize[slot3]; index++)
                            {
                                int slot4 = row;
                                int index3 = index;
                                
                                if (level.canMoveCard(slot3, index3, slot4, -1))
                                {
                                    if (bonusPoints == bonusCount)
                                    {
                                        tileIds[0] = slot3;
                                        tileStates[0] = index3;
                                        tileIds[1] = slot4;
                                        // The destination index is the slot's top index at the
                                        // moment the hint is built.
                                        tileStates[1] = level.getTopIndex(slot4);
                                        setLevelData(tileIds, tileStates, 2);
                                        
                                        (new StringBuffer()).append("Hint: ").append(slot3).append("(").append(index3).append(") -> ").append(slot4).toString();
                                        
                                        return -1;
                                    }
                                 
                                    bonusCount++;
                                }
                            }
                        }
                    }
                }
            }
            
            // The fallback is offered when destCol is non-empty or, in mode 0 only, when
            // level.hasWaste() is true.
            if (destCol != -1 && (level.pileSize[destCol] > 0 || gameType == 0 && level.canAutoPlay()))
            {
                if (bonusPoints == bonusCount)
                {
                    tileIds[0] = destCol;
                    tileStates[0] = -1;
                    setLevelData(tileIds, tileStates, 1);
                    
                    return -1;
                }
                else
                {
                    bonusCount++;
                }
             }
        }
        
        return bonusCount;
    }
    
    /**
     * Gathers every playable cell, plus each slot's top cell when includeTop is set, from all
     * level.slotTotal slots owned by cell1 or cell2, and passes them all to setLevelData in one
     * call.
     */
    public final void markHintMoves(int cell1, int cell2, boolean includeTop)
    {
        int count = 0;
        
        for (int i = 0; i < level.pileTotal; i++)
        {
            if (level.getPileOf(i) != cell1 && level.getPileOf(i) != cell2)
            {
                continue;
            }
            
            // Variable slots are scanned up to their full capacity, other slots only up to their
            // current count.
            int maxCells = level.isFoundation(i) ? level.getPileCapacity(i) : level.pileSize[i];
            
            for (int j = 0; j < maxCells; j++)
            {
                if (level.canMoveTo(i, j) || (includeTop && j == level.getTopIndex(i)))
                {
                    tileIds[count] = i;
                    tileStates[count] = j;
                    count++;
                }
            }
        }
        
        setLevelData(tileIds, tileStates, count);
    }
	
    /**
     * Marks the run of spanLength cells starting at fromIndex, followed by the destination as the
     * last entry. With spanLength 3 and fromIndex 4, the entries are (from,4), (from,5), (from,6),
     * (to,toIndex), with a count of 4. applyLevelData takes the count between the two arrays.
     */
    public final void showHintRun(int fromSlot, int fromIndex, int toSlot, int toIndex)
    {
        int runLength = level.countFromIndex(fromSlot, fromIndex);
        
        for (int i = 0; i < runLength; i++)
        {
            tileIds[i] = fromSlot;
            tileStates[i] = fromIndex + i;
        }
        
        tileIds[runLength] = toSlot;
        tileStates[runLength] = toIndex;
		
        applyLevelData(tileIds, runLength + 1, tileStates);
    }
    
    /**
     * When toIndex is -1, tileStates is not passed (null), so only the slot is marked;
     * tileStates[0] keeps whatever it held before.
     */
    public final void showHint(int fromSlot, int toIndex)
    {
        if (toIndex != -1)
        {
            tileIds[0] = fromSlot;
            tileStates[0] = toIndex;
            applyLevelData(tileIds, 1, tileStates);
            return;
        }
        
        tileIds[0] = fromSlot;
        applyLevelData(tileIds, 1, null);
    }
    
    /**
     * Score change for one move. A destination in the mode's scoring range adds rowTable[row][0],
     * a source in that range subtracts the same amount, and hinted subtracts rowTable[row][3].
     * The row comes from menuScreen.getFrameIndex(gameType). In mode 0, a move from 3 to 4 sets
     * both flags and nets 0, while a move from 7 to 3 nets +cost[0].
     */
    public final int moveScore(int fromStock, int fromWaste, int toStock, int toWaste, boolean hinted)
    {
        int onlyFromStock = 0;
        int onlyFromWaste = 0;
        switch (gameType)
        {
            case 0:
                // The names are crossed: onlyFromStock is driven by the destination toStock, and
                // onlyFromWaste by the source fromStock.
                onlyFromStock = toStock >= 2 && toStock <= 5 ? 1 : 0;
                onlyFromWaste = fromStock >= 2 && fromStock <= 5 ? 1 : 0;
			break;
            case 1:
                onlyFromStock = toStock >= 4 && toStock <= 7 ? 1 : 0;
                onlyFromWaste = fromStock >= 4 && fromStock <= 7 ? 1 : 0;
			break;
            case 2:
                onlyFromStock = toStock == 5 ? 1 : 0;
			break;
            case 3:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
                onlyFromWaste = fromStock >= 0 && fromStock <= 3 ? 1 : 0;
			break;
            case 4:
                onlyFromStock = toStock >= 2 && toStock <= 5 ? 1 : 0;
			break;
            case 5:
                onlyFromStock = toStock == 1 ? 1 : 0;
			break;
            case 6:
                onlyFromStock = toStock == 8 && fromStock != 7 ? 1 : 0;
			break;
            case 7:
                onlyFromStock = toStock >= 1 && toStock <= 7 && fromStock != 0 && level.pileSize[toStock] > 0 ? 1 : 0;
			break;
            case 8:
            // In mode 8, fitsSequence is used instead of fixed ranges, with game.firstRun choosing
            // 5 or 6 as its second argument.
            if (toStock >= 1 && toStock <= 7 && fromStock != 0)
            {
                int fromCol = game.vibrate ? 5 : 6;
                int fromRow = fromStock;
                int toCol = toStock;
                
                // Set when the moved cell and the cell before it in the source satisfy
                // fitsSequence; this needs fromWaste > 0.
                if (fromWaste > 0 && level.isValidSequence(fromRow, fromCol, fromWaste - 1, fromRow, fromWaste, 1, 2))
                {
                    onlyFromWaste = 1;
                }
                
                // Set when the destination is non-empty and its top cell and the moved cell
                // satisfy fitsSequence.
                if (level.pileSize[toCol] > 0 && level.isValidSequence(toCol, fromCol, level.getTopIndex(toCol), fromRow, fromWaste, 1, 2))
                {
                    onlyFromStock = 1;
                }
			}
			break;
            case 9:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
			break;
            case 10:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
                onlyFromWaste = fromStock >= 0 && fromStock <= 3 ? 1 : 0;
			break;
            case 11:
                onlyFromStock = toStock >= 1 && toStock <= 4 ? 1 : 0;
                onlyFromWaste = fromStock >= 1 && fromStock <= 4 ? 1 : 0;
			break;
            default:
			break;
		}
		
		int animIndex = SolitaireCanvas.screens.getLabelId(gameType);
		int score = 0;
		
		if (onlyFromStock != 0)
		{
			score = GameResources.rowTable[animIndex * 5 + 0];
		}
		
		if (onlyFromWaste != 0)
		{
			score -= GameResources.rowTable[animIndex * 5 + 0];
		}
		
		if (hinted)
		{
			score -= GameResources.rowTable[animIndex * 5 + 3];
		}
		
		return score;
	}
	
	/**
	 * Stores three parts of the final total in winBonus, speedBonus and betWon, which
	 * handleAction state 4 later subtracts from gameScore, and returns their sum.
	 */
	public final int computeTotalScore()
	{
		int frameIndex = SolitaireCanvas.screens.getLabelId(gameType);
		winBonus = GameResources.rowTable[frameIndex * 5 + 1];
		
		long seconds = lastFrameTime / 1000L;
		// Elapsed time under one second counts as one second, which avoids dividing by zero.
		if (seconds == 0L)
		{
			seconds = 1L;
		}
		
		// The time part shrinks as play gets longer. With rowTable[row][2] = 30 and 120000 ms
		// elapsed, seconds is 120 and speedBonus is 30 * 10000 / 120 = 2500.
		speedBonus = (int) (GameResources.rowTable[frameIndex * 5 + 2] * 10000 / seconds);
		
		if (bet > 0)
		{
			// Only a positive bet earns this part, scaled by rowTable[row][4] / 10. For
			// example, bet 4 with a factor of 25 gives 10.
			betWon = bet * GameResources.rowTable[frameIndex * 5 + 4] / 10;
		}
		else
		{
			betWon = 0;
		}
		
		return (int) (winBonus + speedBonus + betWon);
	}
	
	/**
	 * Returns true, after setting stringIndex and needsRedraw, when one of five counters in
	 * game.scoreHigh reaches the threshold for its current tier in game.scoreLow. Only two tiers
	 * (0 and 1) can fire.
	 */
	public final boolean checkTip()
	{
		if (stateCode == -1 && !tipVisible && game.hasRecord)
		{
			// clipMask counts qualifying calls since the last tip. A reached threshold is held
			// back until this count is at least 4, so tips are spaced out.
			clipMask++;
			
			for (int i = 0; i < 5; i++)
			{
				int threshold = game.reserveCounts[i];
				
				// These counters hold milliseconds and are compared in minutes
				if (i == 3 || i == 1)
				{
					// For counters 1 and 3, the stored milliseconds plus lastFrameTime are converted
					// to whole minutes before comparing; for example, 90000 + 60000 ms gives 2.
					int time = (int) (threshold + lastFrameTime);
					threshold = time / 60000;
				}
				
				if (game.reserveSlots[i] < 2 && threshold >= GameResources.constBytes03[i * 2 + game.reserveSlots[i]])
				{
					if (clipMask < 4)
					{
						return false;
					}
					
					// When a tip fires, the counter moves to the next tier and restarts at 0. For
					// counters 1 and 3, the loop below then lowers it to -60000.
					clipMask = 0;
					game.reserveSlots[i]++;
					game.reserveCounts[i] = 0;
					
					for (int j = 0; j < 5; j++)
					{
						if ((j == 3 || j == 1) && i == j)
						{
							game.reserveCounts[j] -= 60000;
						}
					}
					
					int screenIndex = 1 + i;
					// Counter i maps to stringIndex 1 + i, except counter 2 in mode 9, which uses
					// 6.
					if (i == 2 && gameType == 9)
					{
						screenIndex = 6;
					}
					
					needsRedraw = true;
					stringIndex = screenIndex;
					(new StringBuffer()).append("Show tip ").append(i).toString();
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Handles only whichKey 20 and returns false for anything else. keyCode 1009 is handled first,
	 * in every state. Otherwise stateCode picks the action, and states 0 (still moving) and 1 fall
	 * through to processPending.
	 */
	public final boolean handleAction(int whichKey, int keyCode, int flag)
	{
		if (whichKey == 20)
		{
			if (keyCode == 1009)
			{
				// In state 3, 1009 restarts play in this order: clear the selection, reset the
				// board, open the confirmation, then begin. In any other state it resets and goes
				// to screen 3.
				if (stateCode == 3)
				{
					resetTimerAndClear();
					clearStateCode();
					openGameOver();
					beginPlay();
				}
				else
				{
					SoundManager.playSoundWithLoop(1, -1);
					resetState(true);
					hidePrompt(false);
					SolitaireCanvas.instance.showScreen(3, -1, -1);
				}
				
				return true;
			}
			
			switch (stateCode)
			{
				case 0:
				{
					redrawAll = true;
					
					// Once motion has stopped, the animation is reset and the key is used up.
					// While still moving, control falls through to processPending.
					if (!isAtStart())
					{
						resetAll();
						return true;
					}
					
					break;
				}
				case 1:
				{
					break;
				}
				case 3:
				{
					if (keyCode == 1008)
					{
						resetTimerAndClear();
					}
					
					return true;
				}
				case 4:
				{
					clearSlots();
					setPhase(5);
					// Passes what remains of gameScore after the three parts stored by
					// computeTotalScore, then the parts themselves.
					setDelay(gameScore - winBonus - speedBonus - betWon, winBonus, speedBonus, betWon);
					return true;
				}
				default:
				{
					return true;
				}
			}
			
			// If nothing was pending, the screen is left: the first profile goes to page 8 (when
			// profileChanged, which is then cleared) or screen 3; other profiles go to page 9.
			if (!processPending())
			{
				resetState(true);
				SolitaireCanvas.instance.showScreen(3, -1, -1);
				SoundManager.playSoundWithLoop(1, -1);
			}
			
			return true;
		}
	
		return false;
	}
	
	public final void checkStockHint()
	{
		// skipTurn is cleared right after the increment, so game.scoreHigh[2] grows at most once
		// per skipTurn. checkTip reads that counter directly, without converting it to minutes.
		if (hoverIndex == GameResources.constInts39[gameType] && skipTurn)
		{
			game.reserveCounts[2]++;
			skipTurn = false;
			(new StringBuffer()).append("Stock hint trigger ").append(game.reserveCounts[2]).toString();
		}
	}
    
    /**
     * Only modes 0 and 2 update an entry: choiceIndexes[0] or [1] becomes 3 when waste or spare
     * cards exist, otherwise 4.
     */
    public final void updateHintMode()
    {
        if (gameType == 0)
        {
            choiceIndexes[0] = level.canAutoPlay() ? 3 : 4;
        }
        else
        {
            if (gameType == 2)
            {
                choiceIndexes[1] = hasSpareCards() ? 3 : 4;
            }
         }
     }
    
    /**
     * Game 2: an empty stock can take back cards from piles 2-4. The piles are counted here:
     * level.previousPileIndex() never returns when they are all empty after a full deal.
     */
    public final boolean hasSpareCards()
    {
        return !level.wasteAllowed && level.pileSize[2] + level.pileSize[3] + level.pileSize[4] > 0;
    }

    public final boolean isSlotLocked(int slot)
    {
        return ownerLocks[slot];
    }
    
    public final void setSlotDirty(int slot, boolean dirty)
    {
        ownerFlags[slot] = dirty;
    }
    
    public final int getSlotValue(int slot)
    {
        return ownerCounts[slot];
    }
    
    public final int[] getSlotOrigin(int slot)
    {
        return choiceGrid[slot];
    }
    
    /**
     * An ownerScores value of -1 makes paintSlot show all of level.stepCounts for the slot instead
     * of a limited count.
     */
    public final void resetSlot(int slot, int value)
    {
        ownerScores[slot] = -1;
        ownerLevels[slot] = -1;
        ownerTimers[slot] = -1;
        ownerFlags[slot] = false;
        ownerIds[slot] = value;
        ownerLocks[slot] = false;
        choiceIndexes[slot] = 0;
    }
    
    /**
     * start -1 means index 0, and count -1 means up to the slot's capacity. changed becomes true
     * at the first differing cell, and later cells are written without comparing. For example,
     * cells {256, 256, 7} with value 7 return true. Only the cards (coord 1) are repainted, and
     * only when something changed.
     */
    public final boolean setSlotValues(int slot, int value, int start, int count, boolean redraw)
    {
        if (start == -1)
        {
            start = 0;
        }
        
        int end;
        
        if (count == -1)
        {
            end = level.getPileCapacity(slot);
        }
        else
        {
            end = start + count;
        }
        
        boolean changed = false;
        int[] cells = ownerCells[slot];
        
        for (int i = start; i < end; i++)
        {
            if (!changed)
            {
                changed = cells[i] != value;
            }
            
            cells[i] = value;
         }
        
        if (changed && redraw)
        {
            paintSlot(slot, 1);
        }
        
        return changed;
    }
    
    public final void setPileState(int slot, int count)
    {
        if (count != ownerIds[slot])
        {
            ownerIds[slot] = count;
         }
        
        // The slot is refreshed even if the mode did not change.
        initOwner(slot, 0, -1);
    }
    
    /**
     * Must run before getSlotOffset or paintSlot for this slot. Row 0 of positions holds x offsets
     * and row 1 holds y offsets. Every cell starts at 256.
     */
    public final void initSlot(int slot)
    {
        int maxCells = level.getPileCapacity(slot);
        ownerGrid[slot] = new int[2][maxCells];
        ownerCells[slot] = new int[maxCells];
        
        for (int i = 0; i < maxCells; i++)
        {
            ownerCells[slot][i] = 256;
         }
        
        initOwner(slot, 0, -1);
        layoutSlot(slot, false);
    }
    
    /**
     * The absolute position is the slot origin plus the cell offset. The returned array is shared,
     * so a caller must copy it before calling again.
     */
    public final int[] getSlotOffset(int slot, int offset)
    {
        choiceWidths[0] = choiceGrid[slot][0] + ownerGrid[slot][0][offset];
        choiceWidths[1] = choiceGrid[slot][1] + ownerGrid[slot][1][offset];
        
        return choiceWidths;
    }
    
    /**
     * The background is painted before ownerScores changes because paintSlot sizes its clip from
     * ownerScores. This way the old extent is cleared, and then the cards are painted with the new
     * count.
     */
    public final void setSlotTarget(int slot, int count)
    {
        paintSlot(slot, 2);
        ownerScores[slot] = count;
        paintSlot(slot, 1);
    }
    
    /**
     * With notify false, only the value changes and nothing is repainted.
     */
    public final void clearSlotTarget(int slot, boolean notify)
    {
        if (notify)
        {
            paintSlot(slot, 2);
         }
        
        ownerScores[slot] = -1;
        
        if (notify)
        {
            paintSlot(slot, 1);
         }
     }
    
    /**
     * Repaints one slot; coord 0 paints background and cards, 1 only the cards, 2 only the background.
     */
    public final void paintSlot(int slot, int coord)
    {
        // Painting is skipped while hidden, rebuilding or paused, when the slot's origin y is
        // negative, and for background-only requests on non-mode-0 slots while pendingShow is set.
        if (pendingHide || rebuilding || choiceGrid[slot][1] < 0 || (pendingShow && coord == 2 && ownerIds[slot] != 0) || paused)
        {
            return;
        }
        
        int[] columnFree = ownerGrid[slot][0];
        int[] columnOne = ownerGrid[slot][1];
        int x0 = choiceGrid[slot][0];
        int y0 = choiceGrid[slot][1];
        
        int maxX = 0;
        int maxY = 0;
        int minX = 0;
        int minY = 0;
        
        // total is the full step count; visible is the same unless ownerScores limits it, and last
        // is the final index drawn.
        int total = level.pileSize[slot];
        int visible = level.pileSize[slot];
        
        if (ownerScores[slot] != -1) 
        {
            visible = ownerScores[slot];
         }
        
        int last = visible - 1;
        
        // With nothing visible, outside mode 4, the clip is the first cell's column, stretched
        // down to the last step's y when the slot has steps.
        if (visible <= 0 && ownerIds[slot] != 4)
        {
            if (level.pileSize[slot] > 0)
            {
                minX = maxX = columnFree[0];
                minY = columnOne[0];
                maxY = columnOne[total - 1];
            }
            else
            {
                minX = maxX = columnFree[0];
                minY = maxY = columnOne[0];
             }
         }
        else
        {
            switch (ownerIds[slot])
            {
                case 0: 
                    // Bounds start at 0, so the slot origin is always inside the clip. Width and
                    // height use maxX and maxY plus a cell, plus pad = stepCounts / 14 (28 steps
                    // give 2), and the height also adds computeDrift.
                    int pad = level.pileSize[slot] / 14;
                    
                    for (int i = 0; i <= last; i++)
                    {
                        maxX = Math.max(columnFree[i], maxX);
                        minX = Math.min(columnFree[i], minX);
                        minY = Math.min(minY, columnOne[i]);
                        maxY = Math.max(maxY, columnOne[i]);
                    }
                    
                    SolitaireCanvas.backGraphics.setClip(x0 + minX, y0 + minY, maxX + cellWidth + pad, maxY + cellHeight + pad + slotCapacity(slot));
                    
                    if (coord == 0 || coord == 2)
                    {
                        paintBackdrop(SolitaireCanvas.backGraphics, true);
                     }

                     if (coord == 0 || coord == 1)
                    {
                        drawSlot(slot, SolitaireCanvas.backGraphics, false);
                        SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.width, SolitaireCanvas.height);
                     }
                    
                    // Mode 0 returns here without reaching the common clip below; the full clip is
                    // restored only on the card-drawing path.
                    return;
                
                case 1: 
                    // A vertical strip from the first to the last of all steps, not just the
                    // visible ones.
                    minX = maxX = columnFree[0];
                    minY = columnOne[0];
                    maxY = columnOne[total - 1];
                    break;
                
                case 2: 
                    // Covers the next up to three positions after the current items, capped at
                    // capacity. With 5 items and capacity 24, indices 5 to 7 are used; y stays at
                    // 0.
                    int itemCount = level.pileSize[slot];
                    int fan = level.getPileCapacity(slot);
                    int fanEnd = Math.min(fan, itemCount + 3);
                    
                    for (int i = itemCount; i < fanEnd; i++)
                    {
                        maxX = Math.max(columnFree[i], maxX);
                        minX = Math.min(columnFree[i], minX);
                    }
                    
                    minY = maxY = 0;
                    break;
                
                case 3: 
                    // One cell when a single cell is visible, otherwise 9 pixels taller. The
                    // background here is drawn with drawSlots(..., false).
                    if (last == 0)
                    {
                        SolitaireCanvas.backGraphics.setClip(x0 + columnFree[0], y0 + columnOne[0], cellWidth, cellHeight);
                     }
                    else
                    {
                        SolitaireCanvas.backGraphics.setClip(x0 + columnFree[0], y0 + columnOne[0], cellWidth, cellHeight + 9);
                     }

                     if (coord == 0 || coord == 2)
                    {
                        paintBackdrop(SolitaireCanvas.backGraphics, false);
                     }

                     if (coord == 0 || coord == 1)
                    {
                        drawSlot(slot, SolitaireCanvas.backGraphics, false);
                     }

                     SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.width, SolitaireCanvas.height);
                    
                    break;
                
                // Bounds cover all 28 cells (1 + 2 + ... + 7), whatever the visible count.
                case 4: 
                    int index = 0;
                    
                    // Cards laid out as a triangle of seven rows
                    for (int rowIdx = 0; rowIdx < 7; rowIdx++)
                    {
                        for (int colIdx = 0; colIdx < rowIdx + 1; colIdx++)
                        {
                            int px = columnFree[index];
                            int py = columnOne[index];
                            
                            if (px < minX)
                            {
                                minX = px;
                            }
                            
                            if (px > maxX)
                            {
                                maxX = px;
                            }
                            
                            if (py < minY)
                            {
                                minY = py;
                             }
                            
                            if (py > maxY)
                            {
                                maxY = py;
                             }
                            
                            index++;
                        }
                     }
                    break;
                
                default:
                    break;
            }
         }
        
        // The common clip is the bounding box of the offsets plus one cell, relative to the slot
        // origin. drawSlot receives pendingShow as its flag.
        SolitaireCanvas.backGraphics.setClip(x0 + minX, y0 + minY, maxX - minX + cellWidth, maxY - minY + cellHeight);

         if (coord == 0 || coord == 2)
        {
            paintBackdrop(SolitaireCanvas.backGraphics, true);
         }

         if (coord == 0 || coord == 1)
        {
            drawSlot(slot, SolitaireCanvas.backGraphics, pendingShow);
            SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.width, SolitaireCanvas.height);
         }
     }

/*
 * Lays out and draws the card piles (slots) of a game screen and runs a scripted tutorial over
 * them. initOwner and layoutSlot write per-card x and y offsets into ownerGrid[i][0] and
 * ownerGrid[i][1], relative to the slot origin in choiceGrid[i], and drawSlot reads them back to
 * place each card with drawCell. Each layout change is wrapped in paintSlot(i, 2) before and
 * paintSlot(i, 1) after. The tutorial starts with startLevel, then loadTutorialStep rebuilds each
 * page from /res/tutor.pak. handleKeyEvent pages through it, and its timers fire execStep on 6-int
 * records from GameResources.constInts35, where columns are action, delay, three arguments and trigger
 * event.
 */
	/**
	 * Rebuilds the y offsets of a kind-1 slot so the whole pile fits above panelHeight(). Cards
	 * sit 9 px apart when they fit, face-down cards are squeezed when they don't, and a locked
	 * layout that keeps the resolveTarget card visible is used when even 2 px spacing overflows.
	 */
	public void layoutSlot(int pile, boolean repaint) {
		if (ruleActive)
			return;
		// A pending show forces the repaint bracket even when the caller passed false.
		if (repaint |= pendingShow)
			paintSlot(pile, 2);
		int cardHeight = cellHeight;
		int step = 9;
		if (!ownerFlags[pile]) {
			int y = 0;
			int count = level.pileSize[pile];
			int xOffsets[] = ownerGrid[pile][0];
			int yOffsets[] = ownerGrid[pile][1];
			switch (ownerIds[pile]) {
			case 1:
				ownerLocks[pile] = false;
				if (count > 0) {
					// Opens the paint bracket once so the closing paintSlot(pile, 1) at the end
					// always pairs with it.
					if (!repaint)
						paintSlot(pile, 2);
					repaint = true;
					// room is the height left below the slot origin. Example: cellHeight 20 and 10
					// cards need 20 + 9*9 = 101 px, so with room = 80 the pile is compressed.
					int room = getFooterY() - choiceGrid[pile][1];
					if (cardHeight + (count - 1) * step > room) {
						int faceDown = 0;
						for (int card = 0; card < count; card++)
							if (!level.isCardRevealedAt(pile, card))
								faceDown++;

						int faceUp = count - faceDown;
						// room taken by the top card and the stacked face-up cards
						int base = cardHeight;
						// With a face-up top card, base covers the top card plus 9 px per other
						// face-up card. Otherwise the top card is taken out of faceDown, because base
						// already holds its height.
						int top = level.getTopIndex(pile);
						if (level.isCardRevealedAt(pile, top))
							base += (faceUp - 1) * step;
						else
							faceDown--;
						// Gives the spacing per face-down card, with a floor of 2. It stays at 9
						// when no face-down cards remain to spread.
						int spacing = step;
						if (faceDown > 0)
							if ((spacing = (room - base) / faceDown) < 2)
								spacing = 2;
						int squeezedHeight = faceDown * spacing;
						// Even with that spacing, the run overflows, so the slot is locked. Cards up
						// to index faceDown are packed 2 px apart, the focus card keeps 9 px of face
						// showing, and the top card is pinned at room - cellHeight.
						if (base + squeezedHeight > room) {
							ownerLocks[pile] = true;
							int focus = resolveTarget(pile);
							int gaps = faceUp - 2;
							int gapRoom = room - squeezedHeight - cardHeight - step;
							// A focus card strictly inside the spread run takes an extra 9 px and
							// removes one of the gaps sharing gapRoom.
							if (focus > faceDown && focus < count - 1) {
								gapRoom -= step;
								gaps--;
							}
							int gapsBeforeFocus = focus - faceDown;
							if (gapsBeforeFocus > 0)
								gapsBeforeFocus--;
							int focusOffset = gapsBeforeFocus * gapRoom / gaps;
							int gapIndex = 0;
							int runStart = faceDown * 2 + step;
							int focusY = runStart + focusOffset;
							int topY = room - cardHeight;
							int previousY = 0;
							int previousRawY = 0;
							// gapWidth is the whole-pixel gap. The first narrowGaps gaps use gapWidth
							// and later ones use gapWidth + 1, so the gaps add up to gapRoom exactly.
							int gapWidth = gapRoom / gaps;
							int narrowGaps = gaps - gapRoom % gaps;
							for (int card = 0; card < count; card++) {
								int cardY;
								if (card <= faceDown)
									cardY = card * 2;
								else if (card == focus)
									cardY = runStart + focusOffset;
								else if (card == level.getTopIndex(pile))
									cardY = topY;
								else {
									int rawY;
									if (gapWidth < 2)
										rawY = runStart + (gapRoom * gapIndex) / gaps;
									else if (gapIndex < narrowGaps)
										rawY = runStart + gapWidth * gapIndex;
									else
										rawY = (runStart + gapWidth * narrowGaps + (gapWidth + 1)
												* (gapIndex - narrowGaps));
									if (card > focus && focus != faceDown)
										rawY += step;
									cardY = rawY;
									// A position within 2 px of the previous card collapses onto
									// it, or it is pushed 2 px past it. This keeps every visible
									// sliver at least 2 px.
									if (gapIndex > 0)
										if (cardY - previousY < 2)
											cardY = previousY;
										else if (cardY - previousRawY <= 2)
											cardY = 2 + previousY;
									// Cards within 2 px of the focus card or the top card snap
									// onto it, so no sliver thinner than 2 px is left next to
									// them.
									if (card < focus && focusY - cardY < 2)
										cardY = focusY;
									else if (card > focus && topY - cardY < 2)
										cardY = topY;
									previousRawY = rawY;
									gapIndex++;
								}
								xOffsets[card] = 0;
								yOffsets[card] = cardY;
								previousY = cardY;
							}

							break;
						}
						// Spreads the remainder of (room - base) over the cards. Example: 62 px over
						// 6 face-down cards gives spacing = 10 and remainder 2, so wideFrom = 4.
						// Cards with index below 4 step 10 px and the rest step 11 px, while face-up
						// cards always step 9 px.
						for (int wideFrom = faceDown > 0 ? faceDown - (room - base) % faceDown : 0, card = 0; card < count; card++) {
							xOffsets[card] = 0;
							yOffsets[card] = y;
							if (level.isCardRevealedAt(pile, card))
								y += step;
							else if (card < wideFrom)
								y += spacing;
							else
								y += spacing + 1;
						}

						break;
					}
					for (int card = 0; card < count; card++) {
						xOffsets[card] = 0;
						yOffsets[card] = y;
						if (level.isCardRevealedAt(pile, card))
							y += step;
						else
							y += step;
					}

				}
				break;

			default:
				break;
			}
			// Every index past the top card, up to cardTotal, copies the top card's offset, or 0,0
			// when the slot is empty, so those entries sit on the top card.
			if (ownerIds[pile] == 1) {
				int topOffset[] = (new int[] { 0, 0 });
				int top = level.getTopIndex(pile);
				if (count > 0) {
					topOffset[0] = xOffsets[top];
					topOffset[1] = yOffsets[top];
				}
				for (int card = top + 1; card < level.getPileCapacity(pile); card++) {
					xOffsets[card] = topOffset[0];
					yOffsets[card] = topOffset[1];
				}

			}
		}
		if (repaint)
			paintSlot(pile, 1);
	}

	public int cellFilled(int i, int j) {
		if (ownerCells[i][j] == 0)
			return 0;
		else
			return 1;
	}

	/**
	 * Uses ownerTimers[i] as the focus index only when it lies in [0, pileSize). A value of -1 or
	 * an out-of-range value falls back to the top card.
	 */
	public int resolveTarget(int i) {
		if (ownerTimers[i] >= 0
				&& ownerTimers[i] < level.pileSize[i])
			return ownerTimers[i];
		else
			return level.getTopIndex(i);
	}

	/**
	 * Only kind-0 slots report a value: one per full 8 cards. For example, 17 cards give 2, which
	 * drawSlot turns into two edge lines.
	 */
	public int slotCapacity(int i) {
		if (ownerIds[i] == 0)
			return level.pileSize[i] / 8;
		else
			return 0;
	}

	/**
	 * Draws slot pile at its choiceGrid origin. topOnly limits most kinds to repainting only their
	 * last card. ownerScores[pile], when not -1, replaces the card count used.
	 */
	public void drawSlot(int pile, Graphics graphics, boolean topOnly) {
		int xOffsets[] = ownerGrid[pile][0];
		int yOffsets[] = ownerGrid[pile][1];
		int originX = choiceGrid[pile][0];
		int originY = choiceGrid[pile][1];
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int drawCount = game.drawCount;
		int count = level.pileSize[pile];
		if (ownerScores[pile] != -1)
			count = ownerScores[pile];
		// An empty slot draws the placeholder for the current difficulty. The image comes from
		// resources, or from buttonImages when cell 0 is filled, with frameRects overlays chosen
		// by choiceIndexes.
		if (count <= 0 && ownerIds[pile] != 4) {
			int filled = cellFilled(pile, 0);
			Sprite resourceImage = resources.loadImage(7 + drawCount);
			Sprite buttonImage = buttonImages[drawCount];
			if (filled == 0)
				resourceImage.drawRegion(graphics, originX, originY, 0, 0, cellWidth, cellHeight, 20);
			else
				buttonImage.drawRegion(graphics, originX, originY, 0, 0, cellWidth, cellHeight, 20);
			if (choiceIndexes[pile] != 0) {
				// Columns 4 and 5 of a frameRects row offset the overlay from the slot origin, and
				// columns 0 to 3 are passed as the region.
				if (filled == 0)
					resourceImage.drawRegion(graphics, originX + GameResources.byteBlocks[0][4], originY + GameResources.byteBlocks[0][5], GameResources.byteBlocks[0][0], GameResources.byteBlocks[0][1], GameResources.byteBlocks[0][2], GameResources.byteBlocks[0][3], 20);
				else
					buttonImage.drawRegion(graphics, originX + GameResources.byteBlocks[0][4], originY + GameResources.byteBlocks[0][5], GameResources.byteBlocks[0][0], GameResources.byteBlocks[0][1], GameResources.byteBlocks[0][2], GameResources.byteBlocks[0][3], 20);
				if (choiceIndexes[pile] != 1) {
					int overlay = choiceIndexes[pile] - 1;
					if (filled == 0)
						resourceImage.drawRegion(graphics, originX + GameResources.byteBlocks[overlay][4], originY + GameResources.byteBlocks[overlay][5], GameResources.byteBlocks[overlay][0], GameResources.byteBlocks[overlay][1], GameResources.byteBlocks[overlay][2], GameResources.byteBlocks[overlay][3], 20);
					else
						buttonImage.drawRegion(graphics, originX + GameResources.byteBlocks[overlay][4], originY + GameResources.byteBlocks[overlay][5], GameResources.byteBlocks[overlay][0], GameResources.byteBlocks[overlay][1], GameResources.byteBlocks[overlay][2], GameResources.byteBlocks[overlay][3], 20);
				}
			}
			return;
		}
		switch (ownerIds[pile]) {
		case 0: // '\0'
		case 3: // '\003'
		{
			// Kinds 0 and 3 draw only the top card. Kind 3 also draws card 0 first and moves the
			// top card 9 px lower.
			int top = count - 1;
			choiceOffsets[0] = originX;
			choiceOffsets[1] = originY;
			if (ownerIds[pile] == 3) {
				int bottomCard = level.pileCards[pile][0];
				drawCard(graphics, originX + xOffsets[0], originY + yOffsets[0], bottomCard,
						cellFilled(pile, 0) != 0, 0);
				choiceOffsets[1] += 9;
				if (top == 0)
					return;
			}
			int topCard = level.pileCards[pile][top];
			drawCard(graphics, originX + xOffsets[top], originY + yOffsets[top], topCard,
					cellFilled(pile, top) != 0, 0);
			// Draws one offset pair of shadow lines per 14 cards. For example, 30 cards give 2
			// lines, right of and below the card.
			int shadowLines = level.pileSize[pile] / 14;
			int shadowColor = GameScreen.levelMasks[drawCount];
			for (int line = 0; line < shadowLines; line++) {
				graphics.setColor(shadowColor);
				graphics.drawLine(choiceOffsets[0] + line, choiceOffsets[1]
						+ cellHeight + line, choiceOffsets[0] + line
						+ cellWidth, choiceOffsets[1] + cellHeight + line);
				graphics.drawLine(choiceOffsets[0] + cellWidth + line,
						choiceOffsets[1] + line, choiceOffsets[0]
								+ cellWidth + line, choiceOffsets[1] + line
								+ cellHeight - 1);
			}

			// Below the top card, slotCapacity lines alternate between the two levelMasksExtra
			// colours.
			int edgeTop = choiceOffsets[1] + yOffsets[count - 1] + cellHeight;
			int edge = slotCapacity(pile) - 1;
			while (edge >= 0) {
				graphics.setColor(levelMasksExtra[edge % 2]);
				graphics.drawLine(originX, edgeTop + edge, originX + cellWidth - 1, edgeTop + edge);
				edge--;
			}
			break;
		}

		case 1: // '\001'
		{
			int last = count - 1;
			// Skips drawing entirely unless the box from the first card to the bottom of the last
			// card meets the clip rectangle.
			if (originX + xOffsets[0] <= clipX + clipWidth && originX + xOffsets[0] + cellWidth >= clipX
					&& originY + yOffsets[0] <= clipY + clipHeight && originY + yOffsets[count - 1] + cellHeight >= clipY) {
				int card;
				if (topOnly)
					card = count - 1;
				else
					card = 0;
				for (; card < count; card++) {
					int mode;
					// Every card except the last gets mode 1 in drawCell.
					if (card < last)
						mode = 1;
					else
						mode = 0;
					int cardId = level.pileCards[pile][card];
					drawCard(graphics, originX + xOffsets[card], originY + yOffsets[card], cardId,
							cellFilled(pile, card) != 0, mode);
				}

			}
			break;
		}

		case 2: // '\002'
		{
			int first = 0;
			// Only the last three cards are drawn, because initOwner fans kind-2 cards in groups
			// of three.
			if (count > 3)
				first = count - 3;
			int card;
			if (topOnly)
				card = count - 1;
			else
				card = first;
			for (; card < count; card++) {
				int cardId = level.pileCards[pile][card];
				drawCard(graphics, originX + xOffsets[card], originY + yOffsets[card], cardId,
						cellFilled(pile, card) != 0, 0);
			}

			break;
		}

		case 4: // '\004'
		{
			if (topOnly) {
				int top = level.pileSize[pile] - 1;
				if (top != -1 && level.pileCards[pile][top] != -1
						&& !level.isCardDirtyAt(pile, top)
						&& top != ownerScores[pile]) {
					int cardId = level.pileCards[pile][top];
					drawCard(graphics, originX + xOffsets[top], originY + yOffsets[top], cardId,
							cellFilled(pile, top) != 0, 0);
				}
			} else {
				// Walks a triangle of 7 rows where row r holds r + 1 cards, 28 in all. It skips
				// ids of -1, locked cards, and the index held in ownerScores[pile].
				int card = 0;
				for (int row = 0; row < 7; row++) {
					for (int column = 0; column < row + 1; column++) {
						if (level.pileCards[pile][card] != -1
								&& !level.isCardDirtyAt(pile, card)
								&& card != ownerScores[pile]) {
							int cardId = level.pileCards[pile][card];
							drawCard(graphics, originX + xOffsets[card], originY + yOffsets[card],
									cardId, cellFilled(pile, card) != 0, 0);
						}
						card++;
					}

				}

			}
			break;
		}
		}
	}

	/**
	 * Sets starting offsets for slot pile by kind. fanStart goes to ownerCounts[pile], and
	 * firstCard, when not -1, is the first index to fan in kind 2.
	 */
	public void initOwner(int pile, int fanStart, int firstCard) {
		paintSlot(pile, 2);
		ownerCounts[pile] = fanStart;
		int xOffsets[] = ownerGrid[pile][0];
		int yOffsets[] = ownerGrid[pile][1];
		int baseY = 0;
		int rowY = 0;
		int capacity = level.getPileCapacity(pile);
		switch (ownerIds[pile]) {
		case 0: // '\0'
			for (int card = 0; card < capacity; card++) {
				xOffsets[card] = 0;
				// Raises cards 1 px per 8 so the stack shows depth. Index 7 sits at -1 and index
				// 15 at -2.
				yOffsets[card] = baseY - (card + 1) / 8;
			}

			break;

		case 3: // '\003'
			xOffsets[0] = 0;
			yOffsets[0] = baseY;
			for (int card = 1; card < capacity; card++) {
				xOffsets[card] = 0;
				yOffsets[card] = 9 - (card + 1) / 8;
			}

			break;

		case 2: // '\002'
			int cycleStart = fanStart;
			if (firstCard != -1)
				cycleStart = firstCard;
			else
				firstCard = 0;
			// From index cycleStart, x cycles 0, 8, 16. Example: with cycleStart = 5, cards 5, 6,
			// 7 and 8 get 0, 8, 16 and 0. Earlier cards stay at 0, and when firstCard is -1 the
			// loop starts at 0.
			for (int card = firstCard; card < capacity; card++) {
				int x;
				if (card >= cycleStart)
					x = (card - cycleStart) % 3 * 8;
				else
					x = 0;
				xOffsets[card] = x;
				yOffsets[card] = baseY;
			}

			break;

		case 4: // '\004'
			int iconWidth = getIconWidth();
			int card = 0;
			for (int row = 0; row < 7; row++) {
				for (int column = 0; column < row + 1; column++) {
					// Centres each row on the slot origin, with rows 11 px apart. For example,
					// with iconWidth 10, row 2 gets x = -12, 0 and 12.
					xOffsets[card] = (-row * (iconWidth + 2)) / 2
							+ column * (iconWidth + 2);
					yOffsets[card] = rowY;
					card++;
				}

				rowY += 11;
			}

			break;

		default:
			break;
		}
		paintSlot(pile, 1);
	}

	public void setOwnerTimer(int i, int j) {
		// Re-layout runs only when the value changes, and is skipped in layoutMode 2.
		if (j != ownerTimers[i]) {
			ownerTimers[i] = j;
			if (gameType != 2)
				layoutSlot(i, true);
		}
	}

	public void startTutorial(int i) {
		initialized = false;
		animationSpeed = 0;
		saveOffset = i;
		saveDirty = showHint;
		setMode(0);
		setTileCount(1);
		// Short tutorials start at screen 0 with scrollOffset 0. Full ones begin on an intro page
		// (saveCount -1) with scrollOffset 1, so page parity decides when saveCount advances.
		saveCount = saveDirty ? 0 : -1;
		scrollOffset = saveDirty ? 0 : 1;
		loadTutorialStep();
	}

	public void loadTutorialStep() {
		// i is the global screen number: the stageSizes of earlier stages plus saveCount. The text
		// id j is 1 for the intro page and 2 + i otherwise.
		int i = ownerSizeBefore(saveOffset) + saveCount;
		int j = saveCount == -1 ? 1 : 2 + i;
		int c1 = i < 0 ? '\0' : GameResources.constInts36[i];
		saveLoaded = saveCount != -1;
		boolean flag = saveOffset == 2 && (saveDirty || saveCount >= 0);
		newGame();
		switch (saveOffset) {
		case 1: // '\001'
			level.setHintsEnabled(false);
			break;

		case 0: // '\0'
			level.emptyFirst = false;
			level.wasteAllowed = false;
			setPileState(1, 2);
			break;

		case 7: // '\007'
			level.setHintsEnabled(false);
			break;

		case 8: // '\b'
			level.setAutoMove(true);
			break;

		case 2: // '\002'
			level.wasteAllowed = false;
			break;
		}
		selectDefault();
		if (saveDirty)
			showMessage(j, animationSpeed, stepCount(), tileCount,
					!saveDirty, flag);
		else
			showMessage(j, animationSpeed, stepCount(), tileCount,
					!saveDirty, flag);
		if (saveCount != -1)
			try {
				// The pak file is read into saveBuffer once, and ownerActive records that it is
				// cached.
				if (!ownerActive) {
					InputStream inputstream = getClass()
							.getResourceAsStream("/res/tutor.pak");
					int got = 0;
					int part;
					while (got < saveBuffer.length
							&& (part = inputstream.read(saveBuffer, got, saveBuffer.length - got)) > 0)
						got += part;
					ownerActive = true;
					inputstream.close();
				}
				// a table of 2-byte offsets precedes the screen records
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						saveBuffer);
				// Reads the little-endian 16-bit entry c1 from the offset table, skips that far,
				// then discards two bytes before level.readState parses the screen state.
				bytearrayinputstream.skip(2 * c1);
				int k = bytearrayinputstream.read();
				k += bytearrayinputstream.read() << 8;
				bytearrayinputstream.skip(k);
				k = bytearrayinputstream.read();
				k = bytearrayinputstream.read();
				k = 0;
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				level.loadState(datainputstream);
			} catch (Exception exception) {
			}
		else {
			level.initDeal();
		}
		// In stage 0, pile 1 is laid out again with all but its last three cards unfanned.
		if (saveOffset == 0)
			initOwner(1, Math.max(0,
					level.pileSize[1] - 3), -1);
		(new StringBuffer()).append("tutScreen ").append(saveCount).toString();
		if (animationSpeed > 0)
			refreshAllSlots();
		saveTime = -1L;
		saveStart = -1L;
		saveEnd = -1L;
		// Only the action page of each screen runs its script. saveIndex is set to the screen's
		// first record by summing stageCounts, and a zero delay in column 1 fires it at once. Any
		// other delay arms saveTime.
		if (saveLoaded && animationSpeed % 2 != scrollOffset) {
			saveIndex = 0;
			for (int l = 0; l < i; l++)
				saveIndex += GameResources.constInts38[l];

			if (GameResources.constInts35[1 + 6 * saveIndex] == 0)
				execStep(true);
			else
				saveTime = SolitaireCanvas.currentTime();
		}
		if (animationSpeed > 0)
			paintBoard(SolitaireCanvas.backGraphics, true);
	}

	public int ownerSizeBefore(int i) {
		int j = 0;
		for (int k = 0; k < i; k++)
			j += GameResources.constInts37[k];

		return j;
	}

	public void completeStep() {
		if (game.altMode) {
			initialized = false;
			SolitaireCanvas.instance.showScreen(31, saveOffset, -1);
		} else {
			tipVisible = false;
			game.winsByType[saveOffset]++;
			SolitaireCanvas.animating = true;
			game.screenId = 6;
		}
	}

	/**
	 * Event 20 carries menu commands. Other events step the tutorial script and then go to
	 * dispatchAll, except 22 and 23, which are refused.
	 */
	public boolean handleKeyEvent(int i, int j, int k) {
		if (i == 20) {
			switch (j) {
			case 1002:
				if (tileCount > 0)
					setTileCount(tileCount - 1);
				break;

			case 1003:
				// A short tutorial offers choices 0 to 1, and a full one offers 0 to 2.
				if (tileCount < (saveDirty ? 1 : 2))
					setTileCount(tileCount + 1);
				break;

			case 1008:
				switch (tileCount) {
				default:
					break;

				case 1: // '\001'
					if (pendingShow)
						pendingShow = false;
					// Example for a full tutorial, with scrollOffset 1: page 1 moves saveCount
					// from -1 to 0 and shows state, page 2 keeps saveCount 0 and runs its script,
					// and page 3 moves to screen 1.
					if (animationSpeed + 1 < stepCount()) {
						animationSpeed++;
						if (animationSpeed % 2 == scrollOffset)
							saveCount++;
						loadTutorialStep();
						break;
					}
					initialized = true;
					SolitaireCanvas.recordMove(14, 0, 0);
					completeStep();
					break;

				case 2: // '\002'
					initialized = true;
					SolitaireCanvas.recordMove(14, 0, 0);
					completeStep();
					break;

				case 0: // '\0'
					if (animationSpeed > 0) {
						animationSpeed--;
						// Going back undoes the saveCount step that the forward move into the
						// current page made.
						if (animationSpeed % 2 == 1 - scrollOffset)
							saveCount--;
						loadTutorialStep();
						break;
					}
					break;
				}
				break;

			case 1009:
				SolitaireCanvas.recordMove(14, 0, 1);
				SoundManager.playSoundWithLoop(1, -1);
				resetState(true);
				if (saveDirty) {
					SolitaireCanvas.restoreMoveMark();
					SolitaireCanvas.instance.showScreen(31, saveOffset, -1);
				} else
					SolitaireCanvas.instance.showScreen(3, -1, -1);
				break;
			}
			return true;
		}
		if (i == 22 || i == 23)
			return false;
		if (!saveLoaded)
			return false;
		// A hint fires after the record's delay (column 1). Once the hint has armed saveStart, the
		// move itself runs 1200 ms later.
		if (saveTime != -1L
				&& SolitaireCanvas.currentTime() - saveTime >= (long) GameResources.constInts35[1 + 6 * saveIndex])
			execStep(true);
		else if (saveStart != -1L
				&& SolitaireCanvas.currentTime() - saveStart >= 1200L)
			execStep(false);
		// A record with no trigger event (column 5 is -1) ends with resetOrder 1800 ms after it
		// ran.
		if (GameResources.constInts35[5 + 6 * saveIndex] == -1 && saveEnd != -1L
				&& SolitaireCanvas.currentTime() - saveEnd >= 1800L) {
			resetOrder();
			saveEnd = -1L;
		}
		// When the incoming event matches the record's trigger, the next record starts with its
		// delay timer.
		if (saveTime == -1L && GameResources.constInts35[5 + 6 * saveIndex] != -1
				&& i == GameResources.constInts35[5 + 6 * saveIndex]) {
			saveIndex++;
			saveTime = SolitaireCanvas.currentTime();
		}
		return handleKeyAll(i, j, k);
	}

	/**
	 * With first true, most actions select and hint the move and arm saveStart, so handleKeyEvent
	 * later calls back with false to perform it. Columns 2 to 4 hold the arguments.
	 */
	public void execStep(boolean first) {
		(new StringBuffer()).append("tcExec ").append(first).toString();
		saveTime = -1L;
		saveStart = -1L;
		saveEnd = SolitaireCanvas.currentTime();
		int record = 6 * saveIndex;
		int firstArg = GameResources.constInts35[2 + record];
		int secondArg = GameResources.constInts35[3 + record];
		int thirdArg = GameResources.constInts35[4 + record];
		switch (GameResources.constInts35[0 + record]) {
		default:
			break;

		case 0: // '\0'
			if (first) {
				layoutPrestartDeal();
				finishTurn();
			}
			break;

		case 1: // '\001'
		case 2: // '\002'
			int card = secondArg != -1 ? secondArg : level.getTopIndex(firstArg);
			if (first) {
				saveStart = SolitaireCanvas.currentTime();
				selectSlot(firstArg, card, false, false);
				showHintRun(firstArg, card, thirdArg,
						GameResources.constInts35[record] != 1 ? -1 : level.getTopIndex(thirdArg));
			} else {
				timeFlag = true;
				tryPick(firstArg, card, thirdArg, -1);
				timeFlag = false;
			}
			break;

		case 3: // '\003'
			if (first) {
				saveStart = SolitaireCanvas.currentTime();
				selectSlot(firstArg, secondArg, false, false);
				collectMovableCards(firstArg, secondArg, true);
			} else {
				findBestMove();
			}
			break;

		case 4: // '\004'
			// When thirdArg is 0, the hint is skipped and the move is done at once, followed by
			// resetOrder.
			if (first && thirdArg != 0) {
				saveStart = SolitaireCanvas.currentTime();
				selectSlot(firstArg, secondArg, false, false);
				showHint(firstArg, secondArg);
			} else {
				tryMoveCards(firstArg, secondArg, false);
				if (thirdArg == 0)
					resetOrder();
			}
			break;

		case 5: // '\005'
			if (first)
				collectHints();
			break;

		case 6: // '\006'
			if (first)
				advanceCycle();
			break;

		case 7: // '\007'
			if (first)
				markHintMoves(firstArg, secondArg, thirdArg != 0);
			break;

		case 8: // '\b'
			resetOrder();
			break;

		case 9: // '\t'
			int top = level.getTopIndex(firstArg);
			if (first) {
				int cardId = level.pileCards[firstArg][top];
				for (int target = 2; target <= 5; target++) {
					int targetTop = level.getTopIndex(target);
					if (targetTop != -1) {
						int targetCardId = level.pileCards[target][targetTop];
						// Hints toward the first pile 2 to 5 whose top card shares the suit and
						// either outranks the card or has rank 1. With no match, saveStart stays
						// -1 and no follow-up move fires.
						if (level.cardSuitBits[cardId] == level.cardSuitBits[targetCardId]
								&& (level.cardValue[cardId] < level.cardValue[targetCardId] || level.cardValue[targetCardId] == 1)) {
							saveStart = SolitaireCanvas.currentTime();
							selectSlot(firstArg, top, false, false);
							showHintRun(firstArg, top, target, targetTop);
							return;
						}
					}
				}

			} else {
				timeFlag = true;
				tryPick(firstArg, top, 1, -1);
				timeFlag = false;
			}
			break;
		}
	}

	/**
	 * One page per screen state and one per script, plus the intro page in full mode.
	 */
	public int stepCount() {
		if (saveDirty)
			return 2 * GameResources.constInts37[saveOffset];
		else
			return 1 + 2 * GameResources.constInts37[saveOffset];
	}

/*
 * The members of the lost eighth part, as the other parts call them. Each one is the counterpart
 * of the method of the same job in SolitaireGame or SolitaireTable (the other version of this
 * role), carried over with this class's names: phase is lastDrawn, the game is gameType, the
 * cursor pile and card are hoverIndex and lastIndex, the picked pile and card playerScore and
 * playerLives, the drop target playerLevel and playerSpeed, the pending quick move cooldown and
 * the remembered pile for up and down keys scoreIndex.
 */
    /**
     * Runs before a game starts on screen 6: loads the game images and the card faces the first
     * time (initialized), then builds the piles of the given layout. Returns true when a quit
     * interrupted loading.
     */
    public final boolean needsRestart() {
        if (loadBaseImages() || loadImages()) {
            return true;
        }
        initialized = true;
        return false;
    }

    /**
     * Called by the canvas whenever screen 6 is shown: the piles of the layout are built and reset.
     */
    public final void startGame(int layout) {
        setupLevel(layout);
        restartGame();
    }

    /**
     * The first start of a game runs its tutorial: tipVisible marks it, and screen 2001 runs the
     * pages (startTutorial) once advanceTo has returned.
     */
    public final void rebuildLayout() {
        tipVisible = true;
        game.screenId = 2001;
    }

    /**
     * Continues the saved game: the saved board comes back, the clock goes on from the saved play
     * time, and the game is checked for its end.
     */
    public final void resumeSavedGame() {
        SoundManager.stopSounds();
        newGame();
        try { game.loadGame(); } catch (Exception e) { }
        nextSpawn = SolitaireCanvas.currentTime() - lastFrameTime;
        restartGame();
        refreshAllSlots();
        resumeStep();
        selectDefault();
        setMode(1);
        if (!finishGame(false)) {
            enterPause();
        }
    }

    /**
     * Deals a new game. With flag false the deal of the last game (spawnInterval) is dealt again.
     */
    public final void restart(boolean flag) {
        newGame();
        nextSpawn = SolitaireCanvas.currentTime();
        lastFrameTime = 0L;
        gameScore = 0;
        bet = 0;
        runningScore = 0;
        if (flag) {
            spawnInterval = SolitaireCanvas.randomInt(16777215) + SolitaireCanvas.currentTime();
            level.undoCount = 0;
        }
        SolitaireCanvas.random.setSeed(spawnInterval);
        level.layoutCards(gameType);
        resumeStep();
        restartGame();
        refreshAllSlots();
        setMode(0);
        selectDefault();
        if (gameType == 0) {
            initOwner(1, 0, -1);
        }
        if (!flag) {
            setPhase(1);
            return;
        }
        if (game.showHints) {
            layoutPrestartDeal();
            int step = 0;
            if (game.foundationTops[4] != -1) {
                step = game.foundationTops[4] + 1;
            }
            beginPlay();
            closeLevel(Math.min(game.totalPoints, GameResources.shortValues[gameType * 6 + step + 1]), GameResources.shortValues[gameType * 6]);
            return;
        }
        layoutPrestartDeal();
        finishTurn();
        SoundManager.playSound(2);
    }

    /**
     * Starts the deal animation of the cards collected by layoutPrestartDeal; without animation
     * (flashing off) the cards are put in place at once.
     */
    public final void finishTurn() {
        if (gridCells > 0) {
            gridOffset = gridCells;
            popBonus();
            setPhase(0);
            for (int pile = 0; pile < level.pileTotal; pile++) {
                setSlotDirty(pile, true);
            }
            if (!flashing) {
                applyUndo();
                return;
            }
        } else {
            setPhase(1);
        }
    }

    /**
     * Ends the deal: the cards still travelling are put on their piles at once, the piles are laid
     * out again and play starts.
     */
    public final void applyUndo() {
        if (lastDrawn == 0) {
            for (int pile = 0; pile < level.pileTotal; pile++) {
                layoutSlot(pile, false);
            }
            steps = 0;
            if (gridOffset > 0) {
                gridOffset--;
                while (gridOffset >= 0) {
                    int pile = gridTimers[gridOffset];
                    int count = level.pileSize[pile];
                    level.moveCards(pile, gridRows, gridColumns + gridOffset, 1, count, false, true);
                    level.setCardFaceUp(gridFlags[gridOffset], pile, count);
                    gridOffset--;
                }
                restartGame();
                refreshAllSlots();
            }
            setPhase(1);
            nextSpawn = SolitaireCanvas.currentTime();
            for (int pile = 0; pile < level.pileTotal; pile++) {
                setSlotDirty(pile, false);
            }
        }
        dirty = false;
    }

    /**
     * Takes the top card of a pile back to the deal pile (gridRows) for the deal animation and
     * remembers where it lies; false for the deal pile itself or an empty pile.
     */
    public final boolean dealNextCard(int pile) {
        int count = level.pileSize[pile];
        if (pile != gridRows && count > 0) {
            int card;
            if (level.isFoundation(pile)) {
                card = count - 1;
            } else {
                card = level.getTopIndex(pile);
            }
            gridTimers[gridCells] = pile;
            gridFlags[gridCells] = level.isCardRevealedAt(pile, card);
            SolitaireCanvas.copyPos(cardPositions[gridCells], getSlotOffset(pile, card));
            level.moveCards(gridRows, pile, card, 1, -1, false, false);
            gridCells++;
            return true;
        }
        return false;
    }

    /**
     * Shows the next hint of the cycle; false when there is none.
     */
    public final boolean advanceCycle() {
        if (bonusPoints == -1) {
            bonusCount = 0;
            findHint();
        }
        if (bonusCount > 0) {
            bonusPoints++;
            if (bonusPoints >= bonusCount) {
                bonusPoints = 0;
            }
            int total = bonusCount;
            bonusCount = 0;
            findHint();
            bonusCount = total;
            return true;
        }
        return false;
    }

    /**
     * Enters the automatic finish (phase 3) once the engine reports that the game can be finished
     * by itself.
     */
    public final void enterPause() {
        if (lastDrawn != 3 && level.isWon()) {
            setPhase(3);
            hintTime = SolitaireCanvas.currentTime();
            selectedRow = -1;
            selectedColumn = -1;
        }
    }

    public final void resumeStep() {
        displayedScore = gameScore;
        setPauseLimit(lastFrameTime);
    }

    /**
     * Starts the win: the animations stop, the piles are laid out and the sparkles begin.
     */
    public final void showResults() {
        enterFinal();
        setPhase(4);
        moveSpeed = 0;
        clearSlots();
        refreshAllSlots();
        redrawAll = true;
        animateNext();
    }

    /**
     * Records an award level for a result (time, wins, streak, percentage, bet) that reaches the
     * thresholds of constBytes04 (5 levels per award, constBytes02 levels in use); the award shows
     * after the win through scoreParts.
     */
    public final boolean updateBest(int award, int value, boolean atLeast) {
        boolean awarded = false;
        for (int step = 0; step < GameResources.constBytes02[award]; step++) {
            if ((atLeast && value >= GameResources.constBytes04[award * 5 + step] || !atLeast && value <= GameResources.constBytes04[award * 5 + step])
                    && (game.foundationTops[award] == -1 || step > game.foundationTops[award])) {
                scoreParts[award] = step;
                game.foundationTops[award] = step;
                awarded = true;
            }
        }
        return awarded;
    }

    /**
     * Whether moving from one pile to the other puts a card onto a foundation of this game.
     */
    public final boolean isInRange(int fromPile, int toPile) {
        switch (gameType) {
            case 0:
                return toPile >= 2 && toPile <= 5 && (fromPile < 2 || fromPile > 5);
            case 1:
                return toPile >= 4 && toPile <= 7 && (fromPile < 4 || fromPile > 7);
            case 2:
                return toPile == 5;
            case 3:
                return toPile >= 0 && toPile <= 3 && (fromPile < 0 || fromPile > 3);
            case 4:
                return toPile >= 2 && toPile <= 5;
            case 5:
                return toPile == 1;
            case 6:
                return toPile == 8 && fromPile != 7;
            case 7:
                return toPile == 8;
            case 9:
                return toPile >= 0 && toPile <= 3;
            case 10:
                return toPile >= 0 && toPile <= 3 && (fromPile < 0 || fromPile > 3);
            case 11:
                return toPile >= 1 && toPile <= 4 && (fromPile < 1 || fromPile > 4);
            default:
                return false;
        }
    }

    /**
     * Tries the cursor pile's card (or each of its cards for -1) on the piles of the ranges, pairs
     * of first and last pile ended by 65535; with flag set only non-empty piles are tried.
     */
    public final boolean findMatchingCell(int[] ranges, int card, boolean flag) {
        int pile = hoverIndex;
        if (level.getTopIndex(pile) != -1) {
            for (int i = 0; ranges[i] != '\uffff'; i += 2) {
                for (int target = ranges[i]; target <= ranges[i + 1]; target++) {
                    if (!flag || level.pileSize[target] > 0) {
                        if (card == -1) {
                            for (int c = 0; c < level.pileSize[pile]; c++) {
                                if (tryPick(pile, c, target, -1)) {
                                    hintCount = target;
                                    return true;
                                }
                            }
                        } else if (tryPick(pile, card, target, -1)) {
                            hintCount = target;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries the cursor card, then every card of the cursor pile, as the start of a run onto the
     * piles of the ranges (findMatchingRun).
     */
    public final boolean findMatchingAny(int[] ranges, int maxRun) {
        int pile = hoverIndex;
        if (lastIndex != -1 && findMatchingRun(lastIndex, ranges, maxRun)) {
            return true;
        }
        for (int card = 0; card < level.pileSize[pile]; card++) {
            if (findMatchingRun(card, ranges, maxRun)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the run starting at card onto a non-empty pile of the ranges unless it already lies
     * in sequence (rule 1, up to maxRun cards), or onto a foundation; some games also to empty
     * piles.
     */
    public final boolean findMatchingRun(int card, int[] ranges, int maxRun) {
        if (card != -1) {
            int pile = hoverIndex;
            for (int i = 0; ranges[i] != '\uffff'; i += 2) {
                for (int target = ranges[i]; target <= ranges[i + 1]; target++) {
                    if (level.pileSize[target] > 0 && (card == 0 || !level.isCardRevealedAt(pile, card - 1) || !level.isValidSequence(pile, maxRun, card - 1, pile, card, 1, 2))
                            && tryPick(pile, card, target, -1)) {
                        return true;
                    }
                    if (isInRange(pile, target) && tryPick(pile, card, target, -1)) {
                        return true;
                    }
                }
                if (gameType == 3 || gameType == 7 || gameType == 8 || gameType == 10) {
                    for (int target = ranges[i]; target <= ranges[i + 1]; target++) {
                        if (card > 0 && (!level.isCardRevealedAt(pile, card - 1) || !level.isValidSequence(pile, maxRun, card - 1, pile, card, 1, 2))
                                && tryPick(pile, card, target, -1)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the card can take the cursor: in phase 1 a card that can start a move, in phase 2
     * the picked card itself or a legal target for it.
     */
    public final boolean canSelectCell(int pile, int card) {
        switch (lastDrawn) {
            case 1:
                if (card != -1 && isSlotLocked(pile) && ownerIds[pile] == 1 && level.isCardRevealedAt(pile, card)
                        && (gameType == 1 || gameType == 9 || gameType == 8 || gameType == 4 || gameType == 11) && level.canMoveTo(pile, -1)) {
                    return true;
                }
                return level.canMoveTo(pile, card);
            case 2:
                if (pile == playerScore && (card == -1 || card == playerLives) || level.canMoveCard(playerScore, playerLives, pile, card)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public final int findFirstMovable(int pile) {
        int found = -1;
        for (int card = 0; card < level.pileSize[pile]; card++) {
            if (level.canMoveTo(pile, card)) {
                found = card;
                break;
            }
        }
        return found;
    }

    /**
     * Moves the cursor for the direction keys 1000 (up) to 1003 (right): within a fanned pile, to
     * the nearest card of a triangle pile, or to the nearest pile in the key's direction found
     * with beginScan and scanCandidate. Returns true when the cursor moved.
     */
    public final boolean handleNavigation(int direction) {
        if (pauseRequested) {
            resetPauseFlag();
        }
        int pile = hoverIndex;
        int card = lastIndex;
        int current = hoverIndex;
        int[] origin = choiceGrid[current];
        int[] cardPoint;
        if (card != -1) {
            SolitaireCanvas.copyPos(choiceX, getSlotOffset(current, card));
            cardPoint = choiceX;
        } else {
            cardPoint = choiceGrid[current];
        }
        if (level.isFoundation(current) || ownerIds[current] == 2) {
            origin = cardPoint;
        }
        if (level.getPileType(current) == 1 && lastDrawn == 1) {
            switch (direction) {
                case 1000:
                    if (card > 0 && canSelectCell(pile, card - 1)) {
                        selectSlot(pile, card - 1, false, false);
                        return true;
                    }
                    break;
                case 1001:
                    if (card < level.getTopIndex(current) && canSelectCell(pile, card + 1)) {
                        selectSlot(pile, card + 1, false, false);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if (level.isFoundation(current) && (direction == 1002 || direction == 1003)) {
            beginScan(direction, cardPoint, true);
            for (int slot = 0; slot < level.getPileCapacity(current); slot++) {
                if (slot != card && canSelectCell(pile, slot)) {
                    scanCandidate(getSlotOffset(current, slot), slot, -1);
                }
            }
            if (getBestCoord(0) != -1) {
                selectSlot(pile, getBestCoord(0), !hasBestForward(), false);
                return true;
            }
        }
        switch (direction) {
            case 1000:
            case 1001:
                if (gameType == 0 && hoverIndex >= 7 && hoverIndex <= 12 && canSelectCell(1, -1)) {
                    scoreIndex = hoverIndex;
                    selectSlot(1, -1, false, direction == 1001);
                    return true;
                }
                if (gameType == 11 && hoverIndex >= 5 && hoverIndex <= 10 && canSelectCell(0, -1)) {
                    scoreIndex = hoverIndex;
                    selectSlot(0, -1, false, direction == 1001);
                    return true;
                }
                if (scoreIndex != -1 && gameType != 2) {
                    int first;
                    if (lastDrawn == 1) {
                        first = findFirstMovable(scoreIndex);
                    } else {
                        first = level.getTopIndex(scoreIndex);
                    }
                    if (lastDrawn == 1 || scoreIndex != pile) {
                        if (direction == 1001) {
                            selectSlot(scoreIndex, first, false, choiceGrid[scoreIndex][1] < origin[1]);
                        } else {
                            selectSlot(scoreIndex, level.getTopIndex(scoreIndex), false, choiceGrid[scoreIndex][1] > origin[1]);
                        }
                        scoreIndex = pile;
                    }
                    return true;
                }
                scoreIndex = pile;
                beginScan(direction, origin, true);
                for (int target = 0; target < level.pileTotal; target++) {
                    if (target != pile) {
                        if (level.isFoundation(target)) {
                            for (int slot = 0; slot < level.getPileCapacity(target); slot++) {
                                if (canSelectCell(target, slot)) {
                                    scanCandidate(getSlotOffset(target, slot), target, slot);
                                }
                            }
                        } else if (canSelectCell(target, -1)) {
                            scanCandidate(choiceGrid[target], target, -1);
                        }
                    }
                }
                if (getBestCoord(0) != -1) {
                    selectSlot(getBestCoord(0), getBestCoord(1), false, !hasBestForward());
                    return true;
                }
                if (level.getPileType(current) == 1 && lastDrawn == 1) {
                    switch (direction) {
                        case 1000:
                            selectSlot(pile, level.getTopIndex(current), false, false);
                            return true;
                        case 1001:
                            selectSlot(pile, findFirstMovable(pile), false, false);
                            return true;
                        default:
                            break;
                    }
                }
                break;
            case 1002:
            case 1003: {
                scoreIndex = -1;
                beginScan(direction, origin, false);
                for (int target = 0; target < level.pileTotal; target++) {
                    if (level.isFoundation(target)) {
                        for (int slot = 0; slot < level.getPileCapacity(target); slot++) {
                            if (canSelectCell(target, slot)) {
                                scanCandidate(getSlotOffset(target, slot), target, slot);
                            }
                        }
                    } else if (target != pile && canSelectCell(target, -1)) {
                        scanCandidate(choiceGrid[target], target, -1);
                    }
                }
                int savedForward = sizeWidths[0];
                int targetPile = getBestCoord(0);
                int targetCard = getBestCoord(1);
                if (targetPile != -1) {
                    if (lastDrawn == 1 && (gameType == 3 || gameType == 7 || gameType == 10)) {
                        beginScan(direction, cardPoint, true);
                        for (int c = 0; c < level.pileSize[targetPile]; c++) {
                            if (canSelectCell(targetPile, c)) {
                                scanCandidate(getSlotOffset(targetPile, c), c, -1);
                            }
                        }
                        targetCard = getBestCoord(0);
                    } else if (lastDrawn == 2 && playerScore == targetPile) {
                        targetCard = playerLives;
                    }
                    sizeWidths[0] = savedForward;
                    selectSlot(targetPile, targetCard, !hasBestForward(), false);
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Puts the cursor on a pile (or one of its cards; -1 picks the card the phase needs).
     */
    public final void selectSlot(int pile, int card, boolean fromBehind, boolean fromAbove) {
        if (card == -1 && !level.isFoundation(pile)) {
            switch (lastDrawn) {
                case 1:
                    card = level.getTopIndex(pile);
                    for (int i = 0; i < level.pileSize[pile]; i++) {
                        if (level.canMoveTo(pile, i)) {
                            card = i;
                            break;
                        }
                    }
                    break;
                case 2:
                    card = level.getTopIndex(pile);
                    break;
                default:
                    break;
            }
        }
        int kind = level.getPileType(pile);
        boolean dropMode = lastDrawn == 2 && pile != playerScore && (kind == 1 || kind == 4) && level.pileSize[pile] > 0;
        if (hoverIndex != pile) {
            skipTurn = true;
        }
        moveCursor(pile, card, fromBehind, fromAbove, dropMode);
        if (gameType != 6 && gameType != 4) {
            playerReady = ownerIds[pile] != 1 || level.canMoveTo(pile, card);
        }
    }

    /**
     * Moves the cursor onto the pile's card (or the pile origin for -1), 9 pixels lower when
     * dropping; the card under the cursor is kept in view (setOwnerTimer).
     */
    public final void moveCursor(int pile, int card, boolean wrapX, boolean wrapY, boolean lower) {
        if (pile != hoverIndex || card != lastIndex) {
            if (pile != hoverIndex && hoverIndex != -1 && !soundOn) {
                setOwnerTimer(hoverIndex, -1);
            }
            hoverIndex = pile;
            lastIndex = card;
            setOwnerTimer(pile, card);
        }
        int[] target = new int[2];
        if (card != -1) {
            SolitaireCanvas.copyPos(target, getSlotOffset(pile, card));
        } else {
            SolitaireCanvas.copyPos(target, choiceGrid[pile]);
        }
        if (lower) {
            target[1] += 9;
        }
        moveToward(target, wrapX, wrapY);
    }

    /**
     * Puts the cursor on the start pile of the game (GameResources.constInts34), in game 2 on
     * card 24 of it when that is still there.
     */
    public final void selectDefault() {
        int card = gameType == 2 ? 24 : -1;
        if (gameType == 2 && level.pileCards[GameResources.constInts34[gameType]][card] == -1) {
            selectSlot(3, -1, false, false);
            return;
        }
        selectSlot(GameResources.constInts34[gameType], card, false, false);
    }

    /**
     * After a move, puts the cursor back on the nearest card that can be played.
     */
    public final void selectNearest() {
        int pile = hoverIndex;
        if (level.isFoundation(pile)) {
            if (level.pileSize[pile] > 0) {
                int bestDistance = Integer.MAX_VALUE;
                int bestSlot = -1;
                int[] cursor = dropCounts;
                for (int slot = 0; slot < level.getPileCapacity(pile); slot++) {
                    if (level.pileCards[pile][slot] != -1 && !level.isCardDirtyAt(pile, slot) && slot != ownerScores[pile]) {
                        int[] point = getSlotOffset(pile, slot);
                        int distance;
                        if ((distance = (cursor[0] - point[0]) * (cursor[0] - point[0]) + (cursor[1] - point[1]) * (cursor[1] - point[1])) < bestDistance) {
                            bestDistance = distance;
                            bestSlot = slot;
                        }
                    }
                }
                selectSlot(hoverIndex, bestSlot, false, false);
            } else {
                selectSlot(0, -1, false, false);
            }
        } else {
            if (lastDrawn == 1 && lastIndex != -1) {
                for (int card = lastIndex; card >= 0; card--) {
                    if (level.canMoveTo(hoverIndex, card)) {
                        selectSlot(hoverIndex, card, false, false);
                        return;
                    }
                }
            }
            selectSlot(hoverIndex, -1, false, false);
        }
    }

}
