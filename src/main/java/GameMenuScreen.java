/*
 * Builds and draws the menu screens as one flat list of up to 20 entries, each a row of ten ints
 * plus one extra object, and turns queued key commands into navigation, option edits and screen
 * changes. Each show method clears the list, adds entries, paints once with redrawMode 0 into the
 * canvas back buffer, then sets redrawMode to 1. render then repaints the back image plus the
 * dynamic entries whenever redrawMode is not -1. queueCommand stores one command, handleKeys runs
 * it with key-repeat timing, and selections reach handleKey, which switches on the canvas's
 * current screen id. startFlash, updateFlashes and paintFlashes run the sparkle animations.
 */
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameMenuScreen {

    /**
     * FLASH_MAX_FRAMES is the frame at which one sparkle starts the next one in its area.
     * FLASH_INTERVAL is the minimum number of ms per sparkle frame. FLASH_CYCLE is the number of
     * ms between bursts in one area. With these values the five sparkles of a burst start at least
     * 5 × 75 = 375 ms apart.
     */
    private static final int FLASH_MAX_FRAMES = 5;
    private static final int FLASH_INTERVAL = 75;
    private static final int FLASH_CYCLE = 5000;

    /**
     * itemExtras, itemCount and itemValues are static, so every instance shares one entry list.
     * itemCount is the number of live rows. addEntry writes at that index, so a screen must not
     * add more than 20 entries; a 21st would index past the arrays.
     */
    private static Object[] itemExtras;
    private static int itemCount;
    /**
     * The constructor sets resources from SolitaireCanvas.getAssets(). Static helpers such as
     * drawFrame, drawPanel and openScreen use it, so an instance must have been built before they
     * are called.
     */
    private static GameResources resources;
    // Menu entries: [0] type, [1] kind, [2] text or image id, [3] interactive, [4] x, [5] y,
    // [6] width, [7] height, [8] anchor, [9] drawn only on full repaint
    private static int[][] itemValues = new int[20][10];
    /**
     * edgeMargin and footerY place the two corner images that a full paint draws at the bottom.
     * initLayout computes bottomLimit and listY. inputPending is true while a command from
     * queueCommand waits for handleKeys.
     */
    public static int edgeMargin;
    public static int bottomLimit;
    public static int listY;
    public static boolean inputPending;
    public static int footerY;
    /**
     * soundIconItem and the other ...Item fields are indexes into itemValues for entries whose
     * text id or interactive flag is rewritten after the screen is built. Where a builder resets
     * one to -1, the updaters skip it.
     */
    private int soundIconItem;
    private int secondStat;
    private int rowHeight;
    private int rightItem;
    private int middleItem;
    private int titleHeight;
    private int countItem;
    private int listLines;
    /**
     * Holds the command code stored by queueCommand until handleKeys runs it.
     */
    private int pendingCommand;
    private int headerHeight;
    private int soundToggleItem;
    private int countIconItem;
    private Sprite panelSprite;
    private BitmapFont[] fonts;
    /**
     * itemX, itemY, itemWidth, itemHeight and itemStartTime hold up to six sparkle areas, one per
     * slot counted by flashCount. itemStartTime is when the current burst of that slot began.
     */
    private int[] itemX;
    private long[] itemStartTime;
    /**
     * flashOn, frameY, flashTime and flashHits, together with frameX, are [slot][sparkle] tables
     * of five sparkles per slot. They hold whether a sparkle is running, its position, when its
     * frame last changed, and its current frame.
     */
    private boolean[][] flashOn;
    private int[][] frameY;
    private long[][] flashTime;
    private int[][] flashHits;
    /**
     * First line of the kind-0 list that is on screen. paint moves it so that selectedPage stays
     * in view.
     */
    private int pageStart;
    private int[] itemY;
    private boolean bannerShown;
    /**
     * Stays -1 unless applyOptions sets it. paint appends it in brackets to the label whose text
     * id is 42.
     */
    private int priceIndex;
    /**
     * When handleKeys last ran a command. repeatDelayed, pauseFlag and pausedFlag choose the
     * repeat delay and end repeating, as described at handleKeys.
     */
    private long lastTick;
    private int[] itemHeight;
    private int[][] frameX = new int[6][5];
    private boolean repeatDelayed;
    /**
     * flashFrames[slot] counts the sparkles already started in the current burst, 0 to 5.
     */
    private int[] flashFrames;
    /**
     * The description entry of screen 20. paint rewrites its text while a foundation row is
     * selected.
     */
    private int lastFlashItem;
    /**
     * Item count right after the carousel of screen 13. layoutMenu truncates the list back to it
     * before adding rows for a new option; -1 means no truncation.
     */
    private int lastSelection;
    private int[] itemWidth;
    private int flashCount;
    private int maxTextWidth;
    private boolean pauseFlag;
    /**
     * Half the width of image 22. paint takes the track from the right half of that image and the
     * thumb from the left half.
     */
    private int scrollBarWidth;
    private int vibrateItem;
    private boolean soundOn;
    private int mainAmountItem;
    private boolean pausedFlag;
    /**
     * countIndex, soundOn and vibrateOn are edit copies for screen 11. They are written back to
     * the canvas only when its OK entry (text id 53) is chosen.
     */
    private int countIndex;
    private boolean ignoreInput;
    private boolean vibrateOn;
    private int defaultItem;
    private int leftItem;
    private int infoItem;
    private int titleY;
    private int toggleItem;
    /**
     * The level kept across screens 13, 12 and 17. It is also the line chosen on screen 31.
     */
    private int selectedPage;
    private int firstStat;
    private int otherItem;
    private int soundItem;
    /**
     * animOffset, animStep, animTime and closeTime drive the splash shine and its timed close. A
     * value of -1 in animStep or closeTime means that stage is off.
     */
    public int animOffset;
    /**
     * scrollStep and scrollMax, set by setPageSize, bound selectedValue of the kind-12 picker.
     * scrollTop, scrollPos, visibleRows and totalRows describe the single scroll area of a screen.
     */
    public int scrollStep;
    public int scrollTop;
    /**
     * 0 means a full paint into the back buffer is in progress, 1 means a partial repaint is due,
     * and -1 means there is nothing to repaint.
     */
    public int redrawMode;
    public int scrollMax;
    public int selectedScreen;
    public int visibleRows;
    public int animStep;
    public int selectedValue;
    /**
     * When true, the carousel is drawn as a single fixed icon with its name, as on screen 12.
     */
    public boolean compact;
    public long animTime;
    public long closeTime;
    /**
     * hintOn, flagE, flagF, flagG, flagI and flagJ are the edited option values of screens 12 and
     * 13. layoutMenu loads them from the canvas, handleKeys toggles them, and saveOptions copies
     * them back. Each option index pairs them with different canvas fields.
     */
    public boolean hintOn;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public int screenId;
    public boolean flagI;
    public boolean flagJ;
    /**
     * The game option centred in the carousel. handleKeys keeps it within 0..11.
     */
    public int optionIndex;
    public int scrollPos;
    /**
     * Index of the highlighted entry, or -1 when no entry is highlighted.
     */
    public int selectedItem;
    public int totalRows;

    static {
        itemExtras = new Object[20];
        edgeMargin = 7;
        // Read once when the class is initialised, so SolitaireCanvas.height must already be set
        // at that point.
        footerY = SolitaireCanvas.height - 5;
        inputPending = false;
    }

    /**
     * The three short addEntry overloads fill in defaults for the full form further down: visible
     * true, extra null, or both.
     */
    private final int addEntry(int type, int kind, int textId, int x, int y, int width, int height, int anchor, boolean interactive, Object extra) {
        return addEntry(type, kind, textId, x, y, width, height, anchor, interactive, true, extra);
    }

    private final int addEntry(int type, int kind, int textId, int x, int y, int width, int height, int anchor, boolean interactive, boolean visible) {
        return addEntry(type, kind, textId, x, y, width, height, anchor, interactive, visible, null);
    }

    private final int addEntry(int type, int kind, int textId, int x, int y, int width, int height, int anchor, boolean interactive) {
        return addEntry(type, kind, textId, x, y, width, height, anchor, interactive, true, null);
    }

    // Registers an area in which sparkle animations are shown
    public final void startFlash(int x, int y, int w, int h, int flags) {
        // The flags follow the Graphics anchors. 2 (VCENTER) and 32 (BOTTOM) move y up by half or
        // all of h, and 1 (HCENTER) and 8 (RIGHT) move x left, so (x, y) becomes the top-left
        // corner.
        if ((flags & 2) != 0) y -= h / 2;
        if ((flags & 32) != 0) y -= h;
        if ((flags & 1) != 0) x -= w / 2;
        if ((flags & 8) != 0) x -= w;
        Sprite flashSprite = resources.loadImage(43);
        // The area is inset by half the sparkle frame width on each side, so a sparkle centred
        // anywhere in it stays inside the given box. updateFlashes takes a remainder by half the
        // inset width and height, so both must be at least 2.
        itemX[flashCount] = x + flashSprite.frameWidth / 2;
        itemY[flashCount] = y + flashSprite.frameWidth / 2;
        itemWidth[flashCount] = w - flashSprite.frameWidth;
        itemHeight[flashCount] = h - flashSprite.frameWidth;
        // Backdating the start brings the first burst sooner than a full cycle. nextInt() can be
        // negative, so the remainder lies in -1249..1249. The wait until the first burst is 1250
        // plus that remainder, which is 1 to 2499 ms.
        itemStartTime[flashCount] = System.currentTimeMillis() - FLASH_CYCLE + SolitaireCanvas.random.nextInt() % (FLASH_CYCLE / 4) + FLASH_CYCLE / 4;
        // flashCount is not compared with the six slots, so a screen can register at most six
        // areas.
        flashCount++;
    }

    /**
     * Adds an image entry and registers its bounds as a sparkle area, placing both with the same
     * anchor flags. The entry keeps the anchor point and the flags, while the sparkle area uses
     * the computed top-left corner.
     */
    private final int addSpriteItem(int type, int entryType, int resIdx, int x, int y, int flags, boolean interactive, Object extra) {
        Sprite sprite = resources.loadImage(resIdx);
        int posY;
        if ((flags & 2) != 0) posY = y - sprite.frameHeight / 2;
        else posY = y;
        if ((flags & 32) != 0) posY -= sprite.frameHeight;
        int posX;
        if ((flags & 1) != 0) posX = x - sprite.frameWidth / 2;
        else posX = x;
        if ((flags & 8) != 0) posX -= sprite.frameWidth;
        itemX[flashCount] = posX;
        itemY[flashCount] = posY;
        itemWidth[flashCount] = sprite.frameWidth;
        itemHeight[flashCount] = sprite.frameHeight;
        // For image 26 the sparkle area is 11 px shorter than the image; the entry itself keeps
        // the full height.
        if (resIdx == 26) itemHeight[flashCount] -= 11;
        // Same backdating as startFlash but with a wider spread. The remainder of 2500 lies in
        // -2499..2499, so the first burst comes after up to 3749 ms, or on the next update when
        // the remainder is -1250 or less.
        itemStartTime[flashCount] = System.currentTimeMillis() - FLASH_CYCLE + SolitaireCanvas.random.nextInt() % (FLASH_CYCLE / 2) + FLASH_CYCLE / 4;
        flashCount++;
        return addEntry(type, entryType, resIdx, x, y, sprite.frameWidth, sprite.frameHeight, flags, interactive, true, extra);
    }

    /**
     * While any area is registered, each call sets redrawMode to 1, so sparkle screens repaint on
     * every update. When a slot's 5000 ms cycle has run, its burst restarts. The started count is
     * cleared, the five sparkles get new random spots, and recordTap starts the first one;
     * paintFlashes starts the rest.
     */
    public final void updateFlashes() {
        if (flashCount > 0) {
            redrawMode = 1;
            for (int flashIndex = 0; flashIndex < flashCount; flashIndex++) {
                if (System.currentTimeMillis() - itemStartTime[flashIndex] >= FLASH_CYCLE) {
                    int hitCount = 0;
                    flashFrames[flashIndex] = 0;
                    itemStartTime[flashIndex] = System.currentTimeMillis();
                    Random rng = SolitaireCanvas.random;
                    int cX = itemX[flashIndex], cY = itemY[flashIndex];
                    int sW = itemWidth[flashIndex], sH = itemHeight[flashIndex];
                    int[] frameXRow = frameX[flashIndex];
                    int[] frameYRow = frameY[flashIndex];
                    int[] hitsRow = flashHits[flashIndex];
                    boolean[] activeRow = flashOn[flashIndex];
                    while (hitCount < 5) {
                        activeRow[hitCount] = false;
                        hitsRow[hitCount] = 0;
                        // Each spot is the area centre plus a remainder of half the size, which
                        // can be negative. It therefore falls within half the width or height on
                        // either side of the centre. Example: cX 10 and sW 40 give x in 11..49.
                        frameXRow[hitCount] = cX + sW / 2 + rng.nextInt() % (sW / 2);
                        frameYRow[hitCount] = cY + sH / 2 + rng.nextInt() % (sH / 2);
                        hitCount++;
                    }
                    recordTap(flashIndex);
                }
            }
        }
    }

    /**
     * Advances and draws the running sparkles. A sparkle moves one frame per paint once more than
     * 75 ms have passed since its last change, and reaching frame 5 starts the next sparkle of its
     * slot. It is switched off when a paint comes within 75 ms of its last change while its frame
     * equals the column count of image 43. Frames at or past that count are not drawn.
     */
    public final void paintFlashes(Graphics graphics) {
        long now = System.currentTimeMillis();
        Sprite flashSprite = resources.loadImage(43);
        for (int flashIndex = 0; flashIndex < flashCount; flashIndex++) {
            int hitCount = flashFrames[flashIndex];
            int[] hitsRow = flashHits[flashIndex];
            int[] frameXRow = frameX[flashIndex];
            int[] frameYRow = frameY[flashIndex];
            long[] hitTimes = flashTime[flashIndex];
            boolean[] activeRow = flashOn[flashIndex];
            int hitIndex = 0;
            // Only the first flashFrames[slot] sparkles have been started in this burst, so the
            // loop does not look at the later ones.
            while (hitIndex < hitCount) {
                if (activeRow[hitIndex]) {
                    if (now - hitTimes[hitIndex] > FLASH_INTERVAL) {
                        hitTimes[hitIndex] = now;
                        hitsRow[hitIndex]++;
                        // Staggers the burst: the next sparkle starts as this one reaches frame 5.
                        // recordTap ignores the call once five sparkles have started.
                        if (hitsRow[hitIndex] == FLASH_MAX_FRAMES) recordTap(flashIndex);
                    } else if (hitsRow[hitIndex] == flashSprite.columns) {
                        activeRow[hitIndex] = false;
                    }
                    if (hitsRow[hitIndex] < flashSprite.columns)
                        flashSprite.drawAnchored(graphics, frameXRow[hitIndex], frameYRow[hitIndex], hitsRow[hitIndex], 3);
                }
                hitIndex++;
            }
        }
    }

    /**
     * Refreshes the sound toggle of screens 7 and 8 from the canvas sound setting, choosing text
     * id 'G' or 'F'. On screen 8 it makes the value picker selectable only when sound is on and
     * scrollMax is at least one scrollStep. It also resets the picker to 0 when sound is off.
     */
    public final void tick() {
        SolitaireCanvas solitaireCanvas = SolitaireCanvas.instance;
        if (toggleItem != -1) {
            boolean soundEnabled = solitaireCanvas.soundEnabled;
            itemValues[toggleItem][2] = !soundEnabled ? 'G' : 'F';
            redrawMode = 1;
            if (otherItem != -1) {
                if (!soundEnabled) selectedValue = 0;
                itemValues[otherItem][3] = !soundEnabled || scrollMax < scrollStep ? 0 : 1;
                redrawMode = 1;
            }
        }
    }

    /**
     * Sets the sound entry of screen 10 from the canvas sound setting. soundIconItem is written
     * without a -1 check, so this only has effect once screen 10 has been built.
     */
    public final void updateSoundIcon() {
        itemValues[soundIconItem][2] = !SolitaireCanvas.instance.soundEnabled ? 'G' : 'F';
        redrawMode = 1;
    }

    /**
     * Rewrites the four dynamic entries of screen 11 from the edit copies. countIndex 0..2 picks
     * image 32, 33 or 34 and text id 48, 49 or 50. Each on/off flag picks text id 51 or 52. All
     * four indexes must come from screen 11's builder.
     */
    public final void updateCountIcons() {
        itemValues[countIconItem][2] = 32 + countIndex;
        redrawMode = 1;
        itemValues[countItem][2] = 48 + countIndex;
        redrawMode = 1;
        itemValues[vibrateItem][2] = vibrateOn ? 51 : 52;
        redrawMode = 1;
        itemValues[soundItem][2] = soundOn ? 51 : 52;
        redrawMode = 1;
    }

    // Shows the values of the edited options without keeping them in the canvas
    public final void applyOptions() {
        // saveOptions writes the edited flags of the current optionIndex into the canvas so that
        // getLabelId can read them. The snapshot taken before and the restore after leave every
        // canvas option as it was, so only the displayed values change.
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        boolean wasGameRule = canvas.gameRuleOption;
        boolean wasAutoMoves = canvas.autoMoves;
        boolean wasTipsOn = canvas.tipsOn;
        boolean wasUndoEnabled = canvas.undoEnabled;
        boolean wasCardsFaceUp = canvas.cardsFaceUp;
        boolean wasHintOn = canvas.hintOn;
        boolean wasLargeCards = canvas.largeCards;
        boolean wasTimerOn = canvas.timerOn;
        boolean wasVibrate = canvas.vibrate;
        saveOptions();
        int labelId = getLabelId(optionIndex);
        canvas.gameRuleOption = wasGameRule;
        canvas.autoMoves = wasAutoMoves;
        canvas.tipsOn = wasTipsOn;
        canvas.undoEnabled = wasUndoEnabled;
        canvas.cardsFaceUp = wasCardsFaceUp;
        canvas.hintOn = wasHintOn;
        canvas.largeCards = wasLargeCards;
        canvas.timerOn = wasTimerOn;
        canvas.vibrate = wasVibrate;
        // The label id is a row of GameResources.layouts, and columns 0 and 1 are the two numbers
        // that the kind-18 info entry prints. optionIndex must be 0..11, because any other value
        // gives -1 and layouts[-1] would throw.
        firstStat = GameResources.layouts[labelId][0];
        secondStat = GameResources.layouts[labelId][1];
        // Each toggle entry gets a character-literal text id chosen by its flag. layoutMenu set
        // the entries a level does not use to -1, so they are skipped.
        if (soundToggleItem != -1) {
            itemValues[soundToggleItem][2] = !flagI ? '%' : '\'';
            redrawMode = 1;
        }
        if (rightItem != -1) {
            itemValues[rightItem][2] = !flagF ? '.' : '-';
            redrawMode = 1;
        }
        if (leftItem != -1) {
            itemValues[leftItem][2] = !flagG ? '%' : '&';
            redrawMode = 1;
        }
        if (middleItem != -1) {
            itemValues[middleItem][2] = !flagJ ? '4' : '3';
            redrawMode = 1;
        }
        if (mainAmountItem != -1) {
            itemValues[mainAmountItem][2] = !hintOn ? '4' : '3';
            redrawMode = 1;
        }
        if (defaultItem != -1) {
            itemValues[defaultItem][2] = !flagE ? '+' : '*';
            redrawMode = 1;
        }
        // '*' is char 42, the text id that paint tests before appending priceIndex. While the
        // flagE entry shows '*', priceIndex becomes 3 if the level has the flagF row and flagF is
        // false, and 1 otherwise. While it shows '+', the id is not 42 and no suffix is drawn.
        if (defaultItem != -1 && itemValues[defaultItem][2] == '*') {
            if (rightItem != -1) {
                priceIndex = itemValues[rightItem][2] != '-' ? 3 : 1;
                redrawMode = 1;
            } else priceIndex = 1;
            redrawMode = 1;
        }
        redrawMode = 1;
    }

    // Core item-adding method: sets all fields of a menu item
    private final int addEntry(int type, int kind, int textId, int x, int y, int width, int height, int anchor, boolean interactive, boolean visible, Object extra) {
        int currentIndex = itemCount++;
        int[] fields = itemValues[currentIndex];
        fields[0] = type;
        fields[1] = kind;
        fields[2] = textId;
        fields[4] = x;
        fields[5] = y;
        fields[6] = width;
        fields[7] = height;
        fields[8] = anchor;
        fields[3] = !interactive ? 0 : 1;
        fields[9] = !visible ? 0 : 1;
        itemExtras[currentIndex] = extra;
        return currentIndex;
    }

    /**
     * Maps an option index and the canvas's stored option flags to a row of GameResources.layouts.
     * Example: option 0 with gameRuleOption false, autoMoves true and tipsOn false gives 10.
     * Option 1 with undoEnabled true and cardsFaceUp false gives 3. Options 3, 4, 5, 9, 10 and 11
     * have fixed rows, and anything outside 0..11 returns -1.
     */
    public final int getLabelId(int settingIndex) {
        SolitaireCanvas inst = SolitaireCanvas.instance;
        switch (settingIndex) {
        case 0:
            if (!inst.gameRuleOption) {
                if (inst.autoMoves) return !inst.tipsOn ? 10 : 9;
                return !inst.tipsOn ? 8 : 7;
            }
            return !inst.autoMoves ? (!inst.tipsOn ? 12 : 11) : (!inst.tipsOn ? 14 : 13);
        case 1:
            return !inst.undoEnabled ? (!inst.cardsFaceUp ? 1 : 2) : (!inst.cardsFaceUp ? 3 : 4);
        case 2:
            return !inst.hintOn ? 15 : 16;
        case 3:
            return 23;
        case 4:
            return 22;
        case 5:
            return 0;
        case 6:
            return !inst.largeCards ? 5 : 6;
        case 7:
            return !inst.timerOn ? 17 : 18;
        case 8:
            return !inst.vibrate ? 21 : 20;
        case 9:
            return 19;
        case 10:
            return 24;
        case 11:
            return 25;
        default:
            return -1;
        }
    }

    /**
     * Copies the edited flags into the canvas fields for the current optionIndex, using the same
     * pairing layoutMenu used to load them. For example, flagJ is gameRuleOption for option 0,
     * cardsFaceUp for option 1 and timerOn for option 7. Options without toggles change nothing.
     */
    public final void saveOptions() {
        SolitaireCanvas inst = SolitaireCanvas.instance;
        switch (optionIndex) {
        case 0:
            inst.gameRuleOption = flagJ;
            inst.tipsOn = flagF;
            inst.autoMoves = flagE;
            break;
        case 1:
            inst.cardsFaceUp = flagJ;
            inst.undoEnabled = flagG;
            break;
        case 2:
            inst.hintOn = flagE;
            break;
        case 6:
            inst.largeCards = hintOn;
            break;
        case 7:
            inst.timerOn = flagJ;
            break;
        case 8:
            inst.vibrate = flagI;
            break;
        default:
            break;
        }
    }

    /**
     * Every 100 ms the shine moves 20 px: right for steps 0..9 and left for steps 10..19. Starting
     * from -20 it reaches 180 and comes back to -20. After the last step the close timer starts,
     * and 2000 ms later closeMenu leaves the splash, about 4 s after it appeared. Setting
     * redrawMode on each call keeps the splash repainting.
     */
    public final void updateSplash() {
        redrawMode = 1;
        if (animStep != -1 && SolitaireCanvas.currentTime() - animTime >= 100) {
            if (animStep < 10) animOffset += 20;
            else animOffset -= 20;
            animStep++;
            animTime = SolitaireCanvas.currentTime();
            if (animStep == 20) {
                animStep = -1;
                closeTime = SolitaireCanvas.currentTime();
            }
        }
        if (closeTime != -1 && SolitaireCanvas.currentTime() - closeTime >= 2000) {
            closeMenu();
            closeTime = -1;
        }
    }

    /**
     * Builds the splash screen (id 1) as a single kind-28 entry with visible false, so it is drawn
     * on every partial repaint rather than into the back buffer. animTime is set 100 ms back so
     * that the first shine step happens on the next updateSplash.
     */
    public final void showSplash() {
        animStep = -1;
        closeTime = -1;
        screenId = 1;
        lastSelection = -1;
        selectedItem = -1;
        itemCount = 0;
        addEntry(0, 28, -1, -1, -1, -1, -1, 0, false, false);
        animStep = 0;
        animTime = SolitaireCanvas.currentTime() - 100;
        animOffset = -20;
    }

    /**
     * Runs the queued command with key repeat: a press is handled at once, the first repeat waits
     * 450 ms, and later repeats wait 150 ms. pauseFlag true means the next press starts fresh; the
     * first run clears it and sets repeatDelayed for the long wait. pausedFlag, set by pauseInput,
     * makes this the last run and restores pauseFlag with lastTick 0. This way a tap released
     * before handleKeys runs is still handled once.
     */
    public final void handleKeys() {
        long now = System.currentTimeMillis();
        long delay;
        if (!repeatDelayed) delay = 150;
        else delay = 450;
        if (inputPending && now - lastTick > delay) {
            if (!pauseFlag) repeatDelayed = false;
            else {
                pauseFlag = false;
                repeatDelayed = true;
            }
            lastTick = now;
            if (pausedFlag) {
                inputPending = false;
                pauseFlag = true;
                lastTick = 0L;
            }
            boolean isAcceptKey = true;
            int commandType = pendingCommand;
            if (selectedItem != -1) {
                // On screen 12, commands 1002, 1003 and 1008 on a toggle row (kinds 6 to 11) flip
                // that row's flag, refresh through applyOptions, and stop. Every other case falls
                // through to the general switch below.
                if (screenId == 12 && (commandType == 1002 || commandType == 1003 || commandType == 1008)) {
                    switch (itemValues[selectedItem][1]) {
                    case 6:
                        flagJ = !flagJ;
                        break;
                    case 7:
                        flagF = !flagF;
                        break;
                    case 8:
                        flagE = !flagE;
                        break;
                    case 9:
                        flagG = !flagG;
                        break;
                    case 10:
                        hintOn = !hintOn;
                        break;
                    case 11:
                        flagI = !flagI;
                        break;
                    default:
                        isAcceptKey = false;
                        break;
                    }
                    if (isAcceptKey) applyOptions();
                } else {
                    isAcceptKey = false;
                }
                if (isAcceptKey) return;
            } else if (screenId == 1) {
                SolitaireCanvas.recordMove(20, commandType, -1);
                inputPending = false;
                return;
            }
            // 1000 and 1001 step through the selection. On a list (kind 0) they move selectedPage
            // by one and scroll with it. On the carousel (kind 22) they change optionIndex within
            // 0..11 and rebuild the rows on screen 13. On a scroll bar (kind 27) they scroll one
            // row, and on any other entry they move to the previous or next interactive entry.
            switch (commandType) {
            case 1000:
                if (selectedItem != -1) {
                    switch (itemValues[selectedItem][1]) {
                    case 0:
                        if (--selectedPage < 0) selectedPage = 0;
                        break;
                    case 22:
                        optionIndex = Math.max(optionIndex - 1, 0);
                        if (screenId == 13) layoutMenu(optionIndex, false);
                        redrawMode = 1;
                        return;
                    case 27:
                        break;
                    default: {
                        int nextIndex = selectedItem;
                        boolean foundMatch = false;
                        // Searches backwards with wrap-around for an entry whose interactive field
                        // [3] is non-zero, stopping after a full lap. Example: 5 entries,
                        // selection 0, only entry 3 interactive: it checks 4, then 3, and selects
                        // 3. With no other interactive entry the selection stays where it is.
                        do {
                            if (--nextIndex < 0) nextIndex = itemCount - 1;
                            if (itemValues[nextIndex][3] != 0) foundMatch = true;
                        } while (!foundMatch && nextIndex != selectedItem);
                        if (selectedItem != nextIndex) {
                            selectedItem = nextIndex;
                            redrawMode = 1;
                        }
                        return;
                    }
                    }
                    // Kinds 0 and 27 reach this point and scroll the screen's scroll area by one
                    // row. setScroll clamps the position and asks for a repaint only when it
                    // changed.
                    setScroll(scrollPos - 1);
                    return;
                }
                break;
            case 1001:
                if (selectedItem != -1) {
                    switch (itemValues[selectedItem][1]) {
                    case 0: {
                        // A list entry's extra holds its line count as an Integer; the list on
                        // screen 31 has 12. Example: with 12 lines, selectedPage stops at 11.
                        int lineCount = ((Integer) itemExtras[selectedItem]).intValue();
                        if (++selectedPage >= lineCount) selectedPage = lineCount - 1;
                        break;
                    }
                    case 22:
                        optionIndex = Math.min(11, optionIndex + 1);
                        if (screenId == 13) layoutMenu(optionIndex, false);
                        redrawMode = 1;
                        return;
                    case 27:
                        break;
                    default: {
                        int nextIndex = selectedItem;
                        boolean foundMatch = false;
                        do {
                            if (++nextIndex >= itemCount) nextIndex = 0;
                            if (itemValues[nextIndex][3] != 0) foundMatch = true;
                        } while (!foundMatch && nextIndex != selectedItem);
                        if (selectedItem != nextIndex) {
                            selectedItem = nextIndex;
                            redrawMode = 1;
                        }
                        return;
                    }
                    }
                    setScroll(scrollPos + 1);
                    return;
                }
                break;
            // 1002 and 1003 change values. A list jumps by a page of listLines, the count row
            // cycles countIndex through 0..2, the on/off rows flip, the carousel steps
            // optionIndex, and the kind-12 picker moves by scrollStep and wraps. Other kinds
            // ignore the command.
            case 1002:
                if (selectedItem != -1) {
                    switch (itemValues[selectedItem][1]) {
                    case 0:
                        selectedPage -= listLines;
                        if (selectedPage < 0) selectedPage = 0;
                        break;
                    case 3:
                        if (--countIndex < 0) countIndex = 2;
                        updateCountIcons();
                        return;
                    case 4:
                        soundOn = !soundOn;
                        updateCountIcons();
                        return;
                    case 5:
                        vibrateOn = !vibrateOn;
                        updateCountIcons();
                        return;
                    case 12:
                        // Example: scrollStep 10 and scrollMax 30 give 0, 30, 20, 10, 0 on
                        // repeated presses.
                        if (selectedValue > 0) selectedValue -= scrollStep;
                        else selectedValue = scrollMax;
                        redrawMode = 1;
                        return;
                    case 22:
                        optionIndex = Math.max(optionIndex - 1, 0);
                        if (screenId == 13) layoutMenu(optionIndex, false);
                        redrawMode = 1;
                        return;
                    case 27:
                        break;
                    default:
                        return;
                    }
                    // After a page jump the scroll moves by visibleRows - 1, so one row of the
                    // previous view stays visible.
                    setScroll(scrollPos - visibleRows + 1);
                    return;
                }
                break;
            case 1003:
                if (selectedItem != -1) {
                    switch (itemValues[selectedItem][1]) {
                    case 0: {
                        int lineCount = ((Integer) itemExtras[selectedItem]).intValue();
                        selectedPage += listLines;
                        if (selectedPage >= lineCount) selectedPage = lineCount - 1;
                        break;
                    }
                    case 3:
                        if (++countIndex >= 3) countIndex = 0;
                        updateCountIcons();
                        return;
                    case 4:
                        soundOn = !soundOn;
                        updateCountIcons();
                        return;
                    case 5:
                        vibrateOn = !vibrateOn;
                        updateCountIcons();
                        return;
                    case 12:
                        // Example: scrollStep 10 and scrollMax 30 give 0, 10, 20, 30, 0 on
                        // repeated presses.
                        if (selectedValue + scrollStep > scrollMax) selectedValue = 0;
                        else selectedValue += scrollStep;
                        redrawMode = 1;
                        return;
                    case 22:
                        optionIndex = Math.min(11, optionIndex + 1);
                        if (screenId == 13) layoutMenu(optionIndex, false);
                        redrawMode = 1;
                        return;
                    case 27:
                        break;
                    default:
                        return;
                    }
                    setScroll(scrollPos + visibleRows - 1);
                    return;
                }
                break;
            // 1008 first tries the value rows, which behave as with 1003. For any other entry it
            // builds a value and sends it as a selection, message 15. The value is the carousel
            // option on screen 3, foundation 0..4 from text ids 95..99 on screen 20, the chosen
            // line on screen 31, and the entry's text id otherwise. This is why menu text ids
            // double as key codes in handleKey.
            case 1008:
                if (selectedItem != -1) {
                    boolean changed = true;
                    switch (itemValues[selectedItem][1]) {
                    case 3:
                        if (++countIndex >= 3) countIndex = 0;
                        updateCountIcons();
                        break;
                    case 4:
                        soundOn = !soundOn;
                        updateCountIcons();
                        break;
                    case 5:
                        vibrateOn = !vibrateOn;
                        updateCountIcons();
                        break;
                    case 12:
                        if (selectedValue + scrollStep > scrollMax) selectedValue = 0;
                        else selectedValue += scrollStep;
                        redrawMode = 1;
                        break;
                    default:
                        changed = false;
                        break;
                    }
                    if (!changed) {
                        int value;
                        switch (SolitaireCanvas.instance.currentScreenId()) {
                        case 3:
                            value = optionIndex;
                            SolitaireCanvas.instance.altMode = false;
                            break;
                        case 20:
                            value = itemValues[selectedItem][2] - 95;
                            break;
                        case 31:
                            value = selectedPage;
                            break;
                        default:
                            value = itemValues[selectedItem][2];
                            break;
                        }
                        // showGameScreen sets ignoreInput, so on its screens selections go to
                        // SolitaireCanvas.recordMove instead of handleKey. inputPending is cleared
                        // either way, so holding select does not repeat it.
                        if (!ignoreInput) handleKey(15, value, -1);
                        else SolitaireCanvas.recordMove(15, value, -1);
                        inputPending = false;
                        return;
                    }
                    inputPending = false;
                    return;
                }
                inputPending = false;
                return;
            // 1009 becomes message 20 with code 15, which is the back action in handleKey.
            case 1009:
                if (!ignoreInput) handleKey(20, 15, -1);
                else SolitaireCanvas.recordMove(20, 15, -1);
                inputPending = false;
                return;
            default:
                break;
            }
        }
    }

    /**
     * handleKey passes screens 1 and 4 here. Message 15 sets hasRecord when the chosen code is 55,
     * the first choice of showConfirmation(55, 56), then shows screen 1. Message 20 with code 1009
     * or 15 stops the game; any other code closes the menu while screen 1 is current. Returns true
     * when it acted.
     */
    public final boolean handleCommand(int messageType, int commandCode, int commandParam) {
        SolitaireCanvas inst = SolitaireCanvas.instance;
        switch (messageType) {
        case 15:
            inst.hasRecord = commandCode == 55;
            inst.showScreen(1, 0, -1);
            return true;

        case 20:
            if (commandCode != 1009 && commandCode != 15) {
                if (SolitaireCanvas.instance.currentScreenId() == 1) {
                    closeMenu();
                    return true;
                }
            } else {
                SolitaireCanvas.instance.stopGame();
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * keyAction 15 is a selection whose keyCode is the chosen value, and keyAction 20 with keyCode
     * 15 is the back action. The method returns true when the input was consumed.
     */
    public final boolean handleKey(int keyAction, int keyCode, int keyModifier) {
        SolitaireCanvas inst = SolitaireCanvas.instance;
        int currentScreen = inst.currentScreenId();
        // Back action per screen. Cases that break (3, 12 and 34 to 37) leave currentScreen
        // unchanged, so the second switch below still runs for the old screen id. For 34 it resets
        // and shows screen 2 again; for 35 to 37 it just returns true.
        if (keyAction == 20 && keyCode == 15) {
            switch (currentScreen) {
            case 1:
            case 4:
                handleCommand(keyAction, keyCode, keyModifier);
                return true;

            case 2:
                inst.stopGame();
                return true;

            case 3:
            case 34:
            case 35:
            case 36:
            case 37:
                inst.resetScreenIndex();
                inst.showScreen(2, -1, -1);
                break;

            case 12:
                inst.adjustStackIndex(-1);
                inst.showScreen(13, optionIndex, -1);
                break;

            // From screen 17, back returns to screen 12 with selectedScreen + 10000. The added
            // 10000 tells layoutMenu to keep the edited flags instead of reloading them.
            case 17:
                inst.showScreen(12, selectedScreen + 10000, -1);
                return true;

            default:
                inst.returnToScreen(true);
                return true;
            }
        }
        switch (currentScreen) {
        case 1:
        case 4:
            return handleCommand(keyAction, keyCode, keyModifier);

        // Each keyCode is the text id of an entry built by showMainScreen case 2. 62 switches the
        // canvas to screen 6 with selectedPile -1 and altMode false. The other ids open
        // sub-screens or stop the game.
        case 2:
            if (keyAction == 15) {
                switch (keyCode) {
                case 61:
                    inst.pushScreen(3, -1, true);
                    return true;

                case 62:
                    inst.altMode = false;
                    selectedScreen = -1;
                    inst.screenId = 6;
                    SolitaireCanvas.animating = true;
                    inst.selectedPile = selectedScreen;
                    SolitaireCanvas.showBoard = false;
                    return true;

                case 63:
                    inst.pushScreen(20, -1, true);
                    return true;

                case 65:
                    inst.pushScreen(30, -1, true);
                    return true;

                case 66:
                    inst.stopGame();
                    return true;

                case 83:
                    inst.pushScreen(10, -1, true);
                    return true;

                case 205:
                    inst.pushScreen(34, -1, true);
                    return true;

                default:
                    return true;
                }
            }
            break;

        // The carousel option arrives as keyCode and becomes selectedPile before the canvas
        // switches to screen 6.
        case 3:
            if (keyAction == 15) {
                inst.screenId = 6;
                SolitaireCanvas.animating = true;
                inst.selectedPile = keyCode;
                SolitaireCanvas.showBoard = false;
                return true;
            }
            break;

        // Ids 70 and 71 flip canvas.soundEnabled and refresh the icon. Ids 75 to 78 open screens
        // 14, 11, 13 and 32, the last two at the canvas's selectedLevel.
        case 10:
            if (keyAction == 15) {
                switch (keyCode) {
                case 70:
                case 71:
                    inst.soundEnabled = !inst.soundEnabled;
                    updateSoundIcon();
                    return true;

                case 75:
                    inst.pushScreen(14, -1, true);
                    return true;

                case 76:
                    inst.pushScreen(11, -1, true);
                    return true;

                case 77:
                    inst.pushScreen(13, inst.selectedLevel, true);
                    return true;

                case 78:
                    inst.pushScreen(32, inst.selectedLevel, true);
                    return true;

                default:
                    return true;
                }
            }
            break;

        // The edit copies are committed only when the OK entry (text id 53) is chosen. Any
        // selection then returns to the previous screen.
        case 11:
            if (keyAction == 15) {
                if (keyCode == 53) {
                    SolitaireCanvas inst1 = SolitaireCanvas.instance;
                    inst1.drawCount = countIndex;
                    inst1.autoSaveOn = vibrateOn;
                    inst1.showHints = soundOn;
                }
                SolitaireCanvas.instance.returnToScreen(true);
                return true;
            }
            break;

        case 12:
            // If a game can be resumed at the level being edited and the edited flags differ from
            // the stored ones, dialog screen 17 asks first, with text 181. Otherwise the flags are
            // saved and screen 13 shows again at selectedScreen.
            if (keyAction == 15 && keyCode == 53) {
                if (inst.canResume() && inst.selectedLevel == selectedScreen) {
                    SolitaireCanvas inst1 = SolitaireCanvas.instance;
                    boolean optionsChanged;
                    switch (optionIndex) {
                    case 0:
                        // optionsChanged is true when any edited flag of this option group differs
                        // from the stored value. Groups without toggles never ask.
                        optionsChanged = inst1.gameRuleOption != flagJ || inst1.tipsOn != flagF || inst1.autoMoves != flagE;
                        break;

                    case 1:
                        optionsChanged = inst1.cardsFaceUp != flagJ || inst1.undoEnabled != flagG;
                        break;

                    case 2:
                        optionsChanged = inst1.hintOn != flagE;
                        break;

                    case 6:
                        optionsChanged = inst1.largeCards != hintOn;
                        break;

                    case 7:
                        optionsChanged = inst1.timerOn != flagJ;
                        break;

                    case 8:
                        optionsChanged = inst1.vibrate != flagI;
                        break;

                    default:
                        optionsChanged = false;
                        break;
                    }
                    if (optionsChanged) {
                        inst.showScreen(17, 181, -1);
                        return true;
                    }
                }
                saveOptions();
                inst.adjustStackIndex(-1);
                inst.showScreen(13, selectedScreen, -1);
                return true;
            }
            break;

        // Screen 13 accepts a selection, or message 20 with code 17. The carousel option becomes
        // selectedScreen before screen 12 opens.
        case 13: {
            if (keyAction != 15 && (keyAction != 20 || keyCode != 17)) break;
            int level = optionIndex;
            selectedScreen = level;
            // Levels without options have no settings screen
            if (level != 4 && level != 5 && level != 3 && level != 9 && level != 10 && level != 11) {
                inst.pushScreen(12, level, true);
                return true;
            }
            return true;
        }

        // Ids 79 and 80 open screens 16 and 15.
        case 14:
            if (keyAction == 15) {
                switch (keyCode) {
                case 79:
                    inst.pushScreen(16, -1, true);
                    return true;

                case 80:
                    inst.pushScreen(15, -1, true);
                    return true;

                default:
                    return true;
                }
            }
            break;

        // The game state is reset only on code 55, the first choice that showDialog adds; either
        // way the screen returns.
        case 16:
            if (keyAction == 15) {
                if (keyCode == 55) inst.resetGameState();
                inst.returnToScreen(true);
                return true;
            }
            break;

        // Code 55 restores the saved game and saves the edited options. Either way screen 13 shows
        // again at selectedScreen.
        case 17:
            if (keyAction == 15) {
                if (keyCode == 55) {
                    SolitaireCanvas.getBoard().restoreSavedGame();
                    saveOptions();
                }
                inst.adjustStackIndex(-1);
                inst.showScreen(13, selectedScreen, -1);
                return true;
            }
            break;

        // The foundation 0..4 opens the matching screen 21..25, which showOptionsScreen builds
        // with fillFonts(0..4).
        case 20:
            if (keyAction == 15) {
                inst.pushScreen(21 + keyCode, selectedScreen, true);
                return true;
            }
            break;

        // Ids 84, 87 and 94 open list screen 31 and message screens 33 for strings 9 and 11.
        case 30:
            if (keyAction == 15) {
                switch (keyCode) {
                case 84:
                    inst.pushScreen(31, inst.selectedLevel, true);
                    return true;

                case 87:
                    inst.pushScreen(33, 9, true);
                    return true;

                case 94:
                    inst.pushScreen(33, 11, true);
                    return true;

                default:
                    return true;
                }
            }
            break;

        // The chosen line arrives as keyCode and becomes both selectedScreen and the canvas's
        // selectedPile, with altMode true.
        case 31:
            if (keyAction == 15) {
                selectedScreen = keyCode;
                inst.screenId = 6;
                SolitaireCanvas.animating = true;
                inst.selectedPile = keyCode;
                inst.altMode = true;
                SolitaireCanvas.showBoard = false;
                return true;
            }
            break;

        // Choice 211, the first one, goes on to screen 35. Any other code goes back to the main
        // menu.
        case 34:
            if (211 == keyCode) {
                inst.showScreen(35, -1, -1);
                return true;
            }
            inst.resetScreenIndex();
            inst.showScreen(2, -1, -1);
            return true;

        // Choice 214 reads the SMSNumber and GameCode application properties, opens a
        // MessageConnection to the number and sends the code as a text message. Success leads to
        // screen 36 and any exception to screen 37. The connection is closed in both cases when it
        // was opened.
        case 35:
            if (214 == keyCode) {
                String s = ((MIDlet) Top12Solitaire.currentApp).getAppProperty("SMSNumber");
                String s1 = ((MIDlet) Top12Solitaire.currentApp).getAppProperty("GameCode");
                // i starts at 37 and becomes 36 only after send has returned.
                int i = 37;
                MessageConnection messageconnection = null;
                try {
                    new StringBuffer().append("Send SMS to ").append(s).toString();
                    messageconnection = (MessageConnection) Connector.open(s);
                    TextMessage textmessage = (TextMessage) messageconnection.newMessage("text");
                    textmessage.setPayloadText(s1);
                    messageconnection.send(textmessage);
                    Thread.sleep(100L);
                    i = 36;
                } catch (Exception exception) {
                }
                if (null != messageconnection)
                    try {
                        messageconnection.close();
                    } catch (Exception exception1) {
                    }
                inst.resetScreenIndex();
                inst.showScreen(i, -1, -1);
                return true;
            }
            if (213 == keyCode) {
                inst.resetScreenIndex();
                inst.showScreen(2, -1, -1);
                return true;
            }
            return true;

        // 210 stops the game and 54 returns to the main menu; other codes are consumed without
        // effect.
        case 36:
            if (210 != keyCode) {
                if (54 == keyCode) {
                    inst.resetScreenIndex();
                    inst.showScreen(2, -1, -1);
                    return true;
                }
                return true;
            }
            inst.stopGame();
            return true;

        case 37:
            if (54 == keyCode) {
                inst.resetScreenIndex();
                inst.showScreen(2, -1, -1);
                return true;
            }
            return true;

        default:
            break;
        }
        return false;
    }

    /**
     * Draws a frame at (x, y), width wide and height tall, from the given frame of image 38. Panel
     * strips run along the top and the bottom, 3 px side strips are stretched from a 3×7 source,
     * and 9×9 corners sit at the four outer corners (anchors 20 TOP|LEFT, 24 TOP|RIGHT, 36
     * BOTTOM|LEFT, 40 BOTTOM|RIGHT).
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height, int frame) {
        Sprite sprite = resources.loadImage(38);
        sprite.setFrame(frame);
        // The 3 px strips are drawn first and the 9×9 corners last, so the corners cover the strip
        // ends.
        drawPanel(g, x, y, width, frame);
        drawPanel(g, x, (y + height) - 3, width, frame);
        sprite.drawTiled(g, x, y, 3, height, 0, 0, 3, 7);
        sprite.drawTiled(g, (x + width) - 3, y, 3, height, 0, 0, 3, 7);
        // The right corners come from the last 9 columns of the frame and the left ones from
        // columns 0..8. Source rows 7 and 16 hold the top and bottom corner pieces.
        int cornerX = sprite.frameWidth - 9;
        sprite.drawRegion(g, x, y, 0, 7, 9, 9, 20);
        sprite.drawRegion(g, x + width, y, cornerX, 7, 9, 9, 24);
        sprite.drawRegion(g, x, y + height, 0, 16, 9, 9, 36);
        sprite.drawRegion(g, x + width, y + height, cornerX, 16, 9, 9, 40);
    }

    /**
     * Draws a horizontal strip 3 px tall, width wide, from the bottom 3 rows of image 38. Each end
     * takes up to 58 px, and any gap between the ends is stretched from a 58 px source.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int frame) {
        Sprite sprite = resources.loadImage(38);
        sprite.setFrame(frame);
        int endWidth = width / 2;
        int spriteWidth = sprite.frameWidth;
        int sourceY = sprite.frameHeight - 3;
        if (endWidth > 58) endWidth = 58;
        // Example: width = 100 gives 50 px ends, the left one from source x 16..65 and the right
        // one starting at frameWidth - 66, with no middle. width = 200 gives 58 px ends and an 84
        // px middle stretched from source x 61.
        int leftSourceX = 66 - endWidth;
        sprite.drawRegion(g, x, y, leftSourceX, sourceY, endWidth, 3, 20);
        sprite.drawRegion(g, x + width - endWidth, y, spriteWidth - leftSourceX - endWidth, sourceY, endWidth, 3, 20);
        int middle = width - endWidth * 2;
        if (middle > 0) sprite.drawTiled(g, x + endWidth, y, middle, 3, 61, sourceY, 58, 3);
    }

    /**
     * Wraps text to width - 25 inside an area height - 38 tall starting at y 21. When bit 1
     * (HCENTER) of anchor is set, the text is centred at x 10 + wrapWidth/2. The scroll area shows
     * area height / line height lines at a time.
     */
    public final void showMessageOverlay(String text, int anchor) {
        BitmapFont font = resources.getFonts()[3];
        int areaHeight = SolitaireCanvas.height - 38;
        int wrapWidth = SolitaireCanvas.width - 25;
        String[] lines = font.wrapText(text, wrapWidth);
        int visibleLines = areaHeight / font.textHeight;
        int x;
        if ((anchor & 1) != 0) x = 10 + wrapWidth / 2;
        else x = 10;
        // The wrapped lines are kept as the entry's extra, and paint's kind 35 draws visibleRows
        // of them from scrollTop. visible false keeps the entry out of the back buffer, so it
        // redraws as it scrolls.
        addEntry(2, 35, -1, x, 21, wrapWidth, areaHeight, anchor, false, false, lines);
        // The line count becomes totalRows, so clampScroll bounds scrollPos to 0..lines -
        // visibleLines.
        selectedItem = addScrollArea(lines.length, visibleLines, false);
    }

    /**
     * Returns true while loading remains, that is while the canvas still advances its progress or
     * loadData(true) reports more work. On the call where both are done it computes the layout
     * metrics used by later screens, prepares panelSprite, shows the splash (screen 1) and returns
     * false.
     */
    public final boolean initLayout() {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        if (!canvas.advanceProgress() && !resources.loadData(true)) {
            // Height left after the 18 px banner, the 14 px footer and 6 px of spacing. Example on
            // a 176 px screen: 138 px, and titleY = 176 × 39 / 100 = 68.
            int freeHeight = SolitaireCanvas.height - 18 - 14 - 6;
            if (SolitaireCanvas.height > 145) {
                titleY = SolitaireCanvas.height * 39 / 100;
                freeHeight -= 2 + resources.getFonts()[0].textHeight * 2;
            } else {
                titleY = 14;
            }
            int[] toggleTextIds = {
                45, 46, 42, 43, 39, 37, 38, 51, 52
            };
            maxTextWidth = 0;
            BitmapFont font = resources.getFonts()[3];
            // maxTextWidth is the widest toggle label in font 3. layoutMenu centres the toggle
            // column on it at width - 10 - maxTextWidth / 2.
            for (int i = 0; i < toggleTextIds.length; i++) maxTextWidth = Math.max(font.textWidth(GameResources.getString(toggleTextIds[i])), maxTextWidth);

            // rowHeight divides the space into 7 rows. titleHeight centres the carousel box (image
            // 21) within two rows below the banner. headerHeight reserves at least three rows, or
            // the box plus a caption line if that is taller.
            rowHeight = freeHeight / 7;
            titleHeight = 18 + Math.max(0, (rowHeight * 2 - resources.loadImage(21).frameHeight) / 2);
            headerHeight = Math.max(rowHeight * 3, resources.loadImage(21).frameHeight + resources.getFonts()[3].textHeight + 2);
            int starRowsHeight = 3 * (5 + resources.loadImage(23).frameHeight);
            // listY, the carousel's y on screen 3, is derived from the height of the three star
            // rows and is never less than titleHeight.
            listY = Math.max(((SolitaireCanvas.height - 28 - rowHeight * 7 / 2 - starRowsHeight) / 2 + rowHeight * 7 / 2 - titleHeight) / 2, titleHeight);
            bottomLimit = SolitaireCanvas.width * 79 / 100;
            Sprite logo = resources.loadImage(26);
            // panelSprite is a copy of image 26 set to frame 1. The splash draws a 20 px band of
            // it over the logo to make the shine. The buffers of both sprites are released after
            // the copy.
            panelSprite = new Sprite(logo);
            panelSprite.setFrame(1);
            panelSprite.releaseBuffers();
            logo.releaseBuffers();
            canvas.showScreen(1, 0, -1);
            return false;
        }
        return true;
    }

    /**
     * Adds the option rows below the carousel for a level and returns the y just under the last
     * row. A level of 10000 or more keeps the edited flags instead of loading them from the
     * canvas. fullRepaint (screen 12) puts the labels into the back buffer and selects the first
     * toggle, while screen 13 passes false and keeps the carousel selected. applyOptions runs last
     * to set the toggle texts and the info numbers.
     */
    private final int layoutMenu(int level, boolean fullRepaint) {
        BitmapFont font = resources.getFonts()[2];
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        int centreX = SolitaireCanvas.width * 50 / 100;
        int y = 18 + headerHeight;
        int headerGap;
        if (SolitaireCanvas.height <= 145) headerGap = font.textHeight / 2;
        else headerGap = font.textHeight * 3;
        int rowsTop = y + headerGap;
        int spaceLeft = SolitaireCanvas.height - rowsTop - 28;
        // The row height, reduced so that four rows fit in the space left, but never less than one
        // text line.
        int rowStep = Math.max(Math.min(rowHeight, spaceLeft / 4), font.textHeight);
        // Toggle values are centred at this x. The kind-6 and kind-10 rows sit 12 and 15 px
        // further right.
        int toggleX = SolitaireCanvas.width - 10 - maxTextWidth / 2;
        // On screen 13 this drops the rows of the previous option, so only the carousel and the
        // entries before it remain.
        if (lastSelection != -1) itemCount = lastSelection;
        soundToggleItem = -1;
        rightItem = -1;
        leftItem = -1;
        boolean keepValues = false;
        middleItem = -1;
        mainAmountItem = -1;
        defaultItem = -1;
        priceIndex = -1;
        Sprite sprite = resources.loadImage(41);
        int entryWidth = sprite.frameWidth;
        int entryHeight = sprite.frameHeight;
        if (level >= 10000) {
            keepValues = true;
            level -= 10000;
        }
        // The kind-18 info entry prints firstStat and secondStat. It is added on every level with
        // visible false, so it redraws when applyOptions changes the numbers.
        infoItem = addEntry(1, 18, -1, 12, y, SolitaireCanvas.width - 24, font.textHeight * 2, 17, false, false);
        switch (level) {
        case 0: {
            // The rows are centred vertically in spaceLeft. Example: spaceLeft 100 and rowStep 20
            // put the three rows 20 px below rowsTop.
            int rowY = rowsTop + Math.max(0, (spaceLeft - rowStep * 3) / 2);
            // fullRepaint puts the labels into the back-buffer layer. That is right only on screen
            // 12, where a full repaint follows. Screen 13 passes false because handleKeys rebuilds
            // these rows without a full repaint, so they must be redrawn on every partial repaint.
            addEntry(1, 15, 40, Math.max(centreX - font.textWidth(GameResources.getString(40)), 4), rowY, -1, -1, 20, false, fullRepaint);
            middleItem = addEntry(1, 6, 51, toggleX + 12, rowY, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = middleItem;
            int rowY2 = rowY + rowStep;
            addEntry(1, 15, 44, Math.max(centreX - font.textWidth(GameResources.getString(44)), 4) - 6, rowY2, -1, -1, 20, false, fullRepaint);
            rightItem = addEntry(1, 7, 45, toggleX, rowY2, entryWidth, entryHeight, 17, true, false);
            y = rowY2 + rowStep;
            addEntry(1, 15, 41, 5, y, -1, -1, 20, false, fullRepaint);
            defaultItem = addEntry(1, 8, 42, toggleX, y, entryWidth, entryHeight, 17, true, false);
            if (!keepValues) {
                flagJ = canvas.gameRuleOption;
                flagF = canvas.tipsOn;
                flagE = canvas.autoMoves;
            }
            break;
        }

        case 1: {
            int rowY = rowsTop + Math.max(0, (spaceLeft - rowStep * 2) / 2);
            Math.max(centreX - font.textWidth(GameResources.getString(36)), 4);
            addEntry(1, 15, 36, 5, rowY, -1, -1, 20, false, fullRepaint);
            leftItem = addEntry(1, 9, 37, toggleX, rowY, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = leftItem;
            y = rowY + rowStep;
            addEntry(1, 15, 40, Math.max(centreX - font.textWidth(GameResources.getString(40)), 4), y, -1, -1, 20, false, fullRepaint);
            middleItem = addEntry(1, 6, 51, toggleX + 12, y, entryWidth, entryHeight, 17, true, false);
            if (!keepValues) {
                flagG = canvas.undoEnabled;
                flagJ = canvas.cardsFaceUp;
            }
            break;
        }

        case 2:
            y = rowsTop + Math.max(0, (spaceLeft - rowStep) / 2);
            addEntry(1, 15, 41, 5, y, -1, -1, 20, false, fullRepaint);
            defaultItem = addEntry(1, 8, 42, toggleX, y, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = defaultItem;
            if (!keepValues) flagE = canvas.hintOn;
            break;

        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 11:
            // Levels 3, 4, 5, 9, 10 and 11 have no toggles, so a single kind-14 text (id 129) is
            // centred in the remaining space. These are the same levels for which handleKey does
            // not open screen 12.
            y = rowsTop + spaceLeft / 2;
            addEntry(1, 14, 129, SolitaireCanvas.width / 2, y, -1, -1, 17, false, false);
            break;

        case 6:
            y = rowsTop + Math.max(0, (spaceLeft - rowStep) / 2);
            addEntry(1, 15, 47, Math.max(centreX - font.textWidth(GameResources.getString(47)), 4), y, -1, -1, 20, false, fullRepaint);
            mainAmountItem = addEntry(1, 10, 51, toggleX + 15, y, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = mainAmountItem;
            if (!keepValues) hintOn = canvas.largeCards;
            break;

        case 7:
            y = rowsTop + Math.max(0, (spaceLeft - rowStep) / 2);
            addEntry(1, 15, 40, Math.max(centreX - font.textWidth(GameResources.getString(40)), 4), y, -1, -1, 20, false, fullRepaint);
            middleItem = addEntry(1, 6, 51, toggleX + 12, y, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = middleItem;
            if (!keepValues) flagJ = canvas.timerOn;
            break;

        case 8:
            y = rowsTop + Math.max(0, (spaceLeft - rowStep) / 2);
            addEntry(1, 15, 36, 5, y, -1, -1, 20, false, fullRepaint);
            soundToggleItem = addEntry(1, 11, 37, toggleX, y, entryWidth, entryHeight, 17, true, false);
            if (fullRepaint) selectedItem = soundToggleItem;
            if (!keepValues) flagI = canvas.vibrate;
            break;

        default:
            break;
        }
        applyOptions();
        redrawMode = 1;
        return y + font.textHeight;
    }

    /**
     * Builds screens 10 to 17 from id i with parameter j. It then paints the static entries into
     * the back buffer (redrawMode 0) and sets redrawMode to 1 so a partial repaint follows.
     * Entries added with visible false redraw on every partial repaint.
     */
    public final void showSettingsScreen(int i, int j) {
        screenId = i;
        clearItems();
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        Sprite sprite = resources.loadImage(41);
        int k = sprite.frameWidth;
        int l = sprite.frameHeight;
        switch (i) {
        case 10: {
            addTitleBar();
            // step is at most 13 px and divides the space under titleY into six. y1 starts one
            // step below the centred block.
            int step = Math.min(13, (SolitaireCanvas.height - titleY - 14) / 6);
            int y1 = titleY + (SolitaireCanvas.height - titleY - 14 - step * 6) / 2 + step;
            int y2 = y1 + step;
            int y3 = y2 + step;
            int y4 = y3 + step;
            selectedItem = addEntry(1, 1, 75, SolitaireCanvas.width / 2, y1, k, l, 1, true);
            addEntry(1, 1, 76, SolitaireCanvas.width / 2, y2, k, l, 1, true);
            addEntry(1, 1, 77, SolitaireCanvas.width / 2, y3, k, l, 1, true);
            // updateSoundIcon rewrites this entry's text id, so the entry is kept out of the back
            // buffer.
            soundIconItem = addEntry(1, 1, 70, SolitaireCanvas.width / 2, y4, k, l, 1, true, false);
            addEntry(1, 1, 78, SolitaireCanvas.width / 2, y4 + step, k, l, 1, true);
            updateSoundIcon();
            break;
        }

        case 11: {
            int lineHeight = resources.getFonts()[3].textHeight;
            int iconHeight = resources.loadImage(32).frameHeight;
            int iconGap;
            int textGap;
            int top;
            // Screens at most 145 px tall get a plain frame and tighter spacing instead of a
            // banner.
            if (SolitaireCanvas.height <= 145) {
                iconGap = 1;
                clearScreen();
                textGap = 1;
                top = 6;
            } else {
                showBanner(76);
                top = 18;
                textGap = 3;
                iconGap = 5;
            }
            int titleRowY = top + Math.max(2, (SolitaireCanvas.height * 40 / 100 - (lineHeight * 2 + textGap + iconGap + iconHeight)) / 2);
            int iconY = titleRowY + (textGap + lineHeight);
            int countY = iconY + (iconGap + iconHeight);
            addEntry(1, -1, 133, SolitaireCanvas.width / 2, titleRowY, -1, -1, 17, false);
            countIconItem = addEntry(0, -1, 32, SolitaireCanvas.width / 2, iconY, -1, -1, 17, false, false);
            // Screen 11 edits copies of three canvas settings. handleKey writes them back only on
            // OK.
            countIndex = canvas.drawCount;
            soundOn = canvas.showHints;
            vibrateOn = canvas.autoSaveOn;
            selectedItem = countItem = addEntry(1, 3, 48, SolitaireCanvas.width / 2, countY, k, l, 17, true, false);
            int toggleTop = countY + (lineHeight + 2);
            int space = SolitaireCanvas.height - toggleTop - 28;
            // Two rows at most 13 px apart, centred in the space above the OK entry, which sits 28
            // px above the bottom.
            int step = Math.min(space / 2, 13);
            int firstY = toggleTop + (space - step * 2) / 2;
            addEntry(1, -1, 134, SolitaireCanvas.width / 2, firstY, -1, -1, 24, false);
            int secondY = firstY + step;
            vibrateItem = addEntry(1, 5, 51, 2 * SolitaireCanvas.width / 3, firstY, k, l, 17, true, false);
            addEntry(1, -1, 165, SolitaireCanvas.width / 2, secondY, -1, -1, 24, false);
            soundItem = addEntry(1, 4, 51, 2 * SolitaireCanvas.width / 3, secondY, k, l, 17, true, false);
            addEntry(1, 1, 53, SolitaireCanvas.width / 2, SolitaireCanvas.height - 28, k, l, 17, true);
            updateCountIcons();
            break;
        }

        // j is a level, plus 10000 when the screen is reopened from screen 17. The carousel is
        // compact and goes into the back buffer. OK (text id 53) goes below the rows, or 28 px
        // above the bottom if that is lower.
        case 12: {
            showBanner(60);
            int level;
            if (j >= 10000) level = j - 10000;
            else level = j;
            addRow(level, true, titleHeight);
            int bottom = layoutMenu(j, true) + 2;
            addEntry(1, 1, 53, SolitaireCanvas.width / 2, Math.max(bottom, SolitaireCanvas.height - 28), k, l, 17, true);
            break;
        }

        // Screen 13 keeps the carousel selectable and records the item count right after it, so
        // that a carousel move rebuilds only the rows below it.
        case 13:
            showBanner(60);
            selectedItem = addRow(j, false, titleHeight);
            lastSelection = itemCount;
            layoutMenu(j, false);
            break;

        case 14: {
            addTitleBar();
            int y = titleY + (SolitaireCanvas.height - titleY - 14 - 26) / 2;
            selectedItem = addEntry(1, 1, 80, SolitaireCanvas.width / 2, y, k, l, 1, true);
            addEntry(1, 1, 79, SolitaireCanvas.width / 2, y + 13, k, l, 1, true);
            break;
        }

        case 15: {
            int top;
            if (SolitaireCanvas.height <= 145) {
                top = 4;
                clearScreen();
            } else {
                top = 18;
                showBanner(80);
            }
            int lineHeight = resources.getFonts()[0].textHeight;
            int y = top + lineHeight / 2;
            int height = SolitaireCanvas.height - y - 14;
            // Two entries share the table area. Kind 50 draws the headers, the separator lines and
            // the totals into the back buffer, and kind 2 draws the scrolling rows on each partial
            // repaint.
            addEntry(1, 50, -1, 0, y, SolitaireCanvas.width, height, 33, false);
            addEntry(1, 2, -1, 0, y, SolitaireCanvas.width, height, 33, false, false);
            // 12 rows in all, one per game type. The visible count is the number of 13 px rows
            // that fit below the header line, minus one.
            selectedItem = addScrollArea(12, (height - lineHeight) / 13 - 1, true);
            break;
        }

        case 16:
            showDialog(79, 178, false, null);
            break;

        case 17:
            showDialog(83, j, false, null);
            break;

        default:
            break;
        }
        redrawMode = 0;
        paint(SolitaireCanvas.backGraphics);
        redrawMode = 1;
    }

    /**
     * Empties the entry list, stops all sparkles and clears ignoreInput. Screen builders call it
     * before adding entries.
     */
    public final void clearItems() {
        for (int i = 0; i < flashCount; i++) flashFrames[i] = 0;
        flashCount = 0;
        lastSelection = -1;
        selectedItem = -1;
        itemCount = 0;
        ignoreInput = false;
    }

    /**
     * Feeds the recorded moves from savedMoveCount up to moveCount back through handleKey, then
     * runs one sparkle update. An exception ends the replay and is not reported.
     */
    public final void replayCommands() {
        try {
            for (int k = SolitaireCanvas.savedMoveCount; k < SolitaireCanvas.moveCount; k++)
                handleKey(SolitaireCanvas.moveSrc[k], SolitaireCanvas.moveDst[k], SolitaireCanvas.moveExtra[k]);
            updateFlashes();
        } catch (Exception exception) {
        }
    }

    /**
     * On screens taller than 145 px it adds logo images 26 and 27, each also registered as a
     * sparkle area. Image 26 is bottom-anchored at titleY, and image 27's top is placed one
     * image-26 height above that, so both tops line up.
     */
    public final void addTitleBar() {
        clearScreen();
        if (SolitaireCanvas.height > 145) {
            addSpriteItem(0, -1, 26, 6, titleY, 32, false, null);
            addSpriteItem(0, -1, 27, SolitaireCanvas.width - 5, titleY - resources.loadImage(26).frameHeight, 24, false, null);
        }
    }

    public final void showConfirmation(int firstTextId, int secondTextId, boolean selectFirst) {
        int y = SolitaireCanvas.height - 42;
        Sprite sprite = resources.loadImage(41);
        int entryWidth = sprite.frameWidth;
        int entryHeight = sprite.frameHeight;
        // Two choices 13 px apart, 42 px above the bottom. selectFirst selects the first one,
        // otherwise the second.
        int first = addEntry(1, 1, firstTextId, SolitaireCanvas.width / 2, y, entryWidth, entryHeight, 1, true);
        int second = addEntry(1, 1, secondTextId, SolitaireCanvas.width / 2, y + 13, entryWidth, entryHeight, 1, true);
        selectedItem = selectFirst ? first : second;
    }

    /**
     * Adds the carousel entry (kind 22, image 30) and sets which option it shows. A compact
     * carousel is not selectable and goes into the back buffer. A full one stays dynamic so that
     * its icons and arrows redraw as optionIndex changes.
     */
    public final int addRow(int option, boolean isCompact, int y) {
        optionIndex = option;
        compact = isCompact;
        boolean interactive;
        if (isCompact) interactive = false;
        else interactive = true;
        return addEntry(0, 22, 30, 5, y, -1, -1, 0, interactive, isCompact);
    }

    /**
     * Resets scrolling and adds the scroll bar entry along the right edge below the banner. When
     * flag is true the entry is selectable, and commands 1000 and 1001 then scroll it directly.
     */
    public final int addScrollbar(int i, int j, boolean flag) {
        scrollTop = 0;
        scrollPos = 0;
        totalRows = i;
        visibleRows = j;
        scrollBarWidth = resources.loadImage(22).frameWidth / 2;
        return addEntry(0, 27, -1, SolitaireCanvas.width - scrollBarWidth, 18, scrollBarWidth, SolitaireCanvas.height - 18, 0, flag, false);
    }

    /**
     * Keeps scrollPos within 0..totalRows - visibleRows and copies it to scrollTop, which paint
     * reads. Example: 12 rows with 5 visible allow 0..7. When visibleRows exceeds totalRows the
     * position is 0.
     */
    public final void clampScroll() {
        if (scrollPos > totalRows - visibleRows) scrollPos = totalRows - visibleRows;
        if (scrollPos < 0) scrollPos = 0;
        scrollTop = scrollPos;
    }

    /**
     * Ends key repeat. If a command is already repeating it stops now. If the press has not been
     * handled yet, inputPending stays set so handleKeys runs it once, and pausedFlag makes that
     * run the last.
     */
    public final void pauseInput() {
        if (!pauseFlag) {
            inputPending = false;
            pauseFlag = true;
            lastTick = 0L;
        }
        pausedFlag = true;
    }

    /**
     * Paints only when something has marked the screen dirty, then marks it clean.
     */
    public final void render(Graphics g) {
        if (redrawMode != -1) paint(g);
        redrawMode = -1;
    }

    public final void setScroll(int i) {
        int j = scrollPos;
        scrollPos = i;
        clampScroll();
        if (j != scrollPos) redrawMode = 1;
    }

    /**
     * New commands are ignored while one is pending. Accepting one clears pausedFlag so that
     * repeating can begin.
     */
    public final void queueCommand(int i) {
        if (!inputPending) {
            pendingCommand = i;
            inputPending = true;
            pausedFlag = false;
        }
    }

    /**
     * Starts the next sparkle of slot i at frame 0 with the current time. Once five have started
     * in a burst, further calls do nothing until updateFlashes clears the count.
     */
    private final void recordTap(int i) {
        if (flashFrames[i] < 5) {
            int j = flashFrames[i];
            flashTime[i][j] = System.currentTimeMillis();
            flashOn[i][j] = true;
            flashHits[i][j] = 0;
            flashFrames[i]++;
        }
    }

    /**
     * Returns the text for the next tier of foundation i when its current tier is j, with -1
     * meaning no tier. Below the last tier it formats string 118 + i with the next threshold from
     * moveTables and, except for foundation 1, the name of that tier. At the last tier it returns
     * string 123 + i.
     */
    public static final String getPriceText(int i, int j) {
        if (j < GameResources.itemTypes[i] - 1) {
            String s = Integer.toString(GameResources.moveTables[i][j + 1]);
            if (i != 1) return GameResources.getFormattedString(118 + i, new Object[] {
                GameResources.getString(100 + sumCounts(i, j + 1)), s
            });
            else return GameResources.getFormattedString(118 + i, new Object[] {
                s
            });
        } else return GameResources.getString(123 + i);
    }

    /**
     * Example: 3,725,000 ms gives "1:02:05". With noHours set, hours are left out and minutes wrap
     * at 100, so the same value gives "62:05".
     */
    public static final String formatTime(long millis, boolean noHours) {
        StringBuffer buffer = new StringBuffer();
        int hours = (int) (millis / 3600000L);
        int minutes = (int) ((millis / 60000L) % (noHours ? 100 : 60));
        int seconds = (int) ((millis / 1000L) % 60L);
        if (!noHours && hours > 0) buffer.append(hours).append(":");
        if (minutes < 10) buffer.append("0");
        buffer.append(minutes).append(":");
        if (seconds < 10) buffer.append("0");
        buffer.append(seconds);
        return buffer.toString();
    }

    /**
     * Marks the menu as loaded in the resources, then shows screen i. When i is -1 it resets the
     * canvas's screen index and shows the main menu (screen 2) instead.
     */
    public static final void openScreen(int i, int j) {
        SolitaireCanvas solitairecanvas = SolitaireCanvas.instance;
        resources.setMenuLoaded(true);
        if (i == -1) {
            solitairecanvas.resetScreenIndex();
            solitairecanvas.showScreen(2, 0, -1);
        } else {
            solitairecanvas.showScreen(i, j, -1);
        }
    }

    /**
     * Frame index of tier j of foundation i in image 42. Each foundation has itemTypes[k] + 1
     * frames, the first for no tier, so j = -1 maps to that first frame. Example: if itemTypes[0]
     * is 3, foundation 1 gives 4 for tier -1 and 5 for tier 0.
     */
    public static final int getStringOffset(int i, int j) {
        j++;
        for (int k = 0; k < i; k++) j += GameResources.itemTypes[k] + 1;

        return j;
    }

    /**
     * Same count without the extra frame, used as an offset from string 100 to reach tier names.
     * Example: if itemTypes[0] is 3, foundation 1 tier 0 gives 3.
     */
    public static final int sumCounts(int i, int j) {
        for (int k = 0; k < i; k++) j += GameResources.itemTypes[k];

        return j;
    }

    public final void hideOverlay() {
        resources.setMenuLoaded(false);
    }

    /**
     * Leaves the splash: it drops the shine sprite, calls loadData(false) and shows the main menu.
     */
    public final void closeMenu() {
        panelSprite = null;
        resources.loadData(false);
        openScreen(-1, 0);
    }

    /**
     * Does the same as addScrollbar.
     */
    public final int addScrollArea(int i, int j, boolean flag) {
        return addScrollbar(i, j, flag);
    }

    /**
     * Sizes the sparkle tables for six areas of five sparkles each. pauseFlag starts true so that
     * the first key press runs at once.
     */
    public GameMenuScreen() {
        frameY = new int[6][5];
        flashHits = new int[6][5];
        flashTime = new long[6][5];
        flashOn = new boolean[6][5];
        itemX = new int[6];
        itemY = new int[6];
        itemWidth = new int[6];
        itemHeight = new int[6];
        flashFrames = new int[6];
        itemStartTime = new long[6];
        pauseFlag = true;
        screenId = -1;
        lastSelection = -1;
        resources = SolitaireCanvas.getAssets();
        fonts = resources.getFonts();
    }

    /**
     * Adds background image 20, centred, and a frame around the whole screen, both drawn into the
     * back buffer. showBanner calls this first and then sets bannerShown again.
     */
    public final void clearScreen() {
        addEntry(0, -1, 20, SolitaireCanvas.width / 2, SolitaireCanvas.height / 2, 0, 0, 3, false);
        addEntry(0, 20, -1, 0, 0, SolitaireCanvas.width, SolitaireCanvas.height, 0, false);
        bannerShown = false;
    }

    /**
     * Builds the main menu (screen 2) or the level preview (screen 3), then paints the static part
     * into the back buffer.
     */
    public final void showMainScreen(int i, int j) {
        screenId = i;
        clearItems();
        Sprite sprite = resources.loadImage(41);
        int k = sprite.frameWidth;
        int l = sprite.frameHeight;
        switch (i) {
        case 2: {
            addTitleBar();
            int step = Math.min(13, (SolitaireCanvas.height - titleY - 14) / 6);
            int y1 = titleY + (SolitaireCanvas.height - titleY - 14 - step * 6) / 2;
            int y2 = y1 + step;
            int y3 = y2 + step;
            // These text ids are the codes handleKey receives for screen 2. The resume entry is
            // selectable only when the canvas can resume, and j == 0 selects it in that case;
            // otherwise the second entry is selected.
            addEntry(1, 1, 205, SolitaireCanvas.width / 2, y1, k, l, 1, true);
            selectedItem = addEntry(1, 1, 61, SolitaireCanvas.width / 2, y2, k, l, 1, true);
            boolean canResume = SolitaireCanvas.instance.canResume();
            int resumeItem = addEntry(1, 1, 62, SolitaireCanvas.width / 2, y3, k, l, 17, canResume);
            if (j == 0 && canResume) selectedItem = resumeItem;
            int y4 = y3 + step;
            int y5 = y4 + step;
            addEntry(1, 1, 63, SolitaireCanvas.width / 2, y4, k, l, 1, true);
            addEntry(1, 1, 83, SolitaireCanvas.width / 2, y5, k, l, 1, true);
            int y6 = y5 + step;
            addEntry(1, 1, 65, SolitaireCanvas.width / 2, y6, k, l, 1, true);
            addEntry(1, 1, 66, SolitaireCanvas.width / 2, y6 + step, k, l, 1, true);
            break;
        }

        case 3: {
            showBanner(59);
            selectedItem = addRow(SolitaireCanvas.instance.selectedLevel, false, listY);
            Sprite star = resources.loadImage(23);
            int labelX = SolitaireCanvas.width * 46 / 100 - 5;
            int step = 5 + star.frameHeight;
            int y1 = (SolitaireCanvas.height - 28 - 18 - headerHeight - 3 * step) / 2 + (18 + headerHeight);
            int y2 = y1 + step;
            addEntry(0, 23, -1, 7, y1, -1, -1, 0, false, false);
            int width = SolitaireCanvas.width - SolitaireCanvas.width * 10 / 100 - labelX;
            addEntry(0, 24, 130, labelX, y1, width, -1, 0, false, false);
            addEntry(0, 24, 131, labelX, y2, width, -1, 0, false, false);
            addEntry(0, 24, 132, labelX, y2 + step, width, -1, 0, false, false);
            addEntry(1, 100, 152, SolitaireCanvas.width / 2, SolitaireCanvas.height - 28, -1, -1, 17, false, Integer.toString(SolitaireCanvas.instance.totalPoints));
            break;
        }

        default:
            break;
        }
        redrawMode = 0;
        paint(SolitaireCanvas.backGraphics);
        redrawMode = 1;
    }

    /**
     * Builds screens 7, 8 and 9 shown during play. ignoreInput is set, so selections are passed to
     * SolitaireCanvas.recordMove rather than handled here. tick then syncs the sound toggle.
     */
    public final void showGameScreen(int i) {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        int s_2 = canvas.lastSelection;
        screenId = i;
        clearItems();
        Sprite sprite = resources.loadImage(41);
        int j = sprite.frameWidth;
        int k = sprite.frameHeight;
        otherItem = -1;
        toggleItem = -1;
        ignoreInput = true;
        switch (i) {
        case 7: {
            int top;
            if (SolitaireCanvas.height > 145) {
                showText(GameResources.getString(12 + s_2));
                top = 18;
            } else {
                top = 5;
            }
            // Five entries 13 px apart; 78 px, six steps of 13, is reserved before centring.
            int y1 = top + (SolitaireCanvas.height - top - 21 - 78) / 2;
            selectedItem = addEntry(1, 1, 67, SolitaireCanvas.width / 2, y1, j, k, 1, true);
            int y2 = y1 + 13;
            int y3 = y2 + 13;
            addEntry(1, 1, 68, SolitaireCanvas.width / 2, y2, j, k, 1, true);
            addEntry(1, 1, 69, SolitaireCanvas.width / 2, y3, j, k, 1, true);
            int y4 = y3 + 13;
            toggleItem = addEntry(1, 1, 70, SolitaireCanvas.width / 2, y4, j, k, 1, true, false);
            addEntry(1, 1, 74, SolitaireCanvas.width / 2, y4 + 13, j, k, 1, true);
            break;
        }

        case 8: {
            int top;
            if (SolitaireCanvas.height > 145) {
                top = 18;
                showText(GameResources.getString(12 + s_2));
            } else {
                top = 5;
            }
            int headerSize = fonts[3].textHeight * 3 / 2;
            int y = top + headerSize;
            int movesY = top + (headerSize - fonts[3].textHeight) / 2;
            addEntry(1, 100, 152, SolitaireCanvas.width / 2, movesY, -1, -1, 17, false, Integer.toString(canvas.totalPoints));
            int panelHeight = SolitaireCanvas.height * 25 / 100;
            // The kind-19 panel prints values for the canvas's lastSelection, in a band 25% of the
            // screen tall.
            addEntry(1, 19, -1, 8, y + (panelHeight - fonts[0].textHeight * 4) / 2, -1, -1, 17, false);
            int controlsTop = y + panelHeight;
            int space = SolitaireCanvas.height - controlsTop - 35;
            int step = Math.min(13, space / 2);
            int value = 0;
            int y8 = controlsTop + (space - step * 2) / 2;
            int y9 = y8 + step;
            toggleItem = addEntry(1, 1, 70, SolitaireCanvas.width / 2, y8, j, k, 17, true, false);
            addEntry(1, -1, 149, SolitaireCanvas.width / 2 - 20, y9, -1, -1, 17, false);
            selectedItem = otherItem = addEntry(1, 12, -1, SolitaireCanvas.width / 2 + 20, y9, j, k, 17, true, false);
            int okItem = addEntry(1, 1, 150, SolitaireCanvas.width / 2, SolitaireCanvas.height - 35, j, k, 17, true);
            // Round the maximum down to a multiple of the step
            for (; value + scrollStep <= scrollMax; value += scrollStep) {}
            scrollMax = value;
            // Example: scrollMax 47 with scrollStep 10 becomes 40. When scrollMax is below the
            // step there is no value to choose, so the picker is disabled and OK is selected.
            // scrollStep must be positive, or the rounding loop never ends.
            if (scrollMax < scrollStep) {
                selectedItem = okItem;
                itemValues[otherItem][3] = 0;
            }
            selectedValue = 0;
            break;
        }

        case 9:
            // Text 179 sits above a yes/no pair built by showConfirmation, with the first choice
            // selected.
            addEntry(2, 33, 179, SolitaireCanvas.width / 2, (SolitaireCanvas.height - 42) / 2, SolitaireCanvas.width - 2, -1, 3, false);
            showConfirmation(55, 56, true);
            break;

        default:
            break;
        }
        tick();
        redrawMode = 0;
        paint(SolitaireCanvas.backGraphics);
        redrawMode = 1;
    }

    /**
     * Builds screens 20 to 25 and 34 to 37, then paints the static part into the back buffer.
     */
    public final void showOptionsScreen(int screen, int j) {
        screenId = screen;
        itemCount = 0;
        clearItems();
        SolitaireCanvas solitaireCanvas = SolitaireCanvas.instance;
        int contentTop = 18 + SolitaireCanvas.height * 42 / 100;
        int lineHeight = resources.getFonts()[3].textHeight;
        Sprite sprite = resources.loadImage(41);
        int entryWidth = sprite.frameWidth;
        int entryHeight = sprite.frameHeight;
        switch (screen) {
        // Lists five foundations, each with its medal frame as the extra, and adds sparkles to
        // medals already earned. Screens taller than 145 px also get a separator and a dynamic
        // description area, which paint fills with the selected row's next goal.
        case 20: {
            showBanner(63);
            int iconX = SolitaireCanvas.width / 4;
            int centerX = SolitaireCanvas.width / 2;
            int space = SolitaireCanvas.height - 18 - 21;
            if (SolitaireCanvas.height > 145) space -= fonts[2].textHeight * 3;
            int step = space / 5;
            int[] labels = {
                95, 96, 97, 98, 99
            };
            int y = 18 + (space - step * 5) / 2 + step / 2;
            for (int type = 0; type < 5; type++) {
                // foundationTops[type] is the earned tier, or -1 for none. getStringOffset turns
                // it into a frame of image 42.
                int item = addEntry(1, 13, labels[type], centerX, y, entryWidth, entryHeight, 4, true, new Integer(getStringOffset(type, solitaireCanvas.foundationTops[type])));
                if (type == 0) selectedItem = item;
                if (solitaireCanvas.foundationTops[type] != -1) {
                    Sprite medal = resources.loadImage(42);
                    startFlash(iconX, y + fonts[3].textHeight / 2 - 2, medal.frameWidth, medal.frameHeight, 6);
                }
                y += step;
            }

            if (SolitaireCanvas.height > 145) {
                int width = SolitaireCanvas.width - 18;
                addEntry(0, 30, -1, 9, y, width, -1, 0, false);
                int height = SolitaireCanvas.height - y - 14;
                lastFlashItem = addEntry(2, 32, -1, SolitaireCanvas.width / 2, y + 5, width, height, 3, false, false);
            }
            break;
        }

        case 21: {
            fillFonts(0);
            int kind;
            long time;
            // A startTime of -1 selects kind 101, which draws "00:00" in font 4 instead of font 5.
            if (solitaireCanvas.startTime != -1) {
                kind = 100;
                time = solitaireCanvas.startTime;
            } else {
                time = 0L;
                kind = 101;
            }
            int blockHeight = lineHeight * 2 + 5;
            int area = SolitaireCanvas.height * 26 / 100;
            int max = Math.max(area, blockHeight);
            int y = SolitaireCanvas.height - 14 - max + (area - blockHeight) / 2;
            addEntry(1, kind, 153, 8, y, -1, -1, 64, false, formatTime(time, false));
            addEntry(1, 100, 154, 8, y + (lineHeight + 5), -1, -1, 64, false, formatTime(solitaireCanvas.elapsedTime, false));
            break;
        }

        case 22: {
            fillFonts(1);
            int rowTextHeight = resources.getFonts()[0].textHeight;
            if (SolitaireCanvas.height < 128) contentTop -= 18;
            int space = SolitaireCanvas.height - contentTop - 14;
            // The row step is space / 6, capped at the text height + 5 and raised to at least the
            // text height - 2, then increased by 2.
            int rowStep = Math.max(Math.min(space / 6, rowTextHeight + 5), rowTextHeight - 2) + 2;
            int top = contentTop + (space - 6 * rowStep) / 2;
            // Two passes over the 12 game types. The first adds never-played types as kind 16 and
            // the second adds played ones as kind 17, so each type with a non-negative play count
            // appears once, in one of two fonts. Types 0..5 form the left column and types 6..11
            // the right.
            for (int i = 0; i < 24; i++) {
                int type = i % 12;
                int kind;
                if (solitaireCanvas.playsByType[type] == 0 && i < 12) {
                    kind = 16;
                } else {
                    if (solitaireCanvas.playsByType[type] <= 0 || i < 12) continue;
                    kind = 17;
                }
                int x;
                int y;
                if (type < 6) {
                    x = SolitaireCanvas.width / 4;
                    y = top + type * rowStep;
                } else {
                    y = top + (type - 6) * rowStep;
                    x = 3 * SolitaireCanvas.width / 4;
                }
                addEntry(1, kind, 12 + type, x, y, -1, -1, 1, false);
            }
            break;
        }

        case 23: {
            fillFonts(2);
            int area = SolitaireCanvas.height * 26 / 100;
            int max = Math.max(area, lineHeight);
            addEntry(1, 100, 155, 8, SolitaireCanvas.height - 14 - max + (area - lineHeight) / 2, -1, -1, 64, false, Integer.toString(solitaireCanvas.undoCount));
            break;
        }

        case 24: {
            fillFonts(3);
            if (SolitaireCanvas.height > 145) {
                // The chart is image 25 plus 63 px more. paint extends it to the right with nine 7
                // px slices placed 6 px apart.
                int width = resources.loadImage(25).frameWidth + 63 + 1;
                int height = resources.loadImage(25).frameHeight;
                addEntry(0, 26, -1, (SolitaireCanvas.width - width) / 2, contentTop + 2, width, height, 0, false);
                contentTop += height;
            }
            int area = SolitaireCanvas.height - contentTop - 14;
            int max = Math.max(area, lineHeight);
            int y = SolitaireCanvas.height - 14 - max + (area - lineHeight) / 2;
            // The values get a trailing percent sign and anchor 64. In the kind-100 drawing, that
            // anchor right-aligns the value at width - x.
            addEntry(1, 100, 159, 3, y, -1, -1, 64, false, (new StringBuffer()).append(Integer.toString(solitaireCanvas.bonusPoints)).append(" %").toString());
            addEntry(1, 100, 160, 3, y + (lineHeight + 1), -1, -1, 64, false, (new StringBuffer()).append(Integer.toString(solitaireCanvas.recentWinPercent(0))).append(" %").toString());
            break;
        }

        case 25: {
            fillFonts(4);
            int area = SolitaireCanvas.height * 26 / 100;
            int max = Math.max(area, lineHeight);
            addEntry(1, 100, 156, 8, SolitaireCanvas.height - 14 - max + (area - lineHeight) / 2, -1, -1, 64, false, Integer.toString(solitaireCanvas.score));
            break;
        }

        // Screens 34 to 37 form the text-message flow. 34 shows text 208 with choices 211 and 212,
        // and 35 shows the price from the SMSPrice property with choices 213 and 214. 36 and 37
        // report the result.
        case 34:
            clearScreen();
            addEntry(2, 33, 208, SolitaireCanvas.width / 2, 17, SolitaireCanvas.width - 2, 90, 3, false);
            showConfirmation(211, 212, true);
            break;

        case 35:
            clearScreen();
            addEntry(2, 33, -1, SolitaireCanvas.width / 2, 17, SolitaireCanvas.width - 2, 90, 3, false,
                    GameResources.formatString(GameResources.getString(209), new Object[] {
                        ((MIDlet) Top12Solitaire.currentApp).getAppProperty("SMSPrice")
                    }));
            showConfirmation(213, 214, true);
            break;

        case 36:
            clearScreen();
            addEntry(2, 33, 206, SolitaireCanvas.width / 2, 13, SolitaireCanvas.width - 2, -1, 17, false, null);
            showConfirmation(54, 210, true);
            break;

        case 37: {
            clearScreen();
            addEntry(2, 33, 207, SolitaireCanvas.width / 2, 10, SolitaireCanvas.width - 2, -1, 17, false, null);
            int y = SolitaireCanvas.height - 14 - resources.getFonts()[3].textHeight * 2;
            Sprite sprite2 = resources.loadImage(41);
            selectedItem = addEntry(1, 1, 54, SolitaireCanvas.width / 2, y, sprite2.frameWidth, sprite2.frameHeight, 17, true);
            break;
        }

        default:
            break;
        }
        redrawMode = 0;
        paint(SolitaireCanvas.backGraphics);
        redrawMode = 1;
    }

    /**
     * Builds screens 30 to 33, then paints the static part into the back buffer.
     */
    public final void showScreen(int screen, int j) {
        screenId = screen;
        clearItems();
        Sprite sprite = resources.loadImage(41);
        int entryWidth = sprite.frameWidth;
        int entryHeight = sprite.frameHeight;
        switch (screen) {
        case 30: {
            addTitleBar();
            int rowStep = Math.min(13, (SolitaireCanvas.height - titleY - 14) / 3);
            int y = titleY + (SolitaireCanvas.height - titleY - 14 - rowStep * 3) / 2;
            selectedItem = addEntry(1, 1, 84, SolitaireCanvas.width / 2, y, entryWidth, entryHeight, 1, true);
            int y2 = y + rowStep;
            addEntry(1, 1, 87, SolitaireCanvas.width / 2, y2, entryWidth, entryHeight, 1, true);
            addEntry(1, 1, 94, SolitaireCanvas.width / 2, y2 + rowStep, entryWidth, entryHeight, 1, true);
            break;
        }

        case 31: {
            showBanner(84);
            int height = SolitaireCanvas.height - 28 - 14 - 5;
            // The list has 12 lines starting at string 24, and its extra holds that count. The
            // scroll bar's totalRows is visibleLines + 11, so scrollPos can reach 11, the last
            // line, and setScroll(j) can bring the chosen line to the top.
            selectedItem = addEntry(1, 0, 24, SolitaireCanvas.width / 2, 28, SolitaireCanvas.width, height, 17, true, false, new Integer(12));
            int visibleLines = height / 13;
            addScrollbar(visibleLines + 12 - 1, visibleLines, false);
            selectedPage = j;
            listLines = height / 13;
            pageStart = 0;
            setScroll(selectedPage);
            break;
        }

        case 32: {
            showBanner(78);
            // String 10 is formatted with the MIDlet-Version property and a build property
            // followed by " demo".
            String version = ((MIDlet) Top12Solitaire.currentApp).getAppProperty("MIDlet-Version");
            String build = ((MIDlet) Top12Solitaire.currentApp).getAppProperty("Reaxion-Build");
            String buildText = new StringBuffer().append(build).append(" demo").toString();
            showMessageOverlay(GameResources.formatString(GameResources.getString(10), new Object[] {
                version, buildText
            }), 1);
            break;
        }

        case 33:
            showBanner(65);
            showMessageOverlay(GameResources.getString(j), 4);
            break;

        default:
            break;
        }
        redrawMode = 0;
        paint(SolitaireCanvas.backGraphics);
        redrawMode = 1;
    }

    /**
     * Interactive entries use font 3, or font 5 plus a highlight bar from image 41 when selected;
     * other entries use font 4. The bar is centred on the screen and on the text line, 6 px
     * narrower than the screen.
     */
    private final void drawTextItem(Graphics g, int x, int y, int anchor, String text, boolean interactive, boolean selected) {
        BitmapFont font;
        if (interactive) {
            if (selected) {
                font = fonts[5];
                Sprite sprite = resources.loadImage(41);
                sprite.drawRegion(g, SolitaireCanvas.width / 2, y + font.textHeight / 2 - 1, 3, 0, SolitaireCanvas.width - 6, sprite.frameHeight, 3);
            } else {
                font = fonts[3];
            }
        } else {
            font = fonts[4];
        }
        font.drawAlignedText(g, text, x, y, anchor);
    }

    /**
     * Builds the top of a foundation screen 21..25. It adds a banner with the foundation name and
     * string 158 (left out for foundation 1 on screens under 128 px), the medal, its tier name or
     * string 157, and the next-goal text from getPriceText.
     */
    public final void fillFonts(int type) {
        clearScreen();
        int top;
        if (SolitaireCanvas.height < 128 && type == 1) top = 1;
        else {
            showText(new StringBuffer().append("\"").append(GameResources.getString(95 + type)).append("\" ").append(GameResources.getString(158)).toString());
            top = 18;
        }
        int medalHeight = resources.loadImage(42).frameHeight;
        int medalBlockHeight = medalHeight + fonts[0].textHeight;
        int y = top + Math.max(1, (SolitaireCanvas.height * 22 / 100 - medalBlockHeight) / 2);
        int tier = SolitaireCanvas.instance.foundationTops[type];
        if (tier != -1) {
            // An earned medal is also registered as a sparkle area. An unearned one is a plain
            // entry showing the no-tier frame.
            addSpriteItem(0, 29, 42, SolitaireCanvas.width / 2, y, 17, false, new Integer(getStringOffset(type, tier)));
        } else {
            addEntry(0, 29, 42, SolitaireCanvas.width / 2, y, -1, -1, 17, false, new Integer(getStringOffset(type, tier)));
        }
        int labelY = y + medalHeight;
        if (tier != -1) {
            addEntry(1, 17, 100 + sumCounts(type, tier), SolitaireCanvas.width / 2, labelY, -1, -1, 1, false);
        } else {
            addEntry(1, 16, 157, SolitaireCanvas.width / 2, labelY, -1, -1, 1, false);
        }
        String text = getPriceText(type, tier);
        // Estimated height of the wrapped text: 5 px per 11 characters, plus 6 for foundation 4.
        // Example: 110 characters give 50 px. paint squeezes the line spacing when the wrapped
        // lines need more.
        int textHeight = 5 * text.length() / 11;
        if (4 == type) textHeight += 6;
        addEntry(2, 32, -1, SolitaireCanvas.width / 2, 44, SolitaireCanvas.width - 8, textHeight, 17, false, text);
    }

    /**
     * Draws the entries chosen by redrawMode. With 0 it draws only back-buffer entries and then
     * the corner images. With 1 it copies the back image first, draws the dynamic entries plus the
     * selected one, and finishes with the sparkles. The entry type picks images (0), text (1) or
     * wrapped text (2), and the kind picks the drawing within each type.
     */
    public final void paint(Graphics graphics) {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        if (redrawMode == 0) {
            if (screenId == 4) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, SolitaireCanvas.width, SolitaireCanvas.height);
            }
        } else {
            graphics.drawImage(SolitaireCanvas.backImage, SolitaireCanvas.width / 2, SolitaireCanvas.height / 2, 3);
        }
        BitmapFont[] resourceFonts = resources.getFonts();
        int[] columnX = {
            8, -1, SolitaireCanvas.width - 10
        };
        int[] columnAnchors = {
            4, 8, 8
        };
        int[] headerIds = {
            162, 163
        };
        BitmapFont font = fonts[2];
        // Column x positions: names at 8, wins right-aligned one pixel left of the plays header,
        // plays right-aligned at width - 10. columnAnchors holds the matching anchors, 4 LEFT and
        // 8 RIGHT.
        columnX[1] = columnX[2] - font.textWidth(GameResources.getString(headerIds[1])) - 1;
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            int[] entry = itemValues[itemIndex];
            int visibleFlag = entry[9];
            // In mode 0 only entries with flag 1 are drawn. In mode 1, entries with flag 0 are
            // drawn, plus the selected entry with its highlight. Any other redrawMode draws every
            // entry.
            if ((redrawMode != 0 || visibleFlag != 0) && (redrawMode != 1 || visibleFlag != 1 || itemIndex == selectedItem)) {
                boolean selected = redrawMode != 0 && itemIndex == selectedItem;
                int anchor = entry[8];
                int y = entry[5];
                int x = entry[4];
                int width = entry[6];
                int height = entry[7];
                int textId = entry[2];
                switch (entry[0]) {
                case 0:
                    switch (entry[1]) {
                    case 20:
                        drawFrame(graphics, x, y, width, height, 1);
                        break;

                    // Image 37 is centred at the top with a frame around it. The title comes from
                    // the extra, or from the text id when the extra is null.
                    case 21: {
                        Sprite bannerSprite = resources.loadImage(37);
                        bannerSprite.draw(graphics, (width - bannerSprite.frameWidth) / 2 + x, y + 3, 20);
                        drawFrame(graphics, x, y, width, height, 1);
                        font = fonts[3];
                        String bannerText;
                        if (itemExtras[itemIndex] != null) bannerText = (String) itemExtras[itemIndex];
                        else bannerText = GameResources.getString(textId);
                        font.drawAlignedText(graphics, bannerText, x + width / 2, y + height / 2 + 1, 3);
                        break;
                    }

                    case 22: {
                        // A carousel of 5 icons centred on optionIndex. The gaps are gap on the
                        // outside and centreGap (gap + 3) around the centre icon. Compact mode
                        // draws only the current icon.
                        int gap = (SolitaireCanvas.width - x * 2 + 6) / 5;
                        Sprite iconSprite = resources.loadImage(30);
                        Sprite boxSprite = resources.loadImage(21);
                        int iconY = y + (boxSprite.frameHeight - iconSprite.frameHeight) / 2;
                        int centreGap = gap + 3;
                        // Example: x 5 on a 176 px screen gives gap (176 - 10 + 6) / 5 = 34. The
                        // slots hold options optionIndex - 2 to optionIndex + 2, and any outside
                        // 0..11 leave their slot empty. Arrows appear only on the sides where a
                        // neighbouring option exists.
                        for (int slot = 0; slot < 5; slot++) {
                            int option = optionIndex + slot - 2;
                            if (option >= 0 && option < 12) {
                                if (!compact || option == optionIndex) iconSprite.drawAnchored(graphics, x, iconY, option, 20);
                                if (option == optionIndex) {
                                    int boxX = x - (boxSprite.frameWidth - iconSprite.frameWidth) / 2;
                                    int boxY = iconY - (boxSprite.frameHeight - iconSprite.frameHeight) / 2;
                                    if (!compact) {
                                        boxSprite.draw(graphics, boxX, boxY, 20);
                                        Sprite leftArrow = resources.loadImage(28);
                                        int leftArrowX = boxX - leftArrow.frameWidth - 1;
                                        int rightArrowX = boxX + boxSprite.frameWidth + 1;
                                        int arrowY = boxY + (boxSprite.frameHeight - leftArrow.frameHeight) / 2;
                                        if (option > 0) leftArrow.draw(graphics, leftArrowX, arrowY, 20);
                                        if (option < 11) resources.loadImage(29).draw(graphics, rightArrowX, arrowY, 20);
                                    }
                                    String optionName = GameResources.getString(12 + option);
                                    font = !compact ? fonts[3] : fonts[5];
                                    font.drawAlignedText(graphics, optionName, boxX + boxSprite.frameWidth / 2, boxY + boxSprite.frameHeight + 1, 1);
                                }
                            }
                            if (slot == 0 || slot == 3) x += gap;
                            else x += centreGap;
                        }
                        break;
                    }

                    case 23: {
                        Sprite cellSprite = resources.loadImage(31);
                        int recordIndex;
                        // Options 10 and 11 reuse the records of options 3 and 10.
                        switch (optionIndex) {
                        case 10:
                            recordIndex = 3;
                            break;

                        case 11:
                            recordIndex = 10;
                            break;

                        default:
                            recordIndex = optionIndex;
                            break;
                        }
                        int recordStart = 0;
                        // Each paletteBytes record is a row count, a column count, then rows ×
                        // columns cell bytes. This skips recordIndex records to reach the one for
                        // this option. Negative cells are left empty.
                        for (int i = 0; i < recordIndex; i++) recordStart += GameResources.paletteBytes[recordStart] * GameResources.paletteBytes[recordStart + 1] + 2;

                        byte rows = GameResources.paletteBytes[recordStart];
                        int colsPos = recordStart + 1;
                        int pos = colsPos + 1;
                        byte cols = GameResources.paletteBytes[colsPos];
                        int cellGap = 0;
                        // Some options get a 1 px gap between cells. For option 2, each row before
                        // row 6 is indented by half a cell for every row it lies above row 6.
                        if (optionIndex == 0 || optionIndex == 3 || optionIndex >= 6) cellGap = 1;
                        int cellWidth = cellSprite.frameWidth;
                        for (int row = 0; row < rows; row++) {
                            int cellX;
                            if (optionIndex == 2 && row < 6) cellX = x + (6 - row) * cellWidth / 2;
                            else cellX = x;
                            for (int col = 0; col < cols; col++) {
                                byte cell = GameResources.paletteBytes[pos++];
                                if (cell >= 0) cellSprite.drawAnchored(graphics, cellX, y, cell, anchor);
                                cellX += cellWidth + cellGap;
                            }

                            // Each row advances y by only 2 px, except the first row (row 6 for
                            // option 2), which advances by a full cell height.
                            if (row == 0 && optionIndex != 2 || row == 6 && optionIndex == 2) y += cellSprite.frameHeight;
                            else y += 2;
                        }

                        graphics.setClip(0, 0, SolitaireCanvas.width, SolitaireCanvas.height);
                        break;
                    }

                    case 24: {
                        font = fonts[0];
                        int starWidth = resources.loadImage(23).frameWidth;
                        font.drawAlignedText(graphics, GameResources.getString(textId), x, y, 4);
                        int rating = GameResources.patternGrid[textId - 130][optionIndex];
                        int drawn = 0;
                        int starX = x + width;
                        // Five images drawn right to left from starX, anchored RIGHT. The
                        // rightmost rating images use image 23, the rest image 24.
                        while (drawn < 5) {
                            int imageId = drawn < rating ? 23 : 24;
                            drawn++;
                            resources.loadImage(imageId).draw(graphics, starX + 6, y + 1, 8);
                            starX -= starWidth + 1;
                        }
                        break;
                    }

                    case 26: {
                        Sprite chartSprite = resources.loadImage(25);
                        chartSprite.draw(graphics, x, y, anchor);
                        int segmentX = x + chartSprite.frameWidth - 1;
                        int i = 0;
                        // Nine copies of a 7 px slice taken from x 22 of image 25, each 6 px after
                        // the last, extend the chart to the right.
                        while (i < 9) {
                            i++;
                            chartSprite.drawRegion(graphics, segmentX, y, 22, 0, 7, chartSprite.frameHeight, 20);
                            segmentX += 6;
                        }

                        int pointY = 0;
                        int lastPoint = Math.min(10, canvas.totalWins());
                        int point = 0;
                        int previousX = x + 22;
                        int nextX = previousX;
                        // Plots the recent win percentages as a line graph
                        while (true) {
                            int previousY = pointY;
                            int currentX = nextX;
                            if (point > lastPoint) break;
                            // Points are placed in steps of 10%, 4 px per step, above a base 3 px
                            // over the bottom. Example: 75% gives 75 / 10 × 4 = 28 px up. The
                            // points run from recentWinPercent(10) to recentWinPercent(10 -
                            // lastPoint), 6 px apart, starting at x + 22.
                            pointY = y + height - 3 - canvas.recentWinPercent(10 - point) / 10 * 4;
                            if (point > 0) {
                                // A white line between two black lines gives a 3 px outlined
                                // stroke.
                                graphics.setColor(0);
                                graphics.drawLine(previousX, previousY - 1, currentX, pointY - 1);
                                graphics.setColor(16777215);
                                graphics.drawLine(previousX, previousY, currentX, pointY);
                                graphics.setColor(0);
                                graphics.drawLine(previousX, previousY + 1, currentX, pointY + 1);
                            }
                            nextX = currentX + 7 - 1;
                            point++;
                            previousX = currentX;
                        }
                        break;
                    }

                    // The track is tiled from the right half of image 22 and the thumb from the
                    // left half. Each is an 8 px top cap, a middle tiled from a 6 px piece, and an
                    // 8 px bottom cap, and the track starts below the banner when one is shown.
                    // totalRows must be positive, since both thumb values divide by it. Example:
                    // on a 176 px screen with a banner, 5 visible rows of 12 give a thumb of 159 ×
                    // 5 / 12 = 66 px.
                    case 27: {
                        Sprite trackSprite = resources.loadImage(22);
                        int trackX = SolitaireCanvas.width - scrollBarWidth;
                        int trackTop;
                        if (!bannerShown) trackTop = 0;
                        else trackTop = 17;
                        int trackHeight = SolitaireCanvas.height - trackTop;
                        trackSprite.drawTiled(graphics, trackX, trackTop, scrollBarWidth, 8, scrollBarWidth, 0, scrollBarWidth, 8);
                        trackSprite.drawTiled(graphics, trackX, trackTop + 8, scrollBarWidth, trackHeight - 8 - 8, scrollBarWidth, 8, scrollBarWidth, 6);
                        trackSprite.drawTiled(graphics, trackX, (trackTop + trackHeight) - 8, scrollBarWidth, 8, scrollBarWidth, 14, scrollBarWidth, 8);
                        int thumbHeight = (trackHeight * visibleRows) / totalRows;
                        int thumbTop = (trackHeight * scrollTop) / totalRows + trackTop;
                        trackSprite.drawTiled(graphics, trackX, thumbTop, scrollBarWidth, 8, 0, 0, scrollBarWidth, 8);
                        trackSprite.drawTiled(graphics, trackX, thumbTop + 8, scrollBarWidth, thumbHeight - 8 - 8 + 1, 0, 8, scrollBarWidth, 6);
                        trackSprite.drawTiled(graphics, trackX, thumbTop + thumbHeight - 8 + 1, scrollBarWidth, 8, 0, 14, scrollBarWidth, 8);
                        break;
                    }

                    // The splash draws the background, the frame, the logo pieces at the top, the
                    // title at 42% of the height, and the prompt centred below it but at most 3 px
                    // from the bottom. The shine copies a 20 px band of panelSprite over the logo
                    // at animOffset, clipped at the left edge.
                    case 28: {
                        resources.loadImage(20).draw(graphics, SolitaireCanvas.width / 2, SolitaireCanvas.height / 2, 3);
                        drawFrame(graphics, 0, 0, SolitaireCanvas.width, SolitaireCanvas.height, 1);
                        Sprite logo = resources.loadImage(26);
                        Sprite title = resources.loadImage(36);
                        Sprite prompt = resources.loadImage(35);
                        int titleTop = SolitaireCanvas.height * 42 / 100;
                        int logoY = 6 + Math.max(0, (titleTop - 6) / 2 - logo.frameHeight / 2);
                        int promptY = Math.min(SolitaireCanvas.height - 3, titleTop + title.frameHeight + (SolitaireCanvas.height - (titleTop + title.frameHeight) - 3) / 2 + prompt.frameHeight / 2);
                        logo.draw(graphics, 6, logoY, 20);
                        resources.loadImage(27).draw(graphics, SolitaireCanvas.width - 5, logoY, 24);
                        logo.draw(graphics, 6, logoY, 20);
                        if (animStep != -1) {
                            int start = Math.max(animOffset, 0);
                            int shineWidth = animOffset + 20 - start;
                            if (shineWidth > 0) {
                                panelSprite.drawRegion(graphics, 6 + start, logoY, start, 0, shineWidth, panelSprite.frameHeight, 20);
                            }
                        }
                        title.draw(graphics, SolitaireCanvas.width / 2, titleTop, 17);
                        prompt.draw(graphics, SolitaireCanvas.width / 2, promptY, 33);
                        break;
                    }

                    // The extra holds the frame index of image textId.
                    case 29:
                        resources.loadImage(textId).drawAnchored(graphics, x, y, ((Integer) itemExtras[itemIndex]).intValue(), anchor);
                        break;

                    // drawPanel takes a left x, so the horizontal anchor bits are applied here
                    // first.
                    case 30:
                        if ((anchor & 1) != 0) x -= width / 2;
                        else if ((anchor & 8) != 0) x -= width;
                        drawPanel(graphics, x, y, width, 1);
                        break;

                    default:
                        resources.loadImage(textId).draw(graphics, x, y, anchor);
                        break;
                    }
                    break;

                case 1:
                    switch (entry[1]) {
                    // Keeps selectedPage on screen: the window start moves up to it, or down so
                    // that it becomes the last of listLines lines. Example: listLines 5, pageStart
                    // 0 and selectedPage 7 give pageStart 3.
                    case 0:
                        if (pageStart <= selectedPage) {
                            if (pageStart + listLines - 1 < selectedPage) pageStart = selectedPage - listLines + 1;
                        } else {
                            pageStart = selectedPage;
                        }
                        for (int line = pageStart; line < pageStart + listLines && line < ((Integer) itemExtras[itemIndex]).intValue(); line++) {
                            String text = GameResources.getString(textId + line);
                            drawTextItem(graphics, x, y, anchor, text, true, line == selectedPage);
                            y += 13;
                        }
                        break;

                    case 1: {
                        String text;
                        if (textId == -1) text = (String) itemExtras[itemIndex];
                        else text = GameResources.getString(textId);
                        drawTextItem(graphics, x, y, anchor, text, entry[3] != 0, selected);
                        break;
                    }

                    // Rows of the statistics table: game name, wins and plays for each type from
                    // scrollTop, 13 px apart, at the columns set above. Counts that are not above
                    // zero use font 4.
                    case 2: {
                        int rowY = y + font.textHeight;
                        font = fonts[2];
                        int endType = Math.min(scrollTop + visibleRows, 12);
                        int gameType = scrollTop;
                        while (gameType < endType) {
                            fonts[3].drawAlignedText(graphics, GameResources.getString(12 + gameType), x + columnX[0], rowY, columnAnchors[0]);
                            String wins = Integer.toString(canvas.winsByType[gameType]);
                            fonts[canvas.winsByType[gameType] > 0 ? 3 : 4].drawAlignedText(graphics, wins, x + columnX[1], rowY, columnAnchors[1]);
                            String plays = Integer.toString(canvas.playsByType[gameType]);
                            int playsFont = canvas.playsByType[gameType] > 0 ? 3 : 4;
                            gameType++;
                            font = fonts[playsFont];
                            font.drawAlignedText(graphics, plays, x + columnX[2], rowY, columnAnchors[2]);
                            rowY += 13;
                        }
                        break;
                    }

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        // Toggle rows use font 0 when selected and 2 otherwise. The count, on/off
                        // and picker rows use font 3 when selected and 5 otherwise. A row that is
                        // not selectable uses font 4.
                        if (entry[3] == 1) {
                            if (entry[1] != 4 && entry[1] != 5 && entry[1] != 3 && entry[1] != 12) font = fonts[selected ? 0 : 2];
                            else font = fonts[!selected ? 5 : 3];
                        } else {
                            font = fonts[4];
                        }
                        String label;
                        if (entry[1] != 12) {
                            label = GameResources.getString(textId);
                            if (textId == 42 && priceIndex != -1) label = (new StringBuffer()).append(label).append("(").append(priceIndex).append(")").toString();
                        } else {
                            label = Integer.toString(selectedValue);
                        }
                        font.drawAlignedText(graphics, label, x, y, anchor);
                        // The arrows flank the drawn text, so x and y are first turned from the
                        // anchor point into the text's left edge and top.
                        if (selected) {
                            int labelWidth = font.textWidth(label);
                            int labelHeight = font.textHeight;
                            if ((anchor & 1) != 0) x -= labelWidth / 2;
                            if ((anchor & 32) != 0) y -= labelHeight;
                            Sprite leftArrow = resources.loadImage(28);
                            int arrowY = y + (labelHeight - leftArrow.frameHeight) / 2;
                            leftArrow.draw(graphics, x - 1, arrowY, 24);
                            resources.loadImage(29).draw(graphics, x + labelWidth + 1, arrowY, 20);
                        }
                        break;
                    }

                    case 13: {
                        int[] suffixIds = {
                            143, 144, 145, 147, 146
                        };
                        // On screens taller than 145 px, the selected foundation row writes its
                        // next-goal text into the description entry. The text is the next
                        // threshold, a string from suffixIds and string 294, or strings 292 and
                        // 293 at the last tier. That entry comes later in the list, so it shows
                        // the new text in the same paint.
                        if (SolitaireCanvas.height > 145 && selected) {
                            int foundation = textId - 95;
                            int tier = canvas.foundationTops[foundation];
                            String description;
                            if (tier < GameResources.itemTypes[foundation] - 1) {
                                String nextTierValue = Integer.toString(GameResources.moveTables[foundation][tier + 1]);
                                String tierText = (new StringBuffer()).append(nextTierValue).append(" ").append(GameResources.getString(suffixIds[foundation])).toString();
                                description = (new StringBuffer()).append(tierText).append(" ").append(GameResources.getString(294)).toString();
                            } else {
                                String lastTierText = GameResources.getString(292);
                                description = (new StringBuffer()).append(lastTierText).append(GameResources.getString(293)).toString();
                            }
                            itemExtras[lastFlashItem] = description;
                        }
                        String text;
                        if (textId == -1) text = (String) itemExtras[itemIndex];
                        else text = GameResources.getString(textId);
                        drawTextItem(graphics, x, y, anchor, text, entry[3] != 0, selected);
                        int medalX = SolitaireCanvas.width / 4;
                        int medalY = y + fonts[3].textHeight / 2 - 2;
                        resources.loadImage(42).drawAnchored(graphics, medalX, medalY, ((Integer) itemExtras[itemIndex]).intValue(), 6);
                        break;
                    }

                    case 14:
                        fonts[4].drawAlignedText(graphics, GameResources.getString(textId), x, y, anchor);
                        break;

                    case 15:
                        fonts[2].drawAlignedText(graphics, GameResources.getString(textId), x, y, anchor);
                        break;

                    case 16:
                        fonts[1].drawAlignedText(graphics, GameResources.getString(textId), x, y, anchor);
                        break;

                    case 17:
                        fonts[0].drawAlignedText(graphics, GameResources.getString(textId), x, y, anchor);
                        break;

                    // Panel used by layoutMenu: labels 166 and 136 with firstStat and secondStat,
                    // in a column placed by the wider of the two numbers, between two strips. Only
                    // screens taller than 145 px show the text.
                    case 18:
                        drawPanel(graphics, x, y, width, 1);
                        if (SolitaireCanvas.height > 145) {
                            int firstRowY = y + 4;
                            BitmapFont labelFont = fonts[2];
                            int secondRowY = firstRowY + labelFont.textHeight + 2;
                            labelFont.drawAlignedText(graphics, GameResources.getString(166), x + 5, firstRowY, 16);
                            labelFont.drawAlignedText(graphics, GameResources.getString(136), x + 5, secondRowY, 16);
                            font = fonts[0];
                            int valueX = x + width - font.textWidth(Integer.toString(Math.max(secondStat, firstStat))) / 2 - 5;
                            font.drawAlignedText(graphics, Integer.toString(firstStat), valueX, firstRowY, 17);
                            font.drawAlignedText(graphics, Integer.toString(secondStat), valueX, secondRowY, 17);
                            drawPanel(graphics, x, firstRowY + height + 2, width, 1);
                        }
                        break;

                    // Panel for screen 8: three labels with values for the canvas's lastSelection.
                    // Two values come from tileGrid, the second from the column chosen by the
                    // foundation 4 tier. The third is a multiplier stored in tenths, so 15 prints
                    // "1.5X".
                    case 19: {
                        drawPanel(graphics, x, y, SolitaireCanvas.width - 2 * x, 1);
                        int selection = canvas.lastSelection;
                        int labelId = getLabelId(selection);
                        int tileColumn = canvas.foundationTops[4] + 2;
                        int labelX = SolitaireCanvas.width / 5;
                        BitmapFont labelFont = resourceFonts[2];
                        int lineHeight = labelFont.textHeight;
                        labelFont.drawAlignedText(graphics, GameResources.getString(167), labelX, y + lineHeight / 2, 20);
                        labelFont.drawAlignedText(graphics, GameResources.getString(168), labelX, y + 3 * lineHeight / 2, 20);
                        labelFont.drawAlignedText(graphics, GameResources.getString(169), labelX, y + 5 * lineHeight / 2, 20);
                        int valueX = 2 * SolitaireCanvas.width / 3 + 10;
                        font = resourceFonts[0];
                        font.drawAlignedText(graphics, Integer.toString(GameResources.tileGrid[selection][0]), valueX, y + lineHeight / 2, 17);
                        font.drawAlignedText(graphics, Integer.toString(GameResources.tileGrid[selection][tileColumn]), valueX, y + 3 * lineHeight / 2, 17);
                        int multiplierTenths = GameResources.layouts[labelId][4];
                        font.drawAlignedText(graphics, (new StringBuffer()).append(multiplierTenths / 10).append(".").append(multiplierTenths % 10).append("X").toString(), valueX, y + 5 * lineHeight / 2, 17);
                        drawPanel(graphics, x, y + lineHeight * 7 / 2, SolitaireCanvas.width - 2 * x, 1);
                        break;
                    }

                    // Draws the table headers at the win and play columns, a vertical separator
                    // from one line below y, and a totals row 28 px above the bottom. 0x10 (TOP)
                    // is added to the column anchors for that row.
                    case 50: {
                        int rowY = y + font.textHeight;
                        BitmapFont headerFont = fonts[2];
                        for (int col = 0; col < headerIds.length; col++) {
                            headerFont.drawAlignedText(graphics, GameResources.getString(headerIds[col]), columnX[col + 1] + 3, y, columnAnchors[col + 1]);
                        }
                        int lineX = columnX[1] + 3;
                        int lineBottom = rowY + 13 * visibleRows - 1;
                        int[] shadowColors = {3211264, 3145730, 0};
                        int[] lightColors = {13524224, 16751616, 10854077};
                        int shadow = shadowColors[1];
                        int light = lightColors[1];
                        graphics.setColor(shadow);
                        graphics.drawLine(lineX, rowY, lineX, lineBottom);
                        graphics.drawLine(lineX + 2, rowY, lineX + 2, lineBottom);
                        graphics.setColor(light);
                        graphics.drawLine(lineX + 1, rowY, lineX + 1, lineBottom);
                        font = fonts[5];
                        String text = GameResources.getString(164);
                        int totalY = SolitaireCanvas.height - 28;
                        font.drawAlignedText(graphics, text, x + columnX[0], totalY, columnAnchors[0] | 0x10);
                        font.drawAlignedText(graphics, Integer.toString(canvas.totalWins()), x + columnX[1], totalY, columnAnchors[1] | 0x10);
                        font.drawAlignedText(graphics, Integer.toString(canvas.totalPlays()), x + columnX[2], totalY, columnAnchors[2] | 0x10);
                        break;
                    }

                    // A label and value pair. With anchor 1 the pair is centred on x; with anchor
                    // 64 the value is right-aligned at width - x, mirroring the left margin; with
                    // anchor 8 the pair ends at x. Example: x 8 on a 176 px screen puts the
                    // value's right edge at 168. Kind 100 draws the value in font 5 and kind 101
                    // in font 4.
                    case 100:
                    case 101: {
                        String label = GameResources.getString(textId);
                        String value = (String) itemExtras[itemIndex];
                        font = fonts[3];
                        int labelWidth = font.textWidth(label);
                        int valueX = x + labelWidth + 8;
                        int valueWidth = font.textWidth(value);
                        if ((anchor & 1) != 0) {
                            x -= (labelWidth + valueWidth + 8) / 2;
                            valueX = x + labelWidth + 8;
                        }
                        if ((anchor & 64) != 0) valueX = SolitaireCanvas.width - x - valueWidth;
                        if ((anchor & 8) != 0) {
                            valueX = x - valueWidth;
                            x = valueX - 8 - labelWidth;
                        }
                        if ((anchor & 32) != 0) y -= font.textHeight;
                        font.drawText(graphics, label, x, y);
                        fonts[entry[1] != 100 ? 4 : 5].drawText(graphics, value, valueX, y - 1);
                        break;
                    }

                    default:
                        fonts[3].drawAlignedText(graphics, GameResources.getString(textId), x, y, anchor);
                        break;
                    }
                    break;

                case 2:
                    switch (entry[1]) {
                    // clampScroll runs first so that scrollTop is valid. Then visibleRows of the
                    // wrapped lines are drawn, starting at scrollTop.
                    case 35: {
                        font = fonts[3];
                        String[] lines = (String[]) itemExtras[itemIndex];
                        int endLine = lines.length;
                        int line = 0;
                        if (entry[1] == 35) {
                            clampScroll();
                            line = scrollTop;
                            endLine = Math.min(line + visibleRows, lines.length);
                        }
                        while (line < endLine) {
                            font.drawAlignedText(graphics, lines[line], x, y, anchor);
                            line++;
                            y += font.textHeight;
                        }
                        break;
                    }

                    default: {
                        String text;
                        if (textId == -1) text = (String) itemExtras[itemIndex];
                        else text = GameResources.getString(textId);
                        switch (entry[1]) {
                        case 32:
                            font = fonts[2];
                            break;

                        case 33:
                            font = fonts[3];
                            break;

                        default:
                            font = fonts[3];
                            break;
                        }
                        String[] lines = font.wrapText(text, width);
                        int lineHeight = font.textHeight;
                        int lineCount = lines.length;
                        // When the lines do not fit the height, the spacing shrinks to height /
                        // line count. Example: 5 lines of 12 px in 50 px are drawn 10 px apart.
                        if (height != -1 && lineCount * lineHeight > height) lineHeight = height / lineCount;
                        if ((anchor & 2) != 0) {
                            // The vertical centring is done here by shifting y, so VCENTER is
                            // cleared before drawing each line.
                            anchor ^= 2;
                            if (height == -1) y += (0 - lineCount * lineHeight) / 2;
                            else y += (height - lineCount * lineHeight) / 2;
                        }
                        for (int line = 0; line < lineCount; line++) {
                            font.drawAlignedText(graphics, lines[line], x, y, anchor);
                            y += lineHeight;
                        }
                        break;
                    }
                    }
                    break;

                default:
                    break;
                }
            }
        }
        // After a full paint the corner images go into the back buffer. Image 40 goes bottom-left
        // except on screens 21..25, 32 and 33, and image 39 goes bottom-right; the splash gets
        // neither.
        if (redrawMode == 0) {
            if (screenId != 1) {
                if (screenId != 32 && screenId != 33 && (screenId < 21 || screenId > 25)) {
                    resources.loadImage(40).draw(graphics, edgeMargin, footerY, 36);
                }
                resources.loadImage(39).draw(graphics, SolitaireCanvas.width - edgeMargin, footerY, 40);
            }
        } else {
            paintFlashes(graphics);
        }
    }

    /**
     * Starts a screen with the background and frame, then an 18 px banner showing text i.
     * bannerShown moves the scroll bar track below the banner.
     */
    public final void showBanner(int i) {
        clearScreen();
        addEntry(0, 21, i, 0, 0, SolitaireCanvas.width, 18, 0, false);
        bannerShown = true;
    }

    /**
     * Adds a banner with literal text. Unlike showBanner, it does not clear the screen or set
     * bannerShown.
     */
    public final void showText(String s) {
        addEntry(0, 21, -1, 0, 0, SolitaireCanvas.width, 18, 0, false, s);
    }

    /**
     * Shows banner i, then text j (or s when j is -1) in the space between the banner and the
     * choices, then choices 55 and 56, with flag selecting the first.
     */
    public final void showDialog(int i, int j, boolean flag, String s) {
        showBanner(i);
        int k = SolitaireCanvas.height - 18 - 42;
        addEntry(2, 33, j, SolitaireCanvas.width / 2, 18, SolitaireCanvas.width - 1, k, 3, false, s);
        showConfirmation(55, 56, flag);
    }

    /**
     * Sets the range and step of the kind-12 picker on screen 8. showGameScreen later rounds the
     * range down to a multiple of the step.
     */
    public final void setPageSize(int maxValue, int step) {
        this.scrollMax = maxValue;
        this.scrollStep = step;
    }

}
