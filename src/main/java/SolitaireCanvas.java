/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread that runs run(),
 * which loops about once every 60 ms. Each pass acts on screenId to play the intro, build the
 * subsystems, drive the menus or step the board, then repaints and sleeps. Key presses are stored
 * in keyDown slots and turned into one command for the menu object or the board, whichever
 * isGameScreen() picks. accessRecordStore writes settings, statistics and a serialised board
 * snapshot as one record and reads them back. A ten-level stack of (screen, param, selection)
 * entries lets returnToScreen restore the earlier menu position.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//----------------------------------------------------------------------------------------------------------------------

public final class SolitaireCanvas extends FullCanvas implements Runnable {
    // Game state constants
    final static int ROW_COUNT = 12;
    /**
     * Sizes reserveSlots and reserveCounts and sets how many byte pairs the stored record holds
     * for them.
     */
    final static int CELL_COUNT = 5;
    /**
     * Sizes foundationTops; resetGameState fills it with -1 and the record stores one signed byte
     * per entry.
     */
    final static int TOP_PILE_COUNT = 5;

    /**
     * Screen ids. The ids are not contiguous and only screenId decides what run and paint do. -1
     * is the start value, so the thread first plays the intro and then falls through into the
     * STATE_TITLE setup.
     */
    final static int STATE_LOADING = -1;
    final static int STATE_TITLE = 0;
    final static int STATE_MAIN_MENU = 1;
    final static int STATE_SAVE_MENU = 2;
    final static int STATE_GAME_MENU = 3;
    final static int STATE_EXTRAS_MENU = 4;
    final static int STATE_TITLE_SCREEN = 10;
    final static int STATE_HELP_SCREEN = 11;
    final static int STATE_ABOUT_SCREEN = 12;
    final static int STATE_SCORES_SCREEN = 13;
    final static int STATE_ANIMATION_SCREEN = 14;
    final static int STATE_GENERAL_OPTIONS = 15;
    final static int STATE_GAMEPLAY_OPTIONS = 16;
    final static int STATE_SPEED_OPTIONS = 17;
    /**
     * Ids 6 to 9, together with STATE_PAUSED, are the game-screen group that isGameScreen tests;
     * the board gets keys and painting only in these states.
     */
    final static int STATE_PLAYING = 6;
    final static int STATE_RESTART_PROMPT = 7;
    final static int STATE_HINT_PROMPT = 8;
    final static int STATE_END_PROMPT = 9;
    final static int STATE_PAUSED = 2001;
    final static int STATE_INFO_HINT = 30;
    final static int STATE_INFO_SCORING = 31;
    final static int STATE_INFO_CONTROLS = 32;
    final static int STATE_INFO_ADVANCED = 33;
    final static int STATE_OPTIONS_SOUND = 34;
    final static int STATE_OPTIONS_BACKGROUND = 35;
    final static int STATE_OPTIONS_ANIM = 36;
    final static int STATE_OPTIONS_FACES = 37;

    // Game board reference
    public static GameScreen board = null;

    // State fields
    public int selectedLevel;
    /**
     * Serialised board snapshot. A single zero byte means there is no saved game, which is what
     * canResume checks through savedState[0].
     */
    public byte[] savedState;
    public int totalPoints;
    /**
     * resetGameState sets every entry to -1, and a signed byte in the record keeps that value.
     */
    public int[] foundationTops;
    public int undoCount;
    public boolean hasRecord;
    public int lastSelection;
    public int bonusPoints;
    public boolean undoEnabled;

    /**
     * resetGameState sets it to -1 rather than 0.
     */
    public long startTime;
    public long elapsedTime;
    /**
     * Counts indexed by game type, 0 to ROW_COUNT-1; winsByType runs in parallel and both are
     * summed by totalPlays and totalWins.
     */
    public int[] playsByType;
    public int[] winsByType;
    /**
     * Twenty win/loss flags. recordRecentWin fills slots 10 to 19 first and then shifts the window
     * left. recentWinPercent reads any ten consecutive slots.
     */
    public boolean[] recentWins;
    public int[] reserveSlots;
    public int[] reserveCounts;
    /**
     * -1 means no pile is chosen; drawHeader and handleQuitRequest then fall back to
     * selectedLevel.
     */
    public int selectedPile = -1;
    /**
     * Stored as one signed byte, so only values from -128 to 127 come back unchanged.
     */
    public int drawCount;

    public boolean soundEnabled;
    public boolean gameRuleOption;
    public boolean largeCards;
    public boolean hintOn;
    public boolean timerOn;
    public boolean autoSaveOn;
    public boolean showHints;
    public boolean cardsFaceUp;
    public boolean autoMoves;
    public boolean tipsOn;
    public boolean vibrate;

    public int score;

    /**
     * The screen that run and paint act on; showScreen sets it before it hands off to the screen
     * object.
     */
    public int screenId;
    /**
     * Index of the top entry of screenStack, or -1 when the stack is empty.
     */
    private int screenIndex;
    /**
     * Ten entries of {screen id, param, saved selection}; callers keep screenIndex between 0 and
     * 9.
     */
    private int[][] screenStack;

    // Animation/loading fields
    private int loadStep;
    private int progressTotal;
    private int progressStep;
    /**
     * Set by startProgress; advanceProgress only advances and repaints the bar while it is true.
     */
    boolean loadingVisible;
    /**
     * True while the intro runs, so paint draws the intro and nothing else.
     */
    private boolean loading;
    /**
     * True only during the repaint calls made by startProgress and advanceProgress, so the bar is
     * drawn only in those paints.
     */
    private boolean progressActive;

    // Canvas/framework fields
    public static int height;
    public static int width;
    /**
     * Forty percent of the screen height: the top edge of the progress bar and the base used to
     * place header text.
     */
    private static int topY;
    /**
     * Off-screen buffer that drawHeader paints; paint copies it behind the progress bar.
     */
    public static Image backImage;
    public static Graphics backGraphics;

    /**
     * Loop condition of run; stopGame clears it.
     */
    public static boolean running = true;
    /**
     * In the game states, true means a progress phase is still stepping board.advanceTo or waiting
     * to start the tutorial.
     */
    public static boolean animating;
    /**
     * Set by keyPressed when command 1009 arrives during progress phase 0 or 1; startProgress
     * clears it and advanceProgress reports it.
     */
    public static boolean quitRequested;
    /**
     * paint draws menus or the board only once this is set.
     */
    public static boolean showBoard;
    /**
     * keyPressed drops every key while this is false.
     */
    public static boolean keysEnabled;
    /**
     * Nineteen held-key slots: 0 to 9 for the digits, 10 for star, 11 for hash, and 12 to 18 for
     * the negative device key codes.
     */
    public static boolean keyDown[];
    /**
     * Counts frames and goes back to 0 once it passes 10000.
     */
    public static int frameCount;
    public static Top12Solitaire midlet = null;
    /**
     * Start time of the current pass, used to pad each frame to 60 ms and to add up activeTime.
     */
    public static long frameStart;
    /**
     * Phase number passed to startProgress, or -1 when no progress phase is running. While it is
     * not -1, keys are only checked for a quit.
     */
    public static int pendingAction = -1;

    // Subsystems
    public static SolitaireEngine navigator;
    public static GameResources assets;
    public static GameMenuScreen screens;
    public static SolitaireCanvas instance;

    //------------------------------------------------------------------------------------------------------------------
	public SolitaireCanvas(Top12Solitaire m) {
        // Set first, because the static recordMove reads useTempMoves through instance.
        instance = this;
        midlet = m;
        width = getWidth();
        height = getHeight();

        // Example: on a screen 208 pixels high, 208*4/10 gives 83.
        topY = height * 4 / 10;

        // Back buffer the size of the screen, painted by drawHeader and copied whole by paint.
        backImage = Image.createImage(width, height);
        backGraphics = backImage.getGraphics();

        Sprite.screenWidth = width;
        Sprite.screenHeight = height;

        running = true;
        animating = false;
        showBoard = false;
        selectedPile = -1;
        // One slot for each entry keyDown uses, indexes 0 to 18.
        keyDown = new boolean[19];
        frameCount = 0;

        // -1 is STATE_LOADING, so the first pass of run plays the intro.
        screenId = -1;
        // Starts with the empty-snapshot marker so canResume reports false until a game is saved.
        savedState = new byte[] { 0 };
        foundationTops = new int[TOP_PILE_COUNT];
        playsByType = new int[ROW_COUNT];
        winsByType = new int[ROW_COUNT];
        recentWins = new boolean[20];

        altMode = false;
        reserveSlots = new int[CELL_COUNT];
        reserveCounts = new int[CELL_COUNT];

        // Empty stack; the first pushScreen or showScreen uses slot 0.
        screenIndex = -1;
        screenStack = new int[10][3];

        // Started last, because run reads the fields set above.
        new Thread(this).start();
    }
    
	/**
	 * Called when the canvas is hidden. On the playing screen it pauses the board, unless the
	 * board is already suspended, already paused or has a player score. In those cases, and on
	 * every other screen, only the menu input is paused.
	 */
	public final void hideNotify() {
        if (board != null) {
            if (screenId == STATE_PLAYING) {
                // Any of these conditions means the board should not be paused here, so only menu
                // input is stopped.
                if (board.isSuspended() || board.playerScore != -1 || board.paused) {
                    screens.pauseInput();
                    return;
                }
                board.paused = true;
            } else {
                if (screens == null) {
                    return;
                }
                screens.pauseInput();
            }
        } else if (screens != null) {
            screens.pauseInput();
        }
    }
    
	/**
	 * When the canvas comes back, a menu screen or a suspended game makes the menu object redraw
	 * fully (redrawMode 1). The board is always unpaused, undoing what hideNotify did.
	 */
	public final void showNotify() {
        if (screens != null) {
            if (!isGameScreen() || isGameScreen() && board.isSuspended()) {
                screens.redrawMode = 1;
            }
        }
        if (board != null) {
            board.paused = false;
        }
        repaint();
        // MicroEmulator calls showNotify before the canvas becomes current, when serviceRepaints
        // fails and stops its event thread; the repaint above still shows the canvas.
        if (isShown())
            serviceRepaints();
    }
    
    //------------------------------------------------------------------------------------------------------------------

    public final void saveGame() throws IOException {
        // Replaces savedState with a fresh snapshot; it reaches permanent storage only when
        // accessRecordStore(1) runs.
        ByteArrayOutputStream saveData = new ByteArrayOutputStream();
        board.saveBoard(new DataOutputStream(saveData));
        savedState = saveData.toByteArray();
        saveData.close();
    }
    
    public final void loadGame() throws IOException {
        // Reads back a snapshot that saveBoard wrote into savedState.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(savedState));
        board.loadBoard(input);
        input.close();
    }
    
    public final void clearSavedState() { 
        // Resets to the single zero byte that canResume treats as no saved game.
        savedState = new byte[]{0};
    }

    //------------------------------------------------------------------------------------------------------------------
    private final synchronized boolean accessRecordStore(int mode) {
        // Mode 0 loads and mode 1 saves the one record with id 1. A load returns true only if the
        // store already existed and every read worked. A save returns true on success. Any
        // exception closes the store and returns false.
        RecordStore store = null;
        try {
            boolean existing = true;
            try {
                // Opening without create fails when the store is missing. The store is then
                // created and existing is false, so mode 0 skips reading and returns false.
                store = RecordStore.openRecordStore("SolitaireTop12Multipack", false);
            } catch (Exception ex) {
                store = RecordStore.openRecordStore("SolitaireTop12Multipack", true);
                existing = false;
            }
            switch (mode) {
                case 0: // Load record
                    if (existing) {
                        // The field order here must match the save case exactly: 14 flag bytes, 10
                        // cell bytes, 5 foundation bytes, 20 win flags, 2 ints, 24 per-type ints,
                        // 2 longs and 4 more ints. That is 185 bytes, followed by the snapshot.
                        // Any change on one side moves every later field.
                        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                        hasRecord = input.readBoolean();
                        soundEnabled = input.readBoolean();
                        autoMoves = input.readBoolean();
                        tipsOn = input.readBoolean();
                        undoEnabled = input.readBoolean();
                        gameRuleOption = input.readBoolean();
                        hintOn = input.readBoolean();
                        largeCards = input.readBoolean();
                        timerOn = input.readBoolean();
                        vibrate = input.readBoolean();
                        // readByte gives a signed value, which is why byte fields stay within -128
                        // to 127.
                        drawCount = input.readByte();
                        autoSaveOn = input.readBoolean();
                        showHints = input.readBoolean();
                        cardsFaceUp = input.readBoolean();
                        for (int cellIdx = 0; cellIdx < CELL_COUNT; cellIdx++) {
                            reserveSlots[cellIdx] = input.readByte();
                            reserveCounts[cellIdx] = input.readByte();
                        }
                        for (int foundationIdx = 0; foundationIdx < TOP_PILE_COUNT; foundationIdx++) {
                            foundationTops[foundationIdx] = input.readByte();
                        }
                        for (int winIdx = 0; winIdx < 20; winIdx++) {
                            recentWins[winIdx] = input.readBoolean();
                        }
                        totalPoints = input.readInt();
                        undoCount = input.readInt();
                        for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
                            winsByType[typeIdx] = input.readInt();
                            playsByType[typeIdx] = input.readInt();
                        }
                        startTime = input.readLong();
                        elapsedTime = input.readLong();

                        score = input.readInt();
                        bonusPoints = input.readInt();
                        selectedLevel = input.readInt();
                        // The snapshot is stored as an int length followed by its raw bytes.
                        savedState = new byte[input.readInt()];
                        input.read(savedState);
                        input.close();
                    }
                    break;
                case 1: // Save record
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(output);
                    
                    out.writeBoolean(hasRecord);
                    out.writeBoolean(soundEnabled);
                    out.writeBoolean(autoMoves);
                    out.writeBoolean(tipsOn);
                    out.writeBoolean(undoEnabled);
                    out.writeBoolean(gameRuleOption);
                    out.writeBoolean(hintOn);
                    out.writeBoolean(largeCards);
                    out.writeBoolean(timerOn);
                    out.writeBoolean(vibrate);
                    out.writeByte(drawCount);
                    out.writeBoolean(autoSaveOn);
                    out.writeBoolean(showHints);
                    out.writeBoolean(cardsFaceUp);
                    for (int cellIdx = 0; cellIdx < CELL_COUNT; cellIdx++) {
                        out.writeByte(reserveSlots[cellIdx]);
                        out.writeByte(reserveCounts[cellIdx]);
                    }
                    for (int foundationIdx = 0; foundationIdx < TOP_PILE_COUNT; foundationIdx++) {
                        out.writeByte(foundationTops[foundationIdx]);
                    }
                    for (int winIdx = 0; winIdx < 20; winIdx++) {
                        out.writeBoolean(recentWins[winIdx]);
                    }
                    out.writeInt(totalPoints);
                    out.writeInt(undoCount);
                    for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
                        out.writeInt(winsByType[typeIdx]);
                        out.writeInt(playsByType[typeIdx]);
                    }
                    out.writeLong(startTime);
                    out.writeLong(elapsedTime);
                    out.writeInt(score);
                    out.writeInt(bonusPoints);
                    out.writeInt(selectedLevel);
                    out.writeInt(savedState.length);
                    out.write(savedState);

                    byte[] data = output.toByteArray();
                    output.close();
                    try {
                        // setRecord fails when record 1 does not exist yet, as in a new store.
                        // addRecord then creates it, and record ids in a new store start at 1.
                        store.setRecord(1, data, 0, data.length);
                    } catch (Exception ex) {
                        store.addRecord(data, 0, data.length);
                    }
                    break;
            }
            store.closeRecordStore();
            store = null;
            // A load that found no store returns false, so run writes the defaults with a save.
            return mode == 0 ? existing : true;
        } catch (Exception ex) {
            // Closes the store on failure and ignores any error from the close, so the method can
            // still return false.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            return false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public final int totalPlays() {
        // Adds up the per-type play counts; totalWins does the same for wins.
        int total = 0;
        for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
            total += playsByType[typeIdx];
        }
        return total;
    }

    public final int totalWins() {
        int total = 0;
        for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
            total += winsByType[typeIdx];
        }
        return total;
    }

    /**
     * Counts the game types with at least one play, from 0 up to ROW_COUNT.
     */
    public final int typesPlayed() {
        int count = 0;
        for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
            if (playsByType[typeIdx] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears statistics and the snapshot but leaves the option flags alone. Foundations and
     * startTime go to -1 instead of 0.
     */
    public final void resetGameState() {
        totalPoints = 0;
        for (int foundationIdx = 0; foundationIdx < TOP_PILE_COUNT; foundationIdx++) {
            foundationTops[foundationIdx] = -1;
        }
        score = 0;
        startTime = -1;
        elapsedTime = 0;
        bonusPoints = 0;
        for (int typeIdx = 0; typeIdx < ROW_COUNT; typeIdx++) {
            playsByType[typeIdx] = 0;
            winsByType[typeIdx] = 0;
        }
        undoCount = 0;
        for (int winIdx = 0; winIdx < 20; winIdx++) {
            recentWins[winIdx] = false;
        }
        clearSavedState();
        for (int cellIdx = 0; cellIdx < CELL_COUNT; cellIdx++) {
            reserveSlots[cellIdx] = 0;
            reserveCounts[cellIdx] = 0;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public final void pushScreen(int screenIdx, int param, boolean savePos) {
        // Before moving up, the top entry can store the current menu selection. The game states
        // store -1 because they have no menu selection.
        if (screenIndex != -1) {
            if (savePos) {
                if (screenId == STATE_PLAYING || screenId == STATE_RESTART_PROMPT
                    || screenId == STATE_HINT_PROMPT || screenId == STATE_END_PROMPT) {
                    screenStack[screenIndex][2] = -1;
                } else {
                    screenStack[screenIndex][2] = screens.selectedItem;
                }
            }
            screenIndex++;
        } else {
            // On an empty stack the first entry goes into slot 0 and nothing is saved.
            screenIndex = 0;
        }
        // showScreen writes the id and param into the new top slot and shows the screen with no
        // restored position.
        showScreen(screenIdx, param, -1);
    }

    /**
     * Id in the top stack entry, which can differ from screenId after showScreen's unknown-id
     * path, or -1 when the stack is empty.
     */
    public final int currentScreenId() {
        if (screenIndex != -1) {
            return screenStack[screenIndex][0];
        }
        return -1;
    }

    /**
     * Percentage of wins among the ten slots from 10-offset to 19-offset, so offset runs from 0 to
     * 10. Offset 0 reads the latest ten; 7 wins there returns 70.
     */
    public final int recentWinPercent(int offset) {
        int wins = 0;
        for (int winIdx = 0; winIdx < 10; winIdx++) {
            if (recentWins[winIdx + 10 - offset]) {
                wins++;
            }
        }
        return wins * 100 / 10;
    }

    /**
     * With fewer than ten total wins the flag goes into slot 10 plus that count, so 3 wins writes
     * slot 13. From ten wins on, every slot shifts left by one, slot 0 is dropped and the new flag
     * goes into slot 19.
     */
    public final void recordRecentWin(boolean won) {
        int wins = totalWins();
        if (wins < 10) {
            recentWins[10 + wins] = won;
        } else {
            for (int winIdx = 0; winIdx < 19; winIdx++) {
                recentWins[winIdx] = recentWins[winIdx + 1];
            }
            recentWins[19] = won;
        }
    }

    /**
     * True only when a snapshot exists and either the board's tip is showing or
     * board.lastFrameTime is below 180000 (3*60*1000).
     */
    public final boolean canResume() {
        if (savedState[0] != 0) {
            if (board.tipVisible || board.lastFrameTime < 3*60*1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops one level and shows the entry below it again; callers need screenIndex to be at least
     * 1. restorePos reapplies the selection that pushScreen saved.
     */
    public final void returnToScreen(boolean restorePos) {
        screenIndex--;
        int screenIdx = screenStack[screenIndex][0];
        int param = screenStack[screenIndex][1];
        int position = -1;
        if (restorePos) {
            position = screenStack[screenIndex][2];
        }
        showScreen(screenIdx, param, position);
    }

    /**
     * Runs when a progress phase ends. If a quit was requested, the board is reset and control
     * returns to a menu. Outside the save menu it shows the scoring info in altMode, or otherwise
     * the game menu. In the save menu it clears the stack and shows the save menu again. The
     * result is true whenever it changed screens.
     */
    private final boolean handleQuitRequest() {
        if (quitRequested) {
            board.resetState(false);
            assets.setMenuLoaded(true);
            if (screens.screenId != STATE_SAVE_MENU) {
                if (altMode) {
                    showScreen(STATE_INFO_SCORING, selectedPile, -1);
                    return true;
                }
                if (selectedPile != -1) {
                    // A chosen pile becomes the selected level before the game menu opens.
                    selectedLevel = selectedPile;
                }
                showScreen(STATE_GAME_MENU, -1, -1);
                return true;
            }
            // Clears the stack so showScreen puts the save menu into slot 0.
            screenIndex = -1;
            showScreen(STATE_SAVE_MENU, 0, -1);
            return true;
        }
        return false;
    }

    /**
     * The five states in which the board, not the menu object, handles keys and painting.
     */
    private final boolean isGameScreen() {
        return screenId == STATE_PLAYING || screenId == STATE_RESTART_PROMPT || screenId == STATE_HINT_PROMPT
               || screenId == STATE_END_PROMPT || screenId == STATE_PAUSED;
    }

    //------------------------------------------------------------------------------------------------------------------
    public final static long signum(long val) {
    	// Returns -1, 0 or 1 for negative, zero and positive values.
    	if (val >= 0) {
    		return (val == 0) ? 0 : 1;
    	}
		return -1;
    }
    
    /**
     * A value from 0 to range-1 taken from the shared Random; range 0 or less returns 0.
     */
    public final static int randomInt(int range) {
        return range > 0 ? Math.abs(random.nextInt()) % range : 0;
    }
    
    public final static int randomRange(int min, int max) {
        // Inclusive on both ends: randomRange(3, 5) is 3 plus randomInt(3), which gives 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }
    
    /**
     * Positions are arrays whose first two elements are compared or copied; any other elements are
     * ignored.
     */
    public final static void copyPos(int target[], int source[]) {
    	target[0] = source[0];
    	target[1] = source[1];
    }
    
    public final static boolean samePosition(int pos1[], int pos2[]) {
    	return pos1[0] == pos2[0] && pos1[1] == pos2[1];
    }
    
    /**
     * Subtracts source from target in place, element by element.
     */
    public final static void subtractPos(int target[], int source[]) {
    	target[0] -= source[0];
    	target[1] -= source[1];
    }

    //------------------------------------------------------------------------------------------------------------------
    public final int selectItem(int param) {
        lastSelection = -1;
        lastSelection = param;
        // Keeps param as lastSelection, starts the engine with it and returns it unchanged.
        navigator.startGame(param);
        return param;
    }

    public final void stopGame() {
        // Clearing running lets run leave its loop after the current pass.
        running = false;
        if (isGameScreen()) {
            try {
                // Errors from the board reset are ignored so the record save below still runs.
                board.resetState(true);
            } catch (Exception ex) {
            }
        }
        // Saves settings, statistics and the snapshot as the app shuts down.
        accessRecordStore(1);
    }

    public final void keyPressed(int keyCode) {
        int deck = -1;
        if (!keysEnabled) {
            return;
        }
        // Codes 48 to 57 are the characters 0 to 9, and 42 and 35 are star and hash; these map to
        // slots 0 to 11. Negative device codes map to 12 to 18, with -7 and -8 both using slot 13.
        switch (keyCode) {
            case -8:
            case -7:
                keyDown[13] = true;
                break;
            case -6:
                keyDown[12] = true;
                break;
            case -5:
                keyDown[14] = true;
                break;
            case -4:
                keyDown[18] = true;
                break;
            case -3:
                keyDown[17] = true;
                break;
            case -2:
                keyDown[16] = true;
                break;
            case -1:
                keyDown[15] = true;
                break;
            case 48:
                keyDown[0] = true;
                break;
            case 49:
                keyDown[1] = true;
                break;
            case 50:
                keyDown[2] = true;
                break;
            case 51:
                keyDown[3] = true;
                break;
            case 52:
                keyDown[4] = true;
                break;
            case 53:
                keyDown[5] = true;
                break;
            case 54:
                keyDown[6] = true;
                break;
            case 55:
                keyDown[7] = true;
                break;
            case 56:
                keyDown[8] = true;
                break;
            case 57:
                keyDown[9] = true;
                break;
            case 42:
                keyDown[10] = true;
                break;
            case 35:
                keyDown[11] = true;
                break;
        }
        // Each mapping holds the resulting command first, followed by the key slots that trigger it
        boolean anyRepeat = false;
        deckSearch:
        for (int[] track : GameResources.trackPaths) {
            int lastIdx = track.length - 1;
            for (int i = 0; i < lastIdx; i++) {
                if (keyDown[track[i + 1]]) {
                    deck = track[0];
                    anyRepeat = true;
                    break deckSearch;
                }
            }
        }
        // If no mapping matched, the lowest held slot from 0 to 11 becomes the command by itself.
        // Navigation keys that no mapping covers leave the command at -1.
        if (!anyRepeat) {
            for (int deckIdx = 0; deckIdx <= 11; deckIdx++) {
                if (keyDown[deckIdx]) {
                    deck = deckIdx;
                    break;
                }
            }
        }
        // While a progress phase runs, only command 1009 counts, and it requests a quit only in
        // phases 0 and 1. Every other key is dropped.
        if (pendingAction != -1) {
            if (deck == 1009) {
                switch (pendingAction) {
                    case 0:
                    case 1:
                        quitRequested = true;
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (!isGameScreen()) {
                if (screens != null) {
                    // Outside the game states the command is queued for the menu object to handle
                    // on its next pass, even when it is -1.
                    screens.queueCommand(deck);
                }
            } else {
                board.handleKey(deck);
            }
        }
    }

    /**
     * Any release clears all nineteen slots, not only the released key, so combined keys must be
     * pressed again.
     */
    public final void keyReleased(int i) {
        int j;
        for (j = 0; j < 19; j++) {
            keyDown[j] = false;
        }
        if (isGameScreen()) {

            // Game screens receive the raw released key code, not a slot index.
            board.showMessageIndex(i);
        } else if (screens != null) {
            screens.pauseInput();
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public final void resetScreenIndex() {
        // Empties the stack so the next showScreen or pushScreen starts again at slot 0.
        screenIndex = -1;
    }

    public final void resetSelection() {
        lastSelection = -1;
    }

    /**
     * Moves the stack top by delta; callers keep the result between -1 and 9.
     */
    public final void adjustStackIndex(int delta) {
        screenIndex = screenIndex + delta;
    }

    /**
     * Overwrites the top stack entry with this id and param; pushScreen has already moved up a
     * level when a new level is needed. Then it hands off to the screen object that owns this id
     * and, for menus, restores a saved selection.
     */
    public final void showScreen(int screenIdx, int param, int position) {
        // An empty stack is treated as slot 0, so the screen still has an entry.
        if (screenIndex <= -1) {
            screenIndex = 0;
        }
        screenStack[screenIndex][0] = screenIdx;
        screenStack[screenIndex][1] = param;

        boolean hasPosition = true;
        screenId = screenIdx;
        switch (screenIdx) {
            case STATE_MAIN_MENU:
                screens.showSplash();
                break;
            case STATE_SAVE_MENU:
            case STATE_GAME_MENU:
            case STATE_EXTRAS_MENU:
                screens.showMainScreen(screenIdx, param);
                break;
            case STATE_PLAYING:
              	// The game screen has no menu selection, so any position passed in is ignored.
              	hasPosition = false;
               	board.startGame(param);
               	break;
            case STATE_TITLE_SCREEN:
            case STATE_HELP_SCREEN:
            case STATE_ABOUT_SCREEN:
            case STATE_SCORES_SCREEN:
            case STATE_ANIMATION_SCREEN:
            case STATE_GENERAL_OPTIONS:
            case STATE_GAMEPLAY_OPTIONS:
            case STATE_SPEED_OPTIONS:
                screens.showSettingsScreen(screenIdx, param);
                break;
            // Ids 20 to 25 have no named constant but go to the same options screen as the
            // STATE_OPTIONS ids.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                screens.showOptionsScreen(screenIdx, param);
                break;
            case STATE_INFO_HINT:
            case STATE_INFO_SCORING:
            case STATE_INFO_CONTROLS:
            case STATE_INFO_ADVANCED:
                screens.showScreen(screenIdx, param);
                break;
            case STATE_OPTIONS_SOUND:
            case STATE_OPTIONS_BACKGROUND:
            case STATE_OPTIONS_ANIM:
            case STATE_OPTIONS_FACES:
                screens.showOptionsScreen(screenIdx, param);
                break;
            default:
                new StringBuffer().append("Unknown screen id=").append(screenIdx).toString();
                // An unknown id gives up the current stack level and only repaints.
                adjustStackIndex(-1);
                repaint();
                serviceRepaints();
                return;
        }
        // The menu's selection is set after pauseInput, so the returning menu opens on the item
        // that was saved.
        if (hasPosition && position != -1) {
            screens.pauseInput();
            screens.selectedItem = position;
        }
    }

    /**
     * Starts a progress phase. It records the phase, resets the bar and paints it once over
     * backImage. quitRequested is then cleared so only keys pressed during the phase count.
     * totalSteps must not be zero, because paint divides by progressTotal.
     */
    public final void startProgress(int totalSteps, int phase) {
        pendingAction = phase;
        progressStep = 0;
        progressTotal = totalSteps;
        loadingVisible = true;
        progressActive = true;
        repaint();
        serviceRepaints();
        progressActive = false;
        quitRequested = false;
    }

    /**
     * Moves the bar one step and repaints it. It returns true when a quit was requested, and the
     * caller must then abandon the work. The check runs both before and after the paint.
     */
    public final boolean advanceProgress() {
        if (quitRequested) {
            return true;
        }
        if (loadingVisible) {
            progressStep++;
            progressActive = true;
            repaint();
            serviceRepaints();
            // The yield lets the event thread deliver a key press, which may set quitRequested
            // before the second check.
            Thread.yield();
            progressActive = false;
        }
        if (quitRequested) {
            return true;
        }
        return false;
    }

    /**
     * Adds a (from, to, flags) triple to the main list, or to the temp list when useTempMoves is
     * set. Each list holds 75 entries, and callers keep the counts below that.
     */
    public static final void recordMove(int fromRow, int toRow, int flags) {
        if (!instance.useTempMoves) {
            moveSrc[moveCount] = fromRow;
            moveDst[moveCount] = toRow;
            moveExtra[moveCount] = flags;
            moveCount++;
        } else {
            tempSrc[tempCount] = fromRow;
            tempDst[tempCount] = toRow;
            tempExtra[tempCount] = flags;
            tempCount++;
        }
    }

    public static final void saveMoveMark() {
        // Marks how long the main list should be when restoreMoveMark runs next.
        savedMoveCount = moveCount;
    }

    public static final void markReset() {
        resetMarked = true;
    }

    /**
     * run calls this at the end of every pass. It cuts the main list back to the mark and empties
     * the temp list. For example, a mark of 4 with 9 recorded moves drops back to 4.
     */
    public static final void restoreMoveMark() {
        moveCount = savedMoveCount;
        tempCount = 0;
        // After markReset the mark itself also goes back to 0, so the following pass clears the
        // whole main list.
        if (resetMarked) {
            savedMoveCount = 0;
            resetMarked = false;
        }
    }

    /**
     * Copies the temporary moves from startPile up to endPile into the main move history, starting at startRow.
     */
    public static final void restoreMoves(int startRow, int startPile, int endPile) {
        // startRow moves forward with each copy, so endPile minus startPile entries are written.
        // moveCount is not changed.
        for (int i = startPile; i < endPile; i++) {
            moveSrc[startRow] = tempSrc[i];
            moveDst[startRow] = tempDst[i];
            moveExtra[startRow] = tempExtra[i];
            startRow++;
        }
    }

    public static final GameScreen getBoard() {
        return board;
    }

    public static final GameResources getAssets() {
        return assets;
    }

    public static final SolitaireEngine getNavigator() {
        return navigator;
    }

    public static final GameMenuScreen getScreens() {
        return screens;
    }

    public static final long currentTime() {
        // Returns the activeTime total that run builds up.
        return activeTime;
    }

/**
 * Main game loop that manages state transitions and screen updates.
 */
public final void run() {
    // The counter starts from zero on every start, and assets exists before the first paint.
    activeTime = 0;
    assets = new GameResources();

    try {
        while (running) {
            // Stamped at the top of every pass for frame pacing and activeTime.
            frameStart = System.currentTimeMillis();

            switch (screenId) {
                case STATE_LOADING:
                    assets = new GameResources();
                    assets.loadImageGroup(3);
                    pendingAction = 0;
                    loading = true;

                    boolean isQuitRequested = false;
                    // Plays up to 47 intro frames of about 50 ms each, drawn by paint's loading
                    // branch. The assignment in the condition keeps the quit flag that ended the
                    // loop.
                    while (loadStep < 47 && (isQuitRequested = quitRequested) == false) {
                        repaint();
                        serviceRepaints();
                        loadStep++;
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                        }
                    }

                    // A quit during the intro saves the record and leaves the app.
                    if (isQuitRequested) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    loading = false;
                    assets.releaseEndImages();
                    // Fall through to initialization
                case STATE_TITLE:
                    // Clears the back buffer to black, which the progress bar is drawn over.
                    drawHeader(false);
                    // Phase 0, so key 1009 can still cancel startup. The step total is 15 plus the
                    // first two level sizes plus 2.
                    startProgress(15 + GameResources.levelSizes[0] + GameResources.levelSizes[1] + 1 + 1, 0);

                    // Initialize defaults
                    soundEnabled = true;
                    autoMoves = false;
                    tipsOn = false;
                    undoEnabled = false;
                    gameRuleOption = true;
                    hintOn = false;
                    largeCards = false;
                    timerOn = true;
                    vibrate = true;
                    drawCount = 1;
                    autoSaveOn = true;
                    showHints = false;
                    cardsFaceUp = true;
                    selectedLevel = 0;
                    resetGameState();

                    hasRecord = true;
                    // When no record could be read, the defaults are saved at once so the next
                    // start finds a record.
                    if (!accessRecordStore(0)) {
                        accessRecordStore(1);
                    }

                    // Each advanceProgress after a subsystem is built lets a quit cancel startup;
                    // stopGame saves before the exit.
                    if (advanceProgress()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    screens = new GameMenuScreen();
                    if (advanceProgress()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    navigator = new SolitaireEngine(this);
                    if (advanceProgress()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    // The board is built after the menu object and the engine and is the last
                    // subsystem created in this sequence.
                    board = new GameScreen(this);
                    if (advanceProgress()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    // loadSounds and initLayout returning true is treated as a cancel, the same
                    // way a quit is.
                    if (new SoundManager().loadSounds()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    if (screens.initLayout()) {
                        stopGame();
                        midlet.exitApp();
                        return;
                    }

                    // Ends the startup phase: paint can now show menus, pendingAction goes back to
                    // -1 and the startup images are released.
                    showBoard = true;
                    pendingAction = -1;
                    assets.releaseSvznImages();
                    break;
                case STATE_MAIN_MENU:
                    // After the splash update control falls into the default case, so the splash
                    // also handles keys and queued commands.
                    screens.updateSplash();
                    // Fall through
                default:
                    screens.handleKeys();
                    screens.replayCommands();
                    break;
                case STATE_PLAYING:
                case STATE_RESTART_PROMPT:
                case STATE_HINT_PROMPT:
                case STATE_END_PROMPT:
                    // While a progress phase is active, each pass redraws the header with
                    // background and advances the board one step, offsetting the target by
                    // ROW_COUNT in altMode. continue skips pacing, so the next step starts at
                    // once.
                    if (animating) {
                        drawHeader(true);
                        screens.hideOverlay();
                        activeTime += System.currentTimeMillis() - frameStart;
                        // false means the steps are done: the phase ends and handleQuitRequest
                        // decides whether to leave the game screen.
                        if (!board.advanceTo(altMode ? selectedPile + ROW_COUNT : selectedPile)) {
                            animating = false;
                            showBoard = true;
                            pendingAction = -1;
                            if (!handleQuitRequest()) {
                                board.runFrames(0);
                                GameScreen.globalFlag = false;
                                // Restarts the frame clock so this pass's sleep does not count the
                                // loading work.
                                frameStart = System.currentTimeMillis();
                            } else {
                                continue;
                            }
                        } else {
                            animating = true;
                            continue;
                        }
                    } else {
                        board.runFrames(0);
                    }
                    break;
                case STATE_PAUSED:
                    if (animating) {
                        screens.hideOverlay();
                        // In the paused state the phase does no steps; it starts the tutorial for
                        // the chosen pile within one pass.
                        board.startTutorial(selectedPile);
                        board.runFrames(0);
                        animating = false;
                        showBoard = true;
                        pendingAction = -1;
                        GameScreen.globalFlag = false;
                        if (handleQuitRequest()) {
                            continue;
                        }
                    } else {
                        board.runFrames(0);
                    }
                    break;
            }

            // Every pass ends by cutting the move lists back to the saved mark.
            restoreMoveMark();
            frameCount++;
            if (frameCount > 10000) {
                frameCount = 0;
            }
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - frameStart;
            // Pads each pass to 60 ms; a pass that took 25 ms sleeps 35.
            if (elapsed < 60) {
                Thread.sleep(60 - elapsed);
            }
            // Time spent while the pause menu is shown is left out of activeTime.
            if (!board.pauseMenuShown) {
                activeTime += System.currentTimeMillis() - frameStart;
            }
            // While another screen is current the loop waits here, checking every 200 ms.
            while (Top12Solitaire.display.getCurrent() != this) {
                Thread.sleep(200);
            }
        }
    } catch (Exception ex) {
    }
    // Reached when running is cleared or any exception ends the loop.
    midlet.exitApp();
}

/**
 * Draws the backdrop behind the progress bar into the back buffer, with the level caption while playing.
 */
private final void drawHeader(boolean drawBackground) {
    // Draws into the back buffer only; paint copies it when the progress bar is shown.
    int centerX = width / 2;
    if (drawBackground) {
        // Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
        assets.loadImage(20).draw(backGraphics, centerX, height / 2, 3);
        GameMenuScreen.drawFrame(backGraphics, 0, 0, width, height, 1);
    } else {
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, width, height);
    }

    int edgeMargin = GameMenuScreen.edgeMargin;
    // Anchor 40 is BOTTOM|RIGHT, so the image sits in the bottom-right corner inside the margin.
    assets.loadImage(39).draw(backGraphics, width - edgeMargin, GameMenuScreen.footerY, 40);

    BitmapFont titleFont = assets.getFonts()[3];
    // Text starts 5 pixels below the progress bar, which is one frame of image 0 tall and starts
    // at topY.
    int boxY = topY + assets.loadImage(0).frameHeight;
    int textY = boxY + 5;

    if (screenId == STATE_PLAYING) {
        // Anchor 17 is TOP|HCENTER, which centres the text horizontally on the x value.
        titleFont.drawAlignedText(backGraphics, GameResources.getString(204), centerX, textY, 17);

        Sprite frameSprite = assets.loadImage(21);
        Sprite iconSprite = assets.loadImage(30);
        int iconX = width / 2;
        int iconY = GameMenuScreen.listY + (frameSprite.frameHeight - iconSprite.frameHeight) / 2;
        // The frame index is the chosen pile, or the selected level when no pile is chosen.
        iconSprite.drawAnchored(backGraphics, iconX, iconY, selectedPile != -1 ? selectedPile : selectedLevel, 17);

        // Removing the centring offset gives back listY, so the caption sits one pixel below the
        // full frame.
        textY = iconY - (frameSprite.frameHeight - iconSprite.frameHeight) / 2 + frameSprite.frameHeight + 1;
        // The game's name is string 12 plus the same index used for the icon frame.
        titleFont.drawAlignedText(backGraphics, GameResources.getString(12 + (selectedPile != -1 ? selectedPile : selectedLevel)), iconX, textY, 17);
    }
}

/**
 * Renders the canvas graphics based on the active screen state.
 * Draws the intro animation, the progress bar, or the menus and board.
 */
public final void paint(Graphics g) {
    // Draws one of three things: the intro while loading, the progress bar over the back buffer
    // while progressActive, or the menus or board once showBoard is set.
    if (!loading) {
        if (progressActive) {
            g.drawImage(backImage, width / 2, height / 2, 3);

            Sprite barSprite = assets.loadImage(1);
            // The bar is 71.59% of the width. On a 176-pixel screen: 176*7159/10000 = 125, start x
            // is (176-125)/2 = 25, and step 10 of 40 fills 125*10/40 = 31.
            int barWidth = width * 7159 / 10000;
            int barStartX = (width - barWidth) / 2;
            int segLen = barWidth * progressStep / progressTotal;
            int frameHeight = barSprite.frameHeight;

            // Each bar is three tiles from one sprite: a 2-pixel left cap from source x 0, a
            // middle stretched from x 2, and a right cap from x 4. Sprite 1 is drawn empty first
            // and sprite 0 fills over it.
            barSprite.drawTiled(g, barStartX - 2, topY, 2, frameHeight, 0, 0, 2, frameHeight);
            barSprite.drawTiled(g, barStartX, topY, barWidth, frameHeight, 2, 0, 2, frameHeight);
            barSprite.drawTiled(g, barStartX + barWidth, topY, 2, frameHeight, 4, 0, 2, frameHeight);

            if (segLen > 0) {
                barSprite = assets.loadImage(0);
                barSprite.drawTiled(g, barStartX - 2, topY, 2, frameHeight, 0, 0, 2, frameHeight);
                barSprite.drawTiled(g, barStartX, topY, segLen, frameHeight, 2, 0, 2, frameHeight);
                barSprite.drawTiled(g, barStartX + segLen, topY, 2, frameHeight, 4, 0, 2, frameHeight);
                if (screenId != STATE_PLAYING) {
                    // The marker's x is barStartX + (2*segLen + barWidth/2)/3. With segLen 31 and
                    // barWidth 125 that is 25 + (62 + 62)/3 = 66.
                    assets.loadImage(44).draw(g, barStartX + (segLen * 2 + barWidth / 2) / 3, topY + 4, 3);
                }
            }
            if (screenId != STATE_PLAYING) {
                int y1 = topY + frameHeight + 15;
                assets.loadImage(45).draw(g, 27, y1, 20);
                Sprite dotSprite = assets.loadImage(46);
                // One cycle covers 20 steps: progressStep/5 mod 4 gives 0 to 3 dots. Step 13 gives
                // 2 dots, at x 102 and 97.
                int activeDots = progressStep / 5;
                int dotsOffset = activeDots % 4;
                for (int i = dotsOffset; i > 0; i--) {
                    dotSprite.draw(g, 92 + 5 * i, y1 + 7, 20);
                }
            }
        } else if (showBoard) {
            if (!isGameScreen()) {
                screens.render(g);
            } else {
                board.renderBoard(g);
            }
        }
    } else {
        // White is set once for whichever intro fill below runs.
        g.setColor(0x00FFFFFF);
        // Frames 0 to 19 repaint the whole screen. Image 50 drops in from y -22, image 48 slides
        // right from x -53, and image 49 slides left from the right edge. At frame 10 image 50 is
        // at y -11.
        if (loadStep < 20) {
            g.fillRect(0, 0, width, height);
            // Screens taller than 140 pixels place the sliding images lower, at 40 instead of 27.
            int offsetY = height > 140 ? 40 : 27;
            assets.loadImage(50).draw(g, 0, 22 * loadStep / 20 - 22, 20);
            assets.loadImage(48).draw(g, 69 * loadStep / 20 - 53, offsetY, 20);
            assets.loadImage(49).draw(g, -76 * loadStep / 20 + width, offsetY, 20);
        } else if (loadStep < 27) {
            // Frames 20 to 26 redraw only the bottom 12-pixel strip, and image 47 (anchor 33,
            // BOTTOM|HCENTER) rises. Frame 26 puts its bottom at height - 36/7 = height - 5. Later
            // frames draw nothing.
            g.fillRect(0, height - 12, width, 12);
            assets.loadImage(47).draw(g, 64, height - (loadStep - 20) * 6 / 7, 33);
        }
    }
}

    /**
     * Set by markReset and cleared by the next restoreMoveMark, which then also zeroes
     * savedMoveCount.
     */
    private static boolean resetMarked;
    /**
     * Chooses which list recordMove writes to; recordMove reads it through instance.
     */
    public static boolean useTempMoves;
    /**
     * moveSrc, moveDst and moveExtra are parallel 75-entry arrays filled up to moveCount.
     */
    public static int[] moveSrc = new int[75];
    public static int[] moveDst = new int[75];
    public static int[] moveExtra = new int[75];
    /**
     * tempSrc, tempDst and tempExtra form the temp list, filled up to tempCount and emptied by
     * restoreMoveMark.
     */
    public static int[] tempExtra = new int[75];
    public static int moveCount;
    public static int tempCount;
    /**
     * Length that restoreMoveMark cuts the main list back to.
     */
    public static int savedMoveCount;
    /**
     * Reset when run starts and read through currentTime.
     */
    public static long activeTime; // Sum of time during which game is running
    public static int[] tempSrc = new int[75];
    public static int[] tempDst = new int[75];
    /**
     * In altMode the board's advanceTo target is offset by ROW_COUNT and a quit goes to the
     * scoring info screen.
     */
    public boolean altMode;
    /**
     * One shared generator used by randomInt and randomRange.
     */
    public static Random random = new Random();
}
