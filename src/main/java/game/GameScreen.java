package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  private static int[] crc_table;
  private static int crc_value;
  private static int png_pos;
  private static int png_size;
  private static byte[] PNG_CHUNK_IHDR = "IHDR".getBytes();
  private static byte[] PNG_CHUNK_PLTE = "PLTE".getBytes();
  private static byte[] PNG_CHUNK_TRNS = "tRNS".getBytes();
  private static byte[] PNG_CHUNK_IEND = "IEND".getBytes();
  private static byte[] PNG_CHUNK_IDAT = "IDAT".getBytes();
  private static short[][] tile_colors;
  private static boolean color_init_ok = false;
  private static byte[] outputBuffer = new byte[4096];
  private static byte[] deflateBuffer = new byte[15967];
  private static int palette_index;
  private static boolean image_rotated;
  private static int m_width;
  private static int m_height;
  private static byte[] pixelBackup = new byte[15967];
  private static int pixel_offset;
  private static Image[] spriteImages = new Image[68];
  private static int[] frameCodes = new int[68];
  private static int backup_offset;
  private static boolean[] media_is_loaded;
  private static int current_sound;
  private static byte[][] mediaOrgInit;
  private static PlayerListener playerListener = new SoundListener();
  private static Player media_musicplayer;
  private static VolumeControl media_volumecontrol;
  private static boolean media_worktable_ok = false;
  private static Font font_large = Font.getFont(64, 1, 16);
  private static Font font_large2 = Font.getFont(64, 1, 16);
  private static Font font_large3 = Font.getFont(64, 1, 16);
  private static Font font_small = Font.getFont(0, 0, 8);
  private static int outline_color;
  private static int cached_font_style = -1;
  private static int cached_font_set = -1;
  private static Graphics cached_graphics = null;
  private static int view_x = 0;
  private static int view_y = 0;
  private static int view_width = 240;
  private static int view_height = 298;
  private static int font_set;
  private static int work1;
  private static int work2;
  private static int work3;
  private static boolean flag1;
  private static int work4;
  private static boolean flag2;
  private static int work5;
  private static int work6;
  private static int work7;
  private static int work8;
  private static int work9;
  private static int[] table1 = new int[4];
  private static byte[] settings;
  private static byte[] resource_types;
  private static short[] resource_index;
  private static int[] resource_info;
  private static boolean flag3;
  private static boolean flag4;
  private static byte work_byte;
  private static boolean flag5;
  private static int work10;
  private static int work11;
  private static int work12;
  private static int work13;
  private static int work14;
  private static boolean flag6;
  private static DataInputStream resource_stream;
  private static String[] texts = new String[65];
  private static boolean flag7 = false;
  private static boolean flag8;
  private static int work15;
  private static int[] table2 = new int[20];
  private static boolean[] table3 = new boolean[304];
  private static boolean[] table4 = new boolean[20];
  private static int work16 = 0;
  private static boolean flag9;
  private static Graphics g;
  private static boolean flag10 = false;
  private static boolean flag11;
  private static ByteArrayOutputStream save_bytes_out;
  private static DataOutputStream save_out;
  private static ByteArrayInputStream save_bytes_in;
  private static DataInputStream save_in;
  private static boolean flag12;
  private static boolean flag13;
  private static boolean flag14;
  public static boolean flag15;
  private static boolean flag16;
  private static boolean flag17;
  private static Session session;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int work17;
  private static Object lock = new Object();
  private static boolean flag18;
  private static boolean flag19;
  private static boolean flag20;
  private static boolean flag21;
  private static boolean flag22;
  private static boolean flag23;
  private static int work18;
  private static String text1;
  private static int[] table5 = new int[5];
  private static int[] table6 = new int[5];
  private static int[] table7 = new int[9];
  private static int work19;
  private static int work20;
  private static int work21;
  private static int work22;
  private static int work23;
  private static int work24;
  private static int work25;
  private static int work26;
  private static int work27;
  private static int work28;
  private static int work29;
  private static int work30;
  private static int work31;
  private static int[] table8;
  private static String[] table9;
  private static int work32;
  private static int work33;
  private static int work34;
  private static int work35;
  private static int[] table10 = new int[140];
  private static String[] table11 = new String[140];
  private static String[] table12 = new String[140];
  private static byte[] table13 = new byte[140];
  private static int work36;
  private static boolean flag24;
  private static int work37;
  private static int work38;
  private static int work39;
  private static int work40;
  private static int work41;
  private static int work42;
  private static int work43;
  private static int work44;
  private static int work45;
  private static int work46;
  private static int work47;
  private static int work48;
  private static int work49;
  private static String text2;
  private static String text3;
  private static int work50;
  private static String text4;
  private static boolean flag25;
  private static int work51;
  private static int work52;
  private static int work53;
  private static boolean flag26;
  private static byte[] table14;
  private static boolean flag27;
  private static int work54;
  private static int work55;
  private static int work56;
  private static boolean flag28;
  private static Random random;
  private static short[] table15;
  private static int work57;
  private static int work58;
  private static int work59;
  private static int work60;
  private static int work61;
  private static int work62;
  private static int work63;
  private static int work64;
  private static String text5;
  private static int work65;
  private static int work66;
  private static int work67;
  private static int work68;
  private static int work69;
  private static int work70;
  private static int work71;
  private static Actor[] actors;
  private static int work72;
  private static int work73;
  private static boolean flag29;
  private static int work74;
  private static int work75;
  private static boolean flag30;
  private static boolean[] table16;
  private static int work76;
  private static int work77;
  private static int[] table17;
  private static Effect[] effects;
  private static boolean[] table18;
  private static int work78;
  private static int[] table19;
  private static int work79;
  private static int work80;
  private static boolean[] table20;
  private static int[] table21;
  private static int work81;
  private static Layer layer1;
  private static Layer layer2;
  private static boolean flag31;
  private static int work82;
  private static int work83;
  private static int work84;
  private static int work85;
  private static boolean flag32;
  private static int work86;
  private static int work87;
  private static int[] table22;
  private static int[] table23;
  private static int[] table24;
  private static int work88;
  private static int work89;
  private static boolean flag33;
  private static Item[] items;
  private static int work90;
  private static boolean flag34;
  private static int work91;
  private static int work92;
  private static int work93;
  private static int[] table25;
  private static int[] table26;
  private static int[] table27;
  private static int work94;
  private static boolean flag35;
  private static int work95;
  private static int work96;
  private static int work97;
  private static int work98;
  private static int work99;
  private static boolean flag36;
  private static int work100;
  private static int work101;
  private static int work102;
  private static int work103;
  private static boolean flag37;
  private static int work104;
  private static int work105;
  private static int work106;
  private static int work107;
  private static int work108;
  private static int work109;
  private static int work110;
  private static int work111;
  private static int work112;
  private static int work113;
  private static int work114;
  private static boolean flag38;
  private static int work115;
  private static int work116;
  private static int work117;
  private static boolean flag39;
  private static int work118;
  private static boolean flag40;
  private static int work119;
  private static int work120;
  private static boolean flag41;
  private static boolean flag42;
  private static boolean flag43;
  private static boolean flag44;
  private static boolean flag45;
  private static boolean flag46;
  private static boolean flag47;
  private static boolean flag48;
  private static int work121;
  private static int work122;
  private static int work123;
  private static int work124;

  // CRC-32 over the given bytes, accumulated into crc_value
  private static void updateCrc(byte[] data, int length)
  {
    if (crc_table == null) {
      crc_table = new int[256];
      for (int entry = 0; entry < 256; entry++) {
        int value = entry;
        for (int bit = 0; bit < 8; bit++) {
          if ((value & 1) != 0) {
            // Reflected CRC-32 polynomial as used by PNG; the table is built once on first use.
            value = 0xedb88320 ^ value >>> 1;
          } else {
            value >>>= 1;
          }
        }
        crc_table[entry] = value;
      }
    }
    for (int i = 0; i < length; i++) {
      crc_value = crc_table[(crc_value ^ data[i]) & 0xff] ^ crc_value >>> 8;
    }
  }

  /**
   * Writes v big-endian into outputBuffer, as PNG fields require.
   */
  private static void putInt(int offset, int v)
  {
    outputBuffer[offset] = ((byte)(v >> 24));
    outputBuffer[(offset + 1)] = ((byte)(v >>> 16));
    outputBuffer[(offset + 2)] = ((byte)(v >>> 8));
    outputBuffer[(offset + 3)] = ((byte)v);
  }

  private static void appendBytes(byte[] data, int size)
  {
    for (int i = 0; i < size; i++) {
      deflateBuffer[(png_pos++)] = data[i];
    }
  }

  private static void appendInt(int d)
  {
    deflateBuffer[(png_pos++)] = ((byte)(d >> 24));
    deflateBuffer[(png_pos++)] = ((byte)(d >>> 16));
    deflateBuffer[(png_pos++)] = ((byte)(d >>> 8));
    deflateBuffer[(png_pos++)] = ((byte)d);
  }

  // appends length, type, data from outputBuffer and CRC of one PNG chunk
  private static void writeChunk(byte[] ch, int size)
  {
    crc_value = -1;
    appendInt(size);
    appendBytes(ch, 4);
    appendBytes(outputBuffer, size);
    updateCrc(ch, 4);
    updateCrc(outputBuffer, size);
    // The CRC register starts at all ones and is stored inverted, covering chunk type and data but
    // not the length.
    appendInt(~crc_value);
  }

  // builds an indexed PNG in deflateBuffer from the pixels starting at start,
  // using stored (uncompressed) deflate blocks; returns the position after the pixels read
  private static int encodePng(int start)
  {
    png_pos = 0;
    byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    appendBytes(signature, 8);
    // Rotated pixel data is laid out transposed, so the PNG width and height swap.
    int width = image_rotated ? m_height : m_width;
    int height = image_rotated ? m_width : m_height;
    int palette = palette_index;
    putInt(0, width);
    putInt(4, height);
    // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods all 0.
    outputBuffer[8] = 8;
    outputBuffer[9] = 3;
    outputBuffer[10] = 0;
    outputBuffer[11] = 0;
    outputBuffer[12] = 0;
    writeChunk(PNG_CHUNK_IHDR, 13);
    // palette entries are stored as RGB565
    for (int i = 1; i < tile_colors[palette].length; i++) {
      short rgb = tile_colors[palette][i];
      int red = rgb >> 11 & 0x1f;
      // A 5-bit channel is widened to 8 bits by repeating its top bits; e.g. red 31 gives 248 + 7
      // = 255, red 0 gives 0.
      outputBuffer[i * 3] = (byte) ((red << 3) + (red >> 2));
      int green = rgb >> 5 & 0x3f;
      // Green has 6 bits; 63 gives 252 + 3 = 255.
      outputBuffer[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
      int blue = rgb & 0x1f;
      outputBuffer[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
    }
    // Palette entry 0 is left as whatever outputBuffer held in bytes 0..2, so its colour is not
    // taken from tile_colors; the chunk length adds those 3 bytes.
    writeChunk(PNG_CHUNK_PLTE, tile_colors[palette].length * 3 + 3);
    // The transparency chunk has one entry, making only palette index 0 transparent, with alpha
    // from outputBuffer[0].
    writeChunk(PNG_CHUNK_TRNS, 1);
    // backup_offset is set to the distance from pixel_offset, which is 0 when called with
    // pixel_offset; loadFrames later copies that many backup bytes back.
    backup_offset = start - pixel_offset;
    // The zlib header bytes 0x78 0xDA are sent as their own IDAT chunk; the stored blocks follow
    // in further IDAT chunks, which a PNG reader joins.
    outputBuffer[0] = 120;
    outputBuffer[1] = -38;
    writeChunk(PNG_CHUNK_IDAT, 2);
    int adlerLow = 1;
    int adlerHigh = 0;
    // Each row is width pixel bytes plus one filter byte, so a 10x4 image gives 44 bytes of raw
    // scanline data.
    int remaining = (width + 1) * height;
    int count = 0;
    do {
      int blockSize = remaining;
      // 4087 data bytes plus the 5-byte stored-block header fill outputBuffer's 4096 bytes up to
      // 4092, leaving room below its size; a larger block would overflow writeChunk's source.
      if (remaining > 4087) {
        blockSize = 4087;
      }
      remaining -= blockSize;
      for (int i = 0; i < blockSize; i++) {
        int value = 0;
        // every row starts with a zero filter byte
        if (count % (width + 1) != 0) {
          value = deflateBuffer[start];
          start++;
        }
        count++;
        outputBuffer[i + 5] = (byte) value;
        // Java bytes are signed; Adler-32 sums must use the unsigned value 0..255.
        if (value < 0) {
          value += 256;
        }
        int low = adlerLow + value;
        int high = adlerHigh + low;
        // 65521 is the Adler-32 modulus; taking it every byte keeps both sums well inside int
        // range.
        adlerLow = low % 65521;
        adlerHigh = high % 65521;
      }
      // Bit 0 of the block header marks the final block; the type bits stay 0 for a stored block.
      if (remaining == 0) {
        outputBuffer[0] = 1;
      } else {
        outputBuffer[0] = 0;
      }
      outputBuffer[1] = (byte) blockSize;
      outputBuffer[2] = (byte) (blockSize >>> 8);
      // Bytes 3-4 of a stored block header are the one's complement of the length, so LEN + NLEN =
      // 0xFFFF; e.g. blockSize 4087 (0x0FF7) gives NLEN 0xF008, low byte 0x08 then high byte 0xF0.
      outputBuffer[3] = (byte) ((char) -1 - blockSize);
      outputBuffer[4] = (byte) ((char) -1 - blockSize >>> 8);
      writeChunk(PNG_CHUNK_IDAT, blockSize + 5);
    } while (remaining > 0);
    // The Adler-32 of the uncompressed data goes big-endian after the last deflate block, ending
    // the zlib stream.
    putInt(0, (adlerHigh << 16) + adlerLow);
    writeChunk(PNG_CHUNK_IDAT, 4);
    writeChunk(PNG_CHUNK_IEND, 0);
    png_size = png_pos;
    return start;
  }

  private static Image createPngImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, 0, length);
  }

  private static void flipPixels(boolean mirrorX, boolean mirrorY)
  {
    image_rotated = false;
    int step = 1;
    int rowSkip = 0;
    int dst = pixel_offset + backup_offset;
    int src = backup_offset;
    if (mirrorX) {
      step = -1;
      dst += m_width - 1;
      if (!mirrorY) {
        // When only mirroring horizontally, dst has walked back one row's width, so it skips
        // forward two widths to reach the end of the next row.
        rowSkip = m_width << 1;
      }
    }
    if (mirrorY) {
      dst += m_width * (m_height - 1);
      if (!mirrorX) {
        // When only mirroring vertically, dst moves back two widths to reach the start of the
        // previous row.
        rowSkip = -m_width << 1;
      }
    }
    for (int row = 0; row < m_height; row++) {
      for (int col = 0; col < m_width; col++) {
        deflateBuffer[dst] = pixelBackup[src];
        dst += step;
        src++;
      }
      dst += rowSkip;
    }
  }

  private static void rotatePixels(boolean mirrorX, boolean mirrorY)
  {
    image_rotated = true;
    // For rotation the destination walks down a column by m_height per pixel, then rowSkip steps
    // back to the top of the next column.
    int step = m_height;
    int rowSkip = -m_width * m_height + 1;
    int dst = pixel_offset + backup_offset;
    int src = backup_offset;
    if (mirrorX && mirrorY) {
      step = -m_height;
      rowSkip = m_height * m_width - 1;
      dst += m_width * m_height - 1;
    } else if (mirrorX) {
      rowSkip = -m_height * m_width - 1;
      dst += m_height - 1;
    } else if (mirrorY) {
      rowSkip = m_height * m_width + 1;
      step = -m_height;
      dst += m_height * (m_width - 1);
    }
    for (int row = 0; row < m_height; row++) {
      for (int col = 0; col < m_width; col++) {
        deflateBuffer[dst] = pixelBackup[src];
        dst += step;
        src++;
      }
      dst += rowSkip;
    }
  }

  // returns the image index of the frame for the given transform code (0 = untransformed)
  private static int findFrame(int anim, int code)
  {
    int frame = resource_index[anim + 42];
    if (code != 0) {
      int current;
      do {
        // Stops at the 15 terminator, returning that frame instead of running past the group.
        if ((current = frameCodes[frame]) == 15) {
          return frame;
        }
        frame++;
      } while (current != code);
      return frame;
    }
    return frame;
  }

  private static int getFrameWidth(int anim)
  {
    return spriteImages[findFrame(anim, 0)].getWidth();
  }

  private static void loadGroup(int anim)
  {
    int first = resource_index[anim + 38];

    // The palette resource is read once; a failure leaves color_init_ok false, so it is retried on
    // the next call.
    if (!color_init_ok) {
      try
      {
        openResource("p", 0L);
        int count;
        if ((count = resource_stream.readByte()) < 0) {
          count += 256;
        }
        tile_colors = new short[count][];
        for (int i = 0; i < count; i++)
        {
          int size;
          if ((size = resource_stream.readByte()) < 0) {
            size += 256;
          }
          tile_colors[i] = new short[size];
          for (int j = 1; j < size; j++)
          {
            tile_colors[i][j] = resource_stream.readShort();
          }
        }
        color_init_ok = true;
      } catch (Exception e) {}
    }
    // A loaded first image means the group is already loaded.
    if (spriteImages[first] != null) return;
    try
    {
      openResource(new StringBuffer("g").append(anim).toString(), 0L);

      // Each loadFrames call can fill several slots, so the loop advances by its return value
      // until the next group's first index.
      for (; first < resource_index[38 + (anim + 1)]; first = loadFrames(first)) {
        updateDuringLoad(2, first);
      }
      closeStream();
    } catch (Exception e) {
      return;
    }
  }

  private static void unloadGroup(int anim)
  {
    for (int i = resource_index[anim + 38]; i < resource_index[38 + (anim + 1)]; i++) {
      spriteImages[i] = null;
    }
  }

  // reads one frame and its transformed variants; returns the next free image index
  private static int loadFrames(int first)
  {
    try
    {
      m_width = resource_stream.readUnsignedShort();
      m_height = resource_stream.readUnsignedShort();
      // A palette value of 255 means four bytes per pixel, so the read size is four times the
      // width.
      int datasize = ((palette_index = resource_stream.readUnsignedByte()) == 255 ? m_width << 2 : m_width) * m_height;

      // Pixel data is read into the tail of deflateBuffer so the PNG can be written from index 0
      // while pixels are still read ahead of it; this depends on the output position never
      // overtaking start.
      int start = 15967 - datasize - 1;
      readBytes(start, datasize, deflateBuffer);
      image_rotated = false;
      pixel_offset = start;
      // pixelBackup keeps the raw pixels so every transform starts from the untransformed frame.
      for (int i = 0; i < datasize; i++) {
        pixelBackup[i] = deflateBuffer[i + start];
      }
      encodePng(start);
      spriteImages[first] = createPngImage(deflateBuffer, 0, png_size);

      // The low four bits give how many transformed variants follow, at most 15.
      int imax = resource_stream.readByte() & 0xF;
      if (imax > 0) {
        int[] action = new int[imax];
        for (int i = 0; i < imax; i++) {
          action[i] = resource_stream.readByte();
        }
        for (int i = 0; i < imax; i++)
        {
          // backup_offset is 0 after encodePng(start) when start equals pixel_offset, so this copy
          // loop copies nothing in that case.
          for (int j = 0; j < backup_offset; j++) {
            deflateBuffer[j + pixel_offset] = pixelBackup[j];
          }
          switch (action[i]) {
          case 1:
            rotatePixels(true, false);
            break;
          case 2:
            flipPixels(true, true);
            break;
          case 3:
            rotatePixels(false, true);
            break;
          case 4:
            flipPixels(true, false);
            break;
          case 5:
            flipPixels(false, true);
            break;
          case 6:
            rotatePixels(false, false);
            break;
          case 7:
            rotatePixels(true, true);
            break;
          default:
            break;
          }
          encodePng(pixel_offset);
          spriteImages[first + 1] = createPngImage(deflateBuffer, 0, png_size);
          // frameCodes records, at each variant's predecessor slot, the transform code of the next
          // image; findFrame walks these until it finds the code.
          frameCodes[first] = action[i];
          first++;
        }
        // Code 15 ends the chain, so findFrame stops there if a requested transform does not
        // exist.
        frameCodes[first] = 15;
      }
    }
    catch (Exception e) {}
    // The returned index is one past the last image stored; if reading fails early, it is still
    // advanced by one.
    return first + 1;
  }

  private static void drawFrame(int anim, int posx, int posy, int direction, int attr)
  {
    int imgw = getFrameWidth(anim);
    int imgh = spriteImages[findFrame(anim, 0)].getHeight();
    // rotated frames swap width and height
    if (attr == 1 || attr == 3 || attr == 6 || attr == 7) {
      int tmp = imgw;
      imgw = imgh;
      imgh = tmp;
    }

    // Bit 0x1 centres horizontally and bit 0x8 anchors at the right edge; otherwise x is the left
    // edge.
    posx -= (direction & 0x1) != 0 ? imgw >> 1 : (direction & 0x8) != 0 ? imgw : 0;
    // Bit 0x2 centres vertically and bit 0x20 anchors at the bottom.
    posy -= (direction & 0x2) != 0 ? imgh >> 1 : (direction & 0x20) != 0 ? imgh : 0;
    int tran = findFrame(anim, attr);

    g.drawImage(spriteImages[tran], posx, posy, 0);
  }

  private static void setVolume(int vol)
  {
    if (media_musicplayer != null) {
      int level;
      // Scales vol so that 64 maps to 100, then clamps to 0..100.
      if ((level = (vol * 100 >> 6) * 256 >> 8) > 100) {
        level = 100;
      } else if (level < 0) {
        level = 0;
      }
      (media_volumecontrol = (VolumeControl) media_musicplayer.getControl("VolumeControl")).setLevel(level);
    }
  }

  private static void loadSound(int anim)
  {
    if (!media_worktable_ok) {
      media_musicplayer = null;
      current_sound = -1;
      media_is_loaded = new boolean[2];
      mediaOrgInit = new byte[9][];
      for (int i = 0; i < 2; i++) {
        media_is_loaded[i] = false;
      }
      media_worktable_ok = true;
    }

    // Each sound bank is loaded once; a failed load leaves its flag false and can be retried.
    if (media_is_loaded[anim]) {
      return;
    }
    short isound = resource_index[(anim + 107)];
    short nsound = resource_index[(anim + 105)];
    int start = resource_info[(isound + 4)];
    try
    {
      openResource("s", start);

      for (int i = isound; i < isound + nsound; i++) {
        updateDuringLoad(3, i);

        byte type = resource_types[i];
        int length = resource_info[(i + 13)];
        switch (type) {
        case 1:
        case 3:
        case 4:
        case 9:
        case 11:
        case 15:
        case 16:
          {
            short index = resource_index[(i + 109)];
            mediaOrgInit[index] = new byte[length];
            readBytes(0, length, mediaOrgInit[index]);
            break;
          }
        default:
          // skip may skip fewer bytes than asked, so it loops until the whole entry is passed.
          for (long skip = length; skip > 0L; skip -= resource_stream.skip(skip)) {}
          break;
        }
      }
      media_is_loaded[anim] = true;
    } catch (Exception e) {}
  }

  private static void startPlayer(int iaudio, String type, int times)
  {
    stopSound();
    try {
      media_musicplayer = Manager.createPlayer(new ByteArrayInputStream(mediaOrgInit[iaudio]), type);
      media_musicplayer.prefetch();
      media_musicplayer.addPlayerListener(playerListener);
      setVolume(settings[1]);

      if (times != 1) {
        // A count of 0 means loop forever, which the player expresses as -1.
        if (times == 0) times = -1;
        media_musicplayer.setLoopCount(times);
      }
      media_musicplayer.start();
    }
    catch (Exception e) {}
  }

  private static void playSoundEffect(int anim, int times)
  {
    byte type = resource_types[anim];

    // settings[0] of 0 turns sound off; settings[1] is the volume.
    if (settings[0] == 0) return;
    if (type == 0) return;

    stopSound();

    short isound = resource_index[(anim + 109)];
    switch (type)
    {
    case 1:
      startPlayer(isound, "audio/midi", times);
      break;
    case 3:
      startPlayer(isound, "audio/x-wav", times);
      break;
    case 4:
      startPlayer(isound, "audio/amr", times);
      break;
    case 9:
      startPlayer(isound, "audio/mpeg", times);
      break;
    case 11:
      stopSound();
      try {
        media_musicplayer = Manager.createPlayer("device://tone");
        media_musicplayer.realize();
        ToneControl control = (ToneControl) media_musicplayer.getControl("ToneControl");
        control.setSequence(mediaOrgInit[isound]);
        setVolume(settings[1]);
        media_musicplayer.start();
      } catch (Exception e) {}
      break;
    case 15:
      startPlayer(isound, "audio/aac", times);
      break;
    case 16:
      startPlayer(isound, "audio/mp4", times);
      break;
    default:
      break;
    }

    current_sound = anim;
  }

  private static void stopSound()
  {
    // The player only exists after loadSound has set up the tables and a sound has started.
    if (current_sound != -1 && media_worktable_ok) {
      try {
        media_musicplayer.stop();
        media_musicplayer.close();
      } catch (Exception e) {}

      media_musicplayer = null;
      current_sound = -1;
    }
  }

  // bit 0x200 draws a drop shadow, bit 0x400 an outline, both in outline_color
  private static void drawText(int color, String str, int x, int y, int style)
  {
    Graphics graphics = g;
    // Only the low seven bits choose the font; the higher bits are effect flags.
    int o = color & 0x7F;

    // The font is set again only when the target, font set or style changes, so repeated draws in
    // one style skip setFont.
    if (cached_graphics != graphics || cached_font_set != font_set || cached_font_style != o) {
      cached_graphics = graphics;
      cached_font_set = font_set;
      cached_font_style = o;
      graphics.setFont(CHECK_AVAILABLE_FONT(o));
    }

    int oldcolor = g.getColor();
    g.setColor(outline_color);
    if ((color & 0x200) != 0) {
      g.drawString(str, x - 1, y + 1, style);
    }
    if ((color & 0x400) != 0) {
      g.drawString(str, x - 1, y, style);
      g.drawString(str, x, y - 1, style);
      g.drawString(str, x + 1, y, style);
      g.drawString(str, x, y + 1, style);
    }
    g.setColor(oldcolor);
    g.drawString(str, x, y, style);
  }

  private static int getStringWidth(int cl, String str)
  {
    Font f = CHECK_AVAILABLE_FONT(cl);
    return f.stringWidth(str);
  }
}
