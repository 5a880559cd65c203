import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** Jobs 7-18: the main menu's entries, played in order through one booted game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
   static final ByteArrayOutputStream err = new ByteArrayOutputStream();

   /** Job 7 without progress: New game goes straight to the difficulty list; BACK returns. */
   @Test
   public void a_menuWithoutProgress() throws Exception {
      final PrintStream old = System.err;
      System.setErr(new PrintStream(err, true) {
         public void write(byte[] b, int o, int n) {
            super.write(b, o, n);
            old.write(b, o, n);
         }
      });
      boot();
      assertTrue(Emu.untilState(4));
      Emu.frames(5);
      press(-5); // sound: No
      press(-5);
      assertTrue(Emu.untilState(7));
      Emu.frames(3);
      assertArrayEquals(new int[] {167, 27, 26, 33, 34, 36, 39}, menu());
      choose(27);
      assertTrue(Emu.untilState(15));
      assertEquals(false, get("blockingFlag"));
      assertEquals(0, get("menuContext"));
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   /** Job 11: the options list; erase is flagged without progress and the cursor passes it; BACK to the menu. */
   @Test
   public void b_options() throws Exception {
      choose(33);
      assertTrue(Emu.untilState(9));
      assertArrayEquals(new int[] {10, 49, 41, 48 | 0x80000000}, menu());
      int[] seen = new int[4];
      for (int i = 0; i < 4; i++) {
         press(-2);
         seen[i] = (Integer) get("cursorIndex");
      }
      assertArrayEquals(new int[] {1, 2, 0, 1}, seen);
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   /** Jobs 12-14: sound, vibration and difficulty are applied and stored; Hard stays locked. */
   @Test
   public void c_soundVibrationDifficulty() throws Exception {
      choose(33);
      choose(10);
      assertTrue(Emu.untilState(10));
      assertEquals("cursor on Off", 1, get("cursorIndex"));
      choose(15);
      assertTrue(Emu.untilState(9));
      assertEquals(true, get("soundEnabled"));
      assertEquals(1, record()[0]);
      choose(10);
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, get("soundEnabled"));
      assertEquals(0, record()[0]);
      choose(49);
      assertTrue(Emu.untilState(10));
      assertEquals("cursor on On", 0, get("cursorIndex"));
      choose(16);
      assertTrue(Emu.untilState(9));
      assertEquals(false, get("canSave"));
      assertEquals(0, record()[2]);
      choose(49);
      choose(15);
      assertTrue(Emu.untilState(9));
      assertEquals(true, get("canSave"));
      assertEquals(1, record()[2]);
      choose(41);
      assertTrue(Emu.untilState(15));
      assertEquals(2, get("menuContext"));
      assertArrayEquals(new int[] {42, 43, 44 | 0x80000000}, menu());
      assertEquals("cursor on Normal", 1, get("cursorIndex"));
      press(-2); // Hard is locked: DOWN wraps to Easy
      assertEquals(0, get("cursorIndex"));
      press(-5);
      assertEquals(0, GameScreen.difficulty);
      assertEquals(0, record()[6]);
      assertEquals(true, get("blockingFlag"));
      assertEquals("T47 T42", get("currentMessage"));
      press(-5);
      assertEquals(false, get("blockingFlag"));
      press(-7);
      assertTrue(Emu.untilState(9));
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   /** Jobs 16 and 17: help pages turn and wrap; About shows the JAD's MIDlet-Version and scrolls. */
   @Test
   public void d_helpAndAbout() throws Exception {
      choose(34);
      assertTrue(Emu.untilState(14));
      assertEquals("T60", get("helpTitle"));
      press(-4);
      assertEquals("T62", get("helpTitle"));
      press(-3);
      press(-3);
      assertEquals(4, get("cursorIndex"));
      assertEquals("T68", get("helpTitle"));
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(36);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      assertEquals("T88 1.2.3\n", get("statusText"));
      Emu.display().keyPressed(-2);
      Emu.frames(10);
      Emu.display().keyReleased(-2);
      int down = (Integer) get("scrollY");
      assertTrue("scrolled " + down, down < -2);
      press(-1);
      assertEquals(down + 2, get("scrollY"));
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   /** Job 10: only the unlocked level is listed; BACK returns; a tap on it loads it and play begins. */
   @Test
   public void e_levelSelect() throws Exception {
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
      assertArrayEquals(new int[] {1000}, menu());
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.tap(400, 251);
      play();
      assertEquals(0, get("lastZoneType"));
      assertEquals("saved level", 0, record()[13]);
      noErrors();
   }

   /** Job 9: with a saved level the menu offers Continue (no first-time start), which loads that level. */
   @Test
   public void f_continue() throws Exception {
      quit();
      assertArrayEquals(new int[] {55, 27, 26, 33, 34, 36, 39}, menu());
      choose(55);
      play();
      assertEquals(0, get("lastZoneType"));
      noErrors();
   }

   /** Job 7 with progress: the overwrite question (BACK cancels), Yes resets progress, the chosen difficulty plays level 1. */
   @Test
   public void g_newGameOverSavedProgress() throws Exception {
      quit();
      choose(27);
      assertEquals(true, get("blockingFlag"));
      assertEquals(23, get("currentItem"));
      assertEquals("default No", 0, get("actionIndex"));
      press(-7);
      assertEquals(false, get("blockingFlag"));
      assertEquals(7, GameScreen.bonusX);
      choose(27);
      press(-1);
      press(-5);
      assertTrue(Emu.untilState(15));
      assertEquals(0, get("menuContext"));
      assertEquals(-1, get("lastZoneType"));
      assertEquals(1, ((byte[]) get("flags2"))[8]);
      press(-2); // Easy -> Normal
      press(-5);
      play();
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, get("lastZoneType"));
      assertEquals(1, record()[6]);
      noErrors();
   }

   /** Job 10 with several levels (the corner unlock): keys pick the third level, which loads. */
   @Test
   public void h_levelSelectSeveral() throws Exception {
      quit();
      Emu.display().pointerPressed(480 - 20, 20);
      Thread.sleep(3300);
      Emu.display().pointerReleased(480 - 20, 20);
      Emu.frames(12);
      choose(26);
      assertTrue(Emu.untilState(8));
      assertEquals(9, get("itemCount"));
      press(-2);
      press(-2);
      press(-5);
      play();
      assertEquals(2, get("lastZoneType"));
      assertEquals(2, record()[13]);
      noErrors();
   }

   /** Jobs 15 and 8: erase asks (text 51), Yes clears the record (message 52); first-time start returns and plays level 1 on Normal. */
   @Test
   public void i_eraseThenFirstTimeStart() throws Exception {
      quit();
      choose(33);
      assertTrue(Emu.untilState(9));
      assertEquals(48, menu()[3]);
      choose(48);
      assertEquals(51, get("currentItem"));
      press(-1);
      press(-5);
      assertEquals("T52", get("currentMessage"));
      byte[] rec = record();
      assertEquals(-1, rec[13]);
      assertEquals(1, rec[8]);
      assertEquals(1, rec[6]);
      assertEquals(0, rec[7]);
      assertEquals(48 | 0x80000000, menu()[3]);
      press(-5);
      press(-7);
      assertTrue(Emu.untilState(7));
      assertArrayEquals(new int[] {167, 27, 26, 33, 34, 36, 39}, menu());
      GameScreen.difficulty = 0;
      choose(167);
      play();
      assertEquals(1, GameScreen.difficulty);
      assertEquals(0, get("lastZoneType"));
      noErrors();
   }

   /** Job 18: entry 172 (put into the menu's data) opens state 28 without marking record byte 15; any key leaves to the menu. */
   @Test
   public void j_promotionScreen() throws Exception {
      quit();
      set("mainMenuItems", new int[] {55, 167, 27, 26, 33, 34, 36, 29, 172, 39});
      choose(34);
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(172);
      assertTrue(Emu.untilState(28));
      Emu.frames(3);
      assertEquals("T17", ScreenHelper.title);
      assertEquals(0, record()[15]);
      press(-2);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   static void play() throws Exception {
      assertTrue("loading", Emu.untilState(5));
      Emu.frames(100);
      press(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(20);
   }

   static void quit() throws Exception {
      for (int i = 0; i < 20 && GameScreen.bonusX != 11; i++) {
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

   /** Emu.boot with the JAD given as a file path: the emulator reads --propertiesjad only as a path. */
   static void boot() throws Exception {
      Emu.home = new File("target/emu/h11-" + System.nanoTime()).getAbsoluteFile();
      Emu.home.mkdirs();
      System.setProperty("user.home", Emu.home.getPath());
      File jad = new File(Emu.home, "game.jad");
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: Game,,GloftJUPK\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.2.3\n");
      out.close();
      Headless.main(new String[] {"--logCallLocation", "false", "--quiet", "--appclassloader", "system", "--rms", "file",
            "--resizableDevice", "480", "800", "GloftJUPK", "--propertiesjad", jad.getPath()});
   }

   static int[] menu() throws Exception {
      int n = (Integer) get("itemCount");
      int[] items = new int[n];
      System.arraycopy((int[]) get("itemIds"), 0, items, 0, n);
      return items;
   }

   /** Moves the menu cursor down to the item and selects it. */
   static void choose(int item) throws Exception {
      for (int i = 0; i < 16 && (((int[]) get("itemIds"))[(Integer) get("cursorIndex")] & 0xfffffff) != item; i++) {
         press(-2);
      }
      press(-5);
   }

   /** A key down for exactly one frame (menus read held keys every frame). */
   static void press(int code) throws InterruptedException {
      int frame = GameCanvas.frameCount;
      Emu.display().keyPressed(code);
      Emu.until(2000, () -> GameCanvas.frameCount > frame);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }

   static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("JurassicPark", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   static void set(String name, Object value) throws Exception {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }

   static Object get(String name) throws Exception {
      return get(GameScreen.class, name);
   }

   static Object get(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void noErrors() {
      String s = err.toString();
      int at = s.indexOf("Exception");
      assertTrue(s.substring(Math.max(0, at - 200), Math.min(s.length(), at + 800)), at < 0);
   }
}
