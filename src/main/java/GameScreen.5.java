import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Layout {

    private static int tickCount;
    private static boolean encounterFinished;
    private static boolean encounterCancelled;
    private static Sprite encounterSprite;
    public static Actor backdrop;
    static String statusText;
    public static Sprite[] sprites;
    private static Actor[] cachedActors;
    private static Image[] bannerImages;
    private static short[] slotIds;
    private static long frameStart;
    public static SoundManager camera;
    public static boolean encounterActive;
    public static Sprite[] fonts;
    private static Image[] tileImages;
    private static int[][] cooldowns;
    private static int textLineHeight;
    private static int textY;
    private static int textScrollSpeed;
    private static int encounterScore;
    private static int encounterRound;
    private static int encounterTick;
    static SoundManager overlayLayer;
    static SoundManager encounterMarker;
    private static Unit encounterTarget;
    private static Sprite[] layerSprites;
    private static long lastLightTime;
    static boolean alternateMode;
    private static short[] textBreaks;
    private static SoundManager encounterView;
    public static boolean idleFlag;
    public static int gameState;
    public static int activeSlot;
    static int bossHealth;
    public static int cursorY;
    private static int[] encounterValues;
    public static boolean debugMode2 = true;
    static int[] viewBounds = new int[4];
    public static int lastZoneType = -1;
    private static int[][] frameTable;
    public static byte[] collisionBits;
    static int encounterLives;
    static final boolean[] solidTiles;
    static final boolean[] enabledModes;
    private static String[] menuItems;
    private static boolean[][] savedEnabled;
    private static int[][][] frameSets;
    private static int backgroundIndex;
    private static char[] punctuation;

    // op 0 tints, 1 resets, 2 blends, 3 copies the source palette with its alpha scaled by amount percent
    static void applyPaletteOp(Sprite sprite, int palette, int op, int source, int amount) {
        switch (op) {
            case 0:
                sprite.tintPalette(palette, amount);
                break;
            case 1:
                sprite.resetPalette(palette);
                break;
            case 2:
                blendPalette(sprite, palette, source, amount);
                break;
            case 3: {
                if (sprite.palettes != null) {
                    int from = source < 0 ? palette : source;
                    int[] src = sprite.palettes[from];
                    int[] dst = sprite.palettes[palette];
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

    private static void showText(String text, int width) {
        statusText = text;
        textBreaks = wrapText(fonts[1], statusText, width);
        textY = 420;
        textScrollSpeed = -2;
        textLineHeight = fonts[1].getHeight() + fonts[1].getSpacing();
    }

    public static void drawTiles(Graphics graphics) {
        // fromFixed is applied to the magnitude and the sign is put back afterwards. The shift by
        // 5 then turns pixels into 32-pixel tile indices, so a pixel value of 70 gives column 2.
        int left = (viewBounds[0] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[0])) >> 5;
        int top = (viewBounds[1] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[1])) >> 5;
        int right = (viewBounds[2] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[2])) >> 5;
        int bottom = (viewBounds[3] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[3])) >> 5;
        // Tile bounds are clamped to layer 1's map, so a view hanging past any map edge still
        // draws only existing cells.
        int startCol = left > SoundManager.getWidth(1) - 1 ? SoundManager.getWidth(1) - 1 : left < 0 ? 0 : left;
        int endCol = right > SoundManager.getWidth(1) - 1 ? SoundManager.getWidth(1) - 1 : right < 0 ? 0 : right;
        int row = top > SoundManager.getHeight(1) - 1 ? SoundManager.getHeight(1) - 1 : top < 0 ? 0 : top;
        int endRow = bottom > SoundManager.getHeight(1) - 1 ? SoundManager.getHeight(1) - 1 : bottom < 0 ? 0 : bottom;
        for (; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // Only cells whose state passes isInRange against 96 are drawn.
                if (isPassable(col, row, 96)) {
                    // Screen position is the tile's pixel origin minus the view origin, both in
                    // pixels.
                    int x = (col << 5) - (viewBounds[0] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[0]));
                    int y = (row << 5) - (viewBounds[1] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(viewBounds[1]));
                    layerSprites[1].drawTile(graphics, SoundManager.getTile(1, col, row), x, y, SoundManager.getFlags(1, col, row));
                }
            }
        }
    }

    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style, int mode) {
        // A negative width or height draws nothing and leaves the cooldowns untouched.
        if (width >= 0 && height >= 0) {
            updatePanelMode(mode);
            // Every drawn panel counts down each cooldown by one, stopping at zero.
            for (int count = 0; count < cooldowns.length; count++) {
                if (cooldowns[count][0] > 0) {
                    cooldowns[count][0]--;
                }
            }
            // tiled 100x64 background
            GameCanvas.setClip(graphics, x, y, width, height);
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
                    ImageUtil.drawImage(graphics, tileImages[backgroundIndex], tileX, tileY, 20);
                    col++;
                    tileX += 100;
                }
                row++;
                tileY += 64;
            }
            // The full-screen clip is restored before the frame is drawn, because the frame sits
            // on and outside the panel edge.
            GameCanvas.setClip(graphics, 0, 0, 800, 480);
            switch (style) {
                case 0: {
                    // frame: horizontal edges, vertical edges, then corners
                    FrameSheet frame = sprites[13];
                    int edgeWidth = frame.getFrameWidth(36);
                    int edgeHeight = frame.getFrameHeight(34);
                    // Falling back to 64 keeps the vertical edge loop from never advancing.
                    if (edgeHeight <= 0) {
                        edgeHeight = 64;
                    }
                    // Edges are clipped to the panel span so the last repeated piece does not run
                    // past a corner.
                    GameCanvas.setClip(graphics, x, 0, width, 480);
                    for (int edgeX = x; edgeX < x + width; edgeX += edgeWidth) {
                        frame.drawFrame(graphics, 36, edgeX, y, 0);
                        frame.drawFrame(graphics, 37, edgeX, y + height, 0);
                    }
                    GameCanvas.setClip(graphics, 0, y, 800, height);
                    for (int edgeY = y; edgeY < y + height; edgeY += edgeHeight) {
                        frame.drawFrame(graphics, 34, x, edgeY, 0);
                        frame.drawFrame(graphics, 35, x + width, edgeY, 0);
                    }
                    GameCanvas.setClip(graphics, 0, 0, 800, 480);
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
        // A call while state 13 is already active is ignored. changeState(13) runs last, so
        // everything is set up before the guard takes effect.
        if (gameState != 13) {
            encounterValues = new int[3];
            if (((Actor) target).kind == 42) {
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
            SoundManager marker;
            encounterMarker = marker = new SoundManager(sprites[14], HudPosition.x, HudPosition.y);
            // The marker's target mirrors its start across the 800-pixel width, so an x of 100
            // moves toward 700.
            marker.setTargetPosition(800 - HudPosition.x, HudPosition.y);
            initEncounter();
            encounterLives = 3;
            encounterActive = true;
            changeState(13);
        }
    }

    private static void setAlternateMode(boolean enabled) {
        // lastZoneType starts at -1, so this must not run until a zone type has been set.
        if (enabledModes[lastZoneType]) {
            int variant = enabled ? 1 : 0;
            for (int k = 0; k < Actor.count; k++) {
                if (Actor.actors[k] != null) {
                    for (int s = 0; s < Actor.sheets.length; s++) {
                        if (Actor.isSheetLoaded(s) && Actor.sheets[s] != null && Actor.actors[k].getSheet() == Actor.sheets[s]) {
                            // Sheet 23 is switched through its shared frame states rather than per
                            // actor, so every actor using it changes together.
                            if (s == 23) {
                                // frames marked 2 keep their state
                                FrameSheet sheet = Actor.sheets[s];
                                for (int f = 0; f < sheet.frameStates.length; f++) {
                                    if (sheet.frameStates[f] != 2) {
                                        sheet.frameStates[f] = variant;
                                    }
                                }
                            } else {
                                ((Actor) Actor.actors[k]).variant = variant;
                            }
                        }
                    }
                }
            }
            layerSprites[1].setVariant(variant);
            SoundManager.refreshLayer(1);
            alternateMode = enabled;
        }
    }

    // Each record: little-endian shorts, the count at byte offset 8 plus 5 header values
    private static void loadActors(byte[] data) {
        int pos = 0;
        // The backdrop is created before the records, so it exists even when data is empty.
        backdrop = Actor.create(new int[]{3, -1, 0, 0, 0});
        idleFlag = false;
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
            Actor.create(params);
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
            } else if (mode == 1 && !isCellLocked(index % cursorY, index / cursorY, -821624832)) {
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
            int left = (rect[0] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(rect[0])) >> 5;
            int top = (rect[1] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(rect[1])) >> 5;
            int right = (rect[2] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(rect[2])) >> 5;
            int bottom = (rect[3] < 0 ? -1 : 1) * GameCanvas.fromFixed(Math.abs(rect[3])) >> 5;
            // Bounds are inclusive, so a cell touched only by the right or bottom edge is updated
            // too. They are not clamped; updateBit drops indices that are too high.
            for (; top <= bottom; top++) {
                for (int col = left; col <= right; col++) {
                    updateBit(bits, top * cursorY + col, mode);
                }
            }
        }
    }

    public static final void normalizeVector(final int[] array) {
        final int approxDistance = approxDistance(array[0], array[1]);
        // Distances under 4 are left as they are, which avoids division by zero and huge results
        // from tiny vectors.
        if (approxDistance < 4) {
            return;
        }
        array[0] = GameCanvas.toFixed(array[0]) / approxDistance;
        array[1] = GameCanvas.toFixed(array[1]) / approxDistance;
    }

    public static final void copyVector(final int[] array, final int[] array2) {
        array[0] = array2[0];
        array[1] = array2[1];
    }

    public static final void subtractVector(final int[] array, final int[] array2, final int[] array3) {
        array3[0] = array[0] - array2[0];
        array3[1] = array[1] - array2[1];
    }

    public static boolean isPlaying() {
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

    public static boolean canMove(final int n) {
        switch (n) {
            case 0: {
                return isSlotBlocked(0);
            }
            case 1: {
                return GameCanvas.isKeyPressed(9) || (isSlotBlocked(0) && isSlotBlocked(3));
            }
            case 2: {
                return isSlotBlocked(3);
            }
            case 3: {
                return GameCanvas.isKeyPressed(15) || (isSlotBlocked(1) && isSlotBlocked(3));
            }
            case 4: {
                return isSlotBlocked(1);
            }
            case 5: {
                return GameCanvas.isKeyPressed(13) || (isSlotBlocked(1) && isSlotBlocked(2));
            }
            case 6: {
                return isSlotBlocked(2);
            }
            case 7: {
                return GameCanvas.isKeyPressed(7) || (isSlotBlocked(0) && isSlotBlocked(2));
            }
        }
        return false;
    }

    public static boolean isAdjacentDir(final int n, final int n2) {
        // Adding 8 keeps the modulo non-negative, so for n2 = 0 the values 7, 0 and 1 match.
        return n == (n2 + 8 + 1) % 8 || n == (n2 + 8) % 8 || n == (n2 + 8 - 1) % 8;
    }

    static boolean isPassable(final int n, final int n2, final int n3) {
        return isInRange(getCellState(n, n2), n3);
    }

    public static boolean isWithinRange(final int dx, final int dy, final int x, final int y, final int n) {
        return approxDistance(dx - x, dy - y) < n;
    }

    public static boolean traceLine(final int x0, final int y0, final int x1, final int y1, final int mask, final int[] array) {
        if (array != null) {
            array[0] = x0;
            array[1] = y0;
        }

        final int dx = x1 - x0;
        final int dy = y1 - y0;

        // Samples are at most 32 pixels apart, one per tile. The +1 makes a zero-length line take
        // one step and never divide by zero.
        final int n6 = Math.max(Math.abs(dx) / 32, Math.abs(dy) / 32) + 1;

        // Steps are kept with 12 fractional bits so rounding does not drift along long lines. For
        // dx = 100, the line is sampled in 4 steps of 25 pixels.
        final int step_x = (dx << 12) / n6;
        final int step_y = (dy << 12) / n6;
        int current_x = x0 << 12;
        int current_y = y0 << 12;

        int i = 0;

        while (i < n6) {
            current_x += step_x;
            current_y += step_y;

            // The start point is never tested, only each sample after it, up to and including the
            // end.
            if (!isBlockedAt(current_x >> 12 >> 5, current_y >> 12 >> 5, mask)) {
                i++;
            } else {
                if (array != null) {
                    array[0] = current_x >> 12;
                    array[1] = current_y >> 12;
                }
                return false;
            }

        }

        return true;
    }

    public static boolean traceLineFree(final int n, final int n2, final int n3, final int n4, final int[] array) {
        return traceLineStop(n, n2, n3, n4, array, false);
    }

    public static boolean traceLineStop(final int x1, final int y1, final int x2, final int y2, final int[] out, final boolean stopAtBoundary) {
        if (out != null) {
            // out holds the end point unless a blocked cell is hit.
            out[0] = x2;
            out[1] = y2;
        }

        final int dx = x2 - x1;
        final int dy = y2 - y1;

        int n6 = Math.max(Math.abs(dx) >> 5, Math.abs(dy) >> 5) + 1;

        int step_x = (dx << 12) / n6;
        int step_y = (dy << 12) / n6;

        int current_x = x1 << 12;
        int current_y = y1 << 12;
        // prev starts at the start point, so a block on the first sample with stopAtBoundary
        // reports the start.
        int prev_x = current_x;
        int prev_y = current_y;

        int i = 0;
        while (i < n6) {
            current_x += step_x;
            current_y += step_y;

            int cellState = getCellState(current_x >> 12 >> 5, current_y >> 12 >> 5);
            // A sample blocks only when the cell both matches the low bits of 17 and passes
            // isInRange against 31.
            if (!matchesLowBits(cellState, 17) || !isInRange(cellState, 31)) {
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

    static boolean inBounds(final int n, final int n2, final int[] array) {
        return n >= array[0] && n <= array[2] && n2 >= array[1] && n2 <= array[3];
    }

    public static boolean isReady(final int n, final long n2) {
        // Both paths require at least n2 milliseconds since the last key press.
        return (n == readDirection() && System.currentTimeMillis() - GameCanvas.lastPressTime >= n2) || (canMove(n) && System.currentTimeMillis() - GameCanvas.lastPressTime >= n2);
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

    static boolean isBitClear(final byte[] array, final int n, final int n2) {
        final int n3 = n2 * cursorY + n;
        final int n4 = n3 / 8;
        final int n5 = n3 % 8;

        // Cells beyond the array count as not clear.
        if (n4 < 0 || n4 > array.length - 1) {
            return false;
        }

        return ((array[n4] >> n5) & 1) == 0;
    }

    static boolean lineClear(final byte[] array, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n3 - n;
        final int n6 = n4 - n2;
        // The loop takes max + 1 samples, and the last one lands on the end point. The start cell
        // is not tested.
        final int max = Math.max(Math.abs(n5) >> 5, Math.abs(n6) >> 5);
        final int n7 = (n5 << 12) / (max + 1);
        final int n8 = (n6 << 12) / (max + 1);
        int n9 = n << 12;
        int n10 = n2 << 12;

        for (int i = 0; i <= max; ++i) {
            n9 += n7;
            n10 += n8;
            if (!isBitClear(array, n9 >> 12 >> 5, n10 >> 12 >> 5)) {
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

    public static final int[] makePoint(final int n, final int n2) {
        final int[] array = {n, n2};
        return array;
    }
}
