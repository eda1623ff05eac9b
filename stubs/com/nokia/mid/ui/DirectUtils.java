/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It does the work on plain
 * MIDP 2.0: transformed images through drawRegion, pixels in format 4444 through getRGB and
 * drawRGB. getPixels reads the image behind the Graphics (MicroEmulator's DisplayGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
            case 0:
                g.drawImage(img, x, y, anchor);
                return;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                // Only these five values are mapped; the Nokia API also accepts FLIP_VERTICAL
                // (16384) and sums of a flip and a rotation, which this stub rejects.
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] argb = new int[width * height];
            ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
                }
            }
        }

        /**
         * The stub ignores manipulation and format, so pixels are always taken as 4444 and drawn
         * unturned, unlike the Nokia API, which honours both.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int c = 0;
                    // Each nibble n becomes the byte n * 17 (0xF -> 0xFF).
                    for (int shift = 0; shift < 16; shift += 4) {
                        c |= ((p >> shift & 0xF) * 17) << (shift * 2);
                    }
                    argb[row * width + col] = c;
                }
            }
            g.drawRGB(argb, 0, width, x, y, width, height, transparency);
        }
    }
}
