/*
 * Goes through the main menu's jobs on one phone in name order: cursor keys and redrawing after
 * the canvas is shown again, the music and control-layout options, switching the text set, help
 * pages and their text wrapping, the records screen, and settings surviving a restart. Settings
 * sit in DrawUtil.saveData and are also written to record 1 of the record store "Rms", which b_
 * and e_ read back. The help text is checked by decoding FontRenderer's last drawn text and the
 * records by reading the screen's text buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's jobs on one phone, each starting and ending in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    @Test
    public void a_keysMoveTheCursorAndTheBackdropIsDrawnAgainWhenShown() {
        // The cursor wraps: DOWN from 0 gives 1, then two UPs go to 0 and round to 7, so the menu
        // has eight entries.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.register(40));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(7, Phone.register(40));
        Phone.press(Phone.DOWN);
        GameLauncher.canvas.hideNotify();
        assertFalse(GameLauncher.canvas.active);
        // Showing the canvas again flags a full redraw, and the flag must clear once a frame is
        // drawn.
        GameLauncher.canvas.showNotify();
        assertTrue(GameCanvas.needsRedraw);
        Phone.waitFor(() -> !GameCanvas.needsRedraw, 2000);
    }

    @Test
    public void b_optionsSwitchMusicAndKeepTheControlLayout() throws Exception {
        Phone.choose(3, 37, 4);
        // RIGHT on the first option turns music off (save 200 reads 0), so playMusic must then
        // leave currentMusic at -1.
        Phone.press(Phone.RIGHT);
        assertEquals(0, DrawUtil.saveData[200]);
        DrawUtil.currentMusic = -1;
        DrawUtil.playMusic(3);
        assertEquals(-1, DrawUtil.currentMusic);
        // DOWN moves to the layout option, and three RIGHTs leave layout 3, as save 202 confirms
        // on leaving.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 3);
        // The pause lets the new layout's help text be drawn before lastText is read.
        Phone.sleep(300);
        // The help texts show the layout's keys: layout 3 passes with '#'.
        assertEquals("PASS WITH #", FontRenderer.decodeString(FontRenderer.lastText, 7));
        Phone.paint();
        // Entry 13's two slots: the table's rows 3 and 4 give layout 3 the keys 0 and 5.
        assertEquals("WITHOUT THE BALL 0 TACKLES, WITH IT 5 SHOOTS", FontRenderer.decodeString(FontRenderer.lastText, 13));
        Phone.back();
        assertEquals(3, DrawUtil.saveData[202]);
        // Record 1 keeps the layout at the same index 202 as saveData, so leaving the options
        // wrote it out.
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        assertEquals(3, store.getRecord(1)[202]);
        store.closeRecordStore();
    }

    @Test
    public void c_textSetSwitchesEveryTable() {
        Phone.choose(4, 37, 5);
        // Two RIGHTs and FIRE pick text set 2; confirming reloads the tables, so mainTexts' entry
        // 0 changes as well.
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 0, 3000);
        assertEquals(2, DrawUtil.saveData[224]);
        assertEquals(100, DrawUtil.saveData[199]);
        assertEquals("FOOTBALL 3", FontRenderer.decodeString(FontRenderer.mainTexts, 0));
    }

    @Test
    public void d_helpPagesAndRecords() {
        Phone.choose(5, 37, 6);
        Phone.press(Phone.RIGHT);
        assertEquals(6, Phone.register(7));
        Phone.press(Phone.RIGHT);
        Phone.sleep(300);
        // The shoot key named here, 5, is the one entry 13 of the options gave layout 3.
        assertEquals("SHOOT WITH 5", FontRenderer.decodeString(FontRenderer.lastText, 8));
        Phone.paint();
        Phone.back();
        Phone.choose(6, 37, 31);
        short[] text = ((GameScreen) GameLauncher.canvas.currentScreen).stage.textBuffer;
        assertEquals("N/A", new String(new char[] {(char) text[33], (char) text[34], (char) text[35]}));
        Phone.back();
    }

    @Test
    public void d_helpWrapsItsTextsIntoPages() {
        // The game stays frozen while wrapBuffer is filled and read, and setActive(true) at the
        // end resumes it.
        Phone.freeze();
        FontRenderer.selectFont(0);
        // "AB CD EF GH IJ" and two trailing spaces, in glyph codes; lines of 2 letters, pages of 2 lines.
        byte[] text = {10, 11, 45, 12, 13, 45, 14, 15, 45, 16, 17, 45, 18, 19, 45, 45};
        FontRenderer.wrapText(2 * FontRenderer.charSpacing, 2 * FontRenderer.lineHeight, text, 0, text.length);
        // With 2-letter lines each word fills one line: 5 lines at 2 a page make 3 pages, so the
        // header reads 3, 5, 2, and the two-per-line entries after it end with -1 at index 13.
        assertEquals(3, FontRenderer.wrapBuffer[0]);
        assertEquals(5, FontRenderer.wrapBuffer[1]);
        assertEquals(2, FontRenderer.wrapBuffer[2]);
        assertEquals(-1, FontRenderer.wrapBuffer[3 + 5 * 2]);
        // The same text in a wider box: lines of 5 letters.
        FontRenderer.wrapText(5 * FontRenderer.charSpacing, 2 * FontRenderer.lineHeight, text, 0, text.length);
        // At 5 letters "AB CD", "EF GH" and "IJ" each fit one line, so the count drops to 3 and
        // the trailing spaces add none.
        assertEquals(3, FontRenderer.wrapBuffer[1]);
        GameLauncher.canvas.setActive(true);
    }

    @Test
    public void e_settingsSurviveARestart() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(314, saved.length);
        // A new start reads the record: settings and the text set come back.
        GameLauncher.canvas.setActive(false);
        Phone.sleep(200);
        // The layout is cleared in memory, so reading 3 back proves it came from the record and
        // not from the old array.
        DrawUtil.saveData[202] = 0;
        DrawUtil.initGame(DrawUtil.screenWidth, DrawUtil.screenHeight, GameLauncher.canvas);
        GameLauncher.canvas.requestScreen(0);
        GameLauncher.canvas.setActive(true);
        Phone.waitFor(() -> DrawUtil.menuState == 1, 5000);
        assertEquals(3, DrawUtil.saveData[202]);
        assertEquals(2, DrawUtil.saveData[224]);
        assertEquals(0, DrawUtil.saveData[200]);
    }
}
