/*
 * Lays out, paints and animates the card piles of a solitaire board on the shared back buffer, and
 * also runs the step-by-step tutorial and the move hints. resetLayout builds the per-pile arrays
 * and places each pile on a grid. setCellState and updateCell then fill cellBounds with per-card
 * offsets. refreshCell clips the back buffer to a pile's extent, repaints the background through
 * canvas.paintFrame and redraws the cards with drawCell and drawSprite. The hint builders fill
 * chosenIds and chosenIndexes and pass them to highlight or the flash fields, which set per-card
 * weights that pick the normal or shaded image set. Flying cards live in 32 ring slots: addSprite
 * and spawnSprite fill them, tickSprites moves them, updateDraw queues draw items and paint draws
 * them in two passes. loadCommonSprites must finish without interruption before any layout,
 * because it is what sets cellWidth and cellHeight.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is static, so every instance shares the same board, sprite images and layout arrays,
 * and the constructor overwrites the shared references each time it runs.
 */
public final class BoardView {
  private static GameScreen canvas;
  private static SolitaireState levelData;
  private static SolitaireCanvas platform;
  private static ResourceLoader tutorialData;
  /**
   * Per pile, [0] holds the x offsets and [1] the y offsets of every card slot, relative to
   * positions[pile]; each row is getPileSize long so slots above the current top also have a spot.
   */
  public static int[][][] cellBounds;
  /**
   * Indexed by platform.difficulty in drawCell to colour the extra edge lines of stacked piles.
   */
  private static int[] colors = { 11264, 3278848, 72486 };
  /**
   * drawCell alternates these two colours line by line for the stripes below a type 0 pile.
   */
  private static int[] stripeColors = { 5832704, 460551 };
  /**
   * Per pile card count used for drawing instead of levelData.cardCounts; -1 means no override.
   * startDrop sets it so the cards from the dropped index upward are not drawn.
   */
  public int[] overrides;
  /**
   * Per-card weight. 0 draws the normal images and any other value draws the shaded set; initCell
   * starts every slot at 256, so piles draw shaded until a hint pass resets them.
   */
  public int[][] weights;
  /**
   * Per pile index of the card updateCell keeps readable when it has to squeeze a fan; -1 or an
   * index past the current count falls back to the top card.
   */
  public int[] selected;
  /**
   * Per pile decoration of the empty-pile marker: 0 draws none, 1 draws cornerRegions[0], and n
   * above 1 also draws cornerRegions[n-1].
   */
  public int[] states;
  /**
   * Holds setCellState's second argument; for type 2 piles this is the first slot of the
   * three-card fan cycle.
   */
  public int[] counts;
  /**
   * Set by updateCell when a type 1 pile did not fit even with 2-pixel face-down spacing, so the
   * face-up cards were squeezed around the selected one.
   */
  public boolean[] visited;
  /**
   * Per pile layout type from levelData.getPileType: 0 stacks every card at one spot, 1 fans
   * downward, 2 fans the last three sideways, 3 keeps card 0 and stacks the rest 9 pixels lower,
   * and 4 lays 28 slots out as a seven-row pyramid.
   */
  public static int[] types;
  /**
   * When true, updateCell leaves the pile's offsets as they are.
   */
  public static boolean[] dirty;
  /**
   * Screen position of each pile's first card slot; a negative y makes refreshCell skip the pile
   * entirely.
   */
  public static int[][] positions;
  /**
   * Whole tutorial file kept in memory after the first read; it is marked at offset 0 so reset
   * rewinds it for each step.
   */
  public static ByteArrayInputStream tutorialStream = null;
  private static FrameImage cardBack;
  private static FrameImage cardFront;
  private static FrameImage rankDigits;
  private static FrameImage rankDigitsAlt;
  private static FrameImage bigSuits;
  private static FrameImage smallSuits;
  private static FrameImage cardBackShaded;
  private static FrameImage cardFrontShaded;
  private static FrameImage rankDigitsShaded;
  private static FrameImage rankDigitsAltShaded;
  private static FrameImage bigSuitsShaded;
  private static FrameImage smallSuitsShaded;
  public static FrameImage cursorSprite;
  public static FrameImage cursorAltSprite;
  public FrameImage markerSprite;
  public FrameImage markerSelSprite;
  public static FrameImage extraSprite;
  public static int cellWidth;
  public static int cellHeight;
  /**
   * Set once the tutorial is leaving; loadSprites does nothing while it is true.
   */
  public static boolean running = false;
  private int pageIndex;
  private boolean hasPrevious;
  /**
   * Tutorial step on the current page; -1 is the intro deal, even steps show text and odd steps
   * run a scripted action.
   */
  public static int step;
  /**
   * Row of ResourceLoader.actionTable currently scripted; each row holds six shorts.
   */
  private int segment;
  /**
   * Play times that gate scripted actions; -1 means not running. timerStart delays the preview,
   * holdStart the actual move and waitStart the hint clear.
   */
  private long timerStart;
  private long holdStart;
  private long waitStart;
  private boolean stepFlag;
  /**
   * The 35-entry animation arrays are shared by three users: entries 0 to 31 belong to the sprite
   * slots of the same number, 32 to the drop marker and 34 to the cursor.
   */
  public int[] frameCount = new int[35];

  public int[] spriteIds = new int[35];

  public int[] ownerIds = new int[35];

  public boolean[] active = new boolean[35];

  public boolean[] looping = new boolean[35];

  public boolean[] finished = new boolean[35];

  public boolean[] reversed = new boolean[35];

  public int[] frameIndex = new int[35];

  /**
   * Position inside the frame/time tables used by advanceByTable; stepFrame resets it to 0.
   */
  public int[] keyIndex = new int[35];

  public long[] lastTimes = new long[35];

  /**
   * Piles, with matching card indexes (or null for whole piles), that updateHints lights up;
   * hintCount entries are valid.
   */
  public int[] hintPiles;

  public int[] hintIndexes;

  public int hintCount;

  public int hintPass;

  /**
   * Piles and card indexes that updateFlash blinks; null when no flash is running.
   */
  public int[] flashPiles = null;

  public int[] flashIndexes = null;

  public int flashCount;
  public int flashStep;
  public long lastFlashTime;
  public int selectIndex;
  public int selectCount;
  /**
   * Scratch lists shared by every hint builder; they hold at most 52 entries and the last
   * builder's contents are what highlight and flash keep referring to.
   */
  public int[] chosenIds = new int[52];
  public int[] chosenIndexes = new int[52];
  /**
   * Scratch marks for updateHints: 0 shades a whole pile, 1 lights a whole pile, -1 means per-card
   * marks in cardMarks apply.
   */
  public static int[] pileMarks = new int[52];
  /**
   * Indexed by card id, so card ids must stay below 104.
   */
  public static boolean[] cardMarks = new boolean[104];
  /**
   * Ring start of the 32 sprite slots; tickSprites and updateDraw walk the slots from here and
   * wrap.
   */
  public int head;
  /**
   * Drop animation phase: 0 none, 1 marker animating, 2 marker finished and pile override cleared.
   */
  public int mode;
  /**
   * Kind of each sprite slot; -1 marks a free slot. Kinds 2002 to 2004 also run a flip animation
   * from image 13 in the animation entry of the same index.
   */
  public int[] spriteKinds = new int[35];
  public int[][] spriteFrames = new int[35][];
  public int[][][] spriteBounds = new int[35][][];
  public int[] spriteFrameCounts = new int[35];
  public int[] spriteTimes = new int[35];
  public int[] spriteDelays = new int[35];
  public boolean[] warned = new boolean[35];
  /**
   * Lift phase used by tickSprites and advanceSprite: 1 rising, 4 settling, 3 settled, 5 arrival
   * already reported.
   */
  public int[] spriteStates = new int[35];
  public int[][] spritePositions = new int[35][2];
  public int[] cursorPos = new int[2];
  /**
   * Vertical lift of each sprite in pixels; it also sets the shadow width in paint.
   */
  public int[] spriteOffsets = new int[35];
  /**
   * Start point, and either the target point (advanceSprite) or a per-tick velocity (stepSprites),
   * of each sprite.
   */
  public int[][] startPos = new int[35][2];
  public int[][] endPos = new int[35][2];
  /**
   * Progress along the path: advanceSprite interpolates in 64ths and stepSprites uses it as a tick
   * counter.
   */
  public int[] progress = new int[35];
  public int[] durations = new int[35];
  public int dropPile;
  /**
   * Queue of points that updateDraw fills and paint consumes; it holds 32 items, each with a type
   * in drawTypes and a slot in drawIds.
   */
  public int[][] drawItems = new int[32][2];
  public int[] drawTypes = new int[32];
  public int[] drawIds = new int[32];
  public int drawCount;

  /**
   * Caches the shared game screen, board state, platform object and sprite bank in static fields
   * for all later calls.
   */
  public BoardView(GameScreen paramGameScreen) {
    canvas = paramGameScreen;
    levelData = SolitaireCanvas.getState();
    platform = SolitaireCanvas.instance;
    tutorialData = SolitaireCanvas.getSpriteBank();
  }

  /**
   * Allocates the pile's offset rows and weights at full capacity before setCellState writes into
   * them, because setCellState and the refreshCell it calls both read cellBounds. The pile then
   * gets fixed offsets with a count of 0 and a fan layout without a forced redraw.
   */
  private void initCell(int paramInt) {
    int i = levelData.getPileSize(paramInt);

    cellBounds[paramInt] = new int[2][i];

    this.weights[paramInt] = new int[i];

    for (int m = 0; m < i; m++) {
      this.weights[paramInt][m] = 256;
    }
    setCellState(paramInt, 0, -1);
    updateCell(paramInt, false);
  }

  /**
   * Returns the selected card if it is below the current count, otherwise the top; for example
   * selected 5 in a pile of 4 cards yields the top index.
   */
  private int currentIndex(int paramInt) {
    if ((this.selected[paramInt] >= 0) && (this.selected[paramInt] < levelData.cardCounts[paramInt]))
      return this.selected[paramInt];
    return levelData.topIndex(paramInt);
  }

  /**
   * Draws one pile into g using its offsets, clipping against g's current clip only for type 1.
   * When paramBoolean is true, fanned piles draw only their last card, as used for quick redraws.
   * A pile with no cards, other than a pyramid, draws the marker image instead.
   */
  private void drawCell(int paramInt, Graphics paramGraphics, boolean paramBoolean) {
    int[] arrayOfInt1 = cellBounds[paramInt][0];
    int[] arrayOfInt2 = cellBounds[paramInt][1];
    int j = positions[paramInt][0];
    int k = positions[paramInt][1];

    int m = paramGraphics.getClipX();
    int n = paramGraphics.getClipY();
    int i1 = paramGraphics.getClipWidth();
    int i2 = paramGraphics.getClipHeight();
    int i3 = platform.difficulty;
    int i4 = levelData.cardCounts[paramInt];
    // An override makes the pile look shorter, for example while a card is being dropped from it.
    if (this.overrides[paramInt] != -1) {
      i4 = this.overrides[paramInt];
    }
    if ((i4 > 0) || (types[paramInt] == 4)) {
      switch (types[paramInt]) {
      case 0:
      case 3: {
        // Only the top card is drawn, because all cards share one spot; type 3 also draws card 0
        // at its base and moves the edge-line origin 9 pixels down.
        int i5 = i4 - 1;
        int[] arrayOfInt3 = GameScreen.tmpB;
        arrayOfInt3[0] = j;
        arrayOfInt3[1] = k;

        if (types[paramInt] == 3) {
          int i6 = levelData.cards[paramInt][0];
          drawSprite(paramGraphics, j + arrayOfInt1[0], k + arrayOfInt2[0], i6, getWeight(paramInt, 0) != 0, 0);
          arrayOfInt3[1] += 9;
          if (i5 == 0)
            return;
        }
        int i6 = levelData.cards[paramInt][i5];
        drawSprite(paramGraphics, j + arrayOfInt1[i5], k + arrayOfInt2[i5], i6, getWeight(paramInt, i5) != 0, 0);

        // One extra right and bottom edge line per 13 cards, each shifted one pixel diagonally;
        // for example 26 cards draws two pairs of lines.
        int i7 = levelData.cardCounts[paramInt] / 13;
        int i8 = colors[i3];
        for (int i9 = 0; i9 < i7; i9++) {
          paramGraphics.setColor(i8);

          paramGraphics.drawLine(arrayOfInt3[0] + i9, arrayOfInt3[1] + cellHeight + i9, arrayOfInt3[0] + i9 + cellWidth,
              arrayOfInt3[1] + cellHeight + i9);

          paramGraphics.drawLine(arrayOfInt3[0] + cellWidth + i9, arrayOfInt3[1] + i9, arrayOfInt3[0] + cellWidth + i9,
              arrayOfInt3[1] + i9 + cellHeight - 1);
        }

        // The stripes start just below the last card, one line per full 13 cards; countCells gives
        // 0 for type 3, so only type 0 gets them.
        int i10 = arrayOfInt3[1] + arrayOfInt2[(i4 - 1)] + cellHeight;
        for (int i11 = countCells(paramInt) - 1; i11 >= 0; i11--) {
          paramGraphics.setColor(stripeColors[(i11 % 2)]);

          paramGraphics.drawLine(j, i10 + i11, j + cellWidth - 1, i10 + i11);
        }
        return;
      }
      case 1: {
        int i5 = i4 - 1;

        // The fan is drawn only if it overlaps the clip horizontally and starts above the clip
        // bottom, and nothing is drawn if its last card ends above the clip top.
        if ((j + arrayOfInt1[0] <= m + i1) && (j + arrayOfInt1[0] + cellWidth >= m)
            && (k + arrayOfInt2[0] <= n + i2)) {
          if (k + arrayOfInt2[(i4 - 1)] + cellHeight < n)
            return;
          for (int i6 = paramBoolean ? i4 - 1 : 0; i6 < i4; i6++) {
            // Flag bit 0 is set on every card but the last, which tells drawSprite to skip the big
            // suit symbol that would be covered anyway.
            int i7 = i6 < i5 ? 1 : 0;

            int i8 = levelData.cards[paramInt][i6];

            drawSprite(paramGraphics, j + arrayOfInt1[i6], k + arrayOfInt2[i6], i8, getWeight(paramInt, i6) != 0,
                i7);
          }
          return;
        }
        break;
      }
      case 2: {
        // Only the last three cards are drawn; for 7 cards that is slots 4, 5 and 6.
        int i5 = 0;
        if (i4 > 3)
          i5 = i4 - 3;
        for (int i6 = paramBoolean ? i4 - 1 : i5; i6 < i4; i6++) {
          int i7 = levelData.cards[paramInt][i6];
          drawSprite(paramGraphics, j + arrayOfInt1[i6], k + arrayOfInt2[i6], i7, getWeight(paramInt, i6) != 0,
              0);
        }
        return;
      }
      case 4: {
        // Quick mode draws only the last slot, and only when it holds a card, is not hidden and is
        // not the overridden index; otherwise nothing is drawn.
        if (paramBoolean) {
          int i5 = levelData.cardCounts[paramInt] - 1;
          if ((i5 != -1)
              && (levelData.cards[paramInt][i5] != -1)
              && (!levelData.isHidden(paramInt, i5))
              && (i5 != this.overrides[paramInt])) {
            int i6 = levelData.cards[paramInt][i5];
            drawSprite(paramGraphics, j + arrayOfInt1[i5], k + arrayOfInt2[i5], i6,
                getWeight(paramInt, i5) != 0, 0);
            return;
          }
          break;
        }
        // Walks the 28 slots row by row (1 to 7 per row) in the order setCellState laid them out,
        // skipping removed cards (-1), hidden ones and the overridden slot.
        int i5 = 0;
        for (int i6 = 0; i6 < 7; i6++)
          for (int i7 = 0; i7 < i6 + 1; i7++) {
            if ((levelData.cards[paramInt][i5] != -1)
                && (!levelData.isHidden(paramInt, i5))
                && (i5 != this.overrides[paramInt])) {
              int i8 = levelData.cards[paramInt][i5];
              drawSprite(paramGraphics, j + arrayOfInt1[i5], k + arrayOfInt2[i5], i8,
                  getWeight(paramInt, i5) != 0, 0);
            }
            i5++;
          }
        break;
      }
      default:
        break;
      }
      return;
    }
    // The marker uses the selected image whenever the pile's first weight is non-zero; anchor 20
    // is top-left.
    FrameImage localFrameImage = getWeight(paramInt, 0) == 0 ? this.markerSprite : this.markerSelSprite;

    localFrameImage.drawRegion(paramGraphics, j, k, 0, 0, cellWidth, cellHeight, 20);
    if (this.states[paramInt] != 0) {
      // Entries 0 to 3 of a corner region go to drawRegion as its source rectangle and entries 4
      // and 5 offset the destination from the pile origin.
      localFrameImage.drawRegion(paramGraphics, j + ResourceLoader.cornerRegions[0][4], k + ResourceLoader.cornerRegions[0][5],
          ResourceLoader.cornerRegions[0][0], ResourceLoader.cornerRegions[0][1], ResourceLoader.cornerRegions[0][2],
          ResourceLoader.cornerRegions[0][3], 20);

      if (this.states[paramInt] != 1) {
        int i5 = this.states[paramInt] - 1;
        localFrameImage.drawRegion(paramGraphics, j + ResourceLoader.cornerRegions[i5][4], k + ResourceLoader.cornerRegions[i5][5],
            ResourceLoader.cornerRegions[i5][0], ResourceLoader.cornerRegions[i5][1], ResourceLoader.cornerRegions[i5][2],
            ResourceLoader.cornerRegions[i5][3], 20);
      }
    }
  }

  /**
   * Rebuilds all per-pile layout for the given board variant. The old arrays are dropped and
   * collected before the new ones are allocated so both sets are never held together. The grid
   * tables passed to layoutCells need at least pileCount rows, because layoutCells reads one row
   * per pile. An unknown variant returns with every pile at 0,0.
   */
  public final void resetLayout(int paramInt) {
    positions = (int[][]) null;
    types = null;
    this.counts = null;
    this.overrides = null;
    this.selected = null;
    cellBounds = (int[][][]) null;
    this.states = null;
    this.visited = null;
    System.gc();

    this.visited = new boolean[levelData.pileCount];
    this.states = new int[levelData.pileCount];
    positions = new int[levelData.pileCount][2];
    types = new int[levelData.pileCount];
    this.counts = new int[levelData.pileCount];
    this.overrides = new int[levelData.pileCount];
    this.selected = new int[levelData.pileCount];
    dirty = new boolean[levelData.pileCount];
    cellBounds = new int[levelData.pileCount][][];
    this.weights = new int[levelData.pileCount][];
    // initCell runs here, before positions are set, so its redraws use position 0,0.
    for (int i = 0; i < levelData.pileCount; i++) {
      this.overrides[i] = -1;
      this.selected[i] = -1;
      dirty[i] = false;
      types[i] = levelData.getPileType(i);
      this.visited[i] = false;
      this.states[i] = 0;
      initCell(i);
    }
    switch (paramInt) {
    case 0:
      // Seven columns with a 10-pixel row gap; piles 0 to 5 get corner markers on their empty-pile
      // image.
      layoutCells(7,
          new short[][] { { 0, 0 }, { 1, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 },
              { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 } },
          10);

      this.states[0] = 1;

      this.states[1] = 1;

      this.states[2] = 2;

      this.states[3] = 2;

      this.states[4] = 2;

      this.states[5] = 2; break;
    case 1:
      layoutCells(8,
          new short[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 },
              { 6, 0 }, { 7, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 },
              { 5, 1 }, { 6, 1 }, { 7, 1 }, { 0, 0 } },
          10);

      // The extra pile is parked above the screen at a negative y, so refreshCell never draws it.
      positions[16][0] = (SolitaireCanvas.screenWidth / 2);

      positions[16][1] = (-cellHeight * 2);

      this.states[4] = 2;

      this.states[5] = 2;

      this.states[6] = 2;

      this.states[7] = 2; break;
    case 2:
      // This variant recomputes every pile's y from the screen height after layoutCells. k is the
      // pyramid height plus a card allowance: 21 plus 48, 54 or 60 for heights below 130, below
      // 146, or larger.
      layoutCells(7, new short[][] { { 3, 0 }, { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 6, 0 } }, 10);

      for (int j = 0; j < levelData.pileCount; j++) {
        int k = 21;

        if (SolitaireCanvas.screenHeight < 130)
          k += 48;
        else if (SolitaireCanvas.screenHeight < 146)
          k += 54;
        else {
          k += 60;
        }
        // Spare height is split into three equal gaps, one above pile 0 and two below. For a
        // 160-pixel screen: k = 81, gap = (160-25-3-81-21)/3 = 10, so pile 0 sits at y 13 and the
        // others at 3+81+20 = 104.
        if (SolitaireCanvas.screenHeight > 117) {
          int i1 = (SolitaireCanvas.screenHeight - 25 - 3 - k - 21) / 3;
          if (j == 0)
            positions[j][1] = (3 + i1);
          else
            positions[j][1] = (3 + k + i1 * 2);
        } else {
          // Short screens pin pile 0 at y 2 and pull the others up by the shortfall; for 112
          // pixels the others land at 3+69-2-1 = 69.
          int i1 = SolitaireCanvas.screenHeight - 113;
          if (j == 0)
            positions[j][1] = 2;
          else
            positions[j][1] = (3 + k - 2 + i1);
        }
      }
      this.states[1] = 1;

      this.states[5] = 1; break;
    case 3:
      layoutCells(7,
          new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 },
              { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } },
          10);

      this.states[11] = 1;

      this.states[0] = 2;

      this.states[1] = 2;

      this.states[2] = 2;

      this.states[3] = 2; break;
    case 4:
      layoutCells(8,
          new short[][] { { 0, 0 }, { 1, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 7, 0 },
              { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 },
              { 7, 1 }, { 0, 0 } },
          17);

      // As in case 1, the last pile sits off screen so it is never redrawn.
      positions[14][0] = (SolitaireCanvas.screenWidth / 2);

      positions[14][1] = (-cellHeight * 2);

      this.states[2] = 2;

      this.states[3] = 2;

      this.states[4] = 2;

      this.states[5] = 2; break;
    case 5:
      layoutCells(4, new short[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 } }, 10);

      this.states[0] = 1;

      this.states[1] = 1; break;
    case 6:
      layoutCells(7,
          new short[][] { { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 },
              { 6, 1 }, { 0, 0 }, { 2, 0 } },
          10);

      this.states[7] = 1;

      this.states[8] = 1; break;
    case 7:
      layoutCells(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);

      this.states[0] = 1;

      this.states[8] = 1; break;
    case 8:
      layoutCells(7, new short[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 2, 0 } }, 10);

      break;
    case 9:
      layoutCells(5, new short[][] { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 } }, 10);

      break;
    case 10:
      layoutCells(7,
          new short[][] { { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 }, { 0, 1 }, { 1, 1 },
              { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 }, { 6, 1 }, { 0, 0 } },
          10);

      this.states[11] = 1;

      this.states[0] = 2;

      this.states[1] = 2;

      this.states[2] = 2;

      this.states[3] = 2; break;
    case 11:
      layoutCells(6,
          new short[][] { { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 0, 1 },
              { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 5, 1 } },
          10);

      this.states[0] = 1;

      this.states[1] = 2;

      this.states[2] = 2;

      this.states[3] = 2;

      this.states[4] = 2; break;
    default:
      return;
    }
  }

  /**
   * Spreads paramInt1 columns across the screen width: the gap is what is left after 3-pixel
   * margins and the cards, split into paramInt1+1 parts, and the columns are centred. With width
   * 176, card width 23 and 7 columns, the gap is 9/8 = 1 and the left edge (176-161-6)/2 = 4. Rows
   * start at y 10, one card height plus paramInt2 apart.
   */
  private static void layoutCells(int paramInt1, short[][] paramArrayOfShort, int paramInt2) {
    int i = (SolitaireCanvas.screenWidth - 3 - 3 - paramInt1 * cellWidth) / (paramInt1 + 1);
    int j = (SolitaireCanvas.screenWidth - paramInt1 * cellWidth - (paramInt1 - 1) * i) / 2;
    for (int k = 0; k < levelData.pileCount; k++) {
      positions[k][0] = (j + paramArrayOfShort[k][0] * (cellWidth + i));

      positions[k][1] = (10 + paramArrayOfShort[k][1] * (cellHeight + paramInt2));
    }
  }

  /**
   * Returns the shared GameScreen.tmpA, which the next call overwrites, so callers must copy it
   * before calling again.
   */
  public static int[] cellPosition(int paramInt1, int paramInt2) {
    GameScreen.tmpA[0] = (positions[paramInt1][0] + cellBounds[paramInt1][0][paramInt2]);

    GameScreen.tmpA[1] = (positions[paramInt1][1] + cellBounds[paramInt1][1][paramInt2]);

    return GameScreen.tmpA;
  }

  /**
   * Erases with the old count first so the whole previous extent is repainted, then redraws with
   * the new count.
   */
  public final void setOverride(int paramInt1, int paramInt2) {
    refreshCell(paramInt1, 2);
    this.overrides[paramInt1] = paramInt2;
    refreshCell(paramInt1, 1);
  }

  /**
   * Always clears the override; the erase and redraw happen only when paramBoolean is true.
   */
  public final void setCellHidden(int paramInt, boolean paramBoolean) {
    if (paramBoolean) {
      refreshCell(paramInt, 2);
    }
    this.overrides[paramInt] = -1;
    if (paramBoolean)
      refreshCell(paramInt, 1);
  }

  /**
   * Sets weights of slots paramInt3 up to paramInt3+paramInt4, where a start of -1 means 0 and a
   * length of -1 means through the pile's capacity. It returns whether any weight changed, and
   * redraws only if so and paramBoolean is true; for example start 3, length 1 touches slot 3
   * only.
   */
  public final boolean setWeightRange(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
    boolean bool = false;
    if (paramInt3 == -1) {
      paramInt3 = 0;
    }
    int j = paramInt4 == -1 ? levelData.getPileSize(paramInt1) : paramInt3 + paramInt4;
    int[] arrayOfInt = this.weights[paramInt1];
    for (int i = paramInt3; i < j; i++) {

      if (!bool) {
        bool = arrayOfInt[i] != paramInt2;
      }
      arrayOfInt[i] = paramInt2;
    }

    if ((bool) && (paramBoolean))
      refreshCell(paramInt1, 1);
    return bool;
  }

  /**
   * Unchanged selections do nothing; variant 2 records the selection without recomputing the fan.
   */
  public final void setSelected(int paramInt1, int paramInt2) {
    if (paramInt2 != this.selected[paramInt1]) {
      this.selected[paramInt1] = paramInt2;
      if (canvas.variant != 2)
        updateCell(paramInt1, true);
    }
  }

  /**
   * Offsets are always recomputed with a count of 0, even when the type is unchanged.
   */
  public final void setType(int paramInt1, int paramInt2) {
    if (paramInt2 != types[paramInt1]) {
      types[paramInt1] = paramInt2;
    }

    setCellState(paramInt1, 0, -1);
  }

  /**
   * Collapses a weight to 0 or 1 so callers can test it as a shaded flag.
   */
  private int getWeight(int paramInt1, int paramInt2) {
    int i;
    if (this.weights[paramInt1][paramInt2] == 0) {
      i = 0;
    } else {
      i = 1;
    }
    return i;
  }

  /**
   * Number of stripes under a pile: one per 13 cards for type 0, none for other types.
   */
  private static int countCells(int paramInt) {
    int i;
    if (types[paramInt] == 0)
      i = levelData.cardCounts[paramInt] / 13;
    else {
      i = 0;
    }
    return i;
  }

  /**
   * Repaints one pile on the back buffer. paramInt2 0 erases and draws, 1 only draws, 2 only
   * erases by repainting the background under the pile's clip. The clip is the bounding box of the
   * card offsets; every bound starts at 0, so the pile origin is always inside. Nothing happens
   * while the screen is minimized, a dialog is shown, redraws are blocked, the pile is off screen,
   * or for a quick-redraw erase of a non-stacked pile.
   */
  public final void refreshCell(int paramInt1, int paramInt2) {
    if ((canvas.minimized) || (canvas.dialogShown) || (positions[paramInt1][1] < 0) || ((canvas.quickRedraw) && (paramInt2 == 2) && (types[paramInt1] != 0)) || (canvas.redrawBlocked))
      return;
    int[] arrayOfInt1 = cellBounds[paramInt1][0];
    int[] arrayOfInt2 = cellBounds[paramInt1][1];
    int j = positions[paramInt1][0];
    int k = positions[paramInt1][1];

    int m = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;

    int i3 = levelData.cardCounts[paramInt1];
    int i4 = levelData.cardCounts[paramInt1];
    if (this.overrides[paramInt1] != -1) {
      i4 = this.overrides[paramInt1];
    }
    int i5 = i4 - 1;
    // An overridden count of 0 still covers from slot 0 down to the last real card, so erasing a
    // pile mid-drop clears all of it.
    if ((i4 <= 0) && (types[paramInt1] != 4)) {
      if (levelData.cardCounts[paramInt1] > 0) {
        n = i1 = arrayOfInt1[0];
        i2 = arrayOfInt2[0];
        m = arrayOfInt2[(i3 - 1)];
      } else {
        n = i1 = arrayOfInt1[0];
        m = i2 = arrayOfInt2[0];
      }
    } else {
      switch (types[paramInt1]) {
      case 0: {
        int i6 = levelData.cardCounts[paramInt1] / 13;
        // The stacked box grows by the edge lines (one per 13 cards) and the stripes, matching
        // what drawCell paints.
        for (int i7 = 0; i7 <= i5; i7++) {
          n = Math.max(arrayOfInt1[i7], n);
          i1 = Math.min(arrayOfInt1[i7], i1);
          i2 = Math.min(i2, arrayOfInt2[i7]);
          m = Math.max(m, arrayOfInt2[i7]);
        }

        SolitaireCanvas.backGraphics.setClip(j + i1, k + i2, n + cellWidth + i6, m + cellHeight + i6 + countCells(paramInt1));

        if ((paramInt2 == 0) || (paramInt2 == 2)) {
          canvas.paintFrame(SolitaireCanvas.backGraphics, true);
        }
        if ((paramInt2 == 0) || (paramInt2 == 1)) {
          drawCell(paramInt1, SolitaireCanvas.backGraphics, false);
          SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.screenWidth,
              SolitaireCanvas.screenHeight);
        }
        return;
      }
      case 1:
        n = i1 = arrayOfInt1[0];
        i2 = arrayOfInt2[0];
        m = arrayOfInt2[(i3 - 1)];
        break;
      case 2: {
        int i6 = levelData.cardCounts[paramInt1];
        // Uses the slots from the current count up to three beyond, capped at capacity; their
        // offsets cycle through 0, 8 and 16, so the box spans a full three-card spread. The fan
        // has no vertical extent.
        int i7 = Math.min(levelData.getPileSize(paramInt1), i6 + 3);
        for (int i8 = i6; i8 < i7; i8++) {
          n = Math.max(arrayOfInt1[i8], n);
          i1 = Math.min(arrayOfInt1[i8], i1);
        }
        m = 0;
        i2 = 0;
        break;
      }
      case 3:
        // One card alone needs one card of clip; otherwise the stack 9 pixels below needs 9 more.
        if (i5 == 0) {
          SolitaireCanvas.backGraphics.setClip(j + arrayOfInt1[0], k + arrayOfInt2[0],
              cellWidth, cellHeight);
        } else {
          SolitaireCanvas.backGraphics.setClip(j + arrayOfInt1[0], k + arrayOfInt2[0],
              cellWidth, cellHeight + 9);
        }
        if ((paramInt2 == 0) || (paramInt2 == 2))
          canvas.paintFrame(SolitaireCanvas.backGraphics, true);
        if ((paramInt2 == 0) || (paramInt2 == 1)) {
          drawCell(paramInt1, SolitaireCanvas.backGraphics, false);
        }
        SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.screenWidth,
            SolitaireCanvas.screenHeight);
        break;
      case 4: {
        // Bounding box over all 28 pyramid slots, present or not.
        int i6 = 0;
        for (int i7 = 0; i7 < 7; i7++)
          for (int i8 = 0; i8 < i7 + 1; i8++) {
            int i9 = arrayOfInt1[i6];
            int i10 = arrayOfInt2[i6];
            if (i9 < i1) {
              i1 = i9;
            }
            if (i9 > n) {
              n = i9;
            }
            if (i10 < i2) {
              i2 = i10;
            }
            if (i10 > m)
              m = i10;
            i6++;
          }
        break;
      }
      default:
        break;
      }
    }

    // Width and height come from the min/max offsets; for example x offsets from -24 to 24 with
    // width 23 give a clip 71 pixels wide starting 24 left of the origin.
    SolitaireCanvas.backGraphics.setClip(j + i1, k + i2, n - i1 + cellWidth, m - i2 + cellHeight);
    if ((paramInt2 == 0) || (paramInt2 == 2)) {
      canvas.paintFrame(SolitaireCanvas.backGraphics, true);
    }
    if ((paramInt2 == 0) || (paramInt2 == 1)) {
      drawCell(paramInt1, SolitaireCanvas.backGraphics, canvas.quickRedraw);

      SolitaireCanvas.backGraphics.setClip(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);
    }
  }

  /**
   * Recomputes the fixed card offsets for non-fan pile types and redraws. The old extent is erased
   * first, because afterwards the offsets no longer describe where the cards were drawn. Type 1
   * offsets are left to updateCell.
   */
  public final void setCellState(int paramInt1, int paramInt2, int paramInt3) {
    refreshCell(paramInt1, 2);
    this.counts[paramInt1] = paramInt2;

    int[] arrayOfInt1 = cellBounds[paramInt1][0];
    int[] arrayOfInt2 = cellBounds[paramInt1][1];

    int j = 0;

    int k = levelData.getPileSize(paramInt1);
    switch (types[paramInt1]) {
    case 0:
      // Every card shares one spot, raised one pixel per 13 cards: slot 12 gets -1 and slot 25
      // gets -2.
      for (int n = 0; n < k; n++) {
        arrayOfInt1[n] = 0;

        arrayOfInt2[n] = (0 - (n + 1) / 13);
      }
      break;
    case 2: {
      // Slots from m on cycle 0, 8, 16 to the right and slots before m stay at 0; with m = 2,
      // slots 2 to 5 get 0, 8, 16, 0. A paramInt3 of -1 starts the cycle at paramInt2 and
      // recomputes from slot 0; otherwise only slots from paramInt3 change.
      int m = paramInt2;
      if (paramInt3 != -1)
        m = paramInt3;
      else {
        paramInt3 = 0;
      }
      for (int n = paramInt3; n < k; n++) {
        arrayOfInt1[n] = (n >= m ? (n - m) % 3 * 8 : 0);

        arrayOfInt2[n] = 0;
      }
      break;
    }
    case 3:
      // Card 0 stays at the base and every later card sits 9 pixels lower, raised one pixel per 13
      // cards.
      arrayOfInt1[0] = 0;

      arrayOfInt2[0] = 0;
      for (int n = 1; n < k; n++) {
        arrayOfInt1[n] = 0;

        arrayOfInt2[n] = (9 - (n + 1) / 13);
      }
      break;
    case 4: {
      // Row spacing shrinks to 9 and then 8 pixels on screens shorter than 146 and 130.
      int i1 = 10;
      if (SolitaireCanvas.screenHeight < 130) {
        i1 = 8;
      } else if (SolitaireCanvas.screenHeight < 146) {
        i1 = 9;
      }

      int n = 0;
      for (int i2 = 0; i2 < 7; i2++) {
        for (int i3 = 0; i3 < i2 + 1; i3++) {
          // Row r holds r+1 cards centred on the origin, one card width plus a pixel apart; with
          // width 23, row 2 sits at -24, 0 and 24.
          arrayOfInt1[n] = (-i2 * (cellWidth + 1) / 2 + i3 * (cellWidth + 1));

          arrayOfInt2[n] = j;
          n++;
        }
        j += i1;
      }
      break;
    }
    default:
      break;
    }

    refreshCell(paramInt1, 1);
  }

  /**
   * Lays out a type 1 downward fan and then copies the top card's spot to every empty slot above
   * it. paramBoolean, or canvas.quickRedraw, erases and redraws the pile around the change.
   * Nothing happens while the canvas layout is frozen.
   */
  public final void updateCell(int paramInt, boolean paramBoolean) {
    if (canvas.layoutFrozen)
      return;
    if (paramBoolean |= canvas.quickRedraw) {
      refreshCell(paramInt, 2);
    }
    if (!dirty[paramInt]) {
      int j = 0;

      int m = levelData.cardCounts[paramInt];

      int[] arrayOfInt1 = cellBounds[paramInt][0];
      int[] arrayOfInt2 = cellBounds[paramInt][1];

      switch (types[paramInt]) {
      case 1:
        this.visited[paramInt] = false;
        if (m > 0) {
          if (!paramBoolean)
            refreshCell(paramInt, 2);
          paramBoolean = true;
          // Room runs from the pile top to the screen bottom, less a margin that depends on screen
          // height and less the height of image 38; the fan normally needs one card plus 9 pixels
          // per further card.
          int i1 = SolitaireCanvas.screenHeight <= 117 ? -4 : 1;
          int k = SolitaireCanvas.screenHeight - i1 - 3 - tutorialData.loadImage(38).height;
          int n = k - positions[paramInt][1];
          int i2 = cellHeight + (m - 1) * 9;
          if (i2 > n) {
            // 牌列超出可用高度时压缩背面牌的间距
            int i3 = 0;
            for (int i4 = 0; i4 < m; i4++) {
              if (!levelData.isFaceUp(paramInt, i4))
                i3++;
            }
            // When the top card is face-down it counts as the final card rather than as spacing,
            // so one fewer face-down gap is needed. Face-down spacing is the leftover room split
            // over the face-down cards, but never below 2 pixels.
            int i4 = m - i3;
            int i5 = cellHeight;
            if (levelData.isFaceUp(paramInt, levelData.topIndex(paramInt)))
              i5 += (i4 - 1) * 9;
            else {
              i3--;
            }
            int i6 = 9;
            if ((i3 > 0) && ((i6 = (n - i5) / i3) < 2)) {
              i6 = 2;
            }
            int i7 = i3 * i6;
            // Even 2-pixel face-down spacing overflows. Face-down cards then stack 2 pixels apart,
            // the selected card and the top keep fixed spots, and the other face-up cards share
            // the remaining room in near-equal integer steps.
            if (i7 + i5 > n) {
              this.visited[paramInt] = true;
              int i8 = currentIndex(paramInt);
              int i9 = i4 - 2;
              int i10 = n - i7 - cellHeight - 9;
              if ((i8 > i3) && (i8 < m - 1)) {
                i10 -= 9;
                i9--;
              }
              // The selected card moves down in proportion to how far it is along the face-up run,
              // so as selection moves down the pile the view slides with it.
              int i11 = i8 - i3;
              if (i11 > 0) {
                i11--;
              }
              int i12 = i11 * i10 / i9;

              int i13 = 0;
              int i14 = i3 * 2 + 9;
              int i15 = i14 + i12;

              int i16 = n - cellHeight;

              int i17 = 0;
              int i18 = 0;
              int i19 = i10 / i9;
              // Splits the room so i20 gaps use the base step and the rest one pixel more, filling
              // it exactly; below a 2-pixel step positions are computed proportionally instead.
              int i20 = i9 - i10 % i9;
              for (int i21 = 0; i21 < m; i21++) {
                int i22;
                if (i21 <= i3) {
                  i22 = i21 * 2;
                } else if (i21 == i8) {
                  i22 = i14 + i12;
                } else if (i21 == levelData.topIndex(paramInt)) {
                  i22 = i16;
                } else {
                  int i23;
                  if (i19 < 2)
                    i23 = i14 + i10 * i13 / i9;
                  else if (i13 < i20)
                    i23 = i14 + i19 * i13;
                  else {
                    i23 = i14 + i19 * i20 + (i19 + 1) * (i13 - i20);
                  }

                  // Cards after the selected one are pushed 9 pixels further so the selected
                  // card's top strip stays visible.
                  if ((i21 > i8) && (i8 != i3)) {
                    i23 += 9;
                  }
                  i22 = i23;
                  // Gaps under 2 pixels collapse onto the previous card and cards that would crowd
                  // the selected card or the top snap onto them, so no sliver narrower than 2
                  // pixels shows.
                  if (i13 > 0) {
                    if (i22 - i17 < 2)
                      i22 = i17;
                    else if (i22 - i18 <= 2)
                      i22 = i17 + 2;
                  }
                  if ((i21 < i8) && (i15 - i22 < 2))
                    i22 = i15;
                  else if ((i21 > i8) && (i16 - i22 < 2)) {
                    i22 = i16;
                  }
                  i18 = i23;
                  i13++;
                }
                arrayOfInt1[i21] = 0;

                arrayOfInt2[i21] = i22;

                i17 = i22;
              }
              break;
            }

            // The leftover is spread one extra pixel over the last face-down gaps so the fan
            // exactly fills the room. With 37 spare pixels over 8 cards the step is 4 and i8 is 3,
            // so 3 gaps of 4 and 5 of 5 make 37.
            int i8 = i3 - (n - i5) % i3;
            for (int i9 = 0; i9 < m; i9++) {
              arrayOfInt1[i9] = 0;

              arrayOfInt2[i9] = j;

              if (levelData.isFaceUp(paramInt, i9))
                j += 9;
              else
                j += (i9 < i8 ? i6 : i6 + 1);
            }
            break;
          }
          // Everything fits, so each card sits 9 pixels below the one before.
          for (int i3 = 0; i3 < m; i3++) {
            arrayOfInt1[i3] = 0;

            arrayOfInt2[i3] = j;

            if (levelData.isFaceUp(paramInt, i3)) {
            }
            j += 9;
          }
        }
        break;
      default:
        break;
      }

      // Slots above the top card take the top card's offset, so any cellPosition lookup past the
      // top lands on the top card; with no cards the source stays at 0,0.
      if (types[paramInt] == 1) {
        int[] arrayOfInt3 = { 0, 0 };
        int i1 = levelData.topIndex(paramInt);
        if (m > 0) {
          arrayOfInt3[0] = arrayOfInt1[i1];
          arrayOfInt3[1] = arrayOfInt2[i1];
        }
        int i2 = levelData.getPileSize(paramInt);
        for (int i3 = i1 + 1; i3 < i2; i3++) {
          arrayOfInt1[i3] = arrayOfInt3[0];

          arrayOfInt2[i3] = arrayOfInt3[1];
        }
      }
    }
    if (paramBoolean)
      refreshCell(paramInt, 1);
  }

  /**
   * 分步加载精灵图；platform.tickMessage() 返回 true 时立即返回 true。
   */
  public final boolean loadSprites() {
    // Each step checks platform.tickMessage() and stops as soon as it returns true; a later call
    // starts again from loadCommonSprites.
    if (!running) {
      if (loadCommonSprites())
        return true;

      cursorSprite = new FrameImage(
          tutorialData.loadImage(10));
      if (platform.tickMessage())
        return true;

      cursorAltSprite = new FrameImage(
          tutorialData.loadImage(12));
      if (platform.tickMessage())
        return true;

      // Each cursor copy keeps frame 1 of its image, after which its loading buffers are dropped.
      cursorSprite.setFrame(1);
      if (platform.tickMessage())
        return true;

      cursorAltSprite.setFrame(1);
      if (platform.tickMessage())
        return true;

      cursorSprite.discardBuffers();
      cursorAltSprite.discardBuffers();

      // The marker images take frames 2·difficulty and 2·difficulty+1 of image 7 for the normal
      // and selected empty-pile looks.
      this.markerSprite = tutorialData.loadImage(7);
      this.markerSprite.setFrame(platform.difficulty * 2);
      if (platform.tickMessage())
        return true;

      this.markerSelSprite = new FrameImage(this.markerSprite);
      this.markerSelSprite.setFrame(platform.difficulty * 2 + 1);
      if (platform.tickMessage())
        return true;

      this.markerSprite.discardBuffers();
      this.markerSelSprite.discardBuffers();
    }
    return false;
  }

  /**
   * Loads the card, rank and suit images and builds a second copy of each showing frame 1, the
   * shaded set. It returns true as soon as platform.tickMessage() does, leaving the rest unloaded.
   * A base image's buffers are dropped only after every copy made from it exists. rankDigits feeds
   * three copies (alternate frame 2, shaded frame 1, alternate shaded frame 3), so it is released
   * last.
   */
  private static boolean loadCommonSprites() {
    if (platform.tickMessage())
      return true;

    ResourceLoader localResourceLoader = SolitaireCanvas.getSpriteBank();
    cardFront = localResourceLoader.loadImage(15);
    if (platform.tickMessage())
      return true;

    cardBack = localResourceLoader.loadImage(16);
    if (platform.tickMessage())
      return true;

    smallSuits = localResourceLoader.loadImage(19);
    if (platform.tickMessage())
      return true;

    bigSuits = localResourceLoader.loadImage(18);
    if (platform.tickMessage())
      return true;

    rankDigits = localResourceLoader.loadImage(17);
    if (platform.tickMessage())
      return true;

    rankDigitsAlt = new FrameImage(rankDigits);
    if (platform.tickMessage())
      return true;

    rankDigitsAlt.setFrame(2);
    if (platform.tickMessage())
      return true;

    cardFrontShaded = new FrameImage(cardFront);
    cardFrontShaded.setFrame(1);
    cardFrontShaded.discardBuffers();
    cardFront.discardBuffers();
    if (platform.tickMessage())
      return true;

    cardBackShaded = new FrameImage(cardBack);
    cardBackShaded.setFrame(1);
    cardBackShaded.discardBuffers();
    cardBack.discardBuffers();
    if (platform.tickMessage())
      return true;

    smallSuitsShaded = new FrameImage(smallSuits);
    smallSuitsShaded.setFrame(1);
    smallSuitsShaded.discardBuffers();
    smallSuits.discardBuffers();
    if (platform.tickMessage())
      return true;

    bigSuitsShaded = new FrameImage(bigSuits);
    bigSuitsShaded.setFrame(1);
    bigSuitsShaded.discardBuffers();
    bigSuits.discardBuffers();
    if (platform.tickMessage())
      return true;

    rankDigitsShaded = new FrameImage(rankDigits);
    rankDigitsShaded.setFrame(1);
    rankDigitsShaded.discardBuffers();
    if (platform.tickMessage())
      return true;

    rankDigitsAltShaded = new FrameImage(rankDigits);
    rankDigitsAltShaded.setFrame(3);
    rankDigitsAltShaded.discardBuffers();
    rankDigits.discardBuffers();
    if (platform.tickMessage())
      return true;

    // Cell size comes from the card front and is only set when every image loaded, so layout must
    // wait for a false return.
    cellWidth = cardFront.width;
    cellHeight = cardFront.height;
    return false;
  }

  public final void releaseSprites() {
    cursorSprite = null;
    cursorAltSprite = null;
    this.markerSelSprite = null;
    cardBack = null;
    cardFront = null;
    rankDigits = null;
    rankDigitsAlt = null;
    bigSuits = null;
    smallSuits = null;
    cardBackShaded = null;
    cardFrontShaded = null;
    rankDigitsShaded = null;
    rankDigitsAltShaded = null;
    bigSuitsShaded = null;
    smallSuitsShaded = null;
  }

  /**
   * Draws one card with top-left anchor 20. A face-up card gets the front, the rank digit (frame
   * rank minus one) at 2,2, the small suit at the top right and, unless flag bit 0 is set, the big
   * suit centred on the bottom edge with anchor 33. A face-down card gets the back only. shaded
   * picks the frame-1 copies throughout.
   */
  private static void drawSprite(Graphics graphics, int x, int y, int cardIndex, boolean shaded, int flag) {
    if (levelData.cardFaceUp[cardIndex]) {
      int suit = levelData.suits[cardIndex];

      FrameImage front = shaded ? cardFrontShaded : cardFront;

      front.drawAnchored(graphics, x, y, 20);

      FrameImage digits;

      // Suits 16 and 48 use the alternate digit frames; the suit value shifted right by four is
      // the suit frame, so 16 gives frame 1 and 48 frame 3.
      if ((suit != 16) && (suit != 48))
        digits = shaded ? rankDigitsShaded : rankDigits;
      else {
        digits = shaded ? rankDigitsAltShaded : rankDigitsAlt;
      }
      digits.drawFrame(graphics, x + 2, y + 2, levelData.ranks[cardIndex] - 1, 20);

      int suitFrame = (suit - 0) >> 4;

      FrameImage small = shaded ? smallSuitsShaded : smallSuits;

      small.drawFrame(graphics, x + cellWidth - smallSuits.width - 2, y + 2, suitFrame, 20);

      if ((flag & 0x1) == 0) {
        FrameImage big = shaded ? bigSuitsShaded : bigSuits;

        big.drawFrame(graphics, x + cellWidth / 2, y + cellHeight - 2, suitFrame, 33);
      }
    } else {
      FrameImage back = shaded ? cardBackShaded : cardBack;

      back.drawAnchored(graphics, x, y, 20);
    }
  }

  /**
   * Counts the tutorial entries of all pages before paramInt; with page lengths 3 and 4, page 2
   * starts at entry 7.
   */
  private static int sumCounts(int paramInt) {
    int m = 0;

    for (int i = 0; i < paramInt; i++) {
      m += ResourceLoader.pageLengths[i];
    }

    return m;
  }

  /**
   * Starts a tutorial page at step 0 when the intro is skipped, otherwise at -1 with the intro
   * deal, and puts the menu choice on its middle option.
   */
  public final void start(int paramInt) {
    running = false;

    this.pageIndex = paramInt;

    this.hasPrevious = canvas.skipIntro;

    canvas.setTextOffset(0);

    canvas.choice = 1;

    step = (this.hasPrevious ? 0 : -1);

    applyLevel();
  }

  /**
   * Sets up the board for the current step. Each page entry covers two steps: the even one shows
   * only the text and the odd one also runs the entry's scripted actions. Java division makes step
   * -1 and 0 both map to the page's first entry, and step 3 maps to the second entry with actions
   * on.
   */
  private void applyLevel() {
    int index = sumCounts(this.pageIndex) + step / 2;

    int pos = 0;

    int y = step == -1 ? 155 : 156 + index;
    if (index >= 0) {
      pos = ResourceLoader.stepOffsets[index];
    }
    this.stepFlag = (step != -1);

    this.stepFlag = ((this.stepFlag) && (step % 2 == 1));

    boolean isFlag = this.stepFlag;

    canvas.resetBoard();
    // Per-page rule changes are applied after resetBoard and before the deal so the loaded layout
    // uses them.
    switch (this.pageIndex) {
    case 0:
      levelData.timedMode = false;

      levelData.redealLimited = false;

      setType(1, 2);
      break;
    case 1:
      levelData.setDrawMode(false);

      break;
    case 2:
      levelData.redealLimited = false;

      break;
    case 7:
      levelData.setDrawMode(false);

      break;
    case 8:
      levelData.setRelaxed(true);
      break;
    default:
      break;
    }

    canvas.refreshBoard();

    // Without the skipped intro, the step and page total passed to setupChoice are both one
    // higher, so the intro counts as a page.
    if (this.hasPrevious) {
      canvas.setupChoice(y, step, maxPage(), canvas.choice, !this.hasPrevious,
          isFlag);
    } else
      canvas.setupChoice(y, step + 1, maxPage() + 1, canvas.choice,
          !this.hasPrevious, isFlag);

    if (step != -1) {
      // 从 tutor.pak 读取本步的牌局数据
      try {
        // The file is read once into a 7000-byte buffer and marked at 0 so every later step can
        // rewind it.
        if (tutorialStream == null) {
          InputStream localInputStream = getClass()
              .getResourceAsStream("/tutor.pak");

          byte[] arrayOfByte = new byte[7000];
          int got = 0;
          int part;
          while (got < arrayOfByte.length
              && (part = localInputStream.read(arrayOfByte, got, arrayOfByte.length - got)) > 0)
            got += part;
          localInputStream.close();
          tutorialStream = new ByteArrayInputStream(arrayOfByte);
          tutorialStream.mark(7000);
        }
        tutorialStream.reset();
        // Each entry's offset counts 16-bit units. A little-endian 16-bit length follows, then
        // that many bytes plus two are skipped before the board data that levelData.load reads.
        tutorialStream.skip(pos << 1);

        int n = tutorialStream.read() + (tutorialStream.read() << 8);
        tutorialStream.skip(n + 2);

        DataInputStream localDataInputStream = new DataInputStream(tutorialStream);
        levelData.load(localDataInputStream);
        localDataInputStream.close();
        // Any read failure is swallowed, and the step keeps whatever board resetBoard and
        // refreshBoard produced.
        System.gc();
      } catch (Exception e1) {
      }
    } else {
      levelData.newDeal();
    }

    if (this.pageIndex == 0) {
      // Pile 1 was made a type 2 fan above, so its fan cycle starts three cards below the top;
      // with 10 cards the cycle starts at slot 7.
      setCellState(1, Math.max(0, levelData.cardCounts[1] - 3), -1);
    }

    if (step > 0) {
      relayoutCells();
    }
    this.timerStart = -1L;

    this.holdStart = -1L;

    this.waitStart = -1L;

    // The script segment is the sum of the action counts of all earlier entries. A row whose delay
    // is 0 shows its action at once; otherwise the delay timer starts.
    if (this.stepFlag) {
      this.segment = 0;
      for (int i = 0; i < index; i++) {
        this.segment += ResourceLoader.actionCounts[i];
      }
      if (ResourceLoader.actionTable[(this.segment * 6 + 1)] == 0)
        runAction(true);
      else {
        this.timerStart = SolitaireCanvas.getPlayTime();
      }
    }
    if (step > 0)
      draw(SolitaireCanvas.backGraphics, true);
  }

  private void exitScreen() {
    if (tutorialStream != null) {
      try {
        tutorialStream.close();
      } catch (Exception e1) {
      }
      tutorialStream = null;

      System.gc();
    }

    ResourceLoader.loadData(-1, false);
    if (platform.useSelection) {
      running = false;

      releaseSprites();

      tutorialData.loadGame(false);
      MenuScreen.show(31, this.pageIndex);
      return;
    }
    canvas.tutorialActive = false;

    platform.playCounts[this.pageIndex] += 1;

    SolitaireCanvas.repaintAll = true;

    platform.state = 6;
  }

  /**
   * Handles input while the tutorial runs. Event type 20 drives the three-way menu: 1002 and 1003
   * move the choice (the upper limit is 1 when the intro was skipped), 1008 applies it and 1009
   * leaves. Every event other than 20 or 22, during an action step, first advances the scripted
   * timers and then goes on to the board.
   */
  public final void handleKey(int paramInt1, int paramInt2, int paramInt3) throws Exception {
    if (paramInt1 == 20) {
      switch (paramInt2) {
      case 1002:
        if (canvas.choice > 0) {
          canvas.choice -= 1;
          return;
        }
        break;
      case 1003:
        if (canvas.choice < (this.hasPrevious ? 1 : 2)) {
          canvas.choice += 1;
          return;
        }
        break;
      case 1008:
        // Choice 0 goes back a step if not already at the first, choice 1 goes forward (leaving
        // after the last step), and choice 2 leaves.
        switch (canvas.choice) {
        case 0:
          if (step > (this.hasPrevious ? 0 : -1)) {
            step -= 1;
            applyLevel();
          }
          return;
        case 1:
          if (canvas.quickRedraw) {
            canvas.quickRedraw = false;
          }
          if (step < maxPage() - 1) {
            step += 1;
            applyLevel();
            return;
          }
          break;
        case 2:
          break;
        default:
          return;
        }
        running = true;
        exitScreen();
        break;
      case 1009:
        canvas.finish(true);
        if (this.hasPrevious) {
          SolitaireCanvas.checkpoint();
          MenuScreen.show(31, this.pageIndex);
          return;
        }
        MenuScreen.show(3, -1);
        return;
      default:
        break;
      }
      return;
    }
    if ((paramInt1 != 22) && (this.stepFlag)) {
      // Once the row's delay passes, the action is previewed and holdStart begins; 1200 ms later
      // the same action is carried out.
      if ((this.timerStart != -1L) && (SolitaireCanvas.getPlayTime() - this.timerStart >= ResourceLoader.actionTable[(this.segment * 6 + 1)])) {
        runAction(true);
      } else if ((this.holdStart != -1L) && (SolitaireCanvas.getPlayTime() - this.holdStart >= 1200L)) {
        runAction(false);
      }

      // Rows with no awaited key (-1) clear the hints 1800 ms after their action ran.
      if ((ResourceLoader.actionTable[(this.segment * 6 + 5)] == -1) && (this.waitStart != -1L) && (SolitaireCanvas.getPlayTime() - this.waitStart >= 1800L)) {
        clearHints();
        this.waitStart = -1L;
      }

      // When the event matches the row's awaited key, the script moves to the next row and
      // restarts its delay timer.
      if ((this.timerStart == -1L) && (ResourceLoader.actionTable[(this.segment * 6 + 5)] != -1) && (paramInt1 == ResourceLoader.actionTable[(this.segment * 6 + 5)])) {
        this.segment += 1;
        this.timerStart = SolitaireCanvas.getPlayTime();
      }

      canvas.handleEvent(paramInt1, paramInt2, paramInt3);
    }
  }

  /**
   * Runs scripted row `segment`: column 0 is the action, 2 to 4 its arguments. With paramBoolean
   * true most actions only select and highlight, and handleKey calls again with false after the
   * hold to make the move. The actions that break out of the switch end by clearing the hints.
   */
  private void runAction(boolean paramBoolean) {
    this.timerStart = -1L;
    this.holdStart = -1L;
    this.waitStart = SolitaireCanvas.getPlayTime();

    int i = this.segment * 6;
    short s1 = ResourceLoader.actionTable[(i + 2)];
    short s2 = ResourceLoader.actionTable[(i + 3)];
    short s3 = ResourceLoader.actionTable[(i + 4)];
    short s4 = ResourceLoader.actionTable[(i + 0)];
    switch (s4) {
    case 0:
      if (paramBoolean) {
        canvas.chooseLayout();
        canvas.resume();
      }
      return;
    case 1:
    case 2: {
      // A card index of -1 means the source pile's top card; action 1 aims at the target pile's
      // top card and action 2 at the pile as a whole.
      int j = s2 != -1 ? s2 : levelData.topIndex(s1);
      if (paramBoolean) {
        this.holdStart = SolitaireCanvas.getPlayTime();

        canvas.selectCard(s1, j, false, false);

        showMove(s1, j, s3, s4 == 1 ? levelData.topIndex(s3)
            : -1);
        return;
      }
      canvas.demoMove = true;
      canvas.tryMove(s1, j, s3, -1);

      canvas.demoMove = false;
      return;
    }
    case 3:
      if (paramBoolean) {
        this.holdStart = SolitaireCanvas.getPlayTime();

        canvas.selectCard(s1, s2, false, false);

        showTargets(s1, s2, true);
        return;
      }
      canvas.stepDown();
      return;
    case 4:
      // With a zero third argument the move happens at once and the hints are cleared, skipping
      // the preview.
      if ((paramBoolean) && (s3 != 0)) {
        this.holdStart = SolitaireCanvas.getPlayTime();

        canvas.selectCard(s1, s2, false, false);

        showCard(s1, s2);
        return;
      }

      canvas.tryAllSlots(s1, s2, false);
      if (s3 == 0) {
        break;
      }
      return;
    case 5:
      if (paramBoolean) {
        markMovable();
      }
      return;
    case 6:
      if (paramBoolean) {
        nextHint();
      }
      return;
    case 7:
      if (paramBoolean) {
        showGroups(s1, s2, s3 != 0);
      }
      return;
    case 8:
      break;
    case 9: {
      int j = levelData.topIndex(s1);
      if (paramBoolean) {
        int k = levelData.cards[s1][j];
        // Previews a move to the first of piles 2 to 5 whose top card shares the suit and either
        // outranks the source card or has rank 1; the move itself always goes to pile 1.
        for (int m = 2; m <= 5; m++) {
          int n = levelData.topIndex(m);
          if (n != -1) {
            int i1 = levelData.cards[m][n];
            if ((levelData.suits[k] == levelData.suits[i1])
                && ((levelData.ranks[k] < levelData.ranks[i1]) || (levelData.ranks[i1] == 1))) {
              this.holdStart = SolitaireCanvas.getPlayTime();

              canvas.selectCard(s1, j, false, false);

              showMove(s1, j, m, n);
              return;
            }
          }
        }
        return;
      }
      canvas.demoMove = true;
      canvas.tryMove(s1, j, 1, -1);

      canvas.demoMove = false;
      return;
    }
    default:
      return;
    }

    clearHints();
  }

  /**
   * Each page entry has a text step and an action step.
   */
  private int maxPage() {
    return 2 * ResourceLoader.pageLengths[this.pageIndex];
  }

  /**
   * Binds animation entry paramInt1 to image paramInt2 and, when paramBoolean is true, rewinds it
   * and reads its frame count; image 13 counts only half its frames.
   */
  public final void setSpriteId(int paramInt1, int paramInt2, boolean paramBoolean) {
    if (tutorialData == null)
      tutorialData = SolitaireCanvas.getSpriteBank();
    this.spriteIds[paramInt1] = paramInt2;

    this.ownerIds[paramInt1] = paramInt1;
    if (paramBoolean) {
      this.frameIndex[paramInt1] = 0;
      this.keyIndex[paramInt1] = 0;
      this.frameCount[paramInt1] = (paramInt2 != 13 ? tutorialData.loadImage(paramInt2)
          .frames : tutorialData.loadImage(paramInt2).frames / 2);
    }
  }

  /**
   * Plays keyed frames: once the time in paramArrayOfInt for the current key has passed, it moves
   * to the next key and shows the frame that paramArrayOfByte names. It returns false when the
   * table wraps back to key 0 or the entry is inactive, so a caller can detect one full play.
   */
  private boolean advanceByTable(int paramInt, int[] paramArrayOfInt, byte[] paramArrayOfByte) {
    boolean bool = true;

    long l = SolitaireCanvas.getPlayTime();
    if ((this.active[paramInt]) && (l - this.lastTimes[paramInt] >= paramArrayOfInt[this.keyIndex[paramInt]])) {
      this.keyIndex[paramInt] += 1;
      if (this.keyIndex[paramInt] >= paramArrayOfByte.length) {
        this.keyIndex[paramInt] = 0;

        bool = false;
      }
      this.lastTimes[paramInt] = l;

      this.frameIndex[paramInt] = paramArrayOfByte[this.keyIndex[paramInt]];
    }

    if (!this.active[paramInt]) {
      bool = false;
    }
    return bool;
  }

  /**
   * Moves one frame forward, or backward when reversed, and wraps if looping. At the last frame of
   * a non-looping run it marks the entry finished and returns false; inactive entries also return
   * false.
   */
  private boolean stepFrame(int paramInt) {
    boolean bool;
    if (this.active[paramInt]) {
      bool = true;

      if (!this.reversed[paramInt]) {
        if (this.frameIndex[paramInt] < this.frameCount[paramInt] - 1) {
          this.frameIndex[paramInt] += 1;
        } else if (this.looping[paramInt]) {
          this.frameIndex[paramInt] = 0;
        } else {
          this.finished[paramInt] = true;

          bool = false;
        }
      } else if (this.frameIndex[paramInt] > 0) {
        this.frameIndex[paramInt] -= 1;
      } else if (this.looping[paramInt]) {
        this.frameIndex[paramInt] = (this.frameCount[paramInt] - 1);
      } else {
        this.finished[paramInt] = true;

        bool = false;
      }

      this.keyIndex[paramInt] = 0;
    } else {
      bool = false;
    }
    return bool;
  }

  /**
   * Starts from the last frame when reversed, otherwise the first, and stamps the start time for
   * advanceByTable.
   */
  public final void startAnim(int paramInt, boolean paramBoolean1, boolean paramBoolean2) {
    this.looping[paramInt] = paramBoolean1;

    this.reversed[paramInt] = paramBoolean2;

    this.frameIndex[paramInt] = (paramBoolean2 ? this.frameCount[paramInt] - 1
        : 0);
    this.active[paramInt] = true;

    this.finished[paramInt] = false;

    this.lastTimes[paramInt] = SolitaireCanvas.getPlayTime();
  }

  private void drawSpriteAt(int paramInt1, Graphics paramGraphics, int[] paramArrayOfInt, int paramInt2) {
    FrameImage localFrameImage = tutorialData.loadImage(this.spriteIds[paramInt1]);

    localFrameImage.drawFrame(paramGraphics, paramArrayOfInt[0], paramArrayOfInt[1], this.frameIndex[paramInt1], paramInt2);
  }

  /**
   * Repaints the background over the full screen and, when paramBoolean is true, every pile on
   * top.
   */
  public final void draw(Graphics paramGraphics, boolean paramBoolean) {
    paramGraphics.setClip(0, 0, SolitaireCanvas.screenWidth, SolitaireCanvas.screenHeight);

    canvas.paintFrame(paramGraphics, false);
    if (paramBoolean) {
      int i = levelData.pileCount;
      for (int j = 0; j < i; j++)
        drawCell(j, paramGraphics, false);
    }
  }

  /**
   * A failure in one pile's layout is ignored so the remaining piles are still laid out.
   */
  public final void relayoutCells() {
    for (int i = 0; i < levelData.pileCount; i++) {
      try {
        updateCell(i, false);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Drives the drop marker in entry 32: the first call starts it, later calls step it. When a
   * mode-1 run finishes, the pile's override is cleared with a redraw and move 5 is recorded once.
   */
  public final void stepDown() {
    if (this.mode != 0) {
      if (!this.active[32]) {
        startAnim(32, false, false);
        return;
      }
      if ((!stepFrame(32)) && (this.finished[32]) && (this.mode == 1)) {
        this.mode = 2;
        setCellHidden(this.dropPile, true);
        SolitaireCanvas.recordMove(5, this.dropPile, -1);
      }
    }
  }

  /**
   * Cursor state 3 loops the cursor table; state 4 plays the drop table once, then records move 8
   * and stops entry 34.
   */
  public final void animateCursor() {
    if (canvas.cursorState == 3) {
      advanceByTable(34, ResourceLoader.cursorTimes, ResourceLoader.cursorFrames);
      return;
    }
    if ((canvas.cursorState == 4) && (!advanceByTable(34, ResourceLoader.dropTimes, ResourceLoader.dropFrames))) {
      SolitaireCanvas.recordMove(8, 0, 0);
      this.active[34] = false;
    }
  }

  /**
   * Applies the current highlight to every pile's weights on the first call after highlight (pass
   * 1) and drops hintPiles on the next. Listed piles without card indexes light whole (weight 0)
   * and unlisted piles are shaded (weight 1). Piles listed with a card index light only the listed
   * cards.
   */
  public final void updateHints() {
    if (this.hintPiles != null) {
      this.hintPass += 1;
      if (this.hintPass <= 1) {
        for (int i = 0; i < 52; i++) {
          pileMarks[i] = 0;
        }
        for (int i = 0; i < this.hintCount; i++) {
          pileMarks[this.hintPiles[i]] = 1;
        }
        if (this.hintIndexes != null) {
          for (int i = 0; i < 104; i++) {
            cardMarks[i] = false;
          }
          for (int i = 0; i < this.hintCount; i++) {
            if (this.hintIndexes[i] != -1) {
              cardMarks[levelData.cards[this.hintPiles[i]][this.hintIndexes[i]]] = true;
              pileMarks[this.hintPiles[i]] = -1;
            }
          }
        }
        int i = levelData.pileCount;
        for (int j = 0; j < i; j++) {
          if (pileMarks[j] == -1) {
            int k = levelData.getPileSize(j);
            boolean bool = false;
            for (int m = 0; m < k; m++) {
              int n = levelData.cards[j][m];
              if (n != -1) {
                // Changes are collected without redrawing so each pile is redrawn at most once.
                bool |= setWeightRange(j, cardMarks[n] ? 0 : 1, m, 1, false);
              }
            }
            if (bool) {
              refreshCell(j, 1);
            }
          } else {
            setWeightRange(j, pileMarks[j] != 1 ? 1 : 0, 0, -1, true);
          }
        }
        return;
      }
      this.hintPiles = null;
    }
  }

  /**
   * Shades every pile on step 0, then toggles the listed cards every 40 ms or more for five
   * toggles. Odd steps light them and even steps shade them, so step 5 leaves them lit. Full-size
   * piles flash a single slot and other piles flash from the listed index to the end.
   */
  public final void updateFlash() {
    if (this.flashPiles != null) {
      if (this.flashStep == 0) {
        int i = levelData.pileCount;
        for (int j = 0; j < i; j++) {
          setWeightRange(j, 1, 0, -1, true);
        }
      }
      if ((this.flashStep <= 4) && (SolitaireCanvas.getPlayTime() - this.lastFlashTime > 40L)) {
        this.lastFlashTime = SolitaireCanvas.getPlayTime();
        this.flashStep += 1;
        int i = this.flashStep % 2 == 0 ? 1 : 0;
        for (int j = 0; j < this.flashCount; j++) {
          int k = levelData.usesFullSize(this.flashPiles[j]) ? 1 : -1;
          setWeightRange(this.flashPiles[j], i, this.flashIndexes[j], k, true);
        }
      }
    }
  }

  /**
   * Flash mode replaces any static highlight; otherwise the list is applied at once.
   */
  private void showHints(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt) {
    if (canvas.flashHints) {
      this.hintPiles = null;
      this.flashPiles = paramArrayOfInt1;
      this.flashIndexes = paramArrayOfInt2;
      this.flashCount = paramInt;
      this.flashStep = 0;
      return;
    }
    highlight(paramArrayOfInt1, paramInt, paramArrayOfInt2);
  }

  /**
   * Any running flash stops first, because both flash and static highlight write the same weights.
   */
  private void highlight(int[] paramArrayOfInt1, int paramInt, int[] paramArrayOfInt2) {
    stopFlash();
    this.hintPiles = paramArrayOfInt1;
    this.hintIndexes = paramArrayOfInt2;
    this.hintCount = paramInt;
    if (canvas.flashHints) {
    }
    this.hintPass = 0;
    updateHints();
  }

  public final void stopFlash() {
    if (this.flashPiles != null) {
      this.flashPiles = null;
      this.flashIndexes = null;
      this.flashCount = 0;
      this.flashStep = 0;
    }
  }

  /**
   * Collects one highlight per card that can move. In variant 2 a movable slot card counts if it
   * can go to pile 5 or onto any slot's card. In other variants each pile contributes its lowest
   * card that can move to some other pile.
   */
  public final void markMovable() {
    int i = 0;
    if (canvas.variant == 2) {
      nextSlot: for (int j = 0; j < levelData.slotCount; j++) {
        int k = levelData.slotPiles[j];
        int m = levelData.slotCard(k, j);
        if (levelData.isMovable(k, m)) {
          if (!levelData.canMove(k, m, 5, -1)) {
            for (int n = 0; n < levelData.slotCount; n++) {
              int i1 = levelData.slotPiles[n];
              int i2 = levelData.slotCard(i1, n);
              if (levelData.canMove(k, m, i1, i2)) {
                this.chosenIds[i] = k;
                this.chosenIndexes[i] = m;
                i++;
                continue nextSlot;
              }
            }
            continue nextSlot;
          }
          this.chosenIds[i] = k;
          this.chosenIndexes[i] = m;
          i++;
        }
      }
    } else {
      int j = levelData.pileCount;
      for (int k = 0; k < j; k++) {
        int m = -1;
        int n = levelData.cardCounts[k];
        for (int i1 = 0; i1 < n; i1++) {
          for (int i2 = 0; i2 < j; i2++) {
            if ((i2 != k) && (levelData.canMove(k, i1, i2, -1))) {
              m = i1;
              break;
            }
          }
          if (m != -1) {
            break;
          }
        }
        if (m != -1) {
          this.chosenIds[i] = k;
          this.chosenIndexes[i] = m;
          i++;
        }
      }
    }
    showHints(this.chosenIds, this.chosenIndexes, i);
  }

  /**
   * Lists every pile with no card indexes, so the next pass lights every pile whole.
   */
  public final void clearHints() {
    stopFlash();
    for (int i = 0; i < levelData.pileCount; i++) {
      this.chosenIds[i] = i;
    }
    highlight(this.chosenIds, levelData.pileCount, null);
  }

  /**
   * Highlights a source and every legal destination. With paramBoolean the source run from the
   * card is listed card by card, otherwise the source pile whole; a card index of -1 means the
   * top. Full-size piles test every slot and occupied piles every card. Other empty piles test a
   * move to the pile itself and list its top index.
   */
  public final void showTargets(int paramInt1, int paramInt2, boolean paramBoolean) {
    if (paramInt2 == -1) {
      paramInt2 = levelData.topIndex(paramInt1);
    }
    int i = levelData.runLength(paramInt1, paramInt2);
    int j = 0;
    if (paramBoolean) {
      for (int k = 0; k < i; k++) {
        this.chosenIds[j] = paramInt1;
        this.chosenIndexes[j] = (paramInt2 + k);
        j++;
      }
    } else {
      this.chosenIds[0] = paramInt1;
      this.chosenIndexes[0] = -1;
      j++;
    }
    for (int k = 0; k < levelData.pileCount; k++) {
      if (((k != paramInt1) && (levelData.cardCounts[k] > 0)) || (levelData.usesFullSize(k))) {
        int m = levelData.usesFullSize(k) ? levelData.getPileSize(k) : levelData.cardCounts[k];
        for (int n = 0; n < m; n++) {
          if (levelData.canMove(paramInt1, paramInt2, k, n)) {
            this.chosenIds[j] = k;
            this.chosenIndexes[j] = n;
            j++;
          }
        }
      } else if (levelData.canMove(paramInt1, paramInt2, k, -1)) {
        this.chosenIds[j] = k;
        this.chosenIndexes[j] = levelData.topIndex(k);
        j++;
      }
    }
    highlight(this.chosenIds, j, this.chosenIndexes);
  }

  /**
   * Walks candidate moves in a fixed order, counting each in selectCount until it reaches number
   * selectIndex, which it shows. With no match the walk just counts every candidate, which
   * nextHint uses to learn the total. A stock pile, when present and not exhausted, is offered
   * after all moves.
   */
  private void findHint() {
    if (canvas.variant == 2) {
      for (int i = 0; i < levelData.slotCount; i++) {
        int j = levelData.slotPiles[i];
        int k = levelData.slotCard(j, i);
        if ((j != 1) && (levelData.isMovable(j, k))) {
          if (levelData.canMove(j, k, 5, -1)) {
            if (this.selectIndex == this.selectCount) {
              this.chosenIds[0] = j;
              this.chosenIndexes[0] = k;
              showHints(this.chosenIds, this.chosenIndexes, 1);
              return;
            }
            this.selectCount += 1;
          } else {
            for (int m = 0; m < levelData.slotCount; m++) {
              int n = levelData.slotPiles[m];
              int i1 = levelData.slotCard(n, m);
              // Only targets in later slots are paired, so each source and target pair is offered
              // once.
              if ((levelData.canMove(j, k, n, i1)) && (m > i)) {
                if (this.selectIndex == this.selectCount) {
                  this.chosenIds[0] = j;
                  this.chosenIndexes[0] = k;
                  this.chosenIds[1] = n;
                  this.chosenIndexes[1] = i1;
                  showHints(this.chosenIds, this.chosenIndexes, 2);
                  return;
                }
                this.selectCount += 1;
              }
            }
          }
        }
      }
      // Pile 1 is offered only while it has cards or redeals are unlimited.
      if ((levelData.cardCounts[1] <= 0) && (levelData.redealLimited)) {
        return;
      }
      if (this.selectIndex == this.selectCount) {
        this.chosenIds[0] = 1;
        this.chosenIndexes[0] = -1;
        showHints(this.chosenIds, this.chosenIndexes, 1);
        return;
      }
      this.selectCount += 1;
      return;
    }
    int[] arrayOfInt1 = null;
    int[] arrayOfInt2 = null;
    int i = -1;
    switch (canvas.variant) {
    case 0:
      arrayOfInt1 = ResourceLoader.hintSources0;
      arrayOfInt2 = ResourceLoader.hintTargets0;
      i = 0;
      break;
    case 1:
      arrayOfInt1 = ResourceLoader.hintSources1;
      arrayOfInt2 = ResourceLoader.hintTargets1;
      i = 16;
      break;
    case 3:
      arrayOfInt1 = ResourceLoader.hintSources3;
      arrayOfInt2 = ResourceLoader.hintTargets3;
      break;
    case 4:
      arrayOfInt1 = ResourceLoader.hintSources4;
      arrayOfInt2 = ResourceLoader.hintTargets4;
      break;
    case 5:
      arrayOfInt1 = ResourceLoader.hintSources5;
      arrayOfInt2 = ResourceLoader.hintTargets5;
      i = 0;
      break;
    case 6:
      arrayOfInt1 = ResourceLoader.hintSources6;
      arrayOfInt2 = ResourceLoader.hintTargets6;
      i = 7;
      break;
    case 7:
      arrayOfInt1 = ResourceLoader.hintSources7;
      arrayOfInt2 = ResourceLoader.hintTargets7;
      i = 0;
      break;
    case 8:
      arrayOfInt1 = ResourceLoader.hintSources8;
      arrayOfInt2 = ResourceLoader.hintTargets8;
      i = 0;
      break;
    case 9:
      arrayOfInt1 = ResourceLoader.hintSources9;
      arrayOfInt2 = ResourceLoader.hintTargets9;
      break;
    case 10:
      arrayOfInt1 = ResourceLoader.hintSources10;
      arrayOfInt2 = ResourceLoader.hintTargets10;
      break;
    case 11:
      arrayOfInt1 = ResourceLoader.hintSources11;
      arrayOfInt2 = ResourceLoader.hintTargets11;
      i = 0;
      break;
    default:
      break;
    }
    // 两个表均为以 -1 结尾的 [起, 止] 牌堆区间列表
    for (int j = 0; arrayOfInt2[j] != -1; j += 2) {
      for (int k = arrayOfInt2[j]; k <= arrayOfInt2[j + 1]; k++) {
        for (int m = 0; arrayOfInt1[m] != -1; m += 2) {
          for (int n = arrayOfInt1[m]; n <= arrayOfInt1[m + 1]; n++) {
            for (int i1 = 0; i1 < levelData.cardCounts[n]; i1++) {
              if (levelData.canMove(n, i1, k, -1)) {
                if (this.selectIndex == this.selectCount) {
                  this.chosenIds[0] = n;
                  this.chosenIndexes[0] = i1;
                  this.chosenIds[1] = k;
                  this.chosenIndexes[1] = levelData.topIndex(k);
                  showHints(this.chosenIds, this.chosenIndexes, 2);
                  return;
                }
                this.selectCount += 1;
              }
            }
          }
        }
      }
    }
    // No stock pile for this variant, or an empty one with no redeal available, ends the list
    // without a stock hint.
    if ((i == -1) || ((levelData.cardCounts[i] <= 0) && ((canvas.variant != 0) || (!levelData.canRedeal())))) {
      return;
    }
    if (this.selectIndex == this.selectCount) {
      this.chosenIds[0] = i;
      this.chosenIndexes[0] = -1;
      showHints(this.chosenIds, this.chosenIndexes, 1);
      return;
    }
    this.selectCount += 1;
  }

  /**
   * The first call runs findHint with an index that never matches, only to count the hints. Each
   * call then shows the next one, wrapping to 0: with 3 hints, successive calls show 0, 1, 2, 0.
   * With no hints nothing is shown.
   */
  public final void nextHint() {
    if (this.selectIndex == -1) {
      this.selectCount = 0;
      findHint();
    }
    if (this.selectCount > 0) {
      this.selectIndex += 1;
      if (this.selectIndex >= this.selectCount) {
        this.selectIndex = 0;
      }
      int i = this.selectCount;
      this.selectCount = 0;
      findHint();
      this.selectCount = i;
    }
  }

  /**
   * Lists every movable card in piles belonging to either group, plus each such pile's top card
   * when paramBoolean is true.
   */
  private void showGroups(int paramInt1, int paramInt2, boolean paramBoolean) {
    int i = 0;
    for (int j = 0; j < levelData.pileCount; j++) {
      if ((levelData.pileGroup(j) == paramInt1) || (levelData.pileGroup(j) == paramInt2)) {
        int k = levelData.usesFullSize(j) ? levelData.getPileSize(j) : levelData.cardCounts[j];
        for (int m = 0; m < k; m++) {
          if ((levelData.isMovable(j, m)) || ((paramBoolean) && (m == levelData.topIndex(j)))) {
            this.chosenIds[i] = j;
            this.chosenIndexes[i] = m;
            i++;
          }
        }
      }
    }
    showHints(this.chosenIds, this.chosenIndexes, i);
  }

  /**
   * Lists the source run card by card, then the target pile and index, and highlights them
   * together.
   */
  private void showMove(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int i = levelData.runLength(paramInt1, paramInt2);
    for (int j = 0; j < i; j++) {
      this.chosenIds[j] = paramInt1;
      this.chosenIndexes[j] = (paramInt2 + j);
    }
    this.chosenIds[i] = paramInt3;
    this.chosenIndexes[i] = paramInt4;
    highlight(this.chosenIds, i + 1, this.chosenIndexes);
  }

  /**
   * A card index of -1 highlights the whole pile instead of one card.
   */
  private void showCard(int paramInt1, int paramInt2) {
    if (paramInt2 != -1) {
      this.chosenIds[0] = paramInt1;
      this.chosenIndexes[0] = paramInt2;
      highlight(this.chosenIds, 1, this.chosenIndexes);
    } else {
      this.chosenIds[0] = paramInt1;
      highlight(this.chosenIds, 1, null);
    }
  }

  /**
   * Kinds 2002 to 2004 carry a flip animation in the animation entry of the same index.
   */
  private boolean isRepeating(int paramInt) {
    if ((this.spriteKinds[paramInt] != 2002) && (this.spriteKinds[paramInt] != 2003) && (this.spriteKinds[paramInt] != 2004)) {
      return false;
    }
    return true;
  }

  /**
   * True while a flipping sprite's animation is still running, during which it is drawn from image
   * 13 rather than as a card.
   */
  private boolean isActive(int paramInt) {
    int i = 0 + paramInt;
    if ((isRepeating(paramInt)) && (this.active[i]) && (!this.finished[i])) {
      return true;
    }
    return false;
  }

  public final void clearSprites() {
    for (int i = 0; i < 32; i++) {
      this.spriteKinds[i] = -1;
    }
  }

  /**
   * Also resets the board's slot flag for each of the 32 slots and rewinds the ring head.
   */
  public final void resetSprites() {
    for (int i = 0; i < 32; i++) {
      this.spriteKinds[i] = -1;
      this.spriteFrames[i] = null;
      levelData.slotFlags[i] = 1;
    }
    System.gc();
    this.head = 0;
  }

  /**
   * Moves sprites ballistically: x grows by endPos[0] per tick and y by endPos[1] per tick plus
   * t²/2, one pixel of gravity. With a vertical velocity of -3, after 4 ticks y is y0 - 12 + 8 =
   * y0 - 4. Sprites that fall below the screen or leave past the left edge free their slots, and
   * flip animations ping-pong.
   */
  public final void stepSprites() {
    for (int i = 0; i < 32; i++) {
      if (this.spriteKinds[i] == -1)
        continue;
      int j = this.startPos[i][0] + this.endPos[i][0] * this.progress[i];

      int m = this.startPos[i][1] + this.progress[i]
          * this.endPos[i][1] + 1 * this.progress[i] * this.progress[i] / 2;
      this.spritePositions[i][0] = j;

      this.spritePositions[i][1] = m;

      this.spriteOffsets[i] += 1;

      this.progress[i] += 1;
      if ((m > SolitaireCanvas.screenHeight) || (j < -cellWidth)) {
        this.spriteKinds[i] = -1;
      } else {
        int n = 0 + i;
        if ((!stepFrame(n)) && (this.finished[n])) {
          if (this.reversed[n])
            startAnim(n, false, false);
          else
            startAnim(n, false, true);
        }
      }
    }
  }

  /**
   * Starts a flying sprite for paramInt4 cards from pile paramInt2 beginning at paramInt3, storing
   * each card's spot relative to the first. It searches from head for a free slot, so at least one
   * slot must be free. Durations start at 32, and flip kinds start their animation reversed for
   * kind 2003.
   */
  public final void addSprite(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt1, int paramInt5, int[] paramArrayOfInt2, int paramInt6, int paramInt7) {
    int i = this.head;
    while (this.spriteKinds[i] != -1) {
      if (i < 31)
        i++;
      else
        i = 0;
    }
    this.spriteKinds[i] = paramInt1;

    this.spriteFrameCounts[i] = paramInt4;

    this.spriteFrames[i] = new int[paramInt4];

    this.spriteBounds[i] = new int[paramInt4][2];
    for (int j = 0; j < paramInt4; j++) {
      this.spriteFrames[i][j] = levelData.cards[paramInt2][(paramInt3 + j)];
      // cellPosition returns a shared array, so each card's spot is copied before the second call
      // for the first card overwrites it.
      cellPosition(paramInt2, paramInt3 + j);
      SolitaireCanvas.copyCell(this.spriteBounds[i][j], GameScreen.tmpA);
      int[] arrayOfInt = cellPosition(paramInt2, paramInt3);
      this.spriteBounds[i][j][0] -= arrayOfInt[0];
      this.spriteBounds[i][j][1] -= arrayOfInt[1];
    }
    this.spriteTimes[i] = paramInt6;

    this.spriteDelays[i] = paramInt7;

    this.warned[i] = false;

    this.spriteStates[i] = 1;

    SolitaireCanvas.copyCell(this.startPos[i], paramArrayOfInt1);

    SolitaireCanvas.copyCell(this.endPos[i], paramArrayOfInt2);

    SolitaireCanvas.copyCell(this.spritePositions[i], paramArrayOfInt1);

    this.spriteOffsets[i] = paramInt5;

    this.progress[i] = 0;

    this.durations[i] = 32;
    if (isRepeating(i)) {
      int j = 0 + i;
      setSpriteId(j, 13, true);
      startAnim(j, false, this.spriteKinds[i] == 2003);
    }
  }

  /**
   * When the head is freed it moves to the next used slot, or stays put if every slot is free.
   */
  public final void removeSprite(int paramInt) {
    this.spriteKinds[paramInt] = -1;
    this.spriteFrames[paramInt] = null;
    if (this.head == paramInt) {
      int i = this.head;
      while (this.spriteKinds[i] == -1) {
        if (++i >= 32)
          i = 0;
        if (i == this.head) {
          break;
        }
      }
      this.head = i;
    }
  }

  public final boolean hasActiveSprites() {
    if (this.mode != 0) {
      return true;
    }
    for (int i = 0; i < 32; i++) {
      if (this.spriteKinds[i] != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Advances every used slot once, starting at head. Flip animations step, kind 2004 turns around
   * after a forward run, and a stopped flip restarts. The lift then moves through its phases and
   * the sprite along its path. When no slot is used the deal advances instead.
   */
  public final void tickSprites() {
    int i = 0;
    for (int j = this.head; j < this.head + 32; j++) {
      int m = j;
      if (j >= 32) {
        m -= 32;
      }
      if (this.spriteKinds[m] == -1) {
        continue;
      }
      int n = 0 + m;
      if (isRepeating(m)) {
        if (this.active[n]) {
          if (this.spriteKinds[m] != 2004) {
            stepFrame(n);
          } else if ((!stepFrame(n)) && (this.finished[n])
              && (!this.reversed[n])) {
            startAnim(n, false, true);
          }
        } else
          startAnim(n, false, this.spriteKinds[m] == 2003);
      }
      switch (this.spriteStates[m]) {
      case 1:
        // Rising adds 5 per tick up to 4 pixels; at the cap the lift halves and switches to
        // settling.
        if (this.spriteOffsets[m] < 4) {
          this.spriteOffsets[m] += 5;
          if (this.spriteOffsets[m] > 4)
            this.spriteOffsets[m] = 4;
        } else {
          this.spriteStates[m] = 4;

          this.spriteOffsets[m] /= 2;
        }
        break;
      case 4:
        if (this.spriteOffsets[m] > 0) {
          this.spriteOffsets[m] -= 5;
          if (this.spriteOffsets[m] < 0)
            this.spriteOffsets[m] = 0;
        } else {
          this.spriteStates[m] = 3;
        }

        break;
      default:
        break;
      }

      // Reports move 7 once, after spriteDelays ticks of travel; with delay 5 that is when
      // durations drops to 27.
      if ((!this.warned[m]) && (this.durations[m] <= 32 - this.spriteDelays[m])) {
        SolitaireCanvas.recordMove(7, m, 0);
        this.warned[m] = true;
      }

      advanceSprite(m);

      i = 1;
    }

    if (i == 0)
      levelData.advanceDeal();
  }

  /**
   * Eases toward the target with a shrinking step: progress grows by 32, 31, 30 and so on, capped
   * at 64, so after ticks 1, 2 and 3 it is 32, 63 and 64 and the sprite arrives. On arrival it
   * settles. Once settled and no longer flipping it reports move 6 with its time, exactly once.
   */
  private void advanceSprite(int paramInt) {
    if (!SolitaireCanvas.sameCell(this.spritePositions[paramInt], this.endPos[paramInt])) {
      this.progress[paramInt] += this.durations[paramInt];
      if (this.progress[paramInt] > 64) {
        this.progress[paramInt] = 64;
      }
      this.durations[paramInt] -= 1;
      this.spritePositions[paramInt][0] = (this.startPos[paramInt][0] + this.progress[paramInt] * (this.endPos[paramInt][0] - this.startPos[paramInt][0]) / 64);

      this.spritePositions[paramInt][1] = (this.startPos[paramInt][1] + this.progress[paramInt] * (this.endPos[paramInt][1] - this.startPos[paramInt][1]) / 64);

      if (SolitaireCanvas.sameCell(this.spritePositions[paramInt], this.endPos[paramInt])) {
        this.spriteStates[paramInt] = 4;
      }
    } else if ((this.spriteOffsets[paramInt] <= 0) && (!isActive(paramInt)) && (this.spriteStates[paramInt] != 5)) {
      this.spriteStates[paramInt] = 5;

      SolitaireCanvas.recordMove(6, paramInt, this.spriteTimes[paramInt]);
    }
  }

  /**
   * Starts a kind 2004 sprite in the first free slot, doing nothing when all 32 are used;
   * paramInt1 and paramInt2 become the endPos pair. paramInt3 picks the starting frame and,
   * through its value modulo 12, whether the flip runs backward.
   */
  public final void spawnSprite(int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3) {
    int j = -1;
    for (int i = 0; i < 32; i++) {
      if (this.spriteKinds[i] == -1) {
        j = i;
        break;
      }
    }
    if (j == -1)
      return;
    this.spriteKinds[j] = 2004;
    SolitaireCanvas.copyCell(this.startPos[j], paramArrayOfInt);
    SolitaireCanvas.copyCell(this.spritePositions[j], paramArrayOfInt);
    this.spriteOffsets[j] = 0;

    this.endPos[j][0] = paramInt1;

    this.endPos[j][1] = paramInt2;

    this.progress[j] = 0;

    int k = 0 + j;
    setSpriteId(k, 13, true);
    startAnim(k, false, paramInt3 % 12 < 6);
    this.frameIndex[k] = (paramInt3 % this.frameCount[k]);
  }

  /**
   * Queues what paint draws this frame: the bouncing drop marker while a drop runs, otherwise
   * every sprite raised by its lift, and then the cursor. In cursor state 2 the dragged cards go
   * first.
   */
  public final void updateDraw() {
    if (this.mode != 0) {
      // The marker's bounce height depends on its current frame and also sets its shadow offset.
      int i = ResourceLoader.bounceOffsets[this.frameIndex[32]];
      this.spriteOffsets[32] = i;
      SolitaireCanvas.copyCell(GameScreen.tmpA, this.cursorPos);

      GameScreen.tmpA[0] += 2;

      GameScreen.tmpA[1] += -3 - i;
      addDrawItem(GameScreen.tmpA, 1001, 0);
    }

    for (int j = this.head; j < this.head + 32; j++) {
      int m = j;
      if (j >= 32) {
        m -= 32;
      }
      if (this.spriteKinds[m] != -1) {
        SolitaireCanvas.copyCell(GameScreen.tmpA, this.spritePositions[m]);
        if (isActive(m)) {
          GameScreen.tmpA[0] += 2;

          GameScreen.tmpA[1] -= 3;
        }
        GameScreen.tmpA[1] -= this.spriteOffsets[m];
        if (this.mode == 0)
          addDrawItem(GameScreen.tmpA, 1002, m);
      }
    }
    if (canvas.cursorState != 0) {
      int[] arrayOfInt = canvas.getCursorPosition();
      if (canvas.cursorState == 2) {
        addDrawItem(GameScreen.tmpB, 1000, 0);
      }
      addDrawItem(arrayOfInt, 10, 0);
    }
  }

  /**
   * Draws the queued items in two passes so every shadow lies under every card. Item type 1000 is
   * the dragged run, 1001 the drop marker, 1002 a sprite slot and 10 the cursor.
   */
  public final void paint(Graphics paramGraphics) {
    paramGraphics.setColor(0);
    // 第一遍：绘制阴影
    for (int i = 0; i < this.drawCount; i++) {
      int[] arrayOfInt = this.drawItems[i];
      switch (this.drawTypes[i]) {
      case 1000: {
        int j = arrayOfInt[0];
        int k = arrayOfInt[1];
        int m = j + canvas.shadow;
        int n = k + canvas.shadow;
        // The drag shadow reaches down to the last dragged card; when the run ends at the pile's
        // top the last index steps back one so it stays inside the pile.
        int i1 = canvas.dragIndex + canvas.dragCount;
        if (i1 >= levelData.cardCounts[canvas.dragPile]) {
          i1--;
        }

        int i2 = canvas.variant == 2 ? arrayOfInt[1]
            : arrayOfInt[1] + cellBounds[canvas.dragPile][1][i1] - cellBounds[canvas.dragPile][1][canvas.dragIndex];

        int i3 = m + cellWidth - canvas.shadow;
        int i4 = i2 + cellHeight;

        // The shadow is a right strip and a bottom strip, each canvas.shadow wide, offset by the
        // same amount.
        paramGraphics.fillRect(i3, n, canvas.shadow, i4 - n + canvas.shadow);

        paramGraphics.fillRect(m, i4, cellWidth, canvas.shadow);
        break;
      }
      case 1001: {
        FrameImage localFrameImage = tutorialData.loadImage(14);
        localFrameImage.drawFrame(paramGraphics, arrayOfInt[0] + this.spriteOffsets[32], arrayOfInt[1] + this.spriteOffsets[32], this.frameIndex[32], 0);

        break;
      }
      case 1002: {
        int j = this.drawIds[i];
        int k = 0 + j;
        int m = this.spriteOffsets[j];
        if (isActive(j)) {
          FrameImage localFrameImage = tutorialData.loadImage(14);
          if ((this.spriteKinds[j] == 2004) && (this.reversed[k])) {
            localFrameImage.drawFrame(paramGraphics, arrayOfInt[0] + m, arrayOfInt[1] + m, this.frameIndex[k], 128);
          } else {
            localFrameImage.drawFrame(paramGraphics, arrayOfInt[0] + m, arrayOfInt[1] + m, this.frameIndex[k], 0);
          }
          break;
        }
        int n;
        int i1;
        int i2;
        if (isRepeating(j)) {
          int i3 = arrayOfInt[0] + this.spriteBounds[j][0][0];
          n = arrayOfInt[1] + this.spriteBounds[j][0][1];
          i1 = i3 + m;
          i2 = n + m;
        } else {
          int i3 = arrayOfInt[0] + this.spriteBounds[j][0][0];
          int i4 = arrayOfInt[1] + this.spriteBounds[j][0][1];
          i1 = i3 + m;
          i2 = i4 + m;
          // Multi-card sprites cast their shadow down to their last card; a flip sprite casts it
          // from its single card.
          int i5 = this.spriteFrameCounts[j] - 1;
          n = arrayOfInt[1] + this.spriteBounds[j][i5][1];
        }

        int i3 = i1 + cellWidth - m;
        int i4 = n + cellHeight;
        paramGraphics.fillRect(i3, i2, m, i4 - i2 + m);

        paramGraphics.fillRect(i1, i4, cellWidth, m);
        break;
      }
      default:
        break;
      }
    }
    // 第二遍：绘制牌面与光标
    for (int i = 0; i < this.drawCount; i++) {
      int[] arrayOfInt = this.drawItems[i];
      switch (this.drawTypes[i]) {
      case 10:
        switch (canvas.cursorState) {
        case 1:
          if (canvas.animatedCursor) {
            tutorialData.loadImage(10).drawFrame(paramGraphics, arrayOfInt[0], arrayOfInt[1], 0, 20);
          } else {
            cursorSprite.drawFrame(paramGraphics, arrayOfInt[0], arrayOfInt[1], 0, 20);
          }
          break;
        case 2:
          tutorialData.loadImage(5).drawFrame(paramGraphics, arrayOfInt[0], arrayOfInt[1], 0, 20);
          break;
        case 3:
        case 4:
          if (canvas.animatedCursor) {
            drawSpriteAt(34, paramGraphics, arrayOfInt, 0);
          } else {
            cursorAltSprite.drawFrame(paramGraphics, arrayOfInt[0], arrayOfInt[1], this.frameIndex[34], 0);
          }
          break;
        default:
          break;
        }
        break;
      case 1000: {
        int[] arrayOfInt1 = cellBounds[canvas.dragPile][0];
        int[] arrayOfInt2 = cellBounds[canvas.dragPile][1];
        for (int j = canvas.dragIndex; j < canvas.dragIndex + canvas.dragCount; j++) {
          int m = levelData.cards[canvas.dragPile][j];
          drawSprite(paramGraphics, arrayOfInt[0] + arrayOfInt1[j] - arrayOfInt1[canvas.dragIndex], arrayOfInt[1] + arrayOfInt2[j] - arrayOfInt2[canvas.dragIndex], m, false, 0);
        }

        break;
      }
      case 1001:
        drawSpriteAt(32, paramGraphics, arrayOfInt, 0);
        break;
      case 1002: {
        int j = this.drawIds[i];
        int k = 0 + j;
        if (isActive(j)) {
          if ((this.spriteKinds[j] == 2004) && (this.reversed[k]))
            drawSpriteAt(k, paramGraphics, arrayOfInt, 128);
          else {
            drawSpriteAt(k, paramGraphics, arrayOfInt, 0);
          }
        } else if (isRepeating(j)) {
          int m = this.spriteFrames[j][0];
          boolean bool = levelData.cardFaceUp[m];
          // A flip shows the face it had before flipping, so the card's face-up flag is inverted
          // just for this draw and then restored; kind 2004 keeps its real face.
          if (this.spriteKinds[j] != 2004)
            levelData.cardFaceUp[m] = !bool;
          drawSprite(paramGraphics, arrayOfInt[0] + this.spriteBounds[j][0][0], arrayOfInt[1] + this.spriteBounds[j][0][1], m, false, 0);
          levelData.cardFaceUp[m] = bool;
        } else {
          for (int m = 0; m < this.spriteFrameCounts[j]; m++)
            drawSprite(paramGraphics, arrayOfInt[0] + this.spriteBounds[j][m][0], arrayOfInt[1] + this.spriteBounds[j][m][1], this.spriteFrames[j][m], false, 0);
        }
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Places the drop marker on the given card and starts mode 1; the override hides that card and
   * everything above it until stepDown clears it.
   */
  public final void startDrop(int paramInt1, int paramInt2) {
    cellPosition(paramInt1, paramInt2);
    SolitaireCanvas.copyCell(this.cursorPos, GameScreen.tmpA);
    setSpriteId(32, 13, true);
    this.active[32] = false;
    this.dropPile = paramInt1;
    this.mode = 1;
    setOverride(paramInt1, paramInt2);
  }

  /**
   * Appends one queue item; the queue holds at most 32.
   */
  private void addDrawItem(int[] paramArrayOfInt, int paramInt1, int paramInt2) {
    SolitaireCanvas.copyCell(this.drawItems[this.drawCount], paramArrayOfInt);

    this.drawTypes[this.drawCount] = paramInt1;

    this.drawIds[this.drawCount] = paramInt2;
    this.drawCount += 1;
  }
}
