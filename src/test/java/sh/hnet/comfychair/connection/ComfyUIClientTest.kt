/*
 * Calls ComfyUIClient.testConnection against a local StubServer and checks the reported triple of
 * success flag, CertificateIssue and ConnectionFailure, along with what ServerTrustStore remembers
 * for each host and port. Every attempt uses a new client from client(), so only the trust store
 * carries state between attempts within a test. The certificate and fallback tests depend on their
 * order of steps: a first refusal exposes the pending certificate, pinning it lets a new client
 * in, and a later server restart is judged against the stored pin or protocol.
 */
package sh.hnet.comfychair.connection

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.testing.StubServer

/** The connection test against the ComfyUI stand-in: protocols, certificates and credentials. */
@RunWith(RobolectricTestRunner::class)
class ComfyUIClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Bundles the three callback values so that one assertEquals compares a whole result; as a
     * data class it compares field by field.
     */
    private data class Outcome(val success: Boolean, val issue: CertificateIssue, val failure: ConnectionFailure)

    /**
     * Turns the callback-based testConnection into a blocking call: the future completes on
     * whatever thread the client answers on, and get throws a TimeoutException after 20 seconds if
     * the callback never fires. The callback's second argument is ignored.
     */
    private fun ComfyUIClient.test(): Outcome {
        val result = CompletableFuture<Outcome>()
        testConnection { success, _, issue, failure -> result.complete(Outcome(success, issue, failure)) }
        return result.get(20, TimeUnit.SECONDS)
    }

    /**
     * Credentials default to None, so only the authentication test passes any.
     */
    private fun client(stub: StubServer, credentials: AuthCredentials = AuthCredentials.None) =
        ComfyUIClient(context, stub.host, stub.port, credentials)

    @Test
    fun connectsOverHttpAndRemembersTheProtocol() {
        StubServer().start().use { stub ->
            val client = client(stub)
            assertEquals(Outcome(true, CertificateIssue.NONE, ConnectionFailure.NONE), client.test())
            assertEquals("http", client.getWorkingProtocol())
            // A new ServerTrustStore reads the same record, which shows the protocol was persisted
            // and not only held by the client.
            assertEquals("http", ServerTrustStore(context).getProtocol(stub.host, stub.port))
            client.shutdown()
        }
    }

    @Test
    fun aSelfSignedCertificateIsRefusedUntilPinnedAndAgainWhenItChanges() {
        StubServer(tls = true).start().use { stub ->
            val first = client(stub)
            assertEquals(Outcome(false, CertificateIssue.UNTRUSTED, ConnectionFailure.CERTIFICATE), first.test())
            // The refused certificate stays on the client so it can be shown and pinned, and its
            // fingerprint must equal one computed from the server's own PEM file.
            val pending = first.getPendingCertificate()!!
            assertEquals(ServerTrustStore.fingerprint(stub.certificate!!), pending.fingerprint)

            ServerTrustStore(context).pinFingerprint(stub.host, stub.port, pending.fingerprint)
            val pinned = client(stub)
            assertEquals(Outcome(true, CertificateIssue.NONE, ConnectionFailure.NONE), pinned.test())
            assertEquals("https", pinned.getWorkingProtocol())

            // A new certificate under the same host and port no longer matches the pin, so the
            // result is CHANGED rather than UNTRUSTED.
            stub.restart(newCertificate = true)
            assertEquals(Outcome(false, CertificateIssue.CHANGED, ConnectionFailure.CERTIFICATE), client(stub).test())
        }
    }

    @Test
    fun anHttpsServerNowAnsweringOnlyOverHttpNeedsConsentFirst() {
        StubServer(tls = true).start().use { stub ->
            ServerTrustStore(context).pinFingerprint(stub.host, stub.port, ServerTrustStore.fingerprint(stub.certificate!!))
            // A successful HTTPS connection with a pinned certificate records https as the
            // protocol for this host and port.
            assertEquals(true, client(stub).test().success)

            stub.restart(tls = false)
            // With https remembered, a server that now answers only plain HTTP is not used
            // silently: the client fails with INSECURE_FALLBACK and reports no certificate issue.
            assertEquals(Outcome(false, CertificateIssue.NONE, ConnectionFailure.INSECURE_FALLBACK), client(stub).test())
            // What the login screen does when the user accepts.
            ServerTrustStore(context).setProtocol(stub.host, stub.port, "http")
            assertEquals(true, client(stub).test().success)
        }
    }

    @Test
    fun basicAndBearerCredentialsAreSentAndAWrongOneFailsAsAuthentication() {
        StubServer(basicAuth = "ann" to "hunter2").start().use { stub ->
            assertEquals(true, client(stub, AuthCredentials.Basic("ann", "hunter2")).test().success)
            // A wrong password and a missing bearer token both count as AUTHENTICATION failures,
            // not network ones.
            assertEquals(ConnectionFailure.AUTHENTICATION, client(stub, AuthCredentials.Basic("ann", "wrong")).test().failure)
        }
        StubServer(bearerToken = "tok-9").start().use { stub ->
            assertEquals(true, client(stub, AuthCredentials.Bearer("tok-9")).test().success)
            assertEquals(ConnectionFailure.AUTHENTICATION, client(stub, AuthCredentials.None).test().failure)
        }
    }
}
