/*
 * Creates the main-thread dispatcher once by wrapping a Handler on the main looper, and provides
 * the factory that picks an asynchronous Handler where the platform offers one.
 */
package app.looper

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Contains the `Main` dispatcher
 */
object MainDispatcherLoader {

    @Volatile
    private var choreographer: Choreographer? = null

    // null when the dispatcher could not be created
    @JvmField
    val mainDispatcher: MainThreadDispatcher? =
        runCatching { HandlerDispatcher(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, invokeImmediately: Boolean): Handler {
        if (invokeImmediately) {
            // API 28 and above expose Handler.createAsync, which is called here through
            // reflection.
            if (Build.VERSION.SDK_INT >= 28) {
                val createAsyncHandlerMethod = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return createAsyncHandlerMethod.invoke(null, looper) as Handler
            }
            // Below API 28 the hidden (Looper, Callback, boolean) constructor is tried, with async
            // set to true.
            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                )
                return constructor.newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // constructor not available, use a plain handler
            }
        }
        // Used when invokeImmediately is false or the async constructor does not exist.
        return Handler(looper)
    }

}
