/*
 * Runs the opening sequence as a state machine that update advances and paint draws. The
 * constructor loads four splash frames as menu entities, plus the logo and prompt images and the
 * brand images. Brand images show for 1500 ms each (state 2), then the entities slide to the
 * middle row (state 1), after which any key opens the main menu. On the selection path the player
 * picks an entity (state 3), then it slides left (4), a sound list is browsed (6), colours fade
 * (7) and state 5 hands over to a LoadingScreen. Input arrives through the shared
 * BirdGame.keyState bitmask, which handlers zero once consumed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartScreen extends BaseScreen {
    /**
     * Static handle to the most recently built screen; clearLists sets it back to null.
     */
    public static StartScreen instance;
    public static final Font labelFont;
    /**
     * Kept static so an entry-mode-1 screen can reuse it; update drops the head every 1500 ms, and
     * paint shows the head while state is 2.
     */
    public static Vector brandImages;
    public long startTime = 0L;
    /**
     * Values used: 1 slide-in, 2 brand images, 3 choosing an entity, 4 exit slide, 5 hand-off, 6
     * sound list, 7 fade.
     */
    public int state;
    /**
     * Brand images still to show; only the constructor's loading loop raises it, so it stays 0 in
     * entry mode 1.
     */
    public int pendingBrands;
    public int entryMode = 0;
    public int frameCount = 0;
    /**
     * Each painted frame blends pulseColor toward pulseTarget, and the target flips between black
     * and white whenever the colour reaches one of them, which makes the outline pulse.
     */
    public int pulseColor = 0;
    public int pulseTarget = 16777215;
    /**
     * Static index into Palette and menuItems for the chosen entity, kept within
     * 0..menuItems.length-1 by the wrap in state 3.
     */
    public static int selectedIndex;
    /**
     * Static index of the highlighted name in SoundBank.soundNames; state 6 wraps it.
     */
    public static int menuIndex;
    /**
     * Sound-list colours: highlightColor fills the current row and selectedTextColor is its text,
     * while itemFillColor and itemTextColor serve the other rows; startSelection sets them and
     * state 7 fades the last two.
     */
    public int highlightColor;
    public int selectedTextColor;
    public int itemFillColor;
    public int itemTextColor;
    public ImageFrame[][] splashAnims;
    public Image logoImage;
    public Image pressAnyImage;
    /**
     * Set only by the state 1 branch once every entity has settled; it gates both key checks that
     * switch to the main menu.
     */
    public boolean transitionReady;
    public boolean showLogo;
    public boolean blinkOn;
    public Entity[] menuItems;
    /**
     * The one entity left in colour with an outline drawn around it; playItemAnimations greys all
     * the others.
     */
    public Entity focusedItem;

    public StartScreen(int entryMode) {
        this.highlightColor = Effect.defaultColor;
        this.selectedTextColor = 16777215;
        // Unselected rows use a 50-weight blend of black with the highlight colour and with white.
        this.itemFillColor = GameScreen.blendColor(0, this.highlightColor, 50);
        this.itemTextColor = GameScreen.blendColor(0, 16777215, 50);
        this.transitionReady = false;
        this.showLogo = true;
        this.blinkOn = false;

        // A failure here is only printed, and construction continues.
        try {
            Launcher.loadResourceIndex("/resource2.pak");
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.mode = 1;
        this.entryMode = entryMode;
        instance = this;

        try {
            // Entity i shows the single frame 00splash<i>.png; one loop fills both arrays, so they
            // must have the same length.
            this.menuItems = new Entity[4];
            this.splashAnims = new ImageFrame[4][1];

            for (int idx = 0; idx < this.splashAnims.length; ++idx) {
                this.splashAnims[idx][0] = new ImageFrame("00splash" + idx + ".png");
                this.menuItems[idx] = new Entity(this, this.splashAnims[idx], 10);
            }

            // initItems needs the entities created above, because it reads their widths and
            // heights.
            this.initItems();
            byte[] logoBytes = Launcher.readResource("01logo.png");
            this.logoImage = Image.createImage(logoBytes, 0, logoBytes.length);
            byte[] pressBytes = Launcher.readResource("02press.any.png");
            this.pressAnyImage = Image.createImage(pressBytes, 0, pressBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts on the brand images; it drops to 1 below if the vector is empty.
        this.state = 2;
        int brandIndex;
        if (entryMode != 1) {
            brandImages = new Vector();
            brandIndex = 0;

            // load brand images until the next one is missing
            try {
                while (true) {
                    // With brand0.png and brand1.png present, the third createImage throws, the
                    // empty catch ends the loop, and pendingBrands is 2.
                    brandImages.addElement(Image.createImage("/brand" + brandIndex + ".png"));
                    ++brandIndex;
                    ++this.pendingBrands;
                }
            } catch (Exception e) {
            }
        }

        // When entryMode is 1 the vector comes from the static initializer or a previous screen, so
        // it may be empty or hold leftover images.
        if (brandImages.size() < 1) {
            this.state = 1;
        }

        // Called after every read from the resource pack above.
        Launcher.closeResourceStream();
        // Starts the 1500 ms timer for the first brand image.
        this.startTime = System.currentTimeMillis();
        // Entry mode 1 skips the intro: enterMenu places the entities at once and moves to state
        // 3.
        if (entryMode == 1) {
            this.enterMenu();
        }

    }

    /**
     * Lays the entities side by side, each x just past the previous one's right edge. It parks
     * them at vertical offsets that grow with the index, so state 1, moving each 10 per update,
     * brings them in at staggered times. With spacing 80 and height h, y is -(h+80), h+160,
     * -(h+240), h+320 for indexes 0 to 3.
     */
    public void initItems() {
        int spacing = 80;

        int idx;
        for (idx = 0; idx < this.menuItems.length; ++idx) {
            this.menuItems[idx].velocityY = 10;
            if (idx != 0) {
                this.menuItems[idx].x = this.menuItems[idx - 1].x + this.menuItems[idx - 1].width;
            }

            // items start off-screen, alternating above and below
            if (idx % 2 == 0) {
                this.menuItems[idx].y = -(this.menuItems[idx].height + spacing * (idx + 1));
            } else {
                this.menuItems[idx].y = this.menuItems[idx].height + spacing * (idx + 1);
            }
        }

        this.focusedItem = this.menuItems[0];
    }

    /**
     * Puts every entity directly on the middle row starting from x 0, without sliding, focuses
     * index 0 and enters state 3.
     */
    public void enterMenu() {
        selectedIndex = 0;
        this.focusedItem = this.menuItems[0];

        for (int idx = 0; idx < this.menuItems.length; ++idx) {
            if (idx != 0) {
                this.menuItems[idx].x = this.menuItems[idx - 1].x + this.menuItems[idx - 1].width;
            } else {
                this.menuItems[idx].x = 0;
            }

            // Centres vertically: for screenHeight 208 and height 64 this gives 104 - 32 = 72.
            this.menuItems[idx].y = BirdGame.screenHeight / 2 - this.menuItems[idx].height / 2;
        }

        this.state = 3;
        this.playItemAnimations();
    }

    /**
     * Enters the sound list: plays music 0 and takes the list colours from the chosen palette
     * entry. A white highlight gets black text so the text stays readable; any other highlight
     * gets white text, with unselected text at a 50 blend of black and white.
     */
    public void startSelection() {
        menuIndex = 0;
        SoundBank.playMusic(menuIndex);
        this.state = 6;
        this.highlightColor = Palette.colors[selectedIndex];
        this.itemFillColor = GameScreen.blendColor(0, this.highlightColor, 50);
        if (this.highlightColor == 16777215) {
            this.selectedTextColor = 0;
            this.itemTextColor = this.selectedTextColor;
        } else {
            this.selectedTextColor = 16777215;
            this.itemTextColor = GameScreen.blendColor(0, this.selectedTextColor, 50);
        }

    }

    /**
     * Greys the current frame of every entity except focusedItem and restores that one's frame;
     * callers invoke it after each change of focus.
     */
    public void playItemAnimations() {
        for (int idx = 0; idx < this.menuItems.length; ++idx) {
            if (this.menuItems[idx] != this.focusedItem) {
                this.menuItems[idx].frames[this.menuItems[idx].frameIndex].toGrayscale();
            } else {
                this.menuItems[idx].frames[this.menuItems[idx].frameIndex].restore();
            }
        }

    }

    /**
     * One tick: brand timing, the main-menu exit checks, the current state's work, then a
     * synchronous repaint unless state 5 has replaced the display's screen.
     */
    public void update() {
        this.flushPending();
        ++this.frameCount;
        if (this.state == 2) {
            long now = System.currentTimeMillis();
            if (now - this.startTime >= 1500L) {
                // The head is removed and state becomes 1 in this same call, before the repaint,
                // so paint never reads an empty vector in state 2.
                brandImages.removeElementAt(0);
                this.startTime = System.currentTimeMillis();
                --this.pendingBrands;
                if (this.pendingBrands == 0) {
                    this.state = 1;
                }
            }
        }

        // Once the intro has settled in state 1, any key leaves; bit 64 alone leaves from whatever
        // state still has transitionReady set.
        if (this.transitionReady && this.state == 1 && BirdGame.keyState != 0) {
            BaseScreen.display.display.setCurrent(BirdGame.mainMenu);
        } else if (this.transitionReady && (BirdGame.keyState & 64) != 0) {
            BaseScreen.display.display.setCurrent(BirdGame.mainMenu);
        }

        int settledCount;
        int idx;
        switch(this.state) {
        case 1:
            // The key prompt toggles on every third update.
            if (this.frameCount % 3 == 0) {
                this.blinkOn = !this.blinkOn;
            }

            settledCount = 0;

            for (idx = 0; idx < this.menuItems.length; ++idx) {
                this.menuItems[idx].targetY = BirdGame.screenHeight / 2 - this.menuItems[idx].height / 2;
                // Each entity moves velocityY toward targetY and is clamped there; it counts as
                // settled only on a later update when it is already exactly on the row.
                if (this.menuItems[idx].y < this.menuItems[idx].targetY) {
                    this.menuItems[idx].y = Math.min(this.menuItems[idx].y + this.menuItems[idx].velocityY, this.menuItems[idx].targetY);
                } else if (this.menuItems[idx].y > this.menuItems[idx].targetY) {
                    this.menuItems[idx].y = Math.max(this.menuItems[idx].y - this.menuItems[idx].velocityY, this.menuItems[idx].targetY);
                } else {
                    ++settledCount;
                }
            }

            // The logo and the key prompt appear only after every item has reached its resting row.
            if (settledCount == this.menuItems.length) {
                this.showLogo = true;
                this.transitionReady = true;
            } else {
                this.transitionReady = false;
                this.showLogo = false;
            }
            break;
        case 2:
        default:
            break;
        case 3:
            this.showLogo = false;
            // Bits 8 or 2 step back and bits 16 or 4 step forward, wrapping at both ends; keyState
            // is zeroed so each press moves exactly one place.
            if ((BirdGame.keyState & 8) != 0 || (BirdGame.keyState & 2) != 0) {
                BirdGame.keyState = 0;
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = this.menuItems.length - 1;
                }

                this.focusedItem = this.menuItems[Math.abs(selectedIndex) % this.menuItems.length];
                this.playItemAnimations();
                SoundBank.playEffect(0);
            } else if ((BirdGame.keyState & 16) != 0 || (BirdGame.keyState & 4) != 0) {
                BirdGame.keyState = 0;
                ++selectedIndex;
                if (selectedIndex == this.menuItems.length) {
                    selectedIndex = 0;
                }

                this.focusedItem = this.menuItems[Math.abs(selectedIndex) % this.menuItems.length];
                this.playItemAnimations();
                SoundBank.playEffect(0);
            } else if (this.state == 3 && (BirdGame.keyState & 32) != 0) {
                // Bit 32 confirms the choice and starts the exit slide.
                this.state = 4;
                SoundBank.playEffect(1);
            }
            break;
        case 4:
            settledCount = 0;
            // The focused entity slides left at its vertical speed and stops at x 0.
            this.focusedItem.velocityX = this.focusedItem.velocityY;
            this.focusedItem.x = Math.max(0, this.focusedItem.x - this.focusedItem.velocityX);

            for (idx = 0; idx < this.menuItems.length; ++idx) {
                // The other entities fall toward twice the screen height, past the bottom edge.
                this.menuItems[idx].targetY = BirdGame.screenHeight * 2;
                if (this.menuItems[idx] != this.focusedItem) {
                    if (this.menuItems[idx].y < this.menuItems[idx].targetY) {
                        this.menuItems[idx].y = Math.min(this.menuItems[idx].y + this.menuItems[idx].velocityY, this.menuItems[idx].targetY);
                    } else if (this.menuItems[idx].y > this.menuItems[idx].targetY) {
                        this.menuItems[idx].y = Math.max(this.menuItems[idx].y - this.menuItems[idx].velocityY, this.menuItems[idx].targetY);
                    } else {
                        ++settledCount;
                    }
                }
            }

            // Three is the count of non-focused entities out of four; the check passes on the
            // first update where all three were already at the target.
            if (settledCount == 3) {
                this.startSelection();
            }
            break;
        case 5:
            // Releases the shared lists and hands the display to a LoadingScreen; no repaint
            // follows, because this screen is no longer current.
            BaseScreen.display.state.clearLists();
            BaseScreen.display.state = new LoadingScreen(0);
            break;
        case 6:
            // Bit 4 moves to the next name and bit 2 to the previous one, wrapping over
            // soundNames; each change restarts the music with the new index.
            if ((BirdGame.keyState & 4) != 0) {
                BirdGame.keyState = 0;
                ++menuIndex;
                if (menuIndex == SoundBank.soundNames.length) {
                    menuIndex = 0;
                }

                SoundBank.playMusic(menuIndex);
            } else if ((BirdGame.keyState & 2) != 0) {
                BirdGame.keyState = 0;
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = SoundBank.soundNames.length - 1;
                }

                SoundBank.playMusic(menuIndex);
            } else if ((BirdGame.keyState & 32) != 0) {
                BirdGame.keyState = 0;
                this.state = 7;
                SoundBank.playEffect(1);
            }
            break;
        case 7:
            // Each update blends fill and text toward black with weight 15; once both are exactly
            // 0, the keys are cleared and the state moves to hand-off.
            this.itemFillColor = GameScreen.blendColor(0, this.itemFillColor, 15);
            this.itemTextColor = GameScreen.blendColor(0, this.itemTextColor, 15);
            if (this.itemTextColor == 0 && this.itemFillColor == 0) {
                BirdGame.keyState = 0;
                this.state = 5;
            }
        }

        if (this.state != 5) {
            BaseScreen.display.repaint();
            BaseScreen.display.serviceRepaints();
        }

    }

    /**
     * Replaces the shared sprite and pending lists and the brand images with empty vectors, and
     * nulls the static handle, the splash frames and Entity.screen.
     */
    public void clearLists() {
        BaseScreen.sprites = new Vector();
        BirdGame.sprites = new Vector();
        BaseScreen.pendingAdds = new Vector();
        BaseScreen.pendingRemoves = new Vector();
        instance = null;
        this.splashAnims = null;
        Entity.screen = null;
        brandImages = new Vector();
    }

    /**
     * Clears to black, then draws either the current brand image on white (state 2) or the sprites
     * plus overlays that depend on the state.
     */
    public void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
        switch(this.state) {
        case 2:
            Image brand = (Image)brandImages.elementAt(0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
            graphics.drawImage(brand, BirdGame.screenWidth / 2, BirdGame.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;
        default:
            BaseScreen.display.drawSprites(graphics, 0, 0);
            if (this.showLogo) {
                int logoY = BirdGame.screenHeight / 2 + 30;
                int logoX = BirdGame.screenWidth / 2;
                // On 96-pixel-wide screens the logo sits 10 higher and 20 further right.
                if (BirdGame.screenWidth == 96) {
                    logoY = BirdGame.screenHeight / 2 + 20;
                    logoX += 20;
                }

                graphics.drawImage(this.logoImage, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);
                if (this.blinkOn) {
                    graphics.drawImage(this.pressAnyImage, 2, 2, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.state == 3) {
                // The pulse step uses weight 40 here, 150 in state 4 and 50 in the sound list.
                this.pulseColor = GameScreen.blendColor(this.pulseTarget, this.pulseColor, 40);
                if (this.pulseColor == 0) {
                    this.pulseTarget = 16777215;
                } else if (this.pulseColor == 16777215) {
                    this.pulseTarget = 0;
                }

                graphics.setColor(this.pulseColor);
                graphics.drawRect(this.focusedItem.x, this.focusedItem.y, this.focusedItem.width - 1, this.focusedItem.height - 1);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                // Shows the chosen palette name at the top in its own colour and text 61 at the
                // bottom.
                BirdGame.drawOutlinedString(graphics, Palette.names[selectedIndex], BirdGame.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP, 0, Palette.colors[selectedIndex]);
                graphics.setFont(labelFont);
                BirdGame.drawOutlinedString(graphics, TextResources.get(61), BirdGame.screenWidth / 2, BirdGame.screenHeight, Graphics.HCENTER | Graphics.BOTTOM, 0, 16777215);
            }

            if (this.state == 4) {
                this.pulseColor = GameScreen.blendColor(this.pulseTarget, this.pulseColor, 150);
                if (this.pulseColor == 0) {
                    this.pulseTarget = 16777215;
                } else if (this.pulseColor == 16777215) {
                    this.pulseTarget = 0;
                }

                graphics.setColor(this.pulseColor);
                // Painted after drawSprites so the sliding entity appears over the others.
                this.focusedItem.paint(graphics, 0, 0);
                graphics.drawRect(this.focusedItem.x, this.focusedItem.y, this.focusedItem.width - 1, this.focusedItem.height - 1);
            }

            if (this.state == 6 || this.state == 7) {
                graphics.setFont(labelFont);
                int rowHeight = labelFont.getHeight() + 5;
                int rowStep = rowHeight + 2;
                int textInset = 7;
                int boxInset = 2;
                int margin = 2;
                // On 96-pixel colour screens, the boxes and the text start right at the entity's
                // edge.
                if (BirdGame.screenWidth == 96 && !BirdGame.monochrome) {
                    boxInset = 0;
                    textInset = 0;
                }

                int textX = this.focusedItem.x + this.focusedItem.width + textInset;
                int boxX = this.focusedItem.x + this.focusedItem.width + boxInset;
                int boxWidth = BirdGame.screenWidth - boxX - boxInset * 2;
                int rowY = margin;
                // For screenHeight 120, margin 2 and rowStep 20, visibleRows is 116/20 + 1 = 6;
                // with ten names and menuIndex 8, first is 5 and last 10.
                int visibleRows = (BirdGame.screenHeight - margin * 2) / rowStep + 1;
                // scroll the list so the current entry stays visible
                int first = Math.max(0, menuIndex - visibleRows / 2);
                int last = Math.min(first + visibleRows, SoundBank.soundNames.length);
                // When the window reaches the end of the list it is pulled back to show the last
                // visibleRows names, so in the example first becomes 4 and rows 4 to 9 are drawn.
                if (last == SoundBank.soundNames.length) {
                    first = Math.max(0, SoundBank.soundNames.length - visibleRows);
                    last = SoundBank.soundNames.length;
                }

                // rowY advances in the loop header and row at the bottom of the body.
                for(int row = first; row < last; rowY += rowStep) {
                    if (row != menuIndex) {
                        graphics.setColor(this.itemFillColor);
                        graphics.fillRect(boxX, rowY, boxWidth, rowHeight);
                        graphics.setColor(this.itemTextColor);
                        graphics.drawString(SoundBank.soundNames[row], textX, rowY + margin + 1, Graphics.TOP | Graphics.LEFT);
                    } else if (row == menuIndex) {
                        graphics.setColor(this.highlightColor);
                        graphics.fillRect(boxX, rowY, boxWidth, rowHeight);
                        // Only the current row gets the pulsing outline; the other rows get just a
                        // fill and text.
                        this.pulseColor = GameScreen.blendColor(this.pulseTarget, this.pulseColor, 50);
                        if (this.pulseColor == 0) {
                            this.pulseTarget = 16777215;
                        } else if (this.pulseColor == 16777215) {
                            this.pulseTarget = 0;
                        }

                        graphics.setColor(this.pulseColor);
                        graphics.drawRect(boxX, rowY, boxWidth, rowHeight);
                        graphics.setColor(this.selectedTextColor);
                        graphics.drawString(SoundBank.soundNames[row], textX, rowY + margin + 1, Graphics.TOP | Graphics.LEFT);
                    }

                    ++row;
                }

                graphics.setFont(labelFont);
                BirdGame.drawOutlinedString(graphics, TextResources.get(61), BirdGame.screenWidth / 2, BirdGame.screenHeight, Graphics.HCENTER | Graphics.BOTTOM, 0, 16777215);
            }
        }

    }

    static {
        // brandImages starts empty, so an entry-mode-1 screen built before any intro sees size 0.
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        brandImages = new Vector();
        selectedIndex = 0;
        menuIndex = 0;
    }
}
