package com.quavara.king;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class LoaderRulesTest {
    private static boolean collide(int[] a, int[] b) {
        return GameLoader.rectsCollide(a, b);
    }

    private static void runLoader(int mode) throws Exception {
        Field f = GameLoader.class.getDeclaredField("loadMode");
        f.setAccessible(true);
        f.set(null, Byte.valueOf((byte) mode));
        new GameLoader().run();
    }

    @Test
    public void rectsCollideEdgesSizesAndContainment() {
        int[] a = {0, 0, 10, 10};
        assertFalse(collide(a, new int[] {10, 0, 5, 5}));
        assertFalse(collide(new int[] {10, 0, 5, 5}, a));
        assertFalse(collide(a, new int[] {0, 10, 10, 10}));
        assertFalse(collide(new int[] {-5, -5, 5, 5}, a));
        assertTrue(collide(a, new int[] {9, 9, 5, 5}));
        assertTrue(collide(new int[] {-4, -4, 5, 5}, a));
        int[] big = {0, 0, 100, 100};
        int[] small = {10, 10, 5, 5};
        assertTrue(collide(big, small));
        assertTrue(collide(small, big));
        assertTrue(collide(new int[] {0, 0, 10, 10}, new int[] {0, 0, 10, 10}));
        int[] point = {5, 5, 0, 0};
        assertTrue(collide(point, a));
        assertTrue(collide(a, point));
        int[] corner = {0, 0, 0, 0};
        assertTrue(collide(corner, a));
        assertFalse(collide(a, corner));
        assertFalse(collide(corner, new int[] {0, 0, 0, 0}));
        assertTrue(collide(new int[] {0, 0}, a));
    }

    @Test
    public void splitPipeKeepsInnerEmptyFieldsAndDropsTheLast() {
        assertArrayEquals(new String[] {"a", "", "b"}, GameLoader.splitPipe("a||b|"));
        assertArrayEquals(new String[] {"a", "b", "c"}, GameLoader.splitPipe("a|b|c"));
        assertArrayEquals(new String[] {"abc"}, GameLoader.splitPipe("abc"));
        assertArrayEquals(new String[] {""}, GameLoader.splitPipe("|"));
        assertEquals(0, GameLoader.splitPipe("").length);
    }

    @Test
    public void distanceIsTheFlooredRoot() {
        assertEquals(5, GameLoader.distance(3, 4));
        assertEquals(5, GameLoader.distance(-3, -4));
        assertEquals(1, GameLoader.distance(1, 1));
        assertEquals(3, GameLoader.distance(2, 3));
        assertEquals(0, GameLoader.distance(0, 0));
        assertEquals(1414, GameLoader.distance(1000, 1000));
        assertEquals(2047, GameLoader.distance(0, 2047));
    }

    @Test
    public void missingSceneFileLeavesLoadUnfinished() throws Exception {
        Game.set("startupStage", Integer.valueOf(1));
        // A new load is unfinished from the moment it starts, not only once its thread runs.
        GameLoader.loadDone = 1;
        new GameLoader().startLoading((byte) 5);
        assertEquals(0, GameLoader.loadDone);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return GameLoader.loadDone == 1;
            }
        }, 2000);
        GameLoader.sceneInfo = null;
        GameLoader.loadDone = 1;
        GameCanvas.stage = 22;
        runLoader(0);
        assertEquals(0, GameLoader.loadDone);
        assertNull(GameLoader.sceneInfo);
    }

    @Test
    public void saveRecordComesBackThroughLoadModeFour() throws Exception {
        Game.start();
        Game.clearSave();
        GameCanvas.stage = 7;
        GameCanvas.player.hp = 61;
        GameCanvas.player.heat = 23;
        GameCanvas.player.timestamp = 5000000000L;
        SaveManager.save();
        GameCanvas.stage = 1;
        GameCanvas.player.hp = 1;
        GameCanvas.player.heat = 2;
        GameCanvas.player.timestamp = 3;
        runLoader(4);
        assertEquals(1, GameLoader.loadDone);
        assertEquals(7, GameCanvas.stage);
        assertEquals(61, GameCanvas.player.hp);
        assertEquals(23, GameCanvas.player.heat);
        assertEquals(5000000000L, GameCanvas.player.timestamp);
    }
}
