/*
 * Holds the native API, executor and data source shared by all sessions and combines them with
 * per-connection values into a WireguardSession. The arguments are passed by position, so they
 * must follow the session constructor's parameter order.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import com.wireguard.config.Config
import java.util.concurrent.ScheduledExecutorService

class WireguardSessionFactory(
    private val binaryApi: BinaryApi,
    private val executorService: ScheduledExecutorService,
    private val dataSource: WireguardDataSource
) {

    fun create(
        connectConfig: WireguardConnectConfig,
        wireguardConfig: Config,
        credentials: VpnServiceCredentials,
        wireguardSettings: WireguardSettings,
        pingJob: Job,
        tunnelFileDescriptor: ParcelFileDescriptor,
        vpnStateListener: VpnStateListener,
        trafficListener: TrafficListener
    ): WireguardSession {
        return WireguardSession(
            connectConfig, wireguardConfig, wireguardSettings,
            credentials, dataSource, pingJob, binaryApi, executorService,
            tunnelFileDescriptor, trafficListener, vpnStateListener
        )
    }
}
