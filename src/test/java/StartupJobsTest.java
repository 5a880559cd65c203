/*
 * Follows one game session from launch to exit, with the tests run in name order. a1 starts a
 * watcher thread that logs each screenState change into states, and each loadStepIndex change
 * during loading and title into steps; a2 and a4 check both lists later. Because a8 sorts before
 * a9, a8 writes a record into the store while the game still sits on the menu. It then runs the
 * nested SavedProgress tests in a fresh JVM on that store, and a9 afterwards exits the first game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 1-6, 19 and 50: launch, boot set-up, splash, first load, title with the sound question, the
 * main menu, its exit and the teardown, played as one session through the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupJobsTest {
   /**
    * Each screenState the a1 watcher saw, in order, with consecutive repeats dropped.
    */
   static final List<Integer> states = new ArrayList<Integer>();
   /**
    * Each loadStepIndex value seen during state 5 or 4, recorded only when it changes.
    */
   static final List<Integer> steps = new ArrayList<Integer>();



   private static int menuItem(int i) throws Exception {
      return ((int[]) Emu.get("itemIds"))[i];
   }

   /**
    * Counts GameCanvas.run frames on the stacks of all live threads, so one running game loop
    * counts as 1.
    */
   private static int loopThreads() {
      int n = 0;
      for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
         for (StackTraceElement e : trace) {
            n += e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run") ? 1 : 0;
         }
      }
      return n;
   }

   /**
    * Waits up to about 3 s (300 × 10 ms) for the loop to leave run, then counts again.
    */
   private static int loopThreadsAfterEnd() throws InterruptedException {
      for (int i = 0; i < 300 && loopThreads() > 0; i++) {
         Thread.sleep(10);
      }
      return loopThreads();
   }

   @Test
   public void a1_launchBuildsOneScreenAndLoop() throws Exception {
      Thread watch = new Thread() {
         public void run() {
            int last = -99, step = -1;
            // The frameCount == 0 term keeps the watcher going before the first frame, whatever
            // runState reads then; the watcher stops once frames have run and runState turns
            // negative.
            while (GameCanvas.runState >= 0 || GameCanvas.frameCount == 0) {
               if (GameScreen.screenState != last) {
                  states.add(last = GameScreen.screenState);
               }
               try {
                  int s = (Integer) Emu.get("loadStepIndex");
                  if ((last == 5 || last == 4) && s != step) {
                     steps.add(step = s);
                  }
                  Thread.sleep(1);
               } catch (Exception e) {
                  return;
               }
            }
         }
      };
      // Made a daemon so it cannot keep the JVM alive.
      watch.setDaemon(true);
      watch.start();
      // Each run boots on a new store directory, kept unique by nanoTime, so no record exists; the
      // JAD carries HAS-BLOOD: 1.
      Emu.boot(new File("target/emu/h10-" + System.nanoTime()).getAbsoluteFile(), "HAS-BLOOD: 1");
      assertTrue(Emu.until(5000, () -> GameCanvas.frameCount > 3));
      Displayable shown = Emu.display().getCurrent();
      assertTrue("the game's canvas is current", shown instanceof GameScreen);
      // The canvas covers the full 800-pixel height.
      assertEquals("full screen", 800, shown.getHeight());
      assertEquals(0, GameCanvas.runState);
      assertEquals(1, loopThreads());
      // The host pauses and starts the MIDlet again: no second screen, no second loop.
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      Emu.frames(3);
      assertSame(shown, Emu.display().getCurrent());
      assertSame(shown, Emu.get(GloftJUPK.class, "screen"));
      assertEquals(1, loopThreads());
   }

   @Test
   public void a2_bootSetUpReadsDefaultsTablesAndBloodFlag() throws Exception {
      assertTrue(Emu.untilState(2));
      // The watcher logs the 0 that screenState holds before the constructor runs; removing it
      // leaves boot state 1 first.
      states.remove(Integer.valueOf(0)); // screenState before the constructor
      assertEquals("state 1 ran first", Integer.valueOf(1), states.get(0));
      byte[] save = (byte[]) Emu.get("settingsRecord");
      // With no record the game builds 16 default bytes: byte 13 -1 for no saved level, byte 6 1
      // for Normal, and lastZoneType -1.
      assertEquals("no record: first-run defaults", 16, save.length);
      assertEquals(-1, save[13]);
      assertEquals(1, save[6]);
      assertEquals(-1, Emu.get("lastZoneType"));
      // Boot set-up also builds the cosine table, 37 sound request slots and 16 sprite slots, and
      // reads HAS-BLOOD as on.
      assertNotNull(Emu.get(GameCanvas.class, "cosineTable"));
      assertEquals(37, ((byte[]) Emu.get("soundRequests")).length);
      assertEquals(16, ((Object[]) Emu.get("sprites")).length);
      assertEquals(true, Emu.get("bloodEnabled"));
   }

   @Test
   public void a3_splashPlaysBothAnimationsThenLoads() throws Exception {
      Object first = Emu.get("splashAnim");
      assertNotNull(first);
      // FIRE during the splash leaves it in state 2.
      Emu.key(-5); // keys do not skip the splash
      assertEquals(2, GameScreen.screenState);
      // Waits up to 8 s for menuContext to read 66. The splash is still showing at that point,
      // with at least 5050 ms gone and a different splashAnim object.
      assertTrue(Emu.until(8000, () -> {
         try {
            return (Integer) Emu.get("menuContext") == 66;
         } catch (Exception e) {
            return false;
         }
      }));
      assertTrue(GameScreen.screenState == 2 && (Integer) Emu.get("splashTime") >= 5050);
      assertTrue(Emu.get("splashAnim") != first);
      // The splash lasts past 9950 ms and drops its animation when it ends.
      assertTrue(Emu.untilState(5));
      assertTrue((Integer) Emu.get("splashTime") > 9950 || GameScreen.screenState != 2);
      assertNull(Emu.get("splashAnim"));
   }

   @Test
   public void a4_firstLoadRunsEveryStepToTitle() throws Exception {
      Emu.frames(8);
      // the screen is sampled from another thread: a sample may fall after the backdrop and before the bar
      boolean bar = Emu.until(1000, () -> Emu.pixel(480 - 444, 205) == 0xFF0000);
      assertTrue(Emu.untilState(4));
      assertTrue("the loading bar", bar);
      // The load counts through all 27 steps. The watcher's samples must start at 0, number at
      // least 20 and rise strictly.
      assertEquals("counted through all 27 steps", 27, Emu.get("loadStepIndex"));
      // the steps are sampled from another thread, so one may be missed: they rise, one a frame
      assertTrue("one step a frame: " + steps, steps.size() >= 20 && steps.get(0) == 0);
      for (int i = 1; i < steps.size(); i++) {
         assertTrue("in order: " + steps, steps.get(i) > steps.get(i - 1));
      }
      // previousState records that the title was entered from loading (5).
      assertEquals(5, Emu.get("previousState"));
   }

   @Test
   public void a5_titleAsksSoundThenKeyOrTapLeadsToMenu() throws Exception {
      Emu.frames(3);
      assertEquals(true, Emu.get("dialogOpen"));
      // The title's sound question is text 9, with No (0) as the default row.
      assertEquals(9, Emu.get("currentItem"));
      assertEquals("default row: No", 0, Emu.get("dialogAnswer"));
      Emu.key(-3); // LEFT is no dialog key
      Emu.key(-2); // DOWN and UP toggle the row
      // DOWN moves from No to Yes (1), and the two UPs go to No and back to Yes. FIRE then answers
      // Yes, turning sound on and storing 1 in record byte 0.
      assertEquals(1, Emu.get("dialogAnswer"));
      Emu.key(-1);
      Emu.key(-1);
      assertEquals(1, Emu.get("dialogAnswer"));
      Emu.key(-5);
      assertEquals(false, Emu.get("dialogOpen"));
      assertEquals(true, Emu.get("soundEnabled"));
      assertEquals(1, ((byte[]) Emu.get("settingsRecord"))[0]);
      assertEquals(4, GameScreen.screenState);
      Emu.key(49); // '1' is not the title's key
      Emu.frames(3);
      assertEquals(4, GameScreen.screenState);
      // A tap leaves the title for the main menu.
      Emu.tap(600, 100);
      assertTrue(Emu.untilState(7));
   }

   @Test
   public void a6_mainMenuCursorMovesAndWraps() throws Exception {
      Emu.frames(3);
      assertEquals(7, Emu.get("itemCount"));
      int[] shown = new int[7];
      for (int i = 0; i < 7; i++) {
         shown[i] = menuItem(i);
      }
      // no progress: first-time start (167), no continue (55); region -1 drops 29
      assertArrayEquals(new int[] {167, 27, 26, 33, 34, 36, 39}, shown);
      assertEquals(0, Emu.get("cursorIndex"));
      Emu.key(-2);
      Emu.key(56); // '8' is DOWN too
      Emu.key(-2);
      // DOWN, '8' and DOWN move the cursor to row 3. With three rows visible, the window then
      // starts at row 1 (3 - 2).
      assertEquals(3, Emu.get("cursorIndex"));
      assertEquals(1, Emu.get("scrollOffset"));
      for (int i = 0; i < 4; i++) {
         Emu.key(-1);
      }
      // From row 3, four UPs go to 2, 1, 0 and then wrap to row 6, and the window shifts to the
      // last three rows, offset 4 (7 - 3).
      assertEquals("wrapped to the last entry", 6, Emu.get("cursorIndex"));
      assertEquals(4, Emu.get("scrollOffset"));
      Emu.key(-2);
      // DOWN from the last row wraps to row 0 and resets the window; UP wraps back to row 6.
      assertEquals(0, Emu.get("cursorIndex"));
      assertEquals(0, Emu.get("scrollOffset"));
      Emu.key(-1);
      assertEquals(6, Emu.get("cursorIndex"));
      assertEquals(7, GameScreen.screenState);
   }

   /** A tap answers the dialog as the finger lifts, and that lift picks nothing under the dialog. */
   @Test
   public void a7_tapOnNoAnswersOnRelease() throws Exception {
      // With the cursor on row 6 and offset 4, Exit is the third visible row at y 311 + 31. The
      // six frames cover the tap's blink before it counts.
      Emu.tap(400, 311 + 31); // the Exit row opens the question
      Emu.frames(6);
      assertEquals(20, Emu.get("currentItem"));
      // The press lands at x 150 (480 - 330), y 400, where the No button covers the Exit row; the
      // answer waits for the release.
      Emu.display().pointerPressed(480 - 330, 400); // No, over the Exit row
      Emu.frames(3);
      assertEquals("not answered while the finger is down", true, Emu.get("dialogOpen"));
      Emu.display().pointerReleased(480 - 330, 400);
      Emu.frames(10);
      assertEquals(false, Emu.get("dialogOpen"));
      // The release answered No (0) and picked nothing from the row beneath, so the menu stays.
      assertEquals(0, Emu.get("dialogAnswer"));
      assertEquals(7, GameScreen.screenState);
   }

   @Test
   public void a9_exitAsksBackAndNoStayYesEnds() throws Exception {
      Emu.key(-5); // OK on Exit (39)
      assertEquals(true, Emu.get("dialogOpen"));
      assertEquals(20, Emu.get("currentItem"));
      assertEquals(0, Emu.get("dialogAnswer"));
      Emu.key(-7); // BACK cancels
      assertEquals(false, Emu.get("dialogOpen"));
      // BACK closes the question with answer 2, distinct from No (0) and Yes (1).
      assertEquals(2, Emu.get("dialogAnswer"));
      assertEquals(7, GameScreen.screenState);
      Emu.tap(400, 311 + 31); // a tap on the Exit row (third visible row) picks it
      Emu.frames(6); // a tap counts after the 6-frame blink
      assertEquals(true, Emu.get("dialogOpen"));
      assertEquals(20, Emu.get("currentItem"));
      Emu.key(-5); // No
      assertEquals(false, Emu.get("dialogOpen"));
      assertEquals(0, Emu.get("dialogAnswer"));
      Emu.frames(3);
      assertEquals(7, GameScreen.screenState);
      assertEquals(0, GameCanvas.runState);
      // The left soft key (-6) picks the row under the cursor the same way FIRE does, and UP then
      // moves to Yes.
      Emu.key(-6); // the left soft key picks too
      assertEquals(true, Emu.get("dialogOpen"));
      Emu.key(-1);
      // A press of the left soft key without a release answers Yes, and the loop ends.
      Emu.display().keyPressed(-6); // Yes
      assertTrue(Emu.until(3000, () -> GameCanvas.runState == -1));
      assertEquals("the loop ended", 0, loopThreadsAfterEnd());
      assertTrue("notifyDestroyed: the emulator's launcher replaced the game",
            Emu.until(3000, () -> MIDletBridge.getCurrentMIDlet() != GloftJUPK.instance));
   }

   /**
    * The next start reads the record: the record is put in this game's store and a second game
    * boots on it in another JVM (class SavedProgress).
    */
   @Test
   public void a8_nextStartReadsSavedLevel() throws Exception {
      // The record is written while the first game still runs on the menu.
      RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false); // the game's only store
      byte[] data = {1, 0, 1, 1, 0, 0, 1, 0, 3, 0, 0, 0, 0, 2, 0, 0}; // sound on, 3 levels, level 2 saved
      rs.setRecord(1, data, 0, data.length); // the game's one record, written when the load started
      rs.closeRecordStore();
      // A child JVM on the same class path runs SavedProgress with JUnit, headless, with h10.home
      // pointing at this game's store so its boot reads the record.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Dh10.home=" + Emu.home, "-cp", System.getProperty("java.class.path"),
            "org.junit.runner.JUnitCore", SavedProgress.class.getName()).redirectErrorStream(true).start();
      // The child's output is read to the end before waitFor, so the child cannot block on a full
      // pipe. The output also serves as the assert message, so a failure shows the child's log.
      String out = new String(readAll(p.getInputStream()), "UTF-8");
      assertEquals(out, 0, p.waitFor());
      assertTrue(out, out.contains("OK (2 tests)"));
   }

   private static byte[] readAll(java.io.InputStream in) throws Exception {
      java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
      byte[] b = new byte[4096];
      // Reads until read reports the end of the stream with -1.
      for (int n; (n = in.read(b)) > 0;) {
         buf.write(b, 0, n);
      }
      return buf.toByteArray();
   }

   /** Run by a8 in its own JVM, on the store of the first game. */
   @FixMethodOrder(MethodSorters.NAME_ASCENDING)
   public static class SavedProgress {
      @Test
      public void b1_recordReadAnsweredNoMenuShowsContinue() throws Exception {
         // Boots on the store written by a8, this time without HAS-BLOOD.
         Emu.boot(new File(System.getProperty("h10.home")));
         assertTrue(Emu.untilState(4));
         Emu.frames(3);
         // Byte 13 (2) becomes lastZoneType, and byte 8 gives three levels.
         assertEquals(2, Emu.get("lastZoneType"));
         assertEquals(3, ((byte[]) Emu.get("settingsRecord"))[8]);
         assertEquals(false, Emu.get("bloodEnabled")); // no HAS-BLOOD this time
         assertEquals(true, Emu.get("soundEnabled")); // from the record
         // FIRE takes the default No, overriding the stored sound-on and writing 0 to byte 0.
         Emu.key(-5); // the default answer, No
         assertEquals(false, Emu.get("soundEnabled"));
         assertEquals(0, ((byte[]) Emu.get("settingsRecord"))[0]);
         Emu.key(-5);
         assertTrue(Emu.untilState(7));
         Emu.frames(3);
         assertEquals(7, Emu.get("itemCount"));
         // The saved level puts Continue (55) first, ahead of New game (27).
         assertEquals(55, menuItem(0)); // continue instead of first-time start
         assertEquals(27, menuItem(1));
      }

      @Test
      public void b2_hostDestroyEndsLoopOnce() throws Exception {
         // A host destroyApp clears the MIDlet's screen field, sets runState to -1, ends the loop
         // thread and hands control back to the launcher.
         MIDletBridge.getMIDletAccess().destroyApp(true);
         assertNull(Emu.get(GloftJUPK.class, "screen"));
         assertEquals(-1, GameCanvas.runState);
         assertTrue(Emu.until(3000, () -> MIDletBridge.getCurrentMIDlet() != GloftJUPK.instance));
         assertEquals(0, loopThreadsAfterEnd());
         GloftJUPK.instance.destroyApp(true); // a second destroyApp does nothing
         assertEquals(-1, GameCanvas.runState);
      }
   }
}
