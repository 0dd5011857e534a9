/*
 * Helpers for image copying, colour conversion, CRC-32, simple shapes, bit packing and decoding
 * packed resource streams. Decoding shares static state: readHeader opens a stream through the
 * shared bitReader and fills pixelCache, typeCache and compressedDataCache. Each readBlock call
 * then unpacks one run until the run index becomes -1, and resetBuffers clears the element
 * descriptors and drops the stream. openStream and readByteArray replace bitReader, so calling
 * them while a decode is in progress changes what later reads return. initBuffers must run before
 * decoding and initCrcTable before crc32.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

    /**
     * Filled by initCrcTable; crc32 reads it without checking.
     */
    static long[] crcTable;
    /**
     * Slots hold type, bits per element, size code, elements per row, run count, and the next run
     * index or -1 once all runs are read.
     */
    static int[] pixelCache;
    /**
     * Four bytes per element: value width, escape constant, added offset and flag bits. 128 bytes
     * allow 32 elements.
     */
    static byte[] typeCache;
    /**
     * Each byte holds one run's row count minus one.
     */
    static byte[] compressedDataCache;
    static BitReader bitReader;

    public static void copyImageRegion(int srcIndex, int destIndex, int srcX, int srcY, int width, int height, int flags) {
        // Creates a new mutable image of the region's size and copies the source region into it at
        // 0,0.
        DrawUtil.images[destIndex] = Image.createImage(width, height);
        DrawUtil.drawImageClipped(DrawUtil.images[destIndex].getGraphics(), DrawUtil.images[srcIndex], 0, 0, srcX, srcY, width, height, flags);
    }

    /**
     * Depth 0 unpacks 3-3-2 bits and depth 1 unpacks 5-6-5; any other depth returns the value
     * unchanged. For depth 1, 0xF800 gives r = 31*255/31 = 255, or 0xFF0000.
     */
    public static int toRgb(int rgb, int depth) {
        int r = 0, g = 0, b = 0;
        switch (depth) {
            case 0:
                r = (rgb >> 5) * 255 / 7;
                g = ((rgb >> 2) & 0x7) * 255 / 7;
                b = (rgb & 0x3) * 255 / 3;
                break;
            case 1:
                r = (rgb >> 11) * 255 / 31;
                g = ((rgb >> 5) & 0x3F) * 255 / 63;
                b = (rgb & 0x1F) * 255 / 31;
                break;
            default:
                return (rgb);
        }
        return (r << 16) | (g << 8) | b;
    }

    public static void initCrcTable() {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long v = i;
            for (int j = 0; j < 8; j++) {
                if ((v & 0x00000001) == 0x00000001) {
                    // Uses the standard reflected CRC-32 polynomial, one table entry per byte
                    // value.
                    v = 0xEDB88320L ^ (v >> 1);
                } else {
                    v = (v >> 1);
                }
            }
            crcTable[i] = v;
        }
    }

    // CRC-32 over bs[offset] up to, but not including, bs[length]
    public static int crc32(byte[] bs, int offset, int length) {
        long crc = 0xFFFFFFFFL;
        for (int i = offset; i < length; i++) {
            // The byte is sign-extended, but the & 0xFF keeps the table index between 0 and 255.
            crc = crcTable[(int) ((crc ^ bs[i]) & 0xFF)] ^ (crc >> 8);
        }
        // The int constant widens to -1L and flips every bit; the int cast keeps the low 32 bits,
        // which hold the standard CRC-32.
        crc ^= 0xFFFFFFFF;
        return ((int) crc);
    }

    /**
     * Each factor byte is taken as signed, -128 to 127, and scales its channel by (256+f)/256,
     * clamped to 0-255. Red 200 with factor 64 gives (51200+12800)>>8 = 250; factor -128 gives
     * 100.
     */
    static int blendColor(int rawColor, int alphaFactor) {
        int r = (byte) ((alphaFactor & 0xFF0000) >> 16);
        int g = (byte) ((alphaFactor & 0xFF00) >> 8);
        int b = (byte) (alphaFactor & 0x000000FF);
        int srcRed = ((rawColor & 0x00FF0000) >> 16);
        int resultRed = (srcRed << 8) + srcRed * r;
        resultRed >>= 8;
        if (resultRed > 255) resultRed = 255;
        else if (resultRed < 0) resultRed = 0;
        int srcGreen = (rawColor & 0x0000FF00) >> 8;
        int resultGreen = (srcGreen << 8) + srcGreen * g;
        resultGreen >>= 8;
        if (resultGreen > 255) resultGreen = 255;
        else if (resultGreen < 0) resultGreen = 0;
        int srcBlue = rawColor & 0x000000FF;
        int resultBlue = (srcBlue << 8) + srcBlue * b;
        resultBlue >>= 8;
        if (resultBlue > 255) resultBlue = 255;
        else if (resultBlue < 0) resultBlue = 0;
        return ((resultRed << 16) | (resultGreen << 8) | resultBlue);
    }

    static void fillCircle(Graphics g2, int cx, int cy, int r, int color) {
        int x = 0,
                y = r,
                p = 3 - (r << 1);
        g2.setColor(color);
        // Midpoint circle stepping; each pass fills four horizontal spans mirrored across both
        // axes. Each span is 2x or 2y pixels wide, starting at the left edge.
        while (y >= x) {
            g2.fillRect(cx - x, cy + y, x << 1, 1);
            g2.fillRect(cx - x, cy - y, x << 1, 1);
            g2.fillRect(cx - y, cy + x, y << 1, 1);
            g2.fillRect(cx - y, cy - x, y << 1, 1);
            if (p < 0) p += (x++ << 1) + 3;
            else p += ((x++ - y--) << 1) + 3;
        }
        // Resets the colour to black afterwards, as the other shape helpers do.
        g2.setColor(0xFF000000);
    }

    static void drawOutlinedString(Graphics g2, String text, int x, int y, int outlineColor, int textColor) {
        // Eight copies offset by one pixel form the outline before the text is drawn on top.
        g2.setColor(outlineColor);
        g2.drawString(text, x - 1, y - 1, 0);
        g2.drawString(text, x, y - 1, 0);
        g2.drawString(text, x + 1, y - 1, 0);
        g2.drawString(text, x - 1, y, 0);
        g2.drawString(text, x + 1, y, 0);
        g2.drawString(text, x - 1, y + 1, 0);
        g2.drawString(text, x, y + 1, 0);
        g2.drawString(text, x + 1, y + 1, 0);
        g2.setColor(textColor);
        g2.drawString(text, x, y, 0);
        g2.setColor(0xFF000000);
    }

    static void fillBevelRect(Graphics g2, int x, int y, int w, int h, int outerColor, int innerColor, int border) {
        fillOctagon(g2, x, y, w, h, outerColor);
        // The inner shape is inset by border on every side, leaving a band of border pixels in
        // outerColor.
        fillOctagon(g2, x + border, y + border, w - (border << 1), h - (border << 1), innerColor);
    }

    static void fillOctagon(Graphics g2, int x, int y, int w, int h, int color) {
        g2.setColor(color);
        // Four rectangles, each shorter and wider than the last, build cut corners up to 5 pixels
        // deep.
        g2.fillRect(x, y + 4, w, h - 8);
        g2.fillRect(x + 1, y + 2, w - 2, h - 4);
        g2.fillRect(x + 3, y + 1, w - 6, h - 2);
        g2.fillRect(x + 5, y, w - 10, h);
        g2.setColor(0xFF000000);
    }

    public static void tileImage(Graphics g2, Image src, int destX, int destY, int regionW, int regionH, int srcX, int srcY, int tileW, int tileH, int flags) {
        // regionW and regionH are end coordinates, not sizes, and the last tile may reach past
        // them.
        for (int ty = destY; ty <= regionH; ty += tileH) {
            for (int tx = destX; tx <= regionW; tx += tileW) {
                DrawUtil.drawImageClipped(g2, src, tx, ty, srcX, srcY, tileW, tileH, flags);
            }
        }
    }

    // Reads n bits starting at bit position bitPos, most significant bit first
    public static int readBits(byte[] data, int bitPos, int n) {
        int result = 0;
        // Byte-aligned whole-byte reads take a faster path.
        if ((bitPos & 7) == 0 && (n & 7) == 0) {
            for (int i = 0; i < (n >> 3); i++) {
                result = (result << 8) + (data[bitPos >> 3] & 0xFF);
                bitPos += 8;
            }
        } else {
            for (int i = 1; i <= n; i++) {
                int idx = bitPos >> 3;
                // Picks the bit within its byte counting from the most significant bit; bitPos 3
                // shifts right by 4.
                result += ((data[idx] >> 7 - (bitPos - (idx << 3))) & 1) << n - i;
                bitPos++;
            }
        }
        return result;
    }

    /**
     * Writes the low n bits of value, most significant first, setting or clearing each target bit
     * and leaving the others alone.
     */
    public static void writeBits(byte[] data, int bitPos, int n, int value) {
        int pos = bitPos;
        int topBit = 1 << (n - 1);
        for (int i = 0; i < n; i++) {
            int idx = pos >> 3;
            byte mask = (byte) (1 << 7 - (pos - (idx << 3)));
            if ((value & topBit) == topBit) data[idx] |= mask;
            else data[idx] &= (byte)(0xFF ^ mask);
            value <<= 1;
            pos++;
        }
    }

    static int getHourOfDay() {
        // Returns 0-23 in the device's default time zone.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    static void initBuffers() {
        pixelCache = new int[6];
        typeCache = new byte[128];
        compressedDataCache = new byte[1024];
    }

    public static void readHeader(int assetId) {
        // openStream's leading int is read and ignored here.
        openStream(assetId);
        int type = readValue(1);
        // The field order is a 1-bit type, 3-bit bits per element minus one, 3-bit size code and
        // 8-bit row length, then the element descriptors, a 9-bit run count and the run lengths.
        int bitsPerElement = readValue(3) + 1;
        int sizeCode = readValue(3);
        int length = readValue(8);
        pixelCache[0] = type;
        pixelCache[1] = bitsPerElement;
        pixelCache[2] = sizeCode;
        pixelCache[3] = length;
        int total = length << 2;
        for (int i = 0; i < total; i += 4) {
            typeCache[i] = (byte) (1 + readValue(3));
            int configBits = readValue(3);
            typeCache[i + 3] = (byte) configBits;
            // The flag value 2 adds a stored constant and 4 adds a stored offset. A slot that is
            // not read keeps its old value, which is why resetBuffers zeroes the cache.
            if ((configBits & 2) == 2) {
                int factorSize = 1 + readValue(3);
                typeCache[i + 1] = (byte) readSigned(factorSize, 1);
            }
            if ((configBits & 4) == 4) {
                int factorSize = 1 + readValue(3);
                typeCache[i + 2] = (byte) readSigned(factorSize, 1);
            }
        }
        int compressedCount = readValue(9);
        pixelCache[4] = compressedCount;
        // Type 1 stores one run length that every run shares.
        if (type == 1) {
            int val = readValue(bitsPerElement);
            for (int i = 0; i < compressedCount; i++) compressedDataCache[i] = (byte) val;
        } else {
            for (int i = 0; i < compressedCount; i++) compressedDataCache[i] = (byte) readValue(bitsPerElement);
        }
        pixelCache[5] = 0;
    }

    public static int getHeaderValue(int type) {
        int compressed = pixelCache[4];
        switch(type) {
            case 4:
                return compressed;  // Number of runs
            case 10:
                int totalDecompressed = 0;
                for (int i = 0; i < compressed; i++) {
                    // Runs stored as 3 and 0 give 4+1 = 5 rows; with 6 elements per row the result
                    // is 30.
                    totalDecompressed += (compressedDataCache[i] & 0xff) + 1;  // Run lengths are stored minus one
                }
                return totalDecompressed * pixelCache[3];  // Multiply by length
            default:
                return pixelCache[type];
        }
    }

    public static void resetBuffers() {
        for (int i = 0; i < 128; i++) typeCache[i] = 0;
        closeStream();
    }

    /**
     * Unpacks the next run and returns the number of bytes written, or -1 once every run has been
     * read.
     */
    public static int readBlock(byte[] data, int offset) {
        int index = pixelCache[5];
        int copyCount, length;
        if (index == -1) {
            return (-1);
        }
        length = pixelCache[3];
        copyCount = (compressedDataCache[index] & 0xff) + 1;
        unpackRows(copyCount, length, data, offset);
        index++;
        if (index == pixelCache[4]) {
            index = -1;
        }
        pixelCache[5] = index;
        return copyCount * length;
    }


    static int decodeAndCount(int resourceIndex) {
        readHeader(resourceIndex);
        return getHeaderValue(4);
    }

    static void decodeAll(byte[] target, int targetSize, int offset) {
        // offset is the stride between runs in target, and calls past the last run return -1
        // without writing.
        for (int i = 0; i < targetSize; i++)
            readBlock(target, i * offset);
        resetBuffers();
    }

    private static void unpackRows(int rows, int length, byte[] target, int offset) {
        int pos = offset;
        int pixel = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < length; j++) {
                pixel = readPixel(j);
                target[pos++] = (byte)pixel;
            }
        }
    }

    private static int readPixel(int index) {
        int base = index << 2;
        int pixelValue = 0;

        // Flag bit 2 allows a one-bit escape to a stored constant
        byte typeBits = typeCache[base + 3];
        // The escape bit is consumed only when the element allows an escape.
        if ((typeBits & 2) == 2 && readValue(1) == 0) {
            return typeCache[base + 1];
        }

        // Otherwise read a value of the stored width, signed if flag bit 1 is set, plus a stored offset
        int delta = readSigned(typeCache[base], typeBits & 1);
        pixelValue = delta + typeCache[base + 2];
        return pixelValue;
    }

    /**
     * With signType 1, values above half the range wrap negative. For n=3, 5 becomes -3, but 4
     * stays 4 because the test is strict.
     */
    private static int readSigned(int n, int signType) {
        int value = readValue(n);
        if (signType == 1) {
            int halfRange = (1 << n);
            if (value > (halfRange >> 1))
                value -= halfRange;
        }
        return value;
    }

    public static int openStream(int assetId) {
        // Replaces the shared reader and returns the stream's leading int.
        bitReader = BitReader.open(assetId);
        return bitReader.readInt();
    }

    public static void closeStream() {
        bitReader = null;
    }

    public static int readValue(int n) {
        // Reads from whatever stream was opened last; closeStream leaves bitReader null.
        return bitReader.readBits(n);
    }

    public static byte[] readByteArray(int assetId) {
        // The stream's leading int gives the number of bytes to read.
        int size = openStream(assetId);
        return bitReader.readBytes(size);
    }
}
