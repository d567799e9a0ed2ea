/*
 * Wraps each collector in a SafeCollector bound to the caller's coroutine context, passes it to
 * emitAll, and releases its intercepted state even when emission throws.
 */
package app.flow

import app.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T : Any> : Flow<T> {

    public final override suspend fun collect(collector: FlowCollector<in T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            emitAll(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }

    }

    public abstract suspend fun emitAll(collector: FlowCollector<in T>)
}
