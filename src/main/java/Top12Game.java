import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Top-level game canvas extending FullCn.
 * Owns the subsystems, persists the settings and drives the main game loop.
 */
public final class Top12Game extends FullCn implements Runnable {

    
    /** Logical screen width in pixels. */
    public static int screenWidth = 176;
    
    /** Logical screen height in pixels. */
    public static int screenHeight = 204;
    
    /** Reference to midlet for lifecycle (exit). */
    public static Top12Solitaire midlet = null;
    
    /** Controller for the game screens. */
    public static InputController gameView = null;

    
    /** Menu screen controller, drives all non-game screens. */
    public static MenuScreen screenController = null;

    
    /** Sprite resource bank. */
    public static ResourceLoader imageBank = null;


    
    /** Table state; loads the layout for the selected card. */
    public static SolitaireState table = null;

    
    /** True while a deal is being loaded for the game screen. */
    public static boolean animating = false;
    
    /** True while main loop should keep running. */
    public static boolean running = true;
    
    /** True on loading screen when the user requests to cancel. */
    public static boolean cancelRequested;
    
    /** True once screens may be painted. */
    public static boolean ready = false;
    
    /** Global RNG used by gameplay routines. */
    public static Random random = new Random();
    
    /** Current main-loop frame counter. */
    public static int frameCounter;

    
    /** Accumulated time in the run loop, not counted while the game is paused. */
    public static long busyTimeMillis;
    
    /** Currently pressed keys (0-9 = digits, 10 = *, 11 = #, 12-18 = special keys). */
    public static boolean[] keyStates;
    
    /** Deal index chosen for the next game, or -1. */
    public int pendingIndex = -1;
    
    /** True when the second deal set (index + 12) is in use. */
    public boolean reverseMode = false;

    
    /** Number of queued events. */
    public static int queueSize;
    
    /** Queue size restored on each commit. */
    public static int queueMark;
    
    /** True when queueMark should be cleared on the next commit. */
    private static boolean queueMarkSet = false;
    
    /** Queued input IDs. */
    public static int[] queueIds = new int[75];
    
    /** Queued data arg 1. */
    public static int[] queueArgs1 = new int[75];
    /** Queued data arg 2. */
    public static int[] queueArgs2 = new int[75];
    
    /** True while we are in a "record" pass (collecting actions). */
    public static boolean recording = false;
    
    /** Current size of the record log. */
    public static int recordCount;
    
    /** Recorded IDs for replay. */
    public static int[] recordIds = new int[25];
    
    /** Recorded data args. */
    public static int[] recordArgs1 = new int[25];
    /** Recorded data args. */
    public static int[] recordArgs2 = new int[25];

    
    /** Currently selected deal card. */
    public int selectedCard;
    
    /**
     * This flag and the three below are the first fields written by writeState, in this order.
     */
    public boolean firstGame;
    
    public boolean wonLastGame;
    
    public boolean hintShown;
    
    public boolean undoAvailable;
    
    /** Sound enabled. */
    public boolean soundOn;
    
    /** Vibration enabled. */
    public boolean vibrateOn;
    
    /** Auto-play enabled. */
    public boolean autoPlay;
    
    /** Show timer in HUD. */
    public boolean showTimer;
    
    /** Show score in HUD. */
    public boolean showScore;
    
    /** Difficulty index (0-based). */
    public int difficulty;
    
    /** Card animations enabled. */
    public boolean animateCards;
    
    /** Confirm dialog on exit enabled. */
    public boolean confirmExit;
    
    /** Large font enabled. */
    public boolean largeFont;
    
    /** Last deal choice selected. */
    public int lastChoice;
    
    /** Total games played. */
    public int gamesPlayed;
    
    /** Best score achieved. */
    public int bestScore;
    
    /** Stored foundation tops (-1 for none). */
    public int[] foundationTops = new int[5];
    
    /** Wins per deal. */
    public int[] gamesWonByDeal = new int[12];
    
    /** Played counts per deal. */
    public int[] gamesPlayedByDeal = new int[12];
    
    /** Current streak. */
    public int streak;
    
    /** Last 20 game results (true=win). */
    public boolean[] winHistory = new boolean[20];
    
    /** Best time in milliseconds (-1 none). */
    public long bestTimeMillis;
    
    /** Total time in milliseconds. */
    public long totalTimeMillis;
    
    /** Moves counter. */
    public int movesMade;
    
    /** Undo count. */
    public int undoCount;
    
    /** Per-slot stock counts. */
    public int[] stockCounts = new int[5];
    
    /** Per-slot waste counts. */
    public int[] wasteCounts = new int[5];
    
    /** Serialized current board state. */
    public byte[] savedState = new byte[] { 0 };
    
    /** Record store ID for persisted game state (-1 for none). */
    public int recordId;
    
    /** Flag stored in the first record together with the record ID. */
    public boolean hasSaved;

    
    /** Current top-level screen ID. */
    public int currentScreenId;
    
    /** Current depth into screen stack (-1 = empty). */
    private int screenDepth;
    
    /** Screen stack: each entry holds [screenId, param, lastSelection]. */
    private int[][] screenStack = new int[10][3];

    
    /** Singleton game instance reference. */
    public static Top12Game instance = null;
    /** True while showing the loading progress bar. */
    public boolean loading;
    /** True when the loading panel draws the background image. */
    private boolean loadingWithBackground;
    /** True when rendering the loading panel. */
    private boolean drawingLoading;
    /** Total number of steps for the loading panel. */
    private int loadingSteps;
    /** Current loading progress. */
    private int loadingProgress;
    /** While not -1, the cancel key sets cancelRequested and other keys are ignored. */
    public static int loadingTimeoutFlag = -1;
    public static boolean sleepFlag;

    public static boolean debugMode;

    /**
     * Returns accumulated busy time.
     * @return busy time in millis
     */
    public static long getBusyTimeMillis() {
        return busyTimeMillis;
    }

    /**
     * Commit queue.
     */
    public static void commitQueue() {
        // Rolls the queue back to queueMark on every commit, so entries added since the last
        // restoreQueue call are dropped. The record log is emptied as well.
        queueSize = queueMark;
        recordCount = 0;
        // After markQueue the mark is kept for exactly this one commit and then reset to 0, so the
        // following commit empties the queue.
        if (queueMarkSet) {
            queueMark = 0;
            queueMarkSet = false;
        }
    }

    /**
     * Restore queue.
     */
    public static void restoreQueue() {
        // Keeps every event queued so far across the next commit.
        queueMark = queueSize;
    }

    /**
     * Mark queue.
     */
    public static void markQueue() {
        // Takes effect at the next commitQueue, not here.
        queueMarkSet = true;
    }

    /**
     * Load records.
     * @param baseIndex baseIndex param
     * @param startIndex startIndex param
     * @param endIndex endIndex param
     */
    public static void loadRecords(int baseIndex, int startIndex, int endIndex) {
        // Copies record entries startIndex..endIndex-1 into the queue from baseIndex on. queueSize
        // is not changed here.
        int destIndex = baseIndex;
        for (int srcIndex = startIndex; srcIndex < endIndex; destIndex++) {
            queueIds[destIndex] = recordIds[srcIndex];
            queueArgs1[destIndex] = recordArgs1[srcIndex];
            queueArgs2[destIndex] = recordArgs2[srcIndex];

            srcIndex++;
        }
    }

    /**
     * Enqueue record.
     * @param actionId actionId param
     * @param optionId optionId param
     * @param itemId itemId param
     */
    public static void enqueueRecord(int actionId, int optionId, int itemId) {
        // Outside a record pass, events go straight to the queue. During one they go to the record
        // log until loadRecords copies them. Neither index is checked: the queue holds 75 entries
        // and the log 25.
        if (!recording) {
            queueIds[queueSize] = actionId;
            queueArgs1[queueSize] = optionId;
            queueArgs2[queueSize] = itemId;
            queueSize++;
            return;
        }
        recordIds[recordCount] = actionId;
        recordArgs1[recordCount] = optionId;
        recordArgs2[recordCount] = itemId;
        recordCount++;
    }

    
    /** Sets the key state flag for the given key code. */
    private static void markAchievement(int keyCode) {
        // Key codes 48-57 map to slots 0-9, 42 to 10 and 35 to 11. Codes 22, 21, 20, 1, 6, 2 and 5
        // map to 12-18 in that order. Other codes set nothing. Slots stay set until KEYRELEASED
        // clears all of them, so several keys can be held at once.
        switch (keyCode) {
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            keyStates[keyCode - 48 + 0] = true;
            break;
        case 22:
            keyStates[12] = true;
            break;
        case 21:
            keyStates[13] = true;
            break;
        case 20:
            keyStates[14] = true;
            break;
        case 1:
            keyStates[15] = true;
            break;
        case 2:
            keyStates[17] = true;
            break;
        case 6:
            keyStates[16] = true;
            break;
        case 5:
            keyStates[18] = true;
            break;
        case 35:
            keyStates[11] = true;
            break;
        case 42:
            keyStates[10] = true;
            break;
        default:
            break;
        }
    }

    /**
     * Translates a key code to a game action using the key layout tables,
     * then falls back to the digit, * and # keys.
     * @param keyCode Java ME key code
     * @return game action code, or -1 if no mapping found
     */
    private int findAchievement(int keyCode) {
        // Marks the key before the lookup, so the scan also sees the key just pressed.
        markAchievement(keyCode);
        // Each layout row is [action, slot, slot, ...]. The first row with any pressed slot wins,
        // so row order sets priority. A row of length 1 never matches.
        for (int i = 0; i < ResourceLoader.keyLayouts.length; i++) {
            int[] row;
            int len = (row = ResourceLoader.keyLayouts[i]).length - 1;
            if (len >= 0) {
                for (int j = 0; j < len; j++) {
                    if (keyStates[row[j + 1]]) {
                        return row[0];
                    }
                }
            }
        }
        // Without a layout match, the lowest pressed slot among the digits, * and # is returned as
        // the action itself, e.g. key '7' gives 7.
        for (int i = 0; i <= 11; i++) {
            if (keyStates[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the random int.
     * @param maxExclusive maxExclusive param
     * @return computed value
     */
    public static int randomInt(int maxExclusive) {
        if (maxExclusive <= 0) {
            return 0;
        }
        // A non-positive bound returns 0. Otherwise the result is the absolute value reduced
        // modulo the bound.
        return Math.abs(random.nextInt()) % maxExclusive;
    }

    /**
     * Signum.
     * @param value value param
     * @return computed value
     */
    public static long signum(long value) {
        if (value < 0L) {
            return -1L;
        }
        if (value == 0L) {
            return 0L;
        }
        return 1L;
    }

    /**
     * Gets the random range.
     * @param minInclusive minInclusive param
     * @param maxInclusive maxInclusive param
     * @return computed value
     */
    public static int randomRange(int minInclusive, int maxInclusive) {
        // Both ends are inclusive: randomRange(3, 5) draws randomInt(3) + 3, giving 3-5. With min
        // greater than max the bound is not positive, and min is returned.
        return randomInt(maxInclusive - minInclusive + 1) + minInclusive;
    }

    /**
     * Gets the min int.
     * @param a a param
     * @param b b param
     * @return computed value
     */
    public static int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /**
     * Gets the max int.
     * @param a a param
     * @param b b param
     * @return computed value
     */
    public static int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Gets the abs int.
     * @param value value param
     * @return computed value
     */
    public static int absInt(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Checks whether two points are equal.
     * @param a a param
     * @param b b param
     * @return true if both coordinates match
     */
    public static boolean samePoint(int a[], int b[]) {
        if (a[0] == b[0] && a[1] == b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts src from dst.
     * @param dst dst param
     * @param src src param
     */
    public static void subtractPoint(int dst[], int src[]) {
        dst[0] -= src[0];
        dst[1] -= src[1];
    }

    /**
     * Copies src into dst.
     * @param dst dst param
     * @param src src param
     */
    public static void copyPoint(int dst[], int src[]) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    

    /**
     * Clear selectedcard.
     */
    public final void clearSelection() {
        selectedCard = -1;
    }

    /**
     * Selects a card and loads its layout.
     * @param cardId cardId identifier
     * @return computed value
     */
    public final int selectCard(int cardId) {
        clearSelection();
        selectedCard = cardId;
        table.loadLayout(cardId);
        return cardId;
    }

    

    /**
     * Defaults for a first run. resetStats also empties the statistics and the saved board.
     */
    private void initDefaults() {
        firstGame = true;
        wonLastGame = false;
        hintShown = false;
        undoAvailable = false;
        soundOn = true;
        vibrateOn = false;
        autoPlay = false;
        showTimer = true;
        showScore = true;
        difficulty = 1;
        animateCards = true;
        confirmExit = false;
        largeFont = true;
        lastChoice = 0;
        bestScore = 0;
        resetStats();
    }

    /**
     * Resets the statistics and the saved board.
     */
    public final void resetStats() {
        gamesPlayed = 0;
        for (int i = 0; i < 5; i++) {
            foundationTops[i] = -1;
        }
        movesMade = 0;
        bestTimeMillis = -1L;
        totalTimeMillis = 0L;
        undoCount = 0;
        for (int i = 0; i < 12; i++) {
            gamesPlayedByDeal[i] = 0;
            gamesWonByDeal[i] = 0;
        }
        streak = 0;
        for (int i = 0; i < 20; i++) {
            winHistory[i] = false;
        }
        clearSavedState();
        for (int i = 0; i < 5; i++) {
            stockCounts[i] = 0;
            wasteCounts[i] = 0;
        }
    }

    /**
     * Record win.
     * @param won won param
     */
    public final void recordWin(boolean won) {
        int total;
        // sumWinsByDeal adds the played counts. For the first 10 games, results fill slots 10-19
        // in order, so a total of 3 writes slot 13. After that the array shifts left and the
        // newest result lands in slot 19.
        if ((total = sumWinsByDeal()) < 10) {
            winHistory[10 + total] = won;
            return;
        }
        for (int i = 0; i < 19; i++) {
            winHistory[i] = winHistory[i + 1];
        }
        winHistory[19] = won;
    }

    /**
     * Sums the per-deal counters of gamesPlayedByDeal.
     * @return computed value
     */
    public final int sumWinsByDeal() {
        int total = 0;
        for (int i = 0; i < 12; i++) {
            total += gamesPlayedByDeal[i];
        }
        return total;
    }

    /**
     * Compute percent.
     * @param entry entry param
     * @return computed value
     */
    public final int winPercent(int entry) {
        int wins = 0;
        // entry picks a 10-slot window ending at 19 - entry: 0 covers slots 10-19 and 10 covers
        // 0-9. entry must stay within 0..10. The result is a multiple of 10, e.g. 7 wins gives 70.
        for (int i = 0; i < 10; i++) {
            if (winHistory[i + 10 - entry]) {
                wins++;
            }
        }
        int pct;
        return pct = wins * 100 / 10;
    }

    /**
     * Gets the count played slots.
     * @return computed value
     */
    public final int countPlayedSlots() {
        int count = 0;
        for (int i = 0; i < 12; i++) {
            // Counts deals won at least once, not deals played.
            if (gamesWonByDeal[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets the sum of history.
     * @return computed value
     */
    public final int sumHistory() {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += gamesWonByDeal[i];
        }
        return sum;
    }

    

    /**
     * Save game state.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            gameView.saveBoard(new DataOutputStream(baos));
            // savedState is replaced only after saveBoard completes. On an exception the previous
            // board stays.
            savedState = baos.toByteArray();
            baos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Load game state.
     */
    public final void loadState() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(savedState));
            gameView.loadBoard(dis);
            dis.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether savedstate has state.
     * @return true if state
     */
    public final boolean hasSavedState() {
        // An empty board is the single byte 0, so a saved board counts only when its first byte is
        // non-zero. savedState must never be empty, or this index throws.
        if (savedState[0] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clear savedstate.
     */
    public final void clearSavedState() {
        savedState = new byte[] { 0 };
    }

    /**
     * The field order is the stored format and must match readState exactly. writeByte keeps only
     * the low 8 bits, so difficulty, the stock and waste counts and the foundation tops must fit
     * in -128..127. -1 survives because readByte is signed.
     */
    private void writeState(DataOutputStream dos) throws Exception {
        dos.writeBoolean(firstGame);
        dos.writeBoolean(wonLastGame);
        dos.writeBoolean(hintShown);
        dos.writeBoolean(undoAvailable);
        dos.writeBoolean(soundOn);
        dos.writeBoolean(vibrateOn);
        dos.writeBoolean(autoPlay);
        dos.writeBoolean(showTimer);
        dos.writeBoolean(showScore);
        dos.writeByte(difficulty);
        dos.writeBoolean(animateCards);
        dos.writeBoolean(confirmExit);
        dos.writeBoolean(largeFont);
        int i;
        for (i = 0; i < 5; i++) {
            dos.writeByte(stockCounts[i]);
            dos.writeByte(wasteCounts[i]);
        }
        for (i = 0; i < 5; i++) {
            dos.writeByte(foundationTops[i]);
        }
        for (i = 0; i < 20; i++) {
            dos.writeBoolean(winHistory[i]);
        }
        dos.writeInt(gamesPlayed);
        dos.writeInt(bestScore);
        dos.writeInt(streak);
        for (i = 0; i < 12; i++) {
            dos.writeInt(gamesPlayedByDeal[i]);
            dos.writeInt(gamesWonByDeal[i]);
        }
        dos.writeLong(bestTimeMillis);
        dos.writeLong(totalTimeMillis);
        dos.writeInt(movesMade);
        dos.writeInt(undoCount);
        dos.writeInt(lastChoice);
        dos.writeInt(savedState.length);
        dos.write(savedState);
    }

    private void readState(DataInputStream dis) throws Exception {
        firstGame = dis.readBoolean();
        wonLastGame = dis.readBoolean();
        hintShown = dis.readBoolean();
        undoAvailable = dis.readBoolean();
        soundOn = dis.readBoolean();
        vibrateOn = dis.readBoolean();
        autoPlay = dis.readBoolean();
        showTimer = dis.readBoolean();
        showScore = dis.readBoolean();
        difficulty = dis.readByte();
        animateCards = dis.readBoolean();
        confirmExit = dis.readBoolean();
        largeFont = dis.readBoolean();
        int i;
        for (i = 0; i < 5; i++) {
            stockCounts[i] = dis.readByte();
            wasteCounts[i] = dis.readByte();
        }
        for (i = 0; i < 5; i++) {
            foundationTops[i] = dis.readByte();
        }
        for (i = 0; i < 20; i++) {
            winHistory[i] = dis.readBoolean();
        }
        gamesPlayed = dis.readInt();
        bestScore = dis.readInt();
        streak = dis.readInt();
        for (i = 0; i < 12; i++) {
            gamesPlayedByDeal[i] = dis.readInt();
            gamesWonByDeal[i] = dis.readInt();
        }
        bestTimeMillis = dis.readLong();
        totalTimeMillis = dis.readLong();
        movesMade = dis.readInt();
        undoCount = dis.readInt();
        lastChoice = dis.readInt();
        // The board is length-prefixed, and savedState is resized to the stored length.
        savedState = new byte[dis.readInt()];
        dis.read(savedState);
    }

    private void initRecordStore() {
        // Defaults go in first, so a missing or unreadable store still leaves valid settings.
        initDefaults();
        recordId = -1;
        hasSaved = true;
        try {
            recordId = -1;
            // A new store reports false and is filled at once with the defaults. Exceptions leave
            // the defaults in place.
            if (!loadFromRecordStore()) {
                saveToRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    private boolean saveToRecordStore() {
        return accessRecordStore(1);
    }

    private boolean loadFromRecordStore() {
        return accessRecordStore(0);
    }

    /**
     * synchronized keeps a load and a save on this instance from interleaving.
     */
    private synchronized boolean accessRecordStore(int cmd) {
        boolean ok = false;
        RecordStore rs = null;
        try {
            try {
                // Opening without create tells an existing store apart, and ok records that. Only
                // an existing store is read, so cmd 0 on a freshly created store returns false.
                rs = RecordStore.openRecordStore("SolitaireTop12Multipack", false);
                ok = true;
            } catch (Exception ex) {
                rs = RecordStore.openRecordStore("SolitaireTop12Multipack", true);
            }
            switch (cmd) {
            case 0:
                if (ok) {
                    // Record 1 holds the hasSaved flag and the ID of the record that holds the
                    // state.
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    hasSaved = dis.readBoolean();
                    // The ID is stored as one signed byte, so only IDs -1..127 round-trip.
                    recordId = dis.readByte();
                    dis.close();
                    if (recordId != -1) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
                        DataInputStream dis2 = new DataInputStream(bais);
                        readState(dis2);
                        bais.close();
                    }
                }
                break;
            case 1:
                // Record store IDs start at 1. A placeholder is added first to reserve record 1
                // for the header, so the state gets ID 2 or later.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(new byte[] { 0 }, 0, 1);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                writeState(dos);
                byte[] statData = baos.toByteArray();
                // The first save adds the state record and remembers its ID. Later saves overwrite
                // that record.
                if (recordId == -1) {
                    recordId = rs.addRecord(statData, 0, statData.length);
                } else {
                    rs.setRecord(recordId, statData, 0, statData.length);
                }
                baos.close();
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeBoolean(hasSaved);
                dos2.writeByte(recordId);
                byte[] statsData = baos2.toByteArray();
                try {
                    // A failed header write fails the save; the state record is already stored.
                    rs.setRecord(1, statsData, 0, statsData.length);
                } catch (Exception ex) {
                    throw ex;
                }
                baos2.close();
                break;
            default:
                break;
            }
            rs.closeRecordStore();
            // For a save, reaching this point means success even when the store had to be created.
            if (cmd != 0) {
                ok = true;
            }
        } catch (Exception ex) {
            new StringBuffer().append("Read or Write  (cmd=").append(cmd).append(")").toString();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            ok = false;
        }
        if (ok) {
            new StringBuffer().append("Prefs command finished: ").append(cmd).toString();
        } else {
            new StringBuffer().append("PREFS COMMAND FAILED! ").append(cmd).toString();
        }
        return ok;
    }

    

    private void resetSelection() {
        currentScreenId = 0;
        screenDepth = -1;
    }

    /**
     * Gets the current screen.
     * @return computed value
     */
    public final int getCurrentScreen() {
        // An empty stack gives 0.
        if (screenDepth != -1) {
            return screenStack[screenDepth][0];
        }
        return 0;
    }

    /**
     * Navigate to a top-level screen.
     * @param screenId screen to show
     * @param arg extra argument (e.g. deal number, screen-specific data)
     * @param returnTo selection to restore, or -1
     */
    public final void showScreen(int screenId, int arg, int returnTo) {
        // showScreen replaces the top stack entry and does not push. An empty stack gets entry 0.
        if (screenDepth <= -1) {
            screenDepth = 0;
        }
        screenStack[screenDepth][0] = screenId;
        screenStack[screenDepth][1] = arg;
        currentScreenId = screenId;
        boolean needsClear = true;
        switch (screenId) {
        // No list selection is restored for the game screen.
        case 6:
            gameView.startGame(arg);
            needsClear = false;
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            screenController.openListScreen(screenId, arg);
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            screenController.openTextScreen(screenId);
            break;
        case 30:
        case 31:
        case 32:
        case 33:
            screenController.openDealScreen(screenId, arg);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            screenController.openMenuScreen(screenId, arg);
            break;
        // An unknown ID drops one stack level and only repaints.
        default:
            new StringBuffer().append("Unknown screen id=").append(screenId).toString();
            moveStack(-1);
            repaint();
            serviceRepaints();
            return;
        }
        // Clears the pending key state before restoring the saved selection.
        if (needsClear && returnTo != -1) {
            screenController.onKeyReleased();
            screenController.selectedIndex = returnTo;
        }
    }

    private void saveScreenState() {
        // Game screens 6-9 store -1, so popping back restores no selection. Screen 13 also stores
        // its selected slot as the argument, so it reopens at that slot.
        if (currentScreenId == 6 || currentScreenId == 7 || currentScreenId == 8 || currentScreenId == 9) {
            screenStack[screenDepth][2] = -1;
        } else {
            screenStack[screenDepth][2] = screenController.selectedIndex;
            if (screenController.screenId == 13) {
                screenStack[screenDepth][1] = screenController.selectedSlot;
            }
        }
    }

    /**
     * Push screen.
     * @param screenId screen to show
     * @param arg extra argument (e.g. deal number, screen-specific data)
     * @param saveScroll save the current selection before navigating
     */
    public final void pushScreen(int screenId, int arg, boolean saveScroll) {
        // Saves the selection of the current top before moving up. The stack holds 10 levels, so
        // nesting must stay below that.
        if (screenDepth != -1) {
            if (saveScroll) {
                saveScreenState();
            }
            screenDepth++;
        } else {
            screenDepth = 0;
        }
        showScreen(screenId, arg, -1);
    }

    /**
     * Pop screen.
     * @param restoreSelection restore selection from stack frame
     */
    public final void popScreen(boolean restoreSelection) {
        // Re-shows the entry below the top. Popping at depth 0 would index -1, so at least two
        // levels must be present.
        screenDepth--;
        showScreen(screenStack[screenDepth][0], screenStack[screenDepth][1],
                restoreSelection ? screenStack[screenDepth][2] : -1);
    }

    /**
     * Reset live stack.
     */
    public final void resetStack() {
        screenDepth = -1;
    }

    /**
     * Shift the screen stack by the given delta.
     * @param delta positive to push, negative to pop
     */
    public final void moveStack(int delta) {
        screenDepth += delta;
    }

    

    /**
     * Creates the canvas and launches the main game loop thread.
     * @param midlet parent midlet
     */
    public Top12Game(Top12Solitaire midlet) {
        // Sprites draw into a screen-sized off-screen image.
        setFullScreenMode(true);
        PngSprite.defaultImage = Image.createImage(screenWidth, screenHeight);
        PngSprite.targetGraphics = PngSprite.defaultImage.getGraphics();
        instance = this;
        Top12Game.midlet = midlet;
        running = true;
        animating = false;
        ready = false;
        pendingIndex = -1;
        // 19 slots, matching indices 0-18 set by markAchievement.
        keyStates = new boolean[19];
        frameCounter = 0;
        resetSelection();
        // Started last, so run sees every field set. currentScreenId 0 makes the first iteration
        // do the startup loading.
        new Thread(this).start();
    }

    /**
     * Displays a full-screen "please wait" panel with a progress bar.
     * @param steps total number of progress steps (used with checkCancelled)
     * @param allowCancel if true, draws the background image behind the bar
     * @param timeoutMode value for loadingTimeoutFlag; -1 ignores the cancel key
     */
    public final void showLoading(int steps, boolean allowCancel, int timeoutMode) {
        // paint draws the loading panel only while drawingLoading is set. serviceRepaints finishes
        // painting before the flag is cleared, so ordinary repaints never show the panel.
        System.gc();
        loadingTimeoutFlag = timeoutMode;
        loadingProgress = 0;
        // steps must be positive, because paintLoading divides by it.
        loadingSteps = steps;
        loadingWithBackground = allowCancel;
        loading = true;
        drawingLoading = true;
        repaint();
        serviceRepaints();
        drawingLoading = false;
        // A cancel request from before this call is discarded.
        cancelRequested = false;
    }

    /**
     * Checks cancelrequested and advances the loading progress.
     * @return true if cancelrequested
     */
    public final boolean checkCancelled() {
        if (cancelRequested) {
            return true;
        }
        if (loading) {
            // Each call is one step. More calls than steps make the bar run past its frame.
            loadingProgress++;
            drawingLoading = true;
            repaint();
            serviceRepaints();
            drawingLoading = false;
        }
        return cancelRequested;
    }

    private void paintLoading(Graphics g) {
        PngSprite.clipSaved = false;
        if (loadingWithBackground) {
            if (ResourceLoader.sprites[33] != null) {
                ResourceLoader.getSprite(33).draw(g, screenWidth / 2, screenHeight / 2, 3);
                MenuScreen.drawPanel(g, 0, 0, screenWidth, screenHeight, 1);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Sprite 2 is drawn unless compact mode is on and startup on screen 0 is over.
        if (!PngSprite.compactMode || currentScreenId == 0) {
            ResourceLoader.getSprite(2).draw(g, MenuScreen.margin, MenuScreen.footerY, 36);
        }
        PngSprite barFrame = ResourceLoader.getSprite(1);
        // The bar is 126 px wide and centred, so on a 176 px screen barX is 25.
        int barX = (screenWidth - 126) / 2;
        int barY = 115;
        // For example, 3 of 8 steps gives 126 * 3 / 8 = 47 px.
        int progressWidth = 126 * loadingProgress / loadingSteps;
        int barH = barFrame.height;
        // Drawn in three pieces: a 2 px left cap, a body at the bar width and a 2 px right cap,
        // taken from source columns 0, 2 and 4.
        barFrame.drawRegion(g, barX - 2, barY, 2, barH, 0, 0, 2, barH);
        barFrame.drawRegion(g, barX, barY, 126, barH, 2, 0, 2, barH);
        barFrame.drawRegion(g, barX + 126, barY, 2, barH, 4, 0, 2, barH);
        if (progressWidth > 0) {
            barFrame = ResourceLoader.getSprite(0);
            barFrame.drawRegion(g, barX - 2, barY, 2, barH, 0, 0, 2, barH);
            barFrame.drawRegion(g, barX, barY, progressWidth, barH, 2, 0, 2, barH);
            barFrame.drawRegion(g, barX + progressWidth, barY, 2, barH, 4, 0, 2, barH);
        }
        BitmapFont font = ResourceLoader.fonts[3];
        int textY = barY + (barFrame.height + 5);
        int cx = screenWidth / 2;
        font.drawAlignedText(g, ResourceLoader.getString(195), cx, textY, 17);
        System.gc();
        if (currentScreenId == 6 && loadingWithBackground) {
            cx = screenWidth / 2;
            // Shows the deal being loaded, falling back to the last chosen deal.
            int dealIdx = pendingIndex == -1 ? lastChoice : pendingIndex;
            PngSprite title = ResourceLoader.getSprite(20);
            title.drawFrame(g, cx, 29, dealIdx, 17);
            PngSprite subTitle = ResourceLoader.getSprite(24);
            textY = 29 - (subTitle.height - title.height) / 2 + subTitle.height;
            font.drawAlignedText(g, ResourceLoader.getString(1 + dealIdx), cx, textY, 17);
        }
    }

    
    /**
     * Render the current top-level screen.
     * @param g Graphics context to draw on
     */
    public final void paint(Graphics g) {
        if (drawingLoading) {
            paintLoading(g);
            System.gc();
            return;
        }
        // Until startup finishes the controllers are null, so nothing is painted.
        if (!ready) {
            return;
        }
        try {
            // Screens 6-9 and 2001 are drawn by the game view. All others are drawn by the menu
            // controller, and only when applyClip returns true.
            if (currentScreenId != 6 && currentScreenId != 7 && currentScreenId != 8 && currentScreenId != 9 && currentScreenId != 2001) {
                if (screenController.applyClip(g)) {
                    screenController.render(g);
                }
            } else {
                gameView.draw(g);
            }
        } catch (Exception ex) {
        }
    }

    
    /**
     * Routes a key-release event.
     * @param keyCode key code released
     */
    public final void KEYRELEASED(int keyCode) {
        // Any release clears every key slot, not just the released key.
        for (int i = 0; i < 19; i++) {
            keyStates[i] = false;
        }
        if (isGameScreen()) {
            gameView.keyReleased(keyCode);
            return;
        }
        if (screenController != null) {
            screenController.onKeyReleased();
        }
    }

    
    /**
     * Routes a key-press event: translates to action then dispatches.
     * @param keyCode Java ME key code
     */
    public final void KEYPRESSED(int keyCode) {
        int keyCode2 = findAchievement(keyCode);
        // While loadingTimeoutFlag is not -1, every key is swallowed. Action 1009 sets
        // cancelRequested only when the flag is 0 or 1.
        if (loadingTimeoutFlag != -1) {
            if (keyCode2 == 1009) {
                switch (loadingTimeoutFlag) {
                case 1:
                    cancelRequested = true;
                    break;
                case 0:
                    cancelRequested = true;
                    break;
                default:
                    break;
                }
                return;
            }
            return;
        }
        if (isPaused()) {
            return;
        }
        if (isGameScreen()) {
            InputController.keyPressed(keyCode2);
            return;
        }
        if (screenController != null) {
            // The menu gets both the translated action and the raw key code.
            screenController.queueKey(keyCode2, keyCode);
        }
    }

    /**
     * The same screen set that paint sends to the game view.
     */
    private boolean isGameScreen() {
        if (currentScreenId == 6 || currentScreenId == 7 || currentScreenId == 8 || currentScreenId == 9 || currentScreenId == 2001) {
            return true;
        }
        return false;
    }

    private static boolean isPaused() {
        return false;
    }

    
    /**
     * Called when the canvas is shown again.
     */
    public final void showNotify() {
        if (screenController != null) {
            screenController.needsRedraw = true;
        }
        if (gameView != null) {
            gameView.needsRedraw = true;
        }
    }

    
    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        loadingWithBackground = false;
        InputController.onHide();
        // Pauses only a running game on screen 6 with no dialog and no in-game menu open.
        if (currentScreenId == 6 && !gameView.isFinished() && !gameView.dialogOpen
                && gameView.menuIndex == -1) {
            gameView.pauseRequested = true;
        }
    }

    /**
     * Saves the settings and exits.
     */
    public final void shutdown() {
        // Settings are written before the loop is stopped and the midlet quits.
        saveToRecordStore();
        running = false;
        midlet.quit();
    }

    private boolean handleBack() {
        // Runs after a deal has loaded. On cancel, the game view is deactivated and the user is
        // sent back. true tells the loop to skip the rest of this iteration.
        if (cancelRequested) {
            gameView.setActive(false);
            if (screenController.screenId != 2) {
                // In reverse mode, deal screen 31 reopens with the same deal. Otherwise the
                // cancelled deal becomes lastChoice and screen 3 opens.
                if (reverseMode) {
                    showScreen(31, pendingIndex, -1);
                } else {
                    if (pendingIndex != -1) {
                        lastChoice = pendingIndex;
                    }
                    showScreen(3, -1, -1);
                }
            } else {
                // From screen 2, the stack is cleared and screen 2 is reopened.
                resetStack();
                showScreen(2, 0, -1);
            }
            return true;
        }
        return false;
    }

    
    /**
     * Main loop.
     */
    public final void run() {
        busyTimeMillis = 0L;
        while (running) {
            try {
                long thisTime = System.currentTimeMillis();
                switch (currentScreenId) {
                case 0:
                    // Startup order is sprites, stored settings, the controllers, sounds and then
                    // game assets. Each loader returns true on failure, which quits.
                    imageBank = new ResourceLoader();
                    if (imageBank.loadSprites()) {
                        shutdown();
                        return;
                    }
                    initRecordStore();
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    screenController = new MenuScreen();
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    table = new SolitaireState(this);
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    gameView = new InputController(this);
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    if (imageBank.loadSounds()) {
                        shutdown();
                        return;
                    }
                    if (InputController.loadAssets()) {
                        shutdown();
                        return;
                    }
                    ResourceLoader.getSprite(33);
                    ResourceLoader.getSprite(42);
                    ResourceLoader.getSprite(43);
                    ResourceLoader.getSprite(44);
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    if (checkCancelled()) {
                        shutdown();
                        return;
                    }
                    // ready is set only after the first menu screen exists, so paint never reaches
                    // a null controller. Setting loadingTimeoutFlag to -1 lets keys through again.
                    showScreen(4, -1, -1);
                    ready = true;
                    loadingTimeoutFlag = -1;
                    break;
                case 1:
                    // After 3 s without input on screen 1, event 18 is queued, again every frame
                    // until lastActionTime changes.
                    if (System.currentTimeMillis() - screenController.lastActionTime > 3000L) {
                        enqueueRecord(18, 0, 0);
                    }
                // Case 1 has no break, so the menu work below also runs for screen 1.
                default:
                    screenController.handleKeyRepeat();
                    if (MenuScreen.keyReleased) {
                        screenController.onKeyReleased();
                    }
                    screenController.processEvents();
                    break;
                case 2001:
                    if (animating) {
                        // The first frame after a deal is requested restores it. Later frames only
                        // update.
                        gameView.restoreDeal(pendingIndex);
                        gameView.update();
                        animating = false;
                        ready = true;
                        loadingTimeoutFlag = -1;
                        InputController.dealLoading = false;
                        if (handleBack()) {
                            continue;
                        }
                    } else {
                        gameView.update();
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    if (gameView.refreshPending) {
                        gameView.refresh();
                    }
                    if (animating) {
                        // Indexes 12 and up select the second deal set.
                        int animId = reverseMode ? pendingIndex + 12 : pendingIndex;
                        ResourceLoader.stopSound();
                        // Time spent so far this frame is counted here, because continue skips the
                        // accounting at the end of the loop. Time inside loadDealStep is not
                        // counted.
                        busyTimeMillis += System.currentTimeMillis() - thisTime;
                        // loadDealStep returns true while steps remain. continue then runs the
                        // next step at once, with no commit, repaint or sleep.
                        if (gameView.loadDealStep(animId)) {
                            animating = true;
                            continue;
                        }
                        animating = false;
                        ready = true;
                        loadingTimeoutFlag = -1;
                        gameView.needsRedraw = true;
                        if (handleBack()) {
                            continue;
                        }
                        gameView.update();
                        InputController.dealLoading = false;
                        // Restarts frame timing so the deal loading neither shortens this frame's
                        // sleep nor adds to busy time.
                        thisTime = System.currentTimeMillis();
                    } else {
                        gameView.update();
                    }
                    break;
                }
                // A release recorded by InputController is handed to the game view on this thread.
                if (InputController.keyReleasePending) {
                    gameView.keyReleased(InputController.releasedKey);
                }
                commitQueue();
                frameCounter++;
                // Wraps to 0 after 10000, so the counter stays within 0..10000.
                if (frameCounter > 10000) {
                    frameCounter = 0;
                }
                repaint();
                serviceRepaints();
                long elapsed;
                // Targets 40 ms per frame, so a 15 ms frame sleeps 25 ms. A slow frame still
                // sleeps 10 ms.
                if ((elapsed = System.currentTimeMillis() - thisTime) < 40L) {
                    Thread.sleep(40L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
                // Busy time advances only while the game view is not paused, and it includes the
                // sleep.
                if (!gameView.paused) {
                    busyTimeMillis += System.currentTimeMillis() - thisTime;
                }
            } catch (Exception ex) {
            }
        }
        ResourceLoader.stopSoundLoop();
        midlet.quit();
    }
}
