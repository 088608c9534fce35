/*
 * Runs a solitaire round as static state. Input enters through handleEvent (or dispatchAction) and
 * per-frame work through updateTick. Both drive the state machine in stateMode: 0 is the animated
 * deal, 1 picking a source card, 2 picking a destination, 3 automatic finishing, 4 the win
 * animation, and 5 and 6 the result and award screens. Card rules, move records and undo live in
 * the model reached through GameScreen.model; here event 1 scores a reported move and queues its
 * fly animation, and event 6 completes a move through autoMoveCard. startGame must run first,
 * because it sets gameType and loads GameScreen's shared references before startNewGame or
 * resumeSavedGame. Hints, quick moves and direction-key navigation share the scratch buffers
 * moveBufferA/moveBufferB and the hint fields, so each new search overwrites the last one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/* Solitaire Game Engine */
public final class SolitaireGame {

    /**
     * Twenty-entry arrays that clearHistory zeroes on every startGame; no other method here reads
     * or writes them.
     */
    public static int[] historyA = new int[20];

    public static int[] historyB = new int[20];

    /**
     * Chooses whether the deal and some moves animate: prepareUndo sets it true in tutorials and
     * otherwise copies canvas.pendingFlag. When false, restartDeal finishes the deal at once. When
     * true, processMoveResult never takes its per-game instant-completion path.
     */
    public static boolean dealAnimating;
    /**
     * While true, handleEvent hands every event to the first branch of handleDialogEvent, and
     * updateTick stops advancing elapsedTime.
     */
    public static boolean dialogOpen;
    /**
     * Set when the selection lands on a different pile and at the start of each round.
     * countStockHint clears it, so tipCounts[2] grows at most once per arrival on the stock pile.
     */
    public static boolean moveChanged;
    /**
     * Target pile of the last move found by tryCardsAt; tryMove resets it to -1 on every attempt.
     */
    public static int pendingIndex;
    /**
     * Once true, a model result of 2 no longer re-arms autoStartTime. updateTick sets it when the
     * delayed quit fires, and prepareUndo clears it.
     */
    public static boolean winCheckDone;
    /**
     * Time the model first reported result 2, or -1. updateTick quits the game 2000 ms later; undo
     * and prepareUndo disarm it.
     */
    public static long autoStartTime;
    /**
     * Clock origin: updateTick computes elapsedTime as now minus this. resumeSavedGame backdates
     * it by the saved elapsedTime so the clock continues instead of restarting; for example, 90000
     * ms saved with the clock at 5000 gives -85000.
     */
    public static long lastActionTime;
    /**
     * Play time of the round in milliseconds. It is saved with the round, added to the canvas
     * totals and checked against the 180000 ms limit.
     */
    public static long elapsedTime;
    /**
     * Seed given to MainApp.random right before model.dealGame, so startNewGame(false) with the
     * same value reproduces the deal; it is saved with the round.
     */
    public static long dealSeed;
    /**
     * True when startGame got an id of 12 or more, meaning game id - 12 entered through the
     * tutorial; endTurn then returns 1 instead of 0.
     */
    public static boolean altMode;
    /**
     * Set by startTutorial and cleared by startGame. While set, the clock, the time limit, tips
     * and result recording in checkGameEnd are skipped, and endTurn leaves focus, images and score
     * untouched.
     */
    public static boolean tutorialMode;
    /**
     * True when startGame got -1: gameType then comes from canvas.focusPile, the saved round
     * continues, and endTurn does not fold score into totalScore.
     */
    public static boolean resumed;
    /**
     * Time of the last automatic-finish step; checkHintTimer waits more than 200 ms between steps.
     */
    public static long lastAutoMoveTime;
    /**
     * Source and target pile cursors of cycleHint; -1 makes the next scan begin at the first pile
     * of each range.
     */
    public static int hintRow;
    public static int hintCol;

    /**
     * Deal source pile chosen per game by dealCards, and its card count before cards are gathered
     * onto it; gathered card i sits at index sourceCount + i on that pile.
     */
    public static int sourceIndex, sourceCount;

    /* number of cards currently animating in deal */
    public static int pendingAnimCount;

    /**
     * animIndex is the gathered card whose deal animation last landed (event 6) and counts down in
     * finishAnimation. animStyle, picked at random per deal, chooses animation 2004 or 2001 for
     * face-down cards.
     */
    public static int animIndex, animStyle;

    /**
     * Per gathered card, in gathering order: the pile it came from, its screen position and
     * whether it was face up. dealOne fills these arrays and dealNext reads them back from the
     * end.
     */
    public static int[] animCards = new int[52];

    public static int[][] animPositions = new int[52][2];
    public static boolean[] animFaceUp = new boolean[52];

    /**
     * Index of the game variant, 0 to 11; nearly every per-game switch and Data table lookup is
     * keyed on it.
     */
    public static int gameType;
    /**
     * State of the round: 0 deal animation, 1 choosing a source, 2 choosing a destination for
     * hintFromIndex/hintFromSub, 3 automatic finish, 4 win animation, 5 result screen, 6 award
     * screen. Only setState assigns it.
     */
    public static int stateMode;

    /**
     * Set by requestHint after a placement attempt. While true, processMoveResult adds neither the
     * fly animation nor the instant completion. tryMove, selectCard and setState(1) clear it.
     */
    public static boolean skipMove;

    /**
     * hintFromIndex/hintFromSub hold the source pile and card picked in state 2, -1 when none.
     * hintToIndex/hintToSub hold the destination last asked for.
     */
    public static int hintFromIndex, hintFromSub, hintToIndex, hintToSub;
    /**
     * Model index of the move found by the last successful tryMove, or -1; event 9 completes it
     * through autoMoveCard.
     */
    public static int lastHintIndex;
    /**
     * Time key 1008 went down for a possible quick move, or -1. Event 22 starts it and event 23
     * arms doubleTapPending. Event 20 with 1008 within 350 ms then triggers quickMove; otherwise
     * updateTick cancels it.
     */
    public static long quickMoveTime;
    /**
     * Number of coming processMoveResult calls to swallow without animating. It grows when game 0
     * draws extra cards in one step.
     */
    public static int deferCount;

    public static boolean doubleTapPending;
    /**
     * Whether the selected card may be picked up: true unless the pile has kind 1 and the card is
     * not free. selectPile keeps it current except in games 4 and 6, and resetPendingMove requires
     * it before selecting.
     */
    public static boolean animatingFoundation;
    /**
     * Position of the shown hint in the hint list. -1 means the list must be recounted;
     * processMoveResult forces this on each reported move.
     */
    public static int hintCycle;
    public static int hintCount;
    /**
     * Time of the last key or landing event. After 2000 ms without one, updateTick switches
     * GameScreen from mode 1 to phase 3.
     */
    public static long lastInputTime;

    /**
     * Scratch pile and card lists handed to GameScreen.setMoves and highlightCards. Each collector
     * overwrites them from index 0, so a list is valid only until the next call; at most 52
     * entries fit.
     */
    public static int[] moveBufferA = new int[52];
    public static int[] moveBufferB = new int[52];

    /* current total score in this game */
    public static int score;
    /**
     * Score as last set by a forward move. Undo subtracts from it without clamping, and redo
     * rebuilds score from it, so the 0 floor on score does not lose the running total.
     */
    public static int scoreSnapshot;

    /**
     * Value entered through dialog command 139, where it is also deducted from canvas.totalScore.
     * After a win, computeBonus turns it into bonusPoints, and award 4 is checked only when it is
     * positive.
     */
    public static int hintsUsed;

    /**
     * Parts of the last win bonus from computeBonus: the fixed base, the time-dependent part and
     * the part from hintsUsed. handleControl shows them beside the remaining move points.
     */
    public static int basePoints;
    public static long speedPoints;
    public static int bonusPoints;

    /**
     * Counter for the win animation: each spawnSparkle uses it to pick a pile, passes its
     * remainder modulo 12 to launchSpark, then increments it.
     */
    public static int shuffleSeed;
    /**
     * Time the next spark is due, 80 ms after the previous one.
     */
    public static long nextAutoMoveTime;

    /**
     * Award level waiting to be shown for each of awards 0 to 4, or -1. checkAward fills it, and
     * flushPendingTips shows and clears one entry at a time.
     */
    public static int[] pendingTips = new int[5];
    /**
     * Pile that up or down navigation returns to after a jump to a shared pile, so the key pair
     * toggles between two piles; -1 when none.
     */
    public static int pendingSelection;

    /**
     * startGame calls this before loading anything else.
     */
    private static void clearHistory() {
        for (int i = 0; i < 20; i++) {
            historyA[i] = 0;
            historyB[i] = 0;
        }
    }

    /**
     * Initialize move scoring direction. Types 1001 and 1003 search in the positive direction, the others in the negative one.
     * Types 1002 and 1003 search along axis 0 (x), the others along axis 1 (y).
     */
    private static void initMoveDirection(int type, int[] origin, boolean forward) {
        GameScreen.forward = forward;
        GameScreen.dirSign = type == 1003 || type == 1001 ? 1 : -1;
        GameScreen.primaryAxis = type == 1003 || type == 1002 ? 0 : 1;
        GameScreen.secondaryAxis = 1 - GameScreen.primaryAxis;
        MainApp.copyPoint(GameScreen.origin, origin);
        // The trackers are reset so trackBestMove starts fresh. bestPrimary and bestSecondary at
        // Integer.MAX_VALUE let any forward candidate win; backPrimary 0 with backSecondary at
        // maximum lets any candidate behind win; -1 in the slot arrays means nothing found yet.
        GameScreen.bestForward[0] = -1;
        GameScreen.bestForward[1] = -1;
        GameScreen.bestBackward[0] = -1;
        GameScreen.bestBackward[1] = -1;
        GameScreen.bestPrimary = Integer.MAX_VALUE;
        GameScreen.bestSecondary = Integer.MAX_VALUE;
        GameScreen.backPrimary = 0;
        GameScreen.backSecondary = Integer.MAX_VALUE;
    }

    /**
     * Classify a candidate's projected position and keep the closest forward/backward match.
     */
    private static void trackBestMove(int[] point, int first, int second) {
        int[] pt = point;
        // primary is the signed distance along the search direction and secondary the absolute
        // sideways offset. With origin (100, 50), dirSign 1 and primaryAxis 0, a point at (130,
        // 70) gives primary 30 and secondary 20, while a point at (80, 50) gives primary -20.
        int primary = GameScreen.dirSign * (pt[GameScreen.primaryAxis] - GameScreen.origin[GameScreen.primaryAxis]);
        int secondary = MainApp.abs(pt[GameScreen.secondaryAxis] - GameScreen.origin[GameScreen.secondaryAxis]);

        // Candidates ahead of the origin: with forward set, the nearest along the axis wins and
        // ties go to the smaller sideways offset; otherwise the best-aligned candidate wins and
        // ties go to the nearer one. Points with primary exactly 0 count as neither ahead nor
        // behind.
        if (primary > 0) {
            boolean better;

            if (GameScreen.forward) {
                better = primary < GameScreen.bestPrimary || primary == GameScreen.bestPrimary && secondary < GameScreen.bestSecondary;
            } else {
                better = secondary < GameScreen.bestSecondary || secondary == GameScreen.bestSecondary && primary < GameScreen.bestPrimary;
            }

            if (better) {
                GameScreen.bestPrimary = primary;
                GameScreen.bestSecondary = secondary;
                GameScreen.bestForward[0] = first;
                GameScreen.bestForward[1] = second;
            }
        }

        // Candidates behind the origin serve as wrap-around. With forward set, the farthest one
        // behind wins, so the selection jumps to the far end of the row or column. getBestMoveSlot
        // uses them only when nothing lies ahead.
        if (primary < 0) {
            boolean better;

            if (GameScreen.forward) {
                better = -primary > GameScreen.backPrimary || -primary == GameScreen.backPrimary && secondary < GameScreen.backSecondary;
            } else {
                better = secondary < GameScreen.backSecondary || secondary == GameScreen.backSecondary && -primary > GameScreen.backPrimary;
            }

            if (better) {
                GameScreen.backPrimary = -primary;
                GameScreen.backSecondary = secondary;
                GameScreen.bestBackward[0] = first;
                GameScreen.bestBackward[1] = second;
            }
        }
    }

    /**
     * Return the best available forward move component, or the backward fallback if no forward move exists.
     */
    private static int getBestMoveSlot(int slot) {
        // Slot 0 is the pile (or, in the in-pile scans, the card) and slot 1 the card of the
        // chosen candidate; both are -1 when nothing was tracked.
        if (GameScreen.bestForward[0] != -1) {
            return GameScreen.bestForward[slot];
        }

        if (GameScreen.bestBackward[0] != -1) {
            return GameScreen.bestBackward[slot];
        }

        return -1;
    }

    /**
     * Report whether a primary forward candidate was recorded during the scan.
     */
    private static boolean hasBestMove() {
        // False when the result came from the backward list; callers pass its negation to
        // selectPile as the fromBehind or fromAbove flag.
        return GameScreen.bestForward[0] != -1;
    }

    /**
     * Sends event 23 with the action as parameter. That refreshes the menu and, while a quick-move
     * press is pending, can arm doubleTapPending.
     */
    public static void dispatchAction(int action) {
        handleEvent(23, action, 0);
    }

    /**
     * Stores a state for GameScreen to apply later and restarts its tick count.
     */
    public static void queueDeal(int state) {
        GameScreen.pendingState = state;
        GameScreen.hasPending = true;
        GameScreen.pendingTicks = 0;
    }

    /**
     * Returns true only when a tutorial was started. It returns false when the screen is busy, a
     * saved game was resumed or a normal deal began. Ids below 12 pick a game, ids 12 and up pick
     * game id - 12 in alternate mode, and -1 resumes.
     */
    public static boolean startGame(int gameId) {
        tutorialMode = false;
        resumed = gameId == -1;
        altMode = gameId >= 12;
        MainApp.inputState = 0;
        MainApp.inputTimer = 0;

        // The loading indicator expects 6 steps plus resourceCounts[2].
        if (!GameScreen.suppressed) {
            MainApp.instance.showLoading(6 + Assets.resourceCounts[2], true, 1);
        }

        clearHistory();
        GameScreen.model = MainApp.getSelector();
        GameScreen.spriteBank = MainApp.getResources();
        GameScreen.pileSize = Assets.getStringTables()[0];
        GameScreen.pileGap = Assets.getStringTables()[1];
        GameScreen.pileOffset = Assets.getStringTables()[2];

        // The shared references above are loaded even when the screen is busy and the start is
        // refused.
        if (GameScreen.isBusy()) {
            return false;
        }

        if (resumed) {
            gameType = GameScreen.canvas.focusPile;
        } else if (altMode) {
            gameType = gameId - 12;
        } else {
            // The previous saved round is recorded as ended before the new id is stored, because
            // closeSavedGame itself overwrites gameType with the saved game.
            closeSavedGame();
            gameType = gameId;
        }

        GameScreen.canvas.selectGame(gameType);

        if (!GameScreen.suppressed) {
            GameScreen.resetTable();
        }

        GameScreen.canvas.setScreen(6, gameType, -1);

        if (resumed) {
            resumeSavedGame();
            return false;
        }

        // Alternate mode, or the very first round of this game, starts the tutorial instead of a
        // deal.
        if (altMode || GameScreen.canvas.gamesPlayed[gameType] == 0) {
            startTutorial();

            if (GameScreen.needsRedraw) {
                resetSelection();
            }

            return true;
        }

        startNewGame(true);
        return false;
    }

    /**
     * Records a saved, unfinished game as ended.
     */
    public static void closeSavedGame() {
        // Acts only when a saved round exists. It selects that round's game and records it through
        // checkGameEnd(true), which counts it as played and as a loss unless the model already
        // reports a win; then the canvas state is committed.
        if (GameScreen.canvas.hasSaved()) {
            gameType = GameScreen.canvas.focusPile;
            GameScreen.canvas.selectGame(gameType);
            GameScreen.canvas.clearPending();
            checkGameEnd(true);
            GameScreen.canvas.commitState();
        }
    }

    /**
     * Returns 1 in alternate mode, else 0. With resetAll, the deal animation is finished and the
     * model deal and snapshot are reset. Without it, a round that was not resumed moves its score
     * into canvas.totalScore and zeroes savedStates[0]. The snapshot is saved and sprites flushed
     * in every case, tutorial included.
     */
    public static int endTurn(boolean resetAll) {
        if (!tutorialMode) {
            if (GameScreen.canvas.lastPile != -1) {
                GameScreen.canvas.focusPile = GameScreen.canvas.lastPile;
            }

            GameScreen.selectedCardImage = null;
            GameScreen.hintImage = null;
            GameScreen.tipImages[0] = null;
            GameScreen.tipImages[1] = null;
            GameScreen.tipImages[2] = null;

            if (resetAll) {
                finishAnimation();
                GameScreen.model.resetDeal();
                GameScreen.canvas.resetSnapshot();
            } else if (!resumed) {
                GameScreen.canvas.totalScore += score;
                score = 0;
                GameScreen.canvas.savedStates[0] = 0;
            }
        }

        GameScreen.canvas.saveSnapshot();
        GameScreen.spriteBank.flush(false);
        GameScreen.suppressed = false;

        if (altMode) {
            return 1;
        }

        return 0;
    }

    /**
     * Marks every pile as a target with no card entries, which clears highlighted destinations
     * after a pick ends.
     */
    public static void resetTargets() {
        GameScreen.clearPiles();

        for (int i = 0; i < GameScreen.model.pileCount; i++) {
            moveBufferA[i] = i;
        }

        GameScreen.setMoves(moveBufferA, GameScreen.model.pileCount, null);
    }

    /**
     * Save model state, game state, and mode-specific fields to stream.
     */
    public static void saveState(DataOutputStream stream) throws Exception {
        // The leading boolean records whether the round was still in play; loadState reads and
        // drops it. Field order must match loadState exactly. The two game-0 fields make the
        // layout depend on gameType, which must already match the saved game when loading.
        stream.writeBoolean(!isIdleTimedOut() && !GameScreen.isClosing());
        MainApp.getSelector().writeTo(stream);

        if (gameType == 0) {
            stream.writeByte(MainApp.getSelector().cursorIndex);
        }

        stream.writeLong(elapsedTime);
        stream.writeInt(score);
        stream.writeInt(hintsUsed);
        stream.writeLong(dealSeed);

        if (gameType == 0) {
            stream.writeInt(GameScreen.cardValue(1));
        }
    }

    /**
     * Restore model state, game state, and mode-specific fields from stream.
     */
    public static void loadState(DataInputStream stream) throws Exception {
        stream.readBoolean();
        MainApp.getSelector().readFrom(stream);

        if (gameType == 0) {
            MainApp.getSelector().cursorIndex = stream.readByte();
        }

        elapsedTime = stream.readLong();
        score = stream.readInt();
        hintsUsed = stream.readInt();
        dealSeed = stream.readLong();

        if (gameType == 0) {
            int readInt = stream.readInt();

            // The saved card value is replayed into the event log only when a log exists.
            if (GameScreen.eventLog != null) {
                GameScreen.logEvent(1, readInt, -1);
            }
        }
    }

    /**
     * Entry point for game input events.
     */
    public static boolean handleEvent(int event, int param, int arg) {
        // Event 23 refreshes the menu before any routing, so this also happens while a dialog is
        // open.
        if (event == 23) {
            Background bg;
            (bg = MainApp.getMenu()).refresh();
            GameScreen.pendingRefresh = true;
        }

        // Order of checks: an open dialog or frozen screen first, then result or award screens
        // through handleControl, then a paused game, then the quit key. Ordinary input reaches the
        // switch only when none of these consumed it.
        if (dialogOpen || GameScreen.frozen) {
            return handleDialogEvent(event, param);
        }

        if (GameScreen.screenStatus() != -1) {
            if (handleControl(event, param)) {
                return true;
            }
        }

        // A pause is resolved by resetting round state, letting the model auto-complete and
        // forcing the round to be recorded; the event itself is consumed.
        if (MainApp.paused) {
            prepareUndo();
            GameScreen.model.autoComplete();
            checkGameEnd(true);
            MainApp.paused = false;
            return true;
        }

        // Key 1009 leaves the game. Once the round is over or past the time limit, it posts entry
        // 14 instead.
        if (event == 20 && param == 1009) {
            if (isIdleTimedOut()) {
                MainApp.addEntry(14, 0, 0);
                return true;
            }

            GameScreen.resetScreenState();
            GameScreen.clearInput();
            quitGame();
            return true;
        }

        switch (event) {
            case 0:
                // Event 0 re-applies the selection when its pile matches the selected one.
                if (param == GameScreen.getSelectedPile()) {
                    selectPile(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), false, false);
                }

                break;
            case 1:
                // Event 1 hands a model move to processMoveResult; in drag mode, input stays
                // locked until event 9 unlocks it.
                processMoveResult(arg);

                if (GameScreen.isDragMode()) {
                    GameScreen.inputLocked = true;
                }

                return true;
            case 3: {
                // Event 3 takes back a move. For the first card of a move (depth 0), its score
                // plus the column 3 undo penalty is removed from both totals. With a gain of 10
                // and a penalty of 2, undoing a foundation move costs 12; score is clamped at 0
                // but scoreSnapshot is not.
                int move = arg;

                if (GameScreen.model.getDepth(move) == 0) {
                    int delta = scoreMove(GameScreen.model.getPile(move), GameScreen.model.getCard(move), GameScreen.model.getSuit(move), false)
                            + Data.scoreTable[Background.difficultyOf(gameType)][3];
                    scoreSnapshot -= delta;
                    score -= delta;

                    if (score < 0) {
                        score = 0;
                    }
                }

                saveProgress();
                return true;
            }
            case 5:
                SoundManager.playSound(6);
                GameScreen.endDrag();
                showTip();
                return true;
            case 6:
                // Event 6 reports a landed animation. During the deal, arg is the gathered index:
                // the card at sourceCount + arg on the source pile returns to its own pile with
                // its recorded face. Index 0 is the last card of the deal, and a skip request
                // (dealLocked) places all the rest at once.
                lastInputTime = MainApp.getElapsedTime();

                if (stateMode == 0) {
                    animIndex = arg;
                    int pile = animCards[animIndex];
                    int count = GameScreen.model.cardCount(pile);
                    GameScreen.model.moveCards(pile, sourceIndex, sourceCount + animIndex, 1, count, false, true);
                    GameScreen.markPile(animCards[animIndex]);
                    GameScreen.model.setFace(animFaceUp[animIndex], pile, count);
                    GameScreen.selectSlot(param);

                    if (animIndex == 0 || GameScreen.dealLocked) {
                        finishAnimation();
                    }
                } else if (GameScreen.pileFlags[param] != -1) {
                    GameScreen.selectSlot(param);
                    autoMoveCard(arg);
                }

                return true;
            case 7:
                // Event 7 flies the next gathered card during the deal and otherwise asks the
                // model to deal.
                if (stateMode == 0) {
                    dealNext();
                } else {
                    GameScreen.model.dealNext();
                }

                return true;
            case 8:
                if (GameScreen.getMode() == 4) {
                    GameScreen.setPhase(1);
                }

                return true;
            case 9:
                // Event 9 ends a hint or drag animation: input unlocks, the source pile is
                // redrawn, selection returns to state 1, and the recorded move, if any, is
                // completed.
                GameScreen.inputLocked = false;
                GameScreen.refreshPile(hintFromIndex, -1);
                GameScreen.markPile(hintFromIndex);
                setState(1);

                if (lastHintIndex != -1) {
                    autoMoveCard(lastHintIndex);
                }

                return true;
            case 20:
                lastInputTime = MainApp.getElapsedTime();

                // Event 20 is a key; any key wakes the idle phase 3 display.
                if (GameScreen.getMode() == 3) {
                    GameScreen.setPhase(1);
                }

                switch (stateMode) {
                    // During the deal, a key only requests a skip, which the next landing applies.
                    // In state 1, the target highlights are cleared before the key is handled.
                    case 0:
                        GameScreen.dealLocked = true;
                        return true;
                    case 1:
                        resetTargets();
                        break;
                    default:
                        break;
                }

                switch (param) {
                    case 0:
                        // Key 0 shows the next hint; key 1 uses the stock and buzzes when that
                        // does nothing.
                        if (canInteract()) {
                            nextHint();
                            SoundManager.playSound(9);
                        }

                        return true;
                    case 1:
                        if (canInteract() && !useStock()) {
                            SoundManager.playSound(3);
                        }

                        return true;
                    case 3:
                        if (canInteract()) {
                            // Key 3 sends the selected card to a foundation. The base point is
                            // captured before the move so the slide starts where the selection
                            // was.
                            int[] base = GameScreen.getBasePoint();

                            if (moveToFoundation()) {
                                AnimatedImage sprite = GameScreen.spriteBank.getSprite(4);
                                GameScreen.startSlide(base[0], base[1], sprite.frameWidth, sprite.frameHeight, 20);
                                GameScreen.setPhase(4);
                                SoundManager.playSound(11);
                            } else {
                                SoundManager.playSound(3);
                            }
                        }

                        return true;
                    case 7:
                        if (canInteract()) {
                            // Key 7 undoes through the model. The selection is pulled back to a
                            // card that still exists, and the auto-quit timer is disarmed.
                            if (GameScreen.model.canUndo()) {
                                GameScreen.model.undo();

                                if (gameType == 0) {
                                    GameScreen.logEvent(1, GameScreen.model.rankOf(GameScreen.model.lastMoveIndex()), -1);
                                }

                                autoStartTime = -1L;
                                selectNearestCard();
                                updateDealState();
                                GameScreen.markPile(GameScreen.getCursorPile());
                                GameScreen.needsRepaint = true;
                                SoundManager.playSound(5);
                            } else {
                                SoundManager.playSound(3);
                            }
                        }

                        return true;
                    case 9:
                        if (canInteract()) {
                            // Key 9 reads and scores the move before model.redo runs. scoreMove
                            // gets undo=true, so the column 3 penalty is subtracted: with a gain
                            // of 10 and a penalty of 2, scoreSnapshot rises by 8 and score is
                            // copied from it, clamped at 0.
                            if (GameScreen.model.canRedo()) {
                                int move = GameScreen.model.lastMoveIndex();
                                int delta = scoreMove(GameScreen.model.getPile(move), GameScreen.model.getCard(move), GameScreen.model.getSuit(move), true);
                                scoreSnapshot += delta;
                                score = scoreSnapshot;

                                if (score < 0) {
                                    score = 0;
                                }

                                saveProgress();

                                // In game 0, a pile 0 to pile 1 step is logged with pile 1's count
                                // before the redo.
                                if (gameType == 0 && GameScreen.model.getPile(move) == 0 && GameScreen.model.getSuit(move) == 1) {
                                    GameScreen.logEvent(1, GameScreen.model.cardCount(1), -1);
                                }

                                GameScreen.model.redo();
                                selectNearestCard();
                                updateDealState();
                                GameScreen.markPile(GameScreen.getCursorPile());
                                checkGameEnd(false);
                                GameScreen.needsRepaint = true;
                                SoundManager.playSound(4);
                            } else {
                                SoundManager.playSound(3);
                            }
                        }

                        return true;
                    case 10:
                        if (canInteract()) {
                            collectAllMoves();
                            SoundManager.playSound(9);
                        }

                        return true;
                    case 1000:
                    case 1001:
                    case 1002:
                    case 1003:
                        return handleNavigation(param);
                    case 1008:
                        // Key 1008 completes a double tap only when the press started within 350
                        // ms and event 23 has armed it.
                        if (quickMoveTime != -1L && doubleTapPending && MainApp.getElapsedTime() - quickMoveTime <= 350L) {
                            quickMove();
                        }

                        return true;
                    default:
                        return true;
                }
            case 22:
                // Event 22 starts the quick-move timer on 1008. Any other key during a running
                // timer cancels it, which is then handled as a single press.
                if (stateMode == 1 || stateMode == 2) {
                    if (param == 1008) {
                        if (quickMoveTime == -1L) {
                            quickMoveTime = MainApp.getElapsedTime();
                            doubleTapPending = false;
                        }
                    } else if (quickMoveTime != -1L) {
                        cancelQuickMove();
                    }
                }

                return true;
            case 23:
                // Event 23 arms the double tap only while a quick-move press is pending.
                if (quickMoveTime != -1L) {
                    doubleTapPending = true;
                }

                return true;
            case 100:
                SoundManager.playSoundWithLoop(10, 1);
                return true;
            case 101:
                return true;
            default:
                break;
        }

        return true;
    }

    /**
     * The first branch handles input while the help dialog flag is set, the second while the
     * screen is frozen. Returns true when the event was consumed and false for events other than
     * 15 and 20, and handleEvent passes that result back.
     */
    private static boolean handleDialogEvent(int event, int param) {
        Background bg = MainApp.getMenu();

        if (dialogOpen) {
            if (event == 20) {
                if (param == 1009) {
                    // Back from screen kind 17 returns to the dialog for this game (id + 10000);
                    // from anywhere else, the dialog closes to message 7.
                    if (bg.screenKind == 17) {
                        bg.show(12, gameType + 10000);
                    } else {
                        dialogOpen = false;
                        bg.showMessage(7, true);
                    }
                } else {
                    bg.handleKey(param, -1);
                    bg.repaint();
                }

                return true;
            }

            if (event == 15) {
                switch (param) {
                    // Command 42 pages forward while the dialog has more pages, then closes it.
                    case 42:
                        if (bg.hasMore()) {
                            bg.show(17, 172);
                        } else {
                            dialogOpen = false;
                            bg.showMessage(7, true);
                        }

                        break;
                    // Command 44 abandons the round, recording it as ended, and deals again with a
                    // fresh seed.
                    case 44:
                        GameScreen.model.resetDeal();
                        checkGameEnd(true);
                        bg.reset();
                        dialogOpen = false;
                        MainApp.inputState = 0;
                        MainApp.inputTimer = 0;
                        resetSelection();
                        startNewGame(true);
                        break;
                    case 45:
                        dialogOpen = false;
                        bg.showMessage(7, true);
                        break;
                    default:
                        break;
                }

                return true;
            }
        } else {
            if (event == 20) {
                if (param == 1009) {
                    // Back from message kinds 7 or 8 leaves to screen 2 after endTurn(true); kind
                    // 8 also queues pending screen 3.
                    if (bg.screenKind == 7) {
                        SoundManager.playSoundWithLoop(0, -1);
                        endTurn(true);
                        GameScreen.canvas.clearScreen();
                        GameScreen.canvas.setScreen(2, 0, -1);
                    } else if (bg.screenKind == 8) {
                        SoundManager.playSoundWithLoop(0, -1);
                        endTurn(true);
                        resetSelection();
                        GameScreen.canvas.clearScreen();
                        GameScreen.canvas.setScreen(2, 0, -1);
                        GameScreen.canvas.setPending(3, -1, false);
                    } else {
                        GameScreen.clearInput();
                    }
                } else {
                    bg.handleKey(param, -1);
                    bg.repaint();
                }

                return true;
            }

            if (event == 15) {
                switch (param) {
                    // Commands 44 and 57 record the current round through checkGameEnd(true)
                    // before dealing. 57 replays the same seed; 44 draws a new one.
                    case 44:
                        GameScreen.model.resetDeal();
                        resetSelection();
                        checkGameEnd(true);
                        startNewGame(true);
                        break;
                    case 45:
                        GameScreen.dragEnd();
                        resetSelection();
                        break;
                    case 56:
                        resetSelection();
                        break;
                    case 57:
                        GameScreen.model.resetDeal();
                        checkGameEnd(true);
                        startNewGame(false);
                        resetSelection();
                        MainApp.saveStats();
                        break;
                    // Command 58 deals a new seed without recording a result; score and time are
                    // added to the canvas totals directly instead.
                    case 58:
                        GameScreen.model.resetDeal();
                        resetSelection();
                        MainApp.saveStats();
                        GameScreen.canvas.totalScore += score;
                        GameScreen.canvas.totalTime += elapsedTime;
                        startNewGame(true);
                        break;
                    // These commands flip a canvas option and the menu's display of it.
                    case 59:
                    case 60:
                        GameScreen.canvas.tutorialOn = !GameScreen.canvas.tutorialOn;
                        bg.toggle();
                        break;
                    case 61:
                    case 62:
                        GameScreen.canvas.helpEnabled = !GameScreen.canvas.helpEnabled;
                        bg.toggle();
                        break;
                    case 63:
                        SoundManager.playSoundWithLoop(0, -1);
                        endTurn(true);
                        resetSelection();
                        GameScreen.canvas.clearScreen();
                        GameScreen.canvas.setScreen(2, 0, -1);
                        break;
                    case 66:
                        bg.show(12, gameType);
                        dialogOpen = true;
                        break;
                    // Command 139 stores the entered value in hintsUsed, deducts it from
                    // totalScore at once and restarts the deal animation.
                    case 139:
                        hintsUsed = bg.inputValue;
                        GameScreen.canvas.totalScore -= hintsUsed;
                        resetSelection();
                        restartDeal();
                        SoundManager.playSound(2);
                        break;
                    default:
                        break;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * States 0, 3 and 4 reset the GameScreen phase; states 5 and 6 change nothing besides
     * stateMode.
     */
    private static void setState(int newState) {
        stateMode = newState;

        switch (newState) {
            case 0:
            case 3:
            case 4:
                GameScreen.setPhase(0);
                break;
            case 1:
                // Entering state 1 drops the source and destination picks and any quick move.
                // Outside tutorials the phase becomes 1, and a current selection is re-applied so
                // its card is resolved for state 1.
                skipMove = false;
                hintFromIndex = -1;
                hintFromSub = -1;
                pendingSelection = -1;
                quickMoveTime = -1L;
                GameScreen.clearPileIndices();

                if (!tutorialMode) {
                    GameScreen.setPhase(1);
                }

                if (GameScreen.getSelectedPile() != -1) {
                    selectPile(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), false, false);
                    return;
                }

                break;
            case 2:
                // Entering state 2 clears only the destination; the source picked by selectCard
                // stays.
                hintToIndex = -1;
                hintToSub = -1;
                quickMoveTime = -1L;
                pendingSelection = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Shows the first pending award, if any.
     */
    private static boolean flushPendingTips() {
        // Scans awards in index order and shows only the first pending one, switching to state 6.
        // handleControl calls it again on each key until it returns false.
        for (int i = 0; i < 5; i++) {
            if (pendingTips[i] != -1) {
                setState(6);
                GameScreen.showAward(i, pendingTips[i]);
                pendingTips[i] = -1;
                return true;
            }
        }

        return false;
    }

    /**
     * Completes a move; -1 retries the currently selected move.
     */
    private static void autoMoveCard(int move) {
        if (move == -1) {
            GameScreen.clearPileHighlight(hintFromIndex);
            tryMove(hintFromIndex, hintFromSub, hintToIndex, hintToSub);
            return;
        }

        // The destination's split point is read before turnOver changes the model. The cards from
        // that point onward are then animated, with length equal to the slot length minus the
        // split.
        int split = GameScreen.model.splitPoint(GameScreen.model.getSuit(move), GameScreen.model.getPileOffset(move));
        GameScreen.model.turnOver(move);
        GameScreen.animatePileRange(GameScreen.model.getSuit(move), 0, split, GameScreen.model.slotLength(GameScreen.model.getSuit(move)) - split);

        // Game 0 logs a pile 0 to pile 1 step with the count of cards below the moved one.
        if (gameType == 0 && GameScreen.model.getPile(move) == 0 && GameScreen.model.getSuit(move) == 1 && !GameScreen.model.isBlocked()) {
            GameScreen.logEvent(1, GameScreen.model.cardCount(1) - GameScreen.model.getDepth(move) - 1, -1);
        }

        // Sounds 12 and 13 come from clicking an empty stock; they stop once the model is free
        // again.
        if (SoundManager.isPlaying() && (SoundManager.currentSound() == 12 || SoundManager.currentSound() == 13) && !GameScreen.model.isBlocked()) {
            SoundManager.stopSounds();
        }

        // The selection is re-resolved on the source pile, whose top changed, and on the
        // destination at the split point.
        if (GameScreen.getSelectedPile() == GameScreen.model.getPile(move) && (gameType == 2 || !GameScreen.model.isBlocked())) {
            selectNearestCard();
        }

        if (GameScreen.getSelectedPile() == GameScreen.model.getSuit(move) && (GameScreen.pileKinds[GameScreen.getCursorPile()] != 2 || !GameScreen.model.isBlocked())) {
            selectPile(GameScreen.model.getSuit(move), split, false, false);
        }

        updateDealState();
        int sourcePile = GameScreen.model.getPile(move);

        // When the card under the moved one is face up in sequence (not on a foundation and not a
        // ghost move), it is revealed.
        if (!GameScreen.model.isFoundation(sourcePile) && GameScreen.model.getCard(move) > 0 && !GameScreen.model.isGhost(move) && GameScreen.model.isSequence(sourcePile, GameScreen.model.getCard(move) - 1)) {
            GameScreen.revealCard(GameScreen.model.getPile(move), GameScreen.model.topIndex(sourcePile));
        }

        // The move sound plays unless another sound is running or the game's stock pile was the
        // source or destination.
        if (!SoundManager.isPlaying() && GameScreen.model.getPile(move) != Data.stockPiles[gameType] && GameScreen.model.getSuit(move) != Data.stockPiles[gameType]) {
            SoundManager.playSound(8);
        }

        if (gameType == 7 && GameScreen.model.hasMovesLeft() || gameType == 8 && GameScreen.model.hasMovesLeft()) {
            selectNearestCard();
        }

        // Tips and the auto-finish check run only while the round continues; checkGameEnd records
        // a win or arms the auto-quit.
        if (!checkGameEnd(false)) {
            if (!GameScreen.isDealing()) {
                showTip();
            }

            checkAutoFinish();
        }
    }

    /**
     * True in states 4, 5 and 6, and when the store flag is set and a non-tutorial round has
     * passed 180000 ms (three minutes). saveState stores its negation, and the quit key checks it.
     */
    private static boolean isIdleTimedOut() {
        return stateMode == 4 || stateMode == 5 || stateMode == 6 || MainApp.storeAvailable && !tutorialMode && elapsedTime > 180000L;
    }

    /**
     * Player actions need an idle model, no deal in progress and no drag.
     */
    private static boolean canInteract() {
        return !GameScreen.model.isBlocked() && !GameScreen.isDealing() && !GameScreen.isDragMode();
    }

    public static boolean isLeaving() {
        return GameScreen.leaving;
    }

    public static void resetSelection() {
        GameScreen.needsRedraw = false;
        GameScreen.dragEnd();
        MainApp.refresh();
    }

    /**
     * GameScreen.leaving is the value isLeaving reports.
     */
    public static void quitGame() {
        MainApp.leaveGame();
        GameScreen.leaving = true;
        SoundManager.stopSounds();
    }

    /**
     * Scores a reported move and either animates it or completes it at once. hintCycle is reset
     * because the board changed, so the next hint press recounts.
     */
    private static void processMoveResult(int move) {
        hintCycle = -1;

        if (gameType == 0) {
            GameScreen.model.setMoveValue(move, GameScreen.cardValue(1));
        }

        // Only the first card of a move (depth 0) is scored, so a multi-card move scores once;
        // scoreSnapshot follows the clamped score here.
        if (GameScreen.model.getDepth(move) == 0) {
            score += scoreMove(GameScreen.model.getPile(move), GameScreen.model.getCard(move), GameScreen.model.getSuit(move), false);

            if (score < 0) {
                score = 0;
            }

            scoreSnapshot = score;
            GameScreen.setScore(score);
        }

        boolean flag = false;

        // Per game, moves touching certain piles complete without a fly animation (in game 0, from
        // pile 0 or to pile 0). With dealAnimating set, every move animates.
        if (!dealAnimating) {
            switch (gameType) {
                case 0:
                    flag = GameScreen.model.getPile(move) == 0 || GameScreen.model.getSuit(move) == 0;
                    break;
                case 2:
                    flag = GameScreen.model.getPile(move) == 1 || GameScreen.model.getSuit(move) == 1;
                    break;
                case 5:
                    flag = GameScreen.model.getPile(move) == 0;
                    break;
                case 6:
                    flag = GameScreen.model.getPile(move) == 7;
                    break;
                case 7:
                    flag = GameScreen.model.getPile(move) == 0;
                    break;
                case 8:
                    flag = GameScreen.model.getPile(move) == 0;
                    break;
                case 11:
                    flag = GameScreen.model.getPile(move) == 0;
                    break;
                default:
                    break;
            }
        }

        if (!flag) {
            // Swallows the reports of cards drawn by the extra dealNext calls below.
            if (deferCount != 0) {
                deferCount--;
                return;
            }

            if (GameScreen.model.isLocked(move) && GameScreen.model.getDepth(move) == 0) {
                SoundManager.playSound(6);
            }

            // Game 0 move from pile 1 to pile 0: when the two piles hold more than 7 cards
            // together, up to two more draws happen and their reports are swallowed. A card index
            // under 3 cancels the swallowing.
            if (gameType == 0 && GameScreen.model.getPile(move) == 1 && GameScreen.model.getSuit(move) == 0) {
                if (GameScreen.model.cardCount(1) + GameScreen.model.cardCount(0) > 7 && GameScreen.model.dealNext()) {
                    deferCount++;

                    if (GameScreen.model.dealNext()) {
                        deferCount++;
                    }
                }

                if (GameScreen.model.getCard(move) < 3) {
                    deferCount = 0;
                }
            }

            // destPoint is the landing spot at the destination's split point, computed before the
            // model changes.
            int destPile = GameScreen.model.getSuit(move);
            GameScreen.cardPosition(destPile, GameScreen.model.splitPoint(destPile, GameScreen.model.getPileOffset(move)));
            MainApp.copyPoint(GameScreen.destPoint, GameScreen.tmpPoint);
            int[] destPoint = GameScreen.destPoint;

            // Ordinary path: unless skipMove is set, a fly animation from the source card to the
            // destination is queued and the method returns. The special case below is game 2 onto
            // pile 5 with move flag 1.
            if (gameType != 2 || GameScreen.model.getSuit(move) != 5 || GameScreen.model.getMoveFlag(move) != 1) {
                if (!skipMove) {
                    GameScreen.cardPosition(GameScreen.model.getPile(move), GameScreen.model.getCard(move));
                    MainApp.copyPoint(GameScreen.srcPoint, GameScreen.tmpPoint);
                    int[] srcPoint = GameScreen.srcPoint;

                    // A non-empty kind-1 destination lands 12 pixels lower.
                    if (GameScreen.model.getKind(destPile) == 1 && GameScreen.model.cardCount(destPile) > 0) {
                        destPoint[1] += 12;
                    }

                    // Game 0 pile 0 to pile 1 with pileKinds[1] == 2: the landing x steps 11
                    // pixels per depth from the pile origin, so three drawn cards land 0, 11 and
                    // 22 pixels to the right.
                    if (gameType == 0 && GameScreen.model.getPile(move) == 0 && GameScreen.model.getSuit(move) == 1 && GameScreen.pileKinds[1] == 2) {
                        MainApp.copyPoint(destPoint, GameScreen.pileOrigins[destPile]);
                        destPoint[0] += GameScreen.model.getDepth(move) * 11;
                    }

                    // Animation 2001 by default, 2002 for locked moves, and 2003 when the source
                    // card is face up in sequence and the destination has level 1.
                    int animType = 2001;

                    if (GameScreen.model.isLocked(move)) {
                        animType = 2002;
                    }

                    if (GameScreen.model.isSequence(GameScreen.model.getPile(move), GameScreen.model.getCard(move)) && GameScreen.model.getLevel(destPile) == 1) {
                        animType = 2003;
                    }

                    GameScreen.addAnimation(animType, GameScreen.model.getPile(move), GameScreen.model.getCard(move), GameScreen.model.getFace(move), srcPoint, 0, destPoint, move, 2);
                }

                return;
            }

            // Game 2 special case: the first card returns to state 1, and the card flies from the
            // last requested destination with mode 4.
            if (GameScreen.model.getDepth(move) == 0) {
                setState(1);
            }

            GameScreen.cardPosition(hintToIndex, hintToSub);
            MainApp.copyPoint(GameScreen.srcPoint, GameScreen.tmpPoint);
            int[] srcPoint = GameScreen.srcPoint;
            GameScreen.addAnimation(2003, GameScreen.model.getPile(move), GameScreen.model.getCard(move), GameScreen.model.getFace(move), srcPoint, 4, destPoint, move, 3);
        } else if (!skipMove) {
            GameScreen.model.dealNext();
            autoMoveCard(move);
            SoundManager.playSound(6);
        }
    }

    /**
     * Checks the move with model.canMoveTo. If it is legal, highlight slides start on the source
     * and destination cards, and the model's move index is recorded in lastHintIndex with
     * hintCycle 0. A card of -1 always fails. Returns whether the move was legal.
     */
    public static boolean tryMove(int pile, int card, int destPile, int destCard) {
        pendingIndex = -1;
        skipMove = false;

        if (card != -1 && GameScreen.model.canMoveTo(pile, card, destPile, destCard)) {
            // The current base point is re-stored before the slides start.
            GameScreen.setBasePoint(GameScreen.getBasePoint());
            GameScreen.startSlide(GameScreen.pileOrigins[pile][0] + GameScreen.pileOffsets[pile][0][card], GameScreen.pileOrigins[pile][1] + GameScreen.pileOffsets[pile][1][card], GameScreen.cardWidth, GameScreen.cardHeight, 20);

            if (destCard != -1) {
                GameScreen.startSlide(GameScreen.pileOrigins[destPile][0] + GameScreen.pileOffsets[destPile][0][destCard], GameScreen.pileOrigins[destPile][1] + GameScreen.pileOffsets[destPile][1][destCard], GameScreen.cardWidth, GameScreen.cardHeight, 20);
            }

            lastHintIndex = GameScreen.model.indexOfMove(pile, card, destPile, destCard);
            hintCycle = 0;
            return true;
        }

        lastHintIndex = -1;
        return false;
    }

    /**
     * Deal next card in animated deal; return false if all dealt.
     */
    private static boolean dealNext() {
        // Cards are replayed from the end of the gathered list, so the last card taken flies
        // first; three gathered cards replay as indices 2, 1, 0. Each call turns over the source's
        // top card and animates it from the source to its recorded spot. The animation carries the
        // list index, which comes back as arg of event 6.
        if (pendingAnimCount > 0) {
            pendingAnimCount--;
            int pile = sourceIndex;
            int top = GameScreen.model.topIndex(pile);
            GameScreen.model.flipCards(pile, top, 1);
            GameScreen.markPile(sourceIndex);
            GameScreen.cardPosition(sourceIndex, top);
            MainApp.copyPoint(GameScreen.slotPoint, GameScreen.tmpPoint);
            int[] from = GameScreen.slotPoint;
            int[] to = animPositions[pendingAnimCount];
            // Face-up cards use animation 2002; face-down cards use 2004 or 2001 depending on
            // animStyle.
            int animType = animFaceUp[pendingAnimCount] ? 2002 : animStyle == 0 ? 2004 : 2001;
            int animId = GameScreen.addAnimation(animType, sourceIndex, top, 1, from, 0, to, pendingAnimCount, 1);
            GameScreen.animateDeal(animId);
            return true;
        }

        return false;
    }

    /**
     * Launches an effect from the next non-empty pile during the win animation.
     */
    private static boolean spawnSparkle() {
        int filled = 0;

        for (int i = 0; i < GameScreen.model.pileCount; i++) {
            if (GameScreen.model.cardCount(i) > 0) {
                filled++;
            }
        }

        // Picks one non-empty pile per call, sweeping back and forth. With 5 non-empty piles, seed
        // 7 gives 7 % 5 = 2 on an odd pass (7 / 5 = 1), so the third pile. Seed 3 falls on an even
        // pass and gives index 5 - 3 - 1 = 1.
        int wanted = shuffleSeed % filled;

        if (shuffleSeed / filled % 2 == 0) {
            wanted = filled - wanted - 1;
        }

        int seen = 0;

        for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
            if (GameScreen.model.cardCount(pile) > 0) {
                if (seen == wanted) {
                    int[] origin = GameScreen.pileOrigins[pile];
                    int speedX;
                    int speedY;

                    // Game 2 sends sparks up and to the left. Other games use a horizontal speed
                    // at which 20 steps reach at most the left or right screen edge, with a slight
                    // upward push.
                    if (gameType == 2) {
                        speedX = MainApp.randomRange(-origin[0] / 20, 0);
                        speedY = MainApp.randomRange(-15, -10);
                    } else {
                        speedX = MainApp.randomRange(-origin[0] / 20, (MainApp.screenWidth - origin[0]) / 20);
                        speedY = MainApp.randomRange(-2, 0);
                    }

                    GameScreen.launchSpark(origin, speedX, speedY, shuffleSeed % 12);
                    break;
                }

                seen++;
            }
        }

        // The next spark is due 80 ms later; updateTick calls again while in state 4.
        nextAutoMoveTime = MainApp.getElapsedTime() + 80L;
        shuffleSeed++;
        return true;
    }

    /**
     * Start the animated dealing sequence for the current game.
     */
    public static void dealCards() {
        // Builds the deal animation backwards: cards are taken from the dealt piles onto the
        // game's source pile with their positions recorded, and dealNext later flies them out in
        // reverse order.
        switch (gameType) {
            case 0:
                sourceIndex = 0;
                break;
            case 1:
                sourceIndex = 16;
                break;
            case 2:
                sourceIndex = 1;
                break;
            case 3:
                sourceIndex = 11;
                break;
            case 4:
                sourceIndex = 14;
                break;
            case 5:
                sourceIndex = 0;
                break;
            case 6:
                sourceIndex = 7;
                break;
            case 7:
                sourceIndex = 0;
                break;
            case 8:
                sourceIndex = 0;
                break;
            case 9:
                sourceIndex = 4;
                break;
            case 10:
                sourceIndex = 11;
                break;
            case 11:
                sourceIndex = 0;
                break;
            default:
                break;
        }

        // Three random choices vary the look. The order is 0 for round-robin (one card per pile
        // per pass), 1 by depth, or 2 one pile at a time. There is also a direction for order 1
        // and a flag that reverses pile order.
        sourceCount = GameScreen.model.cardCount(sourceIndex);
        pendingAnimCount = 0;
        int piles = GameScreen.model.pileCount;
        int order = MainApp.randomInt(3);
        int direction = MainApp.randomInt(3);
        int reverse = MainApp.randomInt(2);
        animStyle = MainApp.randomInt(2);

        switch (order) {
            case 0: {
                boolean flag;

                do {
                    flag = false;

                    for (int i = 0; i < piles; i++) {
                        int pile = i;

                        if (reverse == 1) {
                            pile = (piles - i) - 1;
                        }

                        if (dealOne(pile)) {
                            flag = true;
                        }
                    }
                } while (flag);

                break;
            }
            case 1:
                // For each depth from 52 down, order 1 takes the top card of every pile whose top
                // index equals that depth, so the tallest piles shrink first. Direction 1 scans
                // right to left, and direction 2 snakes, flipping at each depth.
                for (int depth = 52; depth >= 0; depth--) {
                    for (int i = 0; i < piles; i++) {
                        int pile = i;

                        switch (direction) {
                            case 1:
                                pile = (piles - i) - 1;
                                break;
                            case 2:
                                pile = depth % 2 == reverse ? i : (piles - i) - 1;
                                break;
                            default:
                                break;
                        }

                        if (depth == GameScreen.model.cardCount(pile) - 1) {
                            dealOne(pile);
                        }
                    }
                }

                break;
            case 2:
                for (int i = 0; i < piles; i++) {
                    int pile = i;

                    if (reverse == 1) {
                        pile = (piles - i) - 1;
                    }

                    // Order 2 empties each pile completely before moving to the next.
                    while (dealOne(pile)) {
                    }
                }

                break;
            default:
                break;
        }

        new StringBuffer().append("Prestart deal animation: ").append(order).append(" ").append(direction).append(" ").append(reverse).toString();
    }

    /**
     * Tries the next source/target pile pair for an automatic move.
     */
    private static void cycleHint(int firstFrom, int lastFrom, int firstTo, int lastTo) {
        // Round-robin over source piles firstFrom..lastFrom and target piles firstTo..lastTo,
        // resuming after the last success and stopping at the first legal top-card move. With
        // range 6..12 and hintRow -1, the start is 12 and the first step wraps to 6. If no pair
        // works, each loop stops after one full turn and nothing moves.
        if (hintRow == -1) {
            hintRow = lastFrom;
        }

        if (hintCol == -1) {
            hintCol = lastTo;
        }

        int from = hintRow;

        do {
            if (++from > lastFrom) {
                from = firstFrom;
            }

            int to = hintCol;

            do {
                if (++to > lastTo) {
                    to = firstTo;
                }

                if (tryMove(from, GameScreen.model.topIndex(from), to, -1)) {
                    hintRow = from;
                    hintCol = to;
                    return;
                }
            } while (hintCol != to);
        } while (hintRow != from);
    }

    /**
     * Per-frame update of timers and pending actions.
     */
    public static void updateTick() {
        // Order of work: clock, quick-move expiry, idle phase, time limit, auto-finish step,
        // sparks, then the delayed quit.
        long now = MainApp.getElapsedTime();

        // The clock runs only in states 1 to 3, before the time limit, outside tutorials, dialogs
        // and frozen screens. elapsedTime is recomputed from lastActionTime each tick rather than
        // accumulated.
        if (!isIdleTimedOut() && stateMode != 0 && !tutorialMode && !dialogOpen && !GameScreen.frozen) {
            elapsedTime = now - lastActionTime;
            saveProgress();
        }

        // A press held longer than 350 ms without a double tap is handled as a single press.
        if (quickMoveTime != -1L && now - quickMoveTime > 350L) {
            cancelQuickMove();
        }

        if (!GameScreen.celebrating && now - lastInputTime > 2000L && GameScreen.getMode() == 1) {
            GameScreen.setPhase(3);
        }

        // Past 180000 ms with the store flag set, the round is ended and screen 51 is shown.
        if (MainApp.storeAvailable && !tutorialMode && elapsedTime > 180000L) {
            SoundManager.playSoundWithLoop(0, -1);
            endTurn(true);
            resetSelection();
            MainApp.instance.stop();
            MainApp.instance.showScreen(51, 0, -1);
        }

        checkHintTimer();

        if (stateMode == 4 && now > nextAutoMoveTime) {
            spawnSparkle();
        }

        // MainApp.exiting, or 2000 ms after the model reported result 2, quits the game once and
        // marks winCheckDone.
        if (MainApp.exiting || autoStartTime != -1L && now - autoStartTime >= 2000L) {
            MainApp.exiting = false;
            autoStartTime = -1L;
            winCheckDone = true;
            GameScreen.collectHints();
            quitGame();
        }
    }

    /**
     * In state 3, at most once per 200 ms, tries one automatic move over the game's source and
     * target pile ranges. Games without a range here take no automatic step.
     */
    private static void checkHintTimer() {
        long now = MainApp.getElapsedTime();

        if (stateMode != 3 || now - lastAutoMoveTime <= 200L) {
            return;
        }

        lastAutoMoveTime = now;

        switch (gameType) {
            case 0:
                cycleHint(6, 12, 2, 5);
                break;
            case 1:
                cycleHint(8, 15, 4, 7);
                break;
            case 3:
                cycleHint(4, 10, 0, 3);
                break;
            case 9:
                cycleHint(5, 8, 0, 3);
                break;
            case 10:
                cycleHint(4, 10, 0, 3);
                break;
            case 11:
                cycleHint(5, 10, 1, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the per-round state and applies the current game's options to the model.
     */
    public static void prepareUndo() {
        // Resets per-round state: state 1, counters, timers, tip counters 1 and 3, sounds. It then
        // copies the current game's options from the canvas into the model; game 0 also sets saved
        // state 1 to 0 under strict rules and to 2 otherwise.
        if (tutorialMode) {
            dealAnimating = true;
        } else {
            dealAnimating = GameScreen.canvas.pendingFlag;
        }

        MainApp.inputState = 0;
        setState(1);
        deferCount = 0;
        hintCycle = -1;
        lastInputTime = MainApp.getElapsedTime();
        pendingSelection = -1;
        winCheckDone = false;
        autoStartTime = -1L;
        moveChanged = true;
        pendingIndex = -1;
        GameScreen.canvas.tipCounts[3] = 0;
        GameScreen.canvas.tipCounts[1] = 0;
        SoundManager.stopSounds();
        GameScreen.clearIdleTimer();

        switch (gameType) {
            case 0:
                GameScreen.model.applyDrawOption(GameScreen.canvas.drawOption);
                GameScreen.model.strictRules = GameScreen.canvas.strictOption;
                GameScreen.model.redealRule = GameScreen.canvas.redealOption;

                if (GameScreen.canvas.strictOption) {
                    GameScreen.setSavedState(1, 0);
                    return;
                }

                GameScreen.setSavedState(1, 2);
                return;
            case 1:
                GameScreen.model.suitRule = GameScreen.canvas.suitOption;
                GameScreen.model.applyDrawOption(GameScreen.canvas.game1DrawOption);
                return;
            case 2:
                GameScreen.model.redealRule = GameScreen.canvas.game2RedealOption;
                return;
            case 6:
                GameScreen.model.relaxedRule = GameScreen.canvas.game6RelaxedOption;
                return;
            case 7:
                GameScreen.model.applyDrawOption(GameScreen.canvas.game7DrawOption);
                return;
            case 8:
                GameScreen.model.applyLenient(GameScreen.canvas.game8LenientOption);
                break;
            default:
                break;
        }
    }

    /**
     * Called when a quick-move press expires or is interrupted; it is handled as an ordinary press
     * at the cursor and always returns true.
     */
    private static boolean cancelQuickMove() {
        quickMoveTime = -1L;
        resetPendingMove();
        return true;
    }

    /**
     * In state 1, selects the card under the cursor when it can be picked up and buzzes otherwise.
     * In state 2, tries to place the source at the cursor unless a destination is already set.
     * Returns true only when something was selected or attempted.
     */
    private static boolean resetPendingMove() {
        boolean flag = false;

        switch (stateMode) {
            case 1:
                if (canInteract() && !GameScreen.hasMove()) {
                    if (animatingFoundation && selectCard(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), false)) {
                        return true;
                    }

                    SoundManager.playSound(3);
                }

                break;
            case 2:
                if (hintToIndex == -1) {
                    flag = requestHint(GameScreen.getSelectedPile(), GameScreen.getSelectedCard());
                }

                break;
            default:
                break;
        }

        return flag;
    }

    /**
     * Selects a card, or performs the pile's own action where the game defines one.
     */
    public static boolean selectCard(int pile, int card, boolean noSelect) {
        // The source pick is cleared and a stock visit counted first. Stock piles then draw or
        // redeal, and in games 2 and 5 a card goes straight to its foundation when it can. With
        // noSelect, only these actions and the own-foundation attempt run; state 2 is never
        // entered.
        hintFromIndex = -1;
        hintFromSub = -1;
        skipMove = false;
        countStockHint();
        GameScreen.layoutPile(pile);

        switch (gameType) {
            case 0:
                if (pile == 0) {
                    // Game 0 stock with stockStatus[0] at 0: when the stock is empty, sound 12
                    // plays if pile 1 holds 6 or more cards and sound 13 otherwise, returning
                    // true; otherwise it returns false. In other cases the draw is logged and
                    // performed.
                    if (GameScreen.model.stockStatus[0] == 0) {
                        if (GameScreen.model.isStockEmpty()) {
                            if (GameScreen.model.cardCount(1) >= 6) {
                                SoundManager.playSound(12);
                            } else {
                                SoundManager.playSound(13);
                            }

                            return true;
                        }

                        return false;
                    }

                    GameScreen.logEvent(1, GameScreen.cardValue(1), GameScreen.model.cardCount(1));
                    return GameScreen.model.drawStock();
                }

                break;
            case 2:
                if (pile == 1) {
                    if (GameScreen.model.cardCount(1) > 0) {
                        return GameScreen.model.canRedeal();
                    }

                    if (GameScreen.model.isTalonEmpty()) {
                        if (GameScreen.model.cardCount(1) + GameScreen.model.cardCount(2) + GameScreen.model.cardCount(4) >= 6) {
                            SoundManager.playSound(12);
                        } else {
                            SoundManager.playSound(13);
                        }

                        return true;
                    }

                    return false;
                }

                if (tryMove(pile, card, 5, -1)) {
                    return true;
                }

                break;
            case 5:
                if (pile == 0) {
                    return GameScreen.model.drawToWaste();
                }

                if (GameScreen.model.pileRoles[pile] == 2 && tryMove(pile, card, 1, -1)) {
                    return true;
                }

                break;
            case 6:
                if (GameScreen.model.pileRoles[pile] == 0 && card != -1) {
                    return tryCardsInPileOf(pile, card);
                }

                break;
            case 7:
                if (pile == 0) {
                    return GameScreen.model.canRedeal();
                }

                break;
            case 8:
                if (pile == 0) {
                    return GameScreen.model.drawToWaste();
                }

                break;
            case 11:
                if (pile == 0) {
                    return GameScreen.model.drawToWaste();
                }

                break;
            default:
                break;
        }

        // Last step: if the card cannot go to its pile's foundation, it becomes the source, its
        // legal targets are highlighted and state 2 begins. A foundation source offers its whole
        // movable run.
        if (card != -1 && !tryCardsInPileOf(pile, card) && !noSelect) {
            hintFromIndex = pile;
            hintFromSub = card;
            GameScreen.setSelected(hintFromIndex, hintFromSub);
            collectMoves(hintFromIndex, hintFromSub, GameScreen.model.isFoundation(hintFromIndex));
            setState(2);
            SoundManager.playSound(7);
            return true;
        }

        return false;
    }

    /**
     * Fills the move buffers for setMoves: first the moving cards (each card of the movable run
     * when wholeRun is set, else the pile with -1), then each legal destination. Non-empty other
     * piles and every foundation are tested slot by slot; other piles are tested once with -1, and
     * their top index is recorded.
     */
    public static void collectMoves(int pile, int card, boolean wholeRun) {
        if (card == -1) {
            card = GameScreen.model.topIndex(pile);
        }

        int run = GameScreen.model.countMovable(pile, card);
        int count = 0;

        if (wholeRun) {
            for (int i = 0; i < run; i++) {
                moveBufferA[count] = pile;
                moveBufferB[count] = card + i;
                count++;
            }
        } else {
            moveBufferA[0] = pile;
            moveBufferB[0] = -1;
            count++;
        }

        for (int target = 0; target < GameScreen.model.pileCount; target++) {
            if (target != pile && GameScreen.model.cardCount(target) > 0 || GameScreen.model.isFoundation(target)) {
                int length = GameScreen.model.isFoundation(target) ? GameScreen.model.slotLength(target) : GameScreen.model.cardCount(target);

                for (int slot = 0; slot < length; slot++) {
                    if (GameScreen.model.canMoveTo(pile, card, target, slot)) {
                        moveBufferA[count] = target;
                        moveBufferB[count] = slot;
                        count++;
                    }
                }
            } else if (GameScreen.model.canMoveTo(pile, card, target, -1)) {
                moveBufferA[count] = target;
                moveBufferB[count] = GameScreen.model.topIndex(target);
                count++;
            }
        }

        GameScreen.setMoves(moveBufferA, count, moveBufferB);
    }

    /**
     * Tries to place the selected source on pile/card. A legal placement increments tipCounts[0]
     * (in game 9 only for foundation moves), and a foundation placement also increments
     * tipCounts[4]. Except for game 2 moves onto pile 5, skipMove is set and the focus is cleared.
     * The buzz sounds only when nothing moved and the target differs from the source, so
     * re-picking the source does not buzz.
     */
    private static boolean requestHint(int pile, int card) {
        hintToIndex = pile;
        hintToSub = card;

        if (tryMove(hintFromIndex, hintFromSub, pile, card)) {
            if (gameType != 9 || isFoundationMove(hintFromIndex, pile)) {
                GameScreen.canvas.tipCounts[0]++;
                new StringBuffer().append("Quick move hint trigger ").append(GameScreen.canvas.tipCounts[0]).toString();
            }

            if (isFoundationMove(hintFromIndex, pile)) {
                GameScreen.canvas.tipCounts[4]++;
                new StringBuffer().append("Foundation hint trigger ").append(GameScreen.canvas.tipCounts[4]).toString();
            }
        }

        if (lastHintIndex != -1 && gameType == 2 && GameScreen.model.getSuit(lastHintIndex) == 5) {
            SoundManager.playSound(8);
        } else {
            skipMove = true;
            GameScreen.clearHintFocus();

            if (lastHintIndex == -1 && (pile != hintFromIndex || card != hintFromSub)) {
                SoundManager.playSound(3);
            } else {
                SoundManager.playSound(8);
            }
        }

        resetTargets();
        return true;
    }

    /**
     * Moves the card onto the top of the foundation the model pairs with its pile. Returns false
     * when there is no such foundation or the move is illegal.
     */
    private static boolean tryCardsInPileOf(int pile, int card) {
        int foundation;

        if ((foundation = GameScreen.model.findFoundation(pile)) != -1 && tryMove(pile, card, foundation, GameScreen.model.topIndex(foundation))) {
            return true;
        }

        return false;
    }

    /**
     * Picks and starts a move for the selected card or pile, and quickMove depends on it. Per
     * game, it tries foundations first, then run targets, then any target; on some games' stock
     * pile it performs the stock action. Returns true when a move or action started. A pending
     * source pick is dropped first.
     */
    public static boolean findHint() {
        if (stateMode == 2) {
            setState(1);
            resetTargets();
        }

        int selectedPile = GameScreen.getSelectedPile();

        switch (gameType) {
            case 0:
                if (selectedPile != 0) {
                    if (tryDestinations(Data.foundations0)) {
                        return true;
                    }

                    if (tryCardsInPiles(Data.runTargets0, 7)) {
                        return true;
                    }

                    return tryCards(Data.targets0, Data.targets0);
                }

                return selectCard(GameScreen.getSelectedPile(), -1, true);
            case 1:
                if (tryDestinations(Data.foundations1)) {
                    return true;
                }

                if (tryCardsInPiles(Data.runTargets1, 7)) {
                    return true;
                }

                return tryCards(Data.targets1, Data.targets1);
            case 2:
                if (selectedPile == 1) {
                    return selectCard(GameScreen.getSelectedPile(), -1, true);
                }

                if (GameScreen.getSelectedCard() != -1) {
                    if (tryMove(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), 5, -1)) {
                        return true;
                    }

                    // Game 2: the first slot, in slotTargets2 order, that accepts the card becomes
                    // the destination, and a fly animation with move index -1 shows it.
                    for (int i = 0; Data.slotTargets2[i] != '\uffff'; i++) {
                        char target = Data.slotTargets2[i];

                        for (int slot = 0; slot < GameScreen.model.slotLength(target); slot++) {
                            if (GameScreen.model.canMoveTo(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), target, slot)) {
                                hintFromIndex = GameScreen.getSelectedPile();
                                hintFromSub = GameScreen.getSelectedCard();
                                hintToIndex = target;
                                hintToSub = slot;
                                GameScreen.highlightCard(GameScreen.getCursorPile(), GameScreen.getSelectedCard());
                                GameScreen.cardPosition(GameScreen.getCursorPile(), GameScreen.getSelectedCard());
                                MainApp.copyPoint(GameScreen.slotPoint, GameScreen.tmpPoint);
                                int[] from = GameScreen.slotPoint;
                                GameScreen.cardPosition(target, slot);
                                MainApp.copyPoint(GameScreen.srcPoint, GameScreen.tmpPoint);
                                int[] to = GameScreen.srcPoint;
                                GameScreen.addAnimation(2001, GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), 1, from, 0, to, -1, -1);
                                return true;
                            }
                        }
                    }
                }

                break;
            case 3:
                if (tryDestinations(Data.foundations3)) {
                    return true;
                }

                if (tryCardsInPiles(Data.runTargets3, 7)) {
                    return true;
                }

                return tryCards(Data.targets3, Data.targets3);
            case 4:
                return tryCards(Data.targets4, null);
            case 5:
                if (selectedPile != 0) {
                    return tryCards(Data.targets5, null);
                }

                return selectCard(GameScreen.getSelectedPile(), -1, true);
            case 6:
                return tryCards(Data.targets6, null);
            case 7:
                if (selectedPile != 0) {
                    if (tryCardsInPiles(Data.targets7, 6)) {
                        return true;
                    }

                    return tryCards(Data.targets7, Data.targets7);
                }

                return selectCard(GameScreen.getSelectedPile(), -1, true);
            case 8:
                if (selectedPile != 0) {
                    if (tryCardsInPiles(Data.targets8, 6)) {
                        return true;
                    }

                    if (tryCardsInPiles(Data.targets8, 7)) {
                        return true;
                    }

                    return tryCards(Data.targets8, Data.targets8);
                }

                return selectCard(GameScreen.getSelectedPile(), -1, true);
            case 9:
                return tryCards(Data.targets9, null);
            case 10:
                if (tryDestinations(Data.foundations10)) {
                    return true;
                }

                if (tryCardsInPiles(Data.runTargets10, 6)) {
                    return true;
                }

                if (tryCardsInPiles(Data.runTargets10, 3)) {
                    return true;
                }

                return tryCards(Data.targets10, Data.targets10);
            case 11:
                if (GameScreen.getSelectedPile() != 0) {
                    if (tryDestinations(Data.foundations11)) {
                        return true;
                    }

                    if (tryCardsInPiles(Data.runTargets11, 7)) {
                        return true;
                    }

                    return tryCards(Data.targets11, Data.targets11);
                }

                return selectCard(GameScreen.getSelectedPile(), -1, true);
            default:
                break;
        }

        return false;
    }

    /**
     * Only the top card of the selected pile, and only in card state 1 or 2, is tried against the
     * foundation ranges.
     */
    private static boolean tryDestinations(char[] ranges) {
        int pile = GameScreen.getSelectedPile();
        int top;
        int state;

        if ((top = GameScreen.model.topIndex(pile)) != -1 && ((state = GameScreen.model.stateOfCard(pile, top)) == 1 || state == 2)) {
            return tryCardsAt(ranges, top, false);
        }

        return false;
    }

    /**
     * In state 2 with the cursor away from the source, the tap is handled as a single press.
     * Otherwise findHint picks the move, and on success sprite 4 slides from the base point
     * captured before the move and phase 4 begins.
     */
    private static boolean quickMove() {
        quickMoveTime = -1L;

        if (!GameScreen.model.isBlocked() && !GameScreen.isDealing()) {
            if (stateMode != 1 && (GameScreen.getSelectedPile() != hintFromIndex || GameScreen.getSelectedCard() != hintFromSub)) {
                return cancelQuickMove();
            }

            int[] base = GameScreen.getBasePoint();

            if (!findHint()) {
                SoundManager.playSound(3);
                return false;
            }

            AnimatedImage sprite = GameScreen.spriteBank.getSprite(4);
            GameScreen.startSlide(base[0], base[1], sprite.frameWidth, sprite.frameHeight, 20);
            GameScreen.setPhase(4);
            SoundManager.playSound(11);
            new StringBuffer().append("Quick move: ").append(GameScreen.getSelectedPile()).append(" ").append(GameScreen.getSelectedCard()).toString();
        }

        return true;
    }

    /**
     * Performs the stock action of the current game.
     */
    private static boolean useStock() {
        // Game 0 selects pile 1 and then clicks the stock without selecting. Game 1 only moves the
        // selection to pile 1 and returns false. Game 9 moves pile 4's top card onto a selected
        // pile from 5 to 8.
        switch (gameType) {
            case 0:
                selectPile(1, -1, false, false);
                pendingSelection = -1;
                return selectCard(0, GameScreen.model.topIndex(0), true);
            case 1:
                selectPile(1, -1, false, false);
                break;
            case 2:
                return selectCard(1, -1, true);
            case 5:
                return selectCard(0, -1, true);
            case 6:
                return selectCard(7, GameScreen.model.topIndex(7), true);
            case 7:
                return selectCard(0, -1, true);
            case 8:
                return selectCard(0, -1, true);
            case 9:
                if (GameScreen.getSelectedPile() >= 5 && GameScreen.getSelectedPile() <= 8 && GameScreen.model.cardCount(4) > 0) {
                    return tryMove(4, GameScreen.model.topIndex(4), GameScreen.getSelectedPile(), -1);
                }

                break;
            case 11:
                return selectCard(0, -1, true);
            default:
                break;
        }

        return false;
    }

    /**
     * Tries the game's foundation piles in increasing order with the selected pile's top card and
     * stops at the first that accepts. Games 5 and 6 delegate to selectCard without selecting;
     * games without a case return false.
     */
    private static boolean moveToFoundation() {
        new StringBuffer().append("Foundation move: ").append(GameScreen.getSelectedPile()).append(" ").append(GameScreen.getSelectedCard()).toString();

        switch (gameType) {
            case 0:
                for (int pile = 2; pile <= 5; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 1:
                for (int pile = 4; pile <= 7; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 2:
                if (tryMove(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), 5, -1)) {
                    return true;
                }

                break;
            case 3:
                for (int pile = 0; pile <= 3; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 4:
                for (int pile = 2; pile <= 5; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 5:
                return selectCard(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), true);
            case 6:
                return selectCard(GameScreen.getSelectedPile(), GameScreen.getSelectedCard(), true);
            case 9:
                for (int pile = 0; pile <= 3; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 10:
                for (int pile = 0; pile <= 3; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            case 11:
                for (int pile = 1; pile <= 4; pile++) {
                    if (tryMoveToPile(pile)) {
                        return true;
                    }
                }

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Records the round when it is won or lost (or when forced) and updates the statistics.
     */
    private static boolean checkGameEnd(boolean force) {
        // Model result 1 is a win, and result 2 arms the 2-second auto-quit. Any non-winning
        // result with force false returns false without recording. With force, any result is
        // recorded, counting as a loss unless it is 1. Tutorials never record.
        if (tutorialMode) {
            return false;
        }

        int result;

        if ((result = GameScreen.model.getResult()) != 1 && !force) {
            if (result == 2 && !winCheckDone) {
                autoStartTime = MainApp.getElapsedTime();
            }

            return false;
        }

        new StringBuffer().append("Finish: ").append(result).toString();
        GameScreen.canvas.recordResult(result == 1);
        GameScreen.canvas.gamesPlayed[gameType]++;
        GameScreen.canvas.totalTime += elapsedTime;

        if (result == 1) {
            GameScreen.canvas.gamesWon[gameType]++;
            // The win bonus is added before the score goes into totalScore, and that call also
            // sets bonusPoints for the award check below.
            score += computeBonus();
            GameScreen.canvas.totalScore += score;

            if (GameScreen.canvas.bestTime == -1L || elapsedTime < GameScreen.canvas.bestTime) {
                GameScreen.canvas.bestTime = elapsedTime;
            }

            if (bonusPoints > GameScreen.canvas.bestBonus) {
                GameScreen.canvas.bestBonus = bonusPoints;
            }

            if (GameScreen.canvas.getStat(0) > GameScreen.canvas.bestStat) {
                GameScreen.canvas.bestStat = GameScreen.canvas.getStat(0);
            }

            GameScreen.canvas.winStreak++;

            for (int i = 0; i < 5; i++) {
                pendingTips[i] = -1;
            }

            // Award 0 is time-based and passes atLeast false, so fewer minutes reach higher
            // levels. For example, 125000 ms gives 2 plus roundMinute(5).
            checkAward(0, (int) (elapsedTime / 60000L + MainApp.roundMinute(elapsedTime / 1000L % 60L)), false);
            checkAward(1, GameScreen.canvas.totalWins(), true);
            checkAward(2, GameScreen.canvas.winStreak, true);
            checkAward(3, GameScreen.canvas.getStat(0), true);

            if (hintsUsed > 0) {
                checkAward(4, bonusPoints, true);
            }

            startCelebration();
            SoundManager.playSound(1);
        } else {
            GameScreen.canvas.winStreak = 0;
            GameScreen.canvas.totalScore += score;
        }

        return true;
    }

    /**
     * Highlights each pile that has a movable card and always returns true. Outside game 2, the
     * lowest card of each pile that fits onto any other pile's top is taken, one per pile. Game 2
     * walks its slots, taking free cards that fit target 5 (target 2 from pile 1) or fit onto any
     * slot's card.
     */
    public static boolean collectAllMoves() {
        int count = 0;

        if (gameType == 2) {
            for (int slot = 0; slot < GameScreen.model.slotCount; slot++) {
                int pile = GameScreen.model.slotPiles[slot];
                int card = GameScreen.model.slotCard(pile, slot);

                if (GameScreen.model.hasFreeCard(pile, card)) {
                    int target = 5;

                    if (pile == 1) {
                        target = 2;
                    }

                    if (!GameScreen.model.canMoveTo(pile, card, target, -1)) {
                        for (int other = 0; other < GameScreen.model.slotCount; other++) {
                            int otherPile = GameScreen.model.slotPiles[other];
                            int otherCard = GameScreen.model.slotCard(otherPile, other);

                            if (GameScreen.model.canMoveTo(pile, card, otherPile, otherCard)) {
                                moveBufferA[count] = pile;
                                moveBufferB[count] = card;
                                count++;
                                break;
                            }
                        }

                        continue;
                    }

                    moveBufferA[count] = pile;
                    moveBufferB[count] = card;
                    count++;
                }
            }
        } else {
            for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
                int found = -1;

                for (int card = 0; card < GameScreen.model.cardCount(pile); card++) {
                    for (int target = 0; target < GameScreen.model.pileCount; target++) {
                        if (target != pile && GameScreen.model.canMoveTo(pile, card, target, -1)) {
                            found = card;
                            break;
                        }
                    }

                    if (found != -1) {
                        break;
                    }
                }

                if (found != -1) {
                    moveBufferA[count] = pile;
                    moveBufferB[count] = found;
                    count++;
                }
            }
        }

        GameScreen.highlightCards(moveBufferA, moveBufferB, count);
        return true;
    }

    /**
     * Moves the selected pile's top card onto the top of pile.
     */
    private static boolean tryMoveToPile(int pile) {
        return tryMove(GameScreen.getSelectedPile(), GameScreen.model.topIndex(GameScreen.getSelectedPile()), pile, GameScreen.model.topIndex(pile));
    }

    /**
     * Search order: the selected card onto preferred non-empty targets, the selected card onto any
     * range, then any card onto preferred non-empty targets, then any card anywhere. Without a
     * selected card, only the last two run.
     */
    private static boolean tryCards(char[] ranges, char[] preferred) {
        if (GameScreen.getSelectedCard() != -1) {
            if (preferred != null && tryCardsAt(preferred, GameScreen.getSelectedCard(), true)) {
                return true;
            }

            if (tryCardsAt(ranges, GameScreen.getSelectedCard(), false)) {
                return true;
            }
        }

        if (preferred != null && tryCardsAt(preferred, -1, true)) {
            return true;
        }

        return tryCardsAt(ranges, -1, false);
    }

    private static boolean tryCardsAt(char[] ranges, int card, boolean nonEmptyOnly) {
        int pile = GameScreen.getSelectedPile();

        if (GameScreen.model.topIndex(pile) != -1) {
            int i = 0;

            do {
                if (ranges[i] == '\uffff') {
                    break;
                }

                char low = ranges[i];
                char high = ranges[i + 1];

                for (int target = low; target <= high; target++) {
                    if (!nonEmptyOnly || GameScreen.model.cardCount(target) > 0) {
                        if (card == -1) {
                            for (int c = 0; c < GameScreen.model.cardCount(pile); c++) {
                                if (tryMove(pile, c, target, -1)) {
                                    pendingIndex = target;
                                    return true;
                                }
                            }
                        } else if (tryMove(pile, card, target, -1)) {
                            pendingIndex = target;
                            return true;
                        }
                    }
                }

                i += 2;
            } while (true);
        }

        return false;
    }

    /**
     * Tries the selected card first, then each card of the selected pile from the bottom.
     */
    private static boolean tryCardsInPiles(char[] ranges, int maxRun) {
        int pile = GameScreen.getSelectedPile();

        if (GameScreen.getSelectedCard() != -1 && tryCardsInPile(GameScreen.getSelectedCard(), ranges, maxRun)) {
            return true;
        }

        for (int card = 0; card < GameScreen.model.cardCount(pile); card++) {
            if (tryCardsInPile(card, ranges, maxRun)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A move onto a non-empty target is tried only when the card is at index 0, the card below it
     * is not in sequence, or canMoveChain rejects the pair. Moves that isFoundationMove accepts
     * are tried regardless. Games 3, 7, 8 and 10 then try every target in the range, empty ones
     * included, under the same condition but never for card 0.
     */
    private static boolean tryCardsInPile(int card, char[] ranges, int maxRun) {
        if (card != -1) {
            int pile = GameScreen.getSelectedPile();

            for (int i = 0; ranges[i] != '\uffff'; i += 2) {
                char low = ranges[i];
                char high = ranges[i + 1];

                for (int target = low; target <= high; target++) {
                    if (GameScreen.model.cardCount(target) > 0 && (card == 0 || !GameScreen.model.isSequence(pile, card - 1) || !GameScreen.model.canMoveChain(pile, maxRun, card - 1, pile, card, 1, 2))
                            && tryMove(pile, card, target, -1)) {
                        return true;
                    }

                    if (isFoundationMove(pile, target) && tryMove(pile, card, target, -1)) {
                        return true;
                    }
                }

                if (gameType == 3 || gameType == 7 || gameType == 8 || gameType == 10) {
                    for (int target = low; target <= high; target++) {
                        if (card > 0 && (!GameScreen.model.isSequence(pile, card - 1) || !GameScreen.model.canMoveChain(pile, maxRun, card - 1, pile, card, 1, 2))
                                && tryMove(pile, card, target, -1)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * State 1 requires a free card, except in games 1, 4, 8, 9 and 11, where a face-up card on a
     * kind-1 foundation may be picked when the pile has a free card. State 2 accepts the source
     * itself or any legal destination. Other states accept nothing.
     */
    private static boolean canSelect(int pile, int card) {
        switch (stateMode) {
            case 1:
                if (card != -1 && GameScreen.isFoundationPile(pile) && GameScreen.pileKinds[pile] == 1 && GameScreen.model.isSequence(pile, card)
                        && (gameType == 1 || gameType == 9 || gameType == 8 || gameType == 4 || gameType == 11) && GameScreen.model.hasFreeCard(pile, -1)) {
                    return true;
                }

                return GameScreen.model.hasFreeCard(pile, card);
            case 2:
                if (pile == hintFromIndex && (card == -1 || card == hintFromSub) || GameScreen.model.canMoveTo(hintFromIndex, hintFromSub, pile, card)) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Return index of the first movable card in pile, or -1.
     */
    private static int findFirstMovable(int pile) {
        int found = -1;

        for (int card = 0; card < GameScreen.model.cardCount(pile); card++) {
            if (GameScreen.model.hasFreeCard(pile, card)) {
                found = card;
                break;
            }
        }

        return found;
    }

    /**
     * Moves the selection in response to a direction key (1000 to 1003).
     */
    private static boolean handleNavigation(int direction) {
        // Keys 1000 and 1001 move along y, toward smaller and larger values; keys 1002 and 1003
        // move along x. In a kind-1 column in state 1, 1000 and 1001 first step between selectable
        // cards, and on a foundation, 1002 and 1003 first step between its slots. Otherwise
        // trackBestMove finds the nearest selectable pile in that direction, wrapping to the far
        // side when none lies ahead.
        if (GameScreen.hasPendingSelection()) {
            GameScreen.clearPendingSelection();
        }

        int pile = GameScreen.getSelectedPile();
        int card = GameScreen.getSelectedCard();
        int current = GameScreen.getSelectedPile();
        int[] origin = GameScreen.pileOrigins[current];
        int[] cardPoint;

        if (card != -1) {
            GameScreen.cardPosition(current, card);
            MainApp.copyPoint(GameScreen.srcPoint, GameScreen.tmpPoint);
            cardPoint = GameScreen.srcPoint;
        } else {
            cardPoint = GameScreen.pileOrigins[current];
        }

        // Foundations and kind-2 piles measure from the card itself; other piles measure from
        // their origin.
        if (GameScreen.model.isFoundation(current) || GameScreen.pileKinds[current] == 2) {
            origin = cardPoint;
        }

        if (GameScreen.model.getKind(current) == 1 && stateMode == 1) {
            switch (direction) {
                case 1000:
                    if (card > 0 && canSelect(pile, card - 1)) {
                        selectPile(pile, card - 1, false, false);
                        return true;
                    }

                    break;
                case 1001:
                    if (card < GameScreen.model.topIndex(current) && canSelect(pile, card + 1)) {
                        selectPile(pile, card + 1, false, false);
                        return true;
                    }

                    break;
                default:
                    break;
            }
        } else if (GameScreen.model.isFoundation(current) && (direction == 1002 || direction == 1003)) {
            initMoveDirection(direction, cardPoint, true);

            for (int slot = 0; slot < GameScreen.model.slotLength(current); slot++) {
                if (slot != card && canSelect(pile, slot)) {
                    trackBestMove(GameScreen.cardPosition(current, slot), slot, -1);
                }
            }

            // The foundation slot step sets fromBehind when the search wrapped.
            if (getBestMoveSlot(0) != -1) {
                selectPile(pile, getBestMoveSlot(0), !hasBestMove(), false);
                return true;
            }
        }

        switch (direction) {
            case 1000:
            case 1001:
                // Games 0 and 11 jump from their lower piles (7 to 12 and 5 to 10) to the shared
                // pile 1 or 0 and remember the pile they left in pendingSelection.
                if (gameType == 0 && GameScreen.getSelectedPile() >= 7 && GameScreen.getSelectedPile() <= 12 && canSelect(1, -1)) {
                    pendingSelection = GameScreen.getSelectedPile();
                    selectPile(1, -1, false, direction == 1001);
                    return true;
                }

                if (gameType == 11 && GameScreen.getSelectedPile() >= 5 && GameScreen.getSelectedPile() <= 10 && canSelect(0, -1)) {
                    pendingSelection = GameScreen.getSelectedPile();
                    selectPile(0, -1, false, direction == 1001);
                    return true;
                }

                // With a remembered pile, the key returns to it, landing on its first movable card
                // (state 1) or top card for 1001 and on its top card for 1000. The pile just left
                // is remembered in turn, so the two keys toggle.
                if (pendingSelection != -1 && gameType != 2) {
                    int first;

                    if (stateMode == 1) {
                        first = findFirstMovable(pendingSelection);
                    } else {
                        first = GameScreen.model.topIndex(pendingSelection);
                    }

                    if (stateMode == 1 || pendingSelection != pile) {
                        if (direction == 1001) {
                            selectPile(pendingSelection, first, false, GameScreen.pileOrigins[pendingSelection][1] < origin[1]);
                        } else {
                            selectPile(pendingSelection, GameScreen.model.topIndex(pendingSelection), false, GameScreen.pileOrigins[pendingSelection][1] > origin[1]);
                        }

                        pendingSelection = pile;
                    }

                    return true;
                }

                pendingSelection = pile;
                initMoveDirection(direction, origin, true);

                for (int target = 0; target < GameScreen.model.pileCount; target++) {
                    if (target != pile) {
                        if (GameScreen.model.isFoundation(target)) {
                            for (int slot = 0; slot < GameScreen.model.slotLength(target); slot++) {
                                if (canSelect(target, slot)) {
                                    trackBestMove(GameScreen.cardPosition(target, slot), target, slot);
                                }
                            }
                        } else if (canSelect(target, -1)) {
                            trackBestMove(GameScreen.pilePosition(target), target, -1);
                        }
                    }
                }

                // fromAbove is set when the result came from the backward list.
                if (getBestMoveSlot(0) != -1) {
                    selectPile(getBestMoveSlot(0), getBestMoveSlot(1), false, !hasBestMove());
                    return true;
                }

                // When nothing was found in a kind-1 column, the selection wraps within it: 1000
                // goes to the top card and 1001 to the first movable card.
                if (GameScreen.model.getKind(current) == 1 && stateMode == 1) {
                    switch (direction) {
                        case 1000:
                            selectPile(pile, GameScreen.model.topIndex(current), false, false);
                            return true;
                        case 1001:
                            selectPile(pile, findFirstMovable(pile), false, false);
                            return true;
                        default:
                            break;
                    }
                }

                break;
            case 1002:
            case 1003: {
                pendingSelection = -1;
                // The sideways search ranks alignment first (forward false), so the selection
                // keeps to its row.
                initMoveDirection(direction, origin, false);

                for (int target = 0; target < GameScreen.model.pileCount; target++) {
                    if (GameScreen.model.isFoundation(target)) {
                        for (int slot = 0; slot < GameScreen.model.slotLength(target); slot++) {
                            if (canSelect(target, slot)) {
                                trackBestMove(GameScreen.cardPosition(target, slot), target, slot);
                            }
                        }
                    } else if (target != pile && canSelect(target, -1)) {
                        trackBestMove(GameScreen.pilePosition(target), target, -1);
                    }
                }

                int savedForward = GameScreen.bestForward[0];
                int targetPile = getBestMoveSlot(0);
                int targetCard = getBestMoveSlot(1);

                if (targetPile != -1) {
                    // Games 3, 7 and 10 in state 1 then pick the card in the target column most in
                    // line with the current card. In state 2, entering the source pile reselects
                    // the source card.
                    if (stateMode == 1 && (gameType == 3 || gameType == 7 || gameType == 10)) {
                        initMoveDirection(direction, cardPoint, true);

                        for (int c = 0; c < GameScreen.model.cardCount(targetPile); c++) {
                            if (canSelect(targetPile, c)) {
                                trackBestMove(GameScreen.cardPosition(targetPile, c), c, -1);
                            }
                        }

                        targetCard = getBestMoveSlot(0);
                    } else if (stateMode == 2 && hintFromIndex == targetPile) {
                        targetCard = hintFromSub;
                    }

                    // The second scan overwrote bestForward; restoring its first slot makes
                    // hasBestMove describe the pile search.
                    GameScreen.bestForward[0] = savedForward;
                    selectPile(targetPile, targetCard, !hasBestMove(), false);
                    return true;
                }

                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Select a pile (or a card within it); -1 picks a card according to the current state.
     */
    public static void selectPile(int pile, int card, boolean fromBehind, boolean fromAbove) {
        // A card of -1 on a non-foundation pile is resolved by state: in state 1 to the lowest
        // free card, falling back to the top; in state 2 to the top. dropMode marks a destination
        // pick on another non-empty pile of kind 1 or 4.
        if (card == -1 && !GameScreen.model.isFoundation(pile)) {
            switch (stateMode) {
                case 1:
                    card = GameScreen.model.topIndex(pile);

                    for (int i = 0; i < GameScreen.model.cardCount(pile); i++) {
                        if (GameScreen.model.hasFreeCard(pile, i)) {
                            card = i;
                            break;
                        }
                    }

                    break;
                case 2:
                    card = GameScreen.model.topIndex(pile);
                    break;
                default:
                    break;
            }
        }

        int kind = GameScreen.model.getKind(pile);
        boolean dropMode = stateMode == 2 && pile != hintFromIndex && (kind == 1 || kind == 4) && GameScreen.model.cardCount(pile) > 0;

        if (GameScreen.getSelectedPile() != pile) {
            moveChanged = true;
        }

        GameScreen.select(pile, card, fromBehind, fromAbove, dropMode);

        if (gameType != 6 && gameType != 4) {
            animatingFoundation = GameScreen.pileKinds[pile] != 1 || GameScreen.model.hasFreeCard(pile, card);
        }
    }

    /**
     * Game 2 starts on card 24 of its start pile and falls back to pile 3 when that slot is empty.
     * Other games select their start pile with the card resolved by state.
     */
    public static void autoSelectPile() {
        int card = gameType == 2 ? 24 : -1;

        if (gameType == 2 && GameScreen.model.slots[Data.startPiles[gameType]][card] == -1) {
            selectPile(3, -1, false, false);
            return;
        }

        selectPile(Data.startPiles[gameType], card, false, false);
    }

    /**
     * Restore the active pile and card selection to the nearest freeable card position.
     */
    private static void selectNearestCard() {
        // On a foundation, picks the visible, enabled slot nearest the cursor by squared distance,
        // or pile 0 when the foundation is empty. On other piles in state 1, walks down from the
        // selected card to the nearest free card; otherwise the card is resolved by state.
        GameScreen.setBasePoint(GameScreen.getBasePoint());
        int pile = GameScreen.getSelectedPile();

        if (GameScreen.model.isFoundation(pile)) {
            if (GameScreen.model.cardCount(pile) > 0) {
                int bestDistance = Integer.MAX_VALUE;
                int bestSlot = -1;
                int[] cursor = GameScreen.getCursorPoint();

                for (int slot = 0; slot < GameScreen.model.slotLength(pile); slot++) {
                    if (GameScreen.model.slots[pile][slot] != -1 && !GameScreen.model.isHidden(pile, slot) && !GameScreen.model.isDisabled(pile, slot)) {
                        GameScreen.cardPosition(GameScreen.activePile, slot);
                        int[] point = GameScreen.tmpPoint;
                        int distance;

                        if ((distance = (cursor[0] - point[0]) * (cursor[0] - point[0]) + (cursor[1] - point[1]) * (cursor[1] - point[1])) < bestDistance) {
                            bestDistance = distance;
                            bestSlot = slot;
                        }
                    }
                }

                selectPile(GameScreen.getSelectedPile(), bestSlot, false, false);
            } else {
                selectPile(0, -1, false, false);
            }
        } else {
            if (stateMode == 1 && GameScreen.getSelectedCard() != -1) {
                for (int card = GameScreen.getSelectedCard(); card >= 0; card--) {
                    if (GameScreen.model.hasFreeCard(GameScreen.getSelectedPile(), card)) {
                        selectPile(GameScreen.getSelectedPile(), card, false, false);
                        return;
                    }
                }
            }

            selectPile(GameScreen.getSelectedPile(), -1, false, false);
        }
    }

    /**
     * Pushes score and clock to the display after every scoring change and on each running tick.
     */
    private static void saveProgress() {
        GameScreen.setScore(score);
        GameScreen.setElapsedTime(elapsedTime);
    }

    /**
     * Whether moving from one pile to the other puts a card onto a foundation.
     */
    private static boolean isFoundationMove(int fromPile, int toPile) {
        // These ranges differ from scoreMove's: game 7 counts only pile 8 here, and game 8 and
        // unlisted games never count.
        switch (gameType) {
            case 0:
                if (toPile >= 2 && toPile <= 5 && (fromPile < 2 || fromPile > 5)) {
                    return true;
                }

                return false;
            case 1:
                if (toPile >= 4 && toPile <= 7 && (fromPile < 4 || fromPile > 7)) {
                    return true;
                }

                return false;
            case 2:
                if (toPile == 5) {
                    return true;
                }

                return false;
            case 3:
                if (toPile >= 0 && toPile <= 3 && (fromPile < 0 || fromPile > 3)) {
                    return true;
                }

                return false;
            case 4:
                if (toPile >= 2 && toPile <= 5) {
                    return true;
                }

                return false;
            case 5:
                if (toPile == 1) {
                    return true;
                }

                return false;
            case 6:
                if (toPile == 8 && fromPile != 7) {
                    return true;
                }

                return false;
            case 7:
                if (toPile == 8) {
                    return true;
                }

                return false;
            case 9:
                if (toPile >= 0 && toPile <= 3) {
                    return true;
                }

                return false;
            case 10:
                if (toPile >= 0 && toPile <= 3 && (fromPile < 0 || fromPile > 3)) {
                    return true;
                }

                return false;
            case 11:
                if (toPile >= 1 && toPile <= 4 && (fromPile < 1 || fromPile > 4)) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * Enters automatic finish once the model reports it possible and resets the cycleHint cursors;
     * checkHintTimer then takes one step per 200 ms.
     */
    private static void checkAutoFinish() {
        if (stateMode != 3 && GameScreen.model.isAutoFinishable()) {
            setState(3);
            lastAutoMoveTime = MainApp.getElapsedTime();
            hintRow = -1;
            hintCol = -1;
        }
    }

    /**
     * Walks every level, so the highest level reached wins, and only levels above the stored one
     * count. With atLeast false, thresholds 10, 5, 3 and a value of 4 satisfy levels 0 and 1,
     * giving level 1 if nothing higher is stored.
     */
    private static boolean checkAward(int award, int value, boolean atLeast) {
        boolean awarded = false;

        for (int level = 0; level < Data.awardLevelCounts[award]; level++) {
            if ((atLeast && value >= Data.awardThresholds[award][level] || !atLeast && value <= Data.awardThresholds[award][level])
                    && (GameScreen.canvas.awardLevels[award] == -1 || level > GameScreen.canvas.awardLevels[award])) {
                pendingTips[award] = level;
                GameScreen.canvas.awardLevels[award] = level;
                awarded = true;
            }
        }

        return awarded;
    }

    /**
     * Continues a loaded round: resets state, backdates the clock by the saved time, selects the
     * start pile, then re-checks the end and auto-finish because the saved position may already be
     * decided.
     */
    private static void resumeSavedGame() {
        SoundManager.stopSounds();
        prepareUndo();
        GameScreen.canvas.clearPending();
        lastActionTime = MainApp.getElapsedTime() - elapsedTime;
        GameScreen.resetLayout();
        saveProgress();
        autoSelectPile();
        GameScreen.setPhase(1);

        if (!checkGameEnd(false)) {
            checkAutoFinish();
        }
    }

    /**
     * If a deal was gathered, animIndex is set to the count and the first card flies; the state
     * becomes 0 and the piles hide until finishAnimation. setState(0) must come first, because
     * finishAnimation places cards only in state 0. With no gathered cards, play starts in state
     * 1.
     */
    public static void restartDeal() {
        if (pendingAnimCount > 0) {
            animIndex = pendingAnimCount;
            dealNext();
            setState(0);

            for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
                GameScreen.setPileHidden(pile, true);
            }

            if (!dealAnimating) {
                finishAnimation();
                return;
            }
        } else {
            setState(1);
        }
    }

    private static void startTutorial() {
        tutorialMode = true;
        GameScreen.canvas.tutorialStep = 2001;
    }

    /**
     * newSeed draws a fresh seed (a random value below 16777215 plus the clock) and resets the
     * model cursor. false replays dealSeed and starts play at once without the deal animation. The
     * seed is applied right before dealGame so the same seed gives the same deal.
     */
    private static void startNewGame(boolean newSeed) {
        prepareUndo();
        lastActionTime = MainApp.getElapsedTime();
        elapsedTime = 0L;
        score = 0;
        hintsUsed = 0;
        scoreSnapshot = 0;

        if (newSeed) {
            dealSeed = MainApp.randomInt(16777215) + MainApp.getElapsedTime();
            GameScreen.model.cursorIndex = 0;
        }

        MainApp.random.setSeed(dealSeed);
        GameScreen.model.dealGame(gameType);
        saveProgress();
        GameScreen.resetLayout();
        GameScreen.setPhase(0);
        autoSelectPile();

        if (gameType == 0) {
            GameScreen.logEvent(1, 0, -1);
        }

        if (!newSeed) {
            setState(1);
            return;
        }

        // With canvas.tutorialOn, the deal is gathered but not started. The game instead leaves to
        // an intro given totalScore capped by introTable at the next level of award 4, plus the
        // table's column 0.
        if (GameScreen.canvas.tutorialOn) {
            dealCards();
            int level = 0;

            if (GameScreen.canvas.awardLevels[4] != -1) {
                level = GameScreen.canvas.awardLevels[4] + 1;
            }

            quitGame();
            GameScreen.showIntro(MainApp.min(GameScreen.canvas.totalScore, Data.introTable[gameType][level + 1]), Data.introTable[gameType][0]);
            return;
        }

        dealCards();
        restartDeal();
        SoundManager.playSound(2);
    }

    /**
     * Win animation: state 4, running animations stopped, all piles laid out and the first spark
     * launched; updateTick adds one every 80 ms.
     */
    private static void startCelebration() {
        setState(4);
        shuffleSeed = 0;
        GameScreen.stopAnimations();
        GameScreen.layoutAll();
        GameScreen.celebrating = true;
        GameScreen.sparkCount = 0;
        spawnSparkle();
    }

    /**
     * In state 0, places every card not yet landed. animIndex is the last landed index, so
     * counting down from animIndex - 1 to 0 covers the rest; with 10 gathered cards and index 6
     * landed, cards 5 to 0 are placed. Then state 1 starts, the clock restarts and the piles show.
     * dealLocked is cleared in any state.
     */
    private static void finishAnimation() {
        if (stateMode == 0) {
            for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
                GameScreen.layoutPile(pile);
            }

            GameScreen.dealFrame = 0;

            if (animIndex > 0) {
                animIndex--;

                while (animIndex >= 0) {
                    int pile = animCards[animIndex];
                    int count = GameScreen.model.cardCount(pile);
                    GameScreen.model.moveCards(pile, sourceIndex, sourceCount + animIndex, 1, count, false, true);
                    GameScreen.model.setFace(animFaceUp[animIndex], pile, count);
                    animIndex--;
                }

                GameScreen.layoutAll();
                GameScreen.resetLayout();
            }

            setState(1);
            lastActionTime = MainApp.getElapsedTime();

            for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
                GameScreen.setPileHidden(pile, false);
            }
        }

        GameScreen.dealLocked = false;
    }

    /**
     * Takes the top card of a pile back to the deal source for the deal animation.
     */
    private static boolean dealOne(int pile) {
        // Takes the top card of a non-source pile onto the deal source, recording its pile, face
        // and screen position at the next gathered index; foundations use their last slot. Returns
        // false for the source itself or an empty pile, which ends the gathering loops.
        int count = GameScreen.model.cardCount(pile);

        if (pile != sourceIndex && count > 0) {
            int card;

            if (GameScreen.model.isFoundation(pile)) {
                card = count - 1;
            } else {
                card = GameScreen.model.topIndex(pile);
            }

            animCards[pendingAnimCount] = pile;
            animFaceUp[pendingAnimCount] = GameScreen.model.isSequence(pile, card);
            GameScreen.cardPosition(pile, card);
            MainApp.copyPoint(animPositions[pendingAnimCount], GameScreen.tmpPoint);
            GameScreen.model.moveCards(sourceIndex, pile, card, 1, -1, false, false);
            pendingAnimCount++;
            return true;
        }

        return false;
    }

    /**
     * The first press counts all hints, since hintCycle -1 matches none. Each press then advances
     * hintCycle with wrap-around and rescans from 0, stopping at that index to highlight it; with
     * 3 moves, presses show 0, 1, 2, 0. Returns false when there is nothing to show.
     */
    public static boolean nextHint() {
        if (hintCycle == -1) {
            hintCount = 0;
            findHintMove();
        }

        if (hintCount > 0) {
            hintCycle++;

            if (hintCycle >= hintCount) {
                hintCycle = 0;
            }

            int total = hintCount;
            hintCount = 0;
            findHintMove();
            hintCount = total;
            return true;
        }

        return false;
    }

    /**
     * Counts the available moves and highlights the one at hintCycle; returns -1 once it is shown.
     */
    private static int findHintMove() {
        // Game 2 counts free cards that fit pile 5, then pairs of free cards, each pair once
        // (other > slot), then pile 1 when it or the reserve has cards.
        if (gameType == 2) {
            for (int slot = 0; slot < GameScreen.model.slotCount; slot++) {
                int pile = GameScreen.model.slotPiles[slot];
                int card = GameScreen.model.slotCard(pile, slot);

                if (pile != 1 && GameScreen.model.hasFreeCard(pile, card)) {
                    if (GameScreen.model.canMoveTo(pile, card, 5, -1)) {
                        if (hintCycle == hintCount) {
                            moveBufferA[0] = pile;
                            moveBufferB[0] = card;
                            GameScreen.highlightCards(moveBufferA, moveBufferB, 1);
                            new StringBuffer().append("Hint: ").append(moveBufferA[0]).append("(").append(moveBufferB[0]).append(")").toString();
                            return -1;
                        }

                        hintCount++;
                    } else {
                        for (int other = 0; other < GameScreen.model.slotCount; other++) {
                            int otherPile = GameScreen.model.slotPiles[other];
                            int otherCard = GameScreen.model.slotCard(otherPile, other);

                            if (GameScreen.model.canMoveTo(pile, card, otherPile, otherCard) && other > slot) {
                                if (hintCycle == hintCount) {
                                    moveBufferA[0] = pile;
                                    moveBufferB[0] = card;
                                    moveBufferA[1] = otherPile;
                                    moveBufferB[1] = otherCard;
                                    GameScreen.highlightCards(moveBufferA, moveBufferB, 2);
                                    new StringBuffer().append("Hint: ").append(moveBufferA[0]).append("(").append(moveBufferB[0])
                                            .append(") ").append(moveBufferA[1]).append("(").append(moveBufferB[1]).append(")")
                                            .toString();
                                    return -1;
                                }

                                hintCount++;
                            }
                        }
                    }
                }
            }

            if (GameScreen.model.cardCount(1) > 0 || GameScreen.model.hasReserveCards()) {
                if (hintCycle == hintCount) {
                    moveBufferA[0] = 1;
                    moveBufferB[0] = -1;
                    GameScreen.highlightCards(moveBufferA, moveBufferB, 1);
                    return -1;
                }

                hintCount++;
            }
        } else {
            char[] sources = null;
            char[] targets = null;
            int stockPile = -1;

            switch (gameType) {
                case 0:
                    sources = Data.hintSources0;
                    targets = Data.targets0;
                    stockPile = 0;
                    break;
                case 1:
                    sources = Data.hintSources1;
                    targets = Data.targets1;
                    stockPile = 16;
                    break;
                case 3:
                    sources = Data.hintSources3;
                    targets = Data.targets3;
                    break;
                case 4:
                    sources = Data.hintSources4;
                    targets = Data.targets4;
                    break;
                case 5:
                    sources = Data.hintSources5;
                    targets = Data.targets5;
                    stockPile = 0;
                    break;
                case 6:
                    sources = Data.hintSources6;
                    targets = Data.targets6;
                    stockPile = 7;
                    break;
                case 7:
                    sources = Data.hintSources7;
                    targets = Data.targets7;
                    stockPile = 0;
                    break;
                case 8:
                    sources = Data.hintSources8;
                    targets = Data.targets8;
                    stockPile = 0;
                    break;
                case 9:
                    sources = Data.hintSources9;
                    targets = Data.targets9;
                    break;
                case 10:
                    sources = Data.hintSources10;
                    targets = Data.targets10;
                    break;
                case 11:
                    sources = Data.hintSources11;
                    targets = Data.targets11;
                    stockPile = 0;
                    break;
                default:
                    break;
            }

            // Other games scan targets in the outer loop, then sources, then cards from the
            // bottom, so hint order follows the targets table. A stock pile with cards is counted
            // last.
            for (int i = 0; targets[i] != '\uffff'; i += 2) {
                for (int target = targets[i]; target <= targets[i + 1]; target++) {
                    for (int j = 0; sources[j] != '\uffff'; j += 2) {
                        for (int source = sources[j]; source <= sources[j + 1]; source++) {
                            for (int card = 0; card < GameScreen.model.cardCount(source); card++) {
                                if (GameScreen.model.canMoveTo(source, card, target, -1)) {
                                    if (hintCycle == hintCount) {
                                        moveBufferA[0] = source;
                                        moveBufferB[0] = card;
                                        moveBufferA[1] = target;
                                        moveBufferB[1] = GameScreen.model.topIndex(target);
                                        GameScreen.highlightCards(moveBufferA, moveBufferB, 2);
                                        new StringBuffer().append("Hint: ").append(source).append("(").append(card)
                                                .append(") -> ").append(target).toString();
                                        return -1;
                                    }

                                    hintCount++;
                                }
                            }
                        }
                    }
                }
            }

            if (stockPile != -1 && (GameScreen.model.cardCount(stockPile) > 0 || gameType == 0 && GameScreen.model.hasStockCards())) {
                if (hintCycle == hintCount) {
                    moveBufferA[0] = stockPile;
                    moveBufferB[0] = -1;
                    GameScreen.highlightCards(moveBufferA, moveBufferB, 1);
                    return -1;
                }

                hintCount++;
            }
        }

        return hintCount;
    }

    /**
     * Highlights the free cards, and with includeTop each top card, of piles in either group;
     * foundations are scanned over their full slot length.
     */
    public static void highlightGroups(int firstGroup, int secondGroup, boolean includeTop) {
        int count = 0;

        for (int pile = 0; pile < GameScreen.model.pileCount; pile++) {
            if (GameScreen.model.pileGroup(pile) == firstGroup || GameScreen.model.pileGroup(pile) == secondGroup) {
                int length = GameScreen.model.isFoundation(pile) ? GameScreen.model.slotLength(pile) : GameScreen.model.cardCount(pile);

                for (int card = 0; card < length; card++) {
                    if (GameScreen.model.hasFreeCard(pile, card) || includeTop && card == GameScreen.model.topIndex(pile)) {
                        moveBufferA[count] = pile;
                        moveBufferB[count] = card;
                        count++;
                    }
                }
            }
        }

        GameScreen.highlightCards(moveBufferA, moveBufferB, count);
    }

    /**
     * Lists the source run first, then the destination: run + 1 entries in total.
     */
    public static void highlightMove(int pile, int card, int destPile, int destCard) {
        int run = GameScreen.model.countMovable(pile, card);

        for (int i = 0; i < run; i++) {
            moveBufferA[i] = pile;
            moveBufferB[i] = card + i;
        }

        moveBufferA[run] = destPile;
        moveBufferB[run] = destCard;
        GameScreen.setMoves(moveBufferA, run + 1, moveBufferB);
    }

    /**
     * A card of -1 highlights the pile itself and passes no card list.
     */
    public static void highlightPile(int pile, int card) {
        if (card != -1) {
            moveBufferA[0] = pile;
            moveBufferB[0] = card;
            GameScreen.setMoves(moveBufferA, 1, moveBufferB);
            return;
        }

        moveBufferA[0] = pile;
        GameScreen.setMoves(moveBufferA, 1, null);
    }

    /**
     * Points for a move: gained when a card reaches a scoring pile, lost when it leaves one, minus the undo penalty.
     */
    private static int scoreMove(int fromPile, int fromCard, int toPile, boolean undo) {
        // In most games a move gains column 0 points when it reaches a scoring pile and loses them
        // when it leaves one, so moving between two scoring piles nets 0. Game 8 instead asks
        // canMoveChain: a loss when it accepts the card with the one below it in the source, a
        // gain when it accepts the target's top with the card. The run limit is 5 under the
        // lenient option and 6 otherwise.
        boolean gained = false;
        boolean lost = false;

        switch (gameType) {
            case 0:
                gained = toPile >= 2 && toPile <= 5;
                lost = fromPile >= 2 && fromPile <= 5;
                break;
            case 1:
                gained = toPile >= 4 && toPile <= 7;
                lost = fromPile >= 4 && fromPile <= 7;
                break;
            case 2:
                gained = toPile == 5;
                break;
            case 3:
                gained = toPile >= 0 && toPile <= 3;
                lost = fromPile >= 0 && fromPile <= 3;
                break;
            case 4:
                gained = toPile >= 2 && toPile <= 5;
                break;
            case 5:
                gained = toPile == 1;
                break;
            case 6:
                gained = toPile == 8 && fromPile != 7;
                break;
            case 7:
                gained = toPile >= 1 && toPile <= 7 && fromPile != 0 && GameScreen.model.cardCount(toPile) > 0;
                break;
            case 8:
                if (toPile >= 1 && toPile <= 7 && fromPile != 0) {
                    int maxRun = GameScreen.canvas.game8LenientOption ? 5 : 6;
                    int source = fromPile;
                    int target = toPile;

                    if (fromCard > 0 && GameScreen.model.canMoveChain(source, maxRun, fromCard - 1, source, fromCard, 1, 2)) {
                        lost = true;
                    }

                    if (GameScreen.model.cardCount(target) > 0 && GameScreen.model.canMoveChain(target, maxRun, GameScreen.model.topIndex(target), source, fromCard, 1, 2)) {
                        gained = true;
                    }
                }

                break;
            case 9:
                gained = toPile >= 0 && toPile <= 3;
                break;
            case 10:
                gained = toPile >= 0 && toPile <= 3;
                lost = fromPile >= 0 && fromPile <= 3;
                break;
            case 11:
                gained = toPile >= 1 && toPile <= 4;
                lost = fromPile >= 1 && fromPile <= 4;
                break;
            default:
                break;
        }

        int level = Background.difficultyOf(gameType);
        int points = 0;

        if (gained) {
            points = Data.scoreTable[level][0];
        }

        if (lost) {
            points -= Data.scoreTable[level][0];
        }

        // With undo, the column 3 penalty is subtracted even when no pile scored.
        if (undo) {
            points -= Data.scoreTable[level][3];
        }

        return points;
    }

    /**
     * Bonus for a win from the difficulty row: column 1 as the base, column 2 times 10000 divided
     * by whole seconds (at least 1), and hintsUsed times column 4 divided by 10. If column 2 held
     * 3 and the round took 250000 ms, speedPoints would be 3 * 10000 / 250 = 120.
     */
    private static int computeBonus() {
        int level = Background.difficultyOf(gameType);
        basePoints = Data.scoreTable[level][1];
        long seconds;

        if ((seconds = elapsedTime / 1000L) == 0L) {
            seconds = 1L;
        }

        speedPoints = (int) (Data.scoreTable[level][2] * 10000 / seconds);

        if (hintsUsed > 0) {
            bonusPoints = hintsUsed * Data.scoreTable[level][4] / 10;
        } else {
            bonusPoints = 0;
        }

        return (int) (basePoints + speedPoints + bonusPoints);
    }

    /**
     * Shows at most one tip per call, and only with no result screen, outside tutorials, with tips
     * enabled and at least 4 calls after the last tip. Each of the 5 tips has two levels with
     * thresholds in Data.tipThresholds. Tips 1 and 3 compare minutes: 30000 stored plus 95000
     * elapsed gives 2.
     */
    private static boolean showTip() {
        if (GameScreen.screenStatus() == -1 && !tutorialMode && GameScreen.canvas.tipsEnabled) {
            GameScreen.tipCooldown++;

            for (int tip = 0; tip < 5; tip++) {
                int count = GameScreen.canvas.tipCounts[tip];

                // tips 1 and 3 count time in milliseconds
                if (tip == 3 || tip == 1) {
                    int total;
                    count = (total = (int) (count + elapsedTime)) / 60000;
                }

                if (GameScreen.canvas.tipLevels[tip] < 2 && count >= Data.tipThresholds[tip][GameScreen.canvas.tipLevels[tip]]) {
                    if (GameScreen.tipCooldown < 4) {
                        return false;
                    }

                    GameScreen.tipCooldown = 0;
                    GameScreen.canvas.tipLevels[tip]++;
                    GameScreen.canvas.tipCounts[tip] = 0;

                    for (int other = 0; other < 5; other++) {
                        if ((other == 3 || other == 1) && tip == other) {
                            GameScreen.canvas.tipCounts[other] -= 60000;
                        }
                    }

                    int tipId = 1 + tip;

                    // Tip 2 uses id 6 in game 9; every other tip uses id tip + 1.
                    if (tip == 2 && gameType == 9) {
                        tipId = 6;
                    }

                    GameScreen.tipVisible = true;
                    GameScreen.tipId = tipId;
                    new StringBuffer().append("Show tip ").append(tip).toString();
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Handles only event 20 on result and award screens. Key 1009 quits from dialog 3, or else
     * ends the round and goes to screen 3. Status 4 switches to the result screen (state 5),
     * showing move points as score minus the three bonus parts. Statuses 0 and 1 go on to show
     * pending awards one per key, and when none remain the round ends on screen 3.
     */
    private static boolean handleControl(int event, int param) {
        if (event == 20) {
            if (param == 1009) {
                if (GameScreen.dialogType == 3) {
                    GameScreen.closeDialog();
                    GameScreen.resetScreenState();
                    GameScreen.clearInput();
                    quitGame();
                } else {
                    SoundManager.playSoundWithLoop(0, -1);
                    endTurn(true);
                    GameScreen.dragEnd();
                    MainApp.instance.showScreen(3, -1, -1);
                }

                return true;
            }

            GameScreen.needsRepaint = true;

            switch (GameScreen.screenStatus()) {
                case 0:
                    GameScreen.celebrating = true;

                    if (!GameScreen.nextPage()) {
                        GameScreen.closeResults();
                        return true;
                    }

                    break;
                case 1:
                    break;
                case 3:
                    if (param == 1008) {
                        GameScreen.closeDialog();
                    }

                    return true;
                case 4:
                    GameScreen.showResults();
                    setState(5);
                    GameScreen.showScoreBreakdown(score - basePoints - speedPoints - bonusPoints, basePoints, speedPoints, bonusPoints);
                    return true;
                default:
                    return true;
            }

            if (!flushPendingTips()) {
                endTurn(true);
                GameScreen.dragEnd();
                MainApp.instance.showScreen(3, -1, -1);
                SoundManager.playSoundWithLoop(0, -1);
            }

            return true;
        }

        return false;
    }

    /**
     * Counts visits to the stock pile for tip 2, once per arrival, because moveChanged is consumed
     * here.
     */
    private static void countStockHint() {
        if (GameScreen.getSelectedPile() == Data.stockPiles[gameType] && moveChanged) {
            GameScreen.canvas.tipCounts[2]++;
            moveChanged = false;
            new StringBuffer().append("Stock hint trigger ").append(GameScreen.canvas.tipCounts[2]).toString();
        }
    }

    /**
     * Icon 3 while game 0's stock or game 2's reserve still has cards, icon 4 once it is empty.
     */
    private static void updateDealState() {
        if (gameType == 0) {
            GameScreen.stockIcons[0] = GameScreen.model.hasStockCards() ? 3 : 4;
            return;
        }

        if (gameType == 2) {
            GameScreen.stockIcons[1] = GameScreen.model.hasReserveCards() ? 3 : 4;
        }
    }
}
