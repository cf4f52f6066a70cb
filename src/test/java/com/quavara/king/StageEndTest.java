/*
 * Covers how stages end: story pages triggered by walking, exits to the next stage, wave locks
 * that block exits while enemies chase, boss deaths and their finishes, and the result screen that
 * loads the next stage. Helpers clear enemies and count live props. Others hold a key until a
 * condition holds, kill an enemy by repeatedly placing the player beside it and firing, and push a
 * stage past its intro. Tests watch the named gameState and playState values change and wait with
 * timeouts, since each transition spans several frames.
 */
package com.quavara.king;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest {
    /**
     * Marks every enemy slot free and clears both flags, so exits and wave checks see no
     * opponents.
     */
    private static void freeEnemies() throws Exception {
        Enemy[] enemies = Game.enemies();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].state = -1;
            enemies[i].active = false;
            enemies[i].chasing = false;
        }
    }

    /**
     * Counts prop slots whose state isn't -1; boss finishes are checked by how many this rises.
     */
    private static int liveProps() throws Exception {
        SpriteAnimator[] props = (SpriteAnimator[]) Game.get("props");
        int n = 0;
        for (int i = 0; i < props.length; i++) {
            if (props[i].state != -1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Passes once the enemy both chases and reports itself active.
     */
    private static void waitChasing(final Enemy e) throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return e.chasing && e.isActive();
            }
        }, 3000);
    }

    /**
     * hp 1 lets one landed hit kill. Each of up to eight tries waits for the idle player and
     * refills its hp to 100. It then puts the player 25 units left of the enemy at its elevation,
     * facing 0. The final check fails if no try landed.
     */
    private static void killWithFire(Enemy e) throws Exception {
        e.hp = 1;
        Hero player = GameCanvas.player;
        for (int i = 0; i < 8 && e.hp > 0; i++) {
            Game.waitFor(new Game.Condition() {
                public boolean holds() {
                    return GameCanvas.player.state == 0;
                }
            }, 3000);
            player.hp = 100;
            player.elevation = e.elevation;
            player.x = e.x - 25;
            player.facing = 0;
            Game.press(-5);
        }
        assertEquals(0, e.hp);
    }

    /**
     * Holds in 200 ms bursts, at most 20 (four seconds), checking before each one. The last assert
     * fails the test if the condition never came true.
     */
    private static void holdUntil(int key, Game.Condition done) throws Exception {
        for (int i = 0; i < 20 && !done.holds(); i++) {
            Game.hold(key, 200);
        }
        assertTrue(done.holds());
    }

    /**
     * Either value counts as a started story, so callers can stop holding once the story begins.
     */
    private static Game.Condition storyStarted() {
        return new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("playState") == 6 || Game.getInt("playState") == 2;
            }
        };
    }

    private static Game.Condition loading() {
        return new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("gameState") == 0;
            }
        };
    }

    /**
     * Loads the stage through setScene(4, 0, -1) with loadMode 0, then opens the intro with -5
     * (gameState 10) and leaves with -7. fadeAlpha is forced to 250 and then 5 so states 11 and 1
     * arrive within the two-second waits.
     */
    private static void playPastIntro(int stage) throws Exception {
        Game.set("stage", Byte.valueOf((byte) stage));
        Game.set("loadMode", Byte.valueOf((byte) 0));
        Game.call("setScene", Integer.valueOf(4), Integer.valueOf(0), Integer.valueOf(-1));
        Game.waitLoaded();
        Game.press(-5);
        Game.waitFor("gameState", 10, 2000);
        Game.press(-7);
        Game.set("fadeAlpha", Integer.valueOf(250));
        Game.waitFor("gameState", 11, 2000);
        Game.set("fadeAlpha", Integer.valueOf(5));
        Game.waitFor("gameState", 1, 2000);
    }

    /**
     * Expects the result in gameState 12, then 8, then an idle player. One -5 must start loading
     * the next stage with loadMode 1 before play starts again.
     */
    private static void waitResultAndGoOn(int next) throws Exception {
        Game.waitFor("gameState", 12, 10000);
        Game.waitFor("gameState", 8, 5000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return GameCanvas.player.state == 0;
            }
        }, 5000);
        Game.press(-5);
        assertEquals(0, Game.getInt("gameState"));
        assertEquals(next, GameCanvas.stage);
        assertEquals(1, Game.getInt("loadMode"));
        Game.startPlay();
    }

    @Test
    public void storyWalksOnShowsPagesAndEnds() throws Exception {
        // Holding -4 on stage 1 starts the story. The player is then at least 60 past the trigger
        // x, and page 0 is storyTexts[1][0] split on pipes. Two -5 presses step to page 1 and then
        // close the story, recording storyIndex 1.
        Game.play(1);
        holdUntil(-4, storyStarted());
        Game.waitFor("playState", 2, 3000);
        assertTrue(GameCanvas.player.x >= GameConfig.storyTriggers[1][0] + 60);
        String[] page = (String[]) Game.get("storyText");
        assertArrayEquals(GameLoader.splitPipe(GameConfig.storyTexts[1][0]), page);
        Game.press(-5);
        assertEquals(1, Game.getInt("storyPage"));
        assertEquals(2, Game.getInt("playState"));
        Game.press(-5);
        assertEquals(-1, Game.getInt("playState"));
        assertEquals(1, Game.getInt("storyIndex"));

        // On stage 3 the guard waits unchasing. It switches to aiMode 5 during the story and
        // chases in aiMode 2 once the story closes.
        Game.play(3);
        final Enemy guard = Game.enemies()[0];
        assertFalse(guard.chasing);
        holdUntil(-4, storyStarted());
        Game.waitFor("playState", 2, 3000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return guard.aiMode == 5;
            }
        }, 1000);
        Game.press(-5);
        Game.press(-5);
        assertEquals(-1, Game.getInt("playState"));
        assertTrue(guard.chasing);
        assertEquals(2, guard.aiMode);
    }

    @Test
    public void exitLoadsTheNextStageKeepingHpAndHeat() throws Exception {
        // With enemies freed, walking off stage 2 from x 330 loads stage 3. hp 42 and heat 17
        // carry over, while x resets to 30.
        Game.play(2);
        freeEnemies();
        GameCanvas.player.hp = 42;
        GameCanvas.player.heat = 17;
        GameCanvas.player.x = 330;
        holdUntil(-4, loading());
        assertEquals(3, GameCanvas.stage);
        Game.startPlay();
        assertEquals(42, GameCanvas.player.hp);
        assertEquals(17, GameCanvas.player.heat);
        assertEquals(30, GameCanvas.player.x);
    }

    @Test
    public void stageEightWalksOffAfterItsLastWave() throws Exception {
        // Stage 8 with no enemies left and the player at 400 must reach the result and move on to
        // stage 9.
        Game.play(8);
        freeEnemies();
        GameCanvas.player.x = 400;
        waitResultAndGoOn(9);
    }

    @Test
    public void stageBossDeathGivesTheSlowFinishAndResult() throws Exception {
        // Killing the type 6 boss of stage 4 slows the frame period to 250 and zeroes the second
        // enemy's hp. At playState 5 the period returns to 40 and props have dropped.
        playPastIntro(4);
        Enemy boss = Game.enemies()[0];
        assertEquals(6, boss.type);
        GameCanvas.player.x = 300;
        waitChasing(boss);
        killWithFire(boss);
        assertEquals(6, GameCanvas.bossType);
        assertEquals(250, Game.getInt("framePeriod"));
        assertEquals(0, Game.enemies()[1].hp);
        Game.waitFor("playState", 5, 15000);
        assertEquals(40, Game.getInt("framePeriod"));
        assertTrue(liveProps() > 0);
        // Moving waitTicks to 190 shortens the wait before the result.
        Game.set("waitTicks", Long.valueOf(190));
        waitResultAndGoOn(5);
    }

    @Test
    public void finalBossBringsTheLastBossAndItsDeathTheEnding() throws Exception {
        // On stage 21, killing the type 16 boss brings the enemy at bossIndex, type 5, in aiMode 6
        // behind a storyTexts[0][0] story. After two presses it switches to aiMode 2.
        playPastIntro(21);
        Enemy first = Game.enemies()[0];
        assertEquals(16, first.type);
        GameCanvas.player.x = 280;
        waitChasing(first);
        killWithFire(first);
        Game.waitFor("playState", 3, 15000);
        assertEquals(16, GameCanvas.bossType);
        final Enemy last = Game.enemies()[Game.getInt("bossIndex")];
        assertEquals(5, last.type);
        assertEquals(6, last.aiMode);
        Game.waitFor("playState", 2, 5000);
        assertArrayEquals(GameLoader.splitPipe(GameConfig.storyTexts[0][0]), (String[]) Game.get("storyText"));
        Game.press(-5);
        Game.press(-5);
        assertEquals(-1, Game.getInt("playState"));
        assertEquals(2, last.aiMode);
        // Its death leads to gameState 5 with sceneCounter counting below 0. Setting it to -370
        // and holding -2 carries it to -400, and then -5 reloads with loadMode 2 and returns to
        // scene 3.
        killWithFire(last);
        assertEquals(5, GameCanvas.bossType);
        Game.waitFor("gameState", 5, 15000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("sceneCounter") < 0;
            }
        }, 2000);
        Game.set("sceneCounter", Integer.valueOf(-370));
        Game.hold(-2, 200);
        Game.waitFor("sceneCounter", -400, 2000);
        Game.press(-5);
        assertEquals(2, Game.getInt("loadMode"));
        Game.waitLoaded();
        Game.press(-5);
        Game.waitFor("scene", 3, 2000);
    }

    @Test
    public void exitStaysShutAndTheWaveLocksWhileEnemiesChase() throws Exception {
        // At x 150 on stage 2, two chasers start wave 1: the go sign hides, maxCameraX shrinks,
        // and the player stays 20 short of it.
        Game.play(2);
        int world = GameCanvas.maxCameraX;
        assertEquals(Boolean.TRUE, Game.get("showGoSign"));
        GameCanvas.player.x = 150;
        Game.waitFor("chasingCount", 2, 3000);
        assertEquals(1, Game.getInt("waveIndex"));
        assertTrue(GameCanvas.maxCameraX < world);
        assertEquals(Boolean.FALSE, Game.get("showGoSign"));
        Enemy[] enemies = Game.enemies();
        enemies[0].aiMode = -1;
        enemies[1].aiMode = -1;
        Game.hold(-4, 500);
        assertTrue(GameCanvas.player.x + 20 <= GameCanvas.maxCameraX);
        // Even with the camera limit restored, passing x 340 must not end the stage while enemies
        // remain. Once they are freed, holding -3 reaches loading and stage 3.
        GameCanvas.maxCameraX = world;
        GameCanvas.player.x = 330;
        holdUntil(-4, new Game.Condition() {
            public boolean holds() {
                return GameCanvas.player.x > 340;
            }
        });
        assertEquals(1, Game.getInt("gameState"));
        assertEquals(2, GameCanvas.stage);
        freeEnemies();
        holdUntil(-3, loading());
        assertEquals(3, GameCanvas.stage);
        Game.startPlay();
    }

    @Test
    public void bossFinishDependsOnBossStage() throws Exception {
        Game.play(1);
        Game.set("storyIndex", Integer.valueOf(1));
        freeEnemies();
        // Above the depth band, out of reach of every dropped prop.
        GameCanvas.player.elevation = -100;
        // bossType picks the finish after clearEnemies. Type 16 brings a chasing type 5 boss in
        // aiMode 6 and leaves the 4 props.
        GameCanvas.bossType = 16;
        GameCanvas.clearEnemies();
        Game.waitFor("playState", 3, 3000);
        assertEquals(4, liveProps());
        Enemy boss = Game.enemies()[Game.getInt("bossIndex")];
        assertEquals(5, boss.type);
        assertTrue(boss.chasing);
        assertEquals(6, boss.aiMode);

        boss.state = -1;
        boss.chasing = false;
        // Type 7 gives playState 5 with 15 more props. Type 5 gives playState 4 with a fade out
        // into gameState 5.
        GameCanvas.bossType = 7;
        GameCanvas.clearEnemies();
        Game.waitFor("playState", 5, 3000);
        // Each of the 15 rolls drops one prop.
        assertEquals(4 + 15, liveProps());
        assertEquals(40, Game.getInt("framePeriod"));

        GameCanvas.bossType = 5;
        GameCanvas.clearEnemies();
        Game.waitFor("playState", 4, 3000);
        assertEquals(Boolean.TRUE, Game.get("fadeOut"));
        Game.waitFor("gameState", 5, 5000);
        assertEquals(40, Game.getInt("framePeriod"));
    }
}
