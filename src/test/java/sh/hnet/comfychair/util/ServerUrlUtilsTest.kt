/*
 * Checks that buildServerUrl joins scheme, host and port, keeping a bracketed IPv6 host as given.
 */
package sh.hnet.comfychair.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlUtilsTest {
    @Test
    fun buildsTheBaseUrlOfAServer() {
        assertEquals("https://comfy.lan:8188", ServerUrlUtils.buildServerUrl("https", "comfy.lan", 8188))
        assertEquals("http://[fd00::1]:80", ServerUrlUtils.buildServerUrl("http", "[fd00::1]", 80))
    }
}
