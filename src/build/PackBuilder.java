/*
 * Turns the *.txt descriptions in a data folder into one resource pack and its info file. main
 * walks each file through the shared lines/pos cursor: next() yields a directive's words,
 * directive() encodes them, and put() files the bytes under their id in entries. Directives that
 * read a block pull the following lines through block(), which moves the same cursor. Once all
 * files are read, main lays the entries out by id into r000.pak and writes the entry count into
 * Pack.ifo. Text tables use the glyphs string that a font directive sets, so that font must come
 * earlier in file order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Build-time tool: reads the readable resource descriptions (*.txt) in the data folder and writes
 * Pack.ifo and r000.pak, the single pack that BitReader reads, into the output folder.
 *
 * Usage: java PackBuilder.java DATA_DIR OUT_DIR
 */
public class PackBuilder {
    /**
     * Encoded entries keyed by resource id; the TreeMap keeps them in id order, and put() refuses
     * a second entry for the same id.
     */
    static Map<Integer, byte[]> entries = new TreeMap<>();
    /**
     * Extra glyph characters set by the last font directive read and looked up by glyphCode when
     * texts are encoded; it stays empty until a font is read.
     */
    static String glyphs = "";
    /**
     * Lines of the file being read; pos is the index of the next unread line and is shared by
     * main, next() and block().
     */
    static List<String> lines;
    static int pos;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        // Sorting by name gives a fixed processing order, which decides which font's glyphs a
        // later text table sees.
        Arrays.sort(files);
        for (File f : files) {
            lines = Files.readAllLines(f.toPath());
            // No increment here: next() and the block readers advance pos themselves, and a null
            // from next() means only blank or comment lines were left.
            for (pos = 0; pos < lines.size(); ) {
                String[] w = next();
                if (w != null) {
                    directive(w);
                }
            }
        }
        // The count is the highest id plus one, so every id from 0 up gets a slot even where
        // nothing describes it; ids 0 and 3 give a count of 4.
        int count = 0;
        for (int id : entries.keySet()) {
            count = Math.max(count, id + 1);
        }
        // One pack holds every id; an id with no description is an empty entry.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // The pack starts with the entry count in a single byte, followed by one 4-byte big-endian
        // offset per id, then the concatenated bodies.
        out.writeByte(count);
        for (int id = 0; id < count; id++) {
            // Each offset is the body size before that entry is appended, measured from the start
            // of the body. For entry sizes 10, none, 5 the offsets are 0, 10, 10: an empty entry
            // shares its offset with the next one.
            out.writeInt(body.size());
            byte[] e = entries.get(id);
            if (e != null) {
                body.write(e);
            }
        }
        out.write(body.toByteArray());
        new File(args[1]).mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(args[1], "r000.pak"))) {
            f.write(pack.toByteArray());
        }
        // The info file is two big-endian shorts, 1 and 0, then the same one-byte entry count as
        // the pack.
        try (DataOutputStream f = new DataOutputStream(new FileOutputStream(new File(args[1], "Pack.ifo")))) {
            f.writeShort(1);
            f.writeShort(0);
            f.writeByte(count);
        }
    }

    /** The next line that holds words, split at blanks, or null at the end. */
    static String[] next() {
        while (pos < lines.size()) {
            String l = lines.get(pos++);
            // Everything from the first '#' on is dropped, including a '#' inside a word.
            int c = l.indexOf('#');
            if (c >= 0) {
                l = l.substring(0, c);
            }
            if (!l.trim().isEmpty()) {
                // Trimming first keeps split from returning a leading empty word.
                return l.trim().split("\\s+");
            }
        }
        return null;
    }

    /** Lines up to "end", as they stand. */
    static List<String> block() {
        List<String> b = new ArrayList<>();
        // The end test looks at the raw trimmed line, so "end" must stand alone on its line; with
        // no such line, lines.get goes past the last line and throws.
        while (!lines.get(pos).trim().equals("end")) {
            // Only a '#' with whitespace on both sides starts a trailing comment here, so a '#'
            // inside text survives; whole lines starting with '#' are dropped below.
            String l = lines.get(pos++).replaceFirst("\\s+#\\s.*$", "").trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                b.add(l);
            }
        }
        // Steps past the "end" line so the main loop resumes after the block.
        pos++;
        return b;
    }

    static void directive(String[] w) throws IOException {
        // Every directive carries its id as the second word, even those that write several ids.
        int id = Integer.parseInt(w[1]);
        switch (w[0]) {
            // Each number keeps only its low 8 bits: "bytes 3 1 255" stores length 2, then 0x01
            // 0xFF.
            case "bytes": // int length, then the bytes
                put(id, withLength(numbers(w, 2)));
                break;
            case "ints": // int byte count, then the ints
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                // The prefix is a byte count, not an int count: three ints give 12.
                d.writeInt((w.length - 2) * 4);
                for (int i = 2; i < w.length; i++) {
                    d.writeInt(Integer.parseInt(w[i]));
                }
                put(id, b.toByteArray());
                break;
            case "actions":
                put(id, actions());
                break;
            case "image":
                put(id, image(w));
                break;
            case "midi":
                put(id, withLength(midi(w)));
                break;
            case "font":
                put(id, withLength(font()));
                break;
            case "text":
                texts(id, Integer.parseInt(w[2]));
                break;
            case "records":
                put(id, records(Integer.parseInt(w[2]), false));
                break;
            case "anims":
                put(id, records(4, true));
                break;
            case "surface":
                put(id, withLength(Surface.assemble(block())));
                break;
            default:
                // next() has already moved pos past the directive, so pos equals that line's
                // 1-based number.
                throw new IOException("unknown directive " + w[0] + " at line " + pos);
        }
    }

    static void put(int id, byte[] data) {
        // The map's put returns the earlier entry for this id, so a repeated id aborts the build.
        if (entries.put(id, data) != null) {
            throw new IllegalArgumentException("resource " + id + " described twice");
        }
    }

    static byte[] numbers(String[] w, int from) {
        byte[] b = new byte[w.length - from];
        for (int i = from; i < w.length; i++) {
            // The cast keeps the low 8 bits, so 255 and -1 give the same byte.
            b[i - from] = (byte) Integer.parseInt(w[i]);
        }
        return b;
    }

    static byte[] withLength(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The length prefix is 4 bytes big-endian, counting only the data after it.
        new DataOutputStream(b).writeInt(data.length);
        b.write(data);
        return b.toByteArray();
    }

    /** Key action table: an unused int, then 8 rows of (column, action) pairs. */
    static byte[] actions() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Four zero bytes for the unused leading int.
        b.write(new byte[4]);
        List<String> rows = block();
        for (int r = 0; r < 8; r++) {
            // Exactly 8 rows are written: an optional "row N:" label is cut off, rows beyond the
            // eighth are ignored, and a missing row becomes an empty one.
            String[] pairs = r < rows.size() ? rows.get(r).replaceFirst("^row \\d+:", "").trim().split("\\s+") : new String[0];
            int n = pairs.length;
            // Each row is its pair count in one byte, then column and action bytes: "row 2: 3=1
            // 5=2" gives 2, 3, 1, 5, 2.
            b.write(n);
            for (int i = 0; i < n; i++) {
                String[] p = pairs[i].split("=");
                b.write(Integer.parseInt(p[0]));
                b.write(Integer.parseInt(p[1]));
            }
        }
        return b.toByteArray();
    }

    /**
     * Packed palette image, flat colour: "image ID WxH RRGGBB ..." with one palette row per colour,
     * each row a one-colour palette, and 1-bit pixels all 0.
     */
    static byte[] image(String[] w) throws IOException {
        String[] size = w[2].split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        int rows = w.length - 3;
        Bits b = new Bits();
        // Header bits, most significant first: 32 zero bits, the 8-bit depth code 0, palette rows
        // minus one, width and height minus one in 16 bits each, then one colour per row.
        b.put(0, 32);
        b.put(0, 8);          // bit depth 1
        b.put(rows - 1, 8);
        b.put(width - 1, 16);
        b.put(height - 1, 16);
        b.put(0, 8);          // one colour a row
        for (int r = 0; r < rows; r++) {
            b.put(2, 4);      // 3 bytes a colour
            b.put(0, 4);      // no alpha
            // The RRGGBB word is read as hex and written as 24 bits, after a 4-bit size code and a
            // 4-bit alpha code.
            b.put(Integer.parseInt(w[3 + r], 16), 24);
        }
        // One leading byte per pixel row plus the 1-bit pixels rounded up to whole bytes, all
        // zero: a 10x2 image needs 2 rows of 1 + 2 bytes, 6 in all.
        byte[] raw = new byte[height * (1 + ((width + 7) >> 3))];
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        // Deflater writes the zlib format by default; n is the number of compressed bytes this
        // single call produced.
        int n = z.deflate(buf);
        // The compressed length takes 16 bits, then each compressed byte follows as 8 bits.
        b.put(n, 16);
        for (int i = 0; i < n; i++) {
            b.put(buf[i] & 255, 8);
        }
        return b.bytes();
    }

    /** A one-track MIDI file: "midi ID TICKS NOTE ...", each note a quarter note. */
    static byte[] midi(String[] w) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Every word from the third on becomes a note; each one is on at delta 0 with velocity 100
        // and off 96 ticks later, one quarter note at the 96 ticks per quarter set below.
        for (int i = 2; i < w.length; i++) {
            int note = Integer.parseInt(w[i]);
            t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which every MIDI track needs.
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Standard MIDI header: format 0, one track, 96 ticks per quarter note; the track length
        // is filled in from the finished event bytes.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return b.toByteArray();
    }

    /**
     * Font records: little-endian pointers, then per font its image id (little-endian), glyph
     * width, spacing, glyph height, line height and glyph table (little-endian chars, ended by
     * 0xFFFF).
     */
    static byte[] font() {
        List<String> b = block();
        List<int[]> faces = new ArrayList<>();
        for (String l : b) {
            if (l.startsWith("glyphs ")) {
                // A "glyphs " line replaces the shared glyph string used by every face here and by
                // later text tables.
                glyphs = l.substring(7);
            } else {
                String[] w = l.split("\\s+");
                // Word 0 of a face line is ignored; words 1 to 5 are image id, glyph width,
                // spacing, glyph height and line height.
                faces.add(new int[] {Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                    Integer.parseInt(w[4]), Integer.parseInt(w[5])});
            }
        }
        // The first record starts after the 2-byte pointer of each face.
        int entry = faces.size() * 2;
        // Each record is 8 bytes plus 2 per glyph: a 2-byte image id, four 1-byte values, the
        // glyph chars and the 0xFFFF end mark. Two faces with glyphs "!?" take 4 + 2 * 12 = 28
        // bytes.
        int len = entry + faces.size() * (8 + 2 * glyphs.length());
        byte[] out = new byte[len];
        for (int f = 0; f < faces.size(); f++) {
            // The pointer is the record's offset from the start of the font data, low byte first;
            // the example above gives pointers 4 and 16.
            out[f * 2] = (byte) entry;
            out[f * 2 + 1] = (byte) (entry >> 8);
            int[] v = faces.get(f);
            out[entry] = (byte) v[0];
            out[entry + 1] = (byte) (v[0] >> 8);
            for (int i = 1; i < 5; i++) {
                out[entry + 1 + i] = (byte) v[i];
            }
            for (int i = 0; i < glyphs.length(); i++) {
                out[entry + 6 + i * 2] = (byte) glyphs.charAt(i);
                out[entry + 7 + i * 2] = (byte) (glyphs.charAt(i) >> 8);
            }
            out[entry + 6 + glyphs.length() * 2] = -1;
            out[entry + 7 + glyphs.length() * 2] = -1;
            // Moves to the next record; each face holds the same glyph table.
            entry += 8 + 2 * glyphs.length();
        }
        return out;
    }

    /** The glyph code of a character in the bitmap fonts' file format. */
    static int glyphCode(char c) {
        // Digits map to 0..9, capitals to 10..35, lower case to 92..117 and space to 45.
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 92;
        }
        if (c == ' ') {
            return 45;
        }
        int i = glyphs.indexOf(c);
        if (i < 0) {
            throw new IllegalArgumentException("no glyph for " + c);
        }
        // Other characters take their index in glyphs: the first 56 map to 36..91 and later ones
        // skip ahead to 118 upward, past the lower-case codes.
        return i < 56 ? 36 + i : 62 + i;
    }

    /**
     * Text tables: "text ID FONT" then "N: words" lines up to "end". Ids ID..ID+4 hold the five
     * sets; set s > 0 is marked by its number after entry 0.
     */
    static void texts(int id, int font) throws IOException {
        Map<Integer, String> t = new HashMap<>();
        int count = 0;
        for (String l : block()) {
            int c = l.indexOf(':');
            // The number before ':' picks the entry; count becomes the highest entry plus one, and
            // entries not listed stay empty strings.
            int n = Integer.parseInt(l.substring(0, c).trim());
            t.put(n, l.substring(c + 1).trim());
            count = Math.max(count, n + 1);
        }
        for (int set = 0; set < 5; set++) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Table layout: font byte, big-endian 16-bit count, then count + 1 big-endian 16-bit
            // offsets into the glyph bytes that follow the table. The extra offset marks the end
            // of the last entry.
            byte[] table = new byte[3 + 2 * (count + 1)];
            table[0] = (byte) font;
            table[1] = (byte) (count >> 8);
            table[2] = (byte) count;
            for (int n = 0; n <= count; n++) {
                // Each offset is the glyph-byte length before entry n. With "0: Cup" and "2:
                // \"Go\"" set 0 gets offsets 0, 3, 3, 5.
                table[3 + 2 * n] = (byte) (text.size() >> 8);
                table[4 + 2 * n] = (byte) text.size();
                String s = t.getOrDefault(n, "");
                if (s.startsWith("\"")) {
                    // A leading quote drops the first and last characters, so quotes can keep
                    // leading or trailing spaces.
                    s = s.substring(1, s.length() - 1);
                }
                if (n == 0 && set > 0) {
                    // Sets 1 to 4 append " 2" to " 5" to entry 0, which shifts the later offsets:
                    // set 1 of the example gets 0, 5, 5, 7.
                    s += " " + (set + 1);
                }
                for (char ch : s.toCharArray()) {
                    // One byte per character, the glyph code's low 8 bits; a character with no
                    // code aborts the build.
                    text.write(glyphCode(ch));
                }
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(table);
            all.write(text.toByteArray());
            put(id + set, withLength(all.toByteArray()));
        }
    }

    /**
     * Record stream of ImageUtil.readHeader: every column 8 plain bits. Each line is one record
     * (one run), or with runs, one animation whose steps are separated by commas.
     */
    static byte[] records(int columns, boolean runs) {
        List<int[]> rows = new ArrayList<>();
        List<Integer> runLengths = new ArrayList<>();
        for (String l : block()) {
            // Everything before the first ':' is a label and is skipped.
            String body = l.contains(":") ? l.substring(l.indexOf(':') + 1) : l;
            // With runs, each comma-separated step becomes its own row, and the line counts as one
            // animation of that many steps.
            String[] steps = runs ? body.split(",") : new String[] {body};
            for (String s : steps) {
                String[] w = s.trim().split("\\s+");
                int[] r = new int[columns];
                // Missing columns stay 0 and extra words are ignored.
                for (int i = 0; i < columns && i < w.length; i++) {
                    r[i] = Integer.parseInt(w[i]);
                }
                rows.add(r);
            }
            runLengths.add(steps.length);
        }
        Bits b = new Bits();
        b.put(0, 32);
        // Record header: 32 zero bits, a flag bit (1 for plain records), a 3-bit width code and a
        // 3-bit mode per run length and per column, and the column count in 8 bits.
        b.put(runs ? 0 : 1, 1);
        b.put(7, 3);        // 8 bits a run length
        b.put(0, 3);
        b.put(columns, 8);
        for (int i = 0; i < columns; i++) {
            b.put(7, 3);    // 8 bits
            b.put(0, 3);    // plain
        }
        // The number of lines takes 9 bits, so up to 511 records or animations.
        b.put(runLengths.size(), 9);
        if (runs) {
            for (int n : runLengths) {
                // Each animation's step count minus one, so 1 to 256 steps fit: "1 2 3 4, 5 6 7 8"
                // stores 1.
                b.put(n - 1, 8);
            }
        } else {
            // Plain records write a single zero byte here instead of per-line lengths.
            b.put(0, 8);
        }
        for (int[] r : rows) {
            for (int v : r) {
                // The & 255 keeps negative values to one byte: -1 is written as 255.
                b.put(v & 255, 8);
            }
        }
        return b.bytes();
    }

    /** Bit writer, most significant bit first, as ImageUtil.readBits reads. */
    static class Bits {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc;
        int n;

        void put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Bits go into acc most significant first; every 8 collected bits become a byte
                // and acc starts again. put(5, 3) then put(1, 5) writes 101 00001, the byte 0xA1.
                acc = (acc << 1) | ((value >> i) & 1);
                if (++n == 8) {
                    out.write(acc);
                    acc = 0;
                    n = 0;
                }
            }
        }

        byte[] bytes() {
            if (n > 0) {
                // Pads a partial last byte with zero bits; after the pad the writer is back on a
                // byte boundary.
                put(0, 8 - n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Assembler for the surface bytecode that RasterScreen runs. One version; sprites, include
     * ranges ("routine") and keyframes with their enter, frame and leave ranges, as in
     * src/main/data/menu.txt.
     */
    static class Surface {
        /**
         * One namespace for sprites, routines and keyframes, each mapped to its index within its
         * own kind; operand() and instruction() resolve names through it.
         */
        static Map<String, Integer> names = new HashMap<>();
        /**
         * An opcode is the index of its mnemonic; the empty strings hold indices 8, 9, 11 and 12,
         * which no non-empty mnemonic can match.
         */
        static String[] ops = {"show", "showall", "hide", "hideall", "timer", "pos", "layer", "entry", "", "",
            "rebuild", "", "", "view1", "view2", "view3", "call", "if", "goto", "version", "set", "add", "sub",
            "mul", "div", "mod", "shl", "shr", "num", "field", "getfield", "return", "resume", "hold", "draw",
            "cmd", "vh", "vw", "and"};
        static String[] tests = {"==", "!=", ">", "<", ">=", "<="};

        static byte[] assemble(List<String> src) throws IOException {
            List<String> sprites = new ArrayList<>();
            List<String> subs = new ArrayList<>();
            // Cleared per call because the map is static and is shared with operand() during the
            // second pass.
            names.clear();
            List<String> frames = new ArrayList<>();
            for (String l : src) {
                String[] w = l.split("\\s+");
                // A name that is already taken by any kind aborts, since all three kinds share one
                // map.
                if (w[0].matches("sprite|routine|keyframe") && names.containsKey(w[1])) {
                    throw new IOException("name given twice: " + w[1]);
                }
                if (w[0].equals("sprite")) {
                    names.put(w[1], sprites.size());
                    sprites.add(l);
                } else if (w[0].equals("routine")) {
                    names.put(w[1], subs.size());
                    subs.add(w[1]);
                } else if (w[0].equals("keyframe")) {
                    names.put(w[1], frames.size());
                    frames.add(w[1]);
                }
            }
            // Ranges: the subs, then enter, frame and leave of each keyframe.
            int rangeCount = subs.size() + 3 * frames.size();
            ByteArrayOutputStream[] ranges = new ByteArrayOutputStream[rangeCount];
            for (int i = 0; i < rangeCount; i++) {
                ranges[i] = new ByteArrayOutputStream();
            }
            // cur is the range that instructions go to; it starts null, so every instruction needs
            // an earlier routine, enter, frame or leave line.
            ByteArrayOutputStream cur = null;
            int frame = -1;
            List<Integer> open = new ArrayList<>();
            for (String l : src) {
                String[] w = l.split("\\s+");
                switch (w[0]) {
                    case "sprite":
                        continue;
                    case "routine":
                        cur = ranges[names.get(w[1])];
                        continue;
                    case "keyframe":
                        frame = names.get(w[1]);
                        continue;
                    case "enter":
                    case "frame":
                    case "leave":
                        // Keyframe k's enter, frame and leave ranges sit at subs.size() + 3k, + 1
                        // and + 2.
                        cur = ranges[subs.size() + 3 * frame + (w[0].equals("enter") ? 0 : w[0].equals("frame") ? 1 : 2)];
                        continue;
                    case "endif":
                        // endif closes the innermost open if, recorded as the offset of its opcode
                        // byte in this range.
                        int at = open.remove(open.size() - 1);
                        byte[] code = cur.toByteArray();
                        // The skip counts from the byte after the opcode to the current end:
                        // placeholder, conditions and body. An if at 10 with 3 condition bytes and
                        // a 7-byte body ends at 23, giving 12.
                        int skip = code.length - (at + 1);
                        code[at + 1] = (byte) skip;
                        code[at + 2] = (byte) (skip >> 8);
                        // The stream cannot be edited in place, so it is refilled with the patched
                        // copy.
                        cur.reset();
                        cur.write(code);
                        continue;
                    default:
                        break;
                }
                // An unknown mnemonic aborts the build.
                int op = Arrays.asList(ops).indexOf(w[0]);
                if (op < 0) {
                    throw new IOException("unknown instruction " + l);
                }
                if (op == 17) {
                    // The if's opcode position is pushed before it is written so endif can patch
                    // the two bytes after it.
                    open.add(cur.size());
                }
                instruction(cur, op, w, l);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int dataStart = 4;
            // The header is four little-endian shorts, then rangeCount + 1 offsets; the code
            // begins right after them.
            int codeStart = dataStart + 4 + 2 * (rangeCount + 1);
            int codeLength = 0;
            for (ByteArrayOutputStream r : ranges) {
                codeLength += r.size();
            }
            int countAt = codeStart + codeLength;
            // Header: 1, the data start 4, the distance from the data start to the sprite count,
            // and the number of routines.
            short16(b, 1);
            short16(b, dataStart);
            short16(b, countAt - dataStart);
            short16(b, subs.size());
            int start = codeStart;
            for (int i = 0; i <= rangeCount; i++) {
                // Offsets are relative to their own field at 8 + 2i; the extra last one points at
                // the end of the code. Ranges of 5, 0, 3 and 2 bytes start at 18, so the fields
                // hold 10, 13, 11, 12, 12.
                short16(b, start - (dataStart + 4 + 2 * i));
                if (i < rangeCount) {
                    start += ranges[i].size();
                }
            }
            for (ByteArrayOutputStream r : ranges) {
                b.write(r.toByteArray());
            }
            // The sprite count is one byte, followed by a self-relative 16-bit offset per sprite
            // and then the payloads.
            b.write(sprites.size());
            List<byte[]> payloads = new ArrayList<>();
            for (String s : sprites) {
                payloads.add(sprite(s.split("\\s+")));
            }
            int payloadAt = countAt + 1 + 2 * sprites.size();
            for (int i = 0; i < sprites.size(); i++) {
                // Like the range table, each value is the payload's position minus the position of
                // its own offset field.
                short16(b, payloadAt - (countAt + 1 + 2 * i));
                payloadAt += payloads.get(i).length;
            }
            for (byte[] p : payloads) {
                b.write(p);
            }
            return b.toByteArray();
        }

        static void instruction(ByteArrayOutputStream out, int op, String[] w, String line) throws IOException {
            out.write(op);
            // view1 to view3 take two packed coordinates; call and goto take a name's index byte;
            // version takes a name index and a number byte.
            if (op >= 13 && op <= 15) {
                int32(out, coord(w[1], w[2]));
                int32(out, coord(w[3], w[4]));
            } else if (op == 16 || op == 18) {
                out.write(names.get(w[1]));
            } else if (op == 19) {
                out.write(names.get(w[1]));
                out.write(Integer.parseInt(w[2]));
            } else if (op == 17) {
                short16(out, 0);
                // The conditions follow "if "; each is one byte with bit 7 set on the last one.
                String[] conds = line.substring(3).split(",");
                for (int i = 0; i < conds.length; i++) {
                    String[] c = conds[i].trim().split("\\s+");
                    int last = i == conds.length - 1 ? 128 : 0;
                    if (c[0].equals("timer")) {
                        // "timer" is 65; a single word is its number with '!' and letters removed,
                        // plus 32 when negated: "!flag3" is 35, or 163 when it is the last.
                        out.write(65 | last);
                    } else if (c.length == 1) {
                        boolean not = c[0].startsWith("!");
                        out.write((Integer.parseInt(c[0].replaceAll("[!a-z]", "")) + (not ? 32 : 0)) | last);
                    } else {
                        // A comparison is 66 plus the test's index, then two operands: "r1 >= 5"
                        // gives 70, 5 and 10.
                        out.write((66 + Arrays.asList(tests).indexOf(c[1])) | last);
                        short16(out, operand(c[0]));
                        short16(out, operand(c[2]));
                    }
                }
            } else if (op == 5) {
                short16(out, operand(w[1]));
                int32(out, coord(w[2], w[3]));
            } else if (op == 29 || op == 30) {
                short16(out, operand(w[1]));
                out.write(Integer.parseInt(w[2]));
                // field takes an operand, a byte and an operand; getfield ends with a target
                // instead.
                short16(out, op == 29 ? operand(w[3]) : target(w[3]));
            } else if (op >= 20 && op <= 27 || op >= 36) {
                // set to shr and the ops from vh on take a target then an operand; cmd takes the
                // reverse order.
                short16(out, target(w[1]));
                short16(out, operand(w[2]));
            } else if (op == 35) {
                short16(out, operand(w[1]));
                short16(out, target(w[2]));
            } else {
                // Every other op writes each remaining word as a 16-bit operand.
                for (int i = 1; i < w.length; i++) {
                    short16(out, operand(w[i]));
                }
            }
        }

        static byte[] sprite(String[] w) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Sprite lines are "sprite NAME KIND ... LAYER", and the last word is always the layer
            // byte.
            int layer = Integer.parseInt(w[w.length - 1]);
            // Kind bytes: image 0, region 1, rect 4, text 5, wrap 6, slot 7, panel 8.
            switch (w[2]) {
                case "image": // resource, position
                    b.write(0);
                    short16(b, Integer.parseInt(w[3]));
                    int32(b, coord(w[4], w[5]));
                    b.write(layer);
                    break;
                case "region": // resource, source x y w h, position
                    b.write(1);
                    short16(b, Integer.parseInt(w[3]));
                    int32(b, coord(w[8], w[9]));
                    b.write(layer);
                    for (int i = 4; i < 8; i++) {
                        // The four source values are stored minus 127 as bytes: 0 becomes 0x81 and
                        // 127 becomes 0.
                        b.write(Integer.parseInt(w[i]) - 127);
                    }
                    break;
                case "rect": // colour, corner, far corner
                    b.write(4);
                    // The RRGGBB hex colour is written low byte first: "FF8000" gives 00, 80, FF.
                    int color = Integer.parseInt(w[3], 16);
                    b.write(color);
                    b.write(color >> 8);
                    b.write(color >> 16);
                    int32(b, coord(w[4], w[5]));
                    int32(b, coord(w[6], w[7]));
                    b.write(layer);
                    break;
                case "text": // text resource, entry, position
                case "slot": // text resource, text slot, position
                    b.write(w[2].equals("text") ? 5 : 7);
                    short16(b, Integer.parseInt(w[3]));
                    b.write(Integer.parseInt(w[4]));
                    int32(b, coord(w[5], w[6]));
                    b.write(layer);
                    break;
                case "wrap": // text resource, entry, corner, far corner
                    b.write(6);
                    short16(b, Integer.parseInt(w[3]));
                    b.write(Integer.parseInt(w[4]));
                    int32(b, coord(w[5], w[6]));
                    int32(b, coord(w[7], w[8]));
                    b.write(layer);
                    break;
                case "panel": // kind, corner, far corner
                    b.write(8);
                    b.write(Integer.parseInt(w[3]));
                    int32(b, coord(w[4], w[5]));
                    int32(b, coord(w[6], w[7]));
                    b.write(layer);
                    break;
                default:
                    throw new IOException("unknown sprite " + w[2]);
            }
            return b.toByteArray();
        }

        /** A constant, rN (a register), @rN (the register that rN names) or a name. */
        static int operand(String s) {
            if (s.startsWith("@r")) {
                // Operands tag their low bits: constants and names are value << 1 (bit 0 clear),
                // rN is N << 2 | 1 and @rN is N << 2 | 3. "r3" gives 13, "@r3" 15, "7" 14.
                return (Integer.parseInt(s.substring(2)) << 2) + 3;
            }
            if (s.startsWith("r")) {
                return (Integer.parseInt(s.substring(1)) << 2) + 1;
            }
            // A known name gives its index encoded like a constant.
            if (names.containsKey(s)) {
                return names.get(s) << 1;
            }
            return Integer.parseInt(s) << 1;
        }

        static int target(String s) {
            if (s.startsWith("@r")) {
                // Targets use the clear-bit-0 tags: @rN is N << 2 | 2, and anything else parses
                // from its second character as rN, N << 2.
                return (Integer.parseInt(s.substring(2)) << 2) + 2;
            }
            return Integer.parseInt(s.substring(1)) << 2;
        }

        /**
         * A packed position: each axis "[vN.]A operand", A one of L (from the start), R (from the
         * far edge), C (centred) or F (a fraction in 256ths); N the viewport.
         */
        static int coord(String x, String y) {
            int slot = 0;
            // Only x can carry the "vN." prefix, and N is a single digit.
            if (x.startsWith("v")) {
                slot = x.charAt(1) - '0';
                x = x.substring(3);
            }
            String anchors = "LRCF";
            // Bits 31-30 and 29-28 hold the x and y anchor indices, 27-26 the viewport, then each
            // operand plus 4096 in 13 bits. So operands from -4096 to 4095 keep their value:
            // coord("C0", "L20") gives 2 << 30 | 4096 << 13 | 4136.
            return (anchors.indexOf(x.charAt(0)) << 30) | (anchors.indexOf(y.charAt(0)) << 28) | (slot << 26)
                | (((operand(x.substring(1)) + 4096) & 0x1FFF) << 13) | ((operand(y.substring(1)) + 4096) & 0x1FFF);
        }

        static void short16(ByteArrayOutputStream b, int v) {
            // Low 16 bits, little-endian.
            b.write(v);
            b.write(v >> 8);
        }

        static void int32(ByteArrayOutputStream b, int v) {
            // Little-endian: the low half first, then the high half.
            short16(b, v);
            short16(b, v >> 16);
        }
    }
}
