/** Start of the encounter marker, which moves to (800 - x, y); y is the encounter view's. */
final class HudPosition {
   /**
    * The marker thus runs from x 100 across to x 700.
    */
   static final int x = 100;
   static final int y = 120;
}
