/*
 * Shows an in-app banner over a host screen, taps it, and checks the effects on shared objects:
 * NotificationNavigator records the banner's room, InAppBanner drops the banner, and its text
 * leaves the screen.
 */
package com.calvenix.app.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvenix.app.service.InAppBanner
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.testing.ComposeDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppBannerHostTest {

    @Test
    fun tappingTheBannerAsksTheHubToOpenThatChat() {
        // NotificationNavigator is shared across tests, so its pending room is cleared before the
        // tap sets it.
        NotificationNavigator.clear()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InAppBannerHost() }
        InAppBanner.show("Alice", "New message", "room-a", 7)
        val screen = ComposeDriver(activity)

        screen.click("Alice")

        assertEquals("room-a", NotificationNavigator.pendingRoom)
        assertNull(InAppBanner.current)
        assertFalse(screen.texts().toString(), screen.hasText("Alice"))
    }
}
