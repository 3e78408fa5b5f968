package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API (a device class, served by no registry). It keeps the
 * tone data it is given and its gain, and plays nothing.
 */
public class Sound {

    private byte[] data;
    private int gain;

    /**
     * type is ignored here, while the Nokia class takes it as the format of data.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void release() {
        data = null;
    }
}
