/*
 * Tests RegisterViewModel's first step against a local TestHttpServer, primed with one canned
 * reply per test. The API address is read from the calvenix.api.url system property. Each test
 * points that property at this server and restores the earlier value afterwards. Replies arrive
 * off the main thread, so awaitUntil pumps the main looper between checks.
 */
package com.calvenix.app.ui.signing

import android.os.Looper
import com.calvenix.app.ui.signing.register.RegisterStep
import com.calvenix.app.ui.signing.register.RegisterViewModel
import com.calvenix.testing.TestHttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterViewModelTest {

    private val server = TestHttpServer()
    // The server stand-in's address, which the tests that run after these in the same JVM need back.
    private val standIn = System.getProperty("calvenix.api.url")

    @Before
    fun pointAtServer() = System.setProperty("calvenix.api.url", server.url).let { }

    @After
    fun stop() {
        if (standIn == null) System.clearProperty("calvenix.api.url") else System.setProperty("calvenix.api.url", standIn)
        server.close()
    }

    /** The availability check answers on an IO thread; the main looper runs what follows. */
    private fun awaitUntil(done: () -> Boolean) {
        // At most 200 rounds of about 10 ms; it returns without failing, so the assertions that
        // follow report a timeout.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun firstNextAfterAnEditWaitsForTheNicknameCheck() {
        server.answer(200, """{"available":true}""")
        val vm = RegisterViewModel(RuntimeEnvironment.getApplication())
        // Mixed case on purpose: the check request below asks for "nova.star" in lower case.
        vm.setUsername("Nova.Star")
        vm.setPassword("secret")
        vm.nextStep()
        // Next alone must move on once the check answers, with no separate availability tap.
        awaitUntil { vm.currentStep.value == RegisterStep.CRYPTO_PHRASE }
        assertEquals(RegisterStep.CRYPTO_PHRASE, vm.currentStep.value)
        assertTrue(server.last().path.endsWith("/calvenix-users/check?username=nova.star"))
    }

    @Test
    fun takenNicknameIsRefused() {
        server.answer(200, """{"available":false}""")
        val vm = RegisterViewModel(RuntimeEnvironment.getApplication())
        vm.setUsername("taken")
        vm.setPassword("secret")
        vm.nextStep()
        awaitUntil { vm.isNicknameAvailable.value == false && vm.errorMessage.value == "Please check nickname availability" }
        assertEquals(false, vm.isNicknameAvailable.value)
        assertEquals("Please check nickname availability", vm.errorMessage.value)
        // A refused name keeps the model on the first step.
        assertEquals(RegisterStep.NICKNAME_PASSWORD, vm.currentStep.value)
    }
}
