/*
 * Stores the last touch, drag and release points from the canvas callbacks and hit-tests them
 * against rects given as {x, y, width, height}. setTouch, setDrag and setRelease store coordinates
 * and forward them to ScreenHelper. Each updatePress call counts down the hold after a release,
 * then clears it. While that countdown runs (armed by armHold, zeroed by resetHoldTimer), release
 * tests fail and pressed slots blink. setupSlots builds the vertical slot list that the index
 * queries, findReleasedSlot and renderSlots read.
 */
import javax.microedition.lcdui.Graphics;

/** Touch and press tracking for rectangular button slots. */
public final class InputManager {
   private static Sprite sprite;
   /**
    * Each slot is a new int[4] of x, y, width, height built by setupSlots.
    */
   private static int[][] slots;
   private static int slotCount;
   /**
    * Screen size read once at class load; centerX is half the width.
    */
   private static int viewWidth = GameCanvas.getScreenWidth();
   private static int viewHeight = GameCanvas.getScreenHeight();
   private static int centerX;
   static boolean touchValid;
   private static boolean releaseValid;
   private static int releaseX;
   private static int releaseY;
   private static int touchX;
   private static int touchY;
   /**
    * Countdown length that each setRelease loads into holdCounter: 6 after armHold, 0 after
    * resetHoldTimer.
    */
   private static int holdFrames;
   private static int holdCounter;

   /**
    * Returns the first matching slot or -1; while a hold countdown is running no slot matches,
    * because releaseInRect needs holdCounter <= 0.
    */
   static int findReleasedSlot() {
      int result = -1;

      for(int i = 0; i < slotCount; ++i) {
         if(wasReleased(slots[i])) {
            result = i;
            break;
         }
      }

      return result;
   }

   /** Returns a direction code 1..8 for the touch offset, or 0 when it is more than 200 away. */
   static int padDirection(int originX, int originY, int radius) {
      int direction;
      // Offsets from a fixed x of 143 and from originY; dy is positive when the touch has a
      // smaller y than originY.
      int dx = touchX - 143;
      int dy = -touchY - -originY;
      if(dx <= 200 && dx >= -200 && dy <= 200 && dy >= -200) {
         // Codes are 5 and 4 for mostly +dx or -dx, 2 and 7 for mostly +dy or -dy, and 3, 1, 6 and
         // 8 for the diagonals. An axis wins only when it is more than twice the other: dx 100, dy
         // 30 gives 5; dx 40, dy 30 gives 3.
         if(dx >= 0 && dy > 0) {
            if(dx >= dy) {
               if(dx > dy << 1) {
                  direction = 5;
               } else {
                  direction = 3;
               }
            } else if(dy > dx << 1) {
               direction = 2;
            } else {
               direction = 3;
            }
         } else if(dx < 0 && dy > 0) {
            int absDx = -dx;
            if(absDx >= dy) {
               if(absDx > dy << 1) {
                  direction = 4;
               } else {
                  direction = 1;
               }
            } else if(dy > absDx << 1) {
               direction = 2;
            } else {
               direction = 1;
            }
         } else if(dx < 0 && dy <= 0) {
            int absDx = -dx;
            int absDy = -dy;
            if(absDx >= absDy) {
               if(absDx > absDy << 1) {
                  direction = 4;
               } else {
                  direction = 6;
               }
            } else if(absDy > absDx << 1) {
               direction = 7;
            } else {
               direction = 6;
            }
         } else if(dx >= 0 && dy <= 0) {
            // A touch exactly at (143, originY) ends here with dx = absDy = 0 and gives 8.
            int absDy = -dy;
            if(dx >= absDy) {
               if(dx > absDy << 1) {
                  direction = 5;
               } else {
                  direction = 8;
               }
            } else if(absDy > dx << 1) {
               direction = 7;
            } else {
               direction = 8;
            }
         } else {
            direction = 0;
         }
      } else {
         direction = 0;
      }

      return direction;
   }

   static void resetHoldTimer() {
      holdFrames = 0;
      holdCounter = 0;
   }

   static void armHold(int frames) {
      // Also restarts holdCounter at 6 at once, so release tests fail right away.
      holdFrames = 6;
      holdCounter = holdFrames;
   }

   public static void setTouch(int x, int y) {
      touchX = x;
      touchY = y;
      // A press sets touchValid; setDrag moves the point but leaves touchValid alone.
      touchValid = true;
      ScreenHelper.notifyTouch(x, y);
   }

   public static void setSprite(Sprite newSprite) {
      sprite = newSprite;
   }

   static void renderSlots(Graphics graphics, int x, int y) {
      for(int i = 0; i < slotCount; ++i) {
         int[] slot = slots[i];
         // Each slot draws cell 39 at the screen's horizontal centre and the slot's vertical
         // middle: y 100 with height 80 gives 140.
         drawSlot(slot, graphics, 39, centerX, slot[1] + (slot[3] >> 1), 0);
      }

   }

   static void drawSlotPair(Graphics graphics, int x, int y, int[] first, int[] second) {
      if(first != null && second != null) {
         if(isPressed(first)) {
            drawSlot(first, graphics, 39, centerX, first[1] + (first[3] >> 1), 0);
         }

         if(isPressed(second)) {
            drawSlot(second, graphics, 39, centerX, second[1] + (second[3] >> 1), 0);
         }
      }

   }

   static final void drawDebugRect(Graphics graphics, int[] rect) {
      graphics.setColor(16711680);
      GameCanvas.setClipRect(graphics, 0, 0, viewWidth, viewHeight);
      GameCanvas.drawRectRotated(graphics, rect[0], rect[1], rect[2], rect[3]);
   }

   static void setupSlots(int[] template, int startY, int startX, int count) {
      // A null template or negative count keeps the previous slots. Slots take x, width and height
      // from template and sit 100 pixels apart from startY: startY 50 and count 3 give y 50, 150
      // and 250.
      if(template != null && count >= 0) {
         slots = new int[count][];
         slotCount = count;
         int slotX = template[0];
         int slotWidth = template[2];
         int slotHeight = template[3];

         for(int i = 0; i < slotCount; ++i) {
            int[] slot = new int[4];
            slot[0] = slotX;
            slot[1] = startY + i * 100;
            slot[2] = slotWidth;
            slot[3] = slotHeight;
            slots[i] = slot;
         }
      }

   }

   static void drawSlot(int[] rect, Graphics graphics, int cell, int x, int y, int transform) {
      // Shown only on odd holdCounter values, so during a 6-frame countdown it blinks at 5, 3 and
      // 1; with holdCounter 0 nothing is drawn.
      if(isPressed(rect) && holdCounter % 2 != 0) {
         GameCanvas.setClipRect(graphics, 0, 0, viewWidth, viewHeight);
         // Without a sprite, or with a negative cell, the rect's outline is drawn instead.
         if(sprite == null || cell < 0) {
            GameCanvas.setClipRect(graphics, 0, 0, viewWidth, viewHeight);
            graphics.setColor(16711680);
            GameCanvas.drawRectRotated(graphics, rect[0], rect[1], rect[2], rect[3]);
            return;
         }

         sprite.drawFrame(graphics, cell, x, y, transform);
      }

   }

   static boolean isTouchInSlot(int index) {
      int[] slot = slotAt(index);
      return slot == null?false:touchInRect(slot[0], slot[1], slot[2], slot[3]);
   }

   private static boolean touchInRect(int x, int y, int width, int height) {
      // Edges are inclusive: width 10 at x 0 accepts x 0 through 10.
      return touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height;
   }

   static boolean isPressed(int[] rect) {
      return rect == null?false:touchInRect(rect[0], rect[1], rect[2], rect[3]);
   }

   private static int[] slotAt(int index) {
      return slots != null && index >= 0 && index < slotCount?slots[index]:null;
   }

   static void clearTouchState() {
      // -1 marks no point; a rect at non-negative coordinates can't contain it.
      touchY = -1;
      touchX = -1;
      releaseY = -1;
      releaseX = -1;
      touchValid = false;
      releaseValid = false;
   }

   public static void setRelease(int x, int y) {
      releaseX = x;
      releaseY = y;
      releaseValid = true;
      // Reloading holdCounter blocks releaseInRect until updatePress brings it to 0.
      holdCounter = holdFrames;
      ScreenHelper.notifyPress(x, y);
   }

   static boolean wasSlotReleased(int index) {
      int[] slot = slotAt(index);
      return slot == null?false:releaseInRect(slot[0], slot[1], slot[2], slot[3]);
   }

   private static boolean releaseInRect(int x, int y, int width, int height) {
      return holdCounter <= 0 && releaseX >= x && releaseX <= x + width && releaseY >= y && releaseY <= y + height;
   }

   static boolean wasReleased(int[] rect) {
      return rect == null?false:releaseInRect(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * With holdFrames 6, six calls take holdCounter from 6 to 0, and release tests pass until the
    * seventh call clears the touch and release. With holdFrames 0 the release stays visible until
    * the next call.
    */
   static void updatePress() {
      if(releaseValid && holdCounter > 0) {
         --holdCounter;
      } else {
         if(releaseValid) {
            touchX = -1;
            touchY = -1;
            touchValid = false;
            releaseValid = false;
         }

         holdCounter = 0;
         releaseX = -1;
         releaseY = -1;
      }

   }

   public static void setDrag(int x, int y) {
      touchX = x;
      touchY = y;
      ScreenHelper.notifyDrag(x, y);
   }

   /**
    * Unlike wasReleased it ignores holdCounter; a hit clears all touch state, so one release
    * answers true only once.
    */
   public static boolean isClicked(int[] rect) {
      if(rect == null) {
         return false;
      } else {
         int x = rect[0];
         int y = rect[1];
         int width = rect[2];
         int height = rect[3];
         boolean inside = releaseX >= x && releaseX <= x + width && releaseY >= y && releaseY <= y + height;
         if(inside) {
            clearTouchState();
         }

         return inside;
      }
   }

   static {
      centerX = viewWidth >> 1;
      touchValid = false;
      releaseValid = false;
      releaseX = -1;
      releaseY = -1;
      touchX = -1;
      touchY = -1;
      holdFrames = 0;
      holdCounter = 0;
   }
}
