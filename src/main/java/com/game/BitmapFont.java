/*
 * Renders text from a monochrome bitmap font with one glyph per charset character, read from a
 * .kdmf resource. load must run before any drawing, because it fills the charset, the advance
 * widths and a flat glyph byte array. drawString measures the text with stringWidth and shifts the
 * origin by the anchor bits. For each character it then copies that glyph's bytes into the shared
 * currentGlyph buffer, and drawGlyph plots the set bits one pixel at a time.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private static BitmapFont instance;
    private int dataSize;
    private int glyphHeight;
    private int glyphWidthBytes;
    private int charCount;
    private String charset = "";
    private int asciiWidth;
    private int[] advances;
    private int[] glyphData;
    private int[] currentGlyph;
    private int glyphBytes;

    public BitmapFont() {
        new Random();
    }

    /**
     * The font is created on the first call, and later calls return that same object, so one
     * loaded font is shared by all callers.
     */
    public static BitmapFont getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }

        return instance;
    }

    /**
     * The file is read in this order: a height byte, a bytes-per-row byte, a big-endian 16-bit
     * glyph count, that many UTF-16 chars, a narrow advance byte, two bytes (wide advance, then
     * line height), and finally count × height × bytes-per-row glyph bytes. Raw read() and
     * readChar() work on one stream, so the fields arrive in file order. Any exception is printed
     * and leaves the font partly loaded.
     */
    public final void load(String str) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(new StringBuffer("/").append(str).append(".kdmf").toString());
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.glyphHeight = inputStream.read();
            this.glyphWidthBytes = inputStream.read();
            this.glyphBytes = this.glyphHeight * this.glyphWidthBytes;
            this.currentGlyph = new int[this.glyphBytes];
            this.charCount = (inputStream.read() << 8) + inputStream.read();
            this.dataSize = this.charCount * this.glyphHeight * this.glyphWidthBytes;

            int i;
            for(i = 0; i < this.charCount; ++i) {
                char readChar = dataInputStream.readChar();
                this.charset = new StringBuffer(String.valueOf(this.charset)).append(readChar).toString();
            }

            this.asciiWidth = inputStream.read();
            this.advances = new int[2];

            for(i = 0; i < 2; ++i) {
                this.advances[i] = inputStream.read();
            }

            this.glyphData = new int[this.dataSize];

            for(i = 0; i < this.dataSize; ++i) {
                this.glyphData[i] = inputStream.read();
            }

            System.out.println("load MatrixFontData Success!");
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: with asciiWidth 8, "ab" is 16 wide, and HCENTER moves x left by 8 so the text
     * centers on the given x. BOTTOM lifts y by the full line height, while VCENTER or BASELINE
     * lifts it by half.
     */
    public final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        int length = str.length();
        int offset = 0;
        int width = this.stringWidth(str);
        // Anchor bits as in Graphics: RIGHT 8, BOTTOM 32, HCENTER 1, VCENTER 2, BASELINE 64
        if ((anchor & 8) != 0) {
            x -= width;
        }

        if ((anchor & 32) != 0) {
            y -= this.advances[1];
        }

        if ((anchor & 1) != 0) {
            x -= width >> 1;
        }

        if ((anchor & 2) != 0 || (anchor & 64) != 0) {
            y -= this.advances[1] >> 1;
        }

        for(int idx = 0; idx < length; ++idx) {
            char ch = str.charAt(idx);
            int glyphIndex;
            // Characters missing from the charset use the last glyph
            if ((glyphIndex = this.charset.indexOf(ch)) == -1) {
                System.arraycopy(this.glyphData, (this.charCount - 1) * this.glyphBytes, this.currentGlyph, 0, this.glyphBytes);
            } else {
                System.arraycopy(this.glyphData, glyphIndex * this.glyphBytes, this.currentGlyph, 0, this.glyphBytes);
            }

            // Both branches draw the same glyph and differ only in the advance. The advances match
            // stringWidth, so anchoring agrees with what is drawn.
            if (ch < 127) {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.asciiWidth;
            } else {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.advances[0];
            }
        }
    }

    /**
     * Each row holds glyphWidthBytes bytes, with the most significant bit leftmost, and byte col
     * covers pixels col*8..col*8+7. Each set bit is plotted as a one-pixel line in the current
     * color. For example, byte 0x80 at col 1 lights pixel x+8.
     */
    private void drawGlyph(Graphics graphics, int x, int y) {
        for(int row = 0; row < this.glyphHeight; ++row) {
            for(int col = 0; col < this.glyphWidthBytes; ++col) {
                for(int bit = 0; bit < 8; ++bit) {
                    if ((this.currentGlyph[row * this.glyphWidthBytes + col] & 128 >> bit) != 0) {
                        graphics.drawLine(x + (col << 3) + bit, y + row, x + (col << 3) + bit, y + row);
                    }
                }
            }
        }

    }

    public final int stringWidth(String str) {
        int length = str.length();
        int width = 0;

        for(int idx = 0; idx < length; ++idx) {
            char ch;
            if ((ch = str.charAt(idx)) < 127) {
                width += this.asciiWidth;
            } else {
                width += this.advances[0];
            }
        }

        return width;
    }

    public final int getLineHeight() {
        return this.advances[1];
    }
}
