/**
 * Finds hints, scores moves and totals, triggers tips, handles one action key and repaints single
 * slots for a board read through the shared static InputHandler in level. findHint, markHintMoves,
 * showHintRun and showHint fill the parallel hintCells/tileStates arrays and pass them, with a
 * count, to setLevelData or applyLevelData. findHint steps through candidate moves in a fixed
 * order and counts them in bonusCount, so bonusPoints picks which candidate is shown; it never
 * resets bonusCount itself. The per-slot arrays (ownerIds, ownerScores, ownerCells, positions,
 * cellPositions) are indexed by slot and must be assigned before the slot methods run; initSlot
 * builds a slot's cell offsets and values. paintSlot turns those offsets into a clip rectangle on
 * GameCanvas.backGraphics, redraws background and/or cards, then restores the full-screen clip.
 */
public final class GameScreen
{
    private static PakImage blankImage;
    private static PakImage markerImage;
    private static PakImage arrowImage;
    private static int cellWidth;
    private static int cellHeight;
    private GameCanvas game = null;
    /**
     * Static, so every GameScreen reads and changes the same level object.
     */
    private static InputHandler level = null;
    private ResourceManager resources = null;
    public PakImage cursorImage;
    public int stringIndex;
    public boolean needsRedraw;
    public int clipMask;
    public long moveStartTime;
    public int scrollCount;
    public int selectedRow;
    public boolean paused;
    public int selectedIndex;
    public boolean autoFinish;
    public int moveFlags;
    public int hoverIndex;
    public int stateCode;
    public int[] frameDurations = {1000, 50, 50, 50, 50, 50, 1000};
    public boolean[] columnFlags = new boolean[104];
    public boolean redrawAll;
    public boolean[] slotVisible;
    public int[][] dragOffsets;
    public boolean skipTurn;
    public long cancelTime;
    public long elapsedTime;
    public long spawnInterval;
    public boolean tipVisible;
    public int tileCount;
    public int[][] cardPositions = new int[52][2];
    public int gridLimit;
    public boolean isConfirmation;
    /**
     * Ordinal of the hint candidate to show; findHint compares bonusCount against it.
     */
    public int bonusPoints;
    /**
     * Running count of hint candidates passed over; a candidate is shown when this equals
     * bonusPoints, otherwise it is incremented.
     */
    public int bonusCount;
    /**
     * Parallel to tileStates: entry k pairs the slot in hintCells[k] with the index in
     * tileStates[k], where -1 means no index. Both hold 52 entries, which limits how many pairs a
     * hint can hold.
     */
    public int[] hintCells = new int[52];
    public int[] tileStates = new int[52];
    public int tileLimit;
    public int moveRow;
    public int moveColumn;
    public long moveTime;
    public int moveDirection;
    public int columnCount;
    public int[] animCells = new int[2];
    public long[] timeArray = new long[10];
    /**
     * pendingHide, pendingShow and rebuilding all control paintSlot: the first and third skip
     * painting entirely, and pendingShow skips background-only repaints of slots whose mode is not
     * 0.
     */
    private boolean pendingHide;
    private boolean pendingShow;
    private boolean rebuilding;
    public int[] choiceIndexes;
    public int[][] cellPositions = (int[][]) null;
    /**
     * Shared buffer returned by getSlotOffset and overwritten on every call.
     */
    public int[] lastPositions = new int[2];
    public int[] animRows = new int[2];
    /**
     * These per-slot arrays start null, and the slot methods index them directly, so they must be
     * assigned before any slot method is called.
     */
    public int[] ownerIds = null;
    public int[] ownerCounts = null;
    public int[] ownerLevels = null;
    public int[] ownerScores = null;
    public int[][] ownerCells;
    public int[][][] positions = (int[][][]) null;
    public int[] ownerTimers = null;
    public boolean[] ownerFlags = null;
    public boolean[] ownerLocks;
    
    /**
     * Returns -1 once a candidate has been shown, otherwise the final bonusCount. With bonusPoints
     * 1 and bonusCount 0, the first candidate raises bonusCount to 1 and the second is shown. With
     * no candidates, bonusCount comes back unchanged.
     */
    public final int findHint()
    {
        // Mode 2 checks each of level.slotCount slots, using the cell that getCellValue gives for
        // that slot.
        if (gridLimit == 2)
        {
            int slot;
            int cell;
            int index;
            int slot2;
            int cell2;
            int index2;
			int col;
            for (col = 0; col < level.slotCount; col++)
            {
                slot = (col);
                cell = level.slotIds[slot];
                index = level.getCellValue(cell, slot);
                // Slots whose cell value is 1, or whose cell cannot be played, offer no move.
                if (cell == 1 || !level.canPlay(cell, index))
                {
                    continue;
                }
                
                // A move to slot 5 with index -1 is tried first; only when it fails are moves onto
                // other slots considered.
                if (level.canMove(cell, index, 5, -1))
                {
                    if (bonusPoints == bonusCount)
                    {
                        hintCells[0] = cell;
                        tileStates[0] = index;
                        setLevelData(hintCells, tileStates, 1);
                        
                        (new StringBuffer()).append("Hint: ").append(hintCells[0]).append("(").append(tileStates[0]).append(")").toString();
                        
                        return -1;
                    }
                    
                    bonusCount++;
                }
                else
                {
                    for (int i = 0; i < level.slotCount; i++)
                    {
                        slot2 = (i);
                        cell2 = level.slotIds[slot2];
                        index2 = level.getCellValue(cell2, slot2);
                        
                        // canMove is called for every i, but only slots later in the order than
                        // col count as candidates, so each pair is offered from one side only.
                        if (level.canMove(cell, index, cell2, index2) && i > col)
                        {
                            if (bonusPoints == bonusCount)
                            {
                                hintCells[0] = cell;
                                tileStates[0] = index;
                                hintCells[1] = cell2;
                                tileStates[1] = index2;
                                setLevelData(hintCells, tileStates, 2);
                                
                                (new StringBuffer()).append("Hint: ").append(hintCells[0]).append("(").append(tileStates[0]).append(") ")
                                        .append(hintCells[1]).append("(").append(tileStates[1]).append(")").toString();
                                        
                                return -1;
                            }
                            else
                            {
                                bonusCount++;
                            }
                        }
                    }
                }
            }
            
            // The last candidate is slot 1 itself, offered when it is non-empty or spare cards
            // remain. Its index is -1, so only the slot is marked.
            if (level.countOf(1) > 0 || level.hasSpareCards())
            {
                if (bonusPoints == bonusCount)
                {
                    hintCells[0] = 1;
                    tileStates[0] = -1;
                    setLevelData(hintCells, tileStates, 1);
                    return -1;
                }
                else
                {
                    bonusCount++;
                }
            }
         }     
         else
        {
            // Other modes read source and destination slot ranges from KeyMap tables. destCol is
            // the single fallback slot; modes 3, 4, 9 and 10 leave it at -1, so they have no
            // fallback candidate.
            char[] srcCols = null;
            char[] srcRows = null;
            int destCol = -1;
            
            switch (gridLimit)
            {
                case 0:
                    srcCols = KeyMap.primaryCols;
                    srcRows = KeyMap.primaryRows;
                    destCol = 0;
                break;
                case 1:
                    srcCols = KeyMap.secondCols;
                    srcRows = KeyMap.secondRows;
                    destCol = 16;
                break;
                case 3:
                    srcCols = KeyMap.thirdCols;
                    srcRows = KeyMap.thirdRows;
                break;
                case 4:
                    srcCols = KeyMap.fourthCols;
                    srcRows = KeyMap.fourthRows;
                break;
                case 5:
                    srcCols = KeyMap.fifthCols;
                    srcRows = KeyMap.fifthRows;
                    destCol = 0;
                break;
                case 6:
                    srcCols = KeyMap.sixthCols;
                    srcRows = KeyMap.sixthRows;
                    destCol = 7;
                break;
                case 7:
                    srcCols = KeyMap.seventhCols;
                    srcRows = KeyMap.seventhRows;
                    destCol = 0;
                break;
                case 8:
                    srcCols = KeyMap.eighthCols;
                    srcRows = KeyMap.eighthRows;
                    destCol = 0;
                break;
                case 9:
                    srcCols = KeyMap.ninthCols;
                    srcRows = KeyMap.ninthRows;
                break;
                case 10:
                    srcCols = KeyMap.tenthCols;
                    srcRows = KeyMap.tenthRows;
                break;
                case 11:
                    srcCols = KeyMap.eleventhCols;
                    srcRows = KeyMap.eleventhRows;
                    destCol = 0;
                break;
                default:
                break;
             }
            
            // Range tables are pairs of bounds terminated by '\uffff'
            for (int r = 0; srcRows[r] != '\uffff'; r += 2)
            {
                int row = srcRows[r];
                
                for (int i = row; i <= srcRows[r + 1]; i++)
                {
                    row = i;
                    for (int c = 0; srcCols[c] != '\uffff'; c += 2)
                    {
                        int col = srcCols[c];
                        for (int i2 = col; i2 <= srcCols[c + 1]; i2++)
                        {
                            col = i2;
                            int slot3 = col;
                            // Every index in the source slot is tried, not only its top, so runs
                            // starting deep in a slot are found too.
                            for (int i3 = 0; i3 < level.countOf(slot3); i3++)
                            {
                                int slot4 = row;
                                int index3 = i3;
                                int pred = 0;
                                
                                if (level.canMove(slot3, index3, slot4, -1))
                                {
                                    if (bonusPoints == bonusCount)
                                    {
                                        hintCells[0] = slot3;
                                        tileStates[0] = index3;
                                        hintCells[1] = slot4;
                                        // The destination index is the slot's top index at the
                                        // moment the hint is built.
                                        tileStates[1] = level.getTopIndex(slot4);
                                        setLevelData(hintCells, tileStates, 2);
                                        
                                        (new StringBuffer()).append("Hint: ").append(slot3).append("(").append(index3).append(") -> ").append(slot4).toString();
                                        
                                        return -1;
                                    }
                                 
                                    bonusCount++;
                                }
                            }
                        }
                    }
                }
            }
            
            // The fallback is offered when destCol is non-empty or, in mode 0 only, when
            // level.hasWaste() is true.
            if (destCol != -1 && (level.countOf(destCol) > 0 || gridLimit == 0 && level.hasWaste()))
            {
                if (bonusPoints == bonusCount)
                {
                    hintCells[0] = destCol;
                    tileStates[0] = -1;
                    setLevelData(hintCells, tileStates, 1);
                    
                    return -1;
                }
                else
                {
                    bonusCount++;
                }
             }
        }
        
        return bonusCount;
    }
    
    /**
     * Gathers every playable cell, plus each slot's top cell when includeTop is set, from all
     * level.slotTotal slots owned by cell1 or cell2, and passes them all to setLevelData in one
     * call.
     */
    public final void markHintMoves(int cell1, int cell2, boolean includeTop)
    {
        int count = 0;
        
        for (int i = 0; i < level.slotTotal; i++)
        {
            if (level.ownerOf(i) != cell1 && level.ownerOf(i) != cell2)
            {
                continue;
            }
            
            // Variable slots are scanned up to their full capacity, other slots only up to their
            // current count.
            int maxCells = level.isVariable(i) ? level.maxCells(i) : level.countOf(i);
            
            for (int j = 0; j < maxCells; j++)
            {
                if (level.canPlay(i, j) || (includeTop && j == level.getTopIndex(i)))
                {
                    hintCells[count] = i;
                    tileStates[count] = j;
                    count++;
                }
            }
        }
        
        setLevelData(hintCells, tileStates, count);
    }
	
    /**
     * Marks the run of spanLength cells starting at fromIndex, followed by the destination as the
     * last entry. With spanLength 3 and fromIndex 4, the entries are (from,4), (from,5), (from,6),
     * (to,toIndex), with a count of 4. applyLevelData takes the count between the two arrays.
     */
    public final void showHintRun(int fromSlot, int fromIndex, int toSlot, int toIndex)
    {
        int runLength = level.spanLength(fromSlot, fromIndex);
        
        for (int i = 0; i < runLength; i++)
        {
            hintCells[i] = fromSlot;
            tileStates[i] = fromIndex + i;
        }
        
        hintCells[runLength] = toSlot;
        tileStates[runLength] = toIndex;
		
        applyLevelData(hintCells, runLength + 1, tileStates);
    }
    
    /**
     * When toIndex is -1, tileStates is not passed (null), so only the slot is marked;
     * tileStates[0] keeps whatever it held before.
     */
    public final void showHint(int fromSlot, int toIndex)
    {
        if (toIndex != -1)
        {
            hintCells[0] = fromSlot;
            tileStates[0] = toIndex;
            applyLevelData(hintCells, 1, tileStates);
            return;
        }
        
        hintCells[0] = fromSlot;
        applyLevelData(hintCells, 1, null);
    }
    
    /**
     * Score change for one move. A destination in the mode's scoring range adds costTable[row][0],
     * a source in that range subtracts the same amount, and hinted subtracts costTable[row][3].
     * The row comes from menuScreen.getFrameIndex(gridLimit). In mode 0, a move from 3 to 4 sets
     * both flags and nets 0, while a move from 7 to 3 nets +cost[0].
     */
    public final int moveScore(int fromStock, int fromWaste, int toStock, int toWaste, boolean hinted)
    {
        int onlyFromStock = 0;
        int onlyFromWaste = 0;
        switch (gridLimit)
        {
            case 0:
                // The names are crossed: onlyFromStock is driven by the destination toStock, and
                // onlyFromWaste by the source fromStock.
                onlyFromStock = toStock >= 2 && toStock <= 5 ? 1 : 0;
                onlyFromWaste = fromStock >= 2 && fromStock <= 5 ? 1 : 0;
			break;
            case 1:
                onlyFromStock = toStock >= 4 && toStock <= 7 ? 1 : 0;
                onlyFromWaste = fromStock >= 4 && fromStock <= 7 ? 1 : 0;
			break;
            case 2:
                onlyFromStock = toStock == 5 ? 1 : 0;
			break;
            case 3:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
                onlyFromWaste = fromStock >= 0 && fromStock <= 3 ? 1 : 0;
			break;
            case 4:
                onlyFromStock = toStock >= 2 && toStock <= 5 ? 1 : 0;
			break;
            case 5:
                onlyFromStock = toStock == 1 ? 1 : 0;
			break;
            case 6:
                onlyFromStock = toStock == 8 && fromStock != 7 ? 1 : 0;
			break;
            case 7:
                onlyFromStock = toStock >= 1 && toStock <= 7 && fromStock != 0 && level.countOf(toStock) > 0 ? 1 : 0;
			break;
            case 8:
            // In mode 8, fitsSequence is used instead of fixed ranges, with game.firstRun choosing
            // 5 or 6 as its second argument.
            if (toStock >= 1 && toStock <= 7 && fromStock != 0)
            {
                int fromCol = game.firstRun ? 5 : 6;
                int fromRow = fromStock;
                int toCol = toStock;
                
                // Set when the moved cell and the cell before it in the source satisfy
                // fitsSequence; this needs fromWaste > 0.
                if (fromWaste > 0 && level.fitsSequence(fromRow, fromCol, fromWaste - 1, fromRow, fromWaste, 1, 2))
                {
                    onlyFromWaste = 1;
                }
                
                // Set when the destination is non-empty and its top cell and the moved cell
                // satisfy fitsSequence.
                if (level.countOf(toCol) > 0 && level.fitsSequence(toCol, fromCol, level.getTopIndex(toCol), fromRow, fromWaste, 1, 2))
                {
                    onlyFromStock = 1;
                }
			}
			break;
            case 9:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
			break;
            case 10:
                onlyFromStock = toStock >= 0 && toStock <= 3 ? 1 : 0;
                onlyFromWaste = fromStock >= 0 && fromStock <= 3 ? 1 : 0;
			break;
            case 11:
                onlyFromStock = toStock >= 1 && toStock <= 4 ? 1 : 0;
                onlyFromWaste = fromStock >= 1 && fromStock <= 4 ? 1 : 0;
			break;
            default:
			break;
		}
		
		int animIndex = GameCanvas.menuScreen.getFrameIndex(gridLimit);
		int score = 0;
		
		if (onlyFromStock != 0)
		{
			score = KeyMap.costTable[animIndex][0];
		}
		
		if (onlyFromWaste != 0)
		{
			score -= KeyMap.costTable[animIndex][0];
		}
		
		if (hinted)
		{
			score -= KeyMap.costTable[animIndex][3];
		}
		
		return score;
	}
	
	/**
	 * Stores three parts of the final total in moveColumn, moveTime and moveDirection, which
	 * handleAction state 4 later subtracts from tileLimit, and returns their sum.
	 */
	public final int computeTotalScore()
	{
		int frameIndex = GameCanvas.menuScreen.getFrameIndex(gridLimit);
		moveColumn = KeyMap.costTable[frameIndex][1];
		
		long seconds = elapsedTime / 1000L;
		// Elapsed time under one second counts as one second, which avoids dividing by zero.
		if (seconds == 0L)
		{
			seconds = 1L;
		}
		
		// The time part shrinks as play gets longer. With costTable[row][2] = 30 and 120000 ms
		// elapsed, seconds is 120 and moveTime is 30 * 10000 / 120 = 2500.
		moveTime = (int) (KeyMap.costTable[frameIndex][2] * 10000 / seconds);
		
		if (moveRow > 0)
		{
			// Only a positive moveRow earns this part, scaled by costTable[row][4] / 10. For
			// example, moveRow 4 with a factor of 25 gives 10.
			moveDirection = moveRow * KeyMap.costTable[frameIndex][4] / 10;
		}
		else
		{
			moveDirection = 0;
		}
		
		return (int) (moveColumn + moveTime + moveDirection);
	}
	
	/**
	 * Returns true, after setting stringIndex and needsRedraw, when one of five counters in
	 * game.scoreHigh reaches the threshold for its current tier in game.scoreLow. Only two tiers
	 * (0 and 1) can fire.
	 */
	public final boolean checkTip()
	{
		if (stateCode == -1 && !tipVisible && game.menuDirty)
		{
			// clipMask counts qualifying calls since the last tip. A reached threshold is held
			// back until this count is at least 4, so tips are spaced out.
			clipMask++;
			
			for (int i = 0; i < 5; i++)
			{
				int threshold = game.scoreHigh[i];
				
				// These counters hold milliseconds and are compared in minutes
				if (i == 3 || i == 1)
				{
					// For counters 1 and 3, the stored milliseconds plus elapsedTime are converted
					// to whole minutes before comparing; for example, 90000 + 60000 ms gives 2.
					int time = (int) (threshold + elapsedTime);
					threshold = time / 60000;
				}
				
				if (game.scoreLow[i] < 2 && threshold >= KeyMap.timeLimits[i][game.scoreLow[i]])
				{
					if (clipMask < 4)
					{
						return false;
					}
					
					// When a tip fires, the counter moves to the next tier and restarts at 0. For
					// counters 1 and 3, the loop below then lowers it to -60000.
					clipMask = 0;
					game.scoreLow[i]++;
					game.scoreHigh[i] = 0;
					
					for (int j = 0; j < 5; j++)
					{
						if ((j == 3 || j == 1) && i == j)
						{
							game.scoreHigh[j] -= 60000;
						}
					}
					
					int screenIndex = 1 + i;
					// Counter i maps to stringIndex 1 + i, except counter 2 in mode 9, which uses
					// 6.
					if (i == 2 && gridLimit == 9)
					{
						screenIndex = 6;
					}
					
					needsRedraw = true;
					stringIndex = screenIndex;
					(new StringBuffer()).append("Show tip ").append(i).toString();
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Handles only whichKey 20 and returns false for anything else. keyCode 1009 is handled first,
	 * in every state. Otherwise stateCode picks the action, and states 0 (still moving) and 1 fall
	 * through to processPending.
	 */
	public final boolean handleAction(int whichKey, int keyCode, int flag)
	{
		if (whichKey == 20)
		{
			if (keyCode == 1009)
			{
				// In state 3, 1009 restarts play in this order: clear the selection, reset the
				// board, open the confirmation, then begin. In any other state it resets and goes
				// to screen 3.
				if (stateCode == 3)
				{
					resetSelection();
					resetBoard();
					openConfirm();
					beginPlay();
				}
				else
				{
					GameCanvas.getSoundPlayer().play(1, -1);
					resetState(true);
					setStarted(false);
					GameCanvas.instance.showScreen(3, -1, -1);
				}
				
				return true;
			}
			
			switch (stateCode)
			{
				case 0:
				{
					redrawAll = true;
					
					// Once motion has stopped, the animation is reset and the key is used up.
					// While still moving, control falls through to processPending.
					if (!isInMotion())
					{
						resetAnimation();
						return true;
					}
					
					break;
				}
				case 1:
				{
					break;
				}
				case 3:
				{
					if (keyCode == 1008)
					{
						resetSelection();
					}
					
					return true;
				}
				case 4:
				{
					clearSlots();
					setPhase(5);
					// Passes what remains of tileLimit after the three parts stored by
					// computeTotalScore, then the parts themselves.
					tryPick(tileLimit - moveColumn - moveTime - moveDirection, moveColumn, moveTime, moveDirection);
					return true;
				}
				default:
				{
					return true;
				}
			}
			
			// If nothing was pending, the screen is left: the first profile goes to page 8 (when
			// profileChanged, which is then cleared) or screen 3; other profiles go to page 9.
			if (!processPending())
			{
				if (game.isFirstProfile())
				{
					if (game.profileChanged)
					{
						game.profileChanged = false;
						resetState(true);
						GameCanvas.getMenuScreen().showPage(8);
					}
					else
					{
						resetState(true);
						GameCanvas.instance.showScreen(3, -1, -1);
						GameCanvas.getSoundPlayer().play(1, -1);
					}
				}
				else
				{
					resetState(true);
					GameCanvas.getMenuScreen().showPage(9);
				}
			}
			
			return true;
		}
	
		return false;
	}
	
	public final void checkStockHint()
	{
		// skipTurn is cleared right after the increment, so game.scoreHigh[2] grows at most once
		// per skipTurn. checkTip reads that counter directly, without converting it to minutes.
		if (selectedIndex == KeyMap.stockCounts[gridLimit] && skipTurn)
		{
			game.scoreHigh[2]++;
			skipTurn = false;
			(new StringBuffer()).append("Stock hint trigger ").append(game.scoreHigh[2]).toString();
		}
	}
    
    /**
     * Only modes 0 and 2 update an entry: choiceIndexes[0] or [1] becomes 3 when waste or spare
     * cards exist, otherwise 4.
     */
    public final void updateHintMode()
    {
        if (gridLimit == 0)
        {
            choiceIndexes[0] = level.hasWaste() ? 3 : 4;
        }
        else
        {
            if (gridLimit == 2)
            {
                choiceIndexes[1] = level.hasSpareCards() ? 3 : 4;
            }
         }
     }
    
    public final boolean isSlotLocked(int slot)
    {
        return ownerLocks[slot];
    }
    
    public final void setSlotDirty(int slot, boolean dirty)
    {
        ownerFlags[slot] = dirty;
    }
    
    public final int getSlotValue(int slot)
    {
        return ownerCounts[slot];
    }
    
    public final int[] getSlotOrigin(int slot)
    {
        return cellPositions[slot];
    }
    
    /**
     * An ownerScores value of -1 makes paintSlot show all of level.stepCounts for the slot instead
     * of a limited count.
     */
    public final void resetSlot(int slot, int value)
    {
        ownerScores[slot] = -1;
        ownerLevels[slot] = -1;
        ownerTimers[slot] = -1;
        ownerFlags[slot] = false;
        ownerIds[slot] = value;
        ownerLocks[slot] = false;
        choiceIndexes[slot] = 0;
    }
    
    /**
     * start -1 means index 0, and count -1 means up to the slot's capacity. changed becomes true
     * at the first differing cell, and later cells are written without comparing. For example,
     * cells {256, 256, 7} with value 7 return true. Only the cards (coord 1) are repainted, and
     * only when something changed.
     */
    public final boolean setSlotValues(int slot, int value, int start, int count, boolean redraw)
    {
        if (start == -1)
        {
            start = 0;
        }
        
        int end;
        
        if (count == -1)
        {
            end = level.maxCells(slot);
        }
        else
        {
            end = start + count;
        }
        
        boolean changed = false;
        int[] cells = ownerCells[slot];
        
        for (int i = start; i < end; i++)
        {
            if (!changed)
            {
                changed = cells[i] != value;
            }
            
            cells[i] = value;
         }
        
        if (changed && redraw)
        {
            paintSlot(slot, 1);
        }
        
        return changed;
    }
    
    public final void setSlotMode(int slot, int count)
    {
        if (count != ownerIds[slot])
        {
            ownerIds[slot] = count;
         }
        
        // The slot is refreshed even if the mode did not change.
        refreshSlot(slot, 0, -1);
    }
    
    /**
     * Must run before getSlotOffset or paintSlot for this slot. Row 0 of positions holds x offsets
     * and row 1 holds y offsets. Every cell starts at 256.
     */
    public final void initSlot(int slot)
    {
        int maxCells = level.maxCells(slot);
        positions[slot] = new int[2][maxCells];
        ownerCells[slot] = new int[maxCells];
        
        for (int i = 0; i < maxCells; i++)
        {
            ownerCells[slot][i] = 256;
         }
        
        refreshSlot(slot, 0, -1);
        markSlot(slot, false);
    }
    
    /**
     * The absolute position is the slot origin plus the cell offset. The returned array is shared,
     * so a caller must copy it before calling again.
     */
    public final int[] getSlotOffset(int slot, int offset)
    {
        lastPositions[0] = cellPositions[slot][0] + positions[slot][0][offset];
        lastPositions[1] = cellPositions[slot][1] + positions[slot][1][offset];
        
        return lastPositions;
    }
    
    /**
     * The background is painted before ownerScores changes because paintSlot sizes its clip from
     * ownerScores. This way the old extent is cleared, and then the cards are painted with the new
     * count.
     */
    public final void setSlotTarget(int slot, int count)
    {
        paintSlot(slot, 2);
        ownerScores[slot] = count;
        paintSlot(slot, 1);
    }
    
    /**
     * With notify false, only the value changes and nothing is repainted.
     */
    public final void clearSlotTarget(int slot, boolean notify)
    {
        if (notify)
        {
            paintSlot(slot, 2);
         }
        
        ownerScores[slot] = -1;
        
        if (notify)
        {
            paintSlot(slot, 1);
         }
     }
    
    /**
     * Repaints one slot; coord 0 paints background and cards, 1 only the cards, 2 only the background.
     */
    public final void paintSlot(int slot, int coord)
    {
        // Painting is skipped while hidden, rebuilding or paused, when the slot's origin y is
        // negative, and for background-only requests on non-mode-0 slots while pendingShow is set.
        if (pendingHide || rebuilding || cellPositions[slot][1] < 0 || (pendingShow && coord == 2 && ownerIds[slot] != 0) || paused)
        {
            return;
        }
        
        int[] columnFree = positions[slot][0];
        int[] columnOne = positions[slot][1];
        int x0 = cellPositions[slot][0];
        int y0 = cellPositions[slot][1];
        
        int maxX = 0;
        int maxY = 0;
        int minX = 0;
        int minY = 0;
        
        // total is the full step count; visible is the same unless ownerScores limits it, and last
        // is the final index drawn.
        int total = level.stepCounts[slot];
        int visible = level.stepCounts[slot];
        
        if (ownerScores[slot] != -1) 
        {
            visible = ownerScores[slot];
         }
        
        int last = visible - 1;
        
        // With nothing visible, outside mode 4, the clip is the first cell's column, stretched
        // down to the last step's y when the slot has steps.
        if (visible <= 0 && ownerIds[slot] != 4)
        {
            if (level.stepCounts[slot] > 0)
            {
                minX = maxX = columnFree[0];
                minY = columnOne[0];
                maxY = columnOne[total - 1];
            }
            else
            {
                minX = maxX = columnFree[0];
                minY = maxY = columnOne[0];
             }
         }
        else
        {
            switch (ownerIds[slot])
            {
                case 0: 
                    // Bounds start at 0, so the slot origin is always inside the clip. Width and
                    // height use maxX and maxY plus a cell, plus pad = stepCounts / 14 (28 steps
                    // give 2), and the height also adds computeDrift.
                    int pad = level.stepCounts[slot] / 14;
                    
                    for (int i = 0; i <= last; i++)
                    {
                        maxX = Math.max(columnFree[i], maxX);
                        minX = Math.min(columnFree[i], minX);
                        minY = Math.min(minY, columnOne[i]);
                        maxY = Math.max(maxY, columnOne[i]);
                    }
                    
                    GameCanvas.backGraphics.setClip(x0 + minX, y0 + minY, maxX + cellWidth + pad, maxY + cellHeight + pad + computeDrift(slot));
                    
                    if (coord == 0 || coord == 2)
                    {
                        drawSlots(GameCanvas.backGraphics, true);
                     }

                     if (coord == 0 || coord == 1)
                    {
                        drawSlot(slot, GameCanvas.backGraphics, false);
                        GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                     }
                    
                    // Mode 0 returns here without reaching the common clip below; the full clip is
                    // restored only on the card-drawing path.
                    return;
                
                case 1: 
                    // A vertical strip from the first to the last of all steps, not just the
                    // visible ones.
                    minX = maxX = columnFree[0];
                    minY = columnOne[0];
                    maxY = columnOne[total - 1];
                    break;
                
                case 2: 
                    // Covers the next up to three positions after the current items, capped at
                    // capacity. With 5 items and capacity 24, indices 5 to 7 are used; y stays at
                    // 0.
                    int itemCount = level.countOf(slot);
                    int fan = level.maxCells(slot);
                    int fanEnd = Math.min(fan, itemCount + 3);
                    
                    for (int i = itemCount; i < fanEnd; i++)
                    {
                        maxX = Math.max(columnFree[i], maxX);
                        minX = Math.min(columnFree[i], minX);
                    }
                    
                    minY = maxY = 0;
                    break;
                
                case 3: 
                    // One cell when a single cell is visible, otherwise 9 pixels taller. The
                    // background here is drawn with drawSlots(..., false).
                    if (last == 0)
                    {
                        GameCanvas.backGraphics.setClip(x0 + columnFree[0], y0 + columnOne[0], cellWidth, cellHeight);
                     }
                    else
                    {
                        GameCanvas.backGraphics.setClip(x0 + columnFree[0], y0 + columnOne[0], cellWidth, cellHeight + 9);
                     }

                     if (coord == 0 || coord == 2)
                    {
                        drawSlots(GameCanvas.backGraphics, false);
                     }

                     if (coord == 0 || coord == 1)
                    {
                        drawSlot(slot, GameCanvas.backGraphics, false);
                     }

                     GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    
                    break;
                
                // Bounds cover all 28 cells (1 + 2 + ... + 7), whatever the visible count.
                case 4: 
                    int index = 0;
                    
                    // Cards laid out as a triangle of seven rows
                    for (int rowIdx = 0; rowIdx < 7; rowIdx++)
                    {
                        for (int colIdx = 0; colIdx < rowIdx + 1; colIdx++)
                        {
                            int px = columnFree[index];
                            int py = columnOne[index];
                            
                            if (px < minX)
                            {
                                minX = px;
                            }
                            
                            if (px > maxX)
                            {
                                maxX = px;
                            }
                            
                            if (py < minY)
                            {
                                minY = py;
                             }
                            
                            if (py > maxY)
                            {
                                maxY = py;
                             }
                            
                            index++;
                        }
                     }
                    break;
                
                default:
                    break;
            }
         }
        
        // The common clip is the bounding box of the offsets plus one cell, relative to the slot
        // origin. drawSlot receives pendingShow as its flag.
        GameCanvas.backGraphics.setClip(x0 + minX, y0 + minY, maxX - minX + cellWidth, maxY - minY + cellHeight);

         if (coord == 0 || coord == 2)
        {
            drawSlots(GameCanvas.backGraphics, true);
         }

         if (coord == 0 || coord == 1)
        {
            drawSlot(slot, GameCanvas.backGraphics, pendingShow);
            GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }
     }

}
