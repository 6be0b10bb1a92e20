/*
 * Performs one session keep-alive. execute sends a single update request for the given connect
 * response and checks the outcome in a continuation tied to the job's cancellation token.
 * Transport errors are reported to the state listener as a VPN error, while other errors are only
 * logged, and both leave the returned task faulted. cancel stops the continuation if it has not
 * yet run.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.CancellationTokenSource
import com.anchorfree.bolts.Task

class WireguardPingJob(
    private val credentials: VpnServiceCredentials,
    private val response: WireguardConnectConfig,
    private val wireguardDataSource: WireguardDataSource,
    private val stateListener: VpnStateListener
) : Job {

    private val cancellationTokenSource = CancellationTokenSource()
    /**
     * Read only when the continuation runs, so setOnFinished must be called before the update task
     * completes to take effect; defaults to doing nothing.
     */
    private var onFinished: Runnable = Runnable {}

    fun setOnFinished(onFinished: Runnable) {
        this.onFinished = onFinished
    }

    private fun ping(): Task<Void> {
        LOGGER.info("Start session ping %s", response.toString())
        return wireguardDataSource.update(
            config = credentials.config,
            extraParams = credentials.customParams,
            connectResponse = response
        ).continueWith({ t: Task<Void?> ->
            LOGGER.info("Got ping result %s cancelled: %s", t.result, t.isCancelled)
            val th = t.error
            if (t.isFaulted) {
                LOGGER.error(th, "Update error")
                if (th is WireguardTransportException) {
                    LOGGER.warning("wireguard transport exception is thrown on ping, stop connection")
                    if (!t.isCancelled) {
                        stateListener.vpnError(th)
                    }
                } else {
                    LOGGER.warning("unknown ping error, skip")
                }
            } else {
                LOGGER.info("successful ping")
            }
            // Runs on success and on failure, before the rethrow, so the finish callback fires
            // unless the job was cancelled, which skips this whole continuation.
            onFinished.run()

            if (t.isFaulted) {
                LOGGER.warning("error detected")
                // Wrapping makes the returned task fault for every error, including the ones
                // skipped above.
                throw RuntimeException(th)
            }

            null
        }, cancellationTokenSource.token)
    }

    fun execute(): Task<Void> {
        return ping()
    }

    override fun cancel() {
        LOGGER.info("Stop pinger")
        cancellationTokenSource.cancel()
    }

    companion object {
        private val LOGGER = Logger.create("WireguardPingJob")
    }
}
