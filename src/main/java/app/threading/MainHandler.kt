/*
 * Builds a coroutine dispatcher on the main thread once, at first use of MainHandler, from a
 * handler whose messages are asynchronous where the platform allows it. Any failure while building
 * leaves mainHandler null, so its users must handle null.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import java.util.Objects
import kotlinx.coroutines.android.HandlerDispatcher as LooperDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/** The main-thread dispatcher over [handler], from the coroutines library for Android. */
private fun HandlerLooperDispatcher(handler: Handler): LooperDispatcher = handler.asCoroutineDispatcher()

object MainHandler {
    private
    @Volatile
    var choreographer: Choreographer? = null
    val mainHandler: LooperDispatcher?

    init {
        mainHandler = try {
            HandlerLooperDispatcher(createHandler(Looper.getMainLooper(), true))
        } catch (throwable: Throwable) {
            null
        }
    }

    /**
     * Creates a handler for [looper]; when [async] is set its messages are asynchronous,
     * through the hidden constructor below API 28.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and up, createAsync is looked up and invoked by reflection. A null
                // result raises NullPointerException with the given message, and reflection
                // failures propagate to the caller.
                return Objects.requireNonNull(
                    Handler::class.java.getDeclaredMethod(
                        "createAsync",
                        Looper::class.java
                    ).invoke(null, looper), "null cannot be cast to non-null type android.os.Handler"
                ) as Handler
            }
            val constructor: Constructor<Handler>
            constructor = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                // Without the hidden constructor, this falls back to an ordinary handler whose
                // messages are not asynchronous.
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
        return Handler(looper)
    }
}
