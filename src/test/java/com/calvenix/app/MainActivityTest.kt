package com.calvenix.app

import android.provider.Settings
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.testing.ComposeDriver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartWithNoAccountEndsOnWelcomeAndOpensRegistration() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        SecureStorageManager(app).clearAllAccounts()
        val screen = ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        repeat(10) { Thread.sleep(300); screen.idle() }
        assertTrue(screen.texts().toString(), screen.hasText("Log in") && screen.hasText("Create an account"))

        screen.click("Create an account")
        repeat(3) { Thread.sleep(200); screen.idle() }
        assertTrue(screen.texts().toString(), !screen.hasText("Create an account"))
    }
}
