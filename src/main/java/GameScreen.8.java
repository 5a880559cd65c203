public final class GameScreen extends GameCanvas implements Layout {

    public static Unit hero;
    private static SoundManager backButton;
    private static SoundManager commandMenu;
    public static Unit bossActor;
    private static Sequence currentSequence;
    private static int activeEffect;
    private static int dialogStep;
    private static int dialogCount;
    private static int dialogTimer;
    private static String currentLabel;
    private static int blinkTimer;
    private static int boxWidth;
    private static int animX;
    private static int animY;

    private static boolean spriteEnabled;
    private static boolean endingShown;
    private static boolean flagK;

    private static Actor[] entities;
    private static Actor[] entityRefs;

    private static int[] entityY;
    private static int[] entityFrame;
    private static int[] entityHeight;
    private static int[] bufferRow;
    private static int[] entityWidth;
    private static int[] entityX;
    private static byte[] entryStates;
    private static byte[] entryData2;
    private static byte[] entryTypes;
    private static byte[] entryFlags;
    private static int targetX;
    private static int targetY;
    private static int cameraX2;
    private static int cameraY2;

    private static long frameStart;
    private static int screenWidth2;
    private static int screenHeight2;


    // Advances the script track of the given slot by one tick; returns true once the track has ended.
    private static boolean stepScript(int slot) {
        if (entityWidth[slot] == -1) {
            return true;
        }
        entityX[slot]++;
        // Keyframe header: a 16-bit little-endian time (low byte first, so bytes 0x34 0x12 read as
        // 0x1234), then a one-byte command count. The short cast makes 0xFF 0xFF read as -1.
        short waitUntil = (short) (((entryData2[entityWidth[slot] + 1] & 0xFF) << 8) | (entryData2[entityWidth[slot]] & 0xFF));
        // Commands run only on the tick that equals the stored time exactly. Each keyframe time
        // must therefore be greater than the tick at which the previous keyframe ran, or that
        // keyframe is never reached.
        if (entityX[slot] == waitUntil) {
            int ip = entityWidth[slot] + 2;
            int commandCount = entryData2[ip++] & 0xFF;
            // Each command is one opcode byte followed by operands of fixed size. An opcode not
            // handled below consumes only its own byte, so every opcode in the data must appear
            // here for later commands to be read from the right offset.
            for (int cmd = 0; cmd < commandCount; cmd++) {
                int opCode = entryData2[ip++] & 0xFF;
                switch (opCode) {
                    case 11: {
                        int deltaX = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int deltaY = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        // The magnitude is converted and the sign put back, so -5 converts to
                        // exactly -toFixed(5). The same pattern is used for every signed
                        // coordinate in this method.
                        targetX = (deltaX < 0 ? -1 : 1) * toFixed(Math.abs(deltaX));
                        targetY = (deltaY < 0 ? -1 : 1) * toFixed(Math.abs(deltaY));
                        break;
                    }
                    case 12: {
                        int destX = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int destY = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        // Coordinates are relative to the screen centre. With screenWidth2 = 240
                        // and destX = 200, the offset is 200 - 120 = 80.
                        int moveByX = destX - (screenWidth2 / 2);
                        int moveByY = destY - (screenHeight2 / 2);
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
                        targetX = cameraX2;
                        targetY = cameraY2;
                        break;
                    }
                    case 21: {
                        int x = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        if (entities[slot] != null && !isSpecialTarget(entities[slot])) {
                            entities[slot].setPosition((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        }
                        break;
                    }
                    case 22: {
                        // Unlike the other 16-bit operands there is no short cast, so frames
                        // 0..65535 are read as unsigned.
                        int frame = (entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF;
                        ip += 2;
                        if (entities[slot] != null && !isSpecialTarget(entities[slot])) {
                            entities[slot].setFrameAndApply(frame, -1);
                        }
                        break;
                    }
                    case 23: {
                        int flagsData = (entryData2[ip + 3] & 0xFF) << 24 | (entryData2[ip + 2] & 0xFF) << 16
                                | (entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF;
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
                        int val32 = (entryData2[ip + 3] & 0xFF) << 24 | (entryData2[ip + 2] & 0xFF) << 16
                                | (entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF;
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
                        short v1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(v1, v2, -1, -1);
                        break;
                    }
                    case 35: {
                        short v1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v3 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(v1, v2, v3, -1);
                        break;
                    }
                    case 36: {
                        short v1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v3 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        short v4 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchEvent(v1, v2, v3, v4);
                        break;
                    }
                    case 37: {
                        int cmd2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        int cmd2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int x = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, x, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        int cmd2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int x = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(cmd2, x, y, -1, -1);
                        break;
                    }
                    case 41: {
                        int x = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        entityRefs[slot].setPosition((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        break;
                    }
                    case 42: {
                        // This frame operand is a single unsigned byte (0..255), not 16 bits like
                        // opcode 22.
                        int frame = entryData2[ip++] & 0xFF;
                        entityRefs[slot].setFrameAndApply(frame, -1);
                        break;
                    }
                    case 43: {
                        int flags = (entryData2[ip + 3] & 0xFF) << 24 | (entryData2[ip + 2] & 0xFF) << 16
                                | (entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF;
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
                        int val32 = (entryData2[ip + 3] & 0xFF) << 24 | (entryData2[ip + 2] & 0xFF) << 16
                                | (entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF;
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
                        int amp = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int time = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(100, amp, time, -1, -1);
                        break;
                    }
                    case 62: {
                        int songId = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(113, songId, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        int id = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int v1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int v2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int v3 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(id, v1, v2, v3, -1);
                        break;
                    }
                    case 65: {
                        int vol = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(117, vol, -1, -1, -1);
                        break;
                    }
                    case 68: {
                        int frame = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int speed = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(122, frame, speed, -1, -1);
                        break;
                    }
                    case 73: {
                        int arg1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(130, arg1, arg2, -1, -1);
                        break;
                    }
                    case 75: {
                        int btnX = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int btnY = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(132, btnX, btnY, -1, -1);
                        break;
                    }
                    case 76: {
                        int arg1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(133, arg1, arg2, -1, -1);
                        break;
                    }
                    case 77: {
                        int arg1 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int arg2 = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(134, arg1, arg2, -1, -1);
                        break;
                    }
                    case 78: {
                        int firstPage = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int pageCount = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int nextLabel = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(135, firstPage, pageCount, nextLabel, -1);
                        break;
                    }
                    case 79: {
                        int imgId = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int frameCnt = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(136, imgId, frameCnt, -1, -1);
                        break;
                    }
                    case 80: {
                        int skipFrame = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int skipCount = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(138, skipFrame, skipCount, -1, -1);
                        break;
                    }
                    case 87: {
                        // The operand byte is consumed whatever its value. The effect and the
                        // queued event happen only when it is 0.
                        if (entryData2[ip++] == 0) {
                            Effects.play(0, 100, 1, 4);
                            queueEvent(5, 10);
                        }
                        break;
                    }
                    case 88: {
                        int x = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        int y = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        scrollTo((x < 0 ? -1 : 1) * toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * toFixed(Math.abs(y)));
                        break;
                    }
                    case 89: {
                        // Operand block of 18 bytes. Relative to the first operand byte p: p..p+5
                        // are skipped, the frame is at p+6..p+7, the page byte is at p+9, the
                        // sequence id at p+10, the page start at p+11..p+12, the reset flag at
                        // p+14, the instance id at p+15..p+16 and the blink value at p+17. Bytes
                        // p+8 and p+13 are unused.
                        ip += 2;
                        int idx = ip + 2 + 2;
                        int frame = (short) ((entryData2[idx + 1] & 0xFF) << 8 | entryData2[idx] & 0xFF);
                        idx += 2 + 1;
                        setDialogPages(-1, frame, -1, 430, -1, entryData2[idx++], 33);
                        setDialogAnchor(-1);
                        byte sequenceId = entryData2[idx++];
                        int pageStart = (short) ((entryData2[idx + 1] & 0xFF) << 8 | entryData2[idx] & 0xFF);
                        idx += 2 + 1;
                        setFlags(sequenceId, pageStart, true);
                        // The flag byte is read first in the condition, so idx advances even when
                        // the dialog reset is not applied.
                        if (entryData2[idx++] == 1 && activeEffect != 1 && currentLabel != null) {
                            dialogTimer = 30;
                            dialogStep = 0;
                            dialogCount = 0;
                        }
                        short instanceId = (short) ((entryData2[idx + 1] & 0xFF) << 8 | entryData2[idx] & 0xFF);
                        idx += 2;
                        byte blinkValue = entryData2[idx];
                        ip = idx + 1;
                        // Zero or negative instance ids mean no actor, and the lookup is skipped.
                        Actor actor = instanceId <= 0 ? null : Actor.findByInstanceId(instanceId);
                        if (actor != null) {
                            SoundManager sprite = actor.sprite;
                            // These actor kinds show commandMenu, set to a fixed sequence, instead
                            // of the actor's own sprite.
                            if ((actor.lifePart == 2 && actor.iconId == 0) || (actor.lifePart == 0 && actor.iconId == 7)) {
                                commandMenu.setSequence(Actor.isHighlighted(actor) ? 3 : 2, -1);
                                sprite = commandMenu;
                            } else if (actor.kind == 6) {
                                commandMenu.setSequence(6, -1);
                                sprite = commandMenu;
                            }
                            backButton = sprite;
                            blinkTimer = blinkValue;
                            if (backButton != null) {
                                if (blinkTimer == 0) {
                                    // -2 clears only bit 0. A blink value of 0 turns that bit off,
                                    // and any other value turns it on.
                                    backButton.flags &= -2;
                                } else {
                                    backButton.flags |= 1;
                                }
                                animY = boxWidth - 16;
                                if (blinkTimer == 0) {
                                    animY = 16;
                                    animX = 32;
                                }
                                layoutHud();
                            }
                        }
                        break;
                    }

                    case 90: {
                        dispatchCommand(0xAF, -1, -1, -1, -1);
                        break;
                    }
                    case 91: {
                        int flag = entryData2[ip++];
                        if (flag > 0) {
                            Unit.selectFrameRow(1);
                        } else {
                            Unit.selectFrameRow(0);
                        }
                        bossActor.setFrameAndApply(Unit.createOfType(2), -1);
                        break;
                    }
                    case 100: {
                        short duration = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        byte deltaFrame = entryData2[ip++];
                        entities[slot].setFrame(duration, deltaFrame, true);
                        break;
                    }
                    case 101: {
                        int zOffset = entryData2[ip++];
                        ((Actor) entities[slot]).depth = zOffset + 10;
                        break;
                    }
                    case 102: {
                        int delay = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        // The delay operand is consumed even when flagK suppresses the command.
                        if (!flagK) {
                            dispatchCommand(0xA9, delay, -1, -1, -1);
                        }
                        break;
                    }
                    case 103: {
                        applyHighlight(entryData2[ip++] > 0);
                        break;
                    }
                    case 104: {
                        int v = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAC, v, -1, -1, -1);
                        break;
                    }
                    case 105: {
                        int v = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAD, v, -1, -1, -1);
                        break;
                    }
                    case 106: {
                        int v = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
                        ip += 2;
                        dispatchCommand(0xAE, v, -1, -1, -1);
                        break;
                    }
                }
            }
            // The step is cleared before looking ahead. If the next keyframe does not start with a
            // matching move opcode, nothing interpolates until it runs.
            entityFrame[slot] = 0;
            entityY[slot] = 0;
            // Remembers the offset of the keyframe that just ran. entityWidth then moves on to the
            // next one.
            bufferRow[slot] = entityWidth[slot];
            // Past the end of the track data, the track is marked ended. This call still returns
            // false, and true is returned from the next call on.
            if (ip >= entityHeight[slot]) {
                entityWidth[slot] = -1;
                return false;
            }
            entityWidth[slot] = ip;
            // Per-tick step toward the next keyframe's target
            int startTime = entityX[slot];
            // Lookahead into the next keyframe: ip+0..1 is its time and ip+2 its command count.
            // ip+3 is the opcode of its first command, and ip+4..7 are that command's two
            // coordinates. Only the first command is examined.
            int endTime = (short) ((entryData2[ip + 1] & 0xFF) << 8 | entryData2[ip] & 0xFF);
            switch (entryTypes[slot]) {
                case 1: {
                    if (entryData2[ip + 3] == 11) {
                        int destX = (short) ((entryData2[ip + 4 + 1] & 0xFF) << 8 | entryData2[ip + 4] & 0xFF);
                        int destY = (short) ((entryData2[ip + 6 + 1] & 0xFF) << 8 | entryData2[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        // The tick span is converted to the same fixed-point form as the distance.
                        // Dividing then gives the step added on each tick until the next keyframe.
                        // For example, a span of 8 ticks turns toFixed(40) into toFixed(5) per
                        // tick.
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX + 0;
                        int diffY = frameDestY + 0;
                        entityFrame[slot] = divideFixed(diffX, frameDiv);
                        entityY[slot] = divideFixed(diffY, frameDiv);
                    } else if (entryData2[ip + 3] == 12) {
                        int destX = (short) ((entryData2[ip + 4 + 1] & 0xFF) << 8 | entryData2[ip + 4] & 0xFF);
                        int destY = (short) ((entryData2[ip + 6 + 1] & 0xFF) << 8 | entryData2[ip + 6] & 0xFF);
                        int destFixedX = ((destX - (screenWidth2 / 2) < 0) ? -1 : 1) * toFixed(Math.abs(destX - (screenWidth2 / 2)));
                        int destFixedY = ((destY - (screenHeight2 / 2) < 0) ? -1 : 1) * toFixed(Math.abs(destY - (screenHeight2 / 2)));
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX + 0;
                        int diffY = frameDestY + 0;
                        entityFrame[slot] = divideFixed(diffX, frameDiv);
                        entityY[slot] = divideFixed(diffY, frameDiv);
                    } else if (entryData2[ip + 3] == 14) {
                        // The camera offset is taken from the hero's direction at this tick. A
                        // later change of direction does not alter the step computed here.
                        setCameraOffset(hero.direction);
                        int destFixedX = cameraX2;
                        int destFixedY = cameraY2;
                        int frameDestX = destFixedX - targetX;
                        int frameDestY = destFixedY - targetY;
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffX = frameDestX + 0;
                        int diffY = frameDestY + 0;
                        entityFrame[slot] = divideFixed(diffX, frameDiv);
                        entityY[slot] = divideFixed(diffY, frameDiv);
                    }
                    break;
                }
                case 2: {
                    // Entity moves interpolate only when the next keyframe starts with opcode 21
                    // on a present, non-special entity.
                    if (entities[slot] != null && !isSpecialTarget(entities[slot]) && entryData2[ip + 3] == 21) {
                        int destX = (short) ((entryData2[ip + 4 + 1] & 0xFF) << 8 | entryData2[ip + 4] & 0xFF);
                        int destY = (short) ((entryData2[ip + 6 + 1] & 0xFF) << 8 | entryData2[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        // The distance is measured from the entity's current position, not from
                        // the last keyframe's coordinates.
                        int diffX = subtract(destFixedX, entities[slot].posX);
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffY = subtract(destFixedY, entities[slot].posY);
                        entityFrame[slot] = divideFixed(diffX, frameDiv);
                        entityY[slot] = divideFixed(diffY, frameDiv);
                        if (entities[slot].isSelectable()) {
                            Unit entity = (Unit) entities[slot];
                            // A selectable unit is turned to face the destination before it starts
                            // moving.
                            entity.direction = drawLine(destFixedX, destFixedY, entity.posX, entity.posY);
                            int moveIndex = -1;
                            // Units of kind 5 or 6 whose frame is in 5..10 also get moveBy(5).
                            if (entity.kind == 5 && entity.frame >= 5 && entity.frame <= 10) {
                                moveIndex = 5;
                            } else if (entity.kind == 6 && entity.frame >= 5 && entity.frame <= 10) {
                                moveIndex = 5;
                            }
                            if (moveIndex > -1) {
                                entity.moveBy(moveIndex, -1);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    if (entryData2[ip + 3] == 41) {
                        int destX = (short) ((entryData2[ip + 4 + 1] & 0xFF) << 8 | entryData2[ip + 4] & 0xFF);
                        int destY = (short) ((entryData2[ip + 6 + 1] & 0xFF) << 8 | entryData2[ip + 6] & 0xFF);
                        int destFixedX = ((destX < 0) ? -1 : 1) * toFixed(Math.abs(destX));
                        int destFixedY = ((destY < 0) ? -1 : 1) * toFixed(Math.abs(destY));
                        int diffX = subtract(destFixedX, entityRefs[slot].posX);
                        int frameDiv = (endTime - startTime < 0 ? -1 : 1) * toFixed(Math.abs((endTime - startTime)));
                        int diffY = subtract(destFixedY, entityRefs[slot].posY);
                        entityFrame[slot] = divideFixed(diffX, frameDiv);
                        entityY[slot] = divideFixed(diffY, frameDiv);
                    }
                    break;
                }
            }
        } else if ((entryFlags[slot] & 0x1) != 0) {
            switch (entryTypes[slot]) {
                case 1: {
                    // Type 1 tracks move the shared camera target.
                    targetX += entityFrame[slot];
                    targetY += entityY[slot];
                    break;
                }
                case 2: {
                    if (entities[slot] != null && !isSpecialTarget(entities[slot])) {
                        entities[slot].setPosX(entities[slot].posX + entityFrame[slot]);
                        entities[slot].setPosY(entities[slot].posY + entityY[slot]);
                    }
                    break;
                }
                case 3: {
                    entityRefs[slot].setPosX((entities[slot]).posX + entityFrame[slot]);
                    entityRefs[slot].setPosY((entities[slot]).posY + entityY[slot]);
                    break;
                }
            }
        }
        return false;
    }

}
