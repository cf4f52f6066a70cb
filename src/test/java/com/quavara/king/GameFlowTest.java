package com.quavara.king;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameFlowTest {
    private static void openMenu(int item) throws Exception {
        Game.start();
        Game.call("setScene", Integer.valueOf(3), Integer.valueOf(-1), Integer.valueOf(-1));
        Game.set("menuCursor", Integer.valueOf(item));
        Game.waitFor("menuState", -1, 2000);
    }

    private static void writeSave(int stage, int hp, int heat, long timestamp) throws Exception {
        Game.clearSave();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(stage);
        out.writeInt(hp);
        out.writeInt(heat);
        out.writeLong(timestamp);
        RecordStore store = RecordStore.openRecordStore("King", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    private static DataInputStream readSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("King", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void whileHeld(final int key, String name, int value) throws Exception {
        Thread holder = new Thread() {
            public void run() {
                try {
                    Game.hold(key, 400);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        holder.start();
        try {
            Game.waitFor(name, value, 1000);
        } finally {
            holder.join();
        }
    }

    @Test
    public void newGameRunsCreditsLoadingAndIntro() throws Exception {
        Game.clearSave();
        openMenu(0);
        Game.press(-5);
        assertEquals(9, Game.getInt("gameState"));
        Game.waitFor("fadeAlpha", -1, 5000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("sceneCounter") < 0;
            }
        }, 2000);
        whileHeld(-2, "scrollSpeed", 3);
        whileHeld(-1, "scrollSpeed", -3);
        whileHeld(-5, "scrollSpeed", 0);
        Game.waitFor("scrollSpeed", 1, 1000);
        Game.set("stage", Byte.valueOf((byte) 5));
        Game.press(-7);
        assertEquals(0, Game.getInt("gameState"));
        assertEquals(0, Game.getInt("stage"));
        assertEquals(0, Game.getInt("loadMode"));
        int tip = Game.getInt("tipIndex");
        assertTrue(tip >= 0 && tip < GameConfig.tipTexts.length - 1);
        int bar = 0;
        while (GameLoader.loadDone != 2) {
            bar = Math.max(bar, Game.getInt("sceneCounter"));
            Thread.sleep(5);
        }
        assertTrue(bar > 0 && bar <= 230);
        assertEquals(240, Game.getInt("sceneCounter"));
        Game.press(-5);
        assertEquals(10, Game.getInt("gameState"));
        Game.press(-7);
        Game.waitFor("gameState", 1, 8000);
    }

    @Test
    public void newGameWithASaveAsksFirst() throws Exception {
        writeSave(3, 50, 20, 0);
        openMenu(0);
        Game.press(-5);
        assertEquals(7, Game.getInt("menuState"));
        Game.press(-5);
        assertEquals(-1, Game.getInt("menuState"));
        assertEquals(3, Game.getInt("scene"));
        Game.press(-5);
        Game.press(-1);
        Game.press(-5);
        assertEquals(4, Game.getInt("scene"));
        assertEquals(9, Game.getInt("gameState"));
    }

    @Test
    public void continueLoadsTheSavedStageAndStats() throws Exception {
        writeSave(2, 37, 44, 1234567L);
        openMenu(1);
        Game.press(-5);
        assertEquals(4, Game.getInt("loadMode"));
        Game.waitLoaded();
        assertEquals(2, GameCanvas.stage);
        assertEquals(37, GameCanvas.player.hp);
        assertEquals(44, GameCanvas.player.heat);
        assertEquals(1234567L, GameCanvas.player.timestamp);
        Game.press(-5);
        Game.waitFor("gameState", 1, 2000);
    }

    @Test
    public void everyLevelLoadWritesTheSave() throws Exception {
        Game.clearSave();
        Game.play(3);
        DataInputStream in = readSave();
        assertEquals(3, in.readByte());
        assertEquals(GameConfig.thresholdValues[0], in.readInt());
        assertEquals(GameConfig.thresholdValues[1], in.readInt());
        assertEquals(GameCanvas.player.timestamp, in.readLong());
        GameCanvas.player.hp = 42;
        GameCanvas.player.heat = 17;
        GameCanvas.player.timestamp = 99;
        Game.set("stage", Byte.valueOf((byte) 5));
        Game.set("loadMode", Byte.valueOf((byte) 1));
        Game.call("setScene", Integer.valueOf(4), Integer.valueOf(0), Integer.valueOf(-1));
        Game.waitLoaded();
        in = readSave();
        assertEquals(5, in.readByte());
        assertEquals(42, in.readInt());
        assertEquals(17, in.readInt());
        assertEquals(99L, in.readLong());
        Game.press(-5);
        Game.waitFor("gameState", 1, 2000);
    }

    @Test
    public void pauseMenuResumesOpensPanelsAndQuits() throws Exception {
        Game.play(1);
        Game.press(-7);
        assertEquals(2, Game.getInt("gameState"));
        Game.press(-5);
        assertEquals(1, Game.getInt("gameState"));
        Game.press(-7);
        Game.press(-2);
        Game.press(-5);
        assertEquals(1, Game.getInt("pauseState"));
        Game.press(-7);
        assertEquals(-1, Game.getInt("pauseState"));
        Game.press(-2);
        Game.press(-5);
        assertEquals(2, Game.getInt("pauseState"));
        Game.press(-7);
        Game.press(-2);
        Game.press(-5);
        assertEquals(0, Game.getInt("gameState"));
        assertEquals(2, Game.getInt("loadMode"));
        Game.waitLoaded();
        Game.press(-5);
        Game.waitFor("scene", 3, 2000);
        assertEquals(-1, Game.getInt("menuState"));
    }
}
