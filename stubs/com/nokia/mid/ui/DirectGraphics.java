/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members the
 * game calls; DirectUtils supplies the MIDP 2.0 implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** manipulation: 0, 8192 (flip horizontal), or 90, 180, 270 (rotate counter-clockwise). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** format 4444: 4 bits each of alpha, red, green and blue. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
