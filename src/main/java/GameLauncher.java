/*
 * Hosts the game as a MIDlet: it builds one shared GameCanvas at construction, activates and shows
 * it on start, and deactivates it on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameLauncher extends MIDlet {
    static GameCanvas canvas;

    public GameLauncher() {
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        canvas.setActive(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void destroyApp(boolean unconditional) {
        canvas.setActive(false);
    }

    public final void pauseApp() {
        canvas.setActive(false);
    }
}
