/*
 * Checks single rules of the game by calling its methods and setting its static fields on the
 * running MIDlet: background effects, the high score table, hit scoring, key bits, the resource
 * packs, round difficulty, fixed-point sine, the settings byte, text lookup and wrapping. Tests
 * that need a round get it from pausedGame, which holds the round paused under the main menu so
 * that direct calls such as spawnEffect and hit do not race the game loop. The methods run in name
 * order and share the MIDlet and its statics; for example, the high score test leaves its table in
 * the record store.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on, checked on the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static BirdGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.start();
    }

    /** A round held still under the main menu, which pauses it and keeps it from painting. */
    static GameScreen pausedGame() {
        // A round already in play (state 1) is reused, so several tests share one entered game.
        GameScreen screen = GameScreen.instance != null && GameScreen.instance.state == 1 ? GameScreen.instance : Midlet.enterGame();
        Midlet.toMainMenu();
        Midlet.waitFor("the pause", () -> screen.paused);
        return screen;
    }

    @Test
    public void everyBackgroundEffectStartsUnderTheNotes() {
        GameScreen screen = pausedGame();
        Set<Integer> types = new HashSet<>();
        // Effect types come at random, so up to 500 spawns are tried to meet all five allowed
        // ones; type 1 must never come up.
        for (int tries = 0; types.size() < 5 && tries < 500; tries++) {
            screen.spawnEffect();
            assertTrue(screen.effectType != 1);
            types.add(screen.effectType);
            for (Object element : screen.effects) {
                Effect effect = (Effect) element;
                assertEquals(0, effect.state);
                assertEquals(0, effect.layer);
                assertEquals(5000L, effect.delay);
                assertTrue(effect.fadeStep > 0);
                if (effect.type == 5) {
                    assertEquals(30, effect.trailLength);
                    assertEquals(effect.targetColor, effect.color);
                } else if (effect.type == 6) {
                    assertTrue(effect.radius > 0);
                }
            }
        }
        assertEquals(5, types.size());
    }

    @Test
    public void highScoresKeepTheirOrderPutTiesBelowAndDropTheTenth() {
        // A full table of n100 to n10, with scores from 100 down to 10, ten apart.
        for (int i = 0; i < 10; i++) {
            BirdGame.highScoreNames[i] = "n" + (100 - 10 * i);
            BirdGame.highScoreValues[i] = 100 - 10 * i;
        }
        GameScreen.score = 55;
        BirdGame.nameField.setString("A");
        // 55 goes between 60 and 50, and 10 falls off the end.
        game.insertScore();
        GameScreen.score = 50;
        BirdGame.nameField.setString("B");
        // A tie goes below the existing 50, so B follows n50, and 20 falls off.
        game.insertScore();
        int[] values = {100, 90, 80, 70, 60, 55, 50, 50, 40, 30};
        String[] names = {"n100", "n90", "n80", "n70", "n60", "A", "n50", "B", "n40", "n30"};
        assertArrayEquals(values, BirdGame.highScoreValues);
        assertArrayEquals(names, BirdGame.highScoreNames);
        // Reloading from the record store gives the same table, so insertScore also saved it.
        game.loadHighScores();
        assertArrayEquals(values, BirdGame.highScoreValues);
        assertArrayEquals(names, BirdGame.highScoreNames);

        GameScreen.score = 30;
        // 30 only ties the last entry, so there is no name entry and the game returns to the main
        // menu.
        game.checkHighScore();
        Midlet.shows(BirdGame.mainMenu);
        GameScreen.score = 31;
        // 31 beats the last 30 and takes place 10 once the name is submitted.
        game.checkHighScore();
        Midlet.shows(BirdGame.nameEntryForm);
        BirdGame.nameField.setString("C");
        game.commandAction(BirdGame.submitCommand, BirdGame.nameEntryForm);
        Midlet.shows(BirdGame.uploadForm);
        game.commandAction(BirdGame.showScoresCommand, BirdGame.uploadForm);
        game.commandAction(BirdGame.backCommand, Midlet.shows("High scores"));
        Midlet.shows(BirdGame.mainMenu);
        assertEquals("C", BirdGame.highScoreNames[9]);
        assertEquals(31, BirdGame.highScoreValues[9]);
    }

    @Test
    public void hitsScoreWithComboAndAccuracyAndAMissCostsAndEndsTheCombo() {
        GameScreen screen = pausedGame();
        Actor up = screen.cells[1], left = screen.cells[3], right = screen.cells[5], down = screen.cells[7];
        Actor.combo = 0;
        int score = GameScreen.score;
        up.advance(0);
        assertEquals(3, up.frameIndex);
        // Offset 2 with no combo earns 900; the offset 0 hit after the miss below earns 500, so
        // this one carries 400 more than the plain 500.
        up.hit(2);
        assertEquals(500 + 400, GameScreen.score - score);
        assertEquals(2, up.frameIndex);
        // With a combo of 1, offset -4 earns 600: 500 plus 100 for the combo, and nothing more.
        left.hit(-4);
        assertEquals(900 + 500 + 100, GameScreen.score - score);
        right.advance(0);
        // A miss costs 500 and resets the combo to 0.
        right.miss();
        assertEquals(1500 - 500, GameScreen.score - score);
        assertEquals(0, Actor.combo);
        assertEquals(4, right.frameIndex);
        down.hit(0);
        assertEquals(1000 + 500, GameScreen.score - score);
        assertEquals(1, Actor.combo);
    }

    static int pressed(int key) {
        // The game loop clears the keys now and then; a press it cleared at once is tried again.
        for (int tries = 0; tries < 3; tries++) {
            // Cleared before each try, so only the bits this key sets are read.
            BirdGame.keyState = 0;
            game.keyPressed(key);
            int bits = BirdGame.keyState;
            game.keyReleased(key);
            if (bits != 0) {
                // The release must clear every bit that the press set.
                assertEquals(0, BirdGame.keyState & bits);
                return bits;
            }
        }
        // Three cleared tries return 0, which fails the caller's assertion.
        return 0;
    }

    @Test
    public void eachKeySetsItsOwnBitAndItsReleaseClearsIt() {
        // Number keys 2, 8, 4, 6 and 5 share their bits with the UP, DOWN, LEFT, RIGHT and FIRE
        // game actions; each other key has a bit of its own.
        int[][] keys = {{-6, 0x40}, {-7, 0x80}, {Canvas.KEY_NUM1, 0x100}, {Canvas.KEY_NUM2, 2}, {Canvas.KEY_NUM3, 0x200},
            {Canvas.KEY_NUM4, 8}, {Canvas.KEY_NUM5, 0x20}, {Canvas.KEY_NUM6, 0x10}, {Canvas.KEY_NUM7, 0x400},
            {Canvas.KEY_NUM8, 4}, {Canvas.KEY_NUM9, 0x800}, {Canvas.KEY_STAR, 0x1000}, {Canvas.KEY_NUM0, 0x2000},
            {game.getKeyCode(Canvas.UP), 2}, {game.getKeyCode(Canvas.DOWN), 4}, {game.getKeyCode(Canvas.LEFT), 8},
            {game.getKeyCode(Canvas.RIGHT), 0x10}, {game.getKeyCode(Canvas.FIRE), 0x20}};
        for (int[] key : keys) {
            assertEquals("key " + key[0], key[1], pressed(key[0]));
        }
    }

    static void assertImage(byte[] png, int width, int height) {
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void packIndexServesEntriesForwardBackAndAcrossTwoPacks() throws Exception {
        // resource2 has six entries; reading 02press.any.png and then 01logo.png makes the stream
        // go back to an earlier entry, and an unknown name gives null.
        Launcher.loadResourceIndex("/resource2.pak");
        assertEquals(6, Launcher.entryNames.length);
        assertImage(Launcher.readResource("02press.any.png"), 100, 12);
        assertImage(Launcher.readResource("01logo.png"), 120, 30);
        assertNull(Launcher.readResource("00splash9.png"));
        Launcher.closeResourceStream();
        // The first pack's stream is closed before the next index is loaded.
        Launcher.loadResourceIndex("/resource1.pak");
        assertImage(Launcher.readResource("10small.3.png"), 12, 12);
        Launcher.closeResourceStream();
        try {
            // A pack that does not exist makes loadResourceIndex throw with this fixed message.
            Launcher.loadResourceIndex("/resource9.pak");
            fail("a missing pack");
        } catch (Exception e) {
            assertEquals("failed to initialise resource handler", e.getMessage());
        }
    }

    /** Judges the round's notes on the up panel: the hits first, then the misses. */
    static void judge(GameScreen screen, int hits, int misses) {
        for (int i = 0; i < hits; i++) {
            // hit(0) and miss() are called straight on the up panel, so no notes have to arrive;
            // the counts alone set the round's percentage.
            screen.cells[1].hit(0);
        }
        for (int i = 0; i < misses; i++) {
            screen.cells[1].miss();
        }
        Midlet.results(screen);
    }

    static void nextRound(GameScreen screen, int round) {
        // 5 leaves the results for the next round's countdown (state 3), and 0 cuts the countdown
        // short.
        Midlet.press(Canvas.KEY_NUM5);
        Midlet.waitFor("round " + round, () -> screen.round == round && screen.state == 3);
        Midlet.press(Canvas.KEY_NUM0);
        Midlet.waitFor("the round", () -> screen.state == 1);
    }

    @Test
    public void roundsPassOrFailByTheirMarkAndThePerfectBonusGrowsWithTheRound() {
        GameScreen screen = Midlet.enterGame();
        judge(screen, 5, 5);
        assertFalse("50% passes round 1", screen.lost);
        // Five hits at 500 plus 100 for each earlier combo step (0 to 4) make 3500, and five
        // misses at 500 each take 2500, leaving 1000.
        assertEquals(500 + 600 + 700 + 800 + 900 - 5 * 500, GameScreen.score);

        nextRound(screen, 2);
        assertEquals(20, screen.targetCount);
        // Round 2's timing, speed and pass mark as the level step sets them.
        assertEquals(1250L, screen.spawnInterval);
        assertEquals(655L, screen.moveInterval);
        assertEquals(60, screen.passPercent);
        assertEquals(2250, screen.itemSpeed);
        int score = GameScreen.score;
        judge(screen, 20, 0);
        // 20 hits with the combo rising from 0 to 19, then 10000 for each round, as the results say
        assertEquals(score + 20 * 500 + 19 * 20 / 2 * 100 + 2 * 10000, GameScreen.score);
        StringBuilder results = new StringBuilder();
        // A Graphics that only records drawString collects the text of the results screen.
        screen.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                results.append(text).append('\n');
            }
        });
        // Text 28 with %U replaced by 20000 is the perfect-bonus line.
        assertTrue(results.toString(), results.indexOf(TextResources.replace(TextResources.get(28), "%U", "20000") + "\n") >= 0);

        nextRound(screen, 3);
        judge(screen, 20, 10);
        // 20 of 30 is 66 percent, short of round 3's 70 percent.
        assertTrue("66% fails round 3's 70%", screen.lost);

        for (int level = 0; level < 20; level++) {
            // Twenty more levels after round 3 must reach the values checked below: round 3's 30
            // notes plus 10 per level, while the pass mark stops at 90.
            screen.nextLevel();
        }
        assertEquals(700L, screen.spawnInterval);
        assertEquals(400L, screen.moveInterval);
        assertEquals(90, screen.passPercent);
        assertEquals(3750, screen.itemSpeed);
        assertEquals(30 + 20 * 10, screen.targetCount);
    }

    @Test
    public void sineOfANegativeAngleIsNegative() {
        // Angles are in degrees and 1024 stands for 1, so sin(-90) is -1 and sin(-270) is +1.
        assertEquals(-1024, FixedMath.sin(-90));
        assertEquals(1024, FixedMath.sin(-270));
    }

    @Test
    public void settingsByteHoldsOneBitPerOption() throws Exception {
        boolean[][] flags = {{false, true, false, true}, {true, false, true, false}};
        for (int i = 0; i < 2; i++) {
            // Flags 0 and 1 are music and effects; the first set gives bits 1 and 3 (1010, 10),
            // the second bits 0 and 2 (0101, 5).
            System.arraycopy(flags[i], 0, BirdGame.optionFlags, 0, 4);
            BirdGame.saveSettings();
            assertEquals(i == 0 ? 10 : 5, MenuTest.record(BirdGame.settingsStore)[0]);
            assertEquals(flags[i][0], SoundBank.musicOn);
            assertEquals(flags[i][1], SoundBank.effectsOn);
        }
    }

    @Test
    public void textPastTheEndNamesTheIndex() {
        // 62 is the last text; 63 gives a message naming the index instead of failing.
        assertEquals("Press any key", TextResources.get(62));
        assertEquals("No text: 63", TextResources.get(63));
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndWideCharactersAndCutsLongWords() {
        Font font = GameScreen.font;
        // A width of exactly "aaa bbb" keeps both words on the first line.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, BirdGame.wrapText("aaa bbb ccc", font.stringWidth("aaa bbb"), font));
        assertArrayEquals(new String[] {"one", "two"}, BirdGame.wrapText("one\ntwo", 1000, font));
        // A word wider than the line is cut into pieces that each fit the width.
        assertArrayEquals(new String[] {"mmmm", "mmmm", "mm"}, BirdGame.wrapText("mmmmmmmmmm", font.stringWidth("mmmm"), font));
        // CJK characters break with no spaces between them, two per line at this width.
        assertArrayEquals(new String[] {"\u4e00\u4e8c", "\u4e09\u56db"}, BirdGame.wrapText("\u4e00\u4e8c\u4e09\u56db", font.stringWidth("\u4e00\u4e8c"), font));
    }
}
