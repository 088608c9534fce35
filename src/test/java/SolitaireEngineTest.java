import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The twelve games' tables (src/res/games.txt, read from res/const.dat) run on SolitaireEngine: a
 * game starts as the program starts it (SolitaireCanvas.selectItem, the board's piles, a seeded
 * deal), a legal move is taken and an illegal one refused, and a Klondike deal is played to the win.
 */
public class SolitaireEngineTest {
    // game, then a legal and an illegal move as {from pile, card index, to pile, to index (-1 top)}
    // on deal 7
    private static final int[][] MOVES = {
        { 0, 11, 5, 7, -1, 8, 2, 12, -1 },  // Klondike: QH onto KS; JC onto 9S
        { 1, 8, 6, 0, -1, 8, 5, 9, -1 },    // FreeCell: AC to a free cell; 6C with AC on it onto 9H
        { 2, 0, 26, 5, -1, 0, 21, 0, 25 },  // Pyramid: KS discarded; 4C with 7S (adds up to 11)
        { 3, 6, 3, 4, -1, 6, 2, 4, -1 },    // Yukon: 2S with the three cards on it onto 3H; JD onto 3H
        { 4, 8, 5, 2, -1, 6, 5, 2, -1 },    // Stalactites: 4C onto foundation 3H; JD onto 3H
        { 5, 5, 0, 1, -1, 4, 0, 1, -1 },    // Aces Up: 9S discarded under TS; 8H with no higher heart
        { 6, 2, 4, 8, -1, 0, 4, 8, -1 },    // Golf: TC onto 9S; JS onto 9S
        { 7, 5, 1, 3, -1, 1, 3, 7, -1 },    // Scorpion: 9D with the cards on it onto TD; AC onto 9S
        { 8, 5, 4, 1, -1, 2, 1, 6, -1 },    // Spiderette: AD onto 2C; KS onto QH
        { 9, 4, 51, 5, -1, 4, 51, 0, -1 },  // Sir Tommy: 9S to a waste pile; 9S to an empty foundation
        { 10, 5, 1, 7, -1, 5, 1, 4, -1 },   // Alaska: 3C with the cards on it onto 4C; 3C onto 3H
        { 11, 6, 1, 10, -1, 5, 0, 10, -1 }, // Six-Pile Klondike: 8D onto 9S; 7C onto 9S
    };
    private static final int[] PILE_COUNTS = { 13, 17, 6, 12, 15, 6, 9, 9, 9, 9, 12, 11 };

    private static SolitaireEngine deal(int game, long seed) throws Exception {
        SolitaireCanvas canvas = MidletHarness.start();
        // as GameScreen.advanceTo starts a game: the board takes the engine and the resources, the
        // canvas starts the engine's game, the board loads its images and lays out the piles;
        // then the seeded deal of GameScreen.restart
        set(GameScreen.class.getDeclaredField("level"), null, SolitaireCanvas.getNavigator());
        set(GameScreen.class.getDeclaredField("resources"), SolitaireCanvas.board, SolitaireCanvas.getAssets());
        canvas.selectItem(game);
        assertFalse(SolitaireCanvas.board.needsRestart());
        SolitaireCanvas.board.startGame(game);
        SolitaireEngine engine = SolitaireCanvas.getNavigator();
        SolitaireCanvas.random.setSeed(seed);
        engine.layoutCards(game);
        return engine;
    }

    private static void set(Field field, Object owner, Object value) throws Exception {
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static void play(SolitaireEngine engine, int from, int index, int to, int toIndex) throws Exception {
        engine.pushLinkedMove(from, index, to, toIndex);
        engine.solveAll();
        // the canvas clears the board's move events once a frame; leave it that frame
        MidletHarness.frames(2);
    }

    @Test
    public void everyGameDealsTakesALegalMoveAndRefusesAnIllegalOne() throws Exception {
        for (int[] m : MOVES) {
            SolitaireEngine engine = deal(m[0], 7);
            assertEquals(PILE_COUNTS[m[0]], engine.pileTotal);
            for (int pile = 0; pile < engine.pileTotal; pile++) {
                int up = 0;
                for (int i = 0; i < engine.getPileCapacity(pile); i++)
                    if (engine.isCardRevealedAt(pile, i)) up++;
                assertEquals("game " + m[0] + " pile " + pile, engine.pileDeal[pile], engine.pileSize[pile]);
                assertEquals("game " + m[0] + " pile " + pile, engine.pileRunLen[pile], up);
            }
            assertFalse("game " + m[0], engine.canMoveCard(m[5], m[6], m[7], m[8]));
            assertTrue("game " + m[0], engine.canMoveCard(m[1], m[2], m[3], m[4]));
            int card = engine.pileCards[m[1]][m[2]];
            play(engine, m[1], m[2], m[3], m[4]);
            assertEquals("game " + m[0], m[3], engine.cardPile[card]);
            assertTrue(engine.cardRevealed[card]);
        }
    }

    @Test
    public void aKlondikeDealIsPlayedToTheWin() throws Exception {
        SolitaireEngine engine = deal(0, 17);
        // a card to a foundation; else the waste card or a run that uncovers a card onto a column;
        // else the stock is turned
        for (int step = 0; step < 300 && engine.evaluateMoves() != 1; step++) {
            engine.flushCache();
            if (!moveOnce(engine)) {
                if (engine.pileSize[0] > 0)
                    engine.tryHintFoundation(0);
                else
                    engine.tryHintWaste(1);
                engine.solveAll();
                MidletHarness.frames(2);
            }
        }
        assertEquals(1, engine.evaluateMoves());
        for (int pile = 2; pile <= 5; pile++)
            assertEquals(13, engine.pileSize[pile]);
    }

    private static boolean moveOnce(SolitaireEngine engine) throws Exception {
        for (int toColumn = 0; toColumn < 2; toColumn++)
            for (int from = 1; from <= 12; from++) {
                if (from >= 2 && from <= 5) continue;
                int top = engine.getTopIndex(from);
                for (int i = toColumn == 0 ? top : 0; i >= 0 && i <= top; i++) {
                    boolean below = i > 0 && engine.isCardRevealedAt(from, i - 1);
                    if (toColumn == 1 && from >= 6 && (below || i == 0 && engine.getCardValue(from, 0) == 13)) continue;
                    for (int to = toColumn == 0 ? 2 : 6; to <= (toColumn == 0 ? 5 : 12); to++)
                        if (engine.canMoveCard(from, i, to, -1)) {
                            play(engine, from, i, to, -1);
                            return true;
                        }
                    if (toColumn == 0) break;
                }
            }
        return false;
    }
}
