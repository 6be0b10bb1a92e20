/*
 * Splits a list of node URLs into an entry node and the remaining hops. The first URL becomes
 * entryNodeUrl with its user info removed, and its user:password goes Base64-encoded into
 * encodedCredentials. The other nodes, followed by endpointUrl, go into nodesJson. An empty list
 * or a first node that is not an http(s) URL leaves all three fields null.
 */
package unified.vpn.sdk

import android.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import java.net.URL

class PersonalBridgeConfig(nodes: List<String>, endpointUrl: String) {

    var entryNodeUrl: String? = null
    var nodesJson: JSONArray? = null
    var encodedCredentials: String? = null

    init {
        if (nodes.isNotEmpty()) {
            val entryNode = URL(nodes[0]).toHttpUrlOrNull()
            if (entryNode != null) {
                // For nodes [a, b] and endpoint e, this gives [b, e].
                val nodesExceptLowest = nodes.toMutableList().apply {
                    removeAt(0)
                    add(endpointUrl)
                }
                nodesJson = JSONArray(nodesExceptLowest)

                if (entryNode.username.isNotEmpty() && entryNode.password.isNotEmpty()) {
                    val credentials = "${entryNode.username}:${entryNode.password}".toByteArray()
                    encodedCredentials = Base64.encodeToString(credentials, Base64.NO_WRAP)
                }
                entryNodeUrl = entryNode.newBuilder()
                        .username("")
                        .password("")
                        .build()
                        .toString()
            }
        }
    }
}
