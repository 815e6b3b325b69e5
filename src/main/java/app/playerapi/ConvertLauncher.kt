/*
 * Declares how conversion requests are started and how a launcher is bound to a context.
 */
package app.playerapi

import android.content.Context
import app.convert.ConvertRequest

/**
 * Starts conversions of [ConvertRequest]s.
 */
interface ConvertLauncher {
    fun startConvert(request: ConvertRequest?)

    fun attach(contextActivity: Context)
}
