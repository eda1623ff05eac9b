/*
 * Runs one play session as a state machine that update advances once per frame. State 3 counts
 * down, 1 spawns items and tracks the hit percentage, 4 shows the round result, 0 resets counters
 * and starts the next round, and 2 tears the screen down for a loading screen. The constructor
 * loads images, lays out a 3x3 panel grid with a score column centred above it, and places the
 * dancer, in that order. Score and hit counters live in static fields, and while autoSpawn is
 * false the background effect is replaced every 5000 ms of game clock. paint draws all sprites and
 * then the overlay for the current state.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen {
   /**
    * Index 0 to 5 of the last background effect chosen; spawnEffect must pick a different one.
    */
   public int effectType;
   public int state;
   /**
    * Both timers start at the game clock when the screen is built; lastSpawnTime is set again when
    * play begins.
    */
   public long lastEffectTime = BirdGame.elapsedMillis;
   public long lastSpawnTime = BirdGame.elapsedMillis;
   public long spawnInterval = 1300L;
   public long moveInterval = 700L;
   public long stateStartTime = 0L;
   public int frameCount = 0;
   /**
    * A round is targetCount items. remaining counts down as spawnTimedItem creates them, and the
    * round ends when judgedCount reaches targetCount.
    */
   public int targetCount = 10;
   public int remaining = targetCount;
   public int itemSpeed = 2000;
   public int round = 1;
   /**
    * Minimum hit percentage; below it the round-result state marks the game lost.
    */
   public int passPercent = 50;
   public int spareValue = 0;
   /**
    * When set, the result overlay shows a wrapped message instead of the round figures and hides
    * the bottom prompt.
    */
   public static boolean showingMessage;
   public boolean autoSpawn;
   public boolean paused;
   public boolean lost;
   public boolean exitRequested;
   public int unusedCounter = 0;
   /**
    * Layout coordinates that buildLayout computes from the screen and image sizes; the static
    * block zeroes them.
    */
   public static int rightEdge;
   public static int leftEdge;
   public static int gridTop;
   public static int centerX;
   public static int percentX;
   public static int topY;
   public static int scoreX;
   public static int scoreY;
   public static int indicatorX;
   public static int indicatorY;
   public static int frameRate;
   public static int maxLives;
   public static int maxProgress;
   public static int countdownTime;
   public ImageFrame[] panelImages;
   public ImageFrame[] scoreImages;
   public ImageFrame[] numberImages;
   public ImageFrame[] percentImages;
   public ImageFrame[] indicatorImages;
   public ImageFrame[] dancerImages;
   public ImageFrame[] feedbackImages;
   public ImageFrame[] tileImages;
   public ImageFrame[] comboImages;
   public ImageFrame[] smallImages;
   public ImageFrame[] smallPanelImages;
   /**
    * The nine grid panels, indexed row by row from the top left.
    */
   public Actor[] cells;
   /**
    * Fixed seed, replaced in buildDancer with a seed tied to the chosen track, so the item
    * sequence repeats for the same selection.
    */
   public Random random = new Random(1L);
   /**
    * Background effects now running; spawnEffect and the round end replace the whole list.
    */
   public Vector effects = new Vector();
   public Vector layoutSprites;
   public Entity scoreSprite;
   public Actor scoreNumber;
   public Entity comboSprite;
   public Entity indicatorSprite;
   public Entity percentSprite;
   public Entity dancer;
   public Actor bonusSprite;
   public Effect endEffect;
   /**
    * score is reset only by the constructor, so it carries across rounds; judgedCount, hitCount
    * and missCount are reset in state 0.
    */
   public static int score;
   public static int judgedCount;
   public static int hitCount;
   public static int missCount;
   public static int progressPercent;
   public static GameScreen instance;
   public static final Font font;

   public GameScreen() {
      // A failed index load is only printed, and image loading still goes ahead.
      try {
         Launcher.loadResourceIndex("/resource1.pak");
      } catch (Exception e) {
         e.printStackTrace();
      }

      score = 0;
      // Order matters here: layout reads the image sizes, and buildDancer reads
      // Effect.clipBottom, which buildLayout sets.
      mode = 2;
      instance = this;
      judgedCount = 0;
      hitCount = 0;
      this.state = 0;
      this.loadImages();
      this.buildLayout();
      this.buildDancer();
      // Applies any adds queued while building, before the first frame walks the sprite list.
      this.flushPending();
      // Closed only after every image has been read.
      Launcher.closeResourceStream();
   }

   public void finish() {
      // The next update then clears the lists and switches to a loading screen.
      this.state = 2;
   }

   public void buildLayout() {
      this.layoutSprites = new Vector();
      // rightEdge falls near the grid's horizontal centre. With a 176 pixel screen and 20 pixel
      // panels, 21*3/2 = 31, so rightEdge is 176-31-2 = 143 and leftEdge is 143-31 = 112, cells
      // start at x 112, 133 and 154, and the score column is centred on 143.
      rightEdge = BirdGame.screenWidth - (this.panelImages[0].width + 1) * 3 / 2 - 2;
      leftEdge = rightEdge - (this.panelImages[0].width + 1) * 3 / 2;
      // Three rows of panel height plus a pixel each. With a 208 pixel screen and 20 pixel panels
      // this gives 208-63-1 = 144.
      gridTop = BirdGame.screenHeight - (this.panelImages[0].height + 1) * 3 - 1;
      this.cells = new Actor[9];
      // Middle of the area left of the grid, used for the countdown text and the bonus sprite.
      centerX = leftEdge / 2;
      this.comboSprite = new Actor(this, this.comboImages, 80, 0, BirdGame.screenHeight - this.comboImages[0].height, 5);

      // 3x3 grid of panels; the edge cells get their own lane and frame
      for(int cell = 0; cell < this.cells.length; ++cell) {
         // Cells sit one pixel apart; cell 4 is the centre, and cells 1, 3, 5 and 7 are the middle
         // of each side.
         int cellX = (this.panelImages[0].width + 1) * (cell % 3) + leftEdge;
         int cellY = (this.panelImages[0].height + 1) * (cell / 3) + gridTop;
         this.cells[cell] = new Actor(this, this.panelImages, 10, cellX, cellY, 0);
         // Each side cell takes its own index as lane and one of the directional panel frames that
         // loadImages builds; the centre and corners keep frame 0.
         switch(cell) {
         case 1:
            this.cells[cell].lane = 1;
            this.cells[cell].frameIndex = 2;
            break;
         case 3:
            this.cells[cell].lane = 3;
            this.cells[cell].frameIndex = 8;
            break;
         case 5:
            this.cells[cell].lane = 5;
            this.cells[cell].frameIndex = 4;
            break;
         case 7:
            this.cells[cell].lane = 7;
            this.cells[cell].frameIndex = 6;
         }

         // Edge cells rest on their frame index (2, 8, 4 or 6), which advance lights with the next
         // frame and hit or miss restore; all other cells rest on 0.
         this.cells[cell].defaultIndex = this.cells[cell].frameIndex;
         this.layoutSprites.addElement(this.cells[cell]);
      }

      // The column stacks down from topY: percent text, indicator bar, score label, then score
      // digits, each centred on rightEdge.
      scoreX = rightEdge - this.scoreImages[0].width / 2;
      indicatorX = rightEdge - this.indicatorImages[0].width / 2;
      percentX = rightEdge - this.percentImages[0].width / 2;
      topY = 3;
      indicatorY = topY + this.percentImages[0].height + 3;
      scoreY = indicatorY + this.scoreImages[0].height + 9;
      this.scoreSprite = new Entity(this, this.scoreImages, 10);
      this.scoreSprite.x = scoreX;
      this.scoreSprite.y = scoreY;
      this.layoutSprites.addElement(this.scoreSprite);
      this.scoreNumber = new Actor(this, this.numberImages, 10, rightEdge, scoreY + this.scoreImages[0].height + 3, 2);
      this.layoutSprites.addElement(this.scoreNumber);
      this.bonusSprite = new Actor(this, this.smallPanelImages, 50, centerX, 3, 6);
      this.indicatorSprite = new Entity(this, this.indicatorImages, 10);
      this.indicatorSprite.x = indicatorX;
      this.indicatorSprite.y = indicatorY;
      this.layoutSprites.addElement(this.indicatorSprite);
      this.percentSprite = new Entity(this, this.percentImages, 10);
      this.layoutSprites.addElement(this.percentSprite);
      this.percentSprite.x = percentX;
      this.percentSprite.y = topY;
      // The same neutral frame that update shows while judgedCount is 0.
      this.percentSprite.frameIndex = 2;
      // This reduces to leftEdge - 2, so effects stop two pixels left of the grid. clipBottom ends
      // 10 pixels below the top of the combo sprite, except on 96 pixel wide screens, where it is
      // the full height.
      Effect.clipRight = BirdGame.screenWidth - (BirdGame.screenWidth - leftEdge) - 2;
      Effect.clipBottom = BirdGame.screenHeight - this.comboImages[0].height + 10;
      if (BirdGame.screenWidth == 96) {
         Effect.clipBottom = BirdGame.screenHeight;
      }

   }

   public void buildDancer() {
      // Seeding from the track's seed makes the item order the same every time that track is
      // picked.
      this.random = new Random(SoundBank.soundSeeds[StartScreen.menuIndex]);
      // Centred vertically in the effect area, half of clipBottom, then lowered 6 pixels on 96
      // pixel wide screens.
      int dancerY = Effect.clipBottom / 2 - this.dancerImages[0].height / 2;
      if (BirdGame.screenWidth == 96) {
         dancerY += 6;
      }

      // Centred horizontally between clipLeft and clipRight, and hidden until the countdown ends.
      this.dancer = new Palette(this, this.dancerImages, 40, Effect.clipLeft + (Effect.clipRight - Effect.clipLeft) / 2 - this.dancerImages[0].width / 2, dancerY, StartScreen.selectedIndex);
      this.dancer.visible = false;
   }

   public static int randomColor() {
      // Math.min caps the result at 16777215, the largest 24-bit RGB value.
      return Math.min(16777215, 61440 + Math.abs(BirdGame.random.nextInt()) % 16715775);
   }

   public boolean isDisabledType(int type) {
      // On 176 pixel wide screens effect 1 is excluded, and on 120 pixel wide screens effects 1 to
      // 4 are, which leaves 0 and 5. Other widths allow all six.
      if (BirdGame.screenWidth == 176) {
         if (type == 1) {
            return true;
         }
      } else if (BirdGame.screenWidth == 120) {
         if (type == 1) {
            return true;
         }

         if (type == 2) {
            return true;
         }

         if (type == 3) {
            return true;
         }

         if (type == 4) {
            return true;
         }
      }

      return false;
   }

   public void spawnEffect() {
      this.lastEffectTime = BirdGame.elapsedMillis;

      // Old effects are flagged with state = 2 before the list is dropped, so they end themselves
      // instead of staying on screen.
      for(int index = 0; index < this.effects.size(); ++index) {
         ((Effect)this.effects.elementAt(index)).state = 2;
      }

      this.effects = new Vector();

      // pick a different effect type that this screen size allows
      for(int previousType = this.effectType; this.effectType == previousType || this.isDisabledType(this.effectType); this.effectType = Math.abs(BirdGame.random.nextInt()) % 6) {
         ;
      }

      Effect effect = null;
      // Each case sets startTime to the game clock and delay to 5000, matching the 5000 ms that
      // update waits before the next spawnEffect. The cases differ in images, in the last
      // constructor argument and in motion.
      switch(this.effectType) {
      case 0:
         // Covers the whole effect area with velocity 5 on both axes and a trail of 30, starting
         // at its target colour.
         effect = new Effect(this, this.indicatorImages, 0, 0, 20, 5);
         effect.width = Effect.clipRight;
         effect.height = Effect.clipBottom;
         effect.velocityX = 5;
         effect.velocityY = 5;
         effect.state = 0;
         effect.fadeStep = 4;
         effect.trailLength = 30;
         effect.targetColor = randomColor();
         effect.color = effect.targetColor;
         effect.startTime = BirdGame.elapsedMillis;
         effect.delay = 5000L;
         this.effects.addElement(effect);
         break;
      case 1:
         // Cases 1 and 2 start black, color 0, and change toward a random target by fadeStep.
         effect = new Effect(this, this.indicatorImages, 0, 0, 0, 3);
         effect.width = Effect.clipRight;
         effect.height = Effect.clipBottom;
         effect.state = 0;
         effect.fadeStep = 40;
         effect.targetColor = randomColor();
         effect.color = 0;
         effect.startTime = BirdGame.elapsedMillis;
         effect.delay = 5000L;
         this.effects.addElement(effect);
         break;
      case 2:
         effect = new Effect(this, this.indicatorImages, 0, 0, 0, 2);
         effect.width = Effect.clipRight;
         effect.height = Effect.clipBottom;
         effect.state = 0;
         effect.fadeStep = 40;
         effect.targetColor = randomColor();
         effect.color = 0;
         effect.startTime = BirdGame.elapsedMillis;
         effect.delay = 5000L;
         this.effects.addElement(effect);
         break;
      case 3:
         // Five rings centred in the effect area, sized 20, 30, 40, 50 and 60. Even rings turn
         // with velocity 8, and odd rings start at angle 360 with velocity -8.
         for(int ring = 0; ring < 5; ++ring) {
            effect = new Effect(this, this.indicatorImages, 0, (Effect.clipRight - Effect.clipLeft) / 2, (Effect.clipBottom - Effect.clipTop) / 2, 6);
            effect.width = ring * 10 + 20;
            effect.height = ring * 10 + 20;
            if (ring % 2 == 0) {
               effect.velocityX = 8;
            } else {
               effect.velocityX = -8;
               effect.angle = 360;
            }

            effect.state = 0;
            effect.fadeStep = 40;
            effect.radius = 6;
            effect.targetColor = randomColor();
            effect.color = effect.targetColor;
            effect.startTime = BirdGame.elapsedMillis;
            effect.delay = 5000L;
            this.effects.addElement(effect);
         }
         break;
      case 4:
         // One 40 by 40 shape at the centre that starts black and cycles colour.
         effect = new Effect(this, this.indicatorImages, 0, (Effect.clipRight - Effect.clipLeft) / 2, (Effect.clipBottom - Effect.clipTop) / 2, 6);
         effect.width = 40;
         effect.height = 40;
         effect.velocityX = 8;
         effect.angle = 360;
         effect.velocityY = 4;
         effect.radius = 20;
         effect.state = 0;
         effect.fadeStep = 40;
         effect.targetColor = randomColor();
         effect.color = 0;
         effect.colorCycling = true;
         effect.startTime = BirdGame.elapsedMillis;
         effect.delay = 5000L;
         this.effects.addElement(effect);
         break;
      case 5:
         // Same motion as case 4, but drawn from the background tile and anchored at the top left.
         effect = new Effect(this, this.tileImages, 0, 0, 0, 7);
         effect.width = 40;
         effect.height = 40;
         effect.velocityX = 4;
         effect.angle = 360;
         effect.velocityY = 4;
         effect.radius = 20;
         effect.state = 0;
         effect.fadeStep = 40;
         effect.targetColor = randomColor();
         effect.color = 0;
         effect.colorCycling = true;
         effect.startTime = BirdGame.elapsedMillis;
         effect.delay = 5000L;
         this.effects.addElement(effect);
      }

   }

   /**
    * Draws value one glyph per character, and any character that is not a digit, such as a minus
    * sign, uses glyph 10. Each glyph advances by its width less one pixel of overlap. When
    * centring, 25 in 6 pixel glyphs measures 5+5 = 10, so drawing starts 5 pixels left of x.
    */
   public static void drawNumber(Graphics graphics, ImageFrame[] digits, int value, int x, int y, int flags) {
      String text = "" + value;
      int totalWidth = 0;
      int offsetX = 0;
      int overlap = 1;
      int digit;
      int index;
      // flag bit 1: centre the number on x
      if ((flags & 1) != 0) {
         for(index = 0; index < text.length(); ++index) {
            digit = 10;

            try {
               digit = Integer.parseInt(text.substring(index, index + 1));
            } catch (Exception e) {
            }

            totalWidth += digits[digit].width - overlap;
         }

         offsetX = -(totalWidth >> 1);
      }

      for(index = 0; index < text.length(); ++index) {
         digit = 10;

         try {
            digit = Integer.parseInt(text.substring(index, index + 1));
         } catch (Exception e) {
         }

         digits[digit].draw(graphics, x + offsetX, y, 0);
         offsetX += digits[digit].width - overlap;
      }

   }

   public void loadImages() {
      // Any exception stops loading at that point and is only printed, so the arrays after it stay
      // unset.
      try {
         this.dancerImages = new ImageFrame[10];

         for(int index = 0; index < this.dancerImages.length; ++index) {
            // Frames 5 to 9 are made from 0 to 4 with transform 8192, so only five character files
            // are read.
            if (index > 4) {
               this.dancerImages[index] = new ImageFrame(this.dancerImages[index - 5], 8192);
            } else {
               this.dancerImages[index] = new ImageFrame("00" + Palette.keys[StartScreen.selectedIndex] + "." + index + ".png");
            }
         }

         this.tileImages = new ImageFrame[1];
         this.tileImages[0] = new ImageFrame("01bgtile." + StartScreen.selectedIndex + ".png");
         this.numberImages = new ImageFrame[11];

         for(int index = 0; index < this.numberImages.length - 1; ++index) {
            this.numberImages[index] = new ImageFrame("02number." + index + ".png");
         }

         // Glyph 10 is the one drawNumber uses for non-digit characters.
         this.numberImages[10] = new ImageFrame("02number.910.png");
         this.feedbackImages = new ImageFrame[2];
         this.feedbackImages[0] = new ImageFrame("03panel.feedback.0.png");
         this.feedbackImages[1] = new ImageFrame("03panel.feedback.1.png");
         this.panelImages = new ImageFrame[10];
         // In monochrome mode all ten panel frames share one feedback image. Otherwise frames 4 to
         // 9 are frames 2 and 3 turned by 270, 180 and 90.
         if (BirdGame.monochrome) {
            for(int index = 0; index < this.panelImages.length; ++index) {
               this.panelImages[index] = this.feedbackImages[0];
            }
         } else {
            this.panelImages[0] = new ImageFrame("04panel.0.png");
            this.panelImages[1] = new ImageFrame("04panel.1.png");
            this.panelImages[2] = new ImageFrame("04panel.2.png");
            this.panelImages[3] = new ImageFrame("04panel.3.png");
            this.panelImages[4] = new ImageFrame(this.panelImages[2], 270);
            this.panelImages[5] = new ImageFrame(this.panelImages[3], 270);
            this.panelImages[6] = new ImageFrame(this.panelImages[2], 180);
            this.panelImages[7] = new ImageFrame(this.panelImages[3], 180);
            this.panelImages[8] = new ImageFrame(this.panelImages[2], 90);
            this.panelImages[9] = new ImageFrame(this.panelImages[3], 90);
         }

         this.scoreImages = new ImageFrame[1];
         this.scoreImages[0] = new ImageFrame("05score.png");
         this.indicatorImages = new ImageFrame[1];
         this.indicatorImages[0] = new ImageFrame("06indicator.0.png");
         this.comboImages = new ImageFrame[1];
         this.comboImages[0] = new ImageFrame("07combo.png");
         this.percentImages = new ImageFrame[5];

         for(int index = 0; index < this.percentImages.length; ++index) {
            this.percentImages[index] = new ImageFrame("08per.text." + index + ".png");
         }

         this.smallPanelImages = new ImageFrame[1];
         this.smallPanelImages[0] = new ImageFrame("09smallpanel.png");
         this.smallImages = new ImageFrame[4];

         for(int index = 0; index < this.smallImages.length; ++index) {
            this.smallImages[index] = new ImageFrame("10small." + index + ".png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Moves each 8-bit channel of current toward target by at most step, never past it; a channel
    * already equal takes the target value. With step 40, a red of 190 aimed at 200 becomes 200,
    * and 250 becomes 210.
    */
   public static int blendColor(int target, int current, int step) {
      int targetRed = target >> 16 & 255;
      int targetGreen = target >> 8 & 255;
      int targetBlue = target & 255;
      int red = targetRed;
      int green = targetGreen;
      int blue = targetBlue;
      int currentRed = current >> 16 & 255;
      int currentGreen = current >> 8 & 255;
      int currentBlue = current & 255;
      if (currentRed < targetRed) {
         red = Math.min(targetRed, currentRed + step);
      } else if (currentRed > targetRed) {
         red = Math.max(targetRed, currentRed - step);
      }

      if (currentGreen < targetGreen) {
         green = Math.min(targetGreen, currentGreen + step);
      } else if (currentGreen > targetGreen) {
         green = Math.max(targetGreen, currentGreen - step);
      }

      if (currentBlue < targetBlue) {
         blue = Math.min(targetBlue, currentBlue + step);
      } else if (currentBlue > targetBlue) {
         blue = Math.max(targetBlue, currentBlue - step);
      }

      return red << 16 | green << 8 | blue;
   }

   public void spawnTimedItem() {
      // At most one item per call, and only after spawnInterval ms of game clock since the last
      // one. The frame 0 to 3 comes from the track-seeded random, so the sequence repeats for a
      // track. Items start at x -5 with velocityX set to itemSpeed.
      if (BirdGame.elapsedMillis - this.lastSpawnTime >= this.spawnInterval && this.remaining > 0) {
         --this.remaining;
         this.lastSpawnTime = BirdGame.elapsedMillis;
         int frame = Math.abs(this.random.nextInt()) % 4;
         Entity item = new Actor(this, this.smallImages, 70, -5, 3, 7);
         item.velocityX = this.itemSpeed;
         item.frameIndex = frame;
      }

   }

   /**
    * Each round adds 10 targets and tightens the limits. Round 2 gives 20 targets, a 1250 ms
    * spawn, a 655 ms move, a 60% pass mark and an item speed of 2250. The limits stop at 700 ms,
    * 400 ms, 90% and 3750.
    */
   public void nextLevel() {
      // Round 1 starts at 1300, 700, 50 and 2000, so the pass mark caps at round 5, the move
      // interval and item speed at round 8, and the spawn interval at round 13. targetCount has no
      // cap: round n has 10n items.
      ++this.round;
      this.targetCount += 10;
      this.remaining = this.targetCount;
      this.spawnInterval = Math.max(700L, this.spawnInterval - 50L);
      this.moveInterval = Math.max(400L, this.moveInterval - 45L);
      this.passPercent = Math.min(90, this.passPercent + 10);
      this.itemSpeed = Math.min(3750, this.itemSpeed + 250);
   }

   public void update() {
      // Only play can be paused: '*' clears the pause in play alone.
      if (!BaseScreen.display.isShown() && this.state == 1) {
         this.paused = true;
      }

      // Holding elapsedMillis at the last frame time freezes the game clock, so spawn, effect and
      // countdown timers do not advance while paused.
      if (this.paused && this.state == 1) {
         BirdGame.elapsedMillis = BirdGame.lastFrameTime;
      }

      // Queued adds and removes are applied before the sprite loop below walks the list.
      this.flushPending();
      int index;
      switch(this.state) {
      case 0:
         // Between rounds this resets the counters, then waits until endEffect is null before
         // starting the countdown. nextLevel is skipped while score is 0, as on the first pass
         // after the constructor.
         progressPercent = 50;
         this.dancer.visible = false;
         Actor.combo = 0;
         BirdGame.keyState = 0;
         missCount = 0;
         judgedCount = 0;
         hitCount = 0;
         if (this.endEffect == null) {
            if (score != 0) {
               this.nextLevel();
            }

            this.state = 3;
            this.stateStartTime = BirdGame.elapsedMillis;
         }
         break;
      case 1:
         this.spawnTimedItem();
         this.scoreNumber.value = score;
         // The round ends once every target is judged. A perfect round adds 10000 times the round
         // number, and both value and shownValue get the new score.
         if (judgedCount == this.targetCount) {
            if (hitCount == judgedCount) {
               score += 10000 * this.round;
               this.scoreNumber.value = score;
               this.scoreNumber.shownValue = score;
            }

            this.state = 4;

            // Running effects are ended, and endEffect takes over; its state 1 gates the result
            // text and key input.
            for(index = 0; index < this.effects.size(); ++index) {
               ((Effect)this.effects.elementAt(index)).state = 2;
            }

            this.effects = new Vector();
            this.endEffect = new Effect(this, this.comboImages, 100, 0, 0, 8);
            this.endEffect.state = 0;
            this.endEffect.width = 16;
            this.endEffect.height = 16;
         }

         // Key bit 4096 toggles pause and key bit 64 leaves for the main menu; both clear keyState
         // so the press is handled once.
         if ((BirdGame.keyState & 4096) != 0) {
            this.paused = !this.paused;
            BirdGame.keyState = 0;
         }

         if ((BirdGame.keyState & 64) != 0) {
            BirdGame.keyState = 0;
            BaseScreen.display.display.setCurrent(BirdGame.mainMenu);
         }

         // percentage of hits, computed in fixed point
         progressPercent = Math.min(maxProgress, Math.max(0, FixedMath.mulFixed(maxProgress << Entity.SHIFT, FixedMath.divideByScale(hitCount << Entity.SHIFT, judgedCount << Entity.SHIFT)) >> Entity.SHIFT));
         // For example, 7 hits of 10 judged give 70 and frame min(3, 70/20) = 3. Only exactly 100
         // shows the last frame, and frame 2 shows while nothing is judged.
         this.percentSprite.frameIndex = Math.min(this.percentImages.length - 2, progressPercent / (maxProgress / this.percentImages.length));
         if (progressPercent == maxProgress) {
            this.percentSprite.frameIndex = this.percentImages.length - 1;
         } else if (judgedCount == 0) {
            this.percentSprite.frameIndex = 2;
         }

         // Unless autoSpawn is set, the background effect changes every 5000 ms of game clock.
         if (!this.autoSpawn && BirdGame.elapsedMillis - this.lastEffectTime > 5000L) {
            this.spawnEffect();
         }
         break;
      case 2:
         // No repaint follows in this state; the lists are cleared before the loading screen
         // replaces this one.
         this.clearLists();
         BaseScreen.display.state = new LoadingScreen(2);
         break;
      case 3:
         // The countdown ends after countdownTime (2500 ms) or on any key.
         if (BirdGame.elapsedMillis - this.stateStartTime >= countdownTime || BirdGame.keyState != 0) {
            // Leaving the countdown starts an effect, the track's music and the dancer. Resetting
            // lastSpawnTime makes the first item wait a full spawnInterval.
            this.spawnEffect();
            this.state = 1;
            this.lastSpawnTime = BirdGame.elapsedMillis;
            this.dancer.visible = true;
            SoundBank.playMusic(StartScreen.menuIndex);
         }
         break;
      case 4:
         SoundBank.stopMusic();
         // This check runs every frame in this state but acts once, because it sets lost; it
         // removes the back command from the main menu.
         if (progressPercent < this.passPercent && !this.lost) {
            BirdGame.mainMenu.removeCommand(BirdGame.backCommand);
            this.lost = true;
         }

         // Input is taken only after the end effect reports state == 1. A lost round takes two
         // presses: the first checks the high score, and the second returns to the menu.
         if (this.endEffect.state == 1 && BirdGame.keyState != 0) {
            BirdGame.keyState = 0;
            // A passed round goes back to state 0, which starts the next round once endEffect is
            // null.
            if (!this.lost) {
               SoundBank.stopMusic();
               this.state = 0;
               this.endEffect.state = 2;
            } else if (!this.exitRequested) {
               this.exitRequested = true;
               BaseScreen.display.checkHighScore();
            } else {
               BaseScreen.display.display.setCurrent(BirdGame.mainMenu);
            }
         }
      }

      // Sprites update only while unpaused, so frameCount counts unpaused frames only.
      if (!this.paused) {
         for(index = 0; index < BaseScreen.sprites.size(); ++index) {
            Entity sprite = (Entity)BaseScreen.sprites.elementAt(index);
            sprite.update(sprite.getKeys());
         }

         ++this.frameCount;
      }

      // Skipped in state 2 because this screen has already been replaced.
      if (this.state != 2) {
         BaseScreen.display.repaint();
         BaseScreen.display.serviceRepaints();
      }

   }

   public void clearLists() {
      // Unlike the base version, this also empties both pending queues and drops the instance and
      // Entity.screen references, so nothing queued earlier gets flushed afterward.
      BaseScreen.sprites = new Vector();
      this.effects = new Vector();
      BirdGame.sprites = new Vector();
      BaseScreen.pendingAdds = new Vector();
      BaseScreen.pendingRemoves = new Vector();
      instance = null;
      Entity.screen = null;
   }

   public void drawProgressBar(Graphics graphics) {
      // Fills the indicator inset by one pixel, in proportion to hits over judged, using the
      // colour paint set. With a 42 pixel indicator and 30 hits of 40 judged, the bar is 40 * 0.75
      // = 30 pixels.
      int barMax = this.indicatorSprite.width - 2;
      int barLength = Math.min(barMax, Math.max(0, FixedMath.mulFixed(barMax << Entity.SHIFT, FixedMath.divideByScale(hitCount << Entity.SHIFT, judgedCount << Entity.SHIFT)) >> Entity.SHIFT));
      graphics.fillRect(this.indicatorSprite.x + 1, this.indicatorSprite.y + 1, barLength, this.indicatorSprite.height - 2);
      // vertical bar on the left showing how many targets remain
      int barWidth = 4;
      int barLeft = 1;
      int barTop = 5 + this.smallImages[0].height;
      int drawX = barLeft;
      int drawY = barTop;
      // The bar runs from below the item strip to the top of the combo sprite, or almost to the
      // screen bottom on 96 pixel wide screens.
      int heightMax = BirdGame.screenHeight - this.comboImages[0].height - barTop;
      if (BirdGame.screenWidth == 96) {
         heightMax += this.comboImages[0].height - 3;
      }

      // Example: heightMax 100, targetCount 10 and judgedCount 3 give a height of 70.
      int barHeight = Math.min(heightMax, Math.max(0, FixedMath.mulFixed(heightMax << Entity.SHIFT, FixedMath.divideByScale(this.targetCount - judgedCount << Entity.SHIFT, this.targetCount << Entity.SHIFT)) >> Entity.SHIFT));
      graphics.fillRect(drawX, drawY, barWidth, barHeight);
      // The fill keeps the caller's colour, and only the outline is drawn in black.
      graphics.setColor(0);
      graphics.drawRect(drawX, drawY, barWidth, barHeight);
   }

   public void paint(Graphics graphics) {
      // Clears to black and draws all sprites first; each state then draws its overlay on top.
      graphics.setColor(0);
      graphics.fillRect(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
      BaseScreen.display.drawSprites(graphics, 0, 0);
      switch(this.state) {
      case 1:
         // Fill colour for both progress bars.
         graphics.setColor(16315392);
         this.drawProgressBar(graphics);
         if (this.paused) {
            graphics.setFont(font);
            String[] lines = new String[]{TextResources.get(19), TextResources.get(48), TextResources.get(49)};
            int centerY = BirdGame.screenHeight / 2 - font.getHeight() / 2;
            int lineHeight = font.getHeight() + 6;
            // With three lines the block starts one line height above centre, so the middle line
            // sits at the centre.
            int lineY = centerY - lines.length / 2 * lineHeight;

            for(int line = 0; line < lines.length; ++line) {
               BirdGame.drawOutlinedString(graphics, lines[line], BirdGame.screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
               lineY += lineHeight;
            }
         }
         break;
      case 3: {
         graphics.setColor(16777215);
         graphics.setFont(font);
         String countdown = "";
         // The countdown text changes at thirds of countdownTime, that is at about 833 ms and 1666
         // ms.
         if (BirdGame.elapsedMillis - this.stateStartTime <= countdownTime / 3) {
            countdown = TextResources.get(20);
         } else if (BirdGame.elapsedMillis - this.stateStartTime >= countdownTime / 3 && BirdGame.elapsedMillis - this.stateStartTime <= countdownTime / 3 * 2) {
            countdown = TextResources.get(25);
         } else {
            countdown = TextResources.get(26);
         }

         // Elsewhere the text centres on centerX beside the grid. On 96 pixel wide screens it
         // centres on the screen with a one-pixel black shadow.
         int textX = centerX;
         if (BirdGame.screenWidth == 96) {
            textX = BirdGame.screenWidth / 2;
            graphics.setColor(0);
            graphics.drawString(countdown, textX + 1, (BirdGame.screenHeight - this.comboImages[0].height) / 2 + 1, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16777215);
         }

         graphics.drawString(countdown, textX, (BirdGame.screenHeight - this.comboImages[0].height) / 2, Graphics.HCENTER | Graphics.TOP);
         break;
      }
      case 4:
         // Text appears only once endEffect reaches state 1, the same point from which update
         // accepts keys.
         if (this.endEffect.state == 1) {
            graphics.setFont(font);
            String[] lines;
            // Order of choice: the wrapped message, then the lost summary, then a perfect-round
            // summary whose bonus matches the 10000 * round added in update, then the normal
            // summary.
            if (showingMessage) {
               lines = BirdGame.wrapText(TextResources.get(39), BirdGame.screenWidth - 10, font);
            } else if (this.lost) {
               lines = new String[]{TextResources.get(21), TextResources.replace(TextResources.get(30), "%U", "" + progressPercent), TextResources.replace(TextResources.get(31), "%U", "" + this.passPercent), TextResources.replace(TextResources.get(57), "%U", "" + this.round), TextResources.replace(TextResources.get(58), "%U", "" + score)};
               // On 96 pixel wide screens the last two lost lines become a score line and the
               // prompt, which is why the bottom prompt below is skipped there.
               if (BirdGame.screenWidth == 96) {
                  lines[3] = TextResources.replace(TextResources.get(60), "%U", "" + score);
                  lines[4] = TextResources.get(62);
               }
            } else if (judgedCount == hitCount) {
               lines = new String[]{TextResources.get(27), TextResources.replace(TextResources.get(28), "%U", "" + 10000 * this.round), TextResources.replace(TextResources.get(29), "%U", "" + this.round)};
            } else {
               lines = new String[]{TextResources.replace(TextResources.get(29), "%U", "" + this.round), TextResources.replace(TextResources.get(30), "%U", "" + progressPercent), TextResources.replace(TextResources.get(31), "%U", "" + this.passPercent)};
            }

            int lineY = BirdGame.screenHeight / 2 - font.getHeight() / 2;
            int lineHeight = font.getHeight() + 6;
            if (BirdGame.screenWidth == 96) {
               lineHeight -= 3;
            }

            // Raises the block by half the line count, rounded down, so 5 lines start two line
            // heights above centre.
            lineY -= lines.length / 2 * lineHeight;

            for(int line = 0; line < lines.length; ++line) {
               BirdGame.drawOutlinedString(graphics, lines[line], BirdGame.screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
               lineY += lineHeight;
            }
         }

         // The prompt sits one font height above the bottom edge.
         if (!showingMessage && (!this.lost || BirdGame.screenWidth != 96)) {
            graphics.setFont(font);
            String prompt = TextResources.get(62);
            int fontHeight = font.getHeight();
            BirdGame.drawOutlinedString(graphics, prompt, BirdGame.screenWidth / 2, BirdGame.screenHeight - fontHeight, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
         }
      }

   }

   static {
      rightEdge = 0;
      leftEdge = 0;
      gridTop = 0;
      centerX = 0;
      percentX = 0;
      topY = 0;
      scoreX = 0;
      scoreY = 0;
      indicatorX = 0;
      indicatorY = 0;
      frameRate = 60;
      maxLives = 5;
      maxProgress = 100;
      countdownTime = 2500;
      score = 0;
      judgedCount = 0;
      hitCount = 0;
      missCount = 0;
      progressPercent = 50;
      // The small proportional font is used for every overlay text.
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }
}
