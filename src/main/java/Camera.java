/*
 * Draws and times the screen effects of an 800 by 480 landscape view on a display turned a quarter
 * turn: drifting sparks, a colour flash, a fade, a pulse tint, sliding edge strips and letterbox
 * bars. Each update call advances sparks, flash level, fade countdown and pulse from the static
 * fields. drawOverlays, drawEdges and drawLetterboxBars then paint from those same fields, and the
 * spark arrays exist only after update has run in a spark zone. Landscape (x, y) becomes device
 * (480 - y, x) in every drawing helper, and rotatePixels turns runtime pixel data the same way.
 * reset and clearSparks return the shared state to idle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Camera {
   /**
    * Built once by initEdges, since it only builds while null: a 20 by maxSize strip rotated to
    * maxSize wide and 20 high, from which drawEdgeRegion cuts its regions.
    */
   private static Image edgeImage;
   private static int[] fadeBuffer;
   /**
    * Three sparks held in parallel arrays with the same index. update allocates them on the first
    * frame in a spark zone and clearSparks nulls them. In zone type 1 positions are fixed-point
    * world values; elsewhere they are landscape pixels.
    */
   private static boolean[] sparkActive;
   private static boolean sparksReady;
   private static int[][] sparkFrames;
   private static int[] sparkKind;
   private static int[] sparkX;
   private static int[] sparkY;
   /**
    * Copied from pulseTable by update while pulseCounter is above zero, and drawn by drawOverlays.
    */
   private static int tintValue;
   /**
    * Height in pixels of each bar, kept in 0..50 by updateLetterbox.
    */
   private static int letterboxSize;
   /**
    * initEdges sets 20, decayEdge lowers it by one per call, and drawEdges slides the strips
    * outward as it falls.
    */
   private static int edgeWidth;
   /**
    * One sequence per shake, index 0..3; this class reads only the lengths, as the number of
    * updateShake steps.
    */
   static final int[][] shakePatterns;
   private static boolean shakePatternActive;
   private static int shakePatternStep;
   /**
    * Set to 1 by startShakePattern; update acts only in state 1.
    */
   private static int shakePatternState;
   private static int shakePatternIndex;
   /**
    * -1 means no fade. setupView sets 4 and each update lowers it, so with one draw per update
    * drawFade runs five times, at 4 down to 0.
    */
   private static int fadeTimer;
   private static int[] pulseTable;
   /**
    * Frames left in the pulse; it must not exceed pulseTable's 16 entries, or the index in update
    * goes negative.
    */
   private static int pulseCounter;
   /**
    * -1 hides the bars, 0 grows them, 1 shrinks them.
    */
   private static int letterboxMode;
   private static int maxSize;
   /**
    * 0 idle, 1 raises flashLevel, 2 lowers it, one step per update, falling back to 0 at the
    * limit.
    */
   static int flashState;
   /**
    * Kept in 0..10; drawOverlays draws the flash only above 0.
    */
   static int flashLevel;
   /** Map position restored with a checkpoint. */
   static int mapX;
   static int mapY;

   /**
    * getRGB reads the top-left width by height rectangle, so both must fit the image; the result
    * is height wide and width high.
    */
   public static Image rotateImage(Image image, int width, int height) {
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return Image.createRGBImage(rotatePixels(pixels, width, height), height, width, true);
   }

   /**
    * pixels holds width * height values row by row; the result is turned clockwise and is height
    * wide.
    */
   public static Image createRotatedImage(int[] pixels, int width, int height, boolean alpha) {
      return Image.createRGBImage(rotatePixels(pixels, width, height), height, width, true);
   }

   static void initBuffers() {
      GameCanvas.initViewState();
      fadeBuffer = new int[2400];

      for(int i = 0; i < fadeBuffer.length; ++i) {
         fadeBuffer[i] = -872415232;
      }

      sparkFrames = new int[6][];
      sparkFrames[0] = new int[1];
      sparkFrames[1] = new int[1];
      sparkFrames[2] = new int[2];
      sparkFrames[3] = new int[10];
      sparkFrames[4] = new int[1];
      sparkFrames[5] = new int[1];
   }

   /**
    * Restarts from step 0 even while a shake runs; index must be 0..3 for update and updateShake
    * to read its length.
    */
   static void startShakePattern(int index) {
      shakePatternStep = 0;
      shakePatternActive = true;
      shakePatternState = 1;
      shakePatternIndex = index;
   }

   /**
    * Starts a fade over the full 800 by 480 viewport and sets canvas flag 0, which update clears
    * on the fade's last frame.
    */
   static void setupView(int x, int y, int width, int height) {
      GameCanvas.setFlag(0, true);
      GameCanvas.resetViewport(0, 0, 800, 480);
      GameCanvas.setFadeLevels(0, 100, 1);
      fadeTimer = 4;
   }

   /**
    * Draws in order sparks, flash, fade, pulse tint, so later layers cover earlier ones.
    */
   static void drawOverlays(Graphics graphics) {
      if(GameScreen.ladderTiles[GameScreen.lastZoneType]) {
         for(int i = 0; i < 3; ++i) {
            if(sparkActive[i]) {
               if(isNotSpecialZone()) {
                  // Outside zone type 1 spark positions are already screen pixels.
                  GameScreen.menuSprites[2].drawFrame(graphics, sparkKind[i], sparkX[i], sparkY[i], 0);
               } else {
                  // Sign is split off so roundToPixel only receives a non-negative distance from
                  // viewRect.
                  GameScreen.menuSprites[2].drawFrame(graphics, sparkKind[i], (sparkX[i] - GameScreen.viewRect[0] < 0?-1:1) * GameCanvas.roundToPixel(Math.abs(sparkX[i] - GameScreen.viewRect[0])), (sparkY[i] - GameScreen.viewRect[1] < 0?-1:1) * GameCanvas.roundToPixel(Math.abs(sparkY[i] - GameScreen.viewRect[1])), 0);
               }
            }
         }
      }

      if(flashLevel > 0) {
         GameCanvas.setClipRect(graphics, 0, 0, 800, 480);
         // The shift binds after the arithmetic, so the top byte is 76 * flashLevel / 10, ORed
         // with 0xe73: 38 at level 5, 76 at level 10.
         GameCanvas.setTint(0xe73 | 76 * flashLevel / 10 << 24);
         GameCanvas.drawTiledImage(graphics, 0, 0, 800, 480);
      }

      if(fadeTimer >= 0) {
         GameCanvas.drawFade(graphics);
      }

      if(pulseCounter > 0) {
         GameCanvas.drawTinted(graphics, tintValue);
      }
   }

   /** Draws a line given in landscape coordinates on the rotated screen. */
   public static void drawLandscapeLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      // Landscape x runs down the device and landscape y = 0 lands on device x 480.
      graphics.drawLine(480 - y1, x1, 480 - y2, x2);
   }

   static void drawColoredLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color);
      drawLandscapeLine(graphics, x1, y1, x2, y2);
   }

   /**
    * Draws two 1-pixel lines at offsets -1 and 0 across the main direction. For (0, 0) to (100,
    * 10), dx 100 beats dy 10, so the lines are stacked at y - 1 and y.
    */
   static void drawThickLine(Graphics graphics, int lineId, int x1, int y1, int x2, int y2, int color, int width, int style) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);

      for(int offset = -1; offset < 1; ++offset) {
         if(dx > dy) {
            drawColoredLine(graphics, x1, y1 + offset, x2, y2 + offset, color);
         } else {
            drawColoredLine(graphics, x1 + offset, y1, x2 + offset, y2, color);
         }
      }

   }

   /**
    * Maps a landscape anchor to the device anchor for the quarter turn: TOP becomes RIGHT, BOTTOM
    * LEFT, LEFT TOP, RIGHT BOTTOM, and HCENTER and VCENTER swap; BASELINE has no mapping and is
    * dropped. Anchor 0 counts as TOP|LEFT (20), which gives TOP|RIGHT (24).
    */
   public static void drawImageAnchored(Graphics graphics, Image image, int x, int y, int anchor) {
      int rotatedAnchor = 0;
      if(anchor == 0) {
         anchor = 20;
      }

      if((anchor & 16) == 16) {
         rotatedAnchor = 8;
      }

      if((anchor & 32) == 32) {
         rotatedAnchor |= 4;
      }

      if((anchor & 1) == 1) {
         rotatedAnchor |= 2;
      }

      if((anchor & 4) == 4) {
         rotatedAnchor |= 16;
      }

      if((anchor & 8) == 8) {
         rotatedAnchor |= 32;
      }

      if((anchor & 2) == 2) {
         rotatedAnchor |= 1;
      }

      graphics.drawImage(image, 480 - y, x, rotatedAnchor);
   }

   /**
    * Cuts a length by 20 region from the image's top-left and turns it with the Sprite transform
    * for side: 1 mirror, 2 mirror-rot180, 3 rot180, 5 rot90, 7 rot270, the rest none. It anchors
    * the region's top-right at device (480 - y, x).
    */
   private static void drawEdgeRegion(Graphics graphics, Image image, int thickness, int length, int side, int x, int y, int anchor) {
      int transform = 0;
      switch(side) {
      case 0:
      case 4:
      case 6:
      default:
         break;
      case 1:
         transform = 2;
         break;
      case 2:
         transform = 1;
         break;
      case 3:
         transform = 3;
         break;
      case 5:
         transform = 5;
         break;
      case 7:
         transform = 6;
      }

      graphics.drawRegion(image, 0, 0, length, 20, transform, 480 - y, x, 24);
   }

   /**
    * True before any fade, and again after the update that takes fadeTimer from 0 to -1.
    */
   static boolean isFadeDone() {
      return fadeTimer < 0;
   }

   /** Rotates pixel data 90 degrees clockwise. */
   private static int[] rotatePixels(int[] pixels, int width, int height) {
      int total = width * height;
      int[] rotated = new int[total];

      for(int i = 0; i < total; ++i) {
         // Source row i / width, column i % width goes to destination row i % width, column height
         // - 1 - row. For example, with width 2 and height 3, i = 0 lands at index 2, the
         // top-right of the 3-wide result.
         rotated[height * (i % width) + height - i / width - 1] = pixels[i / width * width + i % width];
      }

      return rotated;
   }

   /**
    * Spark flags are cleared only when sparksReady says the arrays exist; they are null before the
    * first spark zone and after clearSparks.
    */
   static void reset() {
      GameCanvas.clearFlags();
      flashState = 0;
      flashLevel = 0;
      if(sparksReady) {
         for(int i = 0; i < 3; ++i) {
            sparkActive[i] = false;
         }
      }

      // Size 0 makes any later grow start from closed, and edgeWidth 0 stops drawEdges at once.
      letterboxMode = -1;
      letterboxSize = 0;
      edgeWidth = 0;
      GameScreen.dirtyFlagA = false;
   }

   static void setLetterboxMode(int mode) {
      letterboxMode = mode;
   }

   /**
    * Two bars, letterboxSize high, along the landscape top and bottom edges, drawn whenever a mode
    * is set, even at size 0.
    */
   static void drawLetterboxBars(Graphics graphics) {
      if(letterboxMode != -1) {
         GameCanvas.setClipRect(graphics, 0, 0, 800, 480);
         graphics.setColor(0);
         GameCanvas.fillRectRotated(graphics, 0, 0, 800, letterboxSize);
         GameCanvas.fillRectRotated(graphics, 0, 480 - letterboxSize, 800, letterboxSize);
      }
   }

   private static boolean isNotSpecialZone() {
      return GameScreen.lastZoneType != 1;
   }

   /**
    * The next update in a spark zone rebuilds the arrays with every spark inactive.
    */
   static void clearSparks() {
      sparkActive = null;
      sparkKind = null;
      sparkX = null;
      sparkY = null;
      sparksReady = false;
   }

   /**
    * Each strip spans 20 pixels starting 20 - edgeWidth past its edge. At 20, left covers x 0..20,
    * right 780..800, top y 0..20 and bottom 460..480; at 10, left starts at -10 and right at 790,
    * half off screen.
    */
   static void drawEdges(Graphics graphics) {
      if(edgeWidth > 0) {
         drawEdgeRegion(graphics, edgeImage, 20, 480, 0, edgeWidth - 20, 0, 0);
         drawEdgeRegion(graphics, edgeImage, 20, 480, 2, 800 - edgeWidth, 0, 0);
         drawEdgeRegion(graphics, edgeImage, 20, 800, 5, 0, edgeWidth - 20, 0);
         drawEdgeRegion(graphics, edgeImage, 20, 800, 7, 0, 480 - edgeWidth, 0);
      }
   }

   /**
    * Steps, in order, the shake check, sparks, flash, fade and pulse, then passes frameDelta to
    * GameCanvas.updateEffects.
    */
   static void update() {
      if(shakePatternActive) {
         switch(shakePatternState) {
         case 1:
            // shakePatternIndex must be 0..3 or the lookup throws.
            if(0 >= shakePatterns[shakePatternIndex].length) {
               shakePatternActive = false;
            }
            break;
         default:
            break;
         }
      }

      // Spark zones are those whose ladderTiles entry is true for the last zone type.
      if(GameScreen.ladderTiles[GameScreen.lastZoneType]) {
         if(!sparksReady) {
            sparkActive = new boolean[3];
            sparkKind = new int[3];
            sparkX = new int[3];
            sparkY = new int[3];
            sparksReady = true;
         }

         for(int i = 0; i < 3; ++i) {
            // An idle spark starts when randomRange(0, 1000) falls under 10, about once per
            // hundred frames.
            if(!sparkActive[i] && GameCanvas.randomRange(0, 1000) < 10) {
               sparkActive[i] = true;
               if(isNotSpecialZone()) {
                  // Starts off the right edge at x 1200, y 240 ± 120, then drifts left 8 or 6
                  // pixels a frame until past -400; a kind 0 spark lasts 1600 / 8 = 200 frames.
                  sparkX[i] = 1200;
                  sparkY[i] = 240 + GameCanvas.randomRange(-120, 120);
               } else {
                  // 400 plus up to ±200 is never negative, so x is always viewRect[0] plus a
                  // positive fixed-point offset.
                  sparkX[i] = GameScreen.viewRect[0] + (400 + GameCanvas.randomRange(-200, 200) < 0?-1:1) * GameCanvas.toFixed(Math.abs(400 + GameCanvas.randomRange(-200, 200)));
                  // Starts 720 pixels above viewRect[1] in fixed point, falls 18 or 6 pixels a
                  // frame, and ends below viewRect[3] plus 720.
                  sparkY[i] = GameScreen.viewRect[1] - GameCanvas.toFixed(720);
               }

               sparkKind[i] = GameCanvas.randomRange(0, 100) < 50?0:1;
            }

            if(sparkActive[i]) {
               if(isNotSpecialZone()) {
                  if(sparkKind[i] == 0) {
                     sparkX[i] -= 8;
                  } else {
                     sparkX[i] -= 6;
                  }

                  if(sparkX[i] < -400) {
                     sparkActive[i] = false;
                  }
               } else {
                  if(sparkKind[i] == 0) {
                     sparkY[i] += GameCanvas.toFixed(18);
                  } else {
                     sparkY[i] += GameCanvas.toFixed(6);
                  }

                  if(sparkY[i] > GameScreen.viewRect[3] + GameCanvas.toFixed(720)) {
                     sparkActive[i] = false;
                  }
               }
            }
         }
      }

      if(flashState != 0) {
         if(flashState == 1) {
            // Going from 0 to 10, or back, takes ten updates.
            ++flashLevel;
            if(flashLevel >= 10) {
               flashLevel = 10;
               flashState = 0;
            }
         } else if(flashState == 2) {
            --flashLevel;
            if(flashLevel <= 0) {
               flashLevel = 0;
               flashState = 0;
            }
         }
      }

      if(fadeTimer >= 0) {
         if(fadeTimer == 0) {
            // Clears flag 0, set by setupView, on the last fade frame.
            GameCanvas.clearFlag(0, false);
         }

         --fadeTimer;
      }

      if(pulseCounter <= 0) {
         // With no pulse running, flag 4 is cleared on every update.
         GameCanvas.clearFlag(4, true);
      } else {
         // length - counter walks the table forward: counter 16 reads entry 0, counter 1 reads
         // entry 15.
         tintValue = pulseTable[pulseTable.length - pulseCounter];
         --pulseCounter;
      }

      GameCanvas.updateEffects(GameCanvas.frameDelta);
   }

   static void updateLetterbox() {
      // Bars move only while GameScreen.lastTouch is -1, by 3 pixels a call, clamped to 0..50.
      // Opening from 0 takes 17 calls, with 51 clamped to 50; other modes clamp without moving.
      if(GameScreen.lastTouch == -1) {
         switch(letterboxMode) {
         case 0:
            letterboxSize += 3;
            break;
         case 1:
            letterboxSize -= 3;
         }

         if(letterboxSize > 50) {
            letterboxSize = 50;
         } else if(letterboxSize < 0) {
            letterboxSize = 0;
         }
      }

   }

   /** Builds the 20-pixel edge strip whose alpha fades from opaque to clear. */
   static void initEdges() {
      edgeWidth = 20;
      if(edgeImage == null) {
         // Only row 0 is computed; every later row copies it, so all rows share one gradient.
         int[] pixels = new int[20 * maxSize];

         for(int row = 0; row < maxSize; ++row) {
            if(row == 0) {
               for(int col = 0; col < 20; ++col) {
                  // Alpha is 255 - col * 255 / 20: 255 at col 0, 243 at col 1, 13 at col 19, with
                  // 197 in the red byte.
                  pixels[col + row * 20] = (255 - col * 255 / 20 & 255) << 24 | 197 << 16;
               }
            } else {
               System.arraycopy(pixels, 0, pixels, row * 20, 20);
            }
         }

         // Rotating makes the strip maxSize wide and 20 high, matching the length by 20 regions
         // that drawEdgeRegion cuts.
         edgeImage = createRotatedImage(pixels, 20, maxSize, true);
      }

   }

   /**
    * Runs every frame, paused ones included: steps the pattern that startShakePattern chose, one
    * entry per frame, and ends the countdown after its last entry.
    */
   static void updateShake() {
      if(shakePatternActive && ++shakePatternStep >= shakePatterns[shakePatternIndex].length) {
         shakePatternActive = false;
      }
   }

   /** The per-frame camera step: follows the target, applies the shake and scrolls layer 1. */
   static void apply() {
      GameScreen.updateCamera();
   }

   static void decayEdge() {
      // drawEdges stops drawing once this reaches 0.
      if(edgeWidth > 0) {
         --edgeWidth;
      }

   }

   static {
      // Lengths 6, 8, 5 and 2, the number of updateShake steps for each index.
      shakePatterns = new int[][]{{0, 1, 1, 0, 0, 1}, {0, 1, 0, 1, 0, 1, 1, 1}, {0, 1, 1, 0, 1}, {0, 1}};
      shakePatternActive = false;
      shakePatternStep = 0;
      shakePatternState = 0;
      shakePatternIndex = 0;
      // -1 makes isFadeDone true until setupView starts a fade.
      fadeTimer = -1;
      pulseTable = new int[]{286331153, 286331153, 286331153, 286331153, 572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -572662307, -1431655766, -2004318072, 1717986918, 1145324612, 572662306};
      pulseCounter = -1;
      letterboxMode = -1;
      // The longer screen side, 800, so edge strips cover the long edges.
      maxSize = GameCanvas.max(480, 800);
      flashState = 0;
      flashLevel = 0;
   }
}
