/*
 * Turns server connection settings into a WireGuard Config, then into tun parameters.
 * buildWireguardConfig builds one interface from the key pair, internal address and DNS servers.
 * It also adds one peer that sends all IPv4 traffic to the server endpoint. buildVpnParams reads
 * that Config back and copies its DNS servers, each peer's allowed IPs as routes and the interface
 * addresses onto parameters from the factory.
 */
package unified.vpn.sdk

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.Locale

class WireguardConfigFactory {

    @Throws(ParseException::class, UnknownHostException::class, BadConfigException::class, KeyFormatException::class)
    fun buildWireguardConfig(connectConfig: WireguardConnectConfig, pair: KeyPair): Config {
        val endpoint = InetEndpoint.parse(String.format(Locale.ENGLISH, "%s:%d",
                connectConfig.connectAddress,
                connectConfig.connectPort))

        val dnsServers = LinkedList<InetAddress>()
        for (host in connectConfig.dnsServers) {
            // A host name is resolved here, and an unknown one stops the build with
            // UnknownHostException.
            val address = InetAddress.getByName(host)
            dnsServers.add(address)
        }
        return Config.Builder()
                .setInterface(Interface.Builder()
                        .addAddress(InetNetwork.parse(connectConfig.internalIp))
                        .setKeyPair(pair)
                        .addDnsServers(dnsServers)
                        .build())
                .addPeer(Peer.Builder()
                        .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                        .setPersistentKeepalive(connectConfig.keepAliveSeconds)
                        .setPublicKey(Key.fromBase64(connectConfig.serverPublicKey))
                        .setEndpoint(endpoint)
                        .build())
                .build()
    }

    fun buildVpnParams(credentials: VpnServiceCredentials, wireguardConfig: Config, rawParamsFactory: VpnTunFactory): VpnTunParams {
        val vpnTunParams = rawParamsFactory.createVpnTunParams(credentials)

        // The MTU is fixed at 1500, whatever the config holds.
        vpnTunParams.setMtu(1500)
        WireguardTransport.LOGGER.debug("mut set: %s", 1500)
        for (inetAddress in wireguardConfig.`interface`.dnsServers) {
            // An address with no host address is skipped, though the debug line below still logs
            // it.
            inetAddress.hostAddress?.let { vpnTunParams.addDnsServer(it) }
            WireguardTransport.LOGGER.debug("dns server added: %s", inetAddress.hostAddress)
        }
        for (peer in wireguardConfig.peers) {
            for (allowedIp in peer.allowedIps) {
                vpnTunParams.addRoute(allowedIp.address, allowedIp.mask)
                WireguardTransport.LOGGER.debug(
                        "route added: %s:%s",
                        allowedIp.address,
                        allowedIp.mask
                )
            }
        }
        for (address in wireguardConfig.`interface`.addresses) {
            vpnTunParams.addAddress(address.address, address.mask)
            WireguardTransport.LOGGER.debug(
                    "address added: %s:%s",
                    address.address,
                    address.mask
            )
        }
        vpnTunParams.setConfigureIntent(null)
        return vpnTunParams
    }
}
