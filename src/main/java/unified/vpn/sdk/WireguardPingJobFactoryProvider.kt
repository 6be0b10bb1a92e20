package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Gives the factory whose ping job runs first after pingInitialDelaySeconds, then every
 * pingIntervalSeconds, until the returned job is cancelled.
 */
class WireguardPingJobFactoryProvider {

    fun getFactory(connectConfig: WireguardConnectConfig): WireguardPingJobFactory {
        return object : WireguardPingJobFactory() {
            override fun startPingJob(
                context: Context,
                wireguardDataSource: WireguardDataSource,
                credentials: VpnServiceCredentials,
                connectResponse: WireguardConnectConfig,
                stateListener: VpnStateListener
            ): Job {
                val pingJob = createPingJob(wireguardDataSource, credentials, connectResponse, stateListener)
                val executor = Executors.newSingleThreadScheduledExecutor()
                executor.scheduleWithFixedDelay(
                    { pingJob.execute() },
                    connectConfig.pingInitialDelaySeconds.toLong(),
                    connectConfig.pingIntervalSeconds.toLong(),
                    TimeUnit.SECONDS
                )
                return object : Job {
                    override fun cancel() {
                        executor.shutdownNow()
                        pingJob.cancel()
                    }
                }
            }
        }
    }
}
