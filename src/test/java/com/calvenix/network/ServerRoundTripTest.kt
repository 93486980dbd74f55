/*
 * Runs the app's client against a running server in four steps. Two fresh accounts are registered
 * and signed in; a wrong password and a second sign-up under a taken name must not succeed. One
 * account creates an invite and the other activates it, after which each account lists exactly one
 * contact and both contacts share a room. A message sent into that room by the invitee is then the
 * only message the inviter reads there.
 */
package com.calvenix.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's client against the started server stand-in (stubs/server, calvenix.api.url). */
@RunWith(RobolectricTestRunner::class)
class ServerRoundTripTest {

    private val client = CalvenixApiClient()

    /**
     * The helper registers, checks that a wrong password does not log in, and returns the answer
     * from the correct login.
     */
    private fun account(name: String): CalvenixAuthResponse = runBlocking {
        assertTrue(client.registerUser(name, "pw-$name", "hash-$name", "user").getOrThrow().success)
        // Comparing with true treats both a failed call and success=false as a refused login.
        assertFalse(client.loginUser(name, "wrong").getOrNull()?.success == true)
        client.loginUser(name, "pw-$name").getOrThrow().also { assertTrue(it.success) }
    }

    @Test
    fun inviteActivatedByASecondAccountGivesBothARoomForMessages() = runBlocking {
        // The suffix keeps names unique across runs, since a taken name must fail: for example,
        // 123456789 ns gives 456789.
        val stamp = System.nanoTime() % 1_000_000
        val anna = account("anna$stamp")
        val ben = account("ben$stamp")
        assertFalse(client.registerUser("anna$stamp", "x", "y", "user").getOrNull()?.success == true)

        // maxUsers = 1 lets exactly one other account activate this invite.
        val invite = client.createInvite(anna.tokenuuid, "7", maxUsers = 1, pid = anna.profileid).getOrThrow().invite!!
        assertTrue(client.activateInvite(ben.tokenuuid, invite.code).getOrThrow().success)

        val room = client.getContacts(ben.tokenuuid, 20).getOrThrow().contacts.single().room
        assertEquals(room, client.getContacts(anna.tokenuuid, 20).getOrThrow().contacts.single().room)
        client.sendMessage(ben.tokenuuid!!, room, "zke1:hello").getOrThrow()
        assertEquals(listOf("zke1:hello"), client.getMessages(anna.tokenuuid!!, room).getOrThrow().messages.map { it.body })
    }
}
