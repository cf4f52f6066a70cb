/*
 * Renders text with a bitmap font read from a resource. loadFont reads the whole resource into
 * memory, and parseFont splits it into a character table and a 24-byte bitmap for each character.
 * Both are kept in static arrays, so every instance uses the most recent load. drawText needs such
 * a load first, because glyphChars is null until then. For each character it expands the bitmap
 * into a 14 by 14 ARGB buffer, draws it with alpha and advances 14 px.
 */
package com.quavara.king;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private byte[] data = null;
    /**
     * Single-bit masks ordered from the high bit down, so bitMasks[l] tests pixel column l of a
     * glyph byte, reading left to right.
     */
    private final int[] bitMasks;
    /**
     * Static and assigned by parseFont, so loading another font replaces the glyphs used by every
     * BitmapFont instance.
     */
    private static byte[][] glyphs;
    private static char[] glyphChars;
    /**
     * One color per glyph row, 12 in all, used by drawText in place of the color argument when
     * useColors is set.
     */
    private int[] colors = new int[]{-256, -67072, -133632, -134656, -267776, -335104, -402176, -470272, -670720, -738304, -739584, -806399};
    private int alphaMask = 0xff000000;

    public BitmapFont() {
        final int[] array = new int[8];
        array[0] = 128;
        array[1] = 64;
        array[2] = 32;
        array[3] = 16;
        array[4] = 8;
        array[5] = 4;
        array[6] = 2;
        array[7] = 1;
        bitMasks = array;
    }

    /**
     * The name is made absolute by prefixing "/", so "font.bin" is looked up as "/font.bin". If
     * reading fails, the trace is printed and parsing is skipped.
     */
    public final void loadFont(final String s) {
        final Class type = this.getClass();
        final StringBuffer sb = new StringBuffer("/");
        sb.append(s);
        final InputStream stream = GameCanvas.openResource(type, sb.toString());
        try {
            data = GameLoader.readToEnd(stream);
            this.parseFont(data);
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        System.gc();
    }

    private void parseFont(final byte[] bytes) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Five header bytes are skipped unread. After the int count come count chars of two
            // bytes each, then count blocks of 24 bytes, so a font with 3 glyphs takes 5 + 4 + 6 +
            // 72 = 87 bytes.
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            final int glyphCount = dataInputStream.readInt();
            // The arrays are allocated before their contents are read. If the data ends early, the
            // exception is printed and the arrays keep whatever was filled in.
            glyphChars = new char[glyphCount];
            glyphs = new byte[glyphCount][24];
            for (int i = 0; i < glyphCount; ++i) {
                glyphChars[i] = dataInputStream.readChar();
            }
            for (int j = 0; j < glyphCount; ++j) {
                for (int k = 0; k < 24; ++k) {
                    glyphs[j][k] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        System.gc();
    }

    public final void drawText(final Graphics graphics, final String s, final int color, final int x, final int y, final int anchor, final boolean useColors, final int flags) {
        int penX = x;
        int penY = y;
        for (int i = 0; i < s.length(); ++i) {
            final char ch = s.charAt(i);
            if (ch == '\r') {
                penX = x;
                penY += 14;
            } else if (ch != '\n') {
                // unknown characters fall back to the first glyph
                int glyphIndex = 0;
                for (int n = 0; n < glyphChars.length; ++n) {
                    if (glyphChars[n] == ch) {
                        glyphIndex = n;
                        break;
                    }
                }
                final byte[] glyph = glyphs[glyphIndex];
                // A glyph is 12 rows of two bytes: all 8 bits of the first byte and the top 4 bits
                // of the second give 12 columns. They go into a fresh buffer with a one-pixel
                // border, so row k fills indices 15 + 14k to 26 + 14k. Row 0 fills 15..26 and row
                // 1 fills 29..40.
                final int[] pixels = new int[14 * 14];
                int pixel = 14;
                for (int k = 0; k < 12; ++k) {
                    ++pixel;
                    for (int l = 0; l < 8; ++l) {
                        if ((glyph[k << 1] & bitMasks[l]) == bitMasks[l]) {
                            if (useColors) {
                                pixels[pixel] = colors[k];
                            } else {
                                pixels[pixel] = color;
                            }
                        } else {
                            // Unset bits stay 0, and so do the border pixels and the unused bottom
                            // row. A value of 0 is fully transparent because drawRGB is called
                            // with alpha processing on.
                            pixels[pixel] = 0;
                        }
                        ++pixel;
                    }
                    for (int l = 0; l < 4; ++l) {
                        if ((glyph[(k << 1) + 1] & bitMasks[l]) == bitMasks[l]) {
                            if (useColors) {
                                pixels[pixel] = colors[k];
                            } else {
                                pixels[pixel] = color;
                            }
                        } else {
                            pixels[pixel] = 0;
                        }
                        ++pixel;
                    }
                    ++pixel;
                }
                graphics.drawRGB(pixels, 0, 14, penX, penY, 14, 14, true);
                penX += 14;
                // Wrapping is fixed at 240 px and returns to the starting x rather than to the
                // screen edge.
                if (penX > 240) {
                    penX = x;
                    penY += 14;
                }
            }
        }
    }
}
