/*
 * Builds, draws and drives every menu screen of the game, along with an account and leaderboard
 * flow that calls a remote score service through the request methods inherited from ApiClient. The
 * screen builders (showMainScreen, showOptionsScreen, showPauseScreen and the like) clear a shared
 * static item table, append items and pick selectedIndex. Each item is nine ints (kind, type,
 * resource id, selectable flag, position, size, anchor) plus one value object. paintItems renders
 * that table: paint sends it to the off-screen buffer when needsRedraw is set, or straight to the
 * screen for in-game menus. queueInput and processInput turn held keys into selection moves, value
 * edits or an event 15 carrying the chosen item's value, and update feeds the canvas event queue
 * to handleEvent, which opens the next screen according to the canvas state. While inDialog is
 * set, events go to handleOnlineEvent instead, which runs a three-slot request queue and reacts to
 * the event 28 that the server callbacks post.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GamaramaMenu extends ApiClient {
    /**
     * Number of characters each keypad digit cycles through, indexed by digit. The counts add up
     * to 45, the length of keyChars, so summing the counts of all lower digits gives a digit's
     * first index in keyChars.
     */
    public int[] keyStepCounts;
    /**
     * Multi-tap table laid out digit by digit. Digit 0 owns index 0, digit 1 the next ten entries,
     * digit 2 the next four ('a', 'b', 'c', '2'), and so on, with each group ending in its own
     * digit. A change to any group's size must be matched in keyStepCounts.
     */
    public char[] keyChars;
    /**
     * Horizontal inset of the two soft-key images that paintItems draws after its items.
     */
    public static int margin = 7;
    /**
     * Bottom edge for the soft-key images, 5 pixels above the screen bottom. It is computed once
     * when the class loads, so GameCanvas.screenHeight must already hold the real height by then.
     */
    public static int bottomMargin = GameCanvas.screenHeight - 5;
    /**
     * 1 while the selected text field is in edit mode, 0 otherwise. typeKey sets it, the select
     * action toggles it, and moving off a field or backspacing an empty field clears it. It also
     * picks the field's box image and enables the blinking cursor.
     */
    private int keyRepeatState;
    /**
     * Flipped by key digit 11 in typeKey; when set, typed letters pass through
     * Character.toUpperCase.
     */
    private boolean upperCase;
    /**
     * Digit of the previous multi-tap press. It is -1 right after edit mode starts, so the first
     * press there appends a new character.
     */
    private int lastKeyIndex;
    /**
     * Time of the last accepted key press. The same digit pressed again within 800 ms replaces the
     * last character instead of appending one. Setting this to 0 ends the current cycle, and the
     * field's highlight of the last character disappears.
     */
    private long lastKeyTime;
    /**
     * Position inside the current digit's group of keyChars; it wraps to 0 at that digit's
     * keyStepCounts entry.
     */
    private int keyCycleIndex;
    /**
     * Item index of the sound entry on the settings screen; updateSettingsLabels swaps its text id
     * between 61 and 62.
     */
    private int soundItem;
    private int debugItem;
    /**
     * Image item whose resource id is 32 plus difficultyIndex, rewritten by
     * updateDifficultyLabels.
     */
    private int difficultyButton;
    /**
     * Selectable difficulty row whose text id is 37 plus difficultyIndex; it is the row that left,
     * right and select cycle.
     */
    private int difficultyRow;
    private int flagAItem;
    private int flagBItem;
    /**
     * Per sparkle area (first index, up to 6) and per sparkle (second index, up to 5): x position
     * of that sparkle, chosen at random inside the area by resetSparkles.
     */
    private int[][] sparkleOffsetX;
    private int[][] sparkleOffsetY;
    /**
     * Animation frame each sparkle shows; drawSparkles advances it every 75 ms and stops drawing
     * it once it reaches the image's frame count.
     */
    private int[][] sparkleFrame;
    /**
     * Time of each sparkle's last frame advance; it is compared with the current time to pace the
     * 75 ms frame steps.
     */
    private long[][] sparkleStamp;
    /**
     * Whether each sparkle slot is active; slots beyond sparkleSteps are never drawn even if set.
     */
    private boolean[][] sparkleShown;
    /**
     * Inner rectangle of each area, inset by half the sparkle image width on each side so that
     * sparkles stay inside the original bounds.
     */
    private int[] sparkleX;
    private int[] sparkleY;
    private int[] sparkleWidth;
    private int[] sparkleHeight;
    /**
     * How many of an area's five sparkle slots have started in the current cycle; it rises by one
     * each time a running sparkle reaches frame 5.
     */
    private int[] sparkleSteps;
    /**
     * Start time of each area's cycle; updateSparkles restarts an area once this is 5000 ms old.
     */
    private long[] sparkleTime;
    /**
     * Number of areas registered on the current screen. The per-area arrays hold six, so a screen
     * may register at most six areas through addSparkleArea and addImageItem combined.
     */
    private int sparkleCount;
    // Per item: kind, type, resource id, selectable, x, y, width, height, anchor.
    private static int[][] itemFlags = new int[20][9];
    /**
     * Per-item payload read by some item types: a String label or text, an Integer frame or row
     * count, or a String[] of wrapped lines.
     */
    private static Object[] itemValues = new Object[20];
    /**
     * Next free row in itemFlags. It is static like the table, so every instance shares one item
     * list of at most 20 entries.
     */
    private static int itemCount;
    /**
     * Item that has focus, or -1 when the screen offers nothing selectable. Drawing, key handling
     * and the value posted on select all read it.
     */
    public int selectedIndex;
    /**
     * Highlighted row of a type-0 list item, from 0 to the row count minus 1; the paint code
     * scrolls listTop so this row stays visible.
     */
    private int listSelection;
    /**
     * Rows a type-0 list shows at once, each 16 pixels tall.
     */
    private int visibleRows;
    private int listTop;
    public int screenId;
    /**
     * Holds an item count, not an item index: saveItemCount stores itemCount here and
     * restoreItemCount truncates the table back to it. It is -1 when nothing is saved.
     */
    private int savedSelection;
    private static ResourceManager resources;
    private BitmapFont[] fonts;
    /**
     * Set when anything on screen changes; paint then rebuilds the off-screen buffer once and
     * clears the flag.
     */
    public boolean needsRedraw;
    /**
     * Star ratings shown on the game selection screen. The row is the item's text id minus 119
     * (ids 119 to 121), the column is optionIndex from 0 to 11, and each value is the number of
     * filled stars out of five.
     */
    private static int[][] levelScoreTable = {{3, 5, 2, 4, 4, 1, 2, 4, 3, 3, 4, 4}, {2, 1, 4, 3, 3, 5, 5, 3, 3, 3, 4, 3},
            {4, 5, 2, 4, 3, 1, 1, 5, 5, 2, 3, 4}};
    /**
     * Rule switches being edited on the rule screen. applyRules copies them into GameCanvas for
     * the variant in optionIndex, and buildRuleOptions loads them from there unless told to keep
     * them.
     */
    public boolean autoMove;
    public boolean toggleA;
    public boolean toggleC;
    public boolean toggleB;
    public boolean toggleE;
    public boolean toggleF;
    /**
     * Item indices of the rule switches on the current rule screen, each -1 when the variant has
     * no such switch so updateRuleLabels skips it.
     */
    private int autoMoveItem;
    private int toggleAItem;
    private int toggleCItem;
    private int toggleBItem;
    private int toggleEItem;
    private int toggleFItem;
    private int titleItem;
    /**
     * Holds the action code stored by queueInput; processInput reads it as the action.
     */
    private int pointerX;
    /**
     * Holds the key code stored by queueInput; processInput hands it to typeKey for text entry.
     */
    private int pointerY;
    /**
     * True from queueInput until releaseInput or a consumed action; while set, processInput keeps
     * repeating the stored action and queueInput ignores new input.
     */
    public static boolean inputPending = false;
    /**
     * Time processInput last acted on the held input; 0 makes the next call act at once.
     */
    private long pointerTime;
    /**
     * True until the first repeat of a held input has fired; together with blinkOn it makes the
     * second repeat wait 450 ms and later ones 150 ms.
     */
    private boolean blinkFirst;
    private boolean blinkOn;
    /**
     * Game option chosen for the rule screens, or -1 when the player continues a saved game; state
     * 17 adds 10000 to it to reopen screen 12 with the edited values.
     */
    public int pendingAction;
    /**
     * Difficulty being edited, 0 to 2; it wraps in both directions and is copied to GameCanvas by
     * applyDifficulty.
     */
    private int difficultyIndex;
    private boolean optionFlagB;
    private boolean optionFlagA;
    /**
     * Number appended in parentheses to text 31, or -1 to append nothing. updateRuleLabels sets it
     * to 1 or 3, and only buildRuleOptions resets it to -1.
     */
    private int hintLevel;
    /**
     * Two values from GameData.ruleStats for the rules being edited, looked up by updateRuleLabels
     * and drawn by the type-18 summary item.
     */
    private int topStat;
    private int bottomStat;
    private int betItem;
    /**
     * Current bet, a multiple of betStep from 0 to maxBet. Left and right wrap it at both ends,
     * and it is forced to 0 when debug mode is off.
     */
    public int betValue;
    public int maxBet;
    public int betStep;
    private int soundToggle;
    private int debugToggle;
    /**
     * Set by showPauseScreen and cleared by clearItems. While set, paint draws the items straight
     * to the screen every frame, above the buffered image, instead of rebuilding the buffer.
     */
    public static boolean inGameMenu;
    public long startTime;
    public long closeTime;
    public boolean showPanel;
    public int panelY;
    public int panelSlide;
    /**
     * Intro state: the door splash is on screen once animation frame 21 is reached; splashPhase
     * picks the door frames and splashEdge is the width of black bars from each side.
     */
    public boolean splashActive;
    public int splashPhase;
    public int splashEdge;
    /**
     * Intro text sweep counter, -1 when idle and 0 to 19 while running; each 100 ms step moves
     * fadeOffset by 20.
     */
    public int fadeStep;
    public int fadeOffset;
    public long fadeTime;
    /**
     * Main intro animation (image 52 with anim table 0): active flag, time of the current frame,
     * that frame's duration, frame index and total frames.
     */
    private boolean animating;
    private long animTime;
    private int animDuration;
    private int animIndex;
    private int animCount;
    /**
     * Second intro animation (images 54 and 55 with anim table 2), started when the main one
     * reaches frame 12.
     */
    private boolean scrollAnimating;
    private long scrollTime;
    private int scrollDelay;
    private int scrollIndex;
    private int scrollCount;
    /**
     * Copy of image 18 with palette 1, drawn a 40-pixel slice at a time during the intro sweep;
     * finishIntro drops it.
     */
    private PakImage messageImage;
    /**
     * First visible row of the current scroll item; clampScroll copies scrollPos into it after
     * clamping.
     */
    public int scrollFirst;
    /**
     * Requested scroll row before clamping; key handling moves it by one row or by a page.
     */
    public int scrollPos;
    public int pageSize;
    public int totalCount;
    private int scrollbarWidth;
    /**
     * Game option from 0 to 11 shown by the selector item. Rule screens also use it as the variant
     * for applyRules, rulesChanged and the stat lookup.
     */
    public int optionIndex;
    /**
     * When set, the selector hides the neighbouring options and arrows and is not selectable.
     */
    public boolean lockedOption;
    private int yesItem;
    private int noItem;
    private int rowGap;
    private int pageRows;
    /**
     * When set, the leaderboard paints the row whose name matches the current profile with a
     * filled background and swapped colours.
     */
    private boolean highlightCurrent;
    private int userField;
    private int passwordField;
    /**
     * Spinner item on the progress screen; update advances its frame each tick while screenId is
     * 39.
     */
    private int countItem;
    /**
     * True from startOnlineAction until finishOnlineAction; while set, handleEvent passes
     * everything to handleOnlineEvent.
     */
    public boolean inDialog;
    /**
     * Online action code given to startOnlineAction; it picks the first screen and where
     * finishOnlineAction returns to.
     */
    private int resultCode;
    /**
     * Set when a registration request is sent. On success it leads to a new profile; if the
     * request is aborted, abortRequest returns to the filled-in login form instead of leaving the
     * flow.
     */
    private boolean submitPending;
    /**
     * Set by uploadScore; when the score requests succeed, submittedScore is raised to totalScore
     * and the flag is cleared.
     */
    private boolean awaitingResult;
    /**
     * Subtracted from selectedIndex on profile lists whose rows have no text id, turning a row
     * index into a list position; see showOnlineScreen.
     */
    private int focusOffset;
    /**
     * Profile index picked on the delete list, kept for the confirmation on screen 41.
     */
    private int selectedCode;
    /**
     * Number of queued requests, 0 to 3; queueHead is the next one to send and queueCurrent the
     * type last sent.
     */
    private int queueSize;
    private int queueHead;
    private int queueCurrent;
    /**
     * Request queue slots: a type and two arguments each, three slots in all, which is the most
     * uploadScore queues.
     */
    private int[] requestTypes;
    private Object[] requestArgs1;
    private Object[] requestArgs2;
    private String userName;
    private String userPassword;
    /**
     * Service URL, read once from the application property at class load and passed to the
     * ApiClient constructor.
     */
    private static String gameUrl = Top12Solitaire.instance.getAppProperty("Reaxion-GamaramaURL");
    /**
     * Horizontal offsets; the upgrade rows in paintItems use index 1 to place their names 60
     * pixels right of the item x.
     */
    private final int[] gameTypeOffsets;
    /**
     * Response of the last completed request chain, stored by onSuccess; the leaderboard item
     * reads its records, names and scores from it.
     */
    private ServerResponse currentProps;

    public GamaramaMenu() {
        // 10201 is the same id that sendNextRequest sends with every score, leaderboard and
        // ranking request.
        super(gameUrl, 3, 10201);
        this.keyStepCounts = new int[]{1, 10, 4, 4, 4, 4, 4, 5, 4, 5};
        this.keyChars = new char[]{
            '0', '.', ',', '-', '\'', '@', ':', '!', '?', '/',
            '1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3',
            'g', 'h', 'i', '4', 'j', 'k', 'l', '5',
            'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7',
            't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'
        };
        this.sparkleOffsetX = new int[6][5];
        this.sparkleOffsetY = new int[6][5];
        this.sparkleFrame = new int[6][5];
        this.sparkleStamp = new long[6][5];
        this.sparkleShown = new boolean[6][5];
        this.sparkleX = new int[6];
        this.sparkleY = new int[6];
        this.sparkleWidth = new int[6];
        this.sparkleHeight = new int[6];
        this.sparkleSteps = new int[6];
        this.sparkleTime = new long[6];
        this.pointerTime = 0L;
        this.blinkFirst = true;
        this.blinkOn = false;
        this.inDialog = false;
        this.requestTypes = new int[3];
        this.requestArgs1 = new Object[3];
        this.requestArgs2 = new Object[3];
        this.queueCurrent = 0;
        this.gameTypeOffsets = new int[]{0, 60, 73};
        int[] menuIds = new int[]{22, 69};
        int[] soundIds = new int[]{129, 130, 131};
        int[] cornerXs = new int[]{0, GameCanvas.screenWidth, GameCanvas.screenWidth, 0};
        int[] cornerYs = new int[]{0, 0, GameCanvas.screenHeight, GameCanvas.screenHeight};
        this.screenId = 0;
        this.savedSelection = -1;
        // The static resources field is overwritten by each construction, and every drawing
        // helper, including the static ones, reads images, fonts and texts through it.
        resources = GameCanvas.getResources();
        this.fonts = resources.getFonts();
    }

    private final void saveItemCount() {
        // Records the current item count; buildRuleOptions later truncates back to it so that only
        // the rows after this point are rebuilt.
        savedSelection = itemCount;
    }

    private final void restoreItemCount() {
        // Without a saved count the table is left as it is, so a plain rule screen keeps adding
        // after its existing items.
        if (savedSelection != -1) {
            itemCount = savedSelection;
        }
    }

    // Multi-tap text entry on the phone keypad.
    private final boolean typeKey(int keyCode, int item) {
        // Returns true when the key was used for text: a digit from 0 to 9 edits the string in
        // itemValues[item], and digit 11 flips upper case. Any other key returns false so
        // processInput can treat it as navigation. A press starts edit mode if it was off.
        // Example: pressing 2 three times within 800 ms each gives 'a', then 'b', then 'c' in the
        // same place; pressing 2 again after a pause appends a new 'a'.
        boolean handled = true;
        String text = (String) itemValues[item];
        int digit;
        if ((digit = GameCanvas.instance.getKeyDigit(keyCode)) >= 0 && digit <= 9) {
            // New characters are accepted only while the text is shorter than 8, which caps a
            // field at 8 characters; replacing the last character is allowed at full length.
            int accept = text.length() < 8 ? 1 : 0;
            // Entering edit mode forgets the previous digit and time, so the first press here
            // cannot replace an existing character.
            if (keyRepeatState != 1) {
                keyRepeatState = 1;
                lastKeyTime = 0L;
                lastKeyIndex = -1;
            }
            int append = 1;
            // A different digit starts a new character at the beginning of its group.
            if (lastKeyIndex != digit) {
                keyCycleIndex = 0;
                lastKeyIndex = digit;
            } else if (GameCanvas.currentTime() - lastKeyTime < 800L) {
                append = 0;
                accept = 1;
                if (++keyCycleIndex >= keyStepCounts[lastKeyIndex]) {
                    keyCycleIndex = 0;
                }
            } else {
                keyCycleIndex = 0;
            }
            // A full field with a press that would append is swallowed without changes, but still
            // counts as handled.
            if (accept == 0) {
                return true;
            }
            // Only accepted presses refresh the timer, so the 800 ms window always counts from the
            // last visible change.
            lastKeyTime = GameCanvas.currentTime();
            int offset = 0;
            int key = digit;
            // Sums the group sizes of all lower digits to find this digit's first index. Example:
            // digit 3 gives 1 + 10 + 4 = 15, and keyChars[15] is 'd'.
            while (key > 0) {
                offset += keyStepCounts[--key];
            }
            char typed = this.keyChars[offset + keyCycleIndex];
            if (upperCase) {
                typed = Character.toUpperCase(typed);
            }
            String result;
            if (append != 0) {
                result = new StringBuffer().append(text).append(typed).toString();
            } else {
                text.length();
                result = new StringBuffer().append(text.substring(0, text.length() - 1)).append(typed).toString();
            }
            itemValues[item] = result;
        } else if (digit == 11) {
            // Case toggling changes no text; it only affects characters typed after it.
            upperCase = !upperCase;
            if (keyRepeatState != 1) {
                keyRepeatState = 1;
                lastKeyTime = 0L;
                lastKeyIndex = -1;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Registers a sparkle area for a rectangle, using the same anchor bits as MIDP Graphics (1
     * horizontal centre, 2 vertical centre, 8 right, 0x20 bottom) to find its top-left corner. The
     * area is shrunk by half the sparkle image width on every side, so width and height must
     * exceed that width by at least 2 or resetSparkles will divide by zero.
     */
    public final void addSparkleArea(int x, int y, int width, int height, int anchor) {
        if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        if ((anchor & 0x20) != 0) {
            y -= height;
        }
        if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        if ((anchor & 8) != 0) {
            x -= width;
        }
        PakImage sparkle = resources.getImage(63);
        sparkleX[sparkleCount] = x + sparkle.width / 2;
        sparkleY[sparkleCount] = y + sparkle.width / 2;
        sparkleWidth[sparkleCount] = width - sparkle.width;
        sparkleHeight[sparkleCount] = height - sparkle.width;
        // Back-dates the cycle start so the first burst comes soon rather than after 5000 ms.
        // nextInt() % 1250 lies in -1249..1249, so updateSparkles fires between 1 and 2499 ms
        // after registration.
        sparkleTime[sparkleCount] = System.currentTimeMillis() - 5000L + GameCanvas.random.nextInt() % 1250 + 1250L;
        sparkleCount++;
    }

    /**
     * Adds an image item sized from the image and also registers a sparkle area covering that
     * image, anchored the same way. Returns the new item index. The area is not shrunk by the
     * sparkle size, unlike in addSparkleArea.
     */
    private final int addImageItem(int kind, int type, int imageId, int x, int y, int anchor, boolean selectable,
            Object value) {
        PakImage image = resources.getImage(imageId);
        int left = x;
        int top = y;
        if ((anchor & 2) != 0) {
            top -= image.height / 2;
        }
        if ((anchor & 0x20) != 0) {
            top -= image.height;
        }
        if ((anchor & 1) != 0) {
            left -= image.width / 2;
        }
        if ((anchor & 8) != 0) {
            left -= image.width;
        }
        sparkleX[sparkleCount] = left;
        sparkleY[sparkleCount] = top;
        sparkleWidth[sparkleCount] = image.width;
        sparkleHeight[sparkleCount] = image.height;
        if (imageId == 18) {
            sparkleHeight[sparkleCount] -= 11;
        }
        // With % 2500 the offset runs from -1249 to 3749 ms, so some areas start their first burst
        // on the very next update while others wait almost four seconds.
        sparkleTime[sparkleCount] = System.currentTimeMillis() - 5000L + GameCanvas.random.nextInt() % 2500 + 1250L;
        sparkleCount++;
        // The item stores the unadjusted x, y and anchor; the paint code applies the anchor again
        // when it draws the image.
        return addItemWithValue(kind, type, imageId, x, y, image.width, image.height, anchor, selectable, value);
    }

    /**
     * Starts the next of an area's five sparkles at frame 0; once all five have started, later
     * calls do nothing until resetSparkles sets the count back to 0.
     */
    private final void spawnSparkle(int area) {
        if (sparkleSteps[area] < 5) {
            int step = sparkleSteps[area];
            sparkleStamp[area][step] = System.currentTimeMillis();
            sparkleShown[area][step] = true;
            sparkleFrame[area][step] = 0;
            resources.getImage(63);
            sparkleSteps[area]++;
        }
    }

    /**
     * Begins a new five-sparkle cycle for an area. It hides all slots, picks each slot's position
     * at random within the area and starts the first sparkle; the rest follow one by one from
     * drawSparkles.
     */
    private final void resetSparkles(int area) {
        sparkleSteps[area] = 0;
        this.sparkleTime[area] = System.currentTimeMillis();
        Random random = GameCanvas.random;
        int left = sparkleX[area];
        int top = sparkleY[area];
        int width = sparkleWidth[area];
        int height = sparkleHeight[area];
        int[] offsetsX = sparkleOffsetX[area];
        int[] offsetsY = sparkleOffsetY[area];
        int[] frames = sparkleFrame[area];
        boolean[] shown = sparkleShown[area];
        for (int step = 0; step < 5; step++) {
            shown[step] = false;
            frames[step] = 0;
            // random.nextInt() % (width / 2) can be negative, so positions spread from just inside
            // the left edge to just inside the right edge around the centre. Example: left 10,
            // width 40 gives x from 11 to 49.
            offsetsX[step] = left + width / 2 + random.nextInt() % (width / 2);
            offsetsY[step] = top + height / 2 + random.nextInt() % (height / 2);
        }
        spawnSparkle(area);
    }

    public final void updateSparkles() {
        // Each area restarts on its own 5000 ms schedule, so areas with different random start
        // times stay out of step.
        for (int area = 0; area < sparkleCount; area++) {
            if (System.currentTimeMillis() - sparkleTime[area] >= 5000L) {
                resetSparkles(area);
            }
        }
    }

    public final void drawSparkles(Graphics graphics) {
        long now = System.currentTimeMillis();
        PakImage sparkle;
        (sparkle = resources.getImage(63)).blended = true;
        for (int area = 0; area < sparkleCount; area++) {
            int steps = sparkleSteps[area];
            int[] frames = sparkleFrame[area];
            int[] offsetsX = sparkleOffsetX[area];
            int[] offsetsY = sparkleOffsetY[area];
            long[] stamps = sparkleStamp[area];
            boolean[] shown = sparkleShown[area];
            for (int step = 0; step < steps; step++) {
                if (shown[step]) {
                    // A running sparkle moves one frame every 75 ms; reaching frame 5 starts the
                    // area's next sparkle, which chains up to five overlapping sparkles per cycle.
                    if (now - stamps[step] > 75L) {
                        stamps[step] = now;
                        frames[step]++;
                        if (frames[step] == 5) {
                            spawnSparkle(area);
                        }
                    } else if (frames[step] == sparkle.frameCount) {
                        shown[step] = false;
                    }
                    // Frames past the last one are skipped, so a finished sparkle vanishes before
                    // its slot is deactivated.
                    if (frames[step] < sparkle.frameCount) {
                        sparkle.drawFrame(graphics, offsetsX[step], offsetsY[step], frames[step], 3);
                    }
                }
            }
        }
    }

    private final int addItem(int kind, int type, int resourceId, int x, int y, int width, int height, int anchor,
            boolean selectable) {
        // Adds an item with no value object; resourceId is a text or image id depending on kind
        // and type, or -1.
        return addItemWithValue(kind, type, resourceId, x, y, width, height, anchor, selectable, null);
    }

    private final int addItemWithValue(int kind, int type, int resourceId, int x, int y, int width, int height,
            int anchor, boolean selectable, Object value) {
        // Writes the next row of the shared table and returns its index. The table holds 20 rows,
        // so a screen must add no more than 20 items between clears.
        int index = itemCount++;
        int[] flags;
        (flags = itemFlags[index])[0] = kind;
        flags[1] = type;
        flags[2] = resourceId;
        flags[4] = x;
        flags[5] = y;
        flags[6] = width;
        flags[7] = height;
        flags[8] = anchor;
        flags[3] = selectable ? 1 : 0;
        itemValues[index] = value;
        return index;
    }

    private final void invalidate(int item) {
        // The item argument is not used; any change marks the whole screen for repaint.
        needsRedraw = true;
    }

    /**
     * Draws one menu entry label in font 3 with colour 0 for normal, 1 for selected and 2 for
     * disabled. The selected entry first gets the highlight image 61 drawn behind it, centred on
     * the screen, trimmed to the screen width minus 6 and raised one pixel above the text.
     */
    private final void drawMenuLabel(Graphics graphics, int x, int y, int anchor, String text, boolean enabled,
            boolean selected) {
        int offset = 0;
        BitmapFont font;
        int color;
        if (enabled) {
            if (selected) {
                font = fonts[3];
                color = 1;
                PakImage highlight;
                (highlight = resources.getImage(61)).drawRegion(graphics, GameCanvas.screenWidth / 2, y - 1, 0, 0,
                        GameCanvas.screenWidth - 6, highlight.height, 17);
            } else {
                font = fonts[3];
                color = 0;
            }
        } else {
            font = fonts[3];
            color = 2;
        }
        font.drawString(graphics, text, x, y, anchor, color);
    }

    public final void paint(Graphics graphics) {
        // Normal menus rebuild the off-screen buffer only after a change, which saves work on
        // frames where nothing moved.
        if (needsRedraw && !inGameMenu) {
            paintItems(GameCanvas.bufferGraphics, -1);
            needsRedraw = false;
        }
        // Anchor 20 is TOP|LEFT, so the buffer covers the screen from the origin.
        graphics.drawImage(GameCanvas.bufferImage, 0, 0, 20);
        if (inGameMenu) {
            // In-game menus are drawn fresh each frame over the buffer image instead of into it.
            paintItems(graphics, -1);
        }
        drawSparkles(graphics);
    }

    /**
     * Draws the items of the table, or only the item given by only when it is not -1. kind picks
     * the group (0 images and decorations, 1 single-line text and composite rows, 2 wrapped text
     * and text fields) and type picks the drawing inside it. Every handled type ends with
     * continue, so no case falls into the next kind. The soft-key images and sparkles are drawn
     * after the items.
     */
    public final void paintItems(Graphics graphics, int only) {
        GameCanvas game = GameCanvas.instance;
        // Screen 4 gets a black background on a full repaint, since it adds no background item of
        // its own.
        if (only == -1 && !inGameMenu && screenId == 4) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        TextBundle[] bundles;
        TextBundle texts = (bundles = resources.getTexts())[0];
        BitmapFont[] fontSet = resources.getFonts();
        int color = 0;
        int first;
        int last;
        if (only != -1) {
            first = only;
            last = only + 1;
        } else {
            first = 0;
            last = itemCount;
        }
        for (int item = first; item < last; item++) {
            int[] flags;
            int anchor = (flags = itemFlags[item])[8];
            int y = flags[5];
            int x = flags[4];
            int width = flags[6];
            int height = flags[7];
            int resourceId = flags[2];
            // flags[0] is the item kind and flags[1] its type within that kind.
            switch (flags[0]) {
                case 0:
                    switch (flags[1]) {
                        // Type 20: a plain frame around the item's rectangle.
                        case 20:
                            drawFrame(graphics, x, y, width, height, 1);
                            continue;
                        // Type 21: title bar with image 57 centred 3 pixels below the top, a
                        // frame, and the title text, taken from itemValues when set and from text
                        // resourceId otherwise.
                        case 21:
                            {
                                PakImage bar;
                                (bar = resources.getImage(57)).draw(graphics, x + (width - bar.width) / 2, y + 3, 20);
                                drawFrame(graphics, x, y, width, height, 1);
                                BitmapFont font = fonts[3];
                                String title;
                                if (itemValues[item] != null) {
                                    title = (String) itemValues[item];
                                } else {
                                    title = texts.getString(resourceId);
                                }
                                font.drawString(graphics, title, x + width / 2, y + 1, 17, 0);
                                continue;
                            }
                        // Type 22: the game selector. It shows five slots centred on optionIndex
                        // (options optionIndex - 2 to optionIndex + 2, dropping those outside
                        // 0..11), the cursor around the current option with arrow images where a
                        // step is possible, and the current option's name from text 1 + option.
                        case 22:
                            {
                                int rowY = y + 4;
                                int slotX = x;
                                for (int slot = 0; slot < 5; slot++) {
                                    int option;
                                    // Example: optionIndex 1 fills only slots 1 to 4 with options
                                    // 0 to 3; slot 0 would be option -1 and is skipped, but its
                                    // spacing still applies.
                                    if ((option = optionIndex + slot - 2) >= 0 && option < 12) {
                                        PakImage icon = resources.getImage(31);
                                        // A locked selector shows only the current option's icon.
                                        if (!lockedOption || option == optionIndex) {
                                            icon.drawFrame(graphics, slotX, rowY, option, 20);
                                        }
                                        if (option == optionIndex) {
                                            PakImage cursor = resources.getImage(35);
                                            int cursorX = slotX - (cursor.width - icon.width) / 2;
                                            int cursorY = rowY - (cursor.height - icon.height) / 2;
                                            if (!lockedOption) {
                                                cursor.draw(graphics, cursorX, cursorY, 20);
                                                PakImage arrow = resources.getImage(46);
                                                int leftX = cursorX - arrow.width - 3;
                                                int rightX = cursorX + cursor.width + 3;
                                                int arrowY = cursorY + (cursor.height - arrow.height) / 2;
                                                if (option > 0) {
                                                    arrow.draw(graphics, leftX, arrowY, 20);
                                                }
                                                if (option < 11) {
                                                    resources.getImage(47).draw(graphics, rightX, arrowY, 20);
                                                }
                                            }
                                            String name = texts.getString(1 + option);
                                            BitmapFont font = fonts[3];
                                            color = lockedOption ? 1 : 0;
                                            font.drawString(graphics, name, cursorX + cursor.width / 2,
                                                    cursorY + cursor.height, 1, color);
                                        }
                                    }
                                    // Slot spacing is 18 pixels after slots 0 and 3 and 31 pixels
                                    // after the others.
                                    if (slot != 0 && slot != 3) {
                                        slotX += 31;
                                    } else {
                                        slotX += 18;
                                    }
                                }
                                continue;
                            }
                        // Type 23: the picture for the current option; options 0 to 9 use image
                        // resourceId + optionIndex, while 10 and 11 use fixed ids.
                        case 23:
                            {
                                int imageId;
                                switch (optionIndex) {
                                    case 10:
                                        imageId = 23;
                                        break;
                                    case 11:
                                        imageId = 30;
                                        break;
                                    default:
                                        imageId = resourceId + optionIndex;
                                        break;
                                }
                                resources.getImage(imageId).draw(graphics, x, y, anchor);
                                continue;
                            }
                        // Type 24: a rating row titled with text resourceId, centred over five
                        // stars. The filled count comes from levelScoreTable. Example: resourceId
                        // 120 with optionIndex 5 reads row 1, column 5, which is 5, so all five
                        // stars are filled.
                        case 24:
                            {
                                BitmapFont font = fonts[0];
                                int starWidth;
                                // Row width is five stars plus four 2-pixel gaps, used only to
                                // centre the title above the stars.
                                int rowWidth = (starWidth = resources.getImage(37).width) * 5 + 8;
                                font.drawString(graphics, texts.getString(resourceId), x + rowWidth / 2, y, 1, -1);
                                int starY = y + (font.getHeight() + 3);
                                int stars = levelScoreTable[resourceId - 119][optionIndex];
                                for (int star = 0; star < 5; star++) {
                                    PakImage starImage;
                                    (starImage = resources.getImage(star < stars ? 37 : 38)).draw(graphics, x, starY,
                                            anchor);
                                    x += starWidth + 2;
                                }
                                continue;
                            }
                        // Type 25 draws a horizontal separator whose length is the item's height
                        // slot.
                        case 25:
                            drawSeparator(graphics, x, y, height, 1);
                            continue;
                        case 26:
                            continue;
                        case 27:
                            drawScrollBar(graphics);
                            continue;
                        case 28:
                            paintIntro(graphics);
                            continue;
                        case 29:
                            // Type 29: frame number itemValues[item] of image resourceId; the
                            // value must be an Integer.
                            resources.getImage(resourceId).drawFrame(graphics, x, y,
                                    ((Integer) itemValues[item]).intValue(), anchor);
                            continue;
                        case 30:
                            // Type 30 stores its left edge only after this anchor correction,
                            // since drawSeparator always draws from x to the right.
                            if ((anchor & 1) != 0) {
                                x -= width / 2;
                            } else if ((anchor & 8) != 0) {
                                x -= width;
                            }
                            drawSeparator(graphics, x, y, width, 1);
                            continue;
                        default:
                            resources.getImage(resourceId).draw(graphics, x, y, anchor);
                            continue;
                    }
                case 1:
                    switch (flags[1]) {
                        case 0:
                            {
                                // Type 0 list: listTop is first shifted so the row at
                                // listSelection is visible, then up to visibleRows rows from text
                                // resourceId + row are drawn 16 pixels apart. itemValues holds the
                                // total row count as an Integer.
                                if (this.listTop > listSelection) {
                                    this.listTop = listSelection;
                                } else if (this.listTop + visibleRows - 1 < listSelection) {
                                    this.listTop = listSelection - visibleRows + 1;
                                }
                                int rowY = y;
                                int offset = 0;
                                int row = this.listTop;
                                while (row < this.listTop + visibleRows && row < ((Integer) itemValues[item]).intValue()) {
                                    drawMenuLabel(graphics, x, rowY, anchor, texts.getString(resourceId + row), true,
                                            row == listSelection);
                                    row++;
                                    rowY += 16;
                                }
                                continue;
                            }
                        case 1:
                            // Type 1: an ordinary menu entry, showing text resourceId, or the
                            // String value when resourceId is -1. It is drawn as disabled when its
                            // selectable flag is 0.
                            drawMenuLabel(graphics, x, y, anchor,
                                    resourceId == -1 ? (String) itemValues[item] : texts.getString(resourceId),
                                    flags[3] != 0, item == selectedIndex);
                            continue;
                        case 2:
                            {
                                // Type 2: played and won counts for the 12 games in three columns.
                                // Rows come from scrollFirst up to one page, and totals are drawn
                                // at the bottom of the item's height.
                                int[] columns = {8, GameCanvas.screenWidth - 40, GameCanvas.screenWidth - 12};
                                int[] dividers = {columns[1] + 5, columns[2] + 5};
                                int[] anchors = {4, 8, 8};
                                BitmapFont headerFont;
                                (headerFont = fonts[2]).drawString(graphics, texts.getString(197), x + columns[0], y, 4,
                                        -1);
                                headerFont.drawString(graphics, texts.getString(198), GameCanvas.screenWidth - 10, y, 8,
                                        -1);
                                y += 2;
                                int tableTop;
                                int rowY = tableTop = y + headerFont.getHeight();
                                // Capped at 12 because there are 12 games, whatever the page size.
                                int end = Math.min(scrollFirst + pageSize, 12);
                                int row = scrollFirst;
                                while (row < end) {
                                    fonts[0].drawString(graphics, texts.getString(1 + row), x + columns[0], rowY,
                                            anchors[0], 0);
                                    String played = Integer.toString(game.playedCounts[row]);
                                    BitmapFont playedFont = fonts[3];
                                    // A zero count uses colour 2, the same colour as disabled menu
                                    // labels.
                                    int playedColor = game.playedCounts[row] > 0 ? 0 : 2;
                                    playedFont.drawString(graphics, played, x + columns[1], rowY, anchors[1],
                                            playedColor);
                                    String won = Integer.toString(game.wonCounts[row]);
                                    BitmapFont wonFont = fonts[3];
                                    color = game.wonCounts[row] > 0 ? 0 : 2;
                                    wonFont.drawString(graphics, won, x + columns[2], rowY, anchors[2], color);
                                    row++;
                                    rowY += 16;
                                }
                                for (int divider = 0; divider < 1; divider++) {
                                    drawVerticalLine(graphics, x + dividers[divider], tableTop + 3, 16 * pageSize, 1);
                                }
                                y += 2;
                                BitmapFont totalFont = fonts[3];
                                String totalLabel = texts.getString(153);
                                int totalY = y + height - 3 * totalFont.getHeight() / 2;
                                // 0x10 is the TOP bit, added to the column anchors for the total
                                // row.
                                totalFont.drawString(graphics, totalLabel, x + columns[0], totalY, anchors[0] | 0x10, 1);
                                totalFont.drawString(graphics, Integer.toString(game.totalPlayed()), x + columns[1],
                                        totalY, anchors[1] | 0x10, 1);
                                totalFont.drawString(graphics, Integer.toString(game.totalWon()), x + columns[2],
                                        totalY, anchors[2] | 0x10, 1);
                                continue;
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
                        case 12:
                            {
                                // Types 3 to 12: a cycling value with arrows. Types 3 to 11 show
                                // text resourceId and type 12 shows betValue. Selectable items use
                                // font 0 when selected and font 2 otherwise; unselectable ones use
                                // font 1.
                                BitmapFont font;
                                if (flags[3] == 1) {
                                    font = fonts[item == selectedIndex ? 0 : 2];
                                } else {
                                    font = fonts[1];
                                }
                                String label;
                                if (flags[1] == 12) {
                                    label = Integer.toString(betValue);
                                } else {
                                    label = texts.getString(resourceId);
                                    // Text 31 gets the hint level appended, e.g. a label with
                                    // hintLevel 3 becomes the label text followed by "(3)".
                                    if (resourceId == 31 && hintLevel != -1) {
                                        label = new StringBuffer().append(label).append("(").append(hintLevel)
                                                .append(")").toString();
                                    }
                                }
                                font.drawString(graphics, label, x, y, anchor, color);
                                // For arrow placement the anchor is undone by hand: an HCENTER
                                // label is shifted left by half its width, and a BOTTOM one up by
                                // its height.
                                if (item == selectedIndex) {
                                    int labelWidth = font.stringWidth(label);
                                    int labelHeight = font.getHeight();
                                    if ((anchor & 1) != 0) {
                                        x -= labelWidth / 2;
                                    }
                                    if ((anchor & 0x20) != 0) {
                                        y -= labelHeight;
                                    }
                                    PakImage arrow = resources.getImage(46);
                                    int arrowY = y + ((labelHeight - arrow.height) / 2 + 2);
                                    arrow.draw(graphics, x - 3, arrowY, 24);
                                    resources.getImage(47).draw(graphics, x + labelWidth + 3, arrowY, 20);
                                }
                                continue;
                            }
                        case 13:
                            {
                                BitmapFont font;
                                // Type 13: one upgrade row. When selected, it gets the highlight
                                // bar and two info lines at y 135 and 146. The row's value is the
                                // next upgrade's cost, or text 146 when no upgrade is left, in
                                // which case texts 167 and 168 are shown instead.
                                if (item == selectedIndex) {
                                    PakImage highlight;
                                    (highlight = resources.getImage(61)).drawRegion(graphics, GameCanvas.screenWidth / 2,
                                            y - 2, 0, 0, GameCanvas.screenWidth - 6, highlight.height, 17);
                                    BitmapFont infoFont = fonts[0];
                                    if (itemValues[item].equals(resources.getTexts()[0].getString(146))) {
                                        infoFont.drawString(graphics, texts.getString(167), GameCanvas.screenWidth >> 1,
                                                135, 17, 0);
                                        infoFont.drawString(graphics, texts.getString(168), GameCanvas.screenWidth >> 1,
                                                146, 17, 0);
                                    } else {
                                        infoFont.drawString(graphics, (String) itemValues[item],
                                                GameCanvas.screenWidth >> 1, 135, 17, 0);
                                        infoFont.drawString(graphics, texts.getString(166), GameCanvas.screenWidth >> 1,
                                                146, 17, 0);
                                    }
                                    font = fonts[3];
                                    color = 1;
                                } else {
                                    font = fonts[3];
                                    color = 0;
                                }
                                font.drawText(graphics, texts.getString(resourceId), x + gameTypeOffsets[1], y - 1,
                                        color);
                                // Setting needsRedraw while painting makes paint rebuild the
                                // buffer on every frame while such a row is on screen.
                                needsRedraw = true;
                                continue;
                            }
                        case 14:
                            fonts[3].drawString(graphics, texts.getString(resourceId), x, y, anchor, 2);
                            continue;
                        case 15:
                            fonts[2].drawString(graphics, texts.getString(resourceId), x, y, anchor, -1);
                            continue;
                        case 16:
                            fonts[1].drawString(graphics, texts.getString(resourceId), x, y, anchor, -1);
                            continue;
                        case 17:
                            fonts[0].drawString(graphics, texts.getString(resourceId), x, y, anchor, -1);
                            continue;
                        case 18:
                            {
                                drawSeparator(graphics, x, y, width, 1);
                                BitmapFont labelFont;
                                int lineHeight = (labelFont = fonts[2]).getHeight() - 3;
                                int textY = y + 4;
                                labelFont.drawString(graphics, texts.getString(155), x, textY, 16, -1);
                                labelFont.drawString(graphics, texts.getString(125), x, textY + lineHeight + 4, 16, -1);
                                BitmapFont valueFont;
                                (valueFont = fonts[0]).drawString(graphics, Integer.toString(topStat),
                                        8 * GameCanvas.screenWidth / 10, textY, 17, -1);
                                valueFont.drawString(graphics, Integer.toString(bottomStat),
                                        8 * GameCanvas.screenWidth / 10, textY + lineHeight + 4, 17, -1);
                                drawSeparator(graphics, x, textY + height + 2, GameCanvas.screenWidth - 2 * x, 1);
                                continue;
                            }
                        case 19:
                            {
                                // Type 19: stats for the running variant: GameData.variantStats
                                // column 0, the column for upgrade 4's level plus 2, and the rule
                                // set's multiplier.
                                drawSeparator(graphics, x, y, GameCanvas.screenWidth - 2 * x, 1);
                                int variant = game.variant;
                                int ruleSet = getRuleSet(variant);
                                int level = game.itemLevels[4];
                                int labelX = GameCanvas.screenWidth / 5;
                                BitmapFont labelFont;
                                (labelFont = fontSet[2]).drawString(graphics, texts.getString(156), labelX,
                                        y + labelFont.getHeight() / 2, 20, -1);
                                labelFont.drawString(graphics, texts.getString(157), labelX,
                                        y + 3 * labelFont.getHeight() / 2, 20, -1);
                                labelFont.drawString(graphics, texts.getString(158), labelX,
                                        y + 5 * labelFont.getHeight() / 2, 20, -1);
                                int valueX = 2 * GameCanvas.screenWidth / 3;
                                BitmapFont valueFont;
                                (valueFont = fontSet[0]).drawString(graphics,
                                        Integer.toString(GameData.variantStats[variant][0]), valueX,
                                        y + valueFont.getHeight() / 2, 17, -1);
                                valueFont.drawString(graphics,
                                        Integer.toString(GameData.variantStats[variant][level + 2]), valueX,
                                        y + 3 * valueFont.getHeight() / 2, 17, -1);
                                int multiplier = GameData.ruleStats[ruleSet][4];
                                valueFont.drawString(graphics,
                                        new StringBuffer().append(multiplier / 10).append(".").append(multiplier % 10)
                                        .append("X").toString(), valueX, y + 5 * valueFont.getHeight() / 2, 17, -1);
                                drawSeparator(graphics, x, y + valueFont.getHeight() * 4,
                                        GameCanvas.screenWidth - 2 * x, 1);
                                continue;
                            }
                        case 100:
                        case 101:
                            {
                                // Types 100 and 101: a label and its value in font 3 on one line,
                                // 8 pixels apart; the value uses colour 1 for type 100 and colour
                                // 2 for type 101.
                                String label = texts.getString(resourceId);
                                String value = (String) itemValues[item];
                                BitmapFont font;
                                int labelWidth = (font = fonts[3]).stringWidth(label);
                                int valueWidth = font.stringWidth(value);
                                int valueX = x + labelWidth + 8;
                                // HCENTER centres the label, gap and value together. Example:
                                // label 40 wide and value 20 wide at x 64 put the label at 30 and
                                // the value at 78.
                                if ((anchor & 1) != 0) {
                                    valueX = (x -= (labelWidth + valueWidth + 8) / 2) + labelWidth + 8;
                                }
                                // Bit 0x40 pins the value's right edge at the screen width minus
                                // x, mirroring the label's left margin.
                                if ((anchor & 0x40) != 0) {
                                    valueX = GameCanvas.screenWidth - x - valueWidth;
                                }
                                // RIGHT makes x the right edge of the value, with the label ending
                                // 8 pixels before it.
                                if ((anchor & 8) != 0) {
                                    x = (valueX = x - valueWidth) - 8 - labelWidth;
                                }
                                if ((anchor & 0x20) != 0) {
                                    y -= font.getHeight();
                                }
                                font.drawText(graphics, label, x, y, 0);
                                fonts[3].drawText(graphics, value, valueX, y - 1, flags[1] == 100 ? 1 : 2);
                                continue;
                            }
                        case 102:
                            {
                                // Type 102: leaderboard page from currentProps. It shows pageRows
                                // rows of 28 pixels plus rowGap starting at firstRow; rows beyond
                                // the received records show text 164. Each filled row shows rank,
                                // name, score grouped in threes and five upgrade icons decoded
                                // from the record data.
                                int lineHeight = fontSet[3].getHeight();
                                color = 1;
                                String emptyName = texts.getString(164);
                                PakImage levelIcon = resources.getImage(43);
                                int firstRow;
                                // firstRow never goes past 10 - pageRows, the last full page of
                                // ten ranks.
                                int endRow = (firstRow = Math.min(scrollFirst, 10 - pageRows)) + pageRows;
                                int records = currentProps.getRecordCount();
                                byte[] data = currentProps.getRecordData();
                                int pos = 0;
                                // Record data is a length byte followed by that many bytes per
                                // record; this skips the records above the visible page.
                                for (int row = 0; row < firstRow && row < records; row++) {
                                    byte size = data[pos++];
                                    pos += size;
                                }
                                int firstRank;
                                if (records > 0) {
                                    // The rank of record 0 comes from currentProps.getValue(0), so
                                    // later rows count up from it; an empty result starts at 1.
                                    firstRank = Integer.parseInt(currentProps.getValue(0));
                                } else {
                                    firstRank = 1;
                                }
                                for (int row = firstRow; row < endRow; row++) {
                                    int rowY = y + (row - firstRow) * (28 + rowGap);
                                    int filled;
                                    String name = (filled = row < records ? 1 : 0) != 0 ? currentProps.getUserName(row)
                                            : emptyName;
                                    int current;
                                    // The current profile's row gets a filled background and
                                    // swapped font and colours, but only on the personal ranking
                                    // view (highlightCurrent).
                                    if ((current = highlightCurrent && filled != 0
                                            && game.findProfile(name) == game.currentProfile ? 1 : 0) != 0) {
                                        graphics.setColor(108, 10, 5);
                                        graphics.fillRect(x, rowY - rowGap / 2, width, 28 + rowGap + 1);
                                    }
                                    String rank = new StringBuffer().append(row + firstRank).append(".").toString();
                                    BitmapFont rankFont;
                                    (rankFont = fontSet[current != 0 ? 2 : 0]).drawString(graphics, rank, x + 4 + 0,
                                            rowY + lineHeight, 36, -1);
                                    int rankWidth = rankFont.stringWidth(rank);
                                    BitmapFont nameFont = fontSet[3];
                                    color = current != 0 ? 1 : 0;
                                    nameFont.drawString(graphics, name, x + 4 + rankWidth + 5, rowY + lineHeight, 36,
                                            color);
                                    if (filled != 0) {
                                        BitmapFont scoreFont = fontSet[3];
                                        color = current != 0 ? 0 : 1;
                                        drawGroupedNumber(graphics, x + width - 4, rowY + 28 - scoreFont.getHeight() - 2,
                                                scoreFont, color, currentProps.getScore(row), 2);
                                        int levelBits = 0;
                                        byte size;
                                        // Little-endian level bits of the record.
                                        for (int index = (size = data[pos++]) - 1; index >= 0; index--) {
                                            int shifted;
                                            levelBits = (shifted = levelBits << 8) + (data[pos + index] & 0xff);
                                        }
                                        // pos advances only for filled rows, so records are
                                        // consumed in order, in step with the rows drawn.
                                        pos += size;
                                        int[] levels = GameCanvas.decodeLevels((short) levelBits);
                                        for (int icon = 0; icon < 5; icon++) {
                                            levelIcon.drawFrame(graphics, x + 4 + icon * (levelIcon.width + 1),
                                                    rowY + 28 - levelIcon.height, getItemFrame(icon, levels[icon]), 20);
                                        }
                                    }
                                }
                                // Separators are drawn after all rows so that the filled
                                // background of the current row does not cover them.
                                for (int row = firstRow; row < endRow; row++) {
                                    drawSeparator(graphics, x + 2, y + (row - firstRow) * (28 + rowGap) + 28 + rowGap / 2,
                                            width - 4, 1);
                                }
                                continue;
                            }
                        default:
                            fonts[2].drawString(graphics, texts.getString(resourceId), x, y, anchor, 0);
                            continue;
                    }
                case 2:
                    switch (flags[1]) {
                        case 34:
                            {
                                // Type 34: text field. Image 41 is used while editing, 42 when
                                // selected but not editing, and 40 otherwise. The box is drawn as
                                // a left cap, a tiled middle and a right cap, with the cap and gap
                                // widths depending on the image. The text is centred, and the
                                // label text resourceId is drawn right-aligned just left of the
                                // box.
                                PakImage box;
                                int edge;
                                int gap;
                                if (item == selectedIndex) {
                                    if (keyRepeatState == 1) {
                                        box = resources.getImage(41);
                                    } else {
                                        box = resources.getImage(42);
                                    }
                                    edge = 2;
                                    gap = 3;
                                } else {
                                    box = resources.getImage(40);
                                    edge = 3;
                                    gap = 1;
                                }
                                box.drawRegion(graphics, x, y, 0, 0, edge, height, 20);
                                box.drawTiled(graphics, x + edge, y, width - edge * 2, height, edge, 0, gap, height);
                                box.drawRegion(graphics, x + width - edge, y, edge + gap, 0, edge, height, 20);
                                BitmapFont font = fontSet[3];
                                int padding = 0;
                                String text = (String) itemValues[item];
                                int textWidth = font.stringWidth(text);
                                font.drawString(graphics, (String) itemValues[item], x + (width - textWidth) / 2,
                                        y + height / 2 - 2, 6, 0);
                                font.drawString(graphics, texts.getString(resourceId), x - 0, y + height / 2 - 2 + 1, 10,
                                        0);
                                int innerHeight = height - 1 - 3;
                                // For 800 ms after a key press, the last character is redrawn in
                                // colour 1 on a white block, which shows which character a
                                // repeated press would change.
                                if (GameCanvas.currentTime() - lastKeyTime < 800L && text.length() > 0
                                        && item == selectedIndex) {
                                    String lastChar = text.substring(text.length() - 1);
                                    int charWidth = font.stringWidth(lastChar);
                                    int charX = x + (width - textWidth) / 2 + textWidth - charWidth;
                                    graphics.setColor(16777215);
                                    graphics.fillRect(charX, y + 3, charWidth + 1, innerHeight - 2);
                                    fontSet[3].drawString(graphics, lastChar, charX, y + height / 2 - 2, 6, 1);
                                }
                                // The edit cursor is drawn on 4 of every 10 frames (counter values
                                // 6 to 9), which makes it blink; update keeps requesting repaints
                                // while editing.
                                if (item == selectedIndex && keyRepeatState == 1 && GameCanvas.frameCounter % 10 > 5) {
                                    graphics.setColor(16777215);
                                    graphics.drawLine(x + (width - textWidth) / 2 + textWidth, y + 3,
                                            x + (width - textWidth) / 2 + textWidth, y + innerHeight);
                                }
                                continue;
                            }
                        case 35:
                            {
                                // Type 35: pre-wrapped lines from a String[], drawn from
                                // scrollFirst for one page after clampScroll has settled the
                                // position.
                                BitmapFont font = fonts[3];
                                String[] lines = (String[]) itemValues[item];
                                int start = 0;
                                int count = lines.length;
                                if (flags[1] == 35) {
                                    clampScroll();
                                    count = Math.min((start = scrollFirst) + pageSize, lines.length);
                                }
                                for (int line = start; line < count; line++) {
                                    font.drawString(graphics, lines[line], x, y, anchor, 0);
                                    y += font.getHeight();
                                }
                                continue;
                            }
                        default:
                            {
                                // Any other kind-2 type: text wrapped to the item width (font 2
                                // for type 32, font 3 otherwise). When the lines would overflow
                                // the item height, line spacing is squeezed to height / count.
                                String text = resourceId == -1 ? (String) itemValues[item] : texts.getString(resourceId);
                                BitmapFont font;
                                switch (flags[1]) {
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
                                String[] lines;
                                int count = (lines = TextBundle.wrapText(text, font, width)).length;
                                int lineHeight = font.getHeight();
                                if (height != -1 && count * lineHeight > height) {
                                    lineHeight = height / count;
                                }
                                // VCENTER is cleared and applied by hand for the whole block of
                                // lines. With height -1, the block is centred on y.
                                if ((anchor & 2) != 0) {
                                    anchor ^= 2;
                                    if (height != -1) {
                                        y += (height - count * lineHeight) / 2;
                                    } else {
                                        y += (0 - count * lineHeight) / 2;
                                    }
                                }
                                for (int line = 0; line < count; line++) {
                                    font.drawString(graphics, lines[line], x, y, anchor, 0);
                                    y += lineHeight;
                                }
                                continue;
                            }
                    }
                default:
                    break;
            }
        }
        // The right soft-key image is drawn on every screen but the intro, and the left one is
        // also left out on screens 15, 21 to 25, 32, 33 and 39.
        if (screenId != 1) {
            if (screenId != 32 && screenId != 33 && screenId != 39 && screenId != 15
                    && (screenId < 21 || screenId > 25)) {
                resources.getImage(60).draw(graphics, margin, bottomMargin, 36);
            }
            resources.getImage(59).draw(graphics, GameCanvas.screenWidth - margin, bottomMargin, 40);
        }
        drawSparkles(graphics);
    }

    /**
     * Builds screen 2 (main menu), 3 (game selection with picture, ratings and total score) or 4
     * (a yes/no question with yes preselected when sound is on). Each clears the previous items
     * first.
     */
    public final void showMainScreen(int screen, int selection) {
        screenId = screen;
        clearItems();
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 2:
                {
                    addLogo();
                    // Centres the seven 16-pixel entries (112 pixels) between the 60-pixel logo
                    // area and a 15-pixel bottom strip.
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 112) / 2;
                    int offset = 0;
                    selectedIndex = addItem(1, 1, 50, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    // Continue is added disabled when there is no saved game; with selection 0 and
                    // a saved game it starts focused.
                    boolean canContinue = GameCanvas.instance.hasSavedGame();
                    int continueItem = addItem(1, 1, 51, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1,
                            canContinue);
                    if (selection == 0 && canContinue) {
                        selectedIndex = continueItem;
                    }
                    y += 16;
                    addItem(1, 1, 52, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 72, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 53, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 54, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 55, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, true);
                    // The background is painted into the buffer here as well, before the item
                    // paint.
                    drawFramedBackground(GameCanvas.bufferGraphics);
                    return;
                }
            case 3:
                {
                    addScreenTitle(48);
                    // The selector starts at the canvas's current game type and is the focused
                    // item.
                    selectedIndex = addGameSelector(GameCanvas.instance.gameType, false);
                    int offsetX = 0;
                    int offsetY = 0;
                    addItem(0, 23, 20, 17, 82, -1, -1, 0, false);
                    PakImage star = resources.getImage(37);
                    int starsX = GameCanvas.screenWidth - 60;
                    int rowHeight = fonts[0].getHeight() + star.height + 2;
                    addItem(0, 24, 119, starsX, 64, -1, -1, 0, false);
                    int rowY = 64 + rowHeight;
                    addItem(0, 24, 120, starsX, rowY, -1, -1, 0, false);
                    addItem(0, 24, 121, starsX, rowY + rowHeight, -1, -1, 0, false);
                    // Anchor 96 combines the 0x40 value placement of type 100 with the BOTTOM bit,
                    // so the row ends 4 pixels above the bottom strip.
                    addItemWithValue(1, 100, 141, 7, GameCanvas.screenHeight - 15 - 4, -1, -1, 96, false,
                            Integer.toString(GameCanvas.instance.totalScore));
                    return;
                }
            case 4:
                {
                    addItem(2, 33, 174, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3,
                            GameCanvas.screenWidth - 3, 90, 17, false);
                    addYesNo(44, 45, GameCanvas.instance.soundOn);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Called once per tick: handles every event queued on the canvas since the last tick, runs
     * sparkle timing, keeps repaint going for the cursor blink and advances the spinner on screen
     * 39. Any exception is caught and dropped, so one bad event ends the rest of this tick without
     * leaving the method.
     */
    public final void update() {
        try {
            try {
                for (int event = GameCanvas.eventStart; event < GameCanvas.eventEnd; event++) {
                    handleEvent(GameCanvas.eventTypes[event], GameCanvas.eventArgs1[event],
                            GameCanvas.eventArgs2[event]);
                }
                updateSparkles();
                // The edit cursor blinks on frame counts, so the screen is repainted every tick
                // while a field is being edited.
                if (selectedIndex != -1 && itemFlags[selectedIndex][1] == 34 && keyRepeatState == 1) {
                    invalidate(selectedIndex);
                }
                // The spinner moves one frame per tick and wraps at image 45's frame count.
                if (screenId == 39) {
                    int frame = (Integer) itemValues[countItem];
                    frame++;
                    if (frame >= resources.getImage(45).frameCount) {
                        frame = 0;
                    }
                    itemValues[countItem] = new Integer(frame);
                    invalidate(countItem);
                }
            } catch (Exception e) {}
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stores a held action and key code. While one is pending, new input is ignored, so the first
     * held key wins until releaseInput.
     */
    public final void queueInput(int pointerX, int pointerY) {
        if (!inputPending) {
            this.pointerX = pointerX;
            this.pointerY = pointerY;
            inputPending = true;
        }
    }

    /**
     * Ends the held input and resets the repeat timing, so the next press acts at once.
     */
    public final void releaseInput() {
        inputPending = false;
        blinkFirst = true;
        pointerTime = 0L;
    }

    /**
     * Acts on the held input with key repeat. The first call acts at once, the next waits 450 ms
     * and later ones 150 ms each, until releaseInput. Example: holding for 1 s acts at 0, 450,
     * 600, 750 and 900 ms. Some branches clear inputPending themselves, so select and back act
     * once per press.
     */
    public final void processInput() {
        long now = System.currentTimeMillis();
        long delay = blinkOn ? 450L : 150L;
        if (inputPending && now - pointerTime > delay) {
            if (blinkFirst) {
                blinkFirst = false;
                blinkOn = true;
            } else {
                blinkOn = false;
            }
            pointerTime = now;
            int action = this.pointerX;
            int keyCode = this.pointerY;
            int handled = 1;
            if (selectedIndex != -1) {
                // On the rule screen, left, right and select all flip the switch under the cursor.
                // Other items there fall through to normal handling.
                if (screenId == 12 && (action == 1002 || action == 1003 || action == 1008)) {
                    switch (itemFlags[selectedIndex][1]) {
                        case 6:
                            toggleA = !toggleA;
                            break;
                        case 7:
                            toggleB = !toggleB;
                            break;
                        case 8:
                            toggleC = !toggleC;
                            break;
                        case 9:
                            autoMove = !autoMove;
                            break;
                        case 10:
                            toggleE = !toggleE;
                            break;
                        case 11:
                            toggleF = !toggleF;
                            break;
                        default:
                            handled = 0;
                            break;
                    }
                    if (handled != 0) {
                        updateRuleLabels();
                    }
                } else if (itemFlags[selectedIndex][1] == 34) {
                    handled = 0;
                    // While editing, each backspace drops one character and ends any multi-tap
                    // cycle. Backspace on an empty field leaves edit mode instead.
                    if (action == 1009 && keyRepeatState == 1) {
                        String text;
                        int length;
                        if ((length = (text = (String) itemValues[selectedIndex]).length()) > 0) {
                            itemValues[selectedIndex] = text.substring(0, length - 1);
                            lastKeyTime = 0L;
                        } else {
                            keyRepeatState = 0;
                            invalidate(selectedIndex);
                            if (screenId == 35) {
                                updateLoginButton();
                            }
                        }
                        handled = 1;
                    } else if (typeKey(keyCode, selectedIndex)) {
                        handled = 1;
                    }
                    if (handled != 0 && screenId == 35) {
                        updateLoginButton();
                    }
                } else {
                    handled = 0;
                }
                if (handled != 0) {
                    return;
                }
            } else if (screenId == 1) {
                GameCanvas.postEvent(20, action, -1);
                inputPending = false;
                return;
            }
            // 1000 and 1001 move the focus or list row back and forward, 1002 and 1003 step values
            // down and up or scroll by a page, 1008 activates the item, and 1009 posts the back
            // event.
            keys: switch (action) {
                case 1000:
                    if (selectedIndex == -1) {
                        return;
                    }
                    switch (itemFlags[selectedIndex][1]) {
                        case 0:
                            // List rows stop at 0 without wrapping; the break goes on to scrollTo,
                            // which keeps a linked scroll bar in step.
                            if (--listSelection < 0) {
                                listSelection = 0;
                            }
                            break;
                        case 22:
                            this.optionIndex = Math.max(this.optionIndex - 1, 0);
                            // On screen 13 the selector rebuilds the rule rows for the new option;
                            // the early return skips scrolling.
                            if (screenId == 13) {
                                buildRuleOptions(this.optionIndex, false);
                                return;
                            }
                            break keys;
                        case 27:
                            break;
                        // Leaving a text field ends edit mode and then falls into the focus search
                        // below.
                        case 34:
                            keyRepeatState = 0;
                            lastKeyTime = 0L;
                        default:
                            {
                                // Walks backwards, wrapping from 0 to the last item, to the
                                // nearest selectable item. If the walk returns to the start, the
                                // focus stays where it is.
                                int found = 0;
                                int candidate = selectedIndex;
                                do {
                                    if (--candidate < 0) {
                                        candidate = itemCount - 1;
                                    }
                                    if (itemFlags[candidate][3] != 0) {
                                        found = 1;
                                    }
                                } while (found == 0 && candidate != selectedIndex);
                                if (selectedIndex != candidate) {
                                    int previous = selectedIndex;
                                    selectedIndex = candidate;
                                    invalidate(previous);
                                    invalidate(candidate);
                                    return;
                                }
                                break keys;
                            }
                    }
                    scrollTo(scrollPos - 1);
                    return;
                case 1001:
                    if (selectedIndex == -1) {
                        return;
                    }
                    switch (itemFlags[selectedIndex][1]) {
                        case 0:
                            {
                                int rows = (Integer) itemValues[selectedIndex];
                                if (++listSelection >= rows) {
                                    listSelection = rows - 1;
                                }
                                break;
                            }
                        case 22:
                            this.optionIndex = Math.min(11, this.optionIndex + 1);
                            if (screenId == 13) {
                                buildRuleOptions(this.optionIndex, false);
                                return;
                            }
                            break keys;
                        case 27:
                            break;
                        case 34:
                            keyRepeatState = 0;
                            lastKeyTime = 0L;
                        default:
                            {
                                int found = 0;
                                int candidate = selectedIndex;
                                do {
                                    candidate++;
                                    if (candidate >= itemCount) {
                                        candidate = 0;
                                    }
                                    if (itemFlags[candidate][3] != 0) {
                                        found = 1;
                                    }
                                } while (found == 0 && candidate != selectedIndex);
                                if (selectedIndex != candidate) {
                                    int previous = selectedIndex;
                                    selectedIndex = candidate;
                                    invalidate(previous);
                                    invalidate(candidate);
                                    return;
                                }
                                break keys;
                            }
                    }
                    scrollTo(scrollPos + 1);
                    return;
                case 1002:
                    if (selectedIndex == -1) {
                        return;
                    }
                    switch (itemFlags[selectedIndex][1]) {
                        // Fall-through is intended: paging a list also moves the scroll bar by a
                        // page.
                        case 0:
                            listSelection -= visibleRows;
                            if (listSelection < 0) {
                                listSelection = 0;
                            }
                        case 27:
                            // A page step is pageSize - 1 rows, so one row of the previous view
                            // stays on screen.
                            scrollTo(scrollPos - pageSize + 1);
                            break;
                        case 3:
                            if (--difficultyIndex < 0) {
                                difficultyIndex = 2;
                            }
                            updateDifficultyLabels();
                            break;
                        case 4:
                            optionFlagA = !optionFlagA;
                            updateDifficultyLabels();
                            break;
                        case 5:
                            optionFlagB = !optionFlagB;
                            updateDifficultyLabels();
                            break;
                        case 12:
                            // Stepping down from 0 wraps to maxBet. Example: with maxBet 90 and
                            // step 10, a left press at 0 gives 90 and a right press at 90 gives 0.
                            if (betValue > 0) {
                                betValue -= betStep;
                            } else {
                                betValue = maxBet;
                            }
                            invalidate(betItem);
                            break;
                        case 22:
                            this.optionIndex = Math.max(this.optionIndex - 1, 0);
                            if (screenId == 13) {
                                buildRuleOptions(this.optionIndex, false);
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 1003:
                    if (selectedIndex == -1) {
                        return;
                    }
                    switch (itemFlags[selectedIndex][1]) {
                        case 0:
                            {
                                int rows = (Integer) itemValues[selectedIndex];
                                listSelection += visibleRows;
                                if (listSelection >= rows) {
                                    listSelection = rows - 1;
                                }
                            }
                        case 27:
                            scrollTo(scrollPos + pageSize - 1);
                            break;
                        case 3:
                            if (++difficultyIndex >= 3) {
                                difficultyIndex = 0;
                            }
                            updateDifficultyLabels();
                            break;
                        case 4:
                            optionFlagA = !optionFlagA;
                            updateDifficultyLabels();
                            break;
                        case 5:
                            optionFlagB = !optionFlagB;
                            updateDifficultyLabels();
                            break;
                        case 12:
                            if (betValue + betStep <= maxBet) {
                                betValue += betStep;
                            } else {
                                betValue = 0;
                            }
                            invalidate(betItem);
                            break;
                        case 22:
                            this.optionIndex = Math.min(11, this.optionIndex + 1);
                            if (screenId == 13) {
                                buildRuleOptions(this.optionIndex, false);
                            }
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 1008:
                    {
                        if (selectedIndex == -1) {
                            inputPending = false;
                            return;
                        }
                        // Items that change a value here consume the select. Anything else
                        // activates the item by posting event 15 with a value that depends on the
                        // canvas state.
                        int consumed = 1;
                        switch (itemFlags[selectedIndex][1]) {
                            case 3:
                                if (++difficultyIndex >= 3) {
                                    difficultyIndex = 0;
                                }
                                updateDifficultyLabels();
                                break;
                            case 4:
                                optionFlagA = !optionFlagA;
                                updateDifficultyLabels();
                                break;
                            case 5:
                                optionFlagB = !optionFlagB;
                                updateDifficultyLabels();
                                break;
                            case 12:
                                if (betValue + betStep <= maxBet) {
                                    betValue += betStep;
                                } else {
                                    betValue = 0;
                                }
                                invalidate(betItem);
                                break;
                            case 34:
                                // Select toggles edit mode on a text field.
                                if (keyRepeatState == 1) {
                                    keyRepeatState = 0;
                                } else {
                                    keyRepeatState = 1;
                                }
                                invalidate(selectedIndex);
                                break;
                            default:
                                consumed = 0;
                                break;
                        }
                        if (consumed != 0) {
                            inputPending = false;
                            return;
                        }
                        GameCanvas game = GameCanvas.instance;
                        int value;
                        // The posted value depends on the screen: the selector's option on game
                        // selection, the upgrade index (text id minus 84) on the upgrades screen,
                        // the list row on the game list, and on profile lists the text id or, for
                        // rows without one, the row's position past focusOffset. Elsewhere it is
                        // the item's resource id.
                        switch (GameCanvas.instance.getState()) {
                            case 3:
                                value = this.optionIndex;
                                game.customStart = false;
                                break;
                            case 20:
                                value = itemFlags[selectedIndex][2] - 84;
                                break;
                            case 31:
                                value = listSelection;
                                break;
                            case 34:
                            case 40:
                                if ((value = itemFlags[selectedIndex][2]) == -1) {
                                    value = selectedIndex - focusOffset;
                                }
                                break;
                            default:
                                value = itemFlags[selectedIndex][2];
                                break;
                        }
                        GameCanvas.postEvent(15, value, -1);
                        inputPending = false;
                        return;
                    }
                case 1009:
                    GameCanvas.postEvent(20, 15, -1);
                    inputPending = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Leaves any online flow: clears the pending login, reloads the menu images, drops the screen
     * history and opens the main menu.
     */
    public final void returnToMainMenu() {
        GameCanvas game;
        (game = GameCanvas.instance).loginPending = false;
        resources.loadMenuImages(true);
        game.clearHistory();
        game.showScreen(2, 0, -1);
    }

    /**
     * Handles one event for the current canvas state. The back event (type 20, value 15) is
     * checked first; type 15 then carries the value of an activated item. Returns true when the
     * event was handled. While inDialog is set, everything goes to handleOnlineEvent.
     */
    public final boolean handleEvent(int type, int value, int extra) {
        if (inDialog) {
            return handleOnlineEvent(type, value, extra);
        }
        GameCanvas game;
        int state = (game = GameCanvas.instance).getState();
        if (type == 20 && value == 15) {
            switch (state) {
                case 1:
                case 4:
                    {
                        handleIntroEvent(type, value, extra);
                        return true;
                    }
                case 2:
                    game.quit();
                    return true;
                // Back from game selection returns to a fresh main menu and then falls into the
                // switch below, which ignores the event.
                case 3:
                    game.clearHistory();
                    game.showScreen(2, -1, -1);
                    break;
                case 17:
                    // Back from the rule-change question reopens the rule screen with the edited
                    // values kept; the added 10000 is the keep flag.
                    game.showScreen(12, pendingAction + 10000, -1);
                    return true;
                // State 46 passes the back event on to the switch below unhandled.
                case 46:
                    break;
                default:
                    game.popScreen(true);
                    return true;
            }
        }
        switch (state) {
            case 1:
            case 4:
                return handleIntroEvent(type, value, extra);
            case 2:
                if (type == 15) {
                    switch (value) {
                        case 50:
                            game.pushScreen(3, -1, true);
                            break;
                        case 51:
                            // Continue starts the saved game with -1 as the selected game;
                            // gameReady is cleared until the game has loaded.
                            game.customStart = false;
                            pendingAction = -1;
                            game.pendingState = 6;
                            GameCanvas.newGameRequested = true;
                            game.selectedGame = pendingAction;
                            GameCanvas.gameReady = false;
                            return true;
                        case 52:
                            game.pushScreen(20, -1, true);
                            break;
                        case 53:
                            game.pushScreen(5, -1, true);
                            break;
                        case 54:
                            game.pushScreen(30, -1, true);
                            break;
                        case 55:
                            game.quit();
                            break;
                        case 72:
                            game.pushScreen(10, -1, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 3:
                if (type == 15) {
                    // The selected game index from the selector becomes the game to start.
                    game.pendingState = 6;
                    GameCanvas.newGameRequested = true;
                    game.selectedGame = value;
                    GameCanvas.gameReady = false;
                    return true;
                }
                break;
            case 5:
                if (type == 15) {
                    game.suspendGame();
                    // Both leaderboard entries suspend the running game first.
                    if (value == 79) {
                        startOnlineAction(6);
                    } else if (value == 80) {
                        startOnlineAction(7);
                    }
                    return true;
                }
                break;
            case 10:
                if (type == 15) {
                    switch (value) {
                        case 59:
                        case 60:
                            game.debugMode = !game.debugMode;
                            updateSettingsLabels();
                            break;
                        case 61:
                        case 62:
                            {
                                boolean enabled = !game.soundOn;
                                game.soundOn = enabled;
                                // Turning sound on starts playback right away so the change can be
                                // heard.
                                if (enabled) {
                                    GameCanvas.getSoundPlayer().play(1, -1);
                                } else {
                                    GameCanvas.getSoundPlayer().stop();
                                }
                                updateSettingsLabels();
                                break;
                            }
                        case 64:
                            game.pushScreen(14, -1, true);
                            break;
                        case 65:
                            game.pushScreen(11, -1, true);
                            break;
                        case 66:
                            game.pushScreen(13, game.gameType, true);
                            break;
                        case 67:
                            game.pushScreen(32, game.gameType, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 11:
                if (type == 15) {
                    // Only confirm (42) stores the edited difficulty; any other choice just closes
                    // the screen.
                    if (value == 42) {
                        applyDifficulty();
                    }
                    GameCanvas.instance.popScreen(true);
                    return true;
                }
                break;
            case 12:
                if (type == 15 && value == 42) {
                    // Changing the rules of the game type that has a saved game asks first (screen
                    // 17), since the saved game may be restarted.
                    if (game.hasSavedGame() && game.gameType == pendingAction && rulesChanged()) {
                        game.showScreen(17, 173, -1);
                    } else {
                        applyRules();
                        game.saveSettings(-1);
                        game.showScreen(13, pendingAction, -1);
                    }
                    return true;
                }
                break;
            case 13:
                // Also reacts to event 20 with value 17, in addition to item activation.
                if (type != 15 && (type != 20 || value != 17)) {
                    break;
                }
                pendingAction = optionIndex;
                // Variants 3, 4, 5, 9, 10 and 11 have no switches, so their rule screen is not
                // opened.
                if (pendingAction != 4 && pendingAction != 5 && pendingAction != 3 && pendingAction != 9
                        && pendingAction != 10 && pendingAction != 11) {
                    game.pushScreen(12, pendingAction, true);
                }
                return true;
            case 14:
                if (type == 15) {
                    switch (value) {
                        case 68:
                            game.pushScreen(16, -1, true);
                            break;
                        case 69:
                            game.pushScreen(15, -1, true);
                            break;
                        case 70:
                            startOnlineAction(1);
                            break;
                        case 71:
                            startOnlineAction(5);
                            break;
                        case 77:
                            startOnlineAction(4);
                            break;
                        case 81:
                            startOnlineAction(3);
                            break;
                        case 82:
                            startOnlineAction(2);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 16:
                if (type == 15) {
                    // Text 44 is the yes entry of addYesNo(44, 45, ...), so only yes clears the
                    // statistics.
                    if (value == 44) {
                        game.resetStats();
                    }
                    game.popScreen(true);
                    return true;
                }
                break;
            case 17:
                if (type == 15) {
                    // Yes restarts the running game before the new rules are applied; either
                    // answer saves the settings and returns to the selector.
                    if (value == 44) {
                        GameCanvas.getGame().restart();
                        applyRules();
                    }
                    game.saveSettings(-1);
                    game.showScreen(13, pendingAction, -1);
                    return true;
                }
                break;
            case 20:
                if (type == 15) {
                    // The upgrade index (0 to 4) picks one of the detail screens 21 to 25.
                    game.pushScreen(21 + value, pendingAction, true);
                    return true;
                }
                break;
            case 30:
                if (type == 15) {
                    switch (value) {
                        case 73:
                            game.pushScreen(31, 0, true);
                            break;
                        case 74:
                            game.pushScreen(33, 7, true);
                            break;
                        case 75:
                            game.pushScreen(33, 8, true);
                            break;
                        case 76:
                            game.pushScreen(33, 9, true);
                            break;
                        case 83:
                            game.pushScreen(33, 11, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 31:
                if (type == 15) {
                    pendingAction = value;
                    game.pendingState = 6;
                    GameCanvas.newGameRequested = true;
                    game.selectedGame = value;
                    // Games started from this list set customStart; the selector path clears it.
                    game.customStart = true;
                    GameCanvas.gameReady = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Empties the screen: stops every sparkle area, forgets the saved count and the focus, resets
     * the item table and requests a repaint. inGameMenu is cleared here and set again only by
     * showPauseScreen.
     */
    public final void clearItems() {
        for (int area = 0; area < sparkleCount; area++) {
            sparkleSteps[area] = 0;
        }
        sparkleCount = 0;
        savedSelection = -1;
        selectedIndex = -1;
        itemCount = 0;
        needsRedraw = true;
        inGameMenu = false;
    }

    /**
     * Builds the settings menu (10), difficulty (11), rule editor (12), rule browser (13), online
     * menu (14), statistics table (15), reset question (16) and rule-change question (17).
     */
    public final void showOptionsScreen(int screen, int selection) {
        screenId = screen;
        clearItems();
        GameCanvas game = GameCanvas.instance;
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 10:
                {
                    addLogo();
                    // 96 pixels is six 16-pixel entries centred under the logo.
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 96) / 2;
                    int offset = 0;
                    soundItem = selectedIndex = addItem(1, 1, 61, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight,
                            1, true);
                    y += 16;
                    addItem(1, 1, 64, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 65, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 66, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    debugItem = addItem(1, 1, 59, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 67, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, true);
                    updateSettingsLabels();
                    return;
                }
            case 11:
                {
                    addScreenTitle(65);
                    int lineHeight = resources.getFonts()[3].getHeight();
                    int offset = 0;
                    addItem(1, -1, 122, GameCanvas.screenWidth / 2, 30, -1, -1, 17, false);
                    int y = 30 + (5 + lineHeight);
                    difficultyButton = addItem(0, -1, 32, GameCanvas.screenWidth / 2, y, -1, -1, 17, false);
                    y += resources.getImage(32).height - 1;
                    // The edit copies start from the canvas values and are written back only by
                    // applyDifficulty.
                    difficultyIndex = game.difficulty;
                    optionFlagA = game.optionA;
                    optionFlagB = game.optionB;
                    selectedIndex = difficultyRow = addItem(1, 3, 37, GameCanvas.screenWidth / 2, y, itemWidth,
                            itemHeight, 17, true);
                    y += 15 + lineHeight;
                    // Half of the space left below the two option rows; 1.5 times it separates the
                    // last row from the confirm entry.
                    int spacing = (GameCanvas.screenHeight - y - 15 - lineHeight - 10) / 2;
                    addItem(1, -1, 123, GameCanvas.screenWidth / 2, y, -1, -1, 24, false);
                    // The item of type 5 toggles optionFlagB in processInput, and
                    // updateDifficultyLabels shows that flag on it, so the pairing stays
                    // consistent.
                    flagAItem = addItem(1, 5, 40, 2 * GameCanvas.screenWidth / 3, y, itemWidth, itemHeight, 17, true);
                    y += lineHeight;
                    addItem(1, -1, 154, GameCanvas.screenWidth / 2, y, -1, -1, 24, false);
                    flagBItem = addItem(1, 4, 40, 2 * GameCanvas.screenWidth / 3, y, itemWidth, itemHeight, 17, true);
                    y += 3 * spacing / 2;
                    addItem(1, 1, 42, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 17, true);
                    updateDifficultyLabels();
                    return;
                }
            case 12:
                {
                    addScreenTitle(49);
                    int option = selection;
                    // A selection of 10000 or more is reduced only for the selector;
                    // buildRuleOptions receives it unchanged so it knows to keep the edited
                    // values.
                    if (selection >= 10000) {
                        option -= 10000;
                    }
                    addGameSelector(option, true);
                    addItem(1, 1, 42, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 15 - 5, itemWidth,
                            itemHeight, 17, true);
                    buildRuleOptions(selection, true);
                    return;
                }
            case 13:
                addScreenTitle(49);
                // Screen 13 records the item count after the selector, so every later
                // buildRuleOptions call truncates back to it and replaces only the rule rows.
                selectedIndex = addGameSelector(selection, false);
                saveItemCount();
                buildRuleOptions(selection, false);
                return;
            case 14:
                {
                    addLogo();
                    // The menu has seven entries when no profile exists (with the create entry)
                    // and six otherwise; the offset centres whichever count is shown.
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 16 * (game.noProfile() ? 7 : 6)) / 2;
                    int offset = 0;
                    selectedIndex = addItem(1, 1, 69, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 82, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 77, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 81, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 68, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    // The profile-dependent entry (71) is disabled until a profile exists.
                    addItem(1, 1, 71, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, !game.noProfile());
                    if (game.noProfile()) {
                        addItem(1, 1, 70, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, true);
                        return;
                    }
                    break;
                }
            case 15:
                {
                    addScreenTitle(69);
                    int lineHeight = resources.getFonts()[0].getHeight();
                    int offset = 0;
                    int tableHeight = GameCanvas.screenHeight - 16 - 15;
                    addItem(1, 2, -1, 0, 16, GameCanvas.screenWidth, tableHeight, 33, false);
                    // The page size is the whole 16-pixel rows that fit below the header, minus
                    // one for the totals line.
                    selectedIndex = addScroller(12, (tableHeight - lineHeight) / 16 - 1, true);
                    return;
                }
            case 16:
                {
                    addScreenTitle(68);
                    addItem(2, 33, 170, GameCanvas.screenWidth / 2, 20, GameCanvas.screenWidth - 6, 90, 3, false);
                    int offsetX = 0;
                    int offsetY = 0;
                    addItem(1, 1, 44, GameCanvas.screenWidth / 2, 113, itemWidth, itemHeight, 1, true);
                    selectedIndex = addItem(1, 1, 45, GameCanvas.screenWidth / 2, 129, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 17:
                // The question text id is the selection, e.g. 173 when coming from the rule
                // screen.
                addQuestion(72, selection, false, null);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the switch rows for a variant below the summary item and loads the switch values from
     * the canvas, unless variant carries the 10000 keep flag. With select, the first switch gets
     * focus. Ends by refreshing the labels and the summary.
     */
    private final void buildRuleOptions(int variant, boolean select) {
        BitmapFont font = resources.getFonts()[3];
        TextBundle texts = resources.getTexts()[0];
        GameCanvas game = GameCanvas.instance;
        int lineHeight;
        int rowHeight;
        // Rows are the font height minus 3 plus 4 apart, and the area holds three rows. Example:
        // font height 12 gives rowHeight 13 and areaHeight 39.
        int areaHeight = (rowHeight = (lineHeight = font.getHeight() - 3) + 4) * 3;
        int valueX = 7 * GameCanvas.screenWidth / 10;
        // Drops rows from a previous call on screen 13; on screen 12 nothing is saved and nothing
        // is dropped.
        restoreItemCount();
        // Clearing every switch index stops updateRuleLabels from touching rows of a previous
        // variant.
        toggleFItem = -1;
        toggleBItem = -1;
        autoMoveItem = -1;
        toggleAItem = -1;
        toggleEItem = -1;
        toggleCItem = -1;
        hintLevel = -1;
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        int keepValues = 0;
        if (variant >= 10000) {
            keepValues = 1;
            variant -= 10000;
        }
        // The summary item spans two lines of font 2 plus 2 pixels; its values come from
        // updateRuleLabels.
        titleItem = addItem(1, 18, -1, 8, 65, GameCanvas.screenWidth - 16, fonts[2].getHeight() * 2 + 2, 17, false);
        switch (variant) {
            case 0:
                {
                    // Fewer rows are centred in the three-row area starting at y 110.
                    int y = 110 + (areaHeight - rowHeight * 3) / 2;
                    // Labels are right-aligned to end at x 30, but never start left of x 8.
                    addItem(1, -1, 29, Math.max(30 - font.stringWidth(texts.getString(29)), 8), y, -1, -1, 20, false);
                    toggleAItem = addItem(1, 6, 40, valueX, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = toggleAItem;
                    }
                    y += rowHeight;
                    addItem(1, -1, 33, Math.max(30 - font.stringWidth(texts.getString(33)), 8), y, -1, -1, 20, false);
                    toggleBItem = addItem(1, 7, 34, valueX + 3, y, itemWidth, itemHeight, 17, true);
                    y += rowHeight;
                    addItem(1, -1, 30, Math.max(30 - font.stringWidth(texts.getString(30)), 8), y, -1, -1, 20, false);
                    toggleCItem = addItem(1, 8, 31, valueX, y, itemWidth, itemHeight, 17, true);
                    // The values are loaded only when not reopened with the keep flag, so edits
                    // survive the round trip through the confirmation screen.
                    if (keepValues == 0) {
                        toggleA = game.rule0A;
                        toggleB = game.rule0B;
                        toggleC = game.rule0C;
                    }
                    break;
                }
            case 1:
                {
                    int y = 110 + (areaHeight - rowHeight * 2) / 2;
                    addItem(1, -1, 25, Math.max(30 - font.stringWidth(texts.getString(25)), 8), y, -1, -1, 20, false);
                    autoMoveItem = addItem(1, 9, 26, valueX, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = autoMoveItem;
                    }
                    y += rowHeight;
                    addItem(1, -1, 29, Math.max(30 - font.stringWidth(texts.getString(29)), 8), y, -1, -1, 20, false);
                    toggleAItem = addItem(1, 6, 40, valueX, y, itemWidth, itemHeight, 17, true);
                    if (keepValues == 0) {
                        autoMove = game.rule1Auto;
                        toggleA = game.rule1A;
                    }
                    break;
                }
            case 2:
                {
                    int y = 110 + (areaHeight - rowHeight) / 2;
                    addItem(1, -1, 30, Math.max(30 - font.stringWidth(texts.getString(30)), 8), y, -1, -1, 20, false);
                    toggleCItem = addItem(1, 8, 31, valueX, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = toggleCItem;
                    }
                    if (keepValues == 0) {
                        toggleC = game.rule2C;
                    }
                    break;
                }
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
                {
                    // Variants without switches show a single centred text instead.
                    int y = 110 + areaHeight / 2;
                    addItem(1, 14, 118, GameCanvas.screenWidth / 2, y, -1, -1, 17, false);
                    break;
                }
            case 6:
                {
                    int y = 110 + (areaHeight - rowHeight) / 2;
                    addItem(1, -1, 36, Math.max(30 - font.stringWidth(texts.getString(36)), 8), y, -1, -1, 20, false);
                    toggleEItem = addItem(1, 10, 40, valueX + 10, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = toggleEItem;
                    }
                    if (keepValues == 0) {
                        toggleE = game.rule6E;
                    }
                    break;
                }
            case 7:
                {
                    int y = 110 + (areaHeight - rowHeight) / 2;
                    addItem(1, -1, 29, Math.max(30 - font.stringWidth(texts.getString(29)), 8), y, -1, -1, 20, false);
                    toggleAItem = addItem(1, 6, 40, valueX, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = toggleAItem;
                    }
                    if (keepValues == 0) {
                        toggleA = game.rule7A;
                    }
                    break;
                }
            case 8:
                {
                    int y = 110 + (areaHeight - rowHeight) / 2;
                    addItem(1, -1, 25, Math.max(30 - font.stringWidth(texts.getString(25)), 8), y, -1, -1, 20, false);
                    toggleFItem = addItem(1, 11, 26, valueX, y, itemWidth, itemHeight, 17, true);
                    if (select) {
                        selectedIndex = toggleFItem;
                    }
                    if (keepValues == 0) {
                        toggleF = game.rule8F;
                    }
                    break;
                }
            default:
                break;
        }
        updateRuleLabels();
        needsRedraw = true;
    }

    public final void updateSettingsLabels() {
        // Text ids 61/62 and 59/60 are the on/off forms of the sound and debug entries;
        // handleEvent treats both forms of each the same.
        itemFlags[soundItem][2] = GameCanvas.instance.soundOn ? 61 : 62;
        invalidate(soundItem);
        itemFlags[debugItem][2] = GameCanvas.instance.debugMode ? 59 : 60;
        invalidate(debugItem);
    }

    public final void updateDifficultyLabels() {
        itemFlags[difficultyButton][2] = 32 + difficultyIndex;
        invalidate(difficultyButton);
        itemFlags[difficultyRow][2] = 37 + difficultyIndex;
        invalidate(difficultyRow);
        // flagAItem (type 5) shows optionFlagB and flagBItem (type 4) shows optionFlagA, matching
        // which flag each type toggles in processInput.
        itemFlags[flagAItem][2] = optionFlagB ? 40 : 41;
        invalidate(flagAItem);
        itemFlags[flagBItem][2] = optionFlagA ? 40 : 41;
        invalidate(flagBItem);
    }

    public final void applyDifficulty() {
        // The only place the edited difficulty reaches the canvas; closing the screen any other
        // way discards it.
        GameCanvas game;
        (game = GameCanvas.instance).difficulty = difficultyIndex;
        game.optionB = optionFlagB;
        game.optionA = optionFlagA;
    }

    // Applies the edited rules just long enough to look up their stats, then restores the saved ones.
    public final void updateRuleLabels() {
        GameCanvas game;
        boolean rule0A = (game = GameCanvas.instance).rule0A;
        boolean rule0C = game.rule0C;
        boolean rule0B = game.rule0B;
        boolean rule1Auto = game.rule1Auto;
        boolean rule1A = game.rule1A;
        boolean rule2C = game.rule2C;
        boolean rule6E = game.rule6E;
        boolean rule7A = game.rule7A;
        boolean rule8F = game.rule8F;
        applyRules();
        // getRuleSet reads the canvas flags, which hold the edited values only between applyRules
        // and the restore below; optionIndex gives the variant on screen.
        int ruleSet = getRuleSet(optionIndex);
        game.rule0A = rule0A;
        game.rule0C = rule0C;
        game.rule0B = rule0B;
        game.rule1Auto = rule1Auto;
        game.rule1A = rule1A;
        game.rule2C = rule2C;
        game.rule6E = rule6E;
        game.rule7A = rule7A;
        game.rule8F = rule8F;
        topStat = GameData.ruleStats[ruleSet][0];
        bottomStat = GameData.ruleStats[ruleSet][1];
        if (toggleFItem != -1) {
            itemFlags[toggleFItem][2] = this.toggleF ? 28 : 26;
            invalidate(toggleFItem);
        }
        if (toggleBItem != -1) {
            itemFlags[toggleBItem][2] = toggleB ? 34 : 35;
            invalidate(toggleBItem);
        }
        if (autoMoveItem != -1) {
            itemFlags[autoMoveItem][2] = autoMove ? 27 : 26;
            invalidate(autoMoveItem);
        }
        if (toggleAItem != -1) {
            itemFlags[toggleAItem][2] = this.toggleA ? 40 : 41;
            invalidate(toggleAItem);
        }
        if (toggleEItem != -1) {
            itemFlags[toggleEItem][2] = toggleE ? 40 : 41;
            invalidate(toggleEItem);
        }
        if (toggleCItem != -1) {
            itemFlags[toggleCItem][2] = toggleC ? 31 : 32;
            invalidate(toggleCItem);
        }
        // When the C switch is on, text 31 carries a hint level: 1 without a B switch or with B on
        // (text 34), and 3 with B off.
        if (toggleCItem != -1 && itemFlags[toggleCItem][2] == 31) {
            if (toggleBItem == -1) {
                hintLevel = 1;
            } else {
                if (itemFlags[toggleBItem][2] == 34) {
                    hintLevel = 1;
                } else {
                    hintLevel = 3;
                }
                invalidate(toggleBItem);
            }
            invalidate(toggleCItem);
        }
        invalidate(titleItem);
    }

    /**
     * Copies the edited switches into the canvas fields of the variant in optionIndex. Variants
     * without switches leave the canvas unchanged.
     */
    public final void applyRules() {
        GameCanvas game = GameCanvas.instance;
        switch (optionIndex) {
            case 0:
                game.rule0A = toggleA;
                game.rule0B = toggleB;
                game.rule0C = toggleC;
                return;
            case 1:
                game.rule1A = toggleA;
                game.rule1Auto = autoMove;
                return;
            case 2:
                game.rule2C = toggleC;
                return;
            case 6:
                game.rule6E = toggleE;
                return;
            case 7:
                game.rule7A = toggleA;
                return;
            case 8:
                game.rule8F = toggleF;
                break;
            default:
                break;
        }
    }

    /**
     * True when any edited switch of the variant in optionIndex differs from the canvas value;
     * variants without switches report no change.
     */
    public final boolean rulesChanged() {
        GameCanvas game = GameCanvas.instance;
        switch (optionIndex) {
            case 0:
                if (game.rule0A == toggleA && game.rule0B == toggleB && game.rule0C == toggleC) {
                    return false;
                }
                return true;
            case 1:
                if (game.rule1A == toggleA && game.rule1Auto == autoMove) {
                    return false;
                }
                return true;
            case 2:
                if (game.rule2C != toggleC) {
                    return true;
                }
                return false;
            case 6:
                if (game.rule6E != toggleE) {
                    return true;
                }
                return false;
            case 7:
                if (game.rule7A != toggleA) {
                    return true;
                }
                return false;
            case 8:
                if (game.rule8F != toggleF) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Builds the in-game menus: the pause menu (7), the bet screen (8) and a yes/no question (9).
     * They are drawn directly over the game, so the buffer repaint is switched off.
     */
    public final void showPauseScreen(int screen) {
        GameCanvas game;
        int variant = (game = GameCanvas.instance).variant;
        screenId = screen;
        clearItems();
        // clearItems has just set needsRedraw, but in-game menus paint every frame directly, so a
        // buffer rebuild would only redraw the game image area.
        needsRedraw = false;
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        betItem = -1;
        soundToggle = -1;
        debugToggle = -1;
        inGameMenu = true;
        switch (screen) {
            case 7:
                {
                    if (GameCanvas.screenHeight >= 130) {
                        // The variant name is shown as a title only on screens at least 130 pixels
                        // tall.
                        addTitleText(resources.getTexts()[0].getString(1 + variant));
                    }
                    // The same set of variants without rule switches as in handleEvent and
                    // buildRuleOptions; only the others get the rules entry.
                    int hasRules = variant != 4 && variant != 5 && variant != 3 && variant != 9 && variant != 10
                            && variant != 11 ? 1 : 0;
                    // Centres seven or six entries of 16 pixels below an 18-pixel top strip.
                    int y = 18 + (GameCanvas.screenHeight - 18 - 15 - 16 * (hasRules != 0 ? 7 : 6)) / 2;
                    int offset = 0;
                    selectedIndex = addItem(1, 1, 56, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 57, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 58, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    soundToggle = addItem(1, 1, 61, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    debugToggle = addItem(1, 1, 59, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    if (hasRules != 0) {
                        y += 16;
                        addItem(1, 1, 66, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    }
                    addItem(1, 1, 63, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, true);
                    break;
                }
            case 8:
                {
                    int offset = 0;
                    addItemWithValue(1, 100, 141, GameCanvas.screenWidth / 2, 20, -1, -1, 17, false,
                            Integer.toString(game.totalScore));
                    addItem(1, 19, -1, 8, 44, -1, -1, 17, false);
                    int y = 44 + resources.getFonts()[0].getHeight() * 4;
                    debugToggle = addItem(1, 1, 59, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 17, true);
                    y += 16;
                    addItem(1, -1, 138, GameCanvas.screenWidth / 2 - 20, y, -1, -1, 17, false);
                    selectedIndex = betItem = addItem(1, 12, -1, GameCanvas.screenWidth / 2 + 20, y, itemWidth,
                            itemHeight, 17, true);
                    y += 16;
                    int continueItem = addItem(1, 1, 139, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 17,
                            true);
                    int bet;
                    // Round the maximum bet down to a whole number of steps.
                    for (bet = 0; bet + betStep <= maxBet; bet += betStep) {}
                    // Rounds maxBet down to a multiple of betStep. Example: maxBet 95 with step 10
                    // becomes 90. betStep must be positive, or the loop never ends.
                    maxBet = bet;
                    // When not even one step fits, the bet row is made unselectable and the focus
                    // moves to the continue entry.
                    if (maxBet < betStep) {
                        selectedIndex = continueItem;
                        itemFlags[betItem][3] = 0;
                    }
                    betValue = 0;
                    break;
                }
            case 9:
                {
                    addItem(2, 33, 171, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            GameCanvas.screenWidth - 6, -1, 3, false);
                    addYesNo(44, 45, true);
                    break;
                }
            default:
                break;
        }
        updatePauseLabels();
    }

    /**
     * Refreshes the on/off texts of the pause menu. On the bet screen it also enables the bet row
     * only in debug mode with room for one step, and resets the bet to 0 when debug mode is off.
     */
    public final void updatePauseLabels() {
        GameCanvas game = GameCanvas.instance;
        if (soundToggle != -1) {
            itemFlags[soundToggle][2] = game.soundOn ? 61 : 62;
            invalidate(soundToggle);
        }
        if (debugToggle != -1) {
            boolean enabled = game.debugMode;
            itemFlags[debugToggle][2] = enabled ? 59 : 60;
            invalidate(debugToggle);
            if (betItem != -1) {
                if (!enabled) {
                    betValue = 0;
                }
                itemFlags[betItem][3] = enabled && maxBet >= betStep ? 1 : 0;
                invalidate(betItem);
            }
        }
    }

    /**
     * Must be called before showPauseScreen(8), which rounds maxBet down to whole steps.
     */
    public final void setBetRange(int maxBet, int betStep) {
        this.maxBet = maxBet;
        this.betStep = betStep;
    }

    /**
     * Builds the upgrades list (20) and the detail screens 21 to 25, one per upgrade, each adding
     * its own statistic rows below showItemInfo.
     */
    public final void showStatsScreen(int screen, int selection) {
        screenId = screen;
        itemCount = 0;
        clearItems();
        GameCanvas game = GameCanvas.instance;
        int panelTop = GameCanvas.screenHeight - 60;
        int lineHeight = resources.getFonts()[3].getHeight();
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 20:
                {
                    addScreenTitle(52);
                    int[] itemTexts = {84, 85, 86, 87, 88};
                    int[] unitTexts = {132, 133, 134, 136, 135};
                    addItem(0, 25, -1, 9, 130, GameCanvas.screenWidth - 6, 110, 0, false);
                    TextBundle texts = resources.getTexts()[0];
                    for (int upgrade = 0; upgrade < 5; upgrade++) {
                        int rowTop;
                        // Upgrade rows are 20 pixels apart from y 30, with the text centred in the
                        // row and raised 2 pixels.
                        int textY = (rowTop = 30 + 20 * upgrade) + (20 - lineHeight) / 2 - 2;
                        int level;
                        String info;
                        // When a next level exists, the row's value is that level's cost threshold
                        // followed by the unit text; at the last level it is text 146.
                        if ((level = game.itemLevels[upgrade]) < GameData.levelCounts[upgrade] - 1) {
                            String cost = Integer.toString(GameData.levelThresholds[upgrade][level + 1]);
                            info = new StringBuffer().append(cost).append(" ").append(texts.getString(unitTexts[upgrade]))
                                    .toString();
                        } else {
                            info = texts.getString(146);
                        }
                        int row = addItemWithValue(1, 13, itemTexts[upgrade], 3, textY, itemWidth, itemHeight, 4, true,
                                info);
                        if (upgrade == 0) {
                            selectedIndex = row;
                        }
                        // An upgrade not owned yet (level -1) gets a plain icon; owned ones get a
                        // sparkling icon through addImageItem.
                        if (game.itemLevels[upgrade] == -1) {
                            addItemWithValue(0, 29, 62, 28, 30 + 20 * upgrade, -1, -1, 0, false,
                                    new Integer(getItemFrame(upgrade, game.itemLevels[upgrade])));
                        } else {
                            addImageItem(0, 29, 62, 28, 30 + 20 * upgrade, 0, false,
                                    new Integer(getItemFrame(upgrade, game.itemLevels[upgrade])));
                        }
                    }
                    break;
                }
            case 21:
                {
                    showItemInfo(0, panelTop);
                    int type;
                    long lastTime;
                    // A lastTime of -1 means no time has been recorded; it is shown as 00:00 with
                    // the type-101 colour.
                    if (game.lastTime != -1L) {
                        type = 100;
                        lastTime = game.lastTime;
                    } else {
                        type = 101;
                        lastTime = 0L;
                    }
                    int y = panelTop + (40 - 2 * lineHeight) / 2 - 5;
                    addItemWithValue(1, type, 142, 8, y, -1, -1, 64, false, formatTime(lastTime, false));
                    addItemWithValue(1, 100, 143, 8, y + (lineHeight + 5), -1, -1, 64, false,
                            formatTime(game.bestTime, false));
                    return;
                }
            case 22:
                {
                    int titleHeight = resources.getFonts()[0].getHeight();
                    showItemInfo(1, GameCanvas.screenHeight - 30);
                    int offset = 0;
                    int won = 0;
                    // Counts the games won at least once among the 12.
                    for (int gameIndex = 0; gameIndex < 12; gameIndex++) {
                        if (game.wonCounts[gameIndex] > 0) {
                            won++;
                        }
                    }
                    addItemWithValue(1, 100, 196, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - titleHeight * 3,
                            -1, -1, 1, false, Integer.toString(won));
                    return;
                }
            case 23:
                {
                    int y = panelTop + (40 - lineHeight) / 2 + 12;
                    showItemInfo(2, y);
                    addItemWithValue(1, 100, 144, 8, y, -1, -1, 64, false, Integer.toString(game.highScore));
                    return;
                }
            case 24:
                {
                    showItemInfo(3, 123);
                    resources.getImage(39);
                    int offset = 0;
                    resources.getImage(39);
                    int offsetX = 0;
                    int offsetY = 0;
                    addItemWithValue(1, 100, 148, 8, 128, -1, -1, 64, false,
                            new StringBuffer().append(Integer.toString(game.winPercent)).append(" %").toString());
                    addItemWithValue(1, 100, 149, 8, 128 + (lineHeight + 1), -1, -1, 64, false,
                            new StringBuffer().append(Integer.toString(game.getPercent(0))).append(" %").toString());
                    return;
                }
            case 25:
                {
                    int y = panelTop + (40 - lineHeight) / 2 + 12;
                    showItemInfo(4, y);
                    addItemWithValue(1, 100, 145, 8, y, -1, -1, 84, false, Integer.toString(game.winStreak));
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Adds the shared top of an upgrade detail screen: background, quoted title, icon (sparkling
     * when owned), level name or text 146 when not owned, and a wrapped description that fills the
     * space down to bottom.
     */
    public final void showItemInfo(int upgrade, int bottom) {
        addBackground();
        TextBundle texts = resources.getTexts()[0];
        addTitleText(new StringBuffer().append("\"").append(texts.getString(84 + upgrade)).append("\" ")
                .append(texts.getString(147)).toString());
        int offset = 0;
        int level;
        if ((level = GameCanvas.instance.itemLevels[upgrade]) == -1) {
            addItemWithValue(0, 29, 62, GameCanvas.screenWidth / 2, 25, -1, -1, 17, false,
                    new Integer(getItemFrame(upgrade, level)));
        } else {
            addImageItem(0, 29, 62, GameCanvas.screenWidth / 2, 25, 17, false, new Integer(getItemFrame(upgrade, level)));
        }
        // The level line sits 5 pixels below the icon image.
        int y = 25 + (resources.getImage(62).height + 5);
        if (level != -1) {
            addItem(1, 17, 89 + getItemTextIndex(upgrade, level), GameCanvas.screenWidth / 2, y, -1, -1, 1, false);
        } else {
            addItem(1, 16, 146, GameCanvas.screenWidth / 2, y, -1, -1, 1, false);
        }
        int descriptionY = y + resources.getFonts()[2].getHeight();
        addItemWithValue(2, 32, -1, GameCanvas.screenWidth / 2, descriptionY, GameCanvas.screenWidth - 6,
                bottom - descriptionY, 3, false, getItemDescription(upgrade, level));
    }

    /**
     * Builds the extras menu (30), the game list (31), and two scrolling text pages (32 and 33).
     */
    public final void showExtrasScreen(int screen, int selection) {
        screenId = screen;
        clearItems();
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 30:
                {
                    addLogo();
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 80) / 2;
                    int offset = 0;
                    selectedIndex = addItem(1, 1, 73, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 74, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 75, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    y += 16;
                    addItem(1, 1, 76, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 83, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 31:
                {
                    addScreenTitle(73);
                    int offset = 0;
                    int listHeight = GameCanvas.screenHeight - 28 - 15 - 5;
                    selectedIndex = addItemWithValue(1, 0, 13, GameCanvas.screenWidth / 2, 28, GameCanvas.screenWidth,
                            listHeight, 17, true, new Integer(12));
                    // The scroll bar total is 12 + rows - 1, so scrollTo positions line up with
                    // list rows.
                    int rows = listHeight / 16;
                    addScrollBar(12 + rows - 1, rows, false);
                    listSelection = selection;
                    visibleRows = listHeight / 16;
                    listTop = 0;
                    scrollTo(listSelection);
                    return;
                }
            case 32:
                addScreenTitle(67);
                // Text 10 of bundle 1 is formatted with the application's build property.
                addTextPage(TextBundle.format(resources.getTexts()[1].getString(10),
                        new Object[]{Top12Solitaire.instance.getAppProperty("Reaxion-Build")}), 1);
                break;
            case 33:
                addScreenTitle(54);
                // The page text id is the selection value that handleEvent passes for each extras
                // entry.
                addTextPage(resources.getTexts()[1].getString(selection), 4);
                return;
            default:
                break;
        }
    }

    /**
     * Wraps text to the screen width minus 25 and adds it as a type-35 page with a scroll bar
     * sized to the visible line count; the scroll bar gets focus so the navigation keys scroll the
     * page.
     */
    public final void addTextPage(String text, int anchor) {
        BitmapFont font = resources.getFonts()[3];
        int pageHeight = GameCanvas.screenHeight - 38;
        int pageWidth = GameCanvas.screenWidth - 25;
        String[] lines = TextBundle.wrapText(text, font, pageWidth);
        int rows = pageHeight / font.getHeight();
        int offset = 0;
        // HCENTER pages are placed by their centre, others by their left edge at x 10.
        addItemWithValue(2, 35, -1, (anchor & 1) != 0 ? 10 + pageWidth / 2 : 10, 21, pageWidth, pageHeight, anchor,
                false, lines);
        selectedIndex = addScroller(lines.length, rows, false);
    }

    /**
     * Returns true while the canvas is busy, intro images are still loading or the loader is
     * running. Once everything is ready it makes the palette-1 copy of image 18 used by the intro
     * sweep, opens screen 4 and returns false.
     */
    public final boolean checkLoading() {
        GameCanvas game;
        if ((game = GameCanvas.instance).isBusy()) {
            return true;
        }
        if (resources.loadIntroImages(true)) {
            return true;
        }
        if (Loader.isLoading()) {
            return true;
        }
        messageImage = new PakImage(resources.getImage(18));
        messageImage.setPalette(1);
        game.showScreen(4, -1, -1);
        return false;
    }

    /**
     * Ends the intro: frees its images, starts music if none is playing, then either begins the
     * pending online login (action 0) or goes to the main menu.
     */
    public final void finishIntro() {
        messageImage = null;
        resources.loadIntroImages(false);
        SoundPlayer player;
        if (!(player = GameCanvas.getSoundPlayer()).isPlaying()) {
            player.play(1, -1);
        }
        if (GameCanvas.instance.loginPending) {
            startOnlineAction(0);
            return;
        }
        returnToMainMenu();
    }

    /**
     * Screen 4 answers the sound question (text 44 is yes), then the intro screen 1 starts. During
     * the intro, back or 1009 quits and any other action skips to finishIntro.
     */
    public final boolean handleIntroEvent(int type, int value, int extra) {
        GameCanvas game = GameCanvas.instance;
        switch (type) {
            case 15:
                game.soundOn = value == 44;
                game.showScreen(1, 0, -1);
                return true;
            case 20:
                if (value != 1009 && value != 15) {
                    if (GameCanvas.instance.getState() == 1) {
                        finishIntro();
                        return true;
                    }
                    break;
                }
                GameCanvas.instance.quit();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Resets all intro timers, counts the frames of the two animations and leaves one item of type
     * 28 so that paintItems calls paintIntro. The main animation starts 1000 ms after this call.
     */
    public final void startIntro() {
        animating = false;
        animTime = -1L;
        animDuration = -1;
        animIndex = -1;
        animCount = resources.getImage(52).frameCount;
        scrollAnimating = false;
        scrollTime = -1L;
        scrollDelay = -1;
        scrollIndex = -1;
        scrollCount = resources.getImage(54).frameCount;
        startTime = GameCanvas.currentTime();
        showPanel = false;
        splashActive = false;
        fadeStep = -1;
        closeTime = -1L;
        screenId = 1;
        savedSelection = -1;
        selectedIndex = -1;
        itemCount = 0;
        addItem(0, 28, -1, -1, -1, -1, -1, 0, false);
        needsRedraw = true;
    }

    /**
     * Advances the intro timeline on each call. Each animation frame lasts the duration stored in
     * its anim table entry; certain frames of the main animation start the second animation, slide
     * in the panel, lower it and close the doors. After the last frame comes the text sweep, then
     * a 2000 ms pause before finishIntro.
     */
    public final void updateIntro() {
        needsRedraw = true;
        long now = GameCanvas.currentTime();
        if (startTime != -1L && now - startTime > 1000L) {
            animIndex = 0;
            animDuration = resources.getAnimFrame(0, animIndex)[0];
            animating = true;
            animTime = GameCanvas.currentTime();
            startTime = -1L;
        }
        // The second animation stops on its second-to-last frame index; scrollCount - 1 is the
        // first index not shown.
        if (scrollAnimating && GameCanvas.currentTime() - scrollTime > scrollDelay) {
            scrollIndex++;
            if (scrollIndex < scrollCount - 1) {
                scrollDelay = resources.getAnimFrame(2, scrollIndex)[0];
                scrollTime = GameCanvas.currentTime();
            } else {
                scrollAnimating = false;
            }
        }
        if (animating && GameCanvas.currentTime() - animTime > animDuration) {
            animIndex++;
            if (animIndex < animCount - 1) {
                animDuration = resources.getAnimFrame(0, animIndex)[0];
                animTime = GameCanvas.currentTime();
                // Frame 12 starts the second animation. Frame 13 shows the middle third of the
                // panel, frame 14 shows it whole, frames 16 to 18 lower it 21 pixels each, and
                // frames 21 to 24 narrow the black side bars from 71 to 0.
                switch (animIndex) {
                    case 12:
                        scrollIndex = 0;
                        scrollDelay = resources.getAnimFrame(2, scrollIndex)[0];
                        scrollAnimating = true;
                        scrollTime = GameCanvas.currentTime();
                        break;
                    case 13:
                        {
                            PakImage panel = resources.getImage(49);
                            showPanel = true;
                            panelY = (GameCanvas.screenHeight - panel.height) / 2;
                            panelSlide = panel.width / 3;
                            break;
                        }
                    case 14:
                        panelSlide = 0;
                        break;
                    case 16:
                    case 17:
                    case 18:
                        panelY += 21;
                        break;
                    case 21:
                        splashActive = true;
                        splashPhase = 0;
                        splashEdge = 71;
                        break;
                    case 22:
                        splashPhase = 1;
                        splashEdge = 47;
                        break;
                    case 23:
                        splashPhase = 1;
                        splashEdge = 16;
                        break;
                    case 24:
                        splashPhase = 1;
                        splashEdge = 0;
                        break;
                    default:
                        break;
                }
            } else {
                // Backdating fadeTime by 100 ms makes the first sweep step happen on the next
                // call.
                animating = false;
                splashPhase = 2;
                fadeStep = 0;
                fadeTime = GameCanvas.currentTime() - 100L;
                fadeOffset = -40;
            }
        }
        // Twenty steps 100 ms apart: fadeOffset goes from -40 up to 160 in the first ten and back
        // to -40 in the last ten, then the closing pause begins.
        if (fadeStep != -1 && GameCanvas.currentTime() - fadeTime >= 100L) {
            if (fadeStep < 10) {
                fadeOffset += 20;
            } else {
                fadeOffset -= 20;
            }
            fadeStep++;
            fadeTime = GameCanvas.currentTime();
            if (fadeStep == 20) {
                fadeStep = -1;
                closeTime = GameCanvas.currentTime();
            }
        }
        if (closeTime != -1L && GameCanvas.currentTime() - closeTime >= 2000L) {
            finishIntro();
            closeTime = -1L;
        }
    }

    /**
     * Draws the intro layers in order: background (splash scene or black), the sweeping text
     * slice, black side bars with door images, the panel, and the two animations. Each anim table
     * entry supplies x and y offsets in fields 1 and 2.
     */
    public final void paintIntro(Graphics graphics) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int offset = 0;
        if (splashActive) {
            drawFramedBackground(graphics);
            resources.getImage(19).draw(graphics, 57, 22, 20);
            resources.getImage(18).draw(graphics, 8, 19, 20);
            if (fadeStep != -1) {
                // Draws a 40-pixel window of the message image starting at fadeOffset, clipped at
                // the left edge. Example: offset -20 draws columns 0 to 19; offset 100 draws
                // columns 100 to 139.
                int start = Math.max(fadeOffset, 0);
                int visible;
                if ((visible = fadeOffset + 40 - start) > 0) {
                    messageImage.drawRegion(graphics, 8 + start, 19, start, 0, visible, messageImage.height, 20);
                }
            }
            resources.getImage(48).draw(graphics, GameCanvas.screenWidth / 2, 75, 17);
            if (splashActive && splashPhase < 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, splashEdge, height);
                graphics.fillRect(width - splashEdge, 0, splashEdge, height);
                PakImage leftDoor;
                (leftDoor = resources.getImage(50)).drawFrame(graphics, splashEdge, 0, splashPhase, 20);
                // The right door uses the other frame from the left door: phase 0 shows frame 1
                // and phase 1 shows frame 0.
                resources.getImage(51).drawFrame(graphics, width - splashEdge, 0, 2 - splashPhase - 1, 24);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        if (showPanel) {
            PakImage panel;
            // Draws only the middle part of the panel, panelSlide pixels in from each side,
            // centred.
            int panelWidth = (panel = resources.getImage(49)).width - 2 * panelSlide;
            int centerX = width / 2;
            int panelY = this.panelY;
            // The panel is drawn blended before animation frame 19 and solid afterwards.
            if (animIndex < 19) {
                panel.blended = true;
            }
            panel.drawRegion(graphics, centerX, panelY, panelSlide, 0, panelWidth, panel.height, 17);
            panel.blended = false;
        }
        if (animating) {
            int[] frame = resources.getAnimFrame(0, animIndex);
            PakImage figure;
            (figure = resources.getImage(52)).blended = true;
            int baseY = height - figure.height - 12;
            int offsetX = 0;
            figure.drawFrame(graphics, frame[1] - 9 + 2, -frame[2] + baseY, animIndex, 20);
            int[] shadowFrame;
            int shadowX = (shadowFrame = resources.getAnimFrame(1, animIndex))[1] - 9 + 2;
            int shadowY = -shadowFrame[2] + baseY;
            PakImage shadow;
            (shadow = resources.getImage(53)).blended = true;
            // The second figure runs its frames in reverse order.
            shadow.drawFrame(graphics, shadowX, shadowY, animCount - animIndex - 1, 20);
        }
        if (scrollAnimating) {
            int[] frame = resources.getAnimFrame(2, scrollIndex);
            PakImage banner;
            (banner = resources.getImage(54)).blended = true;
            int baseY = (height - banner.height) / 2 - 20;
            int bannerX = frame[1] + (width >> 1) - 6;
            int bannerY = -frame[2] + baseY;
            banner.drawFrame(graphics, bannerX, bannerY, scrollIndex, 20);
            PakImage lower;
            (lower = resources.getImage(55)).blended = true;
            lower.drawFrame(graphics, bannerX, bannerY + 51, scrollIndex, 20);
        }
    }

    /**
     * Resets scrolling to the top, records total and page size, and adds a scroll bar item down
     * the right edge, half as wide as image 36. Returns its index so callers can give it focus.
     */
    public final int addScrollBar(int total, int pageSize, boolean selectable) {
        scrollFirst = 0;
        scrollPos = 0;
        totalCount = total;
        this.pageSize = pageSize;
        scrollbarWidth = resources.getImage(36).width / 2;
        return addItem(0, 27, -1, GameCanvas.screenWidth - scrollbarWidth, 18, scrollbarWidth,
                GameCanvas.screenHeight - 18, 0, selectable);
    }

    /**
     * Draws the track as caps plus a tiled middle and the thumb the same way, both from image 36.
     * Example: a track of 191 pixels, pageSize 4 and totalCount 10 give a 76-pixel thumb;
     * scrollFirst 3 puts it at y 17 + 57 = 74. totalCount must be positive.
     */
    public final void drawScrollBar(Graphics graphics) {
        PakImage bar = resources.getImage(36);
        int barX = GameCanvas.screenWidth - scrollbarWidth;
        int offset = 0;
        int trackHeight = GameCanvas.screenHeight - 17;
        bar.drawTiled(graphics, barX, 17, scrollbarWidth, 11, scrollbarWidth, 0, scrollbarWidth, 11);
        bar.drawTiled(graphics, barX, 28, scrollbarWidth, trackHeight - 11 - 11, scrollbarWidth, 11, scrollbarWidth, 2);
        bar.drawTiled(graphics, barX, 17 + trackHeight - 11, scrollbarWidth, 11, scrollbarWidth, 13, scrollbarWidth, 11);
        int thumbHeight = trackHeight * pageSize / totalCount;
        int thumbY = trackHeight * scrollFirst / totalCount + 17;
        bar.drawTiled(graphics, barX, thumbY, scrollbarWidth, 11, 0, 0, scrollbarWidth, 11);
        bar.drawTiled(graphics, barX, thumbY + 11, scrollbarWidth, thumbHeight - 11 - 11 + 1, 0, 11, scrollbarWidth, 2);
        bar.drawTiled(graphics, barX, thumbY + thumbHeight - 11 + 1, scrollbarWidth, 11, 0, 13, scrollbarWidth, 11);
    }

    /**
     * Keeps scrollPos between 0 and totalCount - pageSize. When total is below one page, the upper
     * limit goes negative and the lower limit, checked last, makes scrollFirst 0.
     */
    public final void clampScroll() {
        if (scrollPos > totalCount - pageSize) {
            scrollPos = totalCount - pageSize;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        scrollFirst = scrollPos;
    }

    /**
     * Moves to a row and clamps it; a repaint is requested only when the clamped row actually
     * changes.
     */
    public final void scrollTo(int scrollPos) {
        int previous = this.scrollPos;
        this.scrollPos = scrollPos;
        clampScroll();
        if (previous != this.scrollPos) {
            needsRedraw = true;
        }
    }

    /**
     * Adds the background and the two logo images; both logos are image items, so they take two of
     * the six sparkle areas.
     */
    public final void addLogo() {
        addBackground();
        addImageItem(0, -1, 18, 8, 4, 0, false, null);
        addImageItem(0, -1, 19, 57, 7, 0, false, null);
    }

    public final void addBackground() {
        // A centred background image with zero size, followed by a full-screen frame item.
        addItem(0, -1, 58, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, 0, 3, false);
        addItem(0, 20, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, false);
    }

    public final void addScreenTitle(int textId) {
        addBackground();
        addTitle(textId);
    }

    public final void addTitle(int textId) {
        addItem(0, 21, textId, 0, 0, GameCanvas.screenWidth, 18, 0, false);
    }

    public final void addTitleText(String text) {
        addItemWithValue(0, 21, -1, 0, 0, GameCanvas.screenWidth, 18, 0, false, text);
    }

    /**
     * Sets the selector's option and lock state and adds the selector item, which is selectable
     * only when not locked.
     */
    public final int addGameSelector(int optionIndex, boolean lockedOption) {
        this.optionIndex = optionIndex;
        this.lockedOption = lockedOption;
        return addItem(0, 22, 31, 9, 24, GameCanvas.screenWidth - 6, 30, 0, !lockedOption);
    }

    /**
     * A titled screen with a centred wrapped message (text id or given text) and a focused OK
     * entry.
     */
    public final void addMessage(int titleId, int textId, String text) {
        addScreenTitle(titleId);
        addItemWithValue(2, 33, textId, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                GameCanvas.screenWidth - 6, -1, 3, false, text);
        addOkButton(43);
    }

    /**
     * A titled screen with a wrapped question near the top and yes/no entries, focus on yes when
     * yesSelected.
     */
    public final void addQuestion(int titleId, int textId, boolean yesSelected, String text) {
        addScreenTitle(titleId);
        addItemWithValue(2, 33, textId, GameCanvas.screenWidth / 2, 20, GameCanvas.screenWidth - 6, 90, 3, false, text);
        addYesNo(44, 45, yesSelected);
    }

    /**
     * Places the two entries 16 pixels apart above the bottom strip, leaving two text lines of
     * space, and focuses one of them. yesItem and noItem are kept for later checks.
     */
    public final void addYesNo(int yesTextId, int noTextId, boolean yesSelected) {
        int y = GameCanvas.screenHeight - 15 - 16 - resources.getFonts()[3].getHeight() * 2;
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        yesItem = addItem(1, 1, yesTextId, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
        y += 16;
        noItem = addItem(1, 1, noTextId, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
        selectedIndex = yesSelected ? yesItem : noItem;
    }

    public final int addOkButton(int textId) {
        int y = GameCanvas.screenHeight - 15 - resources.getFonts()[3].getHeight() * 2;
        PakImage highlight = resources.getImage(61);
        int button = addItem(1, 1, textId, GameCanvas.screenWidth / 2, y, highlight.width, highlight.height, 17, true);
        selectedIndex = button;
        return button;
    }

    /**
     * Adds a scroll bar; used where the bar itself takes the focus for scrolling.
     */
    public final int addScroller(int total, int rows, boolean selectable) {
        return addScrollBar(total, rows, selectable);
    }

    /**
     * A titled screen with image 44, a wrapped text below it and a focused OK entry, stored as
     * yesItem.
     */
    public final void addInfoScreen(int textId) {
        addScreenTitle(161);
        int y = 18 + (GameCanvas.screenHeight - 18 - 15) / 5;
        addItem(0, -1, 44, GameCanvas.screenWidth / 2, y, -1, -1, 17, false);
        int textY = y + (resources.getImage(44).height + 12);
        addItem(2, 33, textId, GameCanvas.screenWidth / 2, textY, GameCanvas.screenWidth - 6, 90, 17, false);
        int buttonY = GameCanvas.screenHeight - 15 - 16 - resources.getFonts()[3].getHeight();
        PakImage highlight = resources.getImage(61);
        selectedIndex = yesItem = addItem(1, 1, 43, GameCanvas.screenWidth / 2, buttonY, highlight.width,
                highlight.height, 1, true);
    }

    /**
     * Builds the online screens: leaderboard choice (5), profile list (34), login form (35),
     * messages, questions and info screens, the progress screen (39), the delete list (40) and the
     * leaderboard (45).
     */
    public final void showOnlineScreen(int screen, int selection) {
        screenId = screen;
        GameCanvas game = GameCanvas.instance;
        clearItems();
        PakImage highlight;
        int itemWidth = (highlight = resources.getImage(61)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 5:
                {
                    addLogo();
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 32) / 2;
                    int offset = 0;
                    selectedIndex = addItem(1, 1, 79, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 80, GameCanvas.screenWidth / 2, y + 16, itemWidth, itemHeight, 1, !game.noProfile());
                    return;
                }
            case 34:
                {
                    addLogo();
                    // Centres one row per profile plus the extra entry below the logo.
                    int y = 60 + (GameCanvas.screenHeight - 60 - 15 - 16 * (game.profileCount + 1)) / 2;
                    int offset = 0;
                    // Choosing a profile with only one profile shows text 190 on top and moves the
                    // list down to y 124.
                    if (selection == 0 && game.profileCount == 1) {
                        addItem(2, 32, 190, GameCanvas.screenWidth / 2, 60, GameCanvas.screenWidth - 6, -1, 17, false);
                        y = 124;
                    }
                    // With a nonzero selection, a create-profile entry (77) comes first and gets
                    // focus; focusOffset then points at the first profile row.
                    if (selection != 0) {
                        selectedIndex = addItem(1, 1, 77, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 17,
                                true);
                        y += 16;
                        focusOffset = selectedIndex + 1;
                    }
                    int firstProfile;
                    // With more than one profile, the list starts at profile 1 and profile 0 comes
                    // last.
                    int profile = firstProfile = game.profileCount > 1 ? 1 : 0;
                    String prefix = resources.getTexts()[0].getString(78);
                    // Lists profiles from the first one, with profile 0 last.
                    while (true) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer(prefix)).append(" ").append(game.profileNames[profile]);
                        int row = addItemWithValue(1, 1, -1, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight, 17,
                                true, buffer.toString());
                        y += 16;
                        // Row positions map back to profiles in handleOnlineEvent as (value + 1) %
                        // profileCount. Example: three profiles give rows for 1, 2, 0; the row for
                        // profile 0 has value 2, and (2 + 1) % 3 is 0.
                        if (selection == 0) {
                            if (profile == firstProfile) {
                                focusOffset = row;
                            }
                            if (profile == game.currentProfile) {
                                selectedIndex = row;
                            }
                        }
                        if (profile == 0) {
                            return;
                        }
                        if (profile == game.profileCount - 1) {
                            profile = 0;
                            continue;
                        }
                        profile++;
                    }
                }
            case 35:
                {
                    addScreenTitle(77);
                    int offset = 0;
                    int buttonsTop = GameCanvas.screenHeight - 15 - 16 - resources.getFonts()[3].getHeight() * 2;
                    int fieldHeight = resources.getImage(41).height;
                    // Centres the two fields, 5 pixels apart, between the title strip and the
                    // buttons.
                    int y = 18 + (buttonsTop - 18 - 2 * fieldHeight + 5) / 2;
                    int labelWidth;
                    // Centres the label plus the 90-pixel field, using the width of text 159; the
                    // field x is where the label ends.
                    int fieldX = (labelWidth = resources.getFonts()[3].stringWidth(resources.getTexts()[0].getString(159)))
                            + 0 + (GameCanvas.screenWidth - (labelWidth + 0 + 90)) / 2;
                    userField = addTextField(fieldX, y, 159, "");
                    passwordField = addTextField(fieldX, y + (5 + fieldHeight), 160, "");
                    // Both fields start empty and not in edit mode; the user field gets focus and
                    // the confirm entry stays disabled until both are filled.
                    keyRepeatState = 0;
                    addYesNo(42, 46, true);
                    selectedIndex = userField;
                    updateLoginButton();
                    return;
                }
            case 36:
                addMessage(53, -1, TextBundle.format(resources.getTexts()[0].getString(selection),
                        new Object[]{game.profileNames[game.currentProfile]}));
                return;
            case 37:
                addInfoScreen(selection);
                return;
            case 38:
                {
                    addScreenTitle(161);
                    int y = 18 + (GameCanvas.screenHeight - 18 - 15) / 6;
                    addItem(0, -1, 44, GameCanvas.screenWidth / 2, y, -1, -1, 17, false);
                    int textY = y + resources.getImage(44).height;
                    addItem(2, 33, 175, GameCanvas.screenWidth / 2, textY, GameCanvas.screenWidth - 6, 90, 17, false);
                    addYesNo(47, 46, true);
                    return;
                }
            case 39:
                {
                    addScreenTitle(53);
                    int offset = 0;
                    PakImage spinner = resources.getImage(45);
                    // The spinner item keeps its frame as an Integer value, which update advances.
                    countItem = addItemWithValue(0, 29, 45, GameCanvas.screenWidth / 2, 40, spinner.width,
                            spinner.height, 17, false, new Integer(0));
                    int textY = 40 + spinner.height;
                    addItem(2, 33, selection, GameCanvas.screenWidth / 2, textY, GameCanvas.screenWidth - 12, 32, 17,
                            false);
                    int lineHeight = resources.getFonts()[0].getHeight();
                    int y = GameCanvas.screenHeight - lineHeight * 5 + 2;
                    addItem(0, 30, -1, 8, y, GameCanvas.screenWidth - 16, -1, 20, false);
                    y += 2;
                    addItem(2, 15, 193, GameCanvas.screenWidth / 2, y, GameCanvas.screenWidth - 12, 32, 17, false);
                    addItem(1, 17, 194, GameCanvas.screenWidth / 2, y + (2 * lineHeight + 4), -1, -1, 17, false);
                    return;
                }
            case 40:
                {
                    addScreenTitle(81);
                    // Centres one 16-pixel row per profile except profile 0, which cannot be
                    // deleted.
                    int y = 18 + (GameCanvas.screenHeight - 18 - 15 - 16 * (game.profileCount - 1)) / 2;
                    int offset = 0;
                    for (int profile = 0; profile < game.profileCount; profile++) {
                        if (profile != 0) {
                            int row = addItemWithValue(1, 1, -1, GameCanvas.screenWidth / 2, y, itemWidth, itemHeight,
                                    17, true, game.profileNames[profile]);
                            y += 16;
                            if (profile == 1) {
                                selectedIndex = row;
                                // focusOffset is the first row's index minus 1, so the value
                                // posted is the profile index itself. Example: the row for profile
                                // 2 is one below profile 1's row, giving 2.
                                focusOffset = selectedIndex - 1;
                            }
                        }
                    }
                    break;
                }
            case 41:
                addQuestion(81, -1, false, TextBundle.format(resources.getTexts()[0].getString(189),
                        new Object[]{game.profileNames[selection]}));
                return;
            case 42:
                addInfoScreen(183);
                return;
            case 43:
                addMessage(81, 190, (String) null);
                return;
            case 44:
                addQuestion(75, 188, false, null);
                return;
            case 45:
                {
                    addScreenTitle(selection);
                    rowGap = 2;
                    pageRows = 4;
                    int offset = 0;
                    // Four rows of 28 pixels, three 2-pixel gaps and 8 pixels of padding make 126
                    // pixels.
                    int listHeight = 28 * pageRows + rowGap * (pageRows - 1) + 8;
                    highlightCurrent = selection == 80;
                    addItem(1, 102, -1, 3, GameCanvas.screenHeight - 15 - listHeight, 120, listHeight, 20, false);
                    int currentRow = 0;
                    if (selection == 80) {
                        // The personal view (80) looks for the current profile's row in the
                        // results; the other view starts at row 0.
                        for (int row = 0; row < currentProps.getRecordCount(); row++) {
                            if (game.findProfile(currentProps.getUserName(row)) == game.currentProfile) {
                                currentRow = row;
                                break;
                            }
                        }
                    }
                    int firstRow;
                    // Scrolls so the found row sits second on the page. Example: row 6 with four
                    // rows per page starts the page at row 4.
                    if (currentRow >= pageRows / 2) {
                        firstRow = currentRow - pageRows / 2;
                    } else {
                        firstRow = 0;
                    }
                    // The scroll bar covers ten ranks with four per page and takes the focus so
                    // the keys scroll the list.
                    selectedIndex = addScrollBar(10, pageRows, true);
                    scrollTo(firstRow);
                    return;
                }
            case 46:
                addQuestion(53, 187, true, null);
                return;
            case 47:
                addMessage(53, 192, (String) null);
                break;
            default:
                break;
        }
    }

    public final void updateLoginButton() {
        int offset = 0;
        // Confirm stays disabled until both fields are non-empty; called after every edit on
        // screen 35.
        itemFlags[yesItem][3] = ((String) itemValues[userField]).length() > 0
                && ((String) itemValues[passwordField]).length() > 0 ? 1 : 0;
    }

    /**
     * Enters online mode for an action code, loads the current profile's credentials when a
     * profile exists, frees the game images and opens the first screen for that action. Codes 6
     * and 7 save settings and send their requests at once, and code 5 uploads only when the total
     * score is above the submitted one.
     */
    public final void startOnlineAction(int resultCode) {
        GameCanvas game = GameCanvas.instance;
        this.resultCode = resultCode;
        submitPending = false;
        awaitingResult = false;
        inDialog = true;
        if (!game.noProfile()) {
            int profile = game.currentProfile;
            setCredentials(game.profileNames[profile], game.profilePasswords[profile]);
        }
        resources.loadGameImages(false);
        switch (this.resultCode) {
            case 0:
                game.pushScreen(34, 1, true);
                return;
            case 1:
            case 4:
                // Up to five profiles are kept; beyond that the user is asked about removing one
                // (screen 44).
                if (game.profileCount < 5) {
                    game.pushScreen(35, -1, true);
                    return;
                }
                game.pushScreen(44, -1, true);
                return;
            case 2:
                game.pushScreen(34, 0, true);
                return;
            case 3:
                if (game.profileCount > 1) {
                    game.pushScreen(40, -1, true);
                    return;
                }
                game.pushScreen(43, -1, true);
                return;
            case 5:
                if (game.totalScore > game.submittedScore) {
                    uploadScore();
                    return;
                }
                game.showScreen(47, -1, -1);
                return;
            case 6:
                game.saveSettings(1);
                requestTopScores();
                return;
            case 7:
                game.saveSettings(1);
                requestUserRank();
                return;
            case 8:
                game.showScreen(46, -1, -1);
                return;
            case 9:
                {
                    if (game.totalScore > game.submittedScore) {
                        uploadScore();
                        return;
                    }
                    finishOnlineAction(0);
                    return;
                }
            default:
                {
                    // An unknown code only builds a message string and stays on the current
                    // screen.
                    new StringBuffer().append("Unhandled action: ").append(this.resultCode).toString();
                    return;
                }
        }
    }

    /**
     * Leaves online mode. Result 0 goes back according to resultCode (main menu, one screen back,
     * or the game selection with music for codes 8 and 9); any other result quits the game.
     * Returns result unchanged.
     */
    public final int finishOnlineAction(int result) {
        GameCanvas game = GameCanvas.instance;
        if (result == 0) {
            switch (resultCode) {
                case 0:
                    returnToMainMenu();
                    break;
                case 1:
                    // After the welcome message on screen 36, the pop is done without the effect
                    // used elsewhere.
                    if (screenId == 36) {
                        game.popScreen(false);
                        break;
                    }
                    game.popScreen(true);
                    break;
                case 8:
                case 9:
                    GameCanvas.getSoundPlayer().play(1, -1);
                    game.showScreen(3, -1, -1);
                    break;
                default:
                    game.popScreen(true);
                    break;
            }
        } else {
            game.quit();
        }
        inDialog = false;
        return result;
    }

    /**
     * Online-mode counterpart of handleEvent: handles back first, then server results (type 28),
     * then item activation per screen. Returns true when the event was handled.
     */
    public final boolean handleOnlineEvent(int type, int value, int extra) {
        GameCanvas game;
        int state = (game = GameCanvas.instance).getState();
        if (type == 20 && value == 15) {
            switch (state) {
                case 34:
                    {
                        // Back from the profile list at startup (action 0) quits; elsewhere it
                        // leaves online mode normally.
                        if (resultCode == 0) {
                            finishOnlineAction(1);
                            break;
                        }
                        finishOnlineAction(0);
                        break;
                    }
                case 35:
                case 40:
                case 44:
                    cancelOnline();
                    break;
                case 37:
                case 38:
                case 39:
                    abortRequest();
                    break;
                case 41:
                    game.popScreen(true);
                    break;
                case 42:
                    retryLogin();
                    break;
                default:
                    {
                        finishOnlineAction(0);
                        break;
                    }
            }
            return true;
        }
        // Results from the server callbacks.
        if (type == 28) {
            // Results are acted on only while the progress screen is up, so a result arriving
            // after the user has left it is dropped.
            if (screenId != 39) {
                return true;
            }
            switch (value) {
                case 2:
                    switch (extra) {
                        // A completed registration is acted on only if one was pending: the new
                        // profile is added and selected, then the score is uploaded (action 8) or
                        // a welcome message is shown, with text 186 for extra 3 and 185 otherwise.
                        case 1:
                        case 3:
                            if (submitPending) {
                                submitPending = false;
                                int profile = game.addProfile(userName, this.userPassword);
                                if (resultCode != 1 && resultCode != 8) {
                                    game.selectProfile(profile, false);
                                } else {
                                    game.selectProfile(profile, true);
                                }
                                if (resultCode == 8) {
                                    uploadScore();
                                } else {
                                    game.showScreen(36, extra == 3 ? 186 : 185, -1);
                                }
                            }
                            break;
                        // After the score and ranking requests, the submitted score catches up
                        // with the total score and the leaderboard opens: the top list (title 79)
                        // for 1001, the personal ranking (title 80) otherwise.
                        case 1000:
                        case 1001:
                        case 1002:
                            if (awaitingResult) {
                                awaitingResult = false;
                                if (game.submittedScore < game.totalScore) {
                                    game.submittedScore = game.totalScore;
                                }
                            }
                            GameCanvas.getSoundPlayer().play(1, -1);
                            game.showScreen(45, extra == 1001 ? 79 : 80, -1);
                            break;
                        default:
                            break;
                    }
                    break;
                // Error codes from onError: 0 retries as a login with the stored credentials, 1
                // and 2 show info texts 176 and 184, and any other code offers a retry on screen
                // 38.
                case 3:
                    if (extra == 0) {
                        loginUser(userName, this.userPassword);
                        break;
                    }
                    if (extra == 1) {
                        game.showScreen(37, 176, -1);
                        break;
                    }
                    if (extra == 2) {
                        game.showScreen(37, 184, -1);
                        break;
                    }
                    game.showScreen(38, -1, -1);
                    break;
                // Server and I/O errors also go to the retry question.
                case 4:
                    game.showScreen(38, -1, -1);
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case 34:
                if (type == 15) {
                    if (value == 77) {
                        if (game.profileCount < 5) {
                            game.pushScreen(35, -1, true);
                        } else {
                            game.pushScreen(44, -1, true);
                        }
                    } else {
                        // Turns the row position back into a profile index; see showOnlineScreen.
                        // Example: with two profiles, position 0 is profile 1 and position 1 is
                        // profile 0.
                        int profile = (value + 1) % game.profileCount;
                        game.selectProfile(profile, false);
                        if (!game.noProfile()) {
                            setCredentials(game.profileNames[profile], game.profilePasswords[profile]);
                        }
                        finishOnlineAction(0);
                    }
                    return true;
                }
                break;
            case 35:
                if (type == 15) {
                    if (value == 42) {
                        String name = (String) itemValues[userField];
                        String password = (String) itemValues[passwordField];
                        // An existing local profile name is refused with screen 42 before any
                        // request is sent.
                        if (game.findProfile(name) != -1) {
                            game.showScreen(42, -1, -1);
                        } else {
                            submitPending = true;
                            register(name, password);
                        }
                    } else {
                        cancelOnline();
                    }
                    return true;
                }
                break;
            case 36:
            case 43:
            case 47:
                if (type == 15) {
                    finishOnlineAction(0);
                    return true;
                }
                break;
            case 37:
                if (type == 15) {
                    abortRequest();
                    return true;
                }
                break;
            case 38:
                if (type == 15) {
                    if (value == 47) {
                        restartRequests();
                    } else {
                        abortRequest();
                    }
                    return true;
                }
                break;
            case 40:
                if (type == 15) {
                    this.selectedCode = value;
                    game.pushScreen(41, value, true);
                    return true;
                }
                break;
            case 41:
                if (type == 15) {
                    if (value == 44) {
                        // Deleting the current profile first switches to profile 0.
                        if (this.selectedCode == game.currentProfile) {
                            game.selectProfile(0, false);
                        }
                        game.deleteProfile(this.selectedCode);
                        game.saveSettings(-1);
                        // When deletion was the goal (action 3) the flow ends; otherwise it was to
                        // make room, so the login form opens.
                        if (resultCode == 3) {
                            finishOnlineAction(0);
                        } else {
                            game.showScreen(35, -1, -1);
                        }
                    } else {
                        game.popScreen(true);
                    }
                    return true;
                }
                break;
            case 42:
                if (type == 15) {
                    retryLogin();
                    return true;
                }
                break;
            case 44:
                if (type == 15) {
                    if (value == 44) {
                        game.showScreen(40, -1, -1);
                    } else {
                        cancelOnline();
                    }
                    return true;
                }
                break;
            case 45:
                if (type == 15) {
                    finishOnlineAction(0);
                    return true;
                }
                break;
            case 46:
                if (type == 15) {
                    if (value == 44) {
                        if (game.profileCount < 5) {
                            game.showScreen(35, -1, -1);
                        } else {
                            game.pushScreen(44, -1, false);
                        }
                    } else {
                        finishOnlineAction(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public final void cancelOnline() {
        // Cancelling the startup profile choice returns to the previous screen without leaving
        // online mode.
        if (resultCode == 0) {
            GameCanvas.instance.popScreen(true);
            return;
        }
        finishOnlineAction(0);
    }

    /**
     * Reopens the login form with the last name and password filled in and the confirm entry
     * focused. showScreen rebuilds the fields empty, so the values must be restored after it.
     */
    public final void retryLogin() {
        submitPending = false;
        GameCanvas.instance.showScreen(35, -1, -1);
        itemValues[userField] = userName;
        itemValues[passwordField] = userPassword;
        updateLoginButton();
        selectedIndex = yesItem;
    }

    /**
     * Closes the connection, then returns to the login form if a registration was pending, or
     * otherwise leaves online mode.
     */
    public final void abortRequest() {
        closeConnection();
        if (submitPending) {
            retryLogin();
        } else {
            finishOnlineAction(0);
        }
        System.gc();
    }

    /**
     * Shows the progress screen with a text chosen by request type; other types leave the screen
     * as it is.
     */
    private final void showProgress(int requestType) {
        GameCanvas game = GameCanvas.instance;
        switch (requestType) {
            case 1:
                game.showScreen(39, 177, -1);
                return;
            case 2:
                game.showScreen(39, 178, -1);
                return;
            case 1000:
                game.showScreen(39, 180, -1);
                return;
            case 1001:
                game.showScreen(39, 181, -1);
                return;
            case 1002:
                game.showScreen(39, 179, -1);
                break;
            default:
                break;
        }
    }

    /**
     * A success in the middle of a chain sends the next queued request instead of reporting. Only
     * the last success posts event 28 with its action id and keeps the response for the
     * leaderboard.
     */
    public final void onSuccess(short actionId, ServerResponse props) {
        new StringBuffer().append("callBack : ").append(actionId).append(" props=").append(props.toString()).toString();
        if (!sendNextRequest()) {
            GameCanvas.postEvent(28, 2, actionId);
            this.currentProps = props;
        }
        System.gc();
    }

    /**
     * Maps known error strings to codes 1, 0 and 2 (-1 for others) and posts them as event 28;
     * responses marked silent are ignored.
     */
    public final void onError(short actionId, ServerResponse response) {
        String error = response.getError();
        new StringBuffer().append("callbackOnError :: ").append(actionId).append(" - ").append(error).toString();
        if (!response.isSilent()) {
            int code = -1;
            if (error.equals("InvalidPassword")) {
                code = 1;
            } else if (error.equals("DuplicateLogin")) {
                code = 0;
            } else if (error.equals("NoLeaderBoardRecordsFound")) {
                code = 2;
            } else {
                new StringBuffer().append("DEBUG : Unhandled gamarama error : ").append(error).toString();
            }
            GameCanvas.postEvent(28, 3, code);
        }
    }

    public final void onServerError(int responseCode) {
        new StringBuffer().append("notifyOnServerError : responseCode=").append(responseCode).toString();
        // Posts the response code as a type-4 result, which leads to the retry question.
        GameCanvas.postEvent(28, 4, responseCode);
        System.gc();
    }

    public final void onIOError(IOException exception) {
        new StringBuffer().append("notifyOnIOErrork : IOException=").append(exception.toString()).append("-")
                .append(exception.getMessage()).toString();
        GameCanvas.postEvent(28, 4, -1);
        System.gc();
    }

    public final void onCancel(short actionId) {
        // A cancellation aborts only while the progress screen is showing.
        new StringBuffer().append("notifyOnCancel : actionId=").append(actionId).toString();
        if (screenId != 39) {
            return;
        }
        abortRequest();
    }

    /**
     * Stores the credentials and sends a single create-user request.
     */
    public final void register(String name, String password) {
        setCredentials(name, password);
        startRequests(1, name, password);
        sendNextRequest();
    }

    /**
     * Stores the credentials and sends a single login request; used to retry after a duplicate
     * login.
     */
    public final void loginUser(String name, String password) {
        setCredentials(name, password);
        startRequests(2, name, password);
        sendNextRequest();
    }

    public final void setCredentials(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    /**
     * Queues the full three-slot chain (login, score, ranking for 10) and sends the first. The
     * upgrade levels go as two bytes, low byte first. Example: levels 0x1234 become bytes 0x34 and
     * 0x12.
     */
    public final void uploadScore() {
        GameCanvas game = GameCanvas.instance;
        startRequests(2, userName, this.userPassword);
        short levels = game.encodeLevels();
        byte[] data = {(byte) (levels & 0xff), (byte) (levels >> 8 & 0xff)};
        queueRequest(1000, new Integer(game.totalScore), data);
        awaitingResult = true;
        queueRequest(1002, new Integer(10), null);
        sendNextRequest();
    }

    public final void requestTopScores() {
        // The leaderboard request asks for ten entries starting at 0 and needs no login.
        startRequests(1001, new Integer(0), new Integer(10));
        sendNextRequest();
    }

    public final void requestUserRank() {
        // Logs in first, then requests the ranking for 10 entries.
        startRequests(2, userName, userPassword);
        queueRequest(1002, new Integer(10), null);
        sendNextRequest();
    }

    private final void startRequests(int type, Object first, Object second) {
        // Clears the queue and puts one request in the first slot.
        queueCurrent = 0;
        queueHead = 0;
        queueSize = 0;
        queueRequest(type, first, second);
    }

    private final void queueRequest(int type, Object first, Object second) {
        // Appends without a bound check; the arrays hold three requests, the most any chain here
        // queues.
        requestTypes[queueSize] = type;
        requestArgs1[queueSize] = first;
        requestArgs2[queueSize] = second;
        queueSize++;
    }

    private final void restartRequests() {
        // Resends from the first request, so a failed chain starts again with its login.
        queueHead = 0;
        sendNextRequest();
    }

    private final boolean sendNextRequest() {
        // Sends the request at queueHead, shows its progress screen and advances the head. Returns
        // false when the queue is done or the type is unknown, so onSuccess knows the chain has
        // ended.
        if (queueHead < queueSize) {
            queueCurrent = requestTypes[queueHead];
            showProgress(queueCurrent);
            switch (queueCurrent) {
                case 1:
                    {
                        new StringBuffer().append("GAMARAMA -> Create new user  ").append(requestArgs1[queueHead])
                                .append(" : ").append(requestArgs2[queueHead]).toString();
                        createUser((String) requestArgs1[queueHead], 0L, (String) requestArgs2[queueHead]);
                        break;
                    }
                case 2:
                    {
                        new StringBuffer().append("GAMARAMA -> Loging  ").append(requestArgs1[queueHead]).append(" : ")
                                .append(requestArgs2[queueHead]).toString();
                        login((String) requestArgs1[queueHead], (String) requestArgs2[queueHead]);
                        break;
                    }
                case 1000:
                    {
                        new StringBuffer().append("GAMARAMA -> Save score ")
                                .append(((Integer) requestArgs1[queueHead]).intValue()).toString();
                        sendScore(10201L, ((Integer) requestArgs1[queueHead]).intValue(), (byte[]) requestArgs2[queueHead]);
                        break;
                    }
                case 1001:
                    requestLeaderboard(10201L, ((Integer) requestArgs1[queueHead]).intValue(),
                            ((Integer) requestArgs2[queueHead]).intValue());
                    break;
                case 1002:
                    requestRanking(10201L, ((Integer) requestArgs1[queueHead]).intValue());
                    break;
                default:
                    return false;
            }
            queueHead++;
            return true;
        }
        return false;
    }

    public final int addTextField(int x, int y, int labelId, String text) {
        // A text field is 90 pixels wide and as tall as image 41; its value is the text being
        // edited.
        return addItemWithValue(2, 34, labelId, x, y, 90, resources.getImage(41).height, 0, true, text);
    }

    // Draws a number right-aligned in groups of three digits.
    public final void drawGroupedNumber(Graphics graphics, int right, int y, BitmapFont font, int color, String digits,
            int gap) {
        // Example: "1234567" with gap 2 draws "567" ending at right, then "234" and "1" further
        // left, each 2 pixels apart. An empty string draws one empty group.
        int length = digits.length();
        do {
            String group;
            if (length > 3) {
                group = digits.substring(length - 3, length);
                digits = digits.substring(0, length - 3);
            } else {
                group = digits;
                digits = "";
            }
            int groupWidth = font.stringWidth(group);
            font.drawText(graphics, group, right - groupWidth, y, color);
            right -= groupWidth + gap;
        } while ((length = digits.length()) != 0);
    }

    /**
     * Paints the background image centred and a full-screen frame; used for the main menu buffer
     * and the intro splash.
     */
    public final void drawFramedBackground(Graphics graphics) {
        resources.getImage(58).draw(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        drawFrame(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1);
    }

    /**
     * Draws a frame from image 56 in the given palette: separators along the top and bottom, tiled
     * 3-pixel sides, and 9-by-9 corners taken from the image's left and right edges, each anchored
     * to its own corner.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int palette) {
        PakImage frame;
        (frame = resources.getImage(56)).setPalette(palette);
        drawSeparator(graphics, x, y, width, palette);
        drawSeparator(graphics, x, y + height - 3, width, palette);
        frame.drawTiled(graphics, x, y, 3, height, 0, 0, 3, 7);
        frame.drawTiled(graphics, x + width - 3, y, 3, height, 0, 0, 3, 7);
        int padLeft = 0;
        int padTop = 0;
        int padRight = 0;
        int padBottom = 0;
        int cornerX = frame.width - 9;
        int cornerY = 0;
        frame.drawRegion(graphics, x, y, 0, 7, 9, 9, 20);
        frame.drawRegion(graphics, x + width, y, cornerX, 7, 9, 9, 24);
        frame.drawRegion(graphics, x, y + height, 0, 16, 9, 9, 36);
        frame.drawRegion(graphics, x + width, y + height, cornerX, 16, 9, 9, 40);
    }

    /**
     * Draws a 3-pixel line from the bottom rows of image 56, taking a strip of the requested width
     * from the image centre as two halves. Short lines move the left half 2 pixels further left
     * and the right half 2 pixels further right.
     */
    public static final void drawSeparator(Graphics graphics, int x, int y, int width, int palette) {
        PakImage frame;
        (frame = resources.getImage(56)).setPalette(palette);
        int frameWidth = frame.width;
        int frameHeight = frame.height;
        int sourceX = (frameWidth - width) / 2;
        if (width <= frameWidth - 4 - 8 - 8) {
            sourceX -= 2;
        }
        int leftSource = sourceX;
        int sourceY = frameHeight - 3;
        int half = width / 2;
        int padding = 0;
        frame.drawRegion(graphics, x, y, leftSource, sourceY, half, 3, 20);
        frame.drawRegion(graphics, x + width / 2, y, frameWidth - leftSource - half, sourceY, half, 3, 20);
    }

    public static final void drawVerticalLine(Graphics graphics, int x, int y, int height, int palette) {
        // Draws a vertical 3-pixel line by tiling the top 7 rows of image 56.
        PakImage frame;
        (frame = resources.getImage(56)).setPalette(palette);
        frame.drawTiled(graphics, x, y, 3, height, 0, 0, 3, 7);
    }

    /**
     * Maps a variant and its rule switches to a row of GameData.ruleStats; variants without
     * switches have fixed rows, and unknown variants give -1.
     */
    public final int getRuleSet(int variant) {
        GameCanvas game = GameCanvas.instance;
        switch (variant) {
            case 0:
                if (game.rule0A) {
                    if (game.rule0C) {
                        if (game.rule0B) {
                            return 13;
                        }
                        return 14;
                    }
                    if (game.rule0B) {
                        return 11;
                    }
                    return 12;
                }
                if (game.rule0C) {
                    if (game.rule0B) {
                        return 9;
                    }
                    return 10;
                }
                if (game.rule0B) {
                    return 7;
                }
                return 8;
            case 1:
                if (game.rule1Auto) {
                    if (game.rule1A) {
                        return 4;
                    }
                    return 3;
                }
                if (game.rule1A) {
                    return 2;
                }
                return 1;
            case 2:
                if (game.rule2C) {
                    return 16;
                }
                return 15;
            case 3:
                return 23;
            case 4:
                return 22;
            case 5:
                return 0;
            case 6:
                if (game.rule6E) {
                    return 6;
                }
                return 5;
            case 7:
                if (game.rule7A) {
                    return 18;
                }
                return 17;
            case 8:
                if (game.rule8F) {
                    return 20;
                }
                return 21;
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
     * Frame of the upgrade icon. Each upgrade has a block of levelCounts + 1 frames, whose first
     * frame stands for level -1. Example: if levelCounts[0] is 3, upgrade 1 at level 0 is frame 0
     * + 1 + 4 = 5.
     */
    public static final int getItemFrame(int upgrade, int level) {
        int frame = level + 1;
        for (int previous = 0; previous < upgrade; previous++) {
            frame += GameData.levelCounts[previous] + 1;
        }
        return frame;
    }

    public static final int getItemTextIndex(int upgrade, int level) {
        // Text offset of an upgrade level: the level plus the levels of all earlier upgrades,
        // without the extra frame per block that getItemFrame adds.
        int index = level;
        for (int previous = 0; previous < upgrade; previous++) {
            index += GameData.levelCounts[previous];
        }
        return index;
    }

    public static final String getItemDescription(int upgrade, int level) {
        TextBundle texts = resources.getTexts()[0];
        // Before the last level, the next level's name and cost are formatted into text 107 +
        // upgrade; upgrade 1 also gets the amount still missing, its threshold minus the canvas
        // progress. At the last level text 112 + upgrade is used.
        if (level < GameData.levelCounts[upgrade] - 1) {
            String cost = Integer.toString(GameData.levelThresholds[upgrade][level + 1]);
            String description;
            if (upgrade == 1) {
                String remaining = Integer.toString(
                        GameData.levelThresholds[upgrade][level + 1] - GameCanvas.instance.getProgress());
                description = TextBundle.format(texts.getString(107 + upgrade),
                        new Object[]{texts.getString(89 + getItemTextIndex(upgrade, level + 1)), cost, remaining});
            } else {
                description = TextBundle.format(texts.getString(107 + upgrade),
                        new Object[]{texts.getString(89 + getItemTextIndex(upgrade, level + 1)), cost});
            }
            return description;
        }
        return texts.getString(112 + upgrade);
    }

    public static final String formatTime(long millis, boolean withoutHours) {
        StringBuffer buffer = new StringBuffer();
        // Minutes and seconds are taken modulo 60 and hours are shown only when present and
        // allowed. Example: 3723000 ms gives "1:02:03", or "02:03" with withoutHours.
        long hours = millis / 3600000L;
        int minutes = (int) (millis / 60000L % 60L);
        int seconds = (int) (millis / 1000L % 60L);
        if (!withoutHours && hours > 0L) {
            buffer.append(hours).append(":");
        }
        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes).append(":");
        if (seconds < 10) {
            buffer.append("0");
        }
        buffer.append(seconds);
        return buffer.toString();
    }
}
