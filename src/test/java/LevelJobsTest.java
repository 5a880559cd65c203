/*
 * Plays the first level step by step in one emulator session. The tests run in name order, each
 * continuing from the hero's position, health and weapons left by the previous one. Walking,
 * fighting, pickups, scripts, a checkpoint, death and continuing are driven through keys and taps.
 * The checks read the hero, the actor list and GameScreen's private fields directly. Static
 * helpers find enemies, turn toward them, die on purpose and format the weapon slots for compact
 * assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the first level (jobs 20-23, 28-33), reached from the main menu as a player does; each test
 * goes on from where the one before left the hero (level pack /11: hero at 96,336, key/coin/weapon at y 432,
 * script trigger at x 512, a melee enemy at 600, health and ammo at 760/800, checkpoint at 960, enemy at 1000).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {

   /**
    * On a fresh start the first FIRE in the main menu starts the first level directly. The load
    * must complete all of its steps and show one of the tip texts before FIRE leaves it.
    */
   @Test
   public void a20_firstTimeStartLoadsLevelWithTip() throws Exception {
      Emu.toMenu();
      Emu.key(-5); // first-time start (entry 167)
      assertTrue("loading", Emu.untilState(5));
      assertTrue("all 56 steps", Emu.until(10000, () -> (Boolean) Emu.get("loadDone")));
      assertTrue("tip text 115-119", ((String) Emu.get("dialogText")).matches("T11[5-9]"));
      Emu.key(-5);
      assertTrue("playing", Emu.untilState(18));
      Emu.frames(10);
      assertEquals(0, GameScreen.gameState);
      assertEquals(96, GameCanvas.roundToPixel(GameScreen.hero.posX));
      assertEquals(336, GameCanvas.roundToPixel(GameScreen.hero.posY));
      assertTrue("collision grid", GameScreen.collisionBits.length > 0);
      Emu.noErrors();
   }

   /**
    * The start is (96, 336). Ten frames of RIGHT must pass x 150, and y must not change.
    */
   @Test
   public void b21_movesEightWaysStopsAtWallsCameraFollows() throws Exception {
      Unit h = GameScreen.hero;
      int cam = GameScreen.backdrop.posX;
      Emu.hold(-4, 10);
      assertTrue(GameCanvas.roundToPixel(h.posX) > 150);
      assertEquals(336, GameCanvas.roundToPixel(h.posY));
      assertTrue("camera follows", GameScreen.backdrop.posX > cam);
      // Long enough holds end against the walls, which stop the hero at 32 px on both axes.
      Emu.hold(-3, 40); // into the left wall (column 0)
      assertEquals(32, GameCanvas.roundToPixel(h.posX));
      Emu.hold(-1, 40); // into the top wall
      assertEquals(32, GameCanvas.roundToPixel(h.posY));
      // Each row gives a key code and the expected signs of the x and y movement. The short DOWN
      // and RIGHT holds first move the hero out of the corner, so all four diagonals have room to
      // move.
      int[][] diagonals = {{57, 1, 1}, {55, -1, 1}, {49, -1, -1}, {51, 1, -1}}; // '9' '7' '1' '3'
      Emu.hold(-2, 4);
      Emu.hold(-4, 4);
      for (int[] d : diagonals) {
         int x = h.posX, y = h.posY;
         Emu.hold(d[0], 4);
         assertEquals(d[1], Integer.signum(h.posX - x));
         assertEquals(d[2], Integer.signum(h.posY - y));
      }
      int x = h.posX;
      // Game point (293, 352) lies 150 px right of the pad's centre, so the held touch should walk
      // the hero right and leave direction 2.
      Emu.touch(143 + 150, 352, 12); // touch pad, right of its centre
      assertTrue("pad moves right", h.posX > x);
      assertEquals(2, h.direction);
      Emu.noErrors();
   }

   /** Every actor updates once a frame: a standing hero's and a pick-up's timers rise one a frame, RIGHT moves 8 px a frame. */
   @Test
   public void b22_actorsUpdateOnceAFrame() throws Exception {
      // Keeps the last actor of kind 8 as the pickup whose timer is checked.
      Unit h = GameScreen.hero, item = null;
      for (int i = 0; i < Actor.actorCount; i++) {
         item = Actor.actors[i].kind == 8 ? (Unit) Actor.actors[i] : item;
      }
      Emu.frames(5);
      int t = h.timer, it = item.timer, frame = GameCanvas.frameCount;
      Emu.frames(40);
      int n = GameCanvas.frameCount - frame;
      // Two extra ticks are allowed, because counting starts and ends between frames. A timer
      // rising faster than that would mean an actor was updated twice in a frame.
      assertTrue((h.timer - t) + " and " + (item.timer - it) + " in " + n + " frames", h.timer - t <= n + 2 && item.timer - it <= n + 2);
      int x = h.posX;
      frame = GameCanvas.frameCount;
      Emu.hold(-4, 20);
      int moved = GameCanvas.roundToPixel(h.posX - x);
      // The move must be positive and at most 8 px per frame counted. For example, 22 frames allow
      // up to 176 px.
      assertTrue(moved + " px in " + (GameCanvas.frameCount - frame) + " frames", moved > 0 && moved <= 8 * (GameCanvas.frameCount - frame));
      Emu.noErrors();
   }

   @Test
   public void c23_picksUpThenScriptRunsAndBackSkipsIt() throws Exception {
      // Walking along y 432 collects the key and the coin, and the walkTo calls end before the
      // weapon and the trigger.
      Emu.walkTo(200, 432);
      Emu.walkTo(470, 432);
      assertEquals(1, GameScreen.keysCollected);
      assertEquals(1, GameScreen.coinCount);
      // RIGHT is held until the script takes over (gameState 2). walkTo could not do this, since
      // it stops once play leaves state 0.
      Emu.display().keyPressed(-4); // onto the weapon, inside the trigger zone
      assertTrue(Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.display().keyReleased(-4);
      Emu.frames(5);
      assertEquals("dialog text 1000", "Z0.0", Emu.get("bodyText"));
      assertEquals(0, Emu.get("textBoxStyle"));
      // typedChars becomes -1 once the whole text is shown.
      assertTrue("the text types out", Emu.until(3000, () -> (Integer) Emu.get("typedChars") == -1));
      assertTrue(Unit.weaponUnlocked[1]);
      assertEquals("weapon 1, full", "[1, 12, 12]", weapon());
      // BACK closes the script's text, and the objective notice follows. A tap closes that notice,
      // leaving textBoxStyle -1 and play back in gameState 0.
      Emu.key(-7);
      Emu.frames(5);
      assertEquals("then the objective's notice", "T143: Z0.2", Emu.get("headerText") + ": " + Emu.get("bodyText"));
      Emu.tap(400, 240); // it closes on a tap
      Emu.frames(5);
      assertEquals(-1, Emu.get("textBoxStyle"));
      assertEquals(0, GameScreen.gameState);
      assertTrue("attack key highlighted", (Boolean) Emu.get("highlightActive"));
      assertEquals(4, Emu.get("highlightButton"));
      Emu.noErrors();
   }

   @Test
   public void d22_shootsEnemyDeadEmptyWeaponDoesNotFire() throws Exception {
      Unit e = enemy();
      int[] seen = new int[3];
      // Fires at most 40 times while weapon slot 1 still holds ammo, turning toward the enemy
      // before each shot.
      for (int i = 0; i < 40 && GameScreen.hero.weapon[1] > 0; i++) {
         face(e);
         Emu.key(-5);
         Emu.frames(3);
         seen[Math.min(2, e.health / 10)]++;
      }
      assertFalse("highlight cleared by the attack key", (Boolean) Emu.get("highlightActive"));
      assertTrue(e.dead);
      assertEquals(0, e.health);
      assertEquals("[1, 0, 12]", weapon());
      // With the ammo at zero, FIRE changes nothing and does not enter state 130.
      Emu.key(-5);
      Emu.frames(3);
      assertEquals("empty: no shot", "[1, 0, 12]", weapon());
      assertTrue(GameScreen.hero.currentState != 130);
      Emu.key(35); // '#': next weapon with ammo is 0, then back to 1
      assertEquals("[0, 20, 20]", weapon());
      Emu.key(35);
      assertEquals("[1, 0, 12]", weapon());
      // Lowers health to at most 30 below the maximum, so the health pickup must raise it.
      GameScreen.hero.health = Math.min(GameScreen.hero.health, GameScreen.hero.maxHealth - 30); // hurt, whether the enemy hit or not
      Emu.walkTo(700, 432);
      boolean healed = false; // step by step: the next enemy comes and hits on the way
      // Steps one frame at a time up to x 794 and notes whether health ever rose, because the next
      // enemy can lower it on the way.
      for (int i = 0; i < 100 && GameCanvas.roundToPixel(GameScreen.hero.posX) < 794; i++) {
         int hp = GameScreen.hero.health;
         Emu.tapKey(-4);
         healed |= GameScreen.hero.health > hp;
      }
      assertTrue("health pick-up", healed);
      assertEquals("ammo pick-up", "[1, 10, 12]", weapon());
      // Game (740, 400) is device (80, 740).
      Emu.touch(740, 400, 10); // the on-screen ATTACK button
      assertTrue("tap fires", GameScreen.hero.weapon[1] < 10);
      Emu.noErrors();
   }

   @Test
   public void e32_checkpointThenDeathYesRespawns() throws Exception {
      // The first walk is interrupted by the script that runs before the checkpoint, and the
      // second walk reaches x 990. Passing the checkpoint sets Unit.message and snapshotTaken.
      Emu.walkTo(990, 336);
      assertTrue("the script before the checkpoint: objective done", Emu.until(3000, () -> GameScreen.gameState == 2));
      Emu.frames(5);
      Emu.tap(400, 240); // its notice closes on a tap
      assertTrue(Emu.until(3000, () -> GameScreen.gameState == 0));
      Emu.walkTo(990, 336);
      assertEquals("T124", Unit.message);
      assertTrue((Boolean) Emu.get("snapshotTaken"));
      die();
      // The continue question is item 59, with Yes (1) preselected. FIRE on Yes reloads at the
      // checkpoint with full health.
      assertEquals(59, Emu.get("currentItem"));
      assertEquals("yes preselected", 1, Emu.get("dialogAnswer"));
      Emu.key(-5);
      assertTrue(Emu.until(5000, () -> GameScreen.hero != null && GameScreen.hero.health == GameScreen.hero.maxHealth));
      Emu.frames(20);
      assertTrue("back near the checkpoint", Math.abs(GameCanvas.roundToPixel(GameScreen.hero.posX) - 960) < 64);
      assertTrue("weapon kept", Unit.weaponUnlocked[1]);
      Emu.noErrors();
   }

   @Test
   public void f33_deathNoReturnsToMenu() throws Exception {
      // The hero is back in play after the respawn in the previous test.
      die();
      Emu.key(-2); // to "No"
      Emu.key(-5);
      assertTrue(Emu.untilState(5));
      // Waits out the loading screen, and then FIRE leaves its tip.
      Emu.frames(60);
      Emu.key(-5);
      assertTrue("main menu", Emu.untilState(7));
      Emu.noErrors();
   }

   /** Continue after leaving the level: play resumes at the checkpoint this run passed. */
   @Test
   public void g9_continueResumesAtTheCheckpoint() throws Exception {
      // The cursor is on Continue (55).
      Emu.frames(3);
      assertEquals(55, ((int[]) Emu.get("itemIds"))[(Integer) Emu.get("cursorIndex")]);
      Emu.key(-5);
      Emu.loadInto(18);
      assertTrue("at the checkpoint", Math.abs(GameCanvas.roundToPixel(GameScreen.hero.posX) - 960) < 64);
      // The first objective is 1002, and its second value 2 is what the test treats as done.
      int[] objective = ((int[][]) Emu.get("objectiveTable"))[0];
      assertEquals("the objective it holds, done", 1002 + " 2", objective[0] + " " + objective[1]);
      Emu.noErrors();
   }

   /** Walks into the enemies until they have killed the hero and the continue question shows. */
   static void die() throws Exception {
      // After a respawn the hero can briefly be null, so this waits for it first.
      Emu.until(5000, () -> GameScreen.hero != null);
      // Up to 60 times, walks onto the first living melee enemy and waits ten frames for its
      // blows, stopping once health reaches zero.
      for (int i = 0; i < 60 && GameScreen.hero.health > 0; i++) {
         Unit e = enemy();
         Emu.walkTo(GameCanvas.roundToPixel(e.posX), GameCanvas.roundToPixel(e.posY));
         Emu.frames(10);
      }
      Unit h = GameScreen.hero;
      // The failure message shows the hero's health, state, x and gameState, so a missing dialog
      // can be diagnosed.
      assertTrue(h.health + " " + h.currentState + " " + GameCanvas.roundToPixel(h.posX) + " " + GameScreen.gameState, Emu.until(5000, () -> (Boolean) Emu.get("dialogOpen")));
   }

   /** The first living melee enemy. */
   static Unit enemy() {
      // Returns the first actor of kind 18 that is neither dead nor finished and still has health,
      // or null when there is none.
      for (int i = 0; i < Actor.actorCount; i++) {
         if (Actor.actors[i].kind == 18 && !((Unit) Actor.actors[i]).dead && !Actor.actors[i].finished && Actor.actors[i].health > 0) {
            return (Unit) Actor.actors[i];
         }
      }
      return null;
   }

   /**
    * Presses the arrow for the larger gap, one frame long, so the hero turns toward the enemy and
    * may take a step. For example, dx = 100 and dy = -20 picks RIGHT.
    */
   static void face(Unit e) throws InterruptedException {
      Unit h = GameScreen.hero;
      int dx = e.posX - h.posX, dy = e.posY - h.posY;
      Emu.tapKey(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1));
   }






   /**
    * Formats the three slots of the hero's weapon array, read here as the weapon, its ammo and its
    * capacity, so one string assertion checks all three.
    */
   static String weapon() {
      int[] w = GameScreen.hero.weapon;
      return "[" + w[0] + ", " + w[1] + ", " + w[2] + "]";
   }


}
