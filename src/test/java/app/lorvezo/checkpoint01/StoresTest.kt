/*
 * Robolectric tests of the on-device stores, with AndroidKeyStoreStandIn installed before each
 * test so AndroidCredentialVault can make its keys. Each store sits in its own SharedPreferences
 * file, which the tests read or overwrite directly to check what reaches storage and how damaged
 * values are handled. New store objects built over the same context show that values persist
 * beyond one instance.
 */
package app.lorvezo.checkpoint01

import android.content.Context
import android.util.Base64
import app.lorvezo.checkpoint01.account.RegistrationAttempt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn

/** What the app keeps on the device: the encrypted vault, the last club, the sign-up attempt, the notice flag. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val actor = "a1b2c3d4-0000-4000-8000-000000000001"
    private val club = "c1b00000-0000-4000-8000-000000000001"
    private val key1 = "00000000-0000-4000-8000-000000000001"
    private val key2 = "00000000-0000-4000-8000-000000000002"

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun vaultKeepsEachSlotSealed() {
        // Each slot lives in the prefs file lorvezo_secure_<slot> under the key "ciphertext".
        val session = AndroidCredentialVault(context, "test-session")
        val other = AndroidCredentialVault(context, "test-other")
        assertNull(session.read())
        session.write("{\"access_token\":\"a\"}")
        other.write("other")
        assertEquals("{\"access_token\":\"a\"}", AndroidCredentialVault(context, "test-session").read())
        val stored = prefs("lorvezo_secure_test-session").getString("ciphertext", null)!!
        assertFalse(stored.contains("access_token"))
        session.write("{\"access_token\":\"a\"}")
        // The same plaintext written twice gives different ciphertext.
        assertNotEquals("each write takes a fresh IV", stored, prefs("lorvezo_secure_test-session").getString("ciphertext", null))

        // Ciphertext moved into another slot, altered, or cut short does not read.
        fun put(slot: String, value: String) = prefs("lorvezo_secure_$slot").edit().putString("ciphertext", value).commit()
        // One slot's ciphertext copied into another slot does not read there.
        put("test-other", stored)
        assertThrows(Exception::class.java) { other.read() }
        // Adding 1 to the last byte alters the ciphertext, and the read throws.
        val bytes = Base64.decode(stored, Base64.NO_WRAP).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        put("test-session", Base64.encodeToString(bytes, Base64.NO_WRAP))
        assertThrows(Exception::class.java) { session.read() }
        // Cut to 28 bytes, the value fails with IllegalArgumentException rather than another
        // exception type.
        put("test-session", Base64.encodeToString(bytes.copyOf(28), Base64.NO_WRAP))
        assertThrows(IllegalArgumentException::class.java) { session.read() }
        // A plaintext of 65,537 characters is refused on write.
        assertThrows(IllegalArgumentException::class.java) { session.write("x".repeat(65_537)) }

        // Clearing drops the key too, so a leftover ciphertext can no longer be opened.
        put("test-session", stored)
        session.clear()
        assertNull(session.read())
        put("test-session", stored)
        assertThrows(IllegalStateException::class.java) { session.read() }
        // After a clear, a new write works and reads back.
        session.clear()
        session.write("again")
        assertEquals("again", session.read())
    }

    @Test
    fun clubSelectionIsPerActorAndIdShaped() {
        // Selections live in prefs lorvezo_last_authorized_club, one key selected_club_<actor> per
        // actor.
        val store = AndroidClubSelectionStore(context)
        val otherActor = "a1b2c3d4-0000-4000-8000-000000000002"
        assertNull(store.read(actor))
        store.write(actor, club)
        assertEquals(club, AndroidClubSelectionStore(context).read(actor))
        assertNull(store.read(otherActor))
        store.clear(actor)
        assertNull(store.read(actor))

        // Ids must be lowercase hyphenated UUIDs; uppercase, unhyphenated, empty and path-like
        // values throw on read and on both write arguments.
        for (bad in listOf("A1B2C3D4-0000-4000-8000-000000000001", "a1b2c3d40000400080000000000000001", "", "../x")) {
            assertThrows(bad, IllegalArgumentException::class.java) { store.read(bad) }
            assertThrows(bad, IllegalArgumentException::class.java) { store.write(bad, club) }
            assertThrows(bad, IllegalArgumentException::class.java) { store.write(actor, bad) }
        }
        assertNull(store.read(actor))
        // A malformed stored club reads as null instead of throwing.
        prefs("lorvezo_last_authorized_club").edit().putString("selected_club_$actor", "not-a-club").commit()
        assertNull(store.read(actor))
    }

    @Test
    fun registrationAttemptKeepsItsKeyUntilConfirmed() {
        val store = AndroidRegistrationAttemptStore(context)
        val never: () -> String = { error("no new key expected") }
        assertNull(store.read())
        // An uppercase key from the generator is refused and nothing is stored.
        assertThrows(IllegalArgumentException::class.java) { store.getOrCreate { "ABCDEF00-0000-4000-8000-000000000001" } }
        assertNull(store.read())

        assertEquals(key1, store.getOrCreate { key1 }.key)
        // While an unconfirmed attempt exists, getOrCreate and beginHumanAttempt both reuse its
        // key and never call the generator.
        assertEquals(key1, store.getOrCreate(never).key)
        assertEquals(key1, store.beginHumanAttempt(never).key)
        assertFalse(AndroidRegistrationAttemptStore(context).read()!!.confirmed)
        // A different key cannot overwrite a pending attempt.
        assertThrows(IllegalArgumentException::class.java) { store.write(RegistrationAttempt(key2, false)) }

        store.write(RegistrationAttempt(key1, true))
        assertTrue(store.read()!!.confirmed)
        // A confirmed attempt cannot be set back to unconfirmed.
        assertThrows(IllegalArgumentException::class.java) { store.write(RegistrationAttempt(key1, false)) }
        // Only a new human attempt replaces a confirmed one.
        assertEquals(key1, store.getOrCreate(never).key)
        // beginHumanAttempt replaces the confirmed attempt with a new, unconfirmed one keyed key2.
        val next = store.beginHumanAttempt { key2 }
        assertEquals(key2, next.key)
        assertFalse(store.read()!!.confirmed)

        // A stored value that is not a valid key followed by exactly one accepted state makes read
        // throw instead of returning null.
        for (corrupt in listOf("$key1:DONE", key1, "$key1:PENDING:x", "not-a-key:PENDING")) {
            prefs("lorvezo_registration_attempt").edit().putString("attempt", corrupt).commit()
            assertThrows(corrupt, IllegalArgumentException::class.java) { store.read() }
        }
    }

    @Test
    fun noticeIsRememberedOnceShown() {
        // A fresh store over the same context sees the flag after markDisplayed, so the flag
        // persists in storage.
        assertFalse(AndroidNoticeDisplayStore(context).hasBeenDisplayed())
        AndroidNoticeDisplayStore(context).markDisplayed()
        assertTrue(AndroidNoticeDisplayStore(context).hasBeenDisplayed())
    }
}
