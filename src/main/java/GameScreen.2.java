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
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	private static ImageAsset gameArrowA;
	private static ImageAsset gameArrowB;
	private static ImageAsset gameArrowC;
	private static ImageAsset gameArrowD;
	private static int cellWidth;
	public static boolean firstRun;
	private GameCanvas game = null;
	private static Board inputHandler = null;
	private Resources resources = null;
	public ImageAsset mainArrow;
	public TextTable headerText;
	public TextTable messageTexts;
	public int saveCount;
	public String[] wrappedLines;
	public boolean needsRedraw;

	// Displayed and target values of the result tally
	public long endTicks;
	public long elapsedTime;
	public int scrollLimit;
	public int scrollTarget;
	public long elapsedTicks;
	public long timer;
	public int scrollCount;
	public int selectCount;
	/**
	 * Displayed total; setDelay starts it at moveCount and updateTimer moves it toward
	 * game.totalScore in quarter steps.
	 */
	public int currentWidth;
	public int moveCount;
	/**
	 * Time the tally last stepped, or -1 when no 400 ms wait is pending.
	 */
	public long startTicks;
	/**
	 * Step within the current tally value; -1 leaves updateTimer idle.
	 */
	public int turnState;
	/**
	 * Number of tally steps taken; drawStats shows the first viewWidth values, and 6 ends the
	 * tally through resetAll.
	 */
	public int viewWidth;

	public int levelIndex;
	public int moveOffset;
	public int moveIndex;
	public int tileCount;
	public boolean hasMoved;
	public int activeSide;
	public int steps;
	public int animStage;
	public boolean loadingDone;
	public boolean gameOver;
	/**
	 * Pieces to flash, with the matching cell for each in columnHeights and the count in
	 * columnCount; a non-null value enables updateSlotsAll.
	 */
	public int[] columnOffsets = null;
	public int[] columnHeights = null;
	public int columnCount;
	/**
	 * Flash toggles done so far; 0 makes the next updateSlotsAll call first reset every piece.
	 */
	public int elapsedFrames;
	public long lastFlashTime;
	public long pauseLimit;

	// Start index of the circular sprite buffer
	public int firstSlot;
	public boolean flagUp;
	public boolean soundOn;
	public int score;
	public int choiceIndex;
	public int currentGroup;
	/**
	 * Current cursor point; startPos and targetCounts are the ends of the move eased by
	 * updateMovement.
	 */
	public int[] slotCounts;
	public int scrollPos;
	public boolean aborted;
	public int scrollState;
	public int[] startPos;
	public int[] targetCounts;
	/**
	 * Move progress out of 52, grown each frame by stepWidth, which itself shrinks by one per
	 * frame.
	 */
	public int bonusStep;
	public int stepWidth;
	public boolean ruleActive;
	public int stateCode;
	public int scrollHeight;
	/**
	 * Extra lift for the reward sprite in slot 32, chosen by getFrame(32) in finishScene.
	 */
	public static final int[] stepWidths = { 4, 8, 12, 12, 8, 4 };
	public int[] slotCounts2;
	public int rewardIndex;
	/**
	 * Sized 35 so that slot ids up to 34, including the ids 32 and 34 used outside the sprite
	 * buffer, stay within bounds.
	 */
	public boolean[] slotFlags = new boolean[35];
	public boolean[] slotFlags2 = new boolean[35];
	public int[] hintCount2 = { 1000, 50, 50, 50, 50, 50, 1000 };
	public byte[] frameDurations = { 0, 1, 2, 3, 4, 5, 0 };
	public int[] choiceGrid2 = { 100, 0, 0, 100, 0 };
	public byte[] pieceLists = { 0, 1, 2, 3, 2 };
	/**
	 * Target pieces set by applyLevelData, of which lastIndex are used, with an optional cell per
	 * piece in columnOffsets2 (-1 for the whole piece).
	 */
	public int[] targetGrid;
	public int[] columnOffsets2;
	public int lastIndex;
	/**
	 * Frames since applyLevelData; updateSimple rebuilds the marks only when this reaches 1.
	 */
	public int pageLimit;
	/**
	 * Per piece for updateSimple: 0 not a target, 1 whole-piece target, -1 target limited to one
	 * cell.
	 */
	public int[] pieceStates = new int[52];
	public boolean[] cellFlags2 = new boolean[104];
	public boolean pressed;

	// Per-sprite state, one entry per slot of the circular buffer
	public int[] rowStates;
	public int[][] cells;
	public int[][][] cellImagesArr;
	public int[] columnSizes;
	public int[] columnTimers;
	public int[] columnLocks;
	public boolean[] columnFlagsArr;
	public int[] columnFlags2;
	public int[][] columnPositions;
	public int[] cellSpeeds;
	public int[][] columnCoords;
	public int[][] columnPositions2;
	public int[] dropCounts;
	public int[] rowTimers;

	/**
	 * Entry 0 gives the stats panel x and y, entry 1 the y under which showTitle places its icon,
	 * and showMessage writes entry 2's second value as the text padding.
	 */
	public int[][] menuLayouts = { { 6, 25, 95 }, { 6, 25, 110 }, { 0, 0 }, { 6, -66, -66 } };
	/**
	 * Vertical gap added below menuLayouts[1][1] when showTitle places its icon.
	 */
	private static int idleFrames = 23;
	public boolean paused;
	public boolean tipShown;
	public boolean keepAlive;
	public int animCycles;
	public int bestCount;
	public int lastChoice;
	public static int globalCounter;
	public static boolean globalFlag;
	public boolean timeFlag;
	/**
	 * addSprite stores System.currentTimeMillis at indices 2 to 6 between its stages.
	 */
	public long[] achievementTimes = new long[10];
	public boolean pendingTile;
	public int[][] offsetTable = (int[][]) null;
	/**
	 * Shared scratch point: addSprite and finishScene copy into it and adjust it before use.
	 */
	public int[] choiceWidths = new int[2];
	/**
	 * Holds the cursor point after the scrollPos lift and before the per-mode offset, as set by
	 * getPosition.
	 */
	public int[] choiceOffsets = new int[2];
	public int animPhase;
	public long lastPanelUpdateTime;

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
	 * come from the target fields and the last from the animated currentWidth.
	 */
	public final void drawStats(Graphics graphics) {
		// Values shown in the stats panel
		int[] statsValues = { (int) elapsedTime, scrollTarget, (int) timer, selectCount, currentWidth };
		int[] menuPosition = this.menuLayouts[0];

		// Draw the panel's background
		drawPanel(graphics, menuPosition, this.headerText.get(117));

		// Draw the stats values
		BitmapFont font = resources.getFonts()[0];
		int yPosition = menuPosition[1] + 7 + 17;
		for (int i = 0; i < 5; i++) {
			String statsText = "";
			// Row 4, the total, is always drawn; other rows appear once viewWidth passes their
			// index, and when viewWidth exceeds 5 the total row switches to game.totalScore.
			if (i < this.viewWidth || i == 4) {
				if (i == 4 && this.viewWidth > 5) {
					statsText += this.game.totalScore;
				} else {
					statsText += statsValues[i];
				}
				font.drawString(graphics, statsText, menuPosition[0] + 120 - 9 - font.stringWidth(statsText), yPosition, -1);
			}
			yPosition += font.getHeight();
		}

		// Draw the stats labels
		font = resources.getFonts()[2];
		yPosition = menuPosition[1] + 7 + 17;
		for (int i = 0; i < 5; i++) {
			String statsLabel = this.headerText.get(Labels.statNames[i]);
			font.drawString(graphics, statsLabel, menuPosition[0] + 9, yPosition, -1);
			yPosition += font.getHeight();
		}
	}

	/**
	 * Ends the tally: every displayed value jumps to its target and viewWidth 6 reveals all rows.
	 * turnState and startTicks of -1 stop updateTimer from stepping again, and event 101 is posted
	 * after.
	 */
	public final void resetAll() {
		this.endTicks = this.elapsedTime;
		this.scrollLimit = this.scrollTarget;
		this.elapsedTicks = this.timer;
		this.scrollCount = this.selectCount;
		this.currentWidth = this.game.totalScore;
		this.viewWidth = 6;
		this.turnState = -1;
		this.startTicks = -1L;
		GameCanvas.postEvent(101, 0, 0);
	}

	/**
	 * Switches to the title overlay (stateCode 1). The level message is wrapped to 110 pixels in
	 * font 2, and the shared dialog is cleared and given image 62, centred on the screen width;
	 * anchor 17 equals Graphics.HCENTER | Graphics.TOP.
	 */
	public final void showTitle(int i_0, int i_1) {
		clearState();
		stateCode = 1;
		this.levelIndex = i_0;
		this.moveOffset = i_1;
		String textContent = Dialog.levelMessage(this.levelIndex, this.moveOffset);
		this.wrappedLines = resources.getFonts()[2].wrap(textContent, 110);
		Dialog messageDrawer = GameCanvas.getDialog();
		ImageAsset messageIcon = resources.getImage(62);
		messageDrawer.clear();
		messageDrawer.addImage(GameCanvas.screenWidth / 2, menuLayouts[1][1] + idleFrames, messageIcon.image, messageIcon.frame, 17);
	}

	/**
	 * Switches to the message overlay (stateCode 2), wrapping text i_0 to the screen width minus
	 * 10 with a padding of 5. steps becomes the panel height: when animStage's parity equals
	 * activeSide or animPhase is -1 it fits all lines plus three paddings, e.g. 3 lines of a 12
	 * pixel font give 36 + 15 = 51; otherwise it is 27.
	 */
	public final void showMessage(int i_0, int i_1, int i_2, int i_3, boolean bool, boolean bool_8_) {
		clearState();
		stateCode = 2;
		this.moveIndex = i_1;
		this.tileCount = i_3;
		this.hasMoved = bool;
		String message = messageTexts.get(i_0);
		BitmapFont gameFont = resources.getFonts()[2];
		this.wrappedLines = gameFont.wrap(message, GameCanvas.screenWidth - 10);
		this.menuLayouts[2][1] = 5;

		if (animStage % 2 == activeSide || animPhase == -1) {
			steps = wrappedLines.length * gameFont.getHeight() + this.menuLayouts[2][1] * 3;
		} else {
			steps = 27;
		}
	}

	public final void setTileCount(int i_60_) {
		if (this.tileCount != i_60_) {
			this.tileCount = i_60_;
		}
	}

	/**
	 * Calls close(false) before flagging game over; the dialog then receives the level index and
	 * high score and opens with id 8, where openGameOver uses id 7.
	 */
	public final void closeLevel(int levelIndex, int highscore) {
		close(false);

		this.gameOver = true;
		markIndex(GameCanvas.backBuffer, false);
		Dialog nextScreen = GameCanvas.getDialog();
		nextScreen.setResult(levelIndex, highscore);
		nextScreen.open(8);
	}

	public final void openGameOver() {
		this.gameOver = true;
		markIndex(GameCanvas.backBuffer, false);
		GameCanvas.getDialog().open(7);
	}

	public final boolean isModeTwo() {
		if (this.score == 2) {
			return true;
		}
		return false;
	}

	/**
	 * True while the cursor has not yet reached targetCounts.
	 */
	public final boolean isInMotion() {
		if (!GameCanvas.samePoint(this.slotCounts, this.targetCounts)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the mode in score, which also drives getPosition offsets and updateChoices. Modes 3
	 * and 4 start a run on slot 34 with hint 15 or 14, while 1 and 2 only store the value.
	 */
	public final void setMode(int mode) {
		this.score = mode;

		switch (this.score) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				showHintRun(34, 15, true);
				handleKey(34, false, false);
				break;
			case 4:
				showHintRun(34, 14, true);
				handleKey(34, false, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Marks all 32 buffer slots free without moving firstSlot or clearing the other per-slot
	 * arrays.
	 */
	public final void resetOrder() {
		for (int i = 0; i < 32; i++) {
			rowStates[i] = -1;
		}
	}

	/**
	 * While paused, endTurn runs and the data is kept as pieces to flash, with elapsedFrames reset
	 * so updateSlotsAll starts a fresh flash. Otherwise it becomes target data through
	 * applyLevelData, whose argument order differs.
	 */
	public final void setLevelData(int[] i_153_, int[] i_154_, int i_155_) {
		if (this.paused) {
			endTurn();
			this.columnOffsets = i_153_;
			this.columnHeights = i_154_;
			this.columnCount = i_155_;
			this.elapsedFrames = 0;
		} else {
			applyLevelData(i_153_, i_155_, i_154_);
		}
	}

	/**
	 * Pending flash data is dropped first, and pageLimit returns to 0 in both branches so the next
	 * updateSimple rebuilds the marks once.
	 */
	public final void applyLevelData(int[] i_156_, int i_157_, int[] i_158_) {
		clearLevelData();
		this.targetGrid = i_156_;
		this.columnOffsets2 = i_158_;
		this.lastIndex = i_157_;
		if (this.paused) {
			this.pageLimit = 0;
		} else {
			this.pageLimit = 0;
		}
	}

	/**
	 * Only acts while flash data is present; with columnOffsets already null nothing changes.
	 */
	public final void clearLevelData() {
		if (this.columnOffsets != null) {
			this.columnOffsets = null;
			this.columnHeights = null;
			this.columnCount = 0;
			this.elapsedFrames = 0;
		}
	}

	/**
	 * Places a sprite in the first free slot at or after firstSlot and returns that slot.
	 * Arguments: type stored in rowStates; piece and first cell index into
	 * inputHandler.pieceCells; cell count; start point; initial lift; end point; the value later
	 * sent with event 6; and the columnLocks count that sets when event 7 fires.
	 */
	public final int addSprite(int i_159_, int i_160_, int i_161_, int i_162_, int[] i_163_, int i_164_, int[] i_165_,
			int i_166_, int i_167_) {
		// Find a free slot in the circular buffer
		int i_168_ = firstSlot;
		// At least one slot must be free: with all 32 taken this search never ends. Index 31 wraps
		// to 0.
		while (rowStates[i_168_] != -1) {
			if (i_168_ < 31) {
				i_168_++;
			} else {
				i_168_ = 0;
			}
		}
		achievementTimes[2] = System.currentTimeMillis();
		rowStates[i_168_] = i_159_;
		columnSizes[i_168_] = i_162_;
		cells[i_168_] = new int[i_162_];
		cellImagesArr[i_168_] = new int[i_162_][2];
		achievementTimes[3] = System.currentTimeMillis();
		// Each cell copies its value from the piece and its image point from the scratch
		// choiceWidths plus the offset of the first cell.
		for (int i = 0; i < i_162_; i++) {
			this.cells[i_168_][i] = inputHandler.pieceCells[i_160_][i_161_ + i];
			getSlotOffset(i_160_, i_161_ + i);
			GameCanvas.copyPoint(cellImagesArr[i_168_][i], choiceWidths);
			GameCanvas.addPoint(this.cellImagesArr[i_168_][i], getSlotOffset(i_160_, i_161_));
		}
		achievementTimes[4] = System.currentTimeMillis();
		this.columnTimers[i_168_] = i_166_;
		this.columnLocks[i_168_] = i_167_;
		this.columnFlagsArr[i_168_] = false;
		this.columnFlags2[i_168_] = 1;
		GameCanvas.copyPoint(this.columnCoords[i_168_], i_163_);
		GameCanvas.copyPoint(this.columnPositions2[i_168_], i_165_);
		GameCanvas.copyPoint(this.columnPositions[i_168_], i_163_);
		this.cellSpeeds[i_168_] = i_164_;
		this.dropCounts[i_168_] = 0;
		// Easing starts at progress 0 with a step of 16, which updateSlot shrinks by one per
		// frame.
		this.rowTimers[i_168_] = 16;
		achievementTimes[5] = System.currentTimeMillis();
		// Type 2003 sprites pass true as the last handleKey argument; all other types pass false.
		if (canAct(i_168_)) {
			int i = 0 + i_168_;
			showHintRun(i, 16, true);
			if (this.rowStates[i_168_] == 2003) {
				handleKey(i, false, true);
			} else {
				handleKey(i, false, false);
			}
		}
		achievementTimes[6] = System.currentTimeMillis();
		return i_168_;
	}

	/**
	 * Frees the slot. When it was firstSlot, the start moves forward, wrapping past 31, to the
	 * next occupied slot, or stays put if the scan returns to it. Example: firstSlot 31 freed with
	 * slot 2 occupied scans 0, 1, 2 and sets firstSlot to 2.
	 */
	public final void removeSprite(int i_169_) {
		this.rowStates[i_169_] = -1;
		this.cells[i_169_] = null;
		if (this.firstSlot == i_169_) {
			int i = this.firstSlot;
			while (this.rowStates[i] == -1) {
				if (++i >= 32) {
					i = 0;
				}
				if (i == this.firstSlot) {
					break;
				}
			}
			this.firstSlot = i;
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
	 * Starts the tally (stateCode 0) with four targets and zeroed displays. moveCount is the total
	 * left after the four parts, e.g. total 500 with parts 100, 50, 30 and 20 gives 300, and the
	 * total counts up from there. startTicks set to now with turnState -1 makes updateTimer wait
	 * 400 ms before the first step.
	 */
	public final void setDelay(long l_170_, int i_171_, long l_172_, int i_173_) {
		clearState();
		stateCode = 0;
		endTicks = 0L;
		elapsedTime = l_170_;
		scrollLimit = 0;
		scrollTarget = i_171_;
		elapsedTicks = 0L;
		timer = l_172_;
		scrollCount = 0;
		selectCount = i_173_;
		moveCount = game.totalScore - (int) (l_170_ + (long) i_171_ + l_172_ + (long) i_173_);
		currentWidth = moveCount;
		startTicks = GameCanvas.currentTime();
		turnState = -1;
		viewWidth = 0;
	}

	/**
	 * Runs only for the tally. Each step sets the first value not yet at its target to turnState
	 * times target over 2, e.g. target 50 at turnState 1 shows 25. Once the four parts match, the
	 * total moves from moveCount by quarters of the remaining gap. Every step resets startTicks,
	 * so the next step waits 400 ms, and that wait sets turnState back to 0.
	 */
	public final void updateTimer() {
		if (this.stateCode == 0) {
			if (this.startTicks != -1L) {
				if (GameCanvas.currentTime() - this.startTicks >= 400L) {
					this.startTicks = -1L;
					this.turnState = 0;
				}
			} else if (turnState != -1) {
				int value = game.totalScore;
				boolean bool_8_ = false;
				boolean bool_9_ = false;
				if (this.endTicks != elapsedTime) {
					this.endTicks = (turnState * elapsedTime) / 2;
				} else if (scrollLimit != scrollTarget) {
					scrollLimit = (turnState * scrollTarget) / 2;
				} else if (elapsedTicks != timer) {
					elapsedTicks = (turnState * timer) / 2;
				} else if (scrollCount != selectCount) {
					scrollCount = (turnState * selectCount) / 2;
				} else if (this.currentWidth == value) {
					resetAll();
					return;
				} else {
					currentWidth = moveCount + (turnState * (value - moveCount)) / 4;
					bool_9_ = true;
				}
				// Event 100 marks the start of each value's run.
				if (turnState == 0) {
					GameCanvas.postEvent(100, 0, 0);
				}
				turnState++;
				if (turnState > (bool_9_ ? 4 : 2)) {
					if (this.endTicks == elapsedTime && this.scrollLimit == scrollTarget && this.elapsedTicks == timer
							&& this.scrollCount == selectCount) {
						this.startTicks = GameCanvas.currentTime();
					} else {
						turnState = 0;
					}
				}
				startTicks = GameCanvas.currentTime();
				// viewWidth counts steps: at 4, event 100 is posted with -1 arguments, and at 6
				// resetAll finishes the tally.
				viewWidth++;
				if (viewWidth == 4) {
					GameCanvas.postEvent(100, -1, -1);
				} else if (viewWidth == 6) {
					resetAll();
				}
			}
		}
	}

	public final void enterFinal() {
		clearState();
		stateCode = 4;
	}

	/**
	 * Eases the cursor: its position is startPos plus bonusStep/52 of the way to targetCounts.
	 * Because stepWidth shrinks each frame, the motion slows; e.g. a stepWidth of 10 gives
	 * progress 10, 19, 27, 34, 40, 45, 49, 52. On arrival both points are replaced by
	 * getDrawPosition of the cursor.
	 */
	public final void updateMovement() {
		byte b_180_ = 52;

		if (!GameCanvas.samePoint(slotCounts, targetCounts)) {
			if ((bonusStep += stepWidth) > b_180_) {
				bonusStep = b_180_;
			}
			stepWidth--;
			slotCounts[0] = startPos[0] + (bonusStep * (targetCounts[0] - startPos[0])) / b_180_;
			slotCounts[1] = startPos[1] + (bonusStep * (targetCounts[1] - startPos[1])) / b_180_;
			if (GameCanvas.samePoint(slotCounts, targetCounts)) {
				GameCanvas.copyPoint(slotCounts, getDrawPosition(slotCounts));
				GameCanvas.copyPoint(targetCounts, this.slotCounts);
				if (scrollState == 1 && !isModeTwo()) {
					scrollState = 2;
				}
			}
		} else {
			if (this.scrollState == 1 && !isModeTwo()) {
				this.scrollState = 2;
			}
		}
		// Lift speed for scrollPos: 4 per frame, or 2 while globalCounter is 1008.
		byte b_181_ = 4;

		if (globalCounter == 1008) {
			b_181_ = 2;
		}
		// Lift states: 1 raises scrollPos until it reaches at least 4, 2 lowers it to 0 with
		// clamping, and 0 idles. State 0 starts lowering if flagUp is set, or if sound is off with
		// some lift left. Finishing a lowering with flagUp set clears the flag and posts event 9.
		switch (this.scrollState) {
			case 0:
				if (this.flagUp || (!this.soundOn && this.scrollPos > 0)) {
					this.scrollState = 2;
				}
				break;
			case 1:
				if (this.scrollPos < 4) {
					this.scrollPos += b_181_;
				} else {
					this.scrollState = 0;
				}
				break;
			case 2:
				if (this.scrollPos > 0) {
					this.scrollPos -= b_181_;
					if (this.scrollPos < 0) {
						this.scrollPos = 0;
						break;
					}
					break;
				} else {
					this.scrollState = 0;
					if (this.flagUp) {
						this.flagUp = false;
						GameCanvas.postEvent(9, 0, 0);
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
	public final boolean handleKey2(int i_19_, int i_20_, int i_638_) {
		boolean bool_639_ = false;
		switch (i_19_) {
			case 0:
				boolean bool_640_ = this.ruleActive;
				this.ruleActive = false;
				this.handleAction(i_20_, true);
				this.ruleActive = bool_640_;
				break;
			default:
				break;
		}
		return bool_639_;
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
				int i_182_ = ((this.columnCoords[i][0]) + (this.columnPositions2[i][0]) * (this.dropCounts[i]));
				int i_183_ = ((this.columnCoords[i][1]) + (this.dropCounts[i]) * (this.columnPositions2[i][1])
						+ (((1) * this.dropCounts[i])) * this.dropCounts[i] / 2);

				this.columnPositions[i][0] = i_182_;
				this.columnPositions[i][1] = i_183_;
				this.cellSpeeds[i]++;
				this.dropCounts[i]++;

				if (i_183_ > GameCanvas.screenHeight || i_182_ < -cellWidth) {
					this.rowStates[i] = -1;
				} else {
					int i_1 = 0 + i;
					if (!isSlotLocked(i_1) && isReady(i_1)) {
						if (isSuspended2(i_1)) {
							this.handleKey(i_1, false, false);
						} else {
							this.handleKey(i_1, false, true);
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
			if (!isSlotActive(32)) {
				this.handleKey(32, false, false);
				return;
			}
			if (!isSlotLocked(32) && isReady(32) && this.scrollHeight == 1) {
				this.scrollHeight = 2;
				this.markDirty(this.rewardIndex, true);
				GameCanvas.postEvent(5, this.rewardIndex, -1);
			}
		}
	}

	/**
	 * Values above 5999000 are clamped to it.
	 */
	public final void setPauseLimit(long l_185_) {
		this.pauseLimit = Math.min(l_185_, 5999000L);
	}

	/**
	 * Returns the cursor draw point lifted by scrollPos and shifted per mode, after saving the
	 * unshifted point in choiceOffsets. ok holds when a choice is set and its piece either is not
	 * type 1, has no group, or is in currentGroup. In modes 1, 3 and 4, ok selects the larger y
	 * offset, e.g. mode 1 adds 7,13 with ok and 7,6 without.
	 */
	private final int[] getPosition() {
		int[] iArr = getDrawPosition(slotCounts);
		iArr[1] -= scrollPos;
		GameCanvas.copyPoint(this.choiceOffsets, iArr);
		boolean ok = choiceIndex != -1
				&& (inputHandler.getPieceType(choiceIndex) != 1 || inputHandler.getPieceGroup(choiceIndex) == -1
						|| currentGroup == inputHandler.getPieceGroup(choiceIndex));
		switch (score) {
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
				int i_191_ = stepWidths[getFrame(32)];

				this.cellSpeeds[32] = i_191_;
				GameCanvas.copyPoint(this.choiceWidths, this.slotCounts2);

				this.choiceWidths[0] += 2;
				this.choiceWidths[1] += -3 - i_191_;
				drawSlot(this.choiceWidths, 1001, 0);
			}
		} catch (Exception e) {
		}
		try {
			// Indices past 31 wrap, so the scan covers all 32 slots once, starting at firstSlot.
			for (int i = this.firstSlot; i < this.firstSlot + 32; i++) {
				int i_192_ = i;

				if (i >= 32) {
					i_192_ -= 32;
				}
				if (this.rowStates[i_192_] != -1) {
					GameCanvas.copyPoint(this.choiceWidths, this.columnPositions[i_192_]);

					if (isInRange(i_192_)) {
						this.choiceWidths[0] += 2;
						this.choiceWidths[1] += -3;
					}
					this.choiceWidths[1] += -this.cellSpeeds[i_192_];
					if (this.scrollHeight == 0) {
						drawSlot(this.choiceWidths, 1002, i_192_);
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			if (score != 0) {
				int[] iArr = getPosition();
				if (this.isModeTwo()) {
					drawSlot(this.choiceOffsets, 1000, 0);
				}
				drawSlot(iArr, 4, 0);
			}
		} catch (Exception e) {
		}

	}

	public final void setSlotValues2(int i_95_, int i_96_, int i_97_) {
		setPendingIndex(i_95_, i_96_, i_97_);
	}

	/**
	 * Every event goes to processKey and then handleKey2; the result is always true.
	 */
	public final boolean handleKeyAll(int i_19_, int i_20_, int i_638_) {
		processKey(i_19_, i_20_, i_638_);
		handleKey2(i_19_, i_20_, i_638_);
		return true;
	}

	/**
	 * One frame. After loading, it waits for GameCanvas.loading to clear; then, unless timeFlag is
	 * set, it opens game over and pauses, skipping the frame's work. Otherwise the updates run
	 * while timeFlag is clear, each group in its own try, then queued events are dispatched and
	 * finishScene draws.
	 */
	public final void runFrames(int i_225_) {
		if (this.loadingDone) {
			if (GameCanvas.loading) {
				return;
			}
			if (!this.timeFlag) {
				clearState();
				openGameOver();
				enterPause();
			}
			this.loadingDone = false;

			return;
		}
		try {
			updateSprites();
			if (!this.timeFlag) {
				try {
					try {
						updateSlotsAll();
					} catch (Exception e) {
					}
					updateSimple();
					// pressed selects falling motion through updateBoard instead of the normal
					// cycle in endCycle.
					if (this.pressed) {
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
					updateBest();
				} catch (Exception e) {
				}
			}
			if (this.tipShown && !GameScreen.globalFlag) {
				setSlotValues2(-1, 0, 0);
			}
			// queuedEvents is zeroed so that the loop below counts only events added during each
			// batch.
			GameCanvas.queuedEvents = 0;
			GameCanvas.dispatching = true;
			// Dispatch queued events until no new ones are added
			while (true) {
				// A pending globalFlag emits events 22 and 20 with globalCounter, then resets the
				// counter to 170.
				if (GameScreen.globalFlag) {
					if (this.tipShown) {
						setPendingIndex(22, GameScreen.globalCounter, -1);
						setPendingIndex(20, GameScreen.globalCounter, -1);
					} else {
						processKey(22, GameScreen.globalCounter, -1);
						processKey(20, GameScreen.globalCounter, -1);
					}
					GameScreen.globalCounter = 170;
					GameScreen.globalFlag = false;
				}
				for (int i = GameCanvas.eventStart; i < GameCanvas.eventEnd; i++) {
					int i_221_ = GameCanvas.eventTypes[i];
					// While tipShown is set, events are passed to setPendingIndex instead of being
					// handled.
					if (this.tipShown) {
						setSlotValues2(i_221_, GameCanvas.eventArgs1[i], GameCanvas.eventArgs2[i]);
					} else {
						handleKeyAll(i_221_, GameCanvas.eventArgs1[i], GameCanvas.eventArgs2[i]);
					}
				}
				// Events added during the batch are moved to start at eventStart and become the
				// next batch; the loop ends when a batch adds none.
				if (GameCanvas.queuedEvents > 0) {
					GameCanvas.moveEvents(GameCanvas.eventStart, 0, GameCanvas.queuedEvents);

					GameCanvas.eventEnd = GameCanvas.eventStart + GameCanvas.queuedEvents;
					GameCanvas.queuedEvents = 0;
				} else {
					break;
				}
			}
			GameCanvas.dispatching = false;
			if (this.needsRedraw && isInMotion2()) {
				showResult(this.saveCount);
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
		if (this.score == 3) {
			handleKeyRun(34, this.hintCount2, this.frameDurations);
		} else if (this.score == 4) {
			if (!handleKeyRun(34, this.choiceGrid2, this.pieceLists)) {
				GameCanvas.postEvent(8, 0, 0);
				this.releaseSlot(34);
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
		if (this.columnOffsets == null) {
			return;
		}
		if (this.elapsedFrames == 0) {

			int i_228_ = inputHandler.pieceCount;
			for (int i = 0; i < i_228_; i++) {
				this.setSlotValues(i, 1, 0, -1, true);
			}
		}
		if (this.elapsedFrames > 3 || GameCanvas.currentTime() - this.lastFlashTime <= 70L) {
			GameCanvas.postEvent(27, 0, 0);
		} else {

			this.lastFlashTime = GameCanvas.currentTime();
			this.elapsedFrames++;
			int i_229_ = this.elapsedFrames % 2;
			for (int i = 0; i < this.columnCount; i++) {
				int i_230_ = (inputHandler.isPlaced(this.columnOffsets[i])) ? 1 : -1;

				this.setSlotValues(this.columnOffsets[i], i_229_, this.columnHeights[i], i_230_, true);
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
		if (this.targetGrid != null) {

			this.pageLimit++;
			if (this.pageLimit <= 1) {
				for (int i = 0; i < 52; i++) {
					this.pieceStates[i] = 0;
				}
				for (int i = 0; i < this.lastIndex; i++) {
					this.pieceStates[this.targetGrid[i]] = 1;
				}
				if (this.columnOffsets2 != null) {
					for (int i = 0; i < 104; i++) {
						this.cellFlags2[i] = false;
					}
					for (int i = 0; i < this.lastIndex; i++) {
						if (this.columnOffsets2[i] != -1) {
							this.cellFlags2[inputHandler.getCellIndex(this.targetGrid[i], this.columnOffsets2[i])] = true;
							this.pieceStates[this.targetGrid[i]] = -1;
						}
					}
				}
				int i_231_ = inputHandler.pieceCount;
				for (int i = 0; i < i_231_; i++) {
					if (this.pieceStates[i] != -1) {
						if (this.pieceStates[i] == 1) {
							this.setSlotValues(i, 0, 0, -1, true);
						} else {
							this.setSlotValues(i, 1, 0, -1, true);
						}
					} else {
						int i_232_ = inputHandler.getCellCount(i);
						boolean bool = false;

						for (int i_233_ = 0; i_233_ < i_232_; i_233_++) {
							int i_234_;

							// Cells with index -1 are skipped.
							if ((i_234_ = inputHandler.getCellIndex(i, i_233_)) != -1) {
								if (!this.cellFlags2[i_234_]) {
									bool |= this.setSlotValues(i, 1, i_233_, 1, false);
								} else {
									bool |= this.setSlotValues(i, 0, i_233_, 1, false);
								}
							}
						}
						if (bool) {
							this.markSlot(i, 1);
						}
					}
				}
			} else {
				this.endTurn();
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
	public final void updateSlot(int i) {
		if (!GameCanvas.samePoint(columnPositions[i], columnPositions2[i])) {
			int i_235_ = 64;

			if (this.rowStates[i] == 2004) {
				i_235_ = 63;
			}
			this.dropCounts[i] += this.rowTimers[i];
			if (this.dropCounts[i] > i_235_) {
				this.dropCounts[i] = i_235_;
			}
			this.rowTimers[i]--;
			this.columnPositions[i][0] = (this.columnCoords[i][0]
					+ (this.dropCounts[i] * (this.columnPositions2[i][0] - this.columnCoords[i][0])) / i_235_);
			this.columnPositions[i][1] = (this.columnCoords[i][1]
					+ (this.dropCounts[i] * (this.columnPositions2[i][1] - this.columnCoords[i][1])) / i_235_);
			if (GameCanvas.samePoint(columnPositions[i], columnPositions2[i])) {
				this.columnFlags2[i] = 4;
			}
		} else if (this.cellSpeeds[i] <= 0 && !isInRange(i)) {
			if (this.columnFlags2[i] != 5) {
				this.columnFlags2[i] = 5;
				GameCanvas.postEvent(6, i, columnTimers[i]);
			}
		}
	}

	/**
	 * Visits occupied slots from firstSlot: those passing canAct run handleKey, then the lift
	 * steps, event 7 may fire, and updateSlot eases the sprite. When no slot is occupied,
	 * inputHandler.complete() runs.
	 */
	public final void endCycle() {
		int i_236_ = 0;

		for (int i = this.firstSlot; i < this.firstSlot + 32; i++) {
			int i_237_ = i;

			if (i >= 32) {
				i_237_ -= 32;
			}
			if (this.rowStates[i_237_] != -1) {
				i_236_++;

				int i_238_ = 0 + i_237_;

				if (canAct(i_237_)) {
					if (this.slotFlags[i_238_]) {
						if (this.rowStates[i_237_] == 2004) {
							if (!isSlotLocked(i_238_)) {
								if (this.slotFlags2[i_238_] && !isSuspended2(i_238_)) {
									this.handleKey(i_238_, false, true);
								}
							}
						} else {
							isSlotLocked(i_238_);
						}
					} else if (this.rowStates[i_237_] == 2003) {
						this.handleKey(i_238_, false, true);
					} else {
						this.handleKey(i_238_, false, false);
					}
				}
				// Lift state 1 raises the lift by 5 up to 10, then switches to 4; state 4 lowers
				// it by 5 to 0, then switches to 3.
				switch (this.columnFlags2[i_237_]) {
					case 1:
						if (this.cellSpeeds[i_237_] < 10) {
							this.cellSpeeds[i_237_] += 5;
							if (this.cellSpeeds[i_237_] > 10) {
								this.cellSpeeds[i_237_] = 10;
							}
						} else {
							this.columnFlags2[i_237_] = 4;
						}
						break;
					case 4:
						if (this.cellSpeeds[i_237_] > 0) {
							this.cellSpeeds[i_237_] -= 5;
							if (this.cellSpeeds[i_237_] < 0) {
								this.cellSpeeds[i_237_] = 0;
							}
						} else {
							this.columnFlags2[i_237_] = 3;
						}
						break;
					default:
						break;
				}
				// Event 7 fires once, when rowTimers has fallen to 16 minus columnLocks; e.g.
				// columnLocks 3 fires at 13, after three easing steps.
				if (!this.columnFlagsArr[i_237_]) {
					if (this.rowTimers[i_237_] <= 16 - this.columnLocks[i_237_]) {
						GameCanvas.postEvent(7, i_237_, 0);
						this.columnFlagsArr[i_237_] = true;
					}
				}
				this.updateSlot(i_237_);
			}
		}
		if (i_236_ == 0) {
			inputHandler.complete();
		}
	}
}
