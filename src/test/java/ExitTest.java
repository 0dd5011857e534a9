/*
 * Moves the menu cursor seven steps down, confirms, and checks the canvas goes inactive within
 * three seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.toMenu();
        Phone.press(Phone.DOWN, 7);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameLauncher.canvas.active, 3000);
        assertFalse(GameLauncher.canvas.active);
    }
}
