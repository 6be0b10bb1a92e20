/*
 * Stand-in for the app's WireGuard backend (a server, not served): it does the server's work in this
 * process. The credentials' config is JSON with "server" and "port" (the endpoint), "dns" (a list),
 * "domain", and optionally "keepalive", "ping_interval" and "ping_initial_delay" in seconds.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class LocalWireguardApi : WireguardApi {

    private val serverKeyPair = KeyPair()
    private val lastHost = AtomicInteger()

    /** Open sessions: their ids, each with its client's public key. */
    private val sessions = ConcurrentHashMap<String, String>()

    val openSessions: Map<String, String>
        get() = HashMap(sessions)

    override fun connect(config: String, extraParams: Bundle, publicKey: String): WireguardConnectConfig {
        try {
            Key.fromBase64(publicKey)
        } catch (e: KeyFormatException) {
            throw IOException("client public key is refused", e)
        }
        val json = JSONObject(config)
        if (!json.has("server")) {
            throw WireguardTransportException(WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING, null)
        }
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = publicKey
        val host = lastHost.incrementAndGet()
        val dns = json.optJSONArray("dns")
        return WireguardConnectConfig(
            extras = Bundle().apply { putString(WireguardConnectConfig.EXTRA_DOMAIN, json.optString("domain")) },
            sessionId = sessionId,
            serverPublicKey = serverKeyPair.publicKey.toBase64(),
            internalIp = "10.7.${host / 250}.${host % 250 + 2}/32",
            connectAddress = json.getString("server"),
            connectPort = json.optInt("port", 51820),
            keepAliveSeconds = json.optInt("keepalive", 25),
            pingIntervalSeconds = json.optInt("ping_interval", 900),
            pingInitialDelaySeconds = json.optInt("ping_initial_delay", 5),
            dnsServers = List(dns?.length() ?: 0) { dns!!.getString(it) }
        )
    }

    override fun disconnect(config: String, extraParams: Bundle, returnParams: Bundle, publicKey: String, sessionId: String) {
        sessions.remove(sessionId, publicKey)
    }

    override fun pingConnectionStatus(config: String, extraParams: Bundle, returnParams: Bundle, publicKey: String, sessionId: String) {
        if (sessions[sessionId] != publicKey) {
            throw WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null)
        }
    }
}
