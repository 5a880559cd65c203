public final class GameScreen extends GameCanvas implements Layout
{
    /**
     * The save buffer holds COPY_CHUNK_SIZE records of ACTOR_RECORD_SIZE bytes, 400 * 20 = 8000
     * bytes, which restoreState scans in full, so saveBuffer must be at least that long.
     */
    private static final short ACTOR_RECORD_SIZE = 20,  COPY_CHUNK_SIZE = 400;
    
    static final byte GAME_STATE_INGAME = 2,  GAME_STATE_WAITSTART = 3,  GAME_STATE_SAVE = 13;
    static int coinCount,  keyState;
    private static int comboCount,  highScoreLevel,  highScoreTime,  ammoCount,  screenWidth2,  centerX,  screenCenterY;
    private static boolean backRequested,  savedBossFrame,  cancelPressed,  cheatEnabled;
    private static Sprite cache;
    public static Actor backdrop;
    public static Unit hero;
    private static int gapTicks,  exitX,  pickupCount,  enemyCount;
    public static Unit bossActor;
    private static int dropChance,  bridgeState,  pendingSound,  animStep,  ladderCount,  savedMapX,  savedMapY;
    public static Unit cameraTarget;
    static SoundManager menuWidget;
    private static Unit engine;
    private static long frameStart;
    static boolean flagD;
    private static int[][] groupTable;
    private static int[][] groupBackup;
    private static SoundManager effectWidget;
    static boolean dirtyFlagA;
    public static boolean debugOverlay;
    public static int gameState;
    public static boolean debugOverlay2;
    private static boolean dirtyFlagB;
    private static int[] cachedTable;
    static int hudSlots[] = new int [ 4 ];
    public static int lastZoneType = -1;
    private static int[] gridSteps;
    private static int[] counters;
    static int cameraMode;
    private static int lastDirection,  cameraDX,  attackTicks,  burstCount,  cameraX2,  cameraY2,  targetX,  targetY,
    snowFlakes,  sparkTicks;
    public static boolean isFullscreen;
    private static int touchX,  touchY;
    private static int[] savedPosition;
    private static int[] bounceOffsets;
    private static int lastHitSide;
    private static boolean[][] savedEnabled;
    private static int[][][] frameTable;
    private static byte[] saveBuffer;
    private static int activeEffect;
    private static int[] savedCameraState;
    
        
    private static void updateCamera()
    {
        if ( cameraTarget != null )
        {
            // The mode stays -1 when no rule below matches. No case then runs, and the camera
            // keeps heading for last frame's targetX and targetY.
            cameraMode = - 1;
            if ( gameState == GAME_STATE_INGAME || gameState == GAME_STATE_WAITSTART )
            {
                cameraMode = 6;
            }
            else if ( gameState == GAME_STATE_SAVE )
            {
                cameraMode = 3;
            }
            else if ( lastDirection != - 1 )
            {
                // lastDirection is a one-shot override, cleared as soon as it is used.
                cameraMode = lastDirection;  lastDirection = - 1;
            }
            else if ( cameraTarget == hero )
            {//按照英雄当前状态，得到摄像机的状态
                if ( ( ( Actor ) cameraTarget ).lastState == 1 ) {
                    cameraMode = 3;
                }
                else if ( Unit.attackQueued ) {
                    cameraMode = 4;
                }
                else if ( debugOverlay ) {
                    cameraMode = 5;
                }
                else if ( cameraTarget.currentTarget != null && cameraTarget.currentTarget.currentTarget2 == cameraTarget )
                {
                    // CAM_FOLLOW_BOTH is used only when hero and target face each other and the
                    // target is outside the 30..770 x 40..440 screen box.
                    if ( ( ( Actor ) cameraTarget.currentTarget ).screenX < 30 || ( ( Actor ) cameraTarget.currentTarget ).screenX > 770 || ( ( Actor ) cameraTarget.currentTarget ).screenY < 40 || ( ( Actor ) cameraTarget.currentTarget ).screenY > 440 ) {
                        cameraMode = 10;
                    }
                }
                else
                {
                    setCameraOffset(((Actor) cameraTarget).direction);//以英雄的朝向来决定
                    if (Unit.countD == -1)
                    {
                        // counters[2] counts idle frames. Past gridSteps[2] the camera drifts to
                        // the fixed point cameraX2 and cameraY2.
                        counters[2]++;
                        if ( counters[2] > gridSteps[2] )
                        {
                            cameraMode = 2;
                        }
                        else if ( cameraMode != 0 )
                        {
                            cameraMode = 3;
                        }
                        counters[1] = counters[0] = 0;
                        snowFlakes = sparkTicks = 0;
                    }
                    else
                    {
                        counters[2] = 0;
                        if (((Actor) hero).lastState != 129) {
                            cameraMode = 3;
                        }
                        else
                        {
                            int dx = 0,  dy = 0;
                            // countD is an 8-way direction, 0..7, with -1 for none. For example 0
                            // gives dx 0, dy -1; 2 gives dx 1, dy 0; 4 gives dx 0, dy 1; 6 gives
                            // dx -1, dy 0. Diagonals such as 1 set both.
                            if ( Unit.countD >= 1 && Unit.countD <= 3 ) {
                                dx = 1;
                            }
                            else if ( Unit.countD >= 5 && Unit.countD <= 7 ) {
                                dx = - 1;
                            }
                            if ( Unit.countD >= 3 && Unit.countD <= 5 ) {
                                dy = 1;
                            }
                            else if ( Unit.countD <= 1 || Unit.countD >= 7 ) {
                                dy = - 1;
                            }
                            // Either axis held the same as last frame switches to CAM_FOLLOW. A
                            // change resets that axis's hold counter and records the new value. If
                            // both axes change, cameraMode keeps whatever it had.
                            if (snowFlakes == dx)
                            {
                                counters[0]++;
                                cameraMode = 1;
                            }
                            else
                            {
                                counters[0] = 0;
                                snowFlakes = dx;
                            }
                            if (sparkTicks == dy)
                            {
                                counters[1]++;
                                cameraMode = 1;
                            }
                            else
                            {
                                counters[1] = 0;
                                sparkTicks = dy;
                            }
                        }
                    }
                }
            }
            else if ( cameraTarget == bossActor ) {
                cameraMode = 9;
            }
            else if ( cameraTarget == Unit.player ) {
                if ( debugOverlay ) {
                    cameraMode = 8;
                }
                else {
                    cameraMode = 7;
                }
            }
            
            switch ( cameraMode )
            {
                case 0: //CAM_NONE
                    targetX = subtract( ( ( Actor ) cameraTarget ).posX,  centerX);
                    targetY = subtract(((Actor) cameraTarget).posY,  screenCenterY);
                    backdrop.setPosition( targetX,  targetY);
                    burstCount = Layout.baseStep;
                    break;
                case 1: //CAM_FOLLOW
                    if (snowFlakes != 0)
                    {
                        targetX = subtract( ( ( Actor ) cameraTarget ).posX,  centerX ) + snowFlakes * ( 1 * toFixed( Math.abs(160)));
                    }
                    else {
                        targetX = ((Actor) cameraTarget).posX + cameraDX;
                    }
                    if (sparkTicks != 0)
                    {
                        // The vertical centre is raised by half of anchorY, then looks 96 ahead in
                        // the held vertical direction. Horizontal look-ahead is 160.
                        targetY = subtract( ( ( Actor ) cameraTarget ).posY - ( ( ( ( Actor ) cameraTarget ).anchorY < 0 ? - 1 : 1 ) * toFixed( Math.abs(( ( Actor ) cameraTarget ).anchorY)) >> 1 ),  screenCenterY) + sparkTicks * ( 1 * toFixed( Math.abs(96)));
                    }
                    else {
                        targetY = ((Actor) cameraTarget).posY + attackTicks;
                    }
                    // Keeps subtract(posX, targetX) at no less than 81920 in posX's fixed units.
                    if ( subtract( ( ( Actor ) cameraTarget ).posX,  targetX ) < 81920 ) {
                        targetX = ( ( Actor ) cameraTarget ).posX - 81920;
                    }
                    burstCount = panStep;
                    break;
                case 2:
                    targetX = cameraX2;
                    targetY = cameraY2;
                    burstCount = slowStep;
                    break;
                case 3: //CAM_FOLLOW_FAST
                    targetX = ((Actor) cameraTarget).posX + cameraDX;
                    targetY = ((Actor) cameraTarget).posY + attackTicks;
                    burstCount = Layout.fastStep;
                    break;
                case 4: //CAM_SNAP
                    targetX = subtract( ( ( Actor ) Unit.activeGame ).posX,  centerX);
                    targetY = subtract(((Actor) Unit.activeGame).posY,  screenCenterY);
                    burstCount = followStep;
                    break;
                case 5: //CAM_FOLLOW_MID
                    int bonus = (((Actor) cameraTarget.attackTarget).kind == 23) ? Unit.targetOffsetX : 0;
                    // + binds tighter than >>, so this is (hero + attack target + bonus) / 2, the
                    // midpoint. It is shifted by Unit.targetOffsetX only when the attack target is
                    // kind 23.
                    targetX = subtract(
                    ( ( Actor ) cameraTarget).posX + ( ( Actor ) cameraTarget.attackTarget).posX + bonus >> 1,
                    centerX);
                    targetY = subtract(
                    ( ( Actor ) cameraTarget).posY + ( ( Actor ) cameraTarget.attackTarget).posY >> 1,
                    screenCenterY) - 30720;
                    int step = subtract( ( ( Actor ) hero).posX,  targetX);
                    // Thresholds are tested from largest down. The first one exceeded clamps
                    // targetX and raises the speed by 3/4, 1/2 or 1/4 of baseStep; for example,
                    // baseStep 8 gives 14, 12 or 10.
                    if ( step > switchStep2 )
                    {
                        targetX = subtract( ( ( Actor ) cameraTarget).posX,  switchStep2);
                        burstCount = baseStep + ( baseStep >> 1) + ( baseStep >> 2);
                    }
                    else if ( step > switchStep1 )
                    {
                        targetX = subtract( ( ( Actor ) cameraTarget).posX,  switchStep1);
                        burstCount = baseStep + ( baseStep >> 1);
                    }
                    else if ( step > switchStep0 )
                    {
                        targetX = subtract( ( ( Actor ) cameraTarget).posX,  switchStep0);
                        burstCount = baseStep + ( baseStep >> 2);
                    }
                    else {
                        burstCount = baseStep;
                    }
                    break;
                case 6: //CAM_FIXED
                    burstCount = Layout.baseStep;
                    if (lastZoneType == 7 && backRequested)
                    {
                        // Switching to 9 here does not run case 9 this frame. It only makes the
                        // bounds clamp and the smooth move below apply instead of the direct
                        // placement.
                        cameraMode = 9;
                    }
                    break;
                case 7: //CAM_FOLLOW_PLAYER
                    targetX = subtract(((Actor) cameraTarget).posX,  centerX);
                    targetY = subtract(((Actor) cameraTarget).posY,  1 * toFixed( Math.abs(330)));
                    // The speed is params[2] * 24; for example, params[2] = 2 gives 48.
                    burstCount = (cameraTarget.params[2] << 4) * 3 / 2;
                    break;
                case 8: //CAM_FIXED_PLAYER
                    targetX = subtract(((Actor) cameraTarget).posX + ( ( Actor ) cameraTarget.attackTarget).posX >> 1, centerX);
                    targetY = subtract(( ( Actor ) cameraTarget.attackTarget).posY,  1 * toFixed( Math.abs(330)));
                    burstCount = (cameraTarget.params[2] << 4) * 3 / 2;
                    break;
                case 9: //CAM_FIXED_BOSS
                    if (Unit.retreating && Unit.activeSlot > 0)
                    {
                        int scrollX = SoundManager.getScrollX( 1);
                        // delta comes out as Unit.activeSlot. The step runs once scrollX has
                        // reached moveSpeed + activeSlot.
                        int base = Unit.moveSpeed + 800;
                        if ( scrollX + 800 >= base + Unit.activeSlot)
                        {
                            int delta = ( base + Unit.activeSlot) - base;
                            ((Actor) backdrop).posX = (delta < 0 ? -1 : 1) * toFixed( Math.abs(delta));
                            SoundManager.setLayerScroll( 1,  delta,  SoundManager.getScrollY( 1));

                            // oldX is taken before setPosX so scrollUnits shifts every unit by
                            // exactly the target's move, and all units keep their spacing.
                            int oldX = ( ( Actor ) cameraTarget ).posX;
                            int newX = ( ( Actor ) cameraTarget ).posX;
                            
                            if ( Unit.currentMode == 0 ) {
                                newX = ( ( Actor ) backdrop ).posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            else if ( Unit.currentMode == 1 ) {
                                newX = ( ( Actor ) backdrop ).posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            else if ( Unit.currentMode == 2 ) {
                                newX = ( ( Actor ) backdrop ).posX + ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX));
                            }
                            cameraTarget.setPosX( newX + Unit.dashOffset);
                            Unit.scrollUnits( ( ( Actor ) cameraTarget ).posX - oldX,  0);
                            Unit.counter--;
                        }
                    }

                    if ( Unit.currentMode == 0 ) {
                        targetX = subtract(( ( Actor ) cameraTarget ).posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    else if ( Unit.currentMode == 1 ) {
                        targetX = subtract(( ( Actor ) cameraTarget ).posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    else if ( Unit.currentMode == 2 ) {
                        targetX = subtract(( ( Actor ) cameraTarget ).posX,  ( Unit.carX < 0 ? - 1 : 1 ) * toFixed( Math.abs(Unit.carX)));
                    }
                    targetX -= Unit.dashOffset;

                    if ( Unit.focusUnit != null && Unit.focusUnit.pendingUpdate ) {
                        targetY = subtract( (( ( Actor ) cameraTarget ).posY + ( ( Actor ) Unit.focusUnit ).posY) >> 1,  screenCenterY);
                    }
                    else {
                        targetY = subtract( ( ( Actor ) cameraTarget ).posY,  screenCenterY);
                    }
                    if (((Actor) cameraTarget).lastState != 4) {
                        burstCount = Layout.fastStep;
                    }
                    else {
                        burstCount = baseStep;
                    }
                    targetY -= 30720;
                    
                    if ( lastZoneType == 7 && isFullscreen )
                    {
                        // 34048 is half of 68096. In zone 7 fullscreen, a target that far below
                        // the top edge pulls the view down by half that distance.
                        if ( ( ( Actor ) cameraTarget ).posY - targetY >= 68096 )
                        {
                            targetY += 34048;
                        }
                    }
                    break;
                case 10: //CAM_FOLLOW_BOTH
                    targetX = subtract(( ( Actor ) cameraTarget ).posX + ( ( Actor ) cameraTarget.currentTarget ).posX >> 1,  centerX);
                    targetY = subtract(( ( Actor ) cameraTarget ).posY + ( ( Actor ) cameraTarget.currentTarget ).posY >> 1,  screenCenterY);
                    burstCount = overviewStep;
                    break;
            }
            
            if (cameraMode != 6)
            {
                for (int idx = 0;  idx < Actor.visibleCount;  idx++)
                {
                    if (Actor.isBlocking(Actor.actors[Actor.visibleIndices[idx]]))
                    {
                        Unit unit = (Unit) Actor.actors[Actor.visibleIndices[idx]];
                        // Camera limits apply only while the target is inside a visible blocking
                        // unit of kind 4 with params[1] == 8. Flags params[8..11] clamp top,
                        // bottom, left and right, and cachedBounds is read as left, top, right,
                        // bottom.
                        if ( ( ( Actor ) unit ).kind == 4 && unit.params[1] == 8 && inBounds( ( ( Actor ) cameraTarget ).posX,  ( ( Actor ) cameraTarget ).posY,  unit.cachedBounds))
                        {
                            if ( unit.params[8] == 1 && targetY < unit.cachedBounds[1] ) {
                                targetY = unit.cachedBounds[1];
                            }
                            // 480 and 800 are the view height and width. The bottom and right
                            // clamps run after top and left, so they win when the area is smaller
                            // than the view.
                            if ( unit.params[9] == 1 && targetY + 1 * toFixed( Math.abs(480)) > unit.cachedBounds[3] ) {
                                targetY = unit.cachedBounds[3] - 1 * toFixed( Math.abs(480));
                            }
                            if ( unit.params[10] == 1 && targetX < unit.cachedBounds[0] ) {
                                targetX = unit.cachedBounds[0];
                            }
                            if ( unit.params[11] == 1 && targetX + 1 * toFixed( Math.abs(800)) > unit.cachedBounds[2] ) {
                                targetX = unit.cachedBounds[2] - 1 * toFixed( Math.abs(800));
                            }
                        }
                    }
                }
            }
            
            int viewX = targetX,  viewY = targetY;
            if (cameraMode != 0 && cameraMode != 6)
            {
                if ( cameraMode == 1 )
                {//CAM_FOLLOW
                    // In CAM_FOLLOW the view never pulls back against the look-ahead direction. If
                    // the backdrop is already past the new target, it stays where it is.
                    if ( ( snowFlakes > 0 && ( ( Actor ) backdrop ).posX > viewX ) || ( snowFlakes < 0 && ( ( Actor ) backdrop ).posX < viewX ) )
                    {
                        viewX = ( ( Actor ) backdrop ).posX;
                    }
                    if ( ( sparkTicks > 0 && ( ( Actor ) backdrop ).posY > viewY ) || ( sparkTicks < 0 && ( ( Actor ) backdrop ).posY < viewY ) )
                    {
                        viewY = ( ( Actor ) backdrop ).posY;
                    }
                }
                if (debugOverlay2) {
                    // This overrides any speed chosen above with 4 * baseStep.
                    burstCount = baseStep << 2;
                }
                if (isPlaying()) {
                   // When playing, x always moves at 3/4 of baseStep and only y uses the mode's
                   // speed.
                   backdrop.moveToward(viewX,  viewY,  baseStep * 3 / 4,  burstCount);
                }
                else
                {
                    int dxAbs = abs( ( ( Actor ) backdrop ).posX - viewX );
                    int dyAbs = abs( ( ( Actor ) backdrop ).posY - viewY );
                    // If either axis is already aligned, both speeds stay at burstCount. The zero
                    // divisor is never used.
                    if ( dxAbs == 0 || dyAbs == 0 )
                    {
                        gapTicks = exitX = burstCount;
                    }
                    else
                    {
                        // The larger axis moves at the full burstCount and the smaller one
                        // proportionally slower, so both arrive together. For example, burstCount
                        // 12 with dx 300 and dy 100 gives 12 and 4.
                        if ( dxAbs >= dyAbs )
                        {
                            gapTicks = burstCount;
                            exitX = burstCount * dyAbs / dxAbs;
                        }
                        else
                        {
                            exitX = burstCount;
                            gapTicks = burstCount * dxAbs / dyAbs;
                        }
                    }
                    backdrop.moveToward( viewX,  viewY,  gapTicks,  exitX);
                }
            }
            else {
                backdrop.setPosition( viewX,  viewY);
            }
            // These record where the camera sits relative to the target. Modes 1 and 3 add them
            // back next frame to keep that same offset.
            attackTicks = ( ( Actor ) backdrop ).posY - ( ( Actor ) cameraTarget ).posY;
            cameraDX = ( ( Actor ) backdrop ).posX - ( ( Actor ) cameraTarget ).posX;
            enemyCount = 0;
            pickupCount = 0;
            if ( comboCount > 0 )
            {
                comboCount--;
                // Shake direction 0..3 means up, right, down, left. A repeat of the last direction
                // is flipped to its opposite, so two frames in a row never shake the same way.
                int dirIdx = randomRange(0, 4);
                if (dirIdx == highScoreTime) {
                    highScoreTime = (dirIdx + 2) % 4;
                }
                else {
                    highScoreTime = dirIdx;
                }
                // The shake offset goes only into the layer scroll, never into backdrop's
                // position, so it does not accumulate. Both offsets are reset to 0 every frame.
                pickupCount = highScoreTime == 1 ? highScoreLevel : ( highScoreTime == 3 ? -highScoreLevel : 0 );
                enemyCount = highScoreTime == 0 ? -highScoreLevel : ( highScoreTime == 2 ? highScoreLevel : 0 );
            }
            SoundManager.setLayerScroll( 1, (( ( Actor ) backdrop ).posX < 0 ? - 1 : 1 ) * roundToPixel( Math.abs(( ( Actor ) backdrop ).posX)) + pickupCount, (( ( Actor ) backdrop ).posY < 0 ? - 1 : 1 ) * roundToPixel( Math.abs(( ( Actor ) backdrop ).posY)) + enemyCount);
            // hudSlots holds the visible rectangle in fixed units: left, top, right (+800) and
            // bottom (+480).
            hudSlots[0] = ( SoundManager.getScrollX(1) < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollX(1)));
            hudSlots[1] = ( SoundManager.getScrollY(1) < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollY(1)));
            hudSlots[2] = ( SoundManager.getScrollX(1) + 800 < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollX(1) + 800));
            hudSlots[3] = ( SoundManager.getScrollY(1) + 480 < 0 ? - 1 : 1 ) * toFixed( Math.abs(SoundManager.getScrollY(1) + 480));
        }
    }
    
        
    private static void resetTrackers()
    {
        // Only runs below a dropChance of 3. Both widgets must be non-null, so this cannot follow
        // clearReferences until they are set again.
        if (dropChance < 3)
        {
            effectWidget.setSequence( 0,  -1);
            menuWidget.setSequence( 0,  -1);
        }
    }
    
    
    private static void clearReferences()
    {
        cachedTable = null;
        engine = null;
        cache = null;
        effectWidget = null;
        menuWidget = null;
    }
    
    
    private static void restoreState()
    {
        isFullscreen = false;
        coinCount = savedCameraState[0];
        keyState = savedCameraState[1];
        for (int row = 0;  row < groupTable.length;  row++)
        {
            // Each groupBackup row must be at least as long as its groupTable row.
            System.arraycopy( groupBackup[row],  0,  groupTable[row],  0,  groupTable[row].length);
        }
        dirtyFlagA = cheatEnabled;
        flagD = cancelPressed;
        Camera.mapX = savedMapX;
        Camera.mapY = savedMapY;
        touchX = bounceOffsets[0];
        touchY = bounceOffsets[1];
        
        // Restores the fixed 2 x 12 tables. Each DIRECTION_TABLE entry copies exactly 8 values.
        for (int row = 0;  row < 2;  row++) {
            for (int col = 0;  col < 12;  col++)
            {
                Unit.blockedTiles[row][col] = savedEnabled[row][col];
                System.arraycopy(frameTable[row][col], 0, Unit.DIRECTION_TABLE[row][col], 0, 8);
            }
        }
        // -1 means no unit to re-activate.
        if (lastHitSide != -1) {
            ((Unit) Actor.findByInstanceId(lastHitSide)).activate();
        }
        if ( !isPaused() )
        {
            if ( !isPlaying() )
            {
                hero.selectRoute(bridgeState);
                // Falls back to route 1 when the chosen route leaves actionParams[2] at zero or
                // below.
                if ( hero.actionParams != null && hero.actionParams[2] <= 0 ) {
                    hero.selectRoute(1);
                }
                int [] route = hero.getRoute( 6);
                hero.bottomPoints[1] = route[7];
                hero.bottomPoints[2] = route[7];
                // A positive value from route 6 entry 7 zeroes bottomPoints 3 and 4.
                if ( hero.bottomPoints[1] > 0 )
                {
                    hero.bottomPoints[4] = 0;
                    hero.bottomPoints[3] = 0;
                }
            }
            ( ( Actor ) hero ).setPosition( savedPosition[0],  savedPosition[1]);
        }
        else
        {
            ( ( Actor ) bossActor ).setPosition( savedPosition[0],  savedPosition[1]);
            if ( savedBossFrame )
            {
                Unit.selectFrameRow( 1);
                bossActor.setFrameAndApply( Unit.createOfType( 2),  -1);
            }
        }
        flagD = cancelPressed;
        for ( int idx = 0;  idx < Actor.actors.length;  idx++ )
        {
            Actor unit = Actor.actors[idx];
            if (unit != null && unit.selected)
            {
                int found = 0;
                // Scans every record, and the first whose id matches wins. A selected actor with
                // no record gets kind -1.
                for (int rec = 0; rec < COPY_CHUNK_SIZE; rec++)
                {
                    int recOff = rec * ACTOR_RECORD_SIZE;
                    // Record layout, little-endian: 0 id, 2 x, 4 y, 6 lastState, 8..11 flags, 12
                    // frame, 14 sprite frame, 16 flipDir, 17 direction, 18 finished, 19 pending.
                    // Any change here must match the writer of saveBuffer.
                    if (readShortLE(saveBuffer, recOff) != unit.instanceId) {
                        continue;
                    }
                    // Positions are stored as whole values and converted back with toFixed. The
                    // conversion runs on the magnitude, so -5 restores as exactly -toFixed(5).
                    unit.setPosition(
                    ( readShortLE(saveBuffer, recOff + 2) < 0 ? -1 : 1 ) * toFixed( Math.abs(readShortLE(saveBuffer, recOff + 2))),
                    ( readShortLE(saveBuffer, recOff + 4) < 0 ? -1 : 1 ) * toFixed( Math.abs(readShortLE(saveBuffer, recOff + 4))));
                    unit.lastState = readShortLE(saveBuffer, recOff + 6);
                    unit.flags = (saveBuffer[recOff + 8] & 0xFF) | ((saveBuffer[recOff + 9] & 0xFF) << 8) | ((saveBuffer[recOff + 10] & 0xFF) << 16) | ((saveBuffer[recOff + 11] & 0xFF) << 24);
                    unit.frame = readShortLE(saveBuffer, recOff + 12);
                    short spriteFrame = readShortLE(saveBuffer, recOff + 14);
                    unit.flipDir = readByte( saveBuffer,  recOff + 16);
                    unit.direction = readByte( saveBuffer,  recOff + 17);
                    unit.finished = readByte( saveBuffer,  recOff + 18) > 0;
                    boolean pending = readByte( saveBuffer,  recOff + 19) > 0;
                    
                    // This checks pendingUpdate before it is overwritten below. Only a worker
                    // whose pending flag goes from false to true is re-initialised; every other
                    // actor just gets its saved frame.
                    if ( !unit.pendingUpdate && pending && Unit.isWorker(unit.kind) ) {
                        ((Unit) unit).initState();
                    }
                    else {
                        unit.setFrame( unit.frame,  unit.flipDir,  true);
                    }
                    if (unit.sprite != null) {
                        // The saved sprite frame is applied after setFrame/initState, so it is the
                        // last value written in this sequence.
                        unit.sprite.setFrameIndex(spriteFrame);
                    }
                    unit.pendingUpdate = pending;
                    // A worker restored in state 7 is marked not alive.
                    if (Unit.isWorker(unit.kind) && unit.lastState == 7) {
                        unit.alive = 0;
                    }
                    found = 1;
                    break;
                }
                if (found == 0) {
                    unit.kind = -1;
                }
            }
        }
        if ( pendingSound > 0 ) {
            dispatchCommand(100, 0,  pendingSound,  -1,  -1);
        }
        if ( !isPaused() )
        {
            dispatchCommand(113,  ( ( Actor ) hero ).instanceId,  -1,  -1,  -1);
            // A non-zero animStep is the instance id of the unit to become Unit.player. It is
            // placed on the hero, facing 4. Otherwise the camera returns to the hero.
            if ( animStep != 0)
            {
                Unit target = Unit.findByInstanceId(animStep);
                Unit.player = target;
                ( ( Actor ) Unit.player ).direction = 4;
                Unit.player.setPosition( ( ( Actor ) hero ).posX,  ( ( Actor ) hero ).posY);
                hero.enter();
                Unit.bestSector = 0;
                Unit.baseTime = ladderCount;
            }
            else
            {
                Unit.player = null;
                cameraTarget = hero;
            }
        }
        else
        {
            dispatchCommand(113,  ( ( Actor ) bossActor ).instanceId,  -1,  -1,  -1);
        }
    }

    private static void clearPendingEvent() {
        activeEffect = -1;
    }
}
