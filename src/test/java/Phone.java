import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameLauncher on MicroEmulator's headless phone, once a test JVM, presses keys
 * through the canvas and waits for the game's statics.
 */
public class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;
    static final int STAR = 42;
    /**
     * Set on the first call only, so the emulator is launched once a JVM; every later call just
     * waits for the canvas.
     */
    static boolean started;

    interface Check {
        boolean holds();
    }

    static synchronized void start() {
        if (!started) {
            started = true;
            // Set before the emulator starts, so that no display is needed.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameLauncher"});
        }
        // Runs on every call, so a test class started after another still waits until the canvas
        // is active.
        waitFor(() -> GameLauncher.canvas != null && GameLauncher.canvas.active, 10000);
    }

    /** Waits until the check holds; fails after the given milliseconds. */
    static void waitFor(Check check, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the game's statics may not be built yet
            }
            // Checked after the check, so the check runs at least once even for zero milliseconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    /** A short press, seen by one frame, then a pause of two frames. */
    static void press(int keyCode) {
        hold(keyCode, 20);
    }

    /** A key held for the given milliseconds. */
    static void hold(int keyCode, int millis) {
        GameLauncher.canvas.KEYPRESSED(keyCode);
        sleep(millis);
        GameLauncher.canvas.KEYRELEASED(keyCode);
        sleep(250);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped as unchecked, so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Starts the phone and goes through the logo and the title into the menu. */
    static void toMenu() {
        start();
        waitFor(() -> DrawUtil.menuState == 1 && GameLauncher.canvas.state == 3, 20000);
        press(FIRE);
        press(FIRE);
        waitFor(() -> DrawUtil.menuState == 10 && GameLauncher.canvas.state == 3, 5000);
        // The main menu's enter script has run once the surface is loaded.
        waitFor(() -> register(38) == 8 && register(37) == 0, 10000);
    }

    /** A register of the menu surface. */
    static int register(int n) {
        return ((GameScreen) GameLauncher.canvas.currentScreen).stage.registers[n];
    }

    /** From the main menu, chooses item n; waits until register r holds v. */
    static void choose(int n, int r, int v) {
        // At most eight presses. Register 40 is compared with n; if it never matches, fire is
        // still pressed and the wait below times out.
        for (int i = 0; i < 8 && register(40) != n; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> register(r) == v, 5000);
    }

    /** Back to the main menu. */
    static void back() {
        press(BACK);
        waitFor(() -> register(37) == 0, 5000);
    }

    /** Plays the match that the menu started to its end, with the given goals for your side and
     * the other, and waits for the result screen. */
    static void playMatch(int mine, int theirs) {
        waitFor(() -> DrawUtil.menuState == 32 && GameLauncher.canvas.state == 3 && MatchScreen.human != null, 5000);
        // The loop stops before the statics are written, so no frame sees goals set without the
        // clock.
        freeze();
        MatchScreen.goals[MatchScreen.mySide] = mine;
        MatchScreen.goals[1 - MatchScreen.mySide] = theirs;
        // The clock at LENGTH lets the next frame end the match.
        MatchScreen.clock = MatchScreen.LENGTH;
        GameLauncher.canvas.setActive(true);
        waitFor(() -> DrawUtil.menuState == 10 && register(37) == 33, 8000);
        // The rest of the result screen's enter script runs in the same frame.
        sleep(300);
    }

    /** Stops the frame loop, so that a test can set the match up between two frames. */
    static void freeze() {
        GameLauncher.canvas.setActive(false);
        // Gives a frame already running time to finish before the test writes anything.
        sleep(150);
    }

    /** Paints the screen shown once on the test's thread, so that a throw in the paint fails the test. */
    static void paint() {
        freeze();
        // An offscreen image the size of the screen, so nothing is drawn to the display.
        GameLauncher.canvas.paint(Image.createImage(DrawUtil.screenWidth, DrawUtil.screenHeight).getGraphics());
        GameLauncher.canvas.setActive(true);
    }

    /** A save byte, unsigned. */
    static int save(int n) {
        // Masking gives 0 to 255; a stored byte of -1 reads as 255.
        return DrawUtil.saveData[n] & 255;
    }

    /** Presses a key n times. */
    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }
}
