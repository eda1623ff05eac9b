/*
 * Runs as the MIDlet entry point and loads game resources. On the first start it loads text from
 * "/lang.dat" and shows a BirdGame display. When SoundBank.usePack is set, resources come
 * from one pack file: loadResourceIndex reads its table of names, offsets and sizes, and
 * readResource serves them from a shared forward-only stream. When the flag is clear, packPath is
 * used as a directory and each resource is read as its own file. Resource calls go through
 * instance, so startApp must run first, and in pack mode the index must be loaded before any read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Launcher extends MIDlet {
    /**
     * Set on the first startApp and used as the class loader handle for resource streams. Because
     * it is already set, later startApp calls after a pause do nothing.
     */
    public static Launcher instance = null;
    public static DataInputStream packStream = null;
    public static String packPath = "/resource2.pak";
    public static String[] entryNames;
    public static int[] entryOffsets;
    public static int[] entrySizes;
    /**
     * Byte position of packStream since it was last opened. readResource uses it to work out how
     * far to skip.
     */
    public static int streamPosition = 0;

    public void startApp() {
        if (instance == null) {
            instance = this;

            try {
                TextResources.load("/lang.dat");
                Display.getDisplay(this).setCurrent(new BirdGame(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears instance after notifying, so the static resource methods cannot open streams until a
     * new startApp runs.
     */
    public static void quit(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static void loadResourceIndex(String path) throws Exception {
        // The path is stored even when sound is off, because readResource then uses it as the
        // directory prefix.
        packPath = path;
        if (!SoundBank.usePack) {return;}

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(packPath));
            // The first int is not used. The second int is the byte length of the index table that
            // follows.
            stream.readInt();
            int indexSize = stream.readInt();
            // Each index entry is 32 bytes: a 24-byte name, an offset and a size.
            entryNames = new String[indexSize/ 32];
            entryOffsets = new int[indexSize/ 32];
            entrySizes = new int[indexSize/ 32];
            int bytesRead = 0;
            byte[] nameBytes = new byte[24];
            int entry = 0;

            while(bytesRead < indexSize) {
                bytesRead += 32;
                stream.readFully(nameBytes);
                // trim drops the padding around names shorter than 24 bytes; trim removes all
                // characters up to and including the space.
                entryNames[entry] = new String(nameBytes).trim();
                entryOffsets[entry] = stream.readInt();
                entrySizes[entry] = stream.readInt();
                ++entry;
            }

            stream.close();
        } catch (Exception e) {
            // Any I/O or parse failure is reported as this one exception, without the original
            // cause.
            throw new Exception("failed to initialise resource handler");
        }
    }

    public static byte[] readResource(String name) throws Exception {
        byte[] data;
        if (SoundBank.usePack){
            // Linear search by exact name, so the first entry with a duplicate name wins. A name
            // that is not found returns null.
            for(int index = 0; index < entryNames.length; ++index) {
                if (name.equals(entryNames[index])) {
                    // The pack stream only moves forward; reopen it to read an earlier entry.
                    if (entryOffsets[index] < streamPosition || packStream == null) {
                        if (packStream != null) {
                            packStream.close();
                        }

                        packStream = new DataInputStream(instance.getClass().getResourceAsStream(packPath));
                        streamPosition = 0;
                    }

                    // Reads past the bytes up to the entry, since skip may skip fewer. Example: if
                    // the last read ended at byte 500 and the entry starts at 800, 300 bytes go.
                    packStream.readFully(new byte[entryOffsets[index] - streamPosition]);
                    data = new byte[entrySizes[index]];
                    // Records the end of this entry, so the next lookup knows whether it can keep
                    // skipping forward.
                    streamPosition = entryOffsets[index] + entrySizes[index];
                    packStream.readFully(data);
                    return data;
                }
            }
            data = null;
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Per-file mode reads the file byte by byte until end of stream, from packPath
            // followed by "/" and the name.
            InputStream input = instance.getClass().getResourceAsStream(packPath + "/" + name);


            int value = 0;
            while((value=input.read()) != -1) {
                buffer.write(value);
            }
            input.close();
            data = buffer.toByteArray();

        }
        return data;
    }

    public static void closeResourceStream() {
        if (packStream != null) {
            try {
                packStream.close();
                // Nulling the stream makes the next readResource reopen the pack and read from
                // offset 0.
                packStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



}
