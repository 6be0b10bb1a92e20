/*
 * Declares blocking calls for a WireGuard session, to be run off the main thread, each able to
 * throw IOException. connect takes a config string, extra parameters and the client public key,
 * and yields a WireguardConnectConfig. disconnect and pingConnectionStatus also take the session
 * id and a returnParams bundle.
 */
package unified.vpn.sdk

import android.os.Bundle
import androidx.annotation.WorkerThread
import java.io.IOException

interface WireguardApi {

    @WorkerThread
    @Throws(IOException::class)
    fun connect(config: String,
                extraParams: Bundle,
                publicKey: String
    ): WireguardConnectConfig

    @Throws(IOException::class)
    @WorkerThread
    fun disconnect(config: String,
                   extraParams: Bundle,
                   returnParams: Bundle,
                   publicKey: String,
                   sessionId: String
    )

    @WorkerThread
    @Throws(IOException::class)
    fun pingConnectionStatus(config: String,
                             extraParams: Bundle,
                             returnParams: Bundle,
                             publicKey: String,
                             sessionId: String)
}
