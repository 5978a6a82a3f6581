/*
 * Watches for networks of one transport type and keeps a connected flag plus the DNS server
 * addresses of the latest network that became available. The callback informs the listener on each
 * availability. Callbacks write this state under a lock on the handler instance, and both getters
 * read it under that same lock. Registration happens in the constructor, so watching starts as
 * soon as the object exists.
 */
package com.vmware.orchestrator.sdwanclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import java.util.Vector

class ConnectionHandler(transportType: Int, context: Context, _cb: ConnectionHandlerCB) {

    /**
     * Default does nothing, so a caller can override only the events it needs.
     */
    open class ConnectionHandlerCB {
        open fun onNetworkAvailable() {}
    }
    var cb: ConnectionHandlerCB? = _cb
    private var dnsServers = Vector<String>()
    private var isConnected = false

    init {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                    .addTransportType(transportType)
                    .build(),
            object: ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Without link properties, the method returns before it changes any state or
                    // informs the listener.
                    val linkProperties = connectivityManager.getLinkProperties(network) ?: return
                    // Locks the outer handler, not the anonymous callback, so the getters'
                    // synchronized(this) guards the same data.
                    synchronized(this@ConnectionHandler) {
                        isConnected = true
                        dnsServers.clear()
                        linkProperties.dnsServers.forEach {
                            dnsServers.addElement(it.hostAddress)
                        }
                    }
                    // Called outside the lock and after the list is refilled, so the listener can
                    // read the new servers.
                    cb!!.onNetworkAvailable()
                }

                override fun onLost(network: Network) {
                super.onLost(network)
                synchronized(this@ConnectionHandler) {
                    // Losing any matching network clears the state, even if another matching
                    // network is still up.
                    isConnected = false
                    dnsServers.clear()
                }
            }
        })
    }

    /**
     * Hands back the same Vector the callbacks clear and refill, so callers see later changes in
     * it.
     */
    fun getDnsServers(): Vector<String> {
        synchronized(this) {
            return dnsServers
        }
    }

    fun isConnected(): Boolean {
        synchronized(this) {
            return isConnected
        }
    }
}
