/*
 * proxyStatusOf maps a code back to its state; a code with no state makes first throw
 * NoSuchElementException.
 */
package app.status

// The service's states, each with its code: 1 connecting, 2 connected, 3 stopping, 4 stopped.
enum class ProxyStatus(val code: Int) {
    CONNECTING(1), CONNECTED(2), STOPPING(3), STOPPED(4)
}

fun proxyStatusOf(state: Int): ProxyStatus = ProxyStatus.values().first { it.code == state }
