/*
 * Draws text as glyphs cut from a sheet image, using the metrics of whichever font was last
 * selected. loadFont reads the font table and the main text block. selectFont must run before any
 * lookup, drawing or wrapping, because charSpacing, glyph size, lineHeight and glyphTableOffset
 * all come from it. Text blocks start with a table of big-endian offsets that getEntryOffset and
 * getEntryLength resolve; an entry's bytes are glyph indexes that drawGlyphs draws directly and
 * decodeString maps to characters. wrapText lays an entry out into wrapBuffer and keeps the source
 * array in lastText, which drawWrappedLines then reads page by page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    /**
     * Begins with one little-endian 16-bit pointer per font at index*2; each points to the font's
     * record, which selectFont and getFontEntryStart read.
     */
    public static byte[] fontData;
    /**
     * Holds -1 after loadFont, so the next selectFont always reloads the metrics.
     */
    public static int currentFont;
    public static int glyphWidth;
    public static int glyphHeight;
    public static int charSpacing;
    public static int lineHeight;
    public static int glyphTableOffset;
    /**
     * Together with lastText, this is the cache key that lets wrapText skip repeated layouts.
     */
    public static int lastKey;
    public static byte[] lastText;
    /**
     * Holds 256 slots, so a layout fits at most 125 lines: 3 header slots, 2 per line and 2 for
     * the terminator.
     */
    public static short[] wrapBuffer;
    public static byte[] mainTexts;

    static void loadFont(int index) {
        fontData = ImageUtil.readByteArray(index);
        currentFont = -1;
        // wrapText writes into this buffer, so loadFont must run before any wrapping.
        wrapBuffer = new short[256];
        // The resource id is 57 or 58, picked by one bit, and loadBlock selects font 0 first.
        mainTexts = loadBlock(57 + DrawUtil.readBits(224, 1), 0);
    }

    static int fontOf(byte[] data) {
        return data[0];
    }

    static int getEntryLength(byte[] data, int index) {
        // The offset table holds big-endian 16-bit values from byte 3 on, and an entry's length is
        // the next offset minus its own. For index 2, base is 7, so bytes 7-8 are subtracted from
        // bytes 9-10.
        int base = ((index & 511) << 1) + 3;
        return ((((data[base + 2] & 255) << 8) + (data[base + 3] & 255))
                - (((data[base] & 255) << 8) + (data[base + 1] & 255)));
    }

    static int getEntryOffset(byte[] data, int index) {
        // Bytes 1-2 hold the table count, and only its low 9 bits are used.
        int fonts = ((data[1] & 255) << 8) + (data[2] & 255);
        int table = fonts & 511;
        int base = ((index & 511) << 1) + 3;
        int value = ((data[base] & 255) << 8) + (data[base + 1] & 255);
        // Offsets count from just past the table. That is 3 header bytes plus count+1 two-byte
        // offsets (the extra one closes the last entry), which gives 5 + 2*count.
        return value + (5 + (table << 1));
    }

    static void selectFont(int index) {
        if (index == currentFont) {
            return;
        }
        currentFont = index;
        int ptr = index << 1;
        // Font pointers are little-endian, unlike the big-endian offsets in text blocks.
        int entry = ((fontData[ptr + 1] & 255) << 8) + (fontData[ptr] & 255);
        glyphWidth = fontData[entry + 2] & 255;
        charSpacing = fontData[entry + 3] & 255;
        glyphHeight = fontData[entry + 4] & 255;
        lineHeight = fontData[entry + 5] & 255;
        // The record's bytes 2-5 hold the metrics, and the glyph table of 16-bit little-endian
        // character codes starts at byte 6.
        glyphTableOffset = entry + 6;
    }

    static int getFontEntryStart(int index) {
        int ptr = index << 1;
        int entry = ((fontData[ptr + 1] & 255) << 8) + (fontData[ptr] & 255);
        // Returns the little-endian 16-bit value stored in the first two bytes of the font's
        // record.
        return (((fontData[entry + 1] & 255) << 8) + (fontData[entry] & 255));
    }

    // Writes the decimal digits of value into src at start; src[blockStart] holds the block's length
    static int insertInt(int value, short[] src, int start, boolean blockAligned, boolean replaceSingle) {
        int blockStart = 0;
        if (blockAligned) {
            // Rounds start down to a multiple of 32, so each 32-slot block keeps its own length in
            // its first slot.
            blockStart = (start >> 5) << 5;
        }
        byte[] str = ("" + value).getBytes();
        // Counts the slots after the digits that must be kept when the digits overwrite str.length
        // slots in place. With src[0]=10, start=4 and value 123 this gives 10+0-4-3+1=4.
        int n = src[blockStart] + blockStart - start - str.length + 1;

        if (replaceSingle) {
            // In this mode one slot at start is replaced by all the digits, so everything after it
            // moves by str.length-1. With src[0]=10, start=4 and 123 this gives n=6.
            n = src[blockStart] - (start - blockStart);
        }
        short[] tail = new short[n];

        if (replaceSingle) {
            System.arraycopy(src, start + 1, tail, 0, n);
        } else {
            System.arraycopy(src, start + str.length, tail, 0, n);
        }

        for (int i = 0; i < str.length; i++) {
            src[start + i] = (short)str[i];
        }

        // When replaceSingle is false, the tail goes back where it came from, so only the digit
        // slots change.
        System.arraycopy(tail, 0, src, start + str.length, n);
        // Rebuilds the block length. In the replaceSingle example, 6+4+3-1=12, so the block grows
        // by 2; without replaceSingle it stays at 10.
        n += start - blockStart + str.length - 1;
        src[blockStart] = (short)n;
        return n;
    }

    static void decodeChars(byte[] data, int src, int count, short[] dest, int destStart) {
        for (int i = 0; i < count; i++) {
            // Masks each byte to 0-255 before mapping.
            dest[destStart + i] = mapCharCode(data[src + i] & 255);
        }
    }

    /**
     * Codes 0-9 become digits, 10-35 uppercase and 92-117 lowercase, and 45 becomes a space,
     * tested before the 36-91 table range. Codes 36-91 read glyph table slots 0-55, and 118-226
     * continue from slot 56 on. Any other code is returned unchanged, and an exception while
     * reading the table gives 0.
     */
    private static short mapCharCode(int code) {
        try {
            int base = 0;

            if (code < 10) {
                code += '0';
            } else if (code < 36) {
                code = (code - 10) + 'A';
            } else if ((code >= 92) && (code <= 117)) {
                code = (code - 92) + 'a';
            } else if (code == 45) {
                code = 32;
            } else if ((code >= 36) && (code <= 91)) {
                base = glyphTableOffset + ((code - 36) << 1);
                code = ((fontData[base + 1] & 255) << 8) + (fontData[base] & 255);
            } else if ((code >= 118) && (code <= 226)) {
                base = glyphTableOffset + ((code - 62) << 1);
                code = ((fontData[base + 1] & 255) << 8) + (fontData[base] & 255);
            }
        } catch (Exception ex) {
            return 0;
        }
        return (short)code;
    }

    /**
     * Inverse of mapCharCode. Table slot s maps to 36+s, and results above 91 move up by 26 to
     * skip the lowercase range, so slot 56 gives 92+26=118.
     */
    private static int charToGlyphIndex(int ch) {
        int base = 0;
        int c = ch & 511;
        if ((c >= 'a') && (c <= 'z')) {
            ch = (byte)((c - 'a') + 92);
        } else if ((c >= 'A') && (c <= 'Z')) {
            ch = (byte)((c - 'A') + 10);
        } else if ((c >= '0') && (c <= '9')) {
            ch = (byte)(c - '0');
        } else if (c == ' ') {
            ch = 45;
        } else {
            // A character not found in the table draws as the space glyph.
            ch = 45;
            base = glyphTableOffset;
            while (true) {
                if (c == (((fontData[base + 1] & 255) << 8) + (fontData[base] & 255))) {
                    ch = 36 + ((base - glyphTableOffset) >> 1);
                    if (ch > 91) {
                        ch += 26;
                    }
                    return ch;
                }
                base += 2;
                // The scan stops at the end of the data or at a byte of 255, which ends the
                // font's glyph table.
                if (base == fontData.length || (fontData[base] & 255) == 255) {
                    break;
                }
            }
        }
        return ch;
    }

    static void drawText(Graphics graphics, Image image, int x, int y, String text) {
        short[] chars = new short[text.length()];
        for (int i = 0; i < chars.length; i++) {
            // Each char is copied as its 16-bit code, and charToGlyphIndex masks it to 9 bits.
            chars[i] = (short)text.charAt(i);
        }
        drawShorts(graphics, image, x, y, chars, 0, chars.length);
    }

    static void drawBytes(Graphics graphics, Image image, int x, int y, byte[] bytes, int offset, int count) {
        // The whole array is converted, but only count bytes from offset are drawn.
        short[] chars = new short[bytes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (short)bytes[i];
        }
        drawShorts(graphics, image, x, y, chars, offset, count);
    }

    static void drawShorts(Graphics graphics, Image image, int x, int y, short[] chars, int offset, int count) {
        int idx, glyphX, glyphY;

        // x == -1 centres the text
        if (x == -1) {
            // Centres count*charSpacing across screenWidth and adds a fixed 28. For a screenWidth
            // of 176, 10 chars and a spacing of 8, x = 28 + (96>>1) = 76.
            x = 28 + ((DrawUtil.screenWidth - (count * charSpacing)) >> 1);
        }


        while (count > 0) {
            idx = charToGlyphIndex(chars[offset]);
            // The sheet holds 46 glyphs per row, so index 50 is cut from column 4, row 1.
            glyphX = (idx % 46) * glyphWidth;
            glyphY = (idx / 46) * glyphHeight;
            DrawUtil.drawImageClipped(graphics, image, x, y, glyphX, glyphY, glyphWidth, glyphHeight, 0);
            x += charSpacing;
            offset++;
            count--;
        }
    }


    static void drawEncoded(Graphics graphics, Image image, int x, int y, byte[] data, int index) {
        // Entry bytes are already glyph indexes, so no character mapping is done.
        drawGlyphs(graphics, image, x, y, data, getEntryOffset(data, index), getEntryLength(data, index));
    }

    static void drawGlyphs(Graphics graphics, Image image, int x, int y, byte[] indexes, int offset, int count) {
        int glyphX;
        int glyphY;

        while (count > 0) {
            // The byte is read as unsigned, so indexes run from 0 to 255.
            glyphX = ((indexes[offset] & 255) % 46) * glyphWidth;
            glyphY = ((indexes[offset] & 255) / 46) * glyphHeight;
            DrawUtil.drawImageClipped(graphics, image, x, y, glyphX, glyphY, glyphWidth, glyphHeight, 0);
            x += charSpacing;
            offset++;
            count--;
        }
    }

    // Splits text into lines at spaces (code 45); wrapBuffer holds page count, line count,
    // lines per page, then (start, length) pairs terminated by -1
    static void wrapText(int width, int flags, byte[] text, int start, int length) {
        int pos = 0;
        int lineH = 0;
        int i = 0;
        // Packs width, page height and start into one int, with text identity checked on top.
        // Length is not part of the key.
        int key = (width << 24) + (flags << 16) + start;
        if ((lastText == text) && (key == lastKey)) {
            return;
        }
        lastText = text;
        lastKey = key;
        wrapBuffer[0] = 0;
        wrapBuffer[1] = 0;
        wrapBuffer[2] = 0;
        pos = start;
        i = 3;
        lineH = 0;
        // Needs a selected font with a nonzero charSpacing.
        int charsPerLine = width / charSpacing;

        // flags acts as the page height, and nothing is laid out unless it exceeds one line.
        while (length > 0 && flags > lineHeight) {
            byte c = text[pos];
            // Skips leading spaces so that no line starts with one.
            while ((c = text[pos]) == 45) {
                pos++;
                if (--length <= 0) break;
            }
            // Trailing spaces end the layout; the -1 terminator and the final page count follow.
            if (length <= 0) break;

            int chunk;
            if (charsPerLine >= length) {
                chunk = length;
            } else {
                // Backs up from pos+charsPerLine to the last space. With 10 chars per line and a
                // space at pos+6, chunk is 6, and that space is skipped on the next pass. A word
                // longer than a line is cut at charsPerLine.
                chunk = charsPerLine;
                int idx = pos + charsPerLine;
                while (idx >= pos && (text[idx] & 255) != 45) {
                    idx--;
                    chunk--;
                }
                if (chunk <= 0) chunk = charsPerLine;
            }

            wrapBuffer[i] = (short) pos;
            wrapBuffer[i + 1] = (short) chunk;
            i += 2;

            lineH += lineHeight;
            // A page closes once the accumulated height exceeds the page height, and the line
            // that overflowed starts the next page. The first page fixes lines per page for
            // drawWrappedLines.
            if (lineH > flags) {
                lineH = lineHeight;
                wrapBuffer[0]++;
                if (wrapBuffer[2] == 0) {
                    wrapBuffer[2] = wrapBuffer[1];
                }
            }
            wrapBuffer[1]++;

            pos += chunk;
            length -= chunk;
        }

        // Counts a partly filled last page.
        if (lineH != 0) wrapBuffer[0]++;
        wrapBuffer[i] = -1;
        wrapBuffer[i + 1] = 0;
    }


    static void drawWrappedLines(Graphics graphics, Image image, int x, int y, int width, int height, int align, int page) {
        int line;
        int i;

        // Page numbers count from zero.
        if (page > wrapBuffer[0]) {
            return;
        }
        // Lines per page is 0 when everything fit on one page, so page 0 always starts at slot 3.
        // For page 1 with 4 lines per page, i = 3 + 8 = 11.
        i = (page * wrapBuffer[2] << 1) + 3;
        if (align == 3) {
            // Align 3 centres the block vertically using the count of lines on this page.
            line = wrapBuffer[1] - page * wrapBuffer[2];
            // The last page may hold fewer lines; the count is capped at lines per page.
            if (wrapBuffer[2] > 0 && line > wrapBuffer[2]) {
                line = wrapBuffer[2];
            }
            y += ((height - (line * lineHeight)) >> 1);
        }
        // Stops at the -1 terminator or when the remaining height cannot fit another line.
        while ((wrapBuffer[i] >= 0) && (height >= lineHeight)) {
            // Align 0 right-aligns, 1 left-aligns, and 2 or any other value centres each line
            // horizontally.
            switch(align) {
                case 0:
                    line = ((x + width) - (wrapBuffer[i + 1] * charSpacing));
                    break;
                case 1:
                    line = x;
                    break;
                case 2:
                    line = x + ((width - (wrapBuffer[i + 1] * charSpacing)) >> 1);
                    break;
                default:
                    line = x + ((width - (wrapBuffer[i + 1] * charSpacing)) >> 1);
                    break;
            }
            // Reads from lastText, so wrapText must have laid out this same text first.
            drawGlyphs(graphics, image, line, y, lastText, wrapBuffer[i], wrapBuffer[i + 1]);
            y += lineHeight;
            height -= lineHeight;
            i += 2;
        }
    }

    static byte[] loadBlock(int id, int fontId) {
        // Selects the font first so that later decoding and drawing of the block use its metrics.
        selectFont(fontId);
        return ImageUtil.readByteArray(id);
    }

    static String decodeString(byte[] data, int index) {
        // Decoding uses the selected font's glyph table for codes outside the plain letter, digit
        // and space ranges.
        int len = getEntryLength(data, index);
        int off = getEntryOffset(data, index);
        short[] chars = new short[len];
        decodeChars(data, off, len, chars, 0);
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = (char)chars[i];
        }
        return new String(result);
    }

    /**
     * Only entries 7, 8, 12 and 13 are patched, and entry 13 has two slots. The first marker
     * character in each slot is replaced by a byte picked from a 6-wide row, with the column
     * chosen by DrawUtil.readBits.
     */
    static void setPlaceholder(byte[] data, int index) {
        int i,
                pos,
                offset,
                row,
                count;
        byte[] replacements = {5, 5, 0, '0', 0, '0',
                0, '0', 5, 5, '0', 0, '0', 0, '0', 0, 5, 5, '0', 0,
                '0', 0, 5, 5, 0, '0', 5, 5, '0', 0};
        String str;

        offset = getEntryOffset(data, index);
        if (((index == 7) || (index == 8)) || (index == 12) || (index == 13)) {
            str = decodeString(data, index);
            count = index == 13 ? 2 : 1;
            // Indexes 7, 8, 12 and 13 map to rows 0, 1, 2 and 3, and the second slot of entry 13
            // uses row 4.
            row = index > 8 ? index - 10 : index - 7;
            pos = 0;
            for (int n = 0; n < count; n++) {
                for (i = 0; i < str.length(); i++) {
                    if (((str.charAt(i) == '$') || (str.charAt(i) == '5')) || (str.charAt(i) == '0') || (str.charAt(i) == '#')) {
                        // str is cut after each marker, so pos adds up the cut lengths to stay an
                        // offset into the whole entry. With markers at 2 and 5, the first write
                        // goes to offset 2, pos becomes 3, and the second finds i=2, giving 5.
                        pos += i;
                        break;
                    }
                }
                if (i < str.length()) {
                    str = str.substring(i + 1);
                    // Writes the raw byte into the encoded entry, replacing the marker in data.
                    data[offset + pos++] = replacements[((row + n) * 6) + DrawUtil.readBits(202, 1)];
                }
            }
        }
    }
}
