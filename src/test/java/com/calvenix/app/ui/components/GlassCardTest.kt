/*
 * Puts a Button with a click counter inside GlassCard and clicks it through ComposeDriver,
 * checking that the content is drawn and that the card lets the tap through to it.
 */
package com.calvenix.app.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calvenix.testing.ComposeDriver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlassCardTest {

    @Test
    fun cardShowsItsContentAndPassesClicksThrough() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The counter lives in Compose state, so a click that reaches the Button recomposes
            // the label from 0 to 1.
            var clicks by remember { mutableIntStateOf(0) }
            GlassCard { Button(onClick = { clicks++ }) { Text("Clicked $clicks") } }
        }
        val screen = ComposeDriver(activity)
        screen.click("Clicked 0")
        assertTrue(screen.texts().toString(), screen.hasText("Clicked 1"))
    }
}
