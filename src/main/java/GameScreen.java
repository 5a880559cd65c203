import com.samsung.util.LCDLight;
import java.lang.reflect.Array;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Layout {
    static int fadeTimer;
    static int counter;
    static int coinCount;
    static int bonusValue;
    private static int pendingMode;
    private static int[] scoreBuffer;
    private static int[] bufferRow;
    private static int flagIndex;
    private static int currentMusic;
    private static int cameraBias;
    private static boolean flagK;
    private static int levelTimer;
    private static boolean holdFlag;
    private static boolean skipFlag;
    private static int pendingCount;
    private static boolean cursorHidden;
    private static boolean loading;
    private static Sprite introSprite;
    public static Unit cameraTarget;
    public static Unit hero;
    public static Sprite[] fontSprites;
    private static Actor[] entities;
    private static int menuRow;
    private static int menuColumn;
    private static int menuOffset;
    private static int menuTimer;
    private static boolean showDebugInfo;
    private static int collisionHeight;
    public static Unit boss;
    public static boolean cursorFrozen;
    public static Sprite[] sprites;
    private static int restartCount;
    private static int introElapsed;
    private static String loadedPack;
    public static Unit activeUnit;
    public static boolean stageFailed;
    static SoundManager introAnimation;
    private static SoundManager gaugeEffect;
    private static long frameStart;
    static boolean effectsEnabled;
    private static long lastFrameTime;
    private static int[][] spawnPoints;
    static SoundManager menuWidget;
    static boolean stageCleared;
    private static int[][] exitPoints;
    private static SoundManager introBackground;
    static public boolean keepMusicPaused;
    public static int gameState;
    private static int[] levelOrder;
    private static boolean waitFlag;
    public static int subState;
    public static int screenState;
    public static int renderCount;
    public static int collisionWidth;
    public static boolean bloodEnabled = true;
    private static boolean inputUsed = false;
    static int[] viewRect = new int[4];
    public static int lastZoneType = -1;
    private static int partnerKind = 14;
    public static int scriptedMoveCount = 0;
    public static int transitionState;
    private static int fadeTicks;
    private static int fadeDuration;
    private static boolean hideWeaponHud;
    static final int[] gaugeBounds = new int[4];
    public static byte[] collisionBits;
    private static int[] stageCounters = new int[3];
    static int livesLeft;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int textScrollX;
    private static int panX;
    private static int panY;
    static final boolean[] drawsEffectActors = new boolean[9];
    private static String[] levelPackNames = {"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
    // Music started when a level begins (sound ids 0-4).
    private static int[] levelMusic = {0, 1, 2, 3, 4, 0, 1, 2, 3};
    // Levels whose hero has a partner unit.
    private static final boolean[] companionLevels = {false, false, true, false, false, false, false, false, false};
    private static int introDuration;
    private static int pointerX;
    private static int pointerY;
    private static SoundManager cursorSprite;
    private static boolean optionsVisible;
    private static String[] optionLabels;
    private static int[] optionValues;
    public static int selectedOption;

    private static void setupLevel() {
        if (hero != null) {
            // A partner is created only when hasCompanion() is true. Otherwise any previous
            // partner is dropped.
            if (hasCompanion()) {
                Unit.partner = Unit.create(partnerKind);
                Unit.partner.direction = 4;
            } else {
                Unit.partner = null;
            }
        }
        if (hasCompanion()) {
            hero.linkPartner();
        }
        // activeUnit becomes the partner only when partnerActive is set and a partner exists. If
        // partnerActive is set and there is no partner, activeUnit keeps its previous value.
        if (hero != null) {
            if (!Unit.partnerActive) {
                activeUnit = hero;
            } else if (Unit.partner != null) {
                activeUnit = Unit.partner;
            }
        }
        // While helpOpen is set, the previous spawn and exit tables are kept instead of being
        // reallocated as fresh 10 x 2 tables.
        if (!helpOpen) {
            int[] dimensions = {10, 2};
            spawnPoints = (int[][]) Array.newInstance(int.class, dimensions);
            int[] dimensions1 = {10, 2};
            exitPoints = (int[][]) Array.newInstance(int.class, dimensions1);
        }
        panX = 0;
        panY = 0;
        for (int i = 0; i < 3; i++) {
            stageCounters[i] = 0;
        }
        // The camera starts at the offset for the active unit's direction. targetOffset records
        // the camera position minus the unit position.
        setCameraOffset(activeUnit.direction);
        backdrop.setPosition(facingViewX, facingViewY);
        targetOffsetX = backdrop.posX - activeUnit.posX;
        targetOffsetY = backdrop.posY - activeUnit.posY;
        livesLeft = 3;
        stageCleared = false;
        stageFailed = false;
        scriptedMoveCount = 0;
        // lastZoneType starts at -1, so it must hold a real zone before this line.
        currentMusic = levelMusic[lastZoneType];
        playEventSound(0, currentMusic, true);
    }

    private void renderFrame() {
        GameCanvas.setScreenClip(0, 0, 800, 480);
        frameStart = System.currentTimeMillis();
        // frameStart is taken again after Actor.renderAll, so the value kept is the time after the
        // tick.
        Actor.renderAll();
        frameStart = System.currentTimeMillis();
        switch (gameState) {
            case 13:
                {
                    Graphics g = GameCanvas.graphics;
                    if (gameState == 13 && introBackground != null && introAnimation != null && introSprite != null) {
                        introBackground.render();
                        introBackground.advance(GameCanvas.frameDelta);
                        if (Overlay.isShown(OverlayId.INTRO_SCREEN)) {
                            sprites[14].drawFrame(g, 37, introAnimation.posX, introAnimation.posY, 0);
                        } else {
                            if (subState == 11) {
                                // This leaves the switch without drawing the title, but the world
                                // layers below are still drawn.
                                break;
                            }
                            introAnimation.advance(GameCanvas.frameDelta);
                            introAnimation.render();
                        }
                        introSprite.drawFrame(g, 3, 400, 120, 0);
                        introSprite.drawFrame(g, 1, 400, 120, 0);
                        int[] bounds = new int[4];
                        // Both halves of the title shrink towards the centre as the intro runs
                        for (int side = 0; side < 2; side++) {
                            introSprite.measureRegion(bounds, side == 0 ? 4 : 2, 400, 120, 0);
                            // The visible width scales with the time remaining. For example, a
                            // 200-pixel half with introDuration 60 and introElapsed 15 keeps 150
                            // pixels. introDuration must be non-zero.
                            int width = (bounds[2] - bounds[0]) * (introDuration - introElapsed) / introDuration;
                            int halfHeight = bounds[3] - bounds[1];
                            if (side == 0) {
                                // The first half keeps its rightmost width pixels and the second
                                // half keeps its leftmost. Both span twice the frame height,
                                // centred on y 120.
                                GameCanvas.setClipRect(g, bounds[2] - width, 120 - halfHeight, width, halfHeight << 1);
                            } else {
                                GameCanvas.setClipRect(g, bounds[0], 120 - halfHeight, width, halfHeight << 1);
                            }
                            introSprite.drawFrame(g, side == 0 ? 4 : 2, 400, 120, 0);
                        }
                        GameCanvas.setClipRect(g, 0, 0, 800, 480);
                    }
                    break;
                }
            case 14:
                {
                    Graphics g = GameCanvas.graphics;
                    if (optionsVisible) {
                        g.setColor(0);
                        GameCanvas.fillRectRotated(g, 0, 0, 800, 480);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_1);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_2);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_3);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_4);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_5);
                        int rowY = 30;
                        for (int i = 0; i < optionLabels.length; i++) {
                            drawFontText(0, 0, optionLabels[i], 30, rowY, 20);
                            drawFontText(0, 0, optionValues[i] == 0 ? "NO" : "YES", 360, rowY, 20);
                            if (i == debugCursor) {
                                sprites[13].drawFrame(g, 68, 10, rowY + (sprites[0].getCellHeight() >> 1), 0);
                            }
                            rowY += 30;
                        }
                    }
                    // The options screen returns here, so no world, HUD, transition, cursor or
                    // loading overlay is drawn over it.
                    return;
                }
            default:
                break;
        }
        // Kind 16 actors are drawn before the background layer, only in zones flagged in
        // drawsEffectActors.
        if (drawsEffectActors[lastZoneType] && hero != null && effectsEnabled) {
            for (int i = 0; i < Actor.drawCount; i++) {
                Actor actor = Actor.actors[Actor.drawOrder[i]];
                if (actor.kind == 16) {
                    actor.render();
                }
            }
        }
        accumulateTime(3);
        Camera.drawEdges(GameCanvas.screenGraphics);
        accumulateTime(2);
        Camera.drawLetterboxBars(GameCanvas.screenGraphics);
        if (hero != null) {
            // The player HUD shows only outside state 2, with no transition running and the
            // partner inactive.
            if (gameState != 2 && transitionState == -1 && !Unit.partnerActive) {
                int[] bounds = new int[4];
                sprites[13].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                sprites[13].drawFrame(GameCanvas.graphics, 3, 0, 0, 0);
                sprites[13].getFrameRect(4, 0, bounds, 0);
                // The bar width is proportional to health. For example, health 30 of 100 on a
                // 150-pixel bar gives 45. maxHealth must be non-zero.
                int healthWidth = hero.health * bounds[2] / hero.maxHealth;
                GameCanvas.setScreenClip(bounds[0], bounds[1], healthWidth, bounds[3]);
                sprites[13].drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
                GameCanvas.setScreenClip(0, 0, 800, 480);
                sprites[13].drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
                sprites[13].drawFrame(GameCanvas.graphics, Unit.hudFrame, 0, 0, 0);
                if (!hideWeaponHud && hero.weapon != null) {
                    // Ammo above the stored capacity is written back down to it, so the value is
                    // clamped on the hero itself.
                    if (hero.weapon[1] > hero.weapon[2]) {
                        hero.weapon[1] = hero.weapon[2];
                    }
                    int ammo = hero.weapon[1];
                    if (Unit.isWeaponDepleted(hero.weapon)) {
                        ammo = 0;
                    }
                    if (Unit.weaponUnlocked[hero.weapon[0]]) {
                        int capacity = Unit.getWeaponCapacity(hero.weapon[0], 3);
                        switch (hero.weapon[0]) {
                            case 0:
                                sprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                sprites[13].measureRegion(gaugeBounds, 42, 0, 0, 0);
                                // The gauge clip width is ammo * gauge width / capacity. For
                                // example, 5 of 20 over 160 pixels gives 40. A zero capacity would
                                // divide by zero.
                                GameCanvas.setScreenClip(gaugeBounds[0], 0, ammo * (gaugeBounds[2] - gaugeBounds[0]) / capacity, 480);
                                sprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setScreenClip(0, 0, 800, 480);
                                sprites[13].drawFrame(GameCanvas.graphics, 6, 635, 20, 0);
                                if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 84, 635, 20, 0);
                                }
                                break;
                            case 1:
                                if (Unit.weaponUnlocked[hero.weapon[0]]) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 13, 0, 0, 0);
                                    if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                        sprites[13].drawFrame(GameCanvas.graphics, 81, 0, 0, 0);
                                    }
                                    sprites[13].getFrameRect(19, 0, bounds, 0);
                                    int fill = ammo * bounds[2] / capacity;
                                    // State 130 on the hero starts the gauge effect at the left
                                    // end of the remaining fill.
                                    if (hero.currentState == 130) {
                                        gaugeEffect.setSequence(1, 1);
                                        gaugeEffect.setPosition(bounds[2] - fill, 0);
                                        gaugeEffect.render();
                                        if (subState == 18) {
                                            gaugeEffect.advance(GameCanvas.frameDelta);
                                        }
                                    } else if (!gaugeEffect.isFinished()) {
                                        gaugeEffect.setSequence(-1, -1);
                                    }
                                    // The clip keeps the right-hand fill pixels of the bar, so the
                                    // gauge empties from the left.
                                    GameCanvas.setScreenClip(bounds[0] + bounds[2] - fill + 242, bounds[1], fill, bounds[3]);
                                    sprites[13].drawFrame(GameCanvas.graphics, 19, 0, 0, 0);
                                    GameCanvas.setScreenClip(0, 0, 800, 480);
                                }
                                break;
                            case 3:
                                {
                                    sprites[13].drawFrame(GameCanvas.graphics, 15, 0, 0, 0);
                                    if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                        sprites[13].drawFrame(GameCanvas.graphics, 80, 0, 0, 0);
                                    }
                                    sprites[13].getFrameRect(18, 0, bounds, 0);
                                    int fill = ammo * bounds[2] / capacity;
                                    if (hero.currentState == 130) {
                                        gaugeEffect.setSequence(0, 1);
                                        gaugeEffect.setPosition(bounds[2] - fill, 0);
                                    }
                                    if (!gaugeEffect.isFinished()) {
                                        gaugeEffect.render();
                                        if (subState == 18) {
                                            gaugeEffect.advance(GameCanvas.frameDelta);
                                        }
                                    }
                                    GameCanvas.setScreenClip(bounds[0] + bounds[2] - fill + 220, bounds[1], fill, bounds[3]);
                                    sprites[13].drawFrame(GameCanvas.graphics, 18, 0, 0, 0);
                                    GameCanvas.setScreenClip(0, 0, 800, 480);
                                    break;
                                }
                            case 5:
                                sprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                sprites[13].measureRegion(gaugeBounds, 42, 0, 0, 0);
                                GameCanvas.setScreenClip(gaugeBounds[0], 0, ammo * (gaugeBounds[2] - gaugeBounds[0]) / capacity, 480);
                                sprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setScreenClip(0, 0, 800, 480);
                                sprites[13].drawFrame(GameCanvas.graphics, 16, 0, 0, 0);
                                if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                    sprites[13].drawFrame(GameCanvas.graphics, 79, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int[] stats = hero.getWeaponState(6);
                    // One icon is drawn per stats[7], stepping 20 pixels left from x 210.
                    for (int i = 0; i < stats[7]; i++) {
                        sprites[13].drawFrame(GameCanvas.graphics, 17, 210 - i * 20, 30, 0);
                    }
                }
            }
            if (gameState != 2 && hasCompanion()) {
                // Every 15 health moves one frame up from frame 48. For example, health 45 gives
                // frame 51.
                int frame = hero.health / 15;
                sprites[13].drawFrame(GameCanvas.graphics, frame + 48, 0, 480, 0);
                drawPanel(GameCanvas.graphics, 0, 5, 20, 390, -1, 2130706432);
                GameCanvas.setColor(16711680);
                GameCanvas.fillScreenRect(12, 10, 6, 380);
                // progress and progressMax are shifted down by 8 before scaling to the 380-pixel
                // bar. For example, 12800 of 25600 gives 190. The marker is drawn at 390 -
                // markerY, so it rises as progress grows. progressMax below 256 would divide by
                // zero.
                int markerY = (Unit.progress >> 8) * 380 / (Unit.progressMax >> 8);
                sprites[13].drawFrame(GameCanvas.graphics, 45, 13, 390 - markerY, 0);
                int trailY = markerY - 15;
                int clampedY = trailY <= 0 ? 0 : trailY;
                // The second icon trails 15 pixels behind the marker, clamped at 0. It sits on the
                // marker in gauge mode 0 or when the gauge is full.
                int iconY = Unit.gaugeMode == 0 || Unit.gaugeFull ? markerY : clampedY;
                sprites[13].drawFrame(GameCanvas.graphics, 44, 13, 390 - iconY, 0);
            }
        }
        // boss is dereferenced whenever isBossLevel() holds here.
        if (gameState != 2 && transitionState == -1 && isBossLevel()) {
            sprites[13].drawFrame(GameCanvas.graphics, 47, 20, 20, 0);
            GameCanvas.setColor(0);
            GameCanvas.fillScreenRect(40, 19, 121, 7);
            GameCanvas.setColor(16777215);
            GameCanvas.fillScreenRect(40, 19, 120, 6);
            GameCanvas.setColor(16711680);
            // The red fill is health * 120 / maxHealth over a white 120 x 6 bar with a one-pixel
            // dark edge.
            GameCanvas.fillScreenRect(40, 19, boss.health * 120 / boss.maxHealth, 6);
            if (Unit.bossGaugeVisible) {
                if (lastZoneType != 7 || Unit.bossPhase != 4) {
                    drawPanel(GameCanvas.graphics, 208, 460, 384, 20, -1, 2130706432);
                    GameCanvas.setColor(16711680);
                    GameCanvas.fillScreenRect(210, 464, 380, 6);
                    int segment;
                    if (lastZoneType == 3) {
                        segment = 126;
                    } else {
                        segment = 76;
                    }
                    // Each boss phase takes one segment of the bar: 126 pixels in zone 3,
                    // otherwise 76. For example, phase 2 with 76-pixel segments, 30 of 60 timer
                    // pixels gives a marker x of 210 + 152 + 38 = 400.
                    int segmentStart = Unit.bossPhase * segment;
                    int progress = GameCanvas.roundToPixel(Unit.bossPhaseTimer) * segment / Unit.bossPhaseLength;
                    sprites[13].drawFrame(GameCanvas.graphics, 45, segmentStart + 210 + progress, 464, 0);
                    // The trailing icon leads the marker by 15 pixels, capped at the segment end.
                    // It is forced to the end in zone 3, phase 2.
                    int trail = progress + 15;
                    if (trail >= segment) {
                        trail = segment;
                    }
                    if (lastZoneType == 3 && Unit.bossPhase == 2) {
                        trail = segment;
                    }
                    // While blinking, the icon is drawn only when frameCount % 10 is 4 to 9, which
                    // is 6 of every 10 frames.
                    if (!Unit.bossBlinking || GameCanvas.frameCount % 10 > 3) {
                        sprites[13].drawFrame(GameCanvas.graphics, 44, segmentStart + 210 + trail, 464, 0);
                    }
                    Unit.drawBossHud();
                    Unit.drawBossMarkers();
                }
            } else {
                Unit.drawBossHud();
                Unit.drawBossMarkers();
            }
        }
        Camera.drawOverlays(GameCanvas.screenGraphics);
        Graphics g = GameCanvas.graphics;
        // handleGameplay starts its fades in fadeState (fadeSteps ticks of fadeSpeed) and waits for -1
        if (fadeState != transitionState || fadeSteps > 0) {
            transitionState = fadeState;
            fadeTicks = fadeSteps;
            fadeDuration = fadeSpeed;
            fadeSteps = 0;
        }
        switch (transitionState) {
            // State 0 lasts a single frame before it returns to -1.
            case 0:
                transitionState = -1;
                break;
            case 1:
                {
                    g.setColor(0);
                    GameCanvas.fillRectRotated(g, 0, 0, 800, 480);
                    break;
                }
            // The overlay alpha is 255 * n / fadeDuration, placed in the top byte. Here n is
            // fadeTicks for state 5 and fadeDuration - fadeTicks for state 6. For example, with a
            // duration of 20 and 5 ticks left, state 5 gives 63 and state 6 gives 191. fadeTicks
            // must be positive on entry, because the state only ends when it reaches exactly 0.
            // fadeDuration must be non-zero.
            case 5:
            case 6:
                {
                    // Fade overlay: alpha follows the remaining ticks
                    drawPanel(g, 0, 0, 800, 480, -1, 255 * (transitionState == 6 ? fadeDuration - fadeTicks : fadeTicks) / fadeDuration << 24);
                    fadeTicks--;
                    if (fadeTicks == 0) {
                        transitionState = -1;
                    }
                    break;
                }
            default:
                break;
        }
        fadeState = transitionState;
        Unit.drawEffects();
        if (pointerX >= 0 && pointerY >= 0 && cursorSprite != null && !cursorHidden) {
            cursorSprite.render();
            if (!cursorFrozen) {
                cursorSprite.advance(GameCanvas.frameDelta);
            }
        }
        if (showDebugInfo) {
            GameCanvas.setColor(0);
            GameCanvas.fillScreenRect(0, 0, 45, 15);
            GameCanvas.fillScreenRect(700, 0, 100, 15);
            // Adding 1 avoids dividing by zero when frameDelta is 0. For example, a delta of 32 ms
            // shows 30.
            int fps = 1000 / (GameCanvas.frameDelta + 1);
            drawFontText(1, 0, new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);
            drawFontText(1, 0, new StringBuffer().append("Mem:").append(freeKb).append("/").append(totalKb).toString(), 800, 0, 24);
        }
        accumulateTime(3);
        // The loading screen is drawn last so it covers everything else in the frame.
        if (loading) {
            Graphics screen = GameCanvas.graphics;
            screen.setColor(0);
            GameCanvas.fillRectRotated(screen, 0, 0, 800, 480);
            setSoftKeys(-1, -1, false);
            drawLoadingScreen(screen);
            drawHint(440);
        }
    }

    private static void clearScreen() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRectRotated(GameCanvas.screenGraphics, 0, 0, 800, 480);
    }

    // In-level loading overlay: the tip text in its dark band, as state 5 shows it.
    private static void drawLoadingScreen(Graphics g) {
        drawPanel(g, 0, 160, 800, 160, 0, 0x94000000);
        drawFontText(1, 0, dialogText, 400, 240, 3);
    }

    private static void restartLevel() {
        inputUsed = true;
        refreshVisible();
        dispatchCommand(132, 0, 0, -1, -1);
        Camera.reset();
        // Cleanup exceptions are swallowed so the level reload always continues.
        try {
            Unit.clearStatics();
            Actor.clearAll();
            cursorSprite = null;
            Unit.clearPools();
            Unit.clearAllRows();
            stopSound(0);
        } catch (Exception ignored) {
        }
        openPack(levelPackNames[lastZoneType]);
        loadActors(GameCanvas.loadBytes(9));
        loadedPack = null;
        GameCanvas.releaseResources();
        Actor.updateAll();
        if (helpOpen)
            restoreCheckpoint();
        // The collision map is built after actors are updated, and before setupLevel positions the
        // camera.
        buildCollisionMap();
        setupLevel();
        System.gc();
        restartCount++;
    }

    // Builds one bit per map cell for solid tiles, then clears the cells covered by open actors
    private static void buildCollisionMap() {
        // The grid has collisionWidth * collisionHeight cells, one bit each, and the byte count rounds up. For
        // example, 10 x 3 = 30 cells gives (30 + 7) / 8 = 4 bytes, and the last 2 bits stay
        // unused.
        collisionBits = new byte[(collisionWidth * collisionHeight + 8 - 1) / 8];
        Unit.tileData = new byte[(collisionWidth * collisionHeight + 8 - 1) / 8];
        for (int cellNumber = 0; cellNumber < collisionWidth * collisionHeight; cellNumber++) {
            int cellByte = cellNumber / 8;
            int cellBit = cellNumber % 8;
            // Cell cellNumber sits at column cellNumber % collisionWidth and row cellNumber / collisionWidth, so collisionWidth is
            // the row width. Its bit is bit cellNumber % 8 of byte cellNumber / 8.
            if (isBitSet(cellNumber % collisionWidth, cellNumber / collisionWidth, -821624832)) {
                collisionBits[cellByte] = (byte) (collisionBits[cellByte] | (1 << cellBit));
            } else {
                collisionBits[cellByte] = (byte) (collisionBits[cellByte] & (~(1 << cellBit)));
            }
        }
        // All 1200 actor slots are scanned, and empty slots are skipped. The solid bits must
        // already be built, because these passes only clear bits.
        for (int actorSlot = 0; actorSlot < 1200; actorSlot++) {
            if (Actor.actors[actorSlot] == null)
                continue;
            // Kind 4 actors waiting on an update clear their cached bounds: in the solid map when
            // params[1] is 0, or in Unit.tileData when it is 12. For kind 27 actors in state 0,
            // the cell index comes from their pixel position. The absolute value is rounded, the
            // sign is put back, and the result is shifted right by 5 (32-pixel tiles), giving row
            // * layer-2 width + column. For example, x 100 and y 70 with a width of 40 give 2 * 40
            // + 3 = 83.
            if (Actor.actors[actorSlot].kind == 4 && Actor.actors[actorSlot].updateEnabled) {
                if (Actor.actors[actorSlot].params[1] == 0)
                    updateBitsInRect(collisionBits, Actor.actors[actorSlot].cachedBounds, 0);
                else if (Actor.actors[actorSlot].params[1] == 12)
                    updateBitsInRect(Unit.tileData, Actor.actors[actorSlot].cachedBounds, 0);
            } else if (Actor.actors[actorSlot].kind == 27 && Actor.actors[actorSlot].currentState == 0)
                updateBit(collisionBits, ((Actor.actors[actorSlot].posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(Actor.actors[actorSlot].posY)) >> 5) * SoundManager.getLayerWidth(2)
                        + ((Actor.actors[actorSlot].posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(Actor.actors[actorSlot].posX)) >> 5), 0);
            else if (Actor.actors[actorSlot].kind == 8 && Actor.actors[actorSlot].cachedBounds != null) {
                // Kind 8 units with cached bounds lose their highlight, except while isBossLevel()
                // holds.
                if (!isBossLevel())
                    ((Unit) Actor.actors[actorSlot]).drawHighlight(false);
            }
        }
    }
    /**
     * The save buffer holds COPY_CHUNK_SIZE records of ACTOR_RECORD_SIZE bytes, 400 * 20 = 8000
     * bytes, which restoreCheckpoint scans in full, so saveBuffer must be at least that long.
     */
    private static final short ACTOR_RECORD_SIZE = 20,  COPY_CHUNK_SIZE = 400;
    
    static final byte GAME_STATE_CUTSCENE = 2,  GAME_STATE_WAITSTART = 3,  GAME_STATE_CHALLENGE = 13;
    static int keysCollected;
    private static int shakeTicks,  shakeAmount,  shakeDirection,  previousGameState,  cameraViewWidth,  centerX;
    private static boolean backRequested,  savedBossFrame,  cancelPressed,  cheatEnabled;
    private static Sprite cache;
    public static Actor backdrop;
    private static int cameraSpeedX,  cameraSpeedY,  shakeOffsetX,  shakeOffsetY;
    public static Unit bossActor;
    private static int dropChance,  bridgeState,  pendingSound,  savedVehicleId,  savedBaseTime;
    private static Unit engine;
    static boolean flagD;
    private static int[][] objectiveTable = new int[8][2];
    private static int[][] savedObjectiveTable = new int[8][2];
    private static SoundManager effectWidget;
    static boolean dirtyFlagA;
    public static boolean frameAttackTarget;
    public static boolean fastCamera;
    private static boolean dirtyFlagB;
    private static int[] cachedTable;
    private static int[] cameraHoldLimits = {0, 0, 60};
    private static int[] cameraHoldFrames = new int[3];
    static int cameraMode;
    private static int cameraModeOverride,  followOffsetX,  followOffsetY,  cameraSpeed,  facingViewX,  facingViewY,  targetX,  targetY,
    lookDirX,  lookDirY;
    public static boolean isFullscreen;
    private static int touchX,  touchY;
    private static int[] savedPosition = new int[2];
    private static int[] touchSnapshot = new int[2];
    private static int lastHitSide;
    private static boolean[][] savedStanceOverrides = new boolean[2][12];
    private static int[][][] savedStanceAnimations = new int[2][12][8];
    private static byte[] saveBuffer = new byte[ACTOR_RECORD_SIZE * COPY_CHUNK_SIZE];
    private static int textBoxStyle = -1;
    private static int[] savedPickupCounts = new int[2];
    
        
    static void updateCamera()
    {
        if ( cameraTarget != null )
        {
            // The mode stays -1 when no rule below matches. No case then runs, and the camera
            // keeps heading for last frame's targetX and targetY.
            cameraMode = - 1;
            if ( gameState == GAME_STATE_CUTSCENE || gameState == GAME_STATE_WAITSTART )
            {
                cameraMode = 6;
            }
            else if ( gameState == GAME_STATE_CHALLENGE )
            {
                cameraMode = 3;
            }
            else if ( cameraModeOverride != - 1 )
            {
                // cameraModeOverride is a one-shot override, cleared as soon as it is used.
                cameraMode = cameraModeOverride;  cameraModeOverride = - 1;
            }
            else if ( cameraTarget == activeUnit )
            {//按照英雄当前状态，得到摄像机的状态
                if ( cameraTarget.currentState == 1 ) {
                    cameraMode = 3;
                }
                else if ( Unit.attackQueued ) {
                    cameraMode = 4;
                }
                else if ( frameAttackTarget ) {
                    cameraMode = 5;
                }
                else if ( cameraTarget.currentTarget != null && cameraTarget.currentTarget.strikeTarget == cameraTarget )
                {
                    // CAM_FOLLOW_BOTH is used only when hero and target face each other and the
                    // target is outside the 30..770 x 40..440 screen box.
                    if ( cameraTarget.currentTarget.screenX < 30 || cameraTarget.currentTarget.screenX > 770 || cameraTarget.currentTarget.screenY < 40 || cameraTarget.currentTarget.screenY > 440 ) {
                        cameraMode = 10;
                    }
                }
                else
                {
                    setCameraOffset(cameraTarget.direction);//以英雄的朝向来决定
                    if (Unit.inputDirection == -1)
                    {
                        // cameraHoldFrames[2] counts idle frames. Past cameraHoldLimits[2] the camera drifts to
                        // the fixed point facingViewX and facingViewY.
                        cameraHoldFrames[2]++;
                        if ( cameraHoldFrames[2] > cameraHoldLimits[2] )
                        {
                            cameraMode = 2;
                        }
                        else if ( cameraMode != 0 )
                        {
                            cameraMode = 3;
                        }
                        cameraHoldFrames[1] = cameraHoldFrames[0] = 0;
                        lookDirX = lookDirY = 0;
                    }
                    else
                    {
                        cameraHoldFrames[2] = 0;
                        if (hero.currentState != 129) {
                            cameraMode = 3;
                        }
                        else
                        {
                            int dx = 0,  dy = 0;
                            // inputDirection is an 8-way direction, 0..7, with -1 for none. For example 0
                            // gives dx 0, dy -1; 2 gives dx 1, dy 0; 4 gives dx 0, dy 1; 6 gives
                            // dx -1, dy 0. Diagonals such as 1 set both.
                            if ( Unit.inputDirection >= 1 && Unit.inputDirection <= 3 ) {
                                dx = 1;
                            }
                            else if ( Unit.inputDirection >= 5 && Unit.inputDirection <= 7 ) {
                                dx = - 1;
                            }
                            if ( Unit.inputDirection >= 3 && Unit.inputDirection <= 5 ) {
                                dy = 1;
                            }
                            else if ( Unit.inputDirection <= 1 || Unit.inputDirection >= 7 ) {
                                dy = - 1;
                            }
                            // Either axis held the same as last frame switches to CAM_FOLLOW. A
                            // change resets that axis's hold counter and records the new value. If
                            // both axes change, cameraMode keeps whatever it had.
                            if (lookDirX == dx)
                            {
                                cameraHoldFrames[0]++;
                                cameraMode = 1;
                            }
                            else
                            {
                                cameraHoldFrames[0] = 0;
                                lookDirX = dx;
                            }
                            if (lookDirY == dy)
                            {
                                cameraHoldFrames[1]++;
                                cameraMode = 1;
                            }
                            else
                            {
                                cameraHoldFrames[1] = 0;
                                lookDirY = dy;
                            }
                        }
                    }
                }
            }
            else if ( cameraTarget == bossActor ) {
                cameraMode = 9;
            }
            else if ( cameraTarget == Unit.mountedVehicle ) {
                if ( frameAttackTarget ) {
                    cameraMode = 8;
                }
                else {
                    cameraMode = 7;
                }
            }
            
            switch ( cameraMode )
            {
                case 0: //CAM_NONE
                    targetX = subtract( cameraTarget.posX,  centerX);
                    targetY = subtract(cameraTarget.posY,  centerY);
                    backdrop.setPosition( targetX,  targetY);
                    cameraSpeed = Layout.baseStep;
                    break;
                case 1: //CAM_FOLLOW
                    if (lookDirX != 0)
                    {
                        targetX = subtract( cameraTarget.posX,  centerX ) + lookDirX * ( 1 * toFixed( Math.abs(160)));
                    }
                    else {
                        targetX = cameraTarget.posX + followOffsetX;
                    }
                    if (lookDirY != 0)
                    {
                        // The vertical centre is raised by half of moduleHeight, then looks 96 ahead in
                        // the held vertical direction. Horizontal look-ahead is 160.
                        targetY = subtract( cameraTarget.posY - ( ( cameraTarget.moduleHeight < 0 ? - 1 : 1 ) * toFixed( Math.abs(cameraTarget.moduleHeight)) >> 1 ),  centerY) + lookDirY * ( 1 * toFixed( Math.abs(96)));
                    }
                    else {
                        targetY = cameraTarget.posY + followOffsetY;
                    }
                    // Keeps subtract(posX, targetX) at no less than 81920 in posX's fixed units.
                    if ( subtract( cameraTarget.posX,  targetX ) < 81920 ) {
                        targetX = cameraTarget.posX - 81920;
                    }
                    cameraSpeed = panStep;
                    break;
                case 2:
                    targetX = facingViewX;
                    targetY = facingViewY;
                    cameraSpeed = slowStep;
                    break;
                case 3: //CAM_FOLLOW_FAST
                    targetX = cameraTarget.posX + followOffsetX;
                    targetY = cameraTarget.posY + followOffsetY;
                    cameraSpeed = Layout.fastStep;
                    break;
                case 4: //CAM_SNAP
                    targetX = subtract( Unit.activeGame.posX,  centerX);
                    targetY = subtract(Unit.activeGame.posY,  centerY);
                    cameraSpeed = followStep;
                    break;
                case 5: //CAM_FOLLOW_MID
                    int bonus = (cameraTarget.attackTarget.kind == 23) ? Unit.targetOffsetX : 0;
                    // + binds tighter than >>, so this is (hero + attack target + bonus) / 2, the
                    // midpoint. It is shifted by Unit.targetOffsetX only when the attack target is
                    // kind 23.
                    targetX = subtract(
                    cameraTarget.posX + cameraTarget.attackTarget.posX + bonus >> 1,
                    centerX);
                    targetY = subtract(
                    cameraTarget.posY + cameraTarget.attackTarget.posY >> 1,
                    centerY) - 30720;
                    int step = subtract( hero.posX,  targetX);
                    // Thresholds are tested from largest down. The first one exceeded clamps
                    // targetX and raises the speed by 3/4, 1/2 or 1/4 of baseStep; for example,
                    // baseStep 8 gives 14, 12 or 10.
                    if ( step > FIXED_795 )
                    {
                        targetX = subtract( cameraTarget.posX,  FIXED_795);
                        cameraSpeed = baseStep + ( baseStep >> 1) + ( baseStep >> 2);
                    }
                    else if ( step > FIXED_790 )
                    {
                        targetX = subtract( cameraTarget.posX,  FIXED_790);
                        cameraSpeed = baseStep + ( baseStep >> 1);
                    }
                    else if ( step > FIXED_780 )
                    {
                        targetX = subtract( cameraTarget.posX,  FIXED_780);
                        cameraSpeed = baseStep + ( baseStep >> 2);
                    }
                    else {
                        cameraSpeed = baseStep;
                    }
                    break;
                case 6: //CAM_FIXED
                    cameraSpeed = Layout.baseStep;
                    if (lastZoneType == 7 && backRequested)
                    {
                        // Switching to 9 here does not run case 9 this frame. It only makes the
                        // bounds clamp and the smooth move below apply instead of the direct
                        // placement.
                        cameraMode = 9;
                    }
                    break;
                case 7: //CAM_FOLLOW_PLAYER
                    targetX = subtract(cameraTarget.posX,  centerX);
                    targetY = subtract(cameraTarget.posY,  1 * toFixed( Math.abs(330)));
                    // The speed is params[2] * 24; for example, params[2] = 2 gives 48.
                    cameraSpeed = (cameraTarget.params[2] << 4) * 3 / 2;
                    break;
                case 8: //CAM_FIXED_PLAYER
                    targetX = subtract(cameraTarget.posX + cameraTarget.attackTarget.posX >> 1, centerX);
                    targetY = subtract(cameraTarget.attackTarget.posY,  1 * toFixed( Math.abs(330)));
                    cameraSpeed = (cameraTarget.params[2] << 4) * 3 / 2;
                    break;
                case 9: //CAM_FIXED_BOSS
                    if (Unit.retreating && Unit.activeSlot > 0)
                    {
                        int scrollX = SoundManager.getScrollX( 1);
                        // delta comes out as Unit.activeSlot. The step runs once scrollX has
                        // reached moveSpeed + activeSlot.
                        int base = Unit.moveSpeed + 800;
                        if ( scrollX + 800 >= base + Unit.activeSlot)
                        {
                            int delta = ( base + Unit.activeSlot) - base;
                            backdrop.posX = (delta < 0 ? -1 : 1) * toFixed( Math.abs(delta));
                            SoundManager.setLayerScroll( 1,  delta,  SoundManager.getScrollY( 1));

                            // oldX is taken before setPosX so scrollUnits shifts every unit by
                            // exactly the target's move, and all units keep their spacing.
                            int oldX = cameraTarget.posX;
                            int newX = cameraTarget.posX;
                            
                            if ( Unit.currentMode == 0 ) {
                                newX = backdrop.posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            else if ( Unit.currentMode == 1 ) {
                                newX = backdrop.posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            else if ( Unit.currentMode == 2 ) {
                                newX = backdrop.posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            cameraTarget.setPosX( newX + Unit.dashOffset);
                            Unit.scrollUnits( cameraTarget.posX - oldX,  0);
                            Unit.counter--;
                        }
                    }

                    if ( Unit.currentMode == 0 ) {
                        targetX = subtract(cameraTarget.posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    else if ( Unit.currentMode == 1 ) {
                        targetX = subtract(cameraTarget.posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    else if ( Unit.currentMode == 2 ) {
                        targetX = subtract(cameraTarget.posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    targetX -= Unit.dashOffset;

                    if ( Unit.focusUnit != null && Unit.focusUnit.updateEnabled ) {
                        targetY = subtract( (cameraTarget.posY + Unit.focusUnit.posY) >> 1,  centerY);
                    }
                    else {
                        targetY = subtract( cameraTarget.posY,  centerY);
                    }
                    if (cameraTarget.currentState != 4) {
                        cameraSpeed = Layout.fastStep;
                    }
                    else {
                        cameraSpeed = baseStep;
                    }
                    targetY -= 30720;
                    
                    if ( lastZoneType == 7 && isFullscreen )
                    {
                        // 34048 is half of 68096. In zone 7 fullscreen, a target that far below
                        // the top edge pulls the view down by half that distance.
                        if ( cameraTarget.posY - targetY >= 68096 )
                        {
                            targetY += 34048;
                        }
                    }
                    break;
                case 10: //CAM_FOLLOW_BOTH
                    targetX = subtract(cameraTarget.posX + cameraTarget.currentTarget.posX >> 1,  centerX);
                    targetY = subtract(cameraTarget.posY + cameraTarget.currentTarget.posY >> 1,  centerY);
                    cameraSpeed = overviewStep;
                    break;
            }
            
            if (cameraMode != 6)
            {
                for (int idx = 0;  idx < Actor.visibleCount;  idx++)
                {
                    if (Actor.isUnitKind(Actor.actors[Actor.visibleIndices[idx]]))
                    {
                        Unit unit = (Unit) Actor.actors[Actor.visibleIndices[idx]];
                        // Camera limits apply only while the target is inside a visible blocking
                        // unit of kind 4 with params[1] == 8. Flags params[8..11] clamp top,
                        // bottom, left and right, and cachedBounds is read as left, top, right,
                        // bottom.
                        if ( unit.kind == 4 && unit.params[1] == 8 && inBounds( cameraTarget.posX,  cameraTarget.posY,  unit.cachedBounds))
                        {
                            if ( unit.params[8] == 1 && targetY < unit.cachedBounds[1] ) {
                                targetY = unit.cachedBounds[1];
                            }
                            // 480 and 800 are the view height and width. The bottom and right
                            // clamps run after top and left, so they win when the area is smaller
                            // than the view.
                            if ( unit.params[9] == 1 && targetY + FIXED_480 > unit.cachedBounds[3] ) {
                                targetY = unit.cachedBounds[3] - FIXED_480;
                            }
                            if ( unit.params[10] == 1 && targetX < unit.cachedBounds[0] ) {
                                targetX = unit.cachedBounds[0];
                            }
                            if ( unit.params[11] == 1 && targetX + 1 * toFixed( Math.abs(800)) > unit.cachedBounds[2] ) {
                                targetX = unit.cachedBounds[2] - 1 * toFixed( Math.abs(800));
                            }
                        }
                    }
                }
            }
            
            int viewX = targetX,  viewY = targetY;
            if (cameraMode != 0 && cameraMode != 6)
            {
                if ( cameraMode == 1 )
                {//CAM_FOLLOW
                    // In CAM_FOLLOW the view never pulls back against the look-ahead direction. If
                    // the backdrop is already past the new target, it stays where it is.
                    if ( ( lookDirX > 0 && backdrop.posX > viewX ) || ( lookDirX < 0 && backdrop.posX < viewX ) )
                    {
                        viewX = backdrop.posX;
                    }
                    if ( ( lookDirY > 0 && backdrop.posY > viewY ) || ( lookDirY < 0 && backdrop.posY < viewY ) )
                    {
                        viewY = backdrop.posY;
                    }
                }
                if (fastCamera) {
                    // This overrides any speed chosen above with 4 * baseStep.
                    cameraSpeed = baseStep << 2;
                }
                if (isDrivingLevel()) {
                   // When playing, x always moves at 3/4 of baseStep and only y uses the mode's
                   // speed.
                   backdrop.moveToward(viewX,  viewY,  baseStep * 3 / 4,  cameraSpeed);
                }
                else
                {
                    int dxAbs = abs( backdrop.posX - viewX );
                    int dyAbs = abs( backdrop.posY - viewY );
                    // If either axis is already aligned, both speeds stay at cameraSpeed. The zero
                    // divisor is never used.
                    if ( dxAbs == 0 || dyAbs == 0 )
                    {
                        cameraSpeedX = cameraSpeedY = cameraSpeed;
                    }
                    else
                    {
                        // The larger axis moves at the full cameraSpeed and the smaller one
                        // proportionally slower, so both arrive together. For example, cameraSpeed
                        // 12 with dx 300 and dy 100 gives 12 and 4.
                        if ( dxAbs >= dyAbs )
                        {
                            cameraSpeedX = cameraSpeed;
                            cameraSpeedY = cameraSpeed * dyAbs / dxAbs;
                        }
                        else
                        {
                            cameraSpeedY = cameraSpeed;
                            cameraSpeedX = cameraSpeed * dxAbs / dyAbs;
                        }
                    }
                    backdrop.moveToward( viewX,  viewY,  cameraSpeedX,  cameraSpeedY);
                }
            }
            else {
                backdrop.setPosition( viewX,  viewY);
            }
            // These record where the camera sits relative to the target. Modes 1 and 3 add them
            // back next frame to keep that same offset.
            followOffsetY = backdrop.posY - cameraTarget.posY;
            followOffsetX = backdrop.posX - cameraTarget.posX;
            shakeOffsetY = 0;
            shakeOffsetX = 0;
            if ( shakeTicks > 0 )
            {
                shakeTicks--;
                // Shake direction 0..3 means up, right, down, left. A repeat of the last direction
                // is flipped to its opposite, so two frames in a row never shake the same way.
                int dirIdx = randomRange(0, 4);
                if (dirIdx == shakeDirection) {
                    shakeDirection = (dirIdx + 2) % 4;
                }
                else {
                    shakeDirection = dirIdx;
                }
                // The shake offset goes only into the layer scroll, never into backdrop's
                // position, so it does not accumulate. Both offsets are reset to 0 every frame.
                shakeOffsetX = shakeDirection == 1 ? shakeAmount : ( shakeDirection == 3 ? -shakeAmount : 0 );
                shakeOffsetY = shakeDirection == 0 ? -shakeAmount : ( shakeDirection == 2 ? shakeAmount : 0 );
            }
            SoundManager.setLayerScroll( 1, (backdrop.posX < 0 ? - 1 : 1 ) * roundToPixel( Math.abs(backdrop.posX)) + shakeOffsetX, (backdrop.posY < 0 ? - 1 : 1 ) * roundToPixel( Math.abs(backdrop.posY)) + shakeOffsetY);
            // viewRect holds the visible rectangle in fixed units: left, top, right (+800) and
            // bottom (+480).
            viewRect[0] = ( SoundManager.getScrollX(1) < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollX(1)));
            viewRect[1] = ( SoundManager.getScrollY(1) < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollY(1)));
            viewRect[2] = ( SoundManager.getScrollX(1) + 800 < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollX(1) + 800));
            viewRect[3] = ( SoundManager.getScrollY(1) + 480 < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollY(1) + 480));
        }
    }
    
        
    private static void resetTrackers()
    {
        // Only runs below a dropChance of 3. Both widgets must be non-null, so this cannot follow
        // clearReferences until they are set again.
        if (dropChance < 3)
        {
            effectWidget.setSequence( 0,  -1);
            menuWidget.setSequence( 0,  -1);
        }
    }
    
    
    private static void clearReferences()
    {
        cachedTable = null;
        engine = null;
        cache = null;
        effectWidget = null;
        menuWidget = null;
    }
    
    
    private static void restoreCheckpoint()
    {
        isFullscreen = false;
        coinCount = savedPickupCounts[0];
        keysCollected = savedPickupCounts[1];
        for (int row = 0;  row < objectiveTable.length;  row++)
        {
            // Each savedObjectiveTable row must be at least as long as its objectiveTable row.
            System.arraycopy( savedObjectiveTable[row],  0,  objectiveTable[row],  0,  objectiveTable[row].length);
        }
        dirtyFlagA = savedDirtyFlagA;
        flagD = savedFlagD;
        Progress.stage = savedStage;
        Progress.step = savedStep;
        touchX = touchSnapshot[0];
        touchY = touchSnapshot[1];
        
        // Restores the fixed 2 x 12 tables. Each stanceAnimations entry copies exactly 8 values.
        for (int row = 0;  row < 2;  row++) {
            for (int col = 0;  col < 12;  col++)
            {
                Unit.stanceOverrides[row][col] = savedStanceOverrides[row][col];
                System.arraycopy(savedStanceAnimations[row][col], 0, Unit.stanceAnimations[row][col], 0, 8);
            }
        }
        // -1 means no unit to re-activate.
        if (savedHeroId != -1) {
            ((Unit) Actor.findByInstanceId(savedHeroId)).activate();
        }
        if ( !isBossLevel() )
        {
            if ( !isDrivingLevel() )
            {
                hero.selectWeapon(savedItem);
                // Falls back to weapon 1 when the chosen weapon leaves actionParams[2] (its capacity) at zero or
                // below.
                if ( hero.actionParams != null && hero.actionParams[2] <= 0 ) {
                    hero.selectWeapon(1);
                }
                int [] route = hero.getWeaponState( 6);
                hero.bottomPoints[1] = route[7];
                hero.bottomPoints[2] = route[7];
                // A positive value from weaponStates row 6 entry 7 zeroes bottomPoints 3 and 4.
                if ( hero.bottomPoints[1] > 0 )
                {
                    hero.bottomPoints[4] = 0;
                    hero.bottomPoints[3] = 0;
                }
            }
            hero.setPosition( savedPosition[0],  savedPosition[1]);
        }
        else
        {
            bossActor.setPosition( savedPosition[0],  savedPosition[1]);
            if ( savedBossEnraged )
            {
                Unit.setStance(1);
                bossActor.setFrameAndApply( Unit.stanceAnimation(2),  -1);
            }
        }
        flagD = savedFlagD;
        for ( int idx = 0;  idx < Actor.actors.length;  idx++ )
        {
            Actor unit = Actor.actors[idx];
            if (unit != null && unit.checkpointKept)
            {
                int found = 0;
                // Scans every record, and the first whose id matches wins. A kept actor with
                // no record gets kind -1.
                for (int rec = 0; rec < COPY_CHUNK_SIZE; rec++)
                {
                    int recOff = rec * ACTOR_RECORD_SIZE;
                    // Record layout, little-endian: 0 id, 2 x, 4 y, 6 currentState, 8..11 flags, 12
                    // frame, 14 sprite frame, 16 playCount, 17 direction, 18 finished, 19 pending.
                    // Any change here must match the writer of saveBuffer.
                    if (readShortLE(saveBuffer, recOff) != unit.instanceId) {
                        continue;
                    }
                    // Positions are stored as whole values and converted back with toFixed. The
                    // conversion runs on the magnitude, so -5 restores as exactly -toFixed(5).
                    unit.setPosition(
                    ( readShortLE(saveBuffer, recOff + 2) < 0 ? -1 : 1 ) * toFixed( Math.abs(readShortLE(saveBuffer, recOff + 2))),
                    ( readShortLE(saveBuffer, recOff + 4) < 0 ? -1 : 1 ) * toFixed( Math.abs(readShortLE(saveBuffer, recOff + 4))));
                    unit.currentState = readShortLE(saveBuffer, recOff + 6);
                    unit.flags = (saveBuffer[recOff + 8] & 0xFF) | ((saveBuffer[recOff + 9] & 0xFF) << 8) | ((saveBuffer[recOff + 10] & 0xFF) << 16) | ((saveBuffer[recOff + 11] & 0xFF) << 24);
                    unit.frame = readShortLE(saveBuffer, recOff + 12);
                    short spriteFrame = readShortLE(saveBuffer, recOff + 14);
                    unit.playCount = readByte( saveBuffer,  recOff + 16);
                    unit.direction = readByte( saveBuffer,  recOff + 17);
                    unit.finished = readByte( saveBuffer,  recOff + 18) > 0;
                    boolean pending = readByte( saveBuffer,  recOff + 19) > 0;
                    
                    // This checks updateEnabled before it is overwritten below. Only a worker
                    // whose pending flag goes from false to true is re-initialised; every other
                    // actor just gets its saved frame.
                    if ( !unit.updateEnabled && pending && Unit.isRegularEnemy(unit.kind) ) {
                        ((Unit) unit).initState();
                    }
                    else {
                        unit.setFrame( unit.frame,  unit.playCount,  true);
                    }
                    if (unit.sprite != null) {
                        // The saved sprite frame is applied after setFrame/initState, so it is the
                        // last value written in this sequence.
                        unit.sprite.setFrameIndex(spriteFrame);
                    }
                    unit.updateEnabled = pending;
                    // A worker restored in state 7 is marked not alive.
                    if (Unit.isRegularEnemy(unit.kind) && unit.currentState == 7) {
                        ((Unit) unit).alive = 0;
                    }
                    found = 1;
                    break;
                }
                if (found == 0) {
                    unit.kind = -1;
                }
            }
        }
        if ( pendingSound > 0 ) {
            dispatchCommand(100, 0,  pendingSound,  -1,  -1);
        }
        if ( !isBossLevel() )
        {
            dispatchCommand(113,  hero.instanceId,  -1,  -1,  -1);
            // A non-zero savedVehicleId is the instance id of the unit to become Unit.mountedVehicle. It is
            // placed on the hero, facing 4. Otherwise the camera returns to the hero.
            if ( savedVehicleId != 0)
            {
                Unit.mountedVehicle = Unit.find(savedVehicleId);
                Unit.mountedVehicle.direction = 4;
                Unit.mountedVehicle.setPosition( hero.posX,  hero.posY);
                hero.enter();
                Unit.bestSector = 0;
                Unit.baseTime = savedBaseTime;
            }
            else
            {
                Unit.mountedVehicle = null;
                cameraTarget = hero;
            }
        }
        else
        {
            dispatchCommand(113,  bossActor.instanceId,  -1,  -1,  -1);
        }
    }

    private static void clearPendingEvent() {
        textBoxStyle = -1;
    }
   private static int[] mapWidths;
   private static int[] gridBuffer;
   private static int cameraViewHeight;
   private static int fadeLevel;
   private static boolean confirmPressed;
   private static int savedSelection;
   private static boolean blinkState;
   private static int extraCounter;
   private static boolean dirty;
   public static SoundManager image5Animation;
   static String statusText;
   private static Image backBufferImage;
   private static SaveRecord byteBuffer;
   private static Image[] bannerImages;
   private static boolean hasKeyFlag;
   private static boolean doubleJumpFlag;
   private static boolean muted;
   private static int countdownA;
   private static boolean flagAD;
   private static int countdownB;
   private static boolean flagAE;
   private static boolean dragFlag;
   private static boolean flagAG;
   private static boolean flagAH;
   private static int pendingLoadMode;
   private static int loadTargetState;
   private static boolean loadingStarted;
   private static int loadingStyle;
   private static Sprite smallFont;
   private static int headerHeight;
   private static int boxHeight;
   private static int bodyLineHeight;
   private static int textWrapWidth;
   private static int boxWidth;
   private static int bodyHeight;
   private static long elapsedMs;
   private static Sprite headerFont;
   public static Sprite[] menuSprites;
   private static int[][] scoreTable;
   private static String bodyText;
   private static String headerText;
   private static SoundManager confirmButton;
   private static SoundManager backButton;
   public static boolean optionA;
   public static boolean hasKeyA;
   private static boolean outsideLevel;
   private static int pendingLevel = -1;
   public static int soundVolume = 1;
   private static int[] choiceValues = new int[7];
   private static short[] bodyLineBreaks = new short[250];
   private static short[] headerLineBreaks = new short[250];
   private static int[] cheatFlags = new int[12];
   private static int paletteIndex;
   private static int[] cursorTable;
   private static int padOriginY = GameConfig.padY + 118;

   private static void layoutTextBox()
   {
      if (bodyText == null && headerText == null)
      {
         textBoxStyle = -1;
      }
      else
      {
         InputManager.updatePress();
         // A line height under 10 is treated as unset and recomputed from the font.
         if (bodyLineHeight < 10)
         {
            bodyLineHeight = smallFont.getLineSpacing() + smallFont.getCellHeight();
         }

         // A negative width means full width (720). Zero means measure the text, adding 50 of
         // padding and capping the result at 720.
         if (boxWidth < 0)
         {
            boxWidth = 720;
         }
         else if (boxWidth == 0)
         {
            if (bodyText != null)
            {
               smallFont.measureLayout(bodyText);
               boxWidth = Math.min(TileMap.lineWidth + 50, 720);
            }
            else
            {
               headerFont.measureLayout(headerText);
               boxWidth = Math.min(TileMap.lineWidth + 50, 720);
            }
         }
         else if (textBoxStyle == 1)
         {
            boxWidth = Math.max(boxWidth, 500);
         }

         // The text area is the box width less 50 of padding, and less a further 32 when a back
         // button is shown.
         textWrapWidth = boxWidth - 50;
         if (backButton != null)
         {
            textWrapWidth -= 32;
         }

         if (bodyText == null)
         {
            bodyHeight = 0;
         }
         else
         {
            System.arraycopy(loadShortText(smallFont, bodyText, textWrapWidth), 0, bodyLineBreaks, 0, headerLineBreaks.length);
            short lineCount = bodyLineBreaks[0];
            bodyHeight = lineCount * bodyLineHeight;
         }

         boxHeight = bodyHeight + 20;
         if (headerText != null)
         {
            System.arraycopy(loadShortText(headerFont, headerText, textWrapWidth), 0, headerLineBreaks, 0, headerLineBreaks.length);
            headerHeight = (headerLineBreaks[0] * (headerFont.getLineSpacing() + headerFont.getCellHeight()));
            boxHeight += headerHeight + 20;
         }

         switch (textBoxStyle)
         {
            // Case 1 deliberately falls through, so the confirm button is created for every
            // effect.
            case 1:
               boxHeight += 20 + bodyLineHeight - smallFont.getLineSpacing();
            default:
               if (confirmButton == null)
               {
                  confirmButton = new SoundManager(sprites[14], 0, 0);
                  confirmButton.setSequence(1, -1);
               }

         }
      }
   }

   private static void initFonts()
   {
      if (fontSprites[1] == null)
      {
         fontSprites[1] = loadSprite(1, false);
      }

      if (fontSprites[0] == null)
      {
         fontSprites[0] = loadSprite(0, false);
      }

      fontSprites[1].setCurrentPalette(0);
      paletteIndex = 0;
      short[] data = (short[])GameCanvas.readObject(3);
      // Both fonts receive the same lookup table.
      fontSprites[1].loadLookupTable(data);
      fontSprites[0].loadLookupTable(data);
   }

   private static void buildStatTable()
   {
      int[] dimensions = new int[] {6, 2};
      // Creates an int[6][2] filled with zeros, so the total row starts at 0 before the loop adds
      // rows 0 to 4. For example, 2 keys and 3 coins add 300 + 150.
      int[][] table = scoreTable = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      int row = 0;
      table[0][0] = keysCollected;
      table[0][1] = 150 * keysCollected;
      table[1][0] = coinCount;
      table[1][1] = 50 * coinCount;
      Unit unit = isBossLevel() ? bossActor : hero;
      table[2][0] = unit.linkId;
      // levelEnemyCount must be nonzero here or the division throws.
      table[2][1] = 500 * unit.linkId / unit.levelEnemyCount;
      // Converts elapsedMs to seconds in place, so after this call the field holds seconds, not
      // milliseconds.
      elapsedMs /= 1000L;
      table[3][0] = (int)elapsedMs;
      // Time bonus: 180 s or more gives 500, 140 to 179 s gives 1000, and anything faster gives
      // 1500.
      if (elapsedMs >= 180L)
      {
         table[3][1] = 500;
      }
      else if (elapsedMs >= 140L)
      {
         table[3][1] = 1000;
      }
      else
      {
         table[3][1] = 1500;
      }

      table[4][0] = restartCount;
      // Each restart counts against the total at 100 points.
      table[4][1] = -100 * restartCount;

      // The last row accumulates the totals of all rows above it
      while (row < scoreTable.length - 1)
      {
         int[] totalRow = scoreTable[5];
         totalRow[1] += scoreTable[row][1];
         ++row;
      }
   }

   private static void loadMainMenu()
   {
      choiceValues[0] = 0;
      pendingLoadMode = 2;
      loadTargetState = 7;
      setState(5);
   }

   private static void saveFlags()
   {
      cheatFlags[0] = (hasKeyA ? 1 : 0);
      cheatFlags[1] = (optionA ? 1 : 0);
      cheatFlags[2] = (fastCamera ? 1 : 0);
      cheatFlags[3] = (hasKeyFlag ? 1 : 0);
      cheatFlags[4] = (doubleJumpFlag ? 1 : 0);
      cheatFlags[5] = (muted ? 1 : 0);
      cheatFlags[6] = (flagAD ? 1 : 0);
      cheatFlags[7] = (flagAE ? 1 : 0);
      cheatFlags[8] = (dragFlag ? 1 : 0);
      cheatFlags[9] = (flagAG ? 1 : 0);
      cheatFlags[10] = (flagAH ? 1 : 0);
      // Slot 11 is always written as 0.
      cheatFlags[11] = 0;
      flagIndex = 0;
   }

   private static void resetGame()
   {
      setLevel(0);
      pendingLevel = -1;
      startLevel();
   }

   private static void startLevel()
   {
      helpOpen = false;
      loadingStyle = 1;
      loadTargetState = 18;
      pendingLoadMode = 1;
      setState(5);
   }

   private static void enterMenu()
   {
      playEventSound(0, 22, false);
      // State 27 is used only when loadingStarted is set and the screen is large. Otherwise the state
      // is 7.
      setState(loadingStarted && ScreenHelper.isLargeScreen() ? 27 : 7);
   }

   private static void restoreTiles()
   {
      for (int layer = 0; layer < 2; ++layer)
      {
         for (int slot = 0; slot < TileMap.cacheKeys[layer].length; ++slot)
         {
            Sprite owner = (Sprite)TileMap.cacheOwners[layer][slot];
            short key = TileMap.cacheKeys[layer][slot];
            // A key of -1 marks an empty slot, which is skipped.
            if (owner != null && key != -1)
            {
               // The key packs the cell's column in its upper bits and row in its lower 10 bits
               owner.clearImageSlot(key >> 10, key & 1023);
            }
         }
      }

      // Owners and keys are read above before the caches are cleared and rebuilt here.
      for (int layer = 0; layer < 2; ++layer)
      {
         TileMap.clearCache(layer);
         TileMap.initCache(layer, cacheSizes[layer]);
      }

   }

   public static byte readDirection()
   {
      byte direction = -1;
      // Pick results 1 to 8 map to direction codes. A result of 0, or any other value, leaves -1.
      switch (InputManager.padDirection(143, padOriginY, 200))
      {
      case 0:
         direction = -1;
         break;
      case 1:
         direction = 7;
         break;
      case 2:
         direction = 0;
         break;
      case 3:
         direction = 1;
         break;
      case 4:
         direction = 6;
         break;
      case 5:
         direction = 2;
         break;
      case 6:
         direction = 5;
         break;
      case 7:
         direction = 4;
         break;
      case 8:
         direction = 3;
      }

      return direction;
   }

   public static byte toCode(int value)
   {
      // The result is always in 0 to 31. For example, 37 gives 5.
      return value == 255 ? (byte)31 : (byte)(value & 31);
   }

   public static byte readBits(int x, int y)
   {
      // Any cell outside layer 2 reads as 17.
      return x >= 0 && x < SoundManager.getLayerWidth(2) && y >= 0 && y < SoundManager.getLayerHeight(2) ? toCode(SoundManager.tileAt(2, x, y)) : 17;
   }

   private static byte readByte(byte[] data, int index)
   {
      return data[index];
   }

   static int getCurrentHeight()
   {
      return scoreBuffer[difficulty];
   }

   static int mapKeyCode(int code)
   {
      switch (code)
      {
      case 8:
         code = 1;
         break;
      case 10:
         code = 3;
         break;
      case 11:
         code = 5;
         break;
      case 12:
         code = 4;
         break;
      case 14:
         code = 2;
      }

      return code;
   }

   // Approximates the length of the vector (dx, dy) without a square root
   public static int approxDistance(int dx, int dy)
   {
      dx = Math.abs(dx);
      dy = Math.abs(dy);
      int smaller = GameCanvas.min(dx, dy);
      // Error stays within a few percent of the true length. For (30, 40): smaller is 30, so 70 -
      // 15 - 7 + 1 = 49, against the true 50.
      return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
   }

   static int addScaled(int base, int angle, int value)
   {
      return base + scaleBySine(value, GameCanvas.toAngle(angle));
   }

   public static int directionBetween(int x1, int y1, int x2, int y2)
   {
      int[] start = new int[2];
      start[0] = x1;
      start[1] = y1;
      int[] end = new int[2];
      end[0] = x2;
      end[1] = y2;
      return classifyMove(start, end);
   }

   static int scaleByLevel(int value, boolean useWidths)
   {
      // Scales by a percentage taken from the table entry at difficulty. A value of 200 with an
      // entry of 150 gives 300.
      return value * (useWidths ? mapWidths : gridBuffer)[difficulty] / 100;
   }

   public static final int approxDistanceOf(int[] vector)
   {
      return approxDistance(vector[0], vector[1]);
   }

   // Maps the direction between two points to one of eight direction codes
   public static int classifyMove(int[] from, int[] to)
   {
      int[] delta = subtractVectors(from, to);
      normalizeVector(delta);
      int dot2 = dotScaled(Unit.OFFSET_TABLE[2], delta);
      int dot4 = dotScaled(Unit.OFFSET_TABLE[4], delta);
      int dot6 = dotScaled(Unit.OFFSET_TABLE[6], delta);
      int dot0 = dotScaled(Unit.OFFSET_TABLE[0], delta);
      // A projection above 237 snaps to that axis. Otherwise the signs of the projections on axes
      // 2 and 4 pick a diagonal, and 2 is the fallback when either projection is zero.
      return dot2 > 237 ? 2 : (dot4 > 237 ? 4 : (dot6 > 237 ? 6 : (dot0 > 237 ? 0 : (dot2 > 0 && dot4 > 0 ? 3 : (dot2 > 0 && dot4 < 0 ? 1 : (dot2 < 0 && dot4 > 0 ? 5 : (dot2 < 0 && dot4 < 0 ? 7 : 2)))))));
   }

   // Sweeps a box along a velocity against another box; returns the entry time
   // in 8.8 fixed point, or -1 if they do not meet
   public static int clipLine(int[] box, int[] bounds, int[] velocity)
   {
      // Entry and exit times are fractions of the whole move in 16.16 fixed point, clamped to the
      // range 0 to 1 (0 to 65536).
      long entry = 0 << 16;
      long exit = 1 << 16;
      if (velocity[0] == 0)
      {
         // With no motion on x, the boxes must already overlap on x, or they never meet.
         if (box[0] >= bounds[2] || box[2] <= bounds[0])
         {
            return -1;
         }
      }
      else
      {
         long near = ((long)(box[0] - (velocity[0] > 0 ? 256 : -256) - bounds[2]) << 16) / (long)velocity[0];
         long far = ((long)(box[2] - (velocity[0] > 0 ? 256 : -256) - bounds[0]) << 16) / (long)velocity[0];
         // A negative velocity makes near the later time, so the pair is swapped to keep near as
         // the earlier one.
         if (near > far)
         {
            long swap = near;
            near = far;
            far = swap;
         }

         if (near > entry)
         {
            entry = near;
         }

         if (far < exit)
         {
            exit = far;
         }

         // The overlap windows on the two axes do not intersect, so there is no contact during
         // this move.
         if (entry > exit)
         {
            return -1;
         }
      }

      if (velocity[1] == 0)
      {
         if (box[1] >= bounds[3] || box[3] <= bounds[1])
         {
            return -1;
         }
      }
      else
      {
         long near = ((long)(box[1] - (velocity[1] > 0 ? 256 : -256) - bounds[3]) << 16) / (long)velocity[1];
         long far = ((long)(box[3] - (velocity[1] > 0 ? 256 : -256) - bounds[1]) << 16) / (long)velocity[1];
         if (near > far)
         {
            long swap = near;
            near = far;
            far = swap;
         }

         if (near > entry)
         {
            entry = near;
         }

         if (far < exit)
         {
            exit = far;
         }

         if (entry > exit)
         {
            return -1;
         }
      }

      // Converts 16.16 to 8.8, so the result runs from 0 to 256. A hit halfway through the move
      // (32768) returns 128.
      return (int)(entry >> 8);
   }

   static Sprite lookupSprite(int index, int group)
   {
      Sprite sprite = null;
      // Either id being -1 means no sprite.
      if (index != -1 && group != -1)
      {
         switch (group)
         {
         case 0:
            // Index 7 in group 0 is served from uiImages[0], not from imageCache.
            sprite = index == 7 ? Actor.uiImages[0] : Actor.imageCache[index];
            break;
         case 1:
            sprite = sprites[index];
            break;
         case 2:
            sprite = Actor.uiImages[index];
            break;
         case 3:
            sprite = menuSprites[index];
            break;
         default:
            sprite = null;
         }

         return sprite;
      }
      else
      {
         return null;
      }
   }

   static Sprite loadSprite(int resourceId, boolean prerender)
   {
      Sprite sprite = new Sprite();
      byte[] data = GameCanvas.loadBytes(resourceId);
      // A missing or empty resource yields null.
      if (data != null && data.length != 0)
      {
         sprite.loadFrameData(data, 0);
         // Drawing reads module map 1 (setLayerActive): identity unless a remap list is applied.
         sprite.loadModuleRemap(1, null);
         // With blood off, four colours of these resources are made fully transparent
         if (!bloodEnabled
               && ("/9".equals(loadedPack) && resourceId == 1 || "/7".equals(loadedPack) && resourceId == 28 || "/8".equals(loadedPack)))
         {
            for (int item = 0; item < sprite.getPaletteCount(); ++item)
            {
               replaceColor(sprite, item, 15211552, 0);
               replaceColor(sprite, item, 9897735, 0);
               replaceColor(sprite, item, 11163946, 0);
               replaceColor(sprite, item, 7997954, 0);
            }
         }

         // Either the images of every palette are built now, or the current paletteIndex is applied as the
         // palette.
         if (prerender)
         {
            prerenderPalettes(sprite, -1);
         }
         else
         {
            sprite.setCurrentPalette(paletteIndex);
         }
      }
      else
      {
         sprite = null;
      }

      return sprite;
   }

   static String getString(int id)
   {
      // Ids of 1000 and above map into the table from 174 onward, so 1005 becomes index 179. A
      // negative index yields null.
      int index = id >= 1000 ? 174 + id % 1000 : id;
      return index < 0 ? null : GameCanvas.getString(index);
   }

   // Replaces a space with '%' when the next character is a separator
   private static String encodeSpaces(String text)
   {
      StringBuffer buffer = new StringBuffer(text);
      int length = buffer.length();

      for (int i = 0; i < length; ++i)
      {
         char current = buffer.charAt(i);
         // The last character is never changed, since it has no following character to check.
         if (i + 1 >= length)
         {
            break;
         }

         char next = buffer.charAt(i + 1);
         if (current == 32 && isSeparator(next))
         {
            buffer.setCharAt(i, (char)37);
         }
      }

      return buffer.toString();
   }

   private static String replaceAll(String source, String target, String replacement)
   {
      // A null source stays null. A null target or replacement returns the source unchanged.
      if (source == null)
      {
         source = null;
      }
      else if (target != null && replacement != null)
      {
         StringBuffer buffer = new StringBuffer(256);
         int match = 0;
         int searchFrom = 0;

         while ((match = source.indexOf(target, searchFrom)) > -1)
         {
            buffer.append(source.substring(searchFrom, match));
            buffer.append(replacement);
            match += target.length();
            searchFrom = match;
         }

         buffer.append(source.substring(searchFrom));
         source = buffer.toString();
      }

      return source;
   }

   public static void hideOverlay()
   {
      if (levelTimer == 0)
      {
         showQuestion(59, 1, false);
      }

      textBoxStyle = -1;
   }

   static void setTimer(int duration)
   {
      // The first countdown always restarts at 30, whatever duration is passed.
      countdownA = 30;
      countdownB = duration;
   }

   private static void writeByte(int offset, byte value)
   {
      // Writes at the given offset and leaves position one byte past it.
      byteBuffer.position = offset;
      byte[] data = byteBuffer.data;
      offset = byteBuffer.position++;
      data[offset] = value;
   }

   public static void startShake(int shakePixels, int shakeFrames)
   {
      // Only the first record is kept until shakeTicks returns to zero or below.
      if (shakeTicks <= 0)
      {
         shakeTicks = shakeFrames;
         shakeAmount = shakePixels;
         shakeDirection = GameCanvas.randomRange(0, 4);
      }
   }

   static void dispatchEvent(int instanceId, int argA, int argB, int argC)
   {
      Actor actor = Actor.findByInstanceId(instanceId);
      if (actor != null)
      {
         actor.onScriptEvent(argA, argB, argC);
      }

   }

	static int transX;

	static int transY;

	private static boolean entryFound;

	private static boolean savedBossEnraged;

	private static boolean savedFlagD;

	private static boolean savedDirtyFlagA;

	private static short[] slotIds;

	private static int slotCount;

	private static int activeCount;

	private static int activeStart;

	private static int pendingX;

	private static int pendingY;

	private static int selectedIndex;

	private static int scrollOffset;

	private static int itemCount;

	private static int visibleCount;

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

	private static byte[] entryFlags;

	static boolean dirtyFlag2;

	public static int activeSlot;

	public static boolean actorsUpdating = false;

	private static int energy = 0;

	public static int autoSaveSlot = 0;

	public static int lastTouch;

	private static int hudPadY;

	private static int leftSoftKey;

	private static int rightSoftKey;

	private static boolean softKeyBarVisible;

	private static int[] itemIds = new int[16];

	private static short[] activeEntryIds = new short[128];

	private static int attackOffsetA;

	private static int attackOffsetB;

	private static boolean snapshotTaken;
	private static int snapshotLevel;

	private static int[] savedTouch = touchSnapshot;

	private static int savedHeroId;

	private static int[][][] savedSlotData = savedStanceAnimations;

	// Dispatches a scripted event by its type code.
	static void dispatchCommand(int type, int arg1, int arg2, int arg3, int arg4) {
		// Labelled so that case 172 can leave the whole switch from inside its lookup loop.
		dispatch: switch (type) {
		case 10:
			dispatchEvent(arg1, type, arg2, -1);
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
			dispatchEvent(arg1, type, -1, -1);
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
					entryFound = false;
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
			Actor actor = Actor.findByInstanceId(arg1);
			if (actor != null) {
				// The magnitude is converted and the sign reapplied, so a negative coordinate
				// converts to the exact negation of its positive counterpart. The same pattern
				// recurs below.
				int x = (actor.posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(actor.posX));
				int y = (actor.posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(actor.posY));
				// In a boss fight the actor is placed 100 pixels from the left edge instead of
				// being centred.
				if (isBossLevel()) {
					x -= 100;
				} else {
					x -= cameraViewWidth / 2;
				}
				int top = y - cameraViewHeight / 2;
				if (actorsUpdating) {
					inputUsed = true;
				}
				SoundManager.setLayerScroll(1, x, top);
				backdrop.setPosition((SoundManager.getScrollX(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(SoundManager.getScrollX(1))),
						(SoundManager.getScrollY(1) < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(SoundManager.getScrollY(1))));
				targetX = backdrop.posX;
				targetY = backdrop.posY;
			}
			break;
		}
		case 114:
			if (arg1 == -1) {
				keepNoneForCheckpoint();
				break;
			}
			if (arg1 != -2) {
				keepForCheckpoint(arg1);
			}
			break;
		case 115:
			restoreCheckpoint();
			break;
		case 117:
			playEventSound(0, arg1, false);
			break;
		case 122: {
			Unit unit;
			if (arg1 == 0) {
				unit = hero;
			} else {
				unit = Unit.find(arg1);
			}
			Actor target = Actor.findByInstanceId(arg2);
			// Only a unit in state 5 is redirected. Otherwise the event does nothing.
			if (unit != null && target != null && unit.currentState == 5) {
				int[] point = new int[2];
				point[0] = target.posX;
				point[1] = target.posY;
				unit.targetPoint = point;
				unit.moveTowards(unit.targetPoint);
				unit.setAction(5, -1);
				// 536870912 is 1 << 29, a single flag bit.
				unit.addFlag(536870912);
				if (unit.targetPoint != null) {
					scriptedMoveCount++;
				}
			}
			break;
		}
		case 123:
			// Acts only after at least one case-122 move has counted up scriptedMoveCount.
			if (scriptedMoveCount > 0) {
				energy = 0;
				setGameState(7);
			}
			break;
		case 125:
			setGameState(9);
			break;
		case 130:
			Actor.findByInstanceId(arg1).attach(Actor.findByInstanceId(arg2));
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
			Actor target = Actor.findByInstanceId(arg2);
			if (unit != null && target != null && unit.currentState == 5) {
				int[] point = new int[2];
				point[0] = target.posX;
				point[1] = target.posY;
				unit.targetPoint = point;
				unit.moveTowards(unit.targetPoint);
				unit.setAction(5, -1);
				dirtyFlag2 = true;
				unit.addFlag(536870912);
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
				Actor.spawnBurst(GameCanvas.randomRange(3, 8 + 1), x, y, Integer.MAX_VALUE);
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
			savedPickupCounts[0] = coinCount;
			savedPickupCounts[1] = keysCollected;
			for (int i = 0; i < objectiveTable.length; i++) {
				System.arraycopy(objectiveTable[i], 0, savedObjectiveTable[i], 0, objectiveTable[i].length);
			}
			snapshotTaken = true;
			snapshotLevel = lastZoneType;
			Actor actor = Actor.findByInstanceId(arg1);
			savedPosition[0] = actor.posX;
			savedPosition[1] = actor.posY;
			touchSnapshot[0] = touchX;
			touchSnapshot[1] = touchY;
			savedParam = arg2;
			// Copies 2 sides × 12 slots, 8 ints each.
			for (int side = 0; side < 2; side++) {
				for (int slot = 0; slot < 12; slot++) {
					savedStanceOverrides[side][slot] = Unit.stanceOverrides[side][slot];
					System.arraycopy(Unit.stanceAnimations[side][slot], 0, savedStanceAnimations[side][slot], 0, 8);
				}
			}
			if (hero == null) {
				savedHeroId = -1;
			} else {
				savedHeroId = hero.instanceId;
			}
			if (hero != null && hero.currentWeapon != null) {
				savedItem = hero.currentWeapon[0];
			} else {
				savedItem = -1;
			}
			// Outside a boss fight, savedBossEnraged keeps whatever value it had before.
			if (isBossLevel()) {
				savedBossEnraged = Unit.isEnraged(bossActor.getKind());
			}
			if (Unit.hasCompanion) {
				savedCompanionId = Unit.companion.instanceId;
				savedCompanionState = Unit.companionState;
			} else {
				savedCompanionId = 0;
			}
			savedDirtyFlagA = dirtyFlagA;
			savedFlagD = flagD;
			savedStage = Progress.stage;
			savedStep = Progress.step;
			// Each kept actor takes 20 bytes: id, x, y and currentState as shorts, flags as 4
			// bytes with the low byte first, then frame and sprite frame as shorts, then playCount,
			// direction, finished and updateEnabled. The buffer must hold 20 bytes per actor.
			int offset = 0;
			for (int i = 0; i < Actor.actors.length; i++) {
				Actor current = Actor.actors[i];
				if (current != null && current.checkpointKept) {
					writeShort(saveBuffer, offset, (short) current.instanceId);
					// Pixel positions are stored as shorts, so they must lie within -32768 to
					// 32767.
					writeShort(saveBuffer, offset + 2, (short) ((current.posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(current.posX))));
					writeShort(saveBuffer, offset + 4, (short) ((current.posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(current.posY))));
					writeShort(saveBuffer, offset + 6, (short) current.currentState);
					int flags = current.flags;
					int pos = offset + 8;
					saveBuffer[pos] = (byte) flags;
					saveBuffer[pos + 1] = (byte) (flags >> 8);
					saveBuffer[pos + 2] = (byte) (flags >> 16);
					saveBuffer[pos + 3] = (byte) (flags >>> 24);
					writeShort(saveBuffer, offset + 12, (short) current.frame);
					writeShort(saveBuffer, offset + 14, current.sprite == null ? (short) 0 : (short) current.sprite.getFrameIndex());
					saveBuffer[offset + 16] = (byte) current.playCount;
					saveBuffer[offset + 17] = (byte) current.direction;
					saveBuffer[offset + 18] = (byte) (current.finished ? 1 : 0);
					saveBuffer[offset + 19] = (byte) (current.updateEnabled ? 1 : 0);
					offset += ACTOR_RECORD_SIZE;
				}
			}
			Unit.messageTime = 1500;
			Unit.message = getString(124);
			break;
		}
		case 138:
			scheduleGroupToggle(arg1, arg2);
			break;
		case 142:
			// The auto-save slot changes only while flagK is false.
			if (!flagK) {
				autoSaveSlot = arg1;
			}
			break;
		case 144:
			// Leaves the hero alive at 1 hit point with its timer restarted.
			hero.revive(1);
			actionPending = true;
			break;
		case 153:
			setChallengeTimeLimit(arg1);
			break;
		case 156:
			dirtyFlag2 = true;
			hero.setAction(52, 1);
			break;
		case 159:
			if (arg1 == 1) {
				frameAttackTarget = true;
			} else {
				frameAttackTarget = false;
			}
			// When the companion is controlled it receives the look target instead of the hero.
			if (isCompanionControlled()) {
				Unit.companion.lookTarget = Actor.findByInstanceId(arg2);
				break;
			}
			hero.lookTarget = Actor.findByInstanceId(arg2);
			break;
		case 161:
			attackOffsetA = arg1;
			attackOffsetB = arg2;
			break;
		case 163: {
			Unit unit = Unit.find(arg1);
			Actor target = Actor.findByInstanceId(arg2);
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
			setMarkerTarget((arg1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg1)), (arg2 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(arg2)));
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
			int x = SoundManager.getScrollX(1) + 800 + 256;
			int y = SoundManager.getScrollY(1) + 240;
			Unit.escort.placeAt((x < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(y)));
			if (Unit.escort.kind == 30) {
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
			if (hero.screenX > 400) {
				unit.direction = 2;
				unit.posX = GameCanvas.toFixed(SoundManager.getScrollX(1) - unit.moduleWidth);
			} else {
				unit.direction = 6;
				unit.posX = GameCanvas.toFixed(SoundManager.getScrollX(1) + 800 + unit.moduleWidth);
			}
			unit.posY = GameCanvas.toFixed(SoundManager.getScrollY(1) + 240 + unit.moduleHeight / 2);
			unit.pathSpeed = Unit.defaultSpeed;
			unit.setFrame(0);
			unit.setFrameAndApply(26, -1);
			playEventSound(0, 24, false);
			break;
		}
		case 169:
			if (!backRequested) {
				messageActive = true;
				pendingMessage = getString(arg1);
			}
			break;
		case 170:
			if (arg2 > 0) {
				Actor target = (Unit) Actor.findByInstanceId(arg2);
				pendingX = target.posX;
				pendingY = target.posY;
				pendingMode = arg3;
				setGameState(15);
			}
			break;
		case 171:
			if (arg1 == 1) {
				Unit.setStance(1);
			} else {
				Unit.setStance(0);
			}
			bossActor.setFrameAndApply(Unit.stanceAnimation(2), -1);
			break;
		case 172: {
			for (int i = 0; i < objectiveTable.length; i++) {
				// A row with state 0 counts as free. An id already stored with a nonzero state
				// makes this event a no-op.
				if (objectiveTable[i][0] == arg1 && objectiveTable[i][1] != 0) {
					break dispatch;
				}
			}
			// Find the first free row of the objective table
			int[][] table = objectiveTable;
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
				objectiveTable[free][0] = arg1;
				objectiveTable[free][1] = 1;
				openTextBox(143, arg1, 400, -1, -1, 0, 3);
				noticeType = 17;
				noticeIcon = 5;
				playEventSound(0, 7, false);
				GameCanvas.commitChanges();
			}
			break;
		}
		case 173:
			for (int i = 0; i < objectiveTable.length; i++) {
				// Promotes state 1 to 2. Rows in other states are untouched.
				if (objectiveTable[i][0] == arg1 && objectiveTable[i][1] == 1) {
					objectiveTable[i][1] = 2;
					openTextBox(144, arg1, 400, -1, -1, 0, 3);
					noticeType = 17;
					noticeIcon = 4;
					playEventSound(0, 7, false);
				}
			}
			break;
		case 174:
			if (arg1 > 0) {
				Unit unit = (Unit) Actor.findByInstanceId(arg1);
				if (unit != null) {
					unit.destroy();
				}
			}
			break;
		case 175:
			dirtyFlagB = true;
			keepMusicPaused = true;
			// Reuses case 132 with arg1 1 and arg2 2: lastTouch becomes 6 and both paddings 12.
			dispatchCommand(132, 1, 2, -1, -1);
			break;
		default:
			break;
		}
	}

	public static void drawFontText(int index, int style, String text, int x, int y, int anchor) {
		fontSprites[index].setCurrentPalette(style);
		fontSprites[index].drawString(GameCanvas.screenGraphics, text, x, y, anchor);
	}

	private static void setSoftKeys(int x, int y, boolean visible) {
		leftSoftKey = x;
		rightSoftKey = y;
		softKeyBarVisible = visible;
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

	// Like setGroupState, but each entry of the group is started if stopped and stopped if running.
	static void toggleGroup(int groupId) {
		for (int slot = 0; slot < slotCount; slot++) {
			if (slotIds[slot] == groupId) {
				int start = 0;
				for (int i = 0; i < slot; i++) {
					start += groupSizes[i];
				}
				for (int i = 0; i < groupSizes[slot]; i++) {
					setEntryState(start + i, !activeMask[start + i]);
				}
				break;
			}
		}
	}

	// Starts an entry from its first keyframe as a background track (flag 2, run by runScript), or
	// stops it.
	static void setEntryState(int entry, boolean state) {
		if (state) {
			initEntry(entry, true);
		} else {
			resetEntry(entry);
		}
	}

	// Pauses or resumes an entry where it stands, like the other arguments of event 101.
	static void toggleEntry(int entry) {
		activeMask[entry] = !activeMask[entry];
	}

	// Level actors (instance id above 0) start kept: the checkpoint keeps their state.
	static boolean isKeptByCheckpoint(Actor actor) {
		return actor.instanceId > 0;
	}

	// Event 114: the unit joins the actors the checkpoint keeps.
	private static void keepForCheckpoint(int instanceId) {
		Actor actor = Actor.findByInstanceId(instanceId);
		if (actor != null) {
			actor.checkpointKept = true;
		}
	}

	// Event 114 with -1: no actor is kept by the checkpoint.
	private static void keepNoneForCheckpoint() {
		for (int i = 0; i < Actor.actors.length; i++) {
			if (Actor.actors[i] != null) {
				Actor.actors[i].checkpointKept = false;
			}
		}
	}

	// Event 165 / opcode 88: the target marker points at this fixed-point world position.
	private static void setMarkerTarget(int x, int y) {
		markerX = x;
		markerY = y;
	}

	// Event 138 / opcode 80: after delay grounded updates, event 100 toggles the group.
	private static void scheduleGroupToggle(int delay, int groupId) {
		eventDelay = delay;
		eventParam = groupId;
	}

	// Event 153: frames allowed for the next button challenge.
	private static void setChallengeTimeLimit(int frames) {
		challengeTimeLimit = frames;
	}

	// Opcode 89: frames before the dialog box closes by itself; -1 waits for its key.
	private static void setDialogTimeout(int frames) {
		boxCloseTimer = frames;
	}

	// Opcode 103: the tutorial highlight of the on-screen button goes on or off.
	private static void applyHighlight(boolean on) {
		highlightActive = on;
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
		cursorIndex = index = selected < 0 ? 0 : choiceValues[selected];
		if (index >= itemCount) {
			cursorIndex = 0;
		}
		// Scrolls so that the selection is the last visible row. Example: index 5 with 3 visible
		// rows gives offset 3, showing rows 3 to 5.
		if (cursorIndex > visibleCount - 1) {
			scrollOffset = cursorIndex - (visibleCount - 1);
		}
	}

	static void prerenderPalettes(Sprite sprite) {
		prerenderPalettes(sprite, -1);
	}

	private static void prerenderPalettes(Sprite sprite, int palette) {
		// A negative palette builds the images of every palette.
		if (palette >= 0) {
			sprite.buildPaletteImages(palette, 0, -1, -1);
		} else {
			for (int i = 0; i < sprite.paletteCount; i++) {
				sprite.buildPaletteImages(i, 0, -1, -1);
			}
		}
		sprite.releaseBuffers();
		sprite.setCacheSlot(-1);
	}

	// Sets the alpha of every cell in the row whose RGB matches.
	static void replaceColor(Sprite sprite, int row, int rgb, int alpha) {
		// A sprite without cell colors is left unchanged.
		if (sprite.paletteColors != null) {
			int[] colors = sprite.paletteColors[row];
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

    private static int tickCount;
    private static boolean encounterFinished;
    private static boolean encounterCancelled;
    private static Sprite encounterSprite;
    private static Actor[] cachedActors;
    public static SoundManager camera;
    public static boolean encounterActive;
    private static Image[] tileImages;
    private static int[][] tileCacheEntries;
    private static int encounterScore;
    private static int encounterRound;
    private static int encounterTick;
    static SoundManager overlayLayer;
    static SoundManager encounterMarker;
    private static Unit encounterTarget;
    private static Sprite[] layerSprites;
    private static long lastLightTime;
    static boolean alternateMode;
    private static SoundManager encounterView;
    static int levelSpriteStage;
    private static int[] encounterValues;
    static int[] viewBounds = new int[4];
    private static int[][] frameRows;
    static int encounterLives;
    static final boolean[] zonesWithLayer3 = new boolean[9];
    static final boolean[] enabledModes = new boolean[9];
    private static String[] menuLabels;
    private static int[][][] frameSets;
    private static char[] punctuation = {'!', '?', ':', ';'};

    // op 0 tints, 1 resets, 2 blends, 3 copies the source palette with its alpha scaled by amount percent
    static void applySpriteOp(Sprite sprite, int palette, int op, int source, int amount) {
        switch (op) {
            case 0:
                sprite.setPaletteAlpha(palette, amount);
                break;
            case 1:
                sprite.blendAlpha(palette);
                break;
            case 2:
                blendPalette(sprite, palette, source, amount);
                break;
            case 3: {
                if (sprite.paletteColors != null) {
                    int from = source < 0 ? palette : source;
                    int[] src = sprite.paletteColors[from];
                    int[] dst = sprite.paletteColors[palette];
                    for (int k = 0; k < dst.length; k++) {
                        // The unsigned shift keeps an alpha of 0xff positive, and the colour bits
                        // pass through unchanged. For example, alpha 200 at amount 50 gives 100.
                        // An amount from 0 to 100 keeps the result within 0 to 255.
                        dst[k] = (src[k] >>> 24) * amount / 100 << 24 | src[k] & 0xffffff;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Moves every colour of the palette toward rgb by amount/256, keeping its alpha.
    private static void blendPalette(Sprite sprite, int palette, int rgb, int amount) {
        if (sprite.paletteColors != null) {
            int[] colors = sprite.paletteColors[palette];
            for (int i = 0; i < colors.length; i++) {
                int c = colors[i];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                r += ((rgb >> 16 & 0xff) - r) * amount >> 8;
                g += ((rgb >> 8 & 0xff) - g) * amount >> 8;
                b += ((rgb & 0xff) - b) * amount >> 8;
                colors[i] = c & 0xff000000 | r << 16 | g << 8 | b;
            }
        }
    }

    private static void showText(String text, int width) {
        statusText = text;
        wrappedLines = loadShortText(fontSprites[1], statusText, width);
        scrollTextY = 420;
        scrollY = -2;
        scrollLineStep = fontSprites[1].getCellHeight() + fontSprites[1].getLineSpacing();
    }

    public static void drawTiles(Graphics graphics) {
        // fromFixed is applied to the magnitude and the sign is put back afterwards. The shift by
        // 5 then turns pixels into 32-pixel tile indices, so a pixel value of 70 gives column 2.
        int left = (viewBounds[0] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[0])) >> 5;
        int top = (viewBounds[1] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[1])) >> 5;
        int right = (viewBounds[2] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[2])) >> 5;
        int bottom = (viewBounds[3] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[3])) >> 5;
        // Tile bounds are clamped to layer 1's map, so a view hanging past any map edge still
        // draws only existing cells.
        int startCol = left > SoundManager.getLayerWidth(1) - 1 ? SoundManager.getLayerWidth(1) - 1 : left < 0 ? 0 : left;
        int endCol = right > SoundManager.getLayerWidth(1) - 1 ? SoundManager.getLayerWidth(1) - 1 : right < 0 ? 0 : right;
        int row = top > SoundManager.getLayerHeight(1) - 1 ? SoundManager.getLayerHeight(1) - 1 : top < 0 ? 0 : top;
        int endRow = bottom > SoundManager.getLayerHeight(1) - 1 ? SoundManager.getLayerHeight(1) - 1 : bottom < 0 ? 0 : bottom;
        for (; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // Only cells whose state passes matchesTier against 96 are drawn.
                if (isCellInTier(col, row, 96)) {
                    // Screen position is the tile's pixel origin minus the view origin, both in
                    // pixels.
                    int x = (col << 5) - (viewBounds[0] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[0]));
                    int y = (row << 5) - (viewBounds[1] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(viewBounds[1]));
                    layerSprites[1].drawCellSprite(graphics, SoundManager.tileAt(1, col, row), x, y, SoundManager.tileFlagsAt(1, col, row));
                }
            }
        }
    }

    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style, int fillColor) {
        // A negative width or height draws nothing and leaves the tileCacheEntries untouched.
        if (width >= 0 && height >= 0) {
            cacheTile(fillColor);
            // Every drawn panel counts down each cooldown by one, stopping at zero.
            for (int count = 0; count < tileCacheEntries.length; count++) {
                if (tileCacheEntries[count][0] > 0) {
                    tileCacheEntries[count][0]--;
                }
            }
            // tiled 100x64 background
            GameCanvas.setClipRect(graphics, x, y, width, height);
            // The extra tile covers a partial remainder, so a width of 250 draws 3 tiles and the
            // clip trims the overflow.
            int cols = width / 100 + 1;
            int rows = height / 64 + 1;
            int row = 0;
            int tileY = y;
            while (row < rows) {
                int col = 0;
                int tileX = x;
                while (col < cols) {
                    Camera.drawImageAnchored(graphics, tileImages[tileCacheSlot], tileX, tileY, 20);
                    col++;
                    tileX += 100;
                }
                row++;
                tileY += 64;
            }
            // The full-screen clip is restored before the frame is drawn, because the frame sits
            // on and outside the panel edge.
            GameCanvas.setClipRect(graphics, 0, 0, 800, 480);
            switch (style) {
                case 0: {
                    // frame: horizontal edges, vertical edges, then corners
                    Sprite frame = sprites[13];
                    int edgeWidth = frame.getSpriteWidthAt(36);
                    int edgeHeight = frame.getSpriteHeightAt(34);
                    // Falling back to 64 keeps the vertical edge loop from never advancing.
                    if (edgeHeight <= 0) {
                        edgeHeight = 64;
                    }
                    // Edges are clipped to the panel span so the last repeated piece does not run
                    // past a corner.
                    GameCanvas.setClipRect(graphics, x, 0, width, 480);
                    for (int edgeX = x; edgeX < x + width; edgeX += edgeWidth) {
                        frame.drawFrame(graphics, 36, edgeX, y, 0);
                        frame.drawFrame(graphics, 37, edgeX, y + height, 0);
                    }
                    GameCanvas.setClipRect(graphics, 0, y, 800, height);
                    for (int edgeY = y; edgeY < y + height; edgeY += edgeHeight) {
                        frame.drawFrame(graphics, 34, x, edgeY, 0);
                        frame.drawFrame(graphics, 35, x + width, edgeY, 0);
                    }
                    GameCanvas.setClipRect(graphics, 0, 0, 800, 480);
                    frame.drawFrame(graphics, 38, x, y, 0);
                    frame.drawFrame(graphics, 39, x + width, y, 0);
                    frame.drawFrame(graphics, 40, x, y + height, 0);
                    frame.drawFrame(graphics, 41, x + width, y + height, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    static void startEncounter(Unit target) {
        // A call while state 13 is already active is ignored. setGameState(13) runs last, so
        // everything is set up before the guard takes effect.
        if (gameState != 13) {
            encounterValues = new int[3];
            if (target.kind == 42) {
                for (int k = 0; k < 3; k++) {
                    // Two independent draws choose among 8, 10, 12 and 14: high and low gives 8,
                    // high alone 14, low alone 10, and neither 12.
                    boolean high = GameCanvas.randomRange(0, 100) > 50;
                    boolean low = GameCanvas.randomRange(0, 100) < 50;
                    if (high) {
                        encounterValues[k] = low ? 8 : 14;
                    } else {
                        encounterValues[k] = low ? 10 : 12;
                    }
                }
            } else {
                for (int k = 0; k < 3; k++) {
                    encounterValues[k] = GameCanvas.randomRange(7, 15);
                }
            }
            encounterTarget = target;
            encounterRound = 0;
            encounterTick = 0;
            encounterScore = 0;
            encounterFinished = false;
            encounterCancelled = false;
            encounterSprite = sprites[9];
            encounterView = new SoundManager(encounterSprite, 400, 120);
            encounterMarker = new SoundManager(sprites[14], HudPosition.x, HudPosition.y);
            // The marker's target mirrors its start across the 800-pixel width, so an x of 100
            // moves toward 700.
            encounterMarker.setTargetPosition(800 - HudPosition.x, HudPosition.y);
            initEncounter();
            encounterLives = 3;
            encounterActive = true;
            setGameState(13);
        }
    }

    // First round of the button challenge (mode 13): the keys and animations made by
    // startEncounter, counters from zero, the first key shown.
    private static void initEncounter() {
        challengeKeys = encounterValues;
        challengeAnimation = encounterView;
        challengeIndicator = encounterMarker;
        challengeHits = 0;
        challengeTicks = 0;
        challengeStage = 0;
        challengeFailed = false;
        challengeSucceeded = false;
        nextChallengeKey();
    }

    // Shows the next required key (its key index is the animation) and restarts the indicator.
    private static void nextChallengeKey() {
        challengeAnimation.playSequence(challengeKeys[encounterRound % challengeKeys.length]);
        challengeIndicator.playSequence(0);
        encounterRound++;
    }

    // The challenge is over: its target and animations are dropped.
    private static void closeChallenge() {
        encounterActive = false;
        encounterTarget = null;
        encounterView = encounterMarker = null;
        challengeAnimation = challengeIndicator = null;
    }

    private static void setAlternateMode(boolean enabled) {
        // lastZoneType starts at -1, so this must not run until a zone type has been set.
        if (enabledModes[lastZoneType]) {
            int variant = enabled ? 1 : 0;
            for (int k = 0; k < Actor.actorCount; k++) {
                if (Actor.actors[k] != null) {
                    for (int s = 0; s < Actor.imageCache.length; s++) {
                        if (Actor.imageLoaded[s] && Actor.imageCache[s] != null && Actor.actors[k].getImage() == Actor.imageCache[s]) {
                            // Sheet 23 is switched through its shared frame states rather than per
                            // actor, so every actor using it changes together.
                            if (s == 23) {
                                // frames marked 2 keep their state
                                Sprite sheet = Actor.imageCache[s];
                                for (int f = 0; f < sheet.cellDepths.length; f++) {
                                    if (sheet.cellDepths[f] != 2) {
                                        sheet.cellDepths[f] = (byte) variant;
                                    }
                                }
                            } else {
                                Actor.actors[k].stage = variant;
                            }
                        }
                    }
                }
            }
            layerSprites[1].setLayerActive(variant);
            SoundManager.clearLayerCache(1);
            alternateMode = enabled;
        }
    }

    // Each record: little-endian shorts, the count at byte offset 8 plus 5 header values
    private static void loadActors(byte[] data) {
        int pos = 0;
        // The backdrop is created before the records, so it exists even when data is empty.
        backdrop = Actor.createActor(new int[]{3, -1, 0, 0, 0});
        keepMusicPaused = false;
        Unit.frozen = false;
        while (pos < data.length) {
            // The count is unsigned plus 5, so pos always advances and the loop ends. A truncated
            // record throws.
            int count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5;
            int[] params = new int[count];
            for (int k = 0; k < count; k++) {
                // Each short is sign-extended, so 0xffff reads as -1.
                params[k] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                pos += 2;
            }
            Actor.createActor(params);
        }
    }

    // mode 0 sets the bit, mode 1 clears it unless the cell is locked
    static void updateBit(byte[] bits, int index, int mode) {
        // Indices past the last bit are ignored. A mode other than 0 or 1 changes nothing.
        if (bits != null && index < bits.length << 3) {
            int byteIndex = index / 8;
            int bit = index % 8;
            if (mode == 0) {
                bits[byteIndex] |= 1 << bit;
            } else if (mode == 1 && !isBitSet(index % collisionWidth, index / collisionWidth, -821624832)) {
                bits[byteIndex] &= ~(1 << bit);
            }
        }
    }

    private static void writeShort(byte[] data, int offset, short value) {
        // Little-endian, the same order loadActors reads.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    static void updateBitsInRect(byte[] bits, int[] rect, int mode) {
        // A rectangle with zero width or height marks nothing.
        if (rect[0] != rect[2] && rect[1] != rect[3]) {
            int left = (rect[0] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(rect[0])) >> 5;
            int top = (rect[1] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(rect[1])) >> 5;
            int right = (rect[2] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(rect[2])) >> 5;
            int bottom = (rect[3] < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(rect[3])) >> 5;
            // Bounds are inclusive, so a cell touched only by the right or bottom edge is updated
            // too. Cells left of or above the map, or past its right edge, are skipped; updateBit
            // drops indices that are too high.
            for (top = Math.max(top, 0); top <= bottom; top++) {
                for (int col = Math.max(left, 0); col <= right && col < collisionWidth; col++) {
                    updateBit(bits, top * collisionWidth + col, mode);
                }
            }
        }
    }

    public static final void normalizeVector(final int[] vector) {
        final int approxDistance = approxDistance(vector[0], vector[1]);
        // Distances under 4 are left as they are, which avoids division by zero and huge results
        // from tiny vectors.
        if (approxDistance < 4) {
            return;
        }
        vector[0] = GameCanvas.toFixed(vector[0]) / approxDistance;
        vector[1] = GameCanvas.toFixed(vector[1]) / approxDistance;
    }

    public static final void copyVector(final int[] dest, final int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static final void subtractVector(final int[] lhs, final int[] rhs, final int[] out) {
        out[0] = lhs[0] - rhs[0];
        out[1] = lhs[1] - rhs[1];
    }

    public static boolean isDrivingLevel() {
        return GameScreen.lastZoneType == 1;
    }

    private static boolean isSeparator(final char c) {

        for (int i = 0; i < GameScreen.punctuation.length; ++i) {
            if (c == GameScreen.punctuation[i]) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDirectionDown(final int direction) {
        switch (direction) {
            case 0: {
                return isActionDown(0);
            }
            case 1: {
                return GameCanvas.isKeyPressed(9) || (isActionDown(0) && isActionDown(3));
            }
            case 2: {
                return isActionDown(3);
            }
            case 3: {
                return GameCanvas.isKeyPressed(15) || (isActionDown(1) && isActionDown(3));
            }
            case 4: {
                return isActionDown(1);
            }
            case 5: {
                return GameCanvas.isKeyPressed(13) || (isActionDown(1) && isActionDown(2));
            }
            case 6: {
                return isActionDown(2);
            }
            case 7: {
                return GameCanvas.isKeyPressed(7) || (isActionDown(0) && isActionDown(2));
            }
        }
        return false;
    }

    public static boolean isAdjacentDir(final int dir, final int baseDir) {
        // Adding 8 keeps the modulo non-negative, so for baseDir = 0 the values 7, 0 and 1 match.
        return dir == (baseDir + 8 + 1) % 8 || dir == (baseDir + 8) % 8 || dir == (baseDir + 8 - 1) % 8;
    }

    static boolean isCellInTier(final int cellX, final int cellY, final int tier) {
        return matchesTier(getCellState(cellX, cellY), tier);
    }

    public static boolean isWithinRange(final int dx, final int dy, final int x, final int y, final int range) {
        return approxDistance(dx - x, dy - y) < range;
    }

    public static boolean traceLine(final int x0, final int y0, final int x1, final int y1, final int mask, final int[] out) {
        if (out != null) {
            out[0] = x0;
            out[1] = y0;
        }

        final int dx = x1 - x0;
        final int dy = y1 - y0;

        // Samples are at most 32 pixels apart, one per tile. The +1 makes a zero-length line take
        // one step and never divide by zero.
        final int stepCount = Math.max(Math.abs(dx) / 32, Math.abs(dy) / 32) + 1;

        // Steps are kept with 12 fractional bits so rounding does not drift along long lines. For
        // dx = 100, the line is sampled in 4 steps of 25 pixels.
        final int step_x = (dx << 12) / stepCount;
        final int step_y = (dy << 12) / stepCount;
        int current_x = x0 << 12;
        int current_y = y0 << 12;

        int i = 0;

        while (i < stepCount) {
            current_x += step_x;
            current_y += step_y;

            // The start point is never tested, only each sample after it, up to and including the
            // end.
            if (!isFlagSet(current_x >> 12 >> 5, current_y >> 12 >> 5, mask)) {
                i++;
            } else {
                if (out != null) {
                    out[0] = current_x >> 12;
                    out[1] = current_y >> 12;
                }
                return false;
            }

        }

        return true;
    }

    public static boolean traceLineFree(final int x1, final int y1, final int x2, final int y2, final int[] out) {
        return traceLineStop(x1, y1, x2, y2, out, false);
    }

    public static boolean traceLineStop(final int x1, final int y1, final int x2, final int y2, final int[] out, final boolean stopAtBoundary) {
        if (out != null) {
            // out holds the end point unless a blocked cell is hit.
            out[0] = x2;
            out[1] = y2;
        }

        final int dx = x2 - x1;
        final int dy = y2 - y1;

        int stepCount = Math.max(Math.abs(dx) >> 5, Math.abs(dy) >> 5) + 1;

        int step_x = (dx << 12) / stepCount;
        int step_y = (dy << 12) / stepCount;

        int current_x = x1 << 12;
        int current_y = y1 << 12;
        // prev starts at the start point, so a block on the first sample with stopAtBoundary
        // reports the start.
        int prev_x = current_x;
        int prev_y = current_y;

        int i = 0;
        while (i < stepCount) {
            current_x += step_x;
            current_y += step_y;

            int cellState = getCellState(current_x >> 12 >> 5, current_y >> 12 >> 5);
            // A sample blocks only when the cell both matches the low bits of 17 and passes
            // matchesTier against 31.
            if (!matchesLowBits(cellState, 17) || !matchesTier(cellState, 31)) {
                prev_x = current_x;
                prev_y = current_y;
                i++;
            } else {
                if (out != null) {
                    if (stopAtBoundary) {
                        current_x = prev_x;
                        current_y = prev_y;
                    }

                    out[0] = current_x >> 12;
                    out[1] = current_y >> 12;
                    // snap to the tile edge along the main direction
                    if (Math.abs(dy) > Math.abs(dx)) {
                        // Flooring to a multiple of 32 also floors negative coordinates, so -5
                        // becomes -32.
                        out[1] = (out[1] >> 5) << 5;
                    } else {
                        out[0] = (out[0] >> 5) << 5;
                    }
                }
                return false;
            }
        }

        return true;
    }

    static boolean inBounds(final int x, final int y, final int[] rect) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    public static boolean isDirectionHeldFor(final int direction, final long holdMillis) {
        // Both paths require at least holdMillis milliseconds since the last key press.
        return (direction == readDirection() && System.currentTimeMillis() - GameCanvas.lastPressTime >= holdMillis) || (isDirectionDown(direction) && System.currentTimeMillis() - GameCanvas.lastPressTime >= holdMillis);
    }

    static boolean isBlocking(final Actor actor) {
        switch (actor.kind) {
            case 23: {
                return actor.params[2] == 0;
            }
            case 2: {
                return actor.params[9] == 1;
            }
            case 4:
            case 6:
            case 8:
            case 12:
            case 16:
            case 18:
            case 21:
            case 22:
            case 24:
            case 27:
            case 28:
            case 32:
            case 33:
            case 40:
            case 43: {
                return true;
            }
        }
        return false;
    }

    static boolean isBitClear(final byte[] bits, final int cellX, final int cellY) {
        final int bitIndex = cellY * collisionWidth + cellX;
        final int byteIndex = bitIndex / 8;
        final int bitOffset = bitIndex % 8;

        // Cells beyond the array count as not clear.
        if (bitIndex < 0 || byteIndex > bits.length - 1) {
            return false;
        }

        return ((bits[byteIndex] >> bitOffset) & 1) == 0;
    }

    static boolean lineClear(final byte[] bits, final int x0, final int y0, final int x1, final int y1) {
        final int dx = x1 - x0;
        final int dy = y1 - y0;
        // The loop takes max + 1 samples, and the last one lands on the end point. The start cell
        // is not tested.
        final int max = Math.max(Math.abs(dx) >> 5, Math.abs(dy) >> 5);
        final int stepX = (dx << 12) / (max + 1);
        final int stepY = (dy << 12) / (max + 1);
        int currentX = x0 << 12;
        int currentY = y0 << 12;

        for (int i = 0; i <= max; ++i) {
            currentX += stepX;
            currentY += stepY;
            if (!isBitClear(bits, currentX >> 12 >> 5, currentY >> 12 >> 5)) {
                return false;
            }
        }

        return true;
    }

    // Whether the segment (x0, y0)-(x1, y1) crosses the rectangle {left, top, right, bottom}
    public static boolean intersectsRect(int[] rect, int x0, int y0, int x1, int y1) {
        // The corners are shifted on a copy so the caller's rectangle is left unchanged.
        int[] box = new int[4];
        box[0] = rect[0];
        box[1] = rect[1];
        box[2] = rect[2];
        box[3] = rect[3];
        // A segment with both endpoints beyond the same edge cannot cross, so it is rejected
        // before the products.
        if (x0 < box[0] && x1 < box[0] || x0 > box[2] && x1 > box[2] || y0 < box[1] && y1 < box[1]
                || y0 > box[3] && y1 > box[3]) {
            return false;
        }
        box[0] -= x0;
        box[1] -= y0;
        box[2] -= x0;
        box[3] -= y0;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // the corners must not all lie on the same side of the line
        int cross00 = dx * -box[1] + dy * box[0];
        int cross01 = dx * -box[3] + dy * box[0];
        int cross10 = dx * -box[1] + dy * box[2];
        int cross11 = dx * -box[3] + dy * box[2];
        // A corner lying exactly on the line counts as touching.
        return (cross00 >= 0 || cross01 >= 0 || cross10 >= 0 || cross11 >= 0)
                && (cross00 <= 0 || cross01 <= 0 || cross10 <= 0 || cross11 <= 0);
    }

    public static final int[] newPoint() {
        return new int[2];
    }

    public static final int[] makePoint(final int x, final int y) {
        return new int[]{x, y};
    }
	private static final int DIALOG_MODE_QUESTION = 1;
	private static boolean questionCancelable;
	private static boolean actionsVisible;
	private static boolean soundEnabled;
	public static SoundManager primaryPlayer;
	private static int dialogMode;
	private static int currentItem;
	private static int dialogAnswer;
	private static int messageHeight;
	private static int defaultAnswer;
	private static Sprite lineSprite;
	public static SoundManager secondaryPlayer;
	private static String currentMessage;
	private static byte[] settingsRecord;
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
	private static int boxY;
	private static Sprite textSprite;
	static SoundManager menuPlayer;
	private static int[] upperRowKeys;
	private static String messageText;
	private static int[] lowerRowKeys;
	private static String boxText;
	private static short[] wrappedLines;
	private static int[][] difficultyChances;
	private static SoundManager boxPlayer;
	private static int[] keyFrames;
	private static int languageIndex = 0;
	private static boolean dialogOpen;
	private static int[][] scrollArrowZones = new int[2][4];
	static final int[] sharedRect = new int[4];
	private static int[] deltaBuffer = new int[2];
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
	
	public static final void addPoints(int[] a, int[] b, int[] sum)
	{
		sum[0] = a[0] + b[0];
		sum[1] = a[1] + b[1];
	}
	
	/**
	 * Returns the shared sharedRect array, so the next call overwrites it; copy both values before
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
		sharedRect[0] = base_x;
		sharedRect[1] = base_y;
		if ((align & 8) != 0) {
			sharedRect[0] -= width;
		} else
		if ((align & 1) != 0) {
			sharedRect[0] -= width >> 1;
		}
		if ((align & 0x20) != 0) {
			sharedRect[1] -= height;
		} else
		if ((align & 2) != 0) {
			sharedRect[1] -= height >> 1;
		}
		return sharedRect;
	}
		
	static int[] rectDelta(int x1, int y1, int x2, int y2, boolean unadjusted)
	{
		// Returns the shared deltaBuffer, overwritten on the next call.
		GameScreen.deltaBuffer[0] = x2 - x1;
		GameScreen.deltaBuffer[1] = y2 - y1;
		return GameScreen.deltaBuffer;
	}
	
	public static final int[] subtractVectors(int[] vec1, int[] vec2) {
		int[] vecRet = new int[2];
		vecRet[0] = vec1[0] - vec2[0];
		vecRet[1] = vec1[1] - vec2[1];
		return vecRet;
	}
	
	private static short[] loadShortText(Sprite textSprite, String text, int wrapWidth) {
		text = encodeSpaces(text);
		return textSprite.layoutText(text, wrapWidth, 0);
	}
	
	private static byte readByteAt(int offset) {
		// Leaves the position one past offset.
		byteBuffer.position = offset;
		return byteBuffer.data[byteBuffer.position++];
	}
	
	/**
	 * Cumulative thresholds from the row picked by difficulty: rand below chances[0] gives 99,
	 * below chances[1] gives 98, otherwise -1. Example: with {10, 30}, 5 gives 99, 20 gives 98 and
	 * 50 gives -1. 98 can only come up if chances[1] > chances[0].
	 */
	static int rollDifficultyChance() {
		int rand = GameCanvas.randomRange(0, 100);
		int value = -1;
		int[] chances = difficultyChances[difficulty];
		
		if (rand < chances[0]) {
			value = 99;
		} else if (rand < chances[1]) {
			value = 98;
		} 
		return value;
	}
	
	public static int ticksSince(int startTick) { return renderCount - startTick; }
	
	public static final int randomInclusive(int minValue, int maxValue) {
		return GameCanvas.randomRange(minValue, maxValue + 1);
	}
	
	static int addScaledCosine(int baseValue, int angleDegrees, int amplitude) {
		return baseValue + GameScreen.scaleByCosine(amplitude, GameCanvas.toAngle(angleDegrees));
	}

	public static final int directionOf(int[] vector)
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
	
	public static void stopAllSounds() {
		stopSound(0);
		stopSound(0);
		stopSound(0);
		stopSound(0);
	}
	
	public static void playMenuSound(int screen_id) {
		playEventSound(0, screen_id, false);
	}
	
	public static void startCameraShake(int shakeSize, int shakeLength) {
		shakeTicks = shakeLength;
		shakeAmount = shakeSize;
		shakeDirection = GameCanvas.randomRange(0, 4);
		// The camera jumps to its last entry only above level 1 and while not paused.
		if ((shakeAmount > 1) && (!paused)) {
			Camera.startShakePattern(Camera.shakePatterns.length - 1);
		}
	}
	
	private static void showQuestion(int messageId, int returnIndex, boolean cancelable) {
		dialogMode = DIALOG_MODE_QUESTION;
		
		questionCancelable = cancelable;
		currentItem = messageId;
		
		messageText = getString(messageId);
		
		dialogAnswer = returnIndex;
		defaultAnswer = returnIndex;
		
		messageText = encodeSpaces(messageText);
				
		currentMessage = fontSprites[0].wrapText(messageText, 400);
		// getTextHeight is read right after measure, so measure must come first here and in
		// showMessage.
		fontSprites[0].measureLayout(currentMessage);
		
		messageHeight = TileMap.getTextHeight();
		
		dialogOpen = true;
		
		// Text taller than 58 picks the large key sets.
		if (messageHeight > 58) {
			upperRowKeys = KeyCodes.largeUpperRow;
			lowerRowKeys = KeyCodes.largeLowerRow;
		} else {
			upperRowKeys = KeyCodes.smallUpperRow;
			lowerRowKeys = KeyCodes.smallLowerRow;
		}
		
		InputManager.resetHoldTimer();
		// The tap that opened the dialog must not answer it.
		InputManager.clearTouchState();
		InputManager.armHold(6);
	}
	
	public static void playSound(int menu_id, boolean transition) {
		playEventSound(0, menu_id, transition);
	}
	
	private static void drawMenuList(Graphics g, int centerY) {
		// Subtraction binds before the shift: a 400-wide frame gives (800 - 400) >> 2 = 100. The
		// right arrow mirrors it at 800 - arrowX.
		int arrowX = 800 - sprites[14].getSpriteWidthAt(38) >> 2;
		int rowHeight = sprites[14].getSpriteHeightAt(38);
		int arrowWidth = sprites[14].getSpriteWidthAt(33);
		if (visibleCount < itemCount) {
			// touch areas of the two scroll arrows
			scrollArrowZones[0][0] = arrowX - (arrowWidth >> 1);
			scrollArrowZones[1][0] = 800 - scrollArrowZones[0][0] - arrowWidth;
			scrollArrowZones[0][1] = scrollArrowZones[1][1] = centerY - (rowHeight >> 1);
			scrollArrowZones[0][2] = scrollArrowZones[1][2] = arrowWidth;
			scrollArrowZones[0][3] = scrollArrowZones[1][3] = rowHeight;
			
			if (InputManager.isPressed(scrollArrowZones[0])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 34, arrowX, centerY - (rowHeight >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 33, arrowX, centerY - (rowHeight >> 1), 0);
			}
			if (InputManager.isPressed(scrollArrowZones[1])) {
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
				
				fontSprites[0].measureLayout(s.toUpperCase());
				int textWidth = TileMap.getTextWidth();
				int textHeight = TileMap.getTextHeight() + 3;
				
				if ((itemIds[index] & FLAG_DISABLED) == FLAG_DISABLED) {
					fontSprites[0].setCurrentPalette(3);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY + 12 - (textHeight >> 1), 0);
				} else if (row + scrollOffset == cursorIndex) {
					fontSprites[0].setCurrentPalette(0);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 38, 400, rowY + 12 - (textHeight >> 1), 0);
				} else {
					fontSprites[0].setCurrentPalette(2);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY + 12 - (textHeight >> 1), 0);
				}
				
				boolean editable = false;
				int baseSpaceWidth = fontSprites[0].getSpaceWidth();
				if (itemIds[index] == 29 || itemIds[index] == 30 || itemIds[index] == 31) {
					editable = true;
					fontSprites[0].setCurrentPalette(5);
					if (itemIds[index] == 31) {
						fontSprites[0].setSpaceWidth(baseSpaceWidth - 2);
					}
				}
				
				if (editable && textWidth > 778) {
					// text too wide: scroll it inside a clipped area
					GameCanvas.setScreenClip(11, 0, 778, 480);
					
					// The text offset stays between 758 - textWidth and 0, so it never scrolls
					// past either end.
					int textX = GameCanvas.min(0, GameCanvas.max(758 - textWidth, textScrollX));
					
					fontSprites[0].drawString(g, s.toUpperCase(), textX + 21, rowY, 6);
					GameCanvas.setScreenClip(0, 0, 800, 480);
					
					// textScrollX is shared by every row and moves about 40 pixels per 1024 units of
					// frameDelta, going back to 30 once the text's right end has passed.
					textScrollX -= 40 * GameCanvas.frameDelta >> 10;
					if (10 + textScrollX + textWidth + 30 < 778) {
						textScrollX = 30;
					}
				} else {
					fontSprites[0].drawString(g, s.toUpperCase(), 400, rowY, 3);
				}
				
				// Runs for every row, which undoes the smaller size used for id 31.
				fontSprites[0].setSpaceWidth(baseSpaceWidth);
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
			if (blinkOn && settingsRecord != null && settingsRecord[15] == 0) {
				Camera.drawImageAnchored(g, bannerImages[0], cursorX + 360, cursorY, 6);
			}
		}
	}
	
	private static void resetSettings(boolean fullReset) {
		// settingsRecord must be loaded first. Difficulty and unlocked difficulty return to their defaults only on a full
		// reset.
		settingsRecord[2] = 1;
		settingsRecord[3] = 1;
		
		if (fullReset) {
			settingsRecord[6] = 1;
			GameScreen.difficulty = 1;
			settingsRecord[7] = 0;
			GameScreen.unlockedDifficulty = 0;
		}
		settingsRecord[13] = -1;
		lastZoneType = -1;
		settingsRecord[8] = 1;
		flagK = false;
		applySettings();
	}

	// Reads the settings and progress record once; a first run starts from the reset values. Later
	// calls keep the record in memory, which holds settings not yet stored.
	private static void initSaveData() {
		if (settingsRecord != null) {
			return;
		}
		byte[] data = GameCanvas.loadRecordBytes("JurassicPark");
		// A record shorter than the 16 settings bytes counts as missing.
		if (data != null && data.length < 16) {
			data = null;
		}
		settingsRecord = saveData = data != null ? data : new byte[16];
		byteBuffer = new SaveRecord(settingsRecord);
		if (data == null) {
			resetSettings(true);
		} else {
			applySettings();
		}
	}

	// Takes the record's settings into the running game.
	private static void applySettings() {
		soundEnabled = settingsRecord[0] == 1;
		vibrationEnabled = settingsRecord[2] == 1;
		difficulty = settingsRecord[6];
		unlockedDifficulty = settingsRecord[7];
		lastZoneType = settingsRecord[13];
	}

	// Stores the running settings and progress in the record.
	private static void saveSettings() {
		settingsRecord[6] = (byte) difficulty;
		settingsRecord[7] = (byte) unlockedDifficulty;
		settingsRecord[13] = (byte) lastZoneType;
		GameCanvas.saveRecord("JurassicPark", settingsRecord);
	}
	
	private static void setNames(int player1, int player2) {
		String s1 = getString(player1);
		String s2 = getString(player2);
		headerText = s1;
		statusText = s2;
		wrappedLines = loadShortText(GameScreen.fontSprites[1], statusText, 780);
	}
	
	public static boolean isBossLevel() {
		return (lastZoneType == 3) || (lastZoneType == 7);
	}

	// Help page {title id, text id}: the title and the text wrapped for state 14.
	private static void loadHelpPage(int[] page) {
		helpTitle = getString(page[0]);
		infoText = getString(page[1]);
		wrappedLines = loadShortText(fontSprites[1], infoText, 780);
	}

	// The level brings a partner unit, created by setupLevel.
	private static boolean hasCompanion() {
		return companionLevels[lastZoneType];
	}

	// The player steers the partner instead of the hero.
	private static boolean isCompanionControlled() {
		return Unit.partnerActive;
	}

	private static boolean isPartnerActive() {
		return Unit.partnerActive;
	}
	
	static boolean isActionDown(int slot) {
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
	
	public static boolean hasTicksElapsed(int skip, int len) { return (GameScreen.renderCount - skip) >= len; }
	
	static boolean isFlagSet(int tileCol, int tileRow, int flag) {
		return hasFlag(getCellState(tileCol, tileRow), flag);
	}

	static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	// Empties the draw lists, so nothing of the level is drawn until the next update builds them.
	private static void refreshVisible() {
		Actor.visibleCount = 0;
		Actor.drawCount = 0;
	}
	
	public static boolean isPathClear(int x, int y, int width, int height, int flags) {
		return traceLine(x, y, width, height, 17, null);
	}
	
	private static boolean isTargetState(Actor entity) {
		return (entity.kind == 22 || entity.kind == 18 || entity.kind == 6) && (entity.currentState == 7 || entity.currentState == 17);
	}
	
	static int scaleBySine(int value, int angle) {
		// Multiplies before dividing to keep precision, so value times the trig range must fit in
		// an int.
		return value * GameCanvas.sinValue(angle) / GameCanvas.trigScale;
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
	
	public static void playPageSound(int page) {
		playEventSound(0, page, false);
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
	
	private static void openTextBox(int str_id1, int str_id2, int x, int y, int width, int style, int anchor)
	{
		String s1 = GameScreen.getString(str_id1);
		String s2 = GameScreen.getString(str_id2);
		// -1 centres the box, -2 puts it at the far edge
		boxLeft = x == -1 ? 400 : x == -2 ? 800 : x;
		boxTop = y == -1 ? 240 : y == -2 ? 480 : y;
		boxWidth = width;
		boxAlign = anchor;
		bodyText = s2;
		textBoxStyle = style;
		headerText = s1;
		boxScroll = 0;
		boxColor = -1811939328;
		backButton = null;
		boxTimer = 0;
		Sprite titleFont = fontSprites[0];
		Sprite bodyFont = fontSprites[1];
		// The line height is recomputed only when a font changes.
		if (headerFont != titleFont || smallFont != bodyFont) {
			headerFont = titleFont;
			smallFont = bodyFont;
			bodyLineHeight = bodyFont.getLineHeight() + smallFont.getLineSpacing();
		}
		layoutTextBox();
		boxLine = 0;
		boxChar = 0;
		boxPadding = 20;
		// Must be set before setActions, which replaces it with 8 when the left action is -1.
		dialogFlags = 65544;
		setActions(5, -1, true);
		choiceIndex = -1;
		if (textBoxStyle == 1) {
			startBoxOpening(0);
		} else {
			startBoxOpening(1);
		}
	}
	
	private static void setActions(int left, int right, boolean visible) {
		closeKey = left;
		rightAction = right;
		actionsVisible = true;
		if (left == -1) {
			dialogFlags = 8;
		}
	}
	
	private static void drawSplash(Graphics g) {
		sprites[0].drawFrame(g, 0, 0, 0, 0);
		fontSprites[1].setCurrentPalette(1);
		fontSprites[1].drawString(g, getString(91), 400, 480, 33);
	}
	
	private static void drawMenuOverlay(Graphics g, int unused) {
		drawPanel(g, 0, 120, 800, 240, 0, -1811939328);
		if (visibleCount < itemCount) {
			int arrowX = 800 - sprites[14].getSpriteWidthAt(38) >> 2;
			// Only the y of the arrow touch areas is updated here; x, width and height come from
			// the last drawMenuList call that showed arrows.
			scrollArrowZones[0][1] = scrollArrowZones[1][1] = 240 - (scrollArrowZones[0][3] >> 1);
			if (InputManager.isPressed(scrollArrowZones[0])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 34, arrowX, 240 - (scrollArrowZones[0][3] >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 33, arrowX, 240 - (scrollArrowZones[0][3] >> 1), 0);
			}
			if (InputManager.isPressed(scrollArrowZones[1])) {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 32, 800 - arrowX, 240 - (scrollArrowZones[0][3] >> 1), 0);
			} else {
				sprites[14].drawFrame(GameCanvas.screenGraphics, 31, 800 - arrowX, 240 - (scrollArrowZones[0][3] >> 1), 0);
			}
		}
		int rowY = 240 - (Math.min(itemCount, visibleCount) - 1) * 50;
		for (int row = 0; row < Math.min(itemCount, visibleCount); row++) {
			int index = (scrollOffset + row) % itemCount;
			if (index >= 0) {
				String s = getString(itemIds[index] & 0xfffffff);
				fontSprites[0].measureLayout(s.toUpperCase());
				if (row + scrollOffset == cursorIndex) {
					fontSprites[0].setCurrentPalette(1);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 38, 400, rowY - 3, 0);
				} else {
					fontSprites[0].setCurrentPalette(2);
					sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, rowY - 3, 0);
				}
				fontSprites[0].drawString(g, s.toUpperCase(), 400, rowY, 3);
			}
			rowY += 100;
		}
	}
	
	// Writes one setting into the record and stores the record.
	private static void writeSetting(int offset, byte value) {
		writeByte(offset, value);
		saveSettings();
	}

	private static void setSoundEnabled(boolean enabled) {
		// Set before playEventSound, which plays nothing unless soundEnabled is already true.
		soundEnabled = enabled;
		// The setting is saved before any sound is played or stopped.
		writeSetting(0, (byte) (soundEnabled ? 1 : 0));
		if (soundEnabled) {
			playEventSound(0, 21, false);
		} else {
			stopAllSounds();
			SoundManager.stopAllChannels();
		}
	}
	
	public static boolean hasBoxStyle() {
		return boxStyle != -1;
	}
	
	static boolean isActionJustPressed(int slot) {
		int mapped = mapIndexToId(slot);
		return GameCanvas.isKeyJustPressed(mapped) || GameCanvas.isKeyJustPressed(mapKeyCode(mapped));
	}
	
	static boolean matchesTier(int value, int tier) {
		// Bands of 32; values below 32 expect tier 31, not 0. Example: 70 matches only tier 64.
		return value < 32 ? tier == 31 : value < 64 ? tier == 32 : value < 96 ? tier == 64 : value < 128 ? tier == 96 : tier == 128;
	}
	
	static boolean isBitSet(int tileCol, int tileRow, int mask) {
		// The index is kept to 0..31 so the shift stays within one int.
		return (mask & 1 << (getCellState(tileCol, tileRow) & 0x1f)) != 0;
	}
	
	static int scaleByCosine(int value, int angle) {
		return value * GameCanvas.cosValue(angle) / GameCanvas.trigScale;
	}
	
	static void markPending() {
		refreshRequested = 1;
	}
	
	public static void playPanelSound(int panel) {
		playEventSound(0, panel, false);
	}
	
	private static void setHighlight(int x, int y) {
		highlightX = x;
		highlightY = y;
		// The player is created once, only for non-negative coordinates, and kept afterwards.
		if (highlightX >= 0 && highlightY >= 0 && highlightPlayer == null) {
			highlightPlayer = new SoundManager(Actor.imageCache[3], 0, 0);
		}
	}
	
	// queues sound eventId on channel 0 at a priority picked by id, when sound is enabled
	private static void playEventSound(int channel, int eventId, boolean transition) {
		if (soundEnabled) {
			// Ids with no case keep priority 15.
			int soundPriority = 15;
			switch (eventId) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					soundPriority = 0;
					break;
				case 7:
					soundPriority = 1;
					break;
				case 8:
					soundPriority = 2;
					break;
				case 9:
				case 11:
					soundPriority = 5;
					break;
				case 10:
					soundPriority = 4;
					break;
				case 12:
					soundPriority = 6;
					break;
				case 13:
					soundPriority = 15;
					break;
				case 14:
					soundPriority = 8;
					break;
				case 15:
					soundPriority = 9;
					break;
				case 16:
				case 33:
					soundPriority = 10;
					break;
				case 17:
					soundPriority = 11;
					break;
				case 18:
					soundPriority = 13;
					break;
				case 19:
					soundPriority = 14;
					break;
				case 20:
					soundPriority = 12;
					break;
				case 26:
				case 27:
					soundPriority = 3;
					break;
				default:
					break;
			}
			SoundManager.queueSound(0, eventId, 1, 100, soundPriority);
		}
	}
	
	private static void showMessage(String message) {
		dialogMode = 0;
		// -1 means the text has no string id; unlike showQuestion, the input mode is not changed.
		currentItem = -1;
		messageText = message;
		currentMessage = fontSprites[0].wrapText(messageText, 400);
		fontSprites[0].measureLayout(currentMessage);
		messageHeight = TileMap.getTextHeight();
		dialogOpen = true;
		upperRowKeys = KeyCodes.smallUpperRow;
		lowerRowKeys = KeyCodes.smallLowerRow;
		InputManager.resetHoldTimer();
	}

    /**
 * 게임 화면: 결과/목록 패널, 스크립트 엔트리, 소프트키 표시.
 */
	private static int[] ySortBuffer;
	private static short[] trackOffsets;	
	private static int closeKey;
	private static int scrollLineStep;
	private static int scrollTextY;
	private static String dialogText;
	private static	byte[]		frameSizes;
	private static int		highlightButton;
	private static byte[] trackData;
	private static byte[] entryTypes;
	private static long lastFrameTime2;
	private static String footerText;
	private static byte[] soundRequests;
	private static int trackTicks[];
	private static int trackPositions[];
	private static int trackEnds[];
	private static int trackStepsX[];
	private static int entityState[];
	private static boolean dialogClosed;
	private static	int[]			resourceIds;
	private static short[]		activeEntryIds2 = activeEntryIds;
	private static boolean vibrationEnabled;
	private static int[] resultLabelIds = {146, 147, 148, 149, 150, 151};

	/**
		하단 소프트키 영역 그리기
	*/	
	private static void drawSoftKeys(Graphics p) {

		if (softKeyBarVisible) {
			GameCanvas.setColor(0xff000000);
			GameCanvas.fillScreenRect(0, 460, 800, 20);
		}
		
		if (fontSprites[0] != null) {

			fontSprites[0].setCurrentPalette(0);

			// 왼쪽 소프트키
			if (leftSoftKey != -1) {

				if (InputManager.isPressed(KeyCodes.LEFT_SOFTKEY)) // left 소프트키
					sprites[14].drawFrame(GameCanvas.screenGraphics, 43, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);
				else
					sprites[14].drawFrame(GameCanvas.screenGraphics, 42, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);

				InputManager.drawSlot(KeyCodes.LEFT_SOFTKEY, p, 43, 0, KeyCodes.LEFT_SOFTKEY_Y, 0);
			}

			// 가운데/오른쪽 소프트키
			if (rightSoftKey != -1) {

				// A value of 2 draws the center key, 141 draws nothing, and any other value draws
				// the right key. Each key shows a different frame while it is pressed.
				switch (rightSoftKey) {
				case 2:
					if (InputManager.isPressed(KeyCodes.CENTER_SOFTKEY))
						sprites[14].drawFrame(GameCanvas.screenGraphics, 30, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);
					else
						sprites[14].drawFrame(GameCanvas.screenGraphics, 29, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);

					InputManager.drawSlot(KeyCodes.CENTER_SOFTKEY, p, 30, KeyCodes.CENTER_SOFTKEY_X, KeyCodes.CENTER_SOFTKEY_Y, 0);
					break;

				case 141:
					break;

				default:

					if (InputManager.isPressed(KeyCodes.RIGHT_SOFTKEY))
						sprites[14].drawFrame(GameCanvas.screenGraphics, 28, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);
					else
						sprites[14].drawFrame(GameCanvas.screenGraphics, 27, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);

					InputManager.drawSlot(KeyCodes.RIGHT_SOFTKEY, p, 27, KeyCodes.RIGHT_SOFTKEY_X, KeyCodes.RIGHT_SOFTKEY_Y, 0);
					break;
				}
			}
		}
	}	
	

	/**
	 * 진동 허용 여부 설정.
	 */
	private static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * The text box has a close action (closeKey, set from setActions' left action, is not -1).
	 */
	public static boolean hasCloseKey() {
		return  closeKey >= 0;
	}

	
	/**
	 * 키 입력 여부 (0이면 아무 키나)
	 */
	static boolean isKeyDown(int keyCode) {
		// 0 means any key, and a result of 0xFFFFFFFF from findJustPressedKey means no key. A
		// negative keyCode is always false.
		return (keyCode == 0 && GameCanvas.findJustPressedKey() != 0xFFFFFFFF) || (keyCode > 0 && GameCanvas.isKeyJustPressed(keyCode));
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
	 public static void stopSound(int j) {
		
		if (soundEnabled) 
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
				itemIds[j] |= FLAG_DISABLED;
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
			if (cursorIndex >= itemCount)
				cursorIndex = 0;
			if (cursorIndex> visibleCount - 1)
				scrollOffset = cursorIndex - (visibleCount - 1);
		}
	}
	/**
	 * Opens a resource pack and remembers its name in loadedPack.
	 */
	private static void openPack(String packName) {

		loadedPack = packName;
		GameCanvas.loadResource(packName);
		
	}
	
	/*
	 * 계산 결과.
	 */
	private static void paintResults(Graphics p) {

		clearScreen();

		GameCanvas.setScreenClip(0, 106, 800, 268);
		drawSplash(p);
		GameCanvas.setScreenClip(0, 0, 800, 480);
		if (isLastIndex() == true) 
			setSoftKeys(0,-1, false);
		else			
			setSoftKeys(0,2, false);

		fontSprites[0].setCurrentPalette(2);
		fontSprites[0].drawString(p, getString(122), 400, 10, 17);

		int yStep = ((fontSprites[1]).getLineHeight () * 4 ) / 3;
		
		// 계산 내역 배경
		drawPanel(p, 0, 120, 800, 240, 0, 0x94000000);	
		// The start is one step above, so the first row lands at 140. For example, yStep 24 gives
		// a start of 116.
		int y = 120 - (yStep - 20);
		
		// 열 제목
		fontSprites[0].drawString(p, getString(163),480, y, 9);
		fontSprites[0].drawString(p, getString(145),780, y, 9);

		// rows
		for (int i = 0; i < scoreTable.length; i++) {

			y += yStep;
			// Rows from index 5 on sit half a step lower and show only the right column.
			if (i == 5) 
				y += yStep / 2;

			// 항목명
			fontSprites[1].setCurrentPalette(0);
			fontSprites[1].drawString(p, getString(resultLabelIds[i]), 10, y, 20);

			// 기록
			fontSprites[0].setCurrentPalette(0);
			if (i < 5) {

				if (i == 3) {
					// 경과 시간 -> 분:초
					int m = scoreTable[i][0] / 60;
					int s = scoreTable[i][0] % 60;
					String ti = Unit.padNumber(m, 2) + ":" + Unit.padNumber(s, 2);
					fontSprites[0].drawString(p, ti,480, y, 24);
				} else
					fontSprites[0].drawString(p, formatNumber(scoreTable[i][0]),480, y, 24);

			}
			fontSprites[0].drawString(p, formatNumber(scoreTable[ i][1]),780, y, 24);
		}
		drawSoftKeys(p);
	}

	/**
	 * 현재 단계의 확인 키 입력 여부
	 */
	 public static boolean isHighlightedButtonPressed() {

		int[] keySpec = null;

		switch (highlightButton) {
		case 0:
			keySpec = KeyCodes.TUTORIAL_PRIMARY;
			break;

		case 4:
			keySpec = KeyCodes.TUTORIAL_ATTACK;
			break;

		case 7:
		case 8:
			keySpec = KeyCodes.TUTORIAL_SECONDARY;
			break;
		}
		// Steps with no key set always give false.
		return keySpec != null && InputManager.isPressed(keySpec);
	}


	/**
	 * slotId에 해당하는 엔트리 묶음을 시작.
	 */
	static boolean startCutscene(int slotId) {
		
		if (hero != null && !isDrivingLevel())
			hero.clearControls();

		for (int i = 0; i < slotCount; i++) {
			
			if (slotIds[i] == slotId) {
				
				setGameState(2);
				backRequested=false;
				entryFound = false;
				// The key packs the zone in the upper bits and the slot index plus one in the low
				// byte, so it is never zero even for slot 0. For example, zone 3 and slot index 0
				// give 769.
				int key = (lastZoneType << 8) + i + 1;

				// A zero entry marks the end of the recorded keys. The table is filled from the
				// front with no gaps, and at most 128 keys are held.
				for (int j = 0; j < 128 && activeEntryIds[j] != 0 && !entryFound; j++) {
					
					if (key == activeEntryIds[j])
						entryFound = true;
				}
				
				// 처음이면 빈 칸에 기록
				if (entryFound == false) {
					int j;
					for (j = 0; j < 128 && activeEntryIds[j] != 0; j++);
					// When all 128 entries are used, the key is not recorded, and the same slot
					// will count as new again next time.
					if (j < 128)
						activeEntryIds[j] = (short) (key);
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
		if (vibrationEnabled)
			GameCanvas.vibrate(length);
	}
	/**
	 * 엔티티 슬롯 초기화.
	 */
	private static void initEntry(int entry, boolean background) {
		
		resetEntry(entry);
		activeMask[entry] = true;
		trackTicks[entry] = -1;
		bufferRow[entry] = -1;
		trackEnds[entry] = trackOffsets[entry + 1];
		trackStepsX[entry] = 0;
		entityState[entry] = 0;
		// The offset skips the entry's 2-byte header. Type 2 then reads a 2-byte id and type 3
		// skips 2 bytes, and every type skips 2 more bytes before the offset is stored.
		int trackPos = trackOffsets[entry] + 2;
		
		switch (entryTypes[entry]) {
		case 2:
			// This reads a 16-bit id with the low byte first. The & 0xff stops sign extension, so
			// bytes 0x34, 0x12 give 0x1234.
			short instanceId =(short) ((trackData[trackPos + 1] & 0xff) << 8 | trackData[trackPos] & 0xff);
			trackPos += 2;
			Actor entity = Actor.findByInstanceId(instanceId);
			if(entity!=null)
			{
				entities[entry] =entity;
				entity.clearFlags(3);
				entity.onScriptEvent(22,-1,-1);
			}
			break;
		case 3:
			trackPos += 2;
			break;
		}
		trackPos += 2;
		trackPositions[entry] = trackPos;
		if (background)
			entryFlags[entry] = (byte) (entryFlags[entry] | 0x2);
		else
			entryFlags[entry] = (byte) (entryFlags[entry] & 0xFFFFFFFD);

	}

	/**
	 * 스크롤 텍스트 그리기.
	 */
	private static void drawScrollText(Graphics p) {
		
		if (statusText != null) {
			int top = GameCanvas.max(80, scrollTextY);			 
			// scrollLineStep is the line step, so it must not be zero. For example, scrollTextY=50 and
			// scrollLineStep=20 give top 80, from 1, to 18 and y 90.
			int from = (top - scrollTextY) / scrollLineStep;
			int to = (420 - scrollTextY) / scrollLineStep;
			int y = (top > 80) ?  scrollTextY +scrollLineStep : 
				 top+ (scrollLineStep - (80 - scrollTextY)	% scrollLineStep);
			GameCanvas.setClipRect(p, 0, 90, 800, 335);
			// scrollTextY moves by scrollY on every draw, so the scroll speed is per frame.
			scrollTextY += scrollY;
			
			// Once the first visible line passes the line count in wrappedLines[0], the text
			// restarts from the bottom edge at 420.
			if (from > wrappedLines[0])
				scrollTextY = 420;
			fontSprites[1].setCurrentPalette(0);
			fontSprites[1].drawLines(p, statusText,
					 wrappedLines, 400, y, from, to - from, 17, -1);
			GameCanvas.setClipRect(p, 0, 0, 800, 480);
		}
	}
	

	/**
	 * 프로파일 시간 누적.
	 */
	static void accumulateTime(int j) {

		if (showProfiler) {
			long currentTime = System.currentTimeMillis();
			// Each call adds the time since the previous sample, so consecutive calls split time
			// into back-to-back intervals.
			long delta = currentTime - frameStart;
			profileTimes[j] += delta;
			frameStart = currentTime;

		}
	}
	

	/**
	 * 아이콘이 붙은 텍스트 목록 패널 그리기.
	 */
	private static void drawObjectives(Graphics p) {

		// 배경
		drawPanel(p, 24, 80, 752, 320, 0, 0x94000000);	
		int h = (fontSprites[1]).getLineSpacing();
		int y = 80 + 20;

		TileMap li = Actor.imageCache[3];


		for (int i = 0; i < objectiveTable.length; i++) {

			// A zero in column 1 ends the list. A value of 2 picks icon cell 72, and any other
			// value picks 73.
			if (objectiveTable[i][1] == 0) 
				break;

			statusText = getString(objectiveTable[i][0]);

			// 아이콘
			li.drawFrame(p, (objectiveTable[i][1] == 2) ? 72 : 73, 60, y + 10, 0);
			 loadShortText((fontSprites[1]), statusText, 656);
			fontSprites[1].drawLines(p, statusText,TileMap.lineBreaks, 96, y, 0, -1, 20, -1);
			// Moves down by the wrapped line count times the text height, plus the line spacing.
			y += TileMap.lineBreaks[0] * TileMap.textHeight + h;

		}	
	}	
	/**
	 * 대기 상태 여부.
	 */
	private static boolean isBusy() {

		return dialogOpen || dialogClosed;
	}

	static void setPaletteIndex(int index) {
		paletteIndex = index;
	}
	

	/**
	 * Steps every active cutscene entry once; true when all of them have ended.
	 */
	private static boolean checkAllEntries() {
		// The &= operator does not short-circuit, so stepScript runs for every active entry on
		// every call, even after one has returned false.
		boolean done = true;
		for (int i = 0; i < activeCount; i++)
			done &= stepScript(activeStart + i);
		return done;
	}

	// Runs the background tracks (active, flag 2) every frame; a finished track is stopped. The
	// cutscene's own entries are run by checkAllEntries.
	private static void runScript() {
		for (int i = 0; i < totalEntries; i++) {
			if (activeMask[i] && (entryFlags[i] & 0x2) != 0 && stepScript(i)) {
				resetEntry(i);
			}
		}
	}

	// Stops the cutscene's entries and goes back to the mode it interrupted.
	private static void endScript() {
		for (int i = 0; i < activeCount; i++) {
			resetEntry(activeStart + i);
		}
		activeCount = 0;
		setGameState(previousGameState);
	}

	// A script dialog box is up; render runs it apart from the world update.
	private static boolean isTextBoxShown() {
		return textBoxStyle != -1;
	}

	// The box takes the keys (flag 0x10000), so the world waits for it.
	private static boolean isTextBoxBlocking() {
		return (dialogFlags & 65536) != 0;
	}

	// One 66 ms world tick: the player's controls are read (the actors update once a frame).
	private static void stepWorld() {
		Unit.readControls();
	}
    private static SoundManager speakerPortrait;
    private static int typingTicks;
    private static int typedChars;
    private static int typingSpeed;
    private static int portraitSide;
    private static int portraitTextIndent;
    private static int portraitX;

    private static boolean spriteEnabled;
    private static boolean gameSuspended;
    private static Actor[] entityRefs;

    private static int[] trackStepsY;


    // Advances the script track of the given slot by one tick; returns true once the track has ended.
    private static boolean stepScript(int slot) {
        if (trackPositions[slot] == -1) {
            return true;
        }
        trackTicks[slot]++;
        // Keyframe header: a 16-bit little-endian time (low byte first, so bytes 0x34 0x12 read as
        // 0x1234), then a one-byte command count. The short cast makes 0xFF 0xFF read as -1.
        short waitUntil = (short) (((trackData[trackPositions[slot] + 1] & 0xFF) << 8) | (trackData[trackPositions[slot]] & 0xFF));
        // Commands run only on the tick that equals the stored time exactly. Each keyframe time
        // must therefore be greater than the tick at which the previous keyframe ran, or that
        // keyframe is never reached.
        if (trackTicks[slot] == waitUntil) {
            int ip = trackPositions[slot] + 2;
            int commandCount = trackData[ip++] & 0xFF;
            // Each command is one opcode byte followed by operands of fixed size. An opcode not
            // handled below consumes only its own byte, so every opcode in the data must appear
            // here for later commands to be read from the right offset.
            for (int cmd = 0; cmd < commandCount; cmd++) {
                int opCode = trackData[ip++] & 0xFF;
                switch (opCode) {
                    case 11: {
                        int deltaX = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int deltaY = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        // The magnitude is converted and the sign put back, so -5 converts to
                        // exactly -toFixed(5). The same pattern is used for every signed
                        // coordinate in this method.
                        targetX = (deltaX < 0 ? -1 : 1) * toFixed(Math.abs(deltaX));
                        targetY = (deltaY < 0 ? -1 : 1) * toFixed(Math.abs(deltaY));
                        break;
                    }
                    case 12: {
                        int destX = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int destY = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        // Coordinates are relative to the screen centre. With cameraViewWidth = 240
                        // and destX = 200, the offset is 200 - 120 = 80.
                        int moveByX = destX - (cameraViewWidth / 2);
                        int moveByY = destY - (cameraViewHeight / 2);
                        targetX = (moveByX < 0 ? -1 : 1) * toFixed(Math.abs(moveByX));
                        targetY = (moveByY < 0 ? -1 : 1) * toFixed(Math.abs(moveByY));
                        break;
                    }
                    case 13: {
                        // The operand byte is skipped with no effect, but it must still be
                        // consumed to keep ip aligned.
                        ip++;
                        break;
                    }
                    case 14: {
                        setCameraOffset(hero.direction);
                        targetX = facingViewX;
                        targetY = facingViewY;
                        break;
                    }
                    case 21: {
                        int x = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        if (entities[slot] != null && !isTargetState(entities[slot])) {
                            entities[slot].setPosition((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        }
                        break;
                    }
                    case 22: {
                        // Unlike the other 16-bit operands there is no short cast, so frames
                        // 0..65535 are read as unsigned.
                        int frame = (trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF;
                        ip += 2;
                        if (entities[slot] != null && !isTargetState(entities[slot])) {
                            entities[slot].setFrameAndApply(frame, -1);
                        }
                        break;
                    }
                    case 23: {
                        int flagsData = (trackData[ip + 3] & 0xFF) << 24 | (trackData[ip + 2] & 0xFF) << 16
                                | (trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF;
                        ip += 4;
                        if (entities[slot] != null) {
                            // For entity tracks, bit 0x800000 sets finished, and the whole value
                            // is still passed to addFlag.
                            if ((flagsData & 0x800000) != 0) {
                                entities[slot].finished = true;
                            }
                            entities[slot].addFlag(flagsData);
                        }
                        break;
                    }
                    case 24: {
                        int val32 = (trackData[ip + 3] & 0xFF) << 24 | (trackData[ip + 2] & 0xFF) << 16
                                | (trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF;
                        ip += 4;
                        if (entities[slot] != null) {
                            if ((val32 & 0x800000) != 0) {
                                entities[slot].finished = false;
                            }
                            entities[slot].clearFlags(val32);
                        }
                        break;
                    }
                    case 31: {
                        // Two 16-bit operands are skipped without effect. They are consumed only
                        // to keep ip aligned.
                        ip += 2;
                        ip += 2;
                        break;
                    }
                    case 32: {
                        ip += 2;
                        break;
                    }
                    case 34: {
                        short instanceId = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argA = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(instanceId, argA, -1, -1);
                        break;
                    }
                    case 35: {
                        short instanceId = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argA = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argB = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(instanceId, argA, argB, -1);
                        break;
                    }
                    case 36: {
                        short instanceId = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argA = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argB = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        short argC = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(instanceId, argA, argB, argC);
                        break;
                    }
                    case 37: {
                        int cmd2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        int cmd2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int x = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, x, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        int cmd2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int x = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, x, y, -1, -1);
                        break;
                    }
                    case 41: {
                        int x = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        entityRefs[slot].setPosition((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        break;
                    }
                    case 42: {
                        // This frame operand is a single unsigned byte (0..255), not 16 bits like
                        // opcode 22.
                        int frame = trackData[ip++] & 0xFF;
                        entityRefs[slot].setFrameAndApply(frame, -1);
                        break;
                    }
                    case 43: {
                        int flags = (trackData[ip + 3] & 0xFF) << 24 | (trackData[ip + 2] & 0xFF) << 16
                                | (trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF;
                        ip += 4;
                        // For reference tracks, bit 0x800000 replaces the flag change: finished is
                        // set and addFlag is not called.
                        if ((flags & 0x800000) != 0) {
                            entityRefs[slot].finished = true;
                        } else {
                            entityRefs[slot].addFlag(flags);
                        }
                        break;
                    }
                    case 44: {
                        int val32 = (trackData[ip + 3] & 0xFF) << 24 | (trackData[ip + 2] & 0xFF) << 16
                                | (trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF;
                        ip += 4;
                        // Bit 0x800000 only clears finished here. clearFlags runs only when that
                        // bit is absent.
                        if ((val32 & 0x800000) != 0) {
                            entityRefs[slot].finished = false;
                        } else {
                            entityRefs[slot].clearFlags(val32);
                        }
                        break;
                    }
                    case 50: {
                        int amp = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int time = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(100, amp, time, -1, -1);
                        break;
                    }
                    case 62: {
                        int songId = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(113, songId, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        int id = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg1 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg3 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(id, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 65: {
                        int vol = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(117, vol, -1, -1, -1);
                        break;
                    }
                    case 68: {
                        int frame = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int speed = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(122, frame, speed, -1, -1);
                        break;
                    }
                    case 73: {
                        int arg1 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(130, arg1, arg2, -1, -1);
                        break;
                    }
                    case 75: {
                        int btnX = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int btnY = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(132, btnX, btnY, -1, -1);
                        break;
                    }
                    case 76: {
                        int arg1 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(133, arg1, arg2, -1, -1);
                        break;
                    }
                    case 77: {
                        int arg1 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(134, arg1, arg2, -1, -1);
                        break;
                    }
                    case 78: {
                        int firstPage = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int pageCount = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int nextLabel = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(135, firstPage, pageCount, nextLabel, -1);
                        break;
                    }
                    case 79: {
                        int imgId = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int frameCnt = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(136, imgId, frameCnt, -1, -1);
                        break;
                    }
                    case 80: {
                        int skipFrame = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int skipCount = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(138, skipFrame, skipCount, -1, -1);
                        break;
                    }
                    case 87: {
                        // The operand byte is consumed whatever its value. The effect and the
                        // queued event happen only when it is 0.
                        if (trackData[ip++] == 0) {
                            Effects.play(0, 100, 1, 4);
                            startShake(5, 10);
                        }
                        break;
                    }
                    case 88: {
                        int x = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        setMarkerTarget((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        break;
                    }
                    case 89: {
                        // Operand block of 18 bytes. Relative to the first operand byte p: p..p+5
                        // are skipped, the frame is at p+6..p+7, the page byte is at p+9, the
                        // sequence id at p+10, the page start at p+11..p+12, the reset flag at
                        // p+14, the instance id at p+15..p+16 and the portrait side at p+17. Bytes
                        // p+8 and p+13 are unused.
                        ip += 2;
                        int idx = ip + 2 + 2;
                        int frame = (short) ((trackData[idx + 1] & 0xFF) << 8 | trackData[idx] & 0xFF);
                        idx += 2 + 1;
                        openTextBox(-1, frame, -1, 430, -1, trackData[idx++], 33);
                        setDialogTimeout(-1);
                        byte sequenceId = trackData[idx++];
                        int pageStart = (short) ((trackData[idx + 1] & 0xFF) << 8 | trackData[idx] & 0xFF);
                        idx += 2 + 1;
                        setActions(sequenceId, pageStart, true);
                        // The flag byte is read first in the condition, so idx advances even when
                        // the dialog reset is not applied.
                        if (trackData[idx++] == 1 && textBoxStyle != 1 && bodyText != null) {
                            typingSpeed = 30;
                            typingTicks = 0;
                            typedChars = 0;
                        }
                        short instanceId = (short) ((trackData[idx + 1] & 0xFF) << 8 | trackData[idx] & 0xFF);
                        idx += 2;
                        byte sideValue = trackData[idx];
                        ip = idx + 1;
                        // Zero or negative instance ids mean no actor, and the lookup is skipped.
                        Actor actor = instanceId <= 0 ? null : Actor.findByInstanceId(instanceId);
                        if (actor != null) {
                            SoundManager sprite = actor.sprite;
                            // These actor kinds show speakerPortrait, set to a fixed sequence, instead
                            // of the actor's own sprite.
                            if ((actor.spriteVariant == 2 && actor.spriteId == 0) || (actor.spriteVariant == 0 && actor.spriteId == 7)) {
                                speakerPortrait.setSequence(Actor.isHighlighted(actor) ? 3 : 2, -1);
                                sprite = speakerPortrait;
                            } else if (actor.kind == 6) {
                                speakerPortrait.setSequence(6, -1);
                                sprite = speakerPortrait;
                            }
                            backButton = sprite;
                            portraitSide = sideValue;
                            if (backButton != null) {
                                if (portraitSide == 0) {
                                    // -2 clears only bit 0. A blink value of 0 turns that bit off,
                                    // and any other value turns it on.
                                    backButton.flags &= -2;
                                } else {
                                    backButton.flags |= 1;
                                }
                                portraitX = boxWidth - 16;
                                if (portraitSide == 0) {
                                    portraitX = 16;
                                    portraitTextIndent = 32;
                                }
                                layoutTextBox();
                            }
                        }
                        break;
                    }

                    case 90: {
                        dispatchCommand(0xAF, -1, -1, -1, -1);
                        break;
                    }
                    case 91: {
                        int flag = trackData[ip++];
                        if (flag > 0) {
                            Unit.setStance(1);
                        } else {
                            Unit.setStance(0);
                        }
                        bossActor.setFrameAndApply(Unit.stanceAnimation(2), -1);
                        break;
                    }
                    case 100: {
                        short duration = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        byte deltaFrame = trackData[ip++];
                        entities[slot].setFrame(duration, deltaFrame, true);
                        break;
                    }
                    case 101: {
                        int zOffset = trackData[ip++];
                        entities[slot].depth = zOffset + 10;
                        break;
                    }
                    case 102: {
                        int delay = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        // The delay operand is consumed even when flagK suppresses the command.
                        if (!flagK) {
                            dispatchCommand(0xA9, delay, -1, -1, -1);
                        }
                        break;
                    }
                    case 103: {
                        highlightKey = trackData[ip]; // key 5, 6 or 17 to highlight; 0 or less clears
                        updateHighlight();
                        applyHighlight(trackData[ip++] > 0);
                        break;
                    }
                    case 104: {
                        int v = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAC, v, -1, -1, -1);
                        break;
                    }
                    case 105: {
                        int v = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAD, v, -1, -1, -1);
                        break;
                    }
                    case 106: {
                        int v = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAE, v, -1, -1, -1);
                        break;
                    }
                }
            }
            // The step is cleared before looking ahead. If the next keyframe does not start with a
            // matching move opcode, nothing interpolates until it runs.
            trackStepsX[slot] = 0;
            trackStepsY[slot] = 0;
            // Remembers the offset of the keyframe that just ran. trackPositions then moves on to the
            // next one.
            bufferRow[slot] = trackPositions[slot];
            // Past the end of the track data, the track is marked ended. This call still returns
            // false, and true is returned from the next call on.
            if (ip >= trackEnds[slot]) {
                trackPositions[slot] = -1;
                return false;
            }
            trackPositions[slot] = ip;
            // Per-tick step toward the next keyframe's target
            int startTime = trackTicks[slot];
            // Lookahead into the next keyframe: ip+0..1 is its time and ip+2 its command count.
            // ip+3 is the opcode of its first command, and ip+4..7 are that command's two
            // coordinates. Only the first command is examined.
            int endTime = (short) ((trackData[ip + 1] & 0xFF) << 8 | trackData[ip] & 0xFF);
            switch (entryTypes[slot]) {
                case 1: {
                    if (trackData[ip + 3] == 11) {
                        int destX = (short) ((trackData[ip + 4 + 1] & 0xFF) << 8 | trackData[ip + 4] & 0xFF);
                        int destY = (short) ((trackData[ip + 6 + 1] & 0xFF) << 8 | trackData[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        // The tick span is converted to the same fixed-point form as the distance.
                        // Dividing then gives the step added on each tick until the next keyframe.
                        // For example, a span of 8 ticks turns toFixed(40) into toFixed(5) per
                        // tick.
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX;
                        int diffY = frameDestY;
                        trackStepsX[slot] = divideFixed(diffX, frameDiv);
                        trackStepsY[slot] = divideFixed(diffY, frameDiv);
                    } else if (trackData[ip + 3] == 12) {
                        int destX = (short) ((trackData[ip + 4 + 1] & 0xFF) << 8 | trackData[ip + 4] & 0xFF);
                        int destY = (short) ((trackData[ip + 6 + 1] & 0xFF) << 8 | trackData[ip + 6] & 0xFF);
                        int destFixedX = ((destX - (cameraViewWidth / 2) < 0) ? -1 : 1) * toFixed(Math.abs(destX - (cameraViewWidth / 2)));
                        int destFixedY = ((destY - (cameraViewHeight / 2) < 0) ? -1 : 1) * toFixed(Math.abs(destY - (cameraViewHeight / 2)));
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX;
                        int diffY = frameDestY;
                        trackStepsX[slot] = divideFixed(diffX, frameDiv);
                        trackStepsY[slot] = divideFixed(diffY, frameDiv);
                    } else if (trackData[ip + 3] == 14) {
                        // The camera offset is taken from the hero's direction at this tick. A
                        // later change of direction does not alter the step computed here.
                        setCameraOffset(hero.direction);
                        int destFixedX = facingViewX;
                        int destFixedY = facingViewY;
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX;
                        int diffY = frameDestY;
                        trackStepsX[slot] = divideFixed(diffX, frameDiv);
                        trackStepsY[slot] = divideFixed(diffY, frameDiv);
                    }
                    break;
                }
                case 2: {
                    // Entity moves interpolate only when the next keyframe starts with opcode 21
                    // on a present, non-special entity.
                    if (entities[slot] != null && !isTargetState(entities[slot]) && trackData[ip + 3] == 21) {
                        int destX = (short) ((trackData[ip + 4 + 1] & 0xFF) << 8 | trackData[ip + 4] & 0xFF);
                        int destY = (short) ((trackData[ip + 6 + 1] & 0xFF) << 8 | trackData[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        // The distance is measured from the entity's current position, not from
                        // the last keyframe's coordinates.
                        int diffX = subtract(destFixedX, entities[slot].posX);
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffY = subtract(destFixedY, entities[slot].posY);
                        trackStepsX[slot] = divideFixed(diffX, frameDiv);
                        trackStepsY[slot] = divideFixed(diffY, frameDiv);
                        if (entities[slot].isSelectable()) {
                            Unit entity = (Unit) entities[slot];
                            // A selectable unit is turned to face the destination before it starts
                            // moving.
                            entity.direction = directionBetween(destFixedX, destFixedY, entity.posX, entity.posY);
                            int moveIndex = -1;
                            // Units of kind 5 or 6 whose frame is in 5..10 also get animation 5.
                            if (entity.kind == 5 && entity.frame >= 5 && entity.frame <= 10) {
                                moveIndex = 5;
                            } else if (entity.kind == 6 && entity.frame >= 5 && entity.frame <= 10) {
                                moveIndex = 5;
                            }
                            if (moveIndex > -1) {
                                entity.setFrameAndApply(moveIndex, -1);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    if (trackData[ip + 3] == 41) {
                        int destX = (short) ((trackData[ip + 4 + 1] & 0xFF) << 8 | trackData[ip + 4] & 0xFF);
                        int destY = (short) ((trackData[ip + 6 + 1] & 0xFF) << 8 | trackData[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        int diffX = subtract(destFixedX, entityRefs[slot].posX);
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffY = subtract(destFixedY, entityRefs[slot].posY);
                        trackStepsX[slot] = divideFixed(diffX, frameDiv);
                        trackStepsY[slot] = divideFixed(diffY, frameDiv);
                    }
                    break;
                }
            }
        } else if ((entryFlags[slot] & 0x1) != 0) {
            switch (entryTypes[slot]) {
                case 1: {
                    // Type 1 tracks move the shared camera target.
                    targetX += trackStepsX[slot];
                    targetY += trackStepsY[slot];
                    break;
                }
                case 2: {
                    if (entities[slot] != null && !isTargetState(entities[slot])) {
                        entities[slot].setPosX(entities[slot].posX + trackStepsX[slot]);
                        entities[slot].setPosY(entities[slot].posY + trackStepsY[slot]);
                    }
                    break;
                }
                case 3: {
                    entityRefs[slot].setPosX(entityRefs[slot].posX + trackStepsX[slot]);
                    entityRefs[slot].setPosY(entityRefs[slot].posY + trackStepsY[slot]);
                    break;
                }
            }
        }
        return false;
    }

    /**
 * Screen state machine for menus, loading, help and level flow. handleState runs the branch chosen
 * by screenState with an event code: 0 sets the state up, 1 handles input and per-frame work, 2 draws
 * to screenGraphics, 3 stores or drops what the state held.
 */
    static int viewLeft;
    private static boolean stateChangePending;
    static int viewTop;
    private static boolean exitPending;
    private static boolean loadDone;
    private static boolean fillLoadingBackground;
    private static int[] levelData;
    private static int[] levelCols;
    private static int[] levelRows;
    private static int shakeTimer;
    private static boolean resumeGame;
    private static int boxOpenWidth;
    private static int flashTimer;
    private static int waveIndex;
    private static boolean soundLoaded;
    private static boolean musicLoaded;
    private static int spawnTimer;
    private static boolean hintShown;
    private static int levelSelection;
    static String infoText;
    private static int previousState;
    private static int nextState;
    private static int loadMode;
    private static int loadStepIndex;
    /**
     * Number of loading steps for the current load mode; state 5 counts loadStepIndex up to it.
     */
    private static int loadStepCount;
    private static boolean creditsMode;
    private static int cursorIndex;
    private static int scrollTop;
    private static int visibleRows;
    private static int menuContext;
    /**
     * Index 8 holds the count of unlocked levels. The level menu keeps that many entries, and
     * finishing a level raises it by one.
     */
    private static byte[] saveData;
    private static int focusIndex;
    private static int scrollY;
    private static Sprite cursorImage;
    private static SoundManager gaugeAnimation;
    private static long startTime;
    private static String titleText;
    private static int[][] levelObjects;
    private static String helpTitle;
    private static int[][] recordTable = objectiveTable;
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
    private static int[] eventQueue;
    private static boolean gameOver;
    private static int[] eventTimes;
    private static int[] eventArgs;
    static int layoutMode;
    public static int splashTime;
    public static int cursorY2;
    private static boolean keyLocked;
    private static int highScore = 0;
    private static boolean helpOpen = false;
    private static SoundManager splashAnim = null;
    public static int difficulty = 1;
    private static int unlockedDifficulty = 0;
    private static SoundManager loadingAnim = null;
    private static boolean redrawMenu;
    /**
     * Entries of the open menu. The low 28 bits are the item id; the top bit marks an item that
     * some menus will not pick on tap.
     */
    private static int[] menuItems = itemIds;
    private static int pulseFrame;
    private static int[] mainMenuItems = {55, 167, 27, 26, 33, 34, 36, 29, 39};
    private static int[] levelMenuItems = {1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008};
    private static int itemTotal = 9;
    private static int[] pauseMenuItems = {56, 57, 33, 34, 142, 25, 39};
    private static int[] toggleMenuItems = {15, 16};
    private static int[] difficultyMenuItems = {42, 43, 44};
    private static int[] optionsMenuItems = {10, 49, 41, 48};
    public static boolean demoMode;
    private static boolean resumePending;
    private static boolean unlockAllCheat;
    private static long pressStartTime;
    private static boolean pressActive;
    private static long pressDuration;
    private static int[][] helpPages = {{60, 61}, {62, 63}, {64, 65}, {66, 67}, {68, 69}};
    private static boolean extraRequested;
    private static int cacheSlot;
    private static int[] cacheSizes = {16, 16};
    static int highlightKey;
    private static boolean autoRun;

    /**
     * Maps highlightKey to a highlightButton and flips autoRun on each call; a negative key resets both
     * through clearHighlight. Keys other than 5, 6 and 17 leave highlightButton unchanged.
     */
    public static void updateHighlight() {
        if (highlightKey < 0) {
            clearHighlight();
        } else {
            switch (highlightKey) {
                case 5: highlightButton = 4; break;
                case 6: highlightButton = 0; break;
                case 17: highlightButton = 8; break;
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

    private static boolean isVibrationEnabled() {
        return vibrationEnabled;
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
        if (soundRequests[i] == 0) {
            done = true;
        } else if ((soundRequests[i] & 0x5) != 0) {
            if (SoundManager.hasSound(i)) {
                done = true;
            } else {
                try {
                    SoundManager.loadSound("/20", i);
                    // Only bit 0x1 is cleared, so a set 0x4 keeps the slot in this branch.
                    soundRequests[i] = (byte) (soundRequests[i] & ~0x1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                done = false;
            }
        } else if ((soundRequests[i] & 0xa) != 0) {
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
    public static void clearHighlight() {
        counter = 0;
        autoRun = false;
        highlightButton = -1;
    }

    /**
     * True when focusIndex is the last of itemTotal entries; state 25 sets focusIndex to the level
     * just finished.
     */
    private static boolean isLastIndex() {
        return focusIndex == itemTotal - 1;
    }

    // Cheat: every level counts as unlocked (record byte 8).
    private static void unlockAllLevels() {
        saveData[8] = (byte) itemTotal;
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
            if (soundRequests[i] != 0) {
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
        nextState = state;
        stateChangePending = true;
        // outsideLevel makes the help screen go back to state 7 and draw the title behind it.
        if (state == 7) {
            helpOpen = true;
            outsideLevel = true;
        }
        GameCanvas.clearKeys();
    }

    private void handleState(int event) {
        switch (screenState) {
            case 1: {
                if (event == 0) {
                    initSaveData();
                    GameCanvas.loadCosineTable("/1", 0, 1);

                    // 37 request slots; findNextSlot scans the same range.
                    slotFlags = soundRequests = new byte[37];
                    // Two caches are made, so cacheSizes needs at least two entries.
                    TileMap.initCacheArrays(2);
                    for (int i = 0; i < 2; ++i) {
                        TileMap.initCache(i, cacheSizes[i]);
                    }

                    GameCanvas.setTextEncoding("UTF-8");

                    bannerImages = new Image[3];
                    sprites = new Sprite[16];
                    fontSprites = new Sprite[2];

                    keepMusicPaused = false;

                    // getAppProperty gives null when the attribute is absent, and "1".equals(null)
                    // is false. Only an exact "1" turns bloodEnabled on.
                    bloodEnabled = "1".equals(GameCanvas.midlet.getAppProperty("HAS-BLOOD"));
                }

                if (event == 1) {
                    setState(2);
                }
                break;
            }
            case 2: {
                if (event == 0) {
                    openPack("/4");
                    sprites[1] = loadSprite(1, true);
                    sprites[2] = loadSprite(2, true);

                    loadedPack = null;
                    GameCanvas.releaseResources();

                    try {
                        // A failed sprite sheet load is ignored and setup goes on.
                        GameCanvas.loadStringTables("/2", 1, 0);
                    } catch (Exception e) {
                    }
                    openPack("/3");
                    initFonts();
                    loadedPack = null;
                    GameCanvas.releaseResources();

                    splashAnim = new SoundManager(sprites[1], 0, 0);
                    splashAnim.setSequence(0, -1);
                    splashAnim.setPosition(400, 240);
                    // menuContext is reused as a marker here; 66 means the second splash animation
                    // has been created.
                    menuContext = 0;
                    splashTime = 0;
                }

                if (event == 1) {
                    // splashTime starts at 0 on entry. Past 9950, loading starts with the title look
                    // (loadingStyle 0), the full asset list (pendingLoadMode 0) and state 4 as target.
                    if (splashTime > 9950) {
                        loadTargetState = 4;
                        loadingStyle = 0;
                        pendingLoadMode = 0;
                        setState(5);
                    }
                }

                if (event == 2) {
                    if (splashTime < 5050) {
                        GameCanvas.setColor(0x000000);
                        GameCanvas.fillScreenRect(0, 0, 800, 480);
                        splashAnim.advance(GameCanvas.frameDelta);
                        splashAnim.render();
                    } else if (splashTime >= 5050) {
                        GameCanvas.setColor(0xff000000);
                        GameCanvas.fillScreenRect(0, 0, 800, 480);
                        if (menuContext != 66) {
                            menuContext = 66;
                            splashAnim = new SoundManager(sprites[2], 0, 0);
                            splashAnim.setSequence(0, -1);
                            splashAnim.setPosition(400, 240);
                        }
                        splashAnim.advance(GameCanvas.frameDelta);
                        splashAnim.render();
                    }
                }

                // Drops the splash sprites so they can be collected.
                if (event == 3) {
                    splashAnim = null;
                    sprites[1] = null;
                    sprites[2] = null;
                }
                break;
            }
            case 4: {
                if (event == 0) {
                    setSoftKeys(-1, -1, false);
                    if (previousState == 5 || previousState == 17) {
                        showQuestion(9, 0, false);
                    }

                    InputManager.armHold(6);
                }

                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (currentItem == 9) {
                            setSoundEnabled(dialogAnswer ==  1);
                            if (soundEnabled) {
                                playEventSound(0, 5, true);
                            }
                        }
                    } else if (isActionJustPressed(4) || InputManager.isClicked(TouchZones.fullScreen)) {
                        choiceValues[0] = 0;
                        setState(7);
                    }
                    GameCanvas.clearKeys();
                    InputManager.updatePress();
                }

                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);

                    if (!isBusy()) {
                        drawHint(420);
                    }
                }
                break;
            }

            case 5: {
                if (event == 0) {
                    if (previousState == 7 || previousState == 8 || previousState == 15) {
                        sprites[0] = null;
                    }

                    // A pending level choice is applied once, then cleared.
                    if (pendingLevel != -1) {
                        setLevel(pendingLevel);
                        pendingLevel = -1;
                    }

                    setSoftKeys(-1, -1, false);

                    int mode = pendingLoadMode;
                    loadDone = false;
                    exitPending = true;
                    loadStepIndex = 0;

                    loadMode = mode;

                    // Any other mode leaves loadStepCount and outsideLevel as they were.
                    switch (loadMode) {
                        case 0: {
                            loadStepCount = 27;
                            outsideLevel = true;
                            break;
                        }
                        case 1: {
                            Unit.killCount = 0;
                            loadStepCount = 56;
                            outsideLevel = false;
                            break;
                        }
                        case 2: {
                            loadStepCount = 5;
                            // outsideLevel follows whether the target is state 7 or 8.
                            outsideLevel = loadTargetState == 8 || loadTargetState == 7;
                            break;
                        }
                        default:
                            break;
                    }

                    loadingStarted = true;
                    fillLoadingBackground = true;
                    saveSettings();
                    stopSound(0);
                    restoreTiles();
                    openPack("/4");
                    sprites[4] = loadSprite(4, true);

                    loadingAnim = new SoundManager(sprites[4], 0, 0);
                    loadingAnim.setSequence(0, -1);

                    resetCache();
                    // loadingStyle 0 keeps the title. Values 1 and 3 pick a tip string from
                    // randomRange(115, 120), wrapped to 780 px. Other values keep the previous
                    // dialogText.
                    if (loadingStyle == 0) {
                        ensureSprite();
                    } else if (loadingStyle == 1) {
                        int rnd = GameCanvas.randomRange(115, 120);
                        dialogText = fontSprites[1].wrapText(getString(rnd), 780);
                    } else if (loadingStyle == 3) {
                        int rnd = GameCanvas.randomRange(115, 120);
                        dialogText = fontSprites[1].wrapText(getString(rnd), 780);
                    }

                    InputManager.resetHoldTimer();
                    InputManager.clearTouchState();
                }

                if (event == 3) {
                    // Defaults for a later entry into state 5: the tip look and pendingLoadMode 4. Mode
                    // 4 matches no load branch, so only the step counter runs.
                    loadingStyle = 3;
                    pendingLoadMode = 4;

                    if (nextState != 18 && GameCanvas.isViewStateReady()) {
                        GameCanvas.releaseViewState();
                        GameCanvas.clearFlagMirror();
                    }
                    loadingAnim = null;
                    releaseSprite(4);
                }

                if (event == 1) {
                    // loading runs one step per frame
                    if (loadMode == 0) {
                        // loadStepIndex 0 and the steps with no case (15, 18, 23 to 25) are idle frames
                        // that only advance the bar.
                        switch (loadStepIndex) {
                            case 1: {
                                openPack("/3");
                                break;
                            }
                            case 2: {
                                initFonts();
                                break;
                            }
                            case 3: {
                                resetCache();
                                break;
                            }
                            case 4: {
                                loadSounds();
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
                                    openPack("/5");
                                    fontSprites[0].measureLayout(getString(titleId).toUpperCase());

                                    // The banner image index is 1 when getTextWidth() exceeds 100,
                                    // else 0.
                                    byte[] imageData = GameCanvas.loadBytes(TileMap.getTextWidth() > 100 ? 1 : 0);
                                    bannerImages[0] = Image.createImage(imageData, 0, imageData.length);

                                    bannerImages[0] = Camera.rotateImage(bannerImages[0], bannerImages[0].getWidth(),
                                            bannerImages[0].getHeight());
                                    resetCache();
                                }
                                break;
                            }
                            case 7: {
                                openPack("/4");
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
                                prerenderPalettes(sprites[13]);
                                speakerPortrait = new SoundManager(sprites[13], 0, 0);
                                Unit.resetHudFrame();
                                break;
                            }
                            case 14: {
                                sprites[11] = loadSprite(11, false);
                                applySpriteOp(sprites[11], 0, 1, -1, -1);
                                prerenderPalettes(sprites[11], 0);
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
                                resetCache();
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
                                gaugeAnimation = new SoundManager(sprites[13], 0, 0);
                                gaugeAnimation.setSequence(1, 1);
                                gaugeEffect = gaugeAnimation;
                                // Jumps ahead. With the increment below, the next frame runs step
                                // 24, so step 23 never runs.
                                loadStepIndex = 23;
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
                    } else if (loadMode == 1) {
                        loadStage(loadStepIndex);
                    } else if (loadMode == 2 || loadMode == 3) {
                        int stage = loadStepIndex;
                        // The flag is 1 when the target is state 7, 8 or 28. Only then do steps 2
                        // to 4 also reload the sprite, the images and the help flags.
                        int reloadsMenuAssets = loadTargetState != 7 && loadTargetState != 8 ? 0 : 1;
                        if (loadTargetState == 28) {
                            reloadsMenuAssets = 1;
                        }

                        switch (stage) {
                            case 0:
                                // Drops the old level arrays before loading, so both copies are
                                // not held at once.
                                levelData = null;
                                levelCols = null;
                                levelRows = null;
                                levelObjects = null;
                                releaseAll();
                                break;
                            case 1:
                                clearCache();
                                break;
                            case 2:
                                releaseSprites();
                                if (reloadsMenuAssets != 0) {
                                    ensureSprite();
                                }
                                break;
                            case 3:
                                if (reloadsMenuAssets != 0) {
                                    helpOpen = true;
                                    keepMusicPaused = false;
                                }
                                break;
                            case 4:
                                if (reloadsMenuAssets != 0) {
                                    ensureImages();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // loadStepIndex stops advancing once loadDone is set, so the flush, restore and gc
                    // below run once per load.
                    if (!loadDone) {
                        loadStepIndex++;
                        if (loadStepIndex >= loadStepCount) {
                            loadDone = true;
                            Sprite.initSortKeys(50);

                            // A resumed level load restores saved state after the last step, then
                            // rebuilds the collision map.
                            if (loadMode == 1 && resumePending) {
                                restoreCheckpoint();
                                buildCollisionMap();
                            }

                            System.gc();
                        }
                    }

                    if (loadDone) {
                        if (exitPending && loadDone) {
                            // outside the title flow, wait for a key before leaving the loading screen
                            if (loadingStyle != 0 && !GameCanvas.isKeyJustPressed(11) && !GameCanvas.isKeyJustPressed(5)
                                    && !InputManager.wasReleased(TouchZones.fullScreen)) {
                                // Set on every waiting frame: 10 when the target is state 18, else
                                // 0.
                                if (loadTargetState == 18) {
                                    highScore = 10;
                                } else {
                                    highScore = 0;
                                }
                                GameCanvas.clearKeys();
                            } else {
                                // Leaves once. exitPending false stops this block, and loadTargetState
                                // -1 marks that no target is pending.
                                setState(loadTargetState);
                                exitPending = false;
                                loadTargetState = -1;
                                GameCanvas.clearKeys();
                            }
                        } else {
                            GameCanvas.clearKeys();
                        }
                    }

                    InputManager.updatePress();
                }

                if (event == 2 && loadingStarted) {
                    GameCanvas.setScreenClip(0, 0, 800, 480);
                    if (loadingStyle == 0) {
                        drawSplash(GameCanvas.screenGraphics);
                    } else {
                        if (fillLoadingBackground) {
                            GameCanvas.setColor(3104555);
                            GameCanvas.fillScreenRect(0, 0, 800, 480);
                        }
                        sprites[4].drawCellList(GameCanvas.screenGraphics, 14, 400, 260, 0, 0, 0);
                        loadingAnim.setPosition(400, 4);
                        loadingAnim.advance(GameCanvas.frameDelta);
                        loadingAnim.render();
                        drawPanel(GameCanvas.screenGraphics, 0, 160, 800, 160, 0, -1811939328);
                        drawFontText(1, 0, dialogText, 400, 240, 3);
                        if (loadDone) {
                            drawHint(440);
                        }
                    }
                    if (loadingStarted && !loadDone) {
                        if (loadingStyle != 0) {
                            sprites[4].drawCellList(GameCanvas.screenGraphics, 1, 400, 460, 0, 0, 0);
                            // (800 - w >> 1) is (800 - w) >> 1, because minus binds tighter than
                            // shift; it is the left edge of the centred frame. The clip's right
                            // edge is that edge plus w * loadStepIndex / loadStepCount. For example, w 400
                            // at step 28 of 56 gives 200 + 200 = 400.
                            GameCanvas.setScreenClip(0, 0,
                                    (800 - sprites[4].getSpriteWidthAt(1) >> 1) + sprites[4].getSpriteWidthAt(1) * loadStepIndex / loadStepCount,
                                    480);
                            sprites[4].drawCellList(GameCanvas.screenGraphics, 2, 400, 460, 0, 0, 0);
                            GameCanvas.setScreenClip(0, 0, 800, 480);
                            // This break leaves the whole case, so the plain bar below is drawn
                            // only for the title look.
                            break;
                        }
                        GameCanvas.setColor(16777215);
                        GameCanvas.drawRectScreen(200, 440, 400, 10);
                        // Bar width is 400 * loadStepIndex / loadStepCount, clamped to 400. For example,
                        // step 9 of 27 gives 133 px.
                        int progress = 400 * loadStepIndex / loadStepCount;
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
                    setSoftKeys(-1, -1, false);
                    initChoiceList(0, mainMenuItems, 3);
                    menuTimer = 0;
                    // Item 55 is flagged when lastZoneType is below 0, otherwise item 167.
                    removeItem(lastZoneType < 0 ? 55 : 167, true);
                    int region = ScreenHelper.getRegion();
                    // Region -1 flags item 29; regions 1 and 2 put string 30 or 31 in its place;
                    // region 0 keeps it.
                    if (region != 0) {
                        if (region == -1) {
                            removeItem(29, true);
                        } else if (region == 1) {
                            replacePlaceholder(29, 30);
                        } else if (region == 2) {
                            replacePlaceholder(29, 31);
                        }
                    }
                    helpOpen = true;
                    // Sound 5 is skipped when previousState is 20 or 14.
                    if (previousState == 20 || previousState == 14) {
                        helpOpen = false;
                    }
                    if (helpOpen) {
                        playSound(5, true);
                        helpOpen = false;
                    }
                    GameCanvas.clearKeys();
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.mainMenu, 111, 100, 3);
                    InputManager.armHold(6);
                }
                if (event == 3) {
                    choiceValues[0] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (dialogAnswer == 1) {
                            switch (currentItem) {
                                case 20:
                                    GameCanvas.resetRunState();
                                    break;
                                case 23:
                                    resetSettings(false);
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
                        if (InputManager.wasReleased(TouchZones.cheatCorner) && pressActive) {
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
                        updateSelection();
                        // items flagged with the high bit cannot be picked
                        if (isActionJustPressed(5) || isActionJustPressed(4) || InputManager.wasSlotReleased(cursorIndex - scrollOffset)
                                && (menuItems[cursorIndex] & FLAG_DISABLED) != FLAG_DISABLED) {
                            playMenuSound(22);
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
                                    showQuestion(23, 0, true);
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
                                    showQuestion(20, 0, true);
                                    break;
                                case 55:
                                    setLevel(lastZoneType);
                                    // a checkpoint of this level taken in this run is resumed
                                    resumePending = snapshotTaken && snapshotLevel == lastZoneType;
                                    startLevel();
                                    break;
                                case 167:
                                    difficulty = 1;
                                    resumeGame = true;
                                    resetGame();
                                    break;
                                case 172:
                                    skipExtraSave = true;
                                    setState(28);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    InputManager.updatePress();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        fontSprites[0].setCurrentPalette(0);
                        fontSprites[0].drawString(GameCanvas.screenGraphics, getString(24), 400, 33, 3);
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        drawMenuList(GameCanvas.screenGraphics, 248);
                        InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 8: {
                if (event == 0) {
                    setSoftKeys(-1, 2, false);
                    pulseFrame = -999;
                    if (difficulty == -1) {
                        // A difficulty of -1 becomes 0 here.
                        difficulty++;
                    }
                    levelSelection = choiceValues[5];
                    itemCount = itemTotal;
                    initChoiceList(5, levelMenuItems, 3);
                    // drop the levels that are not unlocked yet
                    for (int i = saveData[8]; i < itemTotal; i++) {
                        byte firstLocked = saveData[8];
                        int removed = 0;
                        for (int k = 0; k < itemCount; k++) {
                            if (k == firstLocked) {
                                menuItems[k] |= FLAG_DISABLED;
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
                            if (cursorIndex >= itemCount) {
                                cursorIndex = 0;
                            }
                            if (cursorIndex > visibleCount - 1) {
                                scrollOffset = cursorIndex - (visibleCount - 1);
                            }
                        }
                    }
                    // With a single level, the cursor starts unset (-1).
                    if (itemCount == 1) {
                        cursorIndex = -1;
                    }
                    InputManager.resetHoldTimer();
                    // Buttons are centred on y 261 at 100 px per row. For example, 3 rows start at
                    // 111 and 1 row at 211.
                    int top = 261 - 100 * GameCanvas.min(itemCount, 3) / 2;
                    InputManager.setupSlots(TouchZones.levelMenu, top, 100, GameCanvas.min(itemCount, 3));
                }
                if (event == 3) {
                    choiceValues[5] = levelSelection;
                }
                if (event == 1) {
                    int previous = levelSelection;
                    updateSelection();
                    levelSelection = GameCanvas.max(cursorIndex, 0);
                    if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                        if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playMenuSound(22);
                            setState(previousState);
                        }
                    } else {
                        playMenuSound(22);
                        setLevel(GameCanvas.max(cursorIndex, 0));
                        pendingLevel = -1;
                        saveSettings();
                        resumePending = false;
                        // Level entry uses the tip look (1), gameplay state 18 as target and load
                        // mode 1 (56 steps).
                        loadingStyle = 1;
                        loadTargetState = 18;
                        pendingLoadMode = 1;
                        setState(5);
                    }
                    if (previous != levelSelection) {
                        setSoftKeys(0, 2, false);
                    }
                    InputManager.updatePress();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                    fontSprites[0].setCurrentPalette(0);
                    fontSprites[0].drawString(GameCanvas.screenGraphics, getString(26), 400, 33, 3);
                    drawMenuList(GameCanvas.screenGraphics, 248);
                    GameCanvas.setScreenClip(0, 0, 800, 480);
                    // renderCount % 12 >> 1 gives 0 to 5. Folding values above 2 yields 0, 1, 2, 3, 2,
                    // 1, a triangle wave over 12 ticks of renderCount.
                    int pulse = renderCount % 12 >> 1;
                    if (pulse > 2) {
                        pulse = 6 - pulse;
                    }
                    if (pulseFrame == -999) {
                        pulseFrame = pulse;
                    }
                    pulseFrame = pulse;
                    if (itemCount == 1 && !InputManager.isTouchInSlot(0)) {
                        cursorIndex = -1;
                        break;
                    }
                    InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 9: {
                if (event == 0) {
                    initChoiceList(1, optionsMenuItems, 3);
                    setSoftKeys(-1, 2, false);
                    if (lastZoneType == -1) {
                        removeItem(48, false);
                    }
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.optionsMenu, 113, 100, 3);
                }
                if (event == 3) {
                    choiceValues[1] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (currentItem == 51 && dialogAnswer == 1) {
                            resetSettings(true);
                            // the cleared progress goes to the record at once
                            saveSettings();
                            removeItem(48, false);
                            cursorIndex = 0;
                            scrollOffset = 0;
                            showMessage(getString(52));
                        } else if (currentItem == 52) {
                            setState(4);
                        }
                    } else {
                        updateSelection();
                        // Unlike the main menu, a tapped item with the top bit set counts as no
                        // selection here and falls through to the back check.
                        if (!isActionJustPressed(5) && !isActionJustPressed(4) && (!InputManager.wasSlotReleased(cursorIndex - scrollOffset)
                                || (menuItems[cursorIndex] & FLAG_DISABLED) == FLAG_DISABLED)) {
                            if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playMenuSound(22);
                                setState(7);
                            }
                        } else {
                            playMenuSound(22);
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 10:
                                    choiceValues[2] = soundEnabled ? 0 : 1;
                                    menuContext = 1;
                                    setState(10);
                                    break;
                                case 41:
                                    choiceValues[6] = difficulty - 1;
                                    menuContext = 2;
                                    setState(15);
                                    break;
                                case 48:
                                    showQuestion(51, 0, true);
                                    break;
                                case 49:
                                    choiceValues[2] = isVibrationEnabled() ? 0 : 1;
                                    menuContext = 2;
                                    setState(10);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    InputManager.updatePress();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        fontSprites[0].setCurrentPalette(0);
                        fontSprites[0].drawString(GameCanvas.screenGraphics, getString(33), 400, 33, 3);
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        drawMenuList(GameCanvas.screenGraphics, 248);
                        InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 10: {
                if (event == 0) {
                    initChoiceList(2, toggleMenuItems, 3);
                    setSoftKeys(-1, 2, false);
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.toggleMenu, 164, 100, 2);
                }
                if (event == 1) {
                    updateSelection();
                    if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                        if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playMenuSound(22);
                            setState(9);
                        }
                    } else {
                        // The entry with id 15 means on; any other entry means off.
                        boolean enabled = (menuItems[cursorIndex] & 0xfffffff) == 15;
                        switch (menuContext) {
                            case 1:
                                setSoundEnabled(enabled);
                                if (soundEnabled) {
                                    playSound(5, true);
                                }
                                break;
                            case 2:
                                setVibrationEnabled(enabled);
                                // The vibration choice is stored in setting 2 as 1 or 0, and
                                // turning it on vibrates once.
                                writeByte(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrate(300);
                                }
                                saveSettings();
                                break;
                            default:
                                break;
                        }
                        playMenuSound(22);
                        setState(9);
                    }
                    InputManager.updatePress();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    fontSprites[0].setCurrentPalette(0);
                    switch (menuContext) {
                        case 1:
                            fontSprites[0].drawString(GameCanvas.screenGraphics, getString(10), 400, 33, 3);
                            break;
                        case 2:
                            fontSprites[0].drawString(GameCanvas.screenGraphics, getString(49), 400, 33, 3);
                            break;
                        default:
                            break;
                    }
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                    drawMenuList(GameCanvas.screenGraphics, 248);
                    InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 11: {
                if (event == 0) {
                    cursorIndex = 0;
                    initChoiceList(3, pauseMenuItems, 3);
                    setSoftKeys(-1, 2, false);
                    int row = 0;
                    boolean allEmpty;
                    // Looks for any record with a nonzero second column. An empty table counts as
                    // all empty, and then item 142 is flagged.
                    while (true) {
                        if (row >= objectiveTable.length) {
                            allEmpty = true;
                            break;
                        }
                        if (objectiveTable[row][1] != 0) {
                            allEmpty = false;
                            break;
                        }
                        row++;
                    }
                    if (allEmpty) {
                        removeItem(142, true);
                    }
                    pauseWorld();
                    // Channel 0 keeps playing only when previousState is 12.
                    if (previousState != 12) {
                        SoundManager.stopChannel(0);
                    }
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.pauseMenu, 106, 100, 3);
                    InputManager.armHold(6);
                }
                if (event == 3) {
                    choiceValues[3] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                        if (dialogAnswer == 1) {
                            switch (currentItem) {
                                case 20:
                                    GameCanvas.resetRunState();
                                    return;
                                case 58:
                                    choiceValues[0] = 0;
                                    loadingStyle = 3;
                                    pendingLoadMode = 2;
                                    // Returns to the main menu through the loading screen: tip
                                    // look, data reload mode 2, target state 7.
                                    loadTargetState = 7;
                                    setState(5);
                                    return;
                                case 164:
                                    resumePending = false;
                                    clearLevel(false);
                                    restartLevel();
                                    setState(18);
                                    InputManager.resetHoldTimer();
                                    InputManager.clearTouchState();
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        updateSelection();
                        if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                            if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playMenuSound(22);
                                setState(18);
                            }
                        } else {
                            playMenuSound(22);
                            switch (menuItems[cursorIndex] & 0xfffffff) {
                                case 25:
                                    showQuestion(58, 0, true);
                                    break;
                                case 33:
                                    choiceValues[1] = 0;
                                    setState(12);
                                    break;
                                case 34:
                                    setState(14);
                                    break;
                                case 39:
                                    showQuestion(20, 0, true);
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
                                    showQuestion(164, 0, true);
                                    break;
                                case 142:
                                    setState(19);
                                    break;
                                default:
                                    break;
                            }
                        }
                        InputManager.updatePress();
                    }
                }
                if (event == 2) {
                    renderFrame();
                    if (!isBusy() && !stateChangePending) {
                        drawMenuOverlay(GameCanvas.screenGraphics, 240);
                        InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                    }
                }
                break;
            }
            case 12: {
                if (event == 0) {
                    initChoiceList(1, optionsMenuItems, 3);
                    removeItem(48, true);
                    removeItem(41, true);
                    setSoftKeys(-1, 2, false);
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.pauseOptionsMenu, 155, 100, 2);
                }
                if (event == 3) {
                    choiceValues[1] = cursorIndex;
                }
                if (event == 1) {
                    updateSelection();
                    int key = GameCanvas.findJustPressedKey();
                    // This menu reads raw key codes: 18, 5 and 11 select, and 19 goes back.
                    if (key != 18 && key != 5 && key != 11 && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                        if (key == 19 || InputManager.isClicked(TouchZones.backKey)) {
                            playMenuSound(22);
                            setState(11);
                        }
                    } else {
                        playMenuSound(22);
                        if ((menuItems[cursorIndex] & 0xfffffff) == 10) {
                            choiceValues[2] = soundEnabled ? 0 : 1;
                            menuContext = 1;
                            setState(13);
                        } else if ((menuItems[cursorIndex] & 0xfffffff) == 49) {
                            choiceValues[2] = isVibrationEnabled() ? 0 : 1;
                            menuContext = 2;
                            setState(13);
                        }
                    }
                    InputManager.updatePress();
                }
                // Redrawn only when drawReady is set or a full repaint is asked for.
                if (event == 2 && (drawReady || GameCanvas.justResumed)) {
                    renderFrame();
                    drawReady = false;
                    drawMenuOverlay(GameCanvas.screenGraphics, 240);
                    InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 13: {
                if (event == 0) {
                    initChoiceList(2, toggleMenuItems, 3);
                    setSoftKeys(-1, 2, false);
                    InputManager.resetHoldTimer();
                    InputManager.setupSlots(TouchZones.pauseToggleMenu, 155, 100, 2);
                }
                if (event == 1) {
                    updateSelection();
                    if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                        if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                            playMenuSound(22);
                            setState(12);
                        }
                    } else {
                        boolean enabled = (menuItems[cursorIndex] & 0xfffffff) == 15;
                        switch (menuContext) {
                            case 1:
                                setSoundEnabled(enabled);
                                break;
                            case 2:
                                setVibrationEnabled(enabled);
                                writeByte(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrate(300);
                                }
                                break;
                            default:
                                break;
                        }
                        playMenuSound(22);
                        setState(12);
                    }
                    InputManager.updatePress();
                    GameCanvas.clearKeys();
                }
                if (event == 2) {
                    renderFrame();
                    drawMenuOverlay(GameCanvas.screenGraphics, 240);
                    fontSprites[0].setCurrentPalette(2);
                    switch (menuContext) {
                        case 1:
                            fontSprites[0].drawString(GameCanvas.screenGraphics, getString(10), 400, 100, 17);
                            break;
                        case 2:
                            fontSprites[0].drawString(GameCanvas.screenGraphics, getString(49), 400, 100, 17);
                            break;
                        default:
                            break;
                    }
                    InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
                }
                break;
            }
            case 14: {
                if (event == 0) {
                    setSoftKeys(-1, 2, false);
                    cursorIndex = 0;
                    loadHelpPage(helpPages[cursorIndex]);
                    InputManager.resetHoldTimer();
                }
                if (event == 1) {
                    if (!isActionJustPressed(6) && !InputManager.isClicked(TouchZones.backKey)) {
                        // Paging wraps at both ends.
                        if (isActionJustPressed(2) || InputManager.isClicked(TouchZones.leftArrow)) {
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = helpPages.length - 1;
                            }
                            loadHelpPage(helpPages[cursorIndex]);
                            playMenuSound(21);
                        }
                        if (isActionJustPressed(3) || InputManager.isClicked(TouchZones.rightArrow)) {
                            cursorIndex++;
                            if (cursorIndex > helpPages.length - 1) {
                                cursorIndex = 0;
                            }
                            loadHelpPage(helpPages[cursorIndex]);
                            playMenuSound(21);
                        }
                    } else {
                        playMenuSound(22);
                        setState(outsideLevel ? 7 : 11);
                    }
                    InputManager.updatePress();
                }
                if (event == 2) {
                    if (!outsideLevel) {
                        renderFrame();
                    }
                    Graphics gfx = GameCanvas.screenGraphics;
                    if (outsideLevel) {
                        drawSplash(gfx);
                    }
                    drawPanel(gfx, 0, 90, 800, 300, 0, -1811939328);
                    if (outsideLevel) {
                        fontSprites[0].drawString(gfx, getString(34), 400, 10, 17);
                    }
                    int lineHeight = fontSprites[0].getLineHeight();
                    int top = lineHeight + 90;
                    fontSprites[0].drawString(gfx, helpTitle, 400, top - 20, 3);
                    fontSprites[1].setCurrentPalette(0);
                    fontSprites[1].drawLines(gfx, infoText, wrappedLines, 10, top + lineHeight - 30, 0, -1, 20, -1);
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
                    fontSprites[1].drawString(gfx,
                            new StringBuffer().append(cursorIndex + 1).append("/").append(helpPages.length).toString(), 400,
                            TouchZones.arrowY + 55, 3);
                    setSoftKeys(-1, 2, false);
                    drawSoftKeys(gfx);
                }
                break;
            }
            case 15: {
                if (event == 0) {
                    initChoiceList(6, difficultyMenuItems, 3);
                    setSoftKeys(-1, 2, false);
                    // Below unlockedDifficulty 1, item 44 is flagged and only two buttons are
                    // made.
                    if (unlockedDifficulty < 1) {
                        removeItem(44, false);
                    }
                    cursorIndex = difficulty;
                    InputManager.resetHoldTimer();
                    if (unlockedDifficulty < 1) {
                        InputManager.setupSlots(TouchZones.difficultyMenu, 137, 100, 2);
                    } else {
                        InputManager.setupSlots(TouchZones.difficultyMenu, 137, 100, 3);
                    }
                }
                if (event == 3) {
                    choiceValues[6] = cursorIndex;
                }
                if (event == 1) {
                    if (dialogClosed) {
                        dialogClosed = false;
                    } else {
                        updateSelection();
                        if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.wasSlotReleased(cursorIndex - scrollOffset)) {
                            if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                                playMenuSound(22);
                                if (menuContext == 2) {
                                    setState(9);
                                } else {
                                    setState(7);
                                }
                            }
                        } else {
                            playMenuSound(22);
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
                                saveSettings();
                                currentMessage = replaceAll(getString(47), "%s0", getString(42 + difficulty));
                                showMessage(currentMessage);
                            } else if (menuContext == 0) {
                                resumeGame = false;
                                resetGame();
                            } else if (menuContext == 1) {
                                choiceValues[5] = 0;
                                setState(8);
                            }
                        }
                        InputManager.updatePress();
                    }
                }
                if (event == 2) {
                    drawSplash(GameCanvas.screenGraphics);
                    sprites[12].drawFrame(GameCanvas.screenGraphics, 6, 400, 30, 0);
                    if (!isBusy()) {
                        sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
                        fontSprites[0].setCurrentPalette(0);
                        fontSprites[0].drawString(GameCanvas.screenGraphics, getString(46), 400, 88, 3);
                        drawMenuList(GameCanvas.screenGraphics, 273);
                        InputManager.renderSlots(GameCanvas.screenGraphics, 39, 0);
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
                    setSoftKeys(-1, 2, false);
                }
                if (event == 1) {
                    if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                        setState(11);
                    }
                    InputManager.updatePress();
                }
                if (event == 2) {
                    renderFrame();
                    drawObjectives(GameCanvas.screenGraphics);
                }
                if (event == 3) {
                    playMenuSound(22);
                }
                break;
            }
            case 20: {
                if (event == 0) {
                    // In creditsMode the screen exits on OK instead of back.
                    creditsMode = previousState == 25 || previousState == 26;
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
                    showText(buffer.toString(), 800);
                    if (creditsMode) {
                        setSoftKeys(1, -1, false);
                    } else {
                        setSoftKeys(-1, 2, false);
                    }
                    highScore = 0;
                    InputManager.resetHoldTimer();
                }
                if (event == 3) {
                    infoText = null;
                    wrappedLines = null;
                }
                if (event == 1) {
                    if (creditsMode) {
                        if (isActionJustPressed(5) || isActionJustPressed(4) || InputManager.isClicked(TouchZones.okKey)) {
                            enterMenu();
                        }
                    } else if (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey)) {
                        enterMenu();
                    }
                    if (!isActionJustPressed(1) && !InputManager.isClicked(TouchZones.downArrow)) {
                        // Scrolls in steps of 2. Up moves only while scrollY + 2 stays below 0;
                        // down moves only while toRow(scrollY - 2) is below 15.
                        if ((isActionJustPressed(0) || InputManager.isClicked(TouchZones.upArrow)) && scrollY + 2 < 0) {
                            scrollY += 2;
                        }
                    } else if (GameCanvas.abs(scrollY - 2) < 15) {
                        scrollY -= 2;
                    }
                    InputManager.updatePress();
                }
                if (event == 2) {
                    Graphics gfx = GameCanvas.screenGraphics;
                    fontSprites[0].drawString(gfx, getString(36), 400, 10, 17);
                    drawSplash(gfx);
                    drawPanel(gfx, 0, 0, 800, 480, 0, -1811939328);
                    drawScrollText(gfx);
                    if (scrollY != -2) {
                        if (InputManager.isPressed(TouchZones.upArrow)) {
                            sprites[14].drawFrame(GameCanvas.screenGraphics, 34, 63, 60, 0);
                        } else {
                            sprites[14].drawFrame(GameCanvas.screenGraphics, 33, 63, 60, 0);
                        }
                    }
                    if (GameCanvas.abs(scrollY) != 14) {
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
                    buildStatTable();
                    releaseAll();
                    clearCache();
                    releaseSprites();
                    ensureSprite();
                    // Next level, capped at the last one. With 10 levels, finishing index 9 gives
                    // pendingLevel 9 again.
                    pendingLevel = Math.min(lastZoneType + 1, itemTotal - 1);
                    // unlock the next level
                    if (pendingLevel >= saveData[8]) {
                        saveData[8] = (byte) (saveData[8] + 1);
                    }
                    lastZoneType = pendingLevel;
                    saveSettings();
                    stopSound(0);
                    playSound(6, false);
                    InputManager.resetHoldTimer();
                    InputManager.armHold(6);
                    GameCanvas.clearKeys();
                }
                if (event == 1) {
                    if (!isActionJustPressed(5) && !isActionJustPressed(4) && !InputManager.isClicked(TouchZones.okKey)) {
                        // Back is ignored on the last level; only OK leaves there.
                        if (!isLastIndex() && (isActionJustPressed(6) || InputManager.isClicked(TouchZones.backKey))) {
                            if (Unit.snapshot != null) {
                                Unit.snapshot = null;
                            }
                            loadMainMenu();
                            playMenuSound(22);
                        }
                    } else {
                        playMenuSound(22);
                        // Finishing the last level at difficulty 1, with unlockedDifficulty below
                        // it, shows state 26 before pendingLevel starts.
                        if (isLastIndex() && unlockedDifficulty < difficulty && difficulty == 1) {
                            setState(26);
                        } else {
                            if (Unit.snapshot != null) {
                                Unit.snapshot = null;
                            }
                            startRound(pendingLevel);
                        }
                    }
                    InputManager.updatePress();
                }
                if (event == 2) {
                    paintResults(GameCanvas.screenGraphics);
                }
                break;
            }
            case 26: {
                if (event == 0) {
                    stopSound(0);
                    // The unlocked difficulty is only ever raised here, never lowered.
                    if (unlockedDifficulty < difficulty) {
                        unlockedDifficulty = difficulty;
                        saveSettings();
                    }
                    infoText = getString(171);
                    wrappedLines = loadShortText(fontSprites[0], infoText, 780);
                    setSoftKeys(4, -1, false);
                    GameCanvas.clearKeys();
                    InputManager.resetHoldTimer();
                }
                if (event == 1) {
                    // Here OK counts on release, not on press.
                    if (isActionJustPressed(5) || isActionJustPressed(4) || InputManager.wasReleased(TouchZones.okKey)) {
                        playMenuSound(22);
                        startRound(pendingLevel);
                    }
                    InputManager.updatePress();
                }
                if (event == 2) {
                    Graphics gfx = GameCanvas.screenGraphics;
                    clearScreen();
                    fontSprites[0].setCurrentPalette(2);
                    fontSprites[0].drawLines(gfx, infoText, wrappedLines, 400, 240, 0, -1, 3, -1);
                }
                break;
            }
            case 27: {
                if (event == 0) {
                    ensureSprite();
                    setSoftKeys(4, -1, false);
                    playMenuSound(22);
                    currentMessage = fontSprites[0].wrapText(getString(137), 780);
                }
                if (event == 1 && (isActionJustPressed(5) || isActionJustPressed(4) || InputManager.isPressed(TouchZones.okKey))) {
                    choiceValues[0] = 0;
                    outsideLevel = true;
                    setState(28);
                }
                if (event == 2) {
                    clearScreen();
                    drawFontText(0, 0, currentMessage, 400, 240, 3);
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

	private static int loadStep;

	private static int quitLoadMode;

	private static int centerY;

	public static SoundManager display;

	private static int totalEntries;

	private static int currentLoadStage;

	private static int backLayerHeight;

	public static SoundManager primaryEffect;

	public static Unit secondUnit;

	private static int boxOpenMode; // dialog box opening: 0 grows the height, 1 the width, -1 done

	private static int boxOpenHeight;

	private static int boxOpenHeightStep;

	private static int boxOpenWidthStep;

	static SoundManager secondaryEffect;

	private static Sprite[] layerTilesets;

	private static byte[] slotFlags;

	private static SoundManager hudLayer;

	private static boolean camFollow;

	public static int backLayerWidth;

	private static boolean drawReady;

	private static int optionColumns;

	private static int optionRows;

	private static int[] itemIds2;

	private static int[] itemOrder;

	private static int halfWidth;

	private static int hudBottomEdge;

	private static int hudRightEdge;

	private static int halfHeight;

	static final boolean[] ladderTiles = new boolean[9];

	private static int[] levelIds = {0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static int[] levelCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1};

	private static int tileCacheSlot = -1;

	private static final int FLAG_DISABLED = 0x80000000;

	private static void loadStage(final int stage) {
		currentLoadStage = stage;
		switch (stage) {
		case 0:
			openPack("/10");
			mapWidths = (int[]) GameCanvas.readObject(0);
			gridBuffer = (int[]) GameCanvas.readObject(1);
			scoreBuffer = (int[]) GameCanvas.readObject(2);
			difficultyChances = (int[][]) GameCanvas.readObject(3);
			// turn each row of timings into running totals
			for (int row = 0; row < difficultyChances.length; row++) {
				for (int col = 0; col < difficultyChances[row].length; col++) {
					if (col > 0) {
						// Turns each row into running totals, so row [3, 5, 2] becomes [3, 8, 10]
						// and each value is the end of that step rather than its length. Column 0
						// is left as it is.
						difficultyChances[row][col] += difficultyChances[row][col - 1];
					}
				}
			}
			// Every stage that shows a status text clears it and releases the pack resources
			// before returning, so the next stage starts with nothing held.
			statusText = null;
			GameCanvas.releaseResources();
			Actor.initCaches();
			Camera.initBuffers();
			break;
		case 1:
			if (menuSprites == null) {
				menuSprites = new Sprite[3];
			}
			openPack("/9");
			if (ladderTiles[lastZoneType]) {
				menuSprites[0] = loadSprite(0, false);
				applySpriteOp(menuSprites[0], 0, 1, -1, -1);
				if (menuSprites[0].getFrameObject(0) == null) {
					// When the sprite has no data for frame 0, one pixel is read from its first
					// image into TileMap.pixelBuffer.
					menuSprites[0].getFirstImage(0, 0).getRGB(TileMap.pixelBuffer, 0, 1, 0, 0, 1, 1);
				}
				prerenderPalettes(menuSprites[0], 0);
			}
			menuSprites[1] = loadSprite(1, false);
			applySpriteOp(menuSprites[1], 1, 3, 0, 70);
			applySpriteOp(menuSprites[1], 2, 3, 0, 35);
			if (enabledModes[lastZoneType]) {
				menuSprites[2] = loadSprite(2, false);
				applySpriteOp(menuSprites[2], 0, 1, -1, -1);
				prerenderPalettes(menuSprites[2], 0);
			}
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 2:
			break;
		case 3: {
			if (layerTilesets == null) {
				layerTilesets = new Sprite[4];
			}
			openPack("/6");
			layerTilesets[1] = loadSprite(levelIds[lastZoneType], false);
			Sprite sprite = layerTilesets[1];
			int frame = levelCounts[lastZoneType] - 1;
			if (ladderTiles[lastZoneType]) {
				prerenderPalettes(sprite, -1);
			} else {
				prerenderPalettes(sprite, frame);
			}
			layerTilesets[1].setCurrentPalette(frame);
			if (zonesWithLayer3[lastZoneType]) {
				layerTilesets[3] = loadSprite(3, false);
				applySpriteOp(layerTilesets[3], 0, 0, -1, 102);
				prerenderPalettes(layerTilesets[3], -1);
			}
			statusText = null;
			GameCanvas.releaseResources();
			break;
		}
		case 4:
			SoundManager.initLayers(800, 480, 32, 32);
			openPack(levelPackNames[lastZoneType]);
			try {
				cameraViewWidth = 800;
				cameraViewHeight = 480;
				// Half of the 800 wide view is 400, which is positive, so this is toFixed(400).
				// centerY is toFixed(240) in the same way.
				centerX = (cameraViewWidth >> 1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(cameraViewWidth >> 1));
				centerY = (cameraViewHeight >> 1 < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(cameraViewHeight >> 1));
				SoundManager.loadLayer(1, GameCanvas.loadBytes(0), GameCanvas.loadBytes(1), GameCanvas.loadBytes(2), layerTilesets[1], 1, 16, 0, 0);
				SoundManager.setLayerScroll(1, 0, 0);
				int mapWidth = SoundManager.getLayerWidth(1);
				int mapHeight = SoundManager.getLayerHeight(1);
				SoundManager.loadLayer(2, GameCanvas.loadBytes(3), GameCanvas.loadBytes(4), GameCanvas.loadBytes(5), layerTilesets[2], -1, 16, 0, 0);
				if (zonesWithLayer3[lastZoneType]) {
					SoundManager.loadLayer(3, GameCanvas.loadBytes(6), GameCanvas.loadBytes(7), GameCanvas.loadBytes(8), layerTilesets[3], 1, 16, 0, 0);
					SoundManager.setLayerScroll(3, 0, 0);
				}
				backLayerWidth = SoundManager.getLayerWidth(2);
				backLayerHeight = SoundManager.getLayerHeight(2);
				// the collision grid (buildCollisionMap, isBitClear) is layer 2's size
				collisionWidth = backLayerWidth;
				collisionHeight = backLayerHeight;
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
			openPack(levelPackNames[lastZoneType]);
			hero = null;
			secondUnit = null;
			loadActors(GameCanvas.loadBytes(9));
			statusText = null;
			GameCanvas.releaseResources();
			break;
		case 6: {
			openPack(levelPackNames[lastZoneType]);
			byte[] data = GameCanvas.loadBytes(10);
			totalEntries = 0;
			short offset = 1;
			// header: slot count, then per slot a 16-bit id and its entry count
			slotCount = data[0] & 0xff;
			slotIds = new short[slotCount];
			groupSizes = frameSizes = new byte[slotCount];
			for (int slot = 0; slot < slotCount; slot++) {
				// Offsets are kept in shorts, so every entry must start within the first 32767
				// bytes of the resource.
				slotIds[slot] = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
				offset += 2;
				frameSizes[slot] = data[offset++];
				totalEntries += frameSizes[slot];
			}
			// One extra slot holds the end offset, so entry i covers trackOffsets[i] up to
			// trackOffsets[i + 1].
			trackOffsets = new short[totalEntries + 1];
			activeMask = new boolean[totalEntries];
			trackTicks = new int[totalEntries];
			entryTypes = new byte[totalEntries];
			entryFlags = new byte[totalEntries];
			bufferRow = new int[totalEntries];
			trackPositions = new int[totalEntries];
			trackEnds = new int[totalEntries];
			trackStepsX = new int[totalEntries];
			entityState = new int[totalEntries];
			trackStepsY = entityState; // the same array: stepScript reads it as the per-track y step
			entities = new Actor[totalEntries];
			entityRefs = new Actor[totalEntries];
			// The raw bytes are kept so entries can be read later at the recorded offsets.
			trackData = data;
			// record where each entry starts by skipping over its command stream
			int entry = 0;
			for (int slot = 0; slot < slotCount; slot++) {
				for (int frame = 0; frame < frameSizes[slot]; frame++) {
					trackOffsets[entry] = offset;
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
			trackOffsets[totalEntries] = offset;
			statusText = null;
			GameCanvas.releaseResources();
			break;
		}
		case 7:
			openPack("/7");
			Actor.loadImage(currentLoadStage - 7);
			break;
		case 42:
			statusText = null;
			GameCanvas.releaseResources();
			openPack("/8");
			Actor.loadUiImage(currentLoadStage - 42);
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
				GameCanvas.loadStringTables("/2", 1, 2 + lastZoneType);
			} catch (Exception e) {
			}
			selectedOption = -1;
			optionColumns = 4;
			optionRows = 5;
			autoSaveSlot = 0;
			setGameState(0);
			break;
		default:
			// Reads currentLoadStage, not stage. Values 8 to 41 load types 1 to 34, and 43 to 47 load
			// extras 1 to 5.
			if (currentLoadStage > 7 && currentLoadStage < 42) {
				Actor.loadImage(currentLoadStage - 7);
				break;
			}
			if (currentLoadStage > 42 && currentLoadStage < 48) {
				Actor.loadUiImage(currentLoadStage - 42);
			}
			break;
		}
	}

	private static void releaseSprite(final int idx) {
		sprites[idx] = null;
	}

	private static void resetEntry(final int idx) {
		activeMask[idx] = false;
		Actor del = entities[idx];
		if (del != null) {
			// The actor receives event 23 before its references are dropped.
			del.onScriptEvent(23, -1, -1);
		}
		entities[idx] = null;
		entityRefs[idx] = null;
	}

	private static void setGameState(final int state) {
		// previousGameState keeps the state being left, except when the new state is 3.
		if (state != 3) {
			previousGameState = gameState;
		}

		switch (state) {
		case 2:
			backdrop.onScriptEvent(22, -1, -1);
			Camera.setLetterboxMode(0);
			break;

		case 15:
			selectedOption = 6;
			optionColumns = 12;
			optionRows = 12;
			fillLoadingBackground = false;
			hero.clearControls();
			break;
		default:
			break;
		}

		if (state == 2) {
			// Only state 2 sets input mode 0x06. Every other state resets input.
			InputManager.armHold(0x06);
		} else {
			InputManager.resetHoldTimer();
		}

		// Set last, so the switch above still sees the previous gameState.
		gameState = state;
	}

	private static void setLevel(final int level) {
		lastZoneType = level;
		switch (level) {
		// Levels 2 and 3 give 1, levels 5 and 7 give 2, and every other level gives 0.
		case 2:
		case 3: {
			levelSpriteStage = 1;
			break;
		}
		case 5:
		case 7: {
			levelSpriteStage = 2;
			break;
		}
		default: {
			levelSpriteStage = 0;
			break;
		}
		}
	}

	private static void loadSounds() {
		GameCanvas.loadUtf8Table("/0");
		try {
			SoundManager.initPlayers(37);
			SoundManager.resetVolume(100);
			GameCanvas.loadResource("/20");
			// All 37 sound slots are checked. Any slot that did not load is flagged, and each
			// flagged slot is then loaded in order.
			for (int i = 0; i < 37; i++) {
				if (!SoundManager.hasSound(i)) {
					soundRequests[i] = 1;
				}
			}
			for (int slot = findNextSlot(0); slot != -1; slot = findNextSlot(slot + 1)) {
				prepareSlot(slot);
			}
		} catch (Exception e) {
		}
	}

	private static void setCameraOffset(final int placement) {
		// Each placement puts the target at a different point of the view. toFixed(400) and
		// toFixed(240) are half of the 800 by 480 view.
		switch (placement) {
		case 0:
			facingViewX = cameraTarget.posX - GameCanvas.toFixed(400);
			facingViewY = cameraTarget.posY - halfHeight;
			break;
		case 1:
			facingViewX = cameraTarget.posX - halfWidth;
			facingViewY = cameraTarget.posY - halfHeight;
			break;
		case 2:
			facingViewX = cameraTarget.posX - halfWidth;
			facingViewY = cameraTarget.posY - Layout.FIXED_240;
			break;
		case 3:
			facingViewX = cameraTarget.posX - halfWidth;
			facingViewY = cameraTarget.posY - hudRightEdge;
			break;
		case 4:
			facingViewX = cameraTarget.posX - GameCanvas.toFixed(400);
			facingViewY = cameraTarget.posY - hudRightEdge;
			break;
		case 5:
			facingViewX = cameraTarget.posX - hudBottomEdge;
			facingViewY = cameraTarget.posY - hudRightEdge;
			break;
		case 6:
			facingViewX = cameraTarget.posX - hudBottomEdge;
			facingViewY = cameraTarget.posY - Layout.FIXED_240;
			break;
		case 7:
			facingViewX = cameraTarget.posX - hudBottomEdge;
			facingViewY = cameraTarget.posY - halfHeight;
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
			openPack("/7");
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

	private static void startBoxOpening(final int id) {
		boxOpenMode = id;
		switch (id) {
		case 0: {
			boxOpenHeight = 0;
			boxOpenHeightStep = 150;
			break;
		}
		case 1: {
			boxOpenWidth = 0;
			boxOpenWidthStep = 150;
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
			trackOffsets = null;
			activeMask = null;
			trackTicks = null;
			entryTypes = null;
			entryFlags = null;
			bufferRow = null;
			trackPositions = null;
			trackEnds = null;
			trackStepsX = null;
			entityState = null;
			entities = null;
			entityRefs = null;
			trackData = null;
			totalEntries = slotCount = 0;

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
		if (tileCacheSlot == -1) {
			tileImages = new Image[4];
			tileCacheEntries = new int[4][2];
			tileCacheSlot = 0;
		}
		boolean match = false;
		// The search stops at a slot holding this color, at the first slot whose countdown is 0,
		// or at the last slot, which is then reused.
		for (tileCacheSlot = 0; tileCacheSlot < tileCacheEntries.length; tileCacheSlot++) {
			if (tileCacheEntries[tileCacheSlot][1] == color) {
				match = true;
				break;
			}
			if (tileCacheSlot == tileCacheEntries.length - 1 || tileCacheEntries[tileCacheSlot][0] == 0) {
				break;
			}
		}
		if (!match || tileImages[tileCacheSlot] == null) {
			// 100 × 64 = 6400 pixels, all in one color.
			int[] colors = new int[6400];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = color;
			}
			tileImages[tileCacheSlot] = Camera.createRotatedImage(colors, 100, 64, true);
			tileCacheEntries[tileCacheSlot][1] = color;
		}
		// Using a slot always restarts its countdown at 4.
		tileCacheEntries[tileCacheSlot][0] = 4;
	}

	private static void clearCache() {
		Actor.releaseCaches();
		Unit.effectSprite = null;
		display = null;
	}

	private static void resumeMusic(final int i) {
		if (soundEnabled) {
			SoundManager.resumeChannel(0);
		}
	}

	private static void releaseSprites() {
		int i;

		if (layerTilesets != null) {
			for (i = 0; i < 4; i++) {
				if (layerTilesets[i] != null) {
					layerTilesets[i].clearAllData();
					layerTilesets[i] = null;
				}
				// The layer is reset for all four indexes, even where no sprite was held.
				SoundManager.initLayer(i);
			}
		}
		layerTilesets = null;
		if (menuSprites != null) {
			for (i = 0; i < 3; i++) {
				if (menuSprites[i] != null) {
					menuSprites[i].clearAllData();
					menuSprites[i] = null;
				}
			}
		}
		menuSprites = null;
		// Load mode 3 falls back to mode 1, with no load stage current.
		if (loadMode == 3) {
			loadMode = 1;
			currentLoadStage = -1;
		}
	}

	private static void startRound(final int nextLevel) {
		// Clamped so the index stays below itemTotal.
		pendingLevel = Math.min(nextLevel, itemTotal - 1);
		loadTargetState = 18;
		pendingLoadMode = 1;
		helpOpen = false;
		resumePending = false;
		savedVehicleId = 0;
		setState(isLastIndex() ? 20 : 5);
	}

	private static void ensureSprite() {
		if (sprites[0] == null) {
			openPack("/4");
			sprites[0] = loadSprite(0, true);
			statusText = null;
			GameCanvas.releaseResources();
		}
	}

	private static void drawHint(final int hintY) {
		// The hint is drawn when frameCount % 15 is 8 to 14, which is 7 frames out of every 15.
		if (GameCanvas.frameCount % 15 > 7) {
			drawFontText(0, 1, getString(19), 400, hintY, 17);
		}
	}

	private static void updateSelection() {
		int m = GameCanvas.min(itemCount, visibleCount);
		if (screenState == 15 && unlockedDifficulty < 1) {
			// Only two items accept taps in this case, whatever the list holds.
			m = 2;
		}
		for (int i = 0; i < m; i++) {
			if (InputManager.wasSlotReleased(i)) {
				cursorIndex = scrollOffset + i;
			}
		}
		if (isActionJustPressed(0) || (itemCount > 3 && InputManager.wasReleased(scrollArrowZones[0]))) {
			playEventSound(0, 21, false);
			if ((cursorIndex = (cursorIndex - 1)) < 0) {
				cursorIndex = itemCount - 1;
				scrollOffset = GameCanvas.max(0, itemCount - visibleCount);
			}
			// An item with the top bit set is passed over by one further step, which can move the
			// index below 0. The wrap check below handles that.
			if ((itemIds[cursorIndex] & FLAG_DISABLED) == FLAG_DISABLED) {
				cursorIndex--;
			}
			if (cursorIndex < scrollOffset) {
				scrollOffset--;
			}
			if (cursorIndex < 0) {
				cursorIndex = (itemCount - 1);
				scrollOffset = GameCanvas.max(0, itemCount - visibleCount);
			}
		} else if ((isActionJustPressed(1) || (itemCount > 3 && InputManager.wasReleased(scrollArrowZones[1])))) {
			playEventSound(0, 21, false);
			if ((++cursorIndex) == itemCount) {
				cursorIndex = 0;
				scrollOffset = 0;
			}
			// Skipping a flagged item can reach itemCount, so the wrap is checked again after it.
			if ((itemIds[cursorIndex] & FLAG_DISABLED) == FLAG_DISABLED) {
				cursorIndex++;
			}
			if (cursorIndex > scrollOffset + visibleCount - 1) {
				scrollOffset++;
			}
			if (cursorIndex == itemCount) {
				cursorIndex = 0;
				scrollOffset = 0;
			}
		}
		if (((m = (InputManager.findReleasedSlot()))) >= 0
				&& ((itemIds[m + scrollOffset] & FLAG_DISABLED) != FLAG_DISABLED)) {
			cursorIndex = m + scrollOffset;
		}
		// Set after the selection is updated, so drawing uses the new index.
		drawReady = true;
	}
    static int pushX;
    static int pushY;
    static int sceneCounter;
    static int sceneValue;
    private static boolean pendingFlag;
    private static int transitionStep;
    private static int[] tableValues;
    private static int[] extraValues;
    private static int storedIndex;
    private static int storedCount;
    private static int storedState;
    private static boolean storedFlag;
    private static int storedOffset;
    private static int storedLimit;
    private static boolean optionFlag;
    private static int returnMode;
    private static boolean skipToEnd;
    private static boolean challengeSucceeded;
    private static boolean challengeFailed;
    private static boolean targetInRange;
    private static boolean sceneFlag;
    private static boolean displayFlag;
    private static int tickAccumulator;
    private static int respawnTicks;
    private static boolean messageActive;
    public static Actor viewport;
    private static int ambientTimer;
    private static int respawnX;
    private static boolean debugOption3;
    private static int respawnY;
    private static boolean debugOption4;
    private static int respawnDirection;
    private static boolean debugOption5;
    private static int eventDelay;
    private static boolean debugOption6;
    private static int eventParam;
    private static boolean debugKillPlayer;
    private static int entryType;
    private static boolean debugTriggerEvent;
    private static boolean debugOption9;
    private static boolean showProfiler;
    private static boolean resetProfile;
    private static int quitTargetState;
    private static int quitLoadingStyle;
    private static int pendingCommand;
    private static int pendingCommandType;
    private static int controlStage;
    private static int collectedCount;
    private static int challengeHits;
    private static int challengeStage;
    private static int challengeTicks;
    private static Sprite overlaySprite;
    public static boolean overlayActive;
    private static int highlightedKey;
    static SoundManager challengeAnimation;
    public static boolean forceTransition;
    private static long lastUpdateTime;
    private static long profileFrames;
    private static String pendingMessage;
    static boolean loadingFlag;
    private static byte[] levelBytes;
    private static int[][] levelGrid;
    private static SoundManager challengeIndicator;
    private static SoundManager effectAnimation;
    private static SoundManager cursorAnimation;
    public static boolean debugOption1;
    public static boolean debugOption0;
    public static int mode;
    public static boolean debugOption2;
    private static int[] valuePool;
    public static int selectedSlot;
    private static boolean ready;
    private static boolean transitionFlag;
    static int areaType;
    public static int originX;
    public static int originY;
    private static boolean respawnDone;
    private static boolean fadeActive;
    private static int[] challengeKeys;
    private static int inputDelay = 0;
    private static boolean skipDraw = false;
    public static int eventCount = 0;
    static int[] tempValues = new int[4];
    public static int waitCount = 0;
    private static int waitTicks = 0;
    public static int fadeState;
    private static int fadeSpeed;
    private static int fadeSteps;
    private static boolean hideControls;
    private static boolean menuRequested;
    private static int[] menuCursor = choiceValues;
    private static int[] menuHistory;
    private static int respawnTimer;
    private static int challengeTimeLimit = 60;
    private static int successScene;
    private static int failureScene;
    private static int markerMargin;
    private static int markerRange;
    private static int markerX;
    private static int markerY;
    private static SoundManager markerArrow;
    private static int skipTarget;
    private static boolean debugMenuEnabled;
    private static String[] debugOptionNames = {"OPTION 0", "OPTION 1", "OPTION 2", "OPTION 3", "OPTION 4", "OPTION 5", "OPTION 6", "KILL PLAYER", "EVENT 175", "OPTION 9", "PROFILER", "RESET PROFILER"};
    private static int[] debugValues;
    private static int debugCursor;
    private static String[] profileLabels = {"0: ", "1: ", "2: ", "3: ", "4: ", "5: ", "6: ", "7: "};
    private static long[] profileTimes;
    private static long[] profileMax;
    private static int padAnchorY = GameConfig.padY + 118;
    private static boolean highlightActive;
    private static boolean controlsVisible;

    // Per-level state a fresh entry into play starts without: objectives (a resumed checkpoint
    // keeps its own), script group, messages.
    private static void clearLevelState() {
        for (int i = 0; i < objectiveTable.length && !resumePending; i++) {
            objectiveTable[i][1] = 0;
        }
        activeCount = 0;
        skipToEnd = false;
        messageActive = false;
        pendingMessage = null;
        textBoxStyle = -1;
    }

    // Before a reload of the level: every script track stops with the actors it drives. The
    // reload restores the checkpoint when fromCheckpoint is set (restartLevel reads helpOpen).
    private static void clearLevel(boolean fromCheckpoint) {
        for (int i = 0; i < totalEntries; i++) {
            resetEntry(i);
        }
        clearLevelState();
        helpOpen = fromCheckpoint;
    }

    // Step 10 of the fade, the screen black: "continue" after dying starts the level again, from
    // the checkpoint if one was taken.
    private static void applyTransition() {
        clearLevel(snapshotTaken);
        restartLevel();
        setGameState(0);
    }

    // Entering the pause menu stops the world.
    private static void pauseWorld() {
        paused = true;
    }

    // The debug menu shows the current flags, cursor on the first.
    private static void openDebugMenu() {
        debugValues = new int[] {debugOption0 ? 1 : 0, debugOption1 ? 1 : 0, debugOption2 ? 1 : 0, debugOption3 ? 1 : 0,
                debugOption4 ? 1 : 0, debugOption5 ? 1 : 0, debugOption6 ? 1 : 0, 0, 0, debugOption9 ? 1 : 0,
                showProfiler ? 1 : 0, 0};
        debugCursor = 0;
        optionLabels = debugOptionNames;
        optionValues = debugValues;
        optionsVisible = true;
    }

    // phase 0 enters the screen, phase 1 updates it, phase 2 draws it
    private void handleGameplay(int phase) {
        if (phase == 0) {
            quitLoadMode = 4;
            // Entry types 11 and 23 restore the saved state. Every other entry resets counters and
            // level state, then starts a fade-in of 12 steps at speed 12.
            if (previousState != 11 && previousState != 23) {
                fadeState = 5;
                fadeSpeed = 12;
                fadeSteps = 12;
                transitionStep = 0;
                Camera.reset();
                sceneCounter = 0;
                elapsedMs = 0L;
                collectedCount = 0;
                sceneValue = 0;
                clearLevelState();
                boxColor = -1811939328;
                setAlternateMode(false);
            } else {
                // back from the pause menu: play goes on where it was (restoreCheckpoint() is the
                // checkpoint restore, which would move the hero back to the checkpoint)
            }
            // Entering in mode 13 keeps the current paused value. The challenge clears it when it
            // finishes.
            if (gameState != 13) {
                paused = false;
            }
            exitRequested = false;
            // Only area type 1 starts the ambient countdown. A value of 0 keeps the ambient sound
            // off, because the timer is only checked while above zero.
            if (areaType == 1) {
                ambientTimer = 40;
            } else {
                ambientTimer = 0;
            }
            // Input is reset so that keys held when the screen is entered do not act on its first
            // update.
            InputManager.resetHoldTimer();
            InputManager.clearTouchState();
        }
        if (phase == 1) {
            // The controls are hidden in modes 2, 1 and 14, during a fade, at control stage 5 with a
            // text box up, and while a present player or partner has no health left. An absent actor
            // does not hide them.
            if (gameState != 2 && gameState != 1 && gameState != 14 && (!isTextBoxShown() || controlStage != 5) && fadeState == -1
                    && (hero == null || hero.health > 0) && (Unit.partner == null || Unit.partner.health > 0)) {
                controlsVisible = true;
            } else {
                controlsVisible = false;
            }
            // the shared dialog's result (dialogClosed, currentItem, dialogAnswer) is kept for this frame
            if (dialogClosed) {
                dialogClosed = false;
                menuRequested = currentItem != -1; // a message (showMessage) has no answer
                pendingCommand = currentItem;
                pendingCommandType = dialogAnswer;
            }
            if (menuRequested) {
                menuRequested = false;
                // The request is used up on its first frame. A type 1 request with command 59
                // starts a transition at step 1. Other type 1 commands are dropped, and any other
                // type opens menu 5.
                if (pendingCommandType == 1) {
                    switch (pendingCommand) {
                        case 59:
                            transitionStep = 1;
                            return;
                        default:
                            return;
                    }
                }
                choiceValues[0] = 0;
                quitLoadingStyle = 3;
                quitLoadMode = 2;
                quitTargetState = 7;
                overlayActive = false;
                // to the main menu through the loading screen: tip look 3, load mode 2, state 7 (as pause › quit does)
                loadingStyle = quitLoadingStyle;
                pendingLoadMode = quitLoadMode;
                loadTargetState = quitTargetState;
                setState(5);
                return;
            }
            if (gameState == 2) {
                setSoftKeys(-1, 5, false);
            } else {
                setSoftKeys(-1, -1, false);
            }
            if (inputDelay > 0) {
                inputDelay--;
            }
            // A tutorial highlight clears once its button or key is pressed in play.
            if (highlightActive && gameState == 0 && (isHighlightedButtonPressed() || isKeyDown(highlightKey))) {
                clearHighlight();
                applyHighlight(false);
            }
            // The pause menu in the else branch opens only when every condition here is false.
            // That means no mode 2 or 14, no text box, exit, message, fade or overlay. It also
            // needs a pause press (key 6, or a PAUSE release while the controls are visible) with
            // inputDelay at 0, or a pointer device while not paused. Any other frame runs the
            // normal update instead.
            if ((!isKeyPressed(6) && (!InputManager.wasReleased(KeyCodes.PAUSE) || !controlsVisible) || inputDelay > 0) && (!GameCanvas.wasHidden || paused) || gameState == 2 || gameState == 14
                    || isTextBoxShown() && isTextBoxBlocking() || isTextBoxShown() || exitRequested || messageActive || fadeState != -1 || overlayActive) {
                // A blocking text box skips the whole world update. The camera, input and
                // transition steps below still run.
                if (!isTextBoxShown() || !isTextBoxBlocking()) {
                    // The draw phase sets resetProfile on every tenth profiled frame, and that
                    // zeroes the per-section times here. The peaks in profileMax are kept.
                    if (resetProfile) {
                        profileTimes = new long[8];
                    }
                    boolean ticked = false;
                    elapsedMs += GameCanvas.frameDelta;
                    tickAccumulator += GameCanvas.frameDelta;
                    // Accumulated frame time gives one world tick per 66 ms, and the remainder
                    // carries over. Deltas of 70 and 70 tick twice and leave 8. A single 140 ms
                    // frame still ticks only once, because the modulo drops the second 66.
                    if (tickAccumulator >= 66) {
                        tickAccumulator %= 66;
                        ticked = true;
                    }
                    // An open message stops all mode updates until key 4 or CONFIRM closes it.
                    if (messageActive) {
                        if (isKeyPressed(4) || InputManager.wasReleased(KeyCodes.CONFIRM)) {
                            pendingMessage = null;
                            messageActive = false;
                        }
                    } else {
                        switch (gameState) {
                            case 0:
                                if (ticked) {
                                    stepWorld();
                                }
                                Unit.readPresses();
                                // Taps are cleared every frame in this mode, so they are not
                                // queued up between 66 ms ticks.
                                InputManager.clearTouchState();
                                break;
                            case 2:
                                if (ticked) {
                                    // Actor input is unlocked before every scripted tick, so a
                                    // script step can lock it again for the rest of that tick.
                                    Actor.inputLocked = false;
                                    stepWorld();
                                    if (skipToEnd) {
                                        // This loop only ends when checkAllEntries() turns true.
                                        // Each pass also runs the background tracks; skipTarget,
                                        // cleared before each pass, is read nowhere.
                                        while (!checkAllEntries()) {
                                            skipTarget = -1;
                                            runScript();
                                        }
                                        endScript();
                                        skipToEnd = false;
                                        break;
                                    }
                                    if (checkAllEntries()) {
                                        endScript();
                                    }
                                    if (messageActive) {
                                        // A message with no text is closed at once rather than
                                        // shown.
                                        if (pendingMessage != null) {
                                            showMessage(pendingMessage);
                                            break;
                                        }
                                        messageActive = false;
                                    }
                                }
                                break;
                            case 7:
                            case 8:
                                waitTicks++;
                                // waitTicks counts frames, not ticks. The wait also ends once the
                                // count passes 450 even if waitCount is not yet zero.
                                if (waitCount == 0 || waitTicks > 450) {
                                    waitCount = 0;
                                    waitTicks = 0;
                                    setGameState(previousGameState);
                                }
                                if (ticked) {
                                    stepWorld();
                                }
                                Unit.readPresses();
                                break;
                            case 13: {
                                // timed button challenge
                                challengeAnimation.setPosition(GameConfig.challengeX, GameConfig.challengeY);
                                boolean finished = false;
                                if (!challengeFailed) {
                                    // The post-increment compares the old count, so the challenge
                                    // gets exactly challengeTimeLimit updates before it fails on
                                    // time. The time is counted in frames, not in 66 ms ticks.
                                    if (challengeTicks++ < challengeTimeLimit) {
                                        // Hits are checked before this frame's input. Success is
                                        // therefore declared one update after the third hit, not
                                        // on the same frame.
                                        if (challengeHits >= 3) {
                                            challengeSucceeded = true;
                                            finished = true;
                                        } else {
                                            switch (challengeStage) {
                                                case 0:
                                                    if (InputManager.isPressed(KeyCodes.ACTION)) {
                                                        if (InputManager.isPressed(KeyCodes.ACTION)) {
                                                            challengeIndicator.playSequence(1);
                                                            challengeHits++;
                                                            challengeFailed = false;
                                                        } else {
                                                            challengeIndicator.playSequence(2);
                                                            challengeFailed = true;
                                                        }
                                                        if (challengeHits >= 3) {
                                                            challengeStage = 1;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    if (challengeAnimation.isFinished()) {
                                                        nextChallengeKey();
                                                        challengeStage = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        challengeSucceeded = false;
                                        finished = true;
                                    }
                                } else {
                                    challengeSucceeded = false;
                                    finished = true;
                                }
                                // Keys are cleared on every challenge frame, so a press cannot
                                // carry over into the next frame or into the mode restored after
                                // the challenge.
                                GameCanvas.clearKeys();
                                if (finished) {
                                    if (encounterTarget != null && (encounterTarget.kind == 18 || encounterTarget.kind == 22)) {
                                        hero.setFrameAndApply(89, 1);
                                        hero.recoveryTime = 153;
                                        if (encounterTarget.knockback != null) {
                                            // A negated value shifted right rounds toward negative
                                            // infinity, so a knockback of 5 gives -3 and one of -5
                                            // gives 2. The push is always opposite to the target's
                                            // knockback and about half its size.
                                            pushX = -encounterTarget.knockback[0] >> 1;
                                            pushY = -encounterTarget.knockback[1] >> 1;
                                        }
                                        if (!challengeSucceeded) {
                                            hero.health -= hero.stats[33] / 20;
                                        }
                                    }
                                    if (encounterTarget != null && encounterTarget.kind == 42) {
                                        if (challengeSucceeded) {
                                            pushX = 0;
                                            pushY = 0;
                                            // Success needs at least three hits, so the index is
                                            // at least 2 and the last key entered picks the throw.
                                            // Keys 8, 10, 12 and 14 set directions 0, 6, 2 and 4,
                                            // each with a push of six scaled units. Any other key
                                            // leaves the push at zero.
                                            switch (challengeKeys[challengeHits - 1]) {
                                                case 8:
                                                    hero.direction = 0;
                                                    hero.setFrameAndApply(84, 1);
                                                    pushY = -GameCanvas.toFixed(6);
                                                    break;
                                                case 10:
                                                    hero.direction = 6;
                                                    hero.setFrameAndApply(85, 1);
                                                    pushX = -GameCanvas.toFixed(6);
                                                    break;
                                                case 12:
                                                    hero.direction = 2;
                                                    hero.setFrameAndApply(85, 1);
                                                    pushX = GameCanvas.toFixed(6);
                                                    break;
                                                case 14:
                                                    hero.direction = 4;
                                                    hero.setFrameAndApply(86, 1);
                                                    pushY = GameCanvas.toFixed(6);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            hero.recoveryTime = 153;
                                            encounterTarget.setState(1);
                                        } else {
                                            encounterTarget.setState(1);
                                            hero.damage(hero.maxHealth / 3, 12);
                                        }
                                    }
                                    // Only a type 30 target moves on to a success or failure
                                    // scene. Any other target, or none, returns to the mode saved
                                    // in previousGameState.
                                    if (encounterTarget != null && encounterTarget.kind == 30) {
                                        if (challengeSucceeded) {
                                            endScript();
                                            startCutscene(successScene);
                                        } else {
                                            endScript();
                                            startCutscene(failureScene);
                                        }
                                    } else {
                                        setGameState(previousGameState);
                                    }
                                    paused = false;
                                    closeChallenge();
                                }
                                break;
                            }
                            case 14:
                                // debug menu
                                if (debugMenuEnabled) {
                                    boolean changed = false;
                                    if (!isKeyPressed(6) && !GameCanvas.isKeyJustPressed(16) && !InputManager.wasReleased(KeyCodes.DEBUG)) {
                                        if (!isKeyPressed(5) && !isKeyPressed(4) && !InputManager.wasReleased(KeyCodes.DEBUG_OK)) {
                                            if (!isKeyPressed(0) && !InputManager.wasReleased(KeyCodes.DEBUG_UP)) {
                                                if (!isKeyPressed(1) && !InputManager.wasReleased(KeyCodes.DEBUG_DOWN)) {
                                                    if (!isKeyPressed(2) && !InputManager.wasReleased(KeyCodes.DEBUG_LEFT)) {
                                                        if (isKeyPressed(3) || InputManager.wasReleased(KeyCodes.DEBUG_RIGHT)) {
                                                            debugValues[debugCursor]++;
                                                            changed = true;
                                                        }
                                                    } else {
                                                        debugValues[debugCursor]--;
                                                        changed = true;
                                                    }
                                                } else {
                                                    // Adding the length before the modulo keeps the
                                                    // result non-negative when moving up from entry 0,
                                                    // so the cursor wraps to the last entry.
                                                    debugCursor = (debugCursor + 1 + debugOptionNames.length) % debugOptionNames.length;
                                                }
                                            } else {
                                                debugCursor = (debugCursor - 1 + debugOptionNames.length) % debugOptionNames.length;
                                            }
                                        } else {
                                            debugOption0 = debugValues[0] > 0;
                                            debugOption1 = debugValues[1] > 0;
                                            debugOption2 = debugValues[2] > 0;
                                            debugOption3 = debugValues[3] > 0;
                                            debugOption4 = debugValues[4] > 0;
                                            debugOption5 = debugValues[5] > 0;
                                            debugOption6 = debugValues[6] > 0;
                                            debugKillPlayer = debugValues[7] > 0;
                                            debugTriggerEvent = debugValues[8] > 0;
                                            debugOption9 = debugValues[9] > 0;
                                            showProfiler = debugValues[10] > 0;
                                            if (debugKillPlayer) {
                                                // Only one actor is killed: the partner when it is
                                                // active, otherwise the mount while riding,
                                                // otherwise the player. This flag and the event flag
                                                // below reset at once, so each confirm acts only
                                                // once.
                                                if (isPartnerActive()) {
                                                    Unit.partner.health = 0;
                                                    Unit.partner.dead = true;
                                                } else if (isDrivingLevel()) {
                                                    Unit.mountedVehicle.health = 0;
                                                    Unit.mountedVehicle.dead = true;
                                                } else {
                                                    hero.health = 0;
                                                    hero.dead = true;
                                                }
                                                debugKillPlayer = false;
                                            }
                                            if (debugTriggerEvent) {
                                                dispatchCommand(175, -1, -1, -1, -1);
                                                debugTriggerEvent = false;
                                            }
                                            // Option 11 resets the profiler once and then sets
                                            // itself back to 0.
                                            if (debugValues[11] > 0) {
                                                profileTimes = new long[8];
                                                profileMax = new long[8];
                                                profileFrames = 0L;
                                                debugValues[11] = 0;
                                            }
                                            GameCanvas.clearKeys();
                                        }
                                    } else {
                                        paused = false;
                                        setGameState(previousGameState);
                                        GameCanvas.clearKeys();
                                        InputManager.resetHoldTimer();
                                    }
                                    if (changed) {
                                        // This keeps every debug value at 0 or 1. Stepping down
                                        // from 0 gives -1, and (-1 + 2) % 2 is 1. Stepping up from
                                        // 1 gives 2, which wraps to 0.
                                        debugValues[debugCursor] = (debugValues[debugCursor] + 2) % 2;
                                    }
                                }
                                break;
                            case 15:
                                // respawn sequence
                                if (fadeState == -1) {
                                    if (respawnDone) {
                                        setGameState(previousGameState);
                                        respawnDone = false;
                                        break;
                                    }
                                    fadeState = 1;
                                    respawnTicks = 0;
                                    hero.setPosition(respawnX, respawnY);
                                    hero.direction = respawnDirection;
                                    hero.resetAction(0, -1);
                                    respawnTimer = 0;
                                    break;
                                }
                                if (fadeState == 1) {
                                    // The post-increment means the fade-in starts on the ninth
                                    // frame counted here. respawnDone then returns to the saved
                                    // mode once that fade is over.
                                    if (respawnTicks++ >= 8) {
                                        fadeState = 5;
                                        fadeSpeed = 12;
                                        fadeSteps = 12;
                                        respawnDone = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // The debug menu can be opened from any mode except itself. It pauses play
                        // and returns to the mode saved in previousGameState when closed.
                        if (gameState != 14 && (GameCanvas.isKeyJustPressed(16) || InputManager.wasReleased(KeyCodes.DEBUG)) && debugMenuEnabled) {
                            paused = true;
                            openDebugMenu();
                            setGameState(14);
                        }
                        // This cap applies only to readers of frameDelta later in this frame. The
                        // play time and tick accumulator above already took the full value.
                        if (gameState == 2 && GameCanvas.frameDelta > Layout.MAX_FRAME_DELTA) {
                            GameCanvas.frameDelta = Layout.MAX_FRAME_DELTA;
                        }
                        // Both flags are cleared before the script and entities run, so only this
                        // frame's updates can set them. canInteract is read in the draw phase to
                        // show the interact button.
                        Actor.collided = false;
                        Actor.canInteract = false;
                        lastUpdateTime = System.currentTimeMillis();
                        runScript();
                        accumulateTime(4);
                        if (!paused) {
                            Actor.rebuildVisibleList();
                        }
                        // keep the target marker inside the visible area
                        if (markerX >= 0 && markerY >= 0 && markerArrow != null) {
                            int sideX = 0;
                            int sideY = 0;
                            int clampedY;
                            // The visible area is 800 by 480 unscaled units from the viewport
                            // origin. A marker outside it is pulled in by markerMargin, and the
                            // side it left by is recorded so the arrow frame can point that way.
                            // Frame 12 is used when the marker is on screen.
                            if (markerY < viewport.posY) {
                                clampedY = viewport.posY + markerMargin;
                                sideY = -1;
                            } else if (markerY > viewport.posY + Layout.FIXED_480) {
                                clampedY = viewport.posY + Layout.FIXED_480 - markerMargin;
                                sideY = 1;
                            } else {
                                clampedY = markerY;
                            }
                            int clampedX;
                            if (markerX < viewport.posX) {
                                clampedX = viewport.posX + markerMargin;
                                sideX = -1;
                            } else if (markerX > viewport.posX + GameCanvas.toFixed(800)) {
                                clampedX = viewport.posX + GameCanvas.toFixed(800) - markerMargin;
                                sideX = 1;
                            } else {
                                clampedX = markerX;
                            }
                            int frame = 0;
                            if (sideX == -1) {
                                if (sideY == -1) {
                                    frame = 8;
                                } else if (sideY == 0) {
                                    frame = 5;
                                } else if (sideY == 1) {
                                    frame = 9;
                                }
                            } else if (sideX == 0) {
                                if (sideY == -1) {
                                    frame = 2;
                                } else if (sideY == 0) {
                                    frame = 12;
                                } else if (sideY == 1) {
                                    frame = 4;
                                }
                            } else if (sideX == 1) {
                                if (sideY == -1) {
                                    frame = 6;
                                } else if (sideY == 0) {
                                    frame = 3;
                                } else if (sideY == 1) {
                                    frame = 7;
                                }
                            }
                            markerArrow.setSequence(frame, -1);
                            // The offset is unscaled as an absolute value and the sign is put back
                            // afterwards. This gives screen coordinates relative to the viewport
                            // on both sides of zero.
                            markerArrow.setPosition((clampedX - viewport.posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(clampedX - viewport.posX)),
                                    (clampedY - viewport.posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(clampedY - viewport.posY)));
                            // Range is measured to the unclamped marker, so the result does not
                            // depend on where the arrow is drawn.
                            targetInRange = approxDistance(hero.posX - markerX, hero.posY - markerY) < markerRange;
                        }
                        if (ambientTimer > 0) {
                            // Every 40 frames, a random value below 20 plays the ambient sound,
                            // and the timer starts again.
                            if (--ambientTimer == 0) {
                                if (GameCanvas.randomRange(0, 100) < 20) {
                                    playEventSound(0, 12, false);
                                }
                                ambientTimer = 40;
                            }
                        }
                        // The countdown only runs while the player is on the ground. Event 100
                        // therefore fires once, on the first grounded update that brings
                        // eventDelay to 0.
                        if (hero != null && hero.isOnGround() && eventDelay > 0) {
                            if (--eventDelay == 0) {
                                dispatchCommand(100, 0, eventParam, -1, -1);
                            }
                        }
                        Camera.update();
                    }
                }
                // These run on every update frame, including blocked and paused ones, so fades,
                // camera shake and transitions keep moving.
                Camera.updateShake();
                Camera.apply();
                InputManager.updatePress();
                // The transition runs as a per-frame state machine. Step 1 starts fade 6, and step
                // 2 waits for that fade to end. Steps 3 to 9 just count up, seven frames in all.
                // Step 10 applies the transition and starts fade 5, and step 11 waits for it to
                // finish and clears the step. forceTransition with step 0 falls into the last
                // branch, so it starts the sequence at 1.
                if (transitionStep > 0 || forceTransition) {
                    if (transitionStep == 1) {
                        fadeState = 6;
                        fadeSpeed = 12;
                        fadeSteps = 12;
                        transitionStep = 2;
                        Actor.inputLocked = false;
                        fadeActive = false;
                    } else if (transitionStep == 2) {
                        if (fadeState == -1) {
                            fadeState = 1;
                            transitionStep++;
                        }
                    } else if (transitionStep == 10) {
                        applyTransition();
                        fadeState = 5;
                        fadeSpeed = 12;
                        fadeSteps = 12;
                        transitionStep++;
                    } else if (transitionStep == 11) {
                        if (fadeState == -1) {
                            transitionStep = 0;
                            Actor.transitioning = false;
                        }
                    } else {
                        transitionStep++;
                    }
                }
            } else {
                paused = true;
                GameCanvas.clearKeys();
                choiceValues[3] = 0;
                setState(11);
            }
        }
        if (phase == 2) {
            // Skipping draws one frame only. In riding mode the animations are still refreshed so
            // they stay in step.
            if (skipDraw) {
                skipDraw = false;
                if (isDrivingLevel()) {
                    SoundManager.updateLayerBuffer(1);
                }
            } else {
                renderFrame();
                // The exit menu opens only after any fade has finished.
                if (exitRequested && fadeState == -1) {
                    setState(25);
                }
                if (showProfiler) {
                    Graphics graphics = GameCanvas.graphics;
                    for (int i = 0; i < 8; i++) {
                        // Peaks are kept across resets, and only the per-frame times are cleared.
                        profileMax[i] = Math.max(profileMax[i], profileTimes[i]);
                    }
                    resetProfile = ++profileFrames % 10L == 0L;
                    Sprite font = fontSprites[1];
                    int lineY = 10;
                    graphics.setColor(0);
                    graphics.fillRect(0, 10, 800, 270);
                    for (int i = 0; i < 8; i++) {
                        font.drawString(graphics, "MAX: " + profileMax[i], 0, lineY, 0);
                        font.drawString(graphics, profileLabels[i] + profileTimes[i], 400, lineY, 0);
                        lineY += 30;
                    }
                    font.drawString(graphics, "DESC: " + null, 0, lineY, 0);
                }
                if (debugMenuEnabled) {
                    InputManager.drawDebugRect(GameCanvas.screenGraphics, KeyCodes.DEBUG);
                }
                // on-screen controls
                if (controlsVisible && (hero == null || hero.health > 0) && (Unit.partner == null || Unit.partner.health > 0) && !hideControls) {
                    GameCanvas.setScreenClip(0, 0, 800, 480);
                    controls: {
                        if (isDrivingLevel()) {
                            if (InputManager.isPressed(KeyCodes.STEER_LEFT)) {
                                sprites[14].drawFrame(GameCanvas.graphics, 46, 50, GameConfig.steerY, 0);
                            } else {
                                sprites[14].drawFrame(GameCanvas.graphics, 41, 50, GameConfig.steerY, 0);
                            }
                            if (InputManager.isPressed(KeyCodes.STEER_RIGHT)) {
                                sprites[14].drawFrame(GameCanvas.graphics, 45, GameConfig.boostX, GameConfig.boostY, 0);
                            } else {
                                sprites[14].drawFrame(GameCanvas.graphics, 40, GameConfig.boostX, GameConfig.boostY, 0);
                            }
                            // The primary button is drawn only while rideProgress shifted right 8
                            // bits is below 16864.
                            if (Actor.rideProgress >> 8 < 16864) {
                                if (InputManager.isPressed(KeyCodes.PRIMARY)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 18, GameConfig.primaryX, GameConfig.primaryY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 17, GameConfig.primaryX, GameConfig.primaryY, 0);
                                }
                            }
                        } else {
                            sprites[14].drawFrame(GameCanvas.graphics, 0, 25, GameConfig.padY, 0);
                            // Pad directions 1 to 8 draw a pressed overlay on top of the base pad.
                            // Any other result leaves only the base.
                            switch (InputManager.padDirection(143, padOriginY, 200)) {
                                case 1:
                                    sprites[14].drawFrame(GameCanvas.graphics, 5, 25, GameConfig.padCenterY, 0);
                                    break;
                                case 2:
                                    sprites[14].drawFrame(GameCanvas.graphics, 1, 25, GameConfig.padCenterY, 0);
                                    break;
                                case 3:
                                    sprites[14].drawFrame(GameCanvas.graphics, 6, 25, GameConfig.padCenterY, 0);
                                    break;
                                case 4:
                                    sprites[14].drawFrame(GameCanvas.graphics, 3, 25, GameConfig.padSideY, 0);
                                    break;
                                case 5:
                                    sprites[14].drawFrame(GameCanvas.graphics, 4, 25, GameConfig.padOtherSideY, 0);
                                    break;
                                case 6:
                                    sprites[14].drawFrame(GameCanvas.graphics, 7, 25, GameConfig.padCenterY, 0);
                                    break;
                                case 7:
                                    sprites[14].drawFrame(GameCanvas.graphics, 2, 25, GameConfig.padBottomY, 0);
                                    break;
                                case 8:
                                    sprites[14].drawFrame(GameCanvas.graphics, 8, 25, GameConfig.padCenterY, 0);
                                    break;
                                default:
                                    break;
                            }
                            if (isPartnerActive()) {
                                // A highlighted key that is active draws its pressed frame even
                                // when it is not touched.
                                if (!InputManager.isPressed(KeyCodes.PRIMARY) && (highlightButton != 0 || !highlightActive)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 9, GameConfig.primaryX, GameConfig.primaryY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 10, GameConfig.primaryX, GameConfig.primaryY, 0);
                                }
                                if (InputManager.isPressed(KeyCodes.SWAP)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 14, GameConfig.swapX, GameConfig.swapY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 13, GameConfig.swapX, GameConfig.swapY, 0);
                                }
                                if (!InputManager.isPressed(KeyCodes.SECONDARY) && (highlightButton != 8 || !highlightActive)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 11, GameConfig.secondaryX, GameConfig.secondaryY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 12, GameConfig.secondaryX, GameConfig.secondaryY, 0);
                                }
                            } else if (hero.weapon != null) {
                                int weapon = hero.weapon[0];
                                int shownWeapon = weapon;
                                switch (weapon) {
                                    case 0:
                                        sprites[14].drawFrame(GameCanvas.graphics, 21, GameConfig.attackX, GameConfig.attackY, 0);
                                        break;
                                    case 1:
                                    case 3:
                                    case 5:
                                        sprites[14].drawFrame(GameCanvas.graphics, 17, GameConfig.attackX, GameConfig.attackY, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // When the attack key is highlighted, weapons 3 and 5 count as 1
                                // for the comparison. If Actor.selectedWeapon still differs, the
                                // labelled break skips the pressed frame and leaves selectedWeapon
                                // set. The pause and interact buttons below the label are still
                                // drawn.
                                if (InputManager.isPressed(KeyCodes.ATTACK) || highlightButton == 4 && highlightActive) {
                                    if (highlightButton == 4 && highlightActive) {
                                        if (shownWeapon == 3 || shownWeapon == 1 || shownWeapon == 5) {
                                            shownWeapon = 1;
                                        }
                                        if (Actor.selectedWeapon != shownWeapon) {
                                            break controls;
                                        }
                                    }
                                    switch (shownWeapon) {
                                        case 0:
                                            sprites[14].drawFrame(GameCanvas.graphics, 22, GameConfig.attackX, GameConfig.attackY, 0);
                                            break;
                                        case 1:
                                        case 3:
                                        case 5:
                                            sprites[14].drawFrame(GameCanvas.graphics, 18, GameConfig.attackX, GameConfig.attackY, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    // The selected weapon is cleared once its pressed frame has
                                    // been drawn.
                                    Actor.selectedWeapon = 0;
                                }
                            }
                        }
                    }
                    // The pause button is hidden while a script text box is up.
                    if (!isTextBoxShown()) {
                        if (InputManager.isPressed(KeyCodes.PAUSE)) {
                            sprites[14].drawFrame(GameCanvas.graphics, 24, GameConfig.pauseX, 10, 0);
                        } else {
                            sprites[14].drawFrame(GameCanvas.graphics, 23, GameConfig.pauseX, 10, 0);
                        }
                    }
                    if (Actor.canInteract) {
                        if (InputManager.isPressed(KeyCodes.INTERACT)) {
                            sprites[14].drawFrame(GameCanvas.graphics, 16, GameConfig.interactX, GameConfig.interactY, 0);
                        } else {
                            sprites[14].drawFrame(GameCanvas.graphics, 15, GameConfig.interactX, GameConfig.interactY, 0);
                        }
                    }
                }
            }
        }
    }

    /**
 * Main game canvas.
 * 
 * <p>Handles: frame update and rendering, dialog boxes, soft keys,
 * pause/resume and touch input.</p>
 */
	private static boolean enterStatePending;
	private static boolean blockBack;
	private static Graphics backBuffer;
	private static int boxAlign;
	private static int boxTextFlags;
	private static int boxCloseTimer;
	private static int fontStyle;
	private static int choiceIndex;
	private static int boxLeft;
	private static int boxTop;
	public static boolean cameraLocked;
	private static int markerIndex;
	private static int boxColor;
	private static int dialogFlags;
	private static boolean blinkToggle;
	private static boolean skipExtraSave;

	static void resetCache() {
		loadedPack = null;
		GameCanvas.releaseResources();
	}

	// The last load step: the actors are set up, then the collision map and camera (as restartLevel).
	private static void finishLoading() {
		resetCache();
		Actor.updateAll();
		buildCollisionMap();
		setupLevel();
	}

	private static void handleExtraState(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -1, false);
			stopSound(0);
			ScreenHelper.setTitle(getString(17), 0);
			if (!skipExtraSave) {
				initSaveData();
				if (settingsRecord[15] == 0) {
					settingsRecord[15] = 1;
					GameCanvas.saveRecord("JurassicPark", settingsRecord);
				}
			}
			if (backBufferImage == null) {
				backBufferImage = Image.createImage(800, 480);
				backBuffer = backBufferImage.getGraphics();
			}
		}
		if (phase == 1) {
			int keyCode = GameCanvas.findJustPressedKey();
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
			GameCanvas.screenGraphics.drawRegion(backBufferImage, 0, 0, 800, 480, 5, 0, 0, 0);
		}
		if (phase == 3) {
			playEventSound(0, 5, true);
			skipExtraSave = false;
			backBufferImage = null;
			backBuffer = null;
		}
	}

	public GameScreen(Object midlet, Object display) {
		super(midlet, display);
		// The first frame enters state 1, the boot set-up.
		screenState = 1;
		enterStatePending = true;
	}

	@Override
	public final void startLoop() {
		super.startLoop();
		ScreenHelper.initScreen(GloftJUPK.instance, this, 800, 480);
	}

	@Override
	protected final void pauseGame() {
		if (!gameSuspended) {
			gameSuspended = true;
			SoundManager.pauseMusic(0);
			ScreenHelper.setActive(true);
			GameCanvas.clearKeys();
			super.pauseGame();
		}
	}

	@Override
	protected final void resumeGame() {
		if (gameSuspended) {
			gameSuspended = false;
			if (!keepMusicPaused) {
				resumeMusic(0);
			}
			ScreenHelper.setActive(false);
			GameCanvas.clearKeys();
			InputManager.clearTouchState();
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
			if (enterStatePending) {
				enterStatePending = false;
				handleState(0);
				markerIndex = 9999;
			}
			drawReady = true;
			if (dialogOpen) {
				boolean anyPressed = false;
				if (dialogMode == DIALOG_MODE_QUESTION) {
					if (isActionJustPressed(0) || isActionJustPressed(1) || (InputManager.wasReleased(upperRowKeys) && dialogAnswer == 0) || (InputManager.wasReleased(lowerRowKeys) && dialogAnswer == 1)) {
						playEventSound(0, 21, false);
						dialogAnswer = (dialogAnswer + 1) % 2;
					} else if (GameCanvas.justResumed) {
						dialogAnswer = defaultAnswer;
					}
					if (InputManager.isPressed(KeyCodes.UPPER_ROW)) {
						dialogAnswer = 1;
					} else if (InputManager.isPressed(KeyCodes.LOWER_ROW)) {
						dialogAnswer = 0;
					}
					if (InputManager.isClicked(KeyCodes.UPPER_ROW) || InputManager.isClicked(KeyCodes.LOWER_ROW)) {
						anyPressed = true;
					}
				} else if (InputManager.isClicked(KeyCodes.FIRE)) {
					anyPressed = true;
				}
				if (isActionJustPressed(5) || isActionJustPressed(4) || anyPressed) {
					playEventSound(0, 22, false);
					dialogClosed = true;
					dialogOpen = false;
					GameCanvas.clearKeys();
					if (dialogAnswer == 1 && currentItem == 23) {
						resetSettings(false);
						choiceValues[6] = 1;
						menuContext = 0;
						setState(15);
					}
					InputManager.clearTouchState();
				}
				if (dialogMode == DIALOG_MODE_QUESTION && questionCancelable && (isActionJustPressed(6) || InputManager.wasReleased(KeyCodes.SOFT_RIGHT))) {
					playEventSound(0, 22, false);
					dialogClosed = true;
					dialogOpen = false;
					dialogAnswer = 2;
				}
				InputManager.updatePress();
				if (dialogOpen) {
					handleState(2);
				}
				if (dialogOpen) {
					Graphics graphics = GameCanvas.graphics;
					int rowY = 240;
					if (dialogMode == 0) {
						fontSprites[0].drawWrappedText(graphics, currentMessage, 400, 240, 3);
					} else if (dialogMode == DIALOG_MODE_QUESTION) {
						int height = 166;
						if (messageHeight > 60) {
							rowY = 240 + 30;
							height = 166 + 7;
						} else if (messageHeight > 30) {
							rowY = 240 + 8;
							height = 166 + 7;
						}
						sprites[12].drawFrame(GameCanvas.screenGraphics, 0, 400, 20, 0);
						int top = rowY - (height >> 1);
						fontSprites[0].setCurrentPalette(0);
						fontSprites[0].drawWrappedText(graphics, currentMessage, 400, top - 25, 3);
						int textY = top + ((height >> 1) + 120 - height + 23 + 2 + 8);
						fontSprites[0].measureLayout(getString(6));
						int textH = TileMap.getTextHeight() + 3;
						sprites[14].drawFrame(GameCanvas.screenGraphics, 39, 400, textY + 12 - (textH >> 1) + (dialogAnswer == 0 ? 0 : 100), 0);
						sprites[14].drawFrame(GameCanvas.screenGraphics, 38, 400, textY + 12 - (textH >> 1) + (dialogAnswer == 0 ? 100 : 0), 0);
						fontSprites[0].setCurrentPalette(dialogAnswer == 1 ? 0 : 2);
						fontSprites[0].drawString(graphics, getString(6), 400, textY, 3);
						textY += 100;
						fontSprites[0].setCurrentPalette(dialogAnswer == 0 ? 0 : 2);
						fontSprites[0].drawString(graphics, getString(7), 400, textY, 3);
						InputManager.drawSlotPair(graphics, 39, 0, upperRowKeys, lowerRowKeys);
					}
					Graphics screen = GameCanvas.graphics;
					int savedFocusX = leftSoftKey;
					int savedFocusY = rightSoftKey;
					boolean savedVisible = softKeyBarVisible;
					if (dialogMode == DIALOG_MODE_QUESTION) {
						if (questionCancelable) {
							setSoftKeys(-1, 2, false);
						} else {
							setSoftKeys(-1, -1, false);
						}
					} else {
						setSoftKeys(1, -1, false);
					}
					drawSoftKeys(screen);
					setSoftKeys(savedFocusX, savedFocusY, savedVisible);
				}
			} else {
				if (gameState == 2 && (isActionJustPressed(6) || InputManager.wasReleased(KeyCodes.BACK)) && !blockBack) {
					textBoxStyle = -1;
					backRequested = true;
					skipToEnd = true; // the mode-2 update then runs the script to its end
					playEventSound(0, 22, false);
					GameCanvas.clearKeys();
				}
				if (textBoxStyle != -1) {
					if (boxOpenMode != -1) {
						switch (boxOpenMode) {
						case 0:
							if (boxOpenHeight + boxOpenHeightStep >= boxHeight && boxOpenHeightStep >= 0 || boxOpenHeight + boxOpenHeightStep < boxHeight && boxOpenHeightStep < 0) {
								boxOpenHeight = boxHeight;
							} else {
								boxOpenHeight += boxOpenHeightStep;
							}
							if (boxOpenHeight == boxHeight) {
								boxOpenMode = -1;
							}
							break;
						case 1:
							if (boxOpenWidth + boxOpenWidthStep >= boxWidth && boxOpenWidthStep >= 0 || boxOpenWidth + boxOpenWidthStep < boxWidth && boxOpenWidthStep < 0) {
								boxOpenWidth = boxWidth;
							} else {
								boxOpenWidth += boxOpenWidthStep;
							}
							if (boxOpenWidth == boxWidth) {
								boxOpenMode = -1;
							}
							break;
						}
					} else if (actionsVisible && typedChars != -1) {
						typedChars = (typingTicks += 1) * typingSpeed / 16;
						if (typedChars > bodyText.length()) {
							typedChars = -1;
						}
						if (GameCanvas.findJustPressedKey() != -1 || InputManager.wasReleased(KeyCodes.SELECT)) {
							typedChars = -1;
						}
					} else {
						switch (textBoxStyle) {
						case 1:
							if (GameCanvas.justResumed) {
								choiceIndex = 0;
							} else if (isActionJustPressed(2) || isActionJustPressed(3)) {
								choiceIndex = (choiceIndex + 1) % 2;
							}
							break;
						}
						if (closeKey > 0) {
							boolean shouldClose = false;
							boolean savedBlink = blinkState;
							if (closeKey == 100) {
								shouldClose = GameCanvas.findJustPressedKey() != -1;
							} else if (closeKey != -1) {
								int mapped = 6 + closeKey;
								shouldClose = GameCanvas.isKeyJustPressed(mapped) || savedBlink && GameCanvas.isKeyJustPressed(mapKeyCode(mapped));
							}
							if (shouldClose || InputManager.wasReleased(KeyCodes.SELECT)) {
								textBoxStyle = -1;
								playEventSound(0, 22, false);
							}
						} else {
							if (boxCloseTimer > 0) {
								--boxCloseTimer;
							}
							if (boxCloseTimer == 0) {
								textBoxStyle = -1;
							}
						}
					}
					if ((dialogFlags & 65536) != 0) {
						GameCanvas.clearKeys();
					}
					if ((dialogFlags & 65536) != 0) {
						InputManager.updatePress();
					}
				}
				handleState(1);
				if (!dialogOpen && GameCanvas.runState != -1) {
					handleState(2);
				}
				if (blinkToggle && fontSprites[0] != null) {
					drawFontText(0, 0, "*", 780, 20, 3);
				}
				Graphics graphics = GameCanvas.graphics;
				if (textBoxStyle != -1) {
					short labelLineCount = bodyLineBreaks[0];
					int drawnHeight = boxHeight;
					int drawnWidth = boxWidth;
					switch (boxOpenMode) {
					case 0:
						drawnHeight = boxOpenHeight;
						break;
					case 1:
						drawnWidth = boxOpenWidth;
					}
					alignPoint(boxLeft, boxTop, drawnWidth, drawnHeight, boxAlign, false);
					int lineY = sharedRect[1];
					if ((boxAlign & 32) != 0) {
						lineY -= 16;
					}
					if ((dialogFlags & 8) != 0) {
						drawPanel(graphics, 0, lineY, 800, drawnHeight, 0, boxColor);
					}
					alignPoint(25 + portraitTextIndent, lineY, textWrapWidth, bodyHeight, boxTextFlags, true);
					int textX = sharedRect[0];
					int textY = sharedRect[1];
					if ((boxTextFlags & 32) != 0) {
						textY -= 16;
					}
					textY += 10;
					if (backButton != null) {
						backButton.setPosition(portraitX, lineY + (boxHeight >> 1));
						backButton.render();
						backButton.advance(GameCanvas.frameDelta);
					}
					if (headerText != null) {
						headerFont.setCurrentPalette(fontStyle);
						headerFont.drawLines(graphics, headerText, headerLineBreaks, drawnWidth >> 1, textY, 0, -1, 17, -1);
						textY += headerHeight + 20;
					}
					if (bodyText != null) {
						smallFont.setCurrentPalette(0);
						smallFont.drawLines(graphics, bodyText, bodyLineBreaks, textX, textY, 0, labelLineCount, boxTextFlags, typedChars);
						smallFont.setCurrentPalette(0);
					}
					switch (textBoxStyle) {
					case 1:
						int centerX = boxWidth >> 1;
						int rowY = textY + (bodyHeight + 20);
						for (int idx = 0; idx < 2; ++idx) {
							int itemX = idx == 0 ? centerX - boxWidth / 5 : centerX + boxWidth / 5;
							smallFont.setCurrentPalette(idx == choiceIndex ? 2 : 0);
							smallFont.drawStringCentered(graphics, getString(idx == 0 ? 6 : 7), itemX, rowY, 17, -1);
							smallFont.setCurrentPalette(0);
							// The chosen option is drawn in palette 2; the cursor beside it only when one is made.
							if (idx == choiceIndex && cursorAnimation != null) {
								cursorAnimation.setPosition(itemX - TileMap.getTextWidth() / 2 - 2, rowY + (bodyLineHeight - smallFont.getLineSpacing() >> 1));
								cursorAnimation.render();
								cursorAnimation.advance(GameCanvas.frameDelta);
							}
						}
					}
					if (closeKey == 5) {
						confirmButton.setPosition(800, lineY + drawnHeight);
						confirmButton.render();
						confirmButton.advance(GameCanvas.frameDelta);
					}
				}
				if ((!hasBoxStyle() || !hasCloseKey() || gameState == 2) && !cameraLocked) {
					drawSoftKeys(GameCanvas.screenGraphics);
				}
			}
			if (stateChangePending) {
				handleState(3);
				stateChangePending = false;
				enterStatePending = true;
				previousState = screenState;
				screenState = nextState;
				nextState = -1;
			}
			renderCount += 1;
			splashTime += GameCanvas.frameDelta;
			SoundManager.startThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Touch coordinates are rotated into the landscape frame.
	@Override
	protected final void pointerDragged(int x, int y) {
		InputManager.setDrag(y, 480 - x);
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		InputManager.setTouch(y, 480 - x);
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		InputManager.setRelease(y, 480 - x);
	}

	@Override
	public final void sizeChanged(int width, int height) {
	}
}
