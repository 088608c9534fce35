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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static int[] frameCounts = new int[20];

    private static PakImage blankImage;
    private static PakImage frameImage;
    private static PakImage markerImage;
    private static PakImage highlightImage;
    private static PakImage arrowImage;
    private static PakImage digitFont;
    /**
     * One pre-rendered face per card index 0..51, filled by loadImages; drawCard copies from it
     * for face-up cards unless asked to compose the face directly.
     */
    private static PakImage[] cellImages = new PakImage[52];
    /**
     * The cached faces are sized from blankImage before the frame switch; afterwards loadImages
     * sets both values from frameImage, and drawCellPiece uses them to place the rank digit and
     * the arrow.
     */
    private static int cellWidth;
    private static int cellHeight;
    public static boolean dirty;
    private GameCanvas game = null;
    /**
     * Shared InputHandler fetched lazily by loadImages; drawCellPiece, setupLevel, restartGame and
     * resetRows all read it, so loadImages must have run before them.
     */
    private static InputHandler level = null;
    /**
     * Within this class it is assigned only by initAnimation, yet loadBaseImages, showRoundText,
     * drawCard, getFooterY and drawAnimFrame read it, so initAnimation must run first.
     */
    private ResourceManager resources = null;
    public PakImage selectorImage;
    public PakImage cursorImage;
    public PakImage[] buttonImages = new PakImage[3];
    public PakImage menuImage;
    public StringTable headerText;
    public StringTable stringTable;
    public StringTable footerText;
    public int stringIndex;
    public String[] wrappedLines;
    public boolean needsRedraw;
    public int clipMask;
    public int textHeight;
    public long lastTicks;
    public long startTicks;
    public int scrollLimit;
    public int scrollStep;
    public long elapsedTime;
    public long lastInput;
    public int selectCount;
    public int currentWidth;
    public int hintIndex;
    public int turnState;
    public long timerTicks;
    public int timerIndex;
    public int viewWidth;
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
    public int displayedStep;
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
    public int gridLimit;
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
    public int tileLimit;
    public int moveCount;
    public int moveRow;
    public int moveColumn;
    public long moveTime;
    public int moveDirection;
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
            level = GameCanvas.getInputHandler();
            level.prepare(1);
        }
        ResourceManager res = GameCanvas.getResources();
        frameImage = new PakImage(res.loadImage(64));
        blankImage = new PakImage(res.loadImage(65));
        digitFont = res.loadImage(68);
        arrowImage = res.loadImage(67);
        markerImage = res.loadImage(66);
        // Wraps the same image as markerImage but is shown at a different frame; drawCellPiece
        // picks it for two of the suit values.
        highlightImage = new PakImage(res.loadImage(66));
        highlightImage.setFrame(2);
        cellWidth = blankImage.width;
        cellHeight = blankImage.height;
        for (int index = 0; index < 52; index++) {
            level.faceUp[index] = true;
            Image image = Image.createImage(cellWidth, cellHeight);
            drawCellPiece(image.getGraphics(), 0, 0, index, 0);
            cellImages[index] = new PakImage(image);
            level.faceUp[index] = false;
            // Loading is polled only at indices 0, 13, 26 and 39. If it returns true here, the
            // later faces stay unbuilt and the frame switches below are skipped.
            if (index % 13 == 0 && GameCanvas.instance.tickLoading()) {
                return true;
            }
        }
        frameImage.setFrame(1);
        blankImage.setFrame(1);
        digitFont.setFrame(1);
        arrowImage.setFrame(1);
        markerImage.setFrame(1);
        highlightImage.setFrame(3);
        cellWidth = frameImage.width;
        cellHeight = frameImage.height;
        return false;
    }

    /**
     * Records which image the slot draws and maps the slot to itself. When flag is set it also
     * resets frame and step and sets frameCount to the image's length, halved for image 16: a
     * 12-entry image gives 12 frames, or 6 for that id.
     */
    public final void initAnimation(int index, int value, boolean flag) {
        if (resources == null) {
            resources = GameCanvas.getResources();
        }
        animImageIds[index] = value;
        animIndexes[index] = index;
        if (flag) {
            animFrame[index] = 0;
            animStep[index] = 0;
            frameCount[index] = (value != 16) ? resources.loadImage(value).length : (resources.loadImage(value).length / 2);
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
        long now = GameCanvas.getElapsedTime();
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
        achievementTimes[index] = GameCanvas.getElapsedTime();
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
        PakImage sprite;
        (sprite = resources.loadImage(animImageIds[index])).drawFrame(graphics, position[0], position[1], animFrame[index], flags);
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
        GameCanvas.copyVector(rowBuffers[bufferCount], values);
        bufferLengths[bufferCount] = index;
        bufferOffsets[bufferCount] = value;
        bufferCount++;
    }

    public final void resetSprites() {
        bufferCount = 0;
    }

    public final boolean isAtStart() {
        // Both timer fields at -1 act as the "not started" marker.
        if (timerIndex == -1 && timerTicks == -1L) {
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
        textHeight = wrappedLines.length * (font.getHeight() + 1);
        int totalHeight = 31 + textHeight;
        menuLayouts[3][1] = (GameCanvas.screenHeight - totalHeight >> 1) - 10;
        menuLayouts[3][2] = 24 + textHeight;
        needsRedraw = false;
    }

    private final void resetTimerAndClear() {
        // -1 is the same "no cooldown" value that initState sets.
        cooldown = -1L;
        clearStateCode();
        refreshScene(false);
        needsRedraw = false;
    }

    public final boolean isFinalScreen() {
        // True only while the pause prompt flag is set and the menu screen currently has id 8.
        if (pauseMenuShown && GameCanvas.getMenuScreen().id == 8) {
            return true;
        }
        return false;
    }

    public GameScreen(GameCanvas game) {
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
        resources.setGameImagesLoaded(true);
        if (menuImage == null) {
            menuImage = new PakImage(resources.loadImage(2));
            menuImage.setFrame(1);
        }
        GameCanvas instance = GameCanvas.instance;
        selectorImage = new PakImage(resources.loadImage(4));
        if (instance.tickLoading()) {
            return true;
        }
        cursorImage = new PakImage(resources.loadImage(15));
        if (instance.tickLoading()) {
            return true;
        }
        selectorImage.setFrame(1);
        if (instance.tickLoading()) {
            return true;
        }
        cursorImage.setFrame(1);
        if (instance.tickLoading()) {
            return true;
        }
        buttonImages[game.difficulty] = new PakImage(resources.loadImage(7 + game.difficulty));
        if (instance.tickLoading()) {
            return true;
        }
        buttonImages[game.difficulty].setFrame(1);
        if (instance.tickLoading()) {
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
        playerReady = true;
        hasWinner = false;
        redrawAll = false;
        globalFlag = false;
        GameCanvas.paused = false;
        GameCanvas.debugFlag = false;
        // A zero pair copied into dropCounts and targetCounts to clear them.
        int[] values = { 0, 0 };
        resetSprites();
        autoFinish = false;
        scoreValue = 0;
        hoverIndex = -1;
        lastIndex = -1;
        GameCanvas.copyVector(dropCounts, values);
        GameCanvas.copyVector(targetCounts, values);
        scrollPos = 0;
        scrollCount = 0;
        scrollHeight = 0;
        steps = 0;
        levelIndex = 0;
        elapsedFrames = 0;
        stepStart = 0L;
        displayedStep = 0;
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
        ownerLocks = new boolean[level.slotCount];
        choiceIndexes = new int[level.slotCount];
        choiceGrid = new int[level.slotCount][2];
        ownerIds = new int[level.slotCount];
        ownerCounts = new int[level.slotCount];
        ownerScores = new int[level.slotCount];
        ownerLevels = new int[level.slotCount];
        ownerTimers = new int[level.slotCount];
        ownerFlags = new boolean[level.slotCount];
        ownerGrid = new int[level.slotCount][][];
        ownerCells = new int[level.slotCount][];
        for (int slot = 0; slot < level.slotCount; ++slot) {
            resetSlot(slot, level.slotValue(slot));
            initSlot(slot);
        }
        switch (layout) {
            case 0: {
                applyLayout(7, new short[][] { { 0, 0 }, { 1, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[1] = 1;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                break;
            }
            case 1: {
                applyLayout(8, new short[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 7, 1 }, { 0, 0 } }, 10);
                // After applyLayout, slot 16 is moved to half the screen width and two icon
                // heights above the origin; this layout needs at least 17 slots.
                choiceGrid[16][0] = getWidth() / 2;
                choiceGrid[16][1] = -getIconHeight() * 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                choiceIndexes[6] = 2;
                choiceIndexes[7] = 2;
                break;
            }
            case 2: {
                applyLayout(7, new short[][] { { 3, 0 }, { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 6, 0 } }, 10);
                // Every slot except slot 0 is moved 94 pixels down after layout.
                for (int slot2 = 0; slot2 < level.slotCount; ++slot2) {
                    if (slot2 != 0) {
                        choiceGrid[slot2][1] += 94;
                    }
                }
                choiceIndexes[1] = 1;
                choiceIndexes[5] = 1;
                break;
            }
            case 3: {
                applyLayout(7, new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } }, 10);
                choiceIndexes[11] = 1;
                choiceIndexes[0] = 2;
                choiceIndexes[1] = 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                break;
            }
            case 4: {
                applyLayout(8, new short[][] { { 0, 0 }, { 1, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 7, 1 }, { 0, 0 } }, 17);
                // Slot 14 is placed the same way as slot 16 in layout 1, so this layout needs at
                // least 15 slots.
                choiceGrid[14][0] = getWidth() / 2;
                choiceGrid[14][1] = -getIconHeight() * 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                choiceIndexes[4] = 2;
                choiceIndexes[5] = 2;
                break;
            }
            case 5: {
                applyLayout(4, new short[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[1] = 1;
                break;
            }
            case 6: {
                applyLayout(7, new short[][] { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 }, { 2, 0 } }, 10);
                choiceIndexes[7] = 1;
                choiceIndexes[8] = 1;
                break;
            }
            case 7: {
                applyLayout(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);
                choiceIndexes[0] = 1;
                choiceIndexes[8] = 1;
                break;
            }
            case 8: {
                // Uses the same pairs as layout 7 but keeps the default choiceIndexes.
                applyLayout(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);
                break;
            }
            case 9: {
                applyLayout(5, new short[][] { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 } }, 10);
                break;
            }
            case 10: {
                // Same pairs and choiceIndexes as layout 3.
                applyLayout(7, new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } }, 10);
                choiceIndexes[11] = 1;
                choiceIndexes[0] = 2;
                choiceIndexes[1] = 2;
                choiceIndexes[2] = 2;
                choiceIndexes[3] = 2;
                break;
            }
            case 11: {
                applyLayout(6, new short[][] { { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 } }, 10);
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
        resetMoves();
        setMode(0);
        clearBoard();
        clearSlots();
        resetRows();
        clearTileOrder();
        prepareBoard();
        int count = level.slotCount;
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
        drawScene(GameCanvas.backGraphics, false);
        GameCanvas.getMenuScreen().show(9);
    }

    public final void hidePrompt(boolean flag) {
        promptVisible = false;
        pauseMenuShown = false;
        if (flag) {
            drawScene(GameCanvas.backGraphics, true);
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
            level.slotStates[index] = 1;
        }
        System.gc();
        steps = 0;
    }

    public final void refreshAllSlots() {
        for (int idx = 0; idx < level.slotCount; ++idx) {
            refreshSlot(idx, true);
        }
    }

    public final void resetPauseFlag() {
        pauseRequested = false;
        GameCanvas.pushStackEntry(9, 0, 0);
    }

    public final int getPanelWidth() {
        return getWidth() - 6;
    }

    public final int getFooterY() {
        if (game.screenId == 2001) {
            // The footer sits 3 pixels plus the height of image 56 above the bottom, and 6 more on
            // screen 2001. Example: height 208 and image height 20 give 185, or 179.
            return getHeight() - 3 - resources.loadImage(56).height - 6;
        }
        return getHeight() - 3 - resources.loadImage(56).height;
    }

    /**
     * Icon size comes from image 64, the same image loadImages uses for the card frame.
     */
    public final int getIconWidth() {
        return resources.loadImage(64).width;
    }

    public final int getIconHeight() {
        return resources.loadImage(64).height;
    }

    // Draws a card face (frame, suit marker, rank digit and optional arrow) or the card back.
    private static final void drawCellPiece(Graphics graphics, int x, int y, int index, int flags) {
        if (level.faceUp[index]) {
            frameImage.draw(graphics, x, y, 20);
            PakImage sprite;
            // highlightImage is used for suits 16 and 48, markerImage for the rest; the marker
            // frame is rank − 1, so ranks start at 1.
            if (level.suits[index] == 16 || level.suits[index] == 48) {
                sprite = highlightImage;
            } else {
                sprite = markerImage;
            }
            sprite.drawFrame(graphics, x + 2, y + 2, level.ranks[index] - 1, 20);
            // The suit value shifted right by 4 selects the digit and arrow frames: suit 48 gives
            // frame 3. Anchor 20 is TOP|LEFT and 33 is BOTTOM|HCENTER in MIDP Graphics.
            int value = level.suits[index] - 0 >> 4;
            digitFont.drawFrame(graphics, x + cellWidth - digitFont.width - 2, y + 2, value, 20);
            // Bit 0 of flags suppresses the arrow; loadImages passes 0, so the cached faces
            // include it.
            if ((flags & 0x1) == 0x0) {
                arrowImage.drawFrame(graphics, x + cellWidth / 2, y + cellHeight - 2, value, 33);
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
        if (!level.faceUp[index]) {
            resources.loadImage(65).draw(graphics, x, y, 20);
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
        GameCanvas.copyVector(choiceOffsets, position);
        choiceOffsets[1] += 7;
        drawGradientBar(graphics, choiceOffsets, 120, position[2]);
        BoxPainter.drawBox(graphics, position[0], position[1] + 7, 120, position[2], 1);
        PakImage sprite;
        (sprite = resources.loadImage(57)).drawRegion(graphics, x, position[1], (sprite.width - 106) / 2, 0, 106, 11, 20);
        sprite.drawRegion(graphics, x, position[1] + 11, (sprite.width - 106) / 2, 0, 106, 11, 20);
        BoxPainter.drawBox(graphics, x, position[1], 106, 22, 1);
        BitmapFont font;
        (font = resources.getFonts()[0]).drawString(graphics, text, x + (106 - font.stringWidth(text)) / 2, position[1] + 4, -1);
    }

}
