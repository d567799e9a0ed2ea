package app.dns

// The device's own resolver, as DnsManager is given it.
object LocalDns
