/*
 * Reads resources stored in numbered pack files through one bit cursor held in static fields, so
 * every reader instance shares the same data buffer, position and pack. loadPackIndex must run
 * first to fill the pack sizes. The resource-id constructor then maps an id to a pack and entry,
 * loads the pack only if it differs from the current one, reads its offset table and places the
 * cursor at the entry. buildImage uses that cursor to decode a palette image record and wraps it
 * in chunks for Image.createImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitReader {
    /**
     * Whole pack contents after its leading entry-count byte; null after reset.
     */
    static byte[] data;

    static String currentPack;

    /**
     * Cursor in bits, not bytes, into data; it is shared by every instance, so opening another
     * resource moves the cursor of any reader still in use.
     */
    static int bitPos;

    static short packCount;

    /**
     * Byte offsets of each entry, measured from the end of the offset table.
     */
    static int[] entryOffsets;

    static int[] packSizes;

    static int entryCount;

    /**
     * Position of the requested resource inside its pack, set by packFileName.
     */
    static int entryIndex;

    /**
     * Used by loadPackIndex only to obtain a Class for resource lookup; it leaves the shared
     * cursor untouched.
     */
    public BitReader() {
    }

    private static void skipBits(int bits) {
        bitPos += bits;
    }

    private void skipBytes(int count) {
        skipBits(count << 3);
    }

    public final int readBits(int n) {
        // Takes n bits from ImageUtil starting at the cursor, then advances the cursor by n, so
        // reads are strictly sequential.
        int b = ImageUtil.readBits(data, bitPos, n);
        skipBits(n);
        return b;
    }

    public final byte readByte() {
        // Keeps the low 8 bits, so values above 127 come back negative.
        return (byte) readBits(8);
    }

    public final int readInt() {
        return readBits(32);
    }

    public final byte[] readBytes(int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = readByte();
        }
        return bytes;
    }

    public final int[] readInts(int n) {
        int[] ints = new int[n];
        for (int i = 0; i < n; i++) {
            ints[i] = readInt();
        }
        return ints;
    }

    public BitReader(int resourceId) {
        String packName = packFileName(resourceId);
        // Reloading only on a pack change lets resources from the same pack reuse the buffer and
        // offset table; reset forces a reload because currentPack becomes null.
        if (!packName.equals(currentPack)) {
            reset();
            currentPack = packName;
            loadPackData(packName);
            // The table holds entryCount 32-bit offsets read from the start of data.
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = readInt();
            }
        }
        // The cursor goes past the offset table, then forward by the entry offset; for example 5
        // entries make a 160-bit table, and an offset of 100 bytes puts the cursor at bit 960.
        bitPos = entryCount << 2 << 3;
        skipBytes(entryOffsets[entryIndex]);
    }

    public static BitReader open(int resourceId) {
        return new BitReader(resourceId);
    }

    // Assembles a PNG file in memory from a packed palette image
    public static Image buildImage(int resourceId, int selectedRow) {
        BitReader reader = new BitReader(resourceId);
        // Discards the first 32-bit word of the entry before the header fields.
        reader.readInt();
        // Each header field stores its value minus one, so a stored 0 means 1.
        int bitDepth = reader.readBits(8) + 1;
        int rowCount = reader.readBits(8) + 1;
        int width = reader.readBits(16) + 1;
        int height = reader.readBits(16) + 1;
        int[] palette = new int[(reader.readBits(8) + 1)];
        int alphaFlag = 0;
        int transparentIndex = -1;
        int blend = 0;
        // Bits above the low byte of selectedRow carry a blend amount; 0x301 gives blend 3 and row
        // 1.
        if ((selectedRow & -256) != 0) {
            blend = (selectedRow & -256) >> 8;
            selectedRow &= 255;
        }
        // Each palette row is a 4-bit byte count minus one, a 4-bit alpha flag, an 8-bit
        // transparent index present only when the flag is 1, then one colour per palette entry;
        // other rows are stepped over by size, and if selectedRow matches no row the palette stays
        // all zero.
        for (int row = 0; row < rowCount; row++) {
            if (selectedRow != row) {
                int colorBytes = reader.readBits(4);
                if (reader.readBits(4) == 1) {
                    skipBits(8);
                }
                reader.skipBytes(palette.length * (colorBytes + 1));
            } else {
                int colorBytes = reader.readBits(4);
                alphaFlag = reader.readBits(4);
                if (alphaFlag == 1) {
                    transparentIndex = reader.readBits(8);
                }
                for (int i = 0; i < palette.length; i++) {
                    // Reads colorBytes + 1 whole bytes per colour, so colorBytes 2 reads 24 bits.
                    palette[i] = ImageUtil.toRgb(reader.readBits((colorBytes + 1) << 3), colorBytes);
                    if (blend != 0) {
                        palette[i] = ImageUtil.blendColor(palette[i], blend);
                    }
                }
            }
        }
        // A 16-bit length, then that many bytes of image data, which are copied unchanged into the
        // data chunk.
        int dataLength = reader.readBits(16);
        byte[] imageData = reader.readBytes(dataLength);
        // The fixed 69 bytes cover the signature, header chunk, palette chunk framing and end
        // chunk; an alpha chunk adds 12 framing bytes plus transparentIndex + 1 entries.
        byte[] png = new byte[(69 + (alphaFlag * (12 + transparentIndex + 1)) + (palette.length * 3) + dataLength)];
        // Each chunk is written as a 32-bit length, a 32-bit type, the data and a CRC over type
        // and data; positions are in bits, so bit 264 is byte 33.
        ImageUtil.writeBits(png, 0, 32, -1991225785);
        ImageUtil.writeBits(png, 32, 32, 218765834);
        ImageUtil.writeBits(png, 64, 32, 13);
        ImageUtil.writeBits(png, 96, 32, 1229472850);
        ImageUtil.writeBits(png, 128, 32, width);
        ImageUtil.writeBits(png, 160, 32, height);
        ImageUtil.writeBits(png, 192, 8, bitDepth);
        ImageUtil.writeBits(png, 200, 32, 50331648);
        // CRC over bytes 12 to 28: the 4-byte type plus the 13 data bytes of the header chunk.
        ImageUtil.writeBits(png, 232, 32, ImageUtil.crc32(png, 12, 29));
        ImageUtil.writeBits(png, 264, 32, palette.length * 3);
        ImageUtil.writeBits(png, 296, 32, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            // Palette data starts at byte 41, three bytes per entry.
            ImageUtil.writeBits(png, (i * 24) + 328, 24, palette[i]);
        }
        // For n entries the CRC lands at byte 41 + 3n and covers bytes 37 up to there.
        ImageUtil.writeBits(png, 264 + ((8 + (palette.length * 3)) << 3), 32, ImageUtil.crc32(png, 37, (palette.length * 3) + 41));
        // The next chunk starts at byte 45 + 3n; with 16 entries that is byte 93.
        int chunkPos = 264 + ((8 + (palette.length * 3) + 4) << 3);
        if (alphaFlag == 1) {
            ImageUtil.writeBits(png, chunkPos, 32, transparentIndex + 1);
            ImageUtil.writeBits(png, chunkPos + 32, 32, 1951551059);
            int i = 0;
            // The first transparentIndex palette entries are opaque and entry transparentIndex is
            // fully transparent.
            while (i < transparentIndex) {
                ImageUtil.writeBits(png, chunkPos + 64 + (i << 3), 8, 255);
                i++;
            }
            ImageUtil.writeBits(png, chunkPos + 64 + (i << 3), 8, 0);
            // The CRC covers the type plus transparentIndex + 1 alpha bytes, so the chunk takes 12
            // + transparentIndex + 1 bytes, matching the size reserved for the array.
            ImageUtil.writeBits(png, chunkPos + ((8 + (transparentIndex + 1)) << 3), 32, ImageUtil.crc32(png, (chunkPos >> 3) + 4, (chunkPos >> 3) + 4 + 4 + (transparentIndex + 1)));
            chunkPos += ((8 + (transparentIndex + 1) + 4) << 3);
        }
        ImageUtil.writeBits(png, chunkPos, 32, dataLength);
        ImageUtil.writeBits(png, chunkPos + 32, 32, 1229209940);
        for (int i = 0; i < dataLength; i++) {
            ImageUtil.writeBits(png, chunkPos + 64 + (i << 3), 8, imageData[i]);
        }
        ImageUtil.writeBits(png, chunkPos + (8 + dataLength << 3), 32, ImageUtil.crc32(png, (chunkPos >> 3) + 4, (chunkPos >> 3) + 4 + 4 + dataLength));
        int end = chunkPos + ((8 + dataLength + 4) << 3);
        // The end chunk has zero length, so its CRC covers only its 4-byte type.
        ImageUtil.writeBits(png, end, 32, 0);
        ImageUtil.writeBits(png, end + 32, 32, 1229278788);
        ImageUtil.writeBits(png, end + 64, 32, ImageUtil.crc32(png, (end >> 3) + 4, (end >> 3) + 4 + 4));
        return Image.createImage(png, 0, png.length);
    }

    private static String packFileName(int resourceId) {
        int base = 0;
        int index = resourceId;
        int pack = 0;
        // Walks cumulative pack sizes; base becomes the first resource id in the pack and
        // entryIndex the position inside it.
        while (pack < packCount && index >= packSizes[pack]) {
            index -= packSizes[pack];
            base += packSizes[pack];
            pack++;
        }
        // For pack sizes 10, 20, 30 and id 25, the loop stops in the second pack with base 10 and
        // entryIndex 15, giving r010.pak; an id past every pack leaves the remainder as
        // entryIndex.
        entryIndex = index;
        StringBuffer name = new StringBuffer(8);
        name.append("r");
        // Pads base to three digits: 5 becomes r005.pak and 42 becomes r042.pak.
        if (base < 10) {
            name.append("0");
        }
        if (base < 100) {
            name.append("0");
        }
        name.append(base).append(".pak");
        return name.toString();
    }

    /**
     * Must run before any resource is opened, since packFileName walks packSizes; an IOException
     * is swallowed and leaves the fields as far as they got.
     */
    public static void loadPackIndex() {
        try {
            DataInputStream in = new DataInputStream(new BitReader().getClass().getResourceAsStream("Pack.ifo"));
            packCount = in.readShort();
            // The second short is read and dropped.
            in.readShort();
            packSizes = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                // Sizes are unsigned bytes, so a pack holds at most 255 entries.
                packSizes[i] = in.readUnsignedByte();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    private void loadPackData(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            // The entry count is read unsigned and the rest of the stream becomes data, so offsets
            // count from after this byte.
            entryCount = in.readByte() & 255;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
            out.close();
            in.close();
            // The offset table is read next from bit 0; on an IOException data stays null, as
            // reset left it.
            bitPos = 0;
        } catch (IOException e) {
        }
    }

    public static void reset() {
        data = null;
        currentPack = null;
        bitPos = 0;
    }
}
