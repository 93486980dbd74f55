/*
 * Serves HTTP on a free local port for client tests. Each request is recorded with lowercased
 * header names and its raw body, then answered with the oldest queued answer, or with 200 and "{}"
 * when the queue is empty. The recording, the queue and last() share one lock, because the handler
 * runs on the server's thread while the test thread queues and reads.
 */
package com.calvenix.testing

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/** A local HTTP server for client tests: records each request and plays back queued answers. */
class TestHttpServer : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
        /**
         * The body is parsed anew on each access and fails if it is not a JSON object.
         */
        val json get() = JSONObject(String(body))
    }

    val requests = mutableListOf<Request>()
    private val answers = ArrayDeque<Pair<Int, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val headers = ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
            val req = Request(ex.requestMethod, ex.requestURI.toString(), headers, ex.requestBody.readBytes())
            // Locks the same object as the @Synchronized methods.
            val (code, body) = synchronized(this@TestHttpServer) { requests.add(req); answers.removeFirstOrNull() ?: (200 to "{}".toByteArray()) }
            ex.responseHeaders.add("Content-Type", "application/json")
            // An empty body is sent with length -1, meaning no response body.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // The server starts on construction, so url and answers work at once.
        start()
    }
    /**
     * Port 0 let the system pick the port, and the URL is built from the port actually bound.
     */
    val url = "http://127.0.0.1:${server.address.port}"

    fun answer(code: Int, body: String) = answer(code, body.toByteArray())

    @Synchronized fun answer(code: Int, body: ByteArray) { answers.add(code to body) }

    @Synchronized fun last(): Request = requests.last()

    override fun close() = server.stop(0)
}
