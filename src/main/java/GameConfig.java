/**
 * Top-left draw positions of the sprites[14] gameplay controls on the 800x480 frame. The pad
 * (frame 0, 236x236) is centred on x 143, where the pad direction is measured; its direction
 * overlays (frames 1-8) have the pad's size and place. Buttons are 100x100, steering arrows 145x110.
 */
final class GameConfig {
   static final int padY = 234;
   /**
    * All pad overlays share the pad's top, y 234, so they land exactly on frame 0.
    */
   static final int padCenterY = padY;
   static final int padSideY = padY;
   static final int padOtherSideY = padY;
   static final int padBottomY = padY;
   /**
    * Steering arrows are 145 x 110, so they span y 350 to 460.
    */
   static final int steerY = 350;
   static final int boostX = 605;
   static final int boostY = 350;
   static final int primaryX = 690;
   /**
    * Primary sits 110 px above the attack button, in the same x 690 column.
    */
   static final int primaryY = 240;
   static final int attackX = 690;
   static final int attackY = 350;
   static final int secondaryX = 580;
   static final int secondaryY = 350;
   static final int swapX = 690;
   /**
    * Swap uses the attack button's place, and KeyCodes.SWAP takes that rectangle for the partner.
    */
   static final int swapY = 350;
   static final int interactX = 580;
   static final int interactY = 240;
   static final int pauseX = 690;
   // the challenge animation sits where the encounter view does
   static final int challengeX = 400;
   /**
    * The same y as HudPosition.y.
    */
   static final int challengeY = 120;
}
