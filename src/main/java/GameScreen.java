/*
 * Runs a three-state screen flow keyed by the inherited menuState: 0 shows a logo with a progress
 * bar, 1 slides two title images in and waits for a key, and 10 hands drawing to a RasterScreen
 * stage. updateScreen sets up the state just entered and rebuilds the ring backdrop in images[28],
 * tickScreen advances the state, and drawScreen paints it over that backdrop. Entering state 10
 * builds the stage's register table from two byte resources and save data. The stage's paintFrame
 * result picks the next screen, and leaving state 10 disposes the stage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends DrawUtil {
    /**
     * Exists only while in state 10.
     */
    RasterScreen stage;

    /**
     * Becomes true on the first key press or once the right image has slid in; a second press then
     * starts the stage.
     */
    boolean titleShown = false;

    /**
     * Set once the logo has been drawn; drawStage then repaints title art behind the stage instead
     * of black.
     */
    static boolean logoShown;

    static boolean clipped;

    public final int updateScreen() {
        switch (menuState) {
            case 0:
                initLogoState();
                break;
            case 1:
                initTitleState();
                break;
            case 10:
                initStageState();
                break;
        }
        buildBackdrop();
        return -1;
    }

    public final void releaseImages() {
        super.releaseImages();
        if (menuState == 10) {
            releaseStage();
        }
    }

    public final void tickScreen() {
        switch (menuState) {
            case 0:
                updateLogoState();
                return;
            case 1:
                updateTitleState();
                return;
            case 10:
                updateStageState();
                return;
            default:
                return;
        }
    }

    public final void drawScreen(Graphics graphics) {
        GameCanvas.lastState = menuState;
        // The stage draws its own background, and only when a full redraw is requested.
        if (menuState != 10) {
            drawBackground(graphics);
        }
        switch (menuState) {
            case 0:
                logoShown = true;
                drawLogo(graphics);
                return;
            case 1:
                drawTitle(graphics);
                return;
            case 10:
                drawStage(graphics);
                return;
            default:
                return;
        }
    }

    private static void initLogoState() {
        loadImage(25, 50, 0);
        writeBits(220, 1, 0);
        playMusic(3);
    }

    private void updateLogoState() {
        // Moves to the title screen once MatchScreen.loadStep reports 1.
        if (MatchScreen.loadStep() == 1) {
            setNextScreen(1);
        }
    }

    private void drawLogo(Graphics graphics) {
        drawImageClipped(graphics, images[25], (screenWidth - 158) >> 1, (screenHeight - 93) >> 1, 0, 0, 158, 93, 0);
        applyFont(graphics);
        String text = "PRESENTS";
        int textX = (screenWidth - measureText(text)) >> 1;
        // The text sits 4 pixels below the 93-pixel-high logo, which is centred.
        int textY = ((screenHeight - 93) >> 1) + 93 + 4;
        ImageUtil.drawOutlinedString(graphics, text, textX, textY, -16777131, -1);
        // Bar width grows with progress: 23 gives the full text width and 11 about half; the bar
        // is 2 pixels high and 2 below the text.
        fillRect(graphics, textX, textY + getFontHeight() + 2, (progress * measureText(text)) / 23, 2, -65536);
    }

    private static void initTitleState() {
        setTableRow(0);
        loadImage(27, 49, 0);
        loadImage(26, 51, 0);
        playMusic(3);
    }

    private void updateTitleState() {
        if (pendingAction == 11) {
            if (!this.titleShown) {
                this.titleShown = true;
            } else {
                setNextScreen(10);
            }
        }
    }

    private void drawTitle(Graphics graphics) {
        // The left image enters from x -128 at 16 pixels per frame and stops at the centre.
        int leftX = -128 + (frameCount << 4);
        if (leftX > (screenWidth - images[27].getWidth()) >> 1) {
            leftX = (screenWidth - images[27].getWidth()) >> 1;
        }
        drawImageClipped(graphics, images[27], leftX, ((screenHeight - images[27].getHeight()) >> 1) - 13, 0, 0, images[27].getWidth(), images[27].getHeight(), 0);
        // The right image enters from x 256, moving left 16 pixels per frame.
        int rightX = 256 - (frameCount << 4);
        boolean arrived = false;
        if (this.titleShown) {
            // A key press snaps the image to the centre, which also skips the flash.
            rightX = (screenWidth - images[26].getWidth()) >> 1;
        }
        // Once the image passes the centre, the screen flashes on even frames during its first 64
        // pixels past centre, about four frames, after which the title counts as shown; in both
        // cases the image is held at the centre.
        if (rightX < (screenWidth - images[26].getWidth()) >> 1) {
            if (rightX > ((screenWidth - images[26].getWidth()) >> 1) - 64) {
                if ((frameCount & 1) == 0) {
                    fillRect(graphics, 0, 0, screenWidth, screenHeight, -1);
                }
            } else {
                arrived = true;
                this.titleShown = true;
            }
            rightX = (screenWidth - images[26].getWidth()) >> 1;
        }
        if (arrived || this.titleShown) {
            applyFont(graphics);
            String prompt = FontRenderer.decodeString(FontRenderer.mainTexts, 140).toUpperCase();
            int outline = -16777131;
            // The outline colour alternates every frame.
            if ((frameCount & 1) == 0) {
                outline = -65536;
            }
            ImageUtil.drawOutlinedString(graphics, prompt, (screenWidth - measureText(prompt)) >> 1, (screenHeight - getFontHeight()) - 1, outline, -1);
        }
        drawImageClipped(graphics, images[26], rightX, ((screenHeight - images[26].getHeight()) >> 1) - 8, 0, 0, images[26].getWidth(), images[26].getHeight(), 0);
    }

    private void initStageState() {
        setTableRow(0);
        this.stage = new RasterScreen(52);
        byte[] skills = ImageUtil.readByteArray(54);
        byte[] kitsAndStrength = ImageUtil.readByteArray(55);
        short[] registers = this.stage.registers;
        // Slots 70..209 hold 140 values, so the loop reads 80 bytes from resource 54 and 60 from
        // resource 55.
        int slot = 70;
        int skill = 0;
        int kit = 0;
        // Fills slots 70..209 in groups of seven, interleaving both tables
        do {
            registers[slot] = kitsAndStrength[kit++];
            registers[slot + 1] = skills[skill++];
            registers[slot + 2] = skills[skill++];
            registers[slot + 3] = skills[skill++];
            registers[slot + 4] = kitsAndStrength[kit++];
            registers[slot + 5] = skills[skill++];
            registers[slot + 6] = kitsAndStrength[kit++];
            slot += 7;
        } while (slot < 210);
        // Closes the stream used for the two table reads.
        ImageUtil.closeStream();
        // Runs once: it stores defaults and then sets value 259 to 1, so later entries skip it.
        if (readBits(259, 1) == 0) {
            writeBits(240, 1, 99);
            writeBits(241, 1, 99);
            writeBits(242, 1, 99);
            writeBits(243, 1, 99);
            writeBits(244, 1, 99);
            writeBits(245, 1, 99);
            writeBits(200, 1, 1);
            writeBits(201, 1, 1);
            writeBits(219, 1, 1);
            writeBits(259, 1, 1);
            writeBits(272, 1, 7);
        }
        // Copies save values 200 to 224 into registers 10 to 34.
        for (int i = 200; i < 225; i++) {
            this.stage.registers[i - 200 + 10] = saveData[i];
        }
        // Overwrites register 21, which the loop just set from saveData[211]; a saved 10 gives 3.
        this.stage.registers[21] = (short) ((saveData[211] - 4) >> 1);
        this.stage.registers[45] = (short) screenWidth;
    }

    /**
     * Must run while the stage still exists, since releaseImages calls it only when leaving state 10.
     */
    private void releaseStage() {
        this.stage.dispose();
        this.stage = null;
        // Asks the VM to collect the released stage's memory now.
        System.gc();
    }

    private void updateStageState() {
        // Only these action codes change flag 0; any other action leaves it as is.
        switch (pendingAction) {
            case 0:
                this.stage.setFlag(0, 1);
                break;
            case 2:
                this.stage.setFlag(0, 3);
                break;
            case 4:
                this.stage.setFlag(0, 0);
                break;
            case 6:
                this.stage.setFlag(0, 2);
                break;
            case 8:
                this.stage.setFlag(0, 21);
                break;
            case 11:
                this.stage.setFlag(0, 4);
                break;
            case 12:
                this.stage.setFlag(0, 9);
                break;
        }
        // Set on every tick, whatever the action.
        keyState = 1;
    }

    private void drawStage(Graphics graphics) {
        // A full redraw repaints behind the stage, title art if the logo was shown and black
        // otherwise, then tells RasterScreen to paint fully on its next frame.
        if (GameCanvas.needsRedraw) {
            if (logoShown) {
                drawBackground(graphics);
                // Title images may have been released since the title screen, so they are reloaded
                // here.
                if (images[27] == null) {
                    loadImage(27, 49, 0);
                }
                if (images[26] == null) {
                    loadImage(26, 51, 0);
                }
                drawImageClipped(graphics, images[27], (screenWidth - images[27].getWidth()) >> 1, ((screenHeight - images[27].getHeight()) >> 1) - 13, 0, 0, images[27].getWidth(), images[27].getHeight(), 0);
                // The second image is placed by the first image's width plus 5.
                drawImageClipped(graphics, images[26], ((screenWidth - images[27].getWidth()) >> 1) + 5, ((screenHeight - images[26].getHeight()) >> 1) - 8, 0, 0, images[26].getWidth(), images[26].getHeight(), 0);
            } else {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            RasterScreen.firstPaint = true;
            GameCanvas.needsRedraw = false;
        }
        // A result of 1 moves to screen 32 and 2 to screen 128; anything else stays in the stage.
        switch (this.stage.paintFrame(graphics)) {
            case 1:
                setNextScreen(32);
                return;
            case 2:
                setNextScreen(128);
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilt on every screen entry into images[28] at the current screen size.
     */
    private void buildBackdrop() {
        int radius;
        images[28] = Image.createImage(screenWidth, screenHeight);
        Graphics graphics = images[28].getGraphics();
        // The radius is half the longer side.
        if (screenWidth > screenHeight) {
            radius = screenWidth >> 1;
        } else {
            radius = screenHeight >> 1;
        }
        int rings = radius >> 3;
        // The ring count is forced odd and the radius grows by 8 to match; a 240 by 320 screen
        // gives radius 160 and 20 rings, which become 21 rings of radius 168, so the centre and
        // outermost rings share one colour.
        if ((rings & 1) == 0) {
            rings++;
            radius += 8;
        }
        fillRect(graphics, 0, 0, screenWidth, screenHeight, 85);
        // Concentric rings in two alternating colours
        for (int ring = rings - 1; ring >= 0; ring--) {
            int color = -12298889;
            if ((ring & 1) != 0) {
                color = -5329234;
            }
            // The largest circle is drawn first so each smaller one covers its middle; ring 0 is
            // innermost, with radius radius - 8 * (rings - 1), which is 8 in the example above.
            ImageUtil.fillCircle(graphics, screenWidth >> 1, screenHeight >> 1, radius - ((rings - 1 - ring) << 3), color);
        }
    }

    private void drawBackground(Graphics graphics) {
        fillRect(graphics, 0, 0, screenWidth, screenHeight, -16777131);
        drawImageClipped(graphics, images[28], 0, 0, 0, 0, screenWidth, screenHeight, 0);
        // Covers the top and bottom 10 pixels of the backdrop with the base colour.
        fillRect(graphics, 0, 0, screenWidth, 10, -16777131);
        fillRect(graphics, 0, screenHeight - 10, screenWidth, 10, -16777131);
    }
}
