package com.quavara.king;

import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
    private static final Hero player = GameCanvas.player;

    private static void fireUntil(Game.Condition condition) throws Exception {
        Game.waitState(player, 0, 4000);
        Thread press = new Thread() {
            public void run() {
                try {
                    Game.press(-5);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        press.start();
        Game.waitFor(condition, 3000);
        press.join();
    }

    private static void reload(int key) throws Exception {
        Game.waitLoaded();
        Game.press(key);
    }

    /** Records each change of the sprites' states, as a string like " 0 3 0 4". */
    private static final class Recorder extends Thread {
        private final Sprite[] sprites;
        private final StringBuffer[] seen;
        private volatile boolean running = true;

        Recorder(Sprite[] sprites) {
            this.sprites = sprites;
            seen = new StringBuffer[sprites.length];
            for (int i = 0; i < sprites.length; i++) {
                seen[i] = new StringBuffer();
            }
            setDaemon(true);
            start();
        }

        public void run() {
            int[] last = new int[sprites.length];
            for (int i = 0; i < last.length; i++) {
                last[i] = Integer.MIN_VALUE;
            }
            boolean more = true;
            while (more) {
                more = running;
                for (int i = 0; i < sprites.length; i++) {
                    int state = sprites[i].state;
                    if (state != last[i]) {
                        seen[i].append(' ').append(state);
                        last[i] = state;
                    }
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        String stop(int i) throws InterruptedException {
            running = false;
            join();
            return seen[i].toString() + " ";
        }
    }

    private static void assertInOrder(String seen, int[] states) {
        int from = 0;
        for (int i = 0; i < states.length; i++) {
            int at = seen.indexOf(" " + states[i] + " ", from);
            assertTrue(seen, at >= 0);
            from = at + 1;
        }
    }

    @Test
    public void comboChainsAndAnEnemyChasesIsHurtKnockedDownAndDies() throws Exception {
        Game.play(16);
        final Enemy enemy = Game.enemies()[0];
        assertFalse(enemy.active);
        assertFalse(enemy.chasing);
        int fullHp = Game.pixel(110, 9);
        player.hp = 10;
        assertTrue(Game.pixel(110, 9) != fullHp);
        player.hp = 100;
        int bossBar = Game.pixel(200, 9);
        Game.set("lastHitEnemy", Byte.valueOf((byte) 5));
        Recorder recorder = new Recorder(new Sprite[] {player, enemy});
        Game.walkRightTo(200);
        assertTrue(enemy.active);
        assertTrue(enemy.chasing);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Math.abs(enemy.x - player.x) <= 60;
            }
        }, 3000);
        boolean barShown = false;
        long end = System.currentTimeMillis() + 15000;
        while (enemy.state != -1) {
            assertTrue(System.currentTimeMillis() < end);
            if (enemy.state == 8 && !barShown) {
                assertEquals(0, Game.getInt("lastHitEnemy"));
                barShown = Game.pixel(200, 9) != bossBar;
            }
            if (player.state == 0 && enemy.isActive()) {
                Game.press(-5);
            } else {
                Thread.sleep(20);
            }
        }
        String playerStates = recorder.stop(0);
        String enemyStates = recorder.stop(1);
        assertInOrder(playerStates, new int[] {3, 4, 5, 6});
        assertInOrder(enemyStates, new int[] {1, 7, 8, 9, -1});
        assertTrue(barShown);
        assertFalse(enemy.active);
    }

    @Test
    public void enemyBlowsAndBulletsHurtAndKnockDownThePlayer() throws Exception {
        Game.play(2);
        Enemy[] enemies = Game.enemies();
        Enemy melee = enemies[0];
        final Enemy ranged = enemies[1];
        ranged.aiMode = -1;
        Game.walkRightTo(140);
        Game.waitState(player, 7, 6000);
        assertEquals(100 - GameConfig.enemyData[3], player.hp);

        melee.aiMode = -1;
        Game.waitState(melee, 0, 2000);
        Game.waitState(player, 0, 2000);
        int hp = player.hp;
        ranged.aiMode = 2;
        Bullet shot = Game.waitShot(4);
        Game.waitState(player, 8, 3000);
        assertEquals(hp - GameConfig.bulletData[4 * 4 + 3], player.hp);
        assertEquals(-1, shot.state);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return player.state != 8 || player.y > 0;
            }
        }, 4000);
        assertTrue(player.y <= 0);
    }

    @Test
    public void gameOverRetriesTheStageWithFullStatsOrReturnsToTheMenu() throws Exception {
        Game.play(2);
        player.hp = 1;
        player.heat = 5;
        Game.walkRightTo(140);
        Game.waitFor("gameState", 4, 8000);
        assertEquals(0, player.hp);
        assertEquals(9, player.state);
        Game.waitFor("sceneCounter", 340, 2000);
        Game.press(-5);
        reload(-5);
        Game.waitFor("gameState", 1, 5000);
        assertEquals(2, GameCanvas.stage);
        assertEquals(GameConfig.thresholdValues[0], player.hp);
        assertEquals(GameConfig.thresholdValues[1], player.heat);
        assertEquals(30, player.x);

        player.hp = 0;
        player.setAction(8);
        Game.waitFor("gameState", 4, 3000);
        Game.waitFor("sceneCounter", 340, 2000);
        Game.press(-2);
        assertEquals(1, Game.getInt("menuCursor"));
        Game.press(-5);
        reload(-5);
        Game.waitFor("scene", 3, 3000);
        assertEquals(-1, Game.getInt("menuState"));
    }

    @Test
    public void enemyIsHurtByLightHitsKnockedDownByStunAndFreedAtZeroHp() throws Exception {
        short[] chances = (short[]) GameConfig.critChances.clone();
        for (int i = 0; i < chances.length; i++) {
            GameConfig.critChances[i] = 0;
        }
        try {
            Game.play(16);
            final Enemy enemy = Game.enemies()[0];
            enemy.x = player.x + 40;
            enemy.elevation = player.elevation;
            enemy.aiMode = -1;
            enemy.chasing = true;
            Recorder recorder = new Recorder(new Sprite[] {enemy});
            final int light = enemy.maxHp - GameConfig.attackHits[0][0];
            fireUntil(new Game.Condition() {
                public boolean holds() {
                    return enemy.hp == light;
                }
            });
            enemy.aiMode = -1;
            Game.waitState(enemy, 0, 2000);

            player.nextState = 6;
            fireUntil(new Game.Condition() {
                public boolean holds() {
                    return enemy.hp == light - GameConfig.attackHits[3][0];
                }
            });
            enemy.aiMode = -1;
            Game.waitState(enemy, 0, 2000);
            assertEquals(light - GameConfig.attackHits[3][0], enemy.hp);

            enemy.hp = GameConfig.attackHits[0][0];
            player.nextState = 3;
            fireUntil(new Game.Condition() {
                public boolean holds() {
                    return enemy.state == -1;
                }
            });
            assertFalse(enemy.active);
            assertFalse(enemy.chasing);
            assertEquals(" 0 7 0 8 0 8 9 -1 ", recorder.stop(0));
        } finally {
            System.arraycopy(chances, 0, GameConfig.critChances, 0, chances.length);
        }
    }

    @Test
    public void specialMovesStartExactlyAtTheirHeatThreshold() throws Exception {
        Game.play(2);
        int[] keys = {49, 51, 55};
        Recorder recorder = new Recorder(new Sprite[] {player});
        for (int i = 0; i < keys.length; i++) {
            int need = GameConfig.thresholdValues[2 + i];
            player.heat = need - 1;
            Game.press(keys[i]);
            Game.waitState(player, 0, 4000);
            assertEquals(need - 1, player.heat);
            player.heat = need;
            Game.press(keys[i]);
            Game.waitState(player, 0, 4000);
            assertEquals(0, player.heat);
        }
        assertEquals(" 0 11 0 12 0 13 0 ", recorder.stop(0));
    }

    @Test
    public void cameraStaysWithinTheWaveBounds() throws Exception {
        Game.play(2);
        Enemy enemy = Game.enemies()[0];
        enemy.aiMode = -1;
        enemy.chasing = true;
        Thread.sleep(100);
        GameCanvas.minCameraX = 40;
        GameCanvas.maxCameraX = 320;
        player.facing = 1;
        Game.waitFor("cameraX", 40, 1000);
        Thread.sleep(200);
        assertEquals(40, GameCanvas.cameraX);
        player.facing = 0;
        player.x = 300;
        Game.waitFor("cameraX", 80, 1000);
        Thread.sleep(200);
        assertEquals(80, GameCanvas.cameraX);
    }

    @Test
    public void releasingAKeyFallsBackToADirectionStillHeld() throws Exception {
        Game.play(2);
        Thread right = new Thread() {
            public void run() {
                try {
                    Game.hold(-4, 900);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        right.start();
        Thread.sleep(200);
        int elevation = player.elevation;
        Game.press(-1);
        assertEquals(22, Game.getInt("keyAction"));
        assertTrue(player.elevation < elevation);
        int x = player.x;
        Thread.sleep(200);
        assertTrue(player.x > x);
        right.join();
        Thread.sleep(100);
        assertEquals(-1, Game.getInt("keyAction"));
    }
}
