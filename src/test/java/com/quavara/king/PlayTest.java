/*
 * Plays stages through Game.play and checks walking limits, the camera, special moves, grabbing
 * and throwing, breakable objects, props, traps, bullets and scenery effects. Helpers find live
 * objects in the sprite pools, where state -1 marks a free slot. They also walk the player to an
 * elevation and fire only once the player is back in state 0. The player reference is captured
 * once from GameCanvas.player, so every test relies on Game.play keeping that same Hero object.
 */
package com.quavara.king;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    /**
     * Captured at class load; all tests read and write this one object across stages.
     */
    private static final Hero player = GameCanvas.player;

    private static SpriteAnimator[] pool(String name) throws Exception {
        return (SpriteAnimator[]) Game.get(name);
    }

    /**
     * Returns the first live slot of the given type, or null if there is none. Callers dereference
     * the result, so they assume the stage spawned one.
     */
    private static SpriteAnimator ofType(SpriteAnimator[] pool, int type) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].state != -1 && pool[i].type == type) {
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Uses -1 when above the target and -2 when below, with a step count of the difference / 4 - 1
     * (98 to 50 gives 11). The walk stops early once within 4 units.
     */
    private static void walkToElevation(final int elevation) throws Exception {
        Game.walk(player.elevation > elevation ? -1 : -2, Math.abs(player.elevation - elevation) / 4 - 1, new Game.Condition() {
            public boolean holds() {
                return Math.abs(player.elevation - elevation) <= 4;
            }
        });
    }

    /**
     * Passes once any particle has left phase -1, that is, once one has been emitted.
     */
    private static void waitForAParticle(final Sparkle[] particles, long millis) throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                for (int i = 0; i < particles.length; i++) {
                    if (particles[i].phase != -1) {
                        return true;
                    }
                }
                return false;
            }
        }, millis);
    }

    /**
     * Waits for state 0 before pressing -5, so each press starts from the idle state the tests
     * expect.
     */
    private static void fire() throws Exception {
        Game.waitState(player, 0, 4000);
        Game.press(-5);
    }

    @Test
    public void walkingStaysInTheBandAndTheCameraFollowsUntilAWaveLocksIt() throws Exception {
        // Stage 0 starts with the arrow hint at index 0. Walking right to 170 must advance it to
        // 1.
        Game.play(0);
        assertEquals(Boolean.TRUE, Game.get("showArrowHint"));
        assertEquals(0, Game.getInt("hintIndex"));
        Game.walkRightTo(170);
        Game.waitFor("hintIndex", 1, 1000);

        Game.play(2);
        assertEquals(Boolean.TRUE, Game.get("showGoSign"));
        // Holds longer than needed must still leave elevation at the band edges, 98 for -2 and 2
        // for -1.
        Game.hold(-2, 700);
        assertEquals(98, player.elevation);
        Game.hold(-1, 1200);
        assertEquals(2, player.elevation);
        walkToElevation(50);
        // Holding -3 from the start turns the player to facing 1 and stops it at x 22, with the
        // camera held at 0.
        Game.hold(-3, 400);
        assertEquals(1, player.facing);
        assertEquals(22, player.x);
        assertEquals(0, GameCanvas.cameraX);

        Enemy[] enemies = Game.enemies();
        enemies[0].aiMode = -1;
        enemies[1].aiMode = -1;
        // With both enemies at aiMode -1, walking to 120 leaves facing 0 and the camera 80 behind
        // the player.
        Game.walkRightTo(120);
        Thread.sleep(200);
        assertEquals(0, player.facing);
        assertEquals(player.x - 80, GameCanvas.cameraX);
        assertEquals(Boolean.TRUE, Game.get("showGoSign"));
        // Reaching 240 starts wave 1. The first enemy chases, the go sign hides, maxCameraX drops
        // below the world width, and the camera pins 240 short of it. Further -4 holds can't move
        // the camera or take the player past maxCameraX - 20.
        Game.walkRightTo(240);
        assertTrue(enemies[0].chasing);
        assertEquals(Boolean.FALSE, Game.get("showGoSign"));
        assertEquals(1, Game.getInt("waveIndex"));
        assertTrue(GameCanvas.maxCameraX < GameCanvas.worldWidth);
        assertEquals(GameCanvas.maxCameraX - 240, GameCanvas.cameraX);
        Game.hold(-4, 600);
        assertEquals(GameCanvas.maxCameraX - 240, GameCanvas.cameraX);
        assertTrue(player.x + 20 <= GameCanvas.maxCameraX);
    }

    @Test
    public void specialMovesNeedHeatSpendItAndKeySevenPlaysTheCutIn() throws Exception {
        Game.play(2);
        Game.set("messageText", null);
        player.heat = 0;
        // Key code 49, the MIDP '1' key, with no heat leaves the player idle. It shows
        // dialogTexts[4] on a running message timer.
        Game.press(49);
        assertEquals(0, player.state);
        assertEquals(GameConfig.dialogTexts[4], Game.get("messageText"));
        assertTrue(Game.getInt("messageTime") > 0);

        player.heat = 100;
        // The '3' key (51) with heat 100 must cost exactly thresholdValues[3] once the move ends.
        Game.press(51);
        Game.waitState(player, 0, 4000);
        assertEquals(100 - GameConfig.thresholdValues[3], player.heat);

        player.heat = 100;
        // The '7' key (55) enters state 13 and raises the cut-in flag. Heat drops by
        // thresholdValues[4] only after both the cut-in and the move have finished.
        Game.press(55);
        assertEquals(13, player.state);
        assertEquals(Boolean.TRUE, Game.get("specialAnim"));
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.get("specialAnim") == Boolean.FALSE;
            }
        }, 4000);
        Game.waitState(player, 0, 4000);
        assertEquals(100 - GameConfig.thresholdValues[4], player.heat);
    }

    @Test
    public void grabCarryThrowAndDropAMonster() throws Exception {
        // On stage 16 the type 0 object is grabbed. The player goes to state 15 holding it in
        // monster[playerIndex], and the box goes to state 5 and then follows the player's x.
        Game.play(16);
        final SpriteAnimator box = ofType(GameCanvas.monster, 0);
        assertEquals(4, box.animType);
        Game.walkRightTo(120);
        fire();
        Game.waitState(player, 15, 4000);
        assertSame(box, GameCanvas.monster[player.playerIndex]);
        assertEquals(5, box.state);
        int startX = player.x;
        Game.hold(-4, 300);
        assertTrue(player.x > startX);
        assertEquals(player.x, box.x);
        Game.waitState(player, 15, 4000);
        // A second press throws the box into state 9 at phase 0. The wait passes once it has flown
        // 16 units or left state 9.
        Game.press(-5);
        Game.waitState(box, 9, 4000);
        assertEquals(0, box.phase);
        final int thrownAt = box.x;
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return box.x > thrownAt + 16 || box.state != 9;
            }
        }, 2000);
        Game.waitState(player, 0, 4000);

        Game.play(16);
        final SpriteAnimator held = ofType(GameCanvas.monster, 0);
        Game.walkRightTo(120);
        fire();
        Game.waitState(player, 15, 4000);
        // A bullet spawned 60 units left of the player knocks the carrier into state 8, the same
        // state a bullet gives in the trap test. The held object must then drop to state 3 and
        // leave a type 8 prop.
        Game.call("spawnBullet", Integer.valueOf(player.x - 60), Integer.valueOf(0),
                Integer.valueOf(player.elevation), Byte.valueOf((byte) 0), Byte.valueOf((byte) 4));
        Game.waitState(player, 8, 4000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return held.state == 3 && ofType(pool("props"), 8) != null;
            }
        }, 3000);

        // Stage 7 with both enemies freed. Three presses while holding break the type 2 object
        // into state 3, and the dropped prop heals the player.
        Game.play(7);
        Game.enemies()[0].state = -1;
        Game.enemies()[1].state = -1;
        final SpriteAnimator crate = ofType(GameCanvas.monster, 2);
        Game.walkRightTo(110);
        fire();
        player.hp = 10;
        for (int i = 0; i < 3; i++) {
            Game.waitState(player, 15, 4000);
            Game.press(-5);
        }
        Game.waitState(crate, 3, 4000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return player.hp > 10;
            }
        }, 2000);
        // Because of the sleep, a second pickup would show up in the exact check. The gain is
        // propData[4 * 4 + 1], field 1 of row 4 at four values per row.
        Thread.sleep(300);
        assertEquals(10 + GameConfig.propData[4 * 4 + 1], player.hp);
    }

    @Test
    public void struckObjectsBreakAndPropsGiveHeatHpAndTimestamp() throws Exception {
        // Stage 17 places three breakables of types 10, 11 and 12, each checked for its own
        // animType.
        Game.play(17);
        Game.enemies()[0].state = -1;
        SpriteAnimator[] monster = GameCanvas.monster;
        final SpriteAnimator crate = ofType(monster, 10);
        SpriteAnimator plank = ofType(monster, 11);
        final SpriteAnimator post = ofType(monster, 12);
        assertEquals(3, crate.animType);
        assertEquals(6, plank.animType);
        assertEquals(7, post.animType);

        // Starting heat at 10 makes the pickup visible: the first hit puts the crate in state 1,
        // and the second breaks it and drops a type 9 prop. Walking over the prop gives 20,
        // reaching 30.
        player.heat = 10;
        walkToElevation(crate.elevation);
        Game.walkRightTo(80);
        fire();
        Game.waitState(crate, 1, 4000);
        fire();
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return ofType(pool("props"), 9) != null;
            }
        }, 3000);
        Game.walkRightTo(100);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return player.heat == 30;
            }
        }, 2000);
        Sprite[] effects = (Sprite[]) Game.get("effects");
        boolean rising = false;
        for (int i = 0; i < effects.length; i++) {
            // A live type 6 effect with spare 20 shows the amount just gained.
            rising |= effects[i].state != -1 && effects[i].type == 6 && effects[i].spare == 20;
        }
        assertTrue(rising);

        walkToElevation(plank.elevation);
        Game.walkRightTo(140);
        fire();
        Game.waitState(plank, 1, 4000);
        walkToElevation(post.elevation);
        Game.walkRightTo(200);
        fire();
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return post.state != 0;
            }
        }, 2000);

        // Props 1 and 2 spawned on the player: together they must raise hp from 50 to 75 and
        // timestamp by 50.
        player.hp = 50;
        long time = player.timestamp;
        Game.call("spawnProp", Byte.valueOf((byte) 1), Integer.valueOf(player.x), Integer.valueOf(player.elevation));
        Game.call("spawnProp", Byte.valueOf((byte) 2), Integer.valueOf(player.x), Integer.valueOf(player.elevation));
        Thread.sleep(300);
        assertEquals(75, player.hp);
        assertEquals(time + 50, player.timestamp);
    }

    @Test
    public void trapsCycleTheirStatesAndBulletsHurt() throws Exception {
        // Stage 5 spikes start in state 0. Forcing counter to 50 must lead through states 3 then
        // 2, and forcing it to 48 must lead through 1 back to 0.
        Game.play(5);
        final SpriteAnimator spikes = ofType(pool("trap"), 1);
        assertEquals(5, spikes.animType);
        assertEquals(0, spikes.state);
        spikes.counter = 50;
        Game.waitState(spikes, 3, 4000);
        Game.waitState(spikes, 2, 4000);
        spikes.counter = 48;
        Game.waitState(spikes, 1, 4000);
        Game.waitState(spikes, 0, 4000);

        // Walking to 150 draws a shot that costs exactly bulletData[3] hp and puts the player in
        // state 8. The bullet stays live past the hit and is freed later.
        Game.walkRightTo(150);
        Bullet shot = Game.waitShot(0);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return player.hp < 100;
            }
        }, 2000);
        assertEquals(100 - GameConfig.bulletData[3], player.hp);
        assertEquals(8, player.state);
        assertTrue(shot.state != -1);
        Game.waitState(shot, -1, 4000);

        // On stage 6, counter 20 moves the gate to state 1 and, set again, back to 0. Walking to
        // 100 sets the log rolling in state 1 until it passes below x 260.
        Game.play(6);
        final SpriteAnimator gate = ofType(pool("trap"), 8);
        gate.counter = 20;
        Game.waitState(gate, 1, 4000);
        gate.counter = 20;
        Game.waitState(gate, 0, 4000);
        Game.walkRightTo(100);
        final SpriteAnimator log = ofType(pool("trap"), 6);
        Game.waitState(log, 1, 4000);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return log.x < 260;
            }
        }, 2000);
    }

    @Test
    public void rainParticlesFlashesAndTheShakingView() throws Exception {
        Game.play(13);
        Sparkle[] drops = (Sparkle[]) Game.get("particles");
        assertEquals(20, drops.length);
        waitForAParticle(drops, 2000);
        // Started at 98, sceneryTick must come back into 0 to 9 within two seconds.
        Game.set("sceneryTick", Byte.valueOf((byte) 98));
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                int flash = Game.getInt("sceneryTick");
                return flash >= 0 && flash < 10;
            }
        }, 2000);

        // Stage 13 uses 20 particles and stage 14 only 3, so the pool is rebuilt per stage.
        Game.play(14);
        Sparkle[] dust = (Sparkle[]) Game.get("particles");
        assertEquals(3, dust.length);
        waitForAParticle(dust, 4000);

        Game.play(10);
        // On stage 10 an offset of -1 moves toScreenY(100) to 99. The wait for 0 shows the shake
        // swings back.
        Game.waitFor("shakeOffset", -1, 1000);
        assertEquals(99, GameCanvas.toScreenY(100));
        Game.waitFor("shakeOffset", 0, 1000);
    }
}
