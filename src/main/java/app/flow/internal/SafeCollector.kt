/*
 * Every emit is checked before its value goes downstream. After releaseIntercepted, or from a
 * coroutine whose context differs from the collecting one, check throws IllegalStateException and
 * the collector never sees the value.
 */
package app.flow.internal

import app.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Hands each value to the downstream collector, only from the collecting coroutine and only until
 * releaseIntercepted ends the collection.
 */
internal class SafeCollector<T>(
    private val collector: FlowCollector<in T>,
    private val collectContext: CoroutineContext
) : FlowCollector<T> {
    /**
     * Volatile so that a release made on one thread is seen by an emit on another.
     */
    @Volatile
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Flow collection has ended: emission of $value is refused" }
        check(coroutineContext == collectContext) {
            "Flow invariant is violated: emitted from $coroutineContext, collected in $collectContext"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
