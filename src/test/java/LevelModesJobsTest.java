/*
 * Plays the levels that have a partner, a vehicle, a boss and a heavy enemy that grabs, in one
 * emulator session. The first test boots and turns on the unlock-all cheat. Every test then goes
 * from the main menu through level select with play, and goes back to the menu with quit or the
 * results' BACK. Screen colours are read through Emu.pixel in device coordinates, so a game point
 * (x, y) appears as (480 - y, x). Menus are stepped with step, which waits for a real frame on
 * every press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the levels with a partner (zone 2), a vehicle (zone 1) and a boss (zone 3), jobs 24-27, each reached
 * through level select after the unlock-all corner hold of the main menu; every test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelModesJobsTest {

   /** Zone 2: LSK hands control to the partner (the hero waits, the camera follows it), its SWAP button hands it back. */
   @Test
   public void a24_partnerTakesControlAndGivesItBack() throws Exception {
      Emu.toMenu();
      // Game point (40, 40) is held for 3.4 s of wall time.
      hold(40, 40, 3400); // the unlock-all corner
      play(2);
      Unit h = GameScreen.hero, p = Unit.partner;
      assertTrue(p != null && p.kind == 14 && !Unit.partnerActive);
      // While the hero is in control, the HUD bar shows the partner's health in fixed point.
      assertEquals("partner HUD: its health on the bar", GameCanvas.toFixed(p.health), Unit.progress);
      // Device (380, 14) is game point (14, 100), on the bar's red strip, checked once the screen
      // has drawn it.
      assertTrue("the bar's red strip", Emu.until(3000, () -> Emu.pixel(480 - 100, 14) == 0xFF0000));
      Emu.set(GameScreen.class, "tickAccumulator", -300); // the soft key's one frame falls between two world ticks
      Emu.key(-6);
      assertTrue(Unit.partnerActive);
      assertEquals(p, GameScreen.activeUnit);
      assertEquals(p, GameScreen.cameraTarget);
      int hx = h.posX, x = p.posX;
      // While the partner is active, arrow keys move only it.
      Emu.hold(-4, 10);
      assertEquals("the hero waits", hx, h.posX);
      assertTrue("the partner walks", p.posX > x);
      Emu.hold(-1, 30);
      // After 30 frames of UP, the partner must still be on screen, which shows the camera
      // followed it.
      assertTrue("the camera follows the partner: screen y " + p.screenY, p.screenY >= 0 && p.screenY < 480);
      // Game (740, 400) is the same button as ATTACK in the plain level.
      Emu.touch(740, 400, 3); // the SWAP button
      assertFalse(Unit.partnerActive);
      assertEquals(h, GameScreen.activeUnit);
      assertEquals(h, GameScreen.cameraTarget);
      x = h.posX;
      Emu.hold(-4, 10);
      assertTrue(h.posX > x);
      Emu.noErrors();
      quit();
      Emu.loadInto(7);
   }

   /** Zone 1: FIRE next to the vehicle gets in; it drives right, UP / STEER_LEFT steer, STEER_RIGHT boosts, it ends at the exit. */
   @Test
   public void b25_vehicleRideToTheExit() throws Exception {
      play(1);
      Unit h = GameScreen.hero;
      Emu.key(-6); // no partner here: the soft key does not swap
      assertFalse(Unit.partnerActive);
      // The hero starts 96 px from the vehicle, too far for FIRE to mount it.
      Emu.key(-5); // 96 px from the vehicle: too far
      assertNull(Unit.mountedVehicle);
      // Steps right one frame at a time until x 150, close enough to get in.
      for (int i = 0; i < 20 && GameCanvas.roundToPixel(h.posX) < 150; i++) {
         Emu.hold(-4, 1);
      }
      Emu.key(-5);
      Unit v = Unit.mountedVehicle;
      assertTrue(v != null && v.kind == 26);
      assertEquals("riding", 140, h.currentState);
      assertEquals(v, GameScreen.cameraTarget);
      Emu.frames(10);
      // rideProgress has 8 fractional bits, so shifting it by 8 gives the pixels driven since x
      // 192.
      assertEquals("ride progress is the distance driven", GameCanvas.roundToPixel(v.posX) - 192, Actor.rideProgress >> 8);
      int x = v.posX, t = v.timer;
      Emu.frames(20);
      // Speed is measured per vehicle tick rather than per frame: over 20 frames the pixels moved
      // divided by the ticks counted must be 8.
      assertEquals("8 px a tick", 8, GameCanvas.roundToPixel(v.posX - x) / (v.timer - t));
      x = v.posX;
      t = v.timer;
      // Game (650, 400), held 30 frames, must push the speed above 8 px per tick.
      Emu.touch(650, 400, 30); // the boost button
      assertTrue("boost", GameCanvas.roundToPixel(v.posX - x) / (v.timer - t) > 8);
      int y = v.posY;
      Emu.hold(-1, 4);
      assertTrue("UP steers", v.posY < y);
      y = v.posY;
      Emu.touch(100, 400, 3); // STEER_LEFT
      assertTrue("STEER_LEFT steers", v.posY < y);
      // The hero rides 16 px or less from the vehicle and at exactly its y.
      assertTrue("the hero rides along", Math.abs(h.posX - v.posX) <= GameCanvas.toFixed(16) && h.posY == v.posY);
      assertTrue("the exit ends the level", Emu.until(40000, () -> GameScreen.screenState == 25));
      Emu.noErrors();
      Emu.frames(10);
      Emu.key(-7); // results: BACK to the menu
      Emu.loadInto(7);
   }

   /**
    * Zone 3: the boss comes at the hero (marked on the screen edge while off screen), its bar and phase bar show;
    * weapon 3 (picked up in the script zone) takes it through phases 1 and 2, enraged below half, to its end.
    */
   @Test
   public void c26_bossPhasesAndDefeat() throws Exception {
      play(3);
      Unit b = GameScreen.bossActor, h = GameScreen.hero;
      // The boss must be both GameScreen references, of kind 23 and at 300 health, with its gauge
      // shown.
      assertTrue(b != null && b == GameScreen.boss && b.kind == 23 && b.health == 300 && Unit.bossGaugeVisible);
      // Device (459, 150) is game (150, 21) on the top health bar.
      assertTrue("full health bar, once the fade-in is over", Emu.until(3000, () -> Emu.pixel(480 - 21, 150) == 0xFF0000));
      // The marker is on the game frame's right edge at (790, 240), and the phase bar is at the
      // bottom (y 466), with a black divider at game x 337.
      assertEquals("off-screen marker", 0xFF0000, Emu.pixel(480 - 240, 790));
      assertEquals("phase bar", 0xFF0000, Emu.pixel(480 - 466, 400));
      assertEquals("phase divider", 0, Emu.pixel(480 - 466, 337));
      Emu.walkTo(470, 432);
      Emu.display().keyPressed(-4); // onto the weapon, in the script zone
      assertTrue(Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.display().keyReleased(-4);
      Emu.frames(5);
      Emu.key(-7);
      Emu.frames(5);
      assertEquals(3, h.weapon[0]);
      // Turns right toward the boss before the shooting starts.
      Emu.tapKey(-4);
      boolean attacked = false, blinked = false, white = false;
      int phase = 0;
      Emu.display().keyPressed(-5); // held: weapon 3 fires every 5 ticks
      // Samples every frame for up to 60 s, or until the boss or the hero dies, and records
      // whether the boss attacked (state 8), blinked, reached its highest phase and showed a white
      // bar pixel once below 120 health.
      for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !b.dead && h.health > 0;) {
         Emu.frames(1);
         attacked |= b.currentState == 8;
         blinked |= Unit.bossBlinking;
         phase = Math.max(phase, Unit.bossPhase);
         white |= b.health < 120 && Emu.pixel(480 - 21, 150) == 0xFFFFFF;
      }
      Emu.display().keyReleased(-5);
      assertTrue("the boss hit out", attacked && h.health < 100);
      assertTrue("beaten", b.dead && b.health == 0);
      assertTrue(blinked);
      assertEquals("the last phase", 2, phase);
      assertTrue("enraged below half", Unit.isEnraged(23));
      assertTrue("the bar emptied", white);
      assertTrue("level complete", Emu.until(5000, () -> GameScreen.screenState == 25));
      Emu.noErrors();
      Emu.frames(10);
      Emu.key(-7);
      Emu.loadInto(7);
   }

   /**
    * Zone 5: a heavy enemy comes at the hero and its blow grabs him: mode 13, the timed button challenge (a tap
    * anywhere is a hit). Three hits in time win it: play goes on, the hero is thrown clear unhurt the way the last
    * key shows, the enemy is knocked down, the challenge closed. The next grab (the zone's script gets the enemy up
    * again) gets only a key (no hit): the time runs out after 60 frames and the hero loses a third of his health.
    */
   @Test
   public void d27_challengeRulesOnceStarted() throws Exception {
      play(5);
      // grab returns the enemy that holds the hero, which must be the heavy kind 42 during its
      // blow, with the hero still at full health.
      Unit h = GameScreen.hero, e = grab();
      assertTrue(e.kind == 42 && e.currentState == 8 && h.health == 100);
      // Six frames of a held finger count as the three hits.
      Emu.touch(400, 240, 6); // three hits
      assertEquals(0, GameScreen.gameState);
      assertEquals(true, Emu.get("challengeSucceeded"));
      assertEquals("unhurt", 100, h.health);
      assertTrue(h.recoveryTime > 100);
      int key = ((int[]) Emu.get("challengeKeys"))[2];
      // The table maps the last challenge key to a direction: key 8 gives 0, 10 gives 6, 12 gives
      // 2 and 14 gives 4.
      assertEquals("thrown the last key's way", new int[] {0, 6, 2, 4}[(key - 8) / 2], h.direction);
      assertEquals("knocked down", 1, e.currentState);
      assertTrue("closed", Emu.get("encounterTarget") == null && !GameScreen.encounterActive);
      Unit f = grab();
      int frame = GameCanvas.frameCount;
      assertEquals(42, f.kind);
      // A key press is not a hit, so the challenge stays in mode 13 until its time runs out.
      Emu.key(50); // '2': a key is no hit
      assertEquals(13, GameScreen.gameState);
      assertTrue(Emu.until(5000, () -> GameScreen.gameState == 0));
      // The timeout must come 60 frames after the grab, within 3 frames either way.
      assertTrue("60 frames", Math.abs(GameCanvas.frameCount - frame - 60) <= 3);
      assertEquals(false, Emu.get("challengeSucceeded"));
      assertEquals(1, f.currentState);
      // The loss is a third of 100 in integer division, 33, leaving 67.
      assertEquals(100 - 100 / 3, h.health);
      assertEquals(null, Emu.get("encounterTarget"));
      Emu.noErrors();
      quit();
      Emu.loadInto(7);
   }

   /** Zone 5: grabbed while walking into the script trigger (x 512): the challenge runs to its end, then the script. */
   @Test
   public void d28_triggerReachedInTheChallengeWaitsForItsEnd() throws Exception {
      play(5);
      // Stops at x 420, before the trigger at 512, so the heavy enemy can reach the hero first.
      Emu.walkTo(420, 336);
      Unit e = null;
      for (int k = 0; k < Actor.actorCount; k++) {
         e = e == null && Actor.actors[k].kind == 42 ? (Unit) Actor.actors[k] : e;
      }
      Unit heavy = e;
      assertTrue("its blow", Emu.until(15000, () -> heavy.currentState == 8));
      // RIGHT stays down through the grab and 15 more frames. The hero staying short of 512 shows
      // the challenge held him.
      Emu.display().keyPressed(-4);
      assertTrue("grabbed", Emu.until(3000, () -> GameScreen.gameState == 13));
      Emu.frames(15);
      Emu.display().keyReleased(-4);
      assertTrue("held", GameCanvas.roundToPixel(GameScreen.hero.posX) < 512);
      Emu.touch(400, 240, 6); // three hits
      assertEquals(0, GameScreen.gameState);
      // After the challenge, the walk reaches past the trigger and the script runs.
      Emu.walkTo(540, 336);
      assertTrue("then the script", Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.frames(5);
      Emu.key(-7);
      // the script got the enemy up: its next grab, unanswered, ends on time and leaves it down
      assertTrue(Emu.until(10000, () -> GameScreen.gameState == 0 && heavy.currentState == 1));
      Emu.noErrors();
      quit();
      Emu.loadInto(7);
   }

   /**
    * Zone 5: a tap on INTERACT next to the talker opens its talk, which the finger's lift does not close; a key closes
    * it, then the script's in-level message shows and holds play until a tap.
    */
   @Test
   public void e29_talkByTapThenInLevelMessage() throws Exception {
      play(5);
      // Stands below the talker at (192, 240), within reach for INTERACT.
      Emu.walkTo(192, 288); // below the talker at (192, 240)
      // Game (630, 290) is the INTERACT button, still held while the talk opens, so the test sees
      // that the lift does not close it.
      Emu.touch(630, 290, 10); // the INTERACT button, the finger down while a talk would open
      assertTrue("talking", Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.frames(10);
      assertEquals("Z5.1", Emu.get("bodyText"));
      assertEquals("still open after the lift", 0, Emu.get("textBoxStyle"));
      Emu.key(-5);
      assertTrue("the message", Emu.until(3000, () -> (Boolean) Emu.get("dialogOpen")));
      assertEquals("Z5.3", Emu.get("messageText"));
      assertEquals(true, Emu.get("messageActive"));
      // FIRE closes the dialog, but messageActive still holds play until a tap, so LEFT moves
      // nothing.
      Emu.key(-5);
      assertEquals(false, Emu.get("dialogOpen"));
      int x = GameScreen.hero.posX;
      Emu.hold(-3, 5);
      assertEquals("play held", x, GameScreen.hero.posX);
      Emu.tap(400, 240);
      assertEquals(false, Emu.get("messageActive"));
      Emu.hold(-3, 5);
      assertTrue("play goes on", GameScreen.hero.posX < x);
      Emu.noErrors();
      quit();
      Emu.loadInto(7);
   }

   /** Walks right (a script's text closed with BACK) until a heavy enemy comes at the hero, then waits for its grab. */
   static Unit grab() throws Exception {
      // Up to 300 one-frame steps to the right. Any script text is left five frames to show and
      // then closed with BACK, and the loop stops once a heavy enemy is in state 6 or the grab has
      // begun.
      boolean coming = false;
      for (int i = 0; i < 300 && !coming && GameScreen.gameState != 13; i++) {
         if (GameScreen.gameState == 2) {
            Emu.frames(5);
            Emu.key(-7);
         }
         Emu.tapKey(-4);
         for (int k = 0; k < Actor.actorCount; k++) {
            coming |= Actor.actors[k].kind == 42 && ((Unit) Actor.actors[k]).currentState == 6;
         }
      }
      assertTrue("grabbed", Emu.until(10000, () -> GameScreen.gameState == 13));
      // The grabbing enemy is read from encounterTarget.
      return (Unit) Emu.get("encounterTarget");
   }



   /** Pause ('0'), quit (entry 25), Yes, the loading screen, the main menu. */
   static void quit() throws Exception {
      // Key 48 is '0', which pauses (state 11). After moving to quit (25) and pressing FIRE, UP
      // selects Yes and FIRE confirms, which leads to the loading screen.
      Emu.key(48);
      assertTrue(Emu.untilState(11));
      Emu.frames(8);
      for (int i = 0; i < 8 && menuItem() != 25; i++) {
         step(-2);
      }
      step(-5);
      Emu.frames(3);
      step(-1);
      step(-5);
   }

   /** Level select (entry 26), the zone's row, the loading screen, play. */
   static void play(int zone) throws Exception {
      // Level select (26), and then one DOWN per zone row, so the row index must equal the zone
      // type checked at the end.
      for (int i = 0; i < 16 && menuItem() != 26; i++) {
         step(-2);
      }
      step(-5);
      assertTrue(Emu.untilState(8));
      Emu.frames(5);
      for (int i = 0; i < zone; i++) {
         step(-2);
      }
      step(-5);
      Emu.loadInto(18);
      assertEquals(zone, Emu.get("lastZoneType"));
   }





   /**
    * Reads the id under the cursor, masked to its low 28 bits like the other tests.
    */
   static int menuItem() {
      return ((int[]) Emu.get("itemIds"))[(Integer) Emu.get("cursorIndex")] & 0xfffffff;
   }

   /**
    * Unlike Emu.key, the press is released as soon as one frame has passed, up to 2 s, so a press
    * is never lost and never lasts long enough to repeat in a menu.
    */
   static void step(int code) throws InterruptedException {
      int frame = GameCanvas.frameCount;
      Emu.display().keyPressed(code);
      Emu.until(2000, () -> GameCanvas.frameCount > frame);
      Emu.display().keyReleased(code);
      Emu.frames(3);
   }

   /**
    * The hold is measured in wall time, and the 12 frames after the release let the menu act on
    * it.
    */
   static void hold(int x, int y, long ms) throws InterruptedException {
      Emu.display().pointerPressed(480 - y, x);
      Thread.sleep(ms);
      Emu.display().pointerReleased(480 - y, x);
      Emu.frames(12);
   }


}
