package unified.vpn.sdk

import android.os.Bundle
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unified.vpn.sdk.WireguardDataMainProcessContentProvider.Companion as Provider

@RunWith(RobolectricTestRunner::class)
class WireguardDataMainProcessContentProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = LocalWireguardApi()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(WireguardDataMainProcessContentProvider::class.java, Provider.authority(context))
        WireguardTransport.initialize(backend)
    }

    private fun call(method: String, extras: Bundle?) =
        context.contentResolver.call(Provider.getContentProviderUri(context), method, null, extras)!!

    @Test
    fun callsReachTheApi() {
        val extras = Bundle().apply {
            putString(Provider.EXTRA_CONFIG, WireguardTransportTest.CONFIG)
            putBundle(Provider.EXTRA_CUSTOM_PARAMS, Bundle())
            putString(Provider.EXTRA_PUBLIC_KEY, KeyPair().publicKey.toBase64())
        }
        val connectConfig = call(Provider.METHOD_WIREGUARD_CONNECT, extras)
            .getParcelableCompat(Provider.EXTRA_RESPONSE, WireguardConnectConfig::class.java)!!
        extras.putString(Provider.EXTRA_SESSION_ID, connectConfig.sessionId)
        extras.putBundle(Provider.EXTRA_RETURN_PARAMS, connectConfig.extras)
        assertEquals(Provider.RESULT_CODE_SUCCESS, call(Provider.METHOD_WIREGUARD_UPDATE, extras).getInt(Provider.EXTRA_RESULT_CODE, -1))
        assertEquals(Provider.RESULT_CODE_SUCCESS, call(Provider.METHOD_WIREGUARD_DISCONNECT, extras).getInt(Provider.EXTRA_RESULT_CODE, -1))
        assertTrue(backend.openSessions.isEmpty())
    }

    @Test
    fun badCallsAnswerOrThrowTheirError() {
        val unknown = call("wireguard/unknown", Bundle())
        assertEquals(Provider.RESULT_CODE_ERROR, unknown.getInt(Provider.EXTRA_RESULT_CODE))
        assertTrue(unknown.getSerializableCompat(Provider.EXTRA_EXCEPTION, Exception::class.java) is UnsupportedOperationException)
        val missingExtra = call(Provider.METHOD_WIREGUARD_CONNECT, Bundle())
        assertTrue(missingExtra.getSerializableCompat(Provider.EXTRA_EXCEPTION, Exception::class.java) is IllegalArgumentException)
        assertThrows(IllegalArgumentException::class.java) { call(Provider.METHOD_WIREGUARD_CONNECT, null) }
        Provider.wireguardApi = null
        assertThrows(IllegalStateException::class.java) { call(Provider.METHOD_WIREGUARD_CONNECT, Bundle()) }
    }
}
