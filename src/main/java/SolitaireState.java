/*
 * Keeps the full state of a card solitaire whose rules depend on gameVariant: where each of the 52
 * card ids lies, its rank, suit and face, and the pile categories and move rules read from the
 * static layoutData table. loadLayout must run first, because it sets pileCount, the category
 * tables and the rule tables that every other method indexes; startGame or deal then fills the
 * piles. canMoveFrom and canMoveTo answer move queries from the rule tables and cache each answer
 * until saveSnapshot wipes the caches after a pile change. recordAndMove lifts cards out of their
 * pile and logs the move in a 512-slot circular history; replayPending later places them, while
 * undoRecords, redoRecords, save and load work on the same arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SolitaireState {

    /**
     * Owning game object; deal reads only its selectedCard value, to choose a preset layout.
     */
    private Top12Game game = null;


    // GENERAL:
    public int [] pileCategory = new int[20];
    /**
     * Per pile, read by resetGame: the number of random unplaced cards the pile receives.
     * loadLayout fills the first pileCount entries.
     */
    public int [] pileStockCount = new int[20];
    /**
     * Per pile: how many of its top cards resetGame turns face up. For example, 1 on a pile of 7
     * turns up only slot 6.
     */
    public int [] pileFaceUpCount = new int[20];




    // GAME MANIPULATION:
    public final void deal()
    {
        // resetState empties every pile and the history before the preset cards go down.
        // cardCursor then walks card ids upward, so each id is assigned only once.
        resetState();
        cardCursor = 0;
        // Chooses a fixed, unshuffled layout from the game's selectedCard value; any value outside
        // 0 to 11 leaves every pile empty.
        switch(game.selectedCard)
        {
            case 0:
                // Four full suits, ace up to king, go face up onto piles 2 to 5, suit i - 2 on
                // pile i. The other dealRun cases repeat this pattern on other pile ranges.
                for(int i = 2; i <= 5; i++)
                    dealRun(i, i - 2, 0);
                break;

            case 1:
                for(int i = 4; i <= 7; i++)
                    dealRun(i, i - 4, 0);
                break;

            case 2:
                // All 52 ids go face down into pile 5 in id order.
                dealFull(5);
                break;

            case 3:
                for(int i = 0; i <= 3; i++)
                    dealRun(i, i - 0, 0);
                break;

            case 4:
                for(int i = 2; i <= 5; i++)
                    dealRun(i, i - 2, 0);
                break;

            case 5:
                // The four aces are written onto ids 0 to 3, one suit each, and laid face up on
                // piles 2 to 5.
                for(int i = 0; i < 4; i++)
                {
                    cardRank[i] = 1;
                    cardSuit[i] = i << 4;
                    faceUp[i] = true;
                    placeCard(i + 2, i, -1);
                }

                cardCursor = 4;
                // The remaining 48 ids get ranks 2 to 13 in every suit and go face down onto pile
                // 1. In this layout an id no longer has rank id % 13 + 1: id 4 is a 2 here, while
                // initCards makes it a 5.
                for(int k = 2; k <= 13; k++)
                {
                    for(int l = 0; l < 4; l++)
                    {
                        cardRank[cardCursor] = k;
                        cardSuit[cardCursor] = l << 4;
                        faceUp[cardCursor] = false;
                        placeCard(1, cardCursor, -1);
                        cardCursor++;
                    }

                }

                break;

            case 6:
                dealFull(8);
                break;

            case 7:
                dealFull(8);
                break;

            case 8:
                dealFull(8);
                break;

            case 9:
                for(int i = 0; i <= 3; i++)
                    dealRun(i, i - 0, 0);
                break;

            case 10:
                for(int i = 0; i <= 3; i++)
                    dealRun(i, i - 0, 0);
                break;

            case 11:
                for(int i = 1; i <= 4; i++)
                    dealRun(i, i - 1, 0);
                break;



        }
    }
    /**
     * Writes one complete suit of 13 cards face up into a pile, taking ids from cardCursor onward.
     * With offset 0 the ranks run from 1 up to 13; any positive offset makes them run from 13 down
     * to 1. The neighbour links are rebuilt afterwards, so isLinked treats every card under the
     * top as covered.
     */
    private void dealRun(int pile, int suit, int offset)
    {
        int i = 1;
        if (offset > 0)
            i = 13;
        do
        {
            cardRank[cardCursor] = i;
            cardSuit[cardCursor] = suit << 4;
            faceUp[cardCursor] = true;
            placeCard(pile, cardCursor, -1);
            cardCursor++;
        } while (offset == 0 ? ++i <= 13 : --i >= 1);

        updateNeighbors(pile);
    }
    /**
     * Places ids 0 to 51 face down in one pile without touching rank or suit, so they keep the
     * default values that resetState gave them. The links are then rebuilt for the whole pile.
     */
    private void dealFull(int pile)
    {
        for(int i = 0; i < 52; i++)
        {
            faceUp[i] = false;
            placeCard(pile, i, -1);
        }

        updateNeighbors(pile);

    }
    /**
     * Starts a random deal: resetState clears everything, and resetGame fills each pile from the
     * unplaced cards. In draw mode 0, unless initialFlag is set, applyMove moves the two top cards
     * of pile 0 onto pile 1 (applyMove takes the receiving pile first). No history record is
     * pushed for this opening move.
     */
    public final void startGame(int drawMode)
    {
        resetState();
        resetGame();
        if(drawMode == 0 && !initialFlag)
            applyMove(1, 0, topCardIndex(0) - 1, 2, -1, false, true);
    }


    // GAME VARIATION ONLY:
    public int gameVariant;
    /**
     * Static, so every instance reads the same table. Each variant owns three consecutive blocks
     * (categories, piles, rules), and each block starts with its own length, which loadLayout uses
     * to skip or step over it.
     */
    public static int [] layoutData;
    /**
     * Variant 2 pairing: the pile and slot of the second card of a pair whose ranks add to 13. The
     * next advancePending moves that card to pile 5; the value is -1 when nothing is waiting.
     */
    public int pendingDestPile;
    public int pendingDestIndex;
    /**
     * Variant 2: the number of cards already gathered in a chain from piles 2 to 4 onto pile 1, or
     * -1 when no chain is running.
     */
    public int pendingWasteMoves;
    /**
     * Variant 2: the pile from which findNextNonEmpty starts its backward search; resetState sets
     * it to 2.
     */
    public int cursorPile;
    /**
     * Variant 2: the number of cards moved so far in the chain from pile 1 onto piles 2, 3 and 4,
     * or -1 when idle.
     */
    public int pendingFoundationMoves;
    /**
     * Variant 6: while this is false, canMoveTo blocks moves from category 0 piles onto pile 8
     * whenever pile 8 shows a king.
     */
    public boolean relaxedRule;
    /**
     * Variants 5, 7, 8 and 11: the step number of the next card that advancePending deals from
     * pile 0, or -1 when no deal is running.
     */
    public int pendingSequence;
    /**
     * Variant 1: when true, checkSequenceLimit no longer caps how many cards move at once.
     */
    public boolean altRule;
    /**
     * When set, isMoveAllowed limits moves of pile 1 back to pile 0, and in variant 2
     * tryMoveCyclic refuses to run and evaluateState no longer keeps an emptied pile 1 open.
     */
    public boolean lockedPhase;
    /**
     * Variant 0: makes each draw from pile 0 take one card instead of three and skips the two-card
     * opening in startGame. Under lockedPhase it also forbids moving pile 1 back to pile 0.
     */
    public boolean initialFlag;
    /**
     * Variant 0 chains: pendingPileA counts the cards drawn from pile 0 onto pile 1, and
     * pendingPileB counts the cards returned from pile 1 to pile 0; each is -1 when idle.
     */
    public int pendingPileA;
    public int pendingPileB;
    /**
     * Variant 0: tryMoveFromPile1 raises this count, and undoRecords lowers it when the move that
     * started such a batch is undone.
     */
    public int moveCount;
    /**
     * The next card id that deal and dealRun assign.
     */
    public int cardCursor;
    /**
     * True while replayPending runs. It stops pushRecord, recordSnapshot, undoRecord and
     * redoRecords from calling Top12Game.enqueueRecord.
     */
    public boolean replaying;

    // Move Rules:
    public int categoryCount;
    /**
     * Per category: kind 4 marks fixed-slot piles that are never compacted and have no single top
     * card.
     */
    public int [] categoryKind = new int[5];
    /**
     * Per category: the face policy applyMove gives to cards landing on the pile: 0 turns them
     * face up, 1 face down, and 2 turns up only the last card of the run.
     */
    public int [] categoryFlip = new int[5];
    /**
     * Per category: the slot capacity. clearPile, save, the compaction in applyMove and the
     * searches all stop at this bound.
     */
    public int [] categoryCapacity = new int[5];
    public int ruleCount;
    /**
     * One switch per rule, sized by loadLayout. setRulesAll and setRulesPair flip whole rule sets
     * on and off.
     */
    public boolean [] ruleEnabled;

    /**
     * Per rule: the category that cards leave. ruleFromSlot is the canMoveSequence mode that the
     * lifted run must satisfy, and ruleMode 0 allows only a single card.
     */
    public int [] ruleFromCategory = new int[20];
    public int [] ruleFromSlot = new int[20];
    public int [] ruleMode = new int[20];
    /**
     * Per rule: the category that receives the cards.
     */
    public int [] ruleToCategory = new int[20];

    /**
     * ruleKind selects the final test in checkRules. ruleValue is its parameter: a sequence mode,
     * a suit code, a rank, a rank | suit code or a rank sum.
     */
    public int [] ruleKind = new int[20];
    public int [] ruleValue = new int[20];
    /**
     * Per rule: 0 accepts any target, 1 needs a non-empty target, and 2 needs an empty one.
     */
    public int [] ruleCondition = new int[20];

    public int pileCount;
    /**
     * Slot contents per pile, with -1 for an empty slot. Ordinary piles stay packed from slot 0,
     * and kind-4 piles keep cards in fixed slots. A card lifted by takeCards stays in its slot
     * until applyMove moves it, even though pileSize already leaves it out.
     */
    public int [][] pileCards = new int[20][52];
    public int [] pileSize = new int[20];
    /**
     * Suit codes are multiples of 16 (0, 16, 32, 48) and ranks run 1 to 13, so rank | suit gives
     * one code per card for rule kind 6.
     */
    public int [] cardSuit = new int[52];
    public int [] cardRank = new int[52];
    public boolean [] faceUp = new boolean[52];
    /**
     * The pile a card was last placed on, or -1 until it is placed. pickRandomCard draws only from
     * cards that still hold -1.
     */
    public int [] cardPile = new int[52];
    /**
     * The two slots covering each card, or -1 for each uncovered side; updateNeighbors fills them.
     */
    public int [][] cardNeighbors = new int[52][2];
    /**
     * Set by takeCards for cards that are lifted but not yet placed; applyMove clears the flag
     * when it places them.
     */
    public boolean [] cardTaken = new boolean[52];

    // CONSTRUCTOR:
    public SolitaireState(Top12Game inMain)
    {
        // Only the owner is stored; no pile or rule data exists until loadLayout runs.
        game = inMain;
    }

    /**
     * Rebuilds everything for one variant. It resets all 512 history slots, reads the categories,
     * piles and rules from layoutData, empties each pile, clears the move caches, and then sets
     * the variant's rule switches and chain fields. startGame, deal and load all rely on the
     * pileCount and category tables that this fills.
     */
    public final void loadLayout(int variant)
    {
        int cursor = 0;
        gameVariant = variant;
        for(int i = 0; i < 512; i++)
            clearRecord(i);

        pileCount = 0;
        ruleCount = 0;
        ruleEnabled = null;
        categoryCount = 0;
        historyHead = 0;
        moveGroupTag = -1;
        historyTail = 0;
        // skip the layout blocks of the preceding variants
        for(int i = 0; i < variant * 3; i++)
            cursor = cursor + layoutData[cursor] + 1;

        moveCount = 0;
        initCards();
        // The cursor sits on the length of this variant's first block, so the pre-increment reads
        // the category count right after it. For example, a block stored as 7, 2 and then six
        // values gives 2 categories of 3 values each.
        categoryCount = layoutData[++cursor];
        cursor++;
        for(int i = 0; i < categoryCount; i++)
        {
            categoryKind[i] = layoutData[cursor++];
            categoryFlip[i] = layoutData[cursor++];
            categoryCapacity[i] = layoutData[cursor++];
        }

        cursor++;

        pileCount = layoutData[cursor++];
        for(int i = 0; i < pileCount; i++)
        {
            pileCategory[i] = layoutData[cursor++];
            pileStockCount[i] = layoutData[cursor++];
            pileFaceUpCount[i] = layoutData[cursor++];
            // Must follow the pileCategory assignment, because clearPile sizes its wipe by this
            // pile's category capacity.
            clearPile(i);
        }

        // Zeros every cache before the first move query.
        clearSnapshot();
        cursor++;
        ruleCount = layoutData[cursor++];
        // A new array is created on each load, sized to the rule count. Every rule starts enabled,
        // and the switch below may turn some off.
        ruleEnabled = new boolean[ruleCount];
        for(int i = 0; i < ruleCount; i++)
        {
            ruleFromCategory[i] = layoutData[cursor++];
            ruleFromSlot[i] = layoutData[cursor++];
            ruleMode[i] = layoutData[cursor++];
            ruleToCategory[i] = layoutData[cursor++];
            ruleKind[i] = layoutData[cursor++];
            ruleValue[i] = layoutData[cursor++];
            ruleCondition[i] = layoutData[cursor++];
            ruleEnabled[i] = true;
        }
        switch(variant)
        {
            case 0: // '\0'
                // Variants 0, 1 and 7 call setRulesAll, and the first two need at least six rules,
                // because it writes rule slots 0 to 5 in them.
                setRulesAll(true);
                lockedPhase = false;
                initialFlag = true;
                pendingPileA = pendingPileB = -1;
                return;

            case 1: // '\001'
                altRule = false;
                setRulesAll(true);
                return;

            case 2: // '\002'
                pendingDestPile = -1;
                pendingWasteMoves = -1;
                pendingFoundationMoves = -1;
                lockedPhase = false;
                return;

            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
            default:
                return;

            case 5: // '\005'
                pendingSequence = -1;
                return;

            case 6: // '\006'
                relaxedRule = false;
                return;

            case 7: // '\007'
                pendingSequence = -1;
                setRulesAll(true);
                return;

            case 8: // '\b'
                pendingSequence = -1;
                setRulesPair(true);
                return;
        }
    }
    /**
     * Switches between two rule sets. In variant 7, rule 0 follows flag and rule 1 takes the
     * opposite. In other variants, rules 0 to 2 follow flag and rules 3 to 5 take the opposite.
     * For example, flag false in variant 1 leaves only rules 3, 4 and 5 enabled.
     */
    public final void setRulesAll(boolean flag)
    {
        if(gameVariant == 7)
        {
            ruleEnabled[0] = flag;
            ruleEnabled[1] = !flag;
            return;
        } else
        {
            ruleEnabled[0] = flag;
            ruleEnabled[1] = flag;
            ruleEnabled[2] = flag;
            ruleEnabled[3] = !flag;
            ruleEnabled[4] = !flag;
            ruleEnabled[5] = !flag;
            return;
        }
    }
    /**
     * Variant 8's version: rule 0 follows flag and rule 1 takes the opposite.
     */
    public final void setRulesPair(boolean flag)
    {
        ruleEnabled[0] = flag;
        ruleEnabled[1] = !flag;
    }

    /**
     * Zeros snapshotBuf and then copies it over every cache, so all cached answers read 0, meaning
     * unknown.
     */
    private void clearSnapshot()
    {
        for(int i = 0; i < snapshotBuf.length; i++)
            snapshotBuf[i] = 0;

        saveSnapshot();
    }
    /**
     * Overwrites memoBuf and each pairMemo row with snapshotBuf. Since clearSnapshot zeroes
     * snapshotBuf, this drops every cached answer. recordSnapshot calls it after each pile change,
     * so canMoveFrom and canMoveTo do not reuse answers about a different layout.
     */
    private void saveSnapshot()
    {
        System.arraycopy(snapshotBuf, 0, memoBuf, 0, memoBuf.length);
        int j = snapshotBuf.length;
        int i = pairMemo.length;
        while(i-- > 0)
            System.arraycopy(snapshotBuf, 0, pairMemo[i], 0, j);
    }
    /**
     * Rule-table test for lifting. With ind -1 (the pile as a whole), any rule starting from this
     * pile's category is enough, whether enabled or not. For a card, a face-down card below the
     * top is refused. Then an enabled mode 1 rule needs the run from ind to the top to pass
     * canMoveSequence with the rule's from-mode, and an enabled rule of any other mode needs the
     * card to be uncovered.
     */
    private boolean canMoveCard(int pile, int ind)
    {
        int type = pileCategory[pile];
        if(ind == -1)
        {
            for(int i = 0; i < ruleCount; i++)
                if(ruleFromCategory[i] == type)
                    return true;

        } else
        if(pileCards[pile][ind] != -1)
        {
            boolean flag = isLinked(pile, ind);
            // The top card passes this test even when it is face down.
            if(ind < pileSize[pile] - 1 && !isFaceUp(pile, ind))
                return false;
            for(int i = 0; i < ruleCount; i++)
                if(ruleEnabled[i] && ruleFromCategory[i] == type)
                    if(ruleMode[i] == 1)
                    {
                        if(canMoveSequence(pile, ruleFromSlot[i], ind, 0, 0, 0, -1))
                            return true;
                    } else
                    if(!flag)
                        return true;

        }
        return false;
    }
    /**
     * Answers whether the card at ind, or the pile when ind is -1, may be picked up. Results go
     * into memoBuf under a key that is the card id, or 52 + pile for an empty pile.
     */
    public final boolean canMoveFrom(int pile, int ind)
    {
        boolean flag = false;

        int temp;
        // Example: a query on an empty pile 3 with ind -1 uses key 55. memoBuf has 72 entries, so
        // pile numbers 0 to 19 fit.
        if(ind == -1)
            if((temp = pileSize[pile]) > 0)
                temp = pileCards[pile][temp - 1];
            else
                temp = 52 + pile;
        else
            temp = pileCards[pile][ind];

        // An empty slot of a kind-4 pile holds -1 and can never be picked up.
        if (temp == -1)
            return false;

        // A cached 1 or -1 is returned at once; 0 means the answer is not computed yet.
        if (memoBuf[temp] != 0)
            if (memoBuf[temp] == 1)
                return true;
            else
                return false;

        switch(gameVariant)
        {
            case 0: // '\0'
                if(canMoveCard(pile, ind))
                    flag = true;
                else
                    flag = (pile == 0 && ind == -1);
                break;

            case 1: // '\001'
                // Variant 1 first caps the run length with checkSequenceLimit.
                if(!checkSequenceLimit(pile, ind))
                    flag = false;
                else
                    flag = canMoveCard(pile, ind);
                break;

            case 2: // '\002'
                if(canMoveCard(pile, ind))
                    flag = true;
                else
                    flag = (pile == 1 && ind == -1);
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                flag = canMoveCard(pile, ind);
                break;

            case 5: // '\005'
                if(canMoveCard(pile, ind))
                    flag = true;
                else
                    flag = pile >= 2 && pile <= 5 && pileSize[pile] > 0 && (ind == -1 || ind == topCardIndex(pile));
                break;

            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            default:
                flag = canMoveCard(pile, ind);
                break;
        }
        // The answer stays cached until the next saveSnapshot.
        memoBuf[temp] = flag ? 1 : -1;
        return flag;
    }
    /**
     * Counts the cards that move together when lifting from ind. On ordinary piles this is
     * everything from ind to the top, so size 7 with ind 4 gives 3. On kind-4 piles it is always
     * 1, because their cards sit in fixed slots.
     */
    public final int movableCount(int pile, int ind)
    {
        return categoryKind[pileCategory[pile]] != 4 ? pileSize[pile] - ind : 1;
    }
    /**
     * Checks a move of the run at pile/ind onto pile1/ind1 against each enabled rule whose source
     * and target categories match, and returns true on the first rule that passes. A rule is
     * skipped when it allows single cards but more would move, when its condition on the target's
     * emptiness fails, or when the lifted run fails its from-mode. Otherwise ruleKind picks the
     * last test.
     */
    private boolean checkRules(int pile, int ind, int pile1, int ind1)
    {
        if(ind == -1)
            return false;
        // Ordinary targets accept cards only on their top. An ind1 of -1 means the top, which is
        // itself -1 when the pile is empty.
        if(categoryKind[pileCategory[pile1]] != 4)
        {
            if(ind1 == -1)
                ind1 = topCardIndex(pile1);
            if(pile == pile1 || ind1 < topCardIndex(pile1))
                return false;
        }
        int i = movableCount(pile, ind);
        // A single card that is still covered cannot be lifted.
        if(i == 1 && isLinked(pile, ind))
            return false;
        for(int j = 0; j < ruleCount; j++)
        {
            if(!ruleEnabled[j])
                continue;
            if(ruleFromCategory[j] != pileCategory[pile] || ruleToCategory[j] != pileCategory[pile1])
                continue;
            if(ruleMode[j] == 0 && (i != 1))
                continue;
            if(!(ruleCondition[j] == 0 || ruleCondition[j] == 1 && pileSize[pile1] > 0 || ruleCondition[j] == 2 && pileSize[pile1] == 0) || !canMoveSequence(pile, ruleFromSlot[j], ind, 0, 0, 0, -1))
                continue;
            switch(ruleKind[j])
            {
                case 0: // '\0'
                    return true;

                case 1: // '\001'
                    // Kind 1: the target's cards from ind1 upward, followed by the first lifted
                    // card, must form a sequence of mode ruleValue. With mode 5, a lifted 8 onto a
                    // 9 passes. On an empty target only the lifted card is checked.
                    if(canMoveSequence(pile1, ruleValue[j], ind1, pile, ind, 1, -1))
                        return true;
                    break;

                case 2: // '\002'
                    // Kind 2 appends the whole lifted run instead of only its first card.
                    if(canMoveSequence(pile1, ruleValue[j], ind1, pile, ind, pileSize[pile] - ind, -1))
                        return true;
                    break;

                case 3: // '\003'
                    // Kind 3 checks the entire target pile from slot 0 together with the lifted
                    // run.
                    if(canMoveSequence(pile1, ruleValue[j], 0, pile, ind, pileSize[pile] - ind, -1))
                        return true;
                    break;

                case 4: // '\004'
                    // Kind 4 compares a suit code: with ruleValue 16, any face-up card whose suit
                    // code is 16 passes.
                    if(isFaceUp(pile, ind) && cardSuit[pileCards[pile][ind]] == ruleValue[j])
                        return true;
                    break;

                case 5: // '\005'
                    if(isFaceUp(pile, ind) && rankAt(pile, ind) == ruleValue[j])
                        return true;
                    break;

                case 6: // '\006'
                    // Kind 6 matches one exact card: rank 1 with suit code 16 gives 1 | 16 = 17.
                    if(isFaceUp(pile, ind) && (rankAt(pile, ind) | cardSuit[pileCards[pile][ind]]) == ruleValue[j])
                        return true;
                    break;

                case 7: // '\007'
                    // Kind 7 pairs two uncovered face-up cards whose ranks add up to ruleValue,
                    // such as a 6 and a 7 for 13. It needs a target slot, so ind1 -1 never
                    // matches.
                    if(ind1 != -1)
                    {
                        int k = pileCards[pile][ind];
                        int l = pileCards[pile1][ind1];
                        if(k != -1 && l != -1 && !isLinked(pile, ind) && !isLinked(pile1, ind1) && isFaceUp(pile, ind) && isFaceUp(pile1, ind1) && rankAt(pile, ind) + rankAt(pile1, ind1) == ruleValue[j])
                            return true;
                    }
                    break;
            }
        }

        return false;
    }
    /**
     * Answers whether the card at pile/ind, together with everything above it, may be dropped on
     * pile1 at ind1 (-1 for the top or an empty pile). A face-down card below the top is refused
     * at once. Answers are cached in pairMemo per moving card id and target key; the target key is
     * built like canMoveFrom's and lasts until the next saveSnapshot.
     */
    public final boolean canMoveTo(int pile, int ind, int pile1, int ind1)
    {
        boolean flag = false;
        int i = pileCards[pile][ind];
        int j;
        if((j = pileSize[pile]) > 0 && !faceUp[i] && i != pileCards[pile][j - 1])
            return false;
        int k;
        if(ind1 == -1)
            if((j = pileSize[pile1]) > 0)
                k = pileCards[pile1][j - 1];
            else
                k = 52 + pile1;
        else
            k = pileCards[pile1][ind1];
        if(k == -1)
            return false;
        if(pairMemo[i][k] != 0)
            if(pairMemo[i][k] == 1)
                return true;
            else
                return false;
        switch(gameVariant)
        {
            default:
                flag = checkRules(pile, ind, pile1, ind1);
                break;

            case 1: // '\001'
                if(!checkSequenceLimit(pile, ind))
                    flag = false;
                else
                    flag = checkRules(pile, ind, pile1, ind1);
                break;

            case 6: // '\006'
                // Variant 6: unless relaxedRule is set, a card from a category 0 pile cannot go on
                // pile 8 while pile 8's top card is a king.
                if(!relaxedRule && categoryOf(pile) == 0 && pile1 == 8 && pileSize[8] > 0 && cardRank[pileCards[8][topCardIndex(8)]] == 13)
                    flag = false;
                else
                    flag = checkRules(pile, ind, pile1, ind1);
                break;

            case 5: // '\005'
                flag = false;
                // Variant 5: a move of an uncovered card from a category 2 pile onto pile 1
                // bypasses the rule table, and every other move uses the rules.
                if(categoryOf(pile) != 2 || isLinked(pile, ind) || pile1 != 1)
                {
                    flag = checkRules(pile, ind, pile1, ind1);
                    break;
                }
                int l = pileCards[pile][ind];
                for(int i1 = 2; i1 <= 5; i1++)
                    if(pileSize[i1] > 0)
                    {
                        int j1 = pileCards[i1][topCardIndex(i1)];
                        // Allowed when another top card on piles 2 to 5 has the same suit and is
                        // higher or an ace, and the moving card is not itself an ace. For example,
                        // a 5 may go when a pile shows a 9 or an ace of its suit.
                        if(l != j1 && cardRank[l] != 1 && cardSuit[l] == cardSuit[j1] && (cardRank[l] < cardRank[j1] || cardRank[j1] == 1))
                        {
                            flag = true;
                            break;
                        }
                    }

                break;

            case 4: // '\004'
                // Variant 4: a category 1 target that already holds 13 cards is full.
                if(categoryOf(pile1) == 1 && pileSize[pile1] >= 13)
                    flag = false;
                else
                    flag = checkRules(pile, ind, pile1, ind1);
                break;
        }
        pairMemo[i][k] = flag ? 1 : -1;
        return flag;
    }
    /**
     * Logs a move in the history slot at historyHead and lifts the cards with takeCards;
     * replayRecord places them later. It stores the source pile and slot, the target, the card
     * count, whether the card below was face up (only on ordinary piles that have such a card) and
     * whether a face-down card lands on a pile that turns cards up. The record is grouped with the
     * previous one while moveGroupTag is set. Returns the slot that pushRecord has just filled.
     */
    private int recordMove(int pile, int srcIndex, int dstPile, int dstIndex)
    {
        int cnt = movableCount(pile, srcIndex);
        clearRecord(historyHead);
        recordSpecial[historyHead] = 0;
        int grp = moveGroupTag != -1 ? 1 : 0;
        recordGrouped[historyHead] = (short)grp;
        recordFromPile[historyHead] = (short)pile;
        recordFromIndex[historyHead] = (short)srcIndex;
        recordToPile[historyHead] = (short)dstPile;
        recordCount[historyHead] = (short)cnt;
        if(srcIndex > 0 && categoryKind[pileCategory[pile]] != 4)
        {
            int i1 = faceUp[pileCards[pile][srcIndex - 1]] ? 1 : 0;
            recordPrevFaceUp[historyHead] = (short)i1;
        }
        recordToIndex[historyHead] = (short)dstIndex;
        // Example: a face-down card moved to a pile with face policy 0 or 2 sets this to 1.
        int i = !faceUp[pileCards[pile][srcIndex]] && allowsFlip(dstPile) ? 1 : 0;
        recordRevealed[historyHead] = (short)i;
        takeCards(pile, srcIndex, cnt);
        int j = pushRecord();
        // Marks the record as lifted but not placed; replayPending and replayRecord look for this
        // 0.
        recordApplied[j] = 0;
        recordSnapshot(pile);
        return j;
    }
    /**
     * In variant 2, a drop onto a card whose rank adds up to 13 with the moving card (say a 4 onto
     * a 9) sends the moving card to pile 5 instead and marks the record special. The target card
     * waits in pendingDestPile/Index for advancePending. Setting moveGroupTag to 1 makes that
     * second record grouped, so one undo removes both.
     */
    public final int recordAndMove(int pile, int srcIndex, int dstPile, int dstIndex)
    {
        if(gameVariant == 2 && dstIndex != -1 && cardRank[pileCards[pile][srcIndex]] + cardRank[pileCards[dstPile][dstIndex]] == 13)
        {
            int i = recordMove(pile, srcIndex, 5, -1);
            recordSpecial[i] = 1;
            moveGroupTag = 1;
            pendingDestPile = dstPile;
            pendingDestIndex = dstIndex;
            return i;
        } else
        {
            return recordMove(pile, srcIndex, dstPile, dstIndex);
        }
    }
    /**
     * Performs the next step of whatever chain of automatic moves the current variant has pending.
     * It returns true if a card moved, so replayPending keeps calling it until it returns false.
     * Each step sets moveGroupTag to its step number first, so its record is grouped with the move
     * that started the chain, and the tag goes back to -1 when the chain ends.
     */
    public final boolean advancePending()
    {
        switch(gameVariant)
        {
            case 0: // '\0'
                // Returning: the cards of pile 1 go back onto pile 0, one per call, until pile 1
                // is empty.
                if(pendingPileB != -1)
                {
                    if(pileSize[1] > 0)
                    {
                        moveGroupTag = pendingPileB;
                        recordAndMove(1, topCardIndex(1), 0, -1);
                        pendingPileB++;
                        return true;
                    }
                    pendingPileB = -1;
                    moveGroupTag = -1;
                }
                if(pendingPileA != -1)
                {
                    // Draw size: tryMoveFromPile0 already moved the first card and set
                    // pendingPileA to 1. With initialFlag the chain stops at once (one card in
                    // all); otherwise two more follow (three in all).
                    int i = initialFlag ? 1 : 3;
                    if(pileSize[0] > 0 && pendingPileA < i)
                    {
                        moveGroupTag = pendingPileA;
                        recordAndMove(0, topCardIndex(0), 1, -1);
                        pendingPileA++;
                        return true;
                    }
                    pendingPileA = -1;
                    moveGroupTag = -1;
                }
                return false;

            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            case 6: // '\006'
            case 9: // '\t'
            case 10: // '\n'
            default:
                return false;

            case 2: // '\002'
                // The paired card waiting from recordAndMove goes to pile 5 first. Passing
                // dstIndex -1 keeps recordAndMove from pairing it again.
                if(pendingDestPile != -1)
                {
                    int j = recordAndMove(pendingDestPile, pendingDestIndex, 5, -1);
                    recordSpecial[j] = 1;
                    moveGroupTag = -1;
                    pendingDestPile = -1;
                    return true;
                }
                if(pendingFoundationMoves != -1)
                {
                    // tryMoveAlt sent pile 1's first card to pile 2, so the next two cards go to
                    // piles 3 and 4.
                    if(pendingFoundationMoves < 3 && pileSize[1] > 0)
                    {
                        moveGroupTag = pendingFoundationMoves;
                        recordAndMove(1, topCardIndex(1), 2 + pendingFoundationMoves, -1);
                        pendingFoundationMoves++;
                        cursorPile = 2 + pendingFoundationMoves;
                        return true;
                    }
                    pendingFoundationMoves = -1;
                    moveGroupTag = -1;
                } else
                if(pendingWasteMoves != -1)
                {
                    // Otherwise the cards of piles 2 to 4 are gathered onto pile 1, searching
                    // backwards from cursorPile, until all three piles are empty.
                    cursorPile = findNextNonEmpty();
                    if(cursorPile != -1)
                    {
                        moveGroupTag = pendingWasteMoves;
                        recordAndMove(cursorPile, topCardIndex(cursorPile), 1, -1);
                        pendingWasteMoves++;
                        return true;
                    }
                    pendingWasteMoves = -1;
                    moveGroupTag = -1;
                }
                return false;

            case 5: // '\005'
                if(pendingSequence != -1)
                {
                    // Variant 5: tryAutoMove sent the first card to pile 2, so steps 1 to 3 fill
                    // piles 3, 4 and 5.
                    if(pendingSequence < 4)
                    {
                        moveGroupTag = pendingSequence;
                        recordAndMove(0, topCardIndex(0), pendingSequence + 2, -1);
                        pendingSequence++;
                        return true;
                    }
                    pendingSequence = -1;
                    moveGroupTag = -1;
                }
                return false;

            case 7: // '\007'
                if(pendingSequence != -1)
                {
                    // Variant 7: after tryMoveAlt's card on pile 1, steps 1 and 2 fill piles 2 and
                    // 3.
                    if(pendingSequence < 3)
                    {
                        moveGroupTag = pendingSequence;
                        recordAndMove(0, topCardIndex(0), pendingSequence + 1, -1);
                        pendingSequence++;
                        return true;
                    }
                    pendingSequence = -1;
                    moveGroupTag = -1;
                }
                return false;

            case 8: // '\b'
                if(pendingSequence != -1)
                {
                    // Variant 8: one card goes to each of piles 2 to 7 after tryAutoMove's first
                    // card, stopping early if pile 0 runs out.
                    if(pileSize[0] > 0 && pendingSequence < 7)
                    {
                        moveGroupTag = pendingSequence;
                        recordAndMove(0, topCardIndex(0), pendingSequence + 1, -1);
                        pendingSequence++;
                        return true;
                    }
                    pendingSequence = -1;
                    moveGroupTag = -1;
                }
                return false;

            case 11: // '\013'
                if(pendingSequence != -1)
                {
                    // Variant 11: after the first card on pile 5, steps 1 to 5 fill piles 6 to 10.
                    if(pileSize[0] > 0 && pendingSequence < 6)
                    {
                        moveGroupTag = pendingSequence;
                        recordAndMove(0, topCardIndex(0), pendingSequence + 5, -1);
                        pendingSequence++;
                        return true;
                    }
                    pendingSequence = -1;
                    moveGroupTag = -1;
                }
                return false;
        }
    }
    /**
     * Resets a slot's flags. Setting recordApplied to 1 keeps replayPending from replaying a slot
     * that holds no move.
     */
    private void clearRecord(int slot)
    {
        recordSpecial[slot] = 0;
        recordGrouped[slot] = 0;
        recordApplied[slot] = 1;
    }
    /**
     * Returns historyHead, the slot the next record will take, once anything has been recorded,
     * and -1 before that.
     */
    public final int lastRecordIndex()
    {
        return historyCount > 0 ? historyHead : -1;
    }
    /**
     * Returns 1 when the variant's completion count is reached or Top12Game.sleepFlag is set. It
     * returns 2 when no card is lifted and hasAnyMove finds nothing, and 0 otherwise. Completion
     * usually means that a range of piles each holds 13 cards, or that one pile holds a fixed
     * total.
     */
    public final int evaluateState()
    {
        if(Top12Game.sleepFlag)
            return 1;
        switch(gameVariant)
        {
            case 3: // '\003'
                return checkRangeDone(0, 3);

            case 0: // '\0'
                for(int i = 2; i <= 5; i++)
                    if(pileSize[i] != 13)
                    {
                        // Variant 0 stays open while pile 0 is empty but pile 1 may still be moved
                        // back, even when no rule move is left.
                        if(pileSize[0] == 0 && pileSize[1] > 1 && isMoveAllowed())
                            return 0;
                        else
                            return checkStuck();
                    }

                return 1;

            case 1: // '\001'
                return checkRangeDone(4, 7);

            case 2: // '\002'
                if(pileSize[5] == 52)
                    return 1;
                // Variant 2 stays open while pile 1 is empty and piles 2 to 4 still hold cards for
                // tryMoveCyclic to gather.
                if(pileSize[1] == 0 && (pileSize[2] > 1 || pileSize[3] > 1 || pileSize[4] > 1) && !lockedPhase)
                    return 0;
                else
                    return checkStuck();

            case 4: // '\004'
                return checkRangeDone(2, 5);

            case 5: // '\005'
                if(pileSize[1] == 48)
                    return 1;
                else
                    return checkStuck();

            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                if(pileSize[8] == 52)
                    return 1;
                else
                    return checkStuck();

            case 9: // '\t'
                return checkRangeDone(0, 3);

            case 10: // '\n'
                return checkRangeDone(0, 3);

            case 11: // '\013'
                return checkRangeDone(1, 4);
        }
        return checkStuck();
    }
    /**
     * Places the cards of one record that recordMove only lifted. First it replays the previous
     * slot if that slot is unapplied and is not the tail, recursing backwards so that records are
     * placed in the order they were made. The record is then marked applied and its target pile is
     * reported.
     */
    public final void replayRecord(int index)
    {
        int i = recordSerial[index] - 1;
        // recordSerial equals the slot index, so the predecessor of slot 0 wraps around to 511.
        if(i < 0)
            i = 511;
        if(i != historyTail && recordApplied[i] == 0)
            replayRecord(i);
        applyMove(recordToPile[index], recordFromPile[index], recordFromIndex[index], recordCount[index], recordToIndex[index], false, true);
        recordApplied[index] = 1;
        recordSnapshot(recordToPile[index]);
    }
    /**
     * Places every unapplied record from tail to head, then lets advancePending add the next chain
     * step, and repeats. A whole chain, such as a three-card draw, is therefore finished in one
     * call. replaying stays true throughout.
     */
    public final void replayPending()
    {
        replaying = true;
        do
        {
            for(int i = 0; i < historyLength(); i++)
            {
                int j = historyTail + i;
                if(j >= 512)
                    j -= 512;
                if(recordApplied[j] == 0)
                    replayRecord(j);
            }

        } while(advancePending());
        replaying = false;
    }
    /**
     * Counts the records between tail and head in the 512-slot ring. For example, head 3 and tail
     * 510 give 512 - 507 = 5 records (slots 510, 511, 0, 1 and 2).
     */
    private int historyLength()
    {
        return historyHead < historyTail ? 512 - (historyTail - historyHead) : historyHead - historyTail;
    }
    /**
     * Tries every card in every pile against every possible target: each slot of a kind-4 target,
     * or the top of an ordinary one. It stops at the first move canMoveTo accepts, and canMoveTo's
     * cache spares repeated rule checks.
     */
    private boolean hasAnyMove()
    {
        for(int pile = 0; pile < pileCount; pile++)
            for(int ind = 0; ind < categoryCapacity[pileCategory[pile]]; ind++)
                if(pileCards[pile][ind] != -1)
                {
                    for(int pile2 = 0; pile2 < pileCount; pile2++)
                        if(isStockPile(pile2))
                        {
                            for(int offInd = 0; offInd < categoryCapacity[pileCategory[pile2]]; offInd++)
                                if(canMoveTo(pile, ind, pile2, offInd))
                                    return true;

                        } else
                        if(canMoveTo(pile, ind, pile2, topCardIndex(pile2)))
                            return true;

                }

        return false;
    }
    /**
     * True while any card lifted by takeCards is waiting for replay; checkStuck treats that state
     * as still in play.
     */
    public final boolean hasTakenCard()
    {
        for(int ind = 0; ind < 52; ind++)
            if(cardTaken[ind])
                return true;

        return false;
    }
    /**
     * A variant-specific check of a finished layout, separate from evaluateState's counts. Each
     * listed pile must form one sequence of the given canMoveSequence mode from slot 0, and an
     * empty pile passes. Variants without a case return false.
     */
    public final boolean isSolved()
    {
        switch(gameVariant)
        {
            case 0: // '\0'
                if(pileSize[1] != 0)
                    return false;
                for(int i = 0; i < 52; i++)
                    if(!faceUp[i])
                        return false;

                return true;

            case 1: // '\001'
                for(int i = 0; i <= 3; i++)
                    if(pileSize[i] != 0)
                        return false;

                // Variant 1: piles 8 to 15 must each fall by one rank at every step, for example
                // king, queen, jack.
                for(int i = 8; i <= 15; i++)
                    if(!canMoveSequence(i, 5, 0, 0, 0, 0, -1))
                        return false;

                return true;

            case 3: // '\003'
            case 10: // '\n'
                for(int i = 0; i < 52; i++)
                    if(!faceUp[i])
                        return false;

                // Variant 3 accepts mixed suits (mode 5), while variant 10 needs one suit per pile
                // (mode 6).
                for(int i = 4; i <= 10; i++)
                    if(!canMoveSequence(i, gameVariant == 3 ? 5 : 6, 0, 0, 0, 0, -1))
                        return false;

                return true;

            case 11: // '\013'
                if(pileSize[0] > 0)
                    return false;
                // Variant 11: piles 5 to 10 must fall in alternating colours (mode 7).
                for(int i = 5; i <= 10; i++)
                    if(!canMoveSequence(i, 7, 0, 0, 0, 0, -1))
                        return false;

                return true;

            default:
                return false;
        }
    }
    /**
     * Decides whether pile 1 may go back onto pile 0. Without lockedPhase it always may. Under
     * lockedPhase it never may when initialFlag is set, and otherwise only while moveCount is
     * below 2, so at most two times.
     */
    public final boolean isMoveAllowed()
    {
        if(lockedPhase)
        {
            if(initialFlag)
                return false;
            if(moveCount < 2)
                return true;
            return false;
        }
        return true;
    }
    /**
     * Variant 1 cap on runs lifted from category 2 piles: at most one more card than there are
     * empty piles among 0 to 3. With two empty piles, 3 cards may move, so pileSize 10 with ind 7
     * passes and ind 6 fails. Pile-level queries, other categories and altRule are never capped.
     */
    private boolean checkSequenceLimit(int pile, int ind)
    {
        if(altRule || pileCategory[pile] != 2 || ind == -1)
            return true;
        int i = 0;
        for(int j = 0; j <= 3; j++)
            if(pileSize[j] == 0)
                i++;

        return pileSize[pile] - ind <= i + 1;
    }
    /**
     * Returns the only pile that a card from this pile could go to under the rules, or -1. It
     * counts the changes of target category along the rules from this pile's category, so a target
     * that appears again after another one counts again. Exactly one target category must result,
     * and that category must belong to exactly one pile.
     */
    public final int findUniqueCategoryPile(int pile)
    {
        int j = 0;
        int l = -1;
        for(int i1 = 0; i1 < ruleCount; i1++)
            if(ruleFromCategory[i1] == pileCategory[pile] && ruleToCategory[i1] != l)
            {
                j++;
                l = ruleToCategory[i1];
            }

        if(j == 1)
        {
            int k = 0;
            int i = -1;
            for(int k1 = 0; k1 < pileCount; k1++)
                if(pileCategory[k1] == l)
                {
                    k++;
                    i = k1;
                }

            if(k == 1)
                return i;
        }
        return -1;
    }
    /**
     * True when at least one record lies between tail and head; the two branches compute the ring
     * length without and with wrap-around.
     */
    public final boolean canUndo()
    {
        if(historyHead >= historyTail)
        {
            if(historyHead - historyTail > 0)
                return true;
        } else
        if(512 - (historyTail - historyHead) > 0)
            return true;
        return false;
    }
    /**
     * Steps historyHead back and reverses records until a record that is not grouped has been
     * undone, so a chain started by one move is removed as a whole. historyCount is left
     * unchanged, which lets redoRecords move forward again.
     */
    public final void undoRecords()
    {
        do
        {
            if(!canUndo())
                break;
            // Steps back around the ring, from slot 0 to slot 511.
            if(historyHead > 0)
                historyHead--;
            else
                historyHead = 511;
            switch(gameVariant)
            {
                case 0: // '\0'
                    // Group number 0 marks a pile 1 to pile 0 record made outside a chain, as
                    // tryMoveFromPile1 makes; undoing it gives back the count it added.
                    if(recordFromPile[historyHead] == 1 && recordToPile[historyHead] == 0 && recordGroup[historyHead] == 0)
                        moveCount--;
                    undoRecord(historyHead);
                    break;

                case 7: // '\007'
                    // Variant 7 goes through undoSpecialRecord, because tryDoubleMove may lift a
                    // 13-card run from under other cards.
                    undoSpecialRecord(historyHead);
                    break;

                default:
                    undoRecord(historyHead);
                    break;
            }
        } while(recordGrouped[historyHead] != 0);
    }
    /**
     * Re-applies records forward from historyHead while the ring length is below historyCount:
     * always the first record, then the following records only while they are grouped, mirroring
     * undoRecords. These cards were never lifted, so applyMove reduces the source pile itself.
     */
    public final void redoRecords()
    {
        boolean flag = false;
        do
        {
            // Stops at the newest record. Every pushRecord resets historyCount, so a new move
            // discards the redo tail.
            if(historyLength() >= historyCount)
                break;
            if(flag && recordGrouped[historyHead] == 0)
                break;
            flag = true;
            applyMove(recordToPile[historyHead], recordFromPile[historyHead], recordFromIndex[historyHead], recordCount[historyHead], recordToIndex[historyHead], false, true);

            // Reports both changed piles and clears the caches only when not replaying.
            if(!replaying)
            {
                recordSnapshot(recordFromPile[historyHead]);
                recordSnapshot(recordToPile[historyHead]);
                Top12Game.enqueueRecord(4, 0, historyHead);
            }
            if(historyHead < 511)
                historyHead++;
            else
                historyHead = 0;
        } while(true);
    }
    /**
     * Writes each pile as card bytes, each followed by that card's face state, with marker bytes
     * for empty slots and pile ends. Kind-4 piles write every slot up to capacity so their gaps
     * keep their places, and ordinary piles write only their pileSize cards. Categories and
     * history are not written, so load needs the same layout already loaded.
     */
    public final void save(DataOutputStream dataOutputStream)
            throws Exception
    {
        for(int i = 0; i < pileCount; i++)
        {
            int j;
            if(categoryKind[pileCategory[i]] == 4)
                j = categoryCapacity[pileCategory[i]];
            else
                j = pileSize[i];
            int temppile[] = pileCards[i];

            for(int k = 0; k < j; k++)
            {
                int l;
                if((l = temppile[k]) != -1)
                {
                    dataOutputStream.writeByte(l);
                    dataOutputStream.writeBoolean(faceUp[l]);
                } else
                {
                    // empty slot marker
                    dataOutputStream.writeByte(79);
                }
            }

            // end of pile marker
            dataOutputStream.writeByte(63);
        }
    }
    /**
     * Reads a stream written by save into piles 0 to pileCount - 1, after resetState has emptied
     * them and cleared the history. Each card byte is an id from which rank and suit are rebuilt,
     * followed by its face state. An empty-slot marker leaves a -1 slot without counting it.
     * Returns the number of cards read.
     */
    public final int load(DataInputStream dataInputStream_1)
            throws Exception
    {
        int i = 0;
        int j = 0;
        int count = 0;
        resetState();
        int k = 0;
        while(k < pileCount)
            if((i = dataInputStream_1.readByte()) == 63)
            {
                // At the end of a pile the links are rebuilt and slot numbering restarts for the
                // next pile.
                updateNeighbors(k++);
                j = 0;
            } else
            {
                if(i != 79)
                {
                    // Example: id 27 gives rank 27 % 13 + 1 = 2 and suit code (27 / 13) << 4 = 32.
                    cardRank[i] = 1 + i % 52 % 13;
                    cardSuit[i] = 0 + (i % 52 / 13 << 4);
                    (new StringBuffer()).append("").append(count).append("  R= ").append(cardRank[count]).append("  Suit= ").append(cardSuit[count]).toString();
                    faceUp[i] = dataInputStream_1.readBoolean();
                    placeCard(k, i, j);
                    count++;
                } else
                {
                    placeCard(k, -1, j);
                }
                j++;
            }
        return count;
    }



    // RECORD & UNDO
    private int pushRecord()
    {
        // Completes the record at historyHead: its serial is the slot itself, and its group is
        // moveGroupTag, or 0 outside a chain. If advancing head lands on tail, tail moves forward
        // and drops the oldest record, so the ring keeps at most 511 records. Returns the slot
        // just filled.
        int i = historyHead;
        recordSerial[historyHead] = (short)historyHead;
        int j = moveGroupTag != -1 ? moveGroupTag : 0;
        recordGroup[historyHead] = (short)j;
        if(historyHead < 511)
            historyHead++;
        else
            historyHead = 0;
        if(historyHead == historyTail)
            if(historyTail < 511)
                historyTail++;
            else
                historyTail = 0;
        // Resets the redo limit, so records undone earlier can no longer be redone.
        historyCount = historyLength();
        if(!replaying)
            Top12Game.enqueueRecord(1, 0, i);
        return i;
    }
    /**
     * Special records are reversed with shift. This opens a gap at the run's old slot in the
     * source pile, so the cards return beneath whatever now covers them. Records that are not
     * special go through undoRecord.
     */
    private void undoSpecialRecord(int index)
    {
        if(recordSpecial[index] == 1)
        {
            applyMove(recordFromPile[index], recordToPile[index], recordToIndex[index], recordCount[index], recordFromIndex[index], true, true);
            restoreRecordPile(index);
            recordSnapshot(recordFromPile[index]);
            recordSnapshot(recordToPile[index]);
        } else
        {
            undoRecord(index);
        }
    }
    /**
     * Moves a record's cards back from the target pile, where they are the last recordCount cards:
     * size 9 with count 3 starts at slot 6. nextFreeSlot puts them on top of an ordinary source
     * pile, or back into the recorded slot of a kind-4 pile.
     */
    private void undoRecord(int index)
    {
        int j = pileSize[recordToPile[index]] - recordCount[index];
        applyMove(recordFromPile[index], recordToPile[index], j, recordCount[index], recordFromIndex[index], false, true);
        restoreRecordPile(index);
        if(!replaying)
        {
            recordSnapshot(recordFromPile[index]);
            recordSnapshot(recordToPile[index]);
            Top12Game.enqueueRecord(3, 0, index);
        }
    }
    /**
     * Restores face states in the source pile after an undo. The card just below the run gets the
     * state that recordMove saved, which undoes a reveal, and unless the pile's face policy is 1
     * the returned cards are turned face up. A kind-4 source is left as it is.
     */
    private void restoreRecordPile(int recInd)
    {
        if(isStockPile(recordFromPile[recInd]))
            return;
        int i = recordFromIndex[recInd] - 1;
        if(i != -1)
            setFaceUp(recordPrevFaceUp[recInd] != 0, recordFromPile[recInd], i);
        if(categoryFlip[pileCategory[recordFromPile[recInd]]] != 1)
        {
            int j = 0;
            for(int k = j; k < recordCount[recInd]; k++)
                setFaceUp(true, recordFromPile[recInd], recordFromIndex[recInd] + k);

        }
    }
    /**
     * Variant 0: moves pile 1's top card to pile 0 and sets pendingPileB so that advancePending
     * returns the rest one at a time. moveCount counts the batch for isMoveAllowed.
     */
    public final boolean tryMoveFromPile1()
    {
        if(pileSize[1] > 0 && isMoveAllowed())
        {
            recordAndMove(1, topCardIndex(1), 0, -1);
            pendingPileB = 1;
            moveCount++;
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Variant 0 draw: the first card goes from pile 0 to pile 1 here, and pendingPileA set to 1
     * lets advancePending add the rest of the draw.
     */
    public final boolean tryMoveFromPile0()
    {
        if(pileSize[0] > 0)
        {
            recordAndMove(0, topCardIndex(0), 1, -1);
            pendingPileA = 1;
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Starts a deal from pile 0 in variants 5, 8 and 11: it moves the first card and leaves
     * pendingSequence at 1 for advancePending to continue. Other variants return false.
     */
    public final boolean tryAutoMove()
    {
        int i;
        switch(gameVariant)
        {
            case 8: // 8
                if(pileSize[0] > 0)
                {
                    i = 0;
                    // Variant 8 deals only when none of piles 1 to 7 is empty; i serves as the
                    // flag for that.
                    for(int j = 1; j <= 7; j++)
                        if(pileSize[j] == 0)
                        {
                            i = 1;
                            break;
                        }

                    if(i != 0)
                        break;
                    recordAndMove(0, topCardIndex(0), 1, -1);
                    pendingSequence = 1;
                    return true;
                }
                break;

            case 5:
                if(pileSize[0] > 0)
                {
                    recordAndMove(0, topCardIndex(0), 2, -1);
                    pendingSequence = 1;
                    return true;
                }
                break;

            case 11:
                if(pileSize[0] > 0)
                {
                    recordAndMove(0, topCardIndex(0), 5, -1);
                    pendingSequence = 1;
                    return true;
                }
                break;
        }
        return false;
    }
    /**
     * Variant 2 sends pile 1's top card to pile 2 and variant 7 sends pile 0's top card to pile 1;
     * in each case advancePending continues the chain.
     */
    public final boolean tryMoveAlt()
    {
        switch(gameVariant)
        {
            case 2:
                if(pileSize[1] > 0)
                {
                    recordAndMove(1, topCardIndex(1), 2, -1);
                    pendingFoundationMoves = 1;
                    cursorPile = 2 + pendingFoundationMoves;
                    return true;
                }
                break;

            case 7:
                if(pileSize[0] > 0)
                {
                    recordAndMove(0, topCardIndex(0), 1, -1);
                    pendingSequence = 1;
                    return true;
                }
                break;
        }
        return false;
     }
    /**
     * Variant 2 gathering step, refused under lockedPhase: it moves the top of the next non-empty
     * pile among 2 to 4 onto pile 1 and sets pendingWasteMoves so that advancePending gathers the
     * rest.
     */
    public final boolean tryMoveCyclic()
    {
        if(gameVariant != 2 || lockedPhase)
            return false;
        cursorPile = findNextNonEmpty();
        if(cursorPile != -1)
        {
            recordAndMove(cursorPile, topCardIndex(cursorPile), 1, -1);
            pendingWasteMoves = 1;
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Searches piles 4, 3 and 2 cyclically downward, starting just below cursorPile and ending on
     * cursorPile itself; a cursor outside 2 to 4 counts as 2. For example, cursorPile 3 checks
     * pile 2, then 4, then 3. Returns -1 when all three are empty.
     */
    private int findNextNonEmpty()
    {
        int start = cursorPile < 2 || cursorPile > 4 ? 2 : cursorPile;
        int i = start;
        do
        {
            if(--i < 2)
                i = 4;
            if(pileSize[i] > 0)
                return i;
        } while(i != start);
        return -1;
    }
    /**
     * Moves one complete same-suit run of 13 cards, king down to ace, from a pile among 1 to 7
     * onto pile 8, and returns after the first run it finds.
     */
    public final boolean tryDoubleMove()
    {
        switch(gameVariant)
        {
            default:
                return false;

            case 7: // '\007'
                for(int i = 1; i <= 7; i++)
                {
                    // Variant 7 tries every start j that leaves at least 13 cards from j upward,
                    // checking only those 13. The record is built by hand and marked special and
                    // grouped, so undoSpecialRecord later shifts the run back into place under any
                    // cards that covered it.
                    for(int j = 0; j <= pileSize[i] - 13; j++)
                        if(canMoveSequence(i, 6, j, 0, 0, 0, 13))
                        {
                            recordSpecial[historyHead] = 1;
                            recordApplied[historyHead] = 0;
                            recordGrouped[historyHead] = 1;
                            recordGroup[historyHead] = 1;
                            recordFromPile[historyHead] = (short)i;
                            recordFromIndex[historyHead] = (short)j;
                            recordToPile[historyHead] = 8;
                            recordCount[historyHead] = 13;
                            // Saves the face state of the card under the run for
                            // restoreRecordPile.
                            int k = j > 0 && faceUp[pileCards[i][j - 1]] ? 1 : 0;
                            recordPrevFaceUp[historyHead] = (short)k;
                            recordToIndex[historyHead] = (short)nextFreeSlot(8, -1);
                            pushRecord();
                            takeCards(i, j, 13);
                            recordSnapshot(8);
                            return true;
                        }

                }

                return false;

            case 8: // '\b'
                for(int l = 1; l <= 7; l++)
                    if(pileSize[l] >= 13 && canMoveSequence(l, 6, pileSize[l] - 13, 0, 0, 0, 13))
                    {
                        moveGroupTag = 1;
                        recordAndMove(l, pileSize[l] - 13, 8, -1);
                        moveGroupTag = -1;
                        return true;
                    }

                return false;
        }
    }



    // GAME RULES:
    private int checkRangeDone(int fromIdx, int toIdx)
    {
        // Returns 1 when every pile from fromIdx to toIdx holds exactly 13 cards; otherwise it
        // falls back to checkStuck.
        for(int i = fromIdx; i <= toIdx; i++)
            if(pileSize[i] != 13)
                return checkStuck();

        return 1;
    }
    private int checkStuck()
    {
        // Returns 0 while cards are lifted or some move exists, and 2 when nothing can move.
        return hasTakenCard() || hasAnyMove() ? 0 : 2;
    }



    // RESET & INIT:
    private void resetGame()
    {
        // Deals at random: each pile in turn receives pileStockCount cards chosen among those not
        // yet placed, and then its top pileFaceUpCount cards are turned up. A card is marked
        // placed as it lands, so no card is dealt twice.
        for(int i = 0; i < pileCount; i++)
        {
            for(int j = 0; j < pileStockCount[i]; j++)
                placeCard(i, pickRandomCard(), -1);

            for(int k = pileSize[i] - 1; k > (pileSize[i] - 1) - pileFaceUpCount[i]; k--)
                setFaceUp(true, i, k);

            updateNeighbors(i);
        }

        pickRandomCard();
    }
    /**
     * Empties the table and the history, then resets the current variant's chain fields, so no
     * unfinished chain carries over into a new deal.
     */
    public final void resetState()
    {
        dealInitial();
        switch(gameVariant)
        {
            case 0: // '\0'
                pendingPileA = pendingPileB = -1;
                return;

            case 2: // '\002'
                pendingDestPile = -1;
                pendingWasteMoves = -1;
                pendingFoundationMoves = -1;
                cursorPile = 2;
                return;

            case 5: // '\005'
            case 7: // '\007'
            case 8: // '\b'
            case 11: // '\013'
                pendingSequence = -1;
                return;

            default:
                return;
        }
    }
    /**
     * Gives card id i the rank i % 13 + 1 and the suit code (i / 13) << 4; for example, id 14 is a
     * 2 with suit code 16.
     */
    public final void initCards()
    {
        for (int i = 0; i < 4; i++)
        {
            int u = i * 13;
            for (int x = 0; x < 13; x++)
            {
                cardSuit[x + u] = 0 + (i << 4);
                cardRank[x + u] = x + 1;
            }
        }
    }
    /**
     * Empties every pile and returns all 52 cards to the default rank and suit: face down,
     * unplaced, not lifted and unlinked. It also resets the history ring to empty.
     */
    private void dealInitial()
    {
        for(int i = 0; i < pileCount; i++)
            clearPile(i);

        for(int j = 0; j < 4; j++)
        {
            for(int l = 0; l < 13; l++)
            {
                int k = j * 13 + l;
                cardSuit[k] = 0 + (j << 4);
                cardRank[k] = l + 1;
                faceUp[k] = false;
                cardPile[k]= -1;
                cardTaken[k] = false;
                for(int i1 = 0; i1 < 2; i1++)
                    cardNeighbors[k][i1] = -1;

            }

        }

        replaying = false;
        historyHead = historyCount = historyTail = 0;
        // Clears the move caches, since every pile has just changed.
        for(int k1 = 0; k1 < pileCount; k1++)
            saveSnapshot();

    }

    /**
     * Reports a changed pile through Top12Game.enqueueRecord unless replaying, then clears the
     * move caches.
     */
    private void recordSnapshot(int i)
    {
        if(!replaying)
            Top12Game.enqueueRecord(0, i, i);
        saveSnapshot();
    }
    /**
     * Picks one of the cards not yet on any pile. It counts them, takes a position l from
     * Top12Game.randomInt(k) and returns the l-th such id in id order. For example, unplaced ids
     * 3, 8 and 20 with l = 1 give 8. Returns -1 when every card is placed.
     */
    private int pickRandomCard()
    {
        int j = -1;
        int k = 0;

        for(int i = 0; i < 52; i++)
            if(cardPile[i] == -1)
                k++;

        if(k > 0)
        {
            int l = Top12Game.randomInt(k);
            k = 0;
            for(int i1 = 0; i1 < 52; i1++)
                if(cardPile[i1] == -1)
                {
                    if(k == l)
                        return i1;
                    k++;
                }

        }
        return j;
    }




    // RULERS:
    public final int cardAt(int pile, int ind)
    {
        return pileCards[pile][ind];
    }
    /**
     * Returns -1 for kind-4 piles, which have no single top card, and for an empty ordinary pile.
     */
    public final int topCardIndex(int pile)
    {
        if(categoryKind[pileCategory[pile]] == 4)
            return -1;
        else
            return pileSize[pile] - 1;
    }
    public final int categoryOf(int pile)
    {
        return pileCategory[pile];
    }
    /**
     * Tests whether a run of cards forms a sequence of the given mode. The run is fromPile's cards
     * from fromIdx to its top (none when fromIdx is -1), followed by appendCount cards of toPile
     * starting at toIdx. With a limit, fewer than limit cards fails and only the first limit cards
     * are checked. Every checked card must be face up; mode 0 passes before any check, and unknown
     * modes fail.
     */
    public final boolean canMoveSequence(int fromPile, int mode, int fromIdx, int toPile, int toIdx, int appendCount, int limit)
    {
        if(mode == 0)
            return true;
        int j1 = 0;
        short tempbuf[] = new short[52 * 2];
        int i;
        if(fromIdx != -1)
        {
            j1 = pileSize[fromPile] - fromIdx;
            for(i = fromIdx; i < pileSize[fromPile]; i++)
                tempbuf[i - fromIdx] = (short)pileCards[fromPile][i];
        }
        if(toPile != -1)
        {
            int i1 = toIdx;
            for(i = toIdx + appendCount; i1 < i; i1++)
                tempbuf[i1 - toIdx + j1] = (short)pileCards[toPile][i1];

            j1 += appendCount;
        }
        // Example: a limit of 13 on a run of 15 checks only the 13 lowest cards of the run.
        if(limit != -1)
        {
            if(j1 < limit)
                return false;
            j1 = limit;
        }
        for(int j = 0; j < j1; j++)
            if(!faceUp[tempbuf[j]])
                return false;

        // Each mode compares neighbours in slot order: 1 rises by one, 2 rises with a king allowed
        // before an ace, 3 rises within one suit, 4 rises or falls by one at each step, 5 falls by
        // one, 6 falls within one suit, and 7 falls through to the loop below. Colours there
        // compare suit codes mod 32, so 0 pairs with 32 and 16 with 48.
        switch(mode)
        {
            default:
                return false;

            case 1: // '\001'
                for(int k = 0; k < j1 - 1; k++)
                    if(!isRankAdjacent(tempbuf[k], tempbuf[k + 1], false))
                        return false;

                return true;

            case 2: // '\002'
                for(int l1 = 0; l1 < j1 - 1; l1++)
                    if(!isRankAdjacent(tempbuf[l1], tempbuf[l1 + 1], true))
                        return false;

                return true;

            case 3: // '\003'
                for(int i2 = 0; i2 < j1 - 1; i2++)
                    if(!isSameSuit(tempbuf[i2], tempbuf[i2 + 1]) || !isRankAdjacent(tempbuf[i2], tempbuf[i2 + 1], false))
                        return false;

                return true;

            case 4: // '\004'
                for(int j2 = 0; j2 < j1 - 1; j2++)
                    if(!isRankAdjacent(tempbuf[j2], tempbuf[j2 + 1], false) && !isRankAdjacentDown(tempbuf[j2], tempbuf[j2 + 1], false))
                        return false;

                return true;

            case 5: // '\005'
                for(int k2 = 0; k2 < j1 - 1; k2++)
                    if(!isRankAdjacentDown(tempbuf[k2], tempbuf[k2 + 1], false))
                        return false;

                return true;

            case 6: // '\006'
                for(int l2 = 0; l2 < j1 - 1; l2++)
                    if(!isSameSuit(tempbuf[l2], tempbuf[l2 + 1]) || !isRankAdjacentDown(tempbuf[l2], tempbuf[l2 + 1], false))
                        return false;

                return true;

            case 7: // '\007'
                break;
        }
        // descending ranks with alternating colours
        for(int i3 = 0; i3 < j1 - 1; i3++)
            if(!isRankAdjacentDown(tempbuf[i3], tempbuf[i3 + 1], false) || cardSuit[tempbuf[i3]] % 32 == cardSuit[tempbuf[i3 + 1]] % 32)
                return false;

        return true;
    }
    /**
     * Lifts amount cards starting at ind: each one is flagged as taken and the pile size drops,
     * but the cards stay in their slots until applyMove places them. Because pileSize falls at
     * once, topCardIndex and later queries already see the pile without them.
     */
    public final void takeCards(int pile, int ind, int amount)
    {
        for(int i = 0; i < amount; i++)
        {
            (new StringBuffer()).append("## Take=true ind=").append(pileCards[pile][ind + i]).toString();
            cardTaken[pileCards[pile][ind + i]] = true;
            pileSize[pile]--;
        }

    }
    /**
     * Moves count cards, starting at fromIdx, from the second pile (toPile) into the first pile
     * (fromPile) at toIdx. With shift, the receiver's cards from toIdx first move count slots up
     * to open a gap; otherwise toIdx goes through nextFreeSlot. Each card takes the receiver's
     * face policy. A lifted card only loses its flag, because its pile size already fell, and any
     * other card reduces the giving pile's size here. The giving pile is then compacted unless it
     * is kind-4, and with flip its new top turns up under face policy 2.
     */
    public final void applyMove(int fromPile, int toPile, int fromIdx, int count, int toIdx, boolean shift, boolean flip)
    {
        if(shift)
        {
            for(int i = 0; i < count; i++)
            {
                pileCards[fromPile][i + toIdx + count] = pileCards[fromPile][i + toIdx];
                pileCards[fromPile][i + toIdx] = -1;
            }

        } else
        {
            toIdx = nextFreeSlot(fromPile, toIdx);
        }
        int j = fromIdx + count - 1;
        for(int l = fromIdx; l <= j; l++)
        {
            // Example: fromIdx 4, toIdx 10 and count 3 place slots 4, 5 and 6 into slots 10, 11
            // and 12.
            int k = (toIdx + l) - fromIdx;
            int j1 = pileCards[toPile][l];
            placeCard(fromPile, j1, k);
            switch(categoryFlip[pileCategory[fromPile]])
            {
                case 0:
                    faceUp[j1] = true;
                    break;

                case 1:
                    faceUp[j1] = false;
                    break;

                case 2:
                    // Policy 2 turns up only the last card of the run and leaves the others as
                    // they were.
                    if(l == j)
                        faceUp[j1] = true;
                    break;
            }
            if(cardTaken[j1])
            {
                (new StringBuffer()).append("Take=false ind=").append(j1).toString();
                cardTaken[j1] = false;
            } else
            {
                pileSize[toPile]--;
            }
            pileCards[toPile][l] = -1;
        }

        if(!isStockPile(toPile))
        {
            // close the gaps left in the pile
            int i1 = 0;
            for(int k1 = 0; k1 < categoryCapacity[pileCategory[toPile]]; k1++)
                if(pileCards[toPile][k1] != -1)
                {
                    if(i1 < k1)
                    {
                        pileCards[toPile][i1] = pileCards[toPile][k1];
                        pileCards[toPile][k1] = -1;
                    }
                    i1++;
                }
        }
        // Turns up the card the move exposed, but only on piles with face policy 2 and only when
        // flip is passed.
        if(flip && categoryFlip[pileCategory[toPile]] == 2 && topCardIndex(toPile) != -1)
            setFaceUp(true, toPile, topCardIndex(toPile));
        // Both piles changed, so both sets of links are rebuilt.
        updateNeighbors(fromPile);
        updateNeighbors(toPile);
    }
    /**
     * True for face policies 0 and 2, under which a card that lands on the pile can be turned up.
     */
    private boolean allowsFlip(int pile)
    {
        switch(categoryFlip[pileCategory[pile]])
        {
            default:
                return false;

            case 0: // '\0'
            case 2: // '\002'
                return true;

            case 1: // '\001'
                break;
        }
        return false;
    }
    /**
     * Kind-4 piles, and an explicitly chosen empty slot, keep the given index; otherwise the card
     * goes just above the top, for example slot 5 on a pile of 5 cards.
     */
    public final int nextFreeSlot(int pile, int ind)
    {
        if(isStockPile(pile) || ind != -1 && pileCards[pile][ind] == -1)
            return ind;
        else
            return topCardIndex(pile) + 1;
    }
    /**
     * Rebuilds cover links after a pile changes. In an ordinary pile each card except the top
     * points at the next slot, so isLinked reports every card under the top as covered.
     */
    private void updateNeighbors(int pile)
    {
        if(!isStockPile(pile))
        {
            for(int i = 0; i < pileSize[pile]; i++)
            {
                int k = pileCards[pile][i];
                cardNeighbors[k][0] = i < pileSize[pile] - 1 ? i + 1 : -1;
                cardNeighbors[k][1] = -1;
            }

            return;
        }

        // seven rows; each card links to the two slots of the row below it
        int i = 0;
        int k = 0;
        for(int i1 = 0; i1 < 7; i1++)
        {
            // k becomes the first slot of the next row: 1 after row 0, 3 after row 1 and 6 after
            // row 2. Slot 1 (row 1, j1 0) therefore links to slots 3 and 4.
            k += i1 + 1;
            for(int j1 = 0; j1 < i1 + 1; j1++)
            {
                if(pileCards[pile][i] != -1)
                {
                    int ai[] = {
                            k + j1, (k + j1) + 1
                    };
                    for(int l1 = 0; l1 < 2; l1++)
                    {
                        int i2 = pileCards[pile][i];
                        // A link counts only if the slot lies inside capacity and still holds a
                        // card, so a card is freed once both slots below it are empty.
                        if(ai[l1] < categoryCapacity[pileCategory[pile]] && pileCards[pile][ai[l1]] != -1)
                            cardNeighbors[i2][l1] = ai[l1];
                        else
                            cardNeighbors[i2][l1] = -1;
                    }

                }
                i++;
            }

        }
    }
    public final boolean isStockPile(int pile)
    {
        return categoryKind[pileCategory[pile]] == 4;
    }
    /**
     * Searches for the slot holding a card id up to the category capacity, so the gaps of kind-4
     * piles are passed over; returns -1 if the card is absent.
     */
    public final int findCardIndex(int pile, int cardId)
    {
        for(int i = 0; i < categoryCapacity[pileCategory[pile]]; i++)
            if(pileCards[pile][i] == cardId)
                return i;

        return -1;
    }
    /**
     * Puts a card into a given slot, or at pileSize when the slot is -1. Only a real card raises
     * the pile size and records its pile; an id of -1 just marks an empty slot, as load does for
     * gaps.
     */
    private void placeCard(int pile, int inCardId, int inCardIndex)
    {
        int i = inCardIndex != -1 ? inCardIndex : pileSize[pile];
        if(inCardId != -1)
        {
            cardPile[inCardId] = pile;
            pileSize[pile]++;
        }
        pileCards[pile][i] = inCardId;
    }
    /**
     * Wipes the slots up to the category capacity, so pileCategory must already be set for this
     * pile.
     */
    private void clearPile(int pile)
    {
        System.out.println("actPile = " + pile);
        System.out.println("m_pileCategory[actPile] = " + pileCategory[pile]);
        int n =  categoryCapacity[pileCategory[pile]];
        System.out.println("n="+n);
        for(int i = 0; i < n; i++)
            pileCards[pile][i] = -1;
        pileSize[pile] = 0;
    }
    public final boolean isCardTaken(int pi, int ind)
    {
        int newInd = pileCards[pi][ind];
        return cardTaken[newInd];
    }
    /**
     * An empty slot counts as face down.
     */
    public final boolean isFaceUp(int pile, int ind)
    {
        int i;
        if((i = pileCards[pile][ind]) == -1)
            return false;
        else
            return faceUp[i];
    }
    public final int rankAt(int pile, int ind)
    {
        return cardRank[pileCards[pile][ind]];
    }
    /**
     * The slot must hold a card, because an id of -1 cannot index faceUp.
     */
    public final void setFaceUp(boolean flag, int pile, int ind)
    {
        int i = pileCards[pile][ind];
        faceUp[i] = flag;
    }
    /**
     * A card is covered when either of its neighbour links is set; updateNeighbors maintains these
     * links.
     */
    public final boolean isLinked(int pile, int ind)
    {
        int i = pileCards[pile][ind];
        for(int j = 0; j < 2; j++)
            if(cardNeighbors[i][j] != -1)
                return true;

        return false;
    }
    /**
     * True when the second card ranks one above the first. With endless it also accepts a king
     * followed by an ace (13 - 1 = 12).
     */
    private boolean isRankAdjacent(int cryInd1, int cryInd2, boolean endless)
    {
        int i = cryInd1;
        int j = cryInd2;
        if(endless)
        {
            if(cardRank[j] - cardRank[i] == 1 || cardRank[i] - cardRank[j] == 12)
                return true;
        } else
        if(cardRank[j] - cardRank[i] == 1)
            return true;
        return false;
    }
    /**
     * True when the second card ranks one below the first. With endless it also accepts an ace
     * followed by a king.
     */
    private boolean isRankAdjacentDown(int cardIndex1, int cardIndex2, boolean endless)
    {
        int i = cardIndex1;
        int j = cardIndex2;
        if(endless)
        {
            if(cardRank[i] - cardRank[j] == 1 || cardRank[j] - cardRank[i] == 12)
                return true;
        } else
        if(cardRank[i] - cardRank[j] == 1)
            return true;
        return false;
    }
    private boolean isSameSuit(int i, int j)
    {
        if(cardSuit[i] == cardSuit[j])
            return true;
        else
            return false;
    }


    // - MEMO BUF: cached results, 0 unknown, 1 allowed, -1 not allowed
    private int[] snapshotBuf = new int[72];
    /**
     * The canMoveFrom answer for each card id 0 to 51, or for 52 + pile when the pile is empty.
     */
    private int[] memoBuf = new int[72];
    /**
     * canMoveTo answers, indexed by the moving card id and by a target key built the same way as
     * memoBuf's.
     */
    private int[][] pairMemo = new int[4 * 13][72];

    //RECORDER:
    public int historyHead;
    /**
     * The oldest record in the 512-slot ring; historyHead is the slot the next record will take.
     */
    public int historyTail;
    /**
     * The ring length at the last push; redoRecords moves forward until historyLength reaches it.
     */
    public int historyCount;
    /**
     * Holds -1 outside chains; otherwise it holds the step number written to recordGroup and
     * causes recordGrouped to be set.
     */
    public int moveGroupTag;
    /**
     * Set to 1 for variant 2 pair moves and for tryDoubleMove's hand-built records, which
     * undoSpecialRecord reverses with a shift.
     */
    public short[] recordSpecial = new short[512];
    /**
     * Set to 1 when a record belongs to the record before it; undo and redo move across such
     * records together.
     */
    public short[] recordGrouped = new short[512];
    public short[] recordFromPile = new short[512];
    public short[] recordFromIndex = new short[512];
    /**
     * The face state that the card below the moved run had; restoreRecordPile puts it back.
     */
    public short[] recordPrevFaceUp = new short[512];
    public short[] recordToPile = new short[512];
    public short[] recordToIndex = new short[512];
    public short[] recordCount = new short[512];
    public short[] recordRevealed = new short[512];
    /**
     * Equals the slot index; replayRecord subtracts 1 from it to find the previous record.
     */
    public short[] recordSerial = new short[512];
    public short[] recordGroup = new short[512];
    /**
     * Holds 0 while a record's cards are lifted but not placed, and 1 once they are placed or when
     * the slot holds no move.
     */
    public short[] recordApplied = new short[512];
    public short[] recordReserved = new short[512];


}
