/*
 * Plain stand-in for the native WireGuard engine of WireGuard's tunnel library (a device; its
 * Android AAR is not served). It encrypts and sends nothing and opens no socket: it keeps each
 * tunnel's userspace settings, counts the bytes read from the tun as tx_bytes, and hands its log
 * lines to the listeners.
 */
package com.wireguard.android.backend

import android.content.Context
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {

    val version: String
        get() = VERSION

    fun addLogListener(listener: (tag: String, message: String) -> Unit) {
        logListeners.add(listener)
    }

    private class EngineTunnel(val settings: String, val tun: FileInputStream) {
        var txBytes = 0L
    }

    companion object {
        private const val VERSION = "stand-in"
        private val tunnels = ConcurrentHashMap<Int, EngineTunnel>()
        private val logListeners = CopyOnWriteArrayList<(String, String) -> Unit>()
        private val lastHandle = AtomicInteger()

        /** A handle for the new tunnel, or -1 when the tun can't be opened. */
        fun wgTurnOn(ifName: String, tunFd: Int, settings: String): Int {
            val tun = try {
                FileInputStream("/proc/self/fd/$tunFd")
            } catch (e: IOException) {
                log("Unable to open tun $tunFd: ${e.message}")
                return -1
            }
            val handle = lastHandle.incrementAndGet()
            tunnels[handle] = EngineTunnel(settings, tun)
            log("Interface $ifName is up, handle $handle")
            return handle
        }

        fun wgTurnOff(handle: Int) {
            tunnels.remove(handle)?.let { synchronized(it) { it.tun.close() } }
            log("Tunnel $handle is down")
        }

        fun wgGetSocketV4(@Suppress("UNUSED_PARAMETER") handle: Int): Int = -1

        fun wgGetSocketV6(@Suppress("UNUSED_PARAMETER") handle: Int): Int = -1

        /** The kept settings plus the peer counters, as the engine dumps them; null for an unknown handle. */
        fun wgGetConfig(handle: Int): String? {
            val tunnel = tunnels[handle] ?: return null
            synchronized(tunnel) {
                val available = tunnel.tun.available()
                if (available > 0) {
                    tunnel.txBytes += tunnel.tun.read(ByteArray(available)).coerceAtLeast(0)
                }
                return tunnel.settings + "tx_bytes=${tunnel.txBytes}\nrx_bytes=0\nlast_handshake_time_sec=0\n"
            }
        }

        /** Hands a line to the log listeners, as the engine does when packets arrive. */
        fun log(message: String) {
            logListeners.forEach { it("WireGuard/GoBackend", message) }
        }
    }
}
