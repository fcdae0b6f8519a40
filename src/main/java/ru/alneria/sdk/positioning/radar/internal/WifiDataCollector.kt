/*
 * Runs periodic Wi-Fi scans and, on devices that support it, RTT ranging, and keeps the latest
 * access point list in a state flow. A background coroutine requests scans, tracks how often they
 * succeed and slows to a longer interval when throttling is detected. The scan-results broadcast
 * rebuilds the list from the current scan and records first and last seen times per MAC. A second
 * coroutine ranges against 802.11mc responders and writes distances back into the list.
 * `collect()` starts everything on first use and returns a copy with age and last-seen values
 * computed against the current clock, with `_wifiData` serving as the lock for the list and the
 * seen-time maps.
 */
package ru.alneria.sdk.positioning.radar.internal

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.alneria.sdk.Logger

/**
 * Rejects anything below 1 ms or beyond the Int range, so a zero difference (a timestamp taken in
 * the same millisecond) yields null as well as a negative one; for example 3_500L gives 3500 and
 * 0L gives null.
 */
private fun Long.toPositiveIntOrNull(): Int? {
    if (this < 1L || this > Int.MAX_VALUE) return null
    return this.toInt()
}

/**
 * Scan requests and successes count within the last two minutes, the window in which Android
 * throttles the scans of an app.
 */
private fun Long.isOutdatedRequestTime(now: Long): Boolean = now - this > 120_000L

/**
 * Uses the same two-minute window as request times, so both counts in `detectThrottling` cover the
 * same period.
 */
private fun Long.isOutdatedSuccessTime(now: Long): Boolean = now - this > 120_000L

/**
 * Collects and manages WiFi access point data.
 */
internal class WifiDataCollector(
    private val context: Context,
    private val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob()),
) : DataCollector<List<WifiAccessPoint>> {
    /**
     * Null below Android P, where the RTT service does not exist, and also when the system service
     * lookup does not return a `WifiRttManager`.
     */
    private val rttManager: WifiRttManager? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as? WifiRttManager
        } else {
            null
        }
    }

    /**
     * RTT ranging is started only when this is true at `start()`.
     */
    private val isRttSupported: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rttManager != null
    }

    /**
     * Besides holding the list, this flow object is the monitor for every read-modify-write of the
     * list and of the two seen-time maps.
     */
    private val _wifiData = MutableStateFlow<List<WifiAccessPoint>>(emptyList())
    private val wifiData: StateFlow<List<WifiAccessPoint>> = _wifiData.asStateFlow()

    /**
     * Latest successful ranging result per MAC string, guarded by its own monitor because the RTT
     * coroutine and the broadcast receiver both touch it.
     */
    private val rttMeasurements = mutableMapOf<String, RttMeasurement>()
    /**
     * Elapsed-realtime milliseconds when each MAC first appeared in an unbroken run of scans; the
     * entry is cleared when the MAC drops out of a scan.
     */
    private val accessPointFirstSeen = mutableMapOf<String, Long>()
    private val accessPointLastSeen = mutableMapOf<String, Long>()

    /**
     * Set only through `getAndSet` in `start()` and `stop()`, and also checked by both coroutine
     * loops so they exit after `stop()`.
     */
    private val isCollectorActive = AtomicBoolean(false)

    private var wifiScanJob: Job? = null
    private var rttMeasurementJob: Job? = null
    /**
     * Written by `detectThrottling` on the scan coroutine and read there to pick the next delay.
     */
    private var isThrottlingDetected: Boolean = false

    /**
     * Request times for WiFi scans.
     */
    private val scanRequestTimes = mutableListOf<Long>()

    /**
     * Success times for WiFi scans.
     */
    private val scanSuccessTimes = mutableListOf<Long>()

    /**
     * Receiver for WiFi scan completions.
     */
    private val wifiScanReceiver = object : BroadcastReceiver() {
        // Every scan-results broadcast, including ones triggered by other apps' scans, rebuilds
        // the list through `scanWifiAccessPoints`.
        override fun onReceive(context: Context, intent: Intent) {
            scanWifiAccessPoints()
        }
    }

    /**
     * Returns null while no scan has produced data yet, so callers must treat null as "nothing
     * collected" rather than "no access points".
     */
    override fun collect(): List<WifiAccessPoint>? {
        // Start collection if not already started and permissions are granted
        if (!isCollectorActive.get() && hasPermissions()) {
            // Starting lazily here means the first call usually returns null, because the first
            // scan results arrive later through the receiver.
            start()
        }

        val currentTime = SystemClock.elapsedRealtime()

        // Holding the list lock keeps the seen-time maps consistent with the list while this call
        // reads and prunes them.
        synchronized(_wifiData) {
            val currentData = wifiData.value
            if (currentData.isEmpty()) {
                return null
            }

            return currentData.map { ap ->
                val firstSeen = accessPointFirstSeen[ap.macAddress] ?: currentTime
                // A MAC with no recorded time falls back to now, which makes the difference zero
                // and the field null.
                val lastSeen = accessPointLastSeen[ap.macAddress] ?: currentTime

                // Example: first seen at 10_000 and now 13_500 gives `ageMs` 3500.
                val firstSeenTime = (currentTime - firstSeen).toPositiveIntOrNull()
                val lastSeenTime = (currentTime - lastSeen).toPositiveIntOrNull()

                // A null age also removes the stored first-seen time, so the next scan that
                // contains this MAC records a fresh one.
                if (firstSeenTime == null) {
                    accessPointFirstSeen.remove(ap.macAddress)
                }
                if (lastSeenTime == null) {
                    accessPointLastSeen.remove(ap.macAddress)
                }

                // The stored list is left untouched; only the returned copies carry the computed
                // ages.
                ap.copy(
                    lastSeenMs = lastSeenTime,
                    ageMs = firstSeenTime
                )
            }
        }
    }

    /**
     * All three permissions in `requiredPermissions()` must be granted; one missing permission
     * makes this false.
     */
    override fun hasPermissions(): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    override fun requiredPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            // WiFi scanning requires location permissions
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    /**
     * Starts the WiFi data collection scans.
     */
    fun start() {
        // `getAndSet` lets only one concurrent caller proceed past this point, and a second
        // `start()` while active returns here.
        if (isCollectorActive.getAndSet(true)) {
            return
        }

        // Register for WiFi scan results
        val intentFilter = IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        }
        // The receiver is registered before the permission check, which is why the failure path
        // below has to unregister it.
        context.registerReceiver(wifiScanReceiver, intentFilter)

        // On this path the receiver is unregistered and the flag reset, so a later `collect()`
        // calls `start()` again once permissions are granted.
        if (!hasPermissions()) {
            Logger.w("Cannot start WiFi data collection: missing permissions")
            try {
                context.unregisterReceiver(wifiScanReceiver)
            } catch (e: IllegalArgumentException) {
                // Receiver not registered, ignore
            }
            isCollectorActive.set(false)
            return
        }
        // Scanning starts only after the permission check has passed and the receiver is
        // registered.
        startWifiScanJob()

        // Start RTT ranging if the device supports it
        if (isRttSupported) {
            startRttMeasurementJob()
        }
    }

    /**
     * Stops the WiFi data collection.
     */
    fun stop() {
        // Returns without side effects when not active, so calling `stop()` twice is harmless.
        if (!isCollectorActive.getAndSet(false)) {
            return
        }

        try {
            context.unregisterReceiver(wifiScanReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered, ignore
        }

        // Cancelling the jobs stops the delays immediately; the cleared flag alone would only end
        // the loops at their next check.
        wifiScanJob?.cancel()
        rttMeasurementJob?.cancel()

        wifiScanJob = null
        rttMeasurementJob = null
    }

    /**
     * Detects throttling of WiFi scans by analyzing scan request and success ratios.
     */
    private fun detectThrottling() {
        // Timestamps older than two minutes are pruned first, so both counts cover the same
        // window.
        val now = SystemClock.elapsedRealtime()
        scanRequestTimes.removeAll { it.isOutdatedRequestTime(now) }
        scanSuccessTimes.removeAll { it.isOutdatedSuccessTime(now) }
        // Needs at least four requests in the window before judging; below that the previous
        // verdict stays as it was.
        if (scanRequestTimes.size >= 4) {
            val successRate = scanSuccessTimes.size.toFloat() / scanRequestTimes.size
            // Example: 6 requests and 4 successes gives 0.667, below 0.75, so throttling is
            // flagged and the scan interval becomes 30 s.
            isThrottlingDetected = successRate < 0.75 &&
                scanRequestTimes.size > scanSuccessTimes.size
            Logger.v(
                "WiFi scan success rate: $successRate (${scanSuccessTimes.size}/${scanRequestTimes.size}), throttling detected: $isThrottlingDetected"
            )
        }
    }

    /**
     * Gets WiFi standard from scan result.
     */
    private fun getWifiStandard(scanResult: ScanResult): String {
        // On Android 11 and later the platform reports the standard directly; older versions fall
        // back to a guess from frequency and capability tags.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (scanResult.wifiStandard) {
                ScanResult.WIFI_STANDARD_LEGACY -> "IEEE 802.11a/b/g"
                ScanResult.WIFI_STANDARD_11N -> "IEEE 802.11n"
                ScanResult.WIFI_STANDARD_11AC -> "IEEE 802.11ac"
                ScanResult.WIFI_STANDARD_11AX -> "IEEE 802.11ax"
                ScanResult.WIFI_STANDARD_11AD -> "IEEE 802.11ad"
                else -> "IEEE 802.11" // Default/unknown
            }
        } else {
            // For devices before Android 11, make a reasonable guess based on frequency
            when {
                // Example: 5180 MHz with "[ac]" in the capabilities gives "IEEE 802.11ac", and
                // 2412 MHz with no tags gives "IEEE 802.11b/g".
                scanResult.frequency >= 6000 -> "IEEE 802.11ax" // 6 GHz
                scanResult.frequency >= 5000 -> if (scanResult.capabilities?.contains("[ax]") == true) {
                    "IEEE 802.11ax"
                } else if (scanResult.capabilities?.contains("[ac]") == true) {
                    "IEEE 802.11ac"
                } else if (scanResult.capabilities?.contains("[n]") == true) {
                    "IEEE 802.11n"
                } else {
                    "IEEE 802.11a"
                } // 5 GHz
                // Frequencies between 2500 and 5000 MHz, and below 2400, match no band and get the
                // generic string.
                scanResult.frequency in 2400..2500 -> if (scanResult.capabilities?.contains("[ax]") == true) {
                    "IEEE 802.11ax"
                } else if (scanResult.capabilities?.contains("[n]") == true) {
                    "IEEE 802.11n"
                } else {
                    "IEEE 802.11b/g"
                } // 2.4 GHz
                else -> "IEEE 802.11"
            }
        }
    }

    /**
     * Checks if RTT permissions are granted.
     */
    private fun hasRttPermissions(): Boolean {
        // Android 13 and later check NEARBY_WIFI_DEVICES instead of fine location for ranging.
        return ContextCompat.checkSelfPermission(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.NEARBY_WIFI_DEVICES
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Performs WiFi RTT measurements with recently seen access points.
     */
    private suspend fun performRttMeasurements(wifiAccessPoints: List<WifiAccessPoint>) {
        // Without permission the whole round is skipped silently, and the next attempt comes after
        // the loop's 3-second pause.
        if (!hasRttPermissions()) {
            return
        }

        val rttManager = rttManager ?: return
        // Ranging needs the platform `ScanResult` objects, so they are read again here, and the
        // known list only filters which of them are used.
        val scanResults = wifiManager.scanResults ?: return

        // Filter to get RTT-capable access points
        val rttCapableAccessPoints = scanResults.filter { scanResult ->
            scanResult.is80211mcResponder &&
                wifiAccessPoints.any { it.macAddress == scanResult.BSSID }
        }

        // No request is sent when no known access point is an 802.11mc responder.
        if (rttCapableAccessPoints.isEmpty()) {
            return
        }

        val rangingRequestBuilder = RangingRequest.Builder()

        // Add access points to ranging request (limited by RangingRequest.getMaxPeers())
        rangingRequestBuilder.addAccessPoints(rttCapableAccessPoints.take(RangingRequest.getMaxPeers()))

        val rangingRequest = rangingRequestBuilder.build()

        try {
            @Suppress("EXPERIMENTAL_API_USAGE")
            val results = suspendCancellableCoroutine<List<RangingResult>> { continuation ->
                rttManager.startRanging(
                    rangingRequest,
                    context.mainExecutor,
                    object : RangingResultCallback() {
                        override fun onRangingFailure(code: Int) {
                            // The `isActive` check prevents resuming a continuation that was
                            // already cancelled or resumed.
                            if (continuation.isActive) {
                                continuation.resume(emptyList()) {}
                            }
                        }

                        override fun onRangingResults(results: List<RangingResult>) {
                            if (continuation.isActive) {
                                continuation.resume(results) {}
                            }
                        }
                    }
                )

                continuation.invokeOnCancellation {
                }
            }

            // Keep only successful measurements
            val successfulResults = results.filter {
                // Failed peers are dropped here, so their older stored measurement, if any, stays
                // in the map.
                it.status == RangingResult.STATUS_SUCCESS
            }

            // Update the RTT measurements map
            synchronized(rttMeasurements) {
                // Each success replaces the previous entry for that MAC, and `RttMeasurement`
                // stamps the current time as it is created.
                successfulResults.forEach { result ->
                    rttMeasurements[result.macAddress.toString()] = RttMeasurement(
                        distanceMm = result.distanceMm
                    )
                }
            }

            // Modify Wi-Fi data object
            synchronized(_wifiData) {
                // Writes any stored distance into the list regardless of its age; the 10-second
                // freshness check applies only when a scan rebuilds an entry.
                val updatedWifiData = _wifiData.value.map { ap ->
                    val measurement = synchronized(rttMeasurements) { rttMeasurements[ap.macAddress] }
                    if (measurement != null) {
                        ap.copy(rttDistanceMm = measurement.distanceMm)
                    } else {
                        ap
                    }
                }

                _wifiData.value = updatedWifiData
            }
        } catch (e: SecurityException) {
            Logger.w("Security exception during RTT ranging", e)
        } catch (e: Exception) {
            // Cancellation is rethrown so stopping the job is not logged as an error.
            if (e is CancellationException) throw e
            Logger.w("Error during RTT ranging", e)
        }
    }

    /**
     * Processes the latest WiFi scan results.
     */
    private fun scanWifiAccessPoints() {
        // Returns before any change when permissions are missing or the scan is empty, so the
        // previous list is kept in those cases.
        if (!hasPermissions()) {
            return
        }

        val scanResults = wifiManager.scanResults ?: return

        if (scanResults.isEmpty()) {
            return
        }

        val currentTime = SystemClock.elapsedRealtime()
        // Get current scan's BSSIDs for comparison
        val currentScanBssids = scanResults.mapNotNull { it.BSSID }
            .filter { it.isNotEmpty() && it != "02:00:00:00:00:00" }
            .toSet()

        // The merge, the seen-time updates and the pruning run under one lock so `collect()` never
        // sees them half done.
        synchronized(_wifiData) {
            val currentAccessPoints = _wifiData.value.associateBy { it.macAddress }.toMutableMap()

            // Update entries with new scan results
            scanResults.forEach { scanResult ->
                val macAddress = scanResult.BSSID ?: return@forEach

                if (macAddress.isEmpty() || macAddress == "02:00:00:00:00:00") {
                    return@forEach
                }

                // Track first seen time
                if (!accessPointFirstSeen.containsKey(macAddress)) {
                    // Set only on first appearance; later scans update only the last-seen time.
                    accessPointFirstSeen[macAddress] = currentTime
                }

                // Track last seen time
                accessPointLastSeen[macAddress] = currentTime

                // Get distance from RTT if available and fresh
                val distanceMm = synchronized(rttMeasurements) { rttMeasurements[macAddress] }?.let { measurement ->
                    if (currentTime - measurement.timestampMs < 10_000L) {
                        measurement.distanceMm
                    } else {
                        null
                    }
                }

                // Create or update access point
                currentAccessPoints[macAddress] = WifiAccessPoint(
                    macAddress = macAddress,
                    signalStrengthDBm = scanResult.level.toDouble(),
                    lastSeenMs = 0,
                    frequencyGHz = scanResult.frequency / 1000.0,
                    standard = getWifiStandard(scanResult),
                    ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        @Suppress("NewApi")
                        scanResult.wifiSsid?.toString()
                    } else {
                        @Suppress("DEPRECATION")
                        scanResult.SSID
                    },
                    ageMs = 0,
                    rttDistanceMm = distanceMm
                )
            }

            // Remove APs not present in current scan
            val accessPointsToRemove = currentAccessPoints.keys.filter { it !in currentScanBssids }
            // Access points missing from this scan are dropped along with their seen times, so one
            // that reappears starts with a new age.
            accessPointsToRemove.forEach { mac ->
                currentAccessPoints.remove(mac)
                accessPointLastSeen.remove(mac)
                accessPointFirstSeen.remove(mac)
            }

            // Update the flow with current data
            _wifiData.value = currentAccessPoints.values.toList()
        }
    }

    /**
     * Starts the Job used for RTT measurements at regular intervals.
     */
    private fun startRttMeasurementJob() {
        // Guard against direct calls, although `start()` only calls this when RTT is supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Rounds run about 3 s apart; an exception waits 2 s before the next round.
        rttMeasurementJob = coroutineScope.launch {
            while (isCollectorActive.get() && isActive) {
                try {
                    val currentAccessPoints = wifiData.value

                    if (currentAccessPoints.isNotEmpty()) {
                        performRttMeasurements(currentAccessPoints)
                    }

                    // Cool down period between RTT scans
                    delay(3.seconds)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Logger.w("Error during RTT measurement", e)
                    delay(2.seconds)
                }
            }
        }
    }

    /**
     * Starts the Job used for WiFi scans at regular intervals.
     */
    private fun startWifiScanJob() {
        // One request every 5 s normally, or every 30 s while throttling is flagged; an exception
        // waits 1 s before retrying.
        wifiScanJob = coroutineScope.launch {
            while (isCollectorActive.get() && isActive) {
                try {
                    val currentTime = SystemClock.elapsedRealtime()
                    // Every attempt counts as a request, even when `startScan()` returns false.
                    scanRequestTimes.add(currentTime)
                    if (wifiManager.startScan()) {
                        scanSuccessTimes.add(currentTime)
                        // Throttling is re-evaluated only after a successful request, so a run of
                        // failures leaves the flag at its last value.
                        detectThrottling()
                    }

                    // Get the current scan interval based on throttling status
                    val scanInterval = if (isThrottlingDetected) {
                        30
                    } else {
                        5
                    }

                    // Cool down period between WiFi scans
                    delay(scanInterval.seconds)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Logger.w("Error during WiFi scan", e)
                    delay(1.seconds)
                }
            }
        }
    }

    /**
     * Represents a single RTT measurement to a WiFi access point.
     *
     * @property distanceMm Distance in millimeters.
     * @property timestampMs When the measurement was taken (milliseconds since system boot). Refer to [SystemClock].
     */
    data class RttMeasurement(
        val distanceMm: Int,
        val timestampMs: Long = SystemClock.elapsedRealtime(),
    )
}
