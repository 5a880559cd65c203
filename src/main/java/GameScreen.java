import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Layout {
    static int fadeTimer;
    static int counter;
    static int coinCount;
    static int bonusValue;
    private static int pendingMode;
    private static int[] scoreBuffer;
    private static int[] bufferRow;
    private static int flagIndex;
    private static int levelSetting;
    private static int cameraBias;
    private static boolean flagK;
    private static int levelTimer;
    private static boolean holdFlag;
    private static boolean skipFlag;
    private static int pendingCount;
    private static boolean cursorHidden;
    private static boolean loading;
    private static Sprite introSprite;
    public static Actor cameraTarget;
    public static Unit hero;
    public static Sprite[] buttonSprites;
    private static Actor[] entities;
    private static int menuRow;
    private static int menuColumn;
    private static int menuOffset;
    private static int menuTimer;
    private static boolean showDebugInfo;
    private static int hudY;
    public static Unit boss;
    public static boolean cursorFrozen;
    public static Sprite[] sprites;
    private static int bonusCount;
    private static int introElapsed;
    private static String hintText;
    public static Unit activeUnit;
    public static boolean stageFailed;
    static SoundManager introAnimation;
    private static SoundManager gaugeEffect;
    private static long frameStart;
    static boolean effectsEnabled;
    private static long lastFrameTime;
    private static int[][] spawnPoints;
    private static SoundManager menuWidget;
    static boolean stageCleared;
    private static int[][] exitPoints;
    private static SoundManager introBackground;
    static boolean idleFlag;
    public static int gameState;
    private static int[] levelOrder;
    private static boolean waitFlag;
    public static int subState;
    public static int bonusX;
    public static int bonusY;
    public static int cursorY;
    public static boolean debugMode2 = true;
    private static boolean inputUsed = false;
    static int[] hudSlots = new int[4];
    public static int lastZoneType = -1;
    private static int maxEnemies = 14;
    public static int idleCounter2 = 0;
    public static int transitionState;
    private static int fadeTicks;
    private static int fadeDuration;
    private static boolean hideWeaponHud;
    static final int[] gaugeBounds;
    public static byte[] collisionBits;
    private static int[] stageCounters;
    static int livesLeft;
    private static int targetOffsetX;
    private static int targetOffsetY;
    private static int offsetX;
    private static int offsetY;
    private static int cameraX;
    private static int cameraY;
    private static int panX;
    private static int panY;
    static final boolean[] drawsEffectActors;
    private static String[] keyLabels;
    private static int[] levelSettings;
    private static int introDuration;
    private static int pointerX;
    private static int pointerY;
    private static SoundManager cursorSprite;
    private static boolean helpOpen;
    private static boolean optionsVisible;
    private static String[] optionLabels;
    private static int[] optionValues;
    private static int selectedOption;

    private static void setupLevel() {
        if (hero != null) {
            // A partner is created only when hasCompanion() is true. Otherwise any previous
            // partner is dropped.
            if (hasCompanion()) {
                Unit partner = Unit.create(maxEnemies);
                Unit.partner = partner;
                ((Actor) partner).direction = 4;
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
        // While help is open, the previous spawn and exit tables are kept instead of being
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
        setCameraOffset(((Actor) activeUnit).direction);
        cameraX = offsetX;
        cameraY = offsetY;
        cameraTarget.setPosition(cameraX, cameraY);
        targetOffsetX = cameraTarget.posX - ((Actor) activeUnit).posX;
        targetOffsetY = cameraTarget.posY - ((Actor) activeUnit).posY;
        livesLeft = 3;
        stageCleared = false;
        stageFailed = false;
        idleCounter2 = 0;
        // lastZoneType starts at -1, so it must hold a real zone before this line.
        levelSetting = levelSettings[lastZoneType];
        applyLevelSetting(0, levelSetting, true);
    }

    private void renderFrame() {
        GameCanvas.setClip(0, 0, 800, 480);
        frameStart = System.currentTimeMillis();
        // frameStart is taken again after Actor.tickAll, so the value kept is the time after the
        // tick.
        Actor.tickAll();
        frameStart = System.currentTimeMillis();
        switch (gameState) {
            case 13:
                {
                    Graphics g = GameCanvas.graphics;
                    if (gameState == 13 && introBackground != null && introAnimation != null && introSprite != null) {
                        introBackground.draw();
                        introBackground.update(GameCanvas.frameDelta);
                        if (Overlay.isShown(OverlayId.INTRO_SCREEN)) {
                            buttonSprites[14].drawFrame(g, 37, introAnimation.posX, introAnimation.posY, 0);
                        } else {
                            if (subState == 11) {
                                // This leaves the switch without drawing the title, but the world
                                // layers below are still drawn.
                                break;
                            }
                            introAnimation.update(GameCanvas.frameDelta);
                            introAnimation.draw();
                        }
                        introSprite.drawFrame(g, 3, 400, 120, 0);
                        introSprite.drawFrame(g, 1, 400, 120, 0);
                        int[] bounds = new int[4];
                        // Both halves of the title shrink towards the centre as the intro runs
                        for (int side = 0; side < 2; side++) {
                            introSprite.getFrameBounds(bounds, side == 0 ? 4 : 2, 400, 120, 0);
                            // The visible width scales with the time remaining. For example, a
                            // 200-pixel half with introDuration 60 and introElapsed 15 keeps 150
                            // pixels. introDuration must be non-zero.
                            int width = (bounds[2] - bounds[0]) * (introDuration - introElapsed) / introDuration;
                            int halfHeight = bounds[3] - bounds[1];
                            if (side == 0) {
                                // The first half keeps its rightmost width pixels and the second
                                // half keeps its leftmost. Both span twice the frame height,
                                // centred on y 120.
                                GameCanvas.clipRect(g, bounds[2] - width, 120 - halfHeight, width, halfHeight << 1);
                            } else {
                                GameCanvas.clipRect(g, bounds[0], 120 - halfHeight, width, halfHeight << 1);
                            }
                            introSprite.drawFrame(g, side == 0 ? 4 : 2, 400, 120, 0);
                        }
                    }
                    break;
                }
            case 14:
                {
                    Graphics g = GameCanvas.graphics;
                    if (optionsVisible) {
                        g.setColor(0);
                        GameCanvas.fillRect(g, 0, 0, 800, 480);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_1);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_2);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_3);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_4);
                        Overlay.draw(g, OverlayId.OPTIONS_PANEL_5);
                        int rowY = 30;
                        for (int i = 0; i < optionLabels.length; i++) {
                            configureWidget(0, 0, optionLabels[i], 30, rowY, 20);
                            configureWidget(0, 0, optionValues[i] == 0 ? "NO" : "YES", 360, rowY, 20);
                            if (i == selectedOption) {
                                buttonSprites[13].drawFrame(g, 68, 10, rowY + (sprites[0].getHeight() >> 1), 0);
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
        selectLayer(3);
        Camera.drawBackground(GameCanvas.graphics);
        selectLayer(2);
        Camera.drawMiddleground(GameCanvas.graphics);
        if (hero != null) {
            // The player HUD shows only outside state 2, with no transition running and the
            // partner inactive.
            if (gameState != 2 && transitionState == -1 && !Unit.partnerActive) {
                int[] bounds = new int[4];
                buttonSprites[13].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                buttonSprites[13].drawFrame(GameCanvas.graphics, 3, 0, 0, 0);
                buttonSprites[13].getPartBounds(4, 0, bounds, 0);
                // The bar width is proportional to health. For example, health 30 of 100 on a
                // 150-pixel bar gives 45. maxHealth must be non-zero.
                int healthWidth = ((Actor) hero).health * bounds[2] / hero.maxHealth;
                GameCanvas.setClip(bounds[0], bounds[1], healthWidth, bounds[3]);
                buttonSprites[13].drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
                GameCanvas.setClip(0, 0, 800, 480);
                buttonSprites[13].drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
                buttonSprites[13].drawFrame(GameCanvas.graphics, Unit.hudFrame, 0, 0, 0);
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
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                buttonSprites[13].getFrameBounds(gaugeBounds, 42, 0, 0, 0);
                                // The gauge clip width is ammo * gauge width / capacity. For
                                // example, 5 of 20 over 160 pixels gives 40. A zero capacity would
                                // divide by zero.
                                GameCanvas.setClip(gaugeBounds[0], 0, ammo * (gaugeBounds[2] - gaugeBounds[0]) / capacity, 480);
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setClip(0, 0, 800, 480);
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 6, 635, 20, 0);
                                if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 84, 635, 20, 0);
                                }
                                break;
                            case 1:
                                if (Unit.weaponUnlocked[hero.weapon[0]]) {
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 13, 0, 0, 0);
                                    if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                        buttonSprites[13].drawFrame(GameCanvas.graphics, 81, 0, 0, 0);
                                    }
                                    buttonSprites[13].getPartBounds(19, 0, bounds, 0);
                                    int fill = ammo * bounds[2] / capacity;
                                    // State 130 on the hero starts the gauge effect at the left
                                    // end of the remaining fill.
                                    if (((Actor) hero).lastState == 130) {
                                        gaugeEffect.setAnimation(1, 1);
                                        gaugeEffect.setPosition(bounds[2] - fill, 0);
                                        gaugeEffect.draw();
                                        if (subState == 18) {
                                            gaugeEffect.update(GameCanvas.frameDelta);
                                        }
                                    } else if (!gaugeEffect.isFinished()) {
                                        gaugeEffect.setAnimation(-1, -1);
                                    }
                                    // The clip keeps the right-hand fill pixels of the bar, so the
                                    // gauge empties from the left.
                                    GameCanvas.setClip(bounds[0] + bounds[2] - fill + 242, bounds[1], fill, bounds[3]);
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 19, 0, 0, 0);
                                    GameCanvas.setClip(0, 0, 800, 480);
                                }
                                break;
                            case 3:
                                {
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 15, 0, 0, 0);
                                    if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                        buttonSprites[13].drawFrame(GameCanvas.graphics, 80, 0, 0, 0);
                                    }
                                    buttonSprites[13].getPartBounds(18, 0, bounds, 0);
                                    int fill = ammo * bounds[2] / capacity;
                                    if (((Actor) hero).lastState == 130) {
                                        gaugeEffect.setAnimation(0, 1);
                                        gaugeEffect.setPosition(bounds[2] - fill, 0);
                                    }
                                    if (!gaugeEffect.isFinished()) {
                                        gaugeEffect.draw();
                                        if (subState == 18) {
                                            gaugeEffect.update(GameCanvas.frameDelta);
                                        }
                                    }
                                    GameCanvas.setClip(bounds[0] + bounds[2] - fill + 220, bounds[1], fill, bounds[3]);
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 18, 0, 0, 0);
                                    GameCanvas.setClip(0, 0, 800, 480);
                                    break;
                                }
                            case 5:
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 43, 0, 0, 0);
                                buttonSprites[13].getFrameBounds(gaugeBounds, 42, 0, 0, 0);
                                GameCanvas.setClip(gaugeBounds[0], 0, ammo * (gaugeBounds[2] - gaugeBounds[0]) / capacity, 480);
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 42, 0, 0, 0);
                                GameCanvas.setClip(0, 0, 800, 480);
                                buttonSprites[13].drawFrame(GameCanvas.graphics, 16, 0, 0, 0);
                                if (Overlay.isShown(OverlayId.WEAPON_HINT) && subState == 18) {
                                    buttonSprites[13].drawFrame(GameCanvas.graphics, 79, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int[] stats = hero.getStats(6);
                    // One icon is drawn per stats[7], stepping 20 pixels left from x 210.
                    for (int i = 0; i < stats[7]; i++) {
                        buttonSprites[13].drawFrame(GameCanvas.graphics, 17, 210 - i * 20, 30, 0);
                    }
                }
            }
            if (gameState != 2 && hasCompanion()) {
                // Every 15 health moves one frame up from frame 48. For example, health 45 gives
                // frame 51.
                int frame = ((Actor) hero).health / 15;
                buttonSprites[13].drawFrame(GameCanvas.graphics, frame + 48, 0, 480, 0);
                drawPanel(GameCanvas.graphics, 0, 5, 20, 390, -1, 2130706432);
                GameCanvas.setColorRGB(16711680);
                GameCanvas.fillScreenRect(12, 10, 6, 380);
                // progress and progressMax are shifted down by 8 before scaling to the 380-pixel
                // bar. For example, 12800 of 25600 gives 190. The marker is drawn at 390 -
                // markerY, so it rises as progress grows. progressMax below 256 would divide by
                // zero.
                int markerY = (Unit.progress >> 8) * 380 / (Unit.progressMax >> 8);
                buttonSprites[13].drawFrame(GameCanvas.graphics, 45, 13, 390 - markerY, 0);
                int trailY = markerY - 15;
                int clampedY = trailY <= 0 ? 0 : trailY;
                // The second icon trails 15 pixels behind the marker, clamped at 0. It sits on the
                // marker in gauge mode 0 or when the gauge is full.
                int iconY = Unit.gaugeMode == 0 || Unit.gaugeFull ? markerY : clampedY;
                buttonSprites[13].drawFrame(GameCanvas.graphics, 44, 13, 390 - iconY, 0);
            }
        }
        // boss is dereferenced whenever isPaused() holds here.
        if (gameState != 2 && transitionState == -1 && isPaused()) {
            buttonSprites[13].drawFrame(GameCanvas.graphics, 47, 20, 20, 0);
            GameCanvas.setColorRGB(0);
            GameCanvas.fillScreenRect(40, 19, 121, 7);
            GameCanvas.setColorRGB(16777215);
            GameCanvas.fillScreenRect(40, 19, 120, 6);
            GameCanvas.setColorRGB(16711680);
            // The red fill is health * 120 / maxHealth over a white 120 x 6 bar with a one-pixel
            // dark edge.
            GameCanvas.fillScreenRect(40, 19, ((Actor) boss).health * 120 / boss.maxHealth, 6);
            if (Unit.bossGaugeVisible) {
                if (lastZoneType != 7 || Unit.bossPhase != 4) {
                    drawPanel(GameCanvas.graphics, 208, 460, 384, 20, -1, 2130706432);
                    GameCanvas.setColorRGB(16711680);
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
                    buttonSprites[13].drawFrame(GameCanvas.graphics, 45, segmentStart + 210 + progress, 464, 0);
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
                        buttonSprites[13].drawFrame(GameCanvas.graphics, 44, segmentStart + 210 + trail, 464, 0);
                    }
                    Unit.drawBossHud();
                    Unit.drawBossMarkers();
                }
            } else {
                Unit.drawBossHud();
                Unit.drawBossMarkers();
            }
        }
        Camera.drawForeground(GameCanvas.graphics);
        Graphics g = GameCanvas.graphics;
        switch (transitionState) {
            // State 0 lasts a single frame before it returns to -1.
            case 0:
                transitionState = -1;
                break;
            case 1:
                {
                    g.setColor(0);
                    GameCanvas.fillRect(g, 0, 0, 800, 480);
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
        Unit.drawEffects();
        if (pointerX >= 0 && pointerY >= 0 && cursorSprite != null && !cursorHidden) {
            cursorSprite.draw();
            if (!cursorFrozen) {
                cursorSprite.update(GameCanvas.frameDelta);
            }
        }
        if (showDebugInfo) {
            GameCanvas.setColorRGB(0);
            GameCanvas.fillScreenRect(0, 0, 45, 15);
            GameCanvas.fillScreenRect(700, 0, 100, 15);
            // Adding 1 avoids dividing by zero when frameDelta is 0. For example, a delta of 32 ms
            // shows 30.
            int fps = 1000 / (GameCanvas.frameDelta + 1);
            configureWidget(1, 0, new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);
            configureWidget(1, 0, new StringBuffer().append("Mem:").append(freeKb).append("/").append(totalKb).toString(), 800, 0, 24);
        }
        selectLayer(3);
        // The loading screen is drawn last so it covers everything else in the frame.
        if (loading) {
            Graphics screen = GameCanvas.graphics;
            screen.setColor(0);
            GameCanvas.fillRect(screen, 0, 0, 800, 480);
            prepareScreen(-1, -1, false);
            drawLoadingScreen(screen);
            drawLoadingProgress(440);
        }
    }

    private static void clearScreen() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 800, 480);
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
            flushIfDirty(0);
        } catch (Exception ignored) {
        }
        setStatusText(keyLabels[lastZoneType]);
        loadEntries(GameCanvas.loadBytes(9));
        hintText = null;
        GameCanvas.releaseResources();
        Actor.updateAll();
        if (helpOpen)
            restoreState();
        // The collision map is built after actors are updated, and before setupLevel positions the
        // camera.
        buildCollisionMap();
        setupLevel();
        System.gc();
        bonusCount++;
    }

    // Builds one bit per map cell for solid tiles, then clears the cells covered by open actors
    private static void buildCollisionMap() {
        // The grid has cursorY * hudY cells, one bit each, and the byte count rounds up. For
        // example, 10 x 3 = 30 cells gives (30 + 7) / 8 = 4 bytes, and the last 2 bits stay
        // unused.
        collisionBits = new byte[(cursorY * hudY + 8 - 1) / 8];
        Unit.tileData = new byte[(cursorY * hudY + 8 - 1) / 8];
        for (int counti = 0; counti < cursorY * hudY; counti++) {
            int counti2 = counti / 8;
            int rem = counti % 8;
            // Cell counti sits at column counti % cursorY and row counti / cursorY, so cursorY is
            // the row width. Its bit is bit counti % 8 of byte counti / 8.
            if (testBit(counti % cursorY, counti / cursorY, -821624832)) {
                collisionBits[counti2] = (byte) (collisionBits[counti2] | (1 << rem));
            } else {
                collisionBits[counti2] = (byte) (collisionBits[counti2] & (~(1 << rem)));
            }
        }
        // All 1200 actor slots are scanned, and empty slots are skipped. The solid bits must
        // already be built, because these passes only clear bits.
        for (int counti = 0; counti < 1200; counti++) {
            if (Actor.actors[counti] == null)
                continue;
            // Kind 4 actors waiting on an update clear their cached bounds: in the solid map when
            // params[1] is 0, or in Unit.tileData when it is 12. For kind 27 actors in state 0,
            // the cell index comes from their pixel position. The absolute value is rounded, the
            // sign is put back, and the result is shifted right by 5 (32-pixel tiles), giving row
            // * layer-2 width + column. For example, x 100 and y 70 with a width of 40 give 2 * 40
            // + 3 = 83.
            if (((Actor) Actor.actors[counti]).kind == 4 && Actor.actors[counti].pendingUpdate) {
                if (Actor.actors[counti].params[1] == 0)
                    fillBits(collisionBits, Actor.actors[counti].cachedBounds, 0);
                else if (Actor.actors[counti].params[1] == 12)
                    fillBits(Unit.tileData, Actor.actors[counti].cachedBounds, 0);
            } else if (((Actor) Actor.actors[counti]).kind == 27 && ((Actor) Actor.actors[counti]).lastState == 0)
                readInto(collisionBits, ((((Actor) Actor.actors[counti]).posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(((Actor) Actor.actors[counti]).posY)) >> 5) * SoundManager.getLayerWidth(2)
                        + ((((Actor) Actor.actors[counti]).posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(((Actor) Actor.actors[counti]).posX)) >> 5), 0);
            else if (((Actor) Actor.actors[counti]).kind == 8 && Actor.actors[counti].cachedBounds != null) {
                // Kind 8 units with cached bounds lose their highlight, except while isPaused()
                // holds.
                if (!isPaused())
                    ((Unit) Actor.actors[counti]).drawHighlight(false);
            }
        }
    }
}
