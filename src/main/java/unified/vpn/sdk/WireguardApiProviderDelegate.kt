/*
 * Runs a named method on the main-process content provider from a background thread and turns its
 * Bundle reply into a Bolts Task. An exception stored under "wireguard:exception" is rethrown and
 * fails the task. Otherwise the result is the Parcelable under "wireguard:response", or null when
 * no bundle comes back.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.anchorfree.bolts.Task

class WireguardApiProviderDelegate(private val context: Context) {

    @SuppressLint("NewApi")
    fun performWireguardApiCall(method: String, params: Bundle): Task<Parcelable?> {
        return Task.callInBackground {
            val contentResolver = context.contentResolver

            val uri = WireguardDataMainProcessContentProvider.getContentProviderUri(context)
            val result = contentResolver.call(uri, method, null, params)
            // The class loader is set before any value is read, so classes from this package can
            // be unmarshalled from the bundle.
            result?.classLoader = WireguardDataMainProcessContentProvider::class.java.classLoader

            val exception = result?.getSerializableCompat(
                    "wireguard:exception",
                    Exception::class.java
            )
            if (exception != null) {
                throw exception
            }
            result?.getParcelableCompat(
                    "wireguard:response",
                    Parcelable::class.java
            )
        }
    }
}
