/*
 * Plays a whole league through the menu and checks the saved standings after every round, then
 * starts a second league and leaves it to check that it is cleared. The tests run in name order,
 * and b_ starts from the screen a_ ends on, so it first goes back. checkRound keeps a running
 * points tally per slot from each round's two stored pairs and scores, and compares it with the
 * saved points and with the total of results played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ continues from the screen a_ finishes on, so a_ must run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {
    /** After a round: every pair's score gave its teams their points, wins, draws and losses. */
    static void checkRound(int[] points) {
        // Each pair byte packs the home slot in its low nibble and the away slot in its high
        // nibble, and each score byte packs home and away goals the same way: pair 0x21 with score
        // 0x13 means slot 1 beat slot 2 by 3 to 1, so slot 1 gains 3 points and slot 2 none.
        for (int i = 0; i < 2; i++) {
            int pair = Phone.save(55 + i);
            int score = Phone.save(60 + i);
            int home = pair & 15;
            int away = pair >> 4;
            int homeGoals = score & 15;
            int awayGoals = score >> 4;
            points[home] += homeGoals > awayGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
            points[away] += awayGoals > homeGoals ? 3 : homeGoals == awayGoals ? 1 : 0;
        }
        int played = 0;
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(points[slot], Phone.save(10 + slot));
            played += Phone.save(20 + slot) + Phone.save(30 + slot) + Phone.save(40 + slot);
        }
        // Every match adds one win, draw or loss to each of its two teams, so a round of two
        // matches adds 4: after round 3 the sum must be 12.
        assertEquals(4 * Phone.save(210), played);
    }

    @Test
    public void a_leagueIsDrawnPlayedRoundByRoundAndEndsInTheRecords() {
        Phone.toMenu();
        Phone.choose(1, 37, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT, 3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 16, 3000);
        // Four teams from pool B (teams 6 to 15) beside yours, in slot 0, all different.
        assertEquals(4, Phone.save(211));
        assertEquals(1, Phone.save(204));
        assertEquals(Phone.save(246), Phone.save(0));
        for (int slot = 1; slot < 4; slot++) {
            assertTrue(Phone.save(slot) >= 6 && Phone.save(slot) <= 15);
            for (int other = 0; other < slot; other++) {
                assertNotEquals(Phone.save(other), Phone.save(slot));
            }
        }
        // Round 1's two pairs hold every slot once, yours in the first.
        int pairs = Phone.save(50) | Phone.save(51) << 8;
        // Each nibble names a slot and sets one bit, so four different slots give 0xF and any
        // repeat leaves a bit clear; pairs 0x3120 gives slots 0, 2, 1 and 3, bits 1|4|2|8 = 15.
        assertEquals(0xF, 1 << (pairs & 15) | 1 << (pairs >> 4 & 15) | 1 << (pairs >> 8 & 15) | 1 << (pairs >> 12));
        assertTrue((Phone.save(50) & 15) == 0 || Phone.save(50) >> 4 == 0);
        short[] text = ((GameScreen) GameLauncher.canvas.currentScreen).stage.textBuffer;
        assertEquals('1', text[7]);

        int[] points = new int[4];
        int rounds = 0;
        // Each pass plays and checks one round; the loop ends once register 31 no longer reads 1.
        while (Phone.register(31) == 1) {
            Phone.press(Phone.FIRE);
            Phone.playMatch(2, 1);
            rounds++;
            assertEquals(rounds, Phone.save(210));
            checkRound(points);
            Phone.press(Phone.FIRE);
            // After the last round the screen settles on 24 instead of 16, which is checked once
            // the loop ends.
            Phone.waitFor(() -> Phone.register(37) == 16 || Phone.register(37) == 24, 3000);
            if (rounds == 1) {
                // The table, scrolled, then back to the fixtures.
                Phone.press(Phone.DOWN);
                Phone.waitFor(() -> Phone.register(37) == 17 && Phone.register(9) == 4, 3000);
                // The table is drawn in order of points: its last row has the fewest.
                Phone.sleep(300);
                int fewest = Math.min(Math.min(points[0], points[1]), Math.min(points[2], points[3]));
                short[] table = ((GameScreen) GameLauncher.canvas.currentScreen).stage.textBuffer;
                // A single digit is compared, which holds after one round, where no team can have
                // more than 3 points.
                assertEquals('0' + fewest, table[44]);
                // Level on points, more wins rank higher: slot 1, with none, is the last row.
                byte[] kept = DrawUtil.saveData.clone();
                for (int slot = 0; slot < 4; slot++) {
                    // Slots 1 and 2 are level on 3 points, but slot 1 has no wins and three draws
                    // against slot 2's one win, so slot 1 must fill the last row.
                    DrawUtil.saveData[10 + slot] = new byte[] {9, 3, 3, 6}[slot];
                    DrawUtil.saveData[20 + slot] = new byte[] {3, 0, 1, 2}[slot];
                    DrawUtil.saveData[30 + slot] = new byte[] {0, 3, 0, 0}[slot];
                }
                Phone.paint();
                assertEquals('0', table[68]);
                System.arraycopy(kept, 0, DrawUtil.saveData, 0, kept.length);
                Phone.press(Phone.BACK);
                Phone.waitFor(() -> Phone.register(37) == 16, 3000);
            }
        }
        // Six rounds: each pair of teams met twice. The final position went into the records.
        assertEquals(6, rounds);
        assertEquals(24, Phone.register(37));
        int position = Phone.register(22);
        assertTrue(position >= 1 && position <= 4);
        assertEquals(position, Phone.save(240));
        // Save 221 reads 0 once the league has finished; b_ shows it reads 1 while a league is
        // under way.
        assertEquals(0, Phone.save(221));
    }

    @Test
    public void b_leavingALeagueClearsIt() {
        // Leaves the screen a_ finished on before the league is chosen again.
        Phone.back();
        Phone.choose(1, 37, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 16, 3000);
        assertEquals(1, Phone.save(221));
        // STAR leaves the running league, which must take the menu back to register 37 reading 0
        // and reset the in-progress flag at 221.
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.register(37) == 0, 3000);
        assertEquals(0, Phone.save(221));
        assertEquals(255, Phone.save(280));
    }
}
