/*
 * Runs coroutines on the IO dispatcher under one shared supervisor job, so a failing child does
 * not cancel its siblings, and sends uncaught exceptions to the logger instead of crashing.
 */
package io.elbevia.sdk.core.utils

import io.elbevia.sdk.core.resources.WTLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

object SafeScope: CoroutineScope {
    private val job = SupervisorJob()
    private val handler = CoroutineExceptionHandler { _, e ->
        WTLogger.instance.error(e.message ?: e.toString(), throwable = e)
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job + handler
}
