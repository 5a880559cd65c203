/*
 * Drives one booted game through the main menu and its sub-screens, checking screen states, menu
 * contents, cursor rows and the saved settings record after each input. The test methods run in
 * name order and share one emulator session. Each method leaves the game on the main menu (state
 * 7) or in play, and the next starts from there, so renaming or reordering a method changes what
 * the later ones see. The helpers work together: press sends single key presses, choose walks the
 * cursor to an entry, play and quit move between the menu and a level, and menu reads the shown
 * entries with their flag bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7-18: the main menu's entries, played in order through one booted game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

   /** Job 7 without progress: New game goes straight to the difficulty list; BACK returns. */
   @Test
   public void a_menuWithoutProgress() throws Exception {
      // Boots a fresh game with no record and waits for the title (state 4), whose sound question
      // the first FIRE answers.
      Emu.boot();
      assertTrue(Emu.untilState(4));
      Emu.frames(5);
      press(-5); // sound: No
      press(-5);
      assertTrue(Emu.untilState(7));
      Emu.frames(3);
      // Without saved progress the menu starts with first-time start (167) and offers no Continue
      // (55).
      assertArrayEquals(new int[] {167, 27, 26, 33, 34, 36, 39}, menu());
      choose(27);
      // With nothing to overwrite, New game (27) opens the difficulty list (state 15) without a
      // dialog. menuContext 0 marks that list as reached from New game; c reaches it from options
      // with 2.
      assertTrue(Emu.untilState(15));
      assertEquals(false, Emu.get("dialogOpen"));
      assertEquals(0, Emu.get("menuContext"));
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** Job 11: the options list; erase is flagged without progress and the cursor passes it; BACK to the menu. */
   @Test
   public void b_options() throws Exception {
      choose(33);
      assertTrue(Emu.untilState(9));
      // Erase (48) carries the high flag bit while there is no progress, and menu keeps flags, so
      // the expected value includes it.
      assertArrayEquals(new int[] {10, 49, 41, 48 | 0x80000000}, menu());
      int[] seen = new int[4];
      for (int i = 0; i < 4; i++) {
         press(-2);
         seen[i] = (Integer) Emu.get("cursorIndex");
      }
      // From row 0, four DOWN presses trace 1, then 2, then past the flagged row 3 back to 0, then
      // 1.
      assertArrayEquals(new int[] {1, 2, 0, 1}, seen);
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** Jobs 12-14: sound, vibration and difficulty are applied and stored; Hard stays locked. */
   @Test
   public void c_soundVibrationDifficulty() throws Exception {
      choose(33);
      choose(10);
      assertTrue(Emu.untilState(10));
      // The on/off list opens on the current value: sound was answered No at boot, so the cursor
      // is on Off (row 1).
      assertEquals("cursor on Off", 1, Emu.get("cursorIndex"));
      choose(15);
      assertTrue(Emu.untilState(9));
      assertEquals(true, Emu.get("soundEnabled"));
      // Record byte 0 stores sound as 1 after On (15) and 0 after Off (16); byte 2 does the same
      // for vibration below.
      assertEquals(1, Emu.record()[0]);
      choose(10);
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, Emu.get("soundEnabled"));
      assertEquals(0, Emu.record()[0]);
      choose(49);
      assertTrue(Emu.untilState(10));
      // Vibration is still on from the first-run defaults, so its list opens on On (row 0).
      assertEquals("cursor on On", 0, Emu.get("cursorIndex"));
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, Emu.get("vibrationEnabled"));
      assertEquals(0, Emu.record()[2]);
      choose(49);
      choose(15);
      assertTrue(Emu.untilState(9));
      assertEquals(true, Emu.get("vibrationEnabled"));
      assertEquals(1, Emu.record()[2]);
      choose(41);
      assertTrue(Emu.untilState(15));
      assertEquals(2, Emu.get("menuContext"));
      // From options the difficulty list flags Hard (44) as locked, and its cursor starts on the
      // stored difficulty, Normal.
      assertArrayEquals(new int[] {42, 43, 44 | 0x80000000}, menu());
      assertEquals("cursor on Normal", 1, Emu.get("cursorIndex"));
      press(-2); // Hard is locked: DOWN wraps to Easy
      assertEquals(0, Emu.get("cursorIndex"));
      // FIRE on Easy sets GameScreen.difficulty and record byte 6 to 0 at once, and opens message
      // 47 followed by Easy's name (text 42).
      press(-5);
      assertEquals(0, GameScreen.difficulty);
      assertEquals(0, Emu.record()[6]);
      assertEquals(true, Emu.get("dialogOpen"));
      assertEquals("T47 T42", Emu.get("currentMessage"));
      press(-5);
      assertEquals(false, Emu.get("dialogOpen"));
      press(-7);
      assertTrue(Emu.untilState(9));
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** One action a press: a key held for three frames moves the difficulty list one row, opens and closes message 47 once, turns one help page. */
   @Test
   public void ca_heldKeyActsOnce() throws Exception {
      choose(33);
      choose(41);
      assertTrue(Emu.untilState(15));
      assertEquals("cursor on Easy", 0, Emu.get("cursorIndex"));
      Emu.hold(-2, 3); // one row (a second one would wrap past the locked Hard)
      assertEquals(1, Emu.get("cursorIndex"));
      Emu.hold(-1, 3);
      assertEquals(0, Emu.get("cursorIndex"));
      // FIRE held for three frames opens message 47 once; a repeat on the held frames would close
      // it again.
      Emu.hold(-5, 3);
      assertEquals("message 47 stays open", true, Emu.get("dialogOpen"));
      Emu.hold(-5, 3);
      assertEquals(false, Emu.get("dialogOpen"));
      // Five more frames after the second hold show that the release did not reopen the message.
      Emu.frames(5);
      assertEquals("not opened again", false, Emu.get("dialogOpen"));
      press(-7);
      assertTrue(Emu.untilState(9));
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(34);
      assertTrue(Emu.untilState(14));
      // Four frames of RIGHT turn exactly one help page, from T60 to T62.
      Emu.hold(-4, 4);
      assertEquals("one page", "T62", Emu.get("helpTitle"));
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** Jobs 16 and 17: help pages turn and wrap; About shows the JAD's MIDlet-Version and scrolls. */
   @Test
   public void d_helpAndAbout() throws Exception {
      choose(34);
      assertTrue(Emu.untilState(14));
      assertEquals("T60", Emu.get("helpTitle"));
      // RIGHT moves forward one page. From page 1, two LEFT presses go to page 0 and then wrap to
      // the last page, 4 (T68).
      press(-4);
      assertEquals("T62", Emu.get("helpTitle"));
      press(-3);
      press(-3);
      assertEquals(4, Emu.get("cursorIndex"));
      assertEquals("T68", Emu.get("helpTitle"));
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(36);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      // About's text is text 88 joined with the MIDlet-Version from the JAD the emulator booted
      // with.
      assertEquals("T88 1.2.3\n", Emu.get("statusText"));
      // DOWN held for ten frames pushes scrollY below -2. One UP press afterwards raises it by
      // exactly 2.
      Emu.display().keyPressed(-2);
      Emu.frames(10);
      Emu.display().keyReleased(-2);
      int down = (Integer) Emu.get("scrollY");
      assertTrue("scrolled " + down, down < -2);
      press(-1);
      assertEquals(down + 2, Emu.get("scrollY"));
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** About: DOWN makes the text move 4 px a frame instead of 2; opening About again starts at 2. */
   @Test
   public void da_aboutScrollSpeed() throws Exception {
      choose(36);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      // A single DOWN press sets scrollY to -4, the fast speed.
      Emu.key(-2);
      assertEquals(-4, Emu.get("scrollY"));
      int y = (Integer) Emu.get("scrollTextY"), frame = GameCanvas.frameCount;
      Emu.frames(5);
      int moved = y - (Integer) Emu.get("scrollTextY"), n = GameCanvas.frameCount - frame;
      // A floor of 3 px a frame lies between the 2 and 4 px speeds, so only the fast one passes;
      // for example, 5 frames must move the text at least 15 px.
      assertTrue(moved + " px in " + n + " frames", moved >= 3 * n);
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(36);
      assertTrue(Emu.untilState(20));
      // Reopening About starts again at the slow speed, -2.
      assertEquals(-2, Emu.get("scrollY"));
      press(-7);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /** Job 10: only the unlocked level is listed; BACK returns; a tap on it loads it and play begins. */
   @Test
   public void e_levelSelect() throws Exception {
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
      // Only the first level is unlocked, so the level list holds the single entry 1000.
      assertArrayEquals(new int[] {1000}, menu());
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.tap(400, 251);
      play();
      assertEquals(0, Emu.get("lastZoneType"));
      // Starting the level writes its number to record byte 13, which makes the menu offer
      // Continue afterwards.
      assertEquals("saved level", 0, Emu.record()[13]);
      Emu.noErrors();
   }

   /** Level select with its one level: FIRE starts that level (the key cursor is unset with one row). */
   @Test
   public void ea_levelSelectOneLevelByKey() throws Exception {
      quit();
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
      // With a single row the key cursor is unset, yet FIRE still starts that level.
      Emu.key(-5);
      play();
      assertEquals(0, Emu.get("lastZoneType"));
      Emu.noErrors();
   }

   /** Job 9: with a saved level the menu offers Continue (no first-time start), which loads that level. */
   @Test
   public void f_continue() throws Exception {
      quit();
      // The saved level replaces entry 167 with Continue (55) at the top of the menu.
      assertArrayEquals(new int[] {55, 27, 26, 33, 34, 36, 39}, menu());
      choose(55);
      play();
      assertEquals(0, Emu.get("lastZoneType"));
      Emu.noErrors();
   }

   /** Job 7 with progress: the overwrite question (BACK cancels), Yes resets progress, the chosen difficulty plays level 1. */
   @Test
   public void g_newGameOverSavedProgress() throws Exception {
      quit();
      choose(27);
      // Saved progress makes New game ask question 23 first, with No as the default row.
      assertEquals(true, Emu.get("dialogOpen"));
      assertEquals(23, Emu.get("currentItem"));
      assertEquals("default No", 0, Emu.get("dialogAnswer"));
      // BACK closes the question without starting anything, and the menu stays in state 7.
      press(-7);
      assertEquals(false, Emu.get("dialogOpen"));
      assertEquals(7, GameScreen.screenState);
      choose(27);
      // UP moves to Yes, and FIRE resets progress (lastZoneType -1, level count byte 8 back to 1)
      // before the difficulty list opens.
      press(-1);
      press(-5);
      assertTrue(Emu.untilState(15));
      assertEquals(0, Emu.get("menuContext"));
      assertEquals(-1, Emu.get("lastZoneType"));
      assertEquals(1, ((byte[]) Emu.get("settingsRecord"))[8]);
      // The cursor starts on Easy because c stored difficulty 0.
      press(-2); // Easy -> Normal
      press(-5);
      play();
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, Emu.get("lastZoneType"));
      assertEquals(1, Emu.record()[6]);
      Emu.noErrors();
   }

   /** Job 10 with several levels (the corner unlock): keys pick the third level (the left soft key shows once the cursor moves), which loads. */
   @Test
   public void h_levelSelectSeveral() throws Exception {
      quit();
      // The pointer is held 3.3 s near the top-right corner (x 460, y 20), which unlocks the
      // levels; 12 frames then pass before the menu is used.
      Emu.display().pointerPressed(480 - 20, 20);
      Thread.sleep(3300);
      Emu.display().pointerReleased(480 - 20, 20);
      Emu.frames(12);
      choose(26);
      assertTrue(Emu.untilState(8));
      // The level list now has nine entries, and the left soft key stays unset (-1) until the
      // cursor moves.
      assertEquals(9, Emu.get("itemCount"));
      assertEquals(-1, Emu.get("leftSoftKey"));
      // Two DOWN presses put the cursor on row 2, the third level, which loads as zone 2 and is
      // saved in byte 13.
      press(-2);
      press(-2);
      assertEquals("left soft key", 0, Emu.get("leftSoftKey"));
      press(-5);
      play();
      assertEquals(2, Emu.get("lastZoneType"));
      assertEquals(2, Emu.record()[13]);
      Emu.noErrors();
   }

   /** Jobs 15 and 8: erase asks (text 51), Yes clears the record (message 52); first-time start returns and plays level 1 on Normal. */
   @Test
   public void i_eraseThenFirstTimeStart() throws Exception {
      quit();
      choose(33);
      assertTrue(Emu.untilState(9));
      // Now that progress exists, erase (48) carries no flag.
      assertEquals(48, menu()[3]);
      choose(48);
      // Erase asks question 51; UP followed by FIRE answers Yes.
      assertEquals(51, Emu.get("currentItem"));
      press(-1);
      press(-5);
      assertEquals("T52", Emu.get("currentMessage"));
      // Yes clears progress: no saved level (-1), one level, difficulty Normal (1), byte 7 zeroed,
      // and erase is flagged again.
      byte[] rec = Emu.record();
      assertEquals(-1, rec[13]);
      assertEquals(1, rec[8]);
      assertEquals(1, rec[6]);
      assertEquals(0, rec[7]);
      assertEquals(48 | 0x80000000, menu()[3]);
      press(-5);
      press(-7);
      assertTrue(Emu.untilState(7));
      assertArrayEquals(new int[] {167, 27, 26, 33, 34, 36, 39}, menu());
      // Difficulty is set to 0 first, so the later check shows that first-time start itself sets
      // Normal (1).
      GameScreen.difficulty = 0;
      choose(167);
      play();
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, Emu.get("lastZoneType"));
      Emu.noErrors();
   }

   /** Job 18: entry 172 (put into the menu's data) opens state 28 without marking record byte 15; any key leaves to the menu. */
   @Test
   public void j_promotionScreen() throws Exception {
      quit();
      // mainMenuItems is replaced by reflection with a list that holds 172. The menu is then
      // entered again through Help and BACK before 172 is chosen.
      Emu.set(GameScreen.class, "mainMenuItems", new int[] {55, 167, 27, 26, 33, 34, 36, 29, 172, 39});
      choose(34);
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(172);
      assertTrue(Emu.untilState(28));
      Emu.frames(3);
      // State 28 shows title text 17, and entering it leaves record byte 15 at 0.
      assertEquals("T17", ScreenHelper.title);
      assertEquals(0, Emu.record()[15]);
      press(-2);
      assertTrue(Emu.untilState(7));
      Emu.noErrors();
   }

   /**
    * Waits for loading (state 5) and gives it 100 frames. FIRE then leaves the loading screen, and
    * after state 18 is reached, 20 frames of play run before the caller checks anything.
    */
   static void play() throws Exception {
      assertTrue("loading", Emu.untilState(5));
      Emu.frames(100);
      press(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(20);
   }

   /**
    * Presses '0' (48) up to 20 times, 10 frames apart, until the pause screen (11) shows. It then
    * picks quit (25), answers Yes with UP and FIRE, waits through unloading (5) and presses FIRE
    * to reach the main menu (7).
    */
   static void quit() throws Exception {
      for (int i = 0; i < 20 && GameScreen.screenState != 11; i++) {
         press(48);
         Emu.frames(10);
      }
      assertTrue("paused", Emu.untilState(11));
      Emu.frames(3);
      choose(25);
      press(-1);
      press(-5);
      assertTrue("unloading", Emu.untilState(5));
      Emu.frames(40);
      press(-5);
      assertTrue("menu", Emu.untilState(7));
      Emu.frames(3);
   }

   /**
    * itemIds can be longer than the shown list, so only the first itemCount ids are copied. Flag
    * bits are kept so callers can check locked entries.
    */
   static int[] menu() throws Exception {
      int n = (Integer) Emu.get("itemCount");
      int[] items = new int[n];
      System.arraycopy((int[]) Emu.get("itemIds"), 0, items, 0, n);
      return items;
   }

   /** Moves the menu cursor down to the item and selects it. */
   static void choose(int item) throws Exception {
      // The mask drops flag bits so a flagged entry still matches its id. Only DOWN is pressed, at
      // most 16 times, relying on the list wrapping.
      for (int i = 0; i < 16 && (((int[]) Emu.get("itemIds"))[(Integer) Emu.get("cursorIndex")] & 0xfffffff) != item; i++) {
         press(-2);
      }
      press(-5);
   }

   /** A key down for one frame. */
   static void press(int code) throws InterruptedException {
      // Waiting until frameCount passes the value read before the press ensures at least one frame
      // sees the key down before the release; the wait is capped at 2 s. Three more frames let the
      // action take effect.
      int frame = GameCanvas.frameCount;
      Emu.display().keyPressed(code);
      Emu.until(2000, () -> GameCanvas.frameCount > frame);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }





}
