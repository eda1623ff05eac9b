/*
 * Entity is the base sprite. It holds frames, a layer, a pixel position and a fixed-point
 * position, and it does nothing on update. Its constructor queues every new entity on the screen
 * with addLater. Subclasses override update, paint and getKeys.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {
    /**
     * Fraction bits of the fixed-point positions: one pixel is 1 << 10 = 1024 units, and HALF is
     * 512.
     */
    public static int SHIFT = 10; // FIXED_BITS
    public static int HALF = (1 << SHIFT) / 2;
    public static BaseScreen screen;
    public static BirdGame game;
    public ImageFrame[] frames;
    public long spawnTime;
    public long frameDelay;
    public int fixedX;
    public int fixedY;
    public int velocityX;
    public int velocityY;
    public int frameCount;
    public int frameIndex;
    public int x;
    public int y;
    public int targetY;
    public int offsetX;
    public int offsetY;
    public int layer;
    public int width;
    public int height;
    public int stepCount;
    public int pending = 0;
    public boolean visible = true;
    
    public Entity(BaseScreen screen, ImageFrame[] frames, int layer) {
        this.frames = frames;
        this.layer = layer;
        this.frameCount = frames.length;
        this.frameIndex = 0;
        // The static screen is overwritten on each construction, so all entities share the most
        // recently passed screen.
        Entity.screen = screen;
        screen.addLater(this);
        // Size comes from the first frame only, and stays 0 if that frame is null. frames itself
        // must not be null, because its length is read above.
        if(frames[0]!=null){
            this.width = frames[0].width;
            this.height = frames[0].height;
        }
    }

    public int getKeys() {
        return 0;
    }

    public void remove() {
        screen.removeLater(this);
    }

    public void update(int keys) {
    }

    public void paint(Graphics g, int baseX, int baseY) {
        if (visible) {
            frames[frameIndex].draw(g, x + offsetX + baseX, y + offsetY + baseY, frames[frameIndex].alphaMode);
        }
    }
}
