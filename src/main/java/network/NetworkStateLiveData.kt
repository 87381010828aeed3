/*
 * Publishes the device's online state as Boolean LiveData, and listens to default-network changes
 * only while it has active observers.
 */
package network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData
import session.LogoutHelper

/**
 * Emits true while the device is online and false while it is not.
 */
class NetworkStateLiveData(private val application: Application) : LiveData<Boolean>() {

    private val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // postValue is used because network callbacks may run off the main thread.
            postValue(true)
        }

        override fun onLost(network: Network) {
            // Losing one network need not mean being offline, so the state is checked again rather
            // than set to false.
            postValue(LogoutHelper.isOnline(application))
        }
    }

    override fun onActive() {
        super.onActive()
        // Sets the current state at once, before any callback arrives.
        value = LogoutHelper.isOnline(application)
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
