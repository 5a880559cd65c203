interface Layout {
   int DEFAULT_SIZE = initDefaultSize();
   /**
    * Each constant is a pixel count converted by GameCanvas.toFixed; the positive literals make
    * Math.abs and the factor 1 no-ops.
    */
   int FIXED_240 = 1 * GameCanvas.toFixed(Math.abs(240));
   int FIXED_480 = 1 * GameCanvas.toFixed(Math.abs(480));
   int FIXED_40 = 1 * GameCanvas.toFixed(Math.abs(40));
   int FIXED_360 = 1 * GameCanvas.toFixed(Math.abs(360));
   int FIXED_120 = 1 * GameCanvas.toFixed(Math.abs(120));
   int FIXED_300 = 1 * GameCanvas.toFixed(Math.abs(300));
   int FIXED_780 = 1 * GameCanvas.toFixed(Math.abs(780));
   int FIXED_790 = 1 * GameCanvas.toFixed(Math.abs(790));
   int FIXED_795 = 1 * GameCanvas.toFixed(Math.abs(795));
   int FIXED_125 = 1 * GameCanvas.toFixed(Math.abs(125));
   int FIXED_200 = 1 * GameCanvas.toFixed(Math.abs(200));

   /**
    * Camera speeds for Actor.moveToward, in fixed units per 1024 ms (baseStep: 240 pixels a
    * second). Base, fast and slow speeds of the follow modes; pan is the look-ahead follow, follow
    * the snap to the active game, overview the two-target view.
    */
   int baseStep = FIXED_240;
   int fastStep = FIXED_480;
   int slowStep = FIXED_40;
   int panStep = FIXED_360;
   int followStep = FIXED_120;
   int overviewStep = FIXED_300;
   /**
    * Hero distances from the view's left edge past which the mid-target camera clamps and speeds
    * up.
    */
   int switchStep0 = FIXED_780;
   int switchStep1 = FIXED_790;
   int switchStep2 = FIXED_795;
   /** Longest frameDelta a scripted sequence sees: one frame of GameCanvas.frameDelayMs. */
   int MAX_FRAME_DELTA = DEFAULT_SIZE;

   /**
    * Fixed at 62.
    */
   static int initDefaultSize() {
      return 62;
   }
}
