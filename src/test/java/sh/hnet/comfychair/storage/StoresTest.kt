/*
 * Checks that ServerStorage, CredentialStorage and AppSettings persist, by reading back through
 * new instances on the same context, whose shared preferences outlive any one object. Robolectric
 * gives each test a new application, so every test starts with empty preferences.
 * AndroidKeyStoreStandIn.install runs before each test so that credential sealing has a keystore
 * on the JVM.
 */
package sh.hnet.comfychair.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.testing.AndroidKeyStoreStandIn

/** The server, credential and settings stores keep what they are given across new instances. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun serversAndTheSelectionSurviveANewInstance() {
        val storage = ServerStorage(context)
        val home = Server.create("Home", "192.168.1.5", 8188, AuthType.BASIC)
        val lab = Server.create("Lab", "lab.lan", 443)
        storage.addServer(home)
        storage.addServer(lab)
        // updateServer replaces the entry that has the same id, so lab keeps its place after home.
        storage.updateServer(lab.copy(port = 8443))
        storage.setSelectedServerId(lab.id)

        val reopened = ServerStorage(context)
        assertEquals(listOf(home, lab.copy(port = 8443)), reopened.getServers())
        assertEquals(lab.id, reopened.getSelectedServerId())
        // The name check trims and ignores case, and a server does not clash with its own name
        // when its id is passed as the one to exclude.
        assertTrue(reopened.isServerNameTaken(" home ", null))
        assertFalse(reopened.isServerNameTaken("Home", home.id))

        // Deleting the selected server also clears the selection.
        reopened.deleteServer(lab.id)
        assertEquals(listOf(home), ServerStorage(context).getServers())
        assertNull(ServerStorage(context).getSelectedServerId())
    }

    @Test
    fun credentialsAreStoredSealedAndOpenOnlyUnderTheirOwnName() {
        CredentialStorage(context).saveCredentials("s1", AuthCredentials.Basic("ann", "hunter2"))
        CredentialStorage(context).saveCredentials("s2", AuthCredentials.Bearer("tok-9"))

        val reopened = CredentialStorage(context)
        assertEquals(AuthCredentials.Basic("ann", "hunter2"), reopened.getCredentials("s1", AuthType.BASIC))
        assertEquals(AuthCredentials.Bearer("tok-9"), reopened.getCredentials("s2", AuthType.BEARER))
        val prefs = context.getSharedPreferences(CredentialStorage.PREFS_NAME, Context.MODE_PRIVATE)
        // No stored preference value contains the plain password, so it is kept only in sealed
        // form.
        assertFalse(prefs.all.values.any { it.toString().contains("hunter2") })

        // A sealed value copied to another server's name does not open there.
        prefs.edit().putString("s3.username", prefs.getString("s1.username", null))
            .putString("s3.password", prefs.getString("s1.password", null)).commit()
        // The copied values are bound to s1's names, so under s3 they fail to open and the
        // credentials come back as None, which counts as missing for BASIC.
        assertEquals(AuthCredentials.None, reopened.getCredentials("s3", AuthType.BASIC))
        assertTrue(reopened.isMissingCredentials("s3", AuthType.BASIC))

        reopened.deleteCredentials("s1")
        // A new instance no longer finds s1's entries after deleteCredentials.
        assertTrue(CredentialStorage(context).isMissingCredentials("s1", AuthType.BASIC))
    }

    @Test
    fun settingsPersistAndTheLegacyCacheFlagBecomesAStorageMode() {
        // hasAnyValue is false before any setting has been written.
        assertFalse(AppSettings.hasAnyValue(context))
        AppSettings.setOfflineMode(context, true)
        AppSettings.setEdgeRouterId(context, "bezier")
        assertTrue(AppSettings.isOfflineMode(context))
        assertEquals("bezier", AppSettings.getEdgeRouterId(context))
        // With no mode stored, the default is MEMORY_ONLY.
        assertEquals(MediaStorageMode.MEMORY_ONLY, AppSettings.getMediaStorageMode(context))

        // Maintenance turns a stored false legacy flag into DEVICE mode and removes the old key.
        AppSettings.prefs(context).edit().putBoolean(AppSettings.KEY_LEGACY_MEMORY_FIRST_CACHE, false).commit()
        PreferencesMaintenance.performMaintenance(context)
        assertEquals(MediaStorageMode.DEVICE, AppSettings.getMediaStorageMode(context))
        assertFalse(AppSettings.prefs(context).contains(AppSettings.KEY_LEGACY_MEMORY_FIRST_CACHE))

        // clearAll leaves no setting behind.
        AppSettings.clearAll(context)
        assertFalse(AppSettings.hasAnyValue(context))
    }
}
