/*
 * Runs a bytecode surface, read low byte first, that defines sprites (images, image regions,
 * offscreen images, rectangles, text and menu panels) and keyframe scripts. paintFrame runs the
 * old keyframe's leave script and tears down sprites and cached resources on a version change. It
 * then rebuilds sprites through initSprites, stopping after each sprite that had to load a
 * resource, runs enter scripts until the target keyframe is current, runs the per-frame script,
 * and sorts and draws the visible sprites. runScript edits the shared sprite table, registers,
 * text slots and viewports, and its opcode 35 reaches runMenuCommand, which reads and writes saved
 * bytes to set up, play and show league rounds and cup stages.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interpreter for the surface bytecode.
 *
 * A {@code RasterScreen} owns one compiled surface. The owner calls
 * {@link #paintFrame(Graphics)} on frame ticks, {@link #setFlag(int, int)} when an input command
 * occurs, and {@link #dispose()} to release the surface and its cached resources.
 *
 * The bytecode sets up sprites, runs keyframe scripts that show, hide and move them,
 * and calls menu commands that read and write the saved game state.
 */
public final class RasterScreen extends DrawUtil {
    // Sprite list for the active surface.
    private int spriteCount;
    /**
     * Sixteen ints per sprite: [0] type, [1] position in drawOrder or -1 when hidden or -2 when
     * hidden and needing layout, [2] and [3] x and y, [4] layer, [5] and [6] resource cache
     * indices, and [10] to [15] type-specific values such as region, corner, color, text entry and
     * wrap state.
     */
    private int[] spriteState;
    /**
     * Set whenever a script changes visibility or a layer, so paintFrame re-sorts drawOrder before
     * drawing.
     */
    private boolean orderDirty;
    /**
     * Number of leading drawOrder entries that are currently visible.
     */
    private int visibleCount;
    /**
     * Sprite indices in drawing order, held as bytes, with each visible sprite's position mirrored
     * in its state field [1].
     */
    private byte[] drawOrder;

    // Cached images and raw resource data.
    private int imageCount;
    /**
     * Cache of Image, Graphics and text byte arrays, filled in load order; resourceIds holds the
     * id at the same index, or -1 for the image and Graphics of an offscreen sprite, which lookups
     * by resource id don't match.
     */
    private Object[] resources;
    private short[] resourceIds;

    // Surface layout inside the surface blob.
    private int dataStart;
    /**
     * Start of the sprite table, where each two-byte entry holds the offset of a sprite payload
     * relative to that entry.
     */
    private int spriteTableStart;
    /**
     * Range-table index of keyframe 0; each keyframe uses three consecutive ranges, for its enter,
     * per-frame and leave scripts.
     */
    private int keyframeStart;
    /**
     * The whole surface blob; every multi-byte value in it is read low byte first.
     */
    private byte[] script;

    // Current keyframe bytecode range.
    private int frameStart;
    private int frameEnd;

    // Currently loaded and requested surface version.
    private int loadedVersion;
    private int requestedVersion;

    // Event bitmasks.
    private int pendingFlags;
    private int pendingFlagsCopy;
    private int pendingFlagsHigh;
    private int activeFlagsHigh;

    // Frame pacing and scripted state.
    private int frameTimer;
    /**
     * -1 means no keyframe is entered; paintFrame moves currentFrame to targetFrame, which opcodes
     * 18 and 19 set.
     */
    private int currentFrame;
    private int targetFrame;

    /** Viewport rectangles, four values each: x, y, width, height. */
    private short[] slotValues;

    /** Script registers. */
    public short[] registers;

    /** Text slots of 32 entries each: the length followed by the characters. */
    public short[] textBuffer;

    /** Set when the frame must be redrawn, cleared after painting. */
    boolean repaintNeeded;

    /** Skip painting while no repaint is needed. */
    boolean holdFrame;

    /** Resource index of image 89. */
    int backgroundIndex;
    /**
     * Height of the bottom strip used by the loading bar: the default font height plus 7 pixels.
     */
    int rowHeight;
    /**
     * Static, so it is shared by every instance; the constructor sets it and the next paintFrame
     * clears the bottom strip to black once.
     */
    static boolean firstPaint;

    /** Read the surface blob and prepare the initial state. */
    RasterScreen(int index) {
        // The constructor argument is the resource index of the surface blob.
        script = ImageUtil.readByteArray(index);

        // Sprite storage.
        spriteCount = 0;
        // Room for 124 sprites of sixteen ints each; drawOrder and the resource cache have the
        // same capacity of 124.
        spriteState = new int[124 * 16];
        orderDirty = false;
        visibleCount = 0;
        drawOrder = new byte[124];

        // Resource cache.
        imageCount = 0;
        resources = new Object[124];
        resourceIds = new short[124];

        // Keyframe and event state.
        loadedVersion = -1;
        requestedVersion = 0;
        currentFrame = -1;
        targetFrame = 0;
        frameTimer = 0;
        // pendingFlagsHigh still has its default of 0 here, so this clears both low masks.
        pendingFlags = pendingFlagsCopy = pendingFlagsHigh;
        // All high event bits start set.
        activeFlagsHigh = -1;

        // Every viewport starts as the full screen.
        slotValues = new short[16];
        // No opcode writes slot 0; opcodes 13 to 15 rewrite slots 1 to 3.
        for (int slot = 0; slot < slotValues.length / 4; ++slot) {
            slotValues[slot * 4] = 0;
            slotValues[slot * 4 + 1] = 0;
            slotValues[slot * 4 + 2] = (short) DrawUtil.screenWidth;
            slotValues[slot * 4 + 3] = (short) DrawUtil.screenHeight;
        }

        // Script registers and text buffers.
        registers = new short[16 * 25];
        for (int reg = 0; reg < registers.length; ++reg)
            registers[reg] = 0;
        // Register 34 starts as saved byte 0xE0, the same value that setupSprite and the menu
        // commands add to text resource ids.
        registers[34] = (short) DrawUtil.readBits(0xE0, 1);
        textBuffer = new short[4 * 64];

        // Redraw control.
        repaintNeeded = true;
        holdFrame = false;
        firstPaint = true;
        rowHeight = Font.getDefaultFont().getHeight() + 7;
    }

    /**
     * Release the surface data and the cached resources.
     */
    public final void dispose() {
        // Once the arrays are null, paintFrame must not be called again on this instance.
        spriteCount = 0;
        visibleCount = 0;
        spriteState = null;

        // Each cache slot is cleared before the array itself is dropped.
        for (int index = 0; index < resources.length; ++index)
            resources[index] = null;

        imageCount = 0;
        resources = null;
        resourceIds = null;
        drawOrder = null;
        script = null;
        slotValues = null;
        registers = null;
        textBuffer = null;
        // Back to -1, which marks no version as built.
        loadedVersion = -1;
    }

    /**
     * Load the requested surface version and build its sprites, one resource load per call.
     *
     * @return {@code -2} while sprites are still being loaded, else {@code -1}.
     */
    private int initSprites() {
        // Only the header is re-read here; the loop resumes at spriteCount, so a build cut short
        // by a resource load continues with the next sprite on the following call.
        if (loadedVersion != requestedVersion) {
            // The version table holds two-byte absolute offsets from byte 2, so the data start of
            // version v is read at 2 + 2v; version 3 is read at byte 8.
            dataStart = readShort((requestedVersion << 1) + 2);
            // The byte at dataStart + readShort(dataStart) is the sprite count, and the sprite
            // offset table starts right after it.
            spriteTableStart = dataStart + readShort(dataStart) + 1;
            // Bytes 2 and 3 of the version data give the keyframe base that seekFrame indices are
            // built from.
            keyframeStart = readShort(dataStart + 2);

            while (spriteCount < readSpriteCount()) {
                int spriteOffset = spriteOffset(spriteCount);
                int stateOffset = spriteCount << 4;

                // The first payload byte is the sprite type that setupSprite, applyCommand and
                // drawSprite switch on.
                spriteState[stateOffset] = script[spriteOffset];
                // -1 in [5] makes setupSprite look up or load the sprite's resources, and -1 in
                // [1] leaves the sprite hidden.
                spriteState[stateOffset + 5] = -1;
                spriteState[stateOffset + 1] = -1;

                boolean cached = setupSprite(spriteCount, spriteOffset, true);
                // Counted before the early return because this sprite is complete; only the next
                // one waits for the next call.
                spriteCount++;
                if (!cached) return -2;
            }

            // Set only once every sprite is built, so paintFrame keeps calling this until then.
            loadedVersion = requestedVersion;
        }

        return -1;
    }

    /**
     * Paint one frame of the current surface.
     *
     * @param g Target graphics context.
     * @return the non-zero value returned by a script, or {@code 0}.
     */
    public final int paintFrame(Graphics g) {
        // Clears the bottom strip where the loading bar is drawn.
        if (firstPaint) {
            DrawUtil.fillRect(g, 0, DrawUtil.screenHeight - rowHeight, DrawUtil.screenWidth, rowHeight, 0xFF000000);
            firstPaint = false;
        }
        // A running timer counts down by the frame delay; when it runs out, a held frame is
        // painted again.
        if (frameTimer > 0 && (frameTimer -= DrawUtil.gameCanvas.frameDelay) <= 0) frameTimer = -1;
        // The timer goes back to 0 here; condition 65 tests frameTimer <= 0, so it passes both
        // after expiry and when no timer is running.
        if (frameTimer != 0 && frameTimer < 0) {
            repaintNeeded = true;
            frameTimer = 0;
        }

        // A held frame returns before any script runs, until setFlag or the timer sets
        // repaintNeeded.
        if (holdFrame && !repaintNeeded) return 0;

        // Run the leave script of the current keyframe before switching.
        if ((currentFrame != targetFrame || loadedVersion != requestedVersion) && currentFrame >= 0) {
            // Range keyframeStart + 3 × frame + 2 is the leave script; + 0 is the enter script and
            // + 1 the per-frame script.
            seekFrame(keyframeStart + currentFrame * 3 + 2);
            int action = runScript();
            // Reset before the result is checked, so the leave script isn't run twice even when it
            // returned a value.
            currentFrame = -1;
            if (action != 0) return action;
        }

        // On a version change the old sprites get type -127, which no setup or draw case handles,
        // the cache is dropped, and the call ends; the next call builds the new version.
        if (loadedVersion != requestedVersion && loadedVersion >= 0) {
            for (int i = 0; i < spriteCount; ++i) {
                spriteState[i << 4] = -127;
            }
            spriteCount = 0;
            visibleCount = 0;
            for (int i = 0; i < resources.length; ++i) {
                resources[i] = null;
            }
            imageCount = 0;
            loadedVersion = -1;
            return 0;
        }

        // -2 means sprites are still loading; the bar grows with the sprites built, so 45 sprites
        // on a 240-pixel screen give 120 pixels.
        if (initSprites() == -2) {
            // Loading progress bar.
            DrawUtil.fillRect(g, 0, DrawUtil.screenHeight - rowHeight, spriteCount * DrawUtil.screenWidth / 90, rowHeight, 0xFFFF0000);
            DrawUtil.fillRect(g, 1000, 45, 20, rowHeight, 0xFFFF0000);
            g.setColor(255, 255, 255);
            g.drawString("" + spriteCount, 1000, 50, 0);
            g.setColor(0, 0, 0);
            return 0;
        }

        // This is a loop because an enter script may set targetFrame again with opcode 18 or 19;
        // currentFrame is updated before the run, so such a change starts another pass.
        while (currentFrame != targetFrame) {
            int keyframeOffset = keyframeStart + targetFrame * 3;
            currentFrame = targetFrame;
            seekFrame(keyframeOffset);
            int action;
            if ((action = runScript()) != 0) return action;
        }

        // The per-frame script runs on every call that gets this far.
        seekFrame(keyframeStart + currentFrame * 3 + 1);
        int action;
        if ((action = runScript()) != 0) return action;

        // Merges this frame's events: pendingFlagsCopy keeps every low bit seen so far except bits
        // in the high mask, activeFlagsHigh ends with those high bits cleared, and both pending
        // masks are reset so the next frame's conditions see only new events.
        pendingFlagsCopy |= pendingFlags;
        pendingFlagsCopy &= 0xFFFFFFFF ^ pendingFlagsHigh;
        activeFlagsHigh |= pendingFlagsHigh;
        activeFlagsHigh &= 0xFFFFFFFF ^ pendingFlagsHigh;
        pendingFlags = 0;
        pendingFlagsHigh = 0;

        if (orderDirty) {
            // Insertion sort of the visible sprites by layer, highest first.
            for (int i = 1; i < visibleCount; ++i) {
                byte spriteSlot = drawOrder[i];
                int layer = spriteState[(spriteSlot << 4) + 4];

                int j = i;
                do {
                    byte previousSlot = drawOrder[j - 1];
                    // The scan stops at an equal layer, so sprites of the same layer keep their
                    // order; layers 2, 5, 3 end as 5, 3, 2.
                    if (spriteState[(previousSlot << 4) + 4] >= layer) break;

                    drawOrder[j] = previousSlot;
                } while (--j > 0);

                drawOrder[j] = spriteSlot;
            }

            orderDirty = false;
        }

        // Sprites are drawn from the highest layer down, so a lower layer number is painted later
        // and ends on top.
        for (int i = 0; i < visibleCount; ++i) {
            byte spriteSlot;
            int spriteOffset = (spriteSlot = drawOrder[i]) << 4;
            // Sorting moved entries, so each sprite's [1] is refreshed with its drawOrder
            // position, which opcode 2 uses to remove it.
            spriteState[spriteOffset + 1] = i;
            drawSprite(spriteOffset, g);
        }

        // Cleared only after a full draw; every earlier return leaves it as it was.
        repaintNeeded = false;
        return 0;
    }

    /**
     * Set an event bit used by the surface scripts.
     *
     * @param n   Event id.
     * @param bit Bit number of the event.
     * @see #runScript() (command 0x11)
     */
    public final void setFlag(int n, int bit) {
        // Ids up to 31 mark bit `bit` in the low masks, and ids 32 to 64 mark bit `bit` - 32 in
        // the high masks; larger ids only request a repaint. setFlag(40, 40) sets bit 8 of
        // pendingFlagsHigh and activeFlagsHigh.
        final int HIGH_START = 0x20;
        repaintNeeded = true;
        if (n <= 31) {
            int flagMask = 1 << bit;
            pendingFlags |= flagMask;
            pendingFlagsCopy |= flagMask;
            return;
        }
        if (n <= 0x40) {
            int flagMask = 1 << (bit - HIGH_START);
            pendingFlagsHigh |= flagMask;
            activeFlagsHigh |= flagMask;
        }
    }

    /** Decode one instruction operand: a constant, a register or a register-indirect value. */
    private int readOperand(final int startOffset) {
        // The two bytes form a signed 16-bit value. With the low bit clear it is a constant of
        // value / 2, so 0x000A gives 5 and 0xFFFE gives -1; low bits 01 read register value / 4,
        // so 0x0015 reads register 5; low bits 11 read the register whose index is held in
        // register value / 4.
        int operand = (short) ((script[startOffset + 1] & 0xFF) << 8) + (script[startOffset
                + 0] & 0xFF);
        switch (operand & 3) {
            case 0:
            case 2:
                return operand >> 1;

            case 1:
                return registers[operand >> 2];

            default:
                return registers[registers[operand >> 2]];
        }
    }

    /** Resolve a register target written by bytecode. */
    private int readTarget(int offset) {
        int targetSlot;
        // Read unsigned; with bit 1 clear the target is register value / 4 (0x0014 is register 5),
        // with bit 1 set it is the register whose index is held there (0x0016 names the register
        // held in register 5).
        if (((targetSlot = readShort(offset)) & 2) == 0) return targetSlot >> 2;
        return registers[targetSlot >> 2];
    }

    /**
     * Unsigned, 0 to 65535.
     */
    private int readShort(int offset) {
        return ((script[offset + 1] & 0xFF) << 8) + (script[offset + 0] & 0xFF);
    }

    private int readInt24(int offset) {
        return ((script[offset + 2] & 0xFF) << 16) + readShort(offset);
    }

    private int readInt32(int offset) {
        // The top byte keeps its sign, which together with the unsigned lower 24 bits gives the
        // full 32-bit pattern.
        return (script[offset + 3] << 24) + readInt24(offset);
    }

    private int readSpriteCount() {
        // The count byte is read signed.
        return script[dataStart + readShort(dataStart)];
    }

    /**
     * Each entry is relative to its own position: with the table at 100, sprite 3's entry is at
     * 106, and an entry of 40 puts its payload at 146.
     */
    private int spriteOffset(int n) {
        int spriteId = spriteTableStart + (n << 1);
        return spriteId + readShort(spriteId);
    }

    private void seekFrame(final int keyframeIndex) {
        // The range table starts 4 bytes into the version data, two bytes per range; each entry is
        // relative to itself, and a range ends where the next one starts. An entry at 200 holding
        // 10, followed by one holding 30, gives start 210 and end 232.
        int offset = dataStart + (keyframeIndex << 1) + 4;
        frameStart = offset + readShort(offset);
        frameEnd = offset + readShort(offset + 2) + 2;
    }

    /**
     * Interpret the bytecode of the current range.
     *
     * @return {@code 0} when the range ends, or the non-zero value returned by opcode {@code 0x1f}.
     */
    private int runScript() {
        // Locals, because opcode 16 runs a nested range through seekFrame, which overwrites the
        // fields while this loop still needs its own bounds.
        int frameEnd = this.frameEnd;
        int instructionOffset = this.frameStart;

        nextInstruction:
        while (instructionOffset < frameEnd) {
            byte opcode;
            switch (opcode = script[instructionOffset]) {
                case 0: { // show sprite
                    orderDirty = true;
                    int spriteReference = readOperand(instructionOffset + 1);
                    instructionOffset += 3;
                    int orderIndex = (spriteReference << 4) + 1;
                    int stateIndex;
                    // An already visible sprite is left as it is, though orderDirty has still been
                    // set.
                    if ((stateIndex = spriteState[orderIndex]) >= 0) continue;

                    // the viewport changed while the sprite was hidden
                    if (stateIndex == -2) {
                        setupSprite(spriteReference, spriteOffset(spriteReference), true);
                    }

                    // Appended at the end; the sort in paintFrame then places it by layer.
                    drawOrder[visibleCount] = (byte) spriteReference;
                    spriteState[orderIndex] = visibleCount;
                    ++visibleCount;
                    continue;
                }
                case 1: { // show all sprites
                    orderDirty = true;

                    // Rebuilds drawOrder as 0 to spriteCount - 1, so every built sprite becomes
                    // visible, including ones flagged -2, which are not laid out again here.
                    for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                        drawOrder[spriteIndex] = (byte) spriteIndex;
                        spriteState[(spriteIndex << 4) + 1] = spriteIndex;
                    }

                    visibleCount = spriteCount;
                    ++instructionOffset;
                    continue;
                }
                case 2: { // hide sprite
                    orderDirty = true;
                    int spriteReference = readOperand(instructionOffset + 1);
                    instructionOffset += 3;
                    int spriteIndex = (spriteReference << 4);
                    int orderIndex;
                    // Hidden sprites are skipped.
                    if ((orderIndex = spriteState[(spriteIndex + 1)]) < 0) continue;
                    spriteState[(spriteIndex + 1)] = -1;
                    // Removal moves the last visible entry into the freed place and updates its
                    // [1]; hiding sprite 4 from 4, 7, 9 leaves 9, 7.
                    if (orderIndex != (--visibleCount)) {
                        byte spriteSlot = drawOrder[visibleCount];
                        drawOrder[orderIndex] = spriteSlot;
                        spriteState[(spriteSlot << 4) + 1] = orderIndex;
                    }
                    continue;
                }
                case 3: { // hide all sprites
                    for (int visibleIndex = 0; visibleIndex < visibleCount; ++visibleIndex) {
                        // Only [1] is reset; the stale drawOrder entries past visibleCount are no
                        // longer read.
                        spriteState[(drawOrder[visibleIndex] << 4) + 1] = -1;
                    }

                    visibleCount = 0;
                    ++instructionOffset;
                    continue;
                }
                case 4: { // start timer
                    // The timer is stored as the operand times 100 and paintFrame counts it down.
                    // It is tested by condition 65 once it reaches 0 or below.
                    frameTimer = 100 * readOperand(instructionOffset + 1);
                    instructionOffset += 3;
                    continue;
                }
                case 5: { // set sprite position
                    // Layout: opcode, sprite operand at +1, packed coordinate at +3 to +6, seven
                    // bytes in all.
                    int operand = readInt32(instructionOffset + 3);
                    applyCommand(readOperand(instructionOffset + 1), opcode, operand);
                    instructionOffset += 7;
                    continue;
                }
                case 6: // set sprite layer
                case 7: // set text entry
                case 8: {
                    // A sprite operand and a value operand, five bytes; applyCommand interprets
                    // the value by opcode.
                    applyCommand(readOperand(instructionOffset + 1),
                            opcode,
                            readOperand(instructionOffset + 3));
                    instructionOffset += 5;
                    continue;
                }
                case 10: { // rebuild sprite
                    orderDirty = true;
                    int spriteReference = readOperand(instructionOffset + 1);
                    // err false keeps [1], so a visible sprite stays in drawOrder while its
                    // position, layer and any missing resource are read again.
                    setupSprite(spriteReference, spriteOffset(spriteReference), false);
                    instructionOffset += 3;
                    continue;
                }
                case 13:
                case 14:
                case 15: { // set viewport bounds
                    boolean updateViewport = false;
                    // Opcodes 13, 14 and 15 write viewport slots 1, 2 and 3, at indices 4, 8 and
                    // 12.
                    int slotIndex = (opcode - 13 << 2) + 4;
                    // Both corners are packed coordinates, so each is placed relative to whichever
                    // viewport its own bits select.
                    int rect0 = readInt32(instructionOffset + 1);
                    int left;
                    if ((left = computeCoord(rect0, 0, true)) != slotValues[slotIndex]) {
                        updateViewport = true;
                        slotValues[slotIndex] = (short) left;
                    }

                    int top;
                    if ((top = computeCoord(rect0, 0, false)) != slotValues[slotIndex + 1]) {
                        updateViewport = true;
                        slotValues[slotIndex + 1] = (short) top;
                    }

                    // The second corner is stored as width and height from the new left and top:
                    // left 10 and right 200 store a width of 190.
                    int rect1 = readInt32(instructionOffset + 5);
                    int right;
                    if ((right = computeCoord(rect1, 0, true) - slotValues[slotIndex]) != slotValues[slotIndex + 2]) {
                        updateViewport = true;
                        slotValues[slotIndex + 2] = (short) right;
                    }

                    int bottom;
                    if ((bottom = computeCoord(rect1, 0, false) - slotValues[slotIndex + 1]) != slotValues[slotIndex + 3]) {
                        updateViewport = true;
                        slotValues[slotIndex + 3] = (short) bottom;
                    }

                    if (updateViewport) {
                        // Visible sprites are laid out again, hidden ones when shown.
                        int stateOffset = 0;
                        for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                            if (spriteState[stateOffset + 1] < 0) {
                                spriteState[stateOffset + 1] = -2;
                            } else {
                                // setupSprite with err true sets [1] to -1 while the sprite stays
                                // in drawOrder; paintFrame restores [1] from drawOrder before
                                // drawing.
                                setupSprite(spriteIndex, spriteOffset(spriteIndex), true);
                            }
                            stateOffset += 16;
                        }
                    }

                    instructionOffset += 9;
                    continue;
                }
                case 16: { // include keyframe
                    // The byte operand is a raw range index, not a keyframe number, so it is
                    // neither offset by keyframeStart nor multiplied by 3; a non-zero result of
                    // the included range ends this one too.
                    seekFrame(script[instructionOffset + 1]);
                    int action;
                    if ((action = runScript()) != 0) return action;
                    instructionOffset += 2;
                    continue;
                }
                case 17: { // conditional block, skipped unless all conditions hold
                    // Layout: opcode, a two-byte skip distance relative to its own position, then
                    // condition bytes whose low 7 bits name the test and whose high bit marks the
                    // last one.
                    int branchOffset = instructionOffset + 1;
                    instructionOffset += 3;
                    conditions:
                    while (true) {
                        byte event = script[instructionOffset];
                        int test = event & 0x7F;
                        if (test <= 31) {
                            // Tests 0 to 31 pass when that bit of pendingFlags is set; tests 32 to
                            // 64 pass when bit test - 32 of pendingFlags is clear.
                            if (((1 << test) & pendingFlags) == 0) break;
                            instructionOffset++;
                        } else if (test <= 64) {
                            if (((1 << test - 32) & pendingFlags) != 0) break;
                            instructionOffset++;
                        } else {
                            // Tests 65 to 71 take two operands, five bytes per condition.
                            int left = readOperand(instructionOffset + 1);
                            int right = readOperand(instructionOffset + 3);
                            instructionOffset += 5;
                            switch (test) {
                                case 65: // timer expired
                                    if (frameTimer <= 0) {
                                        // The timer test uses no operands, so four of the five
                                        // bytes just consumed are given back.
                                        instructionOffset -= 4;
                                        break;
                                    }
                                    break conditions;
                                case 66: // left == right
                                    if (left == right) break;
                                    break conditions;
                                case 67: // left != right
                                    if (left != right) break;
                                    break conditions;
                                case 68: // left > right
                                    if (left > right) break;
                                    break conditions;
                                case 69: // left < right
                                    if (left < right) break;
                                    break conditions;
                                case 70: // left >= right
                                    if (left >= right) break;
                                    break conditions;
                                case 71: // left <= right
                                    if (left <= right) break;
                                    break conditions;
                                // Unknown tests fail.
                                default:
                                    break conditions;
                            }
                        }
                        // the high bit marks the last condition
                        if (event < 0) continue nextInstruction;
                    }
                    // Any failed test jumps here: a distance of 20 stored at 101 continues at 121.
                    // When every test passes, execution goes on with the byte after the last
                    // condition.
                    instructionOffset = branchOffset + readShort(branchOffset);
                    continue;
                }
                case 18: { // set next keyframe
                    holdFrame = false;
                    // A signed byte keyframe number; paintFrame performs the switch, and clearing
                    // holdFrame keeps its next call from being skipped.
                    targetFrame = script[instructionOffset + 1];
                    instructionOffset += 2;
                    continue;
                }
                case 19: { // set version and keyframe
                    holdFrame = false;
                    targetFrame = script[instructionOffset + 1];
                    // A new version makes paintFrame run the leave script, drop every sprite and
                    // cached resource, and rebuild.
                    requestedVersion = script[instructionOffset + 2];
                    instructionOffset += 3;
                    continue;
                }
                case 20: { // register = value
                    // Registers are shorts, so this and the compound assignments up to opcode 27
                    // and in opcode 38 wrap at 16 bits: 30000 + 10000 stores -25536. A divisor or
                    // modulus of 0 throws ArithmeticException.
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] = (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 21: { // register += value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] += (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 22: { // register -= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] -= (short)
                            readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 23: { // register *= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] *= (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 24: { // register /= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] /= (short)
                            readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 25: { // register %= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] %= (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 26: { // register <<= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] <<= (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 27: { // register >>= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] >>= (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                case 28: { // write a number into a text slot
                    // Slot index times 32; the slot's first entry takes the value insertInt
                    // returns, and the digits go from the second entry.
                    int inSlot = readOperand(instructionOffset + 1) << 5;
                    textBuffer[inSlot] = (short) FontRenderer.insertInt(readOperand(instructionOffset + 3),
                            textBuffer, inSlot + 1, true, false);
                    instructionOffset += 5;
                    continue;
                }
                case 29: { // set sprite field
                    // The field byte is added raw to the sprite base, so 4 writes the layer;
                    // unlike opcode 6, this doesn't set orderDirty.
                    spriteState[((readOperand(instructionOffset + 1) << 4) + script[instructionOffset + 3])] =
                            readOperand(instructionOffset + 4);
                    instructionOffset += 6;
                    continue;
                }
                case 30: { // get sprite field
                    int spriteStateIndex = ((readOperand(instructionOffset + 1) << 4) + script[instructionOffset + 3]);
                    // The field is truncated to a short.
                    registers[readTarget(instructionOffset + 4)] = (short) spriteState[spriteStateIndex];
                    instructionOffset += 6;
                    continue;
                }
                case 31: // return a value to the caller
                    // A non-zero value also ends every range that included this one, and
                    // paintFrame returns it; an operand of 0 only ends this range, since callers
                    // pass on non-zero results alone.
                    return readOperand(instructionOffset + 1);
                case 32: { // resume frames
                    holdFrame = false;
                    ++instructionOffset;
                    continue;
                }
                case 33: { // hold frames
                    // While held, paintFrame runs no scripts until setFlag or the timer requests a
                    // repaint.
                    holdFrame = true;
                    ++instructionOffset;
                    continue;
                }
                case 34: { // draw sprite into another sprite's image
                    // The first operand names the offscreen sprite whose Graphics sits at cache
                    // index [6]; the second sprite is shifted by the first one's position so it
                    // lands in image coordinates, then shifted back. A sprite at (50, 35) drawn
                    // into one at (40, 30) lands at (10, 5).
                    int spriteIndex = (readOperand(instructionOffset + 1) << 4);
                    int oldX = spriteState[(spriteIndex + 2)];
                    int oldY = spriteState[(spriteIndex + 3)];
                    Graphics target = (Graphics) resources[spriteState[(spriteIndex + 6)]];
                    int spriteOffset = (readOperand(instructionOffset + 3) << 4);
                    spriteState[(spriteOffset + 2)] -= oldX;
                    spriteState[(spriteOffset + 3)] -= oldY;
                    drawSprite(spriteOffset, target);

                    spriteState[(spriteOffset + 2)] += oldX;
                    spriteState[(spriteOffset + 3)] += oldY;
                    instructionOffset += 5;
                    continue;
                }
                case 35: { // menu command
                    // The second operand is a register index that some commands read their
                    // argument from.
                    runMenuCommand(readOperand(instructionOffset + 1), readTarget(instructionOffset + 3));
                    instructionOffset += 5;
                    continue;
                }
                case 36: { // viewport height to register
                    int targetSlot = readTarget(instructionOffset + 1);
                    // Reads the height of viewport slot n at index 4n + 3; opcode 37 reads the
                    // width at 4n + 2.
                    registers[targetSlot] = slotValues[(readOperand(instructionOffset + 3) << 2) + 3];
                    instructionOffset += 5;
                    continue;
                }
                case 37: { // viewport width to register
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] = slotValues[(readOperand(instructionOffset + 3) << 2) + 2];
                    instructionOffset += 5;
                    continue;
                }
                case 38: { // register &= value
                    int targetSlot = readTarget(instructionOffset + 1);
                    registers[targetSlot] &= (short) readOperand(instructionOffset + 3);
                    instructionOffset += 5;
                    continue;
                }
                default:
                    continue;
            }
        }

        return 0;
    }

    private int findResource(int id) {
        // A linear search over the filled part of the cache; the first match wins, and -1 means
        // not cached.
        for (int i = 0; i < imageCount; ++i)
            if (resourceIds[i] == id) return i;
        return -1;
    }

    /**
     * Resolve one packed position field into a screen coordinate inside a viewport.
     */
    private int computeCoord(int v, int size, boolean horizontal) {
        // Bits 27 and 26 pick the viewport slot, giving index 0, 4, 8 or 12; the vertical case
        // adds 1 to read y and height instead of x and width. Bits 31-30 hold the horizontal
        // anchor, bits 29-28 the vertical one.
        int field = v >> 24 & 0xC;
        int bits = v;
        int anchor;
        int offset, operand;

        if (horizontal) {
            // Bits 25 to 13 hold the horizontal value, bits 12 to 0 the vertical one.
            bits >>= 13;
            anchor = v >>> 30;
        } else {
            field++;
            anchor = v >> 28 & 3;
        }

        // Each 13-bit field is stored with a bias of 4096 and then decoded like readOperand, so
        // constants range from -2048 to 2047.
        offset = (bits & 0x1FFF) - 4096;
        switch (offset & 3) {
            case 0:
            case 2:
                operand = offset >> 1;
                break;
            case 1:
                operand = registers[offset >> 2];
                break;
            default:
                operand = registers[registers[offset >> 2]];
                break;
        }

        // For a viewport at x 0 with width 240 and a size of 40: anchor 0 gives start + operand; 1
        // aligns the far edge, so operand 5 gives 195; 2 centers, so operand 0 gives 100; 3 takes
        // operand / 256 of the extent and centers the size there, so 128 gives 100.
        switch (anchor) {
            case 0:
                return slotValues[field] + operand;
            case 1:
                return slotValues[field] + slotValues[field + 2] - size - operand;
            case 2:
                return slotValues[field] + (slotValues[field + 2] >> 1) - (size >> 1) + operand;
            default:
                return slotValues[field] + (slotValues[field + 2] * operand >> 8) - (size >> 1);
        }
    }

    /**
     * Build one sprite from its bytecode payload.
     *
     * @return {@code false} when a resource had to be loaded.
     */
    private boolean setupSprite(int slotIndex, int drawInstrIndex, boolean err) {
        // err true also hides the sprite; initSprites ends its call when this returns false.
        int slotOffset = slotIndex << 4;
        boolean noResourceError = true;
        if (err) spriteState[slotOffset + 1] = -1;
        switch (spriteState[slotOffset]) {
            case 0: // image
            case 1: { // image region
                Image image = null;
                // The resource lookup happens only while [5] is -1; later calls reuse the cached
                // index and only redo the layout.
                if (spriteState[slotOffset + 5] < 0) {
                    // Image payload: type, two-byte id with flip flags, packed coordinate at +3,
                    // layer at +7, and for regions a source rectangle at +8; the id keeps its low
                    // 12 bits.
                    int resourceId = readShort(drawInstrIndex + 1);
                    int bitmask = resourceId & 0xC000; // 0x8000 and 0x4000 select the flip
                    resourceId &= 0xFFF;

                    int resourceIndex = findResource(resourceId);
                    if (resourceId == 89) backgroundIndex = resourceIndex;

                    // load the image if not cached
                    if (resourceIndex < 0) {
                        // A cache miss appends the new image at the end of the cache.
                        resourceIndex = imageCount;
                        ++imageCount;
                        image = BitReader.buildImage(resourceId, 0);
                        resources[resourceIndex] = image;
                        resourceIds[resourceIndex] = (short) resourceId;
                        noResourceError = false;
                    }

                    // The flip flags stay in [5], so each use masks the index with 0xFFF.
                    spriteState[slotOffset + 5] = resourceIndex | bitmask;
                }

                if (image == null) image = (Image) resources[spriteState[slotOffset + 5] & 0xFFF];

                int coord = readInt32(drawInstrIndex + 3);
                spriteState[slotOffset + 4] = script[drawInstrIndex + 7]; // layer
                // Regions store x, y, width and height in [10] to [13], each a signed byte plus
                // 127, so -127 to 127 maps to 0 to 254.
                if (script[drawInstrIndex] == 1) {
                    // source rectangle of the region
                    spriteState[slotOffset + 10] = script[drawInstrIndex + 8] + 127;
                    spriteState[slotOffset + 11] = script[drawInstrIndex + 9] + 127;
                    spriteState[slotOffset + 12] = script[drawInstrIndex + 10] + 127;
                    spriteState[slotOffset + 13] = script[drawInstrIndex + 11] + 127;
                }
                if (script[drawInstrIndex] == 1) {
                    // Regions align by their own size, whole images by the image size.
                    spriteState[slotOffset + 2] = computeCoord(coord, spriteState[slotOffset + 12], true);
                    spriteState[slotOffset + 3] = computeCoord(coord, spriteState[slotOffset + 13], false);
                } else {
                    spriteState[slotOffset + 2] = computeCoord(coord, image.getWidth(), true);
                    spriteState[slotOffset + 3] = computeCoord(coord, image.getHeight(), false);
                }

                if (spriteState[slotOffset + 5] == backgroundIndex
                        && (spriteState[slotOffset + 10] == 0 && spriteState[slotOffset + 10] != 0
                        || spriteState[slotOffset + 10] == 16 && spriteState[slotOffset + 10] != 16
                        || spriteState[slotOffset + 10] == 32 && spriteState[slotOffset + 10] != 32)) {
                    spriteState[slotOffset + 2] = spriteState[slotOffset + 2] == 32 ? DrawUtil.screenWidth - 17 : 32;
                }
                break;
            }

            case 2: { // offscreen image
                Image image = null;
                if (spriteState[slotOffset + 5] < 0) {
                    // The width and height bytes plus 127 size a new mutable image; it and its
                    // Graphics take two consecutive cache entries, indices in [5] and [6], and
                    // opcode 34 draws through [6].
                    image = Image.createImage(script[drawInstrIndex + 1] + 127,
                            script[drawInstrIndex + 2] + 127);
                    Graphics imageGraphics = image.getGraphics();
                    spriteState[slotOffset + 5] = imageCount;
                    resources[imageCount] = image;
                    resourceIds[imageCount] = -1;
                    ++imageCount;
                    spriteState[slotOffset + 6] = imageCount;
                    resources[imageCount] = imageGraphics;
                    resourceIds[imageCount] = -1;
                    ++imageCount;

                    noResourceError = false;
                }

                if (image == null) image = (Image) resources[spriteState[slotOffset + 5]];

                int coord = readInt32(drawInstrIndex + 3);
                spriteState[slotOffset + 2] = computeCoord(coord, image.getWidth(), true);
                spriteState[slotOffset + 3] = computeCoord(coord, image.getHeight(), false);
                spriteState[slotOffset + 4] = script[drawInstrIndex + 7]; // layer
                break;
            }

            case 4: { // filled rectangle
                // Rectangle payload: 24-bit color at +1, top-left packed coordinate at +4,
                // bottom-right at +8, layer at +12; both corners are absolute screen coordinates.
                int color = readInt24(drawInstrIndex + 1);
                spriteState[slotOffset + 12] = color;
                int coord = readInt32(drawInstrIndex + 4);
                spriteState[slotOffset + 2] = computeCoord(coord, 0, true);
                spriteState[slotOffset + 3] = computeCoord(coord, 0, false);
                int corner = readInt32(drawInstrIndex + 8);
                spriteState[slotOffset + 10] = computeCoord(corner, 0, true);
                spriteState[slotOffset + 11] = computeCoord(corner, 0, false);
                spriteState[slotOffset + 4] = script[drawInstrIndex + 12]; // layer
                break;
            }

            case 5: // resource text
            case 6: // wrapped text
            case 7: { // text buffer slot
                if (spriteState[slotOffset + 5] < 0) {
                    // Text payload: a two-byte id to which saved byte 0xE0 is added, so each text
                    // set uses its own resource, then the entry index at +3.
                    int index = readShort(drawInstrIndex + 1) + DrawUtil.readBits(0xE0, 1);

                    int resourceIndex;
                    if ((resourceIndex = findResource(index)) < 0) {
                        resourceIndex = imageCount;
                        ++imageCount;
                        byte[] resource = ImageUtil.readByteArray(index);
                        resources[resourceIndex] = resource;
                        resourceIds[resourceIndex] = (short) index;
                        noResourceError = false;
                    }

                    spriteState[slotOffset + 5] = resourceIndex;
                    // The font image FontRenderer derives from the text's font is cached as well,
                    // its index kept in [6].
                    int fontImageId = FontRenderer.getFontEntryStart(FontRenderer.fontOf((byte[]) resources[resourceIndex]));

                    int fontIndex;
                    if ((fontIndex = findResource(fontImageId)) < 0) {
                        fontIndex = imageCount;
                        ++imageCount;
                        Image image = BitReader.buildImage(fontImageId, 0);
                        resources[fontIndex] = image;
                        resourceIds[fontIndex] = (short) fontImageId;
                        noResourceError = false;
                    }

                    spriteState[slotOffset + 6] = fontIndex;
                }

                // Unsigned entry index, kept in [10] and changed later by opcode 7.
                int wordIndex = script[drawInstrIndex + 3] & 0xFF;
                spriteState[slotOffset + 10] = wordIndex;

                // Wrapped text: the coordinate at +4 and corner at +8 give the box, stored as
                // width and height in [12] and [13], layer at +12; [14] is reset to 0 and [15]
                // takes the first wrapBuffer entry after wrapping.
                if (script[drawInstrIndex] == 6) {
                    byte[] text = (byte[]) resources[spriteState[slotOffset + 5]];
                    FontRenderer.selectFont(FontRenderer.fontOf(text));

                    int coord = readInt32(drawInstrIndex + 4);
                    spriteState[slotOffset + 2] = computeCoord(coord, 0, true);
                    spriteState[slotOffset + 3] = computeCoord(coord, 0, false);
                    int corner = readInt32(drawInstrIndex + 8);
                    spriteState[slotOffset + 12] = computeCoord(corner, 0, true) - spriteState[slotOffset + 2]; // width
                    spriteState[slotOffset + 13] = computeCoord(corner, 0, false) - spriteState[slotOffset + 3]; // height
                    spriteState[slotOffset + 4] = script[drawInstrIndex + 12]; // layer

                    int textIndex = spriteState[slotOffset + 10];
                    FontRenderer.wrapText(
                            spriteState[slotOffset + 12],
                            spriteState[slotOffset + 13],
                            text,
                            FontRenderer.getEntryOffset(text, textIndex),
                            FontRenderer.getEntryLength(text, textIndex));
                    spriteState[slotOffset + 14] = 0;
                    spriteState[slotOffset + 15] = FontRenderer.wrapBuffer[0];
                    break;
                }

                byte[] text = (byte[]) resources[spriteState[slotOffset + 5]];
                FontRenderer.selectFont(FontRenderer.fontOf(text));

                int textWidth;
                // Single-line text aligns by its width, length times glyphWidth: a text slot's
                // length comes from its first entry, a resource entry's from getEntryLength. The
                // layer is at +8 here.
                if (script[drawInstrIndex] == 7) {
                    textWidth = textBuffer[wordIndex << 5] * FontRenderer.glyphWidth;
                } else {
                    textWidth = FontRenderer.getEntryLength(text, wordIndex) * FontRenderer.glyphWidth;
                }

                int coord = readInt32(drawInstrIndex + 4);
                spriteState[slotOffset + 2] = computeCoord(coord, textWidth, true);
                spriteState[slotOffset + 3] = computeCoord(coord, FontRenderer.glyphHeight, false);
                spriteState[slotOffset + 4] = script[drawInstrIndex + 8]; // layer
                break;
            }

            case 8: { // menu panel
                // Menu payload: panel kind at +1, stored in [12] for drawMenu to switch on,
                // coordinate at +2, corner at +6, layer at +10.
                byte gfxTransition = script[drawInstrIndex + 1];
                spriteState[slotOffset + 12] = gfxTransition;

                int coord = readInt32(drawInstrIndex + 2);
                spriteState[slotOffset + 2] = computeCoord(coord, 0, true);
                spriteState[slotOffset + 3] = computeCoord(coord, 0, false);
                int corner = readInt32(drawInstrIndex + 6);
                spriteState[slotOffset + 10] = computeCoord(corner, 0, true);
                spriteState[slotOffset + 11] = computeCoord(corner, 0, false);
                spriteState[slotOffset + 4] = script[drawInstrIndex + 10]; // layer
                break;
            }

            default:
                break;
        }
        return noResourceError;
    }

    /**
     * Update the state of an already built sprite.
     */
    private void applyCommand(int index, int cmd, int coord) {
        // Only commands 5, 6 and 7 change anything; coord is a packed coordinate for 5 and a plain
        // value for 6 and 7.
        int spriteOffset = (index << 4);
        switch (cmd) {
            case 5: // set sprite position
                switch (spriteState[spriteOffset]) {
                    case 0: // image
                    case 2: { // offscreen image
                        // Masking drops the flip flags kept in [5].
                        Image image = (Image) resources[spriteState[spriteOffset + 5] & 0xFFF];
                        spriteState[spriteOffset + 2] = computeCoord(coord, image.getWidth(), true);
                        spriteState[spriteOffset + 3] = computeCoord(coord, image.getHeight(), false);
                        return;
                    }

                    case 1: // image region
                        spriteState[spriteOffset + 2] = computeCoord(coord, spriteState[spriteOffset + 12], true);
                        spriteState[spriteOffset + 3] = computeCoord(coord, spriteState[spriteOffset + 13], false);
                        return;

                    case 4: // filled rectangle
                    case 8: { // menu panel
                        // Both corners move by the same delta, keeping the size: a rectangle from
                        // (10, 10) to (50, 30) moved to x 20 ends at (20, 10) to (60, 30).
                        int deltaX = computeCoord(coord, 0, true) - spriteState[spriteOffset + 2];
                        spriteState[spriteOffset + 2] += deltaX;
                        spriteState[spriteOffset + 10] += deltaX;
                        int deltaY = computeCoord(coord, 0, false) - spriteState[spriteOffset + 3];
                        spriteState[spriteOffset + 3] += deltaY;
                        spriteState[spriteOffset + 11] += deltaY;
                        return;
                    }

                    case 5:
                    case 6:
                    case 7: {
                        // Text is re-aligned with its current width, so a changed entry or slot
                        // length shifts it.
                        byte[] text = (byte[]) resources[spriteState[spriteOffset + 5]];
                        FontRenderer.selectFont(FontRenderer.fontOf(text));
                        int textWidth;
                        if (spriteState[spriteOffset] == 7) {
                            textWidth = textBuffer[spriteState[spriteOffset + 10] << 5] * FontRenderer.glyphWidth;
                        } else {
                            textWidth = FontRenderer.getEntryLength(text, spriteState[spriteOffset + 10]) * FontRenderer.glyphWidth;
                        }

                        spriteState[spriteOffset + 2] = computeCoord(coord, textWidth, true);
                        spriteState[spriteOffset + 3] = computeCoord(coord, FontRenderer.glyphHeight, false);
                        return;
                    }

                    default:
                        return;
                }

            case 6: // set sprite layer
                // Setting orderDirty makes paintFrame re-sort the visible sprites.
                orderDirty = true;
                spriteState[spriteOffset + 4] = coord;
                return;

            case 7: // set text entry
                switch (spriteState[spriteOffset]) {
                    case 5: // resource text
                    case 7: // text buffer slot
                        spriteState[spriteOffset + 10] = coord;
                        return;

                    case 6: { // wrapped text
                        // Wrapped text re-wraps into its stored box and refreshes [15]; the other
                        // two kinds pick up the new index at the next draw.
                        spriteState[spriteOffset + 10] = coord;
                        byte[] text = (byte[]) resources[spriteState[spriteOffset + 5]];
                        FontRenderer.wrapText(
                                spriteState[spriteOffset + 12],
                                spriteState[spriteOffset + 13],
                                text,
                                FontRenderer.getEntryOffset(text, coord),
                                FontRenderer.getEntryLength(text, coord));
                        spriteState[spriteOffset + 15] = FontRenderer.wrapBuffer[0];
                        return;
                    }

                    default:
                        return;
                }

            default:
                return;
        }
    }

    /** Render one prepared sprite. */
    private void drawSprite(final int spriteOffset, final Graphics g) {
        GameScreen.clipped = false;
        switch (spriteState[spriteOffset]) {
            case 0:
            case 2: { // image or offscreen image
                int index = spriteState[spriteOffset + 5];
                int imageFlip = 0;
                // 0x8000 selects flip 2 and 0x4000 flip 1; with both set, 0x8000 wins.
                if ((index & 0x8000) != 0) {
                    imageFlip = 2;
                } else if ((index & 0x4000) != 0) {
                    imageFlip = 1;
                }
                Image spriteImage = (Image) resources[index & 0xFFF];
                DrawUtil.drawImageClipped(g, spriteImage
                        , spriteState[spriteOffset + 2], spriteState[spriteOffset + 3]
                        , 0, 0
                        , spriteImage.getWidth(), spriteImage.getHeight()
                        , imageFlip);
                return;
            }
            case 1: // image region
                DrawUtil.drawImageClipped(g, (Image) resources[spriteState[spriteOffset + 5]]
                        , spriteState[spriteOffset + 2]
                        , spriteState[spriteOffset + 3]
                        , spriteState[spriteOffset + 10]
                        , spriteState[spriteOffset + 11]
                        , spriteState[spriteOffset + 12]
                        , spriteState[spriteOffset + 13]
                        , 0);
                return;

            case 4: { // filled rectangle
                g.setColor(spriteState[spriteOffset + 12]);

                // The stored corner is absolute, so the size is the corner minus the origin.
                final int x0 = spriteState[spriteOffset + 2]
                        , y0 = spriteState[spriteOffset + 3];
                g.fillRect(x0, y0
                        , spriteState[spriteOffset + 10] - x0
                        , spriteState[spriteOffset + 11] - y0);
                return;
            }

            case 5: // resource text
            case 6: // wrapped text
            case 7: { // text buffer slot
                final byte[] text = (byte[]) resources[spriteState[spriteOffset + 5]];
                final int textIndex = spriteState[spriteOffset + 10];

                FontRenderer.selectFont(FontRenderer.fontOf(text));
                final Image font = (Image) resources[spriteState[spriteOffset + 6]];
                final int x = spriteState[spriteOffset + 2]
                        , y = spriteState[spriteOffset + 3];

                if (spriteState[spriteOffset] == 5) {
                    if (textIndex == 119) {
                        // entry 119 shows character 118 followed by resource 94
                        final byte[] b = ImageUtil.readByteArray(94);
                        byte[] b2 = new byte[b.length + 1];
                        b2[0] = 118;
                        System.arraycopy(b, 0, b2, 1, b.length);
                        FontRenderer.drawBytes(g, font, x, y, b2, 0, b2.length);
                    } else {
                        FontRenderer.drawGlyphs(g, font, x, y
                                , text, FontRenderer.getEntryOffset(text, textIndex)
                                , FontRenderer.getEntryLength(text, textIndex));
                    }
                } else if (spriteState[spriteOffset] == 6) {
                    // Each draw re-wraps the entry into the box and refreshes [15] before the
                    // lines are drawn with [14].
                    FontRenderer.setPlaceholder(text, textIndex);

                    FontRenderer.wrapText(spriteState[spriteOffset + 12], spriteState[spriteOffset + 13]
                            , text
                            , FontRenderer.getEntryOffset(text, textIndex)
                            , FontRenderer.getEntryLength(text, textIndex));
                    spriteState[spriteOffset + 15] = FontRenderer.wrapBuffer[0];

                    FontRenderer.drawWrappedLines(g, font, x, y
                            , spriteState[spriteOffset + 12], spriteState[spriteOffset + 13], 2
                            , spriteState[spriteOffset + 14]);
                } else {
                    // Entry 0 of the slot is the length, and the characters follow it.
                    final int slotIndex = textIndex << 5;
                    FontRenderer.drawShorts(g, font, x, y
                            , textBuffer, slotIndex + 1, textBuffer[slotIndex]);
                }
                return;
            }

            case 8: // menu panel
                drawMenu(spriteOffset, g);
                break;

            default:
                break;
        }
    }

    /**
     * Execute one menu command called from the bytecode.
     */
    private void runMenuCommand(int command, int registerIndex) {
        // Register 15 selects the competition in several commands: 1 leads to the league routines,
        // 2 to the cup routines.
        switch (command) {
            case 0:
                // Only for register 200 values 9 and 11: register 15 = 2 clears the cup stage at
                // 0xDE and register 32, = 1 clears 0xDD and register 31; each also zeroes a field
                // of width 4 and sets its three saved team bytes to 0xFF, the marker command 20
                // checks.
                switch (registers[200]) {
                    case 9:
                    case 11:
                        if (registers[15] == 2) {
                            registers[32] = 0;
                            DrawUtil.writeBits(0xDE, 1, 0);
                            DrawUtil.writeBits(0x71, 4, 0);
                            DrawUtil.writeBits(0x11B, 1, 0xFF);
                            DrawUtil.writeBits(0x11C, 1, 0xFF);
                            DrawUtil.writeBits(0x11D, 1, 0xFF);
                        } else if (registers[15] == 1) {
                            registers[31] = 0;
                            DrawUtil.writeBits(0xDD, 1, 0);
                            DrawUtil.writeBits(0x6D, 4, 0);
                            DrawUtil.writeBits(0x118, 1, 0xFF);
                            DrawUtil.writeBits(0x119, 1, 0xFF);
                            DrawUtil.writeBits(0x11A, 1, 0xFF);
                        }
                        DrawUtil.writeBits(0x101, 1, 0);
                        DrawUtil.saveRecords();
                        break;

                    default:
                        break;
                }
                return;

            case 4: { // write three saved values into text slots 1 to 3
                int first = 240;
                int last = 242;
                // The argument register picks the list: 1 selects 243 to 245, which command 19
                // fills; any other value selects 240 to 242, which command 18 fills.
                if (registers[registerIndex] == 1) {
                    first = 243;
                    last = 245;
                }
                int slot = 32;
                for (int i = first; i <= last; ++i) {
                    // A saved value of 99 writes a fixed three-character text instead of digits;
                    // other values are written as decimal digits with their count in the slot's
                    // first entry.
                    if (DrawUtil.saveData[i] == 99) {
                        textBuffer[slot + 1] = 'N';
                        textBuffer[slot + 2] = '/';
                        textBuffer[slot + 3] = 65;
                        textBuffer[slot] = 3;
                    } else {
                        byte[] digits = ("" + DrawUtil.saveData[i]).getBytes();
                        textBuffer[slot] = (short) digits.length;
                        for (int j = 0; j < digits.length; ++j)
                            textBuffer[slot + j + 1] = (short) digits[j];
                    }
                    slot += 32;
                }
                break;
            }

            case 6: {
                // Uses the cached text resource of the current set; slot 0 is filled from entry
                // 120, and the number goes after the first '/' in it.
                byte[] text = (byte[]) resources[findResource(57 + DrawUtil.readBits(0xE0, 1))];
                FontRenderer.selectFont(0);
                setTextSlot(120, text, 0);
                writeNumber(DrawUtil.saveData[212], 0, -1);
                return;
            }

            case 7: {
                byte[] text = (byte[]) resources[findResource(57 + DrawUtil.readBits(0xE0, 1))];
                FontRenderer.selectFont(0);
                setTextSlot(97, text, 0);
                int value = DrawUtil.saveData[210];
                // The number shown is one higher unless register 2 is 2.
                if (registers[2] != 2) {
                    ++value;
                }
                writeNumber(value, 0, -1);
                return;
            }

            case 8:
                // The argument register's value goes to 0xF6 and to save byte 0, the team
                // setupLeagueRound puts in slot 0; then the round in byte 210 is set up and saved.
                DrawUtil.writeBits(0xF6, 1, registers[registerIndex]);
                DrawUtil.writeBits(0, 1, registers[registerIndex]);
                setupLeagueRound(DrawUtil.saveData[210]);
                DrawUtil.saveRecords();
                return;

            case 9: { // next round
                // The round byte 210 is incremented first and mirrored into register 20, then
                // every pairing of the round set up at 50 gets a result.
                int round = DrawUtil.readBits(210, 1) + 1;
                DrawUtil.writeBits(210, 1, round);
                registers[20] = (short) (byte) round;
                playLeagueRound();
                return;
            }

            case 10: { // store a result and prepare the result texts
                byte[] text = (byte[]) resources[findResource(57 + DrawUtil.readBits(0xE0, 1))];
                FontRenderer.selectFont(0);
                setTextSlot(94, text, 0);
                setTextSlotOffset(70 + DrawUtil.readBits(206, 1), text, 0, 0);
                setTextSlotOffset(70 + DrawUtil.readBits(207, 1), text, 0, 4);
                int homeGoals = DrawUtil.readBits(249, 1);
                int awayGoals = DrawUtil.readBits(250, 1);
                int shift = 0;
                // Home goals go in the low nibble and away goals in the high one, so 3 and 1 pack
                // to 0x13; when byte 248 is 1, the two counts swap places before packing.
                int score = homeGoals + (awayGoals << 4);
                if (DrawUtil.readBits(248, 1) == 1) {
                    score = awayGoals + (homeGoals << 4);
                }
                // Save byte 205 decides where the result goes. For 1 the league position is
                // computed first and the score is stored at 60. For 2 it goes to 101 + the
                // player's match index kept at 0xDF, the slot read by findWinner.
                switch (DrawUtil.readBits(205, 1)) {
                    case 1:
                        computeLeaguePosition();
                        DrawUtil.writeBits(60, 1, score);
                        break;
                    case 2:
                        DrawUtil.writeBits(101 + DrawUtil.readBits(223, 1), 1, score);
                        break;
                    default:
                        break;
                }
                // The goal counts are written in the same swapped order, and shift 1 makes the
                // loop below read each pair of bytes from 251 swapped.
                if (DrawUtil.readBits(248, 1) == 1) {
                    homeGoals = DrawUtil.readBits(250, 1);
                    awayGoals = DrawUtil.readBits(249, 1);
                    shift = 1;
                }
                writeNumber(homeGoals, 0, -1);
                writeNumber(awayGoals, 0, -1);
                for (int i = 1; i <= 4; ++i) {
                    setTextSlot(96, text, i);
                }
                setTextSlot(95, text, 2);
                for (int i = 0; i < 8; ++i) {
                    // With shift 1 the reads go 252, 251, 254, 253 and so on; with shift 0 they go
                    // in order. Two numbers land in each of slots 1 to 4, each after the next '/'.
                    writeNumber(DrawUtil.readBits(251 + i + shift, 1), 1 + (i >> 1), -1);
                    if (shift < 0) {
                        shift = 1;
                    } else if (shift != 0) {
                        shift = -1;
                    }
                }
                // Prepares the next match: the cup stage at 0xDE while it is 4 or below, or the
                // league round in register 20.
                if (registers[15] == 2) {
                    int stage;
                    if ((stage = DrawUtil.readBits(0xDE, 1)) <= 4) {
                        setupCupStage(stage);
                        registers[33] = (short) (byte) DrawUtil.readBits(0xDF, 1);
                    }
                } else if (registers[15] == 1) {
                    setupLeagueRound(registers[20]);
                }
                DrawUtil.saveRecords();
                return;
            }

            case 11:
                // Stores two consecutive registers at 0xF6 and 0xF7 and clears 0xF8, which command
                // 20 reads as a swap flag.
                DrawUtil.writeBits(0xF6, 1, registers[registerIndex]);
                DrawUtil.writeBits(0xF7, 1, registers[registerIndex + 1]);
                DrawUtil.writeBits(0xF8, 1, 0);
                return;

            case 15:
                DrawUtil.writeBits(0xF6, 1, registers[registerIndex]);
                // Starts a cup at stage 1, mirrors it into register 32, draws the teams and keeps
                // the player's match index from 0xDF in register 33.
                DrawUtil.writeBits(0xDE, 1, 1);
                registers[32] = (short) (byte) DrawUtil.readBits(0xDE, 1);
                setupCupStage(1);
                registers[33] = (short) (byte) DrawUtil.readBits(0xDF, 1);
                DrawUtil.saveRecords();
                return;

            case 16: {
                // The stage is played with the player's match skipped, since command 10 stores its
                // score, and then advanced.
                int stage = DrawUtil.readBits(0xDE, 1);
                playCupStage(stage, DrawUtil.readBits(0xDF, 1));
                ++stage;
                DrawUtil.writeBits(0xDE, 1, stage);
                registers[32] = (short) (byte) stage;
                DrawUtil.saveRecords();
                return;
            }

            case 17:
                // Re-creates the current stage's pairings without advancing.
                setupCupStage(DrawUtil.readBits(0xDE, 1));
                registers[33] = (short) (byte) DrawUtil.readBits(0xDF, 1);
                return;

            case 18:
                // Register 22, which computeLeaguePosition fills, goes into the ascending list at
                // 240 to 242.
                insertSorted(240, 242, registers[22]);
                return;

            case 19:
                // Register 30 is 54, or 55 when byte 0xF9 is less than byte 0xFA; register 32 then
                // goes into the list at 243 to 245.
                registers[30] = 54;
                if (DrawUtil.readBits(0xF9, 1) < DrawUtil.readBits(0xFA, 1)) {
                    registers[30] = 55;
                }
                insertSorted(243, 245, registers[32]);
                return;

            case 20:
                // A saved team set is restored into 0xF6 to 0xF8 only when its first byte isn't
                // the 0xFF marker written by command 0.
                if (registers[15] == 2) {
                    if (DrawUtil.readBits(0x11B, 1) != 0xFF) {
                        DrawUtil.writeBits(0xF6, 1, DrawUtil.readBits(0x11B, 1));
                        DrawUtil.writeBits(0xF7, 1, DrawUtil.readBits(0x11C, 1));
                        DrawUtil.writeBits(0xF8, 1, DrawUtil.readBits(0x11D, 1));
                    }
                } else if (registers[15] == 1
                        && DrawUtil.readBits(0x118, 1) != 0xFF) {
                    DrawUtil.writeBits(0xF6, 1, DrawUtil.readBits(0x118, 1));
                    DrawUtil.writeBits(0xF7, 1, DrawUtil.readBits(0x119, 1));
                    DrawUtil.writeBits(0xF8, 1, DrawUtil.readBits(0x11A, 1));
                }

                // Registers 16 and 17 take the two teams, swapped when 0xF8 is 1.
                registers[16] = (short) DrawUtil.readBits(0xF6, 1);
                registers[17] = (short) DrawUtil.readBits(0xF7, 1);
                if (DrawUtil.readBits(0xF8, 1) == 1) {
                    registers[16] = (short) DrawUtil.readBits(0xF7, 1);
                    registers[17] = (short) DrawUtil.readBits(0xF6, 1);
                }

                // Rows of 24 pixels below a 25-pixel top; a 320-pixel screen gives 12.
                registers[4] = (short) (byte) ((DrawUtil.screenHeight - 25) / 24);
                return;

            case 24:
                DrawUtil.writeBits(0xC8, 1, registers[3]);
                return;

            case 25:
                // Registers 10 to 34 go to save bytes 200 to 224, which include 210 and 211.
                for (int i = 200; i < 200 + 25; ++i)
                    DrawUtil.writeBits(i, 1, registers[10 + i - 200]);

                // Written after the loop, which also set byte 211: it becomes the league team
                // count, 4 + 2 × register 21, the same count drawMenu derives, so register 21 = 3
                // gives 10 teams.
                DrawUtil.writeBits(0xD3, 1, 4 + (registers[21] << 1));
                DrawUtil.saveRecords();
                return;

            case 26: // switch the text resources to the set in register 5
                // Groups at ids 57, 62, 67 and 72 plus the current set: each cached one is
                // reloaded at the same cache index for the set in register 5, so going from set 0
                // to set 2 turns id 62 into 64.
                for (int i = 0; i < 4; ++i) {
                    int resourceIndex;
                    if ((resourceIndex = findResource(57 + i * 5 + DrawUtil.readBits(0xE0, 1))) != -1) {
                        int id = resourceIds[resourceIndex] - DrawUtil.readBits(0xE0, 1) + registers[5];
                        resources[resourceIndex] = null;
                        resources[resourceIndex] = ImageUtil.readByteArray(id);
                        resourceIds[resourceIndex] = (short) id;
                    }
                }

                // The new set is saved, and the main texts are reloaded from it.
                DrawUtil.writeBits(0xE0, 1, registers[5]);
                DrawUtil.writeBits(0xC7, 1, 100);
                DrawUtil.saveRecords();
                FontRenderer.mainTexts = null;
                FontRenderer.mainTexts = FontRenderer.loadBlock(57 + DrawUtil.readBits(0xE0, 1), 0);
                break;

            default:
                break;
        }
    }

    /**
     * Draw the contents of a menu panel sprite.
     */
    private void drawMenu(final int spriteOffset, final Graphics g) {
        // Team icons sit in a grid of 20 × 16 cells, 14 per row, so team 17 is at source (60, 16).
        Image teamIcons = (Image) resources[findResource(90)];
        // Horizontal center of the panel, between its origin and its corner.
        int centerX = spriteState[spriteOffset + 2] + (spriteState[spriteOffset + 10] - spriteState[spriteOffset + 2] >> 1);
        // The team count, the same 4 + 2 × register 21 that command 25 stores in byte 211.
        int rowCount = registers[21] * 2 + 4;
        byte[] text = (byte[]) resources[findResource(57 + DrawUtil.readBits(0xE0, 1))];
        switch (spriteState[spriteOffset + 12]) {
            case 1: { // fixtures
                int pairIndex = 50;
                int scoreIndex = 60;
                int teamBase = 0;
                boolean showScores;
                // Register 2 = 2 shows the previous round with scores: league pairs then come from
                // 55, the copy setupLeagueRound keeps before writing new pairs at 50, next to
                // their scores at 60.
                if (showScores = registers[2] == 2) {
                    centerX -= 8;
                    pairIndex = 55;
                }
                // In the cup, team ids come from 70 + slot and scores from 101; stage 2 has 8
                // teams, so 4 pairs from 94, or with scores the 8 pairs of stage 1 from 86.
                if (registers[15] == 2) {
                    byte[] roundStart = {0, 86, 94, 98, 100};
                    rowCount = 32 >> registers[32];
                    pairIndex = roundStart[registers[32]];
                    scoreIndex = 101;
                    teamBase = 70;
                    if (showScores) {
                        pairIndex = roundStart[registers[32] - 1];
                        rowCount <<= 1;
                    }
                }
                Image font = (Image) resources[findResource(44)];
                FontRenderer.selectFont(1);
                int pairs = rowCount >> 1;
                // Centers the pairs vertically below a 28-pixel top.
                int y = 28 + (DrawUtil.screenHeight - 23 - pairs * (FontRenderer.lineHeight + 3) >> 1);
                for (int row = 0; row < pairs; ++row) {
                    // Pair bytes hold the home slot in the low nibble and the away slot in the
                    // high one.
                    byte home = DrawUtil.saveData[teamBase + (DrawUtil.saveData[pairIndex] & 0xF)];
                    int homeX = home % 14 * 20;
                    int homeY = home / 14 * 16;
                    FontRenderer.drawEncoded(g, font, centerX - 33, y + 1, text, 70 + home);
                    if (!showScores) {
                        DrawUtil.drawImageClipped(g, teamIcons, centerX - 60, y, homeX, homeY, 20, 16, 0);
                    }
                    byte away = DrawUtil.saveData[teamBase + ((DrawUtil.saveData[pairIndex] & 0xF0) >> 4)];
                    int awayX = away % 14 * 20;
                    int awayY = away / 14 * 16;
                    FontRenderer.drawEncoded(g, font, centerX + 14, y + 1, text, 70 + away);
                    if (!showScores) {
                        DrawUtil.drawImageClipped(g, teamIcons, centerX + 47, y, awayX, awayY, 20, 16, 0);
                    }
                    if (showScores) {
                        // A score like 3-1 is three characters; each extra character moves it 6
                        // pixels left.
                        String s = (DrawUtil.saveData[scoreIndex] & 0xF) + "-"
                                + ((DrawUtil.saveData[scoreIndex] & 0xF0) >> 4);
                        FontRenderer.drawBytes(g, font, centerX + 48 - (s.length() - 3) * 6, y, s.getBytes(), 0, s.length());
                        ++scoreIndex;
                    }
                    FontRenderer.drawEncoded(g, font, centerX - 6, y + 1, text, 109);
                    y += FontRenderer.lineHeight + 3;
                    ++pairIndex;
                }
                break;
            }

            case 2: { // table
                Image rowImage = (Image) resources[findResource(86)];
                Image font = (Image) resources[findResource(43)];
                FontRenderer.selectFont(0);
                // Register 9 takes the row count and register 4 the number of 24-pixel rows that
                // fit below a 35-pixel header; register 3 is the first row shown.
                registers[9] = (short) (byte) rowCount;
                int listHeight = spriteState[spriteOffset + 11] - spriteState[spriteOffset + 3] - 35;
                registers[4] = (short) (byte) (listHeight / 24);
                int y = spriteState[spriteOffset + 3] + 35;
                byte[] ranking = new byte[10];
                boolean[] placed = new boolean[10];
                int best = 0;
                for (int i = 0; i < rowCount; ++i) {
                    placed[i] = false;
                }
                // order teams by points, then by the counters at 20 and 30
                for (int i = 0; i < rowCount; ++i) {
                    byte bestPoints = -1;
                    for (int j = 0; j < rowCount; ++j) {
                        // Selection sort: each pass takes the unplaced slot with the most points
                        // at 10 + slot; on equal points a slot also wins when its counter at 20 or
                        // at 30 beats that of the slot held in best.
                        if (!placed[j] && (DrawUtil.saveData[10 + j] > bestPoints || DrawUtil.saveData[10 + j] == bestPoints
                                && (DrawUtil.saveData[20 + j] > DrawUtil.saveData[20 + best]
                                || DrawUtil.saveData[30 + j] > DrawUtil.saveData[30 + best]))) {
                            bestPoints = DrawUtil.saveData[10 + j];
                            best = j;
                        }
                    }
                    placed[best] = true;
                    ranking[i] = (byte) best;
                }
                centerX -= 4;
                for (int i = registers[3]; i < Math.min(registers[4] + registers[3], registers[9]); ++i) {
                    // The team id is the saved byte at the ranked slot.
                    byte team = DrawUtil.saveData[ranking[i]];
                    DrawUtil.drawImageClipped(g, rowImage, centerX - (rowImage.getWidth() >> 1), y, 0, 0,
                            rowImage.getWidth(), rowImage.getHeight(), 0);
                    // Ranks below 10 get a leading space, so both forms are two characters.
                    if (i + 1 > 9) {
                        FontRenderer.drawBytes(g, font, centerX - 50, y, ("" + (i + 1)).getBytes(), 0, 2);
                    } else {
                        FontRenderer.drawBytes(g, font, centerX - 50, y, (" " + (i + 1)).getBytes(), 0, 2);
                    }
                    // Slot 1 gets entry 106 with the team's entry at column 0 and the points at
                    // column 10; slot 2 gets entry 107 with the counters at 20, 40 and 30 at
                    // columns 2, 7 and 12.
                    setTextSlot(106, text, 1);
                    setTextSlotOffset(70 + team, text, 1, 0);
                    writeNumber(DrawUtil.saveData[ranking[i] + 10], 1, 10);
                    FontRenderer.drawShorts(g, font, centerX - 22, y, textBuffer, 33, 20);
                    setTextSlot(107, text, 2);
                    writeNumber(DrawUtil.readBits(20 + ranking[i], 1), 2, 2);
                    writeNumber(DrawUtil.readBits(40 + ranking[i], 1), 2, 7);
                    writeNumber(DrawUtil.readBits(30 + ranking[i], 1), 2, 12);
                    FontRenderer.drawShorts(g, font, centerX - 34, y + 11, textBuffer, 65, textBuffer[64]);
                    DrawUtil.drawImageClipped(g, teamIcons, centerX + 52, y, team % 14 * 20, team / 14 * 16, 20, 16, 0);
                    y += 24;
                }
                break;
            }

            case 3: { // bracket
                int segment = 59;
                int bottom = DrawUtil.screenHeight - 10;
                // Scroll bar from image 37: a 10-pixel top cap, the middle tiled in pieces of up
                // to 59 pixels from source y 11, and a bottom cap from source y 70.
                Image scrollBar = (Image) resources[findResource(37)];
                DrawUtil.drawImageClipped(g, scrollBar, 0, 23, 0, 0, 8, 10, 0);
                for (int y = 33; y < bottom; y += segment) {
                    if (y + 59 > bottom) {
                        segment = bottom - y;
                    }
                    DrawUtil.drawImageClipped(g, scrollBar, 0, y, 0, 11, 8, segment, 0);
                }
                DrawUtil.drawImageClipped(g, scrollBar, 0, bottom, 0, 70, 8, 10, 0);
                // With more than two rows, the thumb height is the track divided by rows - 1,
                // placed by register 2, pinned to the bottom on the last row and capped at 59.
                if (registers[6] > 2) {
                    Image thumb = (Image) resources[findResource(83)];
                    int thumbHeight = (bottom - 33) / (registers[6] - 1);
                    int thumbY = 33 + registers[2] * thumbHeight;
                    if (registers[2] == registers[6] - 1) {
                        thumbY = bottom - thumbHeight;
                    }
                    if (thumbHeight > 59) {
                        thumbHeight = 59;
                    }
                    DrawUtil.drawImageClipped(g, thumb, 2, thumbY, 0, 0, thumb.getWidth(), thumbHeight, 0);
                }
                // The current clip is saved and restored at the end, since the boxes are clipped
                // to the area right of x 32 and below y 48.
                int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
                g.setClip(32, 48, DrawUtil.screenWidth - 32, DrawUtil.screenHeight - 48);
                Image box = (Image) resources[findResource(87)];
                Image font = (Image) resources[findResource(44)];
                byte[] names = (byte[]) resources[findResource(67 + DrawUtil.readBits(0xE0, 1))];
                FontRenderer.selectFont(1);
                // + binds before >>, so this is (32 + screenWidth - box width) / 2, which centers
                // the box in the area right of x 32; a 240-pixel screen and a 120-pixel box give
                // 76.
                int boxX = 32 + (DrawUtil.screenWidth - box.getWidth()) >> 1;
                int top = 48;
                int totalHeight = registers[6] * box.getHeight() + (registers[6] - 1) * 7;
                int margin;
                // Rows are centered vertically when they fit; otherwise they start 6 pixels below
                // the top.
                if ((margin = DrawUtil.screenHeight - 48 - totalHeight >> 1) > 0) {
                    top = 48 + margin;
                } else {
                    top += 6;
                }
                int rowStep = box.getHeight() + 7;
                int boxRight;
                int lineEnd = (boxRight = boxX + box.getWidth()) + (DrawUtil.screenWidth - boxRight >> 1);
                byte[] roundStart = {86, 94, 98, 100};
                int visibleRows = (DrawUtil.screenHeight - top) / rowStep;
                // Register 44 takes the number of rows that don't fit.
                if (registers[6] > visibleRows) {
                    registers[44] = (short) (registers[6] - visibleRows);
                } else {
                    registers[44] = 0;
                }
                // Register 2 scrolls the list by whole rows.
                int y = top - registers[2] * rowStep;
                g.setColor(-1);
                for (int row = 0; row < registers[6]; ++row) {
                    // Register 4 is the stage shown: stage 1 gets no lines on the left and stage 4
                    // none on the right.
                    if (registers[4] != 1) {
                        for (int k = 0; k < 2; ++k) {
                            g.drawLine(32 + (boxX - 32 >> 1), y + 7 + k * 36, boxX, y + 7 + k * 36);
                        }
                    }
                    if (registers[4] != 4) {
                        for (int k = 0; k < 2; ++k) {
                            g.drawLine(boxRight, y + 7 + k * 36, lineEnd, y + 7 + k * 36);
                        }
                        g.drawLine(lineEnd + 1, y + 8, lineEnd + 1, y + 42);
                        g.drawLine(lineEnd + 1, y + 26, DrawUtil.screenWidth, y + 26);
                    }
                    DrawUtil.drawImageClipped(g, box, boxX, y, 0, 0, box.getWidth(), box.getHeight(), 0);
                    // Teams are drawn only for stages the cup has reached, as held in register 32;
                    // pairs come from the shown stage's start byte.
                    if (registers[4] <= registers[32]) {
                        int pair = DrawUtil.readBits(roundStart[registers[4] - 1] + row, 1);
                        byte home = (byte) DrawUtil.readBits(70 + (pair & 0xF), 1);
                        byte away = (byte) DrawUtil.readBits(70 + (pair >> 4 & 0xF), 1);
                        DrawUtil.drawImageClipped(g, teamIcons, boxX, y + 15, home % 14 * 20, home / 14 * 16, 20, 16, 0);
                        DrawUtil.drawImageClipped(g, teamIcons, boxX + box.getWidth() - 20, y + box.getHeight() - 15 - 16,
                                away % 14 * 20, away / 14 * 16, 20, 16, 0);
                        // Names come from the set's resource 67 + set, entry 4 + team, home first.
                        int nameIndex = 4 + home;
                        for (int k = 0; k < 2; ++k) {
                            FontRenderer.drawEncoded(g, font, boxX + 3, y + 2 + k * 36, names, nameIndex);
                            nameIndex = 4 + away;
                        }
                    }
                    y += rowStep;
                }
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                return;
            }

            case 4: { // resource set choice
                Image sets = (Image) resources[findResource(80)];
                // Five 24 × 16 images in a 3-column grid, with a red box behind the one chosen in
                // register 5; a 240-pixel screen gives gaps of 35, a left edge of 63 and a column
                // step of 59.
                int gapX = DrawUtil.screenWidth - 28 - 72 >> 2;
                int left = 28 + gapX;
                int gapY = DrawUtil.screenHeight - 33 - 72 >> 2;
                int top = 33 + gapY;
                gapX += 24;
                gapY += 16;
                g.setColor(255, 0, 0);
                g.fillRect(left + registers[5] % 3 * gapX - 2, top + registers[5] / 3 * gapY - 2, 28, 20);
                for (int i = 0; i < 5; ++i) {
                    DrawUtil.drawImageClipped(g, sets, left + i % 3 * gapX, top + i / 3 * gapY, i * 24, 0, 24, 16, 0);
                }
                break;
            }

            case 5: { // icon list
                Image icons = (Image) resources[findResource(89)];
                int[] widthTable = {16, 16, 11, 9, 13};
                int[] heightTable = {14, 14, 14, 11, 13};
                int[] textIndices = {141, 142, 143, 139, 144};
                int minIndex = 0;
                int maxIndex = 3;
                int totalHeight = 0;
                int srcXOffset = 0;
                // Register 7 = 6 shows icons 3 and 4 with a header; otherwise icons 0 to 2. Source
                // x then starts after the widths of the skipped icons.
                if (registers[7] == 6) {
                    minIndex = 3;
                    maxIndex = 5;
                    srcXOffset = widthTable[0] + widthTable[1] + widthTable[2];
                }
                for (int i = minIndex; i < maxIndex; ++i) {
                    totalHeight += heightTable[i];
                }
                // Centers the icons with 10-pixel gaps below a 33-pixel top; icons 0 to 2 take 42
                // + 20 = 62 pixels.
                int yPos = 33 + (DrawUtil.screenHeight - 33 - (totalHeight + (maxIndex - minIndex - 1) * 10) >> 1);
                Image font = (Image) resources[findResource(43)];
                FontRenderer.selectFont(0);
                if (registers[7] == 6) {
                    int scoreWidth;
                    int totalWidth = (scoreWidth = FontRenderer.getEntryLength(text, 130) * FontRenderer.charSpacing)
                            + FontRenderer.getEntryLength(text, 139) * FontRenderer.charSpacing + FontRenderer.charSpacing;
                    // The header is centered in the area right of x 28.
                    int xPos = 28 + (DrawUtil.screenWidth - 28 - totalWidth >> 1);
                    FontRenderer.drawEncoded(g, font, xPos, 66, text, 130);
                    int slashXPos = xPos + scoreWidth;
                    FontRenderer.drawText(g, font, slashXPos, 66, "/");
                    FontRenderer.drawEncoded(g, font, slashXPos + FontRenderer.charSpacing, 66, text, 139);
                }
                for (int i = minIndex; i < maxIndex; ++i) {
                    DrawUtil.drawImageClipped(g, icons, 38, yPos, srcXOffset, 0, widthTable[i], heightTable[i], 0);
                    FontRenderer.drawEncoded(g, font, 38 + widthTable[i] + 5, yPos, text, textIndices[i]);
                    if (registers[7] == 6) {
                        int slashXPos = 38 + widthTable[i] + 5 + FontRenderer.getEntryLength(text, textIndices[i]) * FontRenderer.charSpacing;
                        FontRenderer.drawText(g, font, slashXPos, yPos, "/");
                        FontRenderer.drawEncoded(g, font, slashXPos + FontRenderer.charSpacing, yPos, text,
                                i == minIndex ? 142 : 141);
                    }
                    // The icons lie side by side in the strip, so the source x moves on by each
                    // width.
                    srcXOffset += widthTable[i];
                    yPos += heightTable[i] + 10;
                }
                break;
            }

            default:
                break;
        }
    }

    /** Copy a text entry into a text slot, with its length in the first entry. */
    private void setTextSlot(int id, byte[] text, int slot) {
        int start = slot << 5;
        // The length is cast to byte before it is stored.
        textBuffer[start] = (byte) FontRenderer.getEntryLength(text, id);
        FontRenderer.decodeChars(text
                , FontRenderer.getEntryOffset(text, id)
                , textBuffer[start]
                , textBuffer, start + 1);
    }

    private void setTextSlotOffset(int id, byte[] text, int slot,
                                   int offset) {
        // Writes characters at a column without touching the slot length.
        int start = (slot << 5) + 1 + offset;
        FontRenderer.decodeChars(text, FontRenderer.getEntryOffset(text, id),
                FontRenderer.getEntryLength(text, id), textBuffer, start);
    }

    /**
     * Write a number into a text slot, after the next '/' when {@code column} is -1.
     */
    private void writeNumber(int n, int slot, int column) {
        // With column -1 the number goes after the first '/' in the slot. Otherwise it goes at that
        // column, one column further for a single digit, so one- and two-digit numbers end in the
        // same place. Slot 2 with column 7 starts at 72, or 73 for n < 10.
        boolean afterSlash = column == -1;
        // With column -1 this starts at the slot's first entry, and the scan checks from the next
        // one; when no '/' is found it stops at the first entry of the next slot.
        int start = column + (1 + (slot << 5));
        if (afterSlash) {
            do {
                if (start >= slot + 1 << 5) break;
                ++start;
            } while (textBuffer[start] != '/');
        } else if (n < 10) {
            ++start;
        }

        // Keeps start inside the slot for columns below -1.
        if (start < slot << 5) start = slot << 5;

        FontRenderer.insertInt(n, textBuffer, start, true, afterSlash);
    }

    /**
     * Set up the pairings of a league round; round 0 also picks the teams.
     */
    private void setupLeagueRound(int round) {
        int filled = 1;
        int playerCount;
        // Byte 211 holds the team count; each round has half that many pairs, and a full cycle has
        // count - 1 rounds.
        int half = (playerCount = DrawUtil.readBits(211, 1)) >> 1;
        int rounds = playerCount - 1;
        int rotation = round % rounds;
        int firstPair = DrawUtil.readBits(50, 1);
        // Byte 248 is 0 when the first pair has slot 0 at home.
        boolean swapColors = DrawUtil.readBits(248, 1) == 0;

        if (round == 0) {
            byte[] pool = ImageUtil.readByteArray(53);
            int poolStart = 0;
            int poolSize = 10;
            byte[] teams = new byte[playerCount];
            // A random bit puts slot 0, the player's team from byte 0, at home (pair 0x10) or away
            // (0x01).
            if ((DrawUtil.nextRandom() & 1) == 0) {
                firstPair = 16;
                DrawUtil.writeBits(248, 1, 0);
            } else {
                firstPair = 1;
                DrawUtil.writeBits(248, 1, 1);
            }
            teams[0] = (byte) DrawUtil.readBits(0, 1);
            // Byte 0xCC picks the range of resource 53 that teams are drawn from: start 0 and size
            // 10 by default, 10 and 10 for 1, 20 and 15 for 2.
            switch (DrawUtil.readBits(0xCC, 1)) {
                case 1:
                    poolStart = 10;
                    poolSize = 10;
                    break;
                case 2:
                    poolStart = 20;
                    poolSize = 15;
                    break;
                default:
                    break;
            }
            // pick distinct teams; teams from 16 on only when enabled
            do {
                // Draws until playerCount distinct teams are found, teams 16 and up only when
                // their byte at 215 + team - 16 is 1, so the range must hold enough eligible
                // teams.
                teams[filled] = pool[poolStart + DrawUtil.nextRandom() % poolSize];
                int j;
                for (j = 0; j < filled && teams[filled] != teams[j]; ++j) {
                }
                if (j == filled && (teams[filled] < 16
                        || teams[filled] >= 16 && DrawUtil.readBits(215 + (teams[filled] - 16), 1) == 1)) {
                    DrawUtil.writeBits(0 + filled, 1, teams[filled]);
                    ++filled;
                }
            } while (filled < playerCount);

            // Clears points, counters, pairs and scores from 10 to 69 before the new pairs are
            // written.
            for (int i = 10; i < 70; ++i)
                DrawUtil.saveData[i] = 0;
        } else {
            // The current pairs are kept at 55 for the fixtures view with scores.
            copyBytes(50, 55, half);
            // Slot 0 keeps its side and meets the next slot: 0x10 becomes 0x20, and 0x01 becomes
            // 0x02.
            if (swapColors) {
                firstPair += 16;
            } else {
                ++firstPair;
            }
        }

        // The last round replays round 0's pairs, saved at 65, with the nibbles swapped, and flips
        // byte 248.
        if (rounds == round) {
            // last round replays the first one with home and away swapped
            for (int i = 0; i < half; ++i) {
                int pair = DrawUtil.readBits(65 + i, 1);
                DrawUtil.writeBits(50 + i, 1, (pair << 4 & 0xF0) + (pair >> 4 & 0xF));
            }
            if (swapColors) {
                DrawUtil.writeBits(248, 1, 1);
            } else {
                DrawUtil.writeBits(248, 1, 0);
            }
        } else {
            DrawUtil.writeBits(50, 1, firstPair);
            for (int i = 1; i < half; ++i) {
                int home;
                // The other slots are paired around the circle 1 to rounds: with 6 teams in round
                // 1, i = 1 pairs 3 and 4 and i = 2 pairs 5 and 1, while slot 0 meets 2.
                if ((home = rotation + (i << 1)) > rounds) home -= rounds;
                int away;
                if ((away = home + 1) > rounds) away -= rounds;
                int pair;
                // Past the last round, home goes in the low nibble; otherwise the variable home
                // goes in the high nibble.
                if (rounds < round) {
                    pair = home + (away << 4);
                } else {
                    pair = (home << 4) + away;
                }
                DrawUtil.writeBits(50 + i, 1, pair);
            }
        }

        // The first pair holds slot 0; its teams go to 0xCE and 0xCF and registers 16 and 17, and
        // the opponent of save byte 0 goes to 0xF7.
        int pair = DrawUtil.readBits(50, 1);
        byte home = DrawUtil.saveData[pair & 0xF];
        byte away = DrawUtil.saveData[pair >> 4 & 0xF];
        DrawUtil.writeBits(0xCE, 1, home);
        DrawUtil.writeBits(0xCF, 1, away);
        registers[16] = (short) home;
        registers[17] = (short) away;

        if (home == DrawUtil.saveData[0]) {
            DrawUtil.writeBits(0xF7, 1, away);
        } else {
            DrawUtil.writeBits(0xF7, 1, home);
        }

        // Round 0's pairs are saved at 65 for the last round.
        if (round == 0) copyBytes(50, 65, half);

        DrawUtil.writeBits(280, 1, DrawUtil.readBits(246, 1));
        DrawUtil.writeBits(281, 1, DrawUtil.readBits(247, 1));
        DrawUtil.writeBits(282, 1, DrawUtil.readBits(248, 1));
    }

    private static void copyBytes(int from, int to, int len) {
        // Copies forward, one byte at a time.
        for (int i = 0; i < len; ++i) {
            DrawUtil.writeBits(to + i, 1, DrawUtil.readBits(from + i, 1));
        }
    }

    /**
     * Play the league round: each pairing gets a score and the table is updated.
     */
    private void playLeagueRound() {
        int matches = DrawUtil.readBits(211, 1) >> 1;
        for (int match = 0; match < matches; ++match) {
            int pair;
            int home = (pair = DrawUtil.readBits(50 + match, 1)) & 0xF;
            int away = pair >> 4 & 0xF;
            // Skills are read from registers 70 + 7 × slot + 6.
            short team1Skill = registers[70 + home * 7 + 6];
            short team2Skill = registers[70 + away * 7 + 6];

            int homeGoals;
            int awayGoals;
            // The match with slot 0 uses the stored goals: byte 0xF9 for slot 0's side and 0xFA
            // for the other.
            if (home == 0) {
                homeGoals = DrawUtil.readBits(0xF9, 1);
                awayGoals = DrawUtil.readBits(0xFA, 1);
            } else if (away == 0) {
                homeGoals = DrawUtil.readBits(0xFA, 1);
                awayGoals = DrawUtil.readBits(0xF9, 1);
            } else if (DrawUtil.nextRandom() % (team1Skill + team2Skill) < team1Skill) {
                awayGoals = (homeGoals = DrawUtil.nextRandom() % 6) == 0 ? 0 : DrawUtil.nextRandom() % homeGoals;
            } else {
                homeGoals = (awayGoals = DrawUtil.nextRandom() % 6) == 0 ? 0 : DrawUtil.nextRandom() % awayGoals;
            }
            // Packed home low and away high at 60 + match.
            DrawUtil.writeBits(60 + match, 1, homeGoals + (awayGoals << 4));

            int homePoints;
            int awayPoints;
            // A win gives 3 points and a draw 1; byte 20 + slot counts wins, 30 + slot draws, 40 +
            // slot losses, and 10 + slot holds the points.
            if (homeGoals == awayGoals) {
                homePoints = 1;
                awayPoints = 1;
                DrawUtil.writeBits(30 + home, 1, DrawUtil.readBits(30 + home, 1) + 1);
                DrawUtil.writeBits(30 + away, 1, DrawUtil.readBits(30 + away, 1) + 1);
            } else if (homeGoals > awayGoals) {
                homePoints = 3;
                awayPoints = 0;
                DrawUtil.writeBits(20 + home, 1, DrawUtil.readBits(20 + home, 1) + 1);
                DrawUtil.writeBits(40 + away, 1, DrawUtil.readBits(40 + away, 1) + 1);
            } else {
                homePoints = 0;
                awayPoints = 3;
                DrawUtil.writeBits(40 + home, 1, DrawUtil.readBits(40 + home, 1) + 1);
                DrawUtil.writeBits(20 + away, 1, DrawUtil.readBits(20 + away, 1) + 1);
            }
            DrawUtil.writeBits(10 + home, 1, DrawUtil.saveData[10 + home] + homePoints);
            DrawUtil.writeBits(10 + away, 1, DrawUtil.saveData[10 + away] + awayPoints);
        }
    }

    /**
     * Set up the pairings of a knockout stage; stage 1 also draws the sixteen teams.
     */
    private void setupCupStage(int stage) {
        int playerTeam = DrawUtil.readBits(246, 1);
        int filled = 0;
        // 255 means the player's team isn't in this stage.
        int playerPair = 255;
        int pairSlot = 0;
        byte[] stageStart = {0, 86, 94, 98, 100};

        // Stage 1 puts the player's team from byte 246 in a random slot of 16; the other slots get
        // distinct random team ids other than the player's, teams 16 and up only when their byte
        // at 215 + team - 16 is 1, saved at 70 to 85.
        if (stage == 1) {
            byte[] cupTeams = new byte[16];
            int playerSlot = DrawUtil.nextRandom() & 0xF;
            cupTeams[playerSlot] = (byte) playerTeam;
            DrawUtil.writeBits(70 + playerSlot, 1, cupTeams[playerSlot]);
            DrawUtil.writeBits(0xDF, 1, 0xFF);
            do {
                if (filled == playerSlot) {
                    ++filled;
                } else {
                    cupTeams[filled] = (byte) (DrawUtil.nextRandom() % 20);
                    int j;
                    for (j = 0; j < filled && cupTeams[filled] != cupTeams[j]; ++j) {
                    }
                    if (j == filled && cupTeams[j] != playerTeam
                            && (cupTeams[filled] < 16 || cupTeams[filled] >= 16
                            && DrawUtil.readBits(215 + (cupTeams[filled] - 16), 1) == 1)) {
                        DrawUtil.writeBits(70 + filled, 1, cupTeams[filled]);
                        ++filled;
                    }
                }
            } while (filled < 16);
            playerPair = playerSlot >> 1;
            // Stage 1 pairs neighbouring slots: slots 4 and 5 pack as 4 + 0x50 = 0x54 at 86 + 2.
            for (int team = 0; team < 16; team += 2) {
                DrawUtil.writeBits(86 + pairSlot, 1, team + (team + 1 << 4));
                ++pairSlot;
            }
        } else {
            // winners of the previous stage are paired in order
            int pair = -1;
            // 32 >> stage winners are paired in order: stage 2 reads the 8 stage-1 results and
            // writes 4 pairs from 94.
            int teams = 32 >> stage;
            for (int i = 0; i < teams; ++i) {
                int winner = findWinner(stageStart[stage - 1], i);
                if (DrawUtil.readBits(70 + winner, 1) == playerTeam) {
                    playerPair = i >> 1;
                }
                if ((i & 1) == 0) {
                    pair = winner;
                } else {
                    pair += winner << 4;
                    DrawUtil.writeBits(stageStart[stage] + (i >> 1), 1, pair);
                }
            }
        }

        // Only a player still in the cup gets match data: 0xDF the match index, 248 = 0 when at
        // home, 206 and 207 the teams, 247 the opponent, and 0xF6 to 0xF8 copied to 0x11B to 0x11D
        // for command 20.
        if (playerPair != 255) {
            DrawUtil.writeBits(0xDF, 1, playerPair);
            int pair = DrawUtil.readBits(stageStart[stage] + playerPair, 1);
            int home = DrawUtil.readBits(70 + (pair & 0xF), 1);
            int away = DrawUtil.readBits(70 + (pair >> 4 & 0xF), 1);
            DrawUtil.writeBits(248, 1, home == playerTeam ? 0 : 1);
            DrawUtil.writeBits(206, 1, home);
            DrawUtil.writeBits(207, 1, away);
            registers[16] = (short) home;
            registers[17] = (short) away;
            if (home == playerTeam) {
                DrawUtil.writeBits(247, 1, away);
            } else {
                DrawUtil.writeBits(247, 1, home);
            }
            DrawUtil.writeBits(0x11B, 1, DrawUtil.readBits(0xF6, 1));
            DrawUtil.writeBits(0x11C, 1, DrawUtil.readBits(0xF7, 1));
            DrawUtil.writeBits(0x11D, 1, DrawUtil.readBits(0xF8, 1));
        }

        DrawUtil.saveRecords();
    }

    /** Return the team slot that won the given match, judged by its stored score. */
    private static int findWinner(int roundStart, int match) {
        // Scores are read from 101 + match whatever the stage, where command 10 and playCupStage
        // write the current stage; a tie goes to the away slot. Pair 0x54 with score 0x12 returns
        // slot 4.
        int pair = DrawUtil.readBits(roundStart + match, 1);
        int score;
        if (((score = DrawUtil.readBits(101 + match, 1)) & 0xF) > (score >> 4 & 0xF)) {
            return pair & 0xF;
        }
        return pair >> 4 & 0xF;
    }

    /**
     * Give a random result to every match of the stage except the player's.
     */
    private void playCupStage(int stage, int playerMatch) {
        byte[] stageStart = {0, 86, 94, 98, 100};
        // Stage 1 has 8 matches and stage 4 one.
        int matches = 16 >> stage;
        for (int match = 0; match < matches; ++match) {
            // The player's match is left for command 10 to score.
            if (match != playerMatch) {
                int pair = DrawUtil.readBits(stageStart[stage] + match, 1);
                int home = DrawUtil.readBits(70 + (pair & 0xF), 1);
                int away = DrawUtil.readBits(70 + (pair >> 4 & 0xF), 1);
                // Skills are read from registers 70 + 7 × team + 6, by team id here.
                short homeSkill = registers[70 + home * 7 + 6];
                short awaySkill = registers[70 + away * 7 + 6];
                int homeGoals;
                int awayGoals;
                if (DrawUtil.nextRandom() % (homeSkill + awaySkill) < homeSkill) {
                    homeGoals = DrawUtil.nextRandom() % 5 + 1;
                    awayGoals = DrawUtil.nextRandom() % homeGoals;
                } else {
                    awayGoals = DrawUtil.nextRandom() % 5 + 1;
                    homeGoals = DrawUtil.nextRandom() % awayGoals;
                }
                // Packed home low and away high at 101 + match, where findWinner reads it.
                DrawUtil.writeBits(101 + match, 1, homeGoals + (awayGoals << 4));
            }
        }
    }

    /** Store the player's current league position in register 22. */
    private void computeLeaguePosition() {
        int teamCount = DrawUtil.readBits(211, 1);
        // Slot 0 is the player's team; another slot counts as ahead with more points, or with
        // equal points and more wins at 20, or else more draws at 30. Two teams with more points
        // and one tied with more wins give position 4.
        int playerPoints = DrawUtil.readBits(10, 1);
        int ahead = 0;
        for (int i = 1; i < teamCount; ++i) {
            if (DrawUtil.saveData[10 + i] > playerPoints) {
                ++ahead;
            } else if (DrawUtil.saveData[10 + i] == playerPoints) {
                if (DrawUtil.saveData[20 + i] > DrawUtil.readBits(20, 1)) {
                    ++ahead;
                } else if (DrawUtil.saveData[30 + i] > DrawUtil.readBits(30, 1)) {
                    ++ahead;
                }
            }
        }
        registers[22] = (short) (ahead + 1);
    }

    /** Insert a value into the ascending saved list between two indices, dropping the last entry. */
    private static void insertSorted(int first, int last, short value) {
        // The value goes before the first larger entry, and later entries shift down, dropping the
        // last: inserting 4 into 2, 5, 9 gives 2, 4, 5. A value no smaller than every entry is not
        // stored, and equal values go after existing ones.
        for (int i = first; i <= last; ++i) {
            if (value < DrawUtil.readBits(i, 1)) {
                for (int j = last; j > i; --j) {
                    DrawUtil.writeBits(j, 1, DrawUtil.readBits(j - 1, 1));
                }
                DrawUtil.writeBits(i, 1, value);
                return;
            }
        }
    }
}
