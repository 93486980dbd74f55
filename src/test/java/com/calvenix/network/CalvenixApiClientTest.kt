/*
 * Runs CalvenixApiClient against the local TestHttpServer. For each call a test queues the answer
 * first, makes the call, then checks the recorded request: method, path, JSON fields and the
 * Bearer header. Answers are handed out in the order they were queued, one per request. Failed
 * calls come back as a failed Result whose message comes from the body's error_desc or from a
 * fixed text built from the status code. The system properties for the API and storage hosts are
 * pointed at the server before each test and restored after it.
 */
package com.calvenix.network

import com.calvenix.testing.TestHttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalvenixApiClientTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server on its own port.
     */
    private val server = TestHttpServer()
    private lateinit var client: CalvenixApiClient
    // The settings that pom.xml gives every test (the server stand-in), put back after each test.
    private val saved = listOf("calvenix.api.url", "calvenix.storage.url").associateWith { System.getProperty(it) }

    @Before
    fun pointAtServer() {
        // Both hosts are set before the client is constructed, and a new client is made for every
        // test.
        System.setProperty("calvenix.api.url", server.url)
        System.setProperty("calvenix.storage.url", server.url)
        client = CalvenixApiClient()
    }

    @After
    fun stop() {
        // A property that was unset before the test is cleared again rather than left empty.
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        server.close()
    }

    @Test
    fun accountCallsSendTheirFieldsAndReadTheAnswer() = runBlocking {
        // The unknown field "extra" must not stop the answer from being read.
        server.answer(201, """{"success":true,"tokenuuid":"t-1","profileid":7,"protector_deactivate_url":false,"extra":1}""")
        val reg = client.registerUser(
            username = "ann", password = "pw", contactHash = "ch", profileType = "normal", deviceToken = null,
            devicePassword = "pw", cryptoPhrase = "alpha", cryptoPhraseHash512 = "h1", cryptoPhraseEncryptHash512 = "h2",
            source = "Mobile", deviceUid = "dev", deviceModel = "Pixel", osVersion = "14"
        ).getOrThrow()
        assertEquals("POST /calvenix-users", server.last().let { "${it.method} ${it.path}" })
        val body = server.last().json
        // "pw" was passed as both password and devicePassword, and it arrives as password_hash.
        assertEquals("pw", body.getString("password_hash"))
        // The profileType argument goes out as verification_mode.
        assertEquals("normal", body.getString("verification_mode"))
        assertEquals("h1", body.getString("cryptophrase_half_hash"))
        // The null device token leaves the fcm_token key out of the body entirely.
        assertFalse(body.has("fcm_token"))
        assertEquals("t-1", reg.tokenuuid)
        assertEquals(7, reg.profileid)
        assertFalse(reg.protector_deactivate_url)

        server.answer(401, "{}")
        // A 401 answer becomes a failed Result with a fixed error tag as its message.
        assertEquals("[LOG_ERR_WRONG_PW]", client.loginUser("ann", "bad", "Mobile", "dev", "Pixel", "14", null).exceptionOrNull()?.message)

        // The body mixes a String and an Int.
        server.answer(200, """{"success":true}""")
        assertTrue(client.triggerPanicDestroy("t-1", 7).getOrThrow())
        assertEquals(7, server.last().json.getInt("profileid"))

        server.answer(403, """{"success":false,"error_desc":"Wrong password"}""")
        // On a 403 the message of the failure is the body's error_desc.
        assertEquals("Wrong password", client.deleteAccount("t-1", "bad").exceptionOrNull()?.message)
    }

    @Test
    fun registrationSendsNeitherThePlainPasswordNorThePhrase() = runBlocking {
        server.answer(201, """{"success":true,"tokenuuid":"t-1","profileid":7}""")
        // The plain password and phrase are passed in here, and the asserts check that neither
        // reaches the body under a plain key.
        client.registerUser("ann", "pw", "ch", "normal", devicePassword = "pw", cryptoPhrase = "alpha beta").getOrThrow()
        val body = server.last().json
        assertFalse(body.has("password_plain"))
        assertFalse(body.has("secret_phrase_plain"))
    }

    @Test
    fun invitesAreCreatedUpdatedListedAndActivated() = runBlocking {
        server.answer(201, """{"success":true,"invite":{"id":5,"createDateTime":"2026-01-01","expireAfterNum":"7","maxUsers":-1,"currentActivateUsers":0,"code":"ABC","status":"Waiting"}}""")
        // expiresDays travels as the string "7", and maxUsers -1 is sent as it is.
        val created = client.createInvite(tokenuuid = "tok", expiresDays = "7", maxUsers = -1, pid = 3, avatarIndex = 2).getOrThrow()
        val sent = server.last()
        // The server lowercases header names, so the header is looked up as "authorization".
        assertEquals("Bearer tok", sent.headers["authorization"])
        assertEquals(-1, sent.json.getInt("max_users"))
        assertEquals("7", sent.json.getString("expire_after_num"))
        assertEquals(3, sent.json.getInt("profile_id"))
        assertEquals("ABC", created.invite?.code)
        // A field missing from the answer's invite reads as null.
        assertNull(created.invite?.ip)

        server.answer(200, """{"success":true}""")
        // Only the fields given are sent, so no expire_after_num key appears in the update.
        assertTrue(client.updateInvite("tok", 5, status = "Deleted").getOrThrow().success)
        assertEquals("PUT", server.last().method)
        assertEquals(5, server.last().json.getInt("id"))
        assertEquals("Deleted", server.last().json.getString("status"))
        assertFalse(server.last().json.has("expire_after_num"))

        server.answer(500, "oops")
        // A 500 whose body is not JSON still yields a message built from the code, and the list
        // request carries limit=50 by default.
        assertEquals("Fetch invites error: Code 500", client.getInvites("tok", 3).exceptionOrNull()?.message)
        assertEquals("/invites?profile_id=3&limit=50", server.last().path)

        // A refused activation still hands back its error code.
        server.answer(409, """{"success":false,"error_code":"ERR_ALREADY_CONTACTS"}""")
        val act = client.activateInvite("tok", "ABC").getOrThrow()
        assertFalse(act.success)
        assertEquals("ERR_ALREADY_CONTACTS", act.error_code)
        assertEquals("ABC", server.last().json.getString("code"))
    }

    @Test
    fun contactsArePagedAndUpdated() = runBlocking {
        // lastReadMessageId is a JSON null and must come back as null.
        server.answer(200, """{"contacts":[{"id":1,"profileId":3,"toProfileId":4,"room":"r1","masterKey":"mk","displayName":"Bob","lastReadMessageId":null}],"hasMore":true,"total":9}""")
        val page = client.getContacts("tok", limit = 100).getOrThrow()
        // Without an offset argument the request still carries offset=0.
        assertEquals("GET /contacts?limit=100&offset=0", server.last().let { "${it.method} ${it.path}" })
        assertEquals("Bearer tok", server.last().headers["authorization"])
        assertEquals("r1", page.contacts.single().room)
        assertEquals(4, page.contacts.single().toProfileId)
        assertNull(page.contacts.single().lastReadMessageId)
        assertTrue(page.hasMore)

        server.answer(200, """{"success":true}""")
        // A null auto-delete goes out as a JSON null, unlike the omitted fcm_token above.
        client.updateAutoDelete("tok", 1, null).getOrThrow()
        assertEquals("PUT /contacts", server.last().let { "${it.method} ${it.path}" })
        assertTrue(server.last().json.isNull("auto_delete_seconds"))

        server.answer(403, """{"error_desc":"Forbidden"}""")
        assertEquals("Forbidden", client.getContacts("tok", limit = 100).exceptionOrNull()?.message)
    }

    @Test
    fun messagesAreSentWithTheirReplyAndReadBack() = runBlocking {
        server.answer(201, """{"success":true,"message":{"id":42,"room":"r1","body":"zke1:x","replyToId":41}}""")
        // Without a type the message is sent as "text", and the reply id goes out as reply_to_id.
        val sent = client.sendMessage("tok", "r1", "zke1:x", replyId = 41L).getOrThrow()
        val body = server.last().json
        assertEquals("text", body.getString("message_type"))
        assertEquals(41L, body.getLong("reply_to_id"))
        assertEquals(42L, sent.message?.id)

        server.answer(200, """{"messages":[{"id":42,"room":"r1","extraData":null}],"readStatus":{"4":42}}""")
        // The space in the room name is encoded as "+" in the query.
        val page = client.getMessages("tok", "r 1").getOrThrow()
        assertEquals("/messages?room=r+1&limit=50", server.last().path)
        assertNull(page.messages.single().extraData)
        // readStatus keys stay strings, and their values are read as Long.
        assertEquals(mapOf("4" to 42L), page.readStatus)

        server.answer(500, """{"success":false,"error_desc":"db down"}""")
        // A JSON error body on a 500 gives its error_desc as the message.
        assertEquals("db down", client.clearChat("tok", "r1", "all").exceptionOrNull()?.message)
    }

    @Test
    fun encryptedFilesGoUpAndComeBack() = runBlocking {
        // The bytes are the index times 7, truncated: for example, index 40 gives 280, stored as
        // 24.
        val bytes = ByteArray(20000) { (it * 7).toByte() }
        server.answer(200, """{"url":"f-1"}""")
        assertEquals("f-1", client.uploadEncryptedFile("tok", bytes, "a b.bin").getOrThrow())
        // The file name goes into the query, encoded to "a+b.bin", and the body carries the raw
        // bytes unchanged.
        assertEquals("POST /files?name=a+b.bin", server.last().let { "${it.method} ${it.path}" })
        assertArrayEquals(bytes, server.last().body)

        server.answer(200, bytes)
        assertArrayEquals(bytes, client.downloadEncryptedFile("tok", "f-1").getOrThrow())
        assertEquals("/files/f-1", server.last().path)
        assertEquals("Bearer tok", server.last().headers["authorization"])

        // "/api/" paths go to the storage host.
        server.answer(404, "")
        // A 404 with an empty body fails with a message built from the code, and the path is sent
        // as it was given.
        assertEquals("Download failed: 404", client.downloadEncryptedFile("tok", "/api/f/2").exceptionOrNull()?.message)
        assertEquals("/api/f/2", server.last().path)
    }
}
