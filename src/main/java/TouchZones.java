/** Touch rectangles {x, y, w, h} of the menus and screens on the 800x480 frame. */
final class TouchZones {
   static final int[] fullScreen = {0, 0, 800, 480};
   // Menu slot template: only x, w and h are read; a row of frames 38/39 (400x62) centred on x 400.
   static final int[] mainMenu = {200, 0, 400, 62};
   static final int[] levelMenu = mainMenu;
   static final int[] optionsMenu = mainMenu;
   static final int[] toggleMenu = mainMenu;
   static final int[] pauseMenu = mainMenu;
   static final int[] pauseOptionsMenu = mainMenu;
   static final int[] pauseToggleMenu = mainMenu;
   static final int[] difficultyMenu = mainMenu;
   /**
    * The centre soft key's rectangle at (350, 430), the same array as KeyCodes.BACK.
    */
   static final int[] backKey = KeyCodes.BACK;
   static final int[] okKey = KeyCodes.LEFT_SOFTKEY;
   /**
    * Same values as KeyCodes.DEBUG, but a separate array.
    */
   static final int[] cheatCorner = {0, 0, 80, 80};
   // Help page arrows: frames 40/41 (145x110, top-left) at x 10 and 645.
   static final int arrowY = 185;
   /**
    * The arrows span y 185 to 295, and x 10 to 155 and 645 to 790.
    */
   static final int[] leftArrow = {10, arrowY, 145, 110};
   static final int[] rightArrow = {645, arrowY, 145, 110};
   // Scroll arrows: frames 31-34 (100x62, top-centre) at x 63.
   static final int downArrowY = 358;
   /**
    * A top-centre x of 63 minus half the 100 px width gives left x 13; the lower arrow ends at
    * 420, above the soft key bar at 430.
    */
   static final int[] upArrow = {13, 60, 100, 62};
   static final int[] downArrow = {13, downArrowY, 100, 62};
}
