/*
 * A channel that reports its buffer as both always full and always empty, and resolves a retry
 * result from the base offer by checking whether sending is closed.
 */
package app.flow.channel

internal open class OfferingChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    protected final override val isBufferAlwaysFull: Boolean
        get() = true
    protected final override val isBufferAlwaysEmpty: Boolean
        get() = true

    override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === ChannelSymbols.offerSuccess -> return ChannelSymbols.offerSuccess
                result === ChannelSymbols.offerRetry -> {
                    // buffer the element; any other result means a receiver was waiting, so retry
                    when (val sendResult = checkSendClosed(element)) {
                        null -> return ChannelSymbols.offerSuccess
                        is ClosedSend -> return sendResult
                    }
                }
                result is ClosedSend -> return result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }
}
