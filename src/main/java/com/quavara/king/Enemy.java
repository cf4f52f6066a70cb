package com.quavara.king;

/**
 * An enemy driven by GameLoader.enemyFrames[enemyOffsets[type] + state]. Each frame entry's low
 * bit marks a hit frame, and the entry shifted right by one is the frame to draw, relative to
 * animBase. States: 0 stand, 1 walk, 2 melee attack, 3 ranged attack, 7 hurt, 8 knocked down,
 * 9 dead.
 */
public final class Enemy extends Actor {
    boolean chasing;
    byte behavior;
    int chaseX;
    byte aiMode;
    int attackRange;
    byte playerIndex;
    int animBase;
    int coordBase;
    int imageSlot;
    private int bossMark;
    private int attackDelay;

    /**
     * Sets up a slot after Sprite.setup. chaseX is the camera x that starts the chase, and a
     * non-zero bossMark makes this the stage boss.
     */
    public final void reset(final int hp, final int maxHp, final int chaseX, final byte behavior, final byte aiMode, final int bossMark) {
        this.hp = hp;
        this.maxHp = maxHp;
        this.chaseX = chaseX;
        this.behavior = behavior;
        this.aiMode = aiMode;
        this.bossMark = bossMark;
        setAction(0);
        facing = 1;
        chasing = false;
        hitStun = 0;
        stateFlag = -1;
        moveStep = 3;
        attackDelay = 20;
        animBase = GameLoader.enemyPartOffsets[type];
        coordBase = GameLoader.enemyCoordOffsets[type];
        // The image slot is the type's place in the stage's enemy list.
        for (int i = 0; i < GameLoader.sceneInfo[6].length; ++i) {
            if (GameLoader.sceneInfo[6][i] == type) {
                imageSlot = i;
                break;
            }
        }
    }

    public final void actionUpdate() {
        if (state == -1) {
            return;
        }
        try {
            short[] row = GameLoader.enemyFrames[GameLoader.enemyOffsets[type] + state];
            // At the end of an animation the attacks and the hurt state go back to 0, and stand
            // and walk loop. States 8 and 9 keep their last frame for 10 more ticks; then 8
            // recovers to 0 with hp left or dies, and 9 frees the slot.
            if (frameIndex >= row.length) {
                switch (state) {
                    case 2:
                    case 3:
                    case 7: {
                        setAction(0);
                        break;
                    }
                    case 8:
                    case 9: {
                        if (++counter <= 10) {
                            return;
                        }
                        if (state == 9) {
                            state = -1;
                            active = false;
                            chasing = false;
                            return;
                        }
                        setAction((hp > 0) ? 0 : 9);
                        break;
                    }
                    default: {
                        frameIndex = 0;
                        break;
                    }
                }
            }
            switch (state) {
                case 0:
                case 1: {
                    hitStun = 0;
                    think();
                    break;
                }
                case 2: {
                    // A melee blow stuns 10, so a second blow while the player is still hurt
                    // knocks it down.
                    if ((row[frameIndex] & 0x1) == 0x1) {
                        GameCanvas.enemyAttackActor(ownerId, new int[] {GameConfig.enemyData[type * 6 + 3], 10});
                    }
                    break;
                }
                case 3: {
                    // The bullet starts at the enemy's feet; its boxes and parts carry the height.
                    if ((row[frameIndex] & 0x1) == 0x1) {
                        GameCanvas.spawnBullet(x, 0, elevation, facing, (byte) GameConfig.enemyData[type * 6 + 4]);
                    }
                    break;
                }
            }
            frameValue = (byte) (GameLoader.enemyFrames[GameLoader.enemyOffsets[type] + state][frameIndex] >> 1);
            frameIndex = (byte) (frameIndex + 1);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("enemy update type: ").append(type).append(" status: ").append(state).append(" nextFrame: ").append(frameIndex).append(ex).toString());
        }
    }

    /**
     * Chooses stand, walk or attack in states 0 and 1. Only a chasing enemy in aiMode 2 fights,
     * and aiMode 6 walks in toward smaller x; any other mode stands.
     */
    private void think() {
        if (attackDelay > 0) {
            --attackDelay;
        }
        if (chasing && aiMode == 6) {
            facing = 1;
            x -= moveStep;
            if (state != 1) {
                setAction(1);
            }
            return;
        }
        if (!chasing || aiMode != 2) {
            if (state != 0) {
                setAction(0);
            }
            return;
        }
        final Hero player = GameCanvas.player;
        facing = (byte) ((player.x < x) ? 1 : 0);
        final short[] range = GameConfig.enemyAttackRanges[type];
        // The reach is the far edge of the attack rect, so the rect overlaps the player's body.
        final int reach = range[0] + range[2];
        final int distX = Math.abs(player.x - x);
        final int dz = player.elevation - elevation;
        if (distX <= reach && Math.abs(dz) <= 15 && attackDelay == 0 && player.isActive()) {
            setAction((GameConfig.enemyData[type * 6 + 4] >= 0) ? 3 : 2);
            attackDelay = 16 + (GameLoader.nextRandom() >>> 1) % 16;
            return;
        }
        // Every step goes toward the player, who is always within the world, so the enemy is too.
        int stepX = 0;
        int stepZ = 0;
        if (distX > reach) {
            stepX = (facing == 0) ? moveStep : -moveStep;
        }
        if (dz > 10) {
            stepZ = moveStep;
        } else if (dz < -10) {
            stepZ = -moveStep;
        }
        if (stepX == 0 && stepZ == 0) {
            if (state != 0) {
                setAction(0);
            }
            return;
        }
        move(stepX, 0, stepZ);
        if (state != 1) {
            setAction(1);
        }
    }

    /**
     * Like Hero.onHit without the grab handling. A hit also starts the chase and makes a standing
     * enemy fight. The killing blow on the stage boss starts the finish, once.
     */
    public final void takeHit(final int[] hit, final int sourceX) {
        hp -= hit[0];
        if (hp < 0) {
            hp = 0;
        }
        hitStun += hit[1];
        facing = (byte) ((x - sourceX > 0) ? 1 : 0);
        chasing = true;
        if (aiMode != 6) {
            aiMode = 2;
        }
        if (hitStun >= 20 || hp <= 0) {
            setAction(8);
            if (hp <= 0 && bossMark != 0) {
                bossMark = 0;
                GameCanvas.bossType = type;
                // This sets every living enemy, this one too, to hp 0 and action 8.
                GameCanvas.clearEnemies();
            }
            return;
        }
        setAction(7);
    }
}
