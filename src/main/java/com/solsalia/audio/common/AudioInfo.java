package com.solsalia.audio.common;

/**
 * What is known of an opened audio file: its duration in ms, the scale of a RangeView.
 */
public class AudioInfo {

    private final int duration;

    public AudioInfo(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
