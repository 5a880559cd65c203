/*
 * Stand-in for the resource loader of the Android host that the game was adapted to (no registry
 * serves it). Only the member the game calls: the class argument is ignored and the name is
 * resolved on the program's own classpath root.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
   private ContextHolder() {
   }

   public static InputStream getResourceAsStream(Class owner, String name) {
      return ContextHolder.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
   }
}
