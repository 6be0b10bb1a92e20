/*
 * Holds the values needed to bring up a WireGuard tunnel and is parcelable so it can cross process
 * boundaries. The extras bundle carries optional keyed values, such as the domain.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WireguardConnectConfig(
    val extras: Bundle = Bundle.EMPTY,
    val sessionId: String,
    val serverPublicKey: String,
    val internalIp: String,
    val connectAddress: String,
    val connectPort: Int,
    val keepAliveSeconds: Int,
    val pingIntervalSeconds: Int = 900,
    val pingInitialDelaySeconds: Int = 5,
    val dnsServers: List<String>) : Parcelable {
    /**
     * Reads EXTRA_DOMAIN from extras and falls back to an empty string when the key is missing,
     * including with the default empty Bundle.
     */
    val extraDomain: String
        get() = extras.getString(EXTRA_DOMAIN, "")

    companion object {
        const val EXTRA_DOMAIN = "extra:domain"
    }
}
