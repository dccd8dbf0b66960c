/*
 * Base canvas for a game that loads packed resources, caches images and tilesets, tracks key
 * state, paces frames and keeps high scores and settings in a record store. init reads the index
 * in /b.vth into parallel name and offset tables and loads the stored record, and subclasses
 * supply setupGame, onUpdate, render and the pause hooks. The image and tileset loaders look names
 * up in those tables, read pixel data from /d<id>.vth and palettes from /c.vth, and cache results
 * by key in fixed 256-slot arrays. After startGame, run does one frame and queues itself again
 * with callSerially; run, paint and the key handlers are synchronized, so input flags change only
 * between those calls. init must come before startGame, and saveRecords writes scores and settings
 * back.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends FullCanvas implements Runnable {
   public static final int MASK_BYTE = 255;
   private static final int TABLE_SIZE = 256;
   public static final int FLIP_NONE = 0;
   public static final int DIR_UP = 1;
   public static final int DIR_LEFT = 2;
   public static final int ACTION_FOUR = 4;
   public static final int DIR_RIGHT = 5;
   public static final int DIR_DOWN = 6;
   public static final int ACTION_FIRE = 8;
   public static final int ACTION_A = 9;
   public static final int ACTION_B = 10;
   /**
    * Milliseconds per frame, set in init as 1000 divided by the rate byte from /b.vth; a rate of
    * 20 gives 50.
    */
   private int frameDelay;
   public int screenW;
   public int screenH;
   private long lastFrameTime;
   /**
    * Reference screen size chosen by the size code in /b.vth; scaleX and scaleY divide the real
    * screen size by it.
    */
   public int scaleWidth;
   public int scaleHeight;
   /**
    * Ratios of screen size to reference size with 12 fractional bits; screenW 176 over scaleWidth
    * 128 gives 176*4096/128 = 5632, which is 1.375.
    */
   public int scaleX;
   public int scaleY;
   /**
    * imageCount counts the filled slots of the parallel images and imageKeys arrays; slots are
    * only appended, never removed.
    */
   private int imageCount;
   private Image[] images;
   private String[] imageKeys;
   /**
    * Same append-only scheme for tilesets, keyed by the strings in tilesetKeys.
    */
   private int tilesetCount;
   private SpriteRenderer[] tilesets;
   private String[] tilesetKeys;
   public static final int TARGET_FPS = 20;
   private start midlet;
   private Thread thread;
   public int state;
   public boolean running;
   /**
    * When false, keyPressed ignores a press while keyDown is still set from an earlier press.
    */
   public boolean keyRepeatAllowed;
   public String version;
   public String startName;
   public String gotoName;
   public String helpName;
   /**
    * Set by every press and cleared by every release, whichever key it was.
    */
   public boolean keyDown;
   public boolean softLeftDown;
   public boolean softRightDown;
   public boolean leftDown;
   public boolean rightDown;
   public boolean upDown;
   public boolean downDown;
   public boolean fireDown;
   public boolean hashDown;
   public boolean starDown;
   public boolean key0Down;
   public boolean key1Down;
   public boolean key2Down;
   public boolean key3Down;
   public boolean key4Down;
   public boolean key5Down;
   public boolean key6Down;
   public boolean key7Down;
   public boolean key8Down;
   public boolean key9Down;
   /**
    * Filled once in the constructor and read only by crc32.
    */
   private int[] crcTable;
   /**
    * Generator state for nextRandom, seeded from the clock.
    */
   private int seed;
   /**
    * Parallel tables read from /b.vth: imageNames[i] is found in /d<imageFileIds[i]>.vth at byte
    * imageOffsets[i].
    */
   private int imageEntryCount;
   private int[] imageOffsets;
   private String[] imageNames;
   private byte[] imageFileIds;
   private int paletteCount;
   /**
    * Offsets into /c.vth are held as short, so every read masks them with 0xffff to get back the
    * 0..65535 range.
    */
   private short[] paletteOffsets;
   private String[] paletteNames;
   /**
    * After init, clipOffsets are relative to the first clip, and clipData covers the whole run of
    * clips.
    */
   protected int clipCount;
   protected int[] clipOffsets;
   protected String[] clipNames;
   protected ResourceReader clipData;
   private int chunkCount;
   private int[] chunkOffsets;
   private String[] chunkNames;
   /**
    * Filled lazily by loadChunk; each slot stays null until that chunk is first requested.
    */
   private ResourceReader[] chunks;
   private byte[] chunkFileIds;
   private Display display;
   public SoundClip audio;
   public MidiPlayer music;
   /**
    * Static, so shared by every instance; init allocates recordRows * recordColumns slots, indexed
    * as table * recordColumns + rank.
    */
   private static int[] recordScores;
   private static String[] recordNames;
   /**
    * recordColumns is the number of ranked entries per table and recordRows the number of tables;
    * recordTextLength is the fixed name width in bytes in the stored record.
    */
   private int recordColumns;
   private int recordTextLength;
   private String storeName;
   private int recordRows;
   private int settingCount;
   private int[] settings;
   /**
    * Set by hideNotify and cleared by the next paint, which restarts music and calls onResume; run
    * skips onUpdate while it is set.
    */
   protected boolean resumePending;

   /**
    * Prepares the empty caches and the CRC table; no resource is read until init.
    */
   protected GameScreen() {
      this.seed = (int)System.currentTimeMillis();
      this.keyRepeatAllowed = true;
      this.running = true;
      this.state = 0;
      this.resumePending = false;
      this.imageCount = 0;
      this.images = new Image[TABLE_SIZE];
      this.imageKeys = new String[TABLE_SIZE];
      this.tilesetCount = 0;
      this.tilesets = new SpriteRenderer[TABLE_SIZE];
      this.tilesetKeys = new String[TABLE_SIZE];
      this.crcTable = new int[TABLE_SIZE];

      // CRC-32 lookup table (reflected polynomial 0xEDB88320)
      for(int entry = 0; entry < TABLE_SIZE; ++entry) {
         int crc = entry;

         // Eight shifts per entry, one per bit, so each entry is the CRC of that single byte value
         // and crc32 can process a whole byte per lookup.
         for(int bit = 0; bit < 8; ++bit) {
            if((crc & 1) == 1) {
               crc = -306674912 ^ crc >>> 1;
            } else {
               crc >>>= 1;
            }
         }

         this.crcTable[entry] = crc;
      }

      // Sound objects stay null until a subclass assigns them; stopGame, hideNotify and paint
      // check for null before using them.
      this.audio = null;
      this.music = null;
      this.resetKeys();
   }

   /**
    * Little-endian 16-bit read; the short cast makes values above 32767 negative, so bytes 0xFF,
    * 0x80 give 0x80FF, which is -32513.
    */
   private short readShort(InputStream in) throws Exception {
      int value = in.read() & 255;
      value |= (in.read() & 255) << 8;
      return (short)value;
   }

   // Skips the whole count: a stream may skip fewer bytes a call
   private void skipBytes(InputStream in, long count) throws Exception {
      for(long left = count; left > 0L; left -= in.skip(left)) {
         ;
      }
   }

   /**
    * Little-endian unsigned 24-bit read, range 0..16777215; bytes 0x10, 0x27, 0x00 give 10000.
    */
   private int readInt24(InputStream in) throws Exception {
      int value = in.read() & 255;
      int part = in.read() & 255;
      value |= part << 8;
      part = in.read() & 255;
      value |= part << 16;
      return value;
   }

   // Reads a zero-terminated string whose characters are stored inverted (255 - c)
   private String readString(InputStream in) throws Exception {
      // For example, byte 190 becomes 'A', since 255 - 190 = 65.
      String result = "";
      char ch;

      do {
         ch = (char)in.read();
         if(ch != 0) {
            ch = (char)(255 - (ch & 255));
            result = result + ch;
         }
      } while(ch != 0);

      return result;
   }

   /**
    * Returns a value in 0..limit-1 for a positive limit; a limit of 0 returns 0 without advancing
    * the seed.
    */
   public int nextRandom(int limit) {
      if(limit == 0) {
         return 0;
      } else {
         // The step wraps in 32 bits; masking with 268435455 keeps the low 28 bits, so the value
         // is never negative before the modulo.
         this.seed *= 12345;
         this.seed += 1103515245;
         return (this.seed & 268435455) % limit;
      }
   }

   /**
    * Needs init to have stored the MIDlet.
    */
   public void exitApp() {
      this.midlet.notifyDestroyed();
   }

   public void vibrate() {
      // DeviceControl vibration at level 1 for 500 milliseconds.
      DeviceControl.startVibra(1, 500L);
   }

   /**
    * Reads the /b.vth index field by field in a fixed order, so every read below must match the
    * file layout exactly. Any exception skips the rest of the block, but setupGame and the scale
    * computation still run.
    */
   protected void init(start app) {
      this.midlet = app;
      this.version = app.getAppProperty("MIDlet-Version");

      try {
         InputStream in = this.getClass().getResourceAsStream("/b.vth");
         int value = 0;
         int pos = 0;
         int index = 0;
         // Palette table: per entry, a name and a 16-bit offset into /c.vth.
         this.paletteCount = this.readShort(in);
         this.paletteOffsets = new short[this.paletteCount];
         this.paletteNames = new String[this.paletteCount];

         for(index = 0; index < this.paletteCount; ++index) {
            this.paletteNames[index] = this.readString(in);
            this.paletteOffsets[index] = this.readShort(in);
         }

         // Image table: per entry, a name, a 24-bit offset and a one-byte file id.
         this.imageEntryCount = this.readShort(in);
         this.imageOffsets = new int[this.imageEntryCount];
         this.imageNames = new String[this.imageEntryCount];
         this.imageFileIds = new byte[this.imageEntryCount];

         for(index = 0; index < this.imageEntryCount; ++index) {
            this.imageNames[index] = this.readString(in);
            this.imageOffsets[index] = this.readInt24(in);
            this.imageFileIds[index] = (byte)(in.read() & 255);
         }

         this.clipData = null;
         // Clip table: per entry, a name and a 24-bit offset into /a.vth.
         this.clipCount = this.readShort(in);
         this.clipOffsets = new int[this.clipCount];
         this.clipNames = new String[this.clipCount];

         for(index = 0; index < this.clipCount; ++index) {
            this.clipNames[index] = this.readString(in);
            this.clipOffsets[index] = this.readInt24(in);
         }

         // Chunk table: per entry, a name, an offset and a file id; loadChunk opens each chunk
         // lazily.
         this.chunkCount = this.readShort(in);
         this.chunkOffsets = new int[this.chunkCount];
         this.chunkNames = new String[this.chunkCount];
         this.chunkFileIds = new byte[this.chunkCount];
         this.chunks = new ResourceReader[this.chunkCount];

         for(index = 0; index < this.chunkCount; ++index) {
            this.chunkNames[index] = this.readString(in);
            this.chunkOffsets[index] = this.readInt24(in);
            this.chunkFileIds[index] = (byte)(in.read() & 255);
            this.chunks[index] = null;
         }

         // Code 0 gives 96x65, 1 gives 128x128 and 2 gives 176x208. Any other code leaves
         // scaleWidth and scaleHeight unset, and the divisions at the end of init need them
         // nonzero.
         index = in.read() & 255;
         switch(index) {
         case 0:
            this.scaleWidth = 96;
            this.scaleHeight = 65;
            break;
         case 1:
            this.scaleWidth = 128;
            this.scaleHeight = 128;
            break;
         case 2:
            this.scaleWidth = 176;
            this.scaleHeight = 208;
         }

         this.recordColumns = in.read() & 255;
         this.recordTextLength = in.read() & 255;
         this.storeName = this.readString(in);
         // Cast through byte, so a row count above 127 reads as negative.
         this.recordRows = (byte)(in.read() & 255);
         this.settingCount = this.readShort(in);
         this.settings = new int[this.settingCount];
         this.screenW = this.readShort(in);
         this.screenH = this.readShort(in);
         // Integer division, so a rate of 30 gives 33 ms.
         this.frameDelay = 1000 / (in.read() & 255);
         this.startName = this.readString(in);
         this.gotoName = this.readString(in);
         this.helpName = this.readString(in);
         in.close();
         if(this.clipCount > 0) {
            // Clip offsets become relative to the first clip; the total spans all length-prefixed clips
            value = this.clipOffsets[0];
            InputStream clipStream = this.getClass().getResourceAsStream("/a.vth");
            // The loop reads the clip lengths back to back from here, so it relies on the clips
            // being stored one after another in table order.
            this.skipBytes(clipStream, value);
            pos = 0;

            for(index = 0; index < this.clipCount; ++index) {
               int length = this.readInt24(clipStream);
               // With a first clip at 100 of length 7 and a second of length 5, the offsets become
               // 0 and 10, and pos ends at 18.
               pos += length + 3;
               this.clipOffsets[index] -= value;
               this.skipBytes(clipStream, length);
            }

            clipStream.close();
            // Built from the first clip's offset plus 3, which skips its length prefix, and the
            // pos total.
            this.clipData = new ResourceReader("a", value + 3, pos);
         }

         recordScores = new int[this.recordRows * this.recordColumns];
         recordNames = new String[this.recordRows * this.recordColumns];
         // Opening with true creates the store on first run.
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if(store.getNumRecords() == 0) {
            // One record holds everything: per entry a 4-byte score plus recordTextLength name
            // bytes, then 4 bytes per setting. For 5 ranks, 2 tables, 8-byte names and 3 settings
            // this is 5*2*12 + 12 = 132 bytes.
            value = this.recordColumns * this.recordRows * (4 + this.recordTextLength) + this.settingCount * 4;
            byte[] blank = new byte[value];

            for(index = 0; index < value; ++index) {
               blank[index] = 0;
            }

            // This first record in a new store gets id 1, which later runs read with getRecord(1).
            store.addRecord(blank, 0, value);

            for(index = 0; index < this.recordColumns * this.recordRows; ++index) {
               recordScores[index] = 0;
               recordNames[index] = "";
            }

            for(index = 0; index < this.settingCount; ++index) {
               this.settings[index] = 0;
            }
         } else {
            pos = 0;
            byte[] record = store.getRecord(1);

            for(index = 0; index < this.recordColumns * this.recordRows; ++index) {
               // Scores and settings are little-endian 32-bit, matching the order saveRecords
               // writes.
               value = record[pos++] & 255;
               value |= (record[pos++] & 255) << 8;
               value |= (record[pos++] & 255) << 16;
               value |= (record[pos++] & 255) << 24;
               recordScores[index] = value;
               String name = "";

               for(int charIndex = 0; charIndex < this.recordTextLength; ++charIndex) {
                  byte ch = record[pos++];
                  // Zero bytes pad short names and are dropped here.
                  if(ch != 0) {
                     name = name + (char)ch;
                  }
               }

               recordNames[index] = name;
            }

            for(index = 0; index < this.settingCount; ++index) {
               value = record[pos++] & 255;
               value |= (record[pos++] & 255) << 8;
               value |= (record[pos++] & 255) << 16;
               value |= (record[pos++] & 255) << 24;
               this.settings[index] = value;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      // Runs even if reading failed, so a subclass sees whatever fields were set before the
      // failure.
      this.setupGame();
      // Shifting left by 12 before dividing keeps 12 fractional bits in the ratio.
      this.scaleX = (this.screenW << 12) / this.scaleWidth;
      this.scaleY = (this.screenH << 12) / this.scaleHeight;
      // Starts frame timing, so the first run call measures from here.
      this.lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Mirrors x across the screen only when the anchor bits other than the low two equal exactly 8;
    * x 10 and width 20 on a 176-wide screen give 146.
    */
   public int flipX(int x, int width, int anchor) {
      if((anchor & 252) == 8) {
         x = this.screenW - x - width;
      }

      return x;
   }

   /**
    * Mirrors y only when the low two anchor bits equal 2; any other anchor returns y unchanged.
    */
   public int flipY(int y, int height, int anchor) {
      if((anchor & 3) == 2) {
         y = this.screenH - y - height;
      }

      return y;
   }

   /**
    * Called from the constructor, so every flag starts released.
    */
   public void resetKeys() {
      this.keyDown = false;
      this.softLeftDown = false;
      this.softRightDown = false;
      this.leftDown = false;
      this.rightDown = false;
      this.upDown = false;
      this.downDown = false;
      this.fireDown = false;
      this.hashDown = false;
      this.starDown = false;
      this.key0Down = false;
      this.key1Down = false;
      this.key2Down = false;
      this.key3Down = false;
      this.key4Down = false;
      this.key5Down = false;
      this.key6Down = false;
      this.key7Down = false;
      this.key8Down = false;
      this.key9Down = false;
   }

   /**
    * These factories only pass this screen to the MidiPlayer and SoundClip constructors; they do
    * not store the result in music or audio.
    */
   public MidiPlayer loadMusic(String name) {
      return new MidiPlayer(this, name);
   }

   public SoundClip loadSound(String name, int type) {
      return new SoundClip(this, name, type);
   }

   public SoundClip createSound(byte[] data) {
      return new SoundClip(this, data);
   }

   // Sine of an angle in degrees, scaled by 256, from a fixed-point Taylor series
   public static int sin(int degrees) {
      // Java's % keeps the sign, so negative degrees stay negative here and skip the folding
      // below.
      int angle = degrees % 360;
      int reduced = angle;
      int offset = 0;
      // Folds the angle into 0..90 by symmetry: 90..179 becomes 180-a, 180..269 becomes a-180 and
      // 270..359 becomes 360-a, and the sign is applied on return.
      if(reduced >= 90) {
         if(reduced < 180) {
            reduced = -reduced;
            offset = 180;
         } else if(reduced < 270) {
            offset = -180;
         } else {
            reduced = -reduced;
            offset = 360;
         }
      }

      reduced += offset;
      reduced *= 71;
      // Each term multiplies by x squared and shifts out 12 bits, giving x^3, x^5 and x^7 in the
      // same fixed point.
      int square = reduced * reduced >> 12;
      int sum = reduced;
      int term = reduced * square >> 12;
      sum -= term / 6;
      term = term * square >> 12;
      sum += term / 121;
      term = term * square >> 12;
      sum -= term / 5040;
      sum >>= 4;
      // Trace for 90 degrees: reduced is 6390, the sum ends at 4093, and 4093 >> 4 gives 255.
      return angle < 180?sum:-sum;
   }

   // Integer square root, rounded up when the remainder exceeds the root
   public static int sqrt(int value) {
      int root = 0;
      int bit = 65536;

      do {
         int trial = root + bit;
         root >>= 1;
         if(trial <= value) {
            value -= trial;
            root += bit;
         }

         bit >>= 2;
      } while(bit != 0);

      if(root < value) {
         ++root;
      }

      return root;
   }

   /**
    * Linear search by exact name; returns null if the name is absent. The first request creates a
    * reader for file e<id> at the chunk offset, caches it and returns that instance; later
    * requests return a new ResourceReader built from the cached one.
    */
   public ResourceReader loadChunk(String name) {
      int offset = 0;

      int index;
      for(index = 0; index < this.chunkCount && name.compareTo(this.chunkNames[index]) != 0; ++index) {
         ;
      }

      if(index == this.chunkCount) {
         return null;
      } else if(this.chunks[index] != null) {
         return new ResourceReader(this.chunks[index]);
      } else {
         this.chunks[index] = new ResourceReader("e" + this.chunkFileIds[index], this.chunkOffsets[index], 0);
         return this.chunks[index];
      }
   }

   /**
    * Every layer shares clipData, which stays null when /b.vth lists no clips.
    */
   public Sprite createLayer(String name, int x, int y, int width, int height, int frame) {
      return new Sprite(this, this.clipData, name, x, y, width, height, frame);
   }

   /**
    * A key match returns the cached renderer whatever width, height or transparency is asked for.
    * Once all 256 slots are used, a new renderer is still returned but not cached.
    */
   public SpriteRenderer createTileset(int width, int height, boolean transparent, String key) {
      SpriteRenderer result = null;

      for(int index = 0; index < this.tilesetCount; ++index) {
         if(key.compareTo(this.tilesetKeys[index]) == 0) {
            return this.tilesets[index];
         }
      }

      result = new SpriteRenderer(this, width, height, transparent);
      if(this.tilesetCount < TABLE_SIZE) {
         this.tilesetKeys[this.tilesetCount] = key;
         this.tilesets[this.tilesetCount] = result;
         ++this.tilesetCount;
      }

      return result;
   }

   /**
    * Builds a renderer over base's pixel data with colours from the named palette. Returns null
    * when the palette name is unknown or reading fails, and the result is not cached.
    */
   public SpriteRenderer recolorTileset(SpriteRenderer base, String paletteName) {
      SpriteRenderer result = null;
      int index = 0;

      int paletteIndex;
      for(paletteIndex = 0; paletteIndex < this.paletteCount && paletteName.compareTo(this.paletteNames[paletteIndex]) != 0; ++paletteIndex) {
         ;
      }

      if(paletteIndex == this.paletteCount) {
         return null;
      } else {
         try {
            InputStream in = this.getClass().getResourceAsStream("/c.vth");
            this.skipBytes(in, this.paletteOffsets[paletteIndex] & 0xffff);
            short[] colors = new short[base.colorCount];
            index = 0;

            // Convert 15-bit palette entries to opaque 4444 colours; entry 0 is transparent when flagged
            while(index < base.colorCount) {
               short color = this.readShort(in);
               // For example, 0x7FFF gives 15 in each field, so packed becomes 0xFFFF; for a
               // transparent entry 0, the mask 4095 then clears the top four bits.
               byte red = (byte)((color & 31) >> 1);
               byte green = (byte)((color >> 5 & 31) >> 1);
               byte blue = (byte)((color >> 10 & 31) >> 1);
               short packed = (short)(61440 | blue);
               packed = (short)(packed | green << 4);
               packed = (short)(packed | red << 8);
               if(index == 0 && base.transparent) {
                  packed = (short)(packed & 4095);
               }

               colors[index] = packed;
               ++index;
            }

            in.close();
            result = new SpriteRenderer(this, base.pixels, colors, base.width, base.height, base.transparent, base.colorCount);
         } catch (Exception e) {
            ;
         }

         return result;
      }
   }

   /**
    * Uses the same name for image and palette, so the cache key is name_name.
    */
   public SpriteRenderer getTileset(String name) {
      return this.loadTileset(name, name);
   }

   /**
    * The cache is checked before the tables, so a key loaded once keeps its renderer, or null
    * after a failed load, for the life of the screen.
    */
   public SpriteRenderer loadTileset(String imageName, String paletteName) {
      String key = imageName + "_" + paletteName;
      SpriteRenderer result = null;
      int paletteIndex = 0;
      int rowStart = 0;

      int imageIndex;
      for(imageIndex = 0; imageIndex < this.tilesetCount; ++imageIndex) {
         if(key.compareTo(this.tilesetKeys[imageIndex]) == 0) {
            return this.tilesets[imageIndex];
         }
      }

      for(imageIndex = 0; imageIndex < this.imageEntryCount && imageName.compareTo(this.imageNames[imageIndex]) != 0; ++imageIndex) {
         ;
      }

      // An unknown image or palette name returns null without touching the cache.
      if(imageIndex == this.imageEntryCount) {
         return null;
      } else {
         for(paletteIndex = 0; paletteIndex < this.paletteCount && paletteName.compareTo(this.paletteNames[paletteIndex]) != 0; ++paletteIndex) {
            ;
         }

         if(paletteIndex == this.paletteCount) {
            return null;
         } else {
            try {
               InputStream in = this.getClass().getResourceAsStream("/d" + this.imageFileIds[imageIndex] + ".vth");
               this.skipBytes(in, this.imageOffsets[imageIndex]);
               // Header: 16-bit width and height, one ignored byte, the colour count minus one,
               // then a transparency flag that is on when equal to 1.
               short width = this.readShort(in);
               short height = this.readShort(in);
               in.read();
               int colorCount = in.read();
               boolean transparent = false;
               if(in.read() == 1) {
                  transparent = true;
               }

               // The stored count is one less than the number of colours, so 0 means one colour
               // and 255 means 256.
               ++colorCount;
               byte[] pixels = new byte[width * height];
               int run = -1;
               byte value = 0;
               rowStart = 0;

               // Run-length encoded pixels: (count, value) pairs
               for(int row = 0; row < height; ++row) {
                  rowStart = row * width;

                  for(int column = 0; column < width; ++column) {
                     // Runs carry over row ends, since run is not reset per row. A pair (3, 7)
                     // fills three pixels with 7; a count of 0 still writes one pixel, because run
                     // drops to -1 and the next pixel reads a new pair.
                     if(run <= 0) {
                        run = in.read() & 255;
                        value = (byte)(in.read() & 255);
                     }

                     --run;
                     pixels[column + rowStart] = value;
                  }
               }

               in.close();
               in = this.getClass().getResourceAsStream("/c.vth");
               this.skipBytes(in, this.paletteOffsets[paletteIndex] & 0xffff);
               short[] colors = new short[colorCount];
               int index = 0;

               // Same conversion as recolorTileset, reading colorCount entries from the palette.
               while(index < colorCount) {
                  short color = this.readShort(in);
                  byte red = (byte)((color & 31) >> 1);
                  byte green = (byte)((color >> 5 & 31) >> 1);
                  byte blue = (byte)((color >> 10 & 31) >> 1);
                  short packed = (short)(61440 | blue);
                  packed = (short)(packed | green << 4);
                  packed = (short)(packed | red << 8);
                  if(index == 0 && transparent) {
                     packed = (short)(packed & 4095);
                  }

                  colors[index] = packed;
                  ++index;
               }

               in.close();
               result = new SpriteRenderer(this, pixels, colors, width, height, transparent, colorCount);
            } catch (Exception e) {
               ;
            }

            // Null results are cached too, so a failed load is not retried for this key.
            if(this.tilesetCount < TABLE_SIZE) {
               this.tilesetKeys[this.tilesetCount] = key;
               this.tilesets[this.tilesetCount] = result;
               ++this.tilesetCount;
            }

            return result;
         }
      }
   }

   /**
    * Decodes a named chunk as an encoded image with Image.createImage. Its key name_name is the
    * one loadImage(name) also uses, so whichever loader runs first for a name fills the shared
    * slot. A missing chunk makes loadChunk return null, the exception is caught and null is
    * cached.
    */
   public Image loadCachedImage(String name) {
      Image result = null;
      String key = name + "_" + name;

      for(int index = 0; index < this.imageCount; ++index) {
         if(key.compareTo(this.imageKeys[index]) == 0) {
            return this.images[index];
         }
      }

      try {
         ResourceReader reader = this.loadChunk(name);
         result = Image.createImage(reader.data, 0, reader.getLength());
      } catch (Exception e) {
         ;
      }

      if(this.imageCount < TABLE_SIZE) {
         this.imageKeys[this.imageCount] = key;
         this.images[this.imageCount] = result;
         ++this.imageCount;
      }

      return result;
   }

   /**
    * Returns a mutable off-screen image for the key; a hit returns the existing image even if
    * width or height differ.
    */
   public Image createImage(int width, int height, String key) {
      for(int index = 0; index < this.imageCount; ++index) {
         if(key.compareTo(this.imageKeys[index]) == 0) {
            return this.images[index];
         }
      }

      Image result = Image.createImage(width, height);
      if(this.imageCount < TABLE_SIZE) {
         this.imageKeys[this.imageCount] = key;
         this.images[this.imageCount] = result;
         ++this.imageCount;
      }

      return result;
   }

   public Image loadImage(String name) {
      return this.decodeImage(name, name, 0, null);
   }

   public Image loadImageVariant(String imageName, String paletteName) {
      return this.decodeImage(imageName, paletteName, 0, null);
   }

   /**
    * Uses colours given as RGB byte triples instead of a palette from /c.vth; paletteName is null,
    * so the cache key ends in _null.
    */
   public Image loadImageFromBytes(String imageName, int colorCount, byte[] colors) {
      return this.decodeImage(imageName, null, colorCount, colors);
   }

   /**
    * Turns a packed image entry into an indexed PNG in memory and hands it to Image.createImage.
    * The palette comes from /c.vth by name when colorCount is 0, otherwise from the colors
    * triples.
    */
   private Image decodeImage(String imageName, String paletteName, int colorCount, byte[] colors) {
      Image result = null;
      int imageIndex = 0;
      int paletteIndex = 0;
      String key = imageName + "_" + paletteName;

      for(int index = 0; index < this.imageCount; ++index) {
         if(key.compareTo(this.imageKeys[index]) == 0) {
            return this.images[index];
         }
      }

      for(imageIndex = 0; imageIndex < this.imageEntryCount && imageName.compareTo(this.imageNames[imageIndex]) != 0; ++imageIndex) {
         ;
      }

      if(imageIndex == this.imageEntryCount) {
         return null;
      } else {
         if(colorCount == 0) {
            for(paletteIndex = 0; paletteIndex < this.paletteCount && paletteName.compareTo(this.paletteNames[paletteIndex]) != 0; ++paletteIndex) {
               ;
            }

            if(paletteIndex == this.paletteCount) {
               return null;
            }
         }

         try {
            InputStream in = this.getClass().getResourceAsStream("/d" + this.imageFileIds[imageIndex] + ".vth");
            this.skipBytes(in, this.imageOffsets[imageIndex]);
            short width = this.readShort(in);
            short height = this.readShort(in);
            // The 10-byte header holds width and height (16 bits each), bit depth, palette size
            // minus one, a transparency flag and a 24-bit data length; the second pass skips
            // exactly these 10 bytes.
            int bitDepth = in.read();
            int paletteSize = in.read();
            int transparency = in.read();
            // dataLength counts the compressed bytes plus the 4-byte CRC that follows them, which
            // is why the IDAT length written below is dataLength - 4.
            int dataLength = this.readInt24(in);
            ++paletteSize;
            in.close();
            byte[] palette = new byte[paletteSize * 3];
            int pos;
            if(colorCount == 0) {
               in = this.getClass().getResourceAsStream("/c.vth");
               this.skipBytes(in, this.paletteOffsets[paletteIndex] & 0xffff);
               pos = 0;

               while(pos < paletteSize * 3) {
                  short color = this.readShort(in);
                  // Each 5-bit field shifted left by 3 lands in 0..248; 31 becomes 248.
                  byte blue = (byte)((color >> 10 & 31) << 3);
                  byte green = (byte)((color >> 5 & 31) << 3);
                  byte red = (byte)((color & 31) << 3);
                  palette[pos++] = red;
                  palette[pos++] = green;
                  palette[pos++] = blue;
               }

               in.close();
            } else {
               pos = 0;

               while(pos < paletteSize * 3) {
                  byte blue = 0;
                  byte green = 0;
                  byte red = 0;
                  // Entries past colorCount are padded with black, so paletteSize 4 with
                  // colorCount 2 gives the two given colours followed by two black ones.
                  if(pos < colorCount * 3) {
                     red = colors[pos];
                     green = colors[pos + 1];
                     blue = colors[pos + 2];
                  }

                  palette[pos++] = red;
                  palette[pos++] = green;
                  palette[pos++] = blue;
               }
            }

            pos = 8;
            int paletteBytes = paletteSize * 3;
            // The fixed bytes are 8 for the signature, 25 for IHDR, 12 around PLTE, 8 for the IDAT
            // length and type (its CRC is inside dataLength) and 12 for IEND, 65 in total.
            int size = 65 + paletteBytes + dataLength;
            if(transparency != 0) {
               size += 13;
            }

            // Rebuild a PNG file: signature, IHDR, PLTE, optional tRNS, IDAT from the resource, IEND
            in = this.getClass().getResourceAsStream("/d" + this.imageFileIds[imageIndex] + ".vth");
            this.skipBytes(in, this.imageOffsets[imageIndex] + 10);
            byte[] png = new byte[size];
            int out = 0;
            png[out++] = -119;
            png[out++] = 80;
            png[out++] = 78;
            png[out++] = 71;
            png[out++] = 13;
            png[out++] = 10;
            png[out++] = 26;
            png[out++] = 10;
            // IHDR: data length 13 and the type, then big-endian width and height.
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 13;
            png[out++] = 73;
            png[out++] = 72;
            png[out++] = 68;
            png[out++] = 82;
            png[out++] = (byte)(width >> 24 & 255);
            png[out++] = (byte)(width >> 16 & 255);
            png[out++] = (byte)(width >> 8 & 255);
            png[out++] = (byte)(width & 255);
            png[out++] = (byte)(height >> 24 & 255);
            png[out++] = (byte)(height >> 16 & 255);
            png[out++] = (byte)(height >> 8 & 255);
            png[out++] = (byte)(height & 255);
            png[out++] = (byte)bitDepth;
            // Colour type 3 (indexed palette), then compression, filter and interlace methods all
            // 0.
            png[out++] = 3;
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 0;
            // The CRC covers the 4-byte type plus 13 data bytes starting at offset 12, after the
            // signature and the length field.
            int crc = this.crc32(png, 12, 17);
            png[out++] = (byte)(crc >> 24 & 255);
            png[out++] = (byte)(crc >> 16 & 255);
            png[out++] = (byte)(crc >> 8 & 255);
            png[out++] = (byte)(crc & 255);
            png[out++] = (byte)(paletteBytes >> 24 & 255);
            png[out++] = (byte)(paletteBytes >> 16 & 255);
            png[out++] = (byte)(paletteBytes >> 8 & 255);
            png[out++] = (byte)(paletteBytes & 255);
            int plteStart = out;
            png[out++] = 80;
            png[out++] = 76;
            png[out++] = 84;
            png[out++] = 69;

            for(pos = 0; pos < paletteSize * 3; ++pos) {
               png[out++] = palette[pos];
            }

            // The PLTE CRC covers its type and palette bytes, not its length field.
            crc = this.crc32(png, plteStart, paletteBytes + 4);
            png[out++] = (byte)(crc >> 24 & 255);
            png[out++] = (byte)(crc >> 16 & 255);
            png[out++] = (byte)(crc >> 8 & 255);
            png[out++] = (byte)(crc & 255);
            // A one-byte tRNS chunk giving palette index 0 alpha 0, with its CRC precomputed; its
            // 13 bytes match the size increase above.
            if(transparency == 1) {
               png[out++] = 0;
               png[out++] = 0;
               png[out++] = 0;
               png[out++] = 1;
               png[out++] = 116;
               png[out++] = 82;
               png[out++] = 78;
               png[out++] = 83;
               png[out++] = 0;
               png[out++] = 64;
               png[out++] = -26;
               png[out++] = -40;
               png[out++] = 102;
            }

            png[out++] = (byte)(dataLength - 4 >> 24 & 255);
            png[out++] = (byte)(dataLength - 4 >> 16 & 255);
            png[out++] = (byte)(dataLength - 4 >> 8 & 255);
            png[out++] = (byte)(dataLength - 4 & 255);
            png[out++] = 73;
            png[out++] = 68;
            png[out++] = 65;
            png[out++] = 84;

            // Copies the compressed data and its CRC straight from the resource.
            for(pos = 0; pos < dataLength; ++pos) {
               png[out++] = (byte)(in.read() & 255);
            }

            in.close();
            // Empty IEND chunk with its constant CRC.
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 0;
            png[out++] = 73;
            png[out++] = 69;
            png[out++] = 78;
            png[out++] = 68;
            png[out++] = -82;
            png[out++] = 66;
            png[out++] = 96;
            png[out++] = -126;
            result = Image.createImage(png, 0, out);
         } catch (Exception e) {
            ;
         }

         // Cached even when null, so a failed decode is not retried for this key.
         if(this.imageCount < TABLE_SIZE) {
            this.imageKeys[this.imageCount] = key;
            this.images[this.imageCount] = result;
            ++this.imageCount;
         }

         return result;
      }
   }

   /**
    * Called at the end of init, before scaleX and scaleY are computed.
    */
   public abstract void setupGame();

   public abstract void onTick(int newState);

   /**
    * paint calls onResume after a hide; hideNotify calls onPause first.
    */
   public abstract void onResume();

   public abstract void onPause();

   /**
    * Called once per frame by run, unless running is false or a resume is pending.
    */
   public abstract void onUpdate();

   /**
    * Called from paint with the clip set to the full screen, and only while running is true.
    */
   public abstract void render(Graphics g);

   /**
    * Hook called last by stopGame.
    */
   public void onDestroy() {
   }

   public void onStart(MIDlet app) {
   }

   /**
    * Resets the clip to the whole screen first, so a clip left by earlier drawing does not cut the
    * triangle; DirectGraphics takes the colour as an argument rather than using the Graphics
    * colour.
    */
   public void fillTriangle2(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
      g.setClip(0, 0, this.screenW, this.screenH);
      DirectUtils.getDirectGraphics(g).fillTriangle(x1, y1, x2, y2, x3, y3, color);
   }

   /**
    * Synchronized with run and paint, so key flags change between those calls, not during an
    * update. With repeats off, a new press is ignored while keyDown is still set, and any release
    * clears it.
    */
   protected synchronized void keyPressed(int keyCode) {
      if(!this.keyDown || this.keyRepeatAllowed) {
         this.setKeyState(keyCode, true);
      }

   }

   protected synchronized void keyReleased(int keyCode) {
      this.setKeyState(keyCode, false);
   }

   private void setKeyState(int keyCode, boolean pressed) {
      int action = 0;

      try {
         // getGameAction may throw for a code it does not know; action then stays 0, which matches
         // none of UP, LEFT, DOWN, RIGHT or FIRE.
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
         ;
      }

      this.keyDown = pressed;
      // -6 and -7 are the codes FullCanvas gives the left and right soft keys.
      if(keyCode == -6) {
         this.softLeftDown = pressed;
      }

      if(keyCode == -7) {
         this.softRightDown = pressed;
      }

      // The checks are independent, so one key can set both a direction flag and a digit flag when
      // the device maps that digit to a game action.
      if(action == UP) {
         this.upDown = pressed;
      }

      if(action == LEFT) {
         this.leftDown = pressed;
      }

      if(action == DOWN) {
         this.downDown = pressed;
      }

      if(action == RIGHT) {
         this.rightDown = pressed;
      }

      if(action == FIRE) {
         this.fireDown = pressed;
      }

      if(keyCode == KEY_NUM0) {
         this.key0Down = pressed;
      }

      if(keyCode == KEY_NUM1) {
         this.key1Down = pressed;
      }

      if(keyCode == KEY_NUM2) {
         this.key2Down = pressed;
      }

      if(keyCode == KEY_NUM3) {
         this.key3Down = pressed;
      }

      if(keyCode == KEY_NUM4) {
         this.key4Down = pressed;
      }

      if(keyCode == KEY_NUM5) {
         this.key5Down = pressed;
      }

      if(keyCode == KEY_NUM6) {
         this.key6Down = pressed;
      }

      if(keyCode == KEY_NUM7) {
         this.key7Down = pressed;
      }

      if(keyCode == KEY_NUM8) {
         this.key8Down = pressed;
      }

      if(keyCode == KEY_NUM9) {
         this.key9Down = pressed;
      }

      if(keyCode == KEY_STAR) {
         this.starDown = pressed;
      }

      if(keyCode == KEY_POUND) {
         this.hashDown = pressed;
      }

   }

   /**
    * Stops both sounds, drops the thread reference, then calls the onDestroy hook.
    */
   protected void stopGame() {
      if(this.music != null) {
         this.music.stop();
      }

      if(this.audio != null) {
         this.audio.stop();
      }

      this.thread = null;
      this.onDestroy();
   }

   /**
    * Needs init to have stored the MIDlet. The new thread runs run once; from then on each frame
    * is queued through callSerially on the display.
    */
   protected void startGame() {
      this.display = Display.getDisplay(this.midlet);
      this.display.setCurrent(this);
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Called when the canvas leaves the screen. Music is closed rather than stopped, and paint
    * restarts it later; resumePending holds updates off until then.
    */
   protected void hideNotify() {
      this.onPause();
      if(this.music != null) {
         this.music.close();
      }

      if(this.audio != null) {
         this.audio.stop();
      }

      this.resumePending = true;
   }

   /**
    * One frame per call: wait out the rest of frameDelay, update, request a repaint, then queue
    * itself again with callSerially so the next frame follows the pending paint.
    */
   public synchronized void run() {
      long now = System.currentTimeMillis();
      long elapsed = now - this.lastFrameTime;
      // With frameDelay 50, 42 ms elapsed sleeps 8; 48 elapsed would give 2, which is raised to
      // the 5 ms floor; 50 or more does not sleep.
      if(elapsed < this.frameDelay) {
         elapsed = this.frameDelay - elapsed;
         if(elapsed < 5L) {
            elapsed = 5L;
         }

         try {
            Thread.sleep(elapsed);
         } catch (InterruptedException e) {
            ;
         }
      }

      // Taken after sleeping, so the next frame measures from this point.
      this.lastFrameTime = System.currentTimeMillis();
      Thread.yield();
      if(this.running && !this.resumePending) {
         this.onUpdate();
      }

      this.repaint();
      this.display.callSerially(this);
   }

   /**
    * Resume handling runs after render, so the first frame painted after a hide is drawn before
    * onResume.
    */
   protected synchronized void paint(Graphics g) {
      if(this.running) {
         g.setClip(0, 0, this.screenW, this.screenH);
         this.render(g);
      }

      if(this.resumePending) {
         this.resumePending = false;
         if(this.music != null) {
            this.music.restart();
         }

         this.onResume();
      }

   }

   /**
    * rank counts from 0 at the top of the table.
    */
   public int getScore(int rank, int table) {
      return recordScores[table * this.recordColumns + rank];
   }

   public String getName(int rank, int table) {
      return recordNames[table * this.recordColumns + rank];
   }

   /**
    * Tables are kept highest first. rank stops at the first entry not greater than score, so a tie
    * lands above the existing equal score; lower entries shift down one and the last drops off.
    * Returns -1 when the score is below every entry. For [50, 40, 30], inserting 40 gives rank 1
    * and [50, 40, 40]. Changes stay in memory until saveRecords.
    */
   public int insertScore(int score, String name, int table) {
      int rank = 0;
      int base = table * this.recordColumns;

      while(rank < this.recordColumns && recordScores[base + rank] > score) {
         ++rank;
      }

      if(rank == this.recordColumns) {
         return -1;
      } else {
         for(int index = this.recordColumns - 1; index > rank; --index) {
            recordScores[base + index] = recordScores[base + index - 1];
            recordNames[base + index] = recordNames[base + index - 1];
         }

         recordScores[base + rank] = score;
         // Names longer than the stored width are cut so they fit the record.
         if(name.length() > this.recordTextLength) {
            recordNames[base + rank] = name.substring(0, this.recordTextLength);
         } else {
            recordNames[base + rank] = name;
         }

         return rank;
      }
   }

   /**
    * A table of -1 clears every table, and any other value clears that one table; only memory
    * changes until saveRecords.
    */
   public void clearRecords(int table) {
      if(table == -1) {
         for(int index = 0; index < this.recordColumns * this.recordRows; ++index) {
            recordScores[index] = 0;
            recordNames[index] = "";
         }

      } else {
         int base = table * this.recordColumns;

         for(int index = 0; index < this.recordColumns; ++index) {
            recordScores[index + base] = 0;
            recordNames[index + base] = "";
         }

      }
   }

   /**
    * The index must be below the setting count read from /b.vth; values persist only through
    * saveRecords.
    */
   public int getSetting(int index) {
      return this.settings[index];
   }

   public void setSetting(int index, int value) {
      this.settings[index] = value;
   }

   /**
    * Writes scores, names and settings as one record in the layout init reads. The store is
    * deleted and recreated so the new record again has id 1, which init reads with getRecord(1).
    */
   public void saveRecords() {
      try {
         int entrySize = 4 + this.recordTextLength;
         int size = this.recordColumns * this.recordRows * entrySize + this.settingCount * 4;
         byte[] data = new byte[size];
         int pos = 0;

         for(int index = 0; index < this.recordColumns * this.recordRows; ++index) {
            data[pos++] = (byte)(recordScores[index] & 255);
            data[pos++] = (byte)(recordScores[index] >> 8 & 255);
            data[pos++] = (byte)(recordScores[index] >> 16 & 255);
            data[pos++] = (byte)(recordScores[index] >> 24 & 255);

            for(int charIndex = 0; charIndex < this.recordTextLength; ++charIndex) {
               if(charIndex < recordNames[index].length()) {
                  // Each char is written as its low byte, padded with zeros up to
                  // recordTextLength.
                  data[pos++] = (byte)recordNames[index].charAt(charIndex);
               } else {
                  data[pos++] = 0;
               }
            }
         }

         for(int index = 0; index < this.settingCount; ++index) {
            data[pos++] = (byte)(this.settings[index] & 255);
            data[pos++] = (byte)(this.settings[index] >> 8 & 255);
            data[pos++] = (byte)(this.settings[index] >> 16 & 255);
            data[pos++] = (byte)(this.settings[index] >> 24 & 255);
         }

         RecordStore.deleteRecordStore(this.storeName);
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         store.addRecord(data, 0, size);
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   // CRC-32 over a byte range, as used for PNG chunks
   private int crc32(byte[] data, int offset, int length) {
      // Starts from all ones and inverts at the end, as the CRC-32 used by PNG requires.
      int crc = -1;

      for(int index = offset; index < offset + length; ++index) {
         // data[index] is sign-extended, but the mask after the XOR keeps only the low byte, so
         // negative bytes still index the table correctly.
         crc = this.crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8;
      }

      crc = ~crc;
      return crc;
   }
}
