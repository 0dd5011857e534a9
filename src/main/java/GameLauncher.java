import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single canvas as a static so the lifecycle callbacks can start and stop it.
 */
public class GameLauncher extends MIDlet {
    static MainCanvas canvas;

    public GameLauncher() {
        canvas = new MainCanvas(this);
    }

    public final void startApp() {
        canvas.setRunning(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void destroyApp(boolean z) {
        canvas.setRunning(false);
    }

    public final void pauseApp() {
        canvas.setRunning(false);
    }
}
