/*
 * Builds a WireguardTransport together with its collaborators. A single WireguardApi instance
 * serves both as the transport's data source and as the session factory's api. Each create call
 * makes a new single-thread scheduled executor and hands it to the session factory.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.Executors

class WireguardTransportFactory : TransportFactory {
    override fun create(
        appContext: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport {
        val binaryApi = BinaryApi(appContext, socketProtector)
        val wireguardApi = WireguardApiFactory(appContext).create()
        val executorService = Executors.newSingleThreadScheduledExecutor()
        return WireguardTransport(appContext,
            wireguardApi,
            WireguardSessionFactory(binaryApi,executorService, wireguardApi),
            WireguardConfigFactory(),
            WireguardPingJobFactoryProvider(),
            vpnTunFactory,
            transportErrorCollector
        )
    }
}
