package com.quavara.king;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BootTest {
    @Test
    public void plainStartEndsAtTheLicenceCheck() throws Exception {
        Game.start();
        assertTrue(Game.plainStartEnded);
    }

    @Test
    public void bootScreensLeadToTheMenu() throws Exception {
        Game.start();
        String seen = "";
        long end = System.currentTimeMillis() + 20000;
        while (Game.getInt("scene") != 10 && System.currentTimeMillis() < end) {
            String scene = "" + Game.getInt("scene");
            if (!seen.endsWith(scene)) {
                seen += scene;
            }
            Thread.sleep(10);
        }
        assertEquals("071", seen);
        assertNotNull(GameLoader.menuImages[5]);
        Game.press(-2);
        Game.press(-5);
        Game.waitFor("scene", 2, 2000);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        Game.press(-3);
        Game.waitFor("scene", 3, 2000);
        assertEquals(-1, Game.getInt("menuState"));
        // The title's hint and the logo animation share their frame state; the hint's raised
        // frame (-2) must not reach the animation's table.
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 6; i++) {
            ScreenRenderer.drawBlinkingHint(g);
            ScreenRenderer.drawFrame(g, 0);
        }
    }
}
