/*
 * Plays one emulator session from the first level to the ending. The test methods run in name
 * order, and each depends on the screen, level and saved record that the previous one left behind.
 * Levels are finished by placing the hero near the level's exit zone and walking in, not by
 * playing through, and the results table, the saved record bytes and the unlocked difficulty are
 * then checked. Menu navigation uses the game's item ids under the cursor, read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;



import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a level and of the game (jobs 41-43), one session from the first level to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndJobsTest {


   /**
    * Looks up the id of the menu entry under the cursor. The mask keeps the low 28 bits, so flags
    * set above them do not stop a comparison with plain ids such as 26.
    */
   private static int menuItem() throws Exception {
      return ((int[]) Emu.get("itemIds"))[(Integer) Emu.get("cursorIndex")] & 0xfffffff;
   }



   /**
    * Ends the level through its exit zone (kind 4, subtype 1). The hero does not get past the
    * first enemy yet (combat is another issue's), so it is set down 32 px before the zone (out of
    * the last enemy's 300 px sight) and, once the camera has scrolled to it, walks into it with
    * RIGHT. Only units near the view are updated, and an idle camera re-centres at 40 px/s.
    */
   private static void walkIntoExit() throws Exception {
      // Scans the whole actor list, so if several zones match, the last one is kept.
      Actor exit = null;
      for (int i = 0; i < Actor.actorCount; i++) {
         Actor a = Actor.actors[i];
         if (a != null && a.kind == 4 && a.params[1] == 1) {
            exit = a;
         }
      }
      assertNotNull("the level has an exit zone", exit);
      // Only x changes, so the hero stays on its own row. toFixed turns the 32 px into the same
      // fixed-point units as posX.
      GameScreen.hero.setPosition(exit.posX - GameCanvas.toFixed(32), GameScreen.hero.posY);
      final Unit zone = (Unit) exit;
      // The zone's timer only rises while the zone is being updated, so a rise shows that the
      // camera has brought it into view.
      final int ticks = zone.timer;
      // the camera scrolls after the hero; the zone is updated once it is in view
      assertTrue("the zone is updated", Emu.until(60000, () -> zone.timer > ticks));
      // RIGHT stays down until the level leaves play (state 18) or the hero is 16 px past the
      // zone's x. The until result is ignored, and the state-25 assertion below reports a failure.
      Emu.display().keyPressed(-4);
      Emu.until(3000, () -> GameScreen.screenState != 18 || GameCanvas.roundToPixel(GameScreen.hero.posX) >= GameCanvas.roundToPixel(zone.posX) + 16);
      Emu.display().keyReleased(-4);
      assertTrue("level complete", Emu.untilState(25));
      Emu.frames(10);
   }


   /**
    * Levels are reached through level select with the unlock-all cheat on (a 3 s hold in the
    * top-left corner of the main menu).
    */
   @Test
   public void a41_levelCompleteScoresSavesAndOkGoesOn() throws Exception {
      // Device point (440, 40) is game point (40, 40), the menu's top-left corner. The hold runs
      // 3.3 s of wall time, just over the 3 s the cheat needs.
      Emu.toMenu();
      Emu.display().pointerPressed(480 - 40, 40);
      Thread.sleep(3300);
      Emu.display().pointerReleased(480 - 40, 40);
      Emu.frames(12); // a release counts after the 6-frame blink
      assertEquals(true, Emu.get("unlockAllCheat"));
      levelSelect();
      // With the cheat on, all nine levels are listed.
      assertEquals("every level listed", 9, (int) (Integer) Emu.get("itemCount"));
      Emu.key(-2); // the second level
      Emu.key(-5);
      Emu.loadInto(18);
      // The wall-clock start is compared below with the level time in the results, so it is taken
      // right after loading ends.
      long start = System.currentTimeMillis();
      assertEquals(1, (int) (Integer) Emu.get("lastZoneType"));
      Emu.frames(40);
      walkIntoExit();
      long played = (System.currentTimeMillis() - start) / 1000;
      // Rows 0 to 4 hold the separate scores and row 5 holds their total, with points in column 1.
      // Row 3, column 0 holds the level time in seconds, which must match the measured time within
      // 2 s.
      int[][] table = (int[][]) Emu.get("scoreTable");
      int total = 0;
      for (int i = 0; i < 5; i++) {
         total += table[i][1];
      }
      assertEquals("the total row", total, table[5][1]);
      assertTrue("the level's time " + table[3][0] + " s, played " + played + " s", table[3][0] > 0 && Math.abs(table[3][0] - played) <= 2);
      assertTrue("played under 140 s: time bonus 1500", table[3][0] < 140 && table[3][1] == 1500);
      assertEquals(null, GameScreen.hero); // the level is unloaded
      // Byte 13 of the saved record holds the level to continue from. Finishing the second level
      // stores 2.
      assertEquals("the next level saved as the continue point", 2, Emu.record()[13]);
      Emu.key(-5); // OK: the next level
      Emu.loadInto(18);
      assertEquals(2, (int) (Integer) Emu.get("lastZoneType"));
      assertNotNull(GameScreen.hero);
      Emu.noErrors();
   }

   /** Main menu → level select (the difficulty list first when none is chosen yet: Normal). */
   private static void levelSelect() throws Exception {
      // Presses DOWN until the cursor is on level select (26), at most ten times. If the
      // difficulty list (state 15) opens first, the cursor is moved to 43 and taken. After that
      // the level list is state 8.
      for (int i = 0; i < 10 && menuItem() != 26; i++) {
         Emu.key(-2);
      }
      Emu.key(-5);
      Emu.frames(5);
      if (GameScreen.screenState == 15) {
         for (int i = 0; i < 5 && menuItem() != 43; i++) {
            Emu.key(-2);
         }
         Emu.key(-5);
      }
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
   }

   @Test
   public void b41_backFromResultsGoesToTheMenu() throws Exception {
      // Carries on in the level that the OK of the previous test loaded.
      Emu.frames(40);
      walkIntoExit();
      // The continue point advances again, to 3.
      assertEquals(3, Emu.record()[13]);
      Emu.key(-7);
      Emu.loadInto(7);
      // BACK from the results goes through the loading screen to the main menu, with the cursor on
      // Continue (55).
      assertEquals("Continue, at the fourth level", 55, menuItem());
      assertEquals(3, (int) (Integer) Emu.get("lastZoneType"));
      Emu.noErrors();
   }

   @Test
   public void c42_lastLevelOnNormalUnlocksHard() throws Exception {
      // The unlock-all cheat is still on from the first test, so all levels can be chosen.
      levelSelect();
      Emu.key(-1); // wraps to the last level
      Emu.key(-5);
      Emu.loadInto(18);
      assertEquals(8, (int) (Integer) Emu.get("lastZoneType"));
      // Normal is difficulty 1, and before this run no higher difficulty is unlocked (0).
      assertEquals(1, (int) (Integer) Emu.get("difficulty"));
      assertEquals(0, (int) (Integer) Emu.get("unlockedDifficulty"));
      Emu.frames(40);
      walkIntoExit();
      Emu.key(-7); // BACK is not taken on the last level
      assertEquals(25, GameScreen.screenState);
      // FIRE on the results of the last level leads to state 26 rather than to another level. By
      // then the unlock is in the game state and in byte 7 of the record.
      Emu.key(-5);
      assertTrue(Emu.untilState(26));
      Emu.frames(3);
      assertEquals(1, (int) (Integer) Emu.get("unlockedDifficulty"));
      assertEquals("stored", 1, Emu.record()[7]);
      Emu.noErrors();
   }

   @Test
   public void d43_endingCreditsThenMenuWhereHardIsOpen() throws Exception {
      // Starts from state 26, where the previous test stopped.
      Emu.key(-5);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      assertEquals("credits mode: OK leaves", true, Emu.get("creditsMode"));
      Emu.key(-7); // BACK does not leave the credits
      assertEquals(20, GameScreen.screenState);
      Emu.key(-5);
      assertTrue(Emu.untilState(7)); // not a large screen: no external screen (27/28)
      Emu.frames(3);
      // Moves to New game (27).
      for (int i = 0; i < 10 && menuItem() != 27; i++) {
         Emu.key(-2);
      }
      Emu.key(-5); // New game: progress exists, so text 23 asks first
      assertEquals(23, (int) (Integer) Emu.get("currentItem"));
      // UP moves the answer to Yes before FIRE confirms it.
      Emu.key(-1);
      Emu.key(-5); // Yes
      assertTrue(Emu.untilState(15));
      Emu.frames(3);
      int[] ids = (int[]) Emu.get("itemIds");
      // The difficulty list now has three entries, and the third is Hard (44).
      assertEquals(3, (int) (Integer) Emu.get("itemCount"));
      assertEquals("Hard is selectable", 44, ids[2]);
      Emu.noErrors();
   }
}
