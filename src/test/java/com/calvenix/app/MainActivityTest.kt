package com.calvenix.app

import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.awaitUntil
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start from MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = SecureStorageManager(app)

    @Before
    fun noAccountOnTheDevice() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // commit empties the encrypted store before MainActivity reads it, so no account exists at
        // start.
        storage.getSharedPreferences().edit().clear().commit()
        SessionManager.setActiveAccount(null)
        InactivityTracker.reset()
    }

    /** The server stand-in's geo table: the country it answers for this machine's address. */
    private fun geoCountry(country: String? = null): String {
        val url = URL(System.getProperty("calvenix.geo.url") + "/api/geo")
        if (country != null) (url.openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(JSONObject().put("ip", "127.0.0.1").put("country", country).toString().toByteArray()) }
            check(responseCode == 200)
        }
        return JSONObject(url.readText()).optString("country")
    }

    @Test
    fun firstStartShowsTheSplashThenTheLanguagePromptThenWelcome() {
        // The first activity of a test process takes seconds to start, longer than the splash
        // lasts: start one before, and let its language look-up end.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s, advancing the main looper 100 ms at a time so the look-up's posted
        // work can run.
        while (CalvenixLocaleManager.isDetectingLanguage.value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // A first launch: the language manager of a fresh process, no language chosen yet.
        CalvenixLocaleManager::class.java.run {
            // Resets private static fields by reflection. If either field is renamed, this test
            // fails with NoSuchFieldException.
            getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
            getDeclaredField("sharedPrefs").apply { isAccessible = true }.set(null, null)
        }
        app.getSharedPreferences("calvenix_prefs", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        val before = geoCountry()
        // With the country set to GR, the prompt must offer "Ελληνικά", and accepting it must set
        // the language code "gr".
        geoCountry("GR")
        val screen = try {
            SessionManager.retryStartupCheck(app)
            ComposeDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply {
                // The first frame, before the start check and the look-up have answered.
                assertTrue(texts(settle = false).toString(), texts(settle = false).contains("SECURE LINE"))
                awaitUntil("the language prompt", 20) { hasText("Is this language right?") }
            }
        } finally {
            // Restores the country in finally, so a failing assert does not leave GR for other
            // tests.
            geoCountry(before)
        }
        assertTrue(screen.hasText("Ελληνικά"))
        screen.click("LOOKS GOOD")
        screen.awaitUntil("welcome", 20) { !hasText("Is this language right?") }
        assertEquals("gr", CalvenixLocaleManager.currentLanguage.value)
        val logIn = CalvenixLocaleManager.getZString(app, "[LOG_BTN]", "Log in")
        // The log-in label must differ from the English fallback and appear on screen, which shows
        // the welcome screen switched language.
        assertTrue(screen.texts().toString(), logIn != "Log in" && screen.hasText(logIn))
    }

    @Test
    fun screenshotsAreBlockedWhileTheProfileAsksForIt() {
        storage.setLastLoggedInProfileId(7)
        val prefs = storage.getSharedPreferences()
        // The key ends in 7, the profile id stored as last logged in on the line above.
        prefs.edit().putBoolean("protector_screen_capture_protection_7", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // In Kotlin the infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit
        // is set.
        fun secure() = controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertTrue(secure())

        prefs.edit().putBoolean("protector_screen_capture_protection_7", false).commit()
        // Pause and resume make the activity read the setting again, so turning it off must clear
        // the flag.
        controller.pause().resume()
        assertFalse(secure())
    }
}
