import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Layout {
	private static final int MENU_MODE_IN_ANIM = 1;

	static int gameState;
	private static int cameraX;
	private static boolean altMode;
	private static int comboCount;
	private static boolean flagK;
	private static int highScoreLevel;
	private static int highScoreTime;
	private static int pendingMode;
	private static boolean actionsVisible;
	private static boolean soundEnabled;
	public static SoundManager primaryPlayer;
	static String statusText;
	private static ByteReader byteBuffer;
	public static Sprite[] sprites;
	private static Image[] bannerImages;
	private static int menuMode;
	private static int currentItem;
	private static int actionIndex;
	private static int animTimer;
	private static int anchorSlot;
	private static int selectedIndex;
	private static int scrollOffset;
	private static int itemCount;
	private static int visibleCount;
	private static long lastLightTime;
	private static Sprite lineSprite;
	public static SoundManager secondaryPlayer;
	private static String currentMessage;
	private static byte[] flags2;
	public static Sprite[] buttonSprites;
	private static int boxAnchor;
	private static int lineHeight;
	private static int boxTimer;
	private static int boxPadding;
	private static int leftAction;
	private static int rightAction;
	private static int boxChoice;
	private static int boxChar;
	private static int boxLine;
	private static int boxScroll;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static long lastFrameTime;
	private static Sprite textSprite;
	static SoundManager menuPlayer;
	private static Unit engine;
	private static int[] leftKeys;
	private static String errorText;
	private static int[] rightKeys;
	private static long frameStart;
	private static String boxText;
	private static short[] wrappedLines;
	private static int[][] animTimings;
	private static String headerText;
	private static SoundManager boxPlayer;
	private static int[] keyFrames;
	private static boolean isFullscreen;
	public static int bonusY;
	public static int lastZoneType = -1;
	public static int soundVolume = 1;
	private static int languageIndex = 0;
	private static boolean blockingFlag;
	private static int[] itemIds;
	private static int[][] ammoGrid;
	static final int[] colorRamp;
	private static int[] deltaBuffer;
	public static boolean inputLocked;
	private static int highlightX;
	private static int highlightY;
	private static SoundManager highlightPlayer;
	private static int boxBackground;
	private static int boxFlags;
	private static int boxStyle;
	private static long[] timestamps;
	private static long blinkTime;
	private static boolean blinkOn;
	private static int refreshRequested;
	
	public static final void addPoints(int[] a, int[] b, int[] s)
	{
		s[0] = a[0] + b[0];
		s[1] = a[1] + b[1];
	}
	
	/**
	 * Returns the shared colorRamp array, so the next call overwrites it; copy both values before
	 * calling again. Bit 8 beats bit 1 and 0x20 beats 2, matching the Graphics RIGHT/HCENTER and
	 * BOTTOM/VCENTER values. Flipping negates the size, so offsets move the other way. Example:
	 * base_x 100, width 40, align 1 gives 80.
	 */
	private static int[] alignPoint(int base_x, int base_y, int width, int height, int align, boolean flipped)
	{
		if (flipped) {
			width = -width;
			height = -height;
		}
		colorRamp[0] = base_x;
		colorRamp[1] = base_y;
		if ((align & 8) != 0) {
			colorRamp[0] -= width;
		} else
		if ((align & 1) != 0) {
			colorRamp[0] -= width >> 1;
		}
		if ((align & 0x20) != 0) {
			colorRamp[1] -= height;
		} else
		if ((align & 2) != 0) {
			colorRamp[1] -= height >> 1;
		}
		return colorRamp;
	}
		
	static int[] rectDelta(int x1, int y1, int x2, int y2, boolean unadjusted)
	{
		// Returns the shared deltaBuffer, overwritten on the next call.
		GameScreen.deltaBuffer[0] = x2 - x1;
		GameScreen.deltaBuffer[1] = y2 - y1;
		return GameScreen.deltaBuffer;
	}
	
	public static final int[] subtractVectors(int[] vec1, int[] vec2) {
		int[] vecRet;
		(vecRet = new int[2])[0] = vec1[0] - vec2[0];
		vecRet[1] = vec1[1] - vec2[1];
		return vecRet;
	}
	
	private static short[] loadShortText(Sprite textSprite, String s, int i) {
		s = encodeSpaces(s);
		return textSprite.wrapText(s, i, 0);
	}
	
	private static byte readByteAt(int offset) {
		// Leaves the position one past offset.
		byteBuffer.position = offset;
		return byteBuffer.data[byteBuffer.position++];
	}
	
	/**
	 * Cumulative thresholds from the row picked by soundVolume: rand below chances[0] gives 99,
	 * below chances[1] gives 98, otherwise -1. Example: with {10, 30}, 5 gives 99, 20 gives 98 and
	 * 50 gives -1. 98 can only come up if chances[1] > chances[0].
	 */
	static int readUnsignedShort() {
		int rand = GameCanvas.randomRange(0, 100);
		int value = -1;
		int[] chances = animTimings[soundVolume];
		
		if (rand < chances[0]) {
			value = 99;
		} else if (rand < chances[1]) {
			value = 98;
		} 
		return value;
	}
	
	public static int skipBytes(int i) { return bonusY - i; }
	
	public static final int decodeLength(int offset, int min) {
		return GameCanvas.randomRange(offset, min + 1);
	}
	
	static int setRgbColor(int offset, int color, int opacity) {
		return offset + GameScreen.scaleByRange(opacity, GameCanvas.toAngle(color));
	}

	public static final int computeWeightedSum(int[] vector)
	{
		return classifyMove(vector, Unit.zeroVector);
	}
	
	// dot product of two 8.8 fixed-point vectors
	private static int dotScaled(int[] a, int[] b) {
		// Each product is shifted on its own, so each term is rounded separately; components
		// beyond about 46340 overflow the product.
		return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
	}
	
	/**
	 * Little-endian; the masks stop sign extension of each byte. Example: bytes 0x34, 0x12 give
	 * 0x1234; results above 0x7FFF come back negative.
	 */
	private static short readShortLE(byte[] data, int pos) {
		return (short)((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
	}
	
	public static void clearAllSlots() {
		flushIfDirty(0);
		flushIfDirty(0);
		flushIfDirty(0);
		flushIfDirty(0);
	}
	
	public static void showScreen(int screen_id) {
		notifyEvent(0, screen_id, false);
	}
	
	public static void setLevel(int textCount, int combo) {
		comboCount = combo;
		highScoreLevel = textCount;
		highScoreTime = GameCanvas.randomRange(0, 4);
		// The camera jumps to its last entry only above level 1 and while not paused.
		if ((highScoreLevel > 1) && (!Unit.paused)) {
			Camera.setIndex(Camera.entries.length - 1);
		}
	}
	
	private static void startGame(int messageId, int returnIndex, boolean flag) {
		menuMode = MENU_MODE_IN_ANIM;
		
		altMode = flag;
		currentItem = messageId;
		
		errorText = getString(messageId);
		
		actionIndex = returnIndex;
		anchorSlot = returnIndex;
		
		errorText = encodeSpaces(errorText);
				
		currentMessage = buttonSprites[0].wrapString(errorText, 400);
		// getTextHeight is read right after measure, so measure must come first here and in
		// showMessage.
		buttonSprites[0].measure(currentMessage);
		
		animTimer = TileMap.getTextHeight();
		
		blockingFlag = true;
		
		// Text taller than 58 picks the large key sets.
		if (animTimer > 58) {
			leftKeys = KeyCodes.largeLeft;
			rightKeys = KeyCodes.largeRight;
		} else {
			leftKeys = KeyCodes.smallLeft;
			rightKeys = KeyCodes.smallRight;
		}
		
		InputManager.reset();
		InputManager.setMode(6);
	}
	
	public static void postEvent(int menu_id, boolean transition) {
		notifyEvent(0, menu_id, transition);
	}
	
	private static void drawLeaderboard(Graphics g, int centerY) {
		// Subtraction binds before the shift: a 400-wide frame gives (800 - 400) >> 2 = 100. The
		// right arrow mirrors it at 800 - arrowX.
		int arrowX = 800 - sprites[14].frameWidth(38) >> 2;
		int rowHeight = sprites[14].frameHeight(38);
		int arrowWidth = sprites[14].frameWidth(33);
		if (visibleCount < itemCount) {
			// touch areas of the two scroll arrows
			ammoGrid[0][0] = arrowX - (arrowWidth >> 1);
			ammoGrid[1][0] = 800 - ammoGrid[0][0] - arrowWidth;
			ammoGrid[0][1] = ammoGrid[1][1] = centerY - (rowHeight >> 1);
			ammoGrid[0][2] = ammoGrid[1][2] = arrowWidth;
			ammoGrid[0][3] = ammoGrid[1][3] = rowHeight;
			
			if (InputManager.isPressed(ammoGrid[0])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 34, arrowX, centerY - (rowHeight >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 33, arrowX, centerY - (rowHeight >> 1), 0);
			}
			if (InputManager.isPressed(ammoGrid[1])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 32, 800 - arrowX, centerY - (rowHeight >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 31, 800 - arrowX, centerY - (rowHeight >> 1), 0);
			}
		}
		
		int cursorX = -1;
		int cursorY = -1;
		// Rows sit 100 apart around centerY, e.g. 3 rows around 240 start at 140.
		int rowY = centerY - ((Math.min(itemCount, visibleCount) - 1) * 100 >> 1);
		
		for (int row = 0; row < Math.min(itemCount, visibleCount); row++)
		{
			// Java's % keeps the sign, so a negative scrollOffset yields a negative index, which
			// the check below skips.
			int index = (scrollOffset + row) % itemCount;
			if (index >= 0) {
				// The low 28 bits are the string id; the top bit marks an entry drawn in color 3
				// with frame 39 and never highlighted.
				String s = getString(itemIds[index] & 0xfffffff);
				
				buttonSprites[0].measure(s.toUpperCase());
				int textWidth = TileMap.getTextWidth();
				int textHeight = TileMap.getTextHeight() + 3;
				
				if ((itemIds[index] & 0x80000000) == Integer.MIN_VALUE) {
					buttonSprites[0].setColor(3);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY + 12 - (textHeight >> 1), 0);
				} else if (row + scrollOffset == selectedIndex) {
					buttonSprites[0].setColor(0);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 38, 400, rowY + 12 - (textHeight >> 1), 0);
				} else {
					buttonSprites[0].setColor(2);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY + 12 - (textHeight >> 1), 0);
				}
				
				boolean editable = false;
				int fontSize = buttonSprites[0].getSize();
				if (itemIds[index] == 29 || itemIds[index] == 30 || itemIds[index] == 31) {
					editable = true;
					buttonSprites[0].setColor(5);
					if (itemIds[index] == 31) {
						buttonSprites[0].setSize(fontSize - 2);
					}
				}
				
				if (editable && textWidth > 778) {
					// text too wide: scroll it inside a clipped area
					GameCanvas.drawLineScreen(11, 0, 778, 480);
					
					// The text offset stays between 758 - textWidth and 0, so it never scrolls
					// past either end.
					int textX = GameCanvas.min(0, GameCanvas.max(758 - textWidth, cameraX));
					
					buttonSprites[0].drawString(g, s.toUpperCase(), textX + 21, rowY, 6);
					GameCanvas.drawLineScreen(0, 0, 800, 480);
					
					// cameraX is shared by every row and moves about 40 pixels per 1024 units of
					// frameDelta, going back to 30 once the text's right end has passed.
					cameraX -= 40 * GameCanvas.frameDelta >> 10;
					if (10 + cameraX + textWidth + 30 < 778) {
						cameraX = 30;
					}
				} else {
					buttonSprites[0].drawString(g, s.toUpperCase(), 400, rowY, 3);
				}
				
				// Runs for every row, which undoes the smaller size used for id 31.
				buttonSprites[0].setSize(fontSize);
				if (ScreenHelper.isTouchScreen() && editable) {
					if (textWidth <= 100) {
						cursorX = (textWidth + 800 >> 1) + 7; 
						cursorY = rowY - 2;
					} else {
						cursorX = GameCanvas.min(190, (textWidth + 800 >> 1) - 30);
						cursorY = rowY - 10;
					}
				}
			}
			rowY += 100;
		}
		
		// -1 in both means no editable row on a touch screen, so no cursor is drawn.
		if (cursorX != -1 || cursorY != -1)
		{
			// The cursor toggles every 800 ms.
			if ((System.currentTimeMillis() - blinkTime) > 800L) {
				blinkOn = !blinkOn;
				blinkTime = System.currentTimeMillis();
			}
			if (blinkOn && flags2 != null && flags2[15] == 0) {
				Camera.drawImage(g, bannerImages[0], cursorX + 360, cursorY, 6);
			}
		}
	}
	
	private static void resetState(boolean fullReset) {
		// flags2 must be loaded first. Volume and language return to their defaults only on a full
		// reset.
		flags2[2] = 1;
		flags2[3] = 1;
		
		if (fullReset) {
			flags2[6] = 1;
			GameScreen.soundVolume = 1;
			flags2[7] = 0;
			GameScreen.languageIndex = 0;
		}
		flags2[13] = -1;
		lastZoneType = -1;
		flags2[8] = 1;
		flagK = false;
		applyDefaults();
	}
	
	private static void setNames(int player1, int player2) {
		String s1 = getString(player1);
		String s2 = getString(player2);
		headerText = s1;
		statusText = s2;
		wrappedLines = loadShortText(GameScreen.buttonSprites[1], statusText, 780);
	}
	
	public static boolean isPaused() {
		return (lastZoneType == 3) || (lastZoneType == 7);
	}
	
	static boolean isSlotBlocked(int slot) {
		boolean value = false;
		int mapped = mapIndexToId(slot);
		// Slots 0 to 3 also count when readDirection returns that slot's code; every slot checks
		// the mapped key and its mapKeyCode alias.
		switch (slot) {
	  		case 0:
				value = 
					(readDirection() == 0) || 
					GameCanvas.isKeyPressed(mapped) || 
					GameCanvas.isKeyPressed(mapKeyCode(mapped));
				break;
	  		case 1:
				value = 
					(readDirection() == 4) || 
					GameCanvas.isKeyPressed(mapped) ||
					GameCanvas.isKeyPressed(mapKeyCode(mapped));
				break;
	  		case 2:
				value = 
					(readDirection() == 6) || 
					GameCanvas.isKeyPressed(mapped) || 
					GameCanvas.isKeyPressed(mapKeyCode(mapped));
			break;
	  		case 3:
				value = 
					(readDirection() == 2) || 
					GameCanvas.isKeyPressed(mapped) || 
					GameCanvas.isKeyPressed(mapKeyCode(mapped));
			break;
	  		default:
				value =
					GameCanvas.isKeyPressed(mapped) ||
					GameCanvas.isKeyPressed(mapKeyCode(mapped));
		}
		return value;
	}
	
	public static boolean hasRemaining(int skip, int len) { return (GameScreen.bonusY - skip) >= len; }
	
	static boolean isFlagSet(int row, int column, int flag) {
		return hasFlag(flagIndex(row, column), flag);
	}
	
	public static boolean isInArea(int x, int y, int width, int height, int flags) {
		return hitTest(x, y, width, height, 17, null);
	}
	
	private static boolean isTargetState(Entity entity) {
		return (entity.type == 22 || entity.type == 18 || entity.type == 6) && (entity.state == 7 || entity.state == 17);
	}
	
	static int scaleByCosine(int value, int angle) {
		// Multiplies before dividing to keep precision, so value times the trig range must fit in
		// an int.
		return value * GameCanvas.cos(angle) / GameCanvas.trigScale;
	}
	
	// formats a number with thousands separators, e.g. 1234567 -> "1,234,567"
	private static String formatNumber(int value) {
		String digits = String.valueOf(Math.abs(value));
		String result = digits;
		int length = digits.length();
		// Commas are written right to left, shifting the write position left as each is placed.
		// Example: 1234567 has 7 digits and 2 commas in a 9-char array.
		if (length > 3) {
			int commas = (length - 1) / 3;
			char[] chars = new char[length + commas];
			int inserted = 0;
			for (int pos = length - 1; pos > -1; pos--) {
				int fromRight = length - 1 - pos;
				if (fromRight > 0 && fromRight % 3 == 0) {
					chars[pos + commas - inserted] = ',';
					inserted++;
				}
				chars[pos + commas - inserted] = digits.charAt(pos);
			}
			result = new String(chars);
		}
		if (value < 0) {
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}
	
	static void markTime() {
		frameStart = System.currentTimeMillis();
	}
	
	public static void showPage(int page) {
		notifyEvent(0, page, false);
	}
	
	// replaces the first placeholder entry (id 29) with the given id
	private static void replacePlaceholder(int unused, int newId) {
		// Only the first id 29 is replaced; nothing changes if there is none.
		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == 29) {
				itemIds[i] = newId;
				break;
			}
		}
	}
	
	private static void layoutItems(int str_id1, int str_id2, int x, int y, int width, int style, int anchor)
	{
		String s1 = GameScreen.getString(str_id1);
		String s2 = GameScreen.getString(str_id2);
		// -1 centres the box, -2 puts it at the far edge
		boxX = x == -1 ? 400 : x == -2 ? 800 : x;
		boxY = y == -1 ? 240 : y == -2 ? 480 : y;
		boxWidth = width;
		boxAnchor = anchor;
		boxText = s2;
		boxStyle = style;
		headerText = s1;
		boxScroll = 0;
		boxBackground = -1811939328;
		boxPlayer = null;
		boxTimer = 0;
		Sprite titleFont = buttonSprites[0];
		Sprite bodyFont = buttonSprites[1];
		// The line height is recomputed only when a font changes.
		if (textSprite != titleFont || lineSprite != bodyFont) {
			textSprite = titleFont;
			lineSprite = bodyFont;
			lineHeight = bodyFont.getLineHeight() + lineSprite.getLineGap();
		}
		resetBoxLayout();
		boxLine = 0;
		boxChar = 0;
		boxPadding = 20;
		// Must be set before setActions, which replaces it with 8 when the left action is -1.
		boxFlags = 65544;
		setActions(5, -1, true);
		boxChoice = -1;
		if (boxStyle == 1) {
			setBoxStyle(0);
		} else {
			setBoxStyle(1);
		}
	}
	
	private static void setActions(int left, int right, boolean visible) {
		leftAction = left;
		rightAction = right;
		actionsVisible = true;
		if (left == -1) {
			boxFlags = 8;
		}
	}
	
	private static void drawSplash(Graphics g) {
		sprites[0].drawFrame(g, 0, 0, 0, 0);
		buttonSprites[1].setColor(1);
		buttonSprites[1].drawString(g, getString(91), 400, 480, 33);
	}
	
	private static void drawMenuOverlay(Graphics g, int unused) {
		fillTranslucentRect(g, 0, 120, 800, 240, 0, -1811939328);
		if (visibleCount < itemCount) {
			int arrowX = 800 - sprites[14].frameWidth(38) >> 2;
			// Only the y of the arrow touch areas is updated here; x, width and height come from
			// the last drawLeaderboard call that showed arrows.
			ammoGrid[0][1] = ammoGrid[1][1] = 240 - (ammoGrid[0][3] >> 1);
			if (InputManager.isPressed(ammoGrid[0])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 34, arrowX, 240 - (ammoGrid[0][3] >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 33, arrowX, 240 - (ammoGrid[0][3] >> 1), 0);
			}
			if (InputManager.isPressed(ammoGrid[1])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 32, 800 - arrowX, 240 - (ammoGrid[0][3] >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 31, 800 - arrowX, 240 - (ammoGrid[0][3] >> 1), 0);
			}
		}
		int rowY = 240 - (Math.min(itemCount, visibleCount) - 1) * 50;
		for (int row = 0; row < Math.min(itemCount, visibleCount); row++) {
			int index = (scrollOffset + row) % itemCount;
			if (index >= 0) {
				String s = getString(itemIds[index] & 0xfffffff);
				buttonSprites[0].measure(s.toUpperCase());
				if (row + scrollOffset == selectedIndex) {
					buttonSprites[0].setColor(1);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 38, 400, rowY - 3, 0);
				} else {
					buttonSprites[0].setColor(2);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY - 3, 0);
				}
				buttonSprites[0].drawString(g, s.toUpperCase(), 400, rowY, 3);
			}
			rowY += 100;
		}
	}
	
	private static void setSoundEnabled(boolean enabled) {
		// Set before notifyEvent, which plays nothing unless soundEnabled is already true.
		soundEnabled = enabled;
		// The setting is saved before any sound is played or stopped.
		writeSetting(0, (byte) (soundEnabled ? 1 : 0));
		if (soundEnabled) {
			notifyEvent(0, 21, false);
		} else {
			clearAllSlots();
			SoundManager.stopAll();
		}
	}
	
	public static boolean hasBoxStyle() {
		return boxStyle != -1;
	}
	
	static boolean isSlotHeld(int slot) {
		int mapped = mapIndexToId(slot);
		return GameCanvas.isKeyHeld(mapped) || GameCanvas.isKeyHeld(mapKeyCode(mapped));
	}
	
	static boolean matchesTier(int value, int tier) {
		// Bands of 32; values below 32 expect tier 31, not 0. Example: 70 matches only tier 64.
		return value < 32 ? tier == 31 : value < 64 ? tier == 32 : value < 96 ? tier == 64 : value < 128 ? tier == 96 : tier == 128;
	}
	
	static boolean isBitSet(int row, int column, int mask) {
		// The index is kept to 0..31 so the shift stays within one int.
		return (mask & 1 << (flagIndex(row, column) & 0x1f)) != 0;
	}
	
	static int scaleByRange(int value, int angle) {
		return value * GameCanvas.sin(angle) / GameCanvas.trigScale;
	}
	
	static void markPending() {
		refreshRequested = 1;
	}
	
	public static void showPanel(int panel) {
		notifyEvent(0, panel, false);
	}
	
	private static void setHighlight(int x, int y) {
		highlightX = x;
		highlightY = y;
		// The player is created once, only for non-negative coordinates, and kept afterwards.
		if (highlightX >= 0 && highlightY >= 0 && highlightPlayer == null) {
			highlightPlayer = new SoundManager(Entity.resources[3], 0, 0);
		}
	}
	
	// maps an event id to a sound and plays it when sound is enabled
	private static void notifyEvent(int channel, int eventId, boolean transition) {
		if (soundEnabled) {
			// Ids with no case keep sound 15.
			int sound = 15;
			switch (eventId) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					sound = 0;
					break;
				case 7:
					sound = 1;
					break;
				case 8:
					sound = 2;
					break;
				case 9:
				case 11:
					sound = 5;
					break;
				case 10:
					sound = 4;
					break;
				case 12:
					sound = 6;
					break;
				case 13:
					sound = 15;
					break;
				case 14:
					sound = 8;
					break;
				case 15:
					sound = 9;
					break;
				case 16:
				case 33:
					sound = 10;
					break;
				case 17:
					sound = 11;
					break;
				case 18:
					sound = 13;
					break;
				case 19:
					sound = 14;
					break;
				case 20:
					sound = 12;
					break;
				case 26:
				case 27:
					sound = 3;
					break;
				default:
					break;
			}
			SoundManager.play(0, eventId, 1, 100, sound);
		}
	}
	
	private static void showMessage(String message) {
		menuMode = 0;
		// -1 means the text has no string id; unlike startGame, the input mode is not changed.
		currentItem = -1;
		errorText = message;
		currentMessage = buttonSprites[0].wrapString(errorText, 400);
		buttonSprites[0].measure(currentMessage);
		animTimer = TileMap.getTextHeight();
		blockingFlag = true;
		leftKeys = KeyCodes.smallLeft;
		rightKeys = KeyCodes.smallRight;
		InputManager.reset();
	}
}
