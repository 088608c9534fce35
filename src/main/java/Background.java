/*
 * Builds, paints and drives the game's menu and dialogue screens as a flat list of up to twenty
 * items, each a row of nine ints (type, subtype, resource id, focus flag, x, y, width, height,
 * anchor) plus one object in itemData. A show method (showStatScreen, showMenu, showPanel,
 * showScreen, showSubScreen) calls clearElements and then appends items in painting order;
 * paintScreen walks that list, and applyClip decides beforehand whether the whole screen or only
 * the accumulated dirty rectangle gets repainted. Keys are stored by queueInput and replayed with
 * a repeat delay by handleInput, which moves focus or edits values in place and otherwise posts
 * events; updateAll passes the canvas's recorded entries to handleCommand, which switches screens
 * on SolitaireCanvas. Sparkle groups registered per image restart on a timer and extend the dirty
 * rectangle as they animate, while startIntro, updateIntro and paintSplash run a timed splash
 * sequence that ends at the main menu.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Background
{
    
    // Soft key icon positions.
    public static int iconX = 7;
    /**
     * Bottom edge of both soft key icons, computed once when the class is initialised from
     * whatever SolitaireCanvas.screenHeight holds at that moment; paintScreen draws the icons with
     * bottom anchors here, so they sit 5 px above the screen edge.
     */
    public static int footerY = SolitaireCanvas.screenHeight - 5;
    
    /**
     * Editing state of the focused text field (item subtype 34): 1 while editing, which picks
     * field image 52 and lets the cursor blink, 0 otherwise. Key 1008 toggles it and moving focus
     * with keys 1000 or 1001 clears it.
     */
    private int showPassword;
    
    /**
     * Time of the last typed character, compared with SolitaireCanvas.currentTime(); for 800 ms
     * after it the masked field reveals its final character. Reset to 0 whenever focus leaves a
     * text field.
     */
    private long lastTypeTime;
    /**
     * Item indices on screen 10 whose resource ids refreshDealButtons swaps to show the current
     * state of canvas.sortByRank and canvas.tutorialSeen.
     */
    private int dealSlot;
    private int deckSlot;
    /**
     * Item indices on screen 11 rewritten by refreshSettings: musicSlot holds image 43 plus
     * sortMode, firstOptionSlot the label 37 plus sortMode, and speedSlot and toggleASlot the
     * on/off images for musicOn and animOn.
     */
    private int musicSlot;
    private int firstOptionSlot;
    private int speedSlot;
    private int toggleASlot;
    /**
     * Per sparkle group (six groups) and per flash (five flashes): the centre of each flash,
     * chosen at random inside the group rectangle by resetGroup and drawn centred.
     */
    private int[][] cardX = new int[6][5];
    private int[][] cardY = new int[6][5];
    /**
     * Current animation frame of each flash; paintPulses advances it every 75 ms and draws it only
     * while it is below the flash image's column count.
     */
    private int[][] frameIndex = new int[6][5];
    /**
     * Time each flash last advanced a frame, used for the 75 ms step.
     */
    private long[][] frameTimes = new long[6][5];
    /**
     * Whether each flash is still animating; spawnFlash sets it and paintPulses clears it once the
     * frame reaches the column count.
     */
    private boolean[][] frameActive = new boolean[6][5];
    /**
     * Rectangle inside which a group's flashes are placed, in screen coordinates with a top-left
     * origin.
     */
    private int[] slotX = new int[6];
    private int[] slotY = new int[6];
    private int[] slotWidth = new int[6];
    private int[] slotHeight = new int[6];
    /**
     * Number of flashes started in each group since its last reset, 0 to 5; only that many entries
     * are visited when painting.
     */
    private int[] frameCount = new int[6];
    /**
     * Time base for each group's restart: updatePulses resets a group once 5000 ms have passed
     * since this value.
     */
    private long[] nextFlipTime = new long[6];
    /**
     * Number of registered sparkle groups. The arrays hold six, so a screen may register at most
     * six before an index error; clearElements sets it back to 0.
     */
    private int slotCount;
    
    // Item buffer: type, subtype, resource, focusable, x, y, width, height, anchor.
    private static int[][] items = new int[20][9];
    /**
     * Object attached to each row of the static items table above (a label string, a wrapped line
     * array, an Integer frame index or an Integer row count, depending on type and subtype). Both
     * tables are static, hold twenty entries and are indexed by the value addItem returns.
     */
    private static Object[] itemData = new Object[20];
    /**
     * Number of items in use; addItem appends at this index, clearElements and startIntro set it
     * to 0 and restoreCursor can cut it back.
     */
    private static int itemCount;
    /**
     * Index of the focused item, or -1 when nothing has focus, in which case the navigation keys
     * do nothing.
     */
    public int focusIndex;
    /**
     * Selected row of a scrolling list (item subtype 0), kept between 0 and the row count minus
     * one by the navigation keys.
     */
    private int scrollIndex;
    /**
     * Number of rows of the scrolling list shown at once.
     */
    private int visibleRows;
    /**
     * First visible row of the scrolling list; paintScreen moves it so that scrollIndex stays in
     * view.
     */
    private int scrollTop;
    public int screenId;
    /**
     * Item count captured by saveCursor; restoreCursor truncates the list back to it so
     * layoutOptions can rebuild the option items. -1 means no snapshot exists.
     */
    private int savedFocus;
    
    // Game resources.
    private static GameResources imageBank;
    /**
     * Font set from GameResources; indices 0 to 5 are used, with 3 as the normal label font, 5 for
     * focused entries and 4 for disabled ones.
     */
    private BitmapFont[] fonts;
    
    /**
     * Corners of a polygon covering the whole screen, used to draw the darkening overlay when
     * dimBackground is set.
     */
    private int[] shadowX;
    private int[] shadowY;
    
    /**
     * Requests a full-screen repaint from applyClip; the dirty fields below hold the smaller
     * rectangle used otherwise.
     */
    public boolean dirty;
    /**
     * Union of the regions changed since the last clipped paint, grown by extendDirty and reset by
     * applyClip.
     */
    private int dirtyLeft;
    private int dirtyTop;
    private int dirtyWidth;
    private int dirtyHeight;
    
    /**
     * Star counts for item subtype 24: the row is the item's resource id minus 119 (ids 119 to
     * 121) and the column is selectedIndex 0 to 11; each value is how many of the five stars use
     * image 48 instead of image 49.
     */
    private static int[][] gemCosts = {
        {3, 5, 2, 4, 4, 1, 2, 4, 3, 3, 4, 4},
        {2, 1, 4, 3, 3, 5, 5, 3, 3, 3, 4, 3},
        {4, 5, 2, 4, 3, 1, 1, 5, 5, 2, 3, 4}
    };
    
    /**
     * Working copies of the per-level options edited on screens 12 and 13. Which canvas flag each
     * mirrors depends on selectedIndex, as storeState shows: soundOn, for instance, stands for
     * canvas.soundOn at level 0, canvas.autoMove at level 1 and canvas.animateOn at level 7.
     */
    private boolean autoMove;
    private boolean soundOn;
    private boolean hintsOn;
    private boolean vibrateOn;
    private boolean fastMode;
    private boolean bigText;
    /**
     * Item index of each option value control added by layoutOptions, or -1 when the current level
     * has no such option; applyOptions skips the -1 entries.
     */
    private int slotOptionE;
    private int slotOptionB;
    private int slotOptionC;
    private int slotOptionD;
    private int slotOptionF;
    private int slotOptionA;
    /**
     * Item index of the score and best value panel (subtype 18) added by layoutOptions.
     */
    private int slotPager;
    /**
     * Pending key and its argument, set by queueInput and replayed by handleInput until
     * inputQueued is cleared.
     */
    private int queuedKey;
    private int queuedArg;
    /**
     * Static, so shared by all instances; true while a key is pending, and while true queueInput
     * ignores further keys.
     */
    public static boolean inputQueued = false;
    /**
     * Time the queued key was last acted on; 0 lets the first action happen at once.
     */
    private long inputQueuedTime = 0L;
    /**
     * Repeat timing state: firstRepeat marks that no action has happened yet for this key, and
     * repeatPhase selects the 450 ms delay instead of 150 ms.
     */
    private boolean firstRepeat = true;
    private boolean repeatPhase = false;
    /**
     * Level chosen on the level select screen; used as the argument when returning to screens 12
     * and 13.
     */
    public int selectedLevel;
    /**
     * Value of the three-way option on screen 11, cycled within 0 to 2 and copied to
     * canvas.sortMode by saveSettings.
     */
    private int sortMode;
    private boolean musicOn;
    private boolean animOn;
    /**
     * Number shown in brackets after label 31, or -1 to show the label alone; set by applyOptions.
     */
    private int hintCount;
    /**
     * Score and best values of the level type computed in applyOptions from Data.levelScores,
     * drawn by item subtype 18.
     */
    private int scoreValue;
    private int bestValue;
    /**
     * Item index of the page selector (subtype 12) on panel 8, or -1 when the current panel has
     * none.
     */
    private int newGameSlot;
    /**
     * Paging values: pageOffset is the number shown by the page selector, stepped by pageSize and
     * wrapped at pageTotal.
     */
    public int pageOffset;
    public int pageTotal;
    public int pageSize;
    /**
     * Item indices on pause menu 7 and panel 8 whose images refreshToggles swaps; -1 when absent.
     */
    private int menuSoundSlot;
    private int menuToggleSlot;
    /**
     * When set, paintScreen darkens whatever lies below instead of clearing; showPanel sets it and
     * clearElements resets it.
     */
    private boolean dimBackground;
    
    // Double-column rendering (in-game statistics).
    public final int[] columnXs = {38, 98};
    /**
     * Text x offsets for the three statistic columns; the last two also place the name and value
     * of subtype 13 rows.
     */
    private final int[] columnOffsets = {3, 44, 104};
    /**
     * String ids of the three column headings drawn by item subtype 25.
     */
    public final int[] dialogTextIds = {129, 130, 131};
    /**
     * Splash timing: introStartTime starts the sequence after 1000 ms and becomes -1 once used;
     * fadeStartTime starts the final 2000 ms wait before the menu and is -1 otherwise.
     */
    public long introStartTime;
    public long fadeStartTime;
    /**
     * Progress strip on the splash screen: shown from step 13, drawn at progressY and trimmed by
     * progressWidth on each side.
     */
    public boolean progressVisible;
    public int progressY;
    public int progressWidth;
    /**
     * Curtain state: curtainsDown switches the splash from a black screen to the full scene,
     * curtainPhase picks the curtain frames (2 hides them) and curtainWidth is the black band on
     * each side.
     */
    public boolean curtainsDown;
    public int curtainPhase;
    public int curtainWidth;
    /**
     * Banner slide: bannerPhase counts 20 steps of 100 ms or is -1 when idle, bannerY is the
     * banner's horizontal offset and bannerTime the time of the last step.
     */
    public int bannerPhase;
    public int bannerY;
    public long bannerTime;
    /**
     * State of the two frame sequences of the splash: running flag, time of the current frame, its
     * delay in ms from GameResources.getIntroFrame, the current frame and the frame count taken
     * from the image's columns.
     */
    private boolean introRunning;
    private long introStepTime;
    private int introStepDelay;
    private int introStep;
    private int introStepCount;
    private boolean outroRunning;
    private long outroStepTime;
    private int outroStepDelay;
    private int outroStep;
    private int outroStepCount;
    /**
     * Copy of image 67 made by tryContinue; drawn in part while the banner slides and released by
     * exitToMenu.
     */
    private AnimatedImage transitionSprite;
    /**
     * Pager state: scrollPos is the requested first row, scrollFirst the clamped value used for
     * drawing, pageRows the rows per page and totalRows all rows.
     */
    public int scrollFirst;
    public int scrollPos;
    public int pageRows;
    public int totalRows;
    /**
     * Width of one half of image 47; the scrollbar track comes from the right half and the thumb
     * from the left half.
     */
    private int scrollbarWidth;
    /**
     * Selected card, 0 to 11, on the card selector; it also picks the level for storeState,
     * hasChanged and applyOptions.
     */
    public int selectedIndex;
    /**
     * When set, the card selector shows only the selected card, without frame or arrows, and
     * cannot take focus.
     */
    public boolean hardMode;
    /**
     * Item indices of the two buttons added by addTwoButtons.
     */
    private int firstButtonSlot;
    private int secondButtonSlot;
    
    /**
     * Builds the screen polygon from the current screen size and caches the resource bank and
     * fonts; the bank goes into a static field that the static paint helpers also read.
     */
    public Background()
    {
        shadowX = new int[] {0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenWidth, 0};
        shadowY = new int[] {0, 0, SolitaireCanvas.screenHeight, SolitaireCanvas.screenHeight};
        
        screenId = 0;
        
        // Cancel saved cursor.
        savedFocus = -1;
        
        // Cache game resources.
        imageBank = SolitaireCanvas.getResources();
        fonts = GameResources.getFonts();
    }
    
    /**
     * Remembers the current item count so that items added later can be discarded by
     * restoreCursor.
     */
    private void saveCursor()
    {
        savedFocus = itemCount;
    }
    
    /**
     * Drops every item added after saveCursor. Sparkle groups are not touched, and nothing happens
     * when no snapshot exists.
     */
    private void restoreCursor()
    {
        if (savedFocus != -1)
        {
            itemCount = savedFocus;
        }
    }
    
    /**
     * Registers a sparkle group for a rectangle given by an anchor point and size. The anchor bits
     * (2 vertical centre, 0x20 bottom, 1 horizontal centre, 8 right) first convert the point to
     * the top-left corner.
     */
    public final void addPulse(int x, int y, int width, int height, int align)
    {
        if ((align & 2) != 0)
        {
            y -= height / 2;
        }
        if ((align & 0x20) != 0)
        {
            y -= height;
        }
        if ((align & 1) != 0)
        {
            x -= width / 2;
        }
        if ((align & 8) != 0)
        {
            x -= width;
        }
        // The rectangle is shrunk by half a flash frame on every side, using the frame width for
        // both axes, so that centred flashes stay inside the original area.
        AnimatedImage flare = imageBank.getImage(79);
        slotX[slotCount] = x + flare.frameWidth / 2;
        slotY[slotCount] = y + flare.frameWidth / 2;
        slotWidth[slotCount] = width - flare.frameWidth;
        slotHeight[slotCount] = height - flare.frameWidth;
        // Sets the first restart between 1 and 2499 ms from now: random.nextInt() % 1250 lies in
        // -1249..1249, so now - 5000 + 1250 + r is 1 to 2499 ms short of the 5000 ms limit that
        // updatePulses checks.
        nextFlipTime[slotCount] = System.currentTimeMillis() - 5000L + SolitaireCanvas.random.nextInt() % 1250 + 1250L;
        slotCount++;
    }
    
    /**
     * Adds an image item together with a sparkle group covering that image and returns the item
     * index. The group counts against the six-group limit, so a screen may use this at most six
     * times.
     */
    private int addSizedElement(int type, int subtype, int imageId, int x, int y, int align, boolean canFocus, Object userData)
    {
        // All items with images have slots.
        AnimatedImage icon = imageBank.getImage(imageId);
        // Same anchor conversion as addPulse, but with the image's frame size.
        int left = x;
        int top = y;
        if ((align & 2) != 0)
        {
            top -= icon.frameHeight / 2;
        }
        if ((align & 0x20) != 0)
        {
            top -= icon.frameHeight;
        }
        if ((align & 1) != 0)
        {
            left -= icon.frameWidth / 2;
        }
        if ((align & 8) != 0)
        {
            left -= icon.frameWidth;
        }
        
        slotX[slotCount] = left;
        slotY[slotCount] = top;
        slotWidth[slotCount] = icon.frameWidth;
        slotHeight[slotCount] = icon.frameHeight;
        
        // Image 18 gets a group 11 px shorter than its frame, so its flashes stay in the upper
        // part.
        if (imageId == 18)
        {
            slotHeight[slotCount] -= 11;
        }
        
        // Set flashing delay.
        nextFlipTime[slotCount] = System.currentTimeMillis() - 5000L + SolitaireCanvas.random.nextInt() % 2500 + 1250L;
        
        // The delay set just above is random: nextInt() % 2500 gives -2499..2499, so the first
        // restart falls anywhere from 1249 ms overdue (at once) to 3749 ms from now.
        slotCount++;
        
        return addItem(type, subtype, imageId, x, y, icon.frameWidth, icon.frameHeight, align, canFocus, userData);
    }
    
    /**
     * Starts the next flash of a group, up to five. Positions were chosen by resetGroup, so the
     * flash appears at the next stored point, and the dirty rectangle grows by its centred frame
     * so it gets painted.
     */
    private void spawnFlash(int slot)
    {
        if (frameCount[slot] < 5)
        {
            int i = frameCount[slot];
            frameTimes[slot][i] = System.currentTimeMillis();
            frameActive[slot][i] = true;
            frameIndex[slot][i] = 0;
            AnimatedImage icon = imageBank.getImage(79);
            
            // Register animation in dirty rect.
            extendDirty(cardX[slot][i], cardY[slot][i], icon.frameWidth, icon.frameHeight, 3);
            
            frameCount[slot]++;
        }
    }
    
    /**
     * Restarts a group: clears its flashes, restarts the 5000 ms timer and picks five new random
     * centres, then starts the first flash. Each further flash is started by paintPulses when the
     * one before it reaches frame 5.
     */
    private void resetGroup(int slot)
    {
        frameCount[slot] = 0;
        nextFlipTime[slot] = System.currentTimeMillis();
        Random random = SolitaireCanvas.random;
        int x = slotX[slot];
        int y = slotY[slot];
        int width = slotWidth[slot];
        int height = slotHeight[slot];
        int[] cx = cardX[slot];
        int[] cy = cardY[slot];
        int[] frames = frameIndex[slot];
        boolean[] cf = frameActive[slot];
        for (int i = 0; i < 5; i++)
        {
            cf[i] = false;
            frames[i] = 0;
            // The centre plus random.nextInt() % (width / 2) lands strictly inside the rectangle:
            // for width 40 the offset is -19..19 around x + 20. Width and height must be at least
            // 2, or the modulo divides by zero.
            cx[i] = x + width / 2 + random.nextInt() % (width / 2);
            cy[i] = y + height / 2 + random.nextInt() % (height / 2);
        }
        spawnFlash(slot);
    }
    
    /**
     * Called on each update; restarts any group whose time base is at least 5000 ms old.
     */
    public final void updatePulses()
    {
        for (int i = 0; i < slotCount; i++)
        {
            if (System.currentTimeMillis() - nextFlipTime[i] >= 5000L)
            {
                resetGroup(i);
            }
        }
    }
    
    /**
     * Animates and draws all flashes. Each active flash moves to its next frame every 75 ms, and
     * reaching frame 5 starts the next flash of its group, so the five flashes follow one another.
     */
    public final void paintPulses(Graphics g)
    {
        long now = System.currentTimeMillis();
        AnimatedImage icon = imageBank.getImage(79);
        // The flash image is shared by every group; clipLocked is set before drawing and left set
        // afterwards.
        icon.clipLocked = true;
        for (int i = 0; i < slotCount; i++)
        {
            int count = frameCount[i];
            int[] frames = frameIndex[i];
            int[] x = cardX[i];
            int[] y = cardY[i];
            long[] times = frameTimes[i];
            boolean[] active = frameActive[i];
            
            for (int j = 0; j < count; j++)
            {
                if (active[j])
                {
                    // A frame step happens only once more than 75 ms have passed; on other calls a
                    // flash that has run past its last frame is switched off.
                    if (now - times[j] > 75L)
                    {
                        times[j] = now;
                        frames[j]++;
                        
                        if (frames[j] == 5)
                        {
                            spawnFlash(i);
                        }
                    }
                    else if (frames[j] == icon.columns)
                    {
                        active[j] = false;
                    }
                    // Draws centred (anchor 3) and adds the same area to the dirty rectangle so
                    // the next clipped paint covers it.
                    if (frames[j] < icon.columns)
                    {
                        icon.drawAnchored(g, x[j], y[j], frames[j], 3);
                        
                        // Register animation in dirty rect.
                        extendDirty(x[j], y[j], icon.frameWidth, icon.frameHeight, 3);
                    }
                }
            }
        }
    }
    
    /**
     * Adds an item with no attached object.
     */
    private int addElement(int type, int subtype, int resourceId, int x, int y, int width, int height, int align, boolean canFocus)
    {
        return addItem(type, subtype, resourceId, x, y, width, height, align, canFocus, null);
    }
    
    /**
     * Appends one item at itemCount and returns its index. The table holds twenty items, so a
     * twenty-first without a clear throws an index error.
     */
    private static int addItem(int type, int subtype, int resourceId, int x, int y, int width, int height, int align, boolean canFocus, Object data)
    {
        int i = itemCount++;
        int[] entry = items[i];
        entry[0] = type;
        entry[1] = subtype;
        entry[2] = resourceId;
        entry[4] = x;
        entry[5] = y;
        entry[6] = width;
        entry[7] = height;
        entry[8] = align;
        // Column 3 marks whether focus may land on the item; for labels it also selects the
        // enabled or disabled font.
        entry[3] = canFocus ? 1 : 0;
        itemData[i] = data;
        return i;
    }
    
    /**
     * Forces the next applyClip to repaint the whole screen.
     */
    public final void markDirty()
    {
        dirty = true;
    }
    
    /**
     * Adds a rectangle, given by anchor point and size, to the dirty region. Right (8) and
     * horizontal centre (1) shift x; bottom (0x20) and baseline (0x40) both shift y by the full
     * height, vertical centre (2) by half. Example: (10, 20, 6, 4) with anchor 3 becomes (7, 18,
     * 6, 4) before the union.
     */
    private void extendDirty(int x, int y, int w, int h, int anchor)
    {
        if ((anchor & 8) != 0)
        {
            x -= w;
        }
        else if ((anchor & 1) != 0)
        {
            x -= w / 2;
        }
        if ((anchor & 0x20) == 0 && (anchor & 0x40) == 0)
        {
            if ((anchor & 2) != 0)
            {
                y -= h / 2;
            }
        }
        else
        {
            y -= h;
        }
        // The union keeps the smallest left and top and the largest right and bottom edges. After
        // applyClip's reset the stored right and bottom edges are 0, so for non-negative
        // coordinates the first rectangle added becomes the region itself.
        int nx = Math.min(x, dirtyLeft);
        dirtyWidth = Math.max(x + w, dirtyLeft + dirtyWidth) - nx;
        dirtyLeft = nx;
        int ny = Math.min(y, dirtyTop);
        dirtyHeight = Math.max(y + h, dirtyTop + dirtyHeight) - ny;
        dirtyTop = ny;
    }
    
    /**
     * Adds an item's own rectangle to the dirty region so it is repainted after its content or
     * focus changes.
     */
    private void redrawSlot(int slot)
    {
        int[] entry = items[slot];
        int anchor = entry[8];
        extendDirty(entry[4], entry[5], entry[6], entry[7], anchor);
    }
    
    /**
     * Sets the clip for the coming paint and reports whether anything needs painting. A pending
     * full repaint clips to the screen and turns image clipping off; otherwise a non-empty dirty
     * rectangle becomes the clip and is reset; with neither, false is returned.
     */
    public final boolean applyClip(Graphics g)
    {
        boolean clipped = true;
        if (dirty)
        {
            g.setClip(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);
            AnimatedImage.clipEnabled = false;
        }
        else if (dirtyWidth > 0 && dirtyHeight > 0)
        {
            g.setClip(dirtyLeft, dirtyTop, dirtyWidth, dirtyHeight);
            AnimatedImage.clipEnabled = true;
            // Resets the region to an empty state: left and top large, width and height negative,
            // so that left + width and top + height are 0 and the next extendDirty takes its
            // rectangle as the new region.
            dirtyTop = 0x3fffffff;
            dirtyLeft = 0x3fffffff;
            dirtyHeight = -1073741823;
            dirtyWidth = -1073741823;
        }
        else
        {
            clipped = false;
        }
        // The full-repaint request is consumed here in every case; on a full repaint the dirty
        // rectangle is kept and serves a later clipped paint.
        dirty = false;
        return clipped;
    }
    
    /**
     * Draws a menu label: a disabled label uses fonts[4], an enabled one fonts[3], and a selected
     * one fonts[5] over a highlight strip from image 77 stretched to the screen width less 6 and
     * centred at the label's y. The text itself is drawn 2 px below y.
     */
    private void drawLabel(Graphics g, int x, int y, int anchor, String text, boolean enabled, boolean selected)
    {
        BitmapFont font;
        if (enabled)
        {
            if (selected)
            {
                font = fonts[5];
                AnimatedImage icon = imageBank.getImage(77);
                icon.drawRegion(g, SolitaireCanvas.screenWidth / 2, y, 3, 0, SolitaireCanvas.screenWidth - 6, icon.frameHeight, 17);
            }
            else
            {
                font = fonts[3];
            }
        }
        else
        {
            font = fonts[4];
        }
        font.drawAligned(g, text, x, y + 2, anchor);
    }
    
    /**
     * Draws every item in list order, so later items cover earlier ones, then the soft key icons
     * and the sparkles. Type 0 items are images and decorations, type 1 single-line text and
     * controls, type 2 wrapped multi-line text; the subtype picks the drawing within each type,
     * and unknown subtypes fall back to a plain image or string.
     */
    public final void paintScreen(Graphics g)
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        
        // Panels darken the screen below with a partly transparent full-screen polygon and screen
        // 4 is cleared to black; other screens rely on their own backdrop items to cover the
        // previous frame.
        if (dimBackground)
        {
            DirectUtils.getDirectGraphics(g).fillPolygon(shadowX, 0, shadowY, 0, 4, 0x8F000000);
        }
        else if (screenId == 4)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);
        }
        
        StringTable stringBank = GameResources.getStringTables()[0];
        BitmapFont[] fontList = GameResources.getFonts();
        
        for (int i = 0; i < itemCount; i++)
        {
            int[] entry = items[i];
            int align = entry[8];
            int y = entry[5];
            int x = entry[4];
            int width = entry[6];
            int height = entry[7];
            int resourceId = entry[2];
            switch (entry[0])
            {
                case 0:
                    switch (entry[1])
                    {
                        // Screen frame with the ornament image centred at width / 2 on the top
                        // edge and hanging from height at the bottom; these equal the screen
                        // centre and bottom for the full-screen backdrop at 0,0 that
                        // layoutBackdrop adds.
                        case 20:
                        {
                            paintFrame(g, x, y, width, height, 1);
                            AnimatedImage icon = imageBank.getImage(70);
                            icon.setFrame(1);
                            icon.drawAnchored(g, width / 2, y, 17);
                            icon.drawAnchored(g, width / 2, height, 33);
                            continue;
                        }
                        // Title bar: image 73 centred across the item, a frame around it, and the
                        // title text centred 3 px below the top, taken from itemData when present
                        // and otherwise from the string table.
                        case 21:
                        {
                            AnimatedImage icon = imageBank.getImage(73);
                            icon.drawAnchored(g, x + (width - icon.frameWidth) / 2, y + 3, 20);
                            paintFrame(g, x, y, width, height, 1);
                            BitmapFont font = fonts[3];
                            String text;
                            if (itemData[i] != null)
                            {
                                text = (String) itemData[i];
                            }
                            else
                            {
                                text = stringBank.getString(resourceId);
                            }
                            font.drawAligned(g, text, x + width / 2, y + 3, 17);
                            continue;
                        }
                        case 22:
                        {
                            // Card selector showing the neighbours of the selected card.
                            int posY = y + 4;
                            // Five positions show cards selectedIndex - 2 to selectedIndex + 2,
                            // skipping ids outside 0..11. The x step is 34 px after positions 0
                            // and 3 and 39 px otherwise, giving x, x + 34, x + 73, x + 112 and x +
                            // 146, so the selected card sits at x + 73.
                            int posX = x;
                            for (int n = 0; n < 5; n++)
                            {
                                int cardId;
                                if ((cardId = selectedIndex + n - 2) >= 0 && cardId < 12)
                                {
                                    AnimatedImage card = imageBank.getImage(31 + cardId);
                                    // In hard mode only the selected card is drawn.
                                    if (!hardMode || cardId == selectedIndex)
                                    {
                                        card.drawAnchored(g, posX, posY, 20);
                                    }
                                    if (cardId == selectedIndex)
                                    {
                                        // Frame image 46 is centred on the selected card; the left
                                        // arrow appears only when a lower card exists (id above 0)
                                        // and the right arrow only below id 11.
                                        AnimatedImage frame = imageBank.getImage(46);
                                        int frameX = posX - (frame.frameWidth - card.frameWidth) / 2;
                                        int frameY = posY - (frame.frameHeight - card.frameHeight) / 2;
                                        if (!hardMode)
                                        {
                                            frame.drawAnchored(g, frameX, frameY, 20);
                                            AnimatedImage arrow = imageBank.getImage(57);
                                            int leftX = frameX - arrow.frameWidth - 3;
                                            int rightX = frameX + frame.frameWidth + 3;
                                            int arrowY = frameY + (frame.frameHeight - arrow.frameHeight) / 2;
                                            if (cardId > 0)
                                            {
                                                arrow.drawAnchored(g, leftX, arrowY, 20);
                                            }
                                            if (cardId < 11)
                                            {
                                                imageBank.getImage(58).drawAnchored(g, rightX, arrowY, 20);
                                            }
                                        }
                                        // Card name is string 1 + cardId, centred 4 px below the
                                        // frame, in fonts[5] in hard mode and fonts[3] otherwise.
                                        String label = stringBank.getString(1 + cardId);
                                        fonts[hardMode ? 5 : 3].drawAligned(g, label, frameX + frame.frameWidth / 2, frameY + frame.frameHeight + 4, 1);
                                    }
                                }
                                if (n != 0 && n != 3)
                                {
                                    posX += 39;
                                }
                                else
                                {
                                    posX += 34;
                                }
                            }
                            continue;
                        }
                        // Preview image for the selected card: resource id plus selectedIndex,
                        // except that cards 10 and 11 use images 23 and 30. With resource id 20,
                        // as on screen 3, cards 0 to 9 map to images 20 to 29.
                        case 23:
                        {
                            int imageId;
                            switch (selectedIndex)
                            {
                                case 10:
                                    imageId = 23;
                                    break;
                                case 11:
                                    imageId = 30;
                                    break;
                                default:
                                    imageId = resourceId + selectedIndex;
                                    break;
                            }
                            imageBank.getImage(imageId).drawAnchored(g, x, y, align);
                            continue;
                        }
                        // Heading plus a row of five stars. The heading is centred over the row,
                        // which is five star widths plus four 2 px gaps; filled stars come first,
                        // their count read from gemCosts.
                        case 24:
                        {
                            BitmapFont font = fonts[0];
                            int starWidth = imageBank.getImage(48).frameWidth;
                            int rowWidth = starWidth * 5 + 8;
                            font.drawAligned(g, stringBank.getString(resourceId), x + rowWidth / 2, y, 1);
                            int starY = y + (font.height + 2);
                            int filled = gemCosts[resourceId - 119][selectedIndex];
                            for (int n = 0; n < 5; n++)
                            {
                                imageBank.getImage(n < filled ? 48 : 49).drawAnchored(g, x, starY, align);
                                x += starWidth + 2;
                            }
                            continue;
                        }
                        // Column headings of the statistics overview: two vertical separators at
                        // columnXs and three headings at columnOffsets, the first moved 2 px left,
                        // all drawn 5 px above y.
                        case 25:
                        {
                            for (int n = 0; n < 2; n++)
                            {
                                paintEdge(g, x + columnXs[n], y - 2, height - 14, 1);
                            }
                            BitmapFont font = fonts[2];
                            for (int n = 0; n < 3; n++)
                            {
                                int textX = x + columnOffsets[n];
                                if (n == 0)
                                {
                                    textX -= 2;
                                }
                                font.drawAligned(g, stringBank.getString(dialogTextIds[n]), textX, y - 5, align);
                            }
                            continue;
                        }
                        // Graph: image 50, then nine 8 px strips copied from x 26 of the same
                        // image to widen it by 72 px, then a line through up to eleven points 8 px
                        // apart.
                        case 26:
                        {
                            AnimatedImage graph = imageBank.getImage(50);
                            graph.drawAnchored(g, x, y, align);
                            int stripX = x + graph.frameWidth;
                            for (int n = 0; n < 9; n++)
                            {
                                graph.drawRegion(g, stripX, y, 26, 0, 8, graph.frameHeight, 20);
                                stripX += 8;
                            }
                            
                            // Win rate graph with a dark outline.
                            int lastX = x + 26 - 1;
                            int lastY = 0;
                            // The number of segments is the smaller of 10 and
                            // canvas.getTotalWins(). Point n uses canvas.winRate(10 - n); winRate
                            // / 10 is truncated before multiplying by 4, so 57 becomes 20 px above
                            // the base line at height - 5.
                            int count = Math.min(10, canvas.getTotalWins());
                            int pointX = lastX;
                            for (int n = 0; n <= count; n++)
                            {
                                int pointY = y + height - 5 - canvas.winRate(10 - n) / 10 * 4;
                                if (n > 0)
                                {
                                    // Each segment is drawn three times, black one pixel above and
                                    // below and white in the middle, giving an outlined line.
                                    g.setColor(0);
                                    g.drawLine(lastX, lastY - 1, pointX + 1, pointY - 1);
                                    g.setColor(16777215);
                                    g.drawLine(lastX, lastY, pointX + 1, pointY);
                                    g.setColor(0);
                                    g.drawLine(lastX, lastY + 1, pointX + 1, pointY + 1);
                                }
                                lastX = pointX;
                                lastY = pointY;
                                pointX = lastX + 8;
                            }
                            continue;
                        }
                        // Scrollbar drawn from the pager state; see paintScrollbar.
                        case 27:
                            paintScrollbar(g);
                            continue;
                        // The whole splash scene, drawn by paintSplash.
                        case 28:
                            paintSplash(g);
                            continue;
                        // Image with an explicit frame: itemData holds an Integer frame index,
                        // such as the cumulativeIndex value used by the statistics screens.
                        case 29:
                            imageBank.getImage(resourceId).drawAnchored(g, x, y, ((Integer) itemData[i]).intValue(), align);
                            continue;
                        // Horizontal bar: only horizontal anchors are applied here, since paintBar
                        // draws from a left x.
                        case 30:
                            if ((align & 1) != 0)
                            {
                                x -= width / 2;
                            }
                            else if ((align & 8) != 0)
                            {
                                x -= width;
                            }
                            paintBar(g, x, y, width, 1);
                            continue;
                        // Plain image drawn at its anchor; this also covers subtype -1.
                        default:
                            imageBank.getImage(resourceId).drawAnchored(g, x, y, align);
                            continue;
                    }
                case 1:
                    switch (entry[1])
                    {
                        // Scrolling string list: rows are strings resourceId + row, 16 px apart,
                        // and itemData holds the row count. scrollTop moves just enough to keep
                        // scrollIndex visible: with 8 visible rows, scrollIndex 10 and scrollTop
                        // 0, scrollTop becomes 3 and rows 3 to 10 are shown.
                        case 0:
                        {
                            if (scrollTop > scrollIndex)
                            {
                                scrollTop = scrollIndex;
                            }
                            else if (scrollTop + visibleRows - 1 < scrollIndex)
                            {
                                scrollTop = scrollIndex - visibleRows + 1;
                            }
                            int rowY = y;
                            int row = scrollTop;
                            while (row < scrollTop + visibleRows && row < ((Integer) itemData[i]).intValue())
                            {
                                drawLabel(g, x, rowY, align, stringBank.getString(resourceId + row), true, row == scrollIndex);
                                row++;
                                rowY += 16;
                            }
                            continue;
                        }
                        // Menu button or label: resource id -1 takes the text from itemData, the
                        // focus flag decides enabled or disabled, and the item is highlighted
                        // while focused.
                        case 1:
                            drawLabel(g, x, y, align, resourceId == -1 ? (String) itemData[i] : stringBank.getString(resourceId), entry[3] != 0, i == focusIndex);
                            continue;
                        // Table of twelve piles: headings, then rows from scrollFirst for at most
                        // pageRows rows with the name, pileWins and pileCards columns, where
                        // counts of zero use fonts[4]. Two vertical separators span the visible
                        // rows.
                        case 2:
                        {
                            int[] edgeXs = {90, 130};
                            int[] headerIds = {150, 211, 152};
                            int[] headerXs = {18, edgeXs[0] + 10, edgeXs[1]};
                            int[] rowXs = {8, SolitaireCanvas.screenWidth - 50, SolitaireCanvas.screenWidth - 12};
                            int[] anchors = {4, 8, 8};
                            BitmapFont font = fonts[2];
                            for (int n = 0; n < 3; n++)
                            {
                                font.drawText(g, stringBank.getString(headerIds[n]), x + headerXs[n], y);
                            }
                            int tableTop = y + font.height;
                            int rowY = tableTop;
                            int end = Math.min(scrollFirst + pageRows, 12);
                            int row = scrollFirst;
                            while (row < end)
                            {
                                fonts[3].drawAligned(g, stringBank.getString(1 + row), x + rowXs[0], rowY, anchors[0]);
                                String wins = Integer.toString(canvas.pileWins[row]);
                                fonts[canvas.pileWins[row] > 0 ? 3 : 4].drawAligned(g, wins, x + rowXs[1], rowY, anchors[1]);
                                String cards = Integer.toString(canvas.pileCards[row]);
                                fonts[canvas.pileCards[row] > 0 ? 3 : 4].drawAligned(g, cards, x + rowXs[2], rowY, anchors[2]);
                                row++;
                                rowY += 16;
                            }
                            for (int n = 0; n < 2; n++)
                            {
                                paintEdge(g, x + edgeXs[n], tableTop, 16 * pageRows, 1);
                            }
                            
                            // Totals row.
                            BitmapFont totalFont = fonts[5];
                            String totalLabel = stringBank.getString(153);
                            // Totals sit on the item's bottom edge: adding 0x20 to each column's
                            // anchor makes the text bottom-aligned at y + height.
                            int totalY = y + height;
                            totalFont.drawAligned(g, totalLabel, x + rowXs[0], totalY, anchors[0] | 0x20);
                            totalFont.drawAligned(g, Integer.toString(canvas.getTotalWins()), x + rowXs[1], totalY, anchors[1] | 0x20);
                            totalFont.drawAligned(g, Integer.toString(canvas.getTotalMoves()), x + rowXs[2], totalY, anchors[2] | 0x20);
                            continue;
                        }
                        // Option value controls: subtype 12 shows pageOffset as a number and the
                        // others their resource string, with label 31 gaining a bracketed
                        // hintCount when that is not -1. The focused control gets arrows on both
                        // sides.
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
                            BitmapFont font;
                            if (entry[3] == 1)
                            {
                                font = fonts[i == focusIndex ? 5 : 3];
                            }
                            else
                            {
                                font = fonts[4];
                            }
                            String label;
                            if (entry[1] == 12)
                            {
                                label = Integer.toString(pageOffset);
                            }
                            else
                            {
                                label = stringBank.getString(resourceId);
                                if (resourceId == 31 && hintCount != -1)
                                {
                                    label = new StringBuffer().append(label).append("(").append(hintCount).append(")").toString();
                                }
                            }
                            font.drawAligned(g, label, x, y, align);
                            if (i == focusIndex)
                            {
                                int labelWidth = font.stringWidth(label);
                                int labelHeight = font.height;
                                // Converts the anchor to the label's top-left corner, for
                                // horizontal centre and bottom only, before placing the arrows 3
                                // px outside each end and centring them on the text height.
                                if ((align & 1) != 0)
                                {
                                    x -= labelWidth / 2;
                                }
                                if ((align & 0x20) != 0)
                                {
                                    y -= labelHeight;
                                }
                                // Draw arrows.
                                AnimatedImage arrow = imageBank.getImage(57);
                                int arrowY = y + ((labelHeight - arrow.frameHeight) / 2 + 0);
                                arrow.drawAnchored(g, x - 3, arrowY, 24);
                                imageBank.getImage(58).drawAnchored(g, x + labelWidth + 3, arrowY, 20);
                            }
                            continue;
                        }
                        // Statistic row: highlight strip when focused, then the resource name at
                        // columnOffsets[1] and the itemData value string at columnOffsets[2], both
                        // 2 px below y.
                        case 13:
                        {
                            BitmapFont font;
                            if (i == focusIndex)
                            {
                                font = fonts[5];
                                AnimatedImage icon = imageBank.getImage(77);
                                icon.drawRegion(g, SolitaireCanvas.screenWidth / 2, y, 3, 0, SolitaireCanvas.screenWidth - 6, icon.frameHeight, 17);
                            }
                            else
                            {
                                font = fonts[3];
                            }
                            y += 2;
                            font.drawText(g, stringBank.getString(resourceId), x + columnOffsets[1], y);
                            font.drawText(g, (String) itemData[i], x + columnOffsets[2], y);
                            continue;
                        }
                        // Plain strings whose subtype selects the font: 14 uses fonts[4], 15
                        // fonts[2], 16 fonts[1] and 17 fonts[0].
                        case 14:
                            fonts[4].drawAligned(g, stringBank.getString(resourceId), x, y, align);
                            continue;
                        case 15:
                            fonts[2].drawAligned(g, stringBank.getString(resourceId), x, y, align);
                            continue;
                        case 16:
                            fonts[1].drawAligned(g, stringBank.getString(resourceId), x, y, align);
                            continue;
                        case 17:
                            fonts[0].drawAligned(g, stringBank.getString(resourceId), x, y, align);
                            continue;
                        // Score panel: a bar at y, labels 155 and 125 on two lines, scoreValue and
                        // bestValue centred at 80 % of the screen width, and a closing bar below.
                        // Height here is the item height layoutOptions gives, two lines of
                        // fonts[2].
                        case 18:
                        {
                            paintBar(g, x, y, width, 1);
                            BitmapFont font = fonts[2];
                            int lineHeight = font.height;
                            
                            // Print score / best in information dialogue.
                            int textY = y + 4;
                            font.drawAligned(g, stringBank.getString(155), x + 10, textY, 16);
                            font.drawAligned(g, stringBank.getString(125), x + 10, textY + lineHeight + 2, 16);
                            // With screen width 176 the values are centred at x 140.
                            int valueX = 8 * SolitaireCanvas.screenWidth / 10;
                            BitmapFont valueFont = fonts[0];
                            valueFont.drawAligned(g, Integer.toString(scoreValue), valueX, textY, 17);
                            valueFont.drawAligned(g, Integer.toString(bestValue), valueX, textY + lineHeight + 2, 17);
                            paintBar(g, x, textY + height + 4, SolitaireCanvas.screenWidth - 2 * x, 1);
                            continue;
                        }
                        // Summary for canvas.pendingPile: three labelled values, the second read
                        // from Data.statTable at column canvas.foundations[4] + 2 and the third a
                        // multiplier in tenths from Data.levelScores.
                        case 19:
                        {
                            paintBar(g, x, y, SolitaireCanvas.screenWidth - 2 * x, 1);
                            int pile = canvas.pendingPile;
                            int levelType = iconForState(pile);
                            int foundation = canvas.foundations[4];
                            int labelX = SolitaireCanvas.screenWidth / 8;
                            BitmapFont font = fontList[2];
                            font.drawAligned(g, stringBank.getString(156), labelX, y + font.height / 2, 20);
                            font.drawAligned(g, stringBank.getString(157), labelX, y + 3 * font.height / 2, 20);
                            font.drawAligned(g, stringBank.getString(158), labelX, y + 5 * font.height / 2, 20);
                            int valueX = SolitaireCanvas.screenWidth - SolitaireCanvas.screenWidth / 5;
                            BitmapFont valueFont = fontList[0];
                            valueFont.drawAligned(g, Integer.toString(Data.statTable[pile][0]), valueX, y + valueFont.height / 2, 17);
                            valueFont.drawAligned(g, Integer.toString(Data.statTable[pile][foundation + 2]), valueX, y + 3 * valueFont.height / 2, 17);
                            // Printed as tenths: a stored 15 reads 1.5X and 10 reads 1.0X.
                            int multiplier = Data.levelScores[levelType][4];
                            valueFont.drawAligned(g,
                                    new StringBuffer().append(multiplier / 10).append(".").append(multiplier % 10).append("X")
                                    .toString(), valueX, y + 5 * valueFont.height / 2, 17);
                            paintBar(g, x, y + valueFont.height * 4, SolitaireCanvas.screenWidth - 2 * x, 1);
                            continue;
                        }
                        // Name then value, 8 px apart. Horizontal centre centres both together;
                        // baseline (0x40) places the value so its right edge is x px from the
                        // screen's right side; right anchor ends the value at x; bottom lifts both
                        // by the font height. Subtype 100 draws the value in fonts[5], 101 in
                        // fonts[4], 1 px higher.
                        case 100:
                        case 101:
                        {
                            // Label followed by a value.
                            String name = stringBank.getString(resourceId);
                            String value = (String) itemData[i];
                            BitmapFont font = fonts[3];
                            int widthA = font.stringWidth(name);
                            int widthB = font.stringWidth(value);
                            int valX = x + widthA + 8;
                            if ((align & 1) != 0)
                            {
                                x -= (widthA + widthB + 8) / 2;
                                valX = x + widthA + 8;
                            }
                            if ((align & 0x40) != 0)
                            {
                                valX = SolitaireCanvas.screenWidth - x - widthB;
                            }
                            if ((align & 8) != 0)
                            {
                                valX = x - widthB;
                                x = valX - 8 - widthA;
                            }
                            if ((align & 0x20) != 0)
                            {
                                y -= font.height;
                            }
                            font.drawText(g, name, x, y);
                            fonts[entry[1] == 100 ? 5 : 4].drawText(g, value, valX, y - 1);
                            continue;
                        }
                        default:
                            fonts[3].drawAligned(g, stringBank.getString(resourceId), x, y, align);
                            continue;
                    }
                case 2:
                    switch (entry[1])
                    {
                        case 34:
                        {
                            // Text input field.
                            AnimatedImage field;
                            // The field is drawn in three parts from one image: left edge, middle
                            // column stretched across the width, right edge. A focused field uses
                            // image 52 while editing and 53 otherwise, with 2 px edges and a 3 px
                            // middle; an unfocused field uses image 51 with 3 px edges and a 1 px
                            // middle.
                            int edge;
                            int middle;
                            if (i == focusIndex)
                            {
                                if (showPassword == 1)
                                {
                                    field = imageBank.getImage(52);
                                }
                                else
                                {
                                    field = imageBank.getImage(53);
                                }
                                edge = 2;
                                middle = 3;
                            }
                            else
                            {
                                field = imageBank.getImage(51);
                                edge = 3;
                                middle = 1;
                            }
                            field.drawRegion(g, x, y, 0, 0, edge, height, 20);
                            field.fillRegion(g, x + edge, y, width - edge * 2, height, edge, 0, middle, height);
                            field.drawRegion(g, x + width - edge, y, edge + middle, 0, edge, height, 20);
                            BitmapFont font = fontList[3];
                            String value = (String) itemData[i];
                            String shown = "";
                            int shownWidth;
                            // Resource 160 marks a masked field: each character shows as an
                            // asterisk, except that the focused field reveals its last character
                            // for 800 ms after typing. Example: value "abc" typed 300 ms ago shows
                            // "**c".
                            if (resourceId == 160)
                            {
                                // Mask the value, keeping the last typed character visible for a moment.
                                int length = value.length();
                                boolean revealLast = false;
                                if (SolitaireCanvas.currentTime() - lastTypeTime < 800L && value.length() > 0 && i == focusIndex)
                                {
                                    length--;
                                    revealLast = true;
                                }
                                for (int n = 0; n < length; n++)
                                {
                                    shown = shown.concat("*");
                                }
                                if (revealLast)
                                {
                                    shown = new StringBuffer().append(shown).append(value.charAt(length)).toString();
                                }
                                shownWidth = font.stringWidth(shown);
                            }
                            else
                            {
                                shown = value;
                                shownWidth = font.stringWidth(shown);
                            }
                            // Value centred in the field; the field's own label sits 5 px to its
                            // left, right-aligned and vertically centred (anchors 6 and 10 combine
                            // vertical centre with left and right).
                            font.drawAligned(g, shown, x + (width - shownWidth) / 2, y + height / 2 - 1, 6);
                            font.drawAligned(g, stringBank.getString(resourceId), x - 5, y + height / 2, 10);
                            int innerHeight = height - 1 - 3;
                            // The freshly typed character is drawn again in fonts[5] over a white
                            // box at the end of the shown text.
                            if (SolitaireCanvas.currentTime() - lastTypeTime < 800L && value.length() > 0 && i == focusIndex)
                            {
                                String last = value.substring(value.length() - 1);
                                int lastWidth = font.stringWidth(last);
                                int lastX = x + (width - shownWidth) / 2 + shownWidth - lastWidth;
                                g.setColor(16777215);
                                g.fillRect(lastX - 1, y + 3, lastWidth + 1, innerHeight - 2);
                                fontList[5].drawAligned(g, last, lastX, y + height / 2 - 1, 6);
                            }
                            // While editing, the cursor after the end of the text is shown during
                            // frames 8 to 13 of every 14.
                            if (i == focusIndex && showPassword == 1 && SolitaireCanvas.frameCounter % 14 > 7)
                            {
                                // Blinking cursor.
                                g.setColor(16777215);
                                g.drawLine(x + (width - shownWidth) / 2 + shownWidth, y + 3, x + (width - shownWidth) / 2 + shownWidth, y + innerHeight);
                            }
                            continue;
                        }
                        // Scrolled text lines from itemData: clampScroll first, then lines from
                        // scrollFirst, at most pageRows of them, one font height apart.
                        case 35:
                        {
                            BitmapFont font = fonts[3];
                            String[] lines = (String[]) itemData[i];
                            int first = 0;
                            int rows = lines.length;
                            if (entry[1] == 35)
                            {
                                clampScroll();
                                first = scrollFirst;
                                rows = Math.min(first + pageRows, lines.length);
                            }
                            for (int n = first; n < rows; n++)
                            {
                                font.drawAligned(g, lines[n], x, y, align);
                                y += font.height;
                            }
                            continue;
                        }
                        // Wrapped text from the string table, or from itemData when the resource
                        // id is -1, wrapped to the item width; subtype 32 uses fonts[2] and the
                        // others fonts[3].
                        default:
                        {
                            String text = resourceId == -1 ? (String) itemData[i] : stringBank.getString(resourceId);
                            BitmapFont font;
                            switch (entry[1])
                            {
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
                            String[] lines = StringTable.wrap(text, font, width);
                            int lineCount = lines.length;
                            int lineHeight = font.height;
                            // Lines are squeezed to fit a given height: three 12 px lines in 30 px
                            // become 10 px apart. Height -1 means unlimited.
                            if (height != -1 && lineCount * lineHeight > height)
                            {
                                lineHeight = height / lineCount;
                            }
                            // Vertical centring is applied to the whole block here and removed
                            // from the anchor so each line is drawn top-aligned; with height -1
                            // the block is centred on y itself.
                            if ((align & 2) != 0)
                            {
                                align ^= 2;
                                if (height != -1)
                                {
                                    y += (height - lineCount * lineHeight) / 2;
                                }
                                else
                                {
                                    y += (0 - lineCount * lineHeight) / 2;
                                }
                            }
                            for (int n = 0; n < lineCount; n++)
                            {
                                font.drawAligned(g, lines[n], x, y, align);
                                y += lineHeight;
                            }
                            continue;
                        }
                    }
                default:
                    break;
            }
        }
        
        // Soft key icons.
        if (screenId != 1)
        {
            // The left soft key icon (image 76) is left out on screens 32, 33, 39, 15 and 21 to
            // 25, and on screen 13 when the selected level has no options; the right icon (75)
            // appears on every screen but 1. Anchors 36 and 40 are bottom-left and bottom-right.
            if (screenId != 32 && screenId != 33 && screenId != 39 && screenId != 15 && (screenId < 21 || screenId > 25) && (screenId != 13
                    || selectedIndex != 4 && selectedIndex != 5 && selectedIndex != 3 && selectedIndex != 9 && selectedIndex != 10 && selectedIndex != 11))
            {
                imageBank.getImage(76).drawAnchored(g, iconX, footerY, 36);
            }
            imageBank.getImage(75).drawAnchored(g, SolitaireCanvas.screenWidth - iconX, footerY, 40);
        }
        
        // Sparkles come last, over everything else.
        paintPulses(g);
    }
    
    /**
     * Rebuilds the item list for screens 2, 3 and 4; other ids leave an empty list with screenId
     * set.
     */
    public final void showStatScreen(int id, int arg)
    {
        this.screenId = id;
        clearElements();
        AnimatedImage aimage = imageBank.getImage(77);
        int w = aimage.frameWidth;
        int h = aimage.frameHeight;
        switch (id)
        {
            case 2:
            {
                showLogo();
                // Menu rows are 16 px apart and centred between y 72 and 15 px above the bottom,
                // 112 px being seven rows; with screen height 208 the first row is at 76. When the
                // store is available an extra row comes first and everything moves up 7 px.
                int rowY = 72 + (SolitaireCanvas.screenHeight - 72 - 15 - 112) / 2;
                if (SolitaireCanvas.storeAvailable)
                {
                    rowY -= 7;
                    addElement(1, 1, 196, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                    rowY += 16;
                }
                // Focus defaults to item 50; the resume item is focusable only when the canvas can
                // resume, and it takes focus when arg is 0 and resuming is possible.
                focusIndex = addElement(1, 1, 50, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                boolean canResume = SolitaireCanvas.instance.canResume();
                int resumeSlot = addElement(1, 1, 51, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, canResume);
                if (arg == 0 && canResume)
                {
                    focusIndex = resumeSlot;
                }
                rowY += 16;
                addElement(1, 1, 52, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                addElement(1, 1, 72, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                addElement(1, 1, 54, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                addElement(1, 1, 55, SolitaireCanvas.screenWidth / 2, rowY + 16, w, h, 1, true);
                return;
            }
            case 3:
            {
                initDisplay(48);
                // -1 means no card has been chosen yet, so the last played one is used.
                if (SolitaireCanvas.instance.selectedIndex == -1)
                {
                    SolitaireCanvas.instance.selectedIndex = SolitaireCanvas.instance.lastSelected;
                }
                focusIndex = addCardSelector(SolitaireCanvas.instance.selectedIndex, false);
                // Preview image for the selected card with base resource 20 (see subtype 23 in
                // paintScreen), then three star rows with resources 119 to 121, spaced by one
                // small-font line, 4 px and a star height.
                addElement(0, 23, 20, 17, 90, -1, -1, 0, false);
                AnimatedImage star = imageBank.getImage(48);
                int columnX = SolitaireCanvas.screenWidth - 10 - 60;
                int rowStep = fonts[0].height + 4 + star.frameHeight;
                addElement(0, 24, 119, columnX, 90, -1, -1, 0, false);
                int rowY = 90 + rowStep;
                addElement(0, 24, 120, columnX, rowY, -1, -1, 0, false);
                addElement(0, 24, 121, columnX, rowY + rowStep, -1, -1, 0, false);
                // The score line is bottom-anchored 7 px above the screen bottom on screens under
                // 200 px, 23 px above on screens over 204 px, and 13 px above otherwise.
                int bottomOffset = -2;
                if (SolitaireCanvas.screenHeight < 200)
                {
                    bottomOffset = -8;
                }
                if (SolitaireCanvas.screenHeight > 204)
                {
                    bottomOffset = 8;
                }
                addItem(1, 100, 141, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight - bottomOffset - 15, -1, -1, 33, false, Integer.toString(SolitaireCanvas.instance.score));
                return;
            }
            case 4:
            {
                // Message with two buttons; the first has focus when canvas.sortByRank is set.
                addElement(2, 33, 174, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 3, SolitaireCanvas.screenWidth - 4, 90, 17, false);
                addTwoButtons(44, 45, SolitaireCanvas.instance.sortByRank);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Per-update work: replays the canvas's recorded entries from entryCount up to savedEntryCount
     * through handleCommand, restarts due sparkle groups and keeps an edited text field
     * repainting.
     */
    public final void updateAll()
    {
        try
        {
            // Process queued events.
            for (int n = SolitaireCanvas.entryCount; n < SolitaireCanvas.savedEntryCount; n++)
            {
                handleCommand(SolitaireCanvas.entryKinds[n], SolitaireCanvas.entryXs[n], SolitaireCanvas.entryYs[n]);
            }
            
            updatePulses();
            
            // Keep the cursor of an active text field blinking.
            if (focusIndex != -1 && items[focusIndex][1] == 34 && showPassword == 1)
            {
                // The field joins the dirty region on every update while editing, because the
                // cursor blink and the reveal of the last character change without any input.
                redrawSlot(focusIndex);
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Stores a key only when none is pending; the key stays queued, repeating in handleInput,
     * until it is consumed or resetInput is called.
     */
    public final void queueInput(int key, int arg)
    {
        if (!inputQueued)
        {
            queuedKey = key;
            queuedArg = arg;
            inputQueued = true;
        }
    }
    
    /**
     * Clears the pending key and restores the initial repeat timing.
     */
    public final void resetInput()
    {
        inputQueued = false;
        firstRepeat = true;
        inputQueuedTime = 0L;
    }
    
    /**
     * Acts on the queued key once its delay has passed. For a held key the first action is
     * immediate (time base 0), the second follows after 450 ms and later ones every 150 ms. Keys
     * 1000 to 1003 stay queued and repeat; 1008 and 1009 clear the queue and act once.
     */
    public final void handleInput()
    {
        long curtime = System.currentTimeMillis();
        long repeatDelay = repeatPhase ? 450L : 150L;
        if (inputQueued && curtime - inputQueuedTime > repeatDelay)
        {
            if (firstRepeat)
            {
                firstRepeat = false;
                repeatPhase = true;
            }
            else
            {
                repeatPhase = false;
            }
            inputQueuedTime = curtime;
            
            int key = queuedKey;
            boolean toggled = true;
            
            if (focusIndex != -1)
            {
                // On screen 12, keys 1002, 1003 and 1008 flip the option shown by the focused
                // control and refresh the option items. The key is left queued, so holding it
                // keeps flipping the option at the repeat rate.
                if (screenId == 12 && (key == 1002 || key == 1003 || key == 1008))
                {
                    switch (items[focusIndex][1])
                    {
                        case 6:
                            soundOn = !soundOn;
                            break;
                        case 7:
                            vibrateOn = !vibrateOn;
                            break;
                        case 8:
                            hintsOn = !hintsOn;
                            break;
                        case 9:
                            autoMove = !autoMove;
                            break;
                        case 10:
                            fastMode = !fastMode;
                            break;
                        case 11:
                            bigText = !bigText;
                            break;
                        default:
                            toggled = false;
                            break;
                    }
                    if (toggled)
                    {
                        applyOptions();
                    }
                }
                else
                {
                    toggled = false;
                }
                if (toggled)
                {
                    return;
                }
            }
            else if (screenId == 1)
            {
                // With nothing focused on screen 1, any key is posted as kind 20 with the key as
                // argument; handleCommand passes kind 20 on screen 1 to handleBack.
                SolitaireCanvas.postEvent(20, key, -1);
                inputQueued = false;
                return;
            }
            
            // The label lets the inner switches leave key handling entirely after changing the
            // card selection or a setting.
            navigation: switch (key)
            {
                // Key 1000: steps a list or the card selector down by one, scrolls the pager, or
                // otherwise moves focus to the previous focusable item.
                case 1000:
                    if (focusIndex == -1)
                    {
                        return;
                    }
                    switch (items[focusIndex][1])
                    {
                        case 0:
                            if (--scrollIndex < 0)
                            {
                                scrollIndex = 0;
                            }
                            break;
                        // The card selector stops at 0; on screen 13 the option items are rebuilt
                        // for the new level.
                        case 22:
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                            if (screenId == 13)
                            {
                                layoutOptions(selectedIndex, false);
                            }
                            dirty = true;
                            break navigation;
                        case 27:
                            break;
                        // Leaving a text field ends editing, then falls through to the focus move.
                        case 34:
                            showPassword = 0;
                            lastTypeTime = 0L;
                        default:
                        {
                            // Move focus to the previous focusable item.
                            boolean found = false;
                            // Searches backwards with wrap-around for a focusable item; if the
                            // search comes back to the start, focus stays where it is. Both the
                            // old and the new item are redrawn.
                            int target = focusIndex;
                            do
                            {
                                if (--target < 0)
                                {
                                    target = itemCount - 1;
                                }
                                if (items[target][3] != 0)
                                {
                                    found = true;
                                }
                            }
                            while (!found && target != focusIndex);
                            if (focusIndex != target)
                            {
                                int prevFocusIndex = focusIndex;
                                focusIndex = target;
                                redrawSlot(prevFocusIndex);
                                redrawSlot(target);
                            }
                            return;
                        }
                    }
                    // Reached from list and scrollbar controls; moves the pager by one row,
                    // clamped by setScroll.
                    setScroll(scrollPos - 1);
                    break;
                    
                // Key 1001 mirrors key 1000 in the other direction; a list stops at its last row,
                // read from the Integer in itemData.
                case 1001:
                    if (focusIndex == -1)
                    {
                        return;
                    }
                    switch (items[focusIndex][1])
                    {
                        case 0:
                        {
                            int maxIndex = ((Integer) itemData[focusIndex]).intValue();
                            if (++scrollIndex >= maxIndex)
                            {
                                scrollIndex = maxIndex - 1;
                            }
                            break;
                        }
                        case 22:
                            selectedIndex = Math.min(11, selectedIndex + 1);
                            if (screenId == 13)
                            {
                                layoutOptions(selectedIndex, false);
                            }
                            dirty = true;
                            break navigation;
                        case 27:
                            break;
                        case 34:
                            showPassword = 0;
                            lastTypeTime = 0L;
                        default:
                        {
                            // Move focus to the next focusable item.
                            boolean found = false;
                            int target = focusIndex;
                            do
                            {
                                target++;
                                if (target >= itemCount)
                                {
                                    target = 0;
                                }
                                if (items[target][3] != 0)
                                {
                                    found = true;
                                }
                            }
                            while (!found && target != focusIndex);
                            if (focusIndex != target)
                            {
                                int prevFocusIndex = focusIndex;
                                focusIndex = target;
                                redrawSlot(prevFocusIndex);
                                redrawSlot(target);
                            }
                            return;
                        }
                    }
                    setScroll(scrollPos + 1);
                    break;
                    
                // Key 1002: moves a list up by a page, steps the option values on screen 11, pages
                // the selector on panel 8, moves the card selector, or pages the scrollbar back by
                // pageRows - 1 so that one row stays visible.
                case 1002:
                    if (focusIndex == -1)
                    {
                        return;
                    }
                    switch (items[focusIndex][1])
                    {
                        case 0:
                            scrollIndex -= visibleRows;
                            if (scrollIndex < 0)
                            {
                                scrollIndex = 0;
                            }
                            break;
                        // The three-way value wraps from 0 to 2.
                        case 3:
                            if (--sortMode < 0)
                            {
                                sortMode = 2;
                            }
                            refreshSettings();
                            break navigation;
                        case 4:
                            animOn = !animOn;
                            refreshSettings();
                            break navigation;
                        case 5:
                            musicOn = !musicOn;
                            refreshSettings();
                            break navigation;
                        // The page selector steps back by pageSize and wraps from 0 to pageTotal,
                        // then falls through to the default return. With size 5 and total 15: 0,
                        // 15, 10, 5, 0.
                        case 12:
                            if (pageOffset > 0)
                            {
                                pageOffset -= pageSize;
                            }
                            else
                            {
                                pageOffset = pageTotal;
                            }
                            redrawSlot(newGameSlot);
                        default:
                            return;
                        case 22:
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                            if (screenId == 13)
                            {
                                layoutOptions(selectedIndex, false);
                            }
                            dirty = true;
                            break navigation;
                        case 27:
                            break;
                    }
                    setScroll(scrollPos - pageRows + 1);
                    break;
                    
                // Key 1003 mirrors key 1002 forwards; with size 5 and total 15 the page selector
                // goes 0, 5, 10, 15 and back to 0.
                case 1003:
                    if (focusIndex == -1)
                    {
                        return;
                    }
                    switch (items[focusIndex][1])
                    {
                        case 0:
                        {
                            int maxIndex = ((Integer) itemData[focusIndex]).intValue();
                            scrollIndex += visibleRows;
                            if (scrollIndex >= maxIndex)
                            {
                                scrollIndex = maxIndex - 1;
                            }
                            break;
                        }
                        case 3:
                            if (++sortMode >= 3)
                            {
                                sortMode = 0;
                            }
                            refreshSettings();
                            break navigation;
                        case 4:
                            animOn = !animOn;
                            refreshSettings();
                            break navigation;
                        case 5:
                            musicOn = !musicOn;
                            refreshSettings();
                            break navigation;
                        case 12:
                            if (pageOffset + pageSize <= pageTotal)
                            {
                                pageOffset += pageSize;
                            }
                            else
                            {
                                pageOffset = 0;
                            }
                            redrawSlot(newGameSlot);
                        default:
                            return;
                        case 22:
                            selectedIndex = Math.min(11, selectedIndex + 1);
                            if (screenId == 13)
                            {
                                layoutOptions(selectedIndex, false);
                            }
                            dirty = true;
                            break navigation;
                        case 27:
                            break;
                    }
                    setScroll(scrollPos + pageRows - 1);
                    break;
                    
                // Key 1008 selects. Controls that change in place (option values, page selector,
                // text field editing) are handled here; anything else is posted as a kind 15
                // selection with a value that depends on the current canvas screen.
                case 1008:
                {
                    if (focusIndex == -1)
                    {
                        inputQueued = false;
                        return;
                    }
                    boolean processed = true;
                    switch (items[focusIndex][1])
                    {
                        case 3:
                            if (++sortMode >= 3)
                            {
                                sortMode = 0;
                            }
                            refreshSettings();
                            break;
                        case 4:
                            animOn = !animOn;
                            refreshSettings();
                            break;
                        case 5:
                            musicOn = !musicOn;
                            refreshSettings();
                            break;
                        case 12:
                            if (pageOffset + pageSize <= pageTotal)
                            {
                                pageOffset += pageSize;
                            }
                            else
                            {
                                pageOffset = 0;
                            }
                            redrawSlot(newGameSlot);
                            break;
                        case 34:
                            // Text input field: toggle editing.
                            if (showPassword == 1)
                            {
                                showPassword = 0;
                            }
                            else
                            {
                                showPassword = 1;
                            }
                            redrawSlot(focusIndex);
                            break;
                        default:
                            processed = false;
                            break;
                    }
                    if (processed)
                    {
                        inputQueued = false;
                        return;
                    }
                    SolitaireCanvas canvas = SolitaireCanvas.instance;
                    int value;
                    // Screen 3 sends the selected card; screen 20 sends the focused label id minus
                    // 84, so labels 84 to 88 become 0 to 4; screen 31 starts a deal at the
                    // selected list row directly and also posts it; other screens send the focused
                    // item's resource id, which handleCommand matches against string ids.
                    switch (SolitaireCanvas.instance.getCurrentScreenId())
                    {
                        case 3:
                            value = selectedIndex;
                            canvas.alternateMode = false;
                            break;
                        case 20:
                            value = items[focusIndex][2] - 84;
                            break;
                        case 31:
                            value = scrollIndex;
                            canvas.screenId = 6;
                            SolitaireCanvas.dealing = true;
                            canvas.selectedIndex = value;
                            canvas.alternateMode = true;
                            SolitaireCanvas.ready = false;
                            break;
                        default:
                            value = items[focusIndex][2];
                            break;
                    }
                    SolitaireCanvas.postEvent(15, value, -1);
                    inputQueued = false;
                    return;
                }
                
                // Key 1009 posts kind 20 with argument 15, the combination handleCommand treats as
                // back.
                case 1009:
                    SolitaireCanvas.postEvent(20, 15, -1);
                    inputQueued = false;
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Returns to the main menu: turns off canvas.sortBySuit, switches the resource bank to menu
     * images, clears the screen history and shows screen 2.
     */
    private static void goHome()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        canvas.sortBySuit = false;
        imageBank.setMenuImages(true);
        canvas.resetHistory();
        canvas.showScreen(2, 0, -1);
    }
    
    /**
     * Handles one recorded entry for the current canvas screen and returns true when it was used.
     * Kind 15 is a selection whose arg is usually the string id of the chosen item; kind 20 with
     * arg 15 is back.
     */
    private boolean handleCommand(int kind, int arg, int extra)
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        int id = canvas.getCurrentScreenId();
        
        // Back key.
        if (kind == 20 && arg == 15)
        {
            // Screens 3 and 46 break instead of returning: screen 3 has already switched to the
            // main menu and screen 46 does nothing, and both then fall into the second switch,
            // where kind 20 matches nothing, so false is returned.
            switch (id)
            {
                case 1:
                case 4:
                    handleBack(kind, arg);
                    return true;
                case 2:
                    canvas.stop();
                    return true;
                case 3:
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                    break;
                // Back from confirmation screen 17 returns to the level options with the 10000
                // marker, so the edited values are kept.
                case 17:
                    canvas.showScreen(12, selectedLevel + 10000, -1);
                    return true;
                case 46:
                    break;
                case 51:
                case 52:
                case 53:
                case 54:
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                    return true;
                default:
                    canvas.popScreen(true);
                    return true;
            }
        }
        
        switch (id)
        {
            case 1:
            case 4:
                return handleBack(kind, arg);
            
            case 2: // main screen
                if (kind == 15)
                {
                    switch (arg)
                    {
                        case 50:
                            canvas.pushScreen(3, -1, true);
                            break;
                        // Continue starts the game at once with level -1 by setting the canvas
                        // fields directly.
                        case 51: // continue
                            canvas.alternateMode = false;
                            selectedLevel = -1;
                            canvas.screenId = 6;
                            SolitaireCanvas.dealing = true;
                            canvas.selectedIndex = selectedLevel;
                            SolitaireCanvas.ready = false;
                            return true;
                        case 52:
                            canvas.pushScreen(20, -1, true);
                            break;
                        case 53:
                            canvas.pushScreen(5, -1, true);
                            break;
                        case 54:
                            canvas.pushScreen(30, -1, true);
                            break;
                        case 55:
                            canvas.stop();
                            break;
                        case 72:
                            canvas.pushScreen(10, -1, true);
                            break;
                        case 196:
                            canvas.pushScreen(51, -1, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
            
            case 3: // select
                if (kind == 15)
                {
                    canvas.screenId = 6;
                    SolitaireCanvas.dealing = true;
                    canvas.selectedIndex = arg;
                    SolitaireCanvas.ready = false;
                    return true;
                }
                break;
                
            case 10:
                if (kind == 15)
                {
                    switch (arg)
                    {
                        case 59:
                        case 60:
                            // Both labels of each toggle act the same, since the button shows one
                            // of two ids depending on the state.
                            canvas.tutorialSeen = !canvas.tutorialSeen;
                            refreshDealButtons();
                            break;
                        case 61:
                        case 62:
                        {
                            // The second toggle also starts or stops looping sound 0.
                            boolean enabled = !canvas.sortByRank;
                            canvas.sortByRank = enabled;
                            if (enabled)
                            {
                                SoundManager.playSoundWithLoop(0, -1);
                            }
                            else
                            {
                                SoundManager.stopSounds();
                            }
                            refreshDealButtons();
                            break;
                        }
                        case 64:
                            canvas.pushScreen(14, -1, true);
                            break;
                        case 65:
                            canvas.pushScreen(11, -1, true);
                            break;
                        case 66:
                            canvas.pushScreen(13, canvas.lastSelected, true);
                            break;
                        case 67:
                            canvas.pushScreen(32, canvas.lastSelected, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
                
            case 11:
                if (kind == 15)
                {
                    // Only label 42 saves the edited settings; any selection leaves the screen.
                    if (arg == 42)
                    {
                        saveSettings();
                    }
                    SolitaireCanvas.instance.popScreen(true);
                    return true;
                }
                break;
            
            case 12:
                if (kind == 15 && arg == 42)
                {
                    // If a resumable game is on this same level and the options differ from it,
                    // confirmation screen 17 with text 173 is shown; otherwise the options are
                    // stored and the level list is shown again.
                    if (canvas.canResume() && canvas.lastSelected == selectedLevel && hasChanged())
                    {
                        canvas.showScreen(17, 173, -1);
                    }
                    else
                    {
                        storeState();
                        canvas.moveHistory(-1);
                        canvas.showScreen(13, selectedLevel, -1);
                    }
                    return true;
                }
                break;
            
            case 13: // level select
                // Accepts a selection or kind 20 with arg 17. Levels 3, 4, 5, 9, 10 and 11 have no
                // options, so nothing opens for them, but the entry still counts as handled.
                if (kind != 15 && (kind != 20 || arg != 17))
                {
                    break;
                }
                selectedLevel = selectedIndex;
                if (selectedLevel != 4 && selectedLevel != 5 && selectedLevel != 3 && selectedLevel != 9 && selectedLevel != 10 && selectedLevel != 11)
                {
                    canvas.pushScreen(12, selectedLevel, true);
                }
                return true;
                
            case 14:
                if (kind == 15)
                {
                    switch (arg)
                    {
                        case 68:
                            canvas.pushScreen(16, -1, true);
                            break;
                        case 69:
                            canvas.pushScreen(15, -1, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
                
            case 16:
                if (kind == 15)
                {
                    if (arg == 44)
                    {
                        canvas.resetGame();
                    }
                    canvas.popScreen(true);
                    return true;
                }
                break;
            
            case 17: // level confirm
                if (kind == 15)
                {
                    // Confirming with 44 calls SolitaireGame.tryAutoFinish and then stores the new
                    // options; either answer goes back to the level list.
                    if (arg == 44)
                    {
                        SolitaireGame.tryAutoFinish();
                        storeState();
                    }
                    canvas.moveHistory(-1);
                    canvas.showScreen(13, selectedLevel, -1);
                    return true;
                }
                break;
                
            case 20: // all statistics
                if (kind == 15)
                {
                    // The argument is 0 to 4, from the label offset computed in handleInput,
                    // giving detail screens 21 to 25.
                    canvas.pushScreen(21 + arg, selectedLevel, true);
                    return true;
                }
                break;
                
            case 30:
                if (kind == 15)
                {
                    switch (arg)
                    {
                        case 73:
                            canvas.pushScreen(31, 0, true);
                            break;
                        case 74:
                            // Help pages: the second argument is the index of the text in string
                            // table 1 and also picks the title in showSubScreen.
                            canvas.pushScreen(33, 7, true);
                            break;
                        case 75:
                            canvas.pushScreen(33, 8, true);
                            break;
                        case 76:
                            canvas.pushScreen(33, 9, true);
                            break;
                        case 83:
                            canvas.pushScreen(33, 11, true);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                break;
                
            case 31: // deal
                if (kind == 15)
                {
                    selectedLevel = arg;
                    canvas.screenId = 6;
                    SolitaireCanvas.dealing = true;
                    canvas.selectedIndex = arg;
                    canvas.alternateMode = true;
                    SolitaireCanvas.ready = false;
                    return true;
                }
                break;
                
            case 48: // exit confirm
                if (kind == 15)
                {
                    switch (arg)
                    {
                        case 44:
                            canvas.stop();
                            break;
                        case 45:
                            canvas.popScreen(true);
                            break;
                        default:
                            break;
                    }
                }
                break;
                
            // Screens 51 to 54 step through a text-message purchase: 51 moves to 52 on 203 and
            // goes home on anything else.
            case 51:
                if (203 == arg)
                {
                    canvas.showScreen(52, -1, -1);
                }
                else
                {
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                }
                return true;
                
            case 52:
                if (206 == arg)
                {
                    String smsNumber = ((MIDlet) Top12Solitaire.instance).getAppProperty("SMSNumber");
                    String gameCode = ((MIDlet) Top12Solitaire.instance).getAppProperty("GameCode");
                    int nextScreen = 54;
                    MessageConnection conn = null;
                    try
                    {
                        new StringBuffer().append("Send SMS to ").append(smsNumber).toString();
                        conn = (MessageConnection) Connector.open(smsNumber);
                        TextMessage msg = (TextMessage) conn.newMessage("text");
                        msg.setPayloadText(gameCode);
                        conn.send(msg);
                        nextScreen = 53;
                        SolitaireCanvas.writeFlagStore();
                    }
                    catch (Exception ex)
                    {
                    }
                    if (null != conn)
                    {
                        try
                        {
                            conn.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    canvas.resetHistory();
                    canvas.showScreen(nextScreen, -1, -1);
                }
                else if (205 == arg)
                {
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                }
                return true;
                
            // 202 stops the application; 43 returns home.
            case 53:
                if (202 == arg)
                {
                    canvas.stop();
                }
                else if (43 == arg)
                {
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                }
                return true;
                
            case 54:
                if (43 == arg)
                {
                    canvas.resetHistory();
                    canvas.showScreen(2, -1, -1);
                }
                return true;
                
            default:
                break;
        }

        return false;
    }
    
    /**
     * Empties the screen: zeroes the flashes of each registered group, drops all groups and items,
     * clears focus and the saved cursor, turns off the overlay and asks for a full repaint.
     */
    public final void clearElements()
    {
        // Reset all slots.
        for (int k = 0; k < slotCount; k++)
        {
            frameCount[k] = 0;
        }
        slotCount = 0;
        savedFocus = -1;
        focusIndex = -1;
        itemCount = 0;
        dirty = true;
        dimBackground = false;
    }
    
    /**
     * Rebuilds the item list for menu screens 10 to 17.
     */
    public final void showMenu(int id, int arg)
    {
        screenId = id;
        clearElements();
        
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        AnimatedImage aimage = imageBank.getImage(77);
        int w = aimage.frameWidth;
        int h = aimage.frameHeight;
        switch (id)
        {
            case 10:
            {
                showLogo();
                // Six rows of 16 px (96 px) centred below the logo.
                int rowY = 72 + (SolitaireCanvas.screenHeight - 72 - 15 - 96) / 2;
                dealSlot = focusIndex = addElement(1, 1, 61, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                addElement(1, 1, 64, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                addElement(1, 1, 65, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                addElement(1, 1, 66, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                rowY += 16;
                deckSlot = addElement(1, 1, 59, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                addElement(1, 1, 67, SolitaireCanvas.screenWidth / 2, rowY + 16, w, h, 1, true);
                // Sets the two toggle buttons to the images of their current state.
                refreshDealButtons();
                return;
            }
            case 11:
            {
                initDisplay(65);
                int lineHeight = GameResources.getFonts()[3].height;
                // Screen 11: a heading, image 43 + sortMode, the three-way option, two on/off
                // options with their labels, and button 42. The working values start as copies of
                // the canvas settings.
                addElement(1, -1, 122, SolitaireCanvas.screenWidth / 2, 20, -1, -1, 17, false);
                int rowY = 20 + (5 + lineHeight);
                musicSlot = addElement(0, -1, 43, SolitaireCanvas.screenWidth / 2, rowY, -1, -1, 17, false);
                rowY += 5 + imageBank.getImage(43).frameHeight;
                sortMode = canvas.sortMode;
                animOn = canvas.animOn;
                musicOn = canvas.musicOn;
                focusIndex = firstOptionSlot = addElement(1, 3, 37, SolitaireCanvas.screenWidth / 2, rowY, w, h, 17, true);
                // Taller screens leave 15 px more below the first option.
                if (SolitaireCanvas.screenHeight > 204)
                {
                    rowY += 15 + lineHeight;
                }
                else
                {
                    rowY += lineHeight;
                }
                // Remaining height below the rows, less the footer, one line and 20 px, halved;
                // the two lower rows then lie gap and 1.5 gap further down.
                int gap = (SolitaireCanvas.screenHeight - rowY - 15 - lineHeight - 10 - 10) / 2;
                addElement(1, -1, 123, SolitaireCanvas.screenWidth / 2, rowY, -1, -1, 24, false);
                speedSlot = addElement(1, 5, 40, 2 * SolitaireCanvas.screenWidth / 3, rowY, w, h, 17, true);
                rowY += gap;
                addElement(1, -1, 154, SolitaireCanvas.screenWidth / 2, rowY, -1, -1, 24, false);
                toggleASlot = addElement(1, 4, 40, 2 * SolitaireCanvas.screenWidth / 3, rowY, w, h, 17, true);
                rowY += 3 * gap / 2;
                addElement(1, 1, 42, SolitaireCanvas.screenWidth / 2, rowY, w, h, 17, true);
                refreshSettings();
                return;
            }
            case 12:
            {
                initDisplay(49);
                // arg may carry the 10000 marker; the card selector gets the plain level and
                // layoutOptions the marked value.
                int level = arg;
                if (arg >= 10000)
                {
                    level -= 10000;
                }
                addCardSelector(level, true);
                addElement(1, 1, 42, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight - 30 - 5, w, h, 17, true);
                layoutOptions(arg, true);
                return;
            }
            case 13:
                initDisplay(49);
                focusIndex = addCardSelector(arg, false);
                // The snapshot is taken after the card selector, so layoutOptions can replace only
                // the option items each time the selection changes.
                saveCursor();
                layoutOptions(arg, false);
                return;
            case 14:
            {
                showLogo();
                // Centres two rows in space computed for seven or six rows, depending on
                // canvas.isDefaultSlot().
                int rowY = 72 + (SolitaireCanvas.screenHeight - 72 - 15 - 16 * (canvas.isDefaultSlot() ? 7 : 6)) / 2;
                focusIndex = addElement(1, 1, 69, SolitaireCanvas.screenWidth / 2, rowY, w, h, 1, true);
                addElement(1, 1, 68, SolitaireCanvas.screenWidth / 2, rowY + 16, w, h, 1, true);
                return;
            }
            case 15:
            {
                initDisplay(69);
                int fontHeight = GameResources.getFonts()[0].height;
                // The table fills the space between the 18 px title and the footer; the pager
                // covers 12 piles at (listHeight - fontHeight) / 16 - 1 rows per page.
                int listHeight = SolitaireCanvas.screenHeight - 18 - 15;
                addElement(1, 2, -1, 0, 18, SolitaireCanvas.screenWidth, listHeight, 33, false);
                focusIndex = addPanelButton(12, (listHeight - fontHeight) / 16 - 1, true);
                return;
            }
            case 16:
            {
                initDisplay(68);
                // Confirmation with button 45 focused by default.
                addElement(2, 33, 170, SolitaireCanvas.screenWidth / 2, 50, SolitaireCanvas.screenWidth - 8, 90, 3, false);
                addElement(1, 1, 44, SolitaireCanvas.screenWidth / 2, 148, w, h, 1, true);
                focusIndex = addElement(1, 1, 45, SolitaireCanvas.screenWidth / 2, 164, w, h, 1, true);
                return;
            }
            case 17:
                showMessage(72, arg, false, null);
                break;
            default:
                break;
        }
    }
    
    /**
     * Adds the option items for one level under the score panel and sets the working values from
     * the canvas unless the 10000 marker asks to keep them. Labels end at x 35, or start at x 8
     * when too wide; values sit near 70 % of the screen width.
     */
    private void layoutOptions(int level, boolean justCreated)
    {
        BitmapFont font = GameResources.getFonts()[3];
        StringTable stringBank = GameResources.getStringTables()[0];
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        
        // Screens over 210 px use 4 px taller option rows and no upward shift: the block starts at
        // y 133 there and at 121 otherwise.
        int optionHeight = font.height - 2;
        int spacing = 12;
        if (SolitaireCanvas.screenHeight > 210)
        {
            spacing = 0;
            optionHeight += 4;
        }
        int top = 125 - spacing + 8;
        int areaHeight = optionHeight * 3;
        int valueX = 7 * SolitaireCanvas.screenWidth / 10;
        // On screen 13 this removes the previous level's option items; elsewhere no snapshot
        // exists and nothing is removed.
        restoreCursor();
        slotOptionA = -1;
        slotOptionD = -1;
        slotOptionE = -1;
        slotOptionB = -1;
        slotOptionF = -1;
        slotOptionC = -1;
        hintCount = -1;
        AnimatedImage img = imageBank.getImage(77);
        int w = img.frameWidth;
        int h = img.frameHeight;
        
        // Values above 10000 keep the edited option values.
        boolean keepValues = false;
        if (level >= 10000)
        {
            keepValues = true;
            level -= 10000;
        }
        
        // Score panel two small-font lines high, spanning the screen less 8 px on each side.
        slotPager = addElement(1, 18, -1, 8, 85 - spacing / 2, SolitaireCanvas.screenWidth - 16, fonts[2].height * 2, 17, false);
        
        switch (level)
        {
            case 0:
            {
                // Each block is centred in a three-row area; level 0 fills it.
                int ly = top + (areaHeight - optionHeight * 3) / 2;
                addElement(1, -1, 29, Math.max(35 - font.stringWidth(stringBank.getString(29)), 8), ly, -1, -1, 20, false);
                slotOptionB = addElement(1, 6, 40, valueX + 12, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionB;
                }
                ly += optionHeight;
                addElement(1, -1, 33, Math.max(35 - font.stringWidth(stringBank.getString(33)), 8), ly, -1, -1, 20, false);
                slotOptionD = addElement(1, 7, 34, valueX + 12, ly, w, h, 17, true);
                ly += optionHeight;
                addElement(1, -1, 30, Math.max(35 - font.stringWidth(stringBank.getString(30)), 8), ly, -1, -1, 20, false);
                slotOptionC = addElement(1, 8, 31, valueX - 12, ly, w, h, 17, true);
                if (!keepValues)
                {
                    soundOn = canvas.soundOn;
                    vibrateOn = canvas.vibrateOn;
                    hintsOn = canvas.hintsOn;
                }
                break;
            }
            case 1:
            {
                int ly = top + (areaHeight - optionHeight * 2) / 2;
                addElement(1, -1, 25, Math.max(35 - font.stringWidth(stringBank.getString(25)), 8), ly, -1, -1, 20, false);
                slotOptionE = addElement(1, 9, 26, valueX - 12, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionE;
                }
                ly += optionHeight;
                addElement(1, -1, 29, Math.max(35 - font.stringWidth(stringBank.getString(29)), 8), ly, -1, -1, 20, false);
                slotOptionB = addElement(1, 6, 40, valueX + 12, ly, w, h, 17, true);
                if (!keepValues)
                {
                    // Level 1 crosses the names: autoMove holds canvas.undoAvailable and soundOn
                    // holds canvas.autoMove, matching storeState and hasChanged.
                    autoMove = canvas.undoAvailable;
                    soundOn = canvas.autoMove;
                }
                break;
            }
            case 2:
            {
                int ly = top + (areaHeight - optionHeight) / 2;
                addElement(1, -1, 30, Math.max(35 - font.stringWidth(stringBank.getString(30)), 8), ly, -1, -1, 20, false);
                slotOptionC = addElement(1, 8, 31, valueX - 12, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionC;
                }
                if (!keepValues)
                {
                    hintsOn = canvas.variantRule;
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
                // Levels without options show an information string.
                int ly = top + areaHeight / 2;
                // Levels without options show string 118 in the middle of the area instead.
                addElement(1, 14, 118, SolitaireCanvas.screenWidth / 2, ly, -1, -1, 17, false);
                break;
            }
            case 6:
            {
                int ly = top + (areaHeight - optionHeight) / 2;
                addElement(1, -1, 36, Math.max(35 - font.stringWidth(stringBank.getString(36)), 8), ly, -1, -1, 20, false);
                slotOptionF = addElement(1, 10, 40, valueX + 18, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionF;
                }
                if (!keepValues)
                {
                    fastMode = canvas.hardMode;
                }
                break;
            }
            case 7:
            {
                int ly = top + (areaHeight - optionHeight) / 2;
                addElement(1, -1, 29, Math.max(35 - font.stringWidth(stringBank.getString(29)), 8), ly, -1, -1, 20, false);
                slotOptionB = addElement(1, 6, 40, valueX + 12, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionB;
                }
                if (!keepValues)
                {
                    soundOn = canvas.animateOn;
                }
                break;
            }
            case 8:
            {
                int ly = top + (areaHeight - optionHeight) / 2;
                addElement(1, -1, 25, Math.max(35 - font.stringWidth(stringBank.getString(25)), 8), ly, -1, -1, 20, false);
                slotOptionA = addElement(1, 11, 26, valueX, ly, w, h, 17, true);
                if (justCreated)
                {
                    focusIndex = slotOptionA;
                }
                if (!keepValues)
                {
                    bigText = canvas.confirmPrompt;
                }
                break;
            }
            default:
                break;
        }
        // Refreshes the value images, score, best and hint count for the values just set.
        applyOptions();
        dirty = true;
    }
    
    /**
     * Shows resource 61 or 62 and 59 or 60 according to the two canvas toggles; these ids are also
     * what handleCommand receives when the buttons are selected.
     */
    private void refreshDealButtons()
    {
        items[dealSlot][2] = SolitaireCanvas.instance.sortByRank ? 61 : 62;
        redrawSlot(dealSlot);
        items[deckSlot][2] = SolitaireCanvas.instance.tutorialSeen ? 59 : 60;
        redrawSlot(deckSlot);
    }
    
    /**
     * Writes the working values of screen 11 into its items and queues their repaint.
     */
    private void refreshSettings()
    {
        items[musicSlot][2] = 43 + sortMode;
        redrawSlot(musicSlot);
        
        items[firstOptionSlot][2] = 37 + sortMode;
        redrawSlot(firstOptionSlot);
        
        items[speedSlot][2] = musicOn ? 40 : 41;
        redrawSlot(speedSlot);
        
        items[toggleASlot][2] = animOn ? 40 : 41;
        redrawSlot(toggleASlot);
    }
    
    /**
     * Copies the three working values of screen 11 back to the canvas.
     */
    private void saveSettings()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;

        canvas.sortMode = sortMode;
        canvas.musicOn = musicOn;
        canvas.animOn = animOn;
    }
    
    /**
     * Works out the level type the edited values would give: the nine canvas flags are saved,
     * storeState writes the working values, iconForState reads them, and the saved flags are put
     * back, so the canvas ends unchanged. Then each present value control is updated.
     */
    private void applyOptions()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;

        // Compute the level type with the edited values, then restore the stored ones.
        boolean soundOn2 = canvas.soundOn;
        boolean hintsOn2 = canvas.hintsOn;
        boolean vibrateOn2 = canvas.vibrateOn;
        boolean undoAvailable2 = canvas.undoAvailable;
        boolean autoMove2 = canvas.autoMove;
        boolean variantRule2 = canvas.variantRule;
        boolean hardMode2 = canvas.hardMode;
        boolean animateOn2 = canvas.animateOn;
        boolean confirmPrompt2 = canvas.confirmPrompt;

        storeState();
        int levelIndex = iconForState(selectedIndex);

        canvas.soundOn = soundOn2;
        canvas.hintsOn = hintsOn2;
        canvas.vibrateOn = vibrateOn2;
        canvas.undoAvailable = undoAvailable2;
        canvas.autoMove = autoMove2;
        canvas.variantRule = variantRule2;
        canvas.hardMode = hardMode2;
        canvas.animateOn = animateOn2;
        canvas.confirmPrompt = confirmPrompt2;
        
        // selectedIndex must be a level from 0 to 11 here, since iconForState returns -1 otherwise
        // and that row does not exist.
        scoreValue = Data.levelScores[levelIndex][0];
        bestValue = Data.levelScores[levelIndex][1];
        
        if (slotOptionA != -1)
        {
            items[slotOptionA][2] = bigText ? 28 : 26;
            redrawSlot(slotOptionA);
        }
        
        if (slotOptionD != -1)
        {
            items[slotOptionD][2] = vibrateOn ? 34 : 35;
            redrawSlot(slotOptionD);
        }
        
        if (slotOptionE != -1)
        {
            items[slotOptionE][2] = autoMove ? 27 : 26;
            redrawSlot(slotOptionE);
        }
        
        if (slotOptionB != -1)
        {
            items[slotOptionB][2] = soundOn ? 40 : 41;
            redrawSlot(slotOptionB);
        }
        
        if (slotOptionF != -1)
        {
            items[slotOptionF][2] = fastMode ? 40 : 41;
            redrawSlot(slotOptionF);
        }
        
        if (slotOptionC != -1)
        {
            items[slotOptionC][2] = hintsOn ? 31 : 32;
            redrawSlot(slotOptionC);
        }

        // The hint count appears only while the hints option shows resource 31: 1 when there is no
        // option D or it shows 34, 3 when it shows 35.
        if (slotOptionC != -1 && items[slotOptionC][2] == 31)
        {
            if (slotOptionD == -1)
            {
                hintCount = 1;
            }
            else
            {
                if (items[slotOptionD][2] == 34)
                {
                    hintCount = 1;
                }
                else
                {
                    hintCount = 3;
                }
                redrawSlot(slotOptionD);
            }
            redrawSlot(slotOptionC);
        }
        
        redrawSlot(slotPager);
    }
    
    /**
     * Copies the working values into the canvas flags of the selected level; levels without
     * options change nothing.
     */
    public final void storeState()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;

        switch (selectedIndex)
        {
            case 0:
                canvas.soundOn = soundOn;
                canvas.vibrateOn = vibrateOn;
                canvas.hintsOn = hintsOn;
                return;
            case 1:
                canvas.autoMove = soundOn;
                canvas.undoAvailable = autoMove;
                return;
            case 2:
                canvas.variantRule = hintsOn;
                return;
            case 6:
                canvas.hardMode = fastMode;
                return;
            case 7:
                canvas.animateOn = soundOn;
                return;
            case 8:
                canvas.confirmPrompt = bigText;
                break;
            default:
                break;
        }
    }
    
    /**
     * Tells whether the working values differ from the canvas flags of the selected level, using
     * the same mapping as storeState.
     */
    public final boolean hasChanged()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;

        switch (selectedIndex)
        {
            case 0:
                return !(canvas.soundOn == soundOn && canvas.vibrateOn == vibrateOn && canvas.hintsOn == hintsOn);
            case 1:
                return !(canvas.autoMove == soundOn && canvas.undoAvailable == autoMove);
            case 2:
                return canvas.variantRule != hintsOn;
            case 6:
                return canvas.hardMode != fastMode;
            case 7:
                return canvas.animateOn != soundOn;
            case 8:
                return canvas.confirmPrompt != bigText;
            default:
                return false;
        }
    }
    
    /**
     * Builds overlay panels 7, 8 and 9 over a darkened background. The three panel slot indices
     * start at -1, so refreshToggles only touches buttons this panel adds.
     */
    public final void showPanel(int id, boolean focusLast)
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        int level = canvas.pendingPile;
        this.screenId = id;
        clearElements();
        AnimatedImage aimage = imageBank.getImage(77);
        int w = aimage.frameWidth;
        int h = aimage.frameHeight;
        newGameSlot = -1;
        menuSoundSlot = -1;
        menuToggleSlot = -1;
        dimBackground = true;
        switch (id)
        {
            case 7: // pause menu
            {
                // The level name title appears only on screens at least 130 px high.
                if (SolitaireCanvas.screenHeight >= 130)
                {
                    showText(GameResources.getStringTables()[0].getString(1 + level));
                }
                boolean showRules = level != 4 && level != 5 && level != 3 && level != 9 && level != 10 && level != 11;
                // Six or seven 16 px rows centred below the 18 px title; the rules row exists only
                // for levels with options, and focusLast gives it focus.
                int y = 18 + (SolitaireCanvas.screenHeight - 18 - 15 - 16 * (showRules ? 7 : 6)) / 2;
                focusIndex = addElement(1, 1, 56, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                y += 16;
                addElement(1, 1, 57, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                y += 16;
                addElement(1, 1, 58, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                y += 16;
                menuSoundSlot = addElement(1, 1, 61, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                y += 16;
                menuToggleSlot = addElement(1, 1, 59, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                if (showRules)
                {
                    y += 16;
                    int rulesSlot = addElement(1, 1, 66, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                    if (focusLast)
                    {
                        focusIndex = rulesSlot;
                    }
                }
                addElement(1, 1, 63, SolitaireCanvas.screenWidth / 2, y + 16, w, h, 1, true);
                break;
            }
            case 8:
            {
                // Panel 8: score, summary (subtype 19), the second toggle, a page selector with
                // its label, and item 139.
                addItem(1, 100, 141, SolitaireCanvas.screenWidth / 2, 20, -1, -1, 17, false, Integer.toString(canvas.score));
                addElement(1, 19, -1, 8, 44, -1, -1, 17, false);
                int lines = 2;
                if (SolitaireCanvas.screenHeight > 210)
                {
                    lines = 3;
                }
                // Space for the summary: two small-font lines, or three on screens over 210 px,
                // plus 35 px.
                int y = 44 + (GameResources.getFonts()[0].height * lines + 32 + 3);
                menuToggleSlot = addElement(1, 1, 59, SolitaireCanvas.screenWidth / 2, y, w, h, 17, true);
                y += 19;
                addElement(1, -1, 138, SolitaireCanvas.screenWidth / 2 - 30, y, -1, -1, 17, false);
                focusIndex = newGameSlot = addElement(1, 12, -1, SolitaireCanvas.screenWidth / 2 + 30, y, w, h, 17, true);
                y += 16;
                int continueSlot = addElement(1, 1, 139, SolitaireCanvas.screenWidth / 2, y, w, h, 17, true);
                
                // Round the total down to a multiple of the page size.
                int total;
                // Rounds pageTotal down to a multiple of pageSize: 23 with size 5 becomes 20.
                // pageSize must be positive or the loop never ends.
                for (total = 0; total + pageSize <= pageTotal; total += pageSize)
                {
                }
                pageTotal = total;
                // With less than one page the selector cannot take focus and item 139 gets it.
                if (pageTotal < pageSize)
                {
                    focusIndex = continueSlot;
                    items[newGameSlot][3] = 0;
                }
                pageOffset = 0;
                break;
            }
            case 9:
            {
                addElement(2, 33, 171, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, SolitaireCanvas.screenWidth - 8, -1, 3, false);
                addTwoButtons(44, 45, true);
                break;
            }
            default:
                break;
        }
        // Applies the canvas toggles to whichever toggle buttons were added.
        refreshToggles();
    }
    
    /**
     * Updates toggle button images from the canvas. Turning the second toggle off resets the page
     * selector to 0; the selector is focusable only with that toggle on and at least one full
     * page.
     */
    public final void refreshToggles()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        if (menuSoundSlot != -1)
        {
            items[menuSoundSlot][2] = canvas.sortByRank ? 61 : 62;
            redrawSlot(menuSoundSlot);
        }
        if (menuToggleSlot != -1)
        {
            boolean tutorialSeen = canvas.tutorialSeen;
            items[menuToggleSlot][2] = tutorialSeen ? 59 : 60;
            redrawSlot(menuToggleSlot);
            if (newGameSlot != -1)
            {
                if (!tutorialSeen)
                {
                    pageOffset = 0;
                }
                items[newGameSlot][3] = tutorialSeen && pageTotal >= pageSize ? 1 : 0;
                redrawSlot(newGameSlot);
            }
        }
    }
    
    /**
     * Stores the values panel 8 uses; pageTotal is rounded down there.
     */
    public final void setPaging(int total, int size)
    {
        pageTotal = total;
        pageSize = size;
    }
    
    /**
     * Rebuilds statistics screens 20 to 25 and purchase screens 51 to 54.
     */
    public final void showScreen(int id)
    {
        screenId = id;
        itemCount = 0;
        clearElements();
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        int panelTop = SolitaireCanvas.screenHeight - 60;
        int lineHeight = GameResources.getFonts()[3].height;
        AnimatedImage aimage = imageBank.getImage(77);
        int w = aimage.frameWidth;
        int h = aimage.frameHeight;
        switch (id)
        {
            case 20: // statistics overview
            {
                initDisplay(52);
                // The overview panel height steps with the screen height, 187 above 210 px, 175
                // above 204 and 168 otherwise, and the panel ends 5 px above the bottom.
                int panelHeight;
                if (SolitaireCanvas.screenHeight > 210)
                {
                    panelHeight = 187;
                }
                else if (SolitaireCanvas.screenHeight > 204)
                {
                    panelHeight = 175;
                }
                else
                {
                    panelHeight = 168;
                }
                int starty = SolitaireCanvas.screenHeight - panelHeight - 5;
                int[] labelIds = {84, 85, 86, 87, 88};
                int[] unitIds = {132, 133, 134, 136, 135};
                addElement(0, 25, -1, 3, starty, SolitaireCanvas.screenWidth - 6, panelHeight, 0, false);
                StringTable stringBank = GameResources.getStringTables()[0];
                for (int n = 0; n < 5; n++)
                {
                    // Five rows 30 px apart; each focusable row shows the next target value with
                    // its unit, or string 146 once the pile's last step is reached.
                    int rowY = starty + 30 * n + lineHeight + (30 - lineHeight) / 2 - 2;
                    int progress;
                    String text;
                    // Progress -1 means nothing reached yet, so the first target, index 0, is
                    // shown.
                    if ((progress = canvas.foundations[n]) < Data.pileCounts[n] - 1)
                    {
                        String target = Integer.toString(Data.pileValues[n][progress + 1]);
                        text = new StringBuffer().append(target).append(" ").append(stringBank.getString(unitIds[n])).toString();
                    }
                    else
                    {
                        text = stringBank.getString(146);
                    }
                    int slot = addItem(1, 13, labelIds[n], 3, rowY, w, h, 4, true, text);
                    if (n == 0)
                    {
                        focusIndex = slot;
                    }
                    // Icon frames come from cumulativeIndex; only piles with progress get a
                    // sparkle group, through addSizedElement, so the five rows use at most five
                    // groups.
                    if (canvas.foundations[n] == -1)
                    {
                        addItem(0, 29, 78, 8, starty + 30 * n + lineHeight, -1, -1, 0, false, new Integer(cumulativeIndex(n, canvas.foundations[n])));
                    }
                    else
                    {
                        addSizedElement(0, 29, 78, 8, starty + 30 * n + lineHeight, 0, false, new Integer(cumulativeIndex(n, canvas.foundations[n])));
                    }
                }
                return;
            }
            case 21:
            {
                showSubTitle(0, panelTop);
                int kind;
                long value;
                // Without a start time the value uses subtype 101 and formatTime(0) shows 00:00.
                if (canvas.startTime != -1L)
                {
                    kind = 100;
                    value = canvas.startTime;
                }
                else
                {
                    kind = 101;
                    value = 0L;
                }
                int rowY = panelTop + (40 - 2 * lineHeight) / 2 - 5;
                addItem(1, kind, 142, 8, rowY, -1, -1, 64, false, formatTime(value, false));
                addItem(1, 100, 143, 8, rowY + (lineHeight + 5), -1, -1, 64, false, formatTime(canvas.accumulatedTime, false));
                return;
            }
            case 22:
            {
                int smallHeight = GameResources.getFonts()[0].height;
                // The text area ends six small-font lines above the footer plus 15 px, or 30 px
                // lower on screens under 200 px, where the pile names are not shown.
                int textBottom = SolitaireCanvas.screenHeight - 15 - 6 * smallHeight + 15;
                if (SolitaireCanvas.screenHeight < 200)
                {
                    textBottom += 30;
                }
                showSubTitle(1, textBottom);
                if (SolitaireCanvas.screenHeight >= 200)
                {
                    // Rows are at most one small-font line apart; pile names fill two columns of
                    // six at a quarter and three quarters of the width, in fonts[0] (subtype 17)
                    // for piles with cards and fonts[1] otherwise.
                    int rowHeight = Math.min(smallHeight, (SolitaireCanvas.screenHeight - textBottom - (SolitaireCanvas.screenHeight < 200 ? 0 : 15)) / 6);
                    for (int n = 0; n < 12; n++)
                    {
                        int objx;
                        int iy;
                        if (n < 6)
                        {
                            objx = SolitaireCanvas.screenWidth / 4;
                            iy = textBottom + n * rowHeight;
                        }
                        else
                        {
                            objx = 3 * SolitaireCanvas.screenWidth / 4;
                            iy = textBottom + (n - 6) * rowHeight;
                        }
                        addElement(1, canvas.pileCards[n] > 0 ? 17 : 16, 1 + n, objx, iy, -1, -1, 1, false);
                    }
                }
                return;
            }
            case 23:
            {
                int rowY = panelTop + (40 - lineHeight) / 2 - 10;
                showSubTitle(2, rowY);
                addItem(1, 100, 144, 8, rowY, -1, -1, 64, false, Integer.toString(canvas.bonus));
                return;
            }
            case 24:
            {
                int textBottom = 111;
                if (SolitaireCanvas.screenHeight < 200)
                {
                    textBottom += 20;
                }
                showSubTitle(3, textBottom);
                // Graph width matches subtype 26: image width plus the nine 8 px strips plus 1.
                int graphWidth = imageBank.getImage(50).frameWidth + 72 + 1;
                int graphHeight = imageBank.getImage(50).frameHeight;
                int rowY;
                // Short screens skip the graph and put the two percentages near the bottom.
                if (SolitaireCanvas.screenHeight >= 200)
                {
                    addElement(0, 26, -1, (SolitaireCanvas.screenWidth - graphWidth) / 2, textBottom, graphWidth, graphHeight, 0, false);
                    rowY = textBottom + graphHeight;
                }
                else
                {
                    rowY = SolitaireCanvas.screenHeight - lineHeight * 2 - 15;
                }
                addItem(1, 100, 148, 18, rowY, -1, -1, 64, false,
                        new StringBuffer().append(Integer.toString(canvas.deals)).append(" %").toString());
                addItem(1, 100, 149, 18, rowY + (lineHeight - 3), -1, -1, 64, false,
                        new StringBuffer().append(Integer.toString(canvas.winRate(0))).append(" %").toString());
                return;
            }
            case 25:
            {
                int rowY = panelTop + (40 - lineHeight) / 2 - 10;
                showSubTitle(4, rowY);
                addItem(1, 100, 145, 8, rowY, -1, -1, 64, false, Integer.toString(canvas.games));
                return;
            }
            case 51:
            {
                layoutBackdrop();
                addElement(2, 33, 200, SolitaireCanvas.screenWidth / 2, 50, SolitaireCanvas.screenWidth - 25, 90, 3, false);
                addTwoButtons(203, 204, true);
                return;
            }
            case 52:
            {
                layoutBackdrop();
                // The text comes from string 201 through itemData, since resource id -1 tells
                // paintScreen to use it.
                addItem(2, 33, -1, SolitaireCanvas.screenWidth / 2, 50, SolitaireCanvas.screenWidth - 25, 90, 3, false, GameResources.getStringTables()[0].getString(201));
                addTwoButtons(205, 206, true);
                return;
            }
            case 53:
            {
                layoutBackdrop();
                addItem(2, 33, 198, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 3, SolitaireCanvas.screenWidth - 25, -1, 3, false, null);
                addSelectButton(43);
                return;
            }
            case 54:
            {
                layoutBackdrop();
                addItem(2, 33, 199, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, SolitaireCanvas.screenWidth - 25, -1, 3, false, null);
                addSelectButton(43);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Common header of detail screens 21 to 25: backdrop, a title built from string 147 and the
     * pile name in quotes, the pile icon (with sparkles once progress exists), the current step
     * name or string 146, and the description wrapped down to textBottom.
     */
    private void showSubTitle(int pile, int textBottom)
    {
        layoutBackdrop();
        StringTable stringBank = GameResources.getStringTables()[0];
        showText(new StringBuffer().append(stringBank.getString(147)).append(" \"").append(stringBank.getString(84 + pile)).append("\"").toString());
        
        // Piles 1 and 3 sit 5 px higher and leave 4 px less under the icon.
        int imgy = 18 + (pile != 1 && pile != 3 ? 7 : 2);
        int piles_done = SolitaireCanvas.instance.foundations[pile];
        if (piles_done == -1)
        {
            addItem(0, 29, 78, SolitaireCanvas.screenWidth / 2, imgy, -1, -1, 17, false, new Integer(cumulativeIndex(pile, piles_done)));
        }
        else
        {
            addSizedElement(0, 29, 78, SolitaireCanvas.screenWidth / 2, imgy, 17, false, new Integer(cumulativeIndex(pile, piles_done)));
        }
        int rowY = imgy + (imageBank.getImage(78).frameHeight + (pile != 1 && pile != 3 ? 5 : 1));
        if (piles_done != -1)
        {
            addElement(1, 17, 89 + sumCounts(pile, piles_done), SolitaireCanvas.screenWidth / 2, rowY, -1, -1, 1, false);
        }
        else
        {
            addElement(1, 16, 146, SolitaireCanvas.screenWidth / 2, rowY, -1, -1, 1, false);
        }
        int textY = rowY + (GameResources.getFonts()[2].height - 3);
        addItem(2, 32, -1, SolitaireCanvas.screenWidth / 2, textY, SolitaireCanvas.screenWidth - 8, textBottom - textY, 3, false, describeStat(pile, piles_done));
    }
    
    /**
     * Rebuilds screens 30 to 33.
     */
    public final void showSubScreen(int id, int arg)
    {
        screenId = id;
        clearElements();
        AnimatedImage img = imageBank.getImage(77);
        int w = img.frameWidth;
        int h = img.frameHeight;
        switch (id)
        {
            case 30:
            {
                showLogo();
                int y = 72 + (SolitaireCanvas.screenHeight - 72 - 15 - 80) / 2;
                focusIndex = addElement(1, 1, 73, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                y += 16;
                addElement(1, 1, 76, SolitaireCanvas.screenWidth / 2, y, w, h, 1, true);
                addElement(1, 1, 83, SolitaireCanvas.screenWidth / 2, y + 16, w, h, 1, true);
                return;
            }
            case 31:
            {
                initDisplay(73);
                int listHeight = SolitaireCanvas.screenHeight - 28 - 15 - 5;
                // List of twelve strings from id 13, with the pager total set to 12 + rows - 1;
                // the selected list row starts at arg.
                focusIndex = addItem(1, 0, 13, SolitaireCanvas.screenWidth / 2, 28, SolitaireCanvas.screenWidth, listHeight, 17, true, new Integer(12));
                int rows = listHeight / 16;
                setPager(12 + rows - 1, rows, false);
                scrollIndex = arg;
                visibleRows = listHeight / 16;
                scrollTop = 0;
                setScroll(scrollIndex);
                return;
            }
            case 32:
            {
                initDisplay(67);
                // About text: the version property, with " demo" added when the store is
                // available, and the build property are formatted into string 10 of table 1.
                String version = ((MIDlet) Top12Solitaire.instance).getAppProperty("MIDlet-Version");
                String build = ((MIDlet) Top12Solitaire.instance).getAppProperty("Reaxion-Build");
                if (SolitaireCanvas.storeAvailable)
                {
                    version = new StringBuffer().append(version).append(" demo").toString();
                }
                showScrollText(StringTable.format(GameResources.getStringTables()[1].getString(10), new Object[] {version, build}), 1);
                break;
            }
            case 33:
            {
                // Title per help page: args 7, 8, 9 and 11 map to titles 74, 75, 76 and 66; any
                // other arg passes 0.
                int titleId = 0;
                if (arg == 7)
                {
                    titleId = 74;
                }
                else if (arg == 8)
                {
                    titleId = 75;
                }
                else if (arg == 9)
                {
                    titleId = 76;
                }
                else if (arg == 11)
                {
                    titleId = 66;
                }
                initDisplay(titleId);
                showScrollText(GameResources.getStringTables()[1].getString(arg), 4);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Wraps text to the screen width less 25 px, adds it as a scrolling text item 21 px from the
     * top and adds a focused scrollbar paging by rows of the label font. A centred anchor places x
     * at the middle of the text area.
     */
    private void showScrollText(String string, int align)
    {
        BitmapFont font = GameResources.getFonts()[3];
        int h = SolitaireCanvas.screenHeight - 38;
        int w = SolitaireCanvas.screenWidth - 25;
        String[] lines = StringTable.wrap(string, font, w);
        int rows = h / font.height;
        addItem(2, 35, -1, (align & 1) != 0 ? 10 + w / 2 : 10, 21, w, h, align, false, lines);
        focusIndex = addPanelButton(lines.length, rows, false);
    }
    
    /**
     * Checks whether the game can move on and returns true while it must wait (a cancel request,
     * intro resources still changing, or a busy table). When ready it copies image 67 for the
     * banner, shows screen 4 and returns false.
     */
    public final boolean tryContinue()
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        if (canvas.pollCancel())
        {
            return true;
        }
        if (imageBank.setIntroResources(true))
        {
            return true;
        }
        if (SolitaireTable.isBusy())
        {
            return true;
        }
        transitionSprite = new AnimatedImage(imageBank.getImage(67));
        transitionSprite.setFrame(1);
        canvas.showScreen(4, -1, -1);
        return false;
    }
    
    /**
     * Leaves the splash: releases the banner copy and intro resources, starts looping sound 0 if
     * nothing plays, and goes to the main menu.
     */
    private void exitToMenu()
    {
        transitionSprite = null;
        imageBank.setIntroResources(false);
        if (!SoundManager.isPlaying())
        {
            SoundManager.playSoundWithLoop(0, -1);
        }
        goHome();
    }
    
    /**
     * Input on screens 1 and 4. A selection stores whether option 44 was chosen into
     * canvas.sortByRank and shows screen 1; kind 20 with 1009 or 15 stops the application, and any
     * other key on screen 1 skips to the menu.
     */
    private boolean handleBack(int kind, int arg)
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        switch (kind)
        {
            case 15:
                canvas.sortByRank = arg == 44;
                canvas.showScreen(1, 0, -1);
                return true;
                
            case 20:
                if (arg != 1009 && arg != 15)
                {
                    if (SolitaireCanvas.instance.getCurrentScreenId() == 1)
                    {
                        exitToMenu();
                        return true;
                    }
                    break;
                }
                SolitaireCanvas.instance.stop();
                return true;
                
            default:
                break;
        }
        return false;
    }
    
    /**
     * Resets every splash state, takes the frame counts from the columns of images 63 and 65, and
     * leaves a single item (subtype 28) so that paintScreen draws the scene through paintSplash;
     * updateIntro then advances it.
     */
    public final void startIntro()
    {
        introRunning = false;
        introStepTime = -1L;
        introStepDelay = -1;
        introStep = -1;
        introStepCount = imageBank.getImage(63).columns;
        outroRunning = false;
        outroStepTime = -1L;
        outroStepDelay = -1;
        outroStep = -1;
        outroStepCount = imageBank.getImage(65).columns;
        introStartTime = SolitaireCanvas.currentTime();
        progressVisible = false;
        curtainsDown = false;
        bannerPhase = -1;
        fadeStartTime = -1L;
        screenId = 1;
        savedFocus = -1;
        focusIndex = -1;
        itemCount = 0;
        addElement(0, 28, -1, -1, -1, -1, -1, 0, false);
        dirty = true;
    }
    
    /**
     * Advances the splash by the clock: after 1000 ms the first sequence starts, each sequence
     * steps when its current delay passes, some steps of the first sequence trigger effects, then
     * the banner slides and, 2000 ms after it ends, the menu appears.
     */
    public final void updateIntro()
    {
        long now = SolitaireCanvas.currentTime();
        if (introStartTime != -1L && now - introStartTime > 1000L)
        {
            introStep = 0;
            introStepDelay = GameResources.getIntroFrame(0, introStep)[0];
            introRunning = true;
            introStepTime = SolitaireCanvas.currentTime();
            introStartTime = -1L;
            dirty = true;
        }
        if (outroRunning && SolitaireCanvas.currentTime() - outroStepTime > outroStepDelay)
        {
            outroStep++;
            // The second sequence stops one step before its frame count.
            if (outroStep < outroStepCount - 1)
            {
                outroStepDelay = GameResources.getIntroFrame(2, outroStep)[0];
                outroStepTime = SolitaireCanvas.currentTime();
            }
            else
            {
                outroRunning = false;
            }
        }
        if (introRunning && SolitaireCanvas.currentTime() - introStepTime > introStepDelay)
        {
            introStep++;
            if (introStep < introStepCount - 1)
            {
                introStepDelay = GameResources.getIntroFrame(0, introStep)[0];
                introStepTime = SolitaireCanvas.currentTime();
                // Effects keyed to steps: 12 starts the second sequence, 13 shows the progress
                // strip trimmed by a fifth of its width on each side, 14 shows it whole, 16 to 18
                // move it 27 px down each, and 21 to 24 start the sound and open the curtains from
                // 71 px bands down to none.
                switch (introStep)
                {
                    case 12:
                        outroStep = 0;
                        outroStepDelay = GameResources.getIntroFrame(2, outroStep)[0];
                        outroRunning = true;
                        outroStepTime = SolitaireCanvas.currentTime();
                        break;
                    case 13:
                    {
                        AnimatedImage bar = imageBank.getImage(60);
                        progressVisible = true;
                        progressY = (SolitaireCanvas.screenHeight - bar.frameHeight) / 2;
                        progressWidth = bar.frameWidth / 5;
                        break;
                    }
                    case 14:
                        progressWidth = 0;
                        break;
                    case 16:
                    case 17:
                    case 18:
                        progressY += 27;
                        break;
                    case 21:
                        SoundManager.playSoundWithLoop(0, -1);
                        curtainsDown = true;
                        curtainPhase = 0;
                        curtainWidth = 71;
                        break;
                    case 22:
                        curtainPhase = 1;
                        curtainWidth = 47;
                        break;
                    case 23:
                        curtainPhase = 1;
                        curtainWidth = 16;
                        break;
                    case 24:
                        curtainPhase = 1;
                        curtainWidth = 0;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                introRunning = false;
                dirty = true;
                curtainPhase = 2;
                bannerPhase = 0;
                // Backdating by 100 ms makes the first banner step happen on the next update.
                bannerTime = SolitaireCanvas.currentTime() - 100L;
                bannerY = -40;
            }
        }
        // Twenty steps of 100 ms: ten moves of 20 px from -40 to 160, then ten back to -40.
        if (bannerPhase != -1 && SolitaireCanvas.currentTime() - bannerTime >= 100L)
        {
            if (bannerPhase < 10)
            {
                bannerY += 20;
            }
            else
            {
                bannerY -= 20;
            }
            bannerPhase++;
            bannerTime = SolitaireCanvas.currentTime();
            if (bannerPhase == 20)
            {
                bannerPhase = -1;
                fadeStartTime = SolitaireCanvas.currentTime();
            }
        }
        if (fadeStartTime != -1L && SolitaireCanvas.currentTime() - fadeStartTime >= 2000L)
        {
            exitToMenu();
            fadeStartTime = -1L;
        }
    }
    
    /**
     * Draws the splash scene. Before the curtains the screen is black; afterwards come the
     * backdrop, two images, the visible part of the banner and a centre image, with black bands
     * and curtain images while curtainPhase is below 2. The strip and both sequences are drawn on
     * top, each adding its area to the dirty rectangle, with sequence coordinates shifted by
     * offsetX to centre a 214 px wide area.
     */
    private void paintSplash(Graphics g)
    {
        int screenWidth = SolitaireCanvas.screenWidth;
        int screenHeight = SolitaireCanvas.screenHeight;
        int offsetX = (screenWidth - 214) / 2;
        if (curtainsDown)
        {
            paintBackground(g);
            imageBank.getImage(68).drawAnchored(g, 79, 25, 20);
            imageBank.getImage(67).drawAnchored(g, 9, 25, 20);
            if (bannerPhase != -1)
            {
                // Only the part of the 40 px banner right of offset 0 is drawn from the image: at
                // bannerY -20 its first 20 px appear at x 9; at 60 the 40 px from image x 60
                // appear at x 69.
                int start = Math.max(bannerY, 0);
                int visible;
                if ((visible = bannerY + 40 - start) > 0)
                {
                    transitionSprite.drawRegion(g, 9 + start, 25, start, 0, visible, transitionSprite.frameHeight, 20);
                    extendDirty(9 + start, 25, visible, transitionSprite.frameHeight, 20);
                }
            }
            imageBank.getImage(59).drawAnchored(g, SolitaireCanvas.screenWidth / 2, 94, 17);
            if (curtainsDown && curtainPhase < 2)
            {
                g.setColor(0);
                g.fillRect(0, 0, curtainWidth, screenHeight);
                g.fillRect(screenWidth - curtainWidth, 0, curtainWidth, screenHeight);
                AnimatedImage curtain = imageBank.getImage(61);
                curtain.drawAnchored(g, curtainWidth, 0, curtainPhase, 20);
                extendDirty(curtainWidth, 0, curtain.frameWidth, curtain.frameHeight, 20);
                // The right curtain uses the opposite frame, 1 - curtainPhase.
                imageBank.getImage(62).drawAnchored(g, screenWidth - curtainWidth, 0, 2 - curtainPhase - 1, 24);
                extendDirty(screenWidth - curtainWidth, 0, curtain.frameWidth, curtain.frameHeight, 24);
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (progressVisible)
        {
            AnimatedImage bar = imageBank.getImage(60);
            // The strip is drawn centred with progressWidth cut from each side; until step 19 its
            // area is added to the dirty rectangle.
            int barWidth = bar.frameWidth - 2 * progressWidth;
            int barX = screenWidth / 2;
            int barY = this.progressY;
            if (introStep < 19)
            {
                extendDirty(barX, barY, barWidth, bar.frameHeight, 17);
                bar.clipLocked = true;
            }
            bar.drawRegion(g, barX, barY, progressWidth, 0, barWidth, bar.frameHeight, 17);
            bar.clipLocked = false;
        }
        if (introRunning)
        {
            // Frame tables give the delay, x and height above the bottom; the second image of each
            // pair plays its frames in reverse order.
            int[] frame = GameResources.getIntroFrame(0, introStep);
            AnimatedImage figure = imageBank.getImage(63);
            figure.clipLocked = true;
            int baseY = screenHeight - figure.frameHeight;
            int figureX = frame[1] + offsetX;
            int figureY = -frame[2] + baseY;
            figure.drawAnchored(g, figureX, figureY, introStep, 20);
            extendDirty(figureX, figureY, figure.frameWidth, figure.frameHeight, 20);
            int[] mirrorFrame = GameResources.getIntroFrame(1, introStep);
            int mirrorX = mirrorFrame[1] + offsetX;
            int mirrorY = -mirrorFrame[2] + baseY;
            AnimatedImage mirror = imageBank.getImage(64);
            mirror.clipLocked = true;
            mirror.drawAnchored(g, mirrorX, mirrorY, introStepCount - introStep - 1, 20);
            extendDirty(mirrorX, mirrorY, mirror.frameWidth, mirror.frameHeight, 20);
        }
        if (outroRunning)
        {
            int[] frame = GameResources.getIntroFrame(2, outroStep);
            AnimatedImage figure = imageBank.getImage(65);
            figure.clipLocked = true;
            int baseY = screenHeight - figure.frameHeight;
            int figureX = frame[1] + offsetX;
            int figureY = -frame[2] + baseY;
            figure.drawAnchored(g, figureX, figureY, outroStep, 20);
            extendDirty(figureX, figureY, figure.frameWidth, figure.frameHeight, 20);
            AnimatedImage mirror = imageBank.getImage(66);
            mirror.clipLocked = true;
            // The mirror of the second sequence sits 62 px below its figure.
            mirror.drawAnchored(g, figureX, figureY + 62, outroStepCount - outroStep - 1, 20);
            extendDirty(figureX, figureY + 62, mirror.frameWidth, mirror.frameHeight, 20);
        }
    }
    
    /**
     * Resets the pager to the top, stores its size and adds a scrollbar item along the right edge
     * below the 18 px title.
     */
    private int setPager(int total, int rows, boolean canFocus)
    {
        scrollFirst = 0;
        scrollPos = 0;
        totalRows = total;
        pageRows = rows;
        scrollbarWidth = imageBank.getImage(47).frameWidth / 2;
        return addElement(0, 27, -1, SolitaireCanvas.screenWidth - scrollbarWidth, 18, scrollbarWidth, SolitaireCanvas.screenHeight - 18, 0, canFocus);
    }
    
    /**
     * The track comes from the right half of image 47: 11 px caps at both ends with the 2 px
     * middle tiled between. The thumb, from the left half, is trackHeight * pageRows / totalRows
     * high and placed in proportion to scrollFirst; with a 191 px track, 10 of 20 rows and
     * scrollFirst 5 it is 95 px high at y 64. totalRows must not be 0.
     */
    private void paintScrollbar(Graphics g)
    {
        AnimatedImage bar = imageBank.getImage(47);
        int barX = SolitaireCanvas.screenWidth - scrollbarWidth;
        int trackHeight = SolitaireCanvas.screenHeight - 17;
        
        // Track.
        bar.fillRegion(g, barX, 17, scrollbarWidth, 11, scrollbarWidth, 0, scrollbarWidth, 11);
        bar.fillRegion(g, barX, 28, scrollbarWidth, trackHeight - 11 - 11, scrollbarWidth, 11, scrollbarWidth, 2);
        bar.fillRegion(g, barX, 17 + trackHeight - 11, scrollbarWidth, 11, scrollbarWidth, 13, scrollbarWidth, 11);
        
        // Thumb.
        int thumbHeight = trackHeight * pageRows / totalRows;
        int thumbY = trackHeight * scrollFirst / totalRows + 17;
        bar.fillRegion(g, barX, thumbY, scrollbarWidth, 11, 0, 0, scrollbarWidth, 11);
        bar.fillRegion(g, barX, thumbY + 11, scrollbarWidth, thumbHeight - 11 - 11 + 1, 0, 11, scrollbarWidth, 2);
        bar.fillRegion(g, barX, thumbY + thumbHeight - 11 + 1, scrollbarWidth, 11, 0, 13, scrollbarWidth, 11);
    }
    
    /**
     * Keeps scrollPos between 0 and totalRows - pageRows (0 wins when there are fewer rows than a
     * page) and copies it to scrollFirst for drawing.
     */
    private void clampScroll()
    {
        if (scrollPos > totalRows - pageRows)
        {
            scrollPos = totalRows - pageRows;
        }
        if (scrollPos < 0)
        {
            scrollPos = 0;
        }
        scrollFirst = scrollPos;
    }
    
    /**
     * Asks for a full repaint only when the clamped position actually moves.
     */
    private void setScroll(int pos)
    {
        int previous = scrollPos;
        scrollPos = pos;
        clampScroll();
        if (previous != scrollPos)
        {
            dirty = true;
        }
    }
    
    /**
     * Backdrop plus two logo images, each with its own sparkle group, using two of the six.
     */
    private void showLogo()
    {
        layoutBackdrop();
        addSizedElement(0, -1, 18, 19, 14, 0, false, null);
        addSizedElement(0, -1, 19, 76, 16, 0, false, null);
    }
    
    /**
     * Background image centred on the screen and the screen frame (subtype 20) over it.
     */
    private void layoutBackdrop()
    {
        addElement(0, -1, 74, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, 0, 0, 3, false);
        addElement(0, 20, -1, 0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight, 0, false);
    }
    
    private void initDisplay(int title)
    {
        layoutBackdrop();
        showTitleBar(title);
    }
    
    private void showTitleBar(int title)
    {
        addElement(0, 21, title, 0, 0, SolitaireCanvas.screenWidth, 20, 0, false);
    }
    
    /**
     * Title bar whose text comes from itemData.
     */
    private void showText(String text)
    {
        addItem(0, 21, -1, 0, 0, SolitaireCanvas.screenWidth, 20, 0, false, text);
    }
    
    /**
     * Card selector item, 5 px higher on screens up to 210 px, focusable only outside hard mode;
     * it also sets selectedIndex and hardMode, which painting and the option logic read.
     */
    private int addCardSelector(int selected, boolean hard)
    {
        this.selectedIndex = selected;
        this.hardMode = hard;
        int offset = 5;
        if (SolitaireCanvas.screenHeight > 210)
        {
            offset = 0;
        }
        return addElement(0, 22, 31, 3, 30 - offset, SolitaireCanvas.screenWidth - 6, 50, 0, !hard);
    }
    
    /**
     * One focused button two label lines above the footer.
     */
    private int addSelectButton(int optionLabel)
    {
        int selbtm = SolitaireCanvas.screenHeight - 15 - GameResources.getFonts()[3].height * 2;
        AnimatedImage aimage = imageBank.getImage(77);
        int slot = addElement(1, 1, optionLabel, SolitaireCanvas.screenWidth / 2, selbtm, aimage.frameWidth, aimage.frameHeight, 17, true);
        focusIndex = slot;
        return slot;
    }
    
    /**
     * Title, wrapped message and the two buttons 44 and 45.
     */
    private void showMessage(int titleId, int textId, boolean firstFocused, String text)
    {
        initDisplay(titleId);
        addItem(2, 33, textId, SolitaireCanvas.screenWidth / 2, 50, SolitaireCanvas.screenWidth - 8, 90, 3, false, text);
        addTwoButtons(44, 45, firstFocused);
    }
    
    /**
     * Two buttons 16 px apart ending above the footer, 6 px lower on screens under 200 px; the
     * flag picks which one gets focus.
     */
    private void addTwoButtons(int optionLabel, int optionLabel2, boolean firstFocused)
    {
        int selbtm = SolitaireCanvas.screenHeight - 15 - 16 - GameResources.getFonts()[3].height * 2;
        if (SolitaireCanvas.screenHeight < 200)
        {
            selbtm += 6;
        }
        AnimatedImage aimage = imageBank.getImage(77);
        int w = aimage.frameWidth;
        int h = aimage.frameHeight;
        firstButtonSlot = addElement(1, 1, optionLabel, SolitaireCanvas.screenWidth / 2, selbtm, w, h, 1, true);
        selbtm += 16;
        secondButtonSlot = addElement(1, 1, optionLabel2, SolitaireCanvas.screenWidth / 2, selbtm, w, h, 1, true);
        focusIndex = firstFocused ? firstButtonSlot : secondButtonSlot;
    }
    
    /**
     * Scrollbar for a text or table area; returns the scrollbar item index.
     */
    private int addPanelButton(int total, int rows, boolean canFocus)
    {
        return setPager(total, rows, canFocus);
    }
    
    /**
     * Backdrop, frame and ornaments drawn straight to the screen, used by the splash once the
     * curtains are down.
     */
    private static void paintBackground(Graphics g)
    {
        imageBank.getImage(74).drawAnchored(g, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, 3);
        paintFrame(g, 0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight, 1);
        
        AnimatedImage ornament = imageBank.getImage(70);
        ornament.setFrame(1);
        ornament.drawAnchored(g, SolitaireCanvas.screenWidth / 2, 0, 17);
        ornament.drawAnchored(g, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight, 33);
    }
    
    /**
     * Frame from image 69 at the given frame index: bars along the top and bottom, 3 px sides
     * tiled from an 18 px high strip, and 9 px corners taken from y 19 (top) and y 28 (bottom) of
     * the image, the right ones from 9 px in from its right edge.
     */
    public static void paintFrame(Graphics g, int x, int y, int w, int h, int status)
    {
        AnimatedImage borderImage = imageBank.getImage(69);
        borderImage.setFrame(status);
        paintBar(g, x, y, w, status);
        paintBar(g, x, y + h - 3, w, status);
        borderImage.fillRegion(g, x, y, 3, h, 0, 0, 3, 18);
        borderImage.fillRegion(g, x + w - 3, y, 3, h, 0, 0, 3, 18);
        
        // Corners.
        int delta = borderImage.frameWidth - 9;
        borderImage.drawRegion(g, x, y, 0, 19, 9, 9, 20);
        borderImage.drawRegion(g, x + w, y, delta, 19, 9, 9, 24);
        borderImage.drawRegion(g, x, y + h, 0, 28, 9, 9, 36);
        borderImage.drawRegion(g, x + w, y + h, delta, 28, 9, 9, 40);
    }
    
    /**
     * Horizontal 3 px bar from the bottom rows of image 69: the left and right halves are copied
     * from around the middle of the image, and a 2 px column is tiled in the centre when the bar
     * is wider than the image less 20 px. With a 100 px image and a 60 px bar the offset 20 less 2
     * gives 18, halves of 30 px come from x 18 and x 52, and no stretching happens.
     */
    private static void paintBar(Graphics g, int x, int y, int w, int status)
    {
        AnimatedImage image = imageBank.getImage(69);
        image.setFrame(status);
        int aw = image.frameWidth;
        int ah = image.frameHeight;
        int dg = (aw - w) / 2;
        if (w <= aw - 4 - 8 - 8)
        {
            dg -= 2;
        }
        int mh = ah - 3;
        int half = w / 2;
        image.drawRegion(g, x, y, dg, mh, half, 3, 20);
        image.drawRegion(g, x + w / 2, y, aw - dg - half, mh, half, 3, 20);
        
        // Stretch the middle part for bars wider than the image.
        int dm;
        if ((dm = w - (aw - 4 - 8 - 8)) > 0)
        {
            image.fillRegion(g, x + w / 2 - dm / 2, y, dm, 3, aw / 2 - 4, ah - 3, 2, 3);
        }
    }
    
    /**
     * Vertical 3 px line tiled from the side strip of image 69.
     */
    private static void paintEdge(Graphics g, int x, int y, int h, int status)
    {
        AnimatedImage img = imageBank.getImage(69);
        img.setFrame(status);
        img.fillRegion(g, x, y, 3, h, 0, 0, 3, 18);
    }
    
    /**
     * Maps a level and its current canvas flags to a row of Data.levelScores: level 0 gives 7 to
     * 14 from three flags, level 1 gives 1 to 4, levels 2, 6, 7 and 8 pick one of two rows, and
     * the others a fixed row. Any other value returns -1.
     */
    public static int iconForState(int labelIndex)
    {
        SolitaireCanvas canvas = SolitaireCanvas.instance;
        switch (labelIndex)
        {
            case 0:
                if (canvas.soundOn)
                {
                    if (canvas.hintsOn)
                    {
                        if (canvas.vibrateOn)
                        {
                            return 13;
                        }
                        return 14;
                    }
                    if (canvas.vibrateOn)
                    {
                        return 11;
                    }
                    return 12;
                }
                if (canvas.hintsOn)
                {
                    if (canvas.vibrateOn)
                    {
                        return 9;
                    }
                    return 10;
                }
                if (canvas.vibrateOn)
                {
                    return 7;
                }
                return 8;

            case 1:
                if (canvas.undoAvailable)
                {
                    if (canvas.autoMove)
                    {
                        return 4;
                    }
                    return 3;
                }
                if (canvas.autoMove)
                {
                    return 2;
                }
                return 1;
                
            case 2:
                if (canvas.variantRule)
                {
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
                if (canvas.hardMode)
                {
                    return 6;
                }
                return 5;
                
            case 7:
                if (canvas.animateOn)
                {
                    return 18;
                }
                return 17;
                
            case 8:
                if (canvas.confirmPrompt)
                {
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
     * Frame index of a pile's progress in image 78: each earlier pile contributes pileCounts + 1
     * frames, and progress idx (starting at -1) adds idx + 1. With pileCounts[0] of 3, pile 1 at
     * progress -1 gives 4 and at progress 0 gives 5.
     */
    public static int cumulativeIndex(int limit, int idx)
    {
        int k = idx + 1;
        for (int i = 0; i < limit; i++)
        {
            k += Data.pileCounts[i] + 1;
        }
        return k;
    }
    
    /**
     * Sum of pileCounts for the earlier piles plus numcards, used as an offset into the step name
     * strings that start at id 89.
     */
    public static int sumCounts(int suit, int numcards)
    {
        int k = numcards;
        for (int i = 0; i < suit; i++)
        {
            k += Data.pileCounts[i];
        }
        return k;
    }
    
    /**
     * Text for the next step of a pile: string 107 + pile formatted with the step name and target,
     * plus the count still needed for pile 1; once the last step is reached, string 112 + pile.
     */
    public static String describeStat(int pile, int index)
    {
        StringTable sb1 = GameResources.getStringTables()[0];
        if (index < Data.pileCounts[pile] - 1)
        {
            String reward = Integer.toString(Data.pileValues[pile][index + 1]);
            String subreward;
            if (pile == 1)
            {
                // The remaining count is the target minus canvas.countNonEmptyPiles().
                String remaining = Integer.toString(Data.pileValues[pile][index + 1] - SolitaireCanvas.instance.countNonEmptyPiles());
                subreward = StringTable.format(sb1.getString(107 + pile), new Object[] {sb1.getString(89 + sumCounts(pile, index + 1)), reward, remaining});
            }
            else
            {
                subreward = StringTable.format(sb1.getString(107 + pile), new Object[] {sb1.getString(89 + sumCounts(pile, index + 1)), reward});
            }
            return subreward;
        }
        return sb1.getString(112 + pile);
    }
    
    /**
     * Formats milliseconds as [h:]mm:ss. With hideHours the hours are never shown and the minutes
     * are taken modulo 100 instead of 60. Example: 3723000 ms gives 1:02:03, or 62:03 with
     * hideHours.
     */
    public static String formatTime(long millis, boolean hideHours)
    {
        StringBuffer sb = new StringBuffer();
        long hours = millis / 3600000L;
        int minutes = (int) (millis / 60000L % (hideHours ? 100L : 60L));
        int seconds = (int) (millis / 1000L % 60L);
        
        if (!hideHours && hours > 0L)
        {
            sb.append(hours).append(":");
        }
        if (minutes < 10)
        {
            sb.append("0");
        }
        sb.append(minutes).append(":");
        if (seconds < 10)
        {
            sb.append("0");
        }
        sb.append(seconds);
        
        return sb.toString();
    }
    
}
