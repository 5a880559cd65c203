/*
 * Holds one up-or-down flag per OverlayId panel in shown, which isShown reads by id; draw paints
 * nothing for any id.
 */
import javax.microedition.lcdui.Graphics;

/** The help and tutorial overlays, by OverlayId. */
final class Overlay {
   /** Which overlays are up; nothing in the code raises one yet. */
   static final boolean[] shown = new boolean[7];

   static boolean isShown(int id) {
      return shown[id];
   }

   /** The panel art is not in the packs, so the panel is a blank placeholder. */
   static void draw(Graphics graphics, int id) {
   }
}
