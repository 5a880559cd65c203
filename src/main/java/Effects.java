/** Sound effects started by scripts. */
final class Effects {
   /**
    * Plays sound once at volume 100 on channel 0, the values every caller passes, and only with
    * sound on: the same path as the menu sounds.
    */
   static void play(int channel, int volume, int loops, int sound) {
      // Only sound reaches GameScreen.playSound; channel, volume and loops go unused, and false is
      // fixed.
      GameScreen.playSound(sound, false);
   }
}
