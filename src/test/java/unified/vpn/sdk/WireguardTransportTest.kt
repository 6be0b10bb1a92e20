package unified.vpn.sdk

import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The transport as the factory joins it, with the provider registered and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WireguardTransportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = LocalWireguardApi()
    private val events = LinkedBlockingQueue<Any>()
    private val traffic = LinkedBlockingQueue<Long>()
    private val tunParams = ArrayList<VpnTunParams>()
    private val tun = ParcelFileDescriptor.createPipe()
    private val stateListener = object : VpnStateListener {
        override fun vpnStateChanged(vpnState: VpnState) {
            events.add(vpnState)
        }

        override fun vpnError(e: VpnException) {
            events.add(e)
        }
    }
    private lateinit var transport: VpnTransport

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(
            WireguardDataMainProcessContentProvider::class.java,
            WireguardDataMainProcessContentProvider.authority(context)
        )
        WireguardTransport.initialize(backend)
        val tunFactory = object : VpnTunFactory {
            override fun createVpnTunParams(credentials: VpnServiceCredentials) = VpnTunParams().also { tunParams.add(it) }

            override fun establish(params: VpnTunParams): ParcelFileDescriptor = tun[0]
        }
        val protector = object : SocketProtector {
            override fun protect(socket: Int) = true
        }
        transport = WireguardTransportFactory().create(
            context, protector, object : VpnRouter {}, object : VpnRouter {},
            object : NetworkTypeSource {}, tunFactory, object : TransportErrorCollector {}
        )
        transport.setListeners(stateListener, object : TrafficListener {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                traffic.add(bytesTx)
            }
        })
    }

    private fun start(config: String = CONFIG, customParams: Bundle = Bundle()) {
        transport.onStartVpn(VpnServiceCredentials(config, customParams))
    }

    private fun nextEvent() = events.poll(10, TimeUnit.SECONDS)

    private fun nextErrorCode() = (nextEvent() as WireguardTransportException).code

    @Test
    fun connectBringsTheTunnelUpAndReportsTheBackendSession() {
        start()
        assertEquals(VpnState.CONNECTED, nextEvent())
        assertEquals("VpnTunParams(mtu=1500, dns=[127.0.0.53], routes=[0.0.0.0/0], addresses=[10.7.0.3/32])", tunParams.single().toString())
        assertEquals(0L, traffic.poll(1, TimeUnit.SECONDS))
        val expected = WireguardConnectionStatus(
            listOf(IpsInfo("vpn.test", listOf("127.0.0.1"))), emptyList(), "wireguard", backend.openSessions.keys.single(), "stand-in"
        )
        assertEquals(expected, transport.connectionStatus)
    }

    @Test
    fun connectFailureKeepsTheBackendCodeAndWrapsBadData() {
        start("""{"port": 51820}""")
        assertEquals(WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING, nextErrorCode())
        start("""{"server": "bad host!", "ping_initial_delay": 1, "ping_interval": 1}""")
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, nextErrorCode())
        assertTrue(tunParams.isEmpty())
        val (sessionId, publicKey) = backend.openSessions.entries.single()
        backend.disconnect(CONFIG, Bundle(), Bundle(), publicKey, sessionId)
        assertNull(events.poll(3, TimeUnit.SECONDS))
    }

    @Test
    fun customSettingsPollTheTunTrafficEverySecond() {
        start(customParams = WireguardTransport.buildWireguardParams(WireguardSettings(1)))
        assertEquals(VpnState.CONNECTED, nextEvent())
        FileOutputStream(tun[1].fileDescriptor).write(ByteArray(100))
        assertEquals(100L, generateSequence { traffic.poll(3, TimeUnit.SECONDS) }.firstOrNull { it > 0 })
    }

    @Test
    fun pingOfASessionTheBackendEndedDisconnects() {
        start()
        assertEquals(VpnState.CONNECTED, nextEvent())
        val (sessionId, publicKey) = backend.openSessions.entries.single()
        backend.disconnect(CONFIG, Bundle(), Bundle(), publicKey, sessionId)
        assertEquals(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, nextErrorCode())
        assertEquals(1, (transport.connectionStatus as WireguardConnectionStatus).failInfo.size)
    }

    @Test
    fun pingErrorOfAnotherKindIsOnlyLogged() {
        WireguardTransport.initialize(object : WireguardApi by backend {
            override fun pingConnectionStatus(config: String, extraParams: Bundle, returnParams: Bundle, publicKey: String, sessionId: String) {
                throw IOException("backend unreachable")
            }
        })
        val connectConfig = backend.connect(CONFIG, Bundle(), KeyPair().publicKey.toBase64())
        val pingJob = WireguardPingJobFactoryProvider().getFactory(connectConfig)
            .createPingJob(WireguardApiFactory(context).create(), VpnServiceCredentials(CONFIG, Bundle()), connectConfig, stateListener)
        val task = pingJob.execute()
        task.waitForCompletion()
        assertTrue(task.isFaulted)
        assertTrue(events.isEmpty())
    }

    @Test
    fun stopEndsTheBackendSessionOnceAndStopsPollingAndPinging() {
        start(customParams = WireguardTransport.buildWireguardParams(WireguardSettings(1)))
        assertEquals(VpnState.CONNECTED, nextEvent())
        transport.onStopVpn()
        assertEquals(emptyMap<String, String>(), backend.openSessions)
        traffic.clear()
        transport.onStopVpn()
        assertNull(traffic.poll(2, TimeUnit.SECONDS))
        assertTrue(events.isEmpty())
    }

    @Test
    fun bundleOperationOneGivesTheLastConfig() {
        start()
        assertEquals(VpnState.CONNECTED, nextEvent())
        val text = transport.performBundleOperation(1, Bundle()).getString("extra:last:config").orEmpty()
        assertTrue(text, text.contains("DNS = 127.0.0.53") && text.contains("Endpoint = 127.0.0.1:51820"))
        assertTrue(transport.performBundleOperation(2, Bundle()).isEmpty)
    }

    companion object {
        const val CONFIG = """{"server": "127.0.0.1", "port": 51820, "dns": ["127.0.0.53"], "domain": "vpn.test",
            "ping_initial_delay": 1, "ping_interval": 1}"""
    }
}
