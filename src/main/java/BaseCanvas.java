import javax.microedition.lcdui.Canvas;

/**
 * Base for the game canvas. Full-screen mode gives the game the whole screen and hands the soft
 * keys (-6 and -7) to keyPressed.
 */
public abstract class BaseCanvas extends Canvas {
    public BaseCanvas() {
        setFullScreenMode(true);
    }
}
