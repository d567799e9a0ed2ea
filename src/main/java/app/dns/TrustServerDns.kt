package app.dns

// The trusted server's resolver, as DnsManager is given it.
object TrustServerDns
