package com.quavara.king;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator in this JVM. The MIDlet is first started as a user starts it,
 * which ends at the licence check; then the game is begun behind that check by this class's own
 * call: the startup stage and licence fields are put where a passed check leaves them, and the
 * MIDlet's initGame and startGame run as the startup canvas runs them.
 */
final class Game {
    static boolean plainStartEnded;
    static GameMIDlet midlet;
    private static boolean booted;
    private static DisplayAccess display;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() throws Exception {
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--logCallLocation", "false",
                "--resizableDevice", "240", "320", GameMIDlet.class.getName()});
        plainStartEnded = !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        String[] images = new String[20];
        for (int i = 0; i < images.length; i++) {
            images[i] = "" + (1000 + i);
        }
        set("midlet", midlet);
        set("keyImages", images);
        set("splashElapsed", Long.valueOf(2048));
        set("licenseCheck3", Long.valueOf(hash(images[3]) - 2048L));
        set("licenseCheck16", Integer.valueOf(hash(images[16]) - 2048));
        set("licenseCheck17", Long.valueOf(hash(images[17]) - 2048L));
        set("startupStage", Integer.valueOf(1));
        midlet.initGame();
        midlet.startGame();
        // Showing the play canvas hides the startup canvas, whose hideNotify moves the stage to 2.
        set("startupStage", Integer.valueOf(2));
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof GameCanvas;
            }
        }, 5000);
    }

    private static int hash(String text) throws Exception {
        return ((Integer) call("hashString", text)).intValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(final String name, final int value, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt(name) == value;
            }
        }, millis);
    }

    static void waitState(final Sprite sprite, final int state, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return sprite.state == state;
            }
        }, millis);
    }

    /** Waits for a live bullet of the given type and returns it. */
    static Bullet waitShot(final int type) throws Exception {
        final Bullet[] bullets = (Bullet[]) get("bullets");
        final Bullet[] shot = new Bullet[1];
        waitFor(new Condition() {
            public boolean holds() {
                for (int i = 0; i < bullets.length; i++) {
                    if (bullets[i].state != -1 && bullets[i].type == type) {
                        shot[0] = bullets[i];
                    }
                }
                return shot[0] != null;
            }
        }, 4000);
        return shot[0];
    }

    /** Holds a direction key, about steps frames at first and then a frame at a time, until done. */
    static void walk(int key, int steps, Condition until) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("walk timed out");
            }
            hold(key, Math.max(100, steps * 40));
            steps = 1;
        }
    }

    static void walkRightTo(final int x) throws Exception {
        walk(-4, (x - GameCanvas.player.x) / 4, new Condition() {
            public boolean holds() {
                return GameCanvas.player.x >= x;
            }
        });
    }

    /** Presses and releases a key through the emulator, as a real key would arrive. */
    static void press(int key) throws Exception {
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    static void hold(int key, long millis) throws Exception {
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
    }

    /** The screen as the canvas paints it. */
    static int pixel(int x, int y) {
        Image img = Image.createImage(240, 320);
        display.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Boots through the splash, logo and sound prompt (music on) and the title to the menu. */
    static void toMenu() throws Exception {
        start();
        if (!booted) {
            booted = true;
            waitFor("scene", 10, 20000);
            press(-5);
            waitFor("scene", 2, 2000);
            press(-5);
            waitFor("scene", 3, 2000);
        }
        call("setScene", Integer.valueOf(3), Integer.valueOf(-1), Integer.valueOf(-1));
    }

    static void clearSave() {
        try {
            RecordStore.deleteRecordStore("King");
        } catch (Exception e) {
            // no save yet
        }
    }

    static Enemy[] enemies() throws Exception {
        return (Enemy[]) get("enemies");
    }

    static void waitLoaded() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameLoader.loadDone == 2;
            }
        }, 10000);
    }

    /**
     * Loads a stage through the loading screen, as a new game does, and starts play. No key is
     * pending, as after the sound prompt, so that the loading screen waits for the key.
     */
    static void play(int stage) throws Exception {
        start();
        set("keyAction", Integer.valueOf(-1));
        set("stage", Byte.valueOf((byte) stage));
        set("loadMode", Byte.valueOf((byte) 0));
        call("setScene", Integer.valueOf(4), Integer.valueOf(0), Integer.valueOf(-1));
        startPlay();
    }

    /** Once loaded, a key starts the stage; its intro, if any, is skipped with the soft key. */
    static void startPlay() throws Exception {
        waitLoaded();
        press(-5);
        if (getInt("gameState") == 10) {
            press(-7);
        }
        waitFor("gameState", 1, 10000);
    }
}
