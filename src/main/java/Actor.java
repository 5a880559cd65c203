/*
 * Keeps world objects in a static pool of 1200 Actor slots and drives the per-frame cycle over it.
 * rebuildVisibleList culls the pool against an enlarged view rect and fills the update, trigger,
 * deferred and draw lists. It then runs updates and lets actors flagged 0x80000 spread their
 * overlay to nearby trigger actors. renderAll sorts drawOrder by depth, Y and X, draws each actor,
 * and redraws deferred actors clipped over the shadow-casting kinds. createActor only marks image
 * ids as requested, and loadImage and loadUiImage later load each one once and adjust its
 * palettes. initCaches must run before any actor with an image id is created, because createActor
 * writes into the arrays it allocates.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One pool entry, whose position and bounds are fixed-point world values. The position and
 * altitude setters and setFrame set dirty, so the bounds are rebuilt before the next view test. A
 * slot is free when kind is -1, and createActor puts a new object in the slot when it reuses it,
 * so no field carries over to the next occupant.
 */
class Actor implements Layout {

    int delayTimer;           // countdown ticks for overlay triggers and state delays
    int currentState;            // current logic state, set by onStateChange
    int direction;            // facing direction
    boolean dirty;            // true when bounds need recalculation after position change
    int[] params;             // per-type instance parameters
    SoundManager overlay;      // secondary animation drawn above the actor
    boolean updateEnabled;    // true while the actor takes part in updates and trigger checks
    int posX;                 // world X position (FP)
    int posY;                 // world Y position (FP)
    int depth;                // draw depth; lower = drawn first
    int altitude;             // altitude value
    int moduleWidth;              // width of the first module of the start frame
    int moduleHeight;              // height of the first module of the start frame (overlay offset)
    int instanceId;           // instance id from the spawn data
    int flags;                // render and state flag bitmask
    boolean finished;         // true when the actor is no longer drawn
    int stage;                // sprite layer index
    int kind = -1;            // actor type constant; -1 = free slot
    int screenX;              // screen-space X (precomputed each frame for batch draw)
    int screenY;              // screen-space Y
    int linkId;               // linked actor value from the spawn data (-1 = none)
    boolean checkpointKept;         // selection state
    int[] bounds = new int[4];        // world-space bounding rect {left, top, right, bottom}
    int[] cachedBounds = new int[4];  // cached bounds refreshed on dirty
    int spriteId = -1;        // image index; -1 = no image
    int spriteVariant;        // image set variant; 2 = ally
    int playCount = 1;          // number of plays passed to the sprite; 0 or less loops
    int frame;                // start animation index
    SoundManager sprite;               // Sprite animation instance; null = no sprite
    int health;               // hit points (Unit kinds)
    boolean dead;             // a Unit that has died
    boolean visible = true;   // a Unit that is shown
    boolean locked;           // a Unit that takes no input
    int timer;                // a Unit's state timer
    private static int triggerCount;    // number of entries written to triggerIndices this tick
    private static int deferredCount;   // number of entries written to deferredIndices this tick
    private static Sprite highlightImage;
    static Actor[] actors;     // global actor pool (1200 slots)
    static short[] visibleIndices;  // indices of actors active this frame
    static short[] drawOrder;       // sorted draw order for non-deferred actors
    private static short[] triggerIndices;  // actors that can be triggered this frame
    private static short[] deferredIndices; // actors drawn over shadow-casting actors
    static int actorCount;    // total allocated actor slots (high-water mark)
    static int visibleCount;  // number of visible active actors this frame
    static int drawCount;     // number of actors in drawOrder[]
    /**
     * These margins are fixed-point, like viewRect. rebuildVisibleList adds the near pair to each
     * side of the view for ordinary culling and the far pair for the wide rect.
     */
    private static int marginX = GameCanvas.toFixed(96);   // x margin of the view rect
    private static int marginY = GameCanvas.toFixed(96);   // y margin of the view rect
    private static int farMarginX = GameCanvas.toFixed(800);     // x margin of the wide view rect
    private static int farMarginY = FIXED_480;     // y margin of the wide view rect
    static Sprite[] imageCache = null;
    private static boolean[] imageLoadRequested = null;
    static boolean[] imageLoaded = null;
    static Sprite[] uiImages = null;
    private static boolean[] uiRequested = null;
    private static boolean[] uiLoaded = null;
    private static int pendingMode = -1;
    /**
     * These are shared scratch arrays. screenPos, overlapsView, renderAll and the overlay trigger
     * check all overwrite them, so a caller must read the values before the next such call.
     */
    static int[] scratchRect = new int[4];
    static int[] scratchPos = new int[2];
    static boolean canInteract;     // this frame's update found something to interact with
    static boolean collided;        // this frame's update found a collision
    static boolean inputLocked;     // a script step locked actor input for the rest of the tick
    static boolean transitioning;   // an area transition is running
    static int rideProgress;        // ride distance (FP)
    static int selectedWeapon;      // weapon just picked, until its pressed button is drawn

    public static final int[] SHADOW_OFFSETS = {-2560, -2560, 2560, 0};
    private static int hitLeft = -GameCanvas.toFixed(18);
    private static int hitTop = -GameCanvas.toFixed(5);
    private static int hitRight = GameCanvas.toFixed(8);
    private static int hitBottom = GameCanvas.toFixed(12);

    /**
     * Estimates Euclidean distance without a square root: the larger axis difference plus the
     * smaller one squared, times 110/256, divided by the larger. For dx 30 and dy 40 this gives 40
     * + (900*110/40 >> 8) = 40 + 9 = 49, against a true 50. The smaller difference squared times
     * 110 must fit in an int, so that difference must not exceed 4418.
     */
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            // Here dy is the larger difference, so a dy of 0 means both are 0, and the guard stops
            // a division by zero.
            return dy == 0 ? 0 : dy + ((dx * dx * 110 / dy) >> 8);
        }
        return dx == 0 ? 0 : dx + ((dy * dy * 110 / dx) >> 8);
    }

    /**
     * Scans the used slots in order and returns the first one whose instanceId matches. Freed
     * slots (kind -1) are not skipped. Returns null when nothing matches.
     */
    static Actor findByInstanceId(int id) {
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null && actors[i].instanceId == id) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Spawns a kind -10 one-shot effect at a fixed-point position. The record gives instance id 0,
     * pixel coordinates, image imageId, start animation startFrame, a not-finished marker, depth
     * offset 0 (so depth 10) and zero render flags in data[5]. initialize then builds the sprite,
     * so the effect can be drawn from the next frame.
     */
    static Actor spawn(int variant, int imageId, int startFrame, int px, int py) {
        // createActor copies pendingMode into spriteVariant while it is not -1, so the variant
        // applies to this one creation only and is cleared right after.
        pendingMode = variant;
        // Each coordinate is rounded to pixels on its magnitude and then given its sign back, so
        // -x gives the negative of what x gives; createActor turns the pixels back into fixed
        // point.
        Actor a = createActor(new int[]{-10, 0, (px < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(px)), (py < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(py)), 6, 0, imageId, startFrame, 1, 0, 0});
        pendingMode = -1;
        a.initialize();
        return a;
    }

    /**
     * Builds an actor from a spawn record. data[0] is the kind, [1] the instance id, [2],[3] the
     * pixel position, and setupFromData reads the rest for that kind. The first slot that is null
     * or freed is used; when all 1200 slots hold live actors, a stays null and the method throws.
     * The working lists are allocated here on first use, each with 200 entries, which caps how
     * many actors rebuildVisibleList can put in each list per frame.
     */
    static Actor createActor(int[] data) {
        Actor a = null;
        if (actors == null) {
            actors = new Actor[1200];
        }
        if (visibleIndices == null) {
            visibleIndices = new short[200];
            triggerIndices = new short[200];
        }
        if (drawOrder == null) {
            drawOrder = new short[200];
            deferredIndices = new short[200];
            deferredCount = 0;
        }
        int kind = data[0];
        for (int i = 0; i < 1200; ++i) {
            // Slots fill in order from 0, so a null slot lies past every used slot. Only this case
            // raises actorCount; reusing a freed slot leaves the count as it is.
            if (actors[i] == null) {
                a = Actor.createOfType(kind);
                actors[i] = a;
                actorCount++;
                break;
            }
            if (actors[i].kind != -1) {
                continue;
            }
            // A freed slot gets a fresh object from createOfType, so the slot's class matches the
            // new kind and no field from the old occupant remains.
            a = Actor.createOfType(kind);
            actors[i] = a;
            break;
        }
        a.kind = data[0];
        // data[2],[3] are whole pixels; each is converted to fixed point on its magnitude and then
        // given its sign back.
        a.setPosition((data[2] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(data[2])), (data[3] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(data[3])));
        // The image id and variant are reset before setupFromData, which sets them only for the
        // kinds that carry an image.
        a.spriteId = -1;
        a.spriteVariant = 0;
        a.instanceId = data[1];
        a.updateEnabled = true;
        a.finished = false;
        a.setupFromData(data);
        a.checkpointKept = GameScreen.isKeptByCheckpoint(a);
        // Kinds 2 and 8 read params[2] (data[12] for kind 2) as a mode. Mode 1 sets 0x40000, which
        // makes the actor a trigger target in rebuildVisibleList while it is not finished. Mode 2
        // sets 0x80000, which makes updateAll give it an overlay.
        int flagParamIndex = -1;
        switch (a.kind) {
            case 2:
            case 8: {
                flagParamIndex = 2;
                break;
            }
        }
        if (flagParamIndex >= 0) {
            if (a.params[2] == 1) {
                a.flags = a.flags | 0x40000;
            }
            if (a.params[2] == 2) {
                a.flags = a.flags | 0x80000;
            }
        }
        if (pendingMode != -1) {
            a.spriteVariant = pendingMode;
        }
        // Image requests work by variant. The ally variant 2 marks a UI image, variant 0 marks a
        // level image (image 13 also pulls in 15), and variant 1 marks neither. Every actor with
        // an image also requests image 16, which draw and computeActorBounds use for the ally
        // marker.
        if (a.spriteId > -1) {
            if (a.spriteVariant == 2) {
                Actor.uiRequested[a.spriteId] = true;
            } else if (a.spriteVariant == 0) {
                Actor.imageLoadRequested[a.spriteId] = true;
                if (a.spriteId == 13) {
                    imageLoadRequested[15] = true;
                }
            }
            Actor.imageLoadRequested[16] = true;
        }
        return a;
    }

    /**
     * Draws one frame: the backdrop, then the actors in drawOrder, then the tiles and the HUD.
     * markTime and accumulateTime bracket the phases for timing. drawOrder must have been filled
     * by rebuildVisibleList this frame, and screen positions are refreshed here from the current
     * scroll.
     */
    static void renderAll() {
        GameScreen.markTime();
        GameScreen.backdrop.render();
        GameScreen.accumulateTime(0);
        Unit.debugMode = true;
        GameScreen.markTime();
        // drawOrder is sorted every frame because updates move actors; after the sort, an actor
        // drawn later appears in front.
        Actor.sortByY(drawOrder, drawCount);
        for (int i = 0; i < drawCount; ++i) {
            Actor a = actors[drawOrder[i]];
            a.refreshScreenPos();
            // Kind 16 is left out while the last zone type's mode is enabled, a hero exists and
            // effects are on; its screen position has still been refreshed.
            if (GameScreen.enabledModes[GameScreen.lastZoneType] && GameScreen.hero != null && GameScreen.effectsEnabled && a.kind == 16) continue;
            a.render();
            // Kinds 5, 6, 18, 22, 23 and 30 get deferred actors redrawn over them.
            int shouldShadow = 0;
            switch (a.kind) {
                case 5:
                case 6:
                case 18:
                case 22:
                case 23:
                case 30: {
                    shouldShadow = 1;
                }
            }
            if (shouldShadow == 0) continue;
            // sharedRect holds this actor's rect for the whole inner loop, so the other actors are
            // measured into scratchRect instead.
            Actor.computeActorBounds(a, GameScreen.sharedRect);
            // Each deferred actor that does not sort before this one is drawn again, clipped to
            // its overlap with this actor, so it covers this actor only where the two meet.
            for (int j = 0; j < deferredCount; ++j) {
                Actor other = actors[deferredIndices[j]];
                // A true result from drawsAfter(a, other) means this actor belongs in front, so
                // other is not redrawn.
                if (Actor.drawsAfter(a, other)) continue;
                other.refreshScreenPos();
                Actor.computeActorBounds(other, scratchRect);
                if (!GameCanvas.rectsIntersect(scratchRect, GameScreen.sharedRect)) continue;
                // The clip is the intersection of the two rects. For other {10,20,50,60} and this
                // actor {30,0,80,40}, the clip starts at 30,20 and is 20 wide and 20 high.
                int overlapLeft = Math.max(scratchRect[0], GameScreen.sharedRect[0]);
                int overlapTop = Math.max(scratchRect[1], GameScreen.sharedRect[1]);
                int w = Math.min(scratchRect[2], GameScreen.sharedRect[2]) - overlapLeft;
                int h = Math.min(scratchRect[3], GameScreen.sharedRect[3]) - overlapTop;
                GameCanvas.setScreenClip(overlapLeft, overlapTop, w, h);
                other.render();
            }
            // The clip goes back to the full 800 by 480 screen before the next actor draws.
            GameCanvas.setScreenClip(0, 0, 800, 480);
        }
        GameScreen.drawTiles(GameCanvas.screenGraphics);
        Unit.drawHud();
        GameScreen.accumulateTime(1);
    }

    /**
     * Computes the pixel rect of the module shown by one animation frame. tileIdx selects the
     * animation through frameStart, and frameOffset selects the frame inside it, which indexes the
     * per-frame tables. The module rect is moved by the frame offset, mirrored when the actor's
     * flip bits and the frame's own flip bits differ, and then shifted by baseX, baseY. A module
     * of zero width or height gives an inverted rect, which intersects nothing and leaves min/max
     * merges unchanged.
     */
    private static void computeBounds(Sprite sprite, int[] outRect, int tileIdx, int frameOffset, int baseX, int baseY, int flags) {
        int frameIdx = sprite.frameStart[tileIdx] + frameOffset;
        int frameFlags = sprite.tileTransforms[frameIdx] & 0xF;
        int moduleIdLow = sprite.tileIdsLow[frameIdx] & 0xFF;
        int moduleOffsetX = sprite.getTileOffsetX(frameIdx);
        int moduleOffsetY = sprite.getTileOffsetY(frameIdx);
        // The module id is 10 bits: the low 8 come from tileIdsLow and the top two from bits 6
        // and 7 of the flag byte. For example, id byte 0x05 with flag byte 0xC1 gives 5 | 0x300 =
        // 773 and frame flags 1.
        int moduleId = moduleIdLow | ((sprite.tileTransforms[frameIdx] & 0xC0) << 2);
        // The frame offset counts against the frame's own flip. With offset 4 and no flip the
        // origin is -4, so a module left edge of 0 ends up at 4 after the subtraction below.
        int originX = (frameFlags & 1) != 0 ? moduleOffsetX : -moduleOffsetX;
        int originY = (frameFlags & 2) != 0 ? moduleOffsetY : -moduleOffsetY;
        outRect[0] = sprite.getFrameBoundsX(moduleId);
        outRect[1] = sprite.getFrameBoundsY(moduleId);
        outRect[2] = sprite.getSpriteWidthAt(moduleId);
        outRect[3] = sprite.getSpriteHeightAt(moduleId);
        if (outRect[2] == 0 || outRect[3] == 0) {
            outRect[0] = Integer.MAX_VALUE;
            outRect[1] = Integer.MAX_VALUE;
            outRect[2] = Integer.MIN_VALUE;
            outRect[3] = Integer.MIN_VALUE;
            return;
        }
        outRect[0] = outRect[0] - originX;
        outRect[1] = outRect[1] - originY;
        // From here on [2] and [3] hold the right and bottom edges instead of width and height.
        outRect[2] = outRect[2] + outRect[0];
        outRect[3] = outRect[3] + outRect[1];
        // Two flips cancel each other: an actor flip over a flipped frame XORs to no mirroring.
        int combined = flags ^ frameFlags;
        // A horizontal mirror reflects about x = 0, so left 2 and right 10 become left -10 and
        // right -2.
        if ((combined & 1) != 0) {
            int tmp = outRect[0];
            outRect[0] = -outRect[2];
            outRect[2] = -tmp;
        }
        if ((combined & 2) != 0) {
            int tmp = outRect[1];
            outRect[1] = -outRect[3];
            outRect[3] = -tmp;
        }
        outRect[0] = outRect[0] + baseX;
        outRect[1] = outRect[1] + baseY;
        outRect[2] = outRect[2] + baseX;
        outRect[3] = outRect[3] + baseY;
    }

    /**
     * Launches a kind 35 projectile from src toward (tx, ty). Kind 6 sources and a negative arrivalAnim
     * produce none. The projectile's params become: [2],[3] the target, [4],[5] the per-update X
     * and Y step, [6] arrivalAnim (read as the spawn animation on arrival), and [7] the target's instance
     * id.
     */
    static void fireProjectile(Actor src, Actor tgt, int tx, int ty, int arrivalAnim) {
        // Directions above 4 fold onto 8 - dir with a horizontal mirror, and one is added to get
        // the animation index. Direction 6 plays animation 3 mirrored, and direction 2 plays
        // animation 3 unmirrored.
        int mirror = 0;
        int dir = src.direction;
        if (dir > 4) {
            dir = 8 - dir;
            mirror = 1;
        }
        ++dir;
        Sprite effectSprite = GameScreen.sprites[11];
        SoundManager eff = new SoundManager(effectSprite, 0, 0);
        eff.play(dir, -1, true);
        eff.flags = mirror;
        int noProjectile = 0;
        // A kind 6 source aims 32 pixels higher, and the -1 marker then ends the method once the
        // start point is computed.
        if (src.kind == 6) {
            ty -= GameCanvas.toFixed(32);
            noProjectile = -1;
        }
        // The start point is the source position plus the top-left of its current frame rect,
        // converted from pixels to fixed point. src.sprite must not be null, and sharedRect is
        // overwritten.
        Actor.spriteBounds(src.sprite, GameScreen.sharedRect);
        int srcX = src.posX;
        int srcY = src.posY;
        int ex = srcX + ((GameScreen.sharedRect[0] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[0])));
        int ey = srcY + ((GameScreen.sharedRect[1] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[1])));
        if (arrivalAnim < 0 || noProjectile == -1) {
            return;
        }
        int ang = GameCanvas.angleBetween(tx - ex, ty - ey);
        // The speed is drawn from 10000 to 20000 fixed-point units and split into X and Y steps
        // along the angle. update adds one step per call, without scaling by frameDelta.
        int speed = GameCanvas.randomRange(10000, 20000);
        int stepX = GameScreen.scaleByCosine(speed, ang);
        int stepY = GameScreen.scaleBySine(speed, ang);
        // This is the kind 35 record: pixel start position, then target, steps and arrivalAnim in
        // [6] to [10], which setupFromData copies into params[2] to [6].
        Actor proj = Actor.createActor(new int[]{35, 0, (ex < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(ex)), (ey < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(ey)), 8, 0, tx, ty, stepX, stepY, arrivalAnim});
        // The sprite is set before initialize because initialize builds none for kind 35; it only
        // stores the start point and enters state 0.
        proj.sprite = eff;
        proj.initialize();
        if (tgt != null) {
            proj.params[7] = tgt.instanceId;
        }
        // A target under 50 pixels away gets a finished projectile. It is not drawn, but it still
        // moves each update and spawns its arrival effect in onStateChange.
        int pixelDistance = GameScreen.approxDistance((tx - ex < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(tx - ex)), (ty - ey < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(ty - ey)));
        if (pixelDistance < 50) {
            proj.finished = true;
        }
    }

    /**
     * Merges the frame rect in screen pixels with the ally marker rect from image 16. An actor
     * without a sprite leaves out untouched, so out keeps whatever it held before.
     */
    private static void computeActorBounds(Actor actor, int[] out) {
        if (actor.sprite != null) {
            Actor.computeBounds(actor.getImage(), out, actor.frame, actor.sprite.getFrameIndex(), actor.screenX, actor.screenY, actor.flags);
            // The marker rect is measured into a new array on each call. When the frame module is
            // empty, the inverted rect from computeBounds makes the merge take the marker alone.
            if (actor.isAlly()) {
                int[] markerRect = new int[4];
                Actor.imageCache[16].measureRegion(markerRect, 2, actor.screenX, actor.screenY, 0);
                out[0] = Math.min(out[0], markerRect[0]);
                out[1] = Math.min(out[1], markerRect[1]);
                out[2] = Math.max(out[2], markerRect[2]);
                out[3] = Math.max(out[3], markerRect[3]);
            }
        }
    }

    /**
     * Positions, draws and advances a sprite in one step, so the sprite animates by frameDelta
     * each time it is drawn. A null sprite is ignored.
     */
    static void placeSprite(SoundManager spr, int px, int py) {
        if (spr != null) {
            spr.setPosition(px, py);
            spr.render();
            spr.advance(GameCanvas.frameDelta);
        }
    }

    private static void sortByY(short[] indices, int count) {
        // Bubble sort that moves an entry later whenever drawsAfter says it draws after its
        // neighbour. It stops after a pass with no swaps, and equal entries never swap.
        for (int i = 0; i < count - 1; ++i) {
            boolean sorted = true;
            for (int j = 0; j < count - 1 - i; ++j) {
                short first = indices[j];
                short second = indices[j + 1];
                if (!Actor.drawsAfter(actors[first], actors[second])) continue;
                indices[j] = second;
                indices[j + 1] = first;
                sorted = false;
            }
            if (sorted) break;
        }
    }

    /**
     * True for the kinds that createOfType builds as Unit, so a cast to Unit is valid for them.
     */
    static boolean isUnitKind(Actor a) {
        return Actor.isActiveType(a.kind);
    }

    /**
     * Tests the world-space bounds against GameScreen.viewRect, the same rect rebuildVisibleList
     * grows for its view tests.
     */
    static boolean overlapsView(Actor a, int camX, int camY) {
        // The view rect is first copied into the shared scratchRect, overwriting any rect a caller
        // kept there. a.bounds is used as last refreshed; this method does not rebuild it when
        // dirty is set.
        scratchRect[0] = GameScreen.viewRect[0];
        scratchRect[1] = GameScreen.viewRect[1];
        scratchRect[2] = GameScreen.viewRect[2];
        scratchRect[3] = GameScreen.viewRect[3];
        return GameCanvas.rectsIntersect(a.bounds, scratchRect);
    }

    /**
     * Defines the draw order: higher depth draws later, then larger Y, then larger X. Two actors
     * equal in all three never swap in sortByY.
     */
    private static boolean drawsAfter(Actor a, Actor b) {
        return a.depth > b.depth || a.depth == b.depth && a.posY > b.posY || a.depth == b.depth && a.posY == b.posY && a.posX > b.posX;
    }

    /**
     * Returns the shared scratchPos array, so the next call overwrites the result. Callers must
     * copy the two values out at once, as refreshScreenPos does.
     */
    static int[] screenPos(int px, int py) {
        scratchPos[0] = (px < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(px)) - SoundManager.getScrollX(1);
        scratchPos[1] = (py < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(py)) - SoundManager.getScrollY(1);
        return scratchPos;
    }

    /**
     * Returns a fixed-point world rect of one frame rect of the current sprite frame, honouring
     * flip bits 0 to 2. The frame argument is passed to getSequenceFrameRect to pick the rect. An
     * empty rect becomes all zeros. Without an image or sprite, outArr comes back unchanged, or as
     * a new zeroed array when it was null.
     */
    private int[] toWorldRect(int frame, int[] outArr) {
        int[] outMap = outArr;
        if (outMap == null) {
            outMap = new int[4];
        }
        TileMap img = getImage();
        if (img != null && sprite != null) {
            img.getSequenceFrameRect(sprite.getSequenceId(), sprite.getFrameIndex(), frame, outMap, sprite.flags & 7, true);
            if (outMap[2] == 0 || outMap[3] == 0) {
                outMap[0] = 0;
                outMap[1] = 0;
                outMap[2] = 0;
                outMap[3] = 0;
            } else {
                // Converts pixels to fixed point, magnitude first with the sign given back. [2]
                // and [3] become the right and bottom edges by adding the converted left and top.
                outMap[0] = (outMap[0] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(outMap[0])) + posX;
                outMap[1] = (outMap[1] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(outMap[1])) + posY;
                outMap[2] = (outMap[2] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(outMap[2])) + outMap[0];
                outMap[3] = (outMap[3] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(outMap[3])) + outMap[1];
            }
        }
        return outMap;
    }

    /**
     * Returns the pixel rect of the sprite's current frame relative to its position; spr must not
     * be null. When there is no current frame (id -1), dst is returned unchanged. A horizontal
     * flip moves the left edge right by the width, and a vertical flip moves the top down by the
     * height, while [2] and [3] stay width and height.
     */
    static int[] spriteBounds(SoundManager spr, int[] dst) {
        int[] result = dst;
        if (dst == null) {
            result = new int[4];
        }
        if (spr.getCurrentFrameId() != -1) {
            spr.getFrames().getFrameRect(spr.getCurrentFrameId(), 0, result, spr.flags);
            if ((spr.flags & 1) != 0) {
                result[0] = result[0] + result[2];
            }
            if ((spr.flags & 2) != 0) {
                result[1] = result[1] + result[3];
            }
        }
        return result;
    }

    /**
     * Builds a Unit for every kind that isActiveType accepts and a plain Actor for the rest.
     */
    private static Actor createOfType(int kind) {
        return Actor.isActiveType(kind) ? new Unit() : new Actor();
    }

    /**
     * One pass over all 1200 slots that prepares actors after creation. It builds sprites through
     * initialize and computes both bounds. It also attaches overlays to actors carrying 0x80000
     * and marks single-frame kind 2 actors for deferred drawing.
     */
    static void updateAll() {
        Actor a;
        for (int i = 0; i < 1200; ++i) {
            if ((a = actors[i]) == null) continue;
            // initialize runs again for every actor in the pool, so a kind 35 projectile present
            // here has its start point and state reset.
            a.initialize();
            a.refreshBounds();
            a.refreshCachedBounds();
            if (a.hasFlag(0x80000)) {
                Actor.attachOverlay(a);
            }
            int deferToBackground = 0;
            switch (a.kind) {
                case 2: {
                    // Only a kind 2 actor with one animation frame and without flag 0x8000000 (set
                    // from data[17]) is deferred. rebuildVisibleList then lists it in
                    // deferredIndices instead of drawOrder.
                    deferToBackground = !a.hasFlag(0x8000000) && a.sprite != null && a.sprite.getFrameCount() == 1 ? 1 : 0;
                }
            }
            if (deferToBackground == 0) continue;
            a.addFlag(0x4000000);
        }
    }

    /**
     * Spawns three-spark bursts at column col and rows baseRow - halfSpan to baseRow + halfSpan in
     * steps of step, all with life Integer.MAX_VALUE. col and baseRow are fixed-point. halfSpan 10
     * with step 5 gives offsets -10, -5, 0, 5 and 10: five bursts, fifteen sparks. step must be
     * positive or the loop does not end.
     */
    static void spawnRow(int col, int baseRow, int halfSpan, int step) {
        for (int r = -halfSpan; r <= halfSpan; r += step) {
            Actor.spawnBurst(3, col, baseRow + r, Integer.MAX_VALUE);
        }
    }

    /**
     * For highlighted actors this draws with highlightImage, which shares UI image 0's data but
     * uses palette 1, then restores getImage(). loadUiImage(0) must have run first.
     */
    static void renderHighlighted(Actor a) {
        boolean useHighlight = Actor.isHighlighted(a);
        Sprite savedRenderer = a.getImage();
        if (useHighlight) {
            // Swapping frames on the sprite changes the palette without a second animation object.
            // a.sprite must not be null.
            a.sprite.frames = Actor.highlightImage;
        }
        a.sprite.render();
        if (useHighlight) {
            a.sprite.frames = savedRenderer;
        }
    }

    /**
     * applyLevelStage passes an image id, not a kind, to this test.
     */
    static boolean isMovableType(int kind) {
        switch (kind) {
            case 4:
            case 6:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 28: {
                return true;
            }
        }
        return false;
    }

    static boolean isHighlighted(Actor a) {
        switch (a.kind) {
            case 2: {
                // GameScreen.hero must not be null when a kind 2 actor uses image 7.
                return a.spriteId == 7 && GameScreen.hero.params[34] == 0;
            }
            case 5: {
                return a.params[34] == 1;
            }
        }
        return false;
    }

    /**
     * Empties the pool and drops every working list; the next createActor allocates them again.
     * Image caches are left alone.
     */
    static void clearAll() {
        for (int i = 0; i < 1200; ++i) {
            if (actors[i] == null) continue;
            actors[i] = null;
        }
        actorCount = 0;
        actors = null;
        visibleIndices = null;
        drawOrder = null;
        triggerIndices = null;
        deferredIndices = null;
    }

    /**
     * Spawns count kind -8 sparks scattered up to 15 pixels around a fixed-point point. life
     * becomes params[1], the spark's countdown, and -1 picks 10 to 30 per spark. For a point at
     * pixel 100,200, each spark lands within 85..115 across and 185..215 down.
     */
    static void spawnBurst(int count, int px, int py, int life) {
        int ox = (px < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(px));
        int oy = (py < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(py));
        // One record is reused for every spark. setupFromData copies what it needs into a new
        // params array, so changing the record between calls does not affect earlier sparks.
        int[] sparkData = new int[]{-8, 0, 0, 0, 2, 0, 0};
        for (int i = 0; i < count; ++i) {
            sparkData[2] = ox + GameScreen.randomInclusive(-15, 15);
            sparkData[3] = oy + GameScreen.randomInclusive(-15, 15);
            sparkData[6] = life == -1 ? GameScreen.randomInclusive(10, 30) : life;
            Actor sp = Actor.createActor(sparkData);
            sp.initialize();
        }
    }

    /**
     * Gives an actor a looping overlay from sprite set 7, animation 8 or 9 at even odds, plus a
     * first trigger delay of 10 to 40 updates. Setting updateEnabled puts a kind 2 actor back on
     * the update list. An actor that already has an overlay is left alone, so repeated spreads do
     * not restart its timer.
     */
    private static void attachOverlay(Actor a) {
        if (a.overlay == null) {
            a.overlay = new SoundManager(GameScreen.sprites[7], 0, 0);
            a.overlay.play(GameCanvas.randomRange(0, 100) < 50 ? 8 : 9, -1, true);
            a.delayTimer = GameScreen.randomInclusive(10, 40);
            a.flags |= 0x80000;
            a.updateEnabled = true;
        }
    }

    /**
     * Kinds -11, -10, -8, 2, 3, 35 and 44 and the free marker -1 are plain actors. Every other
     * value, unknown ones included, counts as active.
     */
    private static boolean isActiveType(int kind) {
        switch (kind) {
            case -11:
            case -10:
            case -8:
            case -1:
            case 2:
            case 3:
            case 35:
            case 44: {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs in two phases each frame. First every used slot is culled and sorted into the lists.
     * Then each listed actor updates in slot order, and overlay actors test their trigger
     * neighbours. visibleIndices and triggerIndices are filled in slot order; renderAll sorts
     * drawOrder later.
     */
    static void rebuildVisibleList() {
        GameScreen.markTime();
        Actor.visibleCount = 0;
        Actor.drawCount = 0;
        triggerCount = 0;
        deferredCount = 0;
        // Both rects are fixed-point world rects rebuilt from viewRect on each call.
        int[] nearRect = new int[4];
        int[] wideRect = new int[4];
        int inGame = GameScreen.isDrivingLevel() || GameScreen.isBossLevel() ? 1 : 0;
        nearRect[0] = GameScreen.viewRect[0] - marginX;
        nearRect[1] = GameScreen.viewRect[1] - marginY;
        nearRect[2] = GameScreen.viewRect[2] + marginX;
        nearRect[3] = GameScreen.viewRect[3] + marginY;
        wideRect[0] = GameScreen.viewRect[0] - farMarginX;
        wideRect[1] = GameScreen.viewRect[1] - farMarginY;
        wideRect[2] = GameScreen.viewRect[2] + farMarginX;
        wideRect[3] = GameScreen.viewRect[3] + farMarginY;
        for (int i = 0; i < actorCount; ++i) {
            Actor a = actors[i];
            if (a == null) continue;
            // A freed slot drops its sprite here, so the animation object of a reset actor lives
            // until the next rebuild.
            if (a.kind == -1) {
                a.sprite = null;
                continue;
            }
            // When isDrivingLevel or isBossLevel holds, or the actor carries 0x40000000, the view is grown
            // by 800 by 480. Otherwise it is grown by 96 on each side.
            int[] activeRect = inGame != 0 || a.hasFlag(0x40000000) ? wideRect : nearRect;
            // Bounds are rebuilt before the view test so that a move since the last frame is taken
            // into account.
            if (a.dirty) {
                a.refreshBounds();
                a.dirty = false;
            }
            // Flag Integer.MIN_VALUE keeps an actor in range wherever it is; setupFromData sets it
            // for kinds -10, -11, -8, 3 and 35. Kinds 23 and 24 are always kept as well.
            if (a.hasFlag(Integer.MIN_VALUE) || GameCanvas.rectsIntersect(a.bounds, activeRect) || a.kind == 24 || a.kind == 23) {
                // Effect kinds -10, 35, -8 and -11 are always updated while in range. Other kinds
                // are updated only while updateEnabled is set; setupFromData clears it for kind 2
                // and attachOverlay sets it again.
                if (a.kind == -10 || a.kind == 35 || a.kind == -8 || a.kind == -11 || a.updateEnabled) {
                    a.refreshCachedBounds();
                    Actor.visibleIndices[Actor.visibleCount++] = (short)i;
                }
                // Trigger targets are kinds 23 and 39 always, kinds 2 and 8 while not finished and
                // flagged 0x40000, and kinds 4, 5, 6, 18 and 22 while enabled and isFireTarget
                // holds.
                int isTrigger = 0;
                if (a.kind == 23) {
                    isTrigger = 1;
                } else if (a.kind == 39) {
                    isTrigger = 1;
                } else {
                    switch (a.kind) {
                        case 2:
                        case 8: {
                            isTrigger = !a.finished && (a.flags & 0x40000) != 0 ? 1 : 0;
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 18:
                        case 22: {
                            isTrigger = a.updateEnabled && ((Unit)a).isFireTarget() ? 1 : 0;
                            break;
                        }
                    }
                }
                if (isTrigger != 0) {
                    Actor.triggerIndices[triggerCount++] = (short)i;
                }
                // Finished actors and kind 3 still update and can be triggered, but they are
                // neither animated here nor put in the draw lists.
                if (a.finished || a.kind == 3) continue;
                if (a.sprite != null) {
                    a.sprite.advance(GameCanvas.frameDelta);
                }
                if (a.overlay != null) {
                    a.overlay.advance(GameCanvas.frameDelta);
                }
                // Deferred actors skip drawOrder. The kind 3 renderer draws them into layer 1, and
                // renderAll redraws them over shadow-casting actors.
                if (a.hasFlag(0x4000000)) {
                    Actor.deferredIndices[deferredCount++] = (short)i;
                    continue;
                }
                Actor.drawOrder[Actor.drawCount++] = (short)i;
                continue;
            }
            if (!Actor.isActiveType(a.kind)) continue;
            // Out-of-range actors of active kinds are always Unit instances, so the cast holds.
            // They get Unit.updateOutOfRange instead of an update.
            Unit.updateOutOfRange((Unit)a);
        }
        GameScreen.accumulateTime(6);
        GameScreen.actorsUpdating = true;
        // This is the update phase. Flag 0x10000000 suspends update unless 0x20000000 is also set;
        // the overlay check below runs either way.
        for (int i = 0; i < Actor.visibleCount; ++i) {
            Actor a = actors[Actor.visibleIndices[i]];
            if (!a.hasFlag(0x10000000) || a.hasFlag(0x20000000)) {
                a.update();
            }
            // delayTimer counts down to a trigger check. At zero the check runs if updateEnabled
            // is set and gameState is not 2, then the timer rerolls to 10..40, so checks recur
            // every 10 to 40 passes.
            if (a.hasFlag(0x80000)) {
                if (a.delayTimer > 0) {
                    --a.delayTimer;
                }
                if (a.updateEnabled && a.delayTimer == 0 && GameScreen.gameState != 2) {
                    // The actor's bounds, grown by 15 pixels on every side, form the reach of its
                    // overlay.
                    int pad = GameCanvas.toFixed(15);
                    System.arraycopy(a.bounds, 0, scratchRect, 0, scratchRect.length);
                    scratchRect[0] = scratchRect[0] - pad;
                    scratchRect[1] = scratchRect[1] - pad;
                    scratchRect[2] = scratchRect[2] + pad;
                    scratchRect[3] = scratchRect[3] + pad;
                    // triggerIndices was filled in phase one, so spreading reaches only targets
                    // that were in range this frame.
                    for (int j = 0; j < triggerCount; ++j) {
                        Actor t = actors[Actor.triggerIndices[j]];
                        // Kinds 5 and 39 are tested with their sprite frame rect, kind 23 with
                        // cachedBounds, and all other kinds with bounds.
                        int[] tgtBounds = null;
                        switch (t.kind) {
                            case 5: 
                            case 39: {
                                tgtBounds = t.getSpriteBounds();
                                break;
                            }
                            case 23: {
                                tgtBounds = t.cachedBounds;
                                break;
                            }
                            default: {
                                tgtBounds = t.bounds;
                            }
                        }
                        if (!GameCanvas.rectsIntersect(scratchRect, tgtBounds)) continue;
                        // The boss actor is handled by Unit.burnBoss and skips the kind switch.
                        if (t == GameScreen.bossActor) {
                            Unit.burnBoss();
                            continue;
                        }
                        switch (t.kind) {
                            case 2:
                            case 8: {
                                // Targets that already have an overlay are skipped, so each target
                                // catches once and its burst of 3 to 8 sparks plays once.
                                if (t.hasFlag(0x80000)) break;
                                Actor.spawnBurst(GameScreen.randomInclusive(3, 8), t.posX, t.posY, -1);
                                // Spreads the overlay. The target gets its own timer and
                                // updateEnabled, so it checks its own neighbours on later passes.
                                Actor.attachOverlay(t);
                                break;
                            }
                            case 4: {
                                // Only kind 4 units with params[1] equal to 6 react.
                                if (t.params[1] != 6) break;
                                ((Unit)t).burnOut();
                                break;
                            }
                            case 39: {
                                // Kind 39 reacts once. Setting finished and clearing updateEnabled
                                // makes this guard fail from then on.
                                if (!t.updateEnabled || t.finished || t.spriteId != 19 || t.getSpriteIndex() != 18) break;
                                t.finished = true;
                                t.updateEnabled = false;
                                ((Unit)t).moveTo(t.posX, t.posY, 1);
                            }
                        }
                    }
                }
                // The timer is rerolled only after it reaches zero, even when the check was
                // skipped because of updateEnabled or gameState. A timer of 1 counts down to 0,
                // runs the check and gets 10 to 40 again in the same pass.
                if (a.delayTimer != 0) continue;
                a.delayTimer = GameScreen.randomInclusive(10, 40);
            }
        }
        GameScreen.actorsUpdating = false;
        Unit.tickTimers();
        GameScreen.accumulateTime(5);
    }

    /**
     * Loads a level image once it has been requested and is not yet loaded, then applies palette
     * operations chosen by image id. When loadSprite returns null, imageLoaded stays false, so a
     * later call tries again.
     */
    static void loadImage(int idx) {
        if (!Actor.imageLoadRequested[idx] || Actor.imageLoaded[idx]) {
            return;
        }
        Actor.imageCache[idx] = GameScreen.loadSprite(idx, false);
        GameScreen.resetCache();
        if (Actor.imageCache[idx] == null) {
            return;
        }
        // Image 2 gets three operations of its own and then runs on into the shared block, because
        // its case has no break.
        switch (idx) {
            case 2: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 7239310, 130);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 5919619, 160);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 4606048, 160);
            }
            case 0: 
            case 1: 
            case 6: 
            case 12: 
            case 15: 
            case 17: 
            case 18: 
            case 19: 
            case 21: 
            case 22: 
            case 24: 
            case 26: 
            case 27: 
            case 28: {
                // In the shared block the same operation is applied to every palette of the image.
                for (int i = 0; i < Actor.imageCache[idx].paletteCount; ++i) {
                    GameScreen.applySpriteOp(Actor.imageCache[idx], i, 2, 0, 148);
                }
                if (idx != 6) break;
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 16662023, 80);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 16737809, 50);
                break;
            }
            case 11: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 14200976, 60);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 12165491, 60);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 16579836, 150);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 1, 2, 14200976, 60);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 1, 2, 12165491, 60);
                break;
            }
            case 13: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 5985356, 210);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 6248051, 180);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 7498889, 160);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 8815002, 220);
                break;
            }
            case 3: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 0xFFFFFF, 127);
                break;
            }
            case 10: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 0, -1, 148);
                break;
            }
            case 23: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 2, 0, 148);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 2, 3, 0, 85);
                break;
            }
            case 31: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 1, 0, -1, 76);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 2, 0, -1, 153);
                break;
            }
            case 16: 
            case 20: 
            case 29: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 1, -1, -1);
                break;
            }
            case 32: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 0, 1, -1, -1);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 1, 3, 0, 80);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 2, 3, 0, 60);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 3, 3, 0, 40);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 4, 3, 0, 20);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 5, 3, 0, 50);
                break;
            }
            case 33: {
                GameScreen.applySpriteOp(Actor.imageCache[idx], 1, 3, -1, 80);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 2, 3, -1, 60);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 3, 3, -1, 40);
                GameScreen.applySpriteOp(Actor.imageCache[idx], 4, 3, -1, 20);
            }
        }
        // The image is marked loaded only after all operations, and later calls return at the
        // first check.
        Actor.imageLoaded[idx] = true;
    }

    /**
     * UI images 2, 3 and 5 load compressed. setPaletteIndex(1) runs on every call, whether or not
     * anything was loaded.
     */
    static void loadUiImage(int idx) {
        // Loads a requested UI image once; later calls skip the load.
        if (Actor.uiRequested[idx] && !Actor.uiLoaded[idx]) {
            boolean compressed = idx == 3 || idx == 5 || idx == 2;
            Actor.uiImages[idx] = GameScreen.loadSprite(idx, compressed);
            // Only UI image 0 gets the module remap from byte resource 1 and the highlight copy.
            if (idx == 0) {
                Actor.uiImages[idx].loadModuleRemap(1, GameCanvas.loadBytes(1));
                // highlightImage is a second load of UI image 0 whose tables are then shared by
                // reference with uiImages[0]. Only its palette images differ, and slots 0..2 take
                // the source's 3..5, so the source needs at least six.
                Actor.highlightImage = GameScreen.loadSprite(idx, compressed);
                TileMap src = Actor.uiImages[idx];
                TileMap dst = Actor.highlightImage;
                dst.moduleCount = src.moduleCount;
                dst.frameTypes = src.frameTypes;
                dst.originXs = src.originXs;
                dst.originYs = src.originYs;
                dst.spriteWidths = src.spriteWidths;
                dst.tileHeights = src.tileHeights;
                dst.moduleColors = src.moduleColors;
                dst.disposeFlags = src.disposeFlags;
                dst.paletteCount = src.paletteCount;
                dst.cellPartCounts = src.cellPartCounts;
                dst.cellTileIndex = src.cellTileIndex;
                dst.frameRectStarts = src.frameRectStarts;
                dst.frameRectBytes = src.frameRectBytes;
                dst.frameRectShorts = src.frameRectShorts;
                dst.cellAttrs = src.cellAttrs;
                dst.tileDx = src.tileDx;
                dst.tileDy = src.tileDy;
                dst.animFrameCounts = src.animFrameCounts;
                dst.frameStart = src.frameStart;
                dst.animFrameDurations = src.animFrameDurations;
                dst.tileOffsetX = src.tileOffsetX;
                dst.tileOffsetY = src.tileOffsetY;
                dst.tileTransforms = src.tileTransforms;
                dst.frameBoundsBytes = src.frameBoundsBytes;
                dst.frameBoundsShorts = src.frameBoundsShorts;
                dst.tileIdsLow = src.tileIdsLow;
                dst.compressionType = src.compressionType;
                dst.pixelData = src.pixelData;
                dst.sourceImages = src.sourceImages;
                if (dst.frameImages != null) {
                    for (int j = 0; j < 3; ++j) {
                        dst.frameImages[j] = src.frameImages[j + 3];
                    }
                }
                Actor.highlightImage.setCurrentPalette(1);
            }
            // When bloodEnabled is off, the two listed colours in palette 0 of the loaded image
            // are replaced by 0.
            if (!GameScreen.bloodEnabled) {
                GameScreen.replaceColor(Actor.uiImages[idx], 0, 15211552, 0);
                GameScreen.replaceColor(Actor.uiImages[idx], 0, 9897735, 0);
            }
            Actor.uiLoaded[idx] = true;
        }
        GameScreen.setPaletteIndex(1);
    }

    /**
     * Allocates new tables for 35 level images and 6 UI images, with nothing loaded, and requests
     * images 0, 3 and 33, which loadCommon then loads. It must run before createActor marks any
     * request.
     */
    static void initCaches() {
        Actor.imageCache = new Sprite[35];
        Actor.imageLoadRequested = new boolean[35];
        Actor.imageLoaded = new boolean[35];
        Actor.uiImages = new Sprite[6];
        Actor.uiRequested = new boolean[6];
        Actor.uiLoaded = new boolean[6];
        Actor.imageLoadRequested[0] = true;
        Actor.imageLoadRequested[3] = true;
        Actor.imageLoadRequested[33] = true;
    }

    /**
     * Last loading stage: loads the images every level uses (those initCaches requests up front)
     * that are not loaded yet; image 3 then gives the effect animations.
     */
    static void loadCommon() {
        Actor.loadImage(0);
        Actor.loadImage(3);
        Actor.loadImage(33);
    }

    /**
     * Clears and drops every cached image and the request tables. initCaches must run again before
     * loadImage, loadUiImage or any createActor with an image id, since they use the tables nulled
     * here.
     */
    static void releaseCaches() {
        int i;
        if (Actor.uiImages != null) {
            for (i = 0; i < 6; ++i) {
                if (Actor.uiImages[i] != null) {
                    Actor.uiImages[i].clearAllData();
                }
                Actor.uiImages[i] = null;
            }
        }
        Actor.uiRequested = null;
        Actor.uiLoaded = null;
        if (Actor.imageCache != null) {
            for (i = 0; i < 35; ++i) {
                if (Actor.imageCache[i] != null) {
                    Actor.imageCache[i].clearAllData();
                }
                Actor.imageCache[i] = null;
            }
        }
        Actor.highlightImage = null;
        Actor.imageLoadRequested = null;
        Actor.imageLoaded = null;
    }

    /**
     * State 1 ends a kind 35 projectile: a kind -10 effect using image 3 and animation params[6]
     * is spawned where it stopped, then the slot is freed. A negative params[6] spawns nothing,
     * and 2 needs bloodEnabled plus a worker found by instance id params[7]. params[7] is 0 when no
     * target was given, and the lookup returns the first slot with that id, freed slots included.
     */
    private void onStateChange(int newState) {
        switch (newState) {
            case 1: {
                int tx = posX;
                int ty = posY;
                int arrivalAnimId = params[6];
                // A negative animation spawns nothing, and animation 2 also needs bloodEnabled.
                if (arrivalAnimId >= 0 && (GameScreen.bloodEnabled || arrivalAnimId != 2)) {
                    Actor t = Actor.findByInstanceId(this.params[7]);
                    if (arrivalAnimId != 2 || t != null && Unit.isRegularEnemy(t.kind)) {
                        Actor b = Actor.spawn(1, 3, arrivalAnimId, tx, ty);
                        if (t != null) {
                            // A depth one above the target draws the effect in front of it.
                            b.depth = t.depth + 1;
                        }
                    }
                }
                // reset frees the slot but keeps the object, so the state write below still runs
                // on it.
                this.reset();
                break;
            }
        }
        // currentState changes even after state 1 has freed the slot.
        currentState = newState;
    }

    /**
     * fillBounds writes into the existing array, so a cachedBounds that shares it stays in step.
     */
    private void refreshBounds() {
        bounds = this.fillBounds(bounds);
    }

    final int getSpriteIndex() {
        return sprite == null ? -1 : sprite.getSequenceId();
    }

    /**
     * With levelSpriteStage 1 or 2, the listed image ids move to stage 1 or 2, and the returned layer
     * bits become 2 or 4 (1 << stage).
     */
    final int applyLevelStage(int flags) {
        switch (GameScreen.levelSpriteStage) {
            case 1: {
                if (!Actor.isMovableType(spriteId)) break;
                // The value passed in is replaced rather than combined, so any layer bits built
                // from data[14] are dropped.
                flags = 2;
                stage = 1;
                break;
            }
            case 2: {
                boolean major = false;
                switch (spriteId) {
                    case 4: 
                    case 17: 
                    case 18: 
                    case 19: {
                        major = true;
                    }
                }
                if (!major) break;
                flags = 4;
                stage = 2;
            }
        }
        return flags;
    }

    /**
     * Reads the kind-specific part of a spawn record; kinds not handled here keep the defaults
     * from createActor. It returns 1 for most kinds, and for -10 and 2 the layer bits passed
     * through applyLevelStage. this.flags is set separately.
     */
    int setupFromData(int[] data) {
        int flags = 1;
        switch (kind) {
            // Record layout for kinds -10 and 2: [5] render flags (kept in params[0]), [6] image
            // id, [7] start animation, [8] 0 for finished, [9] depth offset from 10, [10]
            // params[1]. Optional fields follow: [11] link id, [12] params[2], [13] params[3],
            // [14] stage, [15] params[6], [16] params[9], and [17], where a positive value sets
            // flag 0x8000000.
            case -10:
            case 2: {
                flags = 0;
                spriteId = data[6];
                depth = 10 + data[9];
                if (data[8] == 0) {
                    this.finished = true;
                }
                frame = data[7];
                // Kind -10 plays its animation once and is freed when it ends, while kind 2 loops.
                playCount = kind == -10 ? 1 : -1;
                params = new int[10];
                params[1] = data[10];
                params[0] = data[5];
                if (data.length > 11) {
                    this.linkId = data[11];
                    // params[4] is 1 when a link id is given and 0 when data[11] is -1.
                    params[4] = data[11] == -1 ? 0 : 1;
                }
                if (data.length > 12) {
                    params[2] = data[12];
                }
                if (data.length > 13) {
                    params[3] = data[13];
                }
                if (data.length > 14) {
                    stage = data[14];
                    // Stage 2, for example, adds 4 to the value returned.
                    flags |= 1 << stage;
                }
                if (data.length > 15) {
                    params[6] = data[15];
                }
                if (data.length > 16) {
                    params[9] = data[16];
                }
                flags = this.applyLevelStage(flags);
                // The render flags come from data[5] through params[0] and replace the value built
                // above.
                this.flags = params[0];
                if (kind == -10) {
                    this.flags |= Integer.MIN_VALUE;
                }
                if (data.length > 17 && data[17] > 0) {
                    addFlag(0x8000000);
                }
                // Kind 2 then stays off the update list until attachOverlay sets updateEnabled,
                // while kind -10 is listed anyway as an effect kind.
                updateEnabled = false;
                break;
            }
            // Projectile layout: [6],[7] the fixed-point target, [8],[9] the per-update step, [10]
            // the arrival animation.
            case 35: {
                this.params = new int[8];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.flags |= Integer.MIN_VALUE;
                break;
            }
            case 44: {
                this.spriteId = 13;
                this.spriteVariant = 1;
                this.flags = data[5];
                this.frame = data[6];
                this.playCount = -1;
                // A zero or negative data[7] keeps the actor out of the draw lists.
                this.finished = data[7] <= 0;
                this.params = new int[1];
                break;
            }
            // A spark gets depth 10 on boss levels and 21 elsewhere, image 7 variant 1, start
            // animation 3 or 1 at even odds, and params[1] as a countdown from data[6].
            case -8: {
                this.depth = GameScreen.isBossLevel() ? 10 : 21;
                this.spriteId = 7;
                this.spriteVariant = 1;
                this.frame = GameCanvas.randomRange(0, 100) < 50 ? 3 : 1;
                this.playCount = 1;
                this.params = new int[2];
                this.params[1] = data[6];
                // 0x80080000 is Integer.MIN_VALUE plus 0x80000. It keeps a spark always in range
                // and makes it run the overlay trigger check, so sparks also spread overlays to
                // nearby targets.
                this.flags |= 0x80080000;
                break;
            }
            // Kind 3 draws at depth -1 and stays listed wherever it is.
            case 3: {
                this.depth = -1;
                this.flags |= Integer.MIN_VALUE;
                break;
            }
            // Kind -11 uses image 33 variant 0, flags from data[5], start animation data[6] played
            // once, and depth 10 plus data[7].
            case -11: {
                this.spriteId = 33;
                this.spriteVariant = 0;
                this.flags = data[5] | Integer.MIN_VALUE;
                this.frame = data[6];
                this.playCount = 1;
                this.depth = 10 + data[7];
            }
        }
        return flags;
    }

    /**
     * May return null; createSprite checks for that before using the image.
     */
    final Sprite getImage() {
        return GameScreen.lookupSprite(spriteId, spriteVariant);
    }

    final void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    final void setFrameAndApply(int frame, int timesToPlay) {
        this.setFrame(frame, timesToPlay, false);
    }

    void onScriptEvent(int scriptEvent, int arg1, int arg2) {
    }

    final void moveToward(int tx, int ty, int spdX, int spdY) {
        int dx = tx - posX;
        int dy = ty - posY;
        int maxX = spdX * GameCanvas.frameDelta >> 10;
        int maxY = spdY * GameCanvas.frameDelta >> 10;
        int mx = GameCanvas.abs(dx) > maxX ? (dx < 0 ? -1 : 1) * maxX : dx;
        int my = GameCanvas.abs(dy) > maxY ? (dy < 0 ? -1 : 1) * maxY : dy;
        this.setPosX(posX + mx);
        this.setPosY(posY + my);
    }

    /**
     * Without a sprite nothing changes, frame and playCount included. dirty is set because the frame
     * decides the bounds.
     */
    final void setFrame(int frame, int timesToPlay, boolean forceRestart) {
        if (sprite != null) {
            this.frame = frame;
            this.playCount = timesToPlay;
            dirty = true;
            sprite.play(this.frame, this.playCount, forceRestart);
        }
    }

    final void moveSpriteRelativeTo(Actor b) {
        if (b != null) {
            GameCanvas.angleBetween((b.posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(b.posX)) - (posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(posX)), (b.posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(b.posY)) - (posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(posY)));
        }
    }

    /**
     * Draws frame 2 of image 16 at the screen position. Image 16 must be loaded; createActor
     * requests it for any actor with an image.
     */
    final void draw(Graphics g) {
        Actor.imageCache[16].drawFrame(g, 2, screenX, screenY, 0);
    }

    /**
     * Uses bounds as last refreshed.
     */
    final boolean isVisibleNow() {
        return Actor.overlapsView(this, 0, 0);
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Returns a new array on each call; for kinds 4, 21 and 43 it also overwrites sharedRect.
     */
    final int[] getBounds() {
        return fillBounds(null);
    }

    /**
     * Writes a world-space rect into dst, or into a new array when dst is null. Kinds 4 and 21 use
     * params[2],[3] as width and height from posX/posY. Kind 43 uses params[2],[3] as the offset
     * and [4],[5] as the size. Negative sizes clamp to 0, so params[2] of -5 gives width 0.
     * GameScreen.sharedRect serves as scratch, so whatever a caller kept there is overwritten.
     */
    final int[] fillBounds(int[] dst) {
        int[] result = dst;
        if (result == null) {
            result = new int[4];
        }
        switch (kind) {
            case 4:
            case 21:
            case 43: {
                // sharedRect holds the offset and size in pixels. Kinds 4 and 21 keep offset 0, so
                // their rect starts at the position.
                GameScreen.sharedRect[3] = 0;
                GameScreen.sharedRect[2] = 0;
                GameScreen.sharedRect[1] = 0;
                GameScreen.sharedRect[0] = 0;
                switch (kind) {
                    case 4: {
                        GameScreen.sharedRect[2] = params[2];
                        GameScreen.sharedRect[3] = params[3];
                        break;
                    }
                    case 21: {
                        GameScreen.sharedRect[2] = params[2];
                        GameScreen.sharedRect[3] = params[3];
                        break;
                    }
                    case 43: {
                        GameScreen.sharedRect[0] = params[2];
                        GameScreen.sharedRect[1] = params[3];
                        GameScreen.sharedRect[2] = params[4];
                        GameScreen.sharedRect[3] = params[5];
                    }
                }
                if (GameScreen.sharedRect[3] < 0) {
                    GameScreen.sharedRect[3] = 0;
                }
                if (GameScreen.sharedRect[2] < 0) {
                    GameScreen.sharedRect[2] = 0;
                }
                result[0] = posX + ((GameScreen.sharedRect[0] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[0])));
                result[1] = posY + ((GameScreen.sharedRect[1] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[1])));
                result[2] = result[0] + ((GameScreen.sharedRect[2] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[2])));
                result[3] = result[1] + ((GameScreen.sharedRect[3] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(GameScreen.sharedRect[3])));
                break;
            }
            default: {
                // Without a sprite, dst comes back unchanged.
                if (sprite == null) break;
                // Base 0,0 gives a rect around the actor's origin with its flips applied. Each
                // edge is then converted to fixed point and shifted by the position.
                Actor.computeBounds(this.getImage(), result, frame, sprite.getFrameIndex(), 0, 0, flags);
                result[0] = ((result[0] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(result[0]))) + posX;
                result[1] = ((result[1] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(result[1]))) + posY;
                result[2] = ((result[2] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(result[2]))) + posX;
                result[3] = ((result[3] < 0 ? -1 : 1) * GameCanvas.toFixed(Math.abs(result[3]))) + posY;
            }
        }
        return result;
    }

    final void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * Copies the flags onto the sprite on every draw so that flips take effect. The overlay sits
     * moduleHeight above the position (half that for kind 36), and kind 40 never draws it.
     */
    final void syncPosition(int x, int y) {
        if (sprite != null) {
            // Activates the actor's layer on the image before the draw, so stage selects the
            // layer.
            sprite.getFrames().setLayerActive(stage);
            sprite.flags = flags;
            sprite.setPosition(x, y);
            sprite.render();
        }
        if (overlay != null) {
            switch (kind) {
                case 40: {
                    break;
                }
                default: {
                    if (kind == 36) {
                        overlay.setPosition(x, y - moduleHeight / 2);
                    } else {
                        overlay.setPosition(x, y - moduleHeight);
                    }
                    overlay.render();
                }
            }
        }
    }

    /**
     * True only for ally-variant kind 5 and 6 actors, and false for any actor while paused.
     */
    final boolean isSelectable() {
        return !GameScreen.paused && spriteVariant == 2 && (kind == 5 || kind == 6);
    }

    final int[] getSpriteBounds() {
        return this.toWorldRect(0, null);
    }

    /**
     * sprite must not be null.
     */
    final void setSpriteDirection(int dir) {
        sprite.setDirection(dir);
    }

    /**
     * dirty is set only on a real change, so an unchanged position does not force a bounds
     * rebuild.
     */
    final void setPosition(int px, int py) {
        if (px != posX || py != posY) {
            dirty = true;
            posX = px;
            posY = py;
        }
    }

    /**
     * True with no sprite, no sequence or a played-out animation, so an effect without a sprite is
     * freed on its first update.
     */
    final boolean isFinished() {
        return sprite == null || sprite.getSequenceId() == -1 || sprite.isFinished();
    }

    final boolean isAlly() {
        return spriteVariant == 2;
    }

    /**
     * Frees the slot by setting kind -1. instanceId and sprite remain until rebuildVisibleList or
     * createActor handle the slot, so findByInstanceId can still match it.
     */
    final void reset() {
        this.kind = -1;
        checkpointKept = false;
    }

    /** Links this actor to other (script opcode 73). */
    final void attach(Actor other) {
        linkId = other.instanceId;
    }

    /**
     * Kinds 6, 18 and 22 need a positive linkId; kinds 12, 23, 24 and 28 always return true; kind
     * 31 needs a positive params[3]; kind 20 must be outside state 3; kind 27 must be in state 0.
     * All other kinds return false.
     */
    public final boolean hasPendingAction() {
        switch (this.kind) {
            case 6: 
            case 18: 
            case 22: {
                return linkId > 0;
            }
            case 23: {
                return true;
            }
            case 31: {
                return this.params[3] > 0;
            }
            case 28: {
                return true;
            }
            case 24: {
                return true;
            }
            case 12: {
                return true;
            }
            case 20: {
                return currentState != 3;
            }
            case 27: {
                return currentState == 0;
            }
        }
        return false;
    }

    final void setPosX(int px) {
        if (px != posX) {
            dirty = true;
            posX = px;
        }
    }

    final void setPosY(int py) {
        if (py != posY) {
            dirty = true;
            posY = py;
        }
    }

    final void refreshScreenPos() {
        scratchPos = Actor.screenPos(this.posX, this.posY);
        screenX = scratchPos[0];
        screenY = scratchPos[1];
    }

    final void setAltitude(int newAltitude) {
        if (newAltitude != altitude) {
            dirty = true;
            altitude = newAltitude;
        }
    }

    /**
     * Chooses how cachedBounds follows the actor. Mode 0 recomputes it from sprite frame rect 0,
     * and modes 1 and 3 make it the same array as bounds. An actor without an image id, or of an
     * unlisted kind, keeps its previous cachedBounds.
     */
    void refreshCachedBounds() {
        int mode = -1;
        if (spriteId == -1) {
            mode = -1;
        } else {
            switch (kind) {
                case -5: 
                case -4: 
                case 5: 
                case 6: 
                case 18: 
                case 22: 
                case 23: 
                case 27: 
                case 30: 
                case 42: {
                    mode = 1;
                    break;
                }
                case 2: 
                case 8: 
                case 12: 
                case 20: 
                case 24: 
                case 28: 
                case 31: 
                case 32: 
                case 33: 
                case 39: {
                    mode = 0;
                    break;
                }
                case 4: 
                case 21: 
                case 43: {
                    mode = 3;
                }
            }
        }
        switch (mode) {
            case 0: {
                cachedBounds = this.toWorldRect(0, cachedBounds);
                break;
            }
            case 1: 
            case 3: {
                // This shares the array rather than copying it: later refreshBounds calls write
                // into it, so cachedBounds tracks bounds without another call.
                cachedBounds = bounds;
            }
        }
    }

    /**
     * Kinds -8, -10, 2, -11 and 44 build their sprite here. Kind 35 records its start point in
     * params[0],[1] and enters state 0. Other kinds do nothing in this method.
     */
    void initialize() {
        switch (kind) {
            // A spark also rolls its first trigger delay and then runs on into createSprite,
            // because its case has no break.
            case -8: {
                delayTimer = GameScreen.randomInclusive(10, 40);
            }
            case -10: 
            case 2: 
            case -11: 
            case 44: {
                this.createSprite();
                break;
            }
            case 35: {
                depth = 100;
                params[0] = posX;
                params[1] = posY;
                this.onStateChange(0);
            }
        }
    }

    /**
     * moduleWidth and moduleHeight come from the first module of the start animation, and an existing
     * sprite is reused. The first kind 2 actor with main image 5 also supplies
     * GameScreen.image5Animation, once.
     */
    final void createSprite() {
        if (this.getImage() != null) {
            // A negative start animation leaves moduleWidth and moduleHeight as they were.
            if (frame > -1) {
                moduleWidth = this.getImage().getSpriteWidthAt(this.getImage().getSequenceFrameId(frame, 0));
                moduleHeight = this.getImage().getSpriteHeightAt(this.getImage().getSequenceFrameId(frame, 0));
            }
            // An existing sprite is kept, and setFrame restarts it on the start animation.
            if (sprite == null) {
                sprite = new SoundManager(this.getImage(), screenX, screenY);
            }
            sprite.flags = flags;
            this.setFrame(frame, playCount, true);
            if (kind == 2 && spriteId == 5 && spriteVariant == 0 && GameScreen.image5Animation == null) {
                GameScreen.image5Animation = new SoundManager(this.getImage(), 0, 0);
            }
        }
    }

    /**
     * Draws one actor at screenX, screenY, which refreshScreenPos must have set this frame.
     */
    void render() {
        switch (this.kind) {
            case -10: 
            case 2: {
                // Allies draw the marker from image 16 first, so the sprite draws on top of it.
                if (this.isAlly()) {
                    this.draw(GameCanvas.screenGraphics);
                }
                if (this.sprite != null) {
                    // Image 7 bypasses syncPosition so that the highlight palette can be used.
                    // Flags and position are therefore set here, and no layer is activated.
                    if (this.spriteId == 7) {
                        this.sprite.flags = this.flags;
                        this.sprite.setPosition(screenX, screenY);
                        Actor.renderHighlighted(this);
                        break;
                    }
                    this.syncPosition(screenX, screenY);
                    break;
                }
                break;
            }
            case -11: 
            case 44: 
            case -8: {
                this.syncPosition(screenX, screenY);
                break;
            }
            // Kind 35 refreshes its own screen position, since it moves on each update.
            case 35: {
                this.refreshScreenPos();
                scratchPos = Actor.screenPos(this.params[0], this.params[1]);
                this.syncPosition(screenX, screenY);
                break;
            }
            case 3: {
                // Kind 3 refreshes layers 1 to 3. Layer 3 is refreshed only in zones that have it,
                // after taking layer 1's scroll.
                for (int d = 1; d < 4; ++d) {
                    if (d == 3) {
                        if (!GameScreen.zonesWithLayer3[GameScreen.lastZoneType]) continue;
                        SoundManager.setLayerScroll(3, SoundManager.getScrollX(1), SoundManager.getScrollY(1));
                    }
                    SoundManager.updateLayerBuffer(d);
                }
                // Deferred kind 2 and 8 actors draw into layer 1 at their pixel position plus the
                // first offset of their sequence, negated for each flip bit. Layer 1 is then drawn
                // to the screen.
                Actor.sortByY(Actor.deferredIndices, Actor.deferredCount);
                for (int i = 0; i < Actor.deferredCount; ++i) {
                    Actor a = actors[Actor.deferredIndices[i]];
                    switch (a.kind) {
                        case 2: 
                        case 8: {
                            if (a.sprite == null) break;
                            TileMap img = a.getImage();
                            scratchPos[0] = img.getSpriteX(a.getSpriteIndex(), 0);
                            scratchPos[1] = img.getSpriteY(a.getSpriteIndex(), 0);
                            if ((a.flags & 1) != 0) {
                                scratchPos[0] = -scratchPos[0];
                            }
                            if ((a.flags & 2) != 0) {
                                scratchPos[1] = -scratchPos[1];
                            }
                            a.getImage().setLayerActive(a.stage);
                            SoundManager.drawSprite(1, a.getImage(), a.sprite.getCurrentFrameId(), scratchPos[0] + ((a.posX < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(a.posX))), scratchPos[1] + ((a.posY < 0 ? -1 : 1) * GameCanvas.roundToPixel(Math.abs(a.posY))), a.flags);
                        }
                    }
                }
                SoundManager.drawAllLayers(GameCanvas.screenGraphics, 1);
                GameCanvas.setScreenClip(0, 0, 800, 480);
                if (Unit.focusUnit == null) break;
            }
        }
    }

    /**
     * Runs the per-kind step; rebuildVisibleList calls it once per listed actor.
     */
    void update() {
        switch (this.kind) {
            case -10: {
                if (!this.isFinished()) break;
                this.reset();
                break;
            }
            case 2: {
                if (this.sprite == null) break;
                // Every kind 2 actor except image 9 sequence 2 is freed when its animation ends.
                if (this.spriteId != 9 || this.getSpriteIndex() != 2) {
                    if (!this.isFinished()) break;
                    this.reset();
                    break;
                }
                int cnt = this.sprite.getFrameCount();
                // Image 9 sequence 2 shows delayTimer as a frame: timer * frames / 1000 - 1,
                // clamped to the frame range. With 8 frames, a timer of 500 shows frame 3. A timer
                // of 1000 shows frame 7, the last, which switches to looping animation 3.
                int idx = this.delayTimer * cnt / 1000 - 1;
                idx = idx > cnt - 1 ? cnt - 1 : (idx < 0 ? 0 : idx);
                this.sprite.setFrameIndex(idx);
                if (idx != cnt - 1) break;
                this.setFrame(3, -1, false);
                break;
            }
            // Each update adds params[4] and params[5], except that an axis snaps onto the target when
            // its step is 0 or at least the remaining distance. Arrival on both axes triggers state 1.
            // The steps must point toward the target or it never arrives. For example, X 100 with
            // target 130 and step 20 goes to 120, then 130.
            case 35: {
                switch (currentState) {
                    case 0: {
                        if (posX == this.params[2] && posY == this.params[3]) {
                            this.onStateChange(1);
                            break;
                        }
                        if (this.params[4] == 0 || Math.abs(this.params[4]) >= Math.abs(posX - this.params[2])) {
                            this.setPosX(this.params[2]);
                        } else {
                            this.setPosX(posX + this.params[4]);
                        }
                        if (this.params[5] != 0 && Math.abs(this.params[5]) < Math.abs(posY - this.params[3])) {
                            this.setPosY(posY + this.params[5]);
                            break;
                        }
                        this.setPosY(this.params[3]);
                        break;
                    }
                }
                break;
            }
            case -11: {
                if (!this.isFinished()) break;
                this.reset();
                break;
            }
            case -8: {
                // A spark's state is its sequence id. With no sequence it is freed. States 0, 2
                // and 4 count params[1] down before moving on, states 1 and 3 wait for the
                // animation to end, and state 5 frees the spark when its animation ends.
                int state = this.getSpriteIndex();
                if (state == -1) {
                    this.reset();
                    break;
                }
                switch (state) {
                    case 0: {
                        if (this.params[1] > 0) {
                            this.params[1] = this.params[1] - 1;
                            break;
                        }
                        // After the countdown, animation 5 plays once and ends the spark.
                        this.setFrame(5, 1, false);
                        break;
                    }
                    case 1: {
                        if (this.isFinished()) {
                            this.setFrame(2, -1, false);
                        }
                        break;
                    }
                    case 2: {
                        if (this.params[1] > 0) {
                            this.params[1] = this.params[1] - 1;
                            break;
                        }
                        // Leaving state 2 rerolls the countdown to 10..30 and switches to looping
                        // animation 0.
                        this.params[1] = GameScreen.randomInclusive(10, 30);
                        this.setFrame(0, -1, false);
                        break;
                    }
                    case 3: {
                        if (!this.isFinished()) break;
                        // Leaving state 3 rerolls the trigger delay before switching to looping
                        // animation 4.
                        this.delayTimer = GameScreen.randomInclusive(10, 40);
                        this.setFrame(4, -1, false);
                        break;
                    }
                    case 4: {
                        if (this.params[1] > 0) {
                            this.params[1] = this.params[1] - 1;
                            break;
                        }
                        this.params[1] = GameScreen.randomInclusive(10, 30);
                        this.setFrame(2, -1, false);
                        break;
                    }
                    case 5: {
                        if (!this.isFinished()) break;
                        // Clearing updateEnabled also skips the overlay trigger check that follows
                        // this update in the same pass.
                        this.updateEnabled = false;
                        this.reset();
                    }
                }
            }
        }
    }
}
