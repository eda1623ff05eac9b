/*
 * Plays whole rounds on the running MIDlet, with key presses timed against the screens' state:
 * choosing a character and a track, a perfect round and the harder round after it, pausing and the
 * menu over the game, a lost round whose score is saved under a name, and sound turned off.
 * playNote finds the lit arrow panel by its frame and the note moving towards it through noteFor,
 * then presses at the marker, presses a wrong key or lets the note pass. The methods run in name
 * order on one MIDlet and read static fields of GameScreen, StartScreen and SoundBank that carry
 * over between rounds.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 6 to 9 and 13: choosing, playing, pausing and losing a round, and its sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * How playNote answers a note: the right key at the marker, the next panel's key, or no key.
     */
    static final int HIT = 0, WRONG = 1, NONE = 2;
    /** The arrow panels (up, left, right, down cells of the grid) and the keys that hit them. */
    static final int[] PANELS = {1, 3, 5, 7};
    /**
     * Same order as PANELS, so KEYS[i] hits panel PANELS[i].
     */
    static final int[] KEYS = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
    private static BirdGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.start();
    }

    static Actor noteFor(Actor panel) {
        for (Object sprite : BaseScreen.sprites.toArray()) {
            // Only sprites of kind 7 that target this panel and are not finished count; the first
            // in the sprite list is returned, or null if none is on the way.
            if (sprite instanceof Actor && ((Actor) sprite).kind == 7 && ((Actor) sprite).target == panel && !((Actor) sprite).finished) {
                return (Actor) sprite;
            }
        }
        return null;
    }

    /** Waits for the next lit arrow panel, then presses its key at the marker, another one, or none. */
    static void playNote(GameScreen screen, int how) {
        // A one-element array lets the lambda leave the lit panel's index for the code after the
        // wait.
        int[] lit = new int[1];
        Midlet.waitFor("a lit arrow panel", () -> {
            for (lit[0] = 0; lit[0] < 4; lit[0]++) {
                Actor panel = screen.cells[PANELS[lit[0]]];
                // A panel showing its default frame plus one is taken as lit.
                if (panel.frameIndex == panel.defaultIndex + 1) {
                    return true;
                }
            }
            return false;
        });
        Actor panel = screen.cells[PANELS[lit[0]]];
        if (how == HIT) {
            Actor note = noteFor(panel);
            // A note whose centre is within 2 pixels of the screen centre is at the marker; a note
            // that has already finished ends the wait instead of letting it time out.
            Midlet.waitFor("the note at the marker", () -> note.finished || note.x + note.width / 2 >= GameScreen.centerX - 2);
            Midlet.press(KEYS[lit[0]]);
        } else if (how == WRONG) {
            // The next panel in PANELS order, so the key is always a wrong one.
            Midlet.press(KEYS[(lit[0] + 1) % 4]);
        }
        // Waiting for the panel's default frame ties each call to one note, so the next call sees
        // the next note.
        Midlet.waitFor("the note to be judged", () -> panel.frameIndex == panel.defaultIndex);
    }

    @Test
    public void job06LeftRightPicksACharacterAndUpDownATrack() throws Exception {
        StartScreen start = Midlet.toCharacterChoice();
        Midlet.press(Canvas.KEY_NUM6);
        Midlet.waitFor("the second character", () -> StartScreen.selectedIndex == 1);
        for (int i = 0; i < 4; i++) {
            ImageFrame frame = start.menuItems[i].frames[0];
            int[] pixel = new int[1];
            frame.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            // After one press of 6 only character 1 keeps its colour; for the others the first
            // pixel must be grey, with red, green and blue equal.
            int red = pixel[0] >> 16 & 0xFF, green = pixel[0] >> 8 & 0xFF, blue = pixel[0] & 0xFF;
            assertEquals("character " + i + " grey", i != 1, red == green && green == blue);
        }
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("the track list", () -> start.state == 6);
        // The track list is tinted with the chosen character's palette colour.
        assertEquals(Palette.colors[1], start.highlightColor);
        Midlet.press(Canvas.KEY_NUM8);
        Midlet.waitFor("the second track", () -> StartScreen.menuIndex == 1);
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("the game screen", () -> GameScreen.instance != null && GameScreen.instance.state == 3);
        assertNull("the screen closed the pack", Launcher.packStream);
        // The dancing character is the chosen one's art from resource1.pak.
        int[] pixel = new int[1];
        GameScreen.instance.dancer.frames[0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top byte is masked off, and the assertion shows the palette entry holds only the RGB
        // bits.
        assertEquals(Palette.colors[1], pixel[0] & 0xFFFFFF);
    }

    @Test
    public void job07APerfectRoundScoresTheBonusAndStartsAHarderOne() {
        GameScreen screen = Midlet.enterGame();
        Set<Object> effects = new HashSet<>();
        Set<Integer> dance = new HashSet<>();
        for (int note = 0; note < 10; note++) {
            // Each distinct effects list seen during the ten notes goes into the set, so at least
            // two show that the background changed.
            effects.add(screen.effects);
            Effect effect = (Effect) screen.effects.elementAt(0);
            assertNotEquals("effect started", 4, effect.state);
            assertEquals("effect under the notes", 0, effect.layer);
            dance.add(screen.dancer.frameIndex);
            playNote(screen, HIT);
        }
        Midlet.waitFor("the round's end", () -> screen.state == 4);
        assertEquals(10, GameScreen.judgedCount);
        assertEquals(10, GameScreen.hitCount);
        assertEquals(10, Actor.combo);
        assertEquals(100, GameScreen.progressPercent);
        assertEquals(4, screen.percentSprite.frameIndex);
        // 10 hits at 500, 100 for each combo step built before a hit (0 to 9, 4500 in all) and the
        // 10000 round-1 perfect bonus; timing points can add more, hence >=.
        assertTrue("score " + GameScreen.score, GameScreen.score >= 10 * 500 + 4500 + 10000);
        assertTrue("background effects every 5 s", effects.size() >= 2);
        assertTrue("the character dances", dance.size() >= 2);

        Midlet.results(screen);
        // Hidden over the results (as by a call), the round does not stay paused when shown again.
        game.display.setCurrent(BirdGame.mainMenu);
        Midlet.shows(BirdGame.mainMenu);
        Midlet.sleep(200);
        game.display.setCurrent(game);
        Midlet.shows(game);
        // The press has to reach the results even though the canvas was hidden and shown again.
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("round 2", () -> screen.round == 2 && screen.state == 3);
        // Round 2 has 20 notes and a 60 percent mark, against 10 notes and 50 percent in round 1.
        assertEquals(20, screen.targetCount);
        assertEquals(60, screen.passPercent);
    }

    @Test
    public void job08StarPausesAndTheLeftSoftKeyOpensTheMenuOverTheGame() {
        GameScreen screen = Midlet.enterGame();
        Midlet.press(Canvas.KEY_STAR);
        Midlet.waitFor("the pause", () -> screen.paused);
        // remaining is compared before and after the pause, so a note spawned while paused would
        // show as a smaller count.
        int remaining = screen.remaining;
        Midlet.sleep(1500);
        assertEquals("no note comes while paused", remaining, screen.remaining);

        Midlet.press(-6);
        Midlet.shows(BirdGame.mainMenu);
        // Back shows the game again, but the game stays paused; only the second star press resumes
        // it, which is checked by remaining dropping.
        game.commandAction(BirdGame.backCommand, BirdGame.mainMenu);
        Midlet.shows(game);
        Midlet.press(Canvas.KEY_STAR);
        Midlet.waitFor("the game to go on", () -> !screen.paused && screen.remaining < remaining);

        Midlet.press(-6);
        Midlet.shows(BirdGame.mainMenu);
        Midlet.choose(BirdGame.mainMenu, "Play");
        Midlet.waitFor("the character choice", () -> StartScreen.instance != null && StartScreen.instance.state == 3);
        // Choosing Play from the menu over a round drops that round, so GameScreen.instance is
        // null until a new one starts.
        assertNull(GameScreen.instance);
    }

    @Test
    public void job09AFailedHighScoreAsksForANameAndSavesIt() throws Exception {
        GameScreen screen = Midlet.enterGame();
        // Only the 4 HIT plays count as hits: 4 of 10 is 40 percent, below round 1's 50 percent
        // mark, so the round is lost.
        int[] plays = {HIT, WRONG, HIT, NONE, HIT, WRONG, NONE, HIT, WRONG, NONE};
        for (int how : plays) {
            playNote(screen, how);
        }
        Midlet.results(screen);
        assertTrue(screen.lost);
        assertEquals(4, GameScreen.hitCount);
        assertTrue("score " + GameScreen.score, GameScreen.score > 0);

        Midlet.press(Canvas.KEY_NUM5);
        Midlet.shows(BirdGame.nameEntryForm);
        // An empty name is refused with an alert, and then the form comes back.
        BirdGame.nameField.setString("");
        game.commandAction(BirdGame.submitCommand, BirdGame.nameEntryForm);
        assertEquals("Please enter a name", Midlet.shows(Alert.class).getString());
        Midlet.shows(BirdGame.nameEntryForm);
        BirdGame.nameField.setString("Ann");
        game.commandAction(BirdGame.submitCommand, BirdGame.nameEntryForm);
        Midlet.shows(BirdGame.uploadForm);
        game.commandAction(BirdGame.showScoresCommand, BirdGame.uploadForm);
        Form scores = Midlet.shows("High scores");
        assertEquals("1. Ann: " + GameScreen.score + "\n", ((StringItem) scores.get(0)).getText());
        String restored = Midlet.restart();
        // The restarted JVM prints the first table entry, which shows that the name and the score
        // reached the record store.
        assertTrue(restored, restored.endsWith("first Ann " + GameScreen.score));
        game.commandAction(BirdGame.backCommand, scores);
        Midlet.shows(BirdGame.mainMenu);
    }

    @Test
    public void job13SoundPlaysUntilOptionsTurnItOff() {
        StartScreen start = Midlet.toCharacterChoice();
        // Cleared first, so the wait can only succeed on a sound played by this press.
        SoundBank.currentEffect = null;
        Midlet.press(Canvas.KEY_NUM6);
        Midlet.waitFor("the selection sound", () -> SoundBank.currentEffect == SoundBank.effects[0]);
        Midlet.press(Canvas.KEY_NUM5);
        // State 0 of the music is what these waits read as playing; the preview begins once the
        // track list opens.
        Midlet.waitFor("the track preview", () -> start.state == 6 && SoundBank.music != null && SoundBank.music.getState() == 0);
        assertSame(SoundBank.effects[1], SoundBank.currentEffect);
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("the round", () -> GameScreen.instance != null && GameScreen.instance.state == 3);
        Midlet.press(Canvas.KEY_NUM0);
        Midlet.waitFor("the round's music", () -> GameScreen.instance.state == 1 && SoundBank.music.getState() == 0);

        Midlet.press(-6);
        Midlet.shows(BirdGame.mainMenu);
        for (String option : new String[] {"Music", "Sound effects"}) {
            Midlet.choose(BirdGame.mainMenu, "Options");
            Midlet.shows(BirdGame.optionsMenu);
            Midlet.choose(BirdGame.optionsMenu, option);
            Midlet.shows(BirdGame.toggleList);
            Midlet.choose(BirdGame.toggleList, "Off");
            Midlet.shows(BirdGame.optionsMenu);
            game.commandAction(BirdGame.backCommand, BirdGame.optionsMenu);
            Midlet.shows(BirdGame.mainMenu);
        }
        // With music off, the round's music leaves state 0.
        assertFalse(SoundBank.music.getState() == 0);

        StartScreen again = Midlet.toCharacterChoice();
        Object music = SoundBank.music;
        SoundBank.currentEffect = null;
        Midlet.press(Canvas.KEY_NUM6);
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("the track list", () -> again.state == 6);
        // With effects off the presses play nothing, and with music off the track list keeps the
        // same music object and starts no preview.
        assertNull(SoundBank.currentEffect);
        assertSame(music, SoundBank.music);
        assertNotSame(0, SoundBank.music.getState());
    }
}
