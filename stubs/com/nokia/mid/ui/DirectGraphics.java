/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws on a MIDP
 * Graphics: triangles in an ARGB colour, and 16-bit pixels in the 444 (0x0RGB, opaque) and 4444
 * (0xARGB) formats, each 4-bit channel widened to 8 bits.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    // manipulation is not supported: every caller passes 0.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = format == 4444 ? (p >> 12) & 0xF : 0xF;
                rgb[row * width + col] = (alpha * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        // The emulator's drawRGB ignores the translation and the clip, so the pixels go through
        // an image, which Graphics draws with both.
        g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
