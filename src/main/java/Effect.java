/*
 * Draws procedural visual effects as one Entity, choosing the effect by type and advancing a
 * per-type state machine in state. update moves the state machine, and paint renders the result
 * inside a clip rectangle shared through static fields by every effect. Types 2 and 3 are
 * spawners: they create type 1 tiles or type 4 circles with staggered start delays. Every 5
 * seconds they tell those children to fade out and build a new set with a new random colour. Type
 * 5 is a bouncing line with a fading trail, type 6 a rotating ring of dots, type 7 a drifting
 * tiled image, and type 8 a full-screen wipe. Waits use BirdGame.elapsedMillis, and motion and
 * counters advance once per update call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Effect extends Entity {
    public static int defaultColor = 15229979;
    /**
     * Shared bounds for every effect. draw clips to this rectangle, type 5 lines bounce off its
     * edges, type 3 centres and sizes its rings from it, and type 7 tiles enough images to cover
     * it.
     */
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int clipRight = 0;
    public static int clipBottom = 0;
    /**
     * Per-tick movement of the type 5 line's start point (x, y). It is reset to plus or minus
     * velocityX whenever that point reaches a vertical clip edge.
     */
    public int startStepX;
    public int endStepX;
    public int startStepY;
    public int endStepY;
    /**
     * Other end of the type 5 line, moving independently of x and y by endStepX and endStepY.
     */
    public int endX;
    /**
     * Phase of the per-type state machine. The constructor sets 4, which draw skips and update
     * leaves untouched, so a creator must set 0 or 6 to start the effect. For every type, 2 means
     * finish and remove; 6 means wait until delay has passed since startTime, then go to 0.
     */
    public int state;
    /**
     * Colour that fades move toward, as an RGB int handed to GameScreen.blendColor.
     */
    public int targetColor;
    public int color;
    public int type;
    /**
     * Step passed to GameScreen.blendColor on each fading tick. It also sets how much darker each
     * segment of the type 5 trail becomes.
     */
    public int fadeStep;
    public int endY;
    /**
     * Number of stored positions kept for the type 5 trail. With 0, each new entry is dropped
     * right away and nothing is drawn.
     */
    public int trailLength;
    /**
     * Diameter of each type 6 dot. draw subtracts half of it to centre the dot on its point.
     */
    public int radius;
    public int angle;
    /**
     * Type 7's accumulated angle for the vertical drift. It grows each tick by offsetX weighted by
     * the cosine of angle.
     */
    public int phase;
    /**
     * Ticks counted in the current type 8 wipe phase.
     */
    public int counter;
    /**
     * Endpoint histories of the type 5 line. The four vectors are always added to and trimmed
     * together, and index 0 is the oldest.
     */
    public Vector startXs;
    public Vector startYs;
    public Vector endXs;
    public Vector endYs;
    /**
     * Together with delay, gates state 6 of tiles, circles and lines, and state 1 of spawners,
     * against BirdGame.elapsedMillis.
     */
    public long startTime;
    public long delay;
    /**
     * Tiles or circles made by a type 2 or 3 spawner. The list is replaced with a new Vector each
     * time the spawner re-enters state 0, after the old members have been set to state 2.
     */
    public Vector children;
    /**
     * When false, type 6 keeps its colour, although the target is still re-rolled each tick while
     * colour equals it.
     */
    public boolean colorCycling;

    /**
     * Sets the integer position and the fixed-point fixedX and fixedY (shifted up by Entity.SHIFT)
     * together, and starts the sprite idle in state 4.
     */
    public Effect(BaseScreen screen, ImageFrame[] frameSet, int layer, int startX, int startY, int type) {
        super(screen, frameSet, layer);
        this.type = type;
        super.x = startX;
        super.y = startY;
        super.fixedX = startX << Entity.SHIFT;
        super.fixedY = startY << Entity.SHIFT;
        this.state = 4;
    }

    public int getKind() {
        return 0;
    }

    public void update(int keys) {
        switch(this.type) {
            // Tiles and circles pulse. State 0 fades in to targetColor, 1 passes to 5 on the next
            // tick, and 5 fades to black and returns to 0. The shape blinks until its spawner sets
            // state 2, which fades it to black and removes it.
            case 1:
            case 4:
                switch(this.state) {
                    case 0:
                        this.color = GameScreen.blendColor(this.targetColor, this.color, this.fadeStep);
                        // Advances only once blendColor returns exactly targetColor; until then
                        // the sprite stays in state 0.
                        if (this.color == this.targetColor) {
                                this.state = 1;
                        }
                        break;
                    case 1:
                        this.state = 5;
                        break;
                    case 2:
                        this.color = GameScreen.blendColor(0, this.color, this.fadeStep);
                        if (this.color == 0) {
                            this.remove();
                        }
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                    case 5:
                        this.color = GameScreen.blendColor(0, this.color, this.fadeStep);
                        if (this.color == 0) {
                                this.state = 0;
                        }
                        break;
                    case 6:
                        if (BirdGame.elapsedMillis - this.startTime >= this.delay) {
                            this.state = 0;
                        }
                }

                return;
            // Type 2 builds tiles in state 0, waits in state 1, then in state 5 sets every tile to
            // fade out. It then returns to state 0 to build a new grid, and waits 5000 ms before
            // the next round. The first wait uses the startTime and delay its creator set.
            case 2:
                switch(this.state) {
                    case 0:
                        // Split the area into a 4x4 grid of fading tiles started one after another.
                        this.children = new Vector();
                        int columns = 4;
                        int rows = 4;
                        // Example: width 100 and height 80 give 25x20 tiles. Cell 5 sits at column
                        // 1, row 1, which is (x+25, y+20), and starts 500 ms after the first, so
                        // the 16 tiles light up over 1.5 s. Pixels left over when width or height
                        // is not a multiple of 4 stay uncovered.
                        int cellWidth = this.width / columns;
                        int cellHeight = super.height / rows;

                        for(int cell = 0; cell < rows * columns; ++cell) {
                            int cellX = cellWidth * (cell % columns) + super.x;
                            int cellY = cellHeight * (cell / rows) + super.y;
                            Effect tile = new Effect(Entity.screen, GameScreen.instance.indicatorImages, super.layer, cellX, cellY, 1);
                            tile.targetColor = this.targetColor;
                            tile.color = this.color;
                            tile.fadeStep = this.fadeStep;
                            tile.width = cellWidth;
                            tile.height = cellHeight;
                            // Each tile waits its own delay in state 6 before it starts fading in.
                            tile.state = 6;
                            tile.startTime = BirdGame.elapsedMillis;
                            tile.delay = cell * 100;
                            this.children.addElement(tile);
                        }

                        this.state = 1;
                        break;
                    case 1:
                        if (BirdGame.elapsedMillis - this.startTime >= this.delay) {
                            this.state = 5;
                        }
                        break;
                    case 2:
                        for(int child = 0; child < this.children.size(); ++child) {
                            ((Effect)this.children.elementAt(child)).state = 2;
                        }

                        // The spawner removes itself at once. Tiles already set to state 2 keep
                        // updating until they fade to black and remove themselves.
                        removeSprite(this);
                        break;
                    case 3:
                    case 4:
                        break;
                    case 5:
                        for(int child = 0; child < this.children.size(); ++child) {
                            ((Effect)this.children.elementAt(child)).state = 2;
                        }

                        this.state = 0;
                        // The grid built on the next tick takes this new target and the spawner's
                        // current colour.
                        this.targetColor = GameScreen.randomColor();
                        this.startTime = BirdGame.elapsedMillis;
                        this.delay = 5000L;
                }
                break;
            case 3:
                switch(this.state) {
                    case 0:
                        // Concentric circles around the centre of the clip area, each larger than the last.
                        this.children = new Vector();
                        int rings = 10;
                        int diameter = 15;
                        // Example: a clip 200 wide gives growth (500 - 15) / 10 = 48. Diameters
                        // then run 15, 63, 111 and so on up to 15 + 9 * 48 = 447, over twice the
                        // clip width. Ring n starts 150 * n ms after the spawn.
                        int growth = ((clipRight - clipLeft) * 5 / 2 - diameter) / rings;
                        int centerX = clipLeft + (clipRight - clipLeft) / 2;
                        int centerY = clipTop + (clipBottom - clipTop) / 2;

                        for(int ring = 0; ring < rings; ++ring) {
                            // fillArc takes a bounding box, so subtracting half the diameter
                            // centres every ring on the clip centre.
                            int ringX = centerX - diameter / 2;
                            int ringY = centerY - diameter / 2;
                            Effect circle = new Effect(Entity.screen, GameScreen.instance.indicatorImages, super.layer, ringX, ringY, 4);
                            circle.targetColor = this.targetColor;
                            circle.color = this.color;
                            circle.fadeStep = this.fadeStep;
                            circle.width = diameter;
                            circle.height = diameter;
                            circle.state = 6;
                            circle.startTime = BirdGame.elapsedMillis;
                            circle.delay = ring * 150;
                            this.children.addElement(circle);
                            diameter += growth;
                        }

                        this.state = 1;
                        break;
                    case 1:
                        if (BirdGame.elapsedMillis - this.startTime >= this.delay) {
                            this.state = 5;
                        }
                        break;
                    case 2:
                        for(int child = 0; child < this.children.size(); ++child) {
                            ((Effect)this.children.elementAt(child)).state = 2;
                        }

                        removeSprite(this);
                        break;
                    case 3:
                    case 4:
                        break;
                    case 5:
                        for(int child = 0; child < this.children.size(); ++child) {
                            ((Effect)this.children.elementAt(child)).state = 2;
                        }

                        this.state = 0;
                        // Same round structure as type 2, but the new target is drawn directly
                        // from BirdGame.random, limited to below 16777215.
                        this.targetColor = Math.abs(BirdGame.random.nextInt()) % 16777215;
                        this.startTime = BirdGame.elapsedMillis;
                        this.delay = 5000L;
                }
                break;
            case 5:
                switch(this.state) {
                    case 0:
                        // Type 5 starts a line from (x, y) to (x+width, y+height). The start moves
                        // by the velocity and the end by its negation, and these first positions
                        // seed the trail.
                        this.startStepX = super.velocityX;
                        this.endStepX = -super.velocityX;
                        this.startStepY = super.velocityY;
                        this.endStepY = -super.velocityY;
                        this.endX = super.x + this.width;
                        this.endY = super.y + super.height;
                        this.startXs = new Vector();
                        this.startYs = new Vector();
                        this.endXs = new Vector();
                        this.endYs = new Vector();
                        this.startXs.addElement(new Integer(super.x));
                        this.startYs.addElement(new Integer(super.y));
                        this.endXs.addElement(new Integer(this.endX));
                        this.endYs.addElement(new Integer(this.endY));
                        this.state = 1;
                        break;
                    case 1:
                        // Both ends of the line bounce off the clip edges.
                        if (super.x <= clipLeft) {
                            this.startStepX = super.velocityX;
                        } else if (super.x >= clipRight) {
                            this.startStepX = -super.velocityX;
                        }

                        if (this.endX <= clipLeft) {
                            this.endStepX = super.velocityX;
                        } else if (this.endX >= clipRight) {
                            this.endStepX = -super.velocityX;
                        }

                        if (super.y <= clipTop) {
                            this.startStepY = super.velocityY;
                        } else if (super.y >= clipBottom) {
                            this.startStepY = -super.velocityY;
                        }

                        if (this.endY <= clipTop) {
                            this.endStepY = super.velocityY;
                        } else if (this.endY >= clipBottom) {
                            this.endStepY = -super.velocityY;
                        }

                        super.x += this.startStepX;
                        super.y += this.startStepY;
                        this.endX += this.endStepX;
                        this.endY += this.endStepY;
                        this.startXs.addElement(new Integer(super.x));
                        this.startYs.addElement(new Integer(super.y));
                        this.endXs.addElement(new Integer(this.endX));
                        this.endYs.addElement(new Integer(this.endY));
                        // Only one entry is added per tick, so dropping the oldest keeps the
                        // history at trailLength entries.
                        if (this.startXs.size() > this.trailLength) {
                            this.startXs.removeElementAt(0);
                            this.startYs.removeElementAt(0);
                            this.endXs.removeElementAt(0);
                            this.endYs.removeElementAt(0);
                        }

                        // frameIndex serves as a tick counter here. It resets on reaching 41, so
                        // the line takes a new random colour once every 41 updates.
                        ++super.frameIndex;
                        if (super.frameIndex > 40) {
                            super.frameIndex = 0;
                            this.color = GameScreen.randomColor();
                        }
                        break;
                    case 2:
                        this.remove();
                        break;
                    case 3:
                    case 4:
                    case 5:
                    default:
                        break;
                    case 6:
                        if (BirdGame.elapsedMillis - this.startTime >= this.delay) {
                            this.state = 0;
                        }
                }

                return;
            // Type 6 rotates a ring of dots by velocityX degrees per tick. Its vertical radius
            // (height) swings by velocityY between about -2*width and 2*width, which flattens the
            // ring and then mirrors it.
            case 6:
                switch(this.state) {
                    case 0:
                        if (this.colorCycling) {
                            this.color = GameScreen.blendColor(this.targetColor, this.color, this.fadeStep);
                        }

                        if (this.color == this.targetColor) {
                            this.targetColor = GameScreen.randomColor();
                        }

                        super.height += super.velocityY;
                        if (super.height > this.width * 2) {
                            super.velocityY = -super.velocityY;
                        } else if (super.height < -(this.width * 2)) {
                            super.velocityY = -super.velocityY;
                        }

                        // Adds one turn to a negative angle so the table lookups in draw get a
                        // non-negative value. Large positive angles are wrapped by the % 360 in
                        // draw.
                        if (this.angle < 0) {
                            this.angle = 360 + this.angle;
                        }

                        this.angle += super.velocityX;
                    // Case 0 has no break, but the cases that follow only break, so control just
                    // leaves the switch.
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    default:
                        break;
                    case 2:
                        this.remove();
                }

                return;
            // Type 7 drifts a tiled image. angle gains 10 degrees per tick, and phase gathers
            // offsetX times cos(angle). The horizontal step is about velocityX * cos(angle) and
            // the vertical step about -velocityY * sin(phase), which makes the drift wobble.
            case 7:
                switch(this.state) {
                    case 0:
                        if (this.angle < 0) {
                            this.angle = 360 + this.angle;
                        }

                        this.angle += 10;
                        // Shifting up by Entity.SHIFT before mulFixed and back down after keeps
                        // precision, giving roughly offsetX * cos / 1024 as a whole number.
                        this.phase += FixedMath.mulFixed(super.offsetX << Entity.SHIFT, FixedMath.cos(this.angle % 360)) >> Entity.SHIFT;
                        int stepX = FixedMath.mulFixed(super.velocityX << Entity.SHIFT, FixedMath.cos(this.angle % 360)) >> Entity.SHIFT;
                        int stepY = FixedMath.mulFixed(super.velocityY << Entity.SHIFT, -FixedMath.sin(this.phase % 360)) >> Entity.SHIFT;
                        // The remainder keeps the sign, so offsets stay strictly within one tile
                        // size either way. draw starts one tile early and adds extra tiles to
                        // cover that range.
                        super.offsetX = (super.offsetX + stepX) % super.frames[0].width;
                        super.offsetY = (super.offsetY + stepY) % super.frames[0].height;
                    case 1:
                    default:
                        break;
                    case 2:
                        this.remove();
                }

                return;
            // Type 8 is a screen wipe. State 0 counts ticks while draw covers the screen in a
            // growing diagonal staircase, and state 1 holds a full cover and resets the counter.
            // State 2 counts again while draw uncovers the screen, then clears
            // GameScreen.instance.endEffect and removes the sprite.
            case 8:
                switch(this.state) {
                    case 0:
                        ++this.counter;
                        // The count ends at max(screen width, screen height) / width * 2 ticks,
                        // enough for the staircase to pass every row and column. Example: a
                        // 240x320 screen with 16-pixel blocks ends after 40 ticks. The equality
                        // test only fires if counter starts at or below that value.
                        if (this.counter == Math.max(BirdGame.screenWidth, BirdGame.screenHeight) / this.width * 2) {
                            this.state = 1;
                            // Reset here, not in state 1: state 2 may follow before state 1 runs.
                            this.counter = 0;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        ++this.counter;
                        if (this.counter == Math.max(BirdGame.screenWidth, BirdGame.screenHeight) / this.width * 2) {
                            GameScreen.instance.endEffect = null;
                            this.remove();
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        return;
                }
        }
    }

    public static void removeSprite(Effect sprite) {
        sprite.remove();
    }

    /**
     * Draws relative to originX and originY inside the shared clip rectangle. It then restores a
     * full-screen clip so later drawing is not cut. Nothing is drawn in state 4.
     */
    public void paint(Graphics graphics, int originX, int originY) {
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        if (this.state != 4) {
            switch(this.type) {
                case 1:
                    graphics.setColor(this.color);
                    graphics.fillRect(super.x + originX, super.y + originY, this.width, super.height);
                    break;
                case 4:
                    graphics.setColor(this.color);
                    graphics.fillArc(super.x + originX, super.y + originY, this.width, super.height, 0, 360);
                    break;
                case 5:
                    int startColor = this.color;
                    int lineColor = this.color;

                    // Older trail segments are drawn progressively darker.
                    for(int index = this.startXs.size() - 1; index >= 0; --index) {
                        // Entries run oldest first because update drops index 0, so they are drawn
                        // newest first: the full colour goes on the newest segment, and each older
                        // one gets one more blendColor step toward black.
                        int fromX = (Integer)this.startXs.elementAt(index);
                        int fromY = (Integer)this.startYs.elementAt(index);
                        int toX = (Integer)this.endXs.elementAt(index);
                        int toY = (Integer)this.endYs.elementAt(index);
                        graphics.setColor(lineColor);
                        graphics.drawLine(fromX + originX, fromY + originY, toX + originX, toY + originY);
                        lineColor = GameScreen.blendColor(0, lineColor, this.fadeStep);
                    }
                    break;
                case 6:
                    int dotAngle = this.angle;
                    int angleStep = 45;
                    int dotCount = 8;

                    for(int dot = 0; dot < dotCount; ++dot) {
                        // Eight dots sit 45 degrees apart on an ellipse with horizontal radius
                        // width and vertical radius height. The sine is negated because screen y
                        // grows downward. At angle 0 the first dot is width pixels to the right of
                        // x, y.
                        int dotX = FixedMath.mulFixed(this.width << Entity.SHIFT, FixedMath.cos(dotAngle % 360)) >> Entity.SHIFT;
                        int dotY = FixedMath.mulFixed(super.height << Entity.SHIFT, -FixedMath.sin(dotAngle % 360)) >> Entity.SHIFT;
                        dotAngle += angleStep;
                        graphics.setColor(this.color);
                        // Skips a dot whose box starts right of or below the clip. Dots past the
                        // left or top edge are still drawn and cut by the clip.
                        if (super.x + originX + dotX - this.radius / 2 < clipRight && super.y + originY + dotY - this.radius / 2 < clipBottom) {
                            graphics.fillArc(super.x + originX + dotX - this.radius / 2, super.y + originY + dotY - this.radius / 2, this.radius, this.radius, 0, 360);
                        }
                    }
                    break;
                case 7:
                    // Example: a 176-pixel-wide clip with 32-pixel tiles uses 176 / 32 + 3 = 8
                    // columns, starting one tile left of x + offsetX.
                    int columns = (clipRight - clipLeft) / super.frames[0].width + 3;
                    int rows = (clipBottom - clipTop) / super.frames[0].height + 3;

                    for(int column = 0; column < columns; ++column) {
                        for(int row = 0; row < rows; ++row) {
                            super.frames[0].draw(graphics, super.x + super.offsetX - super.frames[0].width + column * super.frames[0].width + originX, super.y + super.offsetY - super.frames[0].height + row * super.frames[0].height + originY, 0);
                        }
                    }
                    break;
                case 8:
                    // The fill colour comes from Palette.colors at StartScreen.selectedIndex. The
                    // wipe covers the whole screen, not the effect clip.
                    int fillColor = Palette.colors[StartScreen.selectedIndex];
                    graphics.setClip(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
                    int blockWidth = this.width;
                    int blockHeight = super.height;
                    switch(this.state) {
                        case 0:
                            // Row r fills columns 0 to counter - r - 1, stopping after the last
                            // row that gets any, so the covered area grows by one block along a
                            // diagonal each tick.
                            int filled = this.counter;
                            for(int blockRow = 0; blockRow < BirdGame.screenHeight / blockHeight + 1; ++blockRow) {
                                for(int blockColumn = 0; blockColumn < filled; ++blockColumn) {
                                    graphics.setColor(fillColor);
                                    graphics.fillRect(blockColumn * blockWidth, blockRow * blockHeight, blockWidth, blockHeight);
                                }

                                --filled;
                                if (filled == 0) {
                                    break;
                                }
                            }
                            break;
                        case 1:
                            graphics.setColor(fillColor);
                            graphics.fillRect(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
                            break;
                        case 2:
                            // Row r leaves columns below max(0, counter - r) clear, so the
                            // uncovered area grows diagonally from the top-left as counter rises.
                            int columnCount = BirdGame.screenWidth / blockWidth;
                            int firstColumn = this.counter;

                            for(int blockRow = 0; blockRow < BirdGame.screenHeight / blockHeight + 1; ++blockRow) {
                                for(int blockColumn = firstColumn; blockColumn < columnCount; ++blockColumn) {
                                    graphics.setColor(fillColor);
                                    graphics.fillRect(blockColumn * blockWidth, blockRow * blockHeight, blockWidth, blockHeight);
                                }

                                firstColumn = Math.max(0, firstColumn - 1);
                            }
                    }
            }
        }

        graphics.setClip(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
    }
}
