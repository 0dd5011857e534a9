import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupTest {
    /** The slot of the team that won match m of a stage, as the stored score says. */
    static int winner(int pairs, int m) {
        // Pair and score bytes each pack two 4-bit values, the first team in the low nibble and
        // the second in the high nibble.
        int pair = Phone.save(pairs + m);
        int score = Phone.save(101 + m);
        // Score 0x13 reads 3 against 1, so the low-nibble slot of the pair won.
        return (score & 15) > (score >> 4) ? pair & 15 : pair >> 4;
    }

    @Test
    public void aCupIsDrawnPlayedStageByStageAndEndsInTheRecords() {
        Phone.toMenu();
        Phone.choose(2, 37, 3);
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 26, 3000);
        // Sixteen different teams, yours among them, in pairs of neighbouring slots.
        int mine = Phone.save(246);
        assertEquals(5, mine);
        int mySlot = -1;
        for (int slot = 0; slot < 16; slot++) {
            for (int other = 0; other < slot; other++) {
                assertNotEquals(Phone.save(70 + other), Phone.save(70 + slot));
            }
            if (Phone.save(70 + slot) == mine) {
                mySlot = slot;
            }
            if ((slot & 1) == 0) {
                // Neighbouring slots pair in order: slots 2 and 3 give 2 + (3 << 4) = 50 in pair
                // byte 87.
                assertEquals(slot + (slot + 1 << 4), Phone.save(86 + (slot >> 1)));
            }
        }
        assertEquals(mySlot >> 1, Phone.save(223));
        assertEquals(1, Phone.register(32));
        // The bracket scrolls.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.register(2));

        Phone.press(Phone.FIRE);
        Phone.playMatch(3, 1);
        // Every other match of the stage was decided; the winners make the next stage's pairs.
        assertEquals(2, Phone.register(32));
        for (int m = 0; m < 8; m++) {
            // A cup match always ends with a winner, so no stored score is level.
            assertNotEquals(Phone.save(101 + m) & 15, Phone.save(101 + m) >> 4);
            // The winners of matches 2k and 2k+1 share next-stage pair k, with the even match's
            // winner in the low nibble.
            int slot = (m & 1) == 0 ? Phone.save(94 + (m >> 1)) & 15 : Phone.save(94 + (m >> 1)) >> 4;
            assertEquals(winner(86, m), slot);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 26, 3000);
        // Register 4 follows the stage, now 2 after the first stage was played.
        assertEquals(2, Phone.register(4));

        // Knocked out in the second stage: the cup ends into the records.
        Phone.press(Phone.FIRE);
        Phone.playMatch(0, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 25, 3000);
        assertEquals(3, Phone.save(243));
        assertEquals(0, Phone.save(222));
        assertTrue(Phone.save(283) == 255);
    }
}
