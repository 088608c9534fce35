import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A game of the first variant (Klondike) played as a player plays it: keys go to
 * SolitaireCanvas.keyPressed/keyReleased, the canvas hands them to its board (GameScreen), and the
 * board moves the cards on SolitaireEngine. Piles: 0 stock, 1 waste, 2-5 foundations, 6-12 tableau.
 * One test also deals each of the twelve games from the game list, one wins a Golf deal.
 */
public class GameBoardTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -7, UNDO = '7';
    /** Set when playing() started the game from the menus. */
    private static boolean fresh;

    @Test
    public void gameOfVariantZeroIsDealt() throws Exception {
        SolitaireEngine e = playing();
        if (!fresh)
            newDeal();
        for (int p = 6; p <= 12; p++) {
            assertEquals(p - 5, e.pileSize[p]);
            for (int i = 0; i < e.pileSize[p]; i++)
                assertEquals(i == e.pileSize[p] - 1, e.cardRevealed[e.pileCards[p][i]]);
        }
        assertEquals(24, e.pileSize[0] + e.pileSize[1]);
        for (int p = 2; p <= 5; p++)
            assertEquals(0, e.pileSize[p]);
    }

    @Test
    public void legalMoveIsMadeAndIllegalPlaceRefused() throws Exception {
        int[] move = legalMove();
        SolitaireEngine e = SolitaireCanvas.getNavigator();
        int illegal = -1;
        for (int p = 6; p <= 12 && illegal == -1; p++)
            if (p != move[0] && !e.canMoveCard(move[0], move[1], p, -1))
                illegal = p;
        int[] before = sizes();

        pickUp(move[0]);
        // the cursor only visits places the card may go; put it on another pile as the arrows would
        SolitaireCanvas.board.selectSlot(illegal, -1, false, false);
        key(FIRE);
        waitForPlay();
        assertArrayEquals("refused: nothing moved", before, sizes());

        int to = makeMove(move);
        int moved = before[move[0]] - sizes()[move[0]];
        assertTrue(moved > 0);
        assertEquals(before[to] + moved, sizes()[to]);
        // the piles keep their look: a tableau pile stays fanned downwards (kind 1)
        assertEquals(1, SolitaireCanvas.board.ownerIds[move[0]]);
        if (to >= 6)
            assertEquals(1, SolitaireCanvas.board.ownerIds[to]);
    }

    @Test
    public void undoTakesTheMoveBack() throws Exception {
        int[] move = legalMove();
        int[][] before = cards();
        int score = SolitaireCanvas.board.runningScore;
        makeMove(move);
        assertFalse(java.util.Arrays.deepEquals(before, cards()));
        key(UNDO);
        waitForPlay();
        assertArrayEquals(before, cards());
        // the undo penalty is paid: the score ends no higher than before the move
        assertTrue("score " + SolitaireCanvas.board.runningScore, SolitaireCanvas.board.runningScore <= score);
    }

    @Test
    public void savedGameComesBackOnContinue() throws Exception {
        playing();
        final SolitaireCanvas c = SolitaireCanvas.instance;
        int[][] before = cards();
        key(PAUSE);
        mainMenu();
        assertTrue(c.canResume());
        // the main menu opens on Continue
        key(FIRE);
        waitForPlay();
        assertArrayEquals(before, cards());
    }

    @Test
    public void everyGameIsDealtFromTheGameList() throws Exception {
        playing();
        for (int game = 0; game < 12; game++) {
            key(PAUSE);
            mainMenu();
            startGame(game);
            // a key pressed during the deal puts the cards in place at once
            key(DOWN);
            waitForPlay();
            assertEquals(game, SolitaireCanvas.board.gameType);
            SolitaireEngine e = SolitaireCanvas.getNavigator();
            for (int p = game == 0 ? 2 : 0; p < e.pileTotal; p++)
                assertEquals("game " + game + ", pile " + p, e.pileDeal[p], e.pileSize[p]);
            // Klondike's draw-three deal starts with two cards of the stock turned onto the waste
            if (game == 0)
                assertEquals(e.pileDeal[0] + e.pileDeal[1], e.pileSize[0] + e.pileSize[1]);
        }
        key(PAUSE);
        mainMenu();
    }

    @Test
    public void aTallColumnWithCardsFaceDownStaysAboveTheFooter() throws Exception {
        SolitaireEngine e = playing();
        GameScreen b = SolitaireCanvas.board;
        // the last column (six cards face down, one face up) takes eleven of the stock's cards face up
        while (e.pileSize[12] < 18) {
            int card = e.pileCards[0][--e.pileSize[0]];
            e.pileCards[0][e.pileSize[0]] = -1;
            e.pileCards[12][e.pileSize[12]++] = card;
            e.cardPile[card] = 12;
            e.cardRevealed[card] = true;
        }
        b.layoutSlot(12, false);
        Field cellHeight = GameScreen.class.getDeclaredField("cellHeight");
        cellHeight.setAccessible(true);
        int last = b.ownerGrid[12][1][17] + cellHeight.getInt(null);
        newDeal();
        assertTrue("bottom " + last, last <= b.getFooterY() - b.choiceGrid[12][1]);
    }

    /** Golf's deal 4 won: the piles fired on in turn (0-6 columns, 7 the stock), every card home. */
    private static final int[] GOLF_WIN = { 7, 2, 7, 3, 7, 2, 1, 5, 4, 6, 1, 4, 6, 5, 6, 7, 4, 0, 4, 7, 1, 3, 2, 3, 1,
            1, 7, 0, 3, 0, 7, 2, 3, 7, 7, 7, 7, 7, 0, 6, 5, 5, 6, 7, 7, 0, 2, 5, 4, 7, 7 };

    @Test
    public void aWonGameGoesFromTheBannerThroughTheTallyAndMedalsToTheGameList() throws Exception {
        playing();
        key(PAUSE);
        mainMenu();
        startGame(6);
        waitForPlay();
        SolitaireCanvas c = SolitaireCanvas.instance;
        final GameScreen b = SolitaireCanvas.board;
        // the pause menu's Restart deal deals the board's seed again
        b.spawnInterval = 4;
        key(PAUSE);
        key(DOWN);
        key(FIRE);
        waitForPlay();
        int won = c.playsByType[6];
        final SolitaireEngine e = SolitaireCanvas.getNavigator();
        for (int pile : GOLF_WIN) {
            for (int i = 0; i < 3 && (b.hoverIndex == 7) != (pile == 7); i++)
                key(pile == 7 ? DOWN : UP);
            for (int i = 0; i < 7 && b.hoverIndex != pile; i++)
                key(pile < b.hoverIndex ? LEFT : RIGHT);
            assertEquals(pile, b.hoverIndex);
            // each move puts one card onto the foundation (pile 8)
            final int cards = e.pileSize[8] + 1;
            key(FIRE);
            waitFor(new MidletHarness.Condition() {
                public boolean holds() {
                    return e.pileSize[8] == cards;
                }
            });
            if (e.evaluateMoves() != 1) {
                waitForPlay();
                // a tip that opens on the way is closed with fire
                if (b.stateCode == 3)
                    key(FIRE);
            }
        }
        // the win banner; fire starts the tally, fire finishes it, fire shows each medal won in
        // turn, then the game list
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return b.stateCode == 4;
            }
        });
        key(FIRE);
        assertEquals(0, b.stateCode);
        // the tally's speed part: the game's row value 2 times 10000 over the seconds of play
        int row = SolitaireCanvas.screens.getLabelId(6) * 5;
        assertEquals(GameResources.rowTable[row + 2] * 10000 / Math.max(1L, b.lastFrameTime / 1000L), b.speedBonus);
        boolean medal = false;
        for (int i = 0; i < 10 && c.screenId != 3; i++) {
            key(FIRE);
            medal |= b.stateCode == 1;
        }
        assertTrue("a medal for the time", medal);
        assertEquals(3, c.screenId);
        assertEquals(won + 1, c.playsByType[6]);
        // back to the main menu for the tests that follow
        key(PAUSE);
    }

    /** Leaves the program on its main menu, out of the game, for the tests that follow. */
    @AfterClass
    public static void backToTitleMenu() throws Exception {
        if (SolitaireCanvas.instance != null && SolitaireCanvas.instance.screenId == 6) {
            key(PAUSE);
            mainMenu();
        }
    }

    /**
     * Pause menu (open) to the main menu: Resume, Restart deal, New deal, Sound, Main menu; up from
     * the first entry wraps to the last.
     */
    private static void mainMenu() throws Exception {
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return SolitaireCanvas.board.pauseMenuShown;
            }
        });
        key(UP);
        key(FIRE);
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return SolitaireCanvas.instance.screenId == 2;
            }
        });
    }

    /** The program in a game of variant 0, ready for input; from the main menu: Play, the first game. */
    private static SolitaireEngine playing() throws Exception {
        SolitaireCanvas c = SolitaireCanvas.instance;
        fresh = false;
        if (c == null || c.screenId == 1) {
            MidletHarness.start();
            key(FIRE);
        }
        if (SolitaireCanvas.instance.screenId == 2) {
            fresh = true;
            startGame(0);
        }
        waitForPlay();
        assertEquals(0, SolitaireCanvas.board.gameType);
        return SolitaireCanvas.getNavigator();
    }

    /** From the main menu: Play, the game in the game list, and past its tutorial on a first start. */
    private static void startGame(int game) throws Exception {
        if (SolitaireCanvas.instance.canResume())
            key(UP);
        key(FIRE);
        while (SolitaireCanvas.screens.optionIndex > game)
            key(LEFT);
        while (SolitaireCanvas.screens.optionIndex < game)
            key(RIGHT);
        key(FIRE);
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !SolitaireCanvas.animating;
            }
        });
        // the first game of a variant opens its tutorial; its right button starts the game
        if (SolitaireCanvas.instance.screenId == 2001) {
            key(RIGHT);
            key(FIRE);
        }
    }

    /** A move of the first movable card of a tableau pile to another tableau pile or a foundation. */
    private static int[] legalMove() throws Exception {
        for (int deal = 0; deal < 30; deal++) {
            SolitaireEngine e = playing();
            for (int from = 6; from <= 12; from++) {
                int card = SolitaireCanvas.board.findFirstMovable(from);
                for (int to = 2; to <= 12 && card != -1; to++)
                    if (to != from && e.canMoveCard(from, card, to, -1))
                        return new int[] { from, card, to };
            }
            newDeal();
        }
        throw new AssertionError("no deal with a move");
    }

    /** The pause menu's New deal: Resume, Restart deal, New deal, Sound, Main menu. */
    private static void newDeal() throws Exception {
        key(PAUSE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        playing();
    }

    /**
     * Picks the card up and puts it down where the arrow (up for a foundation) takes the cursor:
     * with a card held the cursor stops only where the card may go. Returns that pile.
     */
    private static int makeMove(int[] move) throws Exception {
        pickUp(move[0]);
        key(move[2] < 6 ? UP : RIGHT);
        int to = SolitaireCanvas.board.hoverIndex;
        assertTrue(to != move[0] && SolitaireCanvas.getNavigator().canMoveCard(move[0], move[1], to, -1));
        key(FIRE);
        waitForPlay();
        return to;
    }

    /** Cursor to the pile with the right arrow, then fire picks its first movable card up. */
    private static void pickUp(int pile) throws Exception {
        if (SolitaireCanvas.board.hoverIndex < 6)
            key(DOWN);
        for (int i = 0; i < 12 && SolitaireCanvas.board.hoverIndex != pile; i++)
            key(RIGHT);
        assertEquals(pile, SolitaireCanvas.board.hoverIndex);
        key(FIRE);
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return GameScreen.lastDrawn == 2;
            }
        });
    }

    private static void waitForPlay() throws Exception {
        waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                GameScreen b = SolitaireCanvas.board;
                return SolitaireCanvas.instance.screenId == 6 && !SolitaireCanvas.animating && GameScreen.lastDrawn == 1
                        && !b.pauseMenuShown && !b.hasActiveSprites() && b.playerScore == -1;
            }
        });
        frames(2);
    }

    private static int[] sizes() {
        SolitaireEngine e = SolitaireCanvas.getNavigator();
        int[] s = new int[e.pileTotal];
        System.arraycopy(e.pileSize, 0, s, 0, s.length);
        return s;
    }

    private static int[][] cards() {
        SolitaireEngine e = SolitaireCanvas.getNavigator();
        int[][] c = new int[e.pileTotal][];
        for (int p = 0; p < c.length; p++) {
            c[p] = new int[e.pileSize[p]];
            for (int i = 0; i < c[p].length; i++)
                c[p][i] = e.pileCards[p][i] * (e.cardRevealed[e.pileCards[p][i]] ? 1 : -1);
        }
        return c;
    }

    private static void key(int code) throws Exception {
        MidletHarness.press(code);
    }

    private static void frames(int n) throws Exception {
        MidletHarness.frames(n);
    }

    private static void waitFor(MidletHarness.Condition c) throws Exception {
        MidletHarness.waitFor(c);
    }
}
