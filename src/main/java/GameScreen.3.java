import java.lang.reflect.Array;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Constants
{
   static int coinCount;
   static int keyState;
   private static int levelTimer;
   private static int[] mapWidths;
   private static int[] gridBuffer;
   private static int[] scoreBuffer;
   private static int comboCount;
   private static int highScoreLevel;
   private static int highScoreTime;
   private static int screenHeight2;
   private static int centerX;
   private static int fadeLevel;
   private static boolean confirmPressed;
   private static boolean cancelPressed;
   private static int savedSelection;
   private static boolean blinkState;
   private static int extraCounter;
   private static boolean dirty;
   private static Sprite cache;
   public static Actor backdrop;
   public static SoundManager gameCanvas;
   static String statusText;
   private static Image logoImage;
   public static Unit hero;
   private static SaveRecord byteBuffer;
   public static Sprite[] sprites;
   private static Image[] bannerImages;
   private static boolean hasKeyFlag;
   private static boolean doubleJumpFlag;
   private static boolean muted;
   private static int countdownA;
   private static boolean flagAD;
   private static int countdownB;
   private static boolean flagAE;
   private static boolean dragFlag;
   private static boolean flagAG;
   private static boolean flagAH;
   private static int entryMode;
   private static int arrowCount;
   private static boolean glideFlag;
   private static int bulletCount;
   private static Sprite smallFont;
   public static Unit bossActor;
   public static Sprite[] buttonSprites;
   private static int leftLimit;
   private static int boxHeight;
   private static int bottomLimit;
   private static int boxX;
   private static int bonusCount;
   private static int boxWidth;
   private static int boxHeightExtra;
   private static long elapsedMs;
   private static Sprite activeSprite;
   private static String hintText;
   public static Sprite[] menuSprites;
   private static int[][] pathTable;
   private static long frameStart;
   private static String currentLabel;
   private static String headerText;
   private static SoundManager confirmButton;
   private static SoundManager backButton;
   public static boolean optionA;
   public static boolean hasKeyA;
   public static boolean debugOverlay2;
   private static int[] bufferRow;
   private static boolean creditsShown;
   public static boolean debugMode2 = true;
   private static int lastKey = -1;
   public static int soundVolume = 1;
   private static int[] choiceValues;
   private static boolean helpOpen;
   private static int activeEffect;
   private static short[] lineBuffer;
   private static short[] colBuffer;
   private static int[] cheatFlags;
   private static int flagIndex;
   private static long[] currentProfile;
   private static int activeIndex;
   private static int[] cursorTable;
   private static int healthBar;

   private static void layoutHud()
   {
      if (currentLabel == null && headerText == null)
      {
         activeEffect = -1;
      }
      else
      {
         InputManager.poll();
         // A line height under 10 is treated as unset and recomputed from the font.
         if (bottomLimit < 10)
         {
            bottomLimit = smallFont.getWidth() + smallFont.getHeight();
         }

         // A negative width means full width (720). Zero means measure the text, adding 50 of
         // padding and capping the result at 720.
         if (boxWidth < 0)
         {
            boxWidth = 720;
         }
         else if (boxWidth == 0)
         {
            if (currentLabel != null)
            {
               smallFont.setText(currentLabel);
               boxWidth = Math.min(TileMap.lineWidth + 50, 720);
            }
            else
            {
               activeSprite.setText(currentLabel);
               boxWidth = Math.min(TileMap.lineWidth + 50, 720);
            }
         }
         else if (activeEffect == 1)
         {
            boxWidth = Math.max(boxWidth, 500);
         }

         // The text area is the box width less 50 of padding, and less a further 32 when a back
         // button is shown.
         boxX = boxWidth - 50;
         if (backButton != null)
         {
            boxX -= 32;
         }

         if (currentLabel == null)
         {
            boxHeightExtra = 0;
         }
         else
         {
            System.arraycopy(loadShortText(smallFont, currentLabel, boxX), 0, lineBuffer, 0, colBuffer.length);
            short lineCount = lineBuffer[0];
            boxHeightExtra = (int)lineCount * bottomLimit;
         }

         boxHeight = boxHeightExtra + 20;
         if (headerText != null)
         {
            System.arraycopy(loadShortText(activeSprite, headerText, boxX), 0, colBuffer, 0, colBuffer.length);
            leftLimit = ((int)colBuffer[0] * (activeSprite.getWidth() + activeSprite.getHeight()));
            boxHeight += leftLimit + 20;
         }

         switch (activeEffect)
         {
            // Case 1 deliberately falls through, so the confirm button is created for every
            // effect.
            case 1:
               boxHeight += 20 + bottomLimit - smallFont.getWidth();
            default:
               if (confirmButton == null)
               {
                  confirmButton = new SoundManager(sprites[14], 0, 0);
                  confirmButton.setSequence(1, -1);
               }

         }
      }
   }

   private static void initButtons()
   {
      if (buttonSprites[1] == null)
      {
         buttonSprites[1] = loadSprite(1, false);
      }

      if (buttonSprites[0] == null)
      {
         buttonSprites[0] = loadSprite(0, false);
      }

      buttonSprites[1].selectFrame(0);
      activeIndex = 0;
      short[] data = (short[])GameCanvas.readObject(3);
      // Both button sprites receive the same data object.
      buttonSprites[1].applyData(data);
      buttonSprites[0].applyData(data);
   }

   private static void buildStatTable()
   {
      int[] dimensions = new int[] {6, 2};
      // Creates an int[6][2] filled with zeros, so the total row starts at 0 before the loop adds
      // rows 0 to 4. For example, 2 keys and 3 coins add 300 + 150.
      int[][] table = pathTable = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      int row = 0;
      table[0][0] = keyState;
      table[0][1] = 150 * keyState;
      table[1][0] = coinCount;
      table[1][1] = 50 * coinCount;
      Unit unit = isPaused() ? bossActor : hero;
      table[2][0] = ((Actor)unit).linkId;
      // attackPower must be nonzero here or the division throws.
      table[2][1] = 500 * ((Actor)unit).linkId / unit.attackPower;
      // Converts elapsedMs to seconds in place, so after this call the field holds seconds, not
      // milliseconds.
      elapsedMs /= 1000L;
      table[3][0] = (int)elapsedMs;
      // Time bonus: 180 s or more gives 500, 140 to 179 s gives 1000, and anything faster gives
      // 1500.
      if (elapsedMs >= 180L)
      {
         table[3][1] = 500;
      }
      else if (elapsedMs >= 140L)
      {
         table[3][1] = 1000;
      }
      else
      {
         table[3][1] = 1500;
      }

      table[4][0] = bonusCount;
      // Each bonus counts against the total at 100 points.
      table[4][1] = -100 * bonusCount;

      // The last row accumulates the totals of all rows above it
      while (row < pathTable.length - 1)
      {
         int[] totalRow = pathTable[5];
         totalRow[1] += pathTable[row][1];
         ++row;
      }
   }

   private static void clearPending()
   {
      choiceValues[0] = 0;
      entryMode = 2;
      arrowCount = 7;
      setState(5);
   }

   private static void saveFlags()
   {
      cheatFlags[0] = (byte)(hasKeyA ? 1 : 0);
      cheatFlags[1] = (byte)(optionA ? 1 : 0);
      cheatFlags[2] = (byte)(debugOverlay2 ? 1 : 0);
      cheatFlags[3] = (byte)(hasKeyFlag ? 1 : 0);
      cheatFlags[4] = (byte)(doubleJumpFlag ? 1 : 0);
      cheatFlags[5] = (byte)(muted ? 1 : 0);
      cheatFlags[6] = (byte)(flagAD ? 1 : 0);
      cheatFlags[7] = (byte)(flagAE ? 1 : 0);
      cheatFlags[8] = (byte)(dragFlag ? 1 : 0);
      cheatFlags[9] = (byte)(flagAG ? 1 : 0);
      cheatFlags[10] = (byte)(flagAH ? 1 : 0);
      // Slot 11 is always written as 0.
      cheatFlags[11] = 0;
      flagIndex = 0;
   }

   private static void resetGame()
   {
      setLevel(0);
      lastKey = -1;
      startLevel();
   }

   private static void startLevel()
   {
      helpOpen = false;
      bulletCount = 1;
      arrowCount = 18;
      entryMode = 1;
      setState(5);
   }

   private static void enterMenu()
   {
      notifyEvent(0, 22, false);
      // State 27 is used only when glideFlag is set and the screen is large. Otherwise the state
      // is 7.
      setState(glideFlag && ScreenHelper.isLargeScreen() ? 27 : 7);
   }

   private static void restoreTiles()
   {
      for (int layer = 0; layer < 2; ++layer)
      {
         for (int slot = 0; slot < TileMap.cacheKeys[layer].length; ++slot)
         {
            Sprite owner = (Sprite)TileMap.cacheOwners[layer][slot];
            short key = TileMap.cacheKeys[layer][slot];
            // A key of -1 marks an empty slot, which is skipped.
            if (owner != null && key != -1)
            {
               // The key packs the cell's column in its upper bits and row in its lower 10 bits
               owner.setCellOffset(key >> 10, key & 1023);
            }
         }
      }

      // Owners and keys are read above before the caches are cleared and rebuilt here.
      for (int layer = 0; layer < 2; ++layer)
      {
         TileMap.clearCache(layer);
         TileMap.initCache(layer, cursorTable[layer]);
      }

   }

   public static byte readDirection()
   {
      byte direction = -1;
      // Pick results 1 to 8 map to direction codes. A result of 0, or any other value, leaves -1.
      switch (InputManager.pick(143, healthBar, 200))
      {
      case 0:
         direction = -1;
         break;
      case 1:
         direction = 7;
         break;
      case 2:
         direction = 0;
         break;
      case 3:
         direction = 1;
         break;
      case 4:
         direction = 6;
         break;
      case 5:
         direction = 2;
         break;
      case 6:
         direction = 5;
         break;
      case 7:
         direction = 4;
         break;
      case 8:
         direction = 3;
      }

      return direction;
   }

   public static byte toCode(int value)
   {
      // The result is always in 0 to 31. For example, 37 gives 5.
      return value == 255 ? (byte)31 : (byte)(value & 31);
   }

   public static byte readBits(int x, int y)
   {
      // Any cell outside layer 2 reads as 17.
      return x >= 0 && x < SoundManager.getLayerWidth(2) && y >= 0 && y < SoundManager.getLayerHeight(2) ? toCode(SoundManager.tileAt(2, x, y)) : 17;
   }

   private static byte readByte(byte[] data, int index)
   {
      return data[index];
   }

   static int getCurrentHeight()
   {
      return scoreBuffer[soundVolume];
   }

   static int mapKeyCode(int code)
   {
      switch (code)
      {
      case 8:
         code = 1;
         break;
      case 10:
         code = 3;
         break;
      case 11:
         code = 5;
         break;
      case 12:
         code = 4;
         break;
      case 14:
         code = 2;
      }

      return code;
   }

   // Approximates the length of the vector (dx, dy) without a square root
   public static int approxDistance(int dx, int dy)
   {
      dx = Math.abs(dx);
      dy = Math.abs(dy);
      int smaller = GameCanvas.min(dx, dy);
      // Error stays within a few percent of the true length. For (30, 40): smaller is 30, so 70 -
      // 15 - 7 + 1 = 49, against the true 50.
      return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
   }

   static int addScaled(int base, int angle, int value)
   {
      return base + decodeBitTree(value, GameCanvas.toAngle(angle));
   }

   public static int drawLine(int x1, int y1, int x2, int y2)
   {
      int[] start = new int[2];
      start[0] = x1;
      start[1] = y1;
      int[] end = new int[2];
      end[0] = x2;
      end[1] = y2;
      return classifyMove(start, end);
   }

   static int scaleByLevel(int value, boolean useWidths)
   {
      // Scales by a percentage taken from the table entry at soundVolume. A value of 200 with an
      // entry of 150 gives 300.
      return value * (useWidths ? mapWidths : gridBuffer)[soundVolume] / 100;
   }

   public static final int approxDistanceOf(int[] vector)
   {
      return approxDistance(vector[0], vector[1]);
   }

   // Maps the direction between two points to one of eight direction codes
   public static int classifyMove(int[] from, int[] to)
   {
      int[] delta = subtractVectors(from, to);
      normalizeVector(delta);
      int dot2 = projectAxis(Unit.OFFSET_TABLE[2], delta);
      int dot4 = projectAxis(Unit.OFFSET_TABLE[4], delta);
      int dot6 = projectAxis(Unit.OFFSET_TABLE[6], delta);
      int dot0 = projectAxis(Unit.OFFSET_TABLE[0], delta);
      // A projection above 237 snaps to that axis. Otherwise the signs of the projections on axes
      // 2 and 4 pick a diagonal, and 2 is the fallback when either projection is zero.
      return dot2 > 237 ? 2 : (dot4 > 237 ? 4 : (dot6 > 237 ? 6 : (dot0 > 237 ? 0 : (dot2 > 0 && dot4 > 0 ? 3 : (dot2 > 0 && dot4 < 0 ? 1 : (dot2 < 0 && dot4 > 0 ? 5 : (dot2 < 0 && dot4 < 0 ? 7 : 2)))))));
   }

   // Sweeps a box along a velocity against another box; returns the entry time
   // in 8.8 fixed point, or -1 if they do not meet
   public static int clipLine(int[] box, int[] bounds, int[] velocity)
   {
      // Entry and exit times are fractions of the whole move in 16.16 fixed point, clamped to the
      // range 0 to 1 (0 to 65536).
      long entry = 0 << 16;
      long exit = 1 << 16;
      if (velocity[0] == 0)
      {
         // With no motion on x, the boxes must already overlap on x, or they never meet.
         if (box[0] >= bounds[2] || box[2] <= bounds[0])
         {
            return -1;
         }
      }
      else
      {
         long near = ((long)(box[0] - (velocity[0] > 0 ? 256 : -256) - bounds[2]) << 16) / (long)velocity[0];
         long far = ((long)(box[2] - (velocity[0] > 0 ? 256 : -256) - bounds[0]) << 16) / (long)velocity[0];
         // A negative velocity makes near the later time, so the pair is swapped to keep near as
         // the earlier one.
         if (near > far)
         {
            long swap = near;
            near = far;
            far = swap;
         }

         if (near > entry)
         {
            entry = near;
         }

         if (far < exit)
         {
            exit = far;
         }

         // The overlap windows on the two axes do not intersect, so there is no contact during
         // this move.
         if (entry > exit)
         {
            return -1;
         }
      }

      if (velocity[1] == 0)
      {
         if (box[1] >= bounds[3] || box[3] <= bounds[1])
         {
            return -1;
         }
      }
      else
      {
         long near = ((long)(box[1] - (velocity[1] > 0 ? 256 : -256) - bounds[3]) << 16) / (long)velocity[1];
         long far = ((long)(box[3] - (velocity[1] > 0 ? 256 : -256) - bounds[1]) << 16) / (long)velocity[1];
         if (near > far)
         {
            long swap = near;
            near = far;
            far = swap;
         }

         if (near > entry)
         {
            entry = near;
         }

         if (far < exit)
         {
            exit = far;
         }

         if (entry > exit)
         {
            return -1;
         }
      }

      // Converts 16.16 to 8.8, so the result runs from 0 to 256. A hit halfway through the move
      // (32768) returns 128.
      return (int)(entry >> 8);
   }

   static Sprite lookupTile(int index, int group)
   {
      Sprite sprite = null;
      // Either id being -1 means no sprite.
      if (index != -1 && group != -1)
      {
         switch (group)
         {
         case 0:
            // Index 7 in group 0 is served from uiImages[0], not from imageCache.
            sprite = index == 7 ? Actor.uiImages[0] : Actor.imageCache[index];
            break;
         case 1:
            sprite = sprites[index];
            break;
         case 2:
            sprite = Actor.uiImages[index];
            break;
         case 3:
            sprite = menuSprites[index];
            break;
         default:
            sprite = null;
         }

         return sprite;
      }
      else
      {
         return null;
      }
   }

   static Sprite loadSprite(int resourceId, boolean clearItems)
   {
      Sprite sprite = new Sprite();
      byte[] loaded;
      byte[] data = loaded = GameCanvas.loadBytes(resourceId);
      // A missing or empty resource yields null.
      if (loaded != null && data.length != 0)
      {
         sprite.loadData(data, 0);
         // For some resources four colours are replaced with black
         if (!debugMode2
               && ("/9".equals(hintText) && resourceId == 1 || "/7".equals(hintText) && resourceId == 28 || "/8".equals(hintText)))
         {
            for (int item = 0; item < sprite.getCount(); ++item)
            {
               replaceItemColor(sprite, item, 15211552, 0);
               replaceItemColor(sprite, item, 9897735, 0);
               replaceItemColor(sprite, item, 11163946, 0);
               replaceItemColor(sprite, item, 7997954, 0);
            }
         }

         // Either the display items are cleared, or the current activeIndex is applied as the
         // palette.
         if (clearItems)
         {
            clearDisplayItem(sprite, -1);
         }
         else
         {
            sprite.setPaletteIndex(activeIndex);
         }
      }
      else
      {
         sprite = null;
      }

      return sprite;
   }

   static String getString(int id)
   {
      // Ids of 1000 and above map into the table from 174 onward, so 1005 becomes index 179. A
      // negative index yields null.
      int index = id >= 1000 ? 174 + id % 1000 : id;
      return index < 0 ? null : GameCanvas.getString(index);
   }

   // Replaces a space with '%' when the next character is a separator
   private static String encodeSpaces(String text)
   {
      StringBuffer created;
      StringBuffer buffer = created = new StringBuffer(text);
      int length = created.length();

      for (int i = 0; i < length; ++i)
      {
         char current = buffer.charAt(i);
         // The last character is never changed, since it has no following character to check.
         if (i + 1 >= length)
         {
            break;
         }

         char next = buffer.charAt(i + 1);
         if (current == 32 && isSeparator(next))
         {
            buffer.setCharAt(i, (char)37);
         }
      }

      return buffer.toString();
   }

   private static String replaceAll(String source, String target, String replacement)
   {
      // A null source stays null. A null target or replacement returns the source unchanged.
      if (source == null)
      {
         source = null;
      }
      else if (target != null && replacement != null)
      {
         StringBuffer buffer = new StringBuffer(256);
         int match = 0;
         int searchFrom = 0;

         while ((match = source.indexOf(target, searchFrom)) > -1)
         {
            buffer.append(source.substring(searchFrom, match));
            buffer.append(replacement);
            match += target.length();
            searchFrom = match;
         }

         buffer.append(source.substring(searchFrom));
         source = buffer.toString();
      }

      return source;
   }

   public static void hideOverlay()
   {
      if (levelTimer == 0)
      {
         startGame(59, 1, false);
      }

      activeEffect = -1;
   }

   static void setTimer(int duration)
   {
      // The first countdown always restarts at 30, whatever duration is passed.
      countdownA = 30;
      countdownB = duration;
   }

   private static void writeByte(int offset, byte value)
   {
      // Writes at the given offset and leaves position one byte past it.
      byteBuffer.position = offset;
      byte[] data = byteBuffer.data;
      offset = byteBuffer.position++;
      data[offset] = value;
   }

   public static void recordHighScore(int level, int combo)
   {
      // Only the first record is kept until comboCount returns to zero or below.
      if (comboCount <= 0)
      {
         comboCount = combo;
         highScoreLevel = level;
         highScoreTime = GameCanvas.randomRange(0, 4);
      }
   }

   static void dispatchEvent(int instanceId, int argA, int argB, int argC)
   {
      Actor actor = Actor.findByInstanceId(instanceId);
      if (actor != null)
      {
         actor.onFrame(argA, argB, argC);
      }

   }
}
