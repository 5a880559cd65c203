/*
 * Drives one booted game through the Emu harness in eleven tests that JUnit runs in name order.
 * Each test starts where the previous one left off: the title screen after the first, then mostly
 * the main menu (state 7), then a running level from the debug test on. Game state is read and
 * written by reflection through Emu.get and Emu.set, and persistence is checked against
 * Emu.record() and the file store. The next-start test relies on the earlier tests having written
 * that store. Small helpers turn menu picks, key presses, corner holds and host hide/show into
 * display calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.samsung.util.LCDLight;

/**
 * Jobs 44-49 and 51-53: the record store, sound requests, vibration, backlight, touch and soft keys,
 * host pause, gore filter, debug menu and unlock cheat, one booted game run through in order. The
 * next start runs in a second JVM (NextStart) on this run's file store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {
   /** Title: a first run has no record, so the defaults hold; answering Yes stores sound on in the file store. */
   @Test
   public void a_firstRunDefaultsThenSoundAnswerIsSaved() throws Exception {
      Emu.boot();
      assertTrue(Emu.untilState(4));
      Emu.frames(5);
      byte[] flags = (byte[]) Emu.get(GameScreen.class, "settingsRecord");
      assertEquals(16, flags.length);
      assertEquals("vibration on", 1, flags[2]);
      assertEquals("difficulty normal", 1, flags[6]);
      assertEquals("one level", 1, flags[8]);
      assertEquals("nothing to continue", -1, flags[13]);
      assertEquals(false, Emu.get(GameScreen.class, "soundEnabled"));
      // The flags held in memory must equal the record read back through Emu.record(), so the
      // defaults were written before any answer was given.
      assertArrayEquals("the loading screen stored the defaults", flags, Emu.record());
      // Key codes follow the usual handset set: -1 up, -2 down, -5 FIRE, -7 right soft key.
      press(-1); // the Yes row
      press(-5);
      assertEquals(true, Emu.get(GameScreen.class, "soundEnabled"));
      assertEquals("sound on stored", 1, Emu.record()[0]);
      // the empty /20 entries: the requests made no player and nothing failed
      assertNull(((Player[]) Emu.get(SoundManager.class, "players"))[0]);
      assertEquals(0, ((int[]) Emu.get(SoundManager.class, "channelStates"))[0]);
   }

   /** Sound: with players the emulator makes, menu music, cursor and select reach channel 0; hide pauses, show resumes, off stops. */
   @Test
   public void b_soundRequestsReachTheirSlots() throws Exception {
      // Emu.get returns the live array, so filling slots 5, 21 and 22 with proxy players lets the
      // game find them; every other slot stays null.
      Player[] loaded = (Player[]) Emu.get(SoundManager.class, "loadedPlayers");
      for (int slot : new int[] {5, 21, 22}) {
         loaded[slot] = player();
      }
      // FIRE on the title screen leads to the main menu, state 7.
      Emu.key(-5);
      assertTrue(Emu.untilState(7));
      assertTrue("menu music", Emu.until(2000, () -> currentSound() == 5));
      assertSame(loaded[5], ((Player[]) Emu.get(SoundManager.class, "players"))[0]);
      // The music must reach channel state 2 before the hide, so the state of 1 seen afterwards is
      // a change the pause made.
      assertTrue(Emu.until(2000, () -> channelState() == 2));
      hideAndShow(500);
      assertEquals("the host pause stopped it", 1, channelState());
      loaded[5].stop(); // the music ends (played once)
      press(-2);
      assertTrue("cursor", Emu.until(2000, () -> currentSound() == 21));
      choose(33); // options > sound > Off
      assertTrue(Emu.untilState(9));
      assertTrue("select", Emu.until(2000, () -> currentSound() == 22));
      choose(10);
      assertTrue(Emu.untilState(10));
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, Emu.get(GameScreen.class, "soundEnabled"));
      assertEquals("sound off stored", 0, Emu.record()[0]);
      assertTrue("stopped", Emu.until(2000, () -> channelState() == 1));
   }

   /** Vibration: Off stores 0 and asks nothing of the display; On stores 1 and vibrates once through Display. */
   @Test
   public void c_vibrationReachesDisplayOnlyWhenOn() throws Exception {
      // With vibrateUntil zeroed first, a later nonzero value can only come from a vibration asked
      // for in this test.
      Emu.set(GameCanvas.class, "vibrateUntil", 0L);
      choose(49); // options: vibration
      assertTrue(Emu.untilState(10));
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, Emu.get(GameScreen.class, "vibrationEnabled"));
      assertEquals(0, Emu.record()[2]);
      GameScreen.vibrate(100); // a play-time call, as Unit makes it
      assertEquals("no vibrate while off", 0L, Emu.get(GameCanvas.class, "vibrateUntil"));
      choose(49);
      assertTrue(Emu.untilState(10));
      choose(15);
      assertTrue(Emu.untilState(9));
      assertEquals(true, Emu.get(GameScreen.class, "vibrationEnabled"));
      assertEquals(1, Emu.record()[2]);
      // Switching vibration on vibrates once, so vibrateUntil, which was zero since the start of
      // the test, is now set.
      assertTrue("Display.vibrate asked", (Long) Emu.get(GameCanvas.class, "vibrateUntil") > 0L);
      Emu.key(-7);
      assertTrue(Emu.untilState(7));
   }

   /** Backlight: LCDLight.on(5000) again only once 5 s have passed since the last call. */
   @Test
   public void d_backlightEveryFiveSeconds() throws Exception {
      // Setting lastLightTime to now restarts the 5 s period. After 3 s no call may have come, so
      // lastDuration is still 0. Within 4 more seconds the 5000 ms call must arrive, at about the
      // 5 s mark.
      Emu.set(GameScreen.class, "lastLightTime", System.currentTimeMillis());
      LCDLight.lastDuration = 0;
      Thread.sleep(3000);
      assertEquals(0, LCDLight.lastDuration);
      assertTrue(Emu.until(4000, () -> LCDLight.lastDuration == 5000));
   }

   /** Touch: the device point is turned back into the game frame; a tap or drag acts on the row it ends on, a miss does nothing. */
   @Test
   public void e_tapsDragsAndSoftKeys() throws Exception {
      // The device screen is turned a quarter. Device point (480 - 300, 700), that is (180, 700),
      // becomes game point (700, 300): game x is device y, and game y is 480 minus device x.
      Emu.display().pointerPressed(480 - 300, 700);
      Emu.frames(1);
      assertEquals(700, Emu.get(InputManager.class, "touchX"));
      assertEquals(300, Emu.get(InputManager.class, "touchY"));
      Emu.display().pointerReleased(480 - 300, 700);
      Emu.frames(10);
      // The press and release land on no row, so the menu stays at state 7.
      assertEquals("a miss", 7, GameScreen.screenState);
      Emu.tap(400, 342); // third row (the list is scrolled by one: options)
      assertTrue(Emu.untilState(9));
      Emu.tap(400, 455); // the back icon
      assertTrue(Emu.untilState(7));
      Emu.display().pointerPressed(480 - 142, 400); // press the first row, drag to the second: level select
      Emu.frames(2);
      Emu.display().pointerDragged(480 - 242, 400);
      Emu.frames(2);
      Emu.display().pointerReleased(480 - 242, 400);
      // Only the point where the touch ends counts. The drag ends on the second row, so level
      // select (state 8) opens and not the first row's item.
      assertTrue(Emu.untilState(8));
      Emu.key(-7); // right soft key
      assertTrue(Emu.untilState(7));
   }

   /** Unlock cheat: a corner hold over 3 s unlocks every level (stored with the next write); a short one does not. */
   @Test
   public void f_cornerHoldUnlocksAllLevels() throws Exception {
      // A 1.5 s hold at game point (40, 40) is under the 3 s limit, so the flag stays off; the 3.4
      // s hold passes the limit.
      hold(40, 40, 1500);
      assertEquals(false, Emu.get(GameScreen.class, "unlockAllCheat"));
      hold(40, 40, 3400);
      assertEquals(true, Emu.get(GameScreen.class, "unlockAllCheat"));
      // Index 8 holds the open-level count, the same byte as in the settings record. The cheat
      // sets it to 9 in memory right away.
      assertEquals(9, ((byte[]) Emu.get(GameScreen.class, "saveData"))[8]);
      choose(26);
      assertTrue(Emu.untilState(8));
      // With all nine levels open, level select lists ids 1000 to 1008 in order.
      int[] items = (int[]) Emu.get(GameScreen.class, "itemIds");
      for (int i = 0; i < 9; i++) {
         assertEquals("level " + i + " open", 1000 + i, items[i]);
      }
      Emu.key(-7);
      assertTrue(Emu.untilState(7));
      hold(40, 40, 3400); // off again; the count stays
      assertEquals(false, Emu.get(GameScreen.class, "unlockAllCheat"));
   }

   /** Debug menu: nothing in the code enables it, so '*' and the corner leave play running. */
   @Test
   public void g_debugMenuStaysOffInPlay() throws Exception {
      choose(167); // first-time start
      assertTrue(Emu.untilState(5));
      // Up to 60 presses, each taking a few frames, step through the tip screens until the level
      // screen (state 18) appears.
      for (int i = 0; i < 60 && GameScreen.screenState != 18; i++) {
         press(-5); // the tip screen waits for FIRE
      }
      assertTrue(Emu.untilState(18));
      assertTrue(Emu.until(20000, () -> GameScreen.gameState == 0));
      // Key code 42 is the '*' key, and the tap hits the same corner used by the unlock hold.
      Emu.key(42);
      Emu.tap(40, 40);
      Emu.frames(5);
      assertEquals(false, Emu.get(GameScreen.class, "debugMenuEnabled"));
      assertEquals(18, GameScreen.screenState);
      assertFalse(GameScreen.gameState == 14);
   }

   /** Host pause: hiding stops the loop and play time; showing again opens the pause menu with no jump in time. */
   @Test
   public void h_hideInLevelPausesAndShowsPauseMenu() throws Exception {
      // Both values are read just before a 1.5 s hide. Fewer than 12 new frames and under 1 s of
      // added play time show that the hidden time was not counted. The slack covers the frames
      // hideAndShow waits for and those run before the pause took hold.
      long played = (Long) Emu.get(GameScreen.class, "elapsedMs");
      int frame = GameCanvas.frameCount;
      hideAndShow(1500);
      // Showing the canvas again must open the pause menu, state 11.
      assertTrue(Emu.untilState(11));
      assertTrue("frames stopped while hidden", GameCanvas.frameCount - frame < 12);
      assertTrue("no jump in play time", (Long) Emu.get(GameScreen.class, "elapsedMs") - played < 1000);
   }

   /** Gore filter: without HAS-BLOOD the flag is off; the four red tones lose their alpha, other colours stay. */
   @Test
   public void i_goreFilterWithoutBloodFlag() throws Exception {
      assertFalse(GameScreen.bloodEnabled);
      // The last colour, 0xFFE81C21, differs from the first red by one, which shows that only
      // exact matches change.
      Sprite sprite = new Sprite();
      sprite.paletteColors = new int[][] {{0xFFE81C20, 0xFF970707, 0xFFAA592A, 0xFF7A0A02, 0xFFE81C21}};
      for (int rgb : new int[] {0xE81C20, 0x970707, 0xAA592A, 0x7A0A02}) {
         // Each call names palette 0 and one red tone without its alpha. The expected result is
         // each tone with its alpha byte cleared, while the near match keeps 0xFF.
         GameScreen.replaceColor(sprite, 0, rgb, 0);
      }
      assertArrayEquals(new int[] {0xE81C20, 0x970707, 0xAA592A, 0x7A0A02, 0xFFE81C21}, sprite.paletteColors[0]);
   }

   /** Next start, in a fresh JVM on this file store (with HAS-BLOOD: 1): the stored settings and unlocks come back. */
   @Test
   public void j_nextStartReadsTheRecordBack() throws Exception {
      // The child JVM sees only what was written to the file store, so index 8 must already read 9
      // there.
      byte[] stored = Emu.record();
      assertEquals(9, stored[8]);
      // The child runs the same java binary and classpath, headless, with h14.home set to this
      // run's store, and runs NextStart through JUnitCore. JUnitCore exits with 0 only when every
      // test passed, and the merged output becomes the failure message.
      ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Dh14.home=" + Emu.home, "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
            NextStart.class.getName());
      Process run = child.redirectErrorStream(true).start();
      // The output is read to the end before waitFor, so a full output pipe cannot block the
      // child.
      String out = read(run.getInputStream());
      assertEquals(out, 0, run.waitFor());
   }

   /** A short record counts as missing: the defaults, in 16 bytes. */
   @Test
   public void k_shortRecordGivesDefaults() throws Exception {
      // The first store listed is taken as the game's, and record 1 is overwritten with 3 bytes,
      // fewer than the 16 expected.
      RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
      store.setRecord(1, new byte[] {1, 0, 0}, 0, 3);
      store.closeRecordStore();
      // Clearing the cached array and calling the private initSaveData makes the game read the
      // store again.
      Emu.set(GameScreen.class, "settingsRecord", null);
      Method init = GameScreen.class.getDeclaredMethod("initSaveData");
      init.setAccessible(true);
      int zone = GameScreen.lastZoneType; // the level on screen keeps its zone
      init.invoke(null);
      GameScreen.lastZoneType = zone;
      byte[] flags = (byte[]) Emu.get(GameScreen.class, "settingsRecord");
      assertEquals(16, flags.length);
      assertEquals(1, flags[8]);
      assertEquals(-1, flags[13]);
      assertEquals(false, Emu.get(GameScreen.class, "soundEnabled"));
   }

   /** The second start: boots on the first run's record store. */
   public static class NextStart {
      @Test
      public void settingsComeBack() throws Exception {
         Emu.boot(new File(System.getProperty("h14.home")), "HAS-BLOOD: 1");
         assertTrue(Emu.untilState(4));
         // Sound off, vibration on and the count of 9 are the last values the first JVM stored.
         assertEquals(false, Emu.get(GameScreen.class, "soundEnabled"));
         assertEquals(true, Emu.get(GameScreen.class, "vibrationEnabled"));
         assertEquals(9, ((byte[]) Emu.get(GameScreen.class, "settingsRecord"))[8]);
         assertTrue("blood on", GameScreen.bloodEnabled);
      }
   }

   /**
    * The sound id currently on channel 0.
    */
   private static int currentSound() {
      return ((int[]) Emu.get(SoundManager.class, "currentSound"))[0];
   }

   private static int channelState() {
      return ((int[]) Emu.get(SoundManager.class, "channelStates"))[0];
   }


   /** Moves the menu cursor down to the item and selects it. */
   private static void choose(int item) throws InterruptedException {
      // The walk stops after at most 16 down presses, so FIRE then selects whatever is under the
      // cursor even if the item was never found. Ids are compared on their low 28 bits only.
      for (int i = 0; i < 16 && (((int[]) Emu.get(GameScreen.class, "itemIds"))[(Integer) Emu.get(GameScreen.class, "cursorIndex")] & 0xfffffff) != item; i++) {
         press(-2);
      }
      press(-5);
   }

   /** A key down for exactly one frame (menus read held keys every frame). */
   private static void press(int code) throws InterruptedException {
      // The key is released only after the frame counter moves, so at least one frame reads it as
      // held. If no frame comes within 2 s, it is released anyway.
      int frame = GameCanvas.frameCount;
      Emu.display().keyPressed(code);
      Emu.until(2000, () -> GameCanvas.frameCount > frame);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }

   private static void hold(int x, int y, long ms) throws InterruptedException {
      // Game point (x, y) maps to device point (480 - y, x), the reverse of the turn checked in
      // the touch test.
      Emu.display().pointerPressed(480 - y, x);
      Thread.sleep(ms);
      Emu.display().pointerReleased(480 - y, x);
      // The twelve frames after release let the game act on how long the hold lasted.
      Emu.frames(12);
   }

   /** The host hides the canvas (another screen becomes current), then shows it again. */
   private static void hideAndShow(long ms) throws InterruptedException {
      // Making an empty Form current takes the canvas off the screen, and the game must answer by
      // setting paused. Putting the same canvas back must clear it.
      Display display = Display.getDisplay(GloftJUPK.instance);
      Displayable canvas = display.getCurrent();
      display.setCurrent(new Form(""));
      assertTrue("paused", Emu.until(2000, () -> GameCanvas.paused));
      Thread.sleep(ms);
      display.setCurrent(canvas);
      assertTrue("running", Emu.until(2000, () -> !GameCanvas.paused));
      Emu.frames(2);
   }

   /** A player as MMAPI gives it (this host has no audio line for the emulator's own): it keeps its state. */
   private static Player player() {
      // The state lives in a one-element array so that the anonymous handler can change it.
      final int[] state = {Player.UNREALIZED};
      return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, new InvocationHandler() {
         @Override
         public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("start")) {
               state[0] = Player.STARTED;
            } else if (name.equals("stop") || name.equals("prefetch")) {
               state[0] = Player.PREFETCHED;
            } else if (name.equals("realize") || name.equals("deallocate")) {
               state[0] = Player.REALIZED;
            }
            // getState reports the kept state, and hashCode and equals use identity, so assertSame
            // and array slots behave as with a real player.
            return name.equals("getState") ? state[0] : name.equals("hashCode") ? System.identityHashCode(proxy)
                  : name.equals("equals") ? proxy == args[0] : null;
         }
      });
   }

   private static String read(InputStream in) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The stream is read byte by byte until read returns -1, that is until the child closes its
      // output. toString decodes with the default charset.
      for (int b; (b = in.read()) >= 0;) {
         out.write(b);
      }
      return out.toString();
   }


}
