public final class GameScreen extends GameCanvas implements Layout {

	static int keyState;

	static int transX;

	static int transY;

	private static boolean flagK;

	private static boolean entryFound;

	private static boolean backRequested;

	private static int screenWidth2;

	private static int screenHeight2;

	private static boolean savedBossCleared;

	private static boolean savedFlagD;

	private static boolean savedDirtyFlagA;

	private static boolean headerPending;

	public static Actor backdrop;

	public static Unit hero;

	private static SaveRecord byteBuffer;

	public static Sprite[] sprites;

	private static short[] slotIds;

	private static int slotCount;

	private static int activeCount;

	private static int activeStart;

	private static int pendingX;

	private static int pendingY;

	private static int pendingMode;

	private static int selectedIndex;

	private static int scrollOffset;

	private static int itemCount;

	private static int visibleCount;

	public static Unit bossActor;

	public static boolean idleFlag;

	public static Sprite[] buttonSprites;

	private static int noticeType;

	private static int savedItem;

	private static int savedParam;

	private static int savedCompanionId;

	private static int savedCompanionState;

	private static int savedStage;

	private static int savedStep;

	private static int noticeIcon;

	private static byte[] groupSizes;

	public static boolean actionPending;

	private static boolean[] activeMask;

	private static long frameStart;

	static boolean flagD;

	private static byte[] entryFlags;

	private static int[][] groupTable;

	private static String headerText2;

	static boolean dirtyFlag2;

	private static int[][] groupBackup;

	static boolean dirtyFlagA;

	public static boolean debugOverlay;

	private static int[] bufferRow;

	public static int activeSlot;

	private static boolean dirtyFlagB;

	public static int bonusY;

	public static boolean creditsDone = false;

	private static boolean inputUsed = false;

	static int[] hudSlots = new int[4];

	public static int lastZoneType = -1;

	public static int idleCounter2 = 0;

	private static int energy = 0;

	public static int autoSaveSlot = 0;

	public static int lastTouch;

	private static int cameraBias;

	private static int hudPadY;

	private static int focusX;

	private static int focusY;

	private static boolean focusVisible;

	private static int[] choiceValues;

	private static int[] itemIds;

	private static short[] activeEntryIds;

	private static int targetX;

	private static int targetY;

	private static int attackOffsetA;

	private static int attackOffsetB;

	private static int touchX;

	private static int touchY;

	private static boolean snapshotTaken;

	private static int[] savedPosition;

	private static int[] savedTouch;

	private static int savedHeroId;

	private static boolean[][] savedEnabled;

	private static int[][][] savedSlotData;

	private static byte[] saveBuffer;

	private static int[] savedCameraState;

	// Dispatches a scripted event by its type code.
	static void handleEvent(int type, int arg1, int arg2, int arg3, int arg4) {
		// Labelled so that case 172 can leave the whole switch from inside its lookup loop.
		dispatch: switch (type) {
		case 10:
			queueAction(arg1, type, arg2, -1);
			break;
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			queueAction(arg1, type, -1, -1);
			break;
		case 100:
			if (arg1 == 0) {
				toggleGroup(arg2);
				break;
			}
			if (arg1 == 1) {
				setGroupState(arg2, false);
				break;
			}
			if (arg1 == 2) {
				setGroupState(arg2, true);
			}
			break;
		case 101:
			for (int slot = 0; slot < slotCount; slot++) {
				if (slotIds[slot] == arg1) {
					// Remember this zone entry once in the list of seen entries
					int entryId = (lastZoneType << 8) + slot + 1;
					// The scan stops at the first zero, because ids are only ever written into the
					// first free cell, so stored ids run contiguously from index 0.
					for (int i = 0; i < 128 && activeEntryIds[i] != 0 && !entryFound; i++) {
						if (entryId == activeEntryIds[i]) {
							entryFound = true;
						}
					}
					if (!entryFound) {
						int free;
						for (free = 0; free < 128 && activeEntryIds[free] != 0; free++) {}
						// When all 128 cells are used, the entry is not recorded, but the group is
						// still applied below.
						if (free < 128) {
							activeEntryIds[free] = (short) entryId;
						}
					}
					// A group's entries sit back to back, so its start is the sum of the earlier
					// group sizes. Example: sizes {2,3,4} and slot 2 give start 5, covering
					// entries 5 to 8.
					int start = 0;
					for (int i = 0; i < slot; i++) {
						start += groupSizes[i];
					}
					activeStart = start;
					activeCount = groupSizes[slot];
					for (int i = 0; i < activeCount; i++) {
						// arg2 0 toggles, 1 clears and 2 sets each entry. Any other value leaves
						// the mask unchanged.
						switch (arg2) {
						case 0:
							toggleEntry(activeStart + i);
							break;
						case 1:
							activeMask[activeStart + i] = false;
							break;
						case 2:
							activeMask[activeStart + i] = true;
							break;
						default:
							break;
						}
					}
					dirtyFlag2 = false;
					break;
				}
			}
			break;
		case 102:
			for (int slot = 0; slot < slotCount; slot++) {
				if (slotIds[slot] == arg1) {
					int start = 0;
					for (int i = 0; i < slot; i++) {
						start += groupSizes[i];
					}
					for (int i = 0; i < groupSizes[slot]; i++) {
						// Clears only bit value 2 of each flag in the group and keeps the other
						// bits.
						entryFlags[start + i] &= ~2;
					}
					break;
				}
			}
			break;
		case 113: {
			Actor actor = Actor.find(arg1);
			if (actor != null) {
				// The magnitude is converted and the sign reapplied, so a negative coordinate
				// converts to the exact negation of its positive counterpart. The same pattern
				// recurs below.
				int x = (actor.posX < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(actor.posX));
				int y = (actor.posY < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(actor.posY));
				// In a boss fight the actor is placed 100 pixels from the left edge instead of
				// being centred.
				if (isBossFight()) {
					x -= 100;
				} else {
					x -= screenWidth2 / 2;
				}
				int top = y - screenHeight2 / 2;
				if (creditsDone) {
					inputUsed = true;
				}
				Camera.moveTo(1, x, top);
				backdrop.setPosition((Camera.getX(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Camera.getX(1))),
						(Camera.getY(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(Camera.getY(1))));
				targetX = backdrop.posX;
				targetY = backdrop.posY;
			}
			break;
		}
		case 114:
			if (arg1 == -1) {
				deselectAll();
				break;
			}
			if (arg1 != -2) {
				selectUnit(arg1);
			}
			break;
		case 115:
			restoreState();
			break;
		case 117:
			playEffect(0, arg1, false);
			break;
		case 122: {
			Unit unit;
			if (arg1 == 0) {
				unit = hero;
			} else {
				unit = Unit.find(arg1);
			}
			Actor target = Unit.find(arg2);
			// Only a unit in state 5 is redirected. Otherwise the event does nothing.
			if (unit != null && target != null && ((Actor) unit).state == 5) {
				int[] point = new int[2];
				point[0] = target.posX;
				point[1] = target.posY;
				unit.targetPoint = point;
				unit.moveTowards(unit.targetPoint);
				unit.setAction(5, -1);
				// 536870912 is 1 << 29, a single flag bit.
				unit.addFlags(536870912);
				if (unit.targetPoint != null) {
					idleCounter2++;
				}
			}
			break;
		}
		case 123:
			// Acts only after at least one case-122 move has counted up idleCounter2.
			if (idleCounter2 > 0) {
				energy = 0;
				setMode(7);
			}
			break;
		case 125:
			setMode(9);
			break;
		case 130:
			Actor.find(arg1).attach(Actor.find(arg2));
			break;
		case 132:
			switch (arg1) {
			case 0:
				switch (arg2) {
				case 0:
					lastTouch = 0;
					break;
				case 2:
					lastTouch = 5;
					cameraBias = 12;
					hudPadY = 12;
					break;
				default:
					lastTouch = 5;
					cameraBias = 12;
					hudPadY = 12;
					break;
				}
				break;
			case 1:
				switch (arg2) {
				case 0:
					lastTouch = 1;
					break;
				case 2:
					lastTouch = 6;
					hudPadY = 12;
					cameraBias = 12;
					break;
				default:
					break;
				}
				break;
			case 2:
				lastTouch = 11;
				cameraBias = 10;
				hudPadY = 10;
				break;
			default:
				break;
			}
			break;
		case 133: {
			Unit.trigger(arg2, arg1, arg3);
			break;
		}
		case 134: {
			Unit unit;
			if (arg1 == 0) {
				unit = hero;
			} else {
				unit = Unit.find(arg1);
			}
			Actor target = Unit.find(arg2);
			if (unit != null && target != null && ((Actor) unit).state == 5) {
				int[] point = new int[2];
				point[0] = target.posX;
				point[1] = target.posY;
				unit.targetPoint = point;
				unit.moveTowards(unit.targetPoint);
				unit.setAction(5, -1);
				dirtyFlag2 = true;
				unit.addFlags(536870912);
			}
			break;
		}
		case 135: {
			int x = (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2));
			int y = (arg3 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg3));
			new Unit();
			switch (arg1) {
			case 0:
				Unit.spawn(x, y, 1, false);
				break;
			case 1:
				Unit.spawn(x, y, 0, false);
				break;
			case 2:
				Actor.spawn(GameCanvas.random(3, 8 + 1), x, y, Integer.MAX_VALUE);
				break;
			default:
				break;
			}
			break;
		}
		case 136: {
			// Snapshot the current state into the save buffer
			for (int i = 0; i < saveBuffer.length; i++) {
				saveBuffer[i] = 0;
			}
			savedCameraState[0] = transX;
			savedCameraState[1] = transY;
			for (int i = 0; i < groupTable.length; i++) {
				System.arraycopy(groupTable[i], 0, groupBackup[i], 0, groupTable[i].length);
			}
			snapshotTaken = true;
			Actor actor = Actor.find(arg1);
			savedPosition[0] = actor.posX;
			savedPosition[1] = actor.posY;
			savedTouch[0] = touchX;
			savedTouch[1] = touchY;
			savedParam = arg2;
			// Copies 2 sides × 12 slots, 8 ints each.
			for (int side = 0; side < 2; side++) {
				for (int slot = 0; slot < 12; slot++) {
					savedEnabled[side][slot] = Unit.slotEnabled[side][slot];
					System.arraycopy(Unit.slotData[side][slot], 0, savedSlotData[side][slot], 0, 8);
				}
			}
			if (hero == null) {
				savedHeroId = -1;
			} else {
				savedHeroId = ((Actor) hero).id;
			}
			if (hero != null && hero.inventory != null) {
				savedItem = hero.inventory[0];
			} else {
				savedItem = -1;
			}
			// Outside a boss fight, savedBossCleared keeps whatever value it had before.
			if (isBossFight()) {
				savedBossCleared = Unit.isCleared(bossActor.getKind());
			}
			if (Unit.hasCompanion) {
				savedCompanionId = ((Actor) Unit.companion).id;
				savedCompanionState = Unit.companionState;
			} else {
				savedCompanionId = 0;
			}
			savedDirtyFlagA = dirtyFlagA;
			savedFlagD = flagD;
			savedStage = Progress.stage;
			savedStep = Progress.step;
			// Each persistent actor takes 20 bytes: id, x, y and hit points as shorts, flags as 4
			// bytes with the low byte first, then counter and attached id as shorts, then frame,
			// facing, locked and visible. The buffer must hold 20 bytes per persistent actor.
			int offset = 0;
			for (int i = 0; i < Actor.all.length; i++) {
				Actor current = Actor.all[i];
				if (current != null && current.persistent) {
					writeShort(saveBuffer, offset, (short) current.id);
					// Pixel positions are stored as shorts, so they must lie within -32768 to
					// 32767.
					writeShort(saveBuffer, offset + 2, (short) ((current.posX < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(current.posX))));
					writeShort(saveBuffer, offset + 4, (short) ((current.posY < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(current.posY))));
					writeShort(saveBuffer, offset + 6, (short) current.hitPoints);
					byte[] buffer = saveBuffer;
					int flags = current.flags;
					int pos = offset + 8;
					buffer[pos] = (byte) flags;
					buffer[pos + 1] = (byte) (flags >> 8);
					buffer[pos + 2] = (byte) (flags >> 16);
					buffer[pos + 3] = (byte) (flags >>> 24);
					writeShort(saveBuffer, offset + 12, (short) current.counter);
					writeShort(saveBuffer, offset + 14, current.attached == null ? (short) 0 : (short) current.attached.refresh());
					saveBuffer[offset + 16] = (byte) current.frame;
					saveBuffer[offset + 17] = (byte) current.facing;
					saveBuffer[offset + 18] = (byte) (current.locked ? 1 : 0);
					saveBuffer[offset + 19] = (byte) (current.visible ? 1 : 0);
					offset += 20;
				}
			}
			Unit.messageTime = 1500;
			Unit.message = getText(124);
			break;
		}
		case 138:
			applySetting(arg1, arg2);
			break;
		case 142:
			// The auto-save slot changes only while flagK is false.
			if (!flagK) {
				autoSaveSlot = arg1;
			}
			break;
		case 144:
			// Leaves the hero alive at 1 hit point with its timer restarted.
			hero.reset();
			((Actor) hero).hitPoints = 1;
			actionPending = true;
			((Actor) hero).timer = 0;
			break;
		case 153:
			applyValue(arg1);
			break;
		case 156:
			dirtyFlag2 = true;
			hero.setAction(52, 1);
			break;
		case 159:
			if (arg1 == 1) {
				debugOverlay = true;
			} else {
				debugOverlay = false;
			}
			// When the companion is controlled it receives the look target instead of the hero.
			if (isCompanionControlled()) {
				Unit.companion.lookTarget = Actor.find(arg2);
				break;
			}
			hero.lookTarget = Actor.find(arg2);
			break;
		case 161:
			clearSprite(Unit.companion);
			attackOffsetA = arg1;
			attackOffsetB = arg2;
			break;
		case 163: {
			Unit unit = Unit.find(arg1);
			Actor target = Unit.find(arg2);
			if (arg3 == 1) {
				// A chase already running makes this unit only switch to state 6. It does not
				// start a second chase.
				if (Unit.chaseActive) {
					unit.setState(6);
					break;
				}
				Unit.chaseActive = true;
				Unit.chaseTimer = 0;
				unit.chase(target.posX, target.posY);
				break;
			}
			if (unit.visible) {
				unit.setState(6);
			}
			break;
		}
		case 164:
			hero.jumpTo((arg1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2)), arg3);
			break;
		case 165:
			scrollTo((arg1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2)));
			break;
		case 166:
			// Example: arg3 = 2 and arg2 = 5 give effectY 64 and effectTotal 64 × 5 = 320.
			Unit.effectX = arg1 << 5;
			Unit.effectCount = arg2;
			Unit.effectSpan = arg2 << 4;
			Unit.effectY = arg3 << 5;
			Unit.effectStep = 1;
			Unit.effectTick = 0;
			Unit.effectTotal = Unit.effectY * Unit.effectCount;
			Unit.effectMode = arg4;
			if (lastZoneType == 3 && Unit.effectMode == 2) {
				Unit.startEffect();
			}
			bossActor.setState(9);
			break;
		case 167: {
			// Places the escort 256 pixels beyond Camera x + 800, the same right-hand offset that
			// case 168 uses.
			int x = Camera.getX(1) + 800 + 256;
			int y = Camera.getY(1) + 240;
			Unit.escort.placeAt((x < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(y)));
			if (((Actor) Unit.escort).typeId == 30) {
				int delay;
				Unit.escortDelay = delay = GameCanvas.toFixed(arg1);
				// Only a positive delay activates the escort. arg2 0 gives mode 2, 1 gives mode 1,
				// and any other value gives mode 2 plus waiting.
				if (delay > 0) {
					Unit.escortActive = 1;
					Unit.escort.setDelay(Unit.escortDelay);
				}
				if (arg2 == 0) {
					Unit.escortMode = 2;
					break;
				}
				if (arg2 == 1) {
					Unit.escortMode = 1;
					break;
				}
				Unit.escortMode = 2;
				Unit.escortWaiting = true;
			}
			break;
		}
		case 168: {
			if (isCompanionControlled()) {
				if (arg1 == 0) {
					Unit.signal(18);
					break;
				}
				Unit.signal(42);
				break;
			}
			Unit unit = Unit.find(arg1);
			unit.locked = false;
			unit.visible = true;
			// With the hero right of x 400, the unit enters from the left, one width off screen,
			// facing 2. Otherwise it enters from the right, facing 6.
			if (((Actor) hero).screenX > 400) {
				((Actor) unit).facing = 2;
				((Actor) unit).posX = GameCanvas.toFixed(Camera.getX(1) - ((Actor) unit).width);
			} else {
				((Actor) unit).facing = 6;
				((Actor) unit).posX = GameCanvas.toFixed(Camera.getX(1) + 800 + ((Actor) unit).width);
			}
			((Actor) unit).posY = GameCanvas.toFixed(Camera.getY(1) + 240 + ((Actor) unit).height / 2);
			unit.pathSpeed = Unit.defaultSpeed;
			unit.setFrame(0);
			unit.setAnimation(26, -1);
			playEffect(0, 24, false);
			break;
		}
		case 169:
			if (!backRequested) {
				headerPending = true;
				headerText2 = getText(arg1);
			}
			break;
		case 170:
			if (arg2 > 0) {
				Actor target = (Unit) Actor.find(arg2);
				pendingX = target.posX;
				pendingY = target.posY;
				pendingMode = arg3;
				setMode(15);
			}
			break;
		case 171:
			if (arg1 == 1) {
				Unit.setStance(1);
			} else {
				Unit.setStance(0);
			}
			bossActor.setAnimation(Unit.stanceAnimation(2), -1);
			break;
		case 172: {
			for (int i = 0; i < groupTable.length; i++) {
				// A row with state 0 counts as free. An id already stored with a nonzero state
				// makes this event a no-op.
				if (groupTable[i][0] == arg1 && groupTable[i][1] != 0) {
					break dispatch;
				}
			}
			// Find the first free row of the group table
			int[][] table = groupTable;
			int free = 0;
			while (true) {
				if (free >= table.length) {
					free = -1;
					break;
				}
				if (table[free][1] == 0) {
					break;
				}
				free++;
			}
			// With no free row the event changes nothing.
			if (free != -1) {
				groupTable[free][0] = arg1;
				groupTable[free][1] = 1;
				showNotice(143, arg1, 400, -1, -1, 0, 3);
				noticeType = 17;
				noticeIcon = 5;
				playEffect(0, 7, false);
				GameCanvas.commitChanges();
			}
			break;
		}
		case 173:
			for (int i = 0; i < groupTable.length; i++) {
				// Promotes state 1 to 2. Rows in other states are untouched.
				if (groupTable[i][0] == arg1 && groupTable[i][1] == 1) {
					groupTable[i][1] = 2;
					showNotice(144, arg1, 400, -1, -1, 0, 3);
					noticeType = 17;
					noticeIcon = 4;
					playEffect(0, 7, false);
				}
			}
			break;
		case 174:
			if (arg1 > 0) {
				Unit unit = (Unit) Actor.find(arg1);
				if (unit != null) {
					unit.destroy();
				}
			}
			break;
		case 175:
			dirtyFlagB = true;
			idleFlag = true;
			// Reuses case 132 with arg1 1 and arg2 2: lastTouch becomes 6 and both paddings 12.
			handleEvent(132, 1, 2, -1, -1);
			break;
		default:
			break;
		}
	}

	public static void setButtonText(int index, int style, String text, int x, int y, int anchor) {
		buttonSprites[index].setStyle(style);
		buttonSprites[index].setText(GameCanvas.font, text, x, y, anchor);
	}

	private static void setFocus(int x, int y, boolean visible) {
		focusX = x;
		focusY = y;
		focusVisible = visible;
	}

	/**
	 * Applies only the first slot whose id matches. An unknown id changes nothing.
	 */
	static void setGroupState(int groupId, boolean state) {
		int slot = 0;
		while (slot < slotCount) {
			if (slotIds[slot] != groupId) {
				slot++;
				continue;
			}
			int start = 0;
			for (int i = 0; i < slot; i++) {
				start += groupSizes[i];
			}
			for (int i = 0; i < groupSizes[slot]; i++) {
				setEntryState(start + i, state);
			}
			break;
		}
	}

	// Scales a two-component vector by a factor in 1/256 units.
	public static final void scale(int factor, int[] vector) {
		// 256 leaves a component unchanged and 128 halves it. Example: {100, -51} becomes {50,
		// -26}, because the arithmetic shift rounds toward negative infinity. factor × component
		// must fit in an int.
		vector[0] = factor * vector[0] >> 8;
		vector[1] = factor * vector[1] >> 8;
	}

	private static void initChoiceList(int selected, int[] items, int mode) {
		// itemIds must have at least items.length cells.
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			itemIds[i] = items[i];
		}
		scrollOffset = 0;
		visibleCount = 3;
		int index;
		// A negative selected starts at index 0. Otherwise the index comes from choiceValues.
		selectedIndex = index = selected < 0 ? 0 : choiceValues[selected];
		if (index > itemCount) {
			selectedIndex = 0;
		}
		// Scrolls so that the selection is the last visible row. Example: index 5 with 3 visible
		// rows gives offset 3, showing rows 3 to 5.
		if (selectedIndex > visibleCount - 1) {
			scrollOffset = selectedIndex - (visibleCount - 1);
		}
	}

	static void clearSprite(Sprite sprite) {
		clearSprite(sprite, -1);
	}

	private static void clearSprite(Sprite sprite, int cell) {
		// A negative cell clears every cell of the sprite.
		if (cell >= 0) {
			sprite.setCell(cell, 0, -1, -1);
		} else {
			for (int i = 0; i < sprite.cellCount; i++) {
				sprite.setCell(i, 0, -1, -1);
			}
		}
		sprite.refresh();
		sprite.select(-1);
	}

	// Sets the alpha of every cell in the row whose RGB matches.
	static void replaceColor(Sprite sprite, int row, int rgb, int alpha) {
		// A sprite without cell colors is left unchanged.
		if (sprite.cellColors != null) {
			int[] colors = sprite.cellColors[row];
			for (int i = 0; i < colors.length; i++) {
				// rgb must be given without an alpha byte, or it never matches.
				if ((colors[i] & 0xffffff) == rgb) {
					// Keeps the RGB and replaces the top byte. Only the low 8 bits of alpha
					// survive the shift.
					colors[i] = alpha << 24 | colors[i] & 0xffffff;
				}
			}
		}
	}
}
