/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the speaker is not rebuilt.
 * Nothing is heard; each play prints one line naming the tone's size and loop count, and the state
 * follows the calls: loops 0 plays until stop(), a positive count ends at once.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final int size;
    private int state = 1;

    public Sound(byte[] data, int type) {
        size = data == null ? 0 : data.length;
    }

    public void play(int loops) {
        System.out.println("Sound: play " + size + " bytes, loops " + loops);
        state = loops == 0 ? 0 : 1;
    }

    public void stop() {
        state = 1;
    }

    /** 0 while playing, 1 when stopped. */
    public int getState() {
        return state;
    }
}
