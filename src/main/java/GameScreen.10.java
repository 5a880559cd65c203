import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Layout {
	static int counter;

	private static int[] mapWidths;

	private static int[] gridBuffer;

	private static int[] scoreBuffer;

	private static int loadStep;

	private static int menuState;

	private static int ammoCount;

	private static int screenWidth2; // Cached screen dimensions

	private static int screenHeight2;

	private static int centerX; // Precomputed offsets

	private static int centerY;

	private static boolean soundEnabled;

	public static Actor backdrop;

	public static SoundManager display;

	public static Unit hero;

	public static Sprite[] sprites;

	private static Actor[] entities;

	private static short[] slotIds;

	private static int slotCount;

	private static int totalFrames;

	private static int phase2;

	private static int colorIndex;

	private static int entryMode;

	private static int arrowCount;

	private static int backLayerHeight;

	private static int selectedIndex;

	private static int scrollOffset;

	private static int itemCount;

	private static int visibleCount;

	public static SoundManager primaryEffect;

	public static Unit secondUnit;

	private static Actor[] entityRefs;

	private static Image[] tileImages;

	private static short[] entryOffsets2;

	private static int[][] cooldowns;

	private static int blendMode; // 1=normal fade 2=darkness

	private static int attackCooldown;

	private static int blendEndX;

	private static int bonusTimer;

	private static int fadeEnd; // Fade animation

	private static int animStep;

	private static Sprite activeSprite;

	static SoundManager secondaryEffect;

	private static String statusText;

	public static Unit cameraTarget;

	private static byte[] frameSizes;

	public static Sprite[] menuSprites;

	private static byte[] entryData2;

	private static Sprite[] enemyList;

	private static boolean[] activeMask;

	private static byte[] entryTypes;

	private static long frameStart;

	private static byte[] entryFlags;

	private static int[][] animTimings;

	private static byte[] slotFlags;

	private static SoundManager hudLayer;

	public static int gameState;

	private static int[] entityX;

	private static int[] bufferRow;

	public static int lastTouch;

	private static int[] entityWidth;

	private static boolean creditsShown;

	private static int[] entityHeight;

	private static boolean endingShown;

	private static int[] entityFrame;

	private static boolean camFollow;

	private static int[] entityState;

	static int bossHealth;

	public static int bonusX;

	public static int bonusY;

	public static int cameraY;

	public static int backLayerWidth;

	private static boolean flagD2;

	private static boolean dirty;

	private static int lastKey = -1;

	// level
	public static int lastZoneType = -1;

	private static int languageIndex = 0;

	public static int autoSaveSlot = 0;

	private static boolean drawReady;

	public static int selectedOption;

	private static int optionColumns;

	private static int optionRows;

	private static int[] itemIds;

	private static int[][] ammoGrid;

	private static int[] itemIds2;

	private static int itemTotal;

	private static int[] itemOrder;

	public static byte[] collisionBits;

	private static int cameraX2;

	private static int cameraY2;

	private static int halfWidth;

	private static int hudBottomEdge;

	private static int hudRightEdge;

	private static int halfHeight;

	static final boolean[] solidTiles;

	static final boolean[] ladderTiles;

	static final boolean[] enabledModes;

	private static String[] keyLabels;

	private static int[] levelIds;

	private static int[] levelCounts;

	private static SoundManager cursorSprite;

	private static boolean helpOpen;

	private static int cacheSlotBT;

	private static final int FLAG_VISIBLE = 0x80000000;

	private static void loadStage(final int stage) {
		switch (stage) {
		case 0:
			setStatusText("/10");
			mapWidths = (int[]) GameCanvas.getObject(0);
			gridBuffer = (int[]) GameCanvas.getObject(1);
			scoreBuffer = (int[]) GameCanvas.getObject(2);
			animTimings = (int[][]) GameCanvas.getObject(3);
			// turn each row of timings into running totals
			for (int row = 0; row < animTimings.length; row++) {
				for (int col = 0; col < animTimings[row].length; col++) {
					if (col > 0) {
						// Turns each row into running totals, so row [3, 5, 2] becomes [3, 8, 10]
						// and each value is the end of that step rather than its length. Column 0
						// is left as it is.
						animTimings[row][col] += animTimings[row][col - 1];
					}
				}
			}
			// Every stage that shows a status text clears it and releases the pack resources
			// before returning, so the next stage starts with nothing held.
			statusText = null;
			GameCanvas.releaseResources();
			Actor.initStatics();
			Camera.init();
			break;
		case 1:
			if (menuSprites == null) {
				menuSprites = new Sprite[3];
			}
			setStatusText("/9");
			if (ladderTiles[lastZoneType]) {
				menuSprites[0] = loadSprite(0, false);
				setupSprite(menuSprites[0], 0, 1, -1, -1);
				if ((int[]) menuSprites[0].getData(0) == null) {
					// When the sprite has no data for frame 0, one pixel is read from its first
					// image into ImageBuffer.pixels.
					menuSprites[0].getImage(0, 0).getRGB(ImageBuffer.pixels, 0, 1, 0, 0, 1, 1);
				}
				setupSprite(menuSprites[0], 0);
			}
			menuSprites[1] = loadSprite(1, false);
			setupSprite(menuSprites[1], 1, 3, 0, 70);
			setupSprite(menuSprites[1], 2, 3, 0, 35);
			if (enabledModes[lastZoneType]) {
				menuSprites[2] = loadSprite(2, false);
				setupSprite(menuSprites[2], 0, 1, -1, -1);
				setupSprite(menuSprites[2], 0);
			}
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 2:
			break;
		case 3: {
			if (enemyList == null) {
				enemyList = new Sprite[4];
			}
			setStatusText("/6");
			enemyList[1] = loadSprite(levelIds[lastZoneType], false);
			Sprite sprite = enemyList[1];
			int frame = levelCounts[lastZoneType] - 1;
			if (ladderTiles[lastZoneType]) {
				setupSprite(sprite, -1);
			} else {
				setupSprite(sprite, frame);
			}
			enemyList[1].setFrame(frame);
			if (solidTiles[lastZoneType]) {
				enemyList[3] = loadSprite(3, false);
				setupSprite(enemyList[3], 0, 0, -1, 102);
				setupSprite(enemyList[3], -1);
			}
			statusText = null;
			GameCanvas.releaseResources();
			break;
		}
		case 4:
			SoundManager.setView(800, 480, 32, 32);
			setStatusText(keyLabels[lastZoneType]);
			try {
				screenWidth2 = 800;
				screenHeight2 = 480;
				// Half of the 800 wide view is 400, which is positive, so this is toFixed(400).
				// centerY is toFixed(240) in the same way.
				centerX = (screenWidth2 >> 1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(screenWidth2 >> 1));
				centerY = (screenHeight2 >> 1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(screenHeight2 >> 1));
				SoundManager.createLayer(1, GameCanvas.getResource(0), GameCanvas.getResource(1), GameCanvas.getResource(2), enemyList[1], 1, 16, 0, 0);
				SoundManager.setLayerOffset(1, 0, 0);
				int mapWidth = SoundManager.getLayerWidth(1);
				int mapHeight = SoundManager.getLayerHeight(1);
				SoundManager.createLayer(2, GameCanvas.getResource(3), GameCanvas.getResource(4), GameCanvas.getResource(5), enemyList[2], -1, 16, 0, 0);
				if (solidTiles[lastZoneType]) {
					SoundManager.createLayer(3, GameCanvas.getResource(6), GameCanvas.getResource(7), GameCanvas.getResource(8), enemyList[3], 1, 16, 0, 0);
					SoundManager.setLayerOffset(3, 0, 0);
				}
				backLayerWidth = SoundManager.getLayerWidth(2);
				backLayerHeight = SoundManager.getLayerHeight(2);
				// The unit system is switched off while the world size changes and switched on
				// again only if every layer above was built.
				Unit.enabled = false;
				Unit.setWorldSize(mapWidth, mapHeight, 32, 32);
				Unit.enabled = true;
			} catch (Exception e) {
			}
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 5:
			setStatusText(keyLabels[lastZoneType]);
			hero = null;
			secondUnit = null;
			loadMap(GameCanvas.getResource(9));
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 6: {
			setStatusText(keyLabels[lastZoneType]);
			byte[] data = GameCanvas.getResource(10);
			totalFrames = 0;
			short offset = 1;
			// header: slot count, then per slot a 16-bit id and its entry count
			slotCount = data[0] & 0xff;
			slotIds = new short[slotCount];
			frameSizes = new byte[slotCount];
			for (int slot = 0; slot < slotCount; slot++) {
				// Offsets are kept in shorts, so every entry must start within the first 32767
				// bytes of the resource.
				slotIds[slot] = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
				offset += 2;
				frameSizes[slot] = data[offset++];
				totalFrames += frameSizes[slot];
			}
			// One extra slot holds the end offset, so entry i covers entryOffsets2[i] up to
			// entryOffsets2[i + 1].
			entryOffsets2 = new short[totalFrames + 1];
			activeMask = new boolean[totalFrames];
			entityX = new int[totalFrames];
			entryTypes = new byte[totalFrames];
			entryFlags = new byte[totalFrames];
			bufferRow = new int[totalFrames];
			entityWidth = new int[totalFrames];
			entityHeight = new int[totalFrames];
			entityFrame = new int[totalFrames];
			entityState = new int[totalFrames];
			entities = new Actor[totalFrames];
			entityRefs = new Actor[totalFrames];
			// The raw bytes are kept so entries can be read later at the recorded offsets.
			entryData2 = data;
			// record where each entry starts by skipping over its command stream
			int entry = 0;
			for (int slot = 0; slot < slotCount; slot++) {
				for (int frame = 0; frame < frameSizes[slot]; frame++) {
					entryOffsets2[entry] = offset;
					byte type = data[offset];
					entryTypes[entry] = type;
					entryFlags[entry] = data[offset + 1];
					offset += 2;
					// Types 2 and 3 carry two more header bytes before the step count.
					if (type == 2 || type == 3) {
						offset += 2;
					}
					short stepCount = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
					offset += 2;
					for (int step = 0; step < stepCount; step++) {
						// Each step starts with two bytes that are passed over here, then a
						// one-byte command count.
						offset += 2;
						byte commandCount = data[offset++];
						for (int command = 0; command < commandCount; command++) {
							// skip the command's arguments
							switch (data[offset++]) {
							case 11:
								offset += 4;
								break;
							case 12:
								offset += 4;
								break;
							case 13:
								offset += 5;
								break;
							case 21:
								offset += 4;
								break;
							case 22:
								offset += 2;
								break;
							case 23:
								offset += 4;
								break;
							case 24:
								offset += 4;
								break;
							case 31:
								offset += 4;
								break;
							case 32:
								offset += 2;
								break;
							case 34:
								offset += 4;
								break;
							case 35:
								offset += 6;
								break;
							case 36:
								offset += 8;
								break;
							case 37:
								offset += 2;
								break;
							case 38:
								offset += 4;
								break;
							case 39:
								offset += 6;
								break;
							case 41:
								offset += 4;
								break;
							case 42:
								offset++;
								break;
							case 43:
								offset += 4;
								break;
							case 44:
								offset += 4;
								break;
							case 50:
								offset += 4;
								break;
							case 61:
								offset += 6;
								break;
							case 62:
								offset += 2;
								break;
							case 63:
								offset += 8;
								break;
							case 64:
								offset += 4;
								break;
							case 65:
							case 102:
							case 104:
							case 105:
							case 106:
								offset += 2;
								break;
							case 68:
								offset += 4;
								break;
							case 73:
								offset += 4;
								break;
							case 74:
								offset += 4;
								break;
							case 75:
								offset += 4;
								break;
							case 76:
								offset += 4;
								break;
							case 77:
								offset += 4;
								break;
							case 78:
								offset += 6;
								break;
							case 79:
								offset += 4;
								break;
							case 80:
								offset += 4;
								break;
							case 87:
							case 91:
							case 101:
							case 103:
								offset++;
								break;
							case 88:
								offset += 4;
								break;
							case 89:
								offset += 18;
								break;
							case 100:
								offset += 3;
								break;
							default:
								break;
							}
						}
					}
					entry++;
				}
			}
			// The end of the last entry closes the offset table.
			entryOffsets2[totalFrames] = offset;
			statusText = null;
			GameCanvas.releaseResources();
			break;
		}
		case 7:
			setStatusText("/7");
			Actor.loadType(colorIndex - 7);
			break;
		case 42:
			statusText = null;
			GameCanvas.releaseResources();
			setStatusText("/8");
			Actor.loadExtra(colorIndex - 42);
			break;
		case 48:
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 54:
			Actor.loadCommon();
			if (Actor.imageCache[3] != null) {
				primaryEffect = new SoundManager(Actor.imageCache[3], 0, 0);
				primaryEffect.setSequence(18, -1);
				secondaryEffect = new SoundManager(Actor.imageCache[3], 0, 0);
				secondaryEffect.setSequence(11, -1);
			}
			finishLoading();
			break;
		case 55:
			try {
				// Any failure while loading the pack is ignored and the state still moves to 0.
				GameCanvas.loadPack("/2", 1, 2 + lastZoneType);
			} catch (Exception e) {
			}
			selectedOption = -1;
			optionColumns = 4;
			optionRows = 5;
			autoSaveSlot = 0;
			setState2(0);
			break;
		default:
			// Reads colorIndex, not stage. Values 8 to 41 load types 1 to 34, and 43 to 47 load
			// extras 1 to 5.
			if (colorIndex > 7 && colorIndex < 42) {
				Actor.loadType(colorIndex - 7);
				break;
			}
			if (colorIndex > 42 && colorIndex < 48) {
				Actor.loadExtra(colorIndex - 42);
			}
			break;
		}
	}

	private static void releaseSprite(final int idx) {
		sprites[idx] = null;
	}

	private static void resetEntry(final int idx) {
		activeMask[idx] = false;
		Actor del;
		if ((del = entities[idx]) != null) {
			// The actor receives event 23 before its references are dropped.
			del.onFrame(23, -1, -1);
		}
		entities[idx] = null;
		entityRefs[idx] = null;
	}

	private static void setState2(final int state) {
		// ammoCount keeps the state being left, except when the new state is 3.
		if (state != 3) {
			ammoCount = gameState;
		}

		switch (state) {
		case 2:
			backdrop.onFrame(22, -1, -1);
			Camera.setMode(0);
			break;

		case 15:
			selectedOption = 6;
			optionColumns = 12;
			optionRows = 12;
			flagD2 = false;
			hero.update2();
			break;
		default:
			break;
		}

		if (state == 2) {
			// Only state 2 sets input mode 0x06. Every other state resets input.
			InputManager.setMode(0x06);
		} else {
			InputManager.reset();
		}

		// Set last, so the switch above still sees the previous gameState.
		gameState = state;
	}

	private static void setLevel(final int l) {
		lastZoneType = l;
		switch (l) {
		// Levels 2 and 3 give 1, levels 5 and 7 give 2, and every other level gives 0.
		case 2:
		case 3: {
			bossHealth = 1;
			break;
		}
		case 5:
		case 7: {
			bossHealth = 2;
			break;
		}
		default: {
			bossHealth = 0;
			break;
		}
		}
	}

	private static void loadSlots() {
		GameCanvas.openPack("/0");
		try {
			SoundManager.init(37);
			SoundManager.setVolume(100);
			GameCanvas.loadTable("/20");
			// All 37 sound slots are checked. Any slot that did not load is flagged, and each
			// flagged slot is then loaded in order.
			for (int i = 0; i < 37; i++) {
				if (!SoundManager.isLoaded(i)) {
					slotFlags[i] = 1;
				}
			}
			for (int slot = nextFlaggedSlot(0); slot != -1; slot = nextFlaggedSlot(slot + 1)) {
				loadSlot(slot);
			}
		} catch (Exception e) {
		}
	}

	private static void setCameraOffset(final int placement) {
		// Each placement puts the target at a different point of the view. toFixed(400) and
		// toFixed(240) are half of the 800 by 480 view.
		switch (placement) {
		case 0:
			cameraX2 = ((Actor) cameraTarget).posX - 1 * GameCanvas.toFixed(Math.abs(400));
			cameraY2 = ((Actor) cameraTarget).posY - halfHeight;
			break;
		case 1:
			cameraX2 = ((Actor) cameraTarget).posX - halfWidth;
			cameraY2 = ((Actor) cameraTarget).posY - halfHeight;
			break;
		case 2:
			cameraX2 = ((Actor) cameraTarget).posX - halfWidth;
			cameraY2 = ((Actor) cameraTarget).posY - 1 * GameCanvas.toFixed(Math.abs(240));
			break;
		case 3:
			cameraX2 = ((Actor) cameraTarget).posX - halfWidth;
			cameraY2 = ((Actor) cameraTarget).posY - hudRightEdge;
			break;
		case 4:
			cameraX2 = ((Actor) cameraTarget).posX - 1 * GameCanvas.toFixed(Math.abs(400));
			cameraY2 = ((Actor) cameraTarget).posY - hudRightEdge;
			break;
		case 5:
			cameraX2 = ((Actor) cameraTarget).posX - hudBottomEdge;
			cameraY2 = ((Actor) cameraTarget).posY - hudRightEdge;
			break;
		case 6:
			cameraX2 = ((Actor) cameraTarget).posX - hudBottomEdge;
			cameraY2 = ((Actor) cameraTarget).posY - 1 * GameCanvas.toFixed(Math.abs(240));
			break;
		case 7:
			cameraX2 = ((Actor) cameraTarget).posX - hudBottomEdge;
			cameraY2 = ((Actor) cameraTarget).posY - halfHeight;
			break;
		default:
			break;
		}
	}

	private static void ensureImages() {
		if (Actor.imageCache == null) {
			// Slots 0 and 3 are needed before play. Stage 54 builds both effects from slot 3.
			Actor.imageCache = new Sprite[35];
		}
		if (Actor.imageCache[0] == null || Actor.imageCache[3] == null) {
			setStatusText("/7");
			if (Actor.imageCache[0] == null) {
				Actor.imageCache[0] = loadSprite(0, false);
			}
			if (Actor.imageCache[3] == null) {
				Actor.imageCache[3] = loadSprite(3, false);
			}
			statusText = null;
			GameCanvas.releaseResources();
		}
	}

	private static void setMode(final int id) {
		blendMode = id;
		switch (id) {
		case 0: {
			attackCooldown = 0;
			blendEndX = 150;
			break;
		}
		case 1: {
			bonusTimer = 0;
			fadeEnd = 150;
			break;
		}
		default:
			break;
		}
	}

	private static void releaseAll() {
		try {

			// Release all actor caches
			Actor.clearAll();
			Unit.clearStatics();
			Unit.clearAllRows();
			Unit.clearCaches();

			// Clear layer and collision resources
			collisionBits = null;
			Unit.tileData = null;

			clearReferences();

			cursorSprite = null;
			Unit.clearPools();
			refreshVisible();

			// Release entry system
			slotIds = null;
			frameSizes = null;
			entryOffsets2 = null;
			activeMask = null;
			entityX = null;
			entryTypes = null;
			entryFlags = null;
			bufferRow = null;
			entityWidth = null;
			entityHeight = null;
			entityFrame = null;
			entityState = null;
			entities = null;
			entityRefs = null;
			entryData2 = null;
			totalFrames = slotCount = 0;

			// Release tile images
			restoreTiles();

			backdrop = null;

			// Reset state flags
			dirty = false;
			hero = null;
			cameraTarget = null;
			Camera.reset();

		} catch (Exception e) {
			// Cleanup encountered error - objects may not be released
		}
	}

	private static void cacheTile(final int color) {
		// -1 marks a cache whose arrays are not allocated yet. The cache has four slots of
		// [countdown, color].
		if (cacheSlotBT == -1) {
			tileImages = new Image[4];
			cooldowns = new int[4][2];
			cacheSlotBT = 0;
		}
		boolean match = false;
		// The search stops at a slot holding this color, at the first slot whose countdown is 0,
		// or at the last slot, which is then reused.
		for (cacheSlotBT = 0; cacheSlotBT < cooldowns.length; cacheSlotBT++) {
			if (cooldowns[cacheSlotBT][1] == color) {
				match = true;
				break;
			}
			if (cacheSlotBT == cooldowns.length - 1 || cooldowns[cacheSlotBT][0] == 0) {
				break;
			}
		}
		if (!match || tileImages[cacheSlotBT] == null) {
			int index = cacheSlotBT;
			// 100 × 64 = 6400 pixels, all in one color.
			int[] colors = new int[6400];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = color;
			}
			tileImages[index] = Camera.createImage(colors, 100, 64, true);
			cooldowns[cacheSlotBT][1] = color;
		}
		// Using a slot always restarts its countdown at 4.
		cooldowns[cacheSlotBT][0] = 4;
	}

	private static void clearCache() {
		Actor.releaseCaches();
		Unit.effectSprite = null;
		display = null;
	}

	private static void resetGraphics(final int i) {
		if (soundEnabled) {
			SoundManager.resumeChannel(0);
		}
	}

	private static void releaseSprites() {
		int i;

		if (enemyList != null) {
			for (i = 0; i < 4; i++) {
				if (enemyList[i] != null) {
					enemyList[i].release();
					enemyList[i] = null;
				}
				// The layer is reset for all four indexes, even where no sprite was held.
				SoundManager.initLayer(i);
			}
		}
		enemyList = null;
		if (menuSprites != null) {
			for (i = 0; i < 3; i++) {
				if (menuSprites[i] != null) {
					menuSprites[i].release();
					menuSprites[i] = null;
				}
			}
		}
		menuSprites = null;
		// Phase 3 falls back to phase 1 with no color selected.
		if (phase2 == 3) {
			phase2 = 1;
			colorIndex = -1;
		}
	}

	private static void startRound(final int magic) {
		// Clamped so the index stays below itemTotal.
		lastKey = Math.min(magic, itemTotal - 1);
		arrowCount = 18;
		entryMode = 1;
		helpOpen = false;
		int offset = 0;
		animStep = offset;
		setState(isLastIndex() ? 20 : 5);
	}

	private static void ensureSprite() {
		if (sprites[0] == null) {
			setStatusText("/4");
			sprites[0] = loadSprite(0, true);
			statusText = null;
			GameCanvas.releaseResources();
		}
	}

	private static void drawHint(final int color) {
		// The hint is drawn when frameCount % 15 is 8 to 14, which is 7 frames out of every 15.
		if (GameCanvas.frameCount % 15 > 7) {
			configureWidget(0, 1, getString(19), 400, color, 17);
		}
	}

	private static void updateSelection() {
		int m = GameCanvas.min(itemCount, visibleCount);
		if (bonusX == 15 && languageIndex < 1) {
			// Only two items accept taps in this case, whatever the list holds.
			m = 2;
		}
		for (int i = 0; i < m; i++) {
			if (InputManager.isItemTapped(i)) {
				selectedIndex = scrollOffset + i;
			}
		}
		if (isCellBlocked(0) || (itemCount > 3 && InputManager.isRegionPressed(ammoGrid[0]))) {
			notifyEvent(0, 21, false);
			if ((selectedIndex = (selectedIndex - 1)) < 0) {
				selectedIndex = itemCount - 1;
				scrollOffset = GameCanvas.max(0, itemCount - visibleCount);
			}
			// An item with the top bit set is passed over by one further step, which can move the
			// index below 0. The wrap check below handles that.
			if ((itemIds[selectedIndex] & FLAG_VISIBLE) == FLAG_VISIBLE) {
				selectedIndex--;
			}
			if (selectedIndex < scrollOffset) {
				scrollOffset--;
			}
			if (selectedIndex < 0) {
				selectedIndex = (itemCount - 1);
				scrollOffset = GameCanvas.max(0, itemCount - visibleCount);
			}
		} else if ((isCellBlocked(1) || (itemCount > 3 && InputManager.isRegionPressed(ammoGrid[1])))) {
			notifyEvent(0, 21, false);
			if ((++selectedIndex) == itemCount) {
				selectedIndex = 0;
				scrollOffset = 0;
			}
			// Skipping a flagged item can reach itemCount, so the wrap is checked again after it.
			if ((itemIds[selectedIndex] & FLAG_VISIBLE) == FLAG_VISIBLE) {
				selectedIndex++;
			}
			if (selectedIndex > scrollOffset + visibleCount - 1) {
				scrollOffset++;
			}
			if (selectedIndex == itemCount) {
				selectedIndex = 0;
				scrollOffset = 0;
			}
		}
		if (((m = (InputManager.getTappedItem()))) >= 0
				&& ((itemIds[m] & FLAG_VISIBLE) != FLAG_VISIBLE)) {
			selectedIndex = m + scrollOffset;
		}
		// Set after the selection is updated, so drawing uses the new index.
		drawReady = true;
	}

}
