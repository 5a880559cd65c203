import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a level (jobs 20-33): reached from the main menu as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {
   static final ByteArrayOutputStream err = new ByteArrayOutputStream();

   @Test
   public void a20_loadsFirstLevel() throws Exception {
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
      Emu.key(-5); // first-time start (entry 167)
      assertTrue("loading", Emu.untilState(5));
      Emu.frames(100);
      System.out.println("PROBE tip=" + get("dialogText"));
      Emu.key(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(30);
      probe("start");
      noErrors();
   }

   @Test
   public void b21_moves() throws Exception {
      hold(-4, 10);
      probe("right");
      hold(-3, 40);
      probe("left");
      hold(-1, 40);
      probe("up");
      hold(57, 6);
      probe("9");
      hold(55, 6);
      probe("7");
      hold(49, 6);
      probe("1");
      hold(51, 6);
      probe("3");
      Emu.display().pointerPressed(480 - 352, 143 + 150);
      Emu.frames(8);
      probe("pad right");
      Emu.display().pointerReleased(480 - 352, 143 + 150);
      Emu.frames(3);
      probe("pad released");
      noErrors();
   }

   @Test
   public void c23_picksUp() throws Exception {
      walkTo(200, 432);
      probe("at items");
      walkTo(470, 432);
      probe("after items keys=" + GameScreen.keyState + " coins=" + GameScreen.coinCount);
      walkTo(520, 432);
      probe("weapon");
      Emu.frames(5);
      probe("script label=" + get("currentLabel") + " eff=" + get("activeEffect"));
      Emu.key(-7);
      Emu.frames(5);
      probe("script skipped eff=" + get("activeEffect"));
      noErrors();
   }

   @Test
   public void d22_attacks() throws Exception {
      for (int i = 0; i < 8; i++) {
         Unit e = enemy();
         if (e == null) break;
         face(e);
         Emu.key(-5);
         Emu.frames(4);
         probe("fire " + i + " enemy=" + e.health + "/" + e.dead + " @" + GameCanvas.roundToPixel(e.posX) + "," + GameCanvas.roundToPixel(e.posY));
      }
      noErrors();
   }

   @Test
   public void e32_checkpoint() throws Exception {
      walkTo(900, 336);
      walkTo(990, 336);
      probe("checkpoint msg=" + Unit.message + " snap=" + get("snapshotTaken"));
      for (int i = 0; i < 40 && GameScreen.hero.health > 0; i++) {
         Emu.frames(10);
      }
      probe("dying");
      Emu.frames(40);
      probe("dead dlg=" + get("blockingFlag") + " item=" + get("currentItem"));
      Emu.key(-5);
      for (int i = 0; i < 8; i++) {
         Emu.frames(10);
         probe("continued ts=" + get("transitionStep"));
      }
      noErrors();
   }

   static void face(Unit e) throws InterruptedException {
      Unit h = GameScreen.hero;
      int dx = e.posX - h.posX, dy = e.posY - h.posY;
      int code = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
      Emu.display().keyPressed(code);
      Emu.frames(1);
      Emu.display().keyReleased(code);
      Emu.frames(1);
   }

   static Unit enemy() {
      for (int i = 0; i < Actor.actorCount; i++) {
         if (Actor.actors[i] != null && Actor.actors[i].kind == 18) {
            return (Unit) Actor.actors[i];
         }
      }
      return null;
   }

   /** Walks the hero with the arrow keys until it is within 6 px of (x, y). */
   static void walkTo(int x, int y) throws InterruptedException {
      for (int i = 0; i < 200; i++) {
         Unit h = GameScreen.hero;
         int dx = x - GameCanvas.roundToPixel(h.posX), dy = y - GameCanvas.roundToPixel(h.posY);
         if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
            return;
         }
         int code = Math.abs(dx) > 6 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
         Emu.display().keyPressed(code);
         Emu.frames(1);
         Emu.display().keyReleased(code);
         Emu.frames(1);
      }
   }

   static void hold(int code, int n) throws InterruptedException {
      Emu.display().keyPressed(code);
      Emu.frames(n);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }

   static Object get(String name) throws Exception {
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void probe(String s) {
      Unit h = GameScreen.hero;
      System.out.println("PROBE " + s + " state=" + GameScreen.bonusX + " mode=" + GameScreen.gameState + " hero=" + (h == null ? null
            : GameCanvas.roundToPixel(h.posX) + "," + GameCanvas.roundToPixel(h.posY) + " hp=" + h.health + " st=" + h.lastState + " dir=" + h.direction
            + " w=" + java.util.Arrays.toString(h.weapon)) + " cam=" + GameScreen.backdrop.posX / 1024 + "," + GameScreen.backdrop.posY / 1024);
   }

   static void noErrors() {
      String s = err.toString();
      assertTrue(s.substring(Math.max(0, s.indexOf("Exception") - 200), Math.min(s.length(), s.indexOf("Exception") + 800)), s.indexOf("Exception") < 0);
   }
}
