import com.samsung.util.LCDLight;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * 
 * <p>Handles: frame update and rendering, dialog boxes, soft keys,
 * pause/resume and touch input.</p>
 */
public final class GameScreen extends GameCanvas implements Layout {
	private static boolean hudVisible;
	static int counter;
	private static boolean musicOn;
	private static boolean altMode;
	private static boolean backRequested;
	private static boolean blinkState;
	private static boolean blockBack;
	private static Image logoImage;
	public static Sprite[] sprites;
	private static int countdownC;
	private static int lastSelection;
	private static int menuMode;
	private static int currentItem;
	private static int actionIndex;
	private static int animTimer;
	private static int anchorSlot;
	private static int runTimer;
	private static long lastLightTime;
	private static Sprite smallFont;
	private static String currentMessage;
	private static Graphics backBuffer;
	public static boolean idleFlag;
	private static byte[] flags2;
	public static Sprite[] buttonSprites;
	private static int leftLimit;
	private static int boxHeight;
	private static int bottomMargin;
	private static int bottomLimit;
	private static int animY;
	private static int animX;
	private static int boxX;
	private static int boxTextFlags;
	private static int ammoSlots;
	private static int idleTimer;
	private static int dialogStep;
	private static int dialogTimer;
	private static int dialogCount;
	private static int blendMode;
	private static int attackCooldown;
	private static int blendEndX;
	private static int bonusTimer;
	private static int fadeEnd;
	private static int fontStyle;
	private static int choiceIndex;
	private static int boxLeft;
	private static int boxTop;
	private static int boxWidth;
	private static int boxHeightExtra;
	private static long elapsedMs;
	private static Sprite activeSprite;
	private static String hintText;
	public static boolean cameraLocked;
	static SoundManager menuWidget;
	private static int[] leftKeys;
	private static int[] rightKeys;
	private static long frameStart;
	private static String currentLabel;
	private static byte[] entryFlags;
	private static String headerText;
	private static SoundManager commandMenu;
	private static SoundManager confirmButton;
	private static SoundManager backButton;
	public static int gameState;
	private static boolean endingShown;
	public static int bonusX;
	public static int bonusY;
	public static int cursorX2;
	private static boolean flagD2;
	private static boolean drawReady;
	private static int focusX;
	private static int centerSoftKey;
	private static boolean focusVisible;
	private static boolean blockingFlag;
	private static boolean dialogClosed;
	private static int[] choiceValues;
	private static int markerIndex;
	static final int[] colorRamp;
	private static int clearColor;
	private static int dialogFlags;
	private static int activeEffect;
	private static short[] lineBuffer;
	private static short[] colBuffer;
	private static boolean scrolling;
	private static boolean blinkToggle;
	private static boolean forceBattle;

	private static void resetCache() {
		hintText = null;
		GameCanvas.releaseResources();
	}

	private static void runPhase2(int phase) {
		if (phase == 0) {
			setFocus(-1, -1, false);
			flushIfDirty(0);
			ScreenHelper.setTitle(getString(17), 0);
			if (!forceBattle) {
				initSaveData();
				if (flags2[15] == 0) {
					flags2[15] = 1;
					GameCanvas.saveRecord("JurassicPark", flags2);
				}
			}
			if (logoImage == null) {
				logoImage = Image.createImage(800, 480);
				backBuffer = logoImage.getGraphics();
			}
		}
		if (phase == 1) {
			int keyCode = GameCanvas.findLastActiveKey();
			int iconIndex = 0;
			switch (keyCode) {
			case '\u0001':
			case '\b':
				iconIndex = 21;
				break;
			case '\u0003':
			case '\n':
				iconIndex = 23;
				break;
			case '\u0004':
			case '\f':
				iconIndex = 24;
				break;
			case '\u0002':
			case '\u000e':
				iconIndex = 32;
				break;
			case '\u0005':
			case '\u000b':
			case '\u0012':
				iconIndex = 25;
				break;
			case '\u0013':
				iconIndex = 26;
			}
			if (ScreenHelper.isEnabled(iconIndex)) {
				setState(7);
			}
		}
		if (phase == 2) {
			ScreenHelper.setGraphics(backBuffer);
			GameCanvas.screenGraphics.drawRegion(logoImage, 0, 0, 800, 480, 5, 0, 0, 0);
		}
		if (phase == 3) {
			notifyEvent(0, 5, true);
			forceBattle = false;
			logoImage = null;
			backBuffer = null;
		}
	}

	@Override
	public final void startLoop() {
		super.startLoop();
		ScreenHelper.initScreen(GloftJUPK.instance, this, 800, 480);
	}

	@Override
	protected final void pauseGame() {
		if (!endingShown) {
			endingShown = true;
			SoundManager.pauseMusic(0);
			ScreenHelper.setActive(true);
			GameCanvas.clearKeys();
			super.pauseGame();
		}
	}

	@Override
	protected final void resumeGame() {
		if (endingShown) {
			endingShown = false;
			if (!idleFlag) {
				resetGraphics(0);
			}
			ScreenHelper.setActive(false);
			GameCanvas.clearKeys();
			InputManager.clearFrame();
			super.resumeGame();
		}
	}

	@Override
	final void render() {
		try {
			if (System.currentTimeMillis() - lastLightTime > 5000L) {
				LCDLight.on(5000);
				lastLightTime = System.currentTimeMillis();
			}
			if (musicOn) {
				musicOn = false;
				handleState(0);
				markerIndex = 9999;
			}
			drawReady = true;
			if (blockingFlag) {
				boolean anyPressed = false;
				if (menuMode == 1) {
					if (isCellBlocked(0) || isCellBlocked(1) || (InputManager.anyPressed(leftKeys) && actionIndex == 0) || (InputManager.anyPressed(rightKeys) && actionIndex == 1)) {
						notifyEvent(0, 21, false);
						actionIndex = (actionIndex + 1) % 2;
					} else if (GameCanvas.frameReady) {
						actionIndex = anchorSlot;
					}
					if (InputManager.isHeld(KeyCodes.LEFT)) {
						actionIndex = 1;
					} else if (InputManager.isHeld(KeyCodes.RIGHT)) {
						actionIndex = 0;
					}
					if (InputManager.isPressed(KeyCodes.LEFT) || InputManager.isPressed(KeyCodes.RIGHT)) {
						anyPressed = true;
					}
				} else if (InputManager.isPressed(KeyCodes.FIRE)) {
					anyPressed = true;
				}
				if (isCellBlocked(5) || isCellBlocked(4) || anyPressed) {
					notifyEvent(0, 22, false);
					dialogClosed = true;
					blockingFlag = false;
					GameCanvas.clearKeys();
					if (actionIndex == 1 && currentItem == 23) {
						resetState(false);
						choiceValues[6] = 1;
						runTimer = 0;
						setState(15);
					}
					InputManager.clearFrame();
				}
				if (menuMode == 1 && altMode && (isCellBlocked(6) || InputManager.isReleased(KeyCodes.SOFT_RIGHT))) {
					notifyEvent(0, 22, false);
					dialogClosed = true;
					blockingFlag = false;
					actionIndex = 2;
				}
				InputManager.update();
				if (blockingFlag) {
					handleState(2);
				}
				if (blockingFlag) {
					Graphics graphics = GameCanvas.screenGraphics;
					int rowY = 240;
					if (menuMode == 0) {
						buttonSprites[0].drawWrapped(graphics, currentMessage, 400, 240, 3);
					} else if (menuMode == 1) {
						int height = 166;
						if (animTimer > 60) {
							rowY = 240 + 30;
							height = 166 + 7;
						} else if (animTimer > 30) {
							rowY = 240 + 8;
							height = 166 + 7;
						}
						sprites[12].drawAt(GameCanvas.screenGraphics, 0, 400, 20, 0);
						int top = rowY - (height >> 1);
						buttonSprites[0].setStyle(0);
						buttonSprites[0].drawWrapped(graphics, currentMessage, 400, top - 25, 3);
						int textY = top + ((height >> 1) + 120 - height + 23 + 2 + 8);
						buttonSprites[0].setText(getString(6));
						int textH = TextMetrics.getTextHeight() + 3;
						sprites[14].drawAt(GameCanvas.screenGraphics, 39, 400, textY + 12 - (textH >> 1) + (actionIndex == 0 ? 0 : 100), 0);
						sprites[14].drawAt(GameCanvas.screenGraphics, 38, 400, textY + 12 - (textH >> 1) + (actionIndex == 0 ? 100 : 0), 0);
						buttonSprites[0].setStyle(actionIndex == 1 ? 0 : 2);
						buttonSprites[0].drawText(graphics, getString(6), 400, textY, 3);
						textY += 100;
						buttonSprites[0].setStyle(actionIndex == 0 ? 0 : 2);
						buttonSprites[0].drawText(graphics, getString(7), 400, textY, 3);
						InputManager.drawKeyHints(graphics, 39, 0, leftKeys, rightKeys);
					}
					Graphics screen = GameCanvas.screenGraphics;
					int savedFocusX = focusX;
					int savedCenter = centerSoftKey;
					boolean savedVisible = focusVisible;
					if (menuMode == 1) {
						if (altMode) {
							setFocus(-1, 2, false);
						} else {
							setFocus(-1, -1, false);
						}
					} else {
						setFocus(1, -1, false);
					}
					drawSoftKeys(screen);
					setFocus(savedFocusX, savedCenter, savedVisible);
				}
			} else {
				if (gameState == 2 && (isCellBlocked(6) || InputManager.isReleased(KeyCodes.BACK)) && !blockBack) {
					activeEffect = -1;
					backRequested = true;
					notifyEvent(0, 22, false);
					GameCanvas.clearKeys();
				}
				if (activeEffect != -1) {
					if (blendMode != -1) {
						switch (blendMode) {
						case 0:
							if (attackCooldown + blendEndX >= boxHeight && blendEndX >= 0 || attackCooldown + blendEndX < boxHeight && blendEndX < 0) {
								attackCooldown = boxHeight;
							} else {
								attackCooldown += blendEndX;
							}
							if (attackCooldown == boxHeight) {
								blendMode = -1;
							}
							break;
						case 1:
							if (bonusTimer + fadeEnd >= boxWidth && fadeEnd >= 0 || bonusTimer + fadeEnd < boxWidth && fadeEnd < 0) {
								bonusTimer = boxWidth;
							} else {
								bonusTimer += fadeEnd;
							}
							if (bonusTimer == boxWidth) {
								blendMode = -1;
							}
							break;
						}
					} else if (scrolling && dialogCount == -1 == false) {
						dialogCount = (dialogStep += 1) * dialogTimer / 16;
						if (dialogCount > currentLabel.length()) {
							dialogCount = -1;
						}
						if (GameCanvas.findLastActiveKey() != -1 || InputManager.isReleased(KeyCodes.SELECT)) {
							dialogCount = -1;
						}
					} else {
						switch (activeEffect) {
						case 1:
							if (GameCanvas.frameReady) {
								choiceIndex = 0;
							} else if (isCellBlocked(2) || isCellBlocked(3)) {
								choiceIndex = (choiceIndex + 1) % 2;
							}
							break;
						}
						if (ammoSlots > 0) {
							boolean shouldClose = false;
							int ammo = ammoSlots;
							boolean savedBlink = blinkState;
							int kindB = ammo;
							int kindC = kindB;
							if (kindB == 100) {
								shouldClose = GameCanvas.findLastActiveKey() != -1;
							} else if (kindC != -1) {
								int mapped = 0;
								mapped = kindC == -1 ? -1 : kindB == 100 ? 0 : 6 + kindB;
								shouldClose = GameCanvas.isKeyHeld(mapped) || savedBlink && GameCanvas.isKeyHeld(mapKeyCode(mapped));
							}
							if (shouldClose || InputManager.isReleased(KeyCodes.SELECT)) {
								activeEffect = -1;
								notifyEvent(0, 22, false);
							}
						} else {
							if (idleTimer > 0) {
								--idleTimer;
							}
							if (idleTimer == 0) {
								activeEffect = -1;
							}
						}
					}
					if ((dialogFlags & 65536) != 0) {
						GameCanvas.clearKeys();
					}
					if ((dialogFlags & 65536) != 0) {
						InputManager.update();
					}
				}
				handleState(1);
				if (!blockingFlag && GameCanvas.runState != -1) {
					handleState(2);
				}
				if (blinkToggle && buttonSprites[0] != null) {
					drawTextLine(0, 0, "*", 780, 20, 3);
				}
				Graphics graphics = GameCanvas.screenGraphics;
				if (activeEffect != -1) {
					short titleColor = lineBuffer[0];
					int boxLeft1 = boxLeft;
					int boxTop1 = boxTop;
					int boxHeight1 = boxHeight;
					int boxWidth1 = boxWidth;
					switch (blendMode) {
					case 0:
						boxHeight1 = attackCooldown;
						break;
					case 1:
						boxWidth1 = bonusTimer;
					}
					alignPoint(boxLeft1, boxTop1, boxWidth1, boxHeight1, bottomMargin, false);
					int lineY = colorRamp[1];
					if ((bottomMargin & 32) != 0) {
						lineY -= 16;
					}
					if ((dialogFlags & 8) != 0) {
						drawPanel(graphics, 0, lineY, 800, boxHeight1, 0, clearColor);
					}
					alignPoint(25 + animX, lineY, boxX, boxHeightExtra, boxTextFlags, true);
					int textX = colorRamp[0];
					int textY = colorRamp[1];
					if ((boxTextFlags & 32) != 0) {
						textY -= 16;
					}
					textY += 10;
					if (backButton != null) {
						backButton.setPosition(0 + animY, lineY + (boxHeight >> 1));
						backButton.render();
						backButton.advance(GameCanvas.frameDelta);
					}
					if (headerText != null) {
						activeSprite.setStyle(fontStyle);
						activeSprite.drawLines(graphics, headerText, colBuffer, 0 + (boxWidth1 >> 1), textY, 0, -1, 17, -1);
						textY += leftLimit + 20;
					}
					if (currentLabel != null) {
						smallFont.setStyle(0);
						smallFont.drawLines(graphics, currentLabel, lineBuffer, textX, textY, 0, titleColor, boxTextFlags, dialogCount);
						smallFont.setStyle(0);
					}
					switch (activeEffect) {
					case 1:
						int centerX = 0 + (boxWidth >> 1);
						int rowY = textY + (boxHeightExtra + 20);
						for (int idx = 0; idx < 2; ++idx) {
							int itemX = idx == 0 ? centerX - boxWidth / 5 : centerX + boxWidth / 5;
							smallFont.setStyle(idx == choiceIndex ? 2 : 0);
							smallFont.drawTextAt(graphics, getString(idx == 0 ? 6 : 7), itemX, rowY, 17, -1);
							smallFont.setStyle(0);
							if (idx == choiceIndex) {
								((SoundManager) null).setPosition(itemX - TextMetrics.getTextWidth() / 2 - 2, rowY + (bottomLimit - smallFont.getWidth() >> 1));
								((SoundManager) null).render();
								((SoundManager) null).advance(GameCanvas.frameDelta);
							}
						}
					}
					if (ammoSlots == 5) {
						confirmButton.setPosition(800, lineY + boxHeight1);
						confirmButton.render();
						confirmButton.advance(GameCanvas.frameDelta);
					}
				}
				if ((!hasSelection() || !hasSelection2() || gameState == 2) && !cameraLocked) {
					drawSoftKeys(GameCanvas.screenGraphics);
				}
			}
			if (hudVisible) {
				handleState(3);
				hudVisible = false;
				musicOn = true;
				countdownC = bonusX;
				bonusX = lastSelection;
				lastSelection = -1;
			}
			bonusY += 1;
			cursorX2 += GameCanvas.frameDelta;
			SoundManager.startThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Touch coordinates are rotated into the landscape frame.
	@Override
	protected final void pointerDragged(int x, int y) {
		InputManager.onDrag(y, 480 - x);
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		InputManager.onPress(y, 480 - x);
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		InputManager.onRelease(y, 480 - x);
	}

	@Override
	public final void sizeChanged(int width, int height) {
	}
}
