/*
 * A reconnect policy for WireGuard failures. It accepts only transport exceptions with one of
 * three codes, leaves the remaining checks to the parent class, and when it handles one it
 * schedules a fresh VPN start after a fixed delay. The Parcel constructor and CREATOR let the
 * handler be written to a Parcel and rebuilt from it.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit

class WireguardExceptionHandler : ReconnectExceptionHandler {
    constructor(reconnectionAttemptLimit: Int) : super(reconnectionAttemptLimit)

    constructor(inParcel: Parcel) : super(inParcel)

    override fun canHandleException(
        vpnStartArguments: VpnStartArguments,
        lastStartCredentials: VpnServiceCredentials?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean {
        // Any other exception type or code returns false without consulting the parent.
        return if (vpnException is WireguardTransportException && (
                vpnException.code == WireguardTransportException.WIREGUARD_CONNECT_ERROR ||
                    vpnException.code == WireguardTransportException.WIREGUARD_CONNECTION_BROKEN ||
                    vpnException.code == WireguardTransportException.WIREGUARD_FORBIDDEN_EXIT_NODE_MISSING
                )
        ) {
            super.canHandleException(
                vpnStartArguments,
                lastStartCredentials,
                vpnException,
                vpnState,
                attemptNumber
            )
        } else {
            false
        }
    }

    override fun handleException(
        vpnStartArguments: VpnStartArguments,
        vpnServiceCredentials: VpnServiceCredentials?,
        e: VpnException,
        attemptNumber: Int
    ) {
        // Restarts with the same start arguments after 2000 ms; the credentials, exception and
        // attempt number are not used here.
        reconnectManager.scheduleVpnStart(
            vpnStartArguments,
            TimeUnit.SECONDS.toMillis(2),
            "a_error"
        )
    }

    companion object CREATOR : Parcelable.Creator<WireguardExceptionHandler> {
        override fun createFromParcel(inParcel: Parcel): WireguardExceptionHandler {
            return WireguardExceptionHandler(inParcel)
        }
        override fun newArray(size: Int): Array<WireguardExceptionHandler?> {
            return arrayOfNulls(size)
        }
    }
}
