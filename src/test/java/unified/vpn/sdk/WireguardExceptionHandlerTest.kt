package unified.vpn.sdk

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireguardExceptionHandlerTest {

    private fun WireguardExceptionHandler.canHandle(e: VpnException, attemptNumber: Int = 0) =
        canHandleException(VpnStartArguments(), null, e, VpnState.IDLE, attemptNumber)

    @Test
    fun handlesOnlyTheWireguardCodesWithinTheAttemptLimit() {
        val handler = WireguardExceptionHandler(2)
        for (code in listOf(
            WireguardTransportException.WIREGUARD_CONNECT_ERROR,
            WireguardTransportException.WIREGUARD_CONNECTION_BROKEN,
            WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING
        )) {
            assertTrue(handler.canHandle(WireguardTransportException(code, null)))
        }
        assertFalse(handler.canHandle(WireguardTransportException(99, null)))
        assertFalse(handler.canHandle(VpnException("other", null)))
        assertFalse(handler.canHandle(WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECT_ERROR, null), 2))
    }

    @Test
    fun survivesAParcelAndSchedulesARestartAfterTwoSeconds() {
        val parcel = Parcel.obtain()
        WireguardExceptionHandler(3).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val handler = WireguardExceptionHandler.CREATOR.createFromParcel(parcel)
        val error = WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null)
        assertTrue(handler.canHandle(error, 2))
        val scheduled = ArrayList<String>()
        handler.reconnectManager = object : ReconnectManager {
            override fun scheduleVpnStart(arguments: VpnStartArguments, delayMillis: Long, reason: String) {
                scheduled.add("$delayMillis $reason")
            }
        }
        handler.handleException(VpnStartArguments(), null, error, 0)
        assertEquals(listOf("2000 a_error"), scheduled)
    }
}
