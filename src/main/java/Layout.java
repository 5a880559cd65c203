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
    * Fixed at 62.
    */
   static int initDefaultSize() {
      return 62;
   }
}
