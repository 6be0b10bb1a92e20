package unified.vpn.sdk

/**
 * A transport failure carrying one of the wireguard codes below, which the exception handler reads.
 */
class WireguardTransportException(
    val code: Int,
    cause: Throwable?
) : VpnException(String.format("wireguard transport error %d", code), cause) {

    companion object {
        const val WIREGUARD_CONNECT_ERROR = 1
        const val WIREGUARD_CONNECTION_BROKEN = 2
        const val WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING = 3
    }
}
