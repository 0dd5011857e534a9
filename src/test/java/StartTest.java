import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoAndTitleIntoTheMenu() throws Exception {
        Phone.start();
        // The logo's bar grows one loading step a frame.
        int seen = 0;
        while (DrawUtil.progress < 23) {
            if (DrawUtil.menuState == 0 && DrawUtil.progress > 0) {
                seen++;
            }
            Phone.sleep(20);
        }
        // Progress runs up to 23, and more than ten logo frames must show the bar part filled.
        assertTrue(seen > 10);
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        assertEquals(314, store.getRecord(1).length);
        store.closeRecordStore();
        // The title: its prompt, the first fire ends the intro, the second opens the menu.
        Phone.waitFor(() -> DrawUtil.menuState == 1 && GameLauncher.canvas.state == 3, 5000);
        assertEquals("PRESS FIRE", FontRenderer.decodeString(FontRenderer.mainTexts, 140));
        Phone.press(Phone.FIRE);
        // Still in state 1 after the first fire: the intro has ended, but the menu is not open.
        assertEquals(1, DrawUtil.menuState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> DrawUtil.menuState == 10, 3000);
    }
}
