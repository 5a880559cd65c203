import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state machine for menus, loading, help and level flow. handleState runs the branch chosen
 * by bonusX with an event code: 0 sets the state up, 1 handles input and per-frame work, 2 draws
 * to screenGraphics, 3 stores or drops what the state held.
 */
public final class GameScreen extends GameCanvas implements Layout {
    static int viewLeft;
    private static boolean fullScreenFlag;
    static int viewTop;
    private static boolean hudVisible2;
    private static boolean menuOpen;
    private static boolean glideFlag;
    private static boolean flagD2;
    private static int[] levelData;
    private static int[] levelCols;
    private static int[] levelRows;
    private static int menuTimer;
    private static int shakeTimer;
    private static boolean resumeGame;
    private static int comboCount;
    private static int bonusTimer;
    private static int flashTimer;
    private static int waveIndex;
    private static boolean soundLoaded;
    private static boolean musicLoaded;
    private static int spawnTimer;
    private static boolean hintShown;
    private static int levelSelection;
    private static boolean dirty;
    public static World world;
    static String infoText;
    public static Unit hero;
    public static Sprite[] sprites;
    private static Image[] bannerImages;
    private static int countdownC;
    private static int currentState;
    private static int phase2;
    private static int runTimer;
    /**
     * Number of loading steps for the current load mode; state 5 counts runTimer up to it.
     */
    private static int fontSize;
    /**
     * Load mode for the next entry into state 5, copied to phase2 there: 0 runs the long asset
     * list, 1 calls loadLevelStep each step, 2 and 3 reload level data, objects and graphics.
     */
    private static int entryMode;
    /**
     * State that state 5 switches to once loading finishes; set back to -1 after use.
     */
    private static int arrowCount;
    private static boolean creditsMode;
    /**
     * Look of the loading screen: 0 draws the title and a plain bar. Any other value draws a tip
     * text and a sprite bar, then waits for a key before leaving.
     */
    private static int bulletCount;
    private static int currentItem;
    private static int actionIndex;
    private static int cursorIndex;
    private static int scrollTop;
    private static int itemCount;
    private static int visibleRows;
    private static int menuContext;
    private static String currentMessage;
    public static boolean idleFlag;
    /**
     * Index 8 holds the count of unlocked levels. The level menu keeps that many entries, and
     * finishing a level raises it by one.
     */
    private static byte[] saveData;
    public static Sprite[] buttonSprites;
    private static int focusIndex;
    private static int scrollY;
    private static Sprite cursorSprite;
    private static String hintText;
    private static int cursorStep;
    private static String dialogText;
    private static SoundManager secondaryPage;
    private static long startTime;
    private static String titleText;
    private static short[] wrappedLines;
    private static int[][] levelObjects;
    private static String helpTitle;
    private static int[][] recordTable;
    private static SoundManager commandMenu;
    /**
     * Per-slot request bits for prepareSlot: 0x1 or 0x4 asks for a load, 0x2 or 0x8 for a release.
     * There are 37 slots, matching findNextSlot's bound.
     */
    private static byte[] entryStates;
    private static int[][] hitBoxes;
    private static SoundManager overlayAnim;
    static boolean tutorialShown;
    public static boolean exitRequested;
    private static SoundManager cursorAnim;
    private static SoundManager effectAnim;
    public static boolean paused;
    public static int levelIndex;
    private static int[] positions;
    public static int frameCount;
    private static boolean creditsShown;
    private static int[] eventQueue;
    private static boolean gameOver;
    private static int[] eventTimes;
    private static boolean blinkOn;
    private static int[] eventArgs;
    static int layoutMode;
    public static int bonusX;
    public static int bonusY;
    public static int cursorX2;
    public static int cursorY2;
    private static boolean keyLocked;
    public static boolean debugMode2 = true;
    private static int lastKey = -1;
    private static int highScore = 0;
    private static boolean helpOpen = false;
    private static SoundManager aboutButton = null;
    public static int lastZoneType = -1;
    public static int difficulty = 1;
    private static int unlockedDifficulty = 0;
    private static SoundManager menuPage = null;
    private static boolean redrawMenu;
    private static int[] cursorTable;
    private static boolean dialogClosed;
    /**
     * Saved cursor per menu, written on exit (event 3): [0] main, [1] options, [3] pause, [5]
     * level select, [6] difficulty. [2] is set before a toggle menu opens: 0 when the current
     * value is true, else 1.
     */
    private static int[] choiceValues;
    /**
     * Entries of the open menu. The low 28 bits are the item id; the top bit marks an item that
     * some menus will not pick on tap.
     */
    private static int[] menuItems;
    private static int pulseFrame;
    private static int[] mainMenuItems;
    private static int[] levelMenuItems;
    private static int itemTotal;
    private static int[] pauseMenuItems;
    private static int[] toggleMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] optionsMenuItems;
    public static boolean demoMode;
    private static boolean resumePending;
    private static boolean canSave;
    private static boolean unlockAllCheat;
    private static long pressStartTime;
    private static boolean pressActive;
    private static long pressDuration;
    private static int[][] helpPages;
    private static boolean extraRequested;
    private static int cacheSlot;
    private static int[] cacheSizes;
    static int highlightKey;
    private static int counter;
    private static boolean autoRun;

    /**
     * Maps highlightKey to a cursorStep and flips autoRun on each call; a negative key resets both
     * through closeRecords. Keys other than 5, 6 and 17 leave cursorStep unchanged.
     */
    public static void updateHighlight() {
        if (highlightKey < 0) {
            closeRecords();
        } else {
            switch (highlightKey) {
                case 5: cursorStep = 4; break;
                case 6: cursorStep = 0; break;
                case 17: cursorStep = 8; break;
                default: break;
            }
            // toggles on every other call
            if (counter % 2 == 0) {
                autoRun = true;
            } else {
                autoRun = false;
            }
            counter++;
        }
    }

    private static boolean isReady() {
        return canSave;
    }

    /**
     * Works on one slot's request bits and returns true once nothing is left to do for it. A load
     * request returns false on the call that loads. It returns true on a later call, once the bits
     * are cleared or hasSound reports the sound. If loadSound throws, bit 0x1 stays set and the
     * next call retries. A release request returns true even if releaseSound throws. When both
     * kinds of bits are set, the load branch wins; bits outside 0xf on their own give false.
     */
    private static boolean prepareSlot(int i) {
        boolean done = false;
        if (entryStates[i] == 0) {
            done = true;
        } else if ((entryStates[i] & 0x5) != 0) {
            if (SoundManager.hasSound(i)) {
                done = true;
            } else {
                try {
                    SoundManager.loadSound("/20", i);
                    // Only bit 0x1 is cleared, so a set 0x4 keeps the slot in this branch.
                    entryStates[i] = (byte) (entryStates[i] & ~0x1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                done = false;
            }
        } else if ((entryStates[i] & 0xa) != 0) {
            if (!SoundManager.hasSound(i)) {
                done = true;
            } else {
                try {
                    SoundManager.releaseSound(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                done = true;
            }
        }
        return done;
    }

    /**
     * Puts the highlight back to its start. Since counter is 0, the next updateHighlight with a
     * key sets autoRun true.
     */
    public static void closeRecords() {
        counter = 0;
        autoRun = false;
        cursorStep = -1;
    }

    /**
     * True when focusIndex is the last of itemTotal entries; state 25 sets focusIndex to the level
     * just finished.
     */
    private static boolean isLastIndex() {
        return focusIndex == itemTotal - 1;
    }

    /**
     * Index 0 to 6 maps to an id; anything else gives -1.
     */
    private static int mapIndexToId(int idx) {
        int res;
        switch (idx) {
            case 0: res = 8; break;
            case 1: res = 14; break;
            case 2: res = 10; break;
            case 3: res = 12; break;
            case 4: res = 11; break;
            case 5: res = 18; break;
            case 6: res = 19; break;
            default: res = -1; break;
        }
        return res;
    }

    /**
     * Returns the first slot from start on with any request bits, or -1. A start of 37 or more
     * gives -1; a negative start throws ArrayIndexOutOfBoundsException.
     */
    private static int findNextSlot(int start) {
        for (int i = start; i < 37; ++i) {
            if (entryStates[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the new state and clears pending keys, so a press is not carried into the next
     * state.
     */
    private static void setState(int state) {
        currentState = state;
        fullScreenFlag = true;
        // creditsShown makes the help screen go back to state 7 and draw the title behind it.
        if (state == 7) {
            helpOpen = true;
            creditsShown = true;
        }
        GameCanvas.clearKeys();
    }

    private void handleState(int event) {
        switch (bonusX) {
            case 1: {
                if (event == 0) {
                    initSaveData();
                    GameCanvas.loadStage("/1", 0, 1);

                    // 37 request slots; findNextSlot scans the same range.
                    entryStates = new byte[37];
                    // Two caches are made, so cacheSizes needs at least two entries.
                    ResourceCache.initCacheArrays(2);
                    for (int i = 0; i < 2; ++i) {
                        ResourceCache.initCache(i, cacheSizes[i]);
                    }

                    GameCanvas.setEncoding("UTF-8");

                    bannerImages = new Image[3];
                    sprites = new Sprite[16];
                    buttonSprites = new Sprite[2];

                    idleFlag = false;

                    // getAppProperty gives null when the attribute is absent, and "1".equals(null)
                    // is false. Only an exact "1" turns debugMode2 on.
                    debugMode2 = "1".equals(GameCanvas.midlet.getAppProperty("HAS-BLOOD"));
                }

                if (event == 1) {
                    setState(2);
                }
                break;
            }
            case 2: {
                if (event == 0) {
                    setStatusText("/4");
                    sprites[1] = loadSprite(1, true);
                    sprites[2] = loadSprite(2, true);

                    hintText = null;
                    GameCanvas.releaseResources();

                    try {
                        // A failed sprite sheet load is ignored and setup goes on.
                        GameCanvas.loadSpriteSheet("/2", 1, 0);
                    } catch (Exception e) {
                    }
                    setStatusText("/3");
                    initButtons();
                    hintText = null;
                    GameCanvas.releaseResources();

                    aboutButton = new SoundManager(sprites[1], 0, 0);
                    aboutButton.setSequence(0, -1);
                    aboutButton.setPosition(400, 240);
                    // menuContext is reused as a marker here; 66 means the second splash animation
                    // has been created.
                    menuContext = 0;
                    cursorX2 = 0;
                }

                if (event == 1) {
                    // cursorX2 starts at 0 on entry. Past 9950, loading starts with the title look
                    // (bulletCount 0), the full asset list (entryMode 0) and state 4 as target.
                    if (cursorX2 > 9950) {
                        arrowCount = 4;
                        bulletCount = 0;
                        entryMode = 0;
                        setState(5);
                    }
                }

                if (event == 2) {
                    if (cursorX2 < 5050) {
                        GameCanvas.setColor(0x000000);
                        GameCanvas.fillScreenRect(0, 0, 800, 480);
                        aboutButton.advance(GameCanvas.frameDelta);
                        aboutButton.render();
                    } else if (cursorX2 >= 5050) {
                        GameCanvas.setColor(0xff000000);
                        GameCanvas.fillScreenRect(0, 0, 800, 480);
                        if (menuContext != 66) {
                            menuContext = 66;
                            aboutButton = new SoundManager(sprites[2], 0, 0);
                            aboutButton.setSequence(0, -1);
                            aboutButton.setPosition(400, 240);
                        }
                        aboutButton.advance(GameCanvas.frameDelta);
                        aboutButton.render();
                    }
                }

                // Drops the splash sprites so they can be collected.
                if (event == 3) {
                    aboutButton = null;
                    sprites[1] = null;
                    sprites[2] = null;
                }
                break;
            }
            case 4: {
                if (event == 0) {
                    setFocus(-1, -1, false);
                    if (countdownC == 5 || countdownC == 17) {
                        startGame(9, 0, false);
                    }

                    InputManager.setSoftKeys(6);
                }

                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (currentItem == 9) {
                            setMuted(actionIndex ==  1);
                            if (dirty) {
                                notifyEvent(0, 5, true);
                            }
                        }
                    } else if (isCellBlocked(4) || InputManager.isClicked(TouchZones.fullScreen)) {
                        choiceValues[0] = 0;
                        setState(7);
                    }
                    GameCanvas.clearKeys();
                    InputManager.update();
                }

                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);

                    if (!isBusy()) {
                        drawHint(420);
                    }
                }
                break;
            }

            case 5: {
                if (event == 0) {
                    if (countdownC == 7 || countdownC == 8 || countdownC == 15) {
                        sprites[0] = null;
                    }

                    // A pending level choice is applied once, then cleared.
                    if (lastKey != -1) {
                        setLevel(lastKey);
                        lastKey = -1;
                    }

                    setFocus(-1, -1, false);

                    int mode = entryMode;
                    menuOpen = false;
                    hudVisible2 = true;
                    runTimer = 0;

                    phase2 = mode;

                    // Any other mode leaves fontSize and creditsShown as they were.
                    switch (phase2) {
                        case 0: {
                            fontSize = 27;
                            creditsShown = true;
                            break;
                        }
                        case 1: {
                            Unit.countB = 0;
                            fontSize = 56;
                            creditsShown = false;
                            break;
                        }
                        case 2: {
                            fontSize = 5;
                            // creditsShown follows whether the target is state 7 or 8.
                            creditsShown = arrowCount == 8 || arrowCount == 7;
                            break;
                        }
                        default:
                            break;
                    }

                    glideFlag = true;
                    flagD2 = true;
                    resetState();
                    flushIfDirty(0);
                    restoreTiles();
                    setStatusText("/4");
                    sprites[4] = loadSprite(4, true);

                    menuPage = new SoundManager(sprites[4], 0, 0);
                    menuPage.setSequence(0, -1);

                    resetCache();
                    // bulletCount 0 keeps the title. Values 1 and 3 pick a tip string from
                    // randomRange(115, 120), wrapped to 780 px. Other values keep the previous
                    // dialogText.
                    if (bulletCount == 0) {
                        ensureSprite();
                    } else if (bulletCount == 1) {
                        int rnd = GameCanvas.randomRange(115, 120);
                        dialogText = buttonSprites[1].wrapText(getString(rnd), 780);
                    } else if (bulletCount == 3) {
                        int rnd = GameCanvas.randomRange(115, 120);
                        dialogText = buttonSprites[1].wrapText(getString(rnd), 780);
                    }

                    InputManager.reset();
                    InputManager.resetTouch();
                }

                if (event == 3) {
                    // Defaults for a later entry into state 5: the tip look and entryMode 4. Mode
                    // 4 matches no load branch, so only the step counter runs.
                    bulletCount = 3;
                    entryMode = 4;

                    if (currentState != 18 && GameCanvas.isOverlayActive()) {
                        GameCanvas.releaseViewState();
                        GameCanvas.clearPressed();
                    }
                    menuPage = null;
                    clearSprite(4);
                }

                if (event == 1) {
                    // loading runs one step per frame
                    if (phase2 == 0) {
                        // runTimer 0 and the steps with no case (15, 18, 23 to 25) are idle frames
                        // that only advance the bar.
                        switch (runTimer) {
                            case 1: {
                                setStatusText("/3");
                                break;
                            }
                            case 2: {
                                initButtons();
                                break;
                            }
                            case 3: {
                                resetCache();
                                break;
                            }
                            case 4: {
                                loadTiles();
                                break;
                            }
                            case 5: {
                                ensureSprite();
                                break;
                            }
                            case 6: {
                                int region = ScreenHelper.getRegion();
                                int titleId = -1;
                                if (region == 0) {
                                    titleId = 29;
                                } else if (region == 1) {
                                    titleId = 30;
                                } else if (region == 2) {
                                    titleId = 31;
                                }

                                // Regions 0, 1 and 2 take title strings 29, 30 and 31; any other
                                // region gets no banner.
                                if (titleId > 0) {
                                    setStatusText("/5");
                                    buttonSprites[0].loadGlyphs(getString(titleId).toUpperCase());

                                    // The banner image index is 1 when getTextWidth() exceeds 100,
                                    // else 0.
                                    byte[] imageData = GameCanvas.loadBytes(ResourceCache.getTextWidth() > 100 ? 1 : 0);
                                    bannerImages[0] = Image.createImage(imageData, 0, imageData.length);

                                    bannerImages[0] = ImageUtil.resize(bannerImages[0], bannerImages[0].getWidth(),
                                            bannerImages[0].getHeight());
                                    resetCache();
                                }
                                break;
                            }
                            case 7: {
                                setStatusText("/4");
                                break;
                            }
                            case 8: {
                                sprites[14] = loadSprite(14, true);
                                InputManager.setSprite(sprites[14]);
                                sprites[3] = loadSprite(3, false);
                                break;
                            }
                            case 9: {
                                sprites[9] = loadSprite(9, false);
                                applySpriteOp(sprites[9], 1, 1, -1, -1);
                                break;
                            }
                            case 10: {
                                sprites[5] = loadSprite(5, false);
                                break;
                            }
                            case 11: {
                                sprites[12] = loadSprite(12, false);
                                applySpriteOp(sprites[12], 0, 1, -1, -1);
                                break;
                            }
                            case 12: {
                                sprites[6] = loadSprite(6, true);
                                break;
                            }
                            case 13: {
                                sprites[13] = loadSprite(13, false);
                                applySpriteOp(sprites[13], 1, 1, -1, -1);
                                clearDisplay(sprites[13]);
                                commandMenu = new SoundManager(sprites[13], 0, 0);
                                Unit.loadHotkey();
                                break;
                            }
                            case 14: {
                                sprites[11] = loadSprite(11, false);
                                applySpriteOp(sprites[11], 0, 1, -1, -1);
                                clearDisplayItem(sprites[11], 0);
                                break;
                            }
                            case 16: {
                                sprites[7] = loadSprite(7, true);
                                break;
                            }
                            case 17: {
                                sprites[8] = loadSprite(8, true);
                                break;
                            }
                            case 19: {
                                // cacheSlot is reset before buildStrings runs.
                                cacheSlot = -1;
                                sprites[10] = loadSprite(10, false);
                                buildStrings();
                                break;
                            }
                            case 20: {
                                resetCache();
                                break;
                            }
                            case 21: {
                                ensureImages();
                                break;
                            }
                            case 22: {
                                secondaryPage = new SoundManager(sprites[13], 0, 0);
                                secondaryPage.setSequence(1, 1);
                                // Jumps ahead. With the increment below, the next frame runs step
                                // 24, so step 23 never runs.
                                runTimer = 23;
                                break;
                            }
                            case 26: {
                                // 24 entries, but only 0 to 19 are set here; the rest stay 0
                                // because Java zero-fills new arrays.
                                cursorTable = new int[24];
                                cursorTable[0] = 0;
                                cursorTable[1] = 21;
                                cursorTable[2] = 32;
                                cursorTable[3] = 23;
                                cursorTable[4] = 24;
                                cursorTable[5] = 25;
                                cursorTable[6] = 0;
                                cursorTable[7] = 0;
                                cursorTable[8] = 21;
                                cursorTable[9] = 0;
                                cursorTable[10] = 23;
                                cursorTable[11] = 25;
                                cursorTable[12] = 24;
                                cursorTable[13] = 0;
                                cursorTable[14] = 32;
                                cursorTable[15] = 0;
                                cursorTable[16] = 0;
                                cursorTable[17] = 0;
                                cursorTable[18] = 25;
                                cursorTable[19] = 26;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (phase2 == 1) {
                        loadLevelStep(runTimer);
                    } else if (phase2 == 2 || phase2 == 3) {
                        int stage = runTimer;
                        // The flag is 1 when the target is state 7, 8 or 28. Only then do steps 2
                        // to 4 also reload the sprite, the images and the help flags.
                        int ambigious = arrowCount != 7 && arrowCount != 8 ? 0 : 1;
                        if (arrowCount == 28) {
                            ambigious = 1;
                        }

                        switch (stage) {
                            case 0:
                                // Drops the old level arrays before loading, so both copies are
                                // not held at once.
                                levelData = null;
                                levelCols = null;
                                levelRows = null;
                                levelObjects = null;
                                loadLevelData();
                                break;
                            case 1:
                                loadLevelObjects();
                                break;
                            case 2:
                                loadLevelGraphics();
                                if (ambigious != 0) {
                                    ensureSprite();
                                }
                                break;
                            case 3:
                                if (ambigious != 0) {
                                    helpOpen = true;
                                    idleFlag = false;
                                }
                                break;
                            case 4:
                                if (ambigious != 0) {
                                    ensureImages();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // runTimer stops advancing once menuOpen is set, so the flush, restore and gc
                    // below run once per load.
                    if (!menuOpen) {
                        runTimer++;
                        if (runTimer >= fontSize) {
                            menuOpen = true;
                            Sprite.flushCache(50);

                            // A resumed level load restores saved state after the last step, then
                            // rebuilds the collision map.
                            if (phase2 == 1 && resumePending) {
                                restoreState();
                                buildCollisionMap();
                            }

                            System.gc();
                        }
                    }

                    if (menuOpen) {
                        if (hudVisible2 && menuOpen) {
                            // outside the title flow, wait for a key before leaving the loading screen
                            if (bulletCount != 0 && !GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(5)
                                    && !InputManager.isReleased(TouchZones.fullScreen)) {
                                // Set on every waiting frame: 10 when the target is state 18, else
                                // 0.
                                if (arrowCount == 18) {
                                    highScore = 10;
                                } else {
                                    highScore = 0;
                                }
                                GameCanvas.clearKeys();
                            } else {
                                // Leaves once. hudVisible2 false stops this block, and arrowCount
                                // -1 marks that no target is pending.
                                setState(arrowCount);
                                hudVisible2 = false;
                                arrowCount = -1;
                                GameCanvas.clearKeys();
                            }
                        } else {
                            GameCanvas.clearKeys();
                        }
                    }

                    InputManager.update();
                }

                if (event == 2 && glideFlag) {
                    GameCanvas.setClipRect(0, 0, 800, 480);
                    if (bulletCount == 0) {
                        drawTitle(GameCanvas.screenGraphics);
                    } else {
                        if (flagD2) {
                            GameCanvas.setColor(3104555);
                            GameCanvas.fillScreenRect(0, 0, 800, 480);
                        }
                        sprites[4].drawFrameTransformed(GameCanvas.screenGraphics, 14, 400, 260, 0, 0, 0);
                        menuPage.setPosition(400, 4);
                        menuPage.advance(GameCanvas.frameDelta);
                        menuPage.render();
                        drawShade(GameCanvas.screenGraphics, 0, 160, 800, 160, 0, -1811939328);
                        drawText(1, 0, dialogText, 400, 240, 3);
                        if (menuOpen) {
                            drawHint(440);
                        }
                    }
                    if (glideFlag && !menuOpen) {
                        if (bulletCount != 0) {
                            sprites[4].drawFrameTransformed(GameCanvas.screenGraphics, 1, 400, 460, 0, 0, 0);
                            // (800 - w >> 1) is (800 - w) >> 1, because minus binds tighter than
                            // shift; it is the left edge of the centred frame. The clip's right
                            // edge is that edge plus w * runTimer / fontSize. For example, w 400
                            // at step 28 of 56 gives 200 + 200 = 400.
                            GameCanvas.setClipRect(0, 0,
                                    (800 - sprites[4].getFrameWidth(1) >> 1) + sprites[4].getFrameWidth(1) * runTimer / fontSize,
                                    480);
                            sprites[4].drawFrameTransformed(GameCanvas.screenGraphics, 2, 400, 460, 0, 0, 0);
                            GameCanvas.setClipRect(0, 0, 800, 480);
                            // This break leaves the whole case, so the plain bar below is drawn
                            // only for the title look.
                            break;
                        }
                        GameCanvas.setColor(16777215);
                        GameCanvas.drawRect(200, 440, 400, 10);
                        // Bar width is 400 * runTimer / fontSize, clamped to 400. For example,
                        // step 9 of 27 gives 133 px.
                        int progress = 400 * runTimer / fontSize;
                        int barWidth = progress > 400 ? 400 : progress;
                        GameCanvas.setColor(16711680);
                        GameCanvas.fillScreenRect(201, 440, barWidth - 2, 9);
                    }
                }
                break;
            }
            case 7: {
                if (event == 0) {
                    initSaveData();
                    resumePending = false;
                    setFocus(-1, -1, false);
                    buildMenu(0, mainMenuItems, 3);
                    menuTimer = 0;
                    // Item 55 is flagged when lastZoneType is below 0, otherwise item 167.
                    setItemFlag(lastZoneType < 0 ? 55 : 167, true);
                    int region = ScreenHelper.getRegion();
                    // Region -1 flags item 29; regions 1 and 2 put string 30 or 31 in its place;
                    // region 0 keeps it.
                    if (region != 0) {
                        if (region == -1) {
                            setItemFlag(29, true);
                        } else if (region == 1) {
                            replaceItem(29, 30);
                        } else if (region == 2) {
                            replaceItem(29, 31);
                        }
                    }
                    helpOpen = true;
                    // Sound 5 is skipped when countdownC is 20 or 14.
                    if (countdownC == 20 || countdownC == 14) {
                        helpOpen = false;
                    }
                    if (helpOpen) {
                        playSound(5, true);
                        helpOpen = false;
                    }
                    GameCanvas.clearKeys();
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.mainMenu, 111, 100, 3);
                    InputManager.setSoftKeys(6);
                }
                if (event == 3) {
                    choiceValues[0] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (actionIndex == 1) {
                            switch (currentItem) {
                                case 20:
                                    GameCanvas.exitApp();
                                    break;
                                case 23:
                                    resetProgress(false);
                                    choiceValues[6] = 1;
                                    menuContext = 0;
                                    setState(15);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // holding the corner for over three seconds toggles unlocking all levels
                        if (InputManager.isPressed(TouchZones.cheatCorner) && !pressActive) {
                            pressActive = true;
                            pressStartTime = System.currentTimeMillis();
                        }
                        if (InputManager.isReleased(TouchZones.cheatCorner) && pressActive) {
                            pressDuration = System.currentTimeMillis() - pressStartTime;
                            pressActive = false;
                        }
                        // pressDuration is only measured on release, so the toggle happens after
                        // letting go. Zeroing both times keeps one hold from toggling twice.
                        if (pressDuration > 3000L) {
                            unlockAllCheat = !unlockAllCheat;
                            pressStartTime = 0L;
                            pressDuration = 0L;
                        } else if (unlockAllCheat) {
                            // While the toggle is on, this runs every frame and sets the unlocked
                            // count to itemTotal, stored as a byte.
                            unlockAllLevels();
                            saveData[8] = (byte) itemTotal;
                        }
                        updateMenu();
                        // items flagged with the high bit cannot be picked
                        if (isCellBlocked(5) || isCellBlocked(4) || InputManager.isItemTapped(cursorIndex - scrollTop)
                                && (menuItems[cursorIndex] & 0x80000000) != Integer.MIN_VALUE) {
                            playEffect(22);
                            // The mask drops the flag bits and keeps the 28-bit id.
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 26:
                                    // With difficulty -1, the difficulty menu opens first with
                                    // menuContext 1, and from there goes on to level select.
                                    if (difficulty == -1) {
                                        choiceValues[6] = 1;
                                        menuContext = 1;
                                        setState(15);
                                        break;
                                    }
                                    choiceValues[5] = 0;
                                    setState(8);
                                    break;
                                case 27:
                                    // When lastZoneType is -1, the difficulty menu opens with
                                    // menuContext 0, and from there starts a new game.
                                    if (lastZoneType == -1) {
                                        choiceValues[6] = 1;
                                        menuContext = 0;
                                        setState(15);
                                        break;
                                    }
                                    startGame(23, 0, true);
                                    break;
                                case 29:
                                case 30:
                                case 31:
                                    setState(28);
                                    break;
                                case 33:
                                    choiceValues[1] = 0;
                                    setState(9);
                                    break;
                                case 34:
                                    setState(14);
                                    break;
                                case 36:
                                    setState(20);
                                    break;
                                case 39:
                                    startGame(20, 0, true);
                                    break;
                                case 55:
                                    setLevel(lastZoneType);
                                    resumeLevel();
                                    break;
                                case 167:
                                    difficulty = 1;
                                    resumeGame = true;
                                    beginGame();
                                    break;
                                case 172:
                                    extraRequested = true;
                                    setState(28);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    InputManager.update();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        buttonSprites[0].setPalette(0);
                        buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(24), 400, 33, 3);
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        drawMenu(GameCanvas.screenGraphics, 248);
                        InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 8: {
                if (event == 0) {
                    setFocus(-1, 2, false);
                    pulseFrame = -999;
                    if (difficulty == -1) {
                        // A difficulty of -1 becomes 0 here.
                        difficulty++;
                    }
                    levelSelection = choiceValues[5];
                    itemCount = itemTotal;
                    buildMenu(5, levelMenuItems, 3);
                    // drop the levels that are not unlocked yet
                    for (int i = saveData[8]; i < itemTotal; i++) {
                        byte firstLocked = saveData[8];
                        int removed = 0;
                        for (int k = 0; k < itemCount; k++) {
                            if (k == firstLocked) {
                                menuItems[k] |= 0x80000000;
                                removed = 1;
                            }
                            if (removed != 0) {
                                menuItems[k] = menuItems[k + 1];
                            }
                        }
                        if (removed != 0) {
                            itemCount--;
                            // Keeps the cursor inside the shortened list and scrolls so it stays
                            // within the visible rows.
                            if (cursorIndex > itemCount) {
                                cursorIndex = 0;
                            }
                            if (cursorIndex > visibleRows - 1) {
                                scrollTop = cursorIndex - (visibleRows - 1);
                            }
                        }
                    }
                    // With a single level, the cursor starts unset (-1).
                    if (itemCount == 1) {
                        cursorIndex = -1;
                    }
                    InputManager.reset();
                    // Buttons are centred on y 261 at 100 px per row. For example, 3 rows start at
                    // 111 and 1 row at 211.
                    int top = 261 - 100 * GameCanvas.min(itemCount, 3) / 2;
                    InputManager.addButtons(TouchZones.levelMenu, top, 100, GameCanvas.min(itemCount, 3));
                }
                if (event == 3) {
                    choiceValues[5] = levelSelection;
                }
                if (event == 1) {
                    int previous = levelSelection;
                    updateMenu();
                    if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                        if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playEffect(22);
                            setState(countdownC);
                        }
                    } else {
                        playEffect(22);
                        setLevel(cursorIndex);
                        lastKey = -1;
                        resetState();
                        resumePending = false;
                        // Level entry uses the tip look (1), gameplay state 18 as target and load
                        // mode 1 (56 steps).
                        bulletCount = 1;
                        arrowCount = 18;
                        entryMode = 1;
                        setState(5);
                    }
                    if (previous != levelSelection) {
                        setFocus(0, 2, false);
                    }
                    InputManager.update();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                    buttonSprites[0].setPalette(0);
                    buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(26), 400, 33, 3);
                    drawMenu(GameCanvas.screenGraphics, 248);
                    GameCanvas.setClipRect(0, 0, 800, 480);
                    // bonusY % 12 >> 1 gives 0 to 5. Folding values above 2 yields 0, 1, 2, 3, 2,
                    // 1, a triangle wave over 12 ticks of bonusY.
                    int pulse = bonusY % 12 >> 1;
                    if (pulse > 2) {
                        pulse = 6 - pulse;
                    }
                    if (pulseFrame == -999) {
                        pulseFrame = pulse;
                    }
                    pulseFrame = pulse;
                    if (itemCount == 1 && !InputManager.isItemActive(0)) {
                        cursorIndex = -1;
                        break;
                    }
                    InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 9: {
                if (event == 0) {
                    buildMenu(1, optionsMenuItems, 3);
                    setFocus(-1, 2, false);
                    if (lastZoneType == -1) {
                        setItemFlag(48, false);
                    }
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.optionsMenu, 113, 100, 3);
                }
                if (event == 3) {
                    choiceValues[1] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (currentItem == 51 && actionIndex == 1) {
                            resetProgress(true);
                            setItemFlag(48, false);
                            cursorIndex = 0;
                            scrollTop = 0;
                            showMessage(getString(52));
                        } else if (currentItem == 52) {
                            setState(4);
                        }
                    } else {
                        updateMenu();
                        // Unlike the main menu, a tapped item with the top bit set counts as no
                        // selection here and falls through to the back check.
                        if (!isCellBlocked(5) && !isCellBlocked(4) && (!InputManager.isItemTapped(cursorIndex - scrollTop)
                                || (menuItems[cursorIndex] & 0x80000000) == Integer.MIN_VALUE)) {
                            if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playEffect(22);
                                setState(7);
                            }
                        } else {
                            playEffect(22);
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 10:
                                    choiceValues[2] = dirty ? 0 : 1;
                                    menuContext = 1;
                                    setState(10);
                                    break;
                                case 41:
                                    choiceValues[6] = difficulty - 1;
                                    menuContext = 2;
                                    setState(15);
                                    break;
                                case 48:
                                    startGame(51, 0, true);
                                    break;
                                case 49:
                                    choiceValues[2] = isReady() ? 0 : 1;
                                    menuContext = 2;
                                    setState(10);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    InputManager.update();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        buttonSprites[0].setPalette(0);
                        buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(33), 400, 33, 3);
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        drawMenu(GameCanvas.screenGraphics, 248);
                        InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 10: {
                if (event == 0) {
                    buildMenu(2, toggleMenuItems, 3);
                    setFocus(-1, 2, false);
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.toggleMenu, 164, 100, 2);
                }
                if (event == 1) {
                    updateMenu();
                    if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                        if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playEffect(22);
                            setState(9);
                        }
                    } else {
                        // The entry with id 15 means on; any other entry means off.
                        boolean enabled = (menuItems[cursorIndex] & 0xfffffff) == 15;
                        switch (menuContext) {
                            case 1:
                                setMuted(enabled);
                                if (dirty) {
                                    playSound(5, true);
                                }
                                break;
                            case 2:
                                setVibration(enabled);
                                // The vibration choice is stored in setting 2 as 1 or 0, and
                                // turning it on vibrates once.
                                storeSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrate(300);
                                }
                                resetState();
                                break;
                            default:
                                break;
                        }
                        playEffect(22);
                        setState(9);
                    }
                    InputManager.update();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    buttonSprites[0].setPalette(0);
                    switch (menuContext) {
                        case 1:
                            buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(10), 400, 33, 3);
                            break;
                        case 2:
                            buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(49), 400, 33, 3);
                            break;
                        default:
                            break;
                    }
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                    drawMenu(GameCanvas.screenGraphics, 248);
                    InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 11: {
                if (event == 0) {
                    cursorIndex = 0;
                    buildMenu(3, pauseMenuItems, 3);
                    setFocus(-1, 2, false);
                    int row = 0;
                    boolean allEmpty;
                    // Looks for any record with a nonzero second column. An empty table counts as
                    // all empty, and then item 142 is flagged.
                    while (true) {
                        if (row >= recordTable.length) {
                            allEmpty = true;
                            break;
                        }
                        if (recordTable[row][1] != 0) {
                            allEmpty = false;
                            break;
                        }
                        row++;
                    }
                    if (allEmpty) {
                        setItemFlag(142, true);
                    }
                    updatePauseInfo();
                    // Channel 0 keeps playing only when countdownC is 12.
                    if (countdownC != 12) {
                        SoundManager.stopChannel(0);
                    }
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.pauseMenu, 106, 100, 3);
                    InputManager.setSoftKeys(6);
                }
                if (event == 3) {
                    choiceValues[3] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (actionIndex == 1) {
                            switch (currentItem) {
                                case 20:
                                    GameCanvas.exitApp();
                                    return;
                                case 58:
                                    choiceValues[0] = 0;
                                    bulletCount = 3;
                                    entryMode = 2;
                                    // Returns to the main menu through the loading screen: tip
                                    // look, data reload mode 2, target state 7.
                                    arrowCount = 7;
                                    setState(5);
                                    return;
                                case 164:
                                    resumePending = false;
                                    clearLevel(false);
                                    reloadLevel();
                                    setState(18);
                                    InputManager.reset();
                                    InputManager.resetTouch();
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        updateMenu();
                        if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                            if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playEffect(22);
                                setState(18);
                            }
                        } else {
                            playEffect(22);
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 25:
                                    startGame(58, 0, true);
                                    break;
                                case 33:
                                    choiceValues[1] = 0;
                                    setState(12);
                                    break;
                                case 34:
                                    setState(14);
                                    break;
                                case 39:
                                    startGame(20, 0, true);
                                    break;
                                case 56:
                                    // Zeroes the hero's state and timer for keys 5 and 6 before
                                    // play resumes, when the hero has key arrays.
                                    if (hero != null && hero.keyStates != null) {
                                        hero.keyStates[5] = 0;
                                        hero.keyStates[6] = 0;
                                        hero.keyTimers[5] = 0;
                                        hero.keyTimers[6] = 0;
                                    }
                                    setState(18);
                                    break;
                                case 57:
                                    startGame(164, 0, true);
                                    break;
                                case 142:
                                    setState(19);
                                    break;
                                default:
                                    break;
                            }
                        }
                        InputManager.update();
                    }
                }
                if (event == 2) {
                    drawGameScene();
                    if (!isBusy() && !fullScreenFlag) {
                        drawPauseMenu(GameCanvas.screenGraphics, 240);
                        InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 12: {
                if (event == 0) {
                    buildMenu(1, optionsMenuItems, 3);
                    setItemFlag(48, true);
                    setItemFlag(41, true);
                    setFocus(-1, 2, false);
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.pauseOptionsMenu, 155, 100, 2);
                }
                if (event == 3) {
                    choiceValues[1] = cursorIndex;
                }
                if (event == 1) {
                    updateMenu();
                    int key = GameCanvas.getKey();
                    // This menu reads raw key codes: 18, 5 and 11 select, and 19 goes back.
                    if (key != 18 && key != 5 && key != 11 && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                        if (key == 19 || InputManager.isClicked(TouchZones.backKey)) {
                            playEffect(22);
                            setState(11);
                        }
                    } else {
                        playEffect(22);
                        if ((menuItems[cursorIndex] & 0xfffffff) == 10) {
                            choiceValues[2] = dirty ? 0 : 1;
                            menuContext = 1;
                            setState(13);
                        } else if ((menuItems[cursorIndex] & 0xfffffff) == 49) {
                            choiceValues[2] = isReady() ? 0 : 1;
                            menuContext = 2;
                            setState(13);
                        }
                    }
                    InputManager.update();
                }
                // Redrawn only when redrawMenu is set or a full repaint is asked for.
                if (event == 2 && (redrawMenu || GameCanvas.fullRepaint)) {
                    drawGameScene();
                    redrawMenu = false;
                    drawPauseMenu(GameCanvas.screenGraphics, 240);
                    InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 13: {
                if (event == 0) {
                    buildMenu(2, toggleMenuItems, 3);
                    setFocus(-1, 2, false);
                    InputManager.reset();
                    InputManager.addButtons(TouchZones.pauseToggleMenu, 155, 100, 2);
                }
                if (event == 1) {
                    updateMenu();
                    if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                        if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playEffect(22);
                            setState(12);
                        }
                    } else {
                        boolean enabled = (menuItems[cursorIndex] & 0xfffffff) == 15;
                        switch (menuContext) {
                            case 1:
                                setMuted(enabled);
                                break;
                            case 2:
                                setVibration(enabled);
                                storeSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrate(300);
                                }
                                break;
                            default:
                                break;
                        }
                        playEffect(22);
                        setState(12);
                    }
                    InputManager.update();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawGameScene();
                    drawPauseMenu(GameCanvas.screenGraphics, 240);
                    buttonSprites[0].setPalette(2);
                    switch (menuContext) {
                        case 1:
                            buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(10), 400, 100, 17);
                            break;
                        case 2:
                            buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(49), 400, 100, 17);
                            break;
                        default:
                            break;
                    }
                    InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 14: {
                if (event == 0) {
                    setFocus(-1, 2, false);
                    cursorIndex = 0;
                    loadHelpPage(helpPages[cursorIndex]);
                    InputManager.reset();
                }
                if (event == 1) {
                    if (!isCellBlocked(6) && !InputManager.isClicked(TouchZones.backKey)) {
                        // Paging wraps at both ends.
                        if (isCellBlocked(2) || InputManager.isClicked(TouchZones.leftArrow)) {
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = helpPages.length - 1;
                            }
                            loadHelpPage(helpPages[cursorIndex]);
                            playEffect(21);
                        }
                        if (isCellBlocked(3) || InputManager.isClicked(TouchZones.rightArrow)) {
                            cursorIndex++;
                            if (cursorIndex > helpPages.length - 1) {
                                cursorIndex = 0;
                            }
                            loadHelpPage(helpPages[cursorIndex]);
                            playEffect(21);
                        }
                    } else {
                        playEffect(22);
                        setState(creditsShown ? 7 : 11);
                    }
                    InputManager.update();
                }
                if (event == 2) {
                    if (!creditsShown) {
                        drawGameScene();
                    }
                    Graphics gfx = GameCanvas.screenGraphics;
                    if (creditsShown) {
                        drawTitle(gfx);
                    }
                    drawShade(gfx, 0, 90, 800, 300, 0, -1811939328);
                    if (creditsShown) {
                        buttonSprites[0].drawString(gfx, getString(34), 400, 10, 17);
                    }
                    int lineHeight = buttonSprites[0].getLineHeight();
                    int top = lineHeight + 90;
                    buttonSprites[0].drawString(gfx, helpTitle, 400, top - 20, 3);
                    buttonSprites[1].setPalette(0);
                    buttonSprites[1].drawWrapped(gfx, infoText, wrappedLines, 10, top + lineHeight - 30, 0, -1, 20, -1);
                    if (InputManager.isPressed(TouchZones.leftArrow)) {
                        sprites[14].drawFrame(GameCanvas.screenGraphics, 46, 10, TouchZones.arrowY, 0);
                    } else {
                        sprites[14].drawFrame(GameCanvas.screenGraphics, 41, 10, TouchZones.arrowY, 0);
                    }
                    if (InputManager.isPressed(TouchZones.rightArrow)) {
                        sprites[14].drawFrame(GameCanvas.screenGraphics, 45, 645, TouchZones.arrowY, 0);
                    } else {
                        sprites[14].drawFrame(GameCanvas.screenGraphics, 40, 645, TouchZones.arrowY, 0);
                    }
                    // The page label is 1-based: index 0 of 5 pages shows "1/5".
                    buttonSprites[1].drawString(gfx,
                            new StringBuffer().append(cursorIndex + 1).append("/").append(helpPages.length).toString(), 400,
                            TouchZones.arrowY + 55, 3);
                    setFocus(-1, 2, false);
                    drawHelpOverlay(gfx);
                }
                break;
            }
            case 15: {
                if (event == 0) {
                    buildMenu(6, difficultyMenuItems, 3);
                    setFocus(-1, 2, false);
                    // Below unlockedDifficulty 1, item 44 is flagged and only two buttons are
                    // made.
                    if (unlockedDifficulty < 1) {
                        setItemFlag(44, false);
                    }
                    cursorIndex = difficulty;
                    InputManager.reset();
                    if (unlockedDifficulty < 1) {
                        InputManager.addButtons(TouchZones.difficultyMenu, 137, 100, 2);
                    } else {
                        InputManager.addButtons(TouchZones.difficultyMenu, 137, 100, 3);
                    }
                }
                if (event == 3) {
                    choiceValues[6] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                    } else {
                        updateMenu();
                        if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isItemTapped(cursorIndex - scrollTop)) {
                            if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playEffect(22);
                                if (menuContext == 2) {
                                    setState(9);
                                } else {
                                    setState(7);
                                }
                            }
                        } else {
                            playEffect(22);
                            // Ids 42, 43 and 44 map to difficulty 0, 1 and 2, so getString(42 +
                            // difficulty) names the chosen difficulty.
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 42:
                                    difficulty = 0;
                                    break;
                                case 43:
                                    difficulty = 1;
                                    break;
                                case 44:
                                    difficulty = 2;
                                    break;
                                default:
                                    break;
                            }
                            // menuContext 2 confirms with a message, 0 starts a new game, and 1
                            // goes on to level select.
                            if (menuContext == 2) {
                                resetState();
                                currentMessage = replaceToken(getString(47), "%s0", getString(42 + difficulty));
                                showMessage(currentMessage);
                            } else if (menuContext == 0) {
                                resumeGame = false;
                                beginGame();
                            } else if (menuContext == 1) {
                                choiceValues[5] = 0;
                                setState(8);
                            }
                        }
                        InputManager.update();
                    }
                }
                if (event == 2) {
                    drawTitle(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        buttonSprites[0].setPalette(0);
                        buttonSprites[0].drawString(GameCanvas.screenGraphics, getString(46), 400, 88, 3);
                        drawMenu(GameCanvas.screenGraphics, 273);
                        InputManager.draw(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 18: {
                handleGameplay(event);
                break;
            }
            case 19: {
                if (event == 0) {
                    setFocus(-1, 2, false);
                }
                if (event == 1) {
                    if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                        setState(11);
                    }
                    InputManager.update();
                }
                if (event == 2) {
                    drawGameScene();
                    drawRecords(GameCanvas.screenGraphics);
                }
                if (event == 3) {
                    playEffect(22);
                }
                break;
            }
            case 20: {
                if (event == 0) {
                    // In creditsMode the screen exits on OK instead of back.
                    creditsMode = countdownC == 25 || countdownC == 26;
                    String appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                    String template = getString(88);
                    // the text carries a {V} placeholder for the version
                    int indexOf = template.indexOf("{V}");
                    StringBuffer buffer = new StringBuffer(5000);
                    // indexOf > 0 skips a placeholder at position 0, which is then shown as is. If
                    // MIDlet-Version is absent, append(null) writes "null".
                    if (indexOf > 0) {
                        buffer.append(template.substring(0, indexOf)).append(appProperty)
                                .append(template.substring(indexOf + 3, template.length())).append('\n');
                    } else {
                        buffer.append(template);
                    }
                    prepareText(buffer.toString(), 800);
                    if (creditsMode) {
                        setFocus(1, -1, false);
                    } else {
                        setFocus(-1, 2, false);
                    }
                    highScore = 0;
                    InputManager.reset();
                }
                if (event == 3) {
                    infoText = null;
                    wrappedLines = null;
                }
                if (event == 1) {
                    if (creditsMode) {
                        if (isCellBlocked(5) || isCellBlocked(4) || InputManager.isClicked(TouchZones.okKey)) {
                            closeAbout();
                        }
                    } else if (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey)) {
                        closeAbout();
                    }
                    if (!isCellBlocked(1) && !InputManager.isClicked(TouchZones.downArrow)) {
                        // Scrolls in steps of 2. Up moves only while scrollY + 2 stays below 0;
                        // down moves only while toRow(scrollY - 2) is below 15.
                        if ((isCellBlocked(0) || InputManager.isClicked(TouchZones.upArrow)) && scrollY + 2 < 0) {
                            scrollY += 2;
                        }
                    } else if (GameCanvas.toRow(scrollY - 2) < 15) {
                        scrollY -= 2;
                    }
                    InputManager.update();
                }
                if (event == 2) {
                    Graphics gfx = GameCanvas.screenGraphics;
                    buttonSprites[0].drawString(gfx, getString(36), 400, 10, 17);
                    drawTitle(gfx);
                    drawShade(gfx, 0, 0, 800, 480, 0, -1811939328);
                    drawInfoText(gfx);
                    if (scrollY != -2) {
                        if (InputManager.isPressed(TouchZones.upArrow)) {
                            sprites[14].drawFrame(GameCanvas.screenGraphics, 34, 63, 60, 0);
                        } else {
                            sprites[14].drawFrame(GameCanvas.screenGraphics, 33, 63, 60, 0);
                        }
                    }
                    if (GameCanvas.toRow(scrollY) != 14) {
                        if (InputManager.isPressed(TouchZones.downArrow)) {
                            sprites[14].drawFrame(GameCanvas.screenGraphics, 32, 63, TouchZones.downArrowY, 0);
                            break;
                        }
                        sprites[14].drawFrame(GameCanvas.screenGraphics, 31, 63, TouchZones.downArrowY, 0);
                    }
                }
                break;
            }
            case 25: {
                if (event == 0) {
                    gameOver = false;
                    // focusIndex takes the finished level, so isLastIndex tests that level.
                    focusIndex = lastZoneType;
                    finishLevel();
                    loadLevelData();
                    loadLevelObjects();
                    loadLevelGraphics();
                    ensureSprite();
                    // Next level, capped at the last one. With 10 levels, finishing index 9 gives
                    // lastKey 9 again.
                    lastKey = Math.min(lastZoneType + 1, itemTotal - 1);
                    // unlock the next level
                    if (lastKey >= saveData[8]) {
                        saveData[8] = (byte) (saveData[8] + 1);
                    }
                    lastZoneType = lastKey;
                    resetState();
                    flushIfDirty(0);
                    playSound(6, false);
                    InputManager.reset();
                    InputManager.setSoftKeys(6);
                    GameCanvas.clearKeys();
                }
                if (event == 1) {
                    if (!isCellBlocked(5) && !isCellBlocked(4) && !InputManager.isClicked(TouchZones.okKey)) {
                        // Back is ignored on the last level; only OK leaves there.
                        if (!isLastIndex() && (isCellBlocked(6) || InputManager.isClicked(TouchZones.backKey))) {
                            if (Unit.snapshot != null) {
                                Unit.snapshot = null;
                            }
                            returnToMenu();
                            playEffect(22);
                        }
                    } else {
                        playEffect(22);
                        // Finishing the last level at difficulty 1, with unlockedDifficulty below
                        // it, shows state 26 before lastKey starts.
                        if (isLastIndex() && unlockedDifficulty < difficulty && difficulty == 1) {
                            setState(26);
                        } else {
                            if (Unit.snapshot != null) {
                                Unit.snapshot = null;
                            }
                            startLevel(lastKey);
                        }
                    }
                    InputManager.update();
                }
                if (event == 2) {
                    drawLevelComplete(GameCanvas.screenGraphics);
                }
                break;
            }
            case 26: {
                if (event == 0) {
                    flushIfDirty(0);
                    // The unlocked difficulty is only ever raised here, never lowered.
                    if (unlockedDifficulty < difficulty) {
                        unlockedDifficulty = difficulty;
                        resetState();
                    }
                    infoText = getString(171);
                    wrappedLines = wrapLines(buttonSprites[0], infoText, 780);
                    setFocus(4, -1, false);
                    GameCanvas.clearKeys();
                    InputManager.reset();
                }
                if (event == 1) {
                    // Here OK counts on release, not on press.
                    if (isCellBlocked(5) || isCellBlocked(4) || InputManager.isReleased(TouchZones.okKey)) {
                        playEffect(22);
                        startLevel(lastKey);
                    }
                    InputManager.update();
                }
                if (event == 2) {
                    Graphics gfx = GameCanvas.screenGraphics;
                    drawBackdrop();
                    buttonSprites[0].setPalette(2);
                    buttonSprites[0].drawWrapped(gfx, infoText, wrappedLines, 400, 240, 0, -1, 3, -1);
                }
                break;
            }
            case 27: {
                if (event == 0) {
                    ensureSprite();
                    setFocus(4, -1, false);
                    playEffect(22);
                    currentMessage = buttonSprites[0].wrapText(getString(137), 780);
                }
                if (event == 1 && (isCellBlocked(5) || isCellBlocked(4) || InputManager.isPressed(TouchZones.okKey))) {
                    choiceValues[0] = 0;
                    creditsShown = true;
                    setState(28);
                }
                if (event == 2) {
                    drawBackdrop();
                    drawText(0, 0, currentMessage, 400, 240, 3);
                }
                break;
            }
            case 28: {
                handleExtraState(event);
                break;
            }
            default:
                break;
        }
    }
}
