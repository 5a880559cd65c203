/*
 * Plays the pause menu inside the first level, with the tests run in name order on one session.
 * a34 goes from the main menu into the level; each later test starts from the play or pause state
 * the one before it left, and g40 ends the MIDlet. The helpers press keys for fixed frame counts:
 * step holds a key for one frame, pick walks the cursor down to an entry, answer checks which
 * Yes/No question is open before answering it, and pause opens the menu with '0'.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu (jobs 34-40), played in the first level reached from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {


   /** The menu entries shown (text ids, flags dropped). */
   private static int[] items() throws Exception {
      // itemIds can be longer than itemCount, and masking with 0xfffffff drops the flag bits so
      // entries compare by text id.
      int[] ids = (int[]) Emu.get("itemIds"), shown = new int[(Integer) Emu.get("itemCount")];
      for (int i = 0; i < shown.length; i++) {
         shown[i] = ids[i] & 0xfffffff;
      }
      return shown;
   }

   private static int cursorItem() throws Exception {
      return ((int[]) Emu.get("itemIds"))[(Integer) Emu.get("cursorIndex")] & 0xfffffff;
   }

   /** A key down for one frame. */
   private static void step(int code) throws Exception {
      // One frame with the key down gives the game one poll of it; the two frames after the
      // release let the action run.
      Emu.display().keyPressed(code);
      Emu.frames(1);
      Emu.display().keyReleased(code);
      Emu.frames(2);
   }

   /** Moves the cursor down to the entry and presses FIRE. */
   private static void pick(int id) throws Exception {
      // Walks DOWN at most 8 times. The assert makes a missing entry fail here instead of firing
      // on the wrong row.
      for (int i = 0; i < 8 && cursorItem() != id; i++) {
         step(-2);
      }
      assertEquals(id, cursorItem());
      step(-5);
      Emu.frames(3);
   }

   /** Answers the open Yes/No dialog of the text (No is the default row; UP goes to Yes). */
   private static void answer(int text, boolean yes) throws Exception {
      // Waits up to 3 s for the dialog and checks its text id, so an unexpected question fails
      // before it is answered.
      assertTrue("dialog " + text, Emu.until(3000, () -> flag("dialogOpen")));
      assertEquals(text, (int) (Integer) Emu.get("currentItem"));
      if (yes) {
         step(-1);
      }
      step(-5);
      Emu.frames(3);
   }

   private static void pause() throws Exception {
      Emu.key(48); // '0'
      assertTrue(Emu.untilState(11));
      Emu.frames(8);
   }

   /**
    * Wraps the checked exception from Emu.get so the lambdas passed to Emu.until can read a flag.
    */
   private static boolean flag(String name) {
      try {
         return (Boolean) Emu.get(name);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }


   /**
    * Rounds posX to whole pixels so hero positions compare as ints.
    */
   private static int heroX() {
      return GameCanvas.roundToPixel(GameScreen.hero.posX);
   }


   @Test
   public void a34_pauseOpensAndResumesWherePlayWas() throws Exception {
      Emu.toMenu();
      Emu.key(-5); // first-time start (entry 167)
      assertTrue("loading", Emu.untilState(5));
      Emu.frames(100);
      Emu.key(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(30);
      // Walking RIGHT for ten frames moves the hero off the start point, which gives the position
      // checks after resume and restart something to measure.
      Emu.display().keyPressed(-4);
      Emu.frames(10);
      Emu.display().keyReleased(-4);
      Emu.frames(5);
      Unit hero = GameScreen.hero;
      int x = heroX();
      pause();
      assertTrue(GameScreen.paused);
      // no objective yet: entry 142 is dropped
      assertArrayEquals(new int[] {56, 57, 33, 34, 25, 39}, items());
      // elapsedMs must not change over 20 paused frames.
      long time = (Long) Emu.get("elapsedMs");
      Emu.frames(20);
      assertEquals("the world stands still", time, (long) (Long) Emu.get("elapsedMs"));
      Emu.key(-7); // BACK resumes
      assertTrue(Emu.untilState(18));
      Emu.frames(10);
      assertFalse(GameScreen.paused);
      // Resuming keeps the same hero object at the same pixel, and time then advances past the
      // paused value.
      assertSame(hero, GameScreen.hero);
      assertEquals(x, heroX());
      assertTrue("time goes on from where it was", (Long) Emu.get("elapsedMs") > time);
      pause();
      pick(56); // Resume
      assertTrue(Emu.untilState(18));
      Emu.frames(5);
      // the host hides the canvas (a call, another screen): back on it, the pause menu shows
      Display display = Display.getDisplay(GloftJUPK.instance);
      // A Form made current takes the canvas off screen; the canvas stays hidden for a frame and
      // 300 ms before it is made current again.
      display.setCurrent(new Form("call"));
      Emu.frames(1);
      Thread.sleep(300);
      display.setCurrent(GameScreen.class.cast(Emu.get(GloftJUPK.class, "screen")));
      assertTrue(Emu.untilState(11));
      Emu.key(-7);
      assertTrue(Emu.untilState(18));
      Emu.noErrors();
   }

   @Test
   public void b35_restartAsksAndStartsTheLevelAgain() throws Exception {
      Unit hero = GameScreen.hero;
      int x = heroX(), restarts = (Integer) Emu.get("restartCount");
      // a34 walked the hero past x 150, so a return to x 96 can only come from the restart.
      assertTrue("moved on from the start", x > 150);
      pause();
      pick(57);
      answer(164, false); // No: the pause menu stays, the level goes on
      assertEquals(11, GameScreen.screenState);
      assertSame(hero, GameScreen.hero);
      pick(57);
      // Yes reloads the actors, giving a new hero object at x 96 and a restartCount one higher.
      answer(164, true);
      assertTrue(Emu.untilState(18));
      Emu.frames(10);
      assertNotSame("the actors were loaded again", hero, GameScreen.hero);
      assertEquals("back at the start", 96, heroX());
      assertEquals(restarts + 1, (int) (Integer) Emu.get("restartCount"));
      Emu.noErrors();
   }

   @Test
   public void c36_optionsSwitchSoundAndVibration() throws Exception {
      pause();
      pick(33);
      assertTrue(Emu.untilState(12));
      Emu.frames(3);
      assertArrayEquals(new int[] {10, 49}, items());
      pick(10);
      assertTrue(Emu.untilState(13));
      Emu.frames(3);
      assertArrayEquals(new int[] {15, 16}, items());
      boolean on = (Boolean) Emu.get("soundEnabled");
      // The test picks the opposite of the current setting, so the check holds whatever earlier
      // tests left; record byte 0 follows the new value.
      pick(on ? 16 : 15);
      assertTrue(Emu.untilState(12));
      assertEquals(!on, Emu.get("soundEnabled"));
      assertEquals("stored", on ? 0 : 1, Emu.record()[0]);
      Emu.frames(3);
      pick(49);
      assertTrue(Emu.untilState(13));
      Emu.frames(3);
      boolean vib = (Boolean) Emu.get("vibrationEnabled");
      pick(vib ? 16 : 15);
      assertTrue(Emu.untilState(12));
      assertEquals(!vib, Emu.get("vibrationEnabled"));
      // Vibration is checked only in the in-memory settingsRecord here; f39 checks that it reached
      // the stored record.
      assertEquals(vib ? 0 : 1, ((byte[]) Emu.get("settingsRecord"))[2]);
      Emu.frames(3);
      Emu.key(-7); // BACK
      assertTrue(Emu.untilState(11));
      Emu.noErrors();
   }

   @Test
   public void d37_helpPagesAndBack() throws Exception {
      Emu.frames(3);
      pick(34);
      assertTrue(Emu.untilState(14));
      Emu.frames(3);
      // Help opens on page 0, and RIGHT moves to page 1.
      assertEquals(0, (int) (Integer) Emu.get("cursorIndex"));
      step(-4);
      assertEquals(1, (int) (Integer) Emu.get("cursorIndex"));
      step(-3);
      step(-3); // wraps to the last page
      assertEquals(4, (int) (Integer) Emu.get("cursorIndex"));
      Emu.key(-7);
      assertTrue("back to the pause menu", Emu.untilState(11));
      Emu.noErrors();
   }

   /**
    * Played: the script zone at x 512 adds objective 1002 (a notice after its text) and the one before the checkpoint
    * marks it done; the pause menu's objectives list (entry 142) shows it.
    */
   @Test
   public void e38_objectivesListShowsEachWithItsState() throws Exception {
      // d37 left the pause menu open, and BACK resumes play.
      Emu.key(-7);
      assertTrue(Emu.untilState(18));
      // Walking to x 530 crosses the script zone at 512, which holds gameState 2 while its text
      // shows.
      Emu.walkTo(530, 336);
      assertTrue("the script zone", Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.frames(5);
      Emu.key(-7); // BACK skips its text
      assertTrue("the notice", Emu.until(3000, () -> "T143: Z0.2".equals(Emu.get("headerText") + ": " + Emu.get("bodyText"))));
      Emu.frames(5);
      // A tap closes the notice and returns play to gameState 0. Row 0 of the objective table then
      // holds id 1002 in state 1.
      Emu.tap(400, 240);
      assertTrue(Emu.until(3000, () -> GameScreen.gameState == 0));
      int[][] table = (int[][]) Emu.get("objectiveTable");
      assertArrayEquals("added", new int[] {1002, 1}, table[0]);
      pause();
      // With an objective present, the pause menu gains entry 142 ahead of quit (25).
      assertArrayEquals(new int[] {56, 57, 33, 34, 142, 25, 39}, items());
      pick(142);
      assertTrue(Emu.untilState(19));
      Emu.frames(5);
      step(-7);
      assertTrue(Emu.untilState(11));
      Emu.key(-7);
      assertTrue(Emu.untilState(18));
      // The second script zone marks the objective done. table is the array read earlier, so the
      // change shows in it without another read, and row 1 still holds state 0.
      Emu.walkTo(975, 336);
      assertTrue("the script before the checkpoint", Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.frames(5);
      Emu.tap(400, 240); // the notice closes on a tap
      assertTrue(Emu.until(3000, () -> GameScreen.gameState == 0));
      assertArrayEquals("done", new int[] {1002, 2}, table[0]);
      assertEquals("one row", 0, table[1][1]);
      // The test ends paused, which is where f39 expects to start.
      pause();
      Emu.noErrors();
   }

   @Test
   public void f39_quitAsksAndUnloadsToMainMenu() throws Exception {
      Emu.frames(3);
      pick(25);
      // No keeps the pause menu open. Yes unloads through state 5, whose tip stays until FIRE.
      answer(58, false);
      assertEquals(11, GameScreen.screenState);
      pick(25);
      answer(58, true);
      assertTrue(Emu.untilState(5));
      Emu.frames(10);
      assertEquals("the tip shows until a key", 5, GameScreen.screenState);
      Emu.key(-5);
      assertTrue(Emu.untilState(7));
      Emu.frames(3);
      // Back on the main menu nothing of the level remains: no hero, no actors, and the cursor is
      // on Continue.
      assertEquals("the level is unloaded", null, GameScreen.hero);
      assertEquals(0, Actor.actorCount);
      assertEquals("main menu, cursor on the top entry: Continue", 55, cursorItem());
      byte[] saved = Emu.record();
      assertEquals(0, saved[13]); // the level to continue
      assertEquals("the pause vibration choice went out with this record", ((byte[]) Emu.get("settingsRecord"))[2], saved[2]);
      Emu.noErrors();
   }

   @Test
   public void g40_exitAsksAndEndsTheMidlet() throws Exception {
      Emu.key(-5); // Continue
      assertTrue(Emu.untilState(5));
      Emu.frames(80);
      Emu.key(-5);
      assertTrue(Emu.untilState(18));
      Emu.frames(20);
      pause();
      pick(39);
      answer(20, false);
      assertEquals(11, GameScreen.screenState);
      // No leaves the loop running with runState 0; Yes turns runState to -1.
      assertEquals(0, GameCanvas.runState);
      pick(39);
      answer(20, true);
      assertTrue(Emu.until(3000, () -> GameCanvas.runState == -1));
      // Polls up to 300 times, 10 ms apart, for the launcher to take the game's place.
      for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == GloftJUPK.instance; i++) {
         Thread.sleep(10); // Emu.until stops waiting once the loop has ended
      }
      assertNotSame("notifyDestroyed: the launcher replaced the game", GloftJUPK.instance, MIDletBridge.getCurrentMIDlet());
      Emu.noErrors();
   }

}
