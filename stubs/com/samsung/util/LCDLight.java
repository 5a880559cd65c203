/*
 * Stand-in for the vendor backlight call (no registry serves it). There is no backlight to light
 * here: it keeps the last requested duration.
 */
package com.samsung.util;

public final class LCDLight {
   public static int lastDuration;

   private LCDLight() {
   }

   /**
    * Only records the duration, whereas Samsung's call lights the backlight.
    */
   public static void on(int duration) {
      lastDuration = duration;
   }
}
