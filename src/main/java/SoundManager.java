import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundManager
implements Runnable {
    private static SoundManager instance;
    private static Thread thread;
    private static int[] soundTypes;
    private static TileMap[] layerSprites;
    private static Player[] players;
    private static byte[][] soundData;
    private static int[][] layerInfo;
    private static Graphics[][] layerGraphics;
    private static Image[][] layerImages;
    private static byte[][][] layerMaps;
    private static int[][][] layerRects;
    private static boolean enabled;
    private static int[] currentSound;
    private static Player[] loadedPlayers;
    private static int[] priorities;
    private static boolean updating;
    private static int[] channelStates;
    private static int[] channelVolumes;
    private static int[] channelLoops;
    private static int[] queue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int volume;
    private static int soundCount;
    private static int rectCount;
    private static int frameTimeScale;
    private static int noSequence;
    private static final int channelCount;
    private static boolean disabled;
    private static int[] commandBuffer;
    private static int[] layerSize;
    private static short[] indexAdjustTable;
    private static short[] stepSizeTable;
    private static boolean layersReady;
    private static int layerCount;
    private static int lastLayer;
    private static int lastChannel;
    private static int tickCounter;
    private static final int maxRects;
    private boolean stopped;
    int flags;
    private int frameIndex;
    private int frameTicks;
    private int repeatsLeft;
    private int overridePalette;
    int posX;
    int posY;
    /** Point the animation heads for (the encounter marker's far side). */
    int targetX;
    int targetY;
    TileMap frames;
    private int sequenceId;

    /**
     * Each channel owns seven slots of five ints in queue. Channel 0, slot 3 starts at 15; channel
     * 1 starts at 35.
     */
    private static final int queueIndex(int n, int n2) {
        return n * 7 * 5 + n2 * 5;
    }

    static final int tileAt(int n, int n2, int n3) {
        return SoundManager.tileIndexAt(n, 0, n2, SoundManager.toLayerY(n, n3));
    }

    /**
     * Index is row * width + column in map n2.
     */
    private static final int tileIndexAt(int n, int n2, int n3, int n4) {
        n4 *= layerInfo[n][2];
        return SoundManager.readLayerValue(n, n2, n4 + n3, false);
    }

    /**
     * Map 0 holds tile ids, map 1 per-cell flags. Values are unsigned: a byte, or 16 bits at index
     * * 2.
     */
    private static int readLayerValue(int n, int n2, int n3, boolean bl) {
        if (bl) {
            return GameCanvas.readShort(layerMaps[n][n2], n3 << 1) & 0xFFFF;
        }
        return layerMaps[n][n2][n3] & 255;
    }

    /**
     * With clamping, the view stays strictly inside the map: a 1280-pixel map and an 800-pixel
     * view allow X up to 479.
     */
    static final void setLayerScroll(int n, int n2, int n3) {
        layerInfo[n][13] = n2;
        layerInfo[n][14] = SoundManager.toLayerY(n, n3);
        if (SoundManager.layerFlag(n, 16)) {
            if (layerInfo[n][13] < 0) {
                layerInfo[n][13] = 0;
            } else if (layerInfo[n][13] + layerSize[0] >= layerInfo[n][5]) {
                layerInfo[n][13] = layerInfo[n][5] - layerSize[0] - 1;
            }
        }
        if (SoundManager.layerFlag(n, 32)) {
            if (layerInfo[n][14] < 0) {
                layerInfo[n][14] = 0;
            } else if (layerInfo[n][14] + layerSize[1] >= layerInfo[n][6]) {
                layerInfo[n][14] = layerInfo[n][6] - layerSize[1] - 1;
            }
        }
    }

    /**
     * layerSize holds the view size (0: 800, 1: 480), then tile size, shift and mask for X (2, 3,
     * 4) and Y (5, 6, 7). Tile sizes are powers of two, so pixels turn into tiles by shifting.
     * Most layer calls return early until this has run.
     */
    static void initLayers(int n, int n2, int n3, int n4) {
        layerSize = new int[8];
        // layerInfo[n]: 0 and 1 must both be 1 to draw; 2, 3 map size in tiles; 5, 6 in pixels; 7,
        // 8 back buffer size; 9 to 12 first column, first row, last column and last row held in
        // the buffer (-1 forces a full refill); 13, 14 scroll; 15 flags.
        layerInfo = (int[][])Array.newInstance(Integer.TYPE, layerCount, 16);
        layerMaps = (byte[][][])Array.newInstance(byte[].class, layerCount, 2);
        layerImages = (Image[][])Array.newInstance(Image.class, layerCount, 1);
        layerGraphics = (Graphics[][])Array.newInstance(Graphics.class, layerCount, 1);
        layerSprites = new TileMap[layerCount];
        layerRects = (int[][][])Array.newInstance(Integer.TYPE, layerCount, maxRects, 4);
        layerSize[0] = 800;
        layerSize[1] = 480;
        n = GameCanvas.log2(32);
        n2 = GameCanvas.log2(32);
        layerSize[3] = n;
        layerSize[2] = 1 << n;
        layerSize[4] = layerSize[2] - 1;
        layerSize[6] = n2;
        layerSize[5] = 1 << n2;
        layerSize[7] = layerSize[5] - 1;
        layersReady = true;
    }

    /**
     * Queues sound n2 with priority n5, volume 100, played once. Negative ids are ignored; n3 and
     * n4 are unused.
     */
    static void queueSound(int n, int n2, int n3, int n4, int n5) {
        if (n2 >= 0) {
            SoundManager.enqueue(n, 3, n2, n5, 100, 1);
        }
    }

    private static void pushEvent(int n, int n2, int n3, int n4, int n5, int n6) {
        if (!enabled) {
            return;
        }
        int n7 = queueHead[n];
        int n8 = queueCount[n];
        int n9 = SoundManager.wrapIndex(n7 + n8);
        // Walks back from the newest entry. An older entry with the same command is blanked to
        // code 0, which processCommands treats as a no-op. For commands 1 and 3, only entries
        // whose slot 2 is at least the new one's are blanked. Blanked entries keep their slot and
        // are still counted and popped.
        for (int i = 0; i < n8; ++i) {
            n7 = SoundManager.queueIndex(n, SoundManager.wrapIndex(n9 - i - 1));
            if (queue[n7] == n2 && (n2 != 3 && n2 != 1 || queue[n7 + 2] >= n4)) {
                queue[n7] = 0;
            }
        }
        n7 = SoundManager.queueIndex(n, n9);
        // Entry layout is the command, then four arguments. For command 3 these are sound,
        // priority, volume and loop count.
        queue[n7] = n2;
        queue[n7 + 1] = n3;
        queue[n7 + 2] = n4;
        queue[n7 + 3] = n5;
        queue[n7 + 4] = n6;
        ++queueCount[n];
    }

    /**
     * Paints the sprite into layer 1's buffer wherever it overlaps a recorded dirty rectangle;
     * does nothing when none exist.
     */
    static void drawSprite(int n, TileMap tileMap, int n2, int n3, int n4, int n5) {
        if (rectCount == 0) {
            return;
        }
        int[] nArray = layerInfo[1];
        int n6 = tileMap.getTileDx(n2);
        int n7 = tileMap.getTileDy(n2);
        int n8 = tileMap.getSpriteWidthAt(n2);
        int n9 = tileMap.getSpriteHeightAt(n2);
        // Bits 1 and 2 mirror the offset per axis; 4 swaps the axes.
        if ((n5 & 1) != 0) {
            n6 = -n6 - n8;
        }
        if ((n5 & 2) != 0) {
            n7 = -n7 - n9;
        }
        if ((n5 & 4) != 0) {
            int n10 = n6;
            n6 = -n7 - n9;
            n7 = n10;
            n10 = n8;
            n8 = n9;
            n9 = n10;
        }
        int n10 = SoundManager.toLayerY(1, n4);
        int n11 = nArray[13];
        int n12 = nArray[14];
        // Scroll rounded down to whole tiles, also when negative: -45 gives -64.
        int n13 = n11 % layerSize[2];
        int n14 = n12 % layerSize[5];
        n13 = n11 < 0 ? layerSize[2] + n13 : n13;
        n14 = n12 < 0 ? layerSize[5] + n14 : n14;
        int n15 = n11 - n13;
        int n16 = n12 - n14;
        int n17 = n3 - n15;
        int n18 = n10 - n16;
        // That origin inside the wrapped buffer; n21, n22 are the room before its far edge.
        int n19 = SoundManager.layerFlag(1, 17) && n15 < 0 ? nArray[7] + n15 % nArray[7] : n15;
        int n20 = SoundManager.layerFlag(1, 34) && n16 < 0 ? nArray[8] + n16 % nArray[8] : n16;
        n19 %= nArray[7];
        n20 %= nArray[8];
        int n21 = nArray[7] - n19;
        int n22 = nArray[8] - n20;
        Graphics graphics = layerGraphics[1][0];
        int n23 = GameCanvas.getClipLeft(graphics);
        int n24 = GameCanvas.getClipTop(graphics);
        int n25 = GameCanvas.getClipWidth(graphics);
        int n26 = GameCanvas.getClipHeight(graphics);
        int n27 = rectCount;
        int n28 = layerInfo[1][8];
        int n29 = -(layerInfo[1][8] - GameCanvas.getScreenHeight());
        // Redraw the sprite into every dirty region of the wrapped back buffer it overlaps
        while (--n27 >= 0) {
            int[] nArray2 = layerRects[1][n27];
            int n30 = nArray2[0] - n19;
            if (nArray2[0] < n19) {
                n30 += nArray[7];
            }
            if (n17 + n6 < n30 + nArray2[2] && n17 + n6 + n8 >= n30) {
                int n31 = nArray2[1] - n20;
                if (nArray2[1] < n20) {
                    n31 += nArray[8];
                }
                if (n18 + n7 < n31 + nArray2[3] && n18 + n7 + n9 >= n31) {
                    // The branches draw the parts landing before and after the X and Y wrap edges.
                    if (n17 + n6 < n21) {
                        if (n18 + n7 < n22) {
                            GameCanvas.setClipSafe(graphics, n23, n24, n25, n26, false);
                            GameCanvas.clipRectRotated(graphics, n19, n20, n21, n22, n28);
                            GameCanvas.clipRectRotated(graphics, nArray2[0], nArray2[1], nArray2[2], nArray2[3], n28);
                            tileMap.drawFrame(graphics, n2, n19 + n17, n20 + n18 + n29, n5);
                        }
                        if (n18 + n7 + n9 >= n22 && n20 != 0) {
                            GameCanvas.setClipSafe(graphics, n23, n24, n25, n26, false);
                            GameCanvas.clipRectRotated(graphics, n19, 0, n21, n20, n28);
                            GameCanvas.clipRectRotated(graphics, nArray2[0], nArray2[1], nArray2[2], nArray2[3], n28);
                            tileMap.drawFrame(graphics, n2, n19 + n17, n18 - n22 + n29, n5);
                        }
                    }
                    if (n17 + n6 + n8 >= n21 && n19 != 0) {
                        if (n18 + n7 < n22) {
                            GameCanvas.setClipSafe(graphics, n23, n24, n25, n26, false);
                            GameCanvas.clipRectRotated(graphics, 0, n20, n19, n22, n28);
                            GameCanvas.clipRectRotated(graphics, nArray2[0], nArray2[1], nArray2[2], nArray2[3], n28);
                            tileMap.drawFrame(graphics, n2, n17 - n21, n20 + n18 + n29, n5);
                        }
                        if (n18 + n7 + n9 >= n22 && n20 != 0) {
                            GameCanvas.setClipSafe(graphics, n23, n24, n25, n26, false);
                            GameCanvas.clipRectRotated(graphics, 0, 0, n19, n20, n28);
                            GameCanvas.clipRectRotated(graphics, nArray2[0], nArray2[1], nArray2[2], nArray2[3], n28);
                            tileMap.drawFrame(graphics, n2, n17 - n21, n18 - n22 + n29, n5);
                        }
                    }
                }
            }
        }
        GameCanvas.setClipSafe(graphics, n23, n24, n25, n26, false);
    }

    /**
     * Clears all info and flags of layer n; with bl the buffer image is dropped too.
     */
    private static void allocLayer(int n, boolean bl) {
        if (!layersReady) {
            return;
        }
        layerInfo[n] = new int[16];
        if (bl) {
            layerImages[n] = new Image[1];
            layerGraphics[n] = new Graphics[1];
        }
        layerMaps[n] = new byte[2][];
        layerSprites[n] = null;
    }

    /**
     * The header's first two shorts are width and height in tiles. n2 picks the buffer: n creates
     * one, another index shares that layer's, and -1 draws straight to the screen.
     */
    static void loadLayer(int n, byte[] byArray, byte[] byArray2, byte[] byArray3, TileMap tileMap, int n2, int n3, int n4, int n5) {
        if (!layersReady) {
            return;
        }
        SoundManager.allocLayer(n, false);
        layerMaps[n][0] = byArray2;
        layerMaps[n][1] = byArray3;
        layerInfo[n][2] = GameCanvas.readShort(byArray, 0);
        layerInfo[n][3] = GameCanvas.readShort(byArray, 2);
        layerInfo[n][5] = layerInfo[n][2] * layerSize[2];
        layerInfo[n][6] = layerInfo[n][3] * layerSize[5];
        layerSprites[n] = tileMap;
        if (n2 > -1) {
            try {
                // The view rounded down to whole tiles plus one tile, grown again if less than a
                // tile is spare: 800 x 480 with 32-pixel tiles gives 832 x 512.
                layerInfo[n][7] = (layerSize[0] & ~layerSize[4]) + layerSize[2];
                layerInfo[n][8] = (layerSize[1] & ~layerSize[7]) + layerSize[5];
                if (layerInfo[n][7] - layerSize[0] < layerSize[2]) {
                    layerInfo[n][7] += layerSize[2];
                }
                if (layerInfo[n][8] - layerSize[1] < layerSize[5]) {
                    layerInfo[n][8] += layerSize[5];
                }
                if (n2 == n) {
                    // An existing image of the right size is reused, because allocLayer(n, false)
                    // keeps it.
                    if (layerImages[n][0] == null || layerImages[n][0].getWidth() != layerInfo[n][7] || layerImages[n][0].getHeight() != layerInfo[n][8]) {
                        layerImages[n][0] = Image.createImage(layerInfo[n][8], layerInfo[n][7]);
                        layerGraphics[n][0] = layerImages[n][0].getGraphics();
                        SoundManager.setLayerFlag(n, 64, true);
                    }
                } else {
                    layerImages[n][0] = layerImages[n2][0];
                    layerGraphics[n][0] = layerGraphics[n2][0];
                }
                // Set only after the image exists; if creation throws, the layer stays unbuffered.
                SoundManager.setLayerFlag(n, 4, true);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        // Marks the buffer as empty so the first draw fills it, then resets to visible, no wrap,
        // clamped and not flipped.
        layerInfo[n][9] = -1;
        layerInfo[n][10] = -1;
        layerInfo[n][11] = -1;
        layerInfo[n][12] = -1;
        layerInfo[n][0] = 1;
        layerInfo[n][1] = 1;
        layerInfo[n][13] = 0;
        layerInfo[n][14] = 0;
        SoundManager.setLayerFlag(n, 1, false);
        SoundManager.setLayerFlag(n, 16, true);
        SoundManager.setLayerFlag(n, 2, false);
        SoundManager.setLayerFlag(n, 32, true);
        SoundManager.setLayerFlag(n, 8, false);
    }

    private static void popEvent(int n, int[] nArray) {
        // commandBuffer[5] gets the count before the pop. Zero means nothing was copied and the
        // rest of the buffer is stale.
        nArray[5] = queueCount[n];
        if (queueCount[n] > 0) {
            int n2 = SoundManager.queueIndex(n, queueHead[n]);
            System.arraycopy(queue, n2, nArray, 0, 5);
            queueHead[n] = SoundManager.wrapIndex(queueHead[n] + 1);
            --queueCount[n];
        }
    }

    /**
     * Builds the player at once and then drops the raw bytes, so hasSound relies on loadedPlayers.
     * Missing or empty data leaves the slot untouched.
     */
    static final void loadSound(String string, int n) throws IOException, MediaException {
        if (!enabled) {
            return;
        }
        if (n < 0) {
            return;
        }
        GameCanvas.loadResource(string);
        byte[] byArray = GameCanvas.loadBytes(n);
        // Read right after loadBytes. It indexes the UTF-8 entry used as the content type for
        // createPlayer.
        int n2 = GameCanvas.chunkType;
        if (!enabled) {
            return;
        }
        if (byArray == null) return;
        if (byArray.length <= 0) return;
        soundData[n] = byArray;
        soundTypes[n] = n2;
        loadedPlayers[n] = Manager.createPlayer(new ByteArrayInputStream(soundData[n]), GameCanvas.getUtf8Entry(soundTypes[n]));
        soundData[n] = null;
    }

    /**
     * Draws layer 1 only; n is ignored.
     */
    static final void drawAllLayers(Graphics graphics, int n) {
        SoundManager.drawLayer(graphics, 0, 0, 1);
    }

    /**
     * Draws layer n3 at origin (n, n2); -1 draws every layer in index order. A null graphics only
     * updates the back buffer.
     */
    private static void drawLayer(Graphics graphics, int n, int n2, int n3) {
        if (!layersReady) {
            return;
        }
        int n4 = layerSize[0];
        int n5 = layerSize[1];
        if (n3 == -1) {
            for (int i = 0; i < layerCount; ++i) {
                SoundManager.drawLayer(graphics, n, n2, i);
            }
            return;
        }
        int[] nArray = layerInfo[n3];
        if (nArray[0] != 1 || nArray[1] != 1) {
            return;
        }
        int n6 = nArray[13];
        int n7 = nArray[14];
        if (SoundManager.layerFlag(n3, 4)) {
            int n8 = 0;
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            if (GameCanvas.isGraphicsReady(graphics)) {
                n8 = GameCanvas.getClipLeft(graphics);
                n9 = GameCanvas.getClipTop(graphics);
                n10 = GameCanvas.getClipHeight(graphics);
                n11 = GameCanvas.getClipWidth(graphics);
            }
            // Visible tiles, last inclusive: scroll 45 with 32-pixel tiles gives columns 1 to 26.
            int n12 = n6 >> layerSize[3];
            int n13 = n7 >> layerSize[6];
            int n14 = n6 + n4 >> layerSize[3];
            int n15 = n7 + n5 >> layerSize[6];
            int n16 = 0;
            int n17 = 0;
            // Only rows not yet buffered are drawn. Scrolling down adds rows after the old last,
            // scrolling up adds rows before the old first, and a jump past the old range redraws
            // all.
            if (!(nArray[10] == n13 && nArray[12] == n15)) {
                if (nArray[10] >= n13 && nArray[12] >= n15) {
                    if (nArray[10] > n15) {
                        n16 = n13;
                        n17 = n15;
                    } else {
                        n16 = n13;
                        n17 = nArray[10] - 1;
                    }
                } else if (nArray[12] < n13) {
                    n16 = n13;
                    n17 = n15;
                } else {
                    n16 = nArray[12] + 1;
                    n17 = n15;
                }
            }
            // A buffer owner starts a new list of dirty rectangles here.
            if (SoundManager.layerFlag(n3, 64)) {
                rectCount = 0;
            }
            if (!(nArray[9] == n12 && nArray[11] == n14)) {
                int n18;
                int n19;
                if (nArray[9] >= n12 && nArray[11] >= n14) {
                    if (nArray[9] > n14) {
                        n18 = n12;
                        n19 = n14;
                    } else {
                        n18 = n12;
                        n19 = nArray[9] - 1;
                    }
                } else if (nArray[11] < n12) {
                    n18 = n12;
                    n19 = n14;
                } else {
                    n18 = nArray[11] + 1;
                    n19 = n14;
                }
                // The column strip skips rows the row pass will draw, so no cell is drawn twice.
                int n20 = n15 - n13;
                int n21 = n13;
                if (!(nArray[10] == n13 && nArray[12] == n15)) {
                    if (nArray[10] >= n13 && nArray[12] >= n15) {
                        n20 -= n17 - n16 + 1;
                        n21 += n17 - n16 + 1;
                    } else {
                        n20 -= n17 - n16 + 1;
                    }
                }
                // Below 0 when every row is new; the row pass then covers all columns.
                if (n20 >= 0) {
                    SoundManager.drawTiles(layerGraphics[n3][0], n3, n18, n21, n19 - n18, n20, 0, 0);
                }
                // Updated only after drawing, so the next call compares against what the buffer
                // holds.
                nArray[9] = n12;
                nArray[11] = n14;
            }
            if (!(nArray[10] == n13 && nArray[12] == n15)) {
                SoundManager.drawTiles(layerGraphics[n3][0], n3, n12, n16, n14 - n12, n17 - n16, 0, 0);
                nArray[10] = n13;
                nArray[12] = n15;
            }
            if (graphics != null) {
                boolean bl = false;
                // Without bits 1 or 16, an out-of-map scroll is pinned to the edge and the origin
                // shifted by the overshoot; bl then skips off-screen pieces. Otherwise negative
                // scroll wraps by the buffer width.
                if (!SoundManager.layerFlag(n3, 17)) {
                    if (n6 < 0) {
                        n -= n6;
                        n6 = 0;
                        bl = true;
                    } else if (n6 > nArray[5] - n4) {
                        n -= n6 - (nArray[5] - n4);
                        n6 = nArray[5] - n4;
                        bl = true;
                    }
                } else {
                    while (n6 < 0) {
                        n6 += nArray[7];
                    }
                }
                if (!SoundManager.layerFlag(n3, 34)) {
                    if (n7 < 0) {
                        n2 -= n7;
                        n7 = 0;
                        bl = true;
                    } else if (n7 > nArray[6] - n5) {
                        n2 -= n7 - (nArray[6] - n5);
                        n7 = nArray[6] - n5;
                        bl = true;
                    }
                } else {
                    while (n7 < 0) {
                        n7 += nArray[8];
                    }
                }
                // An end not past the start means the view crosses the buffer edge, so it is drawn
                // in two or four pieces.
                int n18 = n6 % nArray[7];
                int n19 = n7 % nArray[8];
                int n20 = (n6 + n4) % nArray[7];
                int n21 = (n7 + n5) % nArray[8];
                // drawTileRect changes the clip, so it is restored before each piece.
                GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                if (n20 > n18) {
                    if (n21 > n19) {
                        SoundManager.drawTileRect(graphics, n3, n18, n19, n4, n5, n, n2, bl);
                    } else {
                        SoundManager.drawTileRect(graphics, n3, n18, n19, n4, n5 - n21, n, n2, bl);
                        GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                        SoundManager.drawTileRect(graphics, n3, n18, 0, n4, n21, n, n5 - n21 + n2, bl);
                    }
                } else if (n21 > n19) {
                    SoundManager.drawTileRect(graphics, n3, n18, n19, n4 - n20, n5, n, n2, bl);
                    GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                    SoundManager.drawTileRect(graphics, n3, 0, n19, n20, n5, n4 - n20 + n, n2, bl);
                } else {
                    SoundManager.drawTileRect(graphics, n3, n18, n19, n4 - n20, n5 - n21, n, n2, bl);
                    GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                    SoundManager.drawTileRect(graphics, n3, n18, 0, n4 - n20, n21, n, n5 - n21 + n2, bl);
                    GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                    SoundManager.drawTileRect(graphics, n3, 0, n19, n20, n5 - n21, n4 - n20 + n, n2, bl);
                    GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
                    SoundManager.drawTileRect(graphics, n3, 0, 0, n20, n21, n4 - n20 + n, n5 - n21 + n2, bl);
                }
                GameCanvas.setClipRect(graphics, n8, n9, n10, n11);
            }
        } else if (graphics != null) {
            // The tile count is rounded up, and drawTiles adds one: 800 / 32 gives 26 columns.
            // Scroll 45 starts at column 1 at offset -13.
            int n12 = n6 >> layerSize[3];
            int n13 = n7 >> layerSize[6];
            int n14 = n4 >> layerSize[3];
            if (n14 << layerSize[3] < n4) {
                ++n14;
            }
            int n15 = n5 >> layerSize[6];
            if (n15 << layerSize[6] < n5) {
                ++n15;
            }
            SoundManager.drawTiles(graphics, n3, n12, n13, n14, n15, (n12 << layerSize[3]) - n6 + n, (n13 << layerSize[6]) - n7 + n2);
        }
    }

    private static void drawTiles(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        boolean bl = SoundManager.layerFlag(n, 4);
        boolean bl2 = SoundManager.layerFlag(n, 1);
        boolean bl3 = SoundManager.layerFlag(n, 2);
        int n8 = layerInfo[n][2];
        int n9 = layerInfo[n][3];
        int n10 = layerSize[2];
        int n11 = layerSize[5];
        if (bl) {
            // Buffer positions wrap at its size: column 30 with 32-pixel tiles in an 832-pixel
            // buffer starts at 960 % 832 = 128.
            n6 += (n2 << layerSize[3]) % layerInfo[n][7];
            n7 += (n3 << layerSize[6]) % layerInfo[n][8];
            if (n6 < 0) {
                n6 += layerInfo[n][7];
            }
            if (n7 < 0) {
                n7 += layerInfo[n][8];
            }
        }
        if (bl2) {
            while (n2 < 0) {
                n2 += n8;
            }
            while (n2 >= n8) {
                n2 -= n8;
            }
        } else if (!SoundManager.layerFlag(n, 16)) {
            if (n2 < 0) {
                n6 -= n2 * n10;
                n4 += n2;
                n2 = 0;
                if (bl && n6 >= layerInfo[n][7]) {
                    n6 = 0;
                }
            }
            if (n2 + n4 >= n8) {
                // Keeps the last column on the map: with 40 columns, start 38 and n4 = 5 become n4
                // = 1, drawing columns 38 and 39.
                n4 = n8 - n2 - 1;
            }
            if (n4 < 0) {
                return;
            }
        }
        if (bl3) {
            while (n3 < 0) {
                n3 += n9;
            }
            while (n3 >= n9) {
                n3 -= n9;
            }
        } else if (!SoundManager.layerFlag(n, 32)) {
            if (n3 < 0) {
                n7 -= n3 * n11;
                n5 += n3;
                n3 = 0;
                if (bl && n7 >= layerInfo[n][8]) {
                    n7 = 0;
                }
            }
            if (n3 + n5 >= n9) {
                n5 = n9 - n3 - 1;
            }
            if (n5 < 0) {
                return;
            }
        }
        int n12 = n6;
        int n13 = n7;
        // Both loops count down past zero, so n5 and n4 are inclusive: n4 = 2 draws three columns.
        // Callers pass last index minus first index, not a count.
        while (n5-- >= 0) {
            n12 = n6;
            int n14 = n4;
            int n15 = n2;
            while (n14-- >= 0) {
                int n16 = n15 + n3 * n8;
                if (n16 < n8 * n9) {
                    int n17 = SoundManager.readLayerValue(n, 0, n16, false);
                    // 255 marks an empty cell.
                    if (n17 != 255) {
                        int n18 = layerInfo[n][2];
                        int n19 = n16 % n18;
                        int n20 = n16 / n18;
                        int n21 = layerMaps[n][1] == null ? 0 : SoundManager.readLayerValue(n, 1, n16, false);
                        if (layerSprites[n].getCellCount() == 0) {
                            layerSprites[n].drawCellSprite(graphics, n17, n12, n13 - (layerInfo[n][8] - GameCanvas.getScreenHeight()), n21);
                        } else {
                            int n22 = n12;
                            int n23 = n13;
                            // Flipped cells are drawn from the tile's far edge, so the origin
                            // moves one tile on that axis.
                            if ((n21 & 1) != 0) {
                                n22 += n10;
                            }
                            if ((n21 & 2) != 0) {
                                n23 += n11;
                            }
                            n23 -= layerInfo[n][8] - GameCanvas.getScreenHeight();
                            layerSprites[n].drawFrame(graphics, n17, n22, n23, n21);
                        }
                    }
                }
                n12 += n10;
                // Without X wrap the row stops at the map edge; with it, drawing continues from
                // column 0.
                if (++n15 >= n8) {
                    if (!bl2) break;
                    n15 = 0;
                }
                if (bl && n12 >= layerInfo[n][7]) {
                    n12 = 0;
                }
            }
            n13 += n11;
            if (++n3 >= n9) {
                if (!bl3) break;
                n3 = 0;
            }
            if (bl && n13 >= layerInfo[n][8]) {
                n13 = 0;
            }
        }
        if (SoundManager.layerFlag(n, 64)) {
            // Record the drawn area as up to four rectangles split at the buffer's wrap edges
            int n14;
            // n12, n13 now hold the end position. An end past the start means nothing wrapped, and
            // the wrapped part is empty. Otherwise the main part runs to the buffer edge, and n12
            // is the wrapped width.
            if (n12 > n6) {
                n14 = n12;
                n12 = 0;
            } else {
                n14 = layerInfo[n][7];
            }
            int n15;
            if (n13 > n7) {
                n15 = n13;
                n13 = 0;
            } else {
                n15 = layerInfo[n][8];
            }
            for (int i = 0; i < 4; ++i) {
                // Rectangle 0 is the main part, 1 wrapped in X, 2 wrapped in Y, 3 in both. Parts
                // with zero size are skipped.
                if ((i != 1 && i != 3 || n12 != 0) && (i != 2 && i != 3 || n13 != 0)) {
                    int[] nArray = layerRects[n][rectCount];
                    nArray[0] = i != 0 && i != 2 ? 0 : n6;
                    nArray[1] = i != 0 && i != 1 ? 0 : n7;
                    nArray[2] = i != 0 && i != 2 ? n12 : n14 - n6;
                    nArray[3] = i != 0 && i != 1 ? n13 : n15 - n7;
                    ++rectCount;
                }
            }
        }
    }

    /**
     * Y is measured from the bottom: n8 is the gap below the piece in the buffer, n9 on the
     * screen.
     */
    private static void drawTileRect(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean bl) {
        int n8 = layerInfo[n][8] - (n3 + n5);
        int n9 = GameCanvas.getScreenHeight() - (n7 + n5);
        int n10 = GameCanvas.getScreenHeight();
        int n11 = GameCanvas.getScreenWidth();
        if (bl) {
            if (n9 > n10 || n6 > n11 || n9 + n5 < 0 || n6 + n4 < 0) {
                return;
            }
            GameCanvas.clipRectUnrotated(graphics, n9, n6, n5, n4, false);
            GameCanvas.clipRectUnrotated(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), false);
            graphics.drawImage(layerImages[n][0], n9 - n8, n6 - n2, 0);
        } else {
            GameCanvas.clipRectUnrotated(graphics, n9, n6, n5, n4, false);
            graphics.drawImage(layerImages[n][0], n9 - n8, n6 - n2, 0);
        }
    }

    /**
     * Indices past either array count as absent.
     */
    static boolean hasSound(int n) {
        if (soundData != null && n < soundData.length && soundData[n] != null) {
            return true;
        }
        return loadedPlayers != null && n < loadedPlayers.length && loadedPlayers[n] != null;
    }

    /**
     * True if any bit of the mask is set, so 17 tests bit 1 or 16, and 34 tests bit 2 or 32.
     */
    private static final boolean layerFlag(int n, int n2) {
        return (layerInfo[n][15] & n2) != 0;
    }

    static final int getScrollX(int n) {
        return layerInfo[1][13];
    }

    /**
     * With flag 8, Y counts from the bottom: map height 960 and view 480 turn y = 0 into 480.
     */
    private static final int toLayerY(int n, int n2) {
        if (SoundManager.layerFlag(n, 8)) {
            return layerInfo[n][6] - layerSize[1] - n2;
        }
        return n2;
    }

    /**
     * Without a flag map every cell reads 0.
     */
    static final int tileFlagsAt(int n, int n2, int n3) {
        n3 = SoundManager.toLayerY(1, n3);
        return layerMaps[1][1] == null ? 0 : SoundManager.tileIndexAt(1, 1, n2, n3);
    }

    static void startThread() {
        if (thread == null) {
            return;
        }
        if (thread.isAlive()) {
            return;
        }
        thread.start();
    }

    private static void prepareOnChannel(int n, int n2, int n3) throws IOException, MediaException {
        // A lower number wins. While the channel plays a sound of priority p, requests with a
        // higher number are ignored.
        if (channelStates[n] == 2 && priorities[n] < n3) {
            return;
        }
        // The same sound, already prepared or playing, is left alone, so repeated requests do not
        // restart it.
        if (currentSound[n] == n2 && channelStates[n] != 0) {
            return;
        }
        int n4 = currentSound[n];
        SoundManager.releasePlayer(n);
        // Prefers the preloaded player. Otherwise a new one is built from the raw bytes, and
        // releasePlayer later closes it.
        players[n] = loadedPlayers[n2];
        if (players[n] == null) {
            if (soundData[n2] == null) {
                return;
            }
            players[n] = Manager.createPlayer(new ByteArrayInputStream(soundData[n2]), GameCanvas.getUtf8Entry(soundTypes[n2]));
        }
        if (players[n] != null) {
            players[n].realize();
            players[n].prefetch();
            channelStates[n] = 1;
            currentSound[n] = n2;
            // The previous sound's preloaded player is stopped if it is
            // still running.
            if (n4 < 0 || n4 >= soundCount || (!enabled ? -1 : n4 < 0 || n4 >= soundCount || loadedPlayers == null || loadedPlayers[n4] == null ? -1 : loadedPlayers[n4].getState()) != Player.STARTED) {
                return;
            }
            loadedPlayers[n4].stop();
        }
    }

    /**
     * Converts pixels to a tile index; n4 = -1 leaves the map unchanged.
     */
    static void writeMapByte(int n, int n2, int n3, int n4, int n5) {
        n3 = SoundManager.toLayerY(2, n3);
        n2 = (n2 >> layerSize[3]) + (n3 >> layerSize[6]) * layerInfo[2][2];
        if (n4 != -1) {
            layerMaps[2][0][n2] = (byte)n4;
        }
    }

    private static void enqueue(int n, int n2, int n3, int n4, int n5, int n6) {
        SoundManager.pushEvent(n, n2, n3, n4, n5, n6);
    }

    /**
     * Bits: 1 wrap X, 2 wrap Y, 4 drawn through a back buffer, 8 Y counted from the bottom, 16 and
     * 32 clamp scroll in setLayerScroll, 64 layer owns its buffer and records dirty rectangles.
     */
    private static final void setLayerFlag(int n, int n2, boolean bl) {
        if (bl) {
            layerInfo[n][15] |= n2;
        } else {
            layerInfo[n][15] &= ~n2;
        }
    }

    /**
     * Undoes the bottom-based Y of flag 8.
     */
    static final int getScrollY(int n) {
        if (SoundManager.layerFlag(1, 8)) {
            return layerInfo[1][6] - layerSize[1] - layerInfo[1][14];
        }
        return layerInfo[1][14];
    }

    /**
     * Queues a stop on every channel. When paused, the queue is drained at once instead of waiting
     * for the worker.
     */
    static void stopAllChannels() {
        int n = 0;
        while (n < channelCount) {
            SoundManager.enqueueCommand(n, 4);
            ++n;
        }
        if (GameCanvas.paused) {
            SoundManager.processCommands();
        }
    }

    private static final void enqueueCommand(int n, int n2) {
        SoundManager.enqueue(n, n2, -1, -1, -1, -1);
    }

    static final int getLayerWidth(int n) {
        return layerInfo[n][2];
    }

    /**
     * The second drain when paused only sees commands queued in between. Any exception is
     * swallowed.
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

    static final int getLayerHeight(int n) {
        return layerInfo[n][3];
    }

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

    /**
     * Drains the queues about every 62 ms until thread is set to null. An interrupted sleep just
     * starts the next pass.
     */
    @Override
    public final void run() {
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
     * setSequence clears the stopped state left by resetState.
     */
    SoundManager(TileMap tileMap, int n, int n2) {
        this.resetState();
        this.posX = n;
        this.posY = n2;
        this.frames = tileMap;
        if (this.frames != null) {
            this.setSequence(noSequence, -1);
        } else {
            this.sequenceId = noSequence;
        }
    }

    /**
     * Sets up one queue per channel (channelCount is 1) and 37 sound slots, then starts the
     * worker. n is overwritten.
     */
    static void initPlayers(int n) {
        players = new Player[channelCount];
        loadedPlayers = new Player[37];
        currentSound = new int[channelCount];
        priorities = new int[channelCount];
        channelStates = new int[channelCount];
        channelVolumes = new int[channelCount];
        channelLoops = new int[channelCount];
        queue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        commandBuffer = new int[6];
        n = 0;
        while (n < channelCount) {
            currentSound[n] = -1;
            queueHead[n] = 0;
            queueCount[n] = 0;
            ++n;
        }
        soundCount = 37;
        soundData = new byte[soundCount][];
        soundTypes = new int[soundCount];
        volume = 100;
        enabled = true;
        instance = new SoundManager();
        thread = new Thread(instance);
        thread.start();
    }

    /**
     * Maps a slot number into 0..6, so head + count wraps around the seven slots.
     */
    private static final int wrapIndex(int n) {
        while (n >= 7) {
            n -= 7;
        }
        while (n < 0) {
            n += 7;
        }
        return n;
    }

    SoundManager() {
        this.resetState();
    }

    /**
     * Channel states: 0 no player, 1 player prefetched but not running, 2 started, 3 paused by
     * command 5. Commands: 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6 resume.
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
        int n = 0;
        while (true) {
            if (n >= channelCount) {
                updating = false;
                return;
            }
            SoundManager.popEvent(n, commandBuffer);
            if (commandBuffer[5] <= 0) {
                ++n;
                continue;
            }
            boolean bl = false;
            // A channel marked playing whose player is no longer STARTED has finished. It
            // drops to 1, so the priority check in prepareOnChannel stops blocking new sounds.
            if (channelStates[n] == 2) {
                if (players[n] != null) {
                    try {
                        if (enabled && n < channelCount && players[n] != null) {
                            if (players[n].getState() == Player.STARTED) {
                                bl = true;
                            }
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
                if (!bl) {
                    channelStates[n] = 1;
                }
            }
            while (commandBuffer[5] > 0) {
                try {
                    switch (commandBuffer[0]) {
                        case 1: {
                            SoundManager.prepareOnChannel(n, commandBuffer[1], commandBuffer[2]);
                            break;
                        }
                        case 2: {
                            SoundManager.releasePlayer(n);
                            break;
                        }
                        case 3: {
                            int n2 = commandBuffer[1];
                            int n3 = commandBuffer[2];
                            int n4 = commandBuffer[4];
                            int n5 = commandBuffer[3];
                            // While paused, play requests are consumed without playing.
                            if (!GameCanvas.paused) {
                                SoundManager.prepareOnChannel(n, n2, n3);
                                if (!GameCanvas.paused && channelStates[n] == 1 && players[n] != null) {
                                    // A loop count of 0 means loop forever, which MMAPI expresses
                                    // as -1.
                                    if (n4 == 0) {
                                        players[n].setLoopCount(-1);
                                    } else {
                                        players[n].setLoopCount(n4);
                                    }
                                    players[n].start();
                                    channelStates[n] = 2;
                                    channelVolumes[n] = n5;
                                    channelLoops[n] = n4;
                                    priorities[n] = n3;
                                    currentSound[n] = n2;
                                }
                            }
                            break;
                        }
                        case 4: {
                            // Stop keeps the player so it can be restarted; command 2 releases it
                            // through releasePlayer.
                            if (players[n] != null) {
                                players[n].stop();
                                channelStates[n] = 1;
                            }
                            break;
                        }
                        case 5: {
                            if (channelStates[n] == 2 && players[n] != null) {
                                players[n].stop();
                                channelStates[n] = 3;
                            }
                            break;
                        }
                        case 6: {
                            if (channelStates[n] == 3 && players[n] != null) {
                                players[n].start();
                                channelStates[n] = 2;
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // Keeps draining this channel until popEvent reports an empty queue.
                SoundManager.popEvent(n, commandBuffer);
            }
            ++n;
        }
    }

    /**
     * Frees the sound's bytes and preloaded player. Channels still pointing at it are cleared
     * without stopping, since a preloaded player there was just closed. n must be below
     * soundCount.
     */
    static void releaseSound(int n) {
        if (!enabled) {
            return;
        }
        if (n < 0) {
            return;
        }
        soundData[n] = null;
        if (loadedPlayers != null && loadedPlayers[n] != null) {
            loadedPlayers[n].close();
        }
        loadedPlayers[n] = null;
        int n2 = 0;
        while (n2 < channelCount) {
            if ((enabled && currentSound != null ? currentSound[n2] : -1) == n) {
                channelStates[n2] = 0;
                players[n2] = null;
            }
            ++n2;
        }
        GameCanvas.gcCollect();
    }

    static final void stopChannel(int n) {
        SoundManager.enqueueCommand(n, 4);
    }

    /**
     * Always channel 0; the argument is ignored. Only a playing channel pauses, and only a paused
     * one resumes.
     */
    static final void pauseMusic(int n) {
        SoundManager.enqueueCommand(0, 5);
    }

    static final void resumeChannel(int n) {
        SoundManager.enqueueCommand(n, 6);
    }

    static void resetVolume(int n) {
        if (enabled) {
            volume = 100;
        }
    }

    static void initLayer(int n) {
        SoundManager.allocLayer(n, true);
    }

    /**
     * Updates the buffer without drawing to the screen.
     */
    static final void updateLayerBuffer(int n) {
        SoundManager.drawLayer(null, 0, 0, n);
    }

    /**
     * Forces layer 1 to refill its whole buffer; n is ignored.
     */
    static void clearLayerCache(int n) {
        if (!layersReady) {
            return;
        }
        layerInfo[1][9] = -1;
        layerInfo[1][10] = -1;
        layerInfo[1][11] = -1;
        layerInfo[1][12] = -1;
    }

    private static void releasePlayer(int n) throws MediaException {
        if (!enabled) {
            return;
        }
        if (players[n] != null) {
            players[n].stop();
            players[n].deallocate();
            int n2 = currentSound[n];
            // Preloaded players are kept for reuse; only players created on demand are closed
            if (n2 < 0 || loadedPlayers[n2] == null) {
                players[n].close();
            }
            players[n] = null;
            GameCanvas.gcCollect();
        }
        channelStates[n] = 0;
        currentSound[n] = -1;
    }

    final int getSequenceId() {
        return this.sequenceId;
    }

    /**
     * -1 without change when no sequence exists. Indices from the frame count on are reduced by it,
     * and timing restarts.
     */
    final int setFrameIndex(int n) {
        if (this.sequenceId < 0) {
            n = -1;
        } else {
            int n2 = this.getFrameCount();
            while (n >= n2 && n > 0) {
                n -= n2;
            }
            this.frameIndex = n;
            this.frameTicks = 0;
        }
        return n;
    }

    final TileMap getFrames() {
        return this.frames;
    }

    final void render() {
        if (this.sequenceId < 0) {
            return;
        }
        // Sets another frame set temporarily and restores the previous one.
        if (this.overridePalette != -1) {
            int n = this.frames.getCurrentPalette();
            this.frames.setCurrentPalette(this.overridePalette);
            this.frames.drawCellAligned(GameCanvas.screenGraphics, this.sequenceId, this.frameIndex, this.posX, this.posY, this.flags, 0, 0);
            this.frames.setCurrentPalette(n);
            return;
        }
        this.frames.drawCellAligned(GameCanvas.screenGraphics, this.sequenceId, this.frameIndex, this.posX, this.posY, this.flags, 0, 0);
    }

    final void playSequence(int n) {
        this.setSequence(n, -1);
    }

    final void onUpdate(int n) {
    }

    final void setPosition(int n, int n2) {
        this.posX = n;
        this.posY = n2;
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
     * bl restarts even a running sequence, by first switching to noSequence.
     */
    final void play(int n, int n2, boolean bl) {
        if (bl) {
            this.setSequence(noSequence, 1);
        }
        this.setSequence(n, n2);
    }

    /**
     * No sequence counts as finished; an endless loop never does.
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

    final void setOverride(int n) {
        this.overridePalette = n;
    }

    /**
     * Restarts only when stopped or changing sequence. n2 is the number of plays: 3 plays three
     * times, while 0 or less loops endlessly.
     */
    final void setSequence(int n, int n2) {
        if (this.stopped || n != this.sequenceId) {
            this.sequenceId = n;
            this.setFrameIndex(0);
            this.repeatsLeft = n2 - 1;
            this.stopped = false;
        }
    }

    final int getCurrentFrameId() {
        if (this.frames != null && this.sequenceId != noSequence) {
            return this.frames.getTileTransform(this.sequenceId, this.frameIndex);
        }
        return -1;
    }

    final void advance(int n) {
        if (this.stopped) {
            return;
        }
        if (this.sequenceId < 0) {
            return;
        }
        // Duration is the frame's value times 50. A duration of 0 holds the frame and stops
        // counting.
        int n2 = this.sequenceId >= 0 ? this.frames.getAnimFrameDuration(this.sequenceId, this.frameIndex) * frameTimeScale : 0;
        if (n2 != 0) {
            // Checked before adding n, and at most one frame per call: duration 100 and 110 ticks
            // advance once, leaving 10.
            if (this.frameTicks >= n2) {
                this.frameTicks -= n2;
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
            this.frameTicks += n;
        }
    }

    final int getFrameCount() {
        return this.sequenceId >= 0 ? this.frames.getAnimFrameCount(this.sequenceId) : -1;
    }

    static {
        frameTimeScale = 50;
        noSequence = -1;
        channelCount = 1;
        disabled = false;
        indexAdjustTable = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        stepSizeTable = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // Layer calls do nothing until initLayers sets this.
        layersReady = false;
        layerCount = 4;
        lastLayer = -1;
        lastChannel = -1;
        tickCounter = 0;
        maxRects = 6;
    }
}
