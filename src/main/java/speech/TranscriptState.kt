package speech

/**
 * Enum representing the state of the speech recognition model.
 */
enum class TranscriptState {
    /** Initial state. */
    INITIAL,
    /** Model is downloading. */
    DOWNLOADING,
    /** Model is not downloaded. */
    NOT_DOWNLOADED,
    /** Model is downloaded. */
    DOWNLOADED,
    /** Model is ready for use. */
    READY
}
