import javax.microedition.lcdui.Graphics;

/**
 * 게임 화면: 결과/목록 패널, 스크립트 엔트리, 소프트키 표시.
 */
public final class GameScreen extends GameCanvas implements Layout 
{
	private static int[] ySortBuffer;
	private static boolean entryFound;
	private static boolean backRequested;
	private static	boolean		dirty;
	static String statusText;				// 표시 중인 텍스트
	public static Unit hero;
	public static Sprite[]	sprites;
	private static Actor[] entities;
	private static short[] slotIds;
	private static int slotCount;
	private static int activeCount;
	private static int activeStart;
	private static boolean profileSampling;
	private static int selectedIndex;						// 선택된 항목
	private static int scrollOffset;							
	private static int itemCount;							// 항목 수
	private static int visibleCount;							
	public static Sprite[] buttonSprites;
	private static short[] entryOffsets2;	
	private static int ammoSlots;
	private static int captionX;
	private static int captionY;
	private static int captionDy;
	private static String dialogText;
	private static	byte[]		frameSizes;			// 슬롯별 엔트리 수
	private static int[][] pathTable;
	private static int		cursorStep;
	static SoundManager menuWidget;
	private static String headerText;
	private static Unit engine;
	private static byte[] entryData2;
	private static boolean[]		activeMask;
	private static byte[] entryTypes;
	private static long frameStart;
	private static byte[] entryFlags;
	private static short[] wrappedLines;
	private static long lastFrameTime2;
	private static String headerText2;
	private static int[][] groupTable;
	private static String footerText;
	static boolean		dirtyFlag2;
	private static byte[] entryStates;
	private static SoundManager backButton;
	private static int entityX[];
	private static int[] bufferRow;
	public static int activeSlot;
	private static int entityWidth[];
	private static int entityHeight[];
	private static int entityFrame[];
	private static int entityState[];
	static int[] hudSlots = new int[4];
	public static int lastZoneType = -1;
	private static int		focusX;
	private static int		centerSoftKey;
	private static boolean focusVisible;
	private static boolean blockingFlag;
	private static boolean dialogClosed;
	private static int[] itemIds;
	private static	int[]			resourceIds;
	private static short[]		activeEntryIds2;	// 처리한 엔트리 기록
	public static boolean isFullscreen;
	private static boolean canSave;
	private static int[] choicesC;
	private static long[] currentProfile;
	private static int activeIndex;

	/**
		하단 소프트키 영역 그리기
	*/	
	private static void drawSoftKeys(Graphics p) {

		if (focusVisible) {
			GameCanvas.setColor(0xff000000);
			GameCanvas.fillScreenRect(0, 460, 800, 20);
		}
		
		if (buttonSprites[0] != null) {

			buttonSprites[0].setPalette(0);

			// 왼쪽 소프트키
			if (focusX != -1) {

				if (InputManager.isPressed(KeyCodes.LEFT_SOFTKEY)) // left 소프트키
					sprites[14].drawSprite(GameCanvas.screenGraphics, 43, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);
				else
					sprites[14].drawSprite(GameCanvas.screenGraphics, 42, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);

				InputManager.drawKey(KeyCodes.LEFT_SOFTKEY, p, 43, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);
			}

			// 가운데/오른쪽 소프트키
			if (centerSoftKey != -1) {

				// A value of 2 draws the center key, 141 draws nothing, and any other value draws
				// the right key. Each key shows a different frame while it is pressed.
				switch (centerSoftKey) {
				case 2:
					if (InputManager.isPressed(KeyCodes.CENTER_SOFTKEY))
						sprites[14].drawSprite(GameCanvas.screenGraphics, 30, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);
					else
						sprites[14].drawSprite(GameCanvas.screenGraphics, 29, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);

					InputManager.drawKey(KeyCodes.CENTER_SOFTKEY, p, 30, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);
					break;

				case 141:
					break;

				default:

					if (InputManager.isPressed(KeyCodes.RIGHT_SOFTKEY))
						sprites[14].drawSprite(GameCanvas.screenGraphics, 28, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);
					else
						sprites[14].drawSprite(GameCanvas.screenGraphics, 27, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);

					InputManager.drawKey(KeyCodes.RIGHT_SOFTKEY, p, 27, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);
					break;
				}
			}
		}
	}	
	

	/**
	 * 진동 허용 여부 설정.
	 */
	private static void setHudVisible(boolean a1) {
		canSave = a1;
	}

	/**
	 * 선택된 아이템 존재
	 */
	public static boolean hasSelection2() {
		return  ammoSlots >= 0;
	}

	
	/**
	 * 키 입력 여부 (0이면 아무 키나)
	 */
	static boolean isKeyDown(int r) {
		// 0 means any key, and a result of 0xFFFFFFFF from findLastActiveKey means no key. A
		// negative r is always false.
		return (r == 0 && GameCanvas.findLastActiveKey() != 0xFFFFFFFF) || (r > 0 && GameCanvas.isKeyHeld(r));
	}

	private static boolean matchesLowBits(int v, int ref) {
		return (v & 31) == ref;
	}
	
	/**
	 * 좌표의 타일 종류 식별. 범위 밖이면 17, 빈 타일(255)이면 31.
	 */
	 static int getCellState(int cellX, int cellY) {
		
		int t = 17;
		if (cellX >= 0 && cellX < SoundManager.getLayerWidth(2) && cellY >= 0 && cellY < SoundManager.getLayerHeight(2)) {
			int i = SoundManager.tileAt(2, cellX, cellY);
			
			if (i == 255)
				t = 0x1f;
			else
				t = i;
		}
		return t;
		
	}
	/**
	 * 변경 플래그가 켜져 있으면 채널 0 정지.
	 */
	 public static void flushIfDirty(int j) {
		
		if (dirty) 
			SoundManager.stopChannel(0);
		
	}
	
	/**
	 * 아이템 표시, flag이면 목록에서 제거.
	 */
	private static void removeItem(int itemCode, boolean flag) {
		int i = 0;
		for (int j = 0; j < itemCount; j++) {
			if (itemIds[j] == itemCode) {
				// Setting the sign bit marks the item, and a marked id no longer equals itemCode.
				itemIds[j] |= 0x80000000;
				if (flag)
					i = 1;
			}
			// After the removed item, each later entry moves down one place.
			if (i != 0)
				itemIds[j] = itemIds[j + 1];
		}
		if (i != 0) {
			itemCount--;
			// Keeps the selection inside the shortened list and scrolls so the selected item stays
			// in view.
			if (selectedIndex > itemCount)
				selectedIndex = 0;
			if (selectedIndex> visibleCount - 1)
				scrollOffset = selectedIndex - (visibleCount - 1);
		}
	}
	/**
	 * 대사 메시지.
	 */
	private static void setStatusText(String a1) {

		dialogText = a1;
		GameCanvas.loadResource(a1);
		
	}
	
	/*
	 * 계산 결과.
	 */
	private static void paintResults(Graphics p) {

		clearScreen();

		GameCanvas.drawLineScreen(0, 106, 800, 268);
		drawTitle(p);
		GameCanvas.drawLineScreen(0, 0, 800, 480);
		if (isLastIndex() == true) 
			setFocus(0,-1, false);
		else			
			setFocus(0,2, false);

		buttonSprites[0].setPalette(2);
		buttonSprites[0].drawString(p, getString(122), 400, 10, 17);

		int yStep = ((buttonSprites[1]).getLineHeight () * 4 ) / 3;
		
		// 계산 내역 배경
		drawPanel(p, 0, 120, 800, 240, 0, 0x94000000);	
		// The start is one step above, so the first row lands at 140. For example, yStep 24 gives
		// a start of 116.
		int y = 120 - (yStep - 20);
		
		// 열 제목
		buttonSprites[0].drawString(p, getString(163),480, y, 9);
		buttonSprites[0].drawString(p, getString(145),780, y, 9);

		// rows
		for (int i = 0; i < pathTable.length; i++) {

			y += yStep;
			// Rows from index 5 on sit half a step lower and show only the right column.
			if (i == 5) 
				y += yStep / 2;

			// 항목명
			buttonSprites[1].setPalette(0);
			buttonSprites[1].drawString(p, getString(choicesC[i]), 10, y, 20);

			// 기록
			buttonSprites[0].setPalette(0);
			if (i < 5) {

				if (i == 3) {
					// 경과 시간 -> 분:초
					int m = pathTable[i][0] / 60;
					int s = pathTable[i][0] % 60;
					String ti = Unit.padNumber(m, 2) + ":" + Unit.padNumber(s, 2);
					buttonSprites[0].drawString(p, ti,480, y, 24);
				} else
					buttonSprites[0].drawString(p, formatThousands(pathTable[i][0]),480, y, 24);

			}
			buttonSprites[0].drawString(p, formatThousands(pathTable[ i][1]),780, y, 24);
		}
		drawSoftKeys(p);
	}

	/**
	 * 현재 단계의 확인 키 입력 여부
	 */
	 public static boolean isListReady() {

		int[] keySpec = null;

		switch (cursorStep) {
		case 0:
			keySpec = KeyCodes.CONFIRM_KEYS;
			break;

		case 4:
			keySpec = KeyCodes.SELECT_KEYS;
			break;

		case 7:
		case 8:
			keySpec = KeyCodes.ACCEPT_KEYS;
			break;
		}
		// Steps with no key set always give false.
		return keySpec != null && InputManager.isPressed(keySpec);
	}


	/**
	 * slotId에 해당하는 엔트리 묶음을 시작.
	 */
	static boolean selectSlot(int slotId) {
		
		if (hero != null && !isPlaying())
			hero.update2();

		for (int i = 0; i < slotCount; i++) {
			
			if (slotIds[i] == slotId) {
				
				setState2(2);
				backRequested=false;
				entryFound = false;
				// The key packs the zone in the upper bits and the slot index plus one in the low
				// byte, so it is never zero even for slot 0. For example, zone 3 and slot index 0
				// give 769.
				int key = (lastZoneType << 8) + i + 1;

				// A zero entry marks the end of the recorded keys. The table is filled from the
				// front with no gaps, and at most 128 keys are held.
				for (int j = 0; j < 128 && activeEntryIds2[j] != 0 && !entryFound; j++) {
					
					if (key == activeEntryIds2[j])
						entryFound = true;
				}
				
				// 처음이면 빈 칸에 기록
				if (entryFound == false) {
					int j;
					for (j = 0; j < 128 && activeEntryIds2[j] != 0; j++);
					// When all 128 entries are used, the key is not recorded, and the same slot
					// will count as new again next time.
					if (j < 128)
						activeEntryIds2[j] = (short) (key);
				}

				dirtyFlag2 = true;
				Unit.attackQueued = false;
				Unit.aimReady = false;
				int start = 0;
				// The first entry of slot i is the sum of the sizes of the slots before it. For
				// example, frameSizes {3,2,4} with i=2 gives start 5 and count 4, so entries 5 to
				// 8.
				for (int j = 0; j < i; j++) {
					start += frameSizes[j];
				}
				activeStart = start;
				activeCount = frameSizes[i];
				for (int k = 0; k < activeCount; k++)
					initEntry(activeStart + k, false);
				return true;

			}
		}
		return false;

	}
	// 진동 (허용된 경우)
	public static void vibrate(int length) {		
		if (canSave)
			GameCanvas.vibrate(length);
	}
	/**
	 * 엔티티 슬롯 초기화.
	 */
	private static void initEntry(int n, boolean k) {
		
		resetEntry(n);
		activeMask[n] = true;
		entityX[n] = -1;
		bufferRow[n] = -1;
		entityHeight[n] = entryOffsets2[n + 1];
		entityFrame[n] = 0;
		entityState[n] = 0;
		// The offset skips the entry's 2-byte header. Type 2 then reads a 2-byte id and type 3
		// skips 2 bytes, and every type skips 2 more bytes before the offset is stored.
		int h = entryOffsets2[n] + 2;
		
		switch (entryTypes[n]) {
		case 2:
			// This reads a 16-bit id with the low byte first. The & 0xff stops sign extension, so
			// bytes 0x34, 0x12 give 0x1234.
			short r =(short) ((entryData2[h + 1] & 0xff) << 8 | entryData2[h] & 0xff);
			h += 2;
			Actor le = Actor.findByInstanceId(r);
			if(le!=null)
			{
				entities[n] =le;
				le.clearFlags(3);
				le.onFrame(22,-1,-1);
			}
			break;
		case 3:
			h += 2;
			break;
		}
		h += 2;
		entityWidth[n] = h;
		if (k)
			entryFlags[n] = (byte) (entryFlags[n] | 0x2);
		else
			entryFlags[n] = (byte) (entryFlags[n] & 0xFFFFFFFD);

	}

	/**
	 * 스크롤 텍스트 그리기.
	 */
	private static void drawScrollText(Graphics p) {
		
		if (statusText != null) {
			int top = GameCanvas.max(80, captionY);			 
			// captionX is the line step, so it must not be zero. For example, captionY=50 and
			// captionX=20 give top 80, from 1, to 18 and y 90.
			int from = (top - captionY) / captionX;
			int to = (420 - captionY) / captionX;
			int y = (top > 80) ?  captionY +captionX : 
				 top+ (captionX - (80 - captionY)	% captionX);
			GameCanvas.setClipRect(p, 0, 90, 800, 335);
			// captionY moves by captionDy on every draw, so the scroll speed is per frame.
			captionY += captionDy;
			
			// Once the first visible line passes the line count in wrappedLines[0], the text
			// restarts from the bottom edge at 420.
			if (from > wrappedLines[0])
				captionY = 420;
			buttonSprites[1].setPalette(0);
			buttonSprites[1].drawLines(p, statusText,
					 wrappedLines, 400, y, from, to - from, 17, -1);
			GameCanvas.setClipRect(p, 0, 0, 800, 480);
		}
	}
	

	/**
	 * 프로파일 시간 누적.
	 */
	static void accumulateTime(int j) {

		if (profileSampling) {
			long currentTime = System.currentTimeMillis();
			// Each call adds the time since the previous sample, so consecutive calls split time
			// into back-to-back intervals.
			long delta = currentTime - frameStart;
			currentProfile[j] += delta;
			frameStart = currentTime;

		}
	}
	

	/**
	 * 아이콘이 붙은 텍스트 목록 패널 그리기.
	 */
	private static void drawRankings(Graphics p) {

		// 배경
		drawPanel(p, 24, 80, 752, 320, 0, 0x94000000);	
		int h = (buttonSprites[1]).getLineSpacing();
		int y = 80 + 20;

		TileMap li = Actor.imageCache[3];


		for (int i = 0; i < groupTable.length; i++) {

			// A zero in column 1 ends the list. A value of 2 picks icon cell 72, and any other
			// value picks 73.
			if (groupTable[i][1] == 0) 
				break;

			statusText = getString(groupTable[i][0]);

			// 아이콘
			li.drawCellAt(p, (groupTable[i][1] == 2) ? 72 : 73, 60, y + 10, 0);
			 loadShortText((buttonSprites[1]), statusText, 656);
			buttonSprites[1].drawLines(p, statusText,TileMap.lineBreaks, 96, y, 0, -1, 20, -1);
			// Moves down by the wrapped line count times the text height, plus the line spacing.
			y += TileMap.lineBreaks[0] * TileMap.textHeight + h;

		}	
	}	
	/**
	 * 대기 상태 여부.
	 */
	private static boolean isBusy() {

		return blockingFlag || dialogClosed;
	}

	static void setActiveIndex(int index) {
		activeIndex = index;
	}
	

	/**
	 * 활성 엔트리 모두 처리 완료 여부.
	 */
	private static boolean checkAllEntries() {
		// The &= operator does not short-circuit, so stepScript runs for every active entry on
		// every call, even after one has returned false.
		boolean done = true;
		for (int i = 0; i < activeCount; i++)
			done &= stepScript(activeStart + i);
		return done;
	}
}
