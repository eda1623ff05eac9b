/*
 * Plays one of four looping frame sequences for a sprite, picked by animation. Every frameDelay
 * milliseconds update advances the step counter stepCount and maps it through frameSequences to a
 * frame index. paint applies the matching horizontal nudge from frameOffsets. The colors table
 * is also read by Effect's screen wipe.
 */
import javax.microedition.lcdui.Graphics;

public class Palette extends Entity {
    public static int[] colors = new int[]{35020, 14492160, 5614114, 15427225};
    public static String[] keys = new String[]{"bling", "wow", "dlin", "boom"};
    public static String[] names = new String[]{"Bling", "Wow", "D:lin", "Boom"};
    /**
     * Each row lists frame indices into the sprite's frames. frameOffsets has a row of the same
     * length, giving an x shift in pixels per step.
     */
    public static int[][] frameSequences = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 1, 2, 3, 4, 4, 3, 2, 6, 7, 8, 9, 9, 8, 7, 6}, {0, 0, 1, 2, 2, 1, 0, 0, 3, 4, 4, 3}, {0, 0, 1, 1, 2, 3, 4, 5, 5, 6, 6, 7, 8, 9}};
    public static int[][] frameOffsets = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -10, -10, -10, -10, -10, -10, -10, 0, -15, -15, -15, -15, -15, -15, 0}, {0, 0, 0, -10, -10, 0, 0, 0, 0, -20, -20, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    public int animation = 0;

    public Palette(BaseScreen screen, ImageFrame[] frameSet, int layer, int startX, int startY, int animation) {
        super(screen, frameSet, layer);
        super.x = startX;
        super.y = startY;
        super.fixedX = startX << Entity.SHIFT;
        super.fixedY = startY << Entity.SHIFT;
        super.frameDelay = 135L;
        this.animation = animation;
    }

    public int getKind() {
        return 0;
    }

    public void update(int keys) {
        // spawnTime holds the time of the last frame change, so steps advance at most once per 135
        // ms.
        if (System.currentTimeMillis() - super.spawnTime >= super.frameDelay) {
            super.stepCount = super.stepCount + 1 & 0xFFFF;
            // Example: animation 1 has 16 steps, so stepCount 9 selects step 9, showing frame 7
            // shifted 15 pixels left. stepCount wraps at 65535 through the mask.
            int i = super.stepCount % frameSequences[animation].length;
            super.frameIndex = frameSequences[animation][i];
            super.spawnTime = System.currentTimeMillis();
        }

    }


    public void paint(Graphics graphics, int originX, int originY) {
        if (super.visible) {
            super.frames[super.frameIndex].draw(graphics, super.x + super.offsetX + originX + frameOffsets[animation][super.stepCount % frameSequences[animation].length], super.y + super.offsetY + originY, super.frames[super.frameIndex].alphaMode);
        }

    }

}
