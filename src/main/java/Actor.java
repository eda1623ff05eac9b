/*
 * Actor is one sprite class whose behaviour depends on kind. Kind 2 is a score popup that rises
 * and counts toward its value. Kind 3 is a blinking feedback sprite with a time limit. Kind 4 is a
 * ring that grows and then ends. Kind 7 is a note that slides right toward GameScreen.centerX,
 * picks a target cell, and judges the player's keys. The judgment goes to target.hit or
 * target.miss, which update the static GameScreen counters, the score and the shared combo, and
 * spawn more feedback actors. Every actor is queued on the screen by the Entity constructor, so
 * creating one is enough to show it.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {
    /**
     * Pixels added to both the width and height of a kind-4 ring on each update.
     */
    public static int RING_GROWTH = 5;
    public static long FEEDBACK_LIFETIME = 250L;
    /**
     * Lifetime in milliseconds of a kind-3 sprite, measured from its startTime in update.
     */
    private static long SCORE_LIFETIME = 500L;
    public int kind;
    public long startTime = 0L;
    public int lane;
    public int currentY;
    public int shownValue;
    public int value;
    public int color = 0;
    public int defaultIndex;
    /**
     * Static, so it is shared by every actor. It counts consecutive hits, is zeroed on a miss, and
     * is drawn by kind-5 actors.
     */
    public static int combo = 0;
    public boolean finished;
    public boolean hit;
    public static boolean feedbackActive = false;
    /**
     * The cell that a kind-7 note judges against. It is set in the same step that sets hit, so
     * fail and settle, which only run after hit, can rely on it.
     */
    public Actor target;

    /**
     * The references of many new Actors are dropped, because Entity's constructor already queues
     * each one on the screen. On 96-pixel-wide screens, kinds 0, 3 and 5 start hidden. Kind 6
     * shifts its offset by half its width so that it is centred on x.
     */
    public Actor(BaseScreen screen, ImageFrame[] frames, int layer, int x, int y, int kind) {
        super(screen, frames, layer);
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Fixed-point copy of the position: x = 30 with SHIFT 10 gives 30720. Kind 7 moves in
        // these units.
        this.fixedX = x << Entity.SHIFT;
        this.fixedY = y << Entity.SHIFT;
        if (BirdGame.screenWidth == 96 && (kind == 0 || kind == 3 || kind == 5)) {
            visible = false;
        }
        if (kind == 6) {
            this.offsetX = -(this.width / 2);
        }
    }

    public int getKeys() {
        return BirdGame.keyState;
    }

    /**
     * Shows the frame after defaultIndex. hit and miss restore defaultIndex. The time argument is
     * ignored.
     */
    public void advance(long now) {
        frameIndex = defaultIndex + 1;
    }

    /**
     * Clears keyState so that the same press is not judged again. The miss effect is a kind-3
     * sprite showing frame 1, and the popup shows -500.
     */
    public void miss() {
        feedbackActive = false;
        BirdGame.keyState = 0;
        resetCombo();
        GameScreen.judgedCount++;
        GameScreen.missCount++;
        GameScreen.score -= 500;
        Actor effect = new Actor(Entity.screen, GameScreen.instance.feedbackImages, 50, x, y, 3);
        effect.startTime = BirdGame.elapsedMillis;
        effect.frameIndex = 1;
        GameScreen.progressPercent--;
        currentY = 0;
        frameIndex = defaultIndex;
        showScore(-500);
    }

    /**
     * points = 500 + combo*100 + max(0, accuracy*200). With combo 2 and accuracy 3 this is 500 +
     * 200 + 600 = 1300, and a negative accuracy adds nothing. combo only grows after scoring, so
     * the first hit of a chain gets no combo bonus.
     */
    public void hit(int accuracy) {
        feedbackActive = true;
        BirdGame.keyState = 0;
        GameScreen.judgedCount++;
        GameScreen.hitCount++;
        GameScreen.progressPercent++;
        int points = 500 + combo * 100 + Math.max(0, accuracy * 200);
        GameScreen.score += points;
        Actor feedbackA = new Actor(Entity.screen, GameScreen.instance.feedbackImages, 50, x, y, 3);
        feedbackA.startTime = BirdGame.elapsedMillis;
        // On 96-pixel-wide screens only the kind-3 sprite is made, with no ring.
        if (BirdGame.screenWidth != 96) {
            Actor feedbackB = new Actor(Entity.screen, GameScreen.instance.feedbackImages, 50, x + frames[0].width / 2, y + frames[0].height / 2, 4);
            feedbackB.startTime = BirdGame.elapsedMillis;
            feedbackB.color = 65280;
        }
        currentY = 0;
        frameIndex = defaultIndex;
        showScore(points);
        combo++;
    }

    public void resetCombo() {
        combo = 0;
    }

    /**
     * The popup starts at the bottom center and rises 5 pixels per update. shownValue is set to the
     * final value, so the count step in update has no effect here.
     */
    public void showScore(int value) {
        Actor popup = new Actor(Entity.screen, GameScreen.instance.numberImages, 90, GameScreen.centerX, BirdGame.screenHeight - 10, 2);
        popup.value = value;
        popup.shownValue = popup.value;
        popup.velocityY = -5;
    }

    /**
     * Kinds that have no case here, such as 0, 5 and 6, do nothing on update.
     */
    public void update(int keys) {
        switch (kind) {
        case 2:
            // velocityY is -5 for popups made by showScore. The popup removes itself once it is
            // above y = -20.
            y += velocityY;
            if (y < -20) {
                remove();
            }
            // Moves the shown number toward value by at most 221 per update.
            if (shownValue < value) {
                shownValue = Math.min(value, shownValue + 221);
                return;
            } else if (shownValue > value) {
                shownValue = Math.max(value, shownValue - 221);
                return;
            } else {
                return;
            }
        case 3:
            // Blinks by toggling visible on each update. On 96-wide screens it stays hidden, as
            // set by the constructor.
            if (BirdGame.screenWidth != 96) {
                visible = !visible;
            }
            if (BirdGame.elapsedMillis - startTime >= SCORE_LIFETIME) {
                remove();
                return;
            }
            return;
        case 4:
            width += RING_GROWTH;
            height += RING_GROWTH;
            // The ring grows by RING_GROWTH in each dimension per update. It ends after one
            // second or once wider than 40 pixels, whichever comes first.
            if (BirdGame.elapsedMillis - startTime >= 1000L || width > 40) {
                remove();
                return;
            }
            return;
        case 7:
            if (!finished) {
                // velocityX is in fixed-point units, and the pixel x is recovered by shifting
                // back.
                fixedX += super.velocityX;
                x = fixedX >> Entity.SHIFT;
                // Triggers once, when the right edge reaches centerX - width/2. With width 20 and
                // centerX 60, it triggers at x >= 30.
                if (!hit && x + width >= GameScreen.centerX - (width / 2)) {
                    hit = true;
                    // The current frame chooses the target cell: frame 0 picks cell 1, frame 1
                    // picks 7, frame 2 picks 3 and frame 3 picks 5. advance lights the chosen
                    // cell.
                    switch (frameIndex) {
                    case 0:
                        GameScreen.instance.cells[1].advance(GameScreen.instance.moveInterval);
                        target = GameScreen.instance.cells[1];
                        break;
                    case 1:
                        GameScreen.instance.cells[7].advance(GameScreen.instance.moveInterval);
                        target = GameScreen.instance.cells[7];
                        break;
                    case 2:
                        GameScreen.instance.cells[3].advance(GameScreen.instance.moveInterval);
                        target = GameScreen.instance.cells[3];
                        break;
                    case 3:
                        GameScreen.instance.cells[5].advance(GameScreen.instance.moveInterval);
                        target = GameScreen.instance.cells[5];
                        break;
                    }
                    // The target's lane decides which key bit counts as correct below.
                    lane = target.lane;
                    return;
                } else if (hit && x > GameScreen.centerX + (width / 2)) {
                    finished = true;
                    fail();
                    return;
                } else if (hit && keys != 0) {
                    // Distance between the note's centre and centerX. With x = 55 and width 20,
                    // the centre is 65 and the offset is 5.
                    int halfOffset = Math.abs((x + (width / 2)) - GameScreen.centerX);
                    finished = true;
                    // Each lane accepts exactly one key bit, and any other nonzero keys fail.
                    // Setting finished before this stops any later judgment of this note.
                    switch (lane) {
                    case 1:
                        if ((keys & 2) != 0) {
                            settle(halfOffset);
                        } else {
                            fail();
                        }
                        BirdGame.keyState = 0;
                        return;
                    case 3:
                        if ((keys & 8) != 0) {
                            settle(halfOffset);
                        } else {
                            fail();
                        }
                        BirdGame.keyState = 0;
                        return;
                    case 5:
                    	if ((keys & 0x10) != 0) {
                            settle(halfOffset);
                        } else {
                            fail();
                        }
                        BirdGame.keyState = 0;
                        return;
                    case 7:
                        if ((keys & 4) != 0) {
                            settle(halfOffset);
                        } else {
                            fail();
                        }
                        BirdGame.keyState = 0;
                        return;
                    // For other lanes the keys are consumed and no judgment is made. finished is
                    // already true, so the note stops moving.
                    default:
                        BirdGame.keyState = 0;
                    	return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * A ring is drawn at the first frame's centre, except in monochrome. Then the miss is passed
     * to the target and the note removes itself.
     */
    public void fail() {
        if (!BirdGame.monochrome) {
            Actor effect = new Actor(Entity.screen, GameScreen.instance.feedbackImages, 50, x + frames[0].width / 2, y + frames[0].height / 2, 4);
            effect.startTime = BirdGame.elapsedMillis;
            effect.color = 16711680;
        }
        target.miss();
        remove();
    }

    public void remove() {
        Entity.screen.removeLater(this);
    }

    /**
     * Accuracy is width - halfOffset. With width 20 and offset 5 this is 15, which gives 3000
     * bonus points in hit. An offset beyond the width goes negative and hit clamps it to zero.
     */
    public void settle(int halfOffset) {
        if (!BirdGame.monochrome) {
            Actor effect = new Actor(Entity.screen, GameScreen.instance.feedbackImages, 50, x + frames[0].width / 2, y + frames[0].height / 2, 4);
            effect.startTime = BirdGame.elapsedMillis;
            effect.color = 65280;
        }
        target.hit(width - halfOffset);
        remove();
    }

    /**
     * Kind 2 draws digits, and kind 4 draws arcs regardless of visible. Other kinds draw their
     * frame only when visible. Kind 5 adds the combo count near its right edge.
     */
    public void paint(Graphics g, int baseX, int baseY) {
        if (kind == 2) { // SCORE
            GameScreen.drawNumber(g, frames, shownValue, x, y, 1);
        } else if (kind == 4) { // FEEDBACK
            // For rings, x and y are the centre and width and height are the diameter. The two
            // inner arcs are each inset by one pixel and coloured with blendColor at 60 and 120.
            int left = x - (width / 2);
            int top = y - (height / 2);
            g.setColor(color);
            g.drawArc(left + baseX, top + baseY, width, height, 0, 360);
            g.setColor(GameScreen.blendColor(0, color, 60));
            
            g.drawArc(left + baseX + 1, top + baseY + 1, width - 2, height - 2, 0, 360);
            g.setColor(GameScreen.blendColor(0, color, 120));
            
            g.drawArc(left + baseX + 2, top + baseY + 2, width - 4, height - 4, 0, 360);
        } else if (visible) {
            frames[frameIndex].draw(g, x + offsetX + baseX, y + offsetY + baseY, frames[frameIndex].alphaMode);
        }
        if (kind == 5 && BirdGame.screenWidth != 96) {
            GameScreen.drawNumber(g, GameScreen.instance.numberImages, combo, x + offsetX + baseX + width - 14, y + offsetY + baseY + 10, 1);
        }
    }
}
