// Stand-in for the map SDK's positioning collectors under ru/** (not in the tree, not served): the data
// collectors' contract, the request parts they fill and the collector of cell towers and of the whole request.
package ru.alneria.sdk.positioning.radar.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.serialization.Serializable

internal interface DataCollector<T> {
    fun requiredPermissions(): List<String>

    fun hasPermissions(): Boolean

    /** The current data, or null when there is none. */
    fun collect(): T?
}

@Serializable
internal data class CellTower(
    val radioType: String,
    val cellId: Long,
    val locationAreaCode: Int,
    val mobileCountryCode: Int,
    val mobileNetworkCode: Int,
    val signalStrength: Int,
)

@Serializable
internal data class GnssLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestampMs: Long,
)

@Serializable
internal data class RadarResponseErrorDetails(
    val description: String? = null,
)

/** The registered cells of the device's mobile network. */
internal class CellTowerDataCollector(private val context: Context) : DataCollector<MobileNetwork> {
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    override fun requiredPermissions(): List<String> = listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun hasPermissions(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    override fun collect(): MobileNetwork? {
        if (!hasPermissions()) return null
        val cells = telephonyManager?.allCellInfo.orEmpty().filter { it.isRegistered }.mapNotNull { info ->
            when (info) {
                is CellInfoLte -> info.cellIdentity.run {
                    CellTower("lte", ci.toLong(), tac, mccString?.toIntOrNull() ?: 0, mncString?.toIntOrNull() ?: 0, info.cellSignalStrength.dbm)
                }
                is CellInfoGsm -> info.cellIdentity.run {
                    CellTower("gsm", cid.toLong(), lac, mccString?.toIntOrNull() ?: 0, mncString?.toIntOrNull() ?: 0, info.cellSignalStrength.dbm)
                }
                is CellInfoWcdma -> info.cellIdentity.run {
                    CellTower("wcdma", cid.toLong(), lac, mccString?.toIntOrNull() ?: 0, mncString?.toIntOrNull() ?: 0, info.cellSignalStrength.dbm)
                }
                else -> null
            }
        }
        if (cells.isEmpty()) return null
        return MobileNetwork(cells, cells.first().mobileNetworkCode, cells.first().mobileCountryCode)
    }
}

/** Builds a request from what the collectors see; none when nothing changed since the last one. */
internal class GeolocationDataCollector(
    private val wifiDataCollector: DataCollector<List<WifiAccessPoint>>,
    private val cellTowerDataCollector: DataCollector<MobileNetwork>,
    private val ipAddressDataCollector: DataCollector<String>,
) {
    private val sessionUUID = UUID.randomUUID().toString()
    private var lastSnapshot: List<Any?>? = null

    fun collectGeolocationRequest(lastLocation: Location?): RadarRequest? {
        val wifi = wifiDataCollector.collect()
        val mobileNetwork = cellTowerDataCollector.collect()
        val ip = ipAddressDataCollector.collect()
        val gnss = lastLocation?.let { GnssLocation(it.latitude, it.longitude, it.accuracy, it.time) }
        if (wifi == null && mobileNetwork == null && ip == null && gnss == null) return null
        val snapshot = listOf(wifi?.map { it.macAddress }?.toSet(), mobileNetwork?.cellTowers, ip, gnss)
        if (snapshot == lastSnapshot) return null
        lastSnapshot = snapshot
        return RadarRequest(sessionUUID, System.currentTimeMillis(), wifi, mobileNetwork, gnss, ip)
    }
}
