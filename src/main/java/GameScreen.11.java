import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Layout {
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
    public static Entity viewport;
    public static Actor player;
    public static SpriteSheet[] sprites;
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
    private static int menuState;
    private static boolean resetProfile;
    private static int menuPage;
    private static int menuSelection;
    private static int pendingCommand;
    private static int pendingCommandType;
    public static Actor partner;
    public static boolean paused;
    public static SpriteSheet[] fonts;
    private static int controlStage;
    private static int collectedCount;
    private static int challengeHits;
    private static int challengeStage;
    private static int challengeTicks;
    private static long playTime;
    private static SpriteSheet overlaySprite;
    public static boolean overlayActive;
    private static int highlightedKey;
    static Animation challengeAnimation;
    private static Actor challengeTarget;
    public static boolean forceTransition;
    private static long lastUpdateTime;
    private static byte[] saveData;
    private static long profileFrames;
    private static String pendingMessage;
    static boolean loadingFlag;
    private static byte[] levelData;
    private static int[][] levelGrid;
    private static Animation challengeIndicator;
    private static Animation effectAnimation;
    private static Animation cursorAnimation;
    public static boolean debugOption1;
    public static boolean debugOption0;
    public static int mode;
    public static boolean debugOption2;
    private static int[] valuePool;
    public static int selectedSlot;
    private static boolean ready;
    private static boolean exitRequested;
    private static boolean transitionFlag;
    static int areaType;
    public static int offsetX;
    public static int offsetY;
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
    private static int[] menuCursor;
    private static int[] menuHistory;
    private static int respawnTimer;
    private static int challengeTimeLimit;
    private static int successScene;
    private static int failureScene;
    private static int markerMargin;
    private static int markerRange;
    private static int markerX;
    private static int markerY;
    private static Animation markerArrow;
    private static int skipTarget;
    private static boolean debugMenuEnabled;
    private static String[] debugOptionNames;
    private static int[] debugValues;
    private static int debugCursor;
    private static String[] profileLabels;
    private static long[] profileTimes;
    private static long[] profileMax;
    private static int padAnchorY;
    private static boolean highlightActive;
    private static boolean controlsVisible;

    // phase 0 enters the screen, phase 1 updates it, phase 2 draws it
    private void runPhase(int phase) {
        if (phase == 0) {
            menuState = 4;
            // Entry types 11 and 23 restore the saved state. Every other entry resets counters and
            // level state, then starts a fade-in of 12 steps at speed 12.
            if (entryType != 11 && entryType != 23) {
                fadeState = 5;
                fadeSpeed = 12;
                fadeSteps = 12;
                transitionStep = 0;
                Camera.reset();
                sceneCounter = 0;
                playTime = 0L;
                collectedCount = 0;
                sceneValue = 0;
                clearLevelState();
                clearFlags(-1811939328);
                setActive(false);
            } else {
                restoreState(0);
            }
            // Entering in mode 13 keeps the current paused value. The challenge clears it when it
            // finishes.
            if (mode != 13) {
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
            InputManager.reset();
            InputManager.clearTaps();
        }
        if (phase == 1) {
            // The controls are hidden in modes 2, 1 and 14, during a fade, at control stage 5 of a
            // cutscene, and while a present player or partner has no health left. An absent actor
            // does not hide them.
            if (mode != 2 && mode != 1 && mode != 14 && (!isCutscene() || controlStage != 5) && fadeState == -1
                    && (player == null || ((Entity) player).health > 0) && (partner == null || ((Entity) partner).health > 0)) {
                controlsVisible = true;
            } else {
                controlsVisible = false;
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
                menuCursor[0] = 0;
                menuSelection = 3;
                menuState = 2;
                menuPage = 7;
                overlayActive = false;
                openMenu(5);
                return;
            }
            if (mode == 2) {
                updateHud(-1, 5, false);
            } else {
                updateHud(-1, -1, false);
            }
            if (inputDelay > 0) {
                inputDelay--;
            }
            // The pause menu in the else branch opens only when every condition here is false.
            // That means no mode 2 or 14, no cutscene, exit, message, fade or overlay. It also
            // needs a pause press (key 6, or a PAUSE release while the controls are visible) with
            // inputDelay at 0, or a pointer device while not paused. Any other frame runs the
            // normal update instead.
            if ((!isKeyPressed(6) && (!InputManager.wasReleased(KeyCodes.PAUSE) || !controlsVisible) || inputDelay > 0) && (!GameCanvas.hasPointer || paused) || mode == 2 || mode == 14
                    || isCutscene() && isCutsceneBlocking() || isCutscene() || exitRequested || messageActive || fadeState != -1 || overlayActive) {
                // A blocking cutscene skips the whole world update. The camera, input and
                // transition steps below still run.
                if (!isCutscene() || !isCutsceneBlocking()) {
                    // The draw phase sets resetProfile on every tenth profiled frame, and that
                    // zeroes the per-section times here. The peaks in profileMax are kept.
                    if (resetProfile) {
                        profileTimes = new long[8];
                    }
                    boolean ticked = false;
                    playTime += (long) GameCanvas.frameDelta;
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
                        switch (mode) {
                            case 0:
                                if (ticked) {
                                    stepWorld();
                                }
                                // Taps are cleared every frame in this mode, so they are not
                                // queued up between 66 ms ticks.
                                InputManager.clearTaps();
                                break;
                            case 2:
                                if (ticked) {
                                    // Actor input is unlocked before every scripted tick, so a
                                    // script step can lock it again for the rest of that tick.
                                    Actor.inputLocked = false;
                                    stepWorld();
                                    if (skipToEnd) {
                                        // This loop only ends when isScriptDone() turns true.
                                        // skipTarget is cleared before each runScript call so
                                        // every pass runs on to the next step.
                                        while (!isScriptDone()) {
                                            skipTarget = -1;
                                            runScript();
                                        }
                                        endScript();
                                        skipToEnd = false;
                                        break;
                                    }
                                    if (isScriptDone()) {
                                        endScript();
                                    }
                                    if (messageActive) {
                                        // A message with no text is closed at once rather than
                                        // shown.
                                        if (pendingMessage != null) {
                                            showMessage(pendingMessage, 780);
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
                                    setMode(returnMode);
                                }
                                if (ticked) {
                                    stepWorld();
                                }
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
                                                            challengeIndicator.play(1);
                                                            challengeHits++;
                                                            challengeFailed = false;
                                                        } else {
                                                            challengeIndicator.play(2);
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
                                    if (challengeTarget != null && (((Entity) challengeTarget).type == 18 || ((Entity) challengeTarget).type == 22)) {
                                        player.setAnimation(89, 1);
                                        ((Entity) player).recoveryTime = 153;
                                        if (challengeTarget.knockback != null) {
                                            // A negated value shifted right rounds toward negative
                                            // infinity, so a knockback of 5 gives -3 and one of -5
                                            // gives 2. The push is always opposite to the target's
                                            // knockback and about half its size.
                                            pushX = -challengeTarget.knockback[0] >> 1;
                                            pushY = -challengeTarget.knockback[1] >> 1;
                                        }
                                        if (!challengeSucceeded) {
                                            ((Entity) player).health -= player.stats[33] / 20;
                                        }
                                    }
                                    if (challengeTarget != null && ((Entity) challengeTarget).type == 42) {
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
                                                    ((Entity) player).direction = 0;
                                                    player.setAnimation(84, 1);
                                                    pushY = -GameCanvas.scale(6);
                                                    break;
                                                case 10:
                                                    ((Entity) player).direction = 6;
                                                    player.setAnimation(85, 1);
                                                    pushX = -GameCanvas.scale(6);
                                                    break;
                                                case 12:
                                                    ((Entity) player).direction = 2;
                                                    player.setAnimation(85, 1);
                                                    pushX = GameCanvas.scale(6);
                                                    break;
                                                case 14:
                                                    ((Entity) player).direction = 4;
                                                    player.setAnimation(86, 1);
                                                    pushY = GameCanvas.scale(6);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            ((Entity) player).recoveryTime = 153;
                                            challengeTarget.setState(1);
                                        } else {
                                            challengeTarget.setState(1);
                                            player.damage(player.maxHealth / 3, 12);
                                        }
                                    }
                                    // Only a type 30 target moves on to a success or failure
                                    // scene. Any other target, or none, returns to the mode saved
                                    // in returnMode.
                                    if (challengeTarget != null && ((Entity) challengeTarget).type == 30) {
                                        if (challengeSucceeded) {
                                            endScript();
                                            startScript(successScene);
                                        } else {
                                            endScript();
                                            startScript(failureScene);
                                        }
                                    } else {
                                        setMode(returnMode);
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
                                    if (!isKeyPressed(6) && !GameCanvas.wasKeyPressed(16) && !InputManager.wasReleased(KeyCodes.DEBUG)) {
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
                                                    ((Entity) partner).health = 0;
                                                    partner.dead = true;
                                                } else if (isRidingMode()) {
                                                    ((Entity) Actor.mount).health = 0;
                                                    Actor.mount.dead = true;
                                                } else {
                                                    ((Entity) player).health = 0;
                                                    player.dead = true;
                                                }
                                                debugKillPlayer = false;
                                            }
                                            if (debugTriggerEvent) {
                                                triggerEvent(175, -1, -1, -1, -1);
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
                                        setMode(returnMode);
                                        GameCanvas.clearKeys();
                                        InputManager.reset();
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
                                        setMode(returnMode);
                                        respawnDone = false;
                                        break;
                                    }
                                    fadeState = 1;
                                    respawnTicks = 0;
                                    player.setPosition(respawnX, respawnY);
                                    ((Entity) player).direction = respawnDirection;
                                    player.resetAction(0, -1);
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
                        // and returns to returnMode when closed.
                        if (mode != 14 && (GameCanvas.wasKeyPressed(16) || InputManager.wasReleased(KeyCodes.DEBUG)) && debugMenuEnabled) {
                            paused = true;
                            openDebugMenu();
                            setMode(14);
                        }
                        // This cap applies only to readers of frameDelta later in this frame. The
                        // play time and tick accumulator above already took the full value.
                        if (mode == 2 && GameCanvas.frameDelta > Layout.MAX_FRAME_DELTA) {
                            GameCanvas.frameDelta = Layout.MAX_FRAME_DELTA;
                        }
                        // Both flags are cleared before the script and entities run, so only this
                        // frame's updates can set them. canInteract is read in the draw phase to
                        // show the interact button.
                        Actor.collided = false;
                        Actor.canInteract = false;
                        lastUpdateTime = System.currentTimeMillis();
                        runScript();
                        updateEffects(4);
                        if (!paused) {
                            Entity.updateAll();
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
                            if (markerY < ((Entity) viewport).posY) {
                                clampedY = ((Entity) viewport).posY + markerMargin;
                                sideY = -1;
                            } else if (markerY > ((Entity) viewport).posY + 1 * GameCanvas.scale(Math.abs(480))) {
                                clampedY = ((Entity) viewport).posY + 1 * GameCanvas.scale(Math.abs(480)) - markerMargin;
                                sideY = 1;
                            } else {
                                clampedY = markerY;
                            }
                            int clampedX;
                            if (markerX < ((Entity) viewport).posX) {
                                clampedX = ((Entity) viewport).posX + markerMargin;
                                sideX = -1;
                            } else if (markerX > ((Entity) viewport).posX + 1 * GameCanvas.scale(Math.abs(800))) {
                                clampedX = ((Entity) viewport).posX + 1 * GameCanvas.scale(Math.abs(800)) - markerMargin;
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
                            markerArrow.setFrame(frame, -1);
                            // The offset is unscaled as an absolute value and the sign is put back
                            // afterwards. This gives screen coordinates relative to the viewport
                            // on both sides of zero.
                            markerArrow.setPosition((clampedX - ((Entity) viewport).posX < 0 ? -1 : 1) * GameCanvas.unscale(Math.abs(clampedX - ((Entity) viewport).posX)),
                                    (clampedY - ((Entity) viewport).posY < 0 ? -1 : 1) * GameCanvas.unscale(Math.abs(clampedY - ((Entity) viewport).posY)));
                            // Range is measured to the unclamped marker, so the result does not
                            // depend on where the arrow is drawn.
                            targetInRange = distance(((Entity) player).posX - markerX, ((Entity) player).posY - markerY) < markerRange;
                        }
                        if (ambientTimer > 0) {
                            // Every 40 frames, a random value below 20 plays the ambient sound,
                            // and the timer starts again.
                            if (--ambientTimer == 0) {
                                if (GameCanvas.random(0, 100) < 20) {
                                    playSound(0, 12, false);
                                }
                                ambientTimer = 40;
                            }
                        }
                        // The countdown only runs while the player is on the ground. Event 100
                        // therefore fires once, on the first grounded update that brings
                        // eventDelay to 0.
                        if (player != null && player.isOnGround() && eventDelay > 0) {
                            if (--eventDelay == 0) {
                                triggerEvent(100, 0, eventParam, -1, -1);
                            }
                        }
                        Camera.update();
                    }
                }
                // These run on every update frame, including blocked and paused ones, so fades,
                // camera shake and transitions keep moving.
                Camera.updateShake();
                Camera.apply();
                InputManager.update();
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
                menuCursor[3] = 0;
                openMenu(11);
            }
        }
        if (phase == 2) {
            // Skipping draws one frame only. In riding mode the animations are still refreshed so
            // they stay in step.
            if (skipDraw) {
                skipDraw = false;
                if (isRidingMode()) {
                    Animation.refresh(1);
                }
            } else {
                drawScene();
                // The exit menu opens only after any fade has finished.
                if (exitRequested && fadeState == -1) {
                    openMenu(25);
                }
                if (showProfiler) {
                    Graphics graphics = GameCanvas.graphics;
                    for (int i = 0; i < 8; i++) {
                        // Peaks are kept across resets, and only the per-frame times are cleared.
                        profileMax[i] = Math.max(profileMax[i], profileTimes[i]);
                    }
                    resetProfile = ++profileFrames % 10L == 0L;
                    ImageFont font = fonts[1];
                    int lineY = 10;
                    graphics.setColor(0);
                    graphics.fillRect(0, 10, 800, 270);
                    for (int i = 0; i < 8; i++) {
                        font.drawString(graphics, "MAX: " + profileMax[i], 0, lineY, 0);
                        font.drawString(graphics, profileLabels[i] + profileTimes[i], 400, lineY, 0);
                        lineY += 30;
                    }
                    font.drawString(graphics, "DESC: " + (String) null, 0, lineY, 0);
                }
                if (debugMenuEnabled) {
                    InputManager.drawButton(GameCanvas.graphics, KeyCodes.DEBUG);
                }
                // on-screen controls
                if (controlsVisible && (player == null || ((Entity) player).health > 0) && (partner == null || ((Entity) partner).health > 0) && !hideControls) {
                    GameCanvas.setClip(0, 0, 800, 480);
                    controls: {
                        if (isRidingMode()) {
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
                            switch (InputManager.getPadDirection(143, padAnchorY, 200)) {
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
                                if (!InputManager.isPressed(KeyCodes.PRIMARY) && (highlightedKey != 0 || !highlightActive)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 9, GameConfig.primaryX, GameConfig.primaryY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 10, GameConfig.primaryX, GameConfig.primaryY, 0);
                                }
                                if (InputManager.isPressed(KeyCodes.SWAP)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 14, GameConfig.swapX, GameConfig.swapY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 13, GameConfig.swapX, GameConfig.swapY, 0);
                                }
                                if (!InputManager.isPressed(KeyCodes.SECONDARY) && (highlightedKey != 8 || !highlightActive)) {
                                    sprites[14].drawFrame(GameCanvas.graphics, 11, GameConfig.secondaryX, GameConfig.secondaryY, 0);
                                } else {
                                    sprites[14].drawFrame(GameCanvas.graphics, 12, GameConfig.secondaryX, GameConfig.secondaryY, 0);
                                }
                            } else if (player.weapons != null) {
                                int weapon = player.weapons[0];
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
                                if (InputManager.isPressed(KeyCodes.ATTACK) || highlightedKey == 4 && highlightActive) {
                                    if (highlightedKey == 4 && highlightActive) {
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
                    // The pause button is hidden during cutscenes.
                    if (!isCutscene()) {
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
}
