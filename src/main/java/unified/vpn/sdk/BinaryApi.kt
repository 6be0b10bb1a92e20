/*
 * Drives a native WireGuard tunnel and tracks its health. start turns the tunnel on over a tun
 * descriptor, keeps the returned handle in currentTunnel and hands the tunnel's IPv4 and IPv6
 * sockets to socketProtector. stop turns the tunnel off and clears the handle. A log listener set
 * at construction reads backend log text to update lastKeepAlive and handshakeErrors.
 * getLastHandshake and getTraffic parse counters from the tunnel's text config and return zero
 * while no tunnel is running.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

class BinaryApi(context: Context, private val socketProtector: SocketProtector) {

    private val backend: GoBackend = GoBackend(context)
    private var currentTunnel: TunnelInfo? = null

    @Volatile
    var lastKeepAlive: Long = 0
        private set

    @Volatile
    var handshakeErrors: Int = 0
        private set

    init {
        // Matching is by substring of the backend's log messages, so both counters depend on that
        // exact wording.
        backend.addLogListener { _, message ->
            LOGGER.verbose(message)
            when {
                message.contains("Receiving keepalive packet") -> {
                    lastKeepAlive = System.currentTimeMillis()
                }
                message.contains("Handshake did not complete after") -> {
                    handshakeErrors++
                }
                message.contains("Received handshake response") -> {
                    handshakeErrors = 0
                }
                message.contains("Received handshake initiation") -> {
                    handshakeErrors = 0
                }
            }
        }
    }

    fun start(fileDescriptor: ParcelFileDescriptor,
              config: Config,
              session: String,
              stateListener: TunnelStateListener) {
        // The handle returned by wgTurnOn identifies this tunnel in every later native call; a
        // negative one means the tunnel did not come up.
        val tunnelHandle = GoBackend.wgTurnOn(session, fileDescriptor.fd, config.toWgUserspaceString())
        check(tunnelHandle >= 0) { "wgTurnOn failed with $tunnelHandle" }
        currentTunnel = TunnelInfo(tunnelHandle, stateListener, session)
        socketProtector.protect(GoBackend.wgGetSocketV4(tunnelHandle))
        socketProtector.protect(GoBackend.wgGetSocketV6(tunnelHandle))
        lastKeepAlive = System.currentTimeMillis()
    }

    /**
     * Returns false when no tunnel is held, and true after turning off the current one.
     */
    fun stop(): Boolean {
        return currentTunnel?.let {
            GoBackend.wgTurnOff(it.currentTunnelHandle)
            LOGGER.info("native wgTurnOff is called")
            currentTunnel = null
            true
        } ?: false
    }

    @Suppress("UNUSED")
    fun getLastHandshake(): Long {
        var lastHandshake = 0L

        currentTunnel?.let {
            val conf = GoBackend.wgGetConfig(it.currentTunnelHandle)
            conf?.lines()?.forEach { line ->
                when {
                    line.startsWith("last_handshake_time_sec=") -> {
                        lastHandshake = line
                            .substringAfter("last_handshake_time_sec=")
                            .toLongOrNull() ?: 0L
                    }
                }
            }
        }

        return lastHandshake * 1000
    }

    /**
     * Adds up every rx_bytes and tx_bytes line, so the counters of several peers are summed;
     * unparsable values count as 0.
     */
    fun getTraffic(): TrafficStats {
        var tx = 0L
        var rx = 0L
        currentTunnel?.let {
            val conf = GoBackend.wgGetConfig(it.currentTunnelHandle)
            conf?.lines()?.forEach { line ->
                when {
                    line.startsWith("rx_bytes=") -> {
                        rx += line
                            .substringAfter("rx_bytes=")
                            .toLongOrNull() ?: 0L
                    }
                    line.startsWith("tx_bytes=") -> {
                        tx += line
                            .substringAfter("tx_bytes=")
                            .toLongOrNull() ?: 0L
                    }
                }
            }
        }

        return TrafficStats(tx = tx, rx = rx)
    }

    fun getVersion(): String {
        return backend.version
    }

    /**
     * Holds the native handle and implements Tunnel, logging each state change before passing it
     * to stateListener.
     */
    private class TunnelInfo(
        val currentTunnelHandle: Int,
        val stateListener: TunnelStateListener,
        private val tunnelName: String
    ) : Tunnel {

        override fun getName(): String {
            return tunnelName
        }

        override fun onStateChange(state: Tunnel.State) {
            LOGGER.info("onStateChange %s", state)
            stateListener.onStateChange(state)
        }
    }

    interface TunnelStateListener {
        fun onStateChange(state: Tunnel.State)
    }

    companion object {

        private val LOGGER = Logger.create("WireguardBinaryApi")
    }
}
