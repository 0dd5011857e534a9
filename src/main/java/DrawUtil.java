/*
 * Shared game runtime: it loads key tables from resource packs, keeps a 314-byte save buffer
 * mirrored to a record store, maps key presses to actions, and provides font, drawing,
 * random-number and MIDI helpers. Most state is static, so every screen subclass sees the same
 * key, font, image and save data. GameCanvas calls initGame once before any screen runs. After
 * that, the key callbacks, endFrame and the screen methods are driven from the canvas frame loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DrawUtil {
    static int menuState;
    static int progress;
    static int frameCount;
    static int screenWidth;
    static int screenHeight;
    static Image[] images;
    static byte[] saveData;
    static int[] keyCodes;
    static byte[] keyIndexMap;
    static byte[] keyActionTable;
    static int tableOffset;
    static int pendingAction;
    static int keyState;
    static int lastHeading;
    static GameCanvas gameCanvas;
    static int timeBase;
    static int nextTickTime;
    static Font[] fonts;
    static Player midiPlayer = null;
    static int currentMusic = -1;

    public static void initGame(int width, int height, GameCanvas canvas) {
        screenWidth = width;
        screenHeight = height;
        gameCanvas = canvas;
        pendingAction = -1;
        // Slots 0 to 8 outlive screen changes; releaseImages clears only slots 9 to 28.
        images = new Image[29];
        ImageUtil.initBuffers();
        ImageUtil.initCrcTable();
        loadTables();
        // Allocated before loadSaveData because an empty store is seeded with this zero-filled
        // buffer.
        saveData = new byte[314];
        loadSaveData();
        // Save byte 224 is zeroed whenever byte 199 does not hold 100, and the result is written
        // back at once.
        if (readBits(199, 1) != 100) {
            writeBits(224, 1, 0);
        }
        saveRecords();
        fonts = new Font[4];
        // Bold system fonts in small, medium and large sizes. Slot 0 always holds the active one.
        fonts[1] = Font.getFont(0, 1, 8);
        fonts[2] = Font.getFont(0, 1, 0);
        fonts[3] = Font.getFont(0, 1, 16);
        selectFont(3);
    }

    public int updateScreen() { return -1; }
    public void drawScreen(Graphics g) {}
    public void drawOverlay(Graphics g) {}
    public void tickScreen() {}
    void pauseScreen() {}

    /**
     * Loads three packs in a fixed layout. Pack 42 holds the key codes, pack 48 holds a byte per
     * key giving its column, and pack 41 holds the sparse action table. Missing table cells stay
     * -1, meaning no action.
     */
    private static void loadTables() {
        BitReader r;
        int count;

        r = BitReader.open(42);
        // The leading int is divided by four to get the number of ints that follow.
        count = r.readInt() >> 2;
        keyCodes = r.readInts(count);

        r = BitReader.open(48);
        count = r.readInt();
        keyIndexMap = r.readBytes(count);

        r = BitReader.open(41);
        // This header int is read only to skip past it.
        r.readInt();

        keyActionTable = new byte[504];
        int i;
        for (i = 0; i < keyActionTable.length; i++) {
            keyActionTable[i] = -1;
        }

        // 8 rows of 63 entries, each row stored as a sparse list of (column, value) pairs
        int rowBase = 0;
        for (int row = 0; row < 8; row++) {
            int entryCount = r.readByte() & 0xFF;
            for (int j = 0; j < entryCount; j++) {
                int col = r.readByte() & 0xFF;
                int val = r.readByte() & 0xFF;
                keyActionTable[rowBase + col] = (byte) val;
            }
            rowBase += 63;
        }
    }

    /**
     * Selects which 63-entry row of keyActionTable key presses index into. For example, row 2
     * gives offset 126.
     */
    public static void setTableRow(int row) {
        tableOffset = row * 63;
    }

    /**
     * Only the first 22 key codes are searched; an unmatched code leaves pendingAction unchanged.
     * With tableOffset 126 and keyIndexMap[i] equal to 5, the action comes from entry 131. Setting
     * keyState to 0 marks the press as not yet seen by a frame.
     */
    public static void handleKeyPress(int keyCode) {
        int i;

        if (keyCode == 42 && menuState == 32) {
            return;
        }
        if (keyCode == 48 && menuState == 10) {
            return;
        }

        for (i = 0; i < 22; i++) {
            if (keyCodes[i] == keyCode) {
                pendingAction = keyActionTable[tableOffset + (keyIndexMap[i] & 0xFF)];
                keyState = 0;
                return;
            }
        }
    }

    /**
     * If a frame has already ended since the press (state 2), the action is cleared now. Otherwise
     * state 1 defers the clear to endFrame, so even a very short press is visible for one full
     * frame.
     */
    public static void releaseKey() {
        if (keyState == 2) {
            pendingAction = -1;
            return;
        }
        keyState = 1;
    }

    /**
     * Called after every updated frame. It drops an action whose key was released, and state 2
     * marks that the action has been seen.
     */
    public static void endFrame() {
        if (keyState == 1) {
            pendingAction = -1;
        }
        keyState = 2;
    }

    /**
     * Resets frameCount to -1 so the canvas increment after the first update brings it to 0. It
     * also reseeds the random generator from the clock.
     */
    public final void enterScreen(int state) {
        menuState = state;
        frameCount = -1;
        seedRandom();
    }

    public static void setNextScreen(int screenId) {
        gameCanvas.requestScreen(screenId);
    }

    public static void resetGame() {
        frameCount = -1;
        lastHeading = 0;
        // With state 2, the next key release clears any action immediately.
        keyState = 2;
        pendingAction = -1;
        BitReader.reset();
    }

    public void releaseImages() {
        int i;
        for (i = 9; i < 29; i++) {
            images[i] = null;
        }
        saveRecords();
    }

    public static void setFrameDelay(int delay) {
        gameCanvas.frameDelay = delay;
    }

    static void selectFont(int i) {
        fonts[0] = fonts[i];
    }

    static void applyFont(Graphics g) {
        g.setFont(fonts[0]);
    }

    static int measureText(String s) {
        return fonts[0].stringWidth(s);
    }

    static int getFontHeight() {
        return fonts[0].getHeight();
    }

    public static void loadImage(int slot, int resId, int frameIndex) {
        images[slot] = BitReader.buildImage(resId, frameIndex);
    }

    /**
     * Offset and length are in bytes and are converted to bits. For example, readBits(199, 1)
     * reads 8 bits starting at bit 1592.
     */
    public static int readBits(int offset, int bitLen) {
        return ImageUtil.readBits(saveData, offset << 3, bitLen << 3);
    }

    public static void writeBits(int offset, int bitLen, int value) {
        ImageUtil.writeBits(saveData, offset << 3, bitLen << 3, value);
    }

    /**
     * On first run the store has no records, so the current buffer becomes record 1. Otherwise
     * record 1 replaces the buffer, taking the stored length. Store errors are ignored and leave
     * the buffer as it was.
     */
    private static void loadSaveData() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Rms", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = store.getRecord(1);
            }
        } catch (RecordStoreException e) {
        }
        closeStore(store);
    }

    /**
     * Adds record 1 if the store is empty, otherwise overwrites it. Failures are ignored, so the
     * in-memory data can differ from the stored copy.
     */
    public static void saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Rms", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore(store);
        System.gc();
    }

    // An opened store is closed even when reading or writing it failed.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    static void drawText(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    /**
     * Draws triangles (0,1,2) and (1,3,2), so points 0 and 3 must be opposite corners. For
     * example, the points (0,0), (10,0), (0,10), (10,10) fill a square.
     */
    static void fillQuad(Graphics g, int x0, int y0, int x1, int y1,
                         int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x1, y1, x3, y3, x2, y2);
    }

    static void drawImageClipped(Graphics g, Image img, int dstX, int dstY,
                                 int srcX, int srcY, int w, int h, int transform) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // skip drawing when the region lies entirely outside the clip
        if (dstX < cx + cw && dstX + w >= cx && dstY < cy + ch && dstY + h >= cy) {
            // Anchor 20 is TOP|LEFT, so dstX and dstY are the top-left corner.
            g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, 20);
        }
    }

    private static void seedRandom() {
        timeBase = (int) System.currentTimeMillis();
        nextTickTime = timeBase + 33;
    }

    // simple time-seeded pseudo-random generator
    static int nextRandom() {
        timeBase += nextTickTime;
        timeBase += nextTickTime >> 2;
        nextTickTime ^= timeBase;
        nextTickTime += timeBase >> 1;
        // The mask keeps 27 bits, so results lie in 0 to 134217727.
        return timeBase & 0x7FFFFFF;
    }

    static int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    static void playMusic(int packId) {
        BitReader r;
        int len;

        // Music plays only while save byte 200 equals 1.
        if (readBits(200, 1) != 1) {
            return;
        }
        r = BitReader.open(packId);
        try {
            // When pack 8 is already the current music, the existing player is restarted instead
            // of being rebuilt.
            if (packId != 8 || currentMusic != 8) {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                    midiPlayer.close();
                }
                // The pack holds a length int followed by that many bytes of MIDI data.
                len = r.readInt();
                midiPlayer = Manager.createPlayer(
                    new ByteArrayInputStream(r.readBytes(len)),
                    "audio/midi");
            }
            midiPlayer.prefetch();
            // A loop count of 1 plays the track once.
            midiPlayer.setLoopCount(1);
            midiPlayer.start();
            // Set only after a successful start; any exception leaves the previous value in place.
            currentMusic = packId;
        } catch (Exception e) {
        }
    }
}
