/*
 * Tracks whether the device has a validated internet connection and exposes the result as a
 * StateFlow. The value is false until register is called. register installs one network callback
 * and seeds the value from the active network. The callback then updates the value on network
 * availability, loss and capability changes, and unregister removes the callback.
 */
package com.calvenix.app.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // This sets true before validation is known; a later capability change corrects the value
        // if the network turns out not to be validated.
        override fun onAvailable(network: Network) {
            _isConnected.value = true
        }

        // For example, if Wi-Fi is lost while validated cellular is active, the value stays true.
        // If the active network is null or is the lost network itself, the value becomes false.
        override fun onLost(network: Network) {
            val active = connectivityManager.activeNetwork
            _isConnected.value = active != null && active != network &&
                connectivityManager.getNetworkCapabilities(active)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }

        // The value follows whichever network reports a change, which may not be the active
        // network.
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            _isConnected.value = hasInternet
        }
    }

    /**
     * Unregistering first lets register be called twice, because registering a callback that is
     * already registered throws IllegalArgumentException. The request asks for the INTERNET
     * capability, so only networks with that capability trigger the callback.
     */
    fun register() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            // Not registered
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)

        // Set initial state
        val activeNetwork = connectivityManager.activeNetwork
        // With no active network, the capabilities lookup yields null and the initial value is
        // false.
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        _isConnected.value = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ) == true
    }

    /**
     * Can be called when the callback is not registered, because the resulting
     * IllegalArgumentException is caught and ignored.
     */
    fun unregister() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            // Already unregistered
        }
    }
}
