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
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Static frame counters shared by all instances; paintScreen increments entry 18 once per
     * call.
     */
    public static int[] frameCounts = new int[20];

    private static Sprite panelSprite;
    private static Sprite frameSprite;
    private static Sprite iconSprite;
    private static Sprite badgeSprite;
    private static Sprite markerSprite;

    // Card size in pixels
    private static int cellWidth;
    /**
     * Read by the shadow geometry in paintScreen to size the right and bottom shadow strips of a
     * card.
     */
    private static int cellHeight;

    private Game game = null;
    /**
     * Static and replaced on every startLevel call from Game.getInputHandler(), so all instances
     * see the latest level's piles, owners and revealed flags.
     */
    private static LevelState level = null;
    private Resources resources = null;

    /**
     * Cursor image for mode 1 when playerReady is false; sprite 4 replaces it when playerReady is
     * true.
     */
    public Sprite selectorImage;
    /**
     * Animated cursor for modes 3 and 4, drawn with animFrame[34] when playerReady is false.
     */
    public Sprite cursorImage;
    /**
     * Source of the highlighted menu-bar button (the one indexed by tileCount); sprite 2 supplies
     * the plain buttons.
     */
    public Sprite altBannerSprite;

    // String tables
    public StringTable headerText;
    public StringTable stringTable;
    public StringTable footerText;

    // Text lines shown in the overlay panels
    public String[] wrappedLines;
    /**
     * Added to the 24 pixel text area of the footer panel when paintFooter centres its lines.
     */
    public int textHeight;

    public long frameTicks;
    public long lastTicks;
    public long startTicks;
    public long elapsedTime;

    public int viewWidth;
    public int moveLimit;
    public int moveOffset;
    public int moveIndex;                   // current page (displayed as moveIndex + 1)
    /**
     * Highlighted menu-bar button: 0 left arrow, 1 right arrow, 2 the wide third button (drawn
     * only when hasMoved is set).
     */
    public int tileCount;
    /**
     * When set, the left button sits 7 pixels from the bar's left edge and the third button
     * appears on the right; otherwise the two arrows and the counter are centred.
     */
    public boolean hasMoved;
    /**
     * Compared with the parity of animationSpeed so that the menu-bar info text blinks.
     */
    public int scrollOffset;
    public int selectedIndex;               // height of the menu bar
    public int animationSpeed;
    /**
     * Cleared at the end of startLevel; if it is set while a fresh layout is built there,
     * close(true) is called.
     */
    public boolean reset;

    public boolean paused;

    public int displayedStep;               // number shown in the bottom bar
    public long lastInput;                  // time shown in the bottom bar
    public int steps;
    /**
     * Set by releaseCards and cleared by cancelPickUp.
     */
    public boolean flagUp;
    /**
     * True from pickUpCards until releaseCards or cancelPickUp.
     */
    public boolean soundOn;
    public int scoreValue;                  // cursor drawing mode
    /**
     * Pile under the cursor; moveToward checks its type and owner to decide whether the cursor
     * sits in its open or shifted position.
     */
    public int hoverIndex;
    public int lastIndex;
    /**
     * Current cursor position. moveToward either snaps it to the target or keeps it as the start
     * of a wrapped move.
     */
    public int[] dropCounts;
    /**
     * Shadow offset for held cards; the shadow strips are drawn scrollPos - 2 pixels wide, so the
     * value 4 that pickUpCards sets gives 2 pixel shadows.
     */
    public int scrollPos;
    /**
     * Last open state seen by moveToward; a change in it triggers the 7 pixel vertical cursor
     * shift in mode 1.
     */
    public boolean autoFinish;
    /**
     * Kind of the current move: 0 for a move shorter than 6 pixels, 1 for a longer move or a
     * pick-up, 2 for a release.
     */
    public int scrollCount;

    /**
     * Start position of the current move, copied from dropCounts when the move begins.
     */
    public int[] pieceCounts;
    /**
     * Destination of the current move; it can lie off screen when moveToward wraps the target
     * across an edge.
     */
    public int[] targetCounts;

    /**
     * Reset to 0 whenever moveToward starts a new move.
     */
    public int ruleLimit;
    /**
     * Set by moveToward to 32 for moves shorter than 16 pixels and to 16 for longer ones.
     */
    public int ruleCount;
    public boolean ruleActive;
    public int focusLimit;                  // pile of the picked-up cards
    public int columnCount;                 // first picked-up card in that pile
    public int cardsLeft;                   // number of picked-up cards
    /**
     * Chooses the overlay in paintScreen: 0 overlay, 1 info popup, 2 menu bar, 3 footer panel, 4
     * centred sprite; with -1 or 4 the bottom bar is drawn too.
     */
    public int stateCode;
    /**
     * 1 while the selector opened by openSelector is shown; closeSelector sets it back to 0.
     */
    public int scrollHeight;

    public static final int[] stepWidths = {4, 8, 12, 12, 8, 4};

    /**
     * Receives choiceWidths when the selector opens.
     */
    public int[] slotCounts;
    /**
     * Pile that the open selector belongs to.
     */
    public int pairCount;

    // Animation state per slot
    public int[] frameCount = new int[35];
    public boolean[] animActive = new boolean[35];
    public boolean[] animFinished = new boolean[35];
    public int[] animFrame = new int[35];
    public int[] animStep = new int[35];

    /**
     * Per animation slot: rowStates of -1 marks a free slot and 2004 is the state startSprite
     * gives; rowCells holds the card ids of the slot, boardCells the offset of each card, and
     * columnHeights the number of cards.
     */
    public int[] targetGrid;
    public int[] rowStates;
    public int[][] rowCells;
    public int[][][] boardCells;
    public int[] columnHeights;
    public int[][] columnPositions;
    public int[] columnOrder;
    /**
     * Both coordinate arrays receive the start position in startSprite; columnOrder is the shadow
     * offset of a slot, and columnSizes holds the two values passed to startSprite.
     */
    public int[][] columnCoords;
    public int[][] columnSizes;
    public int[] rowHeights;

    // Draw list: positions, element kinds and slot indices
    public int[][] rowBuffers = new int[32][2];
    /**
     * Element kinds read by paintScreen: 4 cursor, 1000 held cards, 1001 selector, 1002 an
     * animation slot whose index is in bufferOffsets.
     */
    public int[] bufferLengths = new int[32];
    public int[] bufferOffsets = new int[32];
    public int bufferCount;

    // Panel origins: [1] info popup, [2] menu bar, [3] footer panel
    public int[][] menuLayouts = {{6, 25, 95}, {6, 25, 110}, {0, 0}, {6, -66, -66}};

    // Vertical offset of the level label in the info popup
    private static int infoTextY = 23;
    /**
     * When set, moveToward keeps dropCounts as the move start (unless the mode is 4) instead of
     * snapping it to the target, and pickUpCards leaves scrollPos unchanged.
     */
    public boolean flashing;
    /**
     * Set by startLevel when the screen number is 12 or above.
     */
    public boolean showHint;
    /**
     * Cleared at the start of startLevel and returned at its end.
     */
    public boolean tipVisible;
    /**
     * Set when startLevel is called with -1, meaning the last level continues.
     */
    public boolean keepAlive;
    public int gridLimit;   // selected level index
    /**
     * Switches the cursor in modes 1, 3 and 4 to its alternate image.
     */
    public boolean playerReady;

    // Best candidates found by scanCandidate
    public int[] bestForward = new int[2];
    public int[] bestBackward = new int[2];

    // Scan settings set by beginScan
    public boolean scoreShown;
    /**
     * Direction sign: +1 searches toward larger coordinates, -1 toward smaller ones.
     */
    public int scoreX;
    /**
     * Index of the search axis (0 for x, 1 for y); scoreLimit is the index of the other axis.
     */
    public int scoreY;
    public int scoreLimit;

    // Scan origin and best distances so far
    public int[] positionArray = new int[2];
    /**
     * Main and cross distance of the best forward candidate, reset to Integer.MAX_VALUE so that
     * the first candidate always wins.
     */
    public int positionIndex;
    public int positionCount;
    /**
     * Main and cross distance of the best backward candidate; the main distance starts at 0
     * because backward candidates compete on the largest distance.
     */
    public int positionLimit;
    public int positionMark;

    public static int globalCounter;
    /**
     * Written only by setGlobalOnce, which keeps the first value.
     */
    public static boolean globalFlag;

    /**
     * Per row origin (x, y), written by layoutSlots.
     */
    public int[][] choiceGrid = (int[][]) null;

    public int[] choiceWidths = new int[2];
    /**
     * Scratch origin for the menu bar, rebuilt on every paintMenuBar call.
     */
    public int[] choiceOffsets = new int[2];

    // Card coordinates per pile: [pile][0] x values, [pile][1] y values
    public int[][][] ownerGrid = (int[][][]) null;

    /**
     * The value -1 keeps the menu-bar info text always visible instead of blinking.
     */
    public int saveCount;

    /**
     * While this is false, startLevel starts resource loading and may return early through
     * needsRestart.
     */
    private static boolean initialized = false;

    /**
     * Sets up a cursor move toward target. When flagA or flagB is set and the cursor was not
     * snapped, the target is mirrored across the screen edge so the cursor leaves one side and
     * comes back on the other. Example: width 240, cursor x 10, target x 230 gives a destination x
     * of -10.
     */
    public final void moveToward(int[] target, boolean flagA, boolean flagB) {
        Game.copyVector(this.targetCounts, target);

        // In mode 4 the cursor always snaps, and after a snap the edge checks below find no
        // difference, so wrapping happens only when flashing is set and the mode is not 4.
        if (!flashing || scoreValue == 4) {
            Game.copyVector(dropCounts, target);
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
        if (!Game.sameCell(dropCounts, this.targetCounts)) {
            Game.copyVector(pieceCounts, dropCounts);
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
        boolean open = level.getPileType(hoverIndex) != 1 || level.getPileOwner(hoverIndex) == -1 || lastIndex == level.getPileOwner(hoverIndex);

        // Shift the cursor vertically when the open state changes
        if (autoFinish != open && scoreValue == 1) {
            if (!open) {
                dropCounts[1] += 7;
                dropCounts[0] += 0;
            } else {
                dropCounts[1] -= 7;
                dropCounts[0] += 0;
            }
            Game.copyVector(pieceCounts, dropCounts);
            autoFinish = open;

            if (!flashing) {
                Game.copyVector(dropCounts, target);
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
        Game.copyVector(columnCoords[found], pos);
        Game.copyVector(columnPositions[found], pos);
        columnOrder[found] = 0;
        columnSizes[found][0] = valueA;
        columnSizes[found][1] = valueB;

        rowHeights[found] = 0;

        int slot = 0 + found;
        setSlotActive(slot, 16, true);
        if (seed % 12 < 6) {
            setSlotFlags(slot, false, true);
        } else {
            setSlotFlags(slot, false, false);
        }
        setSlotValue(slot, seed % frameCount[slot]);
    }

    // Maps a position that left the screen back onto it, following the current target
    public final int[] clampPosition(int[] pos) {
        int[] result;
        Game.copyVector(result = new int[2], pos);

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
        return Game.screenWidth;
    }

    public final int getViewHeight() {
        return Game.screenHeight;
    }

    /**
     * Spreads count columns with equal gaps and centres the block. Example: available width and
     * view width 176, count 7, cell width 20 gives gap (176 - 140) / 8 = 4 and startX (176 - 140 -
     * 24) / 2 = 6. Each of the level's rows takes its column and row index from shapes[k], which
     * needs at least level.rowCount entries; row y is 10 + row * (cell height + rowGap).
     */
    public final void layoutSlots(int count, short[][] shapes, int rowGap) {
        int cellW = getCellWidth();
        int cellH = getCellHeight();
        int gap = (getAvailableWidth() - count * cellW) / (count + 1);
        int startX = (getViewWidth() - count * cellW - (count - 1) * gap) / 2;

        for (int k = 0; k < level.rowCount; k++) {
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
        cardsLeft = level.countMovable(af, index);
        soundOn = true;
        scrollCount = 1;
        // Switches to state 2, which makes paintScreen draw the menu bar.
        changeState(2);
        focusPile(af, index);
        if (!flashing) {
            scrollPos = 4;
        }
    }

    public final void releaseCards() {
        ruleActive = false;
        soundOn = false;
        flagUp = true;
        // Marks the following move as a release so it is told apart from the pick-up move (1).
        scrollCount = 2;
    }

    public final void cancelPickUp() {
        soundOn = false;
        flagUp = false;
        // The pile is restored only while a pick-up is still pending.
        if (isPickupPending()) {
            restorePile(focusLimit, true);
        }
        scrollCount = 0;
    }

    public final void openSelector(int ar, int index) {
        computeOffsets(ar, index);
        Game.copyVector(slotCounts, choiceWidths);
        // Slot 32 is the selector's animation; it is restarted every time the selector opens.
        setSlotActive(32, 16, true);
        resetSlot(32);
        this.pairCount = ar;
        scrollHeight = 1;
        focusPile(ar, index);
    }

    public final void closeSelector() {
        // Only the flag is cleared; slot 32 keeps its animation state until the next openSelector.
        scrollHeight = 0;
    }

    // Board — full board rendering
    public final void paintScreen(Graphics graphics) {
        // Counted on every call, also while the menu paints instead of the board.
        frameCounts[18]++;

        int slotIdx = 0;

        MenuScreen menu = Game.getMenuScreen();
        Sprite.busy = false;

        // The board is drawn only when the game is not paused and the menu is not on screen 12;
        // otherwise the menu paints the whole screen. The prepared back buffer is copied with
        // TOP|LEFT anchoring (20).
        if (!this.paused && menu.screenId != 12) {
            graphics.drawImage(Game.backBuffer, 0, 0, 20);

            // Bottom bar with counter, time and difficulty icon
            if (stateCode == -1 && !this.paused || stateCode == 4) {
                int x0 = 0;
                int y0 = Game.screenHeight - 15;

                Sprite lo = resources.getSprite(6);
                lo.drawSprite(graphics, 10, y0, 20);

                lo = resources.getSprite(57);
                boolean savedAlt = lo.altBannerSprite;

                BitmapFont lg1 = resources.getFonts()[4];

                // Top and left of banner sprite 57 as paintBackdrop places it (bottom-centre
                // anchored at screen height - 3). The two drawRegion calls copy the matching piece
                // of the banner behind each text, so older digits are covered before new ones are
                // drawn.
                int lineGap = Game.screenHeight - 3 - lo.height;
                int boxX = (Game.screenWidth - lo.width) / 2;

                String empty = "";
                String scoreNum = Integer.toString(displayedStep);
                String scoreText = new StringBuffer().append(empty).append(scoreNum).toString();
                int scoreW = lg1.stringWidth(scoreText);
                // The score is right-aligned so that it ends 22 pixels from the right edge.
                int scoreX0 = Game.screenWidth - 22 - scoreW;

                int rowY = y0 + 1;

                // The sprite's flag is forced on for the two region copies and restored to its
                // saved value afterwards.
                lo.altBannerSprite = true;
                lo.drawRegion(graphics, scoreX0, rowY, scoreX0 - boxX, rowY - lineGap, scoreW, lg1.stringHeight(scoreText), 20);
                lg1.drawAligned(graphics, scoreText, scoreX0, rowY, 20, -1);

                String timeText = MenuScreen.formatTime(lastInput, true);
                // Measured on "00:00" so that the covered area has a fixed width whatever digits
                // the time has.
                int timeW = lg1.stringWidth("00:00");

                rowY = y0 + 1;
                lo.drawRegion(graphics, 22, rowY, 22 - boxX, rowY - lineGap, timeW, lg1.stringHeight(timeText), 20);
                lo.altBannerSprite = savedAlt;
                lg1.drawString(graphics, timeText, 22, rowY, -1);

                lo = resources.getSprite(3);
                // The icon frame follows game.difficulty and is drawn in the bottom-right corner.
                lo.loadImageFor(game.difficulty);
                lo.drawSprite(graphics, Game.screenWidth - lo.width, Game.screenHeight - lo.height - 1, 20);
            }

            // Shadows under the drawn elements
            graphics.setColor(0);
            for (int i2 = 0; i2 < bufferCount; i2++) {
                int[] pos = rowBuffers[i2];
                switch (bufferLengths[i2]) {
                    case 1000: {
                        int px = pos[0];
                        int py = pos[1];
                        int bx = px + scrollPos - 2;
                        int by = py + scrollPos - 2;

                        int lastStep;
                        // Index of the last held card, clamped to the pile. Example: pile size 8,
                        // first card 5, three cards gives 8, which drops to 7.
                        if ((lastStep = columnCount + cardsLeft) >= level.getPileSize(focusLimit)) {
                            lastStep--;
                        }
                        int yy;
                        // For level index 2 the shadow bottom is taken at the first card;
                        // otherwise the y spread from the first to the last held card in ownerGrid
                        // is added, so the shadow covers the whole fanned stack.
                        if (gridLimit == 2) {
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
                        Sprite lo = resources.getSprite(17);
                        lo.drawFrame(graphics, pos[0] + columnOrder[32], pos[1] + columnOrder[32], animFrame[32], 0);
                        break;
                    }
                    case 1002: {
                        slotIdx = bufferOffsets[i2];
                        int slotKey = 0 + slotIdx;

                        int off = columnOrder[slotIdx];
                        // A hidden slot shows sprite 17 as its shadow, with transform 128 when the
                        // slot is in state 2004 and selected.
                        if (isSlotHidden(slotIdx)) {
                            if (rowStates[slotIdx] == 2004 && isSlotSelected(slotKey)) {
                                Sprite lo = resources.getSprite(17);
                                lo.drawFrame(graphics, pos[0] + off, pos[1] + off, animFrame[slotKey], 128);
                                break;
                            }
                            Sprite lo = resources.getSprite(17);
                            lo.drawFrame(graphics, pos[0] + off, pos[1] + off, animFrame[slotKey], 0);
                        } else if (this.isInMotion(slotIdx)) {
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
            for (int i2 = 0; i2 < bufferCount; i2++) {
                int[] pos = rowBuffers[i2];
                switch (bufferLengths[i2]) {
                    case 4: {
                        // Cursor image by mode: 1 selector or sprite 4, 2 sprite 5, 3 and 4 the
                        // animated cursor or slot 34.
                        switch (scoreValue) {
                            case 1: {
                                if (this.playerReady) {
                                    resources.getSprite(4).drawFrame(graphics, pos[0], pos[1], 0, 20);
                                } else {
                                    this.selectorImage.drawFrame(graphics, pos[0], pos[1], 0, 20);
                                }
                                break;
                            }
                            case 2: {
                                resources.getSprite(5).drawFrame(graphics, pos[0], pos[1], 0, 20);
                                break;
                            }
                            case 3:
                            case 4: {
                                if (this.playerReady) {
                                    this.drawSlot(34, graphics, pos, 0);
                                } else {
                                    this.cursorImage.drawFrame(graphics, pos[0], pos[1], this.animFrame[34], 0);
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
                        for (int i3 = this.columnCount; i3 < this.columnCount + this.cardsLeft; i3++) {
                            int card = level.piles[this.focusLimit][i3];
                            this.drawCard(graphics, pos[0] + xs[i3] - xs[this.columnCount],
                                    pos[1] + ys[i3] - ys[this.columnCount], card, false, 0);
                        }
                        break;
                    }
                    case 1001: {
                        this.drawSlot(32, graphics, pos, 0);
                        break;
                    }
                    case 1002: {
                        slotIdx = bufferOffsets[i2];
                        int slotKey = 0 + slotIdx;
                        if (isSlotHidden(slotIdx)) {
                            if (rowStates[slotIdx] == 2004 && isSlotSelected(slotKey)) {
                                this.drawSlot(slotKey, graphics, pos, 128);
                            } else {
                                this.drawSlot(slotKey, graphics, pos, 0);
                            }
                        } else {
                            if (this.isInMotion(slotIdx)) {
                                // Only the first card; its flag is flipped while drawing unless the state is 2004
                                int card = this.rowCells[slotIdx][0];
                                // The revealed flag is flipped only while the card is drawn, so a
                                // moving card shows its other face (except in state 2004). The
                                // saved value is put back right after, so the level state is
                                // unchanged once drawing ends.
                                boolean wasActive = level.revealed[card];
                                if (rowStates[slotIdx] != 2004) {
                                    level.revealed[card] = !wasActive;
                                }
                                this.drawCard(graphics, pos[0] + boardCells[slotIdx][0][0],
                                        pos[1] + boardCells[slotIdx][0][1], card, false, 0);
                                level.revealed[card] = wasActive;
                            } else {
                                // All cards in the stack
                                for (int k = 0; k < this.columnHeights[slotIdx]; k++) {
                                    drawCard(graphics, pos[0] + boardCells[slotIdx][k][0],
                                            pos[1] + boardCells[slotIdx][k][1],
                                            rowCells[slotIdx][k], false, 0);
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
                    drawOverlay(graphics);
                    break;
                case 1: {
                    // Info popup over the board
                    this.drawInfo(graphics);

                    // The level frame of sprite 62 is drawn centred, infoTextY pixels below the
                    // popup's top.
                    int levelText = MenuScreen.getLevelIndex(moveLimit, moveOffset);
                    resources.getSprite(62).drawFrame(graphics, Game.screenWidth / 2,
                            menuLayouts[1][1] + infoTextY, levelText, 17);

                    menu.prepare();
                    menu.drawTop(graphics);
                    break;
                }
                case 2:
                    this.paintMenuBar(graphics);
                    break;
                case 3:
                    this.paintFooter(graphics);
                    break;
                case 4:
                    resources.getSprite(13).drawSprite(graphics,
                            Game.screenWidth / 2, Game.screenHeight / 2, 3);
                    break;
            }
        } else {
            menu.paint(graphics);
        }
    }

    // Draws the backdrop and, if requested, all card rows
    public final void paintBoard(Graphics graphics, boolean flag) {
        // Built and discarded
        new StringBuffer().append("New Draw ").append(flag).toString();

        // false here means the full background, border and banners are drawn as well.
        this.paintBackdrop(graphics, false);

        if (flag) {
            for (int i1 = 0; i1 < level.rowCount; i1++) {
                this.drawCardRow(i1, graphics, false);
            }
        }
    }

    // Title sprite and, unless flag is set, the full background with border
    public final void paintBackdrop(Graphics graphics, boolean flag) {
        // The bottom banner sprite; its placement here is the one paintScreen assumes when it
        // covers the bottom-bar text.
        Sprite lo = resources.getSprite(57);

        int difficultyValue = game.difficulty;

        // The title frame is sprite 10 plus the difficulty, drawn at the top centre (anchor 17 is
        // TOP|HCENTER).
        resources.getSprite(10 + difficultyValue).drawSprite(graphics, Game.screenWidth / 2, 4, 17);

        if (!flag) {
            MenuScreen.drawPanel(graphics, 0, 0, Game.screenWidth, Game.screenHeight, difficultyValue);

            // Drawn bottom-centre (anchor 33), 3 pixels above the screen bottom; sprite 56 goes in
            // the bottom-left corner (anchor 36).
            lo.drawSprite(graphics, Game.screenWidth / 2, Game.screenHeight - 3, 33);

            resources.getSprite(56).drawSprite(graphics, 0, Game.screenHeight, 36);

            // Black border
            graphics.setColor(0);
            graphics.drawRect(0, 0, Game.screenWidth - 1, Game.screenHeight - 1);
        }
    }

    // Info popup
    public final void drawInfo(Graphics graphics) {
        // Quoted level name followed by a label
        String title = new StringBuffer()
                .append("\"").append(this.headerText.getString(LevelInfo.levelNames[moveLimit])).append("\" ")
                .append(this.headerText.getString(137)).toString();

        int[] box = this.menuLayouts[1];
        this.drawBox(graphics, box, title);

        BitmapFont lg = resources.getFonts()[0];
        // The difficulty label is headerText entry 89 plus the level variant.
        int variant = MenuScreen.getLevelVariant(moveLimit, moveOffset);
        lg.drawAligned(graphics, this.headerText.getString(89 + variant),
                box[0] + 60, box[1] + 40, 17, -1);

        // Text lines, centred vertically in a 50 pixel area
        BitmapFont lg1 = resources.getFonts()[2];
        int count = this.wrappedLines.length;
        int lineH = lg1.getHeight() + 1;
        // Example: 3 lines of height 10 give an extra (50 - 30) / 2 = 10 pixels. With more lines
        // than fit, the offset turns negative and the text starts above the area.
        int startY = box[1] + 55 + (50 - count * lineH) / 2;
        for (int i3 = 0; i3 < count; i3++) {
            lg1.drawAligned(graphics, this.wrappedLines[i3],
                    box[0] + 60, startY + i3 * lineH, 17, -1);
        }
    }

    // Menu bar paint
    public final void paintMenuBar(Graphics graphics) {
        // The text shows on frames where animationSpeed's parity equals scrollOffset, so it
        // blinks; a saveCount of -1 keeps it always visible.
        boolean showText = (animationSpeed % 2 == scrollOffset) || (saveCount == -1);

        Game.copyVector(this.choiceOffsets, this.menuLayouts[2]);
        int[] bar;
        // The bar is selectedIndex pixels tall and sits flush with the screen bottom.
        this.choiceOffsets[1] = Game.screenHeight - this.selectedIndex;
        bar = this.choiceOffsets;

        this.drawGradientBar(graphics, bar, Game.screenWidth, this.selectedIndex);

        MenuScreen.drawPanel(graphics, bar[0], bar[1], Game.screenWidth, this.selectedIndex, 1);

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
            x2 = bar[0] + (Game.screenWidth - 71) / 2;
        }

        // Buttons come from sprite 2; the selected one (tileCount) from altBannerSprite
        Sprite lo = resources.getSprite(2);
        // Sprite 2 is a strip: source x 0 is the left arrow, 14 the right arrow, and 28 the 37
        // pixel third button.
        if (this.tileCount != 0) {
            lo.drawRegion(graphics, x2, bar[1], 0, 0, 14, lo.height, 0);
        } else {
            this.altBannerSprite.drawRegion(graphics, x2, bar[1], 0, 0, 14, lo.height, 0);
        }

        int x3 = x2 + 14 + 1;
        int y3 = bar[1];

        // Page counter
        MenuScreen.drawPanel(graphics, x3, y3 - 2, 41, 17, 1);
        graphics.setColor(5505024);
        // Fills the inside of the counter panel, leaving its 2 pixel frame visible.
        graphics.fillRect(x3 + 2, y3 + 2 - 2, 37, 13);
        BitmapFont lg = resources.getFonts()[0];
        // Shows the page as moveIndex + 1 out of countPieces(), centred by measuring the text.
        String counter = new StringBuffer().append(this.moveIndex + 1).append("/").append(this.countPieces()).toString();
        lg.drawAligned(graphics, counter, x3 + (41 - lg.stringWidth(counter)) / 2, y3 + 6, 6, -1);

        if (this.tileCount == 1) {
            this.altBannerSprite.drawRegion(graphics, x2 + 14 + 2 + 41, bar[1], 14, 0, 14, lo.height, 0);
        } else {
            lo.drawRegion(graphics, x2 + 14 + 2 + 41, bar[1], 14, 0, 14, lo.height, 0);
        }

        if (this.hasMoved) {
            if (this.tileCount == 2) {
                this.altBannerSprite.drawRegion(graphics,
                        bar[0] + Game.screenWidth - 7 - 37, bar[1], 28, 0, 37, lo.height, 0);
            } else {
                lo.drawRegion(graphics,
                        bar[0] + Game.screenWidth - 7 - 37, bar[1], 28, 0, 37, lo.height, 0);
            }
        }

        // Info text area
        if (showText) {
            BitmapFont lg1 = resources.getFonts()[2];
            int count = this.wrappedLines.length;
            int lineH = lg1.getHeight();
            // Lines start 14 pixels below the shifted bar top (plus the layout's y), drawn
            // LEFT|VCENTER (anchor 6) at 6 pixels in.
            int lineY = bar[1] + 7 + 7 + this.menuLayouts[2][1];
            for (int i6 = 0; i6 < count; i6++) {
                lg1.drawAligned(graphics, this.wrappedLines[i6],
                        bar[0] + 6, lineY, 6, -1);
                lineY += lineH;
            }
        }
    }

    public final void paintFooter(Graphics graphics) {
        int[] box = this.menuLayouts[3];
        this.drawBox(graphics, box, this.headerText.getString(162));

        BitmapFont lg = resources.getFonts()[2];
        int count = this.wrappedLines.length;
        int lineH = lg.getHeight() + 1;
        // Centres the lines in an area 24 + textHeight - 3 pixels tall that starts 14 pixels below
        // the box top.
        int startY = box[1] + 14
                + (24 + this.textHeight - 3 - count * lineH) / 2;
        for (int i3 = 0; i3 < count; i3++) {
            lg.drawAligned(graphics, this.wrappedLines[i3],
                    box[0] + 60, startY + i3 * lineH, 17, -1);
        }

        // Hint line near the bottom of the screen
        BitmapFont lg1 = resources.getFonts()[3];
        String s = this.headerText.getString(163);
        // The hint is centred across 120 pixels from the box's x, 25 pixels above the screen
        // bottom.
        lg1.drawString(graphics, s, box[0] + (120 - lg1.stringWidth(s)) / 2, Game.screenHeight - 25, 0);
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
        Game.copyVector(this.positionArray, origin);
        // -1 in the first component marks a best result as empty for getBestCoord and
        // hasBestForward.
        this.bestForward[0] = -1;
        this.bestForward[1] = -1;
        this.bestBackward[0] = -1;
        this.bestBackward[1] = -1;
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
        int cross = Game.abs(cand[scoreLimit] - positionArray[scoreLimit]);
        if (main > 0) {
            boolean pick = scoreShown
                    ? (main < positionIndex || (main == positionIndex && cross < positionCount))
                    : (cross < positionCount || (cross == positionCount && main < positionIndex));
            if (pick) {
                positionIndex = main;
                positionCount = cross;
                bestForward[0] = valueA;
                bestForward[1] = valueB;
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
                bestBackward[0] = valueA;
                bestBackward[1] = valueB;
            }
        }
    }

    // One component of the best result, forward preferred; -1 if nothing was found
    public final int getBestCoord(int axis) {
        // The forward result wins whenever one exists; the backward result is used only as a
        // fallback.
        if (bestForward[0] != -1) {
            return bestForward[axis];
        }
        if (bestBackward[0] != -1) {
            return bestBackward[axis];
        }
        return -1;
    }

    public final boolean hasBestForward() {
        if (bestForward[0] != -1) {
            return true;
        }
        return false;
    }

    public final void showMessageIndex(int index) {
        // Shows message kind 23 with the given index.
        showMessage(23, index, 0);
    }

    public final void setGlobalOnce(int value) {
        // Only the first call takes effect; nothing shown here clears globalFlag.
        if (globalFlag) return;
        globalCounter = value;
        globalFlag = true;
    }

    // Level transition; screen -1 continues the last level, 12 and above select level screen - 12
    public final boolean startLevel(int screen) {
        this.tipVisible = false;
        this.keepAlive = (screen == -1);
        this.showHint = (screen >= 12);

        // Frame counter and stack depth start at zero for every level start.
        Game.frameTick = 0;
        Game.stackTop = 0;

        if (!initialized) {
            Game.instance.startLoading(6 + Resources.resCounts[2], true, 1);
        }

        // level and resources are fetched on every call, not only the first, so the static level
        // always refers to the current handler.
        level = Game.getInputHandler();
        resources = Game.getResources();

        this.headerText = resources.getStrings()[0];
        this.stringTable = resources.getStrings()[1];
        this.footerText = resources.getStrings()[2];

        // If isDone() is true, setup stops before any level is chosen and false is returned.
        if (this.isDone()) {
            return false;
        }

        // -1 continues game.lastLevel; screen 12 or above selects level screen - 12 (screen 14
        // selects level 2); any other value ends the turn first and uses the screen number as the
        // level.
        if (this.keepAlive) {
            this.gridLimit = game.lastLevel;
        } else if (this.showHint) {
            this.gridLimit = screen - 12;
        } else {
            this.endTurn();
            this.gridLimit = screen;
        }

        game.selectMove(this.gridLimit);

        // The restart check runs only before initialization, after the level has been selected.
        if (!initialized && needsRestart()) return false;

        game.showScreen(6, this.gridLimit, -1);

        // A continued game starts directly, a normal selection with a nonzero play count restores
        // the saved game, and anything else (including every hint entry) builds a fresh layout.
        if (this.keepAlive) {
            this.startGame();
        } else if (!this.showHint && game.playCounts[this.gridLimit] != 0) {
            this.restoreGame(true);
        } else {
            rebuildLayout();
            if (this.reset) {
                this.close(true);
            }
        }

        this.reset = false;

        // The board is drawn into the back buffer that paintScreen copies, unless the debug option
        // is on and neither tipVisible nor keepAlive is set.
        if (!game.optionDebug || this.tipVisible || this.keepAlive) {
            this.paintBoard(Game.bufferGraphics, true);
        }

        // Returns tipVisible as the calls above left it; it was cleared at the top of this method.
        return this.tipVisible;
    }

}
