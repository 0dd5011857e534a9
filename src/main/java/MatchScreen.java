import javax.microedition.lcdui.Graphics;

/**
 * The match screen, codes 32..63. Its static part loads the match data during the logo, one step
 * a frame.
 */
public final class MatchScreen extends DrawUtil {
    static int[] cosTable;  // cosine of each degree times 128
    static int[] sinTable;  // sine of each degree times 128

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
                cosTable = new int[360];
                sinTable = new int[360];
                break;
            case 23:
                return 1;
            default:
                part = progress - 7;
                for (int a = part * 360 >> 4; a < (part + 1) * 360 >> 4; a++) {
                    cosTable[a] = (int) (Math.cos(a * Math.PI / 180) * 128);
                    sinTable[a] = (int) (Math.sin(a * Math.PI / 180) * 128);
                }
                break;
        }
        progress++;
        return progress == 23 ? 1 : 0;
    }
}
