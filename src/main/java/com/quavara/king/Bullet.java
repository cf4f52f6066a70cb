/*
 * Advances one projectile per tick. It is freed when its frame list in bulletFrames runs out or
 * when it goes off screen. On frames listed in hitFrames, it sends a damage and stun pair, tagged
 * with ownerId, to GameCanvas.bulletHitsHero. Type 4 moves by speedX every tick and never advances
 * its frame, so it holds one frame until it leaves the screen.
 */
package com.quavara.king;

/**
 * The bullet is freed (state -1, inactive) once frameIndex runs past bulletFrames or it leaves the
 * screen.
 */
public final class Bullet extends Sprite
{
    byte speedX;
    byte hits;

    public final void update() {
        try {
            if (super.frameIndex >= GameLoader.bulletFrames[super.type].length) {
                super.state = -1;
                super.active = false;
                this.hits = 0;
                return;
            }
            switch (super.type) {
                case 4: {
                    this.hits = 0;
                    super.x += this.speedX;
                    break;
                }
            }
            if (!GameLoader.isOnScreen(GameCanvas.toScreenX(super.x), GameCanvas.toScreenY(super.elevation), super.hitWidth, super.hitHeight)) {
                super.state = -1;
                this.hits = 0;
                super.active = false;
                return;
            }
            boolean isHitFrame = false;
            for (int i = 0; i < GameLoader.hitFrames[super.type].length; ++i) {
                if (super.frameIndex == GameLoader.hitFrames[super.type][i]) {
                    isHitFrame = true;
                    break;
                }
            }
            if (isHitFrame) {
                final byte ownerId = super.ownerId;
                final int[] hit = new int[2];
                // Damage comes from bulletData[type*4+3], for example index 11 for type 2. The
                // stun value is always 20.
                hit[0] = GameConfig.bulletData[(super.type << 2) + 3];
                hit[1] = 20;
                GameCanvas.bulletHitsHero(ownerId, hit);
                // hits counts hit frames since the last reset, but type 4 clears it every tick
                // before reaching this point.
                ++this.hits;
            }
            super.frameValue = GameLoader.bulletFrames[super.type][super.frameIndex];
            if (super.type != 4) {
                ++super.frameIndex;
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("bullet update: ").append(ex).toString());
        }
    }
}
