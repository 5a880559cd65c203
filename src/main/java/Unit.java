/**
 * The active kinds built by Actor.createOfType: 5 hero, 14 partner, 18/22/42 enemies, 23 boss, 6 talker,
 * 8 pick-up, 4/21 zones, 26 vehicle, 30 escort. Records: see setupFromData. Updates run once a frame; the
 * player's controls are read once per 66 ms world tick (readControls), the one-frame presses every frame
 * (readPresses). Positions are fixed point like Actor's.
 */
class Unit extends Actor {

    /**
     * Kinds that setupFromData gives no health value keep 1, and health starts from it.
     */
    int maxHealth = 1;
    /**
     * Set for the hero in initialize from enemyTotal, never below 1.
     */
    int levelEnemyCount = 1;
    /**
     * Ticks left after a hit, counted down in update; while it is positive the hero ignores damage
     * other than type 12 and blinks.
     */
    int recoveryTime;
    int pathSpeed;
    /**
     * 1 while living, 0 once damage kills the unit; revive restores 1.
     */
    int alive = 1;
    /**
     * The current row of weaponStates, the same array as actionParams: [0] weapon id, [1] rounds
     * left, [2] capacity.
     */
    int[] weapon;
    int[] actionParams;
    int[] bottomPoints = new int[5];
    int[] currentWeapon = new int[1];
    /**
     * Per action: readControls stores the number of consecutive ticks held (1 on the first),
     * readPresses sets 1 for a one-frame press, and 2 marks a press already used.
     */
    int[] keyStates = new int[7];
    /**
     * Cooldowns in update ticks: [0] between enemy strikes, [4] between hero attacks, [5] between
     * weapon switches.
     */
    int[] keyTimers = new int[7];
    int[] stats = new int[40];
    /**
     * For the hero, a fixed-point push that decays each tick; for an enemy, [0] is the push in
     * pixels its blow gives (3, or 6 for kind 42).
     */
    int[] knockback = new int[2];
    /**
     * Fixed-point point walked to in states 5 and 131; stepToTarget clears it on arrival.
     */
    int[] targetPoint;
    int[][] weaponStates;
    Actor lookTarget;
    Actor attackTarget;
    /**
     * For the hero, the enemy it last hit or the one striking it; dropped once that enemy is dead
     * or 400 px away.
     */
    Unit currentTarget;
    /**
     * The unit an enemy is striking, cleared when the strike ends or the enemy dies.
     */
    Unit strikeTarget;
    boolean highlight;

    /**
     * 0 to 7 clockwise from up, or -1; written once per world tick by readControls.
     */
    static int inputDirection = -1;
    /**
     * Set each frame from an INTERACT release and cleared when used.
     */
    static boolean interact;
    static boolean steerLeft;
    static boolean steerRight;
    static boolean attackQueued;
    static boolean aimReady;
    static Unit activeGame;
    static int targetOffsetX;
    /**
     * Weapon 0 is unlocked by every hero setup; the rest come from records and pick-ups and are
     * cleared by clearCaches.
     */
    static boolean[] weaponUnlocked = new boolean[6];
    /**
     * 2 when the hero's health is under a quarter, else 1.
     */
    static int hudFrame = 1;
    static Unit partner;
    /**
     * True while the partner, not the hero, takes the controls.
     */
    static boolean partnerActive;
    static boolean hasCompanion;
    static Unit companion;
    static int companionState;
    static Unit escort;
    /**
     * tickTimers takes 256 per call, and the escort in mode 2 waits while it is positive.
     */
    static int escortDelay;
    static int escortActive;
    static int escortMode;
    static boolean escortWaiting;
    static Unit mountedVehicle;
    static int bestSector;
    static int baseTime;
    static Unit focusUnit;
    static boolean bossGaugeVisible;
    static boolean bossBlinking;
    static int bossPhase;
    static int bossPhaseTimer;
    /**
     * Never 0: the default is 1 and initialize keeps it at least 1, and updateEnemy divides by it.
     */
    static int bossPhaseLength = 1;
    static boolean retreating;
    static int activeSlot;
    static int moveSpeed;
    static int carX;
    static int dashOffset;
    static int currentMode;
    static int counter;
    /**
     * Animation numbers by [row][action][direction], filled by clearAllRows; row 1 is used once
     * the boss is enraged.
     */
    static int[][][] stanceAnimations = new int[2][12][8];
    static boolean[][] stanceOverrides = new boolean[2][12];
    static int progress;
    static int progressMax = 256;
    static int gaugeMode;
    static boolean gaugeFull;
    static int effectX;
    static int effectCount;
    static int effectSpan;
    static int effectY;
    static int effectStep;
    static int effectTick;
    static int effectTotal;
    static int effectMode;
    static Sprite effectSprite;
    static String message;
    /**
     * Milliseconds; tickTimers takes 66 per call.
     */
    static int messageTime;
    static boolean chaseActive;
    /**
     * Calls of tickTimers in the current chase; the chase is dropped after 150.
     */
    static int chaseTimer;
    static int defaultSpeed = 6;
    static byte[] tileData;
    static boolean enabled = true;
    static boolean frozen;
    static int killCount;
    static Object snapshot;
    static boolean debugMode;
    /**
     * Unit vectors scaled by 256 for directions 0 to 7, clockwise from up; 181 is 256 / sqrt(2)
     * rounded, so 181 * 181 * 2 = 65522 is close to 256 squared.
     */
    static final int[][] OFFSET_TABLE = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
    static final int[] zeroVector = {0, 0};

    /**
     * Full capacity per weapon id 0 to 5; getWeaponCapacity scales it by level.
     */
    private static final int[] WEAPON_CAPACITY = {20, 12, 12, 30, 30, 6};
    /**
     * Damage per weapon id; attack() passes it with the weapon id as the type.
     */
    private static final int[] WEAPON_DAMAGE = {12, 10, 10, 20, 20, 45};
    /**
     * 0 for normal, 1 for enraged; static, so there is one boss stance for the whole level.
     */
    private static int stanceRow;
    /**
     * Regular enemies set up so far in this level; reset by clearPools.
     */
    private static int enemyTotal;
    private static int flashTime;
    private static boolean effectActive;
    private static int worldWidth;
    private static int worldHeight;
    /**
     * The first regular enemy's record array, kept as is and cloned by spawn.
     */
    private static int[] enemyTemplate;

    static {
        // Fills the stance tables before any unit uses them.
        Unit.clearAllRows();
    }

    /**
     * Common record part: [5] flags, [6] image, [7] start animation, [8] image set, [9] depth - 10, [10] p1,
     * [11] link id, then params[k] = data[10 + k] for k >= 2. Missing values read as 0.
     */
    int setupFromData(int[] data) {
        // A fresh 40-slot params array per call, so nothing carries over from an earlier record.
        params = new int[40];
        this.flags = Unit.at(data, 5);
        spriteId = Unit.at(data, 6);
        frame = Unit.at(data, 7);
        spriteVariant = Unit.at(data, 8);
        depth = 10 + Unit.at(data, 9);
        params[0] = this.flags;
        params[1] = Unit.at(data, 10);
        // Read directly because at() would turn a missing link into 0 instead of -1.
        linkId = data.length > 11 ? data[11] : -1;
        // Copies data[12] to data[39] into params[2] to params[29]; missing slots are 0.
        for (int k = 2; k < 30; ++k) {
            params[k] = Unit.at(data, 10 + k);
        }
        playCount = -1;
        currentState = 0;
        switch (kind) {
            case 5:
            case 14: {
                // Hero and partner default to 100 health.
                maxHealth = params[1] > 0 ? params[1] : 100;
                weaponStates = new int[8][8];
                // Column 0 of each row holds the row's own id, so weapon[0] names the selected
                // weapon.
                for (int w = 0; w < 6; ++w) {
                    weaponStates[w][0] = w;
                }
                // Only 1, 3 and 5 are honoured as starting weapons; any other value, such as 4,
                // starts with weapon 0.
                int w = params[2] == 1 || params[2] == 3 || params[2] == 5 ? params[2] : 0;
                // Unlocks are static and accumulate across heroes; weapon 0 is always unlocked.
                Unit.weaponUnlocked[0] = true;
                Unit.weaponUnlocked[w] = true;
                for (int i = 0; i < 6; ++i) {
                    if (Unit.weaponUnlocked[i]) {
                        // Level 3 is full capacity, e.g. 30 rounds for weapon 3; only unlocked
                        // weapons get rounds.
                        weaponStates[i][2] = Unit.getWeaponCapacity(i, 3);
                        weaponStates[i][1] = weaponStates[i][2];
                    }
                }
                // params[3] sets the starting weapon's rounds only; the levels' hero record gives
                // weapon 0 its full 20.
                if (params[3] > 0) {
                    weaponStates[w][1] = params[3];
                }
                this.selectWeapon(w);
                // params[4] is the facing; the levels' hero record gives 2, right.
                direction = params[4];
                stats[33] = 200;
                // The hero's linkId is 0 whatever the record holds; damage later reuses it for the
                // kill count.
                linkId = 0;
                break;
            }
            case 18:
            case 22:
            case 42:
            case 23: {
                boolean boss = kind == 23;
                // Defaults: boss 300, heavy (42) 60, others 30.
                maxHealth = params[1] > 0 ? params[1] : (boss ? 300 : kind == 42 ? 60 : 30);
                // params[2] is the damage of a strike, params[3] the speed and params[4] the chase
                // range in px.
                params[2] = params[2] > 0 ? params[2] : (boss ? 15 : 10);
                params[3] = params[3] > 0 ? params[3] : (boss ? 3 : kind == 42 ? 3 : 4);
                params[4] = params[4] > 0 ? params[4] : 300;
                knockback[0] = kind == 42 ? 6 : 3;
                if (boss) {
                    // The phase count comes from data[14], the slot the loop copied to params[4],
                    // before params[4] is forced to 600. It is at least 1 either way, so
                    // initialize's division by params[5] is defined.
                    params[5] = Unit.at(data, 14) > 0 ? Unit.at(data, 14) : 3;
                    params[4] = 600;
                    linkId = 0;
                } else {
                    enemyTotal++;
                    if (enemyTemplate == null) {
                        // The same array reference is kept; spawn clones it, so this record is
                        // never changed through the template.
                        enemyTemplate = data;
                    }
                }
                // Enemies start facing left.
                direction = 6;
                break;
            }
            case 30: {
                maxHealth = params[1] > 0 ? params[1] : 50;
                // The escort walks at params[3] px per tick, 5 by default.
                pathSpeed = params[3] > 0 ? params[3] : 5;
                break;
            }
            case 26: {
                params[2] = params[2] > 0 ? params[2] : 8;
                break;
            }
            case 8: {
                if (params[3] <= 0) {
                    // Amount defaults: 25 health for type 0, 10 rounds for type 1, and 1
                    // otherwise.
                    params[3] = params[1] == 0 ? 25 : params[1] == 1 ? 10 : 1;
                }
                break;
            }
        }
        // Every kind starts at full health, which is 1 where no maximum was set.
        health = maxHealth;
        return 1;
    }

    private static int at(int[] data, int i) {
        return data.length > i ? data[i] : 0;
    }

    /**
     * Registers the hero, boss, escort and vehicle where GameScreen reads them. updateAll calls this again.
     */
    void initialize() {
        // Each call creates the sprite again.
        this.createSprite();
        switch (kind) {
            case 5: {
                // Only the first hero registers; another kind-5 unit leaves GameScreen.hero alone.
                if (GameScreen.hero == null || GameScreen.hero == this) {
                    GameScreen.hero = this;
                    GameScreen.activeUnit = this;
                    // While a vehicle is mounted, the camera stays on it.
                    if (Unit.mountedVehicle == null) {
                        GameScreen.cameraTarget = this;
                    }
                    // Counts the regular enemies set up before this call.
                    levelEnemyCount = enemyTotal > 0 ? enemyTotal : 1;
                }
                break;
            }
            case 23: {
                GameScreen.bossActor = this;
                GameScreen.boss = this;
                Unit.bossGaugeVisible = true;
                // Hit points per phase: 300 health over 3 phases is 100.
                Unit.bossPhaseLength = Math.max(1, maxHealth / params[5]);
                break;
            }
            case 30: {
                Unit.escort = this;
                break;
            }
            case 4:
            case 21: {
                // Zones have no image, so cachedBounds (read by buildCollisionMap) shares bounds.
                cachedBounds = bounds;
                updateEnabled = true;
                break;
            }
        }
        // Pick-ups and zones keep whatever frame the sprite has.
        if (sprite != null && kind != 8 && kind != 4 && kind != 21) {
            this.setState(currentState);
        }
    }

    void render() {
        // Zones are never drawn.
        if (!visible || kind == 4 || kind == 21) {
            return;
        }
        if (this.isAlly() || highlight) {
            this.draw(GameCanvas.screenGraphics);
        }
        // Altitude lifts the sprite above its ground position during a jump.
        int y = screenY - GameCanvas.roundToPixel(altitude);
        // A hurt hero blinks while it cannot be hurt again.
        if (kind == 5 && recoveryTime > 0 && (recoveryTime & 2) != 0) {
            // Over 15 ticks the hero is hidden at 15, 14, 11, 10, 7, 6, 3 and 2 and shown at the
            // rest, so it blinks in pairs of ticks.
            return;
        }
        // syncPosition gets the screen position raised by altitude.
        this.syncPosition(screenX, y);
    }

    /**
     * Script events (GameScreen.dispatchEvent): 22 taken by a script stops the unit, 23 released
     * gives it back to its own logic, others set the state.
     */
    void onScriptEvent(int event, int arg1, int arg2) {
        switch (event) {
            case 22: {
                // A locked unit is skipped by its own update logic until event 23.
                locked = true;
                if (this == GameScreen.hero) {
                    // The hero also drops its held keys, so it does not keep walking or attacking.
                    this.clearControls();
                }
                break;
            }
            case 23: {
                locked = false;
                break;
            }
            default: {
                this.setState(event);
            }
        }
    }

    void update() {
        // Both flags are static, so they pause every unit at once.
        if (Unit.frozen || !enabled) {
            return;
        }
        if (recoveryTime > 0) {
            --recoveryTime;
        }
        for (int i = 0; i < 7; ++i) {
            if (keyTimers[i] > 0) {
                --keyTimers[i];
            }
        }
        // timer counts ticks since the last setState, which zeroes it.
        ++timer;
        switch (kind) {
            case 5: {
                this.updateHero();
                break;
            }
            case 14:
            case 30: {
                // A partner or escort under the player's control runs the hero's logic; otherwise
                // it follows.
                if (this == GameScreen.activeUnit) {
                    this.updateHero();
                    break;
                }
                this.updateFollower();
                break;
            }
            case 18:
            case 22:
            case 42:
            case 23: {
                this.updateEnemy();
                break;
            }
            case 26: {
                if (this == Unit.mountedVehicle) {
                    this.updateVehicle();
                }
                break;
            }
            case 8: {
                Unit h = GameScreen.hero;
                // A pick-up is taken when the living hero is within 28 px.
                if (h != null && !h.dead && Unit.near(this, h, 28)) {
                    this.pickUp(h);
                }
                break;
            }
            case 4:
            case 21: {
                this.updateZone();
                break;
            }
        }
        if (kind != 4 && kind != 21 && kind != 8) {
            // Flag bit 0 is set for directions 5, 6 and 7, the left-facing ones, and cleared
            // otherwise; zones and pick-ups keep theirs.
            this.flags = direction > 4 ? this.flags | 1 : this.flags & ~1;
        }
    }

    private void updateHero() {
        if (currentState == 1) {
            // Dead: after the fall, GameScreen asks whether to continue.
            if (timer == 25) {
                // At tick 25 of the death state the overlay is hidden, once.
                GameScreen.hideOverlay();
            }
            return;
        }
        // For example, 24 of 100 health gives frame 2 and 25 gives frame 1.
        Unit.hudFrame = health * 4 < maxHealth ? 2 : 1;
        // A look target set by a script wins over the last enemy fought.
        attackTarget = lookTarget != null ? lookTarget : currentTarget;
        if (currentTarget != null && (currentTarget.dead || !Unit.near(this, currentTarget, 400))) {
            currentTarget = null;
        }
        if (currentState == 140) {
            // Riding: the vehicle moves the hero along.
            if (Unit.mountedVehicle != null) {
                this.setPosition(Unit.mountedVehicle.posX, Unit.mountedVehicle.posY);
            }
            return;
        }
        // State 5 walks at pathSpeed or 8; state 131 is a jump at 12, with the sprite lifted 24 px
        // until arrival.
        if (currentState == 5 || currentState == 131) {
            this.stepToTarget(currentState == 131 ? 12 : pathSpeed > 0 ? pathSpeed : 8);
            altitude = currentState == 131 ? GameCanvas.toFixed(24) : 0;
            return;
        }
        if (GameScreen.gameState == 13) {
            // Grabbed: the button challenge holds the hero and takes the keys.
            return;
        }
        // Controls count only outside game state 2, unpaused, unlocked, and for the unit in
        // control.
        boolean input = GameScreen.gameState != 2 && !locked && !GameScreen.paused && this == GameScreen.activeUnit;
        if (knockback[0] != 0 || knockback[1] != 0) {
            this.tryMove(knockback[0], knockback[1]);
            // The push shrinks to two thirds each tick, e.g. 90, 60, 40, 26, and reaches 0 through
            // integer division.
            knockback[0] = knockback[0] * 2 / 3;
            knockback[1] = knockback[1] * 2 / 3;
        }
        if (currentState == 3 || currentState == 130) {
            // Hurt (3) and attack (130) hold the unit for 6 ticks.
            if (timer >= 6) {
                this.setState(0);
            }
            return;
        }
        // With a partner the left soft key (or its SWAP button) hands control over to the other one.
        if (keyStates[5] == 1 && Unit.partner != null) {
            // A press on the hero hands control to the partner; a press on the partner hands it
            // back.
            Unit.partnerActive = this == GameScreen.hero;
            GameScreen.activeUnit = GameScreen.cameraTarget = Unit.partnerActive ? Unit.partner : GameScreen.hero;
            // Marks the press as used on the unit taking over, so its own check for 1 does not
            // hand control straight back.
            GameScreen.activeUnit.keyStates[5] = 2;
            return;
        }
        // '#' (or the left soft key) steps to the next unlocked weapon.
        if (input && (GameCanvas.isKeyPressed(17) || keyStates[5] == 1) && keyTimers[5] == 0) {
            // 5 ticks must pass before the next switch.
            keyTimers[5] = 5;
            int w = weapon[0];
            // The loop ends because weapon 0 is always unlocked with capacity 20; from 0, with
            // weapon 3 also unlocked and filled, it tries 1 and 2 and then takes 3.
            do {
                w = (w + 1) % 6;
            } while (!Unit.weaponUnlocked[w] || weaponStates[w][2] <= 0);
            this.selectWeapon(w);
        }
        Unit near = this.findInteractable();
        // A shared flag, rewritten every tick by whichever unit runs this logic.
        Actor.canInteract = near != null;
        if (near != null && (input && Unit.interact || keyStates[4] == 1)) {
            // The interaction uses up the press, so the same press does not also attack.
            keyStates[4] = 2;
            Unit.interact = false;
            if (near.kind == 26) {
                Unit.mountedVehicle = near;
                this.enter();
            } else if (near.params[1] > 0) {
                int slot = near.params[1];
                // The talker's slot is cleared, so its script runs once.
                near.params[1] = 0;
                GameScreen.startCutscene(slot);
            }
            return;
        }
        // A fresh press always attacks; a held key repeats only for weapons other than 0, each
        // time keyTimers[4] runs out.
        if (keyStates[4] == 1 || keyStates[4] > 1 && weapon[0] != 0 && keyTimers[4] == 0) {
            this.attack();
            return;
        }
        if (input && Unit.inputDirection >= 0) {
            direction = Unit.inputDirection;
            int step = GameCanvas.toFixed(8);
            // The table scales the 8 px step: straight moves go 8 px, and diagonals go 8 * 181 >>
            // 8 on each axis.
            this.tryMove(OFFSET_TABLE[direction][0] * step >> 8, OFFSET_TABLE[direction][1] * step >> 8);
            if (currentState != 129) {
                // Set only on a change, so the walk animation does not restart each tick.
                this.setState(129);
            }
        } else if (currentState != 0) {
            this.setState(0);
        }
    }

    /**
     * One 66 ms world tick's read of the player's controls (GameScreen.stepWorld): the unit in
     * control counts its held keys, the other counts none.
     */
    static void readControls() {
        Unit u = GameScreen.activeUnit;
        boolean input = u != null && GameScreen.gameState != 2 && !u.locked && !GameScreen.paused;
        // readInput runs only while controls count; otherwise there is no direction.
        Unit.inputDirection = input ? Unit.readInput() : -1;
        Unit.steerLeft = input && InputManager.isPressed(KeyCodes.STEER_LEFT);
        Unit.steerRight = input && InputManager.isPressed(KeyCodes.STEER_RIGHT);
        for (int k = 0; k < 2; ++k) {
            // Both the hero and the partner are rewritten, but only the unit in control can build
            // up counts; the other's fall to 0.
            Unit c = k == 0 ? GameScreen.hero : Unit.partner;
            for (int i = 0; c != null && i < 7; ++i) {
                // Action i is held by its key; for 4 also by the touch button (PRIMARY for the
                // partner, kind 14, ATTACK otherwise), and for 5 also by the partner's SWAP.
                boolean held = GameScreen.isActionDown(i) || i == 4 && InputManager.isPressed(c.kind == 14 ? KeyCodes.PRIMARY : KeyCodes.ATTACK)
                        || i == 5 && c.kind == 14 && InputManager.isPressed(KeyCodes.SWAP);
                // Consecutive ticks held: 1 on the first tick, 2 on the next, 0 on release.
                c.keyStates[i] = input && c == u && held ? c.keyStates[i] + 1 : 0;
            }
        }
    }

    /**
     * Every frame of play, before mode 0 drops the frame's taps: the inputs that last one frame (the
     * INTERACT release, the left soft key), which a frame with no world tick would lose.
     */
    static void readPresses() {
        Unit u = GameScreen.activeUnit;
        // Unlike readControls, this does not test gameState.
        boolean input = u != null && !u.locked && !GameScreen.paused;
        Unit.interact = input && InputManager.isClicked(KeyCodes.INTERACT);
        if (input && GameScreen.isActionJustPressed(5)) {
            // Only sets 1; updateHero consumes it.
            u.keyStates[5] = 1;
        }
    }

    /**
     * The 8-way direction from the touch pad or the keys: 0 up, 2 right, 4 down, 6 left, -1 none.
     * Diagonals are tested first so that two held keys win over one.
     */
    private static int readInput() {
        int d = GameScreen.readDirection();
        if (d >= 0) {
            return d;
        }
        // i runs 1, 3, 5, 7; the reset to -2 then makes it 0, 2, 4, ..., 14, so the four diagonals
        // come first and i & 7 then tests the four straight directions twice over.
        for (int i = 1; i < 16; i += 2) {
            if (GameScreen.isDirectionDown(i & 7)) {
                return i & 7;
            }
            if (i == 7) {
                i = -2;
            }
        }
        return -1;
    }

    private Unit findInteractable() {
        for (int i = 0; i < Actor.visibleCount; ++i) {
            Actor a = Actor.actors[Actor.visibleIndices[i]];
            // Only visible actors count: a talker with a script slot left, or any vehicle while
            // none is mounted, within 64 px; the first in visible order wins.
            if ((a.kind == 6 && a.params[1] > 0 || a.kind == 26 && Unit.mountedVehicle == null) && Unit.near(this, a, 64)) {
                return (Unit) a;
            }
        }
        return null;
    }

    /**
     * Weapon 0 hits every enemy close in front; the others spend one round on the nearest enemy in the
     * line of fire. An empty weapon does nothing.
     */
    private void attack() {
        int w = weapon[0];
        // Weapon 0 is never depleted.
        if (Unit.isWeaponDepleted(weapon)) {
            return;
        }
        this.setState(130);
        // Weapon 5 waits 12 ticks between shots, the others 5.
        keyTimers[4] = w == 5 ? 12 : 5;
        if (w != 0) {
            // Other weapons spend one round per attack even if nothing is hit.
            --weapon[1];
        }
        // Reach ahead in pixels: 56 for weapon 0, 420 for the rest.
        int range = w == 0 ? 56 : 420;
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < Actor.visibleCount; ++i) {
            Actor a = Actor.actors[Actor.visibleIndices[i]];
            if (!Unit.isEnemy(a) || a.dead) continue;
            int dx = GameCanvas.roundToPixel(a.posX - posX);
            int dy = GameCanvas.roundToPixel(a.posY - posY);
            int along = (dx * OFFSET_TABLE[direction][0] + dy * OFFSET_TABLE[direction][1]) >> 8;
            // along is the distance in the facing direction and across the sideways offset, both
            // in pixels after >> 8. Facing right, an enemy 100 px right and 10 px down gives along
            // 100 and across -10.
            int across = (dx * OFFSET_TABLE[direction][1] - dy * OFFSET_TABLE[direction][0]) >> 8;
            // The window runs from 12 px behind to range ahead, and 40 px to each side.
            if (along < -12 || along > range || Math.abs(across) > 40) continue;
            if (w == 0) {
                ((Unit) a).damage(WEAPON_DAMAGE[0], 0);
                // Weapon 0 hits every enemy in the window, and the last one hit becomes
                // currentTarget.
                currentTarget = (Unit) a;
            } else if (along < bestDist) {
                best = (Unit) a;
                // Other weapons keep the enemy with the smallest along.
                bestDist = along;
            }
        }
        if (best != null) {
            best.damage(WEAPON_DAMAGE[w], w);
            currentTarget = best;
        }
    }

    private void updateEnemy() {
        if (dead) {
            // Lies down, then stops being updated and drawn (the boss ends the level instead).
            if (timer == 25) {
                // At tick 25 a dead boss ends the level, and other enemies stop updating.
                if (kind == 23) {
                    GameScreen.exitRequested = true;
                } else {
                    finished = true;
                    updateEnabled = false;
                }
            }
            return;
        }
        if (kind == 23) {
            int lost = maxHealth - health;
            // With 300 health over 3 phases and 150 left, lost is 150, the phase is 1 and the
            // phase timer is toFixed(50); at 0 health the phase is capped at 2.
            Unit.bossPhase = Math.min(lost / Unit.bossPhaseLength, params[5] - 1);
            Unit.bossPhaseTimer = GameCanvas.toFixed(lost - Unit.bossPhase * Unit.bossPhaseLength);
            Unit.bossBlinking = recoveryTime > 0;
            // Below half health the stance switches once and the speed rises by 1; stanceRow is
            // static, so later ticks skip this.
            if (stanceRow == 0 && health * 2 < maxHealth) {
                Unit.setStance(1);
                params[3]++;
            }
        }
        if (locked || currentState == 5) {
            if (currentState == 5) {
                this.stepToTarget(pathSpeed > 0 ? pathSpeed : params[3]);
            }
            return;
        }
        // The controlled partner draws the enemies; otherwise the hero does.
        Unit t = Unit.partnerActive && Unit.partner != null ? Unit.partner : GameScreen.hero;
        if (t == null || t.dead || GameScreen.gameState == 2) {
            if (currentState != 0 && currentState != 3) {
                // With no target enemies go idle, except during a hurt reaction.
                this.setState(0);
            }
            return;
        }
        int dx = GameCanvas.roundToPixel(t.posX - posX);
        int dy = GameCanvas.roundToPixel(t.posY - posY);
        int dist = GameScreen.approxDistance(dx, dy);
        // Striking reach: 240 px for ranged, 72 for the boss, 44 for the others.
        int reach = kind == 22 ? 240 : kind == 23 ? 72 : 44;
        switch (currentState) {
            case 3: {
                if (timer >= 5) {
                    // After 5 hurt ticks the enemy goes back to chasing.
                    this.setState(6);
                }
                break;
            }
            case 8: {
                // The blow lands on the 4th tick if the target is still within reach.
                if (timer == 4 && dist <= reach + 12) {
                    if (kind == 42 && t == GameScreen.hero) {
                        // A heavy enemy's blow grabs the hero: the timed button challenge decides it.
                        GameScreen.startEncounter(this);
                        break;
                    }
                    // The damage type is the attacker's kind.
                    t.damage(params[2], kind);
                    // The push is along x only, away from the enemy: a target to the enemy's left
                    // is pushed further left.
                    t.knockback[0] = (dx < 0 ? -1 : 1) * GameCanvas.toFixed(knockback[0]);
                }
                if (timer >= 8) {
                    // A ranged enemy waits 20 ticks before striking again, the others 12.
                    keyTimers[0] = kind == 22 ? 20 : 12;
                    strikeTarget = null;
                    this.setState(6);
                }
                break;
            }
            case 9: {
                // Boss rage from script 166: a fast charge for 30 ticks.
                this.moveStep(dx, dy, params[3] * 3);
                if (timer >= 30) {
                    this.setState(6);
                }
                break;
            }
            case 0:
            case 6: {
                // Beyond params[4] (300 px, or 600 for the boss) the enemy gives up, but a boss on
                // a boss level never does.
                if (dist > params[4] && !(kind == 23 && GameScreen.isBossLevel())) {
                    if (currentState != 0) {
                        this.setState(0);
                    }
                    break;
                }
                direction = GameScreen.directionBetween(t.posX, t.posY, posX, posY);
                if (dist <= reach) {
                    if (keyTimers[0] == 0) {
                        strikeTarget = t;
                        // The target's currentTarget becomes this enemy, so the hero's
                        // attackTarget follows it unless a lookTarget is set.
                        t.currentTarget = this;
                        this.setState(8);
                    }
                    break;
                }
                if (currentState != 6) {
                    this.setState(6);
                }
                this.moveStep(dx, dy, params[3]);
            }
        }
    }

    private void moveStep(int dx, int dy, int speed) {
        int d = GameScreen.approxDistance(dx, dy);
        if (d > 0) {
            // Scales (dx, dy) to a step of speed px: dx 30, dy 40 at speed 4 moves 2.4 and 3.2 px
            // in fixed point if approxDistance gives 50. A distance of 0 means no move.
            this.tryMove(GameCanvas.toFixed(dx * speed) / d, GameCanvas.toFixed(dy * speed) / d);
        }
    }

    /**
     * The partner stays near the hero and the escort follows it (mode 1) or walks right on its own
     * (mode 2), waiting out escortDelay and, while escortWaiting, for the hero to come close.
     */
    private void updateFollower() {
        Unit h = GameScreen.hero;
        if (dead) {
            if (timer == 25) {
                // At tick 25 of death the overlay is hidden, once.
                GameScreen.hideOverlay();
            }
            return;
        }
        if (h == null || locked || currentState == 5 && this.stepToTarget(pathSpeed)) {
            return;
        }
        int dx = GameCanvas.roundToPixel(h.posX - posX);
        int dy = GameCanvas.roundToPixel(h.posY - posY);
        int dist = GameScreen.approxDistance(dx, dy);
        boolean move;
        if (this == Unit.escort && Unit.escortMode == 2) {
            // The escort stops waiting once the hero is under 160 px away, and waits again only
            // when escortWaiting is set anew.
            if (Unit.escortWaiting && dist < 160) {
                Unit.escortWaiting = false;
            }
            move = Unit.escortDelay <= 0 && !Unit.escortWaiting;
            // (100, 0) serves only as a direction: straight right.
            dx = 100;
            dy = 0;
        } else {
            // Others move once they are more than 70 px from the hero.
            move = dist > 70;
        }
        if (this == Unit.partner) {
            Unit.companionState = currentState;
        }
        if (move) {
            direction = GameScreen.directionBetween(posX + GameCanvas.toFixed(dx), posY + GameCanvas.toFixed(dy), posX, posY);
            // pathSpeed, or 7 px per tick.
            this.moveStep(dx, dy, pathSpeed > 0 ? pathSpeed : 7);
            if (currentState != 6) {
                this.setState(6);
            }
        } else if (currentState != 0) {
            this.setState(0);
        }
    }

    private void updateVehicle() {
        int dy = 0;
        // Directions 7, 0 and 1, or steer-left, move 5 px up; directions 3, 4 and 5 move 5 px
        // down.
        if (Unit.inputDirection == 0 || Unit.inputDirection == 1 || Unit.inputDirection == 7 || Unit.steerLeft) {
            dy = -GameCanvas.toFixed(5);
        } else if (Unit.inputDirection >= 3 && Unit.inputDirection <= 5) {
            dy = GameCanvas.toFixed(5);
        }
        direction = 2;
        // RIGHT or the boost button (STEER_RIGHT) doubles the speed; rideProgress is the distance driven.
        int x = posX;
        // params[2] px per tick: 8 by default and 16 boosted.
        this.tryMove(GameCanvas.toFixed(params[2]) * (Unit.inputDirection == 2 || Unit.steerRight ? 2 : 1), dy);
        // Only the distance actually moved is added, so a blocked vehicle adds nothing.
        Actor.rideProgress += posX - x;
        if (currentState != 6) {
            this.setState(6);
        }
    }

    private void updateZone() {
        Unit h = GameScreen.hero;
        // Fires when the living hero's bounds meet the zone's, or the hero's position lies inside
        // it.
        if (h == null || h.dead || !GameCanvas.rectsIntersect(bounds, h.bounds) && !GameScreen.inBounds(h.posX, h.posY, bounds)) {
            return;
        }
        switch (params[1]) {
            case 1: {
                GameScreen.exitRequested = true;
                // Exits and checkpoints switch themselves off, so each fires once.
                updateEnabled = false;
                break;
            }
            case 2: {
                // A script starts in play: one reached in the button challenge waits for its end.
                if (GameScreen.gameState == 0) {
                    updateEnabled = false;
                    // params[4] names the script slot.
                    GameScreen.startCutscene(params[4]);
                }
                break;
            }
            case 3: {
                updateEnabled = false;
                // Command 136 goes out with the hero's instance id.
                GameScreen.dispatchCommand(136, h.instanceId, 0, -1, -1);
                break;
            }
            case 5: {
                // Every 15 ticks inside the zone, the hero takes params[4] damage of type 5.
                if (timer % 15 == 0) {
                    h.damage(params[4], 5);
                }
            }
        }
    }

    private void pickUp(Unit h) {
        int amount = params[3];
        switch (params[1]) {
            case 0: {
                // Capped at the maximum.
                h.health = Math.min(h.maxHealth, h.health + amount);
                break;
            }
            case 1: {
                // Ammo goes to the selected weapon, up to its capacity.
                h.weapon[1] = Math.min(h.weapon[2], h.weapon[1] + amount);
                break;
            }
            case 2: {
                ++GameScreen.keysCollected;
                break;
            }
            case 3: {
                GameScreen.coinCount += amount;
                break;
            }
            case 4: {
                // Out-of-range amounts give weapon 1.
                int w = amount > 0 && amount < 6 ? amount : 1;
                Unit.weaponUnlocked[w] = true;
                // The found weapon is refilled and selected.
                h.weaponStates[w][2] = Unit.getWeaponCapacity(w, 3);
                h.weaponStates[w][1] = h.weaponStates[w][2];
                h.selectWeapon(w);
            }
        }
        // Then the pick-up is reset.
        this.reset();
    }

    /**
     * Moves by (mx, my) fixed point, one axis at a time, into cells the collision map leaves clear
     * and inside the world.
     */
    private void tryMove(int mx, int my) {
        // x moves first, then y from the new x, so a unit blocked on one axis still slides along
        // the other.
        if (this.canStand(posX + mx, posY)) {
            this.setPosX(posX + mx);
        }
        if (this.canStand(posX, posY + my)) {
            this.setPosY(posY + my);
        }
    }

    private boolean canStand(int x, int y) {
        // Rounds the magnitude and restores the sign, so negative values round like positive ones.
        int px = GameCanvas.roundToPixel(Math.abs(x)) * (x < 0 ? -1 : 1);
        int py = GameCanvas.roundToPixel(Math.abs(y)) * (y < 0 ? -1 : 1);
        // The world bounds apply only once setWorldSize has given a size.
        if (px < 0 || py < 0 || worldWidth > 0 && (px >= worldWidth || py >= worldHeight)) {
            return false;
        }
        // >> 5 gives 32 px cells; without a map, every in-bounds cell is free.
        return GameScreen.collisionBits == null || GameScreen.isBitClear(GameScreen.collisionBits, px >> 5, py >> 5);
    }

    /**
     * Walks toward targetPoint at speed px per tick; on arrival the unit goes back to state 0 and
     * true is returned. A finished chase frees the chase slot.
     */
    private boolean stepToTarget(int speed) {
        if (targetPoint == null) {
            // With no target, the walk ends at once.
            this.setState(0);
            return true;
        }
        int s = GameCanvas.toFixed(speed) * 1024 / 66;
        this.moveToward(targetPoint[0], targetPoint[1], s, s);
        if (posX == targetPoint[0] && posY == targetPoint[1]) {
            targetPoint = null;
            altitude = 0;
            // Clears flag bit 29 on arrival.
            this.clearFlags(1 << 29);
            // Only a chase walk (pathSpeed above 8; chase sets 12) frees the chase slot.
            if (currentState == 5 && Unit.chaseActive && pathSpeed > 8) {
                Unit.chaseActive = false;
            }
            this.setState(0);
            return true;
        }
        return false;
    }

    private static boolean near(Actor a, Actor b, int px) {
        // Strictly less than px, measured on pixel deltas.
        return GameScreen.approxDistance(GameCanvas.roundToPixel(Math.abs(a.posX - b.posX)), GameCanvas.roundToPixel(Math.abs(a.posY - b.posY))) < px;
    }

    private static boolean isEnemy(Actor a) {
        return a.kind == 18 || a.kind == 22 || a.kind == 42 || a.kind == 23;
    }

    // ---- hero state used by GameScreen

    void selectWeapon(int weaponId) {
        // weapon and actionParams are the row itself, so attacks and pick-ups change weaponStates
        // directly.
        actionParams = weaponStates[weaponId];
        weapon = actionParams;
        currentWeapon[0] = weaponId;
    }

    int[] getWeaponState(int weaponId) {
        return weaponStates[weaponId];
    }

    static int getWeaponCapacity(int id, int level) {
        // Level 3 is full capacity; weapon 1 at level 1 gives 12 * 2 / 4 = 6.
        return WEAPON_CAPACITY[id] * (level + 1) / 4;
    }

    static boolean isWeaponDepleted(int[] w) {
        return w[0] != 0 && w[1] <= 0;
    }

    /**
     * Runs once the HUD sheet is loaded: back to the normal portrait frame.
     */
    static void resetHudFrame() {
        Unit.hudFrame = 1;
    }

    void damage(int amount, int type) {
        // The dead take nothing, and the hero is immune during recovery except to type 12, which
        // destroy uses.
        if (dead || kind == 5 && recoveryTime > 0 && type != 12) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            // Clamped at 0.
            health = 0;
            dead = true;
            alive = 0;
            strikeTarget = null;
            if (Unit.isEnemy(this) && kind != 23) {
                ++Unit.killCount;
                Unit h = GameScreen.hero;
                if (h != null) {
                    // The hero's linkId carries the running kill count; the boss is not counted.
                    h.linkId = Unit.killCount;
                }
            }
            // Both death states play animation 4.
            this.setState(kind == 5 ? 1 : 7);
            return;
        }
        if (kind == 5) {
            // The hero gets 15 immune ticks, 4 flash frames and a vibration of 100.
            recoveryTime = 15;
            Unit.flashTime = 4;
            GameScreen.vibrate(100);
        } else {
            // Others recover for 3 ticks.
            recoveryTime = 3;
        }
        // No flinch while striking, charging or riding, and never for the boss.
        if (currentState != 8 && currentState != 9 && currentState != 140 && kind != 23) {
            this.setState(3);
        }
    }

    boolean isOnGround() {
        return altitude == 0 && currentState != 131;
    }

    void setState(int state) {
        currentState = state;
        // timer restarts, so per-state tick counts start at 0.
        timer = 0;
        int anim;
        switch (state) {
            case 1:
            case 7: {
                anim = 4;
                break;
            }
            case 3: {
                anim = 3;
                break;
            }
            case 8:
            case 130: {
                anim = 2;
                break;
            }
            case 9:
            case 131: {
                anim = 5;
                break;
            }
            case 5:
            case 6:
            case 129: {
                anim = 1;
                break;
            }
            default: {
                anim = 0;
            }
        }
        if (kind == 23) {
            // The boss maps the animation through its stance: in row 1, animation a becomes a + 6.
            anim = Unit.stanceAnimation(anim);
        }
        if (anim == 1 || anim == 0) {
            // Idle and walk go through setFrameAndApply with -1; the rest go through
            // setFrame(anim, 1, true).
            this.setFrameAndApply(anim, -1);
        } else {
            this.setFrame(anim, 1, true);
        }
    }

    /**
     * Starts a state by its number (5 walk to targetPoint, others as setState); mode -1 keeps it.
     */
    void setAction(int action, int mode) {
        this.setState(action);
    }

    void resetAction(int action, int mode) {
        // Full health first; then the requested state replaces revive's state 0.
        this.revive(maxHealth);
        this.setState(action);
    }

    /**
     * Brings a dead or hurt unit back with hp health (script 144 revives the hero with 1).
     */
    void revive(int hp) {
        dead = false;
        alive = 1;
        health = hp;
        // 15 ticks of protection, which damage honours for the hero.
        recoveryTime = 15;
        knockback[0] = 0;
        knockback[1] = 0;
        // Undoes the finished and update-off marks a dead enemy gets.
        finished = false;
        updateEnabled = true;
        this.setState(0);
    }

    void clearControls() {
        // The shared direction also drops, for whichever unit is in control.
        Unit.inputDirection = -1;
        for (int i = 0; i < 7; ++i) {
            keyStates[i] = 0;
        }
        // Walking and attacking end; other states run on.
        if (currentState == 129 || currentState == 130) {
            this.setState(0);
        }
    }

    void jumpTo(int x, int y, int mode) {
        // In state 131, updateHero moves the unit at 12 with the sprite lifted 24 px.
        targetPoint = new int[]{x, y};
        direction = GameScreen.directionBetween(x, y, posX, posY);
        this.setState(131);
    }

    void moveTowards(int[] point) {
        // The caller's array is kept, not copied, and the state stays as it is.
        targetPoint = point;
        direction = GameScreen.directionBetween(point[0], point[1], posX, posY);
    }

    void chase(int x, int y) {
        // pathSpeed 12 is above 8, so stepToTarget frees the chase slot on arrival.
        pathSpeed = 12;
        this.moveTowards(new int[]{x, y});
        this.setState(5);
    }

    /**
     * The hero gets into Unit.mountedVehicle: it is hidden and carried, and the camera follows the vehicle.
     */
    void enter() {
        finished = true;
        // The distance driven counts from 0 for this ride.
        Actor.rideProgress = 0;
        // In state 140, updateHero puts the hero on the vehicle's position each tick;
        // mountedVehicle must be set first, as updateHero does.
        this.setState(140);
        GameScreen.cameraTarget = Unit.mountedVehicle;
        Unit.mountedVehicle.direction = 2;
    }

    void linkPartner() {
        Unit p = Unit.partner;
        Unit.companion = p;
        Unit.hasCompanion = p != null;
        if (p != null) {
            p.lookTarget = this;
            // The partner is placed 48 px left of this unit.
            p.setPosition(posX - GameCanvas.toFixed(48), posY);
        }
    }

    static Unit create(int kind) {
        Unit h = GameScreen.hero;
        // Builds a record the way level data lays one out: instance id 30000 + kind at the hero's
        // pixel position, with 11 values. It takes the hero's image and set, p1 60 and params[4]
        // 4, so a new partner starts with 60 health and direction 4. A hero must exist.
        Unit u = (Unit) Actor.createActor(new int[]{kind, 30000 + kind, GameCanvas.roundToPixel(h.posX), GameCanvas.roundToPixel(h.posY), 11, 0, h.spriteId, 0, h.spriteVariant, 0, 60, -1, 0, 0, 4, 0});
        u.initialize();
        return u;
    }

    /**
     * Script 135: a new enemy at (x, y) fixed point, type 1 melee (kind 18) or 0 ranged (kind 22),
     * drawn like the level's first enemy.
     */
    static Unit spawn(int x, int y, int type, boolean flag) {
        // Without a template, the fallback record has 7 values and uses the hero's image; either
        // way, kind, id and position are set below.
        int[] d = enemyTemplate != null ? enemyTemplate.clone() : new int[]{18, 0, 0, 0, 7, 0, GameScreen.hero.spriteId, 0, GameScreen.hero.spriteVariant, 0, 0, -1};
        d[0] = type == 1 ? 18 : 22;
        // Spawned enemies get instance id 0.
        d[1] = 0;
        // The fixed-point input becomes the record's pixel position.
        d[2] = GameCanvas.roundToPixel(x);
        d[3] = GameCanvas.roundToPixel(y);
        Unit u = (Unit) Actor.createActor(d);
        u.initialize();
        // Starts chasing at once.
        u.setState(6);
        return u;
    }

    /**
     * Script 133: unit id is put into state action (mode as setAction).
     */
    static void trigger(int id, int action, int mode) {
        Unit u = Unit.find(id);
        if (u != null) {
            u.setAction(action, mode);
        }
    }

    /**
     * Only Unit instances are returned; other kinds give null.
     */
    static Unit find(int id) {
        Actor a = Actor.findByInstanceId(id);
        // Kind -1 counts as free.
        return a instanceof Unit && a.kind != -1 ? (Unit) a : null;
    }

    /**
     * Units of the given kind turn on the controlled partner.
     */
    static void signal(int kind) {
        for (int i = 0; i < Actor.visibleCount; ++i) {
            Actor a = Actor.actors[Actor.visibleIndices[i]];
            // Every living visible unit of that kind starts chasing (state 6).
            if (a.kind == kind && !a.dead) {
                ((Unit) a).setState(6);
            }
        }
    }

    void placeAt(int x, int y) {
        this.setPosition(x, y);
        visible = true;
        locked = false;
    }

    void setDelay(int d) {
        // Static: one delay for the escort, whichever unit calls this.
        Unit.escortDelay = d;
    }

    void activate() {
        updateEnabled = true;
        finished = false;
        visible = true;
        if (kind == 14) {
            // A kind-14 unit becomes the partner.
            Unit.partner = this;
        }
    }

    void initState() {
        this.revive(maxHealth);
        // Unlike plain revive, no protected ticks.
        recoveryTime = 0;
    }

    int getKind() {
        return kind;
    }

    void destroy() {
        if (Unit.isEnemy(this) || kind == 5 || kind == 14 || kind == 30) {
            // Type 12 and the exact remaining health kill the unit, even during recovery.
            this.damage(health, 12);
        } else {
            this.reset();
        }
    }

    void setFrame(int index) {
        if (sprite != null) {
            sprite.setFrameIndex(index);
        }
    }

    void drawHighlight(boolean on) {
        highlight = on;
    }

    /**
     * Trigger target for spreading fire: a fire-reactive zone (kind 4, p1 6) or any living unit.
     */
    boolean isFireTarget() {
        // A zone reacts only with p1 6, which burnOut sets to 0.
        return kind == 4 ? params[1] == 6 : !dead;
    }

    /**
     * Fire reached a fire-reactive zone: it burns out and stops reacting.
     */
    void burnOut() {
        params[1] = 0;
        // The burst sits halfway between posX and bounds[2], and between posY and bounds[3].
        Actor.spawnBurst(8, (posX + bounds[2]) >> 1, (posY + bounds[3]) >> 1, -1);
    }

    void moveTo(int x, int y, int mode) {
        this.setPosition(x, y);
        if (mode == 1) {
            // Mode 1 adds a burst at the new point.
            Actor.spawnBurst(5, x, y, -1);
        }
    }

    /**
     * Active units out of view: followers and the vehicle keep going, enemies give up the chase.
     */
    static void updateOutOfRange(Unit u) {
        if (u == Unit.escort || u == Unit.partner || u == Unit.mountedVehicle || u == GameScreen.hero) {
            u.update();
        } else if (u.currentState == 6 && u.kind != 23) {
            // Chasing enemies stop chasing; the boss keeps its state.
            u.setState(0);
        }
    }

    static boolean isRegularEnemy(int kind) {
        return kind == 18 || kind == 22 || kind == 42;
    }

    // ---- boss

    static void setStance(int row) {
        stanceRow = row;
    }

    /**
     * The boss animation for an action in the current row (row 1 is the enraged set, 6 further on).
     */
    static int stanceAnimation(int action) {
        // Row 0 has no overrides and returns the action itself; row 1 returns action + 6, so 2
        // becomes 8.
        return stanceOverrides[stanceRow][action] ? stanceAnimations[stanceRow][action][0] : action;
    }

    static boolean isEnraged(int kind) {
        return stanceRow == 1;
    }

    /**
     * Spreading fire reached the boss.
     */
    static void burnBoss() {
        Unit b = GameScreen.bossActor;
        // Needs a boss; it is hurt only when not recovering, and the 3 ticks damage sets are
        // raised to 15.
        if (b.recoveryTime == 0) {
            b.damage(5, 6);
            b.recoveryTime = 15;
        }
    }

    /**
     * Phase dividers on the phase bar at y 464.
     */
    static void drawBossHud() {
        int segment = GameScreen.lastZoneType == 3 ? 126 : 76;
        GameCanvas.setColor(0);
        // Dividers fall at x 210 + i * segment: 336, 462 and 588 for segment 126, and 286, 362,
        // 438 and 514 for 76.
        for (int i = 1; i < 5 && i * segment < 380; ++i) {
            GameCanvas.fillScreenRect(210 + i * segment, 462, 2, 10);
        }
    }

    /**
     * Enemies engaged off screen are marked on the screen edge.
     */
    static void drawBossMarkers() {
        Unit b = GameScreen.bossActor;
        if (b != null && !b.dead && (b.screenX < 0 || b.screenX > 800)) {
            GameCanvas.setColor(16711680);
            // An 8 x 16 red (0xFF0000) mark at x 4 or 788, y 232 to 248.
            GameCanvas.fillScreenRect(b.screenX < 0 ? 4 : 788, 232, 8, 16);
        }
    }

    static void scrollUnits(int dx, int dy) {
        for (int i = 0; i < Actor.actorCount; ++i) {
            Actor a = Actor.actors[i];
            // Every live unit except the camera target shifts by (dx, dy).
            if (a instanceof Unit && a.kind != -1 && a != GameScreen.cameraTarget) {
                a.setPosition(a.posX + dx, a.posY + dy);
            }
        }
    }

    // ---- effects, HUD and timers

    /**
     * Script 166 in zone 3 with mode 2: sparks rain over the area for effectTotal ticks.
     */
    static void startEffect() {
        effectActive = true;
    }

    static void drawHud() {
        if (message != null && messageTime > 0) {
            GameScreen.fontSprites[1].drawString(GameCanvas.screenGraphics, message, 400, 100, 1);
        }
    }

    /**
     * A red flash for a few frames when the hero is hurt.
     */
    static void drawEffects() {
        if (flashTime > 0) {
            // Alpha is 0x18 per remaining frame: 4 gives 0x60FF0000, fading to 0x18 on the last
            // frame.
            GameScreen.drawPanel(GameCanvas.screenGraphics, 0, 0, 800, 480, -1, flashTime * 0x18000000 | 0xFF0000);
        }
    }

    static void tickTimers() {
        if (flashTime > 0) {
            --flashTime;
        }
        if (messageTime > 0) {
            // 66 ms per call.
            messageTime -= 66;
        }
        if (chaseActive && ++chaseTimer > 150) {
            chaseActive = false;
        }
        if (escortDelay > 0) {
            // 256 per call.
            escortDelay -= 256;
        }
        Unit.escortActive = escortDelay > 0 ? 1 : 0;
        if (effectActive) {
            effectTick += effectStep;
            // A spark spawns on each call where the running effectTick is a multiple of 3.
            if (effectTick % 3 == 0) {
                // At a random x from effectX to effectX + effectSpan, and at effectY.
                Actor.spawnBurst(2, GameCanvas.toFixed(effectX + GameCanvas.randomRange(0, effectSpan + 1)), GameCanvas.toFixed(effectY), -1);
            }
            if (effectTick >= effectTotal) {
                effectActive = false;
            }
        }
        Unit p = Unit.partner;
        if (p != null) {
            // The partner's health feeds the gauge; gaugeFull is set while it is at its maximum.
            progress = GameCanvas.toFixed(p.health);
            progressMax = GameCanvas.toFixed(p.maxHealth);
            gaugeFull = p.health == p.maxHealth;
        }
    }

    static String padNumber(int v, int width) {
        String s = String.valueOf(v);
        // padNumber(7, 3) gives "007"; numbers already long enough are unchanged.
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    static void setWorldSize(int w, int h, int cellW, int cellH) {
        // Size in pixels: 60 x 20 cells of 32 give 1920 x 640.
        worldWidth = w * cellW;
        worldHeight = h * cellH;
    }

    // ---- level teardown

    static void clearStatics() {
        // Drops the level's shared unit references and flags.
        GameScreen.hero = null;
        GameScreen.bossActor = null;
        GameScreen.boss = null;
        partner = null;
        companion = null;
        escort = null;
        mountedVehicle = null;
        focusUnit = null;
        activeGame = null;
        snapshot = null;
        message = null;
        partnerActive = false;
        hasCompanion = false;
        chaseActive = false;
        effectActive = false;
        bossGaugeVisible = false;
        escortWaiting = false;
        escortDelay = 0;
        escortMode = 0;
        bossPhase = 0;
        inputDirection = -1;
    }

    static void clearPools() {
        // The template and counts restart per level.
        enemyTotal = 0;
        enemyTemplate = null;
        killCount = 0;
    }

    static void clearAllRows() {
        stanceRow = 0;
        for (int r = 0; r < 2; ++r) {
            for (int a = 0; a < 12; ++a) {
                // Row 1 overrides every action, row 0 none.
                stanceOverrides[r][a] = r == 1;
                for (int d = 0; d < 8; ++d) {
                    // Animation a + 6 * row, the same for all eight directions.
                    stanceAnimations[r][a][d] = a + 6 * r;
                }
            }
        }
    }

    /**
     * Leaving the level: weapons found in it are lost (a restart from a checkpoint keeps them).
     */
    static void clearCaches() {
        effectSprite = null;
        // Starts at 1, so weapon 0 stays unlocked.
        for (int i = 1; i < 6; ++i) {
            weaponUnlocked[i] = false;
        }
    }
}
