/*
 * Animates one falling particle. init picks its mode and look, update moves it each tick, and
 * render draws it. In phase 0 it falls as a short line until it reaches GameCanvas.groundMin.
 * Phase 1 then shows a splash of single pixels from pixelPatterns for as many ticks as its
 * frameTable row holds, after which phase becomes -1 and render draws nothing. Mode 0 is a slanted
 * streak with random speed and color that ends early once outside the camera window. Mode 1 falls
 * straight down with fixed values.
 */
package com.quavara.king;

import javax.microedition.lcdui.Graphics;

public final class Sparkle implements GameConfig
{
    private int mode;
    private int x;
    private int y;
    private int offsetY;
    private int color;
    private byte dx;
    private byte trailLength;
    private int speed;
    /**
     * Package-visible extra leftward step for mode 0, reset to 0 by init in that mode.
     */
    int drift;
    /**
     * 0 while falling, 1 during the splash, -1 when finished.
     */
    byte phase;
    private byte frame;
    private byte patternIndex;
    /**
     * Static scratch values shared by every Sparkle and used only inside init.
     */
    private static int tempIndex;
    private static int randomValue;
    /**
     * Pairs of (dx, trailLength). With a single pair, the index is always 0, which gives dx 4 and
     * trail 9.
     */
    private static byte[] streakTable;
    private static byte[] fallSpeeds;
    private static int[] colorTable;
    /**
     * Each pattern lists (dx, dy) pixel offsets from the landing point. Pattern 0 holds 16 pairs,
     * and its unset entries are 0.
     */
    private static byte[][] pixelPatterns;
    private static byte[][] frameTable;

    static {
        Sparkle.streakTable = new byte[] { 4, 9 };
        Sparkle.fallSpeeds = new byte[] { 8, 12 };
        Sparkle.colorTable = new int[] { 16777215, 8356225 };
        final byte[][] patterns = new byte[1][];
        final byte[] pattern = new byte[32];
        pattern[1] = -1;
        pattern[2] = -2;
        pattern[3] = -2;
        pattern[4] = -1;
        pattern[5] = -2;
        pattern[7] = -2;
        pattern[8] = 1;
        pattern[9] = -2;
        pattern[10] = 2;
        pattern[11] = -2;
        pattern[12] = -1;
        pattern[13] = -3;
        pattern[15] = -3;
        pattern[16] = 1;
        pattern[17] = -3;
        pattern[18] = -4;
        pattern[19] = -4;
        pattern[20] = -5;
        pattern[21] = -5;
        pattern[23] = -4;
        pattern[24] = 1;
        pattern[25] = -3;
        pattern[26] = 3;
        pattern[27] = -5;
        pattern[28] = 5;
        pattern[29] = -4;
        pattern[31] = -9;
        patterns[0] = pattern;
        Sparkle.pixelPatterns = patterns;
        // Indexed by mode * 2 + phase, but only rows 1 and 3 are read. Each holds one frame of
        // pattern 0, so a splash lasts one tick: frame 0 is set on landing, and the next update
        // finds frame 1 past the end.
        Sparkle.frameTable = new byte[][] { new byte[0], new byte[1], new byte[0], new byte[1] };
    }

    public final void init(final int x, final int y, final int offsetY, final int mode) {
        try {
            this.x = x;
            this.y = y;
            this.offsetY = offsetY;
            this.mode = mode;
            switch (this.mode) {
                case 0: {
                    // Each table entry is chosen by a random index modulo the table length, so
                    // fallSpeeds gives 8 or 12 and colorTable gives one of two colors.
                    Sparkle.tempIndex = (Sparkle.randomValue = Math.abs(GameLoader.nextRandom())) % (Sparkle.streakTable.length >> 1);
                    this.dx = Sparkle.streakTable[Sparkle.tempIndex << 1];
                    this.trailLength = Sparkle.streakTable[(Sparkle.tempIndex << 1) + 1];
                    Sparkle.tempIndex = (Sparkle.randomValue = Math.abs(GameLoader.nextRandom())) % Sparkle.fallSpeeds.length;
                    this.speed = Sparkle.fallSpeeds[Sparkle.tempIndex];
                    Sparkle.tempIndex = (Sparkle.randomValue = Math.abs(GameLoader.nextRandom())) % Sparkle.colorTable.length;
                    this.color = Sparkle.colorTable[Sparkle.tempIndex];
                    this.phase = 0;
                    this.drift = 0;
                    this.frame = -1;
                    break;
                }
                // Mode 1 sets a fixed speed of 15 and a trail of 5 and leaves dx, drift and frame
                // as they were. Its update and render never read dx or drift.
                case 1: {
                    this.phase = 0;
                    this.color = 5806254;
                    this.speed = 15;
                    this.trailLength = 5;
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("init: ").append(ex).toString());
        }
    }

    public final void update() {
        switch (this.mode) {
            case 0: {
                switch (this.phase) {
                    case 0: {
                        // Mode 0 moves only while its x span overlaps the 240 px camera window,
                        // and ends once outside. Each tick it shifts left by speed + drift and
                        // down by speed, clamped to groundMin on landing.
                        if (this.x + this.dx >= GameCanvas.cameraX && this.x <= GameCanvas.cameraX + 240) {
                            // With speed 8 and drift 0, y goes 8, 16, 24 from 0. If groundMin were
                            // 20, the third tick would clamp y to 20 and start the splash.
                            this.x -= this.speed + this.drift;
                            this.y += this.speed;
                            if (this.y >= GameCanvas.groundMin) {
                                this.y = GameCanvas.groundMin;
                                this.phase = 1;
                                this.frame = 0;
                                this.patternIndex = Sparkle.frameTable[(this.mode << 1) + this.phase][this.frame];
                            }
                        }
                        else {
                            this.phase = -1;
                        }
                        return;
                    }
                    case 1: {
                        ++this.frame;
                        if (this.frame >= Sparkle.frameTable[(this.mode << 1) + this.phase].length) {
                            this.phase = -1;
                            return;
                        }
                        this.patternIndex = Sparkle.frameTable[(this.mode << 1) + this.phase][this.frame];
                        return;
                    }
                }
                break;
            }
            case 1: {
                switch (this.phase) {
                    case 0: {
                        // Mode 1 has no camera check, so it keeps falling until groundMin wherever
                        // it is.
                        this.y += this.speed;
                        if (this.y >= GameCanvas.groundMin) {
                            this.y = GameCanvas.groundMin;
                            this.phase = 1;
                            this.frame = 0;
                            this.patternIndex = Sparkle.frameTable[(this.mode << 1) + this.phase][this.frame];
                        }
                        return;
                    }
                    case 1: {
                        ++this.frame;
                        if (this.frame >= Sparkle.frameTable[(this.mode << 1) + this.phase].length) {
                            this.phase = -1;
                            return;
                        }
                        this.patternIndex = Sparkle.frameTable[(this.mode << 1) + this.phase][this.frame];
                        return;
                    }
                }
                break;
            }
        }
    }

    public final void render(final Graphics graphics) {
        try {
            // The color is set even when phase is -1, in which case nothing is drawn.
            graphics.setColor(this.color);
            switch (this.phase) {
                case 0: {
                    switch (this.mode) {
                        case 1: {
                            // Only x goes through toScreenX; y is used as stored, plus offsetY.
                            graphics.drawLine(GameCanvas.toScreenX(this.x), this.y + this.offsetY, GameCanvas.toScreenX(this.x), this.y + this.offsetY - this.trailLength);
                            return;
                        }
                        default: {
                            // The streak runs from the head at (x, y) to a tail dx px to the right
                            // and trailLength px higher, which trails behind its leftward,
                            // downward motion.
                            graphics.drawLine(GameCanvas.toScreenX(this.x), this.y + this.offsetY, GameCanvas.toScreenX(this.x + this.dx), this.y - this.trailLength + this.offsetY);
                            return;
                        }
                    }
                }
                case 1: {
                    // Half the pattern length is the number of dots, so 32 bytes give 16 one-pixel
                    // dots.
                    for (int i = 0; i < Sparkle.pixelPatterns[this.patternIndex].length >> 1; ++i) {
                        graphics.fillRect(GameCanvas.toScreenX(this.x + Sparkle.pixelPatterns[this.patternIndex][i << 1]), this.y + this.offsetY + Sparkle.pixelPatterns[this.patternIndex][(i << 1) + 1], 1, 1);
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("nextFrame: ").append(this.frame).append(ex).toString());
        }
    }
}
