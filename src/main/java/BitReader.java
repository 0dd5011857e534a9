import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitReader {
    static byte[] data;

    static String currentPack;

    static int bitPos;

    static short packCount;

    static int[] entryOffsets;

    static int[] packSizes;

    static int entryCount;

    static int entryIndex;

    public BitReader() {
    }

    private static void skipBits(int bits) {
        bitPos += bits;
    }

    private void seekEntry(int entryOffset) {
        skipBits(entryOffset << 3);
    }

    public final int readBits(int n) {
        int b = ImageUtil.readBits(data, bitPos, n);
        skipBits(n);
        return b;
    }

    public final byte readByte2() {
        return (byte) readBits(8);
    }

    public final int readInt() {
        return readBits(32);
    }

    public final byte[] readBytes(int n) {
        byte[] bArr = new byte[n];
        for (int i = 0; i < n; i++) {
            bArr[i] = readByte2();
        }
        return bArr;
    }

    public final int[] readInts(int n) {
        int[] iArr = new int[n];
        for (int i = 0; i < n; i++) {
            iArr[i] = readInt();
        }
        return iArr;
    }

    public BitReader(int resourceId) {
        String packName = packFileName(resourceId);
        // The pack data and offset table are reloaded only when the resource lies in a different
        // pack than the cached one.
        if (!packName.equals(currentPack)) {
            reset();
            currentPack = packName;
            loadPackData(packName);
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = readInt();
            }
        }
        // The pack starts with one 4-byte offset per entry, so reading begins just after that
        // table, shifted by this entry's offset.
        bitPos = entryCount << 2 << 3;
        seekEntry(entryOffsets[entryIndex]);
    }

    public static BitReader open(int i) {
        return new BitReader(i);
    }

    // Assembles a PNG file in memory from a packed palette image
    public static Image buildImage(int resourceId, int selectedRow) {
        BitReader reader = new BitReader(resourceId);
        reader.readInt();
        int bitDepth = reader.readBits(8) + 1;
        int rowCount = reader.readBits(8) + 1;
        int width = reader.readBits(16) + 1;
        int height = reader.readBits(16) + 1;
        int[] iArr = new int[(reader.readBits(8) + 1)];
        int i2 = 0;
        int i3 = -1;
        int i4 = 0;
        // The upper bits of selectedRow carry a blend value; only the low byte picks the palette
        // row.
        if ((selectedRow & -256) != 0) {
            i4 = (selectedRow & -256) >> 8;
            selectedRow &= 255;
        }
        // Rows other than the selected one are skipped: a 4-bit byte count per colour, a 4-bit
        // alpha flag with an optional 8-bit value, then the colour data itself.
        for (int i5 = 0; i5 < rowCount; i5++) {
            if (selectedRow != i5) {
                int colorBytes = reader.readBits(4);
                if (reader.readBits(4) == 1) {
                    skipBits(8);
                }
                reader.seekEntry(iArr.length * (colorBytes + 1));
            } else {
                int colorBytes = reader.readBits(4);
                i2 = reader.readBits(4);
                if (i2 == 1) {
                    i3 = reader.readBits(8);
                }
                for (int i6 = 0; i6 < iArr.length; i6++) {
                    iArr[i6] = ImageUtil.toRgb(reader.readBits((colorBytes + 1) << 3), colorBytes);
                    if (i4 != 0) {
                        iArr[i6] = ImageUtil.blendColor(iArr[i6], i4);
                    }
                }
            }
        }
        int dataLength = reader.readBits(16);
        byte[] imageData = reader.readBytes(dataLength);
        // The fixed 69 bytes cover the signature, header chunk, palette chunk framing and end
        // chunk; an alpha chunk adds 12 framing bytes plus i3 + 1 entries.
        byte[] bArr = new byte[(69 + (i2 * (12 + i3 + 1)) + (iArr.length * 3) + dataLength)];
        int i7 = 0;
        ImageUtil.writeBits(bArr, 0, 32, -1991225785);
        ImageUtil.writeBits(bArr, 32, 32, 218765834);
        ImageUtil.writeBits(bArr, 64, 32, 13);
        ImageUtil.writeBits(bArr, 96, 32, 1229472850);
        ImageUtil.writeBits(bArr, 128, 32, width);
        ImageUtil.writeBits(bArr, 160, 32, height);
        ImageUtil.writeBits(bArr, 192, 8, bitDepth);
        ImageUtil.writeBits(bArr, 200, 32, 50331648);
        // The checksum covers the 4-byte chunk type plus 13 header bytes, which is bytes 12 to 29.
        ImageUtil.writeBits(bArr, 232, 32, ImageUtil.crc32(bArr, 12, 29));
        ImageUtil.writeBits(bArr, 264, 32, iArr.length * 3);
        ImageUtil.writeBits(bArr, 296, 32, 1347179589);
        for (int i8 = 0; i8 < iArr.length; i8++) {
            ImageUtil.writeBits(bArr, (i8 * 24) + 328, 24, iArr[i8]);
        }
        // The palette checksum runs from its type at byte 37 through the 3 bytes written per
        // colour.
        ImageUtil.writeBits(bArr, 264 + ((8 + (iArr.length * 3)) << 3), 32, ImageUtil.crc32(bArr, 37, (iArr.length * 3) + 41));
        int length = 264 + ((8 + (iArr.length * 3) + 4) << 3);
        if (i2 == 1) {
            ImageUtil.writeBits(bArr, length, 32, i3 + 1);
            ImageUtil.writeBits(bArr, length + 32, 32, 1951551059);
            int i9 = 0;
            // The first i3 palette entries are opaque and entry i3 is fully transparent.
            while (i9 < i3) {
                ImageUtil.writeBits(bArr, length + 64 + (i9 << 3), 8, 255);
                i9++;
            }
            ImageUtil.writeBits(bArr, length + 64 + (i9 << 3), 8, 0);
            ImageUtil.writeBits(bArr, length + ((8 + (i3 + 1)) << 3), 32, ImageUtil.crc32(bArr, (length >> 3) + 4, (length >> 3) + 4 + 4 + (i3 + 1)));
            length += ((8 + (i3 + 1) + 4) << 3);
        }
        ImageUtil.writeBits(bArr, length, 32, dataLength);
        ImageUtil.writeBits(bArr, length + 32, 32, 1229209940);
        for (int i10 = 0; i10 < dataLength; i10++) {
            ImageUtil.writeBits(bArr, length + 64 + (i10 << 3), 8, imageData[i10]);
        }
        ImageUtil.writeBits(bArr, length + (8 + dataLength << 3), 32, ImageUtil.crc32(bArr, (length >> 3) + 4, (length >> 3) + 4 + 4 + dataLength));
        // The end chunk has no data, so its checksum covers only its 4-byte type.
        int i11 = length + ((8 + dataLength + 4) << 3);
        ImageUtil.writeBits(bArr, i11, 32, 0);
        ImageUtil.writeBits(bArr, i11 + 32, 32, 1229278788);
        ImageUtil.writeBits(bArr, i11 + 64, 32, ImageUtil.crc32(bArr, (i11 >> 3) + 4, (i11 >> 3) + 4 + 4 + i7));
        return Image.createImage(bArr, 0, bArr.length);
    }

    private static String packFileName(int i) {
        int i2 = 0;
        int i3 = i;
        int i4 = 0;
        // Walks cumulative pack sizes; i2 becomes the first resource id in the pack and entryIndex
        // the position inside it.
        while (i4 < packCount && i3 >= packSizes[i4]) {
            i3 -= packSizes[i4];
            i2 += packSizes[i4];
            i4++;
        }
        entryIndex = i3;
        StringBuffer stringBuffer = new StringBuffer(8);
        stringBuffer.append("r");
        // Zero-pads the base id to three digits; for example base id 7 gives "r007.pak".
        if (i2 < 10) {
            stringBuffer.append("0");
        }
        if (i2 < 100) {
            stringBuffer.append("0");
        }
        stringBuffer.append(new StringBuffer().append("").append(i2).append(".pak").toString());
        return stringBuffer.toString();
    }

    public static void loadPackIndex() {
        try {
            DataInputStream dataInputStream = new DataInputStream(new BitReader().getClass().getResourceAsStream("Pack.ifo"));
            packCount = dataInputStream.readShort();
            // The second short in the index is read but ignored.
            dataInputStream.readShort();
            packSizes = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packSizes[i] = dataInputStream.readUnsignedByte();
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
    }

    private void loadPackData(String str) {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(str));
            // The first byte of a pack is its entry count; the rest is kept as the data the bits
            // are read from.
            entryCount = dataInputStream.readByte() & 255;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[1024];
            while (true) {
                int read = dataInputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, read);
            }
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataInputStream.close();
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
