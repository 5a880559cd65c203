/*
 * Builds the game's data files /0 to /20 from code. main writes the MIME table /0 directly. Each
 * of the packs /1 to /20 goes through pack(), which lays a header and an offset table over entries
 * that typed() prefixes with a zero type byte. Entry payloads come from helpers that emit
 * readObject arrays (ints, intRows, shorts), string tables or sprite blobs; plain, tileset and
 * font all end in sprite(). Lvl supplies the entries of /11 to /19, building each level's actor
 * records in a static buffer, so levels are built one at a time. All bytes pass through Out, a
 * little-endian buffer, and main must set dir before the first write.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data packs "0" … "20" into the directory given as the only argument, in their
 * plainest working form: placeholder art, block fonts, placeholder strings, silent sounds and
 * simple levels. Run as: java src/build/PackGen.java OUTDIR
 */
public final class PackGen {
   /**
    * Output directory; main sets it before the first write, and write resolves every file name
    * against it.
    */
   static File dir;

   public static void main(String[] args) throws IOException {
      // The single argument is required; mkdirs also creates missing parents, and a directory that
      // already exists is simply used.
      dir = new File(args[0]);
      dir.mkdirs();

      // /0: MIME table (not a pack): u8 count, then u8 length + UTF-8 bytes each
      Out mime = new Out();
      // Each name is written as one length byte and its bytes; t.length() equals the UTF-8 byte
      // count here because the names are ASCII, so "audio/midi" gives 10 and then 10 bytes.
      String[] types = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};
      mime.u8(types.length);
      for (String t : types) {
         mime.u8(t.length());
         mime.raw(t.getBytes(StandardCharsets.UTF_8));
      }
      write("0", mime.bytes());

      // /1: cosine quadrant T[i] = 1024 * cos(i * 90 / 64 degrees), then any readable value
      int[] cos = new int[65];
      for (int i = 0; i < 65; i++) {
         // i * PI / 128 radians is i * 90 / 64 degrees, so the 65 entries run from 0 to 90 degrees
         // inclusive: i = 0 gives 1024, i = 32 gives round(724.08) = 724 and i = 64 gives 0.
         cos[i] = (int) Math.round(1024 * Math.cos(i * Math.PI / 128));
      }
      // 65 values fit the one-byte count that ints writes; the second entry is only the type byte
      // and two zero bytes.
      pack("1", typed(ints(cos)), typed(new byte[] {0, 0}));

      // /2: string tables. 0 = ids >= 1000 at the menu, 1 = ids 0-173, 2 + zone = ids >= 1000 in a level
      List<byte[]> tables = new ArrayList<byte[]>();
      // Table 0 holds "M0" to "M31".
      tables.add(typed(strings("M", 32)));
      // 174 entries, so ids 0 to 173 index the table directly.
      String[] common = new String[174];
      for (int i = 0; i < 174; i++) {
         common[i] = "T" + i;
      }
      // Entries 47 and 88 keep a %s0 or {V} token in their text instead of the bare "T" + i.
      common[47] = "T47 %s0";
      common[88] = "T88 {V}";
      tables.add(typed(strings(common)));
      // The zone tables land at indices 2 to 10, so zone z is table 2 + z, the same zone numbering
      // that names the level packs 11 + z.
      for (int zone = 0; zone < 9; zone++) {
         tables.add(typed(strings("Z" + zone + ".", 32)));
      }
      // The list becomes the varargs array of 11 entries.
      pack("2", tables.toArray(new byte[0][]));

      // /3: large font, small font, a spare copy, the character map
      // Map: 1 bucket headed by ' ' -> glyph 2, chained '%' -> glyph 2 (blank); any other character falls back to glyph 1 (block).
      pack("3", typed(font(10, 16, 12, 20, 4, 8)), typed(font(7, 11, 9, 14, 2, 6)), typed(font(7, 11, 9, 14, 2, 6)),
            typed(shorts(1, ' ', 2, 0, 1, '%', 2)));

      // /4: UI sprites 0-14; 0 is the menus' backdrop (drawn at 0,0 under them), blank and opaque over the whole screen
      byte[][] uiSprites = repeat(typed(plain(8, 8, 0, false)), 15);
      // Slot 0 gets a fresh array rather than a change to the array repeat shares. Its single 0xFE
      // module is 800 x 480 in opaque black, and because 800 exceeds 255, sprite() writes this
      // blob with 16-bit sizes.
      uiSprites[0] = typed(sprite(new int[][] {{0xFE, 800, 480, 0xFF000000}}, new int[][] {{0, 0, 0}}, 1, new int[][] {{0xFF000000}}));
      pack("4", uiSprites);

      // /5: banner images 0 and 1 (1x1 PNG)
      BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      // A new TYPE_INT_ARGB image starts with pixel value 0, so the PNG holds one fully
      // transparent pixel.
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      // Both banners are separate copies of the same PNG bytes.
      pack("5", typed(png.toByteArray()), typed(png.toByteArray()));

      // /6: tilesets 0-3: frame 0 floor, frame 1 wall, in a different shade each
      byte[][] tilesets = new byte[4][];
      for (int k = 0; k < 4; k++) {
         // Each step of k adds to every channel without carrying into the next: k = 1 gives floor
         // 0xFF504850 and wall 0xFF98A098, and k = 3 tops out at floor 0xFF705870 and wall
         // 0xFFA8C0A8.
         tilesets[k] = typed(tileset(0xFF404040 + k * 0x100810, 0xFF909090 + k * 0x081008));
      }
      pack("6", tilesets);

      // /7: actor images 0-34. Shared effect/shadow images stay transparent; the ones the levels use are plain blocks.
      byte[][] actors = repeat(typed(plain(8, 8, 0, false)), 35);
      // Slots come from Lvl's image ids, so the records the levels write point at these images;
      // the true flag anchors each block at its foot centre.
      actors[Lvl.HERO] = typed(plain(24, 40, 0xFF30C030, true));
      actors[Lvl.MELEE] = typed(plain(24, 40, 0xFFC03030, true));
      actors[Lvl.RANGED] = typed(plain(24, 40, 0xFFE08020, true));
      actors[Lvl.HEAVY] = typed(plain(36, 48, 0xFF802020, true));
      actors[Lvl.BOSS] = typed(plain(64, 80, 0xFF8030A0, true));
      actors[Lvl.VEHICLE] = typed(plain(64, 32, 0xFF3050D0, true));
      actors[Lvl.ESCORT] = typed(plain(24, 40, 0xFF30C0C0, true));
      actors[Lvl.NPC] = typed(plain(24, 40, 0xFFE0E0E0, true));
      for (int type = 0; type < 5; type++) {
         // Item blocks darken per type: type 0 is 0xFFF0E040 and type 4 is 0xFFF0E040 - 0xC08000 =
         // 0xFF306040, with no borrow into the alpha byte.
         actors[Lvl.ITEM[type]] = typed(plain(16, 16, 0xFFF0E040 - type * 0x302000, true));
      }
      pack("7", actors);

      // /8: UI-set actor images 0-5; entry 1 is read as UI image 0's module remap list, so it stays empty
      byte[][] ui = repeat(typed(plain(8, 8, 0, false)), 6);
      // Assigning replaces only slot 1, while the other five slots still share one array; this
      // entry has no type byte at all.
      ui[1] = new byte[0];
      pack("8", ui);

      // /9: level-common sprites 0-2
      pack("9", repeat(typed(plain(8, 8, 0, false)), 3));

      // /10: per-difficulty tables (easy, normal, hard): two percentages, one value, drop thresholds (health, ammo)
      pack("10", typed(ints(100, 100, 100)), typed(ints(100, 100, 100)), typed(ints(100, 100, 100)),
            typed(intRows(new int[][] {{15, 20}, {10, 20}, {5, 15}})));

      // /11 … /19: levels of zones 0-8
      for (int zone = 0; zone < 9; zone++) {
         // Zone z goes to pack 11 + z, so /11 to /19 hold zones 0 to 8.
         pack(String.valueOf(11 + zone), Lvl.level(zone));
      }

      // /20: 37 silent sounds
      pack("20", repeat(new byte[0], 37));
   }

   static void write(String name, byte[] data) throws IOException {
      // FileOutputStream replaces any earlier file of that name.
      FileOutputStream out = new FileOutputStream(new File(dir, name));
      out.write(data);
      out.close();
   }

   // One-part pack: u16 entry count, u16 part count 1, u16 first entry 0, (n+1) u32 absolute entry offsets, entries.
   static void pack(String name, byte[]... entries) throws IOException {
      // Every pack here has one part, starting at entry 0.
      Out out = new Out();
      out.u16(entries.length);
      out.u16(1);
      out.u16(0);
      // Entries start after the 6 header bytes and the n + 1 offsets. With two entries of 3 and 5
      // bytes, the offsets are 18, 21 and 26, and 26 is the file length.
      int offset = 6 + 4 * (entries.length + 1);
      for (byte[] e : entries) {
         out.u32(offset);
         offset += e.length;
      }
      // The extra offset closes the last entry, so each entry's length is the next offset minus
      // its own.
      out.u32(offset);
      for (byte[] e : entries) {
         out.raw(e);
      }
      write(name, out.bytes());
   }

   // A stored entry: type byte 0, then the data.
   static byte[] typed(byte[] data) {
      Out out = new Out();
      // Type 0 marks a stored entry; the data follows unchanged.
      out.u8(0);
      out.raw(data);
      return out.bytes();
   }

   static byte[][] repeat(byte[] entry, int count) {
      // Every slot holds the same array instance, so callers replace a slot rather than write into
      // one.
      byte[][] entries = new byte[count][];
      for (int i = 0; i < count; i++) {
         entries[i] = entry;
      }
      return entries;
   }

   // readObject int[]: header 0x22 (type 2, 32-bit elements), u8 count.
   static byte[] ints(int... values) {
      Out out = new Out();
      // The count is a single byte, so every array written here keeps fewer than 256 elements.
      out.u8(0x22);
      out.u8(values.length);
      for (int v : values) {
         out.u32(v);
      }
      return out.bytes();
   }

   // readObject int[][]: header 0x23 (nested int, width 2 = one level), u8 count, then an int[] each.
   static byte[] intRows(int[][] rows) {
      Out out = new Out();
      out.u8(0x23);
      out.u8(rows.length);
      for (int[] row : rows) {
         // Each row is a complete int[] object with its own 0x22 header and count.
         out.raw(ints(row));
      }
      return out.bytes();
   }

   // readObject short[]: header 0x11 (type 1, 16-bit elements), u8 count.
   static byte[] shorts(int... values) {
      Out out = new Out();
      out.u8(0x11);
      out.u8(values.length);
      for (int v : values) {
         // u16 keeps the low 16 bits, so characters such as ' ' and '%' go in as their codes 32
         // and 37.
         out.u16(v);
      }
      return out.bytes();
   }

   static byte[] strings(String prefix, int count) {
      String[] texts = new String[count];
      for (int i = 0; i < count; i++) {
         // ("Z3.", 2) gives "Z3.0" and "Z3.1".
         texts[i] = prefix + i;
      }
      return strings(texts);
   }

   // String table: u32 count, count u32 end offsets, the UTF-8 bytes.
   static byte[] strings(String[] texts) {
      // Text bytes gather in data while their end offsets go into out, so the offset list can come
      // before the text.
      Out data = new Out();
      Out out = new Out();
      out.u32(texts.length);
      for (String t : texts) {
         data.raw(t.getBytes(StandardCharsets.UTF_8));
         // Offsets are cumulative ends counted from the start of the text block: {"T0", "T1"}
         // gives 2 and 4, followed by "T0T1".
         out.u32(data.size());
      }
      out.raw(data.bytes());
      return out.bytes();
   }

   // 128 frames and animations of one w x h module in one colour (8 palettes), anchored top-left or at the foot.
   static byte[] plain(int w, int h, int argb, boolean foot) {
      int[][] frames = new int[128][];
      for (int i = 0; i < 128; i++) {
         // A foot-anchored frame puts the module at (-w / 2, -h), so the frame origin is the
         // block's bottom centre; a 24 x 40 block sits at (-12, -40).
         frames[i] = foot ? new int[] {0, -w / 2, -h} : new int[] {0, 0, 0};
      }
      int[][] palettes = new int[8][];
      for (int p = 0; p < 8; p++) {
         palettes[p] = new int[] {argb};
      }
      // Module {0, w, h, 0} is an image whose every pixel is palette index 0. With 128 frames and
      // 128 animations, animation i shows frame i.
      return sprite(new int[][] {{0, w, h, 0}}, frames, 128, palettes);
   }

   static byte[] tileset(int floor, int wall) {
      int[][] palettes = new int[4][];
      for (int p = 0; p < 4; p++) {
         palettes[p] = new int[] {floor, wall};
      }
      // Frame 0 shows module 0 in colour index 0 and frame 1 shows module 1 in index 1, the floor
      // and the wall; the four palettes are identical.
      return sprite(new int[][] {{0, 32, 32, 0}, {0, 32, 32, 1}}, new int[][] {{0, 0, 0}, {1, 0, 0}}, 1, palettes);
   }

   /**
    * Block font. Frame 0's three markers give the metrics (line height lh, cell height lh + d1,
    * line gap d2 - d1); frame 1 is the block glyph, frame 2 the blank one. A glyph's advance is
    * the dx of its first fmodule, a marker. Palettes are text colours.
    */
   static byte[] font(int gw, int gh, int advance, int lh, int d1, int d2) {
      // Frame 0 stacks three markers at dy -lh, d1 and d2. Frame 1 is a marker carrying the
      // advance, then the glyph at (1, -gh). Frame 2 is the marker alone. The large font gives
      // line height 20, cell height 24 and gap 4; the small one gives 14, 16 and 4.
      int[][] frames = {{1, 0, -lh, 1, 0, d1, 1, 0, d2}, {1, advance, 0, 0, 1, -gh}, {1, advance, 0}};
      int[] colours = {0xFFFFFFFF, 0xFFFFE040, 0xFFA0A0A0, 0xFF80C0FF, 0xFFFF9030, 0xFF60E060};
      int[][] palettes = new int[colours.length][];
      for (int p = 0; p < colours.length; p++) {
         palettes[p] = new int[] {colours[p]};
      }
      // The marker module {0xFD, 1, 1} has no pixel index, and sprite() never reads one because
      // only image modules get pixel runs.
      return sprite(new int[][] {{0, gw, gh, 0}, {0xFD, 1, 1}}, frames, 1, palettes);
   }

   /**
    * Sprite blob as TileMap.loadFrameData reads it, flags 0x01000000 (image block only).
    * modules: {0 (image), w, h, palette index of every pixel}, {0xFD (marker), w, h} or {0xFE (filled rectangle), w, h, ARGB};
    * frames: {module, dx, dy} triples; animation i = aframe i = frame i % frames, 50 ms;
    * palettes: ARGB colours; pixels are packed runs (format 0x64F0).
    */
   static byte[] sprite(int[][] modules, int[][] frames, int animations, int[][] palettes) {
      // a module wider or taller than a byte holds takes 16-bit sizes (flag 0x10) and offsets and bounds (0x400)
      boolean wide = false;
      for (int[] m : modules) {
         // Any module over 255 in either size switches the whole blob to wide, as the 800 x 480
         // backdrop does.
         wide |= m[1] > 255 || m[2] > 255;
      }
      Out out = new Out();
      out.u16(0);
      out.u32(0x01000000 | (wide ? 0x410 : 0));
      out.u16(modules.length);
      for (int[] m : modules) {
         out.u8(m[0]);
         if (m[0] == 0xFE) { // a filled rectangle: its colour, and no pixels
            out.u32(m[3]);
         }
         // Every size and offset in one blob goes through size() with the same wide flag, so all
         // of them have one width.
         out.size(m[1], wide);
         out.size(m[2], wide);
      }
      int fmodules = 0;
      for (int[] f : frames) {
         // Every three ints of a frame are one fmodule, so the total is the sum over all frames;
         // the font's frames give 3 + 2 + 1 = 6.
         fmodules += f.length / 3;
      }
      out.u16(fmodules);
      for (int[] f : frames) {
         for (int i = 0; i < f.length; i += 3) {
            out.u8(f[i]);
            out.size(f[i + 1], wide);
            out.size(f[i + 2], wide);
            // Each fmodule ends in one zero byte.
            out.u8(0);
         }
      }
      out.u16(frames.length);
      int first = 0;
      for (int[] f : frames) {
         out.u8(f.length / 3);
         // A frame lists its fmodule count and the index of its first fmodule: the font's frames
         // start at 0, 3 and 5.
         out.u16(first);
         first += f.length / 3;
      }
      // frame bounds: the box of the frame's last fmodule
      for (int[] f : frames) {
         // The bounds use only the last triple, its offsets and its module's size, so every frame
         // needs at least one triple or the index goes negative.
         int[] m = modules[f[f.length - 3]];
         out.size(f[f.length - 2], wide);
         out.size(f[f.length - 1], wide);
         out.size(m[1], wide);
         out.size(m[2], wide);
      }
      out.u16(animations);
      for (int i = 0; i < animations; i++) {
         // Animation i shows frame i modulo the frame count, so extra animations wrap around the
         // frames.
         out.u8(i % frames.length);
         out.u8(1);
         out.u8(0);
         out.u8(0);
         out.u8(0);
      }
      out.u16(animations);
      for (int i = 0; i < animations; i++) {
         // Each animation holds one aframe, the one at index i.
         out.u8(1);
         out.u16(i);
      }
      out.u16(0x8888);
      out.u8(palettes.length);
      // The colours-per-palette count comes from palettes[0], so every palette must have that many
      // colours.
      out.u8(palettes[0].length);
      for (int[] p : palettes) {
         for (int c : p) {
            out.u32(c);
         }
      }
      out.u16(0x64F0);
      // a byte is (run - 1) << shift | index, shift = bits of the highest index
      int shift = 32 - Integer.numberOfLeadingZeros(palettes[0].length - 1);
      for (int[] m : modules) {
         Out pixels = new Out();
         // Only image modules (type 0) have pixels; markers and rectangles start at 0 and write an
         // empty run list.
         for (int left = m[0] == 0 ? m[1] * m[2] : 0; left > 0; ) {
            int run = Math.min(left, 256 >> shift);
            // A 24 x 40 block at shift 0 holds 960 pixels: runs of 256, 256, 256 and 192, written
            // as 0xFF, 0xFF, 0xFF and 0xBF.
            pixels.u8((run - 1) << shift | m[3]);
            left -= run;
         }
         // Each module's run list is preceded by its byte length.
         out.u16(pixels.size());
         out.raw(pixels.bytes());
      }
      return out.bytes();
   }
}

/**
 * Level packs: entries 0-2, 3-5, 6-8 = layers 1 (tiles), 2 (collision codes), 3 (empty) as
 * header (s16 width, s16 height), cell bytes, transform bytes; 9 = actor records; 10 = scripts.
 */
final class Lvl {
   // /7 image ids of the actors
   static final int HERO = 1, MELEE = 2, BOSS = 4, VEHICLE = 5, ESCORT = 6, RANGED = 9, HEAVY = 10, NPC = 12;
   // item types 0 health, 1 ammo, 2 key, 3 coin, 4 weapon
   static final int[] ITEM = {8, 14, 17, 18, 19};
   /**
    * Regular enemy kinds in the order zone 8 cycles through: melee, ranged, heavy.
    */
   static final int[] ENEMY = {18, 22, 42};
   // layer-2 codes: 0 walkable, 17 solid (a bit of the collision mask 0xCF060000, and the code outside the map)
   static final int FLOOR = 0, WALL = 17;

   /**
    * Actor records of the level being built; level() starts a new buffer and unit() appends to it.
    */
   static Out records;
   /**
    * Instance ids restart at 1 in every level.
    */
   static int lastId;

   static byte[][] level(int zone) {
      // Zone 1 is a long, low 120 x 16 level; every other zone is 60 x 20 cells of 32 px.
      int w = zone == 1 ? 120 : 60;
      int h = zone == 1 ? 16 : 20;
      // Pixel y of the middle row's centre: 10 * 32 + 16 = 336 for h 20, and 272 for zone 1.
      int mid = h / 2 * 32 + 16;
      // 160 px short of the right edge: 1760 for width 60, 3680 for zone 1.
      int end = w * 32 - 160;
      records = new Out();
      lastId = 0;
      boolean boss = zone == 3 || zone == 7;
      // Values line up with setupFromData's slots from data[5]: image HERO, p1 100 (max health),
      // link -1, params[2] 0 (weapon 0), params[3] 20 rounds and params[4] 2, facing right.
      unit(5, 96, mid, 0, HERO, 0, 0, 0, 100, -1, 0, 20, 2, 0);
      if (zone == 1) {
         // params[2] 8 is the vehicle's speed in px per tick.
         unit(26, 192, mid, 0, VEHICLE, 0, 0, 0, 0, -1, 8, 0);
      }
      if (zone == 4) {
         // An escort with 50 health and params[3] 5 as its walking speed.
         unit(30, 64, mid + 64, 0, ESCORT, 0, 0, 0, 50, -1, 0, 5, 0);
      }
      if (zone == 5) {
         // A talker with p1 2, so interacting with it starts script slot 2 once.
         unit(6, 192, mid - 96, 0, NPC, 0, 0, 0, 2, -1);
      }
      // enemies every 400 px (none in the boss zones): melee (18), ranged (22) on zones 2 and 6, heavy (42) on zone 5, all three on zone 8
      for (int x = 600, i = 0; !boss && x < end - 300; x += 400, i++) {
         int kind = zone == 8 ? ENEMY[i % 3] : zone == 5 ? 42 : zone == 2 || zone == 6 ? 22 : 18;
         boolean heavy = kind == 42;
         // Health is 60 or 30. params[2] is 10 damage, params[3] is speed 2 for heavy and 4 for
         // the others, and params[4] is a 300 px chase range.
         unit(kind, x, mid, 0, kind == 22 ? RANGED : heavy ? HEAVY : MELEE, 0, 0, 0, heavy ? 60 : 30, -1, 10, heavy ? 2 : 4, 300, 0);
      }
      if (boss) {
         // The boss stands 400 px before the exit with 300 health, 15 damage, speed 3, and 3
         // phases in the slot setupFromData reads as data[14].
         unit(23, end - 400, mid, 0, BOSS, 0, 0, 0, 300, -1, 15, 3, 3);
      }
      // pick-ups: key, coin, a weapon on zones 0, 2, 4 (weapons 1, 3, 5) and the boss zones (3), then past the first enemy health and ammo
      for (int type = 0; type < 5; type++) {
         // && binds tighter than ||: types 0 to 3 are always placed, type 4 only on zones 0, 2 and
         // 4 and on the boss zones.
         if (type < 4 || zone % 2 == 0 && zone < 6 || boss) {
            // Health sits at x 760 and ammo at 800, just past the first enemy; the key is at 384,
            // the coin at 448 and the weapon at 512. Amount 0 lets setupFromData fill its
            // defaults; the weapon number is 1 + zone (1, 3, 5), or 3 on boss zones.
            unit(8, type < 2 ? 760 + type * 40 : 256 + type * 64, mid + 96, 0, ITEM[type], 0, 0, 0, type, -1, 0, type < 4 ? 0 : boss ? 3 : 1 + zone);
         }
      }
      boolean script = zone == 0 || zone == 5 || boss;
      // zones (kind 4): script trigger (slot 1), checkpoint, exit
      if (script) {
         // p1 2 makes updateZone start the script whose slot is params[4], here 1.
         unit(4, 512, 32, 0, -1, 0, 0, 0, 2, -1, 64, h * 32 - 64, 1);
      }
      // Checkpoint (p1 3) in the middle of the level, at x 960 for width 60.
      unit(4, w * 16, 32, 0, -1, 0, 0, 0, 3, -1, 64, h * 32 - 64, 0);
      if (zone == 0) { // just before the checkpoint (so its snapshot holds it), slot 2: the objective is done
         // Zone 0 only, 64 px before the checkpoint.
         unit(4, w * 16 - 64, 32, 0, -1, 0, 0, 0, 2, -1, 64, h * 32 - 64, 2);
      }
      // Exit zone (p1 1) at end.
      unit(4, end, 32, 0, -1, 0, 0, 0, 1, -1, 96, h * 32 - 64, 0);

      byte[] tiles = new byte[w * h];
      byte[] codes = new byte[w * h];
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            // The outer ring of cells is wall.
            boolean wall = x == 0 || y == 0 || x == w - 1 || y == h - 1;
            // 2x2 pillars every 12 columns, alternately near the top and the bottom wall
            if (x % 12 >= 10 && x < w - 12) {
               // With w 60 the pillars take columns 10-11 (rows 3-4), 22-23 (rows h - 5 and h -
               // 4), 34-35 and 46-47; columns 58-59 fail x < w - 12.
               int top = x / 12 % 2 == 0 ? 3 : h - 5;
               wall |= y == top || y == top + 1;
            }
            // Tile 1 is the tileset's wall frame and tile 0 its floor, so drawn walls match the
            // solid codes.
            tiles[y * w + x] = (byte) (wall ? 1 : 0);
            codes[y * w + x] = (byte) (wall ? WALL : FLOOR);
         }
      }
      byte[] empty = new byte[w * h];
      // Layer 3 holds 255 in every cell.
      Arrays.fill(empty, (byte) 255);
      // One header array and one zero-transform array serve all three layers.
      byte[] header = size(w, h);
      byte[] flat = PackGen.typed(new byte[w * h]);
      // The entries run in the class comment's order: header, cells and transforms per layer, then
      // records and scripts.
      return new byte[][] {header, PackGen.typed(tiles), flat, header, PackGen.typed(codes), flat, header,
            PackGen.typed(empty), flat, PackGen.typed(records.bytes()), PackGen.typed(scripts(zone, script))};
   }

   static byte[] size(int w, int h) {
      Out out = new Out();
      // Each size is written as a u16; for sizes this small an s16 reader sees the same value.
      out.u16(w);
      out.u16(h);
      return PackGen.typed(out.bytes());
   }

   // Record: s16 kind, instance id, x, y, count, then the count values.
   static void unit(int kind, int x, int y, int... values) {
      records.u16(kind);
      // Pre-increment gives the first record id 1.
      records.u16(++lastId);
      records.u16(x);
      records.u16(y);
      // A record takes 10 + 2 * count bytes, so the hero's 11 values make 32; negative values such
      // as -1 go in as 0xFFFF.
      records.u16(values.length);
      for (int v : values) {
         records.u16(v);
      }
   }

   /**
    * Script table: u8 slot count, per slot u16 id + u8 entry count, then the entries: u8 type,
    * u8 flags, u16 keyframe count, keyframes (s16 tick, u8 command count, commands). Slot 1 (the
    * trigger zone) shows dialog text 1000 (on zone 0 it also highlights the attack key, then adds objective 1002); slot 2
    * (zone 5's talker) shows text 1001, then message 1003; on zone 0 (before the checkpoint) it completes objective 1002.
    */
   static byte[] scripts(int zone, boolean script) {
      Out out = new Out();
      // There are no slots without a script; zones 0 and 5 use two, boss zones one.
      int slots = !script ? 0 : zone == 5 || zone == 0 ? 2 : 1;
      out.u8(slots);
      for (int s = 1; s <= slots; s++) {
         // The slot directory lists ids 1 to slots, each with a single entry, before any entry
         // body.
         out.u16(s);
         out.u8(1);
      }
      for (int s = 1; s <= slots; s++) {
         // Entry type 0, flags 0.
         out.u8(0);
         out.u8(0);
         boolean notice = zone == 0 && s == 1;
         // Zone 0's slot 1 has an extra keyframe for the objective notice.
         out.u16(notice ? 3 : 2);
         out.u16(0);
         if (zone == 0 && s == 2) {
            out.u8(1);
            // Zone 0's slot 2 completes objective 1002 (command 173) at tick 0.
            objective(out, 173);
         } else {
            // Zone 0 adds the key highlight as a second command.
            out.u8(zone == 0 ? 2 : 1);
            dialog(out, 999 + s);
            if (zone == 0) { // tutorial: highlight the attack key (5) until it is pressed
               out.u8(103);
               out.u8(5);
            }
         }
         if (notice) { // the objective's notice in a keyframe of its own: the dialog and the notice share one box
            // The notice plays at tick 1, after the dialog of tick 0.
            out.u16(1);
            out.u8(1);
            objective(out, 172);
         }
         // closing keyframe: no commands, but after zone 5's talk the in-level message 1003 (opcode 102)
         out.u16(notice ? 2 : 1);
         if (zone == 5 && s == 2) {
            out.u8(1);
            out.u8(102);
            out.u16(1003);
         } else {
            out.u8(0);
         }
      }
      return out.bytes();
   }

   // Opcode 38 (a command with one operand): command 172 adds objective 1002, 173 marks it done.
   static void objective(Out out, int command) {
      // Five bytes: the opcode, the command and the objective text id.
      out.u8(38);
      out.u16(command);
      out.u16(1002);
   }

   // Opcode 89, 18 operand bytes: 6 unused, s16 text id, 1 unused, u8 style, u8 close key (100 = any key),
   // s16 right soft key (-1 none), 1 unused, u8 reset, s16 portrait actor id (0 none), u8 blink.
   static void dialog(Out out, int text) {
      out.u8(89);
      // The six unused bytes come out as 0xFF, 0xFF and four zeros.
      out.u16(-1);
      out.u16(0);
      out.u16(0);
      out.u16(text);
      out.u8(0);
      out.u8(0);
      out.u8(100);
      out.u16(-1);
      out.u8(0);
      out.u8(1); // reset: the text types out
      out.u16(0);
      out.u8(0);
   }
}

/** Little-endian byte writer. */
final class Out {
   private final ByteArrayOutputStream data = new ByteArrayOutputStream();

   void u8(int v) {
      // ByteArrayOutputStream.write keeps the low 8 bits, so u8(300) stores 44 and u8(-1) stores
      // 0xFF.
      this.data.write(v);
   }

   void u16(int v) {
      // Low byte first: u16(0x1234) writes 0x34, then 0x12.
      this.u8(v);
      this.u8(v >> 8);
   }

   void size(int v, boolean wide) {
      // One byte or two, by the blob's wide flag.
      if (wide) {
         this.u16(v);
      } else {
         this.u8(v);
      }
   }

   void u32(int v) {
      // Two u16 halves, low half first.
      this.u16(v);
      this.u16(v >> 16);
   }

   void raw(byte[] bytes) {
      this.data.write(bytes, 0, bytes.length);
   }

   int size() {
      // The count of bytes written so far; strings() and sprite() use it for offsets and lengths.
      return this.data.size();
   }

   byte[] bytes() {
      return this.data.toByteArray();
   }
}
