/*
 * ImageFrame wraps an Image together with its size and an alpha mode passed to DirectGraphics
 * drawing. It can swap its image for a cached grayscale copy and back again. Copies made with the
 * second constructor share the source's Image but build their own gray copy.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame {
    
    public static DirectGraphics graphics = null;
    
    public Image image;
    public Image originalImage;
    public Image grayImage;
    public short width;
    public short height;
    
    public int anchor = Graphics.TOP | Graphics.LEFT;
    public int alphaMode;

    public ImageFrame(String fileName) throws Exception {
    	byte[] imgData = Launcher.readResource(fileName);
        this.image = Image.createImage(imgData, 0, imgData.length);
        this.width = (short) image.getWidth();
        this.height = (short) image.getHeight();
        this.originalImage = image;
    }
    
    public ImageFrame(ImageFrame source, int alphaMode) {
        this.image = source.image;
        this.alphaMode = alphaMode;
        this.width = source.width;
        this.height = source.height;
        this.originalImage = source.image;
    }
    
    /**
     * The first call copies the current image into a mutable image and reads it as 4444 pixels.
     * Each pixel gets the average of its three colour nibbles and keeps its alpha nibble, so
     * channels 15, 6 and 3 become gray 8. Later calls reuse the cached grayImage.
     */
    public void toGrayscale() {
         if (grayImage == null) {
              grayImage = Image.createImage(width, height);
              grayImage.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
              DirectGraphics directGraphics = DirectUtils.getDirectGraphics(grayImage.getGraphics());
              short[] pixels = new short[width * height];
              directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, 4444);
              for (int i = 0; i < pixels.length; i++) {
                    short pixel = pixels[i];
                    int alpha = (pixel >> 12) & 0xF;
                    int gray = ((pixel >> 8 & 0xF) + (pixel >> 4 & 0xF) + (pixel & 0xF)) / 3;
                    pixels[i] = (short) ((alpha << 12) | (gray << 8) | (gray << 4) | gray);
              }
              DirectUtils.getDirectGraphics(grayImage.getGraphics()).drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, 4444);
         }
         this.image = grayImage;
    }
    
    public void restore() {
         this.image = this.originalImage;
    }
    
    /**
     * Always drawn with a top-left anchor, so the anchor field is not used here.
     */
    public void draw(Graphics g, int x, int y, int alphaMode) {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, alphaMode);
    }

}
