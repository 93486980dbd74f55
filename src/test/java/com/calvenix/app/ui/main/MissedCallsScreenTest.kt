/*
 * Checks that MissedCallsScreen lists the missed calls MissedCallStore holds for the last
 * signed-in profile, with names taken from ContactNameCache. It also checks that deleting one
 * removes it from both the screen and the store. The store is cleared first, so only the two calls
 * recorded here exist.
 */
package com.calvenix.app.ui.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.service.ContactNameCache
import com.calvenix.app.service.MissedCallStore
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.testing.ComposeDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MissedCallsScreenTest {

    @Test
    fun missedCallsAreListedAndOneCanBeDeleted() {
        val app = RuntimeEnvironment.getApplication()
        // Profile 7 is the one the screen reads; the records below use it too.
        SecureStorageManager(app).setLastLoggedInProfileId(7)
        MissedCallStore.clearAll(app, 7)
        // Rooms a and b show as Alice and Bob.
        ContactNameCache.putServerName("room-a", "Alice")
        ContactNameCache.putServerName("room-b", "Bob")
        MissedCallStore.record(app, 7, 11, "room-a", 3, MissedCallStore.Reason.NO_ANSWER, false)
        // Bob's call 12 is recorded after Alice's call 11.
        MissedCallStore.record(app, 7, 12, "room-b", 4, MissedCallStore.Reason.DECLINED, true)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MissedCallsScreen(onBack = {}) }
        val screen = ComposeDriver(activity)
        assertTrue(screen.texts().toString(), screen.hasText("Alice") && screen.hasText("No answer"))
        assertTrue(screen.texts().toString(), screen.hasText("Bob") && screen.hasText("Declined"))

        // Newest first, so the last delete button belongs to Alice's older call.
        screen.click("Delete")
        assertFalse(screen.texts().toString(), screen.hasText("Alice"))
        assertTrue(screen.hasText("Bob"))
        // Only call 12 remains in the store.
        assertEquals(listOf(12), MissedCallStore.list(app, 7).map { it.callId })
    }
}
