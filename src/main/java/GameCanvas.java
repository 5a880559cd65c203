/*
 * Runs a MIDP game on a full-screen Canvas that is drawn rotated by 90 degrees, and holds the
 * engine's shared services as static state. A thread started by startLoop calls repaint and
 * serviceRepaints about every frameDelayMs. On each frame, paint turns the hold counters fed by
 * keyPressed and keyReleased into a key snapshot, updates frame timing and calls the subclass's
 * render. Resources come from a pack file split into parts; seekChunk finds entries through
 * per-part offset tables, decompressChunk unpacks LZMA entries, and readValue and the string-table
 * loaders parse them. The rotated drawing helpers map logical (x, y) to device (screenHeight - y,
 * x), and the rest covers 256-unit fixed-point trig, fade and tint effects and a one-record RMS
 * save.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.util.ContextHolder;

public abstract class GameCanvas extends Canvas implements Runnable {
    /**
     * Target of the rotated drawing helpers such as fillTriangle, setColor and drawLineRotated;
     * paint points it at the Graphics of the frame being drawn before calling render.
     */
    public static Graphics screenGraphics = null;
    /**
     * Set to the frame's Graphics in paint; drawSpriteTransformed compares against it to clip to
     * the screen size instead of the target's own clip rectangle.
     */
    static Graphics graphics = null;
    /**
     * Holds the Graphics passed to paint only while paint runs; it is null outside paint.
     */
    private static Graphics paintGraphics = null;
    /**
     * Logical screen size, 800 by 480; the rotated helpers use screenHeight to flip the y axis
     * into device x. startLoop resets both values, and sizeChanged overwrites them.
     */
    private static int screenWidth = 800;
    private static int screenHeight = 480;
    /**
     * Target frame period for run(): 62 ms, about 16 frames per second.
     */
    private static int frameDelayMs = 62;
    private static int lastSelected = -1;
    private static Image offscreenImage = null;
    private static Graphics spareGraphics = null;
    private static boolean vsyncEnabled = true;
    /**
     * Wall-clock time sampled once per frame in paint, so every caller in one frame sees the same
     * value.
     */
    private static long currentTime;
    private static long lastFrameTime;
    /**
     * Time of the previous paint call; a gap over 3000 ms makes paint pause and resume to reset
     * the frame timing.
     */
    private static long lastPaintTime;
    /**
     * Milliseconds since the previous frame, clamped to 0..1000 so a stall never produces a huge
     * step.
     */
    static int frameDelta;
    private static int accumulatedTime;
    static int frameCount;
    /**
     * Stream of the pack part that is open now; readCount counts the bytes taken from it since it
     * was opened.
     */
    private static InputStream resourceStream;
    private static Hashtable keyMap;
    /**
     * Name of the open pack; the other parts are opened as name + "." + part number.
     */
    private static String currentName;
    /**
     * Index of the pack part whose offset table is loaded in chunkStarts.
     */
    private static int currentPart;
    /**
     * Entry type taken from an entry's first byte, with 127 removed when the entry is compressed.
     */
    static int chunkType;
    /**
     * Number of entries across all parts, read from the pack header.
     */
    private static short chunkCount;
    private static short partCount;
    /**
     * First global entry index held by each part; it must rise with the part index for seekChunk's
     * backward scan.
     */
    private static short[] partFirstChunk;
    /**
     * Absolute byte offsets of the current part's entries from the start of its stream; the table
     * has one more slot than the part has entries.
     */
    private static int[] chunkStarts;
    /**
     * Bytes consumed from resourceStream; seekChunk compares it with chunkStarts to decide between
     * skipping forward and reopening.
     */
    private static int readCount;
    /**
     * True when the entry just sought has a type byte of 127 or more; seekChunk resets it before
     * reading each type byte.
     */
    private static boolean compressed;
    /**
     * Raw string table: entry i occupies entryData[entryOffsets[i]..entryOffsets[i+1]];
     * buildStrings frees both arrays once the strings are decoded.
     */
    private static int entryCount;
    private static int[] entryOffsets;
    private static byte[] entryData;
    /**
     * Separate table of UTF-8 entries loaded once by loadUtf8Table and read through getUtf8Entry.
     */
    private static byte[][] stringBytes;
    /**
     * Charset that getString uses when it is not UTF-8; UTF-8 goes through the hand-written
     * decodeUtf8.
     */
    private static String textEncoding = "UTF-8";
    private static RecordStore recordStore;
    /**
     * Name and bytes of the record last loaded or saved; commitChanges writes these same bytes
     * back.
     */
    private static String recordName;
    private static byte[] recordData;
    private static byte[] skipBuffer;
    /**
     * Where openStream reads from: 1 is a named class-path resource and 3 is the in-memory
     * resourceData starting at sourceOffset. loadResource sets 1.
     */
    private static int sourceType;
    private static byte[] resourceData;
    private static int sourceOffset;
    /**
     * Working state of the range decoder in decompressChunk and decodeBit; it is shared
     * statically, so only one decompression can run at a time.
     */
    private static byte[] outputBuffer;
    private static short[] probabilities;
    private static int rangeInputLimit;
    private static byte[] rangeInput;
    private static int inputPos;
    private static long rangeCode;
    /**
     * Bytes taken by readValue and readTable through their stream reads; callers add it or their
     * return value to readCount when reading straight from resourceStream.
     */
    private static int bytesRead;
    private static long rangeSize;
    /**
     * Milliseconds of input to discard; paint clears all keys while it is positive and reduces it
     * by frameDelta each frame.
     */
    private static int inputBlockTimer;
    private static int noValue = -9999;
    private static Random random;
    /**
     * Pixel buffer and colour behind the 128x128 tileImage that setTint builds and drawTiledImage
     * draws.
     */
    private static int[] tintBuffer;
    private static int cachedTint;
    private static Image cachedImage;
    private static Graphics cachedGraphics;
    private static Image tileImage;
    /**
     * Cosine table indexed by angle 0..quarterTurn, loaded from pack entry 0 by loadCosineTable;
     * cosValue, sinValue and angleBetween need it loaded first.
     */
    private static int[] cosineTable;
    /** cosineTable[0], the value of cos 0 (pack /1 holds cos * 1024). */
    static final int trigScale = 1024;
    private static Display display;
    static MIDlet midlet;
    /**
     * Game time before which vibrate ignores new requests.
     */
    private static long vibrateUntil;
    static GameCanvas instance;
    /**
     * Number of key action slots; every action in keyMap and gameKeyMap must be below this value
     * to index keyStates.
     */
    private static int keyCount = 24;
    /**
     * -1 means stopped or not started and 0 means running; run() exits its loop when this goes
     * negative, and startLoop only starts when it is negative.
     */
    static int runState;
    /**
     * Action whose hold count was 1 at the start of this frame, or -1; when several keys qualify,
     * the highest slot wins.
     */
    static int pressedKey;
    /**
     * Snapshot of keyHoldCounts taken at the start of each frame, read by the isKey methods: 1 on
     * the first frame, larger while held, 0 or negative when up.
     */
    private static byte[] keyStates;
    /**
     * Live counters updated by key events: 0 when up, positive while held, and negated on release
     * so paint still reports the press once.
     */
    private static byte[] keyHoldCounts;
    /**
     * Decoded strings built by buildStrings; when present, getString reads from it instead of the
     * raw table.
     */
    private static String[] stringCache;
    /**
     * Fallback mapping that mapKey consults only when keyMap has no entry for the code.
     */
    private static Hashtable gameKeyMap;
    /**
     * Rectangle that drawFade and drawTinted cover, in logical coordinates.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Angles use 256 units per full circle, and fixed-point values keep 8 fraction bits, so 256 is
     * 1.0.
     */
    static final int tableSize = 256;
    /**
     * 128, half a unit in 8.8 fixed point, added by roundToPixel to round to nearest.
     */
    static final int halfTableSize = tableSize >> 1;
    static final int fullCircle = 256;
    /**
     * 64, 128, 192 and 256 units. fullCircle is a compile-time constant, so toAngle already gives
     * these values during static initialisation.
     */
    private static int quarterTurn = toAngle(90);
    private static int halfTurn = toAngle(180);
    private static int threeQuarterTurn = toAngle(270);
    private static int fullTurn = toAngle(360);
    private static int angleLimit = 804;
    /**
     * Arctangent table with 257 entries, built by angleBetween on first use.
     */
    private static int[] angleTable;
    /**
     * Outputs of computeCurvePoint, read right after the call.
     */
    static int curveX;
    static int curveY;
    /**
     * True while paint is drawing, and from construction until run() starts; paint skips frames
     * while it is set, and resumeGame only repaints when it is clear.
     */
    private static boolean paintBusy;
    private static boolean debugMode = false;
    static boolean paused;
    /**
     * Set by resumeGame and cleared by run() after the next serviced repaint, so render can see
     * one frame flagged as the first after a resume.
     */
    static boolean justResumed;
    /**
     * Set when the system hides the canvas (a call, another application); it lasts until the end
     * of the first frame painted after the return, where the game opens its pause menu.
     */
    static boolean wasHidden;
    static final boolean flagDisabled = false;
    /**
     * Time at which the current frame began in run(); the sleep length subtracts the time spent
     * since then.
     */
    private long nextFrameTime;
    private static boolean viewStateReady = false;
    /**
     * Total effect time in milliseconds, summed by updateEffects.
     */
    private static int effectElapsed;
    /**
     * Effect bitmask: bit 0 enables the fade (drawFade, updateEffects) and bit 4 enables the tint
     * (drawTinted).
     */
    private static int flags = 0;
    /**
     * Effect parameters; initViewState allocates only slot 0, laid out as {direction, target <<
     * 10, current << 10, phase, speed}.
     */
    private static int[][] viewState = null;
    /**
     * Game time of the most recent first-frame key press, set in paint.
     */
    static long lastPressTime;
    /**
     * Copy of flag bits 0-4 that setFlag only adds to; only clearFlag or clearFlagMirror removes
     * them.
     */
    private static int flagMirror = 0;
    private static int spareInt = 0;

    /**
     * Marks the game as not running and sets paintBusy so paint ignores repaints until run()
     * starts, then takes over the display in full-screen mode. Codes 48-57 are Canvas.KEY_NUM0 to
     * KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR; each maps to an action slot below keyCount.
     */
    public GameCanvas(Object midletObject, Object displayObject) {
        instance = this;
        runState = -1;
        paintBusy = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        this.bindToDisplay();
        gameKeyMap = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
        lastFrameTime = System.currentTimeMillis();
        this.nextFrameTime = lastFrameTime;
    }

    /**
     * Looks the code up in keyMap first and then in gameKeyMap; an unknown code, or a call before
     * construction, yields slot 0, so all unmapped keys share that slot. For example, 50
     * (KEY_NUM2) gives 1 and 52 gives 3.
     */
    private static byte mapKey(int keyCode) {
        Integer key = new Integer(keyCode);
        byte result;
        if (keyMap == null) {
            result = 0;
        } else {
            Integer mapped = (Integer) keyMap.get(key);
            if (mapped != null) {
                result = mapped.byteValue();
            } else {
                Integer gameMapped = (Integer) gameKeyMap.get(key);
                result = gameMapped != null ? gameMapped.byteValue() : (byte) 0;
            }
        }
        return result;
    }

    /**
     * Reads one byte and always counts it in readCount, even at end of stream, where read returns
     * -1 and callers' & 255 turns it into 255. An exception returns 0.
     */
    private static int readUnsignedByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        ++readCount;
        return value;
    }

    /**
     * Tangent times 256 from the tables, for example 256 at 32 units (45 degrees), where sine and
     * cosine are equal.
     */
    private static int computeRatio(int angle) {
        int cosine = cosValue(angle);
        // Returns Integer.MAX_VALUE where cosine is 0 instead of dividing by zero.
        return cosine == 0 ? Integer.MAX_VALUE : (sinValue(angle) << 8) / cosine;
    }

    /**
     * Decodes a bit tree most significant bit first: symbol starts at 1 and gains one decoded bit
     * per step, and subtracting 1 << bitCount removes that leading marker. For example, with 3
     * bits 1, 0, 1 the symbol goes 1, 3, 6, 13, and the result is 13 - 8 = 5.
     */
    private static int readBits(int base, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * Binary search over angles in [low, high] for the tangent ratio value; it relies on
     * computeRatio rising across that range. The final step returns high when value reaches high's
     * ratio, otherwise low, so a value between two table steps picks the lower angle.
     */
    private static int searchIndex(int low, int high, int value) {
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (value > computeRatio(middle)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return value >= computeRatio(high) ? high : low;
    }

    // quadratic curve point in 16.16 fixed point
    private static final int blend(int start, int control, int end, int crossWeight, int startWeight, int endWeight) {
        // The three weights are (256-t)^2, 2(256-t)t and t^2, which add up to 256^2 = 65536, so
        // dividing by 1 << 16 gives a weighted average. At t = 128 this is (start + 2*control +
        // end) / 4.
        return (start * startWeight + control * 2 * crossWeight + end * endWeight) / (1 << 16);
    }

    /**
     * Counts only real bytes in bytesRead; -1 at end of stream is returned but not counted.
     */
    private static int readUnsignedByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value >= 0) {
            ++bytesRead;
        }
        return value;
    }

    /**
     * Loops because read may return fewer bytes than asked; an exception ends the loop early.
     * bytesRead grows by the full requested length either way, and that length is the return
     * value.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = stream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {
            }
            break;
        }
        bytesRead += length;
        return length;
    }

    static final int getClipLeft(Graphics graphics) {
        return graphics.getClipX();
    }

    /**
     * Same chunked loop as readFully but on resourceStream, advancing readCount by the requested
     * length.
     */
    private static int readInto(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {
            }
            break;
        }
        readCount += length;
        return length;
    }

    static final long getCurrentTime() {
        return currentTime;
    }

    /**
     * Opens a fresh stream positioned at the start of the source; any sourceType other than 1 or 3
     * gives null. A class-path lookup goes through ContextHolder using the String class.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (sourceType == 3) {
            stream = new ByteArrayInputStream(resourceData, sourceOffset, resourceData.length - sourceOffset);
        } else if (sourceType == 1) {
            stream = ContextHolder.getResourceAsStream("".getClass(), name);
        }
        return stream;
    }

    /**
     * Positions the stream at the entry, then parses one typed value. A compressed entry is
     * inflated into memory first. An uncompressed one is parsed straight from resourceStream, and
     * the bytes readValue took are added to readCount so that later seeks compute positions
     * correctly.
     */
    static final Object readObject(int index) {
        seekChunk(index);
        bytesRead = 0;
        Object value;
        if (compressed) {
            byte[] data = decompressChunk(index);
            value = readValue(new ByteArrayInputStream(data));
        } else {
            value = readValue(resourceStream);
            readCount += bytesRead;
        }
        return value;
    }

    // header byte: low 3 bits type, bit 3 wide count, high nibble element width or nesting depth
    private static Object readValue(InputStream stream) {
        // Counts use one byte, or a little-endian short when bit 3 is set. Type 0 gives byte[];
        // type 1 gives short[] from signed bytes (width 0) or shorts; type 2 gives int[] from
        // signed bytes, shorts (width 1) or 4-byte ints. Types 3-7 give nested arrays whose
        // elements each carry their own header. For example, header 0x12 is type 2, width 1, with
        // a one-byte count: an int[] of sign-extended shorts.
        Object value = null;
        try {
            int header = readUnsignedByte(stream);
            int width = header >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readUnsignedShort(stream);
            } else {
                count = readUnsignedByte(stream);
            }
            switch (type) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bytes[i] = (byte) readUnsignedByte(stream);
                    }
                    value = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (width == 0) {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (byte) readUnsignedByte(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    value = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (width == 0) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (byte) readUnsignedByte(stream);
                        }
                    } else if (width == 1) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            ints[i] = readInt(stream);
                        }
                    }
                    value = ints;
                    break;
                }
                default: {
                    Object[] elements;
                    // Type & 3 picks the base kind (0 byte, 1 short, anything else int); width 2
                    // gives one level of nesting and any other width gives two.
                    switch (type & 3) {
                        case 0:
                            if (width == 2) {
                                elements = new byte[count][];
                                break;
                            }
                            elements = new byte[count][][];
                            break;
                        case 1:
                            if (width == 2) {
                                elements = new short[count][];
                                break;
                            }
                            elements = new short[count][][];
                            break;
                        default:
                            if (width == 2) {
                                elements = new int[count][];
                                break;
                            }
                            elements = new int[count][][];
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        elements[i] = readValue(stream);
                    }
                    value = elements;
                    break;
                }
            }
        } catch (Exception e) {
        }
        // An exception at any level leaves that level's value null; a failed nested element
        // becomes a null slot in its parent.
        return value;
    }

    /**
     * Uses the decoded cache when buildStrings has filled it; otherwise it decodes entry index
     * from the raw table. A zero-length entry or a decoding exception gives null.
     */
    static String getString(int index) {
        String text;
        if (stringCache != null) {
            text = stringCache[index];
        } else {
            text = null;
            try {
                int length = entryOffsets[index + 1] - entryOffsets[index];
                if (length == 0) {
                    text = null;
                } else if (!textEncoding.equals("UTF-8")) {
                    text = new String(entryData, entryOffsets[index], length, textEncoding);
                } else {
                    text = decodeUtf8(entryData, entryOffsets[index], length);
                }
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into UTF-16 chars; the char array can be
     * sized by the byte length because each char takes at least one byte. Any other lead byte or a
     * truncated sequence makes the whole result "". For example, 0xC3 0xA9 gives (0x03 << 6) |
     * 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        char[] chars = new char[length];
        int count = 0;
        int end = offset + length;
        while (offset < end) {
            if ((data[offset] & 0x80) == 0) {
                chars[count++] = (char) data[offset++];
                continue;
            }
            if ((data[offset] & 0xe0) == 224 && offset + 2 < end && (data[offset + 1] & 0xc0) == 128 && (data[offset + 2] & 0xc0) == 128) {
                chars[count++] = (char) ((data[offset] & 0xf) << 12 | (data[offset + 1] & 0x3f) << 6 | data[offset + 2] & 0x3f);
                offset += 3;
                continue;
            }
            if ((data[offset] & 0xc0) != 192 || offset + 1 >= end || (data[offset + 1] & 0xc0) != 128) {
                return "";
            }
            chars[count++] = (char) ((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
            offset += 2;
        }
        return new String(chars, 0, count);
    }

    static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234, narrowed to a signed short.
     */
    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) | (data[offset + 1] & 255) << 8);
    }

    /**
     * Requests full-screen mode and makes this canvas current only if it is not already, so that
     * repeated calls do not switch displays again.
     */
    private void bindToDisplay() {
        this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * A type byte of 127 or more marks a compressed entry; for example, 130 gives chunkType 3 with
     * compressed set. Smaller bytes leave compressed as seekChunk reset it.
     */
    private static void setChunkType(int type) {
        chunkType = type;
        if (type >= 127) {
            chunkType -= 127;
            compressed = true;
        }
    }

    /**
     * Clamps both levels to 0..128 and stores them shifted left by 10, so updateEffects can step
     * them by speed * elapsed at a finer grain; for example, target 64 is stored as 65536. Phase 0
     * starts a fade-in toward the target. initViewState must have run first.
     */
    static final void setFadeLevels(int current, int target, int direction) {
        viewState[0][0] = direction;
        viewState[0][1] = (target < 0 ? 0 : (target > 128 ? 128 : target)) << 10;
        viewState[0][2] = (current < 0 ? 0 : (current > 128 ? 128 : current)) << 10;
        viewState[0][3] = 0;
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        drawLineRotated(screenGraphics, x1, y1, x2, y2);
    }

    /**
     * Applies the same rotation as the other helpers: device point (screenHeight - y, x). With
     * screenHeight 480, logical (10, 20) becomes device (460, 10).
     */
    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int screenX1 = screenHeight - y1;
        int screenX2 = screenHeight - y2;
        int screenX3 = screenHeight - y3;
        screenGraphics.fillTriangle(screenX1, x1, screenX2, x2, screenX3, x3);
    }

    /**
     * t runs from 0 to tableSize (256): t = 0 yields the first point and t = 256 the third, with
     * the middle point pulling the curve as a control point.
     */
    static void computeCurvePoint(int x1, int y1, int x2, int y2, int x3, int y3, int t) {
        int square = t * t;
        int inverse = tableSize - t;
        int inverseSquare = inverse * inverse;
        int cross = inverse * t;
        curveX = blend(x1, x2, x3, cross, inverseSquare, square);
        curveY = blend(y1, y2, y3, cross, inverseSquare, square);
    }

    /**
     * Reopens only for a null or different name, so repeated calls for the open pack do nothing.
     * The header is the entry count (u16), the part count (u16), each part's first entry index
     * (u16), and then part 0's offset table. Reading the header advances readCount, which is why
     * the offsets are absolute stream positions.
     */
    static final void loadResource(String name) {
        sourceType = 1;
        if (currentName == null || name == null || name.compareTo(currentName) != 0) {
            releaseResources();
            currentName = name;
            resourceData = null;
            sourceOffset = 0;
            resourceStream = openStream(currentName);
            chunkCount = (short) readUnsignedShort();
            partCount = (short) readUnsignedShort();
            partFirstChunk = new short[partCount];
            for (int i = 0; i < partCount; ++i) {
                partFirstChunk[i] = (short) readUnsignedShort();
            }
            currentPart = 0;
            loadChunkOffsets();
        }
    }

    /**
     * Entry 0 must be an int[] holding the cosine table; entry 1 is read and discarded, and the
     * pack is closed afterwards.
     */
    static void loadCosineTable(String name, int unusedA, int unusedB) {
        loadResource(name);
        cosineTable = (int[]) readObject(0);
        readObject(1);
        releaseResources();
    }

    /**
     * The store holds one record with id 1: it is overwritten when present and added otherwise.
     * Store errors are ignored, and the store is closed after each save. The name and bytes are
     * kept for commitChanges.
     */
    static void saveRecord(String name, byte[] data) {
        recordName = name;
        recordData = data;
        int length = data.length;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecords();
    }

    /**
     * Runs only when flag bit 4 is set. It brightens the pixels already in TileMap's scratch
     * buffer channel by channel as c + tint*c/64, capped at 255, then draws them band by band over
     * the view rectangle. For example, red 100 with tint red 64 becomes 200, and with tint 32 it
     * becomes 150.
     */
    static final void drawTinted(Graphics graphics, int tint) {
        if ((flags & 16) != 0) {
            int[] pixels = TileMap.getScratchBuffer(null);
            int left = viewX;
            int top = viewY;
            int width = viewWidth;
            int height = viewHeight;
            // The buffer may be smaller than the view, so the view is processed in bands of rows
            // that fit; while more rows remain, a band is one row shorter than the buffer's
            // capacity.
            int rowsPerPass = pixels.length / width;
            int offset = 0;
            int done = 0;
            while (done == 0) {
                int rows = height - offset;
                if (rows > rowsPerPass) {
                    rows = rowsPerPass - 1;
                } else {
                    done = 1;
                }
                int tintRed = tint >> 16 & 255;
                int tintGreen = tint >> 8 & 255;
                int tintBlue = tint & 255;
                int index = width * rows;
                while (true) {
                    index--;
                    if (index < 0) {
                        break;
                    }
                    int pixel = pixels[index];
                    int red = pixel >> 16 & 255;
                    int green = pixel >> 8 & 255;
                    int blue = pixel & 255;
                    int newRed = (tintRed * red >> 6) + red;
                    if (newRed > 255) {
                        newRed = 255;
                    }
                    int newGreen = (tintGreen * green >> 6) + green;
                    if (newGreen > 255) {
                        newGreen = 255;
                    }
                    int newBlue = (tintBlue * blue >> 6) + blue;
                    if (newBlue > 255) {
                        newBlue = 255;
                    }
                    pixels[index] = 0xff000000 | newRed << 16 | newGreen << 8 | newBlue;
                }
                drawRgbSimple(graphics, pixels, 0, width, left, top + offset, width, rows, false);
                offset += rows;
            }
        }
    }

    /**
     * Rotation happens only when graphics is screenGraphics; setClipSafe checks this.
     */
    static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        setClipSafe(graphics, x, y, width, height, true);
    }

    static final void clipRectRotated(Graphics graphics, int x, int y, int width, int height, int limit) {
        clipRect(graphics, x, y, width, height, true, limit);
    }

    static final void clipRectUnrotated(Graphics graphics, int x, int y, int width, int height, boolean rotate) {
        clipRect(graphics, x, y, width, height, false, screenHeight);
    }

    /**
     * Rotation maps (x, y, w, h) to (limit - y - h, x, h, w); with limit 480, (10, 20, 100, 50)
     * becomes (410, 10, 50, 100). Graphics.clipRect intersects with the current clip instead of
     * replacing it.
     */
    private static void clipRect(Graphics graphics, int x, int y, int width, int height, boolean rotate, int limit) {
        if (rotate) {
            int oldX = x;
            x = limit - y - height;
            y = oldX;
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Skips drawing when the rectangle, or screenGraphics' current clip, lies wholly outside
     * 0..limit. Otherwise it trims the rectangle to that range and moves the source offset so that
     * the same source pixel stays under each screen pixel. For example, x = -5 adds 5 to offset,
     * removes 5 from width and sets x to 0.
     */
    private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] pixels, int scanlength, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha) {
        int offset = srcX + srcY * scanlength;
        if (x < limitX && x + width > 0 && y < limitY && y + height > 0) {
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();
            if (clipX < limitX && clipX + clipWidth > 0 && clipY < limitY && clipY + clipHeight > 0) {
                if (x <= 0) {
                    offset -= x;
                    width += x;
                    x = 0;
                }

                if (x + width >= limitX) {
                    width = limitX - x;
                }

                if (y + height >= limitY) {
                    height = limitY - y;
                }

                if (y <= 0) {
                    offset -= y * scanlength;
                    height += y;
                    y = 0;
                }

                graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
            }
        }
    }

    static final void drawSprite(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawSpriteTransformed(graphics, pixels, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    /**
     * Transform bit 4 swaps axes and bits 2 and 1 flip, as handled below. The 90-degree rotation
     * adds the axis swap when it is absent; when it is present, the swap is removed and both flip
     * bits toggle. The device x is screenHeight - y - rotatedHeight, where rotatedHeight is the
     * sprite's extent along logical y.
     */
    static final void drawSpriteTransformed(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean rotated, int transform) {
        int[] source = pixels;
        if (1 != 0) {
            // the game is laid out rotated by 90 degrees on the screen
            int rotatedHeight = height;
            if ((transform & 4) != 0) {
                rotatedHeight = width;
                int withoutSwap = transform & ~4;
                int flipped;
                if ((withoutSwap & 2) != 0) {
                    flipped = withoutSwap & ~2;
                } else {
                    flipped = withoutSwap | 2;
                }
                if ((flipped & 1) != 0) {
                    transform = flipped & ~1;
                } else {
                    transform = flipped | 1;
                }
            } else {
                transform |= 4;
            }

            int oldX = x;
            x = screenHeight - y - rotatedHeight;
            y = oldX;
        }

        // After an axis swap the destination width and height trade places, and scanlength becomes
        // the new width; TileMap.transformBuffer is expected to return pixels laid out that way.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int oldWidth = width;
                width = height;
                height = oldWidth;
                scanlength = width;
            }

            source = TileMap.transformBuffer(pixels, width, height, transform);
        }

        // Drawing to the frame's Graphics clips to the screen size; any other target clips to the
        // right and bottom edges of its own clip rectangle.
        if (graphics == GameCanvas.graphics) {
            int srcX = offset % scanlength;
            int srcY = offset / scanlength;
            drawRgbClipped(graphics, screenWidth, screenHeight, source, scanlength, srcX, srcY, x, y, width, height, processAlpha);
        } else {
            drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), source, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
        }
    }

    /**
     * Replaces any mapping for keyCode. Because mapKey checks keyMap before gameKeyMap, this can
     * also override a code that gameKeyMap handles. action must be below keyCount.
     */
    public static void putKeyMapping(boolean mapFlag, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        if (keyMap.get(key) != null) {
            keyMap.remove(key);
        }
        keyMap.put(key, new Integer(action));
    }

    static final boolean isGraphicsReady(Graphics graphics) {
        return graphics != null;
    }

    /**
     * Rectangles are {left, top, right, bottom} with inclusive edges, so touching edges count:
     * {0,0,10,10} and {10,5,20,20} intersect.
     */
    static boolean rectsIntersect(int[] first, int[] second) {
        return first[2] < second[0] ? false : (first[0] > second[2] ? false : (first[3] < second[1] ? false : first[1] <= second[3]));
    }

    /**
     * Returns the entry's raw bytes, inflating them first when the entry is compressed.
     */
    static final byte[] loadBytes(int index) {
        return decompressChunk(index);
    }

    /**
     * Remembers the name and bytes for commitChanges only when a record was found; null leaves the
     * previous values.
     */
    static byte[] loadRecordBytes(String name) {
        byte[] data = loadRecord(name);
        if (data != null) {
            recordName = name;
            recordData = data;
        }
        return data;
    }

    /**
     * Writes the record last loaded or saved again, so changes made in place to its bytes since
     * then are kept. Nothing happens before the first load or save.
     */
    static void commitChanges() {
        if (recordName != null) {
            saveRecord(recordName, recordData);
        }
    }

    /**
     * Two bytes in little-endian order from the pack stream, each counted in readCount.
     */
    private static int readUnsignedShort() {
        return (readUnsignedByte() & 255) | (readUnsignedByte() & 255) << 8;
    }

    // positions the resource stream at the given entry and returns its payload length
    private static int seekChunk(int index) {
        // Scans parts from the last one down to find the one whose first index is at or below
        // index. For example, with partFirstChunk {0, 40}, index 45 falls in part 1 at local index
        // 5.
        int part;
        for (part = partCount - 1; part >= 0 && partFirstChunk[part] > index; --part) {
        }

        // Switching parts closes the stream. Part 0 is reopened through loadResource, with
        // currentName cleared to force a reload that rereads the header and part 0's offset table.
        // Other parts are opened as "name.N" and start with their own offset table.
        if (currentPart != part) {
            currentPart = part;
            releaseResources();
            if (currentPart == 0) {
                String name = currentName;
                currentName = null;
                loadResource(name);
            } else {
                resourceStream = openStream(currentName + "." + currentPart);
                loadChunkOffsets();
            }
        } else if (resourceStream == null) {
            if (currentPart == 0) {
                String name = currentName;
                currentName = null;
                loadResource(name);
            } else {
                resourceStream = openStream(currentName + "." + currentPart);
            }
        }

        int localIndex = index - partFirstChunk[currentPart];
        int start = chunkStarts[localIndex];
        int length = chunkStarts[localIndex + 1] - chunkStarts[localIndex];
        // Streams only move forward, so a target behind the current position needs a reopen and a
        // skip from byte 0; a target ahead only needs the difference skipped.
        if (readCount != start) {
            if (readCount > start) {
                closeStream();
                if (currentPart == 0) {
                    resourceStream = openStream(currentName);
                } else {
                    resourceStream = openStream(currentName + "." + currentPart);
                }
            } else {
                start -= readCount;
            }

            skipBytes(start);
        }

        // The entry's first byte is its type, so the returned payload length excludes it. An empty
        // entry reads no type byte and stays uncompressed.
        compressed = false;
        if (length > 0) {
            setChunkType(readUnsignedByte() & 255);
            --length;
        }

        return length;
    }

    /**
     * Standard LZMA length coding: a choice bit picks the low tree (0-7, per posState), a second
     * choice picks the mid tree (8-15), and otherwise the 8-bit high tree gives 16-271. The caller
     * adds 2.
     */
    private static int decodeLength(int base, int posState) {
        return decodeBit(base) == 0 ? readBits(base + 2 + (posState << 3), 3) : (decodeBit(base + 1) == 0 ? 8 + readBits(base + 130 + (posState << 3), 3) : 16 + readBits(base + 258, 8));
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 255) | (readUnsignedByte(stream) & 255) << 8;
    }

    static final int getClipTop(Graphics graphics) {
        return graphics.getClipY();
    }

    /**
     * An index past the table, or bytes that fail to decode, give "" instead of null.
     */
    static String getUtf8Entry(int index) {
        String text;
        if (index >= stringBytes.length) {
            text = "";
        } else {
            text = "";
            try {
                text = new String(stringBytes[index], "UTF-8");
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * The last part holds entries up to chunkCount. Each part stores count+1 little-endian ints,
     * so entry i spans chunkStarts[i]..chunkStarts[i+1].
     */
    private static void loadChunkOffsets() {
        // For example, with chunkCount 50 and partFirstChunk {0, 40}, part 0 holds 40 entries and
        // reads 41 offsets, and part 1 holds 10 and reads 11. Each offset is 4 little-endian bytes
        // read from the current stream.
        int count;
        if (currentPart == partCount - 1) {
            count = chunkCount - partFirstChunk[currentPart];
        } else {
            count = partFirstChunk[currentPart + 1] - partFirstChunk[currentPart];
        }

        chunkStarts = new int[count + 1];

        for (int i = 0; i < count + 1; ++i) {
            chunkStarts[i] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
        }
    }

    /**
     * An in-memory source uses skip, which may skip less than asked, hence the loop. A class-path
     * source reads through a 256-byte scratch buffer; for example, 600 bytes are read as 256, 256
     * and 88, and readInto counts them in readCount.
     */
    private static void skipBytes(int count) {
        if (count != 0) {
            if (sourceType == 3) {
                readCount += count;
                while (count > 0) {
                    long remaining = count;
                    try {
                        count = (int) (remaining - resourceStream.skip(count));
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }

            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }

            for (; count > 256; count -= 256) {
                readInto(skipBuffer, 0, 256);
            }

            if (count > 0) {
                readInto(skipBuffer, 0, count);
            }
        }
    }

    /**
     * Sets an opaque RGB colour on screenGraphics; each channel is expected to be 0..255.
     */
    private static void setRgbColor(int red, int green, int blue) {
        screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    static final void setScreenClip(int x, int y, int width, int height) {
        setClipRect(screenGraphics, x, y, width, height);
    }

    // direction 4: right to left, 8: left to right, 16: bottom to top, 32: top to bottom
    public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
        // Each channel is kept in 16.16 fixed point and stepped by delta / span, where span is the
        // extent minus one, so the first line has fromColor and the last has toColor. For example,
        // a 5-wide red ramp from 0 to 255 steps by 63.75 and draws 0, 63, 127, 191 and 255.
        // Coordinates are logical because drawLine rotates.
        int startRed = fromColor >> 16 & 255;
        int startGreen = fromColor >> 8 & 255;
        int startBlue = fromColor & 255;
        int deltaRed = (toColor >> 16 & 255) - startRed;
        int deltaGreen = (toColor >> 8 & 255) - startGreen;
        int deltaBlue = (toColor & 255) - startBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        if (direction == 4) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; right >= x; right--) {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLine(right, y, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; x <= right; x++) {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLine(x, y, x, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; bottom >= y; bottom--) {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLine(x, bottom, right, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (; y <= bottom; y++) {
                setRgbColor(red >> 16, green >> 16, blue >> 16);
                drawLine(x, y, right, y);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    /**
     * Loads at most once. It saves and restores resourceStream and readCount around its own
     * stream, so an open pack keeps its read position. Format: a count byte, then for each entry a
     * length byte and that many bytes, so a table holds at most 255 entries of up to 255 bytes.
     */
    static void loadUtf8Table(String name) {
        if (stringBytes == null) {
            InputStream previous = resourceStream;
            int previousCount = readCount;
            resourceStream = openStream(name);
            int count = readUnsignedByte();
            stringBytes = new byte[count][];

            for (int i = 0; i < count; ++i) {
                int length = readUnsignedByte();
                stringBytes[i] = new byte[length];
                readInto(stringBytes[i], 0, length);
            }

            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = previous;
            readCount = previousCount;
        }
    }

    // joins string table 1 with the given second table
    static void loadStringTables(String name, int unused, int secondIndex) {
        // Reads string table entry 1 and the entry at secondIndex, joins them into one table, and
        // decodes all strings into stringCache. The uncompressed path adds readTable's byte count
        // to readCount because readTable only counts into bytesRead.
        resetStringTable();
        loadResource(name);
        seekChunk(1);
        if (compressed) {
            readTable(new ByteArrayInputStream(decompressChunk(1)));
        } else {
            readCount += readTable(resourceStream);
        }

        int firstCount = entryCount;
        int[] firstOffsets = entryOffsets;
        byte[] firstData = entryData;
        resetStringTable();
        seekChunk(secondIndex);
        if (compressed) {
            readTable(new ByteArrayInputStream(decompressChunk(secondIndex)));
        } else {
            readCount += readTable(resourceStream);
        }

        int secondCount = entryCount;
        int[] secondOffsets = entryOffsets;
        byte[] secondData = entryData;

        // Shifts the second table's offsets past the first table's data. For example, first
        // offsets {0,4,9,12} and second {0,5,7} become second {0,17,19} and combined
        // {0,4,9,12,17,19}, giving 5 entries.
        for (int i = 1; i < secondCount + 1; ++i) {
            secondOffsets[i] += firstOffsets[firstCount];
        }

        resetStringTable();
        releaseResources();
        entryCount = firstCount + secondCount;
        entryOffsets = new int[entryCount + 1];
        System.arraycopy(firstOffsets, 0, entryOffsets, 0, firstOffsets.length);
        System.arraycopy(secondOffsets, 1, entryOffsets, firstOffsets.length, secondOffsets.length - 1);
        entryData = new byte[entryOffsets[entryCount]];
        System.arraycopy(firstData, 0, entryData, 0, firstData.length);
        System.arraycopy(secondData, 0, entryData, firstData.length, secondData.length);
        buildStrings();
    }

    // blends each pixel with the previous one, running down or up the view
    static void drawFade(Graphics graphics) {
        // Each output pixel is pixel + (previous output - pixel) * strength / 128, where strength
        // is the current fade level: 0 leaves the image unchanged and 128 copies the first pixel
        // everywhere. For example, strength 64 with red 0 after a pixel of 200 gives 100. Red and
        // blue are blended together in one masked int, and green separately.
        if ((flags & 1) != 0) {
            int[] pixels = TileMap.getScratchBuffer(null);
            if (pixels != null) {
                int left = viewX;
                int top = viewY;
                int width = viewWidth;
                int height = viewHeight;
                int direction = viewState[0][0];
                int strength = viewState[0][2] >> 10;
                int rowsPerPass = pixels.length / width;
                int done = 0;
                int carry = 0;
                // Direction 0 walks forward from buffer index 0, band by band down the view. carry
                // passes the last blended value into the next band so the trail continues across
                // band edges.
                if (direction == 0) {
                    int offset = 0;
                    int rows = rowsPerPass - 1;
                    while (done == 0) {
                        if (height - offset < rowsPerPass) {
                            done = 1;
                            rows = height - offset;
                        }
                        if (offset == 0) {
                            carry = pixels[0];
                        }
                        int count = width * rows;
                        int redBlue = carry & 0xff00ff;
                        int green = carry & 0xff00;
                        for (int i = 0; i < count; i++) {
                            int pixel = pixels[i];
                            int pixelRedBlue = pixel & 0xff00ff;
                            int pixelGreen = pixel & 0xff00;
                            redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * strength >> 7) & 0xff00ff;
                            green = pixelGreen + ((green - pixelGreen) * strength >> 7) & 0xff00;
                            pixels[i] = 0xff000000 | redBlue | green;
                        }
                        carry = redBlue | green;
                        drawRgbSimple(graphics, pixels, 0, width, left, top + offset, width, rows, false);
                        offset += rows;
                    }
                } else if (direction == 1) {
                    int offset = height - (rowsPerPass - 1);
                    int rows = rowsPerPass - 1;
                    while (done == 0) {
                        if (offset < 0) {
                            rows = rowsPerPass - 1 + offset;
                            offset = 0;
                            done = 1;
                        }
                        if (offset == height - (rowsPerPass - 1)) {
                            carry = pixels[width * rows - 1];
                        }
                        int redBlue = carry & 0xff00ff;
                        int green = carry & 0xff00;
                        for (int i = width * rows - 1; i >= 0; i--) {
                            int pixel = pixels[i];
                            int pixelRedBlue = pixel & 0xff00ff;
                            int pixelGreen = pixel & 0xff00;
                            redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * strength >> 7) & 0xff00ff;
                            green = pixelGreen + ((green - pixelGreen) * strength >> 7) & 0xff00;
                            pixels[i] = 0xff000000 | redBlue | green;
                        }
                        carry = redBlue | green;
                        drawRgbSimple(graphics, pixels, 0, width, left, top + offset, width, rows, false);
                        offset -= rows;
                    }
                }
            }
        }
    }

    /**
     * Same mapping as fillTriangle: device (screenHeight - y, x) for each endpoint.
     */
    static final void drawLineRotated(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(screenHeight - y1, x1, screenHeight - y2, x2);
    }

    /**
     * Unlike clipRect, this replaces the clip. Only screenGraphics is rotated, so off-screen
     * targets keep plain coordinates.
     */
    static final void setClipSafe(Graphics graphics, int x, int y, int width, int height, boolean rotate) {
        if (rotate && graphics != screenGraphics) {
            rotate = false;
        }

        int limit = screenHeight;
        if (rotate) {
            int oldX = x;
            x = limit - y - height;
            y = oldX;
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }

        graphics.setClip(x, y, width, height);
    }

    /**
     * Always starts from pixel 0 of the buffer and draws with the default rotation.
     */
    private static final void drawRgbSimple(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawSprite(graphics, pixels, 0, scanlength, x, y, width, height, processAlpha);
    }

    // LZMA-style range decoder for compressed entries
    private static byte[] decompressChunk(int index) {
        // The entry carries the standard LZMA header: a properties byte, 4 dictionary-size bytes
        // and an 8-byte size, of which the low 4 bytes (offsets 5-8) are used. Range-coded data
        // starts at offset 13. The whole output stays in memory, so matches copy straight from
        // outputBuffer.
        int size = seekChunk(index);
        byte[] result = null;
        if (compressed) {
            try {
                // One byte is added past the payload and set to 0xFF as padding, in case the
                // decoder's normalisation reads beyond the data.
                byte[] input = new byte[size + 1];
                readFully(resourceStream, input, 0, size);
                int outSize = 0;

                for (int i = 0; i < 4; ++i) {
                    outSize += (input[i + 5] & 255) << (i << 3);
                }

                // The properties byte is (pb*5 + lp)*9 + lc; for example, 93 gives pb 2, lp 0 and
                // lc 3. The probability array then has 1846 + 768 << (lc+lp) slots, 7990 for that
                // example.
                int properties = input[0] & 255;
                int posBits = properties / 45;
                int remainder = properties % 45;
                int literalPosBits = remainder / 9;
                int literalContextBits = remainder % 9;
                int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
                outputBuffer = new byte[outSize];
                probabilities = new short[probabilityCount];
                int probabilityBytes = probabilityCount << 1;
                int needed = 1846 + (768 << literalContextBits + literalPosBits);
                int state = 0;
                int afterMatch = 0;
                int previousByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int position = 0;
                int posMask = (1 << posBits) - 1;
                int literalPosMask = (1 << literalPosBits) - 1;
                if (probabilityBytes >= needed << 1) {
                    // 1024 is half of the 2048 scale that decodeBit uses, so every context starts
                    // with even odds.
                    for (int i = 0; i < needed; i++) {
                        probabilities[i] = 1024;
                    }

                    rangeInput = input;
                    rangeInputLimit = input.length;
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeSize = 4294967295L;
                    input[rangeInputLimit - 1] = -1;

                    // Loads the first five input bytes into the code; in LZMA the first of them is
                    // always 0.
                    for (int i = 0; i < 5; ++i) {
                        rangeCode = rangeCode << 8 | rangeInput[inputPos++] & 255;
                    }

                    while (position < outSize) {
                        int posState = position & posMask;
                        // Slots 0-191 hold the is-match bit per state and posState; 0 means a
                        // literal. The literal coder lies at 1846 plus 768 per context formed from
                        // the low position bits and the top lc bits of the previous byte.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            int literalBase = 1846 + 768 * (((position & literalPosMask) << literalContextBits) + ((previousByte & 255) >> 8 - literalContextBits));
                            // Literal state update: states below 4 return to 0, and later states
                            // step back toward the literal range.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }

                            // The first literal after a match is decoded with the byte at distance
                            // rep0 as extra context, for as long as the decoded bits agree with
                            // it; after the first mismatch, plain literal decoding finishes the
                            // byte.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[position - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                previousByte = symbol & 255;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                do {
                                    symbol = symbol << 1 | decodeBit(literalBase + symbol);
                                } while (symbol < 256);
                                previousByte = symbol & 255;
                            }

                            outputBuffer[position++] = (byte) previousByte;
                            continue;
                        }

                        afterMatch = 1;
                        int length;
                        // A rep match reuses a recent distance. Bit 204 = 0 with bit 240 = 0 is a
                        // single byte copied from rep0. Otherwise bits 216 and 228 choose rep1,
                        // rep2 or rep3, which rotates to the front of the distance list.
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    previousByte = outputBuffer[position - rep0] & 255;
                                    outputBuffer[position++] = (byte) previousByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }

                            length = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // A new match shifts the distance history and decodes a 6-bit slot
                            // chosen by the length (capped at 3). Slots 0-3 are distances
                            // themselves; higher slots build a base from the slot's low bit and
                            // then read extra bits.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            length = decodeLength(818, posState);
                            int posSlot = readBits(432 + ((length < 4 ? length : 3) << 6), 6);
                            rep0 = posSlot;
                            if (posSlot >= 4) {
                                int directBits = (rep0 >> 1) - 1;
                                int base = (2 | rep0 & 1) << directBits;
                                // Slots below 14 read their extra bits with context-coded reverse
                                // trees. Larger slots read all but 4 bits at fixed even odds,
                                // inline on the range state, then the 4 low bits through the align
                                // tree at 802.
                                if (rep0 < 14) {
                                    rep0 = base + decodeBitTree(base + 688 - rep0 - 1, directBits);
                                } else {
                                    long range = rangeSize;
                                    long code = rangeCode;
                                    int direct = 0;

                                    for (int i = directBits - 4; i > 0; --i) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }

                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | rangeInput[inputPos++] & 255;
                                        }
                                    }

                                    rangeSize = range;
                                    rangeCode = code;
                                    rep0 = base + (direct << 4) + decodeBitTree(802, 4);
                                }
                            }

                            // Distances are coded zero-based, so rep0 becomes the number of bytes
                            // back.
                            rep0++;
                        }

                        length += 2;

                        // Copies byte by byte because a match may overlap its own output, for
                        // example distance 1 repeating one byte; the copy also stops at outSize.
                        do {
                            previousByte = outputBuffer[position - rep0] & 255;
                            outputBuffer[position++] = (byte) previousByte;
                            length--;
                        } while (length > 0 && position < outSize);
                    }
                }

                // Frees the decoder tables. readCount grows by size here because readFully only
                // counted into bytesRead. An exception anywhere leaves the result null.
                probabilities = null;
                rangeInput = null;
                System.gc();
                readCount += size;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[size];
            readInto(result, 0, result.length);
        }

        return result;
    }

    /**
     * Reads record id 1, the only record saveRecord writes; an empty store or a store error gives
     * null, and the store is closed in both cases.
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;

        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            data = null;
        }

        closeRecords();
        return data;
    }

    /**
     * Scans from the highest slot down and returns the first key in its first pressed frame, or
     * -1.
     */
    public static int findJustPressedKey() {
        int key = keyCount;
        do {
            key--;
            if (key < 0) {
                return -1;
            }
        } while (keyStates[key] != 1);
        return key;
    }

    /**
     * Converts an integer to 8.8 fixed point, so 3 becomes 768.
     */
    static final int toFixed(int value) {
        return value << 8;
    }

    /**
     * Reverse bit tree: bits are decoded least significant first, while the tree index still grows
     * as in readBits. For example, bits 1, 0, 1 give 1 | 0 << 1 | 1 << 2 = 5.
     */
    private static int decodeBitTree(int base, int bitCount) {
        int index = 1;
        int result = 0;

        for (int i = 0; i < bitCount; ++i) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    private static int readInt(InputStream stream) throws IOException {
        return (readUnsignedByte(stream) & 255) | (readUnsignedByte(stream) & 255) << 8 | (readUnsignedByte(stream) & 255) << 16 | (readUnsignedByte(stream) & 255) << 24;
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    /**
     * Resets readCount even when no stream was open, so the next opened stream is counted from
     * byte 0.
     */
    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = null;
        }

        readCount = 0;
    }

    /**
     * Flag 0's fade speed is 250 per ms in the << 10 units; a full fade from 0 to 128 << 10 =
     * 131072 takes about 524 ms.
     */
    private static void resetEffect(int flag) {
        switch (flag) {
            case 0:
                viewState[0][4] = 250;
                break;
            default:
                break;
        }
    }

    /**
     * Rotated rectangle: device x is screenHeight - y - height, device y is x, and the width and
     * height trade places.
     */
    static final void fillRectRotated(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(screenHeight - y - height, x, height, width);
    }

    static final void setFlag(int flag, boolean reset) {
        // 0x27f covers bits 0-6 and bit 9, so setting one of these clears the others and only one
        // of them is active at a time; other bits accumulate. For example, setFlag(4) while bit 0
        // is set leaves only bit 4 of that group.
        if ((1 << flag & 0x27f) != 0) {
            flags &= ~0x27f;
        }
        flags |= 1 << flag;

        if ((1 << flag & 0x1f) != 0) {
            flagMirror |= 1 << flag;
        }

        if (reset) {
            resetEffect(flag);
        }
    }

    static final void setTextEncoding(String encoding) {
        textEncoding = encoding;
    }

    static final void fillScreenRect(int x, int y, int width, int height) {
        fillRectRotated(screenGraphics, x, y, width, height);
    }

    /**
     * Uses the shared Random that startLoop creates; calling it before startLoop has no generator
     * to use.
     */
    static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Adds half a unit before shifting, so 384 (1.5) becomes 512 >> 8 = 2.
     */
    static final int roundToPixel(int value) {
        return value + halfTableSize >> 8;
    }

    /**
     * Format: an int count, then count end offsets (entry 0 implicitly starts at 0), then data
     * whose length is the last offset. The return value is the bytes read: data plus 4 for each of
     * the count + 1 ints.
     */
    private static int readTable(InputStream stream) {
        try {
            entryCount = readInt(stream);
            entryOffsets = new int[entryCount + 1];

            for (int i = 1; i < entryCount + 1; ++i) {
                entryOffsets[i] = readInt(stream);
            }

            entryData = new byte[entryOffsets[entryCount]];
            readFully(stream, entryData, 0, entryData.length);
        } catch (Exception e) {
        }

        return entryData.length + ((entryCount + 1) << 2);
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    /**
     * Decodes every entry while the raw arrays are still present, since getString falls back to
     * them when stringCache is null, and then frees the raw arrays.
     */
    private static void buildStrings() {
        String[] strings = new String[entryCount];

        for (int i = 0; i < entryCount; ++i) {
            strings[i] = getString(i);
        }

        stringCache = strings;
        entryOffsets = null;
        entryData = null;
        System.gc();
    }

    static final void drawRectScreen(int x, int y, int width, int height) {
        drawRectRotated(screenGraphics, x, y, width, height);
    }

    /**
     * For flags other than 0, or once the fade has reached phase 3, the bit is cleared at once.
     * Calling it again during the fade-out does not restart it, because phase 2 is only set from
     * phases 0 and 1.
     */
    static final void clearFlag(int flag, boolean reset) {
        // Clearing flag 0 first starts the fade-out; the bit itself is cleared only once
        // updateEffects reaches phase 3.
        if (flag == 0 && viewState[0][3] != 3) {
            if (viewState[0][3] < 2) {
                viewState[0][3] = 2;
            }
        } else {
            flags &= ~(1 << flag);
            // Flags 0-4 are mirrored in flagMirror.
            if ((1 << flag & 0x1f) != 0) {
                flagMirror &= ~(1 << flag);
            }
        }

        if (reset) {
            resetEffect(flag);
        }
    }

    /**
     * Creates the store if it does not exist, so loading an unknown name yields an empty store
     * instead of an error.
     */
    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static final void drawRectRotated(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(screenHeight - y - height, x, height, width);
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Floor of the base-2 logarithm for positive values: 100 gives 6, and 0 or 1 give 0.
     */
    static final int log2(int value) {
        int bits;
        for (bits = 0; value >> bits > 1; ++bits) {
        }

        return bits;
    }

    /**
     * Always sets the view to the full 800x480 area; the arguments are not read.
     */
    static final void resetViewport(int x1, int y1, int x2, int y2) {
        viewX = 0;
        viewY = 0;
        viewWidth = 800;
        viewHeight = 480;
    }

    /**
     * Converts the logical rectangle to device space, intersects it with the current clip and
     * clips to that intersection. It then draws the 128x128 tileImage in 128-pixel steps across it
     * with drawRegion transform 5 (Sprite.TRANS_ROT90), and restores the previous clip. setTint
     * must have built tileImage first.
     */
    public static void drawTiledImage(Graphics graphics, int x, int y, int width, int height) {
        int rotatedX = screenHeight - y - height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = rotatedX > clipX ? rotatedX : clipX;
        int top = x > clipY ? x : clipY;
        int visibleWidth = (rotatedX + height < clipX + clipWidth ? rotatedX + height : clipX + clipWidth) - left;
        int visibleHeight = (x + width < clipY + clipHeight ? x + width : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipSafe(graphics, left, top, visibleWidth, visibleHeight, false);
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;

            for (; left < right; left += 128) {
                for (int tileY = top; tileY < bottom; tileY += 128) {
                    try {
                        int imageWidth = tileImage.getWidth();
                        int imageHeight = tileImage.getHeight();
                        int drawY = tileY;
                        int drawX = left;
                        int anchor = 0;
                        // Because the constant 0x14 has bits 4 and 0x10 set, anchor ends as 16 |
                        // 8, Graphics.TOP | Graphics.RIGHT.
                        if ((0x14 & 4) != 0) {
                            anchor = 16;
                        }
                        if ((0x14 & 8) != 0) {
                            anchor |= 0x20;
                        }
                        if ((0x14 & 0x10) != 0) {
                            anchor |= 8;
                        }
                        if ((0x14 & 0x20) != 0) {
                            anchor |= 4;
                        }
                        if ((0x14 & 1) != 0) {
                            anchor |= 2;
                        }
                        if ((0x14 & 2) != 0) {
                            anchor |= 1;
                        }
                        int screenX = screenHeight - drawY;
                        if (imageWidth >= tileImage.getWidth()) {
                            imageWidth += tileImage.getWidth() - imageWidth;
                        }
                        if (imageHeight >= tileImage.getHeight()) {
                            imageHeight += tileImage.getHeight() - imageHeight;
                        }
                        if (imageHeight > 0 && imageWidth > 0) {
                            screenGraphics.drawRegion(tileImage, 0, 0, imageWidth, imageHeight, 5, screenX, drawX, anchor);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            setClipSafe(graphics, clipX, clipY, clipWidth, clipHeight, false);
        }
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 256 units per circle: 90 degrees gives 64 and 45 gives 32.
     */
    static final int toAngle(int degrees) {
        return degrees * fullCircle / 360;
    }

    /**
     * Returns low plus |random| modulo the span, so the result lies in [low, high) when high >
     * low; equal bounds return low.
     */
    static int randomRange(int low, int high) {
        if (high != low) {
            int value = random.nextInt();
            high = low + (value < 0 ? -value : value) % (high - low);
        }

        return high;
    }

    /**
     * Allows at most one vibration per 200 ms of game time; currentTime only advances in paint, so
     * repeated calls within one frame vibrate once. Failures from the display are ignored.
     */
    public static void vibrate(int duration) {
        try {
            if (vibrateUntil < currentTime) {
                display.vibrate(duration);
                vibrateUntil = currentTime + 200L;
            }
        } catch (Exception e) {
        }
    }

    static final boolean isViewStateReady() {
        return viewStateReady;
    }

    /**
     * True while held or on its first frame; isKeyJustPressed is true only on the first frame.
     */
    public static boolean isKeyPressed(int key) {
        return keyStates[key] > 0;
    }

    /**
     * Inverse of toAngle: 64 gives 64 * 360 >> 8 = 90.
     */
    static final int toDegrees(int angle) {
        return angle * 360 >> 8;
    }

    /**
     * Returns the direction of (dx, dy) in 256-unit angles, with 0 along +x and quarterTurn along
     * +y. The table maps 256 * tan to an angle for the first octant. Each case divides the smaller
     * component by the larger, so the index stays in 0..256, and then reflects into the right
     * octant. For example, (100, 100) gives index 256, which is 32 units (45 degrees), and (-50,
     * 0) gives 128. The cosine table must be loaded first.
     */
    static int angleBetween(int dx, int dy) {
        if (angleTable == null) {
            angleTable = new int[tableSize + 1];

            for (int i = 0; i < tableSize + 1; ++i) {
                int size = tableSize;
                angleTable[i] = size > 0 ? (i > 0 ? searchIndex(0, quarterTurn, i * tableSize / size) : (i == 0 ? 0 : searchIndex(threeQuarterTurn, fullTurn, i * tableSize / size)))
                        : (size == 0 ? (i > 0 ? quarterTurn : (i == 0 ? 0 : threeQuarterTurn))
                        : (i > 0 ? searchIndex(quarterTurn, halfTurn, i * tableSize / size) : (i == 0 ? halfTurn : searchIndex(halfTurn, threeQuarterTurn, i * tableSize / size))));
            }
        }

        int angle;
        if (dx == 0) {
            angle = dy > 0 ? quarterTurn : (dy == 0 ? 0 : threeQuarterTurn);
        } else if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    angle = angleTable[dy * tableSize / dx];
                } else {
                    angle = quarterTurn - angleTable[dx * tableSize / dy];
                }
            } else {
                int absY = -dy;
                if (dx >= absY) {
                    angle = fullTurn - angleTable[absY * tableSize / dx];
                } else {
                    angle = threeQuarterTurn + angleTable[dx * tableSize / absY];
                }
            }
        } else {
            int absX = -dx;
            if (dy >= 0) {
                if (absX >= dy) {
                    angle = halfTurn - angleTable[dy * tableSize / absX];
                } else {
                    angle = quarterTurn + angleTable[absX * tableSize / dy];
                }
            } else {
                int absY = -dy;
                if (absX >= absY) {
                    angle = halfTurn + angleTable[absY * tableSize / absX];
                } else {
                    angle = threeQuarterTurn - angleTable[absX * tableSize / absY];
                }
            }
        }

        return angle;
    }

    public static boolean isKeyJustPressed(int key) {
        return keyStates[key] == 1;
    }

    /**
     * Sine as cosine of a quarter turn minus the angle: sinValue(64) is cosValue(0), which is
     * trigScale.
     */
    static final int sinValue(int angle) {
        return cosValue(quarterTurn - angle);
    }

    static final int subtract(int first, int second) {
        return first - second;
    }

    static int cosValue(int angle) {
        // Takes the absolute value, then masks to 0..255 and reflects into the first quadrant, so
        // cosineTable needs at least quarterTurn + 1 = 65 entries.
        int normalized = (angle < 0 ? -angle : angle) & fullTurn - 1;
        int value;
        // For example, 200 lies past threeQuarterTurn and reads cosineTable[56]; -70 becomes 70,
        // lies between quarterTurn and halfTurn, and gives -cosineTable[58].
        if (normalized <= quarterTurn) {
            value = cosineTable[normalized];
        } else if (normalized < halfTurn) {
            value = -cosineTable[halfTurn - normalized];
        } else if (normalized <= threeQuarterTurn) {
            value = -cosineTable[normalized - halfTurn];
        } else {
            value = cosineTable[fullTurn - normalized];
        }

        return value;
    }

    /**
     * Rounded 8.8 quotient: the dividend gets one extra fraction bit, 1 is added and the result is
     * shifted back. For example, 2/3 gives (1024/3 + 1) >> 1 = 171, which is 0.668 in 8.8.
     */
    static int divideFixed(int dividend, int divisor) {
        return (int) (((long) dividend << 8 << 1) / divisor + 1L) >> 1;
    }

    /**
     * Clears the cached strings and the raw table, so getString finds no entries until a table is
     * loaded again.
     */
    private static void resetStringTable() {
        if (stringCache != null) {
            for (int i = 0; i < entryCount; ++i) {
                stringCache[i] = null;
            }

            stringCache = null;
        }

        entryOffsets = null;
        entryData = null;
        entryCount = 0;
    }

    static final void setColor(int color) {
        screenGraphics.setColor(color);
    }

    static final int abs(int value) {
        return Math.abs(value);
    }

    static final int max(int first, int second) {
        return Math.max(first, second);
    }

    private static void closeRecords() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            recordStore = null;
        }
    }

    /**
     * Rebuilds the 128x128 (16384-pixel) tile only when the colour changes or no tile exists. When
     * TileMap.pixelBuffer exists, it is filled with the colour, so its previous contents are
     * replaced. The image is built with alpha, so the colour's top byte sets its opacity.
     */
    public static void setTint(int color) {
        if (color != cachedTint || tileImage == null) {
            cachedTint = color;
            int[] buffer = TileMap.pixelBuffer;
            tintBuffer = buffer;
            if (buffer == null) {
                tintBuffer = new int[16384];
            }

            int index = 16384;
            while (index > 0) {
                index--;
                tintBuffer[index] = color;
            }

            tileImage = createImage(tintBuffer, 128, 128, true);
        }
    }

    /**
     * Standard binary range decoding: the bound splits the range by the probability of a 0 on the
     * 2048 scale. A 0 moves the probability 1/32 of the way toward 2048, and a 1 moves it 1/32 of
     * the way toward 0. When the range drops below 2^24, one more input byte is shifted in. With
     * probability 1024 the bound is about half the range.
     */
    private static int decodeBit(int index) {
        long bound = (rangeSize >> 11) * probabilities[index];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            probabilities[index] = (short) (probabilities[index] + (2048 - probabilities[index] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[inputPos++] & 255;
                rangeSize <<= 8;
            }

            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            probabilities[index] = (short) (probabilities[index] - (probabilities[index] >> 5));
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[inputPos++] & 255;
                rangeSize <<= 8;
            }

            bit = 1;
        }

        return bit;
    }

    static final int min(int first, int second) {
        return Math.min(first, second);
    }

    protected static final void resetRunState() {
        runState = -1;
    }

    /**
     * Phase 0 raises the level by speed * elapsed until it reaches the target, then switches to
     * phase 1 and holds it. Phase 2 lowers it to 0, then switches to phase 3, which lets clearFlag
     * drop bit 0. With speed 250 and 62 ms frames, each step is 15500, so a full fade of 131072
     * takes 9 frames.
     */
    static final void updateEffects(int elapsed) {
        if ((flags & 1) != 0) {
            int current = viewState[0][2];
            if (viewState[0][3] == 0) {
                if (current < viewState[0][1]) {
                    int next = current + viewState[0][4] * elapsed;
                    if (next >= viewState[0][1]) {
                        next = viewState[0][1];
                        viewState[0][3] = 1;
                    }

                    viewState[0][2] = next;
                }
            } else if (viewState[0][3] == 2 && current > 0) {
                int next = current - viewState[0][4] * elapsed;
                if (next <= 0) {
                    next = 0;
                    viewState[0][3] = 3;
                    clearFlag(0, false);
                }

                viewState[0][2] = next;
            }
        }

        effectElapsed += elapsed;
    }

    /**
     * Resets both the frame snapshot and the live counters, so a key held at that moment only
     * counts again after a fresh press event.
     */
    public static void clearKeys() {
        if (keyStates != null && keyHoldCounts != null) {
            for (int i = 0; i < keyCount; ++i) {
                keyStates[i] = 0;
                keyHoldCounts[i] = 0;
            }
        }
    }

    /**
     * Closes the pack stream and, for in-memory sources, drops the backing bytes; the pack name is
     * kept so that seekChunk can reopen it.
     */
    static final void releaseResources() {
        closeStream();
        if (sourceType == 3) {
            resourceData = null;
        }

        System.gc();
    }

    static final void gcCollect() {
        System.gc();
    }

    /**
     * Must run before any fade call, since setFadeLevels, clearFlag(0) and updateEffects use
     * viewState[0]. It allocates the 13 slots but only fills slot 0, with the default fade speed.
     */
    static final void initViewState() {
        flags = 0;
        effectElapsed = 0;
        viewX = 0;
        viewY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        viewState = new int[13][];
        viewState[0] = new int[5];
        resetEffect(0);
        flagMirror = 0;
        viewStateReady = true;
    }

    /**
     * After this, viewState is null until initViewState runs again.
     */
    static final void releaseViewState() {
        cachedImage = null;
        cachedGraphics = null;

        for (int i = 0; i < 13; ++i) {
            viewState[i] = null;
        }

        viewState = null;
        viewStateReady = false;
    }

    static final void clearFlagMirror() {
        flagMirror = 0;
    }

    static final void clearFlags() {
        flags = 0;
    }

    /**
     * Runs only while stopped. It resets the screen size, allocates the key arrays that paint and
     * the key events need, seeds the shared Random with the time and starts the frame thread.
     * paintBusy stays set until run() clears it.
     */
    protected void startLoop() {
        if (runState < 0) {
            screenWidth = 800;
            screenHeight = 480;
            keyStates = new byte[keyCount];
            keyHoldCounts = new byte[keyCount];
            long now = System.currentTimeMillis();
            if (random == null) {
                random = new Random(now);
            } else {
                random.setSeed(now);
            }

            runState = 0;
            (new Thread(this)).start();
        }
    }

    /**
     * Idempotent; stops all sound channels once when pausing.
     */
    protected void pauseGame() {
        if (!paused) {
            paused = true;
            SoundManager.stopAllChannelsSafe();
        }
    }

    /**
     * Resets the frame clocks to now so that the next frameDelta does not include the paused time.
     * It also clears keys so that presses made during the pause are dropped, and repaints only
     * when no paint is in progress.
     */
    protected void resumeGame() {
        if (paused) {
            long now = System.currentTimeMillis();
            currentTime = now;
            lastFrameTime = now;
            this.nextFrameTime = now;
            paused = false;
            this.bindToDisplay();
            justResumed = true;
            if (!paintBusy) {
                this.repaint();
            }

            clearKeys();
        }
    }

    abstract void render();

    public void hideNotify() {
        // Setting the canvas current twice before the first switch is done makes the emulator hide
        // it while it stays shown; only a real hide pauses.
        if (!this.isShown()) {
            wasHidden = true;
            this.pauseGame();
        }
    }

    /**
     * Acts only when the key is up or released but not yet seen by paint; repeated press events
     * while the key is held change nothing. A negative count is reset before it becomes 1.
     */
    protected void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        if (keyHoldCounts != null && keyHoldCounts[key] <= 0) {
            if (keyHoldCounts[key] < 0) {
                keyHoldCounts[key] = 0;
            }

            if (keyHoldCounts[key] < 126) {
                ++keyHoldCounts[key];
            }
        }
    }

    /**
     * Negating the count keeps the key visible to paint: the next frame snapshots a negative value
     * (not pressed) and then clears it. For example, a key held for 5 frames becomes -5.
     */
    protected void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        if (keyHoldCounts != null && keyHoldCounts[key] > 0) {
            keyHoldCounts[key] = (byte) (-keyHoldCounts[key]);
        }
    }

    /**
     * Frames run only while not paused and not already painting. First, it takes the key snapshot
     * and advances the hold counters; then it updates the timing and calls render. An exception
     * from render stops the game loop by setting runState to -1.
     */
    public void paint(Graphics graphics) {
        paintGraphics = graphics;
        long elapsed = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();
        if (elapsed > 3000L && lastPaintTime != 0L) {
            pauseGame();
            resumeGame();
        }

        if (!paused && !paintBusy) {
            paintBusy = true;
            pressedKey = -1;

            // Slots 18 and above are negated right after being counted, so they report one frame
            // per press even while held. For example, a count of 1 is snapshotted, becomes 2 and
            // then -2, which the next frame reads as not pressed and resets to 0.
            for (int key = 0; key < keyCount; ++key) {
                keyStates[key] = keyHoldCounts[key];
                if (keyHoldCounts[key] != 0) {
                    if (keyHoldCounts[key] < 0) {
                        keyHoldCounts[key] = 0;
                    } else if (keyHoldCounts[key] < 126) {
                        if (keyHoldCounts[key] == 1) {
                            pressedKey = key;
                            lastPressTime = currentTime;
                        }

                        ++keyHoldCounts[key];
                        if (key >= 18) {
                            keyHoldCounts[key] = (byte) (-keyHoldCounts[key]);
                        }
                    }
                }
            }

            // While inputBlockTimer is positive all input is discarded each frame; Integer.MAX_VALUE
            // holds that state indefinitely.
            if (inputBlockTimer > 0) {
                if (inputBlockTimer != Integer.MAX_VALUE) {
                    // Uses the previous frame's frameDelta, because frameDelta is updated below
                    // this point.
                    inputBlockTimer -= frameDelta;
                }

                clearKeys();
            }

            currentTime = System.currentTimeMillis();
            frameDelta = (int) (currentTime - lastFrameTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            lastFrameTime = currentTime;
            accumulatedTime += frameDelta;
            ++frameCount;

            try {
                GameCanvas.graphics = graphics;
                screenGraphics = graphics;
                this.render();
            } catch (Exception e) {
                runState = -1;
            }

            // Clearing these here lets the next repaint run and ends the one-frame report of a
            // return from hiding.
            wasHidden = false;
            paintBusy = false;
            paintGraphics = null;
        }
    }

    @Override
    public void run() {
        // Each frame repaints and blocks in serviceRepaints until paint finishes, then sleeps for
        // what remains of frameDelayMs. For example, a 20 ms frame sleeps 42 ms, and the sleep is
        // never shorter than 1 ms. While paused, it polls every millisecond.
        try {
            this.bindToDisplay();
            paintBusy = false;

            while (runState >= 0) {
                if (paused) {
                    this.nextFrameTime = Math.min(this.nextFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                } else {
                    this.repaint();
                    this.serviceRepaints();
                    justResumed = false;
                    long now = System.currentTimeMillis();
                    this.nextFrameTime = Math.min(this.nextFrameTime, now);
                    Thread.sleep(Math.max(1L, frameDelayMs - (now - this.nextFrameTime)));
                    this.nextFrameTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            runState = -1;
        }

        // Once the loop ends, for any reason, the key arrays and UTF-8 table are released and the
        // MIDlet reports itself destroyed.
        keyStates = null;
        keyHoldCounts = null;
        stringBytes = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * The canvas became visible again, which resumes the game only if it was paused.
     */
    public void showNotify() {
        this.resumeGame();
    }

    /**
     * startLoop later resets these to 800 by 480, so a size change only lasts while the loop is
     * running.
     */
    public void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}
