/*
 * Draws sprite cells on a display turned a quarter turn, handling frame type 0 cells that have a
 * per-palette image and passing other cases to TileMap. Game coordinates are swapped into device
 * ones and one transform bit pair is exchanged. TileMap.transformMap then picks plain drawing, a
 * cached flipped copy, or drawRegion. Flipped copies are built on first use and kept per palette
 * and cell in mirroredImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite extends TileMap {
   private static short[] sortKeys;
   private Image[][] mirroredImages = null;

   /**
    * Always 50 entries, each -1, replacing any earlier table.
    */
   public static void initSortKeys(int count) {
      sortKeys = null;
      sortKeys = new short[50];

      for(int i = 0; i < sortKeys.length; ++i) {
         sortKeys[i] = -1;
      }

   }

   @Override
   public final void drawCellSprite(Graphics graphics, int cell, int x, int y, int transform) {
      // Only frame type 0 cells, with a Graphics and a bit of 16777224 set in flags, are drawn
      // here; everything else falls to TileMap.
      if(this.frameTypes[cell] == 0 && graphics != null && (this.flags & 16777224) != 0) {
         Image image = null;
         if(this.frameImages != null && this.frameImages[this.getCurrentPalette()] != null) {
            image = this.frameImages[this.getCurrentPalette()][cell];
         }

         if(image != null) {
            // Swaps bits 1 and 2 when exactly one is set, keeping other bits: 1 becomes 2 and 2
            // becomes 1, while 0 and 3 pass unchanged.
            if((transform & 1) == 0 || (transform & 2) == 0) {
               if((transform & 1) != 0) {
                  transform = transform & -2 | 2;
               } else if((transform & 2) != 0) {
                  transform = transform & -3 | 1;
               }
            }

            // Game x becomes device y, and device x counts back from the screen height, less game
            // y and the getTransformedHeight value.
            int drawX = GameCanvas.getScreenHeight() - y - this.getTransformedHeight(cell, transform);
            // Tile height and width are used swapped, as the device image's width and height.
            int tileHeight = this.getTileHeight(cell);
            int tileWidth = this.getTileWidth(cell);
            if(TileMap.transformMap[transform & 7] == 0) {
               graphics.drawImage(image, drawX, x, 0);
               return;
            }

            if(TileMap.transformMap[transform & 7] == 1) {
               // Built lazily: one row per palette, one slot per cell.
               if(this.mirroredImages == null) {
                  this.mirroredImages = new Image[this.frameImages.length][];
               }

               if(this.frameImages[this.getCurrentPalette()] != null && this.mirroredImages[this.getCurrentPalette()] == null) {
                  this.mirroredImages[this.getCurrentPalette()] = new Image[this.frameImages[this.getCurrentPalette()].length];
               }

               // A cell whose image doesn't match the swapped tile size is skipped without
               // drawing.
               if(tileHeight != image.getWidth() || tileWidth != image.getHeight()) {
                  return;
               }

               if(this.mirroredImages[this.getCurrentPalette()][cell] == null) {
                  // Build and cache a vertically flipped copy of the cell image.
                  int[] source = new int[image.getWidth() * image.getHeight()];
                  int[] flipped = new int[image.getWidth() * image.getHeight()];
                  image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                  int width = image.getWidth();
                  int height = image.getHeight();

                  for(int col = 0; col < width; ++col) {
                     for(int row = 0; row < height; ++row) {
                        flipped[col + row * width] = source[col + (height - row - 1) * width];
                     }
                  }

                  Image mirrored = Image.createRGBImage(flipped, width, height, true);
                  this.mirroredImages[this.getCurrentPalette()][cell] = mirrored;
                  graphics.drawImage(mirrored, drawX, x, 0);
                  return;
               }

               graphics.drawImage(this.mirroredImages[this.getCurrentPalette()][cell], drawX, x, 0);
               return;
            }

            // Other transforms draw the whole tile turned by drawRegion, anchored at its top-left.
            graphics.drawRegion(image, 0, 0, tileHeight, tileWidth, TileMap.transformMap[transform & 7], drawX, x, 0);
            return;
         }
      }

      super.drawCellSprite(graphics, cell, x, y, transform);
   }
}
