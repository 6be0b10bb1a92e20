/*
 * Stand-in for WireGuard's tunnel library (com.wireguard.config, its Android AAR is not served):
 * the config model with its wg-quick text and the engine's userspace key=value text.
 */
package com.wireguard.config

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException

class BadConfigException(message: String) : Exception(message)

class ParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

class InetNetwork(val address: InetAddress, val mask: Int) {

    override fun toString(): String = "${address.hostAddress}/$mask"

    companion object {
        /** Takes an address literal with an optional prefix length; host names are refused. */
        @Throws(ParseException::class)
        fun parse(network: String): InetNetwork {
            val host = network.substringBefore('/')
            if (!host.matches(Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"))) {
                throw ParseException("not an address: $network")
            }
            val address = try {
                InetAddress.getByName(host)
            } catch (e: Exception) {
                throw ParseException("not an address: $network", e)
            }
            val maxMask = address.address.size * 8
            val mask = if ('/' in network) network.substringAfter('/').toIntOrNull() else maxMask
            if (mask == null || mask !in 0..maxMask) {
                throw ParseException("bad prefix length: $network")
            }
            return InetNetwork(address, mask)
        }
    }
}

class InetEndpoint private constructor(val host: String, val port: Int) {

    override fun toString(): String = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        @Throws(ParseException::class)
        fun parse(endpoint: String): InetEndpoint {
            val uri = try {
                URI("wg://$endpoint")
            } catch (e: URISyntaxException) {
                throw ParseException("bad endpoint: $endpoint", e)
            }
            if (uri.host == null || uri.port !in 1..65535) {
                throw ParseException("bad endpoint: $endpoint")
            }
            return InetEndpoint(uri.host.removeSurrounding("[", "]"), uri.port)
        }
    }
}

class Interface private constructor(
    val addresses: Set<InetNetwork>,
    val dnsServers: Set<InetAddress>,
    val keyPair: KeyPair
) {
    class Builder {
        private val addresses = LinkedHashSet<InetNetwork>()
        private val dnsServers = LinkedHashSet<InetAddress>()
        private var keyPair: KeyPair? = null

        fun addAddress(address: InetNetwork) = apply { addresses.add(address) }

        fun addDnsServers(servers: Collection<InetAddress>) = apply { dnsServers.addAll(servers) }

        fun setKeyPair(pair: KeyPair) = apply { keyPair = pair }

        @Throws(BadConfigException::class)
        fun build() = Interface(addresses, dnsServers, keyPair ?: throw BadConfigException("interface has no key pair"))
    }
}

class Peer private constructor(
    val allowedIps: Set<InetNetwork>,
    val endpoint: InetEndpoint?,
    val persistentKeepalive: Int,
    val publicKey: Key
) {
    class Builder {
        private val allowedIps = LinkedHashSet<InetNetwork>()
        private var endpoint: InetEndpoint? = null
        private var persistentKeepalive = 0
        private var publicKey: Key? = null

        fun addAllowedIp(network: InetNetwork) = apply { allowedIps.add(network) }

        fun setEndpoint(endpoint: InetEndpoint) = apply { this.endpoint = endpoint }

        fun setPersistentKeepalive(seconds: Int) = apply { persistentKeepalive = seconds }

        fun setPublicKey(key: Key) = apply { publicKey = key }

        @Throws(BadConfigException::class)
        fun build() = Peer(allowedIps, endpoint, persistentKeepalive, publicKey ?: throw BadConfigException("peer has no public key"))
    }
}

class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {

    fun toWgQuickString(): String = buildString {
        append("[Interface]\n")
        append("Address = ${`interface`.addresses.joinToString(", ")}\n")
        append("DNS = ${`interface`.dnsServers.joinToString(", ") { it.hostAddress.orEmpty() }}\n")
        append("PrivateKey = ${`interface`.keyPair.privateKey.toBase64()}\n")
        for (peer in peers) {
            append("\n[Peer]\n")
            append("AllowedIPs = ${peer.allowedIps.joinToString(", ")}\n")
            peer.endpoint?.let { append("Endpoint = $it\n") }
            append("PersistentKeepalive = ${peer.persistentKeepalive}\n")
            append("PublicKey = ${peer.publicKey.toBase64()}\n")
        }
    }

    fun toWgUserspaceString(): String = buildString {
        append("private_key=${`interface`.keyPair.privateKey.toHex()}\n")
        append("replace_peers=true\n")
        for (peer in peers) {
            append("public_key=${peer.publicKey.toHex()}\n")
            peer.endpoint?.let { append("endpoint=$it\n") }
            append("persistent_keepalive_interval=${peer.persistentKeepalive}\n")
            append("replace_allowed_ips=true\n")
            peer.allowedIps.forEach { append("allowed_ip=$it\n") }
        }
    }

    class Builder {
        private var `interface`: Interface? = null
        private val peers = ArrayList<Peer>()

        fun setInterface(value: Interface) = apply { `interface` = value }

        fun addPeer(peer: Peer) = apply { peers.add(peer) }

        @Throws(BadConfigException::class)
        fun build() = Config(`interface` ?: throw BadConfigException("config has no interface"), peers)
    }
}
