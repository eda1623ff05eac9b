/*
 * LoadingScreen is shown between screens. It stops the music, closes the resource stream and
 * starts a thread that repaints and waits 450 ms. That thread then sets display.state to a new
 * GameScreen, or otherwise to a StartScreen. paint shows a centred text line on black.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseScreen implements Runnable {
    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int stage;
    public int destination;
    public int repaints = 0;
    
    public LoadingScreen(int destination) {
        SoundBank.stopMusic();
        this.mode = 3;  // LOADING_SCREEN
        Launcher.closeResourceStream();
        this.destination = destination;
        new Thread(this).start();
    }
    
    /**
     * Runs garbage collection and applies the queued adds and removes. It then repaints and waits
     * until the paint is done.
     */
    public void update() {
        System.gc();
        flushPending();
        this.repaints++;
        display.repaint();
        display.serviceRepaints();
    }

    /**
     * Replaces the sprite lists of both this screen and BirdGame, and the pending queues, with
     * empty vectors.
     */
    public void clearLists() {
        sprites = new Vector<Entity>();
        BirdGame.sprites = new Vector<Entity>();
        pendingAdds = new Vector<Entity>();
        pendingRemoves = new Vector<Entity>();
    }

    public void run() {
        display.repaint();
        display.serviceRepaints();
        try {
            // Keeps the loading text on screen for at least 450 ms. If the sleep is interrupted,
            // the error is printed and the switch goes ahead.
            Thread.sleep(450);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // destination 0 leads to the game; every other value returns to the start screen.
        if (destination == 0) {
            display.state = new GameScreen();
            return;
        }
        display.state = new StartScreen(1);
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, BirdGame.screenWidth, BirdGame.screenHeight);
        // Only stage 0 draws text, and any other stage leaves just the black fill.
        switch (stage) {
        case 0:
            g.setColor(0xFFFFFF);
            g.setFont(FONT);
            g.drawString(TextResources.get(22), BirdGame.screenWidth / 2, BirdGame.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
    }
}
