package com.calvenix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.calvenix.network.CalvenixApiClient
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** Connectivity checks for the offline auto-retry in [SessionManager]. */
object NetworkUtil {

    /** True when the active network reports internet capability. */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Opens [count] TCP connections to the API server (the client's base URL) and gives the
     * number that succeeded with their average latency in ms (-1 when none did).
     */
    fun pingCountWithLatency(count: Int, timeoutMs: Int = 3_000): Result<Pair<Int, Long>> = runCatching {
        val uri = URI(CalvenixApiClient().baseUrl)
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "http") 80 else 443
        var ok = 0
        var totalMs = 0L
        repeat(count) {
            val t0 = System.currentTimeMillis()
            val reached = runCatching {
                Socket().use { it.connect(InetSocketAddress(uri.host, port), timeoutMs) }
            }.isSuccess
            if (reached) {
                ok++
                totalMs += System.currentTimeMillis() - t0
            }
        }
        ok to (if (ok > 0) totalMs / ok else -1L)
    }
}
