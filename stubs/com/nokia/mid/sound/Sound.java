/*
 * Stand-in for the Nokia sound API's Sound, which no registry serves. There is no speaker here,
 * so it only keeps the state a phone reports: 0 while playing, 1 once stopped.
 */
package com.nokia.mid.sound;

public final class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
