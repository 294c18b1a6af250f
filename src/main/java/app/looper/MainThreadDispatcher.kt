/*
 * A sealed base type that joins the dispatcher base with delay handling.
 */
package app.looper

import app.dispatch.BaseDispatcher
import app.dispatch.DelayHandler

sealed class MainThreadDispatcher : BaseDispatcher(), DelayHandler
