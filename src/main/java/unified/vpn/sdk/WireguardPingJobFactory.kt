/*
 * Subclasses decide how a ping job is started through startPingJob. createPingJob only builds a
 * WireguardPingJob from the same inputs, minus the context, and does not run it, leaving execute
 * and any scheduling to the caller.
 */
package unified.vpn.sdk

import android.content.Context

abstract class WireguardPingJobFactory {

    abstract fun startPingJob(
        context: Context,
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener
    ): Job

    fun createPingJob(
        wireguardDataSource: WireguardDataSource,
        credentials: VpnServiceCredentials,
        connectResponse: WireguardConnectConfig,
        stateListener: VpnStateListener
    ): WireguardPingJob {
        return WireguardPingJob(
            credentials = credentials,
            response = connectResponse,
            wireguardDataSource = wireguardDataSource,
            stateListener = stateListener
        )
    }
}
