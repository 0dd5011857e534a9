import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoAndTitleIntoTheMenu() {
        Phone.toMenu();
        assertEquals(23, DrawUtil.progress);
    }
}
