/*
 * Runs the player character as a per-tick state machine. Each state indexes
 * GameLoader.actorFrames, whose entries carry a drawable frame in the upper bits and a hit flag in
 * bit 0. update walks these entries, applies per-frame steps from stateSteps, resolves attacks
 * through GameCanvas, and picks the follow-up state when the list runs out. onHit and onEnemyHit
 * change hp, stun and heat from outside. States 14 to 18 also drive the monster at
 * GameCanvas.monster[playerIndex], and drawHud and drawSprite render the result.
 */
package com.quavara.king;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * Subtracted from the damage of every incoming hit in onHit.
     */
    private int defence;
    /**
     * Set to 6 when a combo hit is queued, and counted down only in state 1; reaching 0 there sets
     * nextState to -1.
     */
    private byte pauseTimer;
    /**
     * Queued follow-up attack state: state + 1 after hits in states 3 to 5, and 3 at the end of
     * state 6.
     */
    byte nextState = 3;
    /**
     * Raised by onEnemyHit up to 100 and spent at the end of states 11 to 13. drawHud scales its
     * bar by thresholdValues[1].
     */
    int heat;
    long timestamp;
    /**
     * Index into GameCanvas.monster for the monster linked to states 14 to 18.
     */
    byte playerIndex = 0;

    /**
     * Starts the hero in state 0, facing 0, with the given stats and moveStep 4. frameIndex and
     * counter keep their current values.
     */
    public final void reset(final int action, final byte direction, final int hp, final int maxHp, final int heat, final int defence) {
        state = 0;
        facing = 0;
        this.hp = hp;
        this.maxHp = maxHp;
        this.heat = heat;
        this.defence = defence;
        moveStep = 4;
        animFrame = 0;
        active = true;
    }

    public final void update() {
        // When isValidMID returns true, the whole update is skipped.
        if (GameCanvas.isValidMID()) {
            return;
        }
        if (state == -1) {
            return;
        }
        try {
            // When the frame list runs out, states 1, 9, 15 and 16 replay from frame 0 without
            // calling setAction. States 14 and 17 go to 15. State 18 goes to 0 once the monster's
            // phase is 0 or less, otherwise to 15. Every other state returns to 0 with y cleared.
            // The tick ends here, so no step or hit is applied on the wrap.
            if (frameIndex >= GameLoader.actorFrames[state].length) {
                switch (state) {
                    case 1:
                    case 9:
                    case 15:
                    case 16: {
                        break;
                    }
                    case 14:
                    case 17: {
                        setAction(15);
                        break;
                    }
                    case 18: {
                        if (GameCanvas.monster[playerIndex].phase <= 0) {
                            setAction(0);
                            break;
                        }
                        setAction(15);
                        break;
                    }
                    default: {
                        setAction(0);
                        y = 0;
                        break;
                    }
                }
                animFrame = 0;
                frameIndex = 0;
                // A frame entry is the frame number shifted left one, with the hit flag in bit 0.
                // For example, entry 9 gives frameValue 4 and marks a hit frame.
                frameValue = (byte) (GameLoader.actorFrames[state][frameIndex] >> 1);
                return;
            }
            // stateSteps[state] holds a dx,dy pair for each frame, and a length of 1 means no
            // movement. dx is mirrored for facing 1. When the horizontal step is blocked, only the
            // vertical step is applied.
            if (GameLoader.stateSteps[state].length > 1) {
                int stepX = GameLoader.stateSteps[state][frameIndex << 1];
                final int stepY = GameLoader.stateSteps[state][(frameIndex << 1) + 1];
                if (facing == 1) {
                    stepX = -stepX;
                }
                if (canMove(stepX, 0)) {
                    move(stepX, stepY, 0);
                } else {
                    move(0, stepY, 0);
                }
            }
            switch (state) {
                // States 0, 1, 15 and 16 call actorAttackProp and clear hitStun each tick, so stun
                // only builds up in the other states.
                case 0: {
                    GameCanvas.actorAttackProp();
                    hitStun = 0;
                    break;
                }
                case 1: {
                    // Starting from pauseTimer 6, the sixth tick in state 1 brings it to 0 and
                    // sets nextState to -1. A timer already at 0 is left alone.
                    if (pauseTimer != 0) {
                        pauseTimer = (byte) (pauseTimer - 1);
                        if (pauseTimer == 0) {
                            nextState = -1;
                        }
                    }
                    GameCanvas.actorAttackProp();
                    hitStun = 0;
                    break;
                }
                case 3: {
                    stateFlag = GameLoader.frameCodes[getAnimGroup()][frameIndex];
                    // Frame 0 of state 3 only touches monsters and skips the hit check, even if
                    // its flag is set.
                    if (frameIndex == 0) {
                        GameCanvas.actorTouchMonsters(true);
                        break;
                    }
                    if ((GameLoader.actorFrames[state][frameIndex] & 0x1) == 0x1) {
                        // Critical chance comes from critChances by state: state 3 uses index 0,
                        // states 4 and 5 use index 1, state 6 uses index 3, and states 11 to 13
                        // use indices 3 to 5.
                        final boolean critical = Actor.rollChance(GameConfig.critChances[0]);
                        // On a hit frame, the crit roll feeds getHit. A miss falls back to
                        // actorTouchMonsters(false), while a landed hit queues state 4 with
                        // pauseTimer 6. animFrame counts hit frames in either case.
                        if (!GameCanvas.actorCollideWithEnemy(getHit(GameConfig.attackHits, critical), critical)) {
                            GameCanvas.actorTouchMonsters(false);
                        } else {
                            nextState = (byte) (state + 1);
                            pauseTimer = 6;
                        }
                        ++animFrame;
                    }
                    break;
                }
                case 4:
                case 5: {
                    stateFlag = GameLoader.frameCodes[getAnimGroup()][frameIndex];
                    if ((GameLoader.actorFrames[state][frameIndex] & 0x1) == 0x1) {
                        final boolean critical = Actor.rollChance(GameConfig.critChances[1]);
                        if (!GameCanvas.actorCollideWithEnemy(getHit(GameConfig.attackHits, critical), critical)) {
                            GameCanvas.actorTouchMonsters(false);
                        }
                        ++animFrame;
                    }
                    // Unlike state 3, states 4 and 5 queue the next state on their last frame
                    // whether or not anything was hit.
                    if (frameIndex == GameLoader.actorFrames[state].length - 1) {
                        nextState = (byte) (state + 1);
                        pauseTimer = 6;
                    }
                    break;
                }
                case 6: {
                    stateFlag = GameLoader.frameCodes[getAnimGroup()][frameIndex];
                    if ((GameLoader.actorFrames[state][frameIndex] & 0x1) == 0x1) {
                        final boolean critical = Actor.rollChance(GameConfig.critChances[3]);
                        if (!GameCanvas.actorCollideWithEnemy(getHit(GameConfig.attackHits, critical), critical)) {
                            GameCanvas.actorTouchMonsters(false);
                        } else {
                            // A landed hit in state 6 shakes the screen, and at its last frame the
                            // combo queue loops back to state 3.
                            GameCanvas.startShake();
                        }
                        ++animFrame;
                    }
                    if (frameIndex == GameLoader.actorFrames[state].length - 1) {
                        nextState = 3;
                    }
                    break;
                }
                case 8: {
                    // The last frame is held: frameIndex is stepped back here and forward again at
                    // the end of update, so the same frame repeats while counter rises to 10. Once
                    // counter passes 10, the hero returns to state 0 if hp is above 0; otherwise
                    // it goes to state 9 and the game ends.
                    if (frameIndex == GameLoader.actorFrames[state].length - 1) {
                        if (++counter <= 10) {
                            frameIndex = (byte) (frameIndex - 1);
                        } else if (hp > 0) {
                            setAction(0);
                        } else {
                            setAction(9);
                            GameCanvas.gameOver();
                        }
                    }
                    break;
                }
                case 10: {
                    // Resetting to 0 before the shared read keeps state 10 on its first frame
                    // every tick.
                    frameIndex = 0;
                    break;
                }
                case 11:
                case 12:
                case 13: {
                    stateFlag = GameLoader.frameCodes[getAnimGroup()][frameIndex];
                    if ((GameLoader.actorFrames[state][frameIndex] & 0x1) == 0x1) {
                        final boolean critical = Actor.rollChance(GameConfig.critChances[state - 11 + 3]);
                        if (!GameCanvas.actorCollideWithEnemy(getHit(GameConfig.attackHits, critical), critical)) {
                            GameCanvas.actorTouchMonsters(false);
                        } else {
                            GameCanvas.startShake();
                        }
                        ++animFrame;
                    }
                    // On the last frame, heat drops by thresholdValues[state - 9]; for example,
                    // state 12 costs thresholdValues[3]. No cost is taken while gameState is 8.
                    if (frameIndex == GameLoader.actorFrames[state].length - 1 && GameCanvas.gameState != 8) {
                        heat -= GameConfig.thresholdValues[state - 11 + 2];
                    }
                    break;
                }
                case 15:
                case 16: {
                    GameCanvas.actorAttackProp();
                    hitStun = 0;
                    break;
                }
                case 18: {
                    // For the listed monster types, frame 3 sets the monster to stage 9 with phase
                    // 0 and deals no damage. For other types, each hit frame strikes enemies with
                    // a box sized from the monster's data, shakes the screen on contact, and
                    // spends one monster phase, moving the monster to stage 11 at 0. Both branches
                    // advance the frame themselves and return, so neither falls through to
                    // default.
                    switch (GameCanvas.monster[playerIndex].type) {
                        case 0:
                        case 3:
                        case 4:
                        case 24:
                        case 26:
                        case 35: {
                            if (frameIndex == 3) {
                                GameCanvas.monster[playerIndex].setStage(9);
                                GameCanvas.monster[playerIndex].phase = 0;
                            }
                            frameValue = (byte) (GameLoader.actorFrames[state][frameIndex] >> 1);
                            frameIndex = (byte) (frameIndex + 1);
                            return;
                        }
                        default: {
                            if ((GameLoader.actorFrames[state][frameIndex] & 0x1) == 0x1) {
                                final int[] array = new int[4];
                                // The hurt box size for a monster comes from monsterData at
                                // type*10+5 and type*10+7. For example, type 2 reads indices 25
                                // and 27. The box sits left of x when facing is 1.
                                array[2] = GameConfig.monsterData[GameCanvas.monster[playerIndex].type * 10 + 5];
                                array[3] = GameConfig.monsterData[GameCanvas.monster[playerIndex].type * 10 + 7];
                                array[0] = (facing == 1) ? (x - array[2]) : x;
                                // The box y is its top edge: elevation plus y, raised by the box
                                // height.
                                array[1] = elevation + y - array[3];
                                if (GameCanvas.attackEnemies(array, playerIndex)) {
                                    GameCanvas.startShake();
                                }
                                GameCanvas.monster[playerIndex].phase--;
                                if (GameCanvas.monster[playerIndex].phase <= 0) {
                                    GameCanvas.monster[playerIndex].setStage(11);
                                }
                            }
                            frameValue = (byte) (GameLoader.actorFrames[state][frameIndex] >> 1);
                            frameIndex = (byte) (frameIndex + 1);
                            return;
                        }
                    }
                }
                default: {
                    break;
                }
            }
            frameValue = (byte) (GameLoader.actorFrames[state][frameIndex] >> 1);
            frameIndex = (byte) (frameIndex + 1);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("actor update status: ").append(state).append(" nextFrame: ").append(frameIndex).append(" frame").append(frameValue).append(ex).toString());
        }
    }

    public final void onHit(final int[] hit, final int sourceX) {
        // hit[0] minus defence is the hp lost. For example, hit[0] 30 and defence 10 take 20 hp.
        // hp is floored at 0.
        hp -= hit[0] - defence;
        if (hp < 0) {
            hp = 0;
        }
        hitStun += hit[1];
        byte facing;
        // The hero turns to facing 1 when standing right of the source (x greater than sourceX),
        // otherwise to 0.
        if (x - sourceX > 0) {
            facing = 1;
        }
        else {
            facing = 0;
        }
        this.facing = facing;
        // A bullet adds stun 20, which alone reaches this threshold from hitStun 0, so from there
        // it leads to state 8. Entering state 8 from states 14 to 18 first sets the monster to
        // stage 12.
        if (hitStun >= 20 || hp <= 0) {
            if (state == 17 || state == 15 || state == 16 || state == 18 || state == 14) {
                GameCanvas.monster[playerIndex].setStage(12);
            }
            setAction(8);
            return;
        }
        // Outside states 15 to 18, a hit gives state 7, and state 14 also releases the monster
        // with stage 12. Within states 15 to 18, the hero goes to state 17 and the monster to
        // stage 7 with the hero's facing, unless the monster's state is 9, which gives plain state
        // 7.
        if (state != 15 && state != 16 && state != 18 && state != 17) {
            if (state == 14) {
                GameCanvas.monster[playerIndex].setStage(12);
            }
            setAction(7);
            return;
        }
        if (GameCanvas.monster[playerIndex].state != 9) {
            setAction(17);
            GameCanvas.monster[playerIndex].setStage(7);
            GameCanvas.monster[playerIndex].facing = this.facing;
            return;
        }
        setAction(7);
    }

    /**
     * Heat rises by 1 per landed hit in attack states 3 to 6 and 18, and is capped at 100.
     */
    public final void onEnemyHit() {
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 18: {
                ++heat;
                break;
            }
        }
        if (heat > 100) {
            heat = 100;
        }
    }

    public final boolean canMove(final int dx, final int dy) {
        if (GameCanvas.isOK()) {
            return false;
        }
        // The checks run in order and stop at the first failure: no trigger at the offset, inside
        // the camera bounds, then hit box 1 moved by dx, dy clear of monsters. Whenever isOK
        // returns true, every move is refused.
        if (!GameCanvas.actorHitTrigger(dx, dy) && GameCanvas.isInBounds(dx, dy, GameCanvas.minCameraX, GameCanvas.maxCameraX, this) && GameCanvas.isFreeOfMonsters(this.getHitBox(1, dx, dy))) {
            return true;
        }
        return false;
    }

    public final void drawHud(final Graphics graphics) {
        GameLoader.drawClippedImage(graphics, 0, 0, 0, 0, 46, 32, GameLoader.headImages[4]);
        GameLoader.drawClippedImage(graphics, 46, 3, 46, 3, 87, 18, GameLoader.headImages[4]);
        // Each bar is 67 px times the value over its threshold, multiplied first so integer
        // division keeps precision. For example, hp 50 with thresholdValues[0] 100 gives 3350 /
        // 100 = 33 px.
        GameLoader.drawClippedImage(graphics, 52, 8, 66, 23, 67 * hp / GameConfig.thresholdValues[0], 4, GameLoader.headImages[4]);
        GameLoader.drawClippedImage(graphics, 52, 13, 66, 28, 67 * heat / GameConfig.thresholdValues[1], 4, GameLoader.headImages[4]);
    }

    public final void drawSprite(final Graphics graphics) {
        this.drawShadow(graphics);
        final int screenX = GameCanvas.toScreenX(x);
        // The height adds elevation, the frame's y offset and groundMin before converting to
        // screen space. The shadow is drawn first so the body covers it.
        final int screenY = GameCanvas.toScreenY(elevation + y + GameCanvas.groundMin);
        if (frameValue != -1) {
            GameLoader.drawActorSprite(graphics, facing, screenX, screenY, frameValue);
        }
        // stateFlag is the frameCodes entry set during update, and -1 means no effect. Effects are
        // drawn only in attack states 3 to 6 and 11 to 13.
        if (stateFlag != -1) {
            switch (state) {
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                case 3: {
                    GameLoader.drawPartList(graphics, facing, screenX, screenY, GameLoader.effectRects, GameLoader.effectParts[stateFlag], 0);
                    break;
                }
            }
        }
    }
}
