/*
 * Checks CalvenixLocaleManager's translations, its fallback to English, the persistence of the
 * chosen language and its effect on Compose text. The manager is a single object for the whole
 * process, so each test resets its private fields by reflection before it starts. The persistence
 * test repeats that reset mid-test, then calls init, to act like an app restart.
 */
package com.calvenix.app.ui.locales

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import com.calvenix.testing.ComposeDriver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalvenixLocaleManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** The manager is a process-wide object: forget the last test's init, as a fresh process would. */
    @Before
    fun freshProcess() {
        // Both fields are static on the object, so the reflected set takes null as its receiver;
        // they are put back to false and null.
        val cls = CalvenixLocaleManager::class.java
        cls.getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
        cls.getDeclaredField("sharedPrefs").apply { isAccessible = true }.set(null, null)
        // English again, so a language chosen in an earlier test does not carry into this one.
        CalvenixLocaleManager.setLanguage("en")
    }

    @Test
    fun greekAndRussianTranslateKnownKeysAndFallBackToEnglishOtherwise() {
        CalvenixLocaleManager.setLanguage("gr", context)
        assertEquals("Καλώς ήρθατε ξανά", CalvenixLocaleManager.getZString(context, "[LOG_TITLE]", "Welcome back"))
        assertEquals("Γενικό σφάλμα: %s", CalvenixLocaleManager.getZString(context, "[LOG_ERR_GENERAL]", "General error: %s"))
        // A key with no entry in the chosen language returns the fallback text unchanged.
        assertEquals("Not a key", CalvenixLocaleManager.getZString(context, "NO_SUCH_KEY", "Not a key"))

        CalvenixLocaleManager.setLanguage("ru", context)
        assertEquals("Настройки", CalvenixLocaleManager.getZString(context, "sec_back", "Settings"))

        CalvenixLocaleManager.setLanguage("de", context)
        // German is not among the available languages here: the current language reads en
        // afterwards, and keys come back as the English fallback.
        assertEquals("en", CalvenixLocaleManager.currentLanguage.value)
        assertEquals("Settings", CalvenixLocaleManager.getZString(context, "sec_back", "Settings"))
    }

    @Test
    fun greekAndRussianFilesHoldTheSameKeys() {
        fun keys(lang: String) =
            JSONObject(context.assets.open("locales/$lang.json").reader().readText()).keys().asSequence().toSet()
        // Compares key sets only, so a key present in one file and missing from the other fails
        // the test; the values are not compared.
        assertEquals(keys("gr"), keys("ru"))
    }

    @Test
    fun chosenLanguageSurvivesARestart() {
        CalvenixLocaleManager.confirmLanguage("gr", context) // the first-launch language prompt
        // Resets the object as a restart would, so init has to find the language in storage rather
        // than in memory.
        freshProcess()
        CalvenixLocaleManager.init(context)
        assertEquals("gr", CalvenixLocaleManager.currentLanguage.value)

        CalvenixLocaleManager.setLanguage("ru", context) // Settings or a screen's language menu
        freshProcess()
        CalvenixLocaleManager.init(context)
        assertEquals("ru", CalvenixLocaleManager.currentLanguage.value)
    }

    @Test
    fun composeTextShowsTheChosenLanguageAndFollowsASwitch() {
        CalvenixLocaleManager.setLanguage("gr", context)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Text(CalvenixLocaleManager.zString("[HOW_INVITES_TITLE]", "How invites work")) }
        val screen = ComposeDriver(activity)
        assertTrue(screen.texts().toString(), screen.hasText("Πώς λειτουργούν οι προσκλήσεις"))

        CalvenixLocaleManager.setLanguage("ru", context)
        // No new activity is built: the text already on screen switches as soon as the language
        // changes.
        assertTrue(screen.texts().toString(), screen.hasText("Как работают приглашения"))
        // Drop the composition: left alive, it would react to the next test's setLanguage with
        // main-looper work that the test's end discards, and later screens would stop recomposing.
        activity.setContent {}
        screen.idle()
    }
}
