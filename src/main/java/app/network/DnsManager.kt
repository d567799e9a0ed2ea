/*
 * One shared instance holds the two resolvers and the enabled flag. The fields are volatile and
 * change only through their setters, so any thread reads the last value set.
 */
package app.network

import app.dns.LocalDns
import app.dns.TrustServerDns

/** Keeps the resolvers it is given and whether DNS handling is enabled. */
class DnsManager private constructor() {
    @Volatile var localDns: LocalDns? = null
        private set
    @Volatile var trustDns: TrustServerDns? = null
        private set
    @Volatile var enabled = false
        private set

    fun setLocalDns(dns: LocalDns) {
        localDns = dns
    }

    fun setTrustDns(dns: TrustServerDns) {
        trustDns = dns
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        val instance = DnsManager()
    }
}
