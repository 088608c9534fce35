/*
 * Builds, paints and drives the menu screens from one shared table of up to 20 items, each a
 * sprite, a single text line or a block of wrapped text. Each open...Screen method clears the
 * table, refills it for one screen number and picks the focused item; paint then walks the table
 * in order, so later items draw over earlier ones, and finishes with the corner sprites and the
 * sparkle effects. Key presses are latched by onKeyPressed and turned by updateKeys into focus
 * moves, value edits or queued commands, which come back through processCommands to handleCommand,
 * where Top12Game changes state or another screen opens. Partial repaints rely on a dirty
 * rectangle that item changes and sparkles grow and applyClip consumes, while mDrawGrid asks for a
 * full-screen repaint instead.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {
    /**
     * Card layout table read by the layout preview item (kind 0, type 23): a run of records, each
     * a row count, a column count and then one signed byte per cell, where a negative cell stays
     * empty and any other value selects which third of sprite 19 is shown.
     */
    public static byte[] ani;
    /**
     * Horizontal inset, from each side of the screen, of the two sprites paint draws in the bottom
     * corners.
     */
    public static int softKeyX = 7;
    public static int softKeyY = Top12Game.screenHeight - 5;
    /**
     * Indices into items of rows whose resource id is swapped to show a current on/off or style
     * value; each is set when its screen is built and only means something while that screen is
     * open.
     */
    private int soundItem;
    private int scoringItem;
    private int stylePreviewItem;
    private int styleItem;
    private int autoPlayItem;
    private int largeCardsItem;
    /**
     * Per sparkle area (up to 6) and per sparkle (up to 5): centre position, animation frame, time
     * of the last frame step and whether the sparkle still animates.
     */
    private int[][] mDrawPieceXByPiece = new int[6][5];
    private int[][] mDrawPieceYByPiece = new int[6][5];
    private int[][] mDrawPieceFrameByPiece = new int[6][5];
    private long[][] mDrawPieceTimeByPiece = new long[6][5];
    private boolean[][] mDrawPieceRunByPiece = new boolean[6][5];
    /**
     * Per sparkle area: top-left corner, width (the Offset array) and height (the Merge array) of
     * the rectangle the sparkle centres are scattered over.
     */
    private int[] mPiecePositionX = new int[6];
    private int[] mPiecePositionY = new int[6];
    private int[] mPiecePositionOffset = new int[6];
    private int[] mPiecePositionMerge = new int[6];
    /**
     * Per area: how many of its five sparkles have been started in the current cycle, and when
     * that cycle began; updateSparkles restarts a cycle after 5000 ms.
     */
    private int[] mDrawPieceFrameNumberByPiece = new int[6];
    private long[] mDrawPieceStartTimeByPiece = new long[6];
    /**
     * Number of sparkle areas in use and the slot the next registered area goes into; the arrays
     * hold six areas, so one screen can register at most six, and clearItems sets it back to 0.
     */
    private int mPieceTake;
    // Per item: kind, type, resource id, selectable, x, y, width, height, anchor
    private static int[][] items = new int[20][9];
    /**
     * Extra payload parallel to items: a literal String, an Integer frame or row count, or a
     * String[] of pre-wrapped lines, depending on the item kind and type. Both arrays are static,
     * so every MenuScreen instance shares one table.
     */
    private static Object[] itemData = new Object[20];
    /**
     * Number of live entries in items; addItem appends at this index, so a screen may add at most
     * 20 items.
     */
    private static int itemCount;
    /**
     * Index of the focused item, or -1 when the screen has nothing to focus; updateKeys reads
     * items[selectedItem][1] to decide what each key does.
     */
    public int selectedItem;
    /**
     * State of the scrolling list (kind 1, type 0): the chosen row, how many rows fit, and the
     * first row shown.
     */
    private int listSelection;
    private int listVisible;
    private int listTop;
    /**
     * Screen number last opened; paint uses it for the black backdrop of screen 4 and to decide
     * which corner sprites appear, and updateKeys checks it for screens 1, 12 and 13.
     */
    public int mScreenType;
    /**
     * Item count marked by saveItemCount so buildRulesPanel can drop the rule rows it added
     * earlier and rebuild them; -1 means nothing is marked.
     */
    private int savedItemCount;
    private static ResourceLoader gameImages;
    /**
     * Font list from ResourceLoader, used by index: paint draws normal text with 3, focused text
     * with 5 and disabled text with 4, and smaller captions with 0 to 2.
     */
    private ImageFont[] mArrayFonts;
    /**
     * Time at which screen 1 was last built.
     */
    public long mDirtyMSecond = 0L;
    /**
     * When true, the next applyClip clips to the whole screen instead of the dirty rectangle;
     * clearItems, scrolling, carousel moves, rule panel rebuilds and type 13 rows set it.
     */
    public boolean mDrawGrid;
    /**
     * Union of the regions changed since the last partial repaint. applyClip resets it to a
     * sentinel with huge X and Y and equally negative width and height, so X + Width is 0 and the
     * first real rectangle added afterwards becomes the whole area as long as its right edge is
     * not left of 0.
     */
    private int mDirtyX;
    private int mDirtyY;
    private int mDirtyWidth;
    private int mDirtyHeight;
    /**
     * Star counts from 0 to 5 drawn by the rating rows: row r belongs to the rating captioned by
     * string 119 + r, column g to game g. For example caption 120 with game 5 reads
     * gameRatings[1][5] = 5 filled stars.
     */
    private static int[][] gameRatings = {{3, 5, 2, 4, 4, 1, 2, 4, 3, 3, 4, 4}, {2, 1, 4, 3, 3, 5, 5, 3, 3, 3, 4, 3},
            {4, 5, 2, 4, 3, 1, 1, 5, 5, 2, 3, 4}};
    /**
     * Working copies of the per-game rule options while the rules screens are open; applyRules
     * writes them into Top12Game and rulesChanged compares them with the stored ones.
     */
    private boolean variantRule;
    private boolean optionOn;
    private boolean drawMode;
    private boolean singleDraw;
    private boolean extraRule;
    private boolean specialRule;
    /**
     * Item indices of the rule value rows, or -1 when the current game has no such row, so
     * updateRuleLabels skips it.
     */
    private int variantItem;
    private int optionItem;
    private int drawModeItem;
    private int singleDrawItem;
    private int extraRuleItem;
    private int specialRuleItem;
    /**
     * Index of the panel showing ruleScore and ruleBonus, marked dirty after each rule change.
     */
    private int rulesInfoItem;
    /**
     * Key code latched by onKeyPressed and acted on by updateKeys; further presses are ignored
     * while keyPending is true.
     */
    private int pendingKey;
    public static boolean keyPending = false;
    /**
     * Key repeat timing: time of the last action, whether the next action is the first one, and
     * whether the 450 ms delay applies instead of 150 ms.
     */
    private long lastKeyTime = 0L;
    private boolean firstRepeat = true;
    private boolean slowRepeat = false;
    /**
     * Set by every updateKeys call; onKeyReleased clears the pending key only when this is set, so
     * a press released before any update is still acted on once.
     */
    public static boolean keyHandled = false;
    /**
     * Set true by a release that arrives before updateKeys has run, false again by the next
     * latched press.
     */
    public static boolean keyUp = true;
    /**
     * Game chosen for rule editing or starting; Continue sets it to -1.
     */
    public int selectedGame;
    /**
     * Card style being edited on screen 11, cycled within 0 to 2; it reaches Top12Game only
     * through applyStyleSettings.
     */
    private int cardStyle;
    private boolean autoPlay;
    private boolean largeCards;
    /**
     * Number appended in parentheses to the text of string 31, or -1 for none; buildRulesPanel
     * resets it and updateRuleLabels sets it to 1 or 3.
     */
    private int drawCount;
    /**
     * Values from ResourceLoader.ruleStats for the rules being edited, shown by the rules info
     * panel.
     */
    private int ruleScore;
    private int ruleBonus;
    /**
     * Stake editor on pause screen 8: stakeItem is its row and stake the chosen value, stepped by
     * stakeStep between 0 and maxStake with wrap-around at both ends.
     */
    private int stakeItem;
    public int stake;
    public int maxStake;
    public int stakeStep;
    /**
     * Pause rows for sound and scoring, or -1 on pause screens that lack them.
     */
    private int pauseSoundItem;
    private int pauseScoringItem;
    /**
     * True while a pause screen is open, so paint draws the game board beneath the items;
     * clearItems resets it.
     */
    private boolean inGame;
    /**
     * Scroll state shared by the scroll bar, the statistics table and text pages: first visible
     * line, requested position, lines per page and total lines; clampScroll copies scrollPos into
     * scrollTop.
     */
    public int scrollTop;
    public int scrollPos;
    public int scrollPage;
    public int scrollTotal;
    /**
     * Width of the bar and of each of the two image columns in sprite 25.
     */
    private int scrollBarWidth;
    /**
     * Game (0 to 11) focused in the carousel; it also decides which game's rules applyRules,
     * rulesChanged and updateRuleLabels work on.
     */
    public int gameIndex;
    /**
     * When true the carousel shows only the focused game, without arrows, in the focus font, and
     * cannot take focus.
     */
    public boolean carouselLocked;

    /**
     * Starts on screen 0 with no marked item count, copying the loader and font references that
     * Top12Game and ResourceLoader hold at construction time.
     */
    public MenuScreen() {
        mScreenType = 0;
        savedItemCount = -1;
        gameImages = Top12Game.gameImages;
        mArrayFonts = ResourceLoader.familyFonts;
    }

    /**
     * Marks the current end of the item table so restoreItemCount can truncate back to it.
     */
    private void saveItemCount() {
        savedItemCount = itemCount;
    }

    /**
     * Drops every item added after the mark; with no mark (-1) the table is left as it is.
     */
    private void restoreItemCount() {
        if (savedItemCount != -1) {
            itemCount = savedItemCount;
        }
    }

    /**
     * Registers a sparkle area covering the given rectangle. The anchor bits first move (x, y) to
     * its top-left corner: bit 2 up by half the height, 0x20 up by the full height, bit 1 left by
     * half the width, bit 8 left by the full width. The stored area is then inset by half a
     * sparkle on each side, using the sparkle width for both axes, so centred sparkles stay within
     * the rectangle.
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
        SpriteSheet sparkle = ResourceLoader.getSprite(36);
        mPiecePositionX[mPieceTake] = x + sparkle.width / 2;
        mPiecePositionY[mPieceTake] = y + sparkle.width / 2;
        mPiecePositionOffset[mPieceTake] = width - sparkle.width;
        mPiecePositionMerge[mPieceTake] = height - sparkle.width;
        // Backdates the cycle start so the first burst comes before a full 5 s: nextInt() % 1250
        // lies between -1249 and 1249, so the area already looks 2501 to 4999 ms old and
        // updateSparkles resets it within 1 to 2499 ms.
        mDrawPieceStartTimeByPiece[mPieceTake] = System.currentTimeMillis() - 5000L + Top12Game.random.nextInt() % 1250 + 1250L;
        mPieceTake++;
    }

    /**
     * Adds a sprite item and makes the sprite's own box, placed by the anchor bits, a sparkle area
     * so the sprite twinkles; sprite 17 gives up its bottom 11 rows of area. Returns the new
     * item's index.
     */
    private int addSpriteItem(int kind, int type, int spriteId, int x, int y, int anchor, boolean selectable, Object data) {
        SpriteSheet sprite = ResourceLoader.getSprite(spriteId);
        int left = x;
        int top = y;
        if ((anchor & 2) != 0) {
            top -= sprite.height / 2;
        }
        if ((anchor & 0x20) != 0) {
            top -= sprite.height;
        }
        if ((anchor & 1) != 0) {
            left -= sprite.width / 2;
        }
        if ((anchor & 8) != 0) {
            left -= sprite.width;
        }
        mPiecePositionX[mPieceTake] = left;
        mPiecePositionY[mPieceTake] = top;
        mPiecePositionOffset[mPieceTake] = sprite.width;
        mPiecePositionMerge[mPieceTake] = sprite.height;
        if (spriteId == 17) {
            mPiecePositionMerge[mPieceTake] -= 11;
        }
        // Wider spread than in addSparkleArea: the remainder lies within ±2499, so the area looks
        // 1251 to 6249 ms old; ages of 5000 or more are reset by the next updateSparkles, the rest
        // within 3749 ms.
        mDrawPieceStartTimeByPiece[mPieceTake] = System.currentTimeMillis() - 5000L + Top12Game.random.nextInt() % 2500 + 1250L;
        mPieceTake++;
        return addItem(kind, type, spriteId, x, y, sprite.width, sprite.height, anchor, selectable, data);
    }

    /**
     * Starts the next unstarted sparkle of an area when fewer than five have started this cycle:
     * frame 0, timed from now, and its rectangle marked dirty so the first frame gets repainted.
     * drawSparkles calls this when a sparkle reaches frame 5, so the five sparkles of an area run
     * one after another.
     */
    private void startSparkle(int area) {
        if (mDrawPieceFrameNumberByPiece[area] < 5) {
            int sparkle = mDrawPieceFrameNumberByPiece[area];
            mDrawPieceTimeByPiece[area][sparkle] = System.currentTimeMillis();
            mDrawPieceRunByPiece[area][sparkle] = true;
            mDrawPieceFrameByPiece[area][sparkle] = 0;
            SpriteSheet sprite = ResourceLoader.getSprite(36);
            addDirtyRect(mDrawPieceXByPiece[area][sparkle], mDrawPieceYByPiece[area][sparkle], sprite.width, sprite.height, 3);
            mDrawPieceFrameNumberByPiece[area]++;
        }
    }

    /**
     * Begins a new cycle for an area: stops and rewinds all five sparkles, picks new random
     * centres and starts the first one.
     */
    private void resetArea(int area) {
        mDrawPieceFrameNumberByPiece[area] = 0;
        mDrawPieceStartTimeByPiece[area] = System.currentTimeMillis();
        Random random = Top12Game.random;
        int areaX = mPiecePositionX[area];
        int areaY = mPiecePositionY[area];
        int areaWidth = mPiecePositionOffset[area];
        int areaHeight = mPiecePositionMerge[area];
        int[] sparkleX = mDrawPieceXByPiece[area];
        int[] sparkleY = mDrawPieceYByPiece[area];
        int[] sparkleFrame = mDrawPieceFrameByPiece[area];
        boolean[] sparkleRun = mDrawPieceRunByPiece[area];
        for (int sparkle = 0; sparkle < 5; sparkle++) {
            sparkleRun[sparkle] = false;
            sparkleFrame[sparkle] = 0;
            // random.nextInt() can be negative, so the remainder ranges over ±(half size − 1)
            // around the middle of the area; with width 40, x goes from areaX + 1 to areaX + 39.
            sparkleX[sparkle] = areaX + areaWidth / 2 + random.nextInt() % (areaWidth / 2);
            sparkleY[sparkle] = areaY + areaHeight / 2 + random.nextInt() % (areaHeight / 2);
        }
        startSparkle(area);
    }

    /**
     * Called from processCommands; restarts each area whose cycle began 5000 ms or more ago, so
     * every area bursts about once every five seconds.
     */
    public final void updateSparkles() {
        for (int area = 0; area < mPieceTake; area++) {
            if (System.currentTimeMillis() - mDrawPieceStartTimeByPiece[area] >= 5000L) {
                resetArea(area);
            }
        }
    }

    /**
     * Advances and draws the running sparkles. A sparkle steps one frame each time more than 75 ms
     * have passed since its last step, and at frame 5 it starts the next sparkle of its area. Each
     * drawn frame marks its rectangle dirty, which keeps the next partial repaint covering it.
     */
    public final void drawSparkles(Graphics graphics) {
        long now = System.currentTimeMillis();
        SpriteSheet sprite = ResourceLoader.getSprite(36);
        sprite.looping = true;
        for (int area = 0; area < mPieceTake; area++) {
            int count = mDrawPieceFrameNumberByPiece[area];
            int[] frames = mDrawPieceFrameByPiece[area];
            int[] sparkleX = mDrawPieceXByPiece[area];
            int[] sparkleY = mDrawPieceYByPiece[area];
            long[] times = mDrawPieceTimeByPiece[area];
            boolean[] running = mDrawPieceRunByPiece[area];
            for (int sparkle = 0; sparkle < count; sparkle++) {
                if (running[sparkle]) {
                    if (now - times[sparkle] > 75L) {
                        times[sparkle] = now;
                        frames[sparkle]++;
                        if (frames[sparkle] == 5) {
                            startSparkle(area);
                        }
                    } else if (frames[sparkle] == sprite.frameCount) {
                        running[sparkle] = false;
                    }
                    // Frames at or past frameCount are not drawn, so a sparkle vanishes after its
                    // last frame even while its running flag is still set.
                    if (frames[sparkle] < sprite.frameCount) {
                        sprite.drawFrame(graphics, sparkleX[sparkle], sparkleY[sparkle], frames[sparkle], 3);
                        addDirtyRect(sparkleX[sparkle], sparkleY[sparkle], sprite.width, sprite.height, 3);
                    }
                }
            }
        }
    }

    private int addItem(int kind, int type, int resId, int x, int y, int width, int height, int anchor, boolean selectable) {
        return addItem(kind, type, resId, x, y, width, height, anchor, selectable, null);
    }

    /**
     * Appends one row to the shared item table and returns its index. x and y are stored as given,
     * with the anchor kept beside them so paint and addDirtyRect can place the item later; width
     * and height may be -1 where the painter measures the item itself.
     */
    private static int addItem(int kind, int type, int resId, int x, int y, int width, int height, int anchor, boolean selectable, Object data) {
        int index = itemCount++;
        int[] item = items[index];
        item[0] = kind;
        item[1] = type;
        item[2] = resId;
        item[4] = x;
        item[5] = y;
        item[6] = width;
        item[7] = height;
        item[8] = anchor;
        item[3] = selectable ? 1 : 0;
        itemData[index] = data;
        return index;
    }

    /**
     * Grows the dirty rectangle to include a rectangle given by an anchor point. Bit 8 shifts left
     * by the full width, else bit 1 by half; bit 0x20 or 0x40 shifts up by the full height, else
     * bit 2 by half. Example: anchor 3 at (50, 40) with size 10 by 20 adds the box from (45, 30)
     * to (55, 50).
     */
    private void addDirtyRect(int x, int y, int width, int height, int anchor) {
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
        // The union keeps the smaller left and top edges and the larger right and bottom edges,
        // then stores the new origin after the size has been computed from the old one.
        int left = Math.min(x, mDirtyX);
        mDirtyWidth = Math.max(x + width, mDirtyX + mDirtyWidth) - left;
        mDirtyX = left;
        int top = Math.min(y, mDirtyY);
        mDirtyHeight = Math.max(y + height, mDirtyY + mDirtyHeight) - top;
        mDirtyY = top;
    }

    /**
     * Marks an item's stored rectangle dirty. Rows of type 1 are drawn by drawMenuLabel 2 px above
     * their y, so their box is raised to match.
     */
    private void invalidateItem(int index) {
        int[] item = items[index];
        int anchor = item[8];
        int x = item[4];
        int y = item[5];
        int width = item[6];
        int height = item[7];
        if (item[1] == 1) {
            y -= 2;
        }
        addDirtyRect(x, y, width, height, anchor);
    }

    /**
     * Sets the clip for the coming repaint and returns whether anything needs drawing. With
     * mDrawGrid set it clips to the whole screen and turns SpriteSheet.clipEnabled off; otherwise
     * it clips to the dirty rectangle, turns clipEnabled on and empties the rectangle, or returns
     * false if it was already empty. mDrawGrid is cleared either way, so each full repaint has to
     * be requested again.
     */
    public final boolean applyClip(Graphics graphics) {
        boolean hasDirty = true;
        if (!mDrawGrid) {
            if (mDirtyWidth > 0 && mDirtyHeight > 0) {
                graphics.setClip(mDirtyX, mDirtyY, mDirtyWidth, mDirtyHeight);
                SpriteSheet.clipEnabled = true;
                // 1073741823 is 2^30 − 1: the sentinel keeps X + Width at 0 while sums with real
                // coordinates stay far from int overflow.
                mDirtyY = 1073741823;
                mDirtyX = 1073741823;
                mDirtyHeight = -1073741823;
                mDirtyWidth = -1073741823;
            } else {
                hasDirty = false;
            }
        } else {
            graphics.setClip(0, 0, Top12Game.screenWidth, Top12Game.screenHeight);
            SpriteSheet.clipEnabled = false;
        }
        mDrawGrid = false;
        return hasDirty;
    }

    /**
     * Draws a menu label 2 px above y in one of three fonts: 5 when enabled and focused, 3 when
     * enabled, 4 when disabled. A focused label first gets the sprite 34 highlight bar, centred on
     * the screen and 6 px narrower than it, so the text sits on top.
     */
    private void drawMenuLabel(Graphics graphics, int x, int y, int anchor, String text, boolean enabled, boolean selected) {
        ImageFont font;
        if (enabled) {
            if (selected) {
                font = mArrayFonts[5];
                SpriteSheet highlight = ResourceLoader.getSprite(34);
                highlight.drawRegion(graphics, Top12Game.screenWidth / 2, y - 2, 3, 0, Top12Game.screenWidth - 6, highlight.height, 17);
            } else {
                font = mArrayFonts[3];
            }
        } else {
            font = mArrayFonts[4];
        }
        font.drawString(graphics, text, x, y - 2, anchor);
    }

    /**
     * Draws the current screen: the game board under pause screens or a black fill for screen 4,
     * then every item in table order, then the corner sprites and the sparkles. Kind 0 items are
     * graphics, kind 1 single-line text and kind 2 wrapped text; the type picks the drawing code,
     * and every case ends with continue, so no case falls into the next kind.
     */
    public final void paint(Graphics graphics) {
        Top12Game game = Top12Game.instance;
        if (inGame) {
            Top12Game.board.paint(graphics);
        } else if (mScreenType == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Top12Game.screenWidth, Top12Game.screenHeight);
        }
        ImageFont[] fonts = ResourceLoader.familyFonts;
        for (int i = 0; i < itemCount; i++) {
            int[] item = items[i];
            int anchor = item[8];
            int y = item[5];
            int x = item[4];
            int width = item[6];
            int height = item[7];
            int resId = item[2];
            switch (item[0]) {
                case 0:
                    switch (item[1]) {
                        case 20:
                            {
                                // Full-screen frame from addBackground: a bordered rectangle with
                                // sprite 30 centred on its top and bottom edges in palette 1. The
                                // centre is taken as width / 2, which matches x = 0 as
                                // addBackground places it.
                                drawFrame(graphics, x, y, width, height, 1);
                                SpriteSheet sprite = ResourceLoader.getSprite(30);
                                sprite.palette = 1;
                                sprite.draw(graphics, width / 2, y, 17);
                                sprite.draw(graphics, width / 2, height, 33, false);
                                continue;
                            }
                        case 21:
                            {
                                // Title bar: sprite 32 centred 3 px below the top, the frame over
                                // it, and the caption from itemData when given (addTitleText) or
                                // from string resId (addTitle).
                                SpriteSheet logo = ResourceLoader.getSprite(32);
                                logo.draw(graphics, x + (width - logo.width) / 2, y + 3, 20);
                                drawFrame(graphics, x, y, width, height, 1);
                                ImageFont font = mArrayFonts[3];
                                String title;
                                if (itemData[i] != null) {
                                    title = (String) itemData[i];
                                } else {
                                    title = ResourceLoader.getString(resId);
                                }
                                font.drawString(graphics, title, x + width / 2, y - 1, 17);
                                continue;
                            }
                        case 22:
                            {
                                // Game carousel: five slots for games gameIndex − 2 to gameIndex +
                                // 2, left to right. Slots outside 0 to 11 are skipped but still
                                // advance x, so the focused game is always in the middle slot.
                                int iconY = y + 4;
                                int iconX = x;
                                for (int slot = 0; slot < 5; slot++) {
                                    int gameId;
                                    if ((gameId = gameIndex + slot - 2) >= 0 && gameId < 12) {
                                        SpriteSheet icons = ResourceLoader.getSprite(20);
                                        // A locked carousel draws only the focused icon.
                                        if (!carouselLocked || gameId == gameIndex) {
                                            icons.drawFrame(graphics, iconX, iconY, gameId, 20);
                                        }
                                        if (gameId == gameIndex) {
                                            SpriteSheet focus = ResourceLoader.getSprite(24);
                                            // Centres the focus sprite on the icon; the arrows and
                                            // the name are placed relative to it.
                                            int focusX = iconX - (focus.width - icons.width) / 2;
                                            int focusY = iconY - (focus.height - icons.height) / 2;
                                            if (!carouselLocked) {
                                                focus.draw(graphics, focusX, focusY, 20);
                                                SpriteSheet arrow = ResourceLoader.getSprite(28);
                                                int arrowY = focusY + (focus.height - arrow.height) / 2;
                                                // Arrows appear only on sides where another game
                                                // exists: none left of game 0 and none right of game
                                                // 11.
                                                if (gameId > 0) {
                                                    arrow.draw(graphics, focusX - arrow.width - 3, arrowY, 20);
                                                }
                                                if (gameId < 11) {
                                                    ResourceLoader.getSprite(28).draw(graphics, focusX + focus.width + 3, arrowY, 20, true);
                                                }
                                            }
                                            String name = ResourceLoader.getString(1 + gameId);
                                            // The name sits right under the focus frame, in font 5
                                            // when locked and font 3 otherwise.
                                            mArrayFonts[carouselLocked ? 5 : 3].drawString(graphics, name, focusX + focus.width / 2, focusY + focus.height + 0, 1);
                                        }
                                    }
                                    // Slot spacing alternates between 34 and 39 px, so the slots
                                    // start at x, x + 34, x + 73, x + 112 and x + 146.
                                    if (slot != 0 && slot != 3) {
                                        iconX += 39;
                                    } else {
                                        iconX += 34;
                                    }
                                }
                                continue;
                            }
                        case 23:
                            {
                                // Card layout preview for the focused game, read from ani. Games
                                // 10 and 11 use fixed layouts 3 and 10; the others use resId +
                                // gameIndex, and screen 3 adds this item with resId 0, so game 4
                                // uses layout 4.
                                int layout;
                                switch (gameIndex) {
                                    case 10:
                                        layout = 3;
                                        break;
                                    case 11:
                                        layout = 10;
                                        break;
                                    default:
                                        layout = resId + gameIndex;
                                        break;
                                }
                                // Skip the preceding layouts: each is rows, columns and rows * columns cards
                                int offset = 0;
                                for (int skipped = 0; skipped < layout; skipped++) {
                                    offset += ani[offset] * ani[offset + 1] + 2;
                                }
                                // The first two bytes of the record are the row and column counts;
                                // the cells follow row by row.
                                byte rows = ani[offset++];
                                byte columns = ani[offset++];
                                SpriteSheet cards = ResourceLoader.getSprite(19);
                                int gap = 0;
                                // Games 0, 3 and 6 to 11 get a 1 px gap between columns.
                                if (gameIndex == 0 || gameIndex == 3 || gameIndex >= 6) {
                                    gap++;
                                }
                                int rowY = y;
                                // Sprite 19 holds three card images side by side, so one card is a
                                // third of its width.
                                int cardWidth = cards.width / 3;
                                for (int row = 0; row < rows; row++) {
                                    int cardX;
                                    // Game 2 indents its first six rows by (6 − row) half-cards:
                                    // row 0 starts three cards in, row 5 half a card in.
                                    if (gameIndex == 2 && row < 6) {
                                        cardX = x + (6 - row) * cardWidth / 2;
                                    } else {
                                        cardX = x;
                                    }
                                    for (int column = 0; column < columns; column++) {
                                        byte card;
                                        // The clip opens a one-card window and the sprite is
                                        // shifted left by card × cardWidth, so cell value n shows
                                        // the n-th image; negative cells draw nothing but still
                                        // take up a column.
                                        if ((card = ani[offset++]) >= 0) {
                                            graphics.setClip(cardX, rowY, cardWidth, cards.height);
                                            cards.draw(graphics, cardX - card * cardWidth, rowY, anchor);
                                        }
                                        cardX += cardWidth + gap;
                                    }
                                    // Only the row after the first (after the seventh for game 2)
                                    // moves down a full card height; every other row moves 4 px,
                                    // so the rows overlap.
                                    if (row == 0 && gameIndex != 2 || row == 6 && gameIndex == 2) {
                                        rowY += cards.height;
                                    } else {
                                        rowY += 4;
                                    }
                                }
                                // Restores the full-screen clip after the card windows, which also
                                // replaces any dirty-rectangle clip set by applyClip for the items
                                // drawn after this one.
                                graphics.setClip(0, 0, Top12Game.screenWidth, Top12Game.screenHeight);
                                continue;
                            }
                        case 24:
                            {
                                // Rating row: caption in font 0 centred over five stars, then the
                                // first n stars filled (sprite 26) and the rest empty (sprite 27),
                                // with n from gameRatings for this caption and the focused game.
                                // The row is five star widths plus 8 px for the four 2 px gaps, so
                                // resId must be 119, 120 or 121.
                                ImageFont font = mArrayFonts[0];
                                int starWidth;
                                int rowWidth = (starWidth = ResourceLoader.getSprite(26).width) * 5 + 8;
                                font.drawString(graphics, ResourceLoader.getString(resId), x + rowWidth / 2, y, 1);
                                int starY = y + (font.height + 2);
                                int stars = gameRatings[resId - 119][gameIndex];
                                for (int star = 0; star < 5; star++) {
                                    ResourceLoader.getSprite(star < stars ? 26 : 27).draw(graphics, x, starY, anchor);
                                    x += starWidth + 2;
                                }
                                continue;
                            }
                        case 25:
                            drawSeparator(graphics, x, y, width, 1);
                            continue;
                        case 27:
                            drawScrollBar(graphics);
                            continue;
                        case 29:
                            // Sprite frame whose index is the Integer in itemData. Sprite 43 is
                            // drawn twice at the same point: the chosen frame anchored
                            // bottom-right, then the sprite anchored bottom-left with its extra
                            // flag set.
                            if (resId == 43) {
                                ResourceLoader.getSprite(resId).drawFrame(graphics, x, y, ((Integer) itemData[i]).intValue(), 40);
                                ResourceLoader.getSprite(resId).draw(graphics, x, y, 36, true);
                                continue;
                            }
                            ResourceLoader.getSprite(resId).drawFrame(graphics, x, y, ((Integer) itemData[i]).intValue(), anchor);
                            continue;
                        case 30:
                            // drawSeparator expects a left edge, so centre and right anchors shift
                            // x first.
                            if ((anchor & 1) != 0) {
                                x -= width / 2;
                            } else if ((anchor & 8) != 0) {
                                x -= width;
                            }
                            drawSeparator(graphics, x, y, width, 1);
                            continue;
                        default:
                            ResourceLoader.getSprite(resId).draw(graphics, x, y, anchor);
                            continue;
                    }
                case 1:
                    switch (item[1]) {
                        case 0:
                            {
                                // Scrolls the visible window just enough to keep listSelection in
                                // view, then draws up to listVisible rows 20 px apart from strings
                                // resId + row; the row count is the Integer in itemData.
                                if (listTop > listSelection) {
                                    listTop = listSelection;
                                } else if (listTop + listVisible - 1 < listSelection) {
                                    listTop = listSelection - listVisible + 1;
                                }
                                int rowY = y;
                                int row = listTop;
                                while (row < listTop + listVisible && row < ((Integer) itemData[i]).intValue()) {
                                    drawMenuLabel(graphics, x, rowY, anchor, ResourceLoader.getString(resId + row), true, row == listSelection);
                                    row++;
                                    rowY += 20;
                                }
                                continue;
                            }
                        case 1:
                            // Plain menu row: string resId, or the itemData string when resId is
                            // -1, enabled by its selectable flag and highlighted when focused.
                            drawMenuLabel(graphics, x, y, anchor, resId == -1 ? (String) itemData[i] : ResourceLoader.getString(resId), item[3] != 0, i == selectedItem);
                            continue;
                        case 2:
                            {
                                // Statistics table: one row per game starting at scrollTop, 20 px
                                // apart, at most scrollPage rows and none past game 11. Names are
                                // left-aligned at 8 and the played and won counts right-aligned at
                                // screenWidth − 55 and screenWidth − 12; zero counts use the
                                // dimmer font 4.
                                int[] columnX = {8, Top12Game.screenWidth - 55, Top12Game.screenWidth - 12};
                                int[] columnAnchor = {4, 8, 8};
                                ImageFont headerFont = mArrayFonts[2];
                                headerFont.drawString(graphics, ResourceLoader.getString(151), 8, y, 4);
                                headerFont.drawString(graphics, ResourceLoader.getString(150), Top12Game.screenWidth - 12, y, 8);
                                int firstRowY;
                                int rowY = firstRowY = y + 20 + 1;
                                int last = Math.min(scrollTop + scrollPage, 12);
                                int gameId = scrollTop;
                                while (gameId < last) {
                                    mArrayFonts[3].drawString(graphics, ResourceLoader.getString(1 + gameId), x + columnX[0], rowY, columnAnchor[0]);
                                    String played = Integer.toString(game.gamesPlayed[gameId]);
                                    ImageFont playedFont = mArrayFonts[game.gamesPlayed[gameId] > 0 ? 3 : 4];
                                    playedFont.drawString(graphics, played, x + columnX[1], rowY, columnAnchor[1]);
                                    String won = Integer.toString(game.gamesWon[gameId]);
                                    ImageFont wonFont = mArrayFonts[game.gamesWon[gameId] > 0 ? 3 : 4];
                                    wonFont.drawString(graphics, won, x + columnX[2], rowY, columnAnchor[2]);
                                    gameId++;
                                    rowY += 20;
                                }
                                // Divider between the names and the numbers, as tall as a full
                                // page of rows.
                                drawVerticalLine(graphics, x + 130, firstRowY, 20 * scrollPage, 1);
                                ImageFont totalFont = mArrayFonts[5];
                                String totalLabel = ResourceLoader.getString(153);
                                // The totals sit just above the item's bottom edge; ORing 0x10
                                // onto the column anchors gives 20 and 24, the same anchors used
                                // elsewhere for top-left and top-right text.
                                int totalY = y + height - totalFont.height - 2;
                                totalFont.drawString(graphics, totalLabel, x + columnX[0], totalY, columnAnchor[0] | 0x10);
                                totalFont.drawString(graphics, Integer.toString(game.getTotalPlayed()), x + columnX[1], totalY, columnAnchor[1] | 0x10);
                                totalFont.drawString(graphics, Integer.toString(game.getTotalWon()), x + columnX[2], totalY, columnAnchor[2] | 0x10);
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
                                // Option value rows. Enabled rows use font 5 when focused and 3
                                // otherwise, disabled ones font 4. Type 12 shows the stake number
                                // and the others string resId, with the text of string 31 followed
                                // by the draw count in parentheses, such as (3), when drawCount is
                                // set.
                                ImageFont font;
                                if (item[3] == 1) {
                                    font = mArrayFonts[i == selectedItem ? 5 : 3];
                                } else {
                                    font = mArrayFonts[4];
                                }
                                String text;
                                if (item[1] == 12) {
                                    text = Integer.toString(stake);
                                } else {
                                    text = ResourceLoader.getString(resId);
                                    if (resId == 31 && drawCount != -1) {
                                        text = new StringBuffer().append(text).append("(").append(drawCount).append(")").toString();
                                    }
                                }
                                font.drawString(graphics, text, x, y, anchor);
                                // The focused row gets an arrow on each side, 3 px from the text;
                                // the centre and bottom anchor bits are first turned into a left
                                // and a top edge, which covers the 17 anchor these rows are added
                                // with.
                                if (i == selectedItem) {
                                    int textWidth = font.stringWidth(text);
                                    int textHeight = font.height;
                                    if ((anchor & 1) != 0) {
                                        x -= textWidth / 2;
                                    }
                                    if ((anchor & 0x20) != 0) {
                                        y -= textHeight;
                                    }
                                    SpriteSheet arrow = ResourceLoader.getSprite(28);
                                    int arrowY = y + ((textHeight - arrow.height) / 2 + 1);
                                    // The left arrow is anchored by its right edge (24); the right
                                    // one by its left edge with the sprite's extra flag set.
                                    arrow.draw(graphics, x - 3, arrowY, 24);
                                    ResourceLoader.getSprite(28).draw(graphics, x + textWidth + 3, arrowY, 20, true);
                                }
                                continue;
                            }
                        case 13:
                            {
                                ImageFont font;
                                // Upgrade row: the focused one gets the highlight bar and two
                                // detail lines at fixed heights 145 and 165. Its itemData is a
                                // cost text, or string 146 when openUpgradeScreen found the
                                // upgrade at its last level; that case shows strings 167 and 168
                                // instead of the cost followed by string 166.
                                if (i == selectedItem) {
                                    SpriteSheet highlight = ResourceLoader.getSprite(34);
                                    highlight.drawRegion(graphics, Top12Game.screenWidth / 2, y, 3, 0, Top12Game.screenWidth - 6, highlight.height, 17);
                                    ImageFont infoFont = mArrayFonts[3];
                                    if (itemData[i].equals(ResourceLoader.getString(146))) {
                                        infoFont.drawString(graphics, ResourceLoader.getString(167), Top12Game.screenWidth >> 1, 145, 17);
                                        infoFont.drawString(graphics, ResourceLoader.getString(168), Top12Game.screenWidth >> 1, 165, 17);
                                    } else {
                                        infoFont.drawString(graphics, (String) itemData[i], Top12Game.screenWidth >> 1, 145, 17);
                                        infoFont.drawString(graphics, ResourceLoader.getString(166), Top12Game.screenWidth >> 1, 165, 17);
                                    }
                                    font = mArrayFonts[5];
                                } else {
                                    font = mArrayFonts[3];
                                }
                                // The name starts 42 px right of x, past the icon item that
                                // openUpgradeScreen places at x + 5.
                                font.drawString(graphics, ResourceLoader.getString(resId), x + 42, y);
                                // Requests a full repaint on every paint, because the detail lines
                                // lie outside this row's rectangle, which invalidateItem alone
                                // would cover.
                                mDrawGrid = true;
                                continue;
                            }
                        case 14:
                            // Types 14 to 17 are fixed captions that differ only in font: 4, 2, 1
                            // and 0.
                            mArrayFonts[4].drawString(graphics, ResourceLoader.getString(resId), x, y, anchor);
                            continue;
                        case 15:
                            mArrayFonts[2].drawString(graphics, ResourceLoader.getString(resId), x, y, anchor);
                            continue;
                        case 16:
                            mArrayFonts[1].drawString(graphics, ResourceLoader.getString(resId), x, y, anchor);
                            continue;
                        case 17:
                            mArrayFonts[0].drawString(graphics, ResourceLoader.getString(resId), x, y, anchor);
                            continue;
                        case 18:
                            {
                                // Rules info panel between two separators: captions 155 and 125 at
                                // x + 20 and the current ruleScore and ruleBonus centred at 70 %
                                // of the screen width, one font line apart.
                                drawSeparator(graphics, x, y, width, 1);
                                ImageFont labelFont = mArrayFonts[2];
                                int lineHeight = labelFont.height;
                                labelFont.drawString(graphics, ResourceLoader.getString(155), x + 20, y, 16);
                                labelFont.drawString(graphics, ResourceLoader.getString(125), x + 20, y + lineHeight, 16);
                                ImageFont valueFont = mArrayFonts[0];
                                valueFont.drawString(graphics, Integer.toString(ruleScore), 7 * Top12Game.screenWidth / 10, y, 17);
                                valueFont.drawString(graphics, Integer.toString(ruleBonus), 7 * Top12Game.screenWidth / 10, y + lineHeight, 17);
                                drawSeparator(graphics, x, y + height, Top12Game.screenWidth - 2 * x, 1);
                                continue;
                            }
                        case 19:
                            {
                                // Pause-screen score panel for the active game: string 156 with
                                // rewardTable[game][0], string 157 with rewardTable[game][level +
                                // 2] where level is upgradeLevels[4], and string 158 with the
                                // multiplier of the game's stored rule set.
                                drawSeparator(graphics, x, y, Top12Game.screenWidth - 2 * x, 1);
                                int activeGame;
                                int ruleSet = getRuleSet(activeGame = game.activeGame);
                                int level = game.upgradeLevels[4];
                                int labelX = Top12Game.screenWidth / 5;
                                ImageFont labelFont = fonts[2];
                                labelFont.drawString(graphics, ResourceLoader.getString(156), labelX, y + 5, 20);
                                labelFont.drawString(graphics, ResourceLoader.getString(157), labelX, y + labelFont.height + 5, 20);
                                labelFont.drawString(graphics, ResourceLoader.getString(158), labelX, y + labelFont.height * 2 + 5, 20);
                                int valueX = 2 * Top12Game.screenWidth / 3;
                                ImageFont valueFont = fonts[0];
                                valueFont.drawString(graphics, Integer.toString(ResourceLoader.rewardTable[activeGame][0]), valueX, y + 5, 17);
                                valueFont.drawString(graphics, Integer.toString(ResourceLoader.rewardTable[activeGame][level + 2]), valueX, y + valueFont.height + 5, 17);
                                // ruleStats[ruleSet][4] holds tenths: 15 prints as 1.5X and 20 as
                                // 2.0X.
                                int multiplier = ResourceLoader.ruleStats[ruleSet][4];
                                valueFont.drawString(graphics,
                                        new StringBuffer().append(multiplier / 10).append(".").append(multiplier % 10).append("X")
                                        .toString(), valueX, y + valueFont.height * 2 + 5, 17);
                                drawSeparator(graphics, x, y + valueFont.height * 3 + 10, Top12Game.screenWidth - 2 * x, 1);
                                continue;
                            }
                        case 100:
                        case 101:
                            {
                                // Label in font 3 followed, 8 px further and 1 px higher, by the
                                // value in font 5 (type 100) or 4 (type 101). Bit 1 centres the
                                // pair on x, 0x40 right-aligns the value x px from the right
                                // screen edge, bit 8 puts the value's right edge at x, and 0x20
                                // moves up a line. Example: a 40 px label and 20 px value centred
                                // on 120 put the label at 86 and the value at 134.
                                String label = ResourceLoader.getString(resId);
                                String value = (String) itemData[i];
                                ImageFont font;
                                int labelWidth = (font = mArrayFonts[3]).stringWidth(label);
                                int valueWidth = font.stringWidth(value);
                                int valueX = x + labelWidth + 8;
                                if ((anchor & 1) != 0) {
                                    valueX = (x -= (labelWidth + valueWidth + 8) / 2) + labelWidth + 8;
                                }
                                if ((anchor & 0x40) != 0) {
                                    valueX = Top12Game.screenWidth - x - valueWidth;
                                }
                                if ((anchor & 8) != 0) {
                                    x = (valueX = x - valueWidth) - 8 - labelWidth;
                                }
                                if ((anchor & 0x20) != 0) {
                                    y -= font.height;
                                }
                                font.drawString(graphics, label, x, y);
                                mArrayFonts[item[1] == 100 ? 5 : 4].drawString(graphics, value, valueX, y - 1);
                                continue;
                            }
                        default:
                            // Any other kind 1 type is string resId in font 3.
                            mArrayFonts[3].drawString(graphics, ResourceLoader.getString(resId), x, y, anchor);
                            continue;
                    }
                case 2:
                    switch (item[1]) {
                        case 35:
                            {
                                // Pre-wrapped page: after clamping the scroll, only lines
                                // scrollTop to scrollTop + scrollPage − 1 are drawn, one font
                                // height apart.
                                ImageFont font = mArrayFonts[3];
                                String[] lines = (String[]) itemData[i];
                                int first = 0;
                                int last = lines.length;
                                if (item[1] == 35) {
                                    clampScroll();
                                    last = Math.min((first = scrollTop) + scrollPage, lines.length);
                                }
                                for (int line = first; line < last; line++) {
                                    font.drawString(graphics, lines[line], x, y, anchor);
                                    y += font.height;
                                }
                                continue;
                            }
                        default:
                            {
                                // Wraps the text, taken from itemData when resId is -1, to the
                                // item width; type 32 uses font 2 and the others font 3.
                                String text = resId == -1 ? (String) itemData[i] : ResourceLoader.getString(resId);
                                ImageFont font;
                                switch (item[1]) {
                                    case 32:
                                        font = mArrayFonts[2];
                                        break;
                                    case 33:
                                        font = mArrayFonts[3];
                                        break;
                                    default:
                                        font = mArrayFonts[3];
                                        break;
                                }
                                String[] lines;
                                int lineCount = (lines = font.wrap(text, width)).length;
                                int lineHeight = font.height;
                                // When a height is given and the lines would overflow it, the
                                // spacing shrinks to height / lines: nine 12 px lines in a 90 px
                                // box are drawn 10 px apart.
                                if (height != -1 && lineCount * lineHeight > height) {
                                    lineHeight = height / lineCount;
                                }
                                // Vertical centring is done here, so bit 2 is cleared before the
                                // font sees the anchor. With a height the block is centred in it,
                                // so four 12 px lines in 90 px start 21 px lower; with height -1
                                // the block is centred on y.
                                if ((anchor & 2) != 0) {
                                    anchor ^= 2;
                                    if (height != -1) {
                                        y += (height - lineCount * lineHeight) / 2;
                                    } else {
                                        y += (0 - lineCount * lineHeight) / 2;
                                    }
                                }
                                for (int line = 0; line < lineCount; line++) {
                                    font.drawString(graphics, lines[line], x, y, anchor);
                                    y += lineHeight;
                                }
                                continue;
                            }
                    }
                default:
                    break;
            }
        }
        // Screen 7 draws its corner sprites 2 px lower.
        int offsetY = mScreenType == 7 ? 2 : 0;
        // The right corner sprite is left out on screens 1, 15, 32, 33 and 21 to 25, the left one
        // only on screen 1.
        if (mScreenType != 32 && mScreenType != 1 && mScreenType != 33 && mScreenType != 15 && (mScreenType < 21 || mScreenType > 25)) {
            ResourceLoader.getSprite(3).draw(graphics, Top12Game.screenWidth - softKeyX, softKeyY + offsetY, 40);
        }
        if (mScreenType != 1) {
            ResourceLoader.getSprite(2).draw(graphics, softKeyX, softKeyY + offsetY, 36);
        }
        // Sparkles are drawn last so they appear over every item.
        drawSparkles(graphics);
    }

    /**
     * Builds screens 1 to 4 after clearing the table; any other number leaves it empty. selection
     * only matters for screen 2.
     */
    public final void openMainScreen(int screen, int selection) {
        this.mScreenType = screen;
        clearItems();
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 1:
                {
                    addMenuBackground();
                    // Three sprites shown at frame 0, centred horizontally near the bottom and the
                    // middle; handleCommand unloads sprites 42 to 44 when the first command
                    // arrives in state 1.
                    addItem(0, 29, 42, Top12Game.screenWidth >> 1, Top12Game.screenHeight - 10, -1, -1, 33, false, new Integer(0));
                    addItem(0, 29, 43, Top12Game.screenWidth >> 1, (Top12Game.screenHeight >> 1) + 30, -1, -1, 33, false, new Integer(0));
                    addItem(0, 29, 44, Top12Game.screenWidth >> 1, (Top12Game.screenHeight >> 1) + 27, -1, -1, 17, false, new Integer(0));
                    mDirtyMSecond = System.currentTimeMillis();
                    return;
                }
            case 2:
                {
                    addMenuBackground();
                    // Centres six 20 px rows (120 px) between a 72 px top area and a 15 px bottom
                    // margin; on a 320 px screen the first row lands at 72 + 113 / 2 = 128.
                    int itemY = 72 + (Top12Game.screenHeight - 72 - 15 - 120) / 2;
                    selectedItem = addItem(1, 1, 50, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    boolean canContinue = Top12Game.instance.hasSavedGame();
                    // Continue is enabled only when Top12Game reports a saved game, and it takes
                    // focus when selection is 0.
                    int continueItem = addItem(1, 1, 51, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, canContinue);
                    if (selection == 0 && canContinue) {
                        selectedItem = continueItem;
                    }
                    itemY += 20;
                    addItem(1, 1, 52, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 72, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 54, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 55, Top12Game.screenWidth / 2, itemY + 20, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 3:
                {
                    addTitle(48);
                    // Game picker: an unlocked, focused carousel on the current game, the layout
                    // preview, three rating rows stacked one caption plus one star row apart at 60
                    // px from the right edge, and the balance at the bottom.
                    selectedItem = addGameCarousel(Top12Game.instance.currentGame, false);
                    addItem(0, 23, 0, 20, 85, -1, -1, 0, false);
                    SpriteSheet star = ResourceLoader.getSprite(26);
                    int ratingX = Top12Game.screenWidth - 60;
                    int ratingStep = mArrayFonts[0].height + 4 + star.height;
                    addItem(0, 24, 119, ratingX, 75, -1, -1, 0, false);
                    int ratingY = 75 + ratingStep;
                    addItem(0, 24, 120, ratingX, ratingY, -1, -1, 0, false);
                    addItem(0, 24, 121, ratingX, ratingY + ratingStep, -1, -1, 0, false);
                    addItem(1, 100, 141, Top12Game.screenWidth / 2, Top12Game.screenHeight - 15, -1, -1, 33, false, Integer.toString(Top12Game.instance.balance));
                    return;
                }
            case 4:
                {
                    // Clears any latched key and restarts the repeat timing, so the next press is
                    // latched afresh and acted on at once.
                    keyPending = false;
                    firstRepeat = true;
                    lastKeyTime = 0L;
                    // Question text with a yes/no pair; focus starts on yes when sound is already
                    // on.
                    addItem(2, 33, 174, Top12Game.screenWidth / 2, Top12Game.screenHeight / 3, Top12Game.screenWidth - 8, 90, 17, false);
                    addYesNo(44, 45, Top12Game.instance.soundOn, false);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Dispatches each queued command from Top12Game.commandHead up to commandTail to
     * handleCommand, then updates the sparkle cycles. commandHead is not moved here, and
     * handleCommand's result is not used.
     */
    public final void processCommands() {
        for (int index = Top12Game.commandHead; index < Top12Game.commandTail; index++) {
            handleCommand(Top12Game.commandTypes[index], Top12Game.commandValues[index]);
        }
        updateSparkles();
    }

    /**
     * Latches the key only when none is pending, so a second key pressed before the first is
     * cleared is ignored.
     */
    public final void onKeyPressed(int key, int action) {
        if (!keyPending) {
            pendingKey = key;
            keyPending = true;
            keyHandled = false;
            keyUp = false;
        }
    }

    /**
     * Once updateKeys has run, the release clears the key and resets the repeat timing; a release
     * before that only sets keyUp and leaves the key pending, so updateKeys still acts on it.
     */
    public final void onKeyReleased() {
        if (keyHandled) {
            keyPending = false;
            firstRepeat = true;
            lastKeyTime = 0L;
            return;
        }
        keyUp = true;
    }

    /**
     * Acts on the latched key at most once per delay: the first action comes on the first call
     * because lastKeyTime is 0, the second 450 ms later and the rest every 150 ms while the key
     * stays latched. A key pressed at t = 0 and held acts at about 0, 450, 600 and 750 ms.
     */
    public final void updateKeys() {
        long now = System.currentTimeMillis();
        long delay = slowRepeat ? 450L : 150L;
        if (keyPending && now - lastKeyTime > delay) {
            if (this.firstRepeat) {
                this.firstRepeat = false;
                slowRepeat = true;
            } else {
                slowRepeat = false;
            }
            lastKeyTime = now;
            int key = pendingKey;
            boolean handled = true;
            if (this.selectedItem != -1) {
                // On the rules editor (screen 12), codes 1002, 1003 and 1008 flip the flag of a
                // focused rule row (types 6 to 11) and refresh the labels, returning before any
                // other key handling; other rows go on to the normal handling.
                if (mScreenType == 12 && (key == 1002 || key == 1003 || key == 1008)) {
                    switch (items[this.selectedItem][1]) {
                        case 6:
                            optionOn = !optionOn;
                            break;
                        case 7:
                            singleDraw = !singleDraw;
                            break;
                        case 8:
                            drawMode = !drawMode;
                            break;
                        case 9:
                            variantRule = !variantRule;
                            break;
                        case 10:
                            extraRule = !extraRule;
                            break;
                        case 11:
                            specialRule = !specialRule;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    if (handled) {
                        updateRuleLabels();
                    }
                } else {
                    handled = false;
                }
                if (handled) {
                    return;
                }
            } else if (mScreenType == 1) {
                Top12Game.postCommand(20, key, -1);
                keyPending = false;
                return;
            }
            // Key codes: 1000 and 1001 move back or forward, 1002 and 1003 change values or page,
            // 1008 activates, and 1009 posts command 20 with value 15, which handleCommand treats
            // as back.
            keys: switch (key) {
                case 1000:
                    // Lists move up a row and also move the scroll bar, a scroll bar moves one
                    // line, the carousel moves one game left down to 0 and rebuilds the rule panel
                    // on screen 13, and any other row passes focus to the previous selectable
                    // item.
                    if (this.selectedItem == -1) {
                        break;
                    }
                    switch (items[this.selectedItem][1]) {
                        case 0:
                            if (--listSelection < 0) {
                                listSelection = 0;
                            }
                            break;
                        case 22:
                            this.gameIndex = Math.max(this.gameIndex - 1, 0);
                            if (mScreenType == 13) {
                                buildRulesPanel(this.gameIndex, false);
                            }
                            mDrawGrid = true;
                            break keys;
                        case 27:
                            break;
                        default:
                            {
                                // Searches backwards with wrap-around for the nearest selectable
                                // item; when it comes round to the start without finding another,
                                // focus stays and nothing is redrawn.
                                boolean found = false;
                                int candidate = this.selectedItem;
                                do {
                                    if (--candidate < 0) {
                                        candidate = itemCount - 1;
                                    }
                                    if (items[candidate][3] != 0) {
                                        found = true;
                                    }
                                } while (!found && candidate != this.selectedItem);
                                if (this.selectedItem != candidate) {
                                    int previous = this.selectedItem;
                                    this.selectedItem = candidate;
                                    // Both the old and the new focus rows are redrawn.
                                    invalidateItem(previous);
                                    invalidateItem(candidate);
                                }
                                break keys;
                            }
                    }
                    // Reached only by list and scroll bar rows.
                    scrollTo(scrollPos - 1);
                    break;
                case 1001:
                    if (this.selectedItem == -1) {
                        break;
                    }
                    switch (items[this.selectedItem][1]) {
                        case 0:
                            {
                                // The list's row count is the Integer stored with it.
                                int count = ((Integer) itemData[this.selectedItem]).intValue();
                                if (++listSelection >= count) {
                                    listSelection = count - 1;
                                }
                                break;
                            }
                        case 22:
                            // The carousel moves one game right, up to game 11.
                            this.gameIndex = Math.min(11, this.gameIndex + 1);
                            if (mScreenType == 13) {
                                buildRulesPanel(this.gameIndex, false);
                            }
                            mDrawGrid = true;
                            break keys;
                        case 27:
                            break;
                        default:
                            {
                                boolean found = false;
                                int candidate = this.selectedItem;
                                do {
                                    candidate++;
                                    if (candidate >= itemCount) {
                                        candidate = 0;
                                    }
                                    if (items[candidate][3] != 0) {
                                        found = true;
                                    }
                                } while (!found && candidate != this.selectedItem);
                                if (this.selectedItem != candidate) {
                                    int previous = this.selectedItem;
                                    this.selectedItem = candidate;
                                    invalidateItem(previous);
                                    invalidateItem(candidate);
                                }
                                break keys;
                            }
                    }
                    scrollTo(scrollPos + 1);
                    break;
                case 1002:
                    if (this.selectedItem == -1) {
                        break;
                    }
                    switch (items[this.selectedItem][1]) {
                        case 0:
                            // Pages the list back by a screen of rows, clamped at row 0.
                            listSelection -= listVisible;
                            if (listSelection < 0) {
                                listSelection = 0;
                            }
                            break;
                        case 3:
                            // Card style cycles backwards, 0 going to 2.
                            if (--cardStyle < 0) {
                                cardStyle = 2;
                            }
                            updateStyleLabels();
                            break keys;
                        case 4:
                            largeCards = !largeCards;
                            updateStyleLabels();
                            break keys;
                        case 5:
                            autoPlay = !autoPlay;
                            updateStyleLabels();
                            break keys;
                        case 12:
                            // Stake steps down and wraps from 0 to maxStake: with maxStake 30 and
                            // step 10 it runs 0, 30, 20, 10, 0.
                            if (stake > 0) {
                                stake -= stakeStep;
                            } else {
                                stake = maxStake;
                            }
                            invalidateItem(stakeItem);
                            break keys;
                        case 22:
                            this.gameIndex = Math.max(this.gameIndex - 1, 0);
                            if (mScreenType == 13) {
                                buildRulesPanel(this.gameIndex, false);
                            }
                            mDrawGrid = true;
                            break keys;
                        case 27:
                            break;
                        default:
                            break keys;
                    }
                    // Lists and scroll bars page back, keeping one line of the old page in view.
                    scrollTo(scrollPos - scrollPage + 1);
                    break;
                case 1003:
                    if (this.selectedItem == -1) {
                        break;
                    }
                    switch (items[this.selectedItem][1]) {
                        case 0:
                            {
                                int count = ((Integer) itemData[this.selectedItem]).intValue();
                                listSelection += listVisible;
                                if (listSelection >= count) {
                                    listSelection = count - 1;
                                }
                                break;
                            }
                        case 3:
                            // Card style cycles forwards, 2 going to 0.
                            if (++cardStyle >= 3) {
                                cardStyle = 0;
                            }
                            updateStyleLabels();
                            break keys;
                        case 4:
                            largeCards = !largeCards;
                            updateStyleLabels();
                            break keys;
                        case 5:
                            autoPlay = !autoPlay;
                            updateStyleLabels();
                            break keys;
                        case 12:
                            // Stake steps up and wraps to 0 once another step would pass maxStake:
                            // 0, 10, 20, 30, 0 for maxStake 30 and step 10.
                            if (stake + stakeStep <= maxStake) {
                                stake += stakeStep;
                            } else {
                                stake = 0;
                            }
                            invalidateItem(stakeItem);
                            break keys;
                        case 22:
                            this.gameIndex = Math.min(11, this.gameIndex + 1);
                            if (mScreenType == 13) {
                                buildRulesPanel(this.gameIndex, false);
                            }
                            mDrawGrid = true;
                            break keys;
                        case 27:
                            break;
                        default:
                            break keys;
                    }
                    // Lists and scroll bars page forward, keeping one line of the old page in
                    // view.
                    scrollTo(scrollPos + scrollPage - 1);
                    break;
                case 1008:
                    {
                        if (this.selectedItem == -1) {
                            keyPending = false;
                            break;
                        }
                        // Select on a value row (types 3, 4, 5 and 12) changes the value as code
                        // 1003 does; on any other row it posts command 15 with a value that
                        // depends on Top12Game's state.
                        boolean toggled = true;
                        switch (items[this.selectedItem][1]) {
                            case 3:
                                if (++cardStyle >= 3) {
                                    cardStyle = 0;
                                }
                                updateStyleLabels();
                                break;
                            case 4:
                                largeCards = !largeCards;
                                updateStyleLabels();
                                break;
                            case 5:
                                autoPlay = !autoPlay;
                                updateStyleLabels();
                                break;
                            case 12:
                                if (stake + stakeStep <= maxStake) {
                                    stake += stakeStep;
                                } else {
                                    stake = 0;
                                }
                                invalidateItem(stakeItem);
                                break;
                            default:
                                toggled = false;
                                break;
                        }
                        if (toggled) {
                            keyPending = false;
                            break;
                        }
                        Top12Game game = Top12Game.instance;
                        int value;
                        // State 3 sends the carousel game, state 20 the upgrade number (row names
                        // are strings 84 to 88, so 86 gives 2), state 31 the list row, and any
                        // other state the focused row's string id, which handleCommand switches
                        // on.
                        switch (Top12Game.instance.getState()) {
                            case 3:
                                value = this.gameIndex;
                                game.listMode = false;
                                break;
                            case 20:
                                value = items[this.selectedItem][2] - 84;
                                break;
                            case 31:
                                value = listSelection;
                                break;
                            default:
                                value = items[this.selectedItem][2];
                                break;
                        }
                        Top12Game.postCommand(15, value, -1);
                        keyPending = false;
                        break;
                    }
                case 1009:
                    Top12Game.postCommand(20, 15, -1);
                    keyPending = false;
                    break;
                default:
                    break;
            }
        }
        // Set on every call, so a release seen after any update clears the key.
        keyHandled = true;
    }

    /**
     * Applies one queued command for the current Top12Game state and returns whether it was
     * consumed. Type 20 with value 15 is back; type 15 carries a selection, usually the string id
     * of the chosen row.
     */
    private boolean handleCommand(int type, int value) {
        Top12Game game;
        int state = (game = Top12Game.instance).getState();
        if (type == 20 && value == 15) {
            switch (state) {
                // Back exits from states 1, 2 and 4, returns to the main menu from state 3,
                // reopens the rules editor from state 17 and otherwise asks Top12Game to go back.
                case 1:
                case 2:
                    game.exit();
                    return true;
                case 3:
                    game.resetMenu();
                    game.setState(2, -1, -1);
                    // This case breaks instead of returning, so the command also reaches the state
                    // switch below, which ignores it for state 3 and the method returns false.
                    break;
                case 4:
                    Top12Game.instance.exit();
                    return true;
                case 17:
                    // Adding 10000 makes buildRulesPanel keep the edited rule values instead of
                    // reloading the stored ones.
                    game.setState(12, selectedGame + 10000, -1);
                    return true;
                default:
                    game.goBack(true);
                    return true;
            }
        }
        switch (state) {
            // Any command leaves the opening screen: the three sprites it showed are unloaded,
            // sound 1 starts and the main menu opens with selection 0, which focuses Continue when
            // a saved game exists.
            case 1:
                game.resetMenu();
                ResourceLoader.unloadSprite(42);
                ResourceLoader.unloadSprite(43);
                ResourceLoader.unloadSprite(44);
                ResourceLoader.playSound(1, -1);
                game.setState(2, 0, -1);
                return true;
            case 2:
                if (type == 15) {
                    switch (value) {
                        // The values are the string ids of the main menu rows.
                        case 50:
                            game.openMenu(3, -1, true);
                            break;
                        case 51:
                            // Continue marks a change to state 6 with no game chosen (-1) and
                            // loadingDone cleared.
                            game.listMode = false;
                            selectedGame = -1;
                            game.nextState = 6;
                            Top12Game.stateChanged = true;
                            game.gameToStart = selectedGame;
                            Top12Game.loadingDone = false;
                            return true;
                        case 52:
                            game.openMenu(20, -1, true);
                            break;
                        case 54:
                            game.openMenu(30, -1, true);
                            break;
                        case 55:
                            game.exit();
                            break;
                        case 72:
                            game.openMenu(10, -1, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 3:
                if (type == 15) {
                    game.nextState = 6;
                    Top12Game.stateChanged = true;
                    game.gameToStart = value;
                    Top12Game.loadingDone = false;
                    return true;
                }
                break;
            case 4:
                {
                    // The answer on screen 4: yes (string 44) turns sound on, no turns it off;
                    // then state 1 follows.
                    game.soundOn = value == 44;
                    Top12Game current = Top12Game.instance;
                    current.resetMenu();
                    current.setState(1, 0, -1);
                    return true;
                }
            case 10:
                if (type == 15) {
                    switch (value) {
                        // The scoring and sound rows swap between two string ids to show their
                        // state, so both ids of each pair are accepted.
                        case 59:
                        case 60:
                            game.scoringOn = !game.scoringOn;
                            updateSettingsLabels();
                            break;
                        case 61:
                        case 62:
                            {
                                boolean soundOn = !game.soundOn;
                                game.soundOn = soundOn;
                                if (soundOn) {
                                    ResourceLoader.playSound(1, -1);
                                } else {
                                    ResourceLoader.stopSound();
                                }
                                updateSettingsLabels();
                                break;
                            }
                        case 65:
                            game.openMenu(11, -1, true);
                            break;
                        case 66:
                            game.openMenu(13, game.currentGame, true);
                            break;
                        case 67:
                            game.openMenu(32, game.currentGame, true);
                            break;
                        case 70:
                            game.openMenu(14, -1, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 11:
                if (type == 15) {
                    if (value == 42) {
                        // Only the confirm row (string 42) copies the edited style into Top12Game;
                        // any selection then goes back.
                        applyStyleSettings();
                    }
                    Top12Game.instance.goBack(true);
                    return true;
                }
                break;
            case 12:
                if (type == 15 && value == 42) {
                    // When a saved game of this same game exists and the edited rules differ from
                    // the stored ones, state 17 asks with string 173; otherwise the rules are
                    // stored, progress cleared and state 13 opened for the game.
                    if (game.hasSavedGame() && game.currentGame == selectedGame && rulesChanged()) {
                        game.setState(17, 173, -1);
                    } else {
                        applyRules();
                        game.clearProgress(-1);
                        game.setState(13, selectedGame, -1);
                    }
                    return true;
                }
                break;
            case 13:
                if (type != 15 && (type != 20 || value != 17)) {
                    break;
                }
                selectedGame = gameIndex;
                // Games 3, 4, 5, 9, 10 and 11 have no rule options (their panel only shows string
                // 118), so for them the command is consumed without opening the editor.
                if (selectedGame != 4 && selectedGame != 5 && selectedGame != 3 && selectedGame != 9 && selectedGame != 10 && selectedGame != 11) {
                    game.openMenu(12, selectedGame, true);
                }
                return true;
            case 14:
                if (type == 15) {
                    switch (value) {
                        // Opens a screen but then falls through to the end and returns false.
                        case 68:
                            game.openMenu(16, -1, true);
                            break;
                        case 69:
                            game.openMenu(15, -1, true);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                if (type == 15) {
                    // Yes (string 44) clears the statistics; either answer goes back.
                    if (value == 44) {
                        game.resetStatistics();
                    }
                    game.goBack(true);
                    return true;
                }
                break;
            case 17:
                if (type == 15) {
                    // Yes restarts the board and stores the edited rules; either answer clears
                    // progress and reopens state 13.
                    if (value == 44) {
                        Top12Game.board.restart();
                        applyRules();
                    }
                    game.clearProgress(-1);
                    game.setState(13, selectedGame, -1);
                    return true;
                }
                break;
            case 20:
                if (type == 15) {
                    // value is the upgrade number from updateKeys, so upgrades 0 to 4 open detail
                    // screens 21 to 25.
                    game.openMenu(21 + value, selectedGame, true);
                    return true;
                }
                break;
            case 30:
                if (type == 15) {
                    switch (value) {
                        // String 73 opens the game list at row 0; 76 and 83 open text pages
                        // showing strings 306 and 308.
                        case 73:
                            game.openMenu(31, 0, true);
                            break;
                        case 76:
                            game.openMenu(33, 306, true);
                            break;
                        case 83:
                            game.openMenu(33, 308, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            case 31:
                if (type == 15) {
                    // Starts the chosen list game with listMode set.
                    selectedGame = value;
                    game.nextState = 6;
                    Top12Game.stateChanged = true;
                    game.gameToStart = value;
                    game.listMode = true;
                    Top12Game.loadingDone = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Empties the table and forgets focus, the saved count, the sparkle areas and the pause flag,
     * then requests a full repaint; every open...Screen method starts with it.
     */
    public final void clearItems() {
        for (int area = 0; area < mPieceTake; area++) {
            mDrawPieceFrameNumberByPiece[area] = 0;
        }
        mPieceTake = 0;
        savedItemCount = -1;
        selectedItem = -1;
        itemCount = 0;
        mDrawGrid = true;
        inGame = false;
    }

    /**
     * Builds screens 10 to 17; param is the game for screens 12 and 13 and the message string for
     * 17.
     */
    public final void openSettingsScreen(int screen, int param) {
        this.mScreenType = screen;
        clearItems();
        Top12Game game = Top12Game.instance;
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 10:
                {
                    addMenuBackground();
                    // Same centring as the main menu, for six rows.
                    int itemY = 72 + (Top12Game.screenHeight - 72 - 15 - 120) / 2;
                    // The sound and scoring rows are remembered so updateSettingsLabels can show
                    // their state.
                    soundItem = selectedItem = addItem(1, 1, 61, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 70, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 65, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 66, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    scoringItem = addItem(1, 1, 59, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 67, Top12Game.screenWidth / 2, itemY + 20, itemWidth, itemHeight, 1, true);
                    updateSettingsLabels();
                    return;
                }
            case 11:
                {
                    addTitle(65);
                    int lineHeight = ResourceLoader.familyFonts[3].height;
                    addItem(1, -1, 122, Top12Game.screenWidth / 2, 25, -1, -1, 17, false);
                    int rowY = 25 + (13 + lineHeight);
                    stylePreviewItem = addItem(0, -1, 21, Top12Game.screenWidth / 2, rowY, -1, -1, 17, false);
                    rowY += 5 + ResourceLoader.getSprite(21).height;
                    // The edits start from Top12Game's current settings and stay local until the
                    // confirm row is chosen.
                    cardStyle = game.cardStyle;
                    largeCards = game.largeCards;
                    autoPlay = game.autoPlay;
                    selectedItem = styleItem = addItem(1, 3, 37, Top12Game.screenWidth / 2, rowY, itemWidth, itemHeight, 17, true);
                    rowY += 13 + lineHeight;
                    // Captions are anchored by their right edge at the centre (24), with the value
                    // rows centred at two thirds of the width.
                    addItem(1, -1, 123, Top12Game.screenWidth / 2, rowY, -1, -1, 24, false);
                    autoPlayItem = addItem(1, 5, 40, 2 * Top12Game.screenWidth / 3, rowY, itemWidth, itemHeight, 17, true);
                    rowY += lineHeight + 3;
                    addItem(1, -1, 154, Top12Game.screenWidth / 2, rowY, -1, -1, 24, false);
                    largeCardsItem = addItem(1, 4, 40, 2 * Top12Game.screenWidth / 3, rowY, itemWidth, itemHeight, 17, true);
                    addItem(1, 1, 42, Top12Game.screenWidth / 2, rowY + (lineHeight + 13), itemWidth, itemHeight, 17, true);
                    updateStyleLabels();
                    return;
                }
            case 12:
                {
                    addTitle(49);
                    // The keep-edits marker is stripped for the carousel but param is passed on
                    // unchanged, so buildRulesPanel still sees it.
                    int gameId = param;
                    if (param >= 10000) {
                        gameId -= 10000;
                    }
                    addGameCarousel(gameId, true);
                    addItem(1, 1, 42, Top12Game.screenWidth / 2, Top12Game.screenHeight - 24, itemWidth, itemHeight, 17, true);
                    // focus true makes the first rule value row the focused item.
                    buildRulesPanel(param, true);
                    return;
                }
            case 13:
                addTitle(49);
                selectedItem = addGameCarousel(param, false);
                // Marks the table end after the carousel so buildRulesPanel can replace only the
                // rule rows whenever the carousel game changes.
                saveItemCount();
                buildRulesPanel(param, false);
                return;
            case 14:
                {
                    addMenuBackground();
                    // Same centring for two rows (40 px).
                    int itemY = 72 + (Top12Game.screenHeight - 72 - 15 - 40) / 2;
                    selectedItem = addItem(1, 1, 69, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 68, Top12Game.screenWidth / 2, itemY + 20, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 15:
                {
                    addTitle(69);
                    // The table fills everything between the 22 px title and a 15 px bottom
                    // margin.
                    int tableHeight = Top12Game.screenHeight - 22 - 15;
                    addItem(1, 2, -1, 0, 22, Top12Game.screenWidth, tableHeight, 33, false);
                    // One line per game; the page leaves out the header row and one more row for
                    // the totals, so tableHeight 171 gives (171 − 20) / 20 − 1 = 6 rows. The bar
                    // is selectable so codes 1000 to 1003 scroll the table.
                    selectedItem = addScrollBar(12, (tableHeight - 20) / 20 - 1, true);
                    return;
                }
            case 16:
                {
                    addTitle(68);
                    // Text 170 with a yes/no pair; focus starts on no (string 45).
                    addItem(2, 33, 170, Top12Game.screenWidth / 2, 50, Top12Game.screenWidth - 16, 90, 3, false);
                    addItem(1, 1, 44, Top12Game.screenWidth / 2, 150, itemWidth, itemHeight, 1, true);
                    selectedItem = addItem(1, 1, 45, Top12Game.screenWidth / 2, 170, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 17:
                {
                    addTitle(72);
                    // The message is string param (173 when sent from the rules editor); the
                    // yes/no rows sit 20 px lower than the default and focus starts on no.
                    addItem(2, 33, param, Top12Game.screenWidth / 2, 50, Top12Game.screenWidth - 16, 90, 3, false, null);
                    addYesNo(44, 45, false, true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Rebuilds the rule rows for a game below the carousel: it truncates the table to the
     * saveItemCount mark, sets each rule row index to -1, adds the info panel and the rows this
     * game has, loads the stored values unless the 10000 marker is present, then refreshes the
     * labels and panel. focus moves keyboard focus to the first value row.
     */
    private void buildRulesPanel(int gameId, boolean focus) {
        ImageFont font = ResourceLoader.familyFonts[3];
        Top12Game game = Top12Game.instance;
        int lineHeight = font.height;
        int panelHeight = lineHeight * 2;
        int valueX = 7 * Top12Game.screenWidth / 10;
        restoreItemCount();
        specialRuleItem = -1;
        singleDrawItem = -1;
        variantItem = -1;
        optionItem = -1;
        extraRuleItem = -1;
        drawModeItem = -1;
        drawCount = -1;
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        // Values of 10000 and more keep the rules being edited
        boolean keepEdits = false;
        if (gameId >= 10000) {
            keepEdits = true;
            gameId -= 10000;
        }
        // The info panel is two small-font lines high and ends one such line above y 140, where
        // the rule rows begin.
        rulesInfoItem = addItem(1, 18, -1, 8, 140 - mArrayFonts[2].height * 3, Top12Game.screenWidth - 16, mArrayFonts[2].height * 2, 17, false);
        switch (gameId) {
            case 0:
                {
                    // Three rows spaced one line minus 2 px, centred on a two-line band at 140 and
                    // raised 5 px.
                    int rowY = 140 + (panelHeight - lineHeight * 3) / 2 - 5;
                    // Captions end at x 72 unless wider than 64 px, in which case they start at
                    // the 8 px margin.
                    addItem(1, -1, 29, Math.max(72 - font.stringWidth(ResourceLoader.getString(29)), 8), rowY, -1, -1, 20, false);
                    optionItem = addItem(1, 6, 40, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = optionItem;
                    }
                    rowY += lineHeight - 2;
                    addItem(1, -1, 33, Math.max(72 - font.stringWidth(ResourceLoader.getString(33)), 8), rowY, -1, -1, 20, false);
                    singleDrawItem = addItem(1, 7, 34, valueX, rowY, itemWidth, itemHeight, 17, true);
                    rowY += lineHeight - 2;
                    addItem(1, -1, 30, Math.max(72 - font.stringWidth(ResourceLoader.getString(30)), 8), rowY, -1, -1, 20, false);
                    drawModeItem = addItem(1, 8, 31, valueX, rowY, itemWidth, itemHeight, 17, true);
                    // Without the marker the working values are reloaded from Top12Game,
                    // discarding any edits.
                    if (!keepEdits) {
                        optionOn = game.game0Option;
                        singleDraw = game.game0SingleDraw;
                        drawMode = game.game0DrawMode;
                    }
                    break;
                }
            case 1:
                {
                    int rowY = 140 + (panelHeight - lineHeight * 2) / 2 - 5;
                    addItem(1, -1, 25, Math.max(72 - font.stringWidth(ResourceLoader.getString(25)), 8), rowY, -1, -1, 20, false);
                    variantItem = addItem(1, 9, 26, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = variantItem;
                    }
                    rowY += lineHeight;
                    addItem(1, -1, 29, Math.max(72 - font.stringWidth(ResourceLoader.getString(29)), 8), rowY, -1, -1, 20, false);
                    optionItem = addItem(1, 6, 40, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (!keepEdits) {
                        variantRule = game.game1Variant;
                        optionOn = game.game1Option;
                    }
                    break;
                }
            case 2:
                {
                    int rowY = 140 + (panelHeight - lineHeight) / 2;
                    addItem(1, -1, 30, Math.max(72 - font.stringWidth(ResourceLoader.getString(30)), 8), rowY, -1, -1, 20, false);
                    drawModeItem = addItem(1, 8, 31, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = drawModeItem;
                    }
                    if (!keepEdits) {
                        drawMode = game.game2DrawMode;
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
                    int rowY = 140 + (panelHeight - lineHeight) / 2;
                    // Games without options show only text 118 and no focusable row.
                    addItem(1, 14, 118, Top12Game.screenWidth / 2, rowY, -1, -1, 17, false);
                    break;
                }
            case 6:
                {
                    int rowY = 140 + (panelHeight - lineHeight) / 2;
                    addItem(1, -1, 36, Math.max(72 - font.stringWidth(ResourceLoader.getString(36)), 8), rowY, -1, -1, 20, false);
                    extraRuleItem = addItem(1, 10, 40, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = extraRuleItem;
                    }
                    if (!keepEdits) {
                        extraRule = game.game6Extra;
                    }
                    break;
                }
            case 7:
                {
                    int rowY = 140 + (panelHeight - lineHeight) / 2;
                    addItem(1, -1, 29, Math.max(72 - font.stringWidth(ResourceLoader.getString(29)), 8), rowY, -1, -1, 20, false);
                    optionItem = addItem(1, 6, 40, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = optionItem;
                    }
                    if (!keepEdits) {
                        optionOn = game.game7Option;
                    }
                    break;
                }
            case 8:
                {
                    int rowY = 140 + (panelHeight - lineHeight) / 2;
                    addItem(1, -1, 25, Math.max(72 - font.stringWidth(ResourceLoader.getString(25)), 8), rowY, -1, -1, 20, false);
                    specialRuleItem = addItem(1, 11, 26, valueX, rowY, itemWidth, itemHeight, 17, true);
                    if (focus) {
                        selectedItem = specialRuleItem;
                    }
                    if (!keepEdits) {
                        specialRule = game.game8Special;
                    }
                    break;
                }
            default:
                break;
        }
        // updateRuleLabels works on gameIndex rather than gameId; both callers set the carousel's
        // gameIndex before calling here.
        updateRuleLabels();
        mDrawGrid = true;
    }

    /**
     * Points the sound row at string 61 or 62 and the scoring row at 59 or 60 according to
     * Top12Game, and redraws both.
     */
    private void updateSettingsLabels() {
        items[soundItem][2] = Top12Game.instance.soundOn ? 61 : 62;
        invalidateItem(soundItem);
        items[scoringItem][2] = Top12Game.instance.scoringOn ? 59 : 60;
        invalidateItem(scoringItem);
    }

    /**
     * Shows the edited style: preview sprite 21 + style, style name 37 + style, and string 40 or
     * 41 for each of the two toggles.
     */
    private void updateStyleLabels() {
        items[stylePreviewItem][2] = 21 + cardStyle;
        invalidateItem(stylePreviewItem);
        items[styleItem][2] = 37 + cardStyle;
        invalidateItem(styleItem);
        items[autoPlayItem][2] = autoPlay ? 40 : 41;
        invalidateItem(autoPlayItem);
        items[largeCardsItem][2] = largeCards ? 40 : 41;
        invalidateItem(largeCardsItem);
    }

    /**
     * Copies the three edited style values into Top12Game.
     */
    private void applyStyleSettings() {
        Top12Game game = Top12Game.instance;
        game.cardStyle = cardStyle;
        game.autoPlay = autoPlay;
        game.largeCards = largeCards;
    }

    /**
     * Recomputes ruleScore and ruleBonus for the edited rules and points each existing rule row at
     * the string for its current value.
     */
    private void updateRuleLabels() {
        Top12Game game = Top12Game.instance;
        // The stored values are kept so the lookup below can borrow Top12Game's fields without
        // leaving the edits in them.
        boolean savedGame0Option = game.game0Option;
        boolean savedGame0DrawMode = game.game0DrawMode;
        boolean savedGame0SingleDraw = game.game0SingleDraw;
        boolean savedGame1Variant = game.game1Variant;
        boolean savedGame1Option = game.game1Option;
        boolean savedGame2DrawMode = game.game2DrawMode;
        boolean savedGame6Extra = game.game6Extra;
        boolean savedGame7Option = game.game7Option;
        boolean savedGame8Special = game.game8Special;
        // Apply the edited rules only to look up the rule set, then restore them
        applyRules();
        int ruleSet = getRuleSet(gameIndex);
        game.game0Option = savedGame0Option;
        game.game0DrawMode = savedGame0DrawMode;
        game.game0SingleDraw = savedGame0SingleDraw;
        game.game1Variant = savedGame1Variant;
        game.game1Option = savedGame1Option;
        game.game2DrawMode = savedGame2DrawMode;
        game.game6Extra = savedGame6Extra;
        game.game7Option = savedGame7Option;
        game.game8Special = savedGame8Special;
        // Columns 0 and 1 of the rule set's row feed the info panel.
        ruleScore = ResourceLoader.ruleStats[ruleSet][0];
        ruleBonus = ResourceLoader.ruleStats[ruleSet][1];
        if (specialRuleItem != -1) {
            items[specialRuleItem][2] = this.specialRule ? 28 : 26;
            invalidateItem(specialRuleItem);
        }
        if (singleDrawItem != -1) {
            items[singleDrawItem][2] = this.singleDraw ? 34 : 35;
            invalidateItem(singleDrawItem);
        }
        if (variantItem != -1) {
            items[variantItem][2] = variantRule ? 27 : 26;
            invalidateItem(variantItem);
        }
        if (optionItem != -1) {
            items[optionItem][2] = optionOn ? 40 : 41;
            invalidateItem(optionItem);
        }
        if (extraRuleItem != -1) {
            items[extraRuleItem][2] = this.extraRule ? 40 : 41;
            invalidateItem(extraRuleItem);
        }
        if (drawModeItem != -1) {
            items[drawModeItem][2] = drawMode ? 31 : 32;
            invalidateItem(drawModeItem);
        }
        // When the draw mode row shows string 31, drawCount is 1 for games without a single-draw
        // row and otherwise 1 or 3 by that row; game 0 with draw mode on and single draw off thus
        // shows (3).
        if (drawModeItem != -1 && items[drawModeItem][2] == 31) {
            if (singleDrawItem == -1) {
                drawCount = 1;
            } else {
                if (items[singleDrawItem][2] == 34) {
                    drawCount = 1;
                } else {
                    drawCount = 3;
                }
                invalidateItem(singleDrawItem);
            }
            invalidateItem(drawModeItem);
        }
        invalidateItem(rulesInfoItem);
    }

    /**
     * Writes the working flags for gameIndex into Top12Game; games without options are left alone.
     */
    private void applyRules() {
        Top12Game game = Top12Game.instance;
        switch (gameIndex) {
            case 0:
                game.game0Option = optionOn;
                game.game0SingleDraw = singleDraw;
                game.game0DrawMode = drawMode;
                return;
            case 1:
                game.game1Option = optionOn;
                game.game1Variant = variantRule;
                return;
            case 2:
                game.game2DrawMode = drawMode;
                return;
            case 6:
                game.game6Extra = extraRule;
                return;
            case 7:
                game.game7Option = optionOn;
                return;
            case 8:
                game.game8Special = specialRule;
                break;
            default:
                break;
        }
    }

    /**
     * True when any working flag for gameIndex differs from Top12Game's stored value; games
     * without options are never reported as changed.
     */
    private boolean rulesChanged() {
        Top12Game game = Top12Game.instance;
        switch (gameIndex) {
            case 0:
                if (game.game0Option == optionOn && game.game0SingleDraw == singleDraw && game.game0DrawMode == drawMode) {
                    return false;
                }
                return true;
            case 1:
                if (game.game1Option == optionOn && game.game1Variant == variantRule) {
                    return false;
                }
                return true;
            case 2:
                if (game.game2DrawMode != drawMode) {
                    return true;
                }
                return false;
            case 6:
                if (game.game6Extra != extraRule) {
                    return true;
                }
                return false;
            case 7:
                if (game.game7Option != optionOn) {
                    return true;
                }
                return false;
            case 8:
                if (game.game8Special != specialRule) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Builds pause screens 7 to 9 over the running game; inGame makes paint draw the board first.
     */
    public final void openPauseScreen(int screen) {
        Top12Game game;
        int activeGame = (game = Top12Game.instance).activeGame;
        this.mScreenType = screen;
        clearItems();
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        stakeItem = -1;
        pauseSoundItem = -1;
        pauseScoringItem = -1;
        inGame = true;
        switch (screen) {
            case 7:
                {
                    if (Top12Game.screenHeight >= 130) {
                        // The game title is shown only on screens at least 130 px tall.
                        addTitleText(ResourceLoader.getString(1 + activeGame));
                    }
                    // Six rows centred below a 22 px title.
                    int itemY = 22 + (Top12Game.screenHeight - 22 - 15 - 120) / 2;
                    selectedItem = addItem(1, 1, 56, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 57, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 58, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    pauseSoundItem = addItem(1, 1, 61, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    pauseScoringItem = addItem(1, 1, 59, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 63, Top12Game.screenWidth / 2, itemY + 20, itemWidth, itemHeight, 1, true);
                    break;
                }
            case 8:
                {
                    // Balance at the top, then the score panel (type 19), the scoring toggle, the
                    // stake row and the confirm row.
                    addItem(1, 100, 141, Top12Game.screenWidth / 2, 5, -1, -1, 17, false, Integer.toString(game.balance));
                    addItem(1, 19, -1, 8, 30, -1, -1, 17, false);
                    // The scoring row starts below the three lines of the score panel plus 15 px.
                    int itemY = 30 + (ResourceLoader.familyFonts[0].height * 3 + 15);
                    pauseScoringItem = addItem(1, 1, 59, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 17, true);
                    itemY += 20;
                    addItem(1, -1, 138, Top12Game.screenWidth / 2 - 20, itemY, -1, -1, 17, false);
                    selectedItem = stakeItem = addItem(1, 12, -1, Top12Game.screenWidth / 2 + 20, itemY, itemWidth, itemHeight, 17, true);
                    itemY += 24;
                    int confirmItem = addItem(1, 1, 139, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 17, true);
                    // Round the maximum stake down to a multiple of the step
                    int limit;
                    for (limit = 0; limit + stakeStep <= maxStake; limit += stakeStep) {}
                    // With maxStake 35 and step 10 the rounding gives 30.
                    maxStake = limit;
                    // When not even one step fits, the stake row is disabled and focus moves to
                    // confirm.
                    if (maxStake < stakeStep) {
                        selectedItem = confirmItem;
                        items[stakeItem][3] = 0;
                    }
                    stake = 0;
                    break;
                }
            case 9:
                {
                    addItem(2, 33, 171, Top12Game.screenWidth / 2, Top12Game.screenHeight / 2, Top12Game.screenWidth - 16, -1, 3, false);
                    addYesNo(44, 45, true, false);
                    break;
                }
            default:
                break;
        }
        // This runs last, so it also sets the stake row's selectable flag from scoringOn and the
        // stake range.
        updatePauseLabels();
    }

    /**
     * Shows the sound and scoring state on whichever pause rows exist. With scoring off the stake
     * returns to 0 and its row is disabled; with it on, the row is enabled only if at least one
     * step fits in maxStake.
     */
    public final void updatePauseLabels() {
        Top12Game game = Top12Game.instance;
        if (pauseSoundItem != -1) {
            items[pauseSoundItem][2] = game.soundOn ? 61 : 62;
            invalidateItem(pauseSoundItem);
        }
        if (pauseScoringItem != -1) {
            boolean scoringOn = game.scoringOn;
            items[pauseScoringItem][2] = scoringOn ? 59 : 60;
            invalidateItem(pauseScoringItem);
            if (stakeItem != -1) {
                if (!scoringOn) {
                    stake = 0;
                }
                items[stakeItem][3] = scoringOn && maxStake >= stakeStep ? 1 : 0;
                invalidateItem(stakeItem);
            }
        }
    }

    /**
     * Stores the range; openPauseScreen(8) rounds maxStake down to whole steps when it builds the
     * screen.
     */
    public final void setStakeRange(int maxStake, int stakeStep) {
        this.maxStake = maxStake;
        this.stakeStep = stakeStep;
    }

    /**
     * Builds the upgrade list (screen 20) and the detail screens 21 to 25, one per upgrade.
     */
    public final void openUpgradeScreen(int screen) {
        this.mScreenType = screen;
        itemCount = 0;
        clearItems();
        Top12Game game = Top12Game.instance;
        // Detail text ends 60 px above the bottom, leaving space for the extra rows.
        int detailsBottom = Top12Game.screenHeight - 60;
        int lineHeight = ResourceLoader.familyFonts[3].height;
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 20:
                {
                    addTitle(52);
                    // Row names are strings 84 to 88; units holds the unit string shown after each
                    // cost.
                    int[] names = {84, 85, 86, 87, 88};
                    int[] units = {132, 133, 134, 136, 135};
                    // Separator under the five rows, 10 px in from each side at y 140.
                    addItem(0, 25, -1, 10, 140, Top12Game.screenWidth - 20, 175, 0, false);
                    for (int upgrade = 0; upgrade < 5; upgrade++) {
                        // Rows 20 px apart from y 30 with the text centred in each: for a 12 px
                        // font row 0 is at 25 + 5 + 4 − 2 = 32.
                        int rowY = 25 + 20 * upgrade + 5 + (20 - lineHeight) / 2 - 2;
                        int level;
                        String info;
                        // Below the last level the row shows the next level's cost and unit; at
                        // the last level it shows string 146.
                        if ((level = game.upgradeLevels[upgrade]) < ResourceLoader.upgradeLevelCounts[upgrade] - 1) {
                            String cost = Integer.toString(ResourceLoader.upgradeValues[upgrade][level + 1]);
                            info = new StringBuffer().append(cost).append(" ").append(ResourceLoader.getString(units[upgrade])).toString();
                        } else {
                            info = ResourceLoader.getString(146);
                        }
                        int row = addItem(1, 13, names[upgrade], 30, rowY, itemWidth, itemHeight, 4, true, info);
                        if (upgrade == 0) {
                            selectedItem = row;
                        }
                        // An upgrade at level -1 gets a plain icon; any other level goes through
                        // addSpriteItem, so its icon sparkles.
                        if (game.upgradeLevels[upgrade] == -1) {
                            addItem(0, 29, 35, 35, rowY + 2, -1, -1, 20, false, new Integer(getUpgradeIcon(upgrade, game.upgradeLevels[upgrade])));
                        } else {
                            addSpriteItem(0, 29, 35, 35, rowY + 2, 20, false, new Integer(getUpgradeIcon(upgrade, game.upgradeLevels[upgrade])));
                        }
                    }
                    break;
                }
            case 21:
                {
                    buildUpgradeDetails(0, detailsBottom);
                    int type;
                    long bestTime;
                    // A best time of -1 is shown as 00:00 in the dimmer value font (type 101).
                    if (game.bestTime != -1L) {
                        type = 100;
                        bestTime = game.bestTime;
                    } else {
                        type = 101;
                        bestTime = 0L;
                    }
                    int rowY = detailsBottom + (40 - 2 * lineHeight) / 2 - 5;
                    // Anchor 64 right-aligns each value 8 px from the right screen edge, with the
                    // caption at x 8.
                    addItem(1, type, 142, 8, rowY, -1, -1, 64, false, formatTime(bestTime, false));
                    addItem(1, 100, 143, 8, rowY + (lineHeight + 5), -1, -1, 64, false, formatTime(game.totalTime, false));
                    return;
                }
            case 22:
                {
                    int smallHeight = mArrayFonts[0].height;
                    buildUpgradeDetails(1, detailsBottom + (40 - smallHeight) / 2 - 10);
                    // Counts the games won at least once.
                    int wonCount = 0;
                    for (int gameId = 0; gameId < 12; gameId++) {
                        if (game.gamesWon[gameId] > 0) {
                            wonCount++;
                        }
                    }
                    addItem(1, 100, 196, Top12Game.screenWidth >> 1, Top12Game.screenHeight - smallHeight * 3, -1, -1, 1, false, Integer.toString(wonCount));
                    return;
                }
            case 23:
                {
                    int rowY = detailsBottom + (40 - lineHeight) / 2 - 10;
                    buildUpgradeDetails(2, rowY);
                    addItem(1, 100, 144, 8, rowY, -1, -1, 64, false, Integer.toString(game.dealCount));
                    return;
                }
            case 24:
                {
                    // Fixed positions: the description ends at y 132 and the two percentage rows
                    // start at 142.
                    buildUpgradeDetails(3, 132);
                    addItem(1, 100, 148, 8, 142, -1, -1, 64, false,
                            new StringBuffer().append(Integer.toString(game.winPercent)).append(" %").toString());
                    addItem(1, 100, 149, 8, 142 + (lineHeight + 2), -1, -1, 64, false,
                            new StringBuffer().append(Integer.toString(game.getPercent(0))).append(" %").toString());
                    return;
                }
            case 25:
                {
                    int rowY = detailsBottom + (40 - lineHeight) / 2 - 10;
                    buildUpgradeDetails(4, rowY);
                    addItem(1, 100, 145, 8, rowY, -1, -1, 64, false, Integer.toString(game.undoCount));
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Fills a detail screen: background, a title with the upgrade name in quotes, the icon
     * (sparkling once the upgrade has a level), the level name or string 146 when there is none,
     * and the wrapped description between the name and bottom.
     */
    private void buildUpgradeDetails(int upgrade, int bottom) {
        addBackground();
        addTitleText(new StringBuffer().append("\"").append(ResourceLoader.getString(84 + upgrade)).append("\" ").append(ResourceLoader.getString(147)).toString());
        int level;
        if ((level = Top12Game.instance.upgradeLevels[upgrade]) == -1) {
            addItem(0, 29, 35, Top12Game.screenWidth / 2, 29, -1, -1, 17, false, new Integer(getUpgradeIcon(upgrade, level)));
        } else {
            addSpriteItem(0, 29, 35, Top12Game.screenWidth / 2, 29, 17, false, new Integer(getUpgradeIcon(upgrade, level)));
        }
        // Upgrades 1 and 3 leave only 1 px under the icon instead of 5.
        int rowY = 29 + (ResourceLoader.getSprite(35).height + (upgrade != 1 && upgrade != 3 ? 5 : 1));
        if (level != -1) {
            // Level names are strings from 89 on, numbered across all upgrades by
            // getUpgradeNameIndex.
            addItem(1, 17, 89 + getUpgradeNameIndex(upgrade, level), Top12Game.screenWidth / 2, rowY, -1, -1, 1, false);
        } else {
            addItem(1, 16, 146, Top12Game.screenWidth / 2, rowY, -1, -1, 1, false);
        }
        int textY = rowY + ResourceLoader.familyFonts[2].height;
        addItem(2, 32, -1, Top12Game.screenWidth / 2, textY, Top12Game.screenWidth - 16, bottom - textY, 3, false, getUpgradeDescription(upgrade, level));
    }

    /**
     * Builds the help menu (30), the game list (31), the about page (32) and help text pages (33);
     * selection is the starting row for 31 and the text's string id for 33.
     */
    public final void openInfoScreen(int screen, int selection) {
        this.mScreenType = screen;
        clearItems();
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        switch (screen) {
            case 30:
                {
                    addMenuBackground();
                    // Centring for three rows (60 px).
                    int itemY = 72 + (Top12Game.screenHeight - 72 - 15 - 60) / 2;
                    selectedItem = addItem(1, 1, 73, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    itemY += 20;
                    addItem(1, 1, 76, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
                    addItem(1, 1, 83, Top12Game.screenWidth / 2, itemY + 20, itemWidth, itemHeight, 1, true);
                    return;
                }
            case 31:
                {
                    addTitle(73);
                    int listHeight = Top12Game.screenHeight - 32 - 5;
                    // A 12-row list of game names, strings 13 to 24, filling the screen below the
                    // title.
                    selectedItem = addItem(1, 0, 13, Top12Game.screenWidth / 2, 32, Top12Game.screenWidth, listHeight, 17, true, new Integer(12));
                    int visibleRows = listHeight / 20;
                    // The bar gets visibleRows − 1 extra lines so its range 0 to 11 matches the
                    // row numbers: with 8 visible rows the total is 19 and clampScroll allows
                    // positions 0 to 11.
                    addScrollBar(12 + visibleRows - 1, visibleRows, false);
                    this.listSelection = selection;
                    listVisible = listHeight / 20;
                    listTop = 0;
                    // Puts the bar at the starting row.
                    scrollTo(this.listSelection);
                    return;
                }
            case 32:
                {
                    addTitle(67);
                    // Version and build come from the application descriptor via getAppProperty
                    // and are inserted into string 307.
                    String version = ((MIDlet) Top12Solitaire.instance).getAppProperty("Reaxion-MIDlet-Version");
                    String build = ((MIDlet) Top12Solitaire.instance).getAppProperty("Reaxion-MIDlet-Build");
                    addTextPage(ResourceLoader.format(ResourceLoader.getString(307), new Object[]{version, build}), 1);
                    break;
                }
            case 33:
                addTitle(54);
                addTextPage(ResourceLoader.getString(selection), 4);
                return;
            default:
                break;
        }
    }

    /**
     * Wraps text once to the page width and stores the lines in a type 35 item, then adds a
     * focused scroll bar with one step per line and a page of pageHeight / font height lines.
     * Centred text (anchor bit 1) is anchored at the middle of the page, other text at its left
     * edge 10 px in.
     */
    private void addTextPage(String text, int anchor) {
        ImageFont font = ResourceLoader.familyFonts[3];
        int pageHeight = Top12Game.screenHeight - 42;
        int pageWidth = Top12Game.screenWidth - 25;
        String[] lines = font.wrap(text, pageWidth);
        int visibleLines = pageHeight / font.height;
        addItem(2, 35, -1, (anchor & 1) != 0 ? 10 + pageWidth / 2 : 10, 25, pageWidth, pageHeight, anchor, false, lines);
        selectedItem = addScrollBar(lines.length, visibleLines, false);
    }

    /**
     * Resets scrolling and adds the bar at the right edge below the title. Sprite 25 holds the
     * thumb and track images in two columns, so the bar is half the sprite's width.
     */
    private int addScrollBar(int total, int page, boolean selectable) {
        scrollTop = 0;
        scrollPos = 0;
        this.scrollTotal = total;
        this.scrollPage = page;
        scrollBarWidth = ResourceLoader.getSprite(25).width / 2;
        return addItem(0, 27, -1, Top12Game.screenWidth - scrollBarWidth, 22, scrollBarWidth, Top12Game.screenHeight - 22, 0, selectable);
    }

    private void drawScrollBar(Graphics graphics) {
        SpriteSheet bar = ResourceLoader.getSprite(25);
        int barX = Top12Game.screenWidth - scrollBarWidth;
        int trackHeight = Top12Game.screenHeight - 21;
        bar.drawTiled(graphics, barX, 21, scrollBarWidth, 11, scrollBarWidth, 0, scrollBarWidth, 11);
        bar.drawTiled(graphics, barX, 32, scrollBarWidth, trackHeight - 11 - 11, scrollBarWidth, 11, scrollBarWidth, 2);
        bar.drawTiled(graphics, barX, 21 + trackHeight - 11, scrollBarWidth, 11, scrollBarWidth, 13, scrollBarWidth, 11);
        int thumbHeight = trackHeight * scrollPage / scrollTotal;
        int thumbY = trackHeight * scrollTop / scrollTotal + 21;
        bar.drawTiled(graphics, barX, thumbY, scrollBarWidth, 11, 0, 0, scrollBarWidth, 11);
        bar.drawTiled(graphics, barX, thumbY + 11, scrollBarWidth, thumbHeight - 11 - 11 + 1, 0, 11, scrollBarWidth, 2);
        bar.drawTiled(graphics, barX, thumbY + thumbHeight - 11 + 1, scrollBarWidth, 11, 0, 13, scrollBarWidth, 11);
    }

    /**
     * Keeps scrollPos between 0 and scrollTotal − scrollPage, with 0 winning when the content is
     * shorter than a page, and copies it into scrollTop.
     */
    private void clampScroll() {
        if (scrollPos > scrollTotal - scrollPage) {
            scrollPos = scrollTotal - scrollPage;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        scrollTop = scrollPos;
    }

    /**
     * Moves to a position, clamped, and asks for a full repaint only when the position actually
     * changed.
     */
    private void scrollTo(int position) {
        int previous = this.scrollPos;
        this.scrollPos = position;
        clampScroll();
        if (previous != this.scrollPos) {
            mDrawGrid = true;
        }
    }

    /**
     * Background plus two sparkling sprites at fixed spots near the top.
     */
    private void addMenuBackground() {
        addBackground();
        addSpriteItem(0, -1, 17, 19, 14, 0, false, null);
        addSpriteItem(0, -1, 18, 76, 16, 0, false, null);
    }

    /**
     * Sprite 33 centred on the screen, then the full-screen frame drawn over it.
     */
    private void addBackground() {
        addItem(0, -1, 33, Top12Game.screenWidth / 2, Top12Game.screenHeight / 2, 0, 0, 3, false);
        addItem(0, 20, -1, 0, 0, Top12Game.screenWidth, Top12Game.screenHeight, 0, false);
    }

    /**
     * Background plus a title bar captioned by string textId.
     */
    private void addTitle(int textId) {
        addBackground();
        addItem(0, 21, textId, 0, 0, Top12Game.screenWidth, 22, 0, false);
    }

    /**
     * Title bar with a literal caption and no background, used over the game on the pause screen
     * and after addBackground in upgrade details.
     */
    private void addTitleText(String text) {
        addItem(0, 21, -1, 0, 0, Top12Game.screenWidth, 22, 0, false, text);
    }

    /**
     * Sets the carousel's game and lock state and adds it 25 px from the top; only an unlocked
     * carousel can be focused.
     */
    private int addGameCarousel(int gameIndex, boolean carouselLocked) {
        this.gameIndex = gameIndex;
        this.carouselLocked = carouselLocked;
        return addItem(0, 22, 20, 3, 25, Top12Game.screenWidth - 6, 50, 0, !carouselLocked);
    }

    /**
     * Adds two centred rows 20 px apart, the first two font lines plus 35 px above the bottom (15
     * px when lowered), and focuses one of them.
     */
    private void addYesNo(int yesText, int noText, boolean focusYes, boolean lowered) {
        int itemY = Top12Game.screenHeight - 15 - (lowered ? 0 : 20) - ResourceLoader.familyFonts[3].height * 2;
        SpriteSheet highlight;
        int itemWidth = (highlight = ResourceLoader.getSprite(34)).width;
        int itemHeight = highlight.height;
        int yesItem = addItem(1, 1, yesText, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
        itemY += 20;
        int noItem = addItem(1, 1, noText, Top12Game.screenWidth / 2, itemY, itemWidth, itemHeight, 1, true);
        selectedItem = focusYes ? yesItem : noItem;
    }

    /**
     * Draws a bordered rectangle from sprite 29 in the given palette: top and bottom lines by
     * drawSeparator, 3 px side edges tiled from its 3 by 18 strip at the origin, and four 9 by 9
     * corners taken from rows 19 and 28, the right ones from its last 9 columns.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int palette) {
        SpriteSheet border = ResourceLoader.getSprite(29);
        border.palette = palette;
        drawSeparator(graphics, x, y, width, palette);
        drawSeparator(graphics, x, y + height - 3, width, palette);
        border.drawTiled(graphics, x, y, 3, height, 0, 0, 3, 18);
        border.drawTiled(graphics, x + width - 3, y, 3, height, 0, 0, 3, 18);
        int cornerX = border.width - 9;
        border.drawRegion(graphics, x, y, 0, 19, 9, 9, 20);
        border.drawRegion(graphics, x + width, y, cornerX, 19, 9, 9, 24);
        border.drawRegion(graphics, x, y + height, 0, 28, 9, 9, 36);
        border.drawRegion(graphics, x + width, y + height, cornerX, 28, 9, 9, 40);
    }

    /**
     * Draws a 3 px horizontal line of the given width from the bottom rows of sprite 29. The left
     * half comes from a window near the sprite's middle and the right half from the
     * mirror-position window, so both ends of the sprite's line appear; lines wider than the
     * sprite minus 20 px get their middle tiled from a 2 px slice at the sprite's centre. Example:
     * sprite width 100 and width 60 give srcX 20 − 2 = 18, the left half from columns 18 to 47 and
     * the right half from 52 to 81.
     */
    private static void drawSeparator(Graphics graphics, int x, int y, int width, int palette) {
        SpriteSheet border = ResourceLoader.getSprite(29);
        border.palette = palette;
        int spriteWidth = border.width;
        int spriteHeight = border.height;
        int srcX = (spriteWidth - width) / 2;
        if (width <= spriteWidth - 4 - 8 - 8) {
            srcX -= 2;
        }
        int srcY = spriteHeight - 3;
        int half = width / 2;
        border.drawRegion(graphics, x, y, srcX, srcY, half, 3, 20);
        border.drawRegion(graphics, x + width / 2, y, spriteWidth - srcX - half, srcY, half, 3, 20);
        int fill;
        if ((fill = width - (spriteWidth - 4 - 8 - 8)) > 0) {
            border.drawTiled(graphics, x + width / 2 - fill / 2, y, fill, 3, spriteWidth / 2 - 4, spriteHeight - 3, 2, 3);
        }
    }

    /**
     * Draws a 3 px vertical line tiled from the same strip as the frame's side edges.
     */
    private static void drawVerticalLine(Graphics graphics, int x, int y, int height, int palette) {
        SpriteSheet border = ResourceLoader.getSprite(29);
        border.palette = palette;
        border.drawTiled(graphics, x, y, 3, height, 0, 0, 3, 18);
    }

    /**
     * Maps a game and its stored rule flags in Top12Game to a row of ResourceLoader.ruleStats, or
     * -1 for an unknown game. For game 0 the three flags pick rows 7 to 14: option on, draw mode
     * off and single draw on gives 11.
     */
    public static int getRuleSet(int gameId) {
        Top12Game game = Top12Game.instance;
        switch (gameId) {
            case 0:
                if (game.game0Option) {
                    if (game.game0DrawMode) {
                        if (game.game0SingleDraw) {
                            return 13;
                        }
                        return 14;
                    }
                    if (game.game0SingleDraw) {
                        return 11;
                    }
                    return 12;
                }
                if (game.game0DrawMode) {
                    if (game.game0SingleDraw) {
                        return 9;
                    }
                    return 10;
                }
                if (game.game0SingleDraw) {
                    return 7;
                }
                return 8;
            case 1:
                if (game.game1Variant) {
                    if (game.game1Option) {
                        return 4;
                    }
                    return 3;
                }
                if (game.game1Option) {
                    return 2;
                }
                return 1;
            case 2:
                if (game.game2DrawMode) {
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
                if (game.game6Extra) {
                    return 6;
                }
                return 5;
            case 7:
                if (game.game7Option) {
                    return 18;
                }
                return 17;
            case 8:
                if (game.game8Special) {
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
     * Frame of the icon sprite for an upgrade level. Each upgrade owns levelCount + 1 consecutive
     * frames, the first for level -1; with 3 levels for upgrade 0, upgrade 1 at level 0 is frame 1
     * + 4 = 5.
     */
    public static int getUpgradeIcon(int upgrade, int level) {
        int icon = level + 1;
        for (int previous = 0; previous < upgrade; previous++) {
            icon += ResourceLoader.upgradeLevelCounts[previous] + 1;
        }
        return icon;
    }

    /**
     * Position of a level's name among all upgrades' level names, which have no entry for level
     * -1: with 3 levels for upgrade 0, upgrade 1 at level 0 is index 3.
     */
    public static int getUpgradeNameIndex(int upgrade, int level) {
        int index = level;
        for (int previous = 0; previous < upgrade; previous++) {
            index += ResourceLoader.upgradeLevelCounts[previous];
        }
        return index;
    }

    /**
     * Below the last level, fills string 107 + upgrade with the next level's name and cost, and
     * for upgrade 1 also the amount still missing, cost minus getCurrentValue(); at the last level
     * returns string 112 + upgrade. Level -1 describes level 0.
     */
    public static String getUpgradeDescription(int upgrade, int level) {
        if (level < ResourceLoader.upgradeLevelCounts[upgrade] - 1) {
            String cost = Integer.toString(ResourceLoader.upgradeValues[upgrade][level + 1]);
            String description;
            if (upgrade == 1) {
                String remaining = Integer.toString(ResourceLoader.upgradeValues[upgrade][level + 1] - Top12Game.instance.getCurrentValue());
                description = ResourceLoader.format(ResourceLoader.getString(107 + upgrade), new Object[]{ResourceLoader.getString(89 + getUpgradeNameIndex(upgrade, level + 1)), cost, remaining});
            } else {
                description = ResourceLoader.format(ResourceLoader.getString(107 + upgrade), new Object[]{ResourceLoader.getString(89 + getUpgradeNameIndex(upgrade, level + 1)), cost});
            }
            return description;
        }
        return ResourceLoader.getString(112 + upgrade);
    }

    /**
     * Formats milliseconds as [h:]mm:ss. The normal form shows hours when there are any and
     * minutes modulo 60; compact drops hours and keeps minutes modulo 100. 3 725 000 ms gives
     * 1:02:05 normally and 62:05 compact.
     */
    public static String formatTime(long millis, boolean compact) {
        StringBuffer buffer = new StringBuffer();
        int hours = (int) (millis / 3600000L);
        int minutes = (int) (millis / 60000L % (compact ? 100 : 60));
        int seconds = (int) (millis / 1000L % 60L);
        if (!compact && hours > 0) {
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
