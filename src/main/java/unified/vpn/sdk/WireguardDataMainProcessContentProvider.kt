/*
 * Runs WireGuard connect, disconnect and status-update requests that arrive through
 * ContentProvider.call, usually from another process. call checks its inputs and hands the method
 * name and extras to buildApiTask. That task reads the required keys, passes them to the shared
 * wireguardApi on a background thread and builds a response bundle. call blocks until the task
 * ends, then returns either that bundle or an error bundle that carries the exception. The usual
 * row and CRUD methods do no work: query and getType return null, and insert, delete and update
 * throw.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.anchorfree.bolts.Task

class WireguardDataMainProcessContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        LOGGER.verbose("onCreate wireguard content provider")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    @SuppressLint("NewApi")
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // wireguardApi is a process-wide static, so it must be assigned before any call arrives.
        // Until then every call throws here.
        if (wireguardApi == null) {
            throw IllegalStateException("wireguardApi must not be null")
        }
        if (extras == null) {
            throw IllegalArgumentException("bundle must not be empty!")
        }
        // The work runs on a background executor, but call waits for it on the calling thread, so
        // the caller receives a synchronous result.
        val task: Task<Bundle?> = buildApiTask(method, extras)
        try {
            task.waitForCompletion()
        } catch (ex: InterruptedException) {
            LOGGER.warning(ex, String.format("wireguard api call %s was interrupted", method))
            // On interrupt the returned bundle holds no EXTRA_RESULT_CODE and no EXTRA_RESPONSE.
            return Bundle.EMPTY
        }
        // Any throwable inside the task faults it and ends up here as RESULT_CODE_ERROR with the
        // exception serialized. This covers a missing extra, an unknown method or a failure inside
        // wireguardApi.
        if (task.isFaulted) {
            return Bundle().apply {
                putInt(EXTRA_RESULT_CODE, RESULT_CODE_ERROR)
                putSerializable(EXTRA_EXCEPTION, task.error)
            }.apply {
                LOGGER.warning(
                    task.error,
                    String.format("wireguard api call %s finished with an error", method)
                )
            }
        }
        // The success bundle is returned unchanged. Only connect fills EXTRA_RESPONSE; disconnect
        // and update carry just the result code.
        return task.result.apply {
            LOGGER.verbose(
                task.error,
                String.format(
                    "wireguard api call %s finished successfully, result = %s",
                    method,
                    this?.getString(EXTRA_RESPONSE)
                )
            )
        }
    }

    /**
     * Chooses the wireguardApi operation by the method string, and each branch reads only the
     * extras that operation needs.
     */
    private fun buildApiTask(method: String, extras: Bundle): Task<Bundle?> {
        return Task.callInBackground {
            val response = Bundle()
            when (method) {
                METHOD_WIREGUARD_CONNECT -> {
                    val customParams = getCustomParams(extras)
                    val config = getConfig(extras)
                    // The SDK class loader is set before the bundle is used, so parcelable or
                    // serializable values nested in the custom params can be unmarshalled with SDK
                    // classes.
                    customParams.classLoader = WireguardSettings::class.java.classLoader
                    val connectConfig = wireguardApi?.connect(config, customParams, getPublicKey(extras))
                    response.putParcelable(EXTRA_RESPONSE, connectConfig)
                    response.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                }
                METHOD_WIREGUARD_DISCONNECT -> {
                    val customParams = getCustomParams(extras)
                    customParams.classLoader = WireguardSettings::class.java.classLoader
                    val config = getConfig(extras)
                    // Disconnect needs the return params and session id on top of connect's
                    // inputs; if any of them is missing, the task faults before the API is called.
                    val returnParams = getReturnParams(extras)
                    wireguardApi?.disconnect(
                        config,
                        customParams,
                        returnParams,
                        getPublicKey(extras),
                        getSessionId(extras)
                    )
                    response.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                }
                METHOD_WIREGUARD_UPDATE -> {
                    val customParams = getCustomParams(extras)
                    customParams.classLoader = WireguardSettings::class.java.classLoader
                    val returnParams = getReturnParams(extras)
                    val config = getConfig(extras)
                    // Update takes the same inputs as disconnect and gives back no payload, only a
                    // success code.
                    wireguardApi?.pingConnectionStatus(
                        config,
                        customParams,
                        returnParams,
                        getPublicKey(extras),
                        getSessionId(extras)
                    )
                    response.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS)
                }
                else -> {
                    // Unknown methods fault the task, so the caller gets an error bundle rather
                    // than an exception from call.
                    throw UnsupportedOperationException(
                        String.format(
                            "method %s not supported",
                            method
                        )
                    )
                }
            }
            response
        }
    }

    /**
     * Each getter below throws IllegalArgumentException for a missing key, and because they run
     * inside the task this becomes RESULT_CODE_ERROR.
     */
    private fun getCustomParams(extras: Bundle): Bundle {
        return extras.getBundle(EXTRA_CUSTOM_PARAMS)
            ?: throw IllegalArgumentException("EXTRA_CUSTOM_PARAMS must be provided")
    }

    private fun getReturnParams(extras: Bundle): Bundle {
        return extras.getBundle(EXTRA_RETURN_PARAMS)
            ?: throw IllegalArgumentException("EXTRA_RETURN_PARAMS must be provided")
    }

    private fun getConfig(extras: Bundle): String {
        return extras.getString(EXTRA_CONFIG)
            ?: throw IllegalArgumentException("EXTRA_CONFIG must be provided")
    }

    private fun getPublicKey(params: Bundle): String {
        return params.getString(EXTRA_PUBLIC_KEY)
            ?: throw IllegalArgumentException("EXTRA_PUBLIC_KEY must be provided")
    }

    private fun getSessionId(params: Bundle): String {
        return params.getString(EXTRA_SESSION_ID)
            ?: throw IllegalArgumentException("EXTRA_SESSION_ID must be provided")
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Data rows are not supported; only call is served.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("insert not supported")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("delete not supported")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("update not supported")
    }

    companion object {
        /**
         * Stored under EXTRA_RESULT_CODE in every bundle that call returns, except the one
         * returned after an interrupt.
         */
        const val RESULT_CODE_SUCCESS = 0
        const val RESULT_CODE_ERROR = 1

        /**
         * Method names a client passes to ContentResolver.call; any other name is rejected.
         */
        const val METHOD_WIREGUARD_UPDATE = "wireguard/update"
        const val METHOD_WIREGUARD_CONNECT = "wireguard/connect"
        const val METHOD_WIREGUARD_DISCONNECT = "wireguard/disconnect"

        /**
         * Keys that callers put into the call extras, and the keys under which results are read
         * back.
         */
        const val EXTRA_PUBLIC_KEY = "wireguard:public_key"
        const val EXTRA_SESSION_ID = "wireguard:session_id"
        const val EXTRA_CUSTOM_PARAMS = "wireguard:custom:params"
        const val EXTRA_RETURN_PARAMS = "wireguard:return:params"
        const val EXTRA_CONFIG = "wireguard:config"
        const val EXTRA_RESPONSE = "wireguard:response"
        const val EXTRA_RESULT_CODE = "wireguard:result_code"
        const val EXTRA_EXCEPTION = "wireguard:exception"

        val LOGGER = Logger.create("WireguardContentProvider")

        fun getContentProviderUri(context: Context): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .path("credentials")
                .build()
        }

        fun authority(context: Context): String {
            return String.format("%s.wireguard.provider", context.packageName)
        }

        /**
         * Exposed to Java as a plain static field. It is shared by every call on this provider in
         * the process and read without synchronization.
         */
        @JvmField
        var wireguardApi: WireguardApi? = null
    }
}
