/**
 * A single mutable static limit, MAX_COUNT, starting at 16.
 */
final class Limits {
   public static int MAX_COUNT = 16;
}
