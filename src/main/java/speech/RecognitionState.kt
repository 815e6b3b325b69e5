package speech

/**
 * Enum representing the state of the speech recognizer.
 */
enum class RecognitionState {
    /** Initial state. */
    UNINITIALIZED,
    /** Ready to start. */
    READY,
    /** Started but not yet listening. */
    STARTED,
    /** Currently listening. */
    LISTENING,
    /** Error state. */
    ERROR
}
