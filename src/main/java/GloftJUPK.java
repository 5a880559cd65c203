/*
 * MIDlet entry point. startApp builds one GameScreen for the display and starts its loop only
 * while none exists. destroyApp stops sounds, resets run state and drops the screen, so a later
 * startApp builds a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftJUPK extends MIDlet {
   public static GloftJUPK instance;
   private static GameScreen screen = null;

   public GloftJUPK() {
      instance = this;
   }

   public final void destroyApp(boolean unconditional) {
      if(screen != null) {
         GameScreen.stopAllSounds();
         GameCanvas.resetRunState();
         screen = null;
      }

   }

   public final void pauseApp() {
   }

   public final void startApp() {
      if(screen == null) {
         screen = new GameScreen(this, Display.getDisplay(this));
         screen.startLoop();
      }

   }
}
