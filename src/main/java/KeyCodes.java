/**
 * Touch rectangles {x, y, w, h} on the 800x480 frame, each covering the place where its button is
 * drawn (sprites[14] frames; see GameConfig for the sizes).
 */
final class KeyCodes {
   /**
    * Top right: x 690 to 790, y 10 to 110.
    */
   static final int[] PAUSE = {GameConfig.pauseX, 10, 100, 100};
   /**
    * The left arrow is at x 50; the right arrow shares the boost button's place at (605, 350).
    */
   static final int[] STEER_LEFT = {50, GameConfig.steerY, 145, 110};
   static final int[] STEER_RIGHT = {GameConfig.boostX, GameConfig.boostY, 145, 110};
   /**
    * Each rectangle starts at its button's top-left from GameConfig and spans the 100 x 100
    * button.
    */
   static final int[] PRIMARY = {GameConfig.primaryX, GameConfig.primaryY, 100, 100};
   static final int[] SECONDARY = {GameConfig.secondaryX, GameConfig.secondaryY, 100, 100};
   static final int[] SWAP = {GameConfig.swapX, GameConfig.swapY, 100, 100};
   static final int[] ATTACK = {GameConfig.attackX, GameConfig.attackY, 100, 100};
   static final int[] INTERACT = {GameConfig.interactX, GameConfig.interactY, 100, 100};
   // Tutorial steps 0, 4 and 8 wait for keys 6 ('0'), 5 (fire) and 17 ('#'): the primary,
   // attack and secondary buttons.
   static final int[] TUTORIAL_PRIMARY = PRIMARY;
   static final int[] TUTORIAL_ATTACK = ATTACK;
   static final int[] TUTORIAL_SECONDARY = SECONDARY;
   // Messages, dialog text and the challenge take a tap anywhere.
   static final int[] CONFIRM = {0, 0, 800, 480};
   static final int[] FIRE = CONFIRM;
   static final int[] SELECT = CONFIRM;
   static final int[] ACTION = CONFIRM;
   // debug toggle and the debug menu's (undrawn) cross of keys
   static final int[] DEBUG = {0, 0, 80, 80};
   /**
    * The cross centres on x 400: columns start at 240, 350 and 460 and rows at 80, 190 and 300,
    * each 100 px with 10 px gaps.
    */
   static final int[] DEBUG_UP = {350, 80, 100, 100};
   static final int[] DEBUG_OK = {350, 190, 100, 100};
   static final int[] DEBUG_DOWN = {350, 300, 100, 100};
   static final int[] DEBUG_LEFT = {240, 190, 100, 100};
   static final int[] DEBUG_RIGHT = {460, 190, 100, 100};
   // Yes/no rows: frames 38/39 (400x62, centred) at x 400 and y textY + 12 - textH / 2 (+100 for
   // the lower row), with textY 228 (small) or 250 (large) and a one-line textH of 34.
   static final int[] smallUpperRow = {200, 192, 400, 62};
   /**
    * Small rows: 228 + 12 - 17 = 223 is the row centre; minus 31, half of 62, gives top 192, and
    * +100 gives 292 here. Large rows give 245, top 214 and 314.
    */
   static final int[] smallLowerRow = {200, 292, 400, 62};
   static final int[] largeUpperRow = {200, 214, 400, 62};
   static final int[] largeLowerRow = {200, 314, 400, 62};
   // the upper and lower row of either size
   static final int[] UPPER_ROW = {200, 192, 400, 84};
   /**
    * Each merged rectangle spans both sizes: upper 192 to 276 covers 192-254 and 214-276, and
    * lower 292 to 376 covers 292-354 and 314-376.
    */
   static final int[] LOWER_ROW = {200, 292, 400, 84};
   // Soft keys: 100x50 frames drawn top-left on the bottom bar.
   static final int LEFT_SOFTKEY_Y = 430;
   static final int CENTER_SOFTKEY_X = 350;
   static final int CENTER_SOFTKEY_Y = 430;
   /**
    * The right key ends at x 800 and every soft key at y 480, the frame's edges.
    */
   static final int RIGHT_SOFTKEY_X = 700;
   static final int RIGHT_SOFTKEY_Y = 430;
   static final int[] LEFT_SOFTKEY = {0, LEFT_SOFTKEY_Y, 100, 50};
   static final int[] CENTER_SOFTKEY = {CENTER_SOFTKEY_X, CENTER_SOFTKEY_Y, 100, 50};
   static final int[] RIGHT_SOFTKEY = {RIGHT_SOFTKEY_X, RIGHT_SOFTKEY_Y, 100, 50};
   // Back is the icon drawn for right-hand soft key value 2, the centre key.
   static final int[] SOFT_RIGHT = CENTER_SOFTKEY;
   /**
    * BACK and SOFT_RIGHT are both the centre key's rectangle at (350, 430).
    */
   static final int[] BACK = CENTER_SOFTKEY;
}
