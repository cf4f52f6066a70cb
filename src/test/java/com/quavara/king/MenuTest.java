/*
 * Drives the main menu by returning to it with Game.toMenu, writing named state values such as the
 * cursor, and injecting key codes with Game.press, then checking menu state, sound and vibration
 * settings, music players and the MIDlet's life. openItem is the shared entry that places the
 * cursor and presses -5 to open an item. Most checks wait on timeouts, because the highlight slide
 * and scene changes finish over several frames rather than within the key press.
 */
package com.quavara.king;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * After this, menuState equals item for items 1 to 4, as the tests below assert. Selecting
     * item 5 instead ends the MIDlet.
     */
    private static void openItem(int item) throws Exception {
        Game.toMenu();
        Game.set("menuCursor", Integer.valueOf(item));
        Game.set("sceneCounter", Integer.valueOf(0));
        Game.press(-5);
    }

    @Test
    public void menuWrapsSlidesToItsRowAndItemFiveExits() throws Exception {
        Game.toMenu();
        Game.set("menuCursor", Integer.valueOf(0));
        // Starting the highlight at 164 makes the slide target checkable: after wrapping to cursor
        // 5 it must settle at 164 + 5 * 22 = 274.
        Game.set("highlightY", Integer.valueOf(164));
        Game.press(-1);
        assertEquals(5, Game.getInt("menuCursor"));
        // menuState 6 marks the slide in progress. Each later press first waits for it to return
        // to -1.
        assertEquals(6, Game.getInt("menuState"));
        Game.waitFor("menuState", -1, 3000);
        assertEquals(164 + 5 * 22, Game.getInt("highlightY"));
        // -2 from cursor 5 wraps the other way, back to 0.
        Game.press(-2);
        assertEquals(0, Game.getInt("menuCursor"));
        Game.waitFor("menuState", -1, 3000);
        // Back to item 5, whose selection ends the MIDlet; the condition waits until MIDletBridge
        // has no context for it.
        Game.press(-1);
        Game.waitFor("menuState", -1, 3000);
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Game.midlet) == null;
            }
        }, 3000);
    }

    @Test
    public void optionsSetVolumeAndVibration() throws Exception {
        openItem(2);
        assertEquals(2, Game.getInt("menuState"));
        // From volume 1, one -3 press reaches 0, which also turns music off and closes the player.
        // -4 from 0 starts it again.
        GameCanvas.soundVolume = 1;
        Game.press(-3);
        assertEquals(0, GameCanvas.soundVolume);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        assertEquals(Player.CLOSED, GameLoader.musicPlayer.getState());
        Game.press(-4);
        assertEquals(1, GameCanvas.soundVolume);
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        assertEquals(Player.STARTED, GameLoader.musicPlayer.getState());
        // Twelve raises from 1 would pass 10, so the check proves the volume stops at 10.
        for (int i = 0; i < 12; i++) {
            Game.press(-4);
        }
        assertEquals(10, GameCanvas.soundVolume);
        boolean vibrate = GameCanvas.vibrateOn;
        // -2 then -5 flips vibration, compared against the value read before. -7 closes the panel
        // back to menuState -1.
        Game.press(-2);
        Game.press(-5);
        assertEquals(!vibrate, GameCanvas.vibrateOn);
        Game.press(-7);
        assertEquals(-1, Game.getInt("menuState"));
    }

    @Test
    public void helpAboutAndContinueWithoutSaveOpenPanels() throws Exception {
        // Clearing the save makes item 1 open a panel like items 3 and 4 instead of loading a
        // game.
        Game.clearSave();
        int[] items = {3, 4, 1};
        for (int i = 0; i < items.length; i++) {
            openItem(items[i]);
            assertEquals(items[i], Game.getInt("menuState"));
            Game.press(-7);
            assertEquals(-1, Game.getInt("menuState"));
        }
    }

    @Test
    public void interruptionPausesAndResumes() throws Exception {
        openItem(3);
        final GameCanvas canvas = (GameCanvas) GameMIDlet.display.getCurrent();
        // Showing a Form in place of the canvas must move it to scene 6. Showing the canvas again
        // must bring back scene 3 with the help panel still open.
        GameMIDlet.display.setCurrent(new Form("call"));
        Game.waitFor("scene", 6, 3000);
        GameMIDlet.display.setCurrent(canvas);
        Game.waitFor("scene", 3, 3000);
        assertEquals(3, Game.getInt("menuState"));
    }

    @Test
    public void menuPlaysTheMenuTuneOnceAndPlayLoopsItsOwn() throws Exception {
        Game.toMenu();
        assertEquals(Boolean.TRUE, Game.get("musicOn"));
        assertEquals(Player.STARTED, GameLoader.musicPlayer.getState());
        // The menu's player is kept so the next check can prove that starting play installs a
        // different, started player.
        Player menuTune = GameLoader.musicPlayer;
        Game.play(0);
        assertNotSame(menuTune, GameLoader.musicPlayer);
        assertEquals(Player.STARTED, GameLoader.musicPlayer.getState());
    }
}
