interface Layout {
   int FRAME_DELAY_MS = initFrameDelay();
   /** Each constant is a pixel count converted by GameCanvas.toFixed. */
   int FIXED_240 = GameCanvas.toFixed(240);
   int FIXED_480 = GameCanvas.toFixed(480);
   int FIXED_40 = GameCanvas.toFixed(40);
   int FIXED_360 = GameCanvas.toFixed(360);
   int FIXED_120 = GameCanvas.toFixed(120);
   int FIXED_300 = GameCanvas.toFixed(300);
   int FIXED_780 = GameCanvas.toFixed(780);
   int FIXED_790 = GameCanvas.toFixed(790);
   int FIXED_795 = GameCanvas.toFixed(795);
   int FIXED_125 = GameCanvas.toFixed(125);
   int FIXED_200 = GameCanvas.toFixed(200);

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
   int MAX_FRAME_DELTA = FRAME_DELAY_MS;

   /**
    * Fixed at 62.
    */
   static int initFrameDelay() {
      return 62;
   }
}
