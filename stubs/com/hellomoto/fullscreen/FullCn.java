package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Motorola's full-screen canvas, which no registry serves: a plain MIDP Canvas whose
 * key presses and releases reach KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas {
    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
