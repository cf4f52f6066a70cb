package com.quavara.king;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: startApp shows the startup canvas, which checks the licence block. Once its splash
 * has run, that canvas calls initGame and startGame, which bring up the play canvas.
 */
public final class GameMIDlet extends MIDlet {
    public static Display display;
    public static GameMIDlet instance;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected final void startApp() {
        if (canvas == null) {
            new GameCanvas(this).startThread();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        notifyDestroyed();
    }

    public final void initGame() {
        canvas = new GameCanvas();
    }

    public final void startGame() {
        display.setCurrent(canvas);
        canvas.startThread();
    }
}
