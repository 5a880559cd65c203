/*
 * Runs the game inside the test JVM through the emulator's headless launcher and gives the tests a
 * small set of input and inspection helpers over it. boot writes a JAD into a home directory,
 * sends user.home and System.err there, and then starts the emulator, and every other helper
 * assumes that has already happened. Input goes through display(). Each press or tap is followed
 * by a wait of a few game frames, so pacing is counted in GameCanvas.frameCount rather than in
 * wall time. The game's state is read straight from its static fields, by reflection when they are
 * private, and from its record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

/**
 * Test support: boots the real MIDlet in MicroEmulator's headless mode inside the test's JVM (one
 * game a JVM: surefire forks one a test class), sends it keys and taps through the emulator, and
 * reads the game's state.
 */
final class Emu {
   /**
    * The directory given to the emulator as user.home. Each boot reassigns it, and the file-backed
    * record store and the generated JAD live under it.
    */
   static File home;
   /** What the game printed to System.err (GameScreen.render prints the exceptions it catches). */
   static final ByteArrayOutputStream err = new ByteArrayOutputStream();

   /** Boots with the record store in files under a fresh home; extra lines go into the JAD. */
   static void boot(String... jadLines) throws Exception {
      // System.nanoTime makes a new directory on each call, so a plain boot never sees saved games
      // from an earlier run. The path is made absolute so the home does not depend on the working
      // directory.
      boot(new File("target/emu/" + System.nanoTime()).getAbsoluteFile(), jadLines);
   }

   /** Boots with the record store in files under the given home (a second start on the same saved games). */
   static void boot(File dir, String... jadLines) throws Exception {
      home = dir;
      home.mkdirs();
      // The stream is kept so every write can be copied to it. err captures the game's output for
      // noErrors while the text still reaches the console.
      final PrintStream old = System.err;
      System.setErr(new PrintStream(err, true) {
         public void write(byte[] b, int o, int n) {
            super.write(b, o, n);
            old.write(b, o, n);
         }
      });
      // user.home is set before the emulator starts, because the file record store is placed under
      // the home it reads.
      System.setProperty("user.home", home.getPath());
      File jad = new File(home, "game.jad");
      FileWriter out = new FileWriter(jad);
      // The fixed attributes name the MIDlet class to start and the suite's name, vendor and
      // version. Caller lines are appended after them, one per line, so a test can add or override
      // JAD properties.
      out.write("MIDlet-1: Game,,GloftJUPK\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.2.3\n");
      for (String line : jadLines) {
         out.write(line + "\n");
      }
      out.close();
      // The emulator takes the JAD as a file path, not a URL.
      Headless.main(new String[] {"--logCallLocation", "false", "--quiet", "--appclassloader", "system", "--rms", "file",
            "--resizableDevice", "480", "800", "GloftJUPK", "--propertiesjad", jad.getPath()});
   }

   /**
    * Reaches the running MIDlet's display through the emulator bridge, so it is only usable once
    * boot has started a MIDlet.
    */
   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Waits until the condition holds, at most ms milliseconds; true when it held. */
   static boolean until(long ms, BooleanSupplier condition) throws InterruptedException {
      // The deadline is absolute, so time spent evaluating the condition counts against it.
      // Polling happens every 10 ms.
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         // A negative GameCanvas.runState after at least one frame makes it return at once with
         // the condition's current value instead of sleeping out the whole timeout.
         if (System.currentTimeMillis() > end || GameCanvas.runState < 0 && GameCanvas.frameCount > 0) {
            return condition.getAsBoolean();
         }
         Thread.sleep(10);
      }
      return true;
   }

   /**
    * Gives each screen change 20 s, which covers the loading screen's steps.
    */
   static boolean untilState(int state) throws InterruptedException {
      return until(20000, () -> GameScreen.screenState == state);
   }

   /** Lets n frames of the game loop pass. */
   static void frames(int n) throws InterruptedException {
      // The target is fixed before waiting, so frames that pass while the condition is being
      // checked still count. The timeout grows with n: for n = 5 it is 5000 + 1000 = 6000 ms. The
      // boolean result is dropped, so a stalled game does not fail here but at the caller's next
      // assertion.
      int target = GameCanvas.frameCount + n;
      until(5000 + 200L * n, () -> GameCanvas.frameCount >= target);
   }

   /** A key press and release, a few frames apart (MIDP key codes: arrows -1..-4, FIRE -5, soft keys -6/-7). */
   static void key(int code) throws InterruptedException {
      // The press stays down for two frames so the game's per-frame input handling sees it. The
      // three frames after the release let the reaction finish before the caller looks.
      display().keyPressed(code);
      frames(2);
      display().keyReleased(code);
      frames(3);
   }

   /** A tap at a point of the 800x480 game frame, rotated onto the 480x800 portrait device. */
   static void tap(int x, int y) throws InterruptedException {
      // Game (x, y) becomes device (480 - y, x). For example, tap(400, 240) presses device point
      // (240, 400), and tap(740, 400) presses (80, 740).
      display().pointerPressed(480 - y, x);
      frames(2);
      display().pointerReleased(480 - y, x);
      frames(3);
   }

   /** Boots, answers the sound question (No) and goes on to the main menu. */
   static void toMenu(String... jadLines) throws Exception {
      // Uses a new home, so the sound question is always asked. The two FIRE presses take the
      // title screen and that question in turn, and state 7 is the main menu.
      boot(jadLines);
      if (!untilState(4)) {
         throw new AssertionError("no title screen");
      }
      frames(5);
      key(-5);
      key(-5);
      if (!untilState(7)) {
         throw new AssertionError("no main menu");
      }
      frames(5);
   }

   /** A key held for n frames. */
   static void hold(int code, int n) throws InterruptedException {
      // Unlike key, the press lasts n frames, so continuous movement can be measured against the
      // frame count.
      display().keyPressed(code);
      frames(n);
      display().keyReleased(code);
      frames(3);
   }

   /** A finger held on (x, y) of the game frame for n frames (the device sends drags while it is down). */
   static void touch(int x, int y, int n) throws InterruptedException {
      // Sends a drag at the same point once per frame while the finger is down, the way the device
      // reports a held finger, and then releases.
      display().pointerPressed(480 - y, x);
      for (int i = 0; i < n; i++) {
         frames(1);
         display().pointerDragged(480 - y, x);
      }
      display().pointerReleased(480 - y, x);
      frames(3);
   }

   /** Waits for the loading screen to finish and leaves it with FIRE (the tip look waits for a key). */
   static void loadInto(int state) throws InterruptedException {
      // FIRE is repeated every five frames, at most 40 times, until the screen leaves state 5.
      // Pressing before the tip is ready does no harm, and the bound keeps the loop from running
      // forever.
      if (!untilState(5)) {
         throw new AssertionError("loading");
      }
      for (int i = 0; i < 40 && GameScreen.screenState == 5; i++) {
         frames(5);
         key(-5);
      }
      if (!untilState(state)) {
         throw new AssertionError("state " + state);
      }
      frames(10);
   }

   /** Walks the hero with the arrow keys until it is within 6 px of (x, y). */
   static void walkTo(int x, int y) throws InterruptedException {
      // Gives up after 200 steps, when the hero's health reaches zero, or as soon as gameState
      // leaves 0, for example when a script or dialog takes over. Callers therefore sometimes call
      // it twice.
      for (int i = 0; i < 200 && GameScreen.hero.health > 0 && GameScreen.gameState == 0; i++) {
         int dx = x - GameCanvas.roundToPixel(GameScreen.hero.posX), dy = y - GameCanvas.roundToPixel(GameScreen.hero.posY);
         if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
            return;
         }
         // The horizontal gap is closed first and then the vertical one, one frame per step. From
         // x 96 toward x 200, dx = 104 picks RIGHT (-4). Once |dx| <= 6, a positive dy picks DOWN
         // (-2).
         tapKey(Math.abs(dx) > 6 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1));
      }
   }

   /** A key down for one frame. */
   static void tapKey(int code) throws InterruptedException {
      // A single frame down, used to step the hero by about one frame's movement.
      display().keyPressed(code);
      frames(1);
      display().keyReleased(code);
      frames(1);
   }

   /** The colour of a device pixel of the emulator's screen. */
   static int pixel(int x, int y) {
      // Coordinates are device pixels, so game point (x, y) is read as pixel(480 - y, x). The mask
      // drops the alpha byte before comparing with plain RGB values.
      Image screen = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /** Fails with the first exception the game printed. */
   static void noErrors() {
      // Searches everything written to System.err since the first boot in this JVM. The first
      // "Exception" is reported with up to 200 characters before it and 800 after, clipped to the
      // captured text.
      String s = err.toString();
      int at = s.indexOf("Exception");
      if (at >= 0) {
         throw new AssertionError(s.substring(Math.max(0, at - 200), Math.min(s.length(), at + 800)));
      }
   }

   /** A static field of GameScreen, private ones too. */
   static Object get(String name) {
      return get(GameScreen.class, name);
   }

   /**
    * Reads a static field, so null is passed as the instance. Reflection failures are turned into
    * AssertionError, so callers need not declare checked exceptions.
    */
   static Object get(Class<?> owner, String name) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Writes a static field. Unlike get, it lets the checked reflection exceptions through.
    */
   static void set(Class<?> owner, String name, Object value) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   /** The game's one saved record (its store is the only one), or null before the first save. */
   static byte[] record() throws Exception {
      // When no store exists yet, the listing is null and the method returns null. Otherwise it
      // opens the first listed store without creating one.
      String[] names = RecordStore.listRecordStores();
      if (names == null) {
         return null;
      }
      RecordStore store = RecordStore.openRecordStore(names[0], false);
      // Record ids start at 1, so record 1 is the first saved record. An empty store also gives
      // null.
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
   }
}
