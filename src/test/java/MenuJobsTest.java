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
      noErrors();
   }

   @Test
   public void b_options() throws Exception {
      choose(33);
      assertTrue(Emu.untilState(9));
      Emu.frames(3);
      System.out.println("OPTIONS " + java.util.Arrays.toString(menu()) + " count " + get("itemCount"));
      for (int i = 0; i < 4; i++) {
         press(-2);
         System.out.println("cursor " + get("cursorIndex"));
      }
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   @Test
   public void c_sound() throws Exception {
      choose(33);
      assertTrue(Emu.untilState(9));
      choose(10);
      assertTrue(Emu.untilState(10));
      System.out.println("SOUND cursor " + get("cursorIndex") + " " + java.util.Arrays.toString(menu()));
      choose(15);
      assertTrue(Emu.untilState(9));
      System.out.println("sound " + get("soundEnabled") + " rec " + record()[0] + " cur " + ((int[]) get(SoundManager.class, "currentSound"))[0]);
      choose(49);
      assertTrue(Emu.untilState(10));
      System.out.println("VIB cursor " + get("cursorIndex"));
      choose(16);
      assertTrue(Emu.untilState(9));
      System.out.println("vib " + get("canSave") + " rec " + record()[2]);
      choose(41);
      assertTrue(Emu.untilState(15));
      System.out.println("DIFF cursor " + get("cursorIndex") + " " + java.util.Arrays.toString(menu()));
      press(-2);
      System.out.println("DIFF down " + get("cursorIndex"));
      press(-5);
      System.out.println("DIFF easy " + get("difficulty") + " rec " + record()[6] + " block " + get("blockingFlag") + " msg " + get("currentMessage") + " item " + get("currentItem"));
      press(-5);
      System.out.println("after ok " + GameScreen.bonusX + " block " + get("blockingFlag"));
      press(-7);
      assertTrue(Emu.untilState(9));
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   @Test
   public void d_helpAbout() throws Exception {
      choose(34);
      assertTrue(Emu.untilState(14));
      System.out.println("HELP " + get("cursorIndex") + " " + get("helpTitle"));
      press(-4);
      System.out.println("HELP " + get("cursorIndex") + " " + get("helpTitle"));
      press(-3);
      press(-3);
      System.out.println("HELP " + get("cursorIndex") + " " + get("helpTitle"));
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(36);
      assertTrue(Emu.untilState(20));
      Emu.frames(3);
      System.out.println("ABOUT " + get("statusText") + " scroll " + get("scrollY"));
      Emu.display().keyPressed(-2);
      Emu.frames(10);
      Emu.display().keyReleased(-2);
      System.out.println("ABOUT scroll " + get("scrollY"));
      press(-7);
      assertTrue(Emu.untilState(7));
      noErrors();
   }

   @Test
   public void e_levelSelect() throws Exception {
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.frames(3);
      System.out.println("LEVELS " + get("itemCount") + " cursor " + get("cursorIndex") + " " + java.util.Arrays.toString(menu()));
      press(-7);
      assertTrue(Emu.untilState(7));
      choose(26);
      assertTrue(Emu.untilState(8));
      Emu.tap(400, 211 + 40);
      System.out.println("after tap " + GameScreen.bonusX + " zone " + get("lastZoneType"));
      play();
      System.out.println("rec " + java.util.Arrays.toString(record()));
      noErrors();
   }

   @Test
   public void f_continue() throws Exception {
      quit();
      System.out.println("MENU " + java.util.Arrays.toString(menu()));
      choose(55);
      play();
      System.out.println("zone " + get("lastZoneType") + " rec " + java.util.Arrays.toString(record()));
      noErrors();
   }

   @Test
   public void g_newGame() throws Exception {
      quit();
      choose(27);
      System.out.println("NEW " + get("blockingFlag") + " item " + get("currentItem") + " row " + get("actionIndex"));
      press(-7);
      System.out.println("NEW back " + get("blockingFlag") + " state " + GameScreen.bonusX);
      choose(27);
      press(-1);
      press(-5);
      assertTrue(Emu.untilState(15));
      System.out.println("DIFF ctx " + get("menuContext") + " cursor " + get("cursorIndex") + " rec " + java.util.Arrays.toString(record()) + " zone " + get("lastZoneType"));
      press(-1);
      press(-5);
      play();
      System.out.println("diff " + get("difficulty") + " zone " + get("lastZoneType") + " rec " + java.util.Arrays.toString(record()));
      noErrors();
   }

   @Test
   public void h_erase() throws Exception {
      quit();
      choose(33);
      assertTrue(Emu.untilState(9));
      System.out.println("OPTIONS " + java.util.Arrays.toString(menu()));
      choose(48);
      System.out.println("ERASE " + get("blockingFlag") + " item " + get("currentItem"));
      press(-1);
      press(-5);
      System.out.println("ERASED " + get("blockingFlag") + " msg " + get("currentMessage") + " rec " + java.util.Arrays.toString(record()) + " " + java.util.Arrays.toString(menu()));
      press(-5);
      Emu.frames(3);
      System.out.println("state " + GameScreen.bonusX);
      press(-7);
      assertTrue(Emu.untilState(7));
      System.out.println("MENU " + java.util.Arrays.toString(menu()));
      choose(167);
      play();
      System.out.println("diff " + get("difficulty") + " zone " + get("lastZoneType") + " rec " + java.util.Arrays.toString(record()));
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
         System.out.println("P mode " + GameScreen.gameState + " fade " + get("fadeState") + " msg " + get("messageActive") + " ov " + get("overlayActive") + " exit " + get("exitRequested") + " delay " + get("inputDelay") + " cut " + get("isCutscene", true) + " " + get("isCutsceneBlocking", true));
         press(48);
         Emu.frames(10);
      }
      assertTrue("paused", Emu.untilState(11));
      Emu.frames(3);
      System.out.println("PAUSE " + java.util.Arrays.toString(menu()) + " c " + get("cursorIndex"));
      choose(25);
      System.out.println("PAUSE q " + get("blockingFlag") + " item " + get("currentItem") + " c " + get("cursorIndex") + " st " + GameScreen.bonusX);
      press(-1);
      press(-5);
      assertTrue(Emu.untilState(5));
      assertTrue(Emu.untilState(7));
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

   static Object get(String name, boolean call) throws Exception {
      java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(null);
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
