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
      Emu.key(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(30);
      probe("start");
      hold(-4, 20);
      probe("right");
      hold(-2, 20);
      probe("down");
      hold(57, 20);
      probe("9");
      hold(-3, 60);
      probe("left");
      hold(-1, 80);
      probe("up");
      noErrors();
   }

   static void hold(int code, int n) throws InterruptedException {
      Emu.display().keyPressed(code);
      Emu.frames(n);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }

   static void probe(String s) {
      Unit h = GameScreen.hero;
      System.out.println("PROBE " + s + " state=" + GameScreen.bonusX + " mode=" + GameScreen.gameState + " hero=" + (h == null ? null
            : GameCanvas.roundToPixel(h.posX) + "," + GameCanvas.roundToPixel(h.posY) + " hp=" + h.health + " st=" + h.lastState + " dir=" + h.direction
            + " w=" + java.util.Arrays.toString(h.weapon)) + " view=" + java.util.Arrays.toString(GameScreen.viewBounds));
   }

   static void noErrors() {
      String s = err.toString();
      assertTrue(s.substring(Math.max(0, s.indexOf("Exception") - 200), Math.min(s.length(), s.indexOf("Exception") + 800)), s.indexOf("Exception") < 0);
   }
}
