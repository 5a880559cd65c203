/*
 * Keeps the owner, canvas, title and active flag it is given, reports region -1, paints black,
 * treats nonzero icons as enabled, and ignores touch notices.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion ("more games") screen service. It shows no
 * promotion: there is no portal (region -1), its screen stays blank, and any key that the game
 * maps to an icon leaves it.
 */
final class ScreenHelper {
   static MIDlet midlet;
   static Canvas canvas;
   static String title;
   static boolean active;

   static void initScreen(MIDlet owner, Canvas screen, int width, int height) {
      midlet = owner;
      canvas = screen;
   }

   static int getRegion() {
      return -1;
   }

   static boolean isLargeScreen() {
      return false;
   }

   static boolean isTouchScreen() {
      return canvas != null && canvas.hasPointerEvents();
   }

   static void setTitle(String text, int style) {
      title = text;
   }

   static void setGraphics(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 800, 480);
   }

   static boolean isEnabled(int icon) {
      return icon != 0;
   }

   static void setActive(boolean on) {
      active = on;
   }

   static void notifyTouch(int x, int y) {
   }

   static void notifyPress(int x, int y) {
   }

   static void notifyDrag(int x, int y) {
   }
}
