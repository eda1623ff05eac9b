import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet once per test JVM (surefire forks one for each test class) the way
 * MicroEmulator's headless runner does, with the JAD's properties (the score server moved to a
 * free loopback port) and record stores in files under a fresh home, and drives it as the emulator
 * would: key codes into keyPressed and keyReleased, commands into commandAction.
 */
public class Midlet {
    public static int port;
    private static boolean started;

    public static BirdGame start() throws Exception {
        return start(Files.createTempDirectory("home").toString());
    }

    public static synchronized BirdGame start(String home) throws Exception {
        if (!started) {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
            String jad = new String(Files.readAllBytes(Paths.get("Launcher.jad")), "UTF-8")
                    .replaceAll("ms-highscoreUrl: .*", "ms-highscoreUrl: http://localhost:" + port + "/");
            File file = File.createTempFile("launcher", ".jad");
            file.deleteOnExit();
            Files.write(file.toPath(), jad.getBytes("UTF-8"));
            System.setProperty("user.home", home);
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", file.getPath(), "Launcher"});
            started = true;
            waitFor("the game canvas", () -> BirdGame.instance != null && BirdGame.instance.state != null);
        }
        return BirdGame.instance;
    }

    /** The next start: a new JVM on the same record stores reports what the game restored. */
    public static String restart() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "Midlet", System.getProperty("user.home")).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        StringBuilder output = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("restored ")) {
                return line;
            }
            output.append(line).append('\n');
        }
        return output.toString();
    }

    public static void main(String[] args) throws Exception {
        start(args[0]);
        System.out.println("restored music " + SoundBank.musicOn + ", effects " + SoundBank.effectsOn + ", first "
                + BirdGame.highScoreNames[0] + " " + BirdGame.highScoreValues[0]);
        System.exit(0);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Displayable current() {
        return BirdGame.instance.display.getCurrent();
    }

    /** Display.setCurrent takes effect on the emulator's event thread, so a change is waited for. */
    public static void shows(Displayable displayable) {
        waitFor(displayable == null ? "null" : displayable.getTitle(), () -> current() == displayable);
    }

    public static <T> T shows(Class<T> type) {
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    public static Form shows(String title) {
        waitFor(title, () -> current() instanceof Form && current().getTitle().equals(title));
        return (Form) current();
    }

    /** Holds the key for two game ticks, as a short press on the phone. */
    public static void press(int key) {
        BirdGame.instance.keyPressed(key);
        sleep(100);
        BirdGame.instance.keyReleased(key);
    }

    public static void choose(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                BirdGame.instance.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail(item + " is not in " + list.getTitle());
    }

    /** From the title (any key) or a round in play (left soft key, once the countdown is over). */
    public static void toMainMenu() {
        if (current() != BirdGame.mainMenu) {
            if (BirdGame.instance.state instanceof StartScreen) {
                waitFor("the title", () -> StartScreen.instance.transitionReady);
                press(Canvas.KEY_NUM5);
            } else {
                GameScreen screen = GameScreen.instance;
                waitFor("the countdown to end", () -> screen.state != 3);
                press(-6);
            }
            waitFor("the main menu", () -> current() == BirdGame.mainMenu);
        }
    }

    public static StartScreen toCharacterChoice() {
        if (current() == BirdGame.instance && StartScreen.instance != null && StartScreen.instance.state == 3) {
            return StartScreen.instance;
        }
        toMainMenu();
        choose(BirdGame.mainMenu, TextResources.get(4));
        waitFor("the character choice", () -> current() == BirdGame.instance && StartScreen.instance != null && StartScreen.instance.state == 3);
        return StartScreen.instance;
    }

    /** The round's results are up once the wipe has covered the screen; a key then goes on at once. */
    public static void results(GameScreen screen) {
        waitFor("the results", () -> screen.state == 4 && screen.endEffect.state == 1);
    }

    /** Fire on the character and on the track, then any key cuts the countdown short. */
    public static GameScreen enterGame() {
        StartScreen start = toCharacterChoice();
        press(Canvas.KEY_NUM5);
        waitFor("the track list", () -> start.state == 6);
        press(Canvas.KEY_NUM5);
        waitFor("the countdown", () -> GameScreen.instance != null && GameScreen.instance.state == 3);
        press(Canvas.KEY_NUM0);
        waitFor("the round", () -> GameScreen.instance.state == 1);
        return GameScreen.instance;
    }
}
