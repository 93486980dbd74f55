package com.calvenix.testing

import android.os.Looper
import com.calvenix.app.SessionManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Registers a fresh account on the server stand-in through the app's client and keeps it as the
 * app does after sign-up: saved in the secure store under [pin] and made the active session.
 */
fun registerTestAccount(password: String = "pw-1", pin: String = "1234"): AccountData {
    val name = "u" + System.nanoTime()
    val phrase = "alpha bravo charlie delta echo foxtrot"
    val full = MessageCrypto.computeFullHash(phrase)
    val reg = runBlocking {
        CalvenixApiClient().registerUser(name, password, "ch-$name", "normal", null, password, phrase,
            full.take(64), MessageCrypto.computeVerifyEncryptHash(phrase), "Mobile", "dev-$name", "Robolectric", "15")
    }.getOrThrow()
    val account = AccountData(name, password, phrase, reg.tokenuuid, reg.profileid)
    val storage = SecureStorageManager(RuntimeEnvironment.getApplication())
    storage.clearAllAccounts()
    storage.saveAccount(pin, account)
    storage.setLastLoggedInProfileId(reg.profileid ?: 0)
    SessionManager.setActiveAccount(account)
    return account
}

/**
 * Makes two accounts on the server stand-in contacts: the invitee accepts an invite of the
 * inviter's. Returns the room they share.
 */
fun makeContacts(inviterToken: String?, inviterPid: Int?, inviteeToken: String?): String = runBlocking {
    val client = CalvenixApiClient()
    val code = client.createInvite(inviterToken, "7", pid = inviterPid).getOrThrow().invite!!.code
    val accepted = client.activateInvite(inviteeToken, code).getOrThrow()
    org.junit.Assert.assertTrue(accepted.success)
    accepted.contact!!.room
}

/** Runs the main looper (and lets IO work finish) until [done] holds or ten seconds pass. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) // frames and animations move on
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/**
 * Runs the main looper for half a second in real time, so that the last work of a closed screen lands
 * before Robolectric clears the looper: a Compose dispatch cleared there would stall the next test's screen.
 */
fun settle() {
    val end = System.currentTimeMillis() + 500
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

/**
 * Runs the main looper, its delayed work included, until [done] holds, or fails with what is on screen
 * after [seconds]. Server and broker calls run on IO threads in real time: an MQTT connect may wait out
 * an earlier reconnect (10 s).
 */
fun ComposeDriver.awaitUntil(what: String, seconds: Long = 40, done: ComposeDriver.() -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(50)
    }
    error("$what never came; on screen: ${texts()}")
}

/** Lets a few frames pass, so that a change of state is recomposed. */
fun frames() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** Clicks [text] once it shows, then lets the screen recompose. */
fun ComposeDriver.tap(text: String) {
    idleUntil { hasText(text) }
    click(text)
    frames()
}

/** Types into the [index]th field, then lets the screen recompose. */
fun ComposeDriver.enter(value: String, index: Int = 0) {
    idleUntil { nodes().count { androidx.compose.ui.semantics.SemanticsActions.SetText in it.config } > index }
    type(value, index)
    frames()
}
