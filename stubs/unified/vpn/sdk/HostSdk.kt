/*
 * Stand-ins for the VPN SDK that loads this transport (unified.vpn.sdk, not served): the types and
 * members the transport calls, doing the host's plain part.
 */
package unified.vpn.sdk

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.util.Log
import java.io.Serializable
import java.net.InetAddress

interface TransportFactory {
    fun create(
        appContext: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport
}

interface SocketProtector {
    fun protect(socket: Int): Boolean
}

interface VpnRouter

interface NetworkTypeSource

interface TransportErrorCollector

/** Makes the tun parameters for a start and establishes the tun from them. */
interface VpnTunFactory {
    fun createVpnTunParams(credentials: VpnServiceCredentials): VpnTunParams

    fun establish(params: VpnTunParams): ParcelFileDescriptor?
}

/** What the host's VPN service builder is given. */
class VpnTunParams {
    private var mtu = 0
    private val dnsServers = ArrayList<String>()
    private val routes = ArrayList<String>()
    private val addresses = ArrayList<String>()
    private var configureIntent: PendingIntent? = null

    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }

    fun addDnsServer(server: String) {
        dnsServers.add(server)
    }

    fun addRoute(address: InetAddress, prefixLength: Int) {
        routes.add("${address.hostAddress}/$prefixLength")
    }

    fun addAddress(address: InetAddress, prefixLength: Int) {
        addresses.add("${address.hostAddress}/$prefixLength")
    }

    fun setConfigureIntent(intent: PendingIntent?) {
        configureIntent = intent
    }

    override fun toString() = "VpnTunParams(mtu=$mtu, dns=$dnsServers, routes=$routes, addresses=$addresses)"
}

class VpnServiceCredentials(val config: String, val customParams: Bundle)

class VpnStartArguments

enum class VpnState { IDLE, CONNECTED }

open class VpnException(message: String?, cause: Throwable?) : Exception(message, cause)

interface VpnStateListener {
    fun vpnStateChanged(vpnState: VpnState)

    fun vpnError(e: VpnException)
}

interface TrafficListener {
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long)
}

class TrafficStats(tx: Long, rx: Long) {
    val bytesTx = tx
    val bytesRx = rx
}

interface ConnectionStatus

data class IpsInfo(val domain: String, val ips: List<String>)

/** Schedules a new start of the VPN; the host hands it to the exception handlers. */
interface ReconnectManager {
    fun scheduleVpnStart(arguments: VpnStartArguments, delayMillis: Long, reason: String)
}

/** Decides whether a failed start is retried; at most reconnectionAttemptLimit attempts are made. */
abstract class ReconnectExceptionHandler : Parcelable {
    val reconnectionAttemptLimit: Int
    lateinit var reconnectManager: ReconnectManager

    constructor(reconnectionAttemptLimit: Int) {
        this.reconnectionAttemptLimit = reconnectionAttemptLimit
    }

    constructor(inParcel: Parcel) {
        reconnectionAttemptLimit = inParcel.readInt()
    }

    open fun canHandleException(
        vpnStartArguments: VpnStartArguments,
        lastStartCredentials: VpnServiceCredentials?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean = attemptNumber < reconnectionAttemptLimit

    abstract fun handleException(
        vpnStartArguments: VpnStartArguments,
        vpnServiceCredentials: VpnServiceCredentials?,
        e: VpnException,
        attemptNumber: Int
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(reconnectionAttemptLimit)
    }

    override fun describeContents() = 0
}

/** Writes to android.util.Log under the given tag; messages with arguments are String.format patterns. */
class Logger private constructor(private val tag: String) {

    fun verbose(message: String, vararg args: Any?) = Log.v(tag, format(message, args))

    fun verbose(th: Throwable?, message: String, vararg args: Any?) = Log.v(tag, format(message, args), th)

    fun debug(message: String, vararg args: Any?) = Log.d(tag, format(message, args))

    fun info(message: String, vararg args: Any?) = Log.i(tag, format(message, args))

    fun warning(message: String, vararg args: Any?) = Log.w(tag, format(message, args))

    fun warning(th: Throwable?, message: String, vararg args: Any?) = Log.w(tag, format(message, args), th)

    fun error(th: Throwable?, message: String, vararg args: Any?) = Log.e(tag, format(message, args), th)

    private fun format(message: String, args: Array<out Any?>) = if (args.isEmpty()) message else String.format(message, *args)

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}

fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) getSerializable(key, clazz) else @Suppress("DEPRECATION") clazz.cast(getSerializable(key))

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelable(key, clazz) else @Suppress("DEPRECATION") clazz.cast(getParcelable(key))
