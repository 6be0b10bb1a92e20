package unified.vpn.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalBridgeConfigTest {

    @Test
    fun entryNodeLosesItsCredentialsAndTheOthersGoToJson() {
        val config = PersonalBridgeConfig(listOf("https://user:pass@a.example:8443/", "https://b.example/"), "https://end.example/")
        assertEquals("https://a.example:8443/", config.entryNodeUrl)
        assertEquals(listOf("https://b.example/", "https://end.example/"), List(config.nodesJson!!.length()) { config.nodesJson!!.getString(it) })
        assertEquals("dXNlcjpwYXNz", config.encodedCredentials)
    }

    @Test
    fun noCredentialsNonHttpOrNoNodesLeaveFieldsNull() {
        val plain = PersonalBridgeConfig(listOf("https://a.example/"), "https://end.example/")
        assertEquals("https://a.example/", plain.entryNodeUrl)
        assertNull(plain.encodedCredentials)
        for (nodes in listOf(listOf("ftp://user:pass@a.example/"), emptyList())) {
            val config = PersonalBridgeConfig(nodes, "https://end.example/")
            assertEquals(listOf(null, null, null), listOf(config.entryNodeUrl, config.nodesJson, config.encodedCredentials))
        }
    }
}
