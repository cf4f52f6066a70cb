/*
 * Holds the position, elevation, hit size, type, owner and animation cursor shared by moving
 * objects such as Bullet. setup fills these fields, move shifts them, and setFacing maps direction
 * codes to a facing.
 */
package com.quavara.king;

public class Sprite implements GameConfig
{
    int state;
    int x;
    int y;
    int elevation;
    int hitWidth;
    int hitHeight;
    int spare;
    byte type;
    byte ownerId;
    int counter;
    byte facing;
    byte priority;
    boolean active;
    byte frameValue;
    byte frameIndex;

    /**
     * setup leaves active false and does not touch state or facing, so the caller sets those
     * before use.
     */
    public final void setup(final byte ownerId, final int x, final int y, final int elevation, final int hitWidth, final int hitHeight, final int spare, final byte type, final byte priority) {
        this.ownerId = ownerId;
        this.x = x;
        this.y = y;
        this.elevation = elevation;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
        this.spare = spare;
        this.type = type;
        this.priority = priority;
        this.active = false;
        this.frameIndex = 0;
        this.frameValue = 0;
        this.counter = 0;
    }

    public final void move(final int dx, final int dy, final int dz) {
        this.x += dx;
        this.y += dy;
        this.elevation += dz;
    }

    /**
     * Direction codes 4 and 21 give facing 1, and 6 and 22 give facing 0. Any other code keeps the
     * current facing.
     */
    public final void setFacing(final int direction) {
        switch (direction) {
            case 4:
            case 21: {
                this.facing = 1;
                break;
            }
            case 6:
            case 22: {
                this.facing = 0;
                break;
            }
        }
    }
}
