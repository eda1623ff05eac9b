/*
 * SoundBank is a static sound store. Loading the class reads two tone effects from resources.
 * playEffect starts an effect only when the last one's state is not 0. playMusic reads a whole
 * track into memory by index and plays it. Flags let effects and music be turned off.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundBank {
    
    /**
     * soundNames, soundFiles and soundSeeds are parallel arrays, all indexed by the track number.
     */
    public static boolean usePack = true;
    /**
     * Used only to reach getClass for resource loading.
     */
    public static final SoundBank INSTANCE = new SoundBank();
    
    public static String[] soundNames = new String[] {
        "Virtuality",
        "Dance with me"
    }; 
    
    public static String[] soundFiles = new String[] {
        "0.ott",
        "1.ott"
    }; 
    
    public static long[] soundSeeds = new long[] {
        10293812731L,
        223111731L
    }; 
    
    public static Sound[] effects;
    public static Sound music;
    public static Sound currentEffect;
    public static boolean effectsOn = true;
    public static boolean musicOn = true;

    public SoundBank() {
    }

    static {
        // Runs when the class is first used, for example by stopMusic in LoadingScreen.
        loadEffects();
    }

    public static void loadEffects() {
        effects = new Sound[2];
        effects[0] = new Sound(readBytes("change.ott"), Sound.FORMAT_TONE);
        effects[1] = new Sound(readBytes("select.ott"), Sound.FORMAT_TONE);
    }

    public static void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    public static void playEffect(int i) {
        // Plays only when no effect has been played yet, or when the last one's getState is not 0.
        if (effectsOn && (currentEffect == null || currentEffect.getState() != 0)) {
            currentEffect = effects[i];
            effects[i].play(1);
        }
    }
    
    public static void playMusic(int i) {
        if (musicOn) {
            try {
                // The reference is cleared first, so if loading fails music stays null and
                // stopMusic skips it.
                music = null;
                InputStream inputStream = openResource(soundFiles[i]);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int n = 0;
                while ((n = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(n);
                }
                inputStream.close();
                music = new Sound(byteArrayOutputStream.toByteArray(), Sound.FORMAT_TONE);
                // The bytes are read one at a time until -1 and wrapped as a tone Sound. The track
                // then plays with a loop count of 0.
                music.play(0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole resource into a byte array, and returns null after printing any exception.
     */
    public static byte[] readBytes(final String str) {
        byte[] res = null;
        try {
            final InputStream inputStream = openResource(str);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int nextVal = 0;
            while ((nextVal = inputStream.read()) != -1) {
                byteArrayOutputStream.write(nextVal);
            }
            inputStream.close();
            res = byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        return res;
    }
    
    public static InputStream openResource(String fileName) {
        // The leading slash makes the name absolute from the root of the resources.
        return INSTANCE.getClass().getResourceAsStream("/" + fileName);
    }
}
