/** The saved stage and step pair. */
final class Progress {
   /**
    * Both start at 0, like any static int, until set.
    */
   static int stage;
   static int step;
}
