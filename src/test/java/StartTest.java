/*
 * Boots the MIDlet, waits for the title (state 4), answers its sound question and leaves the title
 * with two FIRE presses, then expects the main menu (state 7) with runState 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game boots through its own startApp to the title screen, and a key there leads to the main menu. */
public class StartTest {
   @Test
   public void bootsToTitleThenMainMenu() throws Exception {
      Emu.boot();
      assertTrue("title screen", Emu.untilState(4));
      Emu.frames(5);
      Emu.key(-5); // answers the sound question
      Emu.key(-5);
      assertTrue("main menu", Emu.untilState(7));
      assertEquals(0, GameCanvas.runState);
   }
}
