import javax.microedition.lcdui.Graphics;

/**
 * The match screen, codes 32..63: two sides of a keeper and four outfield players and a ball, all
 * Unit. Its static part loads the match data during the logo, one step a frame.
 */
public final class MatchScreen extends DrawUtil {
    static int[] cosTable;  // cosine of each degree times 128
    static int[] sinTable;  // sine of each degree times 128, on the screen, where y grows downward

    /**
     * py divides by 128, so TOP lands on screen row 40 and BOTTOM on row 286.
     */
    static final int LEFT = 19684;    // goal lines and touchlines of the pitch
    static final int RIGHT = 90596;
    static final int TOP = 5204;
    static final int BOTTOM = 36692;
    static final int CENTRE_X = 55140;
    static final int CENTRE_Y = 20948;
    static final int GOAL_Y = 18560;
    /**
     * LENGTH / 90 is 1000, so each second played shows as one minute.
     */
    static final int LENGTH = 90000;  // match length in milliseconds
    /**
     * Each snapshot array holds 4 shorts a frame.
     */
    static final int REPLAY = 30;     // frames kept for the replay

    static Unit[] units;      // 0..4 side 0 (0 its keeper), 5..9 side 1 (5 its keeper)
    static Unit ball;
    static Unit dribbler;     // the unit that has the ball, or null
    static Unit human;        // the unit that the keys control
    static int mySide;        // 0 home, 1 away
    static int clock;         // milliseconds played
    static int lastTime;      // when the clock last ran, 0 after a pause
    static int phase;         // 0 play, 1 replay, 2 restart
    static int phaseFrames;
    static int kickOffSide;   // the side that kicks off after the replay
    static int replayPos;     // next slot of the snapshot ring
    static int kickWait;      // frames before the last kicker may take the ball again
    static Unit lastKicker;
    static int[] goals;
    static int[] figures;     // per side: shots are Unit.hitCount; passes, tackles, corners
    static int[] box = new int[6];
    static Unit probe = new Unit(-1);  // projects the pitch's points
    int loadCount;            // sheets loaded for this match
    int home;                 // the teams of side 0 and side 1, and their kits
    int away;
    int homeKit;
    int awayKit;
    static Unit[] chasers = new Unit[2];  // each side's outfield player nearest the ball

    /**
     * Runs one loading step per call and returns 1 once all 23 steps are done. Steps 7 to 22 fill
     * the two tables in 16 parts.
     */
    static int loadStep() {
        int part;
        switch (progress) {
            case 0:
                FontRenderer.loadFont(56);
                break;
            case 1:
                Unit.loadModelFrames();
                break;
            case 2:
                Unit.loadStateRecords();
                break;
            case 3:
                Unit.initAnimOffsets();
                break;
            case 4:
                Unit.loadTurnTable();
                break;
            case 5:
                Unit.loadSpriteFrames();
                break;
            case 6:
                Unit.initDirectionBands();
                // Allocated here, one step before the parts that fill them.
                cosTable = new int[360];
                sinTable = new int[360];
                break;
            // Reached only by a call after loading is done; progress stays at 23.
            case 23:
                return 1;
            default:
                part = progress - 7;
                // This reads as (part * 360) >> 4, so part 0 covers 0..22 and part 15 covers
                // 337..359, with no gap between parts.
                for (int a = part * 360 >> 4; a < (part + 1) * 360 >> 4; a++) {
                    cosTable[a] = (int) (Math.cos(a * Math.PI / 180) * 128);
                    // Negated so that positive angles point up the screen.
                    sinTable[a] = (int) (-Math.sin(a * Math.PI / 180) * 128);
                }
                break;
        }
        progress++;
        return progress == 23 ? 1 : 0;
    }

    /**
     * Loads the sheets one a frame (-2, with drawOverlay showing progress), then sets up the
     * teams and kicks off.
     */
    public int updateScreen() {
        // Calls 0 to 4 each load one thing and return -2; the fifth call sets up the match and
        // returns -1.
        switch (loadCount++) {
            case 0:
                // Bit 248, also read as mySide, picks which of 246 and 247 is home.
                home = readBits(248, 1) == 1 ? readBits(247, 1) : readBits(246, 1);
                away = readBits(248, 1) == 1 ? readBits(246, 1) : readBits(247, 1);
                byte[] kits = ImageUtil.readByteArray(55);
                homeKit = kits[home * 3];
                // Each team has 3 kit bytes. The away side switches to its second when its first
                // matches the home kit.
                awayKit = kits[away * 3] == homeKit ? kits[away * 3 + 1] : kits[away * 3];
                loadImage(9, 95, homeKit);
                return -2;
            case 1:
                loadImage(10, 95, awayKit);
                return -2;
            case 2:
                loadImage(11, 96, homeKit);
                return -2;
            case 3:
                loadImage(12, 96, awayKit);
                return -2;
            case 4:
                loadImage(13, 97, 0);
                loadImage(22, 98, 0);
                return -2;
            default:
                break;
        }
        byte[] skills = ImageUtil.readByteArray(54);
        ImageUtil.closeStream();
        setTableRow(1 + readBits(202, 1));
        mySide = readBits(248, 1);
        ball = new Unit(10);
        ball.setBases(new int[] {48, 0, 0, 0});
        ball.animIndex = 13;
        ball.snapshot = new short[REPLAY * 4];
        Unit.ball = ball;
        units = new Unit[10];
        for (int i = 0; i < 10; i++) {
            Unit u = new Unit(i);
            int side = i / 5;
            int team = side == 0 ? home : away;
            u.side = side;
            u.setBases(new int[] {0, 0, 0, 0});
            // Keepers use 11 and 12 and outfield players 9 and 10, by side.
            u.animIndex = (i % 5 == 0 ? 11 : 9) + side;
            // Side 0 heads for the right goal line, side 1 for the left.
            u.targetX = side == 0 ? RIGHT : LEFT;
            u.frontIndex = i % 5 - 1;
            u.backIndex = i % 5 + 3;
            u.snapshot = new short[REPLAY * 4];
            // A side's skill: its attack or keeper value raises level, reach and cooldown.
            u.advanceTimers(2 + skills[team * 4 + (i % 5 == 0 ? 2 : 0)] / 4);
            units[i] = u;
        }
        setOffset(0, 1024, 13356);
        setOffset(1, 12000, 4000);
        setOffset(2, 12000, 27000);
        setOffset(3, 24000, 15744);
        setOffset(4, 34856, 15744);
        goals = new int[2];
        figures = new int[8];
        human = null;
        clock = 0;
        lastTime = 0;
        replayPos = 0;
        kickOff(0);
        return -1;
    }

    private static void setOffset(int index, int x, int y) {
        // Both sides use the same offset for a slot.
        units[index].setOffset(x, y);
        units[index + 5].setOffset(x, y);
    }

    public void drawOverlay(Graphics g) {
        fillRect(g, 0, 0, screenWidth, screenHeight, 0x003018);
        // The bar grows by a fifth per loading call.
        fillRect(g, 10, screenHeight >> 1, (screenWidth - 20) * loadCount / 5, 4, 0xFF0000);
    }

    void pauseScreen() {
        // The time while the canvas is hidden does not count.
        lastTime = 0;
    }

    /** The ball at the centre spot, both sides in their halves, the side given kicks off. */
    static void kickOff(int side) {
        ball.spawnAt(CENTRE_X, CENTRE_Y);
        for (int i = 0; i < 10; i++) {
            units[i].spawn();
        }
        // The other side's forward stays out of the centre circle.
        units[9 - side * 5].posX += side == 0 ? 4000 : -4000;
        // Slot 4 of the kicking side starts with the ball.
        dribbler = units[4 + side * 5];
        // followedId / 5 is read elsewhere as the side that touched the ball last.
        Unit.followedId = dribbler.serial;
        phase = 0;
        kickWait = 0;
    }

    public void tickScreen() {
        // The int cast wraps, but the difference of two wrapped readings stays right across short
        // spans.
        int now = (int) System.currentTimeMillis();
        if (lastTime != 0) {
            // The clock keeps running during the replay.
            clock += now - lastTime;
        }
        lastTime = now;
        if (phase == 1) {
            // The replay plays the ring back from its oldest frame.
            if (++phaseFrames >= REPLAY) {
                kickOff(kickOffSide);
            } else {
                // replayPos is the oldest slot. Example: with replayPos 12, frames 1..29 read
                // slots 13..29 and then 0..11, so slot 12 is not shown.
                int slot = (replayPos + phaseFrames) % REPLAY << 2;
                ball.loadSnapshot(slot);
                for (int i = 0; i < 10; i++) {
                    units[i].loadSnapshot(slot);
                }
            }
            return;
        }
        if (clock >= LENGTH) {
            endMatch();
            return;
        }
        if (kickWait > 0) {
            kickWait--;
        }
        chooseHuman();
        chasers[0] = nearest(0);
        chasers[1] = nearest(1);
        for (int i = 0; i < 10; i++) {
            Unit u = units[i];
            if (u == human) {
                control(u);
            } else if (i % 5 == 0) {
                keeper(u);
            } else {
                play(u);
            }
            u.updateAi();
            if (i % 5 == 0) {
                // Keepers stay in their area; others may go 2000 past the goal lines and 1000 past
                // the touchlines.
                u.clampPosition(areaLeft(u.side), 14000, areaLeft(u.side) + 7024, 23400);
            } else {
                u.clampPosition(LEFT - 2000, TOP - 1000, RIGHT + 2000, BOTTOM + 1000);
            }
        }
        // Order matters: a tackle frees the ball before kicks look for a loose one, and takeBall
        // acts only when nobody holds it.
        tackles();
        kicks();
        takeBall();
        ball.follow(dribbler, true);
        border(ball.classifyBorder());
        ball.updateCellSkewed();
        for (int i = 0; i < 10; i++) {
            units[i].updateCellSkewed();
            // Saved after projection into slot replayPos, which then advances so it again names
            // the oldest slot.
            units[i].saveSnapshot(replayPos << 2);
        }
        ball.saveSnapshot(replayPos << 2);
        replayPos = (replayPos + 1) % REPLAY;
    }

    private static int areaLeft(int side) {
        // Both areas are 7024 wide: side 0's runs from 18660 to 25684, side 1's from 84596 to
        // 91620.
        return side == 0 ? LEFT - 1024 : RIGHT - 6000;
    }

    /** Your player: the dribbler when your side has the ball, else your nearest to the ball. */
    private static void chooseHuman() {
        if (dribbler != null && dribbler.side == mySide) {
            human = dribbler;
            return;
        }
        // A human whose kind is not 0 is kept, so the choice moves only once that unit is back in
        // kind 0.
        if (human != null && human.kind != 0) {
            return;
        }
        human = nearest(mySide);
    }

    /** The outfield player of a side nearest the ball. */
    static Unit nearest(int side) {
        Unit best = null;
        for (int i = side * 5 + 1; i < side * 5 + 5; i++) {
            // Ties keep the lower index.
            if (best == null || units[i].distanceSqTo(ball.posX, ball.posY) < best.distanceSqTo(ball.posX, ball.posY)) {
                best = units[i];
            }
        }
        return best;
    }

    /** The directions run your player; the actions pass, shoot and tackle. */
    private static void control(Unit u) {
        int action = pendingAction;
        u.aiMode = 25;
        // Actions 0 to 7 are directions. Passing and shooting need the ball, and tackling needs it
        // to be elsewhere.
        if (action >= 0 && action < 8) {
            lastHeading = action;
            u.aiMode = 0;
        } else if (action == 8 && u == dribbler) {
            pass(u);
        } else if (action == 9 && u == dribbler) {
            u.setStateIfDone(5);
        } else if (action == 10 && u != dribbler) {
            u.setStateIfDone(6);
        }
    }

    /** A pass to the team mate nearest ahead of the passer, or the nearest at all. */
    private static void pass(Unit u) {
        Unit mate = null;
        int best = 0;
        for (int i = u.side * 5 + 1; i < u.side * 5 + 5; i++) {
            Unit m = units[i];
            int d = m.distanceSqTo(u.posX, u.posY);
            if (Unit.isAdjacentDir(u.computeHeading(m.posX, m.posY), u.heading)) {
                // A mate in a direction adjacent to the passer's heading counts a quarter.
                // Example: one ahead at distance 20 scores 100, the same as one elsewhere at
                // distance 10.
                d >>= 2;
            }
            // The passer is skipped; with four outfield slots, a mate is always found.
            if (m != u && (mate == null || d < best)) {
                mate = m;
                best = d;
            }
        }
        u.setTarget(mate, 25);
        u.setStateIfDone(4);
    }

    /** The keeper guards his area: to a ball inside it, else along the goal as the ball moves. */
    private static void keeper(Unit u) {
        int left = areaLeft(u.side);
        if (u == dribbler) {
            // Kicks the ball clear up the pitch.
            u.heading = u.side == 0 ? 2 : 6;
            u.setStateIfDone(10);
            u.aiMode = 25;
        } else if (ball.isInside(left, 14000, left + 7024, 23400) && !Unit.isMoving()) {
            u.aiMode = 12;
        } else {
            u.aiMode = Unit.isMoving() ? 20 : 18;
        }
    }

    /** An outfield player that the keys do not control. */
    private static void play(Unit u) {
        // With no dribbler, the side of the last touch decides.
        boolean attacking = dribbler != null ? dribbler.side == u.side : Unit.followedId / 5 == u.side;
        if (u == dribbler) {
            u.aiMode = 5;
            int zone = u.zoneIndex() & 3;
            // In zone 3 it always takes state 22; in zone 2, one time in 16.
            if (zone == 3 || zone == 2 && (nextRandom() & 15) == 0) {
                u.setStateIfDone(22);
                u.aiMode = 25;
            } else if ((nextRandom() & 15) == 0 || opponentNear(u)) {
                pass(u);
            }
        } else if (u == chasers[u.side] && (dribbler == null || dribbler.side != u.side)) {
            // Only the side's chaser goes for the ball, and only while its own side lacks it. It
            // tackles a dribbler in range one time in four.
            u.aiMode = dribbler == null && Unit.isMoving() ? 11 : 12;
            if (dribbler != null && u.isInRange(dribbler) && (nextRandom() & 3) == 0) {
                u.setStateIfDone(6);
            }
        } else {
            // Turn index 0 when attacking, 1 when defending.
            u.selectTurnIndex(attacking ? 0 : 1);
            u.aiMode = 14;
        }
    }

    private static boolean opponentNear(Unit u) {
        // All five opponents count, keeper included. The first one in range decides, with a one in
        // 8 chance.
        for (int i = 5 - u.side * 5; i < 10 - u.side * 5; i++) {
            if (units[i].isInRange(u)) {
                return (nextRandom() & 7) == 0;
            }
        }
        return false;
    }

    /** A sliding tackle in range takes the ball from the dribbler, who falls. */
    private static void tackles() {
        for (int i = 0; i < 10; i++) {
            Unit u = units[i];
            // Once the ball is taken, dribbler is null, so at most one tackle lands a frame.
            if (u.kind == 2 && dribbler != null && dribbler.side != u.side && u.isInRange(dribbler)) {
                dribbler.setState(7);
                dribbler = null;
                Unit.followedId = u.serial;
                lastKicker = u;
                // figures[4 + side] counts tackles.
                figures[4 + u.side]++;
            }
        }
    }

    /** A unit in a kicking state kicks when its step comes, with the ball at its feet. */
    private static void kicks() {
        for (int i = 0; i < 10; i++) {
            Unit u = units[i];
            // A kicker needs the ball itself, or a loose ball inside its hitbox.
            if ((u.kind == 1 || u.kind == 4) && (u == dribbler || dribbler == null && touches(u))) {
                boolean passed = u.kind == 1 && u.target != null;
                if (u.tryFireSlot()) {
                    dribbler = null;
                    lastKicker = u;
                    // The kicker cannot retake the ball for 5 frames.
                    kickWait = 5;
                    Unit.followedId = u.serial;
                    if (passed) {
                        // Only kind 1 with a target counts as a pass.
                        figures[2 + u.side]++;
                    }
                }
            }
        }
    }

    private static boolean touches(Unit u) {
        // box holds x, y and z, then their extents; it is read only when fillHitboxes returns
        // true.
        return u.fillHitboxes(box) && ball.isInside(box[0], box[1], box[0] + box[3], box[1] + box[4])
            && ball.posZ >= box[2] && ball.posZ <= box[2] + box[5];
    }

    /** A loose ball is taken by the first unit whose hitbox holds it. */
    private static void takeBall() {
        if (dribbler != null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            Unit u = units[i];
            // Units are tried in index order, so side 0 wins a tie.
            if ((u != lastKicker || kickWait == 0) && (u.kind == 0 || u.kind == 5) && touches(u)) {
                dribbler = u;
                // Taking the ball stops it dead.
                Unit.airborne = 0;
                Unit.impulseX = 0;
                Unit.impulseY = 0;
                Unit.impulseZ = 0;
                return;
            }
        }
    }

    /**
     * The ball's border code: 20 and 21 goals, 1 and 5 throw-ins, 16 to 19 over a goal line, a
     * corner or a goal kick by the side that touched the ball last.
     */
    static void border(int code) {
        int touched = Unit.followedId / 5;
        switch (code) {
            case 20:
            case 21:
                // 20 is the left goal, side 0's: the conceding side kicks off after the replay.
                kickOffSide = code - 20;
                goals[1 - kickOffSide]++;
                phase = 1;
                phaseFrames = 0;
                dribbler = null;
                break;
            case 1:
            case 5:
                // The other side throws in from the touchline at the ball's x.
                restart(1 - touched, ball.posX, code == 1 ? TOP : BOTTOM);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // Codes 16 and 17 cross the left line, which is side 0's, and 18 and 19 the right.
                // Even codes restart at the top, odd codes at the bottom.
                int defender = code < 18 ? 0 : 1;
                int lineX = code < 18 ? LEFT : RIGHT;
                if (touched == defender) {
                    // A corner for the attackers, counted in figures[6 + side].
                    figures[6 + 1 - defender]++;
                    restart(1 - defender, lineX, (code & 1) == 0 ? TOP : BOTTOM);
                } else {
                    // A goal kick taken 3000 in front of the line, on GOAL_Y.
                    restart(defender, lineX + (defender == 0 ? 3000 : -3000), GOAL_Y);
                }
                break;
            default:
                break;
        }
    }

    /** A throw-in, corner or goal kick: the ball on its spot, the players in formation. */
    static void restart(int side, int x, int y) {
        ball.spawnAt(x, y);
        for (int i = 1; i < 10; i++) {
            // The keepers, units 0 and 5, hold their place.
            if (i != 5) {
                units[i].selectTurnIndex(i / 5 == side ? 0 : 1);
                units[i].moveToFormation(true);
            }
        }
        // Only a goal kick uses GOAL_Y, so only then does the keeper take it. Other restarts go to
        // the side's nearest outfield player.
        Unit taker = y == GOAL_Y ? units[side * 5] : nearest(side);
        taker.setPosition(x, y, 0);
        taker.heading = taker.computeHeading(CENTRE_X, CENTRE_Y);
        taker.setState(1);
        dribbler = taker;
        Unit.followedId = taker.serial;
        kickWait = 0;
    }

    /** The goals and figures go to save bytes 249 to 258, the mark for the menu to 220. */
    static void endMatch() {
        int other = 1 - mySide;
        int shots0 = 0;
        int shots1 = 0;
        for (int i = 0; i < 5; i++) {
            shots0 += units[i].hitCount;
            shots1 += units[i + 5].hitCount;
        }
        // figures[2f + side] holds shots for f 0, passes for 1, tackles for 2 and corners for 3.
        figures[0] = shots0;
        figures[1] = shots1;
        writeBits(249, 1, goals[mySide]);
        writeBits(250, 1, goals[other]);
        for (int f = 0; f < 4; f++) {
            // Save bytes 251 to 258 hold each figure, yours first, then theirs.
            writeBits(251 + f * 2, 1, figures[f * 2 + mySide]);
            writeBits(252 + f * 2, 1, figures[f * 2 + other]);
        }
        // As a cup decides a stage: the home side wins only with more goals.
        boolean won = goals[0] > goals[1] ? mySide == 0 : mySide == 1;
        // 1 marks a win, 2 a loss.
        writeBits(220, 1, won ? 1 : 2);
        saveRecords();
        setNextScreen(10);
    }

    public void drawScreen(Graphics g) {
        int camX = ball.cellX - (screenWidth >> 1);
        int camY = ball.cellY - (screenHeight >> 1);
        // The camera centres on the ball, kept within 0..860-screenWidth across and
        // 10..320-screenHeight down.
        camX = Math.max(0, Math.min(camX, 860 - screenWidth));
        camY = Math.max(10, Math.min(camY, 320 - screenHeight));
        drawPitch(g, camX, camY);
        Unit[] order = new Unit[11];
        System.arraycopy(units, 0, order, 0, 10);
        order[10] = ball;
        // Depth order: the units higher up the pitch first.
        for (int i = 1; i < 11; i++) {
            Unit u = order[i];
            int j = i;
            while (j > 0 && order[j - 1].cellY > u.cellY) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = u;
        }
        // All markers go down before any sprite, so none covers a player.
        for (int i = 0; i < 11; i++) {
            order[i].paintMarker(g, camX, camY);
        }
        if (human != null && phase == 0) {
            drawImageClipped(g, images[22], human.cellX - camX - 8, human.cellY - camY - 8, 16, 0, 16, 16, 0);
        }
        for (int i = 0; i < 11; i++) {
            order[i].paintSprite(g, camX, camY);
        }
        // The radar: the whole pitch, a dot a unit.
        int rx = screenWidth - 73;
        fillRect(g, rx - 2, 2, 73, 35, 0x206020);
        for (int i = 0; i < 11; i++) {
            g.setColor(i == 10 ? 0xFFFFFF : i < 5 ? 0xFF4040 : 0x4040FF);
            order[i].paintDot(g, rx, 4);
        }
        applyFont(g);
        // Capped at 90, since the match ends only on the next tick.
        int minute = clock / (LENGTH / 90);
        String score = goals[0] + " - " + goals[1] + "  " + (minute > 90 ? 90 : minute) + "'";
        ImageUtil.drawOutlinedString(g, score, 4, 2, 0, -1);
        if (phase == 1) {
            ImageUtil.drawOutlinedString(g, "REPLAY", (screenWidth - measureText("REPLAY")) >> 1, screenHeight - getFontHeight() - 4, 0, 0xFFFF00);
        }
    }

    /** The pitch as updateCellSkewed projects it: grass stripes, lines and the two goals. */
    private static void drawPitch(Graphics g, int camX, int camY) {
        fillRect(g, 0, 0, screenWidth, screenHeight, 0x207020);
        for (int s = 0; s < 8; s++) {
            // Eight stripes, each 8864 wide.
            int x0 = LEFT + (RIGHT - LEFT) * s / 8;
            int x1 = LEFT + (RIGHT - LEFT) * (s + 1) / 8;
            fillQuad(g, px(x0, TOP) - camX, py(TOP) - camY, px(x1, TOP) - camX, py(TOP) - camY,
                px(x0, BOTTOM) - camX, py(BOTTOM) - camY, px(x1, BOTTOM) - camX, py(BOTTOM) - camY,
                (s & 1) == 0 ? 0x30A030 : 0x289028);
        }
        g.setColor(0xFFFFFF);
        line(g, LEFT, TOP, RIGHT, TOP, camX, camY);
        line(g, LEFT, BOTTOM, RIGHT, BOTTOM, camX, camY);
        line(g, LEFT, TOP, LEFT, BOTTOM, camX, camY);
        line(g, RIGHT, TOP, RIGHT, BOTTOM, camX, camY);
        line(g, CENTRE_X, TOP, CENTRE_X, BOTTOM, camX, camY);
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? LEFT : RIGHT;
            // Goals are 2048 deep behind the line and run from y 16596 to 20820.
            int back = side == 0 ? LEFT - 2048 : RIGHT + 2048;
            fillQuad(g, px(back, 16596) - camX, py(16596) - camY, px(x, 16596) - camX, py(16596) - camY,
                px(back, 20820) - camX, py(20820) - camY, px(x, 20820) - camX, py(20820) - camY, 0xE0E0E0);
            line(g, x, 16596, x, 20820, camX, camY);
        }
    }

    private static void line(Graphics g, int x0, int y0, int x1, int y1, int camX, int camY) {
        g.drawLine(px(x0, y0) - camX, py(y0) - camY, px(x1, y1) - camX, py(y1) - camY);
    }

    /** Screen x of a pitch point, projected by Unit.updateCellSkewed. */
    private static int px(int x, int y) {
        // The projected x depends on y too, so lines along the pitch lean.
        probe.setPosition(x, y, 0);
        probe.updateCellSkewed();
        return probe.cellX;
    }

    private static int py(int y) {
        // 128 pitch units per screen row.
        return y >> 7;
    }
}
