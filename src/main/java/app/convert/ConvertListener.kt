package app.convert

interface ConvertListener {
    /**
     * Called when a conversion begins. Not named onStart, which activities (the listeners) already
     * have with another meaning.
     */
    fun onConvertStart() {}
    fun onProgress(percent: Long)
    /**
     * The completed request is passed back and may be null.
     */
    fun onComplete(request: ConvertRequest?)
    fun onFailed()
}
