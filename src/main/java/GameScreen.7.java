/*
 * Lays out and draws the card piles (slots) of a game screen and runs a scripted tutorial over
 * them. initOwner and layoutSlot write per-card x and y offsets into ownerGrid[i][0] and
 * ownerGrid[i][1], relative to the slot origin in choiceGrid[i], and drawSlot reads them back to
 * place each card with drawCell. Each layout change is wrapped in paintSlot(i, 2) before and
 * paintSlot(i, 1) after. The tutorial starts with startLevel, then loadTutorialStep rebuilds each
 * page from /res/tutor.pak. handleKeyEvent pages through it, and its timers fire execStep on 6-int
 * records from KeyMap.stepRecords, where columns are action, delay, three arguments and trigger
 * event.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	/**
	 * Rebuilds the y offsets of a kind-1 slot so the whole pile fits above panelHeight(). Cards
	 * sit 9 px apart when they fit, face-up cards are squeezed when they don't, and a locked
	 * layout that keeps the resolveTarget card visible is used when even 2 px spacing overflows.
	 */
	public void layoutSlot(int i, boolean flag) {
		if (ruleActive)
			return;
		// A pending show forces the repaint bracket even when the caller passed false.
		if (flag |= pendingShow)
			paintSlot(i, 2);
		int j = cellHeight;
		int k = 9;
		if (!ownerFlags[i]) {
			int i1 = 0;
			int j1 = 0;
			int k1 = level.cardCounts[i];
			int ai[] = ownerGrid[i][0];
			int ai1[] = ownerGrid[i][1];
			switch (ownerIds[i]) {
			case 1:
				ownerLocks[i] = false;
				if (k1 > 0) {
					// Opens the paint bracket once so the closing paintSlot(i, 1) at the end
					// always pairs with it.
					if (!flag)
						paintSlot(i, 2);
					flag = true;
					// l is the height left below the slot origin. Example: cellHeight 20 and 10
					// cards need 20 + 9*9 = 101 px, so with l = 80 the pile is compressed.
					int l = panelHeight() - choiceGrid[i][1];
					if (j + (k1 - 1) * k > l) {
						int k2 = 0;
						for (int k3 = 0; k3 < k1; k3++)
							if (!level.isFaceDown(i, k3))
								k2++;

						int k4 = k1 - k2;
						// room taken by the top card and the stacked face-down cards
						int base = j;
						// With a face-down top card, base covers the top card plus 9 px per other
						// face-down card. Otherwise the top card is taken out of the face-up count
						// k2, because base already holds its height.
						int k5 = level.topIndex(i);
						if (level.isFaceDown(i, k5))
							base += (k4 - 1) * k;
						else
							k2--;
						// Gives the spacing per face-up card, with a floor of 2. It stays at 9
						// when no face-up cards remain to spread.
						int k6 = 9;
						if (k2 > 0)
							if ((k6 = (l - base) / k2) < 2)
								k6 = 2;
						int k7 = k2 * k6;
						// Even with the spacing k6, the run overflows, so the slot is locked.
						// Cards up to index k2 are packed 2 px apart, the focus card k8 keeps 9 px
						// of face showing, and the top card is pinned at l - cellHeight.
						if (base + k7 > l) {
							ownerLocks[i] = true;
							int k8 = resolveTarget(i);
							int k9 = k4 - 2;
							int l2 = l - k7 - j - k;
							// A focus card strictly inside the spread run takes an extra 9 px and
							// removes one gap from the k9 gaps sharing l2.
							if (k8 > k2 && k8 < k1 - 1) {
								l2 -= k;
								k9--;
							}
							int l3 = k8 - k2;
							if (l3 > 0)
								l3--;
							int l4 = l3 * l2 / k9;
							int l5 = 0;
							int l6 = 0;
							int l7 = k2 * 2 + 9;
							int l8 = l7 + l4;
							int l9 = l - j;
							int i3 = 0;
							int i4 = 0;
							// i5 is the whole-pixel gap. The first i6 gaps use i5 and later ones
							// use i5 + 1, so the gaps add up to l2 exactly.
							int i5 = l2 / k9;
							int i6 = k9 - l2 % k9;
							for (int i7 = 0; i7 < k1; i7++) {
								int j2;
								if (i7 <= k2)
									j2 = i7 * 2;
								else if (i7 == k8)
									j2 = l7 + l4;
								else if (i7 == level.topIndex(i))
									j2 = l9;
								else {
									int i8;
									if (i5 < 2)
										i8 = l7 + (l2 * l6) / k9;
									else if (l6 < i6)
										i8 = l7 + i5 * l6;
									else
										i8 = (l7 + i5 * i6 + (i5 + 1)
												* (l6 - i6));
									if (i7 > k8 && k8 != k2)
										i8 += k;
									j2 = i8;
									// A position within 2 px of the previous card collapses onto
									// it, or it is pushed 2 px past it. This keeps every visible
									// sliver at least 2 px.
									if (l6 > 0)
										if (j2 - i3 < 2)
											j2 = i3;
										else if (j2 - i4 <= 2)
											j2 = 2 + i3;
									// Cards within 2 px of the focus card or the top card snap
									// onto it, so no sliver thinner than 2 px is left next to
									// them.
									if (i7 < k8 && l8 - j2 < 2)
										j2 = l8;
									else if (i7 > k8 && l9 - j2 < 2)
										j2 = l9;
									i4 = i8;
									l6++;
								}
								ai[i7] = 0;
								ai1[i7] = j2;
								i3 = j2;
							}

							break;
						}
						// Spreads the remainder of (l - base) over the cards. Example: 62 px over
						// 6 face-up cards gives k6 = 10 and remainder 2, so l1 = 4. Cards with
						// index below 4 step 10 px and the rest step 11 px, while face-down cards
						// always step 9 px.
						for (int l1 = k2 - (l - base) % k2, k10 = 0; k10 < k1; k10++) {
							ai[k10] = 0;
							ai1[k10] = j1;
							if (level.isFaceDown(i, k10))
								j1 += k;
							else if (k10 < l1)
								j1 += k6;
							else
								j1 += k6 + 1;
						}

						break;
					}
					for (int i2 = 0; i2 < k1; i2++) {
						ai[i2] = 0;
						ai1[i2] = j1;
						if (level.isFaceDown(i, i2))
							j1 += k;
						else
							j1 += k;
					}

				}
				break;

			default:
				break;
			}
			// Every index past the top card, up to cardTotal, copies the top card's offset, or 0,0
			// when the slot is empty, so those entries sit on the top card.
			if (ownerIds[i] == 1) {
				int ai2[] = (new int[] { 0, 0 });
				int j3 = level.topIndex(i);
				if (k1 > 0) {
					ai2[0] = ai[j3];
					ai2[1] = ai1[j3];
				}
				for (int j4 = j3 + 1; j4 < level.cardTotal(i); j4++) {
					ai[j4] = ai2[0];
					ai1[j4] = ai2[1];
				}

			}
		}
		if (flag)
			paintSlot(i, 1);
	}

	public int cellFilled(int i, int j) {
		if (ownerCells[i][j] == 0)
			return 0;
		else
			return 1;
	}

	/**
	 * Uses ownerTimers[i] as the focus index only when it lies in [0, pileSize). A value of -1 or
	 * an out-of-range value falls back to the top card.
	 */
	public int resolveTarget(int i) {
		if (ownerTimers[i] >= 0
				&& ownerTimers[i] < level.pileSize(i))
			return ownerTimers[i];
		else
			return level.topIndex(i);
	}

	/**
	 * Only kind-0 slots report a value: one per full 8 cards. For example, 17 cards give 2, which
	 * drawSlot turns into two edge lines.
	 */
	public int slotCapacity(int i) {
		if (ownerIds[i] == 0)
			return level.pileSize(i) / 8;
		else
			return 0;
	}

	/**
	 * Draws slot i at its choiceGrid origin. flag limits most kinds to repainting only their last
	 * card. ownerScores[i], when not -1, replaces the card count used.
	 */
	public void drawSlot(int i, Graphics graphics, boolean flag) {
		int ai[] = ownerGrid[i][0];
		int ai1[] = ownerGrid[i][1];
		int j = choiceGrid[i][0];
		int k = choiceGrid[i][1];
		int l = graphics.getClipX();
		int i1 = graphics.getClipY();
		int j1 = graphics.getClipWidth();
		int k1 = graphics.getClipHeight();
		int l1 = game.difficulty;
		int i2 = level.cardCounts[i];
		if (ownerScores[i] != -1)
			i2 = ownerScores[i];
		// An empty slot draws the placeholder for the current difficulty. The image comes from
		// resources, or from buttonImages when cell 0 is filled, with frameRects overlays chosen
		// by choiceIndexes.
		if (i2 <= 0 && ownerIds[i] != 4) {
			int k2 = cellFilled(i, 0);
			Sprite ite = resources.loadImage(7 + l1);
			Sprite ite1 = buttonImages[l1];
			if (k2 == 0)
				ite.drawRegion(graphics, j, k, 0, 0, cellWidth, cellHeight, 20);
			else
				ite1.drawRegion(graphics, j, k, 0, 0, cellWidth, cellHeight, 20);
			if (choiceIndexes[i] != 0) {
				// Columns 4 and 5 of a frameRects row offset the overlay from the slot origin, and
				// columns 0 to 3 are passed as the region.
				if (k2 == 0)
					ite.drawRegion(graphics, j + KeyMap.frameRects[0][4], k + KeyMap.frameRects[0][5], KeyMap.frameRects[0][0], KeyMap.frameRects[0][1], KeyMap.frameRects[0][2], KeyMap.frameRects[0][3], 20);
				else
					ite1.drawRegion(graphics, j + KeyMap.frameRects[0][4], k + KeyMap.frameRects[0][5], KeyMap.frameRects[0][0], KeyMap.frameRects[0][1], KeyMap.frameRects[0][2], KeyMap.frameRects[0][3], 20);
				if (choiceIndexes[i] != 1) {
					int l2 = choiceIndexes[i] - 1;
					if (k2 == 0)
						ite.drawRegion(graphics, j + KeyMap.frameRects[l2][4], k + KeyMap.frameRects[l2][5], KeyMap.frameRects[l2][0], KeyMap.frameRects[l2][1], KeyMap.frameRects[l2][2], KeyMap.frameRects[l2][3], 20);
					else
						ite1.drawRegion(graphics, j + KeyMap.frameRects[l2][4], k + KeyMap.frameRects[l2][5], KeyMap.frameRects[l2][0], KeyMap.frameRects[l2][1], KeyMap.frameRects[l2][2], KeyMap.frameRects[l2][3], 20);
				}
			}
			return;
		}
		switch (ownerIds[i]) {
		case 0: // '\0'
		case 3: // '\003'
		{
			// Kinds 0 and 3 draw only the top card. Kind 3 also draws card 0 first and moves the
			// top card 9 px lower.
			int i3 = i2 - 1;
			choiceOffsets[0] = j;
			choiceOffsets[1] = k;
			if (ownerIds[i] == 3) {
				int l4 = level.cardIds[i][0];
				drawCell(graphics, j + ai[0], k + ai1[0], l4,
						cellFilled(i, 0) != 0, 0);
				choiceOffsets[1] += 9;
				if (i3 == 0)
					return;
			}
			int i5 = level.cardIds[i][i3];
			drawCell(graphics, j + ai[i3], k + ai1[i3], i5,
					cellFilled(i, i3) != 0, 0);
			// Draws one offset pair of shadow lines per 14 cards. For example, 30 cards give 2
			// lines, right of and below the card.
			int j3 = level.cardCounts[i] / 14;
			int j5 = GameScreen.levelMasks[l1];
			for (int l5 = 0; l5 < j3; l5++) {
				graphics.setColor(j5);
				graphics.drawLine(choiceOffsets[0] + l5, choiceOffsets[1]
						+ cellHeight + l5, choiceOffsets[0] + l5
						+ cellWidth, choiceOffsets[1] + cellHeight + l5);
				graphics.drawLine(choiceOffsets[0] + cellWidth + l5,
						choiceOffsets[1] + l5, choiceOffsets[0]
								+ cellWidth + l5, choiceOffsets[1] + l5
								+ cellHeight - 1);
			}

			// Below the top card, slotCapacity lines alternate between the two levelMasksExtra
			// colours.
			int j6 = choiceOffsets[1] + ai1[i2 - 1] + cellHeight;
			int k6 = slotCapacity(i) - 1;
			while (k6 >= 0) {
				graphics.setColor(levelMasksExtra[k6 % 2]);
				graphics.drawLine(j, j6 + k6, j + cellWidth - 1, j6 + k6);
				k6--;
			}
			break;
		}

		case 1: // '\001'
		{
			int k3 = i2 - 1;
			// Skips drawing entirely unless the box from the first card to the bottom of the last
			// card meets the clip rectangle.
			if (j + ai[0] <= l + j1 && j + ai[0] + cellWidth >= l
					&& k + ai1[0] <= i1 + k1 && k + ai1[i2 - 1] + cellHeight >= i1) {
				int k4;
				if (flag)
					k4 = i2 - 1;
				else
					k4 = 0;
				for (; k4 < i2; k4++) {
					int i6;
					// Every card except the last gets mode 1 in drawCell.
					if (k4 < k3)
						i6 = 1;
					else
						i6 = 0;
					int k5 = level.cardIds[i][k4];
					drawCell(graphics, j + ai[k4], k + ai1[k4], k5,
							cellFilled(i, k4) != 0, i6);
				}

			}
			break;
		}

		case 2: // '\002'
		{
			int l3 = 0;
			// Only the last three cards are drawn, because initOwner fans kind-2 cards in groups
			// of three.
			if (i2 > 3)
				l3 = i2 - 3;
			int l4;
			if (flag)
				l4 = i2 - 1;
			else
				l4 = l3;
			for (; l4 < i2; l4++) {
				int l5 = level.cardIds[i][l4];
				drawCell(graphics, j + ai[l4], k + ai1[l4], l5,
						cellFilled(i, l4) != 0, 0);
			}

			break;
		}

		case 4: // '\004'
		{
			if (flag) {
				int i5 = level.cardCounts[i] - 1;
				if (i5 != -1 && level.cardIds[i][i5] != -1
						&& !level.isLocked(i, i5)
						&& i5 != ownerScores[i]) {
					int i7 = level.cardIds[i][i5];
					drawCell(graphics, j + ai[i5], k + ai1[i5], i7,
							cellFilled(i, i5) != 0, 0);
				}
			} else {
				// Walks a triangle of 7 rows where row r holds r + 1 cards, 28 in all. It skips
				// ids of -1, locked cards, and the index held in ownerScores[i].
				int j5 = 0;
				for (int j6 = 0; j6 < 7; j6++) {
					for (int k7 = 0; k7 < j6 + 1; k7++) {
						if (level.cardIds[i][j5] != -1
								&& !level.isLocked(i, j5)
								&& j5 != ownerScores[i]) {
							int l6 = level.cardIds[i][j5];
							drawCell(graphics, j + ai[j5], k + ai1[j5],
									l6, cellFilled(i, j5) != 0, 0);
						}
						j5++;
					}

				}

			}
			break;
		}
		}
	}

	/**
	 * Sets starting offsets for slot i by kind. j goes to ownerCounts[i], and k, when not -1, is
	 * the first index to fan in kind 2.
	 */
	public void initOwner(int i, int j, int k) {
		paintSlot(i, 2);
		ownerCounts[i] = j;
		int ai[] = ownerGrid[i][0];
		int ai1[] = ownerGrid[i][1];
		int l = 0;
		int i1 = 0;
		int j1 = level.cardTotal(i);
		switch (ownerIds[i]) {
		case 0: // '\0'
			for (int k1 = 0; k1 < j1; k1++) {
				ai[k1] = 0;
				// Raises cards 1 px per 8 so the stack shows depth. Index 7 sits at -1 and index
				// 15 at -2.
				ai1[k1] = l - (k1 + 1) / 8;
			}

			break;

		case 3: // '\003'
			ai[0] = 0;
			ai1[0] = l;
			for (int l1 = 1; l1 < j1; l1++) {
				ai[l1] = 0;
				ai1[l1] = 9 - (l1 + 1) / 8;
			}

			break;

		case 2: // '\002'
			int i2 = j;
			if (k != -1)
				i2 = k;
			else
				k = 0;
			// From index i2, x cycles 0, 8, 16. Example: with i2 = 5, cards 5, 6, 7 and 8 get 0,
			// 8, 16 and 0. Earlier cards stay at 0, and when k is -1 the loop starts at 0.
			for (int j2 = k; j2 < j1; j2++) {
				int k2;
				if (j2 >= i2)
					k2 = (j2 - i2) % 3 * 8;
				else
					k2 = 0;
				ai[j2] = k2;
				ai1[j2] = l;
			}

			break;

		case 4: // '\004'
			int i3 = cellSpacing();
			int l2 = 0;
			for (int j3 = 0; j3 < 7; j3++) {
				for (int i4 = 0; i4 < j3 + 1; i4++) {
					// Centres each row on the slot origin, with rows 11 px apart. For example,
					// with spacing 10, row 2 gets x = -12, 0 and 12.
					ai[l2] = (-j3 * (i3 + 2)) / 2
							+ i4 * (i3 + 2);
					ai1[l2] = i1;
					l2++;
				}

				i1 += 11;
			}

			break;

		default:
			break;
		}
		paintSlot(i, 1);
	}

	public void setOwnerTimer(int i, int j) {
		// Re-layout runs only when the value changes, and is skipped in layoutMode 2.
		if (j != ownerTimers[i]) {
			ownerTimers[i] = j;
			if (layoutMode != 2)
				layoutSlot(i, true);
		}
	}

	public void startLevel(int i) {
		initialized = false;
		animationSpeed = 0;
		saveOffset = i;
		saveDirty = shortTutorial;
		setMode(0);
		setPendingIndex(1);
		// Short tutorials start at screen 0 with scrollOffset 0. Full ones begin on an intro page
		// (saveCount -1) with scrollOffset 1, so page parity decides when saveCount advances.
		saveCount = saveDirty ? 0 : -1;
		scrollOffset = saveDirty ? 0 : 1;
		loadTutorialStep();
	}

	public void loadTutorialStep() {
		// i is the global screen number: the stageSizes of earlier stages plus saveCount. The text
		// id j is 1 for the intro page and 2 + i otherwise.
		int i = ownerSizeBefore(saveOffset) + saveCount;
		int j = saveCount == -1 ? 1 : 2 + i;
		char c1 = i < 0 ? '\0' : KeyMap.keyChars[i];
		saveLoaded = saveCount != -1;
		boolean flag = saveOffset == 2 && (saveDirty || saveCount >= 0);
		resetTurn();
		switch (saveOffset) {
		case 1: // '\001'
			level.setActive(false);
			break;

		case 0: // '\0'
			level.autoPlay = false;
			level.moveMade = false;
			setSlotMode(1, 2);
			break;

		case 7: // '\007'
			level.setActive(false);
			break;

		case 8: // '\b'
			level.setAutoMove(true);
			break;

		case 2: // '\002'
			level.moveMade = false;
			break;
		}
		selectDefault();
		if (saveDirty)
			setTextLayout(j, animationSpeed, stepCount(), tileCount,
					!saveDirty, flag);
		else
			setTextLayout(j, animationSpeed, stepCount(), tileCount,
					!saveDirty, flag);
		if (saveCount != -1)
			try {
				// The pak file is read into saveBuffer once, and ownerActive records that it is
				// cached.
				if (!ownerActive) {
					InputStream inputstream = getClass()
							.getResourceAsStream("/res/tutor.pak");
					inputstream.read(saveBuffer);
					ownerActive = true;
					inputstream.close();
				}
				// a table of 2-byte offsets precedes the screen records
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						saveBuffer);
				// Reads the little-endian 16-bit entry c1 from the offset table, skips that far,
				// then discards two bytes before level.readState parses the screen state.
				bytearrayinputstream.skip(2 * c1);
				int k = bytearrayinputstream.read();
				k += bytearrayinputstream.read() << 8;
				bytearrayinputstream.skip(k);
				k = bytearrayinputstream.read();
				k = bytearrayinputstream.read();
				k = 0;
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				level.readState(datainputstream);
			} catch (Exception exception) {
			}
		else {
			level.resetLevel();
		}
		// In stage 0, pile 1 is laid out again with all but its last three cards unfanned.
		if (saveOffset == 0)
			initOwner(1, GameCanvas.max(0,
					level.pileSize(1) - 3), -1);
		(new StringBuffer()).append("tutScreen ").append(saveCount).toString();
		if (animationSpeed > 0)
			showFlash();
		saveTime = -1L;
		saveStart = -1L;
		saveEnd = -1L;
		// Only the action page of each screen runs its script. saveIndex is set to the screen's
		// first record by summing stageCounts, and a zero delay in column 1 fires it at once. Any
		// other delay arms saveTime.
		if (saveLoaded && animationSpeed % 2 != scrollOffset) {
			saveIndex = 0;
			for (int l = 0; l < i; l++)
				saveIndex += KeyMap.stageCounts[l];

			if (KeyMap.stepRecords[1 + 6 * saveIndex] == 0)
				execStep(true);
			else
				saveTime = GameCanvas.getElapsedTime();
		}
		if (animationSpeed > 0)
			clearSlotTarget(GameCanvas.backGraphics, true);
	}

	public int ownerSizeBefore(int i) {
		int j = 0;
		for (int k = 0; k < i; k++)
			j += KeyMap.stageSizes[k];

		return j;
	}

	public void completeStep() {
		if (game.extendedMode) {
			initialized = false;
			GameCanvas.instance.showScreen(31, saveOffset, -1);
		} else {
			tipVisible = false;
			game.playCounts[saveOffset]++;
			GameCanvas.loading = true;
			game.screenId = 6;
		}
	}

	/**
	 * Event 20 carries menu commands. Other events step the tutorial script and then go to
	 * dispatchAll, except 22 and 23, which are refused.
	 */
	public boolean handleKeyEvent(int i, int j, int k) {
		if (i == 20) {
			switch (j) {
			case 1002:
				if (tileCount > 0)
					setPendingIndex(tileCount - 1);
				break;

			case 1003:
				// A short tutorial offers choices 0 to 1, and a full one offers 0 to 2.
				if (tileCount < (saveDirty ? 1 : 2))
					setPendingIndex(tileCount + 1);
				break;

			case 1008:
				switch (tileCount) {
				default:
					break;

				case 1: // '\001'
					if (pendingShow)
						pendingShow = false;
					// Example for a full tutorial, with scrollOffset 1: page 1 moves saveCount
					// from -1 to 0 and shows state, page 2 keeps saveCount 0 and runs its script,
					// and page 3 moves to screen 1.
					if (animationSpeed + 1 < stepCount()) {
						animationSpeed++;
						if (animationSpeed % 2 == scrollOffset)
							saveCount++;
						loadTutorialStep();
						break;
					}
					initialized = true;
					GameCanvas.pushStackEntry(14, 0, 0);
					completeStep();
					break;

				case 2: // '\002'
					initialized = true;
					GameCanvas.pushStackEntry(14, 0, 0);
					completeStep();
					break;

				case 0: // '\0'
					if (animationSpeed > 0) {
						animationSpeed--;
						// Going back undoes the saveCount step that the forward move into the
						// current page made.
						if (animationSpeed % 2 == 1 - scrollOffset)
							saveCount--;
						loadTutorialStep();
						break;
					}
					break;
				}
				break;

			case 1009:
				GameCanvas.pushStackEntry(14, 0, 1);
				GameCanvas.getSoundPlayer().play(1, -1);
				resetState(true);
				if (saveDirty) {
					GameCanvas.commitSnapshot();
					GameCanvas.instance.showScreen(31, saveOffset, -1);
				} else
					GameCanvas.instance.showScreen(3, -1, -1);
				break;
			}
			return true;
		}
		if (i == 22 || i == 23)
			return false;
		if (!saveLoaded)
			return false;
		// A hint fires after the record's delay (column 1). Once the hint has armed saveStart, the
		// move itself runs 1200 ms later.
		if (saveTime != -1L
				&& GameCanvas.getElapsedTime() - saveTime >= (long) KeyMap.stepRecords[1 + 6 * saveIndex])
			execStep(true);
		else if (saveStart != -1L
				&& GameCanvas.getElapsedTime() - saveStart >= 1200L)
			execStep(false);
		// A record with no trigger event (column 5 is -1) ends with resetOrder 1800 ms after it
		// ran.
		if (KeyMap.stepRecords[5 + 6 * saveIndex] == -1 && saveEnd != -1L
				&& GameCanvas.getElapsedTime() - saveEnd >= 1800L) {
			resetOrder();
			saveEnd = -1L;
		}
		// When the incoming event matches the record's trigger, the next record starts with its
		// delay timer.
		if (saveTime == -1L && KeyMap.stepRecords[5 + 6 * saveIndex] != -1
				&& i == KeyMap.stepRecords[5 + 6 * saveIndex]) {
			saveIndex++;
			saveTime = GameCanvas.getElapsedTime();
		}
		return dispatchAll(i, j, k);
	}

	/**
	 * With flag true, most actions select and hint the move and arm saveStart, so handleKeyEvent
	 * later calls back with false to perform it. Columns 2 to 4 hold the arguments.
	 */
	public void execStep(boolean flag) {
		(new StringBuffer()).append("tcExec ").append(flag).toString();
		saveTime = -1L;
		saveStart = -1L;
		saveEnd = GameCanvas.getElapsedTime();
		int i = 6 * saveIndex;
		int j = KeyMap.stepRecords[2 + i];
		int k = KeyMap.stepRecords[3 + i];
		int l = KeyMap.stepRecords[4 + i];
		switch (KeyMap.stepRecords[0 + i]) {
		default:
			break;

		case 0: // '\0'
			if (flag) {
				clearSelection();
				finishTurn();
			}
			break;

		case 1: // '\001'
		case 2: // '\002'
			int i1 = k != -1 ? k : level.topIndex(j);
			if (flag) {
				saveStart = GameCanvas.getElapsedTime();
				selectSlot(j, i1, false, false);
				showHintRun(j, i1, l,
						KeyMap.stepRecords[i] != 1 ? -1 : level.topIndex(l));
			} else {
				demoMove = true;
				tryPick(j, i1, l, -1);
				demoMove = false;
			}
			break;

		case 3: // '\003'
			if (flag) {
				saveStart = GameCanvas.getElapsedTime();
				selectSlot(j, k, false, false);
				showMoveHint(j, k, true);
			} else {
				findBestMove();
			}
			break;

		case 4: // '\004'
			// When argument l is 0, the hint is skipped and the move is done at once, followed by
			// resetOrder.
			if (flag && l != 0) {
				saveStart = GameCanvas.getElapsedTime();
				selectSlot(j, k, false, false);
				showHint(j, k);
			} else {
				tryMoveCards(j, k, false);
				if (l == 0)
					resetOrder();
			}
			break;

		case 5: // '\005'
			if (flag)
				collectHints();
			break;

		case 6: // '\006'
			if (flag)
				advanceCycle();
			break;

		case 7: // '\007'
			if (flag)
				markHintMoves(j, k, l != 0);
			break;

		case 8: // '\b'
			resetOrder();
			break;

		case 9: // '\t'
			int j1 = level.topIndex(j);
			if (flag) {
				int k1 = level.cardAt(j, j1);
				for (int i2 = 2; i2 <= 5; i2++) {
					int j2 = level.topIndex(i2);
					if (j2 != -1) {
						int k2 = level.cardAt(i2, j2);
						// Hints toward the first pile 2 to 5 whose top card shares the suit and
						// either outranks the card or has rank 1. With no match, saveStart stays
						// -1 and no follow-up move fires.
						if (level.cardSuit[k1] == level.cardSuit[k2]
								&& (level.cardRank[k1] < level.cardRank[k2] || level.cardRank[k2] == 1)) {
							saveStart = GameCanvas.getElapsedTime();
							selectSlot(j, j1, false, false);
							showHintRun(j, j1, i2, j2);
							return;
						}
					}
				}

			} else {
				demoMove = true;
				tryPick(j, j1, 1, -1);
				demoMove = false;
			}
			break;
		}
	}

	/**
	 * One page per screen state and one per script, plus the intro page in full mode.
	 */
	public int stepCount() {
		if (saveDirty)
			return 2 * KeyMap.stageSizes[saveOffset];
		else
			return 1 + 2 * KeyMap.stageSizes[saveOffset];
	}

	private static Sprite markerImage;
	private static Sprite arrowImage;
	private static Sprite[] cellImages = new Sprite[52];
	private static int cellWidth;
	private static int cellHeight;
	private GameCanvas game = null;
	private static Level level = null;
	private Resources resources = null;
	public Sprite[] buttonImages = new Sprite[3];
	public String[] messages;
	public long timestamp;
	public int tileCount;
	public int scrollOffset;
	public int animationSpeed;
	public boolean enabled;
	public int[] cycleOrder = null;
	public int pileCount;
	public int[] columnOffsets;
	public boolean ruleActive;
	public int[] slotValues;
	public byte[] suitOrder = { 0, 1, 2, 3, 4, 5, 0 };
	public int[][] cellTable;
	public boolean[] slotFlags;
	public int[] stageValues;
	/**
	 * ownerGrid[i][0] and ownerGrid[i][1] hold per-card x and y offsets from the slot origin in
	 * choiceGrid[i].
	 */
	public int rowBuffers[][] = new int[32][2];
	public boolean highlighted;
	public long lastTick;
	public boolean shortTutorial;
	public boolean tipVisible;
	public int[] gridTimers = new int[52];
	public int layoutMode;
	public boolean slotChanged;
	public int turnCount;
	public int[] pileOrder = new int[52];
	public int[] tileStates = new int[52];
	public int position;
	public boolean demoMove;
	private boolean pendingShow;
	public int choiceIndexes[];
	public int choiceGrid[][] = (int[][]) null;
	public int choiceOffsets[] = new int[2];
	public static int levelMasks[] = { 11264, 3278848, 72486 };
	public static int levelMasksExtra[] = { 5832704, 460551 };
	public int ownerIds[] = null;
	public int ownerCounts[] = null;
	public int ownerScores[] = null;
	public int ownerCells[][];
	public int ownerGrid[][][] = (int[][][]) null;
	public int ownerTimers[] = null;
	public boolean ownerFlags[] = null;
	public boolean ownerLocks[];
	public boolean ownerActive;
	/**
	 * Holds the whole tutor.pak content, an offset table followed by screen records.
	 */
	public byte saveBuffer[] = new byte[7000];
	public int saveOffset;
	public boolean saveDirty;
	public int saveCount;
	public int saveIndex;
	public long saveTime;
	public long saveStart;
	public long saveEnd;
	public boolean saveLoaded;
	private static boolean initialized = false;

}
