import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * Talks to the score server named by the JAD attribute "ms-highscoreUrl", in a thread of its own,
 * so the constructor returns at once. The request is an HTTP POST whose body holds the values in
 * the constructor's order (strings as UTF, numbers as int, then a byte count and the tracks). Mode
 * 1 submits the score, mode 2 only asks for the table. A 200 reply's body is handed on as
 * onData(2, body); any failure is onData(0, null).
 */
public class ScoreUploader implements Runnable {
    private final DataHandler handler;
    private ByteArrayOutputStream request = new ByteArrayOutputStream();

    public ScoreUploader(DataHandler handler, String gameName, String gameCode, String playerName, String extra, int score, int gameId, int mode, int number, String[] tracks) {
        this.handler = handler;
        DataOutputStream out = new DataOutputStream(request);
        try {
            out.writeUTF(gameName);
            out.writeUTF(gameCode);
            out.writeUTF(playerName);
            out.writeUTF(extra);
            out.writeInt(score);
            out.writeInt(gameId);
            out.writeInt(mode);
            out.writeInt(number);
            out.writeByte(tracks.length);
            for (int cnt = 0; cnt < tracks.length; cnt++) {
                out.writeUTF(tracks[cnt]);
            }
        } catch (Exception exc) {
            // Writing to memory fails only on a string too long for writeUTF; the short request
            // that is left is refused by the server.
            exc.printStackTrace();
        }
        new Thread(this).start();
    }

    public void run() {
        byte[] reply = null;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(Launcher.instance.getAppProperty("ms-highscoreUrl"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            out.write(request.toByteArray());
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int value;
                while ((value = in.read()) != -1) {
                    body.write(value);
                }
                in.close();
                reply = body.toByteArray();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exc) {
            }
        }
        final byte[] body = reply;
        // Handed on in the display's event order, so the screen shown meanwhile is already current.
        Display.getDisplay(Launcher.instance).callSerially(new Runnable() {
            public void run() {
                if (body == null) {
                    handler.onData(0, null);
                } else {
                    handler.onData(2, body);
                }
            }
        });
    }
}
