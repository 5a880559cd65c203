/*
 * Plays sounds through per-channel command queues and draws scrolling tile layers through a
 * wrapping back buffer, all in static state, while each instance tracks the playback of one
 * animation sequence from a TileMap. Callers enqueue prepare, play, stop, pause and resume
 * commands, and a worker thread started by initPlayers drains them in processCommands, sleeping 62
 * ms between passes, to drive the MMAPI Players built by loadSound or prepareOnChannel. Tile
 * layers need initLayers, then loadLayer; drawLayer refills only newly exposed rows and columns of
 * a layer's buffer, records what it refilled as dirty rectangles that drawSprite reads, and copies
 * the buffer to the screen in up to four pieces. The animation methods count ticks in advance and
 * render the current frame with the instance's position, flags and optional palette.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Each instance holds one animation's sequence, frame, timing and position; the instance built in
 * initPlayers serves only as the worker thread's Runnable.
 */
final class SoundManager
implements Runnable {
    private static SoundManager instance;
    private static Thread thread;
    /**
     * Index per sound id that GameCanvas.getUtf8Entry turns into the content type passed to
     * Manager.createPlayer.
     */
    private static int[] soundTypes;
    /**
     * TileMap that draws the tiles of each layer, set by loadLayer.
     */
    private static TileMap[] layerSprites;
    private static Player[] players;
    /**
     * Raw bytes per sound id; loadSound clears its entry again once the player is built.
     */
    private static byte[][] soundData;
    /**
     * Per layer, 16 ints: 0 and 1 must both be 1 to draw, 2 and 3 the map size in tiles, 5 and 6
     * the map size in pixels, 7 and 8 the buffer size, 9 to 12 the first column, first row, last
     * column and last row already in the buffer (-1 for none), 13 and 14 the scroll, and 15 the
     * flag bits.
     */
    private static int[][] layerInfo;
    private static Graphics[][] layerGraphics;
    private static Image[][] layerImages;
    /**
     * Per layer, [0] holds tile ids and [1] optional cell flags, one unsigned byte per cell in
     * row-major order.
     */
    private static byte[][][] layerMaps;
    /**
     * Per layer, up to maxRects dirty rectangles as x, y, width and height in buffer coordinates;
     * rectCount says how many are valid.
     */
    private static int[][][] layerRects;
    /**
     * Set by initPlayers; while false the queue ignores new commands and loading, releasing and
     * processing return early.
     */
    private static boolean enabled;
    /**
     * Sound id each channel holds, -1 when empty.
     */
    private static int[] currentSound;
    /**
     * Players built by loadSound, indexed by sound id in 37 slots; they stay open across plays
     * until releaseSound closes them.
     */
    private static Player[] loadedPlayers;
    /**
     * Priority of the sound last started on each channel; prepareOnChannel compares a new request
     * against it.
     */
    private static int[] priorities;
    private static boolean updating;
    /**
     * 0 no player, 1 prepared or stopped, 2 playing, 3 paused by command 5.
     */
    private static int[] channelStates;
    private static int[] channelVolumes;
    private static int[] channelLoops;
    /**
     * Ring of 7 slots per channel, each slot a command plus four arguments; queueIndex gives a
     * slot's offset.
     */
    private static int[] queue;
    /**
     * Slot of each channel's oldest entry.
     */
    private static int[] queueHead;
    /**
     * Entries waiting per channel, including entries cancelled to command 0.
     */
    private static int[] queueCount;
    private static int volume;
    private static int soundCount;
    /**
     * Number of valid entries in layerRects, one counter shared by all layers; drawLayer resets it
     * for a layer owning its buffer and drawTiles appends to it.
     */
    private static int rectCount;
    /**
     * Multiplier from a frame's stored duration to the ticks that advance counts.
     */
    private static int frameTimeScale;
    private static int noSequence;
    private static final int channelCount;
    private static boolean disabled;
    /**
     * Scratch for popEvent: [0] the command, [1] to [4] its arguments, [5] the queue length before
     * the pop.
     */
    private static int[] commandBuffer;
    /**
     * 0 and 1 view width and height, 2 and 5 tile width and height, 3 and 6 their shifts, 4 and 7
     * their masks.
     */
    private static int[] layerSize;
    private static short[] indexAdjustTable;
    private static short[] stepSizeTable;
    /**
     * Set by initLayers; the layer methods that test it do nothing before then.
     */
    private static boolean layersReady;
    private static int layerCount;
    private static int lastLayer;
    private static int lastChannel;
    private static int tickCounter;
    private static final int maxRects;
    /**
     * True when no sequence runs; advance skips work and setSequence restarts while it is set.
     */
    private boolean stopped;
    /**
     * Transform bits passed to drawCellAligned; bit 1 is the one setDirection toggles.
     */
    int flags;
    private int frameIndex;
    /**
     * Ticks gathered on the current frame.
     */
    private int frameTicks;
    /**
     * Plays left after the current one; negative means endless.
     */
    private int repeatsLeft;
    /**
     * Palette used only during render, -1 to keep the frames' own.
     */
    private int overridePalette;
    int posX;
    int posY;
    /** Point the animation heads for (the encounter marker's far side). */
    int targetX;
    int targetY;
    TileMap frames;
    private int sequenceId;

    /**
     * Offset of a slot in queue: each channel owns 7 slots of 5 ints, so channel 0, slot 3 starts
     * at 15.
     */
    private static final int queueIndex(int channel, int slot) {
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Tile id at a tile column and row of map 0, with the row passed through toLayerY first.
     */
    static final int tileAt(int layer, int column, int row) {
        return SoundManager.tileIndexAt(layer, 0, column, SoundManager.toLayerY(layer, row));
    }

    /**
     * Index is row * width + column in map mapIndex.
     */
    private static final int tileIndexAt(int layer, int mapIndex, int column, int row) {
        row *= layerInfo[layer][2];
        return SoundManager.readLayerValue(layer, mapIndex, row + column, false);
    }

    /**
     * Reads one cell as unsigned, so a stored byte -1 comes back as 255, which drawTiles treats as
     * an empty cell; wide reads a 16-bit value at byte offset index * 2.
     */
    private static int readLayerValue(int layer, int mapIndex, int index, boolean wide) {
        if (wide) {
            return GameCanvas.readShort(layerMaps[layer][mapIndex], index << 1) & 0xFFFF;
        }
        return layerMaps[layer][mapIndex][index] & 255;
    }

    /**
     * Stores the scroll, y converted for flipped layers. With bit 16 (x) or 32 (y), which
     * loadLayer sets, the scroll is kept so the view stays inside the map: a 1280-pixel-wide map
     * and an 800-pixel view turn x = 600 into 1280 - 800 - 1 = 479.
     */
    static final void setLayerScroll(int layer, int x, int y) {
        layerInfo[layer][13] = x;
        layerInfo[layer][14] = SoundManager.toLayerY(layer, y);
        if (SoundManager.layerFlag(layer, 16)) {
            if (layerInfo[layer][13] < 0) {
                layerInfo[layer][13] = 0;
            } else if (layerInfo[layer][13] + layerSize[0] >= layerInfo[layer][5]) {
                layerInfo[layer][13] = layerInfo[layer][5] - layerSize[0] - 1;
            }
        }
        if (SoundManager.layerFlag(layer, 32)) {
            if (layerInfo[layer][14] < 0) {
                layerInfo[layer][14] = 0;
            } else if (layerInfo[layer][14] + layerSize[1] >= layerInfo[layer][6]) {
                layerInfo[layer][14] = layerInfo[layer][6] - layerSize[1] - 1;
            }
        }
    }

    /**
     * Builds per-layer tables for layerCount layers; the tile size comes from log2(32) and the
     * view is fixed at 800 by 480, so the four arguments have no effect.
     */
    static void initLayers(int tileShiftX, int tileShiftY, int tileWidth, int tileHeight) {
        layerSize = new int[8];
        layerInfo = (int[][])Array.newInstance(Integer.TYPE, layerCount, 16);
        layerMaps = (byte[][][])Array.newInstance(byte[].class, layerCount, 2);
        layerImages = (Image[][])Array.newInstance(Image.class, layerCount, 1);
        layerGraphics = (Graphics[][])Array.newInstance(Graphics.class, layerCount, 1);
        layerSprites = new TileMap[layerCount];
        // Each layer gets maxRects dirty rectangles of four ints.
        layerRects = (int[][][])Array.newInstance(Integer.TYPE, layerCount, maxRects, 4);
        layerSize[0] = 800;
        layerSize[1] = 480;
        tileShiftX = GameCanvas.log2(32);
        tileShiftY = GameCanvas.log2(32);
        layerSize[3] = tileShiftX;
        layerSize[2] = 1 << tileShiftX;
        layerSize[4] = layerSize[2] - 1;
        layerSize[6] = tileShiftY;
        layerSize[5] = 1 << tileShiftY;
        layerSize[7] = layerSize[5] - 1;
        layersReady = true;
    }

    /**
     * Queues sound soundId at the given priority, volume 100, played once. Negative ids are ignored; loops and
     * soundVolume are unused.
     */
    static void queueSound(int channel, int soundId, int loops, int soundVolume, int priority) {
        if (soundId >= 0) {
            SoundManager.enqueue(channel, 3, soundId, priority, 100, 1);
        }
    }

    /**
     * Appends a command at the tail after cancelling older entries with the same command by
     * setting them to 0, which processCommands ignores. For commands 1 and 3 only entries whose
     * priority (arg2) is at least the new one are cancelled, so a queued request with a lower
     * priority value survives.
     */
    private static void pushEvent(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
        if (!enabled) {
            return;
        }
        int index = queueHead[channel];
        int count = queueCount[channel];
        // The tail is one past the newest entry, wrapped: head 5 with 3 entries gives slot 1.
        int tailSlot = SoundManager.wrapIndex(index + count);
        for (int i = 0; i < count; ++i) {
            // Walks from the newest entry back to the oldest.
            index = SoundManager.queueIndex(channel, SoundManager.wrapIndex(tailSlot - i - 1));
            if (queue[index] == command && (command != 3 && command != 1 || queue[index + 2] >= arg2)) {
                queue[index] = 0;
            }
        }
        index = SoundManager.queueIndex(channel, tailSlot);
        queue[index] = command;
        queue[index + 1] = arg1;
        queue[index + 2] = arg2;
        queue[index + 3] = arg3;
        queue[index + 4] = arg4;
        // Cancelled entries keep their slots and stay in the count.
        ++queueCount[channel];
    }

    /**
     * Paints a sprite frame into layer 1's back buffer, but only inside the rectangles drawTiles
     * recorded as refilled; layer is ignored, and x and y are layer pixel coordinates.
     */
    static void drawSprite(int layer, TileMap tileMap, int frame, int x, int y, int transform) {
        // Nothing was refilled, so nothing is drawn.
        if (rectCount == 0) {
            return;
        }
        int[] info = layerInfo[1];
        int offsetX = tileMap.getFrameBoundsX(frame);
        int offsetY = tileMap.getFrameBoundsY(frame);
        int spriteWidth = tileMap.getSpriteWidthAt(frame);
        int spriteHeight = tileMap.getSpriteHeightAt(frame);
        // Transform bits move the frame's bounds box: bit 1 mirrors it across x, so offset 0 with
        // width 20 becomes -20; bit 2 does the same for y; bit 4 swaps the axes.
        if ((transform & 1) != 0) {
            offsetX = -offsetX - spriteWidth;
        }
        if ((transform & 2) != 0) {
            offsetY = -offsetY - spriteHeight;
        }
        if ((transform & 4) != 0) {
            int swap = offsetX;
            offsetX = -offsetY - spriteHeight;
            offsetY = swap;
            swap = spriteWidth;
            spriteWidth = spriteHeight;
            spriteHeight = swap;
        }
        int layerY = SoundManager.toLayerY(1, y);
        int scrollX = info[13];
        int scrollY = info[14];
        // Snaps the origin down to a tile boundary; Java's remainder keeps the sign, so scrollX =
        // -10 gives -10, corrected to 22, and an origin of -32 with 32-pixel tiles.
        int tileOffsetX = scrollX % layerSize[2];
        int tileOffsetY = scrollY % layerSize[5];
        tileOffsetX = scrollX < 0 ? layerSize[2] + tileOffsetX : tileOffsetX;
        tileOffsetY = scrollY < 0 ? layerSize[5] + tileOffsetY : tileOffsetY;
        int originX = scrollX - tileOffsetX;
        int originY = scrollY - tileOffsetY;
        // Sprite position relative to the tile-aligned origin, the point that sits at bufferX,
        // bufferY in the buffer.
        int spriteX = x - originX;
        int spriteY = layerY - originY;
        // That origin inside the wrapped buffer; roomX, roomY are the room before its far edge.
        int bufferX = SoundManager.layerFlag(1, 17) && originX < 0 ? info[7] + originX % info[7] : originX;
        int bufferY = SoundManager.layerFlag(1, 34) && originY < 0 ? info[8] + originY % info[8] : originY;
        // Reduced into the buffer; with wrapping a negative origin is brought into range first, so
        // origin -64 and buffer width 832 give 768.
        bufferX %= info[7];
        bufferY %= info[8];
        int roomX = info[7] - bufferX;
        int roomY = info[8] - bufferY;
        Graphics graphics = layerGraphics[1][0];
        int clipX = GameCanvas.getClipLeft(graphics);
        int clipY = GameCanvas.getClipTop(graphics);
        int clipWidth = GameCanvas.getClipWidth(graphics);
        int clipHeight = GameCanvas.getClipHeight(graphics);
        int rectIndex = rectCount;
        int bufferHeight = layerInfo[1][8];
        // Drawing is shifted by screen height minus buffer height, the same shift drawTiles
        // applies to tiles.
        int screenOffsetY = -(layerInfo[1][8] - GameCanvas.getScreenHeight());
        // Redraw the sprite into every dirty region of the wrapped back buffer it overlaps
        while (--rectIndex >= 0) {
            int[] rect = layerRects[1][rectIndex];
            // Rectangle start relative to bufferX, adding the buffer width when the rectangle lies
            // in the wrapped part left of bufferX.
            int rectX = rect[0] - bufferX;
            if (rect[0] < bufferX) {
                rectX += info[7];
            }
            // Overlap test against the rectangle on x, then on y; the >= lets a sprite ending
            // exactly at the rectangle's start edge still count.
            if (spriteX + offsetX < rectX + rect[2] && spriteX + offsetX + spriteWidth >= rectX) {
                int rectY = rect[1] - bufferY;
                if (rect[1] < bufferY) {
                    rectY += info[8];
                }
                if (spriteY + offsetY < rectY + rect[3] && spriteY + offsetY + spriteHeight >= rectY) {
                    // Up to four draws: the part before the buffer's far edges at bufferX,
                    // bufferY, and wrapped parts moved back to the start by roomX or roomY. Each
                    // is clipped to its quadrant and to the rectangle after the saved clip is
                    // restored.
                    if (spriteX + offsetX < roomX) {
                        if (spriteY + offsetY < roomY) {
                            GameCanvas.setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
                            GameCanvas.clipRectRotated(graphics, bufferX, bufferY, roomX, roomY, bufferHeight);
                            GameCanvas.clipRectRotated(graphics, rect[0], rect[1], rect[2], rect[3], bufferHeight);
                            tileMap.drawFrame(graphics, frame, bufferX + spriteX, bufferY + spriteY + screenOffsetY, transform);
                        }
                        // bufferY != 0 skips the wrapped piece when the origin sits at the
                        // buffer's top, where nothing wraps vertically.
                        if (spriteY + offsetY + spriteHeight >= roomY && bufferY != 0) {
                            GameCanvas.setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
                            GameCanvas.clipRectRotated(graphics, bufferX, 0, roomX, bufferY, bufferHeight);
                            GameCanvas.clipRectRotated(graphics, rect[0], rect[1], rect[2], rect[3], bufferHeight);
                            tileMap.drawFrame(graphics, frame, bufferX + spriteX, spriteY - roomY + screenOffsetY, transform);
                        }
                    }
                    if (spriteX + offsetX + spriteWidth >= roomX && bufferX != 0) {
                        if (spriteY + offsetY < roomY) {
                            GameCanvas.setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
                            GameCanvas.clipRectRotated(graphics, 0, bufferY, bufferX, roomY, bufferHeight);
                            GameCanvas.clipRectRotated(graphics, rect[0], rect[1], rect[2], rect[3], bufferHeight);
                            tileMap.drawFrame(graphics, frame, spriteX - roomX, bufferY + spriteY + screenOffsetY, transform);
                        }
                        if (spriteY + offsetY + spriteHeight >= roomY && bufferY != 0) {
                            GameCanvas.setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
                            GameCanvas.clipRectRotated(graphics, 0, 0, bufferX, bufferY, bufferHeight);
                            GameCanvas.clipRectRotated(graphics, rect[0], rect[1], rect[2], rect[3], bufferHeight);
                            tileMap.drawFrame(graphics, frame, spriteX - roomX, spriteY - roomY + screenOffsetY, transform);
                        }
                    }
                }
            }
        }
        // Leaves the graphics with the clip it had on entry.
        GameCanvas.setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
    }

    /**
     * Clears all info and flags of the layer; with resetImage the buffer image is dropped too.
     */
    private static void allocLayer(int layer, boolean resetImage) {
        // Does nothing before initLayers.
        if (!layersReady) {
            return;
        }
        layerInfo[layer] = new int[16];
        if (resetImage) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }
        layerMaps[layer] = new byte[2][];
        layerSprites[layer] = null;
    }

    /**
     * The header's first two shorts are width and height in tiles. bufferLayer picks the buffer: layer creates
     * one, another index shares that layer's, and -1 draws straight to the screen.
     */
    static void loadLayer(int layer, byte[] header, byte[] tileIds, byte[] cellFlags, TileMap tileMap, int bufferLayer, int unused1, int unused2, int unused3) {
        // Tile id and cell flag arrays are kept by reference.
        if (!layersReady) {
            return;
        }
        SoundManager.allocLayer(layer, false);
        layerMaps[layer][0] = tileIds;
        layerMaps[layer][1] = cellFlags;
        layerInfo[layer][2] = GameCanvas.readShort(header, 0);
        layerInfo[layer][3] = GameCanvas.readShort(header, 2);
        // Pixel size: with 32-pixel tiles a 40-tile row is 1280 pixels wide.
        layerInfo[layer][5] = layerInfo[layer][2] * layerSize[2];
        layerInfo[layer][6] = layerInfo[layer][3] * layerSize[5];
        layerSprites[layer] = tileMap;
        if (bufferLayer > -1) {
            try {
                // The buffer is the view rounded down to whole tiles plus one tile, grown by
                // another tile when that leaves less than a tile spare: with 32-pixel tiles 800
                // gives 832 and 480 gives 512.
                layerInfo[layer][7] = (layerSize[0] & ~layerSize[4]) + layerSize[2];
                layerInfo[layer][8] = (layerSize[1] & ~layerSize[7]) + layerSize[5];
                if (layerInfo[layer][7] - layerSize[0] < layerSize[2]) {
                    layerInfo[layer][7] += layerSize[2];
                }
                if (layerInfo[layer][8] - layerSize[1] < layerSize[5]) {
                    layerInfo[layer][8] += layerSize[5];
                }
                if (bufferLayer == layer) {
                    // An existing image of the right size is reused, because allocLayer(layer, false)
                    // keeps it.
                    if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerInfo[layer][7] || layerImages[layer][0].getHeight() != layerInfo[layer][8]) {
                        // The image is made buffer height wide and buffer width high, so the
                        // buffer is held rotated; drawTileRect addresses it with the axes swapped.
                        layerImages[layer][0] = Image.createImage(layerInfo[layer][8], layerInfo[layer][7]);
                        layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                        // Bit 64 marks a layer owning its buffer, which makes drawLayer reset and
                        // drawTiles record dirty rectangles.
                        SoundManager.setLayerFlag(layer, 64, true);
                    }
                } else {
                    layerImages[layer][0] = layerImages[bufferLayer][0];
                    layerGraphics[layer][0] = layerGraphics[bufferLayer][0];
                }
                // Bit 4 turns on buffered drawing; if building the image throws, the catch leaves
                // the bit off and the layer draws tiles directly.
                SoundManager.setLayerFlag(layer, 4, true);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        // Cached ranges of -1 force a full refill on the first drawLayer.
        layerInfo[layer][9] = -1;
        layerInfo[layer][10] = -1;
        layerInfo[layer][11] = -1;
        layerInfo[layer][12] = -1;
        layerInfo[layer][0] = 1;
        layerInfo[layer][1] = 1;
        layerInfo[layer][13] = 0;
        layerInfo[layer][14] = 0;
        // Defaults: no wrap, scroll kept inside the map on both axes, y not flipped. Bits 4 and 64
        // set above survive because only these bits change.
        SoundManager.setLayerFlag(layer, 1, false);
        SoundManager.setLayerFlag(layer, 16, true);
        SoundManager.setLayerFlag(layer, 2, false);
        SoundManager.setLayerFlag(layer, 32, true);
        SoundManager.setLayerFlag(layer, 8, false);
    }

    /**
     * Copies the oldest entry into buffer[0] to buffer[4] and records in buffer[5] how many
     * entries waited before the pop, so 0 means nothing was copied and the buffer holds stale
     * values.
     */
    private static void popEvent(int channel, int[] buffer) {
        buffer[5] = queueCount[channel];
        if (queueCount[channel] > 0) {
            int index = SoundManager.queueIndex(channel, queueHead[channel]);
            System.arraycopy(queue, index, buffer, 0, 5);
            queueHead[channel] = SoundManager.wrapIndex(queueHead[channel] + 1);
            --queueCount[channel];
        }
    }

    /**
     * Reads entry soundId of the named resource through GameCanvas and builds an unrealized Player
     * for it at once; the type index comes from GameCanvas.chunkType right after the read.
     */
    static final void loadSound(String resourceName, int soundId) throws IOException, MediaException {
        if (!enabled) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        GameCanvas.loadResource(resourceName);
        byte[] data = GameCanvas.loadBytes(soundId);
        int typeIndex = GameCanvas.chunkType;
        if (!enabled) {
            return;
        }
        if (data == null) return;
        if (data.length <= 0) return;
        soundData[soundId] = data;
        soundTypes[soundId] = typeIndex;
        loadedPlayers[soundId] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameCanvas.getUtf8Entry(soundTypes[soundId]));
        // Only the player keeps the data, and hasSound still reports the sound through
        // loadedPlayers.
        soundData[soundId] = null;
    }

    /**
     * Draws layer 1 only; layer is ignored.
     */
    static final void drawAllLayers(Graphics graphics, int layer) {
        SoundManager.drawLayer(graphics, 0, 0, 1);
    }

    /**
     * Draws the layer at origin (x, y); -1 draws every layer in index order. A null graphics only
     * updates the back buffer.
     */
    private static void drawLayer(Graphics graphics, int x, int y, int layer) {
        if (!layersReady) {
            return;
        }
        int viewWidth = layerSize[0];
        int viewHeight = layerSize[1];
        if (layer == -1) {
            for (int i = 0; i < layerCount; ++i) {
                SoundManager.drawLayer(graphics, x, y, i);
            }
            return;
        }
        int[] info = layerInfo[layer];
        // Skips the layer unless both visibility entries are 1.
        if (info[0] != 1 || info[1] != 1) {
            return;
        }
        int scrollX = info[13];
        int scrollY = info[14];
        if (SoundManager.layerFlag(layer, 4)) {
            int clipX = 0;
            int clipY = 0;
            int clipHeight = 0;
            int clipWidth = 0;
            if (GameCanvas.isGraphicsReady(graphics)) {
                clipX = GameCanvas.getClipLeft(graphics);
                clipY = GameCanvas.getClipTop(graphics);
                clipHeight = GameCanvas.getClipHeight(graphics);
                clipWidth = GameCanvas.getClipWidth(graphics);
            }
            // Visible tile range, last column and row inclusive and counting a partly shown tile:
            // scrollX 40, view 800 and 32-pixel tiles give columns 1 to 26.
            int firstColumn = scrollX >> layerSize[3];
            int firstRow = scrollY >> layerSize[6];
            int lastColumn = scrollX + viewWidth >> layerSize[3];
            int lastRow = scrollY + viewHeight >> layerSize[6];
            int fromRow = 0;
            int toRow = 0;
            // Chooses the new rows against the cached rows 10 and 12: scrolled up, rows from
            // firstRow to one before the cached first row, or all when nothing overlaps; scrolled
            // down, rows after the cached last row. Cached rows 3 to 18 with visible rows 4 to 19
            // give row 19 alone.
            if (!(info[10] == firstRow && info[12] == lastRow)) {
                if (info[10] >= firstRow && info[12] >= lastRow) {
                    if (info[10] > lastRow) {
                        fromRow = firstRow;
                        toRow = lastRow;
                    } else {
                        fromRow = firstRow;
                        toRow = info[10] - 1;
                    }
                } else if (info[12] < firstRow) {
                    fromRow = firstRow;
                    toRow = lastRow;
                } else {
                    fromRow = info[12] + 1;
                    toRow = lastRow;
                }
            }
            // A layer owning its buffer starts a new dirty list.
            if (SoundManager.layerFlag(layer, 64)) {
                rectCount = 0;
            }
            // Same choice for columns; new columns are drawn only over the rows the row strip
            // below leaves out, so no cell is drawn twice.
            if (!(info[9] == firstColumn && info[11] == lastColumn)) {
                int fromColumn;
                int toColumn;
                if (info[9] >= firstColumn && info[11] >= lastColumn) {
                    if (info[9] > lastColumn) {
                        fromColumn = firstColumn;
                        toColumn = lastColumn;
                    } else {
                        fromColumn = firstColumn;
                        toColumn = info[9] - 1;
                    }
                } else if (info[11] < firstColumn) {
                    fromColumn = firstColumn;
                    toColumn = lastColumn;
                } else {
                    fromColumn = info[11] + 1;
                    toColumn = lastColumn;
                }
                // Rows for the column strip as an inclusive span: visible rows 4 to 19 with row 19
                // new leave 15 - 1 = 14, rows 4 to 18. When the new rows are at the top the strip
                // starts below them, and when every row is new the span is -1 and the strip is
                // skipped.
                int stripRows = lastRow - firstRow;
                int stripFirstRow = firstRow;
                if (!(info[10] == firstRow && info[12] == lastRow)) {
                    if (info[10] >= firstRow && info[12] >= lastRow) {
                        stripRows -= toRow - fromRow + 1;
                        stripFirstRow += toRow - fromRow + 1;
                    } else {
                        stripRows -= toRow - fromRow + 1;
                    }
                }
                if (stripRows >= 0) {
                    SoundManager.drawTiles(layerGraphics[layer][0], layer, fromColumn, stripFirstRow, toColumn - fromColumn, stripRows, 0, 0);
                }
                info[9] = firstColumn;
                info[11] = lastColumn;
            }
            if (!(info[10] == firstRow && info[12] == lastRow)) {
                // The row strip spans every visible column.
                SoundManager.drawTiles(layerGraphics[layer][0], layer, firstColumn, fromRow, lastColumn - firstColumn, toRow - fromRow, 0, 0);
                info[10] = firstRow;
                info[12] = lastRow;
            }
            if (graphics != null) {
                boolean pinned = false;
                // Without bits 1 or 16, an out-of-map scroll is pinned to the edge and the origin
                // shifted by the overshoot; pinned then skips off-screen pieces. Otherwise negative
                // scroll wraps by the buffer width.
                if (!SoundManager.layerFlag(layer, 17)) {
                    if (scrollX < 0) {
                        x -= scrollX;
                        scrollX = 0;
                        pinned = true;
                    } else if (scrollX > info[5] - viewWidth) {
                        x -= scrollX - (info[5] - viewWidth);
                        scrollX = info[5] - viewWidth;
                        pinned = true;
                    }
                } else {
                    while (scrollX < 0) {
                        scrollX += info[7];
                    }
                }
                if (!SoundManager.layerFlag(layer, 34)) {
                    if (scrollY < 0) {
                        y -= scrollY;
                        scrollY = 0;
                        pinned = true;
                    } else if (scrollY > info[6] - viewHeight) {
                        y -= scrollY - (info[6] - viewHeight);
                        scrollY = info[6] - viewHeight;
                        pinned = true;
                    }
                } else {
                    while (scrollY < 0) {
                        scrollY += info[8];
                    }
                }
                // Buffer positions of the view's start and end; an end not past the start means
                // the view crosses the buffer's wrap edge on that axis. With buffer width 832,
                // scrollX 700 and view 800 the end is 668, so the copy splits into 132 pixels from
                // 700 and 668 pixels from 0.
                int bufferX = scrollX % info[7];
                int bufferY = scrollY % info[8];
                int bufferEndX = (scrollX + viewWidth) % info[7];
                int bufferEndY = (scrollY + viewHeight) % info[8];
                // The saved clip is put back before each piece because drawTileRect narrows it.
                GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                if (bufferEndX > bufferX) {
                    if (bufferEndY > bufferY) {
                        SoundManager.drawTileRect(graphics, layer, bufferX, bufferY, viewWidth, viewHeight, x, y, pinned);
                    } else {
                        SoundManager.drawTileRect(graphics, layer, bufferX, bufferY, viewWidth, viewHeight - bufferEndY, x, y, pinned);
                        GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                        SoundManager.drawTileRect(graphics, layer, bufferX, 0, viewWidth, bufferEndY, x, viewHeight - bufferEndY + y, pinned);
                    }
                } else if (bufferEndY > bufferY) {
                    SoundManager.drawTileRect(graphics, layer, bufferX, bufferY, viewWidth - bufferEndX, viewHeight, x, y, pinned);
                    GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                    SoundManager.drawTileRect(graphics, layer, 0, bufferY, bufferEndX, viewHeight, viewWidth - bufferEndX + x, y, pinned);
                } else {
                    SoundManager.drawTileRect(graphics, layer, bufferX, bufferY, viewWidth - bufferEndX, viewHeight - bufferEndY, x, y, pinned);
                    GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                    SoundManager.drawTileRect(graphics, layer, bufferX, 0, viewWidth - bufferEndX, bufferEndY, x, viewHeight - bufferEndY + y, pinned);
                    GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                    SoundManager.drawTileRect(graphics, layer, 0, bufferY, bufferEndX, viewHeight - bufferEndY, viewWidth - bufferEndX + x, y, pinned);
                    GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
                    SoundManager.drawTileRect(graphics, layer, 0, 0, bufferEndX, bufferEndY, viewWidth - bufferEndX + x, viewHeight - bufferEndY + y, pinned);
                }
                GameCanvas.setClipRect(graphics, clipX, clipY, clipHeight, clipWidth);
            }
        } else if (graphics != null) {
            // Unbuffered layers draw tiles straight to graphics, shifted by the scroll's remainder
            // within a tile.
            int firstColumn = scrollX >> layerSize[3];
            int firstRow = scrollY >> layerSize[6];
            // Counts round up, and drawTiles treats them as inclusive spans, so an 800-pixel view
            // with 32-pixel tiles draws 26 columns, enough for a partial tile on each side.
            int columnCount = viewWidth >> layerSize[3];
            if (columnCount << layerSize[3] < viewWidth) {
                ++columnCount;
            }
            int rowCount = viewHeight >> layerSize[6];
            if (rowCount << layerSize[6] < viewHeight) {
                ++rowCount;
            }
            SoundManager.drawTiles(graphics, layer, firstColumn, firstRow, columnCount, rowCount, (firstColumn << layerSize[3]) - scrollX + x, (firstRow << layerSize[6]) - scrollY + y);
        }
    }

    /**
     * Draws the given tiles into the layer buffer at positions wrapped to its size, or to graphics
     * at x, y. Cells outside the map wrap with bits 1 or 2, are cut off when bits 16 or 32 are
     * clear, and are otherwise left to the scroll limits.
     */
    private static void drawTiles(Graphics graphics, int layer, int column, int row, int columnSpan, int rowSpan, int x, int y) {
        boolean buffered = SoundManager.layerFlag(layer, 4);
        boolean wrapX = SoundManager.layerFlag(layer, 1);
        boolean wrapY = SoundManager.layerFlag(layer, 2);
        int mapWidth = layerInfo[layer][2];
        int mapHeight = layerInfo[layer][3];
        int tileWidth = layerSize[2];
        int tileHeight = layerSize[5];
        if (buffered) {
            // In the buffer a tile's place is its pixel position modulo the buffer size: with
            // 32-pixel tiles and an 832-wide buffer, column 30 lands at 960 % 832 = 128.
            x += (column << layerSize[3]) % layerInfo[layer][7];
            y += (row << layerSize[6]) % layerInfo[layer][8];
            if (x < 0) {
                x += layerInfo[layer][7];
            }
            if (y < 0) {
                y += layerInfo[layer][8];
            }
        }
        if (wrapX) {
            while (column < 0) {
                column += mapWidth;
            }
            while (column >= mapWidth) {
                column -= mapWidth;
            }
        } else if (!SoundManager.layerFlag(layer, 16)) {
            // Columns left of the map are dropped and the draw position moves right by their
            // width.
            if (column < 0) {
                x -= column * tileWidth;
                columnSpan += column;
                column = 0;
                if (buffered && x >= layerInfo[layer][7]) {
                    x = 0;
                }
            }
            if (column + columnSpan >= mapWidth) {
                // Keeps the last column on the map: with 40 columns, start 38 and columnSpan = 5 become columnSpan
                // = 1, drawing columns 38 and 39.
                columnSpan = mapWidth - column - 1;
            }
            if (columnSpan < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapHeight;
            }
            while (row >= mapHeight) {
                row -= mapHeight;
            }
        } else if (!SoundManager.layerFlag(layer, 32)) {
            if (row < 0) {
                y -= row * tileHeight;
                rowSpan += row;
                row = 0;
                if (buffered && y >= layerInfo[layer][8]) {
                    y = 0;
                }
            }
            if (row + rowSpan >= mapHeight) {
                rowSpan = mapHeight - row - 1;
            }
            if (rowSpan < 0) {
                return;
            }
        }
        int drawX = x;
        int drawY = y;
        // Both loops count down past zero, so rowSpan and columnSpan are inclusive: columnSpan = 2 draws three columns.
        // Callers pass last index minus first index, not a count.
        while (rowSpan-- >= 0) {
            drawX = x;
            int columnsLeft = columnSpan;
            int mapColumn = column;
            while (columnsLeft-- >= 0) {
                int cell = mapColumn + row * mapWidth;
                // Cells past the map's last row are skipped.
                if (cell < mapWidth * mapHeight) {
                    int tile = SoundManager.readLayerValue(layer, 0, cell, false);
                    // 255 marks an empty cell.
                    if (tile != 255) {
                        int rowLength = layerInfo[layer][2];
                        int cellColumn = cell % rowLength;
                        int cellRow = cell / rowLength;
                        int cellFlags = layerMaps[layer][1] == null ? 0 : SoundManager.readLayerValue(layer, 1, cell, false);
                        // A TileMap without cells draws each tile through drawCellSprite;
                        // otherwise drawFrame draws the tile id as a frame with the cell flags as
                        // its transform.
                        if (layerSprites[layer].getCellCount() == 0) {
                            layerSprites[layer].drawCellSprite(graphics, tile, drawX, drawY - (layerInfo[layer][8] - GameCanvas.getScreenHeight()), cellFlags);
                        } else {
                            int tileX = drawX;
                            int tileY = drawY;
                            // As drawSprite does for transform bits 1 and 2, the anchor moves to
                            // the far edge of the cell.
                            if ((cellFlags & 1) != 0) {
                                tileX += tileWidth;
                            }
                            if ((cellFlags & 2) != 0) {
                                tileY += tileHeight;
                            }
                            // Shifted by buffer height minus screen height, the offset drawSprite
                            // also uses.
                            tileY -= layerInfo[layer][8] - GameCanvas.getScreenHeight();
                            layerSprites[layer].drawFrame(graphics, tile, tileX, tileY, cellFlags);
                        }
                    }
                }
                drawX += tileWidth;
                if (++mapColumn >= mapWidth) {
                    // Without horizontal wrap the row stops at the map's right edge.
                    if (!wrapX) break;
                    mapColumn = 0;
                }
                // Inside the buffer drawing restarts at its left edge.
                if (buffered && drawX >= layerInfo[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileHeight;
            if (++row >= mapHeight) {
                if (!wrapY) break;
                row = 0;
            }
            if (buffered && drawY >= layerInfo[layer][8]) {
                drawY = 0;
            }
        }
        if (SoundManager.layerFlag(layer, 64)) {
            // Record the drawn area as up to four rectangles split at the buffer's wrap edges
            int endX;
            // drawX, drawY now hold the end position. An end past the start means nothing wrapped, and
            // the wrapped part is empty. Otherwise the main part runs to the buffer edge, and drawX
            // is the wrapped width.
            if (drawX > x) {
                endX = drawX;
                drawX = 0;
            } else {
                endX = layerInfo[layer][7];
            }
            int endY;
            if (drawY > y) {
                endY = drawY;
                drawY = 0;
            } else {
                endY = layerInfo[layer][8];
            }
            // Piece 0 is the unwrapped part from x, y; 1 the part wrapped on x, 2 on y, 3 on both.
            // With 32-pixel tiles and an 832-wide buffer, five columns from x = 704 fill 704 to
            // 831 and end with drawX = 32, giving piece 0 width 128 and piece 1 at 0 with width
            // 32.
            for (int i = 0; i < 4; ++i) {
                if ((i != 1 && i != 3 || drawX != 0) && (i != 2 && i != 3 || drawY != 0)) {
                    int[] rect = layerRects[layer][rectCount];
                    rect[0] = i != 0 && i != 2 ? 0 : x;
                    rect[1] = i != 0 && i != 1 ? 0 : y;
                    rect[2] = i != 0 && i != 2 ? drawX : endX - x;
                    rect[3] = i != 0 && i != 1 ? drawY : endY - y;
                    ++rectCount;
                }
            }
        }
    }

    /**
     * Y is measured from the bottom: bufferGap is the gap below the piece in the buffer, screenGap on the
     * screen.
     */
    private static void drawTileRect(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean checkBounds) {
        int bufferGap = layerInfo[layer][8] - (srcY + height);
        int screenGap = GameCanvas.getScreenHeight() - (destY + height);
        int screenHeight = GameCanvas.getScreenHeight();
        int screenWidth = GameCanvas.getScreenWidth();
        // With checkBounds, pieces wholly off screen are skipped and the clip is also cut to the
        // screen.
        if (checkBounds) {
            if (screenGap > screenHeight || destX > screenWidth || screenGap + height < 0 || destX + width < 0) {
                return;
            }
            GameCanvas.clipRectUnrotated(graphics, screenGap, destX, height, width, false);
            GameCanvas.clipRectUnrotated(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), false);
            // Image x is the distance above the buffer's bottom and image y the buffer x, matching
            // the graphics axes, so these offsets bring the piece's corner (srcX, bufferGap) to
            // (destX, screenGap).
            graphics.drawImage(layerImages[layer][0], screenGap - bufferGap, destX - srcX, 0);
        } else {
            GameCanvas.clipRectUnrotated(graphics, screenGap, destX, height, width, false);
            graphics.drawImage(layerImages[layer][0], screenGap - bufferGap, destX - srcX, 0);
        }
    }

    /**
     * True when the sound has raw bytes or a preloaded player.
     */
    static boolean hasSound(int soundId) {
        if (soundData != null && soundId < soundData.length && soundData[soundId] != null) {
            return true;
        }
        return loadedPlayers != null && soundId < loadedPlayers.length && loadedPlayers[soundId] != null;
    }

    /**
     * Flag bits in entry 15: 1 and 2 wrap the map on x and y, 4 buffered, 8 flipped y, 16 and 32
     * keep the scroll inside the map, 64 owns its buffer. A mask of 17 or 34 tests either bit of
     * one axis.
     */
    private static final boolean layerFlag(int layer, int mask) {
        return (layerInfo[layer][15] & mask) != 0;
    }

    /**
     * Reads layer 1 whatever layer is given.
     */
    static final int getScrollX(int layer) {
        return layerInfo[1][13];
    }

    /**
     * For a flipped layer y counts from the other end: map height 1000, view 480 and y = 100 give
     * 420. The formula is its own inverse, which getScrollY relies on.
     */
    private static final int toLayerY(int layer, int y) {
        if (SoundManager.layerFlag(layer, 8)) {
            return layerInfo[layer][6] - layerSize[1] - y;
        }
        return y;
    }

    /**
     * Cell flags of layer 1 at a tile position, 0 when that layer has no flag map; layer is
     * ignored.
     */
    static final int tileFlagsAt(int layer, int column, int row) {
        row = SoundManager.toLayerY(1, row);
        return layerMaps[1][1] == null ? 0 : SoundManager.tileIndexAt(1, 1, column, row);
    }

    /**
     * Starts the worker only if initPlayers built it and it is not running.
     */
    static void startThread() {
        if (thread == null) {
            return;
        }
        if (thread.isAlive()) {
            return;
        }
        thread.start();
    }

    /**
     * Makes a sound ready on a channel in state 1 without starting it. A playing sound blocks a
     * request whose priority value is higher than its own, so priority 1 replaces a playing 2 but
     * 3 does not; asking for the sound the channel already holds leaves it alone.
     */
    private static void prepareOnChannel(int channel, int soundId, int priority) throws IOException, MediaException {
        if (channelStates[channel] == 2 && priorities[channel] < priority) {
            return;
        }
        if (currentSound[channel] == soundId && channelStates[channel] != 0) {
            return;
        }
        int previousSound = currentSound[channel];
        SoundManager.releasePlayer(channel);
        // Prefers the preloaded player. Otherwise a new one is built from the raw bytes, and
        // releasePlayer later closes it.
        players[channel] = loadedPlayers[soundId];
        if (players[channel] == null) {
            if (soundData[soundId] == null) {
                return;
            }
            // The type index picks the content type string.
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameCanvas.getUtf8Entry(soundTypes[soundId]));
        }
        if (players[channel] != null) {
            players[channel].realize();
            players[channel].prefetch();
            channelStates[channel] = 1;
            currentSound[channel] = soundId;
            // The previous sound's preloaded player is stopped if it is
            // still running.
            if (previousSound < 0 || previousSound >= soundCount || (!enabled ? -1 : previousSound < 0 || previousSound >= soundCount || loadedPlayers == null || loadedPlayers[previousSound] == null ? -1 : loadedPlayers[previousSound].getState()) != Player.STARTED) {
                return;
            }
            loadedPlayers[previousSound].stop();
        }
    }

    /**
     * Converts pixels to a tile index; value = -1 leaves the map unchanged.
     */
    static void writeMapByte(int layer, int x, int y, int value, int unused) {
        // Always edits map 0 of layer 2: with 32-pixel tiles and a 40-tile row, x = 70 and y = 100
        // give cell 2 + 3 * 40 = 122.
        y = SoundManager.toLayerY(2, y);
        x = (x >> layerSize[3]) + (y >> layerSize[6]) * layerInfo[2][2];
        if (value != -1) {
            layerMaps[2][0][x] = (byte)value;
        }
    }

    private static void enqueue(int channel, int command, int arg1, int arg2, int arg3, int arg4) {
        SoundManager.pushEvent(channel, command, arg1, arg2, arg3, arg4);
    }

    private static final void setLayerFlag(int layer, int mask, boolean set) {
        if (set) {
            layerInfo[layer][15] |= mask;
        } else {
            layerInfo[layer][15] &= ~mask;
        }
    }

    /**
     * Scroll y of layer 1 in caller terms: a flipped layer's stored value is converted back with
     * the formula toLayerY uses.
     */
    static final int getScrollY(int layer) {
        if (SoundManager.layerFlag(1, 8)) {
            return layerInfo[1][6] - layerSize[1] - layerInfo[1][14];
        }
        return layerInfo[1][14];
    }

    /**
     * Queues a stop (command 4) on every channel; while GameCanvas.paused is set the queue is run
     * at once on the calling thread.
     */
    static void stopAllChannels() {
        int channel = 0;
        while (channel < channelCount) {
            SoundManager.enqueueCommand(channel, 4);
            ++channel;
        }
        if (GameCanvas.paused) {
            SoundManager.processCommands();
        }
    }

    private static final void enqueueCommand(int channel, int command) {
        SoundManager.enqueue(channel, command, -1, -1, -1, -1);
    }

    static final int getLayerWidth(int layer) {
        return layerInfo[layer][2];
    }

    /**
     * Same as stopAllChannels, with any exception swallowed.
     */
    static void stopAllChannelsSafe() {
        try {
            SoundManager.stopAllChannels();
            if (GameCanvas.paused) {
                SoundManager.processCommands();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final int getLayerHeight(int layer) {
        return layerInfo[layer][3];
    }

    /**
     * Clears the animation to no sequence, stopped, one play and no palette override.
     */
    private void resetState() {
        this.posX = 0;
        this.posY = 0;
        this.sequenceId = noSequence;
        this.frameIndex = 0;
        this.frames = null;
        this.flags = 0;
        this.frameTicks = 0;
        this.repeatsLeft = 1;
        this.overridePalette = -1;
        this.stopped = true;
    }

    @Override
    public final void run() {
        // Runs while thread is non-null, sleeping 62 ms between passes; an exception from the
        // sleep just leads to the next pass.
        while (thread != null) {
            SoundManager.processCommands();
            try {
                Thread.sleep(62L);
                continue;
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * With a TileMap, setSequence(noSequence, -1) clears the stopped flag resetState set, while
     * the sequence stays at noSequence.
     */
    SoundManager(TileMap tileMap, int x, int y) {
        this.resetState();
        this.posX = x;
        this.posY = y;
        this.frames = tileMap;
        if (this.frames != null) {
            this.setSequence(noSequence, -1);
        } else {
            this.sequenceId = noSequence;
        }
    }

    /**
     * Sets up one queue per channel (channelCount is 1) and 37 sound slots, then starts the
     * worker. channel is overwritten.
     */
    static void initPlayers(int channel) {
        players = new Player[channelCount];
        loadedPlayers = new Player[37];
        currentSound = new int[channelCount];
        priorities = new int[channelCount];
        channelStates = new int[channelCount];
        channelVolumes = new int[channelCount];
        channelLoops = new int[channelCount];
        // Seven slots of five ints per channel.
        queue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        commandBuffer = new int[6];
        channel = 0;
        while (channel < channelCount) {
            currentSound[channel] = -1;
            queueHead[channel] = 0;
            queueCount[channel] = 0;
            ++channel;
        }
        soundCount = 37;
        soundData = new byte[soundCount][];
        soundTypes = new int[soundCount];
        volume = 100;
        enabled = true;
        // The instance built here only serves as the worker's Runnable.
        instance = new SoundManager();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Brings a slot into 0 to 6: 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapIndex(int slot) {
        while (slot >= 7) {
            slot -= 7;
        }
        while (slot < 0) {
            slot += 7;
        }
        return slot;
    }

    SoundManager() {
        this.resetState();
    }

    /**
     * Drains each channel's queue oldest first, running each command against that channel's
     * player; an exception from one command is swallowed and the next entry is popped.
     */
    private static void processCommands() {
        if (!enabled) {
            return;
        }
        // A plain flag that skips the pass if one is already under way, since both the worker
        // thread and stopAllChannels call this.
        if (updating) {
            return;
        }
        updating = true;
        int channel = 0;
        while (true) {
            if (channel >= channelCount) {
                updating = false;
                return;
            }
            SoundManager.popEvent(channel, commandBuffer);
            if (commandBuffer[5] <= 0) {
                ++channel;
                continue;
            }
            boolean playing = false;
            // A channel marked playing whose player is no longer STARTED has finished. It
            // drops to 1, so the priority check in prepareOnChannel stops blocking new sounds.
            if (channelStates[channel] == 2) {
                if (players[channel] != null) {
                    try {
                        if (enabled && channel < channelCount && players[channel] != null) {
                            if (players[channel].getState() == Player.STARTED) {
                                playing = true;
                            }
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
                if (!playing) {
                    channelStates[channel] = 1;
                }
            }
            while (commandBuffer[5] > 0) {
                try {
                    // Command 0, left by cancelled entries, matches no case.
                    switch (commandBuffer[0]) {
                        case 1: {
                            SoundManager.prepareOnChannel(channel, commandBuffer[1], commandBuffer[2]);
                            break;
                        }
                        case 2: {
                            SoundManager.releasePlayer(channel);
                            break;
                        }
                        case 3: {
                            int soundId = commandBuffer[1];
                            int priority = commandBuffer[2];
                            int loops = commandBuffer[4];
                            int soundVolume = commandBuffer[3];
                            // While paused, play requests are popped and dropped, not kept for
                            // later.
                            if (!GameCanvas.paused) {
                                SoundManager.prepareOnChannel(channel, soundId, priority);
                                // Starts only when prepareOnChannel left the channel in state 1,
                                // so a request for the sound already playing, or one blocked by
                                // priority, does nothing.
                                if (!GameCanvas.paused && channelStates[channel] == 1 && players[channel] != null) {
                                    // Loops 0 means endless, -1 for the Player; queueSound passes
                                    // 1, which plays once.
                                    if (loops == 0) {
                                        players[channel].setLoopCount(-1);
                                    } else {
                                        players[channel].setLoopCount(loops);
                                    }
                                    players[channel].start();
                                    channelStates[channel] = 2;
                                    channelVolumes[channel] = soundVolume;
                                    channelLoops[channel] = loops;
                                    priorities[channel] = priority;
                                    currentSound[channel] = soundId;
                                }
                            }
                            break;
                        }
                        case 4: {
                            // Stop keeps the player so it can be restarted; command 2 releases it
                            // through releasePlayer.
                            if (players[channel] != null) {
                                players[channel].stop();
                                channelStates[channel] = 1;
                            }
                            break;
                        }
                        // Pause acts only on a playing channel, and resume only on a paused one.
                        case 5: {
                            if (channelStates[channel] == 2 && players[channel] != null) {
                                players[channel].stop();
                                channelStates[channel] = 3;
                            }
                            break;
                        }
                        case 6: {
                            if (channelStates[channel] == 3 && players[channel] != null) {
                                players[channel].start();
                                channelStates[channel] = 2;
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // Pops the next entry; the loop ends once a pop finds the queue empty.
                SoundManager.popEvent(channel, commandBuffer);
            }
            ++channel;
        }
    }

    /**
     * Frees the sound's bytes and preloaded player. Channels still pointing at it are cleared
     * without stopping, since a preloaded player there was just closed. soundId must be below
     * soundCount.
     */
    static void releaseSound(int soundId) {
        if (!enabled) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        soundData[soundId] = null;
        if (loadedPlayers != null && loadedPlayers[soundId] != null) {
            loadedPlayers[soundId].close();
        }
        loadedPlayers[soundId] = null;
        int channel = 0;
        while (channel < channelCount) {
            if ((enabled && currentSound != null ? currentSound[channel] : -1) == soundId) {
                channelStates[channel] = 0;
                players[channel] = null;
            }
            ++channel;
        }
        GameCanvas.gcCollect();
    }

    static final void stopChannel(int channel) {
        SoundManager.enqueueCommand(channel, 4);
    }

    /**
     * Always pauses channel 0; the argument is ignored.
     */
    static final void pauseMusic(int channel) {
        SoundManager.enqueueCommand(0, 5);
    }

    static final void resumeChannel(int channel) {
        SoundManager.enqueueCommand(channel, 6);
    }

    /**
     * Sets volume back to 100; the argument is ignored.
     */
    static void resetVolume(int soundVolume) {
        if (enabled) {
            volume = 100;
        }
    }

    static void initLayer(int layer) {
        SoundManager.allocLayer(layer, true);
    }

    /**
     * Refills the layer's buffer without drawing to the screen.
     */
    static final void updateLayerBuffer(int layer) {
        SoundManager.drawLayer(null, 0, 0, layer);
    }

    /**
     * Forces layer 1 to refill its whole buffer; layer is ignored.
     */
    static void clearLayerCache(int layer) {
        if (!layersReady) {
            return;
        }
        layerInfo[1][9] = -1;
        layerInfo[1][10] = -1;
        layerInfo[1][11] = -1;
        layerInfo[1][12] = -1;
    }

    /**
     * Stops and deallocates the channel's player, then marks the channel empty (state 0, sound -1)
     * even when it had no player.
     */
    private static void releasePlayer(int channel) throws MediaException {
        if (!enabled) {
            return;
        }
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            int soundId = currentSound[channel];
            // Preloaded players are kept for reuse; only players created on demand are closed
            if (soundId < 0 || loadedPlayers[soundId] == null) {
                players[channel].close();
            }
            players[channel] = null;
            GameCanvas.gcCollect();
        }
        channelStates[channel] = 0;
        currentSound[channel] = -1;
    }

    final int getSequenceId() {
        return this.sequenceId;
    }

    /**
     * -1 without change when no sequence exists. Indices from the frame count on are reduced by it,
     * and timing restarts.
     */
    final int setFrameIndex(int index) {
        if (this.sequenceId < 0) {
            index = -1;
        } else {
            int frameCount = this.getFrameCount();
            // With 4 frames, index 9 becomes 1.
            while (index >= frameCount && index > 0) {
                index -= frameCount;
            }
            this.frameIndex = index;
            this.frameTicks = 0;
        }
        return index;
    }

    final TileMap getFrames() {
        return this.frames;
    }

    /**
     * Draws the current frame at the position with flags to GameCanvas.screenGraphics; nothing is
     * drawn without a sequence.
     */
    final void render() {
        if (this.sequenceId < 0) {
            return;
        }
        // Sets another palette temporarily and restores the previous one.
        if (this.overridePalette != -1) {
            int previousPalette = this.frames.getCurrentPalette();
            this.frames.setCurrentPalette(this.overridePalette);
            this.frames.drawCellAligned(GameCanvas.screenGraphics, this.sequenceId, this.frameIndex, this.posX, this.posY, this.flags, 0, 0);
            this.frames.setCurrentPalette(previousPalette);
            return;
        }
        this.frames.drawCellAligned(GameCanvas.screenGraphics, this.sequenceId, this.frameIndex, this.posX, this.posY, this.flags, 0, 0);
    }

    /**
     * Same as setSequence with plays -1, which loops endlessly and does nothing when that sequence
     * is already running.
     */
    final void playSequence(int sequence) {
        this.setSequence(sequence, -1);
    }

    final void onUpdate(int ticks) {
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    final void setTargetPosition(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * 8-way direction as Actor.direction: above 4 (the left side) mirrors horizontally, as
     * Actor.fireProjectile does.
     */
    final void setDirection(int dir) {
        this.flags = dir > 4 ? this.flags | 1 : this.flags & ~1;
    }

    /**
     * forceRestart restarts even a running sequence, by first switching to noSequence.
     */
    final void play(int sequence, int plays, boolean forceRestart) {
        if (forceRestart) {
            this.setSequence(noSequence, 1);
        }
        this.setSequence(sequence, plays);
    }

    /**
     * No sequence counts as finished and an endless sequence never is; otherwise finished once
     * advance stopped it on the last frame of the last play.
     */
    final boolean isFinished() {
        if (this.sequenceId < 0) {
            return true;
        }
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.stopped;
    }

    final int getFrameIndex() {
        return this.frameIndex;
    }

    /**
     * Palette -1 cancels the override.
     */
    final void setOverride(int palette) {
        this.overridePalette = palette;
    }

    /**
     * Restarts only when stopped or changing sequence. plays is the number of plays: 3 plays three
     * times, while 0 or less loops endlessly.
     */
    final void setSequence(int sequence, int plays) {
        if (this.stopped || sequence != this.sequenceId) {
            this.sequenceId = sequence;
            this.setFrameIndex(0);
            // plays 1 gives repeatsLeft 0, stopping after one pass; plays 0 gives -1, endless.
            this.repeatsLeft = plays - 1;
            this.stopped = false;
        }
    }

    final int getCurrentFrameId() {
        // -1 when there are no frames or no sequence.
        if (this.frames != null && this.sequenceId != noSequence) {
            return this.frames.getSequenceFrameId(this.sequenceId, this.frameIndex);
        }
        return -1;
    }

    final void advance(int ticks) {
        if (this.stopped) {
            return;
        }
        if (this.sequenceId < 0) {
            return;
        }
        // Stored duration times frameTimeScale: a stored 2 lasts 100 ticks. A zero duration holds
        // the frame, since no ticks are counted then.
        int duration = this.sequenceId >= 0 ? this.frames.getAnimFrameDuration(this.sequenceId, this.frameIndex) * frameTimeScale : 0;
        if (duration != 0) {
            // Checked before adding ticks, and at most one frame per call: duration 100 and 110 ticks
            // advance once, leaving 10.
            if (this.frameTicks >= duration) {
                this.frameTicks -= duration;
                // Past the last frame: repeatsLeft 0 stops on that frame, a positive count goes
                // down by one and restarts at frame 0, and a negative one restarts forever.
                if (this.frameIndex < this.frames.getAnimFrameCount(this.sequenceId) - 1) {
                    ++this.frameIndex;
                } else if (this.repeatsLeft == 0) {
                    this.stopped = true;
                } else {
                    if (this.repeatsLeft > 0) {
                        --this.repeatsLeft;
                    }
                    this.frameIndex = 0;
                }
            }
            this.frameTicks += ticks;
        }
    }

    /**
     * -1 without a sequence.
     */
    final int getFrameCount() {
        return this.sequenceId >= 0 ? this.frames.getAnimFrameCount(this.sequenceId) : -1;
    }

    static {
        // frameTimeScale scales frame durations, channelCount 1 gives every per-channel array one
        // entry, and maxRects bounds the dirty list of each layer.
        frameTimeScale = 50;
        noSequence = -1;
        channelCount = 1;
        disabled = false;
        indexAdjustTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        stepSizeTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        layersReady = false;
        layerCount = 4;
        lastLayer = -1;
        lastChannel = -1;
        tickCounter = 0;
        maxRects = 6;
    }
}
