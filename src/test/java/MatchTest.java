/*
 * Plays one friendly match through the menu and checks its live state between tests that run in
 * name order, each continuing from the match the previous one left. The team choice starts it;
 * then the tests drive your player, hide and show the canvas, set up restarts and a goal, move the
 * keeper and end the match. kickBall freezes the game, puts the ball loose at a given place with a
 * given speed and last toucher, then resumes, so each restart case starts from a known situation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A friendly match on one phone, from the team choice to the result in the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * One trip to the menu serves the whole class, since the later tests need the match that a_
     * starts.
     */
    @BeforeClass
    public static void start() {
        Phone.toMenu();
    }

    /** Sends the ball from where it is placed with the given speed, loose. */
    static void kickBall(int x, int y, int vx, int vy, int lastTouch) {
        // Freezing first keeps the running loop from moving things between the writes below, and
        // clearing dribbler leaves the ball loose.
        Phone.freeze();
        MatchScreen.dribbler = null;
        MatchScreen.ball.spawnAt(x, y);
        Unit.impulseX = vx;
        Unit.impulseY = vy;
        // As d_ uses it, ids 0 to 4 are side 0's units and 5 to 9 side 1's, and the side of this
        // id decides who gets the restart.
        Unit.followedId = lastTouch;
        GameLauncher.canvas.setActive(true);
    }

    @Test
    public void a_friendlyPlaysTheChosenTeams() {
        Phone.choose(0, 37, 1);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> DrawUtil.menuState == 32 && GameLauncher.canvas.state == 3 && MatchScreen.human != null, 5000);
        // Saves 246 and 247 hold the two picked teams, and 248 reads 0.
        assertEquals(2, DrawUtil.saveData[246]);
        assertEquals(19, DrawUtil.saveData[247]);
        assertEquals(0, DrawUtil.saveData[248]);
        assertEquals(0, MatchScreen.mySide);
    }

    @Test
    public void b_directionsRunYourPlayer() {
        Unit human = MatchScreen.human;
        assertEquals(0, human.side);
        // The other side stands back, out of tackling reach.
        Phone.freeze();
        // Side 1's units line up at x 85000 from y 23000 (unit 5) to y 35000 (unit 9), 3000 apart.
        for (int i = 5; i < 10; i++) {
            MatchScreen.units[i].setPosition(85000, 8000 + i * 3000, 0);
        }
        GameLauncher.canvas.setActive(true);
        int x = human.posX;
        Phone.hold(Phone.RIGHT, 600);
        assertEquals(2, DrawUtil.lastHeading);
        assertTrue(human.posX > x + 1000);
    }

    @Test
    public void c_theClockStopsWhileTheCanvasIsHidden() {
        // While hidden the clock must not move; after showing again, 500 ms may add less than 800,
        // so the hidden time is not made up at once.
        GameLauncher.canvas.hideNotify();
        int clock = MatchScreen.clock;
        Phone.sleep(500);
        assertEquals(clock, MatchScreen.clock);
        GameLauncher.canvas.showNotify();
        Phone.sleep(500);
        assertTrue(MatchScreen.clock > clock && MatchScreen.clock < clock + 800);
    }

    @Test
    public void d_restartsGoToTheSideThatDidNotTouchTheBallLast() {
        // Over the touchline after side 0's touch: side 1's throw-in.
        kickBall(55000, MatchScreen.TOP + 100, 0, -400, 1);
        Phone.waitFor(() -> MatchScreen.dribbler != null, 2000);
        assertEquals(1, MatchScreen.dribbler.side);
        // The throw-in is taken at the top line: the ball sits within 2000 of TOP.
        assertTrue(MatchScreen.ball.posY < MatchScreen.TOP + 2000);
        // Over side 0's goal line after its own touch: side 1's corner.
        int corners = MatchScreen.figures[7];
        kickBall(MatchScreen.LEFT + 100, 9000, -400, 0, 1);
        Phone.waitFor(() -> MatchScreen.dribbler != null, 2000);
        assertEquals(1, MatchScreen.dribbler.side);
        assertEquals(corners + 1, MatchScreen.figures[7]);
        // The same after side 1's touch: side 0's goal kick by its keeper.
        kickBall(MatchScreen.LEFT + 100, 9000, -400, 0, 6);
        Phone.waitFor(() -> MatchScreen.dribbler != null, 2000);
        // The goal kick goes to units[0], side 0's keeper, the same unit f_ keeps in its area.
        assertEquals(MatchScreen.units[0], MatchScreen.dribbler);
    }

    @Test
    public void e_aGoalIsReplayedThenKickedOff() {
        // A shot just inside side 0's goal line at y 17200 after side 1's touch scores for side 1:
        // phase goes to 1 for the replay, then back to 0 with units[4] on the ball for the
        // kickoff.
        kickBall(MatchScreen.LEFT + 150, 17200, -400, 0, 6);
        Phone.waitFor(() -> MatchScreen.phase == 1, 2000);
        assertEquals(1, MatchScreen.goals[1]);
        Phone.waitFor(() -> MatchScreen.phase == 0, 5000);
        assertEquals(MatchScreen.units[4], MatchScreen.dribbler);
    }

    @Test
    public void f_theKeeperIsHeldInHisArea() {
        // Placed on the centre spot, the keeper must be back within 6000 of the left line after
        // 300 ms.
        Phone.freeze();
        MatchScreen.units[0].setPosition(MatchScreen.CENTRE_X, MatchScreen.CENTRE_Y, 0);
        GameLauncher.canvas.setActive(true);
        Phone.sleep(300);
        assertTrue(MatchScreen.units[0].posX <= MatchScreen.LEFT + 6000);
    }

    @Test
    public void g_theMatchEndsAndTheMenuOpensOnItsResult() {
        // Jumping the clock to LENGTH ends the match without playing it out.
        MatchScreen.clock = MatchScreen.LENGTH;
        Phone.waitFor(() -> DrawUtil.menuState == 10, 5000);
        // Saves 249 and 250 keep the 0 to 1 score from e_'s goal; 220 reads 2 until the result
        // screen is confirmed, then 0.
        assertEquals(0, DrawUtil.saveData[249]);
        assertEquals(1, DrawUtil.saveData[250]);
        assertEquals(2, DrawUtil.saveData[220]);
        Phone.waitFor(() -> Phone.register(37) == 33, 5000);
        short[] text = ((GameScreen) GameLauncher.canvas.currentScreen).stage.textBuffer;
        assertEquals("0-1", new String(new char[] {(char) text[9], (char) text[10], (char) text[11]}));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.register(37) == 0, 3000);
        assertEquals(0, DrawUtil.saveData[220]);
    }
}
