package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, a device feature: it keeps the tune and whether it
 * plays, and makes no sound.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private byte[] tune;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        tune = data;
    }

    public void play(int loop) {
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
