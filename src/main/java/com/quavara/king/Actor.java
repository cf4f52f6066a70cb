package com.quavara.king;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the player and the enemies: hp, the action state and the boxes used for fighting.
 * Boxes are {x, y, width, height} in (world x, elevation) space, as rectsCollide takes them.
 */
public abstract class Actor extends Sprite {
    int hp;
    int maxHp;
    int moveStep;
    int animFrame;
    int hitStun;
    byte stateFlag = -1;

    /**
     * hitStun is kept, so it builds up across hits. frameValue and stateFlag are set by the update.
     */
    public final void setAction(final int action) {
        state = action;
        frameIndex = 0;
        counter = 0;
        animFrame = 0;
    }

    /**
     * Attack states 3, 4, 5, 6, 11, 12 and 13 give groups 0 to 6; any other state gives 0.
     */
    public final int getAnimGroup() {
        switch (state) {
            case 4: {
                return 1;
            }
            case 5: {
                return 2;
            }
            case 6: {
                return 3;
            }
            case 11: {
                return 4;
            }
            case 12: {
                return 5;
            }
            case 13: {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Returns the hit {damage, stun} of the current group. A critical hit doubles the damage and
     * always knocks down (stun 20).
     */
    public final int[] getHit(final short[][] table, final boolean critical) {
        final int[] hit = new int[2];
        final short[] row = table[getAnimGroup()];
        hit[0] = critical ? row[0] << 1 : row[0];
        hit[1] = critical ? 20 : row[1];
        return hit;
    }

    /**
     * Returns null for an unknown boxType. Box 0 is the body, box 1 the footprint at elevation
     * (priority deep), box 2 the grab probe: the footprint moved by dx, 15 px deep on either side.
     */
    public final int[] getHitBox(final int boxType, final int dx, final int dy) {
        int[] box = null;
        switch (boxType) {
            case 0: {
                (box = new int[4])[0] = x - (hitWidth >> 1) + dx;
                box[1] = elevation + y - hitHeight + dy;
                box[2] = hitWidth;
                box[3] = hitHeight;
                break;
            }
            case 1: {
                (box = new int[4])[0] = x - (hitWidth >> 1) + dx;
                box[1] = elevation + dy - priority;
                box[2] = hitWidth;
                box[3] = priority;
                break;
            }
            case 2: {
                (box = new int[4])[0] = x - (hitWidth >> 1) + dx;
                box[1] = elevation + dy - 15;
                box[2] = hitWidth;
                box[3] = 30;
                break;
            }
        }
        return box;
    }

    /**
     * r is {dx, dy, width, height} in front of the actor; facing 1 mirrors it about x. For example
     * r {10, -50, 30, 20} at x 100 covers 110-140 for facing 0 and 60-90 for facing 1.
     */
    public final int[] getAttackRect(final short[] r) {
        final int[] box = new int[4];
        box[0] = (facing == 0) ? x + r[0] : x - r[0] - r[2];
        box[1] = elevation + y + r[1];
        box[2] = r[2];
        box[3] = r[3];
        return box;
    }

    public final int[] getAttackBox(final short[][] table) {
        return getAttackRect(table[getAnimGroup()]);
    }

    /**
     * False while free (-1), knocked down (8) or dead (9).
     */
    public final boolean isActive() {
        return state != -1 && state != 8 && state != 9;
    }

    /**
     * The ground shadow, drawn before the body. It stays at elevation whatever y is.
     */
    public final void drawShadow(final Graphics g) {
        g.setColor(0x202020);
        g.fillArc(GameCanvas.toScreenX(x) - (hitWidth >> 2), GameCanvas.toScreenY(elevation + GameCanvas.groundMin) - 3, hitWidth >> 1, 6, 0, 360);
    }

    /**
     * percent is a chance out of 100; 0 never hits, 100 always does.
     */
    public static final boolean rollChance(final int percent) {
        // nextRandom spans the whole int range, so the sign bit is dropped first.
        return (GameLoader.nextRandom() >>> 1) % 100 < percent;
    }
}
