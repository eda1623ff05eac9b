/*
 * Checks online scores against ScoreServer, an HTTP server started on the loopback port that
 * Midlet wrote into the JAD's score URL, and the error paths when nothing listens there. upload
 * submits a name for a score set directly and then sends it; rows collects the table's text and
 * goes back to the main menu, where the next step starts. Each test starts and stops its own
 * server, and job11 expects only its own entry.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 10 and 11 against the stand-in score server on the JAD's loopback port, and without it. */
public class OnlineTest {
    private static BirdGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Midlet.start();
        Midlet.toMainMenu();
    }

    /** What a round's end leads to: the score, the name entry, then Upload on the upload offer. */
    static void upload(String name, int score) {
        // The name entry takes the score from this static field, so no round has to be played.
        GameScreen.score = score;
        BirdGame.nameField.setString(name);
        game.commandAction(BirdGame.submitCommand, BirdGame.nameEntryForm);
        Midlet.shows(BirdGame.uploadForm);
        game.commandAction(BirdGame.uploadCommand, BirdGame.uploadForm);
    }

    static String rows(Form table) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.size(); i++) {
            rows.append(((StringItem) table.get(i)).getText());
        }
        // Leaving the table through Back returns to the main menu, where both upload and Online
        // scores begin.
        game.commandAction(BirdGame.backCommand, table);
        Midlet.shows(BirdGame.mainMenu);
        return rows.toString();
    }

    @Test
    public void job10UploadSendsTheScoreAndShowsTheServersTable() throws Exception {
        HttpServer server = ScoreServer.start(Midlet.port);
        try {
            upload("Ann", 700);
            assertEquals("1. Ann: 700\n", rows(Midlet.shows("Online table")));
            upload("Bob", 900);
            // The server orders its table by score, so the later but higher 900 comes first.
            assertEquals("1. Bob: 900\n2. Ann: 700\n", rows(Midlet.shows("Online table")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void job11OnlineScoresShowTheServersTable() throws Exception {
        HttpServer server = ScoreServer.start(Midlet.port);
        try {
            upload("Cy", 300);
            rows(Midlet.shows("Online table"));
            Midlet.choose(BirdGame.mainMenu, "Online scores");
            // Waiting for this form first makes the table read below the new download and not the
            // form left by the upload.
            Midlet.waitFor("a new table", () -> Midlet.current() == BirdGame.scoresForm);
            assertEquals("1. Cy: 300\n", rows(Midlet.shows("Online table")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutTheServerUploadOffersRetryAndOnlineScoresAnError() {
        Midlet.choose(BirdGame.mainMenu, "Online scores");
        assertEquals("Connection failed", Midlet.shows(Alert.class).getString());
        Midlet.shows(BirdGame.mainMenu);

        upload("Dee", 100);
        // With no server the upload fails into the offer to retry, which can also lead to the
        // local table.
        Midlet.shows(BirdGame.onlineForm);
        game.commandAction(BirdGame.showScoresCommand, BirdGame.onlineForm);
        Midlet.shows("High scores");
    }
}
