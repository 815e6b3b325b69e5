package app.convert

interface ConvertListener {
    fun onStart()
    fun onProgress(percent: Long)
    /**
     * The completed request is passed back and may be null.
     */
    fun onComplete(request: ConvertRequest?)
}
