/*
 * Seals a string with SecretCodec under a new 256-bit AES key that a lambda supplies, then opens
 * it again. The name passed with the secret binds it to that name. Opening under another name or
 * another key, or opening text that is not Base64, gives null, and sealing when the key supplier
 * gives null also gives null.
 */
package sh.hnet.comfychair.storage

import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SecretCodecTest {
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test
    fun aSealedSecretOpensOnlyUnderItsOwnNameAndKey() {
        val codec = SecretCodec { key }
        val sealed = codec.seal("server1_password", "hunter2")!!
        assertNotEquals(sealed, codec.seal("server1_password", "hunter2"))
        assertEquals("hunter2", codec.open("server1_password", sealed))
        assertNull(codec.open("server2_password", sealed))
        val otherKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        assertNull(SecretCodec { otherKey }.open("server1_password", sealed))
        assertNull(codec.open("server1_password", "not base64!"))
        assertNull(SecretCodec { null }.seal("server1_password", "hunter2"))
    }
}
