/*
 * Runs the game's frame loop on its own thread and drives a small state machine that builds,
 * updates, paints and disposes DrawUtil screens. Code 0 builds a screen from nextScreenCode. Code
 * 1 keeps updating it while painting its overlay. Code 2 waits for one paint, which switches to
 * code 3, and code 3 ticks and draws the screen. Code 4 disposes the screen and returns to 0. Key
 * and command events are forwarded to DrawUtil's static key handling, and visibility callbacks
 * pause or resume the loop.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCn implements Runnable, CommandListener {
    int frameDelay;
    int nextScreenCode;
    int state;
    DrawUtil currentScreen;
    boolean active;
    GameLauncher launcher;
    static boolean needsRedraw = false;
    static int lastState = 0;

    public GameCanvas(GameLauncher launcher) {
        this.launcher = launcher;
        initCanvas();
        new Thread(this).start();
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Command type numbers go through the same key-code lookup as real keys.
        DrawUtil.handleKeyPress(cmd.getCommandType());
    }

    public final void sizeChanged(int w, int h) {
        DrawUtil.screenWidth = w;
        DrawUtil.screenHeight = h;
    }

    /**
     * Each frame is padded to frameDelay milliseconds. For example, with the 100 ms delay set in
     * initCanvas, a 30 ms update sleeps 70 ms. Slower frames only yield.
     */
    public final void run() {
        while (true) {
            long t0 = System.currentTimeMillis();
            updateFrame();
            long elapsed = System.currentTimeMillis() - t0;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    private void updateFrame() {
        // While hidden, the loop spins without updating or painting.
        if (!active) {
            return;
        }

        switch (state) {
            case 0:
            case 1:
                advanceScreen();
                break;
            case 3:
                currentScreen.tickScreen();
                break;
            case 4:
                disposeScreen();
                return;
        }

        DrawUtil.endFrame();
        repaint();
        // Forces paint to run before frameCount advances, so a state change made in paint, such as
        // 2 to 3, takes effect within this frame.
        serviceRepaints();
        DrawUtil.frameCount++;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                currentScreen.drawOverlay(g);
                return;
            case 2:
                // This paint only switches states and draws nothing, so the first drawScreen
                // happens on the next frame.
                state = 3;
                break;
            case 3:
                currentScreen.drawScreen(g);
                return;
        }
    }

    public final void KEYPRESSED(int keyCode) {
        DrawUtil.handleKeyPress(keyCode);
    }

    public final void KEYRELEASED(int keyCode) {
        DrawUtil.releaseKey();
    }

    private void initCanvas() {
        BitReader.loadPackIndex();
        setFullScreenMode(true);
        setCommandListener(this);
        DrawUtil.initGame(getWidth(), getHeight(), this);
        DrawUtil.setFrameDelay(100);
        // Sets state 4. The first frame then disposes nothing and falls to state 0, and the next
        // frame builds a GameScreen from code 0.
        requestScreen(0);
    }

    private void advanceScreen() {
        switch (state) {
            case 0:
                // Codes 0..31 give GameScreen, 32..63 MatchScreen, and 128..159 exit.
                switch (nextScreenCode >> 5) {
                    case 0:
                        currentScreen = new GameScreen();
                        break;
                    case 1:
                        currentScreen = new MatchScreen();
                        break;
                    case 4:
                        launcher.destroyApp(false);
                        launcher.notifyDestroyed();
                        return;
                }
                currentScreen.enterScreen(nextScreenCode);
                break;
        }

        // Also runs on every state-1 frame, so a screen returning -2 keeps being updated. The
        // value -1 hands control to tickScreen and drawScreen. Any other value is the next screen
        // code.
        int result = currentScreen.updateScreen();
        switch (result) {
            case -2:
                state = 1;
                return;
            case -1:
                state = 2;
                nextScreenCode = -1;
                DrawUtil.resetGame();
                return;
            default:
                nextScreenCode = result;
                disposeScreen();
                return;
        }
    }

    private void disposeScreen() {
        if (currentScreen != null) {
            currentScreen.releaseImages();
            currentScreen = null;
        }
        state = 0;
    }

    /**
     * Passing -1 only clears the pending code and keeps the current state.
     */
    public final void requestScreen(int screenId) {
        nextScreenCode = screenId;
        if (nextScreenCode != -1) {
            state = 4;
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (!active && currentScreen != null) {
            currentScreen.pauseScreen();
        }
    }

    public final void showNotify() {
        // When lastState is 10, needsRedraw is raised before the loop resumes.
        if (lastState == 10) {
            needsRedraw = true;
        }
        setActive(true);
    }

    public final void hideNotify() {
        setActive(false);
    }
}
