/*
 * Pairs a flag name with its boolean value for GateKeeperCache.
 */
package gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
