import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a level and of the game (jobs 41-43), one session from the first level to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndJobsTest {
   static final ByteArrayOutputStream err = new ByteArrayOutputStream();

   private static Object get(String name) throws Exception {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static int menuItem() throws Exception {
      return ((int[]) get("itemIds"))[(Integer) get("cursorIndex")] & 0xfffffff;
   }

   private static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   /** Waits for the loading screen to finish and leaves it with FIRE (the tip look waits for a key). */
   private static void loadInto(int state) throws Exception {
      assertTrue("loading", Emu.untilState(5));
      for (int i = 0; i < 40 && GameScreen.bonusX == 5; i++) {
         Emu.frames(5);
         Emu.key(-5);
      }
      assertTrue(Emu.untilState(state));
      Emu.frames(10);
   }

   /**
    * Ends the level through its exit zone (kind 4, subtype 1). The hero does not get past the
    * first enemy yet (combat is another issue's), so it is set down 64 px before the zone and,
    * once the camera is on it, walks in with RIGHT.
    */
   private static void walkIntoExit() throws Exception {
      Actor exit = null;
      for (int i = 0; i < Actor.actorCount; i++) {
         Actor a = Actor.actors[i];
         if (a != null && a.kind == 4 && a.params[1] == 1) {
            exit = a;
         }
      }
      assertNotNull("the level has an exit zone", exit);
      GameScreen.hero.setPosition(exit.posX - GameCanvas.toFixed(64), GameScreen.hero.posY);
      Emu.frames(30); // the camera follows; actors off screen do not update
      System.out.println("PROBE t=" + ((Unit) exit).timer + " ht=" + GameScreen.hero.timer + " en=" + Unit.enabled + " fr=" + Unit.frozen + " vis=" + Actor.visibleCount + " n=" + Actor.actorCount + " mode=" + GameScreen.gameState);
      Emu.frames(10);
      System.out.println("PROBE t=" + ((Unit) exit).timer + " ht=" + GameScreen.hero.timer + " vis=" + Actor.visibleCount);
      Emu.display().keyPressed(-4);
      assertTrue("level complete", Emu.untilState(25));
      Emu.display().keyReleased(-4);
      Emu.frames(10);
   }

   static void noErrors() {
      String s = err.toString();
      int i = s.indexOf("Exception");
      assertTrue(s.substring(Math.max(0, i - 200), Math.min(s.length(), i + 800)), i < 0);
   }

   @Test
   public void a41_levelCompleteScoresUnlocksSavesAndOkGoesOn() throws Exception {
      final PrintStream old = System.err;
      System.setErr(new PrintStream(err, true) {
         public void write(byte[] b, int o, int n) {
            super.write(b, o, n);
            old.write(b, o, n);
         }
      });
      Emu.boot();
      assertTrue(Emu.untilState(4));
      Emu.frames(5);
      Emu.key(-5);
      Emu.key(-5);
      assertTrue(Emu.untilState(7));
      Emu.frames(5);
      Emu.key(-5); // first-time start (entry 167): Normal
      loadInto(18);
      assertEquals(0, (int) (Integer) get("lastZoneType"));
      Emu.frames(40);
      walkIntoExit();
      int[][] table = (int[][]) get("pathTable");
      System.out.println("PROBE table " + java.util.Arrays.deepToString(table) + " rec=" + java.util.Arrays.toString(record()));
      int total = 0;
      for (int i = 0; i < 5; i++) {
         total += table[i][1];
      }
      assertEquals("the total row", total, table[5][1]);
      assertTrue("played under 140 s: time bonus 1500", table[3][0] < 140 && table[3][1] == 1500);
      byte[] saved = record();
      assertEquals("the next level unlocked", 2, saved[8]);
      assertEquals("and saved as the continue point", 1, saved[13]);
      assertEquals(null, GameScreen.hero); // the level is unloaded
      Emu.key(-5); // OK: the next level
      loadInto(18);
      assertEquals(1, (int) (Integer) get("lastZoneType"));
      assertNotNull(GameScreen.hero);
      noErrors();
   }

   @Test
   public void b41_backFromResultsGoesToTheMenu() throws Exception {
      Emu.frames(40);
      walkIntoExit();
      assertEquals(3, record()[8]);
      Emu.key(-7);
      loadInto(7);
      assertEquals("Continue, at the third level", 55, menuItem());
      assertEquals(2, (int) (Integer) get("lastZoneType"));
      noErrors();
   }

   /** The last level, reached through the unlock-all cheat (a 3 s hold in the top-left corner). */
   @Test
   public void c42_lastLevelOnNormalUnlocksHard() throws Exception {
      Emu.display().pointerPressed(480 - 40, 40);
      Thread.sleep(3300);
      Emu.display().pointerReleased(480 - 40, 40);
      Emu.frames(5);
      assertEquals(true, get("unlockAllCheat"));
      while (menuItem() != 26) {
         Emu.key(-2);
      }
      Emu.key(-5); // level select
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
      assertEquals("every level listed", 9, (int) (Integer) get("itemCount"));
      Emu.key(-1); // wraps to the last level
      Emu.key(-5);
      loadInto(18);
      assertEquals(8, (int) (Integer) get("lastZoneType"));
      assertEquals(1, (int) (Integer) get("difficulty"));
      assertEquals(0, (int) (Integer) get("unlockedDifficulty"));
      Emu.frames(40);
      walkIntoExit();
      Emu.key(-7); // BACK is not taken on the last level
      assertEquals(25, GameScreen.bonusX);
      Emu.key(-5);
      assertTrue(Emu.untilState(26));
      Emu.frames(3);
      assertEquals(1, (int) (Integer) get("unlockedDifficulty"));
      assertEquals("stored", 1, record()[7]);
      noErrors();
   }

   @Test
   public void d43_endingCreditsThenMenuWhereHardIsOpen() throws Exception {
      Emu.key(-5);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      assertEquals("credits mode: OK leaves", true, get("creditsMode"));
      Emu.key(-7); // BACK does not leave the credits
      assertEquals(20, GameScreen.bonusX);
      Emu.key(-5);
      assertTrue(Emu.untilState(7)); // not a large screen: no external screen (27/28)
      Emu.frames(3);
      while (menuItem() != 27) {
         Emu.key(-2);
      }
      Emu.key(-5); // New game: progress exists, so text 23 asks first
      assertEquals(23, (int) (Integer) get("currentItem"));
      Emu.key(-1);
      Emu.key(-5); // Yes
      assertTrue(Emu.untilState(15));
      Emu.frames(3);
      int[] ids = (int[]) get("itemIds");
      assertEquals(3, (int) (Integer) get("itemCount"));
      assertEquals("Hard is selectable", 44, ids[2]);
      noErrors();
   }
}
