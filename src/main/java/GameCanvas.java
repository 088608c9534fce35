/*
 * Runs a MIDP full-screen game canvas: one background thread runs the frame loop, draws into an
 * off-screen front buffer and shows it, while key events arrive on the system thread. The
 * constructor sets up the buffers and an empty screen stack, then starts the thread. The first
 * frame, with screenId 0, builds the resources, loads saved profiles from a RecordStore and
 * creates the menu, input, game and sound objects while drawing a loading bar. Later frames
 * dispatch on screenId, either to the game screen for ids 6-9 and 2001 or to the menu, then commit
 * the entry snapshot, repaint and sleep so each frame takes about 40 ms. Most state is held in
 * public static fields that other classes read. Options and statistics are saved per profile
 * through writeState/readState, with an index record in the same store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set from getWidth/getHeight in initGraphics and also copied into PakImage.imageWidth and
     * imageHeight; screenHeight follows the same rule.
     */
    public static int screenWidth = 0;

    public static int screenHeight = 0;

    public static Image backBuffer;
    public static Graphics backGraphics;

    /**
     * Every frame is drawn into this image by repaintCanvas while holding its lock, and paint
     * copies it to the display under the same lock, so paint never copies a frame that is only
     * partly drawn.
     */
    public static Image frontBuffer;
    public static Graphics frontGraphics;

    public static Top12Solitaire app = null;
    public static GameScreen gameScreen = null;
    public static MenuScreen menuScreen = null;

    public static ResourceManager resources = null;

    public static InputHandler inputHandler = null;
    public static SoundManager soundPlayer = null;

    /**
     * While true on a game screen id, run keeps calling the game's loading step each pass instead
     * of running normal frames.
     */
    public static boolean loading = false;
    /**
     * Loop condition of run; pauseGame clears it, after which run leaves its loop and calls
     * app.exitApp.
     */
    public static boolean running = true;

    /**
     * Set by keyPressed when action 1009 arrives while pendingAction is 0 or 1; tickLoading and
     * handleRestart read it to abort loading.
     */
    public static boolean exitRequested;

    /**
     * Until this is true, paintFrame draws only the loading screen and otherwise leaves the front
     * buffer untouched.
     */
    public static boolean ready = false;

    public static Random random = new Random();
    /**
     * Incremented once per finished frame and wrapped back to 0 after it passes 10000.
     */
    public static int frameCounter;

    /**
     * Accumulated milliseconds: full frame times (including the sleep) while the game timer is not
     * paused, plus time spent in game loading steps.
     */
    public static long elapsedTime;
    public static long frameStart;

    // Indices 0-9: digit keys, 10: star, 11: pound, 12-18: navigation and soft keys
    public static boolean[] keysDown;

    /**
     * -1 means no level chosen; paintLoading then shows lastScore as the level, and handleRestart
     * copies a chosen level into lastScore.
     */
    public int selectedLevel = -1;

    /**
     * When set, run passes 12 + selectedLevel to the game loader and handleRestart returns to
     * screen 31 instead of screen 3.
     */
    public boolean extendedMode = false;

    /**
     * Three parallel arrays of 75 entries (0x4b); pushStackEntry writes one triple at snapshotTop
     * when recording is off.
     */
    public static int[] stackA = new int[0x4b];
    public static int[] stackB = new int[0x4b];
    public static int[] stackC = new int[0x4b];

    /**
     * Parallel arrays of the same size, filled at recordTop while recording is on; copyStackRange
     * moves ranges of them into the stack arrays.
     */
    public static int[] recordA = new int[0x4b];
    public static int[] recordB = new int[0x4b];
    public static int[] recordC = new int[0x4b];

    public int currentMove;
    public boolean optionSound;
    public boolean optionMusic;
    public boolean optionHints;
    public boolean optionAutoMove;
    public boolean optionOneClick;
    public boolean optionLeftHand;
    public boolean optionShowTimer;
    public boolean optionLarge;
    public boolean firstRun;
    public int difficulty;
    public boolean optionTips;
    public boolean optionDebug;
    public boolean menuDirty;
    public int lastScore;
    public int moveCount;
    public int undoCount;
    /**
     * Five small values packed by packStackSlots into 3 bits each after adding one, so each must
     * lie in -1..6; -1 is the cleared value.
     */
    public int[] stackSlots = new int[5];
    /**
     * Twelve per-slot win totals, matched by playCounts; both are zeroed by resetGameState and
     * saved as ints.
     */
    public int[] winCounts = new int[12];
    public int[] playCounts = new int[12];
    public int hintCount;
    /**
     * Twenty results: the first ten games fill indices 10-19 in order, and later games shift the
     * array left and write index 19, so indices 10-19 are the latest ten once enough games exist.
     */
    public boolean[] winHistory = new boolean[20];
    public long startTime;
    public long totalTime;
    public int bestMoves;
    public int bestScore;
    /**
     * Written and read as single signed bytes, so a value outside -128..127 does not survive a
     * save and load unchanged.
     */
    public int[] scoreLow = new int[5];
    public int[] scoreHigh = new int[5];
    /**
     * Serialized game held in memory; hasSavedState treats a first byte of 0 as no saved game, and
     * {0} is the cleared form.
     */
    public byte[] savedState = { 0};
    /**
     * Five parallel profile slots in names, owners, record ids and dirty flags; profileCount of
     * them are in use.
     */
    public String[] profileNames;
    public String[] profileOwners;
    /**
     * RecordStore id of each profile's state record, or -1 before its first save.
     */
    public int[] profileRecords;
    /**
     * True when the profile has a state record in the store; accessRecordStore mode 2 uses this to
     * choose between loading and resetting.
     */
    public boolean[] profileDirty;
    public boolean soundOn;
    public boolean musicOn;
    public boolean profileChanged;
    public int activeProfile;
    public int profileCount;
    /**
     * Id of the screen shown: run and paintFrame send ids 6-9 and 2001 to the game screen and
     * every other id to the menu; 0 triggers start-up loading.
     */
    public int screenId;
    /**
     * Index of the top entry in screenStack, or -1 when the stack is empty.
     */
    private int screenDepth;
    /**
     * Up to ten entries of {screen id, argument, saved selection index}, the last one written by
     * saveScreenState.
     */
    private int[][] screenStack = new int[10][3];
    public static GameCanvas instance = null;

    /**
     * loadingActive, loadingFlag, loadingStep and loadingTotal drive the bar drawn by
     * paintLoading; drawLoading is true only around the repaint calls in startLoading and
     * tickLoading.
     */
    public boolean loadingActive;
    private boolean loadingFlag;
    private boolean drawLoading;
    private int loadingTotal;
    private int loadingStep;

    /**
     * Not -1 while a load started by startLoading is in progress; keyPressed then ignores every
     * action except 1009.
     */
    public static int pendingAction = -1;

    public static boolean paused;

    public static boolean debugFlag = false;

    public boolean hidden = false;
    /**
     * True from the start of a frame in run until after its repaint request.
     */
    public static boolean framePainting = false;

    public static final GameScreen getGameScreen() {
        return gameScreen;
    }

    public static final MenuScreen getMenuScreen() {
        return menuScreen;
    }

    public static final SoundManager getSoundPlayer() {
        return soundPlayer;
    }

    public static final ResourceManager getResources() {
        return resources;
    }

    public static final InputHandler getInputHandler() {
        return inputHandler;
    }

    public static final long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Called at the end of every frame: the current stackTop becomes the write index for
     * pushStackEntry and recordTop returns to 0. A pending restore resets stackTop only after it
     * is copied, so with stackTop 7 and a pending restore the result is snapshotTop 7 and stackTop
     * 0.
     */
    public static final void commitSnapshot() {
        snapshotTop = stackTop;
        recordTop = 0;
        if (restorePending) {
            stackTop = 0;
            restorePending = false;
        }
    }

    public static int snapshotTop;

    /**
     * Written here only by commitSnapshot and restoreSnapshot; pushStackEntry advances
     * snapshotTop, not this field.
     */
    public static int stackTop;

    private static boolean restorePending = false;

    /**
     * Moves stackTop back to the index saved by the last commitSnapshot (or advanced by pushes
     * since).
     */
    public static final void restoreSnapshot() {
        stackTop = snapshotTop;
    }

    public static final void markRestorePending() {
        restorePending = true;
    }

    /**
     * Copies record entries from srcStart up to but not including srcEnd into the stack arrays
     * starting at dest; for example, (4, 1, 3) copies record entries 1 and 2 into stack entries 4
     * and 5. If srcStart is not less than srcEnd, nothing is copied.
     */
    public static final void copyStackRange(int dest, int srcStart, int srcEnd) {
        int src = srcStart;
        int dst = dest;
        while (src < srcEnd) {
            stackA[dst] = recordA[src];
            stackB[dst] = recordB[src];
            stackC[dst] = recordC[src];
            src++;
            dst++;
        }
    }

    /**
     * The recording flag picks the destination: with it off the triple goes to the stack arrays at
     * snapshotTop, with it on to the record arrays at recordTop. Each of these indices advances by
     * one per call.
     */
    public static final void pushStackEntry(int a, int b, int c) {
        if (!recording) {
            stackA[snapshotTop] = a;
            stackB[snapshotTop] = b;
            stackC[snapshotTop] = c;
            snapshotTop++;
        } else {
            recordA[recordTop] = a;
            recordB[recordTop] = b;
            recordC[recordTop] = c;
            recordTop++;
        }
    }

    public static boolean recording = false;
    public static int recordTop;

    /**
     * Sets the keysDown entry for a raw key code: codes 48-57 are the characters '0'-'9' and map
     * to 0-9, 42 ('*') to 10, 35 ('#') to 11, and the listed negative codes to 12-18. Any other
     * code sets nothing. Entries stay set until keyReleased clears them all.
     */
    public final void markKeyBit(int keyCode) {
        switch (keyCode) {
            case -62:
                keysDown[18] = true;
                break;

            case -61:
                keysDown[17] = true;
                return;

            case -60:
                keysDown[16] = true;
                return;

            case -59:
                keysDown[15] = true;
                return;

            case -26:
                keysDown[14] = true;
                return;

            case -4:
                keysDown[13] = true;
                return;

            case -1:
                keysDown[12] = true;
                return;

            case 35:
                keysDown[11] = true;
                return;

            case 42:
                keysDown[10] = true;
                return;

            case 48:
                keysDown[0] = true;
                return;

            case 49:
                keysDown[1] = true;
                return;

            case 50:
                keysDown[2] = true;
                return;

            case 51:
                keysDown[3] = true;
                return;

            case 52:
                keysDown[4] = true;
                return;

            case 53:
                keysDown[5] = true;
                return;

            case 54:
                keysDown[6] = true;
                return;

            case 55:
                keysDown[7] = true;
                return;

            case 56:
                keysDown[8] = true;
                return;

            case 57:
                keysDown[9] = true;
                return;

            default:
                break;
        }
    }

    /**
     * Returns an action for the key: each KeyMap group holds the action at element 0 and keysDown
     * indices after it, and the first group with any of those indices set wins. Failing that, it
     * returns the lowest set index among 0-11 (digits, star, pound), or -1. Because entries
     * persist until release, a key still held can decide the result instead of the new one.
     */
    public final int mapKeyToAction(int keyCode) {
    
        markKeyBit(keyCode);
    
        for(int g = 0; g < KeyMap.keyGroups.length; ++g) {
            // A group of one element gives last 0, so its inner loop is skipped and that group can
            // never match.
            int last;
            if ((last = KeyMap.keyGroups[g].length - 1) >= 0)
                for(int k = 0; k < last; ++k) {
                    if (keysDown[KeyMap.keyGroups[g][k + 1]]) {
                        return KeyMap.keyGroups[g][0];
                    }
                }
        }
    
        for(int i = 0; i <= 11; ++i) {
            if (keysDown[i]) {
                return i;
            }
        }
    
        return -1;
    }

    /**
     * Unlike mapKeyToAction, this returns the lowest set index among all 19 entries, including the
     * navigation and soft-key entries 12-18, with no group mapping.
     */
    public final int findFirstKeyBit(int keyCode) {
        markKeyBit(keyCode);
        int length = keysDown.length;
        for (int i = 0; i < length; i++) {
            if (keysDown[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the absolute value of a random int modulo bound, so bound 6 gives 0..5; a negative
     * bound returns 0 and a bound of 0 reaches the modulo and throws ArithmeticException.
     */
    public static final int randomBelow(int bound) {
        if (bound < 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public static final long signum(long value) {
        if (value < 0L) {
            return -1L;
        }
        if (value == 0L) {
            return 0L;
        }
        return 1L;
    }

    /**
     * Inclusive at both ends: min 3 and max 5 call randomBelow(3), giving 0..2, then add 3 to give
     * 3..5.
     */
    public static final int randomInRange(int min, int max) {
        return randomBelow(max - min + 1) + min;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Compares only the first two elements of each array; subtractVector and copyVector below use
     * the same two-element form.
     */
    public static final boolean sameCell(int[] a, int[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }

    public static final void subtractVector(int[] target, int[] delta) {
        target[0] -= delta[0];
        target[1] -= delta[1];
    }

    public static final void copyVector(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    public final void resetMoveIndex() {
        currentMove = -1;
    }

    /**
     * Stores the move as current, passes it to the input handler and returns it unchanged.
     */
    public final int selectMove(int move) {
        resetMoveIndex();
        currentMove = move;
        inputHandler.setCurrent(move);
        return move;
    }

    /**
     * Factory option values and cleared statistics; initRecordStore applies these before reading
     * the store, so they remain when no stored data exists.
     */
    private final void initDefaults() {
        optionSound = true;
        optionMusic = false;
        optionHints = false;
        optionAutoMove = false;
        optionOneClick = true;
        optionLeftHand = false;
        optionShowTimer = false;
        optionLarge = true;
        firstRun = true;
        difficulty = 1;
        optionTips = true;
        optionDebug = false;
        menuDirty = true;
        lastScore = 0;
        undoCount = 0;
        resetGameState();
    }

    /**
     * Clears progress statistics, slots, history, scores and the saved game, but leaves the
     * options, lastScore and undoCount unchanged.
     */
    public final void resetGameState() {
        moveCount = 0;
        for (int i = 0; i < 5; i++) {
            stackSlots[i] = -1;
        }
        bestMoves = 0;
        startTime = -1L;
        totalTime = 0L;
        bestScore = 0;
        for (int i = 0; i < 12; i++) {
            playCounts[i] = 0;
            winCounts[i] = 0;
        }
        hintCount = 0;
        for (int i = 0; i < 20; i++) {
            winHistory[i] = false;
        }
        clearSavedState();
        for (int i = 0; i < 5; i++) {
            scoreLow[i] = 0;
            scoreHigh[i] = 0;
        }
    }

    /**
     * Uses the current total of playCounts as the number of games already counted: with 3 played
     * the result goes to index 13, and with 10 or more the history shifts left by one and the
     * result goes to index 19.
     */
    public final void pushWinHistory(boolean result) {
        int played;
        if ((played = sumPlayCounts()) < 10) {
            winHistory[10 + played] = result;
            return;
        }
        for (int i = 0; i < 19; i++) {
            winHistory[i] = winHistory[i + 1];
        }
        winHistory[19] = result;
    }

    public final int sumPlayCounts() {
        int total = 0;
        for (int slot = 0; slot < 12; slot++) {
            total += playCounts[slot];
        }
        return total;
    }

    /**
     * Counts wins in ten consecutive entries starting at 10 - window, so window 0 reads indices
     * 10-19 and window 10 reads 0-9; valid windows are 0..10. The count times 100 over 10 gives
     * whole tens, for example 7 wins gives 70.
     */
    public final int percentWon(int window) {
        int won = 0;
        for (int i = 0; i < 10; i++) {
            if (winHistory[i + 10 - window]) {
                won++;
            }
        }
        int percent;
        return percent = won * 100 / 10;
    }

    /**
     * Number of the twelve slots with at least one win.
     */
    public final int countNonZeroSlots() {
        int count = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (winCounts[slot] > 0) {
                count++;
            }
        }
        return count;
    }

    public final int sumWinCounts() {
        int total = 0;
        for (int slot = 0; slot < 12; slot++) {
            total += winCounts[slot];
        }
        return total;
    }

    /**
     * Packs slot 0 into the lowest 3 bits and slot 4 into the highest, storing each value plus one
     * in 15 bits in all. For slots {1, -1, 0, -1, -1} the loop builds 0, 0, 1, 8 and then 66.
     */
    public final short packStackSlots() {
        short packed = 0;
        for (int i = 4; i >= 0; i--) {
            short shifted;
            packed = (short) ((shifted = (short) (packed << 3)) | stackSlots[i] + 1);
        }
        return packed;
    }

    /**
     * Reverses packStackSlots: 66 gives 66&7=2, so 1; then 8&7=0, so -1; then 1&7=1, so 0; and the
     * two remaining zero groups give -1, -1.
     */
    public static final int[] unpackStackSlots(short packed) {
        int[] slots = new int[5];
        for (int i = 0; i < 5; i++) {
            slots[i] = (packed & 7) - 1;
            packed >>= 3;
        }
        return slots;
    }

    /**
     * Serializes the game screen into savedState; on any exception the assignment is skipped, so
     * the previous savedState stays.
     */
    public final void saveToBuffer() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            gameScreen.writeState(new DataOutputStream(stream));
            savedState = stream.toByteArray();
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Feeds savedState to the game screen's reader; exceptions are swallowed, leaving whatever the
     * reader had already applied.
     */
    public final void loadFromBuffer() {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedState));
            gameScreen.readState(stream);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Checks only the first byte, so the cleared {0} buffer reports no saved game.
     */
    public final boolean hasSavedState() {
        return savedState[0] != 0;
    }

    public final void clearSavedState() {
        savedState = new byte[] { 0};
    }

    /**
     * The stream has no tags, so this order must match readState field for field; a change to one
     * without the other makes every stored record misread. Bytes written with writeByte keep only
     * their low 8 bits, and savedState is length-prefixed so the reader knows how many bytes
     * follow.
     */
    public final void writeState(DataOutputStream stream) throws Exception {
        stream.writeBoolean(optionSound);
        stream.writeBoolean(optionMusic);
        stream.writeBoolean(optionHints);
        stream.writeBoolean(optionAutoMove);
        stream.writeBoolean(optionOneClick);
        stream.writeBoolean(optionLeftHand);
        stream.writeBoolean(optionShowTimer);
        stream.writeBoolean(optionLarge);
        stream.writeBoolean(firstRun);
        stream.writeByte(difficulty);
        stream.writeBoolean(optionTips);
        stream.writeBoolean(optionDebug);
        stream.writeBoolean(menuDirty);
        for (int i = 0; i < 5; i++) {
            stream.writeByte(scoreLow[i]);
            stream.writeByte(scoreHigh[i]);
        }
        for (int i = 0; i < 5; i++) {
            stream.writeByte(stackSlots[i]);
        }
        for (int i = 0; i < 20; i++) {
            stream.writeBoolean(winHistory[i]);
        }
        stream.writeInt(moveCount);
        stream.writeInt(undoCount);
        stream.writeInt(hintCount);
        for (int i = 0; i < 12; i++) {
            stream.writeInt(playCounts[i]);
            stream.writeInt(winCounts[i]);
        }
        stream.writeLong(startTime);
        stream.writeLong(totalTime);
        stream.writeInt(bestMoves);
        stream.writeInt(bestScore);
        stream.writeInt(lastScore);
        stream.writeInt(savedState.length);
        stream.write(savedState);
    }

    /**
     * Mirror of writeState in the same order; byte fields come back sign-extended, and savedState
     * is reallocated from the stored length before its bytes are read.
     */
    public final void readState(DataInputStream stream) throws Exception {
        optionSound = stream.readBoolean();
        optionMusic = stream.readBoolean();
        optionHints = stream.readBoolean();
        optionAutoMove = stream.readBoolean();
        optionOneClick = stream.readBoolean();
        optionLeftHand = stream.readBoolean();
        optionShowTimer = stream.readBoolean();
        optionLarge = stream.readBoolean();
        firstRun = stream.readBoolean();
        difficulty = stream.readByte();
        optionTips = stream.readBoolean();
        optionDebug = stream.readBoolean();
        menuDirty = stream.readBoolean();
        for (int i = 0; i < 5; i++) {
            scoreLow[i] = stream.readByte();
            scoreHigh[i] = stream.readByte();
        }
        for (int i = 0; i < 5; i++) {
            stackSlots[i] = stream.readByte();
        }
        for (int i = 0; i < 20; i++) {
            winHistory[i] = stream.readBoolean();
        }
        moveCount = stream.readInt();
        undoCount = stream.readInt();
        hintCount = stream.readInt();
        for (int i = 0; i < 12; i++) {
            playCounts[i] = stream.readInt();
            winCounts[i] = stream.readInt();
        }
        startTime = stream.readLong();
        totalTime = stream.readLong();
        bestMoves = stream.readInt();
        bestScore = stream.readInt();
        lastScore = stream.readInt();
        savedState = new byte[stream.readInt()];
        stream.read(savedState);
    }

    /**
     * Resets options, creates five empty profile slots and adds the first profile, named by string
     * 128 with an empty owner. It then loads the store, and if that reports failure (for example,
     * the store did not exist yet) writes the current defaults so the store and its index are
     * created. Exceptions end the method silently.
     */
    public final void initRecordStore() {
        initDefaults();
        profileNames = new String[5];
        profileOwners = new String[5];
        profileRecords = new int[5];
        profileDirty = new boolean[5];
        for (int i = 0; i < 5; i++) {
            profileRecords[i] = -1;
            profileDirty[i] = false;
            profileNames[i] = "";
            profileOwners[i] = "";
        }
        profileCount = 0;
        activeProfile = 0;
        soundOn = true;
        musicOn = true;
        profileChanged = true;
        try {
            StringTable[] strings;
            addProfile((strings = getResources().getStrings())[0].getString(128), "");
            if (!readRecords()) {
                writeRecords();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One record store holds everything: record 1 is the profile index and each profile's state
     * sits in the record whose id profileRecords gives.
     */
    private static final String STORE_NAME = "SolitaireTop12Multipack_1";

    public final boolean writeRecords() {
        return accessRecordStore(1, 0);
    }

    public final boolean readRecords() {
        return accessRecordStore(0, 0);
    }

    // mode 0: load, 1: save, 2: save current and switch to profile, 3: save into profile and reset
    private final synchronized boolean accessRecordStore(int mode, int profile) {
        boolean ok = false;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore(STORE_NAME, false);
                ok = true;
            } catch (Exception e) {
                store = RecordStore.openRecordStore(STORE_NAME, true);
                ok = false;
            }
            switch (mode) {
                case 0: // '\0'
                    if (ok) {
                        // Index layout: active profile byte, profile count byte, three booleans,
                        // then for each of the five slots a UTF name, a UTF owner and the record
                        // id as one byte.
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                        activeProfile = stream.readByte();
                        profileCount = stream.readByte();
                        soundOn = stream.readBoolean();
                        musicOn = stream.readBoolean();
                        profileChanged = stream.readBoolean();
                        for (int i = 0; i < 5; i++) {
                            profileNames[i] = stream.readUTF();
                            profileOwners[i] = stream.readUTF();
                            profileRecords[i] = stream.readByte();
                            // A profile read from the index is marked as having saved state only
                            // when its record id is not -1.
                            profileDirty[i] = profileRecords[i] != -1;
                        }
                        stream.close();
                        // Only the active profile's state is loaded; the other profiles' records
                        // are read when switching to them.
                        if (profileRecords[activeProfile] != -1) {
                            ByteArrayInputStream stream1 = new ByteArrayInputStream(store.getRecord(profileRecords[activeProfile]));
                            readState(new DataInputStream(stream1));
                            stream1.close();
                        }
                    }
                    break;

                case 1: // '\001'
                    {
                        // In a newly created store, this placeholder takes id 1 (the first id MIDP
                        // assigns), so the index record rewritten below always has id 1 and
                        // profile states get later ids.
                        if (store.getNumRecords() == 0) {
                            store.addRecord(new byte[] {0}, 0, 1);
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        writeState(new DataOutputStream(stream));
                        byte[] bs = stream.toByteArray();
                        // A profile's first save adds a record and keeps its new id; later saves
                        // overwrite that record in place.
                        if (profileRecords[activeProfile] == -1) {
                            profileRecords[activeProfile] = store.addRecord(bs, 0, bs.length);
                        } else {
                            store.setRecord(profileRecords[activeProfile], bs, 0, bs.length);
                        }
                        stream.close();
                        profileDirty[activeProfile] = true;
                        // The index is rewritten after the state so the new record id for a
                        // first-time profile is included.
                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                        DataOutputStream stream2;
                        (stream2 = new DataOutputStream(stream1)).writeByte(activeProfile);
                        stream2.writeByte(profileCount);
                        stream2.writeBoolean(soundOn);
                        stream2.writeBoolean(musicOn);
                        stream2.writeBoolean(profileChanged);
                        for (int i = 0; i < 5; i++) {
                            stream2.writeUTF(profileNames[i]);
                            stream2.writeUTF(profileOwners[i]);
                            stream2.writeByte(profileRecords[i]);
                        }
                        byte[] bs1 = stream1.toByteArray();
                        try {
                            // A failure to rewrite the index fails the save; the profile's state
                            // record has already been saved at this point.
                            store.setRecord(1, bs1, 0, bs1.length);
                        } catch (Exception e) {
                            throw e;
                        }
                        stream1.close();
                        break;
                    }

                case 2: // '\002'
                    {
                        // Saves the in-memory state to the active profile, then loads the target
                        // profile's record if it has one, or else clears statistics and undoCount
                        // while keeping the options. activeProfile itself is changed by the caller
                        // afterward.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        writeState(new DataOutputStream(stream));
                        byte[] bs = stream.toByteArray();
                        if (profileRecords[activeProfile] == -1) {
                            profileRecords[activeProfile] = store.addRecord(bs, 0, bs.length);
                        } else {
                            store.setRecord(profileRecords[activeProfile], bs, 0, bs.length);
                        }
                        stream.close();
                        profileDirty[activeProfile] = true;
                        if (profileDirty[profile]) {
                            ByteArrayInputStream stream1 = new ByteArrayInputStream(store.getRecord(profileRecords[profile]));
                            readState(new DataInputStream(stream1));
                            stream1.close();
                        } else {
                            undoCount = 0;
                            resetGameState();
                        }
                        break;
                    }

                case 3: // '\003'
                    {
                        // Writes the in-memory state into the target profile's record rather than
                        // the active one, then clears the in-memory statistics.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        writeState(new DataOutputStream(stream));
                        byte[] bs = stream.toByteArray();
                        if (profileRecords[profile] == -1) {
                            profileRecords[profile] = store.addRecord(bs, 0, bs.length);
                        } else {
                            store.setRecord(profileRecords[profile], bs, 0, bs.length);
                        }
                        stream.close();
                        profileDirty[profile] = true;
                        resetGameState();
                        break;
                    }

                default:
                    break;
            }
            store.closeRecordStore();
            store = null;
            if (mode != 0) {
                ok = true;
            }
        } catch (Exception e) {
            new StringBuffer().append("Read or Write  (cmd=").append(mode).append(")").toString();
            ok = false;
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        if (ok) {
            new StringBuffer().append("Prefs command finished: ").append(mode).toString();
        } else {
            new StringBuffer().append("PREFS COMMAND FAILED! ").append(mode).toString();
        }
        return ok;
    }

    /**
     * Fills slot profileCount with no state record yet and returns its index; with two profiles it
     * fills slot 2, returns 2 and leaves the count at 3.
     */
    public final int addProfile(String name, String owner) {
        profileNames[profileCount] = name;
        profileOwners[profileCount] = owner;
        profileDirty[profileCount] = false;
        profileRecords[profileCount] = -1;
        profileCount++;
        return profileCount - 1;
    }

    /**
     * Shifts later slots down over the removed one; the last used slot keeps a stale copy beyond
     * the new count. activeProfile moves down only when it was after the removed slot. The record
     * store itself is not touched here.
     */
    public final void removeProfile(int index) {
        for (int i = index; i < profileCount - 1; i++) {
            profileRecords[i] = profileRecords[i + 1];
            profileDirty[i] = profileDirty[i + 1];
            profileNames[i] = profileNames[i + 1];
            profileOwners[i] = profileOwners[i + 1];
        }
        if (activeProfile > index) {
            activeProfile--;
        }
        profileCount--;
    }

    /**
     * With save set, mode 3 first copies the current progress into the target's record and clears
     * memory; mode 2 then stores that cleared state under the old profile and loads the target, so
     * the progress moves to the new profile. Without save, mode 2 alone keeps the old profile's
     * progress and loads the target's own.
     */
    public final void selectProfile(int profile, boolean save) {
        if (profile != activeProfile) {
            if (save) {
                accessRecordStore(3, profile);
                profileChanged = true;
            }
            accessRecordStore(2, profile);
            activeProfile = profile;
        }
    }

    public final boolean isFirstProfile() {
        return activeProfile == 0;
    }

    /**
     * Returns the first slot whose name matches regardless of case, or -1.
     */
    public final int findProfile(String name) {
        for (int i = 0; i < profileCount; i++) {
            if (profileNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Empties the stack and sets screenId to 0, which makes the next run frame perform start-up
     * loading.
     */
    public final void resetScreenStack() {
        screenId = 0;
        screenDepth = -1;
    }

    /**
     * Returns the screen id stored in the top entry, or 0 for an empty stack.
     */
    public final int currentScreenArg() {
        return screenDepth != -1 ? screenStack[screenDepth][0] : 0;
    }

    /**
     * Overwrites the top stack entry with this screen rather than pushing, creating entry 0 when
     * the stack is empty, and then hands the argument to the matching menu or game method. An
     * unknown id still leaves its entry written, drops the depth by one and redraws. A
     * non-negative extra restores the menu selection, except for screen 6.
     */
    public final void showScreen(int screenId, int arg, int extra) {
        if (screenDepth <= -1) {
            screenDepth = 0;
        }
        screenStack[screenDepth][0] = screenId;
        screenStack[screenDepth][1] = arg;
        this.screenId = screenId;
        int showExtra = 1;
        switch (screenId) {
            case 2:
            case 3:
            case 4: // '\004'
                menuScreen.showScreen(screenId, arg);
                break;

            case 6: // '\006'
                gameScreen.startGame(arg);
                showExtra = 0;
                break;

            case 1: // '\001'
                menuScreen.showTitle();
                break;

            case 5: // '\005'
            case 34: // '"'
            case 35: // '#'
            case 36: // '$'
            case 37: // '%'
            case 38: // '&'
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
                menuScreen.showPanel(screenId, arg);
                break;

            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
                menuScreen.showFormScreen(screenId, arg);
                break;

            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
                menuScreen.showListScreen(screenId, arg);
                break;

            case 30: // '\036'
            case 31: // '\037'
            case 32: // ' '
            case 33: // '!'
                menuScreen.showBetScreen(screenId, arg);
                break;

            default:
                new StringBuffer().append("Unknown screen id=").append(screenId).toString();
                shiftScreenDepth(-1);
                repaintCanvas();
                return;
        }
        if (showExtra != 0 && extra != -1) {
            menuScreen.clearPointer();
            menuScreen.selectedIndex = extra;
        }
    }

    /**
     * Game screens store -1 as their selection; menu screens store the selected index, and menu
     * screen 13 also replaces the stored argument with its cursor position so popScreen reopens at
     * that spot.
     */
    public final void saveScreenState() {
        if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9) {
            screenStack[screenDepth][2] = -1;
        } else {
            screenStack[screenDepth][2] = menuScreen.selectedIndex;
            if (menuScreen.screenId == 13) {
                screenStack[screenDepth][1] = menuScreen.cursorPos;
            }
        }
    }

    /**
     * The current entry's selection is saved before the depth grows, so the new screen gets a
     * fresh entry above it.
     */
    public final void pushScreen(int screenId, int arg, boolean saveCurrent) {
        if (screenDepth != -1) {
            if (saveCurrent) {
                saveScreenState();
            }
            screenDepth++;
        } else {
            screenDepth = 0;
        }
        showScreen(screenId, arg, -1);
    }

    /**
     * Drops the top entry and re-shows the one below with its stored argument, restoring its saved
     * selection only when restoreExtra is set.
     */
    public final void popScreen(boolean restoreExtra) {
        screenDepth--;
        showScreen(screenStack[screenDepth][0], screenStack[screenDepth][1], restoreExtra ? screenStack[screenDepth][2] : -1);
    }

    /**
     * Unlike resetScreenStack, this keeps screenId as it is.
     */
    public final void clearScreenStack() {
        screenDepth = -1;
    }

    public final void shiftScreenDepth(int delta) {
        screenDepth += delta;
    }

    /**
     * The thread is started last so run sees the buffers and screenId 0, which makes its first
     * frame perform all start-up loading.
     */
    public GameCanvas(Top12Solitaire app) {
        setFullScreenMode(true);
        instance = this;
        GameCanvas.app = app;
        initGraphics();
        resetScreenStack();
        new Thread(this).start();
    }

    /**
     * Both screen-sized buffers and their Graphics are created here; a failure is swallowed and
     * leaves them unset. keysDown gets its 19 entries here before any key event can use it.
     */
    private final void initGraphics() {

        screenWidth = getWidth();

        screenHeight = getHeight();

        try {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            frontBuffer = Image.createImage(screenWidth, screenHeight);
            frontGraphics = frontBuffer.getGraphics();
        } catch (Exception e) {
        }

        PakImage.imageWidth = screenWidth;
        PakImage.imageHeight = screenHeight;

        running = true;
        loading = false;
        ready = false;
        selectedLevel = -1;

        keysDown = new boolean[19];
        frameCounter = 0;

    }

    /**
     * Records the action that keyPressed checks during loading and the bar totals, then draws the
     * first loading frame. drawLoading is set only around that repaint, so normal painting takes
     * over again afterward. exitRequested is cleared last so an abort starts fresh.
     */
    public final void startLoading(int total, boolean withBackground, int action) {
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        pendingAction = action;
        loadingStep = 0;
        loadingTotal = total;
        loadingFlag = withBackground;
        loadingActive = true;
        drawLoading = true;
        repaintCanvas();
        drawLoading = false;

        exitRequested = false;
    }

    /**
     * Advances the bar one step and redraws it. It returns true if an exit was requested, checked
     * both before and after the 10 ms sleep, so a key pressed on the event thread during the step
     * is seen.
     */
    public final boolean tickLoading() {
        if (exitRequested) {
            return true;
        }
        if (loadingActive) {
            loadingStep++;
            drawLoading = true;
            repaintCanvas();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            drawLoading = false;
        }
        if (exitRequested) {
            return true;
        }
        return false;
    }

    /**
     * The bar is 106 pixels wide, centered, at y 100, and filled in proportion to loadingStep:
     * with total 40 and step 10 the fill is 106*10/40 = 26 pixels. Image 1 draws the empty bar and
     * image 0 draws the filled part, each as a 2-pixel end piece, a body and another 2-pixel end
     * piece.
     */
    private final void paintLoading(Graphics graphics) {
        PakImage.clipEnabled = false;
        if (loadingFlag) {
            resources.loadImage(58).drawAt(graphics, screenWidth / 2, screenHeight / 2, 3);
            MenuScreen.drawBackdrop(graphics, 0, 0, screenWidth, screenHeight, 1);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        resources.loadImage(59).drawAt(graphics, screenWidth - MenuScreen.margin, MenuScreen.bottomMargin, 40);
        PakImage bar = resources.loadImage(1);
        int x = (screenWidth - 106) / 2;
        int segment = 0;
        int filled = 106 * loadingStep / loadingTotal;
        int barHeight = bar.frameHeight;
        bar.drawRegion(graphics, x - 2, 100, 2, barHeight, 0, 0, 2, barHeight);
        bar.drawRegion(graphics, x, 100, 106, barHeight, 2, 0, 2, barHeight);
        bar.drawRegion(graphics, x + 106, 100, 2, barHeight, 2 * 2, 0, 2, barHeight);
        if (filled > 0) {
            bar = resources.loadImage(0);
            bar.drawRegion(graphics, x - 2, 100, 2, barHeight, 0, 0, 2, barHeight);
            bar.drawRegion(graphics, x, 100, filled, barHeight, 2, 0, 2, barHeight);
            bar.drawRegion(graphics, x + filled, 100, 2, barHeight, 2 * 2, 0, 2, barHeight);
        }
        StringTable strings = resources.getStrings()[0];
        BitmapFont font = resources.getFonts()[3];
        // Text sits 5 pixels below the bar; after a fill, bar refers to image 0, so its frame
        // height is used.
        int textY = 100 + (5 + bar.frameHeight);
        int centerX = screenWidth / 2;
        font.drawAligned(graphics, strings.getString(195), centerX, textY, 17, 0);
        // When loading a game, draws the level picture and its name string (index 1 + level),
        // using selectedLevel or lastScore when no level is selected.
        if (screenId == 6) {
            int centerX2 = screenWidth / 2;
            int level;
            if (selectedLevel == -1) {
                level = lastScore;
            } else {
                level = selectedLevel;
            }
            PakImage levelImage;
            (levelImage = resources.loadImage(31)).drawFrame(graphics, centerX2, 28, level, 17);
            PakImage levelFrame = resources.loadImage(35);
            int labelY = 28 - (levelFrame.frameHeight - levelImage.frameHeight) / 2 + levelFrame.frameHeight;
            font.drawAligned(graphics, strings.getString(1 + level), centerX2, labelY, 17, 0);
        }
    }

    /**
     * Only copies the finished front buffer; all drawing happens in paintFrame through
     * repaintCanvas.
     */
    public final void paint(Graphics graphics) {
        synchronized (frontBuffer) {
            graphics.drawImage(frontBuffer, 0, 0, 0);
        }
    }

    /**
     * Exceptions from the game or menu painter are swallowed, so a failed frame leaves the front
     * buffer as far as it was drawn.
     */
    public final void paintFrame(Graphics graphics) {
        if (drawLoading) {
            paintLoading(graphics);
        } else {
            if (!ready) {
                return;
            }
            if (screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001) {
                try {
                    gameScreen.paintGame(graphics);
                } catch (Exception e) {
                    return;
                }
            } else {
                try {
                    menuScreen.paint(graphics);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Any release clears all 19 entries, so keys are not tracked separately once one is released.
     */
    public final void keyReleased(int keyCode) {
    
        for (int i = 0; i < 19; i++) {
            keysDown[i] = false;
        }
    
        if (isInGameScreen()) {
            gameScreen.releaseKey(keyCode);
        } else if (menuScreen != null) {
            menuScreen.clearPointer();
        }
    }

    /**
     * Ignored while hidden. During loading only action 1009 matters, setting exitRequested when
     * pendingAction is 0 or 1. Otherwise the action goes to the game screen on game ids or to the
     * menu, which also receives the raw key code.
     */
    public final void keyPressed(int keyCode) {
        try {
            if (hidden) {
                return;
            }
            int action = mapKeyToAction(keyCode);
            if (pendingAction != -1) {
                if (action == 1009) {
                    switch (pendingAction) {
                        case 0: // '\0'
                            exitRequested = true;
                            return;

                        case 1: // '\001'
                            exitRequested = true;
                            return;

                        default:
                            return;
                    }
                }
            } else if (handleCheatKey(action)) {
                return;
            } else if (isInGameScreen()) {
                gameScreen.pressKey(action);
            } else if (menuScreen != null) {
                menuScreen.setPointer(action, keyCode);
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Key pressed ").append(e).toString();
        }
    }

    private final boolean isInGameScreen() {
        return screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9 || screenId == 2001;
    }

    private final boolean handleCheatKey(int action) {
        int unused = 0;
        return false;
    }

    /**
     * Acts only on a change from hidden to shown: sound resumes outside game screens, the menu is
     * marked for redraw and the game's in-game menu flag is cleared.
     */
    public final void showNotify() {
        if (hidden) {
            hidden = false;
            if (soundPlayer != null && !isInGameScreen()) {
                soundPlayer.resume();
            }
            if (menuScreen != null) {
                menuScreen.needsRedraw = true;
            }
            if (gameScreen != null) {
                gameScreen.showMenu = false;
            }
        }
    }

    /**
     * Acts only on a change to hidden. On screen 6 with a game still running, not suspended, with
     * no pending action and its menu not already open, it opens the in-game menu and runs one game
     * frame. In every other case it clears the menu pointer.
     */
    public final void hideNotify() {
        if (!hidden) {
            hidden = true;
            if (soundPlayer != null) {
                soundPlayer.markForResume();
            }
            GameScreen game = getGameScreen();
            if (screenId != 6 || game.isGameOver() || gameScreen.suspended) {
                if (menuScreen != null) {
                    menuScreen.clearPointer();
                }
            } else {
                if (game.lastAction != -1 || game.showMenu) {
                    return;
                }
                game.showMenu = true;
                game.runFrame(0);
                return;
            }
        }
    }

    /**
     * Stops sound, suspends a game in progress, saves records and then clears running, which ends
     * run's loop and leads to app.exitApp.
     */
    public final void pauseGame() {
        if (soundPlayer != null) {
            soundPlayer.stopPlayback();
        }
        if (isInGameScreen()) {
            try {
                gameScreen.setSuspended(true);
            } catch (Exception e) {
            }
        }
        writeRecords();
        running = false;
    }

    /**
     * Runs only after an exit request during loading: unsuspends the game, returns to the proper
     * menu and starts sound 1. Menu screen 2 clears the stack and reshows 2, extended mode goes to
     * 31 with the level, and otherwise the level is kept in lastScore and screen 3 is shown.
     */
    private final boolean handleRestart() {
        if (exitRequested) {
            gameScreen.setSuspended(false);
            if (menuScreen.screenId != 2) {
                if (extendedMode) {
                    showScreen(31, selectedLevel, -1);
                } else {
                    if (selectedLevel != -1) {
                        lastScore = selectedLevel;
                    }
                    showScreen(3, -1, -1);
                }
            } else {
                clearScreenStack();
                showScreen(2, 0, -1);
            }
            soundPlayer.requestPlay(1, -1);
            return true;
        }
        return false;
    }

    public final void run() {
        elapsedTime = 0L;
        while (running) {
            try {
                // While hidden, the whole frame body is skipped, including the sleep and the
                // timing.
                if (hidden) {
                    continue;
                }
                frameStart = System.currentTimeMillis();
                framePainting = true;
                frameDone: {
                    switch (screenId) {
                        case 0: // '\0'
                            resources = new ResourceManager();
                            // The loading total counts every tickLoading step the start-up path
                            // makes, including the resource counts from ResourceManager.
                            startLoading(18 + ResourceManager.resCounts[0] + ResourceManager.resCounts[1] + 4 + 1, false, 0);
                            initRecordStore();
                            // Each check between construction steps lets an abort requested during
                            // loading save the records and quit the app at once.
                            if (tickLoading()) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            menuScreen = new MenuScreen();
                            if (tickLoading()) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            inputHandler = new InputHandler(this);
                            if (tickLoading()) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            gameScreen = new GameScreen(this);
                            if (tickLoading()) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            soundPlayer = new SoundManager();
                            // A true return from the sound or asset loaders is handled like an
                            // abort.
                            if (SoundManager.loadSounds(SoundManager.ALL)) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            if (menuScreen.loadAssets()) {
                                pauseGame();
                                app.exitApp();
                                return;
                            }
                            ready = true;
                            pendingAction = -1;
                            // Leaving through frameDone skips menu handling for this frame but
                            // still commits, repaints and sleeps.
                            break frameDone;

                        case 1: // '\001'
                            try {
                                menuScreen.playIntro();
                            } catch (Exception e) {
                                new StringBuffer().append("INTRO ").append(e).toString();
                            }
                            // This break leaves only the switch, so the intro frame also runs the
                            // menu pointer and tick handling below.
                            break;

                        case 6: // '\006'
                        case 7: // '\007'
                        case 8: // '\b'
                        case 9: // '\t'
                            // Each pass runs one loading step and uses continue, skipping commit,
                            // repaint and sleep until stepGame returns false. Time since the frame
                            // start is added to elapsedTime before each step.
                            if (loading) {
                                try {
                                    int levelArg = extendedMode ? 12 + selectedLevel : selectedLevel;
                                    getSoundPlayer().stopPlayback();
                                    elapsedTime += System.currentTimeMillis() - frameStart;
                                    if (gameScreen.stepGame(levelArg)) {
                                        loading = true;
                                        continue;
                                    } else {
                                        loading = false;
                                        ready = true;
                                    }
                                    pendingAction = -1;
                                    if (handleRestart()) {
                                        continue;
                                    }
                                    gameScreen.runFrame(0);
                                    GameScreen.quitFlag = false;
                                    // frameStart is reset so the time spent loading does not
                                    // shorten this frame's sleep.
                                    frameStart = System.currentTimeMillis();
                                    break frameDone;
                                } catch (Exception e) {
                                    break frameDone;
                                }
                            }
                            try {
                                gameScreen.runFrame(0);
                                break frameDone;
                            } catch (Exception e) {
                                new StringBuffer().append("gamePreDraw ").append(e).toString();
                            }
                            break frameDone;

                        case 2001:
                            if (loading) {
                                // Level 2001 loads in one call, unlike the stepwise load of ids
                                // 6-9.
                                gameScreen.loadLevel(selectedLevel);
                                gameScreen.runFrame(0);
                                loading = false;
                                ready = true;
                                pendingAction = -1;
                                GameScreen.quitFlag = false;
                                if (handleRestart()) {
                                    continue;
                                }

                            } else {
                                gameScreen.runFrame(0);
                            }
                            break frameDone;
                    }
                    // Reached for every id not handled above, including 1, so all menu screens
                    // share this per-frame pointer and tick handling.
                    try {
                        menuScreen.handlePointerRelease();
   
                    } catch (Exception e) {
                        new StringBuffer().append("Menu Key Controller ").append(e).toString();
                    }
                    try {
                        menuScreen.tick();
                    } catch (Exception e) {
                        new StringBuffer().append("MenuPreDraw ").append(e).toString();
                    }
                }
                commitSnapshot();
                frameCounter++;
                if (frameCounter > 10000) {
                    frameCounter = 0;
                }
                try {
                    // The front buffer is redrawn only while this canvas is the displayed screen.
                    if (Top12Solitaire.display.getCurrent() == this) {
                        repaintCanvas();
                    }
                } catch (Exception e) {
                    new StringBuffer().append("Paint ").append(e).toString();
                    e.printStackTrace();
                }
                framePainting = false;
                long elapsed;
                long sleepMs;
                // Frames aim at 40 ms: 12 ms of work sleeps 28 ms and 29 ms sleeps 11 ms, while 30
                // ms or more sleeps a fixed 10 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 30L) {
                    sleepMs = 40L - elapsed;
                } else {
                    sleepMs = 10L;
                }
                try {
                    Thread.sleep(sleepMs);
                } catch (Exception e) {
                }
                // The time measured from frameStart, sleep included, counts toward elapsedTime
                // only while the game timer runs.
                if (!gameScreen.timerPaused) {
                    elapsedTime += System.currentTimeMillis() - frameStart;
                }
                if (soundPlayer != null) {
                    try {
                        soundPlayer.startPlayback();
                    } catch (Exception e) {
                        new StringBuffer().append("Sounds tick ").append(e).toString();
                    }
                }
            } catch (Exception e) {
            }
        }
        app.exitApp();
    }

    public final void repaintCanvas() {
        // Draws the current frame into the front buffer, then asks for paint
        synchronized (frontBuffer) {
            // paintFrame chooses between the loading bar, the game and the menu.
            paintFrame(frontGraphics);
        }
        repaint();
    }

}
