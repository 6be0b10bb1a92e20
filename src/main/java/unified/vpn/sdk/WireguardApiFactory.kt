package unified.vpn.sdk

import android.content.Context

/**
 * Builds the data source whose calls reach the app's WireguardApi through the content provider.
 */
class WireguardApiFactory(private val context: Context) {
    fun create(): WireguardDataSource {
        return WireguardDataSource(WireguardApiProviderDelegate(context))
    }
}
