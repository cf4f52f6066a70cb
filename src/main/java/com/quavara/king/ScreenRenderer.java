package com.quavara.king;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the menu, dialog, loading and title screens.
 */
public final class ScreenRenderer implements GameConfig {

    /**
     * Shared by drawFrame and drawBlinkingHint, so running either one changes where the other
     * resumes.
     */
    private static byte frameIndex;
    private static byte frameId;
    /**
     * Passed whole to GameLoader.drawPartList together with one row of frameParts.
     */
    private static short[] frameRects = new short[]{0, 1, 63, 68, 66, 1, 69, 64, 136, 1, 25, 27, 138, 32, 22, 21, 140, 54,
            14, 13, 1, 73, 18, 17, 20, 73, 25, 17, 46, 73, 17, 17, 64, 68, 40, 23, 113, 74, 3, 3, 118, 75, 3, 1,};
    /**
     * Each row is one animation frame, made of four-value groups; later frames add groups, so more
     * parts are drawn.
     */
    private static short[][] frameParts = new short[][]{{1, 72, -106, -92,}, {1, 80, -99, -80,}, {1, 72, -95, -90,},
            {1, 72, -76, -99,}, {1, 72, -66, -82,},
            {1, 80, -60, -68,}, {1, 72, -47, -82,}, {1, 80, -38, -64,}, {1, 72, -37, -81,}, {1, 72, -37, -98,},
            {1, 72, -36, -86,}, {1, 80, -35, -73,},
            {1, 72, -36, -90,}, {1, 72, -36, -86,}, {1, 80, -36, -77,}, {1, 72, -36, -86,}, {1, 16, -48, -117,},
            {1, 0, -63, -182,}, {1, 8, -68, -170,},
            {1, 0, -63, -192,}, {1, 8, -68, -168,}, {1, 0, -63, -172, 1, 32, -2, -181,},
            {1, 0, -63, -172, 1, 32, -2, -181, 1, 24, 2, -193,}, {1, 8, -68, -168,},
            {1, 0, -63, -172, 1, 32, -2, -181,}, {1, 0, -63, -172, 1, 32, -2, -181, 1, 24, 2, -193,},
            {1, 0, -63, -172,}, {1, 0, -63, -172, 1, 40, -33, -325,},
            {1, 0, -63, -172, 1, 40, -34, -203, 1, 48, -37, -306,},
            {1, 48, -37, -231, 1, 8, -65, -167, 1, 40, -34, -184, 1, 56, -34, -311,},
            {1, 0, -63, -172, 1, 40, 9, -201, 1, 48, -36, -211, 1, 56, -33, -268,},
            {1, 8, -65, -167, 1, 40, 11, -169, 1, 56, -34, -239, 1, 48, -37, -184,},
            {1, 0, -63, -172, 1, 40, 11, -152, 1, 48, -13, -216, 1, 56, -33, -203,},
            {1, 8, -65, -167, 1, 40, 11, -152, 1, 56, -34, -184, 1, 48, 19, -199,},
            {1, 0, -63, -172, 1, 40, 11, -152, 1, 48, 34, -152, 1, 56, 2, -199,},
            {1, 0, -63, -172, 1, 40, 11, -152, 1, 48, 34, -152, 1, 56, 30, -199,},
            {1, 0, -63, -172, 1, 40, 11, -152, 1, 48, 34, -152, 1, 56, 61, -177,},
            {1, 0, -63, -172, 1, 40, 11, -152, 1, 48, 34, -152, 1, 56, 68, -152,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 29, -152, 1, 56, 63, -152,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 29, -152, 1, 56, 58, -152,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 54, -152,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 52, -152,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 52, -152, 1, 32, 2, -184,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 52, -152, 1, 32, 2, -184, 1, 24, 6, -199, 1, 64,
                    55, -132,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 52, -152, 1, 32, 2, -184, 1, 24, 6, -199, 1, 64, 37, -132,},
            {1, 0, -63, -172, 1, 40, 6, -152, 1, 48, 26, -152, 1, 56, 52, -152, 1, 32, 2, -184, 1, 24, 6, -199, 1, 64, 27, -132,},};
    /**
     * Every frame id appears twice, so each frame stays on screen for two drawFrame calls; ids run
     * 0 to 45 and must stay valid rows of frameParts.
     */
    private static byte[] frameSequence = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
            10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15,
            16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 28, 28, 29,
            29, 30, 30, 31, 31, 32, 32, 33, 33, 34, 34,
            35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 40, 40, 41, 41, 42, 42, 43, 43, 44, 44, 45, 45,};

    /**
     * Text is centred on x 120 of the 240-wide screen (anchor 17 is HCENTER | TOP). The shadow
     * goes first, one pixel lower, so the text covers all but its bottom edge.
     */
    public static final void drawShadowText(Graphics g, int shadowColor, int textColor, int x, int y, int w, String text,
                                            int align) {
        g.setColor(shadowColor);
        g.drawString(text, 120, y + 1, 17);
        g.setColor(textColor);
        g.drawString(text, 120, y, 17);
    }

    /**
     * Leaves the clip set to this rectangle; callers reset it to the full screen before drawing
     * text.
     */
    public static final void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * The clip is one pixel larger because drawRect covers w + 1 by h + 1 pixels, and a clip of w
     * by h would cut off the right and bottom edges.
     */
    private static void drawClipRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public static final void drawFrame(Graphics g, int type) {
        fillClipRect(g, 0, 0, 240, 320, 0xffffff);
        switch (type) {
            case 0:
                // Once frameIndex reaches the end, the animation stops advancing and nothing more
                // is drawn.
                if (frameIndex < frameSequence.length) {
                    // A negative frame id (-1, or the hint's -2) skips drawing for this call but
                    // still advances the index.
                    if (frameId >= 0) {
                        GameLoader.drawPartList(g, 0, 120, 280, frameRects, frameParts[frameId], 1);
                    }
                    // Steps back so the index ends on the last element and the last frame id is
                    // held.
                    if (++frameIndex >= frameSequence.length) {
                        frameIndex--;
                    }
                    frameId = frameSequence[frameIndex];
                }
                break;
        }
    }

    public static final void drawMenuDialog(Graphics g, int cursor, int dialogType) {
        // dialogType must be 0 to 3; any other value leaves msg null and the length call below
        // throws.
        String msg = null;
        switch (dialogType) {
            case 0:
                msg = dialogTexts[5];
                // Types 0, 2 and 3 clear to black; type 1 draws over whatever is already on
                // screen.
                fillClipRect(g, 0, 0, 240, 320, 0);
                break;
            case 1:
                msg = dialogTexts[1];
                break;
            case 2:
                msg = dialogTexts[8];
                fillClipRect(g, 0, 0, 240, 320, 0);
                break;
            case 3:
                msg = dialogTexts[9];
                fillClipRect(g, 0, 0, 240, 320, 0);
                break;
        }
        GameLoader.drawClippedImage(g, 4, 79, 0, 0, 116, 35, GameLoader.menuImages[2]);
        GameLoader.drawTransformedRegion(g, 120, 79, 0, 0, 116, 35, 0, 1, GameLoader.menuImages[2]);
        // Highlight rows are 25 px apart from y 143, matching the two option labels drawn 2 px
        // lower at 145 + i * 25.
        GameLoader.drawClippedImage(g, 4, 143 + cursor * 25, 0, 35, 116, 19, GameLoader.menuImages[2]);
        GameLoader.drawTransformedRegion(g, 120, 143 + cursor * 25, 0, 35, 116, 19, 0, 1,
                GameLoader.menuImages[2]);
        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        // Centring assumes 14 px per character: 4 characters give (240 - 56) >> 1 = 92. The first
        // pass is the shadow, one pixel below the white pass.
        GameCanvas.fontRenderer.drawText(g, msg, -13825535, (240 - msg.length() * 14) >> 1, 91, 240, false, 0);
        GameCanvas.fontRenderer.drawText(g, msg, -1, (240 - msg.length() * 14) >> 1, 90, 240, false, 0);
        for (int i = 0; i < 2; i++) {
            GameCanvas.fontRenderer.drawText(g, dialogTexts[i + 2], -1, (240 - dialogTexts[i + 2].length() * 14) >> 1,
                    145 + i * 25, 240, false, 0);
        }
    }

    public static final void drawHeaderBar(Graphics g, int activeIndex, int leftWingOffset, int rightWingOffset, int yOffset,
                                           boolean highlight) {
        g.drawImage(GameLoader.menuImages[0], 0, 0, 20);
        g.setFont(smallFont);
        GameLoader.drawClippedImage(g, 0, yOffset + 1, 0, 0, 120, 20, GameLoader.menuImages[5]);
        GameLoader.drawTransformedRegion(g, 120, yOffset + 1, 0, 0, 120, 20, 2, 0, GameLoader.menuImages[5]);
        GameLoader.drawClippedImage(g, leftWingOffset, yOffset + 8, 0, 20, 79, 5, GameLoader.menuImages[5]);
        GameLoader.drawTransformedRegion(g, rightWingOffset + 162, yOffset + 8, 0, 20, 79, 5, 2, 0,
                GameLoader.menuImages[5]);
        for (int i = 0; i < 2; i++) {
            GameLoader.drawClippedImage(g, 0, yOffset + 19 + i, 0, 25, 120, 1, GameLoader.menuImages[5]);
            GameLoader.drawTransformedRegion(g, 120, yOffset + 19 + i, 0, 25, 120, 1, 2, 0, GameLoader.menuImages[5]);
        }
        g.setClip(0, 0, 240, 320);
        // menuItems needs at least six entries here; drawTabMenu also reads entries 7 to 10.
        for (int i = 0; i < 6; i++) {
            // Only the active row is lit, and only when highlight is true.
            if (i == activeIndex && highlight) {
                drawShadowText(g, 3408896, 16645629, 0, 167 + i * 22, 1, menuItems[i], 17);
            } else {
                drawShadowText(g, 3408896, 10263708, 0, 167 + i * 22, 1, menuItems[i], 17);
            }
        }
    }

    public static final void drawPanel(Graphics g, int panelType, int selectedIndex) {
        fillClipRect(g, 0, 0, 240, 320, 0);
        switch (panelType) {
            case 1:
                g.setFont(smallFont);
                for (int i = 0; i < helpText[1].length; i++) {
                    g.setColor(5920856);
                    g.drawString(helpText[2][i], 121, 71 + i * 22, 17);
                    g.setColor(16777215);
                    g.drawString(helpText[2][i], 120, 71 + i * 22, 17);
                }
                break;
            case 2:
                g.setFont(largeFont);
                GameLoader.drawOutlinedText(g, menuItems[2], 0, 20, 10692128, 15701008, 1);
                fillClipRect(g, 1, 119, 238, 28, 1710618);
                fillClipRect(g, 1, 156, 238, 28, 1710618);
                // The selected row moves down 34 px per index from y 119.
                fillClipRect(g, 1, 119 + selectedIndex * 34, 238, 28, 4539717);
                drawClipRect(g, 1, 119 + selectedIndex * 34, 238, 28, 10395294);
                fillClipRect(g, 1, 119 + selectedIndex * 34, 238, 28, 4539717);
                drawClipRect(g, 1, 119 + selectedIndex * 34, 238, 28, 10395294);
                g.setClip(0, 0, 240, 320);
                g.setColor(16740864);
                g.fillRoundRect(91, 129, 118, 6, 5, 5);
                g.setColor(12319274);
                // Volume 0 to 10 maps to 0 to 116 px of fill; volume 5 gives 58 px, and the knob
                // sits at x 90 + 58 = 148.
                g.fillRoundRect(92, 130, GameCanvas.soundVolume * 116 / 10, 4, 5, 5);
                GameLoader.drawClippedImage(g, 90 + GameCanvas.soundVolume * 116 / 10, 123, 42, 43, 5, 7,
                        GameLoader.menuImages[6]);
                GameLoader.drawClippedImage(g, 23, 126, 0, 0, 49, 15, GameLoader.menuImages[6]);
                GameLoader.drawClippedImage(g, 23, 159, 0, 16, 49, 20, GameLoader.menuImages[6]);
                if (GameCanvas.vibrateOn) {
                    GameLoader.drawClippedImage(g, 99, 158, 0, 56, 35, 18, GameLoader.menuImages[6]);
                } else {
                    GameLoader.drawClippedImage(g, 99, 158, 0, 37, 35, 18, GameLoader.menuImages[6]);
                }
                break;
            case 3:
                g.setFont(largeFont);
                GameLoader.drawOutlinedText(g, menuItems[3], 0, 20, 10692128, 15701008, 1);
                g.setFont(smallFont);
                for (int i = 0; i < helpText[0].length; i++) {
                    g.setColor(5920856);
                    g.drawString(helpText[0][i], 121, 71 + i * 22, 17);
                    g.setColor(16777215);
                    g.drawString(helpText[0][i], 120, 70 + i * 22, 17);
                }
                break;
            case 4:
                g.setFont(largeFont);
                GameLoader.drawOutlinedText(g, menuItems[4], 0, 20, 10692128, 15701008, 1);
                g.setFont(smallFont);
                for (int i = 0; i < helpText[1].length; i++) {
                    g.setColor(5920856);
                    g.drawString(helpText[1][i], 121, 71 + i * 22, 17);
                    g.setColor(16777215);
                    g.drawString(helpText[1][i], 120, 70 + i * 22, 17);
                }
                break;
        }
    }

    /**
     * progress is in pixels across the 240-wide bar.
     */
    public static final void drawProgressBar(Graphics g, int progress) {
        fillClipRect(g, 0, 0, 240, 320, 0);
        fillClipRect(g, 0, 299, 240, 1, 5262926);
        fillClipRect(g, 0, 300, progress, 2, 10692128);
        fillClipRect(g, 0, 302, 240, 1, 5262926);
        // The hint is shown only when loadDone equals 2.
        if (GameLoader.loadDone == 2) {
            drawBlinkingHint(g);
        }
        g.setColor(10692128);
        g.setFont(smallFont);
        g.setClip(0, 0, 240, 320);
        // Converts pixels to a percentage: 120 px gives 120 * 100 / 240 = 50%.
        g.drawString(progress * 100 / 240 + "%", 200, 278, 20);
        GameCanvas.fontRenderer.drawText(g, tipTexts[GameCanvas.tipIndex], -1, (240 - tipTexts[GameCanvas.tipIndex].length() * 14) >> 1, 20, 240,
                false, 0);
    }

    public static final void drawBlinkingHint(Graphics g) {
        // This makes an 11-call cycle. Indices 0 to 5 draw the hint at y 278, and indices 6 to 10
        // draw it 2 px higher.
        if (frameIndex <= 5) {
            frameId = 0;
        } else {
            frameId = -2;
            if (frameIndex >= 10) {
                // The increment below brings this back to 0 and restarts the cycle.
                frameIndex = -1;
            }
        }
        frameIndex++;
        g.setClip(0, 0, 240, 320);
        GameCanvas.fontRenderer.drawText(g, dialogTexts[0], -5395284, (240 - dialogTexts[0].length() * 14) >> 1,
                278 + frameId, 240, true, 0);
    }

    public static final void drawTabMenu(Graphics g, int selectedIndex) {
        g.setFont(smallFont);
        // 15 by 20 tiles of 16 px cover the full 240 by 320 screen.
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 20; j++) {
                GameLoader.drawClippedImage(g, i << 4, j << 4, 111, 8, 16, 16, GameLoader.menuImages[1]);
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i == selectedIndex) {
                // Items are 22 px apart from y 108. The selected one gets the background image
                // plus two one-pixel strips at +1 and +21.
                GameLoader.drawTransformedRegion(g, 10, 108 + i * 22, 0, 2, 110, 23, 0, 0, GameLoader.menuImages[1]);
                GameLoader.drawTransformedRegion(g, 120, 108 + i * 22, 0, 2, 110, 23, 0, 1, GameLoader.menuImages[1]);
                for (int j = 0; j < 2; j++) {
                    GameLoader.drawTransformedRegion(g, 0, 108 + i * 22 + 1 + j * 20, 8, 26, 120, 1, 0, 0,
                            GameLoader.menuImages[1]);
                    GameLoader.drawTransformedRegion(g, 120, 108 + i * 22 + 1 + j * 20, 8, 26, 120, 1, 0, 1,
                            GameLoader.menuImages[1]);
                }
                g.setClip(0, 0, 240, 320);
                GameLoader.drawOutlinedText(g, menuItems[i + 7], 0, 110 + i * 22, 13328685, 16777215, 1);
            } else {
                // The unselected branch draws no image, so it only needs the clip reset before the
                // text.
                g.setClip(0, 0, 240, 320);
                GameLoader.drawOutlinedText(g, menuItems[i + 7], 0, 110 + i * 22, 3211805, 16777215, 1);
            }
        }
    }

    public static final void drawTextLines(Graphics g, String[] lines) {
        // The 50-px box fits lines placed 20 px apart from y 5. Each line gets a black shadow one
        // pixel lower.
        fillClipRect(g, 0, 0, 240, 50, 2831155);
        drawClipRect(g, 0, 0, 239, 50, 11053224);
        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(0);
            g.drawString(lines[i], 5, 6 + i * 20, 20);
            g.setColor(15395562);
            g.drawString(lines[i], 5, 5 + i * 20, 20);
        }
    }

    public static final void drawLetterbox(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The top band covers 40 px and the bottom band covers 120 px, leaving y 40 to 200
        // visible.
        g.fillRect(0, 0, 240, 40);
        g.fillRect(0, 200, 240, 120);
    }

    public static final void drawBottomBar(Graphics g, int yOffset, int xOffset) {
        // 15 tiles of 16 px span the 240-px width.
        for (int i = 0; i < 15; i++) {
            g.setClip(i << 4, yOffset, 16, 24);
            g.drawImage(GameLoader.menuImages[4], i << 4, yOffset, 20);
            GameLoader.drawTransformedRegion(g, i << 4, 296, 0, 0, 16, 24, 1, 0, GameLoader.menuImages[4]);
        }
    }

    public static final void drawPauseScreen(Graphics g) {
        fillClipRect(g, 0, 0, 240, 320, 2831155);
        drawClipRect(g, 0, 0, 239, 319, 11053224);
        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        drawShadowText(g, 0, 15395562, 0, 70, 1, dialogTexts[10], 17);
        // The bobbing hint shares its counter with the frame animation.
        drawBlinkingHint(g);
    }

    public static final void drawSplashScreen(Graphics g) {
        fillClipRect(g, 0, 0, 240, 320, 0);
        g.drawImage(GameLoader.iconImages[1], 100, 108, 20);
        // 120 - length * 7 is the same 14-px-per-character centring used elsewhere: 4 characters
        // start at x 92.
        GameCanvas.fontRenderer.drawText(g, "手机游戏", -1, 120 - "手机游戏".length() * 7, 178, 240, false, 0);
    }
}
