/*
 * The start: plays the VPN SDK host that loads this transport (the SDK is not served), under
 * Robolectric, with the backend stand-in. Run it with `mvn -B test -Dtest=WireguardExample`.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.ParcelFileDescriptor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WireguardExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // As the app's merged manifest would register it.
        Robolectric.setupContentProvider(
            WireguardDataMainProcessContentProvider::class.java,
            WireguardDataMainProcessContentProvider.authority(context)
        )
        val backend = LocalWireguardApi()
        WireguardTransport.initialize(backend)

        val tun = ParcelFileDescriptor.createPipe()
        val tunFactory = object : VpnTunFactory {
            override fun createVpnTunParams(credentials: VpnServiceCredentials) = VpnTunParams()

            override fun establish(params: VpnTunParams): ParcelFileDescriptor {
                println("tun params: $params")
                return tun[0]
            }
        }
        val protector = object : SocketProtector {
            override fun protect(socket: Int) = true
        }
        val transport = WireguardTransportFactory().create(
            context, protector, object : VpnRouter {}, object : VpnRouter {},
            object : NetworkTypeSource {}, tunFactory, object : TransportErrorCollector {}
        )

        val connected = CountDownLatch(1)
        val counted = CountDownLatch(1)
        transport.setListeners(object : VpnStateListener {
            override fun vpnStateChanged(vpnState: VpnState) {
                println("state: $vpnState")
                if (vpnState == VpnState.CONNECTED) connected.countDown()
            }

            override fun vpnError(e: VpnException) {
                println("error: $e")
            }
        }, object : TrafficListener {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                println("traffic: tx=$bytesTx rx=$bytesRx")
                if (bytesTx > 0) counted.countDown()
            }
        })

        val config = """{"server": "127.0.0.1", "port": 51820, "dns": ["127.0.0.53"],
            |"domain": "vpn.example.test", "ping_interval": 60, "ping_initial_delay": 1}""".trimMargin()
        transport.onStartVpn(VpnServiceCredentials(config, WireguardTransport.buildWireguardParams(WireguardSettings(1))))
        check(connected.await(20, TimeUnit.SECONDS)) { "not CONNECTED in time" }

        FileOutputStream(tun[1].fileDescriptor).write(ByteArray(1280))
        check(counted.await(20, TimeUnit.SECONDS)) { "no traffic update in time" }
        println("status: ${transport.connectionStatus}")
        println("last config:\n" + transport.performBundleOperation(1, Bundle()).getString("extra:last:config"))

        val deadline = System.currentTimeMillis() + 10_000
        var ping: String? = null
        while (ping == null && System.currentTimeMillis() < deadline) {
            ping = ShadowLog.getLogsForTag("WireguardPingJob").map { it.msg }
                .firstOrNull { it == "successful ping" || it == "Update error" }
            Thread.sleep(100)
        }
        println("ping: $ping")

        transport.onStopVpn()
        println("backend's open sessions after stop: ${backend.openSessions}")
    }
}
