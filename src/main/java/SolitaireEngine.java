/*
 * Keeps the card, pile and move state for solitaire games numbered 0 to 11, whose pile types,
 * piles and move links are read from byte tables by loadLayout. Moves go into a 512-slot ring.
 * pushMove only marks the cards dirty and takes them out of their pile count, and replayUntil,
 * called from solveAll, later carries them out through moveCards, which undoMoves and redoMoves
 * also use. Multi-step actions such as dealing one card to each pile are chains: a tryHint method
 * pushes the first step, and each tryNextHint call during solveAll pushes the next. Legality
 * checks go through canMoveTo and canMoveCard, which cache answers per card. Those caches are
 * cleared pile by pile through queueReset and flushCache after changes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Rule engine for the solitaire variants: legality checks, move execution,
 * undo/redo queue, hints, layout initialisation, win detection and state I/O.
 */
public final class SolitaireEngine {

    // Layout tables, one set per game type:
    // typeDefs  : per pile type (type, rule, capacity)
    // pileDefs  : per pile (pile type, dealt cards, face-up cards)
    // linkDefs  : per move link (pile type, source rule, dest flag, target type, rule, argument, target flag)
    public static byte[] typeDefs0;
    public static byte[] pileDefs0;
    public static byte[] linkDefs0;
    public static byte[] typeDefs1;
    public static byte[] pileDefs1;
    public static byte[] linkDefs1;
    public static byte[] typeDefs2;
    public static byte[] pileDefs2;
    public static byte[] linkDefs2;
    public static byte[] typeDefs3;
    public static byte[] pileDefs3;
    public static byte[] linkDefs3;
    public static byte[] typeDefs4;
    public static byte[] pileDefs4;
    public static byte[] linkDefs4;
    public static byte[] typeDefs5;
    public static byte[] pileDefs5;
    public static byte[] linkDefs5;
    public static byte[] typeDefs6;
    public static byte[] pileDefs6;
    public static byte[] linkDefs6;
    public static byte[] typeDefs7;
    public static byte[] pileDefs7;
    public static byte[] linkDefs7;
    public static byte[] typeDefs8;
    public static byte[] pileDefs8;
    public static byte[] linkDefs8;
    public static byte[] typeDefs9;
    public static byte[] pileDefs9;
    public static byte[] linkDefs9;
    public static byte[] typeDefs10;
    public static byte[] pileDefs10;
    public static byte[] linkDefs10;
    public static byte[] typeDefs11;
    public static byte[] pileDefs11;
    public static byte[] linkDefs11;

    /**
     * Read by initDeal, which chooses its deal from host.lastSelection.
     */
    private SolitaireCanvas host;

    public SolitaireEngine(SolitaireCanvas host)
    {
        this.host = host;
    }

    public int[] cardValue;         // rank 1-13 per card
    public int[] cardSuitBits;      // suit << 4 per card
    public int[] cardPile;          // pile holding each card, -1 if none
    public boolean[] cardRevealed;  // face-up flag per card
    public boolean[] cardDirty;     // card already counted out of its pile
    public int[][] cardLinks;       // up to two covering slots per card

    public int gameType = 0;             // selected solitaire type
    public int cardTotal = 0;            // total number of cards
    public int pileTotal = 0;            // total number of piles
    public int linkCount = 0;            // total number of links
    public int cardCount = 0;            // cards initialised for current layout

    public int[] pileCap;           // capacity per pile type
    public int[] pileType;          // type per pile type
    public int[] pileRule;          // face-up rule per pile type
    public int[] pileDeal;          // cards dealt per pile
    public int[] pileRunLen;        // face-up cards dealt per pile
    public int[] pileKind;          // pile type per pile
    public int[] pileSize;          // cards per pile
    public int[][] pileCards;       // card slots per pile

    /**
     * Per link: 0 accepts any destination, 1 needs cards already on the destination pile, 2 needs
     * it empty, as canDropRun tests.
     */
    public int[] linkFlag;
    /**
     * Per link: which destination test canDropRun applies, 0 to 7.
     */
    public int[] linkRule;
    /**
     * Argument of linkRule: a sequence rule id for rules 1-3, suit bits for 4, a rank for 5, rank
     * OR suit bits for 6, a rank sum for 7.
     */
    public int[] linkArg;
    /**
     * Pile type (row index of pileType) that the link's moves start from, compared with pileKind.
     */
    public int[] linkPile;
    /**
     * Sequence rule id that the moving run must satisfy from its first card to the top of its
     * pile.
     */
    public int[] linkSource;
    /**
     * Non-zero lets a run of several cards use the link; 0 restricts it to single cards.
     * isValidTarget treats the value 1 as "check the run against linkSource".
     */
    public int[] linkDest;
    /**
     * Pile type the link's moves end on, compared with pileKind of the destination.
     */
    public int[] linkTarget;
    /**
     * Enable flag per link; loadLayout turns all on, and setHintsEnabled or setAutoMove switch
     * groups off.
     */
    public boolean[] linkUsed;

    public int queueHead = 0;            // next free slot of the move ring
    public int queueTail = 0;            // oldest slot of the move ring
    /**
     * Ring size right after the last enqueue. Undo lowers the live size below it, and redoMoves
     * replays until the size is back up to it.
     */
    public int queueLen = 0;             // queue size

    /**
     * -1 while no chain step is being pushed. Otherwise pushMove marks the entry temporary and
     * enqueueMove copies this value into moveLink.
     */
    public int hintMove = 0;
    /**
     * Pile holding the second card of a game 2 pair still to be sent to pile 5, or -1 when none is
     * pending.
     */
    public int wasteHint = 0;
    /**
     * Slot of that second card within pile wasteHint.
     */
    public int hintSub = 0;
    /**
     * Step counter of the game 0 chain dealing from pile 0 to pile 1; -1 when idle.
     */
    public int stockHint = 0;
    /**
     * Step counter of the game 0 chain moving pile 1 back to pile 0; -1 when idle.
     */
    public int reserveHint = 0;
    /**
     * Pile that previousPileIndex starts its downward walk from.
     */
    public int lastPileIndex = 0;
    /**
     * Step counter of the game 2 chain dealing from pile 1 to piles 2-4; -1 when idle.
     */
    public int stockStep = 0;
    /**
     * Step counter of the game 2 chain gathering piles 2-4 back onto pile 1; -1 when idle.
     */
    public int hintPile = 0;
    /**
     * Step counter of the deal chains of games 5, 7, 8 and 11; -1 when idle.
     */
    public int hintIndex = 0;
    /**
     * Count of pile-1-to-pile-0 chains started by tryHintWaste, minus those undone. It is reset by
     * loadLayout and limits canAutoPlay.
     */
    public int undoCount = 0;
    public boolean foundationFirst = false;
    public boolean wasteAllowed = false;
    public boolean emptyFirst = false;

    /**
     * True while solveAll runs. It stops recordMove calls to the canvas in enqueueMove,
     * resetPileIfNeeded, replayMove and redoMoves.
     */
    public boolean solving = false;
    /**
     * While false, isPileAllowed limits run length from kind-2 piles.
     */
    public boolean hintsOn = false;

    /**
     * enqueueMove stores each slot's own index here, so replayUntil finds the previous slot by
     * subtracting one.
     */
    public short[] queueOrder = new short[512];

    /**
     * Pile the cards of this ring slot leave from.
     */
    public short[] moveFrom = new short[512];
    /**
     * Slot in moveFrom where the moving run starts.
     */
    public short[] moveStart = new short[512];
    /**
     * Destination pile, filled from pushMove's toPile, even though it is read through
     * getSourcePile.
     */
    public short[] moveOrigin = new short[512];
    /**
     * Number of cards the slot moves.
     */
    public short[] moveLen = new short[512];
    /**
     * 1 for game 2 pair discards and game 7 run removals. In game 7, undoMoves uses it to take the
     * shifting path.
     */
    public short[] moveDone = new short[512];
    /**
     * Non-zero marks a chain step. Undo and redo pass through such slots to reach the move that
     * started the chain.
     */
    public short[] moveFlag = new short[512];
    /**
     * Whether the card just under the run was face up when the move was pushed.
     */
    public short[] movePrevLink = new short[512];
    /**
     * Landing slot on the destination pile, or -1 for the next free slot.
     */
    public short[] moveExtra = new short[512];
    /**
     * Copy of hintMove at enqueue time, with -1 stored as 0.
     */
    public short[] moveLink = new short[512];
    /**
     * Set by pushMove when a face-down card moves to a pile that shows cards.
     */
    public short[] moveRevealed = new short[512];
    /**
     * 0 while the slot waits to be applied; 1 once replayUntil has applied it or clearSlot has
     * wiped it.
     */
    public short[] moveKind = new short[512];
    public short[] moveAux = new short[512];

    /**
     * Reads the moveRevealed mark of ring slot index, which pushMove sets when a face-down card
     * goes to a pile with rule 0 or 2; no card state is read.
     */
    public final boolean isCardRevealed(int index)
    {
        if (moveRevealed[index] != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * True once a slot has been applied by replayUntil or wiped by clearSlot. solveAll and the
     * backward walk in replayUntil skip locked slots.
     */
    public final boolean isLocked(int index)
    {
        if (moveKind[index] != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * A temporary slot belongs to a chain. undoMoves keeps going past it and redoMoves keeps going
     * into it, so the chain is undone and redone as one step.
     */
    public final boolean isTemporary(int index)
    {
        if (moveFlag[index] != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Tells whether the card under the moved run was face up at push time. removeMoveEffects uses
     * this to put that card back as it was.
     */
    public final boolean hasPrevLink(int i)
    {
        if (movePrevLink[i] == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Pile type 4 is laid out as a triangle by updateLinks. getTopIndex, countFromIndex, moveCards
     * and saveState all handle it apart from stacked piles.
     */
    public final boolean isFoundation(int i) { return getPileType(i) == 4; }

    /**
     * Switches two groups of links against each other, so that one group is on and the other off:
     * links 0-2 against 3-5, or for game 7 link 0 against link 1. The loaded layout must hold at
     * least six links, or two for game 7.
     */
    public final void setHintsEnabled(boolean bHintsOn)
    {
        if (gameType != 7)
        {
            linkUsed[0] = bHintsOn;
            linkUsed[1] = bHintsOn;
            linkUsed[2] = bHintsOn;
            linkUsed[3] = !bHintsOn;
            linkUsed[4] = !bHintsOn;
            linkUsed[5] = !bHintsOn;
        }
        else
        {
            linkUsed[0] = bHintsOn;
            linkUsed[1] = !bHintsOn;
        }
    }

    /**
     * The same switch that game 7 uses in setHintsEnabled, between link 0 and link 1. startGame
     * calls it for game 8.
     */
    public final void setAutoMove(boolean bEnabled)
    {
        linkUsed[0] = bEnabled;
        linkUsed[1] = !bEnabled;
    }

    /**
     * True when iNextCard is one rank below iCurrentCard, for example 9 then 8. With wrap-around,
     * an ace followed by a king also passes, since 13 - 1 == 12. The pile argument is not read.
     */
    public final boolean isSequenceBetween(int pile, int iCurrentCard, int iNextCard, boolean bAllowWrapAround)
    {
        if (bAllowWrapAround)
        {
            // allow wrap around between K and A
            return
                cardValue[iCurrentCard] - cardValue[iNextCard] == 1 ||
                cardValue[iNextCard] - cardValue[iCurrentCard] == 12;
        }
        else
        {
            // next card exactly one lower
            return cardValue[iCurrentCard] - cardValue[iNextCard] == 1;
        }
    }

    /**
     * Mirror of isSequenceBetween: true when iNextCard is one rank above, for example 8 then 9.
     * With wrap-around, a king followed by an ace also passes.
     */
    public final boolean isBreakBetween(int pile, int iCurrentCard, int iNextCard, boolean bAllowWrapAround)
    {
        if (bAllowWrapAround)
        {
            // values differ by 1 OR wrap around (K and A)
            return
                cardValue[iNextCard] - cardValue[iCurrentCard] == 1 ||
                cardValue[iCurrentCard] - cardValue[iNextCard] == 12;
        }
        else
        {
            // next card exactly one higher
            return cardValue[iNextCard] - cardValue[iCurrentCard] == 1;
        }
    }

    /**
     * True while the ring holds at least one entry from queueTail up to queueHead. undoMoves loops
     * on this.
     */
    public final boolean hasQueuedMoves()
    {
        if (queueHead >= queueTail)
            return queueHead - queueTail > 0;
        else
            return (512 - (queueTail - queueHead)) > 0;
    }

    /**
     * Counts the entries from queueTail up to, but not including, queueHead, across the wrap.
     * Example: head 3 and tail 510 give 512 - 507 = 5, the slots 510, 511, 0, 1 and 2.
     */
    public final int getQueueSize()
    {
        if (queueHead < queueTail)
            return 512 - (queueTail - queueHead);
        else
            return queueHead - queueTail;
    }

    /**
     * Returns the next free slot, or -1 when queueLen is 0, that is before any enqueue since the
     * last resetBoard.
     */
    public final int peekQueueIndex()
    {
        if (queueLen <= 0)
            return -1;
        return queueHead;
    }

    /**
     * Index of the top card of a stacked pile, which is -1 when the pile is empty. A triangle pile
     * has no single top, so it always gives -1.
     */
    public final int getTopIndex(int pile)
    {
        if (getPileType(pile) != 4)
        {
            return pileSize[pile] - 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Number of cards a move from index carries. For a stacked pile it is everything from index to
     * the top, so size 8 and index 5 give 3; from a triangle pile only one card moves.
     */
    public final int countFromIndex(int pile, int index)
    {
        if (getPileType(pile) != 4)
        {
            return pileSize[pile] - index;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Compares suit bits only; ranks are not read, and the pile argument is unused.
     */
    public final boolean isSameSuit(int pile, int iCurrentCard, int iNextCard)
    {
        if (cardSuitBits[iCurrentCard] != cardSuitBits[iNextCard])
        {
            return false;
        }
        return true;
    }

    /**
     * Queues the pile's cached move answers for clearing after a change. Outside solveAll it also
     * reports the change to the canvas as record type 0.
     */
    public final void resetPileIfNeeded(int index)
    {
        if (!solving)
        {
            SolitaireCanvas.recordMove(0, index, index);
        }
        queueReset(index);
    }

    /**
     * Leaves a ring slot locked (moveKind 1), so solveAll cannot replay stale data from it.
     * pushMove calls this first and then fills the slot.
     */
    public final void clearSlot(int i)
    {
        moveDone[i] = 0;
        moveFlag[i] = 0;
        moveKind[i] = 1;
    }

    /**
     * Per-pile values come from the pile's type row: pileKind maps the pile to its row in
     * pileType, pileRule and pileCap.
     */
    public final int getPileType(int index)
    {
        return pileType[pileKind[index]];
    }

    public final int getPileRule(int index)
    {
        return pileRule[pileKind[index]];
    }

    public final int getPileCapacity(int index)
    {
        return pileCap[pileKind[index]];
    }

    public final int getPileOf(int index) { return pileKind[index]; }
    public final int getSourcePile(int index) { return moveOrigin[index]; }
    public final int getMoveExtra(int index) { return moveExtra[index]; }

    /**
     * Rank of the card at slot k of pile i. The slot must hold a card, because -1 would index the
     * card arrays out of range.
     */
    public final int getCardValue(int i, int k)
    {
        int card = pileCards[i][k];
        return cardValue[card];
    }

    /**
     * True while the card at that slot has been counted out of its pile by markDirty but not yet
     * moved by moveCards.
     */
    public final boolean isCardDirtyAt(int i, int k)
    {
        int card = pileCards[i][k];
        return cardDirty[card];
    }

    /**
     * Empty slots report face down instead of failing, so callers may pass any slot.
     */
    public final boolean isCardRevealedAt(int i, int k)
    {
        int card = pileCards[i][k];
        if (card != -1)
        {
            return cardRevealed[card];
        }
        return false;
    }

    /**
     * Without wasteAllowed this always allows play. With it, play is allowed only when emptyFirst
     * is off and undoCount is below 2. Example: wasteAllowed true, emptyFirst false and undoCount
     * 1 give true; undoCount 2 gives false.
     */
    public final boolean canAutoPlay() { return !wasteAllowed || !emptyFirst && undoCount < 2; }

    public final void setCardFaceUp(boolean flag, int pile, int cardIdx)
    {
        int card = pileCards[pile][cardIdx];
        cardRevealed[card] = flag;
    }

    /**
     * Looks in piles 1-7 for a complete same-suit run from king down to ace (rule 6, thirteen
     * cards) and, on a match, queues it to pile 8. Game 7 accepts the run at any depth and fills
     * the ring slot itself. Game 8 checks only the top thirteen cards and goes through
     * pushLinkedMove. Returns true when a run was queued.
     */
    public final boolean tryDealMove()
    {
        int temp, temp2;

        switch (gameType)
        {
            case 7:
                for (temp = 1; temp <= 7; temp++)
                {
                    // Each start from 0 to size - 13 leaves at least the thirteen cards that
                    // explicitLength 13 demands from isValidSequence.
                    for (temp2 = 0; temp2 <= pileSize[temp] - 13; temp2++)
                    {
                        if (isValidSequence(temp, 6, temp2, 0, 0, 0, 13))
                        {
                            // moveDone 1 lets undoMoves reverse this slot through the shifting
                            // path of moveCards. moveFlag 1 makes undo continue past it to the
                            // move before.
                            moveDone[queueHead] = 1;
                            moveKind[queueHead] = 0;
                            moveFlag[queueHead] = 1;

                            moveLink[queueHead] = 1;
                            moveFrom[queueHead] = (short)temp;
                            moveStart[queueHead] = (short)temp2;
                            moveOrigin[queueHead] = (short)8;
                            moveLen[queueHead] = (short)13;
                            // Records whether the card under the run was face up so undo can
                            // restore it; a run starting at slot 0 has no such card.
                            movePrevLink[queueHead] = (temp2 <= 0 || !cardRevealed[pileCards[temp][temp2 - 1]]) ? (short)0 : (short)1;
                            // Landing slot on pile 8: for a stacked pile 8, its current size,
                            // which is the slot above its top.
                            moveExtra[queueHead] = (short)getMoveFirstIndex(8, -1);
                            enqueueMove(queueHead);

                            SolitaireCanvas.getBoard().paintSlot(temp, 2);
                            // Lowers pileSize of the pile by 13 at once, so later checks already
                            // see the run as gone before it is applied.
                            markDirty(temp, temp2, 13);
                            resetPileIfNeeded(8);
                            return true;
                        }
                    }
                }
                break;
            case 8:
                for (temp = 1; temp <= 7; temp++)
                {
                    if (pileSize[temp] >= 13)
                    {
                        if (isValidSequence(temp, 6, pileSize[temp] - 13, 0, 0, 0, 13))
                        {
                            // hintMove 1 makes pushMove flag the entry temporary and enqueueMove
                            // store 1 in moveLink. It is set back to -1 right after, so later
                            // moves are not flagged.
                            hintMove = 1;

                            SolitaireCanvas.getBoard().paintSlot(temp, 2);
                            pushLinkedMove(temp, pileSize[temp] - 13, 8, -1);
                            hintMove = -1;

                            return true;
                        }
                    }
                }

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Queues a move of the cards from fromIndex up to the top of fromPile onto toPile without
     * moving them yet. The cards are marked dirty and taken out of pileSize, and the slot stays
     * pending (moveKind 0) until replayUntil applies it. extraInfo becomes the landing slot, or -1
     * for the next free one. Returns the ring slot used.
     */
    public final int pushMove(int fromPile, int fromIndex, int toPile, int extraInfo)
    {
        int topIndex = countFromIndex(fromPile, fromIndex);
        clearSlot(queueHead);

        moveDone[queueHead] = 0;
        // Entries pushed while a chain runs (hintMove not -1) are temporary, so undo and redo
        // treat them together with the move before.
        moveFlag[queueHead] = (short)(hintMove == -1 ? 0 : 1);
        moveFrom[queueHead] = (short)fromPile;
        moveStart[queueHead] = (short)fromIndex;
        moveOrigin[queueHead] = (short)toPile;
        moveLen[queueHead] = (short)topIndex;

        // Only a stacked source with a card below the run records that card's face-up state for
        // undo.
        if (fromIndex > 0 && getPileType(fromPile) != 4)
        {
            movePrevLink[queueHead] = (short)(cardRevealed[pileCards[fromPile][fromIndex - 1]] ? 1 : 0);
        }

        moveExtra[queueHead] = (short)extraInfo;

        int flag = 0;
        // A face-down card moving onto a pile with rule 0 or 2 will be shown on arrival, and
        // moveRevealed records this. Rule 1 piles keep cards face down.
        if (!cardRevealed[pileCards[fromPile][fromIndex]])
        {
            switch (getPileRule(toPile))
            {
                case 0:
                case 2:
                    flag = 1;
                    break;
                case 1:
                    flag = 0;
                    break;
                default:
                    flag = 0;
                    break;
            }
        }
        moveRevealed[queueHead] = (short)(flag != 0 ? 1 : 0);

        if (SolitaireCanvas.getBoard().ownerIds[fromPile] == 0)
        {
            SolitaireCanvas.getBoard().paintSlot(fromPile, 2);
        }

        // Lowering pileSize now lets a chain push the next card down from the same pile before
        // this move is applied. moveCards later clears the dirty flag instead of lowering the size
        // a second time.
        markDirty(fromPile, fromIndex, topIndex);
        int idx = enqueueMove(queueHead);
        // moveKind 0 marks the slot pending, so solveAll will apply it.
        moveKind[idx] = 0;
        resetPileIfNeeded(fromPile);
        return idx;
    }

    /**
     * Steps queueHead back and reverses entries until it has reversed one that is not temporary,
     * so a whole chain and the move that began it are undone together. queueLen stays unchanged,
     * which lets redoMoves step forward again.
     */
    public final void undoMoves()
    {
        while (hasQueuedMoves())
        {
            if (queueHead > 0)
                queueHead--;
            else
                queueHead = 511;

            switch (gameType)
            {
                case 0:
                    // In game 0, a pile-1-to-pile-0 entry with moveLink 0 is the first step of a
                    // tryHintWaste chain, so its count in undoCount is taken back.
                    if (moveFrom[queueHead] == 1 && getSourcePile(queueHead) == 0 && moveLink[queueHead] == 0)
                        undoCount--;

                    replayMove(queueHead);

                    break;
                case 7:
                    if (moveDone[queueHead] == 1)
                    {
                        // The removed run sits on pile 8 from slot moveExtra. It is moved back
                        // into its old slot moveStart, and isUndo first shifts the cards at that
                        // slot up by the run length to make room.
                        moveCards(moveFrom[queueHead], getSourcePile(queueHead), getMoveExtra(queueHead), moveLen[queueHead], moveStart[queueHead], true, true);
                        removeMoveEffects(queueHead);
                        resetPileIfNeeded(moveFrom[queueHead]);
                        resetPileIfNeeded(getSourcePile(queueHead));

                        break;
                    }

                    replayMove(queueHead);
                    break;
                default:
                    replayMove(queueHead);
                    break;
            }

            if (!isTemporary(queueHead))
                break;
        }
    }

    /**
     * Replays forward from queueHead while the queue's size stays below queueLen, wrapping after
     * 511. The first entry is always replayed; later ones only while flagged temporary, so a chain
     * is redone in full. The destination is moveOrigin and the source is moveFrom.
     */
    public final void redoMoves()
    {
        boolean first = false;

        while (getQueueSize() < queueLen && (!first || isTemporary(queueHead)))
        {
            first = true;
            // Unlike the first apply through replayUntil, these cards carry no dirty flag, so
            // moveCards lowers the source pile's size itself.
            moveCards(
                getSourcePile(queueHead),
                moveFrom[queueHead],
                moveStart[queueHead],
                moveLen[queueHead],
                getMoveExtra(queueHead),
                false,
                true);

            if (!solving)
            {
                resetPileIfNeeded(moveFrom[queueHead]);
                resetPileIfNeeded(getSourcePile(queueHead));

                SolitaireCanvas.recordMove(4, 0, queueHead);
            }

            if (queueHead >= 511)
                queueHead = 0;
            else
                queueHead++;
        }
    }

    /**
     * Claims the slot at queueHead, advances the head (wrapping after 511) and, when the head
     * meets the tail, drops the oldest entry, so the ring keeps at most 511 entries. The argument
     * is not read; the caller must already have filled the slot at queueHead. Returns the claimed
     * slot.
     */
    public final int enqueueMove(int i)
    {
        int hInt = queueHead;
        queueOrder[queueHead] = (short)queueHead;
        // hintMove -1 (no chain) is stored as 0, so moveLink is non-zero only for chain steps.
        moveLink[queueHead] = (short)(hintMove != -1 ? hintMove : 0);

        if (queueHead >= 511)
            queueHead = 0;
        else
            queueHead++;

        // ring full: drop the oldest entry
        if (queueHead == queueTail)
        {
            if (queueTail < 511)
                queueTail++;
            else
                queueTail = 0;
        }

        // queueLen is reset to the new size, which drops any entries that redoMoves could still
        // have reapplied.
        queueLen = getQueueSize();

        if (!solving)
        {
            SolitaireCanvas.recordMove(1, 0, hInt);
        }

        return hInt;
    }

    /** Initialise all layout arrays and engine state for the chosen solitaire type. */
    public final void startGame(int type)
    {
        gameType = type;

        // Every slot ends locked (moveKind 1), so nothing from the previous game can be replayed
        // by solveAll.
        for (int i = 0; i < 512; i++)
        {
            clearSlot(i);
        }

        cardTotal = pileTotal = linkCount = 0;
        linkUsed = null;
        queueHead = 0;
        // -1 means no chain is running.
        hintMove = -1;
        queueTail = 0;

        switch (gameType)
        {
            case 0:
                // Arguments are one deck, the count of pile types and their table, the pile count
                // and pile table, then the link count and link table. The tables need 3, 3 and 7
                // bytes per entry.
                loadLayout(1, 4, typeDefs0, 13, pileDefs0, 15, linkDefs0);
                setHintsEnabled(true);

                wasteAllowed = false;
                emptyFirst = true;
                stockHint = -1;
                reserveHint = -1;
                break;
            case 1:
                loadLayout(1, 4, typeDefs1, 17, pileDefs1, 17, linkDefs1);
                hintsOn = false;
                setHintsEnabled(true);

                break;
            case 2:
                loadLayout(1, 4, typeDefs2, 6, pileDefs2, 7, linkDefs2);

                wasteHint = -1;
                hintPile = -1;
                stockStep = -1;
                wasteAllowed = false;
                break;
            case 3:
                loadLayout(1, 3, typeDefs3, 12, pileDefs3, 7, linkDefs3);
                break;
            case 4:
                loadLayout(1, 4, typeDefs4, 15, pileDefs4, 3, linkDefs4);
                break;
            case 5:
                loadLayout(1, 3, typeDefs5, 6, pileDefs5, 2, linkDefs5);
                hintIndex = -1;
                break;
            case 6:
                loadLayout(1, 3, typeDefs6, 9, pileDefs6, 2, linkDefs6);
                foundationFirst = false;
                break;
            case 7:
                loadLayout(1, 3, typeDefs7, 9, pileDefs7, 4, linkDefs7);
                hintIndex = -1;
                setHintsEnabled(true);
                break;
            case 8:
                loadLayout(1, 3, typeDefs8, 9, pileDefs8, 3, linkDefs8);
                hintIndex = -1;
                setAutoMove(true);

                break;
            case 9:
                loadLayout(1, 3, typeDefs9, 9, pileDefs9, 5, linkDefs9);

                break;
            case 10:
                loadLayout(1, 3, typeDefs10, 12, pileDefs10, 9, linkDefs10);
                break;
            case 11:
                loadLayout(1, 3, typeDefs11, 11, pileDefs11, 8, linkDefs11);
                break;
            default:
                return;
        }
    }

    /**
     * Picks the landing slot of a move. A triangle pile takes moveIndex as given. A stacked pile
     * takes moveIndex only when that slot is empty, and otherwise the slot above its top. Example:
     * a pile of 5 gives 5 for moveIndex -1, and also 5 when moveIndex 2 holds a card.
     */
    public final int getMoveFirstIndex(int index, int moveIndex)
    {
        return isFoundation(index) || moveIndex != -1 && pileCards[index][moveIndex] == -1 ? moveIndex : getTopIndex(index) + 1;
    }

    /**
     * Linear search of every slot up to capacity. The parameter is compared against the card
     * indices in pileCards and shadows the cardValue field. Returns -1 when the card is absent.
     */
    public final int findCardSlot(int pileIndex, int cardValue)
    {
        int size = getPileCapacity(pileIndex);
        for (int i = 0; i < size; i++)
        {
            if (pileCards[pileIndex][i] == cardValue)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reverses slot i. The moveLen cards now on top of destination moveOrigin go back onto
     * moveFrom at slot moveStart, or above its top if that slot is taken, and removeMoveEffects
     * restores their face-up state. Example: a destination of size 10 with moveLen 3 gives back
     * slots 7-9.
     */
    public final void replayMove(int i)
    {
        int moveIndex = pileSize[getSourcePile(i)] - moveLen[i];

        moveCards(
            moveFrom[i],
            getSourcePile(i),
            moveIndex,
            moveLen[i],
            moveStart[i],
            false,
            true);

        removeMoveEffects(i);

        if (!solving)
        {
            resetPileIfNeeded(moveFrom[i]);
            resetPileIfNeeded(getSourcePile(i));

            // Record type 3 tells the canvas about the undone slot.
            SolitaireCanvas.recordMove(3, 0, i);
        }
    }

    /**
     * Applies pending slot handIndex after first applying, recursively, the pending slot before
     * it, so queued moves take effect in push order. The backward walk stops at queueTail or at a
     * slot already applied. sourcePile receives moveOrigin, the destination that pushMove stored;
     * targetPile receives moveFrom, the pile the cards leave.
     */
    public final void replayUntil(int handIndex)
    {
        // queueOrder holds the slot's own index, so this is the previous slot, wrapping from 0 to
        // 511.
        int targetIndex = queueOrder[handIndex] - 1;

        if (targetIndex < 0)
            targetIndex = 511;

        if (targetIndex != queueTail && !isLocked(targetIndex))
        {
            replayUntil(targetIndex);
        }

        int sourcePile = getSourcePile(handIndex);
        int targetPile = moveFrom[handIndex];

        SolitaireCanvas.getBoard().paintSlot(sourcePile, 2);

        moveCards(
            sourcePile,
            targetPile,
            moveStart[handIndex],
            moveLen[handIndex],
            getMoveExtra(handIndex),
            false,
            true);

        // Marking the slot applied stops later solveAll passes and recursive calls from moving the
        // cards twice.
        moveKind[handIndex] = 1;
        resetPileIfNeeded(sourcePile);
    }

    /**
     * After an undo, restores face-up state on the pile the cards returned to. The card under the
     * run gets its recorded state back, and unless the pile's rule is 1, every returned card is
     * turned face up. Triangle piles are left untouched.
     */
    public final void removeMoveEffects(int i)
    {
        if (!isFoundation(moveFrom[i]))
        {
            int cardIdx = moveStart[i] - 1;
            if (cardIdx != -1)
            {
                setCardFaceUp(hasPrevLink(i), moveFrom[i], cardIdx);
            }

            if (getPileRule(moveFrom[i]) != 1)
            {
                for (int k = 0; k < moveLen[i]; k++)
                {
                    setCardFaceUp(true, moveFrom[i], moveStart[i] + k);
                }
            }
        }
    }

    /**
     * Deals a fresh random game. Each pile in turn gets pileDeal cards drawn at random from those
     * not yet placed, and its top pileRunLen cards are turned face up. With loadedFromFile 0 and
     * emptyFirst off, the top two cards of pile 0 then move straight onto pile 1 without going
     * through the ring. Example: pileDeal 7 and pileRunLen 1 give seven cards with only slot 6
     * face up.
     */
    public final void layoutCards(int loadedFromFile)
    {
        resetBoard();

        for (int pile = 0; pile < pileTotal; pile++)
        {
            for (int i = 0; i < pileDeal[pile]; i++)
            {
                int randomCard = findEmptySlot();
                placeCard(pile, randomCard, -1);
            }

            // Walks down from the top for pileRunLen cards; a run length of 0 turns none.
            for (int i = pileSize[pile] - 1; i > pileSize[pile] - 1 - pileRunLen[pile]; i--)
            {
                setCardFaceUp(true, pile, i);
            }

            updateLinks(pile);
        }

        findEmptySlot();

        if (loadedFromFile == 0 && !emptyFirst)
        {
            // srcIndex is top - 1 so that both top cards move. For example, 24 cards in pile 0
            // move slots 22 and 23.
            moveCards(1, 0, getTopIndex(0) - 1, 2, -1, false, true);
        }
    }

    /**
     * Returns 2 when no legal move exists anywhere and 0 otherwise. While any card is still dirty,
     * meaning a queued move is pending, it skips the search and returns 0. It tries each card,
     * from the last pile and highest slot downward, against the top of every stacked pile and
     * every slot of every triangle pile, and stops at the first move canMoveCard accepts.
     */
    public final int findHint()
    {
        boolean bFoundValidMove = false;

        if (!hasDirtyPiles())
        {
            // Pending cache resets are applied first so that canMoveCard does not answer from
            // entries made before the last changes.
            flushCache();

            for (int i = pileTotal; i-- > 0; )
            {
                for (int j = getPileCapacity(i); j-- > 0; )
                {
                    if (pileCards[i][j] != -1)
                    {
                        for (int k = pileTotal; k-- > 0; )
                        {
                            if (isFoundation(k))
                            {
                                // any slot of a triangle pile may take the card
                                for (int l = getPileCapacity(k); l-- > 0; )
                                {
                                    if (canMoveCard(i, j, k, l))
                                    {
                                        bFoundValidMove = true;
                                        break;
                                    }
                                }
                            }
                            else if (canMoveCard(i, j, k, getTopIndex(k)))
                            {
                                bFoundValidMove = true;
                            }

                            if (bFoundValidMove)
                                break;
                        }

                        if (bFoundValidMove)
                            break;
                    }
                }

                if (bFoundValidMove)
                {
                    break;
                }
            }

            if (!bFoundValidMove)
            {
                return 2;
            }
            return 0;
        }

        return 0;
    }

    /**
     * Writes each pile as its slots followed by the byte 63. A card is written as its index byte
     * plus its face-up flag, and an empty slot as 79. Stacked piles write pileSize slots; triangle
     * piles write their full capacity so gaps keep their positions. With one deck the indices run
     * 0-51, so they never equal either marker.
     */
    public final void saveState(DataOutputStream out) throws IOException
    {
        int count;

        for (int pile = 0; pile < pileTotal; pile++)
        {
            if (getPileType(pile) != 4)
            {
                count = pileSize[pile];
            }
            else
            {
                count = getPileCapacity(pile);
            }

            int[] arr = pileCards[pile];
            for (int i = 0; i < count; i++)
            {
                int cardValue = arr[i];
                if (cardValue != -1)
                {
                    out.writeByte(cardValue);
                    out.writeBoolean(cardRevealed[cardValue]);
                }
                else
                {
                    out.writeByte(79); // "O"
                }
            }

            out.writeByte(63); // "?"
        }
    }

    /**
     * Reads the format saveState writes, pile by pile, placing each card at the next slot and
     * rebuilding its rank and suit from its index. The stream must hold pileTotal terminators; if
     * it ends early, readByte throws. Returns the number of cards placed.
     */
    public final int loadState(DataInputStream in) throws IOException
    {
        int totalCards;
        byte val;

        resetBoard();
        totalCards = 0;

        for (int pile = 0, cardIdx = 0; pile < pileTotal; )
        {
            if ((val = in.readByte()) == 63) // == "?"
            {
                cardIdx = 0;        // next pile
                // A pile's links can only be built once the whole pile has been read.
                updateLinks(pile);
                pile++;
            }
            else
            {
                if (val != 79)     // != "O"
                {
                    // Index layout is suit * 13 + rank - 1. Example: index 27 gives 27 % 13 = 1,
                    // so rank 2, and 27 / 13 = 2, so suit bits 2 << 4 = 32.
                    cardValue[val] = 1 + val % 52 % 13;             // card number 1-13
                    cardSuitBits[val] = 0 + val % 52 / 13 << 4;     // card suit
                    cardRevealed[val] = in.readBoolean();           // face-up flag

                    placeCard(pile, val, cardIdx);
                    totalCards++;
                }
                else
                {
                    // empty slot
                    placeCard(pile, -1, cardIdx);
                }
                cardIdx++;
            }
        }

        return totalCards;
    }

    /** Deal initial cards for the currently selected solitaire type. */
    public final void initDeal()
    {
        resetBoard();
        cardCount = 0;

        // The deal follows host.lastSelection rather than gameType. Most cases fill four piles
        // with complete face-up suits from ace to king through fillRun; cases 2, 6, 7 and 8 put
        // the whole deck face down on one pile.
        switch (host.lastSelection)
        {
            case 0:
                for (int pile = 2; pile <= 5; pile++)
                {
                    fillRun(pile, pile - 2, 0);
                }
                break;
            case 1:
                for (int pile = 4; pile <= 7; pile++)
                {
                    fillRun(pile, pile - 4, 0);
                }
                break;
            case 2:
                dealSuit(5);
                break;
            case 3:
                for (int pile = 0; pile <= 3; pile++)
                {
                    fillRun(pile, pile, 0);
                }
                break;
            case 4:
                for (int pile = 2; pile <= 5; pile++)
                {
                    fillRun(pile, pile - 2, 0);
                }
                break;
            case 5:
                for (int i = 0; i < 4; i++)
                {
                    cardValue[i] = 1;                       // card number 1
                    cardSuitBits[i] = i << 4;               // card suit
                    cardRevealed[i] = true;                 // face up
                    placeCard(i + 2, i, -1);                // one ace to each of piles 2-5
                }
                // The next cards take indices 4 onward. Pile 1 receives 48 cards in rank order,
                // four suits per rank.
                cardCount = 4;

                // remaining ranks 2-13 go face down to pile 1
                for (int value = 2; value <= 13; value++)
                {
                    for (int i = 0; i < 4; i++)             // 4 suits
                    {
                        cardValue[cardCount] = value;
                        cardSuitBits[cardCount] = i << 4;
                        cardRevealed[cardCount] = false;
                        placeCard(1, cardCount, -1);
                        cardCount++;
                    }
                }
                break;
            case 6:
                dealSuit(8);
                break;
            case 7:
                dealSuit(8);
                break;
            case 8:
                dealSuit(8);
                break;
            case 9:
                for (int pile = 0; pile <= 3; pile++)
                {
                    fillRun(pile, pile, 0);
                }
                break;
            case 10:
                for (int pile = 0; pile <= 3; pile++)
                {
                    fillRun(pile, pile, 0);
                }
                break;
            case 11:
                for (int pile = 1; pile <= 4; pile++)
                {
                    fillRun(pile, pile - 1, 0);
                }
                break;
            default:
                break;
        }

        evaluateMoves();
    }

    /**
     * Returns 1 when the game's target piles are complete: four piles at 13 cards each, or one
     * pile at 52, or 48 for game 5. Returns 0 when dealing or redealing can still go on, and
     * otherwise the result of findHint. Example: game 0 with pile 0 empty, three cards in pile 1
     * and canAutoPlay true returns 0 without searching.
     */
    public final int evaluateMoves()
    {
        Graphics graphics = SolitaireCanvas.backGraphics;

        switch (gameType)
        {
            case 0:
                for (int pile = 2; pile <= 5; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        if (pileSize[0] == 0 && pileSize[1] > 1 && canAutoPlay())
                        {
                            return 0;
                        }
                        return findHint();
                    }
                }
                return 1;
            case 1:
                for (int pile = 4; pile <= 7; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            case 2:
                if (pileSize[5] != 52)
                {
                    if (pileSize[1] == 0
                        && (pileSize[2] > 1 || pileSize[3] > 1 || pileSize[4] > 1)
                        && !wasteAllowed)
                    {
                        return 0;
                    }
                    return findHint();
                }
                return 1;
            case 3:
                for (int pile = 0; pile <= 3; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            case 4:
                for (int pile = 2; pile <= 5; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            case 5:
                if (pileSize[1] != 48)
                {
                    return findHint();
                }
                return 1;
            case 6:
                if (pileSize[8] != 52)
                {
                    return findHint();
                }
                return 1;
            case 7:
                if (pileSize[8] != 52)
                {
                    return findHint();
                }
                return 1;
            case 8:
                if (pileSize[8] != 52)
                {
                    return findHint();
                }
                return 1;
            case 9:
                for (int pile = 0; pile <= 3; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            case 10:
                for (int pile = 0; pile <= 3; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            case 11:
                for (int pile = 1; pile <= 4; pile++)
                {
                    if (pileSize[pile] != 13)
                    {
                        return findHint();
                    }
                }
                return 1;
            default:
                return findHint();
        }
    }

    /**
     * Win test per game. Game 0 needs pile 1 empty and every card face up. Game 1 needs piles 0-3
     * empty and piles 8-15 descending by rule 5. Games 3 and 10 need all cards face up and piles
     * 4-10 descending by rule 5 or 6. Game 11 needs pile 0 empty and piles 5-10 in rule 7 order.
     * Every other game reports false.
     */
    public final boolean isWon()
    {
        switch (gameType)
        {
            case 0:
                if (pileSize[1] == 0)
                {
                    for (int card = 0; card < cardTotal; card++)
                    {
                        if (cardRevealed[card] == false)
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    return false;
                }
                break;
            case 1:
                for (int pile = 0; pile <= 3; pile++)
                {
                    if (pileSize[pile] != 0)
                    {
                        return false;
                    }
                }

                for (int pile = 8; pile <= 15; pile++)
                {
                    // startA 0 and explicitLength -1 check the whole pile; an empty pile passes
                    // because there is no pair to fail.
                    if (!isValidSequence(pile, 5, 0, 0, 0, 0, -1))
                    {
                        return false;
                    }
                }

                break;
            case 3:
                for (int card = 0; card < cardTotal; card++)
                {
                    if (cardRevealed[card] == false)
                    {
                        return false;
                    }
                }

                for (int pile = 4; pile <= 10; pile++)
                {
                    if (!isValidSequence(pile, 5, 0, 0, 0, 0, -1))
                    {
                        return false;
                    }
                }

                break;
            case 10:
                for (int card = 0; card < cardTotal; card++)
                {
                    if (cardRevealed[card] == false)
                    {
                        return false;
                    }
                }

                for (int pile = 4; pile <= 10; pile++)
                {
                    if (!isValidSequence(pile, 6, 0, 0, 0, 0, -1))
                    {
                        return false;
                    }
                }

                break;
            case 11:
                if (pileSize[0] <= 0)
                {
                    for (int pile = 5; pile <= 10; pile++)
                    {
                        if (!isValidSequence(pile, 7, 0, 0, 0, 0, -1))
                        {
                            return false;
                        }
                    }

                    // Game 11 leaves the switch here and so reports true.
                    break;
                }
                else
                {
                    return false;
                }
            default:
                return false;
        }

        return true;
    }

    /**
     * Pushes the next step of whichever chain is running and returns true. When the chain is done,
     * it sets the chain's counter and hintMove back to -1 and returns false. solveAll calls it
     * until it returns false. Each step sets hintMove to the counter first, so its entry is marked
     * temporary.
     */
    public final boolean tryNextHint()
    {
        switch (gameType)
        {
            case 0:
                // Game 0 chain begun by tryHintWaste: moves the top of pile 1 to pile 0 one card
                // per call until pile 1 is empty. pileSize already leaves out cards queued
                // earlier, so getTopIndex gives the next card down.
                if (reserveHint != -1)
                {
                    if (pileSize[1] > 0)
                    {
                        hintMove = reserveHint;
                        pushLinkedMove(1, getTopIndex(1), 0, -1);
                        reserveHint++;
                        return true;
                    }
                    reserveHint = -1;
                    hintMove = -1;
                }
                if (stockHint != -1)
                {
                    // With emptyFirst the chain stops after the single card tryHintFoundation
                    // dealt. Otherwise stockHint 1 and 2 deal two more cards, three in all.
                    boolean limit = (emptyFirst) ? true : false;
                    if (pileSize[0] > 0 && (stockHint < ((limit) ? 1 : 3)))
                    {
                        hintMove = stockHint;
                        SolitaireCanvas.getBoard().paintSlot(0, 2);
                        pushLinkedMove(0, getTopIndex(0), 1, -1);
                        stockHint++;
                        return true;
                    }
                    stockHint = -1;
                    hintMove = -1;
                    return false;
                }
                break;
            case 2:
                // Game 2 has three chains: the pending second card of a 13 pair (wasteHint), a
                // deal from pile 1 to piles 2, 3 and 4 (stockStep), and a gather from piles 2-4
                // back to pile 1 (hintPile).
                if (wasteHint == -1)
                {
                    if (stockStep != -1)
                    {
                        if (stockStep < 3 && pileSize[1] > 0)
                        {
                            hintMove = stockStep;
                            SolitaireCanvas.getBoard().paintSlot(1, 2);
                            pushLinkedMove(1, getTopIndex(1), 2 + stockStep, -1);
                            stockStep++;
                            // After the deal to pile 4, stockStep is 3, so the next call ends the
                            // chain.
                            lastPileIndex = 2 + stockStep;
                            return true;
                        }
                        stockStep = -1;
                        hintMove = -1;

                        return false;
                    }
                    if (hintPile == -1)
                    {
                        break;
                    }
                    // Takes the next non-empty pile of 2-4 below lastPileIndex. A result of -1
                    // means all three are empty and ends the gather.
                    lastPileIndex = previousPileIndex();
                    if (lastPileIndex != -1)
                    {
                        hintMove = hintPile;

                        pushLinkedMove(lastPileIndex, getTopIndex(lastPileIndex), 1, -1);
                        hintPile++;

                        return true;
                    }
                    hintPile = -1;
                    hintMove = -1;

                    return false;
                }
                // The paired card, at slot hintSub of pile wasteHint, follows the first card to
                // pile 5.
                int newIndex = pushLinkedMove(wasteHint, hintSub, 5, -1);
                moveDone[newIndex] = 1;
                hintMove = -1;
                wasteHint = -1;

                return true;
            case 5:
                // Game 5: after tryHintReserve dealt to pile 2, hintIndex values 1-3 deal the top
                // of pile 0 to piles 3, 4 and 5.
                if (hintIndex != -1)
                {
                    if (hintIndex < 4)
                    {
                        hintMove = hintIndex;
                        pushLinkedMove(0, getTopIndex(0), hintIndex + 2, -1);
                        hintIndex++;

                        return true;
                    }
                    hintIndex = -1;
                    hintMove = -1;

                    return false;
                }
                break;
            case 7:
                // Game 7: after tryHintRun dealt to pile 1, hintIndex values 1 and 2 deal to piles
                // 2 and 3; at 3 the chain ends below.
                if (hintIndex != -1)
                {
                    if (hintIndex < 3)
                    {
                        hintMove = hintIndex;
                        pushLinkedMove(0, getTopIndex(0), hintIndex + 1, -1);
                        hintIndex++;

                        return true;
                    }
                }
                else
                {
                    break;
                }

                hintIndex = -1;
                hintMove = -1;

                return false;
            case 8:
                // Game 8: dealing goes on to piles 2-7 while pile 0 has cards. At hintIndex 7, or
                // with pile 0 empty, the chain ends.
                if (hintIndex != -1)
                {
                    if (pileSize[0] > 0 && hintIndex < 7)
                    {
                        hintMove = hintIndex;
                        SolitaireCanvas.getBoard().paintSlot(0, 2);
                        pushLinkedMove(0, getTopIndex(0), hintIndex + 1, -1);
                        hintIndex++;

                        return true;
                    }
                    else
                    {
                        hintIndex = -1;
                        hintMove = -1;

                        return false;
                    }
                }
                break;
            case 11:
                // Game 11: hintIndex values 1-5 deal to piles 6-10 after tryHintReserve filled
                // pile 5.
                if (hintIndex != -1)
                {
                    if ((pileSize[0] > 0) && (hintIndex < 6))
                    {
                        hintMove = hintIndex;
                        SolitaireCanvas.getBoard().paintSlot(0, 2);
                        pushLinkedMove(0, getTopIndex(0), hintIndex + 5, -1);
                        hintIndex++;

                        return true;
                    }
                    else
                    {
                        hintIndex = -1;
                        hintMove = -1;
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Starts a deal chain by pushing its first card and setting its counter to 1: in game 2 from
     * pile 1 to pile 2, in game 7 from pile 0 to pile 1. When hintMove is -1 at that moment, the
     * first entry is not temporary, so undoing the chain stops after it. The index argument is not
     * read.
     */
    public final boolean tryHintRun(int index)
    {
        switch (gameType)
        {
            case 2:
                if (pileSize[1] > 0)
                {
                    pushLinkedMove(1, getTopIndex(1), 2, -1);
                    stockStep = 1;
                    // lastPileIndex is left one above the pile just dealt to (3 after pile 2). A
                    // later previousPileIndex walk therefore checks that pile first.
                    lastPileIndex = 2 + stockStep;

                    return true;
                }
                break;
            case 7:
                if (pileSize[0] > 0)
                {
                    pushLinkedMove(0, getTopIndex(0), 1, -1);
                    hintIndex = 1;

                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Starts a deal chain from pile 0 and sets hintIndex to 1 for tryNextHint to continue. Game 5
     * deals to pile 2. Game 8 deals to pile 1, but only when none of piles 1-7 is empty. Game 11
     * deals to pile 5. The index parameter is overwritten, not read.
     */
    public final boolean tryHintReserve(int index)
    {
        boolean validSequence = false;
        switch (gameType)
        {
            case 5:
                if (pileSize[0] > 0)
                {
                    pushLinkedMove(0, getTopIndex(0), 2, -1);
                    hintIndex = 1;
                    return true;
                }

                break;
            case 8:
                // only deal when no pile 1-7 is empty
                for (index = 1; index <= 7; index++)
                {
                    if (pileSize[index] == 0)
                    {
                        validSequence = true;
                        break;
                    }
                }

                if (pileSize[0] > 0 && !validSequence)
                {
                    index = 0;

                    pushLinkedMove(0, getTopIndex(0), index + 1, -1);
                    hintIndex = 1;

                    return true;
                }

                break;
            case 11:
                if (pileSize[0] > 0)
                {
                    index = 0;
                    pushLinkedMove(0, getTopIndex(0), index + 5, -1);
                    hintIndex = 1;
                    return true;
                }

                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Starts the game 0 deal chain: the top of pile 0 goes to pile 1, and stockHint 1 lets
     * tryNextHint deal more. The pile argument is not read.
     */
    public final boolean tryHintFoundation(int pile)
    {
        int fromPile = 0;

        if (pileSize[fromPile] > 0)
        {
            pushLinkedMove(fromPile, getTopIndex(fromPile), 1, -1);
            stockHint = 1;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts the game 0 chain that returns pile 1 to pile 0 one card at a time, when pile 1 has
     * cards and canAutoPlay allows it. Each start raises undoCount, and undoMoves lowers it again.
     */
    public final boolean tryHintWaste(int pile)
    {
        int fromPile;

        if (pileSize[1] > 0 && canAutoPlay())
        {
            fromPile = 1;
            pushLinkedMove(fromPile, getTopIndex(fromPile), 0, -1);
            reserveHint = 1;
            undoCount++;
            return true;
        }

        return false;
    }

    /**
     * Game 2 with wasteAllowed off: starts the gather of piles 2-4 back onto pile 1 from the next
     * non-empty pile below lastPileIndex.
     */
    public final boolean tryHintStock(int pile)
    {
        switch (gameType)
        {
            case 2:
                if (!wasteAllowed)
                {
                    lastPileIndex = previousPileIndex();
                    if (lastPileIndex != -1)
                    {
                        pushLinkedMove(lastPileIndex, getTopIndex(lastPileIndex), 1, -1);
                        hintPile = 1;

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
     * Queues a move through pushMove. The exception is game 2, when the moving card and the card
     * at slot toIndex of toPile add up to 13: then only the first card goes to pile 5 now, and
     * wasteHint and hintSub keep the second card for tryNextHint. Example: a 6 dropped on a 7
     * sends the 6 to pile 5 and queues the 7 next.
     */
    public final int pushLinkedMove(int fromPile, int fromIndex, int toPile, int toIndex)
    {
        switch (gameType)
        {
            case 2:
                // two cards adding up to 13 are discarded to pile 5 together
                if (toIndex != -1 && cardValue[pileCards[fromPile][fromIndex]] + cardValue[pileCards[toPile][toIndex]] == 13)
                {
                    int newIndex = pushMove(fromPile, fromIndex, 5, -1);
                    moveDone[newIndex] = 1;
                    // hintMove 1 makes the second card's entry temporary, so undo takes back both
                    // cards together.
                    hintMove = 1;
                    wasteHint = toPile;
                    hintSub = toIndex;

                    return newIndex;
                }
                break;
            default:
                break;
        }

        return pushMove(fromPile, fromIndex, toPile, toIndex);
    }

    /**
     * Returns the one pile that a card from this pile could go to, when the links from its pile
     * type name a single target type and exactly one pile has that type; otherwise -1. A target
     * counts again whenever it differs from the previous matching link, so links to one type must
     * be listed together to count as one. The index argument is not read.
     */
    public final int findSingleSource(int pile, int index)
    {
        int target = -1;
        int targetCount = 0;

        for (int i = 0; i < linkCount; i++)
        {
            if (linkPile[i] == pileKind[pile] && linkTarget[i] != target)
            {
                targetCount++;
                target = linkTarget[i];
            }
        }

        int found = -1;
        int matches = 0;
        if (targetCount == 1)
        {
            for (int i = 0; i < pileTotal; i++)
            {
                if (pileKind[i] == target)
                {
                    matches++;
                    found = i;
                }
            }

            if (matches == 1)
            {
                return found;
            }
        }

        return -1;
    }

    /**
     * Walks down from lastPileIndex through piles 2-4, wrapping from 2 to 4, and returns the first
     * non-empty pile, or -1 once the walk is back at its start. A lastPileIndex outside 2-4 starts the
     * walk as if from 2, so each pile is checked once. Example: from 3 it checks 2, 4, then 3.
     */
    public final int previousPileIndex()
    {
        int start = (lastPileIndex < 2 || lastPileIndex > 4) ? 2 : lastPileIndex;
        int index = start;

        do
        {
            index--;
            if (index < 2)
                index = 4;

            if (pileSize[index] > 0)
                return index;

        } while (index != start);
        return -1;
    }

    /**
     * True while any card has been taken out of its pile by pushMove and not yet placed by
     * moveCards, that is, while a queued move is pending.
     */
    public final boolean hasDirtyPiles()
    {
        for (int card = 0; card < cardTotal; card++)
        {
            if (cardDirty[card] == true)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a random card index among the cards in no pile, or -1 when every card is placed. It
     * counts the unplaced cards, draws r from SolitaireCanvas.randomInt(count) and returns the
     * r-th unplaced card in index order. Example: unplaced cards 5, 9 and 40 with r = 1 give 9.
     */
    public final int findEmptySlot()
    {
        int slotCount = 0;
        for (int card = 0; card < cardTotal; card++)
        {
            if (cardPile[card] == -1)
                slotCount++;
        }

        if (slotCount > 0)
        {
            int idx = 0, rand = SolitaireCanvas.randomInt(slotCount);
            for (int card = 0; card < cardTotal; card++)
            {
                if (cardPile[card] == -1)
                {
                    if (idx == rand)
                        return card;
                    idx++;
                }
            }
        }

        return -1;
    }

    /**
     * Empties every slot up to the type's capacity, not only up to pileSize, so triangle gaps are
     * cleared too. The cards still name this pile in cardPile; resetBoard clears that.
     */
    public final void clearPile(int index)
    {
        int arrLen = getPileCapacity(index);
        for (int i = 0; i < arrLen; i++)
        {
            pileCards[index][i] = -1;
        }

        pileSize[index] = 0;
    }

    private byte[] emptyRow;      // zero template for the caches
    /**
     * A -1 in slot 0 asks flushCache to wipe everything.
     */
    private byte[] pileDirty;     // piles queued for cache reset
    private int dirtyCount;       // number of queued piles
    /**
     * Indexed by card, or by cardTotal + pile for an empty pile, hence cardTotal + pileTotal
     * entries.
     */
    private byte[] cacheValid;    // cached target check per card: 0 unknown, 1 yes, -1 no
    /**
     * Row is the moving card; column is the destination card or the empty-pile key.
     */
    private byte[][] pileCache;   // cached move check per card pair: 0 unknown, 1 yes, -1 no

    /**
     * Clears cached answers for one pile's cards: each card's cacheValid entry, its whole row in
     * pileCache, and its column in every row, so answers for moves onto it are dropped too.
     * Face-down cards below the top two are skipped; the top two are always cleared.
     */
    private final void invalidatePile(int pile)
    {
        int[] cards = pileCards[pile];
        int rowLen = emptyRow.length;
        int i = cards.length;
        int size = pileSize[pile];

        while (i-- > 0)
        {
            int card = cards[i];
            if (card == -1 || (card < cardTotal && !cardRevealed[card]) && i < size - 2)
                continue;

            cacheValid[card] = 0;
            System.arraycopy(emptyRow, 0, pileCache[card], 0, rowLen);

            int j = pileCache.length;
            while (j-- > 0)
            {
                pileCache[j][card] = 0;
            }
        }
    }

    /**
     * Applies the queued resets. A -1 in the first entry, as queueReset(-1) leaves, wipes both
     * caches whole. Otherwise each queued pile goes through invalidatePile and its entry is set
     * back to -1. Does nothing when the queue is empty.
     */
    public final void flushCache()
    {
        if (dirtyCount <= 0)
        {
            return;
        }

        int nRowLen = emptyRow.length;
        if (pileDirty[0] == -1)
        {
            System.arraycopy(emptyRow, 0, cacheValid, 0, nRowLen);

            int i = pileCache.length;
            while (i-- > 0)
            {
                System.arraycopy(emptyRow, 0, pileCache[i], 0, nRowLen);
            }
        }
        else
        {
            new StringBuffer().append("INFO: Reset opti data for ").append(dirtyCount).append(" piles").toString();

            int j = dirtyCount;
            while (j-- > 0)
            {
                byte pile = pileDirty[j];
                if (pile != -1)
                {
                    invalidatePile(pile);
                }
                pileDirty[j] = -1;
            }
        }

        dirtyCount = 0;
    }

    /**
     * Adds a pile to the reset queue, ignoring duplicates. Passing -1 empties the queue and stores
     * -1 in slot 0, which flushCache reads as a request to wipe everything.
     */
    private final void queueReset(int pile)
    {
        if (pile == -1)
        {
            dirtyCount = 0;
        }
        else
        {
            new StringBuffer().append(" INFO : QUEUE TO RESET PILE ").append(pile).toString();
            int i = dirtyCount;
            while (i-- > 0)
            {
                if (pileDirty[i] == pile)
                {
                    return;
                }
            }
        }
        pileDirty[dirtyCount++] = (byte)pile;
    }

    /**
     * Puts all 52 card indices face down on one pile in index order. Ranks and suits are not set
     * here, so they come from the standard layout that resetBoard restores.
     */
    public final void dealSuit(int pile)
    {
        for (int i = 0; i < 52; i++)
        {
            cardRevealed[i] = false;
            placeCard(pile, i, -1);
        }
        updateLinks(pile);
    }

    /**
     * Runs queued work to the end. Each pass walks the ring from queueTail and applies every
     * pending slot through replayUntil; then tryNextHint pushes the next chain step, until no step
     * remains. solving stays on throughout, so canvas records are skipped.
     */
    public final void solveAll()
    {
        int iHandPile;

        solving = true;

        do
        {
            for (int i = 0; i < getQueueSize(); i++)
            {
                // Slot positions wrap past 511; for example, tail 510 and i 4 give slot 2.
                iHandPile = queueTail + i;
                if (iHandPile >= 512)
                {
                    iHandPile -= 512;
                }

                if (!isLocked(iHandPile))
                {
                    replayUntil(iHandPile);
                }
            }
        }
        while (tryNextHint());
        solving = false;
    }

    /**
     * Writes a complete face-up suit onto a pile using fresh card indices from cardCount.
     * Direction 0 starts at ace and rises to king; a positive direction starts at king and falls
     * to ace. Both use 13 indices, so the first call after cardCount = 0 fills indices 0-12.
     */
    public final void fillRun(int pile, int suit, int dir)
    {
        // start with king if dir > 0 else with ace
        int value = 1;
        if (dir > 0)
            value = 13;

        do
        {
            cardValue[cardCount] = value;
            cardSuitBits[cardCount] = suit << 4;
            cardRevealed[cardCount] = true;
            placeCard(pile, cardCount, -1);
            cardCount++;

            if (dir != 0)
                value--;
            else
                value++;
        }
        while (dir != 0 ? value >= 1 : value <= 13);
        updateLinks(pile);
    }

    /**
     * Flags count cards from slot index as in transit and lowers pileSize once per card; the cards
     * stay in their slots until moveCards moves them. Example: a pile of 10 with index 7 and count
     * 3 is left with pileSize 7.
     */
    public final void markDirty(int pile, int index, int count)
    {
        for (int i = 0; i < count; i++)
        {
            cardDirty[pileCards[pile][index + i]] = true;
            pileSize[pile]--;
        }
    }

    /**
     * Writes val into slot index, or onto the top when index is -1. A real card is tied to the
     * pile and raises pileSize; -1 empties the slot without changing the size.
     */
    public final void placeCard(int pile, int val, int index)
    {
        if (index == -1)
        {
            index = pileSize[pile];
        }

        if (val != -1)
        {
            cardPile[val] = pile;
            pileSize[pile]++;
        }

        pileCards[pile][index] = val;
    }

    /**
     * True when the card at that slot is covered, as updateLinks records. A stacked card is
     * covered by the card above it; a triangle card is covered by either of its two lower-row
     * cards.
     */
    public final boolean hasLinks(int pile, int index)
    {
        int card = pileCards[pile][index];

        for (int i = 0; i < 2; i++)
        {
            if (cardLinks[card][i] != -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * While hintsOn is off, caps how many cards may move from a kind-2 pile at once to one more
     * than the number of empty piles among 0-3. Example: two empty piles allow runs of up to 3
     * cards and refuse a run of 4. Calls with index -1 are always allowed.
     */
    public final boolean isPileAllowed(int targetPile, int targetIndex)
    {
        if (!hintsOn && pileKind[targetPile] == 2 && targetIndex != -1)
        {
            int freeFoundations = 0;

            for (int i = 0; i <= 3; i++)
            {
                if (pileSize[i] == 0)
                {
                    freeFoundations++;
                }
            }

            if (pileSize[targetPile] - targetIndex > freeFoundations + 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Answers isValidTarget for the card at slot index, for the top card when index is -1, or for
     * an empty pile, plus per-game extras, and caches the answer in cacheValid. A queued reset for
     * this pile is applied first and removed from the queue; other piles' resets stay queued.
     */
    public final boolean canMoveTo(int pile, int index)
    {
        boolean b = false;
        int card;
        int size;

        if (dirtyCount > 0)
        {
            int i = dirtyCount;
            while (i-- > 0)
            {
                if (pileDirty[i] != pile)
                    continue;

                invalidatePile(pile);
                if (dirtyCount > 1)
                    pileDirty[i] = pileDirty[dirtyCount - 1];

                dirtyCount--;
                break;
            }
        }

        size = pileSize[pile];

        if (index != -1)
            card = pileCards[pile][index];
        else if (size > 0)
            card = pileCards[pile][size - 1];
        else
            card = cardTotal + pile;

        // A face-down card below the top never qualifies, and the answer is not cached.
        if (card == -1 || (card < cardTotal && !cardRevealed[card] && (index != -1 && index < size - 1)))
        {
            return false;
        }

        if (cacheValid[card] == 0)
        {
            switch (gameType)
            {
                case 0:
                    // In game 0, pile 0 asked about as a whole (index -1) always qualifies.
                    b = isValidTarget(pile, index) || (pile == 0 && index == -1);
                    break;
                case 1:
                    if (!isPileAllowed(pile, index))
                    {
                        b = false;
                    }
                    else
                    {
                        b = isValidTarget(pile, index);
                    }
                    break;
                case 2:
                    // In game 2, pile 1 asked about as a whole always qualifies.
                    b = isValidTarget(pile, index) || (pile == 1 && index == -1);
                    break;
                case 5:
                    // In game 5, a non-empty pile among 2-5 qualifies at its top or as a whole.
                    b = isValidTarget(pile, index) || (pile >= 2 && pile <= 5 && pileSize[pile] > 0 && (index == -1 || index == getTopIndex(pile)));
                    break;
                case 6:
                    b = isValidTarget(pile, index);
                    break;
                default:
                    b = isValidTarget(pile, index);
                    break;
            }

            cacheValid[card] = (byte)(b ? 1 : -1);
            return b;
        }

        return cacheValid[card] == 1;
    }

    /**
     * Tells whether the run from srcIndex of srcPile can go onto destPile at destIndex, or onto
     * its top when destIndex is -1. The answer is cached per moving card and destination card.
     * While GameScreen.lastDrawn is 3, both the cache and the early refusals are skipped. Games 1,
     * 4, 5 and 6 add their own tests around canDropRun.
     */
    public final boolean canMoveCard(int srcPile, int srcIndex, int destPile, int destIndex)
    {
        int card = -1;
        int result1 = -1;

        if (GameScreen.lastDrawn != 3)
        {
            card = pileCards[srcPile][srcIndex];
            int size = pileSize[destPile];

            if (destIndex == -1)
            {
                if (size > 0)
                {
                    result1 = pileCards[destPile][size - 1];
                }
                else
                {
                    result1 = cardTotal + destPile;
                }
            }
            else
            {
                result1 = pileCards[destPile][destIndex];
            }

            // An empty destination slot, or a face-down card that is not on top at either end, is
            // refused without caching.
            if (result1 == -1
                || (card < cardTotal && !cardRevealed[card] && srcIndex != -1 && srcIndex < pileSize[srcPile] - 1)
                || (result1 < cardTotal && !cardRevealed[result1] && destIndex != -1 && destIndex < pileSize[destPile] - 1))
            {
                return false;
            }

            if (pileCache[card][result1] != 0)
            {
                return pileCache[card][result1] == 1;
            }

            new StringBuffer().append("get new cache data [MOVE] ").append(srcPile).append(",").append(srcIndex).append(",").append(destPile).append(",").append(destIndex).toString();
        }

        boolean result2 = false;

        switch (gameType)
        {
            case 1:
                if (!isPileAllowed(srcPile, srcIndex))
                {
                    result2 = false;
                }
                else
                {
                    result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                }
                break;
            case 3:
                result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                break;
            case 4:
            {
                // Game 4: a kind-1 pile holding 13 cards takes no more.
                if (getPileOf(destPile) == 1 && pileSize[destPile] >= 13)
                {
                    result2 = false;
                }
                else
                {
                    result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                }
            }
            break;
            case 5:
                // Game 5: an uncovered card from a kind-2 pile may go to pile 1 only if some pile
                // among 2-5 shows a top card of its suit that it is lower than, or that is an ace.
                // Aces never qualify. Example: a 5 qualifies when its suit's top card is a 9.
                if (getPileOf(srcPile) == 2 && !hasLinks(srcPile, srcIndex) && destPile == 1)
                {
                    result2 = false;
                    int movedCard = pileCards[srcPile][srcIndex];

                    for (int i = 2; i <= 5; i++)
                    {
                        if (pileSize[i] > 0)
                        {
                            int topCard = pileCards[i][getTopIndex(i)];
                            if (movedCard != topCard && cardValue[movedCard] != 1
                                && cardSuitBits[movedCard] == cardSuitBits[topCard] && (cardValue[movedCard] < cardValue[topCard] || cardValue[topCard] == 1))
                            {
                                result2 = true;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                }
                break;
            case 6:
                // Game 6: while foundationFirst is off, a move from a kind-0 pile to pile 8 is
                // refused when pile 8's top card is a king.
                if (!foundationFirst && getPileOf(srcPile) == 0 && destPile == 8 && cardValue[pileCards[8][getTopIndex(8)]] == 13)
                {
                    result2 = false;
                }
                else
                {
                    result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                }
                break;
            default:
                result2 = canDropRun(srcPile, srcIndex, destPile, destIndex);
                break;
        }

        if (GameScreen.lastDrawn != 3)
        {
            pileCache[card][result1] = (byte)(result2 ? 1 : -1);
        }

        return result2;
    }

    /**
     * Returns true for the first enabled link from the source pile's kind to the destination's
     * kind whose conditions all hold. The run length must suit linkDest, the destination must meet
     * linkFlag, and the run must match rule linkSource. Finally the link's linkRule test on the
     * destination must pass.
     */
    public final boolean canDropRun(int srcPile, int srcIndex, int destPile, int destIndex)
    {
        if (srcIndex == -1)
            return false;

        if (getPileType(destPile) != 4)
        {
            // A stacked destination can only be joined at its top; a lower slot, or the source
            // pile itself, fails.
            if (destIndex == -1)
                destIndex = getTopIndex(destPile);

            if (srcPile == destPile || destIndex < getTopIndex(destPile))
                return false;
        }

        // Determine number of cards being moved
        int moveCount = countFromIndex(srcPile, srcIndex);

        // a single card that is still covered cannot move
        if (moveCount == 1 && hasLinks(srcPile, srcIndex))
            return false;

        int sourceType = pileKind[srcPile];
        int destType = pileKind[destPile];

        for (int i = 0; i < linkCount; i++)
        {
            if (!(linkUsed[i] == true && linkPile[i] == sourceType && linkTarget[i] == destType))
                continue;

            if (!(linkDest[i] != 0 || moveCount == 1))
                continue;

            if (!((linkFlag[i] == 0)
                || (linkFlag[i] == 1 && pileSize[destPile] > 0)
                || (linkFlag[i] == 2 && pileSize[destPile] == 0)))
                continue;

            if (!isValidSequence(srcPile, linkSource[i], srcIndex, 0, 0, 0, -1))
                continue;

            switch (linkRule[i])
            {
                case 0:
                    return true;
                case 1:
                case 2:
                    // Rule 1 appends only the first moving card to the destination cards from
                    // destIndex up; rule 2 appends the whole run. Either way the joined sequence
                    // is checked with rule linkArg. On an empty pile destIndex is -1, so only the
                    // moving cards are checked. Example: top card 8 with a moving 7,6 under rule 1
                    // and linkArg 5 checks 8,7, which passes.
                    if (isValidSequence(destPile, linkArg[i], destIndex, srcPile, srcIndex, (linkRule[i] == 2) ? pileSize[srcPile] - srcIndex : 1, -1))
                        return true;
                    break;
                case 3:
                    // Rule 3 checks the whole destination pile from slot 0 with the whole run
                    // appended.
                    if (isValidSequence(destPile, linkArg[i], 0, srcPile, srcIndex, pileSize[srcPile] - srcIndex, -1))
                        return true;
                    break;
                case 4: // suit must match the argument
                {
                    if (isCardRevealedAt(srcPile, srcIndex) && cardSuitBits[pileCards[srcPile][srcIndex]] == linkArg[i])
                        return true;
                }
                break;
                case 5: // rank must match the argument
                {
                    if (isCardRevealedAt(srcPile, srcIndex) && getCardValue(srcPile, srcIndex) == linkArg[i])
                        return true;
                }
                break;
                case 6: // rank and suit must match the argument
                {
                    // The argument packs rank and suit bits: rank 13 with suit bits 16 gives 13 |
                    // 16 = 29.
                    if (isCardRevealedAt(srcPile, srcIndex) &&
                        (getCardValue(srcPile, srcIndex) | cardSuitBits[pileCards[srcPile][srcIndex]]) == linkArg[i])
                        return true;
                }
                break;
                case 7: // both uncovered cards add up to the argument
                {
                    if (destIndex != -1)
                    {
                        int srcItem = pileCards[srcPile][srcIndex];
                        int destItem = pileCards[destPile][destIndex];

                        if (srcItem != -1 && destItem != -1 && !hasLinks(srcPile, srcIndex) &&
                            !hasLinks(destPile, destIndex) && isCardRevealedAt(srcPile, srcIndex) &&
                            isCardRevealedAt(destPile, destIndex))
                        {
                            // Example: an uncovered, face-up 6 and 7 match an argument of 13.
                            if (getCardValue(srcPile, srcIndex) + getCardValue(destPile, destIndex) == linkArg[i])
                                return true;
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Tells whether a slot meets the source side of some link of its pile kind. A card must be
     * face up unless it is on top. An enabled link then either checks the run from that slot
     * against linkSource (linkDest 1) or, for other links, needs the card uncovered. With index
     * -1, any link from the pile's kind, enabled or not, is enough.
     */
    public final boolean isValidTarget(int pile, int index)
    {
        boolean hasLink = false;
        boolean valid = false;

        int sourceType = pileKind[pile];

        if (index != -1)
        {
            if (pileCards[pile][index] != -1)
            {
                hasLink = hasLinks(pile, index);

                if (index < pileSize[pile] - 1 && !isCardRevealedAt(pile, index))
                    return false;

                valid = false;
                for (int k = 0; k < linkCount; k++)
                {
                    if (linkUsed[k] && linkPile[k] == sourceType)
                    {
                        if (linkDest[k] == 1)
                        {
                            if (isValidSequence(pile, linkSource[k], index, 0, 0, 0, -1))
                            {
                                valid = true;
                                break;
                            }
                        }
                        else if (!hasLink)
                        {
                            valid = true;
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < linkCount; i++)
            {
                if (linkPile[i] == sourceType)
                {
                    valid = true;
                    break;
                }
            }
        }

        return valid;
    }

    public final void updateLinks(int pile)
    {
        // Rebuilds cardLinks for every card of the pile after a change.
        if (isFoundation(pile))
        {
            // triangle layout: each card is covered by two cards of the next row
            int baseIdx;
            int cardIdx = 0;
            int triangleRow;

            baseIdx = 0;

            // Row r holds r + 1 cards. After the addition, baseIdx is the first index of the next
            // row, so the card in column c is covered by indices baseIdx + c and baseIdx + c + 1.
            // Example: row 1 spans indices 1-2 and baseIdx becomes 3, so index 2 is covered by 4
            // and 5.
            for (int row = 0; row < 7; row++)
            {
                triangleRow = row + 1;
                baseIdx += triangleRow;

                for (int col = 0; col < triangleRow; col++)
                {
                    if (pileCards[pile][cardIdx] != -1)
                    {
                        int[] childIndices = new int[2];
                        childIndices[0] = baseIdx + col;
                        childIndices[1] = baseIdx + col + 1;

                        for (int k = 0; k < 2; k++)
                        {
                            int card = pileCards[pile][cardIdx];

                            int childIndex = childIndices[k];
                            int capacity = getPileCapacity(pile);

                            // A child slot past the capacity, or an empty one, does not cover the
                            // card. Empty slots are skipped above, having no card to update.
                            if (childIndex >= capacity || pileCards[pile][childIndex] == -1)
                            {
                                cardLinks[card][k] = -1;
                            }
                            else
                            {
                                cardLinks[card][k] = childIndex;
                            }
                        }
                    }
                    cardIdx++;
                }
            }
        }
        else
        {
            for (int i = 0; i < pileSize[pile]; i++)
            {
                int card = pileCards[pile][i];

                // In a stacked pile each card is covered by the one directly above it, and the top
                // card by none.
                cardLinks[card][0] = (i < pileSize[pile] - 1) ? (i + 1) : -1;
                cardLinks[card][1] = -1;
            }
        }
    }

    /**
     * Carries out a move. cardCount cards from srcIndex of srcPile are placed on destPile from
     * destIndex, shown or hidden by the destination's rule, and cleared from the source; the
     * source is then closed up unless it is a triangle pile. With isUndo, destIndex is used as
     * given after shifting room; otherwise getMoveFirstIndex picks the landing slot. revealTop
     * turns up the new top of a rule-2 source. Links of both piles are rebuilt last.
     */
    public final void moveCards(
            int destPile,
            int srcPile,
            int srcIndex,
            int cardCount,
            int destIndex,
            boolean isUndo,
            boolean revealTop)
    {
        int card;

        if (isUndo)
        {
            // Shift existing cards in destination pile down to create space for restoring cards
            for (int i = 0; i < cardCount; i++)
            {
                // Moves each of the cardCount slots from destIndex upward by cardCount, leaving
                // slots destIndex to destIndex + cardCount - 1 empty for the returning cards.
                pileCards[destPile][i + destIndex + cardCount] = pileCards[destPile][i + destIndex];
                pileCards[destPile][i + destIndex] = -1;
            }
        }
        else
        {
            // Adjust destIndex depending on whether destination slot is occupied
            destIndex = getMoveFirstIndex(destPile, destIndex);
        }

        // Move each card from source pile to destination pile
        int lastIndex = srcIndex + cardCount - 1;

        for (int i = srcIndex; i <= lastIndex; i++)
        {
            card = pileCards[srcPile][i];

            new StringBuffer()
                .append("SOURCE PILE:")
                .append(srcPile)
                .append(" CARD:").append(srcIndex)
                .append(" VALUE:").append(card).toString();

            // Place card in destination pile at correct position
            placeCard(destPile, card, destIndex + i - srcIndex);

            // Apply visibility rules based on destination pile rule
            switch (getPileRule(destPile))
            {
                case 0:
                    cardRevealed[card] = true;
                    break;

                case 1:
                    cardRevealed[card] = false;
                    break;

                case 2:
                    // Only reveal last card in sequence
                    if (i == lastIndex)
                    {
                        // Under rule 2 only the last card moved is turned up; the others keep
                        // their state.
                        cardRevealed[card] = true;
                    }
                    break;

                default:
                    break;
            }

            // Cards already counted out of the source only lose their dirty flag
            if (cardDirty[card])
            {
                cardDirty[card] = false;
            }
            else
            {
                // A card that did not go through pushMove is subtracted here, so each card lowers
                // the source size exactly once.
                pileSize[srcPile]--;
            }

            // Clear card from source position
            pileCards[srcPile][i] = -1;
        }

        // Close the gaps in the source pile
        if (!isFoundation(srcPile))
        {
            // Each remaining card slides down to the next free position in slot order. Example:
            // slots [A, -1, B] become [A, B, -1].
            int writeIndex = 0;

            for (int readIndex = 0; readIndex < getPileCapacity(srcPile); readIndex++)
            {
                if (pileCards[srcPile][readIndex] != -1)
                {
                    if (writeIndex < readIndex)
                    {
                        pileCards[srcPile][writeIndex] = pileCards[srcPile][readIndex];
                        pileCards[srcPile][readIndex] = -1;
                    }
                    writeIndex++;
                }
            }
        }

        // Rule 2 piles show their top card
        if (revealTop && getPileRule(srcPile) == 2 && getTopIndex(srcPile) != -1)
        {
            setCardFaceUp(true, srcPile, getTopIndex(srcPile));
        }

        // Update link structures for both piles
        updateLinks(destPile);
        updateLinks(srcPile);
    }

    /**
     * Checks rule ruleId over a card sequence. The sequence is the cards of pile from startA to
     * its top (none when startA is -1), followed by length cards of srcPile from srcIndex (none
     * when srcPile is -1). When explicitLength is not -1, at least that many cards are required
     * and only the first that many are checked. Every checked card must be face up. Rule 0 passes
     * at once, and an unknown rule fails.
     */
    public final boolean isValidSequence(
            int pile,
            int ruleId,
            int startA,
            int srcPile,
            int srcIndex,
            int length,
            int explicitLength)
    {
        short[] cardSeq;
        int totalLen;
        int iRows;

        // Trivial case: no restrictions, always valid
        if (ruleId == 0)
        {
            return true;
        }

        totalLen = 0;
        // 104 slots, twice the 52 cards of one deck, bound the combined sequence.
        cardSeq = new short[104];

        // Cards of the pile from startA to end
        if (startA != -1)
        {
            totalLen = pileSize[pile] - startA;

            for (int k = startA; k < pileSize[pile]; k++)
            {
                cardSeq[k - startA] = (short)pileCards[pile][k];
            }
        }

        // Cards appended from the source pile
        if (srcPile != -1)
        {
            for (int k = srcIndex; k < srcIndex + length; k++)
            {
                cardSeq[k - srcIndex + totalLen] = (short)pileCards[srcPile][k];
            }

            totalLen += length;
        }

        // Fixed length override
        if (explicitLength != -1)
        {
            if (totalLen < explicitLength)
            {
                return false; // not enough cards
            }
            totalLen = explicitLength; // truncate to required length
        }

        // Check whether all required cards are revealed
        boolean allExposed = true;
        for (iRows = 0; iRows < totalLen; iRows++)
        {
            if (!cardRevealed[cardSeq[iRows]])
            {
                allExposed = false;
                break;
            }
        }

        if (allExposed)
        {
            switch (ruleId)
            {
                // Rule 1: each next card one higher
                case 1:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isBreakBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 2: each next card one higher, K wraps to A
                case 2:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isBreakBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], true))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 3: same suit, each next card one higher
                case 3:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isSameSuit(pile, cardSeq[iRows], cardSeq[iRows + 1]) || !isBreakBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 4: each next card one higher or one lower
                case 4:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isBreakBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false)
                            && !isSequenceBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 5: each next card one lower
                case 5:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isSequenceBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 6: same suit, each next card one lower
                case 6:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isSameSuit(pile, cardSeq[iRows], cardSeq[iRows + 1]) || !isSequenceBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }
                    }
                    return true;

                // Rule 7: each next card one lower, suit bits alternating modulo 32
                case 7:
                    for (iRows = 0; iRows < totalLen - 1; iRows++)
                    {
                        if (!isSequenceBetween(pile, cardSeq[iRows], cardSeq[iRows + 1], false))
                        {
                            return false;
                        }

                        // Suit bits are suit << 4, so % 32 maps suits 0 and 2 to 0, and suits 1
                        // and 3 to 16; neighbouring cards must differ. Example: suit 0 (bits 0)
                        // next to suit 2 (bits 32) fails.
                        int color1 = cardSuitBits[cardSeq[iRows]] % 32;
                        int color2 = cardSuitBits[cardSeq[iRows + 1]] % 32;

                        if (color1 == color2)
                        {
                            return false;
                        }
                    }
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    /** Load a layout and allocate the engine arrays for it. */
    public final void loadLayout(
        int deckCount,
        int typeCount,
        byte[] typeData,
        int pileCount,
        byte[] pileData,
        int linkTotal,
        byte[] linkData)
    {
        // Old arrays are dropped and System.gc() is requested before each group of new ones is
        // allocated, so the old and new copies need not be held at once.
        pileSize = null;
        cardSuitBits = null;
        cardValue = null;
        cardPile = null;
        cardRevealed = cardDirty = null;
        cardLinks = null;

        System.gc();

        pileTotal = pileCount;
        undoCount = 0;
        pileSize = new int[pileTotal];

        cardTotal = deckCount * 52;

        cardSuitBits = new int[cardTotal];
        cardValue = new int[cardTotal];
        cardPile = new int[cardTotal];
        cardRevealed = new boolean[cardTotal];
        cardDirty = new boolean[cardTotal];
        cardLinks = new int[cardTotal][2];

        for (int i = 0; i < deckCount; i++)
        {
            for (int s = 0; s < 4; s++)
            {
                for (int n = 0; n < 13; n++)
                {
                    // Card index is deck * 52 + suit * 13 + rank - 1. For example, suit 2 and rank
                    // 5 give index 30 with suit bits 32.
                    int cardIdx = i * 52 + s * 13 + n;
                    cardSuitBits[cardIdx] = 0 + (s << 4);
                    cardValue[cardIdx] = 1 + n;
                }
            }
        }

        pileType = (pileRule = (pileCap = null));
        System.gc();
        pileType = new int[typeCount];
        pileRule = new int[typeCount];
        pileCap = new int[typeCount];

        // The cursor starts at -1 and is pre-incremented, reading three bytes per pile type: type,
        // rule, capacity.
        for (int i = 0, base = -1; i < typeCount; i++)
        {
            pileType[i] = typeData[++base];
            pileRule[i] = typeData[++base];
            pileCap[i] = typeData[++base];
        }

        pileCards = new int[pileTotal][];
        pileKind = (pileDeal = (pileRunLen = null));
        System.gc();

        pileKind = new int[pileTotal];
        pileDeal = new int[pileTotal];
        pileRunLen = new int[pileTotal];

        for (int i = 0, base = -1; i < pileTotal; i++)
        {
            pileKind[i] = pileData[++base];
            pileDeal[i] = pileData[++base];
            pileRunLen[i] = pileData[++base];

            // Each pile gets its own slot array sized by its type's capacity, with every slot
            // empty.
            int cap = getPileCapacity(i);
            int[] arr = new int[cap];

            pileCards[i] = arr;
            clearPile(i);
        }

        pileDirty = new byte[pileTotal];
        dirtyCount = 0;
        emptyRow = new byte[cardTotal + pileTotal];
        cacheValid = new byte[cardTotal + pileTotal];
        // One byte per moving card per destination key. With 52 cards and 15 piles that is 52 x 67
        // = 3484 bytes.
        pileCache = new byte[cardTotal][cardTotal + pileTotal];

        linkCount = linkTotal;

        linkPile = (linkSource = (linkDest = (linkTarget = (linkRule = (linkArg = (linkFlag = null))))));
        System.gc();

        linkPile = new int[linkTotal];
        linkSource = new int[linkTotal];
        linkDest = new int[linkTotal];
        linkTarget = new int[linkTotal];
        linkRule = new int[linkTotal];
        linkArg = new int[linkTotal];
        linkFlag = new int[linkTotal];
        linkUsed = new boolean[linkTotal];

        // Seven bytes per link, so link i starts at byte 7 * i. Every link starts enabled.
        for (int i = 0, base = -1; i < linkCount; i++)
        {
            linkPile[i] = linkData[++base];
            linkSource[i] = linkData[++base];
            linkDest[i] = linkData[++base];
            linkTarget[i] = linkData[++base];
            linkRule[i] = linkData[++base];
            linkArg[i] = linkData[++base];
            linkFlag[i] = linkData[++base];

            linkUsed[i] = true;
        }
    }

    /** Reset all board state and arrays to their initial empty values. */
    public final void resetBoard()
    {
        for (int i = 0; i < pileTotal; i += 1)
        {
            clearPile(i);
        }
        // Restores every card to its standard rank and suit, face down, in no pile and uncovered.
        // This undoes any reassignment made by fillRun or loadState.
        for (int r = 0; r < (cardTotal / 52); r += 1)
        {
            for (int s = 0; s < 4; s += 1)
            {
                for (int n = 0; n < 13; n += 1)
                {
                    int c = (r * 52) + (s * 13) + n;
                    cardSuitBits[c] = (0 + (s << 4));
                    cardValue[c] = (1 + n);
                    cardRevealed[c] = false;
                    cardPile[c] = -1;
                    cardDirty[c] = false;
                    for (int k = 0; k < 2; k += 1)
                    {
                        cardLinks[c][k] = -1;
                    }
                }
            }
        }

        solving = false;
        // Setting head and tail equal empties the ring; the slot contents remain, but queueLen 0
        // stops redo.
        queueHead = 0;

        queueLen = 0;
        queueTail = 0;

        // queueReset(-1) followed by flushCache wipes every cached answer.
        queueReset(-1);
        flushCache();

        // Chain counters go back to -1, so no chain carries over into the new deal.
        switch (gameType)
        {
            case 0:
                stockHint = -1;
                reserveHint = -1;
                break;
            case 2:
                wasteHint = -1;
                hintPile = -1;
                stockStep = -1;
                lastPileIndex = 2;
                break;
            case 5:
            case 7:
            case 8:
            case 11:
                hintIndex = -1;
                break;
            default:
                break;
        }
    }
}
