package unified.vpn.sdk

/**
 * Hands the session's traffic updates to the transport, which passes them on to its host.
 */
class WireguardTrafficListener(private val transport: VpnTransport) : TrafficListener {
    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        transport.notifyTrafficUpdate(bytesTx, bytesRx)
    }
}
