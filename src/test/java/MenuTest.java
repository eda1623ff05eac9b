/*
 * Walks the running MIDlet through the main menu in the order a player would: the title key, the
 * options and their saved settings byte, Help and Credits, the high score table checked against
 * its record store, and last Exit. Each test starts on the screen the previous one left, the main
 * menu, so the name-sorted order of the methods matters and Exit has to sort last. record and text
 * read the stored bytes and the form rows that the screens are compared with.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 5 and 12: the main menu and what it opens, in the order a player would go. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static BirdGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.start();
    }

    static byte[] record(String store) throws Exception {
        // Opening with false does not create the store, so a store the game has not written makes
        // the test fail instead of reading an empty record; only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void job02AnyKeyOnTheTitleOpensTheMainMenu() {
        // The first test runs on the title screen, so this is where the any-key step happens.
        Midlet.toMainMenu();
        String[] items = new String[BirdGame.mainMenu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = BirdGame.mainMenu.getString(i);
        }
        assertEquals("[Play, High scores, Online scores, Options, Help, Credits, Exit]", java.util.Arrays.toString(items));
    }

    @Test
    public void job03OptionsAreConfirmedSavedAndRestoredAtTheNextStart() throws Exception {
        Midlet.choose(BirdGame.mainMenu, "Options");
        Midlet.shows(BirdGame.optionsMenu);
        Midlet.choose(BirdGame.optionsMenu, "Music");
        Midlet.shows(BirdGame.toggleList);
        assertEquals("Music", BirdGame.toggleList.getTitle());
        Midlet.choose(BirdGame.toggleList, "Off");
        assertEquals("Music setting saved", Midlet.shows(Alert.class).getString());
        Midlet.shows(BirdGame.optionsMenu);
        assertFalse(SoundBank.musicOn);
        // The settings byte keeps one bit per option, with music in bit 0 (see the settings test
        // in RulesTest): music off with the rest on reads 14, binary 1110, and with sound effects
        // off as well it reads 12, binary 1100.
        assertEquals(14, record(BirdGame.settingsStore)[0]);

        Midlet.choose(BirdGame.optionsMenu, "Sound effects");
        Midlet.shows(BirdGame.toggleList);
        Midlet.choose(BirdGame.toggleList, "Off");
        assertEquals("Sound effects setting saved", Midlet.shows(Alert.class).getString());
        assertFalse(SoundBank.effectsOn);
        assertEquals(12, record(BirdGame.settingsStore)[0]);
        // A second JVM on the same user.home shows that the byte is read back at start and does
        // not only live in SoundBank.
        String restored = Midlet.restart();
        assertTrue(restored, restored.startsWith("restored music false, effects false"));

        Midlet.shows(BirdGame.optionsMenu);
        game.commandAction(BirdGame.backCommand, BirdGame.optionsMenu);
        Midlet.shows(BirdGame.mainMenu);
    }

    @Test
    public void job04HelpAndCreditsShowTheirTextAndBackReturns() {
        Midlet.choose(BirdGame.mainMenu, "Help");
        Form help = Midlet.shows("Help");
        assertEquals(TextResources.get(24), text(help, 0));
        game.commandAction(BirdGame.backCommand, help);
        Midlet.shows(BirdGame.mainMenu);

        Midlet.choose(BirdGame.mainMenu, "Credits");
        Midlet.shows(BirdGame.creditsForm);
        assertEquals(TextResources.get(17), text(BirdGame.creditsForm, 0));
        game.commandAction(BirdGame.backCommand, BirdGame.creditsForm);
        Midlet.shows(BirdGame.mainMenu);
    }

    @Test
    public void job05HighScoresListTheTenEntriesOfTheRecordStore() throws Exception {
        Midlet.choose(BirdGame.mainMenu, "High scores");
        Form scores = Midlet.shows("High scores");
        assertEquals(10, scores.size());
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(record(BirdGame.scoreStore)));
        for (int i = 0; i < 10; i++) {
            // The store holds ten pairs written as a UTF string and then an int; each row is
            // numbered from 1 and ends in a newline, e.g. 1. Ann: 700.
            assertEquals((i + 1) + ". " + stored.readUTF() + ": " + stored.readInt() + "\n", text(scores, i));
        }
        game.commandAction(BirdGame.backCommand, scores);
        Midlet.shows(BirdGame.mainMenu);
    }

    @Test
    public void job12ExitEndsTheMidlet() {
        Midlet.choose(BirdGame.mainMenu, "Exit");
        // Sorted last, so no later test in this class needs the MIDlet.
        assertNull(Launcher.instance);
    }
}
