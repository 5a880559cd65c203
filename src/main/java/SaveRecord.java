/**
 * Holds a byte array by reference, with a position that starts at zero.
 */
final class SaveRecord {
   byte[] data;
   int position;

   public SaveRecord(byte[] data) {
      this(data, true);
   }

   private SaveRecord(byte[] data, boolean owned) {
      this.data = data;
      this.position = 0;
   }
}
