/*
 * Draws and animates the card table, keeping all of its state in static fields. Card faces are
 * pre-rendered once, piles are laid out into per-card offsets, and moving card groups, sparks, the
 * carried run and the cursor live in a 32-entry animation table backed by 35 frame slots. Each
 * frame, updateFrame advances the animations, drains the event queue kept by SolitaireCanvas into
 * SolitaireGame or the tutorial handler, and then calls drawLayers to record draw points. Paint
 * renders those points in a shadow pass and then a sprite pass, clipped to the union of dirty
 * rectangles unless needsRedraw asks for a full repaint. The constructor must run before
 * resetState, which writes the arrays it allocates, and prepareScreen must build the per-pile
 * layout before getCardPos, layoutPile or markPileDirty are used.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireTable {
    /**
     * Card sprites taken from GameResources by loadCardImages. cardFrame and cardFrameHi share
     * image 82 at different frames, and suits 16 and 48 draw their rank from cardFrameHi while the
     * other suits use cardFrame.
     */
    public static AnimatedImage cardBack;
    public static AnimatedImage cardSlot;
    public static AnimatedImage cardFrame;
    public static AnimatedImage cardFrameHi;
    public static AnimatedImage suitSprites;
    public static AnimatedImage rankSprites;
    /**
     * One pre-rendered face per card id 0 to 51, drawn by drawCardOrBack whenever a card's
     * highlight value is zero; it keeps the frames the sprites had during rendering, before
     * loadCardImages switches them.
     */
    public static AnimatedImage[] cardFaces = new AnimatedImage[52];
    /**
     * Set first from the card back during pre-rendering, then from frame 1 of the slot image;
     * layout, shadows and dirty rectangles all use the later values.
     */
    public static int cardWidth;
    public static int cardHeight;
    public static boolean initialized;
    /**
     * Owning canvas, set by the constructor; level, score, screenId and tutorialMode are read from
     * it, so most methods need the constructor to have run.
     */
    public static SolitaireCanvas canvas = null;
    public static GameModel model = null;
    /**
     * Fetched lazily by initSlot, but loadGameImages, paint and the layout helpers dereference it
     * directly, so it must be set before they run.
     */
    public static GameResources spriteBank = null;
    public static AnimatedImage gameIcon;
    public static AnimatedImage gameIconAlt;
    /**
     * Highlighted empty-pile image per level; loadGameImages fills only the entry of the current
     * canvas.level, and drawPile reads that same entry.
     */
    public static AnimatedImage[] cardBackStyles = new AnimatedImage[3];
    public static AnimatedImage toggleIcon;
    public static StringTable stringTable;
    public static StringTable menuStrings;
    public static StringTable helpStrings;
    /**
     * Id in menuStrings of the text that prepareHelp wraps when messageDirty is set.
     */
    public static int menuTextId;
    /**
     * Wrapped text of whichever dialog is showing; showOptions, showMenuScreen and prepareHelp
     * overwrite it, and the matching draw routine reads it.
     */
    public static String[] lines;
    public static boolean messageDirty;
    public static int inputMask;
    public static int textHeight;
    /**
     * Score tally: each lastX tracks counting progress toward its xValue target. drawStats prints
     * the targets themselves, gated by itemCount, plus displayScore for the total.
     */
    public static long lastBase;
    public static long baseValue;
    public static int lastWeight;
    public static int weightValue;
    public static long lastBonus;
    public static long bonusValue;
    public static int lastPenalty;
    public static int penaltyValue;
    /**
     * Total shown on the stats panel, counted from startScore toward canvas.score.
     */
    public static int displayScore;
    public static int startScore;
    /**
     * Time at which the current 400 ms pause began, or -1. countStep is the tick within a counting
     * run, or -1. isTimerIdle reports idle when both are -1.
     */
    public static long fadeStart;
    public static int countStep;
    /**
     * Rows of the stats panel revealed so far. drawStats shows values for rows below it plus the
     * total row, and once it is above 5 it prints canvas.score directly.
     */
    public static int itemCount;
    public static int selectedRow;
    public static int selectedCol;
    public static int pageIndex;
    public static int pageCount;
    public static int optionIndex;
    /**
     * Prompt panel layout: dialogWide adds a third button and moves the first one to the left
     * edge; dialogHeight is 55 or 85 px.
     */
    public static boolean dialogWide;
    public static int dialogHeight;
    /**
     * When set, updateFrame spends its next frame on the exit prompt instead of the table, or
     * returns at once while SolitaireCanvas.dealing holds.
     */
    public static boolean deferredExit;
    public static boolean dialogActive;
    /**
     * Hint replay data: the piles and first card indices whose cards blink, the number of pairs,
     * and the step of the blink sequence. replayTime times the 70 ms steps.
     */
    public static int[] replayPiles = null;
    public static int[] replayCols = null;
    public static int replayCount;
    public static int replayStep;
    public static long replayTime;
    /**
     * Counter printed at the bottom right of the table; elapsedTime is printed at the left as a
     * clock.
     */
    public static int timerTick;
    public static long elapsedTime;
    /**
     * First index of the ring over the 32 entries. updatePiles and drawLayers start here and wrap
     * around, so entries after it are drawn on top of those before it.
     */
    public static int pileCursor;
    /**
     * Set by endSelect. Once the cursor has been lowered, updateDealAnimation clears it and posts
     * event 9.
     */
    public static boolean pendingRepaint;
    public static boolean dragging;
    /**
     * Cursor mode: 0 hides the cursor, 1 and 2 draw a fixed icon, 2 also carries the dragged run,
     * and 3 and 4 animate slot 34 through timed frame tables.
     */
    public static int mode;
    public static int selectedPile;
    public static int selectedCard;
    /**
     * Current cursor point. slideFrom and slideTo are the ends of its slide; slideTo can lie one
     * screen beyond an edge when the slide wraps, and clampPos folds such points back.
     */
    public static int[] cursorPos;
    /**
     * Number of pixels the cursor and carried run are lifted, from 0 to 4; slideState 1 raises it
     * and slideState 2 lowers it.
     */
    public static int dragOffset;
    public static boolean cursorRaised;
    /**
     * Lift phase of the cursor: 0 at rest, 1 raising, 2 lowering.
     */
    public static int slideState;
    public static int[] slideFrom;
    public static int[] slideTo;
    /**
     * Slide progress out of 52 and its per-frame increment. The increment shrinks by one each
     * frame, so the slide slows down.
     */
    public static int slideProgress;
    public static int slideStep;
    /**
     * While true, layoutPile leaves every pile as it is; endSelect clears it.
     */
    public static boolean layoutLocked;
    /**
     * Run carried in mode 2: its pile, first card index and card count.
     */
    public static int dragPile;
    public static int dragStart;
    public static int dragCount;
    /**
     * Dialog shown on top of the table: -1 none, 0 stats panel, 1 options panel, 2 bottom prompt,
     * 3 text summary, 4 win banner. paint and updateTimer switch on it.
     */
    public static int screenState;
    /**
     * Flyer state: 0 idle, 1 while slot 32 plays over flyPile, 2 after the pile's slot has been
     * cleared and event 5 posted.
     */
    public static int moveState;
    /**
     * Lift in pixels for each frame of slot 32, applied to the flyer in drawLayers.
     */
    public static final int[] liftOffsets = {};
    public static int[] pileCursorPos;
    public static int flyPile;
    /**
     * Frame animation slots. Slots 0 to 31 belong to the entry with the same index, 32 to the
     * flyer and 34 to the cursor indicator. Each slot keeps its image, frame count, direction,
     * loop and done flags, current frame, timed step and start time.
     */
    public static int[] slotFrameCount = new int[35];
    public static int[] slotImage = new int[35];
    public static int[] slotIds = new int[35];
    public static boolean[] slotActive = new boolean[35];
    public static boolean[] slotLoop = new boolean[35];
    public static boolean[] slotDone = new boolean[35];
    public static boolean[] slotReverse = new boolean[35];
    public static int[] slotFrame = new int[35];
    public static int[] slotStep = new int[35];
    public static long[] slotTime = new long[35];
    /**
     * Timed tables for stepSlotTimed: delays[i] is how many ms step i lasts, and frames[i] is the
     * frame shown when step i begins. The hint tables drive mode 3 and the win tables mode 4.
     */
    public static short[] hintDelays = {};
    public static char[] hintFrames = {};
    public static short[] winDelays = {};
    public static char[] winFrames = {};
    /**
     * Highlight restore request from setMoveData: pile indices, an optional card index per pile
     * (-1 for the whole pile), their count, and the number of frames since it was set.
     * restoreLayout applies it once and drops it on the next frame.
     */
    public static int[] pendingDeal;
    public static int[] pendingSuits;
    public static int pendingCount;
    public static int pendingDone;
    /**
     * Scratch for restoreLayout. cardUsed is indexed by pile: 1 for listed piles, -1 for piles
     * with a listed card, 0 otherwise. cardPlaced is indexed by the card id that model.cardAt
     * returns.
     */
    public static int[] cardUsed = new int[52];
    public static boolean[] cardPlaced = new boolean[104];
    /**
     * Switches updateFrame from pile motion to the ballistic updateFallingCards, and makes paint
     * skip the shadows of entries.
     */
    public static boolean cardsFalling;
    /**
     * Animation entry table for indices 0 to 31, where kind -1 marks a free entry. The arrays are
     * 35 long so that index 32 can hold the flyer's lift in pileOffsets. For moving groups,
     * pileEnd is the target and pileAge is progress out of 64; for sparks and falling cards,
     * pileEnd is a velocity and pileAge a frame count.
     */
    public static int[] pileKinds;
    public static int[][] pileCardIds;
    public static int[][][] pileCardPos;
    public static int[] pileSizes;
    /**
     * pileHeights holds the argument sent back with event 6 on arrival. pileSpeeds holds the speed
     * drop at which event 7 fires once, tracked by pileFlashed.
     */
    public static int[] pileHeights;
    public static int[] pileSpeeds;
    public static boolean[] pileFlashed;
    /**
     * Entry phase: 1 lifting, 4 lowering, 3 lowered, 5 arrival reported.
     */
    public static int[] pileStates;
    public static int[][] pilePos;
    /**
     * Current lift of each entry in pixels, which is also the size of the shadow paint draws.
     */
    public static int[] pileOffsets;
    public static int[][] pileStart;
    public static int[][] pileEnd;
    public static int[] pileAge;
    public static int[] pileSpeedCur;
    /**
     * Per-frame draw list, built by drawLayers and replayed twice by paint. Each item is a point,
     * a kind (4 cursor, 1000 carried run, 1001 flyer, 1002 entry) and an entry index. It holds 32
     * points and is reset each frame by clearMoves.
     */
    public static int[][] pendingPoints = new int[32][2];
    public static int[] moveKinds = new int[32];
    public static int[] moveIndices = new int[32];
    public static int moveCount;
    /**
     * Panel rectangles per screenState, as {x, y, height}. prepareHelp and showMenuScreen rewrite
     * the y of entries 3 and 2.
     */
    public static int[][] layoutRects = {};
    /**
     * Union of the areas changed since the last paint; needsRedraw asks for a full repaint
     * instead. resetClip sets the empty state.
     */
    public static int dirtyX;
    public static int dirtyY;
    public static int dirtyW;
    public static int dirtyH;
    public static boolean needsRedraw;
    public static int[] savedClip = new int[4];
    /**
     * Distance from the options panel top to its header icon; the header button and its dirty area
     * use the same value.
     */
    public static int titleY = 21;
    public static int[] anchorPoint = new int[2];
    public static int[] anchorSize = new int[2];
    public static boolean pointerDown;
    public static int pointerX;
    public static int pointerY;
    public static int pointerTime;
    public static int[] offsetPoint = new int[2];
    public static int lastKeyCode;
    public static int keyRepeat;
    public static int keyX;
    public static int keyY;
    public static int heldKey;
    /**
     * inputQueued is the caller's request. updateFrame copies it to inputReady at the start of a
     * frame and, if inputRelease is set, drops it at the end.
     */
    public static boolean inputReady;
    public static boolean inputQueued;
    public static boolean inputRelease;
    /**
     * Number of frames the current key has been held; moveInterval is the repeat period derived
     * from it.
     */
    public static int moveTimer;
    public static int moveInterval;
    public static boolean hintShown;
    public static int[] pileDecor;
    /**
     * Screen origin of each pile, set by layoutPiles and by the per-layout adjustments in
     * prepareScreen.
     */
    public static int[][] pilePositions = (int[][]) null;
    /**
     * Shared scratch points: getCardPos returns scratchA, getCursorDrawPos leaves the lifted
     * cursor point in scratchB, and drawPanel and drawPrompt use B and D. Callers copy a result
     * before the next call overwrites it.
     */
    public static int[] scratchA = new int[2];
    public static int[] scratchB = new int[2];
    public static int[] scratchC = new int[2];
    public static int[] scratchD = new int[2];
    /**
     * Indexed by canvas.level for the depth lines of stacked piles; stock stripes alternate
     * between the two stripe colors.
     */
    public static int[] depthColors = {11264, 3278848, 72486};
    public static int[] stockStripeColors = {5832704, 460551};
    /**
     * Per-pile state sized to model.pileCount by prepareScreen. pileModes picks the layout,
     * pileValues the fan start, pileSlots a limit on shown cards while cards are carried (-1 for
     * none), and pileOverrides the active card.
     */
    public static int[] pileModes = null;
    public static int[] pileValues = null;
    public static int[] pileSelections = null;
    public static int[] pileSlots = null;
    /**
     * pileAlpha holds a highlight value per card: zero draws the cached face, any other value
     * draws the card live. pileOffsets3[pile][0 or 1][card] holds each card's x or y offset from
     * the pile origin.
     */
    public static int[][] pileAlpha;
    public static int[][][] pileOffsets3 = (int[][][]) null;
    public static int[] pileOverrides = null;
    /**
     * When a pile's flag is set, layoutPile keeps its offsets and only marks it dirty. pileHidden
     * records that a column had to be squeezed below 2 px per closed card.
     */
    public static boolean[] pileDirtyFlags = null;
    public static boolean[] pileHidden;
    public static boolean tutorLoaded;
    /**
     * The whole tutorial pack, read once into this fixed 7000-byte buffer; tutorLoaded records
     * that it has been read.
     */
    public static byte[] tutorBytes = new byte[7000];
    /**
     * Tutorial item and page. A menuSelection of -1 is the intro page, and isNewGame hides that
     * page and the third button.
     */
    public static int menuItem;
    public static boolean isNewGame;
    public static int menuSelection;
    /**
     * Tutorial playback. autoPhase indexes the six-value steps, autoDeadline is when the step
     * delay started, autoTimeA when a demonstrated move started, and autoTimeB when the last step
     * ran; -1 means not waiting.
     */
    public static int autoPhase;
    public static long autoDeadline;
    public static long autoTimeA;
    public static long autoTimeB;
    public static boolean hasTutorial;
    public static boolean menuTouched = false;

    /**
     * Pre-renders all 52 card faces into cardFaces, then switches the sprites to frame 1 for live
     * drawing. Returns true when the loader asks to cancel, leaving the sprites at their render
     * frames and the later faces unset; returns false once everything is done.
     */
    public static boolean loadCardImages() {
        if (model == null) {
            model = SolitaireCanvas.getSelector();
            // Set up only when no model exists yet, so an existing model keeps its variant.
            model.setVariant(1);
        }
        GameResources resources = SolitaireCanvas.getResources();
        cardSlot = new AnimatedImage(resources.getImage(80));
        cardBack = new AnimatedImage(resources.getImage(81));
        rankSprites = resources.getImage(84);
        suitSprites = resources.getImage(83);
        cardFrame = resources.getImage(82);
        cardFrameHi = new AnimatedImage(resources.getImage(82));
        cardFrameHi.setFrame(2);
        // During rendering, width and height come from the back image's current frame, which sizes
        // each face image.
        cardWidth = cardBack.frameWidth;
        cardHeight = cardBack.frameHeight;
        for (int card = 0; card < 52; card++) {
            // drawCard draws a back unless the card is revealed, so the flag is forced on for the
            // render. It is set to false afterwards, whatever it was before.
            model.revealed[card] = true;
            Image image;
            drawCard((image = Image.createImage(cardWidth, cardHeight)).getGraphics(), 0, 0, card, 0);
            cardFaces[card] = new AnimatedImage(image);
            model.revealed[card] = false;
            // gives the loader a chance to cancel once per suit
            if (card % 13 == 0 && SolitaireCanvas.instance.pollCancel()) {
                return true;
            }
        }
        // The sprites move to frame 1 only after every face is cached, and the card size is
        // re-read from frame 1 of the slot image for layout.
        cardSlot.setFrame(1);
        cardBack.setFrame(1);
        rankSprites.setFrame(1);
        suitSprites.setFrame(1);
        cardFrame.setFrame(1);
        cardFrameHi.setFrame(3);
        cardWidth = cardSlot.frameWidth;
        cardHeight = cardSlot.frameHeight;
        return false;
    }

    /**
     * Binds an animation slot to a sprite id. With reset, the frame and timed step go back to 0
     * and the frame count is read from the sprite; image 16 counts only half its frames, so slots
     * using it stay in the first half.
     */
    private static void initSlot(int slot, int image, boolean reset) {
        if (spriteBank == null) {
            spriteBank = SolitaireCanvas.getResources();
        }
        slotImage[slot] = image;
        slotIds[slot] = slot;
        if (reset) {
            slotFrame[slot] = 0;
            slotStep[slot] = 0;
            slotFrameCount[slot] = image != 16 ? spriteBank.getImage(image).frameCount : spriteBank.getImage(image).frameCount / 2;
        }
    }

    /**
     * Plays a timed frame table on a slot. When the current step's delay has passed since the last
     * change, the step advances and its frame is shown. On reaching the last index, the step falls
     * back to 2 and false is returned once: with five delays, steps 1 to 3 return true, and step 4
     * shows frames[4], resets to step 2 and returns false. frames must be at least as long as
     * delays. Inactive slots return false.
     */
    private static boolean stepSlotTimed(int slot, short[] delays, char[] frames) {
        long now = SolitaireCanvas.getElapsedTime();
        if (slotActive[slot] && now - slotTime[slot] >= delays[slotStep[slot]]) {
            slotStep[slot]++;
            slotTime[slot] = now;
            slotFrame[slot] = frames[slotStep[slot]];
            if (slotStep[slot] >= delays.length - 1) {
                slotStep[slot] = 2;
                return false;
            }
        }
        if (!slotActive[slot]) {
            return false;
        }
        return true;
    }

    /**
     * Moves a slot one frame in its direction. At the end, a looping slot wraps; any other slot is
     * marked done and false is returned. Inactive slots return false without change. The timed
     * step is cleared, so stepSlotTimed restarts its count.
     */
    private static boolean advanceSlot(int slot) {
        if (slotActive[slot]) {
            boolean running = true;
            if (!slotReverse[slot]) {
                if (slotFrame[slot] < slotFrameCount[slot] - 1) {
                    slotFrame[slot]++;
                } else if (slotLoop[slot]) {
                    slotFrame[slot] = 0;
                } else {
                    slotDone[slot] = true;
                    running = false;
                }
            } else if (slotFrame[slot] > 0) {
                slotFrame[slot]--;
            } else if (slotLoop[slot]) {
                slotFrame[slot] = slotFrameCount[slot] - 1;
            } else {
                slotDone[slot] = true;
                running = false;
            }
            slotStep[slot] = 0;
            return running;
        }
        return false;
    }

    private static boolean isSlotActive(int slot) {
        return slotActive[slot];
    }

    private static boolean isSlotDone(int slot) {
        return slotDone[slot];
    }

    private static boolean isSlotReverse(int slot) {
        return slotReverse[slot];
    }

    /**
     * Starts a slot from its first frame, or from its last when reversed, so initSlot must have
     * set the frame count. The start time feeds stepSlotTimed.
     */
    private static void startSlot(int slot, boolean loop, boolean reverse) {
        slotLoop[slot] = loop;
        slotReverse[slot] = reverse;
        if (reverse) {
            slotFrame[slot] = slotFrameCount[slot] - 1;
        } else {
            slotFrame[slot] = 0;
        }
        slotActive[slot] = true;
        slotDone[slot] = false;
        slotTime[slot] = SolitaireCanvas.getElapsedTime();
    }

    private static void stopSlot(int slot) {
        slotActive[slot] = false;
    }

    private static int getSlotFrame(int slot) {
        return slotFrame[slot];
    }

    private static void setSlotFrame(int slot, int frame) {
        slotFrame[slot] = frame;
    }

    /**
     * Draws the slot's current frame of its sprite at pos. The transform is passed through;
     * callers pass 128 for reversed sparks.
     */
    private static void drawSlot(int slot, Graphics g, int[] pos, int transform) {
        AnimatedImage image;
        (image = spriteBank.getImage(slotImage[slot])).drawFrame(g, pos[0], pos[1], slotFrame[slot], transform);
    }

    /**
     * Reallocates the entry table. The old arrays are dropped and a collection is requested before
     * the new ones are allocated. The sizes are 35 so that index 32 exists for the flyer's lift,
     * while the entries themselves use 0 to 31.
     */
    private static void resetPileArrays() {
        pileKinds = null;
        pileCardIds = (int[][]) null;
        pileCardPos = (int[][][]) null;
        pileSizes = null;
        pileHeights = null;
        pileSpeeds = null;
        pileFlashed = null;
        pileStates = null;
        pilePos = (int[][]) null;
        pileOffsets = null;
        pileStart = (int[][]) null;
        pileEnd = (int[][]) null;
        pileAge = null;
        pileSpeedCur = null;
        System.gc();
        pileKinds = new int[35];
        pileCardIds = new int[35][];
        pileCardPos = new int[35][][];
        pileSizes = new int[35];
        pileHeights = new int[35];
        pileSpeeds = new int[35];
        pileFlashed = new boolean[35];
        pileStates = new int[35];
        pilePos = new int[35][2];
        pileOffsets = new int[35];
        pileStart = new int[35][2];
        pileEnd = new int[35][2];
        pileAge = new int[35];
        pileSpeedCur = new int[35];
    }

    /**
     * True for the three kinds whose entries run a frame animation on image 16 instead of drawing
     * cards. addPileEntry and updatePiles start the animation for them, and spawnSpark creates
     * kind 2004.
     */
    private static boolean isFoundationPile(int entry) {
        if (pileKinds[entry] != 2002 && pileKinds[entry] != 2003 && pileKinds[entry] != 2004) {
            return false;
        }
        return true;
    }

    /**
     * An entry's slot index equals the entry index. Returns true while such an entry's animation
     * is running and not done, which switches drawing from cards to the animation frame.
     */
    private static boolean isFoundationActive(int entry) {
        int slot = 0 + entry;
        if (isFoundationPile(entry) && slotActive[slot] && !slotDone[slot]) {
            return true;
        }
        return false;
    }

    /**
     * Appends to the per-frame draw list, copying the point because callers pass shared scratch
     * arrays. drawLayers must add no more than 32 points per frame, the size of the list.
     */
    private static void addPendingPoint(int[] point, int kind, int index) {
        SolitaireCanvas.copyPoint(pendingPoints[moveCount], point);
        moveKinds[moveCount] = kind;
        moveIndices[moveCount] = index;
        moveCount++;
    }

    /**
     * Does no drawing itself: it marks dirty the area the current mode's cursor icon covers at
     * point, and in mode 2 also the carried run at the cursor. Callers invoke it before and after
     * moving the cursor so both the old and new spots repaint. Modes other than 1 to 4 mark
     * nothing.
     */
    public static void drawSelection(int[] point) {
        AnimatedImage icon;
        switch (mode) {
            case 1:
                if (SolitaireGame.animatingFoundation) {
                    icon = spriteBank.getImage(4);
                    break;
                }
                icon = gameIcon;
                break;
            case 2:
                icon = spriteBank.getImage(5);
                addDirtyRectMeta(clampPos(cursorPos), dragPile, dragStart, dragCount, true);
                break;
            case 3:
            case 4:
                if (SolitaireGame.animatingFoundation) {
                    if (mode == 3) {
                        icon = spriteBank.getImage(15);
                        break;
                    }
                    icon = spriteBank.getImage(14);
                    break;
                }
                icon = gameIconAlt;
                break;
            default:
                return;
        }
        addDirtyRect(point[0], point[1], icon.frameWidth, icon.frameHeight, 20);
    }

    /**
     * Marks dirty the area an entry occupies, grown by its lift so the shadow is covered. Kind 32
     * is the flyer at pileCursorPos, 2001 a card group from its first card to the bottom of its
     * last, and 2002 to 2004 an animation frame offset by (2, -3). For a 2001 group whose cards
     * sit at y 0, 12 and 24, the height is 24 plus cardHeight. Other kinds mark nothing.
     */
    private static void drawPileOverlay(int kind, int entry) {
        int x;
        int y;
        int width;
        int height;
        switch (kind) {
            case 32:
                {
                    AnimatedImage overlay = spriteBank.getImage(16);
                    // The flyer's lift is kept at index 32, so entry is redirected there.
                    entry = 32;
                    x = pileCursorPos[0] + 2;
                    y = pileCursorPos[1] - 3 - pileOffsets[32];
                    width = overlay.frameWidth;
                    height = overlay.frameHeight;
                    break;
                }
            case 2001:
                x = pilePos[entry][0] + pileCardPos[entry][0][0];
                y = pilePos[entry][1] + pileCardPos[entry][0][1] - pileOffsets[entry];
                width = cardWidth;
                height = pileCardPos[entry][pileSizes[entry] - 1][1] - pileCardPos[entry][0][1] + cardHeight;
                break;
            case 2002:
            case 2003:
            case 2004:
                {
                    AnimatedImage overlay = spriteBank.getImage(16);
                    x = pilePos[entry][0] + 2;
                    y = pilePos[entry][1] - 3 - pileOffsets[entry];
                    width = overlay.frameWidth;
                    height = overlay.frameHeight;
                    break;
                }
            default:
                return;
        }
        addDirtyRect(x, y, width + pileOffsets[entry], height + pileOffsets[entry], 20);
    }

    private static void clearMoves() {
        moveCount = 0;
    }

    public static int getScreenState() {
        return screenState;
    }

    public static boolean isTimerIdle() {
        if (countStep == -1 && fadeStart == -1L) {
            return true;
        }
        return false;
    }

    /**
     * Opens the summary text screen. The text is wrapped to 150 px, each line takes the font
     * height minus 3, and the panel is centered vertically: with 4 lines of a 13 px font,
     * textHeight is 40 and the full height 71, so on a 320 px screen the panel top is 124.
     */
    private static void prepareHelp() {
        resetScreenState();
        screenState = 3;
        String text = menuStrings.getString(menuTextId);
        BitmapFont font = GameResources.getFonts()[2];
        lines = font.wrapText(text, 150);
        textHeight = lines.length * (font.height - 3);
        int height = 31 + textHeight;
        layoutRects[3][1] = SolitaireCanvas.screenHeight - height >> 1;
        layoutRects[3][2] = 24 + textHeight;
    }

    /**
     * Closes any dialog screen and clears the selection. messageDirty is cleared so updateFrame
     * does not reopen the summary.
     */
    public static void exitScreen() {
        SolitaireGame.dragFallback = -1L;
        resetScreenState();
        SolitaireGame.resetSelection();
        messageDirty = false;
    }

    /**
     * True while the prompt opened by setPrompt (menu state 8) is up; paint then lets the menu
     * decide whether to draw.
     */
    public static boolean isPauseActive() {
        if (dialogActive && SolitaireCanvas.getMenu().state == 8) {
            return true;
        }
        return false;
    }

    /**
     * Stores the owner in static state and allocates the cursor and slide points and the entry
     * table, which resetState and later updates write into.
     */
    public SolitaireTable(SolitaireCanvas owner) {
        canvas = owner;
        deferredExit = false;
        SolitaireGame.tutorialStart = false;
        hintShown = false;
        cursorPos = new int[2];
        slideFrom = new int[2];
        slideTo = new int[2];
        pileCursorPos = new int[2];
        resetPileArrays();
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Loads the in-game icons, checking between steps whether the loader wants to cancel; true
     * means cancelled, leaving later images unset. gameIcon, gameIconAlt and the level's
     * highlighted back are wrapped in new AnimatedImage objects set to frame 1, while paint uses
     * the plain sprites 4 and 15 when animatingFoundation is set. toggleIcon is built only once.
     */
    public static boolean loadGameImages() {
        spriteBank.setGameImages(true);
        if (toggleIcon == null) {
            toggleIcon = new AnimatedImage(spriteBank.getImage(2));
            toggleIcon.setFrame(1);
        }
        SolitaireCanvas loader = SolitaireCanvas.instance;
        gameIcon = new AnimatedImage(spriteBank.getImage(4));
        if (loader.pollCancel()) {
            return true;
        }
        gameIconAlt = new AnimatedImage(spriteBank.getImage(15));
        if (loader.pollCancel()) {
            return true;
        }
        gameIcon.setFrame(1);
        if (loader.pollCancel()) {
            return true;
        }
        gameIconAlt.setFrame(1);
        if (loader.pollCancel()) {
            return true;
        }
        cardBackStyles[canvas.level] = new AnimatedImage(spriteBank.getImage(7 + canvas.level));
        if (loader.pollCancel()) {
            return true;
        }
        cardBackStyles[canvas.level].setFrame(1);
        if (loader.pollCancel()) {
            return true;
        }
        return false;
    }

    /**
     * Puts the table into its idle state before a game: no dialog, cursor, drag or flyer, an empty
     * entry table, and cleared timers and input. Animation slots and per-pile layout are left as
     * they are. Always returns false.
     */
    public static boolean resetState() {
        inputMask = 65535;
        dialogActive = false;
        screenState = -1;
        layoutLocked = false;
        SolitaireGame.selectedSource = -1;
        SolitaireGame.hintRow = -1;
        SolitaireGame.hintCol = -1;
        tutorLoaded = false;
        dragPile = -1;
        dragStart = -1;
        dragCount = 0;
        SolitaireGame.dragFallback = -1L;
        SolitaireGame.stateMode = -1;
        messageDirty = false;
        SolitaireGame.animatingFoundation = true;
        SolitaireGame.dialogOpen = false;
        cardsFalling = false;
        inputReady = false;
        inputQueued = false;
        inputRelease = false;
        moveTimer = 0;
        SolitaireCanvas.pendingReset = false;
        SolitaireCanvas.pendingRestore = false;
        // Shared origin copied into cursorPos and slideTo, so the cursor starts at rest at (0, 0).
        int[] origin = {0, 0};
        clearMoves();
        cursorRaised = false;
        mode = 0;
        selectedPile = -1;
        selectedCard = -1;
        SolitaireCanvas.copyPoint(cursorPos, origin);
        SolitaireCanvas.copyPoint(slideTo, origin);
        dragOffset = 0;
        slideState = 0;
        moveState = 0;
        pileCursor = 0;
        replayCount = 0;
        replayStep = 0;
        elapsedTime = 0L;
        timerTick = 0;
        hintShown = false;
        pendingRepaint = false;
        dragging = false;
        for (int entry = 0; entry < 32; entry++) {
            pileKinds[entry] = -1;
            pileCardIds[entry] = null;
        }
        clearPileIndices();
        initialized = false;
        return false;
    }

    /**
     * Builds the per-pile layout for a game. Arrays sized to model.pileCount are dropped, a
     * collection is requested, and the arrays are reallocated. Each pile is reset and given
     * offsets for its type; layoutPiles then places the piles on a grid for the layout id, and
     * each case adjusts single piles. pileDecor picks the marks drawn on an empty pile: 1 draws
     * the first rectangle from Data.decorRects, 2 the first and second.
     */
    public static void prepareScreen(int layout) {
        setMode(0);
        pilePositions = (int[][]) null;
        pileModes = null;
        pileValues = null;
        pileSlots = null;
        pileSelections = null;
        pileOverrides = null;
        pileOffsets3 = (int[][][]) null;
        pileDecor = null;
        pileHidden = null;
        System.gc();
        pileHidden = new boolean[model.pileCount];
        pileDecor = new int[model.pileCount];
        pilePositions = new int[model.pileCount][2];
        pileModes = new int[model.pileCount];
        pileValues = new int[model.pileCount];
        pileSlots = new int[model.pileCount];
        pileSelections = new int[model.pileCount];
        pileOverrides = new int[model.pileCount];
        pileDirtyFlags = new boolean[model.pileCount];
        pileOffsets3 = new int[model.pileCount][][];
        pileAlpha = new int[model.pileCount][];
        for (int pile = 0; pile < model.pileCount; pile++) {
            initPile(pile, model.pileType(pile));
            // Offsets are built before the pile positions exist; they are relative to
            // pilePositions, which layoutPiles fills next.
            initPileLayout(pile);
        }
        switch (layout) {
            case 0:
                layoutPiles(7, new short[][]{}, 10);
                pileDecor[0] = 1;
                pileDecor[1] = 1;
                pileDecor[2] = 2;
                pileDecor[3] = 2;
                pileDecor[4] = 2;
                pileDecor[5] = 2;
                return;
            case 1:
                layoutPiles(8, new short[][]{}, 10);
                // One pile is parked centered and two pile heights above the screen, out of view.
                pilePositions[16][0] = getScreenWidth() / 2;
                pilePositions[16][1] = -getPileHeight() * 2;
                pileDecor[4] = 2;
                pileDecor[5] = 2;
                pileDecor[6] = 2;
                pileDecor[7] = 2;
                return;
            case 2:
                layoutPiles(7, new short[][]{}, 10);
                for (int pile = 0; pile < model.pileCount; pile++) {
                    if (pile != 0) {
                        // Every pile except the first moves 136 px down.
                        pilePositions[pile][1] += 136;
                    }
                }
                pileDecor[1] = 1;
                pileDecor[5] = 1;
                return;
            case 3:
                layoutPiles(7, new short[][]{}, 10);
                pileDecor[11] = 1;
                pileDecor[0] = 2;
                pileDecor[1] = 2;
                pileDecor[2] = 2;
                pileDecor[3] = 2;
                return;
            case 4:
                layoutPiles(8, new short[][]{}, 17);
                pilePositions[14][0] = getScreenWidth() / 2;
                pilePositions[14][1] = -getPileHeight() * 2;
                pileDecor[2] = 2;
                pileDecor[3] = 2;
                pileDecor[4] = 2;
                pileDecor[5] = 2;
                return;
            case 5:
                layoutPiles(4, new short[][]{}, 10);
                pileDecor[0] = 1;
                pileDecor[1] = 1;
                return;
            case 6:
                layoutPiles(7, new short[][]{}, 10);
                pileDecor[7] = 1;
                pileDecor[8] = 1;
                return;
            case 7:
                layoutPiles(7, new short[][]{}, 10);
                pileDecor[0] = 1;
                pileDecor[8] = 1;
                return;
            case 8:
                layoutPiles(7, new short[][]{}, 10);
                return;
            case 9:
                layoutPiles(5, new short[][]{}, 10);
                return;
            case 10:
                layoutPiles(7, new short[][]{}, 10);
                pileDecor[11] = 1;
                pileDecor[0] = 2;
                pileDecor[1] = 2;
                pileDecor[2] = 2;
                pileDecor[3] = 2;
                return;
            case 11:
                layoutPiles(6, new short[][]{}, 10);
                pileDecor[0] = 1;
                pileDecor[1] = 2;
                pileDecor[2] = 2;
                pileDecor[3] = 2;
                pileDecor[4] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the table to its freshly dealt look. cancelDrag runs before setMode(0) because it
     * clears the drag pile's slot only while still in mode 2. Every card is then set to highlight
     * 0, the cached face.
     */
    public static void restartTable() {
        cancelDrag();
        setMode(0);
        endDrag();
        clearPileIndices();
        resetPiles();
        clearPendingDeal();
        clearMoveData();
        for (int pile = 0; pile < model.pileCount; pile++) {
            clearPileSlot(pile);
            setPileFlag(pile, false);
            refreshPileRange(pile, 0, 0, -1);
        }
    }

    /**
     * Opens menu dialog 9 after clearing any earlier prompt.
     */
    public static void beginPrompt() {
        endPrompt();
        dialogActive = true;
        SolitaireCanvas.getMenu().open(9, false);
    }

    public static void endPrompt() {
        hintShown = false;
        dialogActive = false;
        needsRedraw = true;
    }

    public static void resetScreenState() {
        screenState = -1;
        needsRedraw = true;
    }

    private static void clearPendingDeal() {
        pendingDeal = null;
    }

    /**
     * Frees all 32 entries and sets the model's slot states for them to 1; the ring restarts at
     * entry 0.
     */
    public static void resetPiles() {
        for (int entry = 0; entry < 32; entry++) {
            pileKinds[entry] = -1;
            pileCardIds[entry] = null;
            model.slotStates[entry] = 1;
        }
        System.gc();
        pileCursor = 0;
    }

    public static void refreshAllPiles() {
        for (int pile = 0; pile < model.pileCount; pile++) {
            layoutPile(pile);
        }
    }

    public static boolean isRepaintPending() {
        return pendingRepaint;
    }

    /**
     * Drops the pending lower-then-notify and posts event 9 at once.
     */
    public static void cancelPending() {
        pendingRepaint = false;
        SolitaireCanvas.addEntry(9, 0, 0);
    }

    /**
     * Width the piles are spread over: the screen width less a 6 px margin.
     */
    private static int getDealWidth() {
        return getScreenWidth() - 6;
    }

    /**
     * Lowest y a column may reach: above the bottom bar (image 69) with a 3 px margin, or 6 px
     * higher on screen 2001.
     */
    private static int getBottomY() {
        if (canvas.screenId == 2001) {
            return getScreenHeight() - 3 - spriteBank.getImage(69).frameHeight - 6;
        }
        return getScreenHeight() - 3 - spriteBank.getImage(69).frameHeight;
    }

    private static int getPileWidth() {
        return spriteBank.getImage(80).frameWidth;
    }

    private static int getPileHeight() {
        return spriteBank.getImage(80).frameHeight;
    }

    /**
     * Draws one card at (x, y). A revealed card gets the slot background, the rank at the top left
     * (frame rank - 1), a small suit mark at the top right and, unless flags bit 0 is set, a large
     * suit mark centered at the bottom. An unrevealed card gets the back. suit >> 4 gives the
     * sprite frame, so suit 32 uses frame 2.
     */
    private static void drawCard(Graphics g, int x, int y, int card, int flags) {
        if (model.revealed[card]) {
            cardSlot.drawAnchored(g, x, y, 20);
            AnimatedImage rankImage;
            if (model.cardSuits[card] != 16 && model.cardSuits[card] != 48) {
                rankImage = cardFrame;
            } else {
                rankImage = cardFrameHi;
            }
            rankImage.drawFrame(g, x + 2, y + 2, model.cardRanks[card] - 1, 20);
            int suit = model.cardSuits[card] - 0 >> 4;
            rankSprites.drawFrame(g, x + cardWidth - rankSprites.frameWidth - 2, y + 2, suit, 20);
            // bit 0 marks a covered card whose centre symbol is hidden
            if ((flags & 1) == 0) {
                suitSprites.drawFrame(g, x + cardWidth / 2, y + cardHeight - 3, suit, 33);
            }
            return;
        }
        cardBack.drawAnchored(g, x, y, 20);
    }

    /**
     * Draws a card unless its id is negative. With drawLive it is drawn from the sprites;
     * otherwise an unrevealed card uses the back image and a revealed card its cached face from
     * loadCardImages.
     */
    private static void drawCardOrBack(Graphics g, int x, int y, int card, boolean drawLive, int flags) {
        if (card < 0) {
            return;
        }
        if (drawLive) {
            drawCard(g, x, y, card, flags);
            return;
        }
        if (!model.revealed[card]) {
            spriteBank.getImage(81).drawAnchored(g, x, y, 20);
            return;
        }
        cardFaces[card].drawAnchored(g, x, y, 0);
    }

    /**
     * Draws a 160 px wide panel at rect {x, y, height}. The gradient and level background start 7
     * px below the top. A 112 px title bar is then cut twice from the middle of image 73 as two 11
     * px strips, and the title is centered in it.
     */
    private static void drawPanel(Graphics g, int[] rect, String title) {
        int titleX = rect[0] + 24;
        SolitaireCanvas.copyPoint(scratchB, rect);
        scratchB[1] += 7;
        drawGradient(g, scratchB, 160, rect[2]);
        Background.canvasBackground(g, rect[0], rect[1] + 7, 160, rect[2], canvas.level);
        AnimatedImage bar;
        (bar = spriteBank.getImage(73)).drawRegion(g, titleX, rect[1], (bar.frameWidth - 112) / 2, 0, 112, 11, 20);
        bar.drawRegion(g, titleX, rect[1] + 11, (bar.frameWidth - 112) / 2, 0, 112, 11, 20);
        Background.canvasBackground(g, titleX, rect[1], 112, 22, canvas.level);
        BitmapFont font;
        (font = GameResources.getFonts()[0]).drawText(g, title, titleX + (112 - font.stringWidth(title)) / 2, rect[1] + 4);
    }

    /**
     * Fills width by height with one horizontal line per row, interpolating each channel from row
     * 0 to row height-1: red from 191 to 125, green from 49 to 25, blue from 32 to 14. Height must
     * be at least 2; with a height of 1 the divisor is zero and an ArithmeticException is thrown.
     */
    private static void drawGradient(Graphics g, int[] pos, int width, int height) {
        for (int row = 0; row < height; row++) {
            int step = row;
            g.setColor(191 + step * -66 / (height - 1) << 16 | 49 + step * -24 / (height - 1) << 8 | 32 + step * -18 / (height - 1));
            g.drawLine(pos[0], pos[1] + row, pos[0] + width - 1, pos[1] + row);
        }
    }

    /**
     * Draws the stats panel: five values right-aligned 9 px from the panel edge, and five labels
     * from Data.statLabels. Rows at or after itemCount stay blank except the total row, so rows
     * appear as updateTimer counts; once itemCount exceeds 5, the total shown is canvas.score
     * itself.
     */
    private static void drawStats(Graphics g) {
        int[] values = {(int) baseValue, weightValue, (int) bonusValue, penaltyValue, displayScore};
        int[] panel = layoutRects[0];
        drawPanel(g, panel, stringTable.getString(117));
        BitmapFont font = GameResources.getFonts()[0];
        int rowY = panel[1] + 7 + 17;
        for (int row = 0; row < 5; row++) {
            String prefix = "";
            if (row < itemCount || row == 4) {
                String text;
                if (row == 4 && itemCount > 5) {
                    text = new StringBuffer().append(prefix).append(canvas.score).toString();
                } else {
                    text = new StringBuffer().append(prefix).append(values[row]).toString();
                }
                font.drawText(g, text, panel[0] + 160 - 9 - font.stringWidth(text), rowY);
            }
            rowY += font.height;
        }
        BitmapFont labelFont = GameResources.getFonts()[2];
        int labelY = panel[1] + 7 + 17;
        for (int row = 0; row < 5; row++) {
            labelFont.drawText(g, stringTable.getString(Data.statLabels[row]), panel[0] + 9, labelY);
            labelY += labelFont.height;
        }
    }

    /**
     * Ends the tally: the tracked values snap to their targets, the total to canvas.score, all
     * rows are revealed and counting stops. Event 101 is then posted.
     */
    public static void resetStats() {
        lastBase = baseValue;
        lastWeight = weightValue;
        lastBonus = bonusValue;
        lastPenalty = penaltyValue;
        displayScore = canvas.score;
        itemCount = 6;
        countStep = -1;
        fadeStart = -1L;
        SolitaireCanvas.addEntry(101, 0, 0);
    }

    /**
     * Opens the options panel for a help row and column. It wraps the help text to 150 px and
     * replaces the menu's buttons with one over the header icon, centered horizontally (anchor
     * 17).
     */
    public static void showOptions(int row, int col) {
        resetScreenState();
        screenState = 1;
        selectedRow = row;
        selectedCol = col;
        String text = Background.getHelpText(selectedRow, selectedCol);
        BitmapFont font = GameResources.getFonts()[2];
        lines = font.wrapText(text, 150);
        Background menu = SolitaireCanvas.getMenu();
        AnimatedImage header = spriteBank.getImage(78);
        menu.clearButtons();
        menu.addButton(SolitaireCanvas.screenWidth / 2, layoutRects[1][1] + titleY, header.frameWidth, header.frameHeight, 17);
    }

    /**
     * Opens the bottom prompt: records the page, page count and selected button, and wraps the
     * text to the screen width less 10 px. compact gives a 55 px panel, otherwise it is 85 px.
     * layoutRects[2][1], which drawPrompt reads as an extra text offset, is 2 when compact and 3
     * otherwise.
     */
    private static void showMenuScreen(int textId, int page, int pages, int option, boolean wide, boolean compact) {
        resetScreenState();
        screenState = 2;
        pageIndex = page;
        pageCount = pages;
        optionIndex = option;
        dialogWide = wide;
        dialogHeight = compact ? 55 : 85;
        if (compact) {
            layoutRects[2][1] = 2;
        } else {
            layoutRects[2][1] = 3;
        }
        String text = helpStrings.getString(textId);
        BitmapFont font = GameResources.getFonts()[2];
        lines = font.wrapText(text, SolitaireCanvas.screenWidth - 10);
    }

    /**
     * Changes the selected prompt button, asking for a full redraw only when the selection
     * changes.
     */
    private static void setOption(int option) {
        if (optionIndex != option) {
            optionIndex = option;
            needsRedraw = true;
        }
    }

    /**
     * Opens menu state 8 with two arguments; isPauseActive recognizes this state.
     */
    public static void setPrompt(int first, int second) {
        endPrompt();
        dialogActive = true;
        Background menu;
        (menu = SolitaireCanvas.getMenu()).setPromptArgs(first, second);
        menu.open(8, false);
    }

    /**
     * Opens menu state 7; unlike beginPrompt, it does not reset the hint flag first.
     */
    public static void showExitPrompt() {
        dialogActive = true;
        SolitaireCanvas.getMenu().open(7, false);
    }

    /**
     * Returns the live cursor array, not a copy, so writes through it move the cursor.
     */
    public static int[] getCursor() {
        return cursorPos;
    }

    public static int getSelectedPile() {
        return selectedPile;
    }

    /**
     * Returns the same value as getSelectedPile.
     */
    public static int getActivePile() {
        return selectedPile;
    }

    public static int getSelectedCard() {
        return selectedCard;
    }

    public static boolean isDragMode() {
        if (mode == 2) {
            return true;
        }
        return false;
    }

    /**
     * True while the cursor is still sliding toward slideTo.
     */
    public static boolean isNotAtTarget() {
        if (!SolitaireCanvas.samePoint(cursorPos, slideTo)) {
            return true;
        }
        return false;
    }

    /**
     * Switches the cursor mode. On a change, the old mode's icon area is marked dirty first, since
     * drawSelection sizes it by the current mode. Modes 3 and 4 restart slot 34 on image 15 or 14,
     * played once forward; updateIndicator then drives it with the hint or win table.
     */
    public static void setMode(int newMode) {
        if (newMode != mode) {
            drawSelection(getCursorDrawPos());
        }
        mode = newMode;
        switch (newMode) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                initSlot(34, 15, true);
                startSlot(34, false, false);
                return;
            case 4:
                initSlot(34, 14, true);
                startSlot(34, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Frees every entry by kind only; their card id arrays stay until the entry is reused or
     * resetPiles clears them.
     */
    public static void clearPileIndices() {
        for (int entry = 0; entry < 32; entry++) {
            pileKinds[entry] = -1;
        }
    }

    /**
     * Receives a list of piles and card indices. While the deal animates, the list becomes a hint
     * replay that blinks those cards, cancelling any pending highlight restore; otherwise it
     * becomes a highlight restore via setMoveData.
     */
    public static void startCardMotion(int[] piles, int[] cols, int count) {
        if (SolitaireGame.dealAnimating) {
            clearPendingDeal();
            replayPiles = piles;
            replayCols = cols;
            replayCount = count;
            replayStep = 0;
            return;
        }
        setMoveData(piles, count, cols);
    }

    /**
     * Stores a highlight restore for restoreLayout. Any hint replay is dropped first so the two
     * never compete for highlights, and pendingDone 0 makes the restore apply on the next frame.
     */
    public static void setMoveData(int[] cards, int count, int[] slots) {
        clearMoveData();
        pendingDeal = cards;
        pendingSuits = slots;
        pendingCount = count;
        if (SolitaireGame.dealAnimating) {}
        pendingDone = 0;
    }

    /**
     * Stops a hint replay; nothing changes when none is running.
     */
    public static void clearMoveData() {
        if (replayPiles != null) {
            replayPiles = null;
            replayCols = null;
            replayCount = 0;
            replayStep = 0;
        }
    }

    /**
     * Starts animating count cards of a pile, from index first, as a free-moving entry and returns
     * its index. The card ids are copied and their positions stored relative to the first card, so
     * later pile changes do not move the group. The group starts at from, lifts to 10 px and eases
     * toward to. eventArg comes back with event 6 on arrival, and triggerStep sets when event 7
     * fires. At least one of the 32 entries must be free, because the search wraps from pileCursor
     * and does not stop otherwise.
     */
    public static int addPileEntry(int kind, int pile, int first, int count, int[] from, int lift, int[] to, int eventArg, int triggerStep) {
        // The source area is marked dirty so the cards' old spot repaints.
        addDirtyRectMeta(from, pile, first, count, false);
        int entry = pileCursor;
        while (pileKinds[entry] != -1) {
            if (entry < 31) {
                entry++;
                continue;
            }
            entry = 0;
        }
        pileKinds[entry] = kind;
        pileSizes[entry] = count;
        pileCardIds[entry] = new int[count];
        pileCardPos[entry] = new int[count][2];
        for (int card = 0; card < count; card++) {
            pileCardIds[entry][card] = model.pileCards[pile][first + card];
            // getCardPos fills and returns scratchA, so the absolute position is copied first and
            // then the first card's position, read by the second call, is subtracted. A card at
            // (40, 124) with the first card at (40, 100) is stored as (0, 24).
            getCardPos(pile, first + card);
            SolitaireCanvas.copyPoint(pileCardPos[entry][card], scratchA);
            SolitaireCanvas.subtractPoint(pileCardPos[entry][card], getCardPos(pile, first));
        }
        pileHeights[entry] = eventArg;
        pileSpeeds[entry] = triggerStep;
        pileFlashed[entry] = false;
        pileStates[entry] = 1;
        SolitaireCanvas.copyPoint(pileStart[entry], from);
        SolitaireCanvas.copyPoint(pileEnd[entry], to);
        SolitaireCanvas.copyPoint(pilePos[entry], from);
        pileOffsets[entry] = lift;
        pileAge[entry] = 0;
        pileSpeedCur[entry] = 16;
        // Kinds 2002 to 2004 animate on the slot with the entry's index, using image 16: kind 2003
        // plays backwards, the others forwards.
        if (isFoundationPile(entry)) {
            int slot;
            initSlot(slot = 0 + entry, 16, true);
            if (pileKinds[entry] == 2003) {
                startSlot(slot, false, true);
            } else {
                startSlot(slot, false, false);
            }
        }
        return entry;
    }

    /**
     * Frees an entry. If it was the ring start, the start moves to the next used entry, wrapping
     * around; with none left, it comes back to the same index.
     */
    public static void removePileEntry(int entry) {
        pileKinds[entry] = -1;
        pileCardIds[entry] = null;
        if (pileCursor == entry) {
            int next = pileCursor;
            while (pileKinds[next] == -1) {
                if (++next >= 32) {
                    next = 0;
                }
                if (next == pileCursor) {
                    break;
                }
            }
            pileCursor = next;
            return;
        }
    }

    /**
     * True while the flyer runs or any entry is in use.
     */
    public static boolean hasActiveAnimations() {
        if (moveState != 0) {
            return true;
        }
        for (int entry = 0; entry < 32; entry++) {
            if (pileKinds[entry] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the stats panel. startScore is chosen so the count-up ends at the current score: score
     * 500 with base 100, weight 20, bonus 30 and penalty -10 starts at 360. A 400 ms pause comes
     * before counting.
     */
    public static void showStats(long base, int weight, long bonus, int penalty) {
        resetScreenState();
        screenState = 0;
        lastBase = 0L;
        baseValue = base;
        lastWeight = 0;
        weightValue = weight;
        lastBonus = 0L;
        bonusValue = bonus;
        lastPenalty = 0;
        penaltyValue = penalty;
        startScore = canvas.score - (int) (base + weight + bonus + penalty);
        displayScore = startScore;
        fadeStart = SolitaireCanvas.getElapsedTime();
        countStep = -1;
        itemCount = 0;
    }

    /**
     * Per-frame work of the dialog screens. On the stats panel, a 400 ms pause alternates with one
     * counting tick: the pause ends with countStep at 0, and the tick steps the first unfinished
     * value, posts event 100 when countStep was 0, restamps fadeStart so another pause follows,
     * reveals one more row and marks the panel dirty. When itemCount reaches 4, event 100 is
     * posted with -1 arguments, and at 6 resetStats finishes. On the options panel, the header is
     * marked dirty every frame.
     */
    private static void updateTimer() {
        if (screenState == 0) {
            if (fadeStart != -1L) {
                if (SolitaireCanvas.getElapsedTime() - fadeStart >= 400L) {
                    fadeStart = -1L;
                    countStep = 0;
                    return;
                }
            } else if (countStep != -1) {
                int finalScore = canvas.score;
                int scoreStep = 0;
                // Values are stepped one at a time in this order. Each takes countStep halves of
                // its target, while the total takes quarters of the way from startScore to the
                // final score.
                if (lastBase != baseValue) {
                    lastBase = countStep * baseValue / 2L;
                } else if (lastWeight != weightValue) {
                    lastWeight = countStep * weightValue / 2;
                } else if (lastBonus != bonusValue) {
                    lastBonus = countStep * bonusValue / 2L;
                } else if (lastPenalty != penaltyValue) {
                    lastPenalty = countStep * penaltyValue / 2;
                } else {
                    if (displayScore == finalScore) {
                        resetStats();
                        return;
                    }
                    displayScore = startScore + countStep * (finalScore - startScore) / 4;
                    scoreStep = 1;
                }
                if (countStep == 0) {
                    SolitaireCanvas.addEntry(100, 0, 0);
                }
                countStep++;
                // A run ends after 2 steps, or 4 for the total. If values remain, the next run
                // starts at 0; otherwise a pause is stamped.
                if (countStep > (scoreStep != 0 ? 4 : 2)) {
                    if (lastBase == baseValue && lastWeight == weightValue && lastBonus == bonusValue && lastPenalty == penaltyValue) {
                        fadeStart = SolitaireCanvas.getElapsedTime();
                    } else {
                        countStep = 0;
                    }
                }
                fadeStart = SolitaireCanvas.getElapsedTime();
                itemCount++;
                if (itemCount == 4) {
                    SolitaireCanvas.addEntry(100, -1, -1);
                } else if (itemCount == 6) {
                    resetStats();
                }
                int[] panel;
                addDirtyRect((panel = layoutRects[0])[0], panel[1], 160, panel[2], 20);
                return;
            }
        } else if (screenState == 1) {
            AnimatedImage header = spriteBank.getImage(78);
            addDirtyRect(SolitaireCanvas.screenWidth / 2, layoutRects[1][1] + titleY, header.frameWidth, header.frameHeight, 17);
        }
    }

    /**
     * Shows the win banner image centered on the table.
     */
    public static void showWinBanner() {
        resetScreenState();
        screenState = 4;
    }

    /**
     * Moves the cursor along its slide and animates its lift. Each frame the slide adds slideStep
     * to progress out of 52 and then shrinks the step by one: with step 16, progress goes 16, 31,
     * 45, then 58 capped to 52, four frames in all. A point arriving past a screen edge is folded
     * back on screen and made the new target. The lift then runs by slideState: 1 raises
     * dragOffset by 4 (by 2 while key 1008 is held) until it reaches 4, and 2 lowers it to 0 and
     * then posts event 9 if pendingRepaint is set.
     */
    private static void updateDealAnimation() {
        if (!SolitaireCanvas.samePoint(cursorPos, slideTo)) {
            drawSelection(getCursorDrawPos());
            slideProgress += slideStep;
            if (slideProgress > 52) {
                slideProgress = 52;
            }
            slideStep--;
            cursorPos[0] = slideFrom[0] + slideProgress * (slideTo[0] - slideFrom[0]) / 52;
            cursorPos[1] = slideFrom[1] + slideProgress * (slideTo[1] - slideFrom[1]) / 52;
            if (SolitaireCanvas.samePoint(cursorPos, slideTo)) {
                SolitaireCanvas.copyPoint(cursorPos, clampPos(cursorPos));
                SolitaireCanvas.copyPoint(slideTo, cursorPos);
            }
            drawSelection(getCursorDrawPos());
        } else if (slideState == 1 && !isDragMode()) {
            // Once the slide is over, a lift that was raised for it is lowered, unless a run is
            // being carried.
            slideState = 2;
        }
        int liftStep;
        if (heldKey == 1008) {
            liftStep = 2;
        } else {
            liftStep = 4;
        }
        switch (slideState) {
            case 0:
                // At rest, a pending repaint, or a leftover lift while nothing is carried, starts
                // the lowering phase.
                if (!pendingRepaint && (dragging || dragOffset <= 0)) {
                    break;
                }
                slideState = 2;
                return;
            case 1:
                if (dragOffset < 4) {
                    drawSelection(getCursorDrawPos());
                    dragOffset += liftStep;
                    return;
                }
                slideState = 0;
                return;
            case 2:
                drawSelection(getCursorDrawPos());
                if (dragOffset > 0) {
                    dragOffset -= liftStep;
                    // Clamped at zero on this frame; the state stays 2, so the next frame reaches
                    // the branch that ends the lowering.
                    if (dragOffset < 0) {
                        dragOffset = 0;
                        return;
                    }
                    break;
                }
                slideState = 0;
                if (pendingRepaint) {
                    pendingRepaint = false;
                    SolitaireCanvas.addEntry(9, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout events (kind 0) carry the pile in key and lay that pile out again; other kinds are
     * left to the game. Always returns false.
     */
    private static boolean onPileEvent(int kind, int pile) {
        switch (kind) {
            case 0:
                layoutPile(pile);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Moves each entry whose kind is not 0 along a ballistic path, using pileEnd as velocity and a
     * gravity of 1 px per frame squared. Start (100, 50) with velocity (-3, -5) at age 4 gives x =
     * 88 and y = 50 - 20 + 8 = 38. An entry is freed once it falls below the screen or leaves it
     * to the left. While it is alive, its lift grows by one each frame and its animation turns
     * around each time it finishes.
     */
    private static void updateFallingCards() {
        for (int entry = 0; entry < 32; entry++) {
            if (pileKinds[entry] != 0) {
                drawPileOverlay(pileKinds[entry], entry);
                // ballistic path: start + velocity * t + t^2 / 2
                int x = pileStart[entry][0] + pileEnd[entry][0] * pileAge[entry];
                int y = pileStart[entry][1] + pileAge[entry] * pileEnd[entry][1] + 1 * pileAge[entry] * pileAge[entry] / 2;
                pilePos[entry][0] = x;
                pilePos[entry][1] = y;
                pileOffsets[entry]++;
                pileAge[entry]++;
                if (y <= SolitaireCanvas.screenHeight && x >= -cardWidth) {
                    int slot;
                    if (!advanceSlot(slot = 0 + entry) && isSlotDone(slot)) {
                        if (isSlotReverse(slot)) {
                            startSlot(slot, false, false);
                        } else {
                            startSlot(slot, false, true);
                        }
                    }
                } else {
                    pileKinds[entry] = -1;
                }
            }
        }
    }

    /**
     * Runs the flyer. On its first frame slot 32 starts; later frames mark its area dirty and step
     * the slot two frames at once. When the animation finishes in state 1, the state becomes 2,
     * the pile shows all its visible cards again, and event 5 reports the pile.
     */
    private static void updateFlyer() {
        if (moveState != 0) {
            if (!isSlotActive(32)) {
                startSlot(32, false, false);
                return;
            }
            drawPileOverlay(32, -1);
            advanceSlot(32);
            if (!advanceSlot(32) && isSlotDone(32) && moveState == 1) {
                moveState = 2;
                clearPileSlot(flyPile);
                SolitaireCanvas.addEntry(5, flyPile, -1);
            }
        }
    }

    /**
     * Sets the counter printed at the bottom right.
     */
    public static void setTimerTick(int value) {
        timerTick = value;
    }

    /**
     * Caps the clock at 5,999,000 ms, which is 99 min 59 s; paint clears a box the width of
     * "00:00" for it.
     */
    public static void setElapsedTime(long time) {
        elapsedTime = Math.min(time, 5999000L);
    }

    /**
     * Returns a new array holding the point where the cursor icon is drawn: the folded cursor,
     * lifted by dragOffset, then offset per mode. As a side effect, scratchB holds the lifted
     * point before the mode offset, which drawLayers uses as the carried run's origin. The cursor
     * counts as raised when the selected pile is not of type 1, is empty, or has its top card
     * selected; mode 1 then offsets by (8, 19) instead of (10, 8).
     */
    public static int[] getCursorDrawPos() {
        int[] pos = clampPos(cursorPos);
        int[] result = pos;
        pos[1] -= dragOffset;
        SolitaireCanvas.copyPoint(scratchB, result);
        boolean raised = selectedPile != -1 && (model.pileType(selectedPile) != 1 || model.topIndex(selectedPile) == -1
                || selectedCard == model.topIndex(selectedPile));
        switch (mode) {
            case 1:
                if (raised) {
                    result[0] += 8;
                    result[1] += 19;
                    break;
                }
                result[0] += 10;
                result[1] += 8;
                break;
            case 2:
                result[0] += 10;
                result[1] += 3;
                break;
            case 3:
                if (raised) {
                    result[0] += 7;
                    result[1] += 18;
                    break;
                }
                result[0] += 9;
                result[1] += 7;
                break;
            case 4:
                if (raised) {
                    result[0] += 8;
                    result[1] += 12;
                    break;
                }
                result[0] += 10;
                result[1]++;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Fills the per-frame draw list in painting order: the flyer first, then the entries around
     * the ring from pileCursor (only while no flyer runs), and last the cursor with any carried
     * run, so it is on top. Each part is marked dirty as it is added. Separate try blocks keep one
     * failing layer from dropping the others.
     */
    private static void drawLayers() {
        try {
            if (moveState != 0) {
                // The flyer's lift comes from its current frame and is stored at index 32, where
                // paint and drawPileOverlay read it.
                int lift = liftOffsets[getSlotFrame(32)];
                pileOffsets[32] = lift;
                SolitaireCanvas.copyPoint(scratchA, pileCursorPos);
                scratchA[0] += 2;
                scratchA[1] += -3 - lift;
                drawPileOverlay(32, -1);
                addPendingPoint(scratchA, 1001, 0);
            }
        } catch (Exception e) {}
        try {
            for (int index = pileCursor; index < pileCursor + 32; index++) {
                int entry = index;
                if (index >= 32) {
                    entry -= 32;
                }
                if (pileKinds[entry] != -1) {
                    SolitaireCanvas.copyPoint(scratchA, pilePos[entry]);
                    // Animation frames sit 2 px right of and 3 px above the group position,
                    // matching drawPileOverlay.
                    if (isFoundationActive(entry)) {
                        scratchA[0] += 2;
                        scratchA[1] -= 3;
                    }
                    scratchA[1] -= pileOffsets[entry];
                    if (moveState == 0) {
                        drawPileOverlay(pileKinds[entry], entry);
                        addPendingPoint(scratchA, 1002, entry);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            if (mode != 0) {
                int[] pos = getCursorDrawPos();
                if (isDragMode()) {
                    addPendingPoint(scratchB, 1000, 0);
                }
                addPendingPoint(pos, 4, 0);
                drawSelection(pos);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Input path while the game is ended. On a repeat frame of a held key, it sends kind 22 and
     * then kind 20 for heldKey to handleKeyEvent instead of the given event; otherwise the event
     * goes through unchanged.
     */
    private static void dispatchEvent(int kind, int key, int arg) {
        if (inputReady && moveTimer % moveInterval == 0) {
            handleKeyEvent(22, heldKey, -1);
            handleKeyEvent(20, heldKey, -1);
            return;
        }
        handleKeyEvent(kind, key, arg);
    }

    /**
     * Input path during play. While input is ready and the game is not ended, the held key goes to
     * SolitaireGame as kind 22 and then 20 in place of the event. Otherwise the event goes to
     * SolitaireGame and then to onPileEvent. Always returns true.
     */
    private static boolean routeEvent(int kind, int key, int arg) {
        if (inputReady && !SolitaireGame.ended) {
            SolitaireGame.handleEvent(22, heldKey, -1);
            SolitaireGame.handleEvent(20, heldKey, -1);
        } else {
            SolitaireGame.handleEvent(kind, key, arg);
            onPileEvent(kind, key);
        }
        return true;
    }

    /**
     * Stops key repeat: no input is queued and the hold count restarts.
     */
    public static void clearInput() {
        inputQueued = false;
        moveTimer = 0;
    }

    /**
     * Runs one frame of the table. While SolitaireGame.isGameActive() is false, it advances the
     * hint replay, highlight restore, falling cards or entries, flyer, indicator, dialog timers,
     * cursor and the game tick. It then handles key repeat, drains the event queue, opens the
     * summary if requested, and builds the draw list for paint. Exceptions are caught step by
     * step, so one failing update leaves the rest of the frame running.
     */
    public static void updateFrame() {
        // The queued-key request is sampled once, so a change during the frame waits for the next
        // frame.
        inputReady = inputQueued;
        // A deferred exit takes the whole frame. While the deal runs it only returns; after that,
        // if the game view is not active, the exit prompt opens over a refreshed screen. The flag
        // is then cleared.
        if (deferredExit) {
            if (SolitaireCanvas.dealing) {
                return;
            }
            if (!SolitaireGame.isGameActive()) {
                resetScreenState();
                showExitPrompt();
                SolitaireGame.resumeGame();
                SolitaireCanvas.instance.refreshScreen();
            }
            deferredExit = false;
            return;
        }
        try {
            clearMoves();
            if (!SolitaireGame.isGameActive()) {
                try {
                    try {
                        updateHintReplay();
                    } catch (Exception e) {}
                    restoreLayout();
                    if (cardsFalling) {
                        updateFallingCards();
                    } else {
                        updatePiles();
                    }
                    updateFlyer();
                    updateIndicator();
                    updateTimer();
                } catch (Exception e) {}
                try {
                    updateDealAnimation();
                } catch (Exception e) {}
                try {
                    SolitaireGame.updateTick();
                } catch (Exception e) {}
            }
            try {
                // a held key repeats every 15 frames, then every 5
                moveInterval = 15;
                if (moveTimer > 15) {
                    moveInterval = 5;
                }
                if (inputReady && moveTimer % moveInterval == 0) {
                    if (SolitaireGame.ended) {
                        dispatchEvent(0, 0, 0);
                    } else {
                        routeEvent(0, 0, 0);
                    }
                } else if (SolitaireGame.ended) {
                    dispatchEvent(-1, 0, 0);
                }
                // Keys 0, 10, 1008 and 1009 restart the hold count each frame, so they fire only
                // on the first frame they are queued and never repeat. For other keys the count
                // keeps rising: they fire at frames 0 and 15, then every 5 frames, at 20, 25 and
                // so on.
                if (inputReady) {
                    switch (heldKey) {
                        case 0:
                        case 10:
                        case 1008:
                        case 1009:
                            moveTimer = 0;
                            break;
                        default:
                            break;
                    }
                    moveTimer++;
                    inputReady = false;
                }
                // Events posted while dispatching land in a temporary area. After each pass they
                // are copied behind the processed ones and handled in another pass, until a pass
                // posts nothing new.
                SolitaireCanvas.tempCount = 0;
                SolitaireCanvas.buffering = true;
                while (true) {
                    for (int entry = SolitaireCanvas.entryCount; entry < SolitaireCanvas.savedEntryCount; entry++) {
                        // Increments SolitaireGame.historyA[8] once per handled event.
                        SolitaireGame.historyA[8]++;
                        int kind = SolitaireCanvas.entryKinds[entry];
                        if (SolitaireGame.ended) {
                            dispatchEvent(kind, SolitaireCanvas.entryXs[entry], SolitaireCanvas.entryYs[entry]);
                        } else {
                            routeEvent(kind, SolitaireCanvas.entryXs[entry], SolitaireCanvas.entryYs[entry]);
                        }
                    }
                    if (SolitaireCanvas.tempCount <= 0) {
                        break;
                    }
                    SolitaireCanvas.copyEntries(SolitaireCanvas.entryCount, 0, SolitaireCanvas.tempCount);
                    SolitaireCanvas.savedEntryCount = SolitaireCanvas.entryCount + SolitaireCanvas.tempCount;
                    SolitaireCanvas.tempCount = 0;
                }
                SolitaireCanvas.buffering = false;
                // A summary requested during event handling opens now, after the queue is drained.
                if (messageDirty) {
                    prepareHelp();
                    SolitaireGame.resumeGame();
                }
            } catch (Exception e) {}
            // Built after all of the frame's state changes, so the list matches what paint will
            // draw.
            drawLayers();
            // A released key stops repeating only here, after this frame has used it.
            if (inputRelease) {
                inputQueued = false;
                inputRelease = false;
                moveTimer = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 3 loops the hint table on slot 34. Mode 4 plays the win table and, when it reports its
     * end, posts event 8 and stops the slot.
     */
    private static void updateIndicator() {
        if (mode == 3) {
            stepSlotTimed(34, hintDelays, hintFrames);
            return;
        }
        if (mode == 4 && !stepSlotTimed(34, winDelays, winFrames)) {
            SolitaireCanvas.addEntry(8, 0, 0);
            stopSlot(34);
        }
    }

    /**
     * Blinks the cards of a hint replay. The first frame switches every pile to live drawing;
     * after that, every 70 ms the step advances and the listed cards alternate: step 2 sets 0,
     * step 3 sets 1, step 4 sets 0. From each listed card the range runs to the end of the pile,
     * or covers one card when the model reports the pile as reversed. After step 4, event 27 is
     * posted every frame until the replay is cleared.
     */
    private static void updateHintReplay() {
        if (replayPiles != null) {
            if (replayStep == 0) {
                replayStep++;
                for (int pile = 0; pile < model.pileCount; pile++) {
                    refreshPileRange(pile, 1, 0, -1);
                }
                replayTime = SolitaireCanvas.getElapsedTime();
                return;
            }
            if (replayStep <= 3 && SolitaireCanvas.getElapsedTime() - replayTime > 70L) {
                replayTime = SolitaireCanvas.getElapsedTime();
                replayStep++;
                int blink = replayStep % 2;
                for (int index = 0; index < replayCount; index++) {
                    int count;
                    if (model.isReversed(replayPiles[index])) {
                        count = 1;
                    } else {
                        count = -1;
                    }
                    refreshPileRange(replayPiles[index], blink, replayCols[index], count);
                }
                return;
            }
            SolitaireCanvas.addEntry(27, 0, 0);
        }
    }

    /**
     * Applies a highlight restore once, on the first frame after setMoveData, and drops it on the
     * second. Whole listed piles get value 0; listed piles with card indices get 0 on the listed
     * cards and 1 on the rest; unlisted piles get 1. For example, listing pile 3 alone turns all
     * of pile 3 to cached faces and every other pile to live drawing.
     */
    private static void restoreLayout() {
        if (pendingDeal != null) {
            pendingDone++;
            if (pendingDone <= 1) {
                for (int index = 0; index < 52; index++) {
                    cardUsed[index] = 0;
                }
                for (int index = 0; index < pendingCount; index++) {
                    cardUsed[pendingDeal[index]] = 1;
                }
                if (pendingSuits != null) {
                    for (int index = 0; index < 104; index++) {
                        cardPlaced[index] = false;
                    }
                    for (int index = 0; index < pendingCount; index++) {
                        if (pendingSuits[index] != -1) {
                            cardPlaced[model.cardAt(pendingDeal[index], pendingSuits[index])] = true;
                            cardUsed[pendingDeal[index]] = -1;
                        }
                    }
                }
                for (int pile = 0; pile < model.pileCount; pile++) {
                    if (cardUsed[pile] == -1) {
                        for (int card = 0; card < model.pileCapacity(pile); card++) {
                            int cardId;
                            if ((cardId = model.cardAt(pile, card)) != -1) {
                                if (!cardPlaced[cardId]) {
                                    refreshPileRange(pile, 1, card, 1);
                                } else {
                                    refreshPileRange(pile, 0, card, 1);
                                }
                            }
                        }
                    } else if (cardUsed[pile] != 1) {
                        refreshPileRange(pile, 1, 0, -1);
                    } else {
                        refreshPileRange(pile, 0, 0, -1);
                    }
                }
                return;
            }
            clearPendingDeal();
        }
    }

    /**
     * Eases a group toward its target. Progress out of 64 grows by a speed that starts at 16 and
     * drops by one each frame, so it goes 16, 31, 45, 58 and then 64, five frames in all. On
     * arrival the group starts lowering. Once it is lowered and any animation has finished, event
     * 6 is posted once with the entry and its stored argument.
     */
    public static void updatePileMotion(int entry) {
        if (!SolitaireCanvas.samePoint(pilePos[entry], pileEnd[entry])) {
            pileAge[entry] += pileSpeedCur[entry];
            if (pileAge[entry] > 64) {
                pileAge[entry] = 64;
            }
            pileSpeedCur[entry]--;
            pilePos[entry][0] = pileStart[entry][0] + pileAge[entry] * (pileEnd[entry][0] - pileStart[entry][0]) / 64;
            pilePos[entry][1] = pileStart[entry][1] + pileAge[entry] * (pileEnd[entry][1] - pileStart[entry][1]) / 64;
            if (SolitaireCanvas.samePoint(pilePos[entry], pileEnd[entry])) {
                pileStates[entry] = 4;
            }
            return;
        }
        if (pileOffsets[entry] <= 0 && !isFoundationActive(entry) && pileStates[entry] != 5) {
            pileStates[entry] = 5;
            SolitaireCanvas.addEntry(6, entry, pileHeights[entry]);
        }
    }

    /**
     * Per-frame update of the entries around the ring from pileCursor. Each entry's area is marked
     * dirty and its animation slot is stepped or started. Its lift rises by 5 up to 10 in state 1
     * and falls by 5 to 0 in state 4, ending in state 3. Event 7 fires once when its speed has
     * dropped by triggerStep, and then updatePileMotion moves the entry.
     */
    private static void updatePiles() {
        for (int index = pileCursor; index < pileCursor + 32; index++) {
            int entry = index;
            if (index >= 32) {
                entry -= 32;
            }
            if (pileKinds[entry] != -1) {
                drawPileOverlay(pileKinds[entry], entry);
                int slot = 0 + entry;
                if (isFoundationPile(entry)) {
                    if (slotActive[slot]) {
                        // Kind 2004 steps two frames per update and, after finishing forwards,
                        // restarts backwards; a finished backward run stays done.
                        if (pileKinds[entry] == 2004) {
                            advanceSlot(slot);
                            if (!advanceSlot(slot) && slotDone[slot] && !isSlotReverse(slot)) {
                                startSlot(slot, false, true);
                            }
                        } else {
                            advanceSlot(slot);
                        }
                    } else if (pileKinds[entry] == 2003) {
                        startSlot(slot, false, true);
                    } else {
                        startSlot(slot, false, false);
                    }
                }
                switch (pileStates[entry]) {
                    case 1:
                        if (pileOffsets[entry] < 10) {
                            pileOffsets[entry] += 5;
                            if (pileOffsets[entry] > 10) {
                                pileOffsets[entry] = 10;
                            }
                            break;
                        }
                        pileStates[entry] = 4;
                        break;
                    case 4:
                        if (pileOffsets[entry] > 0) {
                            pileOffsets[entry] -= 5;
                            if (pileOffsets[entry] < 0) {
                                pileOffsets[entry] = 0;
                            }
                            break;
                        }
                        pileStates[entry] = 3;
                        break;
                    default:
                        break;
                }
                // With a triggerStep of 3 this fires once the speed is 13, after three motion
                // frames.
                if (!pileFlashed[entry] && pileSpeedCur[entry] <= 16 - pileSpeeds[entry]) {
                    SolitaireCanvas.addEntry(7, entry, 0);
                    pileFlashed[entry] = true;
                }
                updatePileMotion(entry);
            }
        }
    }

    /**
     * Aims the cursor at target. Outside the deal animation, and always in mode 4, the cursor
     * jumps there and no slide happens. With wrapping, slideTo is set one screen beyond the edge
     * so the slide leaves through it: on a 240 px screen, cursor x 200 and target x 20 give
     * slideTo 260, and clampPos folds it back to 20. A squared distance below 36 slides fast
     * without lift, below 256 slides fast with lift, and anything larger slides at step 16 with
     * lift.
     */
    private static void setCursorTarget(int[] target, boolean wrapX, boolean wrapY) {
        SolitaireCanvas.copyPoint(slideTo, target);
        if (!SolitaireGame.dealAnimating || mode == 4) {
            SolitaireCanvas.copyPoint(cursorPos, target);
        }
        if (wrapX) {
            if (target[0] > cursorPos[0]) {
                slideTo[0] = target[0] - getScreenWidth();
            } else if (target[0] < cursorPos[0]) {
                slideTo[0] = getScreenWidth() + target[0];
            }
        }
        if (wrapY) {
            if (target[1] > cursorPos[1]) {
                slideTo[1] = target[1] - getScreenHeight();
            } else if (target[1] < cursorPos[1]) {
                slideTo[1] = getScreenHeight() + target[1];
            }
        }
        if (!SolitaireCanvas.samePoint(cursorPos, slideTo)) {
            SolitaireCanvas.copyPoint(slideFrom, cursorPos);
            slideProgress = 0;
            slideStep = 16;
            int distance;
            if ((distance = (cursorPos[0] - slideTo[0]) * (cursorPos[0] - slideTo[0]) + (cursorPos[1] - slideTo[1]) * (cursorPos[1] - slideTo[1])) < 36) {
                slideStep = 32;
                slideState = 0;
            } else {
                if (distance < 256) {
                    slideStep = 32;
                } else {
                    slideStep = 16;
                }
                slideState = 1;
            }
        }
        // In mode 1, a raised cursor is drawn offset by (8, 19) and a lowered one by (10, 8). When
        // that changes, the cursor point shifts by the difference, (-2, 11) or (2, -11), so the
        // icon starts its slide from where it was drawn.
        boolean raised = model.pileType(selectedPile) != 1 || model.topIndex(selectedPile) == -1 || selectedCard == model.topIndex(selectedPile);
        if (cursorRaised != raised && mode == 1) {
            if (!raised) {
                cursorPos[1] += 11;
                cursorPos[0] -= 2;
            } else {
                cursorPos[1] -= 11;
                cursorPos[0] += 2;
            }
            SolitaireCanvas.copyPoint(slideFrom, cursorPos);
            cursorRaised = raised;
            if (!SolitaireGame.dealAnimating) {
                SolitaireCanvas.copyPoint(cursorPos, target);
            }
        }
    }

    /**
     * Launches a spark as kind 2004 in the first free entry from index 0, and does nothing when
     * all 32 are in use. The velocity goes into pileEnd for updateFallingCards. phase picks the
     * direction and frame: phase 15 gives 15 % 12 = 3, which is below 6, so the animation runs
     * backwards, starting at frame 15 modulo the frame count.
     */
    public static void spawnSpark(int[] origin, int velocityX, int velocityY, int phase) {
        int free = -1;
        for (int entry = 0; entry < 32; entry++) {
            if (pileKinds[entry] == -1) {
                free = entry;
                break;
            }
        }
        if (free == -1) {
            return;
        }
        pileKinds[free] = 2004;
        SolitaireCanvas.copyPoint(pileStart[free], origin);
        SolitaireCanvas.copyPoint(pilePos[free], origin);
        pileOffsets[free] = 0;
        pileEnd[free][0] = velocityX;
        pileEnd[free][1] = velocityY;
        pileAge[free] = 0;
        int slot;
        initSlot(slot = 0 + free, 16, true);
        if (phase % 12 < 6) {
            startSlot(slot, false, true);
        } else {
            startSlot(slot, false, false);
        }
        setSlotFrame(slot, phase % slotFrameCount[slot]);
    }

    /**
     * Returns a new array that folds a point back on screen while the slide target lies beyond an
     * edge. Past the edge, the point wraps and takes slideTo's other coordinate; before the edge,
     * it keeps slideFrom's other coordinate, so the cursor moves straight off one side and
     * re-enters at the target's level. On a 240 px screen with slideTo x 260, a point at x 250
     * becomes 10.
     */
    private static int[] clampPos(int[] point) {
        int[] result;
        SolitaireCanvas.copyPoint(result = new int[2], point);
        if (slideTo[0] < 0) {
            if (point[0] < 0) {
                result[0] = getScreenWidth() + point[0];
                result[1] = slideTo[1];
            } else {
                result[1] = slideFrom[1];
            }
        } else if (slideTo[0] >= getScreenWidth()) {
            if (point[0] >= getScreenWidth()) {
                result[0] = point[0] - getScreenWidth();
                result[1] = slideTo[1];
            } else {
                result[1] = slideFrom[1];
            }
        }
        if (slideTo[1] < 0) {
            if (point[1] < 0) {
                result[1] = getScreenHeight() + point[1];
                result[0] = slideTo[0];
            } else {
                result[0] = slideFrom[0];
            }
        } else if (slideTo[1] >= getScreenHeight()) {
            if (point[1] >= getScreenHeight()) {
                result[1] = point[1] - getScreenHeight();
                result[0] = slideTo[0];
            } else {
                result[0] = slideFrom[0];
            }
        }
        return result;
    }

    private static int getScreenWidth() {
        return SolitaireCanvas.screenWidth;
    }

    private static int getScreenHeight() {
        return SolitaireCanvas.screenHeight;
    }

    /**
     * Places piles on a grid: slots[pile] holds the column and row for every pile, and the columns
     * share the deal width with equal gaps. On a 240 px screen with 30 px cards and 7 columns, the
     * deal width is 234, the gap is (234 - 210) / 8 = 3, and the left edge is (240 - 210 - 18) / 2
     * = 6, so column 2 starts at x 72. Rows start 10 px from the top, one card height plus rowGap
     * apart.
     */
    private static void layoutPiles(int columns, short[][] slots, int rowGap) {
        int cardW = getPileWidth();
        int cardH = getPileHeight();
        int gap = (getDealWidth() - columns * cardW) / (columns + 1);
        int left = (getScreenWidth() - columns * cardW - (columns - 1) * gap) / 2;
        for (int pile = 0; pile < model.pileCount; pile++) {
            pilePositions[pile][0] = left + slots[pile][0] * (cardW + gap);
            pilePositions[pile][1] = 10 + slots[pile][1] * (cardH + rowGap);
        }
    }

    /**
     * Starts carrying the run that begins at card in pile. The model gives the run's length, mode
     * 2 draws it at the cursor, and the pile's slot hides the run in place. Outside the deal
     * animation the run is lifted to 4 px at once; otherwise slideState 1 raises it.
     */
    public static void beginSelect(int pile, int card) {
        dragPile = pile;
        dragStart = card;
        dragCount = model.runLength(pile, card);
        dragging = true;
        slideState = 1;
        setMode(2);
        setPileSlot(pile, card);
        if (!SolitaireGame.dealAnimating) {
            dragOffset = 4;
        }
    }

    /**
     * Drops the carried run: the cursor lowers, and event 9 follows once it is down.
     */
    public static void endSelect() {
        layoutLocked = false;
        dragging = false;
        pendingRepaint = true;
        slideState = 2;
    }

    /**
     * Drops a carry without posting the event; in mode 2 the pile shows its run again.
     */
    public static void cancelDrag() {
        dragging = false;
        pendingRepaint = false;
        if (isDragMode()) {
            clearPileSlot(dragPile);
        }
        slideState = 0;
    }

    /**
     * Starts the flyer at the card's position and hides the pile from that card on. Slot 32 is
     * prepared and stopped, so updateFlyer starts it on the next frame.
     */
    public static void startDrag(int pile, int card) {
        getCardPos(pile, card);
        SolitaireCanvas.copyPoint(pileCursorPos, scratchA);
        initSlot(32, 16, true);
        stopSlot(32);
        flyPile = pile;
        moveState = 1;
        setPileSlot(pile, card);
    }

    public static void endDrag() {
        moveState = 0;
    }

    /**
     * Adds a rectangle to the dirty union after turning the anchor into a top-left corner with the
     * Graphics anchor bits: RIGHT (8) and HCENTER (1) move x, while BOTTOM (0x20) or BASELINE
     * (0x40) and VCENTER (2) move y.
     */
    public static void addDirtyRect(int x, int y, int width, int height, int anchor) {
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        if ((anchor & 0x20) == 0 && (anchor & 0x40) == 0) {
            if ((anchor & 2) != 0) {
                y -= height / 2;
            }
        } else {
            y -= height;
        }
        int min = Math.min(x, dirtyX);
        dirtyW = Math.max(x + width, dirtyX + dirtyW) - min;
        dirtyX = min;
        int minY = Math.min(y, dirtyY);
        dirtyH = Math.max(y + height, dirtyY + dirtyH) - minY;
        dirtyY = minY;
    }

    /**
     * Empties the dirty union by setting a huge left and top with negative sizes, so the next
     * addDirtyRect takes the new rectangle's left and top, and paint sees a width of at most 0
     * until then.
     */
    private static void resetClip() {
        dirtyY = 1073741823;
        dirtyX = 1073741823;
        dirtyH = -1073741823;
        dirtyW = -1073741823;
    }

    /**
     * Saves the clip so that restoreClip can undo the narrow clips used for the bottom bar.
     */
    private static void saveClip(Graphics g) {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Paints the table. With the game view active and no dialog, or with the pause prompt up, the
     * menu decides whether to draw and whether this is a full redraw; otherwise only the dirty
     * union is drawn, unless needsRedraw asks for everything, and the union is reset. Then come
     * the background and piles, the bottom bar when visible, the shadows of the draw list, the
     * draw list itself, the dialog screen and the menu dialog.
     */
    public static void paint(Graphics g) {
        SolitaireGame.historyA[18]++;
        int pile = 0;
        Background menu = SolitaireCanvas.getMenu();
        boolean fullRedraw;
        if (SolitaireGame.isGameActive() && screenState == -1 || isPauseActive()) {
            fullRedraw = menu.needsRepaint;
            if (!menu.prepareDraw(g)) {
                return;
            }
        } else {
            fullRedraw = needsRedraw;
            if (!needsRedraw) {
                if (dirtyW <= 0 || dirtyH <= 0) {
                    return;
                }
                g.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
                AnimatedImage.clipEnabled = true;
                resetClip();
            } else {
                AnimatedImage.clipEnabled = false;
                resetClip();
            }
            needsRedraw = false;
        }
        // Menu state 12 covers the whole screen, so nothing else is drawn.
        if (dialogActive && menu.state == 12) {
            menu.drawDialog(g);
            return;
        }
        try {
            drawBackground(g);
            for (pile = 0; pile < model.pileCount; pile++) {
                drawPile(pile, g);
            }
        } catch (Exception e) {
            new StringBuffer().append("pvDraw i=").append(pile).toString();
        }
        // Bottom bar with counter, clock and sound icon, drawn when no dialog covers it, on a full
        // redraw, or under the win banner.
        if (screenState == -1 && !dialogActive || fullRedraw || screenState == 4) {
            int rowY = SolitaireCanvas.screenHeight - 15;
            spriteBank.getImage(6).drawAnchored(g, 10, rowY, 20);
            AnimatedImage bar;
            boolean oldLocked = (bar = spriteBank.getImage(73)).clipLocked;
            BitmapFont font = GameResources.getFonts()[6];
            int barY = SolitaireCanvas.screenHeight - 3 - bar.frameHeight;
            int barX = (SolitaireCanvas.screenWidth - bar.frameWidth) / 2;
            String prefix = "";
            String count = Integer.toString(timerTick);
            String countText = new StringBuffer().append(prefix).append(count).toString();
            int countWidth = font.stringWidth(countText);
            int countX = SolitaireCanvas.screenWidth - 22 - countWidth;
            int countY = rowY + 1;
            saveClip(g);
            // repaint the bar behind the text before drawing the new value
            bar.clipLocked = true;
            // The source coordinates are the screen point minus the bar's origin, so the patch
            // copied is the part of the bar lying under the text.
            bar.drawRegion(g, countX, countY, countX - barX, countY - barY, countWidth, font.getHeight(), 20);
            g.setClip(countX, countY, countWidth, font.getHeight());
            font.drawAligned(g, countText, countX, countY, 20);
            String timeText = Background.formatTime(elapsedTime, true);
            int timeWidth = font.stringWidth("00:00");
            int timeY = rowY + 1;
            bar.drawRegion(g, 22, timeY, 22 - barX, timeY - barY, timeWidth, font.getHeight(), 20);
            bar.clipLocked = oldLocked;
            g.setClip(22, timeY, timeWidth, font.getHeight());
            font.drawText(g, timeText, 22, timeY);
            restoreClip(g);
            AnimatedImage soundIcon;
            (soundIcon = spriteBank.getImage(3)).drawAnchored(g, SolitaireCanvas.screenWidth - soundIcon.frameWidth - 1,
                    SolitaireCanvas.screenHeight - soundIcon.frameHeight - 1, 20);
        }
        // First pass: black shadows under lifted things, so that the sprites of the second pass
        // cover their own edges.
        g.setColor(0);
        for (int point = 0; point < moveCount; point++) {
            int[] pos = pendingPoints[point];
            switch (moveKinds[point]) {
                case 1000:
                    {
                        int baseX = pos[0];
                        int baseY = pos[1];
                        int left = baseX + dragOffset;
                        int top = baseY + dragOffset;
                        int last;
                        // The last card of the run is clamped to the pile's last card.
                        if ((last = dragStart + dragCount) >= model.cardCount(dragPile)) {
                            last--;
                        }
                        int lastY;
                        if (SolitaireGame.moveStateA == 2) {
                            lastY = pos[1];
                        } else {
                            lastY = pos[1] + pileOffsets3[dragPile][1][last] - pileOffsets3[dragPile][1][dragStart];
                        }
                        // The shadow is an L shape dragOffset wide along the right and bottom of
                        // the run: a lift of 4 on a 30 by 40 card at (50, 60) fills x 80 to 83 for
                        // y 64 to 103, and y 100 to 103 for x 54 to 83.
                        int right = left + cardWidth - dragOffset;
                        int bottom = lastY + cardHeight;
                        g.fillRect(right, top, dragOffset, bottom - top + dragOffset);
                        g.fillRect(left, bottom, cardWidth, dragOffset);
                        break;
                    }
                // The flyer's first-pass image is drawn shifted down and right by its lift.
                case 1001:
                    {
                        AnimatedImage poof;
                        (poof = spriteBank.getImage(17)).drawFrame(g, pos[0] + pileOffsets[32], pos[1] + pileOffsets[32], slotFrame[32], 0);
                        break;
                    }
                case 1002:
                    {
                        int entry = moveIndices[point];
                        int slot = 0 + entry;
                        // Falling cards get no shadow.
                        if (cardsFalling) {
                            break;
                        }
                        int lift = pileOffsets[entry];
                        if (isFoundationActive(entry)) {
                            if (pileKinds[entry] == 2004 && isSlotReverse(slot)) {
                                AnimatedImage poof;
                                (poof = spriteBank.getImage(17)).drawFrame(g, pos[0] + lift, pos[1] + lift, slotFrame[slot], 128);
                                break;
                            }
                            AnimatedImage poof;
                            (poof = spriteBank.getImage(17)).drawFrame(g, pos[0] + lift, pos[1] + lift, slotFrame[slot], 0);
                            break;
                        }
                        // Animation kinds whose animation is not running draw the shadow of a
                        // single card.
                        if (isFoundationPile(entry)) {
                            int left = pos[0] + pileCardPos[entry][0][0];
                            int top = pos[1] + pileCardPos[entry][0][1];
                            int shadowX = left + lift;
                            int shadowY = top + lift;
                            int right = shadowX + cardWidth - lift;
                            int bottom = top + cardHeight;
                            g.fillRect(right, shadowY, lift, bottom - shadowY + lift);
                            g.fillRect(shadowX, bottom, cardWidth, lift);
                            break;
                        }
                        int left = pos[0] + pileCardPos[entry][0][0];
                        int top = pos[1] + pileCardPos[entry][0][1];
                        int shadowX = left + lift;
                        int shadowY = top + lift;
                        int last = pileSizes[entry] - 1;
                        int lastY = pos[1] + pileCardPos[entry][last][1];
                        int right = shadowX + cardWidth - lift;
                        int bottom = lastY + cardHeight;
                        g.fillRect(right, shadowY, lift, bottom - shadowY + lift);
                        g.fillRect(shadowX, bottom, cardWidth, lift);
                        break;
                    }
                default:
                    break;
            }
        }
        // Second pass: sprites in list order, so later points cover earlier ones.
        for (int point = 0; point < moveCount; point++) {
            int[] pos = pendingPoints[point];
            switch (moveKinds[point]) {
                // Cursor icon: modes 1 and 2 use frame 0 of their icon, while modes 3 and 4 show
                // slot 34's frame, on the slot's own sprite while animatingFoundation is set and
                // on gameIconAlt otherwise.
                case 4:
                    switch (mode) {
                        case 1:
                            if (SolitaireGame.animatingFoundation) {
                                spriteBank.getImage(4).drawFrame(g, pos[0], pos[1], 0, 20);
                                continue;
                            }
                            gameIcon.drawFrame(g, pos[0], pos[1], 0, 20);
                            continue;
                        case 2:
                            spriteBank.getImage(5).drawFrame(g, pos[0], pos[1], 0, 20);
                            continue;
                        case 3:
                        case 4:
                            if (SolitaireGame.animatingFoundation) {
                                drawSlot(34, g, pos, 0);
                                continue;
                            }
                            gameIconAlt.drawFrame(g, pos[0], pos[1], slotFrame[34], 0);
                            continue;
                        default:
                            continue;
                    }
                case 1000:
                    {
                        // The carried run is drawn at the cursor from cached faces, each card
                        // offset from the first by its layout offset in the pile.
                        int[] xs = pileOffsets3[dragPile][0];
                        int[] ys = pileOffsets3[dragPile][1];
                        for (int card = dragStart; card < dragStart + dragCount; card++) {
                            int cardId = model.pileCards[dragPile][card];
                            drawCardOrBack(g, pos[0] + xs[card] - xs[dragStart], pos[1] + ys[card] - ys[dragStart], cardId, false, 0);
                        }
                        break;
                    }
                case 1001:
                    drawSlot(32, g, pos, 0);
                    break;
                case 1002:
                    {
                        int entry = moveIndices[point];
                        int slot = 0 + entry;
                        if (isFoundationActive(entry)) {
                            if (pileKinds[entry] == 2004 && isSlotReverse(slot)) {
                                drawSlot(slot, g, pos, 128);
                                break;
                            }
                            drawSlot(slot, g, pos, 0);
                            break;
                        }
                        // A card group draws each stored card at its offset from the group
                        // position.
                        for (int card = 0; card < pileSizes[entry]; card++) {
                            drawCardOrBack(g, pos[0] + pileCardPos[entry][card][0], pos[1] + pileCardPos[entry][card][1], pileCardIds[entry][card], false, 0);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        if (screenState == 1 || screenState == 3 || screenState == 0) {
            // translucent dark veil behind the dialog panels
            DirectUtils.getDirectGraphics(g)
                    .fillPolygon(new int[]{0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenWidth, 0}, 0,
                            new int[]{0, 0, SolitaireCanvas.screenHeight, SolitaireCanvas.screenHeight}, 0, 4, -1895825408);
        }
        switch (screenState) {
            case 0:
                drawStats(g);
                break;
            case 1:
                {
                    drawOptions(g);
                    int icon = Background.getHelpIcon(selectedRow, selectedCol);
                    spriteBank.getImage(78).drawFrame(g, SolitaireCanvas.screenWidth / 2, layoutRects[1][1] + titleY, icon, 17);
                    menu.updateButtons();
                    menu.drawButtons(g);
                    break;
                }
            case 2:
                drawPrompt(g);
                break;
            case 3:
                drawSummary(g);
                break;
            case 4:
                spriteBank.getImage(13).drawAnchored(g, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, 3);
                break;
            default:
                break;
        }
        // The menu dialog comes last, so it covers any screen.
        if (dialogActive) {
            menu.drawDialog(g);
        }
    }

    /**
     * Draws the static table: the top image and bar, the level background down to the middle of
     * the bottom bar, then the bottom bar and the three edges at the level's frame.
     */
    private static void drawBackground(Graphics g) {
        int width = getScreenWidth();
        int height = getScreenHeight();
        int level = canvas.level;
        spriteBank.getImage(10 + level).drawAnchored(g, width / 2, 3, 17);
        AnimatedImage bar;
        (bar = spriteBank.getImage(73)).drawAnchored(g, SolitaireCanvas.screenWidth / 2, height - 3, 33);
        AnimatedImage bottomBar = spriteBank.getImage(69);
        Background.canvasBackground(g, 0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight - bottomBar.frameHeight / 2, level);
        bottomBar.drawAnchored(g, 0, SolitaireCanvas.screenHeight, 36);
        AnimatedImage topEdge;
        (topEdge = spriteBank.getImage(70)).setFrame(level);
        topEdge.drawAnchored(g, width / 2, 0, 17);
        AnimatedImage leftEdge;
        (leftEdge = spriteBank.getImage(71)).setFrame(level);
        leftEdge.drawAnchored(g, 0, height / 2, 6);
        AnimatedImage rightEdge;
        (rightEdge = spriteBank.getImage(72)).setFrame(level);
        rightEdge.drawAnchored(g, width - 1, height / 2, 10);
    }

    /**
     * Draws the options panel: a title of string 137 followed by the quoted row title, the value's
     * name centered 52 px down, and the wrapped lines centered in a 60 px band that starts 73 px
     * down. Three lines of 10 px start 15 px into the band.
     */
    private static void drawOptions(Graphics g) {
        String title = new StringBuffer().append(stringTable.getString(137)).append(" \"").append(stringTable.getString(Data.helpTitles[selectedRow])).append("\"").toString();
        int[] panel = layoutRects[1];
        drawPanel(g, panel, title);
        BitmapFont font = GameResources.getFonts()[0];
        int value = Background.getHelpValue(selectedRow, selectedCol);
        font.drawAligned(g, stringTable.getString(89 + value), panel[0] + 80, panel[1] + 52, 17);
        BitmapFont textFont = GameResources.getFonts()[2];
        int count = lines.length;
        int lineHeight = textFont.height - 3;
        int textY = panel[1] + 73 + (60 - count * lineHeight) / 2;
        for (int line = 0; line < count; line++) {
            textFont.drawAligned(g, lines[line], panel[0] + 80, textY + line * lineHeight, 17);
        }
    }

    /**
     * Draws the bottom prompt. layoutRects[2] is copied to scratchD, so moving its y to the screen
     * bottom leaves the stored rectangle intact. Buttons are cut from image 2 at columns 0 to 16,
     * 17 to 33 and 34 to 70; the selected button is cut from toggleIcon instead. Between the first
     * two buttons sits a 41 px page counter reading "page/pages", and the third button appears
     * only in wide mode.
     */
    private static void drawPrompt(Graphics g) {
        SolitaireCanvas.copyPoint(scratchD, layoutRects[2]);
        int[] panel;
        (panel = scratchD)[1] = SolitaireCanvas.screenHeight - dialogHeight;
        drawGradient(g, panel, SolitaireCanvas.screenWidth, dialogHeight);
        Background.canvasBackground(g, panel[0], panel[1], SolitaireCanvas.screenWidth, dialogHeight, canvas.level);
        int buttonX;
        if (dialogWide) {
            buttonX = panel[0] + 25;
        } else {
            buttonX = panel[0] + (SolitaireCanvas.screenWidth - 77) / 2;
        }
        AnimatedImage buttons = spriteBank.getImage(2);
        panel[1] -= 7;
        if (optionIndex != 0) {
            buttons.drawRegion(g, buttonX, panel[1], 0, 0, 17, buttons.frameHeight, 0);
        } else {
            toggleIcon.drawRegion(g, buttonX, panel[1], 0, 0, 17, buttons.frameHeight, 0);
        }
        int counterX = buttonX + 17 + 1;
        int counterY = panel[1];
        Background.canvasBackground(g, counterX, counterY - 3, 41, 20, canvas.level);
        g.setColor(5505024);
        g.fillRect(counterX + 2, counterY + 2 - 3, 37, 16);
        BitmapFont font = GameResources.getFonts()[0];
        String pageText = new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString();
        font.drawAligned(g, pageText, counterX + (41 - font.stringWidth(pageText)) / 2, counterY + font.height / 2 - 1, 6);
        if (optionIndex != 1) {
            buttons.drawRegion(g, buttonX + 17 + 2 + 41, panel[1], 17, 0, 17, buttons.frameHeight, 0);
        } else {
            toggleIcon.drawRegion(g, buttonX + 17 + 2 + 41, panel[1], 17, 0, 17, buttons.frameHeight, 0);
        }
        if (dialogWide) {
            if (optionIndex != 2) {
                buttons.drawRegion(g, panel[0] + SolitaireCanvas.screenWidth - 25 - 37, panel[1], 34, 0, 37, buttons.frameHeight, 0);
            } else {
                toggleIcon.drawRegion(g, panel[0] + SolitaireCanvas.screenWidth - 25 - 37, panel[1], 34, 0, 37, buttons.frameHeight, 0);
            }
        }
        BitmapFont textFont = GameResources.getFonts()[2];
        int count = lines.length;
        int lineHeight = textFont.height - 2;
        int lineY = panel[1] + 7 + 8 + layoutRects[2][1];
        for (int line = 0; line < count; line++) {
            textFont.drawAligned(g, lines[line], SolitaireCanvas.screenWidth >> 1, lineY + 8, 3);
            lineY += lineHeight;
        }
        SolitaireCanvas.resources.getImage(76).drawAnchored(g, 7, SolitaireCanvas.screenHeight - 5, 36);
        SolitaireCanvas.resources.getImage(75).drawAnchored(g, SolitaireCanvas.screenWidth - 7, SolitaireCanvas.screenHeight - 5, 40);
    }

    /**
     * Draws the summary panel: title string 162, the lines centered in the panel's text area, and
     * string 163 centered near the screen bottom.
     */
    private static void drawSummary(Graphics g) {
        int[] panel = layoutRects[3];
        drawPanel(g, panel, stringTable.getString(162));
        BitmapFont font = GameResources.getFonts()[2];
        int count = lines.length;
        int lineHeight = font.height - 3;
        int textY = panel[1] + 14 + (24 + textHeight - 3 - count * lineHeight) / 2;
        for (int line = 0; line < count; line++) {
            font.drawAligned(g, lines[line], panel[0] + 80, textY + line * lineHeight, 17);
        }
        BitmapFont hintFont = GameResources.getFonts()[3];
        String hint = stringTable.getString(163);
        hintFont.drawText(g, hint, panel[0] + (160 - hintFont.stringWidth(hint)) / 2, SolitaireCanvas.screenHeight - 25);
    }

    /**
     * Moves the cursor to a card, or to the pile origin when card is -1, 12 px lower when lower is
     * set. A new selection makes the card active so that its column can open around it, and resets
     * the previous pile's active card unless a run is carried.
     */
    public static void moveCursorTo(int pile, int card, boolean wrapX, boolean wrapY, boolean lower) {
        drawSelection(getCursorDrawPos());
        if (pile != selectedPile || card != selectedCard) {
            if (pile != selectedPile && selectedPile != -1 && !dragging) {
                setActiveCard(selectedPile, -1);
            }
            selectedPile = pile;
            selectedCard = card;
            setActiveCard(pile, card);
        }
        int[] target = new int[2];
        if (card != -1) {
            getCardPos(pile, card);
            SolitaireCanvas.copyPoint(target, scratchA);
        } else {
            SolitaireCanvas.copyPoint(target, pilePositions[pile]);
        }
        if (lower) {
            target[1] += 12;
        }
        setCursorTarget(target, wrapX, wrapY);
    }

    public static boolean isPileHidden(int pile) {
        return pileHidden[pile];
    }

    public static void setPileFlag(int pile, boolean value) {
        pileDirtyFlags[pile] = value;
    }

    public static int getPileValue(int pile) {
        return pileValues[pile];
    }

    public static int[] getPilePosition(int pile) {
        return pilePositions[pile];
    }

    private static void initPile(int pile, int type) {
        pileSlots[pile] = -1;
        pileSelections[pile] = -1;
        pileOverrides[pile] = -1;
        pileDirtyFlags[pile] = false;
        pileModes[pile] = type;
        pileHidden[pile] = false;
        pileDecor[pile] = 0;
    }

    /**
     * Sets the highlight of a card range. A first of -1 means 0, and a count of -1 means up to
     * capacity: with capacity 20, first 5 and count -1, cards 5 to 19 are covered.
     */
    public static void refreshPileRange(int pile, int value, int first, int count) {
        if (first == -1) {
            first = 0;
        }
        if (count == -1) {
            count = model.pileCapacity(pile) - first;
        }
        for (int card = first; card < first + count; card++) {
            setCardHighlight(pile, card, value);
        }
    }

    /**
     * Repaints the pile only when the value changes.
     */
    private static void setCardHighlight(int pile, int card, int value) {
        if (pileAlpha[pile][card] != value) {
            pileAlpha[pile][card] = value;
            markPileDirty(pile);
        }
    }

    /**
     * Changes a pile's layout mode and rebuilds its offsets with a fan start of 0.
     */
    public static void setPileMode(int pile, int newMode) {
        if (newMode != pileModes[pile]) {
            pileModes[pile] = newMode;
        }
        layoutPileCards(pile, 0, -1);
    }

    /**
     * Sizes the offsets and highlights to the pile's capacity. The highlight of 256 is non-zero,
     * so cards start out drawn live.
     */
    private static void initPileLayout(int pile) {
        int capacity = model.pileCapacity(pile);
        pileOffsets3[pile] = new int[2][capacity];
        pileAlpha[pile] = new int[capacity];
        for (int card = 0; card < capacity; card++) {
            pileAlpha[pile][card] = 256;
        }
        layoutPileCards(pile, 0, -1);
        layoutPile(pile);
    }

    /**
     * Returns scratchA holding the card's screen position; the next call overwrites it.
     */
    public static int[] getCardPos(int pile, int card) {
        scratchA[0] = pilePositions[pile][0] + pileOffsets3[pile][0][card];
        scratchA[1] = pilePositions[pile][1] + pileOffsets3[pile][1][card];
        return scratchA;
    }

    public static void setPileSlot(int pile, int value) {
        pileSlots[pile] = value;
        markPileDirty(pile);
    }

    public static void clearPileSlot(int pile) {
        pileSlots[pile] = -1;
        markPileDirty(pile);
    }

    /**
     * Marks dirty the area a pile's visible cards cover, by mode. The box is measured from the
     * pile origin, since the extremes start at 0, and an empty pile marks its first card position.
     * Stacks (modes 0 and 3) add depth lines and stock stripes, and mode 3 also marks its first
     * card separately; columns (mode 1) span the first to the last visible card; mode 2 spans the
     * three positions after the current count; the pyramid (mode 4) spans all its positions.
     */
    public static void markPileDirty(int pile) {
        int[] xs = pileOffsets3[pile][0];
        int[] ys = pileOffsets3[pile][1];
        int baseX = pilePositions[pile][0];
        int baseY = pilePositions[pile][1];
        int maxY = 0;
        int maxX = 0;
        int minY = 0;
        int minX = 0;
        int total = model.visibleCounts[pile];
        int shown = model.visibleCounts[pile];
        if (pileSlots[pile] != -1) {
            shown = pileSlots[pile];
        }
        if (shown <= 0 && pileModes[pile] != 4) {
            maxX = minX = xs[0];
            maxY = minY = ys[0];
        } else {
            switch (pileModes[pile]) {
                case 0:
                case 3:
                    {
                        int last = shown - 1;
                        if (pileModes[pile] == 3) {
                            addDirtyRect(baseX + xs[0], baseY + ys[0], cardWidth, cardHeight, 20);
                            if (last == 0) {
                                return;
                            }
                            baseY += 12;
                        }
                        // One depth line per 14 visible cards, plus one pixel.
                        int depth = model.visibleCounts[pile] / 14 + 1;
                        for (int card = 0; card <= last; card++) {
                            maxX = Math.max(xs[card], maxX);
                            minX = Math.min(xs[card], minX);
                            minY = Math.min(minY, ys[card]);
                            maxY = Math.max(maxY, ys[card]);
                        }
                        addDirtyRect(baseX + minX, baseY + minY, maxX + cardWidth + depth, maxY + cardHeight + depth + getStockDepth(pile), 20);
                        return;
                    }
                case 1:
                    maxX = minX = xs[0];
                    minY = ys[0];
                    maxY = ys[total - 1];
                    break;
                case 2:
                    {
                        int first = model.cardCount(pile);
                        int end = Math.min(model.pileCapacity(pile), first + 3);
                        for (int card = first; card < end; card++) {
                            maxX = Math.max(xs[card], maxX);
                            minX = Math.min(xs[card], minX);
                        }
                        maxY = 0;
                        minY = 0;
                        break;
                    }
                case 4:
                    for (int card = 0; card < total; card++) {
                        int x = xs[card];
                        int y = ys[card];
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        addDirtyRect(baseX + minX, baseY + minY, maxX - minX + cardWidth, maxY - minY + cardHeight, 20);
    }

    /**
     * Marks dirty a run of cards placed at origin, each offset from the first by its pile offsets,
     * widened by dragOffset for the lift or shadow: when lifted the area starts dragOffset higher,
     * otherwise it reaches further right.
     */
    private static void addDirtyRectMeta(int[] origin, int pile, int first, int count, boolean lifted) {
        int maxY;
        int minY = maxY = origin[1];
        int maxX;
        int minX = maxX = origin[0];
        int[] xs = pileOffsets3[pile][0];
        int[] ys = pileOffsets3[pile][1];
        for (int card = first; card < first + count; card++) {
            int x;
            if ((x = origin[0] + xs[card] - xs[first]) < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            int y;
            if ((y = origin[1] + ys[card] - ys[first]) < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        int right = maxX + cardWidth;
        int bottom = maxY + cardHeight;
        int top = minY - dragOffset;
        int shadowBottom = bottom - dragOffset;
        if (!lifted) {
            top += dragOffset;
            right += dragOffset;
        }
        addDirtyRect(minX, top, right - minX + dragOffset, shadowBottom - top + dragOffset, 20);
    }

    /**
     * Rebuilds the offsets of a column pile (mode 1) and marks it dirty; other modes keep the
     * offsets made by layoutPileCards. A locked layout does nothing, and a flagged pile is only
     * marked dirty. Cards sit 12 px apart when they fit between the pile top and getBottomY; for
     * example, 5 cards of 40 px need 88 px. Otherwise closed cards are squeezed first, then open
     * ones.
     */
    public static void layoutPile(int pile) {
        if (layoutLocked) {
            return;
        }
        if (!pileDirtyFlags[pile]) {
            int offsetY = 0;
            int total = model.visibleCounts[pile];
            int[] xs = pileOffsets3[pile][0];
            int[] ys = pileOffsets3[pile][1];
            switch (pileModes[pile]) {
                case 1:
                    pileHidden[pile] = false;
                    if (total > 0) {
                        int room = getBottomY() - pilePositions[pile][1];
                        if (cardHeight + (total - 1) * 12 > room) {
                            // the column does not fit: squeeze closed cards first, then the open ones
                            int closed = 0;
                            for (int card = 0; card < total; card++) {
                                if (!model.isCardOpen(pile, card)) {
                                    closed++;
                                }
                            }
                            // When the top card is open, every open card keeps its 12 px; when the
                            // top card is closed, only its own height counts and it is not counted
                            // among the cards to squeeze.
                            int open = total - closed;
                            int openHeight = cardHeight;
                            if (model.isCardOpen(pile, model.topIndex(pile))) {
                                openHeight += (open - 1) * 12;
                            } else {
                                closed--;
                            }
                            // The closed cards share what is left, at least 2 px each.
                            int gap = 12;
                            if (closed > 0 && (gap = (room - openHeight) / closed) < 2) {
                                gap = 2;
                            }
                            int closedHeight;
                            // Even 2 px per closed card is too tall. Closed cards stack 2 px
                            // apart, the top card goes to the bottom of the room, the active card
                            // gets a 12 px reveal, and the other open cards spread evenly over the
                            // remaining space.
                            if ((closedHeight = closed * gap) + openHeight > room) {
                                pileHidden[pile] = true;
                                int active = getActiveCard(pile);
                                int slots = open - 2;
                                int space = room - closedHeight - cardHeight - 12;
                                if (active > closed && active < total - 1) {
                                    space -= 12;
                                    slots--;
                                }
                                int activeRank;
                                if ((activeRank = active - closed) > 0) {
                                    activeRank--;
                                }
                                // activeShift places the active card at its share of the spread
                                // space.
                                int activeShift = activeRank * space / slots;
                                int placed = 0;
                                int openTop;
                                int activeY = (openTop = closed * 2 + 12) + activeShift;
                                int lastY = room - cardHeight;
                                int prevY = 0;
                                int prevRaw = 0;
                                int step = space / slots;
                                // The cards spread step px apart, with the last space % slots gaps
                                // one pixel wider, so the spread fills space exactly. Below a step
                                // of 2, positions come from the exact fraction instead.
                                int shortSteps = slots - space % slots;
                                for (int card = 0; card < total; card++) {
                                    int y;
                                    if (card <= closed) {
                                        y = card * 2;
                                    } else if (card == active) {
                                        y = openTop + activeShift;
                                    } else if (card == model.topIndex(pile)) {
                                        y = lastY;
                                    } else {
                                        int raw;
                                        if (step < 2) {
                                            raw = openTop + space * placed / slots;
                                        } else if (placed < shortSteps) {
                                            raw = openTop + step * placed;
                                        } else {
                                            raw = openTop + step * shortSteps + (step + 1) * (placed - shortSteps);
                                        }
                                        // Cards after an active card in the middle move 12 px down
                                        // to leave room for its reveal.
                                        if (card > active && active != closed) {
                                            raw += 12;
                                        }
                                        y = raw;
                                        // A card closer than 2 px to the previous one is stacked
                                        // on it, and a card just over 2 px away is placed exactly
                                        // 2 px below it; cards close to the active or last
                                        // position snap onto it.
                                        if (placed > 0) {
                                            if (y - prevY < 2) {
                                                y = prevY;
                                            } else if (y - prevRaw <= 2) {
                                                y = prevY + 2;
                                            }
                                        }
                                        if (card < active && activeY - y < 2) {
                                            y = activeY;
                                        } else if (card > active && lastY - y < 2) {
                                            y = lastY;
                                        }
                                        prevRaw = raw;
                                        placed++;
                                    }
                                    xs[card] = 0;
                                    ys[card] = y;
                                    prevY = y;
                                }
                                break;
                            }
                            // Spreads the remainder: with room 120, 40 px cards and four open
                            // cards, openHeight is 76, so six closed cards share 44 px as a gap of
                            // 7, and the last two get 8 (shortGaps is 4).
                            int shortGaps = closed - (room - openHeight) % closed;
                            for (int card = 0; card < total; card++) {
                                xs[card] = 0;
                                ys[card] = offsetY;
                                if (model.isCardOpen(pile, card)) {
                                    offsetY += 12;
                                } else if (card < shortGaps) {
                                    offsetY += gap;
                                } else {
                                    offsetY += gap + 1;
                                }
                            }
                            break;
                        }
                        // Everything fits, so each card sits 12 px below the previous one.
                        for (int card = 0; card < total; card++) {
                            xs[card] = 0;
                            ys[card] = offsetY;
                            if (model.isCardOpen(pile, card)) {}
                            offsetY += 12;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Slots above the top card take its position, so a card added to the column starts
            // from there.
            if (pileModes[pile] == 1) {
                int[] top = {0, 0};
                int topCard = model.topIndex(pile);
                if (total > 0) {
                    top[0] = xs[topCard];
                    top[1] = ys[topCard];
                }
                for (int card = topCard + 1; card < model.pileCapacity(pile); card++) {
                    xs[card] = top[0];
                    ys[card] = top[1];
                }
            }
        }
        markPileDirty(pile);
    }

    /**
     * Reduces a highlight value to a flag: 0 stays 0, and any other value becomes 1.
     */
    private static int getCardHighlight(int pile, int card) {
        if (pileAlpha[pile][card] == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * The override counts only while it points inside the pile; otherwise the top card is active.
     */
    private static int getActiveCard(int pile) {
        if (pileOverrides[pile] >= 0 && pileOverrides[pile] < model.cardCount(pile)) {
            return pileOverrides[pile];
        }
        return model.topIndex(pile);
    }

    /**
     * Stripes below a mode 0 stack, one per 8 cards, so 24 cards give 3.
     */
    private static int getStockDepth(int pile) {
        if (pileModes[pile] == 0) {
            return model.cardCount(pile) / 8;
        }
        return 0;
    }

    /**
     * Draws one pile by its mode, using the shown count, which pileSlots cuts short while cards
     * are carried or flown.
     */
    private static void drawPile(int pile, Graphics g) {
        int[] xs = pileOffsets3[pile][0];
        int[] ys = pileOffsets3[pile][1];
        int baseX = pilePositions[pile][0];
        int baseY = pilePositions[pile][1];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int level = canvas.level;
        int shown = model.visibleCounts[pile];
        if (pileSlots[pile] != -1) {
            shown = pileSlots[pile];
        }
        if (shown > 0 || pileModes[pile] == 4) {
            switch (pileModes[pile]) {
                case 0:
                case 3:
                    {
                        // Stacks draw only the top shown card (mode 3 also draws the first card
                        // above it), then depth lines along the right and bottom edges and stock
                        // stripes under the stack.
                        int last = shown - 1;
                        int[] origin;
                        (origin = scratchB)[0] = baseX;
                        origin[1] = baseY;
                        if (pileModes[pile] == 3) {
                            int firstCard = model.pileCards[pile][0];
                            drawCardOrBack(g, baseX + xs[0], baseY + ys[0], firstCard, getCardHighlight(pile, 0) != 0, 0);
                            origin[1] += 12;
                            if (last == 0) {
                                return;
                            }
                        }
                        int topCard = model.pileCards[pile][last];
                        drawCardOrBack(g, baseX + xs[last], baseY + ys[last], topCard, getCardHighlight(pile, last) != 0, 0);
                        // edge lines suggesting the depth of the stack
                        int depth = model.visibleCounts[pile] / 14;
                        int depthColor = depthColors[level];
                        for (int line = 0; line < depth; line++) {
                            g.setColor(depthColor);
                            g.drawLine(origin[0] + line, origin[1] + cardHeight + line, origin[0] + line + cardWidth, origin[1] + cardHeight + line);
                            g.drawLine(origin[0] + cardWidth + line, origin[1] + line, origin[0] + cardWidth + line, origin[1] + line + cardHeight - 1);
                        }
                        int stripeY = origin[1] + ys[shown - 1] + cardHeight;
                        for (int stripe = getStockDepth(pile) - 1; stripe >= 0; stripe--) {
                            g.setColor(stockStripeColors[stripe % 2]);
                            g.drawLine(baseX, stripeY + stripe, baseX + cardWidth - 1, stripeY + stripe);
                        }
                        return;
                    }
                case 1:
                    {
                        int last = shown - 1;
                        // A column is skipped when its x span misses the clip, or when it starts
                        // below or ends above the clip. Covered cards get flag 1, so only the last
                        // card shows its centre mark.
                        if (baseX + xs[0] <= clipX + clipWidth && baseX + xs[0] + cardWidth >= clipX
                                && baseY + ys[0] <= clipY + clipHeight) {
                            if (baseY + ys[shown - 1] + cardHeight < clipY) {
                                return;
                            }
                            for (int card = 0; card < shown; card++) {
                                int flags;
                                if (card < last) {
                                    flags = 1;
                                } else {
                                    flags = 0;
                                }
                                int cardId = model.pileCards[pile][card];
                                drawCardOrBack(g, baseX + xs[card], baseY + ys[card], cardId, getCardHighlight(pile, card) != 0, flags);
                            }
                            return;
                        }
                        break;
                    }
                case 2:
                    {
                        // Fans draw the last three shown cards.
                        int first = 0;
                        if (shown > 3) {
                            first = shown - 3;
                        }
                        for (int card = first; card < shown; card++) {
                            int cardId = model.pileCards[pile][card];
                            drawCardOrBack(g, baseX + xs[card], baseY + ys[card], cardId, getCardHighlight(pile, card) != 0, 0);
                        }
                        return;
                    }
                case 4:
                    {
                        // Pyramids walk 7 rows of 1 to 7 positions, skipping empty, removed and
                        // carried positions.
                        int index = 0;
                        for (int row = 0; row < 7; row++) {
                            for (int col = 0; col < row + 1; col++) {
                                if (model.pileCards[pile][index] != -1 && !model.isRemoved(pile, index) && index != pileSlots[pile]) {
                                    int cardId = model.pileCards[pile][index];
                                    drawCardOrBack(g, baseX + xs[index], baseY + ys[index], cardId, getCardHighlight(pile, index) != 0, 0);
                                }
                                index++;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // An empty pile shows the level's placeholder, using the highlighted image when the first
        // card's highlight is non-zero.
        int highlight = getCardHighlight(pile, 0);
        AnimatedImage plain = spriteBank.getImage(7 + level);
        AnimatedImage lit = cardBackStyles[level];
        if (highlight == 0) {
            plain.drawRegion(g, baseX, baseY, 0, 0, cardWidth, cardHeight, 20);
        } else {
            lit.drawRegion(g, baseX, baseY, 0, 0, cardWidth, cardHeight, 20);
        }
        // Entries 4 and 5 of a decor rectangle offset the destination, and entries 0 to 3 are
        // passed as the region to copy from the same placeholder image.
        if (pileDecor[pile] != 0) {
            if (highlight == 0) {
                plain.drawRegion(g, baseX + Data.decorRects[0][4], baseY + Data.decorRects[0][5], Data.decorRects[0][0], Data.decorRects[0][1],
                        Data.decorRects[0][2], Data.decorRects[0][3], 20);
            } else {
                lit.drawRegion(g, baseX + Data.decorRects[0][4], baseY + Data.decorRects[0][5], Data.decorRects[0][0], Data.decorRects[0][1],
                        Data.decorRects[0][2], Data.decorRects[0][3], 20);
            }
            if (pileDecor[pile] != 1) {
                int decor = pileDecor[pile] - 1;
                if (highlight == 0) {
                    plain.drawRegion(g, baseX + Data.decorRects[decor][4], baseY + Data.decorRects[decor][5], Data.decorRects[decor][0],
                            Data.decorRects[decor][1], Data.decorRects[decor][2], Data.decorRects[decor][3], 20);
                    return;
                }
                lit.drawRegion(g, baseX + Data.decorRects[decor][4], baseY + Data.decorRects[decor][5], Data.decorRects[decor][0],
                        Data.decorRects[decor][1], Data.decorRects[decor][2], Data.decorRects[decor][3], 20);
            }
        }
    }

    /**
     * Sets the offsets for the non-column modes and marks the pile dirty before and after, so both
     * its old and new areas repaint. Mode 0 raises every 8th card by a pixel (card 7 at -1, card
     * 15 at -2); mode 3 keeps card 0 apart and stacks the rest 12 px lower the same way; mode 2
     * fans cards in groups of three at x 0, 11 and 22 from the fan start; mode 4 builds a
     * seven-row pyramid. Column offsets are left to layoutPile.
     */
    public static void layoutPileCards(int pile, int value, int from) {
        markPileDirty(pile);
        pileValues[pile] = value;
        int[] xs = pileOffsets3[pile][0];
        int[] ys = pileOffsets3[pile][1];
        int rowY = 0;
        int capacity = model.pileCapacity(pile);
        switch (pileModes[pile]) {
            case 0:
                {
                    for (int card = 0; card < capacity; card++) {
                        xs[card] = 0;
                        ys[card] = 0 - (card + 1) / 8;
                    }
                    break;
                }
            case 2:
                {
                    // The fan start is value unless from is given; in that case only the cards
                    // from there on are rewritten, and the fan restarts at from. Value 5 with from
                    // -1 puts cards 5, 6 and 7 at x 0, 11 and 22, and card 8 back at 0.
                    int fanStart = value;
                    if (from != -1) {
                        fanStart = from;
                    } else {
                        from = 0;
                    }
                    for (int card = from; card < capacity; card++) {
                        int x;
                        if (card >= fanStart) {
                            x = (card - fanStart) % 3 * 11;
                        } else {
                            x = 0;
                        }
                        xs[card] = x;
                        ys[card] = 0;
                    }
                    break;
                }
            case 3:
                xs[0] = 0;
                ys[0] = 0;
                for (int card = 1; card < capacity; card++) {
                    xs[card] = 0;
                    ys[card] = 12 - (card + 1) / 8;
                }
                break;
            case 4:
                {
                    // pyramid of seven rows
                    int cardW = getPileWidth();
                    int index = 0;
                    for (int row = 0; row < 7; row++) {
                        for (int col = 0; col < row + 1; col++) {
                            // Row r is centered on the pile x: with 30 px cards, row 2 puts its
                            // three cards at -32, 0 and 32, and rows are 15 px apart.
                            xs[index] = -row * (cardW + 2) / 2 + col * (cardW + 2);
                            ys[index] = rowY;
                            index++;
                        }
                        rowY += 15;
                    }
                    break;
                }
            default:
                break;
        }
        markPileDirty(pile);
    }

    /**
     * Sets the card a column opens around, laying the pile out again only when the card changes.
     */
    public static void setActiveCard(int pile, int card) {
        if (card != pileOverrides[pile]) {
            pileOverrides[pile] = card;
            layoutPile(pile);
        }
        new StringBuffer().append("SetActCard: pile").append(pile).append(" val= ").append(card).toString();
    }

    /**
     * Starts a tutorial item. A new game skips the intro page (selection 0); otherwise the intro
     * page shows first (selection -1). The cursor is hidden and button 1 is preselected before the
     * page is built.
     */
    public static void startMenuItem(int item) {
        menuTouched = false;
        menuItem = item;
        isNewGame = SolitaireGame.tutorialStart;
        setMode(0);
        setOption(1);
        menuSelection = isNewGame ? 0 : -1;
        refreshMenu();
    }

    /**
     * Builds the current tutorial page. offset counts the lessons of earlier items plus the page,
     * and picks both the text (2 + offset, or 1 for the intro) and the pack entry. The item sets
     * the game rules, the prompt opens, and the board is dealt or, on a lesson page, loaded from
     * the pack. On a lesson page, autoPhase is set to the lesson's first step, which runs at once
     * if its delay is 0.
     */
    private static void refreshMenu() {
        int offset = getItemOffset(menuItem) + getDialogSelection();
        char tutorEntry = '\0';
        int textId = menuSelection == -1 ? 1 : 2 + offset;
        if (offset >= 0) {
            tutorEntry = Data.tutorialIndex[offset];
        }
        hasTutorial = menuSelection != -1;
        boolean compact = menuItem == 2 && (isNewGame || menuSelection >= 0);
        SolitaireGame.resetUndoState();
        switch (menuItem) {
            case 0:
                model.hintsEnabled = false;
                model.undoEnabled = false;
                // Item 0 switches pile 1 to the fan mode.
                setPileMode(1, 2);
                break;
            case 1:
                model.setScoring(false);
                break;
            case 2:
                model.undoEnabled = false;
                break;
            case 7:
                model.setScoring(false);
                break;
            case 8:
                model.setDrawMode(true);
                break;
            default:
                break;
        }
        SolitaireGame.autoSelectPile();
        // Without a new game, the intro counts as an extra page, so the page number and total are
        // shifted by one.
        if (isNewGame) {
            showMenuScreen(textId, menuSelection, getItemCount(), optionIndex, !isNewGame, compact);
        } else {
            showMenuScreen(textId, menuSelection + 1, getItemCount() + 1, optionIndex, !isNewGame, compact);
        }
        if (menuSelection != -1) {
            try {
                if (!tutorLoaded) {
                    InputStream resource;
                    // The pack is read in full only once; the read loop stops when the stream ends
                    // or the buffer is full.
                    resource = Top12Solitaire.midlet.getClass().getResourceAsStream("/tutor.pak");
                    int got = 0;
                    int part;
                    while (got < tutorBytes.length
                            && (part = resource.read(tutorBytes, got, tutorBytes.length - got)) > 0)
                        got += part;
                    tutorLoaded = true;
                    resource.close();
                }
                // the pack starts with a table of 16-bit little-endian offsets
                ByteArrayInputStream stream;
                (stream = new ByteArrayInputStream(tutorBytes)).skip(tutorEntry << 1);
                // The offset is read low byte first and skipped from just after the table slot, so
                // entry i starts at 2i + 2 + offset; two more bytes are skipped before the layout
                // data.
                stream.skip(stream.read() + (stream.read() << 8));
                stream.read();
                stream.read();
                DataInputStream data = new DataInputStream(stream);
                model.loadLayout(data);
            } catch (Exception e) {}
        } else {
            model.deal();
        }
        if (menuItem == 0) {
            // Item 0 fans the last three cards of pile 1: with 10 cards, the fan starts at card 7.
            layoutPileCards(1, SolitaireCanvas.max(0, model.cardCount(1) - 3), -1);
        }
        refreshAllPiles();
        autoDeadline = -1L;
        autoTimeA = -1L;
        autoTimeB = -1L;
        if (hasTutorial) {
            autoPhase = 0;
            // Each earlier lesson contributes its step count, so autoPhase lands on this lesson's
            // first step.
            for (int item = 0; item < offset; item++) {
                autoPhase += Data.stepCounts[item];
            }
            if (Data.tutorialSteps[autoPhase * 6 + 1] == 0) {
                handleAutoMove(true);
                return;
            }
            autoDeadline = SolitaireCanvas.getElapsedTime();
        }
    }

    /**
     * Sum of the lesson counts of the items before item, which is the item's first lesson index.
     */
    private static int getItemOffset(int item) {
        int sum = 0;
        for (int index = 0; index < item; index++) {
            sum += Data.lessonCounts[index];
        }
        return sum;
    }

    /**
     * Leaves the tutorial item. In tutorial mode screen 31 is shown; otherwise the item counts a
     * win, dealing is set and screen 6 is selected.
     */
    private static void openFinalScreen() {
        if (canvas.tutorialMode) {
            menuTouched = false;
            SolitaireCanvas.instance.showScreen(31, menuItem, -1);
            return;
        }
        SolitaireGame.ended = false;
        canvas.pileWins[menuItem]++;
        SolitaireCanvas.dealing = true;
        canvas.screenId = 6;
    }

    /**
     * Tutorial input. Kind 20 moves between the prompt buttons (keys 1002 and 1003), acts on the
     * chosen one (1008) or leaves (1009), and is always consumed. While a lesson is shown, other
     * kinds except 22 and 23 run the lesson timers and then go to the game; without a lesson they
     * are dropped and false is returned.
     */
    private static boolean handleKeyEvent(int kind, int key, int arg) {
        if (kind == 20) {
            switch (key) {
                case 1002:
                    if (optionIndex > 0) {
                        setOption(optionIndex - 1);
                    }
                    break;
                case 1003:
                    // A new game has only buttons 0 and 1.
                    if (optionIndex < (isNewGame ? 1 : 2)) {
                        setOption(optionIndex + 1);
                    }
                    break;
                case 1008:
                    // Button 0 goes back a page, but not before the first page; button 1 goes
                    // forward or, on the last page, finishes the item; button 2 finishes the item
                    // at once.
                    switch (optionIndex) {
                        case 0:
                            if (menuSelection > (isNewGame ? 0 : -1)) {
                                menuSelection--;
                                refreshMenu();
                                return true;
                            }
                            break;
                        case 1:
                            if (menuSelection < getItemCount() - 1) {
                                menuSelection++;
                                refreshMenu();
                                break;
                            }
                            menuTouched = true;
                            SolitaireCanvas.addEntry(14, 0, 0);
                            openFinalScreen();
                            break;
                        case 2:
                            menuTouched = true;
                            SolitaireCanvas.addEntry(14, 0, 0);
                            openFinalScreen();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1009:
                    {
                        SolitaireCanvas.addEntry(14, 0, 1);
                        SoundManager.playSoundWithLoop(0, -1);
                        SolitaireGame.endTurn(true);
                        if (isNewGame) {
                            SolitaireCanvas.instance.showScreen(31, menuItem, -1);
                            break;
                        }
                        SolitaireCanvas.instance.showScreen(3, -1, -1);
                        break;
                    }
                default:
                    break;
            }
            return true;
        }
        if (kind != 22 && kind != 23 && hasTutorial) {
            // When the step delay is over, the step is demonstrated. 1200 ms after a demonstration
            // the step is carried out, and 1800 ms after a step with no awaited event the deck is
            // shuffled. When the awaited event kind arrives, the lesson moves on to its next step.
            if (autoDeadline != -1L && SolitaireCanvas.getElapsedTime() - autoDeadline >= Data.tutorialSteps[autoPhase * 6 + 1]) {
                handleAutoMove(true);
            } else if (autoTimeA != -1L && SolitaireCanvas.getElapsedTime() - autoTimeA >= 1200L) {
                handleAutoMove(false);
            }
            if (Data.tutorialSteps[autoPhase * 6 + 5] == -1 && autoTimeB != -1L && SolitaireCanvas.getElapsedTime() - autoTimeB >= 1800L) {
                SolitaireGame.shuffleDeck();
                autoTimeB = -1L;
            }
            if (autoDeadline == -1L && Data.tutorialSteps[autoPhase * 6 + 5] != -1 && kind == Data.tutorialSteps[autoPhase * 6 + 5]) {
                autoPhase++;
                autoDeadline = SolitaireCanvas.getElapsedTime();
            }
            return routeEvent(kind, key, arg);
        }
        return false;
    }

    /**
     * Plays tutorial step autoPhase from its six values. With show, the move is demonstrated by
     * selecting and queueing it and starting the 1200 ms timer; without show, the move is
     * performed directly. Action 0 deals, 1 and 2 move a card (1 onto the target's top card), 3
     * collects moves or finds a hint, 4 moves or selects one card, 5 collects all moves, 6 shows
     * the next hint, 7 selects sources, and 9 moves the top card to a matching pile. Action 8, and
     * action 4 with target 0, end by shuffling the deck.
     */
    private static void handleAutoMove(boolean show) {
        autoDeadline = -1L;
        autoTimeA = -1L;
        autoTimeB = SolitaireCanvas.getElapsedTime();
        // each tutorial step holds six values: action, delay, source, card, target, awaited event
        int base = autoPhase * 6;
        int source = Data.tutorialSteps[base + 2];
        int card = Data.tutorialSteps[base + 3];
        int target = Data.tutorialSteps[base + 4];
        int action;
        switch (action = Data.tutorialSteps[base + 0]) {
            case 0:
                if (show) {
                    SolitaireGame.dealCards();
                    SolitaireGame.restartDeal();
                    return;
                }
                return;
            case 1:
            case 2:
                {
                    int from;
                    if (card != -1) {
                        from = card;
                    } else {
                        // A card of -1 means the source pile's top card.
                        from = model.topIndex(source);
                    }
                    if (show) {
                        autoTimeA = SolitaireCanvas.getElapsedTime();
                        SolitaireGame.selectPile(source, from, false, false);
                        SolitaireGame.queueMove(source, from, target, action == 1 ? model.topIndex(target) : -1);
                        return;
                    }
                    SolitaireGame.tryMove(source, from, target, -1);
                    return;
                }
            case 3:
                {
                    if (show) {
                        autoTimeA = SolitaireCanvas.getElapsedTime();
                        SolitaireGame.selectPile(source, card, false, false);
                        SolitaireGame.collectMoves(source, card, true);
                        return;
                    }
                    SolitaireGame.findHint();
                    return;
                }
            case 4:
                {
                    if (show && target != 0) {
                        autoTimeA = SolitaireCanvas.getElapsedTime();
                        SolitaireGame.selectPile(source, card, false, false);
                        SolitaireGame.queueSingleMove(source, card);
                        return;
                    }
                    SolitaireGame.selectCard(source, card, false);
                    if (target == 0) {
                        break;
                    }
                    return;
                }
            case 5:
                if (show) {
                    SolitaireGame.collectAllMoves();
                    return;
                }
                return;
            case 6:
                if (show) {
                    SolitaireGame.nextHint();
                    return;
                }
                return;
            case 7:
                if (show) {
                    SolitaireGame.selectMoveSources(source, card, target != 0);
                    return;
                }
                return;
            case 8:
                break;
            case 9:
                {
                    int top = model.topIndex(source);
                    if (show) {
                        int cardId = model.cardAt(source, top);
                        // Looks through piles 2 to 5 for one whose top card has the same suit and
                        // either a higher rank or rank 1; the first match is demonstrated. Without
                        // show, the top card is tried on pile 1.
                        for (int foundation = 2; foundation <= 5; foundation++) {
                            int foundationTop;
                            if ((foundationTop = model.topIndex(foundation)) != -1) {
                                int foundationCard = model.cardAt(foundation, foundationTop);
                                if (model.cardSuits[cardId] == model.cardSuits[foundationCard]
                                        && (model.cardRanks[cardId] < model.cardRanks[foundationCard] || model.cardRanks[foundationCard] == 1)) {
                                    autoTimeA = SolitaireCanvas.getElapsedTime();
                                    SolitaireGame.selectPile(source, top, false, false);
                                    SolitaireGame.queueMove(source, top, foundation, foundationTop);
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    SolitaireGame.tryMove(source, top, 1, -1);
                    return;
                }
            default:
                return;
        }
        SolitaireGame.shuffleDeck();
    }

    /**
     * Number of lesson pages of the current item.
     */
    private static int getItemCount() {
        return Data.lessonCounts[menuItem];
    }

    private static int getDialogSelection() {
        return menuSelection;
    }
}
