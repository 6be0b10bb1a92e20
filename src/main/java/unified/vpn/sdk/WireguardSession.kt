/*
 * Runs one connected WireGuard tunnel and its side jobs. start schedules periodic traffic polling,
 * starts the native tunnel through BinaryApi and reports CONNECTED. stop stops the tunnel, cancels
 * the ping job and the polling, tells the server about the disconnect when the tunnel stop
 * succeeded, and drops the state listener. The daemon field doubles as the started flag, and stop
 * does not reset it, so a stopped session stays stopped.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import com.anchorfree.bolts.CancellationTokenSource
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WireguardSession(
    private val connectResponse: WireguardConnectConfig,
    private val wireguardConfig: Config,
    private val settings: WireguardSettings,
    private val credentials: VpnServiceCredentials,
    private val api: WireguardDataSource,
    private val pingJob: Job,
    private val binaryApi: BinaryApi,
    private val executorService: ScheduledExecutorService,
    tunnelFileDescriptor: ParcelFileDescriptor?,
    private val trafficListener: TrafficListener,
    vpnStateListener: VpnStateListener
) : BinaryApi.TunnelStateListener {

    private var vpnStateListener: VpnStateListener? = vpnStateListener
    /**
     * Construction fails with IllegalArgumentException when no descriptor is given.
     */
    private val tunnelFileDescriptor: ParcelFileDescriptor =
        requireNotNull(tunnelFileDescriptor) { "tunnelFileDescriptor must not be null" }
    private var cancellationTokenSource = CancellationTokenSource()
    private var daemon: ScheduledFuture<*>? = null

    /**
     * JvmOverloads gives Java callers a no-argument stop that counts as a user stop. IDLE is
     * reported only for non-user stops, and the listener is cleared afterwards so later calls
     * report nothing.
     */
    @JvmOverloads
    fun stop(
        user: Boolean = true
    ) {
        val stop = binaryApi.stop()
        LOGGER.info("stop session: %s, called from from user: %s result: %s", this, user, stop)
        // Server disconnect runs only if the binary reports it stopped; it may block up to 15
        // seconds. Ping and traffic polling stop either way.
        pingJob.cancel()
        if (stop) {
            api.disconnect(
                config = credentials.config,
                extraParams = credentials.customParams,
                connectConfig = connectResponse
            )
        }
        daemon?.cancel(true)

        if (!user) {
            vpnStateListener?.vpnStateChanged(VpnState.IDLE)
        }
        cancellationTokenSource.cancel()
        cancellationTokenSource = CancellationTokenSource()
        vpnStateListener = null
    }

    fun start() {
        LOGGER.info("Start wireguard session: %s, daemon: %s", this, daemon)
        if (daemon != null) {
            return
        }

        // The first poll runs one interval after start, so the zero update below fills that gap.
        // With scheduleWithFixedDelay, an exception from getTraffic ends all later polls.
        daemon = executorService.scheduleWithFixedDelay(
            {
                val trafficStats: TrafficStats = binaryApi.getTraffic()
                trafficListener.onTrafficUpdate(
                    trafficStats.bytesTx,
                    trafficStats.bytesRx
                )
            },
            settings.trafficCalcIntervalSeconds.toLong(),
            settings.trafficCalcIntervalSeconds.toLong(),
            TimeUnit.SECONDS
        )

        binaryApi.start(
            tunnelFileDescriptor,
            wireguardConfig,
            connectResponse.sessionId,
            this
        )
        trafficListener.onTrafficUpdate(0, 0)
        vpnStateListener?.vpnStateChanged(VpnState.CONNECTED)
    }

    override fun onStateChange(state: Tunnel.State) {
        LOGGER.info("onStateChange %s", state)
    }

    override fun toString(): String {
        return String.format("WireguardSession(sessionId = %s)", connectResponse.sessionId)
    }

    val version: String
        get() = binaryApi.getVersion()

    companion object {
        private val LOGGER = Logger.create("WireguardSession")
    }
}
