/*
 * An offer goes through offerInternal, which checks the subclass's always-full flag and otherwise
 * buffers through checkSendClosed. The result is one of the ChannelSymbols markers, which callers
 * tell apart by identity.
 */
package app.flow.channel

/**
 * The base OfferingChannel builds on: offered elements wait in a buffer, in the order they came.
 * Nothing receives from or closes it, so no receiver is ever waiting and it is never closed.
 */
internal abstract class AbstractChannel<E>(protected val onUndeliveredElement: ((E) -> Unit)?) {
    /**
     * ArrayDeque is not thread-safe, so checkSendClosed appends while holding this deque's own
     * monitor.
     */
    private val buffer = ArrayDeque<E>()

    protected abstract val isBufferAlwaysFull: Boolean
    protected abstract val isBufferAlwaysEmpty: Boolean

    // A buffer that is always full takes no element here: the caller is asked to retry.
    protected open fun offerInternal(element: E): Any {
        if (isBufferAlwaysFull) return ChannelSymbols.offerRetry
        return checkSendClosed(element) ?: ChannelSymbols.offerSuccess
    }

    // Buffers the element; null means it is buffered, a ClosedSend that the channel is closed.
    protected fun checkSendClosed(element: E): Any? {
        synchronized(buffer) { buffer.addLast(element) }
        return null
    }
}

/**
 * Each marker is a distinct new object, so no buffered element can equal one by accident.
 */
internal object ChannelSymbols {
    val offerSuccess = Any()
    val offerRetry = Any()
}

/** The result of an offer to a closed channel. */
internal class ClosedSend
