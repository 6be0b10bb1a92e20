package unified.vpn.sdk

data class WireguardConnectionStatus(
    val successInfo: List<IpsInfo>,
    val failInfo: List<IpsInfo>,
    val protocol: String,
    val sessionId: String,
    val protocolVersion: String
) : ConnectionStatus
