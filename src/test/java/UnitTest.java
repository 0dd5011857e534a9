/*
 * Checks the rules of play by calling Unit directly, once the game's loaded records are in place.
 * Each test builds its own ball and players with the helpers, then drives Unit's methods and reads
 * what they leave behind, such as Unit.aimX, the impulse fields or a unit's state. Unit.ball is
 * shared static state, so a test sets its ball up before the players that act on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play that the match rests on, on Unit with the records the game loads. */
public class UnitTest {
    @BeforeClass
    public static void load() {
        Phone.start();
        // Twenty-three is the progress at which StartTest also sees loading end, so every test
        // reads loaded records.
        Phone.waitFor(() -> DrawUtil.progress == 23, 10000);
    }

    /**
     * Registers the new ball as Unit.ball, so each call replaces the ball that earlier units see.
     */
    static Unit ball(int x, int y) {
        Unit ball = new Unit(10);
        ball.setBases(new int[] {48, 0, 0, 0});
        Unit.ball = ball;
        ball.spawnAt(x, y);
        return ball;
    }

    /**
     * The skill is passed to advanceTimers; the tackle test shows that skill 4 reaches farther
     * than skill 3.
     */
    static Unit player(int x, int y, int skill) {
        Unit u = new Unit(1);
        u.setBases(new int[] {0, 0, 0, 0});
        u.targetX = MatchScreen.RIGHT;
        u.setPosition(x, y, 0);
        u.advanceTimers(skill);
        return u;
    }

    @Test
    public void theBallFliesBouncesAndStopsWherePredicted() {
        Unit ball = ball(40000, 20000);
        ball.applyImpulse(800, 0, 600);
        // The predicted landing is read straight after the kick, before any flight frame has run.
        int landing = Unit.aimX;
        int highest = 0;
        // At most 300 frames, so a ball that never stops fails the assertions instead of hanging
        // the test.
        for (int i = 0; i < 300 && Unit.isMoving(); i++) {
            ball.follow(null, false);
            highest = Math.max(highest, ball.posZ);
        }
        assertFalse(Unit.isMoving());
        assertTrue(highest > 1000);
        assertEquals(0, ball.posZ);
        // The ball rolls on past the first landing, and aimX is updated so that it ends equal to
        // where the ball stops.
        assertTrue(ball.posX > landing);
        assertEquals(Unit.aimX, ball.posX);
    }

    @Test
    public void aPassGoesTheWayThePasserFacesOrToItsTarget() {
        ball(50000, 18560);
        Unit u = player(50000, 18560, 3);
        u.heading = 4;
        kick(u, 4);
        // Heading 4 is up the screen; the pass's speed is 70 * 32.
        assertEquals(0, Unit.impulseX);
        assertEquals(-2240, Unit.impulseY);
        Unit mate = player(62000, 24000, 3);
        // With a target set, the same kick aims within 1500 units of the mate, whatever the
        // heading.
        u.setTarget(mate, 25);
        kick(u, 4);
        assertTrue(Math.abs(Unit.aimX - 62000) < 1500 && Math.abs(Unit.aimY - 24000) < 1500);
    }

    @Test
    public void aShotGoesAtTheGoalAndCounts() {
        ball(70000, 18560);
        Unit u = player(70000, 18560, 3);
        u.heading = 0;
        kick(u, 5);
        assertEquals(1, u.hitCount);
        assertTrue(Unit.impulseX > 3000 && Math.abs(Unit.impulseY) < Unit.impulseX / 3);
        assertTrue(Unit.impulseZ > 0);
    }

    /** Puts the unit in a kicking state and runs its animation until the kick comes. */
    static void kick(Unit u, int state) {
        u.setState(state);
        // Steps the animation one frame at a time until the fire slot triggers; a state whose
        // animation never fires would loop here forever.
        while (!u.tryFireSlot()) {
            u.advanceAnim();
        }
    }

    static int cross(int fromX, int fromY, int toX, int toY, int z) {
        Unit ball = ball(fromX, fromY);
        ball.setPosition(toX, toY, z);
        // Setting prevZ to z makes the crossing level at height z.
        ball.prevZ = z;
        // For example, a ball that did not move gives -1, and one that moved but stayed inside
        // gives 0.
        return ball.classifyBorder();
    }

    @Test
    public void theBorderCodesAndTheGoalFrame() {
        int left = MatchScreen.LEFT;
        int right = MatchScreen.RIGHT;
        assertEquals(-1, cross(50000, 18000, 50000, 18000, 0));
        assertEquals(0, cross(50000, 18000, 50500, 18000, 0));
        assertEquals(20, cross(left + 300, 18000, left - 300, 18000, 0));
        assertEquals(21, cross(right - 300, 18000, right + 300, 18000, 0));
        // The crossbar keeps the ball in play; above it, over the line.
        assertEquals(0, cross(left + 300, 18000, left - 300, 18000, 3200));
        assertEquals(16, cross(left + 300, 18000, left - 300, 18000, 4000));
        assertEquals(-2, cross(left + 300, 16300, left - 300, 16300, 0));
        assertEquals(16, cross(left + 300, 9000, left - 300, 9000, 0));
        assertEquals(19, cross(right - 300, 30000, right + 300, 30000, 0));
        assertEquals(1, cross(50000, MatchScreen.TOP + 300, 50000, MatchScreen.TOP - 300, 0));
        assertEquals(5, cross(50000, MatchScreen.BOTTOM - 300, 50000, MatchScreen.BOTTOM + 300, 0));
    }

    @Test
    public void theFormationFollowsTheBallAndMirrorsForTheOtherSide() {
        Unit near = player(0, 0, 3);
        ball(MatchScreen.LEFT + 2000, MatchScreen.TOP + 2000);
        near.moveToFormation(true);
        Unit far = player(0, 0, 3);
        // Side 1 with the ball mirrored across the pitch must stand as far from the right edge as
        // side 0 stands from the left edge.
        far.side = 1;
        ball(MatchScreen.RIGHT - 2000, MatchScreen.TOP + 2000);
        far.moveToFormation(true);
        assertEquals(near.posX - MatchScreen.LEFT, MatchScreen.RIGHT - far.posX);
        int x = near.posX;
        int y = near.posY;
        ball(MatchScreen.LEFT + 12000, MatchScreen.TOP + 8000);
        near.moveToFormation(true);
        assertTrue(near.posX > x && near.posY > y);
    }

    @Test
    public void theKeeperDivesOnlyForALowBallNearHim() {
        Unit ball = ball(23000, 18560);
        Unit keeper = player(21000, 18560, 3);
        keeper.aiMode = 20;
        keeper.updateAi();
        // With the ball on the ground 2000 units away, the keeper goes to state 9; once the ball
        // is raised to 1000, he goes to state 2 instead.
        assertEquals(9, keeper.state);
        keeper.setState(1);
        ball.posZ = 1000;
        keeper.updateAi();
        assertEquals(2, keeper.state);
    }

    @Test
    public void aTackleReachesOnlyAsFarAsTheSkill() {
        Unit tackler = player(50000, 20000, 3);
        // At skill 3, 1500 units is in range and 3000 is not; skill 4 reaches 3000.
        assertTrue(tackler.isInRange(player(51500, 20000, 3)));
        assertFalse(tackler.isInRange(player(53000, 20000, 3)));
        Unit skilled = player(50000, 20000, 4);
        assertTrue(skilled.isInRange(player(53000, 20000, 3)));
    }
}
