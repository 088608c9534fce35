/*
 * Builds every menu screen of the solitaire game as a flat table of item rows and draws, animates
 * and drives those rows from key input. Each screen builder calls reset, appends rows through
 * storeItem into the static itemData/itemValue tables, renders the rows flagged static into the
 * canvas back buffer with drawMode 0, then leaves drawMode at 1. Later draw calls then only copy
 * that buffer back and repaint dynamic rows, the selected row and sparkle effects. processKey
 * turns a latched key into cursor moves, option flips or a type-15 command, and update feeds the
 * canvas command queue through the same handleCommand, which pushes, pops or shows canvas screens.
 * layoutMetrics, run from prepare, must finish before any screen that uses rowUnit, itemHeight,
 * headerRow0 or cornerYOffset is built.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMenu
{
	/**
	 * Static and set by the constructor, so a GameMenu must exist before the static helpers
	 * drawFrame, drawDivider, drawBackground, showMenu or hideMenu are used.
	 */
	private static ResourceLoader resources;
	/**
	 * Font slots as this code uses them: 3 is the normal label font, 5 the highlighted one and 4
	 * the disabled one in drawLabel; 0, 1 and 2 serve values and small captions.
	 */
	private BitmapFont[] fonts;

	/**
	 * One seventh of the usable height left after the fixed header, footer and margins, computed
	 * in layoutMetrics; it sets the game selector height and caps the option row step.
	 */
	private int rowUnit;
	/**
	 * Top edge of the centred main-menu style lists: 39% of the screen height on screens taller
	 * than 145 pixels, otherwise a fixed 14.
	 */
	private int cornerYOffset;
	/**
	 * Y of the game selector on the option screens, centred within two row units below the
	 * 18-pixel header bar.
	 */
	private int headerRow0;
	/**
	 * Height reserved for the game selector: at least three row units, and never less than the
	 * selection frame plus one label line and 2 pixels.
	 */
	private int itemHeight;
	/**
	 * Widest of nine option value strings in font 3; addSelectableItem uses half of it to centre
	 * value columns against the right margin.
	 */
	private int labelWidth;
	/**
	 * Passed as the y position of the game selector on screen 3; set in layoutMetrics to at least
	 * headerRow0.
	 */
	public static int marginX;
	public static int panelWidth;
	/**
	 * Horizontal inset of the two corner images that drawScreen adds after a full static render.
	 */
	public static int cornerX = 7;
	/**
	 * Repaint state: 0 renders rows flagged static into the back buffer, 1 copies that buffer and
	 * repaints the rest, -1 means draw has nothing to do until some call sets it back to 1.
	 */
	public int drawMode;
	/**
	 * Bottom edge for the corner images, fixed at class initialisation from the canvas height.
	 */
	public static int cornerY;

	/**
	 * When not -1, drawScreen appends this number in parentheses to the label of resource 31;
	 * refreshToggles chooses 1 or 3, and addSelectableItem clears it.
	 */
	private int suffixIndex;
	/**
	 * Row indices of the two state-bearing rows on options screen 10, rewritten by
	 * refreshSoundRows; they are only valid while that screen's rows are current.
	 */
	private int audioRow;
	private int debugRow;
	/**
	 * Row indices of screen 11 that refreshSortRows rewrites to match sortMode and the two order
	 * flags.
	 */
	private int difficultyImageRow;
	private int difficultyRow;
	private int orderRowA;
	private int orderRowB;

	/**
	 * Particle state indexed by effect slot then particle, five particles per slot; positions are
	 * chosen in resetEffect and frames advanced in drawEffects.
	 */
	private int[][] particleX;
	private int[][] particleY;
	private int[][] particleFrame;
	private long[][] particleStartTime;
	private boolean[][] particleActive;
	/**
	 * Per-slot effect rectangle, the count of started particles and the time base that decides
	 * when updateEffects restarts the slot.
	 */
	private int[] effectX;
	private int[] effectY;
	private int[] effectWidth;
	private int[] effectHeight;
	private int[] effectCount;
	private long[] effectTime;
	/**
	 * Number of registered effect slots; addEffect and addSpriteItem append at this index, so at
	 * most EFFECT_GRID_SIZE effects fit on one screen, and reset sets it back to 0.
	 */
	private int effectSlots;

	/**
	 * Row indices of the per-game toggle rows built by addSelectableItem, -1 when the current game
	 * has no such row; refreshToggles skips -1 rows.
	 */
	private int shuffleRow;
	private int soundRow;
	private int autoRow;
	private int hintRow;
	private int drawRow;
	private int rotateRow;
	/**
	 * Row of the best score/time panel shown above the per-game options.
	 */
	private int statsPanelRow;
	/**
	 * Which screen the current rows belong to; drawScreen and processKey vary behaviour on it, and
	 * the canvas's own current screen is read separately in handleCommand.
	 */
	public int screenId;
	/**
	 * Set by setHeader and cleared by addBackground; the scroll bar starts at y 17 when true so it
	 * sits under the header bar.
	 */
	private boolean hasHeader;

	/**
	 * Shared row table, one int[STRIDE] per row: kind, subtype, resource id, selectable flag, x,
	 * y, width, height, anchor bits and static flag, in that slot order as storeItem writes them.
	 */
	private static int[][] itemData;
	/**
	 * Per-row extra object: a String to show instead of a resource string, an Integer frame or
	 * count, or a String[] of pre-wrapped lines, depending on the row's kind and subtype.
	 */
	private static Object[] itemValue;
	/**
	 * Rows in use; only ENTRY_LIMIT rows exist, so a screen can hold at most 20 rows before
	 * storeItem indexes past the table.
	 */
	private static int itemCount;
	/**
	 * Index of the highlighted row, or -1 when the screen has no selection; processKey then skips
	 * every row-specific case.
	 */
	public int selectedItem;

	/**
	 * Paged list state for subtype-0 rows: cursor position, rows per page and first visible row,
	 * kept consistent by drawScreen before each paint.
	 */
	private int cursorIndex;
	private int pageSize;
	private int pageStart;
	/**
	 * Rows visible at once for the scroll bar and scrolled text; clampScroll limits scrollPos to
	 * totalCount minus this.
	 */
	public int visibleCount;

	/**
	 * Row count to roll back to before rebuilding the option rows of screen 13, or -1 when nothing
	 * was saved.
	 */
	private int savedItemCount;

	private static final int STRIDE = 10;
	private static final int ENTRY_LIMIT = 20;
	private static final int EFFECT_GRID_SIZE = 6;
	private static final int PARTICLE_COUNT = 5;

	/**
	 * Static latch shared with handleKey: while true, further key codes are ignored until
	 * processKey or releaseKey clears it.
	 */
	public static boolean keyPending;

	/**
	 * Working copies of the per-game options while screens 12 and 13 are shown; storeOption writes
	 * them back to the canvas.
	 */
	private boolean shuffleFlag;
	private boolean soundFlag;
	private boolean autoFlag;
	private boolean hintFlag;
	private boolean drawFlag;
	private boolean rotateFlag;
	/**
	 * Key repeat state used by processKey: the latched code, the time of the last action, whether
	 * the key has been released since the first action, whether the next delay is the long one and
	 * whether a release was seen.
	 */
	private int pendingKey;
	private long lastKeyTime;
	private boolean keyReleased;
	private boolean longRepeat;
	private boolean keyHeld;
	/**
	 * Game whose options are being edited, carried across screens 12, 13 and 17.
	 */
	public int selectedMenuId;
	/**
	 * Cycles through 0, 1 and 2 on screen 11 and picks images 32 to 34 and 37 to 39 through
	 * refreshSortRows.
	 */
	private int sortMode;
	private boolean orderFlag;
	private boolean orderFlag2;
	/**
	 * Values from the variantStats row that matches the edited toggles; the stats panel prints
	 * them.
	 */
	private int bestScore;
	private int bestTime;
	private int scoreRow;
	private int pauseSoundRow;
	private int pauseDebugRow;
	/**
	 * Stepped value on pause screen 8: moved by scoreStep within 0..scoreMax and wrapping at both
	 * ends.
	 */
	public int score;
	public int scoreMax;
	public int scoreStep;
	/**
	 * Splash start time from SolitaireCanvas.getTime, or -1 when no splash timeout is pending.
	 */
	public long timeoutStart;
	/**
	 * Set by setPauseScreen so activations are sent to the canvas with forwardCommand instead of
	 * handled here; reset clears it.
	 */
	private boolean remoteMode;
	/**
	 * Row on screen 20 whose text drawScreen overwrites with the selected slot's next-level cost.
	 */
	private int infoTextRow;

	/**
	 * Game shown at the centre of the selector, 0 to 11; the selector and option code read it.
	 */
	public int selectedGame;
	/**
	 * True when the selector is fixed on one game: only that game's image is drawn, with no frame
	 * or arrows.
	 */
	public boolean showSelected;
	/**
	 * First visible line of scrolled content, copied from scrollPos by clampScroll so drawing and
	 * key handling agree.
	 */
	public int scrollOffset;
	private int scrollBarWidth;
	public int scrollPos;
	public int totalCount;

	/**
	 * Runs once when the class loads; the canvas height must already be known since cornerY is
	 * fixed here.
	 */
	static
	{
		cornerY = SolitaireCanvas.screenHeight - 5;
		itemData = new int[ENTRY_LIMIT][STRIDE];
		itemValue = new Object[ENTRY_LIMIT];
		keyPending = false;
	}

	/**
	 * Allocates the fixed effect grids; resources and fonts come from the canvas and loader, which
	 * must be ready at construction.
	 */
	public GameMenu()
	{
		particleX = new int[EFFECT_GRID_SIZE][PARTICLE_COUNT];
		particleY = new int[EFFECT_GRID_SIZE][PARTICLE_COUNT];
		particleFrame = new int[EFFECT_GRID_SIZE][PARTICLE_COUNT];
		particleStartTime = new long[EFFECT_GRID_SIZE][PARTICLE_COUNT];
		particleActive = new boolean[EFFECT_GRID_SIZE][PARTICLE_COUNT];
		effectX = new int[EFFECT_GRID_SIZE];
		effectY = new int[EFFECT_GRID_SIZE];
		effectWidth = new int[EFFECT_GRID_SIZE];
		effectHeight = new int[EFFECT_GRID_SIZE];
		effectCount = new int[EFFECT_GRID_SIZE];
		effectTime = new long[EFFECT_GRID_SIZE];
		// A zero time lets the first key press act immediately, since processKey compares against
		// this value.
		lastKeyTime = 0L;
		keyReleased = true;
		longRepeat = false;
		keyHeld = false;
		screenId = 0;
		// -1 means no saved count, so restoreItemCount leaves itemCount alone.
		savedItemCount = -1;
		resources = SolitaireCanvas.getSpriteBank();
		fonts = ResourceLoader.getSpriteSets();
	}

	/**
	 * Derives shared layout numbers from the screen size, so it must run after the fonts and
	 * images it measures are loaded; prepare calls it right after loading.
	 */
	private void layoutMetrics()
	{
		// Starts from the height left after an 18-pixel header, 14 at the bottom and 6 of margins,
		// e.g. 128 - 38 = 90 on a 128-pixel screen.
		int height = SolitaireCanvas.screenHeight - 18 - 14 - 6;
		// Taller screens also reserve two lines of font 0 plus 2 pixels for the stats panel.
		if(SolitaireCanvas.screenHeight > 145)
		{
			cornerYOffset = SolitaireCanvas.screenHeight * 39 / 100;
			height -= 2 + ResourceLoader.getSpriteSets()[0].lineHeight * 2;
		}
		else
			cornerYOffset = 14;
		// Option value strings whose widest rendering sets labelWidth.
		int ids[] = {
				34, 35, 31, 32, 28, 26, 27, 40, 41
		};
		labelWidth = 0;
		BitmapFont font = ResourceLoader.getSpriteSets()[3];
		for(int i = 0; i < ids.length; ++i)
		{
			String s = ResourceLoader.getString(ids[i]);
			labelWidth = Math.max(font.getStringWidth(s), labelWidth);
		}

		// E.g. 90 / 7 = 12 pixels per row unit on a 128-pixel screen.
		rowUnit = height / 7;
		// Centres the selection frame image in two row units under the header; the max keeps it
		// from rising above y 18 when the frame is taller.
		headerRow0 = 18 + Math.max(0, (rowUnit * 2 - resources.getImage(21).height) / 2);
		itemHeight = Math.max(rowUnit * 3, resources.getImage(21).height + ResourceLoader.getSpriteSets()[3].lineHeight + 2);
		int arrowHeight = 5 + resources.getImage(23).height;
		// Height below three and a half row units and above the 28-pixel footer, e.g. 128 - 28 -
		// 42 = 58 with a 12-pixel unit.
		int remainder = SolitaireCanvas.screenHeight - 28 - rowUnit * 7 / 2;
		// Centres three star rows in that remaining height to find where the selector band ends;
		// marginX is then the midpoint between header row and that y, but never above headerRow0.
		int order0Y = rowUnit * 7 / 2 + (remainder - 3 * arrowHeight) / 2;
		marginX = Math.max((order0Y - headerRow0) / 2, headerRow0);
		panelWidth = SolitaireCanvas.screenWidth * 79 / 100;
	}

	/**
	 * Pairs with restoreItemCount: screen 13 saves the count after the selector row so the option
	 * rows after it can be rebuilt in place.
	 */
	private void saveItemCount()
	{
		savedItemCount = itemCount;
	}

	private void restoreItemCount()
	{
		if(savedItemCount != -1)
			itemCount = savedItemCount;
	}

	/**
	 * Registers a sparkle area with the same anchor bits as the drawing code: 2 centres
	 * vertically, 32 bottom-aligns, 1 centres horizontally and 8 right-aligns.
	 */
	public final void addEffect(int x, int y, int width, int height, int anchor)
	{
		if((anchor & 2) != 0)
			y -= height / 2;
		if((anchor & 32) != 0)
			y -= height;
		if((anchor & 1) != 0)
			x -= width / 2;
		if((anchor & 8) != 0)
			x -= width;
		// The rectangle is inset by half the particle image width on each side, so particles drawn
		// centred stay inside the original bounds; the width is also used for the vertical inset.
		FrameImage img = resources.getImage(43);
		effectX[effectSlots] = x + img.width / 2;
		effectY[effectSlots] = y + img.width / 2;
		effectWidth[effectSlots] = width - img.width;
		effectHeight[effectSlots] = height - img.width;
		// nextInt() % 1250 lies in -1249..1249, so the slot looks 1..2499 ms short of the 5000 ms
		// limit; updateEffects first restarts it between about 1 ms and 2.5 s after registration.
		effectTime[effectSlots] = System.currentTimeMillis() - 5000L + (long) (SolitaireCanvas.random.nextInt() % 1250) + 1250L;
		++effectSlots;
	}

	/**
	 * Adds a static image row and a sparkle slot covering exactly that image; the row keeps the
	 * unadjusted x and y so the drawing code applies the anchor itself.
	 */
	private int addSpriteItem(int cb1, int cb2, int frameId, int x, int y, int anchor, boolean selectable, Object extra)
	{
		FrameImage img = resources.getImage(frameId);
		int drawX = x;
		int drawY = y;
		if((anchor & 2) != 0)
			drawY -= img.height / 2;
		if((anchor & 32) != 0)
			drawY -= img.height;
		if((anchor & 1) != 0)
			drawX -= img.width / 2;
		if((anchor & 8) != 0)
			drawX -= img.width;
		effectX[effectSlots] = drawX;
		effectY[effectSlots] = drawY;
		effectWidth[effectSlots] = img.width;
		effectHeight[effectSlots] = img.height;
		// The sparkle area for image 26 leaves out its bottom 11 pixels.
		if(frameId == 26)
			effectHeight[effectSlots] -= 11;
		// With a remainder range of ±2499 the first restart comes anywhere from at once to about
		// 3.7 s later, spreading slots apart.
		effectTime[effectSlots] = System.currentTimeMillis() - 5000L + (long) (SolitaireCanvas.random.nextInt() % 2500) + 1250L;
		++effectSlots;
		return storeItem(cb1, cb2, frameId, x, y, img.width, img.height, anchor, selectable, true, extra);
	}

	/**
	 * Starts the next unused particle of a slot with a fresh clock at frame 0; once all five have
	 * started further calls do nothing until resetEffect zeroes the count.
	 */
	private void startParticle(int gridIndex)
	{
		if(effectCount[gridIndex] < 5)
		{
			int slot = effectCount[gridIndex];
			particleStartTime[gridIndex][slot] = System.currentTimeMillis();
			particleActive[gridIndex][slot] = true;
			particleFrame[gridIndex][slot] = 0;
			++effectCount[gridIndex];
		}
	}

	/**
	 * Restarts a slot: new time base, all particles stopped, new random positions, then one
	 * particle started so drawEffects can chain the others.
	 */
	private void resetEffect(int gridIndex)
	{
		effectCount[gridIndex] = 0;
		effectTime[gridIndex] = System.currentTimeMillis();
		Random rng = SolitaireCanvas.random;
		int ex = effectX[gridIndex];
		int ey = effectY[gridIndex];
		int ew = effectWidth[gridIndex];
		int eh = effectHeight[gridIndex];
		int[] partX = particleX[gridIndex];
		int[] partY = particleY[gridIndex];
		int[] partFrame = particleFrame[gridIndex];
		boolean[] partActive = particleActive[gridIndex];
		for(int i = 0; i < 5; ++i)
		{
			partActive[i] = false;
			partFrame[i] = 0;
			// nextInt() % (ew / 2) lies strictly between -ew/2 and ew/2, so each particle lands
			// inside the slot rectangle; width and height must be at least 2 or the divisor is
			// zero and the remainder throws ArithmeticException.
			partX[i] = ex + ew / 2 + rng.nextInt() % (ew / 2);
			partY[i] = ey + eh / 2 + rng.nextInt() % (eh / 2);
		}
		startParticle(gridIndex);
	}

	/**
	 * Restarts each slot whose burst began 5000 ms or more ago and marks the screen for partial
	 * repaint whenever any effect exists.
	 */
	public final void updateEffects()
	{
		if(effectSlots > 0)
		{
			drawMode = 1;
			for(int i = 0; i < effectSlots; ++i)
				if(System.currentTimeMillis() - effectTime[i] >= 5000L)
					resetEffect(i);
		}
	}

	/**
	 * Advances each started particle one frame per 75 ms of wall time; reaching frame 5 starts the
	 * slot's next particle, so the five play in a staggered chain.
	 */
	public final void drawEffects(Graphics gfx)
	{
		long now = System.currentTimeMillis();
		FrameImage img = resources.getImage(43);
		for(int i = 0; i < effectSlots; ++i)
		{
			int count = effectCount[i];
			int[] frames = particleFrame[i];
			int[] partX = particleX[i];
			int[] partY = particleY[i];
			long[] partTime = particleStartTime[i];
			boolean[] partActive = particleActive[i];
			for(int j = 0; j < count; ++j)
			{
				if(partActive[j])
				{
					if(now - partTime[j] > 75L)
					{
						partTime[j] = now;
						++frames[j];
						if(frames[j] == 5)
							startParticle(i);
					}
					else if(frames[j] == img.frameCount)
						partActive[j] = false;
					if(frames[j] < img.frameCount)
						img.drawFrame(gfx, partX[j], partY[j], frames[j], 3);
				}
			}
		}
	}

	/**
	 * Shorthand for a static row with no extra value.
	 */
	private int addItem(int cb1, int cb2, int resId, int x, int y, int width, int height, int anchor, boolean selectable)
	{
		return storeItem(cb1, cb2, resId, x, y, width, height, anchor, selectable, true, null);
	}

	private int addItemWithValue(int cb1, int cb2, int resId, int x, int y, int width, int height, int anchor, boolean selectable, Object value)
	{
		return storeItem(cb1, cb2, resId, x, y, width, height, anchor, selectable, true, value);
	}

	/**
	 * The flag becomes the static marker: false makes a row that every partial repaint draws
	 * again, used for rows whose content changes.
	 */
	private int addItemWithFlag(int cb1, int cb2, int resId, int x, int y, int width, int height, int anchor, boolean selectable, boolean flag)
	{
		return storeItem(cb1, cb2, resId, x, y, width, height, anchor, selectable, flag, null);
	}

	/**
	 * Appends one row and returns its index; the table is shared and not cleared here, so callers
	 * rely on reset or restoreItemCount to set itemCount first.
	 */
	private static int storeItem(int cb1, int cb2, int resId, int x, int y, int width, int height, int anchor, boolean selectable, boolean visible, Object value)
	{
		int index = itemCount++;
		int[] entry = itemData[index];
		entry[0] = cb1;
		entry[1] = cb2;
		entry[2] = resId;
		entry[4] = x;
		entry[5] = y;
		entry[6] = width;
		entry[7] = height;
		entry[8] = anchor;
		// Slot 3 is what the selection walk in processKey checks, and drawLabel greys rows where
		// it is 0.
		entry[3] = selectable ? 1 : 0;
		entry[9] = visible ? 1 : 0;
		itemValue[index] = value;
		return index;
	}

	private void markDirty()
	{
		drawMode = 1;
	}

	/**
	 * Disabled text uses font 4; enabled text uses font 3, or font 5 over a full-width highlight
	 * strip centred on the text's middle line when highlighted.
	 */
	private void drawLabel(Graphics gfx, int x, int y, int anchor, String text, boolean enabled, boolean highlighted)
	{
		BitmapFont font;
		if(enabled)
		{
			if(highlighted)
			{
				font = fonts[5];
				FrameImage imgHighlight = resources.getImage(41);
				// Draws the 3-pixel-inset middle of image 41 stretched to screenWidth - 6, centred
				// horizontally at the screen midpoint.
				imgHighlight.drawRegion(gfx, SolitaireCanvas.screenWidth / 2, y + font.lineHeight / 2 - 1, 3, 0, SolitaireCanvas.screenWidth - 6, imgHighlight.height, 3);
			}
			else
				font = fonts[3];
		}
		else
			font = fonts[4];
		font.drawAligned(gfx, text, x, y, anchor);
	}

	/**
	 * Paints only when something asked for it, then parks at -1 so repeated calls cost nothing
	 * until markDirty or a key handler sets drawMode again.
	 */
	public final void draw(Graphics gfx)
	{
		if(drawMode != -1)
			drawScreen(gfx);
		drawMode = -1;
	}

	/**
	 * Walks every row; in mode 0 it draws rows flagged static, in mode 1 it draws rows not flagged
	 * static plus the selected row, so the highlight is drawn over the unhighlighted copy in the
	 * buffer.
	 */
	private void drawScreen(Graphics gfx)
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		// A full render targets the back buffer itself; only screen 4 clears that buffer to black
		// first and pushes it to gfx.
		if(drawMode == 0)
		{
			if(screenId == 4)
			{
				SolitaireCanvas.backGraphics.setColor(0, 0, 0);
				SolitaireCanvas.backGraphics.fillRect(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);
				gfx.drawImage(SolitaireCanvas.backBuffer, 0, 0, 0);
			}
		}
		else
			gfx.drawImage(SolitaireCanvas.backBuffer, 0, 0, 0);
		BitmapFont[] fonts = ResourceLoader.getSpriteSets();
		// Column x offsets and anchor bits for the stats table: names left-anchored (4) at 8, the
		// other two right-anchored (8), with the middle column's right edge placed just left of
		// the widest header.
		int[] gapXs = {8, -1, SolitaireCanvas.screenWidth - 10};
		int[] gapYs = {4, 8, 8};
		int[] headerRes = {134, 135};
		// the current font carries over from one item to the next
		BitmapFont font = this.fonts[2];
		gapXs[1] = gapXs[2] - font.getStringWidth(ResourceLoader.getString(headerRes[1])) - 1;
		for(int i = 0; i < itemCount; ++i)
		{
			int[] entry = itemData[i];
			int visible = entry[9];
			// Mode 0 keeps rows with a static flag; mode 1 skips static rows unless the row is
			// selected.
			if((drawMode != 0 || visible != 0) && (drawMode != 1 || visible != 1 || i == selectedItem))
			{
				// Rows are never drawn highlighted during a full render, so the buffer holds the
				// plain version.
				boolean selected = drawMode != 0 && i == selectedItem;
				int anchor = entry[8];
				int y = entry[5];
				int x = entry[4];
				int width = entry[6];
				int height = entry[7];
				int resId = entry[2];
				switch(entry[0])
				{
				case 0: // '\0'
					switch(entry[1])
					{
					case 20:
						// Subtype 20 is a plain frame around the row rectangle.
						drawFrame(gfx, x, y, width, height, 1);
						break;

					case 21:
					{
						FrameImage imgBar = resources.getImage(37);
						// Header bar: image 37 centred 3 pixels below the top, a frame, then
						// either the row's String or its resource string centred.
						imgBar.drawAnchored(gfx, x + (width - imgBar.width) / 2, y + 3, 20);
						drawFrame(gfx, x, y, width, height, 1);
						font = this.fonts[3];
						String headerText = itemValue[i] != null ? (String) itemValue[i] : ResourceLoader.getString(resId);
						font.drawAligned(gfx, headerText, x + width / 2, y + height / 2 + 1, 3);
						break;
					}

					case 22:
					{
						// Five slots share the width inside the x margins, e.g. ((176 - 10) + 6) /
						// 5 = 34 pixels on a 176-wide screen with x 5.
						int spacing = ((SolitaireCanvas.screenWidth - x * 2) + 6) / 5;
						int stepGap = spacing + 3;
						FrameImage imgPipe = resources.getImage(30);
						FrameImage imgActive = resources.getImage(21);
						int activeY = y + (imgActive.height - imgPipe.height) / 2;
						int curX = x;
						for(int c = 0; c < 5; ++c)
						{
							// Slots show games selectedGame-2..selectedGame+2; indices outside
							// 0..11 leave a gap.
							int game = selectedGame + c - 2;
							if(game >= 0 && game < 12)
							{
								if(!showSelected || game == selectedGame)
									imgPipe.drawFrame(gfx, curX, activeY, game, 20);
								if(game == selectedGame)
								{
									int selX = curX - (imgActive.width - imgPipe.width) / 2;
									int selY = activeY - (imgActive.height - imgPipe.height) / 2;
									if(!showSelected)
									{
										// The frame and arrows appear only when the selector is
										// not locked; the left arrow is hidden at game 0 and the
										// right one at game 11.
										imgActive.drawAnchored(gfx, selX, selY, 20);
										FrameImage imgArr = resources.getImage(28);
										int leftX = selX - imgArr.width - 1;
										int rightX = selX + imgActive.width + 1;
										int arrowY = selY + (imgActive.height - imgArr.height) / 2;
										if(game > 0)
											imgArr.drawAnchored(gfx, leftX, arrowY, 20);
										if(game < 11)
											resources.getImage(29).drawAnchored(gfx, rightX, arrowY, 20);
									}
									String label = ResourceLoader.getString(1 + game);
									// The game name goes under the frame, in font 5 when locked
									// and font 3 otherwise.
									font = this.fonts[showSelected ? 5 : 3];
									font.drawAligned(gfx, label, selX + imgActive.width / 2, selY + imgActive.height + 1, 1);
								}
							}
							// Gaps after slot 0 and slot 3 are spacing, the two beside the centre
							// slot are 3 pixels wider.
							curX += c != 0 && c != 3 ? stepGap : spacing;
						}
						break;
					}

					case 23:
					{
						FrameImage imgCard = resources.getImage(31);
						int byteOffset = 0;
						// Layout blocks are stored back to back; game 10 uses block 3, game 11
						// block 10, every other game its own index.
						int rows = selectedGame == 10 ? 3 : selectedGame == 11 ? 10 : selectedGame;
						for(int j = 0; j < rows; ++j)
						{
							// Each block is a row count, a column count and rows*cols cell bytes,
							// so skipping one advances by rows*cols + 2.
							byteOffset += ResourceLoader.layoutData[byteOffset] * ResourceLoader.layoutData[byteOffset + 1] + 2;
						}
						byte gridRows = ResourceLoader.layoutData[byteOffset++];
						byte gridCols = ResourceLoader.layoutData[byteOffset++];
						int extraGap = selectedGame == 0 || selectedGame == 3 || selectedGame >= 6 ? 1 : 0;
						int cardY = y;
						int cardW = imgCard.width;
						for(int r = 0; r < gridRows; ++r)
						{
							// For game 2 the first six rows are indented by half a card per
							// remaining row, e.g. row 0 shifts right by three card widths.
							int cardX = selectedGame == 2 && r < 6 ? x + (6 - r) * cardW / 2 : x;
							for(int c = 0; c < gridCols; ++c)
							{
								byte val = ResourceLoader.layoutData[byteOffset++];
								// Negative cells are empty positions; other values select a frame
								// of the card image.
								if(val >= 0)
									imgCard.drawFrame(gfx, cardX, cardY, val, anchor);
								cardX += cardW + extraGap;
							}
							// Cards normally overlap with a 2-pixel step; only after row 0 (or row
							// 6 for game 2) does the next row start a full card height lower.
							cardY += r == 0 && selectedGame != 2 || r == 6 && selectedGame == 2 ? imgCard.height : 2;
						}
						// Restores a full-screen clip before the next row is drawn.
						gfx.setClip(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);
						break;
					}

					case 24:
					{
						font = this.fonts[0];
						int starW = resources.getImage(23).width;
						int starX = x + width;
						font.drawAligned(gfx, ResourceLoader.getString(resId), x, y, 4);
						// Star count comes from a difficulty table indexed by the row's resource
						// id minus 107 and the selected game.
						int diffLevel = ResourceLoader.difficultyStars[resId - 107][selectedGame];
						// Five star images are drawn right to left from the row's right edge,
						// filled for the first diffLevel positions counted from the right.
						for(int s = 0; s < 5; ++s)
						{
							FrameImage img = resources.getImage(s < diffLevel ? 23 : 24);
							img.drawAnchored(gfx, starX, y, 8);
							starX -= starW + 1;
						}
						break;
					}

					case 26:
					{
						FrameImage imgGraph = resources.getImage(25);
						imgGraph.drawAnchored(gfx, x, y, anchor);
						// The chart body is extended by nine 7-pixel slices each placed 6 pixels
						// apart, so neighbours overlap by one pixel.
						int segX = x + imgGraph.width - 1;
						for(int g = 0; g < 9; ++g)
						{
							imgGraph.drawRegion(gfx, segX, y, 22, 0, 7, imgGraph.height, 20);
							segX += 6;
						}
						int prevX = x + 22;
						int prevY = 0;
						// Up to ten segments; a history with fewer plays draws fewer points.
						int maxBars = Math.min(10, canvas.countPlays());
						int curX = prevX;
						for(int bar = 0; bar <= maxBars; ++bar)
						{
							int pct = canvas.winPercent(10 - bar);
							// Percentages are cut to whole tens and 4 pixels per ten, e.g. 57%
							// becomes 5 * 4 = 20 pixels above the baseline.
							int barY = y + height - 3 - pct / 10 * 4;
							if(bar > 0)
							{
								// Dark, white, dark lines one pixel apart make a 3-pixel outlined
								// line.
								gfx.setColor(0);
								gfx.drawLine(prevX, prevY - 1, curX, barY - 1);
								gfx.setColor(0xffffff);
								gfx.drawLine(prevX, prevY, curX, barY);
								gfx.setColor(0);
								gfx.drawLine(prevX, prevY + 1, curX, barY + 1);
							}
							prevX = curX;
							prevY = barY;
							curX = prevX + 7 - 1;
						}
						break;
					}

					case 27:
						drawScrollBar(gfx);
						break;

					case 28:
						drawMenuFrame(gfx);
						break;

					case 29:
					{
						FrameImage imgIcon = resources.getImage(resId);
						// The frame index comes from the Integer stored as the row's value.
						imgIcon.drawFrame(gfx, x, y, ((Integer) itemValue[i]).intValue(), anchor);
						break;
					}

					case 30:
						// Divider rows take a centre or right anchor by moving x back by half or
						// all of the width before drawing.
						if((anchor & 1) != 0)
							x -= width / 2;
						else if((anchor & 8) != 0)
							x -= width;
						drawDivider(gfx, x, y, width, 1);
						break;

					default:
					{
						FrameImage img = resources.getImage(resId);
						img.drawAnchored(gfx, x, y, anchor);
						break;
					}
					}
					break;

				case 1: // '\001'
					switch(entry[1])
					{
					case 0:
					{
						// Scrolls the page only as far as needed to keep the cursor visible, e.g.
						// with 8 rows per page and cursor 10 the first shown row becomes 3.
						if(pageStart > cursorIndex)
							pageStart = cursorIndex;
						else if(pageStart + pageSize - 1 < cursorIndex)
							pageStart = cursorIndex - pageSize + 1;
						int ry = y;
						// The list length is the Integer stored with the row, and the entries are
						// consecutive resource strings starting at the row's resource id, 13
						// pixels apart.
						for(int j = pageStart; j < pageStart + pageSize && j < ((Integer) itemValue[i]).intValue(); ++j)
						{
							String str = ResourceLoader.getString(resId + j);
							drawLabel(gfx, x, ry, anchor, str, true, j == cursorIndex);
							ry += 13;
						}
						break;
					}

					case 1:
					{
						// Resource id -1 means the text is the String stored with the row.
						String label = resId == -1 ? (String) itemValue[i] : ResourceLoader.getString(resId);
						drawLabel(gfx, x, y, anchor, label, entry[3] != 0, selected);
						break;
					}

					case 2:
					{
						// Table rows begin one line below the row's y, spaced 13 pixels, covering
						// games scrollOffset up to visibleCount later but never past game 11.
						int statY = y + font.lineHeight;
						font = this.fonts[2];
						int endRow = Math.min(scrollOffset + visibleCount, 12);
						for(int r = scrollOffset; r < endRow; ++r)
						{
							this.fonts[3].drawAligned(gfx, ResourceLoader.getString(1 + r), x + gapXs[0], statY, gapYs[0]);
							String bestStr = Integer.toString(canvas.bestAt[r]);
							// Zero counts are drawn in the grey font 4.
							this.fonts[canvas.bestAt[r] > 0 ? 3 : 4].drawAligned(gfx, bestStr, x + gapXs[1], statY, gapYs[1]);
							String winStr = Integer.toString(canvas.winCounts[r]);
							font = this.fonts[canvas.winCounts[r] > 0 ? 3 : 4];
							font.drawAligned(gfx, winStr, x + gapXs[2], statY, gapYs[2]);
							statY += 13;
						}
						break;
					}

					case 3: // '\003'
					case 4: // '\004'
					case 5: // '\005'
					case 6: // '\006'
					case 7: // '\007'
					case 8: // '\b'
					case 9: // '\t'
					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					{
						// Unselectable rows use font 4; selectable subtypes 3, 4, 5 and 12 use
						// font 3 when selected and 5 otherwise, the rest font 0 when selected and
						// 2 otherwise.
						font = entry[3] == 1 ? entry[1] != 4 && entry[1] != 5 && entry[1] != 3 && entry[1] != 12 ? this.fonts[selected ? 0 : 2] : this.fonts[selected ? 3 : 5] : this.fonts[4];
						String itemText;
						if(entry[1] == 12)
							itemText = Integer.toString(score);
						else
						{
							itemText = ResourceLoader.getString(resId);
							if(resId == 31 && suffixIndex != -1)
								itemText += "(" + suffixIndex + ")";
						}
						font.drawAligned(gfx, itemText, x, y, anchor);
						if(selected)
						{
							int textW = font.getStringWidth(itemText);
							int textH = font.lineHeight;
							if((anchor & 1) != 0)
								x -= textW / 2;
							if((anchor & 32) != 0)
								y -= textH;
							FrameImage imgArr = resources.getImage(28);
							int arrowY = y + (textH - imgArr.height) / 2;
							imgArr.drawAnchored(gfx, x - 1, arrowY, 24);
							resources.getImage(29).drawAnchored(gfx, x + textW + 1, arrowY, 20);
						}
						break;
					}

					case 13: // '\r'
					{
						int[] infoSuffixes = {116, 117, 118, 120, 119};
						// On tall screens the selected slot row rewrites the info row's text: the
						// next level's cost with a slot-specific word, or a fixed pair of strings
						// once the last level is reached.
						if(SolitaireCanvas.screenHeight > 145 && selected)
						{
							// Slot rows use resource ids 72 to 76, so subtracting 72 gives the
							// slot 0..4.
							int slot = resId - 72;
							int level;
							String info;
							if((level = canvas.slotValues[slot]) < ResourceLoader.slotLevelCounts[slot] - 1)
								info = Integer.toString(ResourceLoader.slotLevelCosts[slot][level + 1]) + " " + ResourceLoader.getString(infoSuffixes[slot]) + " " + ResourceLoader.getString(145);
							else
								info = ResourceLoader.getString(146) + ResourceLoader.getString(147);
							itemValue[infoTextRow] = info;
						}
						String lbl = resId == -1 ? (String) itemValue[i] : ResourceLoader.getString(resId);
						drawLabel(gfx, x, y, anchor, lbl, entry[3] != 0, selected);
						int dotX = SolitaireCanvas.screenWidth / 4;
						int dotY = y + this.fonts[3].lineHeight / 2 - 2;
						// A level icon sits at a quarter of the screen width, its frame taken from
						// the row's Integer.
						resources.getImage(42).drawFrame(gfx, dotX, dotY, ((Integer) itemValue[i]).intValue(), 6);
						break;
					}

					case 14: // '\016'
						this.fonts[4].drawAligned(gfx, ResourceLoader.getString(resId), x, y, anchor);
						break;

					case 15: // '\017'
						this.fonts[2].drawAligned(gfx, ResourceLoader.getString(resId), x, y, anchor);
						break;

					case 16: // '\020'
						this.fonts[1].drawAligned(gfx, ResourceLoader.getString(resId), x, y, anchor);
						break;

					case 17: // '\021'
						this.fonts[0].drawAligned(gfx, ResourceLoader.getString(resId), x, y, anchor);
						break;

					case 18: // '\022'
						drawDivider(gfx, x, y, width, 1);
						// The best score/time block only exists on screens taller than 145 pixels,
						// between two dividers.
						if(SolitaireCanvas.screenHeight > 145)
						{
							BitmapFont fontStats = this.fonts[2];
							int statLineHeight = fontStats.lineHeight;
							int statsY = y + 4;
							fontStats.drawAligned(gfx, ResourceLoader.getString(138), x + 5, statsY, 16);
							fontStats.drawAligned(gfx, ResourceLoader.getString(113), x + 5, statsY + statLineHeight + 2, 16);
							font = this.fonts[0];
							// Both values share one column centred on the wider of the two
							// numbers.
							int valX = x + width - font.getStringWidth(Integer.toString(Math.max(bestTime, bestScore))) / 2 - 5;
							font.drawAligned(gfx, Integer.toString(bestScore), valX, statsY, 17);
							font.drawAligned(gfx, Integer.toString(bestTime), valX, statsY + statLineHeight + 2, 17);
							drawDivider(gfx, x, statsY + height + 2, width, 1);
						}
						break;

					case 19: // '\023'
					{
						drawDivider(gfx, x, y, SolitaireCanvas.screenWidth - 2 * x, 1);
						int gameIndex = canvas.currentGame;
						// The variant row follows the canvas's current option flags for the
						// running game.
						int variantIndex = getVariantIndex(gameIndex);
						int columnIndex = canvas.slotValues[4];
						int labelX = SolitaireCanvas.screenWidth / 5;
						BitmapFont fontTable = fonts[2];
						int rowHeight = fontTable.lineHeight;
						fontTable.drawAligned(gfx, ResourceLoader.getString(139), labelX, y + rowHeight / 2, 20);
						fontTable.drawAligned(gfx, ResourceLoader.getString(140), labelX, y + 3 * rowHeight / 2, 20);
						fontTable.drawAligned(gfx, ResourceLoader.getString(141), labelX, y + 5 * rowHeight / 2, 20);
						int valueX = 2 * SolitaireCanvas.screenWidth / 3;
						font = fonts[0];
						font.drawAligned(gfx, Integer.toString(ResourceLoader.gameScoreTable[gameIndex][0]), valueX, y + rowHeight / 2, 17);
						// The second value column depends on slot 4's level, offset by 2 in the
						// score table row.
						font.drawAligned(gfx, Integer.toString(ResourceLoader.gameScoreTable[gameIndex][columnIndex + 2]), valueX, y + 3 * rowHeight / 2, 17);
						int percentValue = ResourceLoader.variantStats[variantIndex][4];
						// The stored value counts tenths, e.g. 125 is printed as 12.5X.
						font.drawAligned(gfx, percentValue / 10 + "." + percentValue % 10 + "X", valueX, y + 5 * rowHeight / 2, 17);
						drawDivider(gfx, x, y + rowHeight * 7 / 2, SolitaireCanvas.screenWidth - 2 * x, 1);
						break;
					}

					case 50: // '2'
					{
						int listY = y + font.lineHeight;
						BitmapFont fontSmall = this.fonts[2];
						for(int c = 0; c < headerRes.length; ++c)
							fontSmall.drawAligned(gfx, ResourceLoader.getString(headerRes[c]), gapXs[c + 1] + 3, y, gapYs[c + 1]);
						// A vertical rule sits 3 pixels right of the middle column, as tall as the
						// visible table rows.
						drawColumnLine(gfx, gapXs[1] + 3, listY, 13 * visibleCount, 1);
						font = this.fonts[5];
						String summaryLabel = ResourceLoader.getString(136);
						// Totals row 28 pixels above the bottom; OR-ing 16 adds top alignment to
						// each column's anchor.
						int summaryY = SolitaireCanvas.screenHeight - 28;
						font.drawAligned(gfx, summaryLabel, x + gapXs[0], summaryY, gapYs[0] | 0x10);
						font.drawAligned(gfx, Integer.toString(canvas.countPlays()), x + gapXs[1], summaryY, gapYs[1] | 0x10);
						font.drawAligned(gfx, Integer.toString(canvas.totalWins()), x + gapXs[2], summaryY, gapYs[2] | 0x10);
						break;
					}

					case 100: // 'd'
					case 101: // 'e'
					{
						String labelText = ResourceLoader.getString(resId);
						String valueText = (String) itemValue[i];
						font = this.fonts[3];
						int labelW = font.getStringWidth(labelText);
						int valueW = font.getStringWidth(valueText);
						// Label and value are drawn side by side with an 8-pixel gap; horizontal
						// centring shifts both by half their combined width.
						int valueX = x + labelW + 8;
						if((anchor & 1) != 0)
						{
							x -= (labelW + valueW + 8) / 2;
							valueX = x + labelW + 8;
						}
						// Anchor bit 64 right-aligns the value at the same distance from the right
						// edge as x is from the left.
						if((anchor & 64) != 0)
							valueX = SolitaireCanvas.screenWidth - x - valueW;
						// Right anchoring puts the value's right edge at x and the label before
						// it.
						if((anchor & 8) != 0)
						{
							valueX = x - valueW;
							x = valueX - 8 - labelW;
						}
						if((anchor & 32) != 0)
							y -= font.lineHeight;
						font.drawString(gfx, labelText, x, y);
						// Subtype 100 draws the value in font 5, subtype 101 in grey font 4.
						this.fonts[entry[1] == 100 ? 5 : 4].drawString(gfx, valueText, valueX, y);
						break;
					}

					default:
						this.fonts[3].drawAligned(gfx, ResourceLoader.getString(resId), x, y, anchor);
						break;
					}
					break;

				case 2: // '\002'
					switch(entry[1])
					{
					case 35:
					{
						font = this.fonts[3];
						String bodyText[] = (String[]) itemValue[i];
						int firstLine = 0;
						int lastLine = bodyText.length;
						if(entry[1] == 35)
						{
							// Scrolled text clamps the scroll first, so only lines scrollOffset up
							// to visibleCount further are drawn.
							clampScroll();
							firstLine = scrollOffset;
							lastLine = Math.min(firstLine + visibleCount, bodyText.length);
						}
						for(int k = firstLine; k < lastLine; ++k)
						{
							font.drawAligned(gfx, bodyText[k], x, y, anchor);
							y += font.lineHeight;
						}
						break;
					}

					default:
					{
						String bodyText2 = resId == -1 ? (String) itemValue[i] : ResourceLoader.getString(resId);
						switch(entry[1])
						{
						case 32: // ' '
							font = this.fonts[2];
							break;

						case 33: // '!'
							font = this.fonts[3];
							break;

						default:
							font = this.fonts[3];
							break;
						}
						// Text is wrapped to the row width each time it is drawn.
						String lines[] = font.wrapText(bodyText2, width);
						int lineCount = lines.length;
						int lineH = font.lineHeight;
						// If the wrapped lines overflow a fixed height, spacing is squeezed, e.g.
						// 5 lines of 13 pixels into 52 become 10 pixels apart.
						if(height != -1 && lineCount * lineH > height)
							lineH = height / lineCount;
						// The vertical-centre bit is removed and applied by hand, since the font
						// draws single lines and the block as a whole must be centred in the row
						// height.
						if((anchor & 2) != 0)
						{
							anchor ^= 2;
							y += ((height != -1 ? height : 0) - lineCount * lineH) / 2;
						}
						for(int j = 0; j < lineCount; ++j)
						{
							font.drawAligned(gfx, lines[j], x, y, anchor);
							y += lineH;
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

		// After a full render the corner images are added, except on the splash screen; the right
		// one is left off screens 15, 21 to 25, 32 and 33.
		if(drawMode == 0)
		{
			if(screenId != 1)
			{
				if(screenId != 32 && screenId != 33 && screenId != 15 && (screenId < 21 || screenId > 25))
					resources.getImage(40).drawAnchored(gfx, SolitaireCanvas.screenWidth - cornerX, cornerY, 40);
				resources.getImage(39).drawAnchored(gfx, cornerX, cornerY, 36);
			}
		}
		else
			drawEffects(gfx);
	}

	/**
	 * Builds screens 2, 3 and 4: resets rows, adds rows, prerenders into the back buffer and
	 * leaves a partial repaint pending.
	 */
	public final void setScreen(int screen, int selectedIndex)
	{
		screenId = screen;
		reset();
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		switch(screen)
		{
		case 2: // '\002'
		{
			clearScreen();
			// Six rows get an equal step of at most 13 pixels in the space below cornerYOffset,
			// and the block is centred there.
			int itemY = Math.min(13, (SolitaireCanvas.screenHeight - cornerYOffset - 14) / 6);
			int yPos = cornerYOffset + (SolitaireCanvas.screenHeight - cornerYOffset - 14 - itemY * 6) / 2;
			selectedItem = addItem(1, 1, 49, SolitaireCanvas.screenWidth / 2, yPos, itemW, itemH, 1, true);
			yPos += itemY;
			boolean hasSaved = SolitaireCanvas.instance.hasSavedGame();
			// The resume row is enabled only with a saved game, and becomes the default selection
			// when selectedIndex is 0.
			int resumeItem = addItem(1, 1, 50, SolitaireCanvas.screenWidth / 2, yPos, itemW, itemH, 17, hasSaved);
			if(selectedIndex == 0 && hasSaved)
				selectedItem = resumeItem;
			yPos += itemY;
			addItem(1, 1, 51, SolitaireCanvas.screenWidth / 2, yPos, itemW, itemH, 1, true);
			yPos += itemY;
			addItem(1, 1, 68, SolitaireCanvas.screenWidth / 2, yPos, itemW, itemH, 1, true);
			yPos += itemY;
			addItem(1, 1, 52, SolitaireCanvas.screenWidth / 2, yPos, itemW, itemH, 1, true);
			addItem(1, 1, 53, SolitaireCanvas.screenWidth / 2, yPos + itemY, itemW, itemH, 1, true);
			break;
		}

		case 3: // '\003'
		{
			setHeader(47);
			// An unlocked selector starting at the canvas's last chosen game is the selected row.
			selectedItem = addGameSelector(SolitaireCanvas.instance.lastSelected, false, marginX);
			FrameImage imgArrow2 = resources.getImage(23);
			int rightPanelX = SolitaireCanvas.screenWidth * 46 / 100;
			int rowStep = 5 + imgArrow2.height;
			// Three star rows are centred in the space between the selector band and the footer.
			int statsHeight = SolitaireCanvas.screenHeight - 28 - 18 - itemHeight;
			int statsY = 18 + itemHeight + (statsHeight - 3 * rowStep) / 2;
			addItemWithFlag(0, 23, -1, SolitaireCanvas.screenWidth * 10 / 100, statsY, -1, -1, 0, false, false);
			int leftWidth = SolitaireCanvas.screenWidth - SolitaireCanvas.screenWidth * 10 / 100 - rightPanelX;
			addItemWithFlag(0, 24, 107, rightPanelX, statsY, leftWidth, -1, 0, false, false);
			statsY += rowStep;
			addItemWithFlag(0, 24, 108, rightPanelX, statsY, leftWidth, -1, 0, false, false);
			addItemWithFlag(0, 24, 109, rightPanelX, statsY + rowStep, leftWidth, -1, 0, false, false);
			// The score line at the bottom shows the canvas score beside its label.
			addItemWithValue(1, 100, 125, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight - 21 - 3, -1, -1, 17, false, Integer.toString(SolitaireCanvas.instance.score));
			break;
		}

		case 4: // '\004'
			addItem(2, 33, 152, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 3, SolitaireCanvas.screenWidth - 2, 90, 17, false);
			// The sound prompt defaults to the yes button when sound is already on.
			confirmButtons(44, 45, SoundPlayer.isEnabled());
			break;

		default:
			break;
		}
		// Mode 0 prerenders static rows into the back buffer; mode 1 then makes the next draw copy
		// it out together with the dynamic rows.
		drawMode = 0;
		drawScreen(SolitaireCanvas.backGraphics);
		drawMode = 1;
	}

	/**
	 * Drains the canvas's pending commands, ages the sparkle effects, and restarts looping sound 1
	 * whenever music is enabled and it is not playing, except on screen 4.
	 */
	public final void update()
	{
		try
		{
			for(int q = SolitaireCanvas.queueStart; q < SolitaireCanvas.queueEnd; ++q)
				handleCommand(SolitaireCanvas.queueType[q], SolitaireCanvas.queueId[q], SolitaireCanvas.queueArg[q]);
			updateEffects();
		}
		catch(Exception e) {}
		if(screenId != 4 && SolitaireCanvas.musicEnabled && resources.getPlayingSound() != 1)
			resources.playSound(1, -1);
	}

	/**
	 * Latches only the first key; later keys are dropped until processKey consumes it or
	 * releaseKey clears it.
	 */
	public final void handleKey(int keyCode)
	{
		if(!keyPending)
		{
			pendingKey = keyCode;
			keyPending = true;
			keyHeld = false;
		}
	}

	/**
	 * Clears the latch only after processKey has acted at least once; a key released before that
	 * stays latched, and keyHeld tells processKey to drop it after one action.
	 */
	public final void releaseKey()
	{
		if(!keyReleased)
		{
			keyPending = false;
			keyReleased = true;
			lastKeyTime = 0L;
		}
		keyHeld = true;
	}

	/**
	 * Acts on the latched key with auto-repeat: the first action is immediate, the second waits
	 * more than 450 ms, later ones more than 150 ms, while the key stays latched.
	 */
	public final void processKey()
			throws Exception
	{
		long now = System.currentTimeMillis();
		long minInterval = longRepeat ? 450L : 150L;
		if(!keyPending || now - lastKeyTime <= minInterval)
			return;
		// keyReleased flipping to false marks the first action of a press and arms the long delay
		// for the next one.
		if(keyReleased)
		{
			keyReleased = false;
			longRepeat = true;
		}
		else
			longRepeat = false;
		lastKeyTime = now;
		// A press already released before this action is handled once and then unlatched.
		if(keyHeld)
		{
			keyPending = false;
			keyReleased = true;
			lastKeyTime = 0L;
		}
		int cmd = pendingKey;
		boolean handled = true;
		if(selectedItem != -1)
		{
			// On screen 12, left, right and fire style commands flip the toggle of the selected
			// option row, then refresh its image and the stats panel.
			if(screenId == 12 && (cmd == 1002 || cmd == 1003 || cmd == 1008))
			{
				switch(itemData[selectedItem][1])
				{
				case 6: // '\006'
					soundFlag = !soundFlag;
					break;

				case 7: // '\007'
					hintFlag = !hintFlag;
					break;

				case 8: // '\b'
					autoFlag = !autoFlag;
					break;

				case 9: // '\t'
					shuffleFlag = !shuffleFlag;
					break;

				case 10: // '\n'
					drawFlag = !drawFlag;
					break;

				case 11: // '\013'
					rotateFlag = !rotateFlag;
					break;

				default:
					handled = false;
					break;
				}
				if(handled)
					refreshToggles();
			}
			else
				handled = false;
			if(handled)
				return;
		}
		else if(screenId == 1)
		{
			SolitaireCanvas.forwardCommand(20, cmd, -1);
			keyPending = false;
			return;
		}
		switch(cmd)
		{
		case 1000: // '\uFC18'
			if(selectedItem == -1)
				return;
			// Command 1000 moves backward: the list cursor stops at 0, the selector stops at game
			// 0, the scroll bar scrolls, and other rows move the selection.
			switch(itemData[selectedItem][1])
			{
			case 0: // '\0'
				if(--cursorIndex < 0)
					cursorIndex = 0;
				break;

			case 22: // '\026'
				selectedGame = Math.max(selectedGame - 1, 0);
				if(screenId == 13)
					addSelectableItem(selectedGame, false);
				drawMode = 1;
				return;

			case 27: // '\033'
				break;

			default:
			{
				boolean found = false;
				int nextItem = selectedItem;
				// Walks backward with wrap-around to the previous selectable row; if no other row
				// is selectable the walk returns to the start and nothing changes.
				do
				{
					if(--nextItem < 0)
						nextItem = itemCount - 1;
					if(itemData[nextItem][3] != 0)
						found = true;
				} while(!found && nextItem != selectedItem);
				if(selectedItem != nextItem)
				{
					selectedItem = nextItem;
					markDirty();
					markDirty();
				}
				return;
			}
			}
			setScrollPos(scrollPos - 1);
			return;

		case 1001: // '\uFC19'
			if(selectedItem == -1)
				return;
			switch(itemData[selectedItem][1])
			{
			case 0: // '\0'
			{
				// The list length stored with the row bounds the cursor at its last entry.
				int count = ((Integer) itemValue[selectedItem]).intValue();
				if(++cursorIndex >= count)
					cursorIndex = count - 1;
				break;
			}

			case 22: // '\026'
				selectedGame = Math.min(11, selectedGame + 1);
				if(screenId == 13)
					addSelectableItem(selectedGame, false);
				drawMode = 1;
				return;

			case 27: // '\033'
				break;

			default:
			{
				// Walks forward with wrap-around to the next selectable row.
				boolean found = false;
				int nextItem = selectedItem;
				do
				{
					if(++nextItem >= itemCount)
						nextItem = 0;
					if(itemData[nextItem][3] != 0)
						found = true;
				} while(!found && nextItem != selectedItem);
				if(selectedItem != nextItem)
				{
					selectedItem = nextItem;
					markDirty();
					markDirty();
				}
				return;
			}
			}
			setScrollPos(scrollPos + 1);
			return;

		case 1002: // '\uFC1A'
			if(selectedItem == -1)
				return;
			switch(itemData[selectedItem][1])
			{
			case 0: // '\0'
				// Moves a full page back, clamped at the first entry.
				cursorIndex -= pageSize;
				if(cursorIndex < 0)
					cursorIndex = 0;
				break;

			case 3: // '\003'
				// Cycles sortMode downward through 2, 1, 0.
				if(--sortMode < 0)
					sortMode = 2;
				refreshSortRows();
				return;

			case 4: // '\004'
				orderFlag2 = !orderFlag2;
				refreshSortRows();
				return;

			case 5: // '\005'
				orderFlag = !orderFlag;
				refreshSortRows();
				return;

			case 12: // '\f'
				// Stepping down from 0 wraps to scoreMax, e.g. with step 50 and max 200, 0 becomes
				// 200.
				score = score > 0 ? score - scoreStep : scoreMax;
				markDirty();
				return;

			case 22: // '\026'
				selectedGame = Math.max(selectedGame - 1, 0);
				if(screenId == 13)
					addSelectableItem(selectedGame, false);
				drawMode = 1;
				return;

			case 27: // '\033'
				break;

			default:
				return;
			}
			// Pages the scroll bar by one line less than a screenful, so one line stays in view.
			setScrollPos(scrollPos - visibleCount + 1);
			return;

		case 1003: // '\uFC1B'
			if(selectedItem == -1)
				return;
			switch(itemData[selectedItem][1])
			{
			case 0: // '\0'
			{
				int count = ((Integer) itemValue[selectedItem]).intValue();
				cursorIndex += pageSize;
				if(cursorIndex >= count)
					cursorIndex = count - 1;
				break;
			}

			case 3: // '\003'
				if(++sortMode >= 3)
					sortMode = 0;
				refreshSortRows();
				return;

			case 4: // '\004'
				orderFlag2 = !orderFlag2;
				refreshSortRows();
				return;

			case 5: // '\005'
				orderFlag = !orderFlag;
				refreshSortRows();
				return;

			case 12: // '\f'
				// Stepping up past scoreMax wraps to 0, e.g. 200 + 50 > 200 gives 0.
				score = score + scoreStep <= scoreMax ? score + scoreStep : 0;
				markDirty();
				return;

			case 22: // '\026'
				selectedGame = Math.min(11, selectedGame + 1);
				if(screenId == 13)
					addSelectableItem(selectedGame, false);
				drawMode = 1;
				return;

			case 27: // '\033'
				break;

			default:
				return;
			}
			setScrollPos(scrollPos + visibleCount - 1);
			return;

		case 1008: // '\uFC20'
		{
			// Activation first tries in-place changes; only rows that do not handle it here are
			// turned into a type-15 command.
			if(selectedItem == -1)
				break;
			boolean processed = true;
			switch(itemData[selectedItem][1])
			{
			case 3: // '\003'
				if(++sortMode >= 3)
					sortMode = 0;
				refreshSortRows();
				break;

			case 4: // '\004'
				orderFlag2 = !orderFlag2;
				refreshSortRows();
				break;

			case 5: // '\005'
				orderFlag = !orderFlag;
				refreshSortRows();
				break;

			case 12: // '\f'
				score = score + scoreStep <= scoreMax ? score + scoreStep : 0;
				markDirty();
				break;

			default:
				processed = false;
				break;
			}
			if(processed)
				break;
			int selIndex;
			// The argument depends on the canvas screen: the centred game on screen 3, the slot
			// index on screen 20, the list cursor on screen 31, otherwise the selected row's
			// resource id.
			switch(SolitaireCanvas.instance.getCurrentScreen())
			{
			case 3: // '\003'
				selIndex = selectedGame;
				SolitaireCanvas.instance.useSelection = false;
				break;

			case 20: // '\024'
				selIndex = itemData[selectedItem][2] - 72;
				break;

			case 31: // '\037'
				selIndex = cursorIndex;
				break;

			default:
				selIndex = itemData[selectedItem][2];
				break;
			}
			// Pause screens send the command to the canvas instead of handling it locally.
			if(remoteMode)
				SolitaireCanvas.forwardCommand(15, selIndex, -1);
			else
				handleCommand(15, selIndex, -1);
			break;
		}

		// Command 1009 becomes the type-20, id-15 back command.
		case 1009:
			if(remoteMode)
				SolitaireCanvas.forwardCommand(20, 15, -1);
			else
				handleCommand(20, 15, -1);
			break;

		default:
			return;
		}
		// Only commands that reached this point release the latch; the early returns above leave
		// the key latched for repeat.
		keyPending = false;
	}

	/**
	 * Shows a menu screen through the canvas with resources enabled; -1 clears the screen stack
	 * and opens screen 2.
	 */
	public static void showMenu(int screen, int args)
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		resources.setEnabled(true);
		if(screen == -1)
		{
			canvas.resetScreenStack();
			screen = 2;
			args = 0;
		}
		canvas.showScreen(screen, args, -1);
	}

	public static void hideMenu()
	{
		resources.setEnabled(false);
	}

	/**
	 * Maps a command to screen changes; type 20 with id 15 is handled as back first, the rest by
	 * the canvas's current screen, and false means nothing matched.
	 */
	private boolean handleCommand(int commandType, int commandId, int arg)
			throws Exception
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		int currentScreen = canvas.getCurrentScreen();
		if(commandType == 20 && commandId == 15)
			switch(currentScreen)
			{
			case 1: // '\001'
			case 4: // '\004'
				handleKeyAction(commandType, commandId);
				return true;

			case 2: // '\002'
				canvas.pauseGame();
				return true;

			// Back from game selection rebuilds the stack with the main menu.
			case 3: // '\003'
				canvas.resetScreenStack();
				canvas.showScreen(2, -1, -1);
				break;

			case 12: // '\f'
				// Back from option editing replaces the stack top with the browse screen 13 for
				// the same game.
				canvas.moveStackTop(-1);
				canvas.showScreen(13, selectedGame, -1);
				break;

			case 17: // '\021'
				// Back from the overwrite prompt returns to screen 12 with 10000 added, which
				// tells addSelectableItem to keep the edited toggles.
				canvas.showScreen(12, selectedMenuId + 10000, -1);
				return true;

			default:
				canvas.popScreen(true);
				return true;
			}
		switch(currentScreen)
		{
		case 1: // '\001'
		case 4: // '\004'
			return handleKeyAction(commandType, commandId);

		case 2: // '\002'
			if(commandType == 15)
			{
				// Main-menu activation arrives as the resource id of the chosen row.
				switch(commandId)
				{
				case 49: // '1'
					canvas.pushScreen(3, -1, true);
					break;

				case 50: // '2'
					// Resuming a saved game: the same canvas fields as starting a new one are set,
					// but with no game index and no selection.
					canvas.useSelection = false;
					selectedMenuId = -1;
					canvas.moveCheckpoint = 6;
					SolitaireCanvas.cardsMoving = true;
					canvas.selectedIndex = selectedMenuId;
					SolitaireCanvas.ready = false;
					return true;

				case 51: // '3'
					canvas.pushScreen(20, -1, true);
					break;

				case 52: // '4'
					canvas.pushScreen(30, -1, true);
					break;

				case 53: // '5'
					canvas.pauseGame();
					break;

				case 68: // 'D'
					canvas.pushScreen(10, -1, true);
					break;

				default:
					break;
				}
				return true;
			}
			break;

		case 3: // '\003'
			if(commandType == 15)
			{
				// Starting a game records the chosen index and clears the canvas ready flag for
				// the canvas to act on.
				canvas.moveCheckpoint = 6;
				SolitaireCanvas.cardsMoving = true;
				canvas.selectedIndex = commandId;
				SolitaireCanvas.ready = false;
				return true;
			}
			break;

		case 10: // '\n'
			if(commandType == 15)
			{
				int newScreen;
				int nextArg;
				switch(commandId)
				{
				case 57: // '9'
				case 58: // ':'
					// Both resource ids of each row toggle the same setting, since
					// refreshSoundRows swaps the row between them.
					canvas.debugMode = !canvas.debugMode;
					refreshSoundRows();
					return true;

				case 59: // ';'
				case 60: // '<'
				{
					boolean newEnabled = !SoundPlayer.isEnabled();
					SoundPlayer.setEnabled(newEnabled);
					// Turning sound off also stops the sound currently playing.
					if(!newEnabled)
						resources.stopSound();
					refreshSoundRows();
					return true;
				}

				case 62: // '>'
					newScreen = 14;
					nextArg = -1;
					break;

				case 63: // '?'
					newScreen = 11;
					nextArg = -1;
					break;

				case 64: // '@'
					newScreen = 13;
					nextArg = canvas.lastSelected;
					break;

				case 65: // 'A'
					newScreen = 32;
					nextArg = canvas.lastSelected;
					break;

				default:
					return true;
				}
				canvas.pushScreen(newScreen, nextArg, true);
				return true;
			}
			break;

		case 11: // '\013'
			if(commandType == 15)
			{
				// Resource 42 is the confirming row; any other activation leaves without saving.
				if(commandId == 42)
					saveOptions();
				SolitaireCanvas.instance.popScreen(true);
				return true;
			}
			break;

		case 12: // '\f'
			if(commandType == 15 && commandId == 42)
			{
				// If a saved game exists for this same game and its toggles changed, confirmation
				// screen 17 is shown instead of saving.
				if(canvas.hasSavedGame() && canvas.lastSelected == selectedMenuId && isOptionChanged())
					canvas.showScreen(17, 151, -1);
				else
				{
					storeOption();
					canvas.moveStackTop(-1);
					canvas.showScreen(13, selectedMenuId, -1);
				}
				return true;
			}
			break;

		case 13: // '\r'
			if(commandType != 15 && (commandType != 20 || commandId != 17))
				break;
			// Games 3, 4, 5, 9, 10 and 11 get no option screen, matching addSelectableItem, which
			// shows only a message row for them.
			selectedMenuId = selectedGame;
			if(selectedMenuId != 4 && selectedMenuId != 5 && selectedMenuId != 3 && selectedMenuId != 9 && selectedMenuId != 10 && selectedMenuId != 11)
				canvas.pushScreen(12, selectedMenuId, true);
			return true;

		case 14: // '\016'
			if(commandType == 15)
			{
				int newScreen;
				switch(commandId)
				{
				case 66: // 'B'
					newScreen = 16;
					break;

				case 67: // 'C'
					newScreen = 15;
					break;

				default:
					return true;
				}
				canvas.pushScreen(newScreen, -1, true);
				return true;
			}
			break;

		case 16: // '\020'
			if(commandType == 15)
			{
				// Resource 44 is the yes button created by confirmButtons.
				if(commandId == 44)
					canvas.clearStatistics();
				canvas.popScreen(true);
				return true;
			}
			break;

		case 17: // '\021'
			if(commandType == 15)
			{
				if(commandId == 44)
				{
					// Confirming deletes the saved game before the new toggles are stored, then
					// returns to browsing that game.
					SolitaireCanvas.getStorage().deleteSavedGame();
					storeOption();
				}
				canvas.moveStackTop(-1);
				canvas.showScreen(13, selectedMenuId, -1);
				return true;
			}
			break;

		case 20: // '\024'
			if(commandType == 15)
			{
				// Slot screens are numbered 21 onward, one per slot.
				canvas.pushScreen(21 + commandId, selectedMenuId, true);
				return true;
			}
			break;

		case 30: // '\036'
			if(commandType == 15)
			{
				int newScreen;
				int nextArg;
				switch(commandId)
				{
				case 69: // 'E'
					newScreen = 31;
					nextArg = canvas.lastSelected;
					break;

				case 70: // 'F'
					newScreen = 33;
					nextArg = 236;
					break;

				case 71: // 'G'
					newScreen = 33;
					nextArg = 238;
					break;

				default:
					return true;
				}
				canvas.pushScreen(newScreen, nextArg, true);
				return true;
			}
			break;

		case 31: // '\037'
			if(commandType == 15)
			{
				selectedMenuId = commandId;
				canvas.moveCheckpoint = 6;
				SolitaireCanvas.cardsMoving = true;
				canvas.selectedIndex = commandId;
				canvas.useSelection = true;
				SolitaireCanvas.ready = false;
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Clears the row table, the effects, the selection, the saved count and the forwarding mode;
	 * every screen builder calls it before adding rows.
	 */
	public final void reset()
	{
		for(int i = 0; i < effectSlots; ++i)
			effectCount[i] = 0;
		effectSlots = 0;
		savedItemCount = -1;
		selectedItem = -1;
		itemCount = 0;
		remoteMode = false;
	}

	/**
	 * Builds screens 10 to 17 the same way as setScreen: reset, add rows, prerender, leave a
	 * partial repaint pending.
	 */
	public final void setOptionsScreen(int screen, int selectedIndex)
	{
		screenId = screen;
		reset();
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		switch(screen)
		{
		case 10: // '\n'
		{
			clearScreen();
			int menuItemY = Math.min(13, (SolitaireCanvas.screenHeight - cornerYOffset - 14) / 6);
			int menuYPos = cornerYOffset + (SolitaireCanvas.screenHeight - cornerYOffset - 14 - menuItemY * 6) / 2;
			// Both state rows are dynamic so refreshSoundRows can swap their images without
			// rebuilding the buffer.
			audioRow = selectedItem = addItemWithFlag(1, 1, 59, SolitaireCanvas.screenWidth / 2, menuYPos, itemW, itemH, 1, true, false);
			menuYPos += menuItemY;
			addItem(1, 1, 62, SolitaireCanvas.screenWidth / 2, menuYPos, itemW, itemH, 1, true);
			menuYPos += menuItemY;
			addItem(1, 1, 63, SolitaireCanvas.screenWidth / 2, menuYPos, itemW, itemH, 1, true);
			menuYPos += menuItemY;
			addItem(1, 1, 64, SolitaireCanvas.screenWidth / 2, menuYPos, itemW, itemH, 1, true);
			menuYPos += menuItemY;
			debugRow = addItemWithFlag(1, 1, 57, SolitaireCanvas.screenWidth / 2, menuYPos, itemW, itemH, 1, true, false);
			addItem(1, 1, 65, SolitaireCanvas.screenWidth / 2, menuYPos + menuItemY, itemW, itemH, 1, true);
			refreshSoundRows();
			break;
		}

		case 11: // '\013'
		{
			int lineHeight = ResourceLoader.getSpriteSets()[3].lineHeight;
			int labelHeight = resources.getImage(32).height;
			int titleHeight;
			int titleGap;
			int imageGap;
			if(SolitaireCanvas.screenHeight > 145)
			{
				setHeader(63);
				titleHeight = 18;
				titleGap = 3;
				imageGap = 5;
			}
			else
			{
				addBackground();
				titleHeight = 6;
				titleGap = 1;
				imageGap = 1;
			}
			// The caption, difficulty image and selector are centred within the top 40% of the
			// screen, at least 2 pixels below the title.
			int labelY = titleHeight + Math.max(2, (SolitaireCanvas.screenHeight * 40 / 100 - (lineHeight * 2 + titleGap + imageGap + labelHeight)) / 2);
			addItem(1, -1, 110, SolitaireCanvas.screenWidth / 2, labelY, -1, -1, 17, false);
			labelY += titleGap + lineHeight;
			difficultyImageRow = addItemWithFlag(0, -1, 32, SolitaireCanvas.screenWidth / 2, labelY, -1, -1, 17, false, false);
			labelY += imageGap + labelHeight;
			// Working copies come from the canvas and go back only through saveOptions on confirm.
			sortMode = canvas.difficulty;
			orderFlag2 = canvas.orderFlag;
			orderFlag = canvas.remoteMode;
			selectedItem = difficultyRow = addItemWithFlag(1, 3, 37, SolitaireCanvas.screenWidth / 2, labelY, itemW, itemH, 17, true, false);
			labelY += lineHeight + 2;
			int optionHeight = SolitaireCanvas.screenHeight - labelY - 28;
			// Two option rows share the remaining space with a step of at most 13 pixels, centred
			// there.
			int optionStep = Math.min(optionHeight / 2, 13);
			labelY += (optionHeight - optionStep * 2) / 2;
			addItem(1, -1, 111, SolitaireCanvas.screenWidth / 2, labelY, -1, -1, 24, false);
			orderRowA = addItemWithFlag(1, 5, 40, 2 * SolitaireCanvas.screenWidth / 3, labelY, itemW, itemH, 17, true, false);
			labelY += optionStep;
			addItem(1, -1, 137, SolitaireCanvas.screenWidth / 2, labelY, -1, -1, 24, false);
			orderRowB = addItemWithFlag(1, 4, 40, 2 * SolitaireCanvas.screenWidth / 3, labelY, itemW, itemH, 17, true, false);
			addItem(1, 1, 42, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight - 28, itemW, itemH, 17, true);
			refreshSortRows();
			break;
		}

		case 12: // '\f'
		{
			setHeader(48);
			int value = selectedIndex;
			// Values of 10000 and above carry the return-from-prompt marker; the selector needs
			// the plain game index.
			if(selectedIndex >= 10000)
				value -= 10000;
			addGameSelector(value, true, headerRow0);
			int itemY2 = addSelectableItem(selectedIndex, true);
			// The confirm row goes below the last option row, or 28 pixels from the bottom if that
			// is lower.
			addItem(1, 1, 42, SolitaireCanvas.screenWidth / 2, Math.max(itemY2 + 2, SolitaireCanvas.screenHeight - 28), itemW, itemH, 17, true);
			break;
		}

		case 13: // '\r'
			setHeader(48);
			selectedItem = addGameSelector(selectedIndex, false, headerRow0);
			// The selector is the last row kept; addSelectableItem rolls back to here each time
			// the centred game changes.
			saveItemCount();
			addSelectableItem(selectedIndex, false);
			break;

		case 14: // '\016'
		{
			clearScreen();
			int itemY3 = cornerYOffset + (SolitaireCanvas.screenHeight - cornerYOffset - 14 - 26) / 2;
			selectedItem = addItem(1, 1, 67, SolitaireCanvas.screenWidth / 2, itemY3, itemW, itemH, 1, true);
			addItem(1, 1, 66, SolitaireCanvas.screenWidth / 2, itemY3 + 13, itemW, itemH, 1, true);
			break;
		}

		case 15: // '\017'
		{
			int top;
			if(SolitaireCanvas.screenHeight > 145)
			{
				setHeader(67);
				top = 18;
			}
			else
			{
				addBackground();
				top = 4;
			}
			int lineHeight = ResourceLoader.getSpriteSets()[0].lineHeight;
			int pos = top + lineHeight / 2;
			int descHeight = SolitaireCanvas.screenHeight - pos - 14;
			// Two rows at the same place: the static headers and totals, and the dynamic table
			// body redrawn on every scroll.
			addItem(1, 50, -1, 0, pos, SolitaireCanvas.screenWidth, descHeight, 33, false);
			addItemWithFlag(1, 2, -1, 0, pos, SolitaireCanvas.screenWidth, descHeight, 33, false, false);
			// Visible rows are the 13-pixel rows that fit below the header line, minus one for the
			// totals line.
			selectedItem = addPageRange(12, (descHeight - lineHeight) / 13 - 1, true);
			break;
		}

		case 16: // '\020'
			// Screens 16 and 17 are yes/no prompts with no yes default.
			addCommand(66, 148, false, null);
			break;

		case 17: // '\021'
			addCommand(68, selectedIndex, false, null);
			break;

		default:
			break;
		}
		drawMode = 0;
		drawScreen(SolitaireCanvas.backGraphics);
		drawMode = 1;
	}

	/**
	 * Adds or replaces the option rows for one game, loads the working toggles from the canvas
	 * unless told to keep them, and returns the y just below the last row.
	 */
	private int addSelectableItem(int game, boolean interactive)
	{
		BitmapFont font = ResourceLoader.getSpriteSets()[2];
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		int labelRight = SolitaireCanvas.screenWidth * 50 / 100;
		int panelTop = 18 + itemHeight;
		int optionsTop = panelTop + (SolitaireCanvas.screenHeight > 145 ? font.lineHeight * 3 : font.lineHeight / 2);
		int optionsHeight = SolitaireCanvas.screenHeight - optionsTop - 28;
		// Row step is the row unit, at most a quarter of the options area and never below one line
		// of font 2.
		int step = Math.max(Math.min(rowUnit, optionsHeight / 4), font.lineHeight);
		int valueX = SolitaireCanvas.screenWidth - 10 - labelWidth / 2;
		// Rolls the table back to the saved count so repeated calls on screen 13 replace the rows
		// rather than append.
		restoreItemCount();
		rotateRow = -1;
		hintRow = -1;
		shuffleRow = -1;
		soundRow = -1;
		drawRow = -1;
		autoRow = -1;
		suffixIndex = -1;
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		// values of 10000 and above keep the toggles being edited
		boolean keepValues = false;
		if(game >= 10000)
		{
			keepValues = true;
			game -= 10000;
		}
		int y = panelTop;
		statsPanelRow = addItemWithFlag(1, 18, -1, 12, panelTop, SolitaireCanvas.screenWidth - 24, font.lineHeight * 2, 17, false, false);
		switch(game)
		{
		case 0:
		{
			int rowY = optionsTop + Math.max(0, (optionsHeight - step * 3) / 2);
			// Labels end at mid-screen but never start left of x 4; in interactive mode they are
			// static and otherwise dynamic.
			addItemWithFlag(1, 15, 29, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(29)), 4), rowY, -1, -1, 20, false, interactive);
			soundRow = addItemWithFlag(1, 6, 40, valueX, rowY, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = soundRow;
			rowY += step;
			addItemWithFlag(1, 15, 33, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(33)), 4), rowY, -1, -1, 20, false, interactive);
			hintRow = addItemWithFlag(1, 7, 34, valueX, rowY, itemW, itemH, 17, true, false);
			y = rowY + step;
			addItemWithFlag(1, 15, 30, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(30)), 4), y, -1, -1, 20, false, interactive);
			autoRow = addItemWithFlag(1, 8, 31, valueX, y, itemW, itemH, 17, true, false);
			if(!keepValues)
			{
				soundFlag = canvas.optionGame0A;
				hintFlag = canvas.optionGame0B;
				autoFlag = canvas.optionGame0C;
			}
			break;
		}

		case 1:
		{
			int rowY = optionsTop + Math.max(0, (optionsHeight - step * 2) / 2);
			addItemWithFlag(1, 15, 25, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(25)), 4), rowY, -1, -1, 20, false, interactive);
			shuffleRow = addItemWithFlag(1, 9, 26, valueX, rowY, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = shuffleRow;
			y = rowY + step;
			addItemWithFlag(1, 15, 29, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(29)), 4), y, -1, -1, 20, false, interactive);
			soundRow = addItemWithFlag(1, 6, 40, valueX, y, itemW, itemH, 17, true, false);
			if(!keepValues)
			{
				shuffleFlag = canvas.optionGame1B;
				soundFlag = canvas.optionGame1A;
			}
			break;
		}

		case 2:
			y = optionsTop + Math.max(0, (optionsHeight - step) / 2);
			addItemWithFlag(1, 15, 30, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(30)), 4), y, -1, -1, 20, false, interactive);
			autoRow = addItemWithFlag(1, 8, 31, valueX, y, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = autoRow;
			if(!keepValues)
				autoFlag = canvas.optionGame2;
			break;

		case 3:
		case 4:
		case 5:
		case 9:
		case 10:
		case 11:
			y = optionsTop + optionsHeight / 2;
			addItemWithFlag(1, 14, 106, SolitaireCanvas.screenWidth / 2, y, -1, -1, 17, false, false);
			break;

		case 6:
			y = optionsTop + Math.max(0, (optionsHeight - step) / 2);
			addItemWithFlag(1, 15, 36, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(36)), 4), y, -1, -1, 20, false, interactive);
			drawRow = addItemWithFlag(1, 10, 40, valueX, y, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = drawRow;
			if(!keepValues)
				drawFlag = canvas.optionGame6;
			break;

		case 7:
			y = optionsTop + Math.max(0, (optionsHeight - step) / 2);
			addItemWithFlag(1, 15, 29, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(29)), 4), y, -1, -1, 20, false, interactive);
			soundRow = addItemWithFlag(1, 6, 40, valueX, y, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = soundRow;
			if(!keepValues)
				soundFlag = canvas.optionGame7;
			break;

		case 8:
			y = optionsTop + Math.max(0, (optionsHeight - step) / 2);
			addItemWithFlag(1, 15, 25, Math.max(labelRight - font.getStringWidth(ResourceLoader.getString(25)), 4), y, -1, -1, 20, false, interactive);
			rotateRow = addItemWithFlag(1, 11, 26, valueX, y, itemW, itemH, 17, true, false);
			if(interactive)
				selectedItem = rotateRow;
			if(!keepValues)
				rotateFlag = canvas.optionGame8;
			break;

		default:
			break;
		}
		// refreshToggles sets each toggle row's image and the suffix, and reloads the stats panel
		// values for this combination.
		refreshToggles();
		drawMode = 1;
		return y + font.lineHeight;
	}

	/**
	 * Each state row swaps between a pair of resource ids so its label shows the current state.
	 */
	private void refreshSoundRows()
	{
		itemData[audioRow][2] = SoundPlayer.isEnabled() ? 59 : 60;
		markDirty();
		itemData[debugRow][2] = SolitaireCanvas.instance.debugMode ? 57 : 58;
		markDirty();
	}

	/**
	 * Each row's image follows the working values: difficulty image 32 + sortMode and label 37 +
	 * sortMode, e.g. mode 2 gives 34 and 39.
	 */
	private void refreshSortRows()
	{
		itemData[difficultyImageRow][2] = 32 + sortMode;
		markDirty();
		itemData[difficultyRow][2] = 37 + sortMode;
		markDirty();
		itemData[orderRowA][2] = orderFlag ? 40 : 41;
		markDirty();
		itemData[orderRowB][2] = orderFlag2 ? 40 : 41;
		markDirty();
	}

	/**
	 * Commits screen 11's working values to the canvas.
	 */
	private void saveOptions()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		canvas.difficulty = sortMode;
		canvas.remoteMode = orderFlag;
		canvas.orderFlag = orderFlag2;
	}

	/**
	 * The canvas option fields are saved first and written back afterwards, so only the variant
	 * lookup sees the edited toggles.
	 */
	private void refreshToggles()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		boolean saved0A = canvas.optionGame0A;
		boolean saved0C = canvas.optionGame0C;
		boolean saved0B = canvas.optionGame0B;
		boolean saved1B = canvas.optionGame1B;
		boolean saved1A = canvas.optionGame1A;
		boolean saved2 = canvas.optionGame2;
		boolean saved6 = canvas.optionGame6;
		boolean saved7 = canvas.optionGame7;
		boolean saved8 = canvas.optionGame8;
		// apply the edited toggles only long enough to look up the variant stats
		storeOption();
		int variantIndex = getVariantIndex(selectedGame);
		canvas.optionGame0A = saved0A;
		canvas.optionGame0C = saved0C;
		canvas.optionGame0B = saved0B;
		canvas.optionGame1B = saved1B;
		canvas.optionGame1A = saved1A;
		canvas.optionGame2 = saved2;
		canvas.optionGame6 = saved6;
		canvas.optionGame7 = saved7;
		canvas.optionGame8 = saved8;
		bestScore = ResourceLoader.variantStats[variantIndex][0];
		bestTime = ResourceLoader.variantStats[variantIndex][1];
		if(rotateRow != -1)
		{
			itemData[rotateRow][2] = rotateFlag ? 28 : 26;
			markDirty();
		}
		if(hintRow != -1)
		{
			itemData[hintRow][2] = hintFlag ? 34 : 35;
			markDirty();
		}
		if(shuffleRow != -1)
		{
			itemData[shuffleRow][2] = shuffleFlag ? 27 : 26;
			markDirty();
		}
		if(soundRow != -1)
		{
			itemData[soundRow][2] = soundFlag ? 40 : 41;
			markDirty();
		}
		if(drawRow != -1)
		{
			itemData[drawRow][2] = drawFlag ? 40 : 41;
			markDirty();
		}
		if(autoRow != -1)
		{
			itemData[autoRow][2] = autoFlag ? 31 : 32;
			markDirty();
		}
		// When the auto toggle is on, the suffix is 1, or 3 if a hint toggle exists and is off.
		if(autoRow != -1 && itemData[autoRow][2] == 31)
		{
			if(hintRow == -1)
				suffixIndex = 1;
			else
			{
				suffixIndex = itemData[hintRow][2] == 34 ? 1 : 3;
				markDirty();
			}
			markDirty();
		}
		markDirty();
	}

	/**
	 * Writes the working toggles of selectedGame to the canvas; games without toggles are left
	 * unchanged.
	 */
	private void storeOption()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		switch(selectedGame)
		{
		case 0:
			canvas.optionGame0A = soundFlag;
			canvas.optionGame0B = hintFlag;
			canvas.optionGame0C = autoFlag;
			return;

		case 1:
			canvas.optionGame1A = soundFlag;
			canvas.optionGame1B = shuffleFlag;
			return;

		case 2:
			canvas.optionGame2 = autoFlag;
			return;

		case 6:
			canvas.optionGame6 = drawFlag;
			return;

		case 7:
			canvas.optionGame7 = soundFlag;
			return;

		case 8:
			canvas.optionGame8 = rotateFlag;
			break;

		default:
			break;
		}
	}

	/**
	 * True when any toggle of selectedGame differs from the canvas value; games without toggles
	 * never count as changed.
	 */
	private boolean isOptionChanged()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		switch(selectedGame)
		{
		case 0:
			return canvas.optionGame0A != soundFlag || canvas.optionGame0B != hintFlag || canvas.optionGame0C != autoFlag;

		case 1:
			return canvas.optionGame1A != soundFlag || canvas.optionGame1B != shuffleFlag;

		case 2:
			return canvas.optionGame2 != autoFlag;

		case 6:
			return canvas.optionGame6 != drawFlag;

		case 7:
			return canvas.optionGame7 != soundFlag;

		case 8:
			return canvas.optionGame8 != rotateFlag;

		default:
			return false;
		}
	}

	/**
	 * Builds pause screens 7 to 9; every activation on them is forwarded to the canvas because
	 * remoteMode is set.
	 */
	public final void setPauseScreen(int screen)
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		int game = canvas.currentGame;
		screenId = screen;
		reset();
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		scoreRow = -1;
		pauseSoundRow = -1;
		pauseDebugRow = -1;
		remoteMode = true;
		switch(screen)
		{
		case 7:
		{
			int top;
			if(SolitaireCanvas.screenHeight > 145)
			{
				setHeaderText(ResourceLoader.getString(1 + game));
				top = 18;
			}
			else
				top = 5;
			// Six 13-pixel rows (78 pixels) are centred between the top and 21 pixels above the
			// bottom.
			int y = top + (SolitaireCanvas.screenHeight - top - 21 - 78) / 2;
			selectedItem = addItem(1, 1, 54, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
			y += 13;
			addItem(1, 1, 55, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
			y += 13;
			addItem(1, 1, 56, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
			y += 13;
			pauseSoundRow = addItemWithFlag(1, 1, 59, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true, false);
			y += 13;
			pauseDebugRow = addItemWithFlag(1, 1, 57, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true, false);
			addItem(1, 1, 61, SolitaireCanvas.screenWidth / 2, y + 13, itemW, itemH, 1, true);
			break;
		}

		case 8:
		{
			int top;
			if(SolitaireCanvas.screenHeight > 145)
			{
				setHeaderText(ResourceLoader.getString(1 + game));
				top = 18;
			}
			else
				top = 5;
			int scoreHeight = fonts[3].lineHeight * 3 / 2;
			addItemWithValue(1, 100, 125, SolitaireCanvas.screenWidth / 2, top + (scoreHeight - fonts[3].lineHeight) / 2, -1, -1, 17, false, Integer.toString(canvas.score));
			int tableY = top + scoreHeight;
			int tableHeight = SolitaireCanvas.screenHeight * 25 / 100;
			addItem(1, 19, -1, 8, tableY + (tableHeight - fonts[0].lineHeight * 4) / 2, -1, -1, 17, false);
			int y = tableY + tableHeight + 5;
			int space = SolitaireCanvas.screenHeight - y - 28;
			// The two lower rows share the space above the footer with a step of at most 13
			// pixels.
			int step = Math.min(13, space / 2);
			y += (space - step * 2) / 2;
			pauseDebugRow = addItemWithFlag(1, 1, 57, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 17, true, false);
			y += step;
			addItem(1, -1, 122, SolitaireCanvas.screenWidth / 2 - 20, y, -1, -1, 17, false);
			selectedItem = scoreRow = addItemWithFlag(1, 12, -1, SolitaireCanvas.screenWidth / 2 + 20, y, itemW, itemH, 17, true, false);
			int continueItem = addItem(1, 1, 123, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight - 28, itemW, itemH, 17, true);
			// round the maximum down to a whole number of steps
			int maxValue = 0;
			// setScoreRange must supply a positive step first; with step 50 and max 230, this loop
			// settles on 200.
			while(maxValue + scoreStep <= scoreMax)
				maxValue += scoreStep;
			scoreMax = maxValue;
			// If not even one step fits, e.g. max 30 with step 50, the score row is disabled and
			// the continue row selected.
			if(scoreMax < scoreStep)
			{
				selectedItem = continueItem;
				itemData[scoreRow][3] = 0;
			}
			score = 0;
			break;
		}

		case 9:
			addItem(2, 33, 149, SolitaireCanvas.screenWidth / 2, (SolitaireCanvas.screenHeight - 42) / 2, SolitaireCanvas.screenWidth - 4, -1, 3, false);
			confirmButtons(44, 45, true);
			break;

		default:
			break;
		}
		// Sets both state rows to the current sound and debug state and decides whether the score
		// row is selectable.
		refreshPauseRows();
		drawMode = 0;
		drawScreen(SolitaireCanvas.backGraphics);
		drawMode = 1;
	}

	/**
	 * Keeps pause rows in step with sound and debug state; outside debug mode the score returns to
	 * 0 and its row can only be chosen when at least one step fits.
	 */
	public final void refreshPauseRows()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		if(pauseSoundRow != -1)
		{
			itemData[pauseSoundRow][2] = SoundPlayer.isEnabled() ? 59 : 60;
			markDirty();
		}
		if(pauseDebugRow != -1)
		{
			boolean debug = canvas.debugMode;
			itemData[pauseDebugRow][2] = debug ? 57 : 58;
			markDirty();
			if(scoreRow != -1)
			{
				if(!debug)
					score = 0;
				itemData[scoreRow][3] = debug && scoreMax >= scoreStep ? 1 : 0;
				markDirty();
			}
		}
	}

	/**
	 * Must be called before screen 8 is built, which rounds scoreMax down to a multiple of step.
	 */
	public final void setScoreRange(int max, int step)
	{
		scoreMax = max;
		scoreStep = step;
	}

	/**
	 * Builds the slot list (20) and the slot detail screens (21 to 25).
	 */
	public final void setStatsScreen(int screen)
	{
		screenId = screen;
		itemCount = 0;
		reset();
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		int contentTop = 18 + SolitaireCanvas.screenHeight * 42 / 100;
		int lineHeight = ResourceLoader.getSpriteSets()[3].lineHeight;
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		switch(screen)
		{
		case 20:
		{
			setHeader(51);
			int dotX = SolitaireCanvas.screenWidth / 4;
			int labelX = SolitaireCanvas.screenWidth / 2;
			int listHeight = SolitaireCanvas.screenHeight - 18 - 21;
			if(SolitaireCanvas.screenHeight > 145)
				listHeight -= fonts[2].lineHeight * 3;
			// Five slot rows share the list height; each sits half a step into its band.
			int step = listHeight / 5;
			int[] slotNames = {72, 73, 74, 75, 76};
			int y = 18 + (listHeight - step * 5) / 2 + step / 2;
			for(int s = 0; s < 5; ++s)
			{
				// Each row stores the icon frame for its slot and level, and an unlocked slot also
				// gets a sparkle over its icon.
				int item = addItemWithValue(1, 13, slotNames[s], labelX, y, itemW, itemH, 4, true, new Integer(getItemIndex(s, canvas.slotValues[s])));
				if(s == 0)
					selectedItem = item;
				if(canvas.slotValues[s] != -1)
				{
					FrameImage dot = resources.getImage(42);
					addEffect(dotX, y + fonts[3].lineHeight / 2 - 2, dot.width, dot.height, 6);
				}
				y += step;
			}
			if(SolitaireCanvas.screenHeight > 145)
			{
				int infoWidth = SolitaireCanvas.screenWidth - 18;
				addItem(0, 30, -1, 9, y, infoWidth, -1, 0, false);
				int infoHeight = SolitaireCanvas.screenHeight - y - 14;
				y += 5;
				// The info row is dynamic because drawScreen rewrites its text for the selected
				// slot.
				infoTextRow = addItemWithFlag(2, 32, -1, SolitaireCanvas.screenWidth / 2, y, infoWidth, infoHeight, 3, false, false);
			}
			break;
		}

		case 21:
		{
			setupSlotScreen(0);
			int type;
			long time;
			// With no recorded time the value is shown as zero in the grey variant.
			if(canvas.slot0Time != -1L)
			{
				type = 100;
				time = canvas.slot0Time;
			}
			else
			{
				type = 101;
				time = 0L;
			}
			int blockHeight = lineHeight * 2 + 5;
			int area = SolitaireCanvas.screenHeight * 26 / 100;
			// The two lines sit in the bottom 26% of the screen, above the 14-pixel footer, or
			// start higher if they need more room.
			int y = SolitaireCanvas.screenHeight - 14 - Math.max(area, blockHeight) + (area - blockHeight) / 2;
			addItemWithValue(1, type, 126, 8, y, -1, -1, 64, false, formatTime(time, false));
			y += lineHeight + 5;
			addItemWithValue(1, 100, 127, 8, y, -1, -1, 64, false, formatTime(canvas.slot0TotalTime, false));
			break;
		}

		case 22:
		{
			setupSlotScreen(1);
			int smallLine = ResourceLoader.getSpriteSets()[0].lineHeight;
			// Small screens gain 18 pixels by dropping the header on this screen.
			if(SolitaireCanvas.screenHeight < 128)
				contentTop -= 18;
			int space = SolitaireCanvas.screenHeight - contentTop - 14;
			int step = Math.max(Math.min(space / 6, smallLine + 5), smallLine - 2);
			int top = contentTop + (space - 6 * step) / 2;
			// Two passes over the twelve games: the first adds games with no wins in font 1, the
			// second games with wins in font 0, in two columns of six.
			for(int n = 0; n < 24; ++n)
			{
				int gameIndex = n % 12;
				int type;
				if(canvas.winCounts[gameIndex] == 0 && n < 12)
					type = 16;
				else
				{
					if(canvas.winCounts[gameIndex] <= 0 || n < 12)
						continue;
					type = 17;
				}
				int x;
				int row;
				if(gameIndex < 6)
				{
					x = SolitaireCanvas.screenWidth / 4;
					row = gameIndex;
				}
				else
				{
					x = 3 * SolitaireCanvas.screenWidth / 4;
					row = gameIndex - 6;
				}
				addItem(1, type, 1 + gameIndex, x, top + row * step, -1, -1, 1, false);
			}
			break;
		}

		case 23:
		{
			setupSlotScreen(2);
			int area = SolitaireCanvas.screenHeight * 26 / 100;
			int y = SolitaireCanvas.screenHeight - 14 - Math.max(area, lineHeight) + (area - lineHeight) / 2;
			addItemWithValue(1, 100, 128, 8, y, -1, -1, 64, false, Integer.toString(canvas.slot2Value));
			break;
		}

		case 24:
		{
			setupSlotScreen(3);
			int graphTop = contentTop;
			if(SolitaireCanvas.screenHeight > 145)
			{
				// The chart width is the background image plus nine 7-pixel slices overlapping by
				// one, i.e. 63 extra pixels plus 1.
				int graphWidth = resources.getImage(25).width + 63 + 1;
				int graphHeight = resources.getImage(25).height;
				addItem(0, 26, -1, (SolitaireCanvas.screenWidth - graphWidth) / 2, graphTop + 2, graphWidth, graphHeight, 0, false);
				graphTop += graphHeight;
			}
			int area = SolitaireCanvas.screenHeight - graphTop - 14;
			int y = SolitaireCanvas.screenHeight - 14 - Math.max(area, lineHeight) + (area - lineHeight) / 2;
			addItemWithValue(1, 100, 132, 8, y, -1, -1, 64, false, Integer.toString(canvas.slot3Percent) + " %");
			y += lineHeight + 1;
			addItemWithValue(1, 100, 133, 8, y, -1, -1, 64, false, Integer.toString(canvas.winPercent(0)) + " %");
			break;
		}

		case 25:
		{
			setupSlotScreen(4);
			int area = SolitaireCanvas.screenHeight * 26 / 100;
			int y = SolitaireCanvas.screenHeight - 14 - Math.max(area, lineHeight) + (area - lineHeight) / 2;
			addItemWithValue(1, 100, 129, 8, y, -1, -1, 64, false, Integer.toString(canvas.slot4Value));
			break;
		}

		default:
			break;
		}
		drawMode = 0;
		drawScreen(SolitaireCanvas.backGraphics);
		drawMode = 1;
	}

	/**
	 * Adds the shared top of a slot screen: header, level icon, level name and wrapped
	 * description.
	 */
	private void setupSlotScreen(int slot)
	{
		addBackground();
		int top;
		// On screens under 128 pixels slot 1 drops the header to make room for its list.
		if(SolitaireCanvas.screenHeight < 128 && slot == 1)
			top = 1;
		else
		{
			setHeaderText("\"" + ResourceLoader.getString(72 + slot) + "\" " + ResourceLoader.getString(131));
			top = 18;
		}
		int iconHeight = resources.getImage(42).height;
		int lineHeight = fonts[0].lineHeight;
		int y = top + Math.max(1, (SolitaireCanvas.screenHeight * 22 / 100 - (iconHeight + lineHeight)) / 2);
		int level;
		// A locked slot (-1) shows a plain icon; an unlocked one gets a sparkle through
		// addSpriteItem.
		if((level = SolitaireCanvas.instance.slotValues[slot]) == -1)
			addItemWithValue(0, 29, 42, SolitaireCanvas.screenWidth / 2, y, -1, -1, 17, false, new Integer(getItemIndex(slot, level)));
		else
			addSpriteItem(0, 29, 42, SolitaireCanvas.screenWidth / 2, y, 17, false, new Integer(getItemIndex(slot, level)));
		y += iconHeight;
		if(level != -1)
			addItem(1, 17, 77 + getItemOffset(slot, level), SolitaireCanvas.screenWidth / 2, y, -1, -1, 1, false);
		else
			addItem(1, 16, 130, SolitaireCanvas.screenWidth / 2, y, -1, -1, 1, false);
		y += lineHeight + 1;
		// The description takes three lines or 20% of the height, whichever is smaller, and is
		// centred in it.
		int textHeight = Math.min(SolitaireCanvas.screenHeight * 20 / 100, lineHeight * 3);
		y += (textHeight - lineHeight * 3) / 2;
		addItemWithValue(2, 32, -1, SolitaireCanvas.screenWidth / 2, y, SolitaireCanvas.screenWidth - 10, textHeight, 3, false, getItemLabel(slot, level));
	}

	/**
	 * Builds the info menu (30), the game list (31), the about page (32) and text pages (33).
	 */
	public final void setInfoScreen(int screen, int selectedIndex)
	{
		screenId = screen;
		reset();
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		switch(screen)
		{
		case 30:
		{
			clearScreen();
			int step = Math.min(13, (SolitaireCanvas.screenHeight - cornerYOffset - 14) / 3);
			int y = cornerYOffset + (SolitaireCanvas.screenHeight - cornerYOffset - 14 - step * 3) / 2;
			selectedItem = addItem(1, 1, 69, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
			y += step;
			addItem(1, 1, 70, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
			addItem(1, 1, 71, SolitaireCanvas.screenWidth / 2, y + step, itemW, itemH, 1, true);
			break;
		}

		case 31:
		{
			setHeader(69);
			int listHeight = SolitaireCanvas.screenHeight - 28 - 14 - 5;
			// The list holds 12 entries and is dynamic so cursor moves repaint it.
			selectedItem = storeItem(1, 0, 13, SolitaireCanvas.screenWidth / 2, 28, SolitaireCanvas.screenWidth, listHeight, 17, true, false, new Integer(12));
			int visible = listHeight / 13;
			// The bar's total is 12 + visible - 1, so scrollPos can reach the cursor of the last
			// entry.
			addScrollBar(12 + visible - 1, visible, false);
			cursorIndex = selectedIndex;
			pageSize = listHeight / 13;
			pageStart = 0;
			// Scrolls to the preselected entry.
			setScrollPos(cursorIndex);
			break;
		}

		case 32:
		{
			setHeader(65);
			// The about page formats the application property into string 237.
			String build = ((MIDlet) Top12Solitaire.instance).getAppProperty("Reaxion-Build");
			addTextPage(ResourceLoader.formatString(237, new Object[]{build}), 1);
			break;
		}

		case 33:
			setHeader(52);
			addTextPage(ResourceLoader.getString(selectedIndex), 4);
			break;

		default:
			break;
		}
		drawMode = 0;
		drawScreen(SolitaireCanvas.backGraphics);
		drawMode = 1;
	}

	/**
	 * Wraps the text once and stores the lines as a dynamic scrolled row, with a scroll bar
	 * covering the lines that fit the page.
	 */
	private void addTextPage(String text, int anchor)
	{
		BitmapFont font = ResourceLoader.getSpriteSets()[3];
		int height = SolitaireCanvas.screenHeight - 30;
		int width = SolitaireCanvas.screenWidth - 25;
		String[] lines = font.wrapText(text, width);
		int visible = height / font.lineHeight;
		// Centred text starts at the middle of the text column, left text at x 10.
		storeItem(2, 35, -1, (anchor & 1) != 0 ? 10 + width / 2 : 10, 19, width, height, anchor, false, false, lines);
		selectedItem = addPageRange(lines.length, visible, false);
	}

	/**
	 * Returns true while the canvas is busy or loading is still in progress; once loading finishes
	 * it computes the layout, loads the logo image and shows the sound prompt, returning false.
	 */
	public final boolean prepare()
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		if(canvas.isBusy())
			return true;
		if(resources.loadResources(true))
			return true;
		layoutMetrics();
		resources.getImage(26).load();
		canvas.showScreen(4, -1, -1);
		return false;
	}

	private void openMainMenu()
	{
		resources.loadResources(false);
		showMenu(-1, 0);
	}

	/**
	 * On the sound prompt a type-15 command sets sound on only for the yes button (44) before the
	 * menu opens; a back command pauses instead.
	 */
	private boolean handleKeyAction(int commandType, int commandId)
	{
		switch(commandType)
		{
		case 15:
			SoundPlayer.setEnabled(commandId == 44);
			openMainMenu();
			return true;

		case 20:
			// Commands other than back or 1009 open the menu only from the splash screen.
			if(commandId != 1009 && commandId != 15)
			{
				if(SolitaireCanvas.instance.getCurrentScreen() == 1)
				{
					openMainMenu();
					return true;
				}
				break;
			}
			SolitaireCanvas.instance.pauseGame();
			return true;

		default:
			break;
		}
		return false;
	}

	/**
	 * Shows a single drawn row and records the start time that updateSplash checks.
	 */
	public final void showSplash()
	{
		timeoutStart = -1L;
		screenId = 1;
		savedItemCount = -1;
		selectedItem = -1;
		itemCount = 0;
		addItemWithFlag(0, 28, -1, -1, -1, -1, -1, 0, false, false);
		timeoutStart = SolitaireCanvas.getTime();
	}

	/**
	 * After 2000 ms of canvas time the splash opens the main menu and disarms the timeout so it
	 * fires once.
	 */
	public final void updateSplash()
	{
		drawMode = 1;
		if(timeoutStart != -1L && SolitaireCanvas.getTime() - timeoutStart >= 2000L)
		{
			openMainMenu();
			timeoutStart = -1L;
		}
	}

	/**
	 * Background, logo at the left with a second image at the right on the same line, then title
	 * at 42% of the height and subtitle centred below it, kept 3 pixels above the bottom.
	 */
	private void drawMenuFrame(Graphics gfx)
	{
		drawBackground(gfx);
		FrameImage logo = resources.getImage(26);
		FrameImage title = resources.getImage(36);
		FrameImage subtitle = resources.getImage(35);
		int titleY = SolitaireCanvas.screenHeight * 42 / 100;
		int logoY = 6 + Math.max(0, (titleY - 6) / 2 - logo.height / 2);
		int subtitleY = Math.min(SolitaireCanvas.screenHeight - 3, titleY + title.height + (SolitaireCanvas.screenHeight - (titleY + title.height) - 3) / 2 + subtitle.height / 2);
		logo.drawAnchored(gfx, 6, logoY, 20);
		resources.getImage(27).drawAnchored(gfx, SolitaireCanvas.screenWidth - 5, logoY, 24);
		logo.drawAnchored(gfx, 6, logoY, 20);
		title.drawAnchored(gfx, SolitaireCanvas.screenWidth / 2, titleY, 17);
		subtitle.drawAnchored(gfx, SolitaireCanvas.screenWidth / 2, subtitleY, 33);
	}

	/**
	 * Resets scrolling and adds a scroll bar row at the right edge; the bar is half the width of
	 * its source image, which holds track and thumb side by side.
	 */
	private int addScrollBar(int total, int visible, boolean selectable)
	{
		scrollOffset = 0;
		scrollPos = 0;
		totalCount = total;
		visibleCount = visible;
		scrollBarWidth = resources.getImage(22).width / 2;
		return addItemWithFlag(0, 27, -1, SolitaireCanvas.screenWidth - scrollBarWidth, 18, scrollBarWidth, SolitaireCanvas.screenHeight - 18, 0, selectable, false);
	}

	/**
	 * Tiles the track from the right half of the image and the thumb from the left, each with
	 * 8-pixel end caps; thumb size is the visible share of the height, e.g. 150 pixels, 10 of 20
	 * rows gives 75.
	 */
	private void drawScrollBar(Graphics gfx)
	{
		FrameImage img = resources.getImage(22);
		int x = SolitaireCanvas.screenWidth - scrollBarWidth;
		int top = hasHeader ? 17 : 0;
		int height = SolitaireCanvas.screenHeight - top;
		img.drawTiled(gfx, x, top, scrollBarWidth, 8, scrollBarWidth, 0, scrollBarWidth, 8);
		img.drawTiled(gfx, x, top + 8, scrollBarWidth, height - 8 - 8, scrollBarWidth, 8, scrollBarWidth, 6);
		img.drawTiled(gfx, x, top + height - 8, scrollBarWidth, 8, scrollBarWidth, 14, scrollBarWidth, 8);
		int thumbHeight = height * visibleCount / totalCount;
		int thumbY = height * scrollOffset / totalCount + top;
		img.drawTiled(gfx, x, thumbY, scrollBarWidth, 8, 0, 0, scrollBarWidth, 8);
		img.drawTiled(gfx, x, thumbY + 8, scrollBarWidth, thumbHeight - 8 - 8 + 1, 0, 8, scrollBarWidth, 6);
		img.drawTiled(gfx, x, thumbY + thumbHeight - 8 + 1, scrollBarWidth, 8, 0, 14, scrollBarWidth, 8);
	}

	/**
	 * The lower bound is checked last. When totalCount is smaller than visibleCount, the position
	 * ends up 0 rather than negative.
	 */
	private void clampScroll()
	{
		if(scrollPos > totalCount - visibleCount)
			scrollPos = totalCount - visibleCount;
		if(scrollPos < 0)
			scrollPos = 0;
		scrollOffset = scrollPos;
	}

	/**
	 * Only an actual change of position marks the screen for repaint.
	 */
	private void setScrollPos(int pos)
	{
		int oldPos = scrollPos;
		scrollPos = pos;
		clampScroll();
		if(oldPos != scrollPos)
			drawMode = 1;
	}

	/**
	 * Background plus, on tall screens, the logo pair with sparkles placed above cornerYOffset.
	 */
	private void clearScreen()
	{
		addBackground();
		if(SolitaireCanvas.screenHeight > 145)
		{
			addSpriteItem(0, -1, 26, 6, cornerYOffset, 32, false, null);
			addSpriteItem(0, -1, 27, SolitaireCanvas.screenWidth - 5, cornerYOffset - resources.getImage(26).height, 24, false, null);
		}
	}

	/**
	 * Two static rows: the centred background image and a full-screen frame.
	 */
	private void addBackground()
	{
		addItem(0, -1, 20, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, 0, 0, 3, false);
		addItem(0, 20, -1, 0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight, 0, false);
		hasHeader = false;
	}

	private void setHeader(int resId)
	{
		addBackground();
		addHeaderBar(resId);
		hasHeader = true;
	}

	private void addHeaderBar(int resId)
	{
		addItem(0, 21, resId, 0, 0, SolitaireCanvas.screenWidth, 18, 0, false);
	}

	private void setHeaderText(String text)
	{
		addItemWithValue(0, 21, -1, 0, 0, SolitaireCanvas.screenWidth, 18, 0, false, text);
	}

	/**
	 * A locked selector is static and not selectable; an unlocked one is dynamic and selectable,
	 * so it repaints while the game changes.
	 */
	private int addGameSelector(int game, boolean locked, int y)
	{
		selectedGame = game;
		showSelected = locked;
		return addItemWithFlag(0, 22, 30, 5, y, -1, -1, 0, !locked, locked);
	}

	/**
	 * Header, wrapped message from the resource id or text, and yes/no buttons 42 pixels from the
	 * bottom.
	 */
	private void addCommand(int titleId, int textId, boolean defaultYes, String text)
	{
		setHeader(titleId);
		int height = SolitaireCanvas.screenHeight - 18 - 42;
		addItemWithValue(2, 33, textId, SolitaireCanvas.screenWidth / 2, 18, SolitaireCanvas.screenWidth - 2, height, 3, false, text);
		confirmButtons(44, 45, defaultYes);
	}

	/**
	 * Yes and no rows 13 pixels apart; the default selection picks one of them.
	 */
	private void confirmButtons(int yesId, int noId, boolean defaultYes)
	{
		int y = SolitaireCanvas.screenHeight - 42;
		FrameImage img = resources.getImage(41);
		int itemW = img.width;
		int itemH = img.height;
		int yesItem = addItem(1, 1, yesId, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
		y += 13;
		int noItem = addItem(1, 1, noId, SolitaireCanvas.screenWidth / 2, y, itemW, itemH, 1, true);
		selectedItem = defaultYes ? yesItem : noItem;
	}

	private int addPageRange(int total, int visible, boolean selectable)
	{
		return addScrollBar(total, visible, selectable);
	}

	private static void drawBackground(Graphics gfx)
	{
		resources.getImage(20).drawAnchored(gfx, SolitaireCanvas.screenWidth / 2, SolitaireCanvas.screenHeight / 2, 3);
		drawFrame(gfx, 0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight, 1);
	}

	/**
	 * Two horizontal dividers and two 3-pixel tiled sides, then four 9x9 corners anchored to the
	 * outer corners.
	 */
	public static void drawFrame(Graphics gfx, int x, int y, int width, int height, int style)
	{
		FrameImage img = resources.getImage(38);
		img.setPalette(style);
		drawDivider(gfx, x, y, width, style);
		drawDivider(gfx, x, y + height - 3, width, style);
		img.drawTiled(gfx, x, y, 3, height, 0, 0, 3, 7);
		img.drawTiled(gfx, x + width - 3, y, 3, height, 0, 0, 3, 7);
		int cornerSrcX = img.width - 9;
		img.drawRegion(gfx, x, y, 0, 7, 9, 9, 20);
		img.drawRegion(gfx, x + width, y, cornerSrcX, 7, 9, 9, 24);
		img.drawRegion(gfx, x, y + height, 0, 16, 9, 9, 36);
		img.drawRegion(gfx, x + width, y + height, cornerSrcX, 16, 9, 9, 40);
	}

	/**
	 * Draws a 3-pixel line from the bottom strip of image 38: caps of up to 58 pixels at each end
	 * and the middle tiled, e.g. width 200 gives caps of 58 and 84 tiled pixels, width 40 two caps
	 * of 20.
	 */
	private static void drawDivider(Graphics gfx, int x, int y, int width, int style)
	{
		FrameImage img = resources.getImage(38);
		img.setPalette(style);
		int imgWidth = img.width;
		int srcY = img.height - 3;
		int half = width / 2;
		int capWidth = half <= 58 ? half : 58;
		int srcX = 66 - capWidth;
		img.drawRegion(gfx, x, y, srcX, srcY, capWidth, 3, 20);
		img.drawRegion(gfx, x + width - capWidth, y, imgWidth - srcX - capWidth, srcY, capWidth, 3, 20);
		int middle;
		if((middle = width - capWidth * 2) > 0)
			img.drawTiled(gfx, x + capWidth, y, middle, 3, 61, srcY, 58, 3);
	}

	/**
	 * Three one-pixel columns, dark, light, dark, in the colour pair chosen by style.
	 */
	private static void drawColumnLine(Graphics gfx, int x, int y, int height, int style)
	{
		int[] darkColors = {3211264, 3145730, 0};
		int[] lightColors = {13524224, 16751616, 10854077};
		int bottom = y + height - 1;
		int dark = darkColors[style];
		int light = lightColors[style];
		gfx.setColor(dark);
		gfx.drawLine(x, y, x, bottom);
		gfx.drawLine(x + 2, y, x + 2, bottom);
		gfx.setColor(light);
		gfx.drawLine(x + 1, y, x + 1, bottom);
	}

	/**
	 * Maps a game and the canvas's option flags to a variantStats row; game 0 spans rows 7 to 14
	 * over three flags, game 1 rows 1 to 4, and games without options have one row each.
	 */
	public static int getVariantIndex(int game)
	{
		SolitaireCanvas canvas = SolitaireCanvas.instance;
		switch(game)
		{
		case 0:
			if(canvas.optionGame0A)
			{
				if(canvas.optionGame0C)
				{
					if(canvas.optionGame0B)
						return 13;
					return 14;
				}
				if(canvas.optionGame0B)
					return 11;
				return 12;
			}
			if(canvas.optionGame0C)
			{
				if(canvas.optionGame0B)
					return 9;
				return 10;
			}
			if(canvas.optionGame0B)
				return 7;
			return 8;

		case 1:
			if(canvas.optionGame1B)
			{
				if(canvas.optionGame1A)
					return 4;
				return 3;
			}
			if(canvas.optionGame1A)
				return 2;
			return 1;

		case 2:
			if(canvas.optionGame2)
				return 16;
			return 15;

		case 3:
			return 23;

		case 4:
			return 22;

		case 5:
			return 0;

		case 6:
			if(canvas.optionGame6)
				return 6;
			return 5;

		case 7:
			if(canvas.optionGame7)
				return 18;
			return 17;

		case 8:
			if(canvas.optionGame8)
				return 20;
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
	 * Each slot has its level count plus one entries, the extra one for the locked state -1; e.g.
	 * if slot 0 had 3 levels, slot 1 level 0 maps to 1 + 4 = 5.
	 */
	public static int getItemIndex(int slot, int level)
	{
		int index = level + 1;
		for(int i = 0; i < slot; ++i)
			index += ResourceLoader.slotLevelCounts[i] + 1;
		return index;
	}

	/**
	 * Like getItemIndex but without the locked entry, so level 0 of slot 0 is offset 0.
	 */
	public static int getItemOffset(int slot, int level)
	{
		int offset = level;
		for(int i = 0; i < slot; ++i)
			offset += ResourceLoader.slotLevelCounts[i];
		return offset;
	}

	/**
	 * Before the last level it formats the slot's template with the next level's name and cost,
	 * and for slot 1 also the cost minus current progress; at the last level it returns the slot's
	 * fixed text.
	 */
	public static String getItemLabel(int slot, int level)
	{
		if(level < ResourceLoader.slotLevelCounts[slot] - 1)
		{
			String cost = Integer.toString(ResourceLoader.slotLevelCosts[slot][level + 1]);
			Object[] args;
			if(slot == 1)
			{
				String remaining = Integer.toString(ResourceLoader.slotLevelCosts[slot][level + 1] - SolitaireCanvas.instance.getSlot1Progress());
				args = new Object[3];
				args[0] = ResourceLoader.getString(77 + getItemOffset(slot, level + 1));
				args[1] = cost;
				args[2] = remaining;
			}
			else
			{
				args = new Object[2];
				args[0] = ResourceLoader.getString(77 + getItemOffset(slot, level + 1));
				args[1] = cost;
			}
			return ResourceLoader.formatString(95 + slot, args);
		}
		return ResourceLoader.getString(100 + slot);
	}

	/**
	 * E.g. 3,725,000 ms gives 1:02:05; compact mode drops hours and wraps minutes at 100, giving
	 * 62:05.
	 */
	public static String formatTime(long time, boolean compact)
	{
		StringBuffer buffer = new StringBuffer();
		int hours, minutes, seconds;

		hours = (int) (time / 3600000L);
		minutes = (int) (time / 60000L % (compact ? 100 : 60));
		seconds = (int) (time / 1000L % 60L);
		if(!compact && hours > 0)
			buffer.append(hours).append(":");
		if(minutes < 10)
			buffer.append("0");
		buffer.append(minutes).append(":");
		if(seconds < 10)
			buffer.append("0");
		buffer.append(seconds);
		return buffer.toString();
	}
}
