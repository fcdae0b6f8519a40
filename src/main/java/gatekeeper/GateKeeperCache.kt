/*
 * Caches flag lists per app id: setGateKeepers swaps in a whole new per-app map, and
 * getGateKeepers copies that map's values into a fresh list.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {
    private val cache: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> =
        ConcurrentHashMap()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Null means nothing was ever set for the app, unlike an empty list.
        val appGateKeepers = cache[appId] ?: return null
        val list = ArrayList<GateKeeper>(appGateKeepers.size)
        for (entry in appGateKeepers) {
            list.add(entry.value)
        }
        return list
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val appGateKeepers = ConcurrentHashMap<String, GateKeeper>()
        for (gateKeeper in gateKeeperList) {
            // If a name appears twice in the list, the later entry wins.
            appGateKeepers[gateKeeper.name] = gateKeeper
        }
        cache[appId] = appGateKeepers
    }
}
