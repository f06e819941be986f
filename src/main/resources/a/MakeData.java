// MakeData: writes the data files read by game.GameScreen into this directory:
//   i  (9 sound types, 257 shorts: keys, groups, frames, sound banks, menus, items; 211 ints: offsets),
//   l  (the 65 labels), p (palette), g0..g2 (placeholder frames: filled rectangles),
//   s  (nine silent PCM WAV sounds), b0 (name-entry charset, 31 level records and 31 boards).
// Run from this directory: java MakeData.java   (or: java MakeData.java OUTPUT_DIR)
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Every offset written into i must match the byte layout of the files written here, so the steps
 * share one order.
 */
public class MakeData {
    static String dir = ".";

    // palette 0 (entry 0 is transparent); RGB888 here, stored as RGB565
    static final int[] PALETTE = {
        0,
        0x000000, 0xFFCC00, 0xBB0000, 0x880000, 0xFFFFFF,          // 1 black, 2 gold, 3 dark red, 4 deep red, 5 white
        0xF80000, 0x00C800, 0x2040FF, 0xF8F000,                    // 6..13 gems, colours 2..9
        0xA000F8, 0x00E0E0, 0xF88000, 0xF880C0,
        0xF88888, 0x88F888, 0x8898FF, 0xF8F8A0,                    // 14..21 the same gems marked (lighter)
        0xD898F8, 0xA8F8F8, 0xF8C080, 0xF8D0E8,
        0x808080, 0x484848, 0x804000, 0xC0C0C0,                    // 22 stone, 23 fixed block, 24 bomb, 25 drill
        0xFFFFA0, 0xC08060, 0x404080                               // 26 explosion, 27 blasted stone, 28 blast area
    };
    /**
     * Pixel bytes are these palette indices, so each one must point at its colour in PALETTE.
     */
    static final int BLACK = 1, GOLD = 2, DARKRED = 3, DEEPRED = 4, WHITE = 5, GEM = 6, MARKED = 14,
            STONE = 22, BLOCK = 23, BOMB = 24, DRILL = 25, BLAST = 26, BLASTED = 27, AREA = 28;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) dir = args[0];
        String[] labels = labels();
        // Labels come first because the index needs the byte offset where label 44 starts.
        int label44 = writeLabels(labels);
        writePalette();
        writeFrames();
        // Sounds are built before the index, which records the offset and length of each one
        // within s.
        byte[][] sounds = new byte[9][];
        for (int k = 0; k < 9; k++) sounds[k] = wav(k == 0 ? 8000 : 800);  // 1 s music, 0.1 s effects
        write("s", concat(sounds));
        writeLevels();
        writeIndex(label44, sounds);
    }

    // ---- i ----
    static void writeIndex(int label44, byte[][] sounds) throws IOException {
        // Short slots: keys 0..32, string groups 33..37, image groups 38..41, frame table 42..104,
        // sound banks 105..117, menu records 118..165, menu bases 170..180, items 181..256. A menu
        // record holds type, title label, item count and item ids; for example, options is 0, 13
        // ("Options"), 3, then items 17, 8, 7.
        short[] idx = new short[257];
        // Int slots: string-group offsets 0..3, sound offsets 4..12, sound lengths 13..21, level
        // records 22..210 (63 records of 3 ints each).
        int[] info = new int[211];
        // key groups, stored as MIDP key code + 204 (304 = no key)
        int[] keys = {
            203, 254,        // 0,1   rotate: up, '2'
            202, 260,        // 2,3   drop: down, '8'
            201, 256,        // 4,5   left: left, '4'
            200, 258,        // 6,7   right: right, '6'
            203, 262,        // 8,9   up: up, touch 58 (scroll up)
            202, 263,        // 10,11 down: down, touch 59 (scroll down)
            198, 199, 266,   // 12-14 select: left soft, fire, touch 62 (left soft area)
            197, 196, 267,   // 15-17 back: right soft, clear, touch 63 (right soft area)
            198, 197, 304,   // 18-20 pause: left soft, right soft
            304, 304, 304, 304, 304,  // 21-25 never read
            200, 265,        // 26,27 increase: right, touch 61 (right item arrow)
            201, 264,        // 28,29 decrease: left, touch 60 (left item arrow)
            197, 196, 304    // 30-32 delete character: right soft, clear
        };
        // A key code is stored plus 204, so up (-1) becomes 203 and '2' (50) becomes 254.
        for (int k = 0; k < 33; k++) idx[k] = (short) keys[k];
        // string groups: 0 = labels 0..43, 1 and 2 empty, 3 = labels 44..64 (in game)
        set(idx, 33, 0, 44, 44, 44, 65);
        info[0] = 0;
        // Groups 1 and 2 are empty, so all three start at the offset of label 44.
        info[1] = info[2] = info[3] = label44;
        // image groups: g0 = slots 0..9, g1 = 10..12, g2 = 13..67
        set(idx, 38, 0, 10, 13, 68);
        // frame table: slot of the untransformed image of each frame id
        for (int a = 0; a < 63; a++) idx[42 + a] = (short) (a < 4 ? new int[] {0, 1, 2, 4}[a] : a == 4 ? 6 : a + 5);
        // sound banks: bank 0 = sound 0, bank 1 = sounds 1..8; storage slot = sound id
        set(idx, 105, 1, 8, 0, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        // Running offset within s: sound 0 is a 44-byte header plus 8000 samples, so 8044 bytes;
        // sound 1 starts at 8044 and takes 844 bytes, and sound 2 starts at 8888.
        int offset = 0;
        for (int k = 0; k < 9; k++) {
            info[4 + k] = offset;
            info[13 + k] = sounds[k].length;
            offset += sounds[k].length;
        }
        // menu records (offsets from idx[118]) and their bases at idx[170 + menu]
        set(idx, 118,
            0, 0, 8, 0, 1, 2, 4, 6, 3, 5, -1,   // 0 main (base 0): spare last slot for item 15
            0, 13, 3, 17, 8, 7,                 // 1 options (base 11): sound, volume, reset scores
            0, 22, 4, 10, 2, 16, 11,            // 2 pause (base 17): resume, options, help, save and quit
            1, 14, 1, 26,                       // 3 about text (base 24)
            1, 15, 1, 27,                       // 4 help text (base 28), also menus 8, 9 (unused)
            2, 37, 0, 0,                        // 5 high scores (base 32)
            1, 21, 1, 28,                       // 6 link text (base 36)
            1, 15, 1, 31,                       // 7 in-game help text (base 40)
            2, 41, 0, 0);                       // 10 level picker (base 44)
        set(idx, 170, 0, 11, 17, 24, 28, 32, 36, 40, 28, 28, 44);
        // items: type, parameter, state, label
        set(idx, 181,
            3, 0, 2, 11,    // 0 continue (state set by code)
            3, 0, 0, 12,    // 1 new game (type/param set by code)
            1, 1, 0, 13,    // 2 options -> menu 1
            1, 3, 0, 14,    // 3 about -> menu 3
            1, 4, 0, 15,    // 4 help -> menu 4
            2, 1, 0, 7,     // 5 exit, confirmed
            1, 5, 0, 37,    // 6 high scores -> menu 5
            2, 1, 0, 30,    // 7 reset scores, confirmed
            5, 0, 0, 29,    // 8 volume bar
            2, 1, 0, 19,    // 9 start-screen sound prompt
            2, 0, 0, 8,     // 10 resume
            3, 1, 0, 20,    // 11 save and quit, confirmed
            2, 0, 0, 5,     // 12 back
            2, 0, 0, 1,     // 13 yes
            2, 0, 0, 2,     // 14 no
            2, 0, 0, 21,    // 15 more games (link; hidden by code without the app property)
            3, 0, 0, 15,    // 16 help in game -> menu 7
            4, 0, 0, 16,    // 17 sound on/off
            0, 0, 2, 0);    // 18 unused
        // level records: k = 0..31 parameter records, k = 32..62 boards, all in b0
        for (int k = 0; k <= 62; k++) {
            // Record 0 repeats level 1's parameter record; records 1..31 hold levels 1..31, and
            // 32..62 hold their boards.
            int level = k == 0 ? 1 : k <= 31 ? k : k - 31;
            info[22 + 3 * k] = 0;
            // For example, level 2's parameters sit at 52 + 32 = 84, and its board at 1044 + 576 =
            // 1620.
            info[23 + 3 * k] = k <= 31 ? 52 + 32 * (level - 1) : 1044 + 576 * (level - 1);
            info[24 + 3 * k] = k <= 31 ? 32 : 576;
        }
        // File order is 9 type bytes, then 257 shorts, then 211 ints: 1367 bytes in all.
        DataOutputStream out = open("i");
        for (int k = 0; k < 9; k++) out.writeByte(3);  // all sounds are WAV
        for (int k = 0; k < 257; k++) out.writeShort(idx[k]);
        for (int k = 0; k < 211; k++) out.writeInt(info[k]);
        out.close();
    }

    /**
     * The ranges listed for the index must not overlap, because a later call overwrites the
     * earlier values.
     */
    static void set(short[] idx, int at, int... values) {
        for (int k = 0; k < values.length; k++) idx[at + k] = (short) values[k];
    }

    // ---- l ----
    static String[] labels() {
        String[] t = new String[65];
        // Unused ids stay empty so that writeUTF still writes each one and keeps the ids in step
        // with their positions.
        for (int k = 0; k < 65; k++) t[k] = "";
        t[0] = "Main menu";
        t[1] = "Yes";
        t[2] = "No";
        t[3] = "%1?";
        t[4] = "Select";
        t[5] = "Back";
        t[6] = "Change";
        t[7] = "Exit";
        t[8] = "Resume";
        t[9] = "On";
        t[10] = "Off";
        t[11] = "Continue";
        t[12] = "New game";
        t[13] = "Options";
        t[14] = "About";
        t[15] = "Help";
        t[16] = "Sound";
        t[17] = "OK";
        t[18] = "Loading";
        t[19] = "Enable sound";
        t[20] = "Save and quit";
        t[21] = "More games";
        t[22] = "Paused";
        t[23] = "\u0014%1. %2 (level %4)\u0015%3";
        t[24] = "---";
        t[25] = "Your name:";
        t[26] = "Gem puzzle\n\nA falling-piece gem game.";
        t[27] = "Pieces of three gems fall onto the board. Join 4 or more gems of one colour to clear them. "
                + "Clear the number of gems shown to finish the level. Every fifth level is a 30 second bonus level.\n\n"
                + "Bombs break stones near them. Drills cut a path to the bottom.\n\n"
                + "Left/Right or 4/6: move\nUp or 2: turn\nFire: swap\nDown or 8: drop\nLeft soft key: pause";
        t[28] = "More games are waiting online. Press Select to visit the site.";
        t[29] = "Volume";
        t[30] = "Reset scores";
        t[31] = "Left/Right or 4/6: move\nUp or 2: turn\nFire: swap\nDown or 8: drop\n\n"
                + "Join 4 or more gems of one colour to clear them.";
        t[32] = "Skip";
        t[35] = "Version 1.0";
        t[36] = "Start";
        t[37] = "High scores";
        t[41] = "Select level";
        t[43] = "A new game replaces your saved game. Continue?";
        t[44] = "Level %1 complete!";
        t[45] = "Level %1 complete!\nAll levels done!";
        t[46] = "Time up!";
        t[47] = "Game over";
        t[48] = "Combo!";
        t[49] = "Great!";
        t[50] = "All clear!";
        t[51] = "Color bonus";
        t[52] = "Halfway!";
        t[53] = "Super!";
        t[54] = "Speed up!";
        t[55] = "10 seconds!";
        t[56] = "Good start!";
        t[57] = "Well done!";
        t[58] = "Great work!";
        t[59] = "Amazing!";
        t[60] = "Delete";
        t[61] = "Level %1\nClear %2 gems";
        t[62] = "Bonus level %1\n30 seconds!";
        t[63] = "New high score!";
        t[64] = "OK";
        return t;
    }

    // returns the byte offset of label 44 (start of string group 3)
    static int writeLabels(String[] t) throws IOException {
        DataOutputStream out = open("l");
        for (int k = 0; k < 44; k++) out.writeUTF(t[k]);
        // size() counts every byte written so far, including the 2-byte length that writeUTF puts
        // before each label.
        int label44 = out.size();
        for (int k = 44; k < 65; k++) out.writeUTF(t[k]);
        out.close();
        return label44;
    }

    // ---- p, g0..g2 ----
    static void writePalette() throws IOException {
        DataOutputStream out = open("p");
        out.writeByte(1);                 // one palette
        // The count includes entry 0, even though no colour is stored for it.
        out.writeByte(PALETTE.length);    // entries 0..size-1, entry 0 transparent
        for (int k = 1; k < PALETTE.length; k++) {
            int c = PALETTE[k];
            // RGB888 to RGB565. Gold 0xFFCC00 gives red 0x1F, green 0x33 and blue 0, which is
            // 0xFE60.
            out.writeShort(((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F));
        }
        out.close();
    }

    /**
     * Slots follow frame order, one per frame plus one per variant code. Frames 2 and 3 take two
     * slots each and frame 4 takes four, which gives the frame table 0, 1, 2, 4, 6 and then a + 5,
     * up to slot 67.
     */
    static void writeFrames() throws IOException {
        DataOutputStream g0 = open("g0");
        frame(g0, 8, 2, DARKRED);                 // 0 background divider
        frame(g0, 20, 20, DEEPRED);               // 1 background corner art
        frame(g0, 5, 5, DARKRED, 4);              // 2 lower frame corner (+ mirrored)
        frame(g0, 5, 5, DARKRED, 4);              // 3 upper frame corner (+ mirrored)
        frame(g0, 3, 3, DARKRED, 5, 6, 4);        // 4 panel corner (+ flipped, transposed, mirrored)
        g0.close();
        DataOutputStream g1 = open("g1");
        frame(g1, 100, 60, GOLD);                 // 5 splash page 1
        frame(g1, 100, 60, WHITE);                // 6 splash page 2, top
        frame(g1, 100, 60, GOLD);                 // 7 splash page 2, bottom
        g1.close();
        DataOutputStream g2 = open("g2");
        frame(g2, 90, 128, DEEPRED);              // 8 HUD side header
        frame(g2, 33, 12, DARKRED);               // 9 caption over the level box
        frame(g2, 33, 12, DARKRED);               // 10 caption over the quota box
        frame(g2, 33, 12, WHITE);                 // 11 same, timed level
        frame(g2, 5, 5, DARKRED);                 // 12 HUD frame joint
        for (int c = 0; c < 8; c++) frame(g2, 16, 14, GEM + c);   // 13..20 gems, colours 2..9
        frame(g2, 16, 14, STONE);                 // 21 stone
        frame(g2, 16, 14, BLOCK);                 // 22 fixed block
        for (int k = 0; k < 4; k++) frame(g2, 16, 14, BOMB);      // 23..26 bomb
        for (int k = 0; k < 4; k++) frame(g2, 16, 14, DRILL);     // 27..30 drill
        for (int k = 0; k < 4; k++) frame(g2, 16, 14, BLAST);     // 31..34 exploding bomb
        for (int k = 0; k < 4; k++) frame(g2, 16, 14, BLASTED);   // 35..38 blasted stone
        for (int c = 0; c < 8; c++) frame(g2, 16, 14, MARKED + c); // 39..46 marked gems
        frame(g2, 16, 14, AREA);                  // 47 blast area highlight
        for (int k = 0; k < 4; k++) frame(g2, 19, 19, GOLD);      // 48..51 touch buttons
        for (int k = 0; k < 10; k++) frame(g2, 7, 11, WHITE);     // 52..61 digits 0..9
        dot(g2);                                  // 62 '.'
        g2.close();
    }

    // one frame: size, palette 0, pixels all `colour`, then the variant codes
    static void frame(DataOutputStream out, int w, int h, int colour, int... codes) throws IOException {
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(0);
        // One byte per pixel, each a palette index; index 0 is transparent.
        for (int k = 0; k < w * h; k++) out.writeByte(colour);
        out.writeByte(codes.length);
        for (int code : codes) out.writeByte(code);
    }

    // '.' glyph: 2 x 11, the bottom 2 rows white, the rest transparent
    static void dot(DataOutputStream out) throws IOException {
        out.writeShort(2);
        out.writeShort(11);
        out.writeByte(0);
        // The first 18 bytes are the top 9 rows of 2 pixels each.
        for (int k = 0; k < 22; k++) out.writeByte(k < 18 ? 0 : WHITE);
        out.writeByte(0);
    }

    // ---- s ----
    // minimal PCM WAV: 8 kHz, 8-bit, mono, silent (0x80)
    static byte[] wav(int samples) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('R'); b.write('I'); b.write('F'); b.write('F');
        // The RIFF size is the whole file minus its first 8 bytes: 44 + samples - 8.
        le(b, 36 + samples, 4);
        b.write('W'); b.write('A'); b.write('V'); b.write('E');
        b.write('f'); b.write('m'); b.write('t'); b.write(' ');
        le(b, 16, 4);
        le(b, 1, 2);       // PCM
        le(b, 1, 2);       // mono
        le(b, 8000, 4);    // sample rate
        le(b, 8000, 4);    // byte rate
        le(b, 1, 2);       // block align
        le(b, 8, 2);       // bits per sample
        b.write('d'); b.write('a'); b.write('t'); b.write('a');
        le(b, samples, 4);
        // For unsigned 8-bit PCM, 0x80 is the zero level, which is silence.
        for (int k = 0; k < samples; k++) b.write(0x80);
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        // Little-endian: the low byte goes first, and write keeps only the low 8 bits of each
        // shifted value.
        for (int k = 0; k < n; k++) b.write(v >> (8 * k));
    }

    static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    // ---- b0 ----
    // charset at 0 (52 bytes), parameter record of level L at 52 + 32(L-1),
    // board of level L at 1044 + 576(L-1)
    static void writeLevels() throws IOException {
        DataOutputStream out = open("b0");
        // 52 one-byte letters; the level records therefore start at offset 52.
        out.writeBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        for (int level = 1; level <= 31; level++) {
            // Level 1 gets 4 colours (2..5); the count reaches the cap of 8 (2..9) at level 25.
            int colours = Math.min(8, 4 + (level - 1) / 6);
            // Every fifth level is timed: 5, 10, 15 and so on.
            out.writeInt(level % 5 == 0 ? 1 : 0);                    // 0 timed (30 s) level
            out.writeInt(20 + 5 * (level - 1));                      // 1 gems to clear
            out.writeInt(level >= 20 ? 10 : level >= 8 ? 5 : 0);     // 2 % chance of a bomb
            out.writeInt(level >= 24 ? 24 : level >= 12 ? 30 : 0);   // 3 drill counter limit (0 = none)
            out.writeInt(level >= 26 ? 8 : level >= 16 ? 5 : 0);     // 4 % chance of a stone
            // Level 1 gives 10; level 29 and later give 3.
            out.writeInt(Math.max(3, 10 - (level - 1) / 4));         // 5 speed (smaller = faster)
            out.writeInt(2);                                         // 6 lowest colour
            out.writeInt(1 + colours);                               // 7 highest colour
        }
        for (int level = 1; level <= 31; level++) {
            // Level 1 fills rows 14..17; level 31 fills 9 rows, from 9 to 17.
            int rows = 4 + (level - 1) / 6;
            for (int row = 0; row < 18; row++) {
                for (int col = 0; col < 8; col++) {
                    int cell = 0;
                    // Even rows use only columns 0..6, since they are drawn half a cell to the
                    // right. Level 1 therefore has 7 + 8 + 7 + 8 = 30 random gems.
                    if (row >= 18 - rows && (row % 2 == 1 || col < 7)) cell = 1;  // random gem
                    // Only cells already filled become stones, so column 7 of an even top row
                    // stays empty.
                    if (level >= 18 && row == 18 - rows && col % 3 == 1 && cell == 1) cell = 10;  // stones on top
                    // Blocks overwrite whatever row 16 holds in columns 0 and 6.
                    if (level >= 22 && row == 16 && (col == 0 || col == 6)) cell = 13;  // fixed blocks
                    out.writeInt(cell);
                }
            }
        }
        out.close();
    }

    // ---- files ----
    static DataOutputStream open(String name) throws IOException {
        // The output directory must already exist; nothing creates it.
        return new DataOutputStream(new FileOutputStream(dir + "/" + name));
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(dir + "/" + name);
        out.write(data);
        out.close();
    }
}
