/*
 * Wraps the WireGuard server calls connect, update and disconnect behind one delegate, and keeps
 * the state they share. connect stores the client's public key and, once the server answers, the
 * returned connect config. buildApiParams then copies both into every later request bundle. update
 * and disconnect take their session id from a connect config the caller passes in, so connect has
 * to succeed first for either to refer to a session.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.anchorfree.bolts.Task
import com.wireguard.crypto.KeyPair
import java.util.Objects
import java.util.concurrent.TimeUnit

class WireguardDataSource(
    private val apiProviderDelegate: WireguardApiProviderDelegate
) {

    /**
     * Base64 public key from the most recent connect call, sent in every request bundle.
     */
    private var latestPublicKey: String = ""
    /**
     * Assigned only by a successful connect and never cleared in this class, so its extras keep
     * going out with update and disconnect calls, even after a disconnect.
     */
    private var lastConnectConfig: WireguardConnectConfig? = null

    fun connect(
        config: String,
        customParams: Bundle,
        pair: KeyPair
    ): Task<WireguardConnectConfig> {
        // Stored before the request is built, so this connect call already carries the new key.
        latestPublicKey = pair.publicKey.toBase64()
        return getWireguardConnectDataTask(
            config,
            customParams
        )
    }

    /**
     * onSuccess runs only when the API task succeeds; a faulted or cancelled call passes through
     * to the caller and leaves lastConnectConfig unchanged. A null result (requireNonNull) or a
     * result of another type (the cast) throws inside the continuation and faults the returned
     * task.
     */
    private fun getWireguardConnectDataTask(
        config: String,
        customParams: Bundle
    ): Task<WireguardConnectConfig> =
        apiProviderDelegate.performWireguardApiCall(
            "wireguard/connect",
            buildApiParams(
                config = config,
                customParams = customParams
            )
        ).onSuccess { res ->
            lastConnectConfig =
                Objects.requireNonNull(res.result) as WireguardConnectConfig
            LOGGER.info(
                "successful connect = %s",
                lastConnectConfig
            )
            lastConnectConfig
        }

    /**
     * Blocks the calling thread for up to 15 seconds and never throws: any failure, including a
     * faulted task, is logged and swallowed.
     */
    fun disconnect(
        config: String,
        extraParams: Bundle,
        connectConfig: WireguardConnectConfig
    ) {
        try {
            apiProviderDelegate.performWireguardApiCall(
                "wireguard/disconnect",
                buildApiParams(
                    config = config,
                    sessionId = connectConfig.sessionId,
                    customParams = extraParams
                )
            )
                .also {
                    it.waitForCompletion(
                        15,
                        TimeUnit.SECONDS
                    )
                    if (it.isFaulted) {
                        throw it.error
                    } else {
                        LOGGER.info("successful disconnect")
                    }
                }
        } catch (th: Throwable) {
            LOGGER.error(
                th,
                "error on disconnect api call"
            )
        }
    }

    fun update(
        config: String,
        extraParams: Bundle,
        connectResponse: WireguardConnectConfig
    ): Task<Void> =
        apiProviderDelegate.performWireguardApiCall(
            "wireguard/update",
            buildApiParams(
                config = config,
                sessionId = connectResponse.sessionId,
                customParams = extraParams
            )
        ).makeVoid()

    private fun buildApiParams(
        config: String,
        sessionId: String? = null,
        customParams: Bundle
    ): Bundle {
        val bundle = Bundle().apply {
            sessionId?.let {
                putString("wireguard:session_id", it)
            }

            putBundle("wireguard:custom:params", customParams)

            lastConnectConfig?.let {
                putBundle("wireguard:return:params", it.extras)
            }

            putString("wireguard:public_key", latestPublicKey)
            putString("wireguard:config", config)
        }
        return bundle
    }

    companion object {
        private val LOGGER = Logger.create("WireguardDataSource")
    }
}
