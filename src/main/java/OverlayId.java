/** Ids of the Overlay panels. */
final class OverlayId {
   /**
    * Ids index Overlay.shown, which has exactly seven slots, so they stay 0 to 6.
    */
   static final int INTRO_SCREEN = 0;
   static final int OPTIONS_PANEL_1 = 1;
   static final int OPTIONS_PANEL_2 = 2;
   static final int OPTIONS_PANEL_3 = 3;
   static final int OPTIONS_PANEL_4 = 4;
   static final int OPTIONS_PANEL_5 = 5;
   static final int WEAPON_HINT = 6;
}
