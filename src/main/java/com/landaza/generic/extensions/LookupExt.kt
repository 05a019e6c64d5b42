package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/**
 * Points the lookup at the DNS servers of the device's active network, each queried over TCP.
 * Where the network names none, the lookup keeps the resolver it has.
 */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return
    // A network without link properties counts as naming no DNS servers.
    val dnsServers = connectivityManager.getLinkProperties(network)?.dnsServers.orEmpty()
    if (dnsServers.isEmpty()) {
        return
    }
    // ExtendedResolver moves on to the next server when one fails to answer.
    setResolver(ExtendedResolver(dnsServers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
