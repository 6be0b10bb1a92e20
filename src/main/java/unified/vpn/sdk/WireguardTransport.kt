/*
 * Runs a WireGuard connection as a VpnTransport. onStartVpn sends the data source a fresh key
 * pair, and its async continuation then starts a ping job, builds the WireGuard config and tunnel
 * parameters, establishes the tun and creates a session that takes over the ping job. A listener
 * built for each connection records the last successful or failed address and turns CONNECTED,
 * IDLE and errors into notifyConnected or notifyDisconnected. onStopVpn stops the session and
 * drops it, and getConnectionStatus reports the recorded addresses with the session id and
 * version.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.anchorfree.toolkit.utils.ObjectHelper
import com.wireguard.crypto.KeyPair
import java.util.UUID

class WireguardTransport(
    private val context: Context,
    private val api: WireguardDataSource,
    private val sessionFactory: WireguardSessionFactory,
    private val configFactory: WireguardConfigFactory,
    private val pingJobFactoryProvider: WireguardPingJobFactoryProvider,
    vpnTunFactory: VpnTunFactory,
    transportErrorCollector: TransportErrorCollector
) : VpnTransport(vpnTunFactory, transportErrorCollector) {

    /**
     * Holds at most one entry, replaced on each CONNECTED event; failInfo below works the same way
     * for failures.
     */
    private val successInfo: MutableList<IpsInfo> = ArrayList()
    private val failInfo: MutableList<IpsInfo> = ArrayList()
    /**
     * Used when the custom params lack KEY_WIREGUARD_SETTINGS; it becomes null if the bundle holds
     * that key with a null value, and then no session is created.
     */
    private var wireguardSettings: WireguardSettings? = WireguardSettings(
        DEFAULT_PING_GAP
    )
    private var session: WireguardSession? = null
    /**
     * Random until a connect succeeds, then replaced by the sessionId from the connect result.
     */
    private var sessionId: String = UUID.randomUUID().toString()

    /**
     * wg-quick text of the most recently built config, which performBundleOperation returns; it
     * keeps the previous value when a later build fails.
     */
    private var lastConfig: String = ""

    override fun onStartVpn(credentials: VpnServiceCredentials) {
        initCustomParams(credentials)
        LOGGER.info("start vpn, settings = $wireguardSettings")
        // A new key pair for each start; the same pair goes to connect and later to
        // buildWireguardConfig.
        val keyPair = KeyPair()
        api.connect(credentials.config, credentials.customParams, keyPair)
            .continueWith {
                var pingJob: Job? = null
                try {
                    // Rethrowing sends connect failures through the same catch block that wraps
                    // and reports every other failure.
                    if (it.isFaulted) {
                        throw it.error
                    }
                    val connectConfig = ObjectHelper.requireNonNull(it.result)
                    sessionId = connectConfig.sessionId
                    val listener = buildVpnStateListener(connectConfig)
                    // The ping job is started before the tunnel exists; it is then owned by the
                    // session, or cancelled if no session starts.
                    pingJob = pingJobFactoryProvider.getFactory(connectConfig)
                        .startPingJob(
                            context,
                            api,
                            credentials,
                            connectConfig,
                            listener
                        )
                    val wireguardConfig = configFactory.buildWireguardConfig(connectConfig, keyPair)
                    LOGGER.verbose("wireguard library config is built")
                    lastConfig = wireguardConfig.toWgQuickString()
                    val vpnTunParams = configFactory.buildVpnParams(
                        credentials,
                        wireguardConfig,
                        vpnTunFactory
                    )
                    val vpnInterface = vpnTunFactory.establish(vpnTunParams)
                    // When establish returns null or settings are null, session stays null and
                    // start is skipped without any disconnect being reported; the ping job is
                    // cancelled.
                    session = wireguardSettings?.let { settings ->
                        vpnInterface?.let {
                            sessionFactory.create(
                                connectConfig,
                                wireguardConfig,
                                credentials,
                                settings,
                                pingJob,
                                it,
                                listener,
                                WireguardTrafficListener(this)
                            )
                        }
                    }
                    session?.start() ?: pingJob.cancel()
                    null
                } catch (ex: Throwable) {
                    LOGGER.error(ex, "wireguard connect error is thrown")
                    // pingJob is still null when the failure happens before startPingJob returns.
                    pingJob?.cancel()
                    // An exception that is already a WireguardTransportException passes through
                    // unchanged; any other throwable is wrapped with the WIREGUARD_CONNECT_ERROR
                    // code.
                    val wireguardTransportException =
                        if (ex is WireguardTransportException) {
                            ex
                        } else {
                            WireguardTransportException(
                                WireguardTransportException.WIREGUARD_CONNECT_ERROR,
                                ex
                            )
                        }
                    notifyDisconnected(wireguardTransportException)
                    // After the disconnect has been reported, this rethrow leaves the continuation
                    // task faulted.
                    throw wireguardTransportException
                }
            }
    }

    @SuppressLint("NewApi")
    private fun initCustomParams(credentials: VpnServiceCredentials) {
        val bundle = credentials.customParams
        // Setting the class loader lets the bundle unparcel WireguardSettings when getParcelable
        // reads it.
        bundle.classLoader = WireguardSettings::class.java.classLoader
        if (bundle.containsKey(KEY_WIREGUARD_SETTINGS)) {
            wireguardSettings = bundle.getParcelable(KEY_WIREGUARD_SETTINGS)
        }
    }

    /**
     * The listener captures connectConfig, so every event records that connection's extraDomain
     * and connectAddress.
     */
    private fun buildVpnStateListener(connectConfig: WireguardConnectConfig): VpnStateListener {
        return object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) {
                if (vpnState == VpnState.CONNECTED) {
                    addConnectedInfo(connectConfig.extraDomain, connectConfig.connectAddress)
                    notifyConnected()
                } else if (vpnState == VpnState.IDLE) {
                    addFailInfo(connectConfig.extraDomain, connectConfig.connectAddress)
                    notifyDisconnected(
                        WireguardTransportException(
                            WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                            null
                        )
                    )
                }
            }

            override fun vpnError(e: VpnException) {
                addFailInfo(connectConfig.extraDomain, connectConfig.connectAddress)
                // Errors that are already WireguardTransportException are forwarded as they are,
                // and any other VpnException becomes the cause of a WIREGUARD_CONNECTION_BROKEN
                // exception.
                if (e is WireguardTransportException) {
                    notifyDisconnected(e)
                } else {
                    notifyDisconnected(
                        WireguardTransportException(
                            WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
                            e
                        )
                    )
                }
            }
        }
    }

    private fun addFailInfo(domain: String, connectIp: String) {
        failInfo.clear()
        failInfo.add(
            IpsInfo(
                domain,
                listOf(connectIp)
            )
        )
    }

    private fun addConnectedInfo(domain: String, connectIp: String) {
        successInfo.clear()
        successInfo.add(IpsInfo(domain, listOf(connectIp)))
    }

    /**
     * Config changes are never applied here; a new config takes effect only after a reconnect.
     */
    override fun onUpdateConfig(params: VpnServiceCredentials) {
        LOGGER.warning("it is not possible to update a wireguard config, vpn should be reconnected")
    }

    /**
     * Does nothing when there is no session, so calling it again after a stop has no effect.
     */
    override fun onStopVpn() {
        LOGGER.info("stop vpn, session = $session")
        session?.let {
            it.stop()
            session = null
        }
    }

    override fun getConnectionStatus(): ConnectionStatus {
        return WireguardConnectionStatus(
            successInfo,
            failInfo,
            transportName,
            sessionId,
            version()
        )
    }

    override fun getTransportName(): String {
        return TRANSPORT_ID
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun testTransport(): String {
        return transportName
    }

    /**
     * Returns the running session's version, or "1.0.0" when there is no session.
     */
    fun version(): String {
        session?.let {
            return it.version
        }
        return "1.0.0"
    }

    fun isSupportsPersistTun(): Boolean {
        return false
    }

    override fun performBundleOperation(opType: Int, options: Bundle): Bundle {
        // opType 1 returns lastConfig under "extra:last:config" and ignores options; every other
        // code is handled by the base class.
        if (opType == 1){
            val ret = Bundle()
            ret.putString("extra:last:config", lastConfig)
            return ret
        }else {
            return super.performBundleOperation(opType, options)
        }

    }

    companion object {
        const val DEFAULT_PING_GAP = 10

        const val DEFAULT_LONG_PING_MINUTES = 15

        const val TRANSPORT_ID = "wireguard"


        fun initialize(wireguardApi: WireguardApi) {
            WireguardDataMainProcessContentProvider.wireguardApi = wireguardApi
        }

        val LOGGER = Logger.create("WireguardTransport")
        const val KEY_WIREGUARD_SETTINGS = "wireguard:settings"

        /**
         * Writes settings under the same key that initCustomParams reads back from
         * credentials.customParams.
         */
        fun buildWireguardParams(settings: WireguardSettings): Bundle {
            val params = Bundle()
            params.putParcelable(KEY_WIREGUARD_SETTINGS, settings)
            return params
        }
    }
}
