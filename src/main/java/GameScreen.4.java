/*
 * Runs one card game in progress. It turns input events from GameCanvas into moves on the board
 * model held in the static field level, scores those moves into tileLimit and moveCount, and
 * queues card sprites to animate them. handleKey2 is the entry point. It hands all input to
 * handleDialogKey while a winner or reset dialog is up, and otherwise dispatches on the event type
 * and, for key presses, on the static phase. setPhase resets the selection fields for each phase,
 * so input for a new phase must arrive after it runs. writeState and readState handle the same
 * fields in the same order, with two extra values only when lastIndex is 0, so both sides need the
 * same lastIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Game screen: key handling, state save/restore, card moves and card animation.
public final class GameScreen {

    /**
     * These image fields are static, so every instance of this screen shares them.
     */
    private static PakImage sharedImage;
    private static PakImage spareImage;
    private static PakImage extraImage;
    private static PakImage overlayImage;
    private static PakImage backdropImage;
    /**
     * Set by any key press (event 20) while phase is 0. A later event 6 then calls applyUndo even
     * when the grid offset is not 0.
     */
    public static boolean dirty;
    private GameCanvas game = null;
    /**
     * Board model queried by cell index for suit, rank, column, row and flags. It is static, so
     * every screen instance works on the same board.
     */
    private static InputHandler level = null;
    private ResourceManager resources = null;
    public PakImage selectorImage;
    public PakImage cursorImage;
    public PakImage[] buttonImages = new PakImage[3];
    public long frameTicks;
    public long lastTicks;
    public long elapsedTime;
    public int hintCount;
    public boolean hasMoved;
    public boolean paused;
    public boolean reset;
    public int[] cycleValues = null;
    public int levelIndex;
    public int displayedStep;
    public long stepTime;
    public boolean flagUp;
    /**
     * Compared against 3 and 4 by key and event handling, which both switch to mode 1.
     */
    public int stateCode;
    /**
     * hoverIndex and hoverSlot are the pair passed to selectSlot whenever the hovered slot is
     * reselected.
     */
    public int hoverIndex;
    public int hoverSlot;
    public boolean flashing;
    public int ruleCount;
    public boolean ruleActive;
    public int selectedLevel;
    public static final int[] stepWidths = { 4, 8, 12, 12, 8, 4 };
    public boolean[] animLoops = new boolean[35];
    public byte[] suitOrder = { 0, 1, 2, 3, 4, 5, 0 };
    public int[] scoreWeights = { 100, 0, 0, 100, 0 };
    public int[] rowStates;
    public boolean canMoveCard;
    public boolean hasWinner;
    public int choiceHint;
    public long lastMoveTime;
    public long screenWidth;
    public long moveStart;
    public boolean gameWon;
    public boolean autoFinish;
    public boolean keepAlive;
    public int selectedCell;
    public int gridRows;
    public int gridColumns;
    public int gridCells;
    public int gridOffset;
    public int[] gridTimers = new int[52];
    public int[][] cardPositions = new int[52][2];
    public boolean[] gridFlags = new boolean[52];
    public int lastIndex;
    /**
     * Static current phase. Key presses only set dirty in phase 0, phase 1 rebuilds the card order
     * before each key, and phases 4 to 6 count as suspended.
     */
    public static int phase;
    public boolean selectionActive;
    public int playerScore;
    public int playerLives;
    public int playerLevel;
    public int playerSpeed;
    public int selectedSlot;
    /**
     * -1 means no quick-move press is pending. Otherwise it holds the elapsed time of the first
     * press of key 1008.
     */
    public long cooldown;
    public int playerFrame;
    /**
     * Cleared on the first press of key 1008 and set again by event 23, so a quick move needs a
     * release between the two presses.
     */
    public boolean playerAlive;
    public int hintTimer;
    public long lastInput;
    /**
     * resetOrder fills this with 0 to cardCount-1, so level.cardCount must not exceed the 52
     * entries.
     */
    public int[] cardOrder = new int[52];
    public int[] tileStates = new int[52];
    public int tileLimit;
    public int moveCount;
    public int moveRow;
    public int moveSpeed;
    public long nextAnimTime;
    /**
     * -1 marks an empty entry. processPending shows one non-empty entry per call and then empties
     * it.
     */
    public int[] scoreParts = new int[5];
    public int scoreIndex;
    public boolean scoreShown;
    public boolean loadingDone;
    public long[] timeArray = new long[10];
    public boolean timeFlag;
    public int[][] choiceGrid = null;
    /**
     * choiceWidths is read right after each setSlotOffset call and copied into choiceX or choiceY.
     * Those copies keep the start and target positions apart when setSlotOffset is called a second
     * time.
     */
    public int[] choiceWidths = new int[2];
    public int[] choiceOffsets = new int[2];
    public int[] choiceX = new int[2];
    public int[] choiceY = new int[2];
    public int[] ownerIds = null;
    public int[] ownerCounts = null;
    /**
     * Static, and cleared by resetState.
     */
    private static boolean initialized = false;

    public final void restoreSavedGame()
    {
        // Only runs when a saved state exists. Clearing it at the end keeps the same save from
        // being restored twice.
        if (game.hasSavedState())
        {
            // The saved level index is selected before the buffer is loaded, so the data loads
            // into the right level.
            lastIndex = game.selectedLevel;
            game.selectMove(lastIndex);
            game.loadFromBuffer();
            // finishGame(true) runs after loading so the restored board gets its end-of-game
            // check.
            finishGame(true);
            game.clearSavedState();
        }
    }

    /**
     * Returns 1 if the game was won, otherwise 0. When autoFinish is set, only the final three
     * steps run.
     */
    public final int resetState(boolean flag)
    {
        if (!autoFinish)
        {
            // A pendingLevel of -1 means no level change is queued.
            if (game.pendingLevel != -1)
            {
                game.selectedLevel = game.pendingLevel;
            }
            selectorImage = null;
            cursorImage = null;
            buttonImages[0] = null;
            buttonImages[1] = null;
            buttonImages[2] = null;
            // With flag true the board is undone, reset and written to the save buffer. With flag
            // false, unless keepAlive is set, this round's points are banked instead.
            if (flag)
            {
                applyUndo();
                level.reset();
                game.saveToBuffer();
            }
            else if (!keepAlive)
            {
                // Adds the round's points to the canvas total before zeroing them, so they are
                // counted once. It also clears the first save slot.
                game.moveCount += tileLimit;
                tileLimit = 0;
                game.savedState[0] = 0;
            }
        }

        // Runs even during autoFinish, so the move index and the image-loaded flag are always
        // reset.
        game.resetMoveIndex();
        resources.setGameImagesLoaded(false);
        initialized = false;

        return gameWon ? 1 : 0;
    }

    /**
     * Clears level data and deals every card in identity order 0, 1, 2 and so on, with null as the
     * third argument.
     */
    public final void resetOrder()
    {
        clearLevelData();
        for (int i = 0; i < level.cardCount; i++)
        {
            cardOrder[i] = i;
        }

        dealCards(cardOrder, level.cardCount, null);
    }

    /**
     * Field order here must match readState exactly. The hidden byte and the owned count are
     * written only when lastIndex is 0.
     */
    public final void writeState(DataOutputStream out)
            throws Exception
    {
        // Continuing is allowed only when the game is neither suspended (phase 4 to 6) nor over.
        boolean canContinue = !isSuspended() && !isOver();
        (new StringBuffer()).append("CanContinue ").append(canContinue).toString();
        out.writeBoolean(canContinue);
        GameCanvas.getInputHandler().writeState(out);
        if (lastIndex == 0)
        {
            out.writeByte(GameCanvas.getInputHandler().hidden);
        }
        out.writeLong(screenWidth);
        out.writeInt(tileLimit);
        out.writeInt(moveRow);
        out.writeLong(moveStart);
        if (lastIndex == 0)
        {
            out.writeInt(getOwnedCount(1));
        }
    }

    public final void readState(DataInputStream in)
            throws Exception
    {
        // The continue flag is read only to keep the stream in step with writeState. Its value is
        // not used here.
        in.readBoolean();
        GameCanvas.getInputHandler().readState(in);
        if (lastIndex == 0)
        {
            GameCanvas.getInputHandler().hidden = in.readByte();
        }
        screenWidth = in.readLong();
        tileLimit = in.readInt();
        moveRow = in.readInt();
        moveStart = in.readLong();
        if (lastIndex == 0)
        {
            int total = in.readInt();
            // The owned count is always consumed, but it is applied through setValue only when
            // ownerCounts exists.
            if (ownerCounts != null)
            {
                setValue(1, total, -1);
            }
        }
    }

    /**
     * Returns true for every event it sees, so callers treat all input as consumed. The checks
     * before the switch run in priority order: dialogs, then handleAction, then the paused resume,
     * then the key 1009 back press.
     */
    public final boolean handleKey2(int eventType, int keyCode, int data)
    {
        // Event 23 clears the menu pointer first, and then is still handled by the switch below.
        if (eventType == 23)
        {
            MenuScreen menu;
            (menu = GameCanvas.getMenuScreen()).clearPointer();
        }
        // While the winner or reset dialog is showing, no game input reaches the board.
        if (hasWinner || reset)
        {
            return handleDialogKey(eventType, keyCode, data);
        }
        if (selectedLevel != -1 && handleAction(eventType, keyCode, data))
        {
            return true;
        }
        // When paused, any event resumes play. The board is shuffled and checked, and the event
        // itself is used up by the resume.
        if (GameCanvas.paused)
        {
            prepareResume();
            level.shuffle();
            finishGame(true);
            GameCanvas.paused = false;
            return true;
        }
        // Key 1009 on a press pushes stack entry 14 while suspended. Otherwise it pauses and opens
        // the confirm dialog.
        if (eventType == 20 && keyCode == 1009)
        {
            if (isSuspended())
            {
                GameCanvas.pushStackEntry(14, 0, 0);
            }
            else
            {
                pauseGame();
                openConfirm();
                beginPlay();
            }
            return true;
        }
        switch (eventType)
        {
            case 0:
                if (keyCode == hoverIndex)
                {
                    selectSlot(hoverIndex, hoverSlot, false, false);
                }
                break;
            // data is a cell index. In mode two this also enables rule handling.
            case 1:
                applyMove(data);
                if (isModeTwo())
                {
                    ruleActive = true;
                }
                return true;
            // An unflagged cell takes the value moveScore returns back out of both counters. For
            // example, tileLimit 5 with a gain of 8 gives -3, which is clamped to 0.
            case 3:
            {
                int cell = data;
                if (level.getFlag(cell) == 0)
                {
                    int gained = moveScore(level.getSuit(cell), level.getRank(cell), level.getColumn(cell), level.getRow(cell), true);
                    moveCount -= gained;
                    tileLimit -= gained;
                    if (tileLimit < 0)
                    {
                        tileLimit = 0;
                    }
                }
                resumeStep();
                return true;
            }
            case 5:
                GameCanvas.getSoundPlayer().play(8);
                clearHints();
                checkTip();
                return true;
            // In phase 0, data is a grid offset. gridTimers maps it to a cell, which is added at
            // row gridRows and column gridColumns plus the offset. In other phases a row whose
            // state is not -1 removes the card instead.
            case 6:
                lastInput = GameCanvas.getElapsedTime();
                if (phase == 0)
                {
                    gridOffset = data;
                    int cell = gridTimers[gridOffset];
                    int count = level.getCount(cell);
                    level.addCard(cell, gridRows, gridColumns + gridOffset, 1, count, false, true);
                    level.setOwner(gridFlags[gridOffset], cell, count);
                    removeSprite(keyCode);
                    markHintMoves(gridTimers[gridOffset], false);
                    // Undo is applied after the first grid card, or after any card once a key
                    // press has set dirty.
                    if (gridOffset == 0 || dirty)
                    {
                        applyUndo();
                    }
                }
                else if (rowStates[keyCode] != -1)
                {
                    removeSprite(keyCode);
                    removeAt(data);
                }
                return true;
            case 7:
                // Phase 0 pops a bonus card. Other phases advance the turn.
                if (phase == 0)
                {
                    popBonus();
                }
                else
                {
                    level.nextTurn();
                }
                return true;
            case 8:
                if (stateCode == 4)
                {
                    setMode(1);
                }
                return true;
            // Ends the current pick: hints and the owner slot for playerScore are cleared, and
            // phase 1 is entered before the selected slot is removed.
            case 9:
                ruleActive = false;
                markHintMoves(playerScore, false);
                setOwnerSlot(playerScore, -1);
                setPhase(1);
                if (selectedSlot != -1)
                {
                    removeAt(selectedSlot);
                }
                return true;
            // Key press. The phase switch runs first, so phase 0 never reaches the key switch and
            // phase 1 rebuilds the card order before any key acts.
            case 20:
                lastInput = GameCanvas.getElapsedTime();
                if (stateCode == 3)
                {
                    setMode(1);
                }
                switch (phase)
                {
                    default:
                        break;

                    case 0:
                        dirty = true;
                        return true;

                    case 1:
                        resetOrder();
                        break;
                }
                switch (keyCode)
                {
                    // Every action key checks canAct, so nothing happens while the board is empty,
                    // sprites are animating or mode two is active.
                    case 3:
                        if (canAct())
                        {
                            computeCells();
                            // The cells are computed first because moveToFoundation works from
                            // them. Sound 5 plays on success and sound 4 on failure.
                            if (moveToFoundation())
                            {
                                setMode(4);
                                GameCanvas.getSoundPlayer().play(5);
                            }
                            else
                            {
                                GameCanvas.getSoundPlayer().play(4);
                            }
                        }
                        return true;

                    case 0:
                        if (canAct())
                        {
                            advanceCycle();
                            GameCanvas.getSoundPlayer().play(13);
                        }
                        return true;

                    case 1:
                        if (canAct() && !tryAutoMove())
                        {
                            GameCanvas.getSoundPlayer().play(4);
                        }
                        return true;

                    case 10:
                        if (canAct())
                        {
                            collectHints();
                            GameCanvas.getSoundPlayer().play(13);
                        }
                        return true;

                    // Drop: the cell is cleared, and for level 0 the value of the picked cell is
                    // stored through setValue.
                    case 7:
                        if (canAct())
                        {
                            if (level.canDrop())
                            {
                                level.clearCell();
                                if (lastIndex == 0)
                                {
                                    setValue(1, level.cellValue(level.pickCell()), -1);
                                }
                                // -1 marks the last move time as unset.
                                lastMoveTime = -1L;
                                selectNearest();
                                updateHintMode();
                                markHintMoves(hoverIndex, true);
                                GameCanvas.getSoundPlayer().play(7);
                                // The board is repainted to the back buffer right away, so the
                                // drop shows before the next frame.
                                paintBoard(GameCanvas.backGraphics, true);
                            }
                            else
                            {
                                GameCanvas.getSoundPlayer().play(4);
                            }
                        }
                        return true;

                    // Take: the gain is added to moveCount and tileLimit copies that total, unlike
                    // event 3, which subtracts from each counter separately. For example,
                    // moveCount 10 with a gain of 4 sets both to 14.
                    case 9:
                        if (canAct())
                        {
                            if (level.canTake())
                            {
                                int picked = level.pickCell();
                                int gained = moveScore(level.getSuit(picked), level.getRank(picked), level.getColumn(picked), level.getRow(picked), true);
                                moveCount += gained;
                                tileLimit = moveCount;
                                if (tileLimit < 0)
                                {
                                    tileLimit = 0;
                                }
                                resumeStep();
                                // In level 0, a suit 0 card taken from column 1 refreshes value 1
                                // from column 1's count.
                                if (lastIndex == 0 && level.getSuit(picked) == 0 && level.getColumn(picked) == 1)
                                {
                                    setValue(1, level.getCount(1), -1);
                                }
                                level.advanceBuffer();
                                selectNearest();
                                updateHintMode();
                                markHintMoves(hoverIndex, true);
                                finishGame(false);
                                GameCanvas.getSoundPlayer().play(6);
                                paintBoard(GameCanvas.backGraphics, true);
                            }
                            else
                            {
                                GameCanvas.getSoundPlayer().play(4);
                            }
                        }
                        return true;

                    case 1008:
                        // A second press within 350 ms of the first one triggers a quick move.
                        if (cooldown != -1L && playerAlive && GameCanvas.getElapsedTime() - cooldown <= 350L)
                        {
                            quickMove();
                        }
                        return true;

                    // The four key codes 1000 to 1003 go to handleKey, and its result is returned.
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        return handleKey(keyCode);
                }
                return true;

            // Only in phases 1 and 2. The first 1008 press starts the quick-move window, and any
            // other key cancels a pending quick move.
            case 22:
                if (phase == 1 || phase == 2)
                {
                    if (keyCode == 1008)
                    {
                        if (cooldown == -1L)
                        {
                            cooldown = GameCanvas.getElapsedTime();
                            playerAlive = false;
                        }
                    }
                    else if (cooldown != -1L)
                    {
                        cancelQuickMove();
                    }
                }
                return true;

            // Marks the key as released, so a second 1008 press inside the window can trigger
            // quickMove.
            case 23:
                if (cooldown != -1L)
                {
                    playerAlive = true;
                }
                return true;

            case 100:
                SoundManager sound;
                (sound = GameCanvas.getSoundPlayer()).requestPlay(3, 1);
                return true;

            case 101:
                return true;

            default:
                return true;
        }
        return true;
    }

    /**
     * Returns false only for events other than 20 and 15. Key presses go to the menu as a pointer
     * press and release, and event 15 carries a menu command code.
     */
    public final boolean handleDialogKey(int eventType, int keyCode, int data)
    {
        MenuScreen menu = GameCanvas.getMenuScreen();
        if (hasWinner)
        {
            if (eventType == 20)
            {
                if (keyCode == 1009)
                {
                    // From screen 17 the form opens with lastIndex plus 10000. Any other screen
                    // closes the winner dialog and reopens the confirm dialog.
                    if (menu.screenId == 17)
                    {
                        menu.showFormScreen(12, lastIndex + 10000);
                    }
                    else
                    {
                        hasWinner = false;
                        menu.needsRedraw = true;
                        openConfirm();
                    }
                }
                else
                {
                    menu.setPointer(keyCode, -1);
                    menu.handlePointerRelease();
                }
                return true;
            }
            if (eventType == 15)
            {
                switch (keyCode)
                {
                // sendNextIfSingle decides between opening form 172 and simply closing the winner
                // dialog.
                case 42:
                    if (menu.sendNextIfSingle())
                    {
                        menu.showFormScreen(17, 172);
                    }
                    else
                    {
                        hasWinner = false;
                        menu.needsRedraw = true;
                        openConfirm();
                    }
                    break;

                case 45:
                    hasWinner = false;
                    menu.needsRedraw = true;
                    openConfirm();
                    break;

                // Full restart: the board is reset, menu options are saved and both canvas stack
                // tops are zeroed before the restart.
                case 44:
                    level.reset();
                    finishGame(true);
                    menu.saveOptionState();
                    hasWinner = false;
                    GameCanvas.snapshotTop = 0;
                    GameCanvas.stackTop = 0;
                    close(true);
                    restart(true);
                    break;
                }
                return true;
            }
        }
        else
        {
            if (eventType == 20)
            {
                if (keyCode == 1009)
                {
                    // Screen 7 abandons the game for screen 2. Screen 8 also closes this screen
                    // and pushes screen 3 on top.
                    if (menu.screenId == 7)
                    {
                        GameCanvas.getSoundPlayer().requestPlay(1, -1);
                        resetState(true);
                        game.clearScreenStack();
                        game.showScreen(2, 0, -1);
                    }
                    else
                    if (menu.screenId == 8)
                    {
                        GameCanvas.getSoundPlayer().requestPlay(1, -1);
                        resetState(true);
                        close(false);
                        game.clearScreenStack();
                        game.showScreen(2, 0, -1);
                        game.pushScreen(3, -1, false);
                    }
                    else
                    {
                        openConfirm();
                    }
                }
                else
                {
                    menu.setPointer(keyCode, -1);
                    menu.handlePointerRelease();
                }
                return true;
            }
            if (eventType == 15)
            {
                switch (keyCode)
                {
                // Quits to screen 2 after saving state through resetState(true).
                case 63:
                    GameCanvas.getSoundPlayer().requestPlay(1, -1);
                    resetState(true);
                    close(false);
                    game.clearScreenStack();
                    game.showScreen(2, 0, -1);
                    break;

                // Opens the result form and puts the winner dialog up.
                case 66:
                    menu.showFormScreen(12, lastIndex);
                    hasWinner = true;
                    break;

                // The round's points and screenWidth are banked into the canvas totals before
                // restarting, so they are kept across the new game.
                case 58:
                    level.reset();
                    close(false);
                    GameCanvas.commitSnapshot();
                    game.moveCount += tileLimit;
                    game.totalPlayTime += screenWidth;
                    restart(true);
                    break;

                // Restarts with restart(false) after the end-of-game check, then commits the
                // snapshot.
                case 57:
                    level.reset();
                    finishGame(true);
                    restart(false);
                    close(false);
                    GameCanvas.commitSnapshot();
                    break;

                case 56:
                    close(true);
                    break;

                case 45:
                    flushState(true);
                    close(true);
                    break;

                case 44:
                    level.reset();
                    close(true);
                    finishGame(true);
                    restart(true);
                    break;

                // Bet: the menu's bet value is stored in moveRow and taken off the canvas total
                // before the turn finishes.
                case 139:
                    moveRow = menu.betValue;
                    game.moveCount -= moveRow;
                    close(true);
                    finishTurn();
                    GameCanvas.getSoundPlayer().play(2);
                    break;

                // Both codes in each pair flip the same option, and the menu toggles are refreshed
                // to match.
                case 61:
                case 62:
                    game.soundOn = !game.soundOn;
                    menu.refreshToggles();
                    break;

                case 59:
                case 60:
                    game.optionDebug = !game.optionDebug;
                    menu.refreshToggles();
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * phase is stored before the switch, so code called from inside sees the new value. Phases 5
     * and 6 only store it.
     */
    public final void setPhase(int newPhase)
    {
        phase = newPhase;
        switch (newPhase)
        {
            default:
                break;

            case 0:
            case 3:
            case 4:
                setMode(0);
                break;

            // Clears every pick field to -1 and any pending quick move. It leaves mode unchanged
            // during autoFinish and reselects the hovered slot if there is one.
            case 1:
                selectionActive = false;
                playerScore = -1;
                playerLives = -1;
                scoreIndex = -1;
                cooldown = -1L;
                clearSelection();
                if (!autoFinish)
                {
                    setMode(1);
                }
                if (hoverIndex != -1)
                {
                    selectSlot(hoverIndex, hoverSlot, false, false);
                }
                break;

            case 2:
                playerLevel = -1;
                playerSpeed = -1;
                cooldown = -1L;
                scoreIndex = -1;
                break;
        }
    }

    /**
     * Shows at most one message per call. For example, with {-1, 30, 5, -1, -1} the first call
     * shows index 1 with 30, and the next call shows index 2 with 5.
     */
    public final boolean processPending()
    {
        for (int i = 0; i < 5; i++)
        {
            if (scoreParts[i] != -1)
            {
                // Phase 6 counts as suspended, so input stays blocked while the message is up.
                setPhase(6);
                showMessage(i, scoreParts[i]);
                scoreParts[i] = -1;
                return true;
            }
        }

        return false;
    }

    public final void removeAt(int index)
    {
        // -1 means no card to remove. The column for playerScore is refreshed and the stored pick
        // is placed again.
        if (index == -1)
        {
            refreshColumn(playerScore, false);
            tryPick(playerScore, playerLives, playerLevel, playerSpeed);
            return;
        }
        // The slot value is read before removeCard so it describes the slot as it was.
        int slotValue = level.getSlotValue(level.getColumn(index), level.getRow(index));
        level.removeCard(index);
        // The remaining span passed on is the column's capacity minus that slot value.
        setSlotValues(level.getColumn(index), 0, slotValue, level.getCapacity(level.getColumn(index)) - slotValue, true);
        if (lastIndex == 0 && level.getSuit(index) == 0 && level.getColumn(index) == 1 && !level.isEmpty())
        {
            setValue(1, level.getCount(1) - level.getFlag(index) - 1, -1);
        }
        SoundManager sound;
        // Sounds 11 and 12 are cut while cards remain. sound is assigned here and is needed by the
        // later check for sound 10.
        if ((sound = GameCanvas.getSoundPlayer()).isPlaying() && (sound.getPlayingSound() == 11 || sound.getPlayingSound() == 12) && !level.isEmpty())
        {
            sound.stopPlayback();
        }
        if (hoverIndex == level.getSuit(index) && (lastIndex == 2 || !level.isEmpty()))
        {
            selectNearest();
        }
        if (hoverIndex == level.getColumn(index) && (ownerIds[hoverIndex] != 2 || !level.isEmpty()))
        {
            selectSlot(level.getColumn(index), slotValue, false, false);
        }
        updateHintMode();
        int suit = level.getSuit(index);
        // If the suit's pile is not full and the next lower rank of an unsealed card can stack,
        // the top card of that suit is promoted.
        if (!level.isFull(suit) && level.getRank(index) > 0 && !level.isSealed(index) && level.canStack(suit, level.getRank(index) - 1))
        {
            promoteCard(level.getSuit(index), level.topCard(suit));
        }
        // Sound 10 plays only when nothing is playing and neither the card's suit nor its column
        // is this level's player seat.
        if (!sound.isPlaying() && level.getSuit(index) != GameData.playerSeats[lastIndex] && level.getColumn(index) != GameData.playerSeats[lastIndex])
        {
            sound.play(10);
        }
        if (lastIndex == 7 && level.isComplete() || lastIndex == 8 && level.isComplete())
        {
            selectNearest();
        }
        // Only when the game did not end: a tip is checked once no sprites are moving, then the
        // pause is entered.
        if (!finishGame(false))
        {
            if (!hasActiveSprites())
            {
                checkTip();
            }
            enterPause();
        }
    }

    /**
     * Phases 4, 5 and 6 are the suspended ones.
     */
    public final boolean isSuspended()
    {
        return phase == 4 || phase == 5 || phase == 6;
    }

    /**
     * Actions need a non-empty board, no moving sprites and a mode other than two.
     */
    public final boolean canAct()
    {
        return !level.isEmpty() && !hasActiveSprites() && !isModeTwo();
    }

    public final void close(boolean flag)
    {
        paused = false;
        flushState(flag);
        GameCanvas.markRestorePending();
    }

    public final void beginPlay()
    {
        GameCanvas.restoreSnapshot();
        loadingDone = true;
        GameCanvas.getSoundPlayer().stopPlayback();
    }

    /**
     * Either consumes the card at once (the level's rule is true) or queues a sprite that moves it
     * from its current slot to the target slot.
     */
    public final void applyMove(int cellIndex)
    {
        hintTimer = -1;
        // In level 0 the card's flag takes the current owned count before scoring, so the scoring
        // check below sees that count.
        if (lastIndex == 0)
        {
            level.setFlag(cellIndex, getOwnedCount(1));
        }
        // Only unflagged cards score. The clamped total is mirrored into moveCount and
        // displayedStep.
        if (level.getFlag(cellIndex) == 0)
        {
            tileLimit += moveScore(level.getSuit(cellIndex), level.getRank(cellIndex), level.getColumn(cellIndex), level.getRow(cellIndex), false);
            if (tileLimit < 0)
            {
                tileLimit = 0;
            }
            moveCount = tileLimit;
            displayedStep = tileLimit;
        }
        boolean flag = false;
        // Per level index, this picks which cards skip animation, based on their suit or, for
        // levels 0 and 2, their column.
        if (!canMoveCard)
        {
            switch (lastIndex)
            {
            default:
                break;

            case 0:
                flag = level.getSuit(cellIndex) == 0 || level.getColumn(cellIndex) == 0;
                break;

            case 2:
                flag = level.getSuit(cellIndex) == 1 || level.getColumn(cellIndex) == 1;
                break;

            case 5:
                flag = level.getSuit(cellIndex) == 0;
                break;

            case 6:
                flag = level.getSuit(cellIndex) == 7;
                break;

            case 7:
                flag = level.getSuit(cellIndex) == 0;
                break;

            case 8:
                flag = level.getSuit(cellIndex) == 0;
                break;

            case 11:
                flag = level.getSuit(cellIndex) == 0;
                break;
            }
        }
        if (!flag)
        {
            // Each pending skip uses up one call with no animation.
            if (playerFrame != 0)
            {
                playerFrame--;
                return;
            }
            if (level.isMarked(cellIndex) && level.getFlag(cellIndex) == 0)
            {
                GameCanvas.getSoundPlayer().play(8);
            }
            // In level 0, moving a suit 1 card from column 0 with more than 7 cards in columns 0
            // and 1 advances the turn up to twice, adding one skip per advance. A rank below 3
            // then drops those skips, but the turns stay advanced.
            if (lastIndex == 0 && level.getSuit(cellIndex) == 1 && level.getColumn(cellIndex) == 0)
            {
                if (level.getCount(1) + level.getCount(0) > 7 && level.nextTurn())
                {
                    playerFrame++;
                    if (level.nextTurn())
                    {
                        playerFrame++;
                    }
                }
                if (level.getRank(cellIndex) < 3)
                {
                    playerFrame = 0;
                }
            }
            int column = level.getColumn(cellIndex);
            setSlotOffset(column, level.getSlotValue(column, level.getRow(cellIndex)));
            GameCanvas.copyVector(choiceY, choiceWidths);
            int[] yPositions = choiceY;
            // In level 2 a tier 1 card in column 5 flies to the slot stored in playerLevel and
            // playerSpeed, using sprite 2003. If unflagged, phase 1 is entered first.
            if (lastIndex == 2 && level.getColumn(cellIndex) == 5 && level.getTier(cellIndex) == 1)
            {
                if (level.getFlag(cellIndex) == 0)
                {
                    setPhase(1);
                }
                setSlotOffset(playerLevel, playerSpeed);
                GameCanvas.copyVector(choiceX, choiceWidths);
                int[] cellSlots1 = choiceX;
                addSprite(2003, level.getSuit(cellIndex), level.getRank(cellIndex),
                          level.getSlotIndex(cellIndex), cellSlots1, 4, yPositions, cellIndex,
                          3);
                return;
            }
            if (!selectionActive)
            {
                setSlotOffset(level.getSuit(cellIndex), level.getRank(cellIndex));
                GameCanvas.copyVector(choiceX, choiceWidths);
                int[] cellSlots1 = choiceX;
                // A kind 1 column that already holds cards moves the target down 9 pixels.
                if (level.getKind(column) == 1 && level.getCount(column) > 0)
                {
                    yPositions[1] += 9;
                }
                int unusedA = 0;
                int unusedB = 0;
                // Here the target becomes the column's grid position, 8 pixels further right per
                // flag. For example, flag 2 moves it 16 pixels.
                if (lastIndex == 0 && level.getSuit(cellIndex) == 0 && level.getColumn(cellIndex) == 1 && ownerIds[1] == 2)
                {
                    GameCanvas.copyVector(yPositions, choiceGrid[column]);
                    yPositions[0] += level.getFlag(cellIndex) * 8;
                }
                // Sprite type 2001 is the default, 2002 marks a flagged card and 2003 a stackable
                // card in stack mode 1. The later test wins.
                int spriteType = 2001;
                if (level.isMarked(cellIndex))
                {
                    spriteType = 2002;
                }
                if (level.canStack(level.getSuit(cellIndex), level.getRank(cellIndex)) && level.getStackMode(column) == 1)
                {
                    spriteType = 2003;
                }
                addSprite(spriteType, level.getSuit(cellIndex), level.getRank(cellIndex), level.getSlotIndex(cellIndex),
                          cellSlots1, 0, yPositions, cellIndex,
                          2);
                return;
            }
        }
        else if (!selectionActive)
        {
            level.nextTurn();
            removeAt(cellIndex);
            GameCanvas.getSoundPlayer().play(8);
        }
    }

    /**
     * Returns whether the card was placed. A rank of -1 never places and leaves selectedSlot at
     * -1.
     */
    public final boolean tryPick(int suit, int rank, int column, int row)
    {
        choiceHint = -1;
        selectionActive = false;
        if (rank != -1 && level.placeCard(suit, rank, column, row))
        {
            // timeFlag is a one-shot that puts the suit's column in mode 2 on the first successful
            // placement.
            if (timeFlag)
            {
                setColumnMode(suit, 2);
                timeFlag = false;
            }
            selectedSlot = level.getTarget(suit, rank, column, row);
            hintTimer = 0;
            return true;
        }
        selectedSlot = -1;
        return false;
    }

    /**
     * Returns false once no bonus cards remain. The decremented count indexes cardPositions, so
     * with gridCells 3 the card uses cardPositions[2].
     */
    public final boolean popBonus()
    {
        if (gridCells > 0)
        {
            gridCells--;
            int row = gridRows;
            int width = level.topCard(row);
            setColumnMode(row, 2);
            level.setGridValue(row, width, 1);
            markHintMoves(gridRows, true);
            setSlotOffset(gridRows, width);
            GameCanvas.copyVector(choiceOffsets, choiceWidths);
            Object cellSlots = null;
            int[] positions = cardPositions[gridCells];
            // The same position array is passed as both start and end points.
            addSprite(2001, gridRows, width, 1, positions, 10, positions, gridCells, 0);
            return true;
        }
        return false;
    }

    public final boolean animateNext()
    {
        // At least one column must be non-empty, since visible is used as a divisor below.
        int visible = 0;
        for (int index = 0; index < level.cardCount; index++)
        {
            if (level.getCount(index) > 0)
            {
                visible++;
            }
        }
        // Walk the non-empty columns back and forth, reversing direction on every pass.
        int target = moveSpeed % visible;
        // With 3 columns, moveSpeed 0 to 2 picks columns 2, 1, 0, and 3 to 5 picks 0, 1, 2.
        if (moveSpeed / visible % 2 == 0)
        {
            target = visible - target - 1;
        }
        int seen = 0;
        for (int index = 0; index < level.cardCount; index++)
        {
            if (level.getCount(index) > 0)
            {
                if (seen == target)
                {
                    int[] coords = choiceGrid[index];
                    int xMin;
                    int yMax;
                    // Level 2 cards drift only left and rise between 10 and 15. Other levels drift
                    // either way within the screen and rise by at most 2. For example, with x 100
                    // and width 240 the x step is between -5 and 7.
                    if (lastIndex == 2)
                    {
                        xMin = GameCanvas.randomInRange(-coords[0] / 20, 0);
                        yMax = GameCanvas.randomInRange(-15, -10);
                    }
                    else
                    {
                        xMin = GameCanvas.randomInRange(-coords[0] / 20, (GameCanvas.screenWidth - coords[0]) / 20);
                        yMax = GameCanvas.randomInRange(-2, 0);
                    }
                    // The last argument cycles from 0 to 11 as moveSpeed grows.
                    animateCard(coords, xMin, yMax, moveSpeed % 12);
                    break;
                }
                seen++;
            }
        }

        // The next card starts 80 ms later, and the method always returns true.
        nextAnimTime = GameCanvas.getElapsedTime() + 80L;
        moveSpeed++;
        return true;
    }
}
