import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite resource: parses packed module, frame and animation tables, decodes
// paletted pixel data into images and draws frames and bitmap-font text.
public class TileMap {
    static char separatorChar;
    private static int[] activeIndexes;
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int unusedU;
    private static int unusedV;
    private static int measureMode;
    static final int[] transformMap;
    private static int[] transformMapB;
    private static int[] transformMapC;
    private static int[] transformMapD;
    private static int[] tmpAttributes;
    private static boolean gcAfterLoad;
    static boolean alphaFlag;

    private static byte[] pngSignature;
    private static byte[] pngIhdrType;
    private static byte[] pngPlteType;
    private static byte[] pngTrnsType;
    private static byte[] pngIdatType;
    private static byte[] pngIhdrData;
    private static byte[] pngIendChunk;
    private static byte[] zlibHeader;
    private static int[] crcTable;
    private static boolean loaded;

    private static int startX;
    private static int startY;
    public static int lineWidth;
    public static int textHeight;
    private static final boolean enabled;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    public int paletteCount;
    private int currentPalette;
    int moduleCount;
    private int colorIndexCount;
    int flags;
    private int indexMask;
    private int indexShift;
    static int[] pixelBuffer;
    private byte[] tempBytes;
    byte[] disposeFlags;
    private short hashSize;
    int[] frameOffsets;
    Image[][] frameImages;
    byte[][] frameBytes;
    int[][] paletteColors;
    private int[][][] frameBitmaps;
    short compressionType;
    byte[] tileAlphas;
    short[] rowIndexes;
    int[] tileCrops;
    byte[] tileTransforms;
    short[] originYs;
    short[] originXs;
    short[] frameBoundsShorts;
    short[] spriteWidths;
    short[] tileHeights;
    byte[] cellFlags;
    byte[] cellPartCounts;
    byte[] tileIdsLow;
    byte[] animFrameCounts;
    public short[] cellTileIndex;
    byte[] pixelPalette;
    short[] pathPoints;
    short[] spriteIndexMap;
    private short[][] hashBuckets;
    static short[] lineBreaks;
    static TileMap[][] cacheOwners;
    static short[][] cacheKeys;
    private static int[] cacheCursor;
    private static int[] cacheCapacity;
    public static boolean pixelsDirty;
    private static int savedPalette;
    private static int[] scratchBuffer;
    private int[] rowBuffer;
    private int[] outBuffer;
    private int[] cellBuffer;
    private int[] paletteBuffer;
    private int[] pixelBuffer2;
    byte[] frameTypes;
    byte[] tileStates;
    int[] moduleColors;
    private int[] tmpIndexes;
    private boolean hasTransparency;
    private boolean pendingFlag;
    private int spareIndex;
    private int reserveIndex;
    private boolean auxFlag;
    private boolean reserveFlag;
    private int spareCount;
    private int layerIndex;
    byte[] frameData;
    byte[] pixelData;
    short[] frameRectShorts;
    short[] cellX;
    short[] cellPalettes;
    short[][] cellIndexMaps;
    byte[] rowData;
    short[] tileSizes;
    byte[] cellDepths;
    short[] tileOffsetX;
    short[] tileOffsetY;
    short[] offsetShorts;
    byte[] frameRectBytes;
    int[] cellColors;
    private boolean hasAlpha;
    private int selectedLayer;
    int optionBits;
    byte[] frameBoundsBytes;
    short[][] layerIndexMaps;
    byte[] cellAttrs;
    private byte[] spareBytes;
    byte[] animFrameDurations;
    byte[] spriteFlags;
    byte[] spriteHeights;
    short[] cellAnchors;
    byte[] offsetBytes;
    byte[] rowBytes;
    byte[] pixelBytes;
    short[] tileDx;
    short[] tileDy;
    Image[] sourceImages;
    private boolean spareFlag;
    private int cellHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int ascent;
    short[] frameRectStarts;
    short[] tileAttrShorts;
    byte[] tileAttrBytes;
    public short[] frameStart;
    short[] tileOffsetUnused;
    private int cacheSlot;
    private int layerCursor;

    public TileMap() {
        this.cacheSlot = -1;
        this.layerCursor = -1;
        this.selectedLayer = -1;
        this.spareFlag = false;
        this.pendingFlag = false;
        this.spareCount = 0;
        this.auxFlag = false;
        this.reserveFlag = false;
        this.spareBytes = null;
        this.spareIndex = -1;
        this.tmpIndexes = new int[4];
        this.reserveIndex = -1;
    }

    private static int readShorts(final byte[] packBytes, int dataOffset, final short[] dest, final int destOffset, final int count, final boolean sign) {
        for (int k = 0; k < count; ++k)
            dest[k] = (sign ? packBytes[dataOffset++] : ((short)((packBytes[dataOffset++] & 0xFF) + ((packBytes[dataOffset++] & 0xFF) << 8))));
        return dataOffset;
    }

    private void ensureFrameSlots(final int frame) {
        if (this.frameImages == null)
            this.frameImages = new Image[this.paletteCount][];
        if (this.frameImages[frame] == null)
            this.frameImages[frame] = new Image[this.moduleCount];
    }

    private void measureText(final String str, final char[] chars) {
        if (str != null || chars != null) {
            lineWidth = 0;
            TileMap.textHeight = this.cellHeight;
            int currentLineWidth = 0;
            final boolean strFlag = str != null;
            int k = (TileMap.textStart >= 0) ? TileMap.textStart : 0;
            final int length = (TileMap.textEnd >= 0) ? TileMap.textEnd : (strFlag ? str.length() : chars.length);
            while (k < length) {
                final char ch = strFlag ? str.charAt(k) : chars[k];
                if (ch == '\\') {
                    ++k;
                    final char ch2 = strFlag ? str.charAt(k) : chars[k];
                    if (ch2 == '^');
                    ++k;
                }
                else {
                    int charIndex;
                    if (ch > ' ') {
                        charIndex = this.getCharIndex(ch);
                    }
                    else if (ch == ' ') {
                        currentLineWidth += this.spaceWidth;
                        ++k;
                        continue;
                    }
                    else if (ch == ' ') {
                        currentLineWidth += this.spaceWidth;
                        ++k;
                        continue;
                    }
                    else if (ch == '\n') {
                        if (currentLineWidth > TileMap.lineWidth) {
                            TileMap.lineWidth = currentLineWidth;
                        }
                        currentLineWidth = 0;
                        TileMap.textHeight += this.lineSpacing + this.cellHeight;
                        ++k;
                        continue;
                    }
                    else {
                        if (ch == '\u0001') {
                            k += 2;
                            continue;
                        }
                        if (ch != '\u0002') {
                            ++k;
                            continue;
                        }
                        ++k;
                        charIndex = (strFlag ? str.charAt(k) : chars[k]);
                    }
                    currentLineWidth += this.getCharAdvance(charIndex, 0);
                    ++k;
                }
            }
            if (currentLineWidth > TileMap.lineWidth) {
                TileMap.lineWidth = currentLineWidth;
            }
        }
    }

    private void drawText(final Graphics graphics, final String str, int x, int y, final int align, final boolean preserveFrameState) {
        if (str == null) {
            return;
        }
        int currentY = y + this.ascent;
        final boolean strFlag = str != null;
        final char[] chars = null;
        this.measureText(str, null);
        if ((align & 0x2B) != 0x0) {
            if ((align & 0x8) != 0x0) {
                x -= TileMap.lineWidth;
            }
            else if ((align & 0x1) != 0x0) {
                x -= TileMap.lineWidth >> 1;
            }
            if ((align & 0x20) != 0x0) {
                currentY -= TileMap.textHeight;
            }
            else if ((align & 0x2) != 0x0) {
                currentY -= TileMap.textHeight >> 1;
            }
        }
        int currentX = x;
        if (preserveFrameState) {
            TileMap.savedPalette = this.currentPalette;
        }
        int k = (TileMap.textStart >= 0) ? TileMap.textStart : 0;
        int length = strFlag ? ((TileMap.textEnd >= 0) ? TileMap.textEnd : str.length()) : ((TileMap.textEnd >= 0) ? TileMap.textEnd : chars.length);
        if (TileMap.textLimit >= 0 && length > TileMap.textLimit) {
            length = TileMap.textLimit;
        }
        while (k < length) {
            final char ch = strFlag ? str.charAt(k) : chars[k];
            if (ch == '\\') {
                ++k;
                final char ch2 = strFlag ? str.charAt(k) : chars[k];
                if (ch2 != '_' && ch2 != '^') {
                    this.setCurrentPalette((ch2 & '\u00ff') - 48);
                }
                ++k;
            }
            else {
                int charIndex;
                if (ch > ' ') {
                    charIndex = this.getCharIndex(ch);
                }
                else if (ch == ' ') {
                    currentX += this.spaceWidth;
                    ++k;
                    continue;
                }
                else if (ch == '\n') {
                    currentX = x;
                    currentY += this.lineSpacing + this.cellHeight;
                    ++k;
                    continue;
                }
                else {
                    if (ch == '\u0001') {
                        ++k;
                        final char nextChar = strFlag ? str.charAt(k) : chars[k];
                        if (nextChar < this.paletteCount) {
                            this.setCurrentPalette(nextChar);
                        }
                        if (nextChar == '\u00ff') {
                            this.currentPalette = TileMap.savedPalette;
                        }
                        ++k;
                        continue;
                    }
                    if (ch != '\u0002') {
                        ++k;
                        continue;
                    }
                    ++k;
                    charIndex = (strFlag ? str.charAt(k) : chars[k]);
                }
                this.drawFrame(graphics, charIndex, currentX, currentY, 0);
                currentX += this.getCharAdvance(charIndex, 0);
                ++k;
            }
        }
        if (preserveFrameState) {
            this.currentPalette = TileMap.savedPalette;
        }
    }

    private void measureBounds(final int[] bounds, final int cellIndex, final int x, final int y, final int flags, final boolean setOffsets) {
        TileMap.boundsMinX = Integer.MAX_VALUE;
        TileMap.boundsMinY = Integer.MAX_VALUE;
        TileMap.boundsMaxX = Integer.MIN_VALUE;
        TileMap.boundsMaxY = Integer.MIN_VALUE;
        TileMap.measureMode = 1;
        this.drawFrame(null, cellIndex, x, y, flags);
        TileMap.measureMode = 0;
        if (setOffsets) {
            bounds[0] = TileMap.boundsMinY;
            bounds[1] = GameCanvas.getScreenHeight() - TileMap.boundsMaxX;
            bounds[2] = TileMap.boundsMaxY;
            bounds[3] = GameCanvas.getScreenHeight() - TileMap.boundsMinX;
        }
    }

    private boolean hasFrameData(final int frameIndex) {
        return this.frameOffsets != null && this.pixelData != null;
    }

    private boolean decodeFrame(final byte[] data, int offset, final int width, final int height) {
        int idx = 0;
        int repeat = width * height;
        if (TileMap.pixelBuffer == null) {
            TileMap.pixelBuffer = new int[81920];
        }
        if (this.paletteColors == null) {
            return false;
        }
        final int[] palette = this.paletteColors[this.currentPalette];
        if (palette == null) {
            return false;
        }
        if (this.compressionType == 25840) {
            while (idx < repeat) {
                final int packedVal = data[offset++] & 0xFF;
                final int color = palette[packedVal & this.indexMask];
                int count;
                for (count = packedVal >> this.indexShift; count-- >= 0; TileMap.pixelBuffer[idx++] = color) {}
            }
        }
        else if (this.compressionType == 10225) {
            while (idx < repeat) {
                int runLen = data[offset++] & 0xFF;
                if (runLen > 127) {
                    final int color2 = palette[data[offset++] & 0xFF];
                    runLen -= 128;
                    while (runLen-- > 0)
                        TileMap.pixelBuffer[idx++] = color2;
                }
                else {
                    TileMap.pixelBuffer[idx++] = palette[runLen];
                }
            }
        }
        else if (this.compressionType == 22258) {
            --offset;
            --idx;
            --repeat;
            while (idx < repeat) {
                int runLen = data[++offset];
                if (runLen < 0) {
                    runLen += 128;
                    do {
                        TileMap.pixelBuffer[++idx] = palette[data[++offset] & 0xFF];
                    } while (--runLen > 0);
                }
                else {
                    final int color3 = palette[data[++offset] & 0xFF];
                    do {
                        TileMap.pixelBuffer[++idx] = color3;
                    } while (--runLen > 0);
                }
            }
        }
        else if (this.compressionType == 5632) {
            int repeatNibble = (repeat & 0x1) == 0x0 ? 0 : 2;
            repeat += repeatNibble;
            repeat >>= 1;
            while (repeat-- > 0) {
                final int packedNibble = data[offset++];
                TileMap.pixelBuffer[idx++] = palette[packedNibble >> 4 & 0xF];
                TileMap.pixelBuffer[idx++] = palette[packedNibble & 0xF];
            }
        }
        else if (this.compressionType == 1024) {
            int repeatNibble = (repeat & 0x3) == 0x0 ? 0 : 4;
            repeat += repeatNibble;
            repeat >>= 2;
            while (repeat-- > 0) {
                final int packedValue = data[offset++];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 6 & 0x3];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 4 & 0x3];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 2 & 0x3];
                TileMap.pixelBuffer[idx++] = palette[packedValue & 0x3];
            }
        }
        else if (this.compressionType == 512) {
            int repeatNibble = (repeat & 0x7) == 0x0 ? 0 : 8;
            repeat += repeatNibble;
            repeat >>= 3;
            while (repeat-- > 0) {
                final int packedValue = data[offset++];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 7 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 6 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 5 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 4 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 3 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 2 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue >> 1 & 0x1];
                TileMap.pixelBuffer[idx++] = palette[packedValue & 0x1];
            }
        }
        else if (this.compressionType == 22018) {
            while (repeat-- > 0)
                TileMap.pixelBuffer[idx++] = palette[data[offset++] & 0xFF];
        }
        else if (this.compressionType == -23198) {
            while (repeat-- > 0) {
                final int r = data[offset++] & 0xFF;
                TileMap.pixelBuffer[idx++] = r << 24 | (palette[data[offset++] & 0xFF] & 0xFFFFFF);
            }
        }
        else {
            return false;
        }
        return true;
    }

    private int[] getFrameBuffer(final int frame) {
        if (this.hasFrameData(frame) && this.decodeFrame(this.pixelData, this.frameOffsets[frame], this.getTileWidth(frame), this.getTileHeight(frame)))
            return TileMap.pixelBuffer;
        return null;
    }

    public static int[] getScratchBuffer(final int[] blockStack) {
        if (blockStack != null && blockStack == TileMap.pixelBuffer) {
            if (blockStack != null && blockStack == TileMap.scratchBuffer)
                return null;
            if (TileMap.scratchBuffer == null)
                TileMap.scratchBuffer = new int[81920];
            return TileMap.scratchBuffer;
        }
        else {
            if (TileMap.pixelBuffer == null)
                TileMap.pixelBuffer = new int[81920];
            return TileMap.pixelBuffer;
        }
    }

    static final int[] transformBuffer(final int[] src, final int width, int height, final int transform) {
        int[] dst = src;
        if ((transform & 0x7) != 0x0) {
            dst = getScratchBuffer(src);
            int pos = 0;
            int spos = 0;
            switch (transform & 0x7) {
                case 1: {
                    pos = width * height;
                    int spos2 = width * (height - 1);
                    while (height-- > 0) {
                        for (int w = width; w-- > 0;) {
                            --pos;
                            dst[pos] = src[spos2++];
                        }
                        spos2 -= width << 1;
                    }
                    break;
                }
                case 2: {
                    pos = (height - 1) * width;
                    while (height-- > 0) {
                        System.arraycopy(src, spos, dst, pos, width);
                        pos -= width;
                        spos += width;
                    }
                    break;
                }
                case 3: {
                    int spos2 = width * height - 1;
                    while (spos2 >= 0)
                        dst[pos++] = src[spos2--];
                    break;
                }
                case 4: {
                    pos = width * height;
                    for (int h3 = height; h3-- > 0;) {
                        int spos2 = h3;
                        for (int j = width; j-- > 0;) {
                            --pos;
                            dst[pos] = src[spos2];
                            spos2 += height;
                        }
                    }
                    break;
                }
                case 5: {
                    pos = width * height;
                    for (int h3 = height; h3-- > 0;) {
                        int spos2 = height - 1 - h3;
                        for (int j = width; j-- > 0;) {
                            --pos;
                            dst[pos] = src[spos2];
                            spos2 += height;
                        }
                    }
                    break;
                }
                case 6: {
                    pos = width * height;
                    int spos2 = pos - 1;
                    for (int h3 = height; h3-- > 0;) {
                        int spos3 = spos2--;
                        for (int j = width; j-- > 0;) {
                            --pos;
                            dst[pos] = src[spos3];
                            spos3 -= height;
                        }
                    }
                    break;
                }
                case 7: {
                    pos = width * height;
                    int spos2 = pos - height;
                    for (int h3 = height; h3-- > 0;) {
                        int spos3 = spos2++;
                        for (int j = width; j-- > 0;) {
                            --pos;
                            dst[pos] = src[spos3];
                            spos3 -= height;
                        }
                    }
                    break;
                }
            }
        }
        return dst;
    }

    public static void initCache(final int slot, final int resLimit) {
        TileMap.cacheCapacity[slot] = resLimit;
        TileMap.cacheKeys[slot] = new short[resLimit];
        TileMap.cacheOwners[slot] = new TileMap[resLimit];
        for (int k = 0; k < TileMap.cacheKeys[slot].length; ++k) {
            TileMap.cacheKeys[slot][k] = -1;
        }
    }

    static final int getTextWidth() {
        return TileMap.lineWidth;
    }

    public static void initCacheArrays(final int maxTiles) {
        TileMap.cacheKeys = new short[2][];
        TileMap.cacheOwners = new TileMap[2][];
        TileMap.cacheCursor = new int[2];
        TileMap.cacheCapacity = new int[2];
    }

    static final int getTextHeight() {
        return TileMap.textHeight;
    }

    public static void clearCache(final int slot) {
        TileMap.cacheKeys[slot] = null;
        TileMap.cacheOwners[slot] = null;
        TileMap.cacheCursor[slot] = 0;
        TileMap.cacheCapacity[slot] = 0;
    }

    private int getCharAdvance(final int charIndex, final int fontType) {
        final short k = this.cellTileIndex[charIndex];
        return this.tileDx[k];
    }

    private int getFrameZeroModuleY(final int fontIndex, final int offset) {
        final int idx = this.cellTileIndex[0] + offset;
        return this.tileDy[idx];
    }

    private int findPathIndex(final int unicode) {
        if (this.spriteIndexMap != null)
            for (int i = 0; i < this.spriteIndexMap.length; i += 2) {
                if (this.spriteIndexMap[i] == unicode)
                    return this.spriteIndexMap[i + 1];
            }
        return -1;
    }

    private int getCharIndex(final int unicode) {
        if (this.hashBuckets == null)
            return 0;
        final int idx = unicode % this.hashSize;
        if (this.hashBuckets[idx][0] == unicode)
            return this.hashBuckets[idx][1];
        int k;
        for (k = 2; k < this.hashBuckets[idx].length && this.hashBuckets[idx][k] != unicode; k += 2) {
        }
        if (k >= this.hashBuckets[idx].length)
            return 1;
        return this.hashBuckets[idx][k + 1];
    }

    final int getCellCount() {
        return (this.cellPartCounts == null) ? 0 : this.cellPartCounts.length;
    }

    public final int getAnimFrameCount(final int spriteIndex) {
        return this.animFrameCounts[spriteIndex] & 0xFF;
    }

    public final int getAnimFrameDuration(final int cellIndex, final int regionIndex) {
        return this.animFrameDurations[this.frameStart[cellIndex] + regionIndex] & 0xFF;
    }

    final Object getFrameObject(final int frame) {
        return this.getFrameBuffer(frame);
    }

    final String wrapText(final String text, final int maxWidth) {
        String output = "";
        int lineStart = 0;
        final short[] breaks = this.layoutText(text, maxWidth, 0);
        for (int i = 0; i < breaks[0]; ++i) {
            if (lineStart != 0 && (lineStart >= text.length() || text.charAt(lineStart) != '\n'))
                output = new StringBuffer().append(output).append("\n").toString();
            output = new StringBuffer().append(output).append(text.substring(lineStart, breaks[(i << 1) + 1])).toString();
            lineStart = breaks[(i << 1) + 1];
        }
        return output;
    }

    final Image getFirstImage(final int index, final int frame) {
        if (this.frameImages != null && 0 < this.frameImages.length && this.frameImages[0] != null && 0 < this.frameImages[0].length)
            return this.frameImages[0][0];
        return null;
    }

    final void clearAllData() {
        this.originYs = null;
        this.originXs = null;
        this.spriteWidths = null;
        this.tileHeights = null;
        this.cellFlags = null;
        this.cellPartCounts = null;
        this.tileIdsLow = null;
        this.animFrameCounts = null;
        this.cellTileIndex = null;
        this.frameBoundsBytes = null;
        this.frameBoundsShorts = null;
        this.spriteHeights = null;
        this.rowIndexes = null;
        this.frameRectBytes = null;
        this.frameRectShorts = null;
        this.frameRectStarts = null;
        this.spriteFlags = null;
        this.frameStart = null;
        this.pixelPalette = null;
        if (this.layerIndexMaps != null) {
            for (int k = 0; k < this.layerIndexMaps.length; ++k)
                this.layerIndexMaps[k] = null;
            this.layerIndexMaps = null;
        }
        if (this.paletteColors != null) {
            for (int k = 0; k < this.paletteColors.length; ++k)
                this.paletteColors[k] = null;
            this.paletteColors = null;
        }
        if (this.frameImages != null) {
            for (int k = 0; k < this.frameImages.length; ++k)
                this.frameImages[k] = null;
            this.frameImages = null;
        }
        this.sourceImages = null;
        this.paletteBuffer = null;
        this.rowBuffer = null;
        this.cellBuffer = null;
        this.outBuffer = null;
        this.pixelBuffer2 = null;
    }

    final void clearImageSlot(final int frame, final int slot) {
        if (this.frameImages == null || frame >= this.frameImages.length)
            return;
        if (slot == -1) {
            this.frameImages[frame] = null;
            return;
        }
        if (this.frameImages[frame] != null)
            this.frameImages[frame][slot] = null;
    }

    public final void buildPaletteImages(final int frameIdx, final int width, final int height, final int quality) {
        this.ensureFrameSlots(frameIdx);
        if (this.moduleCount == 0)
            return;
        final int count = this.moduleCount - 1;
        if ((this.flags & 0x1000008) != 0x0) {
            final int oldFrame = this.currentPalette;
            this.currentPalette = frameIdx;
            if (TileMap.gcAfterLoad)
                System.gc();
            for (int k = 0; k <= count; ++k) {
                if (this.frameTypes[k] == 0) {
                    final int w = this.getTileWidth(k);
                    final int h = this.getTileHeight(k);
                    if (w > 0 && h > 0) {
                        final int[] src = this.getFrameBuffer(k);
                        if (src != null) {
                            final int len = w * h;
                            boolean translucent = false;
                            for (int i = 0; i < len; ++i) {
                                if ((src[i] & 0xFF000000) != 0xFF000000) {
                                    translucent = true;
                                    break;
                                }
                            }
                            this.frameImages[frameIdx][k] = GameCanvas.createImage(transformBuffer(src, h, w, 4), h, w, translucent);
                        }
                    }
                }
            }
            if (TileMap.gcAfterLoad)
                System.gc();
            this.currentPalette = oldFrame;
        }
        if (TileMap.gcAfterLoad)
            System.gc();
    }

    final void getSequenceFrameRect(final int cellIndex, final int regionIndex, final int frameIndex, final int[] pixelSlots, final int bufferIndex, final boolean blendMode) {
        final int k = this.frameStart[cellIndex] + regionIndex;
        this.getFrameRect((this.tileIdsLow[k] & 0xFF) | ((this.tileTransforms[k] & 0xC0) << 2), frameIndex, pixelSlots, bufferIndex ^ (this.tileTransforms[k] & 0xF));
        pixelSlots[0] += this.tileOffsetX[k];
        pixelSlots[1] += this.tileOffsetY[k];
    }

    final void getFrameRect(final int frameIndex, final int partIndex, final int[] spriteArray, final int scale) {
        if (this.frameRectStarts == null || spriteArray == null)
            return;
        final short st = this.frameRectStarts[frameIndex];
        final int regionCount = this.frameRectStarts[frameIndex + 1] - st;
        if (regionCount <= 0 || partIndex >= regionCount) {
            spriteArray[0] = 0;
            spriteArray[1] = 0;
            spriteArray[2] = 0;
            spriteArray[3] = 0;
            return;
        }
        final int tileIndex = st + partIndex << 2;
        if ((this.flags & 0x400) != 0x0) {
            if (this.frameRectShorts != null) {
                spriteArray[0] = this.frameRectShorts[tileIndex];
                spriteArray[1] = this.frameRectShorts[tileIndex + 1];
                spriteArray[2] = (this.frameRectShorts[tileIndex + 2] & 0xFFFF);
                spriteArray[3] = (this.frameRectShorts[tileIndex + 3] & 0xFFFF);
            }
        }
        else if (this.frameRectBytes != null) {
            spriteArray[0] = this.frameRectBytes[tileIndex];
            spriteArray[1] = this.frameRectBytes[tileIndex + 1];
            spriteArray[2] = (this.frameRectBytes[tileIndex + 2] & 0xFF);
            spriteArray[3] = (this.frameRectBytes[tileIndex + 3] & 0xFF);
        }
        if ((scale & 0x1) != 0x0)
            spriteArray[0] = -spriteArray[0] - spriteArray[2];
        if ((scale & 0x2) != 0x0)
            spriteArray[1] = -spriteArray[1] - spriteArray[3];
    }

    final void loadModuleRemap(final int pathType, final byte[] pathData) {
        if (this.layerIndexMaps[1] == null) {
            this.layerIndexMaps[1] = new short[this.moduleCount];
            for (int k = 0; k < this.moduleCount; ++k)
                this.layerIndexMaps[1][k] = (short)k;
        }
        if (pathData == null)
            return;
        int pathIndex = 0;
        while (pathIndex < pathData.length) {
            final int targetIndex = (pathData[pathIndex++] & 0xFF) + ((pathData[pathIndex++] & 0xFF) << 8);
            final int sourceIndex = (pathData[pathIndex++] & 0xFF) + ((pathData[pathIndex++] & 0xFF) << 8);
            this.layerIndexMaps[1][targetIndex] = (short)sourceIndex;
        }
    }

    public final void measureLayout(final String text) {
        this.measureText(text, null);
    }

    public void drawCellSprite(final Graphics graph, final int frameIndex, final int x, final int y, final int mirrorMode) {
        int mode = mirrorMode;
        if ((mode & 0x1) == 0x0 || (mode & 0x2) == 0x0) {
            if ((mode & 0x1) != 0x0)
                mode = ((mode & 0xFFFFFFFE) | 0x2);
            else if ((mode & 0x2) != 0x0)
                mode = ((mode & 0xFFFFFFFD) | 0x1);
        }
        int xStart = GameCanvas.getScreenHeight() - y - this.getTransformedHeight(frameIndex, mode);
        int yStart = x;
        int idx = (this.layerIndex < 0) ? frameIndex : this.layerIndexMaps[this.layerIndex][frameIndex];
        int imgW = this.getTileHeight(idx);
        int imgH = this.getTileWidth(idx);
        if ((mode & 0x4) != 0x0) {
            final int temp = imgW;
            imgW = imgH;
            imgH = temp;
        }
        if (this.frameTypes[idx] != 0 && graph != null) {
            graph.setColor(this.moduleColors[idx]);
            switch (this.frameTypes[idx]) {
                case 1: {
                    GameCanvas.drawRectScreen(x, y, imgH - 1, imgW - 1);
                    break;
                }
                case 2: {
                    if ((this.moduleColors[idx] & 0xFF000000) != 0xFF000000 && (this.moduleColors[idx] & 0xFF000000) != 0x0) {
                        GameCanvas.setTint(this.moduleColors[idx]);
                        GameCanvas.drawTiledImage(graph, x, y, imgH, imgW);
                        break;
                    }
                    GameCanvas.fillRectRotated(graph, x, y, imgH, imgW);
                    break;
                }
                case 3:
                case 4: {
                    final int pathIdx = this.findPathIndex(idx);
                    if (pathIdx != -1) {
                        int startAngle = this.pathPoints[pathIdx];
                        int arcAngle = this.pathPoints[pathIdx + 1];
                        if ((mode & 0x1) != 0x0)
                            startAngle = 90 - startAngle;
                        if ((mode & 0x2) != 0x0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((mode & 0x4) != 0x0)
                            startAngle -= 90;
                        if (this.frameTypes[idx] == 3)
                            graph.drawArc(xStart, x, imgW, imgH, startAngle, arcAngle);
                        else
                            graph.fillArc(xStart, x, imgW, imgH, startAngle, arcAngle);
                        break;
                    }
                    break;
                }
                case 6:
                case 7: {
                    final int pathIdx = this.findPathIndex(idx);
                    if (pathIdx != -1) {
                        int x2 = this.pathPoints[pathIdx];
                        int y2 = this.pathPoints[pathIdx + 1];
                        int x3 = this.pathPoints[pathIdx + 2];
                        int y3 = this.pathPoints[pathIdx + 3];
                        final int xStartRot = xStart;
                        if ((mode & 0x1) != 0x0) {
                            x2 = -x2;
                            x3 = -x3;
                            final int dx = (GameCanvas.abs(x2) > GameCanvas.abs(x3)) ? GameCanvas.abs(x2) : GameCanvas.abs(x3);
                            xStart += dx;
                        }
                        if ((mode & 0x2) != 0x0) {
                            y2 = -y2;
                            y3 = -y3;
                            final int dx = (GameCanvas.abs(y2) > GameCanvas.abs(y3)) ? GameCanvas.abs(y2) : GameCanvas.abs(y3);
                            yStart = x + dx;
                        }
                        if ((mode & 0x4) != 0x0) {
                            final int dy = (GameCanvas.abs(y2) > GameCanvas.abs(y3)) ? GameCanvas.abs(y2) : GameCanvas.abs(y3);
                            final int xStartOld = xStart;
                            final int yStartOld = yStart;
                            xStart = xStartRot - (yStartOld - x) + dy;
                            yStart = x + (xStartOld - xStartRot);
                            final int temp2 = x2;
                            x2 = -y2;
                            y2 = temp2;
                            final int temp3 = x3;
                            x3 = -y3;
                            y3 = temp3;
                        }
                        if (this.frameTypes[idx] == 6) {
                            graph.drawLine(xStart, yStart, xStart + x2, yStart + y2);
                            graph.drawLine(xStart + x2, yStart + y2, xStart + x3, yStart + y3);
                            graph.drawLine(xStart, yStart, xStart + x3, yStart + y3);
                            break;
                        }
                        GameCanvas.fillTriangle(x, y, x + x2, y + y2, x + x3, y + y3);
                        break;
                    }
                    break;
                }
                // drawLine
                case 8: {
                    int endX = xStart + imgW;
                    int endY = x + imgH;
                    if ((mode & 0x1) != 0x0) {
                        final int temp2 = xStart;
                        xStart = endX;
                        endX = temp2;
                    }
                    if ((mode & 0x2) != 0x0) {
                        final int temp2 = yStart;
                        yStart = endY;
                        endY = temp2;
                    }
                    if ((mode & 0x4) != 0x0) {
                        final int temp = xStart;
                        xStart = endX;
                        endX = temp;
                    }
                    GameCanvas.drawLineRotated(graph, xStart, yStart, endX, endY);
                    break;
                }
                case 9: {
                    final int pathIdx = this.findPathIndex(idx);
                    if (pathIdx != -1) {
                        int color1 = this.moduleColors[idx];
                        int color2 = (this.pathPoints[pathIdx] & 0xFFFF) | ((this.pathPoints[pathIdx + 1] << 16) & 0xFFFF0000);
                        final int gradientDir = this.pathPoints[pathIdx + 2];
                        if ((mode & 0x1) != 0x0 && gradientDir < 2) {
                            final int temp4 = color1;
                            color1 = color2;
                            color2 = temp4;
                        }
                        if ((mode & 0x2) != 0x0 && gradientDir > 1) {
                            final int temp4 = color1;
                            color1 = color2;
                            color2 = temp4;
                        }
                        int gradientMode = 4;
                        if (gradientDir == 0)
                            gradientMode = 4;
                        else if (gradientDir == 1)
                            gradientMode = 8;
                        else if (gradientDir == 2)
                            gradientMode = 16;
                        else
                            gradientMode = 32;
                        if ((mode & 0x4) != 0x0) {
                            if (gradientMode == 4)
                                gradientMode = 16;
                            else if (gradientMode == 8)
                                gradientMode = 32;
                            else if (gradientMode == 16)
                                gradientMode = 8;
                            else if (gradientMode == 32)
                                gradientMode = 4;
                        }
                        GameCanvas.fillGradient(xStart, x, imgW, imgH, color1, color2, gradientMode);
                    }
                    break;
                }
            }
        }
        else if (TileMap.measureMode == 1) {
            if (this.frameTypes[idx] == 5) {
                xStart -= imgW >> 1;
                yStart = x - (imgH >> 1);
            }
            if (xStart < TileMap.boundsMinX)
                TileMap.boundsMinX = xStart;
            if (yStart < TileMap.boundsMinY)
                TileMap.boundsMinY = yStart;
            if (xStart + imgW > TileMap.boundsMaxX)
                TileMap.boundsMaxX = xStart + imgW;
            if (yStart + imgH > TileMap.boundsMaxY)
                TileMap.boundsMaxY = yStart + imgH;
        }
        else {
            if (imgH <= 0 || imgW <= 0)
                return;
            if (GameCanvas.isGraphicsReady(graph)) {
                final int cl = GameCanvas.getClipLeft(graph);
                final int ct = GameCanvas.getClipTop(graph);
                final int cw = GameCanvas.getClipWidth(graph);
                final int ch = GameCanvas.getClipHeight(graph);
                if (xStart + imgW < cl || x + imgH < ct || xStart >= cl + cw || x >= ct + ch)
                    return;
            }
            int[] pixelData = null;
            Image targetImg = null;
            if ((this.flags & 0x1000008) != 0x0) {
                if (this.frameImages != null && this.frameImages[this.currentPalette] != null)
                    targetImg = this.frameImages[this.currentPalette][idx];
                if (this.frameBitmaps != null && this.frameBitmaps[this.currentPalette] != null)
                    pixelData = this.frameBitmaps[this.currentPalette][idx];
                if (targetImg == null) {
                    if (pixelData == null)
                        pixelData = this.getFrameBuffer(idx);
                    if (pixelData == null)
                        return;
                    final int[] rotBuffer = new int[imgH * imgW];
                    int origH = imgH;
                    int origW = imgW;
                    if ((mode & 0x4) != 0x0) {
                        origH = imgW;
                        origW = imgH;
                    }
                    for (int i = 0; i < origH; ++i)
                        for (int j = 0; j < origW; ++j) {
                            final int srcIdx = i + j * origH;
                            final int dstIdx = (origW - j - 1) + i * origW;
                            rotBuffer[dstIdx] = pixelData[srcIdx];
                        }
                    if ((mode & 0x4) != 0x0)
                        targetImg = GameCanvas.createImage(rotBuffer, imgH, imgW, this.hasAlpha);
                    else
                        targetImg = GameCanvas.createImage(rotBuffer, imgW, imgH, this.hasAlpha);
                }
                final int imgWidth = targetImg.getWidth();
                final int imgHeight = targetImg.getHeight();
                if (this.cacheSlot >= 0 && this.frameImages[this.currentPalette][idx] == null) {
                    final int slot = TileMap.cacheCursor[this.cacheSlot];
                    final short oldIndex = TileMap.cacheKeys[this.cacheSlot][slot];
                    final int oldFrame = oldIndex >> 10;
                    final int oldRegion = oldIndex & 0x3FF;
                    if (oldIndex >= 0) {
                        final TileMap owner = TileMap.cacheOwners[this.cacheSlot][slot];
                        if (owner != null)
                            owner.frameImages[oldFrame][oldRegion] = null;
                    }
                    final short newIndex = (short)((idx & 0x3FF) + (this.currentPalette << 10));
                    TileMap.cacheKeys[this.cacheSlot][slot] = newIndex;
                    TileMap.cacheOwners[this.cacheSlot][slot] = this;
                    TileMap.cacheCursor[this.cacheSlot] = (TileMap.cacheCursor[this.cacheSlot] + 1) % TileMap.cacheCapacity[this.cacheSlot];
                    this.frameImages[this.currentPalette][idx] = targetImg;
                }
                if (targetImg != null)
                    if (TileMap.transformMap[mode & 0x7] == 0)
                        graph.drawImage(targetImg, xStart, yStart, 0);
                    else
                        graph.drawRegion(targetImg, 0, 0, imgWidth, imgHeight, TileMap.transformMap[mode & 0x7], xStart, yStart, 0);
            }
        }
    }

    final void drawCellList(final Graphics graph, final int cellIndex, final int x, final int y, final int mode, final int partIndex, final int baseX) {
        final int cellCount = this.cellPartCounts[cellIndex] & 0xFF;
        if (cellCount <= 0)
            return;
        for (int j = 0; j < cellCount; ++j) {
            final int cellIdx = this.cellTileIndex[cellIndex] + j;
            final int attr = this.cellAttrs[cellIdx] & 0xFF;
            final int el = (this.cellFlags[cellIdx] & 0xFF) | ((attr & 0xC0) << 2);
            if ((this.flags & 0x4000) != 0x0)
                this.currentPalette = (this.cellDepths[cellIdx] & 0xFF);
            final int origIdx = el;
            int drawIdx = el;
            int imgW = 0;
            int imgH = 0;
            if ((attr & 0x10) == 0x0 && this.layerIndex >= 0)
                drawIdx = this.layerIndexMaps[this.layerIndex][el];
            if ((attr & 0x10) == 0x0) {
                imgW = this.getTileWidth(drawIdx);
                imgH = this.getTileHeight(drawIdx);
            }
            int globalMode = mode ^ attr;
            if ((globalMode & 0x4) != 0x0) {
                final int temp = imgW;
                imgW = imgH;
                imgH = temp;
            }
            int posX;
            if ((mode & 0x1) != 0x0)
                posX = -(this.tileDx[cellIdx] + imgW);
            else
                posX = this.tileDx[cellIdx];
            int posY;
            if ((mode & 0x2) != 0x0)
                posY = -(this.tileDy[cellIdx] + imgH);
            else
                posY = this.tileDy[cellIdx];
            final int drawX = x + posX;
            final int drawY = y + posY;
            if ((globalMode & 0x10) != 0x0) {
                this.drawCellList(graph, drawIdx, drawX, drawY, globalMode & 0xF, partIndex, baseX);
            }
            else {
                this.drawCellSprite(graph, origIdx, drawX, drawY, globalMode & 0xF);
            }
        }
    }

    public final void drawCellAligned(final Graphics graph, final int cellIndex, final int regionIndex, final int x, final int y, final int mirrorMode, final int offset, final int dy) {
        final int idx = this.frameStart[cellIndex] + regionIndex;
        final int el = (this.tileIdsLow[idx] & 0xFF) | ((this.tileTransforms[idx] & 0xC0) << 2);
        int frameOffsetX;
        if ((mirrorMode & 0x1) != 0x0)
            frameOffsetX = this.tileOffsetX[idx];
        else
            frameOffsetX = -this.tileOffsetX[idx];
        int frameOffsetY;
        if ((mirrorMode & 0x2) != 0x0)
            frameOffsetY = this.tileOffsetY[idx];
        else
            frameOffsetY = -this.tileOffsetY[idx];
        this.drawCellList(graph, el, x - frameOffsetX, y - frameOffsetY, mirrorMode ^ (this.tileTransforms[idx] & 0xF), frameOffsetX, frameOffsetY);
    }

    public final void drawString(final Graphics graph, final String text, final int x, final int y, final int align) {
        this.drawText(graph, text, x, y, align, true);
    }

    public final void drawStringCentered(final Graphics graph, final String text, final int x, final int y, final int align, final int maxChars) {
        TileMap.textLimit = maxChars;
        this.drawText(graph, text, x, y, 17, true);
        TileMap.textLimit = -1;
    }

    public final void drawLines(final Graphics graph, final String text, final short[] lineBreaks, final int x, final int y, int startLine, final int lineCount, final int align, final int maxChars) {
        final short numLines = lineBreaks[0];
        int drawY = y;
        int lh = this.cellHeight;
        int count = lineCount;
        if (lineCount == -1)
            count = numLines;
        if (startLine + count > numLines)
            count = numLines - startLine;
        final int lineStep = this.lineSpacing + lh;
        if ((align & 0x20) != 0x0)
            drawY -= lineStep * (count - 1);
        else if ((align & 0x2) != 0x0)
            drawY -= lineStep * (count - 1) >> 1;
        TileMap.savedPalette = this.currentPalette;
        if (maxChars >= 0) {
            TileMap.textLimit = ((startLine > 0) ? lineBreaks[(startLine - 1 << 1) + 1] : 0);
            TileMap.textLimit += maxChars;
        }
        for (int row = 0; startLine < numLines && row <= count - 1; ++startLine, ++row) {
            int startIdx = 0;
            int endIdx = 0;
            int tempX = x;
            int tempY = drawY + row * lineStep;
            startIdx = ((startLine > 0) ? lineBreaks[(startLine - 1 << 1) + 1] : 0);
            endIdx = lineBreaks[(startLine << 1) + 1];
            if (startIdx < text.length() && text.charAt(startIdx) == '\n')
                ++startIdx;
            TileMap.textStart = startIdx;
            TileMap.textEnd = endIdx;
            if ((align & 0x2B) != 0x0) {
                if ((align & 0x8) != 0x0)
                    tempX = x - lineBreaks[startLine + 1 << 1];
                else if ((align & 0x1) != 0x0)
                    tempX = x - (lineBreaks[startLine + 1 << 1] >> 1);
                if ((align & 0x20) != 0x0)
                    tempY -= lh;
                else if ((align & 0x2) != 0x0)
                    tempY -= lh >> 1;
            }
            this.drawText(graph, text, tempX, tempY, 0, false);
        }
        TileMap.textStart = -1;
        TileMap.textEnd = -1;
        TileMap.textLimit = -1;
        this.currentPalette = TileMap.savedPalette;
    }

    public final void loadFrameData(final byte[] packBytes, final int dataOffset) {
        if (packBytes == null)
            return;
        try {
            if (TileMap.gcAfterLoad)
                System.gc();
            int idx = 2;
            this.flags = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
            this.moduleCount = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
            if (this.moduleCount > 0) {
                if ((this.flags & 0x20) != 0x0) {
                    this.originXs = new short[this.moduleCount];
                    this.originYs = new short[this.moduleCount];
                }
                boolean isPath = false;
                boolean isShape = false;
                boolean isColor = false;
                boolean isPoly = false;
                boolean isQuad = false;
                boolean isTriRel = false;
                this.spriteWidths = new short[this.moduleCount];
                this.tileHeights = new short[this.moduleCount];
                int numPathEntries = 0;
                int numPathPoints = 0;
                short[][] pathBuffer = null;
                this.frameTypes = new byte[this.moduleCount];
                this.moduleColors = new int[this.moduleCount];
                if ((this.flags & 0x4) != 0x0)
                    this.disposeFlags = new byte[this.moduleCount];
                for (int k0 = 0; k0 < this.moduleCount; ++k0) {
                    // an unknown type byte keeps the colour/origin/size flags of the previous entry
                    isPoly = false;
                    isQuad = false;
                    isTriRel = false;
                    if ((packBytes[idx] & 0xFF) == 0) {
                        ++idx;
                        this.frameTypes[k0] = 0;
                        isColor = false;
                        isShape = true;
                        isPath = true;
                        if ((this.flags & 0x4) != 0x0)
                            this.disposeFlags[k0] = packBytes[idx++];
                    }
                    else if ((packBytes[idx] & 0xFF) == 255) {
                        ++idx;
                        this.frameTypes[k0] = 1;
                        isColor = true;
                        isShape = false;
                        isPath = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 254) {
                        ++idx;
                        this.frameTypes[k0] = 2;
                        isColor = true;
                        isShape = false;
                        isPath = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 253) {
                        ++idx;
                        this.frameTypes[k0] = 5;
                        isColor = false;
                        isShape = false;
                        isPath = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 252) {
                        ++idx;
                        this.frameTypes[k0] = 3;
                        isColor = true;
                        isShape = false;
                        isPath = true;
                        isPoly = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 251) {
                        ++idx;
                        this.frameTypes[k0] = 4;
                        isColor = true;
                        isShape = false;
                        isPath = true;
                        isPoly = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 250) {
                        ++idx;
                        this.frameTypes[k0] = 6;
                        isColor = true;
                        isShape = false;
                        isPath = false;
                        isQuad = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 249) {
                        ++idx;
                        this.frameTypes[k0] = 7;
                        isColor = true;
                        isShape = false;
                        isPath = false;
                        isQuad = true;
                    }
                    else if ((packBytes[idx] & 0xFF) == 248) {
                        ++idx;
                        this.frameTypes[k0] = 8;
                        isColor = true;
                        isShape = false;
                        isPath = true;
                        isQuad = false;
                    }
                    else if ((packBytes[idx] & 0xFF) == 247) {
                        ++idx;
                        this.frameTypes[k0] = 9;
                        isColor = true;
                        isTriRel = true;
                        isShape = false;
                        isPath = true;
                        isQuad = false;
                    }
                    if (isColor)
                        this.moduleColors[k0] = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
                    if (isTriRel) {
                        if (pathBuffer == null)
                            pathBuffer = new short[this.moduleCount][];
                        final short[] pathEntry = new short[3];
                        final int val = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
                        pathEntry[0] = (short)val;
                        pathEntry[1] = (short)(val >> 16);
                        pathEntry[2] = (short)packBytes[idx++];
                        pathBuffer[k0] = pathEntry;
                        ++numPathEntries;
                        numPathPoints += 3;
                    }
                    if (isShape && (this.flags & 0x20) != 0x0) {
                        this.originXs[k0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        this.originYs[k0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                    }
                    if (isPath) {
                        if ((this.flags & 0x10) == 0x0) {
                            this.spriteWidths[k0] = (short)(packBytes[idx++] & 0xFF);
                            this.tileHeights[k0] = (short)(packBytes[idx++] & 0xFF);
                        }
                        else {
                            this.spriteWidths[k0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                            this.tileHeights[k0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        }
                    }
                    if (isPoly) {
                        if (pathBuffer == null)
                            pathBuffer = new short[this.moduleCount][];
                        final short[] pathEntry = new short[2];
                        pathEntry[0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathEntry[1] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathBuffer[k0] = pathEntry;
                        ++numPathEntries;
                        numPathPoints += 2;
                    }
                    if (isQuad) {
                        if (pathBuffer == null)
                            pathBuffer = new short[this.moduleCount][];
                        final short[] pathEntry = new short[4];
                        pathEntry[0] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathEntry[1] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathEntry[2] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathEntry[3] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        pathBuffer[k0] = pathEntry;
                        ++numPathEntries;
                        numPathPoints += 4;
                    }
                }
                if (numPathEntries > 0) {
                    this.pathPoints = new short[numPathPoints];
                    this.spriteIndexMap = new short[numPathEntries << 1];
                    int spriteIdx = 0;
                    short spriteOffset = 0;
                    for (short m = 0; m < this.moduleCount; ++m) {
                        int pointCount = -1;
                        if (this.frameTypes[m] == 3 || this.frameTypes[m] == 4)
                            pointCount = 2;
                        else if (this.frameTypes[m] == 6 || this.frameTypes[m] == 7)
                            pointCount = 4;
                        else if (this.frameTypes[m] == 9)
                            pointCount = 3;
                        if (pointCount > 0) {
                            this.spriteIndexMap[spriteIdx << 1] = m;
                            this.spriteIndexMap[(spriteIdx << 1) + 1] = spriteOffset;
                            for (int q = 0; q < pointCount; ++q) {
                                this.pathPoints[spriteOffset] = pathBuffer[m][q];
                                ++spriteOffset;
                            }
                            pathBuffer[m] = null;
                            ++spriteIdx;
                        }
                    }
                }
            }
            final short numCells = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
            if (numCells > 0) {
                this.cellFlags = new byte[numCells];
                this.tileDx = new short[numCells];
                this.tileDy = new short[numCells];
                this.cellAttrs = new byte[numCells];
                if ((this.flags & 0x4000) != 0x0)
                    this.cellDepths = new byte[numCells];
                for (int j2 = 0; j2 < numCells; ++j2) {
                    this.cellFlags[j2] = packBytes[idx++];
                    if ((this.flags & 0x400) == 0x0) {
                        this.tileDx[j2] = packBytes[idx++];
                        this.tileDy[j2] = packBytes[idx++];
                    }
                    else {
                        this.tileDx[j2] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        this.tileDy[j2] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                    }
                    if ((this.flags & 0x4000) != 0x0)
                        this.cellDepths[j2] = packBytes[idx++];
                    this.cellAttrs[j2] = packBytes[idx++];
                }
            }
            if ((this.flags & 0x8000) != 0x0) {
                final short numOffsets = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                if ((this.flags & 0x400) == 0x0) {
                    this.frameRectBytes = new byte[numOffsets << 2];
                    System.arraycopy(packBytes, idx, this.frameRectBytes, 0, numOffsets << 2);
                    idx += numOffsets << 2;
                }
                else {
                    this.frameRectShorts = new short[numOffsets << 2];
                    idx = readShorts(packBytes, idx, this.frameRectShorts, 0, numOffsets << 2, false);
                }
            }
            final short numCellTiles = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
            if (numCellTiles > 0) {
                this.cellPartCounts = new byte[numCellTiles];
                this.cellTileIndex = new short[numCellTiles];
                if ((this.flags & 0x8000) != 0x0)
                    this.frameRectStarts = new short[numCellTiles + 1];
                short runningOffset = 0;
                for (int i = 0; i < numCellTiles; ++i) {
                    this.cellPartCounts[i] = packBytes[idx++];
                    this.cellTileIndex[i] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                    if ((this.flags & 0x8000) != 0x0 && (this.flags & 0x8000) != 0x0) {
                        this.frameRectStarts[i] = runningOffset;
                        runningOffset += packBytes[idx++];
                    }
                }
                if ((this.flags & 0x8000) != 0x0)
                    this.frameRectStarts[this.frameRectStarts.length - 1] = runningOffset;
                if ((this.flags & 0x1000) == 0x0) {
                    final int total = numCellTiles << 2;
                    if ((this.flags & 0x400) == 0x0) {
                        this.frameBoundsBytes = new byte[total];
                        for (int k = 0; k < total; ++k)
                            this.frameBoundsBytes[k] = packBytes[idx++];
                    }
                    else {
                        this.frameBoundsShorts = new short[total];
                        for (int k = 0; k < total; ++k)
                            this.frameBoundsShorts[k] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                    }
                }
            }
            final short numTiles = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
            if (numTiles > 0) {
                this.tileIdsLow = new byte[numTiles];
                this.animFrameDurations = new byte[numTiles];
                this.tileOffsetX = new short[numTiles];
                this.tileOffsetY = new short[numTiles];
                this.tileTransforms = new byte[numTiles];
                for (int i = 0; i < numTiles; ++i) {
                    this.tileIdsLow[i] = packBytes[idx++];
                    this.animFrameDurations[i] = packBytes[idx++];
                    if ((this.flags & 0x40000) == 0x0) {
                        this.tileOffsetX[i] = packBytes[idx++];
                        this.tileOffsetY[i] = packBytes[idx++];
                    }
                    else {
                        this.tileOffsetX[i] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                        this.tileOffsetY[i] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                    }
                    this.tileTransforms[i] = packBytes[idx++];
                }
            }
            final short numFrameRanges = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
            if (numFrameRanges > 0) {
                this.animFrameCounts = new byte[numFrameRanges];
                this.frameStart = new short[numFrameRanges];
                for (int i = 0; i < numFrameRanges; ++i) {
                    this.animFrameCounts[i] = packBytes[idx++];
                    this.frameStart[i] = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                }
            }
            if (this.moduleCount <= 0) {
                if (TileMap.gcAfterLoad)
                    System.gc();
                return;
            }
            if ((this.flags & 0x1000000) != 0x0 && ((this.flags & 0x1000000) != 0x0 && idx < packBytes.length)) {
                final short paletteFormat = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                this.paletteCount = (packBytes[idx++] & 0xFF);
                this.colorIndexCount = (packBytes[idx++] & 0xFF);
                if (this.colorIndexCount == 0)
                    this.colorIndexCount = 256;
                if (this.paletteColors == null)
                    this.paletteColors = new int[16][];
                for (int k2 = 0; k2 < this.paletteCount; ++k2) {
                    this.paletteColors[k2] = new int[this.colorIndexCount];
                    if (paletteFormat == -30584) {
                        for (int z = 0; z < this.colorIndexCount; ++z) {
                            final int c = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
                            if ((c & 0xFF000000) != 0xFF000000) {
                                this.hasAlpha = true;
                                if ((c & 0xFF000000) != 0x0)
                                    this.hasTransparency = true;
                            }
                            this.paletteColors[k2][z] = c;
                        }
                    }
                }
                this.compressionType = (short)((packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8));
                if (this.compressionType == -23198) {
                    this.hasAlpha = true;
                    this.hasTransparency = true;
                }
                if (this.compressionType == 25840 || this.compressionType == -22976) {
                    int tempCount = this.colorIndexCount - 1;
                    this.indexMask = 1;
                    this.indexShift = 0;
                    while (tempCount != 0) {
                        tempCount >>= 1;
                        this.indexMask <<= 1;
                        ++this.indexShift;
                    }
                    --this.indexMask;
                }
                if (this.moduleCount > 0) {
                    this.frameOffsets = new int[this.moduleCount];
                    int dataOffset2 = 0;
                    final int dataStart = idx;
                    int chunkLen;
                    // first pass sums the chunk lengths, second pass copies the chunks
                    for (int frame = 0; frame < this.moduleCount; ++frame) {
                        if ((this.flags & 0x80) != 0x0)
                            chunkLen = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
                        else
                            chunkLen = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8);
                        this.frameOffsets[frame] = dataOffset2;
                        dataOffset2 += chunkLen;
                        idx += chunkLen;
                    }
                    this.pixelData = new byte[dataOffset2];
                    idx = dataStart;
                    for (int frame = 0; frame < this.moduleCount; ++frame) {
                        if ((this.flags & 0x80) != 0x0)
                            chunkLen = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8) + ((packBytes[idx++] & 0xFF) << 16) + ((packBytes[idx++] & 0xFF) << 24);
                        else
                            chunkLen = (packBytes[idx++] & 0xFF) + ((packBytes[idx++] & 0xFF) << 8);
                        System.arraycopy(packBytes, idx, this.pixelData, this.frameOffsets[frame], chunkLen);
                        idx += chunkLen;
                    }
                }
            }
            this.layerIndexMaps = new short[16][];
            this.layerIndex = -1;
            if ((this.flags & 0x1000) != 0x0) {
                final int cellCount = this.getCellCount();
                if (cellCount > 0) {
                    int dstIdx = 0;
                    if ((this.flags & 0x400) == 0x0 && (this.optionBits & 0x4) == 0x0) {
                        this.frameBoundsBytes = new byte[cellCount << 2];
                        for (int cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
                            this.measureBounds(TileMap.tmpAttributes, cellIdx, 0, 0, 0, true);
                            this.frameBoundsBytes[dstIdx++] = (byte)TileMap.tmpAttributes[0];
                            this.frameBoundsBytes[dstIdx++] = (byte)TileMap.tmpAttributes[1];
                            this.frameBoundsBytes[dstIdx++] = (byte)(TileMap.tmpAttributes[2] - TileMap.tmpAttributes[0]);
                            this.frameBoundsBytes[dstIdx++] = (byte)(TileMap.tmpAttributes[3] - TileMap.tmpAttributes[1]);
                        }
                    }
                    else {
                        this.frameBoundsShorts = new short[cellCount << 2];
                        for (int cellIdx = 0; cellIdx < cellCount; ++cellIdx) {
                            this.measureBounds(TileMap.tmpAttributes, cellIdx, 0, 0, 0, true);
                            this.frameBoundsShorts[dstIdx++] = (short)TileMap.tmpAttributes[0];
                            this.frameBoundsShorts[dstIdx++] = (short)TileMap.tmpAttributes[1];
                            this.frameBoundsShorts[dstIdx++] = (short)(TileMap.tmpAttributes[2] - TileMap.tmpAttributes[0]);
                            this.frameBoundsShorts[dstIdx++] = (short)(TileMap.tmpAttributes[3] - TileMap.tmpAttributes[1]);
                        }
                    }
                }
            }
            else {
                if ((this.optionBits & 0x4) != 0x0)
                    this.optionBits &= 0xFFFFFFFB;
            }
            if (TileMap.gcAfterLoad)
                System.gc();
        }
        catch (Exception e) {}
    }

    public final void measureRegion(final int[] bounds, final int regionIndex, final int x, final int y, final int align) {
        this.measureBounds(bounds, regionIndex, x, y, 0, true);
    }

    public final void loadLookupTable(final short[] table) {
        this.hashSize = table[0];
        this.hashBuckets = new short[this.hashSize][];
        int k = 1;
        for (int i = 0; i < this.hashSize; ++i) {
            this.hashBuckets[i] = new short[2];
            this.hashBuckets[i][0] = table[k++];
            this.hashBuckets[i][1] = table[k++];
        }
        while (k < table.length) {
            final short hash = table[k++];
            final short buckets = table[k++];
            final short[] bucketEntries = new short[(buckets << 1) + 2];
            bucketEntries[0] = this.hashBuckets[hash][0];
            bucketEntries[1] = this.hashBuckets[hash][1];
            for (int i = 0; i < buckets; ++i) {
                bucketEntries[(i << 1) + 2] = table[k++];
                bucketEntries[(i << 1) + 3] = table[k++];
            }
            this.hashBuckets[hash] = bucketEntries;
        }
        this.ascent = -this.getFrameZeroModuleY(0, 0);
        final int h2 = this.getFrameZeroModuleY(0, 1);
        this.cellHeight = this.ascent + h2;
        this.lineSpacing = this.getFrameZeroModuleY(0, 2) - this.getFrameZeroModuleY(0, 1);
        this.spaceWidth = this.getCharAdvance(this.getCharIndex(32), 0);
    }

    public final short[] layoutText(final String text, final int maxWidth, final int fontIndex) {
        if (TileMap.lineBreaks == null)
            TileMap.lineBreaks = new short[250];
        final int strLen = text.length();
        short lineWidth = 0;
        short markerPos = 1;
        short lastPos = 0;
        short lastWidth = 0;
        int canBreak = 0;
        for (int i = 0; i < strLen; ++i) {
            final char ch = text.charAt(i);
            if (ch == ' ') {
                lineWidth += (short)this.spaceWidth;
                lastPos = (short)i;
                canBreak = 1;
                lastWidth = 0;
                if (lineWidth > maxWidth) {
                    canBreak = 0;
                    for (int k = lastPos; k >= 0 && text.charAt(k) == ' '; --k)
                        lineWidth -= (short)this.spaceWidth;
                    for (lastPos = (short)(lastPos + 1); lastPos < strLen && text.charAt(lastPos) == ' '; ++lastPos) {
                    }
                    lastPos = (short)(lastPos - 1);
                    i = lastPos;
                    TileMap.lineBreaks[markerPos++] = (short)(lastPos + 1);
                    TileMap.lineBreaks[markerPos++] = lineWidth;
                    lineWidth = 0;
                }
            }
            else if (ch == '\\') {
                if (text.charAt(++i) == '^');
            }
            else if (ch == '\n') {
                TileMap.lineBreaks[markerPos++] = (short)i;
                TileMap.lineBreaks[markerPos++] = lineWidth;
                lineWidth = 0;
                lastWidth = 0;
            }
            else {
                int charIndex;
                if (ch < ' ') {
                    if (ch == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (ch != '\u0002')
                        continue;
                    charIndex = text.charAt(++i);
                }
                else {
                    charIndex = this.getCharIndex(ch);
                }
                if (charIndex > this.getCellCount())
                    charIndex = 0;
                final int charAdvance2 = this.getCharAdvance(charIndex, 0);
                lastWidth += (short)charAdvance2;
                lineWidth += (short)charAdvance2;
                if (lineWidth > maxWidth && canBreak != 0) {
                    canBreak = 0;
                    for (int k = lastPos; k >= 0 && text.charAt(k) == ' '; --k)
                        lineWidth -= (short)this.spaceWidth;
                    TileMap.lineBreaks[markerPos++] = (short)(lastPos + 1);
                    TileMap.lineBreaks[markerPos++] = (short)(lineWidth - lastWidth);
                    i = lastPos;
                    lineWidth = 0;
                }
            }
        }
        TileMap.lineBreaks[markerPos++] = (short)strLen;
        TileMap.lineBreaks[markerPos] = lineWidth;
        TileMap.lineBreaks[0] = (short)((markerPos + 1) / 2);
        return TileMap.lineBreaks;
    }

    public final int getPaletteCount() {
        return this.paletteCount;
    }

    public final int getTileWidth(final int spriteIndex) {
        return this.spriteWidths[spriteIndex] & 0xFFFF;
    }

    final int getSpriteX(final int cellIndex, final int frameIndex) {
        final short k = this.frameStart[cellIndex];
        return this.tileOffsetX[k];
    }

    final void releaseBuffers() {
        this.tempBytes = null;
        this.cellIndexMaps = null;
        this.paletteColors = null;
        this.pixelData = null;
        this.frameOffsets = null;
        if (TileMap.gcAfterLoad)
            System.gc();
    }

    final void setLayerActive(final int layerType) {
        this.layerIndex = 1;
    }

    public final void drawFrame(final Graphics graph, final int cellIndex, final int x, final int y, final int align) {
        this.drawCellList(graph, cellIndex, x, y, align, 0, 0);
    }

    final void drawWrappedText(final Graphics graph, final String text, final int centerX, int y, final int align) {
        final int strLen = text.length();
        int lineCount = 2;
        for (int k = 0; k < strLen; ++k)
            if (text.charAt(k) == '\n')
                ++lineCount;
        final int[] splits = new int[lineCount];
        int splitCount = 0;
        splits[0] = 0 - 1;
        for (int k = 0; k < strLen; ++k)
            if (text.charAt(k) == '\n')
                splits[++splitCount] = k;
        splits[++splitCount] = strLen;
        final int lineHeight = this.lineSpacing + this.cellHeight;
        if ((3 & 0x20) != 0x0)
            y -= lineHeight * (splitCount - 1);
        else if ((3 & 0x2) != 0x0)
            y -= lineHeight * (splitCount - 1) >> 1;
        for (int k = 0; k < splitCount; ++k) {
            TileMap.textStart = splits[k] + 1;
            TileMap.textEnd = splits[k + 1];
            this.drawText(graph, text, centerX, y + k * lineHeight, 3, false);
        }
        TileMap.textStart = -1;
        TileMap.textEnd = -1;
    }

    public final int getTileHeight(final int spriteIndex) {
        return this.tileHeights[spriteIndex] & 0xFFFF;
    }

    final int getSpriteY(final int cellIndex, final int frameIndex) {
        final short k = this.frameStart[cellIndex];
        return this.tileOffsetY[k];
    }

    final void setPaletteAlpha(final int frameIndex, final int alpha) {
        final boolean hasAlphaChannel = this.hasAlpha;
        final boolean hasTransparentPixels = this.hasTransparency;
        final int frameLen = this.paletteColors[frameIndex].length;
        if (hasTransparentPixels) {
            for (int i = frameLen - 1; i >= 0; --i) {
                final int a = ((this.paletteColors[frameIndex][i] >>> 24) * alpha >> 8 & 0xFF) << 24;
                this.paletteColors[frameIndex][i] = (a | (this.paletteColors[frameIndex][i] & 0xFFFFFF));
            }
        }
        else if (hasAlphaChannel) {
            final int alphaVal = (alpha & 0xFF) << 24;
            for (int k = frameLen - 1; k >= 0; --k) {
                if ((this.paletteColors[frameIndex][k] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[frameIndex][k] >> 24 != 0)
                    this.paletteColors[frameIndex][k] = (alphaVal | (this.paletteColors[frameIndex][k] & 0xFFFFFF));
            }
        }
        else {
            final int alphaVal = (alpha & 0xFF) << 24;
            for (int l = frameLen - 1; l >= 0; --l)
                this.paletteColors[frameIndex][l] = (alphaVal | (this.paletteColors[frameIndex][l] & 0xFFFFFF));
        }
    }

    final int getTileOffsetX(final int idx) {
        return this.tileOffsetX[idx];
    }

    final int getSequenceFrameId(final int cellIndex, final int regionIndex) {
        final int k = this.frameStart[cellIndex] + regionIndex;
        return (this.tileIdsLow[k] & 0xFF) | ((this.tileTransforms[k] & 0xC0) << 2);
    }

    final int getLineSpacing() {
        return this.lineSpacing;
    }

    final int getTileOffsetY(final int idx) {
        return this.tileOffsetY[idx];
    }

    final int getTransformedHeight(final int spriteIndex, final int transformFlags) {
        int height = this.tileHeights[spriteIndex];
        if ((transformFlags & 0x7) > 3)
            height = this.spriteWidths[spriteIndex];
        return (height < 0) ? (height + 255) : height;
    }

    public final void setCacheSlot(final int slot) {
        this.cacheSlot = slot;
        if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
            for (int i = 0; i < this.paletteCount; ++i)
                this.frameImages[i] = new Image[this.moduleCount];
        }
    }

    final int getLineHeight() {
        return this.cellHeight;
    }

    final int getSpriteWidthAt(final int index) {
        return ((this.flags & 0x400) != 0x0 || (this.optionBits & 0x4) != 0x0) ? (this.frameBoundsShorts[(index << 2) + 2] & 0xFFFF) : (this.frameBoundsBytes[(index << 2) + 2] & 0xFF);
    }

    final void setSpaceWidth(final int width) {
        this.spaceWidth = width;
    }

    final int getSpaceWidth() {
        return this.spaceWidth;
    }

    final int getSpriteHeightAt(final int index) {
        return ((this.flags & 0x400) != 0x0 || (this.optionBits & 0x4) != 0x0) ? (this.frameBoundsShorts[(index << 2) + 3] & 0xFFFF) : (this.frameBoundsBytes[(index << 2) + 3] & 0xFF);
    }

    public final void setCurrentPalette(final int frameIndex) {
        if (frameIndex < this.paletteCount && frameIndex >= 0)
            this.currentPalette = frameIndex;
    }

    final int getCellHeight() {
        return this.cellHeight;
    }

    final int getFrameBoundsX(final int index) {
        return ((this.flags & 0x400) != 0x0 || (this.optionBits & 0x4) != 0x0) ? this.frameBoundsShorts[index << 2] : this.frameBoundsBytes[index << 2];
    }

    final void blendAlpha(final int frameIndex) {
        final int bg = this.paletteCount - 1;
        this.hasAlpha = true;
        this.hasTransparency = true;
        for (int k = 0; k < this.paletteColors[frameIndex].length; ++k) {
            if ((this.paletteColors[frameIndex][k] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[frameIndex][k] >> 24 != 0) {
                this.paletteColors[frameIndex][k] &= 0xFFFFFF;
                this.paletteColors[frameIndex][k] |= (this.paletteColors[bg][k] & 0xFF0000) << 8;
            }
        }
    }

    final int getCurrentPalette() {
        return this.currentPalette;
    }

    final int getFrameBoundsY(final int index) {
        return ((this.flags & 0x400) != 0x0 || (this.optionBits & 0x4) != 0x0) ? this.frameBoundsShorts[(index << 2) + 1] : this.frameBoundsBytes[(index << 2) + 1];
    }

    static {
        final byte[] iendType = new byte[4];
        iendType[0] = 73;
        iendType[1] = 69;
        iendType[2] = 78;
        iendType[3] = 68;
        final byte[] rgbaIhdrData = new byte[5];
        rgbaIhdrData[0] = 8;
        rgbaIhdrData[1] = 6;
        rgbaIhdrData[2] = 0;
        rgbaIhdrData[3] = 0;
        rgbaIhdrData[4] = 0;
        TileMap.pngSignature = (new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        TileMap.pngIhdrType = (new byte[] { 73, 72, 68, 82 });
        TileMap.pngPlteType = (new byte[] { 80, 76, 84, 69 });
        TileMap.pngTrnsType = (new byte[] { 116, 82, 78, 83 });
        TileMap.pngIdatType = (new byte[] { 73, 68, 65, 84 });
        TileMap.pngIhdrData = (new byte[] { 8, 3, 0, 0, 0 });
        TileMap.pngIendChunk = (new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 });
        TileMap.zlibHeader = new byte[] { 120, -100, 1 };
        TileMap.crcTable = new int[256];
        TileMap.pixelsDirty = false;
        TileMap.loaded = false;
        TileMap.startX = 0;
        TileMap.startY = 0;
        enabled = false;
        TileMap.activeIndexes = null;
        TileMap.textStart = -1;
        TileMap.textEnd = -1;
        TileMap.textLimit = -1;
        TileMap.unusedU = -1;
        TileMap.unusedV = -1;
        TileMap.measureMode = 0;
        transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        TileMap.transformMapB = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
        TileMap.transformMapC = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
        TileMap.transformMapD = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
        TileMap.tmpAttributes = new int[4];
        TileMap.gcAfterLoad = true;
        TileMap.alphaFlag = false;
        TileMap.separatorChar = '|';
    }
}
