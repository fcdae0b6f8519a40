/*
 * Turns sensor snapshots into location updates by polling a remote geolocation client in a
 * coroutine loop. activate starts the Wi-Fi collector and launches pollingJob; each pass asks
 * GeolocationDataCollector for a request built from Wi-Fi, cell and IP data plus
 * lastLocationProvider, sends it and routes the result to ResponseHandler or ErrorHandler, which
 * feed the onLocationChanged and onError callbacks. The shared active flag makes repeated activate
 * and deactivate calls do nothing and also ends the loop. Thrown failures go to onError and delay
 * the next pass by an exponential backoff instead of pollTimeoutMs.
 */
package unnamed

import android.content.Context
import android.location.Location
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.alneria.sdk.Logger
import ru.alneria.sdk.positioning.radar.RadarApiSettings
import ru.alneria.sdk.positioning.radar.DefaultHttpClient
import ru.alneria.sdk.positioning.radar.internal.CellTowerDataCollector
import ru.alneria.sdk.positioning.radar.internal.GeolocationDataCollector
import ru.alneria.sdk.positioning.radar.internal.IpAddressDataCollector
import ru.alneria.sdk.positioning.radar.internal.RadarApiResponseError
import ru.alneria.sdk.positioning.radar.internal.RadarGeolocationClient
import ru.alneria.sdk.positioning.radar.internal.RadarResponse
import ru.alneria.sdk.positioning.radar.internal.WifiDataCollector

/**
 * Сервис геолокации, использующий Radar API для определения местоположения.
 *
 * @param context Android контекст приложения
 * @property settings Настройки Radar API
 * @property coroutineScope Область видимости корутин
 * @param onLocationChanged Колбэк при обновлении местоположения
 * @param onError Колбэк при возникновении ошибки
 * @param lastLocationProvider Колбэк для получения последнего местоположения
 */

class RadarLocationService(
    context: Context,
    private val settings: RadarApiSettings.ON,
    private val coroutineScope: CoroutineScope,
    private val onLocationChanged: (Location) -> Unit,
    private val onError: (Exception) -> Unit,
    private val lastLocationProvider: () -> Location?,
) : AutoCloseable {

    // Состояние сервиса
    private var active = false

    /**
     * Only this collector is started and stopped with the service; the cell and IP collectors get
     * no lifecycle calls here.
     */
    private val wifiDataCollector = WifiDataCollector(
        context = context,
        coroutineScope = coroutineScope,
    )

    private val cellTowerDataCollector = CellTowerDataCollector(
        context = context
    )

    private val ipAddressDataCollector = IpAddressDataCollector(context = context)

    /**
     * requestGeolocation treats a null request from this collector as a skipped pass.
     */
    private val geolocationDataCollector = GeolocationDataCollector(
        wifiDataCollector = wifiDataCollector,
        cellTowerDataCollector = cellTowerDataCollector,
        ipAddressDataCollector = ipAddressDataCollector
    )

    private val radarGeolocationClient = RadarGeolocationClient(
        settings.apiKey,
        settings.baseUrl,
        settings.appId,
        settings.httpClient,
    )

    // Периодический опрос
    // Интервал периодического опроса
    private var pollTimeoutMs: Long = settings.idlePollTimeoutMs.toLong()

    /**
     * Holds one loop at a time; startPolling cancels any previous job before storing the new one.
     */
    private var pollingJob: Job? = null

    init {
        Logger.i("RadarLocationService initialized")
    }

    /**
     * Активирует сервис геолокации
     *
     */
    fun activate() {
        if (active) return

        // Set before startPolling because the launched loop exits at once while active is false.
        active = true
        wifiDataCollector.start()
        startPolling()
        Logger.i("RadarLocationService activated")
        logSettings()
    }

    /**
     * Деактивирует сервис геолокации
     *
     */
    fun deactivate() {
        if (!active) return

        wifiDataCollector.stop()
        active = false
        pollingJob?.cancel()
        pollingJob = null
        Logger.i("RadarLocationService deactivated")
    }

    /**
     * Устанавливает интервал периодического опроса
     *
     * @param timeoutMs Интервал в миллисекундах
     */
    fun setPollTimeoutMs(timeoutMs: Long) {
        // Equal values are ignored, so repeated calls do not restart the loop.
        if (pollTimeoutMs == timeoutMs) return
        this.pollTimeoutMs = timeoutMs
        // Если сервис активен, перезапускаем опрос с новым интервалом
        if (active) {
            // Restarting applies the new interval at once instead of after the current delay, and
            // it also starts a fresh backoff, so a loop that had reached about 8 s between
            // failures goes back to about 1 s.
            pollingJob?.cancel()
            startPolling()
        }
        // When the service is inactive the value is only stored and takes effect on the next
        // activate.
        Logger.i("Radar polling interval set to $timeoutMs ms")
    }

    /**
     * Запрашивает данные геолокации у Radar API
     */
    private suspend fun requestGeolocation() {
        try {
            val geolocationRequest = geolocationDataCollector
                .collectGeolocationRequest(lastLocationProvider())

            // A skipped pass counts as a success in the loop: the backoff resets and the normal
            // interval follows.
            if (geolocationRequest == null) {
                Logger.v("Skipping Radar API request - no significant sensor changes")
                return
            }

            val rawResponse = radarGeolocationClient.getGeolocation(request = geolocationRequest)

            // API errors arrive as a failure value, not as an exception, so they reach onError
            // without triggering backoff.
            rawResponse.fold(
                onSuccess = ResponseHandler(this),
                onFailure = ErrorHandler(this)
            )
        } catch (e: Exception) {
            // Errors are rethrown so the polling loop reports them and applies backoff;
            // cancellation passes through and ends the job.
            throw e
        }
    }

    /**
     * Запускает периодический опрос Radar API
     */
    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = coroutineScope.launch {
            // Each job gets a fresh backoff; with defaults, consecutive failures wait about 1 s, 2
            // s, 4 s and so on up to 60 s, each with ±10% jitter and never below 1 s.
            val backoff = ExponentialBackoff()

            while (active) {
                try {
                    requestGeolocation()
                    // Reset only after a pass completes without throwing, so one success brings
                    // the next failure back to the shortest wait.
                    backoff.reset()
                    delay(pollTimeoutMs)
                } catch (e: Exception) {
                    // Rethrown so that a cancel from deactivate or a restart ends the loop instead
                    // of being reported as an error.
                    if (e is CancellationException) {
                        throw e
                    }
                    Logger.w("Error during Radar polling", e)
                    onError(e)

                    // Задержка перед повторной попыткой с exponential backoff
                    delay(backoff.nextDelayMs())
                }
            }
        }
    }

    /**
     * Логирует настройки RadarApiSettings
     */
    private fun logSettings() {
        // appId and httpClient are logged only as default or custom, and apiKey is not included.
        val settingsStr = """
                Radar initialized with settings:
                baseUrl: ${settings.baseUrl}
                appId: ${if (settings.appId != null) "custom" else "default"}
                httpClient: ${if (settings.httpClient is DefaultHttpClient) "default" else "custom"}
                minimalAcceptableGpsAccuracyM: ${settings.minimalAcceptableGpsAccuracyM}
                activePollTimeoutMs: ${settings.activePollTimeoutMs}
                idlePollTimeoutMs: ${settings.idlePollTimeoutMs}
            """.trimIndent() + "\n"
        Logger.v(settingsStr)
    }

    override fun close() {
        // Makes the service usable with use and other AutoCloseable handling; closing an inactive
        // service does nothing.
        deactivate()
    }

    /**
     * Обработчик успешных ответов от Radar API
     */
    private class ResponseHandler(
        private val owner: RadarLocationService
    ) : (RadarResponse) -> Unit {
        override fun invoke(response: RadarResponse) {
            // A response without a location emits nothing and is not reported as an error.
            response.location?.let { location ->
                val androidLocation = Location("radar").apply {
                    latitude = location.latitude
                    longitude = location.longitude
                    accuracy = location.accuracy
                    // Both timestamps record when the response was handled here, one from the wall
                    // clock and one from the monotonic clock.
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }

                owner.onLocationChanged(androidLocation)
            }
        }
    }

    /**
     * Обработчик ошибок от Radar API
     */
    private class ErrorHandler(
        private val owner: RadarLocationService
    ) : (RadarApiResponseError) -> Unit {
        override fun invoke(error: RadarApiResponseError) {
            // Wraps the error's string form in a plain Exception, so callers cannot tell it apart
            // from thrown errors by type.
            owner.onError(Exception("Radar API error: $error"))
        }
    }
}
