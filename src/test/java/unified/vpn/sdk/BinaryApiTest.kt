package unified.vpn.sdk

import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class BinaryApiTest {
    private val protectedSockets = ArrayList<Int>()
    private val binaryApi = BinaryApi(RuntimeEnvironment.getApplication(), object : SocketProtector {
        override fun protect(socket: Int) = protectedSockets.add(socket)
    })

    @Test
    fun engineLogKeepsKeepaliveAndHandshakeErrors() {
        GoBackend.log("Receiving keepalive packet")
        assertTrue(binaryApi.lastKeepAlive > 0)
        repeat(2) { GoBackend.log("Handshake did not complete after 5 seconds, retrying") }
        assertEquals(2, binaryApi.handshakeErrors)
        GoBackend.log("Received handshake response")
        assertEquals(0, binaryApi.handshakeErrors)
        GoBackend.log("Handshake did not complete after 5 seconds, retrying")
        GoBackend.log("Received handshake initiation")
        assertEquals(0, binaryApi.handshakeErrors)
    }

    @Test
    fun tunnelDumpGivesTrafficAndHandshakeUntilStopped() {
        assertFalse(binaryApi.stop())
        val tun = ParcelFileDescriptor.createPipe()
        val connectConfig = LocalWireguardApi().connect(WireguardTransportTest.CONFIG, Bundle(), KeyPair().publicKey.toBase64())
        val config = WireguardConfigFactory().buildWireguardConfig(connectConfig, KeyPair())
        val stateListener = object : BinaryApi.TunnelStateListener {
            override fun onStateChange(state: Tunnel.State) {}
        }
        binaryApi.start(tun[0], config, connectConfig.sessionId, stateListener)
        assertEquals(listOf(-1, -1), protectedSockets)
        FileOutputStream(tun[1].fileDescriptor).write(ByteArray(42))
        assertEquals(42L, binaryApi.getTraffic().bytesTx)
        assertEquals(0L, binaryApi.getLastHandshake())
        assertEquals("stand-in", binaryApi.getVersion())
        assertTrue(binaryApi.stop())
        assertFalse(binaryApi.stop())
        assertEquals(0L, binaryApi.getTraffic().bytesTx)
        FileOutputStream(tun[1].fileDescriptor).close()
        assertThrows(IllegalStateException::class.java) {
            binaryApi.start(tun[1], config, connectConfig.sessionId, stateListener)
        }
        assertFalse(binaryApi.stop())
    }
}
