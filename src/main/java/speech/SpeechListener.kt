package speech

/**
 * Interface for receiving speech recognition events.
 */
interface SpeechListener {
    /**
     * Called when the transcript state changes.
     *
     * @param state The new transcript state.
     */
    fun onStateChanged(state: TranscriptState)

    /**
     * Called when speech recognition produces a result.
     *
     * @param text The recognized text.
     */
    fun onResult(text: String)
}
