package stt;

import java.io.Serializable;

/**
 * Text recognised in one run; travels in a Bundle to the listener.
 */
public class SpeechResult implements Serializable {
    public String transcription;
}
