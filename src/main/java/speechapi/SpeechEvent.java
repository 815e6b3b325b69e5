package speechapi;

/**
 * Recognition events; each is sent to SpeechResultReceiver under its ordinal.
 */
public enum SpeechEvent {
    STT_RESULT,
    DECODING,
    MIC_ACTIVITY,
    START_LISTEN,
    NO_VOICE,
    ERROR
}
